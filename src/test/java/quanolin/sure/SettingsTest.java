/*
 * Robolectric tests drive the Settings screen as a user would: each test opens it from the forms
 * list's menu, taps rows by their title, answers the picker, text or confirm dialog a row opens,
 * and then checks stored preferences, row summaries, started intents or the forms list that comes
 * back. The helpers share state: open() sets list and request, and back() uses them, so back()
 * must run after open(). row() rebuilds each row view from the adapter and tags it with its
 * position, which tap() reads back. The last test first writes an options file byte by byte
 * through a shared buffer.
 */
package quanolin.sure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import quanolin.sure.activities.Settings;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.TmtFileReader;
import quanolin.sure.pro.R;
import quanolin.sure.utils.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SureFormsList list;
    /**
     * Request code of the startActivityForResult call that opened Settings; back() replays it so
     * the list takes the result as its own.
     */
    private int request;
    private PreferencesManager prefs;

    @Before
    public void settingsOfThisRun() {
        // Taken before each test, so every assertion reads the same settings object that the app
        // writes.
        prefs = Sure.getAppSettings();
    }

    /** The forms list's menu item "Settings", as a user opens it. */
    private Settings open() {
        list = Host.launch();
        // The menu is clicked only after the forms data has loaded, so the list is settled when
        // Settings opens.
        Host.waitFor(SureData::isLoaded);
        shadowOf(list).clickMenuItem(R.id.action_settings);
        // Peeking reads the request code without consuming the started intent.
        request = shadowOf(list).peekNextStartedActivityForResult().requestCode;
        return Host.follow(list, Settings.class);
    }

    /**
     * Back to the forms list: the result of the request that opened Settings (a restarted Settings
     * forwards it), then the recreation the list may post.
     */
    private SureFormsList back() {
        // RESULT_CANCELED is sent; the tests then check only whether the list was recreated, not
        // the result itself.
        shadowOf(list).callOnActivityResult(request, Activity.RESULT_CANCELED, null);
        // The short timed idle runs work the list posts with a delay; the plain idle that follows
        // drains whatever that work queued.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        // The controller is read by reflection because a recreated list is a new instance; the
        // tests compare it with list through assertNotSame.
        ActivityController<SureFormsList> c = ReflectionHelpers.getField(shadowOf(list), "controller");
        return c.get();
    }

    /** The row titled `label`, as the list shows it now. */
    private static View row(Settings s, int label) {
        ListView lv = s.findViewById(R.id.settingsListView);
        String title = s.getString(label);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, so it shows the adapter's current
            // text, for example a title after a language change.
            View v = lv.getAdapter().getView(i, null, lv);
            TextView t = v.findViewById(R.id.setting_title);
            if (t != null && title.contentEquals(t.getText())) {
                // The position is stored on the view under the list's own id, so tap() can click
                // the same row without searching again.
                v.setTag(R.id.settingsListView, i);
                return v;
            }
        }
        // A missing title fails the test at once instead of returning null.
        throw new AssertionError("no row " + title);
    }

    /** Taps the row titled `label` and returns the row's view. */
    private static View tap(Settings s, int label) {
        View v = row(s, label);
        int i = (Integer) v.getTag(R.id.settingsListView);
        ((ListView) s.findViewById(R.id.settingsListView)).performItemClick(v, i, i);
        ShadowLooper.idleMainLooper();
        return v;
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(R.id.setting_summary)).getText().toString();
    }

    /** Picks entry `index` in the open picker. */
    private static void pick(int index) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
        ShadowLooper.idleMainLooper();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the open text dialog and presses OK; returns what the field kept. */
    private static String enter(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        EditText field = d.findViewById(R.id.et_form_name);
        field.setText(text);
        // The text is read back after setText because the field may filter input: "AB-1" keeps
        // nothing and returns "", while "AB12" is kept whole.
        String kept = field.getText().toString();
        d.findViewById(R.id.btn_set_form_name).performClick();
        ShadowLooper.idleMainLooper();
        return kept;
    }

    private static boolean shows(View v, String text) {
        // Matches only exact text, then searches child views depth first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void languageRestartsSettingsAndTheListFollows() {
        Settings s = open();
        tap(s, R.string.locale_name);
        // Entry 1 in the language picker is the one saved as "ru"; yes() confirms the restart.
        pick(1);
        yes();
        assertEquals("ru", prefs.getLanguageCode());
        assertTrue(s.isFinishing());
        Settings again = Host.follow(s, Settings.class);
        // The restarted Settings must already use the new locale, which the translated row title
        // also shows.
        assertEquals("ru", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Язык", ((TextView) row(again, R.string.locale_name).findViewById(R.id.setting_title)).getText().toString());
        SureFormsList shown = back();
        assertNotSame(list, shown);
        assertTrue(shows(shown.getWindow().getDecorView(), "Все шаблоны"));
    }

    @Test
    public void displayRowsChangeTheList() {
        Settings s = open();
        tap(s, R.string.interfacetype_name);
        pick(1);
        assertEquals(1, prefs.getCurrentInterface());
        tap(s, R.string.font_size);
        ListView sizes = ShadowDialog.getLatestDialog().findViewById(R.id.lv_string_list);
        // Position 7 in the size list stores a font delta of 5.
        sizes.performItemClick(null, 7, 7);
        assertEquals(5, prefs.getFontDelta());
        tap(s, R.string.screen_orientation_name);
        pick(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.getRequestedOrientation());
        boolean std = prefs.isStdFont();
        tap(s, R.string.use_standard_font);
        assertEquals(!std, prefs.isStdFont());
        assertTrue(s.isFinishing());
        SureFormsList shown = back();
        assertNotSame(list, shown);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shown.getRequestedOrientation());
        // 56 dp converted with the list's display metrics; the cast truncates the same way the
        // stored int width is compared.
        float px56 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, shown.getResources().getDisplayMetrics());
        assertEquals((int) px56, shown.findViewById(R.id.btn_create_form).getLayoutParams().width);
    }

    @Test
    public void loginAcceptsOnlyLettersAndDigitsAndServerTakesTheProtocol() {
        Settings s = open();
        tap(s, R.string.server);
        Dialog d = ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spn_protocol)).setSelection(1);
        ((EditText) d.findViewById(R.id.et_address)).setText("survey.example.test");
        d.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://survey.example.test", prefs.getCurrentServer());
        tap(s, R.string.login);
        // A hyphen is refused, so the field keeps nothing and no login is saved.
        assertEquals("", enter("AB-1"));
        tap(s, R.string.login);
        assertEquals("AB12", enter("AB12"));
        assertEquals("AB12", prefs.getCurrentUser());
        assertEquals("AB12", summary(row(s, R.string.login)));
    }

    @Test
    public void interviewModeRows() {
        Settings s = open();
        tap(s, R.string.fillin_mode_name);
        pick(2);
        assertEquals(2, prefs.getFillinMode());
        tap(s, R.string.research_mode_name);
        pick(3);
        assertTrue(prefs.isResearchOnline());
        tap(s, R.string.auto_next);
        assertTrue(prefs.isAutoNext());
        assertEquals(s.getString(R.string.auto_next_on), summary(row(s, R.string.auto_next)));
        tap(s, R.string.auto_next);
        assertFalse(prefs.isAutoNext());
        tap(s, R.string.kiosk_timeout);
        pick(1);
        // Compared with the code array rather than a literal, so only the position matters.
        assertEquals(s.getResources().getIntArray(R.array.kiosk_timeout_codes)[1], prefs.getKioskTimeout());
    }

    @Test
    public void deviceIdIsCopiedOrSentToTheAdministrator() {
        Settings s = open();
        tap(s, R.string.device_id);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // With no admin email set, the popup offers no email item.
        assertNull(popup.getMenu().findItem(R.id.action_send_email));
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_copy));
        ClipboardManager clip = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Sure.getBuildSerial(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        prefs.setAdminEmail("admin@example.test");
        prefs.setAdminMobile("+15550100");
        tap(s, R.string.device_id);
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_send_sms));
        Intent sms = shadowOf(s).getNextStartedActivity();
        assertEquals("smsto:+15550100", sms.getDataString());
        // The SMS body carries both the device serial and the current login.
        assertTrue(sms.getStringExtra("sms_body").contains(Sure.getBuildSerial()));
        assertTrue(sms.getStringExtra("sms_body").contains(prefs.getCurrentUser()));
    }

    @Test
    public void trafficSavingAndAutoExportToggle() {
        Settings s = open();
        boolean saving = prefs.isTrafficSaving();
        tap(s, R.string.traffic_saving);
        assertEquals(!saving, prefs.isTrafficSaving());
        // The summary follows the new value: if saving was on before the tap, it now reads
        // dont_ask_to_use_wifi.
        assertEquals(s.getString(saving ? R.string.dont_ask_to_use_wifi : R.string.ask_to_use_wifi),
                summary(row(s, R.string.traffic_saving)));
        tap(s, R.string.auto_export);
        assertTrue(prefs.isAutoExport());
    }

    @Test
    public void sipAccountRows() {
        Settings s = open();
        tap(s, R.string.use_sip);
        assertTrue(prefs.isUseSip());
        tap(s, R.string.sip_login);
        enter("alice");
        tap(s, R.string.sip_domain);
        enter("sip.example.test");
        assertEquals("alice", prefs.getSipLogin());
        assertEquals("sip.example.test", summary(row(s, R.string.sip_domain)));
    }

    @Test
    public void trackerChangeSurvivesARestartAndRestartsTheTracker() {
        Settings s = open();
        tap(s, R.string.tracker_enabled);
        assertTrue(prefs.isTrackerEnabled());
        tap(s, R.string.tracker_schedule);
        pick(0);
        assertEquals(s.getResources().getIntArray(R.array.tracker_schedule_codes)[0], prefs.getTrackerSchedule());
        tap(s, R.string.locale_name);
        pick(1);
        yes();
        Host.follow(s, Settings.class);
        // The static flag survives the Settings restart and asks for the tracker to be restarted.
        assertTrue(Settings.isRestartTracker());
    }

    @Test
    public void contactAdministrator() {
        prefs.setAdminName("Ann Admin");
        prefs.setAdminEmail("admin@example.test");
        prefs.setAdminMobile("+15550100");
        Settings s = open();
        assertEquals("Ann Admin", summary(row(s, R.string.contact_admin)));
        tap(s, R.string.contact_admin);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Ann Admin", ((TextView) d.findViewById(R.id.tv_admin_name)).getText().toString());
        d.findViewById(R.id.btn_admin_email).performClick();
        // The email intent travels inside a chooser's EXTRA_INTENT, so it is unwrapped before its
        // recipients are checked.
        Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"admin@example.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /**
     * JUnit 4 creates a new test instance for each test, so this buffer starts empty every time.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Little-endian 16 bits, low byte first; OutputStream.write keeps only the low 8 bits, so
     * i16(300) writes 44 then 1.
     */
    private void i16(int v) { out.write(v); out.write(v >> 8); }

    private void str(String t) {
        byte[] b = t.getBytes(StandardCharsets.UTF_8);
        // The length prefix counts UTF-8 bytes, not characters.
        i16(b.length);
        out.write(b, 0, b.length);
    }

    /** The server's options file: a password, fill-in mode 2 (locks the row), auto next left unset. */
    private File optionsFile(String password) throws Exception {
        i16(-30381); out.write(2); str("");
        // The file holds a token made from the password, never the password itself.
        str(Sure.makeSecretToken(password));
        out.write(new byte[]{2, 0, 2, 0, 0, 0, 0}, 0, 7); // fillin, research, traffic, sort, export, font, tracker
        i16(0); i16(0); out.write(0); out.write(0);      // schedule, accuracy, gps timeout, wifi
        out.write(0); out.write(0);                      // auto next, kiosk timeout
        File f = new File(Sure.getSureDir(), "options.dat");
        // FileOutputStream fails when the folder is missing, so it is created first.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { out.writeTo(o); }
        return f;
    }

    @Test
    public void lockedRowsAskOnceForThePasswordFromTheOptionsFile() throws Exception {
        File options = optionsFile("4321");
        Settings s = open();
        assertEquals(1, prefs.getFillinMode());
        // Auto next is unset in the file, so its row toggles without a password.
        tap(s, R.string.auto_next);
        assertTrue(prefs.isAutoNext());
        tap(s, R.string.fillin_mode_name);
        enter("1111");
        // A wrong password leaves the row locked and shows wrong_password in the dialog's message.
        assertEquals(s.getString(R.string.wrong_password), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        tap(s, R.string.screen_orientation_name);
        // The password is accepted with surrounding spaces, and the orientation picker opens right
        // after it.
        enter(" 4321 ");
        pick(2);
        assertEquals(2, prefs.getScreenOrientation());
        // Once unlocked, the locked rows open their pickers with no new password prompt.
        tap(s, R.string.fillin_mode_name);
        pick(0);
        assertEquals(0, prefs.getFillinMode());
        // Reading the same options file again must not overwrite the mode the user picked.
        TmtFileReader.readOptionsFile(options); // the same file again leaves the user's change
        assertEquals(0, prefs.getFillinMode());
        boolean saving = prefs.isTrafficSaving();
        tap(s, R.string.traffic_saving);
        assertEquals(!saving, prefs.isTrafficSaving());
    }
}
