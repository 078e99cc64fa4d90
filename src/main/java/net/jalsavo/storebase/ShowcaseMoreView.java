/*
 * Shows a store catalog's "more" page. It loads a layout file, chosen by type, into a child
 * PapyrusSbmlView, and runs the actions and scripts that the page's top section declares at
 * lifecycle and touch events. setType wraps the catalog in a display unit, stores the type, and
 * then loads the layout; loadScriptContextWithHandler later reads that stored type to pick a
 * matching script. Appear, disappear, suspend, resume, cache and status calls are passed on to the
 * child view after the base class handles them. Appearing, disappearing and single taps fire the
 * matching top-section action and then its script.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseMoreView extends ShowcaseBaseView {
    /**
     * Created only in initSubviews; the other methods use it without a null check, so they rely on
     * initSubviews having run first.
     */
    private PapyrusSbmlView mSbmlView;
    /**
     * Set by setType and read by loadScriptContextWithHandler to choose the script file for this
     * page.
     */
    protected String mType;

    public ShowcaseMoreView(Context context) {
        super(context);
    }
    public ShowcaseMoreView(Context context, Rect frame) {
        super(context, frame);
    }
    public ShowcaseMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ShowcaseMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    public void initSubviews() {
        super.initSubviews();

        // Starts at the current bounds; the flexible autoresizing mask below keeps it filling this
        // view when the view is resized.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Layout callbacks come back to this view; release clears the delegate again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    /**
     * The fitting size comes entirely from the loaded layout, not from this view's own children.
     */
    public Size getSizeThatFits() {
        return mSbmlView.getSizeThatFits();
    }

    public void setType(String type, StoreCatalog catalog) {
        // The display unit is built from fixed strings, the catalog identifier and an empty data
        // map, and is given to the base class together with the catalog.
        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "more", catalog.getIdentifier(), new HashMap<>());
        super.setDisplayUnit(displayUnit, catalog);

        // mType is stored before the sbml load, so anything that reads it during that load, such
        // as loadScriptContextWithHandler, sees the new type.
        mType = type;
        // Resolved through the fallback chain in getSbmlNameForType, so the name is never null
        // even when no specific file exists.
        String name = getSbmlNameForType(type);
        mSbmlView.loadContentsOfFileNamed(name, getEnvironment(), getTemplateVariables());
    }

    /**
     * True only once the layout view holds a page; before setType has loaded a file this returns
     * false.
     */
    public boolean hasValidContents() {
        return (mSbmlView.getPage() != null);
    }

    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    /**
     * Resolves the script name from mType and asks the resource loader for its path. If the path
     * is found, that script is loaded and its context is passed to the handler. If not, the base
     * class loads its default context. For example, when only the final fallback name remains and
     * no such file exists, the path is null and the base class is used.
     */
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        String scriptFileName = getScriptNameForType(mType);
        PapyrusResourceLoader loader = getResourceLoader();
        String path = loader.getResourcePathWithName(scriptFileName);

        if (path != null) {
            loadScriptContentsOfFileWithHandler(path, new RunBlock() {
                public void run(Object userInfo) {
                    // The loaded result is cast to BKScriptContext before it is forwarded, so the
                    // handler always receives a script context.
                    BKScriptContext scriptContext = (BKScriptContext)userInfo;
                    handler.run(scriptContext);
                }
            });
        }
        else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    /**
     * Objects are activated and statuses refreshed before the loaded hooks run, so the action and
     * the script see an active page; the action is started before the script.
     */
    public void didAppear() {
        super.didAppear();

        mSbmlView.activateObjects();
        scheduleToReloadSubviews();
        updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    public void didDisappear() {
        super.didDisappear();

        mSbmlView.deactivateObjects();

        // Resets the layout background to transparent each time the page disappears.
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);

        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    public void didSuspend() {
        super.didSuspend();

        mSbmlView.suspendObjects();
    }

    public void didResume() {
        super.didResume();

        mSbmlView.resumeObjects();
    }

    public void discardCaches() {
        super.discardCaches();

        mSbmlView.discardCaches();
    }

    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    public void updateStatus() {
        super.updateStatus();

        mSbmlView.updateObjects();
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    /**
     * Runs only when the top section names an "action-when-loaded". The entries of the nested
     * "params" map are copied onto the params object itself; for example, {params: {id: "42"}}
     * adds the property id = "42". Each nested value must be a String, or the cast throws. The
     * post action and the post script run at once, while the main action fires after a short
     * delay.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection top = mSbmlView.getTopSection();
        String actionWhenLoaded = (top != null ? top.valueForProperty("action-when-loaded") : null);

        if (actionWhenLoaded != null) {
            HashMap<String,Object> paramsDict = top.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);

            HashMap<String,Object> actionParamsDict = params.paramsForProperty("params");
            for (String key : actionParamsDict.keySet()) {
                String value = (String)actionParamsDict.get(key);
                params.setValueForProperty(key, value);
            }

            final String actionWhenLoaded2 = actionWhenLoaded;
            // The 10 ms delay means didFireAction runs after this method has already started the
            // post action and the post script.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionWhenLoaded2, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs the "script-when-loaded" script. If a "form-when-loaded" form is named, the script runs
     * only when that form validates, and it receives the form's data; with no form named, it
     * receives null. The third argument is true here and false in the unloaded variant.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection top = mSbmlView.getTopSection();
        String scriptWhenLoaded = (top != null ? top.valueForProperty("script-when-loaded") : null);
        if (scriptWhenLoaded != null) {
            String formWhenLoaded = (top != null ? top.valueForProperty("form-when-loaded") : null);
            HashMap<String,Object> formData = null;

            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                if (formWhenLoaded != null)
                    formData = getFormDataForIdentifier(formWhenLoaded);

                performScript(scriptWhenLoaded, formData, true);
            }
        }
    }

    /**
     * Works the same way as performActionWhenLoaded, but reads the "action-when-unloaded" and
     * "params-when-unloaded" keys; didDisappear calls it after the objects are deactivated.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection top = mSbmlView.getTopSection();
        String actionWhenUnloaded = (top != null ? top.valueForProperty("action-when-unloaded") : null);

        if (actionWhenUnloaded != null) {
            HashMap<String,Object> paramsDict = top.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String,Object> actionParamsDict = params.paramsForProperty("params");
            for (String key : actionParamsDict.keySet()) {
                String value = (String)actionParamsDict.get(key);
                params.setValueForProperty(key, value);
            }

            final String actionWhenUnloaded2 = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionWhenUnloaded2, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Works the same way as performScriptWhenLoaded, but reads the "-when-unloaded" keys and
     * passes false as the third argument.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection top = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (top != null ? top.valueForProperty("script-when-unloaded") : null);
        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = (top != null ? top.valueForProperty("form-when-unloaded") : null);
            HashMap<String,Object> formData = null;

            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                if (formWhenUnloaded != null)
                    formData = getFormDataForIdentifier(formWhenUnloaded);

                performScript(scriptWhenUnloaded, formData, false);
            }
        }
    }

    /**
     * Same flow as the loaded action, with one addition: the entries of value are copied after the
     * nested "params" entries, so incoming data overrides configured params. For example,
     * configured {state: "a"} with value {state: "b"} yields state = "b". value must not be null,
     * and its values must be Strings.
     */
    protected void performActionWhenDataChanged(String identifier, HashMap<String,Object> value) {
        PapyrusTopSection top = mSbmlView.getTopSection();
        String actionWhenDataChanged = (top != null ? top.valueForProperty("action-when-data-changed") : null);

        if (actionWhenDataChanged != null) {
            HashMap<String,Object> paramsDict = top.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);

            HashMap<String,Object> actionParamsDict = params.paramsForProperty("params");
            for (String key : actionParamsDict.keySet()) {
                String valueForKey = (String)actionParamsDict.get(key);
                params.setValueForProperty(key, valueForKey);
            }
            for (String key : value.keySet()) {
                String valueForKey = (String)value.get(key);
                params.setValueForProperty(key, valueForKey);
            }

            final String actionWhenDataChanged2 = actionWhenDataChanged;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionWhenDataChanged2, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * The form data is copied into a new map before the entries of value are added, so the form's
     * own map is left unchanged. Keys in value override form fields with the same name. The
     * changed identifier is passed to the script along with the data.
     */
    protected void performScriptWhenDataChanged(String identifier, HashMap<String,Object> value) {
        PapyrusTopSection top = mSbmlView.getTopSection();
        String scriptWhenDataChanged = (top != null ? top.valueForProperty("script-when-data-changed") : null);
        if (scriptWhenDataChanged != null) {
            String formWhenDataChanged = (top != null ? top.valueForProperty("form-when-data-changed") : null);
            HashMap formData = null;

            if (formWhenDataChanged == null || validateFormDataForIdentifier(formWhenDataChanged)) {
                formData = (formWhenDataChanged != null ? getFormDataForIdentifier(formWhenDataChanged) : null);
                // putAll runs after the copy, so a key present in both the form data and value
                // takes the value's entry.
                formData = new HashMap<>(NSDictionary.safeDictionary(formData));
                formData.putAll(value);

                performScriptForIdentifier(scriptWhenDataChanged, identifier, formData, true);
            }
        }
    }

    /**
     * Same flow as the loaded action, driven by the "action-when-touched" and
     * "params-when-touched" keys; touchesEnded triggers it on a single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection top = mSbmlView.getTopSection();
        String actionWhenTouched = (top != null ? top.valueForProperty("action-when-touched") : null);

        if (actionWhenTouched != null) {
            HashMap<String,Object> paramsDict = top.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String,Object> actionParamsDict = params.paramsForProperty("params");
            for (String key : actionParamsDict.keySet()) {
                String value = (String)actionParamsDict.get(key);
                params.setValueForProperty(key, value);
            }

            final String actionWhenTouched2 = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionWhenTouched2, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as the loaded script, driven by the "-when-touched" keys; the third argument is
     * true.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection top = mSbmlView.getTopSection();
        String scriptWhenTouched = (top != null ? top.valueForProperty("script-when-touched") : null);
        if (scriptWhenTouched != null) {
            String formWhenTouched = (top != null ? top.valueForProperty("form-when-touched") : null);
            HashMap formData = null;
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                if (formWhenTouched != null)
                    formData = getFormDataForIdentifier(formWhenTouched);

                performScript(scriptWhenTouched, formData, true);
            }
        }
    }

    /**
     * Each candidate is checked in turn against the resource loader, and the first one that exists
     * is returned. For example, take showcase name "deals", type "list" and a category without its
     * own layout: it tries category_deals_list.sbml, then showcase_deals_list.sbml, and otherwise
     * returns showcase_default_list.sbml.
     */
    protected String getSbmlNameForType(String type) {
        // <category.identifier>_<type>.sbml (when the category has its own sbml)
        // category_<showcase.name>_<type>.sbml (when there is a category)
        // showcase_<showcase.name>_<type>.sbml
        // showcase_default_<type>.sbml

        PapyrusResourceLoader loader = getResourceLoader();
        String name;
        String path;

        // The owner's alternate name, when set, replaces its name in every candidate below.
        String showcaseName = (getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName());

        DisplayUnit category = getOwner().getCategory();
        if (category != null) {
            // A category identifier is tried only when the category reports its own layout;
            // otherwise the category step starts at the category_ form.
            if (category.hasOwnSbml()) {
                name = String.format("%s_%s.sbml", category.getIdentifier(), type);
                path = loader.getResourcePathWithName(name);
                if (path != null)
                    return name;
            }

            name = String.format("category_%s_%s.sbml", showcaseName, type);
            path = loader.getResourcePathWithName(name);
            if (path != null)
                return name;
        }

        name = String.format("showcase_%s_%s.sbml", showcaseName, type);
        path = loader.getResourcePathWithName(name);

        if (path != null)
            return name;

        // Returned without checking that the file exists, so callers may receive the name of a
        // missing file.
        return String.format("showcase_default_%s.sbml", type);
    }

    /**
     * Uses the same lookup order as getSbmlNameForType, with .js files. Because the last name is
     * returned unchecked, loadScriptContextWithHandler checks the path again before loading.
     */
    protected String getScriptNameForType(String type) {
        // <category.identifier>_<type>.js (when the category has its own sbml)
        // category_<showcase.name>_<type>.js (when there is a category)
        // showcase_<showcase.name>_<type>.js
        // showcase_default_<type>.js

        PapyrusResourceLoader loader = getResourceLoader();
        String name;
        String path;

        String showcaseName = (getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName());

        DisplayUnit category = getOwner().getCategory();
        if (category != null) {
            if (category.hasOwnSbml()) {
                name = String.format("%s_%s.js", category.getIdentifier(), type);
                path = loader.getResourcePathWithName(name);
                if (path != null)
                    return name;
            }

            name = String.format("category_%s_%s.js", showcaseName, type);
            path = loader.getResourcePathWithName(name);
            if (path != null)
                return name;
        }

        name = String.format("showcase_%s_%s.js", showcaseName, type);
        path = loader.getResourcePathWithName(name);

        if (path != null)
            return name;

        return String.format("showcase_default_%s.js", type);
    }

    /**
     * On a single tap the touch action runs before the touch script, and the event still reaches
     * the base class afterwards.
     */
    public void touchesEnded(MotionEvent event) {
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    public void release() {
        super.release();

        // The delegate is cleared before the layout view is released, so the layout view no longer
        // points back at this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
