/*
 * Adds two aliases to AlternativeActions: attachTo sets the target view, and activate starts the
 * scan.
 */
package common.app.callbacks;

import android.widget.TextView;

public interface BarcodeInput extends AlternativeActions {
    default void attachTo(TextView view) { setTargetView(view); }

    default void activate() { startScan(); }
}
