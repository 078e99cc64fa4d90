/*
 * Displays one store page: it loads an SBML layout and an optional script chosen for a display
 * unit, and can show a shared navigation bar above the layout with a per-page navibar placed
 * inside it. Each lookup for form data, object views or screenshots tries the superclass first,
 * then the SBML view, then the per-page navibar, then the shared navibar. The loaded page's top
 * section declares hooks such as "action-when-loaded" or "script-when-touched". Lifecycle, touch,
 * key and back events turn these hooks into deferred actions or into scripts that receive form
 * data. setDisplayUnit must load a page before didAppear, because every hook reads the top section
 * of the page the SBML view currently holds.
 */
package net.jalsavo.storebase;

import android.content.Context;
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
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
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

/**
 * Store container that owns an SBML scroll view holding the page content, plus an optional shared
 * navibar and an optional per-page navibar.
 */
@SuppressWarnings("unused")
public class StorePageBaseView extends StoreContainerView {
    /**
     * Chooses the tablet or phone layout resource through BaseKit.isTablet and casts the inflated
     * root, so that layout's root view must be a StorePageBaseView.
     */
    public static StorePageBaseView loadFromXml() {
        StorePageBaseView pageBaseView = (StorePageBaseView) (BaseKit.isTablet() ? BaseKit.loadFromXml("store_pageview_tablet") : BaseKit.loadFromXml("store_pageview_phone"));

        return pageBaseView;
    }

    /**
     * The constructors only pass their arguments to the container; the subviews used below are
     * wired in initSubviews.
     */
    public StorePageBaseView(Context context) {
        super(context);
    }

