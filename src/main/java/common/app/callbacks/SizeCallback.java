/*
 * Reports a size value chosen in the given activity.
 */
package common.app.callbacks;

import android.app.Activity;

public interface SizeCallback {
    void onSizeSelected(Activity activity, int size);
}
