/*
 * Completes the works screen once the base controller has loaded its layout. It enlarges the
 * navigation bar by the status bar height, then gives the catalog view the bar and a detail
 * container, plus a dim view on tablets. It detaches each of these containers from the view tree
 * after handing it over.
 */
package net.jalsavo.bookapp.worksview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;
import net.jalsavo.storebase.WorksViewBaseController;

public class WorksViewController extends WorksViewBaseController
{
    public WorksViewController(MainViewBaseController mainViewController)
    {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState)
    {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);

        // statusbar height 값을 SubViewNavibar 높이에 반영해 줌
        float h = BaseKit.getStatusBarHeight();
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float w = mNavibarView.getBounds().width;
        // For example, a status bar of 24 plus DP2PX(44) equal to 88 sets the height to 112, while
        // x, y and the width stay as they were.
        float p = h + DisplayUtils.DP2PX(44);
        mNavibarView.setFrame(new Rect(x, y, w, p));
        
        mCatalogView.setNavibarView(mNavibarView);
        mCatalogView.setDetailContainer((UIView)findViewById(R.id.detailContainer));
        // The catalog view keeps its reference even though the container is no longer in the
        // layout.
        UIView.removeFromSuperview(mCatalogView.getDetailContainer());
        if (BaseKit.isTablet() == true) {
            mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
            UIView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
