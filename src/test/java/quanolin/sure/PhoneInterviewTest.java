package quanolin.sure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanolin.sure.Host.dialog;
import static quanolin.sure.Host.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.utils.SipRegistrar;
import quanolin.sure.pro.R;

/** Phone interviews: number choice, SIM and SIP calls with their recordings, dropped calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Microphone.class)
public class PhoneInterviewTest {
    private static final int CATI = 0x1000, PHONE = 0x20;
    private SureFormsList list;
    private NewSureForm form;

    @Before
    public void phone() {
        Host.grantAll();
        Host.sharedStorage();
        shadowOf(telephony()).setLine1Number("+4930123456");
    }

    private static TelephonyManager telephony() {
        return Sure.getAppInstance().getSystemService(TelephonyManager.class);
    }

    /** Three questions; groups North (Anna, Bert) and South (Carl); +4999999 on the stop list. */
    private static TmtWriter template(int flags) {
        return new TmtWriter("Calls", "en").flags(flags)
            .text("Intro", "").text("Talk", "").text("End", "")
            .phones(2, "North", "Anna=+4911111", "Bert=+4922222")
            .phones(3, "South", "Carl=+4933333")
            .phones(1, null, "Stop=+4999999");
    }

    /** The server's common file: one no-call reason (type 3), code 41. */
    private static void reasons() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] name = "Wrong number".getBytes(StandardCharsets.UTF_8);
        o.write(new byte[] {0x50, (byte) 0x89, 4, 0, 0, 0, 0, 0, 0, 0, 41, 0, 3, (byte) name.length, 0});
        o.write(name);
        o.write(new byte[] {0, 0});
        try (FileOutputStream f = new FileOutputStream(new File(Sure.getSureDir(), "common.dat"))) { o.writeTo(f); }
    }

    /** Starts the app and a new interview on the template from the create button. */
    private void start(TmtWriter t) throws Exception {
        t.write(Sure.getSureDir(), "calls.tmt");
        reasons();
        list = Host.launch();
        form = Host.create(list, "");
        ShadowLooper.idleMainLooper();
    }

    private static String row(ListView lv, int i) {
        return ((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString();
    }

    /** The rows of the list dialog on top, as shown. */
    private static String rows() {
        ListView lv = dialog().findViewById(R.id.lv_string_list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) b.append(row(lv, i)).append('|');
        return b.toString();
    }

    /** Taps the row of the list dialog on top that shows s. */
    private static void pick(String s) {
        ListView lv = dialog().findViewById(R.id.lv_string_list);
        int pos = 0;
        while (!row(lv, pos).contains(s)) pos++;
        shadowOf(lv).performItemClick(pos);
        Host.waitFor(Host::noTaskRunning);
    }

    private void next() {
        Host.next(form);
    }

    /** Types the number (after the fixed "+") into the phone dialog and confirms it. */
    private static void type(String digits) {
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.et_form_name)).setText(digits);
        d.findViewById(R.id.btn_set_form_name).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void button(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        Host.waitFor(Host::noTaskRunning);
    }

    /** The number the dialer was asked to call last, or null. */
    private String dialled() {
        Intent i, last = null;
        while ((i = shadowOf(form).getNextStartedActivity()) != null)
            if (Intent.ACTION_CALL.equals(i.getAction())) last = i;
        return last == null ? null : last.getData().getSchemeSpecificPart();
    }

    /** The line goes off-hook (the callee answers), then idle (the call is dropped). */
    private static void answeredAndDropped() {
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
    }

    private static SureFormData lastForm() {
        return SureData.getFormsList().getForm(SureData.getFormsList().getFormsCount() - 1);
    }

    // ---- jobs ----

    /** Groups first (setting), a stop-listed number typed by hand is refused, then a number from a group is called. */
    @Test
    public void numberIsChosenFromAGroupAndAStopListedOneRefused() throws Exception {
        Sure.getAppSettings().setShowAllPhones(1);
        start(template(CATI | PHONE));
        assertEquals("Enter the phone number manually|North|South|", rows());
        pick("manually");
        type("4999999");
        assertTrue(text(dialog()).contains("already been used.: +4999999"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("4999999", ((EditText) dialog().findViewById(R.id.et_form_name)).getText().toString());
        assertEquals(null, dialled());
        dialog().findViewById(R.id.btn_cancel_set_form_name).performClick();   // back to the groups
        ShadowLooper.idleMainLooper();
        pick("North");
        assertEquals("Enter the phone number manually|+4911111 Anna|+4922222 Bert|", rows());
        pick("Bert");
        assertEquals("+4922222", dialled());
        assertTrue(text(dialog()).contains("Calling…+4922222 Bert"));
    }

    /** The SIM call is recorded from dialling on; answers while off-hook are flagged; idle attaches the recording. */
    @Test
    public void simCallIsRecordedAndSavedWithTheForm() throws Exception {
        start(template(CATI));
        assertEquals("+4911111 Anna|+4922222 Bert|+4933333 Carl|", rows());
        pick("Anna");
        assertEquals("+4911111", dialled());
        assertEquals("+4911111", form.getFormData().getCallPhoneNumber());
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(null, dialog());                                    // "Calling…" closes when the callee answers
        ImageView icon = form.findViewById(R.id.tv_new_form_phone_icon);
        assertEquals(R.drawable.phone2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        next();                                                           // answered during the call
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.phone, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(text(dialog()).startsWith("The call was disconnected.\n+4911111 Anna\n"));
        button(DialogInterface.BUTTON_NEGATIVE);                          // continue without a call
        assertTrue(text(dialog()).startsWith("Continue without a call?"));
        button(DialogInterface.BUTTON_POSITIVE);
        next();
        next();
        assertTrue(text(dialog()).contains("The form is saved."));
        SureFormData saved = lastForm();
        assertEquals("+4911111", saved.getCallPhoneNumber());
        assertEquals(1, saved.getMediaList().size());
        File audio = new File(saved.getMediaList().get(0).getFileName());
        assertEquals(new File(Sure.getAudioDir()), audio.getParentFile());
        assertTrue(audio.getName(), audio.getName().matches("Call_DEMO_0001_\\+4911111_\\d{14}\\.3gp") && audio.length() > 0);
        assertEquals(2, saved.getAnswer(0).getAnswerFlags() & 3);       // call connected
        assertEquals(1, saved.getAnswer(1).getAnswerFlags() & 3);
    }

    /** With the SIP rows set the call goes over SIP; the far end hangs up and the WAV is attached; redial calls again. */
    @Test
    public void sipCallIsRecordedToAWavAndRedialled() throws Exception {
        Sure.getAppSettings().setUseSip(true);
        Sure.getAppSettings().setSipLogin("alice");
        Sure.getAppSettings().setSipPassword("secret");
        Sure.getAppSettings().setSipDomain("sip.example.test");
        start(template(CATI));
        pick("Bert");
        assertEquals(null, dialled());                                   // not the SIM dialer
        Host.waitFor(SipRegistrar::isRecording);
        assertTrue(SipRegistrar.isRecording());
        org.linphone.core.Call call = org.robolectric.util.ReflectionHelpers.getField(
            org.robolectric.util.ReflectionHelpers.getStaticField(SipRegistrar.class, "instance"), "currentCall");
        assertEquals("sip:+4922222@sip.example.test", org.robolectric.util.ReflectionHelpers.getField(call, "remoteAddress"));
        call.terminate();                                                 // the callee hangs up
        Host.waitFor(() -> dialog() != null && text(dialog()).contains("disconnected"));
        assertTrue(text(dialog()).startsWith("The call was disconnected.\n+4922222 Bert\n"));
        File wav = new File(form.getFormData().getMediaList().get(0).getFileName());
        assertTrue(wav.getName(), wav.getName().matches("Call_DEMO_0001_\\+4922222_\\d{14}\\.wav"));
        byte[] head = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(wav)) { assertEquals(4, in.read(head)); }
        assertEquals("RIFF", new String(head, StandardCharsets.US_ASCII));
        button(DialogInterface.BUTTON_POSITIVE);                          // redial
        Host.waitFor(SipRegistrar::isRecording);
        assertTrue(SipRegistrar.isRecording());
        assertEquals(2, form.getFormData().getCallCount());
    }

    /** A dropped call is redialled, the second drop is closed with a status chosen from the reasons. */
    @Test
    public void droppedCallIsRedialledThenClosedWithAStatus() throws Exception {
        start(template(CATI));
        pick("Carl");
        assertEquals("+4933333", dialled());
        answeredAndDropped();
        button(DialogInterface.BUTTON_POSITIVE);                          // redial
        assertEquals("+4933333", dialled());
        answeredAndDropped();
        button(DialogInterface.BUTTON_NEUTRAL);                           // close with status
        assertTrue(text(dialog()).contains("Wrong number"));
        pick("Wrong number");
        Host.waitFor(form::isFinishing);
        assertTrue(form.isFinishing());
        SureFormData saved = lastForm();
        assertEquals(7, saved.getStatusCode());
        assertEquals(41, saved.getReasonCode());
        assertEquals("+4933333", saved.getCallPhoneNumber());
        assertEquals(2, saved.getCallCount());
        assertEquals(2, saved.getMediaList().size());
        assertTrue(form.getFormData().getTemplate().findPhone("+4933333").isInUse());
    }

    // ---- rules the jobs rest on ----

    /** A cancelled call deletes its recording; a used number is then hidden, refused from the list and refused when typed. */
    @Test
    public void usedNumberIsRefusedWhenTheTemplateDoesNotAllowRedial() throws Exception {
        start(template(CATI | PHONE));
        pick("Anna");
        assertEquals("+4911111", dialled());
        dialog().findViewById(android.R.id.button2).performClick();       // cancel "Calling…"
        Host.waitFor(Host::noTaskRunning);
        assertEquals(0, new File(Sure.getAudioDir()).list((d, n) -> n.startsWith("Call_")).length);
        button(DialogInterface.BUTTON_NEUTRAL);
        pick("Wrong number");
        Host.waitFor(form::isFinishing);

        form = Host.create(list, "");
        ShadowLooper.idleMainLooper();
        assertEquals("Enter the phone number manually|+4922222 Bert|+4933333 Carl|", rows());
        ((android.widget.CheckBox) dialog().findViewById(R.id.bt_show_used)).setChecked(true);
        pick("Anna");
        assertEquals("This phone number has already been used.: +4911111\nOK\n", text(dialog()));
        button(DialogInterface.BUTTON_POSITIVE);                          // back to the list
        pick("manually");
        type("4911111");
        assertTrue(text(dialog()).startsWith("This phone number has already been used.: +4911111"));
        button(DialogInterface.BUTTON_POSITIVE);
        type("4933333");
        assertEquals("+4933333", dialled());
    }

    /** "Continue without a call" only inside a self-fill interval; leaving it without a call forces a redial. */
    @Test
    public void selfFillIntervalGatesGoingOnWithoutACall() throws Exception {
        start(template(CATI).selfFill(1, 1));
        pick("Anna");
        answeredAndDropped();
        assertFalse(text(dialog()).contains("Continue without a call"));  // page 0 needs the call
        button(DialogInterface.BUTTON_POSITIVE);
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        next();
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertTrue(text(dialog()).contains("Continue without a call"));
        button(DialogInterface.BUTTON_NEGATIVE);
        button(DialogInterface.BUTTON_POSITIVE);
        dialled();
        next();                                                           // page 2 lies outside the interval
        assertTrue(text(dialog()).startsWith("Redial\n+4911111 Anna"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("+4911111", dialled());
    }

    /** A phone interview without numbers and without manual input ends at once. */
    @Test
    public void noPhonesLeftEndsTheForm() throws Exception {
        start(new TmtWriter("Calls", "en").flags(CATI).text("Intro", "").phones(1, null, "Stop=+4999999"));
        assertEquals("No phone numbers left.\nOK\n", text(dialog()));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    /** A failed SIP registration makes the call fail at once with the disconnected dialog. */
    @Test
    public void sipCallWithoutARegisteredAccountFails() throws Exception {
        Sure.getAppSettings().setUseSip(true);
        Sure.getAppSettings().setSipLogin("alice");
        start(template(CATI));
        pick("Anna");
        Host.waitFor(() -> dialog() != null && text(dialog()).contains("disconnected"));
        assertTrue(text(dialog()).startsWith("The call was disconnected."));
        assertFalse(SipRegistrar.isRecording());
        assertEquals(0, form.getFormData().getMediaList() == null ? 0 : form.getFormData().getMediaList().size());
    }
}
