/*
 * Robolectric checks of the interview screen, NewSureForm, driven the way a user would through
 * Host's helpers. launch grants permissions, registers free storage, starts the app and installs
 * the demo pack; a template written by write into the Sure folder beforehand is loaded along with
 * it, so write must come before launch. start opens a form from the create button, answer types
 * into the offered field and presses next, and Host.message reads the top dialog and closes it
 * with its positive button. list and form are set per test by launch and start, in that order.
 */
package quanolin.sure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanolin.sure.Host.click;
import static quanolin.sure.Host.dialog;
import static quanolin.sure.Host.message;
import static quanolin.sure.Host.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;

/** The interview: started from the forms list, answered, finished and listed. */
@RunWith(RobolectricTestRunner.class)
public class InterviewTest {
    /**
     * Set by launch and needed by start and backToList.
     */
    private SureFormsList list;
    /**
     * The interview screen of the current test, replaced by each call to start.
     */
    private NewSureForm form;

    // ---- the user's hands ----

    /** Starts the app and installs the demo pack from the menu; templates already in the Sure folder load with it. */
    private void launch() {
        // grantAll also registers StatFs figures for free storage.
        Host.grantAll();
        list = Host.launch();
        Host.installDemo(list);
    }

    /** Create button, then the template whose list entry holds name. */
    private void start(String name) {
        form = Host.create(list, name);
    }

    /** The form has finished: the list gets its result and comes back to the front. Returns the list's rows. */
    private ListView backToList() {
        // The interview is reported as closed with RESULT_CANCELED.
        return Host.backToList(list, android.app.Activity.RESULT_CANCELED);
    }

    private void write(TmtWriter t) throws Exception {
        // Writes test.tmt into the Sure folder; called before launch so that the load during the
        // demo install reads it.
        t.write(Sure.getSureDir(), "test.tmt");
    }

    private String question() {
        return Host.question(form);
    }

    /** Types into the field the question offers: the answer field, or the text field of open questions. */
    private void answer(String a) {
        EditText in = Host.answerField(form);
        // Checked first so that text typed into a hidden or disabled field cannot pass unnoticed.
        assertTrue(in.isShown() && in.isEnabled());
        in.setText(a);
        next();
    }

    private void next() {
        Host.next(form);
    }

    private void previous() {
        form.findViewById(R.id.btn_new_form_previous_question).performClick();
        // Waits for any background task the button started, as next does.
        Host.waitFor(Host::noTaskRunning);
    }

    // ---- jobs ----

    /** The demo template answered question by question, wrong values refused, saved and listed. */
    @Test
    public void demoInterviewIsAnsweredSavedAndListed() {
        launch();
        start("Demo survey");
        assertEquals("What is your gender?", question());
        // Code 3 is refused.
        answer("3");
        // message() gathers every text of the dialog, the OK button's label included, so that
        // label is removed before comparing.
        assertEquals("Wrong code\n", message().replace("OK\n", ""));
        answer("2");
        assertEquals("Which of these fruits do you eat?", question());
        // Two alternatives picked at once, later checked as a list of size 2.
        answer("1 3");
        assertEquals("How old are you?", question());
        // 200 is refused as out of range, then 42 is accepted.
        answer("200");
        assertTrue(message().contains("outside the allowed range"));
        answer("42");
        answer("Fine");
        assertEquals("Thank you for your answers!", question());
        // Next on the closing page saves the form and finishes the screen.
        next();
        assertTrue(message().contains("The form is saved."));
        assertTrue(form.isFinishing());

        ListView rows = backToList();
        assertEquals(1, rows.getAdapter().getCount());
        // The row view is built by the adapter directly, so no layout pass is needed.
        View row = rows.getAdapter().getView(0, null, rows);
        String shown = text(row);
        assertTrue(shown, shown.startsWith("Demo survey\n") && shown.contains(" OK"));
        SureFormData saved = SureData.getFormsList().getForms().get(0);
        assertTrue(saved.isCompleted());
        // The answers are indexed by question order: gender, fruits, age, then the open question
        // stored as a comment.
        assertEquals("2", saved.getAnswer(0).getInputStr());
        assertEquals(2, saved.getAnswer(1).getAlternatives().size());
        assertEquals("42", saved.getAnswer(2).getInputStr());
        assertEquals("Fine", saved.getAnswer(3).getComment());
    }

