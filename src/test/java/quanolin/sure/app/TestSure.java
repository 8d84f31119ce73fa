package quanolin.sure.app;

import android.content.Intent;
import android.os.BatteryManager;

import stubs.ntp.SntpServer;

/**
 * The device's part that Robolectric lacks: a phone always holds the sticky battery broadcast, which
 * Sure reads for its log header and tracker records. Robolectric creates this in place of Sure.
 * Sure.onCreate asks an NTP server for the time, so before it runs the "ntp_server" setting is
 * pointed at the SNTP stand-in on this machine (no run or test reaches pool.ntp.org).
 */
public class TestSure extends Sure {
    private static SntpServer ntp;

    /** The SNTP stand-in that the ntp_server setting names. */
    public static synchronized SntpServer ntpServer() throws java.net.SocketException {
        if (ntp == null) ntp = new SntpServer();
        return ntp;
    }

    /**
     * A phone starts each process with fresh static state; Robolectric keeps the app's classes from one
     * test to the next, so the static state that outlives Sure.onCreate is put back to its start values:
     * SureData's store, Sure's once-a-process audio request, kiosk flag and cached SNTP time, the running
     * TaskDialog, LocationTracker's state, and the phone-call state (telephony service, FormActivity's call
     * counter and listeners, the call and SIP recorders), and the JVM's default crash handler, so that
     * Sure's crash handler does not chain to those of the tests before.
     */
    private static void freshProcess() throws ReflectiveOperationException {
        Object[][] start = {{quanolin.sure.data.SureData.class, "loaded", false},
                {quanolin.sure.data.SureData.class, "templates", new quanolin.sure.utils.TemplatesHelper()},
                {quanolin.sure.data.SureData.class, "formsList", new quanolin.sure.data.FormsDataList()},
                {quanolin.sure.data.SureData.class, "currentForm", null}, {Sure.class, "permissionRequestPending", false},
                {Sure.class, "telephonyManager", null}, {quanolin.sure.activities.FormActivity.class, "callCount", 0},
                {quanolin.sure.activities.FormActivity.class, "phoneStateListener", null},
                {quanolin.sure.activities.FormActivity.class, "sipCallback", null},
                {quanolin.sure.utils.CallRecorder.class, "instance", null}, {quanolin.sure.utils.SipRegistrar.class, "instance", null},
                {Sure.class, "kioskMode", false}, {quanolin.sure.utils.TaskDialog.class, "activeInstance", null}, {Sure.class, "ntpCachedTime", 0L}, {Sure.class, "ntpCachedElapsed", 0L}};
        for (Object[] field : start) {
            java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, field[2]);
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        // LocationTracker's statics all start as null, 0 or false
        for (java.lang.reflect.Field f : quanolin.sure.utils.LocationTracker.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m)) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            f.set(null, t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : t == int.class ? (Object) 0 : null);
        }
    }

    @Override
    public void onCreate() {
        try {
            freshProcess();
            getSharedPreferences("QuanoLin SURE preferences file", MODE_PRIVATE).edit()
                    .putString("ntp_server", ntpServer().getAddress()).commit();
        } catch (java.net.SocketException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A phone's shared storage is mounted (the crash handler writes only then)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        sendStickyBroadcast(battery);
        // a phone always has an ANDROID_ID (Robolectric has none); the sync sends it to the server
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5a1e0c2b9d7f4e36");
        super.onCreate();
    }
}
