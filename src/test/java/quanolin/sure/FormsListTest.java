/*
 * Robolectric checks of the app's start and its forms list, driven through Host.launch, which
 * opens the splash screen and then the list it starts. launchAllowed grants every permission first
 * so that no permission request stands in the way, and waits for SureData's first load.
 * installDemo and saveForm build up state through the menu and through SureData, then let the list
 * show it. latestAlert, message and answer drive dialogs, running the main looper before and after
 * each click so that posted work has happened. The tests read app-wide state: SureData's lists,
 * Sure's settings and the sure.log file.
 */
package quanolin.sure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.utils.CrashHandler;
import quanolin.sure.utils.MyDeviceAdminReceiver;
import quanolin.sure.utils.ScreenOffReceiver;

/** The app's start, the forms list and its menu. */
@RunWith(RobolectricTestRunner.class)
public class FormsListTest {
    /**
     * The order in which the app is expected to ask: permissionChain... compares each request with
     * the entry at the same index, so this order and its codes array must stay in step.
     */
    private static final String[] CHAIN = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * The application's shadow, used to grant permissions and to list the receivers the app
     * registered.
     */
    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Starts the app as a user who has allowed every permission (GPS too) and waits for the first load. */
    private static SureFormsList launchAllowed() {
        // Granted before Host.launch, so these permissions already hold when the activities are
        // created.
        app().grantPermissions(CHAIN);
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SureFormsList list = Host.launch();
        // Host.waitFor does not fail on its own after its 10 s, so a load that never ends only
        // shows up in the assertions that follow.
        Host.waitFor(SureData::isLoaded);
        return list;
    }

    /**
     * Reads the whole log as UTF-8; Files.readAllBytes throws if sure.log has not been written
     * yet.
     */
    private static String log() throws Exception {
        return new String(Files.readAllBytes(new File(Sure.getLogDir(), "sure.log").toPath()), "UTF-8");
    }

