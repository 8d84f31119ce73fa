package quanolin.sure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.MyDeviceAdminReceiver;

/** Kiosk self-interview (jobs 40, 63) and the loyalty API's phone check and reward (41, 42). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskTest {
    private SureFormsList list;
    private NewSureForm form;

    /** The server's options file: the settings password and research mode 4 (online kiosk), kiosk timeout 10 s. */
    private static void kioskOptions(String password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        i16(out, -30381); out.write(2); str(out, "");
        str(out, Sure.makeSecretToken(password));
        out.write(new byte[]{0, 4, 0, 0, 0, 0, 0}, 0, 7); // fillin, research, traffic, sort, export, font, tracker
        i16(out, 0); i16(out, 0); out.write(0); out.write(0); // schedule, accuracy, gps timeout, wifi
        out.write(0); out.write(10);                          // auto next, kiosk timeout
        File f = new File(Sure.getSureDir(), "options.dat");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { out.writeTo(o); }
    }

    private static void i16(ByteArrayOutputStream out, int v) { out.write(v); out.write(v >> 8); }

    private static void str(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        i16(out, b.length);
        out.write(b, 0, b.length);
    }

    private void launch() {
        Host.grantAll();
        list = Host.launch();
        Host.waitFor(SureData::isLoaded);
    }

    private void start(String name) {
        list.findViewById(R.id.btn_create_form).performClick();
        ShadowLooper.idleMainLooper();
        ListView lv = dialog().findViewById(R.id.lv_string_list);
        int pos = 0;
        while (!lv.getAdapter().getItem(pos).toString().contains(name)) pos++;
        shadowOf(lv).performItemClick(pos);
        ShadowLooper.idleMainLooper();
        form = Host.follow(list, NewSureForm.class);
    }

    private String question() {
        return ((TextView) form.findViewById(R.id.tv_new_form_question)).getText().toString();
    }

    private void answer(String a) {
        EditText in = form.findViewById(R.id.et_new_form_answer_txt);
        if (!in.isShown() || !in.isEnabled()) in = form.findViewById(R.id.et_new_form_answer_comment);
        in.setText(a);
        form.findViewById(R.id.btn_new_form_next_question).performClick();
        Host.waitFor(() -> true);
    }

    private static Dialog dialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    private static String text(Dialog d) {
        StringBuilder b = new StringBuilder();
        collect(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    private static int lockTask() {
        return ((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    /** Job 40, 63: kiosk interview in lock-task mode, timing out into a saved form and a new one; left with the password only. */
    @Test
    public void kioskInterviewTimesOutAndLeavesOnlyWithThePassword() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        kioskOptions("4321");
        new TmtWriter("Kiosk", "en").text("Name?", "").text("City?", "").plain(14, "Thanks", "").write(Sure.getSureDir(), "k.tmt");
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(MyDeviceAdminReceiver.getComponentName(RuntimeEnvironment.getApplication()));
        launch();
        // offline, so the kiosk keeps its forms (online they are sent at once)
        shadowOf((android.net.ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(Sure.getAppSettings().isResearchOnline());
        start("Kiosk");
        assertTrue(shadowOf(form).isLockTask());
        assertEquals("Name?", question());
        answer("Ann");
        assertEquals("City?", question());
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("DIALOG " + (dialog() == null ? null : text(dialog())));
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        Host.waitFor(() -> SureData.getFormsList().getForms().size() == 1 && question().equals("Name?"));
        System.out.println("Q " + question() + " forms " + SureData.getFormsList().getForms().size());
        SureFormData saved = SureData.getFormsList().getForms().get(0);
        System.out.println("status " + saved.getStatusCode() + " " + saved.getAnswer(0).getComment());
        answer("Bob");
        System.out.println("Q " + question());
        form.findViewById(R.id.tv_new_form_close).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("DIALOG " + (dialog() == null ? null : text(dialog())));
        password("1111");
        System.out.println("after wrong: finishing " + form.isFinishing() + " dialog " + (dialog() == null ? null : text(dialog())) + " lock " + shadowOf(form).isLockTask());
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("after 20s: dialog " + (dialog() == null ? null : text(dialog())));
        form.findViewById(R.id.tv_new_form_close).performClick();
        ShadowLooper.idleMainLooper();
        password("4321");
        Host.waitFor(() -> SureData.getFormsList().getForms().size() == 2);
        Host.waitFor(() -> true);
        System.out.println("after right: finishing " + form.isFinishing() + " forms " + SureData.getFormsList().getForms().size() + " lock " + shadowOf(form).isLockTask());
        for (SureFormData f : SureData.getFormsList().getForms()) System.out.println("form status " + f.getStatusCode());
    }

    /** Job 41, 42 (draft). */
    @Test
    public void loyaltyPhoneIsVerifiedAndRewarded() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        stubs.loyalty.LoyaltyServer api = new stubs.loyalty.LoyaltyServer();
        api.start("tok-1");
        try {
            new TmtWriter(new String[] {"Loyalty", "tok-1", "R7"}, "en").text("Your phone?", "DI").text("Comment?", "").flags(0x300)
                .write(Sure.getSureDir(), "l.tmt");
            launch();
            RuntimeEnvironment.getApplication().getSharedPreferences("QuanoLin SURE preferences file", Context.MODE_PRIVATE).edit()
                .putString("incust_url", api.getUrl()).commit();
            start("Loyalty");
            answer("380501112233");
            Host.waitFor(() -> dialog() != null);
            System.out.println("DIALOG1 " + (dialog() == null ? null : text(dialog())) + " pin " + api.getPincode("380501112233"));
            String pin = api.getPincode("380501112233");
            password(String.valueOf((Integer.parseInt(pin) + 1) % 10000));
            Host.waitFor(() -> dialog() != null);
            System.out.println("DIALOG2 " + (dialog() == null ? null : text(dialog())));
            ((AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            Host.waitFor(() -> dialog() != null);
            System.out.println("DIALOG3 " + (dialog() == null ? null : text(dialog())));
            password(pin);
            Host.waitFor(() -> question().equals("Comment?"));
            System.out.println("Q " + question() + " verified " + form.getFormData().isInCustVerified());
            answer("fine");
            Host.waitFor(() -> dialog() != null);
            System.out.println("DIALOG4 " + (dialog() == null ? null : text(dialog())));
            ((AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            Host.waitFor(() -> SureData.getFormsList().getForms().size() == 1);
            Host.waitFor(() -> true);
            System.out.println("DIALOG5 " + (dialog() == null ? null : text(dialog())));
            SureFormData f = SureData.getFormsList().getForms().get(0);
            System.out.println("saved " + f.getStatusCode() + " v " + f.isInCustVerified() + " r " + f.getInCustRewardId() + " checks " + api.getChecks().keySet() + " calls " + api.getCalls());
        } finally {
            api.stop();
        }
    }

    private static void password(String p) {
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.et_form_name)).setText(p);
        d.findViewById(R.id.btn_set_form_name).performClick();
        ShadowLooper.idleMainLooper();
    }
}
