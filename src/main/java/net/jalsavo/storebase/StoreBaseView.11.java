package net.jalsavo.storebase;
import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * This view acts as the Papyrus delegate and as the data source and delegate for panes, banners,
 * showcases, cards, cells and widgets. Every subview it builds gets the same mDelegate and
 * mLayout.
 */
public class StoreBaseView extends BKView
        implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource,
        ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource,
        StoreBaseViewExport {

    ///// Private instance variables

    private boolean mDisappeared;
    /**
     * This layout name is passed to every pane, cell, header, footer and toolbar view created
     * here.
     */
    private String mLayout;
    private StoreCatalog mCatalog;

    ///// Protected instance variables

    protected Delegate mDelegate;
    protected BKScriptContext mScriptContext;
    /**
     * Views brought to the topmost level are reparented into this view.
     * sbmlViewDidRequestToBringObjectViewToTopmost requires it to be set.
     */
    protected StoreBaseView mTopmostView;

    ///// PapyrusSbmlViewDelegate methods

    /**
     * Called when the Papyrus view completes loading.
     *
     * @param view The Papyrus view that completes loading.
     */
    @Override
    public void sbmlViewDidFinishLoading(final PapyrusSbmlView view) {
        // Purge cached objects
        purgeCachedObjects();
        // Update a dynamic status
        updateStatus();
    }

    /**
     * Asks the delegate for the object view that was identified by a given string.
     *
     * @param view The Papyrus view that calls this method.
     * @param identifier A string that identifies an object view.
     * @return The object view that can be identified by a given string.
     */
    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(final PapyrusSbmlView view, String identifier) {
        // Lookups go to the topmost store view when one exists, so nested store views resolve
        // identifiers against the same top-level set. This view is used only when there is none.
        StoreBaseView baseView = getTopmostStoreView();
        if (baseView != null) {
            return baseView.getObjectViewForIdentifier(identifier);
        } else {
            return getObjectViewForIdentifier(identifier);
        }
    }

    /**
     * Asks the delegate for the array of object views that were associated with a given string.
     *
     * @param view The Papyrus view that calls this method.
     * @param group A string that identifies an array of object views.
     * @return An array of object views.
     */
    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(final PapyrusSbmlView view, String group) {
        StoreBaseView baseView = getTopmostStoreView();
        if (baseView != null) {
            return baseView.getObjectViewsForGroup(group);
        } else {
            return getObjectViewsForGroup(group);
        }
    }

    /**
     * This method returns an array of object views that belong to the owner of a given string.
     *
     * @param view The Papyrus view that calls this method.
     * @param group A string that identifies an array of object views.
     * @return An array of object views.
     */
    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(final PapyrusSbmlView view, String group) {
        StoreBaseView baseView = getTopmostStoreView();
        if (baseView != null) {
            return baseView.getObjectViewsForOwner(group);
        } else {
            return getObjectViewsForOwner(group);
        }
    }

    /**
     * This method returns a media relay server for a given base path.
     *
     * @param view The Papyrus view that calls this method.
     * @param basePath The base path of the server.
     */
    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(final PapyrusSbmlView view, String basePath) {
        return getMediaRelayServerForBasePath(basePath);
    }

    /**
     * This method requests that you return a sound object that corresponds to the specified URL.
     *
     * @param view The Papyrus view that calls this method.
     * @param url The URL of the sound object the view is requesting.
     */
    @Override
    public Number sbmlViewGetSoundWithURL(final PapyrusSbmlView view, Uri url) {
        return getSoundWithURL(url);
    }

    /**
     * This method asks you to play a sound that corresponds to the specified object.
     *
     * @param view The Papyrus view that calls this method.
     * @param sound The sound object you will play.
     */
    @Override
    public void sbmlViewPlaySound(final PapyrusSbmlView view, Number sound) {
        playSound(sound);
    }

    /**
     * This method communicates the results of performing an action or running a script.
     *
     * @param view The Papyrus view that calls this method.
     * @param action The action this method received from performing a given action or running a script.
     * @param params The action parameters.
     */
    @Override
    public void sbmlViewDidFireAction(final PapyrusSbmlView view, final String action, final PapyrusActionParams params) {
        // Entries of the nested "params" dictionary are copied onto top-level properties,
        // overwriting any property with the same key. Each value is cast to String, so a
        // non-String value throws ClassCastException.
        HashMap<String,Object> paramsDict = params.paramsForProperty("params");
        for (String key : paramsDict.keySet()) {
            params.setValueForProperty(key, (String)paramsDict.get(key));
        }

        final PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(view);
        // Unlike the button, check-box and control paths, no source frame is known here, so the
        // dispatcher gets an all-zero rect.
        dispatcher.setRect(new Rect(0f, 0f, 0f, 0f));

        // The action itself is deferred by 10 ms, but the post-action and post-script below run at
        // once. So they always run before didFireAction, and they still run if the view disappears
        // before the delayed block fires.
        if (action != null) {
            // Handle the action after a short delay unless the view has disappeared.
            BaseKit.performBlockAfterDelay(10L, () -> {
                // This is checked when the block runs, not when it is scheduled. An action fired
                // just before the view disappears is dropped, and so are its close-popup and
                // close-bottom-sheet requests.
                if (!mDisappeared) {
                    didFireAction(action, dispatcher, params);
                    // Close the opened popup view.
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    // Close the opened bottom-sheet view.
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });
        }

        // Make a post-action then post-script
        if (!params.boolValueForProperty("ignore-post-action", false)) {
            performPostActionForParams(params, dispatcher);
            performPostScriptForParams(params);
        }
    }

    /**
     * This method asks you to run the specified script.
     *
     * @param view The Papyrus view that calls this method.
     * @param script A JavaScript code to run.
     * @param name A string value (or null) to designate the form whose data will be
     *   given to the script.
     */
    @Override
    public void sbmlViewDidRequestToPerformScript(final PapyrusSbmlView view, String script, String name) {
        // The script runs when no form is named, or when the named form validates. If validation
        // fails, the script is silently skipped. formData is null only when name is null.
        if (name == null || validateFormDataForIdentifier(name)) {
            HashMap<String, Object> formData = (name != null) ? getFormDataForIdentifier(name) : null;
            performScript(script, formData, true);
        }
    }

    /**
     * This method asks you to run the specified script with the given parameters.
     *
     * @param view The Papyrus view that calls this method.
     * @param script The JavaScript code to run.
     * @param params The parameters to provide to the script.
     */
    @Override
    public void sbmlViewDidRequestToPerformScript(final PapyrusSbmlView view, String script, HashMap<String,Object> params) {
        performScript(script, params, true);
    }

    /**
     * This message asks you to run the specified script or action.
     *
     * @param view The Papyrus view that calls this method.
     * @param button The button the user tapped.
     * @param object The button object which contains its script and action.
     * @see StoreBaseView#performScriptForParams(PapyrusActionParams)
     * @see StoreBaseView#performActionForParams(PapyrusActionParams, PapyrusActionDispatcher)
     */
    @Override
    public void sbmlViewDidPressButton(final PapyrusSbmlView view, PapyrusButton button, PapyrusObject object) {
        // The same sequence is used for buttons, check boxes and controls. First nested params are
        // lifted, then the selected state is applied. Then come the action, script, post-action
        // and post-script, in that order. The analytics event is sent last, after all of them have
        // run.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(button.getObject());
        HashMap<String,Object> paramsDict = params.paramsForProperty("params");
        for (String key : paramsDict.keySet()) {
            params.setValueForProperty(key, (String)paramsDict.get(key));
        }

        // Make the states of the button received by action parameters.
        if (button.isSelected()) {
            updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(view);
        dispatcher.setRect(button.getFrame());

        // Make a pre-action then pre-script
        performActionForParams(params, dispatcher);
        performScriptForParams(params);

        // Make a post-action then post-script
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    /**
     * This message asks you to run the specified script or action.
     *
     * @param view The Papyrus view that calls this method.
     * @param checkBox The checkBox that requests the script and action.
     * @param objects A list of check box objects with the same name.
     *
     * @see StoreBaseView#performScriptForParams(PapyrusActionParams)
     * @see StoreBaseView#performActionForParams(PapyrusActionParams, PapyrusActionDispatcher)
     */
    @Override
    public void sbmlViewDidPressCheckBox(final PapyrusSbmlView view, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        // Params come from the check box's own object only; the objects list of same-named boxes
        // is not read here.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(checkBox.getObject());
        HashMap<String,Object> paramsDict = params.paramsForProperty("params");
        for (String key : paramsDict.keySet()) {
            params.setValueForProperty(key, (String)paramsDict.get(key));
        }

        // Make the states of the button received by action parameters.
        if (checkBox.isSelected()) {
            updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(view);
        dispatcher.setRect(checkBox.getFrame());

        // Make a pre-action then pre-script
        performActionForParams(params, dispatcher);
        performScriptForParams(params);

        // Make a post-action then post-script
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    /**
     * This message asks you to run the specified script or action.
     *
     * @param view The Papyrus view that calls this method.
     * @param control The input control that wants to run the script or open the action.
     * @param selection The selected option object.
     * @see StoreBaseView#performScriptForParams(PapyrusActionParams)
     * @see StoreBaseView#performActionForParams(PapyrusActionParams, PapyrusActionDispatcher)
     */
    @Override
    public void sbmlViewDidChangeStateForControl(final PapyrusSbmlView view, PapyrusInputControl control, PapyrusObject selection) {
        // Unlike buttons and check boxes, there is no selected-state step here, and selection is
        // not passed into params.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(control.getObject());
        HashMap<String, Object> paramsDict = params.paramsForProperty("params");
        for (String key : paramsDict.keySet()) {
            params.setValueForProperty(key, (String) paramsDict.get(key));
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(view);
        dispatcher.setRect(control.getFrame());

        // Make a pre-action then pre-script
        performActionForParams(params, dispatcher);
        performScriptForParams(params);

        // Make a post-action then post-script
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    /**
     * This method asks you to provide a script context that will be used to evaluate scripts.
     *
     * @param view The Papyrus view that calls this method.
     * @return The script context of this view.
     */
    @Override
    public BKScriptContext getScriptContextForSbmlView(final PapyrusSbmlView view) {
        return mScriptContext;
    }

    /**
     * This method asks you to provide the web process pool for the Papyrus view.
     *
     * @param view The Papyrus view that calls this method.
     * @return The web process pool.
     */
    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(final PapyrusSbmlView view) {
        return StoreBaseView.this.getWebProcessPool();
    }

    /**
     * This method asks you to commit the current status of the given object for later use.
     *
     * @param view The Papyrus view that calls this method.
     * @param object The object view that wants to commit its status
     */
    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(final PapyrusSbmlView view, PapyrusObjectView object) {
        // State is stored only when the object has both a key and params. Otherwise nothing is
        // written, and any params stored earlier under that key stay in mCatalog.
        String stateKey = object.getStateKey();
        if (stateKey != null) {
            HashMap<String,Object> stateParams = object.getStateParams();
            if (stateParams != null) {
                mCatalog.setStateParamsForIdentifier(stateParams, stateKey);
            }
        }
    }

    /**
     * This method asks you to restore the previous state of the given object.
     *
     * @param view The Papyrus view that calls this method.
     * @param object The object view that wants to restore its status.
     */
    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(final PapyrusSbmlView view, PapyrusObjectView object) {
        String stateKey = object.getStateKey();
        if (stateKey != null) {
            // If the catalog has nothing stored for the key, the object's current state is left
            // unchanged.
            HashMap<String,Object> stateParams = mCatalog.getStateParamsForIdentifier(stateKey);
            if (stateParams != null) {
                object.setStateParams(stateParams);
            }
        }
    }

    /**
     * Moves an object view out of its container into mTopmostView, keeping its on-screen position.
     */
    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(final PapyrusSbmlView view, PapyrusObjectView objectView) {
        // The object view's frame is converted from its parent's coordinates into mTopmostView's,
        // so it keeps its on-screen place after being reparented. mTopmostView must be non-null
        // here.
        Rect frame = UIView.convertRect(objectView.getFrame(), (View) objectView.getParent(), mTopmostView);

        // When the parent is a scroll view, its content offset is added to the converted frame.
        // For example, an offset of (0, 120) turns a converted y of 40 into 160.
        if (objectView.getParent() instanceof BKScrollView) {
            BKScrollView scrollView = (BKScrollView) objectView.getParent();
            frame.x += scrollView.getContentOffset().x;
            frame.y += scrollView.getContentOffset().y;
        }

        // The frame is set before addView so the view is placed at the converted position when it
        // joins mTopmostView.
        objectView.setFrame(frame);
        mTopmostView.addView(objectView);
    }

    /**
     * This method asks you to freeze the buttons on the page.
     *
     * @param view The Papyrus view that calls this method.
     * @param message The message to display over the buttons.
     */
    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(final PapyrusSbmlView view, String message) {
        freezeWithMessage(message);
    }

    /**
     * This method asks you to unfreeze the buttons on the page.
     *
     * @param view The Papyrus view that calls this method.
     */
    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(final PapyrusSbmlView view) {
        unfreeze();
    }

    /**
     * This method adds an operation to the operation queue.
     *
     * @param view The Papyrus view that calls this method.
     * @param block The block of code to run.
     */
    @Override
    public void sbmlViewAddOperation(final PapyrusSbmlView view, Runnable block) {
        addOperation(block);
    }

    ///// PanesObjectView.DataSource methods

    /**
     * Asks the data source for a panes view to insert in a particular location of the panes object view.
     *
     * @param panesView A panes-view requesting the pane cell view.
     * @param displayUnit Display unit that you use to configure the pane-view.
     * @param index An index locating an item within the view.
     */
    @Override
    public PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, final int index) {
        PanesPaneView paneView;

        paneView = new PanesPaneView(getContext(), new Rect(panesView.getPaneSize()));
        paneView.setDelegate(mDelegate);
        paneView.setOwner(panesView);
        paneView.setLayout(mLayout);
        paneView.setIndex(index);
        // 18 is 2 | 16, the two flags the header and footer methods below set one at a time.
        paneView.setAutoresizingMask(18);

        // When the owner extends data and the unit is not yet extended, the display unit is set
        // only in the completion block. The pane is returned without content, and the panes view
        // is told the index once extension finishes. In all other cases, including a null
        // displayUnit, the unit is set at once.
        if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
            paneView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object data) {
                    paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
                    panesView.didExtendDisplayUnitForPaneViewAtIndex(paneView, index);
                }
            });
        } else {
            paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
        }

        return paneView;
    }

    /**
     * Asks the data source for a navibar cell to insert in a particular location of the panes object view.
     *
     * @param panesView A panes-view requesting the navibar cell.
     * @param displayUnit Display unit that you use to configure the navibar cell.
     * @param index An index locating an item within the view.
     */
    @Override
    public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, final int index) {
        PanesNavibarViewCell cell;

        cell = new PanesNavibarViewCell(getContext(), new Rect(panesView.getNavibarCellSize()));
        cell.setDelegate(mDelegate);
        cell.setOwner(panesView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        // Navibar cells keep a mask of 0, so they keep the fixed size from getNavibarCellSize.
        cell.setAutoresizingMask(0);

        if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
            cell.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object data) {
                    cell.setDisplayUnit(displayUnit, panesView.getCatalog());
                    panesView.didExtendDisplayUnitForNavibarCellAtIndex(cell, index);
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, panesView.getCatalog());
        }

        return cell;
    }

    /**
     * This method returns the header view for a given object view.
     *
     * @param panesView The panes-view object that requests the header view.
     * @param displayUnit The display unit that contains the header resources.
     * @return The header view that has been made for a given pane.
     * @see PanesObjectView#getHeaderWidth()
     * @see PanesObjectView#getHeaderHeight()
     * @see PanesObjectView#isVerticalNavibar()
     */
    @Override
    public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
        PanesHeaderView headerView;

        headerView = new PanesHeaderView(getContext(), panesView.getBounds());

        // Styled header sizes override the panes bounds one axis at a time. For example, bounds of
        // 320×480 with a header height of 60 and no width give a 320×60 frame.
        Size contentSize = panesView.getBounds().size();

        // Force to use the size specified by the styles if the width is greater than 0.0 pt.
        if (panesView.getHeaderWidth() > 0.0F) {
            contentSize.width = panesView.getHeaderWidth();
        }
        // Force to use the size specified by the styles if the height is greater than 0.0 pt.
        if (panesView.getHeaderHeight() > 0.0F) {
            contentSize.height = panesView.getHeaderHeight();
        }

        int autoresizingMask = 0;

        // A vertical navibar gets flag 16 and a horizontal one gets flag 2. The showcase header
        // and footer below use the opposite mapping.
        if (panesView.isVerticalNavibar()) {
            autoresizingMask = autoresizingMask | 16;
        } else {
            autoresizingMask = autoresizingMask | 2;
        }

        headerView.setDelegate(mDelegate);
        headerView.setOwner(panesView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(contentSize));
        headerView.setAutoresizingMask(autoresizingMask);

        if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
            headerView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    headerView.setDisplayUnit(displayUnit, panesView.getCatalog());
                    // The header is sized to its content only when neither width nor height is
                    // styled. If only one is set, the frame from the bounds and the styled value
                    // is kept. A negative style value neither overrides the bounds nor triggers
                    // fitting.
                    if (panesView.getHeaderWidth() == 0.0F && panesView.getHeaderHeight() == 0.0F) {
                        headerView.sizeToFit();
                    }
                    // The notification follows fitting, so the panes view sees the header's final
                    // size.
                    panesView.didExtendDisplayUnitForHeaderView(headerView);
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, panesView.getCatalog());
            if (panesView.getHeaderWidth() == 0.0F && panesView.getHeaderHeight() == 0.0F) {
                headerView.sizeToFit();
            }
        }

        return headerView;
    }

    /**
     * Asks the delegate for the toolbar view of the panes view.
     *
     * @param panesView An object that represents a pane object.
     * @param displayUnit The display unit that contains the toolbar object.
     * @return A new toolbar view for the panes view.
     */
    @Override
    public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
        PanesToolbarView toolbarView;

        toolbarView = new PanesToolbarView(getContext(), panesView.getBounds());

        // The toolbar always takes the full panes width; only its height may be overridden by the
        // styles.
        Size contentSize = panesView.getBounds().size();

        // Force to use the size specified by the styles if the height is greater than 0.0 pt.
        if (panesView.getToolbarHeight() > 0.0f) {
            contentSize.height = panesView.getToolbarHeight();
        }

        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(panesView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(contentSize));
        // Flag 2 is fixed for the toolbar, whatever the navibar orientation.
        toolbarView.setAutoresizingMask(2);

        if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
            toolbarView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());
                    // Fit the toolbar to its content if no height is specified by the styles.
                    if (panesView.getToolbarHeight() == 0.0f) {
                        toolbarView.sizeToFit();
                    }
                    // The panes view is notified only after the toolbar has its unit and any
                    // fitted height.
                    panesView.didExtendDisplayUnitForToolbarView(toolbarView);
                }
            });
        } else {
            toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());
            // Fit the toolbar to its content if no height is specified by the styles.
            if (panesView.getToolbarHeight() == 0.0f) {
                toolbarView.sizeToFit();
            }
        }

        return toolbarView;
    }

    ///// PanesObjectView.Delegate methods

    @Override
    public void panesViewDidAppearPaneAtIndex(PanesObjectView panesView, int index) {
        // The pane view may be null when none exists at this index. Only the pane's own callback
        // is skipped then, and the delegate is still told.
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);

        if (paneView != null) {
            paneView.didAppearOnOwner();
        }

        if (mDelegate != null) {
            mDelegate.storeViewDidAppearPaneAtIndexForPanesView(this, index, panesView);
        }
    }

    ///// BannerObjectView.DataSource methods

    @Override
    public BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView bannerView, DisplayUnit displayUnit, final int index) {
        BannerPageView pageView;

        pageView = new BannerPageView(getContext(), bannerView.getBounds());
        pageView.setDelegate(mDelegate);
        pageView.setOwner(bannerView);
        pageView.setLayout(mLayout);
        pageView.setIndex(index);
        pageView.setAutoresizingMask(18);

        if (displayUnit != null && bannerView.extendsData() && !displayUnit.isExtended()) {
            pageView.extendDisplayUnit(displayUnit, bannerView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object data) {
                    pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
                    bannerView.didExtendDisplayUnitForPageViewAtIndex(pageView, index);
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
        }

        return pageView;
    }

    @Override
    public void bannerViewDidAppearPageAtIndex(BannerObjectView bannerView, int index) {
        // Unlike panes, banner page appearance is not forwarded to mDelegate.
        BannerPageView pageView = bannerView.getViewForPageAtIndex(index);

        if (pageView != null) {
            pageView.didAppearOnOwner();
        }
    }

    ///// ShowcaseObjectView.DataSource methods

    @Override
    public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, final int index) {
        ShowcaseViewCell cell;

        // Cell class and maximum size are chosen per index, so cells in one showcase can differ in
        // type and size.
        Class classForCell = showcaseView.getClassForCellAtIndex(index);
        Size maxSize = showcaseView.getSizeForCellAtIndex(index);

        cell = ShowcaseViewCell.createViewForClass(classForCell, getContext(), maxSize);
        cell.setDelegate(mDelegate);
        cell.setOwner(showcaseView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        cell.setAutoresizingMask(0);
        cell.setBackgroundColor(showcaseView.getBackgroundColorForCellAtIndex(index));
        cell.setBorderColor(showcaseView.getBorderColorForCellAtIndex(index));
        cell.setBorderWidth(showcaseView.getCellBorderWidth());
        cell.setClipsToBounds(showcaseView.clipsCellBounds());
        cell.setExpiryLabelsHidden(showcaseView.isExpiryLabelsHidden());
        cell.setLoadSignature(showcaseView.getLoadSignature());

        // Selection, focus and selected colour are set only when a display unit exists. Otherwise
        // the cell keeps its defaults.
        if (displayUnit != null) {
            cell.setSelected(showcaseView.isSelectedCellForDisplayUnit(cell, displayUnit));
            cell.setFocused(showcaseView.isFocusedCellForDisplayUnit(cell, displayUnit));
            // If the cell data is selectable, sets its selected back-color optionally.
            if (displayUnit.selectable()) {
                cell.setSelectedColor(showcaseView.getSelectedColor());
            }
        }

        // This follows the same deferred pattern as panes. The unit is set after extension, and
        // the showcase is then told the cell's index.
        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            cell.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    showcaseView.didExtendDisplayUnitForCellAtIndex(cell, index);
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }

        return cell;
    }

    @Override
    public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        ShowcaseHeaderView headerView;

        headerView = new ShowcaseHeaderView(getContext(), showcaseView.getBounds());

        Size contentSize = showcaseView.getBounds().size();

        // Force to use the size specified by the styles if the width is greater than 0.0 pt.
        if (showcaseView.getHeaderWidth() > 0.0F) {
            contentSize.width = showcaseView.getHeaderWidth();
        }
        // Force to use the size specified by the styles if the height is greater than 0.0 pt.
        if (showcaseView.getHeaderHeight() > 0.0F) {
            contentSize.height = showcaseView.getHeaderHeight();
        }

        int autoresizingMask = 0;

        // The vertical direction takes precedence over the horizontal one.
        if (showcaseView.isVerticalDirection()) {
            autoresizingMask = autoresizingMask | 2;
        } else if (showcaseView.isHorizontalDirection()) {
            autoresizingMask = autoresizingMask | 16;
        }

        headerView.setDelegate(mDelegate);
        headerView.setOwner(showcaseView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(contentSize));
        headerView.setAutoresizingMask(autoresizingMask);

        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            headerView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (showcaseView.getHeaderWidth() == 0.0F && showcaseView.getHeaderHeight() == 0.0F) {
                        headerView.sizeToFit();
                    }
                    showcaseView.didExtendDisplayUnitForHeaderView(headerView);
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getHeaderWidth() == 0.0F && showcaseView.getHeaderHeight() == 0.0F) {
                headerView.sizeToFit();
            }
        }

        return headerView;
    }

    @Override
    public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        ShowcaseFooterView footerView;

        footerView = new ShowcaseFooterView(getContext(), showcaseView.getBounds());

        // The footer follows the header's rules. Styled width and height override the bounds per
        // axis, and fitting happens only when both are zero.
        Size contentSize = showcaseView.getBounds().size();

        // Force to use the size specified by the styles if the width is greater than 0.0 pt.
        if (showcaseView.getFooterWidth() > 0.0F) {
            contentSize.width = showcaseView.getFooterWidth();
        }
        // Force to use the size specified by the styles if the height is greater than 0.0 pt.
        if (showcaseView.getFooterHeight() > 0.0F) {
            contentSize.height = showcaseView.getFooterHeight();
        }

        int autoresizingMask = 0;

        // The vertical direction takes precedence over the horizontal one.
        if (showcaseView.isVerticalDirection()) {
            autoresizingMask = autoresizingMask | 2;
        } else if (showcaseView.isHorizontalDirection()) {
            autoresizingMask = autoresizingMask | 16;
        }

        footerView.setDelegate(mDelegate);
        footerView.setOwner(showcaseView);
        footerView.setLayout(mLayout);
        footerView.setFrame(new Rect(contentSize));
        footerView.setAutoresizingMask(autoresizingMask);

        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            footerView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (showcaseView.getFooterWidth() == 0.0F && showcaseView.getFooterHeight() == 0.0F) {
                        footerView.sizeToFit();
                    }
                    showcaseView.didExtendDisplayUnitForFooterView(footerView);
                }
            });
        } else {
            footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getFooterWidth() == 0.0F && showcaseView.getFooterHeight() == 0.0F) {
                footerView.sizeToFit();
            }
        }

        return footerView;
    }

}
