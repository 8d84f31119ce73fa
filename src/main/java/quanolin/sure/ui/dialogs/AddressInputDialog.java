/*
 * Collects an address as a protocol prefix picked from a spinner plus free text, and hands the
 * joined string to an AnswerCallback. The caller sets protocols with setProtocols before
 * setAddress, because setAddress scans that array to split a known prefix off the given address
 * into selectedProtocolIndex and defaultAddress. setupContent then builds the spinner from
 * protocols and, on a fresh start, prefills both views. OK and the Enter key both go through
 * submit, which hides the keyboard, closes and reports. The protocol list and input type survive
 * recreation through the Bundle, while the result listener is copied from the old instance passed
 * to setupContent.
 */
package quanolin.sure.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import common.app.callbacks.AnswerCallback;
import common.app.callbacks.ResultCallback;
import quanolin.sure.pro.R;
import quanolin.sure.utils.ViewClickListener;

/**
 * Dialog for entering an address with the protocol chosen from a dropdown
 */
public class AddressInputDialog extends SureDialogFragment {
    private InputMethodManager inputMethodManager;
    private EditText addressInput;
    private Spinner protocolSpinner;
    private AnswerCallback resultListener;
    /**
     * Index into protocols chosen by setAddress; it stays 0 when the address matched no prefix.
     */
    private int selectedProtocolIndex;
    private String defaultAddress = "";
    /**
     * Must be non-null before setAddress and setupContent: the first loops over it and the second
     * hands it to the spinner's ArrayAdapter.
     */
    private String protocols[];
    // -1000 means: keep the input type of the layout
    private int inputType = -1000;

    public AddressInputDialog() { }

    public AddressInputDialog(int layoutId, int cancelMode) {
        super(layoutId, false, cancelMode);
        noHideNavigation = true;
    }

    /**
     * Shared by submit and the cancel button: the keyboard is hidden through the address field's
     * window token before the dialog closes.
     */
    private void hideKeyboardAndDismiss() {
        // hide keyboard
        inputMethodManager.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
        close();
    }

    private void submit() {
        hideKeyboardAndDismiss();
        if (resultListener != null) {
            int protIndex = protocolSpinner.getSelectedItemPosition();
            resultListener.onAnswer(activity, protocols[protIndex] + addressInput.getText().toString());
        }
    }

    @Override
    protected void setupContent(Activity activity, final View view, Bundle savedInstanceState, SureDialogFragment old) {
        inputMethodManager = (InputMethodManager) view.getContext()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The fields set by setProtocols and setInputType start at their defaults on a recreated
        // instance, so they are read back from the Bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            protocols = savedInstanceState.getStringArray("protocols");
            inputType = savedInstanceState.getInt("inputType");
        }
        // The result listener is not saved in the Bundle; it is only carried over from a previous
        // instance of this class.
        if (old != null && old instanceof AddressInputDialog) {
            AddressInputDialog prev = (AddressInputDialog) old;
            resultListener = prev.resultListener;
        }

        addressInput = (EditText) view.findViewById(R.id.et_address);
        if (inputType != -1000)
            addressInput.setInputType(inputType);
        protocolSpinner = (Spinner) view.findViewById(R.id.spn_protocol);
        ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, protocols);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSpinner.setAdapter(spinnerAdapter);
        // defaultAddress and selectedProtocolIndex are not saved in the Bundle, so the prefill
        // runs only when there is no saved state.
        if (savedInstanceState == null) {
            addressInput.setText(defaultAddress);
            protocolSpinner.setSelection(selectedProtocolIndex);
        }

        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClicked(View v) {
                submit();
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClicked(View v) {
                hideKeyboardAndDismiss();
                // Cancel reports result code 0 with null data, and only when a cancel callback is
                // set.
                if (cancelCallback != null)
                    cancelCallback.onResult(AddressInputDialog.this.activity, 0, null);
            }
        });

        // show soft keyboard
        // use ENTER key as OK
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter submits, so the matching ACTION_UP does not submit
                // a second time; other keys return false and reach the EditText as usual.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit();
                    return true;
                }
                return false;
            }
        };
        addressInput.setOnKeyListener(keyListener);
        addressInput.requestFocus();
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("protocols", protocols);
        outState.putInt("inputType", inputType);
    }

    /**
     * A null cancelListener leaves any earlier cancel callback in place instead of clearing it.
     */
    public void setListener(AnswerCallback resultListener, ResultCallback cancelListener) {
        this.resultListener = resultListener;
        if (cancelListener != null) setCancelCallback(cancelListener);
    }

    @SuppressLint("DefaultLocale")
    public void setAddress(String adr) {
        // adr can start with one of the protocols,
        // extract this protocol from adr, this way it will be selected in UI
        boolean protocolMatch = false;
        for (int i = 0; i < protocols.length; i++) {
            if (adr.toLowerCase().startsWith(protocols[i])) {
                protocolMatch = true;
                selectedProtocolIndex = i;
                adr = adr.substring(protocols[i].length());
                break;
            }
        }
        if (!protocolMatch) selectedProtocolIndex = 0;

        defaultAddress = adr;
    }

    public void setInputType(int value) {
        inputType = value;
    }

    public void setProtocols(String[] protocols) {
        this.protocols = protocols;
    }
}
