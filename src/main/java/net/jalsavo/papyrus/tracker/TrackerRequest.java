/*
 * Describes one tracker API call and builds the NSURLRequest for it. Parameters collect in mParams
 * through the setters. getURLRequest builds the URL from the settings' tracker host and version
 * plus the subclass's path, and adds device, app and session headers. It sends the parameters in
 * the query string for GET and DELETE, or in a JSON body for POST and PUT. Subclasses override
 * getPathForURL and getHttpMethod, and getContentType or isSecure if needed. Settings must be set
 * before getURLRequest because getBaseURL reads them.
 */
package net.jalsavo.papyrus.tracker;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURLRequest;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.sbml.Sbml;

public class TrackerRequest {
    private NSRunLoop mRunLoop;
    private CloudSession mSession;
    private AppSettings mSettings;
    private String mAppID;

    /**
     * One parameter map serves as the query string or as the JSON body, depending on the HTTP
     * method.
     */
    protected HashMap<String,Object> mParams = new HashMap<>();

    public void setSession(CloudSession session) {
        mSession = session;
    }
    public CloudSession getSession() {
        return mSession;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
    }
    public AppSettings getSettings() {
        return mSettings;
    }

    /**
     * app_id becomes a request parameter only when appID is non-null.
     */
    public void setAppID(String appID) { mAppID = appID; if (appID != null ) mParams.put("app_id", appID); }
    public String getAppID() { return mAppID; }

    /**
     * TrackerAgent sets this on the worker thread that runs the connection, so it can stop that
     * loop later.
     */
    public void setRunLoop(NSRunLoop runLoop) { mRunLoop = runLoop; }
    public NSRunLoop getRunLoop() { return mRunLoop; }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    public Object getValueForKey(String key) { return mParams.get(key); }

    public void removeValueForKey(String key) { mParams.remove(key); }

    //------------------------------------------------------------------------------------------------------------------
    // NSURLRequest
    //------------------------------------------------------------------------------------------------------------------

    public NSURLRequest getURLRequest() {
        NSURLRequest request = new NSURLRequest();
        String absoluteString = this.getAbsoluteURL();
        String httpMethod = this.getHttpMethod();
        String deviceUDID = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String devicePlatform = UIDevice.getCurrentDevice().getType();
        String deviceOSVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        if (BaseKit.isDebuggable()) {
            Log.d("TrackerRequest", String.format("requestURL : %s (%s)", absoluteString, httpMethod));
        }

        request.setURL(Uri.parse(absoluteString));
        request.setHTTPMethod(httpMethod);

        // These headers are sent with every request, whatever the method.
        request.setValueForHTTPHeaderField("Device-Identifier", deviceUDID);
        request.setValueForHTTPHeaderField("Device-Type", devicePlatform);
        request.setValueForHTTPHeaderField("OS-Version", deviceOSVersion);
        request.setValueForHTTPHeaderField("App-Identifier", appIdentifier);
        request.setValueForHTTPHeaderField("App-Version", appVersion);
        request.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");
        // Session-Key is sent only when a session is set.
        if (mSession != null)
            request.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());

        // Only POST and PUT carry a body. Content-Length is the byte count of the UTF-8 JSON, so
        // the body {"a":1} gives 7.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = this.getContentType();
            byte[] bodyData = this.getBodyData();
            String contentLength = String.valueOf(bodyData.length);
            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                Log.d("TrackerRequest", String.format("jsonParams: %s", new String(bodyData)));
            }
            request.setValueForHTTPHeaderField("Content-Type", contentType);
            request.setValueForHTTPHeaderField("Content-Length", contentLength);
            request.setHTTPBody(bodyData);
        }

        return request;
    }

    //------------------------------------------------------------------------------------------------------------------
    // URL
    //------------------------------------------------------------------------------------------------------------------

    protected boolean isSecure() { return true; }

    public String getBaseURL() {
        String httpProtocol = isSecure() ? "https" : "http";
        String apiHost = mSettings.getStringAtPath("Tracker/Host");
        String apiVersion = mSettings.getStringAtPath("Tracker/Version");
        return String.format("%s://%s/v%s", httpProtocol, BaseKit.usesSandbox() ? "tracker-sandbox.example/api" : apiHost, apiVersion);
    }

    public String getPathForURL() {
        return null;
    }

    public String getAbsoluteURL() {
        StringBuilder url = new StringBuilder();
        String baseURL = this.getBaseURL();
        String pathForURL = this.getPathForURL();
        String httpMethod = this.getHttpMethod();

        // Query parameters are added only for GET and DELETE, and the "?" only when at least one
        // parameter exists.
        url.append(String.format("%s/%s", baseURL, pathForURL));

        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = this.getQueryString();
            if (queryString.length() > 0) {
                url.append(String.format("?%s", queryString));
            }
        }

        return url.toString();
    }

    /**
     * Keys and values are URL-encoded, and values are first turned into text with String.valueOf.
     * Pairs follow HashMap iteration order, which is not fixed; {period=week, length=20} may give
     * either pair first, joined by "&".
     */
    public String getQueryString() {
        StringBuilder query = new StringBuilder();

        Set<String> keys = mParams.keySet();
        for (String key : keys) {
            String value = String.valueOf(mParams.get(key));
            if (query.length() > 0)
                query.append("&");
            query.append(String.format("%s=%s", NSString.URLEncodedString(key),
            NSString.URLEncodedString(value)));
        }

        return query.toString();
    }

    /**
     * Writes every parameter, app_id included, as a single JSON object.
     */
    public byte[] getBodyData() {
        String text = BKJsonWriter.stringWithDict(mParams);
        return NSString.getDataUsingEncoding(text, "UTF-8");
    }

    /**
     * Subclasses use this in their URL paths; it gives "anonymous" when no session is set.
     */
    protected String getUserID() {
        return (mSession != null) ? mSession.getUserID() : "anonymous";
    }

    public String getHttpMethod() {
        return "POST";
    }

    public String getContentType() {
        return "application/json";
    }
}
