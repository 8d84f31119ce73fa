/*
 * Runs one questionnaire form on screen. It picks up a form through static hand-off fields, shows
 * its questions page by page (outside the desktop layout, matrix questions go cell by cell),
 * validates the typed or selected answer, stores it in SureFormData, and applies jump rules, auto
 * rules and quotas to choose the next page. Around that flow it places and records cellular or SIP
 * calls, captures photos, video, audio intervals and barcodes, and calls a remote
 * phone-verification and reward service in the background. Position and form state survive
 * recreation through SureData and the saved Bundle. Subclasses decide exit, key actions and
 * whether work remains.
 */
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
import quanolin.sure.utils.SipRegistrar;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import quanolin.sure.utils.ViewClickListener;
import java.util.HashSet;
import java.util.Map;
import quanolin.sure.data.AlternativeList;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import quanolin.sure.data.Quota;
import quanolin.sure.ui.dialogs.TextInputDialog;
import quanolin.sure.utils.Triple;
import quanolin.sure.utils.PreferencesManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ListView;
import quanolin.sure.utils.OnlineResearchUtils;
import android.text.Spanned;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import common.app.callbacks.ViewResultListener;
import quanolin.sure.ui.dialogs.PhotoListDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.CheckBox;
import common.app.callbacks.BarcodeInput;
import common.app.callbacks.IndexListener;
import common.app.callbacks.PhoneCallback;
import common.app.callbacks.PlanCallback;
import common.app.callbacks.QuotaPlanCallback;
import quanolin.sure.ui.dialogs.CheckBoxListDialog;
import quanolin.sure.ui.dialogs.PhoneListDialog;
import quanolin.sure.ui.dialogs.PlanListDialog;
import quanolin.sure.ui.dialogs.SelectQuotaPlanDialog;
import quanolin.sure.ui.dialogs.SizerListDialog;
import quanolin.sure.ui.dialogs.StringListDialog;
import quanolin.sure.ui.dialogs.TextSizeDialog;
import common.app.callbacks.BackgroundTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import quanolin.sure.data.QuotaPlan;
import quanolin.sure.utils.HttpRequest;
import quanolin.sure.utils.CrashHandler;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import quanolin.sure.data.AudioInterval;
import quanolin.sure.data.SureData;
import java.util.Set;
import android.util.TypedValue;
import quanolin.sure.utils.FileLinkMovementMethod;
import quanolin.sure.utils.FormController;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Subclasses must supply onExitRequested, onKeyAction and hasPendingWork. They may also override
 * onAutoSaveTimeout, onPageChanged and onCallPrompt, whose base versions here do nothing. The
 * constructor argument fixes whether an existing form is being edited; a saved Bundle can later
 * overwrite that choice in onCreate.
 */
