/*
 * Presents the header of a showcase through one PapyrusSbmlView that fills the view. That view
 * renders a layout file chosen per display unit, and an optional script is resolved the same way.
 * Setting a display unit picks the layout name through a fallback chain and loads it with
 * environment and template variables that both carry the owner's cell count. Lifecycle calls go
 * first to the embedded view and then drive the page-level hooks declared in its top section:
 * slave-view attachment, data binding, and actions or scripts on load, unload, data change and
 * touch. Lookups for forms, object views and input events combine the base class with the embedded
 * view, each with its own order of precedence.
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
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Header cell of a showcase. The layout view created in initSubviews must exist before
 * setDisplayUnit, any lifecycle callback or any delegating getter is called, because they all
 * dereference it without a check.
 */
public class ShowcaseHeaderView extends ShowcaseBaseView {

    /**
     * Holds the page content. It is created once in initSubviews with this header as its delegate,
     * and release clears that link.
     */
    private PapyrusSbmlView mSbmlView;

    public ShowcaseHeaderView(Context context) {
        super(context);
    }

    public ShowcaseHeaderView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The header itself paints nothing, so only what the layout draws is visible over whatever
        // lies behind it.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Sized to the current bounds and given flexible width and height, so the layout view
        // keeps covering the whole header as the header resizes.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // As delegate, this header receives the layout view's callbacks.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The fitting size comes entirely from the embedded view, so it reflects whatever page the
        // last setDisplayUnit call loaded.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);

