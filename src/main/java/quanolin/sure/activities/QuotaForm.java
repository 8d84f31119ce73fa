/*
 * Shows and edits the per-quota limits of one quota plan in an activity: each table row gives a
 * quota's name, editable maximum, done, sent and remaining counts, followed by an optional
 * unquoted row and a final totals row. The data comes from the template picked by the intent's
 * list index. When that template's plans are synced to a project that has plans, the data comes
 * from that project's statistics instead, and a spinner switches plans when more than one exists.
 * rebuildTable fills the table, updateTotals recomputes remaining values as maxima are typed, and
 * storeMaxValues writes typed maxima back into the current plan before a plan switch, on state
 * save and on back. Back saves the templates in a background task, closing the form on success and
 * offering a retry dialog on failure.
 */
package quanolin.sure.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import common.app.callbacks.BackgroundTask;
import common.app.callbacks.ResultCallback;
import quanolin.sure.app.Sure;
import quanolin.sure.data.ProjectStats;
import quanolin.sure.data.Quota;
import quanolin.sure.data.QuotaPlan;
import quanolin.sure.data.QuotaPlanList;
import quanolin.sure.data.SureData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.FormTracker;

/**
 * The child order of quotaTable is fixed: child 0 is the header, then one row per quota in list
 * order, then the optional unquoted row whose max field is invisible, then the totals row;
 * updateTotals and storeMaxValues rely on this order.
 */
public class QuotaForm extends DialogHost implements MessageDialog.ResultListener {

    /**
     * Position of the template in the loaded templates list, taken from the intent extra
     * "template"; it is also the key for the remembered plan choice in app settings.
     */
    private int templateIndex;

    private TmtData template;

    /**
     * Set only when the template's plans are synced to a project that has at least one plan; when
     * set, quotas and plans come from it instead of the template.
     */
    private ProjectStats project;

    /**
     * Becomes true at the end of onCreate; until then spinner selection events do not rebuild the
     * table.
     */
    private boolean initialized = false;

    private TableLayout quotaTable;

    /**
     * This and the three total views below are rebound to the new totals row on every
     * rebuildTable, because the previous totals row is removed.
     */
    private EditText totalMaxView;

    private TextView totalSentView;

    private TextView totalDoneView;

    private TextView totalRemainView;

    private TextView templateNameView;

    private TextView commentText;

    private TextView planNameView;

    private TextView planTitleView;

    private Spinner planSpinner;

    /**
     * Plan names in spinner order, so a spinner position indexes this array.
     */
    private String[] planNames;

    /**
     * Plan whose rows are shown; rebuildTable compares its name with the spinner choice to skip
     * needless rebuilds.
     */
    private QuotaPlan currentPlan;

    /**
     * Plan to preselect: from saved state, the project's first plan, or the plan remembered for
     * the template; it may stay null.
     */
    private String selectedPlanName;

    /**
     * When true the sent column reads sent/server counts; it is false only when there is no plan
     * or a single unnamed one.
     */
    private boolean showSentRatio;

    private QuotaPlanList quotaPlans;

