/*
 * Option row for the template sort mode with no password check; the stored mode is the picker
 * index itself, and setValue logs the old and new index before storing.
 */
package quanolin.sure.activities;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;

class TemplateSortItem extends Settings.OptionItem {

    final Settings settings;

    TemplateSortItem(Settings aSettings, int aLabelResId, int aValuesResId) {
        aSettings.super(aLabelResId, aValuesResId);
        settings = aSettings;
    }

    @Override
    public int getValue() {
        return Sure.getAppSettings().getTemplateSortMode();
    }

    @Override
    public void setValue(int index) {
        FileLogger.logInfoToFile("Settings",
                String.format("Template sort: %d to %d", getValue(), index));
        Sure.getAppSettings().setTemplateSortMode(index);
    }

}
