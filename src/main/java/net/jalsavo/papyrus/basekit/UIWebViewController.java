package net.jalsavo.papyrus.basekit;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * A screen that shows one web page, presented over the topmost controller for http and https
 * links. Back goes back in the page history first and closes the screen at its start.
 *
 * new UIWebViewController(url) only prepares the intent that presentViewController starts; the
 * activity that the system then creates reads the URL from that intent.
 */
public class UIWebViewController extends UIViewController {

    private UIWebView mWebView;

    public UIWebViewController() {
        super();
    }

    public UIWebViewController(Uri url) {
        super();
        Intent intent = new Intent(BaseKit.getApplication(), getClass());
        intent.setData(url);
        setIntent(intent);
    }

    public Uri getURL() {
        return (getIntent() != null) ? getIntent().getData() : null;
    }

    public UIWebView getWebView() {
        return mWebView;
    }

    /**
     * The page fills the screen; the web view follows the size of the root view.
     */
    @Override
    protected void loadView(Bundle savedInstanceState) {
        UIView rootView = new UIView(this);
        rootView.setBackgroundColor(Color.WHITE);
        mWebView = new UIWebView(this, new Rect(0, 0, 0, 0));
        mWebView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleWidth | UIView.UIViewAutoresizingFlexibleHeight);
        rootView.addView(mWebView);
        setContentView(rootView);
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        Uri url = getURL();
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected boolean handleBackPressed(boolean animated) {
        if (mWebView != null && mWebView.handleBackPressed(true)) {
            return true;
        }
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
        if (mWebView != null) {
            mWebView.release();
            mWebView.destroy();
            mWebView = null;
        }
    }
}
