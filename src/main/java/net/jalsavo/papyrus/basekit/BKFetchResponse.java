/*
 * Fetch response exposed to scripts. It keeps the body readers of BKFetchBody and, when built,
 * copies ok, status, statusText, url and headers from the NSURLResponse onto the script object as
 * plain properties. Those properties are set once, so later reads don't go back to the response.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.HashMap;

public class BKFetchResponse extends BKFetchBody implements BKFetchResponseExport {

    protected NSURLResponse mResponse;

    public BKFetchResponse(BKScriptContext context, NSURLResponse response, ArrayList<Byte> data) {
        super(context, BKFetchResponseExport.class, data);
        mResponse = response;
        JSObjectUtils.setValueForKey(context, this, "ok", ok());
        JSObjectUtils.setValueForKey(context, this, "status", status());
        JSObjectUtils.setValueForKey(context, this, "statusText", statusText());
        JSObjectUtils.setValueForKey(context, this, "url", url());
        JSObjectUtils.setValueForKey(context, this, "headers", headers());
    }

    /**
     * True for any status from 200 to 299: integer division makes 204 give 2 and 304 give 3.
     */
    protected boolean ok() {
        int status = mResponse.getStatusCode();
        return status / 100 == 2;
    }

    protected int status() {
        return mResponse.getStatusCode();
    }

    /**
     * Always empty; no reason phrase is read from the response.
     */
    protected String statusText() {
        return "";
    }

    protected String url() {
        return NSURL.getAbsoluteString(mResponse.getURL());
    }

    protected HashMap<String, String> headers() {
        return mResponse.getAllHeaderFields();
    }
}
