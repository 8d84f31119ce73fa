/*
 * Plays a GIF decoded with android.graphics.Movie once and then holds its last frame. setFile
 * decodes the bytes. startAnimation records the start time and posts finishTask on the main thread
 * after the GIF's length divided by speed. onDraw picks the frame from the elapsed time and keeps
 * redrawing while playing. finishAnimation, stopAnimation and onDetachedFromWindow clear the
 * playing flag and remove the view from a shared weak set, which stopAll uses to halt every
 * playing view.
 */
package quanolin.sure.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A View that plays an animated GIF once, scaled to fit and centred, at a chosen speed, and
 * tells its listener when the animation has ended.
 */
public class GifImageView extends View {

	public interface AnimationFinishListener {
		void onAnimationFinished();
	}

	/** Length used for a GIF without timing (a still image) */
	private static final int DEFAULT_DURATION = 1000;

	/**
	 * Weak keys let a view be collected once nothing else refers to it. stopAll takes a copy under
	 * the set's lock because stopAnimation removes entries while its loop runs.
	 */
	private static final Set<GifImageView> playingViews =
			Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<GifImageView, Boolean>()));

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Movie movie;
	private float speed = 1.0f;
	private long startTime;
	private boolean playing;
	private AnimationFinishListener finishListener;

	private final Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			finishAnimation();
		}
	};

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Reads the GIF from the stream and closes the stream. An unreadable GIF ends at once when started.
	 */
	public void setFile(InputStream in) {
		movie = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			byte[] data = out.toByteArray();
			// Throwable is caught so that a failed read or decode leaves movie null instead of
			// crashing, including running out of memory on a large file.
			movie = Movie.decodeByteArray(data, 0, data.length);
		} catch (Throwable ex) {
			FileLogger.logErrorWithError("GifImageView", "Cannot decode GIF", ex);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) { }
		}
		requestLayout();
		invalidate();
	}

	/**
	 * Playback speed: 1 is the GIF's own timing, 2 twice as fast.
	 */
	public void setSpeed(float speed) {
		// Zero or negative values are ignored, since startAnimation divides the duration by speed.
		if (speed > 0)
			this.speed = speed;
	}

	public void setAnimationFinishListener(AnimationFinishListener listener) {
		finishListener = listener;
	}

	private int getDuration() {
		int duration = (movie == null) ? 0 : movie.duration();
		return duration > 0 ? duration : DEFAULT_DURATION;
	}

	public void startAnimation() {
		// Drops a finish posted by an earlier start, so that a restart runs its full length.
		handler.removeCallbacks(finishTask);
		playing = true;
		playingViews.add(this);
		startTime = SystemClock.uptimeMillis();
		if (movie == null) {
			handler.post(finishTask);
			return;
		}
		// For example, a 3000 ms GIF at speed 2 finishes after 1500 ms.
		handler.postDelayed(finishTask, (long) (getDuration() / speed));
		invalidate();
	}

	/**
	 * Stops the animation without telling the listener.
	 */
	public void stopAnimation() {
		handler.removeCallbacks(finishTask);
		playing = false;
		playingViews.remove(this);
	}

	/**
	 * Stops every GIF animation that is playing.
	 */
	public static void stopAll() {
		ArrayList<GifImageView> views;
		synchronized (playingViews) {
			views = new ArrayList<>(playingViews);
		}
		for (GifImageView view : views)
			view.stopAnimation();
	}

	private void finishAnimation() {
		// Ignores a finish for a view that is no longer playing, so the listener is told at most
		// once per start.
		if (!playing)
			return;
		stopAnimation();
		// Redraws so that onDraw shows the last frame now that playing is false.
		invalidate();
		if (finishListener != null)
			finishListener.onAnimationFinished();
	}

	public boolean isPlaying() {
		return playing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (movie == null) ? 0 : movie.width();
		int height = (movie == null) ? 0 : movie.height();
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (movie == null || movie.width() <= 0 || movie.height() <= 0)
			return;
		int duration = getDuration();
		// A view that is not playing shows the last frame. While playing, elapsed time is scaled
		// by speed and capped: with duration 2000 at speed 2, 600 ms after the start gives frame
		// 1200, and from 1000 ms on it gives 1999.
		int time = duration - 1;
		if (playing) {
			long elapsed = (long) ((SystemClock.uptimeMillis() - startTime) * speed);
			time = (int) Math.min(elapsed, duration - 1);
		}
		movie.setTime(time);

		int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Fits the whole GIF inside the padded area. A 100x100 GIF in a 300x200 area gives scale
		// 2, a left offset of 50 and a top offset of 0. A zero-sized area gives scale 0, and
		// nothing is drawn.
		float scale = Math.min((float) availableWidth / movie.width(), (float) availableHeight / movie.height());
		if (scale <= 0)
			return;
		float left = getPaddingLeft() + (availableWidth - movie.width() * scale) / 2f;
		float top = getPaddingTop() + (availableHeight - movie.height() * scale) / 2f;
		canvas.save();
		canvas.translate(left, top);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();

		if (playing)
			postInvalidateOnAnimation();
	}
}
