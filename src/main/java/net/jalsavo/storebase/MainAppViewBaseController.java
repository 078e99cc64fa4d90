/*
 * Drives the main application's store screen, loading a tablet or phone layout and a catalog
 * looked up under the identifier MainApp. Lifecycle calls are passed to the superclass first and
 * then to the catalog view, which is cast to MainAppCatalogView. A loading handler set from
 * outside runs at most once, after the next catalog reload. The current subview reported by the
 * main view controller is added to template variables and environment. Two main-view jobs are
 * handled here, and all other jobs go to the superclass.
 */
package net.jalsavo.storebase;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAppViewBaseController extends StoreViewBaseController
{
    public MainAppViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected String getXmlName() {
        // BaseKit.isTablet decides which of the two layout names is loaded.
        return BaseKit.isTablet() ? "mainappview_controller_tablet" : "mainappview_controller_phone";
    }

    /**
     * One-shot callback: reloadCatalogView runs it once and then clears it.
     */
    private RunBlock mLoadingHandler;

    public void setLoadingHandler(RunBlock loadingHandler) {
        mLoadingHandler = loadingHandler;
    }

    public void didFinishLaunching() {
        ((MainAppCatalogView)getCatalogView()).didFinishLaunching();
    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        ((MainAppCatalogView)getCatalogView()).didEnterForeground();
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        ((MainAppCatalogView)getCatalogView()).didEnterBackground();
    }

    public void reloadCatalogView() {
        super.reloadCatalogView();
        // The handler is cleared after it runs, so a later reload does not call it again unless
        // setLoadingHandler is called once more.
        if (mLoadingHandler != null)
            mLoadingHandler.run(null);
        mLoadingHandler = null;
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return null;
    }

    public ViewGroup getContainerView() {
        return ((MainAppCatalogView)mCatalogView).getContainerView();
    }

    public View getDimView() {
        return mCatalogView.getDimView();
    }

    public HashMap<String,String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        HashMap<String,String> vars = super.getTemplateVariablesForStoreView(storeView);
        String subcatalogIdentifier = getMainViewController().getCurrentSubView();
        // The CURRENT_SUBVIEW key is only added when a subview is active; otherwise the superclass
        // map is returned unchanged.
        if (subcatalogIdentifier != null)
            vars.put("CURRENT_SUBVIEW", subcatalogIdentifier);
        return vars;
    }

    public HashMap<String,String> getEnvironmentForStoreView(StoreBaseView storeView) {
        HashMap<String,String> environment = super.getEnvironmentForStoreView(storeView);
        String subcatalogIdentifier = getMainViewController().getCurrentSubView();
        // Gives the environment the same CURRENT_SUBVIEW entry as the template variables.
        if (subcatalogIdentifier != null)
            environment.put("CURRENT_SUBVIEW", subcatalogIdentifier);
        return environment;
    }

    protected boolean shouldBeOwnerForKeyEvent() { return true; }

    @Override
    public boolean handleJob(BKJob job) {
        // Job names are matched exactly; a handled job is finished here and true is returned.
        if (job.getName().equals("MainView:PerformAction")) {

            HashMap context = (HashMap)job.getContext();
            String action = NSDictionary.getStringForKey(context, "action");
            PapyrusActionParams params = (PapyrusActionParams)context.get("params");

            // The action fires with a null second argument and the params object taken from the
            // job context.
            didFireAction(action, null, params);
            job.finish();
            return true;

        } else if (job.getName().equals("MainView:PerformScript")) {

            HashMap context = (HashMap)job.getContext();
            final String script = NSDictionary.getStringForKey(context, "script");
            final HashMap formData = NSDictionary.getDictionaryForKey(context, "formData");

            // The script runs later through addOperation; script and formData are final so the
            // Runnable can capture them.
            addOperation(new Runnable() {
                @Override
                public void run() {
                    mCatalogView.performScript(script, formData, true);
                }
            });

            // The job is finished as soon as the script is queued, not once it has run.
            job.finish();
            return true;

        } else {

            // Job names not matched above are handled by the superclass.
            return super.handleJob(job);

        }
    }

    @Override
    public void release() {
        super.release();
    }
}
