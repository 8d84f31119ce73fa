/*
 * Deferred action for a locked tracker accuracy row: after the settings password matches, activate
 * reopens the picker on the stored view.
 */
package quanolin.sure.activities;

import android.view.View;

import common.app.callbacks.ActionCallback;

class TrafficAccuracyCallback implements ActionCallback {

    final TrafficAccuracyItem item;
    final View view;

    TrafficAccuracyCallback(TrafficAccuracyItem aItem, View aView) {
        item = aItem;
        view = aView;
    }

    @Override
    public void onAction() {
        item.activate(view);
    }

}
