/*
 * Implements a navigation-bar cell pane that draws its content through one embedded SBML view and
 * forwards lifecycle, lookup, input and keyboard calls to it. setDisplayUnit picks an SBML file in
 * this order: one for the display unit, then one for the owner's name, then a default. It loads
 * that file with an environment carrying the 1-based index and the selection state. didAppear and
 * didDisappear activate or deactivate the embedded objects, attach or detach slave views and data
 * bindings, and then run the top section's loaded or unloaded actions and scripts. Taps and
 * binding changes trigger their own action and script pairs. initSubviews must run before any
 * method that touches mSbmlView.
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

public class PanesNavibarViewCell extends PanesBaseView {

    /**
     * Embedded view that owns the cell content; it is created in initSubviews and is null until
     * then.
     */
    private PapyrusSbmlView mSbmlView;
    /**
     * Zero-based position; getEnvironment exposes it as 1-based NUMBER, so index 0 becomes "1".
     */
    private int mIndex;
    /**
     * Feeds the STATE environment entry and changes only through setSelected.
     */
    private boolean mSelected;

    public PanesNavibarViewCell(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Sub-views
        //
        mSbmlView = new PapyrusSbmlView(this.getContext(), getBounds());
        // Flexible size lets the embedded view follow this cell's bounds when the cell is resized.
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // This pane is the delegate; release clears it before releasing the view.
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
    }

    public void setIndex(int index) {
        // Does not reload anything; the new index reaches the content only at the next load, when
        // getEnvironment builds NUMBER.
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // The file is chosen from the passed unit rather than the stored one, and getEnvironment
        // is read at load time, so mIndex and mSelected must be set before this call for NUMBER
        // and STATE to show.
        String sbmlFileName = this.getSbmlNameForDisplayUnit(displayUnit);

        // Papyrus Engine을 이용해서 메인 컨텐츠를 구한다.
        //
        mSbmlView.loadContentsOfFileNamed(sbmlFileName, this.getEnvironment(), this.getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Content counts as valid only once a page exists; a load that produced no page makes this
        // false.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    protected void loadScriptContextWithHandler(final RunBlock handler) {
        // The script name is resolved the same way as the SBML name; if the resolved name has no
        // resource path, the base class's own loading is used instead.
        String scriptName = this.getScriptNameForDisplayUnit(this.getDisplayUnit());
        String scriptPath = this.getResourceLoader().getResourcePathWithName(scriptName);

        if (scriptPath != null) {
            // The wrapper casts the loaded result to BKScriptContext before passing it to the
            // caller's handler; a result of any other type would throw here.
            this.loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {

                @Override
                public void run(Object param) {
                    BKScriptContext ctx = (BKScriptContext) param;
                    handler.run(ctx);
                }

            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // The embedded objects are activated and bindings attached before the loaded action and
        // script run, so those run against a fully wired cell.
        mSbmlView.activateObjects();
        this.attachSlaveViews();
        this.attachDataBinding();
        this.scheduleToReloadSubviews();
        this.updateStatus();

        // Actions and Scripts
        //
        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // Teardown mirrors didAppear step for step, and the unload action and script again run
        // last.
        mSbmlView.deactivateObjects();
        // Resets the embedded view's background to transparent, as when it was first set up.
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        this.detachSlaveViews();
        this.detachDataBinding();
        this.cancelReloadingSubviews();

        // Actions and Scripts
        //
        this.performActionWhenUnloaded();
        this.performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        // Suspend and resume are passed through to the embedded objects after the base class
        // handles them.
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
    public void setSelected(boolean selected) {
        // The guard skips work when the state is unchanged. Without a catalog the flag is only
        // stored, and it takes effect through getEnvironment at a later load.
        if (mSelected != selected) {
            mSelected = selected;
            if (this.getCatalog() != null) {
                this.reloadData();
            }
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // Lookup order is the base view first, then the embedded SBML view; null is returned only
        // if both miss.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both validators must pass; if the base one fails, the SBML view is not asked.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        if (!mSbmlView.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return true;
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
        // Merges both sources into the list returned by super, so that list must be non-null and
        // mutable.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        // Same merge as for groups: super's list is extended in place with the SBML view's
        // matches.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Unlike identifier lookup, the embedded view is preferred here and the base class is only
        // the fallback.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Input handling gives the embedded SBML content the first chance; the base class sees the
        // event only if the content does not consume it.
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

    protected void attachSlaveViews() {
        // For each embedded object that has a view and a non-empty owner, the master is found by
        // owner identifier in the topmost store view. The owner "self" instead maps to this pane's
        // own owner. Objects with an empty owner are skipped.
        StoreBaseView topmostStoreView = this.getTopmostStoreView();

        // The object list is passed through NSArray.safeArray before iteration.
        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView) object.getView();
            if (slaveView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                // The topmost lookup still happens for "self", but its result is replaced by the
                // pane's owner.
                if (object.getOwner().equals("self")) {
                    masterView = this.getOwner();
                }
                if (masterView != null) {
                    masterView.attachSlaveView(slaveView);
                }
            }
        }
    }

    protected void detachSlaveViews() {
        // Mirror of attachSlaveViews using the same master resolution, so each slave is detached
        // from the master it was attached to.
        StoreBaseView topmostStoreView = this.getTopmostStoreView();

        for (PapyrusObject object : NSArray.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView) object.getView();
            if (slaveView != null && object.getOwner().length() > 0) {
                PapyrusObjectView masterView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    masterView = this.getOwner();
                }
                if (masterView != null) {
                    masterView.detachSlaveView(slaveView);
                }
            }
        }
    }

    protected void attachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Binding identifiers come from the "data-binding" property; nothing is requested when
        // there is no top section, no values, or no delegate.
        ArrayList<String> identifiers = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (identifiers != null && this.getDelegate() != null) {
            this.getDelegate().storeViewDidRequestToAttachDataBinding(this, identifiers);
        }
    }

    protected void detachDataBinding() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        ArrayList<String> identifiers = (topSection != null) ? topSection.valuesForProperty("data-binding") : null;
        if (identifiers != null && this.getDelegate() != null) {
            this.getDelegate().storeViewDidRequestToDetachDataBinding(this, identifiers);
        }
    }

    @Override
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        // A binding change first runs the configured action and then the configured script.
        this.performActionWhenDataChanged(identifier, data);
        this.performScriptWhenDataChanged(identifier, data);
    }

    @Override
    public void applyKeyboardHeight(float height) {
        // Keyboard height changes are handled only by the embedded view, not the base class.
        mSbmlView.applyKeyboardHeight(height);
    }

    @Override
    public void resignKeyboardHeight() {
        mSbmlView.resignKeyboardHeight();
    }

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The action name and its params come from the top section. Entries of the nested "params"
        // map are copied up into top-level properties, and each value is cast to String. For
        // example, a nested id of "7" becomes property id = "7". didFireAction is scheduled after
        // a delay of 10 through BaseKit, so the post action and post script below are started
        // before the action itself fires.
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            HashMap<String, Object> attribs = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(attribs);

            HashMap<String, Object> _params = params.paramsForProperty("params");
            for (String key : _params.keySet()) {
                params.setValueForProperty(key, (String) _params.get(key));
            }

            // The params object is final because the delayed block uses it after this method
            // returns.
            BaseKit.performBlockAfterDelay(10, new Runnable() {

                @Override
                public void run() {
                    PanesNavibarViewCell.this.didFireAction(action, null, params);
                }

            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            // With no form identifier the script runs with null form data. With an identifier, the
            // script runs only if that form validates, and its data is passed in.
            final String identifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            if (identifier == null || this.validateFormDataForIdentifier(identifier)) {
                final HashMap<String, Object> formData = (identifier != null) ? this.getFormDataForIdentifier(identifier) : null;
                this.performScript(script, formData, true);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same flow as the loaded action, but reading the "action-when-unloaded" and
        // "params-when-unloaded" properties.
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            HashMap<String, Object> attribs = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(attribs);

            HashMap<String, Object> _params = params.paramsForProperty("params");
            for (String key : _params.keySet()) {
                params.setValueForProperty(key, (String) _params.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {

                @Override
                public void run() {
                    PanesNavibarViewCell.this.didFireAction(action, null, params);
                }

            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            // Same gating as the loaded script, but the final argument passed to performScript is
            // false here, while the loaded and touched paths pass true.
            final String identifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (identifier == null || this.validateFormDataForIdentifier(identifier)) {
                final HashMap<String, Object> formData = (identifier != null) ? this.getFormDataForIdentifier(identifier) : null;
                this.performScript(script, formData, false);
            }
        }
    }

    protected void performActionWhenDataChanged(String identifier, HashMap<String, Object> data) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same flow as the other actions, with the binding data added on top of the nested params.
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-data-changed") : null;
        if (action != null) {
            HashMap<String, Object> attribs = topSection.paramsForProperty("params-when-data-changed");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(attribs);

            HashMap<String, Object> _params = params.paramsForProperty("params");
            for (String key : _params.keySet()) {
                params.setValueForProperty(key, (String) _params.get(key));
            }

            // Binding values are applied after the nested params, so they win on the same key. For
            // example, a nested id of "1" and a data id of "2" leave id = "2". Each value is cast
            // to String.
            for (String key : data.keySet()) {
                params.setValueForProperty(key, (String) data.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {

                @Override
                public void run() {
                    PanesNavibarViewCell.this.didFireAction(action, null, params);
                }

            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenDataChanged(String identifier, HashMap<String, Object> data) {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-data-changed") : null;
        if (script != null) {
            // The form identifier is held in _identifier so it does not shadow the binding
            // identifier, which is what performScriptForIdentifier receives.
            final String _identifier = (topSection != null) ? topSection.valueForProperty("form-when-data-changed") : null;
            if (_identifier == null || this.validateFormDataForIdentifier(_identifier)) {
                final HashMap<String, Object> _result = (_identifier != null) ? this.getFormDataForIdentifier(_identifier) : null;
                // Copies the form data, using an empty map when there is none, and then overlays
                // the binding data, so binding values replace form fields with the same key.
                final HashMap<String, Object> formData = new HashMap<>(NSDictionary.safeDictionary(_result));
                formData.putAll(data);
                this.performScriptForIdentifier(script, identifier, formData, true);
            }
        }
    }

    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Runs when touchesEnded sees a single tap; the flow is the same as the loaded action,
        // using the "when-touched" properties.
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            HashMap<String, Object> attribs = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(attribs);

            HashMap<String, Object> _params = params.paramsForProperty("params");
            for (String key : _params.keySet()) {
                params.setValueForProperty(key, (String) _params.get(key));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {

                @Override
                public void run() {
                    PanesNavibarViewCell.this.didFireAction(action, null, params);
                }

            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            // Form gating is the same as in the loaded script, and the third argument is true.
            final String identifier = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (identifier == null || this.validateFormDataForIdentifier(identifier)) {
                final HashMap<String, Object> formData = (identifier != null) ? this.getFormDataForIdentifier(identifier) : null;
                this.performScript(script, formData, true);
            }
        }
    }

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = this.getResourceLoader();
        // The owner's alternate name takes precedence over its plain name when building the
        // per-owner file name.
        String name = (this.getOwner().getAlternateName() != null) ? this.getOwner().getAlternateName() : this.getOwner().getName();

        // Resolution order, for example: for a unit "abc" that has its own SBML,
        // "abc_navibar_cell.sbml" is used if it exists. Otherwise, for an owner named "home",
        // "panes_home_navibar_cell.sbml" is used if it exists. Otherwise the default name is used.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_navibar_cell.sbml", displayUnit.getIdentifier());
            if (loader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // file check
        String sbmlName = String.format("panes_%s_navibar_cell.sbml", name);
        if (loader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        // Default sbml name
        return "panes_default_navibar_cell.sbml";
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = this.getResourceLoader();
        // Same three-step resolution as the SBML name, with ".js" files; the default name is
        // likewise returned unchecked.
        String name = (this.getOwner().getAlternateName() != null) ? this.getOwner().getAlternateName() : this.getOwner().getName();

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_navibar_cell.js", displayUnit.getIdentifier());
            if (loader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // file check
        String scriptName = String.format("panes_%s_navibar_cell.js", name);
        if (loader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        // Default script name
        return "panes_default_navibar_cell.js";
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> result = super.getEnvironment();
        // NUMBER is 1-based, so an index of 2 becomes "3".
        result.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        // STATE is only added when the cell is selected; an unselected cell has no STATE entry at
        // all rather than some other value.
        if (mSelected) {
            result.put("STATE", "selected");
        }
        return result;
    }

    @Override
    public void touchesEnded(MotionEvent e) {
        // Only a single tap triggers the action and then the script; the base class handles every
        // touch end regardless.
        if (this.isSingleTapUp(e)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(e);
    }

    @Override
    public void release() {
        super.release();
        // Detaches this pane as delegate before releasing the embedded view, after the base class
        // has released its own resources.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
