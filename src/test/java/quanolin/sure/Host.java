package quanolin.sure;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import quanolin.sure.activities.FormActivity;
import quanolin.sure.activities.NewSureForm;
import quanolin.sure.activities.SplashActivity;
import quanolin.sure.activities.SureFormsList;
import quanolin.sure.pro.R;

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
        waitFor(Host::noTaskRunning);       // the first load runs in the background
        return list;
    }

    /** Installs the demo pack from the list's menu; templates already in the Sure folder load with it. */
    public static void installDemo(SureFormsList list) {
        shadowOf(list).clickMenuItem(R.id.action_demo_templates);
        ShadowLooper.idleMainLooper();
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && text(dialog()).contains("Received templates"));
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** The list's create button, then the first template whose list entry holds name ("" for the first one). */
    public static NewSureForm create(SureFormsList list, String name) {
        list.findViewById(R.id.btn_create_form).performClick();
        ShadowLooper.idleMainLooper();
        ListView lv = dialog().findViewById(R.id.lv_string_list);
        int pos = 0;
        while (!lv.getAdapter().getItem(pos).toString().contains(name)) pos++;
        shadowOf(lv).performItemClick(pos);
        ShadowLooper.idleMainLooper();
        return follow(list, NewSureForm.class);
    }

    /** The interview screen has closed with resultCode: the list gets its result and comes back to the front. Returns the list's rows. */
    public static ListView backToList(SureFormsList list, int resultCode) {
        shadowOf(list).callOnActivityResult(3, resultCode, null);
        org.robolectric.android.controller.ActivityController<?> c =
            org.robolectric.util.ReflectionHelpers.getField(shadowOf(list), "controller");
        c.pause().resume();
        waitFor(Host::noTaskRunning);
        return list.findViewById(R.id.lv_forms_list);
    }

    /** The question the form shows. */
    public static String question(FormActivity form) {
        return ((TextView) form.findViewById(R.id.tv_new_form_question)).getText().toString();
    }

    /** The field the question offers: the answer field, or the text field of open questions. */
    public static EditText answerField(FormActivity form) {
        EditText in = form.findViewById(R.id.et_new_form_answer_txt);
        if (!in.isShown() || !in.isEnabled()) in = form.findViewById(R.id.et_new_form_answer_comment);
        return in;
    }

    /** Types the answer into the field the question offers and goes to the next question. */
    public static void answer(FormActivity form, String a) {
        answerField(form).setText(a);
        next(form);
    }

    public static void next(FormActivity form) {
        form.findViewById(R.id.btn_new_form_next_question).performClick();
        waitFor(Host::noTaskRunning);
    }

    /** True once the app's background task (TaskDialog's active one), if any, has finished and reported. */
    public static boolean noTaskRunning() {
        try {
            java.lang.reflect.Field active = quanolin.sure.utils.TaskDialog.class.getDeclaredField("activeInstance");
            active.setAccessible(true);
            return active.get(null) == null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog on top, or null. */
    public static Dialog dialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog on top and lets the app act on it. */
    public static void click(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        waitFor(Host::noTaskRunning);
    }

    /** The message of the dialog on top, which is closed with its first button. */
    public static String message() {
        Dialog d = dialog();
        assertNotNull("no dialog", d);
        String t = text(d);
        click(DialogInterface.BUTTON_POSITIVE);
        return t;
    }

    /** The shown texts of the dialog, one a line. */
    public static String text(Dialog d) {
        return text(d.getWindow().getDecorView());
    }

    /** The shown texts under v, one a line. */
    public static String text(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** The phone's microphone: like a real recorder, a started recording writes sound into its output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            super.start();
            try (FileOutputStream o = new FileOutputStream(getOutputPath())) {
                o.write(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0, 0});
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
