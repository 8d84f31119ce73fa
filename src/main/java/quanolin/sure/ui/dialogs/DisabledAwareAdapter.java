/*
 * Lists styled text rows that can be disabled one by one: the flag array is read by position both
 * to grey each row view and to answer isEnabled, so the list ignores clicks on those rows.
 */
package quanolin.sure.ui.dialogs;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

class DisabledAwareAdapter extends ArrayAdapter<Spanned> {
    /**
     * Indexed by list position, so it needs an entry for every item in the list.
     */
    private boolean[] enabledFlags;

    public DisabledAwareAdapter(Context context, int textViewResourceId,
            List<Spanned> objects, boolean[] enabledFlags) {
        super(context, textViewResourceId, objects);
        this.enabledFlags = enabledFlags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        v.setEnabled(enabledFlags[position]);
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabledFlags[position];
    }
}
