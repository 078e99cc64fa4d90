/*
 * Wraps an NSURLRequest and its parsed parameters as a script object, copying the URL, method,
 * headers, body text and params onto it as properties once, when it is constructed.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

public class BKHttpRequest extends JSObject implements BKHttpRequestExport {
    protected NSURLRequest mRequest;
    protected HashMap<String, Object> mParams;

    public BKHttpRequest(BKScriptContext context, NSURLRequest request, HashMap<String, Object> params) {
        super(context, BKHttpRequest.class);

        mRequest = request;
        mParams = params;

        // These calls run the overridable accessors from inside the constructor. A subclass
        // override therefore executes before the subclass's own fields are initialized, and later
        // changes to mRequest are not reflected in the properties.
        JSObjectUtils.setValueForKey(context, this, "url", url());
        JSObjectUtils.setValueForKey(context, this, "method", method());
        JSObjectUtils.setValueForKey(context, this, "headers", headers());
        JSObjectUtils.setValueForKey(context, this, "body", body());
        JSObjectUtils.setValueForKey(context, this, "params", params());
    }

    protected String url() { return NSURL.getAbsoluteString(mRequest.getURL()); }
    protected String method() { return mRequest.getHTTPMethod(); }
    protected HashMap<String, String> headers() { return mRequest.getAllHTTPHeaderField(); }
    protected String body() { return NSString.getStringWithData(NSData.safeData(mRequest.getHTTPBody())); }
    protected HashMap<String, Object> params() { return mParams; }
}
