/*
 * Drives the app's screens under Robolectric against a local SurveyServer stub, from the template
 * and plan dialogs of the forms list through the interview to the QuotaForm table. Each test
 * writes templates with template(), then start() reloads them and opens the list. create() passes
 * through the template dialog and the plan dialog to a NewSureForm; answer(), next() and finish()
 * step through its questions, and quotaForm() with cells() reads the quota table. The stub server
 * is shared per test: phone() starts it and points the app's settings at it, stop() shuts it down,
 * and getCalls() shows which requests a step made.
 */
package quanolin.sure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.QuotaForm;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import stubs.server.SurveyServer;

/**
 * Quotas from the forms list to the interview: the template and quota plan choice before an
 * interview, the quota table (QuotaForm), the quota check while answering and the change of plan.
 * Templates are written here with two quotas on the first question (Men: answer 1, Women: answer 2)
 * and two plans: North (code 11, no location) and South (code 12, GPS point with a 500 m radius,
 * max 1 man).
 */
@RunWith(RobolectricTestRunner.class)
public class QuotaTest {
    /**
     * A fresh root for the stub server in each test, removed afterwards, so no files carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * One stub per test object; its getCalls() list lets tests check whether a plan refresh
     * reached the server.
     */
    private final SurveyServer server = new SurveyServer();
    /** Version 18 template: Q1 gender, Q2 comment; header flags (0x400 = restrict GPS). */
    private void template(String name, int flags, boolean womenQuota, int northType) throws Exception {
        // The file is only read on the next SureData.loadAll, so tests call this before start() or
        // reload afterwards.
        TmtWriter t = new TmtWriter(name, "en").flags(flags)
            .choice(1, "Gender?", "M", "Male", "Female").text("Comments?", "", 0, 100, "");
        // Quota 1 counts interviews answering alternative 1 (Male); quotas in the table are shown
        // in this order, row 1 first.
        t.quota(1, "Men", 1);
        if (womenQuota) t.quota(2, "Women", 2);
        // northType goes only to North's plan: with 2 the plan choice first sends
        // GetQuotaPlanCount, with 0 no request is made (see the tests below). North's last value,
        // 5, and South's, 1, reappear as the max cells of the Men row.
        t.plan(northType, 11, "North", 0, 0, 5).plan(0, 12, "South", 50.0, 500, 1);
        t.write(Sure.getSureDir(), name + ".tmt");
    }

    @Before
    public void phone() throws Exception {
        Host.grantAll();
        // server.start returns the port it listens on, so every request of the app goes to the
        // stub on loopback.
        Sure.getAppSettings().setCurrentServer("http://127.0.0.1:" + server.start(dir.getRoot(), "USER1", null));
        Sure.getAppSettings().setCurrentUser("USER1");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The app started with the templates of the Sure directory, as a new process reads them. */
    private SureFormsList start() {
        // Rereads the templates from disk; without it a template written after an earlier load
        // would not be offered.
        SureData.loadAll(true, true);
        return Host.launch();
    }

    /**
     * Runs pending main-thread work first so a dialog shown by the last click exists, then fails
     * fast if the latest dialog was already dismissed.
     */
    private static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Clicks by adapter position and idles so the click listener has run before the caller looks
     * at the next dialog.
     */
    private static void row(Dialog d, int position) {
        ListView lv = d.findViewById(R.id.lv_string_list);
        shadowOf(lv).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    /** Create: the template (the only one), then the plan at `planRow` of the plan dialog. */
    private NewSureForm create(SureFormsList list, int planRow) {
        // Row 0 of the template dialog, then waits for the plan dialog, known by its sort radio
        // group, since a server refresh may come first.
        list.findViewById(R.id.btn_create_form).performClick();
        row(dialog(), 0);
        Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rg_sort) != null);
        row(dialog(), planRow);
        return Host.follow(list, NewSureForm.class);
    }

