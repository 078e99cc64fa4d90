/*
 * Wraps the base web view with a client, chrome client and JavaScript bridge that turn page events
 * into calls on one Delegate, each call skipped while no delegate is set. Page start, finish and
 * error callbacks, navigation decisions, subresource loads, scrolling, fullscreen changes and
 * bridge messages all flow to that delegate. Navigation to the "web" scheme becomes a named
 * command with query parameters instead of a load. Requests whose URL matches a blocking pattern
 * get an empty response, a preset file URI can answer the next file chooser, and console output
 * can be timestamped and written to the app log.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;

public class BKWebView extends UIWebView {
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private BKWebProcessPool mProcessPool;
    /**
     * Read by shouldInterceptRequest, which WebView calls off the main thread, so replacing the
     * list while pages load is seen by that thread.
     */
    private ArrayList<String> mBlockingURLPatterns;
    private boolean mConsoleMessageEnabled;
    private Delegate mDelegate;
    /**
     * One-shot answer for the next file chooser; the chrome client clears it after use.
     */
    protected Uri mURLForFileInput;

    private class BKWebViewClient extends UIWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mDelegate != null) {
                mDelegate.webViewDidStartLoadingURL(BKWebView.this, NSURL.getURLWithString(url), true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Helper scripts are evaluated on every finished page, including reloads, because each
            // new document starts without them; a script asset that fails to load (null) is
            // skipped.
            super.onPageFinished(view, url);

            // load support scripts
            String js = BKAssetManager.getStringWithContentsOfFile("BaseKit/webview_helper.js");
            if (js != null) {
                evaluateJavascript(js);
            }
            js = BKAssetManager.getStringWithContentsOfFile("BaseKit/webview_no_highlight.js");
            if (js != null) {
                evaluateJavascript(js);
            }

            // The delegate is told only after both scripts have been handed to evaluateJavascript.
            if (mDelegate != null) {
                mDelegate.webViewDidFinishLoadingURL(BKWebView.this, NSURL.getURLWithString(url), true);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mDelegate != null) {
                // This older callback carries no request, so the failure is always reported as not
                // being for the main document.
                mDelegate.webViewDidFailToLoadURLWithError(BKWebView.this, NSURL.getURLWithString(failingUrl), false, errorCode);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (mDelegate != null) {
                mDelegate.webViewDidFailToLoadURLWithError(BKWebView.this, request.getUrl(), request.isForMainFrame(), error.getErrorCode());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (mDelegate != null) {
                // HTTP status codes (for example 404) go through the same errorCode parameter as
                // WebView's own ERROR_ constants, which are negative, so the delegate can tell
                // them apart by sign.
                mDelegate.webViewDidFailToLoadURLWithError(BKWebView.this, request.getUrl(), request.isForMainFrame(), errorResponse.getStatusCode());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // If the base client already handled the URL, loading is cancelled (true) without
            // asking the delegate.
            if (!super.shouldOverrideUrlLoading(view, request)) {
                Uri url = request.getUrl();
                if (url.getScheme().equals("web")) {
                    HashMap<String, Object> params = NSURL.parseParams(NSURL.getQuery(url));
                    if (mDelegate != null) {
                        mDelegate.webViewDidRequestToCommand(BKWebView.this, url.getHost(), params);
                    }
                    return true;
                } else {
                    if (mDelegate != null) {
                        // The delegate answers "should start", while returning true here cancels
                        // the load, hence the negation; with no delegate the load proceeds.
                        return !mDelegate.webViewShouldStartLoadingWithRequest(BKWebView.this, request, request.isForMainFrame());
                    }
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (!super.shouldOverrideUrlLoading(view, urlString)) {
                Uri url = NSURL.getURLWithString(urlString);
                if (url.getScheme().equals("web")) {
                    HashMap<String,Object> params = NSURL.parseParams(NSURL.getQuery(url));
                    if (mDelegate != null) {
                        mDelegate.webViewDidRequestToCommand(BKWebView.this, url.getHost(), params);
                    }
                    return true;
                } else {
                    if (mDelegate != null) {
                        // The string-based callback has no frame information, so the URL is
                        // wrapped in a BogusWebResourceRequest and always reported as the main
                        // document.
                        return !mDelegate.webViewShouldStartLoadingWithRequest(BKWebView.this, new BogusWebResourceRequest(url), true);
                    }
                    return false;
                }
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            final Uri url = request.getUrl();

            // blocking url patterns
            for (final String pattern : NSArray.safeArray(mBlockingURLPatterns)) {
                final String searchResult = NSString.searchStringWithPattern(NSURL.getAbsoluteString(url), pattern, 0);
                if (searchResult != null) {
                    return new WebResourceResponse("text/html", "UTF-8", null);
                }
            }

            // Main-frame starts are already reported by onPageStarted, so only subresources are
            // reported here, with mainDocument false.
            if (!request.isForMainFrame()) {
                // This method runs on a WebView background thread, so the delegate call is posted
                // to the main thread; it may therefore arrive after the resource has loaded.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDelegate != null) {
                            mDelegate.webViewDidStartLoadingURL(BKWebView.this, url, false);
                        }
                    }
                });
            }

            return super.shouldInterceptRequest(view, request);
        }
    }

    private class BKWebChromeClient extends UIWebChromeClient {
        public BKWebChromeClient(UIWebView webView) {
            super(webView);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The preset URI is used once and then cleared, so later choosers fall back to the
            // base behaviour.
            if (mURLForFileInput != null) {
                filePathCallback.onReceiveValue(new Uri[] { mURLForFileInput });
                mURLForFileInput = null;
                // Returning true tells WebView the callback has been answered.
                return true;
            } else {
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (isConsoleMessageEnabled()) {
                writeConsoleMessage(consoleMessage.message(), getOwnerView().getURL());
            }
            // Always true, so console messages are consumed whether or not logging is enabled.
            return true;
        }
    }

    private class BKJavascriptBridge extends JavascriptBridge {
        public BKJavascriptBridge(String name) {
            super(name);
        }

        @Override
        protected void onMessage(String name, String message) {
            if (mDelegate != null) {
                mDelegate.webViewDidReceiveMessageForName(BKWebView.this, name, message);
            }
        }
    }

    public void setProcessPool(BKWebProcessPool processPool) {
        mProcessPool = processPool;
    }

    public BKWebProcessPool getProcessPool() {
        return mProcessPool;
    }

    public void setBlockingURLPatterns(ArrayList<String> patterns) {
        mBlockingURLPatterns = patterns;
    }

    public ArrayList<String> getBlockingURLPatterns() {
        return mBlockingURLPatterns;
    }

    public void setConsoleMessageEnabled(boolean enabled) {
        mConsoleMessageEnabled = enabled;
    }

    public boolean isConsoleMessageEnabled() {
        return mConsoleMessageEnabled;
    }

    /**
     * The same name is given to the bridge object and used as the JavaScript interface name, so
     * onMessage can report which interface a message came from.
     */
    public void addJavascriptInterfaceWithName(String name) {
        Object object = new BKJavascriptBridge(name);
        addJavascriptInterface(object, name);
    }

    public void setURLForFileInput(Uri url) {
        mURLForFileInput = url;
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        return new BKWebChromeClient(this);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new BKWebViewClient();
    }

    @Override
    public void didBeginFullscreen() {
        super.didBeginFullscreen();
        if (mDelegate != null) {
            mDelegate.webViewDidBeginFullscreen(this);
        }
    }

    @Override
    public void didEndFullscreen() {
        super.didEndFullscreen();
        if (mDelegate != null) {
            mDelegate.webViewDidEndFullscreen(this);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(this);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public interface Delegate extends UIScrollView.Delegate {
        void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean mainDocument);
        void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean mainDocument);
        void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean mainDocument, int errorCode);
        boolean webViewShouldStartLoadingWithRequest(BKWebView webView, WebResourceRequest request, boolean mainDocument);
        void webViewDidReceiveMessageForName(BKWebView webView, String name, String message);
        void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> params);
        void webViewDidBeginFullscreen(BKWebView webView);
        void webViewDidEndFullscreen(BKWebView webView);
    }

    public BKWebView(Context context) {
        super(context);
        initAttributes();
        initSubviews();
    }

    public BKWebView(Context context, Rect frame) {
        super(context, frame);
        initAttributes();
        initSubviews();
    }

    /**
     * Constructors used by layout inflation skip setup here; onFinishInflate runs it once the view
     * is inflated, so it runs once on either path.
     */
    public BKWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initAttributes();
        initSubviews();
    }

    @Override
    public void initAttributes() {
    }

    @Override
    public void initSubviews() {
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Builds a Chrome-style user agent from the device's system version: on a phone running "10"
     * it reads "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko)
     * Chrome/83.0.4103.106 Mobile Safari/537.36", and other devices get "Safari" instead of
     * "Mobile Safari".
     */
    public static String getBrowserUserAgent() {
        return "Mozilla/5.0 (Linux; Android " +
                UIDevice.getCurrentDevice().getSystemVersion() +
                ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.106 " +
                (BaseKit.isPhone() ? "Mobile Safari" : "Safari") + "/537.36";
    }

    /**
     * Produces "[dd/MM/yyyy HH:mm:ss.SSS host] message", using "unknown" for the host when the URL
     * is null, and passes it to the app delegate's log.
     */
    protected void writeConsoleMessage(String message, Uri url) {
        StringBuilder logMessage = new StringBuilder();
        NSDateFormatter dateFormatter = NSDateFormatter.getSharedFormatter();
        String host = (url != null) ? url.getHost() : "unknown";

        logMessage.append("[");
        // The formatter is shared, so setting the pattern and formatting happen under its lock;
        // another thread could otherwise change the pattern between these two calls.
        synchronized (dateFormatter) {
            dateFormatter.setDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
            logMessage.append(dateFormatter.getStringFromDate(new Date()));
        }
        logMessage.append(" ").append(host).append("] ").append(message);
        BKAppDelegate.getSharedDelegate().writeLogMessage(logMessage.toString());
    }
}
