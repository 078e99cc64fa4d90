/*
 * Loads the coupons catalog screen and follows the same wiring steps as the cloud screen. After
 * the base load, it looks up the catalog and navigation bar by id. It sizes the bar to the status
 * bar height plus 44dp and gives the bar to the catalog. It then attaches a detail container, plus
 * a dim view only on tablets, and removes each from its parent view.
 */
package net.jalsavo.bookapp.couponsview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.CouponsViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class CouponsViewController extends CouponsViewBaseController {

    public CouponsViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        // Catalog View
        super.loadView(savedInstanceState);

        // These lookups depend on the superclass load having run first.
        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);

        // Navibar height covers the status bar plus a 44dp bar
        float statusBarHeight = BaseKit.getStatusBarHeight();
        float navibarX = mNavibarView.getFrame().x;
        float navibarY = mNavibarView.getFrame().y;
        float navibarWidth = mNavibarView.getBounds().width;
        // With a 24px status bar and 44dp at density 2 (88px), the bar becomes 112px tall at its
        // original x, y and width.
        float navibarHeight = statusBarHeight+DisplayUtils.DP2PX(44.0f);

        Rect navibarFrame = new Rect(navibarX, navibarY, navibarWidth, navibarHeight);
        mNavibarView.setFrame(navibarFrame);

        // The catalog receives the bar after the frame change.
        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((UIView)findViewById(R.id.detailContainer));
        // After this call the container belongs to the catalog view and is out of the layout tree.
        UIView.removeFromSuperview(mCatalogView.getDetailContainer());

        // Phones skip this branch, so no dim view is set for them.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
            UIView.removeFromSuperview(mCatalogView.getDimView());
        }
    }

}
