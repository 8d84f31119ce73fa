/*
 * A Spinner that tracks whether its dropdown is open and tells an optional listener when it opens
 * and closes. A click marks it open and notifies before the normal click handling runs. When the
 * window regains focus while the spinner is marked open, this is taken as the dropdown closing.
 */
package quanolin.sure.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {

	// *** Inner classes ***

	public interface SpinnerEventsListener {

		void onSpinnerOpened(final Spinner spinner);

		void onSpinnerClosed(final Spinner spinner);
	}

	// *** Fields ***

	private boolean opened = false;
	/**
	 * Optional, so it may be null. Each notifier copies it into a local before the null check.
	 */
	private SpinnerEventsListener listener;

	// *** Constructors ***

	public CustomSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	// *** Methods ***

	public boolean isOpened() {
		return this.opened;
	}

	/**
	 * No check of the current state is made here, so calling this twice notifies the listener
	 * twice.
	 */
	public void close() {
		this.opened = false;
		final SpinnerEventsListener listener = this.listener;
		if (listener != null)
			listener.onSpinnerClosed(this);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasBeenOpened) {
		if (isOpened() && hasBeenOpened)
			close();
	}

	@Override
	public boolean performClick() {
		this.opened = true;
		final SpinnerEventsListener listener = this.listener;
		if (listener != null)
			listener.onSpinnerOpened(this);
		return super.performClick();
	}

	public void setSpinnerEventsListener(final SpinnerEventsListener onSpinnerEventsListener) {
		this.listener = onSpinnerEventsListener;
	}
}
