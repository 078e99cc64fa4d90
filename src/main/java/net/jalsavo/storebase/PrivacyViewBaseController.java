/*
 * Controller for the privacy screen. It chooses a tablet or phone layout and defaults to the
 * "privacy" subcatalog of the "MainApp" catalog. It handles the back action itself and passes
 * every other action to the parent controller.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PrivacyViewBaseController extends StoreViewBaseController {

    public PrivacyViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected String getXmlName() {
        // The layout name depends only on whether the device is a tablet, which is checked on each
        // call.
        return BaseKit.isTablet() ? "privacyview_controller_tablet" : "privacyview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return this.getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "privacy";
    }

    @Override
    protected void didFireAction(String actionId, PapyrusActionDispatcher sender, PapyrusActionParams actionParams) {
        // The back action closes the popup and then calls ignorePrivacyNotice on the main store.
        // Any other action id goes to the parent unchanged.
        if (actionId.equals("subview-back")) {
            this.getMainViewController().dismissPopupViewController();
            this.getMainStore().ignorePrivacyNotice();
        } else {
            super.didFireAction(actionId, sender, actionParams);
        }
    }

    @Override
    public void release() {
        super.release();
    }

}