    /** Yes/no, decimal, date, time and signature, each as its own controls take it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyOtherTypeTakesItsAnswer() throws Exception {
        // One question of each kind to be checked, ending with a closing page.
        write(new TmtWriter("Types", "en")
            .choice(7, "Smoker?", "", "Yes", "No")
            .number(3, "Height?", "", 0.5f, 2.5f)
            .date("Birthday?", "", 19000101, 20101231)
            .plain(16, "Time now?", "")
            .plain(12, "Sign here", "")
            .plain(14, "Bye", ""));
        launch();
        start("Types");
        assertEquals("Smoker?", question());
        // The yes/no buttons are shown for the first question; No is pressed.
        assertTrue(form.findViewById(R.id.bt_new_form_rb_yn_no).isShown());
        form.findViewById(R.id.bt_new_form_rb_yn_no).performClick();
        next();
        // 3.5 lies outside the 0.5 to 2.5 range and is refused.
        answer("3.5");
        assertTrue(message().contains("outside the allowed range"));
        EditText in = form.findViewById(R.id.et_new_form_answer_txt);
        in.setText("");
        // Typed as key events rather than setText, so the field's own key handling builds 1.75.
        for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_5}) {
            in.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            in.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("1.75", in.getText().toString());
        next();
        assertEquals("Birthday?", question());
        DatePicker date = form.findViewById(R.id.dt_new_form_answer_date);
        // updateDate counts months from 0, so 1 is February; 21 Feb 2020 is after the 20101231
        // limit and is refused.
        date.updateDate(2020, 1, 21);
        next();
        assertTrue(message().contains("date"));
        // 21 Feb 1990 lies inside the range and moves on to the time question.
        date.updateDate(1990, 1, 21);
        next();
        assertEquals("Time now?", question());
        previous();                                          // the date answer shows again on the way back
        // Going back shows the stored date in the text field as 21/02/1990, while the answer keeps
        // 19900221.
        assertEquals("21/02/1990", in.getText().toString());
        next();
        assertEquals("Time now?", question());
        ((TimePicker) form.findViewById(R.id.dt_new_form_answer_time)).setHour(13);
        ((TimePicker) form.findViewById(R.id.dt_new_form_answer_time)).setMinute(45);
        next();
        assertEquals("Sign here", question());
        View pad = form.findViewById(R.id.signature_view);
        assertTrue(pad.isShown());
        // The pad is drawn once into a bitmap of its own size before the strokes; the bitmap needs
        // the native graphics mode set on this test.
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        // Down at 10, moves to 60 and 120, up at 120, using the same value for x and y: one
        // diagonal stroke.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_UP, 120}})
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[1], 0));
        next();
        assertEquals("Bye", question());

        SureFormData f = form.getFormData();
        // 2 is the second alternative, the No pressed above.
        assertEquals(2, f.getAnswer(0).getAltAnsw());
        assertEquals("1.75", f.getAnswer(1).getInputStr());
        assertEquals("19900221", f.getAnswer(2).getInputStr());
        // 13:45 is stored as 134500.
        assertEquals("134500", f.getAnswer(3).getInputStr());
        // A signed pad is stored as input 1 with the signature attached.
        assertEquals("1", f.getAnswer(4).getInputStr());
        assertNotNull(f.getAnswer(4).getSignature());
    }

    /** A required question, a pick from the list, an alternative's jump, and going back. */
    @Test
    public void rulesDecideTheWayForwardAndBack() throws Exception {
        write(new TmtWriter("Rules", "en")
            .choice(1, "Have a car?", "M", "Yes", "No>4")
            .text("Car brand?", "")
            .number(6, "Car age?", "", 0, 50)
            .plain(14, "End", ""));
        launch();
        start("Rules");
        // Next with no answer is refused.
        next();
        assertTrue(message().contains("An answer is required"));
        // The pick-from-list button opens a dialog of the alternatives; its first row is Yes.
        form.findViewById(R.id.btn_new_form_select_from_list_answer).performClick();
        ShadowLooper.idleMainLooper();
        ListView alts = dialog().findViewById(R.id.lv_string_list);
        alts.getChildAt(0).performClick();
        Host.waitFor(Host::noTaskRunning);
        assertEquals("Yes", ((TextView) form.findViewById(R.id.tv_new_form_answer_radio_rezult)).getText().toString());
        next();
        answer("VW");
        assertEquals("Car age?", question());
        // Going back from the age question shows the brand again with VW still typed in.
        previous();
        assertEquals("Car brand?", question());
        assertEquals("VW", ((EditText) form.findViewById(R.id.et_new_form_answer_comment)).getText().toString());
        previous();
        // Answering 2 (No) goes straight to End, past the brand and age questions.
        answer("2");
        assertEquals("End", question());
        // After that jump the brand answer of the earlier pass is no longer kept.
        assertEquals(null, form.getFormData().getAnswer(1).getComment());
        // Back from End returns to the first question, not to the skipped ones.
        previous();
        assertEquals("Have a car?", question());
    }

