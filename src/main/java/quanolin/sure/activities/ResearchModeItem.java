/*
 * Option row for research mode, where the stored mode is the index into the row's labels, and
 * setValue logs the old and new index before storing. A click asks for the settings password only
 * while a password exists, none has been entered yet and the option's off switch is unset;
 * ResearchModeCallback then calls activate to open the picker.
 */
package quanolin.sure.activities;

import android.view.View;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;

class ResearchModeItem extends Settings.OptionItem {

    final Settings settings;

    ResearchModeItem(Settings aSettings, int aLabelResId, int aValuesResId, boolean password) {
        aSettings.super(aLabelResId, aValuesResId, password);
        settings = aSettings;
    }

    @Override
    public int getValue() {
        return Sure.getAppSettings().getResearchMode();
    }

    @Override
    public void onClick(final View anchor) {
        if (settings.passwordProtected && !settings.passwordVerified && !Sure.getAppSettings().isResearchModeOptionOff()) {
            settings.requirePassword(new ResearchModeCallback(this, anchor));
        } else {
            super.onClick(anchor);
        }
    }

    @Override
    public void setValue(int index) {
        FileLogger.logInfoToFile("Settings",
                String.format("Research mode: %d to %d", getValue(), index));
        Sure.getAppSettings().setResearchMode(index);
    }

}
