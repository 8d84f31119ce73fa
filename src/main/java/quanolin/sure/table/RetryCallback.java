/*
 * Reopens the number dialog through showTextDialog with the rejected text, using the title, codes
 * and column type held by the TextInputCallback that created it.
 */
package quanolin.sure.table;

import common.app.callbacks.ActionCallback;

class RetryCallback implements ActionCallback {
        private final TextInputCallback outer;
        private final FormTableAdapter adapter;
        private final String value;

        RetryCallback(TextInputCallback outer, FormTableAdapter adapter, String value) {
            this.outer = outer;
            this.adapter = adapter;
            this.value = value;
        }

        @Override
        public void onAction() {
            adapter.showTextDialog(outer.title, outer.rowCode, outer.colCode, value, outer.colType);
        }
    }
