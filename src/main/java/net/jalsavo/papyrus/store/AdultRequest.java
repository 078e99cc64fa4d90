/*
 * Base builder for HTTP requests. Subclasses supply the base URL, path, method and content type by
 * overriding the getters, and parameters set by key end up either in a query string or in a JSON
 * body. getURLRequest is the entry point: it takes the address from getAbsoluteURL, sets the
 * method and no-cache headers, and for POST or PUT adds a body from getBodyData with matching
 * Content-Type and Content-Length. isRedirectURL and handleOpenURL handle URLs opened back into
 * the app.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURLRequest;
import net.jalsavo.papyrus.basekit.RunBlock;

public class AdultRequest {

    //
    // private
    //

    private String mSessionKey;
    /**
     * Protected so subclasses can fill it directly; it feeds the query string for GET and DELETE
     * and the JSON body for POST and PUT.
     */
    protected HashMap<String, Object> mParams;

    //
    // properties
    //

    public void setSessionKey(String sessionKey) {
        this.mSessionKey = sessionKey;
    }

    public String getSessionKey() {
        return this.mSessionKey;
    }

    public void setValueForKey(String key, Object value) {
        this.mParams.put(key, value);
    }

    public Object getValueForKey(String key) {
        return this.mParams.get(key);
    }

    public void removeValueForKey(String key) {
        this.mParams.remove(key);
    }

    //
    // methods
    //

    public void handleOpenURL(@NonNull Uri URL, RunBlock completion) {
        // Calls the completion at once with null, so completion must not be null.
        completion.run(null);
    }

    public boolean isRedirectURL(@NonNull Uri URL) {
        // Comparing from the literal side makes a URI without a host return false instead of
        // throwing.
        if ("age".equals(URL.getHost())) {
            return true;
        }
        return false;
    }

    @NonNull
    public NSURLRequest getURLRequest() {
        NSURLRequest URLRequest = new NSURLRequest();

        String absoluteURL = this.getAbsoluteURL();
        String httpMethod = this.getHttpMethod();
        if (BaseKit.isDebuggable())
            Log.d("AdultRequest", String.format("requestURL : %s (%s)", absoluteURL, httpMethod));

        URLRequest.setURL(Uri.parse(absoluteURL));
        URLRequest.setHTTPMethod(httpMethod);
        URLRequest.setValueForHTTPHeaderField("Connection", "close");
        URLRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Only POST and PUT carry a body, and the method names are compared case-sensitively.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = this.getContentType();
            byte[] bodyData = this.getBodyData();
            // The length counts encoded bytes, so a multi-byte UTF-8 character adds more than one.
            String contentLength = String.valueOf(bodyData.length);
            if (BaseKit.isDebuggable() && contentType.equals("application/json"))
                Log.d("AdultRequest", String.format("jsonParams: %s", new String(bodyData)));
            URLRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            URLRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            URLRequest.setHTTPBody(bodyData);
        }

        return URLRequest;
    }

    /**
     * Defaults return null; a subclass that relies on the composed URL overrides both this and
     * getPathForURL.
     */
    @Nullable
    public String getBaseURL() {
        return null;
    }

    @Nullable
    public String getPathForURL() {
        return null;
    }

    @NonNull
    public String getContentType() {
        return "application/json";
    }

    @NonNull
    public String getHttpMethod() {
        return "GET";
    }

    @NonNull
    public String getAbsoluteURL() {
        StringBuilder URLBuilder = new StringBuilder();
        String baseURL = this.getBaseURL();
        String pathForURL = this.getPathForURL();
        String httpMethod = this.getHttpMethod();
        URLBuilder.append(String.format("%s/%s", baseURL, pathForURL));
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE"))
            URLBuilder.append(String.format("?%s", this.getQueryString()));
        return URLBuilder.toString();
    }

    @NonNull
    public String getQueryString() {
        StringBuilder queryString = new StringBuilder();
        // HashMap iteration order is unspecified, so the parameter order in the string can differ
        // between runs; a null value becomes the text null through String.valueOf.
        for (String key : this.mParams.keySet()) {
            String value = String.valueOf(this.mParams.get(key));
            if (queryString.length() > 0)
                queryString.append("&");
            queryString.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
        }
        return queryString.toString();
    }

    public byte[] getBodyData() {
        // Serializes the whole parameter map as JSON, then encodes it as UTF-8 bytes.
        String jsonString = BKJsonWriter.stringWithDict(this.mParams);
        return NSString.getDataUsingEncoding(jsonString, "UTF-8");
    }

    protected boolean isSecure() {
        return true;
    }

    //
    // constructor
    //

    public AdultRequest() {
        super();
        this.mParams = new HashMap<>();
    }
}
