/*
 * Collects one line of text and delivers it on OK or Enter, both to an AnswerCallback as a string
 * and to a ViewResultListener as the EditText itself, whichever are set. setupContent prefills the
 * field with defaultValue, applies an optional input filter, input type and prefix, and forces the
 * keyboard open. Cancel hides the keyboard, closes and reports to the cancel callback.
 * defaultValue, input type and prefix go into the Bundle, while listeners and the filter are
 * copied from an old instance. In kiosk mode inside a FormActivity each edit counts as user
 * interaction.
 */
package quanolin.sure.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import common.app.callbacks.AnswerCallback;
import common.app.callbacks.ResultCallback;
import common.app.callbacks.ViewResultListener;
import quanolin.sure.app.Sure;
import quanolin.sure.activities.FormActivity;
import quanolin.sure.pro.R;
import quanolin.sure.utils.PrefixedEditText;
import quanolin.sure.utils.ViewClickListener;

/**
 * Dialog for entering one line of text (like a form name)
 */
public class TextInputDialog extends SureDialogFragment {
    private InputMethodManager inputMethodManager;
    private EditText nameInput;
    private AnswerCallback resultListener;
    private ViewResultListener viewResultListener;
    private String defaultValue = "";
    // -1000 means: keep the input type of the layout
    private int inputType = -1000;
    /**
     * When set, this single filter replaces any filters the layout gave the field.
     */
    private InputFilter inputFilter = null;
    /**
     * Shown only when non-empty and only if the layout's field is a PrefixedEditText.
     */
    private String prefix;

    public TextInputDialog() { }

    public TextInputDialog(int layoutId, int cancelMode) {
        super(layoutId, false, cancelMode);
        noHideNavigation = true;
    }

    /**
     * Shared by submit and cancel: the keyboard is hidden through the field's window token, then
     * the dialog closes.
     */
    private void hideKeyboardAndDismiss() {
        // hide keyboard
        inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        close();
    }

    /**
     * Closes first; then both listeners may fire, the string callback before the view listener,
     * which gets nameInput after the dialog has closed.
     */
    private void submit() {
        hideKeyboardAndDismiss();
        if (resultListener != null)
            resultListener.onAnswer(activity, nameInput.getText().toString());
        if (viewResultListener != null)
            viewResultListener.onViewResult(activity, nameInput);
    }

    @Override
    protected void setupContent(Activity activity, final View view, Bundle savedInstanceState,
                                SureDialogFragment old) {
        inputMethodManager = (InputMethodManager) view.getContext()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

        // On a recreated instance these Bundle values replace the field defaults, so a null saved
        // prefix simply skips the prefix step.
        if (savedInstanceState != null) {
            defaultValue = savedInstanceState.getString("defaultVal");
            inputType = savedInstanceState.getInt("inputType");
            prefix = savedInstanceState.getString("prefix");
        }
        // Listeners and the filter are not saved in the Bundle; they are only carried over from a
        // previous instance of this class.
        if (old != null && old instanceof TextInputDialog) {
            TextInputDialog prev = (TextInputDialog) old;
            resultListener = prev.resultListener;
            viewResultListener = prev.viewResultListener;
            inputFilter = prev.inputFilter;
        }

        nameInput = (EditText) view.findViewById(R.id.et_form_name);
        // The filter is set before setText, so defaultValue itself passes through the filter.
        if (inputFilter != null) nameInput.setFilters(new InputFilter[] {inputFilter});
        nameInput.setText(defaultValue);
        if (inputType != -1000)
            nameInput.setInputType(inputType);
        // Any other case leaves the field without a prefix; a plain EditText ignores it.
        if (prefix != null && prefix.length() > 0 && nameInput instanceof PrefixedEditText) {
            ((PrefixedEditText) nameInput).setPrefix(prefix);
        }
        // The watcher is added after setText, so the default value does not count as interaction.
        // Every later edit does, but only in a FormActivity in kiosk mode (inactivity timeout).
        if (this.activity instanceof FormActivity && Sure.isKioskMode()) {
            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    // user entered something
                    TextInputDialog.this.activity.onUserInteraction();
                }
            });
        }

        Button okButton = (Button) view.findViewById(R.id.btn_set_form_name);
        okButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClicked(View v) {
                submit();
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel_set_form_name);
        cancelButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClicked(View v) {
                hideKeyboardAndDismiss();
                // Cancel reports result code 0 with null data, and only when a cancel callback is
                // set.
                if (cancelCallback != null)
                    cancelCallback.onResult(TextInputDialog.this.activity, 0, null);
            }
        });

        // show soft keyboard
        // use ENTER key as OK
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter submits, so the matching ACTION_UP does not submit
                // a second time; other keys return false and go to the EditText.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit();
                    return true;
                }
                return false;
            }
        };
        nameInput.setOnKeyListener(keyListener);
        nameInput.requestFocus();
        // Forces the soft keyboard open for the field that just got focus.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the values set through setters that can be restored from a Bundle; listeners
        // and filter are not included.
        super.onSaveInstanceState(outState);
        outState.putString("defaultVal", defaultValue);
        outState.putInt("inputType", inputType);
        outState.putString("prefix", prefix);
    }

    /**
     * Sets the listener that should be called when the user entered a text and clicked OK.
     * @param listener called if not null
     * @param cancelListener called when the dialog is cancelled
     */
    public void setListener(AnswerCallback listener, ResultCallback cancelListener) {
        this.resultListener = listener;
        if (cancelListener != null) setCancelCallback(cancelListener);
    }

    /**
     * Works like setListener, and a null cancelListener keeps the earlier cancel callback; both
     * result listeners can be set together.
     */
    public void setViewListener(ViewResultListener listener, ResultCallback cancelListener) {
        this.viewResultListener = listener;
        if (cancelListener != null) setCancelCallback(cancelListener);
    }

    /**
     * Used only as the initial text; edits are not written back to it, so saved state keeps the
     * original value.
     */
    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    public void setInputType(int value) {
        this.inputType = value;
    }

    /**
     * Not saved in the Bundle; after recreation it is present only when copied from an old
     * instance.
     */
    public void setInputFilter(InputFilter filter) {
        this.inputFilter = filter;
    }

    /**
     * Applied in setupContent, and saved in the Bundle so it survives recreation.
     */
    public void setPrefix2(String prefix) {
        this.prefix = prefix;
    }
}
