/*
 * A store view that holds child store views, a detail stack, and a set of views waiting to be
 * reloaded. When it gets a display unit, it can take a module resource loader from that unit. It
 * also remembers the unit's environment and puts it back on resume. Child views register for
 * reload through scheduleToReloadView, and reloadScheduledViews later reloads those that are
 * active.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreContainerView extends StoreBaseView {

    public StoreContainerView(Context context) {
        super(context);
    }

    public StoreContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreContainerView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Starts at the parent, so the view itself never counts even if it is a container. It returns
     * the nearest enclosing container, or null once the walk runs past the root.
     */
    public static StoreContainerView getContainerViewForDescendant(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof StoreContainerView) {
                return (StoreContainerView)parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The lists are made here rather than at declaration, so no scheduling or detail-stack
        // call can work before initAttributes has run.
        mDetailStack = new ArrayList<>();
        mViewsToReload = new ArrayList<>();
    }

    /**
     * When this returns false, setDisplayUnit leaves mModuleLoader untouched, and
     * getResourceLoader then uses whatever value it already holds.
     */
    public boolean usesModuleLoader() {
        return true;
    }

    public ArrayList<StoreDetailBaseView> getDetailStack() {
        return mDetailStack;
    }

    public void setDetailContainer(UIView mDetailContainer) {
        this.mDetailContainer = mDetailContainer;
    }
    
    public UIView getDetailContainer() {
        return mDetailContainer;
    }

    protected UIView mDetailContainer;

    public void setDimView(BKView dimView) {
        this.mDimView = dimView;
    }

    public View getCoverView() {
        return this.mCoverView;
    }

    public void setCoverView(View coverView) {
        this.mCoverView = coverView;
    }

    public BKView getDimView() {
        return mDimView;
    }

    protected BKView mDimView;

    private View mCoverView;

    protected HashMap<String,Object> mLastEnvironment;

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);
        if (usesModuleLoader()) {
            // A null unit clears the loader, so getResourceLoader falls back to the catalog.
            mModuleLoader = (displayUnit != null) ? getModuleLoaderForDisplayUnit(displayUnit) : null;
        }
        // Saved so didResume can put this environment back on the display unit after it may have
        // been replaced while paused.
        mLastEnvironment = (displayUnit != null) ? displayUnit.getEnvironment() : null;
    }
    
    @Override
    public void didResume() {
        super.didResume();
        // This assumes a display unit is set; if none is set, getDisplayUnit's result would be
        // dereferenced as null.
        this.getDisplayUnit().setEnvironment(mLastEnvironment);
    }

    protected PapyrusResourceLoader mModuleLoader;

    @Override
    public void resetSubviews() {
        super.resetSubviews();
        // Pending reloads are dropped along with the subviews they referred to.
        mViewsToReload.clear();
    }

    @Override
    public PapyrusResourceLoader getResourceLoader() {
        if (mModuleLoader != null) {
            return mModuleLoader;
        }
        // With no module loader, resources come from the current catalog, which must then be set.
        return getCatalog().getResourceLoader();
    }

    public void scheduleToReloadView(StoreObjectView view) {
        if (!mViewsToReload.contains(view)) {
            // New entries go to the front, so the views scheduled last are reloaded first, and a
            // view scheduled twice keeps its first position.
            mViewsToReload.add(0, view);
        }
    }

    public void cancelReloadingView(StoreObjectView view) {
        if (mViewsToReload.contains(view)) {
            mViewsToReload.remove(view);
        }
    }

    public void reloadScheduledViews() {
        // It iterates a copy, so a reload that schedules or cancels views does not break the loop.
        // The list itself is not emptied here, and views stay scheduled until they are cancelled
        // or resetSubviews runs.
        ArrayList<StoreObjectView> views = new ArrayList<>(mViewsToReload);
        for (StoreObjectView view : views) {
            // Views that are not active are skipped but stay in the list, so a later call can
            // reload them.
            if (view.activated()) {
                view.disappearSubviews();
                view.reloadData();
            }
        }
    }

    protected ArrayList<StoreObjectView> mViewsToReload;
    private ArrayList<StoreDetailBaseView> mDetailStack;

    private SubViewController.SubViewOrientation mOrientation;

    @Override
    public void release() {
        super.release();
    }

}
