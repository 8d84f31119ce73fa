package quanolin.sure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static quanolin.sure.Host.dialog;
import static quanolin.sure.Host.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.MyDeviceAdminReceiver;

import stubs.loyalty.LoyaltyServer;

/**
 * Kiosk self-interview and the loyalty API's phone check and reward. Native
 * graphics: the kiosk's round dialogs fit their text by measuring it, as a phone does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskTest {
    private SureFormsList list;
    private NewSureForm form;

    /** The server's options file: the settings password and research mode 4 (online kiosk), kiosk timeout 10 s. */
    private static void kioskOptions(String password) throws Exception {
        byte[] options = TmtWriter.bytes().i16(-30381).u8(2).str("")
            .str(Sure.makeSecretToken(password))
            .u8(0).u8(4).u8(0).u8(0).u8(0).u8(0).u8(0)  // fillin, research, traffic, sort, export, font, tracker
            .i16(0).i16(0).u8(0).u8(0)                  // schedule, accuracy, gps timeout, wifi
            .u8(0).u8(10)                               // auto next, kiosk timeout
            .toByteArray();
        File f = new File(Sure.getSureDir(), "options.dat");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(options); }
    }

    private void launch() {
        Host.grantAll();
        list = Host.launch();
        Host.waitFor(SureData::isLoaded);
    }

    private void start(String name) {
        form = Host.create(list, name);
    }

    private String question() {
        return Host.question(form);
    }

    private void answer(String a) {
        Host.answer(form, a);
    }

    /** Types into the open text dialog (password, SMS code) and presses OK. */
    private static void enter(String text) {
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.et_form_name)).setText(text);
        d.findViewById(R.id.btn_set_form_name).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a dialog that is not a progress note ("…"), as the user sees it after a request. */
    private static String awaitDialog() {
        Host.waitFor(() -> dialog() != null && !text(dialog()).contains("\u2026"));
        assertNotNull("no dialog", dialog());
        return text(dialog());
    }

    /** The kiosk's inactivity timeout from the options file runs out; "still there?" shows its own countdown. */
    private void idleUntilStillThere() {
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(dialog() != null && text(dialog()).startsWith(form.getString(R.string.still_there)));
    }

    /**
     * Research mode "online kiosk" from the server's options file on a device-owned
     * phone; the interview runs locked, times out into a saved form (status 3) and a new one, and is
     * left only with the settings password (a wrong one is refused and the form goes on).
     */
    @Test
    public void kioskInterviewTimesOutAndIsLeftOnlyWithThePassword() throws Exception {
        kioskOptions("4321");
        new TmtWriter("Kiosk", "en").text("Name?", "").text("City?", "").plain(14, "Thanks", "").write(Sure.getSureDir(), "k.tmt");
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(MyDeviceAdminReceiver.getComponentName(app));
        launch();
        // offline, so the kiosk keeps its forms (online they are sent at once)
        shadowOf((android.net.ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("Kiosk");
        assertTrue(shadowOf(form).isLockTask());
        assertArrayEquals(new String[] {app.getPackageName()}, dpm.getLockTaskPackages(MyDeviceAdminReceiver.getComponentName(app)));
        assertTrue((form.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        answer("Ann");
        assertEquals("City?", question());
        idleUntilStillThere();
        Host.waitFor(() -> SureData.getFormsList().getForms().size() == 1 && question().equals("Name?"));
        SureFormData timedOut = SureData.getFormsList().getForms().get(0);
        assertEquals(3, timedOut.getStatusCode());
        assertEquals("Ann", timedOut.getAnswer(0).getComment());
        assertNotSame(timedOut, form.getFormData());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));     // the screen is turned back on
        ShadowLooper.idleMainLooper();
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake != null && shadowOf(wake).getTimesHeld() == 1 && !wake.isHeld());

        answer("Bob");
        form.findViewById(R.id.tv_new_form_close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(text(dialog()).contains(form.getString(R.string.enter_kiosk_password)));
        enter("1111");
        assertFalse(form.isFinishing());
        assertTrue(shadowOf(form).isLockTask());
        idleUntilStillThere();                                      // the refused password left the timer running
        dialog().findViewById(R.id.layout).performClick();          // "yes, still here"
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.tv_new_form_close).performClick();
        ShadowLooper.idleMainLooper();
        enter("4321");
        Host.waitFor(form::isFinishing);
        assertFalse(shadowOf(form).isLockTask());
        SureFormData left = SureData.getFormsList().getDeletedForms().get(0);   // 19 = status 3 with flag 16
        assertEquals(19, left.getStatusCode());
        assertEquals("Bob", left.getAnswer(0).getComment());
    }

    /** A completed kiosk form shows the "thank you" circle, which leads to the next form by itself. */
    @Test
    public void completedKioskFormThanksAndStartsTheNext() throws Exception {
        kioskOptions("4321");
        new TmtWriter("Kiosk", "en").text("Name?", "").plain(14, "Thanks", "").write(Sure.getSureDir(), "k.tmt");
        launch();
        shadowOf((android.net.ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("Kiosk");
        answer("Ann");
        assertEquals("Thanks", question());
        form.findViewById(R.id.btn_new_form_next_question).performClick();
        Host.waitFor(() -> dialog() != null && text(dialog()).startsWith(form.getString(R.string.kiosk_finish)));
        assertEquals(1, SureData.getFormsList().getForms().size());
        assertTrue(SureData.getFormsList().getForms().get(0).isCompleted());
        Host.waitFor(() -> dialog() == null && question().equals("Name?"));
        assertEquals("Name?", question());
        assertEquals(1, Sure.getAppSettings().getKioskCounter());
        assertTrue(shadowOf(form).isLockTask() && !form.isFinishing());
    }

    /** The loyalty API stand-in, and the app pointed at it through its setting. */
    private LoyaltyServer loyalty(String token) throws Exception {
        LoyaltyServer api = new LoyaltyServer();
        api.start(token);
        launch();
        RuntimeEnvironment.getApplication().getSharedPreferences("QuanoLin SURE preferences file", Context.MODE_PRIVATE).edit()
            .putString("incust_url", api.getUrl()).commit();
        return api;
    }

    /** The loyalty template (token tok-1, reward R7): the phone (flags D+I) and a comment; header flags as TmtWriter's. */
    private static void loyaltyTemplate(int flags) throws Exception {
        new TmtWriter(new String[] {"Loyalty", "tok-1", "R7"}, "en").text("Your phone?", "DI").text("Comment?", "").flags(flags)
            .write(Sure.getSureDir(), "l.tmt");
    }

    /** The customer's phone (open text, flags D+I) is checked with the SMS code the API sent; a wrong code is refused. */
    @Test
    public void loyaltyPhoneIsVerifiedWithTheSmsCode() throws Exception {
        loyaltyTemplate(0x100);
        LoyaltyServer api = loyalty("tok-1");
        try {
            start("Loyalty");
            answer("380501112233");
            assertTrue(awaitDialog().contains(form.getString(R.string.incust_sms_code)));
            String pin = api.getPincode("380501112233");
            enter(String.valueOf((Integer.parseInt(pin) + 1) % 10000));
            assertTrue(awaitDialog().startsWith(form.getString(R.string.wrong_sms_code) + ": Wrong code"));
            assertEquals("Your phone?", question());
            press(DialogInterface.BUTTON_POSITIVE);                   // retry
            assertTrue(awaitDialog().contains(form.getString(R.string.incust_sms_code)));
            enter(pin);
            Host.waitFor(() -> question().equals("Comment?"));
            assertEquals("Comment?", question());
            assertTrue(form.getFormData().isInCustVerified());
        } finally {
            api.stop();
        }
    }

    /** A reward template gives the reward once the form is done; the check id lands in the saved form. */
    @Test
    public void loyaltyRewardCheckIdIsSaved() throws Exception {
        loyaltyTemplate(0x200);
        LoyaltyServer api = loyalty("tok-1");
        try {
            start("Loyalty");
            answer("380501112233");
            answer("fine");
            String shown = awaitDialog();
            assertEquals(1, api.getChecks().size());
            String id = api.getChecks().keySet().iterator().next();
            assertTrue(shown.startsWith(form.getString(R.string.reward_provided) + ":\n" + id));
            assertEquals("380501112233", api.getChecks().get(id).get("id").getAsString());
            assertEquals("R7", api.getChecks().get(id).getAsJsonArray("check_items").get(0).getAsJsonObject().get("code").getAsString());
            press(DialogInterface.BUTTON_POSITIVE);
            Host.waitFor(() -> SureData.getFormsList().getForms().size() == 1);
            SureFormData saved = SureData.getFormsList().getForms().get(0);
            assertEquals(id, saved.getInCustRewardId());
            assertEquals("380501112233", saved.getInCustRewardPhone());
            assertEquals(2, saved.getInCustRewarded());
            assertTrue(saved.isCompleted());
        } finally {
            api.stop();
        }
    }

    /** The reward's error path: the API refuses the template's token; the reward can be skipped and the form is saved unrewarded. */
    @Test
    public void refusedRewardCanBeSkipped() throws Exception {
        new TmtWriter(new String[] {"Loyalty", "old-token", "R7"}, "en").text("Your phone?", "DI").flags(0x200)
            .write(Sure.getSureDir(), "l.tmt");
        LoyaltyServer api = loyalty("tok-1");
        try {
            start("Loyalty");
            answer("380501112233");
            assertTrue(awaitDialog().startsWith(form.getString(R.string.error_get_reward) + ":\nUnauthorized"));
            press(DialogInterface.BUTTON_NEUTRAL);                    // skip the reward
            Host.waitFor(() -> SureData.getFormsList().getForms().size() == 1);
            SureFormData saved = SureData.getFormsList().getForms().get(0);
            assertEquals(1, saved.getInCustRewarded());                // 1 = not rewarded, 2 = rewarded
            assertNull(saved.getInCustRewardId());
            assertTrue(api.getChecks().isEmpty());
        } finally {
            api.stop();
        }
    }
}