    private static void answer(NewSureForm form, int alternative) {
        // Opens the answer list; the child index maps to the alternative, 0 for Male and 1 for
        // Female.
        form.findViewById(R.id.btn_new_form_select_from_list_answer).performClick();
        ListView lv = dialog().findViewById(R.id.lv_string_list);
        lv.getChildAt(alternative).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void next(NewSureForm form) {
        form.findViewById(R.id.btn_new_form_next_question).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String question(NewSureForm form) {
        return ((TextView) form.findViewById(R.id.tv_new_form_question)).getText().toString();
    }

    /** From the comment question: next, then OK on "saved". */
    private static void finish(NewSureForm form) {
        // Saving can finish after other dialogs, so the wait is for the exact "saved" message
        // rather than any dialog.
        next(form);
        String done = Sure.getStringRes(R.string.new_form_msg_std);
        Host.waitFor(() -> {
            TextView m = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return m != null && m.getText().toString().equals(done);
        });
        Dialog saved = dialog();
        assertEquals(Sure.getStringRes(R.string.new_form_msg_std), text(saved, android.R.id.message));
        ((AlertDialog) saved).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK on that message closes the interview.
        assertTrue(form.isFinishing());
    }

    private static SureFormData lastForm() {
        return SureData.getFormsList().getForm(SureData.getFormsList().getFormsCount() - 1);
    }

    private QuotaForm quotaForm(SureFormsList list) {
        list.findViewById(R.id.quota_icon).performClick();
        // The QuotaForm starts only after a possible GetQuotaPlanCount round trip, hence the wait
        // before following it.
        Host.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return Host.follow(list, QuotaForm.class);
    }

    /** The cells of quota row `row` (1 = first quota): name, max, done, sent, remain. */
    private static String[] cells(QuotaForm qf, int row) {
        // Table child 0 is not a quota, so row 1 is the first quota; after the quota rows comes a
        // total row (row 3 with two quotas).
        View r = ((TableLayout) qf.findViewById(R.id.quota_form_table)).getChildAt(row);
        int[] ids = {R.id.quota_form_quota_name, R.id.quota_form_quota_max, R.id.quota_form_quota_done,
                R.id.quota_form_quota_sent, R.id.quota_form_quota_remain};
        String[] c = new String[ids.length];
        for (int i = 0; i < ids.length; i++) c[i] = ((TextView) r.findViewById(ids[i])).getText().toString();
        return c;
    }

    private static void selectPlan(QuotaForm qf, int position) {
        ((Spinner) qf.findViewById(R.id.quota_form_spinner)).setSelection(position);
        // Idling lets the spinner's selection listener rebuild the table for the new plan.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void interviewOnChosenPlanIsCountedInQuotaForm() throws Exception {
        template("Survey", 0, true, 0);
        SureFormsList list = start();
        list.findViewById(R.id.btn_create_form).performClick();
        row(dialog(), 0);
        Dialog plans = dialog();
        // sorted by date: the dated GPS plan first, with its details
        ListView lv = plans.findViewById(R.id.lv_string_list);
        assertEquals(2, lv.getAdapter().getCount());
        // Rows of the plan dialog are labels; South's starts with its name and a date line,
        // North's is just its name.
        assertTrue(lv.getAdapter().getItem(0).toString(), lv.getAdapter().getItem(0).toString().startsWith("South\nDate"));
        assertEquals("North", lv.getAdapter().getItem(1).toString());
        row(plans, 0);
        NewSureForm form = Host.follow(list, NewSureForm.class);
        // North and South both use type 0 here, so choosing a plan sends nothing.
        assertTrue(server.getCalls().isEmpty());                    // plans without server limits: no refresh
        answer(form, 0);
        next(form);
        // Male falls into the Men quota, announced by a toast naming it.
        assertEquals(String.format(Sure.getStringRes(R.string.quota_is_set_to), "Men"), ShadowToast.getTextOfLatestToast());
        assertEquals("Comments?", question(form));
        finish(form);
        SureFormData saved = lastForm();
        assertEquals("South", saved.getPlanName());
        assertEquals(12, saved.getPlanCode());
        assertEquals(1, saved.getQuotaOrd());

        QuotaForm qf = quotaForm(list);
        assertTrue(server.getCalls().contains("GetQuotaPlanCount"));
        // Spinner position 0 is North: max 5, done 0, remain 5 − 0 = 5; the interview saved on
        // South does not count here.
        assertArrayEquals(new String[] {"Men", "5", "0", "0/", "5"}, cells(qf, 1));
        selectPlan(qf, 1);
        // On South the saved interview fills Men: max 1, done 1, remain 1 − 1 = 0.
        assertArrayEquals(new String[] {"Men", "1", "1", "0/", "0"}, cells(qf, 1));
        assertArrayEquals(new String[] {"Women", "5", "0", "0/", "5"}, cells(qf, 2));
    }

    @Test
    public void fullQuotaOffersReturnOrSaveWithStatus() throws Exception {
        template("Survey", 0, true, 0);
        SureFormsList list = start();
        // Plan row 0 is South, whose Men quota allows one interview, so this first Male interview
        // fills it.
        NewSureForm first = create(list, 0);
        answer(first, 0);
        next(first);
        finish(first);

        NewSureForm second = create(list, 0);
        answer(second, 0);
        // The reply is set up before next(), which shows the quota dialog; the stub presses the
        // given button and puts the dialog text in message[0].
        String[] message = Host.answerBlocking(DialogInterface.BUTTON_POSITIVE);   // return
        next(second);
        assertEquals(String.format(Sure.getStringRes(R.string.quota_usermax_exceeded), "Men"), message[0]);
        // Returning keeps the interview on the question that broke the quota.
        assertEquals("Gender?", question(second));
        String exceeded = message[0];
        message = Host.answerBlocking(DialogInterface.BUTTON_NEUTRAL);             // save
        next(second);
        assertEquals(exceeded, message[0]);
        // Saving with status runs after next() returns, so the test waits for the second stored
        // form.
        Host.waitFor(() -> SureData.getFormsList().getFormsCount() == 2);
        assertEquals(5, lastForm().getStatusCode());                 // partial, quota exceeded
        assertEquals(1, lastForm().getQuotaOrd());
    }

    @Test
    public void unquotedAnswerOffersReturnSaveOrContinue() throws Exception {
        // Without a Women quota a Female answer matches no quota; plan row 1 is North.
        template("Survey", 0, false, 0);
        SureFormsList list = start();
        NewSureForm form = create(list, 1);
        answer(form, 1);
        String[] message = Host.answerBlocking(DialogInterface.BUTTON_NEGATIVE);   // continue
        next(form);
        assertEquals(Sure.getStringRes(R.string.quota_is_un_quoted), message[0]);
        assertEquals("Comments?", question(form));
        finish(form);
        // A form outside every quota is stored with quota order -1.
        assertEquals(-1, lastForm().getQuotaOrd());
        assertEquals("North", lastForm().getPlanName());

        QuotaForm qf = quotaForm(list);
        // With one quota, row 2 is the total row; its done cell counts this unquoted interview as
        // 1.
        assertEquals("1", cells(qf, 2)[2]);
    }

    @Test
    public void maxEditedInQuotaFormIsKeptAfterBack() throws Exception {
        template("Survey", 0, true, 0);
        SureFormsList list = start();
        QuotaForm qf = quotaForm(list);
        // Row 1 is the Men quota of North, the plan shown first.
        EditText max = ((TableLayout) qf.findViewById(R.id.quota_form_table)).getChildAt(1).findViewById(R.id.quota_form_quota_max);
        max.setText("7");
        assertEquals("12", cells(qf, 3)[1]);                        // total of the North plan
        selectPlan(qf, 1);                                           // South; North keeps its edit
        assertEquals("1", cells(qf, 1)[1]);
        // Back stores the edited maxima and the chosen plan; reloading from disk below shows both
        // survived.
        qf.onBackPressed();
        Host.waitFor(qf::isFinishing);
        assertTrue(qf.isFinishing());

        SureData.loadAll(true, false);                               // as read again by a new process
        qf = quotaForm(list);
        // The spinner reopens on South, the plan left selected before back.
        assertEquals(1, ((Spinner) qf.findViewById(R.id.quota_form_spinner)).getSelectedItemPosition());
        selectPlan(qf, 0);
        assertArrayEquals(new String[] {"Men", "7", "0", "0/", "7"}, cells(qf, 1));
    }

    @Test
    public void planChangedDuringInterviewIsSavedWithTheForm() throws Exception {
        template("Survey", 0, true, 0);
        SureFormsList list = start();
        NewSureForm form = create(list, 1);
        // The menu item offers the plans again with the form's current plan checked.
        shadowOf(form).clickMenuItem(R.id.action_change_quota_plan);
        Dialog plans = dialog();
        ListView lv = plans.findViewById(R.id.lv_string_list);
        assertEquals(1, lv.getCheckedItemPosition());               // the form's plan, North
        row(plans, 0);
        answer(form, 0);
        next(form);
        finish(form);
        assertEquals("South", lastForm().getPlanName());
        assertEquals(12, lastForm().getPlanCode());
    }

    @Test
    public void startIsRefusedWithItsReason() throws Exception {
        // No template has been written yet, so creating is refused at once.
        SureFormsList list = start();
        list.findViewById(R.id.btn_create_form).performClick();
        assertEquals(Sure.getStringRes(R.string.no_templates), text(dialog(), android.R.id.message));

        template("Survey", 0, true, 0);
        new TmtWriter("Empty", "en").project(2).write(Sure.getSureDir(), "Empty.tmt");   // a template without questions
        SureData.loadAll(true, true);
        list.findViewById(R.id.btn_create_form).performClick();
        row(dialog(), 0);
        // Row 0 of the template dialog is Empty, refused because it has no answers; row 1 below is
        // Survey.
        assertEquals(Sure.getStringRes(R.string.no_answers_in_template), text(dialog(), android.R.id.message));

        // One Mi-block volume with zero available blocks leaves no room for a form.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 0);
        list.findViewById(R.id.btn_create_form).performClick();
        row(dialog(), 1);
        assertEquals(Sure.getStringRes(R.string.not_enough_space_form), text(dialog(), android.R.id.message));

        // With the microphone permission denied the refusal comes before any template dialog, so
        // no row is picked.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        list.findViewById(R.id.btn_create_form).performClick();
        assertEquals(Sure.getStringRes(R.string.no_permissions), text(dialog(), android.R.id.message));
    }

    /** A GPS fix; the app asks for one every 15 s, so the clock first moves on by that. */
    private static void at(double lat, double lon) {
        // Sixteen seconds pass the 15 s request interval, so the app has asked for a fix before
        // this one arrives.
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        // Both timestamps come from the emulated clock, matching the moment the fix is delivered.
        l.setTime(android.os.SystemClock.elapsedRealtime());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void restrictedGpsRefusesPlanOutsideItsRadius() throws Exception {
        template("Survey", 0x400, true, 0);
        SureFormsList list = start();
        list.findViewById(R.id.btn_create_form).performClick();
        row(dialog(), 0);
        Dialog plans = dialog();
        at(50.1, 20.0);                                              // 11 km north of South
        row(plans, 0);
        assertEquals(Sure.getStringRes(R.string.not_in_gps_radius), text(dialog(), android.R.id.message));
        // Refused: nothing is started and the plan dialog stays open, so the same row can be tried
        // again below.
        assertNull(shadowOf(list).peekNextStartedActivity());
        at(50.001, 20.0);                                            // 111 m away
        row(plans, 0);
        Host.follow(list, NewSureForm.class);
    }

    @Test
    public void mapShowsPlansAndItsMarkerSelectsThePlan() throws Exception {
        template("Survey", 0, true, 0);
        SureFormsList list = start();
        list.findViewById(R.id.btn_create_form).performClick();
        row(dialog(), 0);
        Dialog plans = dialog();
        ((android.widget.RadioButton) plans.findViewById(R.id.rb_sort_by_priority)).setChecked(true);
        ListView lv = plans.findViewById(R.id.lv_string_list);
        assertTrue(lv.getAdapter().getItem(0).toString().startsWith("South"));   // priority 1 before 2
        ((android.widget.CheckBox) plans.findViewById(R.id.bt_today)).setChecked(true);
        assertEquals(1, lv.getAdapter().getCount());                 // South is dated 2024
        ((android.widget.CheckBox) plans.findViewById(R.id.bt_today)).setChecked(false);

        plans.findViewById(R.id.btn_showmap).performClick();
        ShadowLooper.idleMainLooper();
        View map = ((android.view.ViewGroup) plans.findViewById(R.id.ll_map)).getChildAt(0);
        while (map instanceof android.view.ViewGroup) map = ((android.view.ViewGroup) map).getChildAt(0);
        float density = map.getResources().getDisplayMetrics().density;
        long t = android.os.SystemClock.uptimeMillis();
        // An ACTION_UP 12 dp above the map centre is taken as a tap on South's marker, which opens
        // a dialog titled South.
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP,
                map.getWidth() / 2f, map.getHeight() / 2f - 12 * density, 0));
        Dialog marker = dialog();
        assertEquals("South", text(marker, R.id.title));
        ((AlertDialog) marker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Host.follow(list, NewSureForm.class);
    }

    @Test
    public void serverLimitedPlansAreRefreshedBeforeTheChoice() throws Exception {
        // North gets type 2, so the plan dialog waits for one GetQuotaPlanCount request.
        template("Survey", 0, true, 2);
        SureFormsList list = start();
        list.findViewById(R.id.btn_create_form).performClick();
        row(dialog(), 0);
        Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rg_sort) != null);
        assertEquals(java.util.Arrays.asList("GetQuotaPlanCount"), server.getCalls());
        row(dialog(), 1);
        Host.follow(list, NewSureForm.class);
    }

