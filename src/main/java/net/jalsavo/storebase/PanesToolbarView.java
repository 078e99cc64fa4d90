/*
 * A toolbar pane that hosts one SBML view filling its bounds. It loads layout and script files
 * chosen from the display unit and the owner's name, and passes most lifecycle, lookup, form,
 * keyboard and input calls to that view. On appearing it activates the page's objects, links slave
 * views to their masters, requests data binding, then runs the top section's "when loaded" action
 * and script; disappearing undoes these steps in the same order. Every action and script hook is
 * read from properties of the SBML page's top section, so a page without those properties triggers
 * nothing.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PanesToolbarView extends PanesBaseView {

    private BKTileView mNavibarView;
    /**
     * Created in initSubviews, so every method that forwards to it relies on initSubviews having
     * run first; it holds the loaded SBML page and its objects.
     */
    private PapyrusSbmlView mSbmlView;

    public PanesToolbarView(Context context) {
        super(context);
    }

    public PanesToolbarView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The pane paints nothing itself, so only the SBML page's own drawing is visible.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        // The base subviews are built first, and addView below then places the SBML view after
        // them in child order, so it draws above them.
        super.initSubviews();

        // SBML View.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // Flexible width and height.
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Routes the SBML view's callbacks to this pane; release clears it again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The toolbar's preferred size comes entirely from the loaded SBML content, not from the
        // base class.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);
        // Uses the fallback chain in getSbmlNameForDisplayUnit, which always yields a name even
        // when only the default file name remains.
        String filename = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(filename, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the SBML view holds a page; before a load, or when
        // none was produced, this is false.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    public void attachNavibarView(BKTileView navibarView) {
        mNavibarView = navibarView;
        // Index 0 makes the navibar the first child of the SBML view, so it is drawn beneath the
        // page's other children.
        mSbmlView.addView(navibarView, 0);
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // The name is never null, but the resource path can be, because the default name is
        // returned without checking that the file exists.
        String filename = getScriptNameForDisplayUnit(getDisplayUnit());
        String path = getResourceLoader().getResourcePathWithName(filename);
        if (path != null) {
            loadScriptContentsOfFileWithHandler(path, new RunBlock() {
                @Override
                public void run(Object param) {
                    // The result is cast to BKScriptContext before it reaches the caller's
                    // handler, so a result of another type would throw here.
                    BKScriptContext context = (BKScriptContext)param;
                    handler.run(context);
                }
            });
        } else {
            // Without a toolbar script resource, the base class supplies the script context.
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated before slave views are linked and binding is requested;
        // updateStatus refreshes them before the loaded action and script run last.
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
        // Mirrors didAppear: objects are deactivated, links and bindings removed, pending reloads
        // cancelled, then the unloaded action and script run.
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
        // The base class takes precedence; the SBML view is asked only when the base finds no form
        // under this identifier.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }

        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both must pass: the SBML view is not asked when the base validation fails.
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
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> arrayList = super.getObjectViewsForGroup(groupName);
        // Base results come first, then the SBML view's; this adds to the list the base returns,
        // so that list must be non-null and mutable.
        arrayList.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return arrayList;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerValue) {
        ArrayList<PapyrusObjectView> arrayList = super.getObjectViewsForOwner(ownerValue);
        arrayList.addAll(mSbmlView.getObjectViewsForOwner(ownerValue));
        return arrayList;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // The opposite precedence to the other lookups: the SBML view's screenshot view wins, and
        // the base is used only when it returns null.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }
        return super.getObjectViewForScreenshot();
    }

    /**
     * Links each SBML object's view to its master as a slave view. Objects without a view or with
     * an empty owner are skipped. The owner is looked up by identifier through the topmost store
     * view, but the owner "self" maps to this pane's own owner. For example, an object with owner
     * "self" attaches to getOwner(), whatever the lookup returned.
     */
    protected void attachSlaveViews() {
        StoreBaseView storeView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = NSArray.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView == null) {
                continue;
            }

            if (object.getOwner().length() > 0) {
                PapyrusObjectView masterView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    masterView = getOwner();
                }
                if (masterView != null) {
                    masterView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * The exact counterpart of attachSlaveViews: it resolves masters the same way and detaches
     * instead, so the pairing holds only if the page's objects are unchanged between the two
     * calls.
     */
    protected void detachSlaveViews() {
        StoreBaseView storeView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = NSArray.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView == null) {
                continue;
            }

            if (object.getOwner().length() > 0) {
                PapyrusObjectView masterView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    masterView = getOwner();
                }
                if (masterView != null) {
                    masterView.detachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Passes every value of the top section's "data-binding" property to the delegate; nothing
     * happens without a top section, without that property, or without a delegate.
     */
    protected void attachDataBinding() {
        ArrayList<String> names = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            names = topSection.valuesForProperty("data-binding");
        }

        if (names != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, names);
        }
    }

    /**
     * Sends the same "data-binding" names as attachDataBinding, but asks the delegate to detach
     * them.
     */
    protected void detachDataBinding() {
        ArrayList<String> names = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();
        if (topSection != null) {
            names = topSection.valuesForProperty("data-binding");
        }

        if (names != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, names);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> bindingData) {
        // The action hook runs before the script hook, and both get the same identifier and
        // binding data.
        performActionWhenDataChanged(identifier, bindingData);
        performScriptWhenDataChanged(identifier, bindingData);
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
     * Reads "action-when-loaded" and builds its params from "params-when-loaded". Each entry of
     * the nested "params" map is then set as a property value on those params. For example, a
     * nested map {"page": "2"} sets the value of "page" to "2". Values are cast to String, so a
     * non-string entry throws. The action is passed to BaseKit.performBlockAfterDelay with 10,
     * while the post action and post script are called directly here.
     */
    protected void performActionWhenLoaded() {
        String actionWhenLoaded = null;

        PapyrusTopSection layerSection = mSbmlView.getTopSection();
        if (layerSection != null) {
            actionWhenLoaded = layerSection.valueForProperty("action-when-loaded");
        }

        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsWhenLoaded = layerSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);

            HashMap<String, Object> definedParams = params.paramsForProperty("params");
            Iterator<String> it = definedParams.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                params.setValueForProperty(name, (String)definedParams.get(name));
            }

            final String action = actionWhenLoaded;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs "script-when-loaded". If "form-when-loaded" names a form, the script runs only when
     * that form validates, and it receives that form's data; with no form named it runs with a
     * null form. The third argument is true here and false in the unload version.
     */
    protected void performScriptWhenLoaded() {
        String scriptWhenLoaded = null;
        HashMap<String, Object> formWhenLoaded = null;

        PapyrusTopSection layerSection = mSbmlView.getTopSection();
        if (layerSection != null) {
            scriptWhenLoaded = layerSection.valueForProperty("script-when-loaded");
        }

        if (scriptWhenLoaded != null) {
            String formIdentifier = null;
            if (layerSection != null) {
                formIdentifier = layerSection.valueForProperty("form-when-loaded");
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formWhenLoaded = getFormDataForIdentifier(formIdentifier);
                }
                performScript(scriptWhenLoaded, formWhenLoaded, true);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, reading "action-when-unloaded" and
     * "params-when-unloaded".
     */
    protected void performActionWhenUnloaded() {
        String actionWhenUnloaded = null;

        PapyrusTopSection layerSection = mSbmlView.getTopSection();
        if (layerSection != null) {
            actionWhenUnloaded = layerSection.valueForProperty("action-when-unloaded");
        }

        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = layerSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);

            HashMap<String, Object> definedParams = params.paramsForProperty("params");
            Iterator<String> it = definedParams.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                params.setValueForProperty(name, (String)definedParams.get(name));
            }

            final String action = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same gating as performScriptWhenLoaded, using the unload properties and passing false as the
     * last argument.
     */
    protected void performScriptWhenUnloaded() {
        String scriptWhenUnloaded = null;
        HashMap<String, Object> formWhenUnloaded = null;

        PapyrusTopSection layerSection = mSbmlView.getTopSection();
        if (layerSection != null) {
            scriptWhenUnloaded = layerSection.valueForProperty("script-when-unloaded");
        }

        if (scriptWhenUnloaded != null) {
            String formIdentifier = null;
            if (layerSection != null) {
                formIdentifier = layerSection.valueForProperty("form-when-unloaded");
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formWhenUnloaded = getFormDataForIdentifier(formIdentifier);
                }
                performScript(scriptWhenUnloaded, formWhenUnloaded, false);
            }
        }
    }

    /**
     * Like the loaded action, but the binding data entries are set after the nested "params"
     * entries, so on a shared key the binding value wins. For example, params {"id": "a"} with
     * binding data {"id": "b"} leaves "id" as "b". Binding values are also cast to String.
     */
    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> bindingData) {
        String actionWhenChanged = null;

        PapyrusTopSection layerSection = mSbmlView.getTopSection();
        if (layerSection != null) {
            actionWhenChanged = layerSection.valueForProperty("action-when-data-changed");
        }

        if (actionWhenChanged != null) {
            HashMap<String, Object> paramsWhenChanged = layerSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenChanged);

            HashMap<String, Object> definedParams = params.paramsForProperty("params");
            Iterator<String> it = definedParams.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                params.setValueForProperty(name, (String)definedParams.get(name));
            }
            it = bindingData.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                params.setValueForProperty(name, (String)bindingData.get(name));
            }

            final String action = actionWhenChanged;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> bindingData) {
        String scriptWhenChanged = null;
        HashMap<String, Object> formWhenChanged = null;

        PapyrusTopSection layerSection = mSbmlView.getTopSection();
        if (layerSection != null) {
            scriptWhenChanged = layerSection.valueForProperty("script-when-data-changed");
        }

        if (scriptWhenChanged != null) {
            String formIdentifier = null;
            if (layerSection != null) {
                formIdentifier = layerSection.valueForProperty("form-when-data-changed");
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formWhenChanged = getFormDataForIdentifier(formIdentifier);
                }
                // A missing form becomes an empty map. Binding data entries are put last and override
                // form fields with the same key.
                HashMap<String, Object> formData = new HashMap<>(NSDictionary.safeDictionary(formWhenChanged));
                formData.putAll(bindingData);
                // Unlike the other script hooks, this one also passes the changed binding
                // identifier to the script.
                performScriptForIdentifier(scriptWhenChanged, identifier, formData, true);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, reading "action-when-touched" and
     * "params-when-touched"; it is triggered from touchesEnded.
     */
    protected void performActionWhenTouched() {
        String actionWhenTouched = null;

        PapyrusTopSection layerSection = mSbmlView.getTopSection();
        if (layerSection != null) {
            actionWhenTouched = layerSection.valueForProperty("action-when-touched");
        }

        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = layerSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

            HashMap<String, Object> definedParams = params.paramsForProperty("params");
            Iterator<String> it = definedParams.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                params.setValueForProperty(name, (String)definedParams.get(name));
            }

            final String action = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same form gating as the loaded script, using "script-when-touched" and "form-when-touched".
     */
    protected void performScriptWhenTouched() {
        String scriptWhenTouched = null;
        HashMap<String, Object> formWhenTouched = null;

        PapyrusTopSection layerSection = mSbmlView.getTopSection();
        if (layerSection != null) {
            scriptWhenTouched = layerSection.valueForProperty("script-when-touched");
        }

        if (scriptWhenTouched != null) {
            String formIdentifier = null;
            if (layerSection != null) {
                formIdentifier = layerSection.valueForProperty("form-when-touched");
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formWhenTouched = getFormDataForIdentifier(formIdentifier);
                }
                performScript(scriptWhenTouched, formWhenTouched, true);
            }
        }
    }

    /**
     * Picks the toolbar SBML file in three steps. First comes "<unit id>_toolbar.sbml", if the
     * display unit has its own SBML and that resource exists. Next comes
     * "panes_<key>_toolbar.sbml", where the key is the owner's alternate name or, if that is null,
     * its name. Otherwise it returns "panes_default_toolbar.sbml" unchecked. For example, owner
     * "home" with a unit lacking its own SBML gives "panes_home_toolbar.sbml" if present.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String key = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();

        String filename;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            filename = String.format("%s_toolbar.sbml", displayUnit.getIdentifier());
            String path = resourceLoader.getResourcePathWithName(filename);
            if (path != null) {
                return filename;
            }
        }

        filename = String.format("panes_%s_toolbar.sbml", key);
        String path = resourceLoader.getResourcePathWithName(filename);
        if (path != null) {
            return filename;
        }

        filename = "panes_default_toolbar.sbml";
        return filename;
    }

    /**
     * The same three-step chain as getSbmlNameForDisplayUnit with ".js" names, so a page and its
     * script are found at the same level whenever both files exist.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String key = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();

        String filename;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            filename = String.format("%s_toolbar.js", displayUnit.getIdentifier());
            String path = resourceLoader.getResourcePathWithName(filename);
            if (path != null) {
                return filename;
            }
        }

        filename = String.format("panes_%s_toolbar.js", key);
        String path = resourceLoader.getResourcePathWithName(filename);
        if (path != null) {
            return filename;
        }

        filename = "panes_default_toolbar.js";
        return filename;
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap triggers the touched action and script; the base class always receives
        // the event afterwards.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The SBML view gets the direction first; the base class sees it only when the SBML view
        // did not handle it.
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Same order as handleDirection: the SBML view first, then the base class.
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // Key-up events go through the same SBML-first order as key-down events.
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        // The back press reaches the base class only if the SBML page did not consume it.
        if (mSbmlView.handleBackPressed(animated)) {
            return true;
        }
        return super.handleBackPressed(animated);
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before the SBML view is released, so no callback from its
        // teardown reaches this pane.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
