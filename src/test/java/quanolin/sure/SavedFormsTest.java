package quanolin.sure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanolin.sure.Host.answer;
import static quanolin.sure.Host.click;
import static quanolin.sure.Host.dialog;
import static quanolin.sure.Host.message;
import static quanolin.sure.Host.next;
import static quanolin.sure.Host.question;
import static quanolin.sure.Host.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import quanolin.sure.activities.EditSureForm;
import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.ShowSureFormList;
import quanolin.sure.activities.SureFormInfo;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;

/** Saved forms: shown read-only, their details, edited and refilled from the forms list. */
@RunWith(RobolectricTestRunner.class)
public class SavedFormsTest {
    private SureFormsList list;

    // ---- the user's hands ----

    /** Starts the app and installs the demo pack from the menu; templates already in the Sure folder load with it. */
    private void launch() {
        Host.grantAll();
        list = Host.launch();
        Host.installDemo(list);
    }

    private NewSureForm start(String name) {
        return Host.create(list, name);
    }

    /** The interview screen has closed: the list gets its result and comes back to the front. */
    private ListView backToList(Activity form) {
        ListView rows = Host.backToList(list, shadowOf(form).getResultCode());
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** Long-press on row pos; returns the context menu's items, and picks the one named item (when not null). */
    private static String menu(ListView rows, int pos, String item) {
        assertTrue(rows.showContextMenuForChild(rows.getChildAt(pos)));
        ListView items = ((AlertDialog) dialog()).getListView();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) all.append(items.getAdapter().getItem(i)).append(',');
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(item)) shadowOf(items).performItemClick(i);
        Host.waitFor(Host::noTaskRunning);
        return all.toString();
    }

    /** The saved form at row pos, opened with a tap: the read-only screen's texts. */
    private String show(ListView rows, int pos) {
        shadowOf(rows).performItemClick(pos);
        ShowSureFormList show = Host.follow(list, ShowSureFormList.class);
        return text(show.findViewById(R.id.ll_scroll_list_container));
    }

    /** The demo survey answered and saved; returns the list's rows. */
    private ListView savedDemo() {
        NewSureForm form = start("Demo survey");
        answer(form, "2");
        answer(form, "1 3");
        answer(form, "42");
        answer(form, "Fine");
        next(form);
        assertTrue(message().contains("The form is saved."));
        return backToList(form);
    }

    /** A GPS fix; the app asks for one every 15 s, so the clock first moves on by that. */
    private static void at(double lat, double lon) {
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    // ---- jobs ----

    /** A tap on the saved form lists every question with its answer as entered. */
    @Test
    public void showListsTheQuestionsAndAnswers() {
        launch();
        String shown = show(savedDemo(), 0);
        assertEquals("Question 1/5\nWhat is your gender?\nAnswer\nFemale\n2\n"
            + "Question 2/5\nWhich of these fruits do you eat?\nAnswer\nApples\nCherries\n1 3\n"
            + "Question 3/5\nHow old are you?\nAnswer\n42\n"
            + "Question 4/5\nAny comments about this survey?\nAnswer\nFine\n"
            + "Question 5/5\nThank you for your answers!\nAnswer\nEnd of form\n", shown);
    }

    /** Yes/no as its label, dates and times formatted, a signature as signed or not, a question without alternatives not visible. */
    @Test
    public void showRendersEachAnswerByItsType() throws Exception {
        new TmtWriter("Types", "en")
            .choice(7, "Smoker?", "", "Yes", "No")
            .date("Birthday?", "", 19000101, 20101231)
            .plain(16, "Time now?", "")
            .plain(12, "Sign here", "")
            .choice(1, "Nothing to pick", "")
            .plain(14, "Bye", "").write(Sure.getSureDir(), "test.tmt");
        launch();
        NewSureForm form = start("Types");
        form.findViewById(R.id.bt_new_form_rb_yn_no).performClick();
        next(form);
        ((DatePicker) form.findViewById(R.id.dt_new_form_answer_date)).updateDate(1990, 1, 21);
        next(form);
        ((TimePicker) form.findViewById(R.id.dt_new_form_answer_time)).setHour(13);
        ((TimePicker) form.findViewById(R.id.dt_new_form_answer_time)).setMinute(45);
        next(form);
        next(form);
        assertEquals("Bye", question(form));
        next(form);
        message();
        String shown = show(backToList(form), 0);
        assertTrue(shown, shown.contains("Smoker?\nAnswer\nNo\n") && shown.contains("Birthday?\nAnswer\n21/02/1990\n")
            && shown.contains("Time now?\nAnswer\n13:45\n") && shown.contains("Sign here\nAnswer\nNot signed\nNext question:\n 6\n")
            && shown.contains("Nothing to pick\nNOT SHOWN\nQuestion 6/6"));
    }

    /** The form's details (template, status, times, places), and a tap on the place opens a map. */
    @Test
    public void detailsShowTheFormAndOpenItsPlaceOnAMap() {
        launch();
        at(52.5, 13.25);
        ListView rows = savedDemo();
        assertEquals("Show,Delete,Form information,", menu(rows, 0, "Form information"));
        SureFormInfo info = Host.follow(list, SureFormInfo.class);
        SureFormData form = SureData.getFormsList().getForm(0);
        String shown = text(info.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Template\nDemo survey\n") && shown.contains("Status\nOK\n")
            && shown.contains("Created\n" + form.getCreatedDisplayText() + "\nSaved\n" + form.getSavedDisplayText() + "\n")
            && shown.contains("Place\n\n52.5000000, 13.2500000\nEdit place\n\n52.5000000, 13.2500000\n"));
        info.findViewById(R.id.tv_form_info_place).performClick();
        Intent map = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=52.5000000, 13.2500000 (Demo survey)", map.getData().toString());
    }

    /** A partly filled form is edited, and the list holds the changed form in its place. */
    @Test
    public void editChangesTheSavedForm() throws Exception {
        new TmtWriter("Agree", "en").choice(1, "Agree?", "", "Yes", "No>6002").text("Name?", "").plain(14, "Bye", "")
            .write(Sure.getSureDir(), "test.tmt");
        launch();
        NewSureForm form = start("Agree");
        answer(form, "2");          // No ends the form at once: partly filled
        assertTrue(message().contains("Partial"));
        ListView rows = backToList(form);
        assertEquals("Show,Edit,Delete,Form information,", menu(rows, 0, "Edit"));
        EditSureForm edit = Host.follow(list, EditSureForm.class);
        assertEquals("2", ((EditText) edit.findViewById(R.id.et_new_form_answer_txt)).getText().toString());
        answer(edit, "1");
        assertEquals("Name?", question(edit));
        answer(edit, "Ann");
        next(edit);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        rows = backToList(edit);
        assertEquals(1, rows.getAdapter().getCount());
        String shown = show(rows, 0);
        assertTrue(shown, shown.contains("Agree?\nAnswer\nYes\n1\n") && shown.contains("Name?\nAnswer\nAnn\n"));
    }

    /** Leaving the editor after a change, confirmed, keeps the saved form as it was. */
    @Test
    public void closingTheEditorDropsTheChanges() throws Exception {
        new TmtWriter("Agree", "en").choice(1, "Agree?", "", "Yes", "No>6002").text("Name?", "").write(Sure.getSureDir(), "test.tmt");
        launch();
        NewSureForm form = start("Agree");
        answer(form, "2");
        message();
        menu(backToList(form), 0, "Edit");
        EditSureForm edit = Host.follow(list, EditSureForm.class);
        answer(edit, "1");
        edit.findViewById(R.id.tv_new_form_close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Close the form?", message().split("\n")[0]);
        assertTrue(edit.isFinishing());
        assertEquals("2", SureData.getFormsList().getForm(0).getAnswer(0).getInputStr());
    }

    /** A refused form is refilled: a new interview opens with its answers, and is saved beside it. */
    @Test
    public void refillOfARefusedFormStartsANewInterviewWithItsData() throws Exception {
        // The server's common file: one refusal reason (type 1), code 11.
        try (FileOutputStream f = new FileOutputStream(new File(Sure.getSureDir(), "common.dat"))) {
            f.write(new byte[] {0x50, (byte) 0x89, 4, 0, 0, 0, 0, 0, 0, 0, 11, 0, 1, 4, 0, 'B', 'u', 's', 'y', 0, 0});
        }
        launch();
        NewSureForm form = start("Demo survey");
        answer(form, "1");
        answer(form, "1 3");
        form.findViewById(R.id.tv_new_form_close).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);     // Refusal
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf((ListView) dialog().findViewById(R.id.lv_string_list)).performItemClick(0);
        Host.waitFor(Host::noTaskRunning);
        assertTrue(form.isFinishing());
        ListView rows = backToList(form);
        assertEquals("Show,Refill,Delete,Form information,", menu(rows, 0, "Refill"));
        assertTrue(message().startsWith("Continue filling in"));

        NewSureForm refill = Host.follow(list, NewSureForm.class);
        assertEquals("Which of these fruits do you eat?", question(refill));    // goes on at the last answered question
        answer(refill, "1 3");
        answer(refill, "30");
        answer(refill, "ok");
        next(refill);
        assertTrue(message().contains("The form is saved."));
        backToList(refill);
        SureFormData old = SureData.getFormsList().getForm(0), now = SureData.getFormsList().getForm(1);
        assertEquals(old.getUniqId(), now.getUniqId());
        assertEquals(0x23, old.getStatusCode());        // the refusal, marked as refilled
        assertTrue(now.isCompleted());
        assertEquals("1", now.getAnswer(0).getInputStr());
        assertFalse(now == old);
    }
}
