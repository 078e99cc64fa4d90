/*
 * Static helpers that build, inspect and parse android.net.Uri values. The Uri helpers return null
 * or false for a null argument instead of throwing. parseParams turns an encoded query string,
 * such as the one getQuery returns, into a map of decoded pairs.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*!
 @class NSURL
 */
public class NSURL {
    public static final String URLFragmentAllowedCharacterSet = "\"#%<>[\\]^`{|}";
    public static final String URLHostAllowedCharacterSet = "\"#%/<>?@\\^`{|}";
    public static final String URLPasswordAllowedCharacterSet = "#%/:<>?@[\\]^`{|}";
    public static final String URLPathAllowedCharacterSet = "#%;<>?[\\]^`{|}";
    public static final String URLQueryAllowedCharacterSet = "#%<>[\\]^`{|}";
    public static final String URLUserAllowedCharacterSet = "#%/:<>?@[\\]^`";

    public static Uri getURLWithString(String aURLString) {
        if (aURLString != null) {
            return Uri.parse(aURLString);
        }
        return null;
    }

    public static Uri getFileURLWithPath(String aPath) {
        if (aPath != null) {
            return new Uri.Builder().scheme("file").authority("").path(aPath).build();
        }
        return null;
    }

    public static boolean isFileURL(Uri aURL) {
        if (aURL == null) {
            return false;
        }
        // Besides file URLs, anything URLUtils.isAssetURL accepts is also reported as a file URL.
        if (URLUtils.isFileURL(aURL) || URLUtils.isAssetURL(aURL)) {
            return true;
        }
        return false;
    }

    public static String getAbsoluteString(Uri aURL) {
        if (aURL != null) {
            return aURL.toString();
        }
        return null;
    }

    public static String getPath(Uri aURL) {
        if (aURL != null) {
            // Removes every occurrence of "/android_asset/" from the path, so
            // "/android_asset/img/a.png" becomes "img/a.png". The Uri must have a path, because
            // the result of getPath() is dereferenced directly.
            return aURL.getPath().replace("/android_asset/", "");
        }
        return null;
    }

    public static String getPathExtension(Uri aURL) {
        if (aURL != null) {
            return NSString.getPathExtension(aURL.getPath());
        }
        return null;
    }

    public static ArrayList<String> getPathComponents(Uri aURL) {
        if (aURL != null) {
            // The decoded segments are copied into a new ArrayList, so the caller gets a list it
            // can modify.
            List<String> segments = aURL.getPathSegments();
            if (segments != null) {
                ArrayList<String> components = new ArrayList<String>(segments.size());
                components.addAll(segments);
                return components;
            }
        }
        return null;
    }

    public static String getQuery(Uri aURL) {
        if (aURL != null) {
            // The query stays percent-encoded, which is the form parseParams expects.
            return aURL.getEncodedQuery();
        }
        return null;
    }

    public static HashMap<String,Object> parseParams(String queryString) {
        HashMap<String,Object> temp = new HashMap<String,Object>();
        // Pairs are split on & and then on =, and any piece that does not split into exactly two
        // parts is dropped; "a=1&b=&c=x=y" yields only a→"1". Keys and values are decoded, and a
        // repeated key keeps its last value.
        for (String p : NSString.safeString(queryString).split("&")) {
            String[] c = p.split("=");
            if (c.length == 2) {
                temp.put(NSString.URLDecodedString(c[0]), NSString.URLDecodedString(c[1]));
            }
        }
        return temp;
    }

    public static boolean isEqualToScheme(Uri aURL, String scheme) {
        // The comparison is case-sensitive, and a Uri without a scheme never matches.
        if (aURL != null && aURL.getScheme() != null && aURL.getScheme().equals(scheme)) {
            return true;
        }
        return false;
    }
}
