/*
 * Mutable description of an HTTP request: a URL, a method defaulting to GET, headers and an
 * optional body, read by NSURLConnection when it opens a connection and when it copies a request
 * to follow a redirect.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.HashMap;

/*!
 @class NSURLRequest
 */
public class NSURLRequest {
    private Uri mURL;
    private String mHTTPMethod = "GET";
    private HashMap<String,String> mHeaderFields = new HashMap<String,String>();
    private byte[] mHTTPBody;

    public static NSURLRequest getRequestWithURL(Uri url) {
        NSURLRequest request = new NSURLRequest();
        request.setURL(url);
        return request;
    }

    public void setURL(Uri aURL) {
        mURL = aURL;
    }

    public Uri getURL() {
        return mURL;
    }

    public void setHTTPMethod(String httpMethod) {
        mHTTPMethod = httpMethod;
    }

    public String getHTTPMethod() {
        return mHTTPMethod;
    }

    /**
     * A repeated field replaces the earlier value, and field names are matched case-sensitively.
     */
    public void setValueForHTTPHeaderField(String field, String value) {
        mHeaderFields.put(field, value);
    }

    /**
     * Returns the live map, so changes made through it alter this request's headers.
     */
    public HashMap<String,String> getAllHTTPHeaderField() {
        return mHeaderFields;
    }

    /**
     * Stores the array itself; a null body means NSURLConnection sends no output.
     */
    public void setHTTPBody(byte[] aHTTPBody) {
        mHTTPBody = aHTTPBody;
    }

    public byte[] getHTTPBody() {
        return mHTTPBody;
    }
}
