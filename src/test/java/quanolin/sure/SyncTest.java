package quanolin.sure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.Settings;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.ByteDataFormatHelper;
import quanolin.sure.utils.TaskDialog;
import stubs.server.SurveyServer;

/** Synchronisation with the survey server stand-in (stubs/stubs/server), driven from the forms list. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final SurveyServer server = new SurveyServer();
    private File served;
    private String address;

    @After
    public void stop() {
        Host.waitFor(() -> TaskDialog.create(false, false, null) != null);  // no task left running
        server.stop();
    }

    /** The demo template renamed, with the given (flags, url) attachments. */
    private static byte[] template(String name, Object... attachments) throws Exception {
        byte[] demo = Files.readAllBytes(new File("src/main/res/raw/demo_en.tmt").toPath());
        int nameEnd = 8 + (demo[6] & 0xFF | (demo[7] & 0xFF) << 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(demo, 0, 6);
        str(out, name);
        out.write(demo, nameEnd, demo.length - 12 - nameEnd);
        for (int i = 0; i < attachments.length; i += 2) {
            int flags = (Integer) attachments[i];
            out.write(flags);
            out.write(flags >> 8);
            str(out, (String) attachments[i + 1]);
        }
        out.write(demo, demo.length - 12, 12);
        return out.toByteArray();
    }

    private static void str(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length);
        out.write(b.length >> 8);
        out.write(b, 0, b.length);
    }

    private File serve(String name, byte[] bytes) throws Exception {
        File file = new File(served, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Starts the stand-in for USER1 with the app's device id as password, serving two templates. */
    private SureFormsList start(String password) throws Exception {
        served = dir.newFolder("server");
        serve("alpha.tmt", template("Alpha"));
        serve("beta.tmt", template("Beta"));
        Host.grantAll();
        SureFormsList list = Host.launch();
        address = "127.0.0.1:" + server.start(served, "USER1", password == null ? Sure.getAppUserId() : password);
        return list;
    }

    private static String text(Dialog d) {
        return text(d.getWindow().getDecorView());
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Settings from the forms list's menu: the server address and the login typed into their rows. */
    private void setServerAndLogin(SureFormsList list, String login) {
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Settings settings = Host.follow(list, Settings.class);
        clickRow(settings, R.string.server);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_address)).setText(address);
        d.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        clickRow(settings, R.string.login);
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_form_name)).setText(login);
        d.findViewById(R.id.btn_set_form_name).performClick();
        ShadowLooper.idleMainLooper();
        settings.finish();
        ShadowLooper.idleMainLooper();
    }

    private static void clickRow(Settings settings, int label) {
        ListView rows = settings.findViewById(R.id.settingsListView);
        String wanted = settings.getString(label);
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (text(row).startsWith(wanted + "\n")) {
                rows.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + wanted);
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    /** The import/export button, a yes to the upload question when forms wait, and the dialog it ends with. */
    private String sync(SureFormsList list) {
        Dialog before = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.btn_import_export).performClick();
        ShadowLooper.idleMainLooper();
        Dialog ask = ShadowDialog.getLatestDialog();
        if (ask != before && ask.isShowing() && text(ask).contains(list.getString(R.string.import_export_msg)))
            ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return result(ask);
    }

    /** Waits for the message that ends a task: a dialog shown after `before` that is not the progress one. */
    private static String result(Dialog before) {
        Host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && d.isShowing() && !(d instanceof ProgressDialog) && !text(d).isEmpty();
        });
        return text(ShadowDialog.getLatestDialog());
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills the first template's form through the interview: Male, apples and cherries, 42, "fine". */
    private static void fillForm(SureFormsList list) {
        list.findViewById(R.id.btn_create_form).performClick();
        ShadowLooper.idleMainLooper();
        Dialog chooser = ShadowDialog.getLatestDialog();
        shadowOf((ListView) chooser.findViewById(R.id.lv_string_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        NewSureForm form = Host.follow(list, NewSureForm.class);
        for (String answer : new String[] {"1", "1 3", "42", "fine", ""}) {
            EditText input = form.findViewById(R.id.et_new_form_answer_txt);
            ((EditText) (input.isShown() ? input : form.findViewById(R.id.et_new_form_answer_comment))).setText(answer);
            form.findViewById(R.id.btn_new_form_next_question).performClick();
            ShadowLooper.idleMainLooper();
        }
        result(chooser);                                     // "the form is saved"
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue("the interview did not end", form.isFinishing());
    }

    @Test
    public void newUserSyncsTemplatesAndSendsFilledForm() throws Exception {
        SureFormsList list = start(null);
        setServerAndLogin(list, "USER1");
        String msg = sync(list);
        assertTrue(msg, msg.contains(String.format(Sure.getStringRes(R.string.received_x_templates), 2)));
        assertEquals(Arrays.asList("Alpha", "Beta"), SureData.getTemplates().getNames());
        press(DialogInterface.BUTTON_POSITIVE);

        fillForm(list);
        byte[] photo = new byte[600000];                     // sent in parts, with media
        new java.util.Random(3).nextBytes(photo);
        Files.write(new File(Sure.getPhotoDir(), "Photo_USER1_0001_1_20260101120000.jpg").toPath(), photo);
        msg = sync(list);
        assertTrue(msg, msg.contains(String.format(Sure.getStringRes(R.string.sent_all), 1)));
        assertEquals(0, SureData.getFormsList().getFormsCount());
        File[] arr = server.getInbox().listFiles((d, name) -> name.matches("Alpha_\\d{14}_USER1_1-1\\.arr"));
        assertEquals(1, arr.length);
        assertTrue(server.getCalls().containsAll(Arrays.asList("ConnectStart", "PostFile", "PostFileInfo", "PostFilePart", "Import", "ConnectFinish")));
        assertTrue(Arrays.equals(photo, Files.readAllBytes(new File(server.getInbox(), "Photo_USER1_0001_1_20260101120000.jpg").toPath())));

        // the form reads back from the results file with the answers entered
        ByteDataFormatHelper in = new ByteDataFormatHelper(new DataInputStream(new FileInputStream(arr[0])));
        in.setCodepage(65001);
        assertEquals(Arrays.toString(new byte[] {0x46, (byte) 0x89, 0x13, 0}), Arrays.toString(in.readBytes(4)));
        in.readString();
        assertEquals("Alpha", in.readString());
        in.readShort();
        assertEquals(5, in.readShort());
        in.readBytes(16 + 4);
        for (int i = 0; i < 7; i++) in.readString();
        assertEquals("USER1", in.readString());
        in.readString();
        in.readString();
        in.readBytes(4 * 8 + 1);
        assertEquals(0, in.readByte());                      // status: OK
        in.readByte();
        in.readString();
        in.readBytes(2 + 3);
        in.readString();
        in.readBytes(2);
        in.readString();
        in.readInt();
        for (int i = 0; i < 3; i++) in.readString();
        in.readBytes(3);
        in.readString();
        in.readByte();
        in.readString();
        in.readByte();
        in.readString();
        assertEquals(1, in.readShort());                     // gender: Male
        assertEquals((byte) 0xA0, in.readByte());            // fruits: codes 1 and 3
        assertEquals(42f, Float.intBitsToFloat(in.readInt()), 0);
        assertEquals(1, in.readByte());                      // comment given
        in.readByte();                                       // saved flags
        assertEquals(3, in.readShort());                     // text record of question 4
        in.readBytes(6);
        assertEquals("fine", in.readString());
    }

    @Test
    public void wrongLoginAndNoServerShowTheirErrors() throws Exception {
        SureFormsList list = start("not-this-device");
        Sure.getAppSettings().setCurrentServer("http://" + address);
        Sure.getAppSettings().setCurrentUser("USER1");
        String msg = sync(list);
        assertTrue(msg, msg.contains(Sure.getStringRes(R.string.err_loginorpassword)));
        assertEquals(0, SureData.getTemplates().getCount());
        press(DialogInterface.BUTTON_NEGATIVE);              // no "contact the administrator"

        server.stop();                                       // no server: the address is shown
        msg = sync(list);
        assertTrue(msg, msg.contains("http://" + address) && !msg.contains("%1$s"));
    }

    private void pointAppAtServer() {
        Sure.getAppSettings().setCurrentServer("http://" + address);
        Sure.getAppSettings().setCurrentUser("USER1");
    }

    private File attachment(String template, String name) {
        return new File(Sure.getAttachDir() + template + "/" + name);
    }

    @Test
    public void downloadsAttachmentsOverSyncServiceHttpAndFtp() throws Exception {
        SureFormsList list = start(null);
        byte[] video = new byte[10010000];                   // a partial file this large resumes 4 KiB before its end
        new java.util.Random(8).nextBytes(video);
        FakeFtpServer ftp = new FakeFtpServer();
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("ftpuser", "ftppw", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        FileEntry map = new FileEntry("/files/map.jpg");
        map.setContents("map bytes".getBytes(StandardCharsets.UTF_8));
        files.add(map);
        ftp.setFileSystem(files);
        ftp.start();
        try {
            byte[] manual = new byte[300000];                // more than one 256 KiB part
            new java.util.Random(7).nextBytes(manual);
            serve("attach/Gamma/manual.pdf", manual);
            serve("attach/Gamma/leaflet.txt", "leaflet bytes".getBytes(StandardCharsets.UTF_8));
            serve("gamma.tmt", template("Gamma", 1, "manual.pdf", 0, "http://" + address + "/attach/Gamma/leaflet.txt",
                    0, "ftp://ftpuser:ftppw@127.0.0.1:" + ftp.getServerControlPort() + "/files/map.jpg", 1, "video.mp4"));
            serve("attach/Gamma/video.mp4", video);
            File part = attachment("Gamma", "video.mp4.part");   // an earlier download broke off near the end
            part.getParentFile().mkdirs();
            Files.write(part.toPath(), Arrays.copyOf(video, 10005000));
            pointAppAtServer();
            sync(list);
            press(DialogInterface.BUTTON_POSITIVE);          // the sync's result
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(text(offer).contains(Sure.getStringRes(R.string.some_requires_download)));
            press(DialogInterface.BUTTON_POSITIVE);
            String msg = result(offer);
            assertTrue(msg, msg.contains(Sure.getStringRes(R.string.all_attachments_downloaded)));
        } finally {
            ftp.stop();
        }
        assertTrue(Arrays.equals(Files.readAllBytes(new File(served, "attach/Gamma/manual.pdf").toPath()),
                Files.readAllBytes(attachment("Gamma", "manual.pdf").toPath())));
        assertEquals("leaflet bytes", new String(Files.readAllBytes(attachment("Gamma", "leaflet.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("map bytes", new String(Files.readAllBytes(attachment("Gamma", "map.jpg").toPath()), StandardCharsets.UTF_8));
        assertTrue(Arrays.equals(video, Files.readAllBytes(attachment("Gamma", "video.mp4").toPath())));
        assertEquals(new File(served, "attach/Gamma/manual.pdf").lastModified() / 1000, attachment("Gamma", "manual.pdf").lastModified() / 1000);
        assertTrue(!SureData.hasPendingTemplates());
    }

    @Test
    public void purgeDeletesFilesNoTemplateUses() throws Exception {
        SureFormsList list = start(null);
        serve("attach/Gamma/manual.pdf", "manual bytes".getBytes(StandardCharsets.UTF_8));
        serve("gamma.tmt", template("Gamma", 1, "manual.pdf", 1, "missing.pdf"));
        pointAppAtServer();
        sync(list);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);              // no download offered now
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(list).clickMenuItem(R.id.action_download_attachments);
        String msg = result(before);
        assertTrue(msg, msg.contains(Sure.getStringRes(R.string.not_all_attachments_downloaded)));
        press(DialogInterface.BUTTON_POSITIVE);
        File stray = attachment("Gamma", "old.pdf");
        Files.write(stray.toPath(), new byte[] {1});

        shadowOf(list).clickMenuItem(R.id.action_purge_attachments);
        ShadowLooper.idleMainLooper();
        before = ShadowDialog.getLatestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        msg = result(before);
        assertTrue(msg, msg.contains(String.format(Sure.getStringRes(R.string.deleted_attachments), 1)));
        assertTrue(!stray.exists());
        assertTrue(attachment("Gamma", "manual.pdf").exists());
    }

    /** The template comes again without one attachment; the purge deletes that file and keeps the others. */
    @Test
    public void purgeDeletesAttachmentTheTemplateDropped() throws Exception {
        SureFormsList list = start(null);
        for (String name : new String[] {"manual.pdf", "guide.pdf", "map.jpg"})
            serve("attach/Gamma/" + name, name.getBytes(StandardCharsets.UTF_8));
        serve("gamma.tmt", template("Gamma", 1, "manual.pdf", 1, "guide.pdf", 1, "map.jpg"));
        pointAppAtServer();
        sync(list);
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog offer = ShadowDialog.getLatestDialog();
        press(DialogInterface.BUTTON_POSITIVE);              // download the attachments
        String msg = result(offer);
        assertTrue(msg, msg.contains(Sure.getStringRes(R.string.all_attachments_downloaded)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(attachment("Gamma", "guide.pdf").exists());

        serve("gamma.tmt", template("Gamma", 1, "manual.pdf", 1, "map.jpg"));
        msg = sync(list);
        assertTrue(msg, msg.contains(String.format(Sure.getStringRes(R.string.received_x_templates), 1)));
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(list).clickMenuItem(R.id.action_purge_attachments);
        ShadowLooper.idleMainLooper();
        Dialog before = ShadowDialog.getLatestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        msg = result(before);
        assertTrue(msg, msg.contains(String.format(Sure.getStringRes(R.string.deleted_attachments), 1)));
        assertTrue(!attachment("Gamma", "guide.pdf").exists());
        assertTrue(attachment("Gamma", "manual.pdf").exists() && attachment("Gamma", "map.jpg").exists());
    }

    @Test
    public void autoExportSendsCompletedFormWithoutDownloading() throws Exception {
        SureFormsList list = start(null);
        pointAppAtServer();
        sync(list);
        press(DialogInterface.BUTTON_POSITIVE);
        Sure.getAppSettings().setAutoExport(true);
        new File(served, "late.tmt").delete();
        serve("late.tmt", template("Late"));
        int calls = server.getCalls().size();

        fillForm(list);
        Host.waitFor(() -> server.getCalls().lastIndexOf("ConnectFinish") >= calls);
        assertEquals(Arrays.asList("ConnectStart", "PostFile", "PostFile", "Import", "ConnectFinish"),
                server.getCalls().subList(calls, server.getCalls().size()));
        assertEquals(1, server.getInbox().listFiles((d, name) -> name.endsWith("_USER1_1-1.arr")).length);
        assertEquals(0, SureData.getFormsList().getFormsCount());
        assertEquals(2, SureData.getTemplates().getCount());
    }

    @Test
    public void settingsSendsDeveloperBackups() throws Exception {
        SureFormsList list = start(null);
        pointAppAtServer();
        sync(list);
        press(DialogInterface.BUTTON_POSITIVE);
        int calls = server.getCalls().size();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Settings settings = Host.follow(list, Settings.class);
        Dialog before = ShadowDialog.getLatestDialog();
        clickRow(settings, R.string.send_devbackups);
        String msg = result(before);
        assertTrue(msg, msg.contains(Sure.getStringRes(R.string.devbackups_sent)));
        assertEquals(Arrays.asList("ConnectStart", "PostFile", "ConnectFinish"), server.getCalls().subList(calls, server.getCalls().size()));
        File[] zip = server.getInbox().listFiles((d, name) -> name.matches("upload_USER1_\\d{14}\\.zip"));
        assertEquals(1, zip.length);
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip[0])) {
            assertTrue(z.stream().anyMatch(e -> e.getName().matches("backup/Alpha/Template_\\d{14}\\.tmt")));
            assertTrue(z.stream().anyMatch(e -> e.getName().equals("logs/sure.log")));
        }
    }
}
