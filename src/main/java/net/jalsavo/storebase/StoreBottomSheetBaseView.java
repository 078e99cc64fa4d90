/*
 * Presents store content as a bottom sheet: a display unit picks an sbml page and a matching
 * script by trying resource names from most to least specific, and a scroll view loads and hosts
 * that page. An optional host view takes over resource loading, environment, template variables,
 * hierarchy queries and action dispatch while it is non-null and not disappeared. When it is
 * absent or hidden, the base-class behavior applies. Lifecycle calls (appear, disappear, suspend,
 * resume) are passed to the page's objects. They also trigger per-event hooks read from the page's
 * top section. Each hook fires an action after a short delay and/or runs a script, optionally with
 * validated form data.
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
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Bottom-sheet store view whose visible content lives in mSbmlView. Most lookups treat the host as
 * part of the sheet's tree only while the host is non-null and isDisappeared() is false; otherwise
 * they fall back to this view's own answer.
 */
public class StoreBottomSheetBaseView extends StoreBaseView
{
    public StoreBottomSheetBaseView(Context context) { super(context); }
    public StoreBottomSheetBaseView(Context context, Rect rect) { super(context, rect); }
    public StoreBottomSheetBaseView(Context context, AttributeSet attrs) { super(context, attrs); }
    public StoreBottomSheetBaseView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /**
     * Picks the layout resource by device class, tablet or phone, and inflates it. The cast
     * requires the layout's root to be this class or a subclass.
     */
    public static StoreBottomSheetBaseView loadFromXml() {
        StoreBottomSheetBaseView instance = null;

        if (BaseKit.isTablet()) instance = (StoreBottomSheetBaseView)BaseKit.loadFromXml("store_bottomsheetview_tablet");
        else                    instance = (StoreBottomSheetBaseView)BaseKit.loadFromXml("store_bottomsheetview_phone");

        return instance;
    }

