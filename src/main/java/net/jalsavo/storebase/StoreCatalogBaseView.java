/*
 * Shows one store catalog screen by choosing a page file and a script file by name and loading the
 * page into a scroll view that this view owns. The catalog and category setters record the
 * subcatalog and category and wrap the matching display unit's data in a synthetic "__CATALOG__"
 * unit. setDisplayUnit then sizes and refreshes the navigation bars and loads the page, unless
 * updating is switched off. Lifecycle calls go to the page view and the navibars, and didAppear
 * and didDisappear run the page's top-section hooks in a fixed order. Lookups of forms and object
 * views ask the superclass, the page view, the catalog navibar and the default navibar, in that
 * order. Touch, key and back events fire the actions and scripts that the page's top section
 * configures for them.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

// base view showing a catalog
public class StoreCatalogBaseView extends StoreContainerView {
    /**
     * Picks the tablet or phone layout by BaseKit.isTablet() and casts the loaded object. If that
     * resource's root is not a StoreCatalogBaseView or a subclass, the cast throws
     * ClassCastException.
     */
    public static StoreCatalogBaseView loadFromXml() {
        if (BaseKit.isTablet()) {
            return (StoreCatalogBaseView)BaseKit.loadFromXml("store_catalogview_tablet");
        } else {
            return (StoreCatalogBaseView)BaseKit.loadFromXml("store_catalogview_phone");
        }
    }

    /**
     * Starts at the view's parent, so the given view is never returned even when it is itself a
     * catalog view. The walk stops at the first enclosing StoreCatalogBaseView, so nested catalog
     * views resolve to the innermost one. It returns null when no ancestor matches.
     */
    public static StoreCatalogBaseView getCatalogViewForDescendant(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof StoreCatalogBaseView) {
                return (StoreCatalogBaseView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * The four constructors only forward to StoreContainerView and set no fields. mSbmlView is
     * created later, in initSubviews.
     */
    public StoreCatalogBaseView(Context context) {
        super(context);
    }

    public StoreCatalogBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreCatalogBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCatalogBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
    }

    /**
     * Creates the page scroll view only when none was set before, for example through setSbmlView.
     * It is sized to the current bounds, resizes with this view and is transparent, so this view's
     * own background shows through.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();

        if (mSbmlView == null) {
            mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
            // flexible width and height
            mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            mSbmlView.setBackgroundColor(Color.TRANSPARENT);
            // Index 0 makes the page the first child. It is drawn beneath children added later,
            // such as the navibar.
            addView(mSbmlView, 0);
        }

        // The delegate is set on every call, so a page view injected through setSbmlView is wired
        // too.
        mSbmlView.setDelegate(this);
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    /**
     * While true, setDisplayUnit still updates the superclass state but skips sizing the navibar
     * and loading the page. The page then keeps showing its previous contents.
     */
    public void setAvoidsUpdating(boolean avoidsUpdating) {
        mAvoidsUpdating = avoidsUpdating;
    }

    public boolean avoidsUpdating() {
        return mAvoidsUpdating;
    }

    /**
     * Only replaces the reference. It does not add the view as a child or set its delegate.
     * Calling it before initSubviews lets initSubviews adopt the view and set its delegate.
     */
    public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
        mSbmlView = sbmlView;
    }

    public PapyrusSbmlScrollView getSbmlView() {
        return mSbmlView;
    }

    /**
     * Only stores the reference. The navibar must already have its final frame, because
     * setNavibarVisible reads its bottom edge to place the page below it.
     */
    public void setNavibarView(SubViewNavibarView navibarView) {
        mNavibarView = navibarView;
    }

    public SubViewNavibarView getNavibarView() {
        return mNavibarView;
    }

    /**
     * Passes the delegate on to both navibars that exist now. A catalog navibar created later
     * copies it in loadOwnNavibar.
     */
    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);
        if (mNavibarView != null) {
            mNavibarView.setDelegate(delegate);
        }
        if (mCatalogNavibar != null) {
            mCatalogNavibar.setDelegate(delegate);
        }
    }

    /**
     * Same propagation as setDelegate. loadOwnNavibar copies the layout into a catalog navibar
     * created later.
     */
    @Override
    public void setLayout(String layout) {
        super.setLayout(layout);
        if (mNavibarView != null) {
            mNavibarView.setLayout(layout);
        }
        if (mCatalogNavibar != null) {
            mCatalogNavibar.setLayout(layout);
        }
    }

    /**
     * The flag is copied to both navibars and read by getNavibarType. The navibar type passed to
     * setSubView changes only on the next reloadNavibar, not here.
     */
    public void setPopupMode(boolean popupMode) {
        mPopupMode = popupMode;
        if (mNavibarView != null) {
            mNavibarView.setPopupMode(popupMode);
        }
        if (mCatalogNavibar != null) {
            mCatalogNavibar.setPopupMode(popupMode);
        }
    }

    public boolean isPopupMode() {
        return mPopupMode;
    }

    /**
     * The page and script names depend on mSearchMode, so the view reloads when a catalog is
     * already set. Before any catalog is set, the flag is only stored and takes effect with the
     * first setCatalog or setCategory.
     */
    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
        if (getCatalog() != null) {
            reloadData();
        }
    }

    public boolean isSearchMode() {
        return mSearchMode;
    }

    /**
     * The flag is stored here because sbmlViewDidFinishLoading applies it again after each page
     * load.
     */
    @Override
    public void setScrollsToTop(boolean flag) {
        mScrollsToTop = flag;
        applyScrollsToTop();
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollsToTop;
    }

    /**
     * Nothing is stored here; both this method and isScrollEnabled go straight to the page view,
     * so mSbmlView must exist.
     */
    public void setScrollEnabled(boolean flag) {
        mSbmlView.setScrollEnabled(flag);
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    // setting catalog
    public void setCatalog(StoreCatalog catalog) {
        // With a null subcatalog and category, the lookup returns the catalog's "__MAIN__" unit.
        // Its data dictionary is reused for the synthetic catalog unit, and an empty map is used
        // when there is none. catalog must be non-null, because getIdentifier is called on it.
        DisplayUnit mainDisplayUnit = getAuxiliaryForCategoryOfCatalog(catalog, null, null);
        HashMap<String,Object> dataDict = (mainDisplayUnit != null) ? mainDisplayUnit.getDataDict() : new HashMap<String,Object>();
        DisplayUnit displayUnit = new DisplayUnit(
                "__CATALOG__", "catalog",
                catalog.getIdentifier(), dataDict
        );
        // Both fields are cleared before setDisplayUnit, because page name selection, the navibar
        // reload and the template variables read them during that call.
        mSubcatalog = null;
        mCategory = null;
        setDisplayUnit(displayUnit, catalog);
    }

    public void setCatalog(StoreCatalog catalog, String subcatalog) {
        // The data comes from the subcatalog's own unit. If the catalog has no unit for that name,
        // the map is empty; the "__MAIN__" unit is not used as a fallback.
        DisplayUnit mainDisplayUnit = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, null);
        HashMap<String,Object> dataDict = (mainDisplayUnit != null) ? mainDisplayUnit.getDataDict() : new HashMap<String,Object>();
        DisplayUnit displayUnit = new DisplayUnit(
                "__CATALOG__", "catalog",
                catalog.getIdentifier(), dataDict
        );
        mSubcatalog = subcatalog;
        mCategory = null;
        setDisplayUnit(displayUnit, catalog);
    }

    // setting category
    public void setCategory(DisplayUnit category, StoreCatalog catalog) {
        // A non-null category is returned by the lookup as it is, so the category's own data
        // dictionary is used. A null category falls back to the "__MAIN__" unit.
        DisplayUnit mainDisplayUnit = getAuxiliaryForCategoryOfCatalog(catalog, null, category);
        HashMap<String,Object> dataDict = (mainDisplayUnit != null) ? mainDisplayUnit.getDataDict() : new HashMap<String,Object>();
        DisplayUnit displayUnit = new DisplayUnit(
                "__CATALOG__", "catalog",
                catalog.getIdentifier(), dataDict
        );
        mSubcatalog = null;
        mCategory = category;
        setDisplayUnit(displayUnit, catalog);
    }

    public void setCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog) {
        // When both are given, the category wins for the data dictionary. The subcatalog is still
        // stored and used when page and script names are chosen.
        DisplayUnit mainDisplayUnit = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, category);
        HashMap<String,Object> dataDict = (mainDisplayUnit != null) ? mainDisplayUnit.getDataDict() : new HashMap<String,Object>();
        DisplayUnit displayUnit = new DisplayUnit(
                "__CATALOG__", "catalog",
                catalog.getIdentifier(), dataDict
        );
        mSubcatalog = subcatalog;
        mCategory = category;
        setDisplayUnit(displayUnit, catalog);
    }

    /**
     * Looks in the top section for the orientation-specific property, then for the general
     * "minimize-margin" property. For example, landscape true with only "minimize-margin" defined
     * returns that side. With no matching property or no page, it returns Side(0, 0, safeBottom,
     * 0). safeBottom comes from the current isLandscape(), not from the argument, so it is 0
     * whenever the device is in landscape.
     */
    public Side getMinimizeMarginForLandscape(boolean landscape) {
        PapyrusTopSection topSection = getTopSection();
        float safeBottom = isLandscape() ? 0 : BaseKit.getScreenEdgeBottom();
        if (topSection != null) {
            if (landscape) {
                if (topSection.valueForProperty("minimize-margin@landscape", null) != null) {
                    return topSection.resolveSideForProperty("minimize-margin@landscape");
                }
            } else {
                if (topSection.valueForProperty("minimize-margin@portrait", null) != null) {
                    return topSection.resolveSideForProperty("minimize-margin@portrait");
                }
            }
            if (topSection.valueForProperty("minimize-margin", null) != null) {
                return topSection.resolveSideForProperty("minimize-margin");
            }
        }
        return new Side(0, 0, safeBottom, 0);
    }

    /**
     * Builds the frame from the "floating-point" origin and the "floating-size" extent. For
     * example, point (20, 40) and size 300x200 give Rect(20, 40, 300, 200). With no page loaded,
     * the result is an empty zero rectangle.
     */
    public Rect getFloatingFrame() {
        PapyrusTopSection topSection = getTopSection();
        if (topSection != null) {
            Size size = topSection.resolveSizeForProperty("floating-size");
            Point point = topSection.resolvePointForProperty("floating-point");
            return new Rect(point.x, point.y, size.width, size.height);
        }
        return new Rect(0,0,0,0);
    }

    /**
     * Every caller in this class treats a null result as "the page defines no settings".
     */
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    /**
     * Runs the superclass first. The name selection below reads getCatalog(), mSubcatalog and
     * mCategory rather than the argument, and skips all of this while mAvoidsUpdating is set.
     */
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);
        if (!mAvoidsUpdating) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            boolean hidesNavibar;
            // A null unit counts as not hiding the navibar.
            if (displayUnit != null) {
                hidesNavibar = displayUnit.hidesNavibar();
            } else {
                hidesNavibar = false;
            }
            // The navibar shows only when a navibar view exists and the unit does not hide it.
            // setNavibarVisible also moves the page to start below the navibar or at the top.
            setNavibarVisible((mNavibarView != null) && !hidesNavibar);
            if (mNavibarView != null) {
                reloadNavibar();
            }
            // load page
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    @Override
    public boolean hasValidContents() {
        // True once the page view holds a loaded page, regardless of which file it came from.
        return mSbmlView.getPage() != null;
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // Uses the same selection rules as the page file, with .js names. The final fallback names
        // are returned without checking that they exist, so a null path means that name has no
        // resource. The superclass then provides the context.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String pathName = getResourceLoader().getResourcePathWithName(scriptName);
        if (pathName != null) {
            // The loaded context is passed to the caller's handler as it is, cast to
            // BKScriptContext.
            loadScriptContentsOfFileWithHandler(pathName, new RunBlock() {
                @Override
                public void run(Object param) {
                    BKScriptContext scriptContext = (BKScriptContext)param;
                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public String getScreenName() {
        // Uses the chosen page file name, for example "catalog_main.sbml" or "category_page.sbml",
        // as the screen name whenever a display unit is set.
        if (getDisplayUnit() != null) {
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        } else {
            return super.getScreenName();
        }
    }

    /**
     * Runs after the superclass. It activates the page objects, links slave views to their owners,
     * attaches data binding, schedules a subview reload, presents the guide popup and refreshes
     * status. Then it runs the load action and load script, and moves focus last. The load action
     * itself is queued with a delay, while the load script runs inside this call.
     */
    @Override
    public void didAppear() {
        super.didAppear();
        mSbmlView.activateObjects();
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        presentGuidePopup();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
        becomeFirstResponderWhenLoaded();
    }

    @Override
    public void didDisappear() {
        // Mirrors didAppear: objects are deactivated and slave views and bindings are detached
        // before the unload hooks run. The unload action is queued with a delay, so it fires after
        // this call returns.
        super.didDisappear();
        mSbmlView.deactivateObjects();
        // Returns the page view to transparent, the same state that initSubviews gives it.
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        if (mNavibarView != null) {
            mNavibarView.didDisappear();
        }
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    /**
     * Forwards to the page objects and the default navibar only; the catalog navibar gets no
     * suspend call here.
     */
    @Override
    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
        if (mNavibarView != null) {
            mNavibarView.didSuspend();
        }
    }

    /**
     * Forwards to the same two views as didSuspend, the page objects and the default navibar.
     */
    @Override
    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
        if (mNavibarView != null) {
            mNavibarView.didResume();
        }
    }

    @Override
    public void discardCaches() {
        // Clears caches in the superclass, the page view and the default navibar, in that order.
        super.discardCaches();
        mSbmlView.discardCaches();
        if (mNavibarView != null) {
            mNavibarView.discardCaches();
        }
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    @Override
    public void updateStatus() {
        // Refreshes the page objects after the superclass. The navibars are refreshed only when a
        // default navibar exists, because updateNavibar dereferences it.
        super.updateStatus();

        mSbmlView.updateObjects();
        if (mNavibarView != null) {
            updateNavibar();
        }
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // Returns the first non-null result from the superclass, the page view, the catalog
        // navibar and then the default navibar. For example, a form id known to both the page and
        // a navibar resolves to the page's data. It returns null when no source knows the id.
        HashMap<String, Object> formData;
        formData = super.getFormDataForIdentifier(formIdentifier);
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(formIdentifier);
        }
        if (formData == null) {
            if (mCatalogNavibar != null) {
                formData = mCatalogNavibar.getFormDataForIdentifier(formIdentifier);
            }
        }
        if (formData == null) {
            if (mNavibarView != null) {
                formData = mNavibarView.getFormDataForIdentifier(formIdentifier);
            }
        }
        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Each source must accept the form, and the checks stop at the first that rejects it. A
        // missing navibar counts as accepting.
        if (!super.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        if (!mSbmlView.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        if (mCatalogNavibar != null) {
            if (!mCatalogNavibar.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }
        if (mNavibarView != null) {
            if (!mNavibarView.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Same first-match order as getFormDataForIdentifier, so a page object hides a navibar
        // object with the same id.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }
        if (objectView == null) {
            if (mCatalogNavibar != null) {
                objectView = mCatalogNavibar.getObjectViewForIdentifier(identifier);
            }
        }
        if (objectView == null) {
            if (mNavibarView != null) {
                objectView = mNavibarView.getObjectViewForIdentifier(identifier);
            }
        }
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Concatenates the matches from all sources into the list the superclass returned. That
        // list must be mutable. Duplicates are kept, and the order is superclass, page, catalog
        // navibar, default navibar.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        if (mCatalogNavibar != null) {
            objectViews.addAll(mCatalogNavibar.getObjectViewsForGroup(groupName));
        }
        if (mNavibarView != null) {
            objectViews.addAll(mNavibarView.getObjectViewsForGroup(groupName));
        }
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        // Same concatenation as for groups, keyed by owner name.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        if (mCatalogNavibar != null) {
            objectViews.addAll(mCatalogNavibar.getObjectViewsForOwner(ownerName));
        }
        if (mNavibarView != null) {
            objectViews.addAll(mNavibarView.getObjectViewsForOwner(ownerName));
        }
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // First non-null in the usual order: superclass, page, catalog navibar, default navibar.
        PapyrusObjectView objectView = super.getObjectViewForScreenshot();
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForScreenshot();
        }
        if (objectView == null) {
            if (mCatalogNavibar != null) {
                objectView = mCatalogNavibar.getObjectViewForScreenshot();
            }
        }
        if (objectView == null) {
            if (mNavibarView != null) {
                objectView = mNavibarView.getObjectViewForScreenshot();
            }
        }
        return objectView;
    }

    // internal

    protected void setNavibarVisible(boolean visible) {
        // When visible, the page starts at the navibar's bottom edge and loses that much height.
        // For example, bounds of 320x568 and a navibar from y 0 to 64 give a page Rect(0, 64, 320,
        // 504). When hidden, the page fills the bounds. The navibar frame is read before the null
        // check, so visible true needs a non-null mNavibarView; setDisplayUnit passes true only in
        // that case.
        float sbmlTop = visible ? mNavibarView.getFrame().getMaxY() : 0;
        float sbmlWidth = getBounds().width;
        float sbmlHeight = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);

        mSbmlView.setFrame(new Rect(0, sbmlTop, sbmlWidth, sbmlHeight));
        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    protected void reloadNavibar() {
        // Resolves the unit as the setters do: the category, else the subcatalog's unit, else
        // "__MAIN__". It may be null. Callers reach this only when mNavibarView is non-null.
        DisplayUnit displayUnit = getAuxiliaryForCategoryOfCatalog(getCatalog(), mSubcatalog, mCategory);
        // setup default navibar view
        mNavibarView.didDisappear();
        // The navibar type is "catalog" in popup mode and null otherwise.
        mNavibarView.setSubView(getContainingSubview(), getNavibarType());
        mNavibarView.didAppear();
        // The title is only overwritten when the unit defines one; otherwise the title set by
        // setSubView stays.
        if (displayUnit != null && displayUnit.getNavibarTitle() != null) {
            mNavibarView.setTitle(displayUnit.getNavibarTitle());
        }
        // setup own navibar view
        if (displayUnit != null && displayUnit.hasOwnNavibar()) {
            // The catalog navibar is created on first need and reused by later reloads.
            if (mCatalogNavibar == null) {
                loadOwnNavibar();
            }
            mCatalogNavibar.didDisappear();
            // These four branches match the four public setters, so the nested catalog navibar
            // shows the same catalog, subcatalog and category as this view.
            if (mCategory != null) {
                if (mSubcatalog != null) {
                    mCatalogNavibar.setCategory(mCategory, getCatalog(), mSubcatalog);
                } else {
                    mCatalogNavibar.setCategory(mCategory, getCatalog());
                }
            } else {
                if (mSubcatalog != null) {
                    mCatalogNavibar.setCatalog(getCatalog(), mSubcatalog);
                } else {
                    mCatalogNavibar.setCatalog(getCatalog());
                }
            }
            mCatalogNavibar.didAppear();
            if (displayUnit != null && displayUnit.getNavibarTitle() != null) {
                mCatalogNavibar.setTitle(displayUnit.getNavibarTitle());
            }
            // Each back button of the default navibar is added as a child of the catalog navibar.
            // loadOwnNavibar sizes that navibar to the default navibar's bounds and adds it as the
            // last child of the default navibar.
            for (PapyrusButton backButton : mNavibarView.getBackButtons()) {
                mCatalogNavibar.addView(backButton);
            }
        } else {
            // A unit without its own navibar, or no unit at all, removes a catalog navibar left
            // from an earlier page.
            if (mCatalogNavibar != null) {
                unloadOwnNavibar();
            }
        }
    }

    protected void updateNavibar() {
        // Requires mNavibarView; the only caller checks it first. The catalog navibar is refreshed
        // after the default one when it exists.
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();
        if (mCatalogNavibar != null) {
            mCatalogNavibar.updateStatus();
            mCatalogNavibar.updateSubviews();
        }
    }

    protected void loadOwnNavibar() {
        // The class comes from getClassForOwnNavibar, and the cast requires it to be
        // StoreCatalogNavibarView or a subclass. The new view copies the delegate, layout and
        // popup mode of this view and fills the default navibar's bounds. It passes touches to the
        // default navibar and becomes that navibar's last child.
        mCatalogNavibar = (StoreCatalogNavibarView)UIView.createViewForClass(
                getClassForOwnNavibar(), getContext(), mNavibarView.getBounds());
        // flexible width and height
        mCatalogNavibar.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mCatalogNavibar.setBackgroundColor(Color.TRANSPARENT);
        mCatalogNavibar.setDelegate(getDelegate());
        mCatalogNavibar.setLayout(getLayout());
        mCatalogNavibar.setTouchResponder(mNavibarView);
        mCatalogNavibar.setPopupMode(mPopupMode);
        mNavibarView.addView(mCatalogNavibar);
    }

    protected void unloadOwnNavibar() {
        // Removes the view from its parent and drops the reference. A later reloadNavibar that
        // needs a catalog navibar creates a fresh one.
        mCatalogNavibar.removeFromSuperview();
        mCatalogNavibar = null;
    }

    protected String getNavibarType() {
        // Passed to setSubView in reloadNavibar. Subclasses can override it to choose another
        // type.
        if (mPopupMode) {
            return "catalog";
        }
        return null;
    }

    protected Class getClassForOwnNavibar() {
        // Override point. loadOwnNavibar casts the created view to StoreCatalogNavibarView, so any
        // returned class must extend it.
        return StoreCatalogNavibarView.class;
    }

    protected void attachSlaveViews() {
        // For each page object that has a view and a non-empty owner, the owner id is looked up
        // through the topmost store view, so owners anywhere in that tree are found. The owner
        // "self" is replaced by this view's own owner. Objects whose owner is not found are
        // skipped. getOwner() must not return null, because its length is read.
        StoreBaseView topmostStore = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostStore.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    protected void detachSlaveViews() {
        // Resolves owners exactly as attachSlaveViews does. The same owner gets the detach call
        // only if the tree has not changed in between.
        StoreBaseView topmostStore = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostStore.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    protected void attachDataBinding() {
        // Sends the page's "data-binding" values to the delegate. Nothing happens when there is no
        // page, no such property or no delegate.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> dataBinding = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBinding);
        }
    }

    protected void detachDataBinding() {
        // Same list and the same conditions as attachDataBinding, sent to the delegate's detach
        // callback.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> dataBinding = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, dataBinding);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String,Object> dataDict) {
        // The action runs first, then the script, both with the same changed values.
        performActionWhenDataChanged(identifier, dataDict);
        performScriptWhenDataChanged(identifier, dataDict);
    }

    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        // Keyboard height changes go only to the page view, which decides how to adjust its
        // scrolling.
        mSbmlView.applyKeyboardHeight(keyboardHeight);
    }

    @Override
    public void resignKeyboardHeight() {
        mSbmlView.resignKeyboardHeight();
    }

    protected void performActionWhenLoaded() {
        // If the page defines "action-when-loaded", its params are built from
        // "params-when-loaded". Every entry of the nested "params" map is then copied up to a
        // top-level property. That map must be non-null, and its values must be strings, because
        // of the cast. The action itself is queued with a delay of 10, while the post action and
        // post script start directly in this call.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            HashMap<String,Object> params = (topSection != null) ? topSection.paramsForProperty("params-when-loaded") : null;
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String,Object> formData = actionParams.paramsForProperty("params");
            for (String key : formData.keySet()) {
                actionParams.setValueForProperty(key, (String)formData.get(key));
            }
            // Because of the delay, didFireAction runs after this method and the rest of didAppear
            // have returned.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenLoaded() {
        // Runs "script-when-loaded" when defined. If "form-when-loaded" names a form that fails
        // validation, the script is skipped. Without a form, it runs with null data.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                // ignore
            } else {
                HashMap<String,Object> dataDict = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(script, dataDict, true);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        // Same pattern as the load action, using the unload property names. Because of the delay,
        // the action fires after didDisappear has finished.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            HashMap<String,Object> params = (topSection != null) ? topSection.paramsForProperty("params-when-unloaded") : null;
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String,Object> formData = actionParams.paramsForProperty("params");
            for (String key : formData.keySet()) {
                actionParams.setValueForProperty(key, (String)formData.get(key));
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenUnloaded() {
        // Same as the load script but with the unload property names, and the flag passed to
        // performScript is false.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                // ignore
            } else {
                HashMap<String,Object> dataDict = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(script, dataDict, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String identifier, HashMap<String,Object> dataDict) {
        // After the page's params are copied, each changed value overwrites a param with the same
        // key. For example, page params {mode: a} and changed data {mode: b, id: 7} give mode b
        // and id 7. dataDict must be non-null and hold only string values.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-data-changed") : null;
        if (action != null) {
            HashMap<String,Object> params = (topSection != null) ? topSection.paramsForProperty("params-when-data-changed") : null;
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String,Object> actionDataDict = actionParams.paramsForProperty("params");
            for (String key : actionDataDict.keySet()) {
                actionParams.setValueForProperty(key, (String)actionDataDict.get(key));
            }
            for (String key : dataDict.keySet()) {
                actionParams.setValueForProperty(key, (String)dataDict.get(key));
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String,Object> dataDict) {
        // Starts from the named form's data, or an empty map, and lets each changed value
        // overwrite a form field with the same key. The result goes to the script together with
        // the binding identifier.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-data-changed") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-data-changed") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                // ignore
            } else {
                HashMap<String,Object> baseDataDict = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                HashMap<String,Object> combinedDataDict = new HashMap<String,Object>(NSDictionary.safeDictionary(baseDataDict));
                combinedDataDict.putAll(dataDict);
                performScriptForIdentifier(script, identifier, combinedDataDict, true);
            }
        }
    }

    protected void performActionWhenTouched() {
        // Same pattern as the load action, using the touch property names. touchesEnded calls it
        // for single taps.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            HashMap<String,Object> params = (topSection != null) ? topSection.paramsForProperty("params-when-touched") : null;
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String,Object> formData = actionParams.paramsForProperty("params");
            for (String key : formData.keySet()) {
                actionParams.setValueForProperty(key, (String)formData.get(key));
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenTouched() {
        // Same pattern as the load script with the touch property names, passing true to
        // performScript.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                // ignore
            } else {
                HashMap<String,Object> dataDict = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(script, dataDict, true);
            }
        }
    }

    protected void performActionWhenKeyDown(int keyCode) {
        // After the page params are copied, "key" is set to keyCode in decimal text, for example
        // 12 becomes "12". A page param named "key" is therefore always overridden.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-key-down") : null;
        if (action != null) {
            HashMap<String,Object> params = (topSection != null) ? topSection.paramsForProperty("params-when-key-down") : null;
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String,Object> formData = actionParams.paramsForProperty("params");
            for (String key : formData.keySet()) {
                actionParams.setValueForProperty(key, (String)formData.get(key));
            }
            actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenKeyDown(int keyCode) {
        // The form data is copied into a new map before "key" is added, so the form's own map is
        // not changed. A form field named "key" is replaced by the key code.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-key-down") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-key-down") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                // ignore
            } else {
                HashMap<String,Object> baseDataDict = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                HashMap<String,Object> dataDict = new HashMap<String,Object>(NSDictionary.safeDictionary(baseDataDict));
                dataDict.put("key", NSString.getStringWithInteger(keyCode));
                performScript(script, dataDict, false);
            }
        }
    }

    protected void performActionWhenKeyUp(int keyCode) {
        // Same as performActionWhenKeyDown, with the key-up property names.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-key-up") : null;
        if (action != null) {
            HashMap<String,Object> params = (topSection != null) ? topSection.paramsForProperty("params-when-key-up") : null;
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String,Object> formData = actionParams.paramsForProperty("params");
            for (String key : formData.keySet()) {
                actionParams.setValueForProperty(key, (String)formData.get(key));
            }
            actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenKeyUp(int keyCode) {
        // Same as performScriptWhenKeyDown, with the key-up property names.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-key-up") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-key-up") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                // ignore
            } else {
                HashMap<String,Object> baseDataDict = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                HashMap<String,Object> dataDict = new HashMap<String,Object>(NSDictionary.safeDictionary(baseDataDict));
                dataDict.put("key", NSString.getStringWithInteger(keyCode));
                performScript(script, dataDict, false);
            }
        }
    }

    protected void performActionWhenBack() {
        // Same pattern as the other actions, with the back property names. handleBackPressed calls
        // it only after hasActionWhenBack or hasScriptWhenBack has returned true.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-back") : null;
        if (action != null) {
            HashMap<String,Object> params = (topSection != null) ? topSection.paramsForProperty("params-when-back") : null;
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            HashMap<String,Object> formData = actionParams.paramsForProperty("params");
            for (String key : formData.keySet()) {
                actionParams.setValueForProperty(key, (String)formData.get(key));
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * Used together with hasScriptWhenBack to decide whether the back key is consumed.
     */
    protected boolean hasActionWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-back") : null;
        // Only the property's presence counts; even an empty value makes this true.
        return action != null;
    }

    protected void performScriptWhenBack() {
        // Same pattern as the other scripts, with the back property names, passing false to
        // performScript.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-back") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-back") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                // ignore
            } else {
                HashMap<String,Object> dataDict = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(script, dataDict, false);
            }
        }
    }

    protected boolean hasScriptWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-back") : null;
        // Like hasActionWhenBack, it tests only that the property exists.
        return script != null;
    }

    protected void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The "first-responder" id is looked up through the full chain (superclass, page,
        // navibars), so it may name a navibar object. An unknown id is ignored.
        final String objectId = (topSection != null) ? topSection.valueForProperty("first-responder") : null;
        if (objectId != null) {
            PapyrusObjectView objectView = getObjectViewForIdentifier(objectId);
            if (objectView != null) {
                objectView.becomeFirstResponder();
            }
        }
    }

    protected void presentGuidePopup() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Reads mDelegate directly, unlike attachDataBinding, which uses getDelegate().
        final String identifier = (topSection != null) ? topSection.valueForProperty("guide-popup") : null;
        if (identifier != null && mDelegate != null) {
            mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, identifier);
        }
    }

    protected void applyScrollsToTop() {
        // Pushes the stored flag to the current page view.
        mSbmlView.setScrollsToTop(mScrollsToTop);
    }

    // to override

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // Warning pages come first, each used only when its file exists: login required and not
        // logged in, adult-only and not verified, and network needed but unreachable. Then come
        // category names, subcatalog names and general names. Search variants are tried first in
        // search mode. getCatalog() must be non-null.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String pathName;

        // Login is checked before adult and network, so an offline adult-only catalog that needs
        // login shows login_warning.sbml when that file exists.
        if (getCatalog().isLoginRequired() && !getMainCloud().isLoggedIn() && resourceLoader.getResourcePathWithName("login_warning.sbml") != null) {
            return "login_warning.sbml";
        }

        if (getCatalog().adultOnly() && !getMainStore().isAdultVerified() && resourceLoader.getResourcePathWithName("adult_warning.sbml") != null) {
            return "adult_warning.sbml";
        }

        if (getCatalog().needsNetwork() && !BKNetwork.isNetworkReachable() && resourceLoader.getResourcePathWithName("network_warning.sbml") != null) {
            return "network_warning.sbml";
        }

        // Once a category is set, the result is always a category name and never a catalog_ name.
        // For example, category "sale" with its own page, search mode on and only sale_page.sbml
        // present gives "sale_page.sbml". With none of the files present, it gives
        // "category_page.sbml".
        if (mCategory != null) {
            if (mCategory.hasOwnSbml()) {
                if (mSearchMode) {
                    pathName = resourceLoader.getResourcePathWithName(String.format("%s_search.sbml", mCategory.getIdentifier()));
                    if (pathName != null) {
                        return String.format("%s_search.sbml", mCategory.getIdentifier());
                    }
                }
                pathName = resourceLoader.getResourcePathWithName(String.format("%s_page.sbml", mCategory.getIdentifier()));
                if (pathName != null) {
                    return String.format("%s_page.sbml", mCategory.getIdentifier());
                }
            }
            // A subcatalog inside a category uses the category_ prefix. For example, subcatalog
            // "books" gives "category_books.sbml" when that file exists.
            if (mSubcatalog != null) {
                if (mSearchMode) {
                    pathName = resourceLoader.getResourcePathWithName(String.format("category_%s_search.sbml", mSubcatalog));
                    if (pathName != null) {
                        return String.format("category_%s_search.sbml", mSubcatalog);
                    }
                }
                pathName = resourceLoader.getResourcePathWithName(String.format("category_%s.sbml", mSubcatalog));
                if (pathName != null) {
                    return String.format("category_%s.sbml", mSubcatalog);
                }
            }
            if (mSearchMode && resourceLoader.getResourcePathWithName("category_search.sbml") != null) {
                return "category_search.sbml";
            }
            // Returned without checking that the file exists.
            return "category_page.sbml";
        }

        // Without a category, subcatalog "books" gives "catalog_books_search.sbml" in search mode
        // if present, then "catalog_books.sbml". If neither exists, it falls through to the
        // general names below.
        if (mSubcatalog != null) {
            if (mSearchMode) {
                pathName = resourceLoader.getResourcePathWithName(String.format("catalog_%s_search.sbml", mSubcatalog));
                if (pathName != null) {
                    return String.format("catalog_%s_search.sbml", mSubcatalog);
                }
            }
            pathName = resourceLoader.getResourcePathWithName(String.format("catalog_%s.sbml", mSubcatalog));
            if (pathName != null) {
                return String.format("catalog_%s.sbml", mSubcatalog);
            }
        }
        if (mSearchMode && resourceLoader.getResourcePathWithName("catalog_search.sbml") != null) {
            return "catalog_search.sbml";
        }
        // The final fallback, returned without checking that the file exists.
        return "catalog_main.sbml";
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        // Applies the same rules and order as getSbmlNameForDisplayUnit, with .js names.
        // hasOwnSbml also decides whether the category's own script names are tried.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String pathName;

        if (getCatalog().isLoginRequired() && !getMainCloud().isLoggedIn() && resourceLoader.getResourcePathWithName("login_warning.js") != null) {
            return "login_warning.js";
        }

        if (getCatalog().adultOnly() && !getMainStore().isAdultVerified() && resourceLoader.getResourcePathWithName("adult_warning.js") != null) {
            return "adult_warning.js";
        }

        if (getCatalog().needsNetwork() && !BKNetwork.isNetworkReachable() && resourceLoader.getResourcePathWithName("network_warning.js") != null) {
            return "network_warning.js";
        }

        if (mCategory != null) {
            if (mCategory.hasOwnSbml()) {
                if (mSearchMode) {
                    pathName = resourceLoader.getResourcePathWithName(String.format("%s_search.js", mCategory.getIdentifier()));
                    if (pathName != null) {
                        return String.format("%s_search.js", mCategory.getIdentifier());
                    }
                }
                pathName = resourceLoader.getResourcePathWithName(String.format("%s_page.js", mCategory.getIdentifier()));
                if (pathName != null) {
                    return String.format("%s_page.js", mCategory.getIdentifier());
                }
            }
            if (mSubcatalog != null) {
                if (mSearchMode) {
                    pathName = resourceLoader.getResourcePathWithName(String.format("category_%s_search.js", mSubcatalog));
                    if (pathName != null) {
                        return String.format("category_%s_search.js", mSubcatalog);
                    }
                }
                pathName = resourceLoader.getResourcePathWithName(String.format("category_%s.js", mSubcatalog));
                if (pathName != null) {
                    return String.format("category_%s.js", mSubcatalog);
                }
            }
            if (mSearchMode && resourceLoader.getResourcePathWithName("category_search.js") != null) {
                return "category_search.js";
            }
            // Returned unchecked, so loadScriptContextWithHandler may get a null path for it and
            // fall back to the superclass.
            return "category_page.js";
        }

        if (mSubcatalog != null) {
            if (mSearchMode) {
                pathName = resourceLoader.getResourcePathWithName(String.format("catalog_%s_search.js", mSubcatalog));
                if (pathName != null) {
                    return String.format("catalog_%s_search.js", mSubcatalog);
                }
            }
            pathName = resourceLoader.getResourcePathWithName(String.format("catalog_%s.js", mSubcatalog));
            if (pathName != null) {
                return String.format("catalog_%s.js", mSubcatalog);
            }
        }
        if (mSearchMode && resourceLoader.getResourcePathWithName("catalog_search.js") != null) {
            return "catalog_search.js";
        }
        // The final fallback, returned without checking that the file exists, like
        // category_page.js above.
        return "catalog_main.js";
    }

    protected DisplayUnit getAuxiliaryForCategoryOfCatalog(StoreCatalog catalog, String subcatalog, DisplayUnit category) {
        // A non-null category is returned as it is. Otherwise the catalog's unit for the
        // subcatalog, or for "__MAIN__", is used. That unit can be null when the catalog has none,
        // and every caller here checks for that.
        DisplayUnit displayUnit = (category != null) ? category : null;
        if (displayUnit == null) {
            if (subcatalog != null) {
                displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalog);
            } else {
                displayUnit = catalog.getDisplayUnitForSubcatalog("__MAIN__");
            }
        }
        return displayUnit;
    }

    @Override
    public HashMap<String,String> getTemplateVariables() {
        // Adds SUBCATALOG and CATEGORY only when they are set, so pages can test whether they
        // exist. The superclass must return a mutable, non-null map, because it is written without
        // a check.
        HashMap<String,String> variables = super.getTemplateVariables();
        if (mSubcatalog != null) {
            variables.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            variables.put("CATEGORY", mCategory.getIdentifier());
        }
        return variables;
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        // Unlike getTemplateVariables, this guards against a null map from the superclass. It adds
        // the same two keys under the same conditions.
        HashMap<String,String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String,String>();
        }
        if (mSubcatalog != null) {
            environment.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            environment.put("CATEGORY", mCategory.getIdentifier());
        }
        return environment;
    }

    // protocol implementation

    // PapyrusSbmlViewDelegate

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        // Reapplies the scroll-to-top flag to the newly loaded page once the superclass has
        // handled the load.
        super.sbmlViewDidFinishLoading(sbmlView);
        applyScrollsToTop();
    }

    // event handlers

    @Override
    public void touchesEnded(MotionEvent ev) {
        // Only a single tap fires the touch action and script. The superclass receives every touch
        // end afterwards, whether it was a tap or not.
        if (isSingleTapUp(ev)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(ev);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The page view gets the first chance at direction input, and the superclass gets it only
        // when the page does not handle it.
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The key-down hooks run for every key, before and regardless of whether the page view or
        // the superclass consumes it.
        performActionWhenKeyDown(keyCode);
        performScriptWhenKeyDown(keyCode);
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // As with key down, the key-up hooks run first, for every key.
        performActionWhenKeyUp(keyCode);
        performScriptWhenKeyUp(keyCode);
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        // Back is consumed only for the back key, and only when the page defines a back action or
        // a back script. Both are then run. Otherwise the page view, and then the superclass, get
        // the chance to handle it.
        if (animated && (hasActionWhenBack() || hasScriptWhenBack())) {
            performActionWhenBack();
            performScriptWhenBack();
            return true;
        }
        if (mSbmlView.handleBackPressed(animated)) {
            return true;
        }
        return super.handleBackPressed(animated);
    }

    // life cycle

    @Override
    public void release() {
        // The delegate is detached before the page view is released, so the page cannot call back
        // into this view during or after its release.
        super.release();
        mSbmlView.setDelegate(null);
        mSbmlView.release();
        if (mCatalogNavibar != null) {
            mCatalogNavibar.release();
        }
    }

    // instance variables

    private boolean mAvoidsUpdating;
    /**
     * Created or adopted in initSubviews. Most methods use it without a null check, so it must be
     * set before any of them run.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * Set only by the catalog and category setters. It drives page and script names, the navibar
     * reload and the template variables.
     */
    private String mSubcatalog;
    /**
     * Set or cleared by the same setters as mSubcatalog. When non-null, it takes precedence over
     * the subcatalog in name selection and data lookup.
     */
    private DisplayUnit mCategory;
    /**
     * Optional. When null, navibar sizing, reload and lifecycle forwarding are all skipped.
     */
    protected SubViewNavibarView mNavibarView;
    /**
     * Created only by loadOwnNavibar, as a child of mNavibarView, and cleared by unloadOwnNavibar.
     */
    protected StoreCatalogNavibarView mCatalogNavibar;
    private boolean mPopupMode;
    private boolean mSearchMode;
    private boolean mScrollsToTop;
}