    @Test
    public void projectPlanMaxIsStoredOnTheProjectQuotaOfItsRow() throws Exception {
        template("Survey", 0, true, 0);
        byte[] stats = TmtWriter.bytes().i16(-30383).u8(3)             // quota statistics of project P
            .i16(0).str("Survey").str("P")
            .str("North").i16(0).i16(3).str("Women").i16(0).str("Men").i16(0).str("Kids").i16(0).toByteArray();
        // Patches byte 3 with the length of the record after its first three bytes, so the header
        // matches the data however long the names are.
        stats[3] = (byte) (stats.length - 3);
        try (FileOutputStream o = new FileOutputStream(new File(Sure.getSureDir(), "quotastats.dat"))) { o.write(stats); }
        SureFormsList list = start();
        // Marks the template as using project P's quota plans, as a successful GetQuotaPlanCount
        // would.
        SureData.getTemplates().find("Survey").setQuotaPlanProject("P", true);   // as GetQuotaPlanCount sets it
        server.stop();                                               // offline: the refresh fails, the table opens
        QuotaForm qf = quotaForm(list);
        // Row 3 comes from the project's third quota name in the stats file, not from the
        // template.
        assertEquals("Kids", cells(qf, 3)[0]);
        EditText max = ((TableLayout) qf.findViewById(R.id.quota_form_table)).getChildAt(3).findViewById(R.id.quota_form_quota_max);
        max.setText("4");
        qf.onBackPressed();
        Host.waitFor(qf::isFinishing);
        quanolin.sure.data.QuotaPlan plan = SureData.getProjectStats("P").getQuotaPlanList().findPlanByName("North");
        // Only the edited row gets the new max; Women, left alone, keeps -1.
        assertEquals(4, plan.findItemByName("Kids").getMaxUserCount());
        assertEquals(-1, plan.findItemByName("Women").getMaxUserCount());
    }
}
