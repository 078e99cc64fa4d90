/*
 * Static pass-throughs for localized strings and for localized fonts.
 */
package net.jalsavo.papyrus.basekit;

public class BKResources {

    public static String getLocalizedString(int keyRid, String comment) {
        return BaseKit.getLocalizedString(keyRid, comment);
    }

    public static UIFont getLocalizedFont(String categoryName, String marker, UIFont defaultFont) {
        // A null result from the category lookup falls back to defaultFont.
        UIFont newFont = UIFont.getLocalizedFontForCategory(categoryName, marker);
        if (newFont != null) {
            return newFont;
        }
        return defaultFont;
    }

}
