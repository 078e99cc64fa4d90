/*
 * Hosts one SBML page in a child PapyrusSbmlView and picks which SBML and script files to load by
 * trying names built from the display unit, its category and the owner's name. It then wires the
 * loaded page's objects into the surrounding store view as slave views, data bindings and
 * lifecycle callbacks. When the page loads in the background, appearing is deferred: didAppear
 * only records mRequestToAppear, and sbmlViewDidFinishLoading later runs the same activation
 * sequence and sets mLoadingDone. The page's top section can hold action-when-*, script-when-* and
 * form-when-* properties, which fire on load, unload, touch and bound-data changes. Lookups, form
 * data and input handling ask both the base class and the SBML view, in an order that differs per
 * method.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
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
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class CardPageView extends CardBaseView {
    /**
     * Created in initSubviews and used by almost every other method, so initSubviews must have run
     * before setDisplayUnit or any lifecycle call reaches this card.
     */
    protected PapyrusSbmlView mSbmlView;

    /**
     * Zero-based position of this card. getTemplateVariables and getEnvironment publish it
     * one-based as NUMBER, so index 0 is shown as 1.
     */
    private int mIndex;

    /**
     * Cleared by setDisplayUnit only when background loading is in use, and set by
     * sbmlViewDidFinishLoading. didAppear reads it only when background loading is on, so its
     * value does not matter for synchronous loads.
     */
    protected boolean mLoadingDone;
    /**
     * Records a didAppear that arrived before a background load finished, so the finish callback
     * can perform the deferred activation. It is cleared by didDisappear and by the finish
     * callback. While it is set, suspend and resume leave the SBML objects alone.
     */
    protected boolean mRequestToAppear;

    public CardPageView(Context context) {
        super(context);
    }

    public CardPageView(Context context, Rect sbmlRect) {
        super(context, sbmlRect);
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The card draws no background of its own. Clipping keeps drawing by the hosted page
        // inside this card's bounds.
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(true);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Starts at the card's current bounds. The flexible mask then resizes it with the card,
        // and setting this card as delegate routes sbmlViewDidFinishLoading back here.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // The file name is resolved before loading starts. Loading uses the template variables and
        // environment, both of which carry NUMBER, so setIndex has to come before this call for
        // the page to see the right number.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());

        // Only background loads reset the flag. This makes a didAppear that arrives before the
        // finish callback be deferred rather than activating a page that is still empty.
        if (mSbmlView.usesBackgroundLoading()) {
            mLoadingDone = false;
        }
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Stays false until the SBML view holds a page.
        return mSbmlView.getPage() != null;
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public boolean needsBackgroundLoading() {
        // The transient unit is compared by reference with the shared transient instance and
        // always loads in the background. Every other unit follows the owner view's setting.
        if (getDisplayUnit() == DisplayUnit.getTransient()) {
            return true;
        }
        return getOwner().needsBackgroundLoading();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // Resolved by the same fallback chain as the SBML file, only with .js names. That chain
        // always returns a name, but the final default may have no resource path, and then the
        // base class's script context loading is used instead.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object param) {
                    // The loaded result is cast to BKScriptContext and handed to the caller's
                    // handler unchanged.
                    BKScriptContext context = (BKScriptContext)param;
                    handler.run(context);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void didAppear() {
        super.didAppear();

        // Defers only while a background load is unfinished. The else branch is the activation
        // sequence, and sbmlViewDidFinishLoading repeats it in the same order. The two copies must
        // be kept in step, because slave views and data binding attach here before the loaded
        // action and script fire.
        if (mSbmlView.usesBackgroundLoading() && !mLoadingDone) {
            mRequestToAppear = true;
        } else {
            mSbmlView.activateObjects();
            attachSlaveViews();
            attachDataBinding();
            scheduleToReloadSubviews();
            updateStatus();
            performActionWhenLoaded();
            performScriptWhenLoaded();
        }
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // mRequestToAppear still being set means didAppear arrived but the background load never
        // finished. In that case nothing was attached or fired, so only the objects are
        // deactivated. Otherwise the else branch undoes each step of the activation sequence and
        // then fires the unload action and script.
        if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
            // still loading in background
            mSbmlView.deactivateObjects();
        } else {
            mSbmlView.deactivateObjects();
            mSbmlView.setBackgroundColor(Color.TRANSPARENT);

            // detach current slave views
            detachSlaveViews();

            detachDataBinding();

            // cancel re-arrangement of subviews
            cancelReloadingSubviews();

            performActionWhenUnloaded();
            performScriptWhenUnloaded();
        }

        // Cleared on every disappearance, so a background load that finishes after the card has
        // gone away does not activate the page.
        mRequestToAppear = false;
    }

    public void didAppearOnOwner() {
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // While an appearance is still pending, the SBML objects were never activated, so they are
        // neither suspended here nor resumed in didResume.
        if (!mRequestToAppear) {
            mSbmlView.suspendObjects();
        }
    }

    @Override
    public void didResume() {
        super.didResume();

        if (!mRequestToAppear) {
            mSbmlView.resumeObjects();
        }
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
        HashMap<String, Object> formData;

        // Forms known to the base class take priority. The SBML view is asked only when the base
        // class returns null.
        formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both the base class and the SBML view must accept the form. If the base class rejects
        // it, the SBML view is never consulted.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView;

        // The base class is searched first, and the SBML view is searched only when it finds
        // nothing.
        objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) {
            return objectView;
        }
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> objectViews;

        // Combines results by appending the SBML view's matches to the list returned by the base
        // class. That list is modified in place, so it must be a mutable list the caller may own.
        objectViews = super.getObjectViewsForGroup(groupName);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> objectViews;

        // Merges base class and SBML view matches the same way as the group lookup.
        objectViews = super.getObjectViewsForOwner(ownerName);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objectView;

        // Unlike the identifier lookup, this prefers the SBML view's object and falls back to the
        // base class.
        objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Direction, key and back events go to the SBML page first. The base class sees only the
        // events the page did not consume.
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

    ////////////////////////////////////////////////////////////////////////////////

    protected void attachSlaveViews() {
        // For each page object that has a view and a non-empty owner string, the owner is looked
        // up by identifier across the topmost store view. The special owner "self" replaces that
        // lookup's result with this card's own owner view. Objects whose owner cannot be found are
        // skipped.
        StoreBaseView rootView = getTopmostStoreView();

        // Iterates the SBML view's objects through NSArray.safeArray rather than the list
        // directly.
        for (PapyrusObject obj : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView control = (PapyrusObjectView)obj.getView();
            if (control != null && obj.getOwner().length() > 0) {
                PapyrusObjectView owner = rootView.getObjectViewForIdentifier(obj.getOwner());
                if (obj.getOwner().equals("self")) {
                    owner = getOwner();
                }
                if (owner != null) {
                    owner.attachSlaveView(control);
                }
            }
        }
    }

    protected void detachSlaveViews() {
        // Resolves owners exactly as attachSlaveViews does. Both methods must keep the same
        // resolution rules so each slave is detached from the view it was attached to.
        StoreBaseView rootView = getTopmostStoreView();

        for (PapyrusObject obj : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView control = (PapyrusObjectView)obj.getView();
            if (control != null && obj.getOwner().length() > 0) {
                PapyrusObjectView owner = rootView.getObjectViewForIdentifier(obj.getOwner());
                if (obj.getOwner().equals("self")) {
                    owner = getOwner();
                }
                if (owner != null) {
                    owner.detachSlaveView(control);
                }
            }
        }
    }

    protected void attachDataBinding() {
        // The page's data-binding property lists the bindings. A request goes to the delegate only
        // when both the list and a delegate exist.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> binding = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (binding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, binding);
        }
    }

    protected void detachDataBinding() {
        // Sends the same binding list that attachDataBinding sent, read again from the top
        // section.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> binding = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (binding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, binding);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        // A change in bound data fires the page's data-changed action first, then its data-changed
        // script.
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

    ////////////////////////////////////////////////////////////////////////////////

    protected void performActionWhenLoaded() {
        // Reads the optional action-when-loaded property. Without a top section, or without this
        // property, nothing happens.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenLoaded = (topSection != null) ?
                topSection.valueForProperty("action-when-loaded") : null;

        if (actionWhenLoaded != null) {
            // params when loaded
            final HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            // The action's parameters start from params-when-loaded. Each entry of the nested
            // params map is then copied onto params as a property, and a value that is not a
            // String fails the cast with ClassCastException.
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);

            // params
            HashMap<String, Object> paramData = params.paramsForProperty("params");
            for (String key : paramData.keySet()) {
                params.setValueForProperty(key, (String) paramData.get(key));
            }

            // fire action after a short delay
            BaseKit.performBlockAfterDelay(10l, new Runnable() {
                @Override
                public void run() {
                    // Runs through BaseKit about 10 ms after scheduling. The post action and post
                    // script below are started at once, so they are issued before this action
                    // fires.
                    didFireAction(actionWhenLoaded, null, params);
                }
            });

            // post action and script
            performPostActionForParams(params, null);
            // The post script follows the post action, using the same params object.
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        // The script runs only if form-when-loaded names no form, or the named form validates. A
        // named form's data is passed to the script, while no form passes null. This variant
        // passes true to performScript; the unload variant passes false.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenLoaded = (topSection != null) ?
                topSection.valueForProperty("script-when-loaded") : null;

        if (scriptWhenLoaded != null) {
            String identifier = (topSection != null) ?
                    topSection.valueForProperty("form-when-loaded") : null;
            if (identifier == null || validateFormDataForIdentifier(identifier)) {
                HashMap<String, Object> formData = (identifier != null) ?
                        getFormDataForIdentifier(identifier) : null;
                performScript(scriptWhenLoaded, formData, true);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        // Works like performActionWhenLoaded but reads action-when-unloaded and
        // params-when-unloaded. didDisappear calls it after the bindings are detached.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenUnloaded = (topSection != null) ?
                topSection.valueForProperty("action-when-unloaded") : null;

        if (actionWhenUnloaded != null) {
            // params when unloaded
            final HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);

            // params
            HashMap<String, Object> paramData = params.paramsForProperty("params");
            for (String key : paramData.keySet()) {
                params.setValueForProperty(key, (String) paramData.get(key));
            }

            // fire action after a short delay
            BaseKit.performBlockAfterDelay(10l, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });

            // post action and script
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded() {
        // Works like performScriptWhenLoaded but reads the unload properties and passes false to
        // performScript.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenUnloaded = (topSection != null) ?
                topSection.valueForProperty("script-when-unloaded") : null;

        if (scriptWhenUnloaded != null) {
            String identifier = (topSection != null) ?
                    topSection.valueForProperty("form-when-unloaded") : null;
            if (identifier == null || validateFormDataForIdentifier(identifier)) {
                HashMap<String, Object> formData = (identifier != null) ?
                        getFormDataForIdentifier(identifier) : null;
                performScript(scriptWhenUnloaded, formData, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> data) {
        // Builds params as the loaded action does, then copies every entry of the changed data on
        // top. Data keys therefore override nested params with the same name: nested id "1" and
        // data id "2" give id "2". Data values are cast to String as well.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenDataChanged = (topSection != null) ?
                topSection.valueForProperty("action-when-data-changed") : null;

        if (actionWhenDataChanged != null) {
            // params when data changed
            final HashMap<String, Object> paramsWhenDataChanged = topSection.paramsForProperty("params-when-data-changed");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenDataChanged);

            // params
            HashMap<String, Object> paramData = params.paramsForProperty("params");
            for (String key : paramData.keySet()) {
                params.setValueForProperty(key, (String) paramData.get(key));
            }

            // data params
            for (String key : data.keySet()) {
                params.setValueForProperty(key, (String) data.get(key));
            }

            // fire action after a short delay
            BaseKit.performBlockAfterDelay(10l, new Runnable() {
                @Override
                public void run() {
                    // Fires after the same 10 ms delay, after the post action and post script
                    // already issued below.
                    didFireAction(actionWhenDataChanged, null, params);
                }
            });

            // post action and script
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> data) {
        // Reads script-when-data-changed. Validation and form lookup follow
        // form-when-data-changed, like the loaded variant.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenDataChanged = (topSection != null) ?
                topSection.valueForProperty("script-when-data-changed") : null;

        if (scriptWhenDataChanged != null) {
            String formIdentifier = (topSection != null) ?
                    topSection.valueForProperty("form-when-data-changed") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ?
                        getFormDataForIdentifier(formIdentifier) : null;
                // The merged map starts from the form data, or from an empty map when there is no
                // form, and the changed data is put over it, so data wins on duplicate keys.
                // Unlike the other script paths, the changed identifier is forwarded along with
                // the map.
                HashMap<String, Object> allData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
                allData.putAll(data);
                performScriptForIdentifier(scriptWhenDataChanged, identifier, allData, true);
            }
        }
    }

    protected void performActionWhenTouched() {
        // Touch variant of the loaded action, reading action-when-touched and params-when-touched.
        // It is called from touchesEnded on a single tap.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenTouched = (topSection != null) ?
                topSection.valueForProperty("action-when-touched") : null;

        if (actionWhenTouched != null) {
            // params when touched
            final HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

            // params
            HashMap<String, Object> paramData = params.paramsForProperty("params");
            for (String key : paramData.keySet()) {
                params.setValueForProperty(key, (String) paramData.get(key));
            }

            // fire action after a short delay
            BaseKit.performBlockAfterDelay(10l, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });

            // post action and script
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched() {
        // Touch variant of the loaded script, reading script-when-touched and form-when-touched
        // and passing true.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenTouched = (topSection != null) ?
                topSection.valueForProperty("script-when-touched") : null;

        if (scriptWhenTouched != null) {
            String identifier = (topSection != null) ?
                    topSection.valueForProperty("form-when-touched") : null;
            if (identifier == null || validateFormDataForIdentifier(identifier)) {
                HashMap<String, Object> formData = (identifier != null) ?
                        getFormDataForIdentifier(identifier) : null;
                performScript(scriptWhenTouched, formData, true);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // Returns the first candidate that has a resource path. The order is: unit id with
        // template, unit id (both only if the unit has its own SBML); category id with template,
        // category id (only if the category has its own SBML); category_ with object name
        // (whenever a category exists); card_ with object name; card_default with template; and
        // finally card_default_cell.sbml, returned without checking that it exists. For example,
        // unit u1 with its own SBML, template wide, owner shop, no category, and only
        // card_shop_cell.sbml present tries u1_wide_cell.sbml, u1_cell.sbml,
        // card_shop_wide_cell.sbml, then returns card_shop_cell.sbml.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName;
        // The owner's alternate name, when set, replaces its name in every object-name candidate.
        String objectName = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();

        DisplayUnit category = getOwner().getCategory();
        // Taken from the unit's data dictionary under template. It is empty when the key is
        // missing or there is no unit, and an empty template skips every template-specific
        // candidate.
        String template = (displayUnit != null) ?
                NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "") : "";

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // {unit_id}_{template_name}_cell.sbml
            if (template.length() > 0) {
                sbmlName = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), template);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            // {unit_id}_cell.sbml
            sbmlName = String.format("%s_cell.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // The category-id names need the category's own-SBML flag, but the category_ object-name
        // names are tried whenever the owner has any category.
        if (category != null) {
            if (category.hasOwnSbml()) {
                // {category_id}_{template_name}_cell.sbml
                if (template.length() > 0) {
                    sbmlName = String.format("%s_%s_cell.sbml", category.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }

                // {category_id}_cell.sbml
                sbmlName = String.format("%s_cell.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            // category_{object_name}_{template_name}_cell.sbml
            if (template.length() > 0) {
                sbmlName = String.format("category_%s_%s_cell.sbml", objectName, template);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            // category_{object_name}_cell.sbml
            sbmlName = String.format("category_%s_cell.sbml", objectName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // card_{object_name}_{template_name}_cell.sbml
        if (template.length() > 0) {
            sbmlName = String.format("card_%s_%s_cell.sbml", objectName, template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // card_{object_name}_cell.sbml
        sbmlName = String.format("card_%s_cell.sbml", objectName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        // A template-specific default is tried before the plain default.
        if (template.length() > 0) {
            sbmlName = String.format("card_default_%s_cell.sbml", template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // default fallback sbml
        return "card_default_cell.sbml";
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit step for step with .js names, so the script paired with a
     * page follows the same fallback order. Changes to one chain normally belong in the other as
     * well.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName;
        String objectName = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();

        DisplayUnit category = getOwner().getCategory();
        String template = (displayUnit != null) ?
                NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "") : "";

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // {unit_id}_{template_name}_cell.js
            if (template.length() > 0) {
                scriptName = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), template);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            // {unit_id}_cell.js
            scriptName = String.format("%s_cell.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (category != null) {
            if (category.hasOwnSbml()) {
                // {category_id}_{template_name}_cell.js
                if (template.length() > 0) {
                    scriptName = String.format("%s_%s_cell.js", category.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                        return scriptName;
                    }
                }

                // {category_id}_cell.js
                scriptName = String.format("%s_cell.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            // category_{object_name}_{template_name}_cell.js
            if (template.length() > 0) {
                scriptName = String.format("category_%s_%s_cell.js", objectName, template);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            // category_{object_name}_cell.js
            scriptName = String.format("category_%s_cell.js", objectName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // card_{object_name}_{template_name}_cell.js
        if (template.length() > 0) {
            scriptName = String.format("card_%s_%s_cell.js", objectName, template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // card_{object_name}_cell.js
        scriptName = String.format("card_%s_cell.js", objectName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        if (template.length() > 0) {
            scriptName = String.format("card_default_%s_cell.js", template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // default fallback javascript
        return "card_default_cell.js";
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // Adds NUMBER, one-based, to the map returned by the base class, which is modified in
        // place.
        HashMap<String, String> tvars = super.getTemplateVariables();
        tvars.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        return tvars;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // Formats NUMBER with %d, so index 2 becomes "3".
        environment.put("NUMBER", String.format("%d", mIndex + 1));
        return environment;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // PapyrusSbmlView delegate

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        // When a didAppear was deferred, this runs the activation sequence from didAppear. Both
        // flags are then updated, so any later didAppear activates directly instead of waiting.
        super.sbmlViewDidFinishLoading(sbmlView);

        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            attachSlaveViews();
            attachDataBinding();
            scheduleToReloadSubviews();
            updateStatus();
            performActionWhenLoaded();
            performScriptWhenLoaded();
        }

        mRequestToAppear = false;
        mLoadingDone = true;
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap fires the touched action and script. Both run before the base class
        // handles the event.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before the SBML view is released, so the view no longer refers
        // back to this card.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
