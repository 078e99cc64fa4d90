/*
 * Builds HTTP requests to the article API for one article and its extra form fields. The base URL
 * comes from the settings' "Article/Host" and "Article/Version" entries, the scheme from isSecure,
 * and the path from the getCommand hook that subclasses override. getParamsString puts five device
 * and app fields first, then the URL-encoded entries of mParams. getPostRequest sends that string
 * as a form-encoded POST body, and getRequestURL puts the same string in a query string. Settings,
 * app ID and params can be changed at any time before one of these builders is called, because
 * each call reads them afresh.
 */
package net.jalsavo.papyrus.article;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURLRequest;
import net.jalsavo.papyrus.basekit.UIDevice;

public class ArticleRequest
{
    ///////////////////////////
    // 인스턴스 변수 및 속성 //
    ///////////////////////////
    
    private String mArticle;
    /**
     * Source of the API host and version for getBaseURL. It starts as the main settings, and
     * setSettings can replace it before a URL is built.
     */
    private AppSettings mSettings;
    /**
     * Optional app ID. When it is null, getParamsString falls back to the shared app info's ID.
     */
    private String mAppID;
    private NSRunLoop mRunLoop;
    /**
     * Extra form fields. Because this is a HashMap, their order in the params string follows the
     * map's iteration and not the order they were set. Only values are URL-encoded; keys go out as
     * given.
     */
    protected HashMap<String,String> mParams = new HashMap<String,String>();
	
    ///////////////////////
    // 생성자 & 소멸자 //
    ///////////////////////
    
    public ArticleRequest(String article)
    {
        mArticle = article;
        mSettings = AppSettings.getMainSettings();

        // Seeds the article ID so every request carries it. Calling
        // removeValueForKey("article_id") would drop it from both the body and the query.
        setValueForKey("article_id", mArticle);
    }

    //////////////
    // 접근자 //
    //////////////
    
    public String getArticle()
    {
        return mArticle;
    }
    
    public void setSettings(AppSettings settings)
    {
        mSettings = settings;
    }
    
    public AppSettings getSettings()
    {
        return mSettings;
    }

    public void setAppID(String appID)
    {
        mAppID = appID;
    }
    
    public String getAppID()
    {
        return mAppID;
    }
    
    public void setRunLoop(NSRunLoop runLoop)
    {
        mRunLoop = runLoop;
    }
    
    public NSRunLoop getRunLoop()
    {
        return mRunLoop;
    }
    
    /**
     * Setting a key again replaces its earlier value, so each key appears at most once in the
     * params string.
     */
    public void setValueForKey(String key, String value)
    {
        mParams.put(key,value);
    }
    
    public String getValueForKey(String key)
    {
        return mParams.get(key);
    }
    
    public void removeValueForKey(String key)
    {
        mParams.remove(key);
    }
    
    public NSURLRequest getPostRequest()
    {
        String urlString = getAbsoluteURL();
        // Content-Length is taken from the encoded byte count, not the string length, so it
        // matches the body that is actually sent.
        byte[] postData = NSString.getDataUsingEncoding(getParamsString(), "UTF-8");
        String length = String.valueOf(postData.length);
        
        NSURLRequest request = new NSURLRequest();

        Uri url = Uri.parse(urlString);
        request.setURL(url);
        request.setHTTPMethod("POST");
        request.setValueForHTTPHeaderField("Content-Type", "application/x-www-form-urlencoded");
        request.setValueForHTTPHeaderField("Connection", "close");
        request.setValueForHTTPHeaderField("Content-Length", length);
        request.setHTTPBody(postData);

        return request;
    }

    public Uri getRequestURL()
    {
        String absoluteURL = getAbsoluteURL();
        String paramsString = getParamsString();
        return Uri.parse(String.format("%s?%s", absoluteURL, paramsString));
    }
    
    public String getBaseURL()
    {
        AppSettings settings = mSettings;
        
        String host = settings.getStringAtPath("Article/Host");
        String version = settings.getStringAtPath("Article/Version");
        // In this class isSecure returns false, so the scheme is "http" unless a subclass
        // overrides it.
        String aProtocol = isSecure() ? "https" : "http";

        // In sandbox mode only the first label of the configured host is kept. For example,
        // "news.example.com" becomes "news.sandbox-host.example/api".
        if (BaseKit.usesSandbox())
        {
            String subdomain = host.split("\\.")[0];
            host = String.format("%s.sandbox-host.example/api", subdomain);
        }
        return String.format("%s://%s/v%s", aProtocol, host, version);
    }

    public String getPathForURL()
    {
        // The endpoint path is whatever command the subclass returns, such as "like", "status" or
        // "recommend".
        return getCommand();
    }

    public String getAbsoluteURL()
    {
        String baseURL = getBaseURL();
        String path = getPathForURL();
        return String.format("%s/%s", baseURL, path);
    }
    
    public String getParamsString()
    {
        StringBuilder sb = new StringBuilder();

        // These device values and the app values are written without URL-encoding, unlike the
        // values in mParams.
        String deviceUid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();

        String appID = (mAppID != null) ? mAppID : PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();

        // The fixed fields always come first, so each entry from mParams can safely be appended
        // with a leading "&".
        sb.append(String.format("device_id=%s", deviceUid));
        sb.append("&");
        sb.append(String.format("device_type=%s", deviceType));
        sb.append("&");
        sb.append(String.format("os_version=%s", osVersion));
        sb.append("&");
        sb.append(String.format("app_id=%s", appID));
        sb.append("&");
        sb.append(String.format("app_version=%s", appVersion));

        for (String key : mParams.keySet())
        {
            // Each value is URL-encoded, so characters such as "&" or "=" inside a value cannot
            // split it into extra fields.
            String value = NSString.URLEncodedString(mParams.get(key));

            sb.append("&");
            sb.append(String.format("%s=%s", key, value));
        }
        
        // The full params string, including the device ID, is logged only when the build is
        // debuggable.
        if (BaseKit.isDebuggable())
            Log.d("ArticleRequest", sb.toString());
        
        return sb.toString();
    }
    
    ///////////////////////
    // 인터페이스 메쏘드 //
    ///////////////////////
    
    protected boolean isSecure()
    {
        // Subclasses return true to switch getBaseURL to https.
        return false;
    }
    
    protected String getCommand()
    {
        // Subclasses override this to name the API command. It becomes the last segment of the URL
        // path.
        return null;
    }  
}
