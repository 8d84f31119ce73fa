/*
 * Option row for the tracker GPS timeout, where timeoutCodes pairs each label index with the
 * stored timeout code, so both arrays must line up. getValue maps the stored code back to an
 * index, and a locked click goes through the password and TrackerTimeoutCallback first.
 */
package quanolin.sure.activities;

import android.view.View;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;

class TrackerTimeoutItem extends Settings.OptionItem {

    final Settings settings;
    final int[] timeoutCodes;

    TrackerTimeoutItem(Settings aSettings, int aLabelResId, int aValuesResId, boolean password, int[] aCodes) {
        aSettings.super(aLabelResId, aValuesResId, password);
        settings = aSettings;
        timeoutCodes = aCodes;
    }

    @Override
    public int getValue() {
        final int current = Sure.getAppSettings().getTrackerTimeout();
        for (int i = 0; i < timeoutCodes.length; ++i) {
            if (timeoutCodes[i] == current)
                return i;
        }
        // A stored code missing from timeoutCodes shows as the first option.
        return 0;
    }

    @Override
    public void onClick(final View anchor) {
        if (settings.passwordProtected && !settings.passwordVerified && !Sure.getAppSettings().isTrackerGpsTimeoutOptionOff()) {
            settings.requirePassword(new TrackerTimeoutCallback(this, anchor));
        } else {
            super.onClick(anchor);
        }
    }

    @Override
    public void setValue(int index) {
        if (Sure.getAppSettings().getTrackerTimeout() != timeoutCodes[index]) {
            FileLogger.logInfoToFile("Settings",
                    String.format("Tracker timeout: %d to %d", getValue(), index));
            Sure.getAppSettings().setTrackerTimeout(timeoutCodes[index]);
            // Only a real change marks the tracker for restart; picking the current entry leaves
            // the flag as it was.
            Settings.restartTracker = true;
        }
    }

}
