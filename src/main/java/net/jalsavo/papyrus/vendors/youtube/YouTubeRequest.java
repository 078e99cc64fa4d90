/*
 * Holds request parameters in a map that starts with the decrypted API key from the settings, and
 * turns them into an NSURLRequest. The URL is built from the host and version in the settings plus
 * the subclass path. Parameters go in the query string for GET and DELETE and in a JSON body for
 * POST and PUT. Subclasses override getHttpMethod, getPathForURL and isSecure; the base defaults
 * are POST, a null path and https.
 */
package net.jalsavo.papyrus.vendors.youtube;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURLRequest;

public class YouTubeRequest {
	/**
	 * Every setter in the subclasses writes here, and each key becomes a query name or a JSON
	 * field.
	 */
	protected HashMap<String,Object> mParams;
	
	private YouTubeSession mSession;
	private AppSettings	mSettings;
	private NSRunLoop mRunLoop;
	
	public YouTubeRequest() {
		mParams=new HashMap<String,Object>();
		// The settings must be assigned before configureApiKey runs, because it reads them through
		// getApiKey.
		mSettings=AppSettings.getMainSettings();
		configureApiKey();
	}
	
	public void setSession(YouTubeSession aSession) {
		mSession=aSession;
	}
	
	public YouTubeSession getSession() {
		return mSession;
	}
	
	public void setSettings(AppSettings aSettings) {
		mSettings=aSettings;
		// Changing the settings re-reads the key; if the new settings give a null key, the old key
		// parameter stays in place.
		configureApiKey();
	}
	
	public AppSettings getSettings() {
		return mSettings;
	}
	
	public void setRunLoop(NSRunLoop aRunLoop) {
		mRunLoop=aRunLoop;
	}
	
	public NSRunLoop getRunLoop() {
		return mRunLoop;
	}
	
	public void setValueForKey(String aName,Object aValue) {
		mParams.put(aName, aValue);
	}
	
	public Object getValueForKey(String aName) {
		return mParams.get(aName);
	}
	
	public void removeValue(String aName) {
		mParams.remove(aName);
	}
	
	/** YouTube API 를 사용하기 위한 key 값을 파라미터에 설정합니다. */
	protected void configureApiKey() {
		String apiKey=getApiKey();
		if(apiKey!=null) mParams.put("key", apiKey);
	}
	
	/** AppSetting 으로부터 암호화된 API key 를 복호화하여 읽어옵니다. */
	protected String getApiKey() {
		String apiKey;
		
		apiKey=mSettings.getDecryptedStringAtPath("YouTube/ApiKey");
		if(apiKey!=null) return apiKey;
		
		return null;
	}
	
	// Override Point
	protected boolean isSecure() {
		return true;
	}
	
	public NSURLRequest getURLRequest() {
		NSURLRequest urlRequest=new NSURLRequest();
		String url=getAbsoluteURL();
		String httpMethod=getHttpMethod();
		
		if(BaseKit.isDebuggable()) {
			Log.d("YouTubeRequest",String.format("requestURL : %s (%s)", url,httpMethod));
		}
		
		urlRequest.setURL(Uri.parse(url));
		urlRequest.setHTTPMethod(httpMethod);
		urlRequest.setValueForHTTPHeaderField("Connection","close");
		urlRequest.setValueForHTTPHeaderField("Cache-Control","no-cache");
		
		// Only POST and PUT carry a body. Content-Length is the byte count of the UTF-8 JSON, not
		// its character count.
		if(httpMethod.equals("POST") || httpMethod.equals("PUT")) {
			String contentType=getContentType();			
			byte[] data=getBodyData();
			String contentLength=String.valueOf(data.length);

			if(BaseKit.isDebuggable()) {
				if(contentType.equals("application/json")) {
					String jsonParams=new String(data);
					Log.d("YouTubeRequest",String.format("jsonParams: %s", jsonParams));
				}
			}
			
			urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
			urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);			
			urlRequest.setHTTPBody(data);
		}
		
		return urlRequest;
	}
	
	public String getBaseURL() {
		String host=mSettings.getStringAtPath("YouTube/Host");
		String version=mSettings.getStringAtPath("YouTube/Version");
		return String.format("%s://%s/v%s", isSecure()?"https":"http",host,version);
	}
	
	public String getAbsoluteURL() {
		StringBuilder strbuf=new StringBuilder();
		String baseUrl=getBaseURL();
		String path=getPathForURL();
		String httpMethod=getHttpMethod();
		
		strbuf.append(String.format("%s/%s", baseUrl,path));
		
		// GET and DELETE append the parameters after a question mark. An empty map adds no
		// question mark, so the URL ends at the path.
		if(httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
			String qstring=getQueryString();
			if(qstring.length()>0) strbuf.append(String.format("?%s", qstring));		
		}
		
		return strbuf.toString();
	}
	
	public String getQueryString() {
		StringBuilder strbuf=new StringBuilder();
		
		// HashMap order is unspecified, so the order of parameters in the URL can vary. Each key
		// and value is URL-encoded, and non-string values such as the Integer limit go through
		// String.valueOf first.
		for(String key : mParams.keySet()) {
			String value=String.valueOf(mParams.get(key));
			
			if(strbuf.length()>0) strbuf.append("&");
			strbuf.append(String.format("%s=%s", NSString.URLEncodedString(key),NSString.URLEncodedString(value)));
		}
		
		return strbuf.toString();
	}
	
	public byte[] getBodyData() {
		// Serializes the whole parameter map, including the API key when it is set, as one JSON
		// object.
		String jsonStr=BKJsonWriter.stringWithDict(mParams);
		byte[] dataBytes=NSString.getDataUsingEncoding(jsonStr,"UTF-8");
		return dataBytes;
	}

	public String getContentType() {
		return "application/json";
	}
	
	// Override Point
	public String getHttpMethod() {
		return "POST";
	}
	
	// Override Point
	public String getPathForURL() {
		return null;
	}
}
