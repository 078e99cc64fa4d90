/*
 * Shows the detail screen for one store display unit: a scroll view renders an SBML page chosen
 * for the unit, under an optional navibar that may hold a second, per-unit navibar layer.
 * setDisplayUnit sets the resource loader, saves the unit's environment, works out the page name
 * through a chain of fallbacks, sizes the page under or over the navibar, and then loads the page.
 * The appear, disappear, suspend, resume, key, back, touch and data-change callbacks pass on to
 * the scroll view's objects and run hooks that the page's top section declares through properties
 * such as "action-when-loaded" and "script-when-back". Lookups for forms and object views try the
 * superclass first, then the scroll view, the detail navibar and the navibar, in that order. Two
 * superclass flags, mKeepsPositionWhenLoading and mSuppressActionWhenLoading, each cover one load
 * or appearance and are then cleared.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * mSbmlView must be non-null by the time initSubviews runs, because that method and almost every
 * override below call it with no null check; only the two navibar fields are treated as optional.
 */
public class StoreDetailBaseView extends StoreBaseView {

    /**
     * Only stored and returned by its accessors; no other method in this class reads it.
     */
    private StoreBaseView mHostView;

    /**
     * Refreshed on each setDisplayUnit call from getContainingCatalogView(); when non-null,
     * getEnvironment puts this view's environment on top of that view's environment.
     */
    protected StoreCatalogBaseView mContainingCatalogView;

    /**
     * Optional. Every use is guarded by a null check except in setNavibarVisible and
     * reloadNavibar; setDisplayUnit reaches those two only when this field is non-null.
     */
    protected SubViewNavibarView mNavibarView;

    /**
     * Created lazily by loadOwnNavibar as a child of mNavibarView and set back to null by
     * unloadOwnNavibar, so after reloadNavibar it is non-null only when the current unit has its
     * own navibar.
     */
    protected StoreDetailNavibarView mDetailNavibar;

    /**
     * The page's top section, read through getTopSection(), supplies every "*-when-*",
     * "data-binding", "first-responder" and "guide-popup" property used by the hook methods below.
     */
    protected PapyrusSbmlScrollView mSbmlView;

    /**
     * Kept only for its accessors; nothing in this class reads it to show or hide a button.
     */
    private boolean mBackButtonHidden;

    /**
     * The flag is kept here and pushed into the scroll view by applyScrollsToTop, so
     * scrollsToTop() returns the stored value without asking the scroll view.
     */
    private boolean mScrollsToTop;

    /**
     * Set per display unit in setDisplayUnit; while it is null, getResourceLoader falls back to
     * the catalog's loader, which changes every file-name lookup below.
     */
    protected PapyrusResourceLoader mModuleLoader;

    /**
     * The unit's environment as it was when setDisplayUnit ran; didResume writes it back into the
     * display unit, so changes made while suspended are replaced.
     */
    protected HashMap<String, Object> mLastEnvironment;

    /**
     * The four constructors only pass their arguments to StoreBaseView and add no state of their
     * own.
     */
    public StoreDetailBaseView(Context context) {
        super(context);
    }

    public StoreDetailBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreDetailBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreDetailBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Picks the tablet or phone layout resource from BaseKit.isTablet(); the cast throws
     * ClassCastException if the inflated root is not a StoreDetailBaseView or a subclass of it.
     */
    public static StoreDetailBaseView loadFromXml() {
        if (BaseKit.isTablet()) {
            return (StoreDetailBaseView) BaseKit.loadFromXml("store_detailview_tablet");
        } else {
            return (StoreDetailBaseView) BaseKit.loadFromXml("store_detailview_phone");
        }
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Transparent, so views beneath the detail view show through wherever the page and
        // navibars draw nothing.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // Makes this view the scroll view's delegate; release() clears it again before it releases
        // the scroll view.
        mSbmlView.setDelegate(this);
        if (mNavibarView != null) {
            mNavibarView.setPopupMode(true);
        }
    }

    public void setHostView(StoreBaseView hostView) {
        mHostView = hostView;
    }

    public StoreBaseView getHostView() {
        return mHostView;
    }

    public void setBackButtonHidden(boolean backButtonHidden) {
        mBackButtonHidden = backButtonHidden;
    }

    public boolean isBackButtonHidden() {
        return mBackButtonHidden;
    }

