/*
 * Shows TmtData items in a list ordered by the app's template sort mode and reports the picked
 * item's index in the caller's list. bindList clones items into sortedItems and reorders only that
 * copy: by name then form count (mode 0), by form count then name (mode 1), or shuffled (mode 2,
 * which becomes mode 1 when shuffleFallback is set). items keeps its order, so selectItem can map
 * a row back by searching items for the same object. setup supplies the data; setupContent copies
 * it from an old instance when one is passed.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import common.app.callbacks.ItemIndexListener;
import quanolin.sure.app.Sure;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.FormTracker;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Just like {@link quanolin.sure.ui.dialogs.StringListDialog StringListDialog} but one of three
 * sorting methods (configured in options) will be applied before presenting the list.
 */
public class SortedStringListDialog extends SureDialogFragment {

    /**
     * Kept in the caller's order; the indexes reported to selectListener refer to this list.
     */
    private ArrayList<TmtData> items;
    /**
     * Shallow copy of items in display order; the adapter wraps this same list.
     */
    private ArrayList<TmtData> sortedItems;
    private ItemIndexListener selectListener;
    private boolean shuffleFallback;

    public SortedStringListDialog() {
        super(R.layout.strings_list, true);
    }

    /**
     * Closes before reporting. Elements are compared by reference, and since ArrayList.clone is
     * shallow the displayed objects are the ones in items. Example: items [A, B, C] shown as [C,
     * A, B]; tapping row 0 finds C at index 2 and reports 2. If the same object sits in items
     * twice, the first index is reported; if nothing matches, nothing is reported.
     */
    private void selectItem(int pos) {
        close();

        // find original index
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == sortedItems.get(pos)) {
                selectListener.onItemSelected(activity, i);
                return;
            }
        }
    }

    private void bindCancelButton(View view) {
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel_string_list_select);
        cancelButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClicked(View v) {
                close();
            }
        });
    }

    private void bindList(View view) {
        // Without items no adapter is set, so the list stays empty and selectItem is never
        // reached.
        if (items == null) return;
        sortedItems = (ArrayList<TmtData>) items.clone();

        final ListView list = (ListView) view.findViewById(R.id.lv_string_list);
        // The adapter keeps sortedItems as its backing list, so adapter.sort and the shuffle below
        // both reorder the list selectItem reads.
        ArrayAdapter<TmtData> adapter = new ArrayAdapter(
                view.getContext(), R.layout.string_list_item, sortedItems);
        int sorting = Sure.getAppSettings().getTemplateSortMode();
        // random order is replaced by frequency order when requested
        if (sorting == 2 && shuffleFallback) {
            sorting = 1;
        }

        Comparator<TmtData> comp;
        // Any mode other than 0, 1 or 2 keeps sortedItems in the order of items.
        switch (sorting) {
            case 0:
                comp = new Comparator<TmtData>() {
                    @Override
                    public int compare(TmtData lhs, TmtData rhs) {
                        // Equal names are ordered by fewer counted forms first.
                        int alpha = lhs.getTemplateName().compareTo(rhs.getTemplateName());
                        if (alpha != 0) return alpha;
                        return FormTracker.getInstance().countForms(lhs) - FormTracker.getInstance().countForms(rhs);
                    }
                };
                adapter.sort(comp);
                break;

            case 1:
                comp = new Comparator<TmtData>() {
                    @Override
                    public int compare(TmtData lhs, TmtData rhs) {
                        // Ascending by form count: a template with 2 forms comes before one with
                        // 5, and equal counts fall back to name order.
                        int freq = FormTracker.getInstance().countForms(lhs) - FormTracker.getInstance().countForms(rhs);
                        if (freq != 0) return freq;
                        return lhs.getTemplateName().compareTo(rhs.getTemplateName());
                    }
                };
                adapter.sort(comp);
                break;

            case 2:
                // Shuffles the backing list directly, before the adapter is attached to the
                // ListView.
                Collections.shuffle(sortedItems);
                break;
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View listItem, int pos, long id) {
                selectItem(pos);
            }
        });
    }

    @Override
    protected void setupContent(Activity activity, View view, Bundle savedInstanceState, SureDialogFragment old) {
        // Data and listener are not saved in the Bundle; they come only from a previous instance
        // of this class.
        if (old != null && old instanceof SortedStringListDialog) {
            SortedStringListDialog prev = (SortedStringListDialog) old;
            items = prev.items;
            selectListener = prev.selectListener;
            shuffleFallback = prev.shuffleFallback;
        }
        bindList(view);
        bindCancelButton(view);
    }

    /**
     * Adds nothing to the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets up the list dialog
     * @param items items to be shown
     * @param listener called when an item in items was selected by the user
     * @param shuffleFallback true to sort by frequency instead of shuffling
     */
    public void setup(ArrayList<TmtData> items, ItemIndexListener listener, boolean shuffleFallback) {
        this.items = items;
        this.selectListener = listener;
        this.shuffleFallback = shuffleFallback;
    }
}
