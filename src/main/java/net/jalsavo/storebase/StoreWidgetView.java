/*
 * Catalog view for a widget owned by a WidgetObjectView. When background loading is used, it holds
 * back didAppear until the sbml view reports that loading has finished. It keeps a script runtime
 * chosen by the catalog's app ID, which is synchronized on disappear and suspend and released in
 * release. setCatalog must run before those calls, because they use mScriptRuntime.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreWidgetView extends StoreCatalogBaseView
{
    /**
     * mLoadingDone turns false when a background load starts and true when it finishes;
     * mRequestToAppear records an appearance deferred until then.
     */
    protected boolean mLoadingDone;
    protected boolean mRequestToAppear;
    protected BKScriptRuntime mScriptRuntime;
    private WidgetObjectView mOwner;
    
    public StoreWidgetView(Context context)
    {
        super(context);
    }
    
    public StoreWidgetView(Context context, Rect frame)
    {
        super(context, frame);
    }
    
    public StoreWidgetView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public StoreWidgetView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
    
    public void setOwner(WidgetObjectView owner)
    {
        super.setOwner(owner);
        
        mOwner = owner;
    }
    
    @Override
    public WidgetObjectView getOwner()
    {
        return mOwner;
    }

    @Override
    public void setCatalog(StoreCatalog catalog)
    {
        // Decided before super.setCatalog so the sbml view loads in the chosen mode; a new
        // background load clears mLoadingDone.
        this.getSbmlView().setUsesBackgroundLoading(this.needsBackgroundLoading());
        if (this.getSbmlView().usesBackgroundLoading()) {
            mLoadingDone = false;
        }
    
        mScriptRuntime = BKScriptRuntime.getScriptRuntimeForIdentifier(catalog.getAppID(), null);
    
        super.setCatalog(catalog, "widget");
    }

    @Override
    public boolean usesModuleLoader()
    {
        return false;
    }

    @Override
    public boolean needsBackgroundLoading()
    {
        // The transient display unit never loads in the background; otherwise the owner decides.
        if (this.getDisplayUnit() == DisplayUnit.getTransient()) {
            return false;
        }
        return this.getOwner().needsBackgroundLoading();
    }

    @Override
    public BKScriptRuntime getScriptRuntime()
    {
        return mScriptRuntime;
    }

    @Override
    public void didAppear()
    {
        // Appearing before a background load finishes is deferred and delivered by
        // sbmlViewDidFinishLoading.
        if (this.getSbmlView().usesBackgroundLoading() && !mLoadingDone) {
            mRequestToAppear = true;
        } else {
            super.didAppear();
        }
    }

    @Override
    public void didDisappear()
    {
        // If a deferred appearance was never delivered, the superclass disappear is skipped to
        // keep appear and disappear paired.
        if (!this.getSbmlView().usesBackgroundLoading() || !mRequestToAppear) {
            super.didDisappear();
        }
        
        mScriptRuntime.synchronize();
        
        mRequestToAppear = false;
    }

    @Override
    public void didSuspend()
    {
        super.didSuspend();
        
        mScriptRuntime.synchronize();
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
    {
        super.sbmlViewDidFinishLoading(sbmlView);
    
        // Delivers the deferred appearance; both flags are then settled, so later didAppear calls
        // pass straight through.
        if (mRequestToAppear) {
            super.didAppear();
        }
        
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    @Override
    public void release()
    {
        super.release();
        
        BKScriptRuntime.releaseScriptRuntime(mScriptRuntime);
    }
}
