/*
 * Deferred action for a locked tracker schedule row: after the settings password matches, activate
 * reopens the picker on the stored view.
 */
package quanolin.sure.activities;

import android.view.View;

import common.app.callbacks.ActionCallback;

class TrackerScheduleCallback implements ActionCallback {

    final TrackerScheduleItem item;
    final View view;

    TrackerScheduleCallback(TrackerScheduleItem aItem, View aView) {
        item = aItem;
        view = aView;
    }

    @Override
    public void onAction() {
        item.activate(view);
    }

}
