/*
 * Hosts one PapyrusSbmlView that fills this toolbar and loads an SBML layout and a script, each
 * chosen by falling through a chain of resource names built from the display unit, its category
 * and the owner's name. The layout is loaded with environment and template maps that both carry
 * the owner's cell count. Appear, disappear, suspend and resume are passed on to the SBML view's
 * objects. Appear and disappear also attach or detach slave views to their owner views, register
 * or drop data bindings declared in the top section, and run the configured actions and scripts.
 * Queries and key events go to the superclass or the SBML view first, depending on the method.
 * mSbmlView is only assigned in initSubviews, so that must run before any other method that
 * touches it.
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

public class ShowcaseToolbarView extends ShowcaseBaseView {
    /**
     * The single hosted SBML view. Almost every override delegates to it, and release clears its
     * delegate and releases it.
     */
    private PapyrusSbmlView mSbmlView;

    public ShowcaseToolbarView(Context context,
                               Rect bounds)
    {
        super(context, bounds);
    }

    public ShowcaseToolbarView(Context context,
                               AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ShowcaseToolbarView(Context context,
                               AttributeSet attrs,
                               int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ShowcaseToolbarView(Context context)
    {
        super(context);
    }

    //region Init
    @Override
    public void initAttributes()
    {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        // Created with this view's full bounds; the flexible-size autoresizing mask set below
        // keeps it filling this view when the bounds change.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registers this view as the SBML view's delegate; release sets the delegate back to null.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits()
    {
        // The fitted size is whatever the loaded SBML content asks for; this view adds nothing of
        // its own.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog)
    {
        super.setDisplayUnit(displayUnit, catalog);
        // Runs after the super call, so the name lookup and both variable maps are built after the
        // superclass has handled the new unit and catalog; both maps carry CELL_COUNT as it is at
        // load time.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        HashMap<String, String> environment = getEnvironment();
        HashMap<String, String> templateVariables = getTemplateVariables();
        mSbmlView.loadContentsOfFileNamed(sbmlName, environment, templateVariables);
    }

    @Override
    public boolean hasValidContents()
    {
        // Contents count as valid only once the SBML view holds a page; a load that produced no
        // page leaves this false.
        return mSbmlView.getPage() != null;
    }

    @Override
    public boolean reloadsWhenResize()
    {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler)
    {
        // The script name chain always ends in showcase_default_toolbar.js without checking it
        // exists, so the path check below is where a missing script is caught.
        DisplayUnit unit = getDisplayUnit();
        String scriptName = getScriptNameForDisplayUnit(unit);
        PapyrusResourceLoader loader = getResourceLoader();
        String path = loader.getResourcePathWithName(scriptName);
        if (path != null) {
            loadScriptContentsOfFileWithHandler(path, new RunBlock() {
                @Override
                public void run(Object context) {
                    // The loader's callback argument is cast to BKScriptContext before it is
                    // passed to the caller's handler.
                    handler.run((BKScriptContext)context);
                }
            });
        } else {
            // No toolbar script resource was found under the chosen name, so the superclass's
            // script context loading is used instead.
            super.loadScriptContextWithHandler(handler);
        }
    }
    //endregion

    //region Runtime
    @Override
    public void didAppear()
    {
        // Order matters: the SBML objects are activated before slave views are attached and data
        // bindings are requested, and the when-loaded action and script run last.
        super.didAppear();
        mSbmlView.activateObjects();
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear()
    {
        // Mirrors didAppear in teardown order and also resets the SBML view's background to
        // transparent; the when-unloaded action and script run after the bindings are detached and
        // reloading is cancelled.
        super.didDisappear();
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend()
    {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume()
    {
        super.didResume();
        mSbmlView.resumeObjects();
    }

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

    @Override
    public void updateStatus()
    {
        // The superclass updates first, then the SBML objects are refreshed.
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects()
    {
        return mSbmlView.getObjects();
    }
    //endregion

    //region Environment & Template Variables
    @Override
    public HashMap<String, String> getTemplateVariables()
    {
        // Adds to the map returned by the superclass and returns that same map; the cell count is
        // stored as a decimal string, so a count of 12 becomes "12".
        HashMap<String, String> variables = super.getTemplateVariables();

        variables.put("CELL_COUNT",
                NSString.getStringWithInteger(getOwner().getNumberOfCells()));

        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment()
    {
        HashMap<String, String> environment = super.getEnvironment();

        // Unlike getTemplateVariables, this tolerates a null map from the superclass by starting
        // an empty one.
        if (environment == null) {
            environment = new HashMap<>();
        }

        environment.put("CELL_COUNT",
                NSString.getStringWithInteger(getOwner().getNumberOfCells()));

        return environment;
    }
    //endregion

    //region Form Data
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier)
    {
        // The superclass's form data wins; the SBML view is asked only when the superclass returns
        // null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }

        return mSbmlView.getFormDataForIdentifier(identifier);
    }
    //endregion

    //region Validation
    @Override
    public boolean validateFormDataForIdentifier(String identifier)
    {
        // Both checks must pass; a failure in the superclass short-circuits, and the SBML view is
        // not consulted.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
    //endregion

    //region Object Views
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        // Same priority as form data: the superclass first, then the SBML view.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) {
            return objectView;
        }

        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        // Appends the SBML view's matches to the superclass's list, so the superclass's views come
        // first and duplicates are kept; the superclass must return a non-null, mutable list.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot()
    {
        PapyrusObjectView objectView;

        // Priority is reversed here: the SBML view's screenshot view is preferred, and the
        // superclass is used only when it returns null.
        objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }

        return super.getObjectViewForScreenshot();
    }
    //endregion

    //region Attach & Detach
    protected void attachSlaveViews()
    {
        // For each SBML object that has a view and a non-empty owner, the owner view is looked up
        // by identifier in the topmost store view, and the object's view is attached to it as a
        // slave; objects with no view or no owner are skipped.
        StoreBaseView storeView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = NSArray.safeArray(mSbmlView.getObjects());

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView == null)
                continue;

            if (object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                // The owner "self" is still looked up in the store view first, then replaced by
                // this view's own owner.
                if (object.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                // An owner identifier that matches no view is skipped without error.
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    protected void detachSlaveViews()
    {
        // Uses the same owner resolution as attachSlaveViews, so each view is detached from the
        // owner it was attached to, as long as the objects and owner identifiers are unchanged in
        // between.
        StoreBaseView storeView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = NSArray.safeArray(mSbmlView.getObjects());

        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView == null)
                continue;

            if (object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    protected void attachDataBinding()
    {
        // Reads the "data-binding" values from the page's top section and asks the delegate to
        // attach them; nothing happens when there is no top section, no such values or no
        // delegate.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> identifiers = null;
        if (topSection != null) {
            identifiers = topSection.valuesForProperty("data-binding");
        }
        if (identifiers != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, identifiers);
        }
    }

    protected void detachDataBinding()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> identifiers = null;
        if (topSection != null) {
            identifiers = topSection.valuesForProperty("data-binding");
        }
        if (identifiers != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, identifiers);
        }
    }
    //endregion

    //region Data Binding
    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> params) {
        // A binding change runs the configured data-changed action first, then the data-changed
        // script.
        performActionWhenDataChanged(identifier, params);
        performScriptWhenDataChanged(identifier, params);
    }
    //endregion

    //region Keyboard
    @Override
    public void applyKeyboardHeight(float keyboardHeight)
    {
        // Keyboard height goes straight to the SBML view, with no superclass call.
        mSbmlView.applyKeyboardHeight(keyboardHeight);
    }

    @Override
    public void resignKeyboardHeight()
    {
        mSbmlView.resignKeyboardHeight();
    }
    //endregion

    //region Actions & Scripts
    protected void performActionWhenLoaded()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action;

        // With no top section or no action-when-loaded property, nothing runs, and no params or
        // post steps are prepared.
        action = topSection != null ? topSection.valueForProperty("action-when-loaded", null) : null;
        if (action == null)
            return;

        // Params come from params-when-loaded, and each entry of its nested "params" map is then
        // set as a property of its own; for example, a nested entry id="7" sets property id to
        // "7".
        HashMap<String, Object> paramsValue = topSection.paramsForProperty("params-when-loaded");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsValue);
        HashMap<String, Object> transientParamsValue = params.paramsForProperty("params");
        for (String key : transientParamsValue.keySet()) {
            // Every nested value is cast to String, so a value of any other type throws
            // ClassCastException.
            String value = (String)transientParamsValue.get(key);
            params.setValueForProperty(key, value);
        }

        // didFireAction is handed to BaseKit.performBlockAfterDelay with a delay of 10 instead of
        // being called inline; the post action and post script below are started from this call.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                ShowcaseToolbarView.this.didFireAction(action, null, params);
            }
        });

        performPostActionForParams(params, null);
        performPostScriptForParams(params);
    }

    protected void performScriptWhenLoaded()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script;
        String formIdentifier = null;

        // Runs only when script-when-loaded is set; if form-when-loaded names a form, that form
        // must validate, or the script is skipped.
        script = topSection != null ? topSection.valueForProperty("script-when-loaded", null) : null;
        if (script == null)
            return;

        formIdentifier = topSection != null ? topSection.valueForProperty("form-when-loaded", null) : null;

        if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
            return;
        }

        // The form's data becomes the script params; with no form named, the params are null.
        HashMap<String, Object> params = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
        performScript(script, params, true);
    }

    protected void performActionWhenUnloaded()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action;

        // Same steps as performActionWhenLoaded, using the action-when-unloaded and
        // params-when-unloaded keys.
        action = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action == null)
            return;

        HashMap<String, Object> paramsValue = topSection.paramsForProperty("params-when-unloaded");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsValue);
        HashMap<String, Object> transientParamsValue = params.paramsForProperty("params");
        for (String key : transientParamsValue.keySet()) {
            String value = (String)transientParamsValue.get(key);
            params.setValueForProperty(key, value);
        }

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                ShowcaseToolbarView.this.didFireAction(action, null, params);
            }
        });

        performPostActionForParams(params, null);
        performPostScriptForParams(params);
    }

    protected void performScriptWhenUnloaded()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script;
        String formIdentifier = null;

        // Same steps as performScriptWhenLoaded, using the unloaded keys, and passes false where
        // the loaded and touched variants pass true.
        script = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script == null)
            return;

        formIdentifier = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;

        if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
            return;
        }

        HashMap<String, Object> params = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
        performScript(script, params, false);
    }

    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> data)
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action;

        // Same steps as the loaded action, using the data-changed keys, with one more step that
        // merges in the changed data.
        action = topSection != null ? topSection.valueForProperty("action-when-data-changed") : null;
        if (action == null)
            return;

        HashMap<String, Object> paramsValue = topSection.paramsForProperty("params-when-data-changed");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsValue);
        HashMap<String, Object> transientParamsValue = params.paramsForProperty("params");
        for (String key : transientParamsValue.keySet()) {
            String value = (String)transientParamsValue.get(key);
            params.setValueForProperty(key, value);
        }
        // The changed data is copied after the nested params, so it wins on a name clash: nested
        // mode="a" and data mode="b" leave mode as "b". Its values must be Strings as well.
        for (String key : data.keySet()) {
            String value = (String)data.get(key);
            params.setValueForProperty(key, value);
        }

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                ShowcaseToolbarView.this.didFireAction(action, null, params);
            }
        });

        performPostActionForParams(params, null);
        performPostScriptForParams(params);
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> data)
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script;
        String formIdentifier = null;

        // Validates the optional form-when-data-changed form, then merges the form data with the
        // changed data and runs the script against the binding identifier.
        script = topSection != null ? topSection.valueForProperty("script-when-data-changed") : null;
        if (script == null)
            return;

        formIdentifier = topSection != null ? topSection.valueForProperty("form-when-data-changed") : null;

        if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
            return;
        }

        HashMap<String, Object> params = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
        // Copies into a new map, so putAll does not modify the map returned by
        // getFormDataForIdentifier; the changed data overrides form fields of the same name.
        params = new HashMap<>(NSDictionary.safeDictionary(params));
        params.putAll(data);
        performScriptForIdentifier(script, identifier, params, true);
    }

    protected void performActionWhenTouched()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action;

        // Same steps as the loaded action, using the touched keys; touchesEnded triggers it on a
        // single tap.
        action = topSection != null ? topSection.valueForProperty("action-when-touched") : null;
        if (action == null)
            return;

        HashMap<String, Object> paramsValue = topSection.paramsForProperty("params-when-touched");
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsValue);
        HashMap<String, Object> transientParamsValue = params.paramsForProperty("params");
        for (String key : transientParamsValue.keySet()) {
            String value = (String)transientParamsValue.get(key);
            params.setValueForProperty(key, value);
        }

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                ShowcaseToolbarView.this.didFireAction(action, null, params);
            }
        });

        performPostActionForParams(params, null);
        performPostScriptForParams(params);
    }

    protected void performScriptWhenTouched()
    {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script;
        String formIdentifier = null;

        // Same steps as performScriptWhenLoaded, using the touched keys; touchesEnded runs it
        // right after the touched action.
        script = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
        if (script == null)
            return;

        formIdentifier = topSection != null ? topSection.valueForProperty("form-when-touched") : null;

        if (formIdentifier != null && !validateFormDataForIdentifier(formIdentifier)) {
            return;
        }

        HashMap<String, Object> params = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
        performScript(script, params, true);
    }
    //endregion

    //region SBML
    protected String getSbmlNameForDisplayUnit(DisplayUnit unit)
    {
        String sbmlName;
        PapyrusResourceLoader loader = getResourceLoader();
        // The owner's alternate name is used when it is non-null, otherwise its plain name; this
        // name fills the category_ and showcase_ patterns.
        String name = (getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName());
        DisplayUnit category = getOwner().getCategory();

        // Candidates are tried in order, and the first that the loader resolves to a path wins:
        // the unit's own identifier, then the category's identifier, then category_<name>, then
        // showcase_<name>. For example, a unit without its own SBML, no category and the name
        // "deals" tries only showcase_deals_toolbar.sbml.
        if (unit != null && unit.hasOwnSbml()) {
            sbmlName = String.format("%s_toolbar.sbml", unit.getIdentifier());
            if (loader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        if (category != null) {
            if (category.hasOwnSbml()) {
                sbmlName = String.format("%s_toolbar.sbml", category.getIdentifier());
                if (loader.getResourcePathWithName(sbmlName) != null)
                    return sbmlName;
            }

            // Tried whenever a category exists, even if the category has no SBML of its own.
            sbmlName = String.format("category_%s_toolbar.sbml", name);
            if (loader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        sbmlName = String.format("showcase_%s_toolbar.sbml", name);
        if (loader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;

        // The final fallback is returned without checking that it exists.
        sbmlName = "showcase_default_toolbar.sbml";
        return sbmlName;
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit unit)
    {
        // Follows the same candidate order as getSbmlNameForDisplayUnit with .js names, so a
        // toolbar's layout and script are normally picked at the same level.
        String scriptName;
        PapyrusResourceLoader loader = getResourceLoader();
        String name = (getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName());
        DisplayUnit category = getOwner().getCategory();

        if (unit != null && unit.hasOwnSbml()) {
            scriptName = String.format("%s_toolbar.js", unit.getIdentifier());
            if (loader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        if (category != null) {
            if (category.hasOwnSbml()) {
                scriptName = String.format("%s_toolbar.js", category.getIdentifier());
                if (loader.getResourcePathWithName(scriptName) != null)
                    return scriptName;
            }

            scriptName = String.format("category_%s_toolbar.js", name);
            if (loader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        scriptName = String.format("showcase_%s_toolbar.js", name);
        if (loader.getResourcePathWithName(scriptName) != null)
            return scriptName;

        scriptName = "showcase_default_toolbar.js";
        return scriptName;
    }
    //endregion

    //region Event Handlers: Touch
    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap triggers the touched action and script; the superclass sees every
        // touchesEnded event, after them.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }
    //endregion

    //region Event Handlers: Key
    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction)
    {
        // The SBML view gets the first chance to handle each direction; the superclass is asked
        // only when it does not consume it. The key and back handlers below follow the same rule.
        if (mSbmlView.handleDirection(direction))
            return true;

        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        if (mSbmlView.handleKeyDown(keyCode, event))
            return true;

        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event)
    {
        if (mSbmlView.handleKeyUp(keyCode, event))
            return true;

        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated)
    {
        if (mSbmlView.handleBackPressed(animated))
            return true;

        return super.handleBackPressed(animated);
    }
    //endregion

    //region Release
    @Override
    public void release()
    {
        // The superclass is released first; the delegate set in initSubviews is then cleared
        // before the SBML view itself is released.
        super.release();
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
    //endregion
}
