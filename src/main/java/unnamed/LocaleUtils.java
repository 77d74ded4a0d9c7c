package unnamed;

import androidx.core.text.ICUCompat;

import java.util.Locale;

public abstract class LocaleUtils {
    public static final Locale[] placeholderLocales = new Locale[] {
        new Locale("", ""),
        new Locale("", "")
    };
    
    public static Locale parseLocale(String langCode) {
        return Locale.forLanguageTag(langCode);
    }
    
    public static boolean isSameLocale(Locale firstLocale, Locale secondLocale) {
        if (firstLocale.equals(secondLocale)) {
            return true;
        }
        
        if (!firstLocale.getLanguage().equals(secondLocale.getLanguage())) { // The languages must match, otherwise it's not the same locale.
            return false;
        }
        
        for (Locale l : placeholderLocales) {
            if (l.equals(firstLocale)) { // firstLocale is a placeholder, hence it's a different locale than secondLocale.
                return false;
            }
        }
        
        for (Locale l : placeholderLocales) {
            if (l.equals(secondLocale)) { // secondLocale is a placeholder, hence it's a different locale than firstLocale.
                return false;
            }
        }
        
        //The languages match and both locales are not placeholders
        String firstFullScript = ICUCompat.maximizeAndGetScript(firstLocale);
        if (firstFullScript.isEmpty()) {
            String firstCountry = firstLocale.getCountry();
            return firstCountry.isEmpty() || firstCountry.equals(secondLocale.getCountry());
        } else {
            return firstFullScript.equals(ICUCompat.maximizeAndGetScript(secondLocale));
        }
    }
}
