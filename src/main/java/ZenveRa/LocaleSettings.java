package ZenveRa;

import java.util.Locale;

/**
 * The language of the driver's messages.
 */
public class LocaleSettings {
    static Locale locale = Locale.ENGLISH;

    public static void setLanguage(String language) {
        locale = new Locale(language);
    }
}
