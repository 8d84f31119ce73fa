/*
 * Holds one filled-in form for a TmtData template: one Answer per template question, plus the
 * record around it (wall-clock and actual times, users, location and device state, status and
 * reason, quota, plan, call and reward data, media files). The constructor snapshots device and
 * app state. Unless told not to, it shuffles question order inside each template rotation interval
 * into questionRotationList, which the navigation and rule methods then hand to the template.
 * Navigation stores question-to-next-question pairs in questionHistory. Nav rule actions mark
 * questions, rows, columns and alternatives hidden in hiddenList and can also reset answers, and
 * auto rules parse their values against that hidden state before feeding them to the Answer
 * objects. Several methods change used-alternative sets on the template's own Question objects, so
 * that part of the state lives outside this form.
 */
package quanolin.sure.data;

import android.annotation.SuppressLint;
import android.util.Pair;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.LocationTracker;
import quanolin.sure.utils.SparseIntArraySerializable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

@SuppressLint("SimpleDateFormat")

public class SureFormData
      implements Serializable, Cloneable {

    /**
     * A uniqId of -1 asks Sure.newUniqId for a fresh id; any other value, such as the one clone
     * passes, is kept as is. When forceUnRotated is true, or the template has no rotation
     * intervals, questionRotationList stays null, and every rotation-aware method then treats a
     * position as the question with the same index.
     */
    public SureFormData(TmtData template, long dateTimeNow, String userId, String langCode, int uniqId, int planCode, String planName, boolean forceUnRotated)
    {
        super();

        this.template = template;

        if (uniqId == -1)
            this.uniqId = Sure.newUniqId();
        else
            this.uniqId = uniqId;

        // The answer list is indexed by question index and sized from the template's question
        // count, so the template has to be assigned first. Anything that reads answers relies on
        // this size matching the template.
        initAnswers(this.template.getQuestionCount());
        // All three wall-clock times start at the caller's dateTimeNow, so a fresh form shows zero
        // elapsed time to isSavedQuickly. The actual times come from Sure.getActualTime instead.
        // The saved actual time is left at 0 until touchModifiedAndSaved runs, and its text getter
        // shows an empty string until then.
        dateTimeCreated = dateTimeNow;
        dateTimeModified = dateTimeNow;
        dateTimeSaved = dateTimeNow;
        dateTimeCreatedActual = Sure.getActualTime();
        dateTimeModifiedActual = dateTimeCreatedActual;
        userCreated = userId;
        userModified = userId;

        // This has to run before the fake-GPS check below, which reads the location captured here.
        refreshLocation();

        gpsEnabled = LocationTracker.isGpsEnabled();
        // Fake GPS is flagged when the device allows mock locations or when the captured fix
        // reports itself as fake. With no fix at all, only the device setting counts.
        fakeGpsEnabled = (LocationTracker.isMockLocationEnabled()
              ||
              (this.location != null && this.location.isFake()));

        rooted = Sure.isRooted();

        // The settings values are narrowed to byte. The text getters map fill mode 0..2 and
        // research mode 0..3 to labels and return an empty string for anything else.
        fillMode = (byte)Sure.getAppSettings().getFillinMode();
        researchMode = (byte)Sure.getAppSettings().getResearchMode();
        interfaceType = (byte)Sure.getAppSettings().getCurrentInterface();
        batteryLevel = Sure.getBatteryLevel();

        this.planCode = planCode;
        this.planName = planName;

        // setLangCode also resolves the static langIndex. If the code is not among the template's
        // languages, it is replaced with the template's first language.
        setLangCode(langCode);

        if (forceUnRotated == false
              &&
              this.template.getRotationIntervals().size() > 0)
        {
            // The seed is the current time, so each new form gets its own order. clone avoids this
            // path and copies the parent's array reference instead.
            Random random = new Random(new Date().getTime());

            // The array starts as the identity, with questionRotationList[i] == i, and positions
            // outside every interval keep that value. Read it as: display position maps to the
            // question shown at that position.
            questionRotationList = new int[this.template.getQuestionCount()];

            for (int i=0;i<this.template.getQuestionCount();++i)
                questionRotationList[i] = i;

            for (RotationInterval interval : this.template.getRotationIntervals())
            {
                // Intervals are inclusive, so start 3 and end 5 give a range of 3. Each of
                // positions 3, 4 and 5 is swapped with a random position among 3..5, so a question
                // never leaves its interval. Intervals are shuffled in template order.
                int range = interval.getEnd() - interval.getStart() + 1;

                for (int i=0;i<range;++i)
                {
                    int j = random.nextInt(range);
                    int temp = questionRotationList[interval.getStart() + i];
                    questionRotationList[interval.getStart() + i] = questionRotationList[interval.getStart() +j];
                    questionRotationList[interval.getStart() +j] = temp;
                }
            }
        }
    }

    /**
     * langIndex is static, so every form shares one value. It reflects the last setLangCode or
     * refreshLangIndex call on any instance, not necessarily this form's language.
     */
    public static int getLangIndex() {
        return langIndex;
    }

    public int getStatusCode() {

        return statusCode;
    }

    /**
     * Masking with ~0x30 clears the two flag bits set by setStatusFlag16 and setStatusFlag32
     * before matching. For example, 0x13 is handled like 3: it yields the refusal text, then ': ',
     * the reason from SureData.getReason and any suffix from getReasonSuffix. Codes outside 0..7
     * give an empty string.
     */
    public String getStatusText()
    {
        String statusText;
        int code = statusCode & ~(0x0030);

        switch (code)
        {
            case 0:
                statusText = Sure.getStringRes(R.string.ok);
                break;
            case 1:
                statusText = Sure.getStringRes(R.string.status_no_quota);
                break;
            case 2:
                statusText = Sure.getStringRes(R.string.status_partial_no_quota);
                break;
            case 3:
                // Codes 3, 4 and 7 are the ones that carry a reason, matching hasReasonStatus.
                // SureData.getReason is called with whatever reasonCode holds, including 0.
                statusText = Sure.getStringRes(R.string.status_refusal) + ": " + SureData.getReason(reasonCode) + getReasonSuffix();
                break;
            case 4:
                statusText = Sure.getStringRes(R.string.status_noaccess) + ": " + SureData.getReason(reasonCode) + getReasonSuffix();
                break;
            case 5:
                statusText = Sure.getStringRes(R.string.status_partial_exceed_quota);
                break;
            case 6:
                statusText = Sure.getStringRes(R.string.status_partial);
                break;
            case 7:
                statusText = Sure.getStringRes(R.string.status_call_interrupted) + ": " + SureData.getReason(reasonCode) + getReasonSuffix();
                break;
            default:
                statusText = "";
                break;
        }

        return statusText;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public String getReasonComment() {
        return reasonComment;
    }

    /**
     * Returns ' -- ' plus the comment only when all of these hold: the reason code is positive,
     * that reason entry is enabled, and the comment is non-empty. Otherwise it returns an empty
     * string, so getStatusText can append the result in every case.
     */
    public String getReasonSuffix()
    {
        if (reasonCode > 0 && SureData.getReason(reasonCode).isEnabled() &&
        reasonComment != null && reasonComment.length() > 0)
        {
            return " -- " + reasonComment;
        }

        return "";
    }

    public int getQuotaOrd() {
        return quotaOrd;
    }

    /**
     * quotaOrd uses three kinds of value. 0 means no quota has been assigned and gives an empty
     * text. -1 means the form was marked unquoted and gives the unquoted label. Any other value is
     * passed to the template as a quota ordinal for its name.
     */
    public String getQuotaText()
    {
        if (quotaOrd == 0)
            return "";
        else if (quotaOrd == -1)
            return Sure.getStringRes(R.string.quota_un_quoted);
        else
            return template.getQuotaName(quotaOrd);
    }

    public byte getFillMode() {
        return fillMode;
    }

    /**
     * Each mode 0..2 picks the matching entry of the fill-mode value array from the app resources.
     * The array is fetched again on every call; any other stored mode gives an empty string.
     */
    public String getFillModeText() {
        String fillModeText;

        switch (fillMode)
        {
            case 0: fillModeText =  Sure.getAppResources().getStringArray(R.array.fillin_mode_values)[0]; break;
            case 1: fillModeText =  Sure.getAppResources().getStringArray(R.array.fillin_mode_values)[1]; break;
            case 2: fillModeText =  Sure.getAppResources().getStringArray(R.array.fillin_mode_values)[2]; break;
            default: fillModeText = ""; break;
        }
        return fillModeText;
    }

    public byte getResearchMode() {
        return researchMode;
    }

    /**
     * Works like getFillModeText, with four research modes; any other value keeps the empty
     * default.
     */
    public String getResearchModeText() {
        String  researchModeText = "";

        switch (researchMode)
        {
			case 0: researchModeText = Sure.getAppResources().getStringArray(R.array.research_mode_values)[0]; break;
			case 1: researchModeText = Sure.getAppResources().getStringArray(R.array.research_mode_values)[1]; break;
            case 2: researchModeText = Sure.getAppResources().getStringArray(R.array.research_mode_values)[2]; break;
            case 3: researchModeText = Sure.getAppResources().getStringArray(R.array.research_mode_values)[3]; break;
		}

        return researchModeText;
    }

    public byte getInterfaceType() {
        return interfaceType;
    }

    public byte getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * A level of -1 marks an unknown reading and is shown as '?'. Any other value is printed with
     * a percent sign, so 57 becomes '57%'. No locale is passed, so the device default locale
     * applies, which the lint suppression acknowledges.
     */
    @SuppressLint("DefaultLocale")
    public String getBatteryLevelText()
    {
        String batteryLevelText;

        if (batteryLevel == -1)
           batteryLevelText = "?";
        else
            batteryLevelText = String.format("%d%%", batteryLevel);

        return batteryLevelText;
    }

    public int getPlanCode() {
        return planCode;
    }

    /**
     * planName starts as an empty string, but setPlan can store null, so the null check keeps
     * callers from getting null.
     */
    public String getPlanName()
    {
        return planName != null ? planName : "";
    }

    /**
     * The code and the name are stored independently. Plan lookups below use only the name, so
     * both values need to be kept in agreement by the caller.
     */
    public void setPlan(int planCode, String planName)
    {
        this.planCode = planCode;
        this.planName = planName;
    }

    /**
     * Searches only the template's own plan list by name and ignores any project-level plan.
     */
    public QuotaPlan getTemplateQuotaPlan()
    {
        return template.getQuotaPlanList().findPlanByName(planName);
    }

    /**
     * Project plans are consulted only when the template is marked as using a project and names
     * one. The result is null when that project's stats cannot be found or when no plan there has
     * this form's plan name.
     */
    public QuotaPlan findProjectQuotaPlan()
    {
        if (template.isQuotaPlanIsProject() && template.getQuotaPlanProjectName().length() > 0)
        {
            ProjectStats stats = SureData.findProjectStats(template.getQuotaPlanProjectName());
            return stats != null ? stats.getQuotaPlanList().findPlanByName(planName) : null;
        }

        return null;
    }

    /**
     * A matching project plan takes precedence. If none is found, the lookup falls back to the
     * template's plan list by the same name, which may itself return no match.
     */
    public QuotaPlan getQuotaPlan()
    {
        QuotaPlan plan =  findProjectQuotaPlan();

        if (plan != null)
            return plan;
        else
            return template.getQuotaPlanList().findPlanByName(planName);
    }

    public int getCallCount() {
        return callCount;
    }

    /**
     * Reports a change when no phone is stored yet, when the number differs, or when the stored
     * number was never verified. An unverified number that is equal to the new one therefore still
     * counts as changed.
     */
    public boolean isInCustPhoneChanged(String newPhone)
    {
        return (inCustPhone == null) || !inCustPhone.equals(newPhone) || !isInCustVerified();
    }

    public byte getInCustVerified() {
        return inCustVerified;
    }

    /**
     * inCustVerified is 0 until setInCustPhone is called, 1 after an unverified call, and 2 after
     * a verified one; only 2 counts here.
     */
    public boolean isInCustVerified() {
        return inCustVerified == 2;
    }

    public String getInCustRewardPhone() {
        return inCustRewardPhone;
    }

    public byte getInCustRewarded() {
        return inCustRewarded;
    }

    public String getInCustRewardId() {
        return inCustRewardId;
    }

    public Phone getCallPhone() {
        return callPhone;
    }

    /**
     * Returns null when no call phone has been set, rather than an empty string.
     */
    public String getCallPhoneNumber() {
        return callPhone == null ? null : callPhone.getTel();
    }

    public Coordinates getLocation() {
        return location;
    }

    public Coordinates getLocationModified() {
        return locationModified;
    }

    /**
     * These four getters return 0.0 when there is no fix, so a caller cannot tell a missing
     * location from a real coordinate of 0 without checking getLocation first.
     */
    public double getLatitude() {
        return location == null ? 0.0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0.0 : location.getLongitude();
    }

    public double getLatitudeModified() {
        return locationModified == null ? 0.0 : locationModified.getLatitude();
    }

    public double getLongitudeModified() {
        return locationModified == null ? 0.0 : locationModified.getLongitude();
    }

    /**
     * Prints seven decimals per coordinate with the device default locale, so the decimal
     * separator can be a comma on some devices. A missing fix gives an empty string.
     */
    @SuppressLint("DefaultLocale")
    public String getLocationText()
    {
        if (location == null)
            return "";

        return String.format("%.7f, %.7f", location.getLatitude(), location.getLongitude());
    }

    @SuppressLint("DefaultLocale")
    public String getLocationModifiedText()
    {
        if (locationModified == null)
            return "";

        return String.format("%.7f, %.7f", locationModified.getLatitude(), locationModified.getLongitude());
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isRooted() {
        return rooted;
    }

    public boolean isFakeGpsEnabled() {
        return fakeGpsEnabled;
    }

    public int getUniqId() {
        return uniqId;
    }

    public String getUserCreated() {
        return userCreated;
    }

    public String getUserModified() {
        return userModified;
    }

    public String getLangCode() {
        return langCode;
    }

    /**
     * The name is derived from the stored code on each call through LanguageNames, so it follows
     * any replacement made by updateLangIndex.
     */
    public String getLangName() {
        return LanguageNames.getLanguageName(langCode);
    }

    public long getDateTimeCreated() {
        return dateTimeCreated;
    }

    public long getDateTimeModified() {
        return dateTimeModified;
    }

    /**
     * Uses Sure.formatLocaleDateTime. The *DisplayText getters use Sure.formatDateTimeMillis
     * instead, so the two families can format the same instant differently.
     */
    public String getCreatedDisplay() {
        return Sure.formatLocaleDateTime(dateTimeCreated);
    }

    public String getCreatedActualDisplay() {
        return Sure.formatLocaleDateTime(dateTimeCreatedActual);
    }

    public String getCreatedDisplayText() {
        return Sure.formatDateTimeMillis(dateTimeCreated);
    }

    public String getModifiedDisplayText() {
        return Sure.formatDateTimeMillis(dateTimeModified);
    }


    public String getSavedDisplayText() {
        return Sure.formatDateTimeMillis(dateTimeSaved);
    }


    /**
     * This is a plain ArrayList lookup, so it throws IndexOutOfBoundsException outside 0 to
     * question count minus one. Many of the status getters below catch Exception and fall back to
     * a default for this reason.
     */
    public Answer getAnswer(int questionIndex) {
        return answers.get(questionIndex);
    }

    public TmtData getTemplate() {
        return template;
    }

    public String getTemplateTitle() {
        return template.getTemplateName();
    }

    public String getTemplateName() {
        return template.getTemplateName();
    }

    public boolean isCompleted() {
        return TmtData.isCompletedStatus(statusCode);
    }

    public boolean isPartial() {
        return TmtData.isPartialStatus(statusCode);
    }

    /**
     * Unlike isCompleted and isPartial, rejection also depends on the reason code, which is passed
     * along to TmtData.
     */
    public boolean isRejected() {
        return TmtData.isRejectedStatus(statusCode, reasonCode);
    }

    /** A closed form: completed, or rejected with a reason. */
    public boolean isStatusFinal() {
        return isCompleted() || isRejected();
    }

    /** Statuses that carry a reason: 3 refusal, 4 no access, 7 call interrupted. */
    public boolean hasReasonStatus() {
        // Uses the same mask as getStatusText, so a flagged code such as 0x14 still counts as a
        // reason status.
        int code = statusCode & ~0x30;
        return code == 3 || code == 4 || code == 7;
    }

    /**
     * questionHistory maps a question index to the next question actually taken from it. When the
     * history is missing, it is created empty and the plain next index is returned.
     */
    public int getNextQuestion(int questionIndex) {
        if (questionHistory == null)
        {
            initQuestionHistory();
            return questionIndex + 1;
        }

        try {

            // An entry exists only for questions left through recordQuestionHistory. Any other
            // question, or any failure in the lookup, falls back to questionIndex + 1.
            int idx = questionHistory.indexOfKey(questionIndex);
            if (idx >= 0)
                return questionHistory.valueAt(idx);
            else
                return questionIndex + 1;
        }
        catch (Exception e)
        {
            return questionIndex + 1;
        }
    }

    /**
     * Finds the question that led to questionIndex by searching the stored next values. For
     * example, with entries 0→2, 2→5 and 5→6 at positions 0, 1 and 2, asking for 5 finds position
     * 1 and returns 2. With no matching entry, or on failure, the result is questionIndex - 1.
     */
    public int findPreviousQuestion(int questionIndex, boolean removeSubsequents)
    {
        if (questionHistory == null)
        {
            initQuestionHistory();
            return questionIndex - 1;
        }

        try {
            int idx = questionHistory.indexOfValue(questionIndex);
            if (idx >= 0)
            {
                int prevQuestion = questionHistory.keyAt(idx);

                if (removeSubsequents)
                {
                    // Walks from the last position down to the found one and drops every entry
                    // whose key is at or after the previous question. In the example, both 5→6 and
                    // 2→5 are removed, leaving only 0→2, so the path from 2 onward is recorded
                    // again on the next forward step.
                    for (int i = questionHistory.size()-1;i >= idx; --i)
                    {
                        if (questionHistory.keyAt(i) >= prevQuestion)
                            questionHistory.removeAt(i);
                    }
                }

                return prevQuestion;
            }
            else
                return questionIndex - 1;
        }
        catch (Exception e)
        {
            return questionIndex - 1;
        }
    }

    /**
     * Returns the key stored at the last position of the history, or 0 when the history is empty
     * or the lookup fails. An empty history and a history ending at question 0 therefore look the
     * same.
     */
    public int getLastHistoryQuestion()
    {
        if (questionHistory == null)
            initQuestionHistory();

        try {
            int lastI = questionHistory.size()-1;

            if (lastI < 0)
                return 0;

            return questionHistory.keyAt(lastI);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * put replaces any existing entry for the same question, so revisiting a question and leaving
     * it another way overwrites the earlier next question.
     */
    public void recordQuestionHistory(int questionIndex, int nextQuestionIndex)
    {
        if (questionHistory == null)
            initQuestionHistory();

        questionHistory.put(questionIndex, nextQuestionIndex);
    }

    /**
     * Linear search that returns the first item for the question, or null when nothing of that
     * question is hidden. HiddenList only adds an item when none exists for the question, so there
     * is at most one.
     */
    public HiddenList.HiddenItem findHiddenItem(int questionIndex) {
        HiddenList.HiddenItem hiddenItem = null;

        for (HiddenList.HiddenItem i : hiddenList.questionList)
        {
            if (i.question == questionIndex)
            {
                hiddenItem = i;
                break;
            }
        }

        return hiddenItem;
    }

    /**
     * Indexes at or beyond the question count are reported as not hidden instead of failing. A
     * hidden item counts only when it hides the whole question; partial hiding of rows or
     * alternatives returns false here.
     */
    public boolean isQuestionHidden(int questionIndex)
    {
        if (questionIndex >= getTemplate().getQuestionCount())
            return false;

        HiddenList.HiddenItem hiddenItem = findHiddenItem(questionIndex);

        if (hiddenItem != null)
            return hiddenItem.isAllHidden();

        Question question = getTemplate().getQuestion(questionIndex);

        // Without a hidden item, a question with nothing to show still counts as hidden. That
        // covers types 1 and 5 with no alternatives, and types 9, 10 and 11 with no columns or no
        // rows. Every other type falls through to false.
        switch (question.getType())
        {
            case 1: return question.getAlternatives().size() == 0;
            case 5: return question.getAlternatives().size() == 0;
            case 9:
            case 10:
            case 11:
                    if (question.getMatrix().getColCount() == 0 ||
                        question.getMatrix().getRowCount() == 0)
                        return true;
        }

        return false;
    }

    /**
     * Only the first item for the question is checked. A whole-question item hides every row. An
     * item without a row set answers false even if it hides alternatives or columns.
     */
    public boolean isRowHidden(int questionIndex, short rowOrdinal)
    {
        for (HiddenList.HiddenItem i : hiddenList.questionList)
        {
            if (i.question == questionIndex)
            {
                if (i.isAllHidden())
                    return true;
                else if (i.matrixRow != null)
                    return i.matrixRow.contains(rowOrdinal);

                break;
            }
        }

        return false;
    }

    /**
     * Same rule as isRowHidden, applied to the item's hidden column codes.
     */
    public boolean isColumnHidden(int questionIndex, short columnCode)
    {
        for (HiddenList.HiddenItem i : hiddenList.questionList)
        {
            if (i.question == questionIndex)
            {
                if (i.isAllHidden())
                    return true;
                else if (i.matrixCol != null)
                    return i.matrixCol.contains(columnCode);

                break;
            }
        }

        return false;
    }

    /**
     * Without a hidden item, every template alternative counts. Otherwise, alternatives whose code
     * is in the item's hidden set are left out. An item hidden as a whole has no such set, so this
     * count reflects only per-alternative hiding.
     */
    public int getVisibleAlternativeCount(int questionIndex)
    {
        HiddenList.HiddenItem hiddenItem = findHiddenItem(questionIndex);

        if (hiddenItem == null)
            return getTemplate().getQuestion(questionIndex).getAlternatives().size();

        int count = 0;

        Iterator<Question.Alternative> iterator = getTemplate().getQuestion(questionIndex).getAlternatives().iterator();

        while (iterator.hasNext())
        {
            if (!hiddenItem.isAltHidden(iterator.next().getCode()))
                ++count;
        }

        return count;
    }

    /**
     * Counts the alternatives of one matrix column. Hidden ones are looked up by the column's code
     * together with each alternative's code, not by position.
     */
    public int getVisibleColumnAlternativeCount(int questionIndex, int columnIndex)
    {
        HiddenList.HiddenItem hiddenItem = findHiddenItem(questionIndex);

        Question.Matrix matrix = getTemplate().getQuestion(questionIndex).getMatrix();

        ArrayList<Question.Alternative> alternatives = matrix.getColAlt(columnIndex);

        if (hiddenItem == null)
            return alternatives.size();

        int count = 0;

        for (int i=0;i<alternatives.size();++i)
        {
            if (!hiddenItem.isColumnAltHidden(matrix.getColCode(columnIndex), alternatives.get(i).getCode()))
                ++count;
        }

        return count;
    }

    /**
     * hiddenCells holds (row index, column index) pairs, and Pair compares by value, so a freshly
     * built Pair matches a stored one. For example, with 4 rows, row ordinal 2 hidden by the item
     * and (0, 1) in hiddenCells, column 1 gives 2 visible rows. Only when both sources are absent
     * is the raw row count returned.
     */
    public int getVisibleRowCount(int questionIndex, int columnIndex, HashSet<Pair<Integer, Integer>> hiddenCells)
    {
        HiddenList.HiddenItem hiddenItem = findHiddenItem(questionIndex);

        Question.Matrix matrix = getTemplate().getQuestion(questionIndex).getMatrix();

        if (hiddenItem == null && hiddenCells == null)
            return matrix.getRowCount();

        int count = 0;

        for (int i=0;i<matrix.getRowCount();++i)
        {
            if ((hiddenItem == null || !hiddenItem.isRowHidden(matrix.getRowOrdinal(i))) &&
                (hiddenCells == null || !hiddenCells.contains(new Pair<>(i, columnIndex))))
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Counts matrix columns whose code is not in the item's hidden column set.
     */
    public int getVisibleColumnCount(int questionIndex)
    {
        HiddenList.HiddenItem hiddenItem = findHiddenItem(questionIndex);

        Question.Matrix matrix = getTemplate().getQuestion(questionIndex).getMatrix();

        if (hiddenItem == null)
            return matrix.getColCount();

        int count = 0;

        for (int i=0;i<matrix.getColCount();++i)
        {
            if (!hiddenItem.isColumnHidden(matrix.getColCode(i)))
                ++count;
        }

        return count;
    }

    /**
     * The header's short time is in seconds, and 0 or less turns the check off. Elapsed
     * milliseconds are divided with truncation: with a limit of 60, a save 59,999 ms after
     * creation gives 59 and counts as quick, while 60,000 ms does not.
     */
    public boolean isSavedQuickly()
    {
        short minSecs = getTemplate().getHeader().getShortTime();

        if (minSecs <= 0)
            return false;
        else
        {
            return (dateTimeSaved - dateTimeCreated) / 1000 < getTemplate().getHeader().getShortTime();
        }
    }

    /**
     * Without rotation, the template checks the range between the two indexes directly. With
     * rotation, the permutation is passed along so the template can follow the shuffled order.
     */
    public boolean isQuestionVisible(int questionIndex, int rotatedIndex)
    {
        if (questionRotationList == null)
            return template.hasQuotaInRange(questionIndex, rotatedIndex);
        else
        {
            // Indexes past the end, such as an 'after the last question' position, are clamped to
            // the last question. With 10 questions, 12 becomes 9. The same clamp appears in the
            // other rotation-aware methods below.
            if (rotatedIndex >= template.getQuestionCount())
                rotatedIndex = template.getQuestionCount() - 1;

            return template.hasQuotaJump(questionRotationList, questionIndex, rotatedIndex);
        }
    }

    /**
     * Maps a display position to the question shown there. Positions at or beyond the question
     * count, and every position when there is no rotation, pass through unchanged.
     */
    public int getRotatedQuestion(int questionIndex)
    {
        return questionRotationList != null && questionIndex < template.getQuestionCount() ?
            questionRotationList[questionIndex] : questionIndex;
    }

    /**
     * Inverse of getRotatedQuestion, found by linear search. With the list [0, 2, 1], question 2
     * is at position 1. A question not found in the list is returned as its own position.
     */
    public int getRotationPosition(int questionIndex)
    {
        if (questionRotationList == null)
            return questionIndex;

        for (int i=0;i<questionRotationList.length;++i)
        {
            if (questionRotationList[i] == questionIndex)
                return i;
        }

        return questionIndex;
    }

    /**
     * The rotated case passes the position after rotatedIndex to the template, while the unrotated
     * case passes rotatedIndex itself.
     */
    public boolean isQuestionShown(int rotatedIndex)
    {
        if (questionRotationList == null)
            return template.isAfterLastQuota(rotatedIndex);
        else
        {
            if (rotatedIndex >= template.getQuestionCount())
                rotatedIndex = template.getQuestionCount()-1;

            return template.matchesAllQuotas(questionRotationList, rotatedIndex+1);
        }
    }

    /**
     * Follows the same pattern as isQuestionVisible, using the template's rule checks instead of
     * its quota checks.
     */
    public boolean isQuestionShownAt(int questionIndex, int rotatedIndex)
    {
        if (questionRotationList == null)
            return template.hasRuleInRange(questionIndex, rotatedIndex);
        else
        {
            if (rotatedIndex >= template.getQuestionCount())
                rotatedIndex = template.getQuestionCount()-1;

            return template.hasRuleJump(questionRotationList, questionIndex, rotatedIndex);
        }
    }

    /**
     * Follows the same pattern again, using the template's nav-rule checks.
     */
    public boolean isQuestionShownInRotation(int questionIndex, int rotatedIndex)
    {
        if (questionRotationList == null)
            return template.hasNavRuleInRange(questionIndex, rotatedIndex);
        else
        {
            if (rotatedIndex >= template.getQuestionCount())
                rotatedIndex = template.getQuestionCount()-1;

            return template.hasNavRuleJump(questionRotationList, questionIndex, rotatedIndex);
        }
    }

    /**
     * Passes this form to the template so rule messages can read its answers. The permutation is
     * passed along only when rotation is active.
     */
    public String getAnswerLabel(int questionIndex, int rotatedIndex)
    {
        if (questionRotationList == null)
            return template.getRuleMessagesInRange(this, questionIndex, rotatedIndex);
        else
        {
            if (rotatedIndex >= template.getQuestionCount())
                rotatedIndex = template.getQuestionCount()-1;

            return template.getRuleMessagesForJump(this, questionRotationList, questionIndex, rotatedIndex);
        }
    }

    /**
     * The rotated path is taken only when a permutation exists and rotatedIndex is not -1.
     * Otherwise rotatedIndex, including -1, goes unchanged to the template's plain nav-rule pass.
     */
    public void updateQuestionStates(int rotatedIndex)
    {
        if (questionRotationList != null && rotatedIndex != -1)
        {
            if (rotatedIndex >= template.getQuestionCount())
                rotatedIndex = template.getQuestionCount()-1;

            template.applyNavRulesFrom(this, questionRotationList, rotatedIndex);
        }
        else
            template.applyNavRules(this, rotatedIndex);
    }

    /**
     * Each action is applied in list order. It first updates the hidden state and then, when
     * applyToAnswers is set, clears or trims the affected answers. Hidden state is therefore
     * always updated, even when answers are left alone.
     */
    public void applyNavRuleActions(ArrayList<NavRule.NavRuleAction> actionList, boolean applyToAnswers)
    {
        for (NavRule.NavRuleAction action : actionList)
        {
            hiddenList.applyAction(template, action);

            if (applyToAnswers)
                applyNavRuleAction(action);
        }
    }

    /**
     * Creates one blank Answer per template question, so answer i always belongs to question i.
     */
    private void initAnswers(int questionCount)
    {
        answers = new ArrayList<>();

        for (int i = 0; i< questionCount; ++i)
            answers.add(new Answer());
    }

    /**
     * Works in two passes. The first collects the target questions of every rule whose condition
     * range overlaps sourceIndex..questionIndex. The second rebuilds the automatic answers of each
     * target from every rule that targets it and currently holds. The result is true when at least
     * one Answer reports that its values changed.
     */
    public boolean applyAutoRules(int sourceIndex, int questionIndex, boolean clearAnswers)
    {
        ArrayList<AutoRule> autoRuleList = template.getAutoRules();

        if (autoRuleList == null || autoRuleList.size() == 0)
            return false;

        // A TreeSet drops duplicate targets and visits them in ascending index order.
        TreeSet<Short> affectedQuestionList = new TreeSet<>();

        for (AutoRule autoRule : autoRuleList)
        {
            if (!autoRule.getRule().overlapsRange(sourceIndex, questionIndex))
                continue;

            for (AutoRule.AutoRuleAction action : autoRule.getActionList())
            {
                // Only questions after questionIndex that are not hidden are affected, so answers
                // at or before the current question are never rewritten here.
                if (questionIndex < action.getQuestionIndex() &&
                    !isQuestionHidden(action.getQuestionIndex()))
                {
                    affectedQuestionList.add(action.getQuestionIndex());
                }
            }
        }

        boolean hasEffect = false;

        for (Short affectedQuestionCode : affectedQuestionList)
        {
            Question question = template.getQuestion(affectedQuestionCode.shortValue());

            Answer answer = getAnswer(affectedQuestionCode.shortValue());
            Answer.AutoAnswers oldAnswers = answer.getAutoAnswers();

            // The automatic answers are rebuilt from scratch. A rule that no longer holds
            // therefore drops out of the result instead of lingering from an earlier call.
            Answer.AutoAnswers activeAnswers = new Answer.AutoAnswers();

            for (AutoRule autoRule : autoRuleList)
            {
                boolean selected = false;

                // loop all actions to find all applicable actions
                for (AutoRule.AutoRuleAction action : autoRule.getActionList())
                {
                    if (action.getQuestionIndex() != affectedQuestionCode.shortValue())
                        continue;

                    // Each rule's condition is checked once per target, on its first action for
                    // that target. If the condition is false, the rest of that rule's actions are
                    // skipped.
                    if (!selected)
                    {
                        selected = autoRule.getRule().checkData(this);

                        if (!selected)
                            break;
                    }

                    applyAutoRuleWithAnswers(action, activeAnswers);
                }
            }

            // The new set is stored and applied only when there was none before or it differs from
            // the old one under isSameAnswers, which also takes the clearAnswers setting into
            // account.
            if (oldAnswers == null || !oldAnswers.isSameAnswers(activeAnswers, clearAnswers))
            {
                answer.setAutoAnswers(activeAnswers);

                if (answer.applyAutoAnswers(question, clearAnswers, true))
                    hasEffect = true;
            }
        }

        return hasEffect;
    }

    /**
     * A null answer set is passed through, so the action works on the answer directly, as
     * applyAutoRulesToQuestion relies on.
     */
    private void applyAutoRuleAction(AutoRule.AutoRuleAction autoRuleAction)
    {
        applyAutoRuleWithAnswers(autoRuleAction, null);
    }

    /**
     * Mirrors HiddenList.applyAction on the answer side. Type 1 resets each listed question, type
     * 2 resets an inclusive range, and types 3 to 6 trim alternatives, rows, codes or one column's
     * codes of a single question. Other action types change nothing.
     */
    private void applyNavRuleAction(NavRule.NavRuleAction navRuleAction)
    {
        switch (navRuleAction.getActionType())
        {
            case 1:
                for (int i = 0;i < navRuleAction.getValues().length;++i)
                    answers.get(navRuleAction.getValues()[i] ).reset();

                break;
            case 2:
                // The range is inclusive, so indexes 4 to 6 reset three answers. An end index
                // smaller than the start resets none.
                for (short i = navRuleAction.getQuestionIndex1(); i <= navRuleAction.getQuestionIndex2(); ++i)
                    answers.get(i).reset();

                break;
            case 3:

                answers.get(navRuleAction.getQuestionIndex1()).removeAlternatives(template.getQuestion(navRuleAction.getQuestionIndex1()), navRuleAction.getValues());

                break;
            case 4:

                answers.get(navRuleAction.getQuestionIndex1()).clearMatrixRows(template.getQuestion(navRuleAction.getQuestionIndex1()), navRuleAction.getValues());

                break;
            case 5:

                answers.get(navRuleAction.getQuestionIndex1()).excludeCodes(template.getQuestion(navRuleAction.getQuestionIndex1()), navRuleAction.getValues());

                break;
            case 6:

                answers.get(navRuleAction.getQuestionIndex1()).removeMatrixCodes(template.getQuestion(navRuleAction.getQuestionIndex1()), navRuleAction.getColKod(), navRuleAction.getValues());

                break;
        }
    }

    /**
     * Searches the template's language list for the stored code. If it is missing, the static
     * index is set to 0 and the form's own code is overwritten with the first language. An empty
     * language list makes the fallback throw ArrayIndexOutOfBoundsException.
     */
    private void updateLangIndex()
    {
        String[] langCodes = template.getLangList();

        for (int i=0;i<langCodes.length;++i)
        {
            if (langCodes[i].equals(langCode))
            {
                langIndex = i;
                return;
            }
        }

        langIndex = 0;
        langCode = langCodes[0];
    }

    public void refreshLangIndex()
    {
        updateLangIndex();
    }

    /**
     * Both fields get the same Coordinates reference, so the created and modified locations start
     * out identical.
     */
    private void refreshLocation()
    {
        location = locationModified = LocationTracker.getCoordinates();
    }

    /**
     * Only the modified location moves; the creation location keeps the first fix.
     */
    public void refreshLocationModified()
    {
        locationModified = LocationTracker.getCoordinates();
    }

    public void setLangCode(String langCode)
    {
        this.langCode = langCode;
        updateLangIndex();
    }

    /**
     * Stores 2 for a verified number and 1 otherwise, leaving 0 to mean that no number was ever
     * set.
     */
    public void setInCustPhone(String inCustPhone, boolean verified)
    {
        this.inCustPhone = inCustPhone;
        this.inCustVerified = verified ? (byte)2 : (byte)1;
    }

    /**
     * Uses the same 2-or-1 encoding as setInCustPhone, stored in inCustRewarded.
     */
    public void setInCustReward(String inCustRewardPhone, boolean verified, String inCustRewardId)
    {
        this.inCustRewardPhone = inCustRewardPhone;
        this.inCustRewarded = verified ? (byte)2 : (byte)1;
        this.inCustRewardId = inCustRewardId;
    }

    public void setCallPhone(Phone callPhone) {
        this.callPhone = callPhone;
    }

    /**
     * Replaces the whole code, flag bits included, and clears the reason. A status of 0 is stored
     * as 1 when the quota is already marked unquoted, so setUnquoted has to run before setStatus
     * for the conversion to happen.
     */
    private void setStatusCode(int status)
    {
        statusCode = status;
        reasonCode = 0;

        // an OK form without quota counts as status 1
        if (status == 0 &&
            isQuotaUnquoted())
        {
            statusCode = 1;
        }
    }

    /**
     * The flag bits are ORed onto the code and survive until the next setStatus, which overwrites
     * them. getStatusText and hasReasonStatus mask them out.
     */
    public void setStatusFlag16()
    {
        statusCode |= 0x0010;
    }

    public void setStatusFlag32()
    {
        statusCode |= 0x0020;
    }

    public boolean isStatusFlag16()
    {
        return (statusCode & 0x0010) != 0;
    }
    /**
     * setStatusCode clears the reason first. The reason is then set from the argument, and the
     * comment is kept only with a positive reason code, so reason 0 always leaves the comment
     * null.
     */
    public void setStatus(int status, int reasonCode, String comments)
    {
        setStatusCode(status);
        this.reasonCode = reasonCode;
        this.reasonComment = reasonCode <= 0 ? null : comments;
    }

    public void setQuotaOrd(int quotaOrd) {
        this.quotaOrd = quotaOrd;
    }

    /**
     * Marks the form as explicitly unquoted; hasQuota still reports true for this value because
     * only 0 means no quota.
     */
    public void setUnquoted()
    {
        quotaOrd = -1;
    }

    public void clearQuota()
    {
        quotaOrd = 0;
    }

    public boolean isQuotaUnquoted()
    {
        return quotaOrd == -1;
    }

    public boolean hasQuota()
    {
        return quotaOrd != 0;
    }

    /**
     * Moves only the wall-clock modified time; the actual times and the saved time stay as they
     * were.
     */
    public void touchModified() {
        dateTimeModified = System.currentTimeMillis();
    }

    /**
     * Sets the modified and saved wall-clock times to one shared reading, and both actual times to
     * another shared reading from Sure.getActualTime.
     */
    public void touchModifiedAndSaved()
    {
        dateTimeModified = dateTimeSaved  = System.currentTimeMillis();
        dateTimeModifiedActual = dateTimeSavedActual = Sure.getActualTime();
    }

    public String getDateTimeCreatedText() {

        return Sure.formatDateTimeMillis(dateTimeCreated);
    }

    public String getDateTimeModifiedText() {

        return Sure.formatDateTimeMillis(dateTimeModified);
    }

    public String getDateTimeSavedText() {

        return Sure.formatDateTimeMillis(dateTimeSaved);
    }

    /**
     * The actual times are 0 until they are first set, and these getters show an empty string
     * instead of formatting 0.
     */
    public String getDateTimeCreatedActualText() {

        return dateTimeCreatedActual == 0 ? "" : Sure.formatDateTimeMillis(dateTimeCreatedActual);
    }

    public String getDateTimeModifiedActualText() {

        return dateTimeModifiedActual == 0 ? "" : Sure.formatDateTimeMillis(dateTimeModifiedActual);
    }

    public String getDateTimeSavedActualText() {

        return dateTimeSavedActual == 0 ? "" : Sure.formatDateTimeMillis(dateTimeSavedActual);
    }
    
    /**
     * The capacity comes from the question count, since at most one entry per question is stored
     * under recordQuestionHistory's put.
     */
    private void initQuestionHistory()
    {
        questionHistory = new SparseIntArraySerializable(getTemplate().getQuestionCount());
    }

    /**
     * Only the reference changes. The answer list and any rotation order keep the sizes taken from
     * the previous template.
     */
    public void setTemplate(TmtData template) {
        this.template = template;
    }

    /**
     * Returns the index of the first template interval that contains questionIndex, with inclusive
     * bounds. It returns -1 when the form is not rotated or no interval matches.
     */
    public int findRotationIntervalIndex(int questionIndex)
    {
        if (questionRotationList == null)
            return -1;

        for (int i=0;i<template.getRotationIntervals().size();++i)
        {
            RotationInterval interval = template.getRotationIntervals().get(i);

            if (interval.getStart() <= questionIndex &&
                interval.getEnd() >= questionIndex
                )
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Uses the same containment test as findRotationIntervalIndex, but answers only yes or no.
     */
    public boolean isInRotation(int questionIndex)
    {
        if (questionRotationList == null)
            return false;

        for (RotationInterval interval : template.getRotationIntervals())
        {
            if (interval.getStart() <= questionIndex &&
                interval.getEnd() >= questionIndex)
                return true;
        }

        return false;
    }

    public int[] getQuestionRotationList() {
        return questionRotationList;
    }

    /**
     * Without rotation, this returns the highest question index whose answer is filled. With
     * rotation, it returns the display position of the last filled question, not its question
     * index. When nothing is filled it returns 0, the same as when only position 0 is filled.
     */
    public int getLastAnsweredIndex() {

        if (questionRotationList == null)
        {
            for (int i=answers.size()-1;i >=0;--i)
            {
                if (!answers.get(i).isUnfilled())
                    return i;
            }
        } else
        {
            for (int i=questionRotationList.length-1;i >=0;--i)
            {
                if (!answers.get(questionRotationList[i]).isUnfilled())
                    return i;
            }

        }

        return 0;
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    /**
     * The description is taken from the input text of the first question flagged with N. It is
     * reset to null first, so a template without such a question leaves getDescription returning
     * an empty string.
     */
    public void updateDescription() {

        description = null;

        for (int i=0;i<getTemplate().getQuestions().size();++i)
        {
            if (getTemplate().getQuestions().get(i).hasFlagN())
            {
                description = answers.get(i).getInputStr();
                break;
            }
        }
    }

    /**
     * Returns null, not an empty string, when no question carries the flag.
     */
    public String getFlaggedAnswerText() {

        for (int i=0;i<getTemplate().getQuestions().size();++i)
        {
            if (getTemplate().getQuestions().get(i).isType2FlagDI())
            {
                // only the first flagged question counts (the customer's phone; open text is kept as the comment)
                return answers.get(i).getComment();
            }
        }

        return null;
    }

    /**
     * Empties the list in place, so every question, row, column and alternative becomes visible
     * again.
     */
    public void clearHiddenList() {
        hiddenList.questionList.clear();
    }

    /**
     * Works on the template's Question objects, not on this form's answers. For each K-flagged
     * question where every alternative is either flag 2 or already in use, every non-flag-2
     * alternative is added to the used set. A question with any other alternative left is skipped.
     */
    public void autoSelectSingleOptions()
    {
        for (Question question : template.getQuestions())
        {
            if (!question.hasFlagK())
                continue;

            boolean hasUnselected = false;

            for (Question.Alternative alt : question.getAlternatives())
            {
                if (alt.isFlag2() || question.isAltInUsed(alt.getCode()))
                    continue;

                hasUnselected = true;
                break;
            }

            if (hasUnselected)
                continue;

            for (Question.Alternative alt : question.getAlternatives())
            {
                if (alt.isFlag2())
                    continue;

                question.addUsedAlt(alt.getCode());
            }
        }
    }

    /**
     * Covers only questions with flag K2 whose answer is filled and holds at least one alternative
     * code. When a K-flagged question has used up every non-flag-2 alternative, its used and
     * excluded sets are cleared. The answer's own codes are then removed from the used set. The
     * result is true when any set changed.
     */
    public boolean clearInvalidAnswers()
    {
        boolean changed = false;

        for (int i=0;i<template.getQuestions().size();++i)
        {
            Question question = template.getQuestions().get(i);

            if (!question.hasFlagK2())
                continue;

            if (answers.get(i).isUnfilled())
                continue;

            switch (question.getType())
            {
                case 1:
                    if (answers.get(i).getAltAnsw() == 0)
                        continue;
                    break;
                case 5:
                    if (answers.get(i).getAltCodes().size() == 0)
                        continue;
                    break;
            }

            if (question.hasFlagK())
            {
                boolean hasUnselected = false;

                for (Question.Alternative alt : question.getAlternatives())
                {
                    if (alt.isFlag2() || question.isAltUsed(alt.getCode()))
                        continue;

                    hasUnselected = true;
                    break;
                }

                if (!hasUnselected)
                {
                    question.clearUsedAlt();
                    question.clearExcludedAlt();
                    changed = true;
                }
            }

            switch (question.getType())
            {
                case 1:

                    if (answers.get(i).getAltAnsw() == 0)
                        break;

                    if (question.removeUsedAlt(answers.get(i).getAltAnsw()))
                        changed = true;

                    break;
                case 5:

                    for (short altCode : answers.get(i).getAltCodes())
                    {
                        if (question.removeUsedAlt(altCode))
                            changed = true;
                    }

                    break;
            }
        }

        return changed;
    }
    /**
     * Joins ordinals, not codes, with single spaces; alternatives with ordinals 2 and 5 give '2
     * 5', and an empty list gives an empty string.
     */
    private String joinAlternativeIds(ArrayList<Question.Alternative> alts)
    {
        String altCodes = "";

        for (int i = 0; i < alts.size(); ++i)
        {
            if (altCodes.length() > 0)
                altCodes += " ";

            altCodes += alts.get(i).getOrd();
        }

        return altCodes;
    }
    /**
     * Turns a rule value of whitespace-separated codes into alternatives of the question. Hidden
     * alternatives are skipped, and so are no-access ones in fill mode 2. A token that fails to
     * parse, or whose lookup throws, is logged and skipped. Any failure outside the loop returns
     * what was collected so far.
     */
    private ArrayList<Question.Alternative> parseAlternatives(int questionIndex, String value)
    {
        ArrayList<Question.Alternative> altCodeList = new ArrayList<>();

        HiddenList.HiddenItem hiddenItem = findHiddenItem(questionIndex);

        Question question = template.getQuestion(questionIndex);

        try {
            String[] altCodes = Sure.splitString(value, "\\s+");

            // Only type 5 reads every token. For other types, a value such as '3 7' is cut to its
            // first token.
            int altCount = question.getType() != 5 &&
                altCodes.length > 1 ? 1 : altCodes.length;

            for (int i=0;i<altCount;++i)
            {
                if (altCodes[i].equals(""))
                    continue;

                try {
                    short altCode = Short.parseShort(altCodes[i]);

                    // Type 7 accepts only code 1 or 2 and builds a bare alternative for it. Any
                    // other code stops the loop and leaves the list empty.
                    if (question.getType() == 7)
                    {
                        if (! (altCode == 1 || altCode == 2))
                            break;

                        Question.Alternative alt = new Question.Alternative(altCode, altCode, null);

                        altCodeList.add(alt);

                        return altCodeList;
                    }

                    Question.Alternative alternative = question.getAlternatives().findByCode(altCode);

                    // skip hidden alternatives

                    if (hiddenItem != null &&
                        hiddenItem.isAltHidden(alternative.getCode()))
                    {
                        continue;
                    }

                    // skip no-access alternatives in fill mode 2

                    if (alternative.isFlag2() && Sure.getAppSettings().getFillinMode() == 2)
                        continue;

                    // For type 5, with '3 7 9' where 7 is exclusive, the result is just
                    // alternative 7 and 9 is never read.
                    if (question.getType() == 5 &&
                        alternative.isFlag4())
                    {
                        // erase any previous selected alternatives
                        altCodeList.clear();

                        // add the single exclusive alternative selected

                        altCodeList.add(alternative);

                        break;
                    } else
                    {
                        altCodeList.add(alternative);
                    }
                }
                catch (Exception e2)
                {
                    FileLogger.logErrorWithError("SureFormData","getAlts", e2);
                }
            }
        } catch (Exception e)

        {
            ;
        }

        return altCodeList;
    }

    /**
     * Produces the answer string for one cell of a matrix column as space-separated alternative
     * ordinals. Only column type 3 reads more than one token. Empty, unparsable, unknown, hidden
     * and fill-mode-2 no-access codes are skipped, and any failure leaves the string built so far.
     */
    private String joinMatrixAnswers(int questionIndex, int columnIndex, String value)
    {
        HiddenList.HiddenItem hiddenItem = findHiddenItem(questionIndex);

        Question.Matrix matrix = template.getQuestion(questionIndex).getMatrix();

        short columnCode = matrix.getColCode(columnIndex);

        String altCodes = "";

        try {


            String[] altCodeArray = Sure.splitString(value, "\\s+");

            int altCount = matrix.getColType(columnIndex) != 3 &&
                altCodeArray.length > 1 ? 1 : altCodeArray.length;

            for (int i = 0; i < altCount; ++i)
            {
                try {
                    if (altCodeArray[i].equals(""))
                        continue;

                    short altCode;

                    try {
                        altCode = Short.parseShort(altCodeArray[i]);
                    }
                    catch (Exception e)
                    {
                        continue;
                    }

                    // Column type 0 takes only code 1 or 2 and returns it as is. Any other code
                    // ends the method with an empty string.
                    if (matrix.getColType(columnIndex) == 0)
                    {
                        if (altCode == 1 ||
                            altCode == 2)
                        {
                            altCodes += altCode;
                            return altCodes;
                        }
                        else
                            return altCodes;
                    }

                    int altIndex = matrix.getColAlt(columnIndex).indexOfCode(altCode);

                    if  // invalid or hidden alt code
                        (
                        altIndex == -1 ||
                            (hiddenItem != null &&
                                hiddenItem.isColumnAltHidden(columnCode, matrix.getColAlt(columnIndex).get(altIndex).getCode()))

                        )
                    {
                        continue;
                    }

                    // skip no-access alternatives in fill mode 2
                    if (matrix.getColAlt(columnIndex).get(altIndex).isFlag2() &&
                        Sure.getAppSettings().getFillinMode() == 2)
                    {
                        continue;
                    }

                    // An exclusive alternative in a column of type 3 replaces everything collected
                    // so far with its own ordinal and ends the loop.
                    if (matrix.getColType(columnIndex) == 3 &&
                        matrix.getColAlt(columnIndex).get(altIndex).isFlag4())
                    {
                        altCodes = String.valueOf(matrix.getColAlt(columnIndex).get(altIndex).getOrd());
                        break;
                    } else
                    {
                        if (altCodes.length() > 0)
                            altCodes += " ";

                        altCodes += matrix.getColAlt(columnIndex).get(altIndex).getOrd();
                    }
                } catch (Exception e)
                {
                    ;
                }
            }
        } catch (Exception e)
        {
            ;
        }
        return altCodes;
    }

    /**
     * Builds a row answer of space-separated column ordinals from column codes. A row already
     * hidden for the question yields an empty string before anything is parsed, and only type 10
     * reads more than one token.
     */
    private String joinTextAnswers(int questionIndex, short rowCode, String value)
    {
        HiddenList.HiddenItem hiddenItem = findHiddenItem(questionIndex);

        Question question = template.getQuestion(questionIndex);

        if (hiddenItem != null && hiddenItem.isRowHidden(rowCode))
            return "";

        String cellCodes = "";

        try {
            String[] cellCodeArray = Sure.splitString(value, "\\s+");

            int cellCount = question.getType() != 10 &&
                cellCodeArray.length > 1 ? 1 : cellCodeArray.length;

            for (int i = 0; i < cellCount; ++i)
            {
                try {
                    if (cellCodeArray[i].equals(""))
                        continue;

                    short cellCode = Short.parseShort(cellCodeArray[i]);

                    int colOrdinal = question.getMatrix().indexOfColCode(cellCode);

                    if // matching cell code was not found
                    (
                        colOrdinal == -1 ||

                            // or cell has just been hidden

                            (hiddenItem != null &&
                                hiddenItem.isColumnHidden(cellCode)) ||

                            // or cell is marked no-access, and this is fill mode 2

                            (question.getMatrix().isColFlag2(colOrdinal) &&
                                Sure.getAppSettings().getFillinMode() == 2)
                        )
                    {
                        continue;
                    }

                    // an exclusive column replaces any other selection

                    if (question.getType() == 10 &&
                        question.getMatrix().isColFlag4(colOrdinal))
                    {
                        // The result holds column ordinals, not the column codes found in the
                        // value.
                        cellCodes = String.valueOf(question.getMatrix().getColOrdinal(colOrdinal));
                        break;
                    }

                    if (cellCodes.length() > 0)
                        cellCodes += " ";

                    cellCodes += question.getMatrix().getColOrdinal(colOrdinal);
                }
                catch (Exception e2)
                {
                    ;
                }
            }
        }
        catch (Exception e)
        {
            ;
        }

        return cellCodes;

    }

    /**
     * Recomputes the automatic answer of one question from every rule that targets it and
     * currently holds. Types reported by isType14 and isTypeAtLeast20 are skipped. The automatic
     * answers are cleared first, so a rule that no longer holds leaves no trace.
     */
    public boolean applyAutoRulesToQuestion(int questionIndex, boolean clearAnswers)
    {
        Question question = template.getQuestion(questionIndex);

        if (question.isType14() || question.isTypeAtLeast20())
            return false;

        ArrayList<AutoRule> autoRuleList = template.getAutoRules();

        if (autoRuleList == null || autoRuleList.size() == 0)
            return false;

        Answer answer = getAnswer(questionIndex);

        Answer.AutoAnswers oldAnswers = answer.getAutoAnswers();

        answer.clearAutoAnswers();

        boolean hasEffect = false;

        for (AutoRule autoRule : autoRuleList)
        {
            boolean autoSourceMatch = false;

            for (AutoRule.AutoRuleAction action : autoRule.getActionList())
            {
                if (action.getQuestionIndex() != questionIndex)
                    continue;

                if (!autoSourceMatch)
                {
                    autoSourceMatch = autoRule.getRule().checkData(this);

                    if (!autoSourceMatch)
                        break;
                }

                // The action is applied with no separate answer set, so it writes straight into
                // the answer's automatic answers that were just cleared.
                applyAutoRuleAction(action);

                // This reports that some action ran, not that the answer's values changed.
                hasEffect = true;
            }
        }

        // Unlike applyAutoRules, the comparison here uses equals and ignores clearAnswers. Also,
        // the last argument to applyAutoAnswers is false here rather than true.
        if (oldAnswers == null || !oldAnswers.equals(answer.getAutoAnswers()))
            answer.applyAutoAnswers(question, clearAnswers, false);

        return hasEffect;
    }

    /**
     * Converts one action's value according to the target question's type and hands it to the
     * matching Answer method, together with activeAnswers, which can be null. An empty value is
     * ignored, and question types not listed in the switch change nothing.
     */
    private void applyAutoRuleWithAnswers(AutoRule.AutoRuleAction autoRuleAction, Answer.AutoAnswers activeAnswers)
    {
        short autoSourceIndex = autoRuleAction.getQuestionIndex();
        Question question = template.getQuestion(autoSourceIndex);

        Answer answer = getAnswer(autoSourceIndex);

        if (autoRuleAction.getValue().length() == 0)
            return;

        String altCodes;
        ArrayList<Question.Alternative> altCodeList;
        int colOrdinal;
        int rowOrdinal;

        switch (question.getType())
        {
            case 1:
            case 5:
            case 7:
                altCodeList = parseAlternatives(autoSourceIndex, autoRuleAction.getValue());

                if (altCodeList.size() > 0)
                {
                    altCodes = joinAlternativeIds(altCodeList);

                    answer.addAltAutoAnswer(question, autoSourceIndex, altCodes, altCodeList,
                        autoRuleAction.getFlag(), activeAnswers);
                }

                break;
            case 2:
            case 3:
            case 6:
            case 15:
            case 16:
                answer.addSimpleAutoAnswer(question, autoSourceIndex, autoRuleAction.getValue(), autoRuleAction.getFlag(), activeAnswers);
                break;
            case 9:
            case 10:
                // The row is looked up from the action's row value. A row that does not exist in
                // the matrix drops the action.
                rowOrdinal = question.getMatrix().indexOfRow(autoRuleAction.getRowOrd());

                if (rowOrdinal == -1)
                    break;

                altCodes = joinTextAnswers(autoRuleAction.getQuestionIndex(), autoRuleAction.getRowOrd(), autoRuleAction.getValue());

                if (altCodes.length() > 0)
                {
                    answer.addRowAutoAnswer(question, autoSourceIndex, altCodes, rowOrdinal,
                        autoRuleAction.getFlag(), activeAnswers);
                }
                break;
            case 13:
                Question.Matrix matrix = question.getMatrix();
                rowOrdinal = matrix.indexOfRow(autoRuleAction.getRowOrd());
                colOrdinal = matrix.indexOfColCode(autoRuleAction.getColKod());

                if (rowOrdinal == -1 ||
                    colOrdinal == -1)
                {
                    break;
                }

                // Column types 0, 2 and 3 go through joinMatrixAnswers, which checks the codes.
                // Types 4 to 9 store the raw value unchecked. Any other column type leaves the
                // method without recording anything.
                switch (matrix.getColType(colOrdinal))
                {
                    case 0:
                    case 2:
                    case 3:

                        altCodes = joinMatrixAnswers(autoRuleAction.getQuestionIndex(), colOrdinal, autoRuleAction.getValue());

                        if (altCodes.length() > 0)
                        {
                            answer.addMatrixAutoAnswer(question, autoSourceIndex, altCodes, rowOrdinal, colOrdinal,
                                autoRuleAction.getFlag(), activeAnswers);
                        }
                        break;

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:

                        altCodes = autoRuleAction.getValue();

                        answer.addMatrixAutoAnswer(question, autoSourceIndex, altCodes, rowOrdinal, colOrdinal,
                            autoRuleAction.getFlag(), activeAnswers);

                        break;

                    default:
                        return;
                }

                break;
        }
    }

    /**
     * True only when the cell's automatic flag is 2. A missing AutoAnswers object, a bad index or
     * any other failure yields false.
     */
    public boolean isAnswerSelected(int questionIndex, short rowOrdinal, short columnCode)
    {
        try
        {
            Answer answer = getAnswer(questionIndex);
            return answer.getAutoAnswers().getCellFlag(rowOrdinal, columnCode) == 2;
        }
        catch (Exception e) { ; }

        return false;
    }

    /**
     * Accepts flag 1 as well as 2, so every cell that isAnswerSelected accepts is accepted here
     * too.
     */
    public boolean isAnswerPartial(int questionIndex, short rowOrdinal, short columnCode)
    {
        try
        {
            Answer answer = getAnswer(questionIndex);
            short status = answer.getAutoAnswers().getCellFlag(rowOrdinal, columnCode);

            return status == 1 ||
                status == 2;
        }
        catch (Exception e) { ; }

        return false;
    }

    /**
     * Reads the question-level default flag rather than a cell or row flag and accepts 1 or 2,
     * with the same false fallback on failure.
     */
    public boolean isNoQuotaStatus(int questionIndex)
    {
        try
        {
            Answer answer = getAnswer(questionIndex);
            short status = answer.getAutoAnswers().getDefaultFlag();

            return status == 1 ||
                status == 2;
        }
        catch (Exception e) { ; }

        return false;
    }

    public boolean isAltSelected(int questionIndex, short altCode)
    {
        try
        {
            Answer answer = getAnswer(questionIndex);
            return answer.getAutoAnswers().getRowFlag(altCode) == 2;
        }
        catch (Exception e) { ; }

        return false;
    }

    /**
     * These three getters return -1 on any failure. A caller can therefore tell a missing
     * automatic answer apart from any flag the store itself reports.
     */
    public short getAnswerStatus(int questionIndex)
    {
        try
        {
            return getAnswer(questionIndex).getAutoAnswers().getDefaultFlag();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public short getAltStatus(int questionIndex, short altCode)
    {
        try
        {
            return getAnswer(questionIndex).getAutoAnswers().getRowFlag(altCode);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public short getCellStatus(int questionIndex, short rowOrdinal, short columnCode)
    {
        try
        {
            return getAnswer(questionIndex).getAutoAnswers().getCellFlag(rowOrdinal, columnCode);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public Answer.AutoAnswers getAutoAnswers(int questionIndex)
    {
        return getAnswer(questionIndex).getAutoAnswers();
    }

    /**
     * Without automatic answers a question is never complete. Single-answer types need the default
     * flag 2, and types 12 and 14 never complete. Row matrices need flag 2 on every visible row,
     * and type 13 needs it on every visible cell. Any other type counts as complete.
     */
    public boolean isQuestionComplete(int questionIndex)
    {
        Question question = template.getQuestion(questionIndex);

        Answer.AutoAnswers autoAnswers = getAnswer(questionIndex).getAutoAnswers();
        HiddenList.HiddenItem hiddenItem = findHiddenItem(questionIndex);

        if (autoAnswers == null)
            return false;

        switch (question.getType())
        {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 15:
            case 16:
                return autoAnswers.getDefaultFlag() == 2;
            case 12:
            case 14:
                return false;
            case 9:
            case 10:

                Question.Matrix matrix0 = question.getMatrix();

                for (int i=0;i<matrix0.getRowCount();++i)
                {
                    if (hiddenItem != null &&
                        hiddenItem.isRowHidden(matrix0.getRowOrdinal(i)))
                    {
                        continue;
                    }

                    if (autoAnswers.getRowFlag(matrix0.getRowOrdinal(i)) != 2)
                        return false;
                }

                break;
            case 13:


                Question.Matrix matrix = question.getMatrix();

                for (int i=0;i<matrix.getRowCount();++i)
                {
                    if (hiddenItem != null &&
                        hiddenItem.isRowHidden(matrix.getRowOrdinal(i)))
                    {
                        continue;
                    }

                    for (int j=0;j<matrix.getColCount();++j)
                    {
                        if ( hiddenItem != null &&
                            hiddenItem.isColumnHidden(matrix.getColCode(j)))
                        {
                            continue;
                        }

                        if (autoAnswers.getCellFlag(matrix.getRowOrdinal(i), matrix.getColCode(j)) != 2)
                            return false;
                    }
                }

                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Only K2-flagged questions of types 1 and 5 are checked. An answer is invalid when one of its
     * codes is in the template's used set. The loop runs to the end even after a hit.
     */
    public boolean hasInvalidAnswers()
    {
        boolean invalidFound = false;

        for (int i=0;i<template.getQuestions().size();++i)
        {
            Question question = template.getQuestions().get(i);
            if (!question.hasFlagK2())
                continue;

            switch (question.getType())
            {
                case 1:

                    if (question.isAltUsed(answers.get(i).getAltAnsw()))
                        invalidFound = true;

                    break;
                case 5:

                    for (short altCode : answers.get(i).getAltCodes())
                    {
                        if (question.isAltUsed(altCode))
                            invalidFound = true;
                    }

                    break;
            }
        }

        return invalidFound;
    }

    public boolean hasAnyAnswer()
    {
        for (Answer answer : answers)
        {
            if (!answer.isUnfilled())
                return true;
        }

        return false;
    }

    /**
     * An altCode of -1 asks for the whole answer as display text. Any other value asks for the
     * free text typed for that alternative or column. Row and column codes of 0 or less make the
     * matrix cases return an empty string, and any exception prints its trace and returns the text
     * built so far.
     */
    public String getAnswerText(int questionIndex, short rowCode, short columnCode, short altCode)
    {
        String text = "";

        try {
            Answer answer = answers.get(questionIndex);
            Question question = getTemplate().getQuestion(questionIndex);

            switch (question.getType())
            {
                case 1:
                {
                    // Returns the text of the alternative whose code equals the stored answer, or
                    // an empty string when no alternative matches.
                    short selectedCode = answer.getAltAnsw();

                    for (Question.Alternative alternative : question.getAlternatives())
                    {
                        if (alternative.getCode() == selectedCode)
                            return alternative.getText();
                    }

                    return "";
                }
                case 2:
                    return answer.getInputStr();
                case 3:
                    return String.valueOf(answer.getFloatAnsw());
                // With altCode -1, this joins the texts of every selected alternative with ', '.
                // Otherwise it returns the other-text only when that alternative is selected and
                // carries flag 8. A selected alternative without flag 8 returns an empty string.
                case 5:
                    for (Question.Alternative alternative : answer.getAlternatives())
                    {
                        if (altCode != -1)
                        {
                            if (altCode == alternative.getCode())
                            {
                                OtherTextList otherTexts = answer.getOtherTextList();

                                if (otherTexts != null && alternative.isFlag8())
                                {
                                    String otherText = otherTexts.getTextByAltCode(altCode);
                                    return otherText != null ? otherText : "";
                                }

                                break;
                            }
                        }
                        else
                        {
                            if (text.length() != 0)
                                text += ", ";

                            text += alternative.getText();
                        }
                    }

                    return text;
                case 6:
                    return String.valueOf(answer.getIntAnsw());
                case 7:
                {
                    // Code 1 shows the yes text, 2 the no text and 3 the unknown text; anything
                    // else gives an empty string.
                    short selectedCode = answer.getAltAnsw();

                    if (selectedCode == 1)
                        return Sure.getStringRes(R.string.yes);

                    if (selectedCode == 2)
                        return Sure.getStringRes(R.string.no);

                    if (selectedCode == 3)
                        return Sure.getStringRes(R.string.unknown);

                    return "";
                }
                case 9:
                case 11:
                {
                    // Only the first selection of the row is used. With altCode -1, the result is
                    // 'row text - column text'. Otherwise it returns the row's other-text, stored
                    // under column 0, when altCode is that selection and the column carries flag
                    // 8.
                    if (rowCode <= 0)
                        return "";

                    Question.Matrix matrix = question.getMatrix();

                    ArrayList<ArrayList<Short>> rowSelections = answer.getMatrixCodeLists(matrix);
                    int rowIndex = matrix.indexOfRow(rowCode);

                    if (rowIndex == -1 || rowSelections.get(rowIndex).size() <= 0)
                        return "";

                    short selectedCode = rowSelections.get(rowIndex).get(0).shortValue();
                    int columnIndex = matrix.indexOfColCode(selectedCode);

                    if (columnIndex == -1)
                        return "";

                    if (altCode == -1)
                        return matrix.getRowText(rowIndex) + " - " + matrix.getColText(columnIndex);

                    if (altCode == selectedCode)
                    {
                        OtherTextList otherTexts = answer.getOtherTextList();

                        if (otherTexts != null && matrix.isColFlag8(columnIndex))
                        {
                            String otherText = otherTexts.getText(rowCode, (short) 0);
                            return otherText != null ? otherText : "";
                        }
                    }

                    return "";
                }
                case 10:
                {
                    if (rowCode <= 0)
                        return "";

                    Question.Matrix matrix = question.getMatrix();

                    ArrayList<ArrayList<Short>> rowSelections = answer.getMatrixCodeLists(matrix);
                    int rowIndex = matrix.indexOfRow(rowCode);

                    if (rowIndex == -1 || rowSelections.get(rowIndex).size() <= 0)
                        return "";

                    // With altCode -1, the row text and ' - ' come first, followed by every
                    // selected column's text joined with ', '. Otherwise only the matching
                    // selection is examined, and its other-text is returned when the column
                    // carries flag 8.
                    text = altCode != -1 ? "" : matrix.getRowText(rowIndex) + " - ";

                    boolean first = true;

                    for (int i = 0; i < rowSelections.get(rowIndex).size(); ++i)
                    {
                        short selectedCode = rowSelections.get(rowIndex).get(i).shortValue();
                        int columnIndex = matrix.indexOfColCode(selectedCode);

                        if (columnIndex == -1)
                            continue;

                        if (altCode != -1)
                        {
                            if (altCode == selectedCode)
                            {
                                OtherTextList otherTexts = answer.getOtherTextList();

                                if (otherTexts != null && matrix.isColFlag8(columnIndex))
                                {
                                    String otherText = otherTexts.getText(rowCode, selectedCode);
                                    return otherText != null ? otherText : "";
                                }

                                return text;
                            }
                        }
                        else
                        {
                            if (!first)
                                text += ", ";
                            else
                                first = false;

                            text += matrix.getColText(columnIndex);
                        }
                    }

                    return text;
                }
                case 13:
                {
                    if (rowCode <= 0 || columnCode <= 0)
                        return "";

                    Question.Matrix matrix = question.getMatrix();
                    int rowIndex = matrix.indexOfRow(rowCode);
                    int columnIndex = matrix.indexOfColCode(columnCode);
                    AlternativeList alternatives = matrix.getColAlt(columnIndex);
                    OtherTextList otherTexts = answer.getOtherTextList();

                    if (rowIndex < 0 || columnIndex < 0)
                        return "";

                    // The row's answer holds one space-separated value per column, read by column
                    // index. An unparsable value is left as -1, so the cases below treat it as no
                    // selection.
                    String[] cellValues = Sure.splitString(answer.getMatrixAnsw()[rowIndex], " ");

                    int cellValue = -1;

                    try {
                        cellValue = Integer.parseInt(cellValues[columnIndex]);
                    }
                    catch (NumberFormatException e)
                    {
                        ;
                    }

                    switch (matrix.getColType(columnIndex))
                    {
                        // In a type-0 cell, 0 reads as no and 1 as yes. Any other value, including
                        // the -1 fallback, shows nothing.
                        case 0:
                            if (cellValue == 0)
                                return Sure.getStringRes(R.string.no);

                            if (cellValue == 1)
                                return Sure.getStringRes(R.string.yes);

                            return "";
                        case 2:
                        {
                            int altIndex = alternatives.indexOfCode(cellValue);

                            return altIndex != -1 ? alternatives.get(altIndex).getText() : "";
                        }
                        case 3:
                        {
                            // A type-3 cell holds comma-separated codes. For example, '4,7' gives
                            // the texts of alternatives 4 and 7 joined with ', '. Codes that do
                            // not parse or are unknown are skipped.
                            String[] altValues = Sure.splitString(cellValues[columnIndex], ",");

                            boolean first = true;

                            for (String altValue : altValues)
                            {
                                try {
                                    int code = Integer.parseInt(altValue);
                                    int altIndex = alternatives.indexOfCode(code);

                                    if (altIndex == -1)
                                        continue;

                                    if (altCode != -1)
                                    {
                                        if (altCode == alternatives.get(altIndex).getCode())
                                        {
                                            if (alternatives.get(altIndex).isFlag8() && otherTexts != null)
                                            {
                                                text = otherTexts.getTextByRef(matrix.getRowOrdinal(rowIndex),
                                                    matrix.getColCode(columnIndex), alternatives.findByCode(code).getCode());

                                                if (text == null)
                                                    text = "";
                                            }

                                            break;
                                        }
                                    }
                                    else
                                    {
                                        if (!first)
                                            text += ", ";
                                        else
                                            first = false;

                                        text += alternatives.findByCode(code).getText();
                                    }
                                }
                                catch (NumberFormatException | IndexOutOfBoundsException e)
                                {
                                    ;
                                }
                            }

                            return text;
                        }
                        case 4:
                        case 9:
                            if (otherTexts != null)
                            {
                                String otherText = otherTexts.getText(matrix.getRowOrdinal(rowIndex), matrix.getColCode(columnIndex));

                                if (otherText != null)
                                    return otherText;
                            }

                            return "";
                        case 5:
                        case 10:
                            return String.valueOf(cellValue);
                        case 6:
                            try {
                                return String.valueOf(Float.parseFloat(cellValues[columnIndex]));
                            }
                            catch (NumberFormatException e)
                            {
                                return "";
                            }
                        case 7:
                            return Sure.reformatDate(cellValues[columnIndex]);
                        case 8:
                            return Sure.reformatTime(cellValues[columnIndex]);
                        default:
                            return "";
                    }
                }
                default:
                    // Types not handled above are shown through the question's value list, keyed
                    // by the stored integer answer.
                    return question.getCls().getValue(answer.getIntAnsw());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Only type 1 (photo) and type 4 (video) entries are considered. An entry counts only if its
     * file still exists on disk, so entries whose files were removed are ignored.
     */
    public boolean hasExistingMediaFile(int questionIndex, short rowOrdinal, short columnCode) {

        if (mediaList == null)
            return false;

        for (MediaFile mediaFile : mediaList)
        {
            if (mediaFile.getType() == 1 ||
                mediaFile.getType() == 4)
                ;
            else
                continue;

            if (mediaFile.getQuestion() == questionIndex &&
                mediaFile.getRowOrd() == rowOrdinal &&
                mediaFile.getColCode() == columnCode)
            {
                File file = new File(mediaFile.getFileName());
                if (file.exists())
                    return true;
            }
        }

        return false;
    }
    public boolean hasMediaFile(int questionIndex)
    {
        // simple questions use row and column 0

        return hasExistingMediaFile(questionIndex, (short)0, (short)0);
    }

    /**
     * Row-level entries use column code 0, just as simple questions use row and column 0.
     */
    public boolean hasMediaFileForRow(int questionIndex, short rowOrdinal)
    {
        return hasExistingMediaFile(questionIndex, rowOrdinal, (short)0);
    }

    /**
     * Creates the list on first use; appendMedia below does exactly the same.
     */
    public void addMedia(MediaFile mediaFile)
    {
        if (mediaList == null)
            mediaList = new ArrayList<>();

        mediaList.add(mediaFile);
    }

    public void appendMedia(MediaFile mediaFile)
    {
        if (mediaList == null)
            mediaList = new ArrayList<>();

        mediaList.add(mediaFile);
    }

    // This method can remove a mediaFile even when same fileName appears more
    // than once for different questions/rows.

    public void removeMediaFile(int questionIndex, short rowOrdinal, short columnCode, MediaFile mediaFile)
    {
        // Both position and file name must match, and only the first match is removed. Copies of
        // the same file attached elsewhere therefore stay.
        if (mediaList == null)
            return;

        for (int i=0;i<mediaList.size();++i)
        {
            MediaFile item = mediaList.get(i);

            if (item.getType() == 1 ||
                item.getType() == 4)
                ;
            else
                continue;

            if (item.getQuestion() == questionIndex &&
                item.getRowOrd() == rowOrdinal &&
                item.getColCode() == columnCode &&
                item.getFileName().equals(mediaFile.getFileName()))
            {
                mediaList.remove(i);
                break;
            }
        }
    }

    /**
     * Removes the photo and video entries of the question whose files no longer exist, and keeps
     * those still on disk.
     */
    public void removeMediaForQuestion(int questionIndex)
    {
        if (mediaList == null)
            return;

        for (int i=0;i<mediaList.size();++i)
        {
            MediaFile mediaFile = mediaList.get(i);

            if (mediaFile.getType() == 1 ||
                mediaFile.getType() == 4)
                ;
            else
                continue;

            if (mediaFile.getQuestion() == questionIndex &&
                Sure.fileExists(mediaFile.getFileName()) == false)
            {
                mediaList.remove(i);
                // The index is stepped back so that the entry shifted into the removed slot is
                // checked too.
                --i;
            }
        }
    }

    /**
     * The list is set to null rather than emptied; the media methods check for null and recreate
     * the list when needed.
     */
    public void clearMediaList()
    {
        mediaList = null;
    }

    /**
     * Always returns a new list, empty when nothing matches, containing only entries whose files
     * still exist.
     */
    public ArrayList<MediaFile> getExistingMediaFiles(int questionIndex, short rowOrdinal, short columnCode)
    {
        ArrayList<MediaFile> mediaFileList = new ArrayList<>();

        if (mediaList == null)
            return mediaFileList;

        for (MediaFile mediaFile : mediaList)
        {
            if (mediaFile.getType() == 1 ||
                mediaFile.getType() == 4)
                ;
            else
                continue;

            if (mediaFile.getQuestion() == questionIndex &&
                mediaFile.getRowOrd() == rowOrdinal &&
                mediaFile.getColCode() == columnCode)
            {
                if (Sure.fileExists(mediaFile.getFileName()))
                    mediaFileList.add(mediaFile);
            }
        }

        return mediaFileList;
    }

    public void deleteMediaFiles(int questionIndex, short rowOrdinal, short columnCode)
    {
        if (mediaList == null)
            return;

        // Iterates from the end so that removing an entry does not shift any entry not yet
        // visited. Each matching file is deleted from disk and its entry dropped, even if the
        // deletion itself fails.
        for (int i = mediaList.size()-1; i >=0;--i)
        {
            MediaFile mediaFile = mediaList.get(i);

            if (mediaFile.getType() == 1 ||
                mediaFile.getType() == 4)
                ;
            else
                continue;

            if (mediaFile.getQuestion() == questionIndex &&
                mediaFile.getRowOrd() == rowOrdinal &&
                mediaFile.getColCode() == columnCode)
            {
                File file = new File(mediaFile.getFileName());
                file.delete();
                mediaList.remove(i);
            }
        }
    }

    public void addPhoto(String fileName, int flags, int questionIndex)
    {
        // simple questions use row and column 0
        addPhotoWithRowCol(fileName, flags, questionIndex, (short)0, (short)0);
    }

    /**
     * An entry with non-zero flags is stored with question -1. It then never matches a question
     * lookup, even though its row and column are kept.
     */
    public void addPhotoWithRowCol(String fileName, int flags,
          int questionIndex, short rowOrdinal, short columnCode)
    {
        if (mediaList == null)
            mediaList = new ArrayList<>();

        mediaList.add(new MediaFile(1, fileName,
              flags,0, flags == 0 ? questionIndex : -1, rowOrdinal, columnCode));
    }

    public void addVideo(String fileName, int duration, int questionIndex)
    {
        // simple questions use row and column 0

        addVideoWithRowCol(fileName, duration, questionIndex, (short)0, (short)0);
    }

    /**
     * Videos are stored as type 4 with flags 0, keep their question index and record the duration
     * used by MediaFile.toString.
     */
    public void addVideoWithRowCol(String fileName, int duration,
            int questionIndex, short rowOrdinal, short columnCode)
    {
        if (mediaList == null)
            mediaList = new ArrayList<>();

        mediaList.add(new MediaFile(4, fileName,
              0,duration, questionIndex, rowOrdinal, columnCode));
    }

    public List<MediaFile> getMediaList() {
        return mediaList;
    }

    /**
     * Clears the used-alternative sets on the template's K2-flagged questions. This state is
     * shared by every form that uses the same template objects.
     */
    public void resetQuestions()
    {
        for (Question question : template.getQuestions())
        {
            if (question.hasFlagK2())
                question.clearUsedAlt();
        }
    }

    /**
     * Rebuilds each K2-flagged question's used set from this form's answers alone. A type-1 answer
     * adds its stored code even when it is 0.
     */
    public void syncAnswersToQuestions()
    {
        for (int i=0;i<template.getQuestions().size();++i)
        {
            Question question = template.getQuestions().get(i);
            if (!question.hasFlagK2())
                continue;

            question.clearUsedAlt();

            switch(question.getType())
            {
                case 1:
                    question.addUsedAlt(answers.get(i).getAltAnsw());
                    break;
                case 5:
                    for (short altCode : answers.get(i).getAltCodes())
                        question.addUsedAlt(altCode);
                    break;
            }
        }
    }

    @Override
    public SureFormData clone() throws CloneNotSupportedException {

        // The constructor is called with forceUnRotated so that it does not shuffle. The original
        // rotation array, times and locations are copied over afterwards, replacing the fresh
        // values the constructor captured.
        SureFormData that = new SureFormData(getTemplate(),  getDateTimeCreated(), userCreated, langCode, uniqId,
            planCode, planName, true);

        that.dateTimeCreated = dateTimeCreated;
        that.dateTimeModified = dateTimeModified;
        that.dateTimeSaved = dateTimeSaved;

        that.dateTimeCreatedActual = dateTimeCreatedActual;
        that.dateTimeModifiedActual = dateTimeModifiedActual;
        that.dateTimeSavedActual = dateTimeSavedActual;

        that.location = location;
        that.locationModified = locationModified;

        // The template is already passed to the constructor, so assigning it again here has no
        // further effect.
        that.setSerializationFields(qForSerialization, qsubForSerialization, qsubCountForSerialization,
            qsubsubCountForSerialization, qsubsubGenericForSerialization);
        that.template = template;
        that.userCreated = userCreated;
        that.userModified = userModified;
        that.quotaOrd = quotaOrd;
        // Passing the full status code keeps its flag bits. A flagged code is non-zero, so
        // setStatusCode cannot turn it into 1.
        that.setStatus(statusCode, reasonCode, reasonComment);

        that.pointVisitStatus = pointVisitStatus;

        that.gpsEnabled = gpsEnabled;
        that.fakeGpsEnabled = fakeGpsEnabled;
        that.rooted = rooted;
        that.fillMode = fillMode;
        that.researchMode = researchMode;
        that.interfaceType = interfaceType;
        that.batteryLevel = batteryLevel;

        that.callPhone = callPhone;
        that.callCount = callCount;

        that.description = description;

        // The answers are cloned one by one, so changes to the copy's answers do not reach the
        // original.
        that.answers = new ArrayList<>();

        for (Answer answer : this.answers)
            that.answers.add(answer.clone());

        // The media list and the rotation array are shared references, so the copy and the
        // original see the same objects. The copy starts with the empty hidden list and history
        // created by the field initialisers.
        that.mediaList = mediaList;

        that.questionRotationList = questionRotationList;

        return that;
    }

    /**
     * The five values are stored as given and only read back through the getters at the end of the
     * class.
     */
    public void setSerializationFields(int qForSerialization,
                                       int qsubForSerialization, int qsubCountForSerialization, int qsubsubCountForSerialization,
                                       boolean qsubsubGenericForSerialization)
    {
        this.qForSerialization = qForSerialization;
        this.qsubForSerialization = qsubForSerialization;
        this.qsubCountForSerialization = qsubCountForSerialization;
        this.qsubsubCountForSerialization = qsubsubCountForSerialization;
        this.qsubsubGenericForSerialization = qsubsubGenericForSerialization;
    }
    public void incrementCallCount() {
        ++callCount;
    }

    /**
     * Holds at most one HiddenItem per question and creates one on first use. A question with no
     * item is fully visible.
     */
    public static class HiddenList implements Serializable {

        private static final long serialVersionUID = 9117387946574532106L;

        public ArrayList<HiddenItem> questionList;

        public HiddenList()
        {
            questionList = new ArrayList<>();
        }

        /**
         * A new item starts with every set null, which already means 'whole question hidden'. An
         * existing item is cleared to the same state.
         */
        public void hideQuestion(int questionIndex)
        {
            for (HiddenItem item : questionList)
            {
                if (item.question == questionIndex)
                {
                    item.hideAll();
                    return;
                }
            }

            questionList.add(new HiddenItem(questionIndex));
        }

        /**
         * Once a question is hidden as a whole, later partial hides are ignored. Otherwise the
         * codes are added, and adding them may promote the item to hiding the whole question.
         */
        public void hideAlternatives(TmtData template, int questionIndex, short[] altCodes)
        {
            for (HiddenItem item : questionList)
            {
                if (item.question == questionIndex)
                {
                    if (item.isAllHidden())
                        return;

                    item.addAlternatives(template, altCodes);
                    return;
                }
            }

            HiddenItem item = new HiddenItem(questionIndex);
            item.addAlternatives(template, altCodes);
            questionList.add(item);
        }

        public void hideMatrixRows(TmtData template, int questionIndex, short[] rowCodes)
        {
            for (HiddenItem item : questionList)
            {
                if (item.question == questionIndex)
                {
                    if (item.isAllHidden())
                        return;

                    item.addRows(template, rowCodes);
                    return;
                }
            }

            HiddenItem item = new HiddenItem(questionIndex);
            item.addRows(template, rowCodes);
            questionList.add(item);
        }

        public void hideMatrixCols(TmtData template, int questionIndex, short[] colCodes)
        {
            for (HiddenItem item : questionList)
            {
                if (item.question == questionIndex)
                {
                    if (item.isAllHidden())
                        return;

                    item.addColumns(template, colCodes);
                    return;
                }
            }

            HiddenItem item = new HiddenItem(questionIndex);
            item.addColumns(template, colCodes);
            questionList.add(item);
        }

        public void hideMatrixColAlts(TmtData template, int questionIndex, short colCode, short[] altCodes)
        {
            for (HiddenItem item : questionList)
            {
                if (item.question == questionIndex)
                {
                    if (item.isAllHidden())
                        return;

                    item.addColumnAlternatives(template, colCode, altCodes);
                    return;
                }
            }

            HiddenItem item = new HiddenItem(questionIndex);
            item.addColumnAlternatives(template, colCode, altCodes);
            questionList.add(item);
        }

        /**
         * Mirrors applyNavRuleAction on the visibility side. Type 5 hides matrix columns here,
         * while the answer side calls excludeCodes.
         */
        private void applyAction(TmtData template, NavRule.NavRuleAction navRuleAction)
        {
            switch (navRuleAction.getActionType())
            {
                case 1:
                    for (int i = 0;i < navRuleAction.getValues().length;++i)
                        hideQuestion(navRuleAction.getValues()[i] );

                    break;
                case 2:
                    for (short i = navRuleAction.getQuestionIndex1(); i <= navRuleAction.getQuestionIndex2(); ++i)
                        hideQuestion(i);

                    break;
                case 3:

                    hideAlternatives(template, navRuleAction.getQuestionIndex1(), navRuleAction.getValues());

                    break;
                case 4:

                    hideMatrixRows(template, navRuleAction.getQuestionIndex1(), navRuleAction.getValues());

                    break;
                case 5:

                    hideMatrixCols(template, navRuleAction.getQuestionIndex1(), navRuleAction.getValues());

                    break;
                case 6:

                    hideMatrixColAlts(template, navRuleAction.getQuestionIndex1(), navRuleAction.getColKod(), navRuleAction.getValues());

                    break;
            }
        }

        /**
         * Records what is hidden for one question. Every set being null means the whole question
         * is hidden, so a partially hidden item must keep at least one set non-null. The add
         * methods promote an item to fully hidden once everything visible is covered.
         */
        public static class HiddenItem implements Serializable {

            private static final long serialVersionUID = 7154354376824809006L;

            private int question;
            private HashSet<Short> altCode;
            private HashSet<Short> matrixRow;
            private HashSet<Short> matrixCol;
            private HashMap<Short, HashSet<Short>> matrixColAlts;

            /**
             * Private, so items are created only through HiddenList, which keeps one item per
             * question.
             */
            private HiddenItem(int questionIndex)
            {
                super();

                question = questionIndex;

                altCode = null;
                matrixRow = null;
                matrixCol = null;
                matrixColAlts = null;
            }

            /**
             * Alternatives with flag bit 2 are left out of the coverage check. Once every other
             * alternative's code is hidden, the whole question is hidden and the sets are dropped.
             */
            private void addAlternatives(TmtData template, short[] altCodes)
            {
                if (altCode == null)
                    altCode = new HashSet<>();

                for (int i = 0;i < altCodes.length; ++i)
                    altCode.add(altCodes[i]);

                ArrayList<Question.Alternative> alternatives = template.getQuestion(question).getAlternatives();

                for (int i=0;i<alternatives.size();++i)
                {
                    if ((alternatives.get(i).getFlag() & 2) != 0)
                        continue;

                    if (!altCode.contains(alternatives.get(i).getCode()))
                        return;
                }

                hideAll();
            }

            private void addRows(TmtData template, short[] rowCodes)
            {
                if (matrixRow == null)
                    matrixRow = new HashSet<>();

                for (int i = 0;i < rowCodes.length; ++i)
                    matrixRow.add(rowCodes[i]);

                // This size check only skips the full scan below when there are more rows than
                // hidden codes. The scan decides whether every row ordinal is covered.
                if  (// fewer hidden rows than rows: not every row is hidden
                    (template.getQuestion(question).getMatrix().getRowCount()
                        >
                        matrixRow.size()))
                {
                    return;
                }

                for (int i=0;i<template.getQuestion(question).getMatrix().getRowCount();++i)
                {
                    if (!matrixRow.contains(template.getQuestion(question).getMatrix().getRowOrdinal(i)))
                    {
                        return;
                    }
                }

                hideAll();
            }

            /**
             * Codes are recorded even when the column code is unknown to the matrix. When every
             * non-flag-2 alternative of a known column is hidden, the column itself is hidden,
             * which may in turn hide the whole question.
             */
            private void addColumnAlternatives(TmtData template, short columnCode, short[] altCodes)
            {
                if (matrixColAlts == null)
                    matrixColAlts = new HashMap<>();

                HashSet<Short> altCodeSet = matrixColAlts.get(columnCode);

                if (altCodeSet == null)
                {
                    altCodeSet = new HashSet<>(altCodes.length);
                    matrixColAlts.put(columnCode, altCodeSet);
                }

                for (int i = 0;i < altCodes.length; ++i)
                    altCodeSet.add(altCodes[i]);

                int columnIndex = template.getQuestion(question).getMatrix().indexOfColCode(columnCode);

                if (columnIndex == -1)
                    return;

                ArrayList<Question.Alternative> alternatives = template.getQuestion(question).getMatrix().getColAlt(columnIndex);

                for (int i=0;i<alternatives.size();++i)
                {
                    if ((alternatives.get(i).getFlag() & 2) != 0)
                        continue;

                    if (!altCodeSet.contains(alternatives.get(i).getCode()))
                    {
                        return;
                    }
                }

                addColumns(template, new short[]{columnCode});
            }

            /**
             * Once every column code of the matrix is hidden, the item becomes fully hidden in the
             * same way as addRows.
             */
            private void addColumns(TmtData template, short[] columnCodes)
            {
                if (matrixCol == null)
                    matrixCol = new HashSet<>();

                for (int i = 0;i < columnCodes.length; ++i)
                    matrixCol.add(columnCodes[i]);

                if  (// fewer hidden columns than columns: not every column is hidden
                    (template.getQuestion(question).getMatrix().getColCount()
                        >
                        matrixCol.size()))
                {
                    return;
                }

                for (int i=0;i<template.getQuestion(question).getMatrix().getColCount();++i)
                {
                    if (!matrixCol.contains(template.getQuestion(question).getMatrix().getColCode(i)))
                    {
                        return;
                    }
                }

                hideAll();
            }

            /**
             * Dropping every set is what marks the item as fully hidden; isAllHidden tests exactly
             * this.
             */
            private void hideAll()
            {
                altCode = null;
                matrixRow = null;
                matrixCol = null;
                matrixColAlts = null;
            }

            private boolean isAllHidden()
            {
                return altCode == null &&
                    matrixRow == null &&
                    matrixCol == null &&
                    matrixColAlts == null;
            }

            /**
             * The single-check methods read only their own set. An item hidden as a whole answers
             * false here, so callers first check isAllHidden or isQuestionHidden for full hiding.
             */
            public boolean isAltHidden(short altCode)
            {
                if (this.altCode == null)
                    return false;
                else
                    return this.altCode.contains(altCode);
            }

            public boolean isColumnAltHidden(short columnCode, short altCode)
            {
                if (this.matrixColAlts == null)
                    return false;

                HashSet<Short> altCodes = matrixColAlts.get(columnCode);

                return altCodes == null ? false : altCodes.contains(altCode);
            }

            public boolean isColumnHidden(short columnCode)
            {
                if (this.matrixCol == null)
                    return false;
                else
                    return this.matrixCol.contains(columnCode);
            }

            public boolean isRowHidden(short rowCode)
            {
                if (this.matrixRow == null)
                    return false;
                else
                    return this.matrixRow.contains(rowCode);
            }
        }
    }

    /**
     * One attached file. Type 1 entries come from addPhotoWithRowCol and type 4 entries from
     * addVideoWithRowCol. Row and column identify the matrix cell, and 0 is used for simple
     * questions.
     */
    public static class MediaFile implements Serializable
    {
        private static final long serialVersionUID = 26152160009038723L;

        private int type;
        private String fileName;
        private long fileSize;
        private short flags;
        private int duration;
        private int question;

        private short rowOrd;
        private short colCode;

        /**
         * This variant sets the row and column to -1, so these entries never match the 0/0 lookups
         * that simple questions use.
         */
        public MediaFile(int type, String fileName, int flags,
                         int duration, int question)
        {
            super();

            this.type = type;
            this.fileName = fileName;
            File file = new File(fileName);
            // The size is read once, when the entry is created. File.length returns 0 for a file
            // that does not exist yet, and the value is not refreshed later.
            this.fileSize = file.length();
            this.flags =(short)flags;
            this.duration = duration;
            this.question = question;
            rowOrd = -1;
            colCode = -1;
        }

        public MediaFile(int type, String fileName, int flags,
                         int duration, int question, short rowOrd, short colCode)
        {
            super();

            this.type = type;
            this.fileName = fileName;
            File file = new File(fileName);
            this.fileSize = file.length();
            this.flags =(short)flags;
            this.duration = duration;
            this.question = question;
            this.rowOrd = rowOrd;
            this.colCode = colCode;
        }

        public int getType() {
            return type;
        }

        public String getFileName()
        {
            return fileName;
        }

        public long getFileSize()
        {
            return fileSize;
        }

        public short getFlags()
        {
            return flags;
        }

        public int getQuestion()
        {
            return question;
        }

        public short getRowOrd()
        {
            return rowOrd;
        }

        public short getColCode()
        {
            return colCode;
        }

        public int getDuration() {

            return duration;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public String toString()
        {
            // The fifth part of the file name is parsed as a timestamp and formatted for display.
            // The file length is read again from disk rather than taken from fileSize.
            String file0 = Sure.getFileNamePart(fileName, 5);
            long length = new File(fileName).length();
            String file2 = Sure.formatDateTimeMillis(Sure.parseTimestamp(file0));

            if (type == 1)
            {
			    // The empty field padded to width 6 takes the place of the video duration, so
			    // photo and video lines line up in the same tab columns.
			    return String.format(Sure.getStringRes(R.string.photo) + "\t%6s\t%-19s\t(%d)",
                        "", file2, length);
            }
            else if (type == 4)
            {
                // The duration is split into minutes and seconds, so 125 becomes '  2:05'. Entries
                // that are neither photos nor videos give an empty string.
                return String.format(Sure.getStringRes(R.string.video) + "\t%3d:%02d\t%-19s\t(%d)",
                        duration / 60, duration % 60, file2, length);
            }

            return "";
        }

    }

    /**
     * Static, so one value is shared by every form; see getLangIndex.
     */
    private static int langIndex = 0;

    private static final long serialVersionUID =    5012173230511468536L;

    private int qForSerialization = 0;
    private int qsubForSerialization = 0;
    private int qsubCountForSerialization = 0;
    private int qsubsubCountForSerialization = 0;
    private boolean qsubsubGenericForSerialization = false;

    /**
     * Parallel to the template's question list, with answer i belonging to question i.
     */
    private ArrayList<Answer> answers =  new ArrayList<>();

    private TmtData template;

    private int uniqId;
    /**
     * Wall-clock times in milliseconds. The created time comes from the constructor argument, and
     * the others are set by the touch methods.
     */
    private long dateTimeCreated;
    private long dateTimeModified;
    private long dateTimeSaved;

    /**
     * Times from Sure.getActualTime. A value of 0 means the time is not set yet, and the text
     * getters then show an empty string.
     */
    private long dateTimeCreatedActual;
    private long dateTimeModifiedActual;
    private long dateTimeSavedActual;

    /**
     * Captured at construction and updated only by refreshLocationModified; either can be null
     * when no fix was available.
     */
    private Coordinates location;
    private Coordinates locationModified;

    private String userCreated;
    private String userModified;
    private String langCode;
    /**
     * The low values 0..7 select the status text. Bits 0x10 and 0x20 are flags that getStatusText
     * masks out.
     */
    private int statusCode;
    private String reasonComment;
    private int reasonCode;

    /**
     * 0 means no quota, -1 means unquoted, and any other value is a template quota ordinal.
     */
    private int quotaOrd;
    private int pointVisitStatus;

    private boolean gpsEnabled;
    private boolean fakeGpsEnabled;
    private boolean rooted;

    private byte fillMode;
    private byte researchMode;
    private byte interfaceType;

    /**
     * -1 marks an unknown level.
     */
    private byte batteryLevel;

    private Phone callPhone;
    private int callCount;
    /**
     * Starts empty but can become null through setPlan; getPlanName hides the null.
     */
    private String planName = "";
    private int planCode;

    private String description;

    private ArrayList<MediaFile> mediaList;

    /**
     * Maps a display position to a question index. null means the form is not rotated.
     */
    private int[] questionRotationList;

    /**
     * Maps each question left during navigation to the question taken next. It is created here and
     * recreated lazily if it is ever null.
     */
    private SparseIntArraySerializable questionHistory = new SparseIntArraySerializable();

    /**
     * Visibility state maintained by nav rule actions and cleared by clearHiddenList.
     */
    private HiddenList hiddenList = new HiddenList();

    private String inCustPhone;
    /**
     * 0 means never set, 1 means set but unverified, and 2 means verified.
     */
    private byte inCustVerified = 0;

    private String inCustRewardPhone;
    /**
     * Uses the same 0/1/2 encoding as inCustVerified, written by setInCustReward.
     */
    private byte inCustRewarded = 0;
    private String inCustRewardId;

    public int getQForSerialization() {
        return qForSerialization;
    }

    public int getQsubForSerialization() {
        return qsubForSerialization;
    }

    public int getQsubCountForSerialization() {
        return qsubCountForSerialization;
    }

    public int getQsubsubCountForSerialization() {
        return qsubsubCountForSerialization;
    }

    public boolean isQsubsubGeneric() {
        return qsubsubGenericForSerialization;
    }

}
