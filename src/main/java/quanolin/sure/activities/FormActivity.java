package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import common.app.callbacks.AlternativeActions;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.AnswerCallback;
import common.app.callbacks.ResultCallback;
import common.app.callbacks.SizeCallback;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.Attachment;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Phone;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.table.TableFixHeaders;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.ProgressDialogFragment;
import quanolin.sure.ui.dialogs.QuestionAlternativeDialog;
import quanolin.sure.utils.AlternativeListController;
import quanolin.sure.utils.AlternativeListController2;
import quanolin.sure.utils.AudioRecorder;
import quanolin.sure.utils.CallRecorder;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.FormTracker;
import quanolin.sure.utils.HtmlImageGetter;
import quanolin.sure.utils.MatrixTableController;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.SearchController;
import quanolin.sure.utils.SignatureView;
import quanolin.sure.utils.SipManager;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {

    private static final String TAG = "SureForm";

    protected static TmtData tmtData;

    protected static SureFormData currentForm;
    protected static SureFormData backupFormData;
    protected static String lastPhoneNumber;
    protected static int pendingCounter;
    protected static String lastAnswerText;
    protected static int activeFormIndex;
    private static int callCount;

    private static SipManager.SipCallback sipCallback;
    private static CallStateListener phoneStateListener;

    private static String apiBaseUrl = "https://api.incust.com/v1/term/";

    protected int questionIndex = 0;
    protected int pageIndex = 0;
    protected int subIndex = 0;
    protected int answerCount = 0;
    protected int answerGroupSize = 0;
    protected boolean dirty;
    private int answerIndex = 0;
    private int activeRowIndex = 0;
    private boolean editing = false;
    protected boolean finishing;
    protected boolean submitted = false;
    private boolean answerChanged = false;

    private HtmlImageGetter answerContext;

    // voice recording
    private AudioRecorder recorder;

    protected boolean viewOnly;
    protected SureFormData formData;
    protected SureFormData originalFormData;
    protected QuestionInputController answerHelper;
    protected ArrayList<Question.Alternative> selectedAlternatives = new ArrayList<>();
    protected ArrayList<Short> selectedCodes = new ArrayList<>();
    private OtherTextList otherTexts;
    private String currentText;
    private CallRecorder callRecorder;
    private ProgressDialogFragment callDialog;
    private int selectedPosition;
    private boolean datePickerInitialized;

    // attachment
    private File photoFile;

    private AlternativeActions barcodeInstaller;

    protected ImageButton previousButton;
    protected ImageButton nextButton;
    protected Button submitButton;
    private TextView titleView;
    private TextView counterView;
    private WebView questionWebView;
    private WebView bottomWebView;
    private TextView hintView;
    private TextView statusView;
    private TextView footerView;
    private ProgressBar progressBar;
    private ImageView photoView;
    private ImageView phoneIcon;
    private TextView commentView;
    private EditText answerInput;
    private EditText commentInput;
    private EditText codeInput;
    private ScrollView scrollView;
    private LinearLayout answerLayout;
    private LinearLayout answerLayout2;
    private TextView questionTextView;
    private ToggleButton leftToggle;
    private ToggleButton middleToggle;
    private ToggleButton rightToggle;
    private ImageButton clearButton;
    private ImageButton clearButton2;
    private ImageButton commentIconButton;
    private ImageButton altSearchIconButton;
    private ImageButton altSearchClearButton;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private LinearLayout dateContainer;
    private LinearLayout timeContainer;
    private EditText altSearchField;
    private EditText codeConfirmInput;
    private Button confirmButton;
    private Button cancelButton;
    private ImageButton clearAnswerButton;
    private ImageButton clearCommentButton;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;
    private LinearLayout bottomLayout;
    private ImageButton nextImageButton;
    private ImageButton backImageButton;
    private LinearLayout commentLayout;
    private LinearLayout choiceContainer;
    private LinearLayout choiceContainerTwo;
    private LinearLayout choiceContainerThree;
    private LinearLayout checkBoxListLayout;

    // table part
    private TableFixHeaders tableView;
    private MatrixTableController tableController;

    private AlternativeListController alternativeListController;
    private AlternativeListController2 alternativeListController2;
    private SearchController searchController;
    private LinearLayout buttonRowOne;
    private LinearLayout buttonRowTwo;
    private LinearLayout buttonRowThree;
    private SignatureView signatureView;
    private GestureDetector gestureDetector;
    private Handler uiHandler;
    private int autoSaveDelay;
    private boolean orientationChanged;
    private float questionTextSize;
    private float answerTextSize;
    private float commentTextSize;
    private float hintTextSize;
    private float touchStartX;
    private float touchStartY;
    private float touchLastX;
    private float touchLastY;
    private float swipeThreshold;

    private Bundle savedState;

    // volume down and volume up key codes
    private final ArrayList<Integer> volumeKeyCodes = new ArrayList<Integer>(Arrays.asList(25, 24));

    private Handler delayHandler;
    private Runnable focusRunnable;
    private boolean autoSaveFromPrefs;
    private boolean hasDatePicker;
    private PopupMenu optionsMenu;
    protected ActionCallback fallbackCommand;

    public FormActivity(boolean editing) {
        this.editing = editing;
        this.finishing = false;
    }

    /**
     * Static, so it does not hold an implicit reference to the activity. The form it reports to is
     * set in the constructor and can be replaced through attach(). It reads and updates the shared
     * static callCount. That counter is 1 once a call is placed, above 1 once the line went
     * off-hook, and 0 when no call is active or the call failed.
     */
    private static class CallStateListener extends PhoneStateListener {
        private FormActivity form;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                FileLogger.logInfo(TAG, "RINGING, number: " + incomingNumber);
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                FileLogger.logInfo(TAG, "OFFHOOK");
                // Off-hook only counts when this form placed the call (callCount set to 1).
                // Off-hook events from unrelated calls are ignored.
                if (callCount > 0) {
                    // count
                    callCount += 1;
                    form.updatePhoneIcon(true);
                    form.dismissDialog();
                    // bring the form back to front after a delay
                    new android.os.Handler().postDelayed(new Runnable() {
                                                             public void run() {
                                                                 Sure.moveTaskToFront(form.getTaskId());
                                                             }
                                                         },
                            2000);
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                FileLogger.logInfo(TAG, "IDLE");
                form.updatePhoneIcon(false);
                // An idle state with callCount still at 1 means the line never went off-hook. In
                // that case only the icon is reset, and recording and the disconnect dialog are
                // left alone.
                if (callCount > 1) {
                    // call was answered, and then ended
                    FileLogger.logInfo(TAG, "Call is cancelled");
                    form.stopRecording(null, false);
                    if (!form.editing)
                        form.showDisconnectedDialog();
                }
            }
        }

        public CallStateListener(FormActivity _form) {
            form = _form;
        }

        public void attach(FormActivity _form) {
            form = _form;
        }
    }

    /**
     * Clears the field after dismissing, so repeated calls from several call events are harmless.
     */
    private void dismissDialog() {
        if (callDialog != null) {
            callDialog.dismiss();
            callDialog = null;
        }
    }


    /**
     * Example: pageIndex 2 of 10 questions, answerCount 6, answerGroupSize 3, subIndex 4, dirty
     * set gives "3/10#2/2 - 2/3". answerGroupSize must be non-zero whenever answerCount > 0 or
     * dirty is set, otherwise the division throws.
     */
    private String buildPageLabel() {
        return (pageIndex + 1) + "/" + formData.getTemplate().getQuestionCount()
                + (answerCount > 0 ? "#" + (subIndex / answerGroupSize + 1) + "/" + (answerCount / answerGroupSize) : "") +
                (dirty ? " - " + (subIndex % answerGroupSize + 1) + "/" + answerGroupSize : "");
    }

    private void showSelectionDialog() {
        QuestionAlternativeDialog dialog = new QuestionAlternativeDialog();
        dialog.setup(answerHelper.getQuestion(), -1, -1,
                     formData.getAnswer(questionIndex).getSelection(),
                     formData.findHiddenItem(questionIndex),
                     formData.getAutoAnswers(questionIndex),
                     putStringCommand, null, 0, selectedCodes, answerContext,
                     dismissCommand, questionIndex);
        // The keyboard is hidden before the dialog opens. dismissCommand shows it again when the
        // dialog closes.
        answerHelper.hideKeyboard();
        dialog.showInActivity(this);
    }

    /**
     * The SIP path passes true, which makes placeCall take the SIP branch and check only the
     * microphone permission. The native path first obtains the call and phone-state permissions.
     * Refusing any permission finishes the activity.
     */
    private void dialNumber(final Phone p) {
        if (Sure.getInstance().useSipCalls()) {
            dialWithCheck(p, true);
        } else {
            Sure.requestCallPermissions(this, new ActionCallback() {
                        @Override
                        public void onAction() {
                            dialAfterPermission(p);
                        }
                    },
                    new ActionCallback() {
                        @Override
                        public void onAction() {
                            // no permission - close the form
                            finish();
                        }
                    });
        }
    }

    /**
     * Fills the answer, date/time and signature inputs from the stored answer for the current
     * question, or for the current cell in grouped answers.
     */
    private void loadAnswerIntoInputs() {
        Question question = formData.getTemplate().getQuestion(questionIndex);
        Answer answer = formData.getAnswer(questionIndex);

        // copy answer to the inner variable
        if (answerCount == 0 || subIndex == 0) {
            currentText = answer.getText();
        }

        // load answer
        String s = answerCount > 0 ? answer.getCellText(question.getColumnCount(), answerIndex,
                activeRowIndex, answerGroupSize) : answer.getText();

        if (answerHelper.isDateMode()) {
            // date
            Calendar a = Calendar.getInstance();
            // An empty stored date shows today's date in the picker and leaves the text blank.
            if (s == null || s.length() == 0) {
                datePicker.updateDate(a.get(Calendar.YEAR),
                        a.get(Calendar.MONTH), a.get(Calendar.DAY_OF_MONTH));
                answerInput.setText("");
            } else {
                try {
                    a.setTime(Sure.compactDateAliasFormat.parse(s));
                    datePicker.updateDate(a.get(Calendar.YEAR), a.get(Calendar.MONTH), a.get(Calendar.DAY_OF_MONTH));
                } catch (ParseException e) {
                    FileLogger.logErrorToFileWithError(TAG, "Date parse error: " + s, e);
                    answerInput.setText("");
                }
            }
        } else if (answerHelper.isTimeMode()) {
            // time
            Calendar a = Calendar.getInstance();
            if (s == null || s.length() == 0) {
                Sure.setTimePicker(timePicker,
                        a.get(Calendar.HOUR_OF_DAY),
                        a.get(Calendar.MINUTE),
                        a.get(Calendar.SECOND));
                answerInput.setText("");
            } else {
                try {
                    a.setTime(Sure.compactTimeFormat.parse(s));
                    Sure.setTimePicker(timePicker,
                            a.get(Calendar.HOUR_OF_DAY),
                            a.get(Calendar.MINUTE),
                            a.get(Calendar.SECOND));
                    setTimeText(a.get(Calendar.HOUR_OF_DAY),
                            a.get(Calendar.MINUTE), a.get(Calendar.SECOND));
                } catch (ParseException e) {
                    FileLogger.logErrorToFileWithError(TAG, "Time parse error: " + s, e);
                    answerInput.setText("");
                }
            }
        } else {
            // normal text field
            answerInput.setText(s);
        }


        if (question.isType12()) {
            // Attachment index -1 means the signature has no background attachment. A pending
            // photoBitmap takes precedence over the signature stored in the answer.
            if (question.getAttachmentIndex() == -1) {
                signatureView.set(photoBitmap != null ? photoBitmap : answer.getSignature());

            } else {
                if (photoBitmap != null)
                    signatureView.load(photoBitmap, signatureBitmap, (Attachment) formData.getTemplate().getAttachments().get(question.getAttachmentIndex()));
                else
                    signatureView.load(answer.getSignature(), null, (Attachment) formData.getTemplate().getAttachments().get(question.getAttachmentIndex()));
            }
        }

        // clear last attachment
        photoBitmap = null;
        // Both pending bitmaps are cleared after use, so they are applied to one question only.
        signatureBitmap = null;

        // This runs after the stored answer was loaded, so a reused or auto-numbered value
        // replaces it.
        if (question.isReusePrevious()) {
            // copy answer and comment from the latest form
            final SureFormData f = FormTracker.getInstance().findLatest(formData);
            if (f != null) {
                commentInput.setText(f.getAnswer(questionIndex).getComment());
                answerInput.setText(f.getAnswer(questionIndex).getText());
            }
        } else if (question.isAutoNumber()) {
            // autonumber question, set next number
            answerInput.setText(
                    FormTracker.getInstance().nextSequenceNumber(formData.getTemplate(), questionIndex));
        }

        answerInput.setSelection(answerInput.getText().length());

        commentInput.setSelection(commentInput.getText().length());

        // Reset after the inputs are filled, so the values just loaded start out as unchanged.
        answerChanged = false;
        otherTexts = answer.getOtherTexts();
        resetFormState();
        saveAnswerInline();
    }

    private void dialAfterPermission(final Phone p) {
        Sure.requestPhoneStatePermission(this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        dialWithCheck(p, false);
                    }
                },
                new ActionCallback() {
                    @Override
                    public void onAction() {
                        // no permission - close the form
                        finish();
                    }
                });
    }

    private void setDateText(int year, int month, int day) {
        final Calendar a = Calendar.getInstance();
        // Calendar months are zero-based, so month must be 0 to 11.
        a.set(year, month, day);
        answerInput.setText(Sure.displayDateFormat.format(a.getTime()));
    }

    private void dialWithCheck(final Phone p, boolean callPermission) {
        Sure.requestMicPermission(this, true, new ActionCallback() {
                    @Override
                    public void onAction() {
                        placeCall(p, callPermission);
                    }
                },
                new ActionCallback() {
                    @Override
                    public void onAction() {
                        // no permission - close the form
                        finish();
                    }
                });
    }

    private void showDisconnectedDialog() {
        MessageDialog dialog;
        // The third button ("continue without call") is offered only when the current page allows
        // self-filling. Passing 0 leaves it out.
        if (formData.getTemplate().isSelfFillAllowed(pageIndex)) {
            dialog = MessageDialog.createTripleRes(
                    3, getString(R.string.disconnected) + '\n' + formData.getCallPhone(),
                    R.string.redial, R.string.close_with_status, R.string.continue_no_call, false);
        } else {
            dialog = MessageDialog.createTripleRes(
                    3, getString(R.string.disconnected) + '\n' + formData.getCallPhone(),
                    R.string.redial, R.string.close_with_status, 0, false);
        }
        dialog.showFrom(this);
    }

    private void setTimeText(int hour, int minute, int second) {
        final Calendar a = Calendar.getInstance();
        // The date part is fixed so that only the hour, minute and second fields affect the
        // formatted text.
        a.set(2000, 0, 1, hour, minute, second);
        answerInput.setText(Sure.displayTimeFormat.format(a.getTime()));
    }

    private void placeCall(Phone p, boolean callPermission) {
        // Permissions are checked again here because the user can deny or revoke them between the
        // request callbacks and this point. The SIP path needs only the microphone.
        if (!Sure.hasMicPermission() ||
                (!callPermission && (!Sure.hasCallPermission() || !Sure.hasPhoneStatePermission()))) {
            // missing permissions
            Toast.makeText(this, getString(R.string.cant_make_call),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (callPermission) {
                FileLogger.logInfo(TAG, "Starting SIP call: " + p);

                TelephonyManager m = Sure.getTelephonyManager();
                if (m == null) {
                    // the device has no phone!
                    Toast.makeText(this, getString(R.string.cant_make_call),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (m.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    // another call is going on
                    MessageDialog.showMessage(this, R.string.please_end_call);
                    return;
                }

                callPhone(p);

                // init SIP
                SipManager.init();

                // increment counter
                formData.setCallPhone(p);
                formData.incrementCallCount();

                // The callback is stored in a static field and replaces any earlier one. Code 1
                // counts as connected, code 2 as ended after connecting, and code 3 as failed;
                // failure resets callCount to 0.
                sipCallback = new SipManager.SipCallback(this) {
                    @Override
                    public void onCallEvent(int code, String text) {
                        FileLogger.logDebug(TAG, "SIP call state: " + code + " " + text);
                        FormActivity form = (FormActivity) getActivity();
                        switch (code) {
                            case 1:
                                if (callCount > 0) {
                                    // count
                                    callCount += 1;
                                    form.dismissDialog();
                                    form.updatePhoneIcon(true);
                                }
                                break;
                            case 2:
                                if (callCount > 1) {
                                    // call was answered, and then ended
                                    // stop recording
                                    form.stopRecording(text, false);
                                    form.dismissDialog();
                                    form.updatePhoneIcon(false);
                                    if (!editing)
                                        form.showDisconnectedDialog();
                                }
                                break;
                            case 3:
                                if (callCount > 0) {
                                    // reset, mark call as failed
                                    callCount = 0;
                                    form.dismissDialog();
                                    form.updatePhoneIcon(false);
                                    if (!editing)
                                        form.showDisconnectedDialog();
                                }
                                break;
                        }
                    }
                };

                SipManager.setCallback(sipCallback);

                // Set only after the callback is registered, so events from a previous call cannot
                // be counted as this one.
                callCount = 1;

                if (!SipManager.call(formData.getUniqId(), p.getTel())) {
                    Toast.makeText(this, getString(R.string.cant_make_call),
                            Toast.LENGTH_SHORT).show();
                    FileLogger.logErrorToFile(TAG, "Cannot start SIP call");
                    dismissDialog();
                    // Back to 0 so that later SIP or phone events are ignored for the failed call.
                    callCount = 0;
                    if (!editing)
                        showDisconnectedDialog();
                }
            } else {
                FileLogger.logInfo(TAG, "Starting call: " + p);

                TelephonyManager m = Sure.getTelephonyManager();
                if (m == null) {
                    // the device has no phone!
                    Toast.makeText(this, getString(R.string.cant_make_call),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (m.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    // another call is going on
                    MessageDialog.showMessage(this, R.string.please_end_call);
                    return;
                }

                callPhone(p);

                // init phone listener
                phoneStateListener = new CallStateListener(this);

                // increment counter
                formData.setCallPhone(p);
                formData.incrementCallCount();

                // create the recorder once
                if (callRecorder == null) {
                    callRecorder = CallRecorder.getInstance();
                    callRecorder.stopRecording(false);
                }
                FileLogger.logInfo(TAG, "Starting call recording: " + p);
                // Recording starts before dialling so the whole call is captured. If the recorder
                // cannot open, no call is placed and the listener is dropped.
                if (!callRecorder.startRecording(
                        formData.getUniqId(), p.getTel())) {
                    dismissDialog();
                    MessageDialog.showMessageText(this, "Cannot open call recorder");
                    FileLogger.logErrorToFile(TAG, "Cannot open call recorder");
                    phoneStateListener = null;
                } else {
                    // The listener is registered before callCount is set to 1. Events delivered on
                    // this thread cannot run until this method returns, so they see the counter
                    // already set.
                    m.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    callCount = 1;

                    if (!Sure.placeCall(m, this, p.getTel())) {
                        FileLogger.logErrorToFile(TAG, "Cannot make a call");
                        dismissDialog();
                        // A failed dial stops the recording started above.
                        stopRecording(null, true);
                        if (!editing)
                            showDisconnectedDialog();
                    }
                }
            }
        }
    }

    /**
     * Date and time answers are converted by Sure.reformatDateFormat or Sure.reformatTimeFull
     * before they are stored. Other question types are stored as given.
     */
    private void saveAnswerValue(String answerText, String comment, ArrayList<Question.Alternative> alternatives) {
        Question question = answerHelper.getQuestion();
        if (question.isDateType()) {
            answerText = Sure.reformatDateFormat(answerText);
        } else if (question.isTimeType()) {
            answerText = Sure.reformatTimeFull(answerText);
        }

        formData.getAnswer(questionIndex).setValue(
                answerHelper.getQuestion(), answerText, comment, alternatives);
        // The connected flag is recorded only outside edit mode, so editing an existing form keeps
        // the flag from the original interview. It is true only if the call went off-hook or SIP
        // reported connection.
        if (!editing)
            formData.getAnswer(questionIndex).setCallConnected(callCount > 1);
    }

    private AnswerCallback putStringCommand = new AnswerCallback() {
        @Override
        public void onAnswer(Activity activity, String result) {
            // The dialog can deliver its result after the activity has finished or been destroyed.
            // The views are not touched then.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                FileLogger.logError(TAG, "putStringRezult: activity died");
                return;
            }
            final FormActivity form = (FormActivity) activity;
            form.answerInput.setText(result);
            form.answerInput.setSelection(form.answerInput.getText().length());
            // Auto-advance requires the question flag, the global allowance and the user setting.
            // It is skipped when the first selected alternative takes free text, because that text
            // still has to be typed.
            if (answerHelper.getQuestion().isAutoAdvance()) {
                if (!Sure.isAutoAdvanceAllowed() || !Sure.getInstance().isAutoAdvanceEnabled())
                    return;
                if (!(selectedAlternatives.size() > 0 && selectedAlternatives.get(0).isOtherText())) {
                    goToNextQuestion();
                }
            }
        }
    };

    SizeCallback fontSizeCommand = new SizeCallback() {
        @Override
        public void onSizeSelected(Activity activity, int newSize) {
            // The new size is saved before the liveness check, so the setting persists even when
            // the activity is gone.
            Sure.getInstance().setFontSize(newSize);
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                FileLogger.logError(TAG, "SelectedFontSizeCommand: activity died");
                return;
            }
            FormActivity form = (FormActivity) activity;
            form.updateTextSizes();
        }
    };

    private int checkChangeDepth = 0;

    private ResultCallback dismissCommand = new ResultCallback() {
        @Override
        public void onResult(Activity activity, int result, String message) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                FileLogger.logError(TAG, "onDismiss: activity died");
                return;
            }
            FormActivity form = (FormActivity) activity;
            form.answerInput.requestFocus();

            form.answerHelper.showKeyboard();
        }
    };

    private Bitmap photoBitmap;
    private Bitmap signatureBitmap;

    /**
     * Used for the redial choice of the disconnect dialog and calls the number stored on the form.
     */
    private ActionCallback saveCallback = new ActionCallback() {
        @Override
        public void onAction() {
            // dial the form's phone again
            dialNumber(formData.getCallPhone());
        }
    };

    private ActionCallback itemCallback = new ActionCallback() {
        @Override
        public void onAction() {
            onCallPrompt(7, callReturnAction);
        }
    };

    private ResultCallback callReturnAction = new ResultCallback() {
        @Override
        public void onResult(Activity activity, int result, String message) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                FileLogger.logError(TAG, "callReturnCmd: activity died");
                return;
            }
            FormActivity form = (FormActivity) activity;
            form.showDisconnectedDialog();
        }
    };

    private ActionCallback noCallAction = new ActionCallback() {
        @Override
        public void onAction() {
            MessageDialog.createYesNoRes(
                    5, R.string.sure_to_continue_no_call)
                    .showFrom(FormActivity.this);
        }
    };

    private ActionCallback noRedialAction = new ActionCallback() {
        @Override
        public void onAction() {
            MessageDialog.createYesNoRes(
                    6, R.string.sure_to_continue_no_redial)
                    .showFrom(FormActivity.this);
        }
    };

    private ResultCallback closeFormCommand = new ResultCallback() {
        @Override
        public void onResult(Activity activity, int result, String message) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                FileLogger.logError(TAG, "closeFormCmd: activity died");
                return;
            }
            FileLogger.logInfoToFile(TAG, "Cancelling form");
            FormActivity form = (FormActivity) activity;
            form.answerHelper.hideKeyboard();
            // Recording is finished before the unique id is released and the activity closes.
            form.finishRecording(0, true);
            Sure.getInstance().releaseUniqueId(formData.getUniqId());
            form.finish();
        }
    };

    private ResultCallback closeFormCommand2 = new ResultCallback() {
        @Override
        public void onResult(Activity activity, int result, String message) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                FileLogger.logError(TAG, "closeFormCmd: activity died");
                return;
            }
            FormActivity form = (FormActivity) activity;
            form.showPhoneChoiceDialog();
        }
    };

    /**
     * Cancelling the call progress dialog is treated as an abandoned call. The recording is
     * finished and, outside edit mode, the disconnect dialog is shown.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface d) {
            FileLogger.logInfo(TAG, "Cancelled call");
            dismissDialog();
            finishCallRecording(true);
            if (!editing)
                showDisconnectedDialog();
        }
    };

}
