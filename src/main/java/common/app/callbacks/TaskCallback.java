/*
 * Reports a completed ProgressTask with the activity; onComplete is an alias forwarding to
 * onTaskComplete.
 */
package common.app.callbacks;

import android.app.Activity;
import quanolin.sure.utils.ProgressTask;

public interface TaskCallback {
    void onTaskComplete(Activity activity, ProgressTask task);

    default void onComplete(Activity activity, ProgressTask task) { onTaskComplete(activity, task); }
}