    /**
     * Updates totals of the quota plan.
     */
    private void updateTotals() {

        // Set when any quoted row has a blank or non-numeric maximum; the totals then show blank
        // instead of a partial sum.
        boolean failedParse = false;

        int totalMax = 0;
        int totalDone = 0;
        int totalSent = 0;
        // Starting at 1 and stopping before the last child skips the header and the totals row.
        for (int i = 1; i < quotaTable.getChildCount() - 1; ++i) {
            View element = quotaTable.getChildAt(i);
            if (!(element instanceof TableRow)) {
                continue;
            }
            TableRow row = (TableRow) element;
            View vMax = row.findViewById(R.id.quota_form_quota_max);
            TextView vDone = (TextView) row.findViewById(R.id.quota_form_quota_done);
            TextView vSent = (TextView) row.findViewById(R.id.quota_form_quota_sent);
            TextView vRemain = (TextView) row.findViewById(R.id.quota_form_quota_remain);

            // we skip 'unquoted' rows
            if (vMax.getVisibility() == View.INVISIBLE) {
                continue;
            }

            if (!(vMax instanceof EditText)) {
                continue;
            }

            try {
                String vMaxStr = ((EditText) vMax).getText().toString().trim();
                String vDoneStr = vDone.getText().toString().trim();
                String vSentStr = vSent.getText().toString().trim();

                // A blank maximum blanks the row's remaining value and marks the totals as
                // unknown, while the other rows are still processed.
                if (vMaxStr.length() == 0) {
                    vRemain.setText("");
                    failedParse = true;
                    continue;
                }
                // A non-numeric maximum throws here and is handled by the outer catch the same way
                // as a blank one.
                int max = Integer.parseInt(vMaxStr);
                totalMax += max;


                // Blank or unparseable done and sent texts count as 0 rather than failing the row.
                int done = 0;
                if (vDoneStr.length() != 0) {
                    try {
                        done = Integer.parseInt(vDoneStr);
                        totalDone += done;
                    } catch (NumberFormatException e) {
                        /* NOP */
                    }
                }

                int sent = 0;
                if (vSentStr.length() != 0) {
                    try {
                        if (showSentRatio) {
                            // In ratio mode the sent text reads like "4/6"; only the part before
                            // the slash is used, giving 4.
                            int slashPos = vSentStr.indexOf('/');
                            if (slashPos != -1) {
                                vSentStr = vSentStr.substring(0, slashPos);
                            }
                        }
                        sent = Integer.parseInt(vSentStr);
                        totalSent += sent;
                    } catch (NumberFormatException e) {
                        /* NOP */
                    }
                }

                // For example max 10, done 3 and sent "4/6" give remaining 3. Only remaining
                // values change here; the done and sent totals keep the figures rebuildTable set.
                vRemain.setText(String.valueOf(max - done - sent));
            } catch (NumberFormatException e) {
                vRemain.setText("");
                failedParse = true;
            }

        }

        if (failedParse) {
            totalMaxView.setText("");
            totalRemainView.setText("");
        }
        else {
            totalMaxView.setText(String.valueOf(totalMax));
            // The remaining total counts only rows that have a maximum, so the unquoted row's done
            // and sent figures are not subtracted here.
            totalRemainView.setText(String.valueOf(totalMax - totalDone - totalSent));
        }

    }

    /**
     * Hides the soft keyboard for the focused view and sets the window's soft input state to
     * hidden, so locked plans, whose fields cannot be edited, show no keyboard.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        this.getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    /**
     * Copies typed maxima from the table into currentPlan. It is called before a plan switch, on
     * back before saving, and when state is saved, since the EditTexts do not keep their own
     * state. Locked plans are left unchanged because their fields cannot be edited.
     */
    private void storeMaxValues() {
        if (currentPlan == null) {
            return;
        }

        if (currentPlan.hasMaxUserLimit()) {
            // we skip locked plans
            return;
        }

        for (int i = 1; i < quotaTable.getChildCount() - 1; ++i) {
            View element = quotaTable.getChildAt(i);
            if (!(element instanceof TableRow)) continue;
            TableRow row = (TableRow) element;
            View vName = row.findViewById(R.id.quota_form_quota_name);
            View vMax = row.findViewById(R.id.quota_form_quota_max);

            // this will skip unquoted rows
            if (vMax.getVisibility() == View.INVISIBLE) continue;
            if (!(vName instanceof TextView) || !(vMax instanceof EditText)) { continue; }

            FileLogger.logInfoToFile("QuotaForm", "Quota: '" + ((TextView) vName).getText() +
                    "', max: " + ((EditText) vMax).getText());

            // A blank or non-numeric maximum is stored as -1, which rebuildTable shows as an empty
            // field and leaves out of the totals.
            int max = -1;
            try {
                String maxStr = ((EditText) vMax).getText().toString().trim();
                if (!maxStr.equals("")) {
                    max = Integer.parseInt(maxStr);
                }
            } catch (NumberFormatException e) {
                /* NOP */
            }

            // Row i maps to quota i - 1 of the list rebuildTable showed (the project's or the
            // template's) because row 0 is the header. Templates are marked modified only when
            // setItemMaxUserCount reports a change.
            if (currentPlan.setItemMaxUserCount((project != null ? project.getQuotas(currentPlan.getName())
                    : template.getQuotas()).get(i - 1), max)) {
                SureData.getTemplates().setModified(true);
            }
        }
    }

