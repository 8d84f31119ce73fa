/*
 * Ends a form session in a question-form activity: it turns exit requests, end pages, call prompts
 * and timeouts into a status, reason and comment, saves the form, then decides what comes next.
 * Each of these paths saves through saveForm, which stamps the status, may update the template's
 * phone list, and then either asks for an after-photo or runs saveCmd. saveCmd's background task
 * writes any pending temp form, the templates and report, and formData. After a successful save,
 * the finishMode taken from saveForm's doneType picks in showFinishDialog whether the activity
 * closes, asks about a new form or starts one at once. Dialogs with ids from 100 up are answered
 * in onDialogResult, and lower ids go to the base class.
 */
package quanolin.sure.activities;

import android.app.Activity;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.BackgroundTask;
import common.app.callbacks.ReasonCallback;
import common.app.callbacks.ResultCallback;
import common.app.callbacks.ViewResultListener;

import quanolin.sure.app.Sure;
import quanolin.sure.data.AudioInterval;
import quanolin.sure.data.Reason;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.ReasonListDialog;
import quanolin.sure.ui.dialogs.TextInputDialog;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.FormTracker;

public class NewSureForm extends FormActivity {
    /**
     * Set to true by onKeyAction on the end pages and to false when the exit dialog with answers
     * opens. While it is true, showReasonDialog gives the reason list cancelCmd as its back
     * callback, so backing out redraws the current question instead of calling the caller's
     * callback.
     */
    private boolean timedOut;
    /**
     * Copied from saveForm's doneType and read by showFinishDialog after a successful save: 0
     * closes the activity, 1 and 2 ask about a new form (2 quotes the status text), and 3 starts
     * the next form at once. Any other value does nothing there.
     */
    private int finishMode;
    /**
     * The callback given to the last showReasonDialog call. It is kept so that cancelling the
     * comment dialog can reopen the reason list with the same callback.
     */
    private ResultCallback pendingReasonCmd;
    /**
     * Raised by the error callbacks of saveCmd and retrySaveForm, and read by them to decide
     * whether the not-save button is offered.
     */
    private int saveFailures;

    public NewSureForm() {
        // Instance field initializers run right after super(false) and before this body, so
        // saveCmd is already assigned when it becomes the fallbackCommand.
        super(false);
        fallbackCommand = saveCmd;
    }

