/*
 * Describes one HTTP request made during authentication and turns it into an NSURLRequest. The
 * constructor fixes the URL and parameter map and defaults to GET with a JSON content type.
 * Setters may change the method, content type, script and browser flag before getURLRequest is
 * called. getURLRequest builds the absolute URL, which carries the parameters as a query string
 * for GET or DELETE, and for POST or PUT encodes them as the body through getBodyData and
 * getBodyString. Subclasses can override these protected builders and isRedirectURL.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;
import android.os.Handler;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.NSURLRequest;

public class AuthRequest {
    private Uri mURL;
    private HashMap<String,Object> mParams;
    private String mHttpMethod;
    private String mContentType;
    private String mScript;
    private boolean mUsesBrowser;

    /**
     * Only the method and content type get defaults here; the script stays null and the browser
     * flag stays false until their setters are called.
     */
    public AuthRequest(Uri url, HashMap<String,Object> params) {
        mURL = url;
        mParams = params;
        mHttpMethod = "GET";
        mContentType = "application/json";
    }

    public Uri getURL() {
        return mURL;
    }

    public HashMap<String, Object> getParams() {
        return mParams;
    }

    public void setHttpMethod(String httpMethod) {
        mHttpMethod = httpMethod;
    }

    public String getHttpMethod() {
        return mHttpMethod;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setScript(String script) {
        mScript = script;
    }

    public String getScript() {
        return mScript;
    }

    public void setUsesBrowser(boolean usesBrowser) {
        mUsesBrowser = usesBrowser;
    }

    public boolean usesBrowser() {
        return mUsesBrowser;
    }

    /**
     * The opened URL is only passed on to the handler through BaseKit.performHandler; no field of
     * this request changes.
     */
    public void handleOpenURL(Uri url, Handler handler) {
        BaseKit.performHandler(handler, url);
    }

    public NSURLRequest getURLRequest() {
        NSURLRequest request = new NSURLRequest();

        String absoluteURL = getAbsoluteURL();

        request.setURL(Uri.parse(absoluteURL));
        request.setHTTPMethod(mHttpMethod);
        // This header is set for every method, before the method-specific body headers.
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Only POST and PUT get a body and its headers; GET and DELETE carry their parameters in
        // the URL instead. Content-Length is the byte count of the UTF-8 data, not the character
        // count, so a non-ASCII character adds more than one.
        if (mHttpMethod.equals("POST") || mHttpMethod.equals("PUT")) {
            byte[] bodyData = getBodyData();
            String contentLength = String.valueOf(bodyData.length);

            request.setValueForHTTPHeaderField("Content-Type", mContentType);
            request.setValueForHTTPHeaderField("Content-Length", contentLength);
            request.setHTTPBody(bodyData);
        }

        return request;
    }

    protected String getAbsoluteURL() {
        StringBuilder builder = new StringBuilder();

        builder.append(NSURL.getAbsoluteString(mURL));

        // A method other than these four gets neither a query string nor a body. An empty
        // parameter map adds no "?".
        if (mHttpMethod.equals("GET") || mHttpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) {
                builder.append(String.format("?%s", queryString));
            }
        }

        return builder.toString();
    }

    protected String getQueryString() {
        StringBuilder builder = new StringBuilder();

        // Pairs follow the HashMap's iteration order, so {"a":"1","b":"2"} may come out as
        // "a=1&b=2" or as "b=2&a=1". Each value is cast to String, so a request sent this way
        // needs String values only.
        for (String key : mParams.keySet()) {
            Object value = mParams.get(key);

            if (builder.length() > 0)
                builder.append("&");

            builder.append(String.format("%s=%s",
                    NSString.URLEncodedString(key),
                    NSString.URLEncodedString((String)value) ));
        }
        return builder.toString();
    }

    protected byte[] getBodyData() {
        // getBodyString returns null for any content type other than application/json, which gives
        // an empty body and a Content-Length of 0.
        String bodyString = getBodyString();
        if (bodyString != null)
            return NSString.getDataUsingEncoding(bodyString, "UTF-8");
        else
            return new byte[0];
    }

    protected String getBodyString() {
        String result = null;

        if (mContentType.equals("application/json")) {
            result = BKJsonWriter.stringWithDict(mParams);
        }

        return result;
    }

    // override point

    public boolean isRedirectURL(Uri url) {
        // By default any URL counts as a redirect URL; subclasses narrow this.
        return true;
    }
}
