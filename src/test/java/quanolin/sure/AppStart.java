package quanolin.sure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import quanolin.sure.activities.SplashActivity;

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity, follows
 * the activities the app starts, prints what each screen shows and saves a PNG of it in target/screens.
 * Run it with the README's start command; it is not part of the test suite. Robolectric runs Sure.onCreate
 * before this class's code, so the SNTP stand-in that onCreate asks for the time (stubs/stubs/ntp) is started,
 * and the ntp_server setting pointed at it, by quanolin.sure.app.TestSure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The survey server stand-in (stubs/stubs/server) on 127.0.0.1, serving the demo templates;
        // the app's server setting points at it; login USER1 (set it in Settings), any password.
        File served = new File("target/survey-server");
        served.mkdirs();
        for (String name : new String[] {"demo_en.tmt", "demo_ru.tmt"})
            java.nio.file.Files.copy(new File("src/main/res/raw", name).toPath(), new File(served, name).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        int port = new stubs.server.SurveyServer().start(served, "USER1", null);
        quanolin.sure.app.Sure.getAppSettings().setCurrentServer("http://127.0.0.1:" + port);
        System.out.println("== survey server stand-in: http://127.0.0.1:" + port + " serving " + served + ", login USER1");
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            show(activity, screen);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, next).setup();
            activity = c.get();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
        print(root);
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("   saved " + png);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
