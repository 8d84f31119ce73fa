/*
 * Scroll container whose onTouchEvent always returns false, reporting every touch as unhandled, so
 * ScrollView's own drag scrolling is not run; it can still be scrolled from code.
 */
package quanolin.sure.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that ignores touch events.
 */
public class FakeScrollView extends ScrollView {
    
    public FakeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
