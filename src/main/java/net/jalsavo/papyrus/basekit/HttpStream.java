/*
 * Opens an HTTP GET for a Uri and exposes its body as the stream behind ReadStream. Header values
 * set beforehand are sent as request properties. Once a connection exists, header lookups read the
 * response instead.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpStream extends ReadStream {

    private Uri mURL;
    private HashMap<String, String> mHeaders;
    private HttpURLConnection mConnection;

    public HttpStream(Uri url) {
        mURL = url;
        mHeaders = new HashMap<String, String>();
    }

    public void setHeaderField(String key, String field) {
        mHeaders.put(key, field);
    }

    public String getHeaderField(String key) {
        if (mConnection != null) {
            return mConnection.getHeaderField(key);
        }
        else {
            return mHeaders.get(key);
        }
    }

    protected InputStream openStream() {
        String url = mURL.toString();
        String userInfo = mURL.getUserInfo();
        if (userInfo != null) {
            url = mURL.toString().replace(userInfo + "@", "");
        }
        try {
            HttpURLConnection conn = (HttpURLConnection)(new URL(url).openConnection());
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            for (String key : mHeaders.keySet()) {
                conn.setRequestProperty(key, mHeaders.get(key));
            }
            // The connection is kept before reading, so getHeaderField switches to response
            // headers even if getInputStream then fails; an IOException gives null.
            mConnection = conn;
            return conn.getInputStream();
        }
        catch (IOException ex) {
            return null;
        }
    }
}
