/*
 * Sets up a store view controller for the works screen: it chooses a tablet or phone layout,
 * defaults to the main store's "MainApp" catalog and the "works" subcatalog, and releases through
 * its superclass.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class WorksViewBaseController extends StoreViewBaseController
{
    public WorksViewBaseController(MainViewBaseController delegate)
    {
        super(delegate);
    }

    protected String getXmlName()
    {
        // The layout name is chosen again from the device type on each call.
        if (BaseKit.isTablet()) {
            return "worksview_controller_tablet";
        }
        else {
            return "worksview_controller_phone";
        }
    }

    protected StoreCatalog getDefaultCatalog()
    {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    public void release()
    {
        super.release();
    }

    protected String getDefaultSubcatalog()
    {
        return "works";
    }
}
