/*
 * Option row for the interface type with no password check; the stored value is the picker index
 * itself, and setValue logs the old and new index before storing the new one.
 */
package quanolin.sure.activities;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;

class InterfaceItem extends Settings.OptionItem {

    final Settings settings;

    InterfaceItem(Settings aSettings, int aLabelResId, int aValuesResId) {
        aSettings.super(aLabelResId, aValuesResId);
        settings = aSettings;
    }

    @Override
    public int getValue() {
        return Sure.getAppSettings().getCurrentInterface();
    }

    @Override
    public void setValue(int index) {
        FileLogger.logInfoToFile("Settings",
                String.format("Interface %d to %d", getValue(), index));
        Sure.getAppSettings().setCurrentInterface(index);
    }

}
