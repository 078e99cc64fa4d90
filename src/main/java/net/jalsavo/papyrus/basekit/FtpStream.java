package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads an ftp: URL, the sibling of HttpStream. User and password may be given in the URL.
 */
public class FtpStream extends ReadStream {

    private Uri mURL;

    public FtpStream(Uri url) {
        mURL = url;
    }

    protected InputStream openStream() {
        try {
            URLConnection connection = new URL(mURL.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            return connection.getInputStream();
        } catch (Exception ex) {
            // Any failure makes the stream report ErrorOccurred.
            return null;
        }
    }
}
