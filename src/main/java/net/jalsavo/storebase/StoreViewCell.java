/*
 * Renders one catalog display unit as a cell. It picks an SBML layout and a JS script by probing
 * the resource loader for file names built from the unit's identifier, type, owner and template,
 * then loads the layout into an embedded PapyrusSbmlView. setOwner must come before a non-null
 * setDisplayUnit, because name resolution, template variables and environment all read the
 * CellObjectView owner. setDisplayUnit stores the unit's module loader first, so every later file
 * lookup goes through it. Lifecycle, input and lookup calls are forwarded to the sbml view, and
 * its top section supplies the action, params, script and form properties run on load, unload, tap
 * and bound-data change.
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
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreViewCell extends StoreBaseView
{
    /**
     * Owner typed as CellObjectView, set only by setOwner. It is read by file-name resolution,
     * template and environment merging, background-loading checks, "self" slave-view lookups and
     * owner-targeted actions, all of which dereference it.
     */
    private CellObjectView mOwner;

    /**
     * Layout view created in initSubviews; almost every override forwards to it, so it must exist
     * before any of them run.
     */
    protected PapyrusSbmlView mSbmlView;
    /**
     * Loader for the current display unit, or null when the unit is null; when non-null it
     * replaces the inherited loader in getResourceLoader.
     */
    protected PapyrusResourceLoader mModuleLoader;

    public StoreViewCell(Context context) {
        super(context);
    }

    public StoreViewCell(Context context, Rect bounds) {
        super(context, bounds);
    }

    public StoreViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //region Overrides/StoreBaseView

    @Override
    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The sbml view starts at the cell's current bounds and follows later size changes through
        // the flexible-size mask; setting this cell as delegate routes the view's callbacks here.
        PapyrusSbmlView sbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // Resizes with the cell
        sbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        sbmlView.setBackgroundColor(Color.TRANSPARENT);
        sbmlView.setDelegate(this);
        addView(sbmlView);
        mSbmlView = sbmlView;
    }

    /**
     * Keeps a CellObjectView-typed copy of the owner next to the base class's. Because
     * getTemplateVariables, getEnvironment and the file-name builders dereference it, it must be
     * set before a non-null display unit is assigned.
     */
    public void setOwner(CellObjectView owner) {
        super.setOwner(owner);

        // Assigns owner
        mOwner = owner;
    }

    @Override
    public CellObjectView getOwner() {
        return mOwner;
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        // The module loader is assigned before the sbml name is computed, because
        // getSbmlNameForDisplayUnit probes getResourceLoader, which prefers mModuleLoader. A null
        // unit clears the loader but loads nothing, leaving the previous layout in place.
        super.setDisplayUnit(displayUnit, storeCatalog);

        // Retrieves module loader
        mModuleLoader = (displayUnit != null) ? getModuleLoaderForDisplayUnit(displayUnit) : null;

        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            // Environment and template variables are merged at load time from the base view, the
            // owner and the unit; see getTemplateVariables for the override order.
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the sbml view holds a page.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public boolean needsBackgroundLoading() {
        // Identity check against the shared transient unit: a transient placeholder always loads
        // in the background, and any other unit defers to the owner, which therefore must be set.
        if (getDisplayUnit() == DisplayUnit.getTransient()) {
            return true;
        } else {
            return getOwner().needsBackgroundLoading();
        }
    }

    @Override
    public PapyrusResourceLoader getResourceLoader() {
        // Falls back to the inherited loader when no unit is set or the unit gave no module
        // loader.
        if (mModuleLoader != null) {
            return mModuleLoader;
        }
        return super.getResourceLoader();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // Script Context
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());

        // Resolves the script path
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String resourcePath = resourceLoader.getResourcePathWithName(scriptName);

        // The last fallback names are returned without a loader check, so they can resolve to no
        // path; in that case the base class builds the script context instead.
        if (resourcePath != null) {
            loadScriptContentsOfFileWithHandler(resourcePath, new RunBlock() {
                @Override
                public void run(Object arg) {
                    // The loader's result is cast to BKScriptContext before being handed on, so it
                    // must be of that type.
                    BKScriptContext scriptContext = (BKScriptContext)arg;
                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public void didAppear() {
        // Objects are activated before slave views and data binding are attached. The load action
        // and script run last, after the subview reload is scheduled and status is updated.
        super.didAppear();

        // Activates child objects
        mSbmlView.activateObjects();

        // Attaches slave views
        attachSlaveViews();

        // Attaches data binding
        attachDataBinding();

        // Schedules reloading subviews
        scheduleToReloadSubviews();

        // Updates status
        updateStatus();

        // Performs action/script
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {
        // Undoes didAppear in the same order: deactivate objects, detach slaves and binding,
        // cancel reloads, then run the unload action and script. The background is reset to
        // transparent on each disappearance.
        super.didDisappear();

        // Deactivates child objects
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);

        // Detaches slave view
        detachSlaveViews();

        // Detaches data binding
        detachDataBinding();

        // Cancels reloading subviews
        cancelReloadingSubviews();

        // Performs action/script
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        // Suspend and resume only touch the sbml objects; slave attachments and data binding stay
        // as they are.
        super.didSuspend();

        // Suspends child objects
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();

        // Resumes child objects
        mSbmlView.resumeObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();

        // Both the base view's caches and the layout's caches are dropped.
        mSbmlView.discardCaches();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        // Reusable objects come from the sbml view alone, not from the base view.
        return mSbmlView.getReusableObjects();
    }

    @Override
    public void updateStatus() {
        // The base status is refreshed first, then the layout objects.
        super.updateStatus();

        // Updates child objects
        mSbmlView.updateObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // Gets self form data
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        // The base view's form data wins; the sbml view is asked only when the base returns null.
        if (formData != null) return formData;

        // Checks Objects of Module
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Validates self form data
        if (!super.validateFormDataForIdentifier(identifier)) {
            // Both levels must validate, and a base failure skips the sbml check entirely.
            return false;
        }

        // Checks Objects of Module
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String oid) {
        // Checks self object
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(oid);
        // Same precedence as form data: an object view found by the base view hides any sbml
        // object with the same identifier.
        if (objectView != null) return objectView;

        // Checks Objects of Module
        return mSbmlView.getObjectViewForIdentifier(oid);
    }

    /**
     * Sbml matches are appended to the list the base returns, so base results come first. That
     * list is changed in place and must be non-null and mutable.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Checks self objects
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);

        // Checks Objects of Module
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return objectViews;
    }

    /**
     * Same merge as getObjectViewsForGroup: base results first, then sbml results, added to the
     * base's own list.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        // Checks self object
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerId);

        // Checks Objects of Module
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Prefers the object view of the sbml view
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        // Precedence is reversed here: the sbml view's screenshot view is used whenever it has
        // one.
        if (objectView != null) {
            return objectView;
        }

        return super.getObjectViewForScreenshot();
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        // Redirects to self or owner
        String performer = params.valueForProperty("target");
        // Example: target "owner" with no owner property, or owner "self", sends the action to the
        // CellObjectView and skips super. Target "owner" with owner "header", or any other target,
        // falls through to super.
        if (performer != null && performer.equals("owner")) {
            String owner = params.valueForProperty("owner");
            if (owner == null || owner.equals("self")) {
                mOwner.performAction(action, params);
                return;
            }
        }

        // Calls super class's implementation
        super.didFireAction(action, actionDispatcher, params);
    }

    /**
     * Each sbml object that has a view and a non-empty owner string is attached to its master. The
     * master is found by identifier from the topmost store view, but "self" is replaced by this
     * cell's owner. Objects whose master is not found are skipped, and the owner string must be
     * non-null since its length is read.
     */
    protected void attachSlaveViews() {
        // Attaches slave views
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                // Looks up master object view
                PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    // Uses the object of cell source
                    ownerView = getOwner();
                }

                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Resolves masters exactly as attachSlaveViews does, so each detach pairs with the earlier
     * attach. A master that can no longer be found is skipped.
     */
    protected void detachSlaveViews() {
        // Detaches slave views
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                // Looks up master object view
                PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    // Uses the object of cell source
                    ownerView = getOwner();
                }

                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    protected void attachDataBinding() {
        // Attaches data binding if defined
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // data-binding is read as a multi-valued property. With no top section, no such property
        // or no delegate, nothing is requested.
        ArrayList<String> dataBinding = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;

        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBinding);
        }
    }

    protected void detachDataBinding() {
        // Detaches data binding if defined
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Reads the same property again, so the delegate gets the same identifiers it got at
        // attach, as long as the top section is unchanged.
        ArrayList<String> dataBinding = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;

        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, dataBinding);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String boundIdentifier, HashMap<String, Object> xData)
    {
        // Every binding change runs both hooks, action first, each only if the layout defines it.
        performActionWhenDataChanged(boundIdentifier, xData);
        performScriptWhenDataChanged(boundIdentifier, xData);
    }

    /**
     * Keyboard height goes only to the sbml view; the base view is not told.
     */
    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        // Forwards to the sbml view
        mSbmlView.applyKeyboardHeight(keyboardHeight);
    }

    @Override
    public void resignKeyboardHeight() {
        // Forwards to the sbml view
        mSbmlView.resignKeyboardHeight();
    }

    //endregion


    //region Action/Script

    protected void performActionWhenLoaded() {
        // Retrieve Action
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenLoaded = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;

        if (actionWhenLoaded != null) {
            // The params-when-loaded map is wrapped, then its nested "params" map is copied onto
            // the top level. A key present in both ends up with the nested value, each nested
            // value must be a String or the cast fails, and the nested map must be present.
            HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);

            // Retrieve Params for Action
            HashMap<String, Object> inParams = params.paramsForProperty("params");
            for (String xKey : inParams.keySet()) {
                params.setValueForProperty(xKey, (String)inParams.get(xKey));
            }

            // Fires the action after a short delay
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    // Runs after a delay of 10 through BaseKit, with a null dispatcher;
                    // didFireAction then applies its target/owner routing.
                    didFireAction(actionWhenLoaded, null, params);
                }
            });

            // Post Action
            performPostActionForParams(params, null);
            // The post action and post script are called right after scheduling, so they start
            // before the deferred action fires.
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        // Evaluate JS
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;

        if (scriptWhenLoaded != null) {
            // Retrieve Form
            String formWhenLoaded = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            // A named form that fails validation skips the script without any fallback. With no
            // form-when-loaded, the script runs with null form data.
            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                // Capture data
                HashMap<String, Object> formData = (formWhenLoaded != null) ? getFormDataForIdentifier(formWhenLoaded) : null;
                // Load, touch and data-change scripts pass true as the last argument; the unload
                // script passes false.
                performScript(scriptWhenLoaded, formData, true);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        // Retrieve Action
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenUnloaded = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;

        // Same params flattening, delayed firing and immediate post action/script as the load
        // path, driven by the -when-unloaded properties.
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);

            // Retrieve Params for Action
            HashMap<String, Object> inParams = params.paramsForProperty("params");
            for (String xKey : inParams.keySet()) {
                params.setValueForProperty(xKey, (String)inParams.get(xKey));
            }

            // Fires the action after a short delay
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });

            // Post Action
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded() {
        // Evaluate JS
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;

        if (scriptWhenUnloaded != null) {
            // Retrieve Form
            String formWhenUnloaded = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            // Same form gating as the load script, using form-when-unloaded.
            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                // Capture data
                HashMap<String, Object> formData = (formWhenUnloaded != null) ? getFormDataForIdentifier(formWhenUnloaded) : null;
                performScript(scriptWhenUnloaded, formData, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String boundIdentifier, HashMap<String, Object> xData) {
        // Retrieve Action
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenDataChanged = (topSection != null) ? topSection.valueForProperty("action-when-data-changed") : null;

        if (actionWhenDataChanged != null) {
            HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);

            // Retrieve Params for Action
            HashMap<String, Object> inParams = params.paramsForProperty("params");
            for (String xKey : inParams.keySet()) {
                params.setValueForProperty(xKey, (String)inParams.get(xKey));
            }

            // Append data
            for (String xKey : xData.keySet()) {
                params.setValueForProperty(xKey, (String)xData.get(xKey));
            }

            // Fires the action after a short delay
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenDataChanged, null, params);
                }
            });

            // Post Action
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenDataChanged(String boundIdentifier, HashMap<String, Object> xData) {
        // Evaluate JS
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenDataChanged = (topSection != null) ? topSection.valueForProperty("script-when-data-changed") : null;

        if (scriptWhenDataChanged != null) {
            // Retrieve Form
            String formWhenDataChanged = (topSection != null) ? topSection.valueForProperty("form-when-data-changed") : null;
            if (formWhenDataChanged == null || validateFormDataForIdentifier(formWhenDataChanged)) {
                // Capture data
                HashMap<String, Object> formData = (formWhenDataChanged != null) ? getFormDataForIdentifier(formWhenDataChanged) : null;

                // Append data
                formData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
                // The form data is copied into a new map, so the map from getFormDataForIdentifier
                // is left unchanged. Bound data then overrides form fields of the same name: form
                // {"qty":"2"} plus xData {"qty":"3"} gives qty "3".
                formData.putAll(xData);

                // Unlike the other hooks, this one runs with the bound identifier.
                performScriptForIdentifier(scriptWhenDataChanged, boundIdentifier, formData, true);
            }
        }
    }

    protected void performActionWhenTouched() {
        // Retrieve Action
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenTouched = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;

        // The tap action follows the same flatten, delay and post-action sequence, using the
        // -when-touched properties.
        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);

            // Retrieve Params for Action
            HashMap<String, Object> inParams = params.paramsForProperty("params");
            for (String xKey : inParams.keySet()) {
                params.setValueForProperty(xKey, (String)inParams.get(xKey));
            }

            // Fires the action after a short delay
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });

            // Post Action
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched() {
        // Evaluate JS
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;

        if (scriptWhenTouched != null) {
            // Retrieve Form
            String formWhenTouched = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                // Capture data
                HashMap<String, Object> formData = (formWhenTouched != null) ? getFormDataForIdentifier(formWhenTouched) : null;
                performScript(scriptWhenTouched, formData, true);
            }
        }
    }

    //endregion


    //region Sources

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // A unit with its own sbml uses "<identifier>_cell.sbml" when the loader finds it, for
        // example "u12_cell.sbml" for identifier "u12". Otherwise the lookup falls through to the
        // type checks.
        if (displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_cell.sbml", displayUnit.getIdentifier());
            String result = resourceLoader.getResourcePathWithName(sbmlName);
            if (result != null) return sbmlName;
        }

        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");

        } else if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");

        } else if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }

        // Types other than banner, showcase and collection get this fixed name, returned without
        // probing the loader.
        return "catalog_default_cell.sbml";
    }

    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // Tests possible paths for cell file
        String owner = (mOwner.getAlternateName() != null)
                ? mOwner.getAlternateName() : displayUnit.getOwner();
        // The template comes from the unit's data dict, with "" when absent, which skips cases 1
        // and 3. The owner prefers the CellObjectView's alternate name over the unit's owner.
        // Example: type "banner", owner "home", template "grid" tries
        // showcase_home_grid_cell.sbml, banner_home_cell.sbml, banner_default_grid_cell.sbml, then
        // returns banner_default_cell.sbml.
        String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        // Case #1. showcase_xxxx_yyyy_cell
        if (template.length() > 0) {
            // The first candidate always starts with "showcase_", whatever typeName is passed.
            String sbmlName = String.format("showcase_%s_%s_cell.sbml", owner, template);
            String result = resourceLoader.getResourcePathWithName(sbmlName);
            if (result != null) return sbmlName;
        }

        // Case #2. [type]_xxxx_cell
        String sbmlName = String.format("%s_%s_cell.sbml", typeName, owner);
        String result = resourceLoader.getResourcePathWithName(sbmlName);
        if (result != null) return sbmlName;

        // Case #3. [type]_default_yyyy_cell
        if (template.length() > 0) {
            sbmlName = String.format("%s_default_%s_cell.sbml", typeName, template);
            result = resourceLoader.getResourcePathWithName(sbmlName);
            if (result != null) return sbmlName;
        }

        // Case #4. [type]_default_cell
        sbmlName = String.format("%s_default_cell.sbml", typeName);
        // The final candidate is returned without a loader check, so it may name a file that does
        // not exist.
        return sbmlName;
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // Script lookup mirrors the sbml lookup with .js names; the own-file check is gated by the
        // same hasOwnSbml flag.
        if (displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_cell.js", displayUnit.getIdentifier());
            String result = resourceLoader.getResourcePathWithName(scriptName);
            if (result != null) return scriptName;
        }

        if (displayUnit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");

        } else if (displayUnit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");

        } else if (displayUnit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        }

        return "catalog_default_cell.js";
    }

    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // Tests possible paths for script file
        String owner = (mOwner.getAlternateName() != null)
                ? mOwner.getAlternateName() : displayUnit.getOwner();
        // Example: type "collection", no template and owner "home" tries collection_home_cell.js,
        // then returns collection_default_cell.js unchecked.
        String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        // Case #1. showcase_xxxx_yyyy_cell
        if (template.length() > 0) {
            String scriptName = String.format("showcase_%s_%s_cell.js", owner, template);
            String result = resourceLoader.getResourcePathWithName(scriptName);
            if (result != null) return scriptName;
        }

        // Case #2. [type]_xxxx_cell
        String scriptName = String.format("%s_%s_cell.js", typeName, owner);
        String result = resourceLoader.getResourcePathWithName(scriptName);
        if (result != null) return scriptName;

        // Case #3. [type]_default_yyyy_cell
        if (template.length() > 0) {
            scriptName = String.format("%s_default_%s_cell.js", typeName, template);
            result = resourceLoader.getResourcePathWithName(scriptName);
            if (result != null) return scriptName;
        }

        // Case #4. [type]_default_cell
        scriptName = String.format("%s_default_cell.js", typeName);
        return scriptName;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // Layers are applied in order: base, then owner, then the owner's per-unit values. Each
        // putAll overwrites earlier keys, so per-unit values win. A null or transient unit skips
        // the last layer, and the base's map is changed and returned directly.
        HashMap<String, String> dataDict = super.getTemplateVariables();

        DisplayUnit displayUnit = getDisplayUnit();

        // Attaches template vars from Owner
        dataDict.putAll(mOwner.getTemplateVariables());

        // Attaches template vars from Display Unit
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            HashMap<String, String> templateVariables = mOwner.getTemplateVariablesForDisplayUnit(displayUnit);
            dataDict.putAll(templateVariables);
        }

        return dataDict;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // Built with the same three-layer override order as getTemplateVariables, from the owner's
        // environment methods.
        HashMap<String, String> dataDict = super.getEnvironment();

        DisplayUnit displayUnit = getDisplayUnit();

        // Attaches environment vars from Owner
        dataDict.putAll(mOwner.getEnvironment());

        // Attaches environment vars from Display Unit
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            HashMap<String, String> environment = mOwner.getEnvironmentForDisplayUnit(displayUnit);
            dataDict.putAll(environment);
        }

        return dataDict;
    }

    //endregion


    //region Gestures/Key

    @Override
    public void touchesEnded(MotionEvent event) {
        // Single-tap up
        if (isSingleTapUp(event)) {
            // Performs action/script
            performActionWhenTouched();
            // On a single tap up, the touch action runs before the touch script;
            // super.touchesEnded runs for every event, whether or not it was a tap.
            performScriptWhenTouched();
        }

        // Calls super class's implementation
        super.touchesEnded(event);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Lets the sbml view handle it first
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }

        // Calls super class's implementation
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Lets the sbml view handle it first
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }

        // Calls super class's implementation
        return super.handleKeyDown(keyCode, event);

    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // Lets the sbml view handle it first
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }

        // Calls super class's implementation
        return super.handleKeyUp(keyCode, event);

    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        // Lets the sbml view handle it first
        if (mSbmlView.handleBackPressed(animated)) {
            return true;
        }

        // Calls super class's implementation
        return super.handleBackPressed(animated);
    }

    @Override
    public void release()
    {
        // The base view is released first; the sbml view then loses its delegate and is released.
        super.release();

        // Clears delegate before releasing
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    // endregion
}
