/*
 * Completes the sensor screen after the base controller loads its view. It finds the catalog view
 * and navigation bar, stretches the bar over the status bar, and gives the catalog view the bar
 * and the detail container. The container, and the dim view on tablets, is detached from its
 * parent right after the catalog view receives it.
 */
package net.jalsavo.bookapp.sensorview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SensorViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class SensorViewController extends SensorViewBaseController {

    public SensorViewController(MainViewBaseController controller) {
        super(controller);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);
        // Both views must exist in the layout, since they are used below with no null check.
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);

        // navibar
        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x, y, w, h;
        x = mNavibarView.getFrame().x;
        y = mNavibarView.getFrame().y;
        w = mNavibarView.getBounds().width;
        h = statusBarHeight + DisplayUtils.DP2PX(44.0F);
        mNavibarView.setFrame(new Rect(x, y, w, h));

        // store catalog
        mCatalogView.setNavibarView(mNavibarView);
        mCatalogView.setDetailContainer((UIView)findViewById(R.id.detailContainer));
        UIView.removeFromSuperview(mCatalogView.getDetailContainer());

        // On non-tablets setDimView is not called here, so the catalog view keeps whatever dim
        // view it already had.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
            UIView.removeFromSuperview(mCatalogView.getDimView());
        }
    }

}
