/*
 * Loads the main app catalog screen. After the base controller loads, it takes the catalog view by
 * id and gives it a detail container and a dim view. It detaches both of these from the layout, so
 * the catalog holds them without them being shown.
 */
package net.jalsavo.bookapp.mainview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.storebase.MainAppViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;

public class MainAppViewController extends MainAppViewBaseController {

    public MainAppViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        // Catalog View
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        // The container is registered with the catalog first and then removed from its parent, so
        // it stays reachable only through the catalog.
        mCatalogView.setDetailContainer((UIView) findViewById(R.id.detailContainer));
        UIView.removeFromSuperview(mCatalogView.getDetailContainer());

        // Unlike the cloud, coupons and sidebar controllers, this one sets the dim view on every
        // device, not just tablets.
        mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
        UIView.removeFromSuperview(mCatalogView.getDimView());
    }

}