    public StorePageBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public StorePageBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePageBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mSbmlView.setDelegate(this);
        if (mNavibarView != null) {
            mNavibarView.setPopupMode(true);
        }
    }

    public void setHostView(StoreBaseView hostView) {
        mHostView = hostView;
    }

    public StoreBaseView getHostView() {
        return mHostView;
    }

    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);
        if (mNavibarView != null) {
            mNavibarView.setDelegate(delegate);
        }
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollsToTop = scrollsToTop;
        applyScrollsToTop();
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollsToTop;
    }

    /**
     * The scroll-enabled state is held only by the SBML view, so the setter and getter both go
     * straight to it.
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);
        // Set before the load below, so the environment passed to it includes the catalog view's.
        mContainingCatalogView = getContainingCatalogView();

        if (displayUnit != null) {
            // Resolved through the fallback chain in getSbmlNameForDisplayUnit, so a name is
            // always produced even when no matching resource exists.
            final String sbmlName = getSbmlNameForDisplayUnit(displayUnit);

            final boolean hidesNavibar = displayUnit.hidesNavibar();

            // This passes false whenever there is no shared navibar, so setNavibarVisible never
            // reads the frame of a null navibar. The SBML frame is laid out before the navibar is
            // rebuilt.
            setNavibarVisible(mNavibarView != null && !hidesNavibar);
            if (mNavibarView != null) {
                reloadNavibar();
            }

            // The keep-position flag is handed to the SBML view just before this load, together
            // with the merged environment and the template variables.
            mSbmlView.setKeepsPositionWhenLoading(mKeepsPositionWhenLoading);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }

        // The flag is cleared after each call, so a keep-position request affects only the next
        // display-unit load.
        mKeepsPositionWhenLoading = false;
    }

    @Override
    public boolean hasValidContents() {
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        final String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        final String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);

        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object arg) {
                    // The loader reports the context as a plain Object, so it is cast back before
                    // it is handed to the caller's handler.
                    BKScriptContext scriptContext = (BKScriptContext) arg;

                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public String getScreenName() {
        if (getDisplayUnit() != null) {
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        } else {
            return super.getScreenName();
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        mSbmlView.activateObjects();

        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        presentGuidePopup();
        updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();

        becomeFirstResponderWhenLoaded();

        mSuppressActionWhenLoading = false;
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(0);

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
        if (mNavibarView != null) {
            mNavibarView.didSuspend();
        }
    }

    @Override
    public void didResume() {
        super.didResume();

        mSbmlView.resumeObjects();
        if (mNavibarView != null) {
            mNavibarView.didResume();
        }
    }

    @Override
    public void discardCaches() {
        super.discardCaches();

        mSbmlView.discardCaches();
        if (mNavibarView != null) {
            mNavibarView.discardCaches();
        }
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        if (mNavibarView != null) {
            updateNavibar();
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        HashMap<String, Object> formData = super.getFormDataForIdentifier(formIdentifier);
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(formIdentifier);
        }
        if (formData == null && mPageNavibar != null) {
            formData = mPageNavibar.getFormDataForIdentifier(formIdentifier);
        }
        if (formData == null && mNavibarView != null) {
            formData = mNavibarView.getFormDataForIdentifier(formIdentifier);
        }

        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        if (!super.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        if (!mSbmlView.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        if (mPageNavibar != null && !mPageNavibar.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        if (mNavibarView != null && !mNavibarView.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }

        return true;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }
        if (objectView == null && mPageNavibar != null) {
            objectView = mPageNavibar.getObjectViewForIdentifier(identifier);
        }
        if (objectView == null && mNavibarView != null) {
            objectView = mNavibarView.getObjectViewForIdentifier(identifier);
        }

        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViewArray = super.getObjectViewsForGroup(group);

        objectViewArray.addAll(mSbmlView.getObjectViewsForGroup(group));
        if (mPageNavibar != null) {
            objectViewArray.addAll(mPageNavibar.getObjectViewsForGroup(group));
        }
        if (mNavibarView != null) {
            objectViewArray.addAll(mNavibarView.getObjectViewsForGroup(group));
        }

        return objectViewArray;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViewArray = super.getObjectViewsForOwner(owner);

        objectViewArray.addAll(mSbmlView.getObjectViewsForOwner(owner));
        if (mPageNavibar != null) {
            objectViewArray.addAll(mPageNavibar.getObjectViewsForOwner(owner));
        }
        if (mNavibarView != null) {
            objectViewArray.addAll(mNavibarView.getObjectViewsForOwner(owner));
        }

        return objectViewArray;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objectView = super.getObjectViewForScreenshot();

        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForScreenshot();
        }
        if (objectView == null && mPageNavibar != null) {
            objectView = mPageNavibar.getObjectViewForScreenshot();
        }
        if (objectView == null && mNavibarView != null) {
            objectView = mNavibarView.getObjectViewForScreenshot();
        }

        return objectView;
    }

    /**
     * When visible is true, mNavibarView must be non-null, because its frame is read before the
     * null check. For example, with bounds 320 by 800 and a navibar bottom edge of 56, the SBML
     * view gets the frame (0, 56, 320, 744). When the bar is hidden, the SBML view gets the full
     * bounds.
     */
    protected void setNavibarVisible(boolean visible) {
        float contentTop = visible ? mNavibarView.getFrame().getMaxY() : 0;
        float contentWidth = getBounds().width;
        float contentHeight = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);

        mSbmlView.setFrame(new Rect(0, contentTop, contentWidth, contentHeight));

        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void reloadNavibar() {
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();

        if (getDisplayUnit().hasOwnTitle()) {
            mNavibarView.setTitle(getDisplayUnit().getNavibarTitle());
        }

        // The per-page navibar is created lazily and then refreshed with the current unit and
        // catalog between disappear and appear. The shared navibar's back buttons are added to it.
        // If a later unit has no navibar of its own, an existing per-page navibar is removed.
        if (getDisplayUnit().hasOwnNavibar()) {
            if (mPageNavibar == null) {
                loadOwnNavibar();
            }

            mPageNavibar.didDisappear();
            mPageNavibar.setDisplayUnit(getDisplayUnit(), getCatalog());
            mPageNavibar.didAppear();

            if (getDisplayUnit().hasOwnTitle()) {
                mPageNavibar.setTitle(getDisplayUnit().getNavibarTitle());
            }

            ArrayList<PapyrusButton> backButtons = mNavibarView.getBackButtons();
            for (PapyrusButton backButton : backButtons) {
                mPageNavibar.addView(backButton);
            }
        } else if (mPageNavibar != null) {
            unloadOwnNavibar();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void updateNavibar() {
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();

        if (mPageNavibar != null) {
            mPageNavibar.updateStatus();
            mPageNavibar.updateSubviews();
        }
    }

    /**
     * The per-page navibar copies the shared navibar's bounds and resizes flexibly with it, and
     * its background is transparent. It shares the page's delegate and layout, passes touches to
     * the shared navibar, and is added as a child of that navibar.
     */
    protected void loadOwnNavibar() {
        mPageNavibar = new StorePageNavibarView(getContext(), mNavibarView.getBounds());
        mPageNavibar.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mPageNavibar.setBackgroundColor(0);

        mPageNavibar.setDelegate(getDelegate());
        mPageNavibar.setLayout(getLayout());
        mPageNavibar.setTouchResponder(mNavibarView);

        mNavibarView.addView(mPageNavibar);
    }

    /**
     * The field is nulled after removal, so the next reloadNavibar for a unit with its own navibar
     * creates a fresh one.
     */
    protected void unloadOwnNavibar() {
        mPageNavibar.removeFromSuperview();

        mPageNavibar = null;
    }

    /**
     * Links each SBML object that has a view and a non-empty owner to the owner's view. The owner
     * view is looked up from the topmost store view, so it need not be inside this page. Objects
     * without a view, and owners that are not found, are skipped. getOwner() must not return null.
     */
    protected void attachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();

        for (PapyrusObject pageObject : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView pageObjectView = (PapyrusObjectView) pageObject.getView();
            if (pageObjectView == null) {
                continue;
            }

            if (pageObject.getOwner().length() > 0) {
                PapyrusObjectView ownerObjectView = topmostStoreView.getObjectViewForIdentifier(pageObject.getOwner());
                if (ownerObjectView != null) {
                    ownerObjectView.attachSlaveView(pageObjectView);
                }
            }
        }
    }

    /**
     * This walks the same objects and owners as attachSlaveViews, so it undoes each link made on
     * appear, provided the page has not been reloaded in between.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();

        for (PapyrusObject pageObject : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView pageObjectView = (PapyrusObjectView) pageObject.getView();
            if (pageObjectView == null) {
                continue;
            }

            if (pageObject.getOwner().length() > 0) {
                PapyrusObjectView ownerObjectView = topmostStoreView.getObjectViewForIdentifier(pageObject.getOwner());
                if (ownerObjectView != null) {
                    ownerObjectView.detachSlaveView(pageObjectView);
                }
            }
        }
    }

    /**
     * Passes every "data-binding" value of the top section to the delegate. Nothing happens when
     * there is no loaded page, the property is missing or no delegate is set.
     */
    protected void attachDataBinding() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        ArrayList<String> propertyValues = pageTopSection != null ? pageTopSection.valuesForProperty("data-binding") : null;

        if (propertyValues != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, propertyValues);
        }
    }

    /**
     * This sends the same "data-binding" values as attachDataBinding, so the delegate can detach
     * exactly what was attached.
     */
    protected void detachDataBinding() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        ArrayList<String> propertyValues = pageTopSection != null ? pageTopSection.valuesForProperty("data-binding") : null;

        if (propertyValues != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, propertyValues);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String bindingIdentifier, final HashMap<String, Object> bindingData) {
        performActionWhenDataChanged(bindingIdentifier, bindingData);
        performScriptWhenDataChanged(bindingIdentifier, bindingData);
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
     * All action hooks follow this pattern. The action name comes from the top section, and the
     * params come from the matching "params-when-..." property. Each entry of the nested "params"
     * map is also copied up as a top-level value, so {"params": {"id": "7"}} gives id = "7".
     * Values are cast to String, and the action is skipped while loading is suppressed.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String action = pageTopSection != null ? pageTopSection.valueForProperty("action-when-loaded") : null;

        if (action != null && !mSuppressActionWhenLoading) {
            HashMap<String, Object> paramsDict = pageTopSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

            HashMap<String, ?> pairs = actionParams.paramsForProperty("params");
            for (String key : pairs.keySet()) {
                actionParams.setValueForProperty(key, (String) pairs.get(key));
            }

            // didFireAction is deferred through BaseKit.performBlockAfterDelay. actionParams is
            // final because the anonymous Runnable captures it.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });

            // The post-action and post-script steps are called now with the same params, not
            // inside the delayed block.
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * All script hooks follow this pattern. If a "form-when-..." property names a form, that form
     * must validate or the script is skipped, and the form's data is passed to the script. With no
     * form named, the script runs with null data.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String script = pageTopSection != null ? pageTopSection.valueForProperty("script-when-loaded") : null;

        if (script != null && !mSuppressActionWhenLoading) {
            final String form = pageTopSection != null ? pageTopSection.valueForProperty("form-when-loaded") : null;
            final boolean formIsValid = form != null ? validateFormDataForIdentifier(form) : true;

            if (formIsValid) {
                final HashMap<String, Object> formData = form != null ? getFormDataForIdentifier(form) : null;

                performScript(script, formData, true);
            }
        }
    }

    /**
     * Same pattern as performActionWhenLoaded with the "-when-unloaded" properties, but the
     * suppression flag is not checked.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String action = pageTopSection != null ? pageTopSection.valueForProperty("action-when-unloaded") : null;

        if (action != null) {
            HashMap<String, Object> paramsDict = pageTopSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

            HashMap<String, ?> pairs = actionParams.paramsForProperty("params");
            for (String key : pairs.keySet()) {
                actionParams.setValueForProperty(key, (String) pairs.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });

            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * Same form-gated pattern as the load script, with false as the last argument to
     * performScript.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String script = pageTopSection != null ? pageTopSection.valueForProperty("script-when-unloaded") : null;

        if (script != null) {
            final String form = pageTopSection != null ? pageTopSection.valueForProperty("form-when-unloaded") : null;
            final boolean formIsValid = form != null ? validateFormDataForIdentifier(form) : true;

            if (formIsValid) {
                final HashMap<String, Object> formData = form != null ? getFormDataForIdentifier(form) : null;

                performScript(script, formData, false);
            }
        }
    }

    /**
     * Binding data is copied after the "params" entries, so it wins on a shared key: params
     * {"mode": "a"} and binding {"mode": "b"} give mode = "b". Binding values must be Strings
     * because of the cast.
     */
    protected void performActionWhenDataChanged(String bindingIdentifier, final HashMap<String, Object> bindingData) {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String action = pageTopSection != null ? pageTopSection.valueForProperty("action-when-data-changed") : null;

        if (action != null) {
            HashMap<String, Object> paramsDict = pageTopSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

            HashMap<String, ?> pairs = actionParams.paramsForProperty("params");
            for (String key : pairs.keySet()) {
                actionParams.setValueForProperty(key, (String) pairs.get(key));
            }

            pairs = bindingData;
            for (String key : pairs.keySet()) {
                actionParams.setValueForProperty(key, (String) pairs.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });

            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * The form data is copied into a new map before the binding data is merged in, so the form's
     * own map is left unchanged. Binding keys override form fields with the same name. The script
     * runs with the binding identifier.
     */
    protected void performScriptWhenDataChanged(String bindingIdentifier, final HashMap<String, Object> bindingData) {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String script = pageTopSection != null ? pageTopSection.valueForProperty("script-when-data-changed") : null;

        if (script != null) {
            final String form = pageTopSection != null ? pageTopSection.valueForProperty("form-when-data-changed") : null;
            final boolean formIsValid = form != null ? validateFormDataForIdentifier(form) : true;

            if (formIsValid) {
                final HashMap<String, Object> formData = form != null ? getFormDataForIdentifier(form) : null;
                final HashMap<String, Object> combinedDict = new HashMap<>(NSDictionary.safeDictionary(formData));

                combinedDict.putAll(bindingData);

                performScriptForIdentifier(script, bindingIdentifier, combinedDict, true);
            }
        }
    }

    /**
     * Same action pattern as the load hook, using the "-when-touched" properties, with no
     * suppression check.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String action = pageTopSection != null ? pageTopSection.valueForProperty("action-when-touched") : null;

        if (action != null) {
            HashMap<String, Object> paramsDict = pageTopSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

            HashMap<String, ?> pairs = actionParams.paramsForProperty("params");
            for (String key : pairs.keySet()) {
                actionParams.setValueForProperty(key, (String) pairs.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });

            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * Same form-gated script pattern, using the "-when-touched" properties.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String script = pageTopSection != null ? pageTopSection.valueForProperty("script-when-touched") : null;

        if (script != null) {
            final String form = pageTopSection != null ? pageTopSection.valueForProperty("form-when-touched") : null;
            final boolean formIsValid = form != null ? validateFormDataForIdentifier(form) : true;

            if (formIsValid) {
                final HashMap<String, Object> formData = form != null ? getFormDataForIdentifier(form) : null;

                performScript(script, formData, true);
            }
        }
    }

    /**
     * "key" is set after the "params" copy, so the pressed key code, as a string, replaces any
     * "key" entry declared in the params.
     */
    protected void performActionWhenKeyDown(int keyCode) {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String action = pageTopSection != null ? pageTopSection.valueForProperty("action-when-key-down") : null;

        if (action != null) {
            HashMap<String, Object> paramsDict = pageTopSection.paramsForProperty("params-when-key-down");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

            HashMap<String, ?> pairs = actionParams.paramsForProperty("params");
            for (String key : pairs.keySet()) {
                actionParams.setValueForProperty(key, (String) pairs.get(key));
            }

            actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });

            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * "key" is added to a copy of the form data, replacing any form field named "key".
     */
    protected void performScriptWhenKeyDown(int keyCode) {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String script = pageTopSection != null ? pageTopSection.valueForProperty("script-when-key-down") : null;

        if (script != null) {
            final String form = pageTopSection != null ? pageTopSection.valueForProperty("form-when-key-down") : null;
            final boolean formIsValid = form != null ? validateFormDataForIdentifier(form) : true;

            if (formIsValid) {
                final HashMap<String, Object> formData = form != null ? getFormDataForIdentifier(form) : null;
                final HashMap<String, Object> combinedDict = new HashMap<>(NSDictionary.safeDictionary(formData));

                combinedDict.put("key", NSString.getStringWithInteger(keyCode));

                performScript(script, combinedDict, false);
            }
        }
    }

    /**
     * This mirrors performActionWhenKeyDown with the "-when-key-up" properties.
     */
    protected void performActionWhenKeyUp(int keyCode) {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String action = pageTopSection != null ? pageTopSection.valueForProperty("action-when-key-up") : null;

        if (action != null) {
            HashMap<String, Object> paramsDict = pageTopSection.paramsForProperty("params-when-key-up");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

            HashMap<String, ?> pairs = actionParams.paramsForProperty("params");
            for (String key : pairs.keySet()) {
                actionParams.setValueForProperty(key, (String) pairs.get(key));
            }

            actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });

            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * This mirrors performScriptWhenKeyDown with the "-when-key-up" properties.
     */
    protected void performScriptWhenKeyUp(int keyCode) {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String script = pageTopSection != null ? pageTopSection.valueForProperty("script-when-key-up") : null;

        if (script != null) {
            final String form = pageTopSection != null ? pageTopSection.valueForProperty("form-when-key-up") : null;
            final boolean formIsValid = form != null ? validateFormDataForIdentifier(form) : true;

            if (formIsValid) {
                final HashMap<String, Object> formData = form != null ? getFormDataForIdentifier(form) : null;
                final HashMap<String, Object> combinedDict = new HashMap<>(NSDictionary.safeDictionary(formData));

                combinedDict.put("key", NSString.getStringWithInteger(keyCode));

                performScript(script, combinedDict, false);
            }
        }
    }

    /**
     * Same action pattern as the other hooks, with the "-when-back" properties.
     */
    protected void performActionWhenBack() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String action = pageTopSection != null ? pageTopSection.valueForProperty("action-when-back") : null;

        if (action != null) {
            HashMap<String, Object> paramsDict = pageTopSection.paramsForProperty("params-when-back");
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsDict);

            HashMap<String, ?> pairs = actionParams.paramsForProperty("params");
            for (String key : pairs.keySet()) {
                actionParams.setValueForProperty(key, (String) pairs.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, actionParams);
                }
            });

            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    /**
     * This only checks whether the property is present, so handleBackPressed can decide to consume
     * back without running anything.
     */
    protected boolean hasActionWhenBack() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String action = pageTopSection != null ? pageTopSection.valueForProperty("action-when-back") : null;

        return (action != null);
    }

    protected void performScriptWhenBack() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String script = pageTopSection != null ? pageTopSection.valueForProperty("script-when-back") : null;

        if (script != null) {
            final String form = pageTopSection != null ? pageTopSection.valueForProperty("form-when-back") : null;
            final boolean formIsValid = form != null ? validateFormDataForIdentifier(form) : true;

            if (formIsValid) {
                final HashMap<String, Object> formData = form != null ? getFormDataForIdentifier(form) : null;

                performScript(script, formData, false);
            }
        }
    }

    /**
     * This is the script counterpart of hasActionWhenBack.
     */
    protected boolean hasScriptWhenBack() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String script = pageTopSection != null ? pageTopSection.valueForProperty("script-when-back") : null;

        return (script != null);
    }

    /**
     * The identifier is resolved through the full lookup cascade, so a navibar field can also take
     * focus. An unknown identifier is ignored.
     */
    protected void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String firstResponder = pageTopSection != null ? pageTopSection.valueForProperty("first-responder") : null;

        if (firstResponder != null) {
            PapyrusObjectView firstResponderView = getObjectViewForIdentifier(firstResponder);
            if (firstResponderView != null) {
                firstResponderView.becomeFirstResponder();
            }
        }
    }

    /**
     * Only the identifier from "guide-popup" is sent to the delegate, which decides how to present
     * the popup.
     */
    protected void presentGuidePopup() {
        PapyrusTopSection pageTopSection = mSbmlView.getTopSection();
        final String guidePopup = pageTopSection != null ? pageTopSection.valueForProperty("guide-popup") : null;

        if (guidePopup != null && mDelegate != null) {
            mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, guidePopup);
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }

        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        performActionWhenKeyDown(keyCode);
        performScriptWhenKeyDown(keyCode);

        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }

        if (isDirectionKeyCode(keyCode) && handleDirectionKeyCode(keyCode)) {
            return true;
        }

        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        performActionWhenKeyUp(keyCode);
        performScriptWhenKeyUp(keyCode);

        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }

        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        // Back is consumed only on the back-key call, and only if the page declares a back
        // action or script. The SBML view is not asked in that case.
        if (animated && (hasActionWhenBack() || hasScriptWhenBack())) {
            // Both hooks are called; each checks its own property, so one that is not declared
            // does nothing.
            performActionWhenBack();
            performScriptWhenBack();

            return true;
        }

        // Otherwise the SBML view, and then the superclass, may handle back.
        if (mSbmlView.handleBackPressed(animated)) {
            return true;
        }

        return super.handleBackPressed(animated);
    }

    /**
     * Pushes the stored flag to the SBML view, which does the actual scrolling.
     */
    protected void applyScrollsToTop() {
        mSbmlView.setScrollsToTop(mScrollsToTop);
    }

    /**
     * A unit with its own SBML first tries "<identifier>_page.sbml", for example "sale_page.sbml",
     * but only if that resource exists. Banner, showcase and collection units then use the type
     * chain. Any other type gets "catalog_default_page.sbml" without an existence check. getType()
     * must be non-null.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            final String thisSbmlName = String.format("%s_page.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(thisSbmlName) != null) {
                return thisSbmlName;
            }
        }

        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            return "catalog_default_page.sbml";
        }
    }

    /**
     * Tries names from most to least specific and returns the first one whose resource exists. For
     * type "banner", owner "home", template "wide" and no category, it tries
     * "banner_home_wide_page.sbml", then "banner_home_page.sbml", then
     * "banner_default_wide_page.sbml". Finally it returns "banner_default_page.sbml" without
     * checking that it exists.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String displayUnitType) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        final String subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        final String category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        final String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        // An "alternate-name" in the unit's environment replaces the owner in every owner-based
        // name below.
        final String owner = alternateName != null ? alternateName : displayUnit.getOwner();
        // The template defaults to an empty string, and an empty template skips every
        // template-specific name.
        final String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        // With a category, the category unit's own "<id>_page_<template>.sbml" and
        // "<id>_page.sbml" come first, if the category has its own SBML. Then
        // "category_<owner>_<template>_page.sbml" and "category_<owner>_page.sbml" are tried. The
        // category lookup must return a non-null unit.
        if (category != null) {
            DisplayUnit categoryDisplayUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);

            if (categoryDisplayUnit.hasOwnSbml()) {
                if (template.length() > 0) {
                    final String categoryPageSbmlName = String.format("%s_page_%s.sbml", categoryDisplayUnit.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(categoryPageSbmlName) != null) {
                        return categoryPageSbmlName;
                    }
                }

                {
                    final String categoryPageSbmlName = String.format("%s_page.sbml", categoryDisplayUnit.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(categoryPageSbmlName) != null) {
                        return categoryPageSbmlName;
                    }
                }
            }

            if (template.length() > 0) {
                final String categoryPageSbmlName = String.format("category_%s_%s_page.sbml", owner, template);
                if (resourceLoader.getResourcePathWithName(categoryPageSbmlName) != null) {
                    return categoryPageSbmlName;
                }
            }

            {
                final String categoryPageSbmlName = String.format("category_%s_page.sbml", owner);
                if (resourceLoader.getResourcePathWithName(categoryPageSbmlName) != null) {
                    return categoryPageSbmlName;
                }
            }
        }

        // The type-based names are reached when there is no category, or when none of the category
        // names exist.
        if (template.length() > 0) {
            final String defaultTemplatePageSbmlName = String.format("%s_%s_%s_page.sbml", displayUnitType, owner, template);
            if (resourceLoader.getResourcePathWithName(defaultTemplatePageSbmlName) != null) {
                return defaultTemplatePageSbmlName;
            }
        }

        {
            final String defaultPageSbmlName = String.format("%s_%s_page.sbml", displayUnitType, owner);
            if (resourceLoader.getResourcePathWithName(defaultPageSbmlName) != null) {
                return defaultPageSbmlName;
            }
        }

        if (template.length() > 0) {
            final String defaultTemplatePageSbmlName = String.format("%s_default_%s_page.sbml", displayUnitType, template);
            if (resourceLoader.getResourcePathWithName(defaultTemplatePageSbmlName) != null) {
                return defaultTemplatePageSbmlName;
            }
        }

        // This last name is returned even when no such resource exists, so the caller always gets
        // a name.
        return String.format("%s_default_page.sbml", displayUnitType);
    }

    /**
     * This follows the same order as getSbmlNameForDisplayUnit with ".js" names. The unit's own
     * script is tried only when the unit has its own SBML. Other types fall back to
     * "catalog_default_page.js".
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            final String thisScriptName = String.format("%s_page.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(thisScriptName) != null) {
                return thisScriptName;
            }
        }

        if (displayUnit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            return "catalog_default_page.js";
        }
    }

    /**
     * This is the same fallback chain as the SBML lookup with ".js" names. For type "collection",
     * owner "home" and no template, it tries "collection_home_page.js" and then returns
     * "collection_default_page.js" unchecked. loadScriptContextWithHandler then finds out whether
     * that file exists.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String displayUnitType) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        final String subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        final String category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        final String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        final String owner = alternateName != null ? alternateName : displayUnit.getOwner();
        final String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        if (category != null) {
            // The category unit must be non-null here, because hasOwnSbml is called on it
            // directly.
            DisplayUnit categoryDisplayUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);

            if (categoryDisplayUnit.hasOwnSbml()) {
                if (template.length() > 0) {
                    final String categoryPageScriptName = String.format("%s_page_%s.js", categoryDisplayUnit.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(categoryPageScriptName) != null) {
                        return categoryPageScriptName;
                    }
                }

                {
                    final String categoryPageScriptName = String.format("%s_page.js", categoryDisplayUnit.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(categoryPageScriptName) != null) {
                        return categoryPageScriptName;
                    }
                }
            }

            if (template.length() > 0) {
                final String categoryPageScriptName = String.format("category_%s_%s_page.js", owner, template);
                if (resourceLoader.getResourcePathWithName(categoryPageScriptName) != null) {
                    return categoryPageScriptName;
                }
            }

            {
                final String categoryPageScriptName = String.format("category_%s_page.js", owner);
                if (resourceLoader.getResourcePathWithName(categoryPageScriptName) != null) {
                    return categoryPageScriptName;
                }
            }
        }

        if (template.length() > 0) {
            final String defaultTemplatePageScriptName = String.format("%s_%s_%s_page.js", displayUnitType, owner, template);
            if (resourceLoader.getResourcePathWithName(defaultTemplatePageScriptName) != null) {
                return defaultTemplatePageScriptName;
            }
        }

        {
            final String defaultPageScriptName = String.format("%s_%s_page.js", displayUnitType, owner);
            if (resourceLoader.getResourcePathWithName(defaultPageScriptName) != null) {
                return defaultPageScriptName;
            }
        }

        if (template.length() > 0) {
            final String defaultTemplatePageScriptName = String.format("%s_default_%s_page.js", displayUnitType, template);
            if (resourceLoader.getResourcePathWithName(defaultTemplatePageScriptName) != null) {
                return defaultTemplatePageScriptName;
            }
        }

        return String.format("%s_default_page.js", displayUnitType);
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        if (mContainingCatalogView != null) {
            HashMap<String, String> environment = mContainingCatalogView.getEnvironment();
            environment.putAll(super.getEnvironment());

            return environment;
        } else {
            return super.getEnvironment();
        }
    }

    @Override
    public void release() {
        super.release();

        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**
     * Null unless the current display unit has its own navibar. Every lookup checks it before use.
     */
    private StorePageNavibarView mPageNavibar;

    /**
     * This holds the loaded page, whose top section drives every hook in this class.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * May be null. Its unguarded uses in this class are reached only after a null check, or when
     * visible is true.
     */
    protected SubViewNavibarView mNavibarView;
    /**
     * Set on each setDisplayUnit before loading, and merged into getEnvironment.
     */
    protected StoreCatalogBaseView mContainingCatalogView;

    /**
     * Read and written only through setHostView and getHostView.
     */
    private StoreBaseView mHostView;

    /**
     * Stored here so scrollsToTop() can answer without asking the SBML view.
     */
    private boolean mScrollsToTop;
}
