/*
 * Extends the store's cloud authorization view, adding a step after inflation. Once the base view
 * has inflated, it fetches the web view and navigation bar by tag. It then resizes the navigation
 * bar so its height spans the status bar plus a 44dp bar, keeping the bar's existing position and
 * width.
 */
package net.jalsavo.bookapp.cloudview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.CloudAuthBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class CloudAuthView extends CloudAuthBaseView {

    public CloudAuthView(Context context) {
        super(context);
    }

    public CloudAuthView(Context context, Rect frame) {
        super(context, frame);
    }

    public CloudAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudAuthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // These lookups use view tags rather than resource ids, so the layout must tag its views
        // with "webView" and "navibarView" for the casts to find them.
        mWebView = (BKWebView) findViewWithTag("webView");
        mNavibarView = (SubViewNavibarView) findViewWithTag("navibarView");

        // Navibar height covers the status bar plus a 44dp bar
        float statusBarHeight = BaseKit.getStatusBarHeight();
        float navibarX = mNavibarView.getFrame().x;
        float navibarY = mNavibarView.getFrame().y;
        float navibarWidth = mNavibarView.getBounds().width;
        // For example, a 24px status bar plus 44dp at a density of 2 (88px) gives a height of
        // 112px. Only the height changes, because x, y and width are copied from the current
        // frame.
        float navibarHeight = statusBarHeight + DisplayUtils.DP2PX(44.0f);

        Rect navibarFrame = new Rect(navibarX, navibarY, navibarWidth, navibarHeight);
        mNavibarView.setFrame(navibarFrame);
    }
}
