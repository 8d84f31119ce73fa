/*
 * Shows a plain list of strings and reports the tapped row's position to an IndexListener, plus a
 * cancel button. Positions map one-to-one to items because the adapter wraps the list unchanged.
 * The cancel label and scrollbar flag are saved in and read back from the Bundle, while the items
 * and both listeners are copied from an old instance passed to setupContent. The cancel listener
 * is used both by the cancel button and as the inherited cancel callback.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import common.app.callbacks.IndexListener;
import common.app.callbacks.ResultCallback;
import quanolin.sure.pro.R;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;

/**
 * Dialog for selecting one from a given list of strings
 */
public class StringListDialog extends SureDialogFragment {

    private ArrayList<String> items;
    private IndexListener selectListener;
    // optional
    private ResultCallback cancelListener;
    /**
     * Wraps items directly, so the rows follow items in order.
     */
    private ArrayAdapter<String> adapter;
    private String cancelText;
    private boolean showScrollbar;

    public StringListDialog() {

    }

    public StringListDialog(boolean lockScreen) {
        super(R.layout.strings_list, lockScreen);
    }

    private void bindCancelButton(View view) {
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel_string_list_select);

        // A null or empty cancelText keeps the label from the layout.
        if (cancelText != null && cancelText.length() > 0) {
            cancelButton.setText(cancelText);
        }

        cancelButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClicked(View v) {
                // Closes before reporting result code 0 with null data; without a cancelListener
                // cancel only closes.
                close();
                if (cancelListener != null) {
                    cancelListener.onResult(activity, 0, null);
                }
            }
        });
    }

    private void bindList(View view) {
        // Without items no adapter is set and the list stays empty.
        if (items == null) return;
        final ListView list = (ListView) view.findViewById(R.id.lv_string_list);
        // Fading is turned off only when requested; false leaves the ListView default.
        if (showScrollbar) list.setScrollbarFadingEnabled(false);
        adapter = new ArrayAdapter(view.getContext(), R.layout.string_list_item, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View listItem, int pos, long id) {
                selectItem(pos);
            }
        });
    }

    /**
     * pos is the row position, which equals the index in items; the listener is not null-checked.
     */
    private void selectItem(int pos) {
        close();
        selectListener.onIndexSelected(activity, pos);
    }

    @Override
    protected void setupContent(Activity activity, View view, Bundle savedInstanceState, SureDialogFragment old) {
        if (savedInstanceState != null) {
            cancelText = savedInstanceState.getString("cancelText");
            showScrollbar = savedInstanceState.getBoolean("showScroll");
        }
        if (old != null && old instanceof StringListDialog) {
            StringListDialog prev = (StringListDialog) old;
            items = prev.items;
            selectListener = prev.selectListener;
            cancelListener = prev.cancelListener;
        }
        bindList(view);
        bindCancelButton(view);

        // Registered as the cancel callback after a possible copy from the old instance, so a
        // carried-over listener is used too.
        if (cancelListener != null) setCancelCallback(cancelListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the label and scrollbar flag; items and listeners are left to the
        // old-instance copy.
        outState.putString("cancelText", cancelText);
        outState.putBoolean("showScroll", showScrollbar);

        super.onSaveInstanceState(outState);
    }

    /**
     * Sets up the list dialog
     * @param items items to be shown
     * @param listener called when an item in items was selected by the user
     * @param cancelListener called when cancel is pressed
     */
    public void setup(ArrayList<String> items, IndexListener listener, ResultCallback cancelListener) {
        // A null cancelListener is stored as is; cancel then just closes and no cancel callback is
        // registered.
        this.items = items;
        this.selectListener = listener;

        this.cancelListener = cancelListener;
    }

    /**
     * Sets whether a scrollbar should be shown along the right of the list view
     * @param value true to keep the scrollbar visible, false (default) to let it fade
     */
    public void setShowScrollbar(boolean value) {
        // Read only when bindList runs, so it has to be set before the dialog's content is built.
        showScrollbar = value;
    }
}
