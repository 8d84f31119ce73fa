/*
 * Lists reasons in a text view and recolours each row through an HTML font tag: enabled reasons in
 * gold and disabled ones in red, with the reason's toString as the text.
 */
package quanolin.sure.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Reason;

import java.util.List;

class ReasonAdapter extends ArrayAdapter<Reason> {
    
    public ReasonAdapter(Context context, int textViewResourceId,
            List<Reason> objects) {
        super(context, textViewResourceId, objects);
    }

    @SuppressLint("InlinedApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // The cast needs a row layout whose root view is a TextView; the text the parent set is
        // replaced below.
        TextView v = (TextView) super.getView(position, convertView, parent);
        
        // Enabled reasons in gold, others in red
        Reason r = getItem(position);
        String color = r.isEnabled() ? "#FFD700" : "red";
        String htmlText = "<font color=\"" + color + "\">" + r.toString() + "</font>";

        v.setText(Sure.fromHtmlText(htmlText));
        return v;
    }
    
}
