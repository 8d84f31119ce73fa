/*
 * Each test assembles a binary template byte by byte in the shared `out` buffer, installs it where
 * the app reads templates, and then drives a tablet-interface interview through Robolectric by
 * tapping table cells and dialogs. The order is fixed: first the header, then the questions (each
 * closed by `tail`), then `install`, and only then `startInterview`. Assertions read the encoded
 * answer string from the answer field after each step. They also read the text views of the show
 * screen once the form is saved.
 */
package quanolin.sure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.ShowSureFormList;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.pro.R;
import quanolin.sure.table.FormTableAdapter;

/** Matrix questions answered in the table of the tablet layout. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {
    /**
     * Holds the whole template as it is built; JUnit makes a new instance per test, so each test
     * starts from an empty buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * `write(int)` keeps only the low 8 bits, so u8(0xFF) and u8(-1) write the same byte.
     */
    private void u8(int v) { out.write(v); }

    /**
     * Little-endian 16-bit value, low byte first: 300 gives 0x2C 0x01, and -1 gives 0xFF 0xFF.
     */
    private void i16(int v) { out.write(v); out.write(v >> 8); }

    /**
     * Length-prefixed string where the prefix counts UTF-8 bytes, not characters; "Mon" becomes 03
     * 00 'M' 'o' 'n', and "" becomes just two zero bytes.
     */
    private void str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        i16(b.length);
        out.write(b, 0, b.length);
    }

    /**
     * Question text, the type byte, then two empty strings; the same head shape TmtWriter writes
     * for a one-language template.
     */
    private void question(String text, int type) { str(text); u8(type); str(""); str(""); }

    /**
     * Row entry: its code, a zero byte, then its label.
     */
    private void row(int code, String text) { i16(code); u8(0); str(text); }

    /**
     * Column entry: the code written twice, a flag byte, then the label; tableRules passes flag 4
     * for the column that excludes the others.
     */
    private void col(int code, String text, int flag) { i16(code); i16(code); u8(flag); str(text); }

    /** A column of a type 13 table: type, min/max, and alternatives for the choice types. */
    private void col13(int code, String text, int type, int min, int max, String... alts) {
        // After the plain column data come the column type and its min and max; -1 means no bound,
        // as TmtWriter uses for text limits.
        col(code, text, 0); u8(type); i16(min); i16(max);
        // Only types 2 and 3 carry an alternative list; for ("Fruit", 2, "Apple", "Pear") it
        // writes count 2 and codes 1 and 2, so choosing the second shows "2. Pear".
        if (type == 2 || type == 3) {
            i16(alts.length);
            for (int i = 0; i < alts.length; i++) { i16(i + 1); i16(i + 1); u8(0); str(alts[i]); }
        }
    }

    /**
     * Closes every question: empty flags, then zero for the jump and the three further 16-bit
     * fields, matching TmtWriter.tail with no jump.
     */
    private void tail() { str(""); i16(0); i16(0); i16(0); i16(0); }

    /**
     * The 16-bit value at offset 2 is the format version, the position TmtWriter.write patches.
     */
    private void header() {
        u8('E'); u8(0x89); i16(18); i16(65001);
        // The two 16-bit values 1 and 0 form the 32-bit project number 1, and the following two
        // zeros are where TmtWriter keeps its header flags.
        str("Tables"); str("Project"); i16(1); i16(0); i16(0); i16(0);
        for (int i = 0; i < 16; i++) u8(0);
        str(""); str(""); str(""); str(""); str("");
        // One language, so every text in this template is a single string.
        u8(1); str("en");
    }

    /** Ends the question list and the sections after it, and installs the file where the app reads templates. */
    private void install() throws Exception {
        // Same section terminators as TmtWriter.write with every section empty: questions end,
        // rules, quotas, quota plans, then eight lists.
        i16(-1); u8(0xFF); i16(-1); u8(0xFF);
        for (int i = 0; i < 8; i++) i16(-1);
        // End marker of a whole file.
        i16(17801);
        // Saved under the name tables.tmt in the app's Sure directory.
        try (FileOutputStream o = new FileOutputStream(new File(Sure.getSureDir(), "tables.tmt"))) { out.writeTo(o); }
    }

    /** With the interface setting on tablet, a new interview on the installed template. */
    private NewSureForm startInterview(SureFormsList[] listOut) {
        Sure.getAppSettings().setCurrentInterface(1);   // as Settings' interface item does
        // All runtime permissions the interview might ask for are granted on the application
        // shadow before anything is launched.
        shadowOf(Sure.getAppInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
        // Registers 100000 blocks for both directories, so free-space queries made while creating
        // a form see a large non-zero value.
        ShadowStatFs.registerStats(Sure.getSureDir(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Sure.getRootDir(), 100000, 100000, 100000);
        SureFormsList list = Host.launch();
        // Returned through the array so the first test can come back to the list activity after
        // the interview.
        listOut[0] = list;
        list.findViewById(R.id.btn_create_form).performClick();
        ShadowLooper.idleMainLooper();
        // Picks the first entry of the template list dialog that the create button opens.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_string_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        Intent next;
        // Drains leading intents that have no component, leaving the first explicit one for
        // Host.follow to start.
        while ((next = shadowOf(list).peekNextStartedActivity()) != null && next.getComponent() == null)
            shadowOf(list).getNextStartedActivity();    // the permission request a phone answers by itself
        NewSureForm form = Host.follow(list, NewSureForm.class);
        ShadowLooper.idleMainLooper();
        return form;
    }

    private static FormTableAdapter table(NewSureForm form) {
        return (FormTableAdapter) form.getTableView().getAdapter();
    }

    /**
     * The answer field holds the encoded answer the assertions compare, for example "1|2" for a
     * matrix.
     */
    private static String answer(NewSureForm form) {
        return ((EditText) form.findViewById(R.id.et_new_form_answer_txt)).getText().toString();
    }

    private static String question(NewSureForm form) {
        return ((TextView) form.findViewById(R.id.tv_new_form_question)).getText().toString();
    }

    /**
     * Idling after the click lets validation dialogs or the next question appear before the test
     * asserts.
     */
    private static void next(NewSureForm form) {
        form.findViewById(R.id.btn_new_form_next_question).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A tap on the cell's frame, as on the screen; a check box cell toggles. */
    private static void tap(NewSureForm form, int row, int col) {
        ((View) table(form).getCellView(row, col).getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a text or number cell and types into the input dialog it opens. */
    private static void type(NewSureForm form, int row, int col, String text) {
        // The cell tap opens the input dialog, which reuses the form-name field and its set
        // button.
        tap(form, row, col);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_form_name)).setText(text);
        d.findViewById(R.id.btn_set_form_name).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Asserts the dialog is showing, reads its message, then presses the positive button so the
     * next dialog lookup does not find it again.
     */
    private static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return text;
    }

    @Test
    public void fillsTablesCellByCellAndShowsThem() throws Exception {
        header();
        question("Gender?", 1);
        // Two alternatives and a zero byte; each alternative then has its code twice, a zero, a
        // jump target (0 means none) and a zero, as in TmtWriter.choice.
        i16(2); u8(0);
        i16(1); i16(1); i16(0); i16(0); i16(0); str("Male");
        i16(2); i16(2); i16(0); i16(0); i16(0); str("Female");
        tail();
        question("Fruits?", 5);
        // A multiple-choice question adds two -1 values between the count and the zero byte.
        i16(3); i16(-1); i16(-1); u8(0);
        i16(1); i16(1); i16(0); i16(0); i16(0); str("Apple");
        i16(2); i16(2); i16(0); i16(0); i16(0); str("Pear");
        i16(3); i16(3); i16(0); i16(0); i16(0); str("Plum");
        tail();
        question("Rate the brands", 9);
        // Matrix: a zero byte, the row count and rows, then the column count and columns.
        u8(0); i16(2); row(1, "Brand A"); row(2, "Brand B");
        i16(2); col(1, "Good", 0); col(2, "Bad", 0);
        tail();
        question("Your week", 13);
        u8(0); i16(2); row(1, "Mon"); row(2, "Tue");
        i16(4);
        col13(1, "Open", 0, 0, 1);
        col13(2, "Fruit", 2, -1, -1, "Apple", "Pear");
        col13(3, "Count", 5, -1, -1);
        col13(4, "Note", 4, -1, -1);
        // -1 ends the navigation rule list, which is empty here.
        i16(-1);
        tail();
        // For an information question the 16-bit value is its display seconds, zero here.
        question("Thank you", 14); i16(0); tail();
        install();
        SureFormsList[] list = new SureFormsList[1];
        NewSureForm form = startInterview(list);

        // the tablet's choice lists: single (AlternativeListController2), multiple (CheckedAlternativeAdapter)
        ListView radio = form.findViewById(R.id.lv_radio_list);
        // The second alternative yields its code, 2.
        radio.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2", answer(form));
        next(form);
        ListView checks = form.findViewById(R.id.lv_check_box_list);
        checks.getChildAt(0).findViewById(android.R.id.text1).performClick();
        checks.getChildAt(2).findViewById(android.R.id.text1).performClick();
        ShadowLooper.idleMainLooper();
        // Multiple choices are joined with spaces in tick order.
        assertEquals("1 3", answer(form));
        next(form);

        // type 9: one choice per row, a second tick in a row moves the choice
        assertEquals("Rate the brands", question(form));
        assertEquals(View.VISIBLE, form.findViewById(R.id.grid_matrix).getVisibility());
        tap(form, 0, 0);
        tap(form, 1, 0);
        tap(form, 1, 1);
        // Rows are separated by '|': row 0 keeps column 1, and row 1's tick moves from column 1 to
        // 2.
        assertEquals("1|2", answer(form));
        next(form);

        // type 13, per column type
        assertEquals("Your week", question(form));
        tap(form, 0, 0);                                     // yes/no
        tap(form, 0, 1);                                     // single choice
        ListView alts = ShadowDialog.getLatestDialog().findViewById(R.id.lv_string_list);
        alts.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2. Pear", ((TextView) table(form).getCellView(0, 1)).getText().toString());
        // The invalid text stays in the reopened dialog, so the user can correct it.
        type(form, 0, 2, "x1");                              // not a whole number: refused
        assertEquals("Please enter a whole number.", latestMessage());
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals("x1", ((EditText) retry.findViewById(R.id.et_form_name)).getText().toString());
        ((EditText) retry.findViewById(R.id.et_form_name)).setText("12");
        retry.findViewById(R.id.btn_set_form_name).performClick();
        ShadowLooper.idleMainLooper();
        type(form, 0, 3, "busy");                            // text
        // Each row lists its four cells separated by spaces; the text cell counts as 1 once
        // filled, and Tue's untouched yes/no cell reads 0 while its other cells stay blank.
        assertEquals("1 2 12 1|0   ", answer(form));

        // Open's max of 1 limits the whole column to one yes, so the next click is refused and a
        // second tap turns it off again.
        tap(form, 1, 0);                                     // a second yes where at most one is allowed
        next(form);
        assertEquals("Open: choose at most 1.", latestMessage());
        assertEquals("Your week", question(form));
        tap(form, 1, 0);

        type(form, 1, 3, "tmp");
        assertEquals("1 2 12 1|0   1", answer(form));
        // The long click targets the cell view itself, not its frame.
        table(form).getCellView(1, 3).performLongClick();   // a long click clears the cell
        ShadowLooper.idleMainLooper();
        assertEquals("", ((TextView) table(form).getCellView(1, 3)).getText().toString());
        assertEquals("1 2 12 1|0   ", answer(form));

        next(form);
        assertEquals("Thank you", question(form));
        next(form);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving finishes asynchronously, so the test waits before counting forms.
        Host.waitFor(() -> SureData.getFormsList().getForms().size() > 0);
        assertEquals(1, SureData.getFormsList().getForms().size());

        // Show lists the cells as entered
        ReflectionHelpers.callInstanceMethod(list[0], "onResume");
        ShadowLooper.idleMainLooper();
        shadowOf((ListView) list[0].findViewById(R.id.lv_forms_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        ShowSureFormList show = Host.follow(list[0], ShowSureFormList.class);
        ShadowLooper.idleMainLooper();
        StringBuilder shown = new StringBuilder();
        collect(show.findViewById(R.id.ll_scroll_list_container), shown);
        // Tabs become spaces, so the nesting indent compares as plain text.
        String s = shown.toString().replace('\t', ' ');
        assertTrue(s, s.contains("Brand A\n 1 Good\nBrand B\n 2 Bad\n"));
        // Tue shows only Open, because its other cells were left empty.
        assertTrue(s, s.contains("Mon\n 1 Open\n  Yes\n 2 Fruit\n  2 2. Pear\n 3 Count\n  12\n 4 Note\n  busy\nTue\n 1 Open\n  No\n|"));
    }

    /**
     * Depth-first walk that appends every answer text view's text followed by '|'.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v.getId() == R.id.tv_show_form_item_answer_txt) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    /** Column minimum, matrix nav rules, the exclusive column of a type 10 matrix, and its answer over two rows. */
    @Test
    public void tableRules() throws Exception {
        header();
        question("Open days", 13);
        u8(0); i16(2); row(1, "Mon"); row(2, "Tue");
        i16(2);
        // Open's min of 1 requires at least one yes in the column before moving on.
        col13(1, "Open", 0, 1, -1);
        col13(2, "Count", 5, -1, -1);
        // nav rule: Mon/Open in {0} (no) -> Mon/Count is cleared and locked
        i16(1);
        // Operator 14 is IN, as in TmtWriter's quotas, followed by a value count of 1 and the
        // value 0.
        i16(1); i16(1); u8(14); i16(0); i16(0); i16(1); i16(0);
        i16(1);
        u8(0); i16(1); i16(1); i16(2); i16(0);
        // nav rule: Mon/Count with an answer -> Tue/Count is cleared and locked
        i16(1);
        // This condition uses operator 11 with a value count of zero.
        i16(1); i16(2); u8(11); i16(0); i16(0); i16(0);
        i16(1);
        u8(0); i16(2); i16(1); i16(2); i16(0);
        // -1 ends this question's list of two navigation rules.
        i16(-1);
        tail();
        question("Media", 10);
        // Type 10 has two -1 values before the zero byte, like the multiple-choice type.
        i16(-1); i16(-1); u8(0); i16(1); row(1, "Brand A");
        i16(3); col(1, "TV", 0); col(2, "Radio", 0); col(3, "None", 4);
        tail();
        question("Seen on TV", 10);
        i16(-1); i16(-1); u8(0); i16(2); row(1, "Brand A"); row(2, "Brand B");
        i16(1); col(1, "TV", 0);
        tail();
        install();
        NewSureForm form = startInterview(new SureFormsList[1]);

        assertEquals("Open days", question(form));
        // Mon/Open starts as 0, so the first rule already locks Mon/Count; Mon/Count is empty, so
        // Tue/Count stays open.
        assertFalse(table(form).getCellView(0, 1).isEnabled());
        assertTrue(table(form).getCellView(1, 1).isEnabled());
        next(form);
        assertEquals("Open: choose at least 1.", latestMessage());
        assertEquals("Open days", question(form));

        tap(form, 0, 0);
        assertTrue(table(form).getCellView(0, 1).isEnabled());
        type(form, 0, 1, "5");
        assertEquals("1 5|0 ", answer(form));
        // Answering Mon/Count fires the second rule and locks Tue/Count.
        assertFalse(table(form).getCellView(1, 1).isEnabled());
        tap(form, 0, 0);
        // Turning Open back to no empties Mon/Count, and its answer part becomes blank.
        assertEquals("0 |0 ", answer(form));
        assertEquals("", ((TextView) table(form).getCellView(0, 1)).getText().toString());
        assertFalse(table(form).getCellView(0, 1).isEnabled());

        // Setting Open back to yes satisfies the column minimum so the interview can move on.
        tap(form, 0, 0);
        next(form);
        assertEquals("Media", question(form));
        tap(form, 0, 0);
        tap(form, 0, 1);
        assertEquals("1 2", answer(form));
        tap(form, 0, 2);                                     // the exclusive column clears the others
        assertEquals("3", answer(form));
        tap(form, 0, 0);                                     // and any other clears it
        assertEquals("1", answer(form));
        next(form);
        tap(form, 0, 0);
        tap(form, 1, 0);
        // A one-column matrix answered in both rows gives "1|1".
        assertEquals("1|1", answer(form));                   // each row's codes start right after its separator
    }

}
