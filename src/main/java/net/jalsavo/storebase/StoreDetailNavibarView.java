/*
 * A store detail navigation bar that draws its content through one embedded PapyrusSbmlView and
 * sends most object, form, keyboard and input calls to that view, either merged with or falling
 * back to the superclass. setDisplayUnit picks an SBML layout file through a chain of
 * resource-name lookups keyed on the display unit, and loads it with the merged environment.
 * didAppear and didDisappear then activate or deactivate the embedded objects and attach or detach
 * owner-linked slave views and data bindings. They also run the top section's load or unload
 * action and script. Single taps and binding-data changes trigger their own top-section actions
 * and scripts, built the same way.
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
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIResponder;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreDetailNavibarView extends StoreNavibarBaseView {
    /**
     * Created in initSubviews. Almost every override below dereferences it with no null check, so
     * those calls depend on initSubviews having already run.
     */
    protected PapyrusSbmlView mSbmlView;
    /**
     * Cached by setDisplayUnit. While it is null, getEnvironment returns only the superclass
     * environment.
     */
    protected StoreCatalogBaseView mContainingCatalogView;

    public StoreDetailNavibarView(Context context) {
        super(context);
    }

    public StoreDetailNavibarView(Context context, Rect frame) {
        super(context, frame);
    }
    public StoreDetailNavibarView(Context context, AttributeSet attrs) { super(context, attrs); }
    public StoreDetailNavibarView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override public void initAttributes() {
        super.initAttributes();
        // Together with the transparent SBML view set up in initSubviews, this lets whatever lies
        // behind the bar show through.
        setBackgroundColor(Color.TRANSPARENT);
        setPopupMode(true);
    }

    @Override public void initSubviews() {
        super.initSubviews();

        // Starts at the bar's current bounds, and the flexible-size mask keeps it filling the bar
        // after later resizes.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The delegate link back to this view is cleared in release before the SBML view is
        // released.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    /**
     * The superclass records the unit first, so getResourceLoader and getTemplateVariables below
     * see the new unit and catalog.
     */
    @Override public void setDisplayUnit(DisplayUnit unit, StoreCatalog catalog) {
        super.setDisplayUnit(unit, catalog);
        // Set before the load below, so that load gets the catalog view's environment too.
        mContainingCatalogView = getContainingCatalogView();

        // A null unit loads nothing, so the SBML view keeps whatever page it already had.
        if (unit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(unit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    /**
     * Stays false until a load through setDisplayUnit leaves a page in the SBML view.
     */
    @Override public boolean hasValidContents() {
        return mSbmlView.getPage() != null;
    }

    @Override public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    /**
     * getDisplayUnit() must be non-null here, because the name lookup dereferences it. Example: a
     * banner unit with no own files and no category resolves to
     * "banner_default_detail_navibar.js". If the loader finds no path for that name, the
     * superclass builds the script context instead.
     */
    @Override protected void loadScriptContextWithHandler(RunBlock handler) {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());

        PapyrusResourceLoader loader = getResourceLoader();
        String scriptPath = loader.getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, handler);
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    /**
     * Only the SBML view gets the responder; the superclass's setter is not called.
     */
    @Override public void setTouchResponder(UIResponder responder) {
        mSbmlView.setTouchResponder(responder);
    }

    // !!!: Object status overrides

    @Override public void didAppear() {
        // Order matters here. Objects are activated, slave views and data bindings are attached,
        // reloading is scheduled, and status is updated. Only after all that do the loaded action
        // and script run.
        super.didAppear();
        mSbmlView.activateObjects();
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override public void didDisappear() {
        super.didDisappear();
        // Mirrors didAppear: objects are deactivated and slave views and bindings detached before
        // the unload action and script run. The SBML view's background is also reset to
        // transparent.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    @Override public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    @Override public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    /**
     * Only the SBML view's objects are reported; the superclass list is not consulted.
     */
    @Override public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    @Override public void updateStatus() {
        // Superclass status is refreshed before the embedded objects are updated.
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    @Override public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    /**
     * The superclass is asked first. The SBML view is consulted only when the superclass returns
     * null, so a superclass form with the same identifier hides the embedded one.
     */
    @Override public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) return formData;

        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override public boolean validateFormDataForIdentifier(String identifier) {
        // Both sides must pass. When the superclass fails, the SBML view's form is not validated
        // at all.
        if (!super.validateFormDataForIdentifier(identifier)) return false;

        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    @Override public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Same priority as form data: an object view found by the superclass wins over one in the
        // SBML view.
        PapyrusObjectView view = super.getObjectViewForIdentifier(identifier);
        if (view != null) return view;

        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Builds a union by appending the SBML view's matches to the list the superclass returns.
        // This relies on that list being non-null and modifiable.
        ArrayList<PapyrusObjectView> groupObjects = super.getObjectViewsForGroup(groupName);
        groupObjects.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return groupObjects;
    }

    @Override public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        // Same union rule as getObjectViewsForGroup, here keyed on owner name.
        ArrayList<PapyrusObjectView> ownerObjects = super.getObjectViewsForOwner(ownerName);
        ownerObjects.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        return ownerObjects;
    }

    @Override public PapyrusObjectView getObjectViewForScreenshot() {
        // Priority is reversed from the other lookups: the SBML view's screenshot object is
        // preferred, and the superclass is used only when it has none.
        PapyrusObjectView object = mSbmlView.getObjectViewForScreenshot();
        if (object != null) return object;

        return super.getObjectViewForScreenshot();
    }

    // !!!: Subviews

    protected void attachSlaveViews() {
        // Links each embedded object that has a view and a non-empty owner to the master view with
        // that owner identifier, searched from the topmost store view. Objects with no view or an
        // empty owner are skipped, and so are owners with no matching master. getOwner() must be
        // non-null, since its length is read.
        StoreBaseView hostView = getTopmostStoreView();
        java.util.ArrayList<PapyrusObject> sharedObjects = NSArray.safeArray(mSbmlView.getObjects());
        for (PapyrusObject sharedObject : sharedObjects) {
            PapyrusObjectView slaveView = (PapyrusObjectView) sharedObject.getView();
            if (slaveView != null && sharedObject.getOwner().length() > 0) {
                PapyrusObjectView masterView = hostView.getObjectViewForIdentifier(sharedObject.getOwner());
                if (masterView != null) {
                    masterView.attachSlaveView(slaveView);
                }
            }
        }
    }

    protected void detachSlaveViews() {
        // Repeats the lookup from attachSlaveViews so each slave is detached from the master that
        // currently answers to its owner identifier.
        StoreBaseView hostView = getTopmostStoreView();
        java.util.ArrayList<PapyrusObject> sharedObjects = NSArray.safeArray(mSbmlView.getObjects());
        for (PapyrusObject sharedObject : sharedObjects) {
            PapyrusObjectView slaveView = (PapyrusObjectView) sharedObject.getView();
            if (slaveView != null && sharedObject.getOwner().length() > 0) {
                PapyrusObjectView masterView = hostView.getObjectViewForIdentifier(sharedObject.getOwner());
                if (masterView != null) {
                    masterView.detachSlaveView(slaveView);
                }
            }
        }
    }

    protected void attachDataBinding() {
        // The "data-binding" values of the top section are handed to the delegate as one list.
        // Nothing happens when there is no top section, the property yields null, or no delegate
        // is set.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> bindingNames = topSection != null ? topSection.valuesForProperty("data-binding") : null;
        if (bindingNames != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, bindingNames);
        }
    }

    protected void detachDataBinding() {
        // Counterpart of attachDataBinding, sending the same list of binding names so the delegate
        // can detach them.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> bindingNames = topSection != null ? topSection.valuesForProperty("data-binding") : null;
        if (bindingNames != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, bindingNames);
        }
    }

    // !!!: Data binding changes

    @Override public void didChangeBindingDataForIdentifier(final String identifier, final HashMap<String, Object> data) {
        // The data-changed action runs before the data-changed script, and both get the same
        // identifier and data.
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
    }

    // !!!: Keyboard height

    @Override public void applyKeyboardHeight(float height) {
        // Keyboard height is applied only inside the SBML view.
        mSbmlView.applyKeyboardHeight(height);
    }

    @Override public void resignKeyboardHeight() {
        mSbmlView.resignKeyboardHeight();
    }

    // !!!: Actions and Scripts

    protected void performActionWhenLoaded() {
        // Reads "action-when-loaded" and builds action params from "params-when-loaded". Each
        // entry of the nested "params" dictionary is then copied up as a top-level value. Example:
        // {"params": {"id": "42"}} also gives params "id" = "42". Nested values must be Strings
        // because of the cast.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenLoaded = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;
        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);

            HashMap<String, Object> extendedParams = params.paramsForProperty("params");
            for (String extendedParamKey : extendedParams.keySet()) {
                String extendedParamValue = (String) extendedParams.get(extendedParamKey);
                params.setValueForProperty(extendedParamKey, extendedParamValue);
            }

            // The action is passed to BaseKit.performBlockAfterDelay with a delay of 10. The post
            // action and post script below are called directly in this same pass.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        // Runs "script-when-loaded" with the data of the optional "form-when-loaded" form. If that
        // form is named and fails validation, the script is skipped without any notice.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;
        if (scriptWhenLoaded != null) {
            final String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                return;
            }
            HashMap<String, Object> formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
            // The third argument is true here and for the touched script, but false for the unload
            // script.
            performScript(scriptWhenLoaded, formData, true);
        }
    }

    protected void performActionWhenUnloaded() {
        // Same steps as performActionWhenLoaded, using the unload keys. It runs from didDisappear
        // after slave views and bindings have been detached.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenUnloaded = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);

            HashMap<String, Object> extendedParams = params.paramsForProperty("params");
            for (String extendedParamKey : extendedParams.keySet()) {
                String extendedParamValue = (String) extendedParams.get(extendedParamKey);
                params.setValueForProperty(extendedParamKey, extendedParamValue);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded() {
        // Same form-gated flow as performScriptWhenLoaded, using the unload keys and passing false
        // as the third argument.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
        if (scriptWhenUnloaded != null) {
            final String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                return;
            }
            HashMap<String, Object> formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
            performScript(scriptWhenUnloaded, formData, false);
        }
    }

    protected void performActionWhenDataChanged(final String identifier, HashMap<String, Object> data) {
        // Built like the loaded action, but each entry of the changed data is copied in after the
        // nested params, so data wins on a shared key. Example: nested {"mode": "a"} with data
        // {"mode": "b"} leaves "mode" = "b". data must be non-null and its values must be Strings.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenDataChanged = topSection != null ? topSection.valueForProperty("action-when-data-changed") : null;
        if (actionWhenDataChanged != null) {
            HashMap<String, Object> paramsWhenDataChanged = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenDataChanged);

            HashMap<String, Object> extendedParams = params.paramsForProperty("params");
            for (String extendedParamKey : extendedParams.keySet()) {
                String extendedParamValue = (String) extendedParams.get(extendedParamKey);
                params.setValueForProperty(extendedParamKey, extendedParamValue);
            }

            for (String dataKey: data.keySet()) {
                String dataValue = (String) data.get(dataKey);
                params.setValueForProperty(dataKey, dataValue);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override public void run() {
                    didFireAction(actionWhenDataChanged, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenDataChanged(final String identifier, HashMap<String, Object> data) {
        // The form data, which may be null when no form is named, goes through
        // NSDictionary.safeDictionary before being copied. The changed data is then laid over it,
        // and the script runs against the binding identifier through performScriptForIdentifier.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenDataChanged = topSection != null ? topSection.valueForProperty("script-when-data-changed") : null;
        if (scriptWhenDataChanged != null) {
            final String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-data-changed") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                return;
            }

            HashMap<String, Object> formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
            HashMap<String, Object> extendedFormData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
            extendedFormData.putAll(data);

            performScriptForIdentifier(scriptWhenDataChanged, identifier, extendedFormData, true);
        }
    }

    protected void performActionWhenTouched() {
        // Same build as performActionWhenLoaded, using the touched keys. It is called only from
        // touchesEnded on a single tap.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenTouched = topSection != null ? topSection.valueForProperty("action-when-touched") : null;
        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

            HashMap<String, Object> extendedParams = params.paramsForProperty("params");
            for (String extendedParamKey : extendedParams.keySet()) {
                String extendedParamValue = (String) extendedParams.get(extendedParamKey);
                params.setValueForProperty(extendedParamKey, extendedParamValue);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched() {
        // Same form-gated flow as the loaded script, using the "when-touched" keys and passing
        // true.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
        if (scriptWhenTouched != null) {
            final String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
            if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
                return;
            }
            HashMap<String, Object> formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
            performScript(scriptWhenTouched, formData, true);
        }
    }

    // !!!: Helper methods

    protected String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        // Resolution order: first the unit's own "<id>_detail_navibar.sbml", if the unit has its
        // own SBML and the file exists. Next, the type-specific chain for banner, showcase or
        // collection. Otherwise "catalog_default_detail_navibar.sbml". getType() must be non-null.
        PapyrusResourceLoader loader = getResourceLoader();

        if (unit.hasOwnSbml()) {
            String sbmlName = String.format("%s_detail_navibar.sbml", unit.getIdentifier());
            if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }

        if (unit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(unit, "banner");
        }
        if (unit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(unit, "showcase");
        }
        if (unit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(unit, "collection");
        }
        return "catalog_default_detail_navibar.sbml";
    }

    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit unit, String catalogType) {
        PapyrusResourceLoader loader = getResourceLoader();

        // subcatalog and category come from the unit's environment. The alternate name falls back
        // to the unit's owner when "alternate-name" is absent.
        String subcatalogName = NSDictionary.getStringForKey(unit.getEnvironment(), "subcatalog");
        String categoryIdentifier = NSDictionary.getStringForKey(unit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(unit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = unit.getOwner();
        }

        if (categoryIdentifier != null) {
            // The category lookup result is dereferenced directly, so it must return a unit for
            // any category the environment names. subcatalogName may be null.
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogName);
            if (categoryUnit.hasOwnSbml()) {
                String sbmlName = String.format("%s_detail_navibar.sbml", categoryUnit.getIdentifier());
                if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
            }

            // The category-named file is keyed on the alternate name, not on the category
            // identifier.
            String sbmlName = String.format("category_%s_detail_navibar.sbml", alternateName);
            if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }

        if (unit.hasOwnSbml()) {
            String sbmlName = String.format("%s_detail_navibar.sbml", unit.getIdentifier());
            if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }

        // Example: a showcase unit with no own SBML, no category and owner "main" tries
        // "showcase_main_detail_navibar.sbml". If that file is missing, it falls back to
        // "showcase_default_detail_navibar.sbml".
        String sbmlName = String.format("%s_%s_detail_navibar.sbml", catalogType, alternateName);
        if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;

        return String.format("%s_default_detail_navibar.sbml", catalogType);
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit unit) {
        // Follows the same order as getSbmlNameForDisplayUnit with a .js suffix, so a unit's
        // layout and script resolve along matching paths.
        PapyrusResourceLoader loader = getResourceLoader();

        if (unit.hasOwnSbml()) {
            String scriptName = String.format("%s_detail_navibar.js", unit.getIdentifier());
            if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
        }

        if (unit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(unit, "banner");
        }
        if (unit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(unit, "showcase");
        }
        if (unit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(unit, "collection");
        }
        return "catalog_default_detail_navibar.js";
    }

    protected String getScriptNameForDisplayUnitWithType(DisplayUnit unit, String catalogType) {
        // Mirrors getSbmlNameForDisplayUnitWithType step for step, with the same environment keys,
        // owner fallback and category rules, producing .js names.
        PapyrusResourceLoader loader = getResourceLoader();

        String subcatalogName = NSDictionary.getStringForKey(unit.getEnvironment(), "subcatalog");
        String categoryIdentifier = NSDictionary.getStringForKey(unit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(unit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = unit.getOwner();
        }

        if (categoryIdentifier != null) {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogName);
            if (categoryUnit.hasOwnSbml()) {
                String scriptName = String.format("%s_detail_navibar.js", categoryUnit.getIdentifier());
                if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
            }

            String scriptName = String.format("category_%s_detail_navibar.js", alternateName);
            if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
        }

        if (unit.hasOwnSbml()) {
            String scriptName = String.format("%s_detail_navibar.js", unit.getIdentifier());
            if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
        }

        String scriptName = String.format("%s_%s_detail_navibar.js", catalogType, alternateName);
        if (loader.getResourcePathWithName(scriptName) != null) return scriptName;

        return String.format("%s_default_detail_navibar.js", catalogType);
    }

    // !!!: Environment

    @Override public HashMap<String, String> getEnvironment() {
        // The superclass entries are written into the map the catalog view returns, so on a shared
        // key this view's value wins over the catalog's.
        if (mContainingCatalogView != null) {
            HashMap<String, String> environment = mContainingCatalogView.getEnvironment();
            environment.putAll(super.getEnvironment());
            return environment;
        } else {
            return super.getEnvironment();
        }
    }

    // !!!: Event handling

    @Override public void touchesEnded(MotionEvent event) {
        // Only a single tap runs the touched action and script, and they run before the event
        // reaches the superclass. The superclass receives every event either way.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The SBML view gets the first chance; the superclass handles the direction only when the
        // SBML view returns false.
        if (mSbmlView.handleDirection(direction)) return true;
        return super.handleDirection(direction);
    }

    @Override public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Same first-refusal rule for key presses.
        if (mSbmlView.handleKeyDown(keyCode, event)) return true;
        return super.handleKeyDown(keyCode, event);
    }

    @Override public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // Same first-refusal rule for key releases.
        if (mSbmlView.handleKeyUp(keyCode, event)) return true;
        return super.handleKeyUp(keyCode, event);
    }

    @Override public boolean handleBackPressed(boolean animated) {
        // Back presses also go to the SBML view first, and the superclass sees them only when the
        // SBML view does not consume them.
        if (mSbmlView.handleBackPressed(animated)) return true;
        return super.handleBackPressed(animated);
    }

    // !!!: Lifecycle

    @Override public void release() {
        super.release();

        // The delegate is cleared before the SBML view is released, so it cannot call back into
        // this view during or after its own release.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
