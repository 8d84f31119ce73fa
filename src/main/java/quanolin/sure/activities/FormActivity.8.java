package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.GestureDetector;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import common.app.callbacks.ActionCallback;
import common.app.callbacks.BackgroundTask;
import common.app.callbacks.ResultCallback;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Answer;
import quanolin.sure.data.Question;
import quanolin.sure.data.QuotaPlan;
import quanolin.sure.data.SureFormData;
import quanolin.sure.ui.dialogs.ChoiceDialog;
import quanolin.sure.utils.AlternativeListController;
import quanolin.sure.utils.AlternativeListController2;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.FormTracker;
import quanolin.sure.utils.HttpRequest;
import quanolin.sure.utils.MatrixTableController;
import quanolin.sure.utils.SearchController;
import quanolin.sure.utils.TaskMessage;

import java.io.File;

@SuppressLint("SimpleDateFormat")
public abstract class FormActivity extends PermissionResultActivity {
    private static int callCount;
    /**
     * Endpoint names such as "phone/verification" and "make_check" are appended directly, so this
     * base must keep its trailing slash.
     */
    private static String incustBaseUrl = "https://api.incust.com/v1/term/";
    private EditText codeInput;
    private EditText codeConfirmInput;
    private Button cancelButton;
    private Button confirmButton;
    protected SureFormData formData;
    private LinearLayout buttonRow;
    protected SureFormData lastFormData;
    private ImageButton backButton;
    private File attachFile;
    private AlternativeListController2 alternativeListController2;
    private AlternativeListController otherTextController;
    private SearchController searchController;
    private MatrixTableController barcodeController;
    private TextView titleView;
    private TextView commentView;
    private WebView qstTextView;
    private WebView infoTextView;
    private GestureDetector gestureDetector;
    private TextView hintView;
    private TextView footerView;
    private TextView extraTextView;
    private float questionTextSize;
    private float webTextSize;
    private float baseFooterSize;
    private TextView statusView;
    private float answerTextSize;
    private EditText answerInput;
    private float basePinSize;
    private EditText commentInput;
    private float baseHintSize;
    private float baseStatusSize;
    private float baseEditSize;
    private float baseButtonSize;
    private TextView alternativeText;
    private ToggleButton toggleButton;
    protected boolean gridMode;
    /**
     * For an iterated question, subIndex addresses one cell as row * answerGroupSize + column.
     * answerGroupSize is 1 without columns, so subIndex is then just the row.
     */
    protected int questionIndex = 0;
    protected int pageIndex = 0;
    protected int subIndex = 0;
    protected int answerCount = 0;
    protected int answerGroupSize = 0;
    private boolean editing = false;

    private ActionCallback itemCallback = new ActionCallback() {
        @Override
        public void onAction() {
            FormActivity activity = FormActivity.this;
            activity.executeCommand(7, activity.commandCallback);
        }
    };