    /**
     * Runs the base attribute setup first, then clears this view's own background to transparent.
     */
    @Override
    public void initAttributes()
    {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Makes this view the page's delegate once the base subviews exist. release() clears it again
     * before releasing the page.
     */
    @Override
    public void initSubviews()
    {
        super.initSubviews();

        mSbmlView.setDelegate(this);
    }

    /**
     * The sheet's preferred size is exactly the loaded page's preferred size.
     */
    @Override
    public Size getSizeThatFits()
    {
        return mSbmlView.getSizeThatFits();
    }

    /**
     * The host is only referenced, not managed. Every use below also checks isDisappeared(), so a
     * hidden host is treated the same as no host.
     */
    public void setHostView(StoreBaseView hostView)
    {
        mHostView = hostView;
    }

    public StoreBaseView getHostView()
    {
        return mHostView;
    }

    /**
     * The flag is stored here and pushed to the page through applyScrollsToTop(). The getter
     * reports the stored value, not the page's.
     */
    @Override
    public void setScrollsToTop(boolean scrollsToTop)
    {
        mScrollsToTop = scrollsToTop;

        applyScrollsToTop();
    }

    @Override
    public boolean scrollsToTop()
    {
        return mScrollsToTop;
    }

    public void setScrollEnabled(boolean scrollEnabled)
    {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled()
    {
        return mSbmlView.isScrollEnabled();
    }

    /**
     * mModuleLoader must be assigned before the page name is resolved, because
     * getSbmlNameForDisplayUnit looks resources up through getResourceLoader(), which prefers that
     * loader. The environment is captured for didResume. A null unit clears both fields and loads
     * nothing, so any page already loaded stays in place.
     */
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog)
    {
        super.setDisplayUnit(displayUnit, catalog);

        mModuleLoader = (displayUnit != null)? getModuleLoaderForDisplayUnit(displayUnit) : null;
        mLastEnvironment = (displayUnit != null)? displayUnit.getEnvironment() : null;

        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);

            // Set before the load call so this load uses the current flag.
            mSbmlView.setKeepsPositionWhenLoading(mKeepsPositionWhenLoading);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    /**
     * True once the page view holds a page, whichever display unit produced it.
     */
    @Override
    public boolean hasValidContents()
    {
        return mSbmlView.getPage() != null;
    }

    @Override
    public boolean reloadsWhenResize()
    {
        return mSbmlView.reloadsWhenResize();
    }

    /**
     * Resolution order: the display unit's module loader first. Next comes the host's loader, but
     * only while the host is visible and shows the same catalog, with identifiers compared by
     * equals. Otherwise this view's catalog loader is used. Example: host catalog "A" and own
     * catalog "B" give the own catalog's loader.
     */
    @Override
    public PapyrusResourceLoader getResourceLoader()
    {
        if (mModuleLoader != null) return mModuleLoader;

        if (mHostView != null && mHostView.isDisappeared() == false) {
            if (mHostView.getCatalog().getIdentifier().equals(getCatalog().getIdentifier())) {
                return mHostView.getResourceLoader();
            }
        }

        return getCatalog().getResourceLoader();
    }

    /**
     * Looks for a bottom-sheet script for the current unit. The name search always returns a name,
     * but its final fallback is not checked for existence, so the path can still be null. In that
     * case the base class loads its own script instead.
     */
    @Override
    protected void loadScriptContextWithHandler(RunBlock handler)
    {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);

        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object context)
                {
                    // Exposes the visible-or-not host to the script as the global "host" before
                    // the caller's handler sees the context. Without a host this step is skipped.
                    if (mHostView != null) {
                        ((BKScriptContext)context).setObjectForKeyedSubscript("host", new StoreBaseView.Bridge((BKScriptContext)context, mHostView));
                    }

                    handler.run((BKScriptContext)context);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    /**
     * With a display unit, the screen name is the resolved sbml page name, e.g.
     * "banner_default_bottom_sheet.sbml".
     */
    @Override
    public String getScreenName()
    {
        return (getDisplayUnit() != null)? getSbmlNameForDisplayUnit(getDisplayUnit()) : super.getScreenName();
    }

    /**
     * Order matters here. Objects are activated and slave views, data binding, reload and status
     * are set up before the when-loaded action and script run. Focus is requested last, so the
     * hooks and the first responder see a prepared page. The suppression flag is cleared only
     * after the hooks were checked, so a suppressed appearance skips them while later appearances
     * run them.
     */
    @Override
    public void didAppear()
    {
        super.didAppear();

        mSbmlView.activateObjects();
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
        becomeFirstResponderWhenLoaded();

        mSuppressActionWhenLoading = false;
    }

    /**
     * Undoes what didAppear set up: objects are deactivated, the page background is reset, slaves
     * and bindings are detached and pending reloads are cancelled. Then the when-unloaded hooks
     * run. Unlike the loaded hooks, these ignore mSuppressActionWhenLoading.
     */
    @Override
    public void didDisappear()
    {
        super.didDisappear();

        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    /**
     * Suspension reaches the page objects only after the base class has handled it.
     */
    @Override
    public void didSuspend()
    {
        super.didSuspend();

        mSbmlView.suspendObjects();
    }

    /**
     * Puts back the environment captured in setDisplayUnit before the page objects resume, so they
     * resume against it. A display unit must be set at this point.
     */
    @Override
    public void didResume()
    {
        super.didResume();

        getDisplayUnit().setEnvironment(mLastEnvironment);

        mSbmlView.resumeObjects();
    }

    /**
     * Drops cached data at both levels: the base view's, then the page's.
     */
    @Override
    public void discardCaches()
    {
        super.discardCaches();

        mSbmlView.discardCaches();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects()
    {
        return mSbmlView.getReusableObjects();
    }

    /**
     * Base status first, then the page objects. didAppear calls this too, so every appearance
     * refreshes the objects.
     */
    @Override
    public void updateStatus()
    {
        super.updateStatus();

        mSbmlView.updateObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects()
    {
        return mSbmlView.getObjects();
    }

    /**
     * Like the next three queries, this answers as if the sheet were part of its host's tree while
     * the host is visible, and gives the base-class answer otherwise.
     */
    @Override
    public String getContainingSubview()
    {
        if (mHostView != null && mHostView.isDisappeared() == false) {
            return mHostView.getContainingSubview();
        }

        return super.getContainingSubview();
    }

    /**
     * A visible host that is itself a catalog view is the answer. Otherwise the question is passed
     * up through the host.
     */
    @Override
    public StoreCatalogBaseView getContainingCatalogView()
    {
        if (mHostView != null && mHostView.isDisappeared() == false) {
            if (mHostView instanceof StoreCatalogBaseView) return (StoreCatalogBaseView)mHostView;
            else return mHostView.getContainingCatalogView();
        }

        return super.getContainingCatalogView();
    }

    @Override
    public StoreBaseView getTopmostContentView()
    {
        if (mHostView != null && mHostView.isDisappeared() == false) {
            return mHostView.getTopmostContentView();
        }

        return super.getTopmostContentView();
    }

    @Override
    public StoreBaseView getTopmostStoreView()
    {
        if (mHostView != null && mHostView.isDisappeared() == false) {
            return mHostView.getTopmostStoreView();
        }

        return super.getTopmostStoreView();
    }

    /**
     * Searches in order until a source returns non-null: the base lookup, the page, the host's
     * topmost content view if the host is visible, and finally this view's own topmost content
     * view. The last step calls super.getTopmostContentView() to bypass the override's host
     * redirect, so it reaches a different view than the host step.
     */
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier)
    {
        HashMap<String, Object> formData = super.getFormDataForIdentifier(formIdentifier);
        if (formData == null) formData = mSbmlView.getFormDataForIdentifier(formIdentifier);
        if (formData == null && mHostView != null && mHostView.isDisappeared() == false) {
            formData = mHostView.getTopmostContentView().getFormDataForIdentifier(formIdentifier);
        }
        if (formData == null) formData = super.getTopmostContentView().getFormDataForIdentifier(formIdentifier);
        return formData;
    }

    /**
     * Every source searched by getFormDataForIdentifier must accept the form, in the same order.
     * The first rejection returns false, and later sources are not asked.
     */
    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier)
    {
        if (super.validateFormDataForIdentifier(formIdentifier) == false) return false;

        if (mSbmlView.validateFormDataForIdentifier(formIdentifier) == false) return false;

        if (mHostView != null && mHostView.isDisappeared() == false) {
            if (mHostView.getTopmostContentView().validateFormDataForIdentifier(formIdentifier) == false) return false;
        }

        if (super.getTopmostContentView().validateFormDataForIdentifier(formIdentifier) == false) return false;

        return true;
    }

    /**
     * Same first-found search order as getFormDataForIdentifier: base, page, visible host's
     * content, then own content reached through super.
     */
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        if (mHostView != null && mHostView.isDisappeared() == false && objectView == null) {
            objectView = mHostView.getTopmostContentView().getObjectViewForIdentifier(identifier);
        }
        if (objectView == null) objectView = super.getTopmostContentView().getObjectViewForIdentifier(identifier);

        return objectView;
    }

    /**
     * Unlike the single lookups, this gathers matches from every source and appends them to the
     * list the base call returned. Nothing is deduplicated, so a view reachable through two
     * sources appears twice. Host views come last.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        ArrayList<PapyrusObjectView> objectViewList = super.getObjectViewsForGroup(group);
        objectViewList.addAll(mSbmlView.getObjectViewsForGroup(group));
        objectViewList.addAll(super.getTopmostContentView().getObjectViewsForGroup(group));

        if (mHostView != null && mHostView.isDisappeared() == false) {
            objectViewList.addAll(mHostView.getTopmostContentView().getObjectViewsForGroup(group));
        }

        return objectViewList;
    }

    /**
     * Collects by owner the same way getObjectViewsForGroup collects by group, with host matches
     * appended last.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        ArrayList<PapyrusObjectView> objectViewList = super.getObjectViewsForOwner(owner);
        objectViewList.addAll(mSbmlView.getObjectViewsForOwner(owner));
        objectViewList.addAll(super.getTopmostContentView().getObjectViewsForOwner(owner));

        if (mHostView != null && mHostView.isDisappeared() == false) {
            objectViewList.addAll(mHostView.getTopmostContentView().getObjectViewsForOwner(owner));
        }

        return objectViewList;
    }

    /**
     * Same first-found order as the other single lookups, ending with this view's own content
     * through super.
     */
    @Override
    public PapyrusObjectView getObjectViewForScreenshot()
    {
        PapyrusObjectView objectView = super.getObjectViewForScreenshot();
        if (objectView == null) objectView = mSbmlView.getObjectViewForScreenshot();
        if (mHostView != null && mHostView.isDisappeared() == false && objectView == null) {
            objectView = mHostView.getTopmostContentView().getObjectViewForScreenshot();
        }
        if (objectView == null) objectView = super.getTopmostContentView().getObjectViewForScreenshot();

        return objectView;
    }

    /**
     * The second step calls the overridden getTopmostContentView(). That already yields the host's
     * content view when the host is visible, so with a visible host that view is asked twice
     * before the own content view is reached through super.
     */
    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier)
    {
        StoreBaseView storeView = super.getStoreViewForIdentifier(identifier);
        if (storeView == null) storeView = getTopmostContentView().getStoreViewForIdentifier(identifier);
        if (storeView == null) {
            if (mHostView != null && mHostView.isDisappeared() == false) {
                storeView = mHostView.getTopmostContentView().getStoreViewForIdentifier(identifier);
            }
        }
        if (storeView == null) storeView = super.getTopmostContentView().getStoreViewForIdentifier(identifier);

        return storeView;
    }

