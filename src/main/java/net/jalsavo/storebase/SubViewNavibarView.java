/*
 * A navigation bar view that shows an SBML layout chosen by a subview name and optional type,
 * drawn by a transparent child PapyrusSbmlView. It passes lifecycle, object lookups, keyboard,
 * direction and back events to that child, using the base class when the child finds nothing or
 * does not handle the event. setSubView builds a display unit, stores the subview and type, picks
 * the most specific navibar SBML file that exists and loads it with an environment and template
 * variables that carry the subview name. didAppear activates the SBML objects, attaches them to
 * owner views found in the topmost store view, asks the delegate to attach data bindings and runs
 * the top section's loaded action and script; didDisappear undoes the activation, attachment and
 * binding. initSubviews must run before setSubView or any other method that uses mSbmlView.
 */
package net.jalsavo.storebase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusButton;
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

public class SubViewNavibarView extends StoreNavibarBaseView {

    /**
     * Created in initSubviews and cleared of its delegate in release; every SBML object this view
     * reports or activates comes from here.
     */
    protected PapyrusSbmlView mSbmlView;

    /**
     * Subview identifier and type from the last setSubView call. The SBML, script and template
     * lookups read these fields rather than the display unit, and reloadData passes them back to
     * setSubView.
     */
    private String mSubView;
    private String mType;

    public SubViewNavibarView(Context context) {
        super(context);
    }

    public SubViewNavibarView(Context context, Rect elementFrame) {
        super(context, elementFrame);
    }

