/*
 * Base for payment-server requests: it collects parameters in mParams and turns them into an
 * NSURLRequest whose path, method and content type come from overridable methods. By default it is
 * a JSON POST over https. GET and DELETE send the parameters as a query string, while POST and PUT
 * send them as a JSON body, with app_id also added to the URL when set. Device, app and SBML
 * version headers go on every request, and the session key is added when a session is set.
 */
package net.jalsavo.papyrus.payment;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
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

public class JalsavoPaymentRequest {

    private AppSettings  mSettings;
    private String       mAppID;
    private CloudSession mSession;
    private NSRunLoop    mRunLoop;

    /**
     * Parameters used for both the query string and the JSON body; subclasses fill it through
     * setValueForKey.
     */
    protected HashMap<String, Object> mParams = new HashMap<String, Object>();

    protected boolean isSecure() {
        return true;
    }

    /**
     * Defaults to the main app settings, from which getBaseURL reads the host and version.
     */
    public JalsavoPaymentRequest() {
        mSettings = AppSettings.getMainSettings();
    }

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
     * A non-null ID is also stored as the app_id parameter; passing null clears the field but
     * leaves any earlier app_id in mParams.
     */
    public void setAppID(String appID) {
        mAppID = appID;
        if (mAppID != null) {
            mParams.put("app_id", mAppID);
        }
    }

    public String getAppID() {
        return mAppID;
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

    /**
     * Only POST and PUT, compared case-sensitively, get Content-Type, Content-Length and a body.
     * Content-Length is the byte length of the UTF-8 encoded JSON, not its character count. The
     * Session-Key header is set only when a session exists.
     */
    public NSURLRequest getURLRequest() {
        NSURLRequest req = new NSURLRequest();

        String  urlString    = getAbsoluteURL();
        String  method       = getHttpMethod();
        String  deviceKey    = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String  deviceType   = UIDevice.getCurrentDevice().getType();
        String  osVersion    = UIDevice.getCurrentDevice().getSystemVersion();
        String  appID        = PapyrusAppInfo.getSharedInfo().getAppID();
        String  appVersion   = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String  sbmlVersion  = Sbml.getSbmlVersion();
        byte[]  bodyData     = null;

        if (BaseKit.isDebuggable()) {
            Log.d("JalsavoPaymentRequest", String.format("requestURL : %s (%s)", urlString, method));
        }

        req.setURL(Uri.parse(urlString));
        req.setHTTPMethod(method);
        req.setValueForHTTPHeaderField("Device-Identifier", deviceKey);
        req.setValueForHTTPHeaderField("Device-Type", deviceType);
        req.setValueForHTTPHeaderField("OS-Version", osVersion);
        req.setValueForHTTPHeaderField("App-Identifier", appID);
        req.setValueForHTTPHeaderField("App-Version", appVersion);
        req.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        req.setValueForHTTPHeaderField("Connection", "close");
        req.setValueForHTTPHeaderField("Cache-Control", "no-cache");
        if (mSession != null) {
            req.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());
        }
        if (method.equals("POST") || method.equals("PUT")) {
            String  contentType = getContentType();
            bodyData = getBodyData();
            String  contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                Log.d("JalsavoPaymentRequest", String.format("jsonParams: %s", new String(bodyData)));
            }

            req.setValueForHTTPHeaderField("Content-Type", contentType);
            req.setValueForHTTPHeaderField("Content-Length", contentLength);
            req.setHTTPBody(bodyData);
        }

        return req;
    }

    public String getBaseURL() {
        String baseURL = "";

        try {
            String host    = mSettings.getStringAtPath("Payment/Host");
            String version = mSettings.getStringAtPath("Payment/Version");

            String protocol = isSecure() ? "https" : "http";

            if (BaseKit.usesSandbox()) {
                baseURL = String.format("%s://%s/v%s", protocol, "payment-test.example/api", version);
            } else {
                baseURL = String.format("%s://%s/v%s", protocol, host, version);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return baseURL;
    }

    /**
     * Appends "/path" to the base URL. GET and DELETE then add the whole query string when it is
     * non-empty, while other methods add only app_id when it is set. For example, a GET to
     * "restore" with only app_id "7" gives ".../v2/restore?app_id=7".
     */
    public String getAbsoluteURL() {
        StringBuilder sb = new StringBuilder();

        String baseURL = getBaseURL();
        String path    = getPathForURL();
        String method  = getHttpMethod();

        sb.append(String.format("%s/%s", baseURL, path));

        if (method.equals("GET") || method.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) {
                sb.append(String.format("?%s", queryString));
            }
        } else if (mAppID != null) {
            sb.append(String.format("?app_id=%s", mAppID));
        }

        return sb.toString();
    }

    /**
     * Joins every parameter as URL-encoded key=value pairs separated by "&". String.valueOf turns
     * a null value into "null". Pair order follows HashMap iteration, so it is not fixed.
     */
    public String getQueryString() {
        StringBuilder sb = new StringBuilder();

        Set<String> keySet = mParams.keySet();
        Iterator<String> keys = keySet.iterator();
        while (keys.hasNext()) {
            String key   = keys.next();
            String value = String.valueOf(mParams.get(key));

            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
        }

        return sb.toString();
    }

    public byte[] getBodyData() {
        String jsonParams = BKJsonWriter.stringWithDict(mParams);
        return NSString.getDataUsingEncoding(jsonParams, "UTF-8");
    }

    /**
     * Uses the session's user ID, or "anonymous" when no session is set.
     */
    protected String getUserID() {
        if (mSession != null) {
            return mSession.getUserID();
        }
        return "anonymous";
    }

    public String getContentType() {
        return "application/json";
    }

    public String getHttpMethod() {
        return "POST";
    }

    /**
     * Path appended to the base URL; each subclass returns its endpoint name.
     */
    public String getPathForURL() {
        return null;
    }
}
