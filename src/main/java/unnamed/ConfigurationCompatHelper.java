/*
 * Gets and sets a Configuration's locales, unwrapping a LocaleListCompat into the platform
 * LocaleList that Configuration.setLocales accepts.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

public abstract class ConfigurationCompatHelper {
    public static LocaleList getLocaleList(Configuration configuration) {
        return configuration.getLocales();
    }

    public static void setLocaleList(Configuration configuration, LocaleListCompat localeList) {
        configuration.setLocales((LocaleList) localeList.unwrap());
    }
}
