/*
 * An EditText that draws a gray prefix string before its text. onMeasure records the prefix's
 * pixel bounds, and getCompoundPaddingLeft widens the left padding by that width so typed text
 * starts after the prefix. onDraw then paints the prefix in the gap, starting at the unwidened
 * padding edge. setPrefix requests no layout, so a new prefix's width applies at the next measure
 * pass.
 */
package quanolin.sure.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class PrefixedEditText extends EditText {

	// *** Fields ***

	private String prefix = "";
	private Rect prefixBounds = new Rect();

	// *** Constructors ***

	public PrefixedEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	// *** Methods ***

	@Override
	public int getCompoundPaddingLeft() {
		return super.getCompoundPaddingLeft() + this.prefixBounds.width();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getPaint().setColor(Color.GRAY);
		// super.getCompoundPaddingLeft() gives the x where the widened gap begins, and
		// getBaseline() lines the prefix up with the text.
		canvas.drawText(this.prefix, super.getCompoundPaddingLeft(), getBaseline(), getPaint());
	}
	
	@Override
	protected void onMeasure(int widthMS, int heightMS) {
		// Measured before super.onMeasure, so the wider padding is already in place when the text
		// layout is sized.
		getPaint().getTextBounds(this.prefix, 0, this.prefix.length(), this.prefixBounds);
		super.onMeasure(widthMS, heightMS);
	}
	
	public void setPrefix(final String prefix) {
		this.prefix = prefix;
	}
}
