/*
 * Refines StoreCatalogView's inflation. After the parent has bound and detached its subviews, it
 * looks up the navigation bar, detail container and SBML scroll view again, sizes the bar during
 * inflation, and detaches the detail container once more. A null detail-container lookup keeps the
 * parent's reference. The final removal has no null check, so one of the two lookups must have
 * found the view.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreCategoryView extends StoreCatalogView {

    public StoreCategoryView(Context context) {
        super(context);
    }

    public StoreCategoryView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // sub views...
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);
        UIView detailContainer = (UIView)findViewById(R.id.detailContainer);
        // Assigns only a non-null result, so a failed lookup leaves the reference set by
        // StoreCatalogView.onInflateView in place.
        if (detailContainer != null) {
            mDetailContainer = detailContainer;
        }
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R.id.sbmlView);



        // navibar...
        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x, y, w, h;
        x = mNavibarView.getFrame().x;
        y = mNavibarView.getFrame().y;
        w = mNavibarView.getBounds().width;
        h = statusBarHeight + DisplayUtils.DP2PX(44.0F);
        // If StoreCatalogView.initSubviews also runs, it recomputes the height the same way; with
        // an unchanged status bar height the frame stays the same.
        mNavibarView.setFrame(new Rect(x, y, w, h));

        // detail...
        mDetailContainer.removeFromSuperview();
    }

}
