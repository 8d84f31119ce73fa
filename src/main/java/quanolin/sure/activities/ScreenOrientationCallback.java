/*
 * Deferred action for a locked screen orientation row: once the settings password matches,
 * activate reopens the picker on the stored view.
 */
package quanolin.sure.activities;

import android.view.View;

import common.app.callbacks.ActionCallback;

class ScreenOrientationCallback implements ActionCallback {

    final ScreenOrientationItem item;
    final View view;

    ScreenOrientationCallback(ScreenOrientationItem aItem, View aView) {
        item = aItem;
        view = aView;
    }

    @Override
    public void onAction() {
        item.activate(view);
    }

}
