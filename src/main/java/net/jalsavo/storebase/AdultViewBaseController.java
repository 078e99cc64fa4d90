/*
 * Controller for the adult store screen: it picks a tablet or phone layout, defaults to the
 * "adult" subcatalog of the "MainApp" catalog, and keeps a delegate to be told once an adult has
 * been verified.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AdultViewBaseController extends StoreViewBaseController
{
    private Delegate mDelegate;

    public interface Delegate
    {
        public void adultControllerDidVerifyAdult(AdultViewBaseController adultController);
    }

    public AdultViewBaseController(MainViewBaseController mainController)
    {
        super(mainController);
        // The main controller becomes the delegate by default, which compiles only because it
        // implements Delegate; setDelegate can replace it later.
        setDelegate(mainController);
    }
    
    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }
    
    public Delegate getDelegate()
    {
        return mDelegate;
    }
    
    @Override
    protected String getXmlName()
    {
        if (BaseKit.isTablet()) {
            return "adultview_controller_tablet";
        } else {
            return "adultview_controller_phone";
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
        return "adult";
    }
    
    @Override
    public void release()
    {
        super.release();
    }

    protected void verifyAdult() {
    }
}
