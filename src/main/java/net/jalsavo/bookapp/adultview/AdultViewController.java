/*
 * Binds the adult screen's catalog view and navigation bar after the base controller loads its
 * view. The bar's height is set to the status bar height plus 44dp while its position and width
 * are kept. The detail container, and on tablets the dim view, are handed to the catalog and then
 * taken out of the view tree.
 */
package net.jalsavo.bookapp.adultview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.AdultViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class AdultViewController extends AdultViewBaseController {

    public AdultViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);

        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);
        // The status bar height is used only to build h. y is then overwritten with the bar's own
        // top. With a 24px status bar and a DP2PX(44) of 88, the new frame is 112 tall.
        float y = BaseKit.getStatusBarHeight();
        float x = mNavibarView.getFrame().x;
        float w = mNavibarView.getBounds().width;
        float h = y + DisplayUtils.DP2PX(44.0f);
        y = mNavibarView.getFrame().y;
        mNavibarView.setFrame(new Rect(x, y, w, h));
        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((UIView) findViewById(R.id.detailContainer));
        // The container is detached after the catalog has been given it, so the catalog holds the
        // only live reference while it is out of the tree.
        UIView.removeFromSuperview(mCatalogView.getDetailContainer());
        // On phones no dim view is bound.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            UIView.removeFromSuperview(mCatalogView.getDimView());
        }
    }

}
