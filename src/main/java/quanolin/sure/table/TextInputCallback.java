/*
 * Handles the number dialog's result: it resolves the adapter that should take the value, parses
 * the text as a decimal for column type 6 or an integer otherwise, and reports the stored value.
 */
package quanolin.sure.table;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.ViewResultListener;

class TextInputCallback implements ViewResultListener {
        final FormTableAdapter outer;
        final CharSequence title;
        final short rowCode;
        final short colCode;
        final int colType;

        TextInputCallback(FormTableAdapter outer, CharSequence title, short rowCode, short colCode, int colType) {
            this.outer = outer;
            this.title = title;
            this.rowCode = rowCode;
            this.colCode = colCode;
            this.colType = colType;
        }

        @Override
        public void onViewResult(Activity activity_, View v_) {
            String value = ((EditText) v_).getText().toString();
            FormTableAdapter target = outer.resolveAdapter(activity_);
            if (target == null) {
                return;
            }
            // Built before parsing so a bad number's alert can reopen the dialog on the resolved
            // adapter with the text as typed.
            ActionCallback cb1 = new RetryCallback(this, target, value);
            // Column type 6 takes decimal numbers, the others integers
            if (colType == 6) {
                value = target.applyDecimal(rowCode, colCode, value, true, cb1);
            } else {
                value = target.applyInteger(rowCode, colCode, value, true, cb1);
            }

            // A null value means the input was rejected and the alert is showing, so nothing is
            // reported.
            if (target.listener != null && value != null) {
                target.listener.onValueChanged(rowCode, colCode, value);
            }
        }
    }