    /**
     * Runs all writes in one background task behind a saving message. Success leads to auto upload
     * and showFinishDialog, and failure leads to dialog 106.
     */
    protected ActionCallback saveCmd = new ActionCallback() {
        @Override
        public void onAction()
        {
            Sure.runTask(NewSureForm.this, getString(R.string.saving_form), new BackgroundTask() {
                @Override
                public int execute() {
                    FileLogger.logInfoToFile("NewSureForm", "saveForm2");

                    // Both references are read once, so the task works on the forms that were
                    // current when it started.
                    SureFormData form = formData;
                    SureFormData tmpForm = lastFormData;

                    if (tmpForm != null) {
                        // The temp form is written with its media list cleared and status flag 32
                        // set. lastFormData is then cleared so a later save does not write it
                        // again.
                        tmpForm.clearMediaList();
                        tmpForm.setStatusFlag32();
                        // For the temp form, invalid answers are only detected and not cleared. A
                        // hit marks the templates modified so the saveTemplatesAndReport call
                        // below writes them. For the main form, && short-circuiting means
                        // clearInvalidAnswers runs only when the 0x10 bit is clear and the status
                        // is not final or has a reason.
                        if ((!tmpForm.isStatusFinal() || tmpForm.hasReasonStatus()) && tmpForm.hasInvalidAnswers()) {
                            SureData.getTemplates().setModified(true);
                        }
                        saveForm(tmpForm, false);
                        lastFormData = null;
                    }
                    // не сохранять список несуществующих ответов в дате ответа с флагом "в обработку"
                    if ((form.getStatusCode() & 0x10) == 0 &&
                            (!form.isStatusFinal() || form.hasReasonStatus()) && form.clearInvalidAnswers()) {
                        SureData.getTemplates().setModified(true);
                    }
                    // The templates and report are written before formData, and their result is
                    // not checked. Only a failed saveFormData turns the task result into -10, and
                    // 0 means success.
                    SureData.saveTemplatesAndReport(NewSureForm.this, false);

                    if (Sure.getAppSettings().isResearchOnline())
                        Sure.getAppSettings().incrementKioskCounter();
                    if (!saveFormData(formData, true, false)) {
                        return -10;
                    }

                    return 0;
                }
                },
                // Result callback
                new ResultCallback() {
                    @Override
                    public void onResult(Activity act, int param, String msgDescription) {
                        // On success msgDescription can still carry text, and showFinishDialog
                        // shows non-empty text as an attention note.
                        FileLogger.logInfo("NewSureForm", "Form saved: " + msgDescription);

                        // The auto upload starts here, once the save task has ended: a task
                        // started while another runs is refused (TaskDialog.create).
                        if (Sure.getAppSettings().isResearchOnline())
                            SureFormsList.autoSendAllForms();
                        else if (Sure.getAppSettings().isAutoExport() && formData.isCompleted())
                            SureFormsList.autoSendOkForms();

                        showFinishDialog(msgDescription);
                    }
                },
                // Error callback
                new ResultCallback() {
                    @Override
                    public void onResult(Activity act, int param, String msgDescription) {
                        FileLogger.logError("NewSureForm", "Form saving failed: " + msgDescription);
                        msgDescription += "\n" + Sure.getStringRes(R.string.not_enough_space);
                        // saveFailures is read before it is incremented below, so the not-save
                        // button is offered only from the third failed attempt on (0 and 1 give
                        // null). Dialog 106 retries on -1 and closes on anything else.
                        MessageDialog.createCustomButtons(106, msgDescription, new String[]{getString(R.string.retry_save), saveFailures > 1 ? getString(R.string.not_save) : null}, getResources().getColor(R.color.alertdialogerror))
                                .showFrom(NewSureForm.this);
                        saveFailures++;
                    }
                });
        }

    };

    /**
     * Starts a fresh form in this same activity instead of finishing it, from the first page.
     * Dialogs 101 and 107 and finishMode 3 lead here.
     */
    private ActionCallback nextFormCmd = new ActionCallback() {
        @Override
        public void onAction() {
            pageIndex = 0;
            resetPosition();
            newForm();
        }
    };

    /**
     * The auto-save timer is cancelled before finish, so no auto-save timeout follows the close.
     */
    private ActionCallback closeCmd = new ActionCallback() {
        @Override
        public void onAction() {
            cancelAutoSave();
            finish();
        }
    };

