/*
 * Reports a chosen reason as a status code, reason code, comment and int parameter;
 * onReasonSelected passes all of them unchanged to onReason.
 */
package common.app.callbacks;

import android.app.Activity;

public interface ReasonCallback {
    void onReason(Activity activity, int statusCode, int reasonCode, String comment, int param);

    default void onReasonSelected(Activity activity, int statusCode, int reasonCode, String comment, int param) {
        onReason(activity, statusCode, reasonCode, comment, param);
    }
}
