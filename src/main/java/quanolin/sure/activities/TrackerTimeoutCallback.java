/*
 * Deferred action for a locked tracker timeout row: after the settings password matches, activate
 * reopens the picker on the stored view.
 */
package quanolin.sure.activities;

import android.view.View;

import common.app.callbacks.ActionCallback;

class TrackerTimeoutCallback implements ActionCallback {

    final TrackerTimeoutItem item;
    final View view;

    TrackerTimeoutCallback(TrackerTimeoutItem aItem, View aView) {
        item = aItem;
        view = aView;
    }

    @Override
    public void onAction() {
        item.activate(view);
    }

}
