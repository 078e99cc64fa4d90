/*
 * Shows an SBML page inside a scroll view that fills the pane, and ties that page's lifecycle to
 * the pane's appear, disappear, suspend and resume events. setDisplayUnit picks a page file
 * through a fallback lookup and loads it, sometimes in the background. When a background load is
 * still running, didAppear only records the request in mRequestToAppear, and
 * sbmlViewDidFinishLoading finishes the appearance once mLoadingDone can be set. Appearing
 * activates the page's objects, attaches slave views and data bindings, then fires the page's
 * top-section loaded action and script; disappearing undoes these and fires the unloaded ones.
 * Lookups of forms and object views, and input events, ask both the base view and the page, in an
 * order that differs per method.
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

public class PanesPaneView extends PanesBaseView {
    /**
     * Hosts the loaded SBML page; it is created in initSubviews and has this pane as its delegate,
     * which is how the loading-finished callback reaches sbmlViewDidFinishLoading.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * False while a background load started by setDisplayUnit is still running;
     * sbmlViewDidFinishLoading sets it to true. didAppear reads it only when background loading is
     * in use.
     */
    protected boolean mLoadingDone;
    /**
     * Set when didAppear arrives before a background load has finished, so
     * sbmlViewDidFinishLoading can run the deferred appearance steps. didDisappear and every
     * finished load clear it, and didSuspend and didResume skip their work while it is set.
     */
    protected boolean mRequestToAppear;

    /**
     * Zero-based position of the pane; templates and the environment see it plus one, so index 0
     * gives NUMBER "1".
     */
    private int mIndex;


    @SuppressWarnings("unused")
    public PanesPaneView(Context context) {
        super(context);
    }

    public PanesPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesPaneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PanesPaneView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The scroll view starts at the pane's current bounds, and the flexible-size mask keeps it
        // sized to the pane.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registering this pane as delegate routes the load-finished callback to
        // sbmlViewDidFinishLoading; release clears it again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    public void setIndex(int index) {
        mIndex = index;
    }
    public int getIndex() {
        return mIndex;
    }

    @Override
    public void setDisplayUnit(DisplayUnit aDisplayUnit, StoreCatalog aCatalog) {
        super.setDisplayUnit(aDisplayUnit, aCatalog);

        // The name comes from the fallback in getSbmlNameForDisplayUnit. The background-loading
        // mode is set before loadContentsOfFileNamed, so the load runs in that mode.
        String fileName = getSbmlNameForDisplayUnit(aDisplayUnit);
        mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
        // Only a background load leaves the page pending, so only then is mLoadingDone reset; a
        // later didAppear then defers to sbmlViewDidFinishLoading. After a synchronous load the
        // flag is left alone because didAppear checks usesBackgroundLoading first.
        if (mSbmlView.usesBackgroundLoading()) {
            mLoadingDone = false;
        }
        mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // True once the scroll view holds a page; before any load, or when a load produced no
        // page, this is false.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public boolean needsBackgroundLoading() {
        // The transient unit is compared by identity with the shared instance and always loads in
        // the background; any other unit follows the owner's setting.
        if (getDisplayUnit() == DisplayUnit.getTransient()) {
            return true;
        } else {
            return getOwner().needsBackgroundLoading();
        }
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // The script name follows the same fallback as the page name, using .js files. If the
        // loader has no path for the chosen name, the base class loads the script context instead;
        // this can happen with the default name, which is returned without a lookup.
        final String fileName = getScriptNameForDisplayUnit(getDisplayUnit());
        String path = getResourceLoader().getResourcePathWithName(fileName);
        if (path != null) {
            // The loaded object is cast to BKScriptContext before it is passed on, so it must be a
            // script context.
            loadScriptContentsOfFileWithHandler(path, new RunBlock() {
                public void run(Object object) {
                    BKScriptContext context = (BKScriptContext)object;
                    handler.run(context);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public String getScreenName() {
        // Screen name is the page file name, for example "panes_default_pane.sbml"; with no
        // display unit the base class's name is used.
        if (getDisplayUnit() != null) {
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        } else {
            return super.getScreenName();
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // While a background load is still running, the appearance is only recorded here and
        // sbmlViewDidFinishLoading performs it later. Otherwise it runs at once.
        if (mSbmlView.usesBackgroundLoading() && !mLoadingDone) {
            mRequestToAppear = true;
        } else {
            // These steps match those in sbmlViewDidFinishLoading; keep the two sequences in step
            // when changing either one.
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

        // A pending request means the appearance never finished, so no slave views, bindings or
        // loaded actions were set up. Only the objects are deactivated, and the unloaded action
        // and script do not fire.
        if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
            mSbmlView.deactivateObjects();
        } else {
            mSbmlView.deactivateObjects();
            mSbmlView.setBackgroundColor(Color.TRANSPARENT);
            detachSlaveViews();
            detachDataBinding();
            cancelReloadingSubviews();

            performActionWhenUnloaded();
            performScriptWhenUnloaded();
        }
        // Clearing the request here means a load that finishes after the pane has disappeared does
        // not activate the page.
        mRequestToAppear = false;
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // While an appearance is still waiting on a background load, the objects have not been
        // activated, so suspending is skipped.
        if (!mRequestToAppear) {
            mSbmlView.suspendObjects();
        }
    }

    @Override
    public void didResume() {
        super.didResume();

        // Skipped for the same reason as in didSuspend.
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

    public void didAppearOnOwner() {
        // Shows the guide popup named on the page, if it names one.
        presentGuidePopup();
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
    public HashMap<String, Object> getFormDataForIdentifier(final String identifier) {
        // The base view's form data comes first; the page is searched only when the base returns
        // null.
        HashMap<String, Object> map = super.getFormDataForIdentifier(identifier);
        if (map != null) {
            return map;
        }

        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(final String identifier) {
        // Both must validate. The base is checked first, and the page is not checked if the base
        // fails.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(final String identifier) {
        // The base view's object view comes first; the page is searched only when the base returns
        // null.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) {
            return objectView;
        }

        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Group lookups merge both sources: the page's views are appended to the list the base
        // returns.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);

        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));

        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        // Same merge as for groups, keyed by owner identifier.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerId);

        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerId));

        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // The order is reversed here: the page's view wins, and the base is asked only when the
        // page offers none.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }

        return super.getObjectViewForScreenshot();
    }

    /**
     * Each object that has a view and a non-empty owner identifier is attached as a slave to the
     * view with that identifier. The search starts from the topmost store view, so owners outside
     * this pane can match. The owner "self" stands for this pane's owner and overrides the search.
     * Objects whose owner is not found are skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView rootStoreView = getTopmostStoreView();

        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
            // スレーブのオーナーを検索して、スレーブとして追加する。
            if (view != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = rootStoreView.getObjectViewForIdentifier(object.getOwner());
                // セルフオーナーを扱う。
                if (object.getOwner().equals("self")) {
                    ownerView = this.getOwner();
                }
                if (ownerView != null) {
                    ownerView.attachSlaveView(view);
                }
            }
        }
    }

    /**
     * Mirrors attachSlaveViews and must resolve the same owner for each object, so every slave
     * attached on appearance is removed again.
     */
    protected void detachSlaveViews() {
        StoreBaseView rootStoreView = getTopmostStoreView();

        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();
             // スレーブのオーナーを検索して、スレーブから外す。
            if (view != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = rootStoreView.getObjectViewForIdentifier(object.getOwner());
                // セルフオーナーを扱う。
                if (object.getOwner().equals("self")) {
                    ownerView = this.getOwner();
                }
                if (ownerView != null) {
                    ownerView.detachSlaveView(view);
                }
            }
        }
    }

    /**
     * The top section's "data-binding" property lists identifiers, and the delegate is asked to
     * bind this pane to them. Nothing happens when the section, the property or the delegate is
     * missing.
     */
    protected void attachDataBinding() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        ArrayList<String> identifiers = (section != null) ? section.valuesForProperty("data-binding") : null;
        if (identifiers != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, identifiers);
        }
    }

    /**
     * Asks the delegate to release the same identifiers that attachDataBinding requested.
     */
    protected void detachDataBinding() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        ArrayList<String> identifiers = (section != null) ? section.valuesForProperty("data-binding") : null;
        if (identifiers != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, identifiers);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        // The data-changed action fires before the data-changed script, and both receive the
        // changed values.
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
     * Runs the action named by "action-when-loaded", with parameters from "params-when-loaded".
     * Entries under the nested "params" key become top-level properties. The action fires after a
     * 10 ms delay, while the post action and post script are called right away, without waiting
     * for it.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        final String actionWhenLoaded = (section != null) ? section.valueForProperty("action-when-loaded", null) : null;
        if (actionWhenLoaded != null) {
            HashMap<String, Object> info = (section != null) ? section.paramsForProperty("params-when-loaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(info);

            // パラメータを加える
            HashMap<String, Object> paramInfo = params.paramsForProperty("params");
            // Each value under "params" must be a String, as the cast requires.
            for (String name : paramInfo.keySet()) {
                params.setValueForProperty(name, (String)paramInfo.get(name));
            }

            // アクションの実行を10ms遅らせる。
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
     * The script runs only when no "form-when-loaded" is named or that form validates; the form's
     * data is then passed in. The loaded script passes true as its last argument, the unloaded one
     * passes false.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String scriptWhenLoaded = (section != null) ? section.valueForProperty("script-when-loaded", null) : null;
        if (scriptWhenLoaded != null) {
            String formIdentifier = (section != null) ? section.valueForProperty("form-when-loaded", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(scriptWhenLoaded, formData, true);
            }
        }
    }

    /**
     * Counterpart of performActionWhenLoaded, reading the "-when-unloaded" properties.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        final String actionWhenUnloaded = (section != null) ? section.valueForProperty("action-when-unloaded", null) : null;
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> info = (section != null) ? section.paramsForProperty("params-when-unloaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(info);

            // パラメータを加える
            HashMap<String, Object> paramInfo = params.paramsForProperty("params");
            for (String name : paramInfo.keySet()) {
                params.setValueForProperty(name, (String)paramInfo.get(name));
            }

            // アクションの実行を10ms遅らせる。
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
     * Counterpart of performScriptWhenLoaded, reading the "-when-unloaded" properties and passing
     * false.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (section != null) ? section.valueForProperty("script-when-unloaded", null) : null;
        if (scriptWhenUnloaded != null) {
            String formIdentifier = (section != null) ? section.valueForProperty("form-when-unloaded", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(scriptWhenUnloaded, formData, false);
            }
        }
    }

    /**
     * Built like the loaded action, but every changed data entry is also written as a property
     * after the configured params. A changed value therefore wins: configured {"mode":"a"} and
     * data {"mode":"b"} give mode "b". Data values must be Strings.
     */
    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> data) {
        PapyrusTopSection section = mSbmlView.getTopSection();
        final String actionWhenDataChanged = (section != null) ? section.valueForProperty("action-when-data-changed", null) : null;
        if (actionWhenDataChanged != null) {
            HashMap<String, Object> info = (section != null) ? section.paramsForProperty("params-when-data-changed") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(info);

            // パラメータを加える
            HashMap<String, Object> paramInfo = params.paramsForProperty("params");
            for (String name : paramInfo.keySet()) {
                params.setValueForProperty(name, (String)paramInfo.get(name));
            }
            // 変化したデータを追加する。
            for (String name : data.keySet()) {
                params.setValueForProperty(name, (String)data.get(name));
            }

            // アクションの実行を10ms遅らせる。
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
     * The script is run for the binding identifier instead of through plain performScript.
     */
    protected void performScriptWhenDataChanged(final String identifier, HashMap<String, Object> data) {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String scriptWhenDataChanged = (section != null) ? section.valueForProperty("script-when-data-changed", null) : null;
        if (scriptWhenDataChanged != null) {
            String formIdentifier = (section != null) ? section.valueForProperty("form-when-data-changed", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                // フォームデータにバインディングデータを加える。
                formData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
                formData.putAll(data);

                performScriptForIdentifier(scriptWhenDataChanged, identifier, formData, true);
            }
        }
    }

    /**
     * Built like the loaded action, from the "-when-touched" properties; touchesEnded calls it on
     * a single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        final String actionWhenTouched = (section != null) ? section.valueForProperty("action-when-touched", null) : null;
        if (actionWhenTouched != null) {
            HashMap<String, Object> info = (section != null) ? section.paramsForProperty("params-when-touched") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(info);

            // パラメータを加える
            HashMap<String, Object> paramInfo = params.paramsForProperty("params");
            for (String name : paramInfo.keySet()) {
                params.setValueForProperty(name, (String)paramInfo.get(name));
            }

            // アクションの実行を10ms遅らせる。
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
     * Built like the loaded script, from the "-when-touched" properties, and passes true.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String scriptWhenTouched = (section != null) ? section.valueForProperty("script-when-touched", null) : null;
        if (scriptWhenTouched != null) {
            String formIdentifier = (section != null) ? section.valueForProperty("form-when-touched", null) : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScript(scriptWhenTouched, formData, true);
            }
        }
    }

    /**
     * Asks the delegate to present the popup named by "guide-popup"; nothing happens without that
     * property or a delegate.
     */
    protected void presentGuidePopup() {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String guidePopup = (section != null) ? section.valueForProperty("guide-popup", null) : null;
        if (guidePopup != null && mDelegate != null) {
            mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, guidePopup);
        }
    }

    /**
     * Tries up to three names in order. First "<unit identifier>_pane.sbml" when the unit has its
     * own SBML, then "panes_<owner name>_pane.sbml", using the owner's alternate name when set.
     * The fixed default comes last and is returned without checking that it exists. Example: unit
     * "sale" has its own SBML but no such file, and the owner has no alternate name and is named
     * "top"; then "sale_pane.sbml" and "panes_top_pane.sbml" are checked in turn.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String resourceOwnerName = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        String fileName;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String format = "%s_pane.sbml";
            fileName = String.format(format, displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        String format = "panes_%s_pane.sbml";
        fileName = String.format(format, resourceOwnerName);
        if (resourceLoader.getResourcePathWithName(fileName) != null) {
            return fileName;
        }

        return "panes_default_pane.sbml";
    }

    /**
     * Same fallback with .js files. A unit's own script is looked up only when hasOwnSbml is true.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String resourceOwnerName = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        String fileName;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String format = "%s_pane.js";
            fileName = String.format(format, displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        String format = "panes_%s_pane.js";
        fileName = String.format(format, resourceOwnerName);
        if (resourceLoader.getResourcePathWithName(fileName) != null) {
            return fileName;
        }

        return "panes_default_pane.js";
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> map = super.getTemplateVariables();
        // One-based number: mIndex 2 gives "3".
        map.put("NUMBER", NSString.getStringWithInteger(mIndex+1));
        return map;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> map = super.getEnvironment();
        // The same one-based number as in the template variables, formatted with String.format.
        map.put("NUMBER", String.format("%d", mIndex+1));
        return map;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView view) {
        super.sbmlViewDidFinishLoading(view);

        // Completes a deferred appearance with the same steps as didAppear.
        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            attachSlaveViews();
            attachDataBinding();

            scheduleToReloadSubviews();
            updateStatus();

            performActionWhenLoaded();
            performScriptWhenLoaded();
        }
        // Both flags are updated after the steps, so a later didAppear runs at once. If the pane
        // disappeared first, the request was already cleared and nothing is activated.
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap fires the touched action and script, and they run before the base
        // class handles the touch.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Direction and key events go to the page first; the base sees them only when the page
        // returns false.
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }

        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
        if (mSbmlView.handleKeyDown(keyCode, keyEvent)) {
            return true;
        }

        return super.handleKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent keyEvent) {
        if (mSbmlView.handleKeyUp(keyCode, keyEvent)) {
            return true;
        }

        return super.handleKeyUp(keyCode, keyEvent);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        // Back presses follow the same rule: the page first, then the base.
        if (mSbmlView.handleBackPressed(animated)) {
            return true;
        }

        return super.handleBackPressed(animated);
    }

    @Override
    public void release() {
        super.release();

        // The delegate link is cut before the scroll view is released.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
