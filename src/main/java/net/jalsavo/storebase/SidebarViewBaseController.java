/*
 * Sidebar store view controller: it picks a tablet or phone XML layout, defaults to the "MainApp"
 * catalog and the "sidebar" subcatalog, and puts the main view controller's current subview into
 * each store view's template variables and environment.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SidebarViewBaseController extends StoreViewBaseController {
    public SidebarViewBaseController(MainViewBaseController parent)
    {
        super(parent);
    }

    //region Xml
    @Override
    protected String getXmlName()
    {
        return BaseKit.isTablet() ? "sidebarview_controller_tablet" : "sidebarview_controller_phone";
    }
    //endregion

    //region Catalog
    @Override
    protected StoreCatalog getDefaultCatalog()
    {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }
    //endregion

    //region Template Variables
    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView)
    {
        HashMap<String, String> variables = super.getTemplateVariablesForStoreView(storeView);
        String currentSubView = getMainViewController().getCurrentSubView();

        // The same subview value is stored under two keys; when the main controller has no current
        // subview, neither key is set, and templates see only what the superclass provided.
        if (currentSubView != null) {
            variables.put("CURRENT_SUBVIEW", currentSubView);
            variables.put("SUBVIEW", currentSubView);
        }

        return variables;
    }
    //endregion

    //region Environment
    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView)
    {
        HashMap<String, String> environment = super.getEnvironmentForStoreView(storeView);
        String currentSubView = getMainViewController().getCurrentSubView();

        if (currentSubView != null) {
            // Uses the same two keys as the template variables, so templates and the environment
            // agree on the current subview.
            environment.put("CURRENT_SUBVIEW", currentSubView);
            environment.put("SUBVIEW", currentSubView);
        }

        return environment;
    }
    //endregion

    //region Subcatalog
    @Override
    protected String getDefaultSubcatalog()
    {
        return "sidebar";
    }
    //endregion

    //region Release
    @Override
    public void release()
    {
        super.release();
    }
    //endregion
}
