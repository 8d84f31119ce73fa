package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import common.app.callbacks.BarcodeInput;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.IndexListener;
import common.app.callbacks.PhoneCallback;
import common.app.callbacks.PlanCallback;
import common.app.callbacks.QuotaPlanCallback;
import common.app.callbacks.ResultCallback;
import common.app.callbacks.SizeCallback;

import quanolin.sure.app.Sure;
import quanolin.sure.data.AlternativeList;
import quanolin.sure.data.Answer;
import quanolin.sure.data.Phone;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.CheckBoxListDialog;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.PhoneListDialog;
import quanolin.sure.ui.dialogs.PlanListDialog;
import quanolin.sure.ui.dialogs.ProgressDialogFragment;
import quanolin.sure.ui.dialogs.QuestionAlternativeDialog;
import quanolin.sure.ui.dialogs.SelectQuotaPlanDialog;
import quanolin.sure.ui.dialogs.SizerListDialog;
import quanolin.sure.ui.dialogs.StringListDialog;
import quanolin.sure.ui.dialogs.TextSizeDialog;
import quanolin.sure.utils.AlternativeListController;
import quanolin.sure.utils.AlternativeListController2;
import quanolin.sure.utils.AudioRecorder;
import quanolin.sure.utils.CallRecorder;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.HtmlImageGetter;
import quanolin.sure.utils.MatrixTableController;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.SearchController;
import quanolin.sure.utils.SipManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Static fields are shared by every FormActivity instance and survive recreation of the activity.
 */
