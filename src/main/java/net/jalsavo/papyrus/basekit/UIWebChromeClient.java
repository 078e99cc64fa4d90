package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Chrome client of a UIWebView. It shows the page's full-screen content, such as an HTML5 video
 * in full screen, over the whole window; the back key, through handleBackPressed, leaves it.
 */
public class UIWebChromeClient extends WebChromeClient {

    private UIWebView mOwnerView;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public UIWebChromeClient(UIWebView ownerView) {
        mOwnerView = ownerView;
    }

    public UIWebView getOwnerView() {
        return mOwnerView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mCustomView != null) {
            // Only one full-screen view at a time.
            callback.onCustomViewHidden();
            return;
        }
        ViewGroup decorView = getDecorView();
        if (decorView == null) {
            callback.onCustomViewHidden();
            return;
        }
        view.setBackgroundColor(Color.BLACK);
        decorView.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCustomView = view;
        mCustomViewCallback = callback;
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        if (mCustomView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
        }
        CustomViewCallback callback = mCustomViewCallback;
        mCustomView = null;
        mCustomViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    /**
     * Leaves full screen and returns true when the page shows full-screen content; false
     * otherwise, so the key goes on to the screen.
     */
    public boolean handleBackPressed(boolean animated) {
        if (mCustomView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * Leaves full screen and lets go of the web view.
     */
    public void release() {
        onHideCustomView();
        mOwnerView = null;
    }

    private ViewGroup getDecorView() {
        if (mOwnerView == null) {
            return null;
        }
        Context context = mOwnerView.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity && ((Activity) context).getWindow() != null) {
            return (ViewGroup) ((Activity) context).getWindow().getDecorView();
        }
        return null;
    }
}
