package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.sbml.Rect;

public class BKMapView extends BKView implements BKWebView.Delegate {

    /* data classes */

    public static class BKGeoLocation {
        public double latitude;
        public double longitude;
    }

    /**
     * A titled map pin. The location object is created up front so callers can set its coordinates
     * directly, and a null title or subtitle is sent as an empty string.
     */
    public static class BKPlaceMark {
        public BKGeoLocation location = new BKGeoLocation();
        public String title;
        public String subtitle;
    }

    /* data members */

    protected BKWebView mWebView;
    protected boolean mConfigureDone;

    private BKGeoLocation mLocation;
    private int mZoomLevel;
    private BKPlaceMark mPlaceMark;

    /* constructors */

    public BKMapView(Context context) {
        super(context);
    }

    public BKMapView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    public void initAttributes() {
        super.initAttributes();

        mLocation = new BKGeoLocation();
        mLocation.latitude = 37.566535;
        mLocation.longitude = 126.977969;
        // Default centre and zoom, used until setLocation or setZoomLevel replaces them; they are
        // sent to the page during initialization.
        mZoomLevel = 17;
        this.setBackgroundColor(0x00000000);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mWebView = new BKWebView(this.getContext(), this.getBounds());
        mWebView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mWebView.setDelegate(this);
        mWebView.setBackgroundColor(0x00000000);
        this.addView(mWebView);

        // Loading here starts the initialization handshake as soon as the web view exists, so the
        // web view has to be created and given its delegate first.
        this.loadWebView();
    }

    @Override
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        super.setUserInteractionEnabled(userInteractionEnabled);
        // Passes the flag on to the web view so touches on the map follow the same setting.
        mWebView.setUserInteractionEnabled(userInteractionEnabled);
    }

    /* public methods */

    public void setLocation(BKGeoLocation location) {
        // The reference is stored, not copied; updateLocation reads its fields when it runs, so
        // later field changes are sent on the next update.
        mLocation = location;
        if (mConfigureDone) {
            this.updateLocation();
        }
    }

    public BKGeoLocation getLocation() {
        return mLocation;
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        if (mConfigureDone) {
            this.updateZoomLevel();
        }
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public void setPlaceMark(BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        if (mConfigureDone) {
            this.updatePlaceMark();
        }
    }

    public BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    /**
     * Reloading clears mConfigureDone, so the stored location, zoom and place mark are pushed
     * again once the page reinitializes.
     */
    public void reload() {
        this.loadWebView();
    }

    public void showPlaceMark() {
        if (mConfigureDone) {
            String script = "javascript:showPlaceMark()";
            mWebView.loadUrl(script);
        }
    }

    public void hidePlaceMark() {
        if (mConfigureDone) {
            String script = "javascript:hidePlaceMark()";
            mWebView.loadUrl(script);
        }
    }

    /* protected methods */

    protected void loadWebView() {
        String htmlFile = this.getPathForHtmlFile();
        String htmlString = BKAssetManager.getStringWithContentsOfFile(htmlFile);
        if (htmlString != null) {
            Uri baseURL = this.getBaseURL();
            mWebView.loadHtmlString(htmlString, baseURL);
        }
        // Cleared even when the HTML file can't be read; in that case no handshake arrives and no
        // further script calls are sent.
        mConfigureDone = false;
    }

    protected void unloadWebView() {
        // Replaces the page with an empty document, destroys the web view, then detaches this view
        // as its delegate.
        mWebView.loadHtmlString("<html></html>", null);
        mWebView.destroy();
        mWebView.setDelegate(null);
    }

    protected void loadWebScripts() {
        ArrayList<String> pathsForScriptFiles = this.getPathsForScriptFiles();
        // Scripts are evaluated in list order, and any file that can't be read is skipped.
        for (String scriptFile : pathsForScriptFiles) {
            String scriptString = BKAssetManager.getStringWithContentsOfFile(scriptFile);
            if (scriptString != null) {
                mWebView.evaluateJavascript(scriptString);
            }
        }
    }

    protected Uri getBaseURL() {
        // Used as the base URL for the loaded HTML, so relative references in the page resolve
        // against it.
        return NSURL.getURLWithString("http://localhost");
    }

    protected ArrayList<String> getPathsForScriptFiles() {
        return NSArray.getArrayWithObjects(new String[]{"BaseKit/map.js"});
    }

    protected void configureMap() {
        String javascript = "javascript:initialize();";
        mWebView.loadUrl(javascript);
        mConfigureDone = true;
    }

    protected void updateLocation() {
        // Locale.US keeps a dot as the decimal separator, and %f gives six decimals, so latitude
        // 37.566535 and longitude 126.977969 become setLocation(37.566535, 126.977969);.
        String javascript = String.format(Locale.US, "javascript:setLocation(%f, %f);",
                mLocation.latitude,
                mLocation.longitude);
        mWebView.loadUrl(javascript);
    }

    protected void updateZoomLevel() {
        String javascript = String.format(Locale.US, "javascript:setZoomLevel(%d);", mZoomLevel);
        mWebView.loadUrl(javascript);
    }

    protected void updatePlaceMark() {
        // With no place mark set, no setPlaceMark call is sent, including during initialization.
        if (mPlaceMark != null) {
            String javascript = String.format(Locale.US, "javascript:setPlaceMark(%f, %f, '%s', '%s');",
                    mPlaceMark.location.latitude,
                    mPlaceMark.location.longitude,
                    escapeJavaScriptString(mPlaceMark.title),
                    escapeJavaScriptString(mPlaceMark.subtitle));
            mWebView.loadUrl(javascript);
        }
    }

    // Escapes text for use inside a single-quoted JavaScript string literal.
    private static String escapeJavaScriptString(String text) {
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // aren't doubled; for example it's becomes it\'s, and a line break becomes \n.
        if (text == null) {
            return "";
        }
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /* BKWebView.Delegate methods */

    public boolean webViewShouldStartLoadingWithRequest(BKWebView webView, WebResourceRequest request, boolean isMainFrame) {
        Uri URL = request.getUrl();
        // Navigations with the map scheme are commands from the page; returning false keeps the
        // web view from loading them, while every other URL loads normally.
        if (URL.getScheme().equals("map")) {
            // host name으로 webview command의 type을 구분.
            String command = URL.getHost();
            if (command.equals("initialize")) {
               // Order matters: the scripts must be present before initialize() runs, and
               // configureMap sets mConfigureDone before the stored state is pushed.
               this.loadWebScripts();
               this.configureMap();
               this.updateLocation();
               this.updateZoomLevel();
               this.updatePlaceMark();
            }
            return false;
        }
        return true;
    }

    public void webViewDidStartLoadingURL(BKWebView webView, Uri URL, boolean isMainFrame) {
        // The spinner shows while any URL loads and is hidden on both finish and failure.
        this.startActivityIndicatorWithStyle(android.R.attr.progressBarStyleSmallInverse);
    }

    public void webViewDidFinishLoadingURL(BKWebView webView, Uri URL, boolean isMainFrame) {
        this.stopActivityIndicator();
    }

    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri URL, boolean isMainFrame, int error) {
        this.stopActivityIndicator();
    }

    public void webViewDidReceiveMessageForName(BKWebView webView, String name, String data) {
    }

    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> params) {
    }

    /* overridable methods */

    protected String getPathForHtmlFile() {
        return "BaseKit/map.html";
    }


    /**
     * The scroll-view and fullscreen callbacks below do nothing, and zooming returns no view.
     */
    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View viewForZooming, float scale) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {

    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {

    }
};
