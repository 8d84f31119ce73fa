/*
 * Base for AlertDialog fragments built from a layout that a subclass fills in setupContent. Each
 * instance gets an id and sits in a static id-to-instance map, so after recreation the new
 * fragment finds its predecessor, takes over its callbacks, passes it to setupContent and carries
 * out a close requested while it was away. The state field records the phase: NORMAL once built,
 * RECREATED after a save, CLOSING when dismiss came in outside NORMAL, and PENDING when shown into
 * an inactive activity. onCreateDialog also applies the cancel modes, window size, keyboard flags
 * and hidden navigation. The id, layout, flags and title go in the Bundle.
 */
package quanolin.sure.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import common.app.callbacks.ResultCallback;
import quanolin.sure.activities.DialogHost;
import quanolin.sure.app.Sure;

import java.util.HashMap;

public abstract class SureDialogFragment extends DialogFragment {

	/**
	 * Keyed by dialogId. An entry stays from show or pending until a real dismiss, or until detach
	 * from a finishing activity.
	 */
	private static HashMap<Integer, SureDialogFragment> activeDialogs = new HashMap<>();

	private static final int DLG_STATE_NORMAL = 1;
	private static final int DLG_STATE_RECREATED = 2;
	private static final int DLG_STATE_CLOSING = 3;
	private static final int DLG_STATE_PENDING = 4;

	// bits of cancelableMode
	private static final int CANCELABLE_BUTTON = 1;
	/**
	 * Both bits (3) allow the back button and a touch outside.
	 */
	private static final int CANCELABLE_TOUCH = 2;

	/**
	 * Starts at 0, so the first id is 1. It is raised on restore so that new ids do not collide
	 * with restored ones.
	 */
	private static int nextId;
	private int dialogId;

	protected int layoutId;
	protected Activity activity;
	protected AlertDialog dialog;
	protected ResultCallback cancelCallback;
	protected ResultCallback dismissCallback;

	protected boolean noHideNavigation;

	private int state;
	private CharSequence title;
	private boolean navigationHidden;
	private boolean fullscreen;
	private boolean keyboardAllowed;
	private int cancelableMode;



	public SureDialogFragment() {

	}

	/**
	 * The default mode allows a back-button cancel but not a touch outside.
	 */
	public SureDialogFragment(int layoutId, boolean fullscreen) {
		dialogId = ++nextId;
		this.layoutId = layoutId;
		this.fullscreen = fullscreen;
		this.cancelableMode = CANCELABLE_BUTTON;
	}
	public SureDialogFragment(int layoutId, boolean fullscreen, int cancelMode) {
		dialogId = ++nextId;
		this.layoutId = layoutId;
		this.fullscreen = fullscreen;
		this.cancelableMode = cancelMode;
	}


	/**
	 * setupContent gets the inflated layout, the saved Bundle and the previous instance (null on
	 * first show) before builder.setView, so subclasses fill the views before the dialog is built.
	 */
	private void createDialog(Activity activity, Bundle state, SureDialogFragment prevDlg) {
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(layoutId, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		setupContent(activity, layout, state, prevDlg);
		builder.setView(layout);
		if (title != null)
			builder.setTitle(title);

		dialog = builder.create();
		dialog.setCancelable((cancelableMode & CANCELABLE_BUTTON) != 0);
		dialog.setCanceledOnTouchOutside((cancelableMode & CANCELABLE_TOUCH) != 0);
		setCancelable((cancelableMode & CANCELABLE_BUTTON) != 0);
	}

	private void applyLayoutParams() {
		if (dialog == null)
			return;

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());

		// Fullscreen uses the screen width minus 10 px (1080 gives 1070) and full height.
		// Otherwise the width wraps, and the height is half the pixel height on wide screens, else
		// two thirds of getScreenHeight().
		lp.width = fullscreen ? Sure.getScreenWidthPixels() - 10 : WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = fullscreen ? WindowManager.LayoutParams.MATCH_PARENT : Sure.isWideScreen() ? Sure.getScreenHeightPixels() / 2 : Sure.getScreenHeight() * 2 / 3;

		if (fullscreen)
			dialog.getWindow().setAttributes(lp);
		else
			dialog.getWindow().setLayout(lp.width, lp.height);

	}

	private void applyWindowFlags() {
		// Called before the dialog exists, this only leaves the flag stored; onCreateDialog
		// applies it.
		if (!keyboardAllowed || dialog == null)
			return;

		// Clearing both flags lets the window take focus and the input method; resize mode shrinks
		// the dialog above the keyboard.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public void close() {
		dismiss();
	}

	protected abstract void setupContent(Activity activity, View layout, Bundle state, SureDialogFragment prevDlg);

	@Override
	public void dismiss() {
		// Only NORMAL with a fragment manager closes now. Any other state but PENDING becomes
		// CLOSING and keeps its map entry, so the recreated fragment finishes the close. PENDING
		// only drops the entry, since nothing was shown.
		if (state != DLG_STATE_PENDING) {
			if (state == DLG_STATE_NORMAL && getFragmentManager() != null) {
				if (getActivity() != null)
					super.dismiss(); // fragment is attached to an activity - let it do the work
				else if (getDialog() != null)
					getDialog().dismiss();
			} else {
				state = DLG_STATE_CLOSING;
				return;
			}
		}
		// Reached after a real dismiss or for a pending dialog.
		activeDialogs.remove(dialogId);
	}

