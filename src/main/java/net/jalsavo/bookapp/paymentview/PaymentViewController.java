package net.jalsavo.bookapp.paymentview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.PaymentViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

/**
 * Payment screen, sub view type "payment". The main controller finds it by name (module "paymentview"), in the app's package
 * first and then here; like the other screens it hands its layout's views to the catalog view.
 */
public class PaymentViewController extends PaymentViewBaseController {

    public PaymentViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);
        Rect frame = mNavibarView.getFrame();
        mNavibarView.setFrame(new Rect(frame.x, frame.y, mNavibarView.getBounds().width, BaseKit.getStatusBarHeight() + DisplayUtils.DP2PX(44.0f)));
        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((UIView) findViewById(R.id.detailContainer));
        UIView.removeFromSuperview(mCatalogView.getDetailContainer());
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            UIView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
