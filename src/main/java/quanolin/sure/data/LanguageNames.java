package quanolin.sure.data;

import android.content.Context;

import quanolin.sure.pro.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Display names of the language codes that templates and the interface use.
 */
public class LanguageNames {
	private static final HashMap<String, String> names = new HashMap<>();

	/**
	 * Loads the names of the interface languages from the resources.
	 */
	public static void loadLanguages(Context context) {
		String[] codes = context.getResources().getStringArray(R.array.interface_language_codes);
		String[] labels = context.getResources().getStringArray(R.array.interface_language_names);
		synchronized (names) {
			names.clear();
			for (int i = 0; i < codes.length && i < labels.length; ++i) {
				names.put(codes[i].toLowerCase(Locale.US), labels[i]);
			}
		}
	}

	/**
	 * Name of the language with the given code, in that language; the code itself when it is unknown.
	 */
	public static String getLanguageName(String code) {
		if (code == null || code.length() == 0)
			return "";
		String name;
		synchronized (names) {
			name = names.get(code.toLowerCase(Locale.US));
		}
		if (name != null)
			return name;
		Locale locale = new Locale(code);
		name = locale.getDisplayLanguage(locale);
		if (name.length() == 0 || name.equalsIgnoreCase(code))
			return code;
		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}
}
