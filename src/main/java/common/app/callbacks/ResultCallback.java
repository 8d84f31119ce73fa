/*
 * Reports a result to an activity as an int code plus a message string.
 */
package common.app.callbacks;

import android.app.Activity;

public interface ResultCallback {
    void onResult(Activity activity, int code, String message);
}