    /**
     * Every action, including the delayed hook actions below, goes to a visible host, and the
     * host's handling replaces this view's. Without a visible host the base handling applies.
     */
    @Override
    protected void didFireAction(final String actionName, final PapyrusActionDispatcher dispatcher, PapyrusActionParams sourceParams)
    {
        if (mHostView != null && mHostView.isDisappeared() == false) {
            mHostView.didFireAction(actionName, dispatcher, sourceParams);

        } else {
            super.didFireAction(actionName, dispatcher, sourceParams);
        }
    }

    /**
     * Links each page object that has a view and a non-empty owner to its master. The master is
     * found by owner identifier from the topmost store view, which is the host's when the host is
     * visible. Objects without a view, or whose master is not found, are skipped. Example: an
     * object owned by "cart" attaches under whatever view that tree returns for "cart".
     */
    protected void attachSlaveViews()
    {
        StoreBaseView storeView = getTopmostStoreView();

        for (PapyrusObject object: NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            if (slaveView == null) continue;

            String masterIdentifier = object.getOwner();
            if (masterIdentifier.length() > 0) {
                PapyrusObjectView masterView = storeView.getObjectViewForIdentifier(masterIdentifier);
                if (masterView != null) masterView.attachSlaveView(slaveView);
            }
        }
    }