    /**
     * The last step of a reason choice. It saves through the activity handed in by the dialog, not
     * the enclosing instance, and only while that activity is still alive. The int param becomes
     * saveForm's doneType.
     */
    private ReasonCallback reasonCmd = new ReasonCallback() {
        @Override
        public void onReason(Activity act, int statusCode, int reasonCode, String comment, int param) {
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                FileLogger.logErrorToFile("NewSureForm", "selectedReasonCmd2: activity died");
            } else {
                NewSureForm the = (NewSureForm) act;
                the.saveForm(statusCode, reasonCode, comment, param);
            }
        }

    };

    // Обработчик нажатия кнопки "ДА" на словаре выбора причины
    private ReasonCallback reasonChosenCmd = new ReasonCallback() {
        @Override
        public void onReason(Activity act, int statusCode, int reasonCode, String comment, int param) {
            // When the chosen reason's isEnabled flag is set, a comment is asked for first. OK
            // saves with the typed text and doneType 2, so the finish message quotes the status.
            // Cancel reopens the reason list for the same status with pendingReasonCmd. Without
            // the flag, the form is saved at once with a null comment and the param from the list
            // dialog.
            final Reason reason = SureData.getReason(reasonCode);

            if (reason.isEnabled()) {
                final TextInputDialog textDialog = new TextInputDialog(R.layout.set_text_field, InputType.TYPE_CLASS_TEXT);
                textDialog.setTitle(R.string.reason_comment);
                textDialog.setDefaultValue("");
                textDialog.setViewListener(new ViewResultListener() {
                    @Override
                    public void onViewResult(Activity act, View view) {
                        String txt = ((EditText)view).getText().toString();
                        reasonCmd.onReason(act, statusCode, reasonCode, txt, 2);
                    }
                }, new ResultCallback() {
                    @Override
                    public void onResult(Activity act, int id, String text) {
                        if (act == null || act.isFinishing() || act.isDestroyed()) {
                            FileLogger.logErrorToFile("NewSureForm", "ReasonComment on cancel: activity died");
                        } else {
                            NewSureForm the = (NewSureForm) act;
                            the.showReasonDialog(statusCode, pendingReasonCmd);
                        }
                    }
                });
                textDialog.showInActivity(act);

            } else {
                reasonCmd.onReason(act, statusCode, reasonCode, null, param);
            }
        }
    };

    // Обработчик кнопки "НАЗАД" на словаре выбора причины
    private ResultCallback cancelCmd = new ResultCallback() {
        @Override
        public void onResult(Activity act, int id, String text) {
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                FileLogger.logErrorToFile("NewSureForm", "cancelCmd: activity died");
            } else {
                NewSureForm the = (NewSureForm) act;
                // Answers are pushed back into the questions before the current question is
                // redrawn, so the form resumes where it was instead of being saved.
                the.formData.syncAnswersToQuestions();
                the.showCurrentQuestion();
            }
        }

    };

    /**
     * Status 3 is a refusal. No callback is passed, so unless timedOut is set the reason list gets
     * none for its back action.
     */
    private ActionCallback refusalCmd = new ActionCallback() {
        @Override
        public void onAction() {
            cancelAutoSave();
            showReasonDialog(3, null);
        }
    };

    /**
     * Status 4 is no access, and it is handled the same way as the refusal command above.
     */
    private ActionCallback noAccessCmd = new ActionCallback() {
        @Override
        public void onAction() {
            cancelAutoSave();
            showReasonDialog(4, null);
        }
    };

    /**
     * Saves again with the status, reason and comment the form already holds. doneType 0 closes
     * the activity after the save.
     */
    private ActionCallback saveStatusCmd = new ActionCallback() {
        @Override
        public void onAction() {
            cancelAutoSave();
            saveForm(formData.getStatusCode(), formData.getReasonCode(), formData.getReasonComment(), 0);
        }
    };

    /**
     * 22 is 0x16, and 22 & 0x10 = 16, so saveForm skips both the phone list update and the
     * after-photo request. doneType 0 closes the activity afterwards.
     */
    private ActionCallback endSessionCmd = new ActionCallback() {
        @Override
        public void onAction() {
            saveForm(22, 0, null, 0);
        }
    };

    /**
     * While recording is active, the form is saved with status 22 instead of being dropped.
     * Otherwise it is untracked, recording is finished, and the ank counter is rolled back for
     * this form's id. finish() is reached in both branches.
     */
    private ActionCallback closeFormCmd = new ActionCallback() {
        @Override
        public void onAction() {
            if (isRecordingActive())
                saveForm(22, 0, null, 0);
            else {
                FileLogger.logInfoToFile("NewSureForm", "Closing");
                FormTracker.getInstance().untrack(formData);
                cancelAutoSave();
                finishRecording(0, true);
                setActive(false);
                Sure.getAppSettings().rollbackAnkCounter(formData.getUniqId());
            }
            finish();
        }
    };

    private ActionCallback resumeFormCmd = new ActionCallback() {
        @Override
        public void onAction() {
            SureFormData form = formData;

            // The index of the matching rule picks the rotation position to show, starting at its
            // first sub-item. If anything throws, the exception is printed and swallowed,
            // pageIndex keeps its old value and nothing is redrawn.
            int matchingRuleIdx = form.getTemplate().matchRuleValue(form);
            try {
                pageIndex = form.getRotationPosition(matchingRuleIdx);
                subIndex = 0;
                showCurrentQuestion();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reached from the end-of-form checks and from dialog 100. A completed form whose template has
     * isInCustReward set and whose flagged answer text is non-empty goes to getReward. Every other
     * case goes to refreshForm, so only one of the two ever runs.
     */
    private ActionCallback validateSaveCmd = new ActionCallback() {
        @Override
        public void onAction() {
            // Skip if a save is already in progress
            if (saving) {
                FileLogger.logInfoToFile("NewSureForm", "Save form doubled. Skipped 2");
                return;
            }

            boolean mustSecondmedia = false;
            if (formData.getTemplate().isInCustReward() && formData.isCompleted()) {
                String validateStr = formData.getFlaggedAnswerText();
                if (validateStr != null && validateStr.length() > 0) {
                    mustSecondmedia = true;
                    getReward(validateStr);
                }
            }

            if (!mustSecondmedia)
                refreshForm();
        }
    };

    /**
     * Called only from the success callbacks of saveCmd and retrySaveForm. A non-empty errorMsg is
     * appended as an attention block with a second space hint. Example: finishMode 1, research
     * mode 0, no error and a quickly saved form give short_form_msg, a blank line, then
     * new_form_msg in dialog 101.
     */
    private void showFinishDialog(String errorMsg) {
        FileLogger.logInfo("NewSureForm", "finishForm: " + finishMode);
        switch (finishMode) {
            // finishMode 0 closes the activity with no further question.
            case 0:
                cancelAutoSave();
                finish();
                break;
            // Outside kiosk mode, research mode 0 asks yes/no (101: yes starts a new form, no
            // closes). Other research modes show a message (102) that closes on any answer. In
            // kiosk mode, countdown 107 runs for 5 seconds and then starts the next form.
            case 1:
                if (!Sure.getAppSettings().isResearchOnline())
                    if (Sure.getAppSettings().getResearchMode() == 0) {
                        String msg = Sure.getStringRes(R.string.new_form_msg);
                        if (errorMsg != null && errorMsg.length() > 0)
                            msg += "\n\n" + Sure.getStringRes(R.string.attention) + ":\n" + errorMsg + "\n" + Sure.getStringRes(R.string.not_enough_space2);
                        else if (formData.isSavedQuickly()) {
                            msg = Sure.getStringRes(R.string.short_form_msg) + "\n\n" + msg;
                        }
                        MessageDialog.createYesNo(101, msg).showFrom(this);
                    }
                    else {
                        String msg = Sure.getStringRes(R.string.new_form_msg_std);
                        if (errorMsg != null && errorMsg.length() > 0)
                            msg += "\n\n" + Sure.getStringRes(R.string.attention) + ":\n" + errorMsg + "\n" + Sure.getStringRes(R.string.not_enough_space2);
                        else if (formData.isSavedQuickly()) {
                            msg = Sure.getStringRes(R.string.short_form_msg) + "\n\n" + msg;
                        }
                        MessageDialog.createMessageWithTitle(102, msg).showFrom(this);
                    }
                else
                    MessageDialog.createCountdown(107, Sure.getStringRes(R.string.kiosk_finish), 1).setTimeout(5, false).showFrom(this);
                break;
            // The same layout as case 1, but the text quotes the saved status and has no
            // quick-save prefix.
            case 2:
                if (!Sure.getAppSettings().isResearchOnline())
                    if (Sure.getAppSettings().getResearchMode() == 0) {
                        String msg = String.format(Sure.getStringRes(R.string.new_form_msg_status_end_reason), formData.getStatusText());
                        if (errorMsg != null && errorMsg.length() > 0)
                            msg += "\n\n" + Sure.getStringRes(R.string.attention) + ":\n" + errorMsg + "\n" + Sure.getStringRes(R.string.not_enough_space2);
                        MessageDialog.createYesNo(101, msg).showFrom(this);
                    }
                    else {
                        String msg = String.format(Sure.getStringRes(R.string.new_form_msg_std_status_end_reason), formData.getStatusText());
                        if (errorMsg != null && errorMsg.length() > 0)
                            msg += "\n\n" + Sure.getStringRes(R.string.attention) + ":\n" + errorMsg + "\n" + Sure.getStringRes(R.string.not_enough_space2);
                        MessageDialog.createMessageWithTitle(102, msg).showFrom(this);
                    }
                else
                    MessageDialog.createCountdown(107, Sure.getStringRes(R.string.kiosk_finish), 1).setTimeout(5, false).showFrom(this);
                break;
            // finishMode 3 moves straight to a new form, as after a timed-out form saved from
            // dialog 108.
            case 3:
                nextFormCmd.run();
                break;
        }
    }

    /**
     * Single entry point for finishing a form. The saving flag makes a second call a logged no-op
     * while it is set. Recording is stopped and the form deactivated before the status is stamped.
     */
    private void saveForm(int statusCode, int reasonCode, String comment, int doneType) {
        // Skip if a save is already in progress
        if (saving) {
            FileLogger.logInfoToFile("NewSureForm", "Save form doubled. Skipped");
            return;
        }
        saving = true;

        FileLogger.logInfoToFile("NewSureForm", "Saving form: " + formData.getUniqId() + ", status: " + formData.getStatusCode() + " " + formData.getStatusText());
        cancelAutoSave();
        cancelAutoSave();
        stopRecording(1);
        setActive(false);
        formData.touchModifiedAndSaved();
        formData.refreshLocationModified();

        formData.setStatus(statusCode, reasonCode, comment);
        // setStatus runs first because the description and the phone-list mode code read the new
        // status. For example, 3 & 0x10 = 0, so a refusal updates the phone entry, while 19 & 0x10
        // = 16 skips it.
        formData.updateDescription();
        // Phone list is not updated for forms flagged 0x10
        if ((statusCode & 0x10) == 0)
            if (formData.getTemplate().addOrUpdatePhone(formData.getCallPhoneNumber(), TmtData.getModeCode(formData.getStatusCode(), formData.getReasonCode())))
                SureData.getTemplates().setModified(true);
        // Stored before either save route starts, so it is in place when a save finishes and
        // showFinishDialog reads it.
        finishMode = doneType;
        // With a photo-after template the save is not started here but left to the media request;
        // saveCmd is also installed as fallbackCommand in the constructor.
        if ((statusCode & 0x10) == 0 && formData.getTemplate().hasPhotoAfter())
            showTakePhotoDialog(true, 24);
        else
            saveCmd.run();
    }

    /**
     * The retry repeats only the template and report save and the write of formData. The
     * temp-form and invalid-answer steps of saveCmd are not run again.
     */
    private void retrySaveForm() {
        // The failure threshold for the not-save button matches saveCmd, but here an absent button
        // is given as resource 0 instead of null.
        FileLogger.logInfoToFile("NewSureForm", "Saving form (retry): " + formData.getUniqId());
        Sure.runTask(NewSureForm.this, getString(R.string.saving_form), new BackgroundTask() {
            @Override
            public int execute() {
                FileLogger.logInfoToFile("NewSureForm", "saveForm3");

                SureData.saveTemplatesAndReport(NewSureForm.this, false);

                if (Sure.getAppSettings().isResearchOnline())
                    Sure.getAppSettings().incrementKioskCounter();
                if (!saveFormData(formData, true, false)) {
                    return -10;
                }

                return 0;
            }
        },
        // Result callback
        new ResultCallback() {
            @Override
            public void onResult(Activity act, int param, String msgDescription) {
                FileLogger.logInfo("NewSureForm", "Form saved");
                if (Sure.getAppSettings().isResearchOnline())
                    SureFormsList.autoSendAllForms();
                else if (Sure.getAppSettings().isAutoExport() && formData.isCompleted())
                    SureFormsList.autoSendOkForms();
                showFinishDialog(msgDescription);
            }
        },
        // Error callback
        new ResultCallback() {
            @Override
            public void onResult(Activity act, int param, String msgDescription) {
                FileLogger.logError("NewSureForm", "Form saving failed: " + msgDescription);
                MessageDialog.createButtonsRes(106, msgDescription + "\n" + Sure.getStringRes(R.string.not_enough_space), new int[] { R.string.retry_save, (saveFailures > 1 ? R.string.not_save : 0) }, getResources().getColor(R.color.alertdialogerror))
                        .showFrom(NewSureForm.this);
                saveFailures++;
            }
        });
    }

    private void showReasonDialog(int statusResultCode, ResultCallback resultCallback) {
        // Remembered so that cancelling the comment dialog in reasonChosenCmd can reopen this list
        // with the same callback.
        pendingReasonCmd = resultCallback;
        ReasonListDialog dialog = new ReasonListDialog();
        // 3 is refusal and 4 is no access. Any other code, such as 7 from onCallPrompt, gets the
        // no-call title.
        dialog.setTitle(statusResultCode == 3 ? R.string.select_refusal_reason_title :
                statusResultCode == 4 ? R.string.select_no_access_reason_title : R.string.select_no_call_reason_title);
        // The reasons listed are the templates' reasons for this status code. Choosing one goes to
        // reasonChosenCmd, and backing out goes to cancelCmd while timedOut is set, otherwise to
        // the given callback, which may be null.
        dialog.init(statusResultCode, SureData.getTemplates().getReasons(statusResultCode), reasonChosenCmd, (timedOut ? cancelCmd : resultCallback));
        dialog.showInActivity(this);
    }

    @Override
    protected void onExitRequested() {
        // In kiosk mode, leaving needs the option password, and the auto-save timer is held until
        // that dialog ends.
        if (Sure.getAppSettings().isResearchOnline()) { // Kiosk mode
            cancelAutoSave();
            MessageDialog.showTextFieldDialog(this, R.string.enter_kiosk_password, Sure.getAppSettings().getOptionPassword(), true,
                    new ResultCallback() {
                        @Override
                        public void onResult(Activity act, int id, String text) {
                            // With answers, the form is saved as status 19 with doneType 0, so the
                            // activity closes after the save. Without answers, closeFormCmd
                            // discards it.
                            if (formData.hasAnyAnswer()) {
                                ((NewSureForm) act).saveForm(19, 0, "", 0);
                            } else {
                                closeFormCmd.run();
                            }
                        }
                    }, new ResultCallback() {
                        @Override
                        public void onResult(Activity act, int id, String text) {
                            // A wrong or cancelled password restarts the auto-save that was
                            // cancelled above.
                            scheduleAutoSave();
                        }
                    });
            return;
        }

        // True only when the form already has a reason status and refill is set. It adds a
        // keep-status choice at the top of the list.
        boolean canchng = formData.hasReasonStatus() && refill;

        MessageDialog dialog;
        if (formData.hasAnyAnswer()) {
            // Whether stopRecording reported a stop is kept in the dialog's pending pair. If the
            // dialog is cancelled, dialog 104 restarts recording for the current question.
            boolean pend = stopRecording(1);
            // Cleared so that reason lists opened from this dialog use their caller's callback
            // instead of cancelCmd.
            timedOut = false;
            String[] deflts = canchng ? new String[]{getString(R.string.keep_status) + ": " + formData.getStatusText(), getString(R.string.save_refusal), getString(R.string.save_noaccess)} :
                    new String[]{getString(R.string.save_refusal), getString(R.string.save_noaccess), getString(R.string.save_no)};
            // The first option is preselected. The pair (canchng, pend) comes back to
            // onDialogResult as extra.
            dialog = MessageDialog.createSingleChoice(104, R.string.save_partial_msg, deflts, 0, false).withPendingResult(new Pair<>(canchng, pend));
        }
        else {
            // With no answers there is nothing to save, so the only question is whether to close.
            dialog = MessageDialog.createYesNoRes(103, R.string.form_close_msg);
        }

        dialog.showFrom(this);
    }

    @Override
    public void onDialogResult(int dialogId, int result, Object extra) {
        // Ids below 100 are handled by the base class
        if (dialogId < 100) {
            super.onDialogResult(dialogId, result, extra);
            return;
        }
        switch (dialogId) {
            // Dialog 100 lists the rule errors at the end. Yes goes back to the page of the
            // matched rule, and No saves anyway.
            case 100:
                if (result == -1) {
                    resumeFormCmd.run();
                } else if (result == -2) {
                    validateSaveCmd.run();
                }
                break;
            // Dialog 101 asks about a new form: yes starts one, and no closes the activity.
            case 101:
                if (result == -1) {
                    nextFormCmd.run();
                } else if (result == -2) {
                    closeCmd.run();
                }
                break;
            case 102:
                closeCmd.run();
                break;
            case 103:
                if (result == -1) {
                    closeFormCmd.run();
                }
                break;
            // Results -2 and 0 leave the form open and resume recording if it was stopped. Results
            // above 0 are one-based positions in the option list. With canchng, 1 keeps the
            // status, 2 is refusal and 3 is no access. Without it, 1 is refusal, 2 is no access
            // and 3 ends the session with status 22.
            case 104:
                if (extra instanceof Pair) {
                    final boolean canchng = ((Pair<Boolean, Boolean>) extra).first;
                    final boolean wasReleased = ((Pair<Boolean, Boolean>) extra).second;
                    if (result == -2 || result == 0) {
                        if (wasReleased) {
                            AudioInterval interval = formData.getTemplate().getAudioIntervalAt(questionIndex);
                            if (interval != null) {
                                startAudioRecording(interval);
                            }
                        }
                    }
                    else if (result > 0) {
                        if (canchng) {
                            if (result == 1) {
                                saveStatusCmd.run();
                            } else if (result == 2) { // Refusal
                                refusalCmd.run();
                            } else if (result == 3) {
                                noAccessCmd.run();
                            }
                        }
                        else {
                            if (result == 1) { // Refusal
                                refusalCmd.run();
                            } else if (result == 2) {
                                noAccessCmd.run();
                            } else if (result == 3) {
                                endSessionCmd.run();
                            }
                        }
                    }
                }
                break;
            // Dialog 105 comes from end page 6000. Cancel returns to the current question, 1 saves
            // a refusal and 2 saves no access.
            case 105:
                if (result == -2 || result == 0) {
                    cancelCmd.onResult(NewSureForm.this, 0, "");
                }
                else if (result > 0) {
                    if (result == 1) { // Refusal
                        refusalCmd.run();
                    } else
                    if (result == 2) {
                        noAccessCmd.run();
                    }
                }
                break;
            // Only -1 retries. Any other result, including the not-save button, logs and closes
            // without writing the form.
            case 106:
                if (result == -1) {
                    retrySaveForm();
                }
                else {
                    FileLogger.logError("NewSureForm", "Cancelled saving form");
                    closeCmd.run();
                }
                break;
            case 107:
                nextFormCmd.run();
                break;
            // A result of -100 closes every open dialog and saves a refusal (status 3, reason 0)
            // with doneType 3, so the next form starts as soon as the save ends. Any other result
            // restarts the auto-save timer.
            case 108:
                if (result == -100) {
                    dismissAllDialogs();
                    saveForm(3, 0, "", 3);
                }
                else
                    scheduleAutoSave();
                break;
        }
    }

    @Override
    protected boolean onKeyAction(short reason) {
        // Only positions strictly past the question count are handled here. A pageIndex equal to
        // the count returns false and is left to validateForm.
        if (pageIndex > formData.getTemplate().getQuestionCount()) {
            stopRecording(1);
            // Set so that a back press in any reason list opened from here redraws the current
            // question.
            timedOut = true;
            // Page 6000 asks for refusal or no access through dialog 105. Page 6001 uses the key's
            // reason code directly.
            if (pageIndex == 6000) {
                MessageDialog.createSingleChoiceRes(105, R.string.finish_msg, new int[]{
                        R.string.save_refusal, R.string.save_noaccess}, 0,
                        false).showFrom(this);
            } else if (pageIndex == 6001){ // finish with reason
                // The short reason code is widened to int for the lookup. Type 1 saves status 3
                // and type 2 saves status 4, both keeping that code. Any other type, or an unknown
                // code, saves status 6 with reason 0. All of these use doneType 2, so the finish
                // text quotes the status.
                Reason r = SureData.getReason(reason);
                if (r != null) {
                    if (r.getType() == 1) {
                        reasonCmd.onReason(this, 3, reason, null, 2);
                    } else if (r.getType() == 2) {
                        reasonCmd.onReason(this, 4, reason, null, 2);
                    } else {
                        reasonCmd.onReason(this, 6, 0, null, 2);
                    }
                } else {
                    reasonCmd.onReason(this, 6, 0, null, 2);
                }
            } else {
                validateSaveCmd.run();
            }
            // True tells the caller the key was consumed by one of the end pages.
            return true;
        }
        return false;
    }

    @Override
    protected void onAutoSaveTimeout() {
        // Auto-continue needs the question's own delay (not the kiosk timeout, which scheduleAutoSave
        // marks with autoSaveFromPrefs) with a positive limit plus the app setting; otherwise
        // dialog 108 asks the user.
        if (!autoSaveFromPrefs && autoSaveDelay > 0 && Sure.getAppSettings().isAutoNext())
            onNextPressed();
        else
            MessageDialog.createCountdown(108, getString(R.string.still_there), 2).setTimeout(5, true)
                    .showFrom(this);
    }

    @Override
    protected void onPageChanged(int sectionStatusCode) {
        // No callback is passed, so a status-7 reason list opened from here has no back action
        // unless timedOut is set.
        onCallPrompt(sectionStatusCode, null);
    }

    @Override
    protected void onCallPrompt(int sectionStatusCode, ResultCallback resultCallback) {
        // Status 7 opens the reason list under the no-call title. Any other section status saves
        // at once with doneType 1, so the finish dialog then asks about a new form.
        if (sectionStatusCode == 7) {
            cancelAutoSave();
            showReasonDialog(sectionStatusCode, resultCallback);
        }
        else {
            saveForm(sectionStatusCode, 0, null, 1);
        }
    }

    @Override
    protected boolean hasPendingWork() {
        // When back is not disabled, the previous button is hidden only at the very first position
        // (page 0, sub-item 0).
        if (!formData.getTemplate().getHeader().isDisableBack()) {
            if (pageIndex == 0 && subIndex == 0)
                previousButton.setVisibility(View.INVISIBLE);
            else
                previousButton.setVisibility(View.VISIBLE);
        }

        // At or past the last question, the answers are synced and the rule messages gathered. In
        // kiosk mode, or with no numbered errors, the form goes straight to validateSaveCmd.
        // Otherwise dialog 100 shows the numbered errors, with the full messages as its other
        // text.
        if (pageIndex >= formData.getTemplate().getQuestionCount()) {
            stopRecording(1);
            formData.syncAnswersToQuestions();
            String valid = formData.getTemplate().getAllRuleMessages(formData);
            String errs = formData.getTemplate().getNumberedRuleMessages(formData);
            if (!Sure.getAppSettings().isResearchOnline() && errs.length() > 0)
                MessageDialog.createYesNoView(100,
                        valid + "\n" + getString(R.string.fix_errors),
                        errs + "\n" + getString(R.string.fix_errors),
                        getString(R.string.errors_in_form))
                        .showFrom(this);
            else {
                validateSaveCmd.run();
            }
            // False tells the caller not to advance, since this method has already taken over the
            // end of the form. True lets normal paging go on.
            return false;
        }
        return true;
    }


}
