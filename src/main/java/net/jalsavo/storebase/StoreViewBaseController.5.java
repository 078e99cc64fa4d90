package net.jalsavo.storebase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Controller that turns Papyrus actions fired from store views into navigation, form, media and
 * object changes. It keeps open catalog and page containers in mContainerStack, with the most
 * recent last. It also receives store, cloud, storage, audio, bottom sheet and image picker
 * callbacks as their delegate or observer.
 */
public class StoreViewBaseController extends SubViewController
        implements MainStore.StoreObserver, MainCloud.CloudObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate,
        BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, StoreViewBaseControllerExport,
        UIImagePickerController.Delegate {
    protected PapyrusActionDispatcher mActionDispatcher;
    protected PapyrusActionPrompt mActionPrompt;
    protected StoreBottomSheetBaseView mBottomSheetView;
    protected StoreCatalog mCatalog;
    protected StoreCatalogBaseView mCatalogView;
    protected ArrayList<StoreContainerView> mContainerStack;
    protected HashMap<String,String> mVariablesForSubView;
    protected boolean mDownloadingCatalog;
    protected StorePopupBaseView mPopupView;

    /**
     * Dispatch order matters. Actions meant for another app or another sub view leave first. Then
     * the login, adult and network gates run, then object, owner and group targeted actions. Only
     * after that are the named actions matched, and any name not listed falls through to the main
     * view controller. Every named branch returns, so at most one handler runs per call.
     */
    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, final PapyrusActionParams params) {
        // Stored before any branch, so later "prompt" handling and the deferred re-fires below see
        // the dispatcher of the latest action.
        mActionDispatcher = actionDispatcher;
        if (shouldPassToOtherAppForActionWithParams(action, params)) {
            // Casts the shared delegate, so the app delegate must be a BookAppBaseDelegate for
            // cross-app actions.
            BookAppBaseDelegate appDelegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
            DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
            String targetAppID = params.valueForProperty("app");
            // Add source app ID
            displayUnit.appendDataDict(new HashMap<String, Object>() {{
                // With no app ID, this controller identifies itself as "__MAIN__", the same value
                // used below to target the main app.
                put("source-app", getAppID() != null ? getAppID() : "__MAIN__");
            }});
            // Add needs updating catalog flag
            if (targetAppID.equals("__MAIN__")) {
                displayUnit.appendDataDict(new HashMap<String, Object>() {{
                    put("needs-updating-catalog", "no");
                }});
            }
            appDelegate.performActionForDataDictWithAppIdentifier(displayUnit.getDataDict(), targetAppID);
        } else if (shouldPassToOtherSubViewForActionWithParams(action, params)) {
            DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
            // Another sub view handles the action with its display unit. No catalog is passed.
            getMainViewController().performActionForDisplayUnit(action, displayUnit, null);
        } else {
            // The gates run in this order: login, then adult verification, then network. Each gate
            // stops the action without queuing it.
            if (loginRequiredForParams(params) && !getMainCloud().isLoggedIn()) {
                promptToLoginWithMessage(BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다."));
                return;
            }

            if (adultOnlyForParams(params) && !getMainStore().isAdultVerified()) {
                getMainViewController().presentAdultView();
                return;
            }

            if (needsNetworkForParams(params) && !BKNetwork.isNetworkReachable()) {
                showMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
                return;
            }

            // A targeted action is consumed even when the view is missing or destroyed. It never
            // reaches the named actions below.
            if (isObjectTargetedForParams(params)) {
                PapyrusObjectView objectView = getObjectViewForParams(params);
                if (objectView != null && !objectView.destroyed()) {
                    objectView.performAction(action, params);
                }
                return;
            }

            if (isOwnerTargetedForParams(params)) {
                PapyrusObjectView objectView = getOwnerViewForParams(params);
                if (objectView != null && !objectView.destroyed()) {
                    objectView.performAction(action, params);
                }
                return;
            }

            // A null list does nothing. Destroyed views in the group are skipped one by one.
            if (isGroupTargetedForParams(params)) {
                ArrayList<PapyrusObjectView> objectViews = getObjectViewsForParams(params);
                if (objectViews != null) {
                    for (PapyrusObjectView objectView : objectViews) {
                        if (!objectView.destroyed()) {
                            objectView.performAction(action, params);
                        }
                    }
                }
                return;
            }

            if (action.equals("layout")) {
                String layoutName = params.valueForProperty("layout");
                setLayout(layoutName);
                return;
            }

            if (action.equals("reload")) {
                String target = params.valueForProperty("target");
                // Template variables are recomputed before the catalog view reloads, so the reload
                // uses the current values.
                if (target != null && target.equals("catalog")) {
                    // Reload catalog view
                    mVariablesForSubView = getTemplateVariablesForSubView(getSubView());
                    reloadCatalogView();
                } else {
                    // Reload topmost or catalog store view
                    StoreBaseView storeView;
                    // "routes-to-topmost" defaults to true, so the topmost store view reloads
                    // unless it is set false.
                    if (params.boolValueForProperty("routes-to-topmost", true)) {
                        storeView = getTopmostStoreView();
                    } else {
                        storeView = mCatalogView;
                    }
                    // Variables belong to the catalog view and are refreshed only when that view
                    // is the one reloading, including when it is topmost.
                    if (storeView == mCatalogView) {
                        mVariablesForSubView = getTemplateVariablesForSubView(getSubView());
                    }
                    storeView.reloadData();
                }
                return;
            }

            if (action.equals("catalog")) {
                StoreCatalog catalog = getCatalogForParams(params);
                String subcatalog = getSubcatalogForParams(params, catalog);
                String target = params.valueForProperty("target");
                // A catalog opens through the main view controller only when both its app ID
                // differs from this controller's and it is not the current catalog. A null on both
                // sides counts as equal app IDs.
                if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                    // Open catalog here
                    getMainViewController().openCatalogForIdentifier(catalog.getIdentifier());
                } else {
                    // Adult verification is checked against the catalog here as well as the params
                    // gate above.
                    if (catalog.adultOnly() && !getMainStore().isAdultVerified()) {
                        getMainViewController().presentAdultView();
                        return;
                    }

                    if (needsToPresentForTarget(target, catalog)) {
                        // Present catalog view
                        if (subcatalog != null) {
                            presentCatalogViewForCatalog(catalog, subcatalog);
                        } else {
                            presentCatalogViewForCatalog(catalog);
                        }
                    } else {
                        // Set catalog
                        if (subcatalog != null) {
                            setSubcatalog(subcatalog);
                        } else {
                            setCatalog(catalog);
                        }
                    }
                }
                return;
            }

            if (action.equals("subcatalog")) {
                StoreCatalog catalog = getCatalogForParams(params);
                String subcatalog = getSubcatalogForParams(params, catalog);
                String target = params.valueForProperty("target");
                if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                    // Open catalog first
                    if (!mDownloadingCatalog) {
                        getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                // Re-fires the same action with the same arguments once the
                                // handler runs, so the whole dispatch, gates included, is
                                // evaluated again.
                                didFireAction(action, actionDispatcher, params);
                                mDownloadingCatalog = false;
                            }
                        });
                        // The flag is set after the download call returns and cleared inside its
                        // handler.
                        mDownloadingCatalog = true;
                    }
                } else {
                    if (catalog.adultOnly() && !getMainStore().isAdultVerified()) {
                        getMainViewController().presentAdultView();
                        return;
                    }

                    if (needsToPresentForTarget(target, catalog)) {
                        // Present catalog view
                        presentCatalogViewForCatalog(catalog, subcatalog);
                    } else {
                        // Set subcatalog
                        setCatalog(catalog, subcatalog);
                    }
                }
                return;
            }

            if (action.equals("catalog-back")) {
                StoreCatalogBaseView catalogView = getTopmostCatalogView();
                // A catalog shown in popup mode is dismissed as a catalog view. Otherwise the
                // popup view controller is dismissed.
                if (catalogView.isPopupMode()) {
                    dismissCatalogView();
                } else {
                    dismissPopupViewController();
                }
                return;
            }

            if (action.equals("category")) {
                StoreCatalog catalog = getCatalogForParams(params);
                String subcatalog = getSubcatalogForParams(params, catalog);
                DisplayUnit displayUnit = getCategoryForParams(params, catalog);
                String target = params.valueForProperty("target");
                if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                    // Open catalog first
                    if (!mDownloadingCatalog) {
                        getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                didFireAction(action, actionDispatcher, params);
                                mDownloadingCatalog = false;
                            }
                        });
                        mDownloadingCatalog = true;
                    }
                } else {
                    if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdultVerified()) {
                        getMainViewController().presentAdultView();
                        return;
                    }

                    if (needsToPresentForTarget(target, catalog)) {
                        // Present category view
                        if (subcatalog != null) {
                            presentCatalogViewForCategory(displayUnit, catalog, subcatalog);
                        } else {
                            presentCatalogViewForCategory(displayUnit, catalog);
                        }
                    } else {
                        // Apply category states
                        if (catalog != mCatalog) {
                            setCatalog(catalog);
                        }
                        if (subcatalog != null) {
                            setCategory(displayUnit, subcatalog);
                        } else {
                            setCategory(displayUnit);
                        }
                    }
                }
                return;
            }

            if (action.equals("category-back")) {
                // Only dismisses when the last container on the stack is a catalog view. An empty
                // stack or a page on top does nothing.
                StoreContainerView containerView = NSArray.getLastObject(mContainerStack);
                if (containerView instanceof StoreCatalogBaseView) {
                    dismissCatalogView();
                }
                return;
            }

            if (action.equals("page")) {
                StoreCatalog catalog = getCatalogForParams(params);
                // The display unit is resolved asynchronously. The target, download and adult
                // checks all run inside the callback, not at dispatch time.
                queryDisplayUnitForParams(params, catalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        DisplayUnit displayUnit = (DisplayUnit) param;
                        String target = params.valueForProperty("target");
                        // The download flag is part of this condition, unlike in "subcatalog" and
                        // "category". While a download is in flight, the action does not wait. It
                        // goes on against the current catalog in the else branch.
                        if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog
                                && !mDownloadingCatalog) {
                            // Open catalog first
                            getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    didFireAction(action, actionDispatcher, params);
                                    mDownloadingCatalog = false;
                                }
                            });
                            mDownloadingCatalog = true;
                        } else {
                            if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdultVerified()) {
                                getMainViewController().presentAdultView();
                                return;
                            }
                            if (needsToPresentForTarget(target, catalog)) {
                                // Present page view
                                presentPageViewForDisplayUnit(displayUnit, catalog);
                            } else {
                                StoreContainerView containerView = getTopmostContainerView();
                                if (containerView instanceof StorePageBaseView) {
                                    // Switch page
                                    StorePageBaseView pageView = (StorePageBaseView) containerView;
                                    // The page is extended first, and only then swapped inside the
                                    // callback. didDisappear, setDisplayUnit and didAppear keep
                                    // the lifecycle calls paired around the new unit.
                                    pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                                        @Override
                                        public void run(Object param) {
                                            pageView.didDisappear();
                                            pageView.setDisplayUnit(displayUnit, catalog);
                                            pageView.didAppear();
                                            // Screen tracking, points labels and scroll-to-top are
                                            // refreshed after the swap because the visible content
                                            // changed without a new view being presented.
                                            trackScreenForStoreView(pageView);
                                            updatePointsLabelsOnCurrentView();
                                            setScrollsToTopOnCurrentView();
                                        }
                                    });
                                } else {
                                    // Present page view when none is available
                                    presentPageViewForDisplayUnit(displayUnit, catalog);
                                }
                            }
                        }
                    }
                });
                return;
            }

            if (action.equals("page-back")) {
                // Only dismisses when the last container is a page view.
                StoreContainerView containerView = NSArray.getLastObject(mContainerStack);
                if (containerView instanceof StorePageBaseView) {
                    dismissPageView();
                }
                return;
            }

            if (action.equals("popup")) {
                StoreCatalog catalog = getCatalogForParams(params);
                queryDisplayUnitForParams(params, catalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        DisplayUnit displayUnit = (DisplayUnit) param;
                        String target = params.valueForProperty("target");
                        if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog
                                && !mDownloadingCatalog) {
                            // Open catalog first
                            getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    didFireAction(action, actionDispatcher, params);
                                    mDownloadingCatalog = false;
                                }
                            });
                            mDownloadingCatalog = true;
                        } else {
                            if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdultVerified()) {
                                getMainViewController().presentAdultView();
                                return;
                            }
                            if (needsToPresentForTarget(target, catalog)) {
                                // Present popup view
                                presentPopupViewForDisplayUnit(displayUnit, catalog);
                            } else {
                                // Switching applies only when the topmost store view is already a
                                // popup. Otherwise a new popup is presented.
                                StoreBaseView baseView = getTopmostStoreView();
                                if (baseView instanceof StorePopupBaseView) {
                                    // Switch popup
                                    StorePopupBaseView popupView = (StorePopupBaseView) baseView;
                                    popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                                        @Override
                                        public void run(Object param) {
                                            popupView.didDisappear();
                                            popupView.setDisplayUnit(displayUnit, catalog);
                                            popupView.didAppear();
                                            trackScreenForStoreView(popupView);
                                            updatePointsLabelsOnCurrentView();
                                            setScrollsToTopOnCurrentView();
                                        }
                                    });
                                } else {
                                    // Present popup view when none is available
                                    presentPopupViewForDisplayUnit(displayUnit, catalog);
                                }
                            }
                        }
                    }
                });
                return;
            }

            if (action.equals("popup-close")) {
                // Closing is a no-op when no popup is open. The bottom sheet close works the same
                // way.
                if (mPopupView != null) {
                    dismissPopupView();
                }
                return;
            }

            if (action.equals("detail")) {
                StoreCatalog catalog = getCatalogForParams(params);
                queryDisplayUnitForParams(params, catalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        DisplayUnit displayUnit = (DisplayUnit) param;
                        String target = params.valueForProperty("target");
                        if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog
                                && !mDownloadingCatalog) {
                            // Open catalog first
                            getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    didFireAction(action, actionDispatcher, params);
                                    mDownloadingCatalog = false;
                                }
                            });
                            mDownloadingCatalog = true;
                        } else {
                            if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdultVerified()) {
                                getMainViewController().presentAdultView();
                                return;
                            }
                            if (needsToPresentForTarget(target, catalog)) {
                                // Present detail view
                                StoreContainerView containerView = getTopmostContainerView();
                                StoreBaseView baseView = null;
                                if (actionDispatcher != null) {
                                    baseView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                                }
                                final UIView coverView = baseView != null? baseView.getDefaultCoverView():null;
                                // The first detail view is presented with the cover view. Later
                                // ones are pushed onto the existing detail stack of the topmost
                                // container.
                                if (containerView.getDetailStack().size() == 0) {
                                    presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
                                } else {
                                    pushDetailViewForDisplayUnit(displayUnit, catalog);
                                }
                            } else {
                                StoreContainerView containerView = getTopmostContainerView();
                                StoreBaseView baseView = null;
                                if (actionDispatcher != null) {
                                    baseView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                                }
                                UIView coverView = baseView != null? baseView.getDefaultCoverView():null;
                                // Switching reuses the last view in the detail stack. Unlike page,
                                // popup and bottom sheet switches, no screen tracking or label
                                // refresh follows.
                                if (containerView.getDetailStack().size() > 0) {
                                    // Switch detail
                                    final StoreDetailBaseView detailView = (StoreDetailBaseView) NSArray.getLastObject(containerView.getDetailStack());
                                    detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                                        @Override
                                        public void run(Object param) {
                                            detailView.didDisappear();
                                            detailView.setDisplayUnit(displayUnit, catalog);
                                            detailView.didAppear();
                                        }
                                    });
                                } else {
                                    // Present detail view when none is available
                                    presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
                                }
                            }
                        }
                    }
                });
                return;
            }

            if (action.equals("detail-back")) {
                StoreContainerView containerView = getTopmostContainerView();
                if (containerView.getDetailStack().size() > 0) {
                    // With two or more details, only the top one is popped. With exactly one, the
                    // detail presentation is dismissed. With none, nothing happens.
                    if (containerView.getDetailStack().size() > 1) {
                        popDetailView();
                    } else {
                        dismissDetailView();
                    }
                }
                return;
            }

            if (action.equals("bottom-sheet")) {
                StoreCatalog catalog = getCatalogForParams(params);
                queryDisplayUnitForParams(params, catalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        DisplayUnit displayUnit = (DisplayUnit) param;
                        String target = params.valueForProperty("target");
                        if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog
                                && !mDownloadingCatalog) {
                            // Open catalog first
                            getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    didFireAction(action, actionDispatcher, params);
                                    mDownloadingCatalog = false;
                                }
                            });
                            mDownloadingCatalog = true;
                        } else {
                            if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdultVerified()) {
                                getMainViewController().presentAdultView();
                                return;
                            }
                            if (needsToPresentForTarget(target, catalog)) {
                                // Present bottom sheet view
                                presentBottomSheetViewForDisplayUnit(displayUnit, catalog);
                            } else {
                                StoreBaseView baseView = getTopmostStoreView();
                                if (baseView instanceof StoreBottomSheetBaseView) {
                                    // Switch bottom sheet
                                    final StoreBottomSheetBaseView bottomSheetView = (StoreBottomSheetBaseView) baseView;
                                    bottomSheetView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                                        @Override
                                        public void run(Object param) {
                                            bottomSheetView.didDisappear();
                                            bottomSheetView.setDisplayUnit(displayUnit, catalog);
                                            bottomSheetView.didAppear();
                                            trackScreenForStoreView(bottomSheetView);
                                            updatePointsLabelsOnCurrentView();
                                            setScrollsToTopOnCurrentView();
                                        }
                                    });
                                } else {
                                    // Present bottom sheet view when none is available
                                    presentBottomSheetViewForDisplayUnit(displayUnit, catalog);
                                }
                            }
                        }
                    }
                });
                return;
            }

            if (action.equals("bottom-sheet-close")) {
                if (mBottomSheetView != null) {
                    dismissBottomSheetView();
                }
                return;
            }

            if (action.equals("minimize")) {
                // Minimize and maximize are guarded, so a repeated action does nothing.
                if (!isViewMinimized()) {
                    minimizeView();
                }
                return;
            }

            if (action.equals("maximize")) {
                if (isViewMinimized()) {
                    maximizeView();
                }
                return;
            }

            if (action.equals("submit")) {
                String formIdentifier = params.valueForProperty("form");
                if (formIdentifier != null) {
                    StoreBaseView form;
                    if (params.boolValueForProperty("routes-to-topmost", true)) {
                        form = getTopmostStoreView();
                    } else {
                        form = mCatalogView;
                    }
                    // If validation fails, nothing is submitted and no follow-up action or script
                    // is scheduled.
                    if (form.validateFormDataForIdentifier(formIdentifier)) {
                        StoreCatalog catalog = getCatalogForParams(params);
                        HashMap<String, Object> formData = form.getFormDataForIdentifier(formIdentifier);
                        if (formData != null) {
                            // Submit to cloud, to URL or for catalog
                            String target = params.valueForProperty("target");
                            // Cloud and URL submissions only schedule their follow-up action and
                            // script. Nothing here runs them, because the result arrives later.
                            if (target != null && target.equals("cloud")) {
                                submitFormDataToCloudWithParams(formData, params);
                                form.resignFirstResponder();
                                scheduleActionWhenDoneWithParams(params);
                                scheduleScriptWhenDoneWithParams(params);
                            } else {
                                Uri formUrl = params.URLForProperty("url");
                                if (formUrl != null) {
                                    submitFormDataToURLWithParams(formData, formUrl, params);
                                    form.resignFirstResponder();
                                    scheduleActionWhenDoneWithParams(params);
                                    scheduleScriptWhenDoneWithParams(params);
                                } else {
                                    // Submit form data for catalog
                                    submitFormDataForCatalogWithParams(formData, catalog, params);
                                    form.resignFirstResponder();

                                    scheduleActionWhenDoneWithParams(params);
                                    // Catalog submission finishes in place, so the scheduled
                                    // action and script run right away with a null result.
                                    performActionWhenDoneWithResult(null);

                                    scheduleScriptWhenDoneWithParams(params);
                                    performScriptWhenDoneWithResult(null);
                                }
                            }
                        }
                    }
                }
                return;
            }

            if (action.equals("categorize")) {
                StoreCatalog catalog = getCatalogForParams(params);
                ArrayList<String> categoriesToAdd = params.valuesForProperty("categories-to-add");
                if (categoriesToAdd != null) {
                    // Toggle defaults to false, so categories are added unless toggling is asked
                    // for.
                    boolean toggle = params.boolValueForProperty("toggle", false);
                    // With toggle set and the categories already present, the categories are
                    // removed and the method returns early. Any "categories-to-remove" list is
                    // then skipped.
                    if (toggle && hasCategoriesForCatalogWithParams(categoriesToAdd, catalog, params)) {
                        // Remove categories
                        removeCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
                        scheduleActionWhenDoneWithParams(params);
                        performActionWhenDoneWithResult(null);
                        scheduleScriptWhenDoneWithParams(params);
                        performScriptWhenDoneWithResult(null);
                        return;
                    } else {
                        // Submit form data when the display unit doesn't exist yet
                        if (!hasDisplayUnitForCatalogWithParams(catalog, params)) {
                            String formIdentifier = params.valueForProperty("form");
                            if (formIdentifier != null) {
                                StoreBaseView form;
                                if (params.boolValueForProperty("routes-to-topmost", true)) {
                                    form = getTopmostStoreView();
                                } else {
                                    form = mCatalogView;
                                }
                                HashMap<String, Object> formData = form.getFormDataForIdentifier(formIdentifier);
                                if (formData != null) {
                                    submitFormDataForCatalogWithParams(formData, catalog, params);
                                }
                            }
                        }

                        // Add categories
                        addCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
                    }
                }

                // Removal runs even when "categories-to-add" is absent, and after any additions in
                // the same action.
                ArrayList<String> categoriesToRemove = params.valuesForProperty("categories-to-remove");
                if (categoriesToRemove != null) {
                    removeCategoriesForCatalogWithParams(categoriesToRemove, catalog, params);
                }

                // Follow-ups run immediately because categorizing completes synchronously here.
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
                return;
            }

            if (action.equals("remove")) {
                StoreCatalog catalog = getCatalogForParams(params);
                // If any one of these four properties is present, display units are removed
                // locally. Otherwise "remove" is handed to the main view controller with this
                // catalog.
                if (params.hasValueForProperties(NSArray.getArrayWithObjects(new String[]{"collection", "showcase", "panes",
                        "banner"}))) {
                    removeDisplayUnitsForCatalogWithParams(catalog, params);
                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                } else {
                    getMainViewController().performActionWithParams(action, params, catalog, this);
                }
                return;
            }

            if (action.equals("review")) {
                String formIdentifier = params.valueForProperty("form");
                if (formIdentifier != null) {
                    StoreBaseView form;
                    if (params.boolValueForProperty("routes-to-topmost", true)) {
                        form = getTopmostStoreView();
                    } else {
                        form = mCatalogView;
                    }
                    if (form.validateFormDataForIdentifier(formIdentifier)) {
                        HashMap<String, Object> formData = form.getFormDataForIdentifier(formIdentifier);
                        String itemIdentifier = params.valueForProperty("item");
                        if (formData != null && itemIdentifier != null) {
                            // Add reviews to item
                            MyBooksItem item = getBooksStorage().getItemForIdentifier(itemIdentifier);
                            PapyrusReview review = getReviewFromFormData(formData);
                            item.setReview(review);
                            form.resignFirstResponder();

                            // Upload reviews to cloud
                            CloudItem cloudItem = getMainCloud().getItemForIdentifier(itemIdentifier);
                            // With a cloud item, the screen freezes and the follow-ups are only
                            // scheduled until the cloud save reports back. Without one, readings
                            // reload and the follow-ups run at once.
                            if (cloudItem != null) {
                                freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering, "등록 중..."));
                                getMainCloud().saveReviewForItem(review, cloudItem);
                                scheduleActionWhenDoneWithParams(params);
                                scheduleScriptWhenDoneWithParams(params);
                            } else {
                                reloadReadingsView();
                                scheduleActionWhenDoneWithParams(params);
                                performActionWhenDoneWithResult(null);
                                scheduleScriptWhenDoneWithParams(params);
                                performScriptWhenDoneWithResult(null);
                            }
                        }
                    }
                }
                return;
            }

            if (action.equals("snooze")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("autorun")) {
                    getMainStore().snoozeAutorunForCatalog(mCatalog);
                }
                return;
            }

            if (action.equals("play")) {
                // Media defaults to audio. A media type other than audio or video is ignored
                // without updating the catalog view.
                String mediaType = params.valueForProperty("media", "audio");
                if (mediaType.equals("audio")) {
                    playAudioWithParams(params);
                    updateCatalogView();
                } else if (mediaType.equals("video")) {
                    playVideoWithParams(params);
                    updateCatalogView();
                }
                return;
            }

            if (action.equals("record")) {
                String mediaType = params.valueForProperty("media", "audio");
                if (mediaType.equals("audio")) {
                    recordAudioWithParams(params);
                    updateCatalogView();
                } else if (mediaType.equals("video")) {
                    recordVideoWithParams(params);
                    updateCatalogView();
                }
                return;
            }

            if (action.equals("pause")) {
                String mediaType = params.valueForProperty("media", "audio");
                if (mediaType.equals("audio")) {
                    pauseAudioWithParams(params);
                    updateCatalogView();
                } else if (mediaType.equals("video")) {
                    pauseVideoWithParams(params);
                    updateCatalogView();
                }
                return;
            }

            if (action.equals("stop")) {
                String mediaType = params.valueForProperty("media", "audio");
                if (mediaType.equals("audio")) {
                    stopAudioWithParams(params);
                    updateCatalogView();
                } else if (mediaType.equals("video")) {
                    stopVideoWithParams(params);
                    updateCatalogView();
                }
                return;
            }

            if (action.equals("now-playing-info")) {
                setNowPlayingInfoWithParams(params);
                return;
            }

            if (action.equals("now-working-info")) {
                setNowWorkingInfoWithParams(params);
                return;
            }

            if (action.equals("pick")) {
                // Only images can be picked. The follow-ups are scheduled to run once the picker
                // reports back.
                String mediaType = params.valueForProperty("media", "image");
                if (mediaType.equals("image")) {
                    presentImagePickerWithParams(params);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
                return;
            }

            if (action.equals("save")) {
                String mediaType = params.valueForProperty("media", "image");
                if (mediaType.equals("image")) {
                    saveImageWithParams(params);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
                return;
            }

            if (action.equals("copy")) {
                // Only text is copied. Other media types do nothing.
                String mediaType = params.valueForProperty("media", "text");
                if (mediaType.equals("text")) {
                    copyTextWithParams(params);
                }
                return;
            }

            if (action.equals("share")) {
                // A URL takes precedence over text. When both are absent, nothing is shared.
                Uri url = params.URLForProperty("url");
                if (url != null) {
                    shareURL(url);
                } else {
                    String text = params.valueForProperty("text");
                    if (text != null) {
                        shareText(text);
                    }
                }
                return;
            }

            if (action.equals("bgm")) {
                togglePlayingBGM();
                return;
            }

            if (action.equals("toggle")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                    if (objectView instanceof PapyrusInputControl) {
                        PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
                        inputControl.toggleState();
                    }
                } else {
                    // A group is looked up only when no object identifier is given.
                    String groupIdentifier = params.valueForProperty("group", null);
                    if (groupIdentifier != null) {
                        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                        for (PapyrusObjectView objectView : objectViews) {
                            if (objectView instanceof PapyrusInputControl) {
                                PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
                                inputControl.toggleState();
                            }
                        }
                    }
                }
                return;
            }

            if (action.equals("clear")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                    if (objectView instanceof PapyrusInputControl) {
                        PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
                        inputControl.clear();
                    }
                } else {
                    String groupIdentifier = params.valueForProperty("group", null);
                    if (groupIdentifier != null) {
                        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                        for (PapyrusObjectView objectView : objectViews) {
                            if (objectView instanceof PapyrusInputControl) {
                                PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
                                inputControl.clear();
                            }
                        }
                    }
                }
                return;
            }

            if (action.equals("property")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                    // The same properties map is applied to the single object or to each view in
                    // the group.
                    HashMap<String,Object> properties = params.paramsForProperty("properties");
                    if (objectView != null) {
                        objectView.setProperties(properties);
                    }
                } else {
                    String groupIdentifier = params.valueForProperty("group", null);
                    if (groupIdentifier != null) {
                        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                        HashMap<String,Object> properties = params.paramsForProperty("properties");
                        for (PapyrusObjectView objectView : objectViews) {
                            objectView.setProperties(properties);
                        }
                    }
                }
                return;
            }

            if (action.equals("show")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                    if (objectView != null) {
                        // Toggle flips the current hidden state. Without toggle, the object is
                        // only ever shown.
                        boolean toggle = params.boolValueForProperty("toggle", false);
                        if (toggle) {
                            boolean hidden = objectView.isHidden();
                            if (!hidden) {
                                objectView.setHidden(true);
                            } else {
                                objectView.setHidden(false);
                            }
                        } else {
                            objectView.setHidden(false);
                        }
                    }
                } else {
                    String groupIdentifier = params.valueForProperty("group", null);
                    if (groupIdentifier != null) {
                        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                        for (PapyrusObjectView objectView : objectViews) {
                            boolean toggle = params.boolValueForProperty("toggle", false);
                            if (toggle) {
                                boolean hidden = objectView.isHidden();
                                if (!hidden) {
                                    objectView.setHidden(true);
                                } else {
                                    objectView.setHidden(false);
                                }
                            } else {
                                objectView.setHidden(false);
                            }
                        }
                    } else {
                        // With neither "object" nor "group", the whole controller view is shown.
                        // "hide" does the same, but "reset", "toggle", "clear" and "property" do
                        // nothing in that case.
                        UIView.setHidden(getView(), false);
                    }
                }
                return;
            }

            if (action.equals("hide")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                    if (objectView != null) {
                        objectView.setHidden(true);
                    }
                } else {
                    String groupIdentifier = params.valueForProperty("group", null);
                    if (groupIdentifier != null) {
                        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                        for (PapyrusObjectView objectView : objectViews) {
                            objectView.setHidden(true);
                        }
                    } else {
                        UIView.setHidden(getView(), true);
                    }
                }
                return;
            }

            if (action.equals("reset")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                    if (objectView != null) {
                        objectView.resetStateParams();
                    }
                } else {
                    String groupIdentifier = params.valueForProperty("group");
                    if (groupIdentifier != null) {
                        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                        for (PapyrusObjectView objectView : objectViews) {
                            objectView.resetStateParams();
                        }
                    }
                }
                return;
            }

            if (action.equals("answer")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    // Starts as correct, so an object that is not an input control counts as a
                    // right answer. Answers are shown before the message is chosen.
                    boolean correct = true;
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                    if (objectView instanceof PapyrusInputControl) {
                        PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
                        inputControl.setAnswerVisible(true);
                        if (inputControl.isWrongAnswer()) {
                            correct = false;
                        }
                    }
                    if (correct) {
                        String message = params.valueForProperty("message-when-right");
                        if (message != null) {
                            alertMessage(message);
                        }
                    } else {
                        String message = params.valueForProperty("message-when-wrong");
                        if (message != null) {
                            alertMessage(message);
                        }
                    }
                    return;
                }
                String groupIdentifier = params.valueForProperty("group");
                if (groupIdentifier != null) {
                    // Every input control in the group must be right. An empty group, or one
                    // without input controls, gets the "right" message.
                    boolean correct = true;
                    ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                    for (PapyrusObjectView objectView : objectViews) {
                        if (objectView instanceof PapyrusInputControl) {
                            PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
                            inputControl.setAnswerVisible(true);
                            if (inputControl.isWrongAnswer()) {
                                correct = false;
                            }
                        }
                    }
                    if (correct) {
                        String message = params.valueForProperty("message-when-right");
                        if (message != null) {
                            alertMessage(message);
                        }
                    } else {
                        String message = params.valueForProperty("message-when-wrong");
                        if (message != null) {
                            alertMessage(message);
                        }
                    }
                }
                return;
            }

            if (action.equals("script")) {
                String code = params.valueForProperty("script");
                if (code != null) {
                    StoreBaseView form;
                    if (params.boolValueForProperty("routes-to-topmost", true)) {
                        form = getTopmostStoreView();
                    } else {
                        form = mCatalogView;
                    }
                    String formIdentifier = params.valueForProperty("form");
                    // The form is validated only when one is named. A failed validation skips the
                    // script entirely.
                    if (formIdentifier == null || form.validateFormDataForIdentifier(formIdentifier)) {
                        // Without a form, all action parameters become the script's data.
                        HashMap<String,Object> formData = formIdentifier != null ? form.getFormDataForIdentifier(formIdentifier) : params.getAllValues();
                        form.performScript(code, formData, true);
                    }
                }
                return;
            }

            if (action.equals("notify")) {
                requestLocalNotificationWithParams(params);
                return;
            }

            if (action.equals("notify-cancel")) {
                cancelLocalNotificationWithParams(params);
                return;
            }

            if (action.equals("prompt")) {
                PapyrusActionPrompt actionPrompt = new PapyrusActionPrompt(params, mActionDispatcher);
                ArrayList<String> buttonLabels = actionPrompt.getButtonLabels();
                // The cancel label is passed only when the prompt has a cancel button. Otherwise
                // null is passed.
                promptMessageWithNumber(9999, actionPrompt.getTitle(), actionPrompt.getMessage(),
                        actionPrompt.hasCancelButton()? BKResources.getLocalizedString(R.string.label_cancel, "취소"):null, buttonLabels);
                // Stored after the prompt is shown and replaces any earlier prompt object.
                mActionPrompt = actionPrompt;
                return;
            }

            if (action.equals("alert")) {
                String message = params.valueForProperty("message");
                if (message != null) {
                    // An error of 0, which is also the default, means no error code is attached.
                    int errorCode = params.intValueForProperty("error", 0);
                    if (errorCode != 0) {
                        alertMessageWithError(message, errorCode);
                    }
                    alertMessage(message);
                }
                return;
            }

            if (action.equals("toast")) {
                String message = params.valueForProperty("message");
                if (message != null) {
                    showMessage(message);
                }
                return;
            }

            if (action.equals("freeze")) {
                String message = params.valueForProperty("message");
                // The message may be null. It is passed through as is.
                freezeWithMessage(message);
                return;
            }

            if (action.equals("unfreeze")) {
                unfreeze();
                return;
            }

            if (action.equals("hide-keyboard")) {
                PapyrusInputControl.resignResponderControl();
                return;
            }

            if (action.equals("analytics")) {
                sendToAnalyticsWithParams(params);
                return;
            }

            // Let main view controller handle unknown actions
            getMainViewController().performActionWithParams(action, params, mCatalog, this);
        }
    }

}