    /**
     * Saves all templates in a background task; execute turns the boolean result into 0 or -1. The
     * first callback closes this form and the given activity, and the second reopens the error
     * dialog with the reported message. Unlike onBackPressed, it does not call storeMaxValues
     * first.
     */
    private void saveAndExit(final Activity owner) {
        Sure.runTask(owner, getString(R.string.saving_quota), new BackgroundTask() {

            @Override
            public int execute() {
                return SureData.saveTemplatesAndReport(owner, false) ? 0 : -1;
            }
        }, new ResultCallback() {

            @Override
            public void onResult(Activity owner, int result, String error) {
                QuotaForm.this.finish();
                if (owner != null) {
                    owner.finish();
                }
            }
        }, new ResultCallback() {

            @Override
            public void onResult(Activity owner, int result, String message) {
                showSaveError(owner, message);
            }
        });
    }

    /**
     * onDialogResult matches dialog id 1. The two buttons offer a retry or leaving without saving,
     * and the text joins the failure message, the reported error and a low-space hint.
     */
    private void showSaveError(Activity owner, String message) {
        int[] buttons = new int[2];
        buttons[0] = R.string.retry_save;
        buttons[1] = R.string.not_save;
        MessageDialog msg = MessageDialog.createButtonsRes(
                1,
                Sure.getStringRes(R.string.fail_to_write_templates) + ": " + message
                        + "\n" + Sure.getStringRes(R.string.not_enough_space), buttons,
                getResources().getColor(R.color.alertdialogerror));
        msg.showFrom(owner);
    }

