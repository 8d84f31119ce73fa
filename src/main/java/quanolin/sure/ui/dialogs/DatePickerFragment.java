/*
 * Shows a spinner-only date dialog and reports the picked date, with the hosting activity, to an
 * OnDateChosenListener. The date and the navigation flag travel in the saved Bundle. A Bundle
 * cannot hold the listener object, so onSaveInstanceState parks it in a static field, and the
 * recreated fragment's onCreateDialog takes it back and clears it. showInActivity copies the
 * activity's hidden-navigation system UI to the dialog window. The attach and detach callbacks
 * register and unregister the fragment with a DialogHost activity.
 */
package quanolin.sure.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import quanolin.sure.activities.DialogHost;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface OnDateChosenListener {
		void onDateChosen(Activity activity, DatePicker datePicker, int year, int month, int day);
	}

	private int year;
	private int month;
	private int day;
	private boolean hideNavigation;

	private Activity activity;
	private OnDateChosenListener listener;
	/**
	 * Shared by all instances: it holds a listener only from onSaveInstanceState until the next
	 * onCreateDialog with a Bundle, and is cleared there, by onDismiss and by the constructor.
	 */
	private static OnDateChosenListener savedListener;

	/**
	 * Used when the framework recreates the fragment; the date comes back from the Bundle.
	 */
	public DatePickerFragment() {
	}

	/**
	 * month is handed unchanged to DatePickerDialog, which counts months from zero (0 is January).
	 */
	public DatePickerFragment(int year, int month, int day, OnDateChosenListener listener) {

		this.year = year;
		this.month = month;
		this.day = day;
		this.listener = listener;
		// Drops any listener parked by an earlier saved fragment.
		savedListener = null;
	}

	public void showInActivity(Activity activity) {
		show(activity.getFragmentManager(), null);
		// show() only queues the transaction, so this flag is set before the onCreateDialog that
		// runs below reads it.
		hideNavigation = (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
		if (hideNavigation) {
			// Runs onCreateDialog now, so getDialog() is non-null. The window was created not
			// focusable, so it is shown without taking focus; it then gets the activity's
			// visibility flags and becomes focusable again.
			getFragmentManager().executePendingTransactions();
			getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
			getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		// Puts WindowCallbackWrapper, built with the activity, in front of the window's existing
		// callback.
		Window window = getDialog().getWindow();
		if (window != null)
			window.setCallback(new WindowCallbackWrapper(window.getCallback(), getActivity()));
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
		if (activity instanceof DialogHost)
			((DialogHost)activity).addDialog(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle state) {
		// A Bundle means the framework rebuilt the fragment with the empty constructor, so the
		// fields are restored here, each defaulting to its current value.
		if (state != null) {
			listener = savedListener;
			savedListener = null;
			hideNavigation = state.getBoolean("hideNavigation");
			year = state.getInt("year", year);
			month = state.getInt("month", month);
			day = state.getInt("day", day);
		}

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dlg = new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_DARK, this, year, month, day);
		// Spinners only; the calendar view is turned off.
		dlg.getDatePicker().setSpinnersShown(true);
		dlg.getDatePicker().setCalendarViewShown(false);

		if (hideNavigation) {
			// On recreation showInActivity is not called, so the dialog is shown here and given
			// the activity's visibility flags and focus. On a first show it starts not focusable,
			// and showInActivity clears the flag after copying the flags.
			if (state != null) {
				dlg.show();
				dlg.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
				dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else {
				dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		}

		return dlg;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// After recreation the listener is null when none was parked, and the chosen date is then
		// dropped.
		if (listener != null)
			listener.onDateChosen(activity, view, year, month, day);
	}

	@Override
	public void onDetach() {
		if (activity instanceof DialogHost)
			((DialogHost)activity).removeDialog(this);

		super.onDetach();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cleared so that a closed dialog's listener is never handed to a later recreation.
		savedListener = null;
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("hideNavigation", hideNavigation);
		state.putInt("year", year);
		state.putInt("month", month);
		state.putInt("day", day);
		// Read back and cleared in onCreateDialog of the recreated fragment.
		savedListener = listener;
	}
}
