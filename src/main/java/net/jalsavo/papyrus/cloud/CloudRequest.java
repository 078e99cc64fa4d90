/*
 * Base for the cloud API calls: it collects parameters in a map and turns them, together with the
 * settings, session and device data, into an NSURLRequest. getURLRequest asks getAbsoluteURL for
 * the address, which is built from getBaseURL, the subclass path and, for GET or DELETE, the query
 * string. For POST or PUT it also adds a body from getContentType and getBodyData. Session, app ID
 * and settings are read when the request is built, so they must be set before getURLRequest.
 */
package net.jalsavo.papyrus.cloud;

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

public class CloudRequest {

	private CloudSession mSession;
	private String mAppID;
	private NSRunLoop mRunLoop;

	/**
	 * Shared with all subclasses: it becomes the query string for GET and DELETE, and the JSON
	 * body for POST and PUT.
	 */
	protected HashMap<String, Object> mParams;
	private AppSettings mSettings;



	public CloudRequest() {
		mParams = new HashMap<String, Object>();
		// Defaults to the main settings; setSettings can replace them before the URL is built.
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



	public void setAppID(String appID) {
		mAppID = appID;

        // A null ID leaves any app_id already in the params in place.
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

	public void removeValueForKey(String key) {
		mParams.remove(key);
	}



	public NSURLRequest getURLRequest() {

		NSURLRequest urlRequest = new NSURLRequest();

		String requestURL = getAbsoluteURL();
		String httpMethod = getHttpMethod();

		String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
		String deviceType = UIDevice.getCurrentDevice().getType();
		String systemVersion = UIDevice.getCurrentDevice().getSystemVersion();

		String appID = PapyrusAppInfo.getSharedInfo().getAppID();
		String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
		String sbmlVersion = Sbml.getSbmlVersion();

		if (BaseKit.isDebuggable()) {
			Log.d("CloudRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }

		urlRequest.setURL(Uri.parse(requestURL));
		urlRequest.setHTTPMethod(httpMethod);
		urlRequest.setValueForHTTPHeaderField("Device-Identifier", deviceIdentifier);
		urlRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
		urlRequest.setValueForHTTPHeaderField("OS-Version", systemVersion);
		urlRequest.setValueForHTTPHeaderField("App-Identifier", appID);
		urlRequest.setValueForHTTPHeaderField("App-Version", appVersion);
		urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
		urlRequest.setValueForHTTPHeaderField("Connection", "close");
		urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

		// Without a session, no Session-Key header is sent, and paths fall back to the anonymous
		// user ID.
		if (mSession != null) {
			urlRequest.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());
		}

		// getHttpMethod must not return null, since equals is called on it. Other methods, such as
		// GET, send no body, Content-Type or Content-Length.
		if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {

			String contentType = getContentType();
			byte[] bodyData = getBodyData();
			// Counts the bytes of the body, not characters.
			String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable()) {
                // Only JSON bodies are logged as text, so multipart bodies carrying binary data
                // stay out of the log.
                if (contentType.equals("application/json")) {
                    Log.d("CloudRequest", String.format("jsonParams: %s", new String(bodyData)));
                }
            }

			urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
			urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
			urlRequest.setHTTPBody(bodyData);
		}

		return urlRequest;
	}


	public String getBaseURL() {

		final String scheme = isSecure() ? "https" : "http";

		String host = mSettings.getStringAtPath("Cloud/Host");
		String version = mSettings.getStringAtPath("Cloud/Version");

		if (BaseKit.usesSandbox()) {
			host = "cloud-sandbox.example/api";
		}

		return String.format("%s://%s/v%s", scheme, host, version);
	}

	public String getAbsoluteURL() {

		final StringBuilder sb = new StringBuilder();

		String baseURL = getBaseURL();
		String pathForURL = getPathForURL();
		String httpMethod = getHttpMethod();

		// The default getPathForURL returns null, which format renders as the text null, so each
		// subclass must supply a path.
		sb.append(String.format("%s/%s", baseURL, pathForURL));

        // Example: a GET with params {page=2} gives base/path?page=2. For other methods, the
        // params go in the body and only app_id, unencoded, is added to the URL.
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            final String queryString = getQueryString();
            if (queryString.length() > 0)
                sb.append(String.format("?%s", queryString));
        } else {
            if (mAppID != null) {
                sb.append(String.format("?app_id=%s", mAppID));
            }
        }

		return sb.toString();
	}

	public String getQueryString() {

		final StringBuilder sb = new StringBuilder();
		// Keys and values are URL-encoded. String.valueOf turns a null value into the text null
		// and a list into its toString form. Pair order follows the HashMap, and an empty map
		// yields an empty string.
		for (String key : mParams.keySet()) {

			String value = String.valueOf(mParams.get(key));

			if (sb.length() > 0)
				sb.append("&");

			sb.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
		}

		return sb.toString();
	}

	public byte[] getBodyData() {
		// Serializes the whole params map, including app_id when set, as UTF-8 JSON.
		String jsonString = BKJsonWriter.stringWithDict(mParams);
		byte[] bodyData = NSString.getDataUsingEncoding(jsonString, "UTF-8");
		return bodyData;
	}



	protected String getUserID() {
		if (mSession != null)
			return mSession.getUserID();
		else
			return "anonymous";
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

	/**
	 * By default the request belongs to no item; item-specific subclasses override this to compare
	 * identifiers.
	 */
	public boolean isRelatedToItem(CloudItem item) {
		return false;
	}

}