@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {
    protected static SureFormData currentForm;
    protected static SureFormData backupFormData;
    protected static int activeFormIndex;
    private static int callCount;
    private static CallStateListener phoneStateListener;
    private static SipManager.SipCallback pendingCallback;
    private static String termApiUrl = "https://api.incust.com/v1/term/";
    private EditText codeConfirmInput;
    private HtmlImageGetter answerContext;
    private AudioRecorder recorder;
    protected boolean wasRecording;
    protected SureFormData formData;
    private LinearLayout cancelLayout;
    protected QuestionInputController answerHelper;
    private CallRecorder callRecorder;
    private ProgressDialogFragment callDialog;
    private LinearLayout actionLayout;
    private File captureFile;
    private AlternativeListController2 alternativeHandler;
    private BarcodeInput barcodeInstaller;
    private AlternativeListController otherTextHelper;
    private SearchController searchController;
    private MatrixTableController matrixTableController;
    protected Button submitButton;
    private LinearLayout buttonRowOne;
    private TextView titleView;
    private LinearLayout headerLayout;
    private GestureDetector gestureDetector;
    private Handler uiHandler;
    private TextView statusView;
    private float questionTextSize;
    private float baseButtonSize;
    private ImageView phoneIcon;
    private TextView counterView;
    private EditText answerInput;
    private EditText commentInput;
    private EditText altSearchField;
    private float touchStartY;
    private Bundle savedState;
    private ToggleButton toggleButton;
    private Handler delayHandler;
    protected boolean dirty;
    protected ActionCallback fallbackCommand;
    private LinearLayout footerLayout;
    private Bitmap photoBitmap = null;
    private Bitmap signatureBitmap = null;
    protected int questionIndex = 0;
    protected int pageIndex = 0;
    protected int subIndex = 0;
    protected int answerCount = 0;
    private int answerIndex = 0;
    private int activeRowIndex = 0;
    private boolean editing = false;
    protected boolean initialized = false;
    protected ArrayList<Short> selectedCodes = new ArrayList<>();

    /**
     * Callback for font size selection.
     */
    SizeCallback fontSizeCommand = new SizeCallback() {
        // The delta is saved even when the activity is gone, so it applies the next time sizes are
        // updated.
        @Override
        public void onSizeSelected(final Activity activity, final int delta) {
            Sure.getAppSettings().setFontDelta(delta);
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ((FormActivity) activity).updateTextSizes();
            } else {
                FileLogger.debug("SureForm", "SelectedFontSizeCommand: activity died");
            }
        }
    };

    /**
     * Asks to confirm continuing without a phone call.
     */
    private ActionCallback noCallAction = () -> MessageDialog.createYesNoRes(5, R.string.sure_to_continue_no_call).showFrom(FormActivity.this);

    /**
     * Asks to confirm continuing without a redial.
     */
    private ActionCallback noRedialAction = () -> MessageDialog.createYesNoRes(6, R.string.sure_to_continue_no_redial).showFrom(FormActivity.this);

    /**
     * Returns from a phone list to the list of phone keys.
     */
    private ResultCallback closeFormCommand2 = new ResultCallback() {
        // Used as the cancel action of a keyed phone list, so cancelling returns to the key
        // choice.
        @Override
        public void onResult(final Activity activity, final int code, final String result) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ((FormActivity) activity).showPhoneChoiceDialog();
            } else {
                FileLogger.debug("SureForm", "closeFormCmd: activity died");
            }
        }
    };

    /**
     * Cancelling the call dialog stops recording with true and ends the call. The disconnect
     * notice is skipped while editing.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            FileLogger.info("SureForm", "Cancelled call");
            dismissDialog();
            finishCallRecording(true);
            if (!editing) {
                showDisconnectedDialog();
            }
        }
    };

    /**
     * Static so that a listener registered with the TelephonyManager outlives one activity
     * instance; attach rebinds it to the current form. callCount works as a small state machine: 0
     * means no call is being tracked, and OFFHOOK bumps it only when it is already above 0. A
     * later IDLE therefore counts as a hang-up only if the line actually went off hook.
     */
    private static class CallStateListener extends PhoneStateListener {
        private FormActivity form;

        public CallStateListener(FormActivity form) {
            this.form = form;
        }

        public void attach(FormActivity form) {
            this.form = form;
        }

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                FileLogger.info("SureForm", "RINGING, number: " + incomingNumber);
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                FileLogger.info("SureForm", "OFFHOOK");
                // OFFHOOK with callCount at 0 is ignored, so calls this form did not start leave
                // the icon and dialogs alone.
                if (callCount > 0) {
                    callCount++;
                    form.updatePhoneIcon(true);
                    form.dismissDialog();

                    // Bring the form back to front after the dialer has opened
                    final Handler handler = new Handler();
                    // Waits 2000 ms so the dialer can take the foreground before the form's task
                    // is pulled back over it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Sure.moveTaskToFront(form.getTaskId());
                        }
                    }, 2000L);
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                FileLogger.info("SureForm", "IDLE");
                form.updatePhoneIcon(false);
                // IDLE always clears the phone icon, but stops recording and reports a disconnect
                // only for a call that reached OFFHOOK.
                if (callCount > 1) {
                    FileLogger.info("SureForm", "Call is cancelled");
                    form.stopRecording(null, false);
                    if (!form.editing) {
                        form.showDisconnectedDialog();
                    }
                }
            }
        }
    }

    private void stopRecording(String sipFile, final boolean success) {
        // Reset before any early return, so a stop always ends call tracking even when nothing was
        // recorded.
        callCount = 0;
        if (Sure.getAppSettings().isUseSip()) {
            pendingCallback = null;
            SipManager.setCallback(null);
            // With no live SIP recording and no file handed in, there is nothing to save. A
            // non-null sipFile skips SipManager.stopRecording and is saved as given.
            if (!SipManager.isRecording() && sipFile == null) {
                return;
            }
            if (sipFile == null) {
                sipFile = SipManager.stopRecording(success);
            }
            if (sipFile == null) {
                return;
            }
            final SureFormData.MediaFile file = AudioRecorder.saveAudio(sipFile);
            formData.appendMedia(file);
        } else {
            final TelephonyManager tm = Sure.getTelephonyManager();
            // Unregisters the static listener with LISTEN_NONE and drops it, so later call-state
            // changes no longer reach any form.
            if (tm != null && phoneStateListener != null) {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneStateListener = null;
            if (callRecorder == null) {
                return;
            }
            final SureFormData.MediaFile file = callRecorder.stopRecording(success);
            callRecorder = null;
            // The audio error dialog is shown only outside online research and only while this
            // activity is alive. The media file is still appended afterwards if one was returned.
            if (AudioRecorder.getLastError() != null && !Sure.getAppSettings().isOnlineResearch()) {
                if (Sure.isActivityAlive(this)) {
                    MessageDialog.showBlockingChoiceRes(this, "", getString(R.string.error_saving_audio),
                            new int[]{R.string.ok});
                }
            }
            if (file == null) {
                return;
            }
            formData.appendMedia(file);
        }
    }

    /**
     * Registers an input field with the barcode input and activates it.
     *
     * @param view text view to attach the barcode input to
     */
    private void attachInputField(final EditText view) {
        // Attach comes before refreshState and activate, so the refreshed state already includes
        // this field.
        barcodeInstaller.attachTo(view);
        refreshState();
        barcodeInstaller.activate();
    }

    private void submitTextAnswer() {
        final String text = altSearchField.getText().toString();
        // Only types 5 and 1 have a list to filter. Other types ignore the search text.
        if (answerHelper.getQuestion().getType() == 5) {
            otherTextHelper.filter(text);
        } else if (answerHelper.getQuestion().getType() == 1) {
            alternativeHandler.filter(text);
        }
    }

    private void showAlternativeDialog() {
        final CheckBoxListDialog dialog = new CheckBoxListDialog();
        dialog.setup(answerHelper.getQuestion(), -1, -1,
                formData.getAnswer(questionIndex).getAltRotationList(),
                formData.findHiddenItem(questionIndex), formData.getAutoAnswers(questionIndex),
                putStringCommand, selectedCodes,
                formData.getAnswer(questionIndex).ensureOtherTextList(), answerContext,
                barcodeInstaller, dismissCommand, questionIndex);
        answerHelper.hideKeyboardAll();
        dialog.showInActivity(this);
    }

    private void showTextInputDialog() {
        final SizerListDialog dialog = new SizerListDialog();
        dialog.setup(answerHelper.getQuestion().getCls(), putStringCommand, answerInput.getText().toString(),
                answerHelper, barcodeInstaller, dismissCommand);
        answerHelper.hideKeyboardAll();
        dialog.showInActivity(this);
    }

    private void takePhoto(final int photoType, final short rowCode, final short altCode, final int reqCodeBase) {
        final boolean isVideo = photoType == 4;
        // The file name tag is "a" for type 2, "b" for type 1, and otherwise the 1-based question
        // number plus row and alternative codes above 0. For example, questionIndex 4, rowCode 3
        // and altCode 0 give "5-3".
        final String photoPath = Sure.getPhotoDir() + String.format(isVideo ? "Video_%s_%04d_%s_%s.mp4" : "Photo_%s_%04d_%s_%s.jpg",
                Sure.getAppSettings().getCurrentUser(), formData.getUniqId(),
                photoType == 2 ? "a" :
                        (photoType == 1 ? "b" : ("" + (questionIndex + 1) +
                                (rowCode > 0 ? "-" + rowCode : "") + (altCode > 0 ? "-" + altCode : ""))),
                Sure.getTimestamp());
        captureFile = new File(photoPath);
        FileLogger.info("SureForm", "Taking " + (isVideo ? "video" : "photo") + ": " + photoPath);
        try {
            Uri fileUri;
            if (Build.VERSION.SDK_INT < 24) {
                fileUri = Uri.fromFile(captureFile);
            } else {
                fileUri = FileProvider.getUriForFile(this, Sure.getAppPackageName() +
                        ".utils.GenericFileProvider", captureFile);
            }
            final Intent intent = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE :
                    MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            if (isVideo) {
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            }

            // Type 2 maps to 3, type 1 to 2, type 3 to 4, and anything else, video included, to 5.
            // The base is then added: reqCodeBase 16 with type 1 gives 18.
            int requestCode = 4;
            if (photoType == 2) {
                requestCode = 3;
            } else if (photoType == 1) {
                requestCode = 2;
            } else if (photoType != 3) {
                requestCode = 5;
            }

            startActivityForResult(intent, requestCode + reqCodeBase);
        } catch (final Exception e) {
            FileLogger.error("SureForm", "On Taking photo/video", e);
            handleCaptureFailure(reqCodeBase);
        }
    }

    private void showFontSizeDialog() {
        final TextSizeDialog fontSize = new TextSizeDialog();
        fontSize.setTitle(R.string.select_select_font_title);
        fontSize.configure(questionTextSize, Sure.getAppSettings().getFontDelta(), fontSizeCommand);

        fontSize.showInActivity(this);
    }

    /**
     * Restores the screen according to the request-code base used by takePhoto. Bases other than
     * 16, 8 and 24 do nothing.
     */
    private void handleCaptureFailure(int reqCodeBase) {
        switch (reqCodeBase) {
            case 16:
                showCurrentQuestion();
                break;
            case 8:
                initLayout(savedState);
                break;
            case 24:
                if (fallbackCommand != null) {
                    fallbackCommand.onAction();
                }
                break;
        }
    }

    /**
     * Never returns null; input that fails to parse yields an empty list. Tokens are separated by
     * whitespace, bad tokens are skipped one by one, and order and duplicates are kept.
     */
    private ArrayList<Short> parseSelectedAnswers(final String selectedStr) {
        final ArrayList<Short> result = new ArrayList<>();
        final SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
        final Question question = answerHelper.getQuestion();
        try {
            final String[] list = Sure.splitString(selectedStr.trim(), "\\s+");
            // For type 13 the numbers are order positions within the active row's alternatives.
            // Otherwise they are matrix codes.
            if (question.isType13()) {
                final AlternativeList mat = question.getMatrix().getRowAlternatives(activeRowIndex);
                for (int i = 0; i < list.length; i++) {
                    try {
                        final short altCode = Short.parseShort(list[i]);
                        final int altIndex = mat.indexOfOrder(altCode);
                        // Hidden alternatives are dropped. Alternatives with flag 2 are dropped
                        // only in fill-in mode 2.
                        if (altIndex != -1 &&
                                (hiddenItem == null || !hiddenItem.isMatrixAltHidden(question.getMatrix().getCode(activeRowIndex), mat.get(altIndex).getCode())) &&
                                (!mat.get(altIndex).hasFlag2() || Sure.getAppSettings().getFillinMode() != 2)) {
                            result.add(altCode);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                for (int i = 0; i < list.length; i++) {
                    try {
                        final short altCode = Short.parseShort(list[i]);
                        final int altIndex = question.getMatrix().indexOfCode(altCode);
                        if (altIndex != -1 &&
                                (hiddenItem == null || !hiddenItem.isMatrixColHidden(question.getMatrix().getCode(altIndex)))
                                &&
                                (!question.getMatrix().isAltLocked(altIndex) ||
                                        Sure.getAppSettings().getFillinMode() != 2)) {
                            result.add(altCode);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private void showLanguageDialog() {
        final PlanListDialog planDialog = new PlanListDialog(false);
        planDialog.setTitle(R.string.select_lang_title);
        planDialog.configure(formData.getTemplate(), 0, "", new PlanCallback() {
            @Override
            public void onPlanSelected(final Activity activity, final TmtData data, final int index,
                                       final String value, final String planName) {
                FileLogger.infoToFile("SureForm", "Selected language: " + planName);
                // The question is redrawn only when the language actually changed.
                if (!formData.getLangCode().equals(planName)) {
                    formData.setLangCode(planName);
                    ((FormActivity) activity).showCurrentQuestion();
                }
            }
        });
        planDialog.showInActivity(this);
    }

    private void toggleSearchPanel() {
        if (actionLayout != null) {
            if (actionLayout.getVisibility() == View.VISIBLE) {
                // Hiding the panel also clears the filter text, so the list is no longer narrowed.
                actionLayout.setVisibility(View.GONE);
                clearFreeText();
                answerHelper.hideKeyboardAll();
            } else {
                actionLayout.setVisibility(View.VISIBLE);
                altSearchField.requestFocus();
                answerHelper.showKeyboard();
            }
        }
    }

    private void showSelectDialog() {
        final CheckBoxListDialog dialog = new CheckBoxListDialog();
        // When dirty, the row-specific column rotation for activeRowIndex is passed, or null if
        // there is none. Otherwise the plain column rotation list is used.
        dialog.setup(answerHelper.getQuestion(),
                answerIndex, dirty ? activeRowIndex : -1,
                dirty ? formData.getAnswer(questionIndex).getColAltRotationList() == null ? null :
                        formData.getAnswer(questionIndex).getColAltRotationList().
                                get((short) activeRowIndex) :
                        formData.getAnswer(questionIndex).getColRotationList(),
                formData.findHiddenItem(questionIndex), formData.getAutoAnswers(questionIndex),
                putStringCommand, selectedCodes,
                formData.getAnswer(questionIndex).ensureOtherTextList(), answerContext,
                barcodeInstaller, dismissCommand, questionIndex);
        answerHelper.hideKeyboardAll();
        dialog.showInActivity(this);
    }

    /**
     * Finds the page to go to after the current one, storing the jump reason code in {@code jumpCode}.
     */
    private int findNextQuestion(final Answer.ShortHolder jumpCode) {
        // Returns a 0-based page index. Template jumps are 1-based, so jump 7 gives index 6.
        // jumpCode is reset to 0 and set only by the branches that carry a reason.
        jumpCode.value = 0;
        // Checks run in a fixed order: rotation first, then the answer's own minimum alternative
        // code, then the blank jump, then the value-range jump, then the plain jump, and finally
        // the next page.
        if (formData.isInRotation(pageIndex)) {
            return pageIndex + 1;
        }
        final int realIndex = formData.getRotatedQuestion(pageIndex);
        final int minCode = formData.getAnswer(realIndex).getMinAltCode(jumpCode);
        // A minimum alternative code of 0 or less means no alternative-driven jump.
        if (minCode > 0) {
            return minCode - 1;
        }
        final Question question = formData.getTemplate().getQuestion(realIndex);
        // The result of validateAnswer(false) is treated here as "answer is blank".
        final boolean isBlank = validateAnswer(false);
        final short jump = question.getJump();
        final short jumpCodeReason = question.getJumpReasonCode();
        final short jumpIfBlank = question.getJumpIfBlank();
        final short jumpIfBlankReason = question.getJumpIfBlankReasonCode();
        final boolean canJump = jump > 0;
        final boolean canJumpIfBlank = jumpIfBlank > 0;
        if (isBlank) {
            if (canJumpIfBlank) {
                jumpCode.value = jumpIfBlankReason;
                return jumpIfBlank - 1;
            }
        } else {
            if (question.isType6() || question.isType3()) {
                if (question.isType6()) {
                    final int integerText = readIntInput();
                    final float integerValue = integerText;
                    final boolean inRange = question.inRangeTwo(integerValue);
                    // readIntInput returns -1 when the text does not parse, so the >= 0 test keeps
                    // unparsable input out of the range jump.
                    if (integerText >= 0 && inRange) {
                        return question.resolveJumpForValue(integerValue, jumpCode) - 1;
                    }
                } else if (question.isType3()) {
                    final float floatText = readFloatInput();
                    if (question.inRangeTwo(floatText)) {
                        return question.resolveJumpForValue(floatText, jumpCode) - 1;
                    }
                }
            }
            if (canJump) {
                jumpCode.value = jumpCodeReason;
                return jump - 1;
            }
        }
        // A blank answer with no blank jump also falls through to here, not to the plain jump.
        return pageIndex + 1;
    }

    private void showMultiSelectDialog() {
        final QuestionAlternativeDialog dialog = new QuestionAlternativeDialog();
        dialog.setup(answerHelper.getQuestion(),
                answerIndex, dirty ? activeRowIndex : -1,
                dirty ? formData.getAnswer(questionIndex).getColAltRotationList() == null ? null :
                        formData.getAnswer(questionIndex).getColAltRotationList().
                                get((short) activeRowIndex) :
                        formData.getAnswer(questionIndex).getColRotationList(),
                formData.findHiddenItem(questionIndex), formData.getAutoAnswers(questionIndex),
                putStringCommand, formData.getAnswer(questionIndex).getMatrixAnsw(),
                answerIndex, selectedCodes, answerContext, dismissCommand, questionIndex);
        answerHelper.hideKeyboardAll();
        dialog.showInActivity(this);
    }

    /**
     * Returns -1 on any parse failure, which cannot be told apart from a typed -1.
     */
    private float readFloatInput() {
        try {
            return Float.parseFloat(answerInput.getText().toString());
        } catch (final Exception e) {
            return -1f;
        }
    }

    private void showPhoneListDialog(final String phoneKey) {
        final ArrayList<Phone> phones = formData.getTemplate().getPhonesForKey(phoneKey, true);
        // Same dead end as the key list: no phones and no manual entry finish the recording and
        // roll back the counter.
        if (!formData.getTemplate().getHeader().isManualEntryAllowed() && phones.size() == 0) {
            answerHelper.hideKeyboardAll();
            finishRecording(0, true);
            Sure.getAppSettings().rollbackAnkCounter(formData.getUniqId());
            MessageDialog.createMessageWithCode(8, R.string.no_phones_left).showFrom(FormActivity.this);
        } else {
            final PhoneListDialog phoneDialog = new PhoneListDialog(true);
            phoneDialog.setTitle(R.string.phone_list);
            phoneDialog.setShowScroll(true);
            // A null key means there is no key list to return to. Cancel then uses
            // closeFormCommand instead of closeFormCommand2.
            if (phoneKey != null) {
                phoneDialog.setCancelTextRes(R.string.back);
            }
            if (formData.getTemplate().getHeader().isManualEntryAllowed()) {
                phoneDialog.setShowManual(true);
            }
            phoneDialog.setShowUsedButton(true);
            phoneDialog.setAllowSort(!formData.getTemplate().getHeader().isSortLocked());
            phoneDialog.setPhones(phones, new PhoneCallback() {
                        @Override
                        public void onPhoneSelected(final Activity activity,
                                                    final Phone phone) {
                            // The dialog can outlive the activity, so the callback checks the
                            // activity it is given before acting through it.
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                // A null phone stands for the manual-entry choice.
                                if (phone == null) {
                                    ((FormActivity) activity).askPhoneNumber(null, 2);
                                } else if (phone.isInUse()) {
                                    // An in-use phone gets a yes/no dialog (19) when reuse is
                                    // allowed, or a plain message (20) when it is not. Both carry
                                    // the number and key as the pending result.
                                    MessageDialog dialog;
                                    Pair<Object, Object> pendingResult;
                                    if (((FormActivity) activity).formData.getTemplate().getHeader().isUsedPhoneAllowed()) {
                                        dialog = MessageDialog.createWithTitle(19,
                                                getString(R.string.phone_used_allow) + ": " + phone.getTel());
                                        pendingResult = new Pair<Object, Object>(phone.getTel(), phoneKey);
                                    } else {
                                        dialog = MessageDialog.createMessageWithTitle(20,
                                                getString(R.string.phone_used) + ": " + phone.getTel());
                                        pendingResult = new Pair<Object, Object>(phone.getTel(), phoneKey);
                                    }
                                    dialog.withPendingResult(pendingResult).showFrom(activity);
                                } else {
                                    ((FormActivity) activity).dialNumber(phone);
                                }
                            } else {
                                FileLogger.debug("SureForm", "SelectStringListDialog: activity died");
                            }

                        }
                    },
                    phoneKey == null ? closeFormCommand : closeFormCommand2);
            phoneDialog.showInActivity(this);
        }
    }

    private int readIntInput() {
        try {
            return Integer.parseInt(answerInput.getText().toString());
        } catch (final Exception e) {
            return -1;
        }
    }

    private void showPhoneChoiceDialog() {
        final ArrayList<String> keys = formData.getTemplate().getPhoneKeys(true);
        // With no phone keys and no manual entry the interview cannot go on. Recording is
        // finished, the counter for this form id is rolled back, and message 8 is shown.
        if (!formData.getTemplate().getHeader().isManualEntryAllowed() && keys.size() == 0) {
            answerHelper.hideKeyboardAll();
            finishRecording(0, true);
            Sure.getAppSettings().rollbackAnkCounter(formData.getUniqId());
            MessageDialog.createMessageWithCode(8, R.string.no_phones_left).showFrom(FormActivity.this);
        } else {
            // A single key, or setting 0, goes straight to the full phone list with a null key, so
            // cancelling there closes the form instead of going back.
            if (Sure.getAppSettings().getShowAllPhones() == 0 || keys.size() == 1) {
                showPhoneListDialog(null);
            } else {
                if (formData.getTemplate().getHeader().isManualEntryAllowed()) {
                    // The manual-entry item is inserted at 0 in the same list the callback
                    // indexes. Index 0 therefore means manual entry, and every other index lines
                    // up with its key.
                    keys.add(0, getString(R.string.enter_phone_manually));
                }
                final StringListDialog phoneDialog = new StringListDialog(true);
                phoneDialog.setTitle(R.string.phone_list);
                phoneDialog.setShowScrollbar(true);
                phoneDialog.setup(keys, new IndexListener() {
                            @Override
                            public void onIndexSelected(final Activity activity, final int index) {
                                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                    if (formData.getTemplate().getHeader().isManualEntryAllowed() && index == 0) {
                                        ((FormActivity) activity).askPhoneNumber(null, 2);

                                    } else {
                                        ((FormActivity) activity).showPhoneListDialog(keys.get(index));
                                    }
                                } else {
                                    FileLogger.debug("SureForm", "SelectStringListDialog: activity died");
                                }
                            }
                        },
                        closeFormCommand);
                phoneDialog.showInActivity(this);
            }
        }
    }

    /**
     * Shows or hides the comment field depending on the flags of the typed alternative.
     */
    private void updateInputType() {
        // Runs only for type 1, or for type 9 while tracking is off. All other questions return
        // without touching the comment field.
        if (!answerHelper.getQuestion().isType1() && (Sure.isTrackingEnabled() || !answerHelper.getQuestion().isType9())) {
            return;
        }

        final String tofind = answerInput.getText().toString();
        short flags = 0;
        if (answerHelper.getQuestion().isType9()) {
            final ArrayList<Short> list = parseSelectedAnswers(tofind);
            // For type 9 the flags apply only when exactly one code was typed.
            if (list == null || list.size() != 1) {
                return;
            }
            final int index = answerHelper.getQuestion().getMatrix().indexOfCode(list.get(0));
            if (index != -1) {
                flags = answerHelper.getQuestion().getMatrix().getAltFlags(index);
            }
        } else {
            final ArrayList<Question.Alternative> list = toAlternatives(parseHiddenIds(tofind));
            if (list == null || list.size() == 0) {
                return;
            }
            flags = list.get(0).getFlag();
        }
        // Bit 8 of the flags enables the comment field. Bit 64 switches it to phone input and
        // clears any text that is not dialable.
        if ((flags & 8) == 0) {
            commentInput.setText("");
            answerHelper.setButtonsVisibility(View.GONE);
            answerHelper.setEditable(false);
        } else {
            answerHelper.setButtonsVisibility(View.VISIBLE);
            answerHelper.setEditable(true);
            if ((flags & 64) != 0) {
                commentInput.setInputType(InputType.TYPE_CLASS_PHONE);
                final String text = commentInput.getText().toString();
                if (!Sure.isDialable(text)) {
                    commentInput.setText("");
                }
            } else {
                commentInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
    }

    private void showQuotaPlanDialog() {
        final SelectQuotaPlanDialog planDialog = new SelectQuotaPlanDialog(false);
        planDialog.setTitle(R.string.select_quota_plan_title);
        planDialog.init(formData.getTemplate(), formData.getPlanName(), new QuotaPlanCallback() {
            @Override
            public void onQuotaPlanSelected(final Activity activity, final TmtData tmt, final int index, final String planName) {
                formData.setPlan(index, planName);
            }
        });
        planDialog.showInActivity(this);
    }

    public int getRedCheckboxHeight() {
        final CheckBox target = (CheckBox) findViewById(R.id.btn_show_hide_red);
        // A hidden checkbox counts as 0 height.
        if (target.getVisibility() == View.VISIBLE) {
            return target.getHeight();
        }
        return 0;
    }

    protected void finishCallRecording(final boolean stopServer) {
        // Copies callCount first because stopRecording resets it to 0. Over SIP any nonzero count
        // hangs up; otherwise the call is ended only when the count passed 1, which the listener
        // reaches only after an OFFHOOK.
        final int localCount = callCount;
        stopRecording(null, stopServer);
        if (localCount > 0) {
            if (Sure.getAppSettings().isUseSip()) {
                SipManager.hangup();
            } else if (localCount > 1) {
                Sure.endCall(FormActivity.this);
            }
        }
    }
}
