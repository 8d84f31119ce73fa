package quanolin.sure;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import quanolin.sure.activities.SplashActivity;
import quanolin.sure.activities.SureFormsList;

/** The host's part for tests: starts the app from its launcher as a phone does, and follows its screens. */
public final class Host {
    private Host() {
    }

    /** Runs the main looper and lets background work finish, until the condition holds or 10 s pass. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The activity that `from` started last, created and resumed as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " was not started", next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** A phone whose user granted the app's runtime permissions, with free storage (StatFs reports 0 otherwise). */
    public static void grantAll() {
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_CALL_LOG);
    }

    /**
     * Shared storage laid out as on a phone, where the app's folder Android/data/<pkg> (and so Sure's
     * media/ and attach/ beside files/) lies inside the external storage that the FileProvider's
     * external-path names; Robolectric puts that storage elsewhere. FileProvider's cached roots of an
     * earlier test are dropped, as a new process would.
     */
    public static void sharedStorage() {
        java.io.File appDir = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        while (!appDir.getParentFile().getName().equals("Android")) appDir = appDir.getParentFile();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(appDir.getParentFile().getParentFile().toPath());
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers, with `button` (DialogInterface.BUTTON_*), the next blocking dialog the app opens on the
     * main thread (MessageDialog.showBlocking*, askYesNo: a nested Looper.loop() left by an exception
     * from the click's message). Call it just before the click that opens the dialog; returns the
     * dialog's message once answered. On a phone the exception leaves Looper.loop(); Robolectric's
     * main looper takes it for a crash and waits for a control task, so one is queued that ends that
     * state, and the loop returns as on a phone. The clock moves on so the dialog's frame is drawn.
     */
    public static String[] answerBlocking(int button) {
        String[] message = new String[1];
        android.os.Handler.createAsync(android.os.Looper.getMainLooper()).post(() -> {
            android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            android.widget.TextView text = d.findViewById(android.R.id.message);
            message[0] = text == null ? null : text.getText().toString();
            try {
                Object looper = org.robolectric.shadow.api.Shadow.extract(android.os.Looper.getMainLooper());
                java.lang.reflect.Field f = looper.getClass().getDeclaredField("looperControlService");
                f.setAccessible(true);
                Object control = f.get(looper);
                Class<?> type = control.getClass();
                java.lang.reflect.Field state = type.getDeclaredField("state");
                java.lang.reflect.Field queue = type.getDeclaredField("controlQueue");
                state.setAccessible(true);
                queue.setAccessible(true);
                Object paused = state.get(control);
                Class<?> future = Class.forName(type.getName() + "$PropagatingRunnableFuture", true, type.getClassLoader());
                java.lang.reflect.Method create = future.getDeclaredMethod("create", Runnable.class, boolean.class);
                create.setAccessible(true);
                Runnable end = () -> {
                    try {
                        state.set(control, paused);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    org.robolectric.shadows.ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
                };
                org.robolectric.shadows.ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
                @SuppressWarnings("unchecked")
                java.util.Collection<Object> tasks = (java.util.Collection<Object>) queue.get(control);
                tasks.add(create.invoke(null, end, false));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            d.getButton(button).performClick();
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        });
        return message;
    }

    /** Starts the launcher activity from the manifest, then the forms list it opens. */
    public static SureFormsList launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        SureFormsList list = follow(splash, SureFormsList.class);
        ShadowLooper.idleMainLooper();
        return list;
    }
}
