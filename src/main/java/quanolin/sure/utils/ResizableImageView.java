/*
 * An ImageView that takes its height from the height spec and derives its width from the
 * drawable's aspect ratio, ignoring the width spec. Without a drawable, it measures as a plain
 * ImageView.
 */
package quanolin.sure.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

	// *** Constructors ***

	public ResizableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	// *** Methods ***

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final Drawable d = getDrawable();

		if (d != null) {
			final int width, height; 
			final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
				height = 0;
			else
				height = specHeightSize;
			// Example: a 200x100 drawable with a spec height of 300 gives ceil(300 * 200 / 100) =
			// 600, plus left and right padding. An UNSPECIFIED height gives height 0, so the width
			// is padding only.
			width = (int) Math.ceil((height * (float) d.getIntrinsicWidth() / d.getIntrinsicHeight())) + getPaddingLeft() + getPaddingRight();
			setMeasuredDimension(width, height);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
