package quanolin.sure.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import quanolin.sure.app.Sure;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Online research ("kiosk" self-interview) support for the interview screen. The kiosk lock itself
 * (Sure.startKioskMode) hides the system bars once; showing the keyboard or a relayout brings
 * them back. attach() hooks a layout listener on the activity's window that puts the screen back
 * into full screen whenever the bars reappear while kiosk mode is on.
 */
public class OnlineResearchUtils {

	/**
	 * One listener per activity, so attaching on every layout build does not stack listeners.
	 */
	private static final Map<Activity, ViewTreeObserver.OnGlobalLayoutListener> listeners = new WeakHashMap<>();

	private OnlineResearchUtils() {
	}

	public static void attach(final Activity activity) {
		final View decorView = activity.getWindow().getDecorView();
		ViewTreeObserver.OnGlobalLayoutListener old = listeners.remove(activity);
		if (old != null) {
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(old);
		}

		final WeakReference<Activity> activityRef = new WeakReference<>(activity);
		final WeakReference<View> decorRef = new WeakReference<>(decorView);
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Activity act = activityRef.get();
				View decor = decorRef.get();
				if (decor == null) {
					return;
				}
				if (act == null || act.isFinishing() || !Sure.isKioskMode()) {
					// kiosk left (or the screen is going away): stop watching
					decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (act != null) {
						listeners.remove(act);
					}
					return;
				}
				if ((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
					Sure.setFullScreen(act, true);
				}
			}
		};
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		listeners.put(activity, listener);
	}
}
