/*
 * Reports a selected index together with the activity it concerns.
 */
package common.app.callbacks;

import android.app.Activity;

public interface IndexListener {
    void onIndexSelected(Activity activity, int index);
}