	protected final void setAllowKeyboard(boolean alloKB) {
		keyboardAllowed = alloKB;
		applyWindowFlags();
	}

	public SureDialogFragment setCancelCallback(ResultCallback cb) {
		cancelCallback = cb;
		return this;
	}

	public SureDialogFragment setDismissCallback(ResultCallback cb) {
		dismissCallback = cb;
		return this;
	}

	public SureDialogFragment setTitle(int textRes) {
		title = Sure.getStringRes(textRes);
		return this;
	}

	public SureDialogFragment setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	public SureDialogFragment setTitle(String title) {
		this.title = title;
		return this;
	}

	public void showInActivity(Activity activity) {
		showInActivity(activity, null);
	}
	public void showInActivity(Activity activity, String tag) {
		// Nothing is shown for an inactive activity; the instance is only kept in the map as
		// PENDING.
		if (!Sure.isActivityActive(activity)) {
			state = DLG_STATE_PENDING;
			activeDialogs.put(dialogId, this);
			return;
		}

		show(activity.getFragmentManager(), tag);
		// Same focus sequence as DatePickerFragment; noHideNavigation lets a subclass opt out.
		navigationHidden = !noHideNavigation && (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
		if (navigationHidden) {
			getFragmentManager().executePendingTransactions();
			getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
			getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

		Window window = getDialog().getWindow();
		if (window != null)
			window.setCallback(new WindowCallbackWrapper(window.getCallback(), getActivity()));

		// Carries out a close requested while the fragment was being recreated.
		if (this.state == DLG_STATE_CLOSING)
			super.dismiss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		if (activity instanceof DialogHost)
			((DialogHost)activity).addDialog(this);
	}

	@Override
	@SuppressLint("NewApi")
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (Activity) context;
		if (this.activity instanceof DialogHost)
			((DialogHost)this.activity).addDialog(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Dismisses first, then runs the callback with the activity, 0 and null.
		dismiss();
		if (cancelCallback != null)
			cancelCallback.onResult(activity, 0, null);
	}

	@Override
	public Dialog onCreateDialog(Bundle state) {
		SureDialogFragment prevDlg = null;
		if (state != null) {
			// Refills the fields that the empty constructor left unset.
			dialogId = state.getInt("id");
			if (nextId < dialogId)
				nextId = dialogId;
			cancelableMode = state.getInt("cancelableMode");
			layoutId = state.getInt("layoutId");
			fullscreen = state.getBoolean("fullscreen");
			navigationHidden = state.getBoolean("hideNavigation");
			noHideNavigation = state.getBoolean("noHideNavigation");
			title = state.getCharSequence("title");
			keyboardAllowed = state.getBoolean("allowKB");

			prevDlg = activeDialogs.get(dialogId);

			// A close was requested while away: the fragment is dismissed and a blank Dialog
			// returned, and setupContent is not called.
			if (prevDlg != null && prevDlg.state == DLG_STATE_CLOSING) {
				super.dismiss();
				activeDialogs.remove(dialogId);
				return new Dialog(activity);
			}

			if (prevDlg != null) {
				// Callbacks are not in the Bundle, so they come from the previous instance.
				cancelCallback = prevDlg.cancelCallback;
				dismissCallback = prevDlg.dismissCallback;
			}
		}

		createDialog(activity, state, prevDlg);

		if (this.state != DLG_STATE_CLOSING) {
			this.state = DLG_STATE_NORMAL;
			// Replaces the previous instance under the same id.
			activeDialogs.put(dialogId, this);
		}

		if (navigationHidden) {
			if (state != null) {
				dialog.show();
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else {
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		}

		// Size and keyboard flags are applied to the created window after it is shown.
		dialog.show();
		applyLayoutParams();
		applyWindowFlags();
		return dialog;
	}

	@Override
	public void onDetach() {
		if (activity instanceof DialogHost)
			((DialogHost)activity).removeDialog(this);
		// On a configuration change the entry stays, so the recreated fragment can find this
		// instance.
		if (activity != null && activity.isFinishing() && activeDialogs.get(dialogId) == this)
			activeDialogs.remove(dialogId);

		super.onDetach();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Skipped only while the activity tears down for a configuration change; a requested close
		// (CLOSING) or a missing activity always fires it.
		if (dismissCallback != null && (state == DLG_STATE_CLOSING || activity == null || !activity.isChangingConfigurations()))
			dismissCallback.onResult(activity, 0, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (state == DLG_STATE_RECREATED)
			state = DLG_STATE_NORMAL;
		else if (state == DLG_STATE_CLOSING) {
			// Set back to NORMAL first, so that dismiss() really closes instead of marking CLOSING
			// again.
			state = DLG_STATE_NORMAL;
			dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		state.putInt("id", dialogId);
		state.putInt("cancelableMode", cancelableMode);
		state.putInt("layoutId", layoutId);
		state.putBoolean("fullscreen", fullscreen);
		state.putBoolean("hideNavigation", navigationHidden);
		state.putBoolean("noHideNavigation", noHideNavigation);
		state.putCharSequence("title", title);
		state.putBoolean("allowKB", keyboardAllowed);

		// Marks RECREATED, so a dismiss before the next onResume is deferred as CLOSING.
		this.state = DLG_STATE_RECREATED;
	}

}
