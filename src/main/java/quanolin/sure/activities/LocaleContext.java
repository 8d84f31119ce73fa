package quanolin.sure.activities;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A Context whose resources use the chosen interface language, whatever the device language is.
 */
public class LocaleContext {

    public static Context wrap(Context base, Locale locale) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
