/*
 * Store view controller for web page screens. It picks a tablet or phone layout and defaults to
 * the "MainApp" catalog and its "coupons" subcatalog. It handles the five web navigation actions
 * by finding a StoreWebView in the topmost store view through the action's "object" property, and
 * passes every other action to the superclass.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class WebViewBaseController extends StoreViewBaseController {

    //===------------------------------------------------------------------------------------------
    // 초기화 & 해제
    //===------------------------------------------------------------------------------------------

    public WebViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    //===------------------------------------------------------------------------------------------
    // OVERRIDE 설정
    //===------------------------------------------------------------------------------------------

    @Override
    protected String getXmlName() {
        // The layout name depends only on the device class.
        return BaseKit.isTablet() ? "webview_controller_tablet" : "webview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "coupons";
    }

    //===------------------------------------------------------------------------------------------
    // Subclass 기능
    //===------------------------------------------------------------------------------------------

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Fetched once for all branches, but only used when the action carries an object
        // identifier.
        StoreBaseView topmostStoreView = getTopmostStoreView();

        if (action.equals("backward")) {
            // 1. 웹 뷰를 검색함
            StoreWebView webView = null;
            {
                String identifier = params.valueForProperty("object");
                // A missing "object" property, or a view that is not a StoreWebView, leaves
                // webView null and makes the action a no-op.
                PapyrusObjectView view = (identifier != null) ? topmostStoreView.getObjectViewForIdentifier(identifier) : null;
                if (view instanceof StoreWebView)
                    webView = (StoreWebView)view;
            }

            // 2. 웹뷰를 뒤로 가기함
            if ((webView != null) && webView.canGoBack())
                webView.goBack();

        } else if (action.equals("forward")) {
            // 1. 웹 뷰를 검색함
            StoreWebView webView = null;
            {
                // Same lookup as backward; going forward only happens when the web view reports
                // forward history.
                String identifier = params.valueForProperty("object");
                PapyrusObjectView view = (identifier != null) ? topmostStoreView.getObjectViewForIdentifier(identifier) : null;
                if (view instanceof StoreWebView)
                    webView = (StoreWebView)view;
            }

            // 2. 웹뷰를 앞으로 가기함
            if ((webView != null) && webView.canGoForward())
                webView.goForward();

        } else if (action.equals("reload")) {
            // 1. 웹 뷰를 검색함
            StoreWebView webView = null;
            {
                // Reload needs no history check, only a resolved web view.
                String identifier = params.valueForProperty("object");
                PapyrusObjectView view = (identifier != null) ? topmostStoreView.getObjectViewForIdentifier(identifier) : null;
                if (view instanceof StoreWebView)
                    webView = (StoreWebView)view;
            }

            // 2. 웹뷰를 새로 고침함
            if (webView != null)
                webView.reload();

        } else if (action.equals("stop")) {
            // 1. 웹 뷰를 검색함
            StoreWebView webView = null;
            {
                // Stopping is sent whether or not a page is loading.
                String identifier = params.valueForProperty("object");
                PapyrusObjectView view = (identifier != null) ? topmostStoreView.getObjectViewForIdentifier(identifier) : null;
                if (view instanceof StoreWebView)
                    webView = (StoreWebView)view;
            }

            // 2. 웹뷰 로딩을 중지함
            if (webView != null)
                webView.stopLoading();

        } else if (action.equals("home")) {
            // 1. 웹 뷰를 검색함
            StoreWebView webView = null;
            {
                // Where home leads is decided by the web view itself.
                String identifier = params.valueForProperty("object");
                PapyrusObjectView view = (identifier != null) ? topmostStoreView.getObjectViewForIdentifier(identifier) : null;
                if (view instanceof StoreWebView)
                    webView = (StoreWebView)view;
            }

            // 2. 홈 페이지로 이동함
            if (webView != null)
                webView.goHome();

        } else {
            // Names are compared case-sensitively with equals, so any other spelling, such as
            // "Reload", falls through to the superclass.
            super.didFireAction(action, dispatcher, params);
        }
    }

    @Override
    public void release() {
        // Adds no cleanup of its own beyond the superclass.
        super.release();
    }
}
