package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;

public class BKChartView extends BKView implements BKWebView.Delegate {

    /**
     * Replaced by a new instance on each unload, so references to an older web view should not be
     * kept.
     */
    protected BKWebView mWebView;
    /**
     * Data, options and type are held from `loadWithData` until the page's initialize request,
     * when `configureChart` reads them.
     */
    protected HashMap<String, Object> mOptions;
    private HashMap<String, Object> mData;
    private String mType;

    public BKChartView(Context context) {
        super(context);
    }

    public BKChartView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Overriding Initializers

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The web view fills the view, resizes with it and is transparent. It names this view as
        // its delegate, so the chart's initialize request comes back here.
        mWebView = new BKWebView(getContext(), getBounds());
        mWebView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setDelegate(this);
        addView(mWebView);
    }

    // Configuring the Chart View

    public void loadWithData(HashMap<String, Object> data, String type, HashMap<String, Object> options) {
        // Stored before the page loads, because the values are read later, when the page asks to
        // initialize.
        mData = data;
        mType = type;
        mOptions = options;
        loadWebView();
    }

    public void unload() {
        unloadWebView();
        mData = null;
        mType = null;
        mOptions = null;
    }

    // Loading Web Page

    protected void loadWebView() {
        String path = getPathForHtmlFile();
        String htmlString = BKAssetManager.getStringWithContentsOfFile(path);
        // If the HTML asset can't be read, nothing is loaded and the chart never initializes.
        if (htmlString != null) {
            Uri baseURL = getBaseURL();
            // The page loads with a localhost base URL, which relative references in it resolve
            // against.
            mWebView.loadHtmlString(htmlString, baseURL);
        }
    }

    protected void unloadWebView() {
        // A blank page is loaded before the web view is destroyed, and its delegate is cleared
        // afterwards. A new web view then takes its place, so a later loadWithData shows again.
        mWebView.loadHtmlString("<html></html>", null);
        mWebView.destroy();
        mWebView.setDelegate(null);
        removeView(mWebView);
        initSubviews();
    }

    protected void loadWebScripts() {
        ArrayList<String> paths = getPathsForScriptFiles();
        // Scripts run in list order, and any file that can't be read is skipped.
        for (String path : paths) {
            String script = BKAssetManager.getStringWithContentsOfFile(path);
            if (script != null)
                mWebView.evaluateJavascript(script);
        }
    }

    // Enabling Base URL

    protected Uri getBaseURL() {
        return NSURL.getURLWithString("http://localhost");
    }

    // Enabling HTML File

    protected String getPathForHtmlFile() {
        return "BaseKit/chart.html";
    }

    // Enabling Web Script

    protected ArrayList<String> getPathsForScriptFiles() {
        return NSArray.getArrayWithObjects(new String[]{
                "BaseKit/chart.js",
                "BaseKit/chart.min.js"});
    }

    // Configuring the Web Page

    protected void configureChart() {
        String dataString = BKJsonWriter.stringWithDict(mData);
        String optionsString = BKJsonWriter.stringWithDict(mOptions);
        // The type goes inside single quotes while data and options go in as JSON literals, giving
        // a call like `initialize('line', {...}, {...});`.
        String script = String.format("initialize('%s', %s, %s);", mType, dataString, optionsString);
        mWebView.evaluateJavascript(script);
    }

    // Handling Events for BKWebView.Delegate Interface

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean isMainDocument) {

    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean isMainDocument) {

    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean isMainDocument, int errorCode) {

    }

    @Override
    public boolean webViewShouldStartLoadingWithRequest(BKWebView webView, WebResourceRequest request, boolean isMainDocument) {
        Uri url = request.getUrl();
        // Any `chart:` URL is cancelled so the web view never tries to navigate to it. Only the
        // `initialize` host triggers setup, and every other URL loads normally.
        if (url.getScheme().equals("chart")) {
            if (url.getHost().equals("initialize")) {
                loadWebScripts();
                configureChart();
            }
            return false;
        }
        return true;
    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String name, String message) {

    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> options) {

    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {

    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {

    }

    // Handling Scrolling Events

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returning null offers no view for zooming.
        return null;
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshRequested) {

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
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {

    }
}
