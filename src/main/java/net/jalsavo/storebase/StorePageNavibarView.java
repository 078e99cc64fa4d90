/*
 * Shows a navigation bar whose contents come from an SBML page picked per display unit, hosted in
 * a PapyrusSbmlView that fills this view. Most lifecycle, lookup, keyboard and input calls are
 * forwarded to that SBML view. setDisplayUnit records the containing catalog view, so its
 * environment is merged in, and then loads the page; loadScriptContextWithHandler picks a script
 * by the same fallback naming. didAppear activates objects, links owned objects to their owner
 * views, asks the delegate to attach data bindings and runs the top section's "when-loaded" action
 * and script; didDisappear undoes these and runs the "when-unloaded" pair. Binding data changes
 * and single taps run their own action and script pairs.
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

public class StorePageNavibarView extends StoreNavibarBaseView {
    /**
     * Set by setDisplayUnit; while non-null, getEnvironment uses this view's environment as the
     * base that this view's own entries overlay.
     */
    protected StoreCatalogBaseView mContainingCatalogView;
    /**
     * Created in initSubviews; the methods below dereference it without a null check, so they rely
     * on initSubviews having run first.
     */
    protected PapyrusSbmlView mSbmlView;
    
    public StorePageNavibarView(Context context) {
        super(context);
    }
    
    public StorePageNavibarView(Context context, Rect frame) {
        super(context, frame);
    }

    public StorePageNavibarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public StorePageNavibarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setPopupMode(true);
    }
    
    @Override
    public void initSubviews() {
        super.initSubviews();
        
        // Sized to this view's bounds with flexible autoresizing so it follows later size changes;
        // this view is its delegate and receives its callbacks.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }
    
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);
        // Set before the load below, so getEnvironment() during that load includes the catalog
        // view's environment.
        mContainingCatalogView = getContainingCatalogView();
        // With a null display unit the superclass still records it, but no page is loaded, so
        // whatever page the SBML view already holds stays.
        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }
    
    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the SBML view holds a loaded page.
        return mSbmlView.getPage() != null;
    }
    
    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }
    
    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        // When the chosen script name does not resolve to a path, the superclass's own script
        // context loading is used instead.
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object cx) {
                    // The callback hands back an untyped object; it is cast to BKScriptContext
                    // before reaching the caller's handler.
                    BKScriptContext context = (BKScriptContext) cx;
                    handler.run(context);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }   
    
    @Override
    public void setTouchResponder(UIResponder touchResponder) {
        // Touch responders go to the SBML view rather than to the superclass.
        mSbmlView.setTouchResponder(touchResponder);
    }
    
    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated before owner links, bindings and the loaded action and script, so
        // those steps run against active objects.
        mSbmlView.activateObjects();
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }
    
    @Override
    public void didDisappear() {
        super.didDisappear();
        // Reverses didAppear in the same order; the background is reset to transparent, then the
        // unloaded action and script run last.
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
        mSbmlView.discardCaches();
    }
    
    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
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
        // The superclass is asked first; the SBML view's form data is used only when the
        // superclass returns null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }
    
    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both must pass; a failure in the superclass skips the SBML view's validation.
        if (! super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
    
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) {
            return objectView;
        }
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }
    
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Unlike the single-object lookups above, the SBML view is asked first here and the
        // superclass only when it returns null.
        ArrayList<PapyrusObjectView> objectViews = mSbmlView.getObjectViewsForGroup(groupName);
        if (objectViews != null) {
            return objectViews;
        }
        return super.getObjectViewsForGroup(groupName);
    }
    
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        // Appends the SBML view's matches onto the list the superclass returns, so the
        // superclass's matches come first.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }
    
    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // The SBML view's choice wins; the superclass is consulted only when it has none.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }
        return super.getObjectViewForScreenshot();
    }
    
    /**
     * For each SBML object that has a view and a non-empty owner, looks the owner up from the
     * topmost store view, so an owner anywhere under it can be found, and attaches the object's
     * view as its slave; owners that cannot be found are skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView topView = getTopmostStoreView();
        for (PapyrusObject object: NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView == null) {
                continue;
            }
            // An empty owner string marks an object that belongs to no owner.
            if (object.getOwner().length() == 0) {
                continue;
            }
            PapyrusObjectView ownerView = topView.getObjectViewForIdentifier(object.getOwner());
            if (ownerView != null) {
                ownerView.attachSlaveView(objectView);
            }
        }
    }
    
    /**
     * Mirrors attachSlaveViews with the same filters, so the same pairs that were attached are
     * detached.
     */
    protected void detachSlaveViews() {
        StoreBaseView topView = getTopmostStoreView();
        for (PapyrusObject object: NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView == null) {
                continue;
            }
            if (object.getOwner().length() == 0) {
                continue;
            }
            PapyrusObjectView ownerView = topView.getObjectViewForIdentifier(object.getOwner());
            if (ownerView != null) {
                ownerView.detachSlaveView(objectView);
            }
        }
    }
    
    protected void attachDataBinding() {
        // The identifiers come from the top section's "data-binding" property; the delegate does
        // the attaching, and without a top section or delegate nothing happens.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> identifiers = (topSection != null ? topSection.valuesForProperty("data-binding") : null);
        if (identifiers != null) {
            if (getDelegate() != null) {
                getDelegate().storeViewDidRequestToAttachDataBinding(this, identifiers);
            }
        }
    }
    
    protected void detachDataBinding() {
        // Uses the same "data-binding" values as attachDataBinding, so the delegate is asked to
        // detach exactly what was requested on appear.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> identifiers = (topSection != null ? topSection.valuesForProperty("data-binding") : null);
        if (identifiers != null) {
            if (getDelegate() != null) {
                getDelegate().storeViewDidRequestToDetachDataBinding(this, identifiers);
            }
        }
    }
    
    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> dataMap) {
        // A binding change runs both the data-changed action and the data-changed script.
        performActionWhenDataChanged(identifier, dataMap);
        performScriptWhenDataChanged(identifier, dataMap);
    }
    
    @Override
    public void applyKeyboardHeight(float height) {
        mSbmlView.applyKeyboardHeight(height);
    }
    
    @Override
    public void resignKeyboardHeight() {
        mSbmlView.resignKeyboardHeight();
    }
    
    /**
     * Runs the top section's "action-when-loaded", if any, with params built from
     * "params-when-loaded".
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenLoaded = (topSection != null ? topSection.valueForProperty("action-when-loaded") : null);
        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            // Every entry of the nested "params" map is also set as a top-level property, so
            // params-when-loaded {"params": {"id": "42"}} leaves "id" = "42" on params.
            HashMap<String, Object> additionalParamsMap = params.paramsForProperty("params");
            for (String key: additionalParamsMap.keySet()) {
                String value = (String) additionalParamsMap.get(key);
                params.setValueForProperty(key, value);
            }
            
            // The action is scheduled with BaseKit after a delay of 10, while the post action and
            // post script below are called directly in this call.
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
     * Runs "script-when-loaded"; when "form-when-loaded" names a form, that form must validate or
     * the script is skipped, and its data is passed to the script.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = (topSection != null ? topSection.valueForProperty("script-when-loaded") : null);
        if (scriptWhenLoaded != null) {
            String formWhenLoaded = (topSection != null ? topSection.valueForProperty("form-when-loaded") : null);
            if (formWhenLoaded != null) {
                if (! validateFormDataForIdentifier(formWhenLoaded)) {
                    return;
                }
            }
            HashMap<String, Object> formData = (formWhenLoaded != null ? getFormDataForIdentifier(formWhenLoaded) : null);
            // Passes true here; the unloaded variant passes false.
            performScript(scriptWhenLoaded, formData, true);
        }
    }
    
    /**
     * Same steps as performActionWhenLoaded, reading the "action-when-unloaded" and
     * "params-when-unloaded" properties.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenUnloaded = (topSection != null ? topSection.valueForProperty("action-when-unloaded") : null);
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            HashMap<String, Object> additionalParamsMap = params.paramsForProperty("params");
            for (String key: additionalParamsMap.keySet()) {
                String value = (String) additionalParamsMap.get(key);
                params.setValueForProperty(key, value);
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
     * Same steps as performScriptWhenLoaded with the unloaded properties, but the script runs with
     * false as its last argument.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (topSection != null ? topSection.valueForProperty("script-when-unloaded") : null);
        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = (topSection != null ? topSection.valueForProperty("form-when-unloaded") : null);
            if (formWhenUnloaded != null) {
                if (! validateFormDataForIdentifier(formWhenUnloaded)) {
                    return;
                }
            }
            HashMap<String, Object> formData = (formWhenUnloaded != null ? getFormDataForIdentifier(formWhenUnloaded) : null);
            performScript(scriptWhenUnloaded, formData, false);
        }
    }
    
    /**
     * Builds params like the loaded variant, then also copies the binding's dataMap into them.
     */
    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> dataMap) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenDataChanged = (topSection != null ? topSection.valueForProperty("action-when-data-changed") : null);
        if (actionWhenDataChanged != null) {
            HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            HashMap<String, Object> additionalParamsMap = params.paramsForProperty("params");
            for (String key: additionalParamsMap.keySet()) {
                String value = (String) additionalParamsMap.get(key);
                params.setValueForProperty(key, value);
            }
            // The dataMap entries are applied after the nested params, so for a key in both, such
            // as "mode", the dataMap value is the last one set.
            for (String key: dataMap.keySet()) {
                String value = (String) dataMap.get(key);
                params.setValueForProperty(key, value);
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
     * Runs "script-when-data-changed" for the changed identifier, gated on
     * "form-when-data-changed" validating when that property is set.
     */
    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> dataMap) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenDataChanged = (topSection != null ? topSection.valueForProperty("script-when-data-changed") : null);
        if (scriptWhenDataChanged != null) {
            String formWhenDataChanged = (topSection != null ? topSection.valueForProperty("form-when-data-changed") : null);
            if (formWhenDataChanged != null) {
                if (! validateFormDataForIdentifier(formWhenDataChanged)) {
                    return;
                }
            }
            HashMap<String, Object> formData = (formWhenDataChanged != null ? getFormDataForIdentifier(formWhenDataChanged) : null);
            // A new map is built from the form data and then overlaid with dataMap, so form {"q":
            // "x", "n": "1"} and data {"n": "2"} give {"q": "x", "n": "2"}.
            HashMap<String, Object> mergedData = new HashMap<>(NSDictionary.safeDictionary(formData));
            mergedData.putAll(dataMap);
            performScriptForIdentifier(scriptWhenDataChanged, identifier, mergedData, true);
        }
    }

    /**
     * Triggered from touchesEnded on a single tap; same steps as the loaded action with the
     * "action-when-touched" and "params-when-touched" properties.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenTouched = (topSection != null ? topSection.valueForProperty("action-when-touched") : null);
        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsMap = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            HashMap<String, Object> additionalParamsMap = params.paramsForProperty("params");
            for (String key: additionalParamsMap.keySet()) {
                String value = (String) additionalParamsMap.get(key);
                params.setValueForProperty(key, value);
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
     * Triggered on a single tap; same form gating as the loaded script, reading the touched
     * properties.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = (topSection != null ? topSection.valueForProperty("script-when-touched") : null);
        if (scriptWhenTouched != null) {
            String formWhenTouched = (topSection != null ? topSection.valueForProperty("form-when-touched") : null);
            if (formWhenTouched != null) {
                if (! validateFormDataForIdentifier(formWhenTouched)) {
                    return;
                }
            }
            HashMap<String, Object> formData = (formWhenTouched != null ? getFormDataForIdentifier(formWhenTouched) : null);
            performScript(scriptWhenTouched, formData, true);
        }
    }
    
    /**
     * Resolves the page file name: the unit's own "<identifier>_page_navibar.sbml" if it has its
     * own SBML and the file exists, then the type chain for "banner", "showcase" or "collection",
     * else the catalog default.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        String sbmlName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        
        if (displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_page_navibar.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // A unit with its own SBML whose file is missing still falls through to these type checks.
        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }

        return "catalog_default_page_navibar.sbml";
    }
    
    /**
     * Tries in order: the category unit's own file, "category_<alternate>", "<type>_<alternate>",
     * then "<type>_default" without an existence check. For type "showcase" with no category and
     * owner "main", this yields "showcase_main_page_navibar.sbml" if it exists, else
     * "showcase_default_page_navibar.sbml".
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        String sbmlName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        
        String subcatalogIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        // With no "alternate-name" in the unit's environment, the unit's owner is used as the
        // alternate name.
        if (alternateName == null) {
            alternateName = displayUnit.getOwner();
        }
        // The category steps run only when the environment names a category; the subcatalog
        // identifier passed along may be null.
        if (categoryIdentifier != null) {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);
            if (categoryUnit.hasOwnSbml()) {
                sbmlName = String.format("%s_page_navibar.sbml", categoryUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            sbmlName = String.format("category_%s_page_navibar.sbml", alternateName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        
        sbmlName = String.format("%s_%s_page_navibar.sbml", type, alternateName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }
        
        return String.format("%s_default_page_navibar.sbml", type);
    }
    
    /**
     * Same resolution as getSbmlNameForDisplayUnit with ".js" names, so a page and its script are
     * found by matching names.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        String scriptName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        
        if (displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_page_navibar.js", displayUnit.getIdentifier());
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
        }

        return "catalog_default_page_navibar.js";
    }
    
    /**
     * Same fallback order as getSbmlNameForDisplayUnitWithType, producing ".js" names.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        String scriptName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        
        String subcatalogIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = displayUnit.getOwner();
        }
        if (categoryIdentifier != null) {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);
            if (categoryUnit.hasOwnSbml()) {
                scriptName = String.format("%s_page_navibar.js", categoryUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            scriptName = String.format("category_%s_page_navibar.js", alternateName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        
        scriptName = String.format("%s_%s_page_navibar.js", type, alternateName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }
        
        return String.format("%s_default_page_navibar.js", type);
    }
    
    @Override
    public HashMap<String, String> getEnvironment() {
        // Overlays this view's own environment on the catalog view's, so own keys win: catalog
        // {"a": "1", "b": "2"} and own {"b": "3"} give {"a": "1", "b": "3"}.
        if (mContainingCatalogView != null) {
            HashMap<String, String> environment = mContainingCatalogView.getEnvironment();
            environment.putAll(super.getEnvironment());
            return environment;
        }
        return super.getEnvironment();
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap runs the touched action and script; the superclass receives every
        // touch end regardless.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }
    
    // Event Handling
    
    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Returns `true` if the event is handled; Otherwise, returns `false`.

        if (mSbmlView.handleDirection(direction)) {
            return true;
        } else {
            // The SBML view gets the direction first; the superclass sees it only when the SBML
            // view returns false. The key and back handlers below use the same order.
            return super.handleDirection(direction);
        }
    }
    
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
        // Returns `true` if the event is handled; Otherwise, returns `false`.

        if (mSbmlView.handleKeyDown(keyCode, keyEvent)) {
            return true;
        } else {
            return super.handleKeyDown(keyCode, keyEvent);
        }
    }
    
    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent keyEvent) {
        // Returns `true` if the event is handled; Otherwise, returns `false`.

        if (mSbmlView.handleKeyUp(keyCode, keyEvent)) {
            return true;
        } else {
            return super.handleKeyUp(keyCode, keyEvent);
        }
    }
    
    @Override
    public boolean handleBackPressed(boolean animated) {
        // Returns `true` if the event is handled; Otherwise, returns `false`.

        if (mSbmlView.handleBackPressed(animated)) {
            return true;
        } else {
            return super.handleBackPressed(animated);
        }
    }
    
    @Override
    public void release() {
        // The SBML view's delegate link back to this view is cleared before the SBML view is
        // released.
        super.release();
        this.mSbmlView.setDelegate(null);
        this.mSbmlView.release();
    }
}