    private static AlertDialog latestAlert() {
        // The looper runs first so that a dialog posted by the last click is shown before the
        // latest one is fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Relies on the standard message view; for a list dialog findViewById gives null and this
     * throws.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The looper runs after the click so that the button's handler and anything it posts have
     * finished.
     */
    private static void answer(int button) {
        latestAlert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Menu "demo templates", answered Yes: the pack of the app's language is installed and imported. */
    private static void installDemo(SureFormsList list, int templates) {
        // Opens the confirmation dialog; the positive answer starts the import.
        shadowOf(list).clickMenuItem(R.id.action_demo_templates);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The label is the templates string with the count appended and no space, e.g. with
        // templates 2 the text ends in "2".
        String count = list.getString(R.string.templates) + templates;
        // Polls until the import updates the label; the assertEquals below turns a timeout into a
        // failure.
        Host.waitFor(() -> text(list, R.id.lv_forms_templates_text).equals(count));
        assertEquals(count, text(list, R.id.lv_forms_templates_text));
        assertEquals(templates, SureData.getTemplates().getCount());
    }

    /** A form of the template, made and saved the way the interview does it, then shown by onResume. */
    private static SureFormData saveForm(SureFormsList list, TmtData template, int status) {
        // Built from the template's first language, the current user and the current time, with
        // the remaining arguments as the interview passes them.
        SureFormData form = new SureFormData(template, System.currentTimeMillis(), Sure.getAppSettings().getCurrentUser(),
                template.getLangList()[0], -1, 0, "", false);
        // The status is set before saving, since the list's totals are counted from the saved
        // forms.
        form.setStatus(status, 0, null);
        assertTrue(SureData.saveFormData(list, form, false));
        android.app.Instrumentation host = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        // Pausing and then resuming makes the list run onResume, which reloads the saved forms;
        // the looper then lets the views update.
        host.callActivityOnPause(list);
        host.callActivityOnResume(list);
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** The system's permission dialog answered: Allow (the permission is granted) or Deny. */
    private static void answerPermission(Activity activity, boolean allow) {
        // A permission request is sent as a started-for-result intent that carries the requested
        // names; it is taken from the shadow's queue.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting only on Allow keeps the app's later permission checks in line with the answer
        // given.
        if (allow)
            app().grantPermissions(names);
        // One result per requested name, all of them the same.
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivered as the result of the request intent with the names and the results attached,
        // which the activity passes on to its permission result callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        ShadowLooper.idleMainLooper();
    }

    private static void gpsOff() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Only the GPS provider is switched off in the shadow location manager.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException when the view with this id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Sure.onCreate runs whole before the first screen.
    @Test
    public void startPreparesFoldersLogsCrashHandlerAndScreenOffReceiver() throws Exception {
        // Every check below depends on the application's onCreate having finished before the list
        // was created.
        SureFormsList list = launchAllowed();
        // The tracker folder is expected under the app's internal files directory.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tracker").isDirectory());
        assertTrue(log().contains("I,Sure; Loading"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        boolean screenOff = false;
        // ORs over all registered receivers, so one matching receiver is enough, whatever its
        // position in the list.
        for (ShadowApplication.Wrapper w : app().getRegisteredReceivers())
            screenOff |= w.getBroadcastReceiver() instanceof ScreenOffReceiver && w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF);
        assertTrue(screenOff);
        assertTrue(text(list, R.id.tv_forms_list_header).startsWith(list.getString(R.string.app_name)));
        // Nothing is installed yet, so the label carries the count 0.
        assertEquals(list.getString(R.string.templates) + "0", text(list, R.id.lv_forms_templates_text));
    }

    // The start takes its time from the SNTP server of the setting; with no answer the request
    // gives up within its 2 s timeout and the cached time is used.
    @Test
    public void clockComesFromSntpAndFallsBackToTheCacheWithoutAnswer() throws Exception {
        launchAllowed();
        assertTrue(log(), log().contains("I,Sure; SNTP time: "));
        // The SNTP time must lie within 2 s of the local clock.
        assertTrue(Math.abs(Sure.getActualTime() - System.currentTimeMillis()) < 2000);
        // Port 0 lets the system choose a free UDP port on loopback; the socket is never read, so
        // no SNTP reply comes back.
        try (DatagramSocket silent = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            // Writes the server setting as host:port under the preferences file and key the app
            // reads.
            RuntimeEnvironment.getApplication().getSharedPreferences("QuanoLin SURE preferences file", 0).edit()
                    .putString("ntp_server", "127.0.0.1:" + silent.getLocalPort()).commit();
            long start = System.currentTimeMillis();
            long time = Sure.syncTimeWithNtp();
            long took = System.currentTimeMillis() - start;
            // The 1.5 s to 5 s window sits around the 2 s request timeout: a quicker return would
            // mean no wait took place, a much slower one a longer timeout.
            assertTrue("took " + took, took >= 1500 && took < 5000);
            // The cached time given back must still lie within 5 s of the moment the call began.
            assertTrue(Math.abs(time - start) < 5000);
        }
        assertTrue(log().contains("SNTP request failed"));
        assertTrue(log().contains("Cached SNTP time: "));
    }

    // An uncaught exception leaves a stack trace file in the log folder.
    @Test
    public void uncaughtExceptionWritesStackTraceFile() throws Exception {
        // Launching installs CrashHandler as the default handler that the new thread's exception
        // reaches.
        Host.launch();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        t.start();
        // join makes sure the handler has finished writing before the folder is listed.
        t.join();
        File[] traces = new File(Sure.getLogDir()).listFiles((d, n) -> n.startsWith("stacktrace-"));
        // Exactly one file whose name starts with "stacktrace-" is expected for the single crash.
        assertEquals(1, traces.length);
        assertTrue(new String(Files.readAllBytes(traces[0].toPath()), "UTF-8").contains("crash for the log"));
    }

    // Each Allow leads to the next request (storage, phone state, call log, audio, camera), then GPS
    // turned off is reported with a way to the location settings.
    @Test
    public void permissionChainAsksInTurnThenOffersLocationSettingsWhenGpsIsOff() {
        // GPS is off before the launch, so once the chain is over the app takes its GPS-disabled
        // branch.
        gpsOff();
        SureFormsList list = Host.launch();
        // Waits until the first permission request has been made.
        Host.waitFor(() -> shadowOf(list).getLastRequestedPermission() != null);
        // The request code expected for each CHAIN entry at the same index: 2 for storage, 6 for
        // phone state, 8 for call log, 3 for audio, 5 for camera.
        int[] codes = {2, 6, 8, 3, 5};
        for (int i = 0; i < CHAIN.length; i++) {
            PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
            // Each request asks for exactly one permission.
            assertArrayEquals(new String[] {CHAIN[i]}, request.requestedPermissions);
            assertEquals(codes[i], request.requestCode);
            // Allowing this one is what leads to the next request.
            answerPermission(list, true);
        }
        // After all five are allowed, the GPS-disabled alert is shown.
        assertEquals(list.getString(R.string.gps_disabled), message(latestAlert()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void storageRefusalIsExplained() {
        SureFormsList list = Host.launch();
        Host.waitFor(() -> shadowOf(list).getLastRequestedPermission() != null);
        // The first request is for storage, CHAIN[0], and it is denied here.
        answerPermission(list, false);
        assertEquals(list.getString(R.string.external_disabled_by_security), message(latestAlert()));
    }

    // The counters (both languages) and the template filter.
    @Test
    public void demoPacksFillTheSpinnerAndTheFilterShowsOneTemplatesForms() {
        SureFormsList list = launchAllowed();
        // First the English pack, giving 1 template; after switching the locale to ru a second
        // pack takes the count to 2.
        installDemo(list, 1);
        Sure.getAppSettings().setCurrentLocale("ru");
        installDemo(list, 2);
        Spinner spinner = list.findViewById(R.id.sp_template_spinner);
        // Three entries for two templates: position 0 is not a template name, so the loop below
        // uses positions 1 and 2.
        assertEquals(3, spinner.getAdapter().getCount());

        // Indexed by install order: the English template first, the Russian one second.
        TmtData en = SureData.getTemplates().getList().get(0), ru = SureData.getTemplates().getList().get(1);
        // Three forms: two of the English template (statuses 0 and 2) and one of the Russian
        // (status 2).
        saveForm(list, en, 0);
        saveForm(list, en, 2);
        saveForm(list, ru, 2);
        // The total line counts the three forms and reports OK: 1.
        assertEquals(list.getString(R.string.filled) + " 3 " + list.getString(R.string.forms) + ", OK: 1", text(list, R.id.tv_total_count));
        ListView forms = list.findViewById(R.id.lv_forms_list);
        assertEquals(3, forms.getAdapter().getCount());
        for (int position = 1; position <= 2; position++) {
            String name = spinner.getAdapter().getItem(position).toString();
            // Selecting a template filters the list; the looper lets the adapter update.
            spinner.setSelection(position);
            ShadowLooper.idleMainLooper();
            // The English template has 2 of the 3 forms and the Russian one has 1.
            assertEquals(name.equals(en.getTemplateName()) ? 2 : 1, forms.getAdapter().getCount());
        }
    }

    // A saved form is listed with its status, and the context menu's Delete removes it.
    @Test
    public void savedFormIsListedWithStatusAndDeletedFromContextMenu() {
        SureFormsList list = launchAllowed();
        installDemo(list, 1);
        SureFormData form = saveForm(list, SureData.getTemplates().getList().get(0), 2);
        ListView forms = list.findViewById(R.id.lv_forms_list);
        // The list is visible once it holds a form; after the delete it turns GONE.
        assertEquals(View.VISIBLE, forms.getVisibility());
        // Measuring and laying out creates the rows; without it getChildAt(0) would be null.
        forms.measure(0, 0);
        forms.layout(0, 0, 480, 800);
        View row = forms.getChildAt(0);
        assertEquals(form.getTemplateName(), ((TextView) row.findViewById(R.id.tv_form_name)).getText().toString());
        // The date line of the row carries the form's status text.
        assertTrue(((TextView) row.findViewById(R.id.tv_form_date_created)).getText().toString().contains(form.getStatusText()));

        // The context menu comes up as an AlertDialog whose items are listed.
        assertTrue(forms.showContextMenuForChild(row));
        AlertDialog menu = latestAlert();
        ListView items = menu.getListView();
        // Delete is found by its label rather than by a fixed position in the menu.
        int delete = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(list.getString(R.string.delete))) delete = i;
        shadowOf(items).performItemClick(delete);
        // Delete first asks for confirmation.
        assertEquals(list.getString(R.string.are_you_sure_to_delete_form), message(latestAlert()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits until the form is gone from the count and the list is hidden, as both happen after
        // the background delete.
        Host.waitFor(() -> SureData.getFormsList().getFormsCount() == 0 && forms.getVisibility() == View.GONE);
        assertEquals(0, SureData.getFormsList().getFormsCount());
        // A deleted form is kept in the deleted-forms list.
        assertTrue(SureData.getFormsList().getDeletedForms().contains(form));
        assertEquals(View.GONE, forms.getVisibility());
    }

    // About shows the app and its version.
    @Test
    public void aboutShowsAppAndVersion() {
        SureFormsList list = launchAllowed();
        shadowOf(list).clickMenuItem(R.id.action_about);
        String about = message(latestAlert());
        // The message must begin with the app label, a newline and the version string.
        assertTrue(about, about.startsWith(Sure.getAppLabel() + "\n" + Sure.getVersionString()));
    }

    // The first load reads the templates from the Sure folder and cleans out old backups.
    @Test
    public void firstLoadReadsTemplateFilesAndRemovesOldBackups() throws Exception {
        // Both files sit directly in the backup folder that Sure.getBackupDir("") gives.
        File old = new File(Sure.getBackupDir(""), "old.bin"), recent = new File(Sure.getBackupDir(""), "recent.bin");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Dated 31 days back while recent keeps the current time; since only old goes, the cleanup
        // cutoff lies between the two.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        // The English pack is put into the Sure folder before launch, so the first load finds
        // exactly 1 template.
        SureData.installEnglishPack(null);
        SureFormsList list = launchAllowed();
        assertEquals(1, SureData.getTemplates().getCount());
        assertEquals(list.getString(R.string.templates) + "1", text(list, R.id.lv_forms_templates_text));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    // In kiosk mode a screen-off wakes the screen again with a short wake-lock pulse; the
    // device-admin receiver is declared for the device-owner setup.
    @Test
    public void screenOffInKioskModePulsesWakeLock() throws Exception {
        SureFormsList list = launchAllowed();
        // A screen-off outside kiosk mode must not take a wake lock.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowPowerManager.getLatestWakeLock());
        Sure.startKioskMode(list);
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            ShadowLooper.idleMainLooper();
            assertNotNull(ShadowPowerManager.getLatestWakeLock());
            // The lock was taken and already released, which is what makes it a short pulse.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            // Kiosk mode is stopped even when an assertion above fails.
            Sure.stopKioskMode(list);
        }
        // The device-admin receiver is looked up in the manifest, which must protect it with
        // BIND_DEVICE_ADMIN.
        android.content.pm.ActivityInfo admin = RuntimeEnvironment.getApplication().getPackageManager()
                .getReceiverInfo(MyDeviceAdminReceiver.getComponentName(list), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, admin.permission);
    }
}
