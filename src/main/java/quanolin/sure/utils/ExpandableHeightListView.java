/*
 * A ListView whose measured height is capped in one of three ways, chosen by flags. Without
 * expansion support, it measures against a near-unbounded AT_MOST limit so all rows fit. With
 * support, it caps at half the screen or at its parent LinearLayout's height. It also asks its
 * parent not to intercept touches, so it can scroll inside a scrolling parent.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;

import quanolin.sure.app.Sure;

public class ExpandableHeightListView extends ListView {

	// *** Static fields ***

	private static final String tag = ExpandableHeightListView.class.getSimpleName();

	// *** Fields ***

	private boolean expandable = true;
	private boolean limitToHalfScreen = true;
	/**
	 * Evaluated once per instance during field initialization, which runs before the constructor
	 * body, so installTouchListener already sees the final value.
	 */
	private boolean supportsExpansion = PreferencesManager.isTrialBuild();

	// *** Constructors ***

	public ExpandableHeightListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		installTouchListener();
	}

	// *** Methods ***

	@SuppressLint("ClickableViewAccessibility")
	private void installTouchListener() {
		if (this.supportsExpansion)
			setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(final View view, final MotionEvent event) {
					// Sent on every touch event, so the parent never takes over the gesture.
					// Returning false leaves the event to ListView's own handling.
					view.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
	}

	public boolean isExpandable() {
		return this.expandable;
	}

	@Override
	public void onMeasure(final int spec_width, int spec_height) {
		// the height spec is only replaced when a limit applies, otherwise it is passed on unchanged
		if (isExpandable())
			if (!this.supportsExpansion) {
				// MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest
				// size that fits. As an AT_MOST limit it lets the list grow to its full content
				// height.
				spec_height = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			} else if (this.limitToHalfScreen) {
				// Sure.getScreenHeight() is halved for the cap, so a 1920 px result gives an
				// AT_MOST limit of 960.
				spec_height = MeasureSpec.makeMeasureSpec(Sure.getScreenHeight() / 2, MeasureSpec.AT_MOST);
			} else {
				final ViewParent parent = getParent();
				if (parent instanceof LinearLayout) {
					// This is the height from the previous pass. Only when it is below the
					// parent's measured height does the cap become the parent's height; otherwise
					// the incoming spec stays.
					final int measuredHeight = getMeasuredHeight();
					final LinearLayout layout = (LinearLayout) parent;
					if (measuredHeight < layout.getMeasuredHeight()) {
						spec_height = MeasureSpec.makeMeasureSpec(layout.getMeasuredHeight(), MeasureSpec.AT_MOST);
					}
				}
			}
		super.onMeasure(spec_width, spec_height);
	}
}
