package net.jalsavo.papyrus.basekit;

import java.util.Locale;

/**
 * Wraps a java.util.Locale.
 */
public class NSLocale {

    private final Locale mLocale;

    private NSLocale(Locale locale) {
        mLocale = locale;
    }

    /**
     * Reads the default locale on every call, so a change of the system language is seen at once.
     */
    public static NSLocale getCurrentLocale() {
        return new NSLocale(Locale.getDefault());
    }

    /**
     * Takes "en_US" as well as "en-US" or "ko".
     */
    public static NSLocale getLocaleWithIdentifier(String identifier) {
        return new NSLocale(Locale.forLanguageTag(identifier.replace('_', '-')));
    }

    public Locale getLocale() {
        return mLocale;
    }

    /**
     * Lower-case ISO 639 code such as "ko".
     */
    public String getLanguageCode() {
        return mLocale.getLanguage();
    }

    /**
     * Upper-case ISO 3166 code such as "KR"; empty when the locale names no country.
     */
    public String getCountryCode() {
        return mLocale.getCountry();
    }
}