@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {

    private static final String TAG = "SureForm";

    /**
     * Template handed in by setPickupData. initForm builds a new form from it only when
     * currentForm is null, then clears it, so one activity uses the hand-off and the next one does
     * not.
     */
    protected static TmtData tmtData;

    /**
     * Hand-off slots written by setForms or setPickupData before the activity starts. initForm
     * takes currentForm as the form to show and backupFormData as lastFormData, then nulls both.
     */
    protected static SureFormData currentForm;
    protected static SureFormData backupFormData;
    /**
     * Passed to the new SureFormData that initForm builds. Unlike the other hand-off fields,
     * initForm does not clear it.
     */
    protected static String lastPhoneNumber;
    /**
     * Constructor argument for a new form in initForm, reset to 0 once it has been used.
     */
    protected static int pendingCounter;
    protected static String lastAnswerText;
    /**
     * A non-zero value marks the picked-up form as a refill. Above 1, initForm also jumps to the
     * form's last answered page. initForm sets it back to 0 afterwards, so a later activity starts
     * fresh.
     */
    protected static int activeFormIndex;
    /**
     * Shared call progress counter, static so it outlives activity recreation. 0 means no call of
     * this form is running and placeCall sets it to 1. An off-hook event or SIP code 1 raises it,
     * so a value above 1 means the call connected. Answers are flagged with callCount > 1, and
     * stopRecording(String, boolean) puts the counter back to 0.
     */
    private static int callCount;

    /**
     * Both are static so a running call keeps reporting after recreation. onRestoreInstanceState
     * points whichever one matches the SIP setting at the new activity and drops the other.
     */
    private static SipRegistrar.SipCallback sipCallback;
    private static CallStateListener phoneStateListener;


    /**
     * Template index of the shown question. It is always derived from pageIndex through
     * getRotatedQuestion, and answers are looked up by this index, not by the page position.
     */
    protected int questionIndex = 0;
    /**
     * Position in the displayed page order. Navigation, history, audio intervals and quota checks
     * work on this value; questionIndex follows from it.
     */
    protected int pageIndex = 0;
    /**
     * Cursor over the cells of a question that is stepped cell by cell. Row slot = subIndex /
     * answerGroupSize and column slot = subIndex % answerGroupSize. Example: with group size 3,
     * subIndex 7 is row slot 2, column slot 1.
     */
    protected int subIndex = 0;
    /**
     * Number of cells stepped through for the current question. It is 0 when the question is shown
     * whole, and most branches test it before dividing by answerGroupSize.
     */
    protected int answerCount = 0;
    /**
     * Cells per row: 1 when only rows are stepped, and the matrix column count for type 13.
     * resetPosition sets it to 0 together with answerCount.
     */
    protected int answerGroupSize = 0;
    /**
     * True while both rows and columns are stepped (type 13 outside the desktop layout). In that
     * case activeRowIndex holds a column and the page label shows a column counter.
     */
    protected boolean dirty;
    /**
     * Matrix row of the current cell after rotation, or -1 when the question is not stepped cell
     * by cell. showCurrentQuestion sets it from getRowRotation.
     */
    private int answerIndex = 0;
    /**
     * Set from getColRotation, so it holds the column of the current cell. It is -1 when no column
     * is stepped; several type-13 checks index the matrix columns with it.
     */
    private int activeRowIndex = 0;
    /**
     * Fixed by the constructor and restored from saved state. When true, answers are not flagged
     * with call state, and autosave, audio recording and shuffles are skipped. Auto rules rerun
     * when an answer changes.
     */
    private boolean editing = false;
    /**
     * Read by checkNextQuestion and by the double-entry check in onNextPressed. newForm clears it
     * so a fresh form behaves like the first one.
     */
    protected boolean finishing;
    protected boolean submitted = false;
    /**
     * True while code itself writes answerInput, so the text watchers skip resetFormState and the
     * search filter. showCurrentQuestion sets it, and loadAnswerIntoInputs clears it once the
     * inputs are filled. readChoiceInput sets it around its own setText.
     */
    private boolean isDirty = false;

    /**
     * Resolves images in question HTML relative to the template folder. Several getters at the end
     * of the class hand out this same instance.
     */
    private HtmlImageGetter imageGetter;

    // voice recording
    private AudioRecorder recorder;

    protected boolean viewOnly;
    /**
     * The form being filled. onSaveInstanceState parks it in SureData, and onCreate takes it back
     * from there instead of from the Bundle.
     */
    protected SureFormData formData;
    protected SureFormData originalFormData;
    /**
     * Controller bound to the form views. It holds the current question, and most checks here read
     * the question type from it, so it must have the question set before they run.
     */
    protected QuestionInputController answerHelper;
    /**
     * Both lists are rebuilt from answerInput by the parse steps in resetFormState and by the
     * validators. selectedCodes is passed into the selection dialogs so they open with the current
     * choice.
     */
    protected ArrayList<Question.Alternative> selectedAlternatives = new ArrayList<>();
    protected ArrayList<Short> selectedCodes = new ArrayList<>();
    /**
     * Other texts of the current question. They are kept across recreation through the Bundle, and
     * the desktop matrix and list controllers read and refresh them.
     */
    private OtherTextList otherTexts;
    /**
     * Answer input string captured when the first cell of a question is loaded. While editing,
     * moveToPage compares it with the stored answer to decide whether auto rules must rerun.
     */
    private String currentText;
    /**
     * Recorder for cellular calls. placeCall creates it once per call and stopRecording(String,
     * boolean) releases it; null means none is running.
     */
    private CallRecorder callRecorder;
    /**
     * Dialing progress dialog. It is shown under the tag "callDialog", so onCreate can find it
     * after recreation and hook cancelListener again.
     */
    private ProgressDialogFragment callDialog;
    private int selectedPosition;
    /**
     * Guards initPickerListeners so the date and time listeners are installed only once per
     * activity.
     */
    private boolean datePickerInitialized;

    // attachment
    private File photoFile;

    /**
     * One barcode helper per activity, created in onCreate. Input fields attach to it before a
     * scan, and onActivityResult writes the scanned text to its target view.
     */
    private BarcodeIntegrator barcodeIntegrator;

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
    private MatrixTableController matrixTableController;

    private AlternativeListController otherTextHelper;
    private AlternativeListController2 answerHelper2;
    private SearchController searchController;
    private LinearLayout buttonRowOne;
    private LinearLayout buttonRowTwo;
    private LinearLayout buttonRowThree;
    private SignatureView signatureView;
    private GestureDetector gestureDetector;
    /**
     * Autosave timer. Message 1, posted after autoSaveDelay seconds, calls onAutoSaveTimeout. Null
     * means no timer is running; cancelAutoSave removes the message and drops the handler.
     */
    private Handler uiHandler;
    /**
     * Delay in seconds for uiHandler, or 0 when no autosave applies to the current page.
     */
    protected int autoSaveDelay;
    /**
     * Set when the orientation changes and saved across recreation, so onPause and onResume leave
     * recording state alone for that one round trip.
     */
    private boolean orientationChanged;
    /**
     * Base text sizes in pixels, read from the layout in initLayout. The user font delta is always
     * added to these bases, so repeated size changes never compound.
     */
    private float questionTextSize;
    private float answerTextSize;
    private float commentTextSize;
    private float hintTextSize;
    private float touchStartX;
    private float touchStartY;
    private float touchLastX;
    private float touchLastY;
    private float swipeThreshold;

    /**
     * Bundle given to onCreate. It is kept so initLayout can run with it later, when the layout is
     * built only after a photo taken before the form.
     */
    private Bundle savedState;

    /**
     * Keys swallowed by dispatchKeyEvent during online research, so the volume cannot be changed
     * there.
     */
    private final ArrayList<Integer> blockedKeys = new ArrayList<Integer>(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

    /**
     * In kiosk mode these return the window to full screen 300 ms after it regains focus. They are
     * created once and reused.
     */
    private Handler delayHandler;
    private Runnable focusRunnable;
    /**
     * True when autoSaveDelay comes from the kiosk timeout. Only then does user interaction
     * restart the timer through resetInactivityTimer.
     */
    protected boolean autoSaveFromPrefs;
    /**
     * Becomes true in onPostCreate. Until then initPickerListeners does nothing.
     */
    private boolean hasDatePicker;
    private PopupMenu optionsMenu;
    /**
     * Run by handleCaptureFailure when a capture started with request base 24 finishes, whatever
     * its outcome.
     */
    protected ActionCallback fallbackCommand;
	private File mediaFile;
	private float baseButtonSize;
	private float baseEditSize;
	protected ImageButton btnClearAnswer;
	private ImageButton btnClearComment;
	private LinearLayout cancelLayout;
	private ImageButton btnNext;
	private ToggleButton toggleButton;
	private ToggleButton noButton;
	private ToggleButton toggleNoAnswer;
	private ImageButton backButton;
	private LinearLayout choiceContainerFour;
	private LinearLayout bottomLayout2;
	private TextView alternativeText;
	private LinearLayout actionLayout;

	private float basePinSize;
	private float baseStatusSize;
	private File outputFile;

    private static final String SIZER_SORT_STYLE_KEY = "sizerSortStyle";//Key for sort style of sizer codes list
    private static final String SEARCH_ALTS_LAYOUT_VISIBILITY_KEY = "searchAltsLayoutVisible";
    private ImageButton quotaPlanButton;
    private LinearLayout bottomContainer;
    /**
     * True when activeFormIndex was non-zero on pickup. A refilled form syncs questions from its
     * answers, keeps timing questions even while editing, and may offer redial on open.
     */
    protected boolean refill = false;

    /**
     * Records whether onPause stopped a running interval recording, so onResume can start it
     * again.
     */
    protected boolean wasRecording;
    private float webTextSize;
    private float baseHintSize;
    private float baseFooterSize;

    private EditText extraInput;
    private LinearLayout mainLayout;
    /**
     * Backup form handed in with currentForm. It is saved by index under "olddata" and looked up
     * in the forms list again after recreation.
     */
    protected SureFormData lastFormData;
    private ImageButton btnBack;
    private ImageButton btnFin;
    private LinearLayout layQuestion;
    private LinearLayout layAnswerText;
    private TextView tvHeader;
    private LinearLayout layDraw;
    private int defaultFontSize;
    private ImageView btnSettings;
    private ImageView formInfoBtn;
    private float alternativeTextSize;
    private TextView tvQuestion;
    private float headerTextSize;
    private float footerTextSize;
    private float labelTextSize;
    private float buttonTextSize;
    private ImageButton btnLogout;
    /**
     * Cleared by newForm together with finishing, so the next form can be saved.
     */
    protected boolean saving;
    private LinearLayout layAlternatives;
    protected boolean initialized = false;

    /**
     * Callback for font size selection.
     */
    SizeCallback fontSizeCommand = new SizeCallback() {
        @Override
        public void onSizeSelected(final Activity activity, final int delta) {
            // The delta is stored before the activity check, so it persists even when the dialog
            // returns to a dead activity.
            Sure.getAppSettings().setFontDelta(delta);
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ((FormActivity) activity).updateTextSizes();
            } else {
                FileLogger.logDebug("SureForm", "SelectedFontSizeCommand: activity died");
            }
        }
    };
    private LinearLayout buttonRow;
    private File attachFile;
    private TextView extraTextView;
    protected boolean gridMode;
    private int lastOrientation;
	private int retryCount = 0;
	private float inputTextSize;
	private LinearLayout optionsLayout;
	private LinearLayout contentLayout;
	private LinearLayout inputLayout;
	private TextView infoView;
	private Bitmap cachedBitmap = null;
	private boolean pendingRefresh;
	private boolean inputLocked;

    /**
     * Subclasses fix the editing mode here. finishing starts false; onCreate may later restore
     * both from a saved Bundle.
     */
    public FormActivity(boolean editing) {
        this.editing = editing;
        this.finishing = false;
    }

    /**
     * Listens for cellular call states. It is static and keeps the form in a field, so attach can
     * point it at a recreated activity while the telephony registration stays alive.
     */
    private static class CallStateListener extends PhoneStateListener {
        private FormActivity form;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing is only logged. The counter moves only on off-hook and idle.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                FileLogger.logInfo(TAG, "RINGING, number: " + incomingNumber);
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                FileLogger.logInfo(TAG, "OFFHOOK");
                // Counts only for a call this form started, with callCount already 1. The first
                // off-hook takes it to 2, which marks later answers as taken during a connected
                // call.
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
                // Idle after the counter passed 1 means the call connected and then ended. Idle
                // while still at 1 only resets the icon. stopRecording resets the counter to 0, so
                // repeated idle events do nothing.
                if (callCount > 1) {
                    // call was answered, and then ended
                    FileLogger.logInfo(TAG, "Call is cancelled");
                    form.stopRecording(null, false);
                    if (!form.editing)
                        form.showDisconnectedDialog();
                }
            }
        }

        /**
         * The form may be replaced later through attach after recreation.
         */
        public CallStateListener(FormActivity _form) {
            form = _form;
        }

        public void attach(FormActivity _form) {
            form = _form;
        }
    }

    /**
     * Nulls the reference, so a second call from another listener or button does nothing.
     */
    private void dismissDialog() {
        if (callDialog != null) {
            callDialog.dismiss();
            callDialog = null;
        }
    }


    /**
     * Builds "page/total", then adds "#row/rows" for stepped questions and " - column/columns"
     * when columns are stepped. Example: pageIndex 2, 10 questions, answerCount 12, group size 3,
     * subIndex 7 and dirty give "3/10#3/4 - 2/3".
     */
    private String buildPageLabel() {
        return (pageIndex + 1) + "/" + formData.getTemplate().getQuestionCount()
                + (answerCount > 0 ? "#" + (subIndex / answerGroupSize + 1) + "/" + (answerCount / answerGroupSize) : "") +
                (dirty ? " - " + (subIndex % answerGroupSize + 1) + "/" + answerGroupSize : "");
    }

    /**
     * The -1, -1 arguments mean no matrix cell. The chosen code comes back through
     * putStringCommand, and closing the dialog returns focus through dismissCommand.
     */
    private void showSelectionDialog() {
        QuestionAlternativeDialog dialog = new QuestionAlternativeDialog();
        dialog.setup(answerHelper.getQuestion(), -1, -1,
                     formData.getAnswer(questionIndex).getAltRotationList(),
                     formData.findHiddenItem(questionIndex),
                     formData.getAutoAnswers(questionIndex),
                     putStringCommand, null, 0, selectedCodes, imageGetter,
                     dismissCommand, questionIndex);
        answerHelper.hideKeyboardAll();
        dialog.showInActivity(this);
    }

    /**
     * SIP needs only the audio permission. A cellular call first asks for call and phone-state
     * permissions. Any refusal finishes the form. The second argument of dialWithCheck selects the
     * SIP branch of placeCall.
     */
    private void dialNumber(final Phone p) {
        if (Sure.getAppSettings().isUseSip()) {
            dialWithCheck(p, true);
        } else {
            Sure.requestCallPhonePermission(this, new ActionCallback() {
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
     * Fills the answer, comment, pickers and signature from the stored answer, then rebuilds the
     * selection from the text. It must run after answerHelper has the question set, because the
     * type checks read that question.
     */
    private void loadAnswerIntoInputs() {
        Question question = formData.getTemplate().getQuestion(questionIndex);
        Answer answer = formData.getAnswer(questionIndex);

        // copy answer to the inner variable
        if (answerCount == 0 || subIndex == 0) {
            currentText = answer.getInputStr();
        }

        // load answer
        String s = answerCount > 0 ? answer.getCellAnswer(question.getMatrix(), answerIndex,
                activeRowIndex, answerGroupSize) : answer.getInputStr();

        // Stored dates use compactDateAliasFormat while the field shows displayDateFormat. An
        // empty value sets the picker to today and blanks the field. A parse failure is logged and
        // blanks the field, leaving the picker at today.
        if (answerHelper.getQuestion().isType15()) {
            // date
            Calendar a = Calendar.getInstance();
            if (s == null || s.length() == 0) {
                datePicker.updateDate(a.get(Calendar.YEAR),
                        a.get(Calendar.MONTH), a.get(Calendar.DAY_OF_MONTH));
                answerInput.setText("");
            } else {
                try {
                    a.setTime(Sure.compactDateAliasFormat.parse(s));
                    datePicker.updateDate(a.get(Calendar.YEAR), a.get(Calendar.MONTH), a.get(Calendar.DAY_OF_MONTH));
                    setDateText(a.get(Calendar.YEAR), a.get(Calendar.MONTH), a.get(Calendar.DAY_OF_MONTH));
                } catch (ParseException e) {
                    FileLogger.logErrorToFileWithError(TAG, "Date parse error: " + s, e);
                    answerInput.setText("");
                }
            }
        } else if (answerHelper.getQuestion().isType16()) {
            // time
            Calendar a = Calendar.getInstance();
            // Same scheme as the date branch, using the compact time format and the time picker.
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


        // A bitmap restored after recreation (photoBitmap) takes precedence over the stored
        // signature. With attachment index -1 the view gets one bitmap. Otherwise both layers are
        // drawn over the template attachment at that index.
        if (question.isType12()) {
            if (question.getSignatureAttachIndex() == -1) {
                signatureView.set(photoBitmap != null ? photoBitmap : answer.getSignatureBitmap());

            } else {
                if (photoBitmap != null)
                    signatureView.load(photoBitmap, signatureBitmap, (Attachment) formData.getTemplate().getAttachments().get(question.getSignatureAttachIndex()));
                else
                    signatureView.load(answer.getSignatureBitmap(), null, (Attachment) formData.getTemplate().getAttachments().get(question.getSignatureAttachIndex()));
            }
        }

        // clear last attachment
        photoBitmap = null;
        signatureBitmap = null;

        // These override what was loaded above. A reused question copies answer and comment from
        // the latest tracked form, if there is one. An autonumber question gets the next sequence
        // number.
        if (question.isReusePrevious()) {
            // copy answer and comment from the latest form
            final SureFormData f = FormTracker.getInstance().findLatest(formData);
            if (f != null) {
                commentInput.setText(f.getAnswer(questionIndex).getComment());
                answerInput.setText(f.getAnswer(questionIndex).getInputStr());
            }
        } else if (question.isAutoNumber()) {
            // autonumber question, set next number
            answerInput.setText(
                    FormTracker.getInstance().nextSequenceNumber(formData.getTemplate(), questionIndex));
        }

        // The cursors go to the end so typing appends.
        answerInput.setSelection(answerInput.getText().length());

        commentInput.setSelection(commentInput.getText().length());

        // isDirty is cleared only after every programmatic setText above, so the watcher then
        // reacts to user edits alone. resetFormState rebuilds the selections from the text, and
        // saveAnswerInline rebinds the desktop list or table to it.
        isDirty = false;
        otherTexts = answer.getOtherTextList();
        resetFormState();
        saveAnswerInline();
    }

    /**
     * Second step of the cellular chain: phone-state permission, then the audio check in
     * dialWithCheck. A refusal finishes the form.
     */
    private void dialAfterPermission(final Phone p) {
        Sure.requestPhoneStatePermissionWithCallbacks(this, new ActionCallback() {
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

    /**
     * month is 0-based, as DatePicker and Calendar use it. Only the display text changes; the
     * stored value is written when the answer is saved.
     */
    private void setDateText(int year, int month, int day) {
        final Calendar a = Calendar.getInstance();
        a.set(year, month, day);
        answerInput.setText(Sure.displayDateFormat.format(a.getTime()));
    }

    /**
     * Last permission step for both call kinds. A refusal finishes the form.
     */
    private void dialWithCheck(final Phone p, boolean callPermission) {
        Sure.requestAudioPermissionWithCallbacks(this, true, new ActionCallback() {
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

    /**
     * Message dialog 3. Its buttons come back to onDialogResult case 3 as redial, call prompt or
     * continue without a call. The third button is offered only when the current page allows
     * self-fill.
     */
    private void showDisconnectedDialog() {
        MessageDialog dialog;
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

    /**
     * The fixed date only completes the Calendar. The answer itself lives in the hour, minute and
     * second fields.
     */
    private void setTimeText(int hour, int minute, int second) {
        final Calendar a = Calendar.getInstance();
        a.set(2000, 0, 1, hour, minute, second);
        answerInput.setText(Sure.displayTimeFormat.format(a.getTime()));
    }

    /**
     * Starts a call for the form. callPermission true takes the SIP branch and false the cellular
     * one. Both show the dialing dialog, record the phone on the form and set callCount to 1. A
     * failure after that undoes the counter and shows the disconnected dialog unless editing.
     */
    private void placeCall(Phone p, boolean callPermission) {
        // SIP needs only the microphone. Cellular also needs call and phone-state permissions.
        if (!Sure.hasMicPermission() ||
                (!callPermission && (!Sure.hasCallPermission() || !Sure.hasPhoneStatePermission()))) {
            // missing permissions
            Toast.makeText(this, getString(R.string.cant_make_call),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (callPermission) {
                FileLogger.logInfo(TAG, "Starting SIP call: " + p);

                TelephonyManager m = Sure.getTelephonyManager();
                // A device without telephony, or one already on a call, stops here before any form
                // state changes.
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

                showCallDialog(p);

                // init SIP
                SipRegistrar.init();

                // increment counter
                formData.setCallPhone(p);
                formData.incrementCallCount();

                // The SIP callback reuses the counter. Code 1 raises it like an off-hook event.
                // Code 2 after a connection stops recording and saves the file named by text. Code
                // 3 zeroes it without saving. Events that arrive while callCount is 0 are ignored.
                sipCallback = new SipRegistrar.SipCallback(this) {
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

                SipRegistrar.setCallback(sipCallback);

                // Set only after the callback is registered. It arms the callback's counter
                // checks.
                callCount = 1;

                if (!SipRegistrar.call(formData.getUniqId(), p.getTel())) {
                    Toast.makeText(this, getString(R.string.cant_make_call),
                            Toast.LENGTH_SHORT).show();
                    FileLogger.logErrorToFile(TAG, "Cannot start SIP call");
                    dismissDialog();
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

                showCallDialog(p);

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
                if (!callRecorder.startRecording(
                        formData.getUniqId(), p.getTel())) {
                    dismissDialog();
                    MessageDialog.showMessageText(this, "Cannot open call recorder");
                    FileLogger.logErrorToFile(TAG, "Cannot open call recorder");
                    phoneStateListener = null;
                } else {
                    m.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    callCount = 1;

                    // If dialing fails, stopRecording(null, true) unregisters the listener, zeroes
                    // the counter and keeps what was recorded.
                    if (!Sure.placeCall(m, this, p.getTel())) {
                        FileLogger.logErrorToFile(TAG, "Cannot make a call");
                        dismissDialog();
                        stopRecording(null, true);
                        if (!editing)
                            showDisconnectedDialog();
                    }
                }
            }
        }
    }

    /**
     * Date and time text is converted from display to storage format before storing. While not
     * editing, the answer is flagged with whether the call connected.
     */
    private void saveAnswerValue(String answerText, String comment, ArrayList<Question.Alternative> alternatives) {
        Question question = answerHelper.getQuestion();
        if (question.isType15()) {
            answerText = Sure.reformatDateFormat(answerText);
        } else if (question.isType16()) {
            answerText = Sure.reformatTimeFull(answerText);
        }

        formData.getAnswer(questionIndex).setAnswer(
                answerHelper.getQuestion(), answerText, comment, alternatives);
        if (!editing)
            formData.getAnswer(questionIndex).setAnswerFlag(callCount > 1);
    }

    /**
     * Result sink of the selection dialogs and desktop lists. Writing answerInput fires the
     * watcher, which rebuilds the selection. Auto-advance needs the question flag and both app
     * settings. It is held back when the first selected alternative asks for a comment (flag 8).
     */
    private AnswerCallback putStringCommand = new AnswerCallback() {
        @Override
        public void onAnswer(Activity activity, String result) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                FileLogger.logError(TAG, "putStringRezult: activity died");
                return;
            }
            final FormActivity form = (FormActivity) activity;
            form.answerInput.setText(result);
            form.answerInput.setSelection(form.answerInput.getText().length());
            if (answerHelper.getQuestion().isAutoAdvance()) {
                if (!Sure.getAppSettings().shouldAutoNext() || !Sure.getAppSettings().isAutoNext())
                    return;
                if (!(selectedAlternatives.size() > 0 && selectedAlternatives.get(0).isFlag8())) {
                    onNextPressed();
                }
            }
        }
    };

    /**
     * Nesting depth of the toggle listener. refreshToggles raises it too, so toggles set from
     * stored answers are not read back as input.
     */
    private int checkChangeDepth = 0;

    /**
     * After a selection dialog closes, focus and keyboard return to the answer field.
     */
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

    /**
     * Restored from SureData in onCreate and consumed by the next loadAnswerIntoInputs.
     */
    private Bitmap photoBitmap;
    private Bitmap signatureBitmap;

    /**
     * Dials the form's stored phone again. Several dialog results use it.
     */
    private ActionCallback redialAction = new ActionCallback() {
        @Override
        public void onAction() {
            // dial the form's phone again
            dialNumber(formData.getCallPhone());
        }
    };

    /**
     * Hands the disconnected state to the subclass. The base onCallPrompt does nothing, so
     * callReturnAction runs only if a subclass calls it back.
     */
    private ActionCallback itemCallback = new ActionCallback() {
        @Override
        public void onAction() {
            onCallPrompt(7, callReturnAction);
        }
    };

    /**
     * Reopens the disconnected dialog once the subclass prompt has finished.
     */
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

    /**
     * Dialog 5 asks for confirmation. onDialogResult case 5 treats its negative answer as going
     * back to the disconnected dialog.
     */
    private ActionCallback noCallAction = new ActionCallback() {
        @Override
        public void onAction() {
            MessageDialog.createYesNoRes(
                    5, R.string.sure_to_continue_no_call)
                    .showFrom(FormActivity.this);
        }
    };

    /**
     * Dialog 6. Its negative answer reopens the redial dialog with the continue-without-redial
     * option.
     */
    private ActionCallback noRedialAction = new ActionCallback() {
        @Override
        public void onAction() {
            MessageDialog.createYesNoRes(
                    6, R.string.sure_to_continue_no_redial)
                    .showFrom(FormActivity.this);
        }
    };

    /**
     * Abandons the form: a final stop of interval audio, a rollback of the form counter for this
     * form id, then finish.
     */
    private ResultCallback closeFormCommand = new ResultCallback() {
        @Override
        public void onResult(Activity activity, int result, String message) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                FileLogger.logError(TAG, "closeFormCmd: activity died");
                return;
            }
            FileLogger.logInfoToFile(TAG, "Cancelling form");
            FormActivity form = (FormActivity) activity;
            form.answerHelper.hideKeyboardAll();
            form.finishRecording(0, true);
            Sure.getAppSettings().rollbackAnkCounter(formData.getUniqId());
            form.finish();
        }
    };

    /**
     * Cancel target of a keyed phone list. It goes back to the key list instead of closing the
     * form.
     */
    private ResultCallback backToPhoneChoiceCommand = new ResultCallback() {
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
     * Cancelling the dialing dialog hangs up and keeps what was recorded, then offers redial
     * unless editing.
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
	/**
	 * Gives the three toggles image labels. The one-character text "X" is fully covered by an
	 * ImageSpan. Each state gets its own SpannableString because each holds its own span.
	 */
	private void setupToggleIcons() {
		ImageSpan spanYesChecked = new ImageSpan(this, R.drawable.yes_checked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanYesUnchecked = new ImageSpan(this, R.drawable.yes_unchecked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanNoChecked = new ImageSpan(this, R.drawable.no_checked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanNoUnchecked = new ImageSpan(this, R.drawable.no_unchecked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanNoAnswerChecked = new ImageSpan(this, R.drawable.no_answer_checked, DynamicDrawableSpan.ALIGN_BOTTOM);
		ImageSpan spanNoAnswerUnchecked = new ImageSpan(this, R.drawable.no_answer_unchecked, DynamicDrawableSpan.ALIGN_BOTTOM);
		SpannableString spanString = new SpannableString("X");
		spanString.setSpan(spanYesChecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toggleButton.setTextOn(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanYesUnchecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toggleButton.setTextOff(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanNoChecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noButton.setTextOn(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanNoUnchecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noButton.setTextOff(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanNoAnswerChecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toggleNoAnswer.setTextOn(spanString);
		spanString = new SpannableString("X");
		spanString.setSpan(spanNoAnswerUnchecked, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toggleNoAnswer.setTextOff(spanString);

		// Makes the three toggles act as a radio group in which one always stays checked.
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Depth 1 means a direct user change, and unchecking the checked toggle there is
				// reverted. Changes cascaded from setChecked(false) on the others run at depth 2
				// and pass through.
				checkChangeDepth++;
				if (!isChecked && checkChangeDepth == 1) {
					buttonView.setChecked(true);
					isChecked = true;
				}
				if (isChecked) {
					if (buttonView == toggleButton) {
						noButton.setChecked(false);
						toggleNoAnswer.setChecked(false);
					} else if (buttonView == noButton) {
						toggleButton.setChecked(false);
						toggleNoAnswer.setChecked(false);
					} else { // (buttonView == toggleNoAnswer)
						toggleButton.setChecked(false);
						noButton.setChecked(false);
					}
				}
				checkChangeDepth--;
				// Only the outermost call reads the input, so one tap runs readChoiceInput and
				// updateInputType once, not once per cascaded change.
				if (checkChangeDepth == 0) {
					readChoiceInput();
					updateInputType();
				}
			}
		};
		toggleButton.setOnCheckedChangeListener(checkListener);
		noButton.setOnCheckedChangeListener(checkListener);
		toggleNoAnswer.setOnCheckedChangeListener(checkListener);
	}
	/**
	 * For type 5 questions, rebuilds the selected codes and alternatives from the space-separated
	 * codes in answerInput. Unknown, unparsable, hidden and fill-mode-blocked codes are dropped.
	 * Example: "3 x 7" with alternative 7 hidden gives codes [3]. With collectOtherTexts in the
	 * desktop layout, it also stores other texts and deletes media of flag-256 alternatives that
	 * are no longer selected.
	 */
	private void applyTextAnswer(boolean collectOtherTexts) {
		if (answerHelper.getQuestion().isType5()) {
			selectedAlternatives.clear();
			selectedCodes.clear();
			ArrayList<Short> foundCodes = parseHiddenIds(answerInput.getText().toString());
			selectedCodes.addAll(foundCodes);
			ArrayList<Question.Alternative> foundAlternatives = toAlternatives(selectedCodes);
			selectedAlternatives.addAll(foundAlternatives);
			statusView.setText("");
			if (Sure.isDesktopInterface() && collectOtherTexts) {
				otherTextHelper.collectOtherTexts(formData.getAnswer(questionIndex).ensureOtherTextList());
				for (Question.Alternative alt : answerHelper.getQuestion().getAlternatives()) {
					if (alt.isFlag256() && !selectedAlternatives.contains(alt)) {
						formData.deleteMediaFiles(questionIndex, alt.getCode(), (short) 0);
					}
				}
			}
			// The status line shows how many codes are selected out of the visible alternatives.
			if (statusView.getVisibility() == View.VISIBLE) {
				String text = String.format(
							getString(R.string.answer_checked_alernatives),
							selectedCodes.size(),
							formData.getVisibleAlternativeCount(questionIndex));
				statusView.setText(text);
			}
		}
	}
	/**
	 * Picks the structural check by question type. Types that are not listed pass.
	 */
	private boolean validateInput(int type, String originalText) {
		if (type == 1) {
			if (!applyNumericAnswer(true)) {
				MessageDialog.showMessage(this, R.string.wrong_code);
				return false;
			}
		} else if (type == 5) {
			if (!validateAlternatives()) {
				return false;
			}
		} else if (type == 9) {
			if (!checkAndStoreAnswer(true, true)) {
				return false;
			}
		} else if (type == 10) {
			if (!checkAnswers(true)) {
				return false;
			}
		} else if (type == 13) {
			if (!checkTextAnswer(originalText)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * For questions of type 20 or more, shows the classifier value for an integer code typed into
	 * the field. Returns false when the text is not an integer or the lookup throws, leaving the
	 * status blank.
	 */
	private boolean showEnteredNumber() {
		if (answerHelper.getQuestion().isTypeAtLeast20()) {
			statusView.setText("");
			int val = 0;
			try {
				val = Integer.parseInt(answerInput.getText().toString());
				String result = answerHelper.getQuestion().getCls().getValue(val);
				statusView.setText(result);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 *@param showMessage if true then shows message if bad comment
	 * Rule: if first selected alternative has flag 8 then empty comment text is bad,
	 * if it has flag 0x200 (need photo) then missing photo is bad.
	 */
	private boolean checkRequiredComments(int questionType, boolean showMessage) {
		if (questionType == 1) {
			if (selectedAlternatives.size() > 0 && selectedAlternatives.get(0).isFlag8()) {
				String text = commentInput.getText().toString().trim();
				if (text.length() == 0) {
					if (showMessage) {
						MessageDialog.showMessage(this, R.string.enter_question_text_comment);
					}
					return false;
				}
			}
			if (selectedAlternatives.size() > 0 && selectedAlternatives.get(0).isFlag512()) {
				if (!formData.hasMediaFileForRow(questionIndex, selectedAlternatives.get(0).getCode())) {
					if (showMessage) {
						MessageDialog.showMessage(this, R.string.enter_question_photo);
					}
					return false;
				}
			}
		} else if (questionType == 9) {
			// For type 9, the first selected code is looked up as a column ordinal. A column with
			// flag 8 requires a comment.
			if (selectedCodes.size() > 0) {
				Question.Matrix matrix = answerHelper.getQuestion().getMatrix();
				int colIndex = matrix.indexOfColOrdinal(selectedCodes.get(0));
				if (colIndex != -1 && answerHelper.getQuestion().getMatrix().isColFlag8(colIndex)) {
					String text = commentInput.getText().toString().trim();
					if (text.length() == 0) {
						if (showMessage) {
							MessageDialog.showMessage(this, R.string.enter_question_text_comment);
						}
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * qindex is a page position. It is converted to the template index before the answer is reset.
	 */
	private void resetAnswerAt(int qindex) {
		qindex = formData.getRotatedQuestion(qindex);
		formData.getAnswer(qindex).reset();
	}

	/**
	 * Checks the type 5 input. Each code must be known, visible and allowed in this fill mode, and
	 * codes with both flags 256 and 512 need a media file. Counts must respect min and max, and an
	 * exclusive code cannot be combined with others. Each failure shows its own message. On
	 * success the selection is rebuilt with other texts collected.
	 */
	private boolean validateAlternatives() {
		if (!answerHelper.getQuestion().isType5()) {
			return true;
		}
		try {
			String[] pieces = Sure.splitString(answerInput.getText().toString().trim(), "\\s+");
			int numChecked = 0;
			Question question = answerHelper.getQuestion();
			// The minimum is capped by the number of visible alternatives, so hiding alternatives
			// cannot make it unreachable. Example: min 3 with 2 visible gives 2.
			int answerMin = Math.min(question.getAltMin(), formData.getVisibleAlternativeCount(questionIndex));
			int answerMax = question.getAltMax();
			short exclusiveOrd = -1;
			SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
			for (int ii = 0; ii < pieces.length; ii++) {
				if (pieces[ii].length() == 0) {
					continue;
				}
				try {
					int code = Integer.parseInt(pieces[ii]);
					Question.Alternative alt = question.getAlternatives().findByCode(code);
					if ((hiddenItem != null && hiddenItem.isAltHidden(alt.getCode()))
						|| alt.isFlag2() && Sure.getAppSettings().getFillinMode() == 2) {
						MessageDialog.showMessageText(this,
							getString(R.string.wrong_code) + ":" + code);
						return false;
					}
					if (alt.isFlag4()) {
						exclusiveOrd = alt.getOrd();
					}
					if (alt.isFlag256() && alt.isFlag512() && !formData.hasMediaFileForRow(questionIndex, alt.getCode())) {
						MessageDialog.showMessageText(this,
							getString(R.string.need_photo_alt) + ":" + "\n\"" + alt.getText() + "\"");
						return false;
					}
				} catch (Exception e) {
					MessageDialog.showMessage(this, R.string.wrong_code);
					return false;
				}
				numChecked += 1;
			}
			// A single exclusive (flag 4) code satisfies any minimum. Example: min 2 and input
			// "5", where alternative 5 has flag 4, passes.
			if (answerMin != -1 && answerMin > pieces.length) {
				if (pieces.length != 1 || !question.getAlternatives().findByCode(Integer.parseInt(pieces[0])).isFlag4()) {
					MessageDialog.showMessageText(this, String.format(getString(R.string.need_no_less_min), answerMin));
					return false;
				}
			}
			if (answerMax != -1 && answerMax < pieces.length) {
				MessageDialog.showMessageText(this, String.format(getString(R.string.need_no_more_max), answerMax));
				return false;
			}
			if (exclusiveOrd != -1 && numChecked > 1) {
				MessageDialog.showMessageText(this,
					String.format(getString(R.string.alt_not_exclusive), exclusiveOrd));
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		// In the desktop layout, every other-text box that is shown must be filled.
		if (Sure.isDesktopInterface()) {
			OtherTextList otherTextList = new OtherTextList();
			otherTextHelper.collectOtherTexts(otherTextList);
			for (Map.Entry<Short, String> entry : otherTextList.getAltTexts((short) 0, (short) 0)) {
				if (entry.getValue() == null || entry.getValue().trim().length() == 0) {
					MessageDialog.showMessage(this, R.string.need_othertext);
					return false;
				}
			}
		}
		applyTextAnswer(true);
		return true;
	}
	private boolean acceptText(int questionType, String answer) {
		answer.length();
		return true;
	}
	/**
	 * Type 15 only. An empty answer passes. Otherwise the text is converted to storage format, and
	 * an empty result means an invalid date. The bounds are turned into strings and compared
	 * lexicographically with the converted answer.
	 */
	private boolean validateDate(int questionType, String answer) {
		String msg = null;
		if (questionType == 15) {
			Question question = answerHelper.getQuestion();
			if (answer.length() == 0) {
				return true;
			}
			answer = Sure.reformatDateFormat(answer);
			if (answer.length() == 0) {
				msg = getString(R.string.wrong_date_msg);
			} else {
				String minValue = Sure.intToString(question.getAltMin());
				String maxValue = Sure.intToString(question.getAltMax());
				if (question.getAltMin() != -1 && answer.compareTo(minValue) < 0) {
					msg = String.format(getString(R.string.wrong_date_interval_val_msg));
				} else if (question.getAltMax() != -1 && answer.compareTo(maxValue) > 0) {
					msg = String.format(getString(R.string.wrong_date_interval_val_msg));
				} else {
					return true;
				}
			}
			MessageDialog.showMessageText(this, msg);
			return false;
		}
		return true;
	}
	/**
	 * Outside the desktop interface, answerGroupSize must be non-zero or the division throws. For example,
	 * answerCount 12 and group size 3 give rowCount 4. The desktop interface applies the whole matrix,
	 * with -1 for both indices.
	 */
	private void saveAnswer(String strAnswer, String otherText) {
		Answer answer;
		Question question;
		int rowIndex;
		int rowCount;
		int colIndex;
		int colCount;
		if (!Sure.isDesktopInterface()) {
			answer = formData.getAnswer(questionIndex);
			question = answerHelper.getQuestion();
			rowIndex = answerIndex;
			rowCount = answerCount / answerGroupSize;
			colIndex = activeRowIndex;
			colCount = answerGroupSize;
		} else {
			answer = formData.getAnswer(questionIndex);
			question = answerHelper.getQuestion();
			rowIndex = -1;
			rowCount = answerHelper.getQuestion().getMatrix().getRowCount();
			colIndex = -1;
			colCount = 1;
		}
		answer.applyAnswer(question, strAnswer, otherText, null, rowIndex, rowCount, colIndex, colCount);
		if (!editing) {
			formData.getAnswer(questionIndex).setAnswerFlag(callCount > 1);
		}
	}
	/**
	 * Type 3 only. An empty answer passes; otherwise the text must parse as a float within the
	 * question's first range.
	 */
	private boolean validateDecimal(int questionType, String sval) {
		if (sval.length() == 0) {
			return true;
		}
		if (questionType == 3) {
			float val = 0;
			try {
				val = Float.parseFloat(sval);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				MessageDialog.showMessage(this, R.string.bad_num_val_msg);
				return false;
			}
			if (answerHelper.getQuestion().inRangeOne(val)) {
				return true;
			}
			MessageDialog.showMessage(this, R.string.wrong_interval_val_msg);
				return false;
		}
		return true;
	}
	private void setupInputListeners() {
		// Focus and click scroll the form down only outside the desktop interface.
		if (!Sure.isDesktopInterface()) {
			View.OnFocusChangeListener inputFocusListener = new View.OnFocusChangeListener() {
				@Override public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						scrollToBottomDelayed();
					}
				}
			};
			answerInput.setOnFocusChangeListener(inputFocusListener);
			commentInput.setOnFocusChangeListener(inputFocusListener);
			View.OnClickListener inputClickListener = new View.OnClickListener() {
				@Override public void onClick(View v) {
					scrollToBottomDelayed();
				}
			};
			answerInput.setOnClickListener(inputClickListener);
			commentInput.setOnClickListener(inputClickListener);
		}
	}
	/**
	 * Only read-only, non-desktop interface rebuilds the codes. The denominator counts matrix columns
	 * for type 10, otherwise the visible alternatives of the active row.
	 */
	private void applyTextSelection() {
		if (answerHelper.isReadOnlyMode() && !Sure.isDesktopInterface()) {
			selectedAlternatives.clear();
			selectedCodes.clear();
			ArrayList<Short> foundCodes = parseSelectedAnswers(answerInput.getText().toString());
			selectedCodes.addAll(foundCodes);
			if (statusView.getVisibility() == View.VISIBLE) {
				int alternateCount = answerHelper.getQuestion().isType10() ?
					formData.getVisibleColumnCount(questionIndex) :
					formData.getVisibleColumnAlternativeCount(questionIndex, activeRowIndex);
				String text = String.format(
					getString(R.string.answer_checked_alernatives),
					selectedCodes.size(),
					alternateCount);
				statusView.setText(text);
			}
		}
	}
	/**
	 * Type 6 only. An empty answer passes; otherwise it must be a non-negative int within the
	 * question's first range. A negative number gets the same message as unparsable text.
	 */
	private boolean validateInteger(int questionType, String sval) {
		if (sval.length() == 0) {
			return true;
		}
		if (questionType == 6) {
			int val = 0;
			try {
				val = Integer.parseInt(sval);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				MessageDialog.showMessage(this, R.string.bad_int_val_msg);
				return false;
			}
			if (val < 0) {
				MessageDialog.showMessage(this, R.string.bad_int_val_msg);
				return false;
			}
			if (answerHelper.getQuestion().inRangeOne(val)) {
				return true;
			}
			MessageDialog.showMessage(this, R.string.wrong_interval_val_msg);
			return false;
		}
		return true;
	}

	/**
	 * Clearing the answer empties the inputs. For a whole question it then reapplies the
	 * question's auto rules and reloads the inputs if the rules filled anything.
	 */
	private void bindClearButtons() {
		btnClearAnswer = findViewById(R.id.btn_new_form_clear_answer);
		btnClearAnswer.setOnClickListener(new ViewClickListener() {
			@Override public void onViewClick(View view) {
				resetInputs();
				if (Sure.isDesktopInterface() || answerCount == 0) {
					if (formData.applyAutoRulesToQuestion(questionIndex, true)) {
						loadAnswerIntoInputs();
					}
				}
			}
		});
		btnClearComment = findViewById(R.id.btn_new_form_clear_comment);
		btnClearComment.setOnClickListener(new ViewClickListener() {
			@Override public void onViewClick(View view) {
				clearNoteText();
			}
		});
	}
	/** Each checkbox column must have at least its minimum and no more than its maximum rows with YES ("1") values. */
	private boolean validateMatrixResult(String strAnswer, boolean acceptForm) {
		Question.Matrix matrix = answerHelper.getQuestion().getMatrix();
		if (Sure.isDesktopInterface()) {
			String[] lines = null;
			SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
			HashSet<Pair<Integer, Integer>> checkedCells = matrixTableController.getSelectedCells();
			for (int colIndex = 0; colIndex < matrix.getColCount(); colIndex++) {
				// Only columns of type 0 are counted. Hidden columns, and columns with neither
				// limit, are skipped.
				if (matrix.getColType(colIndex) != 0) {
					continue;
				}
				if (hiddenItem != null && hiddenItem.isColumnHidden(matrix.getColCode(colIndex))) {
					continue;
				}
				// The minimum is capped by the rows visible in this column. Example: min 3 with 2
				// visible rows gives 2.
				int visibleRowCount = formData.getVisibleRowCount(questionIndex, colIndex, checkedCells);
				int answerMin = Math.min(matrix.getColAnswerMin(colIndex), visibleRowCount);
				short answerMax = matrix.getColAnswerMax(colIndex);
				if (answerMin == -1 && answerMax == -1) {
					continue;
				}
				if (lines == null) {
					lines = Sure.splitString(strAnswer, "\\|");
				}
				int numChecked = 0;
				for (int rowIndex = 0; rowIndex < matrix.getRowCount(); rowIndex++) {
					// Each "|"-separated line is a row. Within it, the space-separated value at
					// the column position counts when it is "1". Example: "1 0|0 1|1 1" gives 2
					// for column 0.
					if (rowIndex < lines.length) {
						String line = lines[rowIndex];
						String[] items = Sure.splitString(line, " ");
						if (colIndex >= items.length) {
							continue;
						}
						try {
							int bitVal = Integer.parseInt(items[colIndex]);
							if (bitVal == 1) {
								numChecked += 1;
							}
						} catch (NumberFormatException e) {
							FileLogger.logErrorWithError("SureForm",
							"setMatrixGenericResult: " + items[colIndex], e);
						}
					} else {
						break;
					}
				}
				if (answerMin != -1 && answerMin > numChecked) {
					String text = String.format(getString(R.string.yes_need_no_less_min),
						matrix.getColText(colIndex), answerMin);
					MessageDialog.showMessageText(this, text);
					return false;
				} else if (answerMax != -1 && answerMax < numChecked) {
					String text = String.format(getString(R.string.yes_need_no_more_max),
						matrix.getColText(colIndex), answerMax);
					MessageDialog.showMessageText(this, text);
					return false;
				}
			}
			// Other texts are stored only when the answer is accepted, not during a plain check.
			if (acceptForm) {
				matrixTableController.collectOtherTexts(formData.getAnswer(questionIndex).ensureOtherTextList());
			}
		} else {
			// Outside the desktop interface, the active row index selects the column type.
			byte type8 = matrix.getColType(activeRowIndex);
			// The active column's type selects the single-choice check (2) or the multi-choice
			// check (3). Other types pass.
			if (type8 == 2) {
				if (!checkAndStoreAnswer(true, acceptForm)) {
					return false;
				}
			} else if (type8 == 3) {
				if (!checkAnswers(acceptForm)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Validates multi-choice input. Outside the desktop layout the input is one list of codes:
	 * column codes for type 10, otherwise codes of the active column's alternatives. In the
	 * desktop layout each row is checked on its own. Returns false after showing a message; store
	 * decides whether other texts are saved.
	 */
	private boolean checkAnswers(boolean store) {
		Question question = answerHelper.getQuestion();
		SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
		if (answerHelper.isReadOnlyMode()) {
			if (!Sure.isDesktopInterface()) {
				try {
					String[] codes = Sure.splitString(this.answerInput.getText().toString().trim(), "\\s+");
					short exclusive = -1;
					int selectedCount = 0;
					for (int i = 0; i < codes.length; ++i)
						if (codes[i] != null && codes[i].length() != 0) {
							try {
								short code = Short.parseShort(codes[i]);
								if (question.isType10()) {
									int indexOfSelected = question.getMatrix()
											.indexOfColCode(code);
									if (indexOfSelected == -1) {
										MessageDialog.showMessageText(
												FormActivity.this,
												getString(R.string.wrong_code)
														+ ":" + code);
										return false;
									}
									if ((hiddenItem != null && hiddenItem
											.isColumnHidden(question
													.getMatrix().getColCode(
															indexOfSelected)))
											|| (question.getMatrix().isColFlag2(
													indexOfSelected) && Sure
													.getAppSettings()
													.getFillinMode() == 2)) {
										MessageDialog.showMessageText(
												FormActivity.this,
												getString(R.string.wrong_code)
														+ ":" + code);
										return false;
									}
									if (question.getMatrix().isColFlag4(
											indexOfSelected))
										exclusive = question.getMatrix()
												.getColCode(indexOfSelected);
								} else {
									AlternativeList alternatives = question
											.getMatrix().getColAlt(
													activeRowIndex);
									int indexOfSelected = alternatives
											.indexOfCode(code);
									if (indexOfSelected == -1) {
										MessageDialog.showMessageText(
												FormActivity.this,
												getString(R.string.wrong_code)
														+ ":" + code);
										return false;
									}
									if ((hiddenItem != null && hiddenItem
											.isColumnAltHidden(question
													.getMatrix()
													.getColCode(activeRowIndex),
													alternatives.get(
															indexOfSelected)
															.getCode()))
											|| (alternatives.get(indexOfSelected)
													.isFlag2() && Sure
													.getAppSettings()
													.getFillinMode() == 2)) {
										MessageDialog.showMessageText(
												FormActivity.this,
												getString(R.string.wrong_code)
														+ ":" + (int) code);
										return false;
									}
									if (alternatives
											.get(indexOfSelected).isFlag4())
										exclusive = alternatives
												.get(indexOfSelected)
												.getOrd();
								}
							} catch (Exception e) {
								MessageDialog.showMessage(FormActivity.this,
										R.string.wrong_code);
								return false;
							}
							++selectedCount;
						}
					// For type 10 the minimum is capped by the visible columns and waived when an
					// exclusive code is chosen.
					if (question.isType10()) {
						int min = question.getAltMin();
						int rowCount = formData.getVisibleColumnCount(questionIndex);
						min = Math.min(min, rowCount);
						if (min != -1 && exclusive == -1 && (min > selectedCount)) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											String.format(
													getString(R.string.need_no_less_min),
													min));
							return false;
						} else if (question.getAltMax() != -1
								&& question.getAltMax() < selectedCount) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											String.format(
													getString(R.string.need_no_more_max),
													question.getAltMax()));
							return false;
						}
					}
					if (exclusive != -1 && selectedCount > 1) {
						MessageDialog
								.showMessageText(
										FormActivity.this,
										String.format(
												getString(R.string.col_not_exclusive),
												(int) exclusive));
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			} else {
				// In the desktop interface there is one "|"-separated segment per matrix row, in row
				// order. Rows past the last segment are treated as empty, so a row minimum can
				// still reject them.
				String[] rows = Sure.splitString(this.answerInput.getText().toString(),"\\|");
				// The same capped minimum applies to each desktop row, and hidden rows are
				// skipped.
				final int minAlt = Math.min(question.getAltMin(), formData.getVisibleColumnCount(questionIndex));
				for (int rowIndex = 0; rowIndex < question.getMatrix().getRowCount(); ++rowIndex) {
					if (!(hiddenItem != null && hiddenItem
							.isRowHidden(question.getMatrix().getRowOrdinal(rowIndex)))) {
						String codePrefix = (question.hasQuestionFlag8() ? getString(R.string.matrix_col_no)
								: getString(R.string.matrix_row_no))
								+ question.getMatrix().getRowOrdinal(rowIndex) + ": ";
						String[] codes;
						if (rowIndex < rows.length)
							codes = Sure.splitString(rows[rowIndex].trim(), "\\s+");
						else
							codes = new String[0];
						short exclusive = -1;
						int selectedCount = 0;
						for (int i = 0; i < codes.length; ++i) {
							if (codes[i].length() != 0) {
								try {
									short code = Short.parseShort(codes[i]);
									int indexOfSelected = question.getMatrix()
											.indexOfColCode(code);
									if (indexOfSelected == -1) {
										MessageDialog
												.showMessageText(
														FormActivity.this,
														codePrefix
																+ getString(R.string.wrong_code)
																+ ":" + code);
										return false;
									}
									if ((hiddenItem != null && hiddenItem
											.isColumnHidden(question
													.getMatrix().getColCode(
															indexOfSelected)))
											|| (question.getMatrix().isColFlag2(
													indexOfSelected) && Sure
													.getAppSettings()
													.getFillinMode() == 2)) {
										MessageDialog
												.showMessageText(
														FormActivity.this,
														codePrefix
																+ getString(R.string.wrong_code)
																+ ":" + code);
										return false;
									}
									if (question.getMatrix().isColFlag4(
											indexOfSelected))
										exclusive = question.getMatrix()
												.getColCode(indexOfSelected);
								} catch (Exception e) {
									MessageDialog
											.showMessageText(
													FormActivity.this,
													codePrefix
															+ getString(R.string.wrong_code));
									return false;
								}
								++selectedCount;
							}
						}
						if (exclusive != -1 && selectedCount > 1) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											codePrefix
													+ String.format(
															getString(R.string.col_not_exclusive),
															(int) exclusive));
							return false;
						} else if (minAlt!=-1 && exclusive == -1 && (minAlt > selectedCount)) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											String.format(
													codePrefix
															+ getString(R.string.need_no_less_min),
													minAlt));
							return false;
						} else if (question.getAltMax() != -1
								&& question.getAltMax() < selectedCount) {
							MessageDialog
									.showMessageText(
											FormActivity.this,
											String.format(
													codePrefix
															+ getString(R.string.need_no_more_max),
													question.getAltMax()));
							return false;
						}
						// Other texts come from the whole table and must all be filled. They are
						// saved only when store is set.
						final OtherTextList otherTexts = new OtherTextList();
						this.matrixTableController.collectOtherTexts(otherTexts);
						for (Map.Entry<OtherTextList.OtherTextRef, String> otherText : otherTexts
								.getEntries()) {
							if (otherText.getValue() == null
									|| otherText.getValue().trim().length() == 0) {
								MessageDialog
										.showMessage(FormActivity.this,
												R.string.need_othertext);
								return false;
							}
						}
						if (store)
							formData.getAnswer(questionIndex)
									.setOtherTextList(otherTexts);
					}
				}
			}
			// Rebuilds the code lists from the text after the checks pass.
			applyTextSelection();
		}
		return true;
	}

	/**
	 * Validates single-choice matrix input and, when store is set, saves other texts. validate
	 * decides whether messages are shown. The method does nothing and returns false unless
	 * answerHelper reports skippable mode. An empty field passes.
	 */
	private boolean checkAndStoreAnswer(boolean validate, boolean store) {
		if (answerHelper.isSkippable()) {
			selectedAlternatives.clear();
			selectedCodes.clear();
			alternativeText.setText("");
			if (answerInput.getText().toString().length() == 0)
				return true;
			Question question = answerHelper.getQuestion();
			SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
			if (Sure.isDesktopInterface()) {
				// Desktop input holds one column ordinal per row, separated by "|". The loop
				// breaks at the first bad row, so stopping short of the end means rejection.
				// Example: "2|x|1" stops at row 1 and fails.
				String[] rows = Sure.splitString(answerInput.getText().toString(), "\\|");
				HashSet<Integer> used = new HashSet<Integer>();
				int rowIndex = 0;
				for (; rowIndex < rows.length; rowIndex++) {
					if (!question.isExclusive9() && hiddenItem != null && hiddenItem.isRowHidden(question.getMatrix().getRowOrdinal(rowIndex)))
						continue;
					final String row = rows[rowIndex].trim();
					if (row.length() == 0)
						continue;
					short code;
					try {
						code = Short.parseShort(row);
					} catch (NumberFormatException e) {
						break;
					}
					int indexOfAnswer = question.getMatrix().indexOfColOrdinal(code);
					if (indexOfAnswer == -1)
						break;
					// Under isExclusive9 a column may be taken by only one row, and the
					// hidden-column and fill-mode checks are skipped for it.
					if (question.isExclusive9()) {
						for (int j = 0; j < rowIndex; ++j) {
							if (used.contains(indexOfAnswer)) {
								indexOfAnswer = -1;
								break;
							}
						}
						if (indexOfAnswer == -1)
							break;
					} else if (hiddenItem != null
							&& hiddenItem.isColumnHidden(question.getMatrix().getColCode(indexOfAnswer)))
						break;
					if (!question.isExclusive9()
							&& question.getMatrix().isColFlag2(indexOfAnswer)
							&& Sure.getAppSettings().getFillinMode() == 2)
						break;
					used.add(indexOfAnswer);
				}
				if (rowIndex < rows.length) {
					if (validate)
						MessageDialog.showMessage(FormActivity.this,
								R.string.wrong_code);
					return false;
				}
				if (store) {
					OtherTextList otherTexts = new OtherTextList();
					this.matrixTableController.collectOtherTexts(otherTexts);

					for (Map.Entry<OtherTextList.OtherTextRef, String> otherText : otherTexts.getEntries()) {
						if (otherText.getValue() == null
								|| otherText.getValue().trim().length() == 0) {
							if (validate)
								MessageDialog.showMessage(FormActivity.this, R.string.need_othertext);
							return false;
						}
					}
					formData.getAnswer(questionIndex).setOtherTextList(otherTexts);
				}
				return true;
			}
			try {
				// Outside the desktop interface, the whole input must be a single code.
				short code = Short
						.parseShort(answerInput.getText().toString());
				if (question.isType9()) {
					int indexOfAnswer = question.getMatrix().indexOfColCode(
							code);
					if (indexOfAnswer == -1)
						throw new MyError();
					code = question.getMatrix().getColCode(indexOfAnswer);

					// The row is taken from the rotation. With exclusive columns, the code is
					// compared against the other rows' stored answers.
					int rowIndex = formData.getAnswer(questionIndex)
							.getRowRotation(subIndex / answerGroupSize);

					if (question.isExclusive9()) {
						String[] allAnswer = formData
								.getAnswer(questionIndex)
								.getMatrixAnsw();
						for (int i = 0; i < allAnswer.length; i++) {
							if (i != rowIndex
									&& allAnswer[i] != null
									&& allAnswer[i].length() != 0
									&& code == Short
											.parseShort(allAnswer[i]))
								throw new MyError();
						}
					} else if (hiddenItem != null
							&& hiddenItem.isColumnHidden(question
									.getMatrix().getColCode(indexOfAnswer)))
						throw new MyError();
					if (!question.isExclusive9()
							&& question.getMatrix().isColFlag2(
									indexOfAnswer)
							&& Sure.getAppSettings().getFillinMode() == 2)
						throw new MyError();
					selectedCodes.add(question.getMatrix().getColCode(
							indexOfAnswer));
					alternativeText
							.setText(answerHelper.getQuestion().hasFlagH() ? Sure
									.parseAnswerHtml(question.getMatrix()
											.getColText(indexOfAnswer), null,
											null) : question.getMatrix()
									.getColText(indexOfAnswer));
					// A column with flag 8 stores the comment as other text for this row.
					if (store)
						if (question.getMatrix().isColFlag8(
								indexOfAnswer))
							formData.getAnswer(questionIndex)
									.ensureOtherTextList()
									.putText(
											question.getMatrix().getRowOrdinal(
													rowIndex), (short) 0,
											commentInput.getText()
													.toString());
				} else {
					// Type 13 cells: the code must be an alternative of the active column, and
					// that alternative's ord becomes the selected code.
					AlternativeList alternatives = question.getMatrix()
							.getColAlt(activeRowIndex);
					int indexOfAnswer = alternatives.indexOfCode(code);
					if (indexOfAnswer == -1)
						throw new MyError();
					if (hiddenItem != null
							&& hiddenItem.isColumnAltHidden(question.getMatrix()
									.getColCode(activeRowIndex),
									alternatives.get(indexOfAnswer).getCode()))
						throw new MyError();
					if (alternatives.get(indexOfAnswer).isFlag2() && Sure.getAppSettings().getFillinMode() == 2) {
						throw new MyError();
					}

					selectedCodes.add(alternatives.get(indexOfAnswer)
							.getOrd());
					alternativeText.setText(answerHelper.getQuestion()
							.hasFlagH() ? Sure.parseAnswerHtml(
							alternatives.get(indexOfAnswer).getText(), null, null)
							: alternatives.get(indexOfAnswer).getText());
				}
			} catch (MyError e) {
				if (validate)
					MessageDialog.showMessage(FormActivity.this, R.string.wrong_code);
				return false;
			} catch (Exception e) {
				if (validate)
					MessageDialog.showMessage(FormActivity.this, R.string.wrong_code);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Wrapper so validateInput's type-13 branch accepts the form while checking.
	 */
	private boolean checkTextAnswer(String input) {
		return validateMatrixResult(input, true);
	}

	private void setupCloseButton() {
		ImageButton button2 = (ImageButton) findViewById(R.id.tv_new_form_close);
		button2.setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				onExitRequested();
			}
		});
		Sure.setTouchFeedback(button2);
	}

	/**
	 * Runs from initLayout and again from onPostCreate. hasDatePicker becomes true only in
	 * onPostCreate, so the listeners are installed then. On the photo-before path the picker is
	 * still null at that point, so the flag stays false until initLayout runs later.
	 */
	private void initPickerListeners() {
		if (!datePickerInitialized && hasDatePicker) {
			if (datePicker != null) {
				datePicker.init(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(),
						new DatePicker.OnDateChangedListener() {
							@Override
							public void onDateChanged(DatePicker view,
									int year, int month, int day) {
								// Date changes rewrite the answer field in display format.
								setDateText(year, month, day);
							}
						});
				timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hours,
							int minutes) {
						setTimeText(hours, minutes, 0);
					}
				});
				datePickerInitialized = true;
			}
		}
	}

	/**
	 * Outside the desktop layout, the select button opens the dialog that fits the question. Type
	 * 13 chooses by the active column's type: 2 opens the single-choice dialog, 3 the multi-choice
	 * one.
	 */
	private void setupSelectButton() {
		// The select button is wired only when the desktop interface is off.
		if (!Sure.isDesktopInterface()) {
			this.submitButton = (Button) findViewById(R.id.btn_new_form_select_from_list_answer);
			this.submitButton.setOnClickListener(new ViewClickListener() {

				@Override
				public void onViewClick(View v) {
					if (answerHelper.getQuestion().isTypeAtLeast20())
						showTextInputDialog();
					else if (answerHelper.getQuestion().isType1()) {
						showSelectionDialog();
					} else if (answerHelper.getQuestion().isType5()) {
						showAlternativeDialog();
					} else if (answerHelper.getQuestion().isType9()
							|| (answerHelper.getQuestion().isType13() && answerHelper
									.getQuestion().getMatrix()
									.getColType(activeRowIndex) == 2))
						showMultiSelectDialog();
					else if (answerHelper.getQuestion().isType10()
							|| (answerHelper.getQuestion().isType13() && answerHelper
									.getQuestion().getMatrix()
									.getColType(activeRowIndex) == 3))
						showSelectDialog();
				}
			});
		}
	}

	/**
	 * Type 16 only. An empty answer passes; otherwise the text must convert to the full time
	 * format.
	 */
	private boolean checkTimeValue(int qType, String input) {
		if (qType == 16
				&& input.length() == 0)
			return true;
		if (qType == 16
				&& Sure.reformatTimeFull(input).length() == 0) {
			MessageDialog.showMessageText(FormActivity.this,
					getString(R.string.wrong_time_msg));
			return false;

		}
		return true;
	}

	/**
	 * Leaves the current page. It stops the page timer, offers to stay when the page has errors,
	 * then loops to the next page that needs an answer, resetting answers of pages jumped over and
	 * applying auto rules. targetSubQuestion is the cell to return to if the user chooses to stay.
	 */
	private void moveToPage(int targetSubQuestion) {
		Answer.ShortHolder skipReason = new Answer.ShortHolder();
		if (!editing) {
			formData.getAnswer(questionIndex).stopTimer();
			// askYesNo blocks until it is answered. "No" keeps the page and restores the cell
			// cursor.
			if (!Sure.getAppSettings().isResearchOnline()
					&& formData.isQuestionShownAt(pageIndex, pageIndex)) {
				String errorLabel = formData.getAnswerLabel(pageIndex, pageIndex);
				if (errorLabel.length() != 0) {
					if (!MessageDialog.askYesNo(FormActivity.this, "", getString(R.string.errors_in_question) + ":\n" + errorLabel + "\n"	+ getString(R.string.continue_anketa))) {
						subIndex = targetSubQuestion;
						return;
					}
				}
			}
		}
		noOpSignatureHook(true);
		int newQuestionIndex;
		boolean questionEvaluatedByRule = false;
		// While editing, auto rules rerun only when the stored input changed since the question
		// was loaded.
		if (editing) {
			Answer answer = formData.getAnswer(questionIndex);
			String inputStr = answer.getInputStr();
			questionEvaluatedByRule = !inputStr.equals(currentText)
					&& formData.applyAutoRules(questionIndex, questionIndex,
							true);
		}
		int oldQuestionIndex = pageIndex;
		// Each pass picks the next page, clamps jumps that land in a rotation interval to the next
		// page, resets skipped answers and updates states. Hidden pages and already complete pages
		// are passed over. Example: on page 3 with a jump to 7, the answers of pages 4 to 6 are
		// reset.
		while (true) {
			newQuestionIndex = findNextQuestion(skipReason);
			if ((newQuestionIndex > pageIndex + 1)
					&& (formData.findRotationIntervalIndex(newQuestionIndex) != -1))
				newQuestionIndex = pageIndex + 1;
			for (int toClear = pageIndex + 1; toClear < newQuestionIndex
					&& toClear < formData.getTemplate().getQuestionCount(); toClear++) {
				resetAnswerAt(toClear);
			}
			if (formData.isQuestionShownInRotation(pageIndex,
					newQuestionIndex - 1)) {
				formData.updateQuestionStates(editing ? -1 : (newQuestionIndex - 1));
			}
			if (newQuestionIndex >= formData.getTemplate().getQuestionCount())
				break;
			if (!formData.isQuestionHidden(formData
					.getRotatedQuestion(newQuestionIndex))) {
				if (!editing) {
					formData.applyAutoRulesToQuestion(
							formData.getRotatedQuestion(newQuestionIndex),
							false);
				} else
					questionEvaluatedByRule |= formData.applyAutoRules(
							formData.getRotatedQuestion(pageIndex),
							formData.getRotatedQuestion(newQuestionIndex - 1),
							true);
				if (!formData.isQuestionComplete(formData
						.getRotatedQuestion(newQuestionIndex)))
					break;
			}
			pageIndex = newQuestionIndex;
		}
		// Errors on shown pages that were passed over are offered again. Declining restores the
		// old page and cell.
		if (oldQuestionIndex + 1 < newQuestionIndex
				&& formData.isQuestionShownAt(oldQuestionIndex + 1,
						newQuestionIndex - 1)) {
			String errorLabel = formData.getAnswerLabel(oldQuestionIndex + 1,
					newQuestionIndex - 1);
			if (errorLabel.length() != 0) {
				beforeModalDialog();
				boolean doContinue = MessageDialog.askYesNo(FormActivity.this,
						"",
						getString(R.string.errors_in_question) + ":\n"
								+ errorLabel + "\n"
								+ getString(R.string.continue_anketa));
				afterModalDialog(true);
				if (!doContinue) {
					pageIndex = oldQuestionIndex;
					subIndex = targetSubQuestion;
					return;
				}
			}
		}
		// When editing changed answers through rules, dialog 10 carries the positions.
		// onDialogResult case 10 finishes the move after the user has seen the message.
		if (editing && questionEvaluatedByRule)
			MessageDialog.createMessageWithCode(10,
					R.string.auto_answer_change).withPendingResult(
					new int[] { oldQuestionIndex, targetSubQuestion,
							newQuestionIndex, skipReason.value }).showFrom(this);
		else {
			if (advanceWithQuota(oldQuestionIndex, targetSubQuestion,
					newQuestionIndex))
				checkNextQuestion(skipReason.value);
		}
	}

	/**
	 * The controller's action runs the same path as the Next button.
	 */
	private void initFormHelper() {
		this.answerHelper = new QuestionInputController(this,
				new ActionCallback() {
					@Override
					public void onAction() {
						onNextPressed();
					}
				});
	}

	/**
	 * target is taken before the cell cursor moves, so a later "stay" returns to this cell.
	 * Outside the desktop layout, a stepped question first advances to its next visible cell and
	 * redisplays. The page changes only past the last cell.
	 */
	private void goToNextPage() {
		final int target = this.subIndex;
		if (!Sure.isDesktopInterface() && this.answerCount > 0) {
			Question question = formData.getTemplate().getQuestion(
					questionIndex);
			if (subIndex < answerCount - 1) {
				subIndex++;
				skipHiddenAlternatives();
				if (subIndex < answerCount) {
					checkNextQuestion((short) 0);
					return;
				}
			}
			// A question with flagT asks for a comment first and changes page only when the dialog
			// returns.
			if (question.hasFlagT()) {
				// move only after the comment dialog returns
				showTextFieldDialog(
						getString(R.string.enter_question_text_comment),
						new ResultCallback() {
							@Override
							public void onResult(Activity activity, int questionIndex,
									String value) {
								if (activity != null) {
									((FormActivity) activity)
											.moveToPage(target);
								}
							}
						});
				return;
			}
		}
		moveToPage(target);
	}

	/**
	 * Type 2 only. checkAndNextQuestion passes the trimmed comment text, and its length must fall
	 * within the question's min and max.
	 */
	private boolean checkTextLength(int type, String input) {
		if (type == 2) {
			final Question question = answerHelper.getQuestion();
			final int len = input.length();
			String message = null;
			if (question.getAltMin() != -1
					&& question.getAltMin() > len) {
				message = String
						.format(getString(R.string.need_no_less_length),
								question.getAltMin());
			} else if (question.getAltMax() != -1
					&& question.getAltMax() < len) {
				message = String.format(
						getString(R.string.need_no_more_length),
						question.getAltMax());
			} else
				return true;
			MessageDialog.showMessageText(FormActivity.this, message);
			return false;
		}
		return true;
	}
	
	/**
	 * qCode and sCode are the old page and cell, markerIdx the new page. Quota handling may send
	 * the user back, restoring the old position, or hand saving to the subclass. Otherwise the new
	 * page is selected. Returns false only when a forced redial dialog holds the move.
	 */
	private boolean advanceWithQuota(int qCode, int sCode, int markerIdx) {
		boolean ret = true;

		if (!editing) {
			int markerUsedIdx = markerIdx - 1;
			// A quota chosen earlier is cleared when a question in the passed range is visible.
			// Quotas are reapplied if none is set and the last passed page was shown.
			if (formData.hasQuota() &&
					formData.isQuestionVisible(qCode, markerUsedIdx))
				formData.clearQuota();

			if (!formData.hasQuota() && formData.isQuestionShown(markerUsedIdx)) {
			
				formData.getTemplate().applyQuotas(formData);
				
				if (!Sure.getAppSettings().isResearchOnline()) {
					if (formData.isQuotaUnquoted()) {
						if (!isSentinelCode(markerIdx)) {
							beforeModalDialog();
							
							int mode = MessageDialog.showBlockingChoiceRes(this, "",
									getString(R.string.quota_is_un_quoted), 
									new int[]{R.string.quota_return, R.string.unquoted_save, R.string.unquoted_continue});
							afterModalDialog(true);
							
							// Choice 0 returns to the old position. Choice 1 hands saving to the
							// subclass with onPageChanged(2). Any other choice continues forward.
							if (mode == 0) {
								formData.clearQuota();
								setIndexes(qCode, sCode);
								return true;
							} else if (mode == 1) {
								onPageChanged(2);
								return true;
							}
						}
					} else if (formData.hasQuota()) {
						Quota quota = formData.getTemplate().findQuota(formData.getQuotaOrd());

						// An exceeded quota offers return or save; at a sentinel page the save
						// button does nothing beyond continuing. Whenever the move goes ahead, the
						// chosen quota is announced in a toast.
						if (isQuotaExceeded(formData.getQuotaOrd())) {
							int mode = MessageDialog.showBlockingChoiceRes(this, "", 
									String.format(getString(R.string.quota_usermax_exceeded), quota.getName()), 
									new int[]{R.string.quota_return, 
									isSentinelCode(markerIdx) ? R.string.quota_save_status : R.string.unquoted_save});
							if (mode == 0) {
								formData.clearQuota();
								setIndexes(qCode, sCode);
								return true;
							} else if (mode == 1) {
								if (!isSentinelCode(markerIdx)) {
									onPageChanged(5);
									return true;
								}
							}
						}
						
						Toast.makeText(this,
								String.format(getString(R.string.quota_is_set_to), quota.getName()),
								Toast.LENGTH_SHORT).show();
					}
				}
				
			}												
		} else {

			if (formData.isQuestionVisible(qCode, markerIdx - 1))
				formData.getTemplate().applyQuotas(formData);					
		}
		
		// A page that needs a call while none is running shows dialog 17 with the three positions.
		// Case 17 either selects the page and redials, or restores the old position.
		if (!editing && markerIdx < formData.getTemplate().getQuestionCount() &&
				formData.getCallPhone() != null &&
				!formData.getTemplate().isSelfFillAllowed(markerIdx)) {
			
			if (callCount == 0) {
				
				MessageDialog.createPair(17,
						getString(R.string.force_redial) + "\n"
							+ formData.getCallPhone().toString(),
						getString(R.string.redial), getString(R.string.cancel),
						false).withPendingResult(new Triple<>(qCode, sCode, markerIdx))
						.showFrom(this);
				
				return false;
			}
		}

		selectQuestion(qCode, sCode, markerIdx);
		
		return ret;
	}
	
	/**
	 * Clears the selections, both text fields and the signature. Desktop controllers are reset
	 * too.
	 */
	private void resetInputs() {
		selectedAlternatives.clear();
		selectedCodes.clear();
		
		answerInput.setText("");
		commentInput.setText("");
		
		signatureView.clear();
		
		// Helper selections are cleared only in the desktop interface.
		if (Sure.isDesktopInterface()) {
			if (answerHelper.getQuestion().isType5() && otherTextHelper != null)
				otherTextHelper.clearSelection();			
			else if (answerHelper.isHidden() && answerHelper2 != null)
				answerHelper2.clearSelection();
			else if (answerHelper.getQuestion().isTypeGroup() && matrixTableController != null)						
				matrixTableController.refresh();
		}
	}

	/**
	 * The desktop layout has no menu button. The language and quota plan items are shown only for
	 * new forms with more than one choice, and this is checked each time the menu opens.
	 */
	private void setupOptionsMenu() {
		ImageButton menuBtn = (ImageButton) findViewById(R.id.btn_menu);

		if (Sure.getAppSettings().isDesktopInterface()) {
			menuBtn.setVisibility(View.GONE);
			return;
		}

		Sure.setTouchFeedback(menuBtn);
		optionsMenu = new PopupMenu(this, menuBtn);
		optionsMenu.inflate(R.menu.form);

		optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onOptionsItemSelected(item);
				return false;
			}
		});

		menuBtn.setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				optionsMenu.getMenu().findItem(R.id.action_change_language)
						.setVisible(!editing && formData.getTemplate().getLangList().length > 1);
				optionsMenu.getMenu().findItem(R.id.action_change_quota_plan)
						.setVisible(!editing && formData.getTemplate().getQuotaPlanCount() > 1);
				optionsMenu.show();
			}
		});
	}

	/**
	 * Records the move in history, resets cell stepping and selects the new page.
	 */
	private void selectQuestion(int qCode, int sCode, int markerIdx) {
		answerCount = 0;
		subIndex = 0;
		formData.recordQuestionHistory(qCode, markerIdx);
		pageIndex = markerIdx;
		
		questionIndex = formData.getRotatedQuestion(markerIdx);
	}

	private void clearNoteText() {
		commentInput.setText("");
	}

	private void setupNextButton() {
		ImageButton nextButton = (ImageButton) findViewById(R.id.btn_new_form_next_question);
		nextButton.setOnClickListener(new ViewClickListener() {
			@Override
			public void onViewClick(View v) {
				onNextPressed();
			}
		});

		Sure.setTouchFeedback(nextButton);
	}

	/**
	 * Posted to the UI thread because telephony and SIP callbacks call it.
	 */
	private void updatePhoneIcon(final boolean active) {
		if (phoneIcon != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					phoneIcon.setImageResource(active ?
							R.drawable.phone2 : R.drawable.phone);
				}
			});
		}
	}

	/**
	 * The previous button goes through checkBackTrail. With no questions it is hidden.
	 */
	private void setupPreviousButton() {
		previousButton = (ImageButton) findViewById(R.id.btn_new_form_previous_question);

		if (!formData.getTemplate().getQuestions().isEmpty()) {
			previousButton.setOnClickListener(new ViewClickListener() {
				@Override
				public void onViewClick(View v) {
					FormActivity.this.checkBackTrail();
				}
			});

			Sure.setTouchFeedback(previousButton);
		} else {
			previousButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Desktop controllers drop their bound data before the next question is bound.
	 */
	private void releaseHelpers() {
		if (Sure.isDesktopInterface()) {
			if (answerHelper2 != null)
				answerHelper2.release();
			if (otherTextHelper != null)
				otherTextHelper.release();
			if (searchController != null)
				searchController.reset();
			if (matrixTableController != null)
				matrixTableController.clearAll();
			clearFreeText();
		}
	}

	/**
	 * Reacts only to user edits, since isDirty is set while code writes the field.
	 */
	private void setupAnswerWatcher() {
		TextWatcher watch = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!isDirty)
					resetFormState();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		};
		
		answerInput.addTextChangedListener(watch);
	}

	/**
	 * Going back lands on the last visible cell of the target page.
	 */
	private void selectAndRefresh(int markerIdx) {
		pageIndex = markerIdx;
		questionIndex = formData.getRotatedQuestion(markerIdx);

		goToLastVisibleItem();
	}

	private void clearFreeText() {
		if (altSearchField != null) {
			altSearchField.setText(null);
			altSearchField.clearFocus();
		}
	}

	/**
	 * Swipes are on only for SIP-capable builds in online research. A fling must move more than
	 * 120 px sideways at more than 200 px/s, and less than 250 px vertically. Flings over the
	 * table or the signature are ignored.
	 */
	private void setupSwipeGestures() {
		if (!PreferencesManager.isSipSupported() || !Sure.getAppSettings().isResearchOnline()) return;

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}

				if (isTouchInTable(e1) || isTouchInTable(e2) ||
						isTouchInSignature(e1) || isTouchInSignature(e2)) {
					return false;
				}

				try {
					float diffY = Math.abs(e1.getY() - e2.getY());

					if (diffY > 250) {
						return false;
					}

					if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
						
						// The 300 ms delay lets the fling finish before the page changes.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								onNextPressed();
							}
						}, 300);

						return true;
					}

					if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
						if (previousButton.getVisibility() == View.VISIBLE) {
							
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									FormActivity.this.checkBackTrail();
								}
							}, 300);
						}
						
						return true;
					}
				} catch (Exception ignored) {
				}
				return false;
			}
		});
	}

	private void setIndexes(int qCode, int sCode) {
		pageIndex = qCode;
		subIndex = sCode;
	}

	public static void placeholderHook() {}

	/**
	 * Returns true when an answer is missing, and shows a message when showDialog is set. Desktop
	 * matrix questions check every visible row, and for type 13 every visible cell outside
	 * flag-128 columns. Example: "1||3" reports the second row. Other questions count as missing
	 * when "no answer" is chosen, the signature is empty, or both fields are blank.
	 */
	private boolean validateAnswer(boolean showDialog) {
		boolean errorFound = false;

		if (answerHelper.getQuestion().isTypeGroup() && Sure.isDesktopInterface()) {
			String ans = answerInput.getText().toString();

			SureFormData.HiddenList.HiddenItem di = formData.findHiddenItem(questionIndex);
			Question q = answerHelper.getQuestion();
			Question.Matrix matrix = q.getMatrix();
			int rc = matrix.getRowCount();
			int cc = matrix.getColCount();

			HashSet<Pair<Integer, Integer>> selectedCells = matrixTableController.getSelectedCells();

			String[] rowData = Sure.splitString(ans, "\\|");

			for (int i = 0; i < rc; i++) {
				if (di != null && di.isRowHidden(matrix.getRowOrdinal(i)))
					continue;

				String rowValue = i < rowData.length ? rowData[i].trim() : "";

				if (q.isType13()) {
					String[] colValues = Sure.splitString(i < rowData.length ? rowData[i] : "", " ");

					for (int j = 0; j < cc; j++) {
						if (matrix.isColFlag128(j))
							continue;
						if (di != null && di.isColumnHidden(matrix.getColCode(j)))
							continue;

						if (!selectedCells.contains(new Pair<>(i, j)) &&
								(j >= colValues.length || colValues[j].trim().length() == 0)) {
							errorFound = true;
							if (!showDialog)
								break;

							String rowText = q.hasQuestionFlag8() ? q.getColumnText(j) : q.getRowText(i);
							String colText = q.hasQuestionFlag8() ? q.getRowText(i) : q.getColumnText(j);

							MessageDialog.showMessageText(this, 
									getString(matrix.getColType(j) == 10 ? R.string.need_photo_cell : R.string.need_answer) + ":\n" +
											getString(R.string.matrix_row) + " \"" + rowText + "\" / " +
											getString(R.string.matrix_col) + " \"" + colText + "\"");
							break;
						}
					}

					if (errorFound)
						break;
				} else if (rowValue.length() == 0) {
					errorFound = true;
					if (showDialog) {
						String rowName = answerHelper.getQuestion().hasQuestionFlag8() ?
								getString(R.string.matrix_col) : getString(R.string.matrix_row);
						MessageDialog.showMessageText(this,
								getString(R.string.need_answer) + ":\n" +
								rowName + " \"" + q.getRowText(i) + "\"");
					}
					break;
				}
			}
		} else if ((answerHelper.isExtraOn() && toggleNoAnswer.isChecked()) ||
				(answerHelper.getQuestion().isType12() &&
						Sure.isBitmapEmptyOrEqual(signatureView.get(), signatureView.getBackgroundBitmap())) ||
				(!answerHelper.getQuestion().isType7() &&
						!answerHelper.getQuestion().isType12() &&
						answerInput.getText().toString().trim().length() == 0 &&
						commentInput.getText().toString().trim().length() == 0)) {
			errorFound = true;
			if (showDialog)
				MessageDialog.showMessage(this, R.string.need_answer);
		}
		return errorFound;
	}

	/**
	 * Sets the yes, no and no-answer toggles from the stored value: 1 for yes, 2 for no, anything
	 * else for no-answer. When the status flag is set and an answer exists, the other two toggles
	 * are disabled so the choice cannot change. The depth counter keeps the listener from reading
	 * these changes as input.
	 */
	private void refreshToggles() {
		boolean isCheckbox = answerHelper.getQuestion().isType7();
		Answer answer = formData.getAnswer(questionIndex);
		boolean isQuotaOff;

		if (!Sure.isDesktopInterface() && answerHelper.getQuestion().isType13()) {
			Question.Matrix matrix = answerHelper.getQuestion().getMatrix();
			isCheckbox = matrix.isColType0(activeRowIndex);
			isQuotaOff = formData.isAnswerPartial(questionIndex, matrix.getRowOrdinal(answerIndex), matrix.getColCode(activeRowIndex));
		} else {
			isQuotaOff = formData.isNoQuotaStatus(questionIndex);
		}

		if (isCheckbox) {
			checkChangeDepth++;
			int ans = answerHelper.getQuestion().isType13() ?
					answer.getColYesNoAnswer(answerIndex, activeRowIndex) : answer.getAltAnsw();

			if (ans != 1 && ans != 2)
				isQuotaOff = false;

			toggleButton.setEnabled(!isQuotaOff);
			noButton.setEnabled(!isQuotaOff);
			toggleNoAnswer.setEnabled(!isQuotaOff);

			if (ans == 1) {
				toggleButton.setChecked(true);
				toggleButton.setEnabled(true);
			} else if (ans == 2) {
				noButton.setChecked(true);
				noButton.setEnabled(true);
			} else {
				toggleNoAnswer.setChecked(true);
				toggleNoAnswer.setEnabled(true);
			}
			checkChangeDepth--;
		}
	}

	/**
	 * Compares raw screen coordinates with the table's visible rectangle on screen.
	 */
	private boolean isTouchInTable(MotionEvent e) {
		if (tableView != null && tableView.isShown()) {
			Rect bounds = new Rect();
			tableView.getGlobalVisibleRect(bounds);
			return bounds.contains((int) e.getRawX(), (int) e.getRawY());
		}
		return false;
	}

	/**
	 * Type 1 only. The field must be empty or hold one visible, allowed alternative code.
	 * clearMedia deletes the question's media when the field is empty or the alternative lacks
	 * flag 256.
	 */
	private boolean applyNumericAnswer(boolean clearMedia) {
		if (answerHelper.getQuestion().isType1()) {
			selectedAlternatives.clear();
			selectedCodes.clear();
			alternativeText.setText("");

			if (answerInput.getText().toString().length() == 0) {
				if (clearMedia) {
					formData.deleteMediaFiles(questionIndex, (short) 0, (short) 0);
				}
				return true;
			}

			try {
				int code = Integer.parseInt(answerInput.getText().toString());
				Question.Alternative alt = answerHelper.getQuestion().getAlternatives().findByCode(code);
				SureFormData.HiddenList.HiddenItem di = formData.findHiddenItem(questionIndex);

				if (di != null && di.isAltHidden(alt.getCode()))
					return false;
				if (alt.isFlag2() && Sure.getAppSettings().getFillinMode() == 2)
					return false;

				if (alternativeText.getVisibility() == View.VISIBLE)
					alternativeText.setText(answerHelper.getQuestion().hasFlagH() ?
							Sure.parseAnswerHtml(alt.getText(), imageGetter, null) : alt.getText());

				selectedCodes.add(alt.getOrd());
				selectedAlternatives.add(alt);

				if (!alt.isFlag256() && clearMedia) {
					formData.deleteMediaFiles(questionIndex, (short) 0, (short) 0);
				}
			} catch (Exception ignored) {
				return false;
			}
		}
		return true;
	}

	private boolean isTouchInSignature(MotionEvent e) {
		if (signatureView != null && signatureView.isShown()) {
			Rect bounds = new Rect();
			signatureView.getGlobalVisibleRect(bounds);
			return bounds.contains((int) e.getRawX(), (int) e.getRawY());
		}
		return false;
	}

	private void noOpSignatureHook(boolean disable) {
	}

	/**
	 * Asks for the SMS code sent during phone verification. A number goes to confirmSmsCode. A
	 * non-number or cancel reports result 0, which case 11 of onDialogResult ignores.
	 */
	private void promptForNumber(final String code) {
		ViewResultListener save = new ViewResultListener() {
			@Override
			public void onViewResult(Activity act, View sender) {
				EditText ev = (EditText) sender;
				String num = ev.getText().toString();

				try {
					int tstInt = Integer.valueOf(num);
					confirmSmsCode(code, tstInt);
				} catch (NumberFormatException e) {
					((FormActivity) act).onDialogResult(11, 0, code);
				}
			}
		};

		ResultCallback cancel = new ResultCallback() {
			@Override
			public void onResult(Activity act, int arg1, String arg2) {
				((FormActivity) act).onDialogResult(11, 0, code);
			}
		};

		scheduleAutoSave();
		TextInputDialog dlg = new TextInputDialog(R.layout.set_text_field, 1);
		dlg.setTitle(R.string.incust_sms_code);
		dlg.setDefaultValue("");
		dlg.setInputType(InputType.TYPE_CLASS_NUMBER);
		dlg.setViewListener(save, cancel);
		dlg.showInActivity(this);
	}

	/**
	 * True for exactly two fixed page values. advanceWithQuota treats them differently when a
	 * quota is full.
	 */
	private boolean isSentinelCode(int code) {
		return (code == 5999 || code == 6000);
	}

	/**
	 * fv tells setSignature that no template attachment lies under the signature.
	 */
	private void saveSignatureAnswer(Bitmap sig, Bitmap bg) {
		Answer answer = formData.getAnswer(questionIndex);

		String fn = signatureView.getBackFilename();
		boolean fv = formData.getTemplate().getQuestion(questionIndex).getSignatureAttachIndex() == -1;

		answer.setSignature(sig, bg, fn, formData.getUniqId(), questionIndex, fv);

		if (!editing)
			formData.getAnswer(questionIndex).setAnswerFlag(callCount > 1);
	}

    /**
     * Builds the views and listeners once; the early return when scrollView is already bound makes
     * later calls do nothing. The layout file depends on the desktop setting, and views that exist
     * only in the other layout stay null.
     */
    @SuppressLint("NewApi")
    private void initLayout(Bundle savedInstanceState) {
        savedState = null;
        if (scrollView != null)
            return;

        setContentView(!Sure.isDesktopInterface() ?
                R.layout.new_form_new_new : R.layout.new_form_new_new_tablet);

        if (Sure.getAppSettings().isResearchOnline()) {
            Sure.startKioskMode(this);
        }

        //Initiate all controls and set listeners
        initFormHelper();
        setupNextButton();
        setupPreviousButton();
        setupCloseButton();
        setupSelectButton();
        setupSwipeGestures();
        setupOptionsMenu();

        scrollView = (ScrollView) findViewById(!Sure.isDesktopInterface() ? R.id.sv_new_form_main_scroll_view : R.id.ll_new_scroll_form_main);
        titleView = (TextView) findViewById(R.id.tv_new_form_question);
        commentView = (TextView) findViewById(R.id.tv_new_form_question_comment);
        // The web views are bound only for online research, and other code checks them for null.
        if (Sure.getAppSettings().isOnlineResearch()) {
            questionWebView = (WebView) findViewById(R.id.tv_new_form_question_web);
            bottomWebView = (WebView) findViewById(R.id.tv_new_form_question_comment_web);
        }
        // These two views are bound only for the non-desktop layout. Otherwise they stay null,
        // which is why hintView is null-checked before its text size is read.
        if (!Sure.isDesktopInterface()) {
            hintView = (TextView) findViewById(R.id.tv_new_form_subquestion);
            footerView = (TextView) findViewById(R.id.tv_new_form_subsubquestion);
        }
        counterView = (TextView) findViewById(R.id.tv_new_form_question_number);
        counterView.setText(Sure.getAppLabel());
        progressBar = (ProgressBar) findViewById(R.id.pgr_progress);
        answerLayout2 = (LinearLayout) findViewById(R.id.ll_new_form_answer);

        alternativeText = (TextView) findViewById(R.id.tv_new_form_answer_radio_rezult);
        statusView = (TextView) findViewById(R.id.tv_new_form_answer_word);
        answerInput = (EditText) findViewById(R.id.et_new_form_answer_txt);
        commentInput = (EditText) findViewById(R.id.et_new_form_answer_comment);
        photoView = (ImageView) findViewById(R.id.tv_new_form_microphone_icon);
        TextWatcher inputListener;
        // In online research any text change counts as user activity, which restarts the kiosk
        // timer.
        if (Sure.getAppSettings().isResearchOnline()) {
            inputListener = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    FormActivity.this.onUserInteraction();
                }
            };
            answerInput.addTextChangedListener(inputListener);
            commentInput.addTextChangedListener(inputListener);
        } else {
            inputListener = null;
        }
        ImageView backIconView = (ImageView) findViewById(R.id.img_logo);
        if (formData.getTemplate().getLogoDrawable() != null) {
            // The logo is scaled to the previous button's height. Example: a 48 px button and a 96
            // px logo give factor 0.5.
            Drawable wantedResource = previousButton.getDrawable();
            Drawable newResource = formData.getTemplate().getLogoDrawable();
            backIconView.setImageDrawable(Sure.scaleDrawable(newResource, (float)wantedResource.getIntrinsicHeight() / (float) newResource.getIntrinsicHeight()));
        } else {
            backIconView.setVisibility(View.INVISIBLE);
        }

        if (!Sure.getAppSettings().isResearchOnline()) {
            backIconView.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    showFormInfo();
                }
            });
        }

        if (Sure.getAppSettings().isDesktopInterface() && !Sure.getAppSettings().isResearchOnline()) {
            quotaPlanButton = (ImageButton) findViewById(R.id.tv_new_quotaplan_icon);
            if (formData.getTemplate().getQuotaPlanCount() > 1) {
                quotaPlanButton.setVisibility(View.VISIBLE);
                quotaPlanButton.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        showQuotaPlanDialog();
                    }
                });
            }
            Sure.setTouchFeedback(quotaPlanButton);
        }
        backButton = (ImageButton) findViewById(R.id.bt_new_form_answer_barcode);
        backButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                attachInputField(commentInput);
            }
        });
        toggleButton = (ToggleButton) findViewById(R.id.bt_new_form_rb_yn_yes);
        noButton = (ToggleButton) findViewById(R.id.bt_new_form_rb_yn_no);
        toggleNoAnswer = (ToggleButton) findViewById(R.id.bt_new_form_rb_yn_no_answer);
        // With auto-next in the desktop layout, tapping yes or no also advances.
        if (Sure.isDesktopInterface() && Sure.getAppSettings().shouldAutoNext()) {
            ViewClickListener buttonListener = new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    onNextPressed();
                }
            };
            toggleButton.setOnClickListener(buttonListener);
            noButton.setOnClickListener(buttonListener);
        }

        buttonRowOne = (LinearLayout) findViewById(R.id.ll_new_form_answer_radio_rezult);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_new_form_yn);
        commentLayout = (LinearLayout) findViewById(R.id.ll_new_form_answer_comment);
        bottomContainer = (LinearLayout) findViewById(R.id.ll_new_form_question);
        headerLayout = (LinearLayout) findViewById(R.id.ll_new_form_header);
        footerLayout = (LinearLayout) findViewById(R.id.ll_new_form_footer);
        dateContainer = (LinearLayout) findViewById(R.id.ll_new_form_answer_date);
        datePicker = (DatePicker) findViewById(R.id.dt_new_form_answer_date);
        // The picker starts at today. Its range is then limited to 1582-01-01 through 2100-01-01.
        Calendar minDate = Calendar.getInstance();
        datePicker.init(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH), null);
        minDate.set(1582, Calendar.JANUARY, 1);
        datePicker.setMinDate(minDate.getTimeInMillis());
        minDate.set(2100, Calendar.JANUARY, 1);
        datePicker.setMaxDate(minDate.getTimeInMillis());
        cancelLayout = (LinearLayout) findViewById(R.id.ll_new_form_answer_time);
        timePicker = (TimePicker) findViewById(R.id.dt_new_form_answer_time);
        timePicker.setIs24HourView(true);
        initPickerListeners();
        ////Signature view
        bottomLayout2 = (LinearLayout) findViewById(R.id.ll_new_form_signature);
        signatureView = (SignatureView) findViewById(R.id.signature_view);
        ((Button) findViewById(R.id.bt_signature_clear)).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                signatureView.clear();
            }
        });
        //Format text answers
        imageGetter = new HtmlImageGetter(formData.getTemplate().getFolderPath());
        if (Sure.isDesktopInterface()) {
            //Layouts visibilities and click listeners
            answerLayout = (LinearLayout) findViewById(R.id.ll_new_form_list);
            choiceContainerTwo = (LinearLayout) findViewById(R.id.ll_new_form_radio_list);
            checkBoxListLayout = (LinearLayout) findViewById(R.id.ll_new_form_check_box_list);
            choiceContainerFour = (LinearLayout) findViewById(R.id.ll_new_form_code_table_list);
            if (!Sure.getAppSettings().isResearchOnline()) {
                actionLayout = (LinearLayout) findViewById(R.id.ll_alt_search);
                if (actionLayout != null) {
                    //Search code by value and list of it`s results
                    altSearchField = (EditText) findViewById(R.id.et_new_form_alt_search);
                    altSearchField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (!isDirty) {
                                FormActivity.this.submitTextAnswer();
                            }
                        }
                    });
                    altSearchClearButton = (ImageButton) findViewById(R.id.btn_new_form_alt_search_clear);
                    altSearchClearButton.setOnClickListener(new ViewClickListener() {
                        @Override
                        public void onViewClick(View view) {
                            clearFreeText();
                        }
                    });
                    altSearchIconButton = (ImageButton) findViewById(R.id.tv_new_form_search_icon);
                    final ImageButton altSearchBarButton = (ImageButton) findViewById(R.id.bt_new_form_alt_search_barcode);
                    altSearchIconButton.setOnClickListener(new ViewClickListener() {
                        @Override
                        public void onViewClick(View view) {
                            FormActivity.this.toggleSearchPanel();
                        }
                    });
                    altSearchBarButton.setOnClickListener(new ViewClickListener() {
                        @Override
                        public void onViewClick(View view) {
                            attachInputField(altSearchField);
                        }
                    });
                }
            }
            commentIconButton = (ImageButton) findViewById(R.id.tv_new_form_comment_icon);
            commentIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerHelper.setButtonsVisibility(answerHelper.getButtonsVisibility() == View.GONE ?
                            View.VISIBLE : View.GONE);
                }
            });
            clearButton = (ImageButton) findViewById(R.id.tv_new_form_photo_icon);
            clearButton.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    showPhotoList((short) 0, (short) 0);
                }
            });
            final ListView listKeyVal = (ListView) findViewById(R.id.lv_radio_list);
            final ListView checkBoxList = (ListView) findViewById(R.id.lv_check_box_list);
            listKeyVal.setFocusable(false);
            checkBoxList.setFocusable(false);
            answerHelper2 = new AlternativeListController2(this, listKeyVal, imageGetter);
            otherTextHelper = new AlternativeListController(this, checkBoxList, imageGetter, barcodeIntegrator);
            //Prepare for entering code by value
            codeInput = (EditText) findViewById(R.id.et_sizer_list_key);
            codeConfirmInput = (EditText) findViewById(R.id.et_sizer_list_val);
            if (Sure.getAppSettings().isResearchOnline()) {
                codeInput.addTextChangedListener(inputListener);
                codeConfirmInput.addTextChangedListener(inputListener);
            }
            cancelButton = (Button) findViewById(R.id.btn_sizer_list_key_sort);
            confirmButton = (Button) findViewById(R.id.btn_sizer_list_val_sort);
            backImageButton = (ImageButton) findViewById(R.id.bt_sizer_list_key_barcode);
            backImageButton.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    attachInputField(codeInput);
                }
            });
            btnNext = (ImageButton) findViewById(R.id.bt_sizer_list_val_barcode);
            btnNext.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    attachInputField(codeConfirmInput);
                }
            });
            int sortStyle = 0;
            if (savedInstanceState != null) {
                sortStyle = savedInstanceState.getInt(SIZER_SORT_STYLE_KEY);
            }
            final ListView sizerCodes = (ListView) findViewById(R.id.lv_sizer_strings_list);
            searchController = new SearchController(this, sizerCodes, codeInput, codeConfirmInput, cancelButton, confirmButton, sortStyle);
            tableView = (TableFixHeaders) findViewById(R.id.grid_matrix);
            matrixTableController = new MatrixTableController(this, tableView);

            // Touches on the scroll view let it intercept again from the nested lists and, in pro
            // builds, from the table.
            if (PreferencesManager.isTrialBuild()) {
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        listKeyVal.getParent().requestDisallowInterceptTouchEvent(false);
                        checkBoxList.getParent().requestDisallowInterceptTouchEvent(false);
                        sizerCodes.getParent().requestDisallowInterceptTouchEvent(false);
                        if (PreferencesManager.isProEnabled()) {
                            tableView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        return false;
                    }
                });
            } else if (PreferencesManager.isProEnabled()) {
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        tableView.getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                });
            }
        }
        setupToggleIcons();
        setupInputListeners();
        bindClearButtons();

        // Outside the desktop layout, several of these views are null: the list layouts, the
        // table, the search panel, and the comment and photo icons.
        answerHelper.bindViews(submitButton, statusView, answerInput, commentInput, answerLayout2,
                buttonRowOne, bottomLayout, commentLayout, answerLayout, choiceContainerTwo,
                checkBoxListLayout, choiceContainerFour, tableView, actionLayout,
                bottomLayout2, btnClearAnswer, dateContainer, cancelLayout, backButton,
                commentIconButton, clearButton);

        //Initialize base text sizes
        questionTextSize = titleView.getTextSize();
        // Base sizes are read before updateTextSizes adds the font delta to them.
        webTextSize = commentView.getTextSize();
        answerTextSize = answerInput.getTextSize();
        basePinSize = commentInput.getTextSize();
        baseHintSize = statusView.getTextSize();
        baseStatusSize = alternativeText.getTextSize();
        if (codeInput != null) {
            baseEditSize = codeInput.getTextSize();
            baseButtonSize = cancelButton.getTextSize();
        }
        if (hintView != null) {
            baseFooterSize = hintView.getTextSize();
        }

        updateTextSizes();
        if (!editing) {
            if (Sure.getAppSettings().isDesktopInterface() && formData.getTemplate().getLangList().length > 1) {
                ImageButton langIcon = (ImageButton) findViewById(R.id.tv_new_form_lang_icon);
                langIcon.setVisibility(View.VISIBLE);
                langIcon.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        showLanguageDialog();
                    }
                });
                Sure.setTouchFeedback(langIcon);
            }
        }
        if (Sure.getAppSettings().isDesktopInterface() && !Sure.getAppSettings().isResearchOnline()) {
            ImageButton fontSizeIcon = (ImageButton) findViewById(R.id.tv_new_form_fontsize_icon);
            fontSizeIcon.setVisibility(View.VISIBLE);
            fontSizeIcon.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    showFontSizeDialog();
                }
            });
            Sure.setTouchFeedback(fontSizeIcon);
        }
        phoneIcon = (ImageView) findViewById(R.id.tv_new_form_phone_icon);
        if (phoneIcon != null) {
            // New forms show the phone icon when the template has a phone header or list. Edited
            // forms show it only when a phone was called. A tap with no call offers redial. A
            // cellular call before Android Q has its recording stopped, and the call is ended if
            // it had connected.
            if ((!editing || formData.getCallPhone() != null) && (editing || formData.getTemplate().getHeader().isPhone() || formData.getTemplate().isPhoneListExist())) {
                phoneIcon.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        if (callCount == 0) {
                            showRedialDialog(false);
                        } else if (!Sure.getAppSettings().isUseSip() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            finishCallRecording(false);
                        }
                    }
                });
            } else {
                phoneIcon.setVisibility(View.GONE);
            }
            Sure.setTouchFeedback(phoneIcon);
        }

        progressBar.setMax(formData.getTemplate().getQuestionCount());
        //Show current question
        showCurrentQuestion();
        setupAnswerWatcher();
        if (savedInstanceState != null) {
            if (actionLayout != null && savedInstanceState.getBoolean(SEARCH_ALTS_LAYOUT_VISIBILITY_KEY, false)) {
                toggleSearchPanel();
            }
        }
        if (!answerHelper.isKeyboardShown()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A new, non-restored form of header type 1 starts by choosing a phone: from the list if
        // it has entries, by manual entry, or with dialog 8, which closes the form. A refill with
        // a stored phone offers redial instead.
        if (!editing && savedInstanceState == null) {
            if (!refill) {
                if (formData.getTemplate().getHeader().getType() == 1) {
                    if (formData.getTemplate().isPhoneListExist() && !formData.getTemplate().isPhoneListEmpty(true)) {
                        showPhoneChoiceDialog();
                    } else if (formData.getTemplate().getHeader().isPhone()) {
                        askPhoneNumber(null, 1);
                    } else {
                        MessageDialog.createMessageWithCode(8, R.string.no_phones_left).showFrom(this);
                    }
                }
            } else if (formData.getCallPhone() != null) {
                showRedialDialog(true);
            }
        }
        if (Sure.getAppSettings().isResearchOnline()) {
            if (savedInstanceState == null) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            OnlineResearchUtils.attach(this);
        }
    }

    /**
     * Returns true, after showing a message, when a required question photo is missing. Types 1
     * and 14, and optional photos, are exempt.
     */
    private boolean checkQuestionPhoto() {
        if (!answerHelper.getQuestion().isPhotoOptional() && !answerHelper.getQuestion().isType1() &&
                !answerHelper.getQuestion().isType14() && answerHelper.getQuestion().hasFlagUpperF() &&
                !formData.hasMediaFile(questionIndex)) {
            MessageDialog.showMessage(this, R.string.enter_question_photo);
            return true;
        }
        return false;
    }

    /**
     * Hand-off for opening an existing form; initForm consumes it.
     */
    public static void setForms(SureFormData mainForm, SureFormData backupForm, int formIndex) {
        tmtData = null;
        currentForm = mainForm;
        backupFormData = backupForm;
        activeFormIndex = formIndex;
    }

    /**
     * Tagged so onCreate can find the dialog after recreation and rehook cancelListener.
     */
    private void showCallDialog(Phone phone) {
        callDialog = ProgressDialogFragment.create(null, false, false, null);
        callDialog.setIndeterminate2(true);
        callDialog.setMessage2(Sure.getStringRes(R.string.calling) + phone);
        callDialog.setCancelableAndHideCancel(false, false);
        callDialog.setOnCancelListener(cancelListener);
        callDialog.setButtonResId(R.string.cancel);
        callDialog.showWithTag(this, "callDialog");
    }

    /**
     * set with pickup data
     */
    public static void setPickupData(TmtData template, String phoneNumber, int counter, String answerText) {
        // currentForm and backupFormData are cleared so that initForm creates a new form from this template.
        tmtData = template;
        currentForm = null;
        backupFormData = null;
        lastPhoneNumber = phoneNumber;
        pendingCounter = counter;
        lastAnswerText = answerText;
    }

    /**
     * Edits the page's comment, stores it directly on the answer, then runs callback.
     */
    private void showTextFieldDialog(final CharSequence title, final ResultCallback callback) {
        String comment = formData.getAnswer(pageIndex).getComment();

        TextInputDialog dlg = new TextInputDialog(R.layout.set_text_field, android.text.InputType.TYPE_CLASS_TEXT);
        dlg.setDefaultValue(comment);
        dlg.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        dlg.setTitle(title);
        dlg.setViewListener(new ViewResultListener() {
            @Override
            public void onViewResult(Activity activity, View view) {
                String ss = ((EditText) view).getText().toString();
                formData.getAnswer(pageIndex).setComment(ss);
                if (callback != null)
                    callback.onResult(activity, 0, null);
            }
        }, null);
        dlg.showInActivity(this);
    }

    /**
     * scroll to top
     */
    private void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    /**
     * The search panel is hidden for each new question. Its icon shows only for types 1 and 5, and
     * not in online research.
     */
    private void updateActionButtons() {
        if (actionLayout == null)
            return;

        actionLayout.setVisibility(View.GONE);

        if (Sure.getAppSettings().isResearchOnline())
            return;

        if (answerHelper.getQuestion().getType() == 5 || answerHelper.getQuestion().getType() == 1)
            altSearchIconButton.setVisibility(View.VISIBLE);
        else
            altSearchIconButton.setVisibility(View.GONE);
    }

    /**
     * Manual phone entry. The prompt fixes a "+" prefix and shows a given number without it.
     * Entries shorter than 5 characters, "+" included, reopen the prompt. A stop-listed or busy
     * number shows dialog 7 or 16, which either come back here or dial. On cancel,
     * skipVerification 1 closes the form and 2 returns to the phone list.
     */
    private void askPhoneNumber(String phoneNumber, final int skipVerification) {
        final String phoneTxt = (phoneNumber != null && phoneNumber.length() > 0 && phoneNumber.startsWith("+")) ? phoneNumber.substring(1) : "";

        TextInputDialog dlg = new TextInputDialog(R.layout.set_prefixed_text_field, android.text.InputType.TYPE_CLASS_TEXT);
        dlg.setTitle(R.string.phone);
        dlg.setDefaultValue(phoneTxt);
        dlg.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        dlg.setPrefix2("+");
        dlg.setViewListener(new ViewResultListener() {
            @Override
            public void onViewResult(Activity act, View view) {
                String ss = ((EditText) view).getText().toString();
                ss = "+" + ss;
                if (act == null)
                    return;
                if (ss.length() < 5) {
                    ((FormActivity) act).askPhoneNumber(ss, skipVerification);
                } else {
                    FormActivity frm = (FormActivity) act;
                    TmtData tm = frm.formData.getTemplate();
                    if (tm.isStopPhone(ss)) {
                        MessageDialog.createMessageWithTitle(7, FormActivity.this.getString(R.string.phone_used) + ": " + ss).withPendingResult(new Pair<>(ss, skipVerification)).showFrom(act);
                    } else {
                        Phone phone = tm.findPhone(ss);
                        if (phone != null && phone.isInUse()) {
                            MessageDialog d;
                            if (tm.getHeader().isAllowRedialManual())
                                d = MessageDialog.createYesNo(16, FormActivity.this.getString(R.string.phone_used_allow) + ": " + ss);
                            else
                                d = MessageDialog.createMessageWithTitle(7, FormActivity.this.getString(R.string.phone_used) + ": " + ss);
                            d.withPendingResult(new Pair<>(ss, skipVerification)).showFrom(act);
                        } else
                            frm.dialNumber(new Phone(ss));
                    }
                }
            }
        }, new ResultCallback() {
            @Override
            public void onResult(Activity act, int tag, String value) {
                if (act != null)
                    ((FormActivity) act).handleCallResult(skipVerification);
            }
        });
        dlg.showInActivity(this);
    }

    /**
     * Wraps body in a page with the icon font and, unless standard fonts are chosen, the custom
     * font family. <icon> tags become spans. The template folder is the base URL, so relative
     * images load.
     */
    private void loadHtmlContent(WebView webView, String body) {
        boolean stdFont = Sure.getAppSettings().isStdFont();
        String html = "<html><head><style type=\"text/css\">" +
                "@font-face {font-family: FontIcon; src: url(\"file:///android_asset/fonts/fontawesome-webfont.ttf\")} .icon{font-family: FontIcon}";
        if (!stdFont) {
            html += " @font-face {font-family: FontDef; src: url(\"file:///android_asset/fonts/GothamPro.ttf\");} ";
            html += " @font-face {font-family: FontDef; src: url(\"file:///android_asset/fonts/GothamPro-Bold.ttf\"); font-weight: bold;} ";
            html += " @font-face {font-family: FontDef; src: url(\"file:///android_asset/fonts/GothamPro-BoldItalic.ttf\"); font-weight: bold; font-style: italic;} ";
            html += " @font-face {font-family: FontDef; src: url(\"file:///android_asset/fonts/GothamPro-Italic.ttf\"); font-style: italic;} ";
            html += " body {font-family: FontDef}";
        }
        html += "</style></head><body>" + body.replace("<icon>", "<span class=\"icon\">").replace("</icon>", "</span>") + "</body></html>";

        webView.loadDataWithBaseURL("file:///" + formData.getTemplate().getFolderPath(), html, "text/html", "utf-8", null);
    }

    /**
     * 1 closes the form as cancelled, 2 returns to the phone choice, and other values do nothing.
     */
    private void handleCallResult(int skipVerification) {
        if (skipVerification == 1)
            closeFormCommand.onResult(this, 0, null);
        else if (skipVerification == 2)
            showPhoneChoiceDialog();
    }

    /**
     * Type 7 only. The field must be empty, "1" or "2", and a non-empty value becomes a synthetic
     * alternative with that code.
     */
    private boolean parseAnswerInput() {
        if (answerHelper.getQuestion().isType7()) {
            selectedAlternatives.clear();
            selectedCodes.clear();
            alternativeText.setText("");
            if (answerInput.getText().toString().length() == 0) {
                return true;
            }
            try {
                short intValue = Short.parseShort(answerInput.getText().toString());
                if (intValue == 1 || intValue == 2) {
                    selectedCodes.add(Short.valueOf(intValue));
                    selectedAlternatives.add(new Question.Alternative(intValue, intValue, new String[0]));
                } else
                    return false;
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * In the desktop layout, binds the list, search or table that fits the question type to the
     * stored answer. The table also takes over otherTexts.
     */
    private void saveAnswerInline() {
        // Rebinds the controller that matches the question type, only in the desktop interface.
        if (Sure.isDesktopInterface()) {
            Answer ans = formData.getAnswer(pageIndex);

            if (answerHelper.getQuestion().isType1() && answerHelper2 != null) {
                answerHelper2.load(answerHelper.getQuestion(), ans.getAltRotationList(), formData.findHiddenItem(pageIndex), formData.getAutoAnswers(pageIndex), putStringCommand, selectedCodes, pageIndex);

            } else if (answerHelper.getQuestion().isType5() && otherTextHelper != null) {
                otherTextHelper.bind(answerHelper.getQuestion(), ans.getAltRotationList(), formData.findHiddenItem(pageIndex), formData.getAutoAnswers(pageIndex), putStringCommand, selectedCodes, formData.getAnswer(pageIndex).ensureOtherTextList(), pageIndex);

            } else if (answerHelper.getQuestion().isTypeAtLeast20() && searchController != null) {
                searchController.init(answerHelper.getQuestion().getCls(), putStringCommand, answerInput.getText().toString());

            } else if (answerHelper.getQuestion().isTypeGroup() && matrixTableController != null) {
                matrixTableController.setup(formData.getTemplate(), pageIndex, ans.getRowRotationList(), ans.getColRotationList(), ans.getColAltRotationList(), formData.findHiddenItem(pageIndex), formData.getAutoAnswers(pageIndex), putStringCommand, answerInput.getText().toString(), otherTexts);
                otherTexts = matrixTableController.getOtherTexts();
            }
        }
    }

    /**
     * Each step checks its own question type or mode first, so only the parser that fits the
     * current question changes state.
     */
    private void resetFormState() {
        parseAnswerInput();
        applyNumericAnswer(false);
        checkAndStoreAnswer(false, false);
        showEnteredNumber();
        applyTextAnswer(false);
        applyTextSelection();
        updateInputType();
    }

    /**
     * Turns the toggles into answer text. Type 13 writes "1" for yes and "0" for no. Other types
     * map yes to alternative 0 and no to alternative 1 and write that alternative's code, with
     * isDirty set around setText so the watcher does not fire. Returns false when nothing is
     * chosen.
     */
    private boolean readChoiceInput() {
        if (answerHelper.isExtraOn()) {
            selectedAlternatives.clear();
            try {
                int k = -1;
                if (toggleButton.isChecked())
                    k = answerHelper.getQuestion().isType13() ? 1 : 0;
                else if (noButton.isChecked())
                    k = answerHelper.getQuestion().isType13() ? 0 : 1;

                if (answerHelper.getQuestion().isType13()) {
                    answerInput.setText(k != -1 ? String.valueOf(k) : "");
                } else {
                    if (k == -1) {
                        // isDirty marks the text change as coming from code. It must be reset
                        // right after setText.
                        isDirty = true;
                        answerInput.setText("");
                        isDirty = false;
                        return false;
                    }
                    Question.Alternative a = answerHelper.getQuestion().getAlternatives().get(k);
                    selectedAlternatives.add(a);
                    isDirty = true;
                    answerInput.setText(String.valueOf(a.getCode()));
                    isDirty = false;
                }
            } catch (Exception ex) {
                selectedAlternatives.clear();
                return false; // error in input
            }
            return true; // success
        }
        return false;
    }

    /**
     * Moves subIndex forward past hidden rows, and for non-13 types past rows whose alternative is
     * already set. For type 13 it then skips hidden or answered columns; finishing a row restarts
     * the search at the next row. Example: group size 3, subIndex 4 in a hidden row moves to 6.
     */
    private void skipHiddenAlternatives() {
        Question qq = formData.getTemplate().getQuestion(pageIndex);
        Answer answer = formData.getAnswer(pageIndex);
        while (true) {
            short rowCode = -1;
            while (subIndex < answerCount) {
                rowCode = qq.getMatrix().getRowOrdinal(answer.getRowRotation(subIndex / answerGroupSize));
                if (formData.isRowHidden(pageIndex, rowCode) || (!qq.isType13() && formData.isAltSelected(pageIndex, rowCode)))
                    subIndex += answerGroupSize - subIndex % answerGroupSize;
                else
                    break;
            }
            if (!qq.isType13())
                break;
            boolean ok = true;
            while (subIndex < answerCount) {
                short colCode = qq.getMatrix().getColCode(answer.getColRotation(subIndex % answerGroupSize));
                if (!formData.isColumnHidden(pageIndex, colCode) && !formData.isAnswerSelected(pageIndex, rowCode, colCode))
                    break;
                if (++subIndex % answerGroupSize == 0) {
                    // row is over: go on with the next row
                    ok = false;
                    break;
                }
            }
            if (ok)
                return;
        }
    }

    /**
     * check answer and go to the next question
     */
    private void checkAndNextQuestion() {
        // Order of work: read the toggles, run every validator in turn (each shows its own message
        // and the chain stops at the first failure), save, drop the page's pending media, then
        // either verify a changed phone or change page.
        if (questionIndex >= formData.getTemplate().getQuestionCount())
            return;

        readChoiceInput();

        byte qt = answerHelper.getQuestion().getType();
        String answer = "";

        // Type 14 is validated and saved with an empty answer string.
        if (qt != 14)
            answer = answerInput.getText().toString();

        String otherText = commentInput.getText().toString().trim();
        if ((!checkRequiredComments(qt, true) || !validateInteger(qt, answer) || !validateDecimal(qt, answer) || !validateInput(qt, answer) || !acceptText(qt, answer) || !checkTextLength(qt, otherText) || !validateDate(qt, answer) || !checkTimeValue(qt, answer)))
            return;

        answerHelper.hideKeyboardAll();

        if (answerHelper.getQuestion().isNumericGroupType())
            saveAnswer(answer, otherText);
        else if (answerHelper.getQuestion().isType12())
            saveSignatureAnswer(signatureView.get(), signatureView.getBackgroundBitmap());
        else
            saveAnswerValue(answer, otherText, selectedAlternatives);

        formData.removeMediaForQuestion(pageIndex);

        if (!editing && answerHelper.getQuestion().isType2FlagDI() && formData.getTemplate().isInCustVerify() && otherText.length() > 0 && formData.isInCustPhoneChanged(otherText))
            startPhoneVerification(otherText);
        else
            goToNextPage();
    }

    /**
     * create a new form or take the pending one
     */
    private void initForm() {
        // Consumes the static pickup data once. A null currentForm starts a new form from tmtData; a non-null currentForm
        // is reused as is. The fields are cleared afterwards so a later activity cannot pick them
        // up again; lastPhoneNumber is kept.
        FileLogger.logInfoToFile("SureForm", "pickUpForm: '" + (tmtData != null ? tmtData.getTemplateName() : "") + (backupFormData != null ? "' - editing" : "' - new"));
        formData = currentForm == null
                ? new SureFormData(tmtData, System.currentTimeMillis(), Sure.getAppSettings().getCurrentUser(), lastPhoneNumber, -1, pendingCounter, lastAnswerText, false)
                : currentForm;
        lastFormData = backupFormData;
        tmtData = null;
        currentForm = null;
        backupFormData = null;
        pendingCounter = 0;
        lastAnswerText = null;
        refill = activeFormIndex != 0;
        FileLogger.logInfoToFile("SureForm", "Anketa ID: " + formData.getUniqId());
        // An index above 1 resumes at the last answered page.
        if (activeFormIndex > 1) {
            pageIndex = formData.getLastAnsweredIndex();
            subIndex = 0;
        }
        activeFormIndex = 0;

        FormTracker.getInstance().track(formData);
    }

    /**
     * code is the jump reason. The subclass may handle it and stop the redisplay.
     */
    private void checkNextQuestion(final short code) {
        if (!finishing && !onKeyAction(code))
            showCurrentQuestion();
    }

    /**
     * Nothing happens on the first cell of the first question.
     */
    private void checkBackTrail() {
        if (questionIndex <= 0 && subIndex == 0)
            return;
        if (moveToPrevious())
            showCurrentQuestion();
    }

    private final void scrollToBottomDelayed() {
        // Skipped in the desktop interface. Otherwise it scrolls to the bottom one second later.
        if (Sure.isDesktopInterface())
            return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        }, 1000L);
    }

    /**
     * Shows the form id, template name and position label.
     */
    private void showFormInfo() {
        String spannedText = Sure.getStringRes(R.string.anketa_id) + ": <b>" + formData.getUniqId() + "</b>";
        spannedText += "<br><br>";
        spannedText += Sure.getStringRes(R.string.template) + ": <b>" + formData.getTemplateName() + "</b>";
        spannedText += "<br><br>";
        spannedText += Sure.getStringRes(R.string.question) + ": <b>" + buildPageLabel() + "</b>";
        Spanned msg = Sure.fromHtmlText(spannedText);
        MessageDialog.createOkWithTitle(0, Sure.getStringRes(R.string.form_info), msg, -1).showFrom(this);
    }

    /**
     * Keeps codes that parse, name a known visible alternative and are allowed in this fill mode.
     * Anything else is skipped.
     */
    private ArrayList<Short> parseHiddenIds(String cds) {
        ArrayList<Short> codes = new ArrayList<>();
        SureFormData.HiddenList.HiddenItem hidden = formData.findHiddenItem(pageIndex);
        // codes are separated by whitespace
        try {
            String[] splits = Sure.splitString(cds, "\\s+");
            for (int i = 0; i < splits.length; ++i) {
                String code = splits[i];
                if (code.length() == 0)
                    continue;
                try {
                    short cValue = Short.parseShort(code);
                    Question.Alternative aa = answerHelper.getQuestion().getAlternatives().findByCode(cValue);
                    if (hidden != null && hidden.isAltHidden(aa.getCode()))
                        continue;
                    if (aa.isFlag2() && Sure.getAppSettings().getFillinMode() == 2)
                        continue;
                    codes.add(cValue);
                } catch (Exception err) {
                    continue;
                }
            }
        } catch (Exception ex) {
        }
        return codes;
    }

    /**
     * The view is replaced rather than reused, so no earlier page lingers. Text zoom follows the
     * font delta: delta 4 with defLabel 40 gives 110 percent. The first video on the page starts
     * once loading ends.
     */
    private WebView recreateWebView(WebView view, int defFont, float defLabel) {
        // destroying old view
        view.stopLoading();
        view.loadUrl("about:blank");
        // creating of new view on the place of old one
        ViewGroup parent = (ViewGroup) view.getParent();
        int indexInParent = parent.indexOfChild(view);
        parent.removeView(view);
        view.destroy();

        // create new view
        final WebView newView = new WebView(this);
        parent.addView(newView, indexInParent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // setting fit
        WebSettings set = newView.getSettings();
        set.setDefaultFontSize(defFont);
        set.setDefaultFixedFontSize(defFont);
        if (Sure.getAppSettings().getFontDelta() != 0)
            set.setTextZoom((int) ((Sure.getAppSettings().getFontDelta() + defLabel) * 100.0F / defLabel));
        set.setUseWideViewPort(false);

        newView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // play the first video once the page is loaded
                newView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
            }
        });
        return newView;
    }

    /**
     * The short parameters shadow fields of the same name. The clear button passes 0 for both.
     */
    private void showPhotoList(short subIndex, short option) {
        PhotoListDialog dlg = new PhotoListDialog(true);
        dlg.configure(null, pageIndex, subIndex, option);
        dlg.setTitle(R.string.photo_video_list);
        dlg.showInActivity(this);
    }

    /**
     * Maps codes to alternatives, dropping unknown, hidden and fill-mode-blocked ones.
     */
    private ArrayList<Question.Alternative> toAlternatives(ArrayList<Short> cds) {
        ArrayList<Question.Alternative> alts = new ArrayList<>();
        SureFormData.HiddenList.HiddenItem hidden = formData.findHiddenItem(pageIndex);
        for (int i = 0; i < cds.size(); i++) {
            try {
                short code = cds.get(i).shortValue();
                Question.Alternative alt = answerHelper.getQuestion().getAlternatives().findByCode(code);
                if (hidden != null && hidden.isAltHidden(alt.getCode()))
                    continue;

                if (alt.isFlag2() && Sure.getAppSettings().getFillinMode() == 2)
                    continue;
                alts.add(alt);
            } catch (Exception ex) {
            }
        }
        return alts;
    }

    /**
     * Dialog 4. The pending flag decides whether its negative answer offers to continue without
     * redial.
     */
    private void showRedialDialog(boolean passwordInvalid) {
        Phone phone = formData.getCallPhone();
        if (phone == null)
            return;

        String number = phone.toString();
        MessageDialog.createPair(4, number, getString(R.string.redial), getString(R.string.cancel), false).withPendingResult(passwordInvalid).showFrom(this);
    }

    /**
     * Double entry. The second value must equal the answer or the comment; a mismatch clears both
     * fields and reopens the keyboard.
     */
    private void showConfirmDialog() {
        ViewResultListener listener = new ViewResultListener() {
            @Override
            public void onViewResult(Activity act, View view) {
                String txt2 = ((EditText) view).getText().toString();
                if (txt2.length() == 0 || act == null)
                    return;
                FormActivity activity = ((FormActivity) act);
                if (!txt2.equals(activity.answerInput.getText().toString()) && !txt2.equals(activity.commentInput.getText().toString())) {
                    MessageDialog.showMessage(act, R.string.answers_not_equals_msg);
                    activity.answerInput.setText("");
                    activity.commentInput.setText("");
                    activity.answerHelper.showKeyboardIfNeeded();
                    activity.scrollToBottomDelayed();
                } else
                    activity.checkAndNextQuestion();
            }
        };
        TextInputDialog dlg = new TextInputDialog(R.layout.set_text_field, android.text.InputType.TYPE_CLASS_TEXT);
        dlg.setTitle(R.string.once_more);
        if (answerHelper.getQuestion().hasFlagW())
            dlg.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        else if (answerHelper.getQuestion().isType6())
            dlg.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        dlg.setViewListener(listener, null);
        dlg.showInActivity(this);

        answerHelper.showKeyboardIfNeeded();
    }

    /**
     * Ends call recording. The counter goes to 0 first, so listeners ignore later events. In SIP
     * mode a non-null sipFile is saved as given; otherwise a running server recording is stopped
     * and saved. In cellular mode the listener is unregistered and the local recording is saved.
     */
    private void stopRecording(String sipFile, final boolean success) {
        callCount = 0;
        if (Sure.getAppSettings().isUseSip()) {
            sipCallback = null;
            SipRegistrar.setCallback(null);
            // With no live SIP recording and no file handed in, there is nothing to save. A
            // non-null sipFile skips SipRegistrar.stopRecording and is saved as given.
            if (!SipRegistrar.isRecording() && sipFile == null) {
                return;
            }
            if (sipFile == null) {
                sipFile = SipRegistrar.stopRecording(success);
            }
            if (sipFile == null) {
                return;
            }
            final SureFormData.MediaFile file = AudioRecorder.saveAudio(sipFile);
            formData.appendMedia(file);
        } else {
            final TelephonyManager tm = Sure.getTelephonyManager();
            if (tm != null && phoneStateListener != null) {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneStateListener = null;
            if (callRecorder == null) {
                return;
            }
            final SureFormData.MediaFile file = callRecorder.stopRecording(success);
            callRecorder = null;
            if (AudioRecorder.getLastError() != null && !Sure.getAppSettings().isOnlineResearch()) {
                if (Sure.isActivityActive(this)) {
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
        barcodeIntegrator.attachTo(view);
        updateState();
        barcodeIntegrator.activate();
    }

    /**
     * Filters the desktop list of the current question by the search text.
     */
    private void submitTextAnswer() {
        final String text = altSearchField.getText().toString();
        if (answerHelper.getQuestion().getType() == 5) {
            otherTextHelper.filter(text);
        } else if (answerHelper.getQuestion().getType() == 1) {
            answerHelper2.filter(text);
        }
    }

    /**
     * Multi-choice dialog for type 5, with other texts and barcode input.
     */
    private void showAlternativeDialog() {
        final CheckBoxListDialog dialog = new CheckBoxListDialog();
        dialog.setup(answerHelper.getQuestion(), -1, -1,
                formData.getAnswer(questionIndex).getAltRotationList(),
                formData.findHiddenItem(questionIndex), formData.getAutoAnswers(questionIndex),
                putStringCommand, selectedCodes,
                formData.getAnswer(questionIndex).ensureOtherTextList(), imageGetter,
                barcodeIntegrator, dismissCommand, questionIndex);
        answerHelper.hideKeyboardAll();
        dialog.showInActivity(this);
    }

    /**
     * Classifier search dialog for types 20 and up.
     */
    private void showTextInputDialog() {
        final SizerListDialog dialog = new SizerListDialog();
        dialog.setup(answerHelper.getQuestion().getCls(), putStringCommand, answerInput.getText().toString(),
                answerHelper, barcodeIntegrator, dismissCommand);
        answerHelper.hideKeyboardAll();
        dialog.showInActivity(this);
    }

    /**
     * Starts the camera for a photo, or a video when photoType is 4, named after user, form id,
     * question and cell. The request code adds the kind (2, 3, 4 or 5) to reqCodeBase, and
     * onActivityResult splits them with mask 0x18. Example: photoType 2 with base 16 gives 19. A
     * failure runs the follow-up at once.
     */
    private void takePhoto(final int photoType, final short rowCode, final short altCode, final int reqCodeBase) {
        final boolean isVideo = photoType == 4;
        final String photoPath = Sure.getPhotoDir() + String.format(isVideo ? "Video_%s_%04d_%s_%s.mp4" : "Photo_%s_%04d_%s_%s.jpg",
                Sure.getAppSettings().getCurrentUser(), formData.getUniqId(),
                photoType == 2 ? "a" :
                        (photoType == 1 ? "b" : ("" + (questionIndex + 1) +
                                (rowCode > 0 ? "-" + rowCode : "") + (altCode > 0 ? "-" + altCode : ""))),
                Sure.formatNow());
        photoFile = new File(photoPath);
        FileLogger.logInfo("SureForm", "Taking " + (isVideo ? "video" : "photo") + ": " + photoPath);
        try {
            Uri fileUri;
            // Before Android N a file URI is passed; later versions need a FileProvider content
            // URI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                fileUri = Uri.fromFile(photoFile);
            } else {
                fileUri = FileProvider.getUriForFile(this, Sure.getAppPackageName() +
                        ".utils.GenericFileProvider", photoFile);
            }
            final Intent intent = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE :
                    MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            if (isVideo) {
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            }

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
            FileLogger.logErrorWithError("SureForm", "On Taking photo/video", e);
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
     * Runs the follow-up coded in a capture request base after any capture outcome. 16 redisplays
     * the question, 8 builds the layout that onCreate left out, 24 runs fallbackCommand, and other
     * values do nothing.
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
     * Type 13 reads orders of the active column's alternatives; other types read column codes.
     * Hidden and fill-mode-blocked entries are skipped.
     */
    private ArrayList<Short> parseSelectedAnswers(final String selectedStr) {
        final ArrayList<Short> result = new ArrayList<>();
        final SureFormData.HiddenList.HiddenItem hiddenItem = formData.findHiddenItem(questionIndex);
        final Question question = answerHelper.getQuestion();
        try {
            final String[] list = Sure.splitString(selectedStr.trim(), "\\s+");
            if (question.isType13()) {
                final AlternativeList mat = question.getMatrix().getColAlt(activeRowIndex);
                for (int i = 0; i < list.length; i++) {
                    try {
                        final short altCode = Short.parseShort(list[i]);
                        final int altIndex = mat.indexOfOrder(altCode);
                        if (altIndex != -1 &&
                                (hiddenItem == null || !hiddenItem.isColumnAltHidden(question.getMatrix().getColCode(activeRowIndex), mat.get(altIndex).getCode())) &&
                                (!mat.get(altIndex).isFlag2() || Sure.getAppSettings().getFillinMode() != 2)) {
                            result.add(altCode);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                for (int i = 0; i < list.length; i++) {
                    try {
                        final short altCode = Short.parseShort(list[i]);
                        final int altIndex = question.getMatrix().indexOfColCode(altCode);
                        if (altIndex != -1 &&
                                (hiddenItem == null || !hiddenItem.isColumnHidden(question.getMatrix().getColCode(altIndex)))
                                &&
                                (!question.getMatrix().isColFlag2(altIndex) ||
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

    /**
     * Changing the language redisplays the question in it.
     */
    private void showLanguageDialog() {
        final PlanListDialog planDialog = new PlanListDialog(false);
        planDialog.setTitle(R.string.select_lang_title);
        planDialog.configure(formData.getTemplate(), 0, "", new PlanCallback() {
            @Override
            public void onPlanSelected(final Activity activity, final TmtData data, final int index,
                                       final String value, final String planName) {
                FileLogger.logInfoToFile("SureForm", "Selected language: " + planName);
                if (!formData.getLangCode().equals(planName)) {
                    formData.setLangCode(planName);
                    ((FormActivity) activity).showCurrentQuestion();
                }
            }
        });
        planDialog.showInActivity(this);
    }

    /**
     * Showing the panel focuses the search field and opens the keyboard. Hiding it clears the
     * field.
     */
    private void toggleSearchPanel() {
        if (actionLayout != null) {
            if (actionLayout.getVisibility() == View.VISIBLE) {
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

    /**
     * When columns are stepped, the dialog gets the active column's alternative order; otherwise
     * it gets the column order.
     */
    private void showSelectDialog() {
        final CheckBoxListDialog dialog = new CheckBoxListDialog();
        dialog.setup(answerHelper.getQuestion(),
                answerIndex, dirty ? activeRowIndex : -1,
                dirty ? formData.getAnswer(questionIndex).getColAltRotationList() == null ? null :
                        formData.getAnswer(questionIndex).getColAltRotationList().
                                get((short) activeRowIndex) :
                        formData.getAnswer(questionIndex).getColRotationList(),
                formData.findHiddenItem(questionIndex), formData.getAutoAnswers(questionIndex),
                putStringCommand, selectedCodes,
                formData.getAnswer(questionIndex).ensureOtherTextList(), imageGetter,
                barcodeIntegrator, dismissCommand, questionIndex);
        answerHelper.hideKeyboardAll();
        dialog.showInActivity(this);
    }

    /**
     * Finds the page to go to after the current one, storing the jump reason code in {@code jumpCode}.
     */
    private int findNextQuestion(final Answer.ShortHolder jumpCode) {
        jumpCode.value = 0;
        // Inside a rotation interval, pages go strictly in order.
        if (formData.isInRotation(pageIndex)) {
            return pageIndex + 1;
        }
        final int realIndex = formData.getRotatedQuestion(pageIndex);
        final int minCode = formData.getAnswer(realIndex).getMinAltCode(jumpCode);
        // Codes are 1-based page numbers, hence the -1. A minimum alternative jump wins over the
        // question's own rules. Example: minCode 12 returns page 11.
        if (minCode > 0) {
            return minCode - 1;
        }
        final Question question = formData.getTemplate().getQuestion(realIndex);
        final boolean isBlank = validateAnswer(false);
        final short jump = question.getJump();
        final short jumpCodeReason = question.getJumpReasonCode();
        final short jumpIfBlank = question.getJumpIfBlank();
        final short jumpIfBlankReason = question.getJumpIfBlankReasonCode();
        final boolean canJump = jump > 0;
        final boolean canJumpIfBlank = jumpIfBlank > 0;
        // A blank answer follows jumpIfBlank. A numeric answer within range may jump by value.
        // Otherwise the fixed jump applies, and failing that the next page.
        if (isBlank) {
            if (canJumpIfBlank) {
                jumpCode.value = jumpIfBlankReason;
                return jumpIfBlank - 1;
            }
        } else {
            if (question.isType6() || question.isType3()) {
                if (question.isType6()) {
                    // readIntInput gives -1 on failure, which the >= 0 test rejects.
                    final int integerText = readIntInput();
                    final float integerValue = integerText;
                    final boolean inRange = question.inRangeTwo(integerValue);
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
                answerIndex, selectedCodes, imageGetter, dismissCommand, questionIndex);
        answerHelper.hideKeyboardAll();
        dialog.showInActivity(this);
    }

    private float readFloatInput() {
        try {
            return Float.parseFloat(answerInput.getText().toString());
        } catch (final Exception e) {
            return -1f;
        }
    }

    /**
     * Lists the phones for a key. With no phones and no manual entry, the form is closed through
     * dialog 8. A null pick means manual entry. A busy phone shows dialog 19 or 20, carrying the
     * number and key.
     */
    private void showPhoneListDialog(final String phoneKey) {
        final ArrayList<Phone> phones = formData.getTemplate().getPhonesForKey(phoneKey, true);
        if (!formData.getTemplate().getHeader().isPhone() && phones.size() == 0) {
            answerHelper.hideKeyboardAll();
            finishRecording(0, true);
            Sure.getAppSettings().rollbackAnkCounter(formData.getUniqId());
            MessageDialog.createMessageWithCode(8, R.string.no_phones_left).showFrom(FormActivity.this);
        } else {
            final PhoneListDialog phoneDialog = new PhoneListDialog(true);
            phoneDialog.setTitle(R.string.phone_list);
            phoneDialog.setShowScroll(true);
            // A null key means there is no key list to return to. Cancel then uses
            // closeFormCommand instead of backToPhoneChoiceCommand.
            if (phoneKey != null) {
                phoneDialog.setCancelTextRes(R.string.back);
            }
            if (formData.getTemplate().getHeader().isPhone()) {
                phoneDialog.setShowManual(true);
            }
            phoneDialog.setShowUsedButton(true);
            phoneDialog.setAllowSort(!formData.getTemplate().getHeader().isPhoneRotation());
            phoneDialog.setPhones(phones, new PhoneCallback() {
                        @Override
                        public void onPhoneSelected(final Activity activity,
                                                    final Phone phone) {
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                if (phone == null) {
                                    ((FormActivity) activity).askPhoneNumber(null, 2);
                                } else if (phone.isInUse()) {
                                    MessageDialog dialog;
                                    Pair<Object, Object> pendingResult;
                                    if (((FormActivity) activity).formData.getTemplate().getHeader().isAllowRedialManual()) {
                                        dialog = MessageDialog.createYesNo(19,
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
                                FileLogger.logDebug("SureForm", "SelectStringListDialog: activity died");
                            }

                        }
                    },
                    phoneKey == null ? closeFormCommand : backToPhoneChoiceCommand);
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

    /**
     * A flat list appears when the setting is 0 or there is one key. Otherwise the keys are
     * listed, with manual entry first when the header allows it.
     */
    private void showPhoneChoiceDialog() {
        final ArrayList<String> keys = formData.getTemplate().getPhoneKeys(true);
        if (!formData.getTemplate().getHeader().isPhone() && keys.size() == 0) {
            answerHelper.hideKeyboardAll();
            finishRecording(0, true);
            Sure.getAppSettings().rollbackAnkCounter(formData.getUniqId());
            MessageDialog.createMessageWithCode(8, R.string.no_phones_left).showFrom(FormActivity.this);
        } else {
            if (Sure.getAppSettings().getShowAllPhones() == 0 || keys.size() == 1) {
                showPhoneListDialog(null);
            } else {
                if (formData.getTemplate().getHeader().isPhone()) {
                    keys.add(0, getString(R.string.enter_phone_manually));
                }
                final StringListDialog phoneDialog = new StringListDialog(true);
                phoneDialog.setTitle(R.string.phone_list);
                phoneDialog.setShowScrollbar(true);
                phoneDialog.setup(keys, new IndexListener() {
                            @Override
                            public void onIndexSelected(final Activity activity, final int index) {
                                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                    if (formData.getTemplate().getHeader().isPhone() && index == 0) {
                                        ((FormActivity) activity).askPhoneNumber(null, 2);

                                    } else {
                                        ((FormActivity) activity).showPhoneListDialog(keys.get(index));
                                    }
                                } else {
                                    FileLogger.logDebug("SureForm", "SelectStringListDialog: activity died");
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
        // Runs only for type 1, or for type 9 while the desktop interface is off. All other questions return
        // without touching the comment field.
        if (!answerHelper.getQuestion().isType1() && (Sure.isDesktopInterface() || !answerHelper.getQuestion().isType9())) {
            return;
        }

        final String tofind = answerInput.getText().toString();
        short flags = 0;
        if (answerHelper.getQuestion().isType9()) {
            final ArrayList<Short> list = parseSelectedAnswers(tofind);
            if (list == null || list.size() != 1) {
                return;
            }
            final int index = answerHelper.getQuestion().getMatrix().indexOfColCode(list.get(0));
            if (index != -1) {
                flags = answerHelper.getQuestion().getMatrix().getColFlag(index);
            }
        } else {
            final ArrayList<Question.Alternative> list = toAlternatives(parseHiddenIds(tofind));
            if (list == null || list.size() == 0) {
                return;
            }
            flags = list.get(0).getFlag();
        }
        // Flag 8 opens the comment field. Flag 64 makes it a phone field and clears text that is
        // not dialable.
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

    /**
     * The selected plan is stored on the form.
     */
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

    /**
     * Height of the red check box row when it is shown, otherwise 0.
     */
    public int getRedCheckboxHeight() {
        final CheckBox target = (CheckBox) findViewById(R.id.btn_show_hide_red);
        if (target.getVisibility() == View.VISIBLE) {
            return target.getHeight();
        }
        return 0;
    }

    /**
     * The counter is read before stopRecording zeroes it. SIP calls are hung up whenever one was
     * started; cellular calls only after they connected.
     */
    protected void finishCallRecording(final boolean stopServer) {
        final int localCount = callCount;
        stopRecording(null, stopServer);
        if (localCount > 0) {
            if (Sure.getAppSettings().isUseSip()) {
                SipRegistrar.hangup();
            } else if (localCount > 1) {
                Sure.endCall(FormActivity.this);
            }
        }
    }

    /**
     * Thrown inside the answer checks to leave the nested loops when a check fails.
     */
    private static class MyError extends Exception {
    }

    /**
     * Carries the service's code and message out of the request helpers.
     */
    static class PendingResult {
        int code;
        String message;

        public void reset() {
            code = 0;
            message = null;
        }
    }

    /**
     * A limit is exceeded when local matching forms, plus this one, plus the reserved count exceed
     * the user maximum. Reserved is the server count under plan flags 3, otherwise the sent count.
     * Example: max 10, reserved 7, 2 local gives 10 and is allowed; 3 local gives 11 and is
     * exceeded.
     */
    public boolean isQuotaExceeded(int itemId) {
        boolean exceeded = false;
        if (itemId == -1) {
            return false;
        }
        QuotaPlan plan = formData.getQuotaPlan();
        if (plan == null) {
            return false;
        }
        QuotaPlan.QuotaPlanItem item = plan.findItemById(itemId);
        if (item != null && item.getMaxUserCount() != -1) {
            int reserved = plan.getFlags() == 3 && item.getServerCount() >= 0 ? item.getServerCount() : item.getSentCount();
            if (FormTracker.getInstance().countMatching(formData, itemId) + 1 + reserved > item.getMaxUserCount()) {
                exceeded = true;
            }
        }
        return exceeded;
    }

    /**
     * Posts the code to phone/verification. Returns 1 on service code 0, and -3 on another code or
     * none. An error reply with code and message gives -2, or -4 for code 113. -1 means sending or
     * parsing failed. result receives the code and message.
     */
    protected int verifyPinCode(String phone, int pinCode, PendingResult result) {
        HttpRequest request = new HttpRequest();
        result.reset();
        request.addHeader("Authorization", "Bearer " + formData.getTemplate().getInCustKey());
        String url = Sure.getAppSettings().getInCustUrl() + "phone/verification";
        String body = String.format("{\"phone\": \"%1$s\",\"pincode\": \"%2$d\"}", phone, Integer.valueOf(pinCode));
        String message = "";
        int status = request.postText(url, "", body);
        // -1 from postText means no reply. -2 means an error reply whose body is still parsed.
        if (status == -1) {
            FileLogger.logError("SureForm", "Error sending pin verify request");
            return -1;
        }
        try {
            JsonElement element = new JsonParser().parse(request.getResult());
            if (!element.isJsonObject()) {
                FileLogger.logError("SureForm", "Error verifying pin: wrong json: " + request.getResult());
                result.code = -1;
                result.message = status == -2 ? request.getResponseCode() + " " + request.getResponseMessage() : getString(quanolin.sure.pro.R.string.wrong_incust_answer);
                return -1;
            }
            JsonObject json = element.getAsJsonObject();
            JsonElement codeElement = json.get("code");
            JsonElement messageElement = json.get("message");
            if (messageElement != null && messageElement.isJsonPrimitive()) {
                message = messageElement.getAsString();
            }
            FileLogger.logInfo("SureForm", "Got message: " + message);
            if (status == -2) {
                if (codeElement != null && codeElement.isJsonPrimitive() && messageElement != null && messageElement.isJsonPrimitive()) {
                    FileLogger.logError("SureForm", "Error verifying pin: " + codeElement.getAsInt() + " " + message);
                    int code = result.code = codeElement.getAsInt();
                    result.message = message;
                    if (code == 113) {
                        return -4;
                    }
                    return -2;
                }
                FileLogger.logError("SureForm", "Error processing error message: " + request.getResult());
                result.code = -1;
                result.message = request.getResponseCode() + " " + request.getResponseMessage();
                return -1;
            }
            if (codeElement != null && codeElement.isJsonPrimitive()) {
                result.code = codeElement.getAsInt();
                result.message = message;
                if (codeElement.getAsInt() != 0) {
                    FileLogger.logError("SureForm", "Error verifying pin: code: " + codeElement.getAsInt() + ", msg: " + messageElement);
                    return -3;
                }
                return 1;
            }
            FileLogger.logError("SureForm", "Error verifying pin: no code");
            result.message = getString(quanolin.sure.pro.R.string.wrong_incust_answer);
            return -3;
        } catch (JsonSyntaxException e) {
            FileLogger.logErrorWithError("SureForm", "Error parsing Json respose", e);
            return -1;
        }
    }

    /**
     * Runs the check off the UI thread with navigation disabled. A failure shows dialog 12 to
     * retry the code, cancel or skip verification. Success reports result 1 to case 11.
     */
    protected void confirmSmsCode(String phone, int pinCode) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            public int execute() {
                PendingResult result = new PendingResult();
                String hiddenMessage = null;
                CrashHandler.setCustomTag(null);
                int status = FormActivity.this.verifyPinCode(phone, pinCode, result);
                if (status < 0) {
                    int code = result.code;
                    CrashHandler.setCustomTag(code == 113 || code == 4 || !Sure.getAppSettings().isSimplifiedErrors() ? result.message : hiddenMessage);
                }
                return status;
            }
        };
        ResultCallback onDone = new ResultCallback() {
            @Override
            public void onResult(Activity activity, int status, String message) {
                FormActivity.this.enableNavigation();
                if (status <= 0) {
                    MessageDialog.createListRes(12,
                            new StringBuilder().append(Sure.getStringRes(quanolin.sure.pro.R.string.wrong_sms_code))
                            .append(message != null ? ": " + message : "").toString(),
                            new int[]{quanolin.sure.pro.R.string.retry_incust, quanolin.sure.pro.R.string.cancel,
                            quanolin.sure.pro.R.string.skip_verify}, false).withPendingResult(phone).showFrom(activity);
                } else {
                    ((FormActivity) activity).onDialogResult(11, 1, phone);
                }
            }
        };
        disableNavigation();
        Sure.runInBackgroundWithId(this, quanolin.sure.pro.R.string.confirming_smscode, task, onDone);
    }

    /**
     * Posts a one-item check for the phone. Returns 1 with the check id in result.message, 0 when
     * the reply has no id, and -1 on any error.
     */
    protected int makeCheck(String phone, PendingResult result) {
        HttpRequest request = new HttpRequest();
        result.reset();
        request.addHeader("Authorization", "Bearer " + formData.getTemplate().getInCustKey());
        int status = request.postText(Sure.getAppSettings().getInCustUrl() + "make_check", "",
                String.format("{\"id_type\": \"phone\",\"id\": \"%1$s\",\"payment_id\": \"UAH\",\"payment_type\": \"currency\",\"bonuses_redeemed_amount\": 0,\"amount\": %3$d,\"check_items\":[{\"bonuses_added\": 0,\"code\": \"%2$s\",\"discount_amount\": 0,\"price\": 1,\"quantity\": 1,\"variable_price\": 0,\"variable_total\": 0,\"weighing\": 0,\"whole_number\": 0,\"amount\": %3$d}]}",
                phone, formData.getTemplate().getInCustCode(), Integer.valueOf(1)));
        if (status == -1) {
            FileLogger.logError("SureForm", "Error sending make check request");
            return -1;
        }
        try {
            JsonElement element = new JsonParser().parse(request.getResult());
            if (!element.isJsonObject()) {
                FileLogger.logError("SureForm", "Error making check: wrong json: " + request.getResult());
                result.code = -1;
                result.message = status == -2 ? request.getResponseCode() + " " + request.getResponseMessage() : getString(quanolin.sure.pro.R.string.wrong_incust_answer);
                return -1;
            }
            JsonObject json = element.getAsJsonObject();
            if (status == -2) {
                JsonElement codeElement = json.get("code");
                JsonElement messageElement = json.get("message");
                if (codeElement != null && codeElement.isJsonPrimitive() && messageElement != null && messageElement.isJsonPrimitive()) {
                    FileLogger.logError("SureForm", "Error making check: " + codeElement.getAsInt() + " " + messageElement.getAsString());
                    result.code = codeElement.getAsInt();
                    result.message = messageElement.getAsString();
                    return -1;
                }
                FileLogger.logError("SureForm", "Error processing error message: " + request.getResult());
                result.code = -1;
                result.message = request.getResponseCode() + " " + request.getResponseMessage();
                return -1;
            }
            JsonElement idElement = json.get("id");
            if (idElement != null && idElement.isJsonPrimitive()) {
                FileLogger.logInfo("SureForm", "Check id: " + idElement.getAsString());
                result.message = idElement.getAsString();
                return 1;
            }
            FileLogger.logError("SureForm", "Error getting check id: " + idElement);
            result.message = getString(quanolin.sure.pro.R.string.wrong_incust_answer);
            return 0;
        } catch (JsonSyntaxException e) {
            FileLogger.logErrorWithError("SureForm", "Error parsing Json respose", e);
            return -1;
        }
    }

    /**
     * A failure shows dialog 14 to retry, cancel or skip. Success shows dialog 15 with the phone
     * and check id, and that case stores the reward.
     */
    protected void getReward(String phone) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            public int execute() {
                PendingResult result = new PendingResult();
                String hiddenMessage = null;
                CrashHandler.setCustomTag(null);
                int status = FormActivity.this.makeCheck(phone, result);
                if (status <= 0) {
                    CrashHandler.setCustomTag(result.code == 113 || !Sure.getAppSettings().isSimplifiedErrors() ? result.message : hiddenMessage);
                } else {
                    CrashHandler.setCustomTag(result.message);
                }
                return status;
            }
        };
        ResultCallback onDone = new ResultCallback() {
            @Override
            public void onResult(Activity activity, int status, String message) {
                FormActivity.this.enableNavigation();
                String empty = "";
                (status <= 0 ? MessageDialog.createListRes(14,
                        new StringBuilder().append(Sure.getStringRes(quanolin.sure.pro.R.string.error_get_reward))
                        .append(message != null ? ":\n" + message : empty).toString(),
                        new int[]{quanolin.sure.pro.R.string.retry_incust, quanolin.sure.pro.R.string.cancel,
                        quanolin.sure.pro.R.string.skip_get_reward}, false).withPendingResult(phone)
                        : MessageDialog.createMessageWithTitle(15,
                        new StringBuilder().append(Sure.getStringRes(quanolin.sure.pro.R.string.reward_provided))
                        .append(message != null ? ":\n" + message : empty).toString()).withPendingResult(new Pair<>(phone, message))).showFrom(activity);
            }
        };
        disableNavigation();
        Sure.runInBackgroundWithId(this, quanolin.sure.pro.R.string.getting_reward, task, onDone);
    }

    /**
     * Next and previous buttons take no clicks while a request started from the form runs.
     * setupNextButton keeps the next button in a local, so it is looked up by id.
     */
    protected void disableNavigation() {
        findViewById(R.id.btn_new_form_next_question).setEnabled(false);
        previousButton.setEnabled(false);
    }

    protected void enableNavigation() {
        findViewById(R.id.btn_new_form_next_question).setEnabled(true);
        previousButton.setEnabled(true);
    }

    /**
     * An inactive form (being saved or closed) stops timing the current question; an active one
     * starts it. Timing runs under the same conditions as in showCurrentQuestion.
     */
    protected void setActive(boolean active) {
        // Past the last question (saving at the end) there is no question being timed.
        if ((editing && !refill) || questionIndex >= formData.getTemplate().getQuestionCount()) {
            return;
        }
        if (active) {
            formData.getAnswer(questionIndex).startTimer();
        } else {
            formData.getAnswer(questionIndex).stopTimer();
        }
    }

    /**
     * Sets every text size to its base plus the font delta, in pixels. Web views use the ratio as
     * zoom: base 40 px with delta 4 gives zoom 110. Desktop lists are rebuilt to pick up the
     * sizes.
     */
    public void updateTextSizes() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionTextSize + Sure.getAppSettings().getFontDelta());
        commentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, webTextSize + Sure.getAppSettings().getFontDelta());
        if (questionWebView != null && bottomWebView != null) {
            questionWebView.getSettings().setTextZoom((int) ((questionTextSize + Sure.getAppSettings().getFontDelta()) * 100.0F / questionTextSize));
            bottomWebView.getSettings().setTextZoom((int) ((webTextSize + Sure.getAppSettings().getFontDelta()) * 100.0F / webTextSize));
        }
        answerInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, answerTextSize + Sure.getAppSettings().getFontDelta());
        commentInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, basePinSize + Sure.getAppSettings().getFontDelta());
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseHintSize + Sure.getAppSettings().getFontDelta());
        alternativeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseStatusSize + Sure.getAppSettings().getFontDelta());
        TextView hint = hintView;
        if (hint != null) {
            hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseFooterSize + Sure.getAppSettings().getFontDelta());
        }
        TextView footer = this.footerView;
        if (footer != null) {
            footer.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseFooterSize + Sure.getAppSettings().getFontDelta());
        }
        EditText code = codeInput;
        if (code != null) {
            code.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseEditSize + Sure.getAppSettings().getFontDelta());
            codeConfirmInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseEditSize + Sure.getAppSettings().getFontDelta());
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseButtonSize + Sure.getAppSettings().getFontDelta());
            confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseButtonSize + Sure.getAppSettings().getFontDelta());
        }
        // The lists are rebuilt with the new sizes only in the desktop interface.
        if (Sure.isDesktopInterface()) {
            answerHelper2.recycle();
            otherTextHelper.refresh();
            searchController.refreshResults();
            matrixTableController.refresh();
        }
    }

    /**
     * Same reply scheme as verifyPinCode; this request asks the service to send a code to the
     * phone.
     */
    protected int verifyPhone(String phone, PendingResult result) {
        HttpRequest request = new HttpRequest();
        result.reset();
        FileLogger.logInfo("SureForm", "Verifying phone: " + phone);
        request.addHeader("Authorization", "Bearer " + formData.getTemplate().getInCustKey());
        String url = Sure.getAppSettings().getInCustUrl() + "phone/verification";
        String body = String.format("{\"phone\": \"%1$s\"}", phone);
        String message = "";
        int status = request.postText(url, "", body);
        if (status == -1) {
            FileLogger.logError("SureForm", "Error sending verifying request");
            return -1;
        }
        try {
            JsonElement element = new JsonParser().parse(request.getResult());
            if (!element.isJsonObject()) {
                FileLogger.logError("SureForm", "Error verifying: wrong json: " + request.getResult());
                result.code = -1;
                result.message = status == -2 ? request.getResponseCode() + " " + request.getResponseMessage() : getString(quanolin.sure.pro.R.string.wrong_incust_answer);
                return -1;
            }
            JsonObject json = element.getAsJsonObject();
            JsonElement codeElement = json.get("code");
            JsonElement messageElement = json.get("message");
            if (messageElement != null && messageElement.isJsonPrimitive()) {
                message = messageElement.getAsString();
            }
            FileLogger.logInfo("SureForm", "Got message: " + message);
            if (status == -2) {
                if (codeElement != null && codeElement.isJsonPrimitive() && messageElement != null && messageElement.isJsonPrimitive()) {
                    FileLogger.logError("SureForm", "Error verifying phone: " + codeElement.getAsInt() + " " + message);
                    int code = result.code = codeElement.getAsInt();
                    result.message = message;
                    if (code == 113) {
                        return -4;
                    }
                    return -2;
                }
                FileLogger.logError("SureForm", "Error processing error message: " + request.getResult());
                result.code = -1;
                result.message = request.getResponseCode() + " " + request.getResponseMessage();
                return -1;
            }
            if (codeElement != null && codeElement.isJsonPrimitive()) {
                result.code = codeElement.getAsInt();
                result.message = message;
                if (codeElement.getAsInt() != 0) {
                    FileLogger.logError("SureForm", "Error verifying phone: code: " + codeElement.getAsInt() + ", msg: " + messageElement);
                    return -3;
                }
                return 1;
            }
            FileLogger.logError("SureForm", "Error verifying phone: no code");
            result.message = getString(quanolin.sure.pro.R.string.wrong_incust_answer);
            return -3;
        } catch (JsonSyntaxException e) {
            FileLogger.logErrorWithError("SureForm", "Error parsing Json respose", e);
            return -1;
        }
    }

    /**
     * For an iterated question in non-desktop interface, this sets subIndex to the last cell whose row
     * and column are both not skipped, or below 0 if all are skipped. That path returns from
     * inside the search. finishQuestionSetup runs only when the desktop interface is on or the question is not
     * iterated.
     */
    protected void goToLastVisibleItem() {
        if (!Sure.isDesktopInterface()) {
            Question question = formData.getTemplate().getQuestion(questionIndex);
            if (question.isNumericGroupType()) {
                Answer answer = formData.getAnswer(questionIndex);
                answerGroupSize = 1;
                gridMode = false;
                answerCount = question.getMatrix().getRowCount();
                if (question.isType13()) {
                    gridMode = true;
                    int columns = answerGroupSize = question.getMatrix().getColCount();
                    answerCount *= columns;
                }
                formData.getAnswer(questionIndex).ensureMatrixCapacity(answerCount / answerGroupSize);
                // Walk back from the last cell to the first one whose row and column are not skipped
                int position = answerCount - 1;
                while (true) {
                    subIndex = position;
                    while (subIndex < 0 || !formData.isRowHidden(questionIndex, question.getMatrix().getRowOrdinal(answer.getRowRotation(subIndex / answerGroupSize)))) {
                        if (!question.isType13()) {
                            return;
                        }
                        while (true) {
                            int done;
                            if (subIndex >= 0 && formData.isColumnHidden(questionIndex, question.getMatrix().getColCode(answer.getColRotation(subIndex % answerGroupSize)))) {
                                int index = --subIndex;
                                int groupSize = answerGroupSize;
                                if (index % groupSize != groupSize - 1) {
                                    continue;
                                }
                                done = 0;
                            } else {
                                done = 1;
                            }
                            if (done != 0) {
                                return;
                            }
                            break;
                        }
                    }
                    int current = subIndex;
                    // Jumps to the last cell of the previous row. Example: group size 3, subIndex
                    // 7 gives 5.
                    position = current - (current % answerGroupSize + 1);
                }
            }
        }
        resetPosition();
    }

    /**
     * Code 113 (status -4) shows a plain error. Success asks for the SMS code. Other failures show
     * dialog 13 to retry, cancel or accept the phone unverified.
     */
    protected void startPhoneVerification(String phone) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            public int execute() {
                PendingResult result = new PendingResult();
                String hiddenMessage = null;
                CrashHandler.setCustomTag(null);
                int status = FormActivity.this.verifyPhone(phone, result);
                if (status < 0) {
                    CrashHandler.setCustomTag(result.code == 113 || !Sure.getAppSettings().isSimplifiedErrors() ? result.message : hiddenMessage);
                }
                return status;
            }
        };
        ResultCallback onDone = new ResultCallback() {
            @Override
            public void onResult(Activity activity, int status, String message) {
                FormActivity.this.enableNavigation();
                String empty = "";
                MessageDialog dialog;
                if (status == -4) {
                    dialog = MessageDialog.createMessageText(new StringBuilder()
                            .append(Sure.getStringRes(quanolin.sure.pro.R.string.error_verify)).append(message != null ? ": " + message : empty)
                            .toString());
                } else {
                    if (status > 0) {
                        ((FormActivity) activity).promptForNumber(phone);
                        return;
                    }
                    dialog = MessageDialog.createListRes(13,
                            new StringBuilder().append(Sure.getStringRes(quanolin.sure.pro.R.string.error_verify))
                            .append(message != null ? ": " + message : empty).toString(),
                            new int[]{quanolin.sure.pro.R.string.retry_incust, quanolin.sure.pro.R.string.cancel,
                            quanolin.sure.pro.R.string.skip_verify}, false).withPendingResult(phone);
                }
                dialog.showFrom(activity);
            }
        };
        disableNavigation();
        Sure.runInBackgroundWithId(this, quanolin.sure.pro.R.string.verifying_phone, task, onDone);
    }

    protected void clearQuestionText() {
        titleView.setText(null);
        commentView.setText(null);
        if (Sure.getAppSettings().isOnlineResearch()) {
            if (questionWebView != null && bottomWebView != null) {
                // Blank pages are loaded so earlier HTML does not flash when the views are shown
                // again.
                questionWebView.setVisibility(View.GONE);
                bottomWebView.setVisibility(View.GONE);
                questionWebView.loadUrl("about:blank");
                bottomWebView.loadUrl("about:blank");
            }
        }
    }

    /**
     * First looks for a previous visible cell of the current question. Failing that, it picks the
     * previous page from history, or the one before, and steps back over hidden and complete
     * pages. Quotas are then cleared or reapplied. A page that needs a call while none is running
     * shows dialog 18 instead. Returns true when a new position is set.
     */
    protected boolean moveToPrevious() {
        if (!Sure.isDesktopInterface() && subIndex > 0) {
            Question question = formData.getTemplate().getQuestion(this.questionIndex);
            Answer answer = formData.getAnswer(this.questionIndex);
            // Look for a previous cell of the current question whose row and column are not skipped
            int position = subIndex - 1;
            search: while (true) {
                subIndex = position;
                while (subIndex < 0 || !formData.isRowHidden(this.questionIndex, question.getMatrix().getRowOrdinal(answer.getRowRotation(subIndex / answerGroupSize)))) {
                    if (question.isType13()) {
                        int done;
                        while (true) {
                            if (subIndex < 0 || !formData.isColumnHidden(this.questionIndex, question.getMatrix().getColCode(answer.getColRotation(subIndex % answerGroupSize)))) {
                                done = 1;
                                break;
                            }
                            int index = --subIndex;
                            int groupSize = answerGroupSize;
                            if (index % groupSize == groupSize - 1) {
                                done = 0;
                                break;
                            }
                        }
                        if (done == 0) {
                            continue;
                        }
                    }
                    if (subIndex >= 0) {
                        return true;
                    }
                    break search;
                }
                int current = subIndex;
                // Example: group size 3, subIndex 4 gives 2, the last cell of the previous row.
                position = current - (current % answerGroupSize + 1);
            }
        }
        int previousPage = pageIndex;
        int previousQuestion = this.questionIndex;
        noOpSignatureHook(false);
        int target = formData.findPreviousQuestion(pageIndex, !editing);
        if (target < 0) {
            target = pageIndex - 1;
        }
        for (; target >= 0; target--) {
            if (!formData.isQuestionHidden(formData.getRotatedQuestion(target))) {
                if (!formData.isQuestionComplete(formData.getRotatedQuestion(target))) {
                    break;
                }
            }
        }
        if (!editing) {
            // When not editing, the quota is cleared if the page before the old one was shown and
            // the page before the target was not.
            if (formData.isQuestionShown(previousPage - 1) && !formData.isQuestionShown(target - 1)) {
                formData.clearQuota();
            }
        } else {
            if (formData.getTemplate().hasQuotaInRange(previousQuestion, previousQuestion)) {
                formData.getTemplate().applyQuotas(formData);
            }
            if (formData.getTemplate().hasNavRuleTarget(previousQuestion)) {
                formData.getTemplate().applyNavRules(formData, -1);
            }
        }
        if (!editing && formData.getCallPhone() != null && !formData.getTemplate().isSelfFillAllowed(target) && callCount == 0) {
            MessageDialog.createPair(18, getString(quanolin.sure.pro.R.string.force_redial) + "\n" + formData.getCallPhone().toString(),
                    getString(quanolin.sure.pro.R.string.redial), getString(quanolin.sure.pro.R.string.cancel), false)
                    .withPendingResult(target).showFrom(this);
            return false;
        }
        selectAndRefresh(target);
        return true;
    }

    protected abstract void onExitRequested();

    /**
     * Closes every dialog fragment that is still attached and showing.
     */
    protected void dismissAllDialogs()
    {
        Set<DialogFragment> dialogs = getShownDialogs();
        if (dialogs != null) {
            for (DialogFragment fragment : dialogs) {
                if (fragment != null && fragment.isAdded() && !fragment.isRemoving() && fragment.getDialog() != null
                        && fragment.getDialog().isShowing()) {
                    fragment.dismiss();
                }
            }
        }
    }

    /**
     * Dispatches message dialog results by id. Cases that set action break out and run it at the
     * end; the others return. Pending data carries the values each dialog needs.
     */
    @Override
    public void onDialogResult(final int callType, int resultCode, final Object data) {
        Pair pair;
        ActionCallback action;
        switch (callType) {
            case 1:
            case 2:
                // Ids 1 and 2 ask whether to take a photo, and data is the request base. Yes asks
                // for camera permission and shoots; any other answer runs the follow-up directly.
                if (data instanceof Integer) {
                    if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                        Sure.requestCameraPermission(this, new ActionCallback() {
                            @Override
                            public void onAction() {
                                takePhoto(callType != 2 ? 1 : 2, (short) 0, (short) 0, (Integer) data);
                            }
                        });
                        return;
                    }
                    handleCaptureFailure((Integer) data);
                }
                return;
            case 3:
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    action = redialAction;
                    break;
                }
                if (resultCode == DialogInterface.BUTTON_NEUTRAL) {
                    action = itemCallback;
                    break;
                }
                if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                    action = noCallAction;
                    break;
                }
                return;
            case 4:
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    action = redialAction;
                    break;
                }
                if (resultCode == DialogInterface.BUTTON_NEGATIVE && data instanceof Boolean && (Boolean) data) {
                    action = noRedialAction;
                    break;
                }
                return;
            case 5:
                if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                    callReturnAction.onResult(this, 0, "");
                }
                return;
            case 6:
                if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                    showRedialDialog(true);
                }
                return;
            case 7:
                if (data instanceof Pair) {
                    pair = (Pair) data;
                    askPhoneNumber((String) pair.first, (Integer) pair.second);
                }
                return;
            case 8:
            case 9:
                answerHelper.hideKeyboardAll();
                finish();
                return;
            case 10:
                if (data instanceof int[]) {
                    int[] brr = (int[]) data;
                    advanceWithQuota(brr[0], brr[1], brr[2]);
                    checkNextQuestion((short) brr[3]);
                }
                return;
            // Result 1 marks the phone verified and moves on. Any other result stays on the page.
            case 11:
                if (resultCode == 1) {
                    formData.setInCustPhone((String) data, true);
                    goToNextPage();
                }
                return;
            // Ids 12 and 13 work alike: negative stays, positive retries, and neutral accepts the
            // phone unverified and moves on.
            case 12:
                if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                    return;
                }
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    promptForNumber((String) data);
                    return;
                }
                formData.setInCustPhone((String) data, false);
                goToNextPage();
                return;
            case 13:
                if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                    return;
                }
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    // place a call to verify phone
                    startPhoneVerification((String) data);
                    return;
                }
                // accept phone as is
                formData.setInCustPhone((String) data, false);
                goToNextPage();
                return;
            case 14:
                if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                    return;
                }
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    getReward((String) data);
                    return;
                }
                formData.setInCustReward((String) data, false, null);
                refreshForm();
                return;
            case 15:
                pair = (Pair) data;
                formData.setInCustReward((String) pair.first, true, (String) pair.second);
                refreshForm();
                return;
            case 16:
                if (data instanceof Pair) {
                    pair = (Pair) data;
                    if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                        dialNumber(new Phone((String) pair.first));
                        return;
                    }
                    askPhoneNumber((String) pair.first, (Integer) pair.second);
                }
                return;
            // Ids 17 and 18 are the forced-redial dialogs from advanceWithQuota and
            // moveToPrevious.
            case 17:
                if (data instanceof Triple) {
                    Triple objects = (Triple) data;
                    if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                        selectQuestion((Integer) objects.first, (Integer) objects.second, (Integer) objects.third);
                        showCurrentQuestion();
                        action = redialAction;
                        break;
                    }
                    if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                        setIndexes((Integer) objects.first, (Integer) objects.second);
                        return;
                    }
                }
                return;
            case 18:
                if (data instanceof Integer && resultCode == DialogInterface.BUTTON_POSITIVE) {
                    selectAndRefresh((Integer) data);
                    showCurrentQuestion();
                    action = redialAction;
                    break;
                }
                return;
            case 19:
                if (data instanceof Pair) {
                    pair = (Pair) data;
                    if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                        dialNumber(new Phone((String) pair.first));
                        return;
                    }
                    showPhoneListDialog((String) pair.second);
                }
                return;
            case 20:
                if (data instanceof Pair) {
                    pair = (Pair) data;
                    showPhoneListDialog((String) pair.second);
                }
                return;
            default:
                return;
        }
        action.run();
    }

    /**
     * Only a new form can record.
     */
    protected boolean isRecordingActive(){
        return !editing && recorder != null && recorder.isRecording();
    }

    /**
     * A null form counts as saved.
     */
    protected boolean saveForm(SureFormData data, boolean readyToUpload)
    {
        return (data == null) || SureData.saveFormData(this, data, readyToUpload);
    }

    protected abstract boolean onKeyAction(short keyCode);

    /**
     * The autosave delay is the question's auto-advance delay when that is enabled; otherwise the
     * kiosk timeout in online research after the first page; otherwise none. The first call
     * creates the handler and posts the timer.
     */
    @SuppressLint("HandlerLeak")
    protected void scheduleAutoSave(){
        if (editing){
            // don't autosave when editing existing form
            return;
        }
        if (answerHelper == null){
            cancelAutoSave();
            return;
        }
        autoSaveDelay = 0;
        if (answerHelper.getQuestion().isAutoAdvance() &&
                (answerHelper.getQuestion().getAutoAdvanceDelay() > 0) &&
                Sure.getAppSettings().isAutoNext()){
            autoSaveDelay = answerHelper.getQuestion().getAutoAdvanceDelay();
            autoSaveFromPrefs = false;
        } else {
            // online interviews use the kiosk timeout, but not on the first page
            if (Sure.getAppSettings().isResearchOnline() && (pageIndex > 0)) {
                autoSaveDelay = Sure.getAppSettings().getKioskTimeout();
                autoSaveFromPrefs = true;
            }
        }
        if (autoSaveDelay == 0){
            cancelAutoSave();
            return;
        }
        if (uiHandler == null){
            uiHandler = new Handler()
            {
                @Override
                public void handleMessage(Message message)
                {
                    switch (message.what)
                    {
                        case 1:
                            onAutoSaveTimeout();
                            break;
                    }
                }
            };
            uiHandler.sendEmptyMessageDelayed(1, autoSaveDelay * 1000);
        } else {
            resetInactivityTimer();
        }
    }

    /**
     * Volume keys are swallowed in online research.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (Sure.getAppSettings().isResearchOnline() &&
                blockedKeys.contains(event.getKeyCode()))
        {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    //
    // Touches over the table are offered to the table first
    //
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // In pro builds, touches over the table go to the table first, shifted into its
        // coordinates. If the table consumes them, swipe detection and normal dispatch are
        // skipped.
        if (!PreferencesManager.isProEnabled() || !isTouchInTable(event)) {
            if (gestureDetector != null){
                gestureDetector.onTouchEvent(event);
            }
            return super.dispatchTouchEvent(event);
        }
        MotionEvent motionEvent = MotionEvent.obtain(event);
        int[] array = new int[2];
        tableView.getLocationOnScreen(array);
        motionEvent.offsetLocation(-array[0], -array[1]);
        boolean returnValue = tableView.dispatchTouchEvent(motionEvent);
        motionEvent.recycle();
        if (returnValue) {
            return true;
        }
        if (gestureDetector != null){
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Starts another form from the same template, or from one picked for research modes 2 and 3,
     * keeping language and plan. Low storage shows dialog 9, which closes the activity.
     */
    protected void newForm()
    {
        if (!Sure.hasEnoughStorage(formData.getTemplate().hasSpecialSettings())) {
            MessageDialog.createMessageWithCode(9, R.string.not_enough_space_form).showFrom(this);
            return;
        }
        TmtData template = formData.getTemplate();
        if (Sure.getAppSettings().getResearchMode() == 2) {
            template = SureData.pickTemplate(false);
        } else if (Sure.getAppSettings().getResearchMode() == 3) {
            template = SureData.pickTemplate(true);
        }
        FileLogger.logDebug("SureForm", "newForm: '" + template.getTemplateName() + "'");
        formData = new SureFormData(template, System.currentTimeMillis(), Sure.getAppSettings().getCurrentUser(),
                formData.getLangCode(), -1, formData.getPlanCode(), formData.getPlanName(), false);
        FormTracker.getInstance().track(formData);
        FileLogger.logDebug("SureForm", "Anketa ID: " + formData.getUniqId());
        // finishing is reset so the new form shows the last-question confirmation again, and saving
        // so the new form can be saved.
        finishing = false;
        saving = false;
        if (!editing && template.hasPhotoBefore()) {
            showTakePhotoDialog(false, 16);
        } else {
            showCurrentQuestion();
        }
    }

    /**
     * A question without flag M whose answer is missing goes straight to the save path. With flag
     * M, a missing answer stops with a message. Then come the photo check, the uniqueness of
     * autonumber and K2 values (excluding this form while editing), and double entry for
     * confirmable type-2 questions.
     */
    protected void onNextPressed()
    {
        if (pageIndex >= formData.getTemplate().getQuestionCount()) {
            return;
        }
        if (!answerHelper.getQuestion().isAutoAdvance()) {
            if (!answerHelper.getQuestion().hasFlagM()) {
                if (validateAnswer(false)) {
                    checkAndNextQuestion();
                    return;
                }
                if (checkQuestionPhoto()) {
                    return;
                }
            } else {
                if (validateAnswer(true)) {
                    return;
                }
                if (checkQuestionPhoto()) {
                    return;
                }
            }
            if (answerHelper.getQuestion().isAutoNumber() && (editing && !refill
                    ? !FormTracker.getInstance().isNameAvailableExcluding(answerInput.getText().toString(), formData.getTemplate(), questionIndex, formData.getDateTimeModified())
                    : !FormTracker.getInstance().isNameAvailable(answerInput.getText().toString(), formData.getTemplate(), questionIndex))) {
                MessageDialog.showMessage(this, R.string.autokey_msg);
                return;
            }
            if (answerHelper.getQuestion().hasFlagK2() && (editing && !refill
                    ? !FormTracker.getInstance().isNameAvailableExcluding(answerInput.getText().toString(), formData.getTemplate(), questionIndex, formData.getDateTimeModified())
                    : !FormTracker.getInstance().isNameAvailable(answerInput.getText().toString(), formData.getTemplate(), questionIndex))) {
                MessageDialog.showMessage(this, R.string.autokey_msg);
                return;
            }
            if (!finishing && answerHelper.getQuestion().isType2Flag2() && !answerHelper.getQuestion().isType2FlagDI()) {
                showConfirmDialog();
                return;
            }
            checkAndNextQuestion();
            return;
        }
        checkAndNextQuestion();
    }

    /**
     * Stops autosave and kiosk mode before closing.
     */
    @Override
    public void finish()
    {
        cancelAutoSave();
        if (Sure.getAppSettings().isResearchOnline()) {
            Sure.stopKioskMode(this);
        }
        super.finish();
    }

    // to be overridden in some children
    protected void onAutoSaveTimeout() {

    }

    /**
     * Page 0 asks the subclass to redraw. This class also passes 2 and 5 from the quota dialogs.
     */
    protected void refreshForm()
    {
        onPageChanged(0);
    }

    protected void onPageChanged(int page) {
    }

    protected void onCallPrompt(int callType, ResultCallback readyAction){
        // default call does nothing
    }

    protected abstract boolean hasPendingWork();

    public int getStatusHeight() {
        if (buttonRowThree.getVisibility() == View.VISIBLE){
            return Sure.getLayoutHeight(buttonRowThree);
        }
        return 0;
    }

    /**
     * Removing the pending message and dropping the handler lets the next scheduleAutoSave start a
     * fresh timer.
     */
    protected void cancelAutoSave()
    {
        if (uiHandler != null){
            uiHandler.removeMessages(1);
            uiHandler = null;
        }
    }

    /**
     * The same interval keeps recording. A different interval stops the old one first, without a
     * message.
     */
    protected void startAudioRecording(AudioInterval intv) {
        if (!editing) {
            if (recorder.isRecording()){
                if (recorder.getInterval().getStart() == intv.getStart() &&
                        recorder.getInterval().getEnd() == intv.getEnd()){
                    // same interval is already being recorded
                    return;
                }
                // terminate old interval
                stopRecording(0);
            }
            if (recorder.startRecording(formData.getUniqId(), intv)){
                if (!intv.isHiddenMode()) {
                	if (!Sure.getAppSettings().isResearchOnline()){
	                    Toast.makeText(this, getString(R.string.started_recording),
	                		Toast.LENGTH_LONG).show();
                	}
                    photoView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public int getToolbarHeight(){
        return Sure.getLayoutHeight(answerLayout2);
    }

    /**
     * Marks the question as shown whole.
     */
    protected void resetPosition(){
        answerGroupSize = 0;
        answerCount = 0;
        subIndex = 0;
        dirty = false;
    }

    /**
     * Barcode results go to the integrator's target view. Camera request codes 2 to 30 split into
     * kind and follow-up. Example: 19 gives follow-up 16 and kind 3, a photo of type 2. Video
     * durations arrive in ms and are stored in seconds. The target view is cleared after any
     * result.
     */
    @Override
    protected void onActivityResult(int id, int result, Intent data)
    {
        // let parent to process its activity results
        super.onActivityResult(id, result, data);
        // then check for barcode result
        IntentResult d = IntentIntegrator.parseActivityResult(id, result, data);
        if (d != null) {
            if (result == RESULT_OK) {
                TextView view = barcodeIntegrator.getTargetView();
                if (view != null) {
                    view.setText(d.getContents());
                }
            }
        } else {
            // camera results; bits 0x18 of the request code carry the follow-up action
            int photoType = 2;
            if (id >= 2 && id <= 30) {
                int action = id & 0x18;
                id &= ~0x18;
                if (result == RESULT_OK) {
                    int duration = 0;
                    if (id == 5) {
                        int mediaDuration = AudioRecorder.getMediaDuration(photoFile);
                        if (mediaDuration >= 0) {
                            duration = mediaDuration;
                        }
                        String videoFileName = AudioRecorder.renameWithSuffix(photoFile, "", duration);
                        FileLogger.logInfo("SureForm", "Video saved: '" + videoFileName + "'");
                        formData.addVideo(videoFileName, duration / 1000, questionIndex);
                    } else {
                        FileLogger.logInfo("SureForm", "Photo saved: " + photoFile.getAbsolutePath());
                        SureFormData form = formData;
                        String absolutePath = photoFile.getAbsolutePath();
                        if (id == 2) {
                            photoType = 1;
                        } else if (id != 3) {
                            photoType = 0;
                        }
                        form.addPhoto(absolutePath, photoType, questionIndex);
                    }
                } else {
                    FileLogger.logError("SureForm", "Photo/video cancelled?");
                }
                photoFile = null;
                handleCaptureFailure(action);
            }
        }
        barcodeIntegrator.setTargetView(null);
        // barcode scanner request code
        if (id == 49374) {
            // After a scan, dialogs are shown again on resume.
            setShowDialogsOnResume(true);
        }
    }

    // to go back to previous activity on 'back' soft or physical button
    //
    @Override
    public void onBackPressed()
    {
        // Templates may disable back. On the first cell of the first page, back asks the subclass
        // to exit, except in online research. Elsewhere it steps back.
        if (formData.getTemplate().getHeader().isDisableBack()){
            return;
        }
        if (pageIndex == 0 && subIndex == 0){
            // in online interview we must not exit anywhere
            if (Sure.getAppSettings().isResearchOnline()){
                return;
            }
            onExitRequested();
            return;
        }
        checkBackTrail();
    }

    /**
     * A change of orientation recreates the activity. The flag rides along so recording is left
     * alone.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        if (lastOrientation != orientation) {
            orientationChanged = true;
            lastOrientation = orientation;
            recreate();
        }
    }

    /**
     * A fresh start consumes the hand-off, clears shared data and call state, prepares the
     * questions, and may ask for a photo before building the layout. A restart takes the form from
     * SureData and restores the position and flags.
     */
    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);
    	if (Sure.getAppSettings().isResearchOnline()) {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	}

        barcodeIntegrator = new BarcodeIntegrator(this);
        barcodeIntegrator.setTitleByID(R.string.install_barcode_title);
        barcodeIntegrator.setMessageByID(R.string.install_barcode_msg);
        barcodeIntegrator.setButtonYesByID(R.string.yes);
        barcodeIntegrator.setButtonNoByID(R.string.no);
        lastOrientation = getResources().getConfiguration().orientation;
        if (!editing){
            recorder = AudioRecorder.getInstance();
        }

        savedState = inState;
        if (inState == null)
        {
            // create new instance
            initForm();
            SureData.setCurrentForm(null);
            SureData.setSignature(null, null);
            callCount = 0;
            callRecorder = null;
            phoneStateListener = null;
            sipCallback = null;

            if (!editing) {
                // clear recorded audio data on activity creation
                recorder.stopRecording(false);
            }
            // Edited and refilled forms rebuild question state from their answers; new forms start
            // clean.
            if (editing || refill)
            {
                // an edited or refilled form takes its questions from the filled-in answers
                formData.syncAnswersToQuestions();
            } else {
                formData.resetQuestions();
            }
            formData.autoSelectSingleOptions();
            if (!editing && formData.getTemplate().hasPhotoBefore()){
                // launch camera.
                setContentView(R.layout.new_form_empty);
                // The layout is built after the photo, by handleCaptureFailure case 8.
                showTakePhotoDialog(false, 8);
                return;
            }
        }
        else
        {
            //
            // restore form data from saved state
            //
            callDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("callDialog");
            // A dialing dialog that survived recreation gets its cancel handling back.
            if (callDialog != null){
                callDialog.setOnCancelListener(cancelListener);
            }
            formData = SureData.getCurrentForm();
            if (formData == null){
                FileLogger.logError("SureForm", "Cannot get current form. Closing activity");
                finish();
                return;
            }
            // clear shared data not to keep extra copies in the memory
            SureData.setCurrentForm(null);
            formData.refreshLangIndex();
            // -1 means no backup form was saved.
            int oldDataIndex = inState.getInt("olddata", -1);
            if (oldDataIndex != -1) {
                lastFormData = SureData.getFormsList().getForm(oldDataIndex);
            }
            editing = inState.getBoolean("editing");
            refill = inState.getBoolean("refill");
            finishing = inState.getBoolean("finishing");
            wasRecording = inState.getBoolean("wasRecording");
            orientationChanged = inState.getBoolean("orientationChanged");
			// used when restoring photo
            String photoFileName = inState.getString("curPhotoFile");
            if (photoFileName != null){
                photoFile = new File(photoFileName);
            }
            // restore answer groups
            pageIndex = formData.getQForSerialization();
            subIndex = formData.getQsubForSerialization();
            answerCount = formData.getQsubCountForSerialization();
            answerGroupSize = formData.getQsubsubCountForSerialization();
            dirty = formData.isQsubsubGeneric();
            // The serialization fields are zeroed once read, so stale values cannot be restored
            // twice.
            formData.setSerializationFields(0, 0, 0, 0, false);
            // restore questions from saved answers
            formData.syncAnswersToQuestions();
            // restore signature
            photoBitmap = SureData.getSignature();
            signatureBitmap = SureData.getSecondSignature();
            SureData.setSignature(null, null);
        }
        initLayout(inState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Sure.getAppSettings().isDesktopInterface()) {
            return false;
        }
        getMenuInflater().inflate(R.menu.form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_change_language:
                showLanguageDialog();
                return true;
            case R.id.action_change_fontsize:
                showFontSizeDialog();
                return true;
            case R.id.action_change_quota_plan:
                showQuotaPlanDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Unless the orientation changed, online research brings the task back to the front. Otherwise
     * recording stops with a 2 second minimum and is noted for onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        cancelAutoSave();
        wasRecording = false;
        // orientation has changed, no need to change activity state
        if (!orientationChanged) {
            if (Sure.getAppSettings().isResearchOnline()) {
                ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(), 0);
            } else {
                if (!editing) {
                    // when we return, we want to restore recording
                    wasRecording = stopRecording(2);
                }
            }
        }
    }

    @Override
    public void onPostCreate(Bundle inState){
        super.onPostCreate(inState);
        hasDatePicker = true;
        initPickerListeners();
    }

    /**
    * Prepare the Screen's standard options menu to be displayed.  This is
    * called right before the menu is shown, every time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The desktop layout has no options menu.
        if (Sure.getAppSettings().isDesktopInterface()) {
            return false;
        }
        menu.findItem(R.id.action_change_language).setVisible(formData.getTemplate().getLangList().length > 1);
        menu.findItem(R.id.action_change_quota_plan).setVisible(formData.getTemplate().getQuotaPlanCount() > 1);
        return true;
    }




	/**
	 * Reconnects the barcode target and the call listener or SIP callback to the new activity, and
	 * restores other texts into the desktop controllers.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// 0 means no view was waiting for a scan.
		int id = savedInstanceState.getInt("integratorId");
		if (id != 0) {
			TextView textView = (TextView) findViewById(id);
			barcodeIntegrator.setTargetView(textView);
		}

		if (Sure.getAppSettings().isUseSip() == true) {
			if (sipCallback != null) {
				sipCallback.setActivity(this);
			}
			if (phoneStateListener != null) {
				TelephonyManager tm = Sure.getTelephonyManager();
				if (tm != null && phoneStateListener != null) {
					tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				}
				phoneStateListener = null;
			}

		} else {
			if (phoneStateListener != null) {
				phoneStateListener.attach(this);
			}
			if (sipCallback != null) {
				sipCallback = null;
				SipRegistrar.setCallback(null);
			}
		}

		otherTexts = savedInstanceState.getParcelable("otherTextList");


		Question q = formData.getTemplate().getQuestion(questionIndex);

		// Desktop questions below type 20 rebuild their selection and controller binding from the
		// restored text.
		if (pageIndex < formData.getTemplate().getQuestionCount() && Sure.isDesktopInterface() && q.isTypeAtLeast20() == false) {
			resetFormState();
			saveAnswerInline();
		}


		if (Sure.isDesktopInterface() && q.isType5()) {
			otherTextHelper.restoreOtherTexts(otherTexts);
			otherTexts = null;
		}

		if (actionLayout != null) {
			submitTextAnswer();
		}
	}

	/**
	 * After rotation, the recording icon is shown again for a visible interval. After a pause, a
	 * noted recording restarts. Then autosave and kiosk mode restart.
	 */
	@Override
	public void onResume() {
		if (editing == false) {
			if (orientationChanged == true) {
				AudioInterval interval = formData.getTemplate().getAudioIntervalAt(questionIndex);
				if (recorder != null && recorder.isRecording() && interval.isHiddenMode() == false) {
					photoView.setVisibility(View.VISIBLE);
				}
			} else {
				if (wasRecording == true) {
					AudioInterval interval = formData.getTemplate().getAudioIntervalAt(questionIndex);
					if (interval != null) {
						startAudioRecording(interval);
					}
				}
			}
		}
		orientationChanged = false;


		scheduleAutoSave();

		if (Sure.isKioskMode() == true) {
			Sure.restartKioskMode(this);
		}

		super.onResume();
	}


	/**
	 * The form goes into SureData together with its position, not into the Bundle. Errors are
	 * logged, and super still runs.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SureFormData form;

		try {
			form = formData;
			
			form.setSerializationFields(pageIndex, subIndex, answerCount, answerGroupSize, dirty);

			SureData.setCurrentForm(form);

			outState.putBoolean("editing", editing);
			outState.putBoolean("refill", refill);
			outState.putBoolean("finishing", finishing);
			outState.putBoolean("wasRecording", wasRecording);
			outState.putBoolean("orientationChanged", orientationChanged);
			outState.putString("curPhotoFile", photoFile == null ? null : photoFile.getAbsolutePath());

			if (Sure.isDesktopInterface()) {
				if (searchController != null) {
					outState.putInt(SIZER_SORT_STYLE_KEY, searchController.getSearchMode());
				}
			}

			if (actionLayout != null && actionLayout.getVisibility() == View.VISIBLE) {
				outState.putBoolean(SEARCH_ALTS_LAYOUT_VISIBILITY_KEY, true);
			}

			TextView textView = barcodeIntegrator.getTargetView();
			outState.putInt("integratorId", textView == null ? 0 : textView.getId());

			int oldIndex = SureData.indexOfForm(lastFormData);
			outState.putInt("olddata", oldIndex);

			Question q = form.getTemplate().getQuestion(questionIndex);

			if (Sure.isDesktopInterface()) {
				OtherTextList texts = null;
				if (q.isType5()) {
					texts = new OtherTextList();
					otherTextHelper.collectOtherTexts(texts);
				} else if (q.isTypeGroup()) {
					texts = otherTexts;
				}
				if (texts != null) {
					outState.putParcelable("otherTextList", texts);
				}
			}

			// Signature bitmaps also go through SureData.
			if (q.isType12()) {
				Bitmap sign = signatureView.get();
				SureData.setSignature(sign, signatureView.getBackgroundBitmap());
			}
		} catch (Exception e) {
			FileLogger.logErrorWithError(TAG, "onSaveInstance", e);
		}

		super.onSaveInstanceState(outState);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}


	/**
	 * Any interaction restarts the kiosk timeout.
	 */
	@Override
	public void onUserInteraction() {
		resetInactivityTimer();
	}
	/**
	 * In kiosk mode, full screen returns 300 ms after the window gains focus, and system dialogs
	 * are closed when it loses focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (Sure.isKioskMode() == true) {
			if (hasFocus == true) {
				if (delayHandler == null) {
					delayHandler = new Handler();
				}
				if (focusRunnable == null) {
					focusRunnable = new Runnable() {
						@Override
						public void run() {
							Sure.setFullScreen(FormActivity.this, true);
						}
					};
				}
				delayHandler.postDelayed(focusRunnable, 300L);
			} else {
				sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			}
		}
	}


	/**
	 * Only the kiosk timeout is restarted by user activity.
	 */
	protected void resetInactivityTimer() {
		if (uiHandler != null && autoSaveFromPrefs == true) {
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, autoSaveDelay * 1000);
		}
	}


	protected boolean stopRecording(int minSeconds) {
		return finishRecording(minSeconds, false);
	}


	public SureFormData getFormData() {
		return formData;
	}


	/**
	 * Stops interval recording and stores the file. minSeconds 0 skips messages. For a visible
	 * interval, a save error shows a dialog when minSeconds is below 2, and a toast appears unless
	 * in kiosk mode. Returns false when editing or not recording.
	 */
	protected boolean finishRecording(int minSeconds, boolean isFinal) {
		if (editing == true) {
			return false;
		}
		
		if (recorder == null || !recorder.isRecording()) {
			return false;
		}
		
		SureFormData.MediaFile file = recorder.stopRecording(isFinal);
		photoView.setVisibility(View.GONE);

		if (recorder.getInterval().isHiddenMode() == false && minSeconds > 0) {
			int stringId;
			if (isFinal == false && AudioRecorder.getLastError() != null) {
				stringId = R.string.error_saving_recording;
				if (Sure.isKioskMode() == false && minSeconds < 2 && Sure.isActivityActive(this) == true) {
					MessageDialog.showBlockingChoiceRes(FormActivity.this, "", 
							getString(R.string.error_saving_audio), new int[] { R.string.ok });
				}
			} else {
				stringId = R.string.stopped_recording;
			}
			if (Sure.isKioskMode() == false && Sure.isActivityActive(this) == true) {
				Toast.makeText(this, getString(stringId), Toast.LENGTH_LONG).show();
			}
		}

		if (file != null) {
			formData.addMedia(file);
		}
		return true;
	}


	public int getTopBarsHeight() {
		return Sure.getLayoutHeight(headerLayout) + Sure.getLayoutHeight(footerLayout);
	}


	/**
	 * Dialog 2 asks for a photo after the form, dialog 1 for one before it. requestId becomes the
	 * follow-up base.
	 */
	public void showTakePhotoDialog(boolean showRecorder, int requestId) {
		MessageDialog.createYesNo(showRecorder == true ? 2 : 1, 
				getString(showRecorder == true ? R.string.take_photo_after : R.string.take_photo_before)).
				withPendingResult(requestId).showFrom(FormActivity.this);
	}


	/**
	 * Returns imageGetter typed as FormController.
	 */
	public FormController getFormController() {
		return imageGetter;
	}


	public BarcodeIntegrator getIntegrator() {
		return barcodeIntegrator;
	}

    /**
     * The barcode helper under the names the dialogs and the table adapter ask for it; all of them
     * hand out the one integrator of getIntegrator().
     */
    public BarcodeIntegrator getFormHelper() {
        return getIntegrator();
    }

    public BarcodeIntegrator getAlternativeActions() {
        return getIntegrator();
    }

    public HtmlImageGetter getFormProvider() {
        return imageGetter;
    }

    public HtmlImageGetter getImageGetter() {
        return imageGetter;
    }

    /**
     * The form whose media files the table cells count.
     */
    public SureFormData getMediaStore() {
        return formData;
    }

    // Heights TableFixHeaders subtracts from the visible height, besides getToolbarHeight().
    public int getTitleHeight() {
        // buttonRowThree (getStatusHeight) is never bound; the row above the table is the red check box.
        return getRedCheckboxHeight();
    }

    public int getHeaderHeight() {
        return Sure.getLayoutHeight(headerLayout);
    }

    public int getFooterHeight() {
        return Sure.getLayoutHeight(footerLayout);
    }

    public int getBottomBarHeight() {
        return getOptionsHeight();
    }

    /**
     * ZXing's scanner integration plus the view that receives the scanned text. Scanning starts
     * the scanner app (or offers to install it); the result comes back to onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    public static class BarcodeIntegrator extends IntentIntegrator implements BarcodeInput {
        private TextView targetView;

        public BarcodeIntegrator(Activity activity) {
            super(activity);
        }

        @Override
        public void setTargetView(TextView view) {
            targetView = view;
        }

        public TextView getTargetView() {
            return targetView;
        }

        @Override
        public void startScan() {
            initiateScan();
        }
    }


	public TableFixHeaders getTableView() {
		return tableView;
	}


	/**
	 * Shows the question at pageIndex. It stops recording outside audio intervals, shuffles, sets
	 * up cell stepping, and binds the question, texts and stored answer, then starts the timer,
	 * audio and autosave. Nothing happens when hasPendingWork is false or the page is past the
	 * last one.
	 */
	@SuppressLint("RtlHardcoded")
	protected void showCurrentQuestion() {
		Question q;
		Answer answer;

		if (!hasPendingWork()) {
			return;
		}

		if (editing == false && (pageIndex >= formData.getTemplate().getQuestionCount() || 
				formData.getTemplate().isInAudioInterval(pageIndex) == false)) {
			stopRecording(1);
		}

		if (pageIndex >= formData.getTemplate().getQuestionCount()) {
			return;
		}
		// isDirty stays set until loadAnswerIntoInputs, so the clears below do not reparse the
		// answer.
		isDirty = true;
		answerHelper.hideKeyboardAll();

		releaseHelpers();

		questionIndex = formData.getRotatedQuestion(pageIndex);
		q = formData.getTemplate().getQuestion(questionIndex);
		answer = formData.getAnswer(questionIndex);
		answerIndex = -1;
		activeRowIndex = -1;

		// Shuffles run only when not editing. Matrix shuffles also need subIndex 0 outside the
		// desktop interface, so the order is fixed while stepping through the cells of one question.
		if (editing == false) {
			if (q.isNumericGroupType() && q.hasQuestionFlag1() &&
					(Sure.isDesktopInterface() || subIndex == 0)) {
				answer.shuffleRowRotation(q.getMatrix());
				answer.shuffleColRotation(q.getMatrix());
			}
			if (q.isType13() && q.hasQuestionFlag1() &&
					(Sure.isDesktopInterface() || subIndex == 0)) {
				answer.shuffleColAltRotation(q.getMatrix());
			}
			if ((q.isType1() || q.isType5()) && q.hasQuestionFlag1()) {
				answer.shuffleAltRotation(q.getAlternatives());
			}
		}

		if (!Sure.isDesktopInterface()) {
			// Cell stepping starts only at subIndex 0, so returning inside a question keeps its
			// counts.
			if (q.isNumericGroupType() && subIndex == 0) {
				answerGroupSize = 1;
				answerCount = q.getMatrix().getRowCount();
				dirty = false;
				if (q.isType13()) {
					dirty = true;
					answerGroupSize = q.getMatrix().getColCount();
					answerCount *= answerGroupSize;
				}
				formData.getAnswer(questionIndex).ensureMatrixCapacity(q.getMatrix().getRowCount());
				skipHiddenAlternatives();
			}
			if (answerCount > 0) {
				answerIndex = answer.getRowRotation(subIndex / answerGroupSize);
				if (dirty)
					activeRowIndex = answer.getColRotation(subIndex % answerGroupSize);
			}
		}

		// The status comes from the cell, the row or the whole question.
		short s;
		if (answerCount > 0) {
			if (dirty) {
				s = formData.getCellStatus(questionIndex, q.getMatrix().getRowOrdinal(answerIndex), 
						q.getMatrix().getColCode(activeRowIndex));
			} else {
				s = formData.getAltStatus(questionIndex, q.getMatrix().getRowOrdinal(answerIndex));
			}
		} else {
			s = formData.getAnswerStatus(questionIndex);
		}

		answerHelper.setQuestion(q, answerIndex, activeRowIndex, s);

		progressBar.setProgress(pageIndex);
		signatureView.reset();
		resetInputs();
		clearQuestionText();
		refreshToggles();

		if (q.hasFlagH() == true) {
			if (Sure.getAppSettings().isOnlineResearch() == false) {
				titleView.setTextAppearance(this, R.style.TextFormQuestionCustomNormal);
				commentView.setTextAppearance(this, R.style.TextFormQuestionCommentCustomNormal);
				titleView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
				commentView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
				titleView.setText(Sure.parseAnswerHtml(q.getQuestionText(), imageGetter, formData));
				commentView.setText(Sure.parseAnswerHtml(q.getComment(), imageGetter, formData));
				commentView.setVisibility(q.getComment().length() == 0 ? View.GONE : View.VISIBLE);
			} else {
				titleView.setVisibility(View.GONE);
				commentView.setVisibility(View.GONE);
				if (questionWebView != null && bottomWebView != null) {
					questionWebView = recreateWebView(questionWebView, 18, 
							questionTextSize);
					loadHtmlContent(questionWebView, q.getQuestionText());
					questionWebView.setVisibility(View.VISIBLE);
					if (q.getComment().length() > 0) {
						bottomWebView = recreateWebView(bottomWebView, 16, 
								webTextSize);
						loadHtmlContent(bottomWebView, q.getComment());
						bottomWebView.setVisibility(View.VISIBLE);
					}
				}
			}
			alternativeText.setTextAppearance(this, R.style.TextFormRadioCustomNormal);
			alternativeText.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
		} else {
			if (Sure.getAppSettings().isOnlineResearch() == true) {
				titleView.setVisibility(View.VISIBLE);
				if (questionWebView != null && bottomWebView != null) {
					questionWebView.setVisibility(View.GONE);
					bottomWebView.setVisibility(View.GONE);
				}
			}
			titleView.setTextAppearance(this, R.style.TextFormQuestionCustom);
			commentView.setTextAppearance(this, R.style.TextFormQuestionCommentCustom);
			alternativeText.setTextAppearance(this, R.style.TextFormRadioCustom);
			titleView.setMovementMethod(null);
			commentView.setMovementMethod(null);
			alternativeText.setMovementMethod(null);
			titleView.setText(q.getQuestionText());
			commentView.setText(q.getComment());
			commentView.setVisibility(q.getComment().length() == 0 ? View.GONE : View.VISIBLE);
		}

		if (Sure.getAppSettings().getFontDelta() != 0) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionTextSize + Sure.getAppSettings().getFontDelta());
			commentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, webTextSize + Sure.getAppSettings().getFontDelta());
			alternativeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseStatusSize + Sure.getAppSettings().getFontDelta());
		}

		if (!Sure.isDesktopInterface()) {
			if (answerCount > 0) {
				hintView.setVisibility(View.VISIBLE);
				hintView.setText(Sure.parseAnswerHtml(q.getMatrix().getRowText(answerIndex), null, null));
				hintView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
				if (dirty) {
					footerView.setVisibility(View.VISIBLE);
					footerView.setText(Sure.parseAnswerHtml(q.getMatrix().getColText(activeRowIndex), null, null));
					footerView.setMovementMethod(FileLinkMovementMethod.withData(formData.getTemplate()));
				} else {
					footerView.setVisibility(View.GONE);
					footerView.setMovementMethod(null);
				}
			} else {
				hintView.setVisibility(View.GONE);
				hintView.setMovementMethod(null);
				footerView.setVisibility(View.GONE);
				footerView.setMovementMethod(null);
			}
		}

		// The comment shown is the stored comment, or the default text for type 2 when there is
		// none. While stepping, it is replaced by the per-cell or per-row other text.
		String text = answer.getComment();
		if (text == null) {
			if (q.isType2()) {
				text = q.getDefaultText();
			}
		}
		if (dirty) {
			text = answer.getOtherTextAt(q.getMatrix(), answerIndex, activeRowIndex);
		} else if (answerCount > 0) {
			text = answer.getOtherText(q.getMatrix(), answerIndex);
		}
		commentInput.setText(text);
		
		loadAnswerIntoInputs();
		scrollToBottomDelayed();
		updateActionButtons();

		if (clearButton2 != null) {
			if (formData.hasQuota() == true) {
				clearButton2.setVisibility(View.GONE);
			} else {
				clearButton2.setVisibility(View.VISIBLE);
			}
		}

		// The timer starts on the first cell only.
		if ((editing == false || refill == true) && subIndex == 0) {
			answer.startTimer();
		}

		if (Sure.isDesktopInterface()) {
			scrollToTop();
		}

		if (editing == false) {
			AudioInterval interval = formData.getTemplate().getAudioIntervalAt(questionIndex);
			if (interval != null) {
				startAudioRecording(interval);
			}
		}

		scheduleAutoSave();
	}


	/**
	 * A null form counts as saved; otherwise it is saved with a backup.
	 */
	protected boolean saveFormData(SureFormData formToSave, boolean useTimestamp, boolean restore) {
		if (formToSave != null) {
			return SureData.saveFormWithBackup(this, formToSave, useTimestamp, restore);
		}
		return true;
	}


	public int getOptionsHeight() {
		return Sure.getLayoutHeight(bottomContainer);
	}
}
