/*
 * Deferred action for a locked kiosk timeout row: once the settings password matches, activate
 * reopens the picker on the stored view.
 */
package quanolin.sure.activities;

import android.view.View;

import common.app.callbacks.ActionCallback;

class KioskTimeoutCallback implements ActionCallback {

    final KioskTimeoutItem item;
    final View view;

    KioskTimeoutCallback(KioskTimeoutItem aItem, View aView) {
        item = aItem;
        view = aView;
    }

    @Override
    public void onAction() {
        item.activate(view);
    }

}
