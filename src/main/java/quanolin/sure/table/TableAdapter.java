/*
 * Contract a fixed-header table uses to count, size and build cells; the table passes -1 as the
 * row or column index to request header-row, header-column and corner cells and their sizes.
 */
package quanolin.sure.table;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface TableAdapter {
    
    public interface ObservableAdapter {
        public void registerDataSetObserver(DataSetObserver observer);
    }
    
    public int getRowCount();
    public int getColumnCount();
    public int getRowHeight(int row);
    public int getColumnWidth(int column);
    public View getView(int row, int column, ViewGroup parent);
}