    /**
     * The result can arrive after the activity has gone away, so the dialog is shown only on a
     * live activity. The cast assumes the context passed in is a FormActivity.
     */
    private ResultCallback closeFormCommand2 = new ResultCallback() {
        @Override
        public void onResult(Activity context, int style, String result) {
            if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                ((FormActivity) context).showPhoneChoiceDialog();
                return;
            }
            FileLogger.logErrorToFile("SureForm", "closeFormCmd: activity died");
        }
    };

    /**
     * Cancelling always ends call recording. The disconnected dialog is skipped while editing.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            FileLogger.logInfo("SureForm", "Cancelled call");
            FormActivity.this.dismissDialog();
            FormActivity.this.finishCallRecording(true);
            if (!FormActivity.this.editing) {
                FormActivity.this.showDisconnectedDialog();
            }
        }
    };

    /**
     * Out-parameter for the request methods. reset() gives code 0 and a null message, so a failure
     * path that sets neither leaves the caller with no message.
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
     * Returns true when one more interview would go over the item's limit. Item id -1, no quota
     * plan, a missing item or a limit of -1 all count as not exceeded.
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
        QuotaPlan.QuotaPlanItem item = plan.getItem(itemId);
        if (item != null && item.getLimit() != -1) {
            // In mode 3 the secondary count is used when it is 0 or more; otherwise the primary
            // count is used.
            int reserved = plan.getMode() == 3 && item.getSecondaryCount() >= 0 ? item.getSecondaryCount() : item.getCount();
            // The + 1 counts the current interview. With limit 10 and reserved 8, a local count of
            // 1 gives 10, which is allowed; a local count of 2 gives 11, which is exceeded.
            if (FormTracker.getInstance().getQuotaCount(formData, itemId) + 1 + reserved > item.getLimit()) {
                exceeded = true;
            }
        }
        return exceeded;
    }

    /**
     * Return codes: 1 means verified. -1 means not sent, unparsable, or an error body without code
     * and message. -2 means an error body with a code. -4 means that code was 113. -3 means a
     * normal response with a nonzero or missing code.
     */
    protected int verifyPinCode(String phone, int pinCode, PendingResult result) {
        HttpRequest request = new HttpRequest();
        result.reset();
        request.addHeader("Authorization", "Bearer " + formData.getTemplate().getIncustToken());
        String url = incustBaseUrl + "phone/verification";
        String body = String.format("{\"phone\": \"%1$s\",\"pincode\": \"%2$d\"}", phone, Integer.valueOf(pinCode));
        String message = "";
        int status = request.post(url, "", body);
        // post gives -1 when nothing was received, and -2 when the response is an error. With -2
        // the body is still read for an error code.
        if (status == -1) {
            FileLogger.logError("SureForm", "Error sending pin verify request");
            return -1;
        }
        try {
            JsonElement element = new JsonParser().parse(request.getResponse());
            if (!element.isJsonObject()) {
                FileLogger.logError("SureForm", "Error verifying pin: wrong json: " + request.getResponse());
                result.code = -1;
                // For an error response the HTTP status line is the only detail available.
                // Otherwise the generic wrong-answer text is used.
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
                    // 113 gets its own return value; startPhoneVerification shows that case as
                    // plain info with no retry. confirmSmsCode treats it like any other failure.
                    if (code == 113) {
                        return -4;
                    }
                    return -2;
                }
                FileLogger.logError("SureForm", "Error processing error message: " + request.getResponse());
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
            // A parse failure leaves result as reset, so no message reaches the user.
            FileLogger.logException("SureForm", "Error parsing Json respose", e);
            return -1;
        }
    }

    protected void confirmSmsCode(String phone, int pinCode) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            public int execute() {
                PendingResult result = new PendingResult();
                String hiddenMessage = null;
                // The shared message is cleared first, so text from an earlier task cannot show
                // with this result.
                TaskMessage.setMessage(null);
                int status = FormActivity.this.verifyPinCode(phone, pinCode, result);
                if (status < 0) {
                    int code = result.code;
                    // Server text is shown for codes 113 and 4, or when simplified errors are off.
                    // Otherwise null is set and the dialog shows only the generic line.
                    TaskMessage.setMessage(code == 113 || code == 4 || !Sure.getAppSettings().isSimplifiedErrors() ? result.message : hiddenMessage);
                }
                return status;
            }
        };
        ResultCallback onDone = new ResultCallback() {
            @Override
            public void onResult(Activity activity, int status, String message) {
                FormActivity.this.enableNavigation();
                // Status 0 and below offer retry, cancel and skip, with the phone kept as payload.
                // Success is passed on as dialog result 11 with choice 1.
                if (status <= 0) {
                    ChoiceDialog.createWithButtons(12,
                            new StringBuilder().append(Sure.getStringRes(quanolin.sure.pro.R.string.wrong_sms_code))
                            .append(message != null ? ": " + message : "").toString(),
                            new int[]{quanolin.sure.pro.R.string.retry_incust, quanolin.sure.pro.R.string.cancel,
                            quanolin.sure.pro.R.string.skip_verify}, false).setPayload(phone).show(activity);
                } else {
                    ((FormActivity) activity).onDialogResult(11, 1, phone);
                }
            }
        };
        // Navigation stays disabled while the request runs. onDone re-enables it first, on every
        // path.
        disableNavigation();
        Sure.runWithProgress(this, quanolin.sure.pro.R.string.confirming_smscode, task, onDone);
    }

    /**
     * Returns 1 with the check id in result.message, 0 when a normal response has no id, and -1
     * for every other failure. Server code 113 is not given its own return value; getReward reads
     * it from result.code.
     */
    protected int makeCheck(String phone, PendingResult result) {
        HttpRequest request = new HttpRequest();
        result.reset();
        request.addHeader("Authorization", "Bearer " + formData.getTemplate().getIncustToken());
        // %1$s is the phone, %2$s the reward code, and %3$d the amount. The amount is used both
        // for the check and for its one item, which has price 1 and quantity 1.
        int status = request.post(incustBaseUrl + "make_check", "",
                String.format("{\"id_type\": \"phone\",\"id\": \"%1$s\",\"payment_id\": \"UAH\",\"payment_type\": \"currency\",\"bonuses_redeemed_amount\": 0,\"amount\": %3$d,\"check_items\":[{\"bonuses_added\": 0,\"code\": \"%2$s\",\"discount_amount\": 0,\"price\": 1,\"quantity\": 1,\"variable_price\": 0,\"variable_total\": 0,\"weighing\": 0,\"whole_number\": 0,\"amount\": %3$d}]}",
                phone, formData.getTemplate().getIncustRewardCode(), Integer.valueOf(1)));
        if (status == -1) {
            FileLogger.logError("SureForm", "Error sending make check request");
            return -1;
        }
        try {
            JsonElement element = new JsonParser().parse(request.getResponse());
            if (!element.isJsonObject()) {
                FileLogger.logError("SureForm", "Error making check: wrong json: " + request.getResponse());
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
                FileLogger.logError("SureForm", "Error processing error message: " + request.getResponse());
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
            FileLogger.logException("SureForm", "Error parsing Json respose", e);
            return -1;
        }
    }

    protected void getReward(String phone) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            public int execute() {
                PendingResult result = new PendingResult();
                String hiddenMessage = null;
                TaskMessage.setMessage(null);
                int status = FormActivity.this.makeCheck(phone, result);
                // Status 0 (no check id) is reported as a failure, the same as negative values.
                if (status <= 0) {
                    TaskMessage.setMessage(result.code == 113 || !Sure.getAppSettings().isSimplifiedErrors() ? result.message : hiddenMessage);
                } else {
                    // On success the check id becomes the message. It is shown in the reward
                    // notice and passed on with the phone as a Pair.
                    TaskMessage.setMessage(result.message);
                }
                return status;
            }
        };
        ResultCallback onDone = new ResultCallback() {
            @Override
            public void onResult(Activity activity, int status, String message) {
                FormActivity.this.enableNavigation();
                String empty = "";
                (status <= 0 ? ChoiceDialog.createWithButtons(14,
                        new StringBuilder().append(Sure.getStringRes(quanolin.sure.pro.R.string.error_get_reward))
                        .append(message != null ? ":\n" + message : empty).toString(),
                        new int[]{quanolin.sure.pro.R.string.retry_incust, quanolin.sure.pro.R.string.cancel,
                        quanolin.sure.pro.R.string.skip_get_reward}, false).setPayload(phone)
                        : ChoiceDialog.createNotice(15,
                        new StringBuilder().append(Sure.getStringRes(quanolin.sure.pro.R.string.reward_provided))
                        .append(message != null ? ":\n" + message : empty).toString()).setPayload(new Pair<>(phone, message))).show(activity);
            }
        };
        disableNavigation();
        Sure.runWithProgress(this, quanolin.sure.pro.R.string.getting_reward, task, onDone);
    }

    /**
     * Unit 0 is pixels. Every size is its base size plus the user's delta.
     */
    public void updateTextSizes() {
        titleView.setTextSize(0, questionTextSize + Sure.getAppSettings().getTextSizeDelta());
        commentView.setTextSize(0, webTextSize + Sure.getAppSettings().getTextSizeDelta());
        WebView view = qstTextView;
        if (view != null && infoTextView != null) {
            // WebViews scale by percent rather than pixel size. With a base of 40 px and a delta
            // of 4, the zoom is 44 * 100 / 40 = 110.
            view.getSettings().setTextZoom((int) ((questionTextSize + Sure.getAppSettings().getTextSizeDelta()) * 100.0F / questionTextSize));
            infoTextView.getSettings().setTextZoom((int) ((webTextSize + Sure.getAppSettings().getTextSizeDelta()) * 100.0F / webTextSize));
        }
        answerInput.setTextSize(0, answerTextSize + Sure.getAppSettings().getTextSizeDelta());
        commentInput.setTextSize(0, basePinSize + Sure.getAppSettings().getTextSizeDelta());
        statusView.setTextSize(0, baseHintSize + Sure.getAppSettings().getTextSizeDelta());
        alternativeText.setTextSize(0, baseStatusSize + Sure.getAppSettings().getTextSizeDelta());
        TextView hint = hintView;
        if (hint != null) {
            hint.setTextSize(0, baseFooterSize + Sure.getAppSettings().getTextSizeDelta());
        }
        TextView footer = this.footerView;
        if (footer != null) {
            footer.setTextSize(0, baseFooterSize + Sure.getAppSettings().getTextSizeDelta());
        }
        EditText code = codeInput;
        // A non-null codeInput is taken to mean the confirm input and both buttons exist as well.
        if (code != null) {
            code.setTextSize(0, baseEditSize + Sure.getAppSettings().getTextSizeDelta());
            codeConfirmInput.setTextSize(0, baseEditSize + Sure.getAppSettings().getTextSizeDelta());
            cancelButton.setTextSize(0, baseButtonSize + Sure.getAppSettings().getTextSizeDelta());
            confirmButton.setTextSize(0, baseButtonSize + Sure.getAppSettings().getTextSizeDelta());
        }
        // The lists are rebuilt with the new sizes only when tracking is enabled.
        if (Sure.isTrackingEnabled()) {
            alternativeListController2.recycle();
            otherTextController.refresh();
            searchController.refreshResults();
            barcodeController.refreshAnswers();
        }
    }

    /**
     * Same request shape and return codes as verifyPinCode, but without a pincode in the body.
     */
    protected int verifyPhone(String phone, PendingResult result) {
        HttpRequest request = new HttpRequest();
        result.reset();
        FileLogger.logInfo("SureForm", "Verifying phone: " + phone);
        request.addHeader("Authorization", "Bearer " + formData.getTemplate().getIncustToken());
        String url = incustBaseUrl + "phone/verification";
        String body = String.format("{\"phone\": \"%1$s\"}", phone);
        String message = "";
        int status = request.post(url, "", body);
        if (status == -1) {
            FileLogger.logError("SureForm", "Error sending verifying request");
            return -1;
        }
        try {
            JsonElement element = new JsonParser().parse(request.getResponse());
            if (!element.isJsonObject()) {
                FileLogger.logError("SureForm", "Error verifying: wrong json: " + request.getResponse());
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
                FileLogger.logError("SureForm", "Error processing error message: " + request.getResponse());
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
            FileLogger.logException("SureForm", "Error parsing Json respose", e);
            return -1;
        }
    }

    /**
     * For an iterated question in non-tracking mode, this sets subIndex to the last cell whose row
     * and column are both not skipped, or below 0 if all are skipped. That path returns from
     * inside the search. finishQuestionSetup runs only when tracking is on or the question is not
     * iterated.
     */
    protected void goToLastVisibleItem() {
        if (!Sure.isTrackingEnabled()) {
            Question question = formData.getTemplate().getQuestion(questionIndex);
            if (question.isIterated()) {
                Answer answer = formData.getAnswer(questionIndex);
                answerGroupSize = 1;
                gridMode = false;
                answerCount = question.getAlternatives().getRowCount();
                if (question.hasColumns()) {
                    gridMode = true;
                    // In grid mode each row holds one cell per column. With 4 rows and 3 columns,
                    // answerCount is 12 and cell 7 is row 2, column 1.
                    int columns = answerGroupSize = question.getAlternatives().getColumnCount();
                    answerCount *= columns;
                }
                formData.getAnswer(questionIndex).setRowCount(answerCount / answerGroupSize);
                // Walk back from the last cell to the first one whose row and column are not skipped
                int position = answerCount - 1;
                while (true) {
                    subIndex = position;
                    // Rows and columns are looked up through the answer's display order, not by
                    // raw index.
                    while (subIndex < 0 || !formData.isRowSkipped(questionIndex, question.getAlternatives().getRow(answer.getRowOrder(subIndex / answerGroupSize)))) {
                        if (!question.hasColumns()) {
                            return;
                        }
                        while (true) {
                            int done;
                            if (subIndex >= 0 && formData.isColumnSkipped(questionIndex, question.getAlternatives().getColumn(answer.getColumnOrder(subIndex % answerGroupSize)))) {
                                int index = --subIndex;
                                int groupSize = answerGroupSize;
                                // Stepping back from column 0 lands on the last column of the
                                // previous row, so that row's skip state must be checked again.
                                // Java's % keeps the sign, so at -1 this test fails and the
                                // subIndex < 0 check ends the search.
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
                    // This jumps from a skipped row to the last cell of the row before it. With a
                    // group size of 3, cell 7 moves to 7 - (1 + 1) = 5.
                    position = current - (current % answerGroupSize + 1);
                }
            }
        }
        finishQuestionSetup();
    }

    protected void startPhoneVerification(String phone) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            public int execute() {
                PendingResult result = new PendingResult();
                String hiddenMessage = null;
                TaskMessage.setMessage(null);
                int status = FormActivity.this.verifyPhone(phone, result);
                if (status < 0) {
                    TaskMessage.setMessage(result.code == 113 || !Sure.getAppSettings().isSimplifiedErrors() ? result.message : hiddenMessage);
                }
                return status;
            }
        };
        ResultCallback onDone = new ResultCallback() {
            @Override
            public void onResult(Activity activity, int status, String message) {
                FormActivity.this.enableNavigation();
                String empty = "";
                ChoiceDialog dialog;
                // Code 113 gets an info dialog only, with no retry or skip.
                if (status == -4) {
                    dialog = ChoiceDialog.createInfo(new StringBuilder()
                            .append(Sure.getStringRes(quanolin.sure.pro.R.string.error_verify)).append(message != null ? ": " + message : empty)
                            .toString());
                } else {
                    if (status > 0) {
                        ((FormActivity) activity).onPhoneVerified(phone);
                        return;
                    }
                    dialog = ChoiceDialog.createWithButtons(13,
                            new StringBuilder().append(Sure.getStringRes(quanolin.sure.pro.R.string.error_verify))
                            .append(message != null ? ": " + message : empty).toString(),
                            new int[]{quanolin.sure.pro.R.string.retry_incust, quanolin.sure.pro.R.string.cancel,
                            quanolin.sure.pro.R.string.skip_verify}, false).setPayload(phone);
                }
                dialog.show(activity);
            }
        };
        disableNavigation();
        Sure.runWithProgress(this, quanolin.sure.pro.R.string.verifying_phone, task, onDone);
    }

    protected void clearQuestionText() {
        titleView.setText(null);
        commentView.setText(null);
        if (Sure.getAppSettings().useWebViews()) {
            WebView view = qstTextView;
            if (view != null && infoTextView != null) {
                // 8 is View.GONE. Blank pages are loaded so earlier HTML does not flash when the
                // views are shown again.
                view.setVisibility(8);
                infoTextView.setVisibility(8);
                qstTextView.loadUrl("about:blank");
                infoTextView.loadUrl("about:blank");
            }
        }
    }

    /**
     * Returns true when the move happened here. Returns false when a redial confirmation was shown
     * instead.
     */
    protected boolean moveToPrevious() {
        // This first looks for an earlier visible cell within the current question, using the same
        // row and column skipping as goToLastVisibleItem.
        if (!Sure.isTrackingEnabled() && subIndex > 0) {
            Question question = formData.getTemplate().getQuestion(this.questionIndex);
            Answer answer = formData.getAnswer(this.questionIndex);
            // Look for a previous cell of the current question whose row and column are not skipped
            int position = subIndex - 1;
            search: while (true) {
                subIndex = position;
                while (subIndex < 0 || !formData.isRowSkipped(this.questionIndex, question.getAlternatives().getRow(answer.getRowOrder(subIndex / answerGroupSize)))) {
                    if (question.hasColumns()) {
                        int done;
                        while (true) {
                            if (subIndex < 0 || !formData.isColumnSkipped(this.questionIndex, question.getAlternatives().getColumn(answer.getColumnOrder(subIndex % answerGroupSize)))) {
                                done = 1;
                                break;
                            }
                            int index = --subIndex;
                            int groupSize = answerGroupSize;
                            // Wrapping into the previous row sends the search back to check that
                            // row's skip state.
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
                position = current - (current % answerGroupSize + 1);
            }
        }
        int previousPage = pageIndex;
        int previousQuestion = this.questionIndex;
        // The current question is left before the target page is worked out.
        leaveQuestion(false);
        int target = formData.getPreviousPage(pageIndex, !editing);
        // With no recorded previous page, the search starts from the page just before this one.
        if (target < 0) {
            target = pageIndex - 1;
        }
        // Hidden and empty pages are passed over. target reaches -1 when no earlier page
        // qualifies.
        for (; target >= 0; target--) {
            SureFormData data = formData;
            if (!data.isPageHidden(data.getPage(target))) {
                SureFormData data1 = formData;
                if (!data1.isPageEmpty(data1.getPage(target))) {
                    break;
                }
            }
        }
        if (!editing) {
            // Going back from a page where quota was checked to one where it was not drops the
            // quota state.
            if (formData.isQuotaChecked(previousPage) && !formData.isQuotaChecked(target)) {
                formData.clearQuota();
            }
        } else {
            // While editing, counters and rotation set by the question being left are rolled back.
            if (formData.getTemplate().isCounterQuestion(previousQuestion)) {
                formData.getTemplate().rollbackCounters(formData);
            }
            if (formData.getTemplate().isRotationQuestion(previousQuestion)) {
                formData.getTemplate().rollbackRotation(formData, -1);
            }
        }
        // A redial is offered only outside editing, when a call phone is set, the target is not a
        // call page and callCount is 0. The target page travels as the payload, and selectQuestion
        // is not called.
        if (!editing && formData.getCallPhone() != null && !formData.getTemplate().isCallPage(target) && callCount == 0) {
            ChoiceDialog.createConfirm(18, getString(quanolin.sure.pro.R.string.force_redial) + "\n" + formData.getCallPhone().toString(),
                    getString(quanolin.sure.pro.R.string.redial), getString(quanolin.sure.pro.R.string.cancel), false)
                    .setPayload(target).show(this);
            return false;
        }
        selectQuestion(target);
        return true;
    }
}
