package quanolin.sure.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TimePicker;

import quanolin.sure.activities.DialogHost;

/**
 * Dialog for choosing the time using a {@link TimePickerDialog}
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private int hour, minute;
    private TimeChosenListener listener;

    // static so the listener is kept across config changes
    private static TimeChosenListener pendingListener;

    public interface TimeChosenListener {
        void onTimeChosen(Activity activity, TimePicker view, int hour, int minute);
    }

    private Activity activity;
    private boolean hideNavigation;

    /**
     * Used when the framework recreates the fragment; the time comes back from the Bundle.
     */
    public TimePickerFragment() {
    }

    /**
     * Constructor
     * @param hour prefill hours
     * @param minute prefill minutes
     * @param l called when the user confirmed the time in the picker
     */
    public TimePickerFragment(int hour, int minute, TimeChosenListener l) {
        super();
        this.hour = hour;
        this.minute = minute;
        listener = l;
        // Clears any listener left by an earlier picker, so a later restore cannot pick it up.
        pendingListener = null;
    }

    public void showOn(Activity activity) {
        show(activity.getFragmentManager(), null);
        // Read after show(): the transaction is still pending, so onCreateDialog has not run yet
        // and will see this value.
        hideNavigation = (activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        if (hideNavigation) {
            // Forces onCreateDialog to run now so getDialog() is not null. That call added
            // FLAG_NOT_FOCUSABLE, which is cleared once the activity's system UI flags are copied.
            getFragmentManager().executePendingTransactions();
            getDialog().getWindow().getDecorView()
                    .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setCallback(new WindowCallbackWrapper(window.getCallback(), getActivity()));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof DialogHost) {
            ((DialogHost)activity).addDialog(this);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (Activity) activity;
        if (activity instanceof DialogHost) {
            ((DialogHost)activity).addDialog(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The listener is not in the Bundle; it is taken once from the static field that
            // onSaveInstanceState filled.
            listener = pendingListener;
            pendingListener = null;
            hideNavigation = savedInstanceState.getBoolean("hideNavigation");
            hour = savedInstanceState.getInt("hour", hour);
            minute = savedInstanceState.getInt("minute", minute);
        }

        TimePickerDialog dialog =
                new TimePickerDialog(activity, TimePickerDialog.THEME_HOLO_DARK, this, hour, minute, true);

        if (hideNavigation) {
            if (savedInstanceState != null) {
                dialog.show();
                // show(getFragmentManager(), null) was called when we had no DecorView.
                // Apply the activity's system UI visibility to the dialog
                // and make it focusable again:
                dialog.getWindow().getDecorView()
                        .setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                // first call: keep the dialog from taking focus until showOn adjusts it
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
        return dialog;
    }

    @Override
    public void onDetach() {
        // Unregisters from the host that onAttach registered with.
        if (activity instanceof DialogHost) {
            ((DialogHost)activity).removeDialog(this);
        }
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        pendingListener = null; // don't care if picked value or dismissed, clear listener
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hideNavigation", hideNavigation);
        outState.putInt("hour", hour);
        outState.putInt("minute", minute);

        // Hands the listener to the instance the system creates next; onCreateDialog reads and
        // then clears it.
        pendingListener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
        // After recreation, listener is whatever pendingListener held, which may be null.
        if (listener != null) {
            listener.onTimeChosen(activity, view, hourOfDay, minuteOfHour);
        }
    }

}
