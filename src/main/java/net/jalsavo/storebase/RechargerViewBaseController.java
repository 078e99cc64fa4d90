/*
 * Abstract store controller for the recharger screen. It picks a tablet or phone layout resource
 * and uses the "MainApp" catalog with the "recharger" subcatalog as defaults. All other behaviour
 * comes from StoreViewBaseController and subclasses.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public abstract class RechargerViewBaseController extends StoreViewBaseController {

    //--------------------------------------------------------------------------
    // construction
    //--------------------------------------------------------------------------

    public RechargerViewBaseController(MainViewBaseController parentController) {
        super(parentController);
    }

    //--------------------------------------------------------------------------
    // layout
    //--------------------------------------------------------------------------

    @Override
    protected String getXmlName() {
        // The layout name depends only on the device class reported by BaseKit.isTablet().
        if (BaseKit.isTablet()) {
            return "rechargerview_controller_tablet";
        }
        else {
            return "rechargerview_controller_phone";
        }
    }

    //--------------------------------------------------------------------------
    // catalog
    //--------------------------------------------------------------------------

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    //--------------------------------------------------------------------------
    // release
    //--------------------------------------------------------------------------

    @Override
    public void release() {
        // Nothing is released here beyond what the base class does.
        super.release();
    }

    //--------------------------------------------------------------------------
    // catalog
    //--------------------------------------------------------------------------

    @Override
    protected String getDefaultSubcatalog() {
        // A fixed subcatalog name, with no per-device choice as in getXmlName.
        return "recharger";
    }
}
