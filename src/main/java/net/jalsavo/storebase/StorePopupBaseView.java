/*
 * Shows a display unit's page in a popup through mSbmlView, borrowing context from a host view
 * while that host exists and has not disappeared. setDisplayUnit selects a resource loader, saves
 * the unit's environment and loads the page, whose file name comes from a chain of fallbacks over
 * candidate resource names; the script file is resolved the same way when the script context
 * loads. didAppear and didDisappear activate or deactivate page objects, attach or detach slave
 * views and data binding, and run the page's top-section load or unload hooks. Touch, key and back
 * events run the matching top-section action and script, then pass the event on to the sbml view
 * and the superclass. Lookups for forms, object views and store views search this view, the page,
 * the host and the popup's own topmost content view, in that order.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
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
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Every method that consults mHostView first checks that it is non-null and not disappeared; if
 * either check fails, the method falls back to the StoreBaseView behaviour.
 */
public class StorePopupBaseView extends StoreBaseView {
    /**
     * View this popup was presented over; it is set only through setHostView and may stay null. A
     * host that has disappeared is skipped on each call rather than cleared, so it becomes visible
     * to lookups again if it stops being disappeared.
     */
    private StoreBaseView mHostView;
    /**
     * Cached here because scrollsToTop returns this field instead of asking mSbmlView;
     * applyScrollsToTop pushes it down to the page.
     */
    private boolean mScrollsToTop;

    /**
     * Used without null checks from initSubviews through release, so it must already be assigned
     * when initSubviews runs.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * When non-null, this loader takes priority over the host's and the catalog's loaders in
     * getResourceLoader. setDisplayUnit sets it back to null when the unit is cleared.
     */
    protected PapyrusResourceLoader mModuleLoader;
    /**
     * Environment captured in setDisplayUnit; didResume writes it back onto the display unit
     * before objects resume.
     */
    protected HashMap<String, Object> mLastEnvironment;

    /**
     * Picks the layout by device class; the cast requires the root of either layout to be this
     * class or a subclass of it.
     */
    public static StorePopupBaseView loadFromXml() {
        return (StorePopupBaseView) (BaseKit.isTablet() ? BaseKit.loadFromXml("store_popupview_tablet") : BaseKit.loadFromXml("store_popupview_phone"));
    }

    public StorePopupBaseView(Context context) {
        super(context);
    }