    /**
     * Chooses the plan to show, then refills the table. With several plans the spinner decides;
     * otherwise the first plan is used. It clears every row after the header and adds one row per
     * quota, taking done counts from FormTracker and sent, server and max figures from the
     * matching plan item. It then adds an unquoted row when anything is unquoted, and finally the
     * totals row.
     */
    @SuppressLint({"InflateParams", "CutPasteId"})
    private void rebuildTable() {

        if (quotaPlans.getPlanCountTotal() > 1) {
            String planName = planNames[planSpinner.getSelectedItemPosition()];
            if (currentPlan != null && planName.equals(currentPlan.getName())) {
                // no need to rebuild
                return;
            }
            // This must run before currentPlan changes: it reads the rows still showing the old
            // plan and writes them into that old plan.
            storeMaxValues();
            currentPlan = quotaPlans.findPlanByName(planName);
            // Remembers the choice per template; onCreate reads it back as the default plan.
            Sure.getAppSettings().setQuotaPlan(templateIndex, planName);
        }
        else if (quotaPlans.getPlanCountTotal() > 0) {
            currentPlan = quotaPlans.getPlan(0);
            planNameView.setText(currentPlan.getName());
        }
        else {
            FileLogger.logErrorToFile("QuotaForm", "No quota plan exists");
            currentPlan = quotaPlans.getPlan(0);
        }

        String planComment = currentPlan.getComment();
        // An empty comment hides both the comment title and the comment text.
        if (planComment.equals("")) {
            (findViewById(R.id.quota_form_comment_title)).setVisibility(TextView.GONE);
            commentText.setVisibility(TextView.GONE);
        }
        else {
            (findViewById(R.id.quota_form_comment_title)).setVisibility(TextView.VISIBLE);
            commentText.setVisibility(TextView.VISIBLE);
            commentText.setText(planComment);
        }

        LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Done counts are keyed by quota ord; key -1 holds forms counted as unquoted, and a
        // missing key reads as 0.
        SparseIntArray quotaDone;
        if (project != null) {
            quotaDone = FormTracker.getInstance().buildQuotaCountsForStats(project, currentPlan);
        }
        else {
            quotaDone = FormTracker.getInstance().buildQuotaCounts(template, currentPlan, template.getQuotas());
        }

        if (currentPlan.hasMaxUserLimit()) {
            // no cursor in locked quota plans
            hideKeyboard();
        }

        // Keeps only child 0, the header row.
        quotaTable.removeViews(1, quotaTable.getChildCount() - 1);

        List<Quota> quotas;
        if (project != null) {
            quotas = project.getQuotas(currentPlan.getName());
        }
        else {
            quotas = template.getQuotas();
        }

        int totalSent = 0;
        int totalSentServer = 0;
        int totalDone = 0;
        int totalMax = 0;

        for (Quota quota : quotas) {

            TableRow row2 = (TableRow) inf.inflate(R.layout.quota_form_row, null);
            // Plan items are matched to quotas by the quota's ord.
            QuotaPlan.QuotaPlanItem item = currentPlan.findItemById(quota.getOrd());
            EditText scValueView = (EditText) row2.findViewById(R.id.quota_form_quota_max);

            int done = quotaDone.get(quota.getOrd());

            ((TextView) row2.findViewById(R.id.quota_form_quota_name)).setText(quota.getName());
            ((TextView) row2.findViewById(R.id.quota_form_quota_done)).setText(String.valueOf(done));
            String sValue;
            if (showSentRatio) {
                // A server count of -1 leaves the part after the slash empty, e.g. "4/".
                sValue = String.valueOf(item.getSentCount()) + "/" +
                        (item.getServerCount() != -1 ? String.valueOf(item.getServerCount()) : "");
            }
            else {
                sValue = String.valueOf(item.getSentCount());
            }

            ((TextView) row2.findViewById(R.id.quota_form_quota_sent)).setText(String.valueOf(sValue));

            // Integer.MIN_VALUE marks a row with no maximum and is shown as an empty cell.
            int remain = Integer.MIN_VALUE;
            if (this.currentPlan.hasMaxUserLimit()) {
                if (item.getMaxUserCount() != -1) {
                    // In a locked plan that limits totals, sent means the server count (0 when it
                    // is -1); otherwise it is the local sent count. E.g. max 10, server 5 and done
                    // 2 give 3.
                    int sent = this.currentPlan.isTotalLimited() ?
                            (item.getServerCount() != -1 ? item.getServerCount() : 0) : item.getSentCount();
                    remain = item.getMaxUserCount() - sent - done;
                }
            }
            else {
                if (item.getMaxUserCount() != -1) {
                    remain = item.getMaxUserCount() - done - item.getSentCount();
                }
            }
            ((TextView) row2.findViewById(R.id.quota_form_quota_remain))
                    .setText(remain != Integer.MIN_VALUE ? String.valueOf(remain) : "");

            // Every row shares the same view ids, so automatic state restore would write one saved
            // value into all of them; values come from the plan instead.
            scValueView.setSaveEnabled(false);

            // Maxima of -1 are left out of the column sum.
            if (item.getMaxUserCount() != -1) {
                totalMax += item.getMaxUserCount();
            }
            totalDone += done;
            totalSent += item.getSentCount();
            // Server counts enter the total only in ratio mode and only when known.
            if (showSentRatio && item.getServerCount() != -1) {
                totalSentServer += item.getServerCount();
            }

            scValueView.setText(item.getMaxUserCount() == -1 ? "" : String.valueOf(item.getMaxUserCount()));
            if (this.currentPlan.hasMaxUserLimit()) {
                // no cursor in locked quota plans
                scValueView.setEnabled(false);
                scValueView.setFocusable(false);
                scValueView.setFocusableInTouchMode(false);
                scValueView.setBackgroundColor(Color.TRANSPARENT);
            }
            else {
                // Puts the cursor at the end of the value; each edit recomputes remaining values
                // through updateTotals.
                scValueView.setSelection(scValueView.getText().length());
                scValueView.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        /* NOP */
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                        /* NOP */
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updateTotals();
                    }

                });
            }

            quotaTable.addView(row2);
        }

        // The unquoted row appears when any form was counted as unquoted, or when the plan reports
        // unquoted sent or server counts above 0.
        boolean hasUnquoted = quotaDone.get(-1) > 0 || currentPlan.getUnQuotedSentCount() > 0 ||
                currentPlan.getUnQuotedServerCount() > 0;
        if (hasUnquoted) {
            TableRow row2 = (TableRow) inf.inflate(R.layout.quota_form_row, null);
            int done = quotaDone.get(-1);

            ((TextView) row2.findViewById(R.id.quota_form_quota_name))
                    .setText(getString(R.string.quota_un_quoted));
            ((TextView) row2.findViewById(R.id.quota_form_quota_done)).setText(String.valueOf(done));
            String sValue;
            if (showSentRatio) {
                sValue = String.valueOf(currentPlan.getUnQuotedSentCount()) + "/" + (currentPlan.getUnQuotedServerCount() != -1 ? String.valueOf(currentPlan.getUnQuotedServerCount()) : "");
            }
            else {
                sValue = String.valueOf(currentPlan.getUnQuotedSentCount());
            }

            ((TextView) row2.findViewById(R.id.quota_form_quota_sent)).setText(sValue);


            // The invisible max field is the mark by which updateTotals and storeMaxValues skip
            // this row, which keeps row-to-quota indexes aligned.
            row2.findViewById(R.id.quota_form_quota_max).setVisibility(View.INVISIBLE);
            ((TextView) row2.findViewById(R.id.quota_form_quota_remain)).setText("");
            row2.findViewById(R.id.quota_form_quota_max).setSaveEnabled(false);

            // Unquoted done and sent figures count toward the totals even though the row has no
            // maximum.
            totalDone += done;
            totalSent += currentPlan.getUnQuotedSentCount();
            if (showSentRatio && currentPlan.getUnQuotedServerCount() != -1) {
                totalSentServer += currentPlan.getUnQuotedServerCount();
            }
            quotaTable.addView(row2);
        }

        TableRow row = (TableRow) inf.inflate(R.layout.quota_form_row_total, null);
        if (this.currentPlan.hasMaxUserLimit()) {
            ((TextView) row.findViewById(R.id.quota_form_quota_name)).setText(R.string.in_all);
        }

        // Fields of the fresh totals row; updateTotals writes to these.
        totalMaxView = (EditText) row.findViewById(R.id.quota_form_quota_max);
        totalSentView = (TextView) row.findViewById(R.id.quota_form_quota_sent);
        totalDoneView = (TextView) row.findViewById(R.id.quota_form_quota_done);
        totalRemainView = (TextView) row.findViewById(R.id.quota_form_quota_remain);

        // A locked plan with a set total limit shows that limit instead of the sum of row maxima.
        if (this.currentPlan.hasMaxUserLimit() && this.currentPlan.getMaxUserTotalCount() != -1) {
            totalMax = this.currentPlan.getMaxUserTotalCount();
        }
        totalMaxView.setText(String.valueOf(totalMax));
        // The total maximum is never edited directly; it follows from the row values.
        totalMaxView.setEnabled(false);
        totalMaxView.setFocusable(false);
        totalMaxView.setFocusableInTouchMode(false);
        totalMaxView.setBackgroundColor(Color.TRANSPARENT);

        totalDoneView.setText(String.valueOf(totalDone));
        String sSent = showSentRatio ? String.valueOf(totalSent) + "/" + String.valueOf(totalSentServer) :
                String.valueOf(totalSent);
        totalSentView.setText(sSent);

        if (this.currentPlan.hasMaxUserLimit() && this.currentPlan.getMaxUserTotalCount() != -1) {
            // For example a total limit of 100, done 20 and a server total of 30 in a
            // total-limited plan give 50; the server total stays 0 when ratio mode is off.
            totalRemainView.setText(String.valueOf(totalMax - totalDone -
                    (this.currentPlan.isTotalLimited() ? totalSentServer : totalSent)));
        }
        else {
            totalRemainView.setText(String.valueOf(totalMax - totalDone - totalSent));
        }

        row.findViewById(R.id.quota_form_quota_max).setSaveEnabled(false);

        quotaTable.addView(row);

        if (this.currentPlan.hasMaxUserLimit()) {
            // no cursor in locked quota plans
            hideKeyboard();
        }
    }

    /**
     * Handles the save-error dialog: RESULT_OK retries the save through saveAndExit, and any other
     * result closes the form without saving.
     */
    @Override
    public void onDialogResult(int dialogId, int result, Object context) {
        if (dialogId == 1) {
            if (result == Activity.RESULT_OK) {
                saveAndExit(this);
            }
            else {
                this.finish();
            }
        }
    }

    /**
     * Replaces the default back handling: the form closes only from the first callback after the
     * templates are saved, and stays open with the error dialog on failure. storeMaxValues runs
     * inside the task so the current plan holds the typed maxima before saving.
     */
    @Override
    public void onBackPressed() {
        Sure.runTask(this, getString(R.string.saving_quota), new BackgroundTask() {

            @Override
            public int execute() {
                storeMaxValues();
                return SureData.saveTemplatesAndReport(QuotaForm.this, false) ? 0 : -1;
            }
        }, new ResultCallback() {

            @Override
            public void onResult(Activity owner, int result, String error) {
                QuotaForm.this.finish();
                if (owner != null) {
                    owner.finish();
                }
            }
        }, new ResultCallback() {

            @Override
            public void onResult(Activity owner, int result, String message) {
                QuotaForm.this.showSaveError(owner, message);
            }
        });
    }

    /**
     * Loads data, picks the template from the intent and resolves which plan list and plan to
     * show. It then sets up the spinner or the plan label, builds the table once and marks the
     * form initialized. The activity finishes early when data cannot be loaded, when no templates
     * exist, or when a template without a project has no quotas.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quota_form);

        quotaTable = ((TableLayout) this.findViewById(R.id.quota_form_table));
        templateNameView = ((TextView) findViewById(R.id.quota_form_template_name));
        commentText = ((TextView) findViewById(R.id.quota_form_comment_text));

        planSpinner = (Spinner) findViewById(R.id.quota_form_spinner);
        planTitleView = (TextView) findViewById(R.id.quota_form_plan_title);
        planNameView = (TextView) findViewById(R.id.quota_form_plan_name);

        SureData.ensureLoaded();

        if (!SureData.isLoaded() || SureData.getTemplates().getList().size() == 0) {
            FileLogger.logError("QuotaForm", "Cannot load. Closing activity");
            this.finish();
            return;
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            templateIndex = extras.getInt("template");
            if (savedInstanceState == null) {
                FileLogger.logInfoToFile("QuotaForm", "Showing quotas for template No. " + templateIndex);
            }
            template = (TmtData) SureData.getTemplates().getList().get(templateIndex);
        }

        // we maintain already loaded project if quota plans are synced with project
        if (template.isQuotaPlanIsProject() && template.getQuotaPlanProjectName().length() > 0)  {
            project = SureData.getProjectStats(template.getQuotaPlanProjectName());
            if (project != null) {
                quotaPlans = project.getQuotaPlanList();
            }

            if (quotaPlans != null && quotaPlans.getPlanCountTotal() == 0) {
                // does not make sense to lose template quota plans when sync project does not have them
                quotaPlans = null;
                project = null;
            }
        }

        // The assignment runs only when no project list was chosen, because && stops at a non-null
        // quotaPlans; an empty template list is synced once and re-read.
        if ((quotaPlans == null) && (quotaPlans =
                template.getQuotaPlanList()).getPlans().size() == 0) {
            // template has no quota plans yet, sync them
            template.syncQuotaPlanList();
            quotaPlans = template.getQuotaPlanList();
        }

        planNames = quotaPlans.getPlanNames();

        // A recreated activity keeps the plan that onSaveInstanceState saved under "plan".
        if (savedInstanceState != null) {
            selectedPlanName = savedInstanceState.getString("plan");
        }
        else if (project != null) {
            FileLogger.logInfoToFile("QuotaForm", "Showing quotas for project '" + project.getName() + "'");
            FileLogger.logInfoToFile("QuotaForm", "Quota plans: " + quotaPlans.getPlanCountTotal());
            // A project opens on its first plan unless saved state names another.
            selectedPlanName = planNames[0];
        }
        else {
            FileLogger.logInfoToFile("QuotaForm", "Showing quotas for template " +
                    templateIndex + " '" + template.getTemplateName() + "'");

            if (!template.hasQuotas()) {
                FileLogger.logErrorToFile("QuotaForm", "No quotas for template");
                this.finish();
                return;
            }

            FileLogger.logInfoToFile("QuotaForm", "Quota plans: " +
                    quotaPlans.getPlanCountTotal());
            if (quotaPlans.getPlanCountTotal() > 1) {
                // The plan last picked for this template; it may be null or absent from planNames,
                // in which case the spinner falls back to the first plan.
                selectedPlanName = Sure.getAppSettings().getQuotaPlan(templateIndex);
            }
        }

        templateNameView.setText(project != null ? getString(R.string.quota_for_project) + ": " + project.getName() :
                getString(R.string.quota_for) + ": " +
                        template.getTemplateName());

        // show sent value as sent/sent on server unless only a single unnamed plan exists
        showSentRatio = true;

        if (quotaPlans.getPlanCountTotal() > 1) {

            ArrayAdapter<String> planAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, planNames);
            planAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            planSpinner.setAdapter(planAdapter);

            if (selectedPlanName != null) {
                planSpinner.setSelection(0);
                for (int i = 0; i < planNames.length; i++) {
                    if (planNames[i].equals(selectedPlanName)) {
                        planSpinner.setSelection(i);
                        break;
                    }
                }
            }
            else {
                planSpinner.setSelection(0);
            }

            // Spinner callbacks before initialized is set are ignored; later ones for the plan
            // already shown return early inside rebuildTable.
            planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (initialized) {
                        rebuildTable();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    /* NOP */
                }
            });

            // With a spinner, the fixed plan title and name views are not needed.
            planTitleView.setVisibility(TextView.GONE);
            planNameView.setVisibility(TextView.GONE);
        } else {
            planSpinner.setVisibility(TextView.GONE);

            if (quotaPlans.getPlanCountTotal() == 0 ||
                    (quotaPlans.getPlans().get(0)).getName().length() == 0) {
                // if single plan with no name exists we do not show name section
                showSentRatio = false;
                planTitleView.setVisibility(TextView.GONE);
                planNameView.setVisibility(TextView.GONE);
            }
        }

        if (showSentRatio) {
            // change title of sent column
            ((TextView) findViewById(R.id.quota_form_quota_sent_title))
                    .setText(R.string.quota_form_quota_sent_server_text);
        }

        // The first build happens here regardless of the spinner listener, which acts only once
        // initialized is true.
        rebuildTable();
        initialized = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown plan name for onCreate to reselect; storeMaxValues then moves the typed
        // maxima into that plan, since the fields themselves are not saved.
        outState.putString("plan", currentPlan.getName());
        storeMaxValues();
    }
}
