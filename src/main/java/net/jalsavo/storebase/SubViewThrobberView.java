/*
 * Shows a loading display for a named sub-view: a message, a percentage label and progress bars,
 * drawn from an SBML layout and an optional script picked by sub-view name and type. setSubView
 * wraps the name in a synthetic DisplayUnit, resolves the layout file through a fallback chain and
 * loads it into mSbmlView. While the layout is built, the delegate callback sorts labels and
 * progress views by their "type" property into lists, which setMessage, setTotalSize and
 * setProgress then update. didAppear and didDisappear start and stop the loaded objects, link
 * owned views to their owners, manage data binding and run the loaded and unloaded hooks declared
 * in the layout's top section. reloadData runs didDisappear, setSubView and didAppear in that
 * order, then pushes the current message and progress into the new labels; setProgressMode calls
 * it when the mode changes or after a resize.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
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

public class SubViewThrobberView extends StoreBaseView
{
    /**
     * Sub-view name used in resource file names, in the SUBVIEW template variable and in the
     * environment; when null, name lookups fall back to the generic "subview_" files.
     */
    private String mSubView;
    /**
     * Optional variant that is tried first in the resource name fallback chains.
     */
    private String mType;
    /**
     * Last message set; reloadData writes it again into freshly created message labels.
     */
    private String mMessage;
    /**
     * Together with mProgress, gives the fraction shown by updateProgressViews; a total of zero or
     * less shows 0%.
     */
    private long mTotalSize;
    private long mProgress;
    /**
     * Added to the environment as PROGRESS_MODE=yes when true, so the layout can differ by mode;
     * changing it reloads the view.
     */
    private boolean mProgressMode;
    protected PapyrusSbmlView mSbmlView;
    /**
     * Set by a size change so the next setProgressMode reloads even if the mode is unchanged;
     * reloadData clears it.
     */
    protected boolean mNeedsReloading;

    /**
     * Filled by sbmlViewCreateViewForObject as layout objects are created and emptied by
     * resetSubviews, so only views from the current load get updated.
     */
    protected ArrayList<PapyrusLabel> mMessageLabels;
    protected ArrayList<PapyrusLabel> mProgressLabels;
    protected ArrayList<PapyrusProgressView> mProgressViews;

    public SubViewThrobberView(Context context)
    {
        super(context);
    }

    public SubViewThrobberView(Context context, Rect frame)
    {
        super(context, frame);
    }

    public SubViewThrobberView(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public SubViewThrobberView(Context context, AttributeSet attr, int defStyleInt)
    {
        super(context, attr, defStyleInt);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();

        // The lists must exist before any layout loads, because the object-creation callback adds
        // to them.
        this.mMessageLabels = new ArrayList<>();
        this.mProgressLabels = new ArrayList<>();
        this.mProgressViews = new ArrayList<>();

        // Color 0 is fully transparent, so whatever lies behind the view shows through.
        this.setBackgroundColor(0);
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        //
        //  mSbmlView
        //

        this.mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
        // The SBML view fills this view's bounds and resizes with it; making this view its
        // delegate sends every created object through sbmlViewCreateViewForObject.
        this.mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        this.mSbmlView.setBackgroundColor(0);
        this.mSbmlView.setDelegate(this);
        this.addView(this.mSbmlView);
    }

    @Override
    protected void didChangeSize(Size size)
    {
        super.didChangeSize(size);

        // No relayout happens here; the flag only makes the next setProgressMode call rebuild the
        // layout at the new size.
        this.mNeedsReloading = true;
    }

    public void setSubView(String subView, String type)
    {
        // A synthetic display unit with identifier "__SUBVIEW__" is bound to the "MainApp"
        // catalog, so catalog lookups in getTemplateVariables use that catalog.
        StoreCatalog mainCatalog = this.getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit du = new DisplayUnit("__SUBVIEW__", "subview", subView, new HashMap<String, Object>());

        this.setDisplayUnit(du, mainCatalog);
        // mSubView and mType must be set before the name lookup and the load below, since
        // getSbmlNameForDisplayUnit, getTemplateVariables and getEnvironment all read them.
        this.mSubView = subView;
        this.mType = type;

        String sbmlName = this.getSbmlNameForDisplayUnit(du);

        this.mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
    }

    public void resetSubviews()
    {
        super.resetSubviews();

        // Emptying the lists keeps updates from going to label and progress views that belonged to
        // a layout that was torn down.
        this.mMessageLabels.clear();
        this.mProgressLabels.clear();
        this.mProgressViews.clear();
    }

    protected void loadScriptContextWithHandler(RunBlock handler)
    {
        // Resolves the script through the same sub-view/type fallback chain as the layout; only
        // when the chosen name has no resource path does the base class supply the script context.
        String scriptName = this.getScriptNameForDisplayUnit(this.getDisplayUnit());
        String scriptResourcePath = this.getResourceLoader().getResourcePathWithName(scriptName);

        if (scriptResourcePath != null)
        {
            this.loadScriptContentsOfFileWithHandler(scriptResourcePath, new RunBlock()
            {
                @Override
                public void run(Object param)
                {
                    BKScriptContext scriptContext = (BKScriptContext)param;
                    handler.run(scriptContext);
                }
            });
            return;
        }

        super.loadScriptContextWithHandler(handler);
    }

    public void setProgressMode(boolean progressMode)
    {
        // Reloads only when needed: calling setProgressMode(true) twice without a resize in
        // between reloads once.
        if (mNeedsReloading || progressMode != this.mProgressMode)
        {
            this.mProgressMode = progressMode;
            this.reloadData();
        }
    }

    public boolean getProgressMode()
    {
        return this.mProgressMode;
    }

    public void setMessage(String message)
    {
        this.mMessage = message;

        this.updateMessageLabels();
    }

    public void setTotalSize(long totalSize)
    {
        this.mTotalSize = totalSize;
        // A new total starts the count again, so the display drops to 0% until setProgress is
        // called.
        this.mProgress = 0;

        this.updateProgressViews();
    }

    public void setProgress(long progress)
    {
        this.mProgress = progress;

        this.updateProgressViews();
    }

    public void didAppear()
    {
        super.didAppear();

        // Objects are activated and linked, binding attached and status updated before the loaded
        // action and script run, so those hooks find the layout already live.
        this.mSbmlView.activateObjects();

        this.attachSlaveViews();

        this.attachDataBinding();
        this.scheduleToReloadSubviews();
        this.updateStatus();

        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();
    }

    public void didDisappear()
    {
        super.didDisappear();

        // Undoes didAppear: stops objects, unlinks owned views and detaches binding before the
        // unloaded hooks run.
        this.mSbmlView.deactivateObjects();
        this.mSbmlView.setBackgroundColor(0);

        this.detachSlaveViews();

        this.detachDataBinding();
        this.cancelReloadingSubviews();

        this.performActionWhenUnloaded();
        this.performScriptWhenUnloaded();
    }

    public void didSuspend()
    {
        super.didSuspend();

        this.mSbmlView.suspendObjects();
    }

    public void didResume()
    {
        super.didResume();

        this.mSbmlView.resumeObjects();
    }

    public void discardCaches()
    {
        super.discardCaches();

        this.mSbmlView.discardCaches();
    }

    public ArrayList<PapyrusObject> getReusableObjects()
    {
        return this.mSbmlView.getReusableObjects();
    }

    public void reloadData()
    {
        // Rebuilds from scratch: loading the layout again recreates objects and refills the label
        // lists through the delegate, and the two update calls then show the stored message and
        // progress in them.
        this.didDisappear();
        this.setSubView(this.mSubView, this.mType);
        this.didAppear();

        this.updateMessageLabels();
        this.updateProgressViews();

        this.mNeedsReloading = false;
    }

    public void updateStatus()
    {
        super.updateStatus();

        this.mSbmlView.updateObjects();
    }

    public ArrayList<PapyrusObject> getObjects()
    {
        return this.mSbmlView.getObjects();
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        PapyrusObject object = this.mSbmlView.getObjectForIdentifier(identifier);

        // A match in the loaded layout takes precedence; the base class is asked only when the
        // layout has no object with that identifier.
        return object != null ? (PapyrusObjectView)object.getView() :
               super.getObjectViewForIdentifier(identifier);
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForGroup(group);

        // Appends the layout's matches to the list returned by the base class, so the base class's
        // views come first.
        views.addAll(this.mSbmlView.getObjectViewsForGroup(group));

        return views;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForOwner(owner);

        views.addAll(this.mSbmlView.getObjectViewsForOwner(owner));

        return views;
    }

    public PapyrusObjectView getObjectViewForScreenshot()
    {
        PapyrusObjectView view = this.mSbmlView.getObjectViewForScreenshot();

        // Uses the layout's screenshot view if it has one, otherwise the base class's choice.
        return view != null ? view :
               super.getObjectViewForScreenshot();
    }

    //--------------------------------------------------------------------------

    public boolean handleDirection(BKGeometry.BKDirection direction)
    {
        // Input goes to the loaded layout first; the base class sees it only when the layout
        // reports it unhandled. The key and back handlers below follow the same rule.
        if (this.mSbmlView.handleDirection(direction))
        {
            return true;
        }

        return super.handleDirection(direction);
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        if (this.mSbmlView.handleKeyDown(keyCode, event))
        {
            return true;
        }

        return super.handleKeyDown(keyCode, event);
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event)
    {
        if (this.mSbmlView.handleKeyUp(keyCode, event))
        {
            return true;
        }

        return super.handleKeyUp(keyCode, event);
    }

    public boolean handleBackPressed(boolean animated)
    {
        if (this.mSbmlView.handleBackPressed(animated))
        {
            return true;
        }

        return super.handleBackPressed(animated);
    }

    //--------------------------------------------------------------------------

    protected void updateMessageLabels()
    {
        // Every collected message label gets the same text, including null if no message was set.
        for (PapyrusLabel label : this.mMessageLabels)
        {
            label.setText(this.mMessage);
        }
    }

    protected void updateProgressViews()
    {
        float progressRate = 0.0f;
        String progressString;

        // Example: progress 250 of total 1000 gives a rate of 0.25 and the text "25%"; the int
        // cast truncates, so 0.999 shows "99%". The rate is not clamped, so 1500 of 1000 gives 1.5
        // and "150%".
        if (this.mTotalSize > 0)
        {
            progressRate = (float)this.mProgress / (float)this.mTotalSize;
        }

        progressString = String.format("%d%%", (int)(progressRate * 100));

        for (PapyrusProgressView view : this.mProgressViews)
        {
            view.setProgress(progressRate);
        }

        for (PapyrusLabel label : this.mProgressLabels)
        {
            label.setText(progressString);
        }
    }

    protected void attachSlaveViews()
    {
        // Owners are looked up in the topmost store view, so an object can attach to an owner
        // outside this view; objects with no view, an empty owner, or an owner that is not found
        // are skipped.
        StoreBaseView storeView = this.getTopmostStoreView();

        for (PapyrusObject object : NSArray.safeArray(this.mSbmlView.getObjects()))
        {
            PapyrusObjectView objView = (PapyrusObjectView)object.getView();

            if (objView != null && object.getOwner().length() > 0)
            {
                PapyrusObjectView owner = storeView.getObjectViewForIdentifier(object.getOwner());

                if (owner != null)
                {
                    owner.attachSlaveView(objView);
                }
            }
        }
    }

    protected void detachSlaveViews()
    {
        // Walks the same objects with the same tests as attachSlaveViews, so each attachment made
        // there is undone here while the layout is unchanged.
        StoreBaseView storeView = this.getTopmostStoreView();

        for (PapyrusObject object : NSArray.safeArray(this.mSbmlView.getObjects()))
        {
            PapyrusObjectView objView = (PapyrusObjectView)object.getView();

            if (objView != null && object.getOwner().length() > 0)
            {
                PapyrusObjectView owner = storeView.getObjectViewForIdentifier(object.getOwner());

                if (owner != null)
                {
                    owner.detachSlaveView(objView);
                }
            }
        }
    }

    protected void attachDataBinding()
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        // Binding is requested only when the top section declares "data-binding" values and a
        // delegate is set to handle the request.
        ArrayList<String> binding = topSection != null ? topSection.valuesForProperty("data-binding") : null;

        if (binding != null && this.getDelegate() != null)
        {
            this.getDelegate().storeViewDidRequestToAttachDataBinding(this, binding);
        }
    }

    protected void detachDataBinding()
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        ArrayList<String> binding = topSection != null ? topSection.valuesForProperty("data-binding") : null;

        if (binding != null && this.getDelegate() != null)
        {
            this.getDelegate().storeViewDidRequestToDetachDataBinding(this, binding);
        }
    }

    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> bindingData)
    {
        // The data-changed action runs before the data-changed script, both with the same binding
        // data.
        this.performActionWhenDataChanged(identifier, bindingData);
        this.performScriptWhenDataChanged(identifier, bindingData);
    }

    public void applyKeyboardHeight(float height)
    {
        this.mSbmlView.applyKeyboardHeight(height);
    }

    public void resignKeyboardHeight()
    {
        this.mSbmlView.resignKeyboardHeight();
    }

    protected void performActionWhenLoaded()
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        // An action runs only when the top section names one; its parameters come from
        // "params-when-loaded".
        String action = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;

        if (action != null)
        {
            HashMap<String,Object> paramsDict = topSection.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);

            HashMap<String, Object> directParams = params.paramsForProperty("params");
            // Entries in the nested "params" map are copied in as plain property values, each cast
            // to String.
            for (String name : directParams.keySet())
            {
                params.setValueForProperty(name, (String)directParams.get(name));
            }

            final String actionWhenLoaded = action;

            // The action itself is deferred through performBlockAfterDelay, while the post-action
            // and post-script calls below run right away rather than inside the deferred block.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded()
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;

        if (script != null)
        {
            String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;

            // The script runs when no form is named, or when the named form validates; the form's
            // data is then passed in. The true flag here is false in the unloaded variant.
            if ((formIdentifier == null) || this.validateFormDataForIdentifier(formIdentifier))
            {
                HashMap<String,Object> formData = (formIdentifier != null) ? this.getFormDataForIdentifier(formIdentifier) : null;

                this.performScript(script, formData, true);
            }
        }
    }

    protected void performActionWhenUnloaded()
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        // Same steps as performActionWhenLoaded, using the unloaded property names.
        String action =topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;

        if (action != null)
        {
            HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);

            HashMap<String, Object> directParams = params.paramsForProperty("params");
            for (String name : directParams.keySet())
            {
                params.setValueForProperty(name, (String)directParams.get(name));
            }

            final String actionWhenUnloaded = action;

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded()
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;

        if (script != null)
        {
            String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;

            if ((formIdentifier == null) || this.validateFormDataForIdentifier(formIdentifier))
            {
                HashMap<String, Object> formData = (formIdentifier != null) ? this.getFormDataForIdentifier(formIdentifier) : null;

                this.performScript(script, formData, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String identifier, final HashMap<String, Object> bindingData)
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        String action = topSection != null ? topSection.valueForProperty("action-when-data-changed") : null;

        if (action != null)
        {
            HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-data-changed");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);

            HashMap<String, Object> directParams = params.paramsForProperty("params");
            for (String name : directParams.keySet())
            {
                params.setValueForProperty(name, (String)directParams.get(name));
            }

            // Binding values are set after the direct params, so a binding key with the same name
            // overrides a direct value.
            for (String name : bindingData.keySet())
            {
                params.setValueForProperty(name, (String)bindingData.get(name));
            }

            final String actionWhenDataChanged = action;

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenDataChanged, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> bindingData)
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-data-changed") : null;

        if (script != null)
        {
            String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-data-changed") : null;

            if ((formIdentifier == null) || this.validateFormDataForIdentifier(formIdentifier))
            {
                HashMap<String, Object> formData = (formIdentifier != null) ? this.getFormDataForIdentifier(formIdentifier) : null;
                // Binding data overrides form data on shared keys: form {a:1} with binding {a:2}
                // gives a=2. A null form map starts an empty copy.
                HashMap<String, Object> dataWithBindingData = new HashMap<>(NSDictionary.safeDictionary(formData));

                dataWithBindingData.putAll(bindingData);

                // Unlike the other hooks, the binding identifier is passed along with the script.
                this.performScriptForIdentifier(script, identifier, dataWithBindingData, true);
            }
        }
    }

    protected void performActionWhenTouched()
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        // Called from touchesEnded on a single tap; built the same way as the other action hooks,
        // using "params-when-touched".
        String action = topSection != null ? topSection.valueForProperty("action-when-touched") : null;

        if (action != null)
        {
            HashMap<String, Object> paramsDict = topSection.paramsForProperty("params-when-touched");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);

            HashMap<String, Object> directParams = params.paramsForProperty("params");
            for (String name : directParams.keySet())
            {
                params.setValueForProperty(name, (String)directParams.get(name));
            }

            final String actionWhenTouched = action;

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched()
    {
        PapyrusTopSection topSection = this.mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-touched") : null;

        if (script != null)
        {
            String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-touched") : null;

            if ((formIdentifier == null) || this.validateFormDataForIdentifier(formIdentifier))
            {
                HashMap<String, Object> formData = (formIdentifier != null) ? this.getFormDataForIdentifier(formIdentifier) : null;

                this.performScript(script, formData, true);
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    //  Template Variables
    //
    //--------------------------------------------------------------------------

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit)
    {
        // Tries names from most to least specific and returns the first that resolves. Example:
        // sub-view "cart" with type "error" tries cart_error_throbber.sbml,
        // subview_error_throbber.sbml, cart_throbber.sbml, then returns subview_throbber.sbml
        // without checking that it exists.
        PapyrusResourceLoader loader = this.getResourceLoader();

        if (this.mType != null)
        {
            if (this.mSubView != null)
            {
                String name = String.format("%s_%s_throbber.sbml", this.mSubView, this.mType);

                if (loader.getResourcePathWithName(name) != null)
                {
                    return name;
                }
            }

            {
                String name = String.format("subview_%s_throbber.sbml", this.mType);

                if (loader.getResourcePathWithName(name) != null)
                {
                    return name;
                }
            }
        }

        if (this.mSubView != null)
        {
            String name = String.format("%s_throbber.sbml", this.mSubView);

            if (loader.getResourcePathWithName(name) != null)
            {
                return name;
            }
        }

        return "subview_throbber.sbml";
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit)
    {
        // Same order as the layout lookup but for .js files; the final default is checked for a
        // path only later, in loadScriptContextWithHandler.
        PapyrusResourceLoader loader = this.getResourceLoader();

        if (this.mType != null)
        {
            if (this.mSubView != null)
            {
                String name = String.format("%s_%s_throbber.js", this.mSubView, this.mType);

                if (loader.getResourcePathWithName(name) != null)
                {
                    return name;
                }
            }

            {
                String name = String.format("subview_%s_throbber.js", this.mType);

                if (loader.getResourcePathWithName(name) != null)
                {
                    return name;
                }
            }
        }

        if (this.mSubView != null)
        {
            String name = String.format("%s_throbber.js", this.mSubView);

            if (loader.getResourcePathWithName(name) != null)
            {
                return name;
            }
        }

        return "subview_throbber.js";
    }

    public HashMap<String,String> getTemplateVariables()
    {
        HashMap<String,String> vars = super.getTemplateVariables();

        // Data of the catalog's display unit for this sub-view is merged in as template variables;
        // SUBVIEW is put afterwards, so it wins over a data key with the same name.
        DisplayUnit auxDisplayUnit = this.getAuxiliaryForSubViewOfCatalog(this.getCatalog(), this.mSubView);
        if (auxDisplayUnit != null)
        {
            vars.putAll(NSDictionary.toVariables(auxDisplayUnit.getDataDict()));
        }

        if (this.mSubView != null)
        {
            vars.put("SUBVIEW", this.mSubView);
        }

        return vars;
    }

    public HashMap<String,String> getEnvironment()
    {
        HashMap<String,String> env = super.getEnvironment();

        // A null map from the base class is replaced with an empty one so the entries below can be
        // added.
        if (env == null)
        {
            env = new HashMap<String, String>();
        }

        if (this.mSubView != null)
        {
            env.put("SUBVIEW", this.mSubView);
        }

        // PROGRESS_MODE is only ever set to "yes"; when the mode is off the key is simply absent.
        if (this.mProgressMode)
        {
            env.put("PROGRESS_MODE", "yes");
        }

        return env;
    }

    protected DisplayUnit getAuxiliaryForSubViewOfCatalog(StoreCatalog catalog, String subView)
    {
        // A null sub-view means there is no auxiliary display unit, and the catalog is not
        // queried.
        return subView != null ? catalog.getDisplayUnitForSubView(subView) : null;
    }

    //--------------------------------------------------------------------------
    //
    //  PapyrusSbmlViewDelegate
    //
    //--------------------------------------------------------------------------

    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject viewObject, PapyrusObjectHelper viewHelper)
    {
        PapyrusObjectView objView = super.sbmlViewCreateViewForObject(sbmlView, viewObject, viewHelper);

        // Sorts created views by their "type" property: labels of type "message" receive
        // setMessage text, labels of type "progress" receive the percentage text, and progress
        // views of type "progress" receive the rate; any other view is returned untouched.
        if (objView instanceof PapyrusLabel)
        {
            PapyrusLabel label = (PapyrusLabel)objView;
            String type = label.valueForProperty("type");

            if (type.equals("message"))
            {
                this.mMessageLabels.add(label);
            }
            else if (type.equals("progress"))
            {
                this.mProgressLabels.add(label);
            }
        }
        else if (objView instanceof PapyrusProgressView)
        {
            PapyrusProgressView progressView = (PapyrusProgressView)objView;
            String type = progressView.valueForProperty("type");

            if (type.equals("progress"))
            {
                this.mProgressViews.add(progressView);
            }
        }

        return objView;
    }

    //--------------------------------------------------------------------------

    public void touchesEnded(MotionEvent event)
    {
        // A single tap runs the touched action and script before the event goes on to the base
        // class.
        if (this.isSingleTapUp(event))
        {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    //--------------------------------------------------------------------------

    public void release()
    {
        super.release();

        // The delegate is cleared before release so the SBML view stops calling back into this
        // view.
        this.mSbmlView.setDelegate(null);
        this.mSbmlView.release();
    }
}
