/*
 * Sets up the store page in two steps. onInflateView binds the navigation bar, detail container,
 * SBML scroll view and dim view, then detaches the detail container and dim view from their
 * parents. initSubviews resizes the bar to span the status bar plus a fixed bar height. Unlike
 * StoreCatalogView, the resize has no null check, so navibarView must be in the layout.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.StorePageBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class StorePageView extends StorePageBaseView {

    public StorePageView(Context context) {
        super(context);
    }

    public StorePageView(Context context, Rect frame) {
        super(context, frame);
    }

    public StorePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // find sub views...
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);
        mDetailContainer = (UIView)findViewById(R.id.detailContainer);
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R.id.sbmlView);
        mDimView = (BKView)findViewById(R.id.dimView);
        
        // detail...
        if (mDetailContainer != null) {
            // Detached after assignment, so mDetailContainer keeps a reference to it; skipped when
            // the layout has no detailContainer.
            mDetailContainer.removeFromSuperview();
        }
        
        // dim..
        if (mDimView != null) {
            mDimView.removeFromSuperview();
        }
        
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x, y, w, h;
        x = mNavibarView.getFrame().x;
        y = mNavibarView.getFrame().y;
        w = mNavibarView.getBounds().width;
        h = statusBarHeight + DisplayUtils.DP2PX(44.0F);
        // Example: status bar 72 plus DP2PX(44.0F) of 132 gives height 204, with x, y and width
        // kept.
        mNavibarView.setFrame(new Rect(x, y, w, h));

        
    }

}
