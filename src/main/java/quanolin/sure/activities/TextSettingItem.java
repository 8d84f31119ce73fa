package quanolin.sure.activities;

import android.app.Activity;
import android.view.View;

import common.app.callbacks.AnswerCallback;

import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.TextInputDialog;

/**
 * Settings row that edits a text value. A click opens a text dialog titled with the row label and
 * filled with the current summary; OK hands the entered text to onTextEntered.
 */
abstract class TextSettingItem extends Settings.SettingItem {

    final Settings settings;

    TextSettingItem(Settings aSettings, int aLabelResId) {
        aSettings.super(aLabelResId);
        settings = aSettings;
    }

    /**
     * Called with the activity the dialog is attached to when OK is pressed; self may be null or
     * finishing when the dialog outlived its screen.
     */
    public abstract void onTextEntered(Activity self, String result);

    @Override
    public void onClick(View anchor) {
        TextInputDialog dialog = new TextInputDialog(R.layout.set_text_field, 1);
        dialog.setTitle(getLabelResId());
        dialog.setDefaultValue(getSummary());
        dialog.setListener(new AnswerCallback() {
            @Override
            public void onAnswer(Activity self, String result) {
                onTextEntered(self, result);
            }
        }, null);
        dialog.showInActivity(settings);
    }
}
