/*
 * Partial adapter that builds each cell by inflating a layout chosen per cell and placing per-cell
 * styled text in its text1 view; subclasses still supply counts and sizes.
 */
package quanolin.sure.table;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class TextTableAdapter implements TableAdapter {
    
    private final Context context;
    private final LayoutInflater inflater;
    
    public TextTableAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * A cell without a text1 view is returned as inflated, without text.
     */
    private void setCellText(View cell, Spanned string) {
        TextView text = (TextView) cell.findViewById(android.R.id.text1);
        
        if (text != null) {
            text.setText(string);
        }
    }
    
    public abstract Spanned getCellText(int row, int column);
    
    public abstract int getCellLayout(int row, int column);
    
    @Override
    public View getView(int row, int column, ViewGroup parent) {
        View cell = inflater.inflate(getCellLayout(row, column), parent, false);
        // Instance-state saving is turned off for the cell and its first child, since many cells
        // inflated from one layout share the same view ids.
        cell.setSaveEnabled(false);
        
        if (cell instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) cell;
            layout.getChildAt(0).setSaveEnabled(false);
        }
        
        setCellText(cell, getCellText(row, column));
        return cell;
    }
}
