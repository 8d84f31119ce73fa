/*
 * Maps numeric font ids to typefaces and can install them as process-wide defaults by writing
 * private static fields of Typeface through reflection. Ids 2 to 4, and any id outside 2 to 8,
 * load bundled asset fonts unless the app's standard-font setting picks the matching system
 * sans-serif style. Ids 5 to 8 always use system families. applyCustomFonts builds these typefaces
 * and swaps the defaults in a way that depends on the SDK level. Reflection failures are logged or
 * printed, and the remaining steps still run.
 */
package quanolin.sure.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import quanolin.sure.app.Sure;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TypefaceUtil {
    public static Typeface getTypeface(int fontId, Context context) {
        boolean stdFont = Sure.getAppSettings().isStdFont();
        // With stdFont off, id 1 or 0 falls to the default case and loads the regular bundled
        // font; with stdFont on, id 3 yields system sans-serif italic.
        switch (fontId) {
            case 2:
                if (stdFont) {
                    return Typeface.create("sans-serif", Typeface.BOLD);
                }
                return FontCache.loadTypeface("fonts/GothamPro-Bold.ttf", context);
            case 3:
                if (stdFont) {
                    return Typeface.create("sans-serif", Typeface.ITALIC);
                }
                return FontCache.loadTypeface("fonts/GothamPro-Italic.ttf", context);
            case 4:
                if (stdFont) {
                    return Typeface.create("sans-serif", Typeface.BOLD_ITALIC);
                }
                return FontCache.loadTypeface("fonts/GothamPro-BoldItalic.ttf", context);
            case 5:
                // Ids 5 to 8 ignore stdFont.
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case 6:
                return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            case 7:
                return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            case 8:
                return Typeface.create("sans-serif-thin", Typeface.NORMAL);
            default:
                if (stdFont) {
                    return Typeface.create("sans-serif", Typeface.NORMAL);
                }
                return FontCache.loadTypeface("fonts/GothamPro.ttf", context);
        }
    }

    public static Typeface getDefaultTypeface(Context context) {
        return getTypeface(1, context);
    }

    public static void setTypefaceField(String fieldName, Typeface typface) {
        try {
            Field f = Typeface.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            // null works as the target because the field is static; the accessible flag is reset
            // afterwards.
            f.set(null, typface);
            f.setAccessible(false);
        } catch (Exception e) {
            FileLogger.logError("TypefaceUtil", "Can not set custom font " + typface.toString() + " instead of " + fieldName);
        }
    }

    public static void applyCustomFonts(Context context) {
        Typeface fontRegular = getTypeface(1, context);
        Typeface fontBold = getTypeface(2, context);
        Typeface fontItalic = getTypeface(3, context);
        Typeface fontBoldItalic = getTypeface(4, context);
        int sdkVersion = Build.VERSION.SDK_INT;
        // On API 21 to 27, entries keyed by family name are merged into the system font map. Other
        // levels instead replace the SANS_SERIF, SERIF and sDefaults fields.
        if (sdkVersion >= 21 && sdkVersion < 28) {
            Typeface fontLight = getTypeface(5, context);
            Typeface fontCondensed = getTypeface(6, context);
            Typeface fontMedium = getTypeface(7, context);
            Typeface fontThin = getTypeface(8, context);

            Map<String, Typeface> newMap = new HashMap<>();
            newMap.put("sans-serif", fontRegular);
            newMap.put("sans-serif-light", fontLight);
            newMap.put("sans-serif-condensed", fontCondensed);
            newMap.put("sans-serif-thin", fontThin);
            newMap.put("sans-serif-medium", fontMedium);
            setSystemFontMap(newMap);
        } else {
            setTypefaceField("SANS_SERIF", fontRegular);
            setTypefaceField("SERIF", fontRegular);
            try {
                Field sDefaults = Typeface.class.getDeclaredField("sDefaults");
                sDefaults.setAccessible(true);
                // Order matters: sDefaults is indexed by style, and Typeface.NORMAL, BOLD, ITALIC
                // and BOLD_ITALIC are 0 to 3.
                sDefaults.set(null, new Typeface[]{
                        fontRegular,
                        fontBold,
                        fontItalic,
                        fontBoldItalic});
            } catch (NoSuchFieldException e2) {
                e2.printStackTrace();
            } catch (IllegalAccessException e4) {
                e4.printStackTrace();
            } catch (IllegalArgumentException e3) {
                e3.printStackTrace();
            }
        }

        // Both paths end by replacing DEFAULT and DEFAULT_BOLD.
        setTypefaceField("DEFAULT", fontRegular);
        setTypefaceField("DEFAULT_BOLD", fontBold);
    }

    /**
     * Merges into the existing map with putAll, so families not in newMap stay available. If the
     * field holds null, newMap itself is stored. All three catches log the same message with the
     * exception.
     */
    private static void setSystemFontMap(Map<String, Typeface> newMap) {
        try {
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            Map<String, Typeface> oldFontMap = (Map<String, Typeface>) field.get(null);
            if (oldFontMap != null) {
                oldFontMap.putAll(newMap);
            } else {
                oldFontMap = newMap;
            }
            field.set(null, oldFontMap);
            field.setAccessible(false);
        } catch (NoSuchFieldException e) {
            FileLogger.logErrorWithError("TypefaceUtil", "Cannot set custom fonts", e);
        } catch (IllegalAccessException e) {
            FileLogger.logErrorWithError("TypefaceUtil", "Cannot set custom fonts", e);
        } catch (Exception e) {
            FileLogger.logErrorWithError("TypefaceUtil", "Cannot set custom fonts", e);
        }
    }
}
