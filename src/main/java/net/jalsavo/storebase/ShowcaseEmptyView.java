/*
 * Shows the empty-state page of a showcase: an SBML page, chosen for the current display unit, is
 * loaded into a full-size scroll view to which most queries and input are forwarded.
 * setDisplayUnit resolves the page file through a fallback chain and loads it with the inherited
 * environment and template variables; the script file is resolved the same way. didAppear and
 * didDisappear pair up activation, slave-view attachment, data binding, reload scheduling and the
 * page's load or unload actions and scripts, all read from the page's top section.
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
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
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

public class ShowcaseEmptyView extends ShowcaseBaseView {
    /**
     * Created in initSubviews; every method below that forwards to it assumes that step has
     * already run.
     */
    private PapyrusSbmlScrollView mSbmlView;

    public ShowcaseEmptyView(Context context) {
        super(context);
    }

    public ShowcaseEmptyView(Context context, Rect bound) {
        super(context, bound);
    }

    public ShowcaseEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registering this view as delegate routes the page's callbacks here; release clears it
        // again.
        mSbmlView.setDelegate(this);      // for receiving delegate methods

        addView(mSbmlView);
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);

        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        // The environment and template variables are read after the superclass has stored the new
        // unit, so the owner's per-unit entries for this unit are included.
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // True only once a page has actually been loaded into the scroll view.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String path = getResourceLoader().getResourcePathWithName(scriptName);
        // The default script name is returned even when no such file exists, so a null path here
        // means no matching script and the superclass context is used instead.
        if (path != null) {
            loadScriptContentsOfFileWithHandler(path, new RunBlock() {
                @Override
                public void run(Object arg) {
                    BKScriptContext scriptContext = (BKScriptContext) arg;
                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated before slave views are attached and bindings requested, so owners
        // and the delegate see live objects; the load action and script run last.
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

        // Mirrors didAppear step by step, so each attachment, binding and scheduled reload made on
        // appearance is undone on disappearance.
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
    public void updateStatus() {
        super.updateStatus();

        mSbmlView.updateObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        // Form data known to the superclass wins; the page is asked only when the superclass
        // returns null.
        HashMap<String,Object> data = super.getFormDataForIdentifier(identifier);
        if (data != null) {
            return data;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both the superclass and the page must accept the form; the page is not consulted once
        // the superclass rejects it.
        if (!super.validateFormDataForIdentifier(identifier)) {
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
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // The page's views are appended to the list returned by the superclass, so superclass
        // matches come first in the result.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        ArrayList<PapyrusObjectView> slaveList = mSbmlView.getObjectViewsForGroup(group);
        objectViews.addAll(slaveList);

        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        ArrayList<PapyrusObjectView> slaveList = mSbmlView.getObjectViewsForOwner(owner);
        objectViews.addAll(slaveList);

        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Unlike the lookups above, the page is asked first here and the superclass only when the
        // page offers no screenshot view.
        PapyrusObjectView view = mSbmlView.getObjectViewForScreenshot();
        if (view != null) {
            return view;
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Input is offered to the page first, so its objects can consume a direction, key or back
        // press before the superclass sees it.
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

    protected void attachSlaveViews() {
        StoreBaseView view = getTopmostStoreView();
        // Objects whose view is null are skipped, and an empty owner string means the object stays
        // unattached.
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView) object.getView();
            if (slaveView != null) {
                // Assign owner if specified.
                if (object.getOwner().length() > 0) {
                    // The owner string is looked up among the topmost store view's objects; the
                    // special value self discards that result and uses this view's own
                    // ShowcaseObjectView owner instead.
                    PapyrusObjectView masterView = view.getObjectViewForIdentifier(object.getOwner());
                    if (object.getOwner().equals("self")) {
                        masterView = getOwner();
                    }
                    if (masterView != null) {
                        masterView.attachSlaveView(slaveView);
                    }
                }
            }
        }
    }

    /**
     * Resolves the master exactly as attachSlaveViews does, so each slave is detached from the
     * same view it was attached to; the two methods must stay in step.
     */
    protected void detachSlaveViews() {
        StoreBaseView view = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView) object.getView();
            if (slaveView != null) {
                // Detach from owner if specified.
                if (object.getOwner().length() > 0) {
                    PapyrusObjectView masterView = view.getObjectViewForIdentifier(object.getOwner());
                    if (object.getOwner().equals("self")) {
                        masterView = getOwner();
                    }
                    if (masterView != null) {
                        masterView.detachSlaveView(slaveView);
                    }
                }
            }
        }
    }

    protected void attachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // All values of the data-binding property are collected; nothing is requested when the
        // page has no top section or no delegate is set.
        ArrayList<String> bindingRefs = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (bindingRefs != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, bindingRefs);
        }
    }

    protected void detachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> bindingRefs = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (bindingRefs != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, bindingRefs);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String,Object> data) {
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

    /**
     * Actions and scripts
     */

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The action fires only when the page's top section names one; its parameters come from
        // params-when-loaded.
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            HashMap<String,Object> actionParams = (topSection != null) ? topSection.paramsForProperty("params-when-loaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
            // Entries of the nested params map are copied up to the top level, overwriting
            // same-named keys; for example params={id=7} makes id=7 readable directly. Values are
            // cast to String, so the nested map is expected to hold strings.
            HashMap<String,Object> innerParams = params.paramsForProperty("params");
            for (String name : innerParams.keySet()) {
                String value = (String) innerParams.get(name);
                params.setValueForProperty(name, value);
            }
            // The action itself runs after a delay of 10, while the post action and post script
            // below run at once, so they start before the delayed action fires.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    // didFireAction sends the action to the owner when the params say
                    // target=owner, otherwise to the superclass dispatch.
                    didFireAction(action, null, params);
                }
            });
            performPostActionForParams(params,null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            String formName = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            // A named form must validate before the script runs; with no form named the script
            // runs with null form data.
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = (formName != null) ? getFormDataForIdentifier(formName) : null;
                // The flag passed here is true for the loaded, touched and data-changed scripts
                // and false only for the unloaded one.
                performScript(script, formData, true);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            HashMap<String,Object> actionParams = (topSection != null) ? topSection.paramsForProperty("params-when-unloaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
            HashMap<String,Object> innerParams = params.paramsForProperty("params");
            for (String name : innerParams.keySet()) {
                String value = (String) innerParams.get(name);
                params.setValueForProperty(name, value);
            }
            // The action is copied to a final local so the delayed Runnable can capture it.
            final String finalAction = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalAction, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String formName = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = (formName != null) ? getFormDataForIdentifier(formName) : null;
                performScript(script, formData, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String identifier, HashMap<String,Object> data) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-data-changed") : null;
        if (action != null) {
            HashMap<String,Object> actionParams = (topSection != null) ? topSection.paramsForProperty("params-when-data-changed") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
            HashMap<String,Object> innerParams = params.paramsForProperty("params");
            for (String name : innerParams.keySet()) {
                String value = (String) innerParams.get(name);
                params.setValueForProperty(name, value);
            }
            // Changed data is copied after the nested params, so a data value overrides a
            // configured parameter of the same name; its values are cast to String as well.
            for (String name : data.keySet()) {
                String value = (String) data.get(name);
                params.setValueForProperty(name, value);
            }
            final String finalAction = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalAction, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String,Object> data) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-data-changed") : null;
        if (script != null) {
            String formName = (topSection != null) ? topSection.valueForProperty("form-when-data-changed") : null;
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = (formName != null) ? getFormDataForIdentifier(formName) : null;
                // The form data is copied into a new map so merging the changed data does not
                // modify the map the form lookup returned; data entries override form fields with
                // the same key.
                formData = new HashMap<String,Object>(NSDictionary.safeDictionary(formData));
                formData.putAll(data);
                // Unlike the other scripts, this one is run with the identifier of the binding
                // whose data changed.
                performScriptForIdentifier(script, identifier, formData, true);
            }
        }
    }

    /**
     * Same steps as the loaded action, using the when-touched properties; touchesEnded triggers it
     * on a single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            HashMap<String,Object> actionParams = (topSection != null) ? topSection.paramsForProperty("params-when-touched") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
            HashMap<String,Object> innerParams = params.paramsForProperty("params");
            for (String name : innerParams.keySet()) {
                String value = (String) innerParams.get(name);
                params.setValueForProperty(name, value);
            }
            final String finalAction = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(finalAction, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String formName = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = (formName != null) ? getFormDataForIdentifier(formName) : null;
                performScript(script, formData, true);
            }
        }
    }

    /**
     * Returns the first SBML name the resource loader can resolve, trying the display unit, then
     * the category, then the owner's name, and finally a fixed default that is returned without
     * checking.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = getResourceLoader();
        // The alternate name, when set, replaces the owner's name in every name-based candidate.
        String name = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        // Example: a unit with its own SBML and identifier u1 yields u1_empty.sbml when that file
        // resolves.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // identifier_empty.sbml of the display unit
            String sbmlName = String.format("%s_empty.sbml", displayUnit.getIdentifier());
            String path = loader.getResourcePathWithName(sbmlName);
            if (path != null) {
                return sbmlName;
            }
        }

        if (category != null) {
            if (category.hasOwnSbml()) {
                // identifier_empty.sbml of the category
                String sbmlName = String.format("%s_empty.sbml", category.getIdentifier());
                String path = loader.getResourcePathWithName(sbmlName);
                if (path != null) {
                    return sbmlName;
                }
            }
            // category_alternatename_empty.sbml
            String sbmlName = String.format("category_%s_empty.sbml", name);
            String path = loader.getResourcePathWithName(sbmlName);
            if (path != null) {
                return sbmlName;
            }
        }

        // showcase_alternatename_empty.sbml, showcase_default_empty.sbml
        String sbmlName = String.format("showcase_%s_empty.sbml", name);
        String path = loader.getResourcePathWithName(sbmlName);
        if (path != null) {
            return sbmlName;
        }

        // Reached when no earlier candidate resolves, for example showcase_sale_empty.sbml missing
        // for alternate name sale.
        return "showcase_default_empty.sbml";
    }

    /**
     * Same fallback chain as getSbmlNameForDisplayUnit with .js names; unit and category names are
     * tried only when hasOwnSbml is true, the same test used for pages.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = getResourceLoader();
        String name = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // identifier_empty.js of the display unit
            String scriptName = String.format("%s_empty.js", displayUnit.getIdentifier());
            String path = loader.getResourcePathWithName(scriptName);
            if (path != null) {
                return scriptName;
            }
        }

        if (category != null) {
            if (category.hasOwnSbml()) {
                // identifier_empty.js of the category
                String scriptName = String.format("%s_empty.js", category.getIdentifier());
                String path = loader.getResourcePathWithName(scriptName);
                if (path != null) {
                    return scriptName;
                }
            }
            // category_alternatename_empty.js
            String scriptName = String.format("category_%s_empty.js", name);
            String path = loader.getResourcePathWithName(scriptName);
            if (path != null) {
                return scriptName;
            }
        }

        // showcase_alternatename_empty.js, showcase_default_empty.js
        String scriptName = String.format("showcase_%s_empty.js", name);
        String path = loader.getResourcePathWithName(scriptName);
        if (path != null) {
            return scriptName;
        }

        return "showcase_default_empty.js";
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap triggers the touched action and script, and both run before the
        // superclass handles the event.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before release so the scroll view stops calling back into this
        // view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