    public SubViewNavibarView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public SubViewNavibarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Transparent, so whatever lies beneath shows through wherever the SBML content leaves the
        // bar empty.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The child starts at this view's current bounds, and the flexible size mask lets it
        // follow later size changes.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registers this view for the child's callbacks; release sets the delegate back to null.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
    }

    public void setSubView(String subView, String type) {
        // The catalog is always looked up under the fixed "MainApp" identifier, and the display
        // unit gets an empty data map.
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = new DisplayUnit("__SUBVIEW__", "subview", subView, new HashMap<String, Object>());
        setDisplayUnit(displayUnit, catalog);

        mSubView = subView;
        mType = type;

        // Must come after the field assignments above, because getSbmlNameForDisplayUnit picks the
        // file from mSubView and mType, not from its argument.
        String sbml = getSbmlNameForDisplayUnit(displayUnit);
        // getEnvironment and getTemplateVariables both add a "SUBVIEW" entry when a subview is
        // set, so the layout can refer to it.
        mSbmlView.loadContentsOfFileNamed(sbml, getEnvironment(), getTemplateVariables());
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // The script name always comes back non-null, but its resource path may not exist, even
        // for the default "subview_navibar.js"; in that case the base class loads the script
        // context.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String script = getResourceLoader().getResourcePathWithName(scriptName);

        if (script != null) {
            loadScriptContentsOfFileWithHandler(
                    script,
                    new RunBlock() {
                @Override
                public void run(Object object) {
                    // The loaded object is cast to a script context and handed unchanged to the
                    // caller's handler.
                    BKScriptContext scriptContext = (BKScriptContext) object;
                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    /**
     * Returns the inherited mBackButtons list itself, so callers that change it change this view's
     * list.
     */
    public ArrayList<PapyrusButton> getBackButtons() {
        return mBackButtons;
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated before slave views are attached and before the loaded action and
        // script run.
        mSbmlView.activateObjects();

        attachSlaveViews();
        attachDataBinding();

        // updateStatus, overridden below, also refreshes the SBML objects after the base status
        // update.
        scheduleToReloadSubviews();
        updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // Undoes didAppear in the same order: deactivate, detach slave views, detach bindings,
        // then stop any scheduled subview reload.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);

        detachSlaveViews();
        detachDataBinding();

        cancelReloadingSubviews();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // Suspend and resume only pause and restart the child's objects; attachments and bindings
        // stay in place.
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
    public void reloadData() {
        // A full teardown and rebuild with the same subview and type, so the loaded action and
        // script run again. If setSubView was never called, both fields are null and the name
        // lookups fall back to the plain "subview_navibar" files.
        didDisappear();
        setSubView(mSubView, mType);
        didAppear();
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
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // An SBML object with a matching identifier wins; the base class is asked only when the
        // child has none.
        PapyrusObject object = mSbmlView.getObjectForIdentifier(identifier);
        if (object != null) {
            return (PapyrusObjectView) object.getView();
        } else {
            return super.getObjectViewForIdentifier(identifier);
        }
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupIdentifier) {
        // The base class results come first and the SBML views are appended to that same list, so
        // the list super returns is changed in place.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupIdentifier);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupIdentifier));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdentifier) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerIdentifier);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerIdentifier));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // The child's screenshot view is preferred; a null result falls through to the base class.
        PapyrusObjectView screenshotView = mSbmlView.getObjectViewForScreenshot();
        if (screenshotView != null) {
            return screenshotView;
        }

        return super.getObjectViewForScreenshot();
    }

    /**
     * For each SBML object with a view and a non-empty owner identifier, the owner is looked up
     * from the topmost store view, so an owner anywhere in that hierarchy can receive the slave
     * view. getOwner must not return null here, because length() is called on it directly.
     */
    protected void attachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();

        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                String ownerIdentifier = object.getOwner();
                if (ownerIdentifier.length() > 0) {
                    PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(ownerIdentifier);
                    if (ownerView != null) {
                        ownerView.attachSlaveView(objectView);
                    }
                }
            }
        }
    }

    /**
     * Walks the same objects with the same lookup as attachSlaveViews, so a detach only reaches
     * owners that can still be found from the topmost store view.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();

        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                String ownerIdentifier = object.getOwner();
                if (ownerIdentifier.length() > 0) {
                    PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(ownerIdentifier);
                    if (ownerView != null) {
                        ownerView.detachSlaveView(objectView);
                    }
                }
            }
        }
    }

    /**
     * Every "data-binding" value of the top section goes to the delegate at once. Nothing is sent
     * when there is no top section, no values or no delegate, and binding changes come back
     * through didChangeBindingDataForIdentifier.
     */
    protected void attachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> bindingIdentifiers = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (bindingIdentifiers != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, bindingIdentifiers);
        }
    }

    protected void detachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> bindingIdentifiers = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (bindingIdentifiers != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, bindingIdentifiers);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(final String identifier, final HashMap<String, Object> params) {
        // The configured action runs first, then the configured script, both with the same binding
        // parameters.
        performActionWhenDataChanged(identifier, params);
        performScriptWhenDataChanged(identifier, params);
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
     * Each entry of the nested "params" map is copied to a top-level property; for example
     * {"params": {"id": "42"}} makes "id" readable as "42". Values are cast to String, so a value
     * of another type throws ClassCastException. The action is scheduled after a delay of 10,
     * while the post action and post script are called right away without waiting for it.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenLoaded = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;

        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);

            for (HashMap.Entry<String, Object> entry : params.paramsForProperty("params").entrySet()) {
                String key = entry.getKey();
                String value = (String) entry.getValue();
                params.setValueForProperty(key, value);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() { didFireAction(actionWhenLoaded, null, params); }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    @SuppressLint("DefaultLocale")
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (scriptWhenLoaded != null) {
            String formWhenLoaded = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                HashMap<String, Object> form = (formWhenLoaded != null) ? getFormDataForIdentifier(formWhenLoaded) : null;
                performScript(scriptWhenLoaded, form, true);
            }
        }
    }

    /**
     * Follows the same steps as performActionWhenLoaded, using the unloaded properties of the top
     * section.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenUnloaded = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;

        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);

            for (HashMap.Entry<String, Object> entry : params.paramsForProperty("params").entrySet()) {
                String key = entry.getKey();
                String value = (String) entry.getValue();
                params.setValueForProperty(key, value);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() { didFireAction(actionWhenUnloaded, null, params); }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    @SuppressLint("DefaultLocale")
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                HashMap<String, Object> form = (formWhenUnloaded != null) ? getFormDataForIdentifier(formWhenUnloaded) : null;
                performScript(scriptWhenUnloaded, form, false);
            }
        }
    }

    /**
     * The nested "params" entries are applied first and the incoming binding parameters after
     * them, so the binding value wins on a shared key: nested {"mode": "a"} with incoming {"mode":
     * "b"} leaves "b". Incoming values are cast to String like the nested ones.
     */
    protected void performActionWhenDataChanged(final String bindingIdentifier, final HashMap<String, Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionDataChanged = (topSection != null) ? topSection.valueForProperty("action-when-data-changed") : null;

        if (actionDataChanged != null) {
            HashMap<String, Object> paramsDataChanged = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(paramsDataChanged);

            for (HashMap.Entry<String, Object> entry : dataActionParams.paramsForProperty("params").entrySet()) {
                String key = entry.getKey();
                String value = (String) entry.getValue();
                dataActionParams.setValueForProperty(key, value);
            }
            for (HashMap.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = (String) entry.getValue();
                dataActionParams.setValueForProperty(key, value);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() { didFireAction(actionDataChanged, null, dataActionParams); }
            });
            performPostActionForParams(dataActionParams, null);
            performPostScriptForParams(dataActionParams);
        }
    }

    @SuppressLint("DefaultLocale")
    protected void performScriptWhenDataChanged(String bindingIdentifier, final HashMap<String, Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptDataChanged = (topSection != null) ? topSection.valueForProperty("script-when-data-changed") : null;
        if (scriptDataChanged != null) {
            String formDataChanged = (topSection != null) ? topSection.valueForProperty("form-when-data-changed") : null;
            if (formDataChanged == null || validateFormDataForIdentifier(formDataChanged)) {
                HashMap<String, Object> formData = (formDataChanged != null) ? getFormDataForIdentifier(formDataChanged) : null;
                formData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
                formData.putAll(params);
                performScriptForIdentifier(scriptDataChanged, bindingIdentifier, formData, true);
            }
        }
    }

    /**
     * Called only from touchesEnded on a single tap; it uses the same steps as the loaded action
     * with the touched properties.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenTouched = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;

        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

            for (HashMap.Entry<String, Object> entry : params.paramsForProperty("params").entrySet()) {
                String key = entry.getKey();
                String value = (String) entry.getValue();
                params.setValueForProperty(key, value);
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() { didFireAction(actionWhenTouched, null, params); }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    @SuppressLint("DefaultLocale")
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (scriptWhenTouched != null) {
            String formWhenTouched = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                HashMap<String, Object> form = (formWhenTouched != null) ? getFormDataForIdentifier(formWhenTouched) : null;
                performScript(scriptWhenTouched, form, true);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbml;

        if (mType != null) {
            if (mSubView != null) {
                sbml = String.format("%s_%s_navibar.sbml", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(sbml) != null) {
                    return sbml;
                }
            }

            sbml = String.format("subview_%s_navibar.sbml", mType);
            if (resourceLoader.getResourcePathWithName(sbml) != null) {
                return sbml;
            }
        }

        if (mSubView != null) {
            sbml = String.format("%s_navibar.sbml", mSubView);
            if (resourceLoader.getResourcePathWithName(sbml) != null) {
                return sbml;
            }
        }

        return "subview_navibar.sbml";
    }

    @SuppressLint("DefaultLocale")
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String script;

        if (mType != null) {
            if (mSubView != null) {
                script = String.format("%s_%s_navibar.js", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(script) != null) {
                    return script;
                }
            }

            script = String.format("subview_%s_navibar.js", mType);
            if (resourceLoader.getResourcePathWithName(script) != null) {
                return script;
            }
        }

        if (mSubView != null) {
            script = String.format("%s_navibar.js", mSubView);
            if (resourceLoader.getResourcePathWithName(script) != null) {
                return script;
            }
        }

        return "subview_navibar.js";
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // The auxiliary display unit's data is merged first and "SUBVIEW" is put afterwards, so it
        // replaces any SUBVIEW entry that came from that data.
        HashMap<String, String> variables = super.getTemplateVariables();

        StoreCatalog catalog = getCatalog();
        DisplayUnit auxiliary = getAuxiliaryForSubViewOfCatalog(catalog, mSubView);
        if (auxiliary != null) {
            variables.putAll(NSDictionary.toVariables(auxiliary.getDataDict()));
        }

        if (mSubView != null) {
            variables.put("SUBVIEW", mSubView);
        }

        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // A null map from the base class is replaced with a new one, so the "SUBVIEW" entry can
        // always be added.
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null)
            environment = new HashMap<String, String>();

        if (mSubView != null) {
            environment.put("SUBVIEW", mSubView);
        }

        return environment;
    }

    /**
     * Returns null without asking the catalog when no subview is set.
     */
    protected DisplayUnit getAuxiliaryForSubViewOfCatalog(StoreCatalog catalog, String subViewIdentifier) {
        if (subViewIdentifier != null) {
            return catalog.getDisplayUnitForSubView(subViewIdentifier);
        }

        return null;
    }

    @Override
    public void touchesEnded(MotionEvent ev) {
        // Only a single tap fires the touched action and script, and the base class handles every
        // touch end after that.
        if (isSingleTapUp(ev)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(ev);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The SBML content gets the event first; a true result stops it from reaching the base
        // class. The key and back handlers below follow the same order.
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
        // The delegate is cleared before the child is released, so the child cannot call back into
        // this view during or after its release.
        super.release();

        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
