/*
 * Offers nine text-size steps as offsets from an original size and reports the picked offset.
 * `configure` supplies the original size, the current offset and the callback, and finds that
 * offset's place in the list for the adapter. When recreated, the size and indices come from the
 * bundle and the callback from the previous instance.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import common.app.callbacks.SizeCallback;
import quanolin.sure.pro.R;
import quanolin.sure.utils.ViewClickListener;

public class TextSizeDialog extends SureDialogFragment {

    /**
     * Base size the adapter uses to show each step.
     */
    private float origSize;
    /**
     * Offset in effect when the dialog opened; only stored and saved.
     */
    private int currentDelta;
    private SizeCallback sizeCallback;
    /**
     * Position of `currentDelta` in the list; equals the list length when the offset is not
     * listed.
     */
    private int currentIndex;

    /**
     * Symmetric steps around 0, so the middle row keeps the original size.
     */
    private int[] sizeDeltaList = new int[] {-7, -5, -3, -1, 0, 1, 3, 5, 7};

    public TextSizeDialog() {
        super(R.layout.strings_list, true);
    }

    private void bindCancelButton(View view) {
        Button button = (Button)view.findViewById(R.id.btn_cancel_string_list_select);

        button.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                close();
            }
        });
    }


    private void setupList(View parent) {
        ListView lv = (ListView) parent.findViewById(R.id.lv_string_list);
        // The adapter gets the original size, the steps and the current index to show each choice.
        TextSizeAdapter ad = new TextSizeAdapter(parent.getContext(), origSize, sizeDeltaList, currentIndex);
        lv.setAdapter(ad);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                onSizePicked(position);
            }

        });
    }

    /**
     * Closes first, then reports the offset, not a size; without a callback nothing is reported.
     */
    private void onSizePicked(int position) {
        close();
        if (sizeCallback != null) {
            sizeCallback.onSizeSelected(this.activity, sizeDeltaList[position]);
        }
    }

    @Override
    protected void setupContent(Activity activity, View view, Bundle savedInstanceState, SureDialogFragment oldDialog) {
        // Values from the bundle replace those set by `configure`.
        if (savedInstanceState != null) {
            this.origSize = savedInstanceState.getFloat("origSize");
            this.currentDelta = savedInstanceState.getInt("curDelta");
            this.currentIndex = savedInstanceState.getInt("curIndex");
        }
        if (oldDialog != null && oldDialog instanceof TextSizeDialog) {
            TextSizeDialog old = (TextSizeDialog) oldDialog;
            this.sizeCallback = old.sizeCallback;
        }

        bindCancelButton(view);
        setupList(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("origSize", this.origSize);
        outState.putInt("curDelta", this.currentDelta);
        outState.putInt("curIndex", this.currentIndex);
    }

    /**
     * Example: delta 3 gives index 6, while delta 2 is not listed and gives 9, the list length.
     */
    public void configure(float origSize, int delta, SizeCallback callback) {
        this.origSize = origSize;
        this.sizeCallback = callback;
        this.currentDelta = delta;
        // index of delta in the list, list length if not found
        int i;
        for (i = 0; i < this.sizeDeltaList.length; i++) {
            if (sizeDeltaList[i] == delta) {
                break;
            }
        }
        this.currentIndex = i;
    }


}
