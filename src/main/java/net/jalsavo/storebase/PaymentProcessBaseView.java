/*
 * Shows a payment web page inside a view and passes the page's final result back to a
 * caller-supplied handler. The layout is inflated from a tablet or phone XML file, and the web
 * view and optional navibar are then found by tag. initSubviews wires a web bridge and the
 * web-view delegate to this view. loadRequest lays out the navibar and web view, starts the page
 * load, stores the handler and registers the request with the app delegate. Links with non-web
 * schemes are offered first to the bridge and then to the app, and a bridge result is URL-decoded,
 * parsed as JSON and handed to the stored handler.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BKWebViewBridge;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.payment.PaymentRequest;
import net.jalsavo.papyrus.sbml.Rect;

public class PaymentProcessBaseView extends StoreBaseView implements BKWebView.Delegate {
    private RunBlock mHandler;
    private boolean mHidesNavibar;

    protected BKWebViewBridge mWebBridge;
    protected BKWebView mWebView;
    protected SubViewNavibarView mNavibarView;

    /**
     * The layout is chosen by BaseKit.isTablet, and the cast requires that layout's root to be
     * this class or a subclass.
     */
    public static PaymentProcessBaseView loadFromXml() {
        return (PaymentProcessBaseView)(BaseKit.isTablet() ? BaseKit.loadFromXml("payment_processview_tablet") : BaseKit.loadFromXml("payment_processview_phone"));
    }

    public PaymentProcessBaseView(Context context) {
        super(context);
    }

    public PaymentProcessBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public PaymentProcessBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentProcessBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Found by tag, as the layout names them; inflation runs before initSubviews.
        mWebView = (BKWebView) findViewWithTag("webView");
        mNavibarView = (SubViewNavibarView) findViewWithTag("navibarView");
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The bridge wraps the same web view and takes this view as its target, so mWebView must
        // already be set by onInflateView.
        mWebBridge = new BKWebViewBridge();
        mWebBridge.setWebView(mWebView);
        mWebBridge.setTarget(this);

        // With this view as delegate, every navigation is checked by
        // webViewShouldStartLoadingWithRequest.
        mWebView.setDelegate(this);
        // The navibar may be missing from the layout, so every use of mNavibarView in this class
        // is guarded by a null check or by a caller that checked.
        if (mNavibarView != null) {
            mNavibarView.setPopupMode(true);
        }
    }

    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);
        // The navibar gets the same delegate as this view, so actions fired from it reach the same
        // receiver.
        if (mNavibarView != null) {
            mNavibarView.setDelegate(delegate);
        }
    }

    //--------------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------------

    public void loadRequest(PaymentRequest paymentRequest, RunBlock handler) {
        // The navibar is shown only when it exists and mHidesNavibar is false, which is the
        // field's default.
        setNavibarVisible(mNavibarView != null && !mHidesNavibar);
        if (mNavibarView != null) {
            reloadNavibar();
        }

        mWebView.loadRequest(paymentRequest.getURLRequest());
        // The handler is kept for webViewBridgeSendResult, which calls it once the page's result
        // parses.
        mHandler = handler;

        // A payment the page hands to another app or the browser comes back as a link whose status
        // the page is then told.
        ((PapyrusAppDelegate) BKAppDelegate.getSharedDelegate()).registerPaymentRequest(paymentRequest, new RunBlock() {
            @Override
            public void run(Object status) {
                // The status object is cast to Integer and unboxed before reaching
                // didFinishPayment.
                didFinishPayment(paymentRequest.getPaymentMethod(), (Integer) status);
            }
        });
    }

    //--------------------------------------------------------------------------------
    // Inner Methods
    //--------------------------------------------------------------------------------

    protected void setNavibarVisible(boolean visible) {
        // mNavibarView is read only when visible is true, so callers must pass false when it is
        // null. For example, with bounds 1080×1920 and a navibar ending at y=144, the web view
        // gets (0, 144, 1080, 1776); when hidden, it gets (0, 0, 1080, 1920).
        float top = (visible ? mNavibarView.getFrame().getMaxY() : 0);
        float width = getBounds().width;
        float height = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);
        mWebView.setFrame(new Rect(0, top, width, height));
        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    protected void reloadNavibar() {
        // Cycling didDisappear and didAppear around setSubView makes the navibar drop its old
        // subview and attach to the containing subview under the "page" key; callers must ensure
        // mNavibarView is not null.
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();
        // The title comes from localized resources, with the inline string used as the fallback.
        mNavibarView.setTitle(BKResources.getLocalizedString(R.string.label_payment, "결제"));
    }

    protected void didFinishPayment(String paymentMethod, int statusCode) {
        // Only the single payment method named here gets a response; for it, status 200 runs the
        // page's auth-info script and any other code runs its close script.
        if (paymentMethod.equals("KakaoPay")) {
            if (statusCode == 200) {
                mWebView.evaluateJavascript("kakaopayDlp.getAuthInfo()");
            } else {
                mWebView.evaluateJavascript("kakaopayDlp.closeServerDlp()");
            }
        }
    }

    //--------------------------------------------------------------------------------
    // DELEGATE: BKWebView
    //--------------------------------------------------------------------------------

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean mainDocument) {

    }

    /**
     * This load callback and the start, failure, message, fullscreen and command callbacks are
     * empty; only the navigation check acts on web-view events.
     */
    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean mainDocument) {

    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean mainDocument, int errorCode) {

    }

    @Override
    public boolean webViewShouldStartLoadingWithRequest(BKWebView webView, WebResourceRequest request, boolean mainDocument) {
        // URLs whose scheme is http, https, file or about always load normally. Any other scheme
        // goes to the bridge and then to the app delegate, and the first one that handles it
        // blocks the load by returning false.
        if (NSArray.getArrayWithObjects(new String[]{"http", "https", "file", "about"}).contains(request.getUrl().getScheme()) == false) {
            PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
            UIApplication application = UIApplication.getSharedApplication();
            if (mWebBridge.handleURL(request.getUrl())) {
                return false;
            }
            if (appDelegate.applicationOpenURL(application, request.getUrl(), null)) {
                return false;
            }
        }
        // If neither the bridge nor the app takes an unusual scheme, the web view is still allowed
        // to try loading it.
        return true;
    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String name, String message) {

    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {

    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {

    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String name, HashMap<String, Object> dataDict) {

    }

    //--------------------------------------------------------------------------------
    // DELEGATE: BKWebViewBridge
    //--------------------------------------------------------------------------------

    public void webViewBridgeSendResult(BKWebViewBridge webBridge, String message) {
        // The message arrives URL-encoded and is decoded before JSON parsing. The result is cast
        // to a map, and when parsing yields null the handler is not called.
        HashMap<String,Object> dataDict = (HashMap<String,Object>)BKJsonParser.parseText(NSString.URLDecodedString(message));
        if (dataDict != null) {
            mHandler.run(dataDict);
        }
    }

    //--------------------------------------------------------------------------------
    // DELEGATE: UIScrollViewBase
    //--------------------------------------------------------------------------------

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    /**
     * The scroll-view callbacks are empty, so this view ignores drag, deceleration, pull, refresh,
     * scroll and zoom events.
     */
    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

    }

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
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollViewBase) {
        // Returning null means no subview is offered for zooming.
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollViewBase, View view) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollViewBase, View view, float scale) {

    }

}
