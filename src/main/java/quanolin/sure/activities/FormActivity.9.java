package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.ResultCallback;

import quanolin.sure.app.Sure;
import quanolin.sure.data.AudioInterval;
import quanolin.sure.data.Phone;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.table.TableFixHeaders;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.ProgressDialogFragment;
import quanolin.sure.utils.AudioRecorder;
import quanolin.sure.utils.CallRecorder;
import quanolin.sure.utils.FormTracker;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.PreferencesManager;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.SignatureView;
import quanolin.sure.utils.SipManager;
import quanolin.sure.utils.Triple;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

@SuppressLint("SimpleDateFormat")
public abstract class FormActivity
        extends PermissionResultActivity
{
    protected static SureFormData currentForm;
    protected static SureFormData backupFormData;

    /**
     * These static fields outlive a recreated activity. They are cleared only when onCreate runs
     * without saved state.
     */
    private static int callCount;

    private static CallStateListener phoneStateListener;
    private static SipManager.SipCallback pendingCallback;
    private EditText codeConfirmInput;
    // recorder is singleton
    private AudioRecorder recorder;
    // recording continues when activity restarts after photo
    protected boolean wasRecording;
    protected SureFormData formData;
    private LinearLayout bottomLayout2;
    protected SureFormData lastFormData;
    // data for answer editor
    protected QuestionInputController answerHelper;
    private LinearLayout buttonRowThree;
    private CallRecorder callRecorder;
    private ProgressDialogFragment callDialog;
    private int lastOrientation;
    private boolean orientationChanged;
    private TableFixHeaders tableView;
    private File photoFile;
    private b.a.b.a.a.a_2 barcodeInstaller;
    private LinearLayout buttonRowOne;
    private SignatureView signatureView;
    private GestureDetector gestureDetector;
    private Handler uiHandler;
    // auto-save delay in seconds and whether it was taken from the app settings
    private int autoSaveDelay;
    private boolean autoSaveFromPrefs;
    private ImageView photoView;
    private float touchStartY;
    private EditText answerInput;
    private float baseHintSize, baseStatusSize;
    private LinearLayout answerLayout2;
    private Bundle savedState;
    private ToggleButton toggleButton;
    private boolean hasDatePicker;
    protected boolean dirty;
    private Bitmap photoBitmap = null,
            signatureBitmap = null;
    // current position in form data
    protected int questionIndex = 0, pageIndex = 0, subIndex = 0;
    protected int answerCount = 0, answerGroupSize = 0;
    // state control variables
    private boolean editing = false;
    protected boolean refill = false;
    // hardware keys swallowed in online interviews
    private final ArrayList<Integer> blockedKeys =
            new ArrayList<>(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    private ActionCallback saveCallback = new ActionCallback()
    {
        @Override
        public void onAction()
        {
            dialNumber(formData.getCallPhone());
        }
    };

    private ActionCallback itemCallback = new ActionCallback()
    {
        @Override
        public void onAction()
        {
            onCallPrompt(7, callReturnAction);
        }
    };

    private ResultCallback callReturnAction = new ResultCallback()
    {
        @Override
        public void onResult(Activity activity, int result, String message)
        {
            // The callback can arrive after the activity is gone, so it logs and returns instead
            // of touching a dead activity.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()){
                FileLogger.logErrorToFile("SureForm", "callReturnCmd: activity died");
                return;
            }
            ((FormActivity) activity).closeFormCommand();
        }
    };

    private ActionCallback noCallAction = new ActionCallback()
    {
        @Override
        public void onAction()
        {
            MessageDialog.createYesNoRes(5, R.string.sure_to_continue_no_call)
                    .showFrom(FormActivity.this);
        }
    };
    private ActionCallback noRedialAction = new ActionCallback()
    {
        @Override
        public void onAction()
        {
            MessageDialog.createYesNoRes(6, R.string.sure_to_continue_no_redial)
                    .showFrom(FormActivity.this);
        }
    };
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            FileLogger.logInfo("SureForm", "Cancelled call");
            dismissDialog();
            finishCallRecording(true);
            // A cancelled call closes the form only for new forms. When editing, the form stays
            // open.
            if (!editing) {
                closeFormCommand();
            }
        }
    };
    protected boolean finishing;

    static class PendingResult
    {
        int code;
        String message;

        /**
         * Zero code and null message mean no pending result.
         */
        public void reset()
        {
            code = 0;
            message = null;
        }
    }

    protected abstract void onExitRequested();

    protected void dismissAllDialogs()
    {
        Set<DialogFragment> dialogs = getShownDialogs();
        if (dialogs != null) {
            for (DialogFragment fragment : dialogs) {
                // Only dialogs that are attached, not being removed and actually showing are
                // dismissed, so a half-removed fragment is not dismissed twice.
                if (fragment != null && fragment.isAdded() && !fragment.isRemoving() && fragment.getDialog() != null
                        && fragment.getDialog().isShowing()) {
                    fragment.dismiss();
                }
            }
        }
    }

    @Override
    public void onDialogResult(final int callType, int resultCode, final Object data) {
        // Cases that pick an action break out of the switch so the shared action.run() at the end
        // runs. Every other path returns.
        Pair pair;
        ActionCallback action;
        switch (callType) {
            case 1:
            case 2:
                if (data instanceof Integer) {
                    if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                        Sure.requestCameraPermission(this, new ActionCallback() {
                            @Override
                            public void onAction() {
                                // Dialog type 2 takes photo kind 2 and any other type takes kind
                                // 1. The Integer carried with the dialog is passed on as the
                                // follow-up action.
                                takePhoto(callType != 2 ? 1 : 2, (short) 0, (short) 0, (Integer) data);
                            }
                        });
                        return;
                    }
                    // Declining the photo runs the same follow-up as a finished or cancelled
                    // capture.
                    handleCaptureFailure((Integer) data);
                }
                return;
            case 3:
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    action = saveCallback;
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
                    action = saveCallback;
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
                    // The array must hold four ints: three for the quota step and one for the
                    // next-question check.
                    int[] brr = (int[]) data;
                    advanceWithQuota(brr[0], brr[1], brr[2]);
                    checkNextQuestion((short) brr[3]);
                }
                return;
            case 11:
                if (resultCode == 1) {
                    formData.setInCustPhone((String) data, true);
                    goToNextPage();
                }
                return;
            case 12:
                if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                    return;
                }
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    promptForNumber((String) data);
                    return;
                }
                // Any button other than positive or negative accepts the phone unverified.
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
                // A reward accepted without the positive button is stored unconfirmed and without
                // a second value.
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
            case 17:
                if (data instanceof Triple) {
                    Triple objects = (Triple) data;
                    if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                        // Positive jumps to the chosen question and dials again. Negative only
                        // moves the indexes without showing anything.
                        selectQuestion((Integer) objects.first, (Integer) objects.second, (Integer) objects.third);
                        showCurrentQuestion();
                        action = saveCallback;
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
                    action = saveCallback;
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

    protected boolean isRecordingActive(){
        // Editing sessions never count as recording, even if the shared recorder is running.
        return !editing && recorder != null && recorder.isRecording();
    }

    protected boolean saveForm(SureFormData data, boolean readyToUpload)
    {
        // A null form counts as saved.
        return (data == null) || SureData.saveFormData(this, data, readyToUpload);
    }

    protected abstract boolean onKeyAction(short keyCode);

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
        // The question's own delay wins only when it is auto-advance, positive and auto-next is
        // on. Otherwise the kiosk timeout may apply, and a zero result turns auto-save off.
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
            // The message is posted only when the handler is first built. Later calls reset the
            // timer on the existing handler instead. The delay is in seconds, so 30 becomes 30000
            // ms.
            uiHandler.sendEmptyMessageDelayed(1, autoSaveDelay * 1000);
        } else {
            resetInactivityTimer();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (Sure.getAppSettings().isResearchOnline() &&
                blockedKeys.contains(event.getKeyCode()))
        {
            // Returning true consumes the key, so volume changes are ignored during online
            // interviews.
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
        if (!PreferencesManager.isProEnabled() || !isTouchInTable(event)) {
            if (gestureDetector != null){
                gestureDetector.onTouchEvent(event);
            }
            return super.dispatchTouchEvent(event);
        }
        // The table gets a copy moved into its own coordinates. The copy is recycled, and the
        // original event stays in screen coordinates for the gesture detector and super.
        MotionEvent motionEvent = MotionEvent.obtain(event);
        int[] array = new int[2];
        tableView.getLocationOnScreen(array);
        motionEvent.offsetLocation(-array[0], -array[1]);
        boolean returnValue = tableView.dispatchTouchEvent(motionEvent);
        motionEvent.recycle();
        // If the table consumed the touch, the gesture detector and the rest of the window never
        // see it.
        if (returnValue) {
            return true;
        }
        if (gestureDetector != null){
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    protected void newForm()
    {
        // The space check uses the current form's template, before modes 2 and 3 may replace it
        // with a picked template.
        if (!Sure.hasFreeSpace(formData.getTemplate().getRequiredSpace())) {
            MessageDialog.createInfoRes(9, R.string.not_enough_space_form).showFrom(this);
            return;
        }
        TmtData template = formData.getTemplate();
        if (Sure.getAppSettings().getNextFormMode() == 2) {
            template = SureData.pickTemplate(false);
        } else if (Sure.getAppSettings().getNextFormMode() == 3) {
            template = SureData.pickTemplate(true);
        }
        FileLogger.logDebug("SureForm", "newForm: '" + template.getName() + "'");
        // The new form keeps the language, batch id and batch name of the previous one.
        formData = new SureFormData(template, System.currentTimeMillis(), Sure.getAppSettings().getInterviewerId(),
                formData.getLangIndex(), -1, formData.getBatchId(), formData.getBatchName(), false);
        FormTracker.getInstance().addForm(formData);
        FileLogger.logDebug("SureForm", "Anketa ID: " + formData.getUniqId());
        // finishing is reset so the new form shows the last-question confirmation again.
        finishing = false;
        if (!editing && template.isPhotoBefore()) {
            showTakePhotoDialog(false, 16);
        } else {
            showCurrentQuestion();
        }
    }

    protected void onNextPressed()
    {
        if (pageIndex >= formData.getTemplate().getPageCount()) {
            return;
        }
        // Auto-advance questions skip validation, photo and key checks and go straight to saving.
        if (!answerHelper.getQuestion().isAutoAdvance()) {
            if (answerHelper.getQuestion().isOptional()) {
                // For optional questions a true result saves at once. For required ones a true
                // result stops here.
                if (validateAnswer(false)) {
                    validateAndSave();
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
            // An edit that is not a refill checks the key against the form's edit key. New forms
            // and refills use the plain check.
            if (answerHelper.getQuestion().isAutoKey() && (editing && !refill
                    ? !FormTracker.getInstance().isKeyValidForEdit(answerInput.getText().toString(), formData.getTemplate(), questionIndex, formData.getEditKey())
                    : !FormTracker.getInstance().isKeyValid(answerInput.getText().toString(), formData.getTemplate(), questionIndex))) {
                MessageDialog.showMessage(this, R.string.autokey_msg);
                return;
            }
            if (answerHelper.getQuestion().isUniqueKey() && (editing && !refill
                    ? !FormTracker.getInstance().isKeyValidForEdit(answerInput.getText().toString(), formData.getTemplate(), questionIndex, formData.getEditKey())
                    : !FormTracker.getInstance().isKeyValid(answerInput.getText().toString(), formData.getTemplate(), questionIndex))) {
                MessageDialog.showMessage(this, R.string.autokey_msg);
                return;
            }
            // The confirmation is shown once. finishing set elsewhere lets the next press save
            // without asking.
            if (!finishing && answerHelper.getQuestion().isLastQuestion() && !answerHelper.getQuestion().skipsConfirmation()) {
                showConfirmDialog();
                return;
            }
            validateAndSave();
            return;
        }
        validateAndSave();
    }

    @Override
    public void finish()
    {
        // The pending auto-save is dropped before finishing so it cannot fire after the activity
        // closes.
        cancelAutoSave();
        // Online interviews are reported on every finish, whatever caused it.
        if (Sure.getAppSettings().isResearchOnline()) {
            Sure.onOnlineFormFinish(this);
        }
        super.finish();
    }

    // to be overridden in some children
    protected void onAutoSaveTimeout() {

    }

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
        // A hidden status row counts as zero height.
        if (buttonRowThree.getVisibility() == View.VISIBLE){
            return Sure.getLayoutHeight(buttonRowThree);
        }
        return 0;
    }

    protected void cancelAutoSave()
    {
        if (uiHandler != null){
            uiHandler.removeMessages(1);
            // The handler is nulled so the next scheduleAutoSave builds a new one and posts a
            // fresh message.
            uiHandler = null;
        }
    }

    protected void startAudioRecording(AudioInterval intv) {
        if (!editing) {
            if (recorder.isRecording()){
                // Only the start and end are compared, so the same interval keeps recording
                // without a restart.
                if (recorder.getInterval().getStart() == intv.getStart() &&
                        recorder.getInterval().getEnd() == intv.getEnd()){
                    // same interval is already being recorded
                    return;
                }
                // terminate old interval
                stopRecording(0);
            }
            if (recorder.startRecording(formData.getUniqId(), intv)){
                // Hidden-mode intervals start without showing the indicator view. The toast is
                // also skipped online.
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
     * Clears the answer-group position and the dirty flag. Page and question indexes are kept.
     */
    protected void resetPosition(){
        answerGroupSize = 0;
        answerCount = 0;
        subIndex = 0;
        dirty = false;
    }

    @Override
    protected void onActivityResult(int id, int result, Intent data)
    {
        // let parent to process its activity results
        super.onActivityResult(id, result, data);
        // then check for barcode result
        b.a.b.a.a.b_2 d = b.a.b.a.a.a_2.m(id, result, data);
        if (d != null) {
            if (result == RESULT_OK) {
                TextView view = barcodeInstaller.h();
                if (view != null) {
                    view.setText(d.a());
                }
            }
        } else {
            // camera results; bits 0x18 of the request code carry the follow-up action
            int photoType = 2;
            // Only request codes 2 to 30 are split. Clearing bits 0x18 leaves the capture kind, so
            // 26 (0x1A) gives action 24 and kind 2, and 11 (0x0B) gives action 8 and kind 3.
            if (id >= 2 && id <= 30) {
                int action = id & 0x18;
                id &= ~0x18;
                if (result == RESULT_OK) {
                    int duration = 0;
                    // Kind 5 is a video. A negative duration from the file counts as 0, and the
                    // stored length is truncated by integer division, so 65400 becomes 65.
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
                        // Kind 2 is stored as photo type 1, kind 3 keeps type 2, and every other
                        // non-video kind becomes type 0.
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
                // The follow-up action runs whether the capture succeeded or was cancelled, and
                // the file reference is dropped first so it is not reused.
                photoFile = null;
                handleCaptureFailure(action);
            }
        }
        // This runs for every activity result, including the camera results handled above.
        barcodeInstaller.q(null);
        // barcode scanner request code
        if (id == 49374) {
            setShowDialogsOnResume(true);
        }
    }

    // to go back to previous activity on 'back' soft or physical button
    //
    @Override
    public void onBackPressed()
    {
        // When the template disables back, the key does nothing at all.
        if (formData.getTemplate().getHeader().isBackDisabled()){
            return;
        }
        // Exit is offered only at page 0, sub-index 0. Online interviews never exit here, and
        // deeper positions go back through the trail.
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

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        // Orientation changes recreate the activity. The flag makes onPause skip stopping the
        // recording and moving the task during that restart.
        if (lastOrientation != orientation) {
            orientationChanged = true;
            lastOrientation = orientation;
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);
    	if (Sure.getAppSettings().isResearchOnline()) {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    	}

        barcodeInstaller = new b.a.b.a.a.a_2(this);
        barcodeInstaller.r(R.string.install_barcode_title);
        barcodeInstaller.p(R.string.install_barcode_msg);
        barcodeInstaller.o(R.string.yes);
        barcodeInstaller.n(R.string.no);
        lastOrientation = getResources().getConfiguration().orientation;
        // The recorder is obtained only for new forms. Editing code paths must not use it.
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
            pendingCallback = null;

            if (!editing) {
                // clear recorded audio data on activity creation
                recorder.stopRecording(false);
            }
            if (editing || refill)
            {
                // an edited or refilled form takes its questions from the filled-in answers
                formData.syncAnswersToQuestions();
            } else {
                formData.resetQuestions();
            }
            formData.autoSelectSingleOptions();
            if (!editing && formData.getTemplate().isPhotoBefore()){
                // launch camera.
                setContentView(R.layout.new_form_empty);
                // The photo-before flow shows an empty layout and returns before initLayout.
                showTakePhotoDialog(false, 8);
                return;
            }
        }
        else
        {
            //
            // restore form data from saved state
            //
            callDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("sipCallDialog");
            if (callDialog != null){
                callDialog.setOnCancelListener(cancelListener);
            }
            // On restore the form comes from SureData, not the Bundle. Without it the activity
            // cannot continue and closes.
            formData = SureData.getCurrentForm();
            if (formData == null){
                FileLogger.logError("SureForm", "Cannot get current form. Closing activity");
                finish();
                return;
            }
            // clear shared data not to keep extra copies in the memory
            SureData.setCurrentForm(null);
            formData.refreshLangIndex();
            // -1 means no previous form was saved.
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
        // The desktop interface has no options menu, both when it is created and when it is
        // prepared.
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

    @Override
    public void onPause()
    {
        super.onPause();
        cancelAutoSave();
        // wasRecording is cleared first, so only an offline, non-editing pause that actually
        // stopped a recording leaves it true.
        wasRecording = false;
        // orientation has changed, no need to change activity state
        if (!orientationChanged) {
            // In online mode the task is brought back to the front whenever the activity pauses.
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
        // The flag is set before setupDatePicker runs.
        hasDatePicker = true;
        setupDatePicker();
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
        if (Sure.getAppSettings().isDesktopInterface()) {
            return false;
        }
        // The language and quota-plan items appear only when there is more than one to choose
        // from.
        menu.findItem(R.id.action_change_language).setVisible(formData.getTemplate().getLangList().length > 1);
        menu.findItem(R.id.action_change_quota_plan).setVisible(formData.getTemplate().getQuotaPlanCount() > 1);
        return true;
    }
}
