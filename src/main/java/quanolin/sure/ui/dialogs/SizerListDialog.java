/*
 * Lets the user narrow a ClsData key/value list by typing or scanning a key and a value, then
 * reports which entry was picked. Every text change, both sort buttons and setupContent call
 * clsData.filter with the current key and value texts, passing matchIndexes along, and list the
 * returned strings. Tapping row pos reports matchIndexes.get(pos) as a string to selectListener
 * and closes, so the listed rows and matchIndexes have to line up. setup must run before the
 * dialog shows, since setupContent reads its fields; when an old instance is passed they are
 * copied from it instead. After dismissal the inputController, if any, is asked to show the
 * keyboard again.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import common.app.callbacks.AlternativeActions;
import common.app.callbacks.AnswerCallback;
import common.app.callbacks.ResultCallback;
import quanolin.sure.activities.DialogHost;
import quanolin.sure.activities.FormActivity;
import quanolin.sure.data.ClsData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.ViewClickListener;

import java.util.ArrayList;

/**
 * Dialog for filtering and selecting an entry of a key/value list
 */
public class SizerListDialog extends SureDialogFragment {

    private ClsData clsData;
    private AnswerCallback selectListener;
    /**
     * Placed in the key field at the end of bindViews; because the watchers are already attached,
     * that setText triggers a filter run.
     */
    private String initialKey;
    private EditText keyInput;
    private EditText valueInput;
    private QuestionInputController inputController;
    /**
     * Receives the target field before each scan; when restored from an old instance it is
     * replaced by the FormActivity's integrator.
     */
    private AlternativeActions barcodeScanner;
    private Button keySortButton, valueSortButton;

    // indexes of the entries currently listed
    private ArrayList<Integer> matchIndexes = new ArrayList<Integer>();

    public SizerListDialog() {
        super(R.layout.sizer_list, true);
    }

    /**
     * Always filters with sort mode 0; the sort buttons pass 1 and 2, and the next text change
     * returns to 0.
     */
    private void refreshResults(View content) {
        ArrayList<String> results = clsData.filter(keyInput.getText().toString(),
                valueInput.getText().toString(), matchIndexes, 0);
        showResults(content, results);
    }

    private void showResults(View content, ArrayList<String> results) {
        // A null result leaves the list as it was.
        if (results == null) return;
        ListView list = (ListView) content.findViewById(R.id.lv_sizer_strings_list);
        // A new adapter and a new click listener are set on every refresh, so the ListView always
        // shows the latest result list.
        ArrayAdapter adapter = new ArrayAdapter(content.getContext(),
                R.layout.string_list_item, results);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View listItem, int pos, long id) {
                selectItem(pos);
            }
        });
    }

    private void selectItem(int pos) {
        try {
            // The value sent is the entry index taken from matchIndexes, not the row position:
            // with matchIndexes [4, 9], tapping row 1 sends "9".
            String value = "" + String.valueOf(matchIndexes.get(pos));
            selectListener.onAnswer(activity, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    private void hideKeyboard(View content) {
        InputMethodManager imm = (InputMethodManager)
                content.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(content.getApplicationWindowToken(), 0);
    }

    /**
     * Each button filters the current texts again with sort mode 1 (key button) or 2 (value
     * button); that order lasts until the next edit, which filters with mode 0.
     */
    private void bindSortButtons(final View content) {
        keySortButton = (Button) content.findViewById(R.id.btn_sizer_list_key_sort);
        keySortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> results = clsData.filter(keyInput.getText().toString(),
                        valueInput.getText().toString(), matchIndexes, 1);
                showResults(content, results);
            }
        });

        valueSortButton = (Button) content.findViewById(R.id.btn_sizer_list_val_sort);
        valueSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> results = clsData.filter(keyInput.getText().toString(),
                        valueInput.getText().toString(), matchIndexes, 2);
                showResults(content, results);
            }
        });
    }

    /**
     * Cancel only closes; selectListener is not called.
     */
    private void bindCancelButton(View view) {
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel_sizer_string_select);
        cancelButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClicked(View v) {
                close();
            }
        });
    }

    private void bindViews(final View content) {
        keyInput = (EditText) content.findViewById(R.id.et_sizer_list_key);
        valueInput = (EditText) content.findViewById(R.id.et_sizer_list_val);
        ImageButton keyBarcodeButton = (ImageButton) content.findViewById(R.id.bt_sizer_list_key_barcode);
        // The scanner is pointed at keyInput before it starts, so the scanned text lands in the
        // key field, which in turn fires the watcher; a DialogHost activity gets prepareScan
        // first.
        keyBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show barcode scanner, the scanned barcode goes to the key text view
                barcodeScanner.setTargetView(keyInput);
                if (activity instanceof DialogHost) {
                    ((DialogHost) activity).prepareScan();
                }
                barcodeScanner.startScan();
            }
        });
        ImageButton valBarcodeButton = (ImageButton) content.findViewById(R.id.bt_sizer_list_val_barcode);
        // Same steps as the key button, but the scan result goes to valueInput.
        valBarcodeButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClicked(View v) {
                // show barcode scanner, the scanned barcode goes to the value text view
                barcodeScanner.setTargetView(valueInput);
                if (activity instanceof DialogHost) {
                    ((DialogHost) activity).prepareScan();
                }
                barcodeScanner.startScan();
            }
        });

        bindSortButtons(content);

        // One watcher serves both fields, so an edit to either one filters again with sort mode 0.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                refreshResults(content);
            }
        };
        keyInput.addTextChangedListener(watcher);
        valueInput.addTextChangedListener(watcher);

        keyInput.setText(initialKey);
    }

    /**
     * Stores everything setupContent needs and registers dismissCallback as the inherited dismiss
     * callback; call before the dialog is shown.
     */
    public void setup (ClsData clsData, AnswerCallback selectListener,
                       String initialKey,
                       QuestionInputController inputController,
                       AlternativeActions barcodeScanner,
                       ResultCallback dismissCallback) {
        this.clsData = clsData;
        this.selectListener = selectListener;
        this.initialKey = initialKey;
        this.inputController = inputController;
        this.barcodeScanner = barcodeScanner;

        setDismissCallback(dismissCallback);
    }

    @Override
    protected void setupContent(Activity activity, final View view, Bundle savedInstanceState, SureDialogFragment old) {
        // Fields from the old instance replace any set through setup; the cast requires the host
        // to be a FormActivity, whose integrator becomes the scanner.
        if (old != null && old instanceof SizerListDialog) {
            SizerListDialog prev = (SizerListDialog) old;
            this.clsData = prev.clsData;
            this.selectListener = prev.selectListener;
            this.initialKey = prev.initialKey;
            this.inputController = prev.inputController;
            FormActivity formActivity = (FormActivity) activity;
            this.barcodeScanner = formActivity.getIntegrator();
        }

        bindViews(view);
        bindCancelButton(view);
        // The keyboard is hidden and the list filled once more at the end, after bindViews already
        // filtered through initialKey.
        hideKeyboard(view);
        refreshResults(view);
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        // The base dismissal runs first; the keyboard request follows only when an inputController
        // was given.
        super.onDismiss(arg0);
        // After closing, the keyboard is shown again through inputController when one was given.
        if (inputController != null)
            inputController.showKeyboardIfNeeded();
    }

    /**
     * Nothing of this dialog goes into the Bundle; its data returns only through an old instance
     * in setupContent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
