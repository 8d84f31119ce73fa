/*
 * Reports a chosen item index with its activity; onItemSelected forwards to onItemChosen.
 */
package common.app.callbacks;

import android.app.Activity;

public interface ItemIndexListener {
    void onItemChosen(Activity activity, int index);

    default void onItemSelected(Activity activity, int index) { onItemChosen(activity, index); }
}
