/*
 * Binds the store detail layout's navigation bar and SBML scroll view during inflation, then
 * resizes the bar in initSubviews to cover the status bar plus a fixed bar height. initSubviews
 * uses mNavibarView with no null check, so onInflateView must have found navibarView first.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.StoreDetailBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreDetailView extends StoreDetailBaseView {

    public StoreDetailView(Context context) {
        super(context);
    }

    public StoreDetailView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // find sub views...
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R.id.sbmlView);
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
        // Keeps x, y and bounds width; a status bar of 72 and a DP2PX(44.0F) result of 132 give a
        // height of 204.
        mNavibarView.setFrame(new Rect(x, y, w, h));
    }

}
