/*
 * Exposes a parsed Uri to scripts. Scheme, host, port, path and query are copied on as properties
 * when built, and params looks up one query parameter by name.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

public class BKFetchUrl extends JSObject implements BKFetchUrlExport {

    private Uri mURL;

    public BKFetchUrl(BKScriptContext context, Uri url) {
        super(context, BKFetchUrlExport.class);
        mURL = url;
        JSObjectUtils.setValueForKey(context, this, "scheme", scheme());
        JSObjectUtils.setValueForKey(context, this, "host", host());
        JSObjectUtils.setValueForKey(context, this, "port", port());
        JSObjectUtils.setValueForKey(context, this, "path", path());
        JSObjectUtils.setValueForKey(context, this, "query", query());
    }

    protected String scheme() {
        return mURL.getScheme();
    }

    protected String host() {
        return mURL.getHost();
    }

    /**
     * Uri.getPort gives -1 when the URL names no port.
     */
    protected int port() {
        return mURL.getPort();
    }

    protected String path() {
        return mURL.getPath();
    }

    protected String query() {
        return NSURL.getQuery(mURL);
    }

    @Override
    public Object params(String name) {
        // Takes the first decoded value for the name; an absent parameter passes null to toValue.
        return toValue(mURL.getQueryParameter(name));
    }
}
