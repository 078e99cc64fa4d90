/*
 * Store view controller for the purchases screen: it chooses a tablet or phone layout by device
 * type, and by default opens the main store's "MainApp" catalog at its "purchases" subcatalog.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PurchasesViewBaseController extends StoreViewBaseController {

    public PurchasesViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected String getXmlName() {
        // The returned names are layout resource names, and the tablet check decides which one is
        // used.
        if (BaseKit.isTablet()) {
            return "purchasesview_controller_tablet";
        }

        return "purchasesview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp");
        return catalog;
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "purchases";
    }

    /*
     * Memory Management
     */

    @Override
    public void release() {
        super.release();
    }

}
