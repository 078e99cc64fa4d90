/*
 * Builds an NSURLRequest for the store API. The URL joins a base built from the "Store/Host" and
 * "Store/Version" settings with the path from getPathForURL, which subclasses override along with
 * getHttpMethod, getContentType and isSecure. Parameters in mParams go into the query string for
 * GET and DELETE, or into a JSON body for POST and PUT. Each request carries headers describing
 * the device and the app. setSettings must be called before getURLRequest, because getBaseURL
 * reads the settings directly.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURLRequest;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.sbml.Sbml;

public class StoreRequest {
    private String mAppID;
    private String mSessionKey;
    private AppSettings mSettings;
    private NSRunLoop mRunLoop;

    protected HashMap<String, Object> mParams;
    /**
     * When set, replaces the shared app ID in the App-Identifier header only; the "app_id"
     * parameter is not touched.
     */
    protected String mFakeAppID;

    public StoreRequest() {
        mParams = new HashMap<String, Object>();
    }

    public void setSessionKey(String sessionKey) { mSessionKey = sessionKey; }
    public String getSessionKey() { return mSessionKey; }

    public void setSettings(AppSettings settings) { mSettings = settings; }
    public AppSettings getSettings() { return mSettings; }

    public void setAppID(String appID) {
        mAppID = appID;
        // A null ID leaves any "app_id" parameter set earlier in place.
        if (appID != null) {
            mParams.put("app_id", appID);
        }
    }

    public String getAppID() {
        return mAppID;
    }

    public void setRunLoop(NSRunLoop runLoop) {
        mRunLoop = runLoop;
    }

    public NSRunLoop getRunLoop() {
        return  mRunLoop;
    }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    public NSURLRequest getURLRequest() {
        NSURLRequest request = new NSURLRequest();

        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = (mFakeAppID != null) ? mFakeAppID : PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        if (BaseKit.isDebuggable()) {
            Log.d("StoreRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }

        request.setURL(Uri.parse(requestURL));
        request.setHTTPMethod(httpMethod);
        request.setValueForHTTPHeaderField("Device-Identifier", deviceIdentifier);
        request.setValueForHTTPHeaderField("Device-Type", deviceType);
        request.setValueForHTTPHeaderField("OS-Version", osVersion);
        request.setValueForHTTPHeaderField("App-Identifier", appIdentifier);
        request.setValueForHTTPHeaderField("App-Version", appVersion);
        request.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        if (mSessionKey != null) {
            request.setValueForHTTPHeaderField("Session-Key", mSessionKey);
        }

        // The method check is case-sensitive, and methods other than POST and PUT get no body or
        // content headers.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            // Uses the byte count of the encoded body, not the character count, so multi-byte
            // UTF-8 text gets the correct length.
            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                Log.d("StoreRequest", String.format("jsonParams: %s", new String(bodyData)));
            }

            request.setValueForHTTPHeaderField("Content-Type", contentType);
            request.setValueForHTTPHeaderField("Content-Length", contentLength);
            request.setHTTPBody(bodyData);
        }

        return request;
    }

    public String getBaseURL() {
        String host = mSettings.getStringAtPath("Store/Host");
        String version = mSettings.getStringAtPath("Store/Version");

        String scheme = (isSecure()) ? "https" : "http";
        // Sandbox builds replace only the host; the scheme and version still come from isSecure
        // and the settings.
        if (BaseKit.usesSandbox()) {
            host = "store.sandbox.example/api"; // Sandbox builds use a fixed host.
        }

        return String.format("%s://%s/v%s", scheme, host, version);
    }

    public String getAbsoluteURL() {
        StringBuilder buffer = new StringBuilder();

        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String httpMethod = getHttpMethod();

        buffer.append(String.format("%s/%s", baseURL, pathForURL));
        // Only GET and DELETE carry parameters in the URL, and an empty parameter map adds no "?".
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) {
                buffer.append(String.format("?%s", queryString));
            }
        }

        return buffer.toString();
    }

    public String getQueryString() {
        StringBuilder buffer = new StringBuilder();
        for (String key : mParams.keySet()) {
            // String.valueOf turns a null value into "null" and a list into its toString form.
            // Pairs follow HashMap order, which is unspecified, e.g. a single "app_id" of 7 gives
            // "app_id=7".
            String value = String.valueOf(mParams.get(key));
            if (buffer.length() > 0) {
                buffer.append("&");
            }
            buffer.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
        }
        return buffer.toString();
    }

    public byte[] getBodyData() {
        // The whole parameter map, including "app_id", is serialized as one JSON object.
        String jsonString = BKJsonWriter.stringWithDict(mParams);
        return NSString.getDataUsingEncoding(jsonString, "UTF-8");
    }

    public String getContentType() {
        return "application/json";
    }

    public String getHttpMethod() {
        return "POST";
    }

    public String getPathForURL() {
        return null;
    }

    protected boolean isSecure() {
        return true;
    }
}
