/*
 * Holds the URL, status code and headers that NSURLConnection builds after a connection answers;
 * it has no setters.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.HashMap;

/*!
 @class NSURLResponse
 */
public class NSURLResponse {
    private Uri mURL;
    private int mStatusCode;
    private HashMap<String,String> mHeaderFields;

    public NSURLResponse(Uri aURL, int statusCode, HashMap<String,String> headerFields) {
        mURL = aURL;
        mStatusCode = statusCode;
        mHeaderFields = headerFields;
    }

    /**
     * After NSURLConnection follows a redirect, this is the redirect target rather than the
     * requested URL.
     */
    public Uri getURL() {
        return mURL;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public HashMap<String,String> getAllHeaderFields() {
        return mHeaderFields;
    }
}
