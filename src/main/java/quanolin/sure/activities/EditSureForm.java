package quanolin.sure.activities;

import quanolin.sure.data.SureData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.utils.FileLogger;

/**
 * Edits a saved form. SureFormsList hands over a clone of the form and the original through
 * FormActivity.setForms(clone, original, 0) and starts this activity for request code 3.
 * FormActivity(true) does the editing work: the answers are re-synced into the questions, auto
 * rules are re-run (dialog 10 when auto answers change), the key is checked against the form's
 * edit key, and there is no autosave, recording or call counting. This class only decides what
 * happens at the end of the form and on exit: the edited clone replaces the original in the list
 * and is saved back through saveFormData (SureData.saveFormWithBackup), or dropped on a confirmed
 * exit.
 */
public class EditSureForm extends FormActivity {

    public EditSureForm() {
        super(true);
    }

    /**
     * Writes the edited form back and closes with RESULT_OK, so the list reloads it.
     */
    private void saveEditedForm() {
        FileLogger.logInfoToFile("EditSureForm", "Saving edited form: " + formData.getUniqId());
        // The edited copy takes the original's place in the list, so it is saved as an update.
        int index = SureData.indexOfForm(lastFormData);
        if (index >= 0) {
            SureData.getFormsList().getForms().set(index, formData);
        }
        if (saveFormData(formData, true, false)) {
            setResult(RESULT_OK);
        } else {
            FileLogger.logError("EditSureForm", "Saving edited form failed: " + formData.getUniqId());
        }
        finish();
    }

    @Override
    protected void onExitRequested() {
        // The edited copy is dropped on exit; the saved original stays as it was.
        MessageDialog.createYesNoRes(103, R.string.form_close_msg).showFrom(this);
    }

    @Override
    protected boolean onKeyAction(short keyCode) {
        // A jump past the last question (finish codes 6000/6001) ends the edit like the last
        // question does.
        if (pageIndex > formData.getTemplate().getQuestionCount()) {
            saveEditedForm();
            return true;
        }
        return false;
    }

    @Override
    protected boolean hasPendingWork() {
        // Past the last question the edit is complete: save instead of showing a question.
        if (pageIndex >= formData.getTemplate().getQuestionCount()) {
            saveEditedForm();
            return false;
        }
        return true;
    }

    @Override
    public void onDialogResult(int dialogId, int result, Object extra) {
        // Ids below 100 are handled by the base class
        if (dialogId < 100) {
            super.onDialogResult(dialogId, result, extra);
            return;
        }
        if (dialogId == 103 && result == -1) {
            finish();
        }
    }
}
