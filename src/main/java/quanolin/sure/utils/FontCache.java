/*
 * Loads Typefaces from app assets and keeps each in a static map keyed by asset path, so a
 * successful load happens once per process.
 */
package quanolin.sure.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

	private static HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	public static Typeface getIconTypeface(Context ctx) {
		return loadTypeface("fonts/fontawesome-webfont.ttf", ctx);
	}

	public static Typeface loadTypeface(String typefaceName, Context ctx) {
		Typeface temp = typefaceCache.get(typefaceName);

		if (temp == null) {
			try {
				temp = Typeface.createFromAsset(ctx.getAssets(), typefaceName);
			} catch (Exception e) {
				// A failed load returns null without caching, so a later call tries again.
				return null;
			}

			typefaceCache.put(typefaceName, temp);
		}

		return temp;
	}
}
