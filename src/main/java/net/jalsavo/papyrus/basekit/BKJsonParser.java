/*
 * Turns JSON text from a string, a file, a URI or a base64 data URL into a parsed object; each
 * path reads the text and hands it to parseText, and a null at any step yields null.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JSON parser.
 */
public class BKJsonParser {
    // JSON parser
    public static Object parseText(String text) {
        JsonParser parser = new JsonParser();
        return (text != null) ? parser.parseText(text) : null;
    }

    public static Object parseContentsOfFile(String file) {
        String text = NSString.getStringWithContentsOfFile(file);
        return (text != null) ? parseText(text) : null;

    }

    public static Object parseContentsOfURL(Uri url) {
        String text = NSString.getStringWithContentsOfURL(url);
        return (text != null) ? parseText(text) : null;
    }

    /**
     * find() accepts the prefix anywhere in the string, and the group captures everything after
     * the comma to the end of the line, so trailing text must also be base64.
     */
    public static Object parseDataURL(String url) {
        final Pattern pattern = Pattern.compile("data:application/json;base64,(.+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            byte[] data = NSData.getDataFromBase64String(matcher.group(1));
            return (data != null) ? parseText(NSString.getStringWithData(data)) : null;
        }
        return null;
    }
}
