package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebResourceRequest for a bare URL, for the old shouldOverrideUrlLoading(WebView, String) path
 * that gets no request: a GET of the main frame, without headers, that no gesture started.
 */
public class BogusWebResourceRequest implements WebResourceRequest {

    private final Uri mUrl;

    public BogusWebResourceRequest(Uri url) {
        mUrl = url;
    }

    @Override
    public Uri getUrl() {
        return mUrl;
    }

    @Override
    public boolean isForMainFrame() {
        return true;
    }

    @Override
    public boolean isRedirect() {
        return false;
    }

    @Override
    public boolean hasGesture() {
        return false;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return new HashMap<String, String>();
    }
}
