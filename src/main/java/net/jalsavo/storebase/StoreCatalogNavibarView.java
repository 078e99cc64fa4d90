/*
 * Renders a store navigation bar for a catalog, subcatalog or category by loading an SBML layout
 * into an embedded PapyrusSbmlView, and passes most lifecycle, lookup, keyboard and input calls on
 * to that child view. The setCatalog and setCategory overloads record the subcatalog and category
 * fields, wrap the chosen auxiliary data in a catalog display unit, then load a layout whose file
 * name is resolved from those fields through a chain of fallbacks. When the view appears or
 * disappears, it activates or deactivates the SBML objects, links or unlinks owned views, attaches
 * or detaches data bindings and runs the load or unload hooks. Loading, unloading, single taps and
 * binding changes each read an action-when-* and script-when-* property pair from the layout's top
 * section and fire them with built parameters or form data.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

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
import net.jalsavo.papyrus.basekit.UIResponder;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreCatalogNavibarView extends StoreNavibarBaseView {

    /**
     * Created in initSubviews and filled by the setters; most overrides below ask it first, or
     * only it.
     */
    protected PapyrusSbmlView mSbmlView;

    /**
     * When true, the setters still record the display unit, subcatalog and category but skip
     * loading the layout file.
     */
    private boolean mAvoidsUpdating;
    /**
     * Subcatalog name from the last setter call, or null; read by the file name resolvers,
     * getTemplateVariables and getEnvironment.
     */
    private String mSubcatalog;
    /**
     * Category unit from the last setCategory call, or null after setCatalog; it takes priority
     * over the subcatalog for auxiliary data and file names.
     */
    private DisplayUnit mCategory;

    public StoreCatalogNavibarView(Context context) {
        super(context);
    }

    public StoreCatalogNavibarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCatalogNavibarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoreCatalogNavibarView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Kept transparent, like the SBML child view, so only the layout's own drawing shows.
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The child starts at this view's bounds and stretches with it through the flexible-size
        // mask; this view registers itself as the child's delegate.
        mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
    }

    public void setAvoidsUpdating(boolean avoidsUpdating) {
        mAvoidsUpdating = avoidsUpdating;
    }

    public boolean avoidsUpdating() {
        return mAvoidsUpdating;
    }

    /**
     * With no subcatalog or category, the auxiliary data comes from the catalog's "__MAIN__"
     * display unit. catalog.getIdentifier() is read before the null check below, so callers pass a
     * non-null catalog.
     */
    public void setCatalog(StoreCatalog catalog) {
        DisplayUnit catalogAuxiliary = this.getAuxiliaryForCategoryOfCatalog(catalog, null, null);
        // When no auxiliary unit is found, the catalog display unit gets an empty data map instead
        // of null.
        HashMap<String, Object> catalogData = (catalogAuxiliary != null ? catalogAuxiliary.getDataDict() : new HashMap<String, Object>());

        DisplayUnit catalogDisplayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), catalogData);
        super.setDisplayUnit(catalogDisplayUnit, catalog);

        // Both fields must be reset before the name lookup below, because
        // getSbmlNameForDisplayUnit, getEnvironment and getTemplateVariables read these fields,
        // not the display unit. A category left over from an earlier setCategory call would
        // otherwise select a category layout.
        mSubcatalog = null;
        mCategory = null;

        if (catalog != null && !mAvoidsUpdating) {
            // The resolved name is loaded together with environment and template variables, which
            // carry SUBCATALOG and CATEGORY when those fields are set.
            String sbmlName = this.getSbmlNameForDisplayUnit(catalogDisplayUnit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
        }
    }

    /**
     * Same flow as setCatalog(StoreCatalog), except that auxiliary data comes from the named
     * subcatalog's unit and the name is kept for file lookup. For example, "kids" tries
     * catalog_kids_navibar.sbml before catalog_navibar.sbml.
     */
    public void setCatalog(StoreCatalog catalog, String subcatalogName) {
        DisplayUnit catalogAuxiliary = this.getAuxiliaryForCategoryOfCatalog(catalog, subcatalogName, null);
        HashMap<String, Object> catalogData = (catalogAuxiliary != null ? catalogAuxiliary.getDataDict() : new HashMap<String, Object>());

        DisplayUnit catalogDisplayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), catalogData);
        super.setDisplayUnit(catalogDisplayUnit, catalog);

        mSubcatalog = subcatalogName;
        mCategory = null;

        if (catalog != null && !mAvoidsUpdating) {
            String sbmlName = this.getSbmlNameForDisplayUnit(catalogDisplayUnit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
        }
    }

    /**
     * The category unit itself supplies the auxiliary data dict, and file lookup tries category
     * layouts before catalog ones.
     */
    public void setCategory(DisplayUnit categoryDisplayUnit, StoreCatalog catalog) {
        DisplayUnit catalogAuxiliary = this.getAuxiliaryForCategoryOfCatalog(catalog, null, categoryDisplayUnit);
        HashMap<String, Object> catalogData = (catalogAuxiliary != null ? catalogAuxiliary.getDataDict() : new HashMap<String, Object>());

        DisplayUnit catalogDisplayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), catalogData);
        super.setDisplayUnit(catalogDisplayUnit, catalog);

        mSubcatalog = null;
        mCategory = categoryDisplayUnit;

        if (catalog != null && !mAvoidsUpdating) {
            String sbmlName = this.getSbmlNameForDisplayUnit(catalogDisplayUnit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
        }
    }

    /**
     * The category wins for auxiliary data, while the subcatalog name still shapes the
     * category_<subcatalog> and catalog_<subcatalog> fallbacks and the SUBCATALOG variable.
     */
    public void setCategory(DisplayUnit categoryDisplayUnit, StoreCatalog catalog, String subcatalogName) {
        DisplayUnit catalogAuxiliary = this.getAuxiliaryForCategoryOfCatalog(catalog, subcatalogName, categoryDisplayUnit);
        HashMap<String, Object> catalogData = (catalogAuxiliary != null ? catalogAuxiliary.getDataDict() : new HashMap<String, Object>());

        DisplayUnit catalogDisplayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), catalogData);
        super.setDisplayUnit(catalogDisplayUnit, catalog);

        mSubcatalog = subcatalogName;
        mCategory = categoryDisplayUnit;

        if (catalog != null && !mAvoidsUpdating) {
            String sbmlName = this.getSbmlNameForDisplayUnit(catalogDisplayUnit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
        }
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // getScriptNameForDisplayUnit always returns a name and leaves the last fallback
        // unchecked, so a null path below means even catalog_navibar.js was not found; the base
        // class then loads its own context.
        String scriptName = this.getScriptNameForDisplayUnit(this.getDisplayUnit());
        PapyrusResourceLoader loader = this.getResourceLoader();
        String scriptPath = loader.getResourcePathWithName(scriptName);
        if (scriptPath != null)
            this.loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object arg) {
                    // The loader hands its result over as Object, so it is cast back before
                    // reaching the caller's handler.
                    BKScriptContext scriptContext = (BKScriptContext)arg;
                    handler.run(scriptContext);
                }
            });
        else
            super.loadScriptContextWithHandler(handler);
    }

    @Override
    public void setTouchResponder(UIResponder touchResponder) {
        // The touch responder goes only to the child view; the base class setter is not called.
        mSbmlView.setTouchResponder(touchResponder);
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Inform appearance of subviews.
        mSbmlView.activateObjects();
        this.attachSlaveViews();
        this.attachDataBinding();

        this.scheduleToReloadSubviews();

        // Refreshes both base and child objects through the updateStatus override below.
        this.updateStatus();

        // The loaded action runs before the loaded script; both come from the layout's top
        // section.
        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // Teardown follows the order of didAppear and ends with the unload hooks, which can still
        // read the top section because the layout is not cleared here.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        this.detachSlaveViews();
        this.detachDataBinding();

        this.cancelReloadingSubviews();

        this.performActionWhenUnloaded();
        this.performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        // Suspension and the resume below are passed to the child's objects after the base class
        // handles them.
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        // Caches are dropped in both the base view and the child.
        mSbmlView.discardCaches();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        // Reusable objects come only from the child layout, not the base class.
        return mSbmlView.getReusableObjects();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // A base result wins; the child is asked only when the base returns null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null)
            return formData;

        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both checks must pass, and the child's check is skipped once the base check fails.
        if (!super.validateFormDataForIdentifier(identifier))
            return false;

        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null)
            return objectView;

        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // The base list is extended in place with the child's views, so base views come first; the
        // base must return a non-null list.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        // Same merge as getObjectViewsForGroup, keyed by owner id.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerId);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Unlike the other lookups, the child is asked first and the base class is the fallback.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null)
            return objectView;

        return super.getObjectViewForScreenshot();
    }

    /**
     * Each child object with a view and a non-empty owner id has its owner looked up through the
     * topmost store view, so the owner may sit anywhere in that tree. Its view is then attached to
     * the owner as a slave. Objects whose owner is not found are skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView storeView = this.getTopmostStoreView();

        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (view != null) {
                String ownerId = object.getOwner();
                if (ownerId.length() > 0) {
                    PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(ownerId);
                    if (ownerView != null)
                        ownerView.attachSlaveView(view);
                }
            }
        }
    }

    /**
     * Reverses attachSlaveViews over the same objects and owner lookups; it runs while the child
     * still holds its objects, so each attached view can be found again.
     */
    protected void detachSlaveViews() {
        StoreBaseView storeView = this.getTopmostStoreView();

        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            if (view != null) {
                String ownerId = object.getOwner();
                if (ownerId.length() > 0) {
                    PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(ownerId);
                    if (ownerView != null)
                        ownerView.detachSlaveView(view);
                }
            }
        }
    }

    /**
     * Passes the top section's data-binding values to the delegate for attaching; nothing happens
     * if there is no top section, no such property or no delegate.
     */
    protected void attachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        ArrayList<String> dataBinding = (topSection != null ? topSection.valuesForProperty("data-binding") : null);
        if (dataBinding != null) {
            if (this.getDelegate() != null)
                this.getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBinding);
        }
    }

    /**
     * Mirror of attachDataBinding, sending the same values for detaching.
     */
    protected void detachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        ArrayList<String> dataBinding = (topSection != null ? topSection.valuesForProperty("data-binding") : null);
        if (dataBinding != null) {
            if (this.getDelegate() != null)
                this.getDelegate().storeViewDidRequestToDetachDataBinding(this, dataBinding);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        // A binding change runs the data-changed action first and the data-changed script second,
        // each with the changed values.
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
    }

    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        // Keyboard height adjustments are handled entirely by the child view.
        mSbmlView.applyKeyboardHeight(keyboardHeight);
    }

    @Override
    public void resignKeyboardHeight() {
        mSbmlView.resignKeyboardHeight();
    }

    /**
     * Builds action parameters from params-when-loaded and copies each entry of its nested
     * "params" map up to a top-level property. Every such value must be a String, or the cast
     * fails. For example, {"params": {"tab": "new"}} yields property tab = new.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenLoaded = (topSection != null ? topSection.valueForProperty("action-when-loaded", null) : null);
        if (actionWhenLoaded != null) {
            HashMap<String, Object> actionWhenLoadedParams = topSection.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionWhenLoadedParams);
            HashMap<String, Object> params = actionParams.paramsForProperty("params");
            for (String key : params.keySet()) {
                String value = (String)params.get(key);
                actionParams.setValueForProperty(key, value);
            }
            // The action is queued through BaseKit.performBlockAfterDelay with a delay of 10,
            // while the post action and post script below are called directly in this method.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenLoaded, null, actionParams);
                }
            });

            this.performPostActionForParams(actionParams, null);
            this.performPostScriptForParams(actionParams);
        }
    }

    /**
     * Runs script-when-loaded only if form-when-loaded is absent or its form validates; a failed
     * validation skips the script with no other effect. Form data is passed only when a form is
     * named.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenLoaded = (topSection != null ? topSection.valueForProperty("script-when-loaded", null) : null);
        if (scriptWhenLoaded != null) {
            String formWhenLoaded = (topSection != null ? topSection.valueForProperty("form-when-loaded", null) : null);
            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                HashMap<String, Object> formData = (formWhenLoaded != null ? getFormDataForIdentifier(formWhenLoaded) : null);
                // Passes true as the last argument, as the touch hook does; the unload hook passes
                // false.
                this.performScript(scriptWhenLoaded, formData, true);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, using the action-when-unloaded and
     * params-when-unloaded properties.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenUnloaded = (topSection != null ? topSection.valueForProperty("action-when-unloaded", null) : null);
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> actionWhenUnloadedParams = topSection.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionWhenUnloadedParams);
            HashMap<String, Object> params = actionParams.paramsForProperty("params");
            for (String key : params.keySet()) {
                String value = (String)params.get(key);
                actionParams.setValueForProperty(key, value);
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, actionParams);
                }
            });

            this.performPostActionForParams(actionParams, null);
            this.performPostScriptForParams(actionParams);
        }
    }

    /**
     * Same validation rule as performScriptWhenLoaded with the *-when-unloaded properties, but
     * passes false as the last argument.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenUnloaded = (topSection != null ? topSection.valueForProperty("script-when-unloaded", null) : null);
        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = (topSection != null ? topSection.valueForProperty("form-when-unloaded", null) : null);
            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                HashMap<String, Object> formData = (formWhenUnloaded != null ? getFormDataForIdentifier(formWhenUnloaded) : null);
                this.performScript(scriptWhenUnloaded, formData, false);
            }
        }
    }

    /**
     * Works like the load action, but changedData entries are applied after the nested params, so
     * a changed value replaces a configured one with the same key. Those values must be Strings
     * too. For example, params {"mode": "a"} with changedData {"mode": "b"} leaves mode = b.
     */
    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> changedData) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenDataChanged = (topSection != null ? topSection.valueForProperty("action-when-data-changed", null) : null);
        if (actionWhenDataChanged != null) {
            HashMap<String, Object> actionWhenDataChangedParams = topSection.paramsForProperty("params-when-data-changed");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionWhenDataChangedParams);
            HashMap<String, Object> params = actionParams.paramsForProperty("params");
            for (String key : params.keySet()) {
                String value = (String)params.get(key);
                actionParams.setValueForProperty(key, value);
            }
            for (String key : changedData.keySet()) {
                String value = (String)changedData.get(key);
                actionParams.setValueForProperty(key, value);
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenDataChanged, null, actionParams);
                }
            });

            this.performPostActionForParams(actionParams, null);
            this.performPostScriptForParams(actionParams);
        }
    }

    /**
     * The script receives form data merged with the changed data, and changed keys win. For
     * example, form {qty: "1", color: "red"} with change {qty: "2"} gives {qty: "2", color:
     * "red"}. With no form named, only the changed data is passed, along with the identifier of
     * what changed.
     */
    protected void performScriptWhenDataChanged(String changedIdentifier, HashMap<String, Object> changedData) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenDataChanged = (topSection != null ? topSection.valueForProperty("script-when-data-changed", null) : null);
        if (scriptWhenDataChanged != null) {
            String formWhenDataChanged = (topSection != null ? topSection.valueForProperty("form-when-data-changed", null) : null);
            if (formWhenDataChanged == null || validateFormDataForIdentifier(formWhenDataChanged)) {
                HashMap<String, Object> formData = (formWhenDataChanged != null ? getFormDataForIdentifier(formWhenDataChanged) : null);
                HashMap<String, Object> mergedData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
                mergedData.putAll(changedData);
                this.performScriptForIdentifier(scriptWhenDataChanged, changedIdentifier, mergedData, true);
            }
        }
    }

    /**
     * Called from touchesEnded on a single tap; builds parameters the same way as the load action,
     * from params-when-touched.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String actionWhenTouched = (topSection != null ? topSection.valueForProperty("action-when-touched", null) : null);
        if (actionWhenTouched != null) {
            HashMap<String, Object> actionWhenTouchedParams = topSection.paramsForProperty("params-when-touched");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(actionWhenTouchedParams);
            HashMap<String, Object> params = actionParams.paramsForProperty("params");
            for (String key : params.keySet()) {
                String value = (String)params.get(key);
                actionParams.setValueForProperty(key, value);
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, actionParams);
                }
            });

            this.performPostActionForParams(actionParams, null);
            this.performPostScriptForParams(actionParams);
        }
    }

    /**
     * Same form validation rule as performScriptWhenLoaded, using the *-when-touched properties.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();

        String scriptWhenTouched = (topSection != null ? topSection.valueForProperty("script-when-touched", null) : null);
        if (scriptWhenTouched != null) {
            String formWhenTouched = (topSection != null ? topSection.valueForProperty("form-when-touched", null) : null);
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                HashMap<String, Object> formData = (formWhenTouched != null ? getFormDataForIdentifier(formWhenTouched) : null);
                this.performScript(scriptWhenTouched, formData, true);
            }
        }
    }

    /**
     * Resolves the layout from the mCategory and mSubcatalog fields, and the first resource that
     * exists wins. The order is <categoryId>_navibar.sbml (only when the category has its own
     * SBML), category_<subcatalog>_navibar.sbml, category_navibar.sbml, then
     * catalog_<subcatalog>_navibar.sbml. catalog_navibar.sbml is returned without a check. For
     * example, category "toys" with subcatalog "kids", where only catalog_kids_navibar.sbml
     * exists, returns that file.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit catalogDisplayUnit) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        if (mCategory != null) {
            if (mCategory.hasOwnSbml()) {
                String sbmlName = String.format("%s_navibar.sbml", mCategory.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    return sbmlName;
            }
            if (mSubcatalog != null) { // category_#{subcatalog}_navibar.sbml
                String sbmlName = String.format("category_%s_navibar.sbml", mSubcatalog);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    return sbmlName;
            }
            if (resourceLoader.getResourcePathWithName("category_navibar.sbml") != null)
                return "category_navibar.sbml";
        }
        if (mSubcatalog != null) { // catalog_#{subcatalog}_navibar.sbml
            String sbmlName = String.format("catalog_%s_navibar.sbml", mSubcatalog);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }
        return "catalog_navibar.sbml";
    }

    /**
     * Uses the same fallback chain as getSbmlNameForDisplayUnit with .js names. Each name is
     * checked on its own, so the layout and the script can resolve at different levels.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit catalogDisplayUnit) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        if (mCategory != null) {
            if (mCategory.hasOwnSbml()) {
                String scriptName = String.format("%s_navibar.js", mCategory.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null)
                    return scriptName;
            }
            if (mSubcatalog != null) { // category_#{subcatalog}_navibar.js
                String scriptName = String.format("category_%s_navibar.js", mSubcatalog);
                if (resourceLoader.getResourcePathWithName(scriptName) != null)
                    return scriptName;
            }
            if (resourceLoader.getResourcePathWithName("category_navibar.js") != null)
                return "category_navibar.js";
        }
        if (mSubcatalog != null) { // catalog_#{subcatalog}_navibar.js
            String scriptName = String.format("catalog_%s_navibar.js", mSubcatalog);
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }
        return "catalog_navibar.js";
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // Adds SUBCATALOG and CATEGORY (the category's identifier) only when they are set, writing
        // directly into the map returned by the base class.
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        if (mSubcatalog != null)
            templateVariables.put("SUBCATALOG", mSubcatalog);
        if (mCategory != null)
            templateVariables.put("CATEGORY", mCategory.getIdentifier());
        return templateVariables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // Adds the same two keys to the environment passed when the layout is loaded.
        HashMap<String, String> environment = super.getEnvironment();
        if (mSubcatalog != null)
            environment.put("SUBCATALOG", mSubcatalog);
        if (mCategory != null)
            environment.put("CATEGORY", mCategory.getIdentifier());
        return environment;
    }

    /**
     * Picks the unit whose data dict feeds the catalog display unit, in this order: the category
     * if given, else the named subcatalog's unit, else the catalog's "__MAIN__" unit. The setters
     * treat a null result as empty data.
     */
    protected DisplayUnit getAuxiliaryForCategoryOfCatalog(StoreCatalog catalog, String subcatalog, DisplayUnit category) {
        DisplayUnit auxiliaryDisplayUnit = null;

        auxiliaryDisplayUnit = category;

        if (auxiliaryDisplayUnit == null) {
            if (subcatalog != null)
                auxiliaryDisplayUnit = catalog.getDisplayUnitForSubcatalog(subcatalog);
            else
                auxiliaryDisplayUnit = catalog.getDisplayUnitForSubcatalog("__MAIN__");
        }

        return auxiliaryDisplayUnit;
    }

    @Override
    public void touchesEnded(MotionEvent e) {
        // Only a single tap runs the touch action and script; the event always reaches the base
        // class afterwards.
        boolean tapped = isSingleTapUp(e);
        if (tapped) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(e);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The child view gets the first chance to consume the input, and the base class is asked
        // only when it does not; the key and back handlers below follow the same order.
        if (mSbmlView.handleDirection(direction))
            return true;
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyDown(keyCode, event))
            return true;
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyUp(keyCode, event))
            return true;
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        if (mSbmlView.handleBackPressed(animated))
            return true;
        return super.handleBackPressed(animated);
    }

    @Override
    public void release() {
        // The base class is released first; the child then loses its delegate link to this view
        // and is released.
        super.release();

        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