        // The name comes from the fallback chain in getSbmlNameForDisplayUnit. The environment and
        // template variables passed alongside both carry CELL_COUNT, so the layout can depend on
        // the owner's number of cells.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the layout view holds a page, that is, once a load has
        // produced one.
        return mSbmlView.getPage() != null;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean reloadsWhenResize() {
        // Whether a resize forces a reload is decided by the loaded layout, not by this header.
        return mSbmlView.reloadsWhenResize();
    }
    
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // getScriptNameForDisplayUnit always yields a name, because it falls back to a fixed
        // default. The path lookup can still return null, for example when even the default script
        // is absent, and then the base class supplies the context instead.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object object) {
                    // The loaded result is cast to BKScriptContext and handed unchanged to the
                    // caller's handler.
                    BKScriptContext scriptContext = (BKScriptContext) object;
                    handler.run(scriptContext);
                }
            });
        }
        else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // The steps run in this order: activate objects, attach slave views, request data binding,
        // schedule subview reloads, update status, then fire the load action and load script. As a
        // result, the load hooks run against objects that are already active, attached and
        // updated.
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

        // Teardown mirrors didAppear. Objects are deactivated, slave views and bindings are
        // released and pending reloads are cancelled, and only then do the unload action and
        // script run, when the objects are no longer active.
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
        
        // Suspend and resume only pause and restart the layout's objects. Slave views and data
        // bindings stay attached across them.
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

        // The base class caches are discarded first, then the layout view's own caches.
        mSbmlView.discardCaches();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        // Only the layout view contributes reusable objects; the base class list is not consulted.
        return mSbmlView.getReusableObjects();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void updateStatus() {
        super.updateStatus();

        // The base status update runs first, then the layout's objects are refreshed. didAppear
        // also reaches this through updateStatus.
        mSbmlView.updateObjects();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // The page's objects are those of the loaded layout. attachSlaveViews and detachSlaveViews
        // wrap this list with NSArray.safeArray before iterating over it.
        return mSbmlView.getObjects();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public HashMap<String,String> getTemplateVariables() {
        // The base class must return a non-null map here, unlike getEnvironment below, which
        // substitutes an empty map. CELL_COUNT overwrites any value stored under that key; with 12
        // cells it becomes NSString.getStringWithInteger(12).
        HashMap<String,String> templateVariables = super.getTemplateVariables();
        templateVariables.put("CELL_COUNT", NSString.getStringWithInteger(getOwner().getNumberOfCells()));
        return templateVariables;
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();
        // The base environment may be null, so a fresh map is created and CELL_COUNT can always be
        // added.
        if (environment == null) {
            environment = new HashMap<String,String>();
        }
        environment.put("CELL_COUNT", NSString.getStringWithInteger(getOwner().getNumberOfCells()));
        return environment;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // Forms known to the base class take precedence. The layout view is asked only when the
        // base returns null.
        HashMap<String,Object> formData = super.getFormDataForIdentifier(formIdentifier);
        if (formData != null) {
            return formData;
        }
        else {
            return mSbmlView.getFormDataForIdentifier(formIdentifier);
        }
    }
    
    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Validation short-circuits. A form that fails in the base class fails at once, and the
        // layout view is consulted only after the base has passed it.
        if (!super.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        else {
            return mSbmlView.validateFormDataForIdentifier(formIdentifier);
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String name) {
        // Same precedence as for form data: the base class first, the layout view as fallback.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(name);
        if (objectView != null) {
            return objectView;
        }
        else {
            return mSbmlView.getObjectViewForIdentifier(name);
        }
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForGroup(group);
        // The base class list is extended in place with the layout view's matches, so base views
        // come first. The base must therefore return a non-null, modifiable list.
        views.addAll(mSbmlView.getObjectViewsForGroup(group));
        return views;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForOwner(owner);
        // Same merging as for groups: base views first, layout matches appended to the base list.
        views.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return views;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // The precedence here is reversed. The layout view's choice wins, and the base class is
        // asked only when the layout offers none.
        PapyrusObjectView view = mSbmlView.getObjectViewForScreenshot();
        if (view != null) {
            return view;
        }
        else {
            return super.getObjectViewForScreenshot();
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------
    //
    //  Slave view mechanism
    //
    //------------------------------------------------------------------------------------------------------------------
    
    protected void attachSlaveViews() {
        // Each layout object that has a view and a non-empty owner string becomes a slave of the
        // view its owner names, which is looked up from the topmost store view. Objects without a
        // view, with an empty owner, or whose owner resolves to nothing are skipped. Each object's
        // owner string must be non-null, since length() is called on it.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView == null) {
                continue;
            }
            if (object.getOwner().length() > 0) {
                PapyrusObjectView superview = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                // The lookup above still runs for "self", but its result is replaced by this
                // header's owner.
                if (object.getOwner().equals("self")) {
                    superview = getOwner();
                }
                if (superview != null) {
                    superview.attachSlaveView(objectView);
                }
            }
        }
    }
    
    protected void detachSlaveViews() {
        // Superviews are resolved exactly as in attachSlaveViews, so each detach targets the view
        // the attach used, as long as the identifiers still resolve the same way.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView == null) {
                continue;
            }
            if (object.getOwner().length() > 0) {
                PapyrusObjectView superview = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    superview = getOwner();
                }
                if (superview != null) {
                    superview.detachSlaveView(objectView);
                }
            }
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------
    //
    //  Data binding 
    //
    //------------------------------------------------------------------------------------------------------------------

    protected void attachDataBinding() {
        // The top section's data-binding values are handed to the delegate so it can attach them.
        // Nothing happens without a top section, without values or without a delegate.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> attrValues = topSection!=null? topSection.valuesForProperty("data-binding") : null;
        if (attrValues != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, attrValues);
        }
    }

    protected void detachDataBinding() {
        // Reads the same data-binding values as attachDataBinding, so the delegate is asked to
        // detach what it was asked to attach.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> attrValues = topSection!=null? topSection.valuesForProperty("data-binding") : null;
        if (attrValues != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, attrValues);
        }
    }
    
    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String,Object> data) {
        // A binding change fires the data-changed action first and then the data-changed script,
        // both receiving the changed entries.
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
    }

    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        // Keyboard height goes only to the layout view; the base class is not involved.
        mSbmlView.applyKeyboardHeight(keyboardHeight);
    }

    @Override
    public void resignKeyboardHeight() {
        mSbmlView.resignKeyboardHeight();
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //  Page-level actions 
    //
    //------------------------------------------------------------------------------------------------------------------

    protected void performActionWhenLoaded() {
        // Action params are built from the params-when-loaded map, then each entry of its nested
        // params map is set as a property. paramsForProperty("params") must return a map, because
        // it is iterated without a check, and every nested value must be a String or the cast
        // throws ClassCastException.
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenLoaded = topSection!=null? topSection.valueForProperty("action-when-loaded", null) : null;
        if (actionWhenLoaded != null) {
            HashMap<String,Object> params = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            params = actionParams.paramsForProperty("params");
            for (String name : params.keySet()) {
                String value = (String)params.get(name);
                actionParams.setValueForProperty(name, value);
            }
            // The action is deferred through BaseKit.performBlockAfterDelay with a delay of 10.
            // The post action and post script below are started in this same call, without waiting
            // for the deferred action.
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
        String scriptWhenLoaded = topSection!=null? topSection.valueForProperty("script-when-loaded", null) : null;
        if (scriptWhenLoaded != null) {
            // The form is optional. When one is named it must validate or the script is skipped,
            // and its data becomes the script input; without a form the script receives null data.
            String formIdentifier = topSection!=null? topSection.valueForProperty("form-when-loaded", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) { 
                HashMap<String,Object> formData = formIdentifier!=null? getFormDataForIdentifier(formIdentifier) : null;
                performScript(scriptWhenLoaded, formData, true);
            }
        }
    }
    
    protected void performActionWhenUnloaded() {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Follows the same steps as performActionWhenLoaded, reading the unload properties and the
        // params-when-unloaded map.
        final String actionWhenUnloaded = topSection!=null? topSection.valueForProperty("action-when-unloaded") : null;
        if (actionWhenUnloaded != null) {
            HashMap<String,Object> params = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            params = actionParams.paramsForProperty("params");
            for (String name : params.keySet()) {
                String value = (String)params.get(name);
                actionParams.setValueForProperty(name, value);
            }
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
        String scriptWhenUnloaded = topSection!=null? topSection.valueForProperty("script-when-unloaded") : null;
        if (scriptWhenUnloaded != null) {
            // Uses the same form gate as the load script, but passes false to performScript where
            // the load and touch scripts pass true.
            String formIdentifier = topSection!=null? topSection.valueForProperty("form-when-unloaded") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> formData = formIdentifier!=null? getFormDataForIdentifier(formIdentifier) : null;
                performScript(scriptWhenUnloaded, formData, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String identifier, HashMap<String,Object> changedData) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String dataAction = topSection!=null? topSection.valueForProperty("action-when-data-changed") : null;
        if (dataAction != null) {
            HashMap<String,Object> params = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            // The configured params are applied first and the changed entries after them, so for a
            // shared name the changed value is written last. For example, configured status "idle"
            // and changed status "busy" leave status set to "idle" and then to "busy".
            params = actionParams.paramsForProperty("params");
            for (String name : params.keySet()) {
                String value = (String)params.get(name);
                actionParams.setValueForProperty(name, value);
            }
            for (String name : changedData.keySet()) {
                // Every changed value must be a String here, or the cast throws
                // ClassCastException.
                String value = (String) changedData.get(name);
                actionParams.setValueForProperty(name, value);
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(dataAction, null, actionParams);
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String,Object> changedData) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenDataChanged = topSection!=null? topSection.valueForProperty("script-when-data-changed") : null;
        if (scriptWhenDataChanged != null) {
            String formIdentifier = topSection!=null? topSection.valueForProperty("form-when-data-changed") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> formData = formIdentifier!=null? getFormDataForIdentifier(formIdentifier) : null;
                // The form data is copied into a fresh map, and a missing form becomes empty
                // through NSDictionary.safeDictionary, so putAll never alters the form's own map.
                // Changed entries override form entries: form qty "1" with changed qty "2" gives
                // the script qty "2".
                formData = new HashMap<String,Object>(NSDictionary.safeDictionary(formData));
                formData.putAll(changedData);
                // Unlike the other hooks, this script call also receives the binding identifier,
                // so the script can tell which binding changed.
                performScriptForIdentifier(scriptWhenDataChanged, identifier, formData, true);
            }
        }
    }

    protected void performActionWhenTouched() {
        // Follows the same steps as performActionWhenLoaded, reading the touch properties and the
        // params-when-touched map.
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenTouched = topSection!=null? topSection.valueForProperty("action-when-touched") : null;
        if (actionWhenTouched != null) {
            HashMap<String,Object> params = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            params = actionParams.paramsForProperty("params");
            for (String name : params.keySet()) {
                String value = (String)params.get(name);
                actionParams.setValueForProperty(name, value);
            }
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
        String scriptWhenClicked = topSection!=null? topSection.valueForProperty("script-when-touched") : null;
        if (scriptWhenClicked != null) {
            // Uses the same form gate as the load script: a named form must validate before the
            // script runs with its data.
            String formIdentifier = topSection!=null? topSection.valueForProperty("form-when-touched") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> formData = formIdentifier!=null? getFormDataForIdentifier(formIdentifier) : null;
                performScript(scriptWhenClicked, formData, true);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //  Sbml
    //
    //------------------------------------------------------------------------------------------------------------------

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // Resolves the header layout by falling through, in order: the display unit's own
        // "<id>_header.sbml" (only when it has its own sbml), the category's own
        // "<id>_header.sbml", then "category_<showcase>_header.sbml" (only when there is a category),
        // then "showcase_<showcase>_header.sbml". Each candidate is used only if the resource loader
        // finds a path for it. For example, with no category, no own sbml and showcase name "news",
        // the result is "showcase_news_header.sbml" if it exists. The alternate name, when set,
        // replaces the owner's name as the showcase part.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String showcaseName = getOwner().getAlternateName()!=null? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        do {
            if (displayUnit!=null && displayUnit.hasOwnSbml()) {
                String sbml = String.format("%s_header.sbml",displayUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbml) != null) {
                    return sbml;
                }
            }
            if (category!=null) {
                if (category.hasOwnSbml()) {
                    String sbml = String.format("%s_header.sbml",category.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(sbml) != null) {
                        return sbml;
                    }
                }
                String sbml = String.format("category_%s_header.sbml", showcaseName);
                if (resourceLoader.getResourcePathWithName(sbml) != null) {
                    return sbml;
                }
            }
            {
                String sbml = String.format("showcase_%s_header.sbml", showcaseName);
                if (resourceLoader.getResourcePathWithName(sbml) != null) {
                    return sbml;
                }
            }
            // When no candidate file exists, this fixed default name is returned without checking
            // its path. The do/while(false) block runs once, and every path inside it returns.
            return "showcase_default_header.sbml";
        } while (false);
    }

    /**
     * Uses the same fallback order and naming as getSbmlNameForDisplayUnit, with .js in place of
     * .sbml. Whether the unit and the category are tried still depends on hasOwnSbml. The default
     * name comes back unchecked, which is why loadScriptContextWithHandler verifies the path
     * separately.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String showcaseName = getOwner().getAlternateName()!=null? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        do {
            if (displayUnit!=null && displayUnit.hasOwnSbml()) {
                String script = String.format("%s_header.js",displayUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(script) != null) {
                    return script;
                }
            }
            if (category!=null) {
                if (category.hasOwnSbml()) {
                    String script = String.format("%s_header.js",category.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(script) != null) {
                        return script;
                    }
                }
                String script = String.format("category_%s_header.js", showcaseName);
                if (resourceLoader.getResourcePathWithName(script) != null) {
                    return script;
                }
            }
            {
                String script = String.format("showcase_%s_header.js", showcaseName);
                if (resourceLoader.getResourcePathWithName(script) != null) {
                    return script;
                }
            }
            return "showcase_default_header.js";
        } while (false);
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //  Event handling
    //
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void touchesEnded(MotionEvent ev) {
        // Only a single tap fires the touch action and touch script. super.touchesEnded runs for
        // every touch end regardless.
        if (isSingleTapUp(ev)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(ev);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The layout view gets the first chance at direction input, and the base class sees it
        // only when the layout does not consume it. Key down, key up and back presses below follow
        // the same rule.
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        if (mSbmlView.handleBackPressed(animated)) {
            return true;
        }
        return super.handleBackPressed(animated);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void release() {
        // The base class is released first. The delegate link is then cleared before the layout
        // view is released, so the layout no longer calls back into this header.
        super.release();

        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
