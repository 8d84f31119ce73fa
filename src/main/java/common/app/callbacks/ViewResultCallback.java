/*
 * Makes a ViewResultListener whose onViewResult forwards to onResult, passing the View as the
 * sender.
 */
package common.app.callbacks;

import android.app.Activity;
import android.view.View;

public interface ViewResultCallback extends ViewResultListener {
    void onResult(Activity activity, View sender);

    default void onViewResult(Activity activity, View view) { onResult(activity, view); }
}
