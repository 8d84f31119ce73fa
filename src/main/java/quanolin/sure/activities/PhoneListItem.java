/*
 * Option row for the show-all-phones choice with no password check; the stored value is the picker
 * index itself, and setValue logs the old and new index before storing.
 */
package quanolin.sure.activities;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;

class PhoneListItem extends Settings.OptionItem {

    final Settings settings;

    PhoneListItem(Settings aSettings, int aLabelResId, int aValuesResId) {
        aSettings.super(aLabelResId, aValuesResId);
        settings = aSettings;
    }

    @Override
    public int getValue() {
        return Sure.getAppSettings().getShowAllPhones();
    }

    @Override
    public void setValue(int index) {
        FileLogger.logInfoToFile("Settings",
                String.format("Show All Phones: %d to %d", getValue(), index));
        Sure.getAppSettings().setShowAllPhones(index);
    }

}
