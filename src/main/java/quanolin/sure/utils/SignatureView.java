/*
 * Lets the user draw strokes with a finger onto an off-screen bitmap, optionally over a background
 * image, and shows that bitmap together with the stroke in progress. On the first draw after it
 * has a width, prepareBitmap sizes the view, creates the drawing bitmap and binds a Canvas to it.
 * Touch down, move and up build a smoothed Path, which is painted into the bitmap when the finger
 * lifts. load, set and reset swap the images and clear the layout flag so the next draw prepares
 * everything again.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import quanolin.sure.app.Sure;
import quanolin.sure.data.Attachment;

public class SignatureView extends View {


    private Context context;
    private Paint paint;
    private Path path;
    private float lastX, lastY;
    private Bitmap bitmap, backgroundBitmap;
    private String backFilename;
    private Canvas canvas;
    /**
     * maxWidth is the smaller screen dimension and viewHeightLimit is the view's height; both are
     * captured on the first preparation only.
     */
    private int maxWidth, viewWidth, viewHeight, viewHeightLimit;
    /**
     * Guards prepareBitmap so it runs once until reset clears it.
     */
    private boolean laidOut;


    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    /**
     * With a background, the view is scaled to the full height limit and then shrunk to fit
     * maxWidth. Example: limit 400, background 300x200 gives width ceil(400/200*300) = 600; with
     * maxWidth 480 the size becomes 480 x ceil(480/300*200) = 320.
     */
    private void prepareBitmap() {
        if (laidOut) return;
        if (maxWidth == 0) {
            maxWidth = Math.min(Sure.getScreenWidthPixels(), Sure.getScreenHeightPixels());
            viewHeightLimit = getHeight();
        }
        laidOut = true;
        if (bitmap == null) {
            if (backgroundBitmap != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                backgroundBitmap.setDensity(metrics.densityDpi);
                viewHeight = viewHeightLimit;
                viewWidth = (int) Math.ceil((double) viewHeight / (double) backgroundBitmap.getHeight() * (double) backgroundBitmap.getWidth());
                if (viewWidth > maxWidth) {
                    viewWidth = maxWidth;
                    viewHeight = (int) Math.ceil((double) viewWidth / (double) backgroundBitmap.getWidth() * (double) backgroundBitmap.getHeight());
                }

                if (getWidth() != viewWidth || getHeight() != viewHeight) {
                    setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));
                }
                // Scaled without filtering. The drawing bitmap is a separate mutable copy, so
                // strokes never touch backgroundBitmap, and clear() can copy from it again.
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, viewWidth, viewHeight, false);
                this.bitmap = backgroundBitmap.copy(backgroundBitmap.getConfig(), true);
            } else {
                setLayoutParams(new LinearLayout.LayoutParams(maxWidth, viewHeightLimit));
                this.bitmap = Bitmap.createBitmap(maxWidth, viewHeightLimit, Bitmap.Config.RGB_565);
                clear();
            }
        } else {
            // A supplied drawing bitmap is not scaled; the view takes the background's size as it
            // stands.
            if (backgroundBitmap != null) {
                viewWidth = backgroundBitmap.getWidth();
                viewHeight = backgroundBitmap.getHeight();
                if (getWidth() != viewWidth || getHeight() != viewHeight) {
                    setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));
                }
            } else {
                setLayoutParams(new LinearLayout.LayoutParams(maxWidth, viewHeightLimit));
            }
        }
        // The canvas is created only once and is kept until reset sets it to null.
        if (canvas == null) canvas = new Canvas(bitmap);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(getResources().getColor(android.R.color.black));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6);
        path = new Path();
    }

    /**
     * Ignores moves under 4 pixels on both axes. Otherwise it curves toward the midpoint, using
     * the last point as the control point. Example: last (10,10), new (20,14) adds
     * quadTo(10,10,15,12).
     */
    private void extendPath(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            // Set control point to be the original point
            // Cut the distance by half
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void startStroke(float x, float y) {
        // Stops a scrolling parent from taking over the gesture while the user draws.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Reset the path
        path.reset();
        // Move pointer to current x, y
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void endStroke() {
        // There should be a straight line now from starting point to current
        // and then connection
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, paint);
        // Resetting stops onDraw from drawing the committed stroke a second time as a live path.
        path.reset();
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    public void clear() {
        if (bitmap != null) {
            if (backgroundBitmap != null) {
                // Replaces the drawing with a fresh copy of the background and points the canvas
                // at it.
                this.bitmap = backgroundBitmap.copy(backgroundBitmap.getConfig(), true);
                canvas.setBitmap(bitmap);
                invalidate();
            } else {
                bitmap.eraseColor(Color.WHITE);
                invalidate();
            }
        }
    }

    public void reset() {
        canvas = null;
        bitmap = null;
        backgroundBitmap = null;
        backFilename = null;
        laidOut = false;
        path.reset();
    }


    /**
     * The backBitmap argument takes priority; if it is null, the background is decoded from the
     * attachment's file. backFilename is set only when a background exists and the attachment file
     * is available. Preparation waits for onDraw if the view has no width yet.
     */
    public void load(Bitmap signBitmap, Bitmap backBitmap, Attachment sign) {
        this.bitmap = signBitmap;
        this.backgroundBitmap = backBitmap;
        if (sign.isFileAvailable()) {
            if (backgroundBitmap == null) backgroundBitmap = Sure.decodeBitmap(sign.getFilename());
            if (backgroundBitmap != null) {
                backFilename = sign.getFilename();
            }
        }
        if (getWidth() > 0) {
            prepareBitmap();
            invalidate();
        }
    }

    public Bitmap get() {
        return this.bitmap;
    }

    public String getBackFilename() {
        return backFilename;
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The parameter canvas shadows the field: the view's canvas receives the bitmap and live
        // path, while the field is used only by endStroke.
        if (getWidth() > 0) prepareBitmap();

        if (bitmap != null) {
            if (canvas != null) {
                // Copy drawing bitmap to this canvas
                canvas.drawBitmap(bitmap, 0, 0, null);
                // Draw current path
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        // Touches are ignored until prepareBitmap has made a bitmap and a canvas; returning false
        // lets the events go to other views.
        if (bitmap != null && canvas != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    extendPath(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    break;
                default:
                    // Other actions are consumed without a redraw.
                    return true;
            }
            // In both cases just redraw
            // onDraw draws the bitmap and path
            invalidate();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Because reset drops the background, the given bitmap is shown on its own at maxWidth by the
     * height limit.
     */
    public void set(Bitmap bitmap) {
        reset();
        this.bitmap = bitmap;
        if (getWidth() > 0) {
            prepareBitmap();
            invalidate();
        }
    }

}
