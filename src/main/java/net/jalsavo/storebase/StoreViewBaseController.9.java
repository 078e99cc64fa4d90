package net.jalsavo.storebase;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Hub between the store views and the app: it answers StoreBaseView delegate queries, observes
 * MainStore and MainCloud callbacks, and owns the audio player, recorder and BGM player those
 * queries read. Most delegate methods only forward to controller-level state, so a view gets the
 * same services as this controller.
 */
public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKBottomSheetDialog.Delegate,  BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, StoreViewBaseControllerExport, UIImagePickerController.Delegate {

    protected StoreCatalog mCatalog;
    protected StoreCatalogBaseView mCatalogView;
    protected StorePopupBaseView mPopupView;
    protected StoreBottomSheetBaseView mBottomSheetView;

    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;
    protected BKAudioPlayer mBgmPlayer;
    protected boolean mPlayingBGM;

    protected DisplayUnit mCategory;
    protected String mSubcatalog;

    protected HashMap<String, String> mVariablesForSubView;

    protected boolean mSubmittingToURL;
    protected PapyrusActionParams mParamsForSubmitting;
    protected RunBlock mHandlerForReview;

    protected boolean mPresentingGuidePopup;

    /**
     * Key must be non-null. Unknown keys return null.
     */
    public Object scriptValueForKey(BKScriptContext context, String key) {
        if (key.equals("device-id")) {
            return UIDevice.getCurrentDevice().getUniqueIdentifier();
        }
        if (key.equals("device-type")) {
            return UIDevice.getCurrentDevice().getType();
        }
        if (key.equals("device-model")) {
            return UIDevice.getCurrentDevice().getModel();
        }
        if (key.equals("device-manufacturer")) {
            return UIDevice.getCurrentDevice().getManufacturer();
        }
        if (key.equals("os-version")) {
            return UIDevice.getCurrentDevice().getSystemVersion();
        }
        return null;
    }

    /**
     * Reachability is checked before network type. A reachable network that is not cellular is
     * reported as "wifi".
     */
    public Object scriptStatusForKey(BKScriptContext context, String key) {
        if (key.equals("network")) {
            if (!BKNetwork.isNetworkReachable()) return "offline";
            if (BKNetwork.isCellularNetwork()) return "cellular";
            return "wifi";
        }
        return null;
    }

    /**
     * The getters from here on expose the controller's shared services to any store view. The view
     * argument is not used.
     */
    public MainStore getMainStoreForStoreView(StoreBaseView storeBaseView) {
        return getMainStore();
    }

    public MainCloud getMainCloudForStoreView(StoreBaseView storeBaseView) {
        return getMainCloud();
    }

    public MainTracker getMainTrackerForStoreView(StoreBaseView storeBaseView) {
        return getMainTracker();
    }

    public MainAnalytics getMainAnalyticsForStoreView(StoreBaseView storeBaseView) {
        return getMainAnalytics();
    }

    public ArticleStore getArticleStoreForStoreView(StoreBaseView storeBaseView) {
        return getArticleStore();
    }

    public PackageStorage getPackageStorageForStoreView(StoreBaseView storeBaseView) {
        return getPackageStorage();
    }

    public MyBooksStorage getBooksStorageForStoreView(StoreBaseView storeBaseView) {
        return getBooksStorage();
    }

    public StoreFileStorage getFileStorageForStoreView(StoreBaseView storeBaseView) {
        return getFileStorage();
    }

    public BookcaseStorage getBookcaseStorageForStoreView(StoreBaseView storeBaseView) {
        return getBookcaseStorage();
    }

    public WorkManager getWorkManagerForStoreView(StoreBaseView storeBaseView) {
        return getWorkManager();
    }

    public RightsManager getRightsManagerForStoreView(StoreBaseView storeBaseView) {
        return getRightsManager();
    }

    public RecentBookList getRecentBooksForStoreView(StoreBaseView storeBaseView) {
        return getRecentBooks();
    }

    public ReadingNoteList getReadingNotesForStoreView(StoreBaseView storeBaseView) {
        return getReadingNotes();
    }

    public ReadingHistory getReadingHistoryForStoreView(StoreBaseView storeBaseView) {
        return getReadingHistory();
    }

    public ReadingSeries getReadingSeriesForStoreView(StoreBaseView storeBaseView) {
        return getReadingSeries();
    }

    public PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView storeBaseView) {
        return getPlaylistStorage();
    }

    public WishList getWishListForStoreView(StoreBaseView storeBaseView) {
        return getWishList();
    }

    public BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView storeBaseView) {
        return getScriptRuntime();
    }

    public BKWebProcessPool getWebProcessPoolForStoreView(StoreBaseView storeBaseView) {
        return getWebProcessPool();
    }

    public AppSettings getAppSettingsForStoreView(StoreBaseView storeBaseView) {
        return getAppSettings();
    }

    public UserSettings getUserSettingsForStoreView(StoreBaseView storeBaseView) {
        return getUserSettings();
    }

    public SharedPreferences getUserDefaultsForStoreView(StoreBaseView storeBaseView) {
        return getUserDefaults();
    }

    public String getAppIDForStoreView(StoreBaseView storeBaseView) {
        return getAppID();
    }

    public UIViewController getRootViewControllerForStoreView(StoreBaseView storeBaseView) {
        return getMainViewController();
    }

    public ArrayList<PapyrusTabBarItem> getTabBarItemsForStoreView(StoreBaseView storeBaseView) {
        return getMainViewController().getTabBarItems();
    }

    /**
     * Purchase state is read from the main view controller, so every store view sees the same
     * purchase list.
     */
    @Override
    public StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView storeBaseView, StoreItem item) {
        return getMainViewController().getPurchasedProductContainsItem(item);
    }

    @Override
    public boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeBaseView, StoreProduct product, boolean purchasable) {
        return getMainViewController().containsItemsForProductInPurchasedProducts(product, purchasable);
    }

    @Override
    public boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeBaseView, StoreItem item, boolean purchasable) {
        return getMainViewController().containsItemInPurchasedProducts(item, purchasable);
    }

    @Override
    public boolean storeViewIsProductPurchased(StoreBaseView storeBaseView, StoreProduct product) {
        return getMainViewController().isProductPurchased(product);
    }

    /**
     * Only "audio" is playable, and media must be non-null. A remote URL is always reported
     * playable. A file URL must exist on disk and must not be the file the recorder is writing,
     * unless the recorder has stopped. This keeps a take from being played while it is still being
     * recorded.
     */
    public boolean storeViewCanPlayWithURLForMedia(Uri uri, String media) {
        if (media.equals("audio")) {
            if (NSURL.isFileURL(uri)) {
                if (BKFileManager.fileExistsAtPath(uri.getPath())) {
                    return mAudioRecorder.isStopped() || !uri.equals(mAudioRecorder.getURL());
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    public boolean storeViewIsPlayingURLForMedia(Uri uri, String media) {
        if (media.equals("audio")) {
            // A null uri asks whether any audio is playing. A non-null uri must also equal the
            // player's current URL.
            return mAudioPlayer.isPlaying() && (uri == null || uri.equals(mAudioPlayer.getURL()));
        }
        return false;
    }

    public boolean storeViewIsRecordingURLForMedia(Uri uri, String media) {
        if (media.equals("audio")) {
            // A null uri asks whether anything is recording. A non-null uri must also equal the
            // recorder's current URL.
            return mAudioRecorder.isRecording() && (uri == null || uri.equals(mAudioRecorder.getURL()));
        }
        return false;
    }

    public boolean isPlayingBGMForStoreView(StoreBaseView storeBaseView) {
        return mPlayingBGM;
    }

    public Number storeViewGetSoundWithURL(StoreBaseView storeBaseView, Uri url) {
        return getSoundWithURL(url);
    }

    public void storeViewPlaySound(StoreBaseView storeBaseView, Number soundID) {
        playSound(soundID);
    }

    public boolean storeViewIsLandscape(StoreBaseView storeBaseView) {
        return isLandscape();
    }

    public boolean storeViewIsMinimized(StoreBaseView storeBaseView) {
        return isViewMinimized();
    }

    public boolean storeViewIsFloating(StoreBaseView storeBaseView) {
        return isFloating();
    }

    public boolean storeViewIsRotatingOrientation(StoreBaseView storeBaseView) {
        return isRotatingOrientation();
    }

    public String getContainingSubViewForStoreView(StoreBaseView storeBaseView) {
        // A view with no parent is treated as belonging to this subview. So is any view inside the
        // root view. The catalog view counts even when it is attached elsewhere. Any other view
        // gets null.
        if (storeBaseView.getParent() == null || UIView.isDescendantOfView(storeBaseView, getRootView())) {
            return getSubView();
        } else if (storeBaseView == mCatalogView) {
            return getSubView();
        } else {
            return null;
        }
    }

    public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView storeBaseView) {
        // A view with no parent but with an owner is resolved through its owner's catalog view.
        // Without the owner, the lookup would start from a view that is not in any hierarchy.
        if (storeBaseView.getParent() == null && storeBaseView.getOwner() != null) {
            return StoreCatalogBaseView.getCatalogViewForDescendant(storeBaseView.getOwner());
        } else if (storeBaseView == mCatalogView) {
            return mCatalogView;
        } else {
            return StoreCatalogBaseView.getCatalogViewForDescendant(storeBaseView);
        }
    }

    public StoreBaseView getTopmostContentViewForStoreView(StoreBaseView storeBaseView) {
        // Candidate classes are tried in order, StoreWidgetView before SubViewNavibarView, and the
        // first match wins. Matching uses getClass().equals, so a subclass of either type never
        // matches. The owner's catalog view is checked before the view itself. With no match, the
        // controller's topmost content view is returned.
        for (Class contentViewClass : NSArray.getArrayWithObjects(new Class[]{
                StoreWidgetView.class,
                SubViewNavibarView.class
        })) {
            StoreCatalogBaseView catalogView;

            if (storeBaseView.getOwner() != null && (catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeBaseView.getOwner())) != null && catalogView.getClass().equals(contentViewClass))
                return (StoreBaseView) catalogView;
            else if (storeBaseView.getClass().equals(contentViewClass))
                return storeBaseView;
        }
        return getTopmostContentView();
    }

    /**
     * Same lookup as getTopmostContentViewForStoreView, but with no match it falls back to the
     * topmost store view rather than the topmost content view.
     */
    public StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView storeBaseView) {
        for (Class contentViewClass : NSArray.getArrayWithObjects(new Class[]{
                StoreWidgetView.class,
                SubViewNavibarView.class
        })) {
            StoreCatalogBaseView catalogView;
            if (storeBaseView.getOwner() != null && (catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeBaseView.getOwner())) != null && catalogView.getClass().equals(contentViewClass))
                return (StoreBaseView) catalogView;
            else if (storeBaseView.getClass().equals(contentViewClass))
                return storeBaseView;
        }
        return getTopmostStoreView();
    }

    /**
     * SUBVIEW is put first so that a "SUBVIEW" entry in mVariablesForSubView overrides it.
     */
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeBaseView) {
        HashMap<String, String> variables = new HashMap<String, String>();
        if (getSubView() != null) {
            variables.put("SUBVIEW", getSubView());
        }
        if (mVariablesForSubView != null) {
            variables.putAll(mVariablesForSubView);
        }
        return variables;
    }

    /**
     * Unlike the template variables, the environment carries only SUBVIEW. The subview variables
     * are never added here.
     */
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeBaseView) {
        HashMap<String, String> env = new HashMap<String, String>();
        if (getSubView() != null) {
            env.put("SUBVIEW", getSubView());
        }
        return env;
    }

    public void storeViewDidFireAction(StoreBaseView storeBaseView, String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        didFireAction(action, actionDispatcher, params);
    }

    public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeBaseView, int paneIndex, PanesObjectView panesView) {
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(paneIndex);
        // The pane view can be null for the given index. In that case no screen is tracked.
        if (paneView != null) {
            trackScreenForStoreView(paneView);
        }
    }

    /**
     * Reload scheduling goes to the topmost container view, not to the container the requesting
     * view sits in.
     */
    public void storeViewDidScheduleToReloadView(StoreBaseView storeBaseView, StoreObjectView storeObjectView) {
        StoreContainerView topmostContainerView = getTopmostContainerView();
        topmostContainerView.scheduleToReloadView(storeObjectView);
    }

    public void storeViewDidCancelReloadingView(StoreBaseView storeBaseView, StoreObjectView storeObjectView) {
        StoreContainerView topmostContainerView = getTopmostContainerView();
        topmostContainerView.cancelReloadingView(storeObjectView);
    }

    /**
     * If no showcase defines the identifier, a guide unit is built in place with category
     * "__GUIDE__" and "has-own-sbml" set. A unit whose data has "snooze" set is not shown.
     * mPresentingGuidePopup is set only when the popup is actually presented.
     */
    public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeBaseView, String identifier) {
        DisplayUnit unit = storeBaseView.getCatalog().getDisplayUnitInShowcasesForIdentifier(identifier);
        if (unit == null) {
            unit = new DisplayUnit(identifier, "showcase", "__GUIDE__", new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }});
        }
        if (!NSDictionary.getBoolForKey(unit.getDataDict(), "snooze")) {
            presentPopupViewForDisplayUnit(unit, storeBaseView.getCatalog());
            mPresentingGuidePopup = true;
        }
    }

    public void storeViewDidRequestToReloadMyBooksView(StoreBaseView storeBaseView) {
        getMainViewController().reloadMyBooksView();
    }

    public void storeViewDidRequestToReloadPurchasesView(StoreBaseView storeBaseView) {
        getMainViewController().reloadPurchasesView();
    }

    public void storeViewDidRequestToReloadReadingsView(StoreBaseView storeBaseView) {
        getMainViewController().reloadReadingsView();
    }

    public void storeViewDidRequestToReloadPackagesView(StoreBaseView storeBaseView) {
        getMainViewController().reloadPackagesView();
    }

    public void storeViewDidRequestToReloadWorksView(StoreBaseView storeBaseView) {
        getMainViewController().reloadWorksView();
    }

    public void storeViewDidRequestToUpdatePackagesViewForPackage(StoreBaseView storeBaseView, PapyrusPackage package_) {
        getMainViewController().updatePackagesViewForPackage(package_);
    }

    public void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeBaseView) {
        updateCatalogView();
    }

    /**
     * A dismiss request with no popup shown is ignored.
     */
    public void storeViewDidRequestToDismissPopupView(StoreBaseView storeBaseView) {
        if (mPopupView != null) {
            dismissPopupView();
        }
    }

    public void storeViewDidRequestToDismissBottomSheetView(StoreBaseView storeBaseView) {
        if (mBottomSheetView != null) {
            dismissBottomSheetView();
        }
    }

    public PapyrusMediaRelayServer storeViewGetMediaRelayServerForBasePath(StoreBaseView storeBaseView, String basePath) {
        return getMediaRelayServerForBasePath(basePath);
    }

    public void storeViewDidRequestToAttachDataBinding(StoreBaseView storeBaseView, ArrayList<String> paths) {
        getMainViewController().attachDataBinding(paths, storeBaseView);
    }

    public void storeViewDidRequestToDetachDataBinding(StoreBaseView storeBaseView, ArrayList<String> paths) {
        getMainViewController().detachDataBinding(paths, storeBaseView);
    }

    public void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeBaseView, String message) {
        freezeWithMessage(message);
    }

    public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeBaseView) {
        unfreeze();
    }

    public void storeViewAddOperation(StoreBaseView storeBaseView, Runnable operation) {
        addOperation(operation);
    }

    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long timestamp) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
            // nothing
        }
    }

    /**
     * Only updates to this controller's own catalog are handled. mCatalog must be set before the
     * first store callback arrives.
     */
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
            didUpdateCatalog();
        }
    }

    /**
     * The catalog object has been replaced, so the current category is looked up again by
     * identifier. If it no longer exists, the subcatalog is cleared with it, so no subcatalog
     * stays without its category. Presented views are dismissed before the reload so that no popup
     * or sheet built from the old catalog stays on screen. The view is unfrozen last.
     */
    private void didUpdateCatalog() {
        if (mCategory != null) {
            DisplayUnit category = getCategoryForIdentifier(mCategory.getIdentifier());
            if (category != null) {
                mCategory = category;
            } else {
                mSubcatalog = null;
                mCategory = null;
            }
        }

        dismissPresentedViews();

        reloadCatalogView();

        if (mCatalog.getBgmURL() != null) {
            // Background music restarts on every update of this catalog while a BGM URL is set.
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
        }

        unfreeze();
    }

    /**
     * Points are re-inquired after a purchase only when needsInquiringPoints() allows it. The
     * product list path below follows the same rule.
     */
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints usedPoints,  ArrayList<PaymentInvoice> links) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints usedPoints, ArrayList<PaymentInvoice> links) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long timestamp) {
        updateCatalogView();
    }

    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String identifier) {
        updateCatalogView();
    }

    /**
     * MainStore broadcasts to every observer, so only the controller that started the submission
     * reacts. Order matters: unfreeze, apply the response to the form, run the pending action and
     * script with a null result, and only then clear the submission state.
     */
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, HashMap<String, Object> responseDict) {
        if (mSubmittingToURL) {
            unfreeze();
            submitFormDataForCatalogWithParams(responseDict, mCatalog, mParamsForSubmitting);
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    /**
     * On failure, the pending action and script are cancelled rather than run, so nothing chained
     * to the submission fires.
     */
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, int errorCode) {
        if (mSubmittingToURL) {
            alertMessageWithError(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."), errorCode);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    /**
     * The review handler is one-shot. It is cleared on every callback, but the view is unfrozen
     * and the handler run only when a request is pending. The failure path hands the handler a
     * null review.
     */
    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
        if (mHandlerForReview != null) {
            unfreeze();
            mHandlerForReview.run(review);
        }
        mHandlerForReview = null;
    }

    public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {
        if (mHandlerForReview != null) {
            unfreeze();
            mHandlerForReview.run(null);
        }
        mHandlerForReview = null;
    }
}
