package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import quanolin.sure.app.Sure;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.table.TableFixHeaders;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.utils.AlternativeListController;
import quanolin.sure.utils.AlternativeListController2;
import quanolin.sure.utils.CallRecorder;
import quanolin.sure.utils.HtmlImageGetter;
import quanolin.sure.utils.MatrixTableController;
import quanolin.sure.utils.OnlineResearchUtils;
import quanolin.sure.utils.PreferencesManager;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.SearchController;
import quanolin.sure.utils.SignatureView;
import quanolin.sure.utils.SipManager;
import quanolin.sure.utils.ViewClickListener;

import java.io.File;
import java.util.Calendar;

/**
 * Activity for displaying and managing form questions
 */
@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {

    private static final String SIZER_SORT_STYLE_KEY = "sizerSortStyle";//Key for sort style of sizer codes list
    private static final String SEARCH_ALTS_LAYOUT_VISIBILITY_KEY = "searchAltsLayoutVisible";

    /**
     * Static, so the count is shared across activity instances. A value of 0 makes the phone icon
     * open the redial dialog.
     */
    private static int callCount = 0;

    private static SipManager.SipCallback pendingCallback;

    protected static TmtData tmtData;
    protected static SureFormData currentForm;
    protected static SureFormData backupFormData;
    protected static int activeFormIndex;
    /**
     * Questionnaire object
     */
    protected SureFormData formData;
    protected QuestionInputController answerHelper = null;
    /**
     * Index of question in questionnaire
     */
    protected int questionIndex = 0;
    protected int answerCount = 0;
    /////Form fields
    /**
     * Text views for showing question text, info text,hint text
     */
    private TextView titleView;
    private TextView commentView;
    private TextView hintView;
    private TextView footerView;
    private TextView counterView;
    private TextView alternativeText;
    private TextView statusView;
    private ImageButton commentIconButton;
    private ImageButton backButton;
    private ImageButton backImageButton;
    private ImageButton btnNext;
    /**
     * Progress bar
     */
    private ProgressBar progressBar;
    private ImageView photoView;
    /**
     * Edit text for entering answer for question
     */
    private EditText answerInput;
    /**
     * Edit text for entering comments for question
     */
    private EditText commentInput;
    /**
     * Edit text for alternative entering
     */
    private EditText altSearchField;
    /**
     * ImageButton for clear alternative search field
     */
    private ImageButton altSearchClearButton;
    /**
     * Edit texts to search code by value
     */
    private EditText codeInput;
    private EditText codeConfirmInput;
    /**
     * Layout containing answer edit text
     */
    private LinearLayout answerLayout2;
    /**
     * Layout containing comment edit text
     */
    private LinearLayout commentLayout;
    private LinearLayout actionLayout;
    private LinearLayout buttonRowOne;
    private LinearLayout bottomLayout;
    private LinearLayout checkBoxListLayout;
    private LinearLayout answerLayout;
    private LinearLayout choiceContainerTwo;
    private LinearLayout choiceContainerFour;
    private LinearLayout dateContainer;
    private LinearLayout cancelLayout;
    private TableFixHeaders tableView;
    /**
     * Layout containing signature view
     */
    private LinearLayout bottomLayout2;
    /**
     * Answer helper for enter code by value
     */
    private SearchController answerHandler;
    private AlternativeListController2 answerHelper2;
    private AlternativeListController otherTextHelper;
    private MatrixTableController barcodeHelper;
    /**
     * DatePicker object
     */
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Application handler
     */
    private Handler uiHandler;
    /**
     * Application handler
     */
    private Handler delayHandler;
    private ScrollView scrollView;
    private WebView questionWebView;
    private WebView bottomWebView;
    private ToggleButton toggleButton;
    private ToggleButton noButton;
    private ToggleButton toggleNoAnswer;
    private ImageButton clearButton;
    private ImageButton quotaPlanButton;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;
    private LinearLayout bottomContainer;
    private SignatureView signatureView;
    private ImageButton altSearchIconButton;
    protected ImageButton previousButton;
    protected ImageButton btnClearAnswer;
    protected Button submitButton;
    private Button cancelButton;
    private Button confirmButton;
    private int activeRowIndex = 0;
    private boolean editing = false;
    protected boolean refill = false;
    private boolean isDirty = false;

    /**
     * Bundle for saving form state
     */
    private Bundle savedState;

    private ImageView phoneIcon;
    private File outputFile;

    protected boolean wasRecording;
    protected boolean finishing;
    /**
     * Basic text sizes for autoscale
     */
    private float touchStartY;
    private float questionTextSize;
    private float baseFooterSize;
    private float basePinSize;
    private float baseHintSize;
    private float baseStatusSize;
    private float baseEditSize;
    private float baseButtonSize;
    private float answerTextSize;
    private HtmlImageGetter imageGetter;
    private CallRecorder callRecorder;
    private b.a.b.a.a.a_2 barcodeInstaller;
    private c.a.b.a_2 noRedialAction = new c.a.b.a_2() {
        @Override
        public void a() {
            // Asks for yes/no confirmation under dialog code 6.
            MessageDialog.createYesNoRes(6, R.string.sure_to_continue_no_redial).showFrom(FormActivity.this);
        }
    };

    @SuppressLint("NewApi")
    private void initLayout(Bundle savedInstanceState) {
        // Cleared on every call, including the early return below; the layout itself is built only
        // once per instance, on the first call while scrollView is still null.
        savedState = null;
        if (scrollView != null)
            return;

        setContentView(!Sure.isTrackingEnabled() ?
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

        scrollView = (ScrollView) findViewById(!Sure.isTrackingEnabled() ? R.id.sv_new_form_main_scroll_view : R.id.ll_new_scroll_form_main);
        titleView = (TextView) findViewById(R.id.tv_new_form_question);
        commentView = (TextView) findViewById(R.id.tv_new_form_question_comment);
        // The web views are bound only when isOnlineResearch is set and stay null otherwise.
        if (Sure.getAppSettings().isOnlineResearch()) {
            questionWebView = (WebView) findViewById(R.id.tv_new_form_question_web);
            bottomWebView = (WebView) findViewById(R.id.tv_new_form_question_comment_web);
        }
        // These two views are bound only for the non-tracking layout. Otherwise they stay null,
        // which is why hintView is null-checked before its text size is read.
        if (!Sure.isTrackingEnabled()) {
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
        // Created only in research-online mode and null otherwise. It is added to codeInput and
        // codeConfirmInput later only under the same condition, so a null listener is never
        // registered.
        TextWatcher inputListener;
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
                    // Each text edit is reported as a user interaction, just as a touch is.
                    FormActivity.this.onUserInteraction();
                }
            };
            answerInput.addTextChangedListener(inputListener);
            commentInput.addTextChangedListener(inputListener);
        } else {
            inputListener = null;
        }
        ImageView backIconView = (ImageView) findViewById(R.id.img_logo);
        // previousButton must already be assigned by this point, because its drawable height is
        // read when a logo exists.
        if (formData.getTemplate().getLogoDrawable() != null) {
            Drawable wantedResource = previousButton.getDrawable();
            Drawable newResource = formData.getTemplate().getLogoDrawable();
            // Scales the logo to the previous button's intrinsic height. For example, a 48 px
            // button and a 96 px logo give a factor of 0.5.
            backIconView.setImageDrawable(Sure.scaleDrawable(newResource, (float)wantedResource.getIntrinsicHeight() / (float) newResource.getIntrinsicHeight()));
        } else {
            backIconView.setVisibility(View.INVISIBLE);
        }

        // The logo opens form info only outside research-online mode.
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
            // The quota plan button is shown only when there is more than one plan. Touch feedback
            // is applied either way.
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
        // Auto-advance is wired only to the yes and no toggles. The no-answer toggle never moves
        // to the next question.
        if (Sure.isTrackingEnabled() && Sure.getAppSettings().shouldAutoNext()) {
            ViewClickListener buttonListener = new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    goToNextQuestion();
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
        Calendar minDate = Calendar.getInstance();
        // The picker starts at today, and its limits are set afterwards. The same Calendar is
        // reused for both limits, so they keep the current time of day.
        datePicker.init(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH), null);
        minDate.set(1582, Calendar.JANUARY, 1);
        datePicker.setMinDate(minDate.getTimeInMillis());
        minDate.set(2100, Calendar.JANUARY, 1);
        datePicker.setMaxDate(minDate.getTimeInMillis());
        cancelLayout = (LinearLayout) findViewById(R.id.ll_new_form_answer_time);
        timePicker = (TimePicker) findViewById(R.id.dt_new_form_answer_time);
        timePicker.setIs24HourView(true);
        setupDatePicker();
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
        if (Sure.isTrackingEnabled()) {
            //Layouts visibilities and click listeners
            answerLayout = (LinearLayout) findViewById(R.id.ll_new_form_list);
            choiceContainerTwo = (LinearLayout) findViewById(R.id.ll_new_form_radio_list);
            checkBoxListLayout = (LinearLayout) findViewById(R.id.ll_new_form_check_box_list);
            choiceContainerFour = (LinearLayout) findViewById(R.id.ll_new_form_code_table_list);
            if (!Sure.getAppSettings().isResearchOnline()) {
                actionLayout = (LinearLayout) findViewById(R.id.ll_alt_search);
                // The search panel may be missing from the layout. In that case the search field
                // and its buttons stay null, and the saved panel state is ignored.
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
                            // While isDirty is true, text changes are not submitted.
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
                    // Switches between GONE and VISIBLE. Any other state, such as INVISIBLE,
                    // becomes GONE.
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
            otherTextHelper = new AlternativeListController(this, checkBoxList, imageGetter, barcodeInstaller);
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
            // getInt returns 0 when the key is absent, so the sort style is 0 both on a fresh
            // start and when nothing was saved.
            if (savedInstanceState != null) {
                sortStyle = savedInstanceState.getInt(SIZER_SORT_STYLE_KEY);
            }
            final ListView sizerCodes = (ListView) findViewById(R.id.lv_sizer_strings_list);
            answerHandler = new SearchController(this, sizerCodes, codeInput, codeConfirmInput, cancelButton, confirmButton, sortStyle);
            tableView = (TableFixHeaders) findViewById(R.id.grid_matrix);
            barcodeHelper = new MatrixTableController(this, tableView);

            // On every touch, the nested lists (and the matrix table when pro is enabled) allow
            // their parents to intercept again. Returning false leaves normal touch handling
            // unchanged.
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

        // Outside the tracking layout, several of these views are null: the list layouts, the
        // table, the search panel, and the comment and photo icons.
        answerHelper.bindViews(submitButton, statusView, answerInput, commentInput, answerLayout2,
                buttonRowOne, bottomLayout, commentLayout, answerLayout, choiceContainerTwo,
                checkBoxListLayout, choiceContainerFour, tableView, actionLayout,
                bottomLayout2, btnClearAnswer, dateContainer, cancelLayout, backButton,
                commentIconButton, clearButton);

        //Initialize base text sizes
        touchStartY = titleView.getTextSize();
        questionTextSize = commentView.getTextSize();
        baseFooterSize = answerInput.getTextSize();
        basePinSize = commentInput.getTextSize();
        baseHintSize = statusView.getTextSize();
        baseStatusSize = alternativeText.getTextSize();
        // Without the code search fields, baseEditSize and baseButtonSize keep their default value
        // of 0.
        if (codeInput != null) {
            baseEditSize = codeInput.getTextSize();
            baseButtonSize = cancelButton.getTextSize();
        }
        if (hintView != null) {
            answerTextSize = hintView.getTextSize();
        }

        updateTextSizes();
        if (!editing) {
            // The language icon appears only when not editing, in the desktop interface, and when
            // the template has more than one language.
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
            // When editing, the icon needs an existing call phone. When not editing, it needs
            // phone input to be allowed or a phone list to exist. Otherwise it is hidden.
            if ((!editing || formData.getCallPhone() != null) && (editing || formData.getTemplate().getHeader().isPhoneInputAllowed() || formData.getTemplate().isPhoneListExist())) {
                phoneIcon.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        // With no call counted, the redial dialog opens. Otherwise the click
                        // finishes recording only without SIP and below Android 10, and does
                        // nothing in every other case.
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
            // Touch feedback is applied even when the icon has been hidden.
            Sure.setTouchFeedback(phoneIcon);
        }

        // The bar counts questions, so its maximum is the template's question count.
        progressBar.setMax(formData.getTemplate().getQuestionCount());
        //Show current question
        showCurrentQuestion();
        setupAnswerWatcher();
        // The search panel is restored after the current question is shown, and only when the
        // panel exists and was saved as visible.
        if (savedInstanceState != null) {
            if (actionLayout != null && savedInstanceState.getBoolean(SEARCH_ALTS_LAYOUT_VISIBILITY_KEY, false)) {
                toggleSearchPanel();
            }
        }
        // The keyboard is kept hidden unless the answer helper has shown it.
        if (!answerHelper.isKeyboardShown()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Phone setup runs only on a fresh start, not when editing or recreating from saved state.
        if (!editing && savedInstanceState == null) {
            if (!refill) {
                // In call mode 1, the order is fixed: pick from a non-empty phone list, else type
                // a number, else report that no phones are left.
                if (formData.getTemplate().getHeader().getCallMode() == 1) {
                    if (formData.getTemplate().isPhoneListExist() && !formData.getTemplate().isPhoneListEmpty(true)) {
                        showPhoneChoiceDialog();
                    } else if (formData.getTemplate().getHeader().isPhoneInputAllowed()) {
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
            // Attached on every layout build in research-online mode, after the question is shown.
            OnlineResearchUtils.attach(this);
        }
    }

    /**
     * Returns true, after showing a message, when the current question requires a photo that is
     * not optional, disabled or waived, and none is stored for questionIndex. Otherwise it returns
     * false.
     */
    private boolean checkQuestionPhoto() {
        if (!answerHelper.getQuestion().isPhotoOptional() && !answerHelper.getQuestion().isPhotoDisabled() &&
                !answerHelper.getQuestion().isPhotoWaived() && answerHelper.getQuestion().isPhotoRequired() &&
                !formData.hasMediaFile(questionIndex)) {
            MessageDialog.showMessage(this, R.string.enter_question_photo);
            return true;
        }
        return false;
    }

    /**
     * These fields are static and shared by every instance. tmtData is always reset to null when
     * new forms are set.
     */
    public static void setForms(SureFormData mainForm, SureFormData backupForm, int formIndex) {
        tmtData = null;
        currentForm = mainForm;
        backupFormData = backupForm;
        activeFormIndex = formIndex;
    }
}