    public StorePopupBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePopupBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StorePopupBaseView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Links the page back to this view; release clears the link before releasing the page.
        mSbmlView.setDelegate(this);
    }

    public void setHostView(StoreBaseView hostView) {
        mHostView = hostView;
    }

    public StoreBaseView getHostView() {
        return mHostView;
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

    public void setScrollEnabled(boolean scrollEnabled) {
        // Unlike scrollsToTop, this flag is not cached here, so the getter reads the page's
        // current value.
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // The loader is replaced before getSbmlNameForDisplayUnit runs, because name resolution
        // probes files through getResourceLoader; the new unit's loader is therefore used. A null
        // unit clears both fields, and getResourceLoader then falls back to the host or the
        // catalog.
        mModuleLoader = (displayUnit != null) ? getModuleLoaderForDisplayUnit(displayUnit) : null;
        mLastEnvironment = (displayUnit != null) ? displayUnit.getEnvironment() : null;

        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);

            // Copies the inherited flag onto the page before the load, so it applies to this load.
            mSbmlView.setKeepsPositionWhenLoading(mKeepsPositionWhenLoading);

            // getEnvironment and getTemplateVariables both consult a visible host, so the page is
            // loaded with the host's environment and with template variables merged from the host.
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    @Override
    public boolean hasValidContents() {
        // Content counts as valid only once the page view holds a parsed page, not as soon as a
        // display unit is set.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public PapyrusResourceLoader getResourceLoader() {
        // A module loader chosen for the current unit takes priority over every other source.
        if (mModuleLoader != null) {
            return mModuleLoader;
        }

        // The host's loader is shared only when the host is visible and both views belong to the
        // same catalog identifier. For example, a popup from catalog "A" over a host from catalog
        // "B" uses catalog A's own loader.
        if (mHostView != null && !mHostView.isDisappeared() && mHostView.getCatalog().getIdentifier().equals(getCatalog().getIdentifier())) {
            return mHostView.getResourceLoader();
        } else {
            return getCatalog().getResourceLoader();
        }
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // Name resolution reads the unit's identifier and type, so a display unit must be set
        // before the script context loads.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        // When the resolved script has no path, the superclass loads its default context instead,
        // and no "host" binding is added.
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object object) {
                    BKScriptContext scriptContext = (BKScriptContext) object;
                    // Only a null host skips the binding; a host that has disappeared is still
                    // bridged under "host".
                    if (mHostView != null) {
                        scriptContext.setObjectForKeyedSubscript("host", new StoreBaseView.Bridge(scriptContext, mHostView));
                    }

                    // The handler receives the context after "host" is bound, so a script can
                    // reach the host as soon as it runs.
                    handler.run(scriptContext);
                }
            });

        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public String getScreenName() {
        if (getDisplayUnit() != null) {
            // The screen name is the resolved sbml file name, so it follows the same fallback
            // chain as the page load.
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        } else {
            return super.getScreenName();
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Steps run in a fixed order: activate objects, link owners and bindings, schedule
        // reloads, update status, run the load hooks, then set focus.
        mSbmlView.activateObjects();

        // Owner views are looked up through getTopmostStoreView, which resolves to the host's
        // topmost store view when the host is visible, so page objects can attach to owners
        // outside the popup.
        attachSlaveViews();
        attachDataBinding();

        scheduleToReloadSubviews();
        updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();

        becomeFirstResponderWhenLoaded();

        // Both load hooks read this flag, and it is cleared only after they run. A suppression set
        // before appearing therefore skips the load hooks for this appearance only.
        mSuppressActionWhenLoading = false;
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        mSbmlView.deactivateObjects();
        // The page background is reset when the popup disappears.
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);

        detachSlaveViews();
        detachDataBinding();

        cancelReloadingSubviews();

        // The unload hooks do not check mSuppressActionWhenLoading, so they run on every
        // disappearance.
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // Only the page objects are suspended; slave views and data binding stay attached until
        // didDisappear.
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();

        // Restores the environment saved in setDisplayUnit, undoing changes made to the unit's
        // environment after that point. getDisplayUnit must be non-null here.
        getDisplayUnit().setEnvironment(mLastEnvironment);

        mSbmlView.resumeObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // The base status update runs before the page's objects are updated.
        mSbmlView.updateObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public String getContainingSubview() {
        if (mHostView != null && !mHostView.isDisappeared()) {
            // A visible host decides the containing subview, so a popup reports the same subview
            // as the view it covers.
            return mHostView.getContainingSubview();
        } else {
            return super.getContainingSubview();
        }
    }

    @Override
    public StoreCatalogBaseView getContainingCatalogView() {
        if (mHostView != null && !mHostView.isDisappeared()) {
            // A host that is itself a catalog view is returned directly; otherwise the host's own
            // search continues.
            if (mHostView instanceof StoreCatalogBaseView) {
                return (StoreCatalogBaseView) mHostView;
            }
            return mHostView.getContainingCatalogView();
        } else {
            return super.getContainingCatalogView();
        }
    }

    @Override
    public StoreBaseView getTopmostContentView() {
        if (mHostView != null && !mHostView.isDisappeared()) {
            // Other lookups in this class call super.getTopmostContentView() explicitly, which
            // bypasses this redirect and reaches the popup's own topmost content view.
            return mHostView.getTopmostContentView();
        } else {
            return super.getTopmostContentView();
        }
    }

    @Override
    public StoreBaseView getTopmostStoreView() {
        if (mHostView != null && !mHostView.isDisappeared()) {
            return mHostView.getTopmostStoreView();
        } else {
            return super.getTopmostStoreView();
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // Returns the first non-null result from four places: the base lookup, the page, the
        // host's topmost content view if the host is visible, and the popup's own topmost content
        // view. It returns null if none of them has the form.
        HashMap<String, Object> data = super.getFormDataForIdentifier(identifier);

        if (data == null) {
            data = mSbmlView.getFormDataForIdentifier(identifier);
        }

        if (data == null && mHostView != null && !mHostView.isDisappeared()) {
            data = mHostView.getTopmostContentView().getFormDataForIdentifier(identifier);
        }

        if (data == null) {
            data = super.getTopmostContentView().getFormDataForIdentifier(identifier);
        }

        return data;
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Every layer is asked in the same order as in getFormDataForIdentifier, and the first
        // false ends validation. So a form held by one layer must also pass in each other layer
        // that is consulted.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        if (!mSbmlView.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        if (mHostView != null && !mHostView.isDisappeared() && !mHostView.getTopmostContentView().validateFormDataForIdentifier(identifier)) {
            return false;
        }

        if (!super.getTopmostContentView().validateFormDataForIdentifier(identifier)) {
            return false;
        }

        return true;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Follows the same four-step first-non-null order as getFormDataForIdentifier, so an
        // identifier present both in the page and in the host resolves to the page's view.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);

        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }

        if (mHostView != null && !mHostView.isDisappeared()) {
            if (objectView == null) {
                objectView = mHostView.getTopmostContentView().getObjectViewForIdentifier(identifier);
            }
        }

        if (objectView == null) {
            objectView = super.getTopmostContentView().getObjectViewForIdentifier(identifier);
        }

        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        // Appends to the list returned by super, so that list must be non-null and mutable.
        // Results from all layers are concatenated, and no de-duplication is done.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        // Here the popup's own topmost content view is added before the host, which is the reverse
        // of the single-result lookups.
        objectViews.addAll(super.getTopmostContentView().getObjectViewsForGroup(group));

        if (mHostView != null && !mHostView.isDisappeared()) {
            objectViews.addAll(mHostView.getTopmostContentView().getObjectViewsForGroup(group));
        }

        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        // Collects results the same way as getObjectViewsForGroup: the base list, then the page,
        // then the popup's own topmost content view, then a visible host.
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        objectViews.addAll(super.getTopmostContentView().getObjectViewsForOwner(owner));

        if (mHostView != null && !mHostView.isDisappeared()) {
            objectViews.addAll(mHostView.getTopmostContentView().getObjectViewsForOwner(owner));
        }

        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Uses the same first-non-null order as getObjectViewForIdentifier.
        PapyrusObjectView objectView = super.getObjectViewForScreenshot();

        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForScreenshot();
        }

        if (mHostView != null && !mHostView.isDisappeared()) {
            if (objectView == null) {
                objectView = mHostView.getTopmostContentView().getObjectViewForScreenshot();
            }
        }

        if (objectView == null) {
            objectView = super.getTopmostContentView().getObjectViewForScreenshot();
        }

        return objectView;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        StoreBaseView storeView = super.getStoreViewForIdentifier(identifier);

        if (storeView == null) {
            // This calls the overridden getTopmostContentView, so it already reaches the host's
            // topmost content view when the host is visible, and the popup's own topmost content
            // view otherwise. The two later steps repeat one of those two lookups.
            storeView = getTopmostContentView().getStoreViewForIdentifier(identifier);
        }

        if (storeView == null && mHostView != null && !mHostView.isDisappeared()) {
            storeView = mHostView.getTopmostContentView().getStoreViewForIdentifier(identifier);
        }

        if (storeView == null) {
            storeView = super.getTopmostContentView().getStoreViewForIdentifier(identifier);
        }

        return storeView;
    }

    @Override
    protected void didFireAction(String actionName, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        // Actions go to a visible host instead of this view's superclass. The perform* methods
        // call this from a delayed block, so the host check happens when the block runs, not when
        // it is scheduled.
        if (mHostView != null && !mHostView.isDisappeared()) {
            mHostView.didFireAction(actionName, actionDispatcher, actionParams);
        } else {
            super.didFireAction(actionName, actionDispatcher, actionParams);
        }
    }

    protected void attachSlaveViews() {
        StoreBaseView storeView = getTopmostStoreView();

        // safeArray lets a page with no object list attach nothing instead of failing.
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            // Objects without a view, or with an empty owner string, are skipped; the owner string
            // must be non-null.
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    // Owners that cannot be found are skipped silently, so a missing owner leaves
                    // the object unattached.
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    protected void detachSlaveViews() {
        StoreBaseView storeView = getTopmostStoreView();

        // Finds owners the same way as attachSlaveViews, so each detach pairs with the attach that
        // happened while the same page and topmost store view were in place.
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    protected void attachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The identifiers come from the page's "data-binding" property. Nothing is requested when
        // there is no top section, no such property or no delegate.
        ArrayList<String> identifiers = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (identifiers != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, identifiers);
        }
    }

    protected void detachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Reads the same property as attachDataBinding, so the same identifiers are released.
        ArrayList<String> identifiers = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (identifiers != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, identifiers);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        // The action runs before the script, as in the other event handlers.
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
    }

    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        mSbmlView.applyKeyboardHeight(keyboardHeight);
    }

    @Override
    public void resignKeyboardHeight() {
        mSbmlView.resignKeyboardHeight();
    }

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // actionName can only be non-null when topSection is non-null, which is why topSection is
        // later used without a check.
        String actionName = (topSection != null) ? topSection.valueForProperty("action-when-loaded", null) : null;
        // Suppression skips only the load hooks; the touch, key, back and data-change hooks ignore
        // it.
        if (actionName != null && !mSuppressActionWhenLoading) {
            HashMap<String, Object> actionProps = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionProps);
            // Entries of the nested "params" map are lifted to top-level properties, and each
            // value is cast to String. For example, params-when-loaded {params: {id: "7"}} sets
            // property id to "7".
            HashMap<String, Object> inputParams = actionParams.paramsForProperty("params");
            for (String key : inputParams.keySet()) {
                actionParams.setValueForProperty(key, (String) inputParams.get(key));
            }
            final String actionWhenLoaded = actionName;
            // didFireAction is deferred through BaseKit.performBlockAfterDelay, while the post
            // action and post script below are called immediately from this method.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenLoaded, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded", null) : null;
        if (script != null && !mSuppressActionWhenLoading) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded", null) : null;
            // A named form must pass validation before the script runs; when no form is named, the
            // script runs with null data.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                // Passes true here, as the touch and data-change scripts do; the unload, key and
                // back scripts pass false.
                performScript(script, formData, true);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = (topSection != null) ? topSection.valueForProperty("action-when-unloaded", null) : null;
        // Unlike the load hook, this is not gated by mSuppressActionWhenLoading.
        if (actionName != null) {
            HashMap<String, Object> actionProps = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionProps);
            HashMap<String, Object> inputParams = actionParams.paramsForProperty("params");
            for (String key : inputParams.keySet()) {
                actionParams.setValueForProperty(key, (String) inputParams.get(key));
            }
            final String actionWhenUnloaded = actionName;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded", null) : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(script, formData, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> data) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // This lookup uses the one-argument valueForProperty, unlike the other hooks, which pass
        // an explicit null default.
        String actionName = (topSection != null) ? topSection.valueForProperty("action-when-data-changed") : null;
        if (actionName != null) {
            HashMap<String, Object> actionProps = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionProps);
            HashMap<String, Object> inputParams = actionParams.paramsForProperty("params");
            for (String key : inputParams.keySet()) {
                actionParams.setValueForProperty(key, (String) inputParams.get(key));
            }
            // Binding data is copied after the nested params, so it wins on a shared key: params
            // {state: "a"} with data {state: "b"} gives state "b". Values in data must be Strings
            // because of the cast.
            for (String key : data.keySet()) {
                actionParams.setValueForProperty(key, (String) data.get(key));
            }
            final String actionWhenDataChanged = actionName;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenDataChanged, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> data) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-data-changed", null) : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-data-changed", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                // safeDictionary lets a null form give an empty map. The binding data is then laid
                // over the form data, so binding values replace form fields with the same key.
                HashMap<String, Object> scriptData = new HashMap<>(NSDictionary.safeDictionary(formData));
                scriptData.putAll(data);
                // Unlike the other hooks, this passes the binding identifier along with the merged
                // data.
                performScriptForIdentifier(script, identifier, scriptData, true);
            }
        }
    }

    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = (topSection != null) ? topSection.valueForProperty("action-when-touched", null) : null;
        // Runs on a single tap, from touchesEnded.
        if (actionName != null) {
            HashMap<String, Object> actionProps = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionProps);
            HashMap<String, Object> inputParams = actionParams.paramsForProperty("params");
            for (String key : inputParams.keySet()) {
                actionParams.setValueForProperty(key, (String) inputParams.get(key));
            }
            final String actionWhenTouched = actionName;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-touched", null) : null;
        if (script != null) {
            // Form handling is the same as in the load script: validate first, then read the data,
            // or use null when no form is named.
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(script, formData, true);
            }
        }
    }

    protected void performActionWhenKeyDown(int keyCode) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = (topSection != null) ? topSection.valueForProperty("action-when-key-down", null) : null;
        if (actionName != null) {
            HashMap<String, Object> actionProps = topSection.paramsForProperty("params-when-key-down");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionProps);
            HashMap<String, Object> inputParams = actionParams.paramsForProperty("params");
            for (String key : inputParams.keySet()) {
                actionParams.setValueForProperty(key, (String) inputParams.get(key));
            }
            // Set after the nested params, so it replaces any "key" param; keyCode 66 becomes the
            // string "66".
            actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));
            final String actionWhenKeyDown = actionName;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenKeyDown, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenKeyDown(int keyCode) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-key-down", null) : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-key-down", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                HashMap<String, Object> scriptData = new HashMap<>(NSDictionary.safeDictionary(formData));
                // Put after the form data, so it replaces a form field named "key".
                scriptData.put("key", NSString.getStringWithInteger(keyCode));
                performScript(script, scriptData, false);
            }
        }
    }

    protected void performActionWhenKeyUp(int keyCode) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = (topSection != null) ? topSection.valueForProperty("action-when-key-up", null) : null;
        if (actionName != null) {
            HashMap<String, Object> actionProps = topSection.paramsForProperty("params-when-key-up");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionProps);
            HashMap<String, Object> inputParams = actionParams.paramsForProperty("params");
            for (String key : inputParams.keySet()) {
                actionParams.setValueForProperty(key, (String) inputParams.get(key));
            }
            // Written last, as on key down, so the key code overrides any configured "key" value.
            actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));
            final String actionWhenKeyUp = actionName;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenKeyUp, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenKeyUp(int keyCode) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-key-up", null) : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-key-up", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                HashMap<String, Object> scriptData = new HashMap<>(NSDictionary.safeDictionary(formData));
                // The key code replaces any form field named "key", as in the key-down script.
                scriptData.put("key", NSString.getStringWithInteger(keyCode));
                performScript(script, scriptData, false);
            }
        }
    }

    protected void performActionWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = (topSection != null) ? topSection.valueForProperty("action-when-back", null) : null;
        // handleBackPressed calls this only when animated is true and a back action or back script
        // is defined.
        if (actionName != null) {
            HashMap<String, Object> actionProps = topSection.paramsForProperty("params-when-back");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionProps);
            HashMap<String, Object> inputParams = actionParams.paramsForProperty("params");
            for (String key : inputParams.keySet()) {
                actionParams.setValueForProperty(key, (String) inputParams.get(key));
            }
            final String actionWhenBack = actionName;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenBack, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * Checks only that "action-when-back" is present; handleBackPressed uses this to decide
     * whether to consume back.
     */
    protected boolean hasActionWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = (topSection != null) ? topSection.valueForProperty("action-when-back", null) : null;
        return (actionName != null);
    }

    protected void performScriptWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-back", null) : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-back", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                // Passes false and the form data only; no key or binding data is added.
                performScript(script, formData, false);
            }
        }
    }

    protected boolean hasScriptWhenBack() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-back", null) : null;
        return (script != null);
    }

    protected void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String objectIdentifier = (topSection != null) ? topSection.valueForProperty("first-responder", null) : null;
        if (objectIdentifier != null) {
            // Uses the full lookup chain, so the named responder may be found in the host rather
            // than the page.
            PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
            if (objectView != null) {
                objectView.becomeFirstResponder();
            }
        }
    }

    protected void applyScrollsToTop() {
        // Reads the cached field, so calls made before a page loads still apply the latest value.
        mSbmlView.setScrollsToTop(mScrollsToTop);
    }

    protected String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        {
            // A unit's own file is used only when hasOwnSbml is true and the loader finds it. For
            // example, id "summer" gives "summer_popup.sbml".
            String sbmlName = String.format("%s_popup.sbml", unit.getIdentifier());
            if (unit.hasOwnSbml() && resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (unit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(unit, "banner");

        } else if (unit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(unit, "showcase");

        } else if (unit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(unit, "collection");
        }

        // Returned without checking that the file exists; the same is true of every final fallback
        // in these resolvers.
        return "catalog_default_popup.sbml";
    }

    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit unit, String defaultName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // All three keys come from the unit's environment; subcatalog may be null and is passed
        // along as is.
        String subcatalogIdentifier = NSDictionary.getStringForKey(unit.getEnvironment(), "subcatalog");
        String categoryIdentifier = NSDictionary.getStringForKey(unit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(unit.getEnvironment(), "alternate-name");

        if (alternateName == null) {
            // With no alternate-name, the unit's owner fills the name slot in the candidate names
            // below.
            alternateName = unit.getOwner();
        }

        // Defaults to "", so every template-specific candidate is skipped when the unit's data has
        // no template.
        String templateName = NSDictionary.getStringForKey(unit.getDataDict(), "template", "");

        if (categoryIdentifier != null) {
            // The result is used without a null check, so the category must resolve whenever the
            // environment names one.
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);

            if (categoryUnit.hasOwnSbml()) {
                if (templateName.length() > 0) {
                    String sbmlName = String.format("%s_%s_popup.sbml", categoryUnit.getIdentifier(), templateName);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }

                String sbmlName = String.format("%s_popup.sbml", categoryUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            if (templateName.length() > 0) {
                // Uses the resolved category unit's identifier, while the next candidate uses
                // alternateName instead.
                String sbmlName = String.format("category_%s_%s_popup.sbml", categoryUnit.getIdentifier(), templateName);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            {
                String sbmlName = String.format("category_%s_popup.sbml", alternateName);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
        }

        if (templateName.length() > 0) {
            // From here on, candidates are tried in order. For type "banner" with no category,
            // owner "home" and template "wide": "banner_home_wide_popup.sbml", then
            // "banner_home_popup.sbml", then "banner_default_wide_popup.sbml", then
            // "banner_default_popup.sbml".
            String sbmlName = String.format("%s_%s_%s_popup.sbml", defaultName, alternateName, templateName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        {
            String sbmlName = String.format("%s_%s_popup.sbml", defaultName, alternateName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (templateName.length() > 0) {
            String sbmlName = String.format("%s_default_%s_popup.sbml", defaultName, templateName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        return String.format("%s_default_popup.sbml", defaultName);
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit unit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        {
            String scriptName = String.format("%s_popup.js", unit.getIdentifier());
            // Own scripts are also gated by hasOwnSbml, so a unit with its own script file but no
            // own sbml flag skips this candidate.
            if (unit.hasOwnSbml() && resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (unit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(unit, "banner");

        } else if (unit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(unit, "showcase");

        } else if (unit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(unit, "collection");
        }

        // Returned without an existence check; loadScriptContextWithHandler then gets a null path
        // and falls back to the superclass.
        return "catalog_default_popup.js";
    }

    protected String getScriptNameForDisplayUnitWithType(DisplayUnit unit, String defaultName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        String subcatalogIdentifier = NSDictionary.getStringForKey(unit.getEnvironment(), "subcatalog");
        String categoryIdentifier = NSDictionary.getStringForKey(unit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(unit.getEnvironment(), "alternate-name");

        if (alternateName == null) {
            alternateName = unit.getOwner();
        }

        String templateName = NSDictionary.getStringForKey(unit.getDataDict(), "template", "");

        // Follows the same candidate order as getSbmlNameForDisplayUnitWithType, with ".js" names.
        if (categoryIdentifier != null) {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);

            if (categoryUnit.hasOwnSbml()) {
                if (templateName.length() > 0) {
                    String scriptName = String.format("%s_%s_popup.js", categoryUnit.getIdentifier(), templateName);
                    if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                        return scriptName;
                    }
                }

                String scriptName = String.format("%s_popup.js", categoryUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            if (templateName.length() > 0) {
                // Uses the environment's category identifier, whereas the sbml resolver uses the
                // resolved unit's identifier at this step, so the two names differ when those
                // identifiers differ.
                String scriptName = String.format("category_%s_%s_popup.js", categoryIdentifier, templateName);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            {
                String scriptName = String.format("category_%s_popup.js", alternateName);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
        }

        if (templateName.length() > 0) {
            String scriptName = String.format("%s_%s_%s_popup.js", defaultName, alternateName, templateName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        {
            String scriptName = String.format("%s_%s_popup.js", defaultName, alternateName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (templateName.length() > 0) {
            String scriptName = String.format("%s_default_%s_popup.js", defaultName, templateName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        return String.format("%s_default_popup.js", defaultName);
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = new HashMap<>();

        if (mHostView != null && !mHostView.isDisappeared()) {
            // Host values go in first and the popup's own values are added after them, so on a
            // shared key the popup wins. For example, host {title: "A"} and own {title: "B"} give
            // "B".
            templateVariables.putAll(mHostView.getTemplateVariables());
        }

        templateVariables.putAll(super.getTemplateVariables());

        return templateVariables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        if (mHostView != null && !mHostView.isDisappeared()) {
            // A visible host's environment is returned whole, not merged with the popup's own.
            return mHostView.getEnvironment();
        } else {
            return super.getEnvironment();
        }
    }

    @Override
    public void touchesEnded(MotionEvent e) {
        // Only a single tap runs the hooks; the superclass sees every touch end either way.
        if (isSingleTapUp(e)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(e);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The page gets the first chance to handle a direction; the superclass runs only when the
        // page declines.
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }

        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The key hooks run for every key, before any handler can consume it.
        performActionWhenKeyDown(keyCode);
        performScriptWhenKeyDown(keyCode);

        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }

        // Direction keys the page did not consume are translated into a direction move before the
        // superclass sees them.
        if (isDirectionKeyCode(keyCode) && handleDirectionKeyCode(keyCode)) {
            return true;
        }

        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // As with key down, the hooks run before the page or the superclass can consume the key.
        performActionWhenKeyUp(keyCode);
        performScriptWhenKeyUp(keyCode);

        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }

        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        // Back is handled by the page only when animated is true and an action or script for back
        // is defined. That consumes the event before the sbml view sees it.
        if (animated && (hasActionWhenBack() || hasScriptWhenBack())) {
            performActionWhenBack();
            performScriptWhenBack();
            return true;
        }

        // When the page's back hooks do not apply, the sbml view and then the superclass are
        // tried, and the first one that consumes the event ends the chain.
        if (mSbmlView.handleBackPressed(animated)) {
            return true;
        }

        return super.handleBackPressed(animated);
    }

    @Override
    public void release() {
        super.release();

        // The delegate link set in initSubviews is cleared before the page is released.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