    /** A rule met on the question just answered asks whether to go on: with an answer on one question, without one on another. */
    @Test
    public void rulesOnSingleQuestionsAskBeforeGoingOn() throws Exception {
        // Two numeric questions, each with a rule on its own index, 0 and 1.
        write(new TmtWriter("Checked", "en")
            .number(6, "Age?", "", 0, 99)
            .number(6, "Children?", "", 0, 20)
            .plain(14, "End", "")
            .rule(0, 13, "Age is given")
            .rule(1, 12, "Children are missing"));
        launch();
        start("Checked");
        // Must come before the click that opens the blocking dialog; shown[0] is filled only once
        // the posted task has answered it.
        String[] shown = Host.answerBlocking(DialogInterface.BUTTON_POSITIVE);
        answer("30");
        assertTrue(shown[0], shown[0].contains("Age is given"));
        shown = Host.answerBlocking(DialogInterface.BUTTON_POSITIVE);
        // The children question is left empty, which brings up the second message.
        answer("");
        assertTrue(shown[0], shown[0].contains("Children are missing"));
        // Both messages were answered with the positive button and the interview went on to End.
        assertEquals("End", question());
    }

    /** With auto-next on, an information page with a delay moves on by itself. */
    @Test
    public void informationPageAdvancesByItself() throws Exception {
        write(new TmtWriter("Timed", "en").info("Welcome", 3).text("Name?", ""));
        // Set before launch so the form opens with auto-next already on.
        Sure.getAppSettings().setAutoNext(true);
        launch();
        start("Timed");
        assertEquals("Welcome", question());
        // After 2 s the page with delay 3 is still shown; after 4 s in all it has moved on by
        // itself.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Welcome", question());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Name?", question());
        // Moving on by itself must not open any dialog.
        assertEquals(null, dialog());
    }