    /**
     * Passes the delegate on to the navibar as well. An mDetailNavibar that already exists is not
     * updated here; it keeps the delegate that getDelegate() returned when loadOwnNavibar created
     * it.
     */
    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);
        if (mNavibarView != null) {
            mNavibarView.setDelegate(delegate);
        }
    }

    /**
     * Passes the layout on to both navibar layers when they exist; a detail navibar created later
     * picks up getLayout() in loadOwnNavibar.
     */
    @Override
    public void setLayout(String layout) {
        super.setLayout(layout);
        if (mNavibarView != null) {
            mNavibarView.setLayout(layout);
        }
        if (mDetailNavibar != null) {
            mDetailNavibar.setLayout(layout);
        }
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        // Stores the flag first, because applyScrollsToTop reads the field rather than taking a
        // parameter.
        mScrollsToTop = scrollsToTop;
        applyScrollsToTop();
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollsToTop;
    }

    /**
     * Unlike scrollsToTop, scroll-enabled keeps no local copy; the setter and getter both go
     * straight to the scroll view.
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // Calls super first, so getDisplayUnit() and getCatalog() used by reloadNavibar and the
        // name lookups return the new unit.
        super.setDisplayUnit(displayUnit, catalog);
        // Set before the load below, so the environment passed to it includes the catalog view's.
        mContainingCatalogView = getContainingCatalogView();

        // Must be set before getSbmlNameForDisplayUnit runs below, because every existence check
        // in the name chain goes through getResourceLoader(), which prefers this loader. A null
        // unit clears the loader and the saved environment.
        mModuleLoader = (displayUnit != null ? getModuleLoaderForDisplayUnit(displayUnit) : null);
        mLastEnvironment = (displayUnit != null ? displayUnit.getEnvironment() : null);

        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);

            boolean hidesNavibar = displayUnit.hidesNavibar();
            // The page is laid out below the navibar only if a navibar exists and the unit does
            // not ask to hide it; in every other case the page takes the full bounds.
            setNavibarVisible(mNavibarView != null && !hidesNavibar);

            if (mNavibarView != null) {
                // Rebinds the navibar and adds or removes the per-unit navibar layer to match the
                // new unit before the page loads.
                reloadNavibar();
            }

            mSbmlView.setKeepsPositionWhenLoading(mKeepsPositionWhenLoading);
            // The environment passed here comes from getEnvironment(), so it already includes the
            // catalog view's entries, because mContainingCatalogView was set above.
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }

        mKeepsPositionWhenLoading = false;
    }

    @Override
    public boolean hasValidContents() {
        // True once the scroll view holds a loaded page, whatever the navibars contain.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public PapyrusResourceLoader getResourceLoader() {
        // Falls back to the catalog's loader when no module loader is set; in that case
        // getCatalog() must return non-null.
        if (mModuleLoader != null) {
            return mModuleLoader;
        } else {
            return getCatalog().getResourceLoader();
        }
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        DisplayUnit displayUnit = getDisplayUnit();
        String scriptName = getScriptNameForDisplayUnit(displayUnit);
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object scriptContext) {
                    // The loaded object is cast to BKScriptContext before it goes to the caller's
                    // handler, so a result of any other type throws ClassCastException here.
                    handler.run((BKScriptContext) scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public String getScreenName() {
        if (getDisplayUnit() != null) {
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        } else {
            return super.getScreenName();
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated first, so the slave views, data bindings and hooks that follow
        // work on live objects.
        mSbmlView.activateObjects();
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        presentGuidePopupView();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
        // Focus is requested after the loaded action and script run, so a script that changes the
        // page still gets the configured first responder afterwards.
        becomeFirstResponderWhenLoaded();
        // Cleared only at the end, so a suppression request covers the loaded action and script of
        // exactly this appearance and no later one.
        mSuppressActionWhenLoading = false;
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        // Objects are deactivated and the page background reset before the unload hooks run; those
        // hooks still read the top section, which stays loaded.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        // Suspension goes to the page objects and the navibar only; the detail navibar does not
        // receive didSuspend here.
        mSbmlView.suspendObjects();
        if (mNavibarView != null) {
            mNavibarView.didSuspend();
        }
    }

    @Override
    public void didResume() {
        super.didResume();
        // Restores the environment saved in setDisplayUnit before objects resume; getDisplayUnit()
        // must be non-null at this point.
        getDisplayUnit().setEnvironment(mLastEnvironment);
        mSbmlView.resumeObjects();
        if (mNavibarView != null) {
            mNavibarView.didResume();
        }
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        // Clears the page's and the navibar's caches; the detail navibar does not receive
        // discardCaches here.
        mSbmlView.discardCaches();
        if (mNavibarView != null) {
            mNavibarView.discardCaches();
        }
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        // Only page objects are offered for reuse; objects in the navibar layers are not included.
        return mSbmlView.getReusableObjects();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        if (mNavibarView != null) {
            // Navibar refresh runs after the superclass status update, and only when a navibar
            // exists.
            updateNavibar();
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // Searches in a fixed order and the first non-null result wins: superclass, page, detail
        // navibar, navibar. A form id found in both the page and the navibar returns the page's
        // data.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(formIdentifier);
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(formIdentifier);
        }
        if (formData == null && mDetailNavibar != null) {
            formData = mDetailNavibar.getFormDataForIdentifier(formIdentifier);
        }
        if (formData == null && mNavibarView != null) {
            formData = mNavibarView.getFormDataForIdentifier(formIdentifier);
        }
        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Every part that exists must accept the form, and the checks stop at the first failure,
        // so later parts are not validated once one rejects.
        if (!super.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        if (!mSbmlView.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        if (mDetailNavibar != null && !mDetailNavibar.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        if (mNavibarView != null && !mNavibarView.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        return true;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
        // Same first-match order as form lookup; becomeFirstResponderWhenLoaded uses this search,
        // so its target may live in either navibar.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(objectIdentifier);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(objectIdentifier);
        }
        if (objectView == null && mDetailNavibar != null) {
            objectView = mDetailNavibar.getObjectViewForIdentifier(objectIdentifier);
        }
        if (objectView == null && mNavibarView != null) {
            objectView = mNavibarView.getObjectViewForIdentifier(objectIdentifier);
        }
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Collects matches from every part rather than stopping at the first one, appending to the
        // list the superclass returned; that list must therefore be modifiable.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        if (mDetailNavibar != null) {
            objectViews.addAll(mDetailNavibar.getObjectViewsForGroup(groupName));
        }
        if (mNavibarView != null) {
            objectViews.addAll(mNavibarView.getObjectViewsForGroup(groupName));
        }
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        // Same concatenation as the group lookup: superclass matches first, then page, detail
        // navibar and navibar.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        if (mDetailNavibar != null) {
            objectViews.addAll(mDetailNavibar.getObjectViewsForOwner(ownerName));
        }
        if (mNavibarView != null) {
            objectViews.addAll(mNavibarView.getObjectViewsForOwner(ownerName));
        }
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // First non-null wins, in the same order as the other single-object lookups.
        PapyrusObjectView objectView = super.getObjectViewForScreenshot();
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForScreenshot();
        }
        if (objectView == null && mDetailNavibar != null) {
            objectView = mDetailNavibar.getObjectViewForScreenshot();
        }
        if (objectView == null && mNavibarView != null) {
            objectView = mNavibarView.getObjectViewForScreenshot();
        }
        return objectView;
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The page gets the first chance at a direction; the superclass sees it only when the page
        // does not consume it.
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Key-down hooks run on every key press, before any view decides whether to consume the
        // key, so they fire even when the page then handles it.
        performActionWhenKeyDown(keyCode);
        performScriptWhenKeyDown(keyCode);
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }
        // Direction keys the page left unhandled go through handleDirectionKeyCode before the
        // superclass sees them.
        if (isDirectionKeyCode(keyCode) && handleDirectionKeyCode(keyCode)) {
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // Key-up hooks run on every release; unlike key-down, there is no direction-key step
        // before the superclass.
        performActionWhenKeyUp(keyCode);
        performScriptWhenKeyUp(keyCode);
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        // An animated back press with a back action or script defined runs those hooks and is
        // consumed, so neither the page nor the superclass sees it. A non-animated press skips the
        // hooks and goes to the page and then the superclass.
        if (animated && (hasActionWhenBack() || hasScriptWhenBack())) {
            performActionWhenBack();
            performScriptWhenBack();
            return true;
        } else {
            if (mSbmlView.handleBackPressed(animated)) {
                return true;
            }
            return super.handleBackPressed(animated);
        }
    }

    protected void setNavibarVisible(boolean visible) {
        // The page starts at the navibar's bottom edge when visible. For example, bounds 320x480
        // with the navibar's maxY at 44 gives a page frame of (0, 44, 320, 436); hidden gives (0,
        // 0, 320, 480). Visible requires mNavibarView to be non-null, since its frame is read
        // before the null check below.
        float y = (visible ? mNavibarView.getFrame().getMaxY() : 0.0f);
        float width = getBounds().width;
        float height = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0.0f);
        Rect sbmlViewFrame = new Rect(0.0f, y, width, height);
        mSbmlView.setFrame(sbmlViewFrame);
        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    protected void reloadNavibar() {
        // The disappear, setSubView and appear cycle rebinds the navibar to the containing subview
        // under the "detail" key; the unit's title replaces the navibar title only when
        // hasOwnTitle() is true.
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "detail");
        mNavibarView.didAppear();
        if (getDisplayUnit().hasOwnTitle()) {
            mNavibarView.setTitle(getDisplayUnit().getNavibarTitle());
        }

        if (getDisplayUnit().hasOwnNavibar()) {
            // Created on first need and reused for later units that also have their own navibar;
            // it is rebound through the same disappear, setDisplayUnit and appear cycle.
            if (mDetailNavibar == null) {
                loadOwnNavibar();
            }
            mDetailNavibar.didDisappear();
            mDetailNavibar.setDisplayUnit(getDisplayUnit(), getCatalog());
            mDetailNavibar.didAppear();
            if (getDisplayUnit().hasOwnTitle()) {
                mDetailNavibar.setTitle(getDisplayUnit().getNavibarTitle());
            }
            // The navibar's back buttons are added into the detail navibar, which loadOwnNavibar
            // sized to the navibar's bounds.
            for (PapyrusButton backButton : mNavibarView.getBackButtons()) {
                mDetailNavibar.addView(backButton);
            }
        } else if (mDetailNavibar != null) {
            // A detail navibar left over from an earlier unit is removed when the new unit has
            // none.
            unloadOwnNavibar();
        }
    }

    protected void updateNavibar() {
        // Refreshes status before subviews for each layer, navibar first and then the detail
        // navibar if present.
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();
        if (mDetailNavibar != null) {
            mDetailNavibar.updateStatus();
            mDetailNavibar.updateSubviews();
        }
    }

    protected void loadOwnNavibar() {
        // Framed to the navibar's bounds and added as its child, with a flexible size so it
        // follows the navibar when that resizes and a transparent background so the navibar shows
        // through. The delegate and layout are copied from this view when it is created.
        mDetailNavibar = new StoreDetailNavibarView(getContext(), mNavibarView.getBounds());
        mDetailNavibar.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mDetailNavibar.setBackgroundColor(Color.TRANSPARENT);
        mDetailNavibar.setDelegate(getDelegate());
        mDetailNavibar.setLayout(getLayout());
        mDetailNavibar.setTouchResponder(mNavibarView);
        mNavibarView.addView(mDetailNavibar);
    }

    protected void unloadOwnNavibar() {
        // Detaches it from the navibar and drops the reference, so the next unit with its own
        // navibar gets a new instance.
        mDetailNavibar.removeFromSuperview();
        mDetailNavibar = null;
    }

    protected void attachSlaveViews() {
        // Masters are looked up from the topmost store view, so a page object can attach to an
        // owner that lives outside this detail view.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = NSArray.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView == null) {
                continue;
            }
            // Only objects with a non-empty owner id are linked; objects without a view, or whose
            // owner id matches no view, are skipped. getOwner() must be non-null because length()
            // is called on it.
            if (object.getOwner().length() > 0) {
                PapyrusObjectView masterView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (masterView != null) {
                    masterView.attachSlaveView(objectView);
                }
            }
        }
    }

    protected void detachSlaveViews() {
        // Mirrors attachSlaveViews and must find the same masters again, so the owner views have
        // to be reachable from the topmost store view when this view disappears.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = NSArray.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView == null) {
                continue;
            }
            if (object.getOwner().length() > 0) {
                PapyrusObjectView masterView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (masterView != null) {
                    masterView.detachSlaveView(objectView);
                }
            }
        }
    }

    protected void attachDataBinding() {
        // Sends the page's "data-binding" values to the delegate; nothing is sent when there is no
        // top section, no such property or no delegate.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        ArrayList<String> dataBinding;
        if (topSection != null) {
            dataBinding = topSection.valuesForProperty("data-binding");
        } else {
            dataBinding = null;
        }
        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBinding);
        }
    }

    protected void detachDataBinding() {
        // Sends the same "data-binding" values as attachDataBinding, so the delegate can pair each
        // detach request with its attach.
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        ArrayList<String> dataBinding;
        if (topSection != null) {
            dataBinding = topSection.valuesForProperty("data-binding");
        } else {
            dataBinding = null;
        }
        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, dataBinding);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        // A change to bound data triggers the data-changed action first, then the data-changed
        // script, passing on the identifier and the changed values.
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
    }

    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        // Keyboard height goes only to the page, not to either navibar.
        mSbmlView.applyKeyboardHeight(keyboardHeight);
    }

    @Override
    public void resignKeyboardHeight() {
        mSbmlView.resignKeyboardHeight();
    }

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenLoaded;
        if (topSection != null) {
            // Each action hook follows this pattern: read an action name from the top section,
            // build parameters from a matching "params-when-*" map, lift its nested "params"
            // entries, then fire the action.
            actionWhenLoaded = topSection.valueForProperty("action-when-loaded", null);
        } else {
            actionWhenLoaded = null;
        }
        // When mSuppressActionWhenLoading is set, the loaded action is skipped; topSection is
        // non-null inside this branch because the action name could only come from it.
        if (actionWhenLoaded != null && !mSuppressActionWhenLoading) {
            HashMap<String, Object> actionParamsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionParamsWhenLoaded);

            // Copies each entry of the nested "params" map to a top-level property; for example
            // {"params": {"id": "7"}} becomes property "id" = "7". Each value is cast to String,
            // so a non-string value throws ClassCastException.
            HashMap<String, Object> actionParams_params = actionParams.paramsForProperty("params");
            for (String key : actionParams_params.keySet()) {
                String value = (String)actionParams_params.get(key);
                actionParams.setValueForProperty(key, value);
            }

            // A final copy is needed for the anonymous Runnable, because the local is assigned in
            // two branches and so is not effectively final.
            final String finalActionWhenLoaded = actionWhenLoaded;
            // didFireAction is handed to BaseKit.performBlockAfterDelay with a delay of 10, while
            // the post action and post script below are called directly in this method.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalActionWhenLoaded, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenLoaded;
        if (topSection != null) {
            // Each script hook follows this pattern: read a script from the top section,
            // optionally read a form id, run the script only if that form validates, and pass the
            // form's data.
            scriptWhenLoaded = topSection.valueForProperty("script-when-loaded", null);
        } else {
            scriptWhenLoaded = null;
        }
        if (scriptWhenLoaded != null && !mSuppressActionWhenLoading) {
            String formIdentifier;
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-loaded", null);
            } else {
                formIdentifier = null;
            }
            // A named form that fails validation skips the script silently; with no form id the
            // script runs with null form data.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData;
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                } else {
                    formData = null;
                }
                // Passes true as the last argument, as the touched and data-changed script hooks
                // do, while the unload, key and back script hooks pass false.
                performScript(scriptWhenLoaded, formData, true);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenUnloaded;
        if (topSection != null) {
            // Same pattern as the loaded action, except that mSuppressActionWhenLoading is not
            // checked, so unload actions always run when they are defined.
            actionWhenUnloaded = topSection.valueForProperty("action-when-unloaded", null);
        } else {
            actionWhenUnloaded = null;
        }
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> actionParamsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionParamsWhenUnloaded);

            HashMap<String, Object> actionParams_params = actionParams.paramsForProperty("params");
            for (String key : actionParams_params.keySet()) {
                String value = (String)actionParams_params.get(key);
                actionParams.setValueForProperty(key, value);
            }

            final String finalActionWhenUnloaded = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalActionWhenUnloaded, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenUnloaded;
        if (topSection != null) {
            // Same pattern as the loaded script, without the suppression check, and passing false
            // as the last argument.
            scriptWhenUnloaded = topSection.valueForProperty("script-when-unloaded", null);
        } else {
            scriptWhenUnloaded = null;
        }
        if (scriptWhenUnloaded != null) {
            String formIdentifier;
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-unloaded", null);
            } else {
                formIdentifier = null;
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData;
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                } else {
                    formData = null;
                }
                performScript(scriptWhenUnloaded, formData, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> extraData) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenDataChanged;
        if (topSection != null) {
            // Same action pattern, reading the "action-when-data-changed" and
            // "params-when-data-changed" properties.
            actionWhenDataChanged = topSection.valueForProperty("action-when-data-changed", null);
        } else {
            actionWhenDataChanged = null;
        }
        if (actionWhenDataChanged != null) {
            HashMap<String, Object> actionParamsWhenDataChanged = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionParamsWhenDataChanged);

            HashMap<String, Object> actionParams_params = actionParams.paramsForProperty("params");
            for (String key : actionParams_params.keySet()) {
                String value = (String)actionParams_params.get(key);
                actionParams.setValueForProperty(key, value);
            }
            // The changed data is copied after the static params, so it overrides entries with the
            // same name; static "id" = "1" with extraData "id" = "9" gives "9". extraData must be
            // non-null and its values Strings.
            for (String key : extraData.keySet()) {
                String value = (String)extraData.get(key);
                actionParams.setValueForProperty(key, value);
            }

            final String finalActionWhenDataChanged = actionWhenDataChanged;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalActionWhenDataChanged, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> extraData) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenDataChanged;
        if (topSection != null) {
            scriptWhenDataChanged = topSection.valueForProperty("script-when-data-changed", null);
        } else {
            scriptWhenDataChanged = null;
        }
        if (scriptWhenDataChanged != null) {
            String formIdentifier;
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-data-changed", null);
            } else {
                formIdentifier = null;
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData;
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                } else {
                    formData = null;
                }
                // The form data is copied into a new map and the changed data is put on top of it,
                // so changed values win on key clashes.
                HashMap<String, Object> scriptParams = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
                scriptParams.putAll(extraData);
                // Unlike the other script hooks, this one runs through performScriptForIdentifier
                // and passes the identifier of the changed data.
                performScriptForIdentifier(scriptWhenDataChanged, identifier, scriptParams, true);
            }
        }
    }

    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenTouched;
        if (topSection != null) {
            // Same action pattern for a single-tap touch, reached from touchesEnded.
            actionWhenTouched = topSection.valueForProperty("action-when-touched", null);
        } else {
            actionWhenTouched = null;
        }
        if (actionWhenTouched != null) {
            HashMap<String, Object> actionParamsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionParamsWhenTouched);

            HashMap<String, Object> actionParams_params = actionParams.paramsForProperty("params");
            for (String key : actionParams_params.keySet()) {
                String value = (String)actionParams_params.get(key);
                actionParams.setValueForProperty(key, value);
            }

            final String finalActionWhenTouched = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalActionWhenTouched, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenTouched;
        if (topSection != null) {
            // Same script pattern for a single-tap touch, passing true as the last argument.
            scriptWhenTouched = topSection.valueForProperty("script-when-touched", null);
        } else {
            scriptWhenTouched = null;
        }
        if (scriptWhenTouched != null) {
            String formIdentifier;
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-touched", null);
            } else {
                formIdentifier = null;
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData;
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                } else {
                    formData = null;
                }
                performScript(scriptWhenTouched, formData, true);
            }
        }
    }

    protected void performActionWhenKeyDown(int keyCode) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenKeyDown;
        if (topSection != null) {
            // Same action pattern for key presses, with the key code added as a parameter.
            actionWhenKeyDown = topSection.valueForProperty("action-when-key-down", null);
        } else {
            actionWhenKeyDown = null;
        }
        if (actionWhenKeyDown != null) {
            HashMap<String, Object> actionParamsWhenKeyDown = topSection.paramsForProperty("params-when-key-down");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionParamsWhenKeyDown);

            HashMap<String, Object> actionParams_params = actionParams.paramsForProperty("params");
            for (String key : actionParams_params.keySet()) {
                String value = (String)actionParams_params.get(key);
                actionParams.setValueForProperty(key, value);
            }
            // Set after the static params, so it overrides any configured "key" entry; for example
            // key code 66 becomes the string "66".
            actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

            final String finalActionWhenKeyDown = actionWhenKeyDown;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalActionWhenKeyDown, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenKeyDown(int keyCode) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenKeyDown;
        if (topSection != null) {
            scriptWhenKeyDown = topSection.valueForProperty("script-when-key-down", null);
        } else {
            scriptWhenKeyDown = null;
        }
        if (scriptWhenKeyDown != null) {
            String formIdentifier;
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-key-down", null);
            } else {
                formIdentifier = null;
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData;
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                } else {
                    formData = null;
                }
                // The script gets the form data plus a "key" entry holding the key code as a
                // string, overriding any form field named "key".
                HashMap<String, Object> scriptParams = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
                scriptParams.put("key", NSString.getStringWithInteger(keyCode));
                performScript(scriptWhenKeyDown, scriptParams, false);
            }
        }
    }

    protected void performActionWhenKeyUp(int keyCode) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenKeyUp;
        if (topSection != null) {
            // Same as the key-down action, reading the key-up properties.
            actionWhenKeyUp = topSection.valueForProperty("action-when-key-up", null);
        } else {
            actionWhenKeyUp = null;
        }
        if (actionWhenKeyUp != null) {
            HashMap<String, Object> actionParamsWhenKeyUp = topSection.paramsForProperty("params-when-key-up");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionParamsWhenKeyUp);

            HashMap<String, Object> actionParams_params = actionParams.paramsForProperty("params");
            for (String key : actionParams_params.keySet()) {
                String value = (String)actionParams_params.get(key);
                actionParams.setValueForProperty(key, value);
            }
            // As in the key-down action, the key code overrides any static "key" parameter.
            actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

            final String finalActionWhenKeyUp = actionWhenKeyUp;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalActionWhenKeyUp, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenKeyUp(int keyCode) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenKeyUp;
        if (topSection != null) {
            scriptWhenKeyUp = topSection.valueForProperty("script-when-key-up", null);
        } else {
            scriptWhenKeyUp = null;
        }
        if (scriptWhenKeyUp != null) {
            String formIdentifier;
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-key-up", null);
            } else {
                formIdentifier = null;
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData;
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                } else {
                    formData = null;
                }
                // Same parameter building as the key-down script: the form data plus the key code
                // under "key".
                HashMap<String, Object> scriptParams = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
                scriptParams.put("key", NSString.getStringWithInteger(keyCode));
                performScript(scriptWhenKeyUp, scriptParams, false);
            }
        }
    }

    protected void performActionWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenBack;
        if (topSection != null) {
            // Same action pattern for back presses; handleBackPressed calls it only for animated
            // presses when a back hook exists.
            actionWhenBack = topSection.valueForProperty("action-when-back", null);
        } else {
            actionWhenBack = null;
        }
        if (actionWhenBack != null) {
            HashMap<String, Object> actionParamsWhenBack = topSection.paramsForProperty("params-when-back");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionParamsWhenBack);

            HashMap<String, Object> actionParams_params = actionParams.paramsForProperty("params");
            for (String key : actionParams_params.keySet()) {
                String value = (String)actionParams_params.get(key);
                actionParams.setValueForProperty(key, value);
            }

            final String finalActionWhenBack = actionWhenBack;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalActionWhenBack, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * Together with hasScriptWhenBack, decides in handleBackPressed whether an animated back press
     * is consumed by the hooks.
     */
    protected boolean hasActionWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenBack;
        if (topSection != null) {
            actionWhenBack = topSection.valueForProperty("action-when-back");
        } else {
            actionWhenBack = null;
        }
        return (actionWhenBack != null);
    }

    protected void performScriptWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenBack;
        if (topSection != null) {
            // Same script pattern for back presses, passing false as the last argument.
            scriptWhenBack = topSection.valueForProperty("script-when-back", null);
        } else {
            scriptWhenBack = null;
        }
        if (scriptWhenBack != null) {
            String formIdentifier;
            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-back", null);
            } else {
                formIdentifier = null;
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData;
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                } else {
                    formData = null;
                }
                performScript(scriptWhenBack, formData, false);
            }
        }
    }

    /**
     * Reports only whether the top section defines "script-when-back"; it does not check the form
     * named by "form-when-back".
     */
    protected boolean hasScriptWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenBack;
        if (topSection != null) {
            scriptWhenBack = topSection.valueForProperty("script-when-back", null);
        } else {
            scriptWhenBack = null;
        }
        return (scriptWhenBack != null);
    }

    protected void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String firstResponder;
        if (topSection != null) {
            // Names the object view to focus once the page has appeared; an id that matches no
            // view is ignored.
            firstResponder = topSection.valueForProperty("first-responder", null);
        } else {
            firstResponder = null;
        }
        if (firstResponder != null) {
            PapyrusObjectView firstResponderView = getObjectViewForIdentifier(firstResponder);
            if (firstResponderView != null) {
                firstResponderView.becomeFirstResponder();
            }
        }
    }

    protected void presentGuidePopupView() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String guidePopupViewName;
        if (topSection != null) {
            guidePopupViewName = topSection.valueForProperty("guide-popup", null);
        } else {
            guidePopupViewName = null;
        }

        // Reads the mDelegate field directly, where the data-binding methods call getDelegate().
        if (guidePopupViewName != null && mDelegate != null) {
            mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, guidePopupViewName);
        }
    }

    protected void applyScrollsToTop() {
        // Pushes the stored flag into the scroll view; setScrollsToTop calls it after each change.
        mSbmlView.setScrollsToTop(mScrollsToTop);
    }

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The unit's own "<identifier>_detail.sbml" wins if the unit has its own SBML and the
        // loader can find the file; otherwise the name is chosen by unit type. getType() must be
        // non-null, since equals is called on it.
        if (displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_detail.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            // Any other type gets this fixed name, returned without an existence check.
            return "catalog_default_detail.sbml";
        }
    }

    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String sectionName) {
        // Tries names from most to least specific and returns the first one the loader finds. For
        // section "banner", category unit id "c1" with its own SBML, template "wide" and alternate
        // name "main", it tries c1_wide, c1, category_main_wide, category_main, banner_main_wide,
        // banner_main and banner_default_wide (each ending in "_detail.sbml"), then returns
        // banner_default_detail.sbml unchecked.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String displayUnitSubcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String displayUnitCategory = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String displayUnitAlternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        // The alternate name comes from the environment entry "alternate-name" and falls back to
        // the unit's owner.
        if (displayUnitAlternateName == null) {
            displayUnitAlternateName = displayUnit.getOwner();
        }
        // The template defaults to an empty string, which skips every template-specific candidate
        // below.
        String displayUnitTemplate = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        if (displayUnitCategory != null) {
            // The category's own page names are tried only when it has its own SBML; the lookup
            // result is dereferenced, so it must not be null.
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(displayUnitCategory, displayUnitSubcatalog);
            if (category.hasOwnSbml()) {
                if (displayUnitTemplate.length() > 0) {
                    String sbmlName = String.format("%s_%s_detail.sbml", category.getIdentifier(), displayUnitTemplate);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                String sbmlName = String.format("%s_detail.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            if (displayUnitTemplate.length() > 0) {
                String sbmlName = String.format("category_%s_%s_detail.sbml", displayUnitAlternateName, displayUnitTemplate);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            String sbmlName = String.format("category_%s_detail.sbml", displayUnitAlternateName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (displayUnitTemplate.length() > 0) {
            String sbmlName = String.format("%s_%s_%s_detail.sbml", sectionName, displayUnitAlternateName, displayUnitTemplate);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        String sbmlName = String.format("%s_%s_detail.sbml", sectionName, displayUnitAlternateName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        if (displayUnitTemplate.length() > 0) {
            sbmlName = String.format("%s_default_%s_detail.sbml", sectionName, displayUnitTemplate);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        // The last fallback, returned without checking that the loader can find it.
        return String.format("%s_default_detail.sbml", sectionName);
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // Same decision order as getSbmlNameForDisplayUnit, with ".js" in place of ".sbml"; a
        // script is still looked for under the unit's identifier only when hasOwnSbml() is true.
        if (displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_detail.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        if (displayUnit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            // The fixed fallback for other types, returned without an existence check;
            // loadScriptContextWithHandler still checks for a path before it uses it.
            return "catalog_default_detail.js";
        }
    }

    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String sectionName) {
        // Mirrors getSbmlNameForDisplayUnitWithType candidate for candidate, so a unit's page and
        // script resolve at the same level of the chain when both files exist.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String displayUnitSubcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String displayUnitCategory = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String displayUnitAlternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (displayUnitAlternateName == null) {
            displayUnitAlternateName = displayUnit.getOwner();
        }
        String displayUnitTemplate = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        if (displayUnitCategory != null) {
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(displayUnitCategory, displayUnitSubcatalog);
            if (category.hasOwnSbml()) {
                if (displayUnitTemplate.length() > 0) {
                    String scriptName = String.format("%s_%s_detail.js", category.getIdentifier(), displayUnitTemplate);
                    if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                        return scriptName;
                    }
                }
                String scriptName = String.format("%s_detail.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            if (displayUnitTemplate.length() > 0) {
                String scriptName = String.format("category_%s_%s_detail.js", displayUnitAlternateName, displayUnitTemplate);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
            String scriptName = String.format("category_%s_detail.js", displayUnitAlternateName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (displayUnitTemplate.length() > 0) {
            String scriptName = String.format("%s_%s_%s_detail.js", sectionName, displayUnitAlternateName, displayUnitTemplate);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        String scriptName = String.format("%s_%s_detail.js", sectionName, displayUnitAlternateName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        if (displayUnitTemplate.length() > 0) {
            scriptName = String.format("%s_default_%s_detail.js", sectionName, displayUnitTemplate);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        // The last fallback, returned without an existence check.
        return String.format("%s_default_detail.js", sectionName);
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // Puts this view's own environment over the catalog view's: with catalog {"mode": "a",
        // "x": "1"} and base {"mode": "b"}, the result is {"mode": "b", "x": "1"}. putAll writes
        // into the map that the catalog view returned.
        if (mContainingCatalogView != null) {
            HashMap<String, String> catalogEnvironment = mContainingCatalogView.getEnvironment();
            HashMap<String, String> baseEnvironment = super.getEnvironment();
            catalogEnvironment.putAll(baseEnvironment);
            return catalogEnvironment;
        } else {
            return super.getEnvironment();
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap-up fires the touched action and script; the event is then always
        // passed on to the superclass.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void release() {
        super.release();
        // Clears the delegate set in initSubviews before the scroll view is released.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
