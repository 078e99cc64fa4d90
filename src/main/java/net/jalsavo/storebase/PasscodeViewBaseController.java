/*
 * Controller for the passcode screen: it picks a tablet or phone layout name, uses the main
 * store's "MainApp" catalog, and opens the "passcode" subcatalog.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PasscodeViewBaseController extends StoreViewBaseController {

    public PasscodeViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected String getXmlName() {
        // The device class is checked on every call, not cached.
        if (BaseKit.isTablet()) {
            return "passcodeview_controller_tablet";
        } else {
            return "passcodeview_controller_phone";
        }
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "passcode";
    }

}
