/*
 * Opens an input stream for a URI based on its form. Asset URLs are read through the app's asset
 * manager, file URLs from the local path, and anything else through an HttpURLConnection.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.webkit.URLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLUtils {

    public static InputStream getInputStream(Uri uri) throws IOException {
        // The outer test admits both local kinds, and the inner test keeps asset URLs away from
        // FileInputStream.
        if (URLUtil.isFileUrl(uri.toString()) || URLUtils.isAssetURL(uri)) {
            if (URLUtils.isAssetURL(uri)) {
                return BaseKit.getAssetManager().open(BKAssetManager.getPathAtFileURL(uri));
            }
            else {
                return new FileInputStream(uri.getPath());
            }
        }
        else {
            // Any other scheme is handed to java.net.URL; a protocol it does not know throws
            // MalformedURLException, which is an IOException.
            URL url = new URL(uri.toString());
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            return connection.getInputStream();
        }
    }

    public static boolean isFileURL(Uri uri) {
        return (URLUtil.isFileUrl(uri.toString()));
    }

    public static boolean isAssetURL(Uri uri) {
        return (URLUtil.isAssetUrl(uri.toString()));
    }

}
