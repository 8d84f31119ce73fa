/*
 * Deferred action for a locked fill-in mode row: after the settings password matches, activate
 * reopens the row's picker on the stored view.
 */
package quanolin.sure.activities;

import android.view.View;

import common.app.callbacks.ActionCallback;

class FillInModeCallback implements ActionCallback {

    final FillInModeItem item;
    final View view;

    FillInModeCallback(FillInModeItem aItem, View aView) {
        item = aItem;
        view = aView;
    }

    @Override
    public void onAction() {
        item.activate(view);
    }

}
