/*
 * Builds the HTTP request for a remote API call from a parameter map. The URL is protocol, host
 * and version from AppSettings followed by the subclass path. Parameters go into the query string
 * for GET and DELETE, or into a JSON body for POST and PUT. An app access token built from the
 * configured app ID and secret is written into the parameters whenever settings are set.
 * Subclasses override the method, path, content type and security to shape the call.
 */
package net.jalsavo.papyrus.vendors.facebook;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURLRequest;

public class FacebookRequest {

    /**
     * Keys are unique, so setting a key again replaces its value.
     */
    protected HashMap<String,Object> mParams = new HashMap<String,Object>();

    private FacebookSession mSession;
    private AppSettings mSettings;
    /**
     * The run loop of the worker thread that sent this request; FacebookAgent sets it before start
     * so the finishing callback can stop it.
     */
    private NSRunLoop mRunLoop;

    /**
     * Starts from the main settings, so a token is present even before setSettings is called.
     */
    public FacebookRequest() {
        mSettings = AppSettings.getMainSettings();
        configureAccessToken();
    }

    public void setSession(FacebookSession session) {
        mSession = session;
    }

    public FacebookSession getSession() {
        return mSession;
    }

    /**
     * Reruns token setup against the new settings. If those lack the ID or the secret, the earlier
     * token stays in the parameters.
     */
    public void setSettings(AppSettings settings) {
        mSettings = settings;
        configureAccessToken();
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public void setRunLoop(NSRunLoop runLoop) {
        mRunLoop = runLoop;
    }

    public NSRunLoop getRunLoop() {
        return mRunLoop;
    }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void removeValue(String key) {
        mParams.remove(key);
    }

    protected void configureAccessToken() {
        String accessToken = getAccessToken();
        if (accessToken != null) {
            mParams.put("access_token", accessToken);
        }
    }

    /**
     * Joins app ID and secret with a pipe, e.g. 123 and abc give 123|abc. Returns null if either
     * one is missing.
     */
    protected String getAccessToken() {
        String appID = mSettings.getStringAtPath("Facebook/AppID");
        String secretCode = mSettings.getStringAtPath("Facebook/SecretCode");
        if (appID != null && secretCode != null) {
            return String.format("%s|%s", appID, secretCode);
        }
        return null;
    }

    protected boolean isSecure() {
        return true;
    }

    /**
     * Every request asks the server to close the connection and not to use a cache. Only POST and
     * PUT carry a body, with Content-Length set from the encoded byte count; other methods carry
     * their parameters in the URL.
     */
    public NSURLRequest getURLRequest() {
        NSURLRequest request = new NSURLRequest();
        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();

        if (BaseKit.isDebuggable()) {
            Log.d("FacebookRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }

        request.setURL(Uri.parse(requestURL));
        request.setHTTPMethod(httpMethod);
        request.setValueForHTTPHeaderField("Connection", "close");
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                Log.d("FacebookRequest", String.format("jsonParams: %s", new String(bodyData)));
            }

            request.setValueForHTTPHeaderField("Content-Type", contentType);
            request.setValueForHTTPHeaderField("Content-Length", contentLength);
            request.setHTTPBody(bodyData);
        }
        return request;
    }

    public String getBaseURL() {
        String host = mSettings.getStringAtPath("Facebook/Host");
        String version = mSettings.getStringAtPath("Facebook/Version");
        String protocol = isSecure() ? "https" : "http";
        return String.format("%s://%s/v%s", protocol, host, version);
    }

    /**
     * Appends the path after a slash. The query string is added only for GET and DELETE and only
     * when it is non-empty.
     */
    public String getAbsoluteURL() {

        StringBuilder requestURL = new StringBuilder();
        String baseURL = getBaseURL();
        String path = getPathForURL();
        String httpMethod = getHttpMethod();

        requestURL.append(String.format("%s/%s", baseURL, path));

        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) {
                requestURL.append(String.format("?%s", queryString));
            }
        }

        return requestURL.toString();
    }

    /**
     * Order follows HashMap iteration, so parameter order is not fixed. Each key and value is
     * URL-encoded, and values become text through String.valueOf, so a null value turns into the
     * text null.
     */
    public String getQueryString() {

        StringBuilder queryString = new StringBuilder();
        Set<String> keys = mParams.keySet();

        for (String key : keys) {
            String value = String.valueOf(mParams.get(key));

            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(String.format("%s=%s",
                NSString.URLEncodedString(key),
                NSString.URLEncodedString(value)));
        }
        return queryString.toString();
    }

    /**
     * Serializes the whole parameter map, access token included, as UTF-8 JSON.
     */
    public byte[] getBodyData() {
        String jsonParams = BKJsonWriter.stringWithDict(mParams);
        return NSString.getDataUsingEncoding(jsonParams, "UTF-8");
    }

    public String getContentType() {
        return "application/json";
    }

    /**
     * Subclasses override this; the default sends parameters in the body.
     */
    public String getHttpMethod() {
        return "POST";
    }

    /**
     * Subclasses return the path that follows the version segment.
     */
    public String getPathForURL() {
        return null;
    }
}
