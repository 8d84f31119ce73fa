package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import common.app.callbacks.ResultCallback;
import common.app.callbacks.ViewResultListener;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.OtherTextList;
import quanolin.sure.data.Phone;
import quanolin.sure.data.Question;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.table.TableFixHeaders;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.ui.dialogs.PhotoListDialog;
import quanolin.sure.ui.dialogs.ProgressDialogFragment;
import quanolin.sure.ui.dialogs.TextInputDialog;
import quanolin.sure.utils.SignatureView;
import quanolin.sure.utils.AlternativeListController;
import quanolin.sure.utils.SearchController;
import quanolin.sure.utils.MatrixTableController;
import quanolin.sure.utils.AlternativeListController2;
import quanolin.sure.utils.SipManager;
import quanolin.sure.utils.QuestionInputController;
import quanolin.sure.utils.FormTracker;
import quanolin.sure.utils.FileLogger;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {

    // pickup data for the next form
    protected static TmtData tm;
    protected static SureFormData fd;
    protected static SureFormData lf;
    protected static String lastPhoneNumber;
    protected static int pendingCounter;
    protected static String lastAnswerText;
    protected static int formCreateMode;
    private static int callsCounter;
    private static SipManager.SipCallback callListener;

    private EditText extraInput;
    protected SureFormData formData;
    private LinearLayout mainLayout;
    protected SureFormData fd2;
    private LinearLayout headerLayout;
    protected QuestionInputController ah;
    private ImageButton btnBack;
    private ImageButton btnFin;
    private OtherTextList caas;
    private LinearLayout layQuestion;
    private LinearLayout layAnswerText;
    private ProgressDialogFragment dlg;
    private LinearLayout actionBtns;
    private TableFixHeaders table;
    private File voiceFile;
    private AlternativeListController2 ah2;
    private AlternativeListController chctah;
    private SearchController sch;
    private MatrixTableController mth;
    protected Button btnSubmit;
    private TextView tvHeader;
    private LinearLayout layDraw;
    private SignatureView signatureView;
    private int defaultFontSize;
    private TextView tvCount;
    private ProgressBar pbHeader;
    private float questionTextSize;
    private ImageView btnSettings;
    private float answerTextSize;
    private ImageView formInfoBtn;
    private float alternativeTextSize;
    private TextView tvQuestion;
    private float headerTextSize;
    private EditText etAnswer;
    private float footerTextSize;
    private EditText etAnswer2;
    private float labelTextSize;
    private float commentTextSize;
    private ScrollView scrollView;
    private float buttonTextSize;
    private float hintTextSize;
    private Bundle savedState;
    private TextView tvAl;
    private ToggleButton btnYes;
    private ToggleButton btnNo;
    private ImageButton btnAlSearch;
    private ImageButton btnLogout;
    protected boolean busy;
    private LinearLayout layAlternatives;
    protected int pageIndex = 0;
    protected int questionIndex = 0;
    protected int subIndex = 0;
    protected int answerCount = 0;
    protected int answerGroupSize = 0;
    private boolean editing = false;
    protected boolean refill = false;
    // set while the answer text is changed from code
    private boolean enterNow = false;
    // selected alternatives
    protected ArrayList<Question.Alternative> selectedAs = new ArrayList<>();
    // selected alternative codes
    protected ArrayList<Short> selectedCodes = new ArrayList<>();
    // remote call results handler
    private ResultCallback callReturnCmd = new ResultCallback() {
        @Override
        public void onResult(Activity act, int tag, String value) {
            // The callback can arrive after the activity has finished, so it only acts on a live
            // activity.
            if (act != null && !act.isFinishing() && !act.isDestroyed())
                ((FormActivity) act).showRetryDialog();
            else
                FileLogger.logErrorToFile("SureForm", "callReturnCmd: activity died");
        }
    };
    // cancelling of the call dialog
    private DialogInterface.OnCancelListener dialogCancelHandler = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            FileLogger.logInfo("SureForm", "Cancelled call");
            // The dialog is dismissed and the recording finished before any retry prompt. When
            // editing, no retry is offered.
            dismissDialog();
            finishCallRecording(true);
            if (!editing)
                showRetryDialog();
        }
    };
    protected boolean finishing;

    private void showCallDialog(Phone phone) {
        dlg = ProgressDialogFragment.create(null, false, false, null);
        dlg.setIndeterminate2(true);
        dlg.setMessage2(Sure.getStringRes(R.string.calling) + phone);
        dlg.setCancelableAndHideCancel(false, false);
        dlg.setOnCancelListener(dialogCancelHandler);
        dlg.setButtonResId(R.string.cancel);
        dlg.showWithTag(this, "callDialog");
    }

    /**
     * set with pickup data
     */
    public static void setPickupData(TmtData template, String phoneNumber, int counter, String answerText) {
        // fd and lf are cleared so that initForm creates a new form from this template.
        tm = template;
        fd = null;
        lf = null;
        lastPhoneNumber = phoneNumber;
        pendingCounter = counter;
        lastAnswerText = answerText;
    }

    private void showTextFieldDialog(final CharSequence title, final ResultCallback callback) {
        String comment = formData.getAnswer(pageIndex).getComment();

        TextInputDialog dlg = new TextInputDialog(R.layout.set_text_field, android.text.InputType.TYPE_CLASS_TEXT);
        dlg.setDefaultValue(comment);
        dlg.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        dlg.setTitleText(title);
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

    private void updateActionButtons() {
        if (actionBtns == null)
            return;

        actionBtns.setVisibility(View.GONE);

        // In research-online mode the search button is left untouched.
        if (Sure.getAppSettings().isResearchOnline())
            return;

        // Only types 5 and 1 get the search button.
        if (ah.getQ().getType() == 5 || ah.getQ().getType() == 1)
            btnAlSearch.setVisibility(View.VISIBLE);
        else
            btnAlSearch.setVisibility(View.GONE);
    }

    private void askPhoneNumber(String phoneNumber, final int skipVerification) {
        // Only a number starting with "+" is prefilled, without the "+", because the dialog shows
        // "+" as a fixed prefix. For example, "+3712" gives "3712"; anything else gives an empty
        // field.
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
                // Fewer than 5 characters, counting the "+", means fewer than 4 digits. The dialog
                // reopens with the typed number, and the "+" is stripped again there.
                if (ss.length() < 5) {
                    ((FormActivity) act).askPhoneNumber(ss, skipVerification);
                } else {
                    FormActivity frm = (FormActivity) act;
                    TmtData tm = frm.formData.getTemplate();
                    // Numbers on the stop list are always refused. A number already in use is
                    // refused unless the template header allows used phones. Only an unknown or
                    // unused number is dialled straight away.
                    if (tm.isStopPhone(ss)) {
                        MessageDialog.createMessageWithTitle(7, FormActivity.this.getString(R.string.phone_used) + ": " + ss).withPendingResult(new Pair<>(ss, skipVerification)).showFrom(act);
                    } else {
                        Phone phone = tm.findPhone(ss);
                        if (phone != null && phone.isInUse()) {
                            MessageDialog d;
                            if (tm.getHeader().allowsUsedPhones())
                                d = MessageDialog.createAllowedMessage(16, FormActivity.this.getString(R.string.phone_used_allow) + ": " + ss);
                            else
                                d = MessageDialog.createMessageWithTitle(7, FormActivity.this.getString(R.string.phone_used) + ": " + ss);
                            // The number and skipVerification travel with the dialog so its result
                            // handler can continue the same flow.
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

    private void loadHtmlContent(WebView webView, String body) {
        boolean stdFont = Sure.getAppSettings().isStdFont();
        // The icon font is always declared. The default font family is added only when the
        // standard font is off.
        String html = "<html><head><style type=\"text/css\">" +
                "@font-face {font-family: FontIcon; src: url(\"file:///android_asset/fonts/fontawesome-webfont.ttf\")} .icon{font-family: FontIcon}";
        if (!stdFont) {
            html += " @font-face {font-family: FontDef; src: url(\"file:///android_asset/fonts/GothamPro.ttf\");} ";
            html += " @font-face {font-family: FontDef; src: url(\"file:///android_asset/fonts/GothamPro-Bold.ttf\"); font-weight: bold;} ";
            html += " @font-face {font-family: FontDef; src: url(\"file:///android_asset/fonts/GothamPro-BoldItalic.ttf\"); font-weight: bold; font-style: italic;} ";
            html += " @font-face {font-family: FontDef; src: url(\"file:///android_asset/fonts/GothamPro-Italic.ttf\"); font-style: italic;} ";
            html += " body {font-family: FontDef}";
        }
        // <icon> tags become spans with the icon font.
        html += "</style></head><body>" + body.replace("<icon>", "<span class=\"icon\">").replace("</icon>", "</span>") + "</body></html>";

        // Uses the template folder as the base URL, so relative paths in the body resolve there.
        webView.loadDataWithBaseURL("file:///" + formData.getTemplate().getFolderPath(), html, "text/html", "utf-8", null);
    }

    private void handleCallResult(int skipVerification) {
        // 1 closes the form and 2 offers the phone choice. Any other value does nothing.
        if (skipVerification == 1)
            closeFormCommand.onResult(this, 0, null);
        else if (skipVerification == 2)
            showPhoneChoiceDialog();
    }

    /**
     * For type 7, only the codes 1 and 2 are accepted. An empty field is valid and selects
     * nothing. Text that is not a number, or is outside the short range, returns false. The lists
     * are cleared first, so a rejected entry leaves no selection.
     */
    private boolean parseAnswerInput() {
        if (ah.getQ().isType7()) {
            selectedAs.clear();
            selectedCodes.clear();
            tvAl.setText("");
            if (etAnswer.getText().toString().length() == 0) {
                return true;
            }
            try {
                short intValue = Short.parseShort(etAnswer.getText().toString());
                if (intValue == 1 || intValue == 2) {
                    selectedCodes.add(Short.valueOf(intValue));
                    selectedAs.add(new Question.Alternative(intValue, intValue, new String[0]));
                } else
                    return false;
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    private void saveAnswerInline() {
        // Rebinds the controller that matches the question type, only while tracking is enabled.
        if (Sure.isTrackingEnabled()) {
            Answer ans = formData.getAnswer(pageIndex);

            if (ah.getQ().isType1() && ah2 != null) {
                ah2.load(ah.getQ(), ans.getValues(), formData.findHiddenItem(pageIndex), formData.getAutoAnswers(pageIndex), putStringCommand, selectedCodes, pageIndex);

            } else if (ah.getQ().isType5() && chctah != null) {
                chctah.bind(ah.getQ(), ans.getValues(), formData.findHiddenItem(pageIndex), formData.getAutoAnswers(pageIndex), putStringCommand, selectedCodes, formData.getAnswer(pageIndex).getExtras(), pageIndex);

            } else if (ah.getQ().isTypeAtLeast20() && sch != null) {
                sch.init(ah.getQ().getCls(), putStringCommand, etAnswer.getText().toString());

            } else if (ah.getQ().isTypeGroup() && mth != null) {
                mth.setup(formData.getTemplate(), pageIndex, ans.getRowOrder(), ans.getColumnOrder(), ans.getMatrixValues(), formData.findHiddenItem(pageIndex), formData.getAutoAnswers(pageIndex), putStringCommand, etAnswer.getText().toString(), caas);
                // Keeps the other texts held by the matrix controller for the next setup.
                caas = mth.getOtherTexts();
            }
        }
    }

    private void resetFormState() {
        // Runs first so the selection lists are rebuilt from the text field before the other
        // steps. Its result is ignored here.
        parseAnswerInput();
        applyNumericAnswer(false);
        checkAndStoreAnswer(false, false);
        showEnteredNumber();
        applyTextAnswer(false);
        applyTextSelection();
        updateInputType();
    }

    private boolean readChoiceInput() {
        // Converts the yes/no toggles into the answer text. For type 13, yes is 1 and no is 0.
        // Otherwise yes picks alternative index 0 and no picks index 1, and that alternative's
        // code is written. Returns false when the toggles are off, when a non-type-13 question has
        // nothing checked, or when the lookup throws.
        if (ah.isExtraOn()) {
            selectedAs.clear();
            try {
                int k = -1;
                if (btnYes.isChecked())
                    k = ah.getQ().isType13() ? 1 : 0;
                else if (btnNo.isChecked())
                    k = ah.getQ().isType13() ? 0 : 1;

                if (ah.getQ().isType13()) {
                    etAnswer.setText(k != -1 ? String.valueOf(k) : "");
                } else {
                    if (k == -1) {
                        // enterNow marks the text change as coming from code. It must be reset
                        // right after setText.
                        enterNow = true;
                        etAnswer.setText("");
                        enterNow = false;
                        return false;
                    }
                    Question.Alternative a = ah.getQ().getAlternatives().get(k);
                    selectedAs.add(a);
                    enterNow = true;
                    etAnswer.setText(String.valueOf(a.getCode()));
                    enterNow = false;
                }
            } catch (Exception ex) {
                selectedAs.clear();
                return false; // error in input
            }
            return true; // success
        }
        return false;
    }

    /**
     * Moves subIndex past matrix cells that need no answer. Cells are numbered row by row, so the
     * row is subIndex / answerGroupSize and the column is subIndex % answerGroupSize;
     * answerGroupSize must not be zero. On return subIndex points at a cell to ask, or is at least
     * answerCount when none is left.
     */
    private void skipHiddenAlternatives() {
        Question qq = formData.getTemplate().getQuestion(pageIndex);
        Answer answer = formData.getAnswer(pageIndex);
        while (true) {
            short rowCode = -1;
            while (subIndex < answerCount) {
                rowCode = qq.getMatrix().getRowCode(answer.getRowAt(subIndex / answerGroupSize));
                // A hidden row is always skipped. A selected row is skipped only outside type 13.
                if (formData.isRowHidden(pageIndex, rowCode) || (!qq.isType13() && formData.isAltSelected(pageIndex, rowCode)))
                    subIndex += answerGroupSize - subIndex % answerGroupSize;
                else
                    break;
            }
            if (!qq.isType13())
                break;
            boolean ok = true;
            // Type 13 also skips cells whose column is hidden or already answered. Running off the
            // end of a row restarts the outer loop, so the next row is checked for hiding again.
            while (subIndex < answerCount) {
                short colCode = qq.getMatrix().getColCode(answer.getColumnAt(subIndex % answerGroupSize));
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
        // Nothing happens once the last question has been passed.
        if (questionIndex >= formData.getTemplate().getQuestionCount())
            return;

        // Copies any toggle state into the text field before the answer is read. The result is
        // ignored.
        readChoiceInput();

        byte qt = ah.getQ().getType();
        String answer = "";

        // Type 14 always saves an empty answer text.
        if (qt != 14)
            answer = etAnswer.getText().toString();

        String otherText = etAnswer2.getText().toString().trim();
        // Checks run in this order and stop at the first failure. Nothing is saved until all of
        // them pass.
        if ((!checkRequiredComments(qt, true) || !validateInteger(qt, answer) || !validateDecimal(qt, answer) || !validateInput(qt, answer) || !acceptText(qt, answer) || !checkTextLength(qt, otherText) || !validateDate(qt, answer) || !checkTimeValue(qt, answer)))
            return;

        ah.hideKeyboardAll();

        if (ah.getQ().isNumericGroupType())
            saveAnswer(answer, otherText);
        else if (ah.getQ().isType12())
            saveSignatureAnswer(signatureView.get(), signatureView.getBackgroundBitmap());
        else
            saveAnswerValue(answer, otherText, selectedAs);

        // Runs only after the answer has been stored.
        formData.removeMediaForQuestion(pageIndex);

        // A changed customer phone is verified only on a new form, for flagged questions, with
        // verification on and a non-empty number. Every other case moves on.
        if (!editing && ah.getQ().isType2FlagDI() && formData.getTemplate().isInCustVerify() && otherText.length() > 0 && formData.isInCustPhoneChanged(otherText))
            startPhoneVerification(otherText);
        else
            goToNextPage();
    }

    /**
     * create a new form or take the pending one
     */
    private void initForm() {
        // Consumes the static pickup data once. A null fd starts a new form from tm; a non-null fd
        // is reused as is. The fields are cleared afterwards so a later activity cannot pick them
        // up again; lastPhoneNumber is kept.
        FileLogger.logInfoToFile("SureForm", "pickUpForm: '" + (tm != null ? tm.getTemplateName() : "") + (lf != null ? "' - editing" : "' - new"));
        formData = fd == null
                ? new SureFormData(tm, System.currentTimeMillis(), Sure.getAppSettings().getCurrentUser(), lastPhoneNumber, -1, pendingCounter, lastAnswerText, false)
                : fd;
        fd2 = lf;
        tm = null;
        fd = null;
        lf = null;
        pendingCounter = 0;
        lastAnswerText = null;
        refill = formCreateMode != 0;
        FileLogger.logInfoToFile("SureForm", "Anketa ID: " + formData.getUniqId());
        // A mode above 1 resumes at the last answered question. Any non-zero mode marks a refill.
        // The mode is reset to 0 below.
        if (formCreateMode > 1) {
            questionIndex = formData.getLastAnsweredIndex();
            subIndex = 0;
        }
        formCreateMode = 0;

        FormTracker.getInstance().track(formData);
    }

    private void checkNextQuestion(final short code) {
        if (!finishing && !onKeyAction(code))
            showCurrentQuestion();
    }

    private void checkBackTrail() {
        // At the very first question and cell there is nothing to go back to.
        if (questionIndex <= 0 && subIndex == 0)
            return;
        if (goToPreviousQuestion())
            showCurrentQuestion();
    }

    private final void scrollToBottomDelayed() {
        // Skipped while tracking is enabled. Otherwise it scrolls to the bottom one second later.
        if (Sure.isTrackingEnabled())
            return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        }, 1000L);
    }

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
     * Codes are separated by whitespace. Empty tokens, which come from leading whitespace, are
     * skipped, and so are tokens that fail to parse or look up. Hidden alternatives are dropped,
     * and so are flag-2 alternatives in fill-in mode 2. Order and duplicates are kept. Any other
     * failure returns what was collected so far.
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
                    Question.Alternative aa = ah.getQ().getAlternatives().getByCode(cValue);
                    if (hidden != null && hidden.isAltHidden(aa.getCode()))
                        continue;
                    if (aa.hasFlag2() && Sure.getAppSettings().getFillinMode() == 2)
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
     * The old view is detached, so callers must keep using the returned view. The new one goes in
     * at the same child index, so its place in the layout stays the same.
     */
    private WebView recreateWebView(WebView view, int defFont, float defLabel) {
        // destroying old view
        view.stopLoading();
        view.loadUrl("about:blank");
        // creating of new view on the place of old one
        ViewGroup parent = (ViewGroup) view.getParent();
        int indexInParent = parent.indexOfChild(view);
        parent.removeView(view);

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

    private void showPhotoList(short subIndex, short option) {
        PhotoListDialog dlg = new PhotoListDialog(true);
        dlg.configure(null, pageIndex, subIndex, option);
        dlg.setTitle(R.string.photo_video_list);
        dlg.showInActivity(this);
    }

    /**
     * Applies the same filtering as parseHiddenIds, but to codes that are already parsed.
     */
    private ArrayList<Question.Alternative> toAlternatives(ArrayList<Short> cds) {
        ArrayList<Question.Alternative> alts = new ArrayList<>();
        SureFormData.HiddenList.HiddenItem hidden = formData.findHiddenItem(pageIndex);
        for (int i = 0; i < cds.size(); i++) {
            try {
                short code = cds.get(i).shortValue();
                Question.Alternative alt = ah.getQ().getAlternatives().getByCode(code);
                if (hidden != null && hidden.isAltHidden(alt.getCode()))
                    continue;

                if (alt.hasFlag2() && Sure.getAppSettings().getFillinMode() == 2)
                    continue;
                alts.add(alt);
            } catch (Exception ex) {
            }
        }
        return alts;
    }

    private void showRedialDialog(boolean passwordInvalid) {
        // Without a call phone no dialog is shown.
        Phone phone = formData.getCallPhone();
        if (phone == null)
            return;

        String number = phone.toString();
        MessageDialog.createPair(4, number, getString(R.string.redial), getString(R.string.cancel), false).withPendingResult(passwordInvalid).showFrom(this);
    }

    private void showConfirmDialog() {
        ViewResultListener listener = new ViewResultListener() {
            @Override
            public void onViewResult(Activity act, View view) {
                String txt2 = ((EditText) view).getText().toString();
                // An empty confirmation is ignored, and nothing changes.
                if (txt2.length() == 0 || act == null)
                    return;
                FormActivity activity = ((FormActivity) act);
                // A match with either answer field is accepted. On a mismatch both fields are
                // cleared and the answer must be entered again.
                if (!txt2.equals(activity.etAnswer.getText().toString()) && !txt2.equals(activity.etAnswer2.getText().toString())) {
                    MessageDialog.showMessage(act, R.string.answers_not_equals_msg);
                    activity.etAnswer.setText("");
                    activity.etAnswer2.setText("");
                    activity.ah.showKeyboardIfNeeded();
                    activity.scrollToBottomDelayed();
                } else
                    activity.checkAndNextQuestion();
            }
        };
        TextInputDialog dlg = new TextInputDialog(R.layout.set_text_field, android.text.InputType.TYPE_CLASS_TEXT);
        dlg.setTitle(R.string.once_more);
        // The phone flag takes priority over type 6. Otherwise the input stays plain text.
        if (ah.getQ().hasFlagW())
            dlg.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        else if (ah.getQ().isType6())
            dlg.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        dlg.setViewListener(listener, null);
        dlg.showInActivity(this);

        ah.showKeyboardIfNeeded();
    }
}
