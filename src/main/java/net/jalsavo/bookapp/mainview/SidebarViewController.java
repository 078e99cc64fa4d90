/*
 * Loads the sidebar catalog. After the base controller's load, it fetches the catalog view by id
 * and gives it a detail container, which it then detaches from the layout. On tablets it also sets
 * a dim view and detaches it as well.
 */
package net.jalsavo.bookapp.mainview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SidebarViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;

public class SidebarViewController extends SidebarViewBaseController {

    public SidebarViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        // Catalog View
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        mCatalogView.setDetailContainer((UIView)findViewById(R.id.detailContainer));
        // The container stays referenced by the catalog even though it is no longer in the layout.
        UIView.removeFromSuperview(mCatalogView.getDetailContainer());

        // On phones the dim view is never set by this method.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
            UIView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
