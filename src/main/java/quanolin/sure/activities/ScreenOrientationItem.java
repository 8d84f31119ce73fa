/*
 * Option row for screen orientation whose stored value is the picker index; the password is asked
 * for only while orientation is not marked unlocked. A real change is logged, stored and then
 * applied through the activity's applyScreenOrientation.
 */
package quanolin.sure.activities;

import android.view.View;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;

class ScreenOrientationItem extends Settings.OptionItem{

    final Settings settings;

    ScreenOrientationItem(Settings aSettings, int aLabelResId, int aValuesResId, boolean password) {
        aSettings.super(aLabelResId, aValuesResId, password);
        settings = aSettings;
    }

    @Override
    public int getValue() {
        return Sure.getAppSettings().getScreenOrientation();
    }

    @Override
    public void onClick(final View anchor) {
        if (settings.passwordProtected && !settings.passwordVerified && !Sure.getAppSettings().isScreenOrientationUnlocked()) {
            settings.requirePassword(new ScreenOrientationCallback(this, anchor));
        } else {
            super.onClick(anchor);
        }
    }

    @Override
    public void setValue(int index) {
        // Choosing the index already stored does nothing, so the orientation is not applied a
        // second time.
        if (getValue() != index) {
            FileLogger.logInfoToFile("Settings",
                    String.format("Screen orientation: %d to %d", getValue(), index));
            Sure.getAppSettings().setScreenOrientation(index);
            settings.applyScreenOrientation();
        }
    }

}
