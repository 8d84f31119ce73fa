/*
 * Adapts a two-argument run command to SizeCallback: onSizeSelected forwards its activity and size
 * to run.
 */
package common.app.callbacks;

import android.app.Activity;

public interface ActivityCommand extends SizeCallback {
    void run(Activity activity, int size);

    default void onSizeSelected(Activity activity, int size) { run(activity, size); }
}
