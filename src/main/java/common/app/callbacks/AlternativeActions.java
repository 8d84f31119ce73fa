/*
 * Defines scan hooks: scanBarcode sets the target view first and only then calls startScan, while
 * onBarcodeDone does nothing by default.
 */
package common.app.callbacks;

import android.widget.TextView;

public interface AlternativeActions {
    void setTargetView(TextView view);

    void startScan();

    default void scanBarcode(TextView view) {
        setTargetView(view);
        startScan();
    }

    default void onBarcodeDone() {
    }
}
