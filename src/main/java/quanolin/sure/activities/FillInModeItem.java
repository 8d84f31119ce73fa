/*
 * Option row for fill-in mode, where the stored mode is used directly as the index into the row's
 * labels, and setValue logs the old and new index before storing. On a locked click it asks for
 * the settings password and passes a FillInModeCallback whose activate re-enters onClick, which
 * now sees passwordVerified and opens the picker.
 */
package quanolin.sure.activities;

import android.view.View;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;

class FillInModeItem extends Settings.OptionItem {

    final Settings settings;

    FillInModeItem(Settings aSettings, int aLabelResId, int aValuesResId, boolean password) {
        aSettings.super(aLabelResId, aValuesResId, password);
        settings = aSettings;
    }

    @Override
    public int getValue() {
        return Sure.getAppSettings().getFillinMode();
    }

    @Override
    public void onClick(final View anchor) {
        if (settings.passwordProtected && !settings.passwordVerified && !Sure.getAppSettings().isFillinModeOptionOff()) {
            settings.requirePassword(new FillInModeCallback(this, anchor));
        } else {
            super.onClick(anchor);
        }
    }

    @Override
    public void setValue(int index) {
        FileLogger.logInfoToFile("Settings",
                String.format("FiilIn mode: %d to %d", getValue(), index));
        Sure.getAppSettings().setFillinMode(index);
    }

}
