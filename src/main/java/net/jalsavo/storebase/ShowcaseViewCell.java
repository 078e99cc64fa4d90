/*
 * Shows one showcase cell by loading an SBML layout into a full-size PapyrusSbmlView child and
 * routing lifecycle, input, form and lookup calls through that view. setDisplayUnit picks the
 * layout file from a fallback ladder of resource names and starts the load, in the foreground or
 * the background. didAppear then activates objects, attaches slave views and data binding, and
 * fires the when-loaded action and script, and didDisappear reverses those steps. If didAppear
 * arrives while a background load is still running, mRequestToAppear records the pending
 * appearance and sbmlViewDidFinishLoading performs it once loading ends. Selection, focus and
 * index feed the environment and template variables read during loading.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Constructor;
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

public class ShowcaseViewCell extends ShowcaseBaseView
{
    /**
     * Created in initSubviews and used without a null check by most methods here, so it must exist
     * before setDisplayUnit or any lifecycle call.
     */
    protected PapyrusSbmlView mSbmlView;
    /**
     * Set when didAppear arrives during an unfinished background load. sbmlViewDidFinishLoading
     * then performs the appear steps, and either that callback or didDisappear clears it.
     */
    protected boolean mRequestToAppear;
    /**
     * False at first and again whenever setDisplayUnit starts a background load; only
     * sbmlViewDidFinishLoading sets it true.
     */
    protected boolean mLoadingDone;
    /**
     * Only stored; unlike selection and focus, changing it triggers no reload.
     */
    private boolean mHighlighted;
    private boolean mSelected;
    private boolean mFocused;
    /**
     * Zero-based position. getTemplateVariables and getEnvironment expose it one-based as NUMBER,
     * so index 0 becomes "1".
     */
    private int mIndex;
    /**
     * Stored and returned as given; nothing in this class reads it.
     */
    private int mLoadSignature;

    /**
     * Builds a cell of the given class through its public (Context, Rect) constructor, using a
     * Rect made from size. Any failure returns null instead of throwing, so callers must check for
     * null. Failures include a class without that constructor, a constructor that throws, and a
     * class that is not a ShowcaseViewCell, because the cast is inside the try.
     */
    static public ShowcaseViewCell createViewForClass(Class clazz, Context context, Size size)
    {
        try {
            Constructor constructor = clazz.getConstructor(Context.class, Rect.class);
            Rect rect = new Rect(size);
            Object object = constructor.newInstance(context, rect);
            return (ShowcaseViewCell)object;
        } catch (Exception e) {
            return null;
        }
    }

    public ShowcaseViewCell(Context context)
    {
        super(context);
    }

    public ShowcaseViewCell(Context context, Rect rect)
    {
        super(context, rect);
    }

    /**
     * Keeps the cell itself transparent, so only the SBML content, which also gets a transparent
     * background, draws anything.
     */
    @Override
    public void initAttributes()
    {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Creates the SBML view at the cell's bounds with a flexible size mask so it resizes with the
     * cell. It also makes this cell the view's delegate, which is how sbmlViewDidFinishLoading
     * reaches this class.
     */
    @Override
    public void initSubviews()
    {
        super.initSubviews();

        // sbmlView (flexible width | flexible height)
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    /**
     * Chooses the layout through getSbmlNameForDisplayUnit and loads it with the current
     * environment and template variables. STATE and NUMBER are therefore fixed at their values
     * when this is called.
     */
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog)
    {
        super.setDisplayUnit(displayUnit, catalog);
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        // The background-loading flag is set before the load call below, so the mode is in place
        // when loading begins. A transient display unit always loads in the foreground; see
        // needsBackgroundLoading.
        mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
        // In foreground mode mLoadingDone is left as it was; didAppear only consults it when
        // background loading is on.
        if(mSbmlView.usesBackgroundLoading()){
            // 백그라운드 로딩 상태로 들어간다는 의미이고, 로딩이 완료되면 콜백이 와서 true가 될거다.
            mLoadingDone = false;
        }
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    /**
     * Contents count as valid once the SBML view has a page, whatever the load mode.
     */
    @Override
    public boolean hasValidContents() {
        return mSbmlView.getPage() != null;
    }

    @Override
    public boolean reloadsWhenResize()
    {
        return mSbmlView.reloadsWhenResize();
    }

    /**
     * Compares by identity with the shared transient unit, which never loads in the background;
     * every other unit follows the owner's setting.
     */
    @Override
    public boolean needsBackgroundLoading()
    {
        if (getDisplayUnit() == DisplayUnit.getTransient()) {
            return false;
        } else {
            return getOwner().needsBackgroundLoading();
        }
    }

    /**
     * Resolves the script name with getScriptNameForDisplayUnit and loads that file, passing the
     * resulting BKScriptContext to handler. The last fallback names are returned without a lookup,
     * so the path can still be null. In that case the base class loading is used instead.
     */
    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler)
    {
        String name = getScriptNameForDisplayUnit(getDisplayUnit());
        String path = getResourceLoader().getResourcePathWithName(name);
        if (path != null) {
            loadScriptContentsOfFileWithHandler(path, new RunBlock() {
                public void run(Object arg1) {
                    // The callback argument is cast to BKScriptContext before it is passed on, so
                    // any other type throws ClassCastException.
                    BKScriptContext scriptContext = (BKScriptContext)arg1;
                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    /**
     * In the immediate branch, objects are activated first, then slave views and data binding are
     * attached and status is updated. The when-loaded action and script fire last, after the
     * layout is active and bound.
     */
    @Override
    public void didAppear()
    {
        super.didAppear();

        // This else branch must stay in step with the deferred sequence in
        // sbmlViewDidFinishLoading. Changing one without the other makes immediate and background
        // appearance behave differently.
        if (mSbmlView.usesBackgroundLoading() && mLoadingDone == false){
            // row가 표시되는 상태가 됐지만 아직 초기화가 되지 않았음을 저장한다.
            mRequestToAppear = true;
            // 로딩이 끝나면 콜백이 와서 아래 초기화도 해줄거다.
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

    /**
     * While an appearance is still pending, the attach steps and when-loaded hooks never ran, so
     * only deactivateObjects is called. Otherwise the full teardown detaches what didAppear
     * attached and fires the when-unloaded action and script. Example: if the cell appears and
     * then disappears before a background load ends, only deactivation happens. Because
     * mRequestToAppear is cleared below, the later sbmlViewDidFinishLoading then skips activation.
     */
    @Override
    public void didDisappear()
    {
        super.didDisappear();

        if (mSbmlView.usesBackgroundLoading() && mRequestToAppear){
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
        // row가 사라진 상태 적용
        mRequestToAppear = false;
    }

    /**
     * Objects are suspended only when no appearance is pending, because a pending cell has not
     * activated them yet. didResume uses the same guard, so suspend and resume stay paired.
     */
    @Override
    public void didSuspend()
    {
        super.didSuspend();
        if (!mRequestToAppear) {
            mSbmlView.suspendObjects();
        }
    }

    @Override
    public void didResume()
    {
        super.didResume();
        if (!mRequestToAppear) {
            mSbmlView.resumeObjects();
        }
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

    /**
     * Refreshes base status and then the SBML objects. Both appear paths call it after data
     * binding is attached.
     */
    @Override
    public void updateStatus()
    {
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    /**
     * Lists only the objects of the loaded layout, not any from the base class. attachSlaveViews
     * and detachSlaveViews walk this list.
     */
    @Override
    public ArrayList<PapyrusObject> getObjects()
    {
        return mSbmlView.getObjects();
    }

    public void setHighlighted(boolean highlighted)
    {
        mHighlighted = highlighted;
    }

    public boolean isHighlighted()
    {
        return mHighlighted;
    }

    /**
     * Reloads only on a real change and only once a catalog is set, because selection reaches the
     * layout through the STATE environment value. Before a catalog exists, the new value is just
     * stored for the next load.
     */
    @Override
    public void setSelected(boolean selected)
    {
        if (mSelected != selected) {
            mSelected = selected;
            if (getCatalog() != null) {
                reloadData();
            }
        }
    }

    @Override
    public boolean isSelected()
    {
        return mSelected;
    }

    /**
     * Uses the same guard as setSelected. getEnvironment gives focus precedence, so toggling
     * selection while focused still reloads but leaves STATE at "focused".
     */
    public void setFocused(boolean focused)
    {
        if (mFocused != focused) {
            mFocused = focused;
            if (getCatalog() != null) {
                reloadData();
            }
        }
    }

    @Override
    public boolean isFocused() {
        return mFocused;
    }

    public void setIndex(int index)
    {
        this.mIndex = index;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public void setLoadSignature(int loadSignature) { mLoadSignature = loadSignature; }

    public int getLoadSignature() { return mLoadSignature;}

    /**
     * Reports the mode chosen by the last setDisplayUnit.
     */
    public boolean usesBackgroundLoading() { return mSbmlView.usesBackgroundLoading(); }

    /**
     * The base class answers first; the SBML view is asked only when the base returns null for
     * identifier.
     */
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier)
    {
        HashMap<String, Object> formData;
        if ((formData = super.getFormDataForIdentifier(identifier)) != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    /**
     * Both checks must pass. A base failure returns false without consulting the SBML view.
     */
    @Override
    public boolean validateFormDataForIdentifier(String identifier)
    {
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    /**
     * Uses the same base-first order as getFormDataForIdentifier.
     */
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        PapyrusObjectView objectView;
        if ((objectView = super.getObjectViewForIdentifier(identifier)) != null) {
            return objectView;
        } else {
            return mSbmlView.getObjectViewForIdentifier(identifier);
        }
    }

    /**
     * Appends the SBML view's matches to the list returned by the base class and returns that same
     * list, so base matches come first. The base must return a non-null list, or addAll throws.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName)
    {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return objectViews;
    }

    /**
     * Uses the same merge as getObjectViewsForGroup, keyed by owner id.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId)
    {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerId);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
        return objectViews;
    }

    /**
     * Reverses the order used by the other lookups: the SBML view's screenshot view wins, and the
     * base class is asked only when the view has none.
     */
    @Override
    public PapyrusObjectView getObjectViewForScreenshot()
    {
        PapyrusObjectView objectView;
        if ((objectView = mSbmlView.getObjectViewForScreenshot()) != null) {
            return objectView;
        } else {
            return super.getObjectViewForScreenshot();
        }
    }

    /**
     * For each layout object with a view and a non-empty owner, finds the owner view by that
     * identifier in the topmost store view and attaches the object's view to it as a slave. The
     * owner "self" always maps to this cell's getOwner(), even when the topmost lookup found a
     * view named "self". Objects whose owner cannot be found are skipped without error.
     */
    protected void attachSlaveViews()
    {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = NSArray.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            // An object with no view or an empty owner string is not linked to anything.
            if (objectView == null || object.getOwner().length() == 0) {
                continue;
            }
            PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
            if (object.getOwner().equals("self")) {
                ownerView = getOwner();
            }
            if (ownerView != null) {
                ownerView.attachSlaveView(objectView);
            }
        }
    }

    /**
     * Walks the same list with the same owner resolution as attachSlaveViews. Each slave is
     * therefore detached from the owner it was attached to, as long as the objects and identifiers
     * did not change between the two calls.
     */
    protected void detachSlaveViews()
    {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        ArrayList<PapyrusObject> objects = NSArray.safeArray(mSbmlView.getObjects());
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView == null || object.getOwner().length() == 0) {
                continue;
            }
            PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
            if (object.getOwner().equals("self")) {
                ownerView = getOwner();
            }
            if (ownerView != null) {
                ownerView.detachSlaveView(objectView);
            }
        }
    }

    /**
     * Reads the top section's data-binding values and asks the delegate to attach them. Nothing
     * happens without a top section, without that property, or without a delegate.
     */
    protected void attachDataBinding()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        ArrayList<String> dataBinding = (section != null ? section.valuesForProperty("data-binding") : null);
        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBinding);
        }
    }

    /**
     * Sends the same data-binding values to the delegate for detaching, under the same three
     * conditions as attachDataBinding.
     */
    protected void detachDataBinding()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        ArrayList<String> dataBinding = (section != null ? section.valuesForProperty("data-binding") : null);
        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToDetachDataBinding(this, dataBinding);
        }
    }

    /**
     * Runs the data-changed action before the data-changed script, both with the new binding data.
     * Only the script path uses identifier.
     */
    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> bindingData)
    {
        performActionWhenDataChanged(identifier, bindingData);
        performScriptWhenDataChanged(identifier, bindingData);
    }

    @Override
    public void applyKeyboardHeight(float height)
    {
        mSbmlView.applyKeyboardHeight(height);
    }

    @Override
    public void resignKeyboardHeight()
    {
        mSbmlView.resignKeyboardHeight();
    }

    public void setSelectedColor(int color) {}

    /**
     * When the top section names an action-when-loaded, builds PapyrusDataActionParams from
     * params-when-loaded and copies each entry of its nested params map in as a property value.
     * The action itself is handed to BaseKit.performBlockAfterDelay with 10 instead of being
     * called inline, while the post action and post script for the same params are started
     * directly here. Nested values are cast to String, so a non-string value throws
     * ClassCastException.
     */
    protected void performActionWhenLoaded()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String actionWhenLoaded = (section != null ? section.valueForProperty("action-when-loaded") : null);
        if (actionWhenLoaded != null) {
            final HashMap<String, Object> paramsDict = section.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String, Object> inputValues = params.paramsForProperty("params");
            for (String key : inputValues.keySet()) {
                String value = (String)inputValues.get(key);
                params.setValueForProperty(key, value);
            }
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
     * Runs script-when-loaded only if the optional form-when-loaded validates. With no form named,
     * the script runs with null form data. A form that fails validateFormDataForIdentifier
     * suppresses the script entirely, with no fallback.
     */
    protected void performScriptWhenLoaded()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String scriptWhenLoaded = (section != null ? section.valueForProperty("script-when-loaded") : null);
        if (scriptWhenLoaded != null) {
            String formWhenLoaded = (section != null ? section.valueForProperty("form-when-loaded") : null);
            if (formWhenLoaded == null || validateFormDataForIdentifier(formWhenLoaded)) {
                HashMap<String, Object> formData = (formWhenLoaded != null ? getFormDataForIdentifier(formWhenLoaded) : null);
                performScript(scriptWhenLoaded, formData, true);
            }
        }
    }

    /**
     * Follows the same steps as performActionWhenLoaded with action-when-unloaded and
     * params-when-unloaded. didDisappear calls it after slave views and data binding are detached.
     */
    protected void performActionWhenUnloaded()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String actionWhenUnloaded = (section != null ? section.valueForProperty("action-when-unloaded") : null);
        if (actionWhenUnloaded != null) {
            final HashMap<String, Object> paramsDict = section.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String, Object> inputValues = params.paramsForProperty("params");
            for (String key : inputValues.keySet()) {
                String value = (String)inputValues.get(key);
                params.setValueForProperty(key, value);
            }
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
     * Mirrors performScriptWhenLoaded with the when-unloaded keys, passing false instead of true
     * as the last performScript argument.
     */
    protected void performScriptWhenUnloaded()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (section != null ? section.valueForProperty("script-when-unloaded") : null);
        if (scriptWhenUnloaded != null) {
            String formWhenUnloaded = (section != null ? section.valueForProperty("form-when-unloaded") : null);
            if (formWhenUnloaded == null || validateFormDataForIdentifier(formWhenUnloaded)) {
                HashMap<String, Object> formData = (formWhenUnloaded != null ? getFormDataForIdentifier(formWhenUnloaded) : null);
                performScript(scriptWhenUnloaded, formData, false);
            }
        }
    }

    /**
     * Builds params like the other action hooks, then copies bindingData on top, so a key present
     * in both takes the binding value. Example: nested params {id:"a"} with bindingData {id:"b"}
     * fire the action with id "b". Every binding value is cast to String, so binding data passed
     * here must hold only strings.
     */
    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> bindingData)
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String actionWhenDataChanged = (section != null ? section.valueForProperty("action-when-data-changed") : null);
        if (actionWhenDataChanged != null) {
            final HashMap<String, Object> paramsDict = section.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String, Object> inputValues = params.paramsForProperty("params");
            for (String key : inputValues.keySet()) {
                params.setValueForProperty(key, (String)inputValues.get(key));
            }
            for (String key : bindingData.keySet()) {
                params.setValueForProperty(key, (String)bindingData.get(key));
            }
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
     * Merges the form data and the binding data into a new HashMap, with binding data winning on
     * equal keys, and runs the script for identifier. Because the map is new, putAll leaves the
     * map from getFormDataForIdentifier unchanged. Example: form {qty:"1"} with binding {qty:"3",
     * sku:"x"} gives {qty:"3", sku:"x"}. A named form that fails validation skips the script.
     */
    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> bindingData)
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String scriptWhenDataChanged = (section != null ? section.valueForProperty("script-when-data-changed") : null);
        if (scriptWhenDataChanged != null) {
            String formWhenDataChanged = (section != null ? section.valueForProperty("form-when-data-changed") : null);
            if (formWhenDataChanged == null || validateFormDataForIdentifier(formWhenDataChanged)) {
                HashMap<String, Object> formData = (formWhenDataChanged != null ? getFormDataForIdentifier(formWhenDataChanged) : null);
                HashMap<String, Object> mutableData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
                mutableData.putAll(bindingData);
                performScriptForIdentifier(scriptWhenDataChanged, identifier, mutableData, true);
            }
        }
    }

    /**
     * Follows the same steps as the other action hooks with action-when-touched and
     * params-when-touched. touchesEnded calls it on a single tap, before the touch script.
     */
    protected void performActionWhenTouched()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String actionWhenTouched = (section != null ? section.valueForProperty("action-when-touched") : null);
        if (actionWhenTouched != null) {
            final HashMap<String, Object> paramsDict = section.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            HashMap<String, Object> inputValues = params.paramsForProperty("params");
            for (String key : inputValues.keySet()) {
                String value = (String)inputValues.get(key);
                params.setValueForProperty(key, value);
            }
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
     * Touch counterpart of performScriptWhenLoaded, reading script-when-touched and
     * form-when-touched.
     */
    protected void performScriptWhenTouched()
    {
        PapyrusTopSection section = mSbmlView.getTopSection();
        String scriptWhenTouched = (section != null ? section.valueForProperty("script-when-touched") : null);
        if (scriptWhenTouched != null) {
            String formWhenTouched = (section != null ? section.valueForProperty("form-when-touched") : null);
            if (formWhenTouched == null || validateFormDataForIdentifier(formWhenTouched)) {
                HashMap<String, Object> formData = (formWhenTouched != null ? getFormDataForIdentifier(formWhenTouched) : null);
                performScript(scriptWhenTouched, formData, true);
            }
        }
    }

    /**
     * Returns the first SBML layout name the resource loader can resolve, trying the most specific
     * name first. The layout name is the owner's alternate name, or its name when there is none.
     * The style is the display unit's "template" entry, and every styled name is skipped when the
     * style is empty. For a null or transient unit, the names carry an "empty" or "transient"
     * infix and never use the unit's own identifier.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String layoutName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit categoryUnit = getOwner().getCategory();
        String sbmlName;

        // Stays empty for a null unit, so all styled names are skipped then; a transient unit can
        // still supply a template.
        String layoutStyle = "";
        if (displayUnit != null) {
            HashMap dataDict = displayUnit.getDataDict();
            layoutStyle = NSDictionary.getStringForKey(dataDict, "template", "");
        }

        // Example with a null unit, no category and layout name "best": it tries
        // showcase_best_empty_cell.sbml, then returns showcase_default_empty_cell.sbml without
        // checking the loader.
        if (displayUnit == null || displayUnit == DisplayUnit.getTransient()) {
            String infix = (displayUnit != null ? "transient" : "empty");
            if (categoryUnit != null) {
                if (categoryUnit.hasOwnSbml()) {
                    if (layoutStyle.length() > 0) {
                        sbmlName = String.format("%s_%s_%s_cell.sbml", categoryUnit.getIdentifier(), layoutStyle, infix);
                        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                            return sbmlName;
                        }
                    }
                    sbmlName = String.format("%s_%s_cell.sbml", categoryUnit.getIdentifier(), infix);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                if (layoutStyle.length() > 0) {
                    sbmlName = String.format("category_%s_%s_%s_cell.sbml", layoutName, layoutStyle, infix);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                sbmlName = String.format("category_%s_%s_cell.sbml", layoutName, infix);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            if (layoutStyle.length() > 0) {
                sbmlName = String.format("showcase_%s_%s_%s_cell.sbml", layoutName, layoutStyle, infix);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("showcase_%s_%s_cell.sbml", layoutName, infix);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
            sbmlName = String.format("showcase_default_%s_cell.sbml", infix);
            return sbmlName;
        }

        // A regular unit with its own SBML is tried before any category name. Example: identifier
        // "u7" with style "wide" tries u7_wide_cell.sbml, then u7_cell.sbml.
        if (displayUnit.hasOwnSbml()) {
            if (layoutStyle.length() > 0) {
                sbmlName = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), layoutStyle);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("%s_cell.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // Category names come next: the category's own identifier files when it has its own SBML,
        // then category_ names built from the owner's layout name.
        if (categoryUnit != null) {
            if (categoryUnit.hasOwnSbml()) {
                if (layoutStyle.length() > 0) {
                    sbmlName = String.format("%s_%s_cell.sbml", categoryUnit.getIdentifier(), layoutStyle);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                sbmlName = String.format("%s_cell.sbml", categoryUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            if (layoutStyle.length() > 0) {
                sbmlName = String.format("category_%s_%s_cell.sbml", layoutName, layoutStyle);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("category_%s_cell.sbml", layoutName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // Example: style "wide", layout name "best", no own SBML and no category tries
        // showcase_best_wide_cell.sbml, showcase_best_cell.sbml and
        // showcase_default_wide_cell.sbml. It then returns showcase_default_cell.sbml without a
        // lookup.
        if (layoutStyle.length() > 0) {
            sbmlName = String.format("showcase_%s_%s_cell.sbml", layoutName, layoutStyle);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        sbmlName = String.format("showcase_%s_cell.sbml", layoutName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }
        if (layoutStyle.length() > 0) {
            sbmlName = String.format("showcase_default_%s_cell.sbml", layoutStyle);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        return "showcase_default_cell.sbml";
    }

    /**
     * Repeats the ladder of getSbmlNameForDisplayUnit with .js in place of .sbml. The two names
     * are resolved independently, so a layout and its script can come from different levels when
     * files exist only at some of them.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String layoutName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit categoryUnit = getOwner().getCategory();
        String layoutStyle = "";
        String sbmlName;

        if (displayUnit != null) {
            HashMap dataDict = displayUnit.getDataDict();
            layoutStyle = NSDictionary.getStringForKey(dataDict, "template", "");
        }

        if (displayUnit == null || displayUnit == DisplayUnit.getTransient()) {
            String infix = (displayUnit != null ? "transient" : "empty");
            if (categoryUnit != null) {
                if (categoryUnit.hasOwnSbml()) {
                    if (layoutStyle.length() > 0) {
                        sbmlName = String.format("%s_%s_%s_cell.js", categoryUnit.getIdentifier(), layoutStyle, infix);
                        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                            return sbmlName;
                        }
                    }
                    sbmlName = String.format("%s_%s_cell.js", categoryUnit.getIdentifier(), infix);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                if (layoutStyle.length() > 0) {
                    sbmlName = String.format("category_%s_%s_%s_cell.js", layoutName, layoutStyle, infix);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                sbmlName = String.format("category_%s_%s_cell.js", layoutName, infix);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            if (layoutStyle.length() > 0) {
                sbmlName = String.format("showcase_%s_%s_%s_cell.js", layoutName, layoutStyle, infix);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("showcase_%s_%s_cell.js", layoutName, infix);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
            sbmlName = String.format("showcase_default_%s_cell.js", infix);
            return sbmlName;
        }

        if (displayUnit.hasOwnSbml()) {
            if (layoutStyle.length() > 0) {
                sbmlName = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), layoutStyle);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("%s_cell.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (categoryUnit != null) {
            if (categoryUnit.hasOwnSbml()) {
                if (layoutStyle.length() > 0) {
                    sbmlName = String.format("%s_%s_cell.js", categoryUnit.getIdentifier(), layoutStyle);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                sbmlName = String.format("%s_cell.js", categoryUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            if (layoutStyle.length() > 0) {
                sbmlName = String.format("category_%s_%s_cell.js", layoutName, layoutStyle);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("category_%s_cell.js", layoutName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (layoutStyle.length() > 0) {
            sbmlName = String.format("showcase_%s_%s_cell.js", layoutName, layoutStyle);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        sbmlName = String.format("showcase_%s_cell.js", layoutName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }
        if (layoutStyle.length() > 0) {
            sbmlName = String.format("showcase_default_%s_cell.js", layoutStyle);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        return "showcase_default_cell.js";
    }

    /**
     * Adds NUMBER, the one-based index, to the map returned by the base class. That map itself is
     * changed and returned, not a copy.
     */
    @Override
    public HashMap<String, String> getTemplateVariables()
    {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        templateVariables.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        return templateVariables;
    }

    /**
     * Copies the base environment and adds STATE and NUMBER. Focus is written after selection, so
     * a cell that is both selected and focused gets STATE "focused". With neither set, STATE keeps
     * whatever the base environment held. Example: index 4 and selected only give STATE "selected"
     * and NUMBER "5".
     */
    @Override
    public HashMap<String, String> getEnvironment()
    {
        HashMap environment = new HashMap<String, String>(super.getEnvironment());
        if (mSelected) {
            environment.put("STATE", "selected");
        }
        if (mFocused) {
            environment.put("STATE", "focused");
        }
        environment.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        return environment;
    }

    /**
     * Reports completion to the owner with this cell's index first, then runs any appearance that
     * didAppear deferred. It uses the same sequence as didAppear's immediate branch.
     */
    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
    {
        super.sbmlViewDidFinishLoading(sbmlView);

        getOwner().didFinishLoadingCellAtIndex(this, mIndex);

        if(mRequestToAppear) {
            // 표시 요청된 상태라면 BG로딩 완료이후 표시 처리를 해줘야 한다.
            mSbmlView.activateObjects();
            attachSlaveViews();
            attachDataBinding();
            scheduleToReloadSubviews();
            updateStatus();
            performActionWhenLoaded();

            performScriptWhenLoaded();
        }
        // Cleared even when no appearance was pending. mLoadingDone then stays true until
        // setDisplayUnit starts another background load, so a later didAppear takes the immediate
        // path.
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    /**
     * Only a single tap fires the touched action and then the touched script. The base class
     * receives every touchesEnded afterwards, whether it was a tap or not.
     */
    @Override
    public void touchesEnded(MotionEvent motionEvent)
    {
        if (isSingleTapUp(motionEvent)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(motionEvent);
    }

    /**
     * Input goes to the SBML view first, and the base class sees it only when the view does not
     * consume it. The key and back handlers below follow the same rule.
     */
    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction)
    {
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent keyEvent)
    {
        if (mSbmlView.handleKeyDown(keyCode, keyEvent)) {
            return true;
        }
        return super.handleKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent keyEvent)
    {
        if (mSbmlView.handleKeyUp(keyCode, keyEvent)) {
            return true;
        }
        return super.handleKeyUp(keyCode, keyEvent);
    }

    @Override
    public boolean handleBackPressed(boolean animated)
    {
        if (mSbmlView.handleBackPressed(animated)) {
            return true;
        }
        return super.handleBackPressed(animated);
    }

    /**
     * Releases the base first, then clears the SBML view's delegate before releasing the view, so
     * the view no longer refers back to this cell.
     */
    @Override
    public void release()
    {
        super.release();
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
