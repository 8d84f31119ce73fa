/*
 * Robolectric tests of the app's GPS tracker, from the Settings switch and alarms through
 * LocationService fixes to sending tracker.dat. Each test starts offline against a local
 * SurveyServer logged in as USER1, then records something, brings up a simulated network and waits
 * on background sending threads until the survey inbox, the optional 7Loc ticket server and the
 * tracker directory show the result. Records are checked by scanning tracker.dat for a fixed
 * header and reading the little-endian fields that follow it.
 */
package quanolin.sure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.Settings;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.app.Sure;
import quanolin.sure.data.SureData;
import quanolin.sure.data.SureFormData;
import quanolin.sure.pro.R;
import quanolin.sure.track.service.LocationService;
import stubs.server.SurveyServer;
import stubs.ticket.TicketServer;

/** GPS tracker, form events and their transmission. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Gives each test fresh folders for the survey inbox and the 7Loc server, which are removed
     * after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps the alarms the app sets, so tests can inspect them and replay their intents
     * without waiting for them to fire.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    private SurveyServer survey;
    private TicketServer ticket;

    @Before
    public void device() throws Exception {
        // Location permissions are granted first so LocationService can register for fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Starting with no network keeps anything from being sent before a test brings a network
        // up.
        network(-1);
        survey = new SurveyServer();
        int port = survey.start(tmp.newFolder("survey"), "USER1", Sure.getAppUserId());
        Sure.getAppSettings().setCurrentServer("http://127.0.0.1:" + port);
        // The server knows USER1; failedSendKeepsTheRecordsAndRetries swaps in another user to
        // make sends fail.
        Sure.getAppSettings().setCurrentUser("USER1");
    }

    @After
    public void stopServers() {
        survey.stop();
        // Only sevenLocOn creates the ticket server, so it is null in the other tests.
        if (ticket != null) ticket.close();
    }

    /** No network (-1), or a connected network of this ConnectivityManager type; sends the broadcast when connected. */
    private void network(int type) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network is how "offline" is shown to the app; otherwise a connected,
        // available network of the given type is set.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast goes out only on connect, so going offline never starts a send.
        if (type >= 0) app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets broadcast receivers run before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Accuracy 10 m and the current wall and elapsed times make this the newest fix the
        // service sees.
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static boolean hasText(View v, String text) {
        // contentEquals compares against any CharSequence, so styled texts also match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        // Depth-first over the view tree; the first match ends the search.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Opens Settings from the forms list, taps the rows with these titles, and goes back. */
    private static Settings changeSettings(SureFormsList list, int... titles) {
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Intent toSettings = shadowOf(list).peekNextStartedActivity();
        Settings settings = Host.follow(list, Settings.class);
        ListView rows = settings.findViewById(R.id.settingsListView);
        ListAdapter adapter = rows.getAdapter();
        for (int title : titles) {
            int i = 0;
            while (i < adapter.getCount() && !hasText(adapter.getView(i, null, rows), settings.getString(title))) i++;
            assertTrue("no setting " + settings.getString(title), i < adapter.getCount());
            // Clicks with the row's view, position and id, as a tap on the list would.
            rows.performItemClick(adapter.getView(i, null, rows), i, adapter.getItemId(i));
            // Lets any dialog or setting change from this tap settle before the next title is
            // looked for.
            ShadowLooper.idleMainLooper();
        }
        return settings;
    }

    private static void closeSettings(SureFormsList list, Settings settings) {
        // receiveResult finds the pending request by an intent equal to the one that opened
        // Settings, so a new intent for the same activity serves.
        Intent toSettings = new Intent(list, Settings.class);
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Robolectric does not hand the result back on its own, so Settings' result code and data
        // are passed to the list here.
        shadowOf(list).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Runs LocationService as the system does for this intent, and feeds it a GPS fix. */
    private LocationService runService(Intent intent, Location location) {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as the system would
        // for this intent.
        LocationService service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
        // The fix is given only after startCommand, when the service has asked for updates.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** The kinds (1 location, 2 form event) of the tracker records in these bytes. */
    private static List<Integer> kinds(byte[] b) {
        List<Integer> kinds = new ArrayList<>();
        // Each offset is tried for the five header bytes; i + 5 < length keeps the kind byte after
        // them in range.
        for (int i = 0; i + 5 < b.length; i++)
            if (b[i] == 0x53 && b[i + 1] == (byte) 0x89 && b[i + 2] == (byte) 0x89 && b[i + 3] == 0x53 && b[i + 4] == 3)
                kinds.add((int) b[i + 5]);
        return kinds;
    }

    private static List<Integer> trackerKinds() throws Exception {
        File file = Sure.getTrackerFile();
        // No tracker file means no records, so an empty list.
        return file.exists() ? kinds(Files.readAllBytes(file.toPath())) : new ArrayList<>();
    }

    private ShadowAlarmManager.ScheduledAlarm trackerAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no tracker alarm", alarm);
        // The alarm must wake LocationService and no other component.
        assertEquals(LocationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    /** True when no sending thread of TransmissionService or TransmissionService7Loc runs. */
    private static boolean sendersDone() {
        // Sending threads are named with this prefix; none running means the last send attempt has
        // finished, success or not.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("TransmissionService")) return false;
        return true;
    }

    private File[] inbox() {
        File[] files = survey.getInbox().listFiles();
        // listFiles gives null when the inbox folder is absent; an empty array keeps the length
        // checks working.
        return files == null ? new File[0] : files;
    }

    // The tracker turned on in Settings sets the alarm and starts the service at
    // once; the service woken by the alarm takes a fix, writes it to tracker.dat and sets the next alarm.
    @Test
    public void trackerTurnedOnRunsFromItsAlarmAndRecordsTheFix() throws Exception {
        SureFormsList list = Host.launch();
        // Nothing is scheduled until the tracker is turned on.
        assertNull(alarms.peekNextScheduledAlarm());
        closeSettings(list, changeSettings(list, R.string.tracker_enabled));

        ShadowAlarmManager.ScheduledAlarm alarm = trackerAlarm();
        assertTrue(alarm.isAllowWhileIdle());
        long now = System.currentTimeMillis();
        // The first wake-up must lie in the next 15 minutes.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 15 * 60000L);
        Intent started = shadowOf(app).getNextStartedService();
        // Turning the tracker on starts the service at once, marked with the manual extra.
        assertTrue(started.getBooleanExtra("manual", false));

        Intent woken = shadowOf(alarm.operation).getSavedIntent();
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);   // a one-shot alarm is gone once it fired
        LocationService service = runService(woken, fix(55.75, 37.61));
        assertEquals(List.of(1), trackerKinds());
        // After writing the fix the service stops itself and leaves the next run to the alarm.
        assertTrue(shadowOf(service).isStoppedBySelf());
        trackerAlarm();
    }

    // Turning the tracker off removes the alarm the app set.
    @Test
    public void trackerTurnedOffRemovesItsAlarm() {
        SureFormsList list = Host.launch();
        closeSettings(list, changeSettings(list, R.string.tracker_enabled));
        trackerAlarm();
        // A second tap on the same row turns the tracker off.
        closeSettings(list, changeSettings(list, R.string.tracker_enabled));
        assertFalse(Sure.getAppSettings().isTrackerEnabled());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    // The boot broadcast sets the tracker's alarm again and starts it.
    @Test
    public void bootReschedulesTheTracker() {
        // Setting the flag directly schedules nothing, so the alarm checked below can only come
        // from the boot broadcast.
        Sure.getAppSettings().setTrackerEnabled(true);
        assertNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        trackerAlarm();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    // Records taken offline go to the survey server when a network comes, and leave the device.
    @Test
    public void connectivitySendsTheRecordsToTheSurveyServer() throws Exception {
        Sure.getAppSettings().setTrackerEnabled(true);
        // Still offline from device(), so the record stays in tracker.dat.
        runService(new Intent(app, LocationService.class).putExtra("manual", true), fix(55.75, 37.61));
        // Kept to compare byte for byte with what the server receives.
        byte[] records = Files.readAllBytes(Sure.getTrackerFile().toPath());

        network(ConnectivityManager.TYPE_MOBILE);
        // Sending runs on background threads, so the test polls until the file arrives and the
        // local copy is gone.
        Host.waitFor(() -> inbox().length == 1 && Sure.getTrackerDirectory().list().length == 0);
        assertArrayEquals(records, Files.readAllBytes(inbox()[0].toPath()));
        // The uploaded name carries the current user.
        assertTrue(inbox()[0].getName().startsWith("tracker_USER1_"));
        assertFalse(Sure.getTrackerFile().exists());
        assertEquals(0, Sure.getTrackerDirectory().list().length);
    }

    // With "Wi-Fi only" nothing goes over mobile data; Wi-Fi sends.
    @Test
    public void wifiOnlyTrackerWaitsForWifi() throws Exception {
        SureFormsList list = Host.launch();
        // The Wi-Fi-only row is tapped after the tracker is turned on.
        closeSettings(list, changeSettings(list, R.string.tracker_enabled, R.string.tracker_wifionly));
        assertTrue(Sure.getAppSettings().isTrackerWifiOnly());
        runService(new Intent(app, LocationService.class).putExtra("manual", true), fix(55.75, 37.61));

        network(ConnectivityManager.TYPE_MOBILE);
        // After the mobile attempt ends, nothing was sent and the location record is still on the
        // device.
        Host.waitFor(TrackerTest::sendersDone);
        assertEquals(0, inbox().length);
        assertEquals(List.of(1), trackerKinds());
        network(ConnectivityManager.TYPE_WIFI);
        Host.waitFor(() -> inbox().length == 1);
        assertEquals(1, inbox().length);
    }

    // A failed send keeps the records and tries again after the backoff (1 minute first).
    @Test
    public void failedSendKeepsTheRecordsAndRetries() throws Exception {
        Sure.getAppSettings().setTrackerEnabled(true);
        runService(new Intent(app, LocationService.class).putExtra("manual", true), fix(55.75, 37.61));
        Sure.getAppSettings().setCurrentUser("NOBODY");   // the server answers 401

        network(ConnectivityManager.TYPE_WIFI);
        Host.waitFor(TrackerTest::sendersDone);
        assertEquals(0, inbox().length);
        assertEquals(1, Sure.getTrackerDirectory().list().length);

        Sure.getAppSettings().setCurrentUser("USER1");
        // Moving the looper clock a minute ahead runs the retry scheduled after the failure.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        Host.waitFor(() -> inbox().length == 1 && Sure.getTrackerDirectory().list().length == 0);
        assertEquals(1, inbox().length);
        assertEquals(0, Sure.getTrackerDirectory().list().length);
    }

    /** Turns 7Loc on in Settings and points it at a ticket server stand-in. */
    private void sevenLocOn(SureFormsList list) throws Exception {
        ticket = new TicketServer(0, tmp.newFolder("7loc"));
        // Tapping the ticket-server row opens a dialog with the server address.
        Settings settings = changeSettings(list, R.string.tracker_enabled, R.string.tracker_send_7loc, R.string.tracker_server_ticket_7loc);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText address = dialog.findViewById(R.id.et_form_name);
        // The dialog shows the default 7Loc address until it is changed.
        assertEquals("tsv.7loc.com:8610", address.getText().toString());
        address.setText(ticket.getAddress());
        // The dialog's confirm button stores the typed address.
        dialog.findViewById(R.id.btn_set_form_name).performClick();
        ShadowLooper.idleMainLooper();
        closeSettings(list, settings);
        assertTrue(Sure.getAppSettings().isSend7loc());
    }

    // With 7Loc on, the records also go to the 7Loc server named in Settings, with a ticket it gave.
    @Test
    public void sevenLocGetsTheRecordsWithItsTicket() throws Exception {
        SureFormsList list = Host.launch();
        sevenLocOn(list);
        runService(new Intent(app, LocationService.class).putExtra("manual", true), fix(55.75, 37.61));
        byte[] records = Files.readAllBytes(Sure.getTrackerFile().toPath());

        network(ConnectivityManager.TYPE_WIFI);
        // Both servers must have the records and the local directory must be empty before the
        // checks.
        Host.waitFor(() -> ticket.getReceived().size() == 1 && inbox().length == 1 && Sure.getTrackerDirectory().list().length == 0);
        assertEquals(1, ticket.getReceived().size());
        // The ticket server keeps each upload under its folder, by the name listed in getReceived.
        assertArrayEquals(records, Files.readAllBytes(new File(tmp.getRoot(), "7loc/" + ticket.getReceived().get(0)).toPath()));
        assertArrayEquals(records, Files.readAllBytes(inbox()[0].toPath()));
        // The ticket the server issued and the address used are both kept in settings.
        assertEquals("T1", Sure.getAppSettings().getTicket7loc());
        assertEquals(ticket.getAddress(), Sure.getAppSettings().getServer7loc());
    }

    // A ticket the 7Loc server no longer knows is dropped, and the next attempt asks for a new one.
    @Test
    public void rejectedSevenLocTicketIsRenewed() throws Exception {
        SureFormsList list = Host.launch();
        sevenLocOn(list);
        // A ticket the server does not know, so the first send is rejected.
        Sure.getAppSettings().setTicketAndServer7loc("OLD", ticket.getAddress());
        runService(new Intent(app, LocationService.class).putExtra("manual", true), fix(55.75, 37.61));

        network(ConnectivityManager.TYPE_WIFI);
        Host.waitFor(TrackerTest::sendersDone);
        // The rejection clears the stored ticket and nothing reaches the 7Loc server.
        assertNull(Sure.getAppSettings().getTicket7loc());
        assertEquals(0, ticket.getReceived().size());
        // The retry a minute later asks for a new ticket and sends with it.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        Host.waitFor(() -> ticket.getReceived().size() == 1);
        assertEquals(1, ticket.getReceived().size());
        assertEquals("T1", Sure.getAppSettings().getTicket7loc());
    }

    /** Answers the demo interview, the phone being at lat, lon when it is saved; returns the saved form. */
    private SureFormData demoSavedAt(SureFormsList list, double lat, double lon) {
        NewSureForm form = Host.create(list, "Demo survey");
        // Answers the demo's four questions in order.
        for (String a : new String[] {"2", "1 3", "42", "Fine"}) Host.answer(form, a);
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        // The fix comes just before saving, so the saved form and its tracker event carry these
        // coordinates.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(lat, lon));
        ShadowLooper.idleMainLooper();
        Host.next(form);
        assertTrue(Host.message().contains("The form is saved."));
        return SureData.getFormsList().getForm(0);
    }

    private static void skipString(ByteBuffer b) {
        // Strings are a little-endian 16-bit byte count followed by the bytes; the count is read
        // as a short.
        short n = b.getShort();
        b.position(b.position() + n);
    }

    // Saving a form appends its event (device id, form id, new, status, fake GPS, where saved, no plan, battery) to tracker.dat.
    @Test
    public void savedFormAddsItsEventToTheTracker() throws Exception {
        Host.grantAll();
        SureFormsList list = Host.launch();
        Host.installDemo(list);
        SureFormData saved = demoSavedAt(list, 55.75, 37.61);
        assertEquals(List.of(2), trackerKinds());
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Sure.getTrackerFile().toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the five header bytes and the kind byte.
        b.position(6);
        skipString(b);
        b.position(b.position() + 8);
        // An absolute read: it checks the length of the next string without moving past it.
        assertEquals(Sure.getAppUserId().length(), b.getShort(b.position()));   // the device id (stored encoded)
        // Five strings, the device id among them, come before the form id.
        for (int i = 0; i < 5; i++) skipString(b);
        assertEquals(saved.getUniqId(), b.getInt());
        // The four bytes are the new flag (0), status code, reason code and the fake-GPS flag (0).
        assertArrayEquals(new byte[] {0, (byte) saved.getStatusCode(), (byte) saved.getReasonCode(), 0}, new byte[] {b.get(), b.get(), b.get(), b.get()});
        // Latitude and then longitude where the form was saved, as little-endian doubles.
        assertEquals(55.75, b.getDouble(), 0);
        assertEquals(37.61, b.getDouble(), 0);
        // The plan string, empty since the demo has no plan.
        skipString(b);
        // The last of these bytes is the battery level, 80.
        assertArrayEquals(new byte[] {0, 0, 80}, new byte[] {b.get(), b.get(), b.get()});
    }

    // The form keeps where it was started and where it was saved, that GPS was on, no mock/root, and the battery.
    @Test
    public void formRecordsWhereAndHowItWasMade() {
        Host.grantAll();
        SureFormsList list = Host.launch();
        Host.installDemo(list);
        // This fix arrives before the form is opened and becomes the place where it was started.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(55.75, 37.61));
        SureFormData saved = demoSavedAt(list, 55.8, 37.7);
        // Both places use seven decimals: started at 55.75, 37.61, saved at 55.8, 37.7.
        assertEquals("55.7500000, 37.6100000|55.8000000, 37.7000000", saved.getLocationText() + "|" + saved.getLocationModifiedText());
        assertTrue(saved.isGpsEnabled());
        assertFalse(saved.isFakeGpsEnabled() || saved.isRooted());
        // The same battery level the tracker event records in savedFormAddsItsEventToTheTracker.
        assertEquals(80, saved.getBatteryLevel());
    }
}
