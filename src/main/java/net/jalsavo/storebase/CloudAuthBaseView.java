/*
 * Hosts a web view that loads a cloud login request, optionally under a navigation bar.
 * loadFromXml inflates a tablet or phone layout, and initSubviews makes this view the web view's
 * delegate and puts the navibar in popup mode. loadRequestWithHandler then lays out the web view,
 * refreshes the navibar and loads the request's URL. Links whose scheme is not http, https, file
 * or about go to the app delegate. The other web view and scroll callbacks do nothing.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.sbml.Rect;

public class CloudAuthBaseView extends StoreBaseView implements BKWebView.Delegate {

    protected SubViewNavibarView mNavibarView;
    protected BKWebView mWebView;

    /**
     * When true, loadRequestWithHandler lays out without the navibar even if one exists; nothing
     * in this class sets it.
     */
    private boolean mHidesNavibar;

    /**
     * The cast assumes the root of either layout is a CloudAuthBaseView.
     */
    public static CloudAuthBaseView loadFromXml() {
        if (BaseKit.isTablet())
            return (CloudAuthBaseView) BaseKit.loadFromXml("cloud_authview_tablet");
        else
            return (CloudAuthBaseView) BaseKit.loadFromXml("cloud_authview_phone");
    }

    public CloudAuthBaseView(Context context) {
        super(context);
    }

    public CloudAuthBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public CloudAuthBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudAuthBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //
    // Public Methods
    //

    public void initSubviews() {
        super.initSubviews();

        // mWebView must already be bound when this runs, since it is dereferenced without a check.
        mWebView.setDelegate(this);

        // The navibar is optional in the layouts, so every use of it is guarded.
        if (mNavibarView != null)
            mNavibarView.setPopupMode(true);
    }

    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);

        // Passes the same delegate on so navibar actions reach it as well.
        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
    }

    public void loadRequestWithHandler(AuthRequest request) {
        // Update layout
        setNavibarVisible(mNavibarView != null && !mHidesNavibar);

        if (mNavibarView != null)
            reloadNavibar();

        // Load request
        mWebView.loadRequest(request.getURLRequest());
    }

    //
    // Protected Methods
    //

    protected void setNavibarVisible(boolean visible) {
        // The web view starts directly below the navibar and loses that much height. Example:
        // bounds 800 high with navibar maxY 64 gives a frame of (0, 64, width, 736); hidden gives
        // (0, 0, width, 800). Callers must pass true only when mNavibarView is non-null.
        float webTop = visible ? mNavibarView.getFrame().getMaxY() : 0F;
        float webWidth = getBounds().width;
        float webHeight = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0F);

        mWebView.setFrame(new Rect(0, webTop, webWidth, webHeight));

        if (mNavibarView != null)
            mNavibarView.setHidden(!visible);
    }

    protected void reloadNavibar() {
        // Needs a non-null navibar. The disappear, rebind, appear sequence reattaches it to the
        // containing subview under the "page" key before the title is set.
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();
        // The second argument is the default text given to BKResources along with the login label
        // resource.
        mNavibarView.setTitle(BKResources.getLocalizedString(R.string.label_login, "로그인"));
    }

    //
    // UIScrollViewDelegate
    //

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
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
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returning null means no subview is offered for zooming.
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    //
    // BKWebViewDelegate
    //

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean isMainFrame) {
    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean isMainFrame) {
    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean isMainFrame, int errorCode) {
    }

    @Override
    public boolean webViewShouldStartLoadingWithRequest(BKWebView webView, WebResourceRequest request, boolean isMainFrame) {
        String scheme = request.getUrl().getScheme();

        // The list is rebuilt on every navigation check.
        ArrayList<String> acceptedSchemes = NSArray.getArrayWithObjects(new String[] { "http", "https", "file", "about" });

        // Returning true lets the web view load the URL itself.
        if (acceptedSchemes.contains(scheme))
            return true;

        PapyrusAppDelegate delegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();

        // Any other scheme, such as mailto, goes to the app delegate. If it opens the URL, this
        // returns false and the web view stops. If it does not, the web view is allowed to try.
        return !delegate.applicationOpenURL(UIApplication.getSharedApplication(), request.getUrl(), null);
    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {
    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {
    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> params) {
    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String messageName, String messageBody) {
    }
}
