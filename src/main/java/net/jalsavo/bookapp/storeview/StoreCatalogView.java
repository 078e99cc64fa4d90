/*
 * Sets up the store catalog view in two steps. onInflateView binds the navigation bar, detail
 * container, SBML scroll view and dim view to inherited fields and detaches the detail container
 * and dim view. initSubviews resizes the bar to cover the status bar and relies on the navigation
 * bar field set during inflation; if that lookup found nothing, the resize is skipped.
 * StoreCategoryView builds on this class.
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
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreCatalogView extends StoreCatalogBaseView {

    public StoreCatalogView(Context context) {
        super(context);
    }

    public StoreCatalogView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreCatalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCatalogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // sub views...
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);
        mDetailContainer = (UIView)findViewById(R.id.detailContainer);
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R.id.sbmlView);
        mDimView = (BKView)findViewById(R.id.dimView);
        
        // detail...
        if (mDetailContainer != null) {
            // Removed only after being stored, so mDetailContainer still holds the view outside
            // the hierarchy; the same applies to mDimView below.
            mDetailContainer.removeFromSuperview();
        }
        
        // dim..
        if (mDimView != null) {
            mDimView.removeFromSuperview();
        }
    }

    // Public methods...
    @Override
    public void initSubviews() {
        super.initSubviews();

        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x, y, w, h;

        // navibar...
        if (mNavibarView != null) {
            // Reached only when a navigation bar was found.
            x = mNavibarView.getFrame().x;
            y = mNavibarView.getFrame().y;
            w = mNavibarView.getBounds().width;
            h = statusBarHeight + DisplayUtils.DP2PX(44.0F);
            // x, y and width stay; height = status bar height + DP2PX(44.0F), e.g. 72 + 132 = 204.
            mNavibarView.setFrame(new Rect(x, y, w, h));
        }
    }
}