    /** The form menu changes the language and the font size; the logo shows the form's info. */
    @Test
    public void languageFontSizeAndInfoDuringTheInterview() throws Exception {
        // Each text holds the English and Russian versions, separated by "|".
        write(new TmtWriter("Bilingual", "en", "ru")
            .choice(1, "Gender?|Пол?", "", "Male|Мужской", "Female|Женский")
            .plain(14, "Bye|Пока", ""));
        launch();
        start("Bilingual");
        assertEquals("Gender?", question());
        form.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the menu item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_change_language));
        ShadowLooper.idleMainLooper();
        // Row 1 of the language list is Russian, the second language of the template.
        shadowOf((ListView) dialog().findViewById(R.id.lv_string_list)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Пол?", question());
        assertEquals("ru", form.getFormData().getLangCode());

        TextView title = form.findViewById(R.id.tv_new_form_question);
        float size = title.getTextSize();
        form.findViewById(R.id.btn_menu).performClick();
        // Uses the popup fetched after the first menu click.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_change_fontsize));
        ShadowLooper.idleMainLooper();
        // Row 8 of the size list gives a font delta of 7.
        shadowOf((ListView) dialog().findViewById(R.id.lv_string_list)).performItemClick(8);
        ShadowLooper.idleMainLooper();
        assertEquals(7, Sure.getAppSettings().getFontDelta());
        // The question's text size grows by exactly that delta.
        assertEquals(size + 7, title.getTextSize(), 0.01);

        answer("1");
        // After answering the first of two pages, the logo's info reports position 2/2 and the
        // template's name.
        form.findViewById(R.id.img_logo).performClick();
        ShadowLooper.idleMainLooper();
        String info = message();
        assertTrue(info, info.contains("Template: Bilingual") && info.contains(": 2/2"));
    }

    /** In the field research mode the saved form offers the next one, which is saved in its turn. */
    @Test
    public void nextFormAfterSaving() throws Exception {
        write(new TmtWriter("Short", "en").text("Name?", "M"));
        // Research mode 0 is set before launch so that saving offers a new form.
        Sure.getAppSettings().setResearchMode(0);
        launch();
        start("Short");
        answer("Ann");
        // Accepting the offer reopens the first question with an empty answer.
        assertTrue(message().contains("Start a new form?"));
        assertEquals("Name?", question());
        assertEquals(null, form.getFormData().getAnswer(0).getComment());
        answer("Bob");
        // Declining the next offer closes the screen; both forms are saved, Bob's second.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(form.isFinishing());
        assertEquals(2, SureData.getFormsList().getForms().size());
        assertEquals("Bob", SureData.getFormsList().getForms().get(1).getAnswer(0).getComment());
    }

    /** Closing an untouched form asks and leaves nothing; an answered one closed unsaved is kept as deleted. */
    @Test
    public void closingTheInterview() {
        launch();
        start("Demo survey");
        // An untouched form asks only whether to close, and after Yes nothing is saved.
        form.findViewById(R.id.tv_new_form_close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(text(dialog()).contains("Close the form?"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertEquals(0, SureData.getFormsList().getForms().size());

        start("Demo survey");
        answer("1");
        form.findViewById(R.id.tv_new_form_close).performClick();
        ShadowLooper.idleMainLooper();
        // An answered form offers a list of choices instead; item 2 is Don't save, confirmed with
        // the positive button.
        ListView choice = ((AlertDialog) dialog()).getListView();
        assertEquals("Don't save", choice.getAdapter().getItem(2).toString());
        shadowOf(choice).performItemClick(2);
        click(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> form.isFinishing());
        assertTrue(form.isFinishing());
        // Not listed, but kept as deleted (status flag 0x10) for the server's report.
        assertEquals(0, SureData.getFormsList().getForms().size());
        // 22 carries the 0x10 flag (22 = 0x10 + 6).
        assertEquals(22, SureData.getFormsList().getDeletedForms().get(0).getStatusCode());
    }

    /** Prints the shown views with their ids and texts (for exploring; TableTest borrows it). */
    static void dump(View v, String ind) {
        // Hidden views and everything under them are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        // The resource name is given only for views with a positive id.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        if (v instanceof TextView || !id.isEmpty()) System.out.println(ind + v.getClass().getSimpleName() + " " + id + t);
        // Children are printed one space further in than their parent.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
