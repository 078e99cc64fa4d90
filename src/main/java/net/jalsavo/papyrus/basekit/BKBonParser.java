/*
 * Parses BON text with BonParser and turns the result into plain Java objects with toNative,
 * taking the text from a string, a file path or a URI. Each entry point returns null for null
 * text, an unreadable source, or a parse that yields no value.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

public class BKBonParser {
    public static Object parseText(String text) {
        if (text != null) {
            BonValue value = BonParser.parse(text);
            if (value != null) {
                return value.toNative();
            }
        }
        return null;
    }

    public static Object parseContentsOfFile(String filePath) {
        String text = NSString.getStringWithContentsOfFile(filePath);
        if (text != null) {
            return parseText(text);
        }
        return null;
    }

    public static Object parseContentsOfURL(Uri url) {
        String text = NSString.getStringWithContentsOfURL(url);
        if (text != null) {
            return parseText(text);
        }
        return null;
    }
}