    /**
     * Uses the same lookup as attachSlaveViews so each slave is detached from the master it was
     * attached to. This pairing holds only if owner and topmost store view still resolve as they
     * did when attaching.
     */
    protected void detachSlaveViews()
    {
        StoreBaseView storeView = getTopmostStoreView();

        for (PapyrusObject object: NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            if (slaveView == null) continue;

            String masterIdentifier = object.getOwner();
            if (masterIdentifier.length() > 0) {
                PapyrusObjectView masterView = storeView.getObjectViewForIdentifier(masterIdentifier);
                if (masterView != null) masterView.detachSlaveView(slaveView);
            }
        }
    }

    /**
     * Hands every "data-binding" value of the page's top section to the delegate. Nothing happens
     * if there is no top section, no such value or no delegate. Changed data later arrives through
     * didChangeBindingDataForIdentifier.
     */
    protected void attachDataBinding()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> dataBindingList = (topSection != null)? topSection.valuesForProperty("data-binding") : null;

        if (dataBindingList != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBindingList);
        }
    }

    /**
     * Sends the same "data-binding" list as attachDataBinding, read again from the current top
     * section, so the delegate can release exactly those bindings.
     */
    protected void detachDataBinding()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> dataBindingList = (topSection != null)? topSection.valuesForProperty("data-binding") : null;

        if (dataBindingList != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, dataBindingList);
        }
    }

    /**
     * A bound-data change runs the data-changed action hook and then the script hook. Both receive
     * the changed values.
     */
    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data)
    {
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
    }

    /**
     * Keyboard height is handled by the page alone; resignKeyboardHeight undoes it there.
     */
    @Override
    public void applyKeyboardHeight(float keyboardHeight)
    {
        mSbmlView.applyKeyboardHeight(keyboardHeight);
    }

    @Override
    public void resignKeyboardHeight()
    {
        mSbmlView.resignKeyboardHeight();
    }

    /**
     * Shows the pattern shared by every action hook. The action name is read from the top section
     * and params are built from the matching params property. Each entry of the nested "params"
     * map is copied up to a top-level property; those values are cast to String. The action is
     * fired after a delay of 10, while the post action and post script start at once, ahead of it.
     * This hook is skipped while mSuppressActionWhenLoading is set.
     */
    protected void performActionWhenLoaded()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenLoaded = (topSection != null)? topSection.valueForProperty("action-when-loaded", null) : null;

        if (actionWhenLoaded != null && mSuppressActionWhenLoading == false) {
            HashMap<String, Object> propertyParams = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(propertyParams);
            final HashMap<String, Object> localParams = params.paramsForProperty("params");

            for (String name: localParams.keySet()) {
                String value = (String)localParams.get(name);
                params.setValueForProperty(name, value);
            }

            // Fires the action later through didFireAction, outside the current call. params is
            // final so the callback can read it.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Shows the pattern shared by every script hook. If a form is named, it must validate first or
     * the script is skipped, and its data becomes the script's input. With no form, the script
     * gets null data. This hook also honors mSuppressActionWhenLoading.
     */
    protected void performScriptWhenLoaded()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = (topSection != null)? topSection.valueForProperty("script-when-loaded", null) : null;
        String formWhenLoaded = (topSection != null)? topSection.valueForProperty("form-when-loaded", null) : null;

        if (scriptWhenLoaded != null && mSuppressActionWhenLoading == false) {
            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                HashMap<String, Object> formData = (formWhenLoaded != null)? getFormDataForIdentifier(formWhenLoaded) : null;

                performScript(scriptWhenLoaded, formData, true);
            }
        }
    }

    /**
     * Follows the loaded action hook with the unloaded properties, but has no suppression check.
     */
    protected void performActionWhenUnloaded()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenUnloaded = (topSection != null)? topSection.valueForProperty("action-when-unloaded", null) : null;

        if (actionWhenUnloaded != null) {
            HashMap<String, Object> propertyParams = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(propertyParams);
            final HashMap<String, Object> localParams = params.paramsForProperty("params");

            for (String name: localParams.keySet()) {
                String value = (String)localParams.get(name);
                params.setValueForProperty(name, value);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Like the loaded script hook, except it passes false as the last argument and ignores
     * suppression.
     */
    protected void performScriptWhenUnloaded()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (topSection != null)? topSection.valueForProperty("script-when-unloaded", null) : null;
        String formWhenUnloaded = (topSection != null)? topSection.valueForProperty("form-when-unloaded", null) : null;

        if (scriptWhenUnloaded != null) {
            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                HashMap<String, Object> formData = (formWhenUnloaded != null)? getFormDataForIdentifier(formWhenUnloaded) : null;

                performScript(scriptWhenUnloaded, formData, false);
            }
        }
    }

    /**
     * After the local params, each entry of the changed data is copied in too, so it overrides a
     * local param of the same name. Those values are also cast to String. Example: local
     * {"mode":"a"} with data {"mode":"b"} leaves mode "b".
     */
    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> sourceData)
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenDataChanged = (topSection != null)? topSection.valueForProperty("action-when-data-changed") : null;

        if (actionWhenDataChanged != null) {
            HashMap<String, Object> propertyParams = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(propertyParams);
            final HashMap<String, Object> localParams = params.paramsForProperty("params");

            for (String name: localParams.keySet()) {
                String value = (String)localParams.get(name);
                params.setValueForProperty(name, value);
            }
            for (String name: sourceData.keySet()) {
                String value = (String)sourceData.get(name);
                params.setValueForProperty(name, value);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenDataChanged, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * The script input is the form data merged with the changed data, the changed data winning on
     * equal keys. It runs through performScriptForIdentifier with the binding identifier. A null
     * form result starts from an empty map via safeDictionary.
     */
    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> sourceData)
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenDataChanged = (topSection != null)? topSection.valueForProperty("script-when-data-changed", null) : null;
        String formWhenDataChanged = (topSection != null)? topSection.valueForProperty("form-when-data-changed", null) : null;

        if (scriptWhenDataChanged != null) {
            if (formWhenDataChanged == null || validateFormDataForIdentifier(formWhenDataChanged)) {
                HashMap<String, Object> formData = (formWhenDataChanged != null)? getFormDataForIdentifier(formWhenDataChanged) : null;
                HashMap<String, Object> keyData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));

                keyData.putAll(sourceData);

                performScriptForIdentifier(scriptWhenDataChanged, identifier, keyData, true);
            }
        }
    }

    /**
     * Same action-hook pattern, triggered from touchesEnded on a single tap.
     */
    protected void performActionWhenTouched()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenTouched = (topSection != null)? topSection.valueForProperty("action-when-touched", null) : null;

        if (actionWhenTouched != null) {
            HashMap<String, Object> propertyParams = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(propertyParams);
            final HashMap<String, Object> localParams = params.paramsForProperty("params");

            for (String name: localParams.keySet()) {
                String value = (String)localParams.get(name);
                params.setValueForProperty(name, value);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same script-hook pattern for a single tap, passing true like the loaded hook.
     */
    protected void performScriptWhenTouched()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = (topSection != null)? topSection.valueForProperty("script-when-touched", null) : null;
        String formWhenTouched = (topSection != null)? topSection.valueForProperty("form-when-touched", null) : null;

        if (scriptWhenTouched != null) {
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                HashMap<String, Object> formData = (formWhenTouched != null)? getFormDataForIdentifier(formWhenTouched) : null;

                performScript(scriptWhenTouched, formData, true);
            }
        }
    }

    /**
     * "key" is set after the local params, so the key code in string form replaces any local param
     * of that name.
     */
    protected void performActionWhenKeyDown(int keyCode)
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenKeyDown = (topSection != null)? topSection.valueForProperty("action-when-key-down", null) : null;

        if (actionWhenKeyDown != null) {
            HashMap<String, Object> propertyParams = topSection.paramsForProperty("params-when-key-down");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(propertyParams);
            final HashMap<String, Object> localParams = params.paramsForProperty("params");

            for (String name: localParams.keySet()) {
                String value = (String)localParams.get(name);
                params.setValueForProperty(name, value);
            }

            params.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenKeyDown, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * The key code goes into a copy of the form data and replaces any form field named "key". A
     * null form result gives a map holding only "key".
     */
    protected void performScriptWhenKeyDown(int keyCode)
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenKeyDown = (topSection != null)? topSection.valueForProperty("script-when-key-down", null) : null;
        String formWhenKeyDown = (topSection != null)? topSection.valueForProperty("form-when-key-down", null) : null;

        if (scriptWhenKeyDown != null) {
            if (formWhenKeyDown == null || validateFormDataForIdentifier(formWhenKeyDown)) {
                HashMap<String, Object> formData = (formWhenKeyDown != null)? getFormDataForIdentifier(formWhenKeyDown) : null;
                HashMap<String, Object> keyData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));

                keyData.put("key", NSString.getStringWithInteger(keyCode));

                performScript(scriptWhenKeyDown, keyData, false);
            }
        }
    }

    /**
     * Same as the key-down action hook, with the key-up properties and the released key code.
     */
    protected void performActionWhenKeyUp(int keyCode)
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenKeyUp = (topSection != null)? topSection.valueForProperty("action-when-key-up", null) : null;

        if (actionWhenKeyUp != null) {
            HashMap<String, Object> propertyParams = topSection.paramsForProperty("params-when-key-up");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(propertyParams);
            final HashMap<String, Object> localParams = params.paramsForProperty("params");

            for (String name: localParams.keySet()) {
                String value = (String)localParams.get(name);
                params.setValueForProperty(name, value);
            }

            params.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenKeyUp, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same as the key-down script hook, with the key-up properties.
     */
    protected void performScriptWhenKeyUp(int keyCode)
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenKeyUp = (topSection != null)? topSection.valueForProperty("script-when-key-up", null) : null;
        String formWhenKeyUp = (topSection != null)? topSection.valueForProperty("form-when-key-up", null) : null;

        if (scriptWhenKeyUp != null) {
            if (formWhenKeyUp == null || validateFormDataForIdentifier(formWhenKeyUp)) {
                HashMap<String, Object> formData = (formWhenKeyUp != null)? getFormDataForIdentifier(formWhenKeyUp) : null;
                HashMap<String, Object> keyData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));

                keyData.put("key", NSString.getStringWithInteger(keyCode));

                performScript(scriptWhenKeyUp, keyData, false);
            }
        }
    }

    /**
     * Same action-hook pattern; handleBackPressed runs it only for animated back presses.
     */
    protected void performActionWhenBack()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenBack = (topSection != null)? topSection.valueForProperty("action-when-back", null) : null;

        if (actionWhenBack != null) {
            HashMap<String, Object> propertyParams = topSection.paramsForProperty("params-when-back");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(propertyParams);
            final HashMap<String, Object> localParams = params.paramsForProperty("params");

            for (String name: localParams.keySet()) {
                String value = (String)localParams.get(name);
                params.setValueForProperty(name, value);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenBack, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Only presence is checked, so handleBackPressed can decide to consume back before any hook
     * runs.
     */
    protected boolean hasActionWhenBack()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenBack = (topSection != null)? topSection.valueForProperty("action-when-back", null) : null;

        return (actionWhenBack != null);
    }

    /**
     * Same script-hook pattern for back, passing false as the last argument.
     */
    protected void performScriptWhenBack()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenBack = (topSection != null)? topSection.valueForProperty("script-when-back", null) : null;
        String formWhenBack = (topSection != null)? topSection.valueForProperty("form-when-back", null) : null;

        if (scriptWhenBack != null) {
            if (formWhenBack == null || validateFormDataForIdentifier(formWhenBack)) {
                HashMap<String, Object> formData = (formWhenBack != null)? getFormDataForIdentifier(formWhenBack) : null;
                performScript(scriptWhenBack, formData, false);
            }
        }
    }

    protected boolean hasScriptWhenBack()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenBack = (topSection != null)? topSection.valueForProperty("script-when-back", null) : null;

        return (scriptWhenBack != null);
    }

    /**
     * The named view is searched through getObjectViewForIdentifier, so it may be found on the
     * page, in the host's content or in this view's own content. An unknown identifier does
     * nothing.
     */
    protected void becomeFirstResponderWhenLoaded()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String firstResponder = (topSection != null)? topSection.valueForProperty("first-responder", null) : null;

        if (firstResponder != null) {
            PapyrusObjectView objectView = getObjectViewForIdentifier(firstResponder);
            if (objectView != null) objectView.becomeFirstResponder();
        }
    }

    /**
     * Pushes the stored flag to the page. This is kept separate so code other than the setter can
     * reapply it.
     */
    protected void applyScrollsToTop()
    {
        mSbmlView.setScrollsToTop(mScrollsToTop);
    }

    /**
     * A unit with its own page first tries "<identifier>_bottom_sheet.sbml". Otherwise banner,
     * showcase and collection units go through the typed search. Any other type gets the catalog
     * default, which is returned without checking that it exists. Example: a "banner" unit with no
     * own file falls to the banner search.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_bottom_sheet.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }

        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");

        } else if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");

        } else if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }

        return "catalog_default_bottom_sheet.sbml";
    }

    /**
     * Returns the first name the resource loader resolves, from most to least specific.
     * alternateName comes from the environment, else the unit's owner. template defaults to empty,
     * which skips every template variant. With category "c" resolving to unit "k" that has its own
     * page, alternate "m", template "t" and type banner, it tries k_t, k, category_k_t,
     * category_m, banner_m_t, banner_m and banner_default_t, each plus "_bottom_sheet.sbml". If
     * none resolves, it returns banner_default_bottom_sheet.sbml unchecked.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (alternateName == null) alternateName = displayUnit.getOwner();
        String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        if (category != null) {
            // The category is expected to resolve within the subcatalog; the returned unit is used
            // directly.
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);

            if (categoryUnit.hasOwnSbml()) {
                String sbmlName = "";

                if (template.length() > 0) {
                    sbmlName = String.format("%s_%s_bottom_sheet.sbml", categoryUnit.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) return sbmlName;
                }

                sbmlName = String.format("%s_bottom_sheet.sbml", categoryUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) return sbmlName;
            }

            if (template.length() > 0) {
                String sbmlName = String.format("category_%s_%s_bottom_sheet.sbml", categoryUnit.getIdentifier(), template);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) return sbmlName;
            }

            String sbmlName = String.format("category_%s_bottom_sheet.sbml", alternateName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }

        if (template.length() > 0) {
            String sbmlName = String.format("%s_%s_%s_bottom_sheet.sbml", type, alternateName, template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }

        String sbmlName = String.format("%s_%s_bottom_sheet.sbml", type, alternateName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) return sbmlName;

        if (template.length() > 0) {
            sbmlName = String.format("%s_default_%s_bottom_sheet.sbml", type, template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }

        return String.format("%s_default_bottom_sheet.sbml", type);
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit with ".js" names. The two searches run independently, so
     * the script can come from a different tier than the page when only one of the two files
     * exists.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_bottom_sheet.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) return scriptName;
        }

        if (displayUnit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");

        } else if (displayUnit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");

        } else if (displayUnit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        }

        return "catalog_default_bottom_sheet.js";
    }

    /**
     * Same order as getSbmlNameForDisplayUnitWithType with ".js" names, with one difference. The
     * category-plus-template step formats the category value from the environment, not the
     * resolved unit's identifier. Example: category "c" and template "t" try
     * category_c_t_bottom_sheet.js.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (alternateName == null) alternateName = displayUnit.getOwner();
        String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        if (category != null) {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);

            if (categoryUnit.hasOwnSbml()) {
                String scriptName = "";

                if (template.length() > 0) {
                    scriptName = String.format("%s_%s_bottom_sheet.js", categoryUnit.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(scriptName) != null) return scriptName;
                }

                scriptName = String.format("%s_bottom_sheet.js", categoryUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null) return scriptName;
            }

            if (template.length() > 0) {
                String scriptName = String.format("category_%s_%s_bottom_sheet.js", category, template);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) return scriptName;
            }

            String scriptName = String.format("category_%s_bottom_sheet.js", alternateName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) return scriptName;
        }

        if (template.length() > 0) {
            String scriptName = String.format("%s_%s_%s_bottom_sheet.js", type, alternateName, template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) return scriptName;
        }

        String scriptName = String.format("%s_%s_bottom_sheet.js", type, alternateName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) return scriptName;

        if (template.length() > 0) {
            scriptName = String.format("%s_default_%s_bottom_sheet.js", type, template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) return scriptName;
        }

        return String.format("%s_default_bottom_sheet.js", type);
    }

    /**
     * The host's variables go in first, and this view's are added after, so its values win on
     * equal keys. Example: host {"a":"1"} and own {"a":"2"} give "a" = "2".
     */
    @Override
    public HashMap<String, String> getTemplateVariables()
    {
        HashMap<String, String> variables = new HashMap<String, String>();

        if (mHostView != null && mHostView.isDisappeared() == false) {
            variables.putAll(mHostView.getTemplateVariables());
        }
        variables.putAll(super.getTemplateVariables());

        return variables;
    }

    /**
     * A visible host's environment replaces this view's entirely. Unlike getTemplateVariables,
     * nothing is merged.
     */
    @Override
    public HashMap<String, String> getEnvironment()
    {
        return (mHostView != null && mHostView.isDisappeared() == false)? mHostView.getEnvironment() : super.getEnvironment();
    }

    /**
     * Only a single tap runs the touched hooks, action before script. The event always continues
     * to the base handling afterwards.
     */
    @Override
    public void touchesEnded(MotionEvent event)
    {
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    /**
     * The page gets the first chance to consume a direction move; the base class gets it only if
     * the page declines.
     */
    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction)
    {
        if (mSbmlView.handleDirection(direction)) return true;

        return super.handleDirection(direction);
    }

    /**
     * The key-down hooks run for every key before any handler, even when the key is then consumed.
     * After them the page gets the first chance, then direction keys, then the base class.
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        performActionWhenKeyDown(keyCode);
        performScriptWhenKeyDown(keyCode);

        if (mSbmlView.handleKeyDown(keyCode, event)) return true;

        if (isDirectionKeyCode(keyCode)) {
            if (handleDirectionKeyCode(keyCode)) return true;
        }

        return super.handleKeyDown(keyCode, event);
    }

    /**
     * As with key down, the hooks run for every key before the page or the base class can consume
     * it.
     */
    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event)
    {
        performActionWhenKeyUp(keyCode);
        performScriptWhenKeyUp(keyCode);

        if (mSbmlView.handleKeyUp(keyCode, event)) return true;

        return super.handleKeyUp(keyCode, event);
    }

    /**
     * An animated back press with a back hook runs both hooks and is consumed, so the page never
     * sees it. Without animation or hooks, the page and then the base class get the event.
     */
    @Override
    public boolean handleBackPressed(boolean animated)
    {
        if (animated && (hasActionWhenBack() || hasScriptWhenBack())) {
            performActionWhenBack();
            performScriptWhenBack();

            return true;
        }

        if (mSbmlView.handleBackPressed(animated)) return true;

        return super.handleBackPressed(animated);
    }

    /**
     * The delegate is cleared before the page is released, so the released page no longer calls
     * back into this view.
     */
    @Override
    public void release()
    {
        super.release();

        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**
     * Optional host that many overrides defer to while it is visible; it is set only through
     * setHostView.
     */
    private StoreBaseView mHostView;
    /**
     * Scroll-to-top setting as last requested; the page receives it through applyScrollsToTop().
     */
    private boolean mScrollsToTop;
    /**
     * Environment captured in setDisplayUnit and written back to the display unit in didResume;
     * null when no unit is set.
     */
    protected HashMap<String, Object> mLastEnvironment;
    /**
     * Loader derived from the display unit in setDisplayUnit; it is the first choice of
     * getResourceLoader and is null when no unit is set.
     */
    protected PapyrusResourceLoader mModuleLoader;
    /**
     * Page view that loads the sbml page. Content, lifecycle, keyboard and input calls are
     * forwarded to it.
     */
    protected PapyrusSbmlScrollView mSbmlView;
}
