/*
 * Controller for the about screen: a store view that picks its layout name by device class and
 * opens the "MainApp" catalog at the "about" subcatalog by default.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AboutViewBaseController extends StoreViewBaseController
{
    public AboutViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    protected String getXmlName()
    {
        // Tablets and phones each get their own layout name.
        if (BaseKit.isTablet()) {
            return "aboutview_controller_tablet";
        } else {
            return "aboutview_controller_phone";
        }
    }

    @Override
    protected StoreCatalog getDefaultCatalog()
    {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog()
    {
        return "about";
    }

    @Override
    public void release()
    {
        super.release();
    }
}
