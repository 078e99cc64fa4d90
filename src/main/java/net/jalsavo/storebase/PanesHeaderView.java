/*
 * A header pane that hosts one SBML view filling its bounds and passes most queries, input and
 * lifecycle events on to it. setDisplayUnit picks an SBML file by falling back from a display-unit
 * file to an owner-name file to a default, then loads it with the pane's environment and template
 * variables. didAppear activates the loaded objects, hooks them to their owner views, asks the
 * delegate to attach data bindings and runs the top section's "when-loaded" action and script;
 * didDisappear undoes these steps. Top-section properties also drive actions and scripts on
 * unload, on bound-data change and on a single tap. mSbmlView is assigned only in initSubviews, so
 * every other method that reads it depends on that call having run first.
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
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PanesHeaderView extends PanesBaseView {

    /**
     * Holds the page content. Created in initSubviews and released in release; most overrides
     * below delegate to it.
     */
    private PapyrusSbmlView mSbmlView;

    public PanesHeaderView(Context context) { super(context); }
    public PanesHeaderView(Context context, Rect frame) { super(context, frame); }
    public PanesHeaderView(Context context, AttributeSet attrs) { super(context, attrs); }
    public PanesHeaderView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Starts at the pane's current bounds; the autoresizing mask below keeps it matched to the
        // pane's width and height afterwards.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this pane the SBML view's delegate. release clears this link before releasing the
        // view.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The pane adds no padding of its own, so its fitting size is exactly the SBML content's
        // fitting size.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);

        // Resolved through getSbmlNameForDisplayUnit; this call needs getOwner() to be non-null,
        // because that method reads the owner's names.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid exactly when the SBML view reports a non-null page.
        return mSbmlView.getPage() != null ? true : false;
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // Uses the same three-step name fallback as the SBML file. Even the final default name is
        // checked here, because the loader may return no path for it.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);

        // With a script path, the script is loaded and the handler receives the resulting context.
        // Without one, the superclass decides what context the handler gets.
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                public void run(Object cx) {
                    // The loader hands back an untyped object; it is cast to BKScriptContext
                    // before being passed on to the caller's handler.
                    BKScriptContext context = (BKScriptContext)cx;
                    handler.run(context);
                }}
            );
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated before slave views are attached and bindings are requested;
        // didDisappear runs the matching teardown steps in the same order.
        mSbmlView.activateObjects();
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        updateStatus();
        // Load actions and scripts run last, after the status refresh, so they see the pane with
        // its slave views and bindings already attached.
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        mSbmlView.deactivateObjects();
        // Resets the SBML view's background to transparent while it is hidden, matching the value
        // set in initSubviews.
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
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // Form data from the superclass wins. The SBML view is asked only when the superclass
        // returns null for this identifier.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(formIdentifier);

        if (formData != null) {
            return formData;
        }

        return mSbmlView.getFormDataForIdentifier(formIdentifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Both layers must pass. If the superclass rejects the form, the SBML view's validation is
        // skipped.
        if (!super.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }

        return mSbmlView.validateFormDataForIdentifier(formIdentifier);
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
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);

        // The superclass's list is extended in place and returned, so its views come first,
        // followed by the SBML view's views for the same group.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);

        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Priority is reversed here: the SBML view's screenshot target is preferred, and the
        // superclass is asked only when it has none.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();

        if (objectView != null) {
            return objectView;
        }

        return super.getObjectViewForScreenshot();
    }

    /**
     * For each loaded object that has a view and a non-empty owner string, the owner view is
     * looked up by that string in the topmost store view. The special owner "self" is replaced by
     * this pane's own owner. Example: owner "cart" attaches to whatever the topmost view returns
     * for "cart"; an owner that resolves to null is skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();

        for (PapyrusObject obj : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objView = (PapyrusObjectView) obj.getView();

            if (objView != null && obj.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(obj.getOwner());

                // The lookup above also runs for "self", but its result is discarded here in
                // favour of getOwner().
                if (obj.getOwner().equals("self")) {
                    ownerView = getOwner();
                }

                if (ownerView != null) {
                    ownerView.attachSlaveView(objView);
                }
            }
        }
    }

    /**
     * Mirrors attachSlaveViews with the same owner resolution, so each view is detached from the
     * owner it was attached to, provided the objects and the owner lookups still resolve the same
     * way.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();

        for (PapyrusObject obj : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objView = (PapyrusObjectView) obj.getView();

            if (objView != null && obj.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(obj.getOwner());

                if (obj.getOwner().equals("self")) {
                    ownerView = getOwner();
                }

                if (ownerView != null) {
                    ownerView.detachSlaveView(objView);
                }
            }
        }
    }

    /**
     * The top section's "data-binding" values go to the delegate as one list. Nothing is sent if
     * the section, the property or the delegate is missing.
     */
    protected void attachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> dataBindings = (topSection != null) ?
                topSection.valuesForProperty("data-binding") : null;

        if (dataBindings != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBindings);
        }
    }

    /**
     * Sends the same "data-binding" list as attachDataBinding so the delegate can match the detach
     * to the earlier attach.
     */
    protected void detachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> dataBindings = (topSection != null) ?
                topSection.valuesForProperty("data-binding") : null;

        if (dataBindings != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, dataBindings);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        // Called with changed bound data; the data-changed action runs first, then the
        // data-changed script, each gated by its own top-section property.
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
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
     * Builds params from "params-when-loaded", then copies each entry of the nested "params" map
     * in as a property value. Each value is cast to String, so these entries are expected to be
     * strings.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenLoaded = (topSection != null) ?
                topSection.valueForProperty("action-when-loaded") : null;

        if (actionWhenLoaded != null) {
            HashMap<String, Object> templateParams = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(templateParams);
            HashMap<String, Object> paramData = params.paramsForProperty("params");

            for (String key : paramData.keySet()) {
                params.setValueForProperty(key, (String)paramData.get(key));
            }

            // The action itself goes through BaseKit with a delay of 10, while the post action and
            // post script below are called right away rather than inside the delayed block.
            BaseKit.performBlockAfterDelay(10, new Runnable() { public void run() { didFireAction(actionWhenLoaded, null, params); }});
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs the "script-when-loaded" script only when no form is named or the named form validates;
     * the form's data, if any, is passed to the script.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = (topSection != null) ?
                topSection.valueForProperty("script-when-loaded") : null;

        if (scriptWhenLoaded != null) {
            String formWhenLoaded = (topSection != null) ?
                    topSection.valueForProperty("form-when-loaded") : null;

            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                // The final argument is true for the loaded and touched scripts and false for the
                // unloaded one.
                performScript(scriptWhenLoaded, formWhenLoaded != null ?
                        getFormDataForIdentifier(formWhenLoaded) : null, true);
            }
        }
    }

    /**
     * Same flow as performActionWhenLoaded, driven by "action-when-unloaded" and
     * "params-when-unloaded".
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenUnloaded = (topSection != null) ?
                topSection.valueForProperty("action-when-unloaded") : null;

        if (actionWhenUnloaded != null) {
            HashMap<String, Object> templateParams = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(templateParams);
            HashMap<String, Object> paramData = params.paramsForProperty("params");

            for (String key : paramData.keySet()) {
                params.setValueForProperty(key, (String)paramData.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() { public void run() { didFireAction(actionWhenUnloaded, null, params); }});
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same gating as performScriptWhenLoaded, using "script-when-unloaded" and
     * "form-when-unloaded".
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (topSection != null) ?
                topSection.valueForProperty("script-when-unloaded") : null;

        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = (topSection != null) ?
                    topSection.valueForProperty("form-when-unloaded") : null;

            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                performScript(scriptWhenUnloaded, formWhenUnloaded != null ?
                        getFormDataForIdentifier(formWhenUnloaded) : null, false);
            }
        }
    }

    /**
     * Same as the other action builders, except the changed data is also copied into the params.
     */
    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> data) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenDataChanged = (topSection != null) ?
                topSection.valueForProperty("action-when-data-changed") : null;

        if (actionWhenDataChanged != null) {
            HashMap<String, Object> templateParams = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(templateParams);
            HashMap<String, Object> paramData = params.paramsForProperty("params");

            for (String key : paramData.keySet()) {
                params.setValueForProperty(key, (String)paramData.get(key));
            }

            // The changed data is applied after the template params, so on a shared key the new
            // data value replaces the template value. These values are also cast to String.
            for (String key : data.keySet()) {
                params.setValueForProperty(key, (String)data.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() { public void run() { didFireAction(actionWhenDataChanged, null, params); }});
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Unlike the other script paths, this one merges the changed data into the form data and
     * passes the identifier through to the script.
     */
    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> data) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenDataChanged = (topSection != null) ?
                topSection.valueForProperty("script-when-data-changed") : null;

        if (scriptWhenDataChanged != null) {
            String formWhenDataChanged = (topSection != null) ?
                    topSection.valueForProperty("form-when-data-changed") : null;

            if (formWhenDataChanged == null || validateFormDataForIdentifier(formWhenDataChanged)) {
                HashMap<String, Object> formData = (formWhenDataChanged != null) ?
                        getFormDataForIdentifier(formWhenDataChanged) : null;
                // Copies the form data, treating null as empty, so the merge below never writes
                // into the map returned by getFormDataForIdentifier.
                HashMap<String, Object> result = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));

                // Changed data overrides form fields on a shared key. Example: form {name: "a",
                // qty: "1"} plus data {qty: "2"} gives {name: "a", qty: "2"}.
                result.putAll(data);
                performScriptForIdentifier(scriptWhenDataChanged, identifier, result, true);
            }
        }
    }

    /**
     * Touch counterpart of the other action builders, driven by "action-when-touched" and
     * "params-when-touched"; called from touchesEnded on a single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenTouched = (topSection != null) ?
                topSection.valueForProperty("action-when-touched") : null;

        if (actionWhenTouched != null) {
            HashMap<String, Object> templateParams = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(templateParams);
            HashMap<String, Object> paramData = params.paramsForProperty("params");

            for (String key : paramData.keySet()) {
                params.setValueForProperty(key, (String)paramData.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() { public void run() { didFireAction(actionWhenTouched, null, params); }});
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Touch counterpart of performScriptWhenLoaded, gated by "form-when-touched".
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = (topSection != null) ?
                topSection.valueForProperty("script-when-touched") : null;

        if (scriptWhenTouched != null) {
            String formWhenTouched = (topSection != null) ?
                    topSection.valueForProperty("form-when-touched") : null;

            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                performScript(scriptWhenTouched, formWhenTouched != null ?
                        getFormDataForIdentifier(formWhenTouched) : null, true);
            }
        }
    }

    /**
     * Picks the first SBML name that the loader can resolve. Example: a display unit "promo" with
     * its own SBML gives "promo_header.sbml" if that file exists; otherwise an owner alternate
     * name "shop" gives "panes_shop_header.sbml"; otherwise "panes_default_header.sbml" is
     * returned without a check.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = getResourceLoader();

        // The owner's alternate name takes precedence; its plain name is used only when the
        // alternate name is null.
        String alternateName = getOwner().getAlternateName() != null ?
                getOwner().getAlternateName() : getOwner().getName();

        // A null display unit, or one without its own SBML, skips straight to the owner-name step.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_header.sbml", displayUnit.getIdentifier());

            if (loader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        String sbmlName = String.format("panes_%s_header.sbml", alternateName);

        if (loader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        return "panes_default_header.sbml";
    }

    /**
     * Same fallback as getSbmlNameForDisplayUnit with ".js" names; the default is returned
     * unchecked, and loadScriptContextWithHandler checks its path afterwards.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = getResourceLoader();

        String alternateName = getOwner().getAlternateName() != null ?
                getOwner().getAlternateName() : getOwner().getName();

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_header.js", displayUnit.getIdentifier());

            if (loader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        String scriptName = String.format("panes_%s_header.js", alternateName);

        if (loader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        return "panes_default_header.js";
    }

    @Override
    public void touchesEnded(MotionEvent ev) {
        // Only a single tap fires the touched action and script; the superclass still receives
        // every touch end, including non-taps.
        if (isSingleTapUp(ev)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(ev);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The SBML view gets the first chance at each direction or key event, and the superclass
        // sees it only if the SBML view does not consume it; the key and back handlers below
        // follow the same pattern.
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

    @Override
    public void release() {
        // The delegate link is cleared before the SBML view is released, so the pane is no longer
        // the view's delegate once the view is released.
        super.release();

        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
