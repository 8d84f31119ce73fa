/*
 * Every Window.Callback method is forwarded unchanged to the wrapped callback, except touch
 * dispatch. For touches, the given activity is first told of user interaction on each ACTION_DOWN.
 * Placed as a window's callback in front of its previous one, it makes touches on that window
 * reach the activity's onUserInteraction. Menus, panels, action modes, focus and key events stay
 * entirely with the original callback. The class keeps no state beyond the two references passed
 * to the constructor.
 */
package quanolin.sure.ui.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class WindowCallbackWrapper implements Window.Callback {

	/**
	 * Every method dereferences this without a null check, so a null callback makes the first
	 * forwarded call throw NullPointerException.
	 */
	private final Window.Callback callback;
	/**
	 * May be null, in which case touches are forwarded without any interaction notice.
	 */
	private final Activity activity;

	public WindowCallbackWrapper(final Window.Callback callback, final Activity activity) {
		this.callback = callback;
		this.activity = activity;
	}

	@Override
	public boolean dispatchGenericMotionEvent(final MotionEvent event) {
		return this.callback.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		return this.callback.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(final KeyEvent event) {
		return this.callback.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
		return this.callback.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// Only ACTION_DOWN counts, so a whole gesture (down, moves, up) triggers onUserInteraction
		// once, and always before the wrapped callback sees the event.
		if (event.getAction() == MotionEvent.ACTION_DOWN && this.activity != null)
			this.activity.onUserInteraction();
		return this.callback.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(final MotionEvent event) {
		return this.callback.dispatchTrackballEvent(event);
	}

	@Override
	public void onActionModeFinished(final ActionMode mode) {
		this.callback.onActionModeFinished(mode);
	}

	@Override
	public void onActionModeStarted(final ActionMode mode) {
		this.callback.onActionModeStarted(mode);
	}

	@Override
	public void onAttachedToWindow() {
		this.callback.onAttachedToWindow();
	}

	@Override
	public void onContentChanged() {
		this.callback.onContentChanged();
	}

	@Override
	public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
		return this.callback.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelView(final int featureId) {
		return this.callback.onCreatePanelView(featureId);
	}

	/**
	 * The wrapped callback's call stands in for a super call here, so the lint check is silenced.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onDetachedFromWindow() {
		this.callback.onDetachedFromWindow();
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		return this.callback.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(final int featureId, final Menu menu) {
		return this.callback.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(final int featureId, final Menu menu) {
		this.callback.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(final int featureId, final View v, final Menu menu) {
		return this.callback.onPreparePanel(featureId, v, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return this.callback.onSearchRequested();
	}

	/**
	 * SearchEvent and this overload exist only from API 23, which the annotation records for lint.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public boolean onSearchRequested(final SearchEvent searchEvent) {
		return this.callback.onSearchRequested(searchEvent);
	}

	@Override
	public void onWindowAttributesChanged(final WindowManager.LayoutParams attrs) {
		this.callback.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		this.callback.onWindowFocusChanged(hasFocus);
	}

	@Override
	public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
		// The parameter shadows the field, but this.callback still names the wrapped window
		// callback, so the action-mode callback is passed through as given.
		return this.callback.onWindowStartingActionMode(callback);
	}

	/**
	 * Like the SearchEvent overload, this typed variant exists only from API 23.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback, final int type) {
		return this.callback.onWindowStartingActionMode(callback, type);
	}
}
