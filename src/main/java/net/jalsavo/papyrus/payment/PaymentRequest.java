/*
 * Builds the HTTP request for the payment server from a parameter map plus device and app headers.
 * getURLRequest gets the URL, HTTP method, content type and body from overridable methods, so a
 * subclass changes the endpoint, HTTP verb or body by overriding them. For GET and DELETE the
 * parameters go into the query string; for POST and PUT they are sent as a UTF-8 JSON body.
 * isRedirectURL recognises URLs whose host is payment, and handleOpenURL pulls a three-digit code
 * from such a URL.
 */
package net.jalsavo.papyrus.payment;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.NSURLRequest;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.sbml.Sbml;

public class PaymentRequest {
    /**
     * Request parameters, sent as the query string or the JSON body depending on the HTTP method;
     * subclasses may write to the map directly.
     */
    protected HashMap<String,Object> mParams;
    private String mSessionKey;
    private String mAppID;
    private String mPaymentMethod;

    public PaymentRequest() {
        mParams = new HashMap<String, Object>();
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    /**
     * A null value is stored in the field but not put into the parameters, so any earlier app_id
     * entry stays.
     */
    public void setAppID(String value) {
        mAppID = value;

        if (value != null) {
            mParams.put("app_id", value);
        }
    }

    public String getAppID() {
        return mAppID;
    }

    public void setPaymentMethod(String value) {
        mPaymentMethod = value;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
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

    public void handleOpenURL(Uri url, RunBlock handler) {
        String absoluteString = NSURL.getAbsoluteString(url);
        // The greedy .+ makes the group catch the last three consecutive digits in the URL; for
        // example, a URL whose last digits are 40123 gives 123, and that integer is passed to
        // handler.
        int rc = NSString.integerValue(NSString.searchStringWithPattern(absoluteString, ".+([0-9]{3})", 1));

        handler.run(rc);
    }

    protected boolean isSecure() {
        return true;
    }

    public boolean isRedirectURL(Uri url) {
        if ("payment".equals(url.getHost())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Header values are read from device and app info on each call. Session-Key is added only when
     * a session key is set, and the body headers only for POST and PUT.
     */
    public NSURLRequest getURLRequest() {
        NSURLRequest req = new NSURLRequest();

        String url = getAbsoluteURL();
        String method = getHttpMethod();
        String deviceID = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceModel = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String appID = PapyrusAppInfo.getSharedInfo().getAppID();
        String appRevision = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlRevision = Sbml.getSbmlVersion();
        String paymentEnvironment = BaseKit.usesSandbox() ? "Sandbox" : "Production";

        if (BaseKit.isDebuggable()) {
            Log.d("PaymentRequest", String.format("requestURL : %s (%s)", url, method));
        }

        req.setURL(Uri.parse(url));
        req.setHTTPMethod(method);

        req.setValueForHTTPHeaderField("Payment-Environment", paymentEnvironment);
        req.setValueForHTTPHeaderField("Payment-Method", mPaymentMethod);
        req.setValueForHTTPHeaderField("Device-Identifier", deviceID);
        req.setValueForHTTPHeaderField("Device-Type", deviceModel);
        req.setValueForHTTPHeaderField("OS-Version", osVersion);
        req.setValueForHTTPHeaderField("App-Identifier", appID);
        req.setValueForHTTPHeaderField("App-Version", appRevision);
        req.setValueForHTTPHeaderField("Sbml-Version", sbmlRevision);
        req.setValueForHTTPHeaderField("Connection", "close");
        req.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        if (mSessionKey != null) {
            req.setValueForHTTPHeaderField("Session-Key", mSessionKey);
        }

        // Content-Length is the byte count of the encoded body rather than the string length, so
        // multi-byte UTF-8 characters are counted correctly.
        if (method.equals("POST") || method.equals("PUT")) {
            String contentType = getContentType();
            byte[] body = getBodyData();
            String contentLength = String.valueOf(body.length);

            if (BaseKit.isDebuggable()) {
                if (contentType.equals("application/json")) {
                    Log.d("PaymentRequest", String.format("jsonParams: %s", new String(body)));
                }
            }

            req.setValueForHTTPHeaderField("Content-Type", contentType);
            req.setValueForHTTPHeaderField("Content-Length", contentLength);
            req.setHTTPBody(body);
        }

        return req;
    }

    public String getHttpMethod() {
        return "GET";
    }

    public byte[] getBodyData() {
        return NSString.getDataUsingEncoding(BKJsonWriter.stringWithDict(mParams), "UTF-8");
    }

    public String getContentType() {
        return "application/json";
    }

    public String getPathForURL() {
        return "payments/index.php";
    }

    /**
     * Builds the scheme and host from the Store/Payment/Host setting, with https when isSecure is
     * true; any exception while reading the settings returns null.
     */
    public String getBaseURL() {
        try {
            AppSettings settings = AppSettings.getMainSettings();
            String address = settings.getStringAtPath("Store/Payment/Host");
            String version = settings.getStringAtPath("Store/Payment/Version");
            String protocol = isSecure() ? "https" : "http";
            return String.format("%s://%s", protocol, address);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins URL-encoded key=value pairs with &. Each value goes through String.valueOf, so a null
     * value becomes the text null. Pair order follows HashMap iteration, not insertion order.
     */
    public String getQueryString() {
        StringBuilder builder = new StringBuilder();

        Iterator<String> iterator = mParams.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = String.valueOf(mParams.get(key));
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
        }

        return builder.toString();
    }

    /**
     * Joins the base URL and path with a slash; for GET or DELETE, a non-empty query string is
     * appended after ?, while an empty one adds nothing.
     */
    public String getAbsoluteURL() {
        StringBuilder builder = new StringBuilder();

        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String method = getHttpMethod();

        builder.append(String.format("%s/%s", baseURL, pathForURL));

        if (method.equals("GET") || method.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) {
                builder.append(String.format("?%s", queryString));
            }
        }

        return builder.toString();
    }
}
