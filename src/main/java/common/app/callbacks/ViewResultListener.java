/*
 * Reports a result coming from a View together with an activity.
 */
package common.app.callbacks;

import android.app.Activity;
import android.view.View;

public interface ViewResultListener {
    void onViewResult(Activity activity, View view);
}
