/*
 * Finishes the quiz screen after the base controller loads its view. It finds the catalog view and
 * navigation bar, resizes the bar to cover the status bar, and gives the bar and the detail
 * container to the catalog view. The container is detached as soon as the catalog view holds it,
 * and on tablets the dim view follows the same path; elsewhere this method assigns no dim view.
 */
package net.jalsavo.bookapp.quizview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.QuizViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class QuizViewController extends QuizViewBaseController {

    public QuizViewController(MainViewBaseController controller) {
        super(controller);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);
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
        // Removes whatever the getter returns, so the view detached is exactly the one the catalog
        // view stored.
        UIView.removeFromSuperview(mCatalogView.getDetailContainer());

        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
            UIView.removeFromSuperview(mCatalogView.getDimView());
        }
    }

}
