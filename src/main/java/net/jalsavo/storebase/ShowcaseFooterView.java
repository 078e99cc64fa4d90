/*
 * Embeds one PapyrusSbmlView as a footer and hands most work to it. setDisplayUnit loads an SBML
 * file picked by display unit, category and showcase name. didAppear activates the page's objects,
 * attaches slave views and data binding, then fires the top section's when-loaded action and
 * script. didDisappear undoes these steps and fires the when-unloaded ones. Form and object-view
 * lookups ask the superclass first and fall back to the SBML view, while input events go to the
 * SBML view first. The template variables and environment both carry the owner's cell count as
 * CELL_COUNT.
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

public class ShowcaseFooterView extends ShowcaseBaseView {

    /**
     * The embedded view that holds the loaded SBML page. It is created in initSubviews and
     * released in release, and nearly every override reads it, so no override may run before
     * initSubviews.
     */
    private PapyrusSbmlView mSbmlView;

    public ShowcaseFooterView(Context context) {
        super(context);
    }

    public ShowcaseFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShowcaseFooterView(Context context, Rect frame) {
        super(context, frame);
    }

    //***** BASEKIT.UIVIEW ****************************************************************************

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Transparent, so the footer paints nothing of its own behind the SBML content.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Starts at the footer's current bounds, and the flexible-size mask below keeps it matched
        // to the footer when the footer is resized.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this footer the receiver of the SBML view's callbacks; release clears it again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The footer's fitted size is whatever the loaded SBML content asks for, so the result
        // depends on setDisplayUnit having loaded a page.
        return mSbmlView.getSizeThatFits();
    }

    //***** SHOWCASE.SHOWCASEVIEW.VIEW ****************************************************************

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // The name comes from the fallback chain in getSbmlNameForDisplayUnit. Both maps passed to
        // the loader include CELL_COUNT, so the markup can read the owner's cell count.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid exactly when the SBML view holds a page.
        return mSbmlView.getPage() != null;
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // getScriptNameForDisplayUnit always returns a name, because the default name is its last
        // resort. The resource loader may still find no file for it, and then the superclass's own
        // script-context loading is used instead.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object object) {
                    // The loader hands back a plain Object, which is cast to BKScriptContext
                    // before it reaches the caller's handler.
                    BKScriptContext context = (BKScriptContext)object;
                    handler.run(context);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // The order is: activate objects, attach slave views, bind data, schedule subview reloads,
        // update status, then fire the loaded action before the loaded script. didDisappear runs
        // the matching teardown steps.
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

        // Mirrors didAppear: objects are deactivated and slave views and bindings detached before
        // the unloaded action and script fire.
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
        // Suspend and resume are simply forwarded so the page's objects pause and restart with the
        // footer.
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
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> templateVariables = super.getTemplateVariables();
        // The owner's cell count as text; an owner with 12 cells gives CELL_COUNT "12". The
        // superclass result is used directly, so it must be a mutable map that is not null.
        templateVariables.put("CELL_COUNT", NSString.getStringWithInteger(getOwner().getNumberOfCells()));
        return templateVariables;
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();

        // The superclass may return null here, so a fresh map is made and CELL_COUNT is always
        // present in the result.
        if (environment == null) {
            environment = new HashMap<>();
        }
        environment.put("CELL_COUNT", NSString.getStringWithInteger(getOwner().getNumberOfCells()));

        return environment;
    }

    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String formIdentifier) {
        // Superclass form data takes precedence; the SBML view is asked only when the superclass
        // returns null.
        HashMap<String,Object> formData = super.getFormDataForIdentifier(formIdentifier);
        if (formData != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(formIdentifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Both levels must accept the form. A superclass rejection returns false without asking
        // the SBML view.
        if (! super.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(formIdentifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(objectIdentifier);
        if (objectView != null) {
            return objectView;
        }
        return mSbmlView.getObjectViewForIdentifier(objectIdentifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String objectGroup) {
        // The result is the superclass's views followed by the SBML view's. This relies on the
        // superclass returning a mutable list that is not null.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(objectGroup);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(objectGroup));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String objectOwner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(objectOwner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(objectOwner));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // The precedence is reversed here: the SBML page's screenshot view wins, and the
        // superclass is used only when the page offers none.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }
        return super.getObjectViewForScreenshot();
    }

    //***** SHOWCASE.SHOWCASEVIEW.VIEW.INPUTELEMENT ***************************************************

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Direction, key and back handlers all give the SBML view first chance and pass to the
        // superclass only when the event was not consumed.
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

    //***** SLAVE VIEW ********************************************************************************

    protected void attachSlaveViews() {
        // Each object on the page that has a view and a non-empty owner is attached as a slave of
        // its owner's view. The owner view is found by identifier through the topmost store view,
        // or is this footer's owner when the owner string is "self".
        StoreBaseView topmostStoreView = getTopmostStoreView();
        // safeArray lets a page with no object list run zero iterations.
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                // The lookup runs even for "self", but its result is then replaced by getOwner().
                PapyrusObjectView ancestorView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    ancestorView = getOwner();
                }
                // An owner identifier that matches no view is skipped without error.
                if (ancestorView != null) {
                    ancestorView.attachSlaveView(objectView);
                }
            }
        }
    }

    protected void detachSlaveViews() {
        // This uses the same resolution as attachSlaveViews, so each slave is detached from the
        // same ancestor it was attached to.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ancestorView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    ancestorView = getOwner();
                }
                if (ancestorView != null) {
                    ancestorView.detachSlaveView(objectView);
                }
            }
        }
    }

    //***** DATA BINDING ******************************************************************************

    protected void attachDataBinding() {
        // The top section's "data-binding" values are the binding targets. Nothing is requested
        // when there is no top section, no such values, or no delegate.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> bindingTargets = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (bindingTargets != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, bindingTargets);
        }
    }

    protected void detachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> bindingTargets = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (bindingTargets != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, bindingTargets);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String,Object> data) {
        // A binding change fires the data-changed action first, then the data-changed script.
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
    }

    //***** KEYBOARD **********************************************************************************

    @Override
    public void applyKeyboardHeight(float height) {
        mSbmlView.applyKeyboardHeight(height);
    }

    @Override
    public void resignKeyboardHeight() {
        mSbmlView.resignKeyboardHeight();
    }

    //***** EVENT *************************************************************************************

    protected void performActionWhenLoaded() {
        // The action name comes from "action-when-loaded" and its parameters from
        // "params-when-loaded"; without an action nothing happens.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded", null) : null;
        if (action != null) {
            HashMap<String, Object> paramsDef = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDef);

            // Default Parameters
            HashMap<String, Object> reserverdParams = params.paramsForProperty("params");
            // Entries of the nested "params" property are copied up as top-level values. Each
            // value is cast to String, so those entries must be strings.
            for (String key : reserverdParams.keySet()) {
                String value = (String)reserverdParams.get(key);
                params.setValueForProperty(key, value);
            }

            // Do Action
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            // Post Actions
            performPostActionForParams(params, null);

            // Post Script
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The script runs only when "script-when-loaded" is set. If "form-when-loaded" names a
        // form, that form must validate and its data is passed along; otherwise null form data is
        // passed.
        String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded", null) : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded", null) : null;
            if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap<String,Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                // Loaded and touched scripts pass true here, and unloaded scripts pass false.
                performScript(script, formData, true);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same steps as performActionWhenLoaded, but reading the "action-when-unloaded" and
        // "params-when-unloaded" properties.
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded", null) : null;
        if (action != null) {
            HashMap<String, Object> paramsDef = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDef);

            // Default Parameters
            HashMap<String, Object> reserverdParams = params.paramsForProperty("params");
            for (String key : reserverdParams.keySet()) {
                String value = (String)reserverdParams.get(key);
                params.setValueForProperty(key, value);
            }

            // Do Action
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            // Post Action
            performPostActionForParams(params, null);

            // Post Script
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same gate as the loaded script, reading "script-when-unloaded" and "form-when-unloaded".
        String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded", null) : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded", null) : null;
            if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap<String,Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(script, formData, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String identifier, HashMap<String,Object> data) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same as the loaded action, except that the incoming binding data is layered on after the
        // defaults.
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-data-changed", null) : null;
        if (action != null) {
            HashMap<String, Object> paramsDef = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDef);

            // Default Parameters
            HashMap<String, Object> reserverdParams = params.paramsForProperty("params");
            for (String key : reserverdParams.keySet()) {
                String value = (String)reserverdParams.get(key);
                params.setValueForProperty(key, value);
            }

            // Update Parameters
            for (String key : data.keySet()) {
                String value = (String)data.get(key);
                params.setValueForProperty(key, value);
            }

            // Do Action
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {

                    didFireAction(action, null, params);
                }
            });

            // Post Action
            performPostActionForParams(params, null);

            // Post Script
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String,Object> data) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Reads "script-when-data-changed" and validates "form-when-data-changed" first when it is
        // set.
        String script = (topSection != null) ? topSection.valueForProperty("script-when-data-changed", null) : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-data-changed", null) : null;
            if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap<String,Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                // Form data forms the base and the binding data is put on top, so the binding
                // value wins on a shared key. safeDictionary lets null form data start an empty
                // map.
                HashMap<String,Object> params = new HashMap<>(NSDictionary.safeDictionary(formData));
                params.putAll(data);
                // Unlike the other script paths, this passes the binding identifier through
                // performScriptForIdentifier.
                performScriptForIdentifier(script, identifier, params, true);
            }
        }
    }

    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Reached only from touchesEnded on a single tap. It reads "action-when-touched" and
        // "params-when-touched".
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-touched", null) : null;
        if (action != null) {
            HashMap<String, Object> paramsDef = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDef);

            // Default Parameters
            HashMap<String, Object> reserverdParams = params.paramsForProperty("params");
            for (String key : reserverdParams.keySet()) {
                String value = (String)reserverdParams.get(key);
                params.setValueForProperty(key, value);
            }

            // Do Action
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            // Post Action
            performPostActionForParams(params, null);

            // Post Script
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Reads "script-when-touched", with an optional "form-when-touched" that must validate
        // first.
        String script = (topSection != null) ? topSection.valueForProperty("script-when-touched", null) : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched", null) : null;
            if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap<String,Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(script, formData, true);
            }
        }
    }

    //***** PRIVATE ***********************************************************************************

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // The name is found by a fallback chain: the display unit's own file, the category's own
        // file, the category file keyed by showcase name, the showcase file, then the default. The
        // showcase name is the owner's alternate name when set, otherwise its plain name. For
        // example, unit "u7" with its own SBML gives "u7_footer.sbml" if that resource exists.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String showcaseName = (getOwner().getAlternateName() != null)
                ? getOwner().getAlternateName()
                : getOwner().getName();
        DisplayUnit categoryUnit = getOwner().getCategory();

        // SBML of DisplayUnit
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // Tried only when the unit reports its own SBML, and returned only when the resource
            // loader can find the file.
            String sbmlName = String.format("%s_footer.sbml", displayUnit.getIdentifier());
            String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
            if (sbmlPath != null) {
                return sbmlName;
            }
        }

        // SBML of Category
        if (categoryUnit != null) {
            if (categoryUnit.hasOwnSbml()) {
                String sbmlName = String.format("%s_footer.sbml", categoryUnit.getIdentifier());
                String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
                if (sbmlPath != null) {
                    return sbmlName;
                }
            }

            // This step is tried only when the owner has a category, yet it uses the showcase name
            // and not the category identifier, e.g. "category_new_footer.sbml".
            String sbmlName = String.format("category_%s_footer.sbml", showcaseName);
            String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
            if (sbmlPath != null) {
                return sbmlName;
            }
        }

        // SBML of Showcase
        String sbmlName = String.format("showcase_%s_footer.sbml", showcaseName);
        String sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
        if (sbmlPath != null) {
            return sbmlName;
        }

        // DEFAULT SBML
        return "showcase_default_footer.sbml";
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        // Walks the same fallback chain as getSbmlNameForDisplayUnit but with ".js" names.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String showcaseName = (getOwner().getAlternateName() != null)
                ? getOwner().getAlternateName()
                : getOwner().getName();
        DisplayUnit categoryUnit = getOwner().getCategory();

        // Script of DisplayUnit
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // The gate is still hasOwnSbml, so a unit without its own SBML never gets its own
            // script from this step.
            String scriptName = String.format("%s_footer.js", displayUnit.getIdentifier());
            String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
            if (scriptPath != null) {
                return scriptName;
            }
        }

        // Script of Category
        if (categoryUnit != null) {
            if (categoryUnit.hasOwnSbml()) {
                String scriptName = String.format("%s_footer.js", categoryUnit.getIdentifier());
                String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
                if (scriptPath != null) {
                    return scriptName;
                }
            }

            String scriptName = String.format("category_%s_footer.js", showcaseName);
            String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
            if (scriptPath != null) {
                return scriptName;
            }
        }

        // Script of Showcase
        String scriptName = String.format("showcase_%s_footer.js", showcaseName);
        String scriptPath = resourceLoader.getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return scriptName;
        }

        // DEFAULT SCRIPT
        return "showcase_default_footer.js";
    }

    //***** Responder *********************************************************************************

    @Override
    public void touchesEnded(MotionEvent event) {
        // Do Action
        if (isSingleTapUp(event)) {
            // A single tap fires the touched action, then the touched script, before the
            // superclass sees the event.
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    //***** MEMORY MANAGEMENT *************************************************************************

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before the SBML view is released, so the released view keeps no
        // callback path back into this footer.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
