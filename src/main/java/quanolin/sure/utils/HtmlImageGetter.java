/*
 * Supplies images for Html text rendering by decoding local files into drawables scaled to fit the
 * screen. A source starting with "/" is used as an absolute path; anything else is appended to
 * baseUrl. Images wider than 95% of maxImageWidth are scaled down proportionally, and null is
 * returned when decoding fails or runs out of memory.
 */
package quanolin.sure.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import quanolin.sure.app.Sure;

@SuppressWarnings("deprecation")
public class HtmlImageGetter implements Html.ImageGetter, FormController {

	/**
	 * Starts as the screen width; refreshMaxImageWidth resets it and setMaxImageWidth overrides
	 * it.
	 */
	private int maxImageWidth;
	private String baseUrl;

	public HtmlImageGetter(String baseUrl) {
		this.baseUrl = baseUrl;
		refreshMaxImageWidth();
	}

	public void refreshMaxImageWidth() {
		maxImageWidth = Sure.getScreenWidth();
	}

	public void setMaxImageWidth(int value) {
		maxImageWidth = value;
	}

	@Override
	@SuppressWarnings("deprecation")
	public Drawable getDrawable(String source) {
		Bitmap bmp = null;
		BitmapDrawable res;
		CrashHandler.clearCustomTag();
		try {
			BitmapFactory.Options bo = new BitmapFactory.Options();
			bo.inDither = false;
			bo.inPurgeable = true;
			bo.inInputShareable = true;
			bo.inTempStorage = new byte[32 * 1024];

			String url1 = source.startsWith("/") ? source : baseUrl + source;
			bmp = BitmapFactory.decodeFile(url1, bo);
			if (bmp == null)
				return null;
			// Tagging the bitmap with the display density keeps the drawable's intrinsic size
			// equal to its pixel size on this screen.
			bmp.setDensity(Sure.getAppResources().getDisplayMetrics().densityDpi);

			// resize image to fit max image width
			if (bmp.getWidth() > maxImageWidth * 0.95F) {
				int newWidth = Math.round(maxImageWidth * 0.95F);
				// Height keeps the aspect ratio via integer division and is at least 1. With
				// maxImageWidth 1080 the limit is 1026, so a 2000x1500 image becomes 1026x769.
				int newHeight = Math.max(1, bmp.getHeight() * newWidth / bmp.getWidth());
				Bitmap b = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
				// The original is recycled only after the scaled copy exists.
				bmp.recycle();
				bmp = b;
			}
			res = new BitmapDrawable(Sure.getAppResources(), bmp);
		} catch (OutOfMemoryError oome) {
			FileLogger.logErrorWithError("MyImageGetter", "On decodeBitmap in getter " + source, oome);
			return null;
		}

		try {
			res.setBounds(0, 0, res.getIntrinsicWidth(), res.getIntrinsicHeight());
		} catch (NullPointerException e) {
		}
		return res;
	}
}
