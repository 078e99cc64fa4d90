/*
 * Turns app lifecycle events, tab switches and outside events into actions and scripts that are
 * configured as properties of the top section of the inherited SBML view. Each lifecycle entry
 * point first schedules the configured action and then runs the configured script. Event handlers
 * that take a type or action name look for a specific "script-when-X@name" property and fall back
 * to the generic "script-when-X". View creation is intercepted so that one container view is kept
 * across rebuilds, and so that the tab bar of type "subview" is remembered. That tab bar links tab
 * selection and didSwitchSubView to the "subview" action.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusBlankView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.sbml.Rect;

public class MainAppCatalogView extends StoreCatalogBaseView {
    /**
     * The blank view whose "id" is "container". The first one created is kept, and later creations
     * reuse it, so the same instance and its generated view id survive rebuilds of the SBML view.
     * It is null until such an object has been created.
     */
    private PapyrusBlankView mContainerView;
    /**
     * The most recently created tab bar whose "type" is "subview". It is used both to mirror
     * subview switches and to filter which tab selections fire the "subview" action.
     */
    private PapyrusTabBarView mTabBarView;

    public MainAppCatalogView(Context context) {
        super(context);
    }

    public MainAppCatalogView(Context context, Rect frame) {
        super(context, frame);
    }

    public MainAppCatalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainAppCatalogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null until sbmlViewCreateViewForObject has seen an object with id "container".
     */
    public ViewGroup getContainerView() {
        return mContainerView;
    }

    /**
     * The action is handed to BaseKit.performBlockAfterDelay while the script is called directly,
     * so the script call is made before the action's block runs.
     */
    public void didFinishLaunching() {
        performActionWhenFinishLaunching();
        performScriptWhenFinishLaunching();
    }

    public void didEnterForeground() {
        performActionWhenForeground();
        performScriptWhenForeground();
    }

    public void didEnterBackground() {
        performActionWhenBackground();
        performScriptWhenBackground();
    }

    /**
     * The tab bar selection is updated before the action and script run, so the visible tab
     * matches the subview named. When no "subview" tab bar exists, only the action and script run.
     */
    public void didSwitchSubView(String name) {
        if (mTabBarView != null) {
            mTabBarView.selectItemForIdentifier(name);
        }
        performActionWhenSwitchSubView(name);
        performScriptWhenSwitchSubView(name);
    }

    /**
     * The caller's params are passed to the script unchanged. Nothing runs when there is no top
     * section or the "script-when-first-open" property is absent.
     */
    public void performScriptWhenFirstOpenWithParams(HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-first-open",null) : null;
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Same lookup as the first-open handler, using the "script-when-register-notifications"
     * property.
     */
    public void performScriptWhenRegisterNotificationsWithParams(HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-register-notifications", null) : null;
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Same lookup as the first-open handler, using the "script-when-notify" property.
     */
    public void performScriptWhenNotifyWithParams(HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-notify",null) : null;
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Same lookup as the first-open handler, using the "script-when-link" property.
     */
    public void performScriptWhenLinkWithParams(HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-link",null) : null;
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Looks up a script specific to the event before the generic one. For example, event "push"
     * first tries "script-when-receive@push" and, if that is absent, "script-when-receive". A null
     * event is formatted as the text "null" in the key.
     */
    public void performScriptWhenReceiveForEventAction(String event, HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-receive@%s", event);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        // The generic script is used only when no event-specific one is defined; the two never
        // both run.
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-receive", null) : null;
        }
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Two-step lookup: "script-when-open@" followed by the type, then plain "script-when-open".
     * The params go to the script as given.
     */
    public void performScriptWhenOpenForType(String type, HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-open@%s", type);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-open", null) : null;
        }
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Two-step lookup: "script-when-close@" followed by the type, then plain "script-when-close".
     */
    public void performScriptWhenCloseForType(String type, HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-close@%s", type);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-close", null) : null;
        }
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Two-step lookup: "script-when-install@" followed by the type, then plain
     * "script-when-install".
     */
    public void performScriptWhenInstallForType(String type, HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-install@%s", type);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-install", null) : null;
        }
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Two-step lookup: "script-when-uninstall@" followed by the type, then plain
     * "script-when-uninstall".
     */
    public void performScriptWhenUninstallForType(String type, HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-uninstall@%s", type);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-uninstall", null) : null;
        }
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Two-step lookup: "script-when-start@" followed by the type, then plain "script-when-start".
     */
    public void performScriptWhenStartForType(String type, HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-start@%s", type);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-start", null) : null;
        }
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Two-step lookup: "script-when-stop@" followed by the type, then plain "script-when-stop".
     */
    public void performScriptWhenStopForType(String type, HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-stop@%s", type);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-stop", null) : null;
        }
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Two-step lookup keyed by action name: "script-when-read@" followed by the action, then plain
     * "script-when-read".
     */
    public void performScriptWhenReadForAction(String action, HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-read@%s", action);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-read", null) : null;
        }
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Two-step lookup keyed by action name: "script-when-control@" followed by the action, then
     * plain "script-when-control". hasScriptWhenControlForAction reports whether this call would
     * run anything.
     */
    public void performScriptWhenControlForAction(String action, HashMap<String,Object> params) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-control@%s", action);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-control", null) : null;
        }
        if (script != null) {
            this.performScript(script, params, false);
        }
    }

    /**
     * Repeats the lookup in performScriptWhenControlForAction without running the script. The keys
     * in the two methods must stay identical, or this check will disagree with what is actually
     * performed.
     */
    public boolean hasScriptWhenControlForAction(String action) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String key = String.format("script-when-control@%s", action);
        String script = topSection != null ? topSection.valueForProperty(key, null) : null;
        if (script == null) {
            script = topSection != null ? topSection.valueForProperty("script-when-control", null) : null;
        }
        return (script != null);
    }

    /**
     * Builds the action params from "params-when-finish-launching", then defers the action and an
     * optional follow-up "post-action". The foreground, background and switch-subview variants
     * follow the same steps with their own property names.
     */
    protected void performActionWhenFinishLaunching() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = topSection != null ? topSection.valueForProperty("action-when-finish-launching",null) : null;
        if (action != null) {
            // topSection is non-null here because action can only be non-null when the top section
            // exists.
            HashMap<String,Object> optParams = topSection.paramsForProperty("params-when-finish-launching");
            PapyrusDataActionParams params = new PapyrusDataActionParams(optParams);
            // Entries of the nested "params" map are copied up as top-level properties. A nested
            // "post-action" therefore also takes effect when it is read below. Each value is cast
            // to String, so a non-string value throws ClassCastException.
            HashMap<String,Object> subParams = params.paramsForProperty("params");
            for (String name : subParams.keySet()) {
                params.setValueForProperty(name, (String)subParams.get(name));
            }
            String actionWhenFinishLaunching = action;
            // After the action fires, the "close-popup" and "close-bottom-sheet" flags, both false
            // by default, decide whether the popup or bottom sheet is dismissed.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenFinishLaunching, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });
            // The follow-up action is read from the merged params. It gets its own params built
            // only from "post-params" and is scheduled with the same delay, after the main
            // action's block.
            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                HashMap<String,Object> postOptParams = params.paramsForProperty("post-params");
                PapyrusDataActionParams postParams = new PapyrusDataActionParams(postOptParams);
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (postParams.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                });
            }
        }
    }

    /**
     * When "form-when-finish-launching" names a form, the script runs only if that form validates,
     * and it receives the form's data. Without a form it runs with null data. For example, with
     * form "login" failing validation, the script is skipped entirely.
     */
    protected void performScriptWhenFinishLaunching() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-finish-launching",null) : null;
        if (script != null) {
            String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-finish-launching", null) : null;
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> data = formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null;
                this.performScript(script, data, false);
            }
        }
    }

    /**
     * Same steps as performActionWhenFinishLaunching, driven by "action-when-foreground" and
     * "params-when-foreground".
     */
    protected void performActionWhenForeground() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = topSection != null ? topSection.valueForProperty("action-when-foreground",null) : null;
        if (action != null) {
            // topSection is non-null here because action is non-null.
            HashMap<String,Object> optParams = topSection.paramsForProperty("params-when-foreground");
            PapyrusDataActionParams params = new PapyrusDataActionParams(optParams);
            HashMap<String,Object> subParams = params.paramsForProperty("params");
            // Copies each nested "params" entry to the top level; every value must be a String for
            // the cast.
            for (String name : subParams.keySet()) {
                params.setValueForProperty(name, (String)subParams.get(name));
            }
            String actionWhenForeground = action;
            // The foreground action and its close-popup and close-bottom-sheet handling run in the
            // deferred block.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenForeground, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });
            // An optional follow-up action runs with params built only from "post-params".
            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                HashMap<String,Object> postOptParams = params.paramsForProperty("post-params");
                PapyrusDataActionParams postParams = new PapyrusDataActionParams(postOptParams);
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (postParams.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Form-gated script for foreground, using "script-when-foreground" and "form-when-foreground".
     * The form data, or null when no form is named, is passed as the script params.
     */
    protected void performScriptWhenForeground() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-foreground",null) : null;
        if (script != null) {
            String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-foreground", null) : null;
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> data = formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null;
                this.performScript(script, data, false);
            }
        }
    }

    /**
     * Same steps as performActionWhenFinishLaunching, driven by "action-when-background" and
     * "params-when-background".
     */
    protected void performActionWhenBackground() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = topSection != null ? topSection.valueForProperty("action-when-background",null) : null;
        if (action != null) {
            HashMap<String,Object> optParams = topSection.paramsForProperty("params-when-background");
            PapyrusDataActionParams params = new PapyrusDataActionParams(optParams);
            HashMap<String,Object> subParams = params.paramsForProperty("params");
            // Nested "params" entries become top-level properties; the values must be Strings.
            for (String name : subParams.keySet()) {
                params.setValueForProperty(name, (String)subParams.get(name));
            }
            String actionWhenBackground = action;
            // The background action and its dismiss flags run in the deferred block.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenBackground, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });
            // An optional follow-up action runs with its own "post-params".
            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                HashMap<String,Object> postOptParams = params.paramsForProperty("post-params");
                PapyrusDataActionParams postParams = new PapyrusDataActionParams(postOptParams);
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (postParams.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Form-gated script for background, using "script-when-background" and "form-when-background".
     */
    protected void performScriptWhenBackground() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-background",null) : null;
        if (script != null) {
            String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-background", null) : null;
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> data = formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null;
                this.performScript(script, data, false);
            }
        }
    }

    /**
     * Like the other action handlers, except that the target subview name is added to the params
     * the action receives.
     */
    protected void performActionWhenSwitchSubView(String name) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = topSection != null ? topSection.valueForProperty("action-when-switch-subview",null) : null;
        if (action != null) {
            HashMap<String,Object> optParams = topSection.paramsForProperty("params-when-switch-subview");
            PapyrusDataActionParams params = new PapyrusDataActionParams(optParams);
            HashMap<String,Object> subParams = params.paramsForProperty("params");
            for (String key : subParams.keySet()) {
                params.setValueForProperty(key, (String)subParams.get(key));
            }
            // Set after the nested params are merged, so "subview" always holds the name passed
            // in, even if the configuration also defines a "subview" entry.
            params.setValueForProperty("subview", name);
            String actionWhenSwitchSubView = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenSwitchSubView, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });
            // The follow-up action does not receive the "subview" value; its params come only from
            // "post-params".
            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                HashMap<String,Object> postOptParams = params.paramsForProperty("post-params");
                PapyrusDataActionParams postParams = new PapyrusDataActionParams(postOptParams);
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (postParams.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                });
            }
        }
    }

    /**
     * Form-gated like the other script handlers, but the script always receives a "subview" entry,
     * even when no form is configured.
     */
    protected void performScriptWhenSwitchSubView(String name) {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-switch-subview",null) : null;
        if (script != null) {
            String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-switch-subview", null) : null;
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String,Object> data = formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null;
                // Writes into a new HashMap rather than the map returned by
                // getFormDataForIdentifier, so a missing form still yields a map that "subview"
                // can be added to.
                data = new HashMap<String,Object>(NSDictionary.safeDictionary(data));
                // Added last, so a form field named "subview" is replaced by the subview name.
                data.put("subview", name);
                this.performScript(script, data, false);
            }
        }
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // The base class builds the view first. Only blank views with id "container" and tab bars
        // of type "subview" are then handled here.
        PapyrusObjectView objectView = super.sbmlViewCreateViewForObject(sbmlView, object, helper);
        if (objectView instanceof PapyrusBlankView) {
            PapyrusBlankView blankView = (PapyrusBlankView)objectView;
            if (blankView.valueForProperty("id").equals("container")) {
                // On a rebuild, the frame, owner, delegate, autoresizing mask and object of the
                // newly built blank view are copied onto the retained container. The retained
                // container is returned in its place and the new view is not used.
                if (mContainerView != null) {
                    // reuse container view
                    mContainerView.setFrame(blankView.getFrame());
                    mContainerView.setOwner(blankView.getOwner());
                    mContainerView.setDelegate(blankView.getDelegate());
                    mContainerView.setAutoresizingMask(blankView.getAutoresizingMask());
                    mContainerView.setObject(object, helper);
                    objectView = mContainerView;
                } else {
                    // The first container is kept and given a generated view id, which stays with
                    // it because later rebuilds return this same instance.
                    mContainerView = blankView;
                    mContainerView.setId(View.generateViewId());
                }
            }
        } else if (objectView instanceof PapyrusTabBarView) {
            PapyrusTabBarView tabBarView = (PapyrusTabBarView)objectView;
            // A later "subview" tab bar replaces an earlier one; tab bars of other types are
            // ignored.
            if (tabBarView.valueForProperty("type").equals("subview")) {
                mTabBarView = tabBarView;
            }
        }
        return objectView;
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView target, String identifier) {
        // Uses a reference comparison, so only selections on the tracked "subview" tab bar fire
        // the "subview" action. That action carries the selected identifier under "subview".
        if (mTabBarView == target) {
            HashMap<String,Object> params = new HashMap<>();
            params.put("subview", identifier);
            didFireAction("subview", null, new PapyrusDataActionParams(params));
        }
    }

    @Override
    public boolean usesModuleLoader() {
        // This view reports false unconditionally, whatever its configuration.
        return false;
    }
}
