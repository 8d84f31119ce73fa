/*
 * Deferred action for a locked research mode row: after the settings password matches, activate
 * reopens the picker on the stored view.
 */
package quanolin.sure.activities;

import android.view.View;

import common.app.callbacks.ActionCallback;

class ResearchModeCallback implements ActionCallback {

    final ResearchModeItem item;
    final View view;

    ResearchModeCallback(ResearchModeItem aItem, View aView) {
        item = aItem;
        view = aView;
    }

    @Override
    public void onAction() {
        item.activate(view);
    }

}
