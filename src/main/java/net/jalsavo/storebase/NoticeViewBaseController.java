/*
 * Store view controller for the "notice" subcatalog of the MainApp catalog, with separate phone
 * and tablet layouts. Each time the view is about to appear, new notices in its catalog are
 * snoozed through the main store. The main controller's catalog view is then refreshed so it
 * reflects the snoozed state.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class NoticeViewBaseController extends StoreViewBaseController {
    public NoticeViewBaseController(MainViewBaseController viewController) {
        super(viewController);
    }

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "noticeview_controller_tablet" : "noticeview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "notice";
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        getMainStore().snoozeNewNoticesForCatalog(mCatalog);
        getMainViewController().updateCatalogView();
    }

    @Override
    public void release() {
        super.release();
    }
}
