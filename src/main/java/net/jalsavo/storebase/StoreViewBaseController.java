/*
 * Runs the store screen of one sub view. It stacks layers over a base catalog view: pushed catalog
 * and page views in mContainerStack, a detail stack inside each container, and at most one popup
 * and one bottom sheet on top. Actions from store views, scripts, prompt buttons and queued jobs
 * all reach didFireAction. It forwards them to another app or sub view, checks login, adult and
 * network guards, targets object views, or presents, switches and dismisses layers. Fan-out
 * methods walk the layers in one fixed order: each container's details, then the container, the
 * catalog's details, the popup, the bottom sheet, and finally the catalog view. Asynchronous work
 * parks state in fields, such as the when-done action and script, the pending display-unit and
 * review handlers, and the submitting flags, and the matching store or cloud observer callback
 * consumes and clears it. viewWillAppear registers observers, delegates and timers, and
 * viewDidDisappear undoes them.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import android.net.Uri;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSystemSound;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import android.graphics.Color;
import android.view.View;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.basekit.NSNotification;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import java.util.Date;
import java.util.List;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKNowWorkingInfoCenter;
import net.jalsavo.papyrus.basekit.MPMediaItemArtwork;
import net.jalsavo.papyrus.basekit.MPNowPlayingInfoCenter;
import net.jalsavo.papyrus.basekit.UIPasteboard;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.basekit.UNNotificationContent;
import net.jalsavo.papyrus.basekit.UNNotificationRequest;
import net.jalsavo.papyrus.basekit.UNTimeIntervalNotificationTrigger;
import net.jalsavo.papyrus.basekit.UNUserNotificationCenter;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Controller for the store's catalog view and the popups and bottom sheets shown over it.
 */
public class StoreViewBaseController extends SubViewController implements
	MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate,
	StoreFileStorage.Delegate, StoreBaseView.Delegate,
	BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate,
    StoreViewBaseControllerExport,
    UIImagePickerController.Delegate {

    /**
     * Only hands the owning main view controller to the superclass; all state is built later in
     * initController and viewDidLoad.
     */
    public StoreViewBaseController(MainViewBaseController controller) {
        super(controller);
    }

    @Override
    protected String getXmlName() {
        // Phones and tablets load different layout resources, and the tablet layout is the one
        // where mFlipsDetailView is set, so detail views appear as centered overlays instead of
        // full-screen slides.
        if (BaseKit.isTablet()) {
            return "storeview_controller_tablet";
        } else {
            return "storeview_controller_phone";
        }
    }

    @Override
    protected void initController() {
        super.initController();

        // The container stack starts empty, which makes mCatalogView the topmost container until
        // presentCatalogViewForCatalog or presentPageViewForDisplayUnit pushes onto it.
        mContainerStack = new ArrayList<>();
        // The regular player, the recorder and the BGM player all report to this controller;
        // audioPlayerDidFinishPlayingSuccessfully tells the BGM player apart by identity, so it
        // can loop the BGM while other playback just refreshes the views.
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);
	    mBgmPlayer = new BKAudioPlayer();
        mBgmPlayer.setDelegate(this);
        // Cache from the MD5 of a sound URL's absolute string to the id returned by BKSystemSound,
        // filled by getSoundWithURL and emptied by disposeAllSounds.
        mSoundEffects = new HashMap<String, Number>();

        // viewDidLoad reads mCatalog.getDefaultLayout(), so it relies on the catalog being set
        // here; the default subcatalog is null unless a subclass overrides getDefaultSubcatalog.
        mCatalog = getDefaultCatalog();
        mSubcatalog = getDefaultSubcatalog();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // Uses mCatalogView, so that view must already be attached through setCatalogView by the
        // time the view loads.
        mCatalogView.setLayout(mCatalog.getDefaultLayout());
        // Container mode and the catalog view's avoids-updating flag are kept in step here and in
        // setContainerMode.
        mCatalogView.setAvoidsUpdating(mContainerMode);
        mCatalogView.setDelegate(this);
        // The detail size is read once from the detail container's initial bounds;
        // getDetailViewFrame centers a rect of this size, so later changes to the container's
        // bounds do not change the overlay size.
        mDetailViewSize = mCatalogView.getDetailContainer().getBounds().size();
        // On tablets, details fade in over a dim view in the middle of the screen, and a tap
        // outside them dismisses them. On phones they slide in from the right edge across the full
        // root view.
        mFlipsDetailView = BaseKit.isTablet();

        // Pushes the controller's catalog, subcatalog and category into the catalog view while its
        // updates are suppressed, then reports the screen to analytics.
        prepareCatalogView();
        trackScreenForStoreView(mCatalogView);
    }

    // -------- Views

    @Override
    public void viewWillAppear() {
        // Observers and delegates registered here are removed in viewDidDisappear, so store and
        // cloud events only reach this controller while its view is on screen.
        super.viewWillAppear();

        getMainStore().addObserver(this);
        getMainCloud().addObserver(this);
        getBooksStorage().setDelegate(this);
        getFileStorage().setDelegate(this);

        // The refresh order is: bring every layer's status up to date, reload the views the top
        // container scheduled, resume the topmost view, and ask the store for points if the
        // topmost view shows them.
        updateCatalogView();
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        // Each timer is created only when its field is null, and the stop methods null the fields,
        // so repeated appear calls never stack up duplicate timers.
        if (mExpiryTimer == null) {
            startExpiryTimer();
        }
        if (mDateTimer == null) {
            startDateTimer();
        }

        // BGM is resumed only from the paused state that viewDidDisappear leaves it in; a player
        // stopped by togglePlayingBGM stays silent.
        if (mBgmPlayer.isPaused()) {
            mBgmPlayer.play();
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        // The storage delegates are cleared only if this controller still holds them, so a
        // controller that took them over in the meantime keeps receiving download events.
        if (getBooksStorage().getDelegate() == this) {
            getBooksStorage().setDelegate(null);
        }
        if (getFileStorage().getDelegate() == this) {
            getFileStorage().setDelegate(null);
        }

        getMainStore().removeObserver(this);
        getMainCloud().removeObserver(this);

        // The topmost store view is suspended before the timers stop, mirroring the resume call
        // that viewWillAppear makes.
        suspendObjectsOnCurrentView();

        if (mExpiryTimer != null) {
            stopExpiryTimer();
        }
        if (mDateTimer != null) {
            stopDateTimer();
        }

	    // BGM is paused rather than stopped, which is the state that viewWillAppear checks to
	    // resume it.
	    if (mBgmPlayer.isPlaying()) {
		    mBgmPlayer.pause();
	    }
    }

    // -------- Running Mode

    @Override
    public void didEnterForeground() {
        // Coming back to the foreground resumes only the topmost store view, the same view that
        // didEnterBackground suspended.
        super.didEnterForeground();
        resumeObjectsOnCurrentView();
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        suspendObjectsOnCurrentView();
    }

    // -------- Orientation

    @Override
    public int getSupportedOrientations() {
        // Builds an orientation mask from the strings that the main view controller lists for this
        // sub view: "portrait" and "landscape" each add their bit. With no list, or with neither
        // word in it, every orientation is allowed, except that phones then drop the landscape
        // bits.
        MainViewBaseController mainViewController = getMainViewController();
        ArrayList<String> orientations = mainViewController.getOrientationsForSubView(getSubView());
        int mask = 0;
        if (orientations != null) {
            if (orientations.contains("portrait")) {
                mask |= SubViewOrientationMaskPortrait;
            }
            if (orientations.contains("landscape")) {
                mask |= SubViewOrientationMaskLandscape;
            }
        }
        // Example: a list holding only "portrait" gives the portrait mask on any device, while a
        // null list on a phone gives the full mask minus landscape.
        if (mask == 0) {
            mask = SubViewOrientationMaskAll;
	        if (BaseKit.isPhone()) {
	            mask &= ~SubViewOrientationMaskLandscape;
	        }
        }
        return mask;
    }

    // -------- Status Bar

    @Override
    public boolean prefersStatusBarHidden() {
        // Reads "statusbar-hidden" from the display unit of the topmost store view, which is the
        // bottom sheet, then the popup, then the top content view. On tablets a detail view is
        // skipped because it sits as an overlay over the content behind it. An empty or missing
        // value defers to the superclass.
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        if (displayUnit != null && (BaseKit.isPhone() || (storeView instanceof StoreDetailBaseView) == false)) {
            String statusbarHidden = NSDictionary.getStringForKey(displayUnit.getDataDict(), "statusbar-hidden", "");
            if (statusbarHidden.length() > 0) {
                return PapyrusObject.boolForValue(statusbarHidden);
            }
        }
        return super.prefersStatusBarHidden();
    }

    @Override
    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle() {
        // Same lookup rule as prefersStatusBarHidden, but with the "statusbar-style" key converted
        // through PapyrusObject.statusBarStyleForValue.
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        if (displayUnit != null && (BaseKit.isPhone() || (storeView instanceof StoreDetailBaseView) == false)) {
            String statusbarStyle = NSDictionary.getStringForKey(displayUnit.getDataDict(), "statusbar-style", "");
            if (statusbarStyle.length() > 0) {
                return PapyrusObject.statusBarStyleForValue(statusbarStyle);
            }
        }
        return super.getPreferredStatusBarStyle();
    }

    // -------- Idle Timer

    @Override
    public boolean prefersIdleTimerDisabled() {
        // Unlike the status bar settings, "idle-timer-disabled" is honored for detail views on
        // tablets too; an empty value defers to the superclass.
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        if (displayUnit != null) {
            String idleTimerDisabled = NSDictionary.getStringForKey(displayUnit.getDataDict(), "idle-timer-disabled", "");
            if (idleTimerDisabled.length() > 0) {
                return PapyrusObject.boolForValue(idleTimerDisabled);
            }
        }
        return super.prefersIdleTimerDisabled();
    }

    // -------- Screen Capture

    @Override
    public boolean prefersScreenCaptureDisabled() {
        // "screen-capture-disabled" from the topmost display unit decides, and detail views count
        // on every device.
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        if (displayUnit != null) {
            String screenCaptureDisabled = NSDictionary.getStringForKey(displayUnit.getDataDict(), "screen-capture-disabled", "");
            if (screenCaptureDisabled.length() > 0) {
                return PapyrusObject.boolForValue(screenCaptureDisabled);
            }
        }
        return super.prefersScreenCaptureDisabled();
    }

    // -------- Audio Session

    @Override
    public BKAudioSession.BKAudioSessionType getPreferredAudioSessionType() {
        // The topmost display unit may force an audio session type through "audio-session-type";
        // an empty value leaves the superclass's choice.
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        if (displayUnit != null) {
            String audioSessionType = NSDictionary.getStringForKey(displayUnit.getDataDict(), "audio-session-type", "");
            if (audioSessionType.length() > 0) {
                return PapyrusObject.audioSessionTypeForValue(audioSessionType);
            }
        }
        return super.getPreferredAudioSessionType();
    }

    // -------- Rotation and Minimize

    @Override
    public void rotateToOrientation(SubViewController.SubViewOrientation orientation) {
        // The superclass rotates first, so the host-view lookups below see the new layout.
        super.rotateToOrientation(orientation);

        // After a rotation, the view tree that held the popup's owning object may have been
        // rebuilt. The popup is re-anchored to whatever host view now contains mActionOwner, and
        // the owner is refreshed from that host, or the popup is dismissed when no host contains
        // it.
        if (mPopupView != null && mActionOwner != null) {
	        StoreBaseView contentView = getTopmostContentView();
	        StoreBaseView hostView = contentView.getHostViewForObjectView(mActionOwner);
	        if (hostView != null) {
		        mPopupView.setHostView(hostView);
                mActionOwner = hostView.getOwner();
	        } else {
		        dismissPopupView();
	        }
        }
	    // Same re-anchoring for the bottom sheet. dismissPopupView clears mActionOwner, so when
	    // the popup was just dismissed this block is skipped.
	    if (mBottomSheetView != null && mActionOwner != null) {
		    StoreBaseView contentView = getTopmostContentView();
		    StoreBaseView hostView = contentView.getHostViewForObjectView(mActionOwner);
            if (hostView != null) {
                mBottomSheetView.setHostView(hostView);
		        mActionOwner = hostView.getOwner();
            } else {
                dismissBottomSheetView();
            }
	    }

        // Centered detail overlays are re-centered for the new root bounds; the slide-in detail
        // containers on phones keep their frames.
        if (mFlipsDetailView) {
            layoutDetailViews();
        }
        // A minimized view is minimized again so it takes the margins for the new orientation;
        // otherwise every layer reloads for the new size.
        if (isViewMinimized()) {
            minimizeView();
        } else {
            reloadCatalogView();
        }
    }

    @Override
    public void didMinimizeView() {
        super.didMinimizeView();
        reloadCatalogView();
    }

    /**
     * After the minimize state ends the margins are marked stale, so the next getMinimizeMargin
     * asks the catalog view again.
     */
    @Override
    public void didMaximizeView() {
        super.didMaximizeView();
        reloadCatalogView();
        mMinimizeMarginsValid = false;
    }

    @Override
    protected Side getMinimizeMargin() {
        // Both margins are computed together on first use and then served from the cache until
        // didMaximizeView invalidates it.
        if (mMinimizeMarginsValid == false) {
            mMinimizeMargins[0] = mCatalogView.getMinimizeMarginForLandscape(false);
            mMinimizeMargins[1] = mCatalogView.getMinimizeMarginForLandscape(true);
            mMinimizeMarginsValid = true;
        }
        return mMinimizeMargins[isLandscape() ? 1 : 0];
    }

    // -------- Catalog

    protected StoreCatalog getDefaultCatalog() {
        // The default catalog is the store's catalog with identifier "MainApp";
        // getTemplateVariablesForSubView reads sub view data from the same catalog.
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    // -------- Login

    @Override
    public boolean isLoginRequired() {
        // Login is required exactly when the controller's current catalog says so, so changing
        // mCatalog through setCatalog or setSubView changes the answer.
        return mCatalog.isLoginRequired();
    }

    // -------- Sub View

    @Override
    public void setSubView(String subViewId) {
        // The main view controller's catalog and subcatalog for the sub view are applied first,
        // then saved preferences may override them.
        super.setSubView(subViewId);
        mCatalog = getMainViewController().getCatalogForSubView(subViewId);
        mSubcatalog = getMainViewController().getSubcatalogForSubView(subViewId);
        mVariablesForSubView = getTemplateVariablesForSubView(subViewId);

        // The restore order matters: the subcatalog, category and layout keys include the catalog
        // identifier, and the category lookup goes through mSubcatalog, so catalog must be
        // restored first, then subcatalog, then category.
        restoreRecentCatalog();
        restoreRecentSubcatalog();
        restoreRecentCategory();
        restoreRecentLayout();

        // The catalog view is rebuilt with the restored state and BGM is started, if the store
        // allows it, before the screen is reported to analytics.
        prepareCatalogView();
        startPlayingBGM();

        trackScreenForStoreView(mCatalogView);
    }

    // -------- Catalog View

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    /**
     * Switching catalog drops any subcatalog and category. The catalog view is bracketed by
     * didDisappear and didAppear so its objects stop and restart, and every presented layer is
     * dismissed. The three recents are saved, and saving a null value removes its stored key.
     */
    public void setCatalog(StoreCatalog catalog) {
        mCatalog = catalog;
        mSubcatalog = null;
        mCategory = null;

        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog);
        mCatalogView.didAppear();

        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();

        trackScreenForStoreView(mCatalogView);
    }

    /**
     * Same as setCatalog, but it keeps the given subcatalog and stores it as the recent
     * subcatalog.
     */
    public void setCatalog(StoreCatalog catalog, String subcatalog) {
        mCatalog = catalog;
        mSubcatalog = subcatalog;
        mCategory = null;

        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog, subcatalog);
        mCatalogView.didAppear();

        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();

        trackScreenForStoreView(mCatalogView);
    }

    /**
     * Changes only the subcatalog within the current catalog. The category is dropped, and the
     * catalog view is reloaded through setCatalog with the current mCatalog.
     */
    public void setSubcatalog(String subcatalog) {
        mSubcatalog = subcatalog;
        mCategory = null;

        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog, subcatalog);
        mCatalogView.didAppear();

        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();

        trackScreenForStoreView(mCatalogView);
    }

    /**
     * Showing a category clears the subcatalog, so the saved recents record a category with no
     * subcatalog.
     */
    public void setCategory(DisplayUnit category) {
        mSubcatalog = null;
        mCategory = category;

        mCatalogView.didDisappear();
        mCatalogView.setCategory(mCategory, mCatalog);
        mCatalogView.didAppear();

        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();

        trackScreenForStoreView(mCatalogView);
    }

    /**
     * Like setCategory, but it keeps the subcatalog that the category belongs to, so
     * getCategoryForIdentifier later looks the category up inside that subcatalog.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mSubcatalog = subcatalog;
        mCategory = category;

        mCatalogView.didDisappear();
        mCatalogView.setCategory(mCategory, mCatalog, subcatalog);
        mCatalogView.didAppear();

        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();

        trackScreenForStoreView(mCatalogView);
    }

    /**
     * A layout change reloads every layer, not only the catalog view, and stores the layout under
     * the current sub view and catalog.
     */
    public void setLayout(String layout) {
        mCatalogView.setLayout(layout);

        reloadCatalogView();
        saveRecentLayout();
    }

    /**
     * Assigns the view that viewDidLoad and every fan-out method use; it must be set before those
     * run.
     */
    public void setCatalogView(StoreCatalogBaseView storeCatalogView) {
        mCatalogView = storeCatalogView;
    }

    public StoreCatalogBaseView getCatalogView() {
        return mCatalogView;
    }

    /**
     * Reloads in the fixed layer order: the details of each pushed container and then the
     * container, the base catalog's details, the popup, the bottom sheet, and the base catalog
     * view last.
     */
    public void reloadCatalogView() {
        for (StoreContainerView containerView: mContainerStack) {
            for (StoreBaseView storeView : containerView.getDetailStack()) {
                storeView.reloadData();
            }
            containerView.reloadData();
        }
        for (StoreBaseView storeView : mCatalogView.getDetailStack()) {
            storeView.reloadData();
        }
        // The popup and bottom sheet may be absent, while the catalog view is always there, so
        // only these two are null-checked.
        if (mPopupView != null) {
            mPopupView.reloadData();
        }
	    if (mBottomSheetView != null) {
		    mBottomSheetView.reloadData();
	    }
        mCatalogView.reloadData();
    }

    /**
     * Refreshes status and subviews in the same order as reloadCatalogView without reloading data,
     * then refreshes the date, media and time labels that the 100 ms date timer also drives.
     */
    public void updateCatalogView() {
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView storeView : containerView.getDetailStack()) {
                storeView.updateStatus();
                storeView.updateSubviews();
            }
            containerView.updateStatus();
            containerView.updateSubviews();
        }
        for (StoreBaseView storeView : mCatalogView.getDetailStack()) {
            storeView.updateStatus();
            storeView.updateSubviews();
        }
        if (mPopupView != null) {
            mPopupView.updateStatus();
            mPopupView.updateSubviews();
        }
	    if (mBottomSheetView != null) {
		    mBottomSheetView.updateStatus();
		    mBottomSheetView.updateSubviews();
	    }
	    mCatalogView.updateStatus();
	    mCatalogView.updateSubviews();
	    updateDateLabels();
	    updateMediaViews();
	    updateTimeViews();
    }

    /**
     * Rebuilds the catalog view from the state the view itself holds, not from the controller
     * fields. The sub view's template variables are refreshed first so the rebuilt view picks them
     * up.
     */
    public void resetCatalogView() {
        dismissPresentedViews();

        mVariablesForSubView = getTemplateVariablesForSubView(getSubView());

        // One of four calls is chosen, by whether the view shows a category and whether it has a
        // subcatalog, each bracketed by didDisappear and didAppear.
        DisplayUnit category = mCatalogView.getCategory();
        if (category != null) {
            String subcatalog = mCatalogView.getSubcatalog();
            if (subcatalog != null) {
                mCatalogView.didDisappear();
                mCatalogView.setCategory(category, mCatalogView.getCatalog(), mCatalogView.getSubcatalog());
                mCatalogView.didAppear();
            } else {
                mCatalogView.didDisappear();
                mCatalogView.setCategory(category, mCatalogView.getCatalog());
                mCatalogView.didAppear();
            }
        } else {
            String subcatalog = mCatalogView.getSubcatalog();
            if (subcatalog != null) {
                mCatalogView.didDisappear();
                mCatalogView.setCatalog(mCatalogView.getCatalog(), subcatalog);
                mCatalogView.didAppear();
            } else {
                mCatalogView.didDisappear();
                mCatalogView.setCatalog(mCatalogView.getCatalog());
                mCatalogView.didAppear();
            }
        }
    }

    /**
     * Same walk over the layers, limited to the views that show the user's books.
     */
    public void reloadMyBooksView() {
        for (StoreContainerView containerView: mContainerStack) {
            for (StoreBaseView storeView : containerView.getDetailStack()) {
                storeView.reloadMyBooksView();
            }
            containerView.reloadMyBooksView();
        }
        for (StoreBaseView storeView : mCatalogView.getDetailStack()) {
            storeView.reloadMyBooksView();
        }
        if (mPopupView != null) {
            mPopupView.reloadMyBooksView();
        }
	    if (mBottomSheetView != null) {
		    mBottomSheetView.reloadMyBooksView();
	    }
	    mCatalogView.reloadMyBooksView();
    }

    /**
     * Same layer walk for reading-related views; the review action calls it when there is no cloud
     * copy to wait for.
     */
    public void reloadReadingsView() {
        for (StoreContainerView containerView: mContainerStack) {
            for (StoreBaseView storeView : containerView.getDetailStack()) {
                storeView.reloadReadingsView();
            }
            containerView.reloadReadingsView();
        }
        for (StoreBaseView storeView : mCatalogView.getDetailStack()) {
            storeView.reloadReadingsView();
        }
        if (mPopupView != null) {
            mPopupView.reloadReadingsView();
        }
	    if (mBottomSheetView != null) {
		    mBottomSheetView.reloadReadingsView();
	    }
	    mCatalogView.reloadReadingsView();
    }

    /**
     * Same layer walk for purchase-related views.
     */
    public void reloadPurchasesView() {
        for (StoreContainerView containerView: mContainerStack) {
            for (StoreBaseView storeView : containerView.getDetailStack()) {
                storeView.reloadPurchasesView();
            }
            containerView.reloadPurchasesView();
        }
        for (StoreBaseView storeView : mCatalogView.getDetailStack()) {
            storeView.reloadPurchasesView();
        }
        if (mPopupView != null) {
            mPopupView.reloadPurchasesView();
        }
	    if (mBottomSheetView != null) {
		    mBottomSheetView.reloadPurchasesView();
	    }
	    mCatalogView.reloadPurchasesView();
    }

    /**
     * Same layer walk for package-related views.
     */
    public void reloadPackagesView() {
        for (StoreContainerView containerView: mContainerStack) {
            for (StoreBaseView storeView : containerView.getDetailStack()) {
                storeView.reloadPackagesView();
            }
            containerView.reloadPackagesView();
        }
        for (StoreBaseView storeView : mCatalogView.getDetailStack()) {
            storeView.reloadPackagesView();
        }
        if (mPopupView != null) {
            mPopupView.reloadPackagesView();
        }
	    if (mBottomSheetView != null) {
		    mBottomSheetView.reloadPackagesView();
	    }
	    mCatalogView.reloadPackagesView();
    }

    /**
     * Base catalog view, always present under the container stack; mCatalogView is returned by
     * getTopmostContainerView when the stack is empty.
     */
    protected StoreCatalogBaseView mCatalogView;
    /**
     * Category shown by the base catalog view, or null; setCatalog clears it and didUpdateCatalog
     * replaces it with the updated catalog's copy.
     */
    protected DisplayUnit mCategory;
    /**
     * Catalog of the base view; it qualifies bare catalog names in getCatalogForParams and keys
     * the saved recents.
     */
    protected StoreCatalog mCatalog;
    /**
     * Subcatalog of the base view, or null; it decides whether category lookups search inside a
     * subcatalog.
     */
    protected String mSubcatalog;
    /**
     * Variables built from the sub view's data in the main catalog, prefixed by its data-prefix;
     * handed to store views through getTemplateVariablesForStoreView.
     */
    protected HashMap<String, String> mVariablesForSubView;
    /**
     * One-shot handler waiting for cloudDidInquireUserDataForIdentifier; a new cloud query
     * replaces it, and both cloud callbacks clear it.
     */
    protected RunBlock mHandlerForDisplayUnit;
    // 스크립트 처리를 위한 변수들
    protected PapyrusActionDispatcher mActionDispatcher;
    /**
     * Object view that owns the current popup or bottom sheet; rotation uses it to find the host
     * view again, and dismissing either layer clears it.
     */
    protected StoreObjectView mActionOwner;
    /**
     * Prompt whose buttons are shown under tag 9999; didClickButtonAtIndex reads the pressed
     * button from it and then drops it.
     */
    protected PapyrusActionPrompt mActionPrompt;
    /**
     * Action to run once an asynchronous step finishes; set by scheduleActionWhenDoneWithParams
     * and cleared when run or canceled.
     */
    protected String mActionWhenDone;
    /**
     * Player for actions with media "audio"; recording state is checked against mAudioRecorder
     * before a file is played.
     */
    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;
    /**
     * Separate player for catalog background music, looped in
     * audioPlayerDidFinishPlayingSuccessfully.
     */
    protected BKAudioPlayer mBgmPlayer;
    /**
     * Dialog hosting mBottomSheetView; nulled by the dialog callbacks before they dismiss the
     * view, so the view teardown does not dismiss the dialog a second time.
     */
    protected BKBottomSheetDialog mBottomSheetDialog;
    protected StoreBottomSheetBaseView mBottomSheetView;
    /**
     * When set, the base catalog view avoids updating; kept in step through setContainerMode.
     */
    protected boolean mContainerMode;
    /**
     * Pushed catalog and page views, topmost last; presents push, dismisses pop.
     */
    protected ArrayList<StoreContainerView> mContainerStack;
    /**
     * Repeating 100 ms timer driving the date, media and time labels.
     */
    protected Timer mDateTimer;
    protected Size mDetailViewSize;
    /**
     * True while a catalog download started by a catalog, subcatalog or category action is in
     * flight; it blocks those branches from starting another.
     */
    protected boolean mDownloadingCatalog;
    /**
     * Repeating 30-second timer refreshing the expiry labels.
     */
    protected Timer mExpiryTimer;
    protected boolean mFlipsDetailView;
    /**
     * Form whose data is validated and merged into the when-done script's values.
     */
    protected String mFormWhenDone;
    /**
     * One-shot handler waiting for the cloud review inquiry; both review callbacks run it and then
     * clear it.
     */
    protected RunBlock mHandlerForReview;
    protected boolean mMinimizeMarginsValid;
    /**
     * Parameters of the form submitted to a URL, reused by storeDidSubmitDataToURL to store the
     * response in the catalog.
     */
    protected PapyrusActionParams mParamsForSubmitting;
    /**
     * Extra parameters for the when-done action; the action's result is merged over them.
     */
    protected HashMap<String, Object> mParamsWhenDone;
    /**
     * Tracks whether this controller started BGM; togglePlayingBGM flips it and store views read
     * it through isPlayingBGMForStoreView.
     */
    protected boolean mPlayingBGM;
    /**
     * The single popup layer, or null; presenting another popup replaces it.
     */
    protected StorePopupBaseView mPopupView;
    /**
     * True while the popup came from a guide request; dismissPopupView then marks its display unit
     * as snoozed.
     */
    protected boolean mPresentingGuidePopup;
    /**
     * Store view captured when the when-done script was scheduled; it runs the script later even
     * if another view is topmost by then.
     */
    protected StoreBaseView mScriptOwner;
    protected String mScriptWhenDone;
    /**
     * The cache behind getSoundWithURL; access there is synchronized on this map.
     */
    protected HashMap<String, Number> mSoundEffects;
    /**
     * True between a cloud form submit and its save callback; the callbacks ignore save events
     * when it is false.
     */
    protected boolean mSubmittingToCloud;
    /**
     * True between a URL submit and the store's success or failure callback.
     */
    protected boolean mSubmittingToURL;
    // Cached minimize margins: index 0 for portrait, 1 for landscape
    protected Side[] mMinimizeMargins = new Side[2];



	// reloadWorksView

	public void reloadWorksView() {
		// Same layer walk for work-related views.
		for (StoreContainerView containerView : mContainerStack) {
			for (StoreBaseView detailView : containerView.getDetailStack()) {
				detailView.reloadWorksView();
			}
			containerView.reloadWorksView();
		}
		for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
			detailView.reloadWorksView();
		}
		if (mPopupView != null)
			mPopupView.reloadWorksView();
		if (mBottomSheetView != null)
			mBottomSheetView.reloadWorksView();
		mCatalogView.reloadWorksView();
	}

	// updatePackagesViewForPackage

	public void updatePackagesViewForPackage(PapyrusPackage p) {
		// Forwards one package to every layer in the usual order so each can refresh what shows
		// it.
		for (StoreContainerView containerView : mContainerStack) {
			for (StoreBaseView detailView : containerView.getDetailStack()) {
				detailView.updatePackagesViewForPackage(p);
			}
			containerView.updatePackagesViewForPackage(p);
		}
		for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
			detailView.updatePackagesViewForPackage(p);
		}
		if (mPopupView != null)
			mPopupView.updatePackagesViewForPackage(p);
		if (mBottomSheetView != null)
			mBottomSheetView.updatePackagesViewForPackage(p);
		mCatalogView.updatePackagesViewForPackage(p);
	}

	// disappearSubviews

	@Override
	public void disappearSubviews() {
		// Sends didDisappear to every layer without removing any; used when the whole sub view
		// goes away.
		for (StoreContainerView containerView : mContainerStack) {
			for (StoreBaseView detailView : containerView.getDetailStack()) {
				detailView.didDisappear();
			}
			containerView.didDisappear();
		}
		for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
			detailView.didDisappear();
		}
		if (mPopupView != null)
			mPopupView.didDisappear();
		if (mBottomSheetView != null)
			mBottomSheetView.didDisappear();
		mCatalogView.didDisappear();
	}

	// dismissPresentedViews

	@Override
	public void dismissPresentedViews() {
		// Tears down every pushed container and every detail. Details are disappeared, removed and
		// released, and each container's dim view and detail container are detached before the
		// container itself.
		for (StoreContainerView containerView : mContainerStack) {
			for (StoreDetailBaseView detailView : containerView.getDetailStack()) {
				detailView.didDisappear();
				detailView.removeFromSuperview();
				detailView.release();
			}
			if (containerView.getDimView() != null)
				containerView.getDimView().removeFromSuperview();
			containerView.getDetailContainer().removeFromSuperview();
			containerView.removeFromSuperview();
		}
		for (StoreDetailBaseView detailView : mCatalogView.getDetailStack()) {
			detailView.didDisappear();
			detailView.removeFromSuperview();
			detailView.release();
		}
		// A popup whose display unit carries "snooze" survives this reset; any other popup is
		// dismissed.
		if (mPopupView != null) {
			boolean snoozed = NSDictionary.getBoolForKey(mPopupView.getDisplayUnit().getDataDict(), "snooze");
			if (!snoozed) {
				dismissPopupView();
			}
		}
		// The bottom sheet is dismissed whenever it exists, with no snooze exception.
		if (mBottomSheetView != null) {
			dismissBottomSheetView();
		}
		// The stack is cleared only after the loop above, since the loop iterates it; the base
		// catalog's detail stack is cleared after its views were released.
		mContainerStack.clear();
		if (mCatalogView.getDimView() != null)
			mCatalogView.getDimView().removeFromSuperview();
		mCatalogView.getDetailContainer().removeFromSuperview();
		mCatalogView.getDetailStack().clear();
		// If the root view was left shifted to a negative x, it is moved back to x = 0 at its full
		// bounds size, so the base catalog view fills the screen again.
		if (UIView.getFrame(getView()).x < 0) {
			Rect frame = UIView.getFrame(getView());
			Rect bounds = UIView.getBounds(getView());
			UIView.setFrame(getView(), new Rect(0, frame.y, bounds.width, bounds.height));
		}
		// With the stack now empty, these refreshes target the base catalog view or whatever popup
		// survived.
		reloadScheduledViewsOnCurrentView();
		resumeObjectsOnCurrentView();
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
	}

	// getScreenshot

	@Override
	public UIImage getScreenshot() {
		// Prefers a screenshot of the object view that the catalog view nominates, and falls back
		// to the superclass capture when there is none.
		PapyrusObjectView objectView = mCatalogView.getObjectViewForScreenshot();
		if (objectView != null) {
			return objectView.getScreenshot();
		}
		return super.getScreenshot();
	}

	// togglePlayingBGM

	public void togglePlayingBGM() {
		// Toggling BGM also records the choice per catalog in the main store, which
		// startPlayingBGM and the BGM loop consult through shouldPlayBGMForCatalog.
		if (!mPlayingBGM) {
			// start playing BGM
			mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
			getMainStore().setBgmDisabled(false, mCatalog);
			mPlayingBGM = true;
		}
		else {
			// stop playing BGM
			mBgmPlayer.stop();
			getMainStore().setBgmDisabled(true, mCatalog);
			mPlayingBGM = false;
		}
		// Updates every layer so controls that reflect BGM state redraw.
		updateCatalogView();
	}

	/**
	 * Returns a cached system sound id for the URL, creating the sound only on a cache miss. Two
	 * URLs with the same absolute string share one id, and the map is locked so concurrent callers
	 * cannot create the same sound twice.
	 */
	public Number getSoundWithURL(Uri u) {
		synchronized (mSoundEffects) {
			// sounds are cached by the MD5 of their absolute URL
			String soundKey = NSString.md5String(NSURL.getAbsoluteString(u));
			Number n = mSoundEffects.get(soundKey);
			// Example: the first call for a given URL stores the id from createSoundWithURL under
			// its hash, and a second call returns that same Number without creating another sound.
			if (n == null) {
				int sysSndID = BKSystemSound.getSharedInstance().createSoundWithURL(u);
				n = Integer.valueOf(sysSndID);
				mSoundEffects.put(soundKey, n);
			}
			return n;
		}
	}

	/**
	 * Plays an id from getSoundWithURL through the shared system-sound instance.
	 */
	public void playSound(Number n) {
		int sysSndID = n.intValue();
		BKSystemSound.getSharedInstance().playSound(sysSndID);
	}

	/**
	 * Frees every cached sound and empties the cache; release calls it, so ids handed out earlier
	 * are then stale.
	 */
	public void disposeAllSounds() {
		for (Number n : mSoundEffects.values()) {
			int sysSndID = n.intValue();
			BKSystemSound.getSharedInstance().disposeSound(sysSndID);
		}
		mSoundEffects.clear();
	}

	// presentCatalogViewForCatalog

	public void presentCatalogViewForCatalog(StoreCatalog catalog) {
		// Builds a catalog view of the subclass-chosen class in popup mode, which makes
		// catalog-back dismiss it instead of the outer controller. The view is placed one root
		// width to the right, pushed onto the stack, and slid to x = 0 over 300 ms.
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit
				.loadFromXmlForClass(getClassForCatalogView());
		float startX = getRootView().getBounds().width;
		float width = getRootView().getBounds().width;
		float height = getRootView().getBounds().height;
		catalogView.setFrame(new Rect(startX, 0, width, height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		// Popup mode is what the catalog-back branch of didFireAction tests to choose between
		// dismissCatalogView and dismissPopupViewController.
		catalogView.setPopupMode(true);
		catalogView.setCatalog(catalog);
		catalogView.didAppear();
		getRootView().addView(catalogView);
		// Pushed before the refreshes below, so points and scroll handling target the new view.
		mContainerStack.add(catalogView);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, width, height));
			}
		});
		trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		// A controller that is not the current sub view registers itself for key events while it
		// shows a pushed layer; the dismiss methods unregister it.
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// presentCatalogViewForCatalog

	public void presentCatalogViewForCatalog(StoreCatalog catalog, String subcatalog) {
		// Same as the single-catalog overload, but it opens the catalog at the given subcatalog.
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit
				.loadFromXmlForClass(getClassForCatalogView());
		float startX = getRootView().getBounds().width;
		float width = getRootView().getBounds().width;
		float height = getRootView().getBounds().height;
		catalogView.setFrame(new Rect(startX, 0, width, height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		catalogView.setCatalog(catalog, subcatalog);
		catalogView.didAppear();
		getRootView().addView(catalogView);
		mContainerStack.add(catalogView);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, width, height));
			}
		});
		trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// presentCatalogViewForCategory

	public void presentCatalogViewForCategory(DisplayUnit category, StoreCatalog catalog) {
		// Pushes a popup-mode catalog view opened on a category of the given catalog, sliding in
		// like the other catalog presents.
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit
				.loadFromXmlForClass(getClassForCatalogView());
		float startX = getRootView().getBounds().width;
		float width = getRootView().getBounds().width;
		float height = getRootView().getBounds().height;
		catalogView.setFrame(new Rect(startX, 0, width, height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		catalogView.setCategory(category, catalog);
		catalogView.didAppear();
		getRootView().addView(catalogView);
		mContainerStack.add(catalogView);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, width, height));
			}
		});
		trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// presentCatalogViewForCategory

	public void presentCatalogViewForCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog) {
		// Category present with an explicit subcatalog, which the catalog view uses to find the
		// category.
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit
				.loadFromXmlForClass(getClassForCatalogView());
		float startX = getRootView().getBounds().width;
		float width = getRootView().getBounds().width;
		float height = getRootView().getBounds().height;
		catalogView.setFrame(new Rect(startX, 0, width, height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		catalogView.setCategory(category, catalog, subcatalog);
		catalogView.didAppear();
		getRootView().addView(catalogView);
		mContainerStack.add(catalogView);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, width, height));
			}
		});
		trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// dismissCatalogView

	public void dismissCatalogView() {
		// Assumes the topmost container is a catalog view; callers check this with instanceof
		// first. It slides the view off to the right over 300 ms and releases it when the
		// animation ends.
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) NSArray.getLastObject(mContainerStack);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float endX = getRootView().getBounds().width;
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(endX, 0, width, height));
			}
		}, new RunBlock() {
			// Teardown waits for the animation, but the view is already off the stack, so nothing
			// targets it meanwhile.
			public void run(Object context) {
				catalogView.didDisappear();
				catalogView.removeFromSuperview();
				catalogView.release();
			}
		});
		// Popped immediately, so the resume and refresh calls below reach the container
		// underneath.
		NSArray.removeLastObject(mContainerStack);
		reloadScheduledViewsOnCurrentView();
		resumeObjectsOnCurrentView();
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		getMainViewController().removeOwnerForKeyEvent(this);
	}

	// presentPageViewForDisplayUnit

	public void presentPageViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
		// Presents a page view over the stack. The host view is the store view containing the
		// dispatching object, if any. The display unit is first extended, which may load data, and
		// only the completion places, shows and animates the page.
		final StorePageBaseView pageView = (StorePageBaseView) BaseKit
				.loadFromXmlForClass(getClassForPageView());
		final StoreBaseView hostView;
		// mActionDispatcher is the dispatcher of the last action fired; actions from scripts and
		// jobs leave it null, and then the page has no host view.
		if (mActionDispatcher != null) {
			hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());
		}
		else {
			hostView = null;
		}
		pageView.setDelegate(this);
		pageView.setHostView(hostView);
		pageView.setLayout(mCatalogView.getLayout());
		pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
			public void run(Object context) {
				float startX = getRootView().getBounds().width;
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				pageView.setFrame(new Rect(startX, 0, width, height));
				// Suspension runs before the page is pushed, so it hits the view that was topmost
				// until now.
				suspendObjectsOnCurrentView();
				pageView.setDisplayUnit(displayUnit, catalog);
				pageView.didAppear();
				getRootView().addView(pageView);
				mContainerStack.add(pageView);
				BKAnimator.animateWithDuration(300, new Runnable() {
					public void run() {
						float width = getRootView().getBounds().width;
						float height = getRootView().getBounds().height;
						pageView.setFrame(new Rect(0, 0, width, height));
					}
				});
				trackScreenForStoreView(pageView);
				updatePointsLabelsOnCurrentView();
				setScrollsToTopOnCurrentView();
				// The page's display unit can change status bar, idle timer, screen capture and
				// audio session settings, so all four are recomputed once it is on top.
				updateStatusBarAppearance();
				updateIdleTimerStatus();
				updateScreenCaptureStatus();
				updateAudioSessionType();
				// Ends the "requesting" freeze that may have been shown while the display unit was
				// being extended.
				unfreeze();
			}
		});
		StoreCatalog pageCatalog = pageView.getCatalog();
		// A page whose catalog is still null after extendDisplayUnit returns is taken as still
		// loading, so a freeze message is shown until the completion unfreezes.
		if (pageCatalog == null) {
			freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
		}
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// dismissPageView

	public void dismissPageView() {
		// Mirror of presentPageViewForDisplayUnit: the topmost container is taken as a page view,
		// slid out to the right, and released after the animation.
		final StorePageBaseView pageView = (StorePageBaseView) NSArray.getLastObject(mContainerStack);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float endX = getRootView().getBounds().width;
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				pageView.setFrame(new Rect(endX, 0, width, height));
			}
		}, new RunBlock() {
			public void run(Object context) {
				pageView.didDisappear();
				pageView.removeFromSuperview();
				pageView.release();
			}
		});
		NSArray.removeLastObject(mContainerStack);
		reloadScheduledViewsOnCurrentView();
		resumeObjectsOnCurrentView();
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		// The page's display-unit overrides no longer apply, so the four settings are recomputed
		// for the new top.
		updateStatusBarAppearance();
		updateIdleTimerStatus();
		updateScreenCaptureStatus();
		updateAudioSessionType();
		getMainViewController().removeOwnerForKeyEvent(this);
	}

	// presentPopupViewForDisplayUnit

	public void presentPopupViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
		// Presents a popup over everything. The host view falls back to the top content view when
		// no dispatcher view is found, and the host's owner is remembered in mActionOwner so
		// rotation can re-anchor the popup.
		final StorePopupBaseView popupView = (StorePopupBaseView) BaseKit
				.loadFromXmlForClass(getClassForPopupView());
		final StoreBaseView hostView = getHostViewForActionDispatcher(mActionDispatcher);
		popupView.setDelegate(this);
		popupView.setHostView(hostView);
		popupView.setLayout(mCatalogView.getLayout());
		mActionOwner = hostView != null ? hostView.getOwner() : null;
		// All placement waits for the display unit to be extended; the popup is full-root sized
		// and starts transparent.
		popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
			public void run(Object context) {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				popupView.setFrame(new Rect(0, 0, width, height));
				popupView.setAlpha(0.0f);
				// A popup already showing is faded out and released once its animation ends. It
				// only gets didDisappear right away, so it stops work before the new popup
				// appears.
				if (mPopupView != null) {
					final StorePopupBaseView lastPopupView = mPopupView;
					BKAnimator.animateWithDuration(300, new Runnable() {
						public void run() {
							lastPopupView.setAlpha(0.0f);
						}
					}, new RunBlock() {
						public void run(Object context) {
							lastPopupView.removeFromSuperview();
							lastPopupView.release();
						}
					});
					lastPopupView.didDisappear();
				}
				// mPopupView still points at the previous popup here, so getTopmostStoreView picks
				// that popup if one exists; the new popup is assigned just after.
				suspendObjectsOnCurrentView();
				popupView.setDisplayUnit(displayUnit, catalog);
				popupView.didAppear();
				getRootView().addView(popupView);
				// From here getTopmostStoreView returns this popup unless a bottom sheet is
				// showing.
				mPopupView = popupView;
				BKAnimator.animateWithDuration(300, new Runnable() {
					public void run() {
						popupView.setAlpha(1.0f);
					}
				});
				trackScreenForStoreView(popupView);
				updatePointsLabelsOnCurrentView();
				setScrollsToTopOnCurrentView();
				updateStatusBarAppearance();
				updateIdleTimerStatus();
				updateScreenCaptureStatus();
				updateAudioSessionType();
				unfreeze();
			}
		});
		// Freezes with the "requesting" message only when the popup's catalog is still unset after
		// the extend call, in which case the completion lifts the freeze.
		StoreCatalog popupCatalog = popupView.getCatalog();
		if (popupCatalog == null) {
			freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
		}
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

    /**
     * Callers check that mPopupView is not null before calling. The popup is faded out over 300 ms
     * and torn down in the completion, while the fields are cleared right away so the refreshes
     * below already target the layer underneath.
     */
    public void dismissPopupView() {
        final StorePopupBaseView popupView = mPopupView;

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                popupView.setAlpha(0);
            }
        }, new RunBlock() {
            @Override
            public void run(Object arg1) {
                popupView.didDisappear();
                popupView.removeFromSuperview();
                popupView.release();
            }
        });

        // A guide popup is marked with "snooze" = "yes" and written back into its catalog's
        // showcase under the display unit's owner.
        // storeViewDidRequestToPresentGuidePopupViewForIdentifier then finds the flag and does not
        // show it again.
        if (mPresentingGuidePopup) {
            DisplayUnit displayUnit = popupView.getDisplayUnit();
            displayUnit.appendDataDict(new HashMap<String, Object>() {{
                put("snooze", "yes");
            }});
            popupView.getCatalog().setDisplayUnitInShowcaseOfName(displayUnit, displayUnit.getOwner());
        }
        // The guide flag is reset for every dismissal, so the next popup is only a guide if
        // storeViewDidRequestToPresentGuidePopupViewForIdentifier sets it again.
        mPresentingGuidePopup = false;
        mPopupView = null;
        mActionOwner = null;

        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();

        getMainViewController().removeOwnerForKeyEvent(this);
    }

    /**
     * Opens the first detail of the topmost container. On tablets it is a faded overlay over a dim
     * view; on phones the detail container slides in from the right edge. Details after the first
     * go through pushDetailViewForDisplayUnit.
     */
    public void presentDetailViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, View dummy) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        final StoreBaseView hostView = mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null;
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());

        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object arg1) {
                // The container is read inside the completion, so a container pushed while the
                // display unit was loading receives the detail.
                final StoreContainerView containerView = getTopmostContainerView();

                if (mFlipsDetailView) {
                    // The dim view covers the whole root. It starts transparent and ignores
                    // touches, so taps during the fade-in cannot trigger the outside-tap
                    // dismissal.
                    containerView.getDimView().setFrame(getRootView().getBounds());
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                    containerView.getDimView().setUserInteractionEnabled(false);
                    getRootView().addView(containerView.getDimView());

                    // The detail container is centered using the size captured in viewDidLoad, and
                    // starts invisible for the fade.
                    containerView.getDetailContainer().setFrame(getDetailViewFrame());
                    containerView.getDimView().addView(containerView.getDetailContainer());
                    containerView.getDetailContainer().setAlpha(0f);
                } else {
                    // On phones the detail container starts one full root width to the right, at
                    // full root size.
                    containerView.getDetailContainer().setFrame(new Rect(getRootView().getBounds().width, 0, getRootView().getBounds().width, getRootView().getBounds().height));
                    getRootView().addView(containerView.getDetailContainer());
                }

                // The detail fills its container, and the back button is hidden on tablets, where
                // tapping outside the overlay closes it instead.
                detailView.setFrame(containerView.getDetailContainer().getBounds());
                detailView.setBackButtonHidden(BaseKit.isTablet());

                // Suspension runs before the detail joins the stack, so the view underneath is
                // suspended.
                suspendObjectsOnCurrentView();
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                containerView.getDetailContainer().addView(detailView);
                containerView.getDetailStack().add(detailView);

                if (mFlipsDetailView) {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        @Override
                        public void run() {
                            containerView.getDetailContainer().setAlpha(1);
                            // The dim color fades to black at alpha 179 of 255, about 70 percent
                            // opacity, while the container fades in.
                            containerView.getDimView().setBackgroundColor(Color.argb(179, 0, 0, 0));
                        }
                    }, new RunBlock() {
                        @Override
                        public void run(Object arg1) {
                            // Only after the fade does the dim view accept touches and route them
                            // to this controller; touchesEnded then dismisses the detail on a tap
                            // outside the container.
                            containerView.getDimView().setUserInteractionEnabled(true);
                            containerView.getDimView().setTouchResponder(StoreViewBaseController.this);
                        }
                    });
                } else {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        @Override
                        public void run() {
                            containerView.getDetailContainer().setFrame(new Rect(0, 0, getRootView().getBounds().width, getRootView().getBounds().height));
                        }
                    });
                }

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();
                updateStatusBarAppearance();
                updateIdleTimerStatus();
                updateScreenCaptureStatus();
                updateAudioSessionType();

                unfreeze();
            }
        });

        // A null catalog right after extendDisplayUnit means the completion has not run yet, so
        // the screen freezes until it does.
        if (detailView.getCatalog() == null)
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
    }

    /**
     * Closes every detail in the topmost container at once: fades or slides them out, then
     * disappears each one and empties the container.
     */
    public void dismissDetailView() {
        final StoreContainerView containerView = getTopmostContainerView();
        // The stack is copied because it is cleared below before the animation completion iterates
        // the details.
        final ArrayList<StoreDetailBaseView> detailStack = new ArrayList(containerView.getDetailStack());

        if (mFlipsDetailView) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    containerView.getDetailContainer().setAlpha(0f);
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                }
            }, new RunBlock() {
                @Override
                public void run(Object arg1) {
                    for (StoreDetailBaseView _detailView : detailStack)
                        _detailView.didDisappear();

                    // The detail container releases and removes all of its children, and then
                    // leaves the view tree; in flip mode the dim view goes too.
                    containerView.getDetailContainer().releaseChildren();
                    containerView.getDetailContainer().removeAllViews();
                    containerView.getDetailContainer().removeFromSuperview();
                    containerView.getDimView().removeFromSuperview();
                }
            });
        } else {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    // On phones the container slides back out by its own width before it is torn
                    // down.
                    containerView.getDetailContainer().setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
                }
            }, new RunBlock() {
                @Override
                public void run(Object arg1) {
                    for (StoreDetailBaseView _detailView : detailStack)
                        _detailView.didDisappear();

                    containerView.getDetailContainer().releaseChildren();
                    containerView.getDetailContainer().removeAllViews();
                    containerView.getDetailContainer().removeFromSuperview();
                }
            });
        }

        // Clearing the stack immediately makes the refreshes below target the container itself
        // rather than the closing detail.
        containerView.getDetailStack().clear();
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();
    }

    /**
     * Adds another detail on top of existing ones inside the topmost container's detail container,
     * sliding it in from the right edge of that container. It does not recompute status bar or
     * session settings, unlike the first detail.
     */
    public void pushDetailViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        final StoreBaseView hostView = mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null;
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());

        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object arg1) {
                StoreContainerView containerView = getTopmostContainerView();
                // The start frame is one container width to the right of the container, at the
                // container's size.
                detailView.setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));

                // The current top detail is suspended before the new one is pushed.
                suspendObjectsOnCurrentView();
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                containerView.getDetailContainer().addView(detailView);
                containerView.getDetailStack().add(detailView);

                final StoreContainerView _containerView = containerView;
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        detailView.setFrame(new Rect(0, 0, _containerView.getDetailContainer().getBounds().width, _containerView.getDetailContainer().getBounds().height));
                    }
                });

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });

        if (detailView.getCatalog() == null)
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
    }

    /**
     * Removes only the top detail of the topmost container; callers use it when at least two
     * details are stacked, and dismissDetailView closes the last one.
     */
    public void popDetailView() {
        final StoreContainerView containerView = getTopmostContainerView();
        final StoreDetailBaseView detailView = (StoreDetailBaseView)NSArray.getLastObject(containerView.getDetailStack());

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                detailView.setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
            }
        }, new RunBlock() {
            @Override
            public void run(Object arg1) {
                detailView.didDisappear();
                detailView.removeFromSuperview();
                detailView.release();
            }
        });

        // Popped right away so the view beneath is resumed while the slide-out animation is still
        // running.
        NSArray.removeLastObject(containerView.getDetailStack());
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    /**
     * Presents a bottom sheet inside a BKBottomSheetDialog. As with popups, the host view falls
     * back to the top content view and its owner goes into mActionOwner for rotation.
     */
    public void presentBottomSheetViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StoreBottomSheetBaseView bottomSheetView = (StoreBottomSheetBaseView)BaseKit.loadFromXmlForClass(getClassForBottomSheetView());
        final StoreBaseView hostView = getHostViewForActionDispatcher(mActionDispatcher);
        bottomSheetView.setDelegate(this);
        bottomSheetView.setHostView(hostView);
        bottomSheetView.setLayout(mCatalogView.getLayout());

        mActionOwner = hostView != null ? hostView.getOwner() : null;

        bottomSheetView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object arg1) {
                bottomSheetView.setFrame(new Rect(0, 0, getRootView().getBounds().width, getRootView().getBounds().height));

                // An existing sheet is replaced. Its dialog's delegate is cleared first, so the
                // dismissal does not call bottomSheetDialogDidDismiss, which would tear down this
                // controller's sheet a second time.
                if (mBottomSheetView != null) {
                    if (mBottomSheetDialog != null) {
                        mBottomSheetDialog.setDelegate(null);
                        mBottomSheetDialog.dismiss();
                    }
                    mBottomSheetView.didDisappear();
                    mBottomSheetView.removeFromSuperview();
                    mBottomSheetView.release();
                }

                // mBottomSheetView still names the old sheet, already released, so it may be the
                // view suspended here.
                suspendObjectsOnCurrentView();
                bottomSheetView.setDisplayUnit(displayUnit, catalog);
                bottomSheetView.didAppear();

                // The sheet is sized to its content before it becomes the dialog's content view,
                // and the dialog is built on the application context with corner rounding taken
                // from the display unit.
                bottomSheetView.sizeToFit();
                mBottomSheetDialog = new BKBottomSheetDialog(BaseKit.getApplication());
                mBottomSheetDialog.setDelegate(StoreViewBaseController.this);
                mBottomSheetDialog.setContentView(bottomSheetView);
                mBottomSheetDialog.setRoundedCorners(displayUnit.isRoundedCorners());
                mBottomSheetDialog.show();

                // From here getTopmostStoreView returns this sheet before any popup.
                mBottomSheetView = bottomSheetView;

                trackScreenForStoreView(bottomSheetView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();
                updateStatusBarAppearance();
                updateIdleTimerStatus();
                updateScreenCaptureStatus();
                updateAudioSessionType();

                unfreeze();
            }
        });

        // Freezes with the "requesting" message when the sheet's catalog is not yet set after
        // extending, and the completion unfreezes.
        if (bottomSheetView.getCatalog() == null)
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));

        if (shouldBeOwnerForKeyEvent())
            getMainViewController().addOwnerForKeyEvent(this);
    }

    /**
     * Callers check that mBottomSheetView is not null. The dialog is dismissed if present, and the
     * sheet is disappeared, removed and released at once, with no animation. The fields are
     * cleared before the topmost view is resumed.
     */
    public void dismissBottomSheetView() {
        final StoreBottomSheetBaseView bottomSheetView = mBottomSheetView;

        if (mBottomSheetDialog != null)
            mBottomSheetDialog.dismiss();

        bottomSheetView.didDisappear();
        bottomSheetView.removeFromSuperview();
        bottomSheetView.release();

        mBottomSheetView = null;
        mActionOwner = null;
        mBottomSheetDialog = null;

        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();

        getMainViewController().removeOwnerForKeyEvent(this);
    }

    /**
     * Each getClassFor method names the view class to inflate for one layer kind; subclasses can
     * return their own view classes here.
     */
    public Class getClassForCatalogView() {
        return StoreCatalogBaseView.class;
    }

    public Class getClassForPageView() {
        return StorePageBaseView.class;
    }

    public Class getClassForPopupView() {
        return StorePopupBaseView.class;
    }

    public Class getClassForDetailView() {
        return StoreDetailBaseView.class;
    }

    public Class getClassForBottomSheetView() {
        return StoreBottomSheetBaseView.class;
    }

    /**
     * The last pushed container, or the base catalog view when nothing is pushed.
     */
    public StoreContainerView getTopmostContainerView() {
        if (mContainerStack.size() > 0)
            return (StoreContainerView)NSArray.getLastObject(mContainerStack);
        return mCatalogView;
    }

    /**
     * When the top container is a page view, this falls back to the base catalog view rather than
     * a catalog view further down the stack.
     */
    public StoreCatalogBaseView getTopmostCatalogView() {
        StoreContainerView topmostContainerView = getTopmostContainerView();
        if (topmostContainerView instanceof StoreCatalogBaseView)
            return (StoreCatalogBaseView)topmostContainerView;
        return mCatalogView;
    }

    /**
     * The top detail of the top container, or the container itself when it has no details; popups
     * and bottom sheets are not considered.
     */
    public StoreBaseView getTopmostContentView() {
        StoreContainerView topmostContainerView = getTopmostContainerView();
        return topmostContainerView.getDetailStack().size() > 0 ? (StoreBaseView)NSArray.getLastObject(topmostContainerView.getDetailStack()) : topmostContainerView;
    }

    /**
     * The view that receives key presses, scripts and object lookups: the bottom sheet, then the
     * popup, then the top content view.
     */
    public StoreBaseView getTopmostStoreView() {
        if (mBottomSheetView != null)
            return mBottomSheetView;
        if (mPopupView != null)
            return mPopupView;
        return getTopmostContentView();
    }

    /**
     * Container mode stops the base catalog view from updating itself while it is set.
     */
    public void setContainerMode(boolean enabled) {
        mContainerMode = enabled;
        mCatalogView.setAvoidsUpdating(enabled);
    }

    public boolean isContainerMode() {
        return mContainerMode;
    }

    @Override
    public void keyboardWillShow(NSNotification notification) {
        // The keyboard's end frame is read from the notification's "KeyboardFrameEnd" entry, and
        // only its height is passed to the topmost view.
        Rect rect = (Rect)notification.getUserInfo().get("KeyboardFrameEnd");
        getTopmostStoreView().applyKeyboardHeight(rect.height);
    }

    @Override
    public void keyboardWillHide(NSNotification notification) {
        getTopmostStoreView().resignKeyboardHeight();
    }

    /**
     * Writes a display unit back into the controller's catalog under its owner, choosing the
     * setter by type; a type other than these four is ignored.
     */
    public void saveDisplayUnit(DisplayUnit unit) {
        if (unit.getType().equals("showcase"))
            mCatalog.setDisplayUnitInShowcaseOfName(unit, unit.getOwner());
        else if (unit.getType().equals("collection"))
            mCatalog.setDisplayUnitInCollectionOfName(unit, unit.getOwner());
        else if (unit.getType().equals("panes"))
            mCatalog.setDisplayUnitInPanesOfName(unit, unit.getOwner());
        else if (unit.getType().equals("banner"))
            mCatalog.setDisplayUnitInBannerOfName(unit, unit.getOwner());
    }

    /**
     * There is one slot for the when-done action. Scheduling again replaces both the action and
     * its "params-when-done", and params without "action-when-done" leave the slot untouched.
     */
    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        String action = params.valueForProperty("action-when-done");
        if (action != null) {
            HashMap<String, Object> paramsWhenDone = params.paramsForProperty("params-when-done");
            mActionWhenDone = action;
            mParamsWhenDone = paramsWhenDone;
        }
    }

    /**
     * Called on failure or cancellation so a later success does not fire a stale action.
     */
    public void cancelScheduledActionWhenDone() {
        mActionWhenDone = null;
        mParamsWhenDone = null;
    }

    /**
     * Fires the scheduled action with params-when-done plus the result, where result keys win.
     * Example: params-when-done {a: 1, b: 2} and result {b: 3} give {a: 1, b: 3}. The action waits
     * 10 ms, but post-action and post-script run now, so they go first.
     */
    public void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        if (mActionWhenDone != null) {
            HashMap<String, Object> params = new HashMap<String, Object>(mParamsWhenDone);
            if (result != null)
                params.putAll(result);

            final PapyrusDataActionParams _params = new PapyrusDataActionParams(params);
            final String actionWhenDone = mActionWhenDone;
            // didFireAction runs after a 10 ms delay on the block runner, so it starts after the
            // current callback has returned.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenDone, mActionDispatcher, _params);

                    if (_params.boolValueForProperty("close-popup", false)) {
                        if (mPopupView != null)
                            dismissPopupView();
                    }

                    if (_params.boolValueForProperty("close-bottom-sheet", false)) {
                        if (mBottomSheetView != null)
                            dismissBottomSheetView();
                    }
                }
            });

            // Post steps run with the merged params and the last dispatcher, so they see the same
            // result keys.
            performPostActionForParams(_params, mActionDispatcher);
            performPostScriptForParams(_params);

            // The slot is cleared at once, while the 10 ms delayed block still holds the action,
            // so a second completion cannot fire it again.
            mActionWhenDone = null;
            mParamsWhenDone = null;
        }
    }

    /**
     * Remembers one script to run when an asynchronous step finishes. The owning view is fixed
     * now: the topmost store view unless "routes-to-topmost" is false, in which case it is the
     * base catalog view.
     */
    public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        String script = params.valueForProperty("script-when-done");
        if (script == null) {
            return;
        }
        StoreBaseView scriptOwner = params.boolValueForProperty("routes-to-topmost", true) ? this.getTopmostStoreView() : this.mCatalogView;
        String formWhenDone = params.valueForProperty("form-when-done");
        this.mScriptWhenDone = script;
        this.mFormWhenDone = formWhenDone;
        this.mScriptOwner = scriptOwner;
    }

    /**
     * Clears the pending script on failure or cancellation.
     */
    public void cancelScheduledScriptWhenDone() {
        this.mScriptWhenDone = null;
        this.mFormWhenDone = null;
        this.mScriptOwner = null;
    }

    /**
     * Runs the pending script on its owner, or on the current topmost view if no owner was
     * captured. With a form, the script runs only if the form validates, and its values come from
     * the form with result keys layered on top. The slot is cleared even when validation fails.
     */
    public void performScriptWhenDoneWithResult(HashMap<String, Object> result) {
        if (this.mScriptWhenDone != null) {
            StoreBaseView owner = this.mScriptOwner != null ? this.mScriptOwner : this.getTopmostStoreView();
            if (this.mFormWhenDone == null || owner.validateFormDataForIdentifier(this.mFormWhenDone)) {
                HashMap<String, Object> values = this.mFormWhenDone != null ? owner.getFormDataForIdentifier(this.mFormWhenDone) : null;
                // safeDictionary guards the no-form case, where values is null; the copy keeps the
                // owner's form map unchanged when the result is merged in.
                HashMap<String, Object> allValues = new HashMap<String, Object>(NSDictionary.safeDictionary(values));
                if (result != null) {
                    allValues.putAll(result);
                }
                owner.performScript(this.mScriptWhenDone, allValues, true);
            }
            this.mScriptWhenDone = null;
            this.mFormWhenDone = null;
            this.mScriptOwner = null;
        }
    }

    /**
     * Fires "action" from params. Entries of the nested "params" map are first copied into the
     * top-level properties, each value cast to String, so the action sees them as ordinary
     * properties. The action runs after 10 ms, followed by the close-popup and close-bottom-sheet
     * flags.
     */
    public void performActionForParams(PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        String action = params.valueForProperty("action");
        if (action == null) {
            return;
        }
        HashMap<String, Object> p = params.paramsForProperty("params");
        for (String key : p.keySet()) {
            params.setValueForProperty(key, (String) p.get(key));
        }
        final String finalAction = action;
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                didFireAction(finalAction, dispatcher, params);
                if (params.boolValueForProperty("close-popup", false) && mPopupView != null) {
                    dismissPopupView();
                }
                if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null) {
                    dismissBottomSheetView();
                }
            }
        });
    }

    /**
     * Runs "script" from params on the topmost store view, or on the catalog view when
     * "routes-to-topmost" is false. It does nothing when the action is "script", because the
     * script branch of didFireAction runs the same property. With a "form" the form must validate
     * and supplies the values; otherwise all param values are passed.
     */
    public void performScriptForParams(PapyrusActionParams params) {
        String script = params.valueForProperty("script");
        String action = params.valueForProperty("action");
        if (script == null || action != null && action.equals("script")) {
            return;
        }
        StoreBaseView owner;
        if (params.boolValueForProperty("routes-to-topmost", true)) {
            owner = getTopmostStoreView();
        } else {
            owner = this.mCatalogView;
        }
        String form = params.valueForProperty("form");
        if (form == null || owner.validateFormDataForIdentifier(form)) {
            HashMap<String, Object> allValues = form != null ? owner.getFormDataForIdentifier(form) : params.getAllValues();
            owner.performScript(script, allValues, true);
        }
    }

    /**
     * Fires "post-action" with only the "post-params" map as its parameters, after 10 ms. The
     * close flags are still read from the original params.
     */
    public void performPostActionForParams(PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        String postAction = params.valueForProperty("post-action");
        if (postAction == null) {
            return;
        }
        HashMap<String, Object> p = params.paramsForProperty("post-params");
        final PapyrusDataActionParams postParams = new PapyrusDataActionParams(p);
        final String finalPostAction = postAction;
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                didFireAction(finalPostAction, dispatcher, postParams);
                if (params.boolValueForProperty("close-popup", false) && mPopupView != null) {
                    dismissPopupView();
                }
                if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null) {
                    dismissBottomSheetView();
                }
            }
        });
    }

    /**
     * Same as performScriptForParams, for the "post-script", "post-action" and "post-form" keys.
     */
    public void performPostScriptForParams(PapyrusActionParams params) {
        String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action");
        if (postScript == null || postAction != null && postAction.equals("script")) {
            return;
        }
        StoreBaseView owner;
        if (params.boolValueForProperty("routes-to-topmost", true)) {
            owner = getTopmostStoreView();
        } else {
            owner = this.mCatalogView;
        }
        String form = params.valueForProperty("post-form");
        if (form == null || owner.validateFormDataForIdentifier(form)) {
            HashMap<String, Object> allValues = form != null ? owner.getFormDataForIdentifier(form) : params.getAllValues();
            owner.performScript(postScript, allValues, true);
        }
    }

    /**
     * Scheduled reloads live on the top container, where storeViewDidScheduleToReloadView queued
     * them.
     */
    public void reloadScheduledViewsOnCurrentView() {
        getTopmostContainerView().reloadScheduledViews();
    }

    public void suspendObjectsOnCurrentView() {
        getTopmostStoreView().didSuspend();
    }

    public void resumeObjectsOnCurrentView() {
        getTopmostStoreView().didResume();
    }

    /**
     * Asks the store for a points refresh only when the view now on top displays points.
     */
    public void updatePointsLabelsOnCurrentView() {
        StoreBaseView topmostView = getTopmostStoreView();
        if (topmostView.needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public Rect getFloatingFrame() {
        return this.mCatalogView.getFloatingFrame();
    }

    /**
     * Applies the controller's catalog state to the base catalog view while its updates are
     * suppressed. The caller's avoids-updating flag is put back afterward, so container mode
     * survives the call.
     */
    protected void prepareCatalogView() {
        boolean savedFlag = this.mCatalogView.avoidsUpdating();
        this.mCatalogView.setAvoidsUpdating(true);
        if (this.mCategory != null) {
            if (this.mSubcatalog != null) {
                this.mCatalogView.setCategory(this.mCategory, this.mCatalog, this.mSubcatalog);
            }
            else {
                this.mCatalogView.setCategory(this.mCategory, this.mCatalog);
            }
        }
        else {
            if (this.mSubcatalog != null) {
                this.mCatalogView.setCatalog(this.mCatalog, this.mSubcatalog);
            }
            else {
                this.mCatalogView.setCatalog(this.mCatalog);
            }
        }
        this.mCatalogView.setAvoidsUpdating(savedFlag);
    }

    protected void saveRecentCatalog() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        // Keys are scoped by sub view. Example: sub view "home" stores the catalog under
        // "home:RecentCatalog".
        String key = String.format("%s:RecentCatalog", getSubView());
        // The key is removed first, so a null catalog leaves no stale value; apply writes
        // asynchronously.
        editor.remove(key);
        if (this.mCatalog != null) {
            editor.putString(key, this.mCatalog.getIdentifier());
        }
        editor.apply();
    }

    /**
     * A stored identifier replaces mCatalog; the store lookup's result is used as is.
     */
    private void restoreRecentCatalog() {
        String key = String.format("%s:RecentCatalog", getSubView());
        String identifier = getUserDefaults().getString(key, null);
        if (identifier != null) {
            this.mCatalog = getMainStore().getCatalogForIdentifier(identifier);
        }
    }

    protected void saveRecentSubcatalog() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        // Scoped by sub view and catalog. Example: "home:MainApp:RecentSubcatalog". mCatalog must
        // not be null here.
        String key = String.format("%s:%s:RecentSubcatalog", getSubView(), this.mCatalog.getIdentifier());
        editor.remove(key);
        if (this.mSubcatalog != null) {
            editor.putString(key, this.mSubcatalog);
        }
        editor.apply();
    }

    /**
     * A missing key keeps the subcatalog that setSubView just took from the main view controller.
     */
    private void restoreRecentSubcatalog() {
        String key = String.format("%s:%s:RecentSubcatalog", getSubView(), this.mCatalog.getIdentifier());
        String subcatalog = getUserDefaults().getString(key, null);
        if (subcatalog != null) {
            this.mSubcatalog = subcatalog;
        }
    }

    /**
     * Stores the category's identifier under "<subview>:<catalog>:RecentCategory", or removes it
     * when no category is shown.
     */
    protected void saveRecentCategory() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:%s:RecentCategory", getSubView(), this.mCatalog.getIdentifier());
        editor.remove(key);
        if (this.mCategory != null) {
            editor.putString(key, this.mCategory.getIdentifier());
        }
        editor.apply();
    }

    /**
     * The saved identifier is looked up in the current catalog, or in mSubcatalog when one is set.
     * A category that no longer exists is ignored, and the current value stays.
     */
    protected void restoreRecentCategory() {
        String key = String.format("%s:%s:RecentCategory", getSubView(), this.mCatalog.getIdentifier());
        String identifier = getUserDefaults().getString(key, null);
        if (identifier != null) {
            DisplayUnit category = getCategoryForIdentifier(identifier);
            if (category != null) {
                this.mCategory = category;
            }
        }
    }

    /**
     * The layout is read from the catalog view, not from a field, so this must run after setLayout
     * has applied it.
     */
    protected void saveRecentLayout() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:%s:RecentLayout", getSubView(), this.mCatalog.getIdentifier());
        editor.remove(key);
        if (this.mCatalogView.getLayout() != null) {
            editor.putString(key, this.mCatalogView.getLayout());
        }
        editor.apply();
    }

    /**
     * A restored layout goes straight to the catalog view; prepareCatalogView, which setSubView
     * calls next, reloads the view with it.
     */
    protected void restoreRecentLayout() {
        String key = String.format("%s:%s:RecentLayout", getSubView(), this.mCatalog.getIdentifier());
        String layout = getUserDefaults().getString(key, null);
        if (layout != null) {
            this.mCatalogView.setLayout(layout);
        }
    }

    /**
     * Starts BGM only when the store allows it for this catalog, which togglePlayingBGM's
     * setBgmDisabled controls.
     */
    protected void startPlayingBGM() {
        if (getMainStore().shouldPlayBGMForCatalog(this.mCatalog)) {
            this.mBgmPlayer.playWithURL(this.mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            this.mPlayingBGM = true;
        }
    }

    /**
     * Re-centers every visible detail container, the pushed ones and the base one; hidden
     * containers keep their frames.
     */
    protected void layoutDetailViews() {
        for (StoreContainerView containerView : this.mContainerStack) {
            if (!containerView.getDetailContainer().isHidden()) {
                containerView.getDetailContainer().setFrame(this.getDetailViewFrame());
            }
        }
        if (!this.mCatalogView.getDetailContainer().isHidden()) {
            this.mCatalogView.getDetailContainer().setFrame(this.getDetailViewFrame());
        }
    }

    protected Rect getDetailViewFrame() {
        // Centers the saved detail size in the root bounds. Example: root 1024 x 768 and detail
        // 540 x 620 give x = 242, y = 74.
        float x = (this.getRootView().getBounds().width - this.mDetailViewSize.width) / 2;
        float y = (this.getRootView().getBounds().height - this.mDetailViewSize.height) / 2;
        float width = this.mDetailViewSize.width;
        float height = this.mDetailViewSize.height;
        return new Rect(x, y, width, height);
    }

    /**
     * True as soon as any layer reports that it shows points, checked in the usual layer order;
     * the purchase callbacks use it to decide whether to ask the store again.
     */
    protected boolean needsInquiringPoints() {
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreDetailBaseView detailView : containerView.getDetailStack()) {
                if (detailView.needsInquiringPoints()) {
                    return true;
                }
            }
            if (containerView.needsInquiringPoints()) {
                return true;
            }
        }
        for (StoreDetailBaseView detailView : this.mCatalogView.getDetailStack()) {
            if (detailView.needsInquiringPoints()) {
                return true;
            }
        }
        if (this.mPopupView != null && this.mPopupView.needsInquiringPoints()) {
            return true;
        }
        if (this.mBottomSheetView != null && this.mBottomSheetView.needsInquiringPoints()) {
            return true;
        }
        return this.mCatalogView.needsInquiringPoints();
    }

    /**
     * Same layer walk for the labels showing time left until expiry.
     */
    protected void updateExpiryLabels() {
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateExpiryLabels();
            }
            containerView.updateExpiryLabels();
        }
        for (StoreBaseView detailView : this.mCatalogView.getDetailStack()) {
            detailView.updateExpiryLabels();
        }
        if (this.mPopupView != null) {
            this.mPopupView.updateExpiryLabels();
        }
        if (this.mBottomSheetView != null) {
            this.mBottomSheetView.updateExpiryLabels();
        }
        this.mCatalogView.updateExpiryLabels();
    }

    protected void startExpiryTimer() {
        // Repeats every 30000 ms, that is every 30 seconds, with messages delivered on the main
        // looper so the views are touched on the UI thread.
        this.mExpiryTimer = TimerUtils.createScheduledTimer(30000L, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // A message already queued when the timer was stopped finds the field null and is
                // dropped.
                if (mExpiryTimer != null) {
                    handleExpiryTimer();
                }
            }
        });
    }

    /**
     * The caller checks that the timer exists; the field is nulled so startExpiryTimer can run
     * again.
     */
    protected void stopExpiryTimer() {
        this.mExpiryTimer.cancel();
        this.mExpiryTimer = null;
    }

    /**
     * Kept as a separate step so subclasses can hook the expiry tick.
     */
    protected void handleExpiryTimer() {
        updateExpiryLabels();
    }

    /**
     * Same layer walk for date labels, driven by the date timer and by updateCatalogView.
     */
    protected void updateDateLabels() {
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateDateLabels();
            }
            containerView.updateDateLabels();
        }
        for (StoreBaseView detailView : this.mCatalogView.getDetailStack()) {
            detailView.updateDateLabels();
        }
        if (this.mPopupView != null) {
            this.mPopupView.updateDateLabels();
        }
        if (this.mBottomSheetView != null) {
            this.mBottomSheetView.updateDateLabels();
        }
        this.mCatalogView.updateDateLabels();
    }

    /**
     * Same layer walk for media views, so progress displays follow playback.
     */
    protected void updateMediaViews() {
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateMediaViews();
            }
            containerView.updateMediaViews();
        }
        for (StoreBaseView detailView : this.mCatalogView.getDetailStack()) {
            detailView.updateMediaViews();
        }
        if (this.mPopupView != null) {
            this.mPopupView.updateMediaViews();
        }
        if (this.mBottomSheetView != null) {
            this.mBottomSheetView.updateMediaViews();
        }
        this.mCatalogView.updateMediaViews();
    }

    /**
     * Same layer walk for time views.
     */
    protected void updateTimeViews() {
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateTimeViews();
            }
            containerView.updateTimeViews();
        }
        for (StoreBaseView detailView : this.mCatalogView.getDetailStack()) {
            detailView.updateTimeViews();
        }
        if (this.mPopupView != null) {
            this.mPopupView.updateTimeViews();
        }
        if (this.mBottomSheetView != null) {
            this.mBottomSheetView.updateTimeViews();
        }
        this.mCatalogView.updateTimeViews();
    }

    protected void startDateTimer() {
        // Fires every 100 ms, ten times a second, on the main looper.
        this.mDateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mDateTimer != null) {
                    handleDateTimer();
                }
            }
        });
    }

    protected void stopDateTimer() {
        this.mDateTimer.cancel();
        this.mDateTimer = null;
    }

    /**
     * One tick refreshes dates, media and time views together.
     */
    protected void handleDateTimer() {
        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    /**
     * Resolves a category within the subcatalog when one is active, otherwise within the catalog's
     * own categories.
     */
    protected DisplayUnit getCategoryForIdentifier(String identifier) {
        if (this.mSubcatalog != null) {
            return this.mCatalog.getCategoryForIdentifierInSubcatalog(identifier, this.mSubcatalog);
        }
        else {
            return this.mCatalog.getCategoryForIdentifier(identifier);
        }
    }

    /**
     * Turns the sub view's display-unit data in the main catalog into template variables. Each
     * String value becomes "<prefix>.<key>", where the prefix comes from "data-prefix" and
     * defaults to "subview". Non-string values are skipped. An unknown sub view or one with no
     * data gives an empty map.
     */
    protected HashMap<String, String> getTemplateVariablesForSubView(String subView) {
        HashMap<String, String> params = new HashMap<String, String>();
        DisplayUnit subview = getMainStore().getCatalogForIdentifier("MainApp").getDisplayUnitForSubView(subView);
        if (subview == null || subview.getDataDict() == null) {
            return params;
        }
        // Example: data {title: "Books", count: 3} with no prefix gives {"subview.title":
        // "Books"}. A "data-prefix" entry is itself a String, so it also appears as
        // "<prefix>.data-prefix".
        String dataPrefix = NSDictionary.getStringForKey(subview.getDataDict(), "data-prefix", "subview");
        for (String key : subview.getDataDict().keySet()) {
            Object value = subview.getDataDict().get(key);
            if (value instanceof String) {
                String param = String.format("%s.%s", dataPrefix, key);
                params.put(param, (String) value);
            }
        }
        return params;
    }



    /**
     * The central action router. Checks run in a fixed order: hand-off to another app, then to
     * another sub view, then the login, adult and network guards, then object, owner and group
     * targeting, then the named actions. Anything left over goes to the main view controller with
     * the current catalog.
     */
    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, final PapyrusActionParams params) {
        // The dispatcher is remembered for later presents, which look up their host view through
        // it; actions from scripts and jobs pass null.
        mActionDispatcher = actionDispatcher;
        // Hand-off to another app packs every property into an "action" display unit and lets the
        // app delegate run it in the target app.
        if (shouldPassToOtherAppForActionWithParams(action, params)) {
            BookAppBaseDelegate appDelegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
            DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
            // The target app comes from "app"; shouldPassToOtherAppForActionWithParams has already
            // checked that it is set.
            String targetAppID = params.valueForProperty("app");
            // Add source app ID
            displayUnit.appendDataDict(new HashMap<String, Object>() {{
                // "source-app" names where the action came from, or "__MAIN__" without an app ID;
                // the receiving side then sees source-app and does not forward the action again.
                put("source-app", getAppID() != null ? getAppID() : "__MAIN__");
            }});
            // Add needs updating catalog flag
            if (targetAppID.equals("__MAIN__")) {
                // Actions sent to the main app are told not to update their catalog.
                displayUnit.appendDataDict(new HashMap<String, Object>() {{
                    put("needs-updating-catalog", "no");
                }});
            }
            appDelegate.performActionForDataDictWithAppIdentifier(displayUnit.getDataDict(), targetAppID);
        } else if (shouldPassToOtherSubViewForActionWithParams(action, params)) {
            // Actions meant for another sub view are wrapped the same way and handed to the main
            // view controller, along with the action name.
            DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
            getMainViewController().performActionForDisplayUnit(action, displayUnit, null);
        } else {
            // Each guard stops the action: a login prompt when logged out, the adult verification
            // view when the user is unverified, or a toast when the network is unreachable.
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

            // "target" = "object", "owner" or "group" sends the action to those object views,
            // possibly in another sub view; destroyed views are skipped, and the action ends here
            // either way.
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

            // Changes the base catalog view's layout, reloads all layers and saves the layout.
            if (action.equals("layout")) {
                String layoutName = params.valueForProperty("layout");
                setLayout(layoutName);
                return;
            }

            // "target" = "catalog" refreshes the template variables and reloads every layer.
            // Otherwise only one view reloads: the topmost, or the catalog view when
            // "routes-to-topmost" is false.
            if (action.equals("reload")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("catalog")) {
                    // Reload catalog view
                    mVariablesForSubView = getTemplateVariablesForSubView(getSubView());
                    reloadCatalogView();
                } else {
                    // Reload topmost or catalog store view
                    StoreBaseView storeView;
                    if (params.boolValueForProperty("routes-to-topmost", true)) {
                        storeView = getTopmostStoreView();
                    } else {
                        storeView = mCatalogView;
                    }
                    // The base catalog view is the only view using the sub view variables, so they
                    // are rebuilt only when it is the one reloading.
                    if (storeView == mCatalogView) {
                        mVariablesForSubView = getTemplateVariablesForSubView(getSubView());
                    }
                    storeView.reloadData();
                }
                return;
            }

            // A catalog belonging to a different app that is not the current catalog is opened
            // through the main view controller. Otherwise, after the adult check, it is either
            // pushed as a popup-mode catalog view or replaces the base view's catalog.
            if (action.equals("catalog")) {
                StoreCatalog catalog = getCatalogForParams(params);
                String subcatalog = getSubcatalogForParams(params, catalog);
                String target = params.valueForProperty("target");
                // isEqualToStringIgnoreNull compares app IDs so that two null IDs count as equal,
                // which keeps main-app catalogs in place.
                if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                    // Open catalog here
                    getMainViewController().openCatalogForIdentifier(catalog.getIdentifier());
                } else {
                    if (catalog.adultOnly() && !getMainStore().isAdultVerified()) {
                        getMainViewController().presentAdultView();
                        return;
                    }

                    // needsToPresentForTarget: "self" replaces, "popup" pushes, and otherwise a
                    // catalog other than the current one is pushed.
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
                            setCatalog(catalog, subcatalog);
                        } else {
                            setCatalog(catalog);
                        }
                    }
                }
                return;
            }

            // A subcatalog in another app's catalog first downloads that catalog and then fires
            // the same action again. While a download is running, further requests of this kind
            // are dropped.
            if (action.equals("subcatalog")) {
                StoreCatalog catalog = getCatalogForParams(params);
                String subcatalog = getSubcatalogForParams(params, catalog);
                String target = params.valueForProperty("target");
                // In the in-app case the subcatalog is always passed along, unlike the catalog
                // branch, which checks it for null.
                if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                    // Open catalog first
                    if (!mDownloadingCatalog) {
                        // The completion re-enters didFireAction with the same action, dispatcher
                        // and params, then clears the download flag.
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

            // A popup-mode catalog view on top closes itself. Otherwise the base catalog was
            // reached, so the whole presented controller is dismissed through the superclass.
            if (action.equals("catalog-back")) {
                StoreCatalogBaseView catalogView = getTopmostCatalogView();
                if (catalogView.isPopupMode()) {
                    dismissCatalogView();
                } else {
                    dismissPopupViewController();
                }
                return;
            }

            // Shows a category from the params' catalog. Foreign catalogs are downloaded first, as
            // for subcatalogs. The adult check covers both the category's display unit and the
            // catalog, and then the category is pushed or applied to the base view.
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
                    // adultOnlyForDisplayUnit is true when either the category's unit or its
                    // catalog is adult-only.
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
                            // Switching catalog clears subcatalog and category first; the category
                            // is then set, with its subcatalog when one was given.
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

            // Only a pushed catalog view on top is dismissed; a page view or the base catalog
            // leaves the action with no effect.
            if (action.equals("category-back")) {
                StoreContainerView containerView = NSArray.getLastObject(mContainerStack);
                if (containerView instanceof StoreCatalogBaseView) {
                    dismissCatalogView();
                }
                return;
            }

            // Opens a page for a display unit that may come from the cloud, from review data, or
            // from the catalog. The decision waits until queryDisplayUnitForParams delivers the
            // unit.
            if (action.equals("page")) {
                StoreCatalog catalog = getCatalogForParams(params);
                queryDisplayUnitForParams(params, catalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        DisplayUnit displayUnit = (DisplayUnit) param;
                        String target = params.valueForProperty("target");
                        // Unlike the catalog branches, a download already in flight makes this
                        // condition false, so the request falls through to the present path with
                        // the catalog as given.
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
                            // The adult check runs only after the unit is known, since the unit
                            // itself may be adult-only.
                            if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdultVerified()) {
                                getMainViewController().presentAdultView();
                                return;
                            }
                            // A page for another catalog, or target "popup", always gets a new
                            // page view. Otherwise an existing top page view switches content in
                            // place, and with none a page is presented.
                            if (needsToPresentForTarget(target, catalog)) {
                                // Present page view
                                presentPageViewForDisplayUnit(displayUnit, catalog);
                            } else {
                                StoreContainerView containerView = getTopmostContainerView();
                                if (containerView instanceof StorePageBaseView) {
                                    // Switch page
                                    StorePageBaseView pageView = (StorePageBaseView) containerView;
                                    // Switching reuses the page view: it disappears, takes the
                                    // extended unit and appears again, with no slide animation.
                                    pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                                        @Override
                                        public void run(Object param) {
                                            pageView.didDisappear();
                                            pageView.setDisplayUnit(displayUnit, catalog);
                                            pageView.didAppear();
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

            // Like category-back, this acts only when the top pushed container is a page view.
            if (action.equals("page-back")) {
                StoreContainerView containerView = NSArray.getLastObject(mContainerStack);
                if (containerView instanceof StorePageBaseView) {
                    dismissPageView();
                }
                return;
            }

            // Opens a popup the same way pages open: query the unit, download a foreign catalog,
            // check adult status, then present a new popup or switch the content of the topmost
            // one.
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
                                // Switching applies only when the popup is the topmost store view;
                                // with a bottom sheet above it, a new popup is presented instead.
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

            // Closes the popup when there is one; unlike the snooze handling in
            // dismissPresentedViews, a snoozed popup closes too.
            if (action.equals("popup-close")) {
                if (mPopupView != null) {
                    dismissPopupView();
                }
                return;
            }

            // Opens a detail: a first detail in the top container is presented, later ones are
            // pushed. When the target does not call for presenting, the top detail switches
            // content in place, or the first detail is presented if there is none.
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
                            // The cover view is the dispatching store view's default cover, or
                            // null when the action came without a dispatcher.
                            if (needsToPresentForTarget(target, catalog)) {
                                // Present detail view
                                StoreContainerView containerView = getTopmostContainerView();
                                StoreBaseView baseView = null;
                                if (actionDispatcher != null) {
                                    baseView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                                }
                                final UIView coverView = baseView != null? baseView.getDefaultCoverView():null;
                                // The first detail sets up the container and dim view, while
                                // pushed details reuse them.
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
                                // Switching replaces the top detail's content without an animation
                                // or the status bar refresh.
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

            // With several details the top one is popped, with one the detail layer closes, and
            // with none the action does nothing.
            if (action.equals("detail-back")) {
                StoreContainerView containerView = getTopmostContainerView();
                if (containerView.getDetailStack().size() > 0) {
                    // Example: three details pop down to two, and one detail closes the whole
                    // detail container.
                    if (containerView.getDetailStack().size() > 1) {
                        popDetailView();
                    } else {
                        dismissDetailView();
                    }
                }
                return;
            }

            // Opens a bottom sheet with the same query, download and adult steps as popups. The
            // topmost sheet switches content in place when no new present is called for.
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
                                // Only a bottom sheet that is itself topmost is switched;
                                // otherwise a new sheet is presented, replacing any hidden one.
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

            // Closes the bottom sheet and its dialog when one exists.
            if (action.equals("bottom-sheet-close")) {
                if (mBottomSheetView != null) {
                    dismissBottomSheetView();
                }
                return;
            }

            // Minimize and maximize each act only if the view is not already in that state.
            if (action.equals("minimize")) {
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

            // Submits a validated form. "target" = "cloud" saves it to the user's cloud data, a
            // "url" posts it, and otherwise it is written into the catalog. Cloud and URL submits
            // finish in observer callbacks, which fire the when-done steps. The catalog write is
            // synchronous, so its when-done steps are scheduled and fired at once.
            if (action.equals("submit")) {
                String formIdentifier = params.valueForProperty("form");
                if (formIdentifier != null) {
                    StoreBaseView form;
                    // The form is looked up on the topmost view, or on the base catalog view when
                    // "routes-to-topmost" is false.
                    if (params.boolValueForProperty("routes-to-topmost", true)) {
                        form = getTopmostStoreView();
                    } else {
                        form = mCatalogView;
                    }
                    // Validation failure or missing form data ends the action without submitting
                    // or scheduling anything.
                    if (form.validateFormDataForIdentifier(formIdentifier)) {
                        StoreCatalog catalog = getCatalogForParams(params);
                        HashMap<String, Object> formData = form.getFormDataForIdentifier(formIdentifier);
                        if (formData != null) {
                            // Submit to cloud, to URL or for catalog
                            String target = params.valueForProperty("target");
                            // resignFirstResponder dismisses the keyboard once the data has been
                            // captured.
                            if (target != null && target.equals("cloud")) {
                                submitFormDataToCloudWithParams(formData, params);
                                form.resignFirstResponder();
                                scheduleActionWhenDoneWithParams(params);
                                scheduleScriptWhenDoneWithParams(params);
                            } else {
                                // A URL submit stores its params for storeDidSubmitDataToURL,
                                // which writes the server's response into the catalog.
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

                                    // Scheduling immediately followed by performing runs the
                                    // when-done action with no result data.
                                    scheduleActionWhenDoneWithParams(params);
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

            // Adds or removes categories on the display units the params name. With "toggle" set
            // and the categories already present, they are removed and the action stops. Otherwise
            // a form may first create the missing unit, then the categories are added,
            // "categories-to-remove" is applied, and the when-done steps run.
            if (action.equals("categorize")) {
                StoreCatalog catalog = getCatalogForParams(params);
                // Example: categories-to-add ["fav"] with toggle on a unit that already has "fav"
                // removes "fav". Without toggle the same call adds it again.
                ArrayList<String> categoriesToAdd = params.valuesForProperty("categories-to-add");
                if (categoriesToAdd != null) {
                    boolean toggle = params.boolValueForProperty("toggle", false);
                    // hasCategoriesForCatalogWithParams returns false when the params name no unit
                    // or container, so such a toggle always takes the add path.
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
                                // The form here is not validated, unlike submit; null data skips
                                // the unit creation.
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

                // Removal runs after the additions, so a category listed in both ends up removed.
                ArrayList<String> categoriesToRemove = params.valuesForProperty("categories-to-remove");
                if (categoriesToRemove != null) {
                    removeCategoriesForCatalogWithParams(categoriesToRemove, catalog, params);
                }

                // The when-done action and script run immediately, since all changes were
                // synchronous.
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
                return;
            }

            // "remove" with a collection, showcase, panes or banner key deletes display units from
            // the catalog. Without one of those keys the main view controller handles the action
            // with that catalog.
            if (action.equals("remove")) {
                StoreCatalog catalog = getCatalogForParams(params);
                // hasValueForProperties tests the four container keys;
                // removeDisplayUnitsForCatalogWithParams also understands "subcatalog", but a
                // subcatalog alone goes to the main view controller.
                if (params.hasValueForProperties(NSArray.getArrayWithObjects(new String[]{"collection", "showcase", "panes",
                        "banner"}))) {
                    removeDisplayUnitsForCatalogWithParams(catalog, params);
                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                } else {
                    // Anything else named "remove" is left to the main view controller, scoped to
                    // the resolved catalog.
                    getMainViewController().performActionWithParams(action, params, catalog, this);
                }
                return;
            }

            // Saves a review from a validated form onto the local book item named by "item". When
            // the item has a cloud copy, the review is uploaded and the when-done steps wait for
            // cloudDidSaveReviewForItem. Otherwise the reading views reload and the steps run at
            // once.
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
                            // The review holds only the form's "text", the current time and the
                            // source "local".
                            PapyrusReview review = getReviewFromFormData(formData);
                            item.setReview(review);
                            form.resignFirstResponder();

                            // Upload reviews to cloud
                            CloudItem cloudItem = getMainCloud().getItemForIdentifier(itemIdentifier);
                            // The screen stays frozen until the cloud save succeeds or fails.
                            if (cloudItem != null) {
                                freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering, "등록 중..."));
                                getMainCloud().saveReviewForItem(review, cloudItem);
                                scheduleActionWhenDoneWithParams(params);
                                scheduleScriptWhenDoneWithParams(params);
                            } else {
                                // Without a cloud copy the change is local only, so the reading
                                // views reload straight away.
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

            // Only "target" = "autorun" is understood, snoozing the current catalog's autorun in
            // the store.
            if (action.equals("snooze")) {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("autorun")) {
                    getMainStore().snoozeAutorunForCatalog(mCatalog);
                }
                return;
            }

            // "media" defaults to "audio"; both media kinds update every layer afterwards so play
            // buttons reflect the new state.
            if (action.equals("play")) {
                // A media value other than "audio" or "video" does nothing.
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

            // Recording uses the same media switch, with a separate recorder for audio.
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

            // Pause tries the player first and then the recorder.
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

            // Stop also tries the player first and then the recorder.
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

            // Publishes playback metadata built from the params to the now-playing center.
            if (action.equals("now-playing-info")) {
                setNowPlayingInfoWithParams(params);
                return;
            }

            if (action.equals("now-working-info")) {
                setNowWorkingInfoWithParams(params);
                return;
            }

            // Only "image" is handled: the picker is presented and the when-done steps are
            // scheduled, to run with {"url": ...} when a picture is picked or to be canceled if
            // the picker is dismissed.
            if (action.equals("pick")) {
                String mediaType = params.valueForProperty("media", "image");
                if (mediaType.equals("image")) {
                    presentImagePickerWithParams(params);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
                return;
            }

            // Schedules the when-done steps just as pick does, but nothing in this class fires
            // them afterwards.
            if (action.equals("save")) {
                String mediaType = params.valueForProperty("media", "image");
                if (mediaType.equals("image")) {
                    saveImageWithParams(params);
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
                return;
            }

            // Only "text" media is copied; other media types are ignored.
            if (action.equals("copy")) {
                String mediaType = params.valueForProperty("media", "text");
                if (mediaType.equals("text")) {
                    copyTextWithParams(params);
                }
                return;
            }

            // A "url" is shared in preference to "text"; with neither, the action does nothing.
            if (action.equals("share")) {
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

            // Flips BGM on or off for the current catalog and stores the choice in the store.
            if (action.equals("bgm")) {
                togglePlayingBGM();
                return;
            }

            // Toggles the state of one input control named by "object", or of every input control
            // in "group". Object views that are not input controls are skipped.
            if (action.equals("toggle")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                    if (objectView instanceof PapyrusInputControl) {
                        PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
                        inputControl.toggleState();
                    }
                } else {
                    // The group branch runs only when no object is named, so "object" wins when
                    // both are given.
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

            // Clears input controls with the same object-or-group choice as toggle.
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

            // Applies the "properties" map to the object, or to every view in the group, input
            // control or not.
            if (action.equals("property")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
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

            // Shows an object or group. With "toggle" each view flips its hidden state, and with
            // neither object nor group the controller's whole view is shown.
            if (action.equals("show")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                    if (objectView != null) {
                        // Example: toggle with a group of one hidden and one visible view shows
                        // the first and hides the second, since each view flips on its own.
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
                        // With neither object nor group, this controller's root view is unhidden.
                        UIView.setHidden(getView(), false);
                    }
                }
                return;
            }

            // Hides an object, a group, or, with neither, the controller's whole view.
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
                        // The fallback hides the controller's root view, and a later show action
                        // with no target unhides it.
                        UIView.setHidden(getView(), true);
                    }
                }
                return;
            }

            // Resets state parameters of one object or a group; there is no whole-view fallback
            // here.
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

            // Reveals answers and reports correctness with "message-when-right" or
            // "message-when-wrong". A single object counts as correct unless it is an input
            // control with a wrong answer. A group is correct only if none of its input controls
            // is wrong.
            if (action.equals("answer")) {
                String objectIdentifier = params.valueForProperty("object");
                if (objectIdentifier != null) {
                    // Views that are not input controls never make the result wrong.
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
                // Example: a group of three input controls with one wrong answer shows
                // message-when-wrong, and every control shows its answer.
                String groupIdentifier = params.valueForProperty("group");
                if (groupIdentifier != null) {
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

            // Runs the "script" property on the topmost view or the catalog view. With a form it
            // runs only if the form validates, using the form values; otherwise it gets all param
            // values.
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
                    // performScriptForParams skips actions named "script", so this branch is the
                    // only place the script runs.
                    if (formIdentifier == null || form.validateFormDataForIdentifier(formIdentifier)) {
                        HashMap<String,Object> formData = formIdentifier != null ? form.getFormDataForIdentifier(formIdentifier) : params.getAllValues();
                        form.performScript(code, formData, true);
                    }
                }
                return;
            }

            // Schedules a local notification built from the params; see
            // requestLocalNotificationWithParams.
            if (action.equals("notify")) {
                requestLocalNotificationWithParams(params);
                return;
            }

            // Cancels one pending notification by "id", or every pending one when no id is given.
            if (action.equals("notify-cancel")) {
                cancelLocalNotificationWithParams(params);
                return;
            }

            // Shows a prompt under tag 9999 with a localized cancel button when the prompt wants
            // one. The prompt is kept so didClickButtonAtIndex can fire the pressed button's
            // action.
            if (action.equals("prompt")) {
                PapyrusActionPrompt actionPrompt = new PapyrusActionPrompt(params, mActionDispatcher);
                ArrayList<String> buttonLabels = actionPrompt.getButtonLabels();
                promptMessageWithNumber(9999, actionPrompt.getTitle(), actionPrompt.getMessage(),
                        actionPrompt.hasCancelButton()? BKResources.getLocalizedString(R.string.label_cancel, "취소"):null, buttonLabels);
                // Only one prompt is remembered, so a second prompt before a click replaces the
                // first.
                mActionPrompt = actionPrompt;
                return;
            }

            // A non-zero "error" shows the message with its error code; 0 or a missing error shows
            // a plain alert.
            if (action.equals("alert")) {
                String message = params.valueForProperty("message");
                if (message != null) {
                    int errorCode = params.intValueForProperty("error", 0);
                    if (errorCode != 0) {
                        alertMessageWithError(message, errorCode);
                    } else {
                        alertMessage(message);
                    }
                }
                return;
            }

            // A toast appears only when "message" is present.
            if (action.equals("toast")) {
                String message = params.valueForProperty("message");
                if (message != null) {
                    showMessage(message);
                }
                return;
            }

            // Freezes the screen even when "message" is missing; a later "unfreeze" action or a
            // finished present lifts it.
            if (action.equals("freeze")) {
                String message = params.valueForProperty("message");
                freezeWithMessage(message);
                return;
            }

            if (action.equals("unfreeze")) {
                unfreeze();
                return;
            }

            // Dismisses the keyboard of whichever input control is the responder.
            if (action.equals("hide-keyboard")) {
                PapyrusInputControl.resignResponderControl();
                return;
            }

            // Sends the nested "event" map as an analytics event.
            if (action.equals("analytics")) {
                sendToAnalyticsWithParams(params);
                return;
            }

            // Let main view controller handle unknown actions
            getMainViewController().performActionWithParams(action, params, mCatalog, this);
        }
    }



    /**
     * Host view for a new popup or bottom sheet: the store view containing the dispatcher's view,
     * or the top content view when there is no dispatcher or no containing store view.
     */
    protected StoreBaseView getHostViewForActionDispatcher(PapyrusActionDispatcher dispatcher) {
        StoreBaseView view = (dispatcher != null) ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
        return (view == null) ? getTopmostContentView() : view;
    }

    /**
     * Adds the categories to the display units picked by the params. The first key found wins, in
     * the order display-unit, collection, showcase, panes, banner, and "category" narrows a
     * container to the units in that category. With none of these keys nothing happens.
     */
    protected void addCategoriesForCatalogWithParams(ArrayList<String> inoutCategories, StoreCatalog catalog, PapyrusActionParams params) {
        // An explicit display unit wins even when container keys are also set.
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            catalog.addCategoriesForIdentifier(inoutCategories, identifier);
            return;
        }

        // Example: collection "new" with category "novel" adds the categories only to units of
        // "new" that belong to "novel".
        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.addCategoriesInCollectionOfNameForCategory(inoutCategories, collectionName, category);
            } else {
                catalog.addCategoriesInCollectionOfName(inoutCategories, collectionName);
            }
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.addCategoriesInShowcaseOfNameForCategory(inoutCategories, showcaseName, category);
            } else {
                catalog.addCategoriesInShowcaseOfName(inoutCategories, showcaseName);
            }
            return;
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.addCategoriesInPanesOfNameForCategory(inoutCategories, panesName, category);
            } else {
                catalog.addCategoriesInPanesOfName(inoutCategories, panesName);
            }
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.addCategoriesInBannerOfNameForCategory(inoutCategories, bannerName, category);
            } else {
                catalog.addCategoriesInBannerOfName(inoutCategories, bannerName);
            }
        }
    }

    /**
     * Mirror of addCategoriesForCatalogWithParams, using the same key precedence, for removal.
     */
    protected void removeCategoriesForCatalogWithParams(ArrayList<String> inoutCategories, StoreCatalog catalog, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            catalog.removeCategoriesForIdentifier(inoutCategories, identifier);
            return;
        }

        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeCategoriesInCollectionOfNameForCategory(inoutCategories, collectionName, category);
            } else {
                catalog.removeCategoriesInCollectionOfName(inoutCategories, collectionName);
            }
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeCategoriesInShowcaseOfNameForCategory(inoutCategories, showcaseName, category);
            } else {
                catalog.removeCategoriesInShowcaseOfName(inoutCategories, showcaseName);
            }
            return;
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeCategoriesInPanesOfNameForCategory(inoutCategories, panesName, category);
            } else {
                catalog.removeCategoriesInPanesOfName(inoutCategories, panesName);
            }
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeCategoriesInBannerOfNameForCategory(inoutCategories, bannerName, category);
            } else {
                catalog.removeCategoriesInBannerOfName(inoutCategories, bannerName);
            }
        }
    }

    /**
     * Answers for the same selection as the add and remove methods; with no selecting key it
     * returns false, so a categorize toggle then adds.
     */
    protected boolean hasCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            return catalog.hasCategoriesForIdentifier(categories, identifier);
        }

        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                return catalog.hasCategoriesInCollectionOfNameForCategory(categories, collectionName, category);
            } else {
                return catalog.hasCategoriesInCollectionOfName(categories, collectionName);
            }
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                return catalog.hasCategoriesInShowcaseOfNameForCategory(categories, showcaseName, category);
            } else {
                return catalog.hasCategoriesInShowcaseOfName(categories, showcaseName);
            }
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                return catalog.hasCategoriesInPanesOfNameForCategory(categories, panesName, category);
            } else {
                return catalog.hasCategoriesInPanesOfName(categories, panesName);
            }
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                return catalog.hasCategoriesInBannerOfNameForCategory(categories, bannerName, category);
            } else {
                return catalog.hasCategoriesInBannerOfName(categories, bannerName);
            }
        }

        // None of the selecting keys present means there is nothing to test.
        return false;
    }

    /**
     * Saves form data to the user's cloud data under "display-unit". Without that key nothing is
     * sent and the flag stays clear, so the cloud save callbacks ignore any event.
     */
    protected void submitFormDataToCloudWithParams(HashMap<String, Object> dataDict, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering, "등록 중..."));
            getMainCloud().saveUserDataForIdentifier(dataDict, identifier);
            mSubmittingToCloud = true;
        }
    }

    /**
     * Posts form data to the URL only when "display-unit" is set. The params are kept because the
     * success callback rebuilds the catalog unit from the response using them.
     */
    protected void submitFormDataToURLWithParams(HashMap<String, Object> dataDict, Uri toURL, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering, "등록 중..."));
            getMainStore().submitDataToURL(dataDict, toURL);
            mSubmittingToURL = true;
            // Overwritten by each submit; storeDidSubmitDataToURL and the failure callback clear
            // it.
            mParamsForSubmitting = params;
        }
    }

    /**
     * Writes form data into the catalog as a display unit, created under the first key found in
     * the order collection, showcase, panes, banner, subcatalog. The unit is also cached. Its
     * identifier comes from "display-unit" or a placeholder such as "__COLLECTION__", and its
     * third argument names the container it is stored in.
     */
    protected void submitFormDataForCatalogWithParams(HashMap<String, Object> dataDict, StoreCatalog catalog, PapyrusActionParams params) {
        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            // Example: collection "memo" without display-unit creates unit "__COLLECTION__" of
            // type "collection" in collection "memo"; submitting again replaces it through the
            // same setter.
            String identifier = params.valueForProperty("display-unit", "__COLLECTION__");
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, displayData);
            catalog.setDisplayUnitInCollectionOfName(displayUnit, collectionName);
            // Caching after placement makes the unit findable by identifier, which
            // hasDisplayUnitForCatalogWithParams relies on.
            catalog.cacheDisplayUnit(displayUnit);
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String identifier = params.valueForProperty("display-unit", "__SHOWCASE__");
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, displayData);
            catalog.setDisplayUnitInShowcaseOfName(displayUnit, showcaseName);
            catalog.cacheDisplayUnit(displayUnit);
            return;
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String identifier = params.valueForProperty("display-unit", "__PANES__");
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, displayData);
            catalog.setDisplayUnitInPanesOfName(displayUnit, panesName);
            catalog.cacheDisplayUnit(displayUnit);
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String identifier = params.valueForProperty("display-unit", "__BANNER__");
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, displayData);
            catalog.setDisplayUnitInBannerOfName(displayUnit, bannerName);
            catalog.cacheDisplayUnit(displayUnit);
            return;
        }

        // A subcatalog unit is keyed by the subcatalog name with the fixed third argument
        // "catalog".
        String subcatalogName = params.valueForProperty("subcatalog");
        if(subcatalogName != null) {
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            // The display data combines the optional "auxiliary" reference with the form values,
            // as built by getDataDictForFormData.
            DisplayUnit displayUnit = new DisplayUnit(subcatalogName, "subcatalog", "catalog", displayData);
            catalog.setDisplayUnitForSubcatalog(displayUnit, subcatalogName);
            catalog.cacheDisplayUnit(displayUnit);
        }
    }

    /**
     * Deletes units from the first container named, in the order collection, showcase, panes,
     * banner, subcatalog. Within a container a "category" removes its units, else a "display-unit"
     * removes one unit, else all units go.
     */
    protected void removeDisplayUnitsForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            // Category wins over display-unit, so giving both removes the whole category.
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if(identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
                } else {
                    catalog.removeDisplayUnitsInCollectionOfName(collectionName);
                }
            }
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if(identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
                } else {
                    catalog.removeDisplayUnitsInShowcaseOfName(showcaseName);
                }
            }
            return;
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeDisplayUnitsInPanesOfNameForCategory(panesName, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if(identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInPanesOfName(identifier, panesName);
                } else {
                    catalog.removeDisplayUnitsInPanesOfName(panesName);
                }
            }
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeDisplayUnitsInBannerOfNameForCategory(bannerName, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if(identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInBannerOfName(identifier, bannerName);
                } else {
                    catalog.removeDisplayUnitsInBannerOfName(bannerName);
                }
            }
            return;
        }

        String subcatalogName = params.valueForProperty("subcatalog");
        if(subcatalogName != null) {
            catalog.removeDisplayUnitForSubcatalog(subcatalogName);
        }
    }

    /**
     * Only an explicit "display-unit" can be checked; otherwise the unit is treated as missing, so
     * categorize may create one from the form.
     */
    protected boolean hasDisplayUnitForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            return catalog.hasDisplayUnitForIdentifier(identifier);
        }
        return false;
    }

    /**
     * Three cases. A toggle while the named URL, or any URL when none is given, is playing pauses
     * it. A paused player with that URL resumes. Any other URL starts from the begin and end times
     * in the params. Each case can show its "message-when-..." toast.
     */
    protected void playAudioWithParams(PapyrusActionParams params) {
        Uri audioURL = getURLForAudioWithParams(params, false);
        // Example: toggle with no URL while a track plays pauses it; the same action again resumes
        // it through the paused branch.
        if(params.boolValueForProperty("toggle", false) &&
           mAudioPlayer.isPlaying() &&
           (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.pause();
            String message = params.valueForProperty("message-when-pause");
            if(message != null) {
                showMessage(message);
            }
        } else if(mAudioPlayer.isPaused() &&
                  (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            // Resuming ignores the begin and end times; they apply only when playback starts
            // fresh.
            mAudioPlayer.play();
            String message = params.valueForProperty("message-when-play");
            if(message != null) {
                showMessage(message);
            }
        } else if(audioURL != null) {
            // A null URL with nothing paused falls through all cases and does nothing.
            mAudioPlayer.playWithURL(audioURL, getMediaTimeForParams(params));
            String message = params.valueForProperty("message-when-play");
            if(message != null) {
                showMessage(message);
            }
        }
    }

    /**
     * Recording follows the play logic: a toggle pauses any recording that is not stopped, a
     * paused recorder continues, and a new URL starts recording within the media time.
     */
    protected void recordAudioWithParams(PapyrusActionParams params) {
        Uri audioURL = getURLForAudioWithParams(params, true);
        // The recording URL resolves to the Records data path with no fallback search, since the
        // file may not exist yet.
        if(params.boolValueForProperty("toggle", false) &&
           !mAudioRecorder.isStopped() &&
           (audioURL == null || audioURL.equals(mAudioRecorder.getURL()))) {
            mAudioRecorder.pause();
            String message = params.valueForProperty("message-when-pause");
            if(message != null) {
                showMessage(message);
            }
        } else if(mAudioRecorder.isPaused() && (audioURL == null || audioURL.equals(mAudioRecorder.getURL()))) {
            // Continuing a paused recording shows "message-when-record", as does starting a new
            // one.
            mAudioRecorder.record();
            String message = params.valueForProperty("message-when-record");
            if(message != null) {
                showMessage(message);
            }
        } else if(audioURL != null) {
            mAudioRecorder.recordWithURL(audioURL, getMediaTimeForParams(params));
            String message = params.valueForProperty("message-when-record");
            if(message != null) {
                showMessage(message);
            }
        }
    }

    /**
     * Pauses the matching player first, and only if nothing was paused tries the matching
     * recorder. The URL is resolved again in recording mode because the two modes can give
     * different paths.
     */
    protected void pauseAudioWithParams(PapyrusActionParams params) {
        boolean paused = false;
        Uri audioURL = getURLForAudioWithParams(params, false);
        if(mAudioPlayer.isPlaying() && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.pause();
            String message = params.valueForProperty("message-when-pause");
            if(message != null) {
                showMessage(message);
            }
            paused = true;
        }

        // Example: with no URL, playback paused means the recorder is left alone even if it is
        // recording.
        if(!paused) {
            audioURL = getURLForAudioWithParams(params, true);
            if(mAudioRecorder.isRecording() && (audioURL == null || audioURL.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.pause();
                String message = params.valueForProperty("message-when-pause");
                if(message != null) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Stops the matching player if it is not already stopped, otherwise the matching recorder,
     * with the same two URL resolutions as pause.
     */
    protected void stopAudioWithParams(PapyrusActionParams params) {
        boolean stopped = false;
        Uri audioURL = getURLForAudioWithParams(params, false);
        if(!mAudioPlayer.isStopped() && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.stop();
            String message = params.valueForProperty("message-when-stop");
            if(message != null) {
                showMessage(message);
            }
            stopped = true;
        }

        if(!stopped) {
            audioURL = getURLForAudioWithParams(params, true);
            if(!mAudioRecorder.isStopped() && (audioURL == null || audioURL.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.stop();
                String message = params.valueForProperty("message-when-stop");
                if(message != null) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Finds an audio file. An explicit "url" wins. A "filename" maps to the Records data path with
     * an .m4a extension. For playback a missing file is then looked up under the catalog base
     * path, and finally in the "Audios" resources. A bare "path" becomes a file URL as given.
     */
    protected Uri getURLForAudioWithParams(PapyrusActionParams params, boolean recording) {
        Uri url = params.URLForProperty("url");
        if(url == null) {
            PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
            String filename;
            String filePath;
            filename = params.valueForProperty("filename");
            if(filename != null) {
                // Example: filename "intro.mp3" becomes ".../Records/intro.m4a" in the data
                // directory, which is also where recordings are written.
                filePath = NSString.getStringByDeletingPathExtension(resourceLoader.getDataPathWithName(filename, "Records"));
                filePath = NSString.getStringByAppendingPathExtension(filePath, "m4a");
                // Recording never falls back, so the recorder always writes into the Records data
                // path.
                if(!recording) {
                    if(!BKFileManager.fileExistsAtPath(filePath)) {
                        String basePath = getBasePathForCatalogWithParams(mCatalog, params);
                        filePath = NSString.getStringByAppendingPathComponent(basePath, filename);
                        // Relative paths name bundled assets and are checked with the asset
                        // manager, while absolute paths are checked on disk; either miss falls
                        // back to the "Audios" resource of the same name.
                        if(!NSString.hasPrefix(filePath, "/") && !BKAssetManager.fileExistsAtPath(filePath)) {
                            filePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                        }
                        // This check also covers a resource path returned by the previous step
                        // that starts with "/".
                        if(NSString.hasPrefix(filePath, "/") && !BKFileManager.fileExistsAtPath(filePath)) {
                            filePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                        }
                    }
                }
                if(filePath != null) {
                    url = resourceLoader.getFileURLWithPath(filePath);
                }
            } else {
                // Without a filename, "path" is used unchanged; neither key gives a null URL.
                filePath = params.valueForProperty("path");
                if(filePath != null) {
                    url = resourceLoader.getFileURLWithPath(filePath);
                }
            }
        }
        return url;
    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
    }

    protected void recordVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, true);
    }

    protected void pauseVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    protected void stopVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    /**
     * Video lookup matches the audio lookup, except the Records path keeps the file's own
     * extension and the fallback resource folder is "Videos".
     */
    protected Uri getURLForVideoWithParams(PapyrusActionParams params, boolean recording) {
        Uri url = params.URLForProperty("url");
        if(url == null) {
            PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
            String filename;
            String filePath;
            filename = params.valueForProperty("filename");
            if(filename != null) {
                // No .m4a rewrite here, so "clip.mp4" is looked up as ".../Records/clip.mp4".
                filePath = resourceLoader.getDataPathWithName(filename, "Records");
                if(!recording) {
                    if(!BKFileManager.fileExistsAtPath(filePath)) {
                        String basePath = getBasePathForCatalogWithParams(mCatalog, params);
                        filePath = NSString.getStringByAppendingPathComponent(basePath, filename);
                        if(!NSString.hasPrefix(filePath, "/") && !BKAssetManager.fileExistsAtPath(filePath)) {
                            filePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                        }
                        if(NSString.hasPrefix(filePath, "/") && !BKFileManager.fileExistsAtPath(filePath)) {
                            filePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                        }
                    }
                }
                if(filePath != null) {
                    url = resourceLoader.getFileURLWithPath(filePath);
                }
            } else {
                filePath = params.valueForProperty("path");
                if(filePath != null) {
                    url = resourceLoader.getFileURLWithPath(filePath);
                }
            }
        }
        return url;
    }



    /**
     * --- MPNowPlayingInfoCenter
     */

    protected void setNowPlayingInfoWithParams(PapyrusActionParams params) {
        // Builds the now-playing map from params. Durations and positions arrive in seconds and
        // are stored in milliseconds.
        HashMap<String, Object> info = new HashMap<>();
        String value;
        float fValue;

        if ((value = params.valueForProperty("title")) != null)
            info.put("Title", value);
        if ((value = params.valueForProperty("artist")) != null)
            info.put("Artist", value);
        if ((value = params.valueForProperty("album-title")) != null)
            info.put("AlbumTitle", value);
        if ((value = params.valueForProperty("album-image")) != null) {
            UIImage image = mCatalogView.getResourceImageNamed(value);
            info.put("Artwork", new MPMediaItemArtwork(image));
        }
        // A default of -1 lets a rate of 0 through: any value of 0 or more is set, while an absent
        // rate is left out.
        if ((fValue = params.floatValueForProperty("playback-rate", -1f)) >= 0)
            info.put("PlaybackRate", fValue);
        // Example: "duration" 12.5 is stored as 12500 ms; zero or negative values are left out.
        if ((fValue = params.floatValueForProperty("duration", 0)) > 0)
            info.put("PlaybackDuration", (long)(fValue * 1000));
        if ((fValue = params.floatValueForProperty("current-time", 0)) > 0)
            info.put("ElapsedPlaybackTime", (long)(fValue * 1000));

        // AlbumTitle falls back to the app package title, but only when some other info was given.
        if (!info.isEmpty() && !info.containsKey("AlbumTitle") && getAppPackage() != null)
            info.put("AlbumTitle", getAppPackage().getTitle());

        // The map is handed over even when empty.
        MPNowPlayingInfoCenter.getDefaultCenter().setNowPlayingInfo(info);
    }

    /**
     * --- BKNowWorkingInfoCenter
     */

    protected void setNowWorkingInfoWithParams(PapyrusActionParams params) {
        // Same pattern as the now-playing info, for the working-info center, with "Owner"
        // defaulting to the app package title.
        HashMap<String, Object> info = new HashMap<>();
        String value;

        if ((value = params.valueForProperty("title")) != null)
            info.put("Title", value);
        if ((value = params.valueForProperty("description")) != null)
            info.put("Description", value);
        if ((value = params.valueForProperty("owner")) != null)
            info.put("Owner", value);

        // Owner is defaulted only when at least one other field is set.
        if (!info.isEmpty() && !info.containsKey("Owner") && getAppPackage() != null)
            info.put("Owner", getAppPackage().getTitle());

        BKNowWorkingInfoCenter.getDefaultCenter().setNowWorkingInfo(info);
    }

    /**
     * --- UIImagePickerController
     */

    protected void presentImagePickerWithParams(PapyrusActionParams params) {
        // "source-type" defaults to photo-library and "camera-device" to rear.
        UIImagePickerController.SourceType sourceType = getSourceTypeForImageWithParams(params);
        UIImagePickerController.CameraDevice device = getCameraDeviceForImageWithParams(params);
        // An unavailable source shows a localized alert and leaves the when-done steps, scheduled
        // by the caller, waiting.
        if (!UIImagePickerController.isSourceTypeAvailable(sourceType)) {
            String message = BKResources.getLocalizedString(
                R.string.msg_photos_003,
                "포토라이브러리 혹은 카메라에 접근할 수 없습니다."
            );
            alertMessage(message);
            return;
        }

        UIImagePickerController picker = new UIImagePickerController();
        // The picker is shown by the topmost view controller, and this controller stays its
        // delegate for the finish and cancel callbacks.
        UIViewController presentingViewController = UIViewController.getTopmostViewController();
        picker.setSourceType(sourceType);
        picker.setCameraDevice(device);
        // Editing is allowed unless the params turn "allows-editing" off.
        picker.setAllowsEditing(params.boolValueForProperty("allows-editing", true));
        picker.setDelegate(this);
        presentingViewController.presentViewController(picker, true, null);
    }

    protected UIImagePickerController.SourceType getSourceTypeForImageWithParams(PapyrusActionParams params) {
        // Maps "photo-library", "photos-album" and "camera"; unknown names fall back to the photo
        // library.
        String typeName = params.valueForProperty("source-type", "photo-library");
        if (typeName.equals("photo-library"))
            return UIImagePickerController.SourceType.PhotoLibrary;
        else if (typeName.equals("photos-album"))
            return UIImagePickerController.SourceType.PhotosAlbum;
        else if (typeName.equals("camera"))
            return UIImagePickerController.SourceType.Camera;
        else
            return UIImagePickerController.SourceType.PhotoLibrary;
    }

    protected UIImagePickerController.CameraDevice getCameraDeviceForImageWithParams(PapyrusActionParams params) {
        // "front" selects the front camera; "rear" and unknown names give the rear one.
        String deviceName = params.valueForProperty("camera-device", "rear");
        if (deviceName.equals("rear"))
            return UIImagePickerController.CameraDevice.Rear;
        else if (deviceName.equals("front"))
            return UIImagePickerController.CameraDevice.Front;
        else
            return UIImagePickerController.CameraDevice.Rear;
    }

    /**
     * --- UIPasteboard
     */

    protected void copyTextWithParams(PapyrusActionParams params) {
        // A missing "text" copies an empty string; only the "clipboard" target is handled, and it
        // confirms with a toast.
        String text = params.valueForProperty("text", "");
        String target = params.valueForProperty("target", "clipboard");
        if (target.equals("clipboard")) {
            UIPasteboard.setString(text);

            String message = BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다.");
            showMessage(message);
        }
    }

    /**
     * --- UNUserNotificationCenter
     */

    protected void requestLocalNotificationWithParams(PapyrusActionParams params) {
        UNNotificationRequest request;
        // Without an "id" a random 8-character identifier is used, so such a notification cannot
        // later be canceled by id.
        String identifier = params.valueForProperty("id", NSString.getRandomStringWithLength(8));
        UNNotificationContent content = getNotificationContentForParams(params);
        // A delay of zero or less gives a null trigger.
        UNTimeIntervalNotificationTrigger trigger = getTimeIntervalNotificationTriggerForParams(params);

        request = UNNotificationRequest.createRequestWithIdentifier(identifier, content, trigger);
        // The completion result is ignored.
        UNUserNotificationCenter.getCurrentCenter().addNotificationRequest(request, new RunBlock() {
            @Override
            public void run(Object data) {
            }
        });
    }

    protected void cancelLocalNotificationWithParams(PapyrusActionParams params) {
        UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();

        String identifier = params.valueForProperty("id");
        // An id that is missing or empty cancels every pending notification, not none.
        if (identifier != null && identifier.length() > 0)
            center.removePendingNotificationRequestsWithIdentifiers(NSArray.getArrayWithObjects(new String[]{identifier}));
        else
            center.removeAllPendingNotificationRequest();
    }

    /**
     * --- Main Analytics
     */

    protected void sendToAnalyticsWithParams(PapyrusActionParams params) {
        // "event" supplies category, action, label and value; an empty map sends nothing.
        HashMap<String, Object> event = params.paramsForProperty("event");

        if (event.size() > 0)
            getMainAnalytics().sendEventForCategory(
                NSDictionary.getStringForKey(event, "category"),
                NSDictionary.getStringForKey(event, "action"),
                NSDictionary.getStringForKey(event, "label"),
                NSDictionary.getNumberForKey(event, "value")
            );
    }

    /**
     * Reports a screen only when the view has both a screen name and a display unit; the catalog
     * comes from the view itself.
     */
    protected void trackScreenForStoreView(StoreBaseView view) {
        StoreCatalog catalog = view.getCatalog();
        String screenName = view.getScreenName();
        DisplayUnit displayUnit = view.getDisplayUnit();
        if (screenName != null && displayUnit != null) {
            getMainAnalytics().trackScreenForCatalog(catalog, screenName, displayUnit);
        }
    }

    /**
     * -- DisplayUnit
     */

    protected void queryDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog, RunBlock handler) {
        // Delivers a display unit to the handler from one of three sources, chosen by "source".
        // "cloud" fetches user data and answers later. "review" merges a review into the unit,
        // later or at once. Anything else resolves from params and the catalog at once.
        String source = params.valueForProperty("source");

        // Cloud: the screen is frozen and the handler is parked until
        // cloudDidInquireUserDataForIdentifier builds the unit. Without "display-unit" nothing is
        // requested and the handler never runs.
        if (source != null && source.equals("cloud")) {
            String identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                freezeWithMessage(message);

                getMainCloud().inquireUserDataForIdentifier(identifier);
                // Stored in one field, so a second cloud query before the first answers replaces
                // this handler.
                mHandlerForDisplayUnit = new RunBlock() {
                    @Override
                    public void run(Object data) {
                        DisplayUnit displayUnit = (DisplayUnit) data;
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        handler.run(displayUnit);
                    }
                };
            }
            return;
        } else if (source != null && source.equals("review")) {
            CloudItem cloudItem;
            PapyrusReview review;
            // The unit for a review comes from params first, and the review data is appended to it
            // afterwards.
            DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);

            String identifier = params.valueForProperty("item");
            if (identifier != null)
                cloudItem = getMainCloud().getItemForIdentifier(identifier);
            else
                cloudItem = null;

            // With a cloud copy of the item, the review is fetched from the cloud. The review
            // callbacks run the handler with the review, or with null on failure.
            if (cloudItem != null) {
                String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                freezeWithMessage(message);

                getMainCloud().inquireReviewForItem(cloudItem);
                // As with the display-unit query, a later request overwrites this pending handler.
                // Auxiliary data is appended first, then the review's keys, as without a cloud item.
                mHandlerForReview = new RunBlock() {
                    @Override
                    public void run(Object data) {
                        HashMap<String, Object> dataDict = getAuxiliaryDictForIdentifierWithReview(identifier, (PapyrusReview) data);
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        displayUnit.appendDataDict(dataDict);
                        handler.run(displayUnit);
                    }
                };
            } else {
                // Without a cloud copy the local item's review is used, and the handler runs at
                // once.
                review = getBooksStorage().getItemForIdentifier(identifier).getReview();

                HashMap<String, Object> dataDict = getAuxiliaryDictForIdentifierWithReview(identifier, review);
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                displayUnit.appendDataDict(dataDict);
                handler.run(displayUnit);
            }
            return;
        }

        // 기타의 경우

        DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
        // A null unit, when params have no "display-unit", silently skips the handler.
        if (displayUnit != null) {
            appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
            handler.run(displayUnit);
        }
    }

    /**
     * Only "text" is taken from the form; the date is the current time and the source is "local".
     */
    protected PapyrusReview getReviewFromFormData(HashMap<String, Object> data) {
        PapyrusReview review = new PapyrusReview();
        review.setText(NSDictionary.getStringForKey(data, "text"));
        review.setUpdatedDate(new Date());
        review.setSource("local");
        return review;
    }

    protected boolean shouldPassToOtherAppForActionWithParams(String action, PapyrusActionParams params) {
        // An app is a target only when "routes-to-app" is true; otherwise "app" is ignored.
        String app = params.boolValueForProperty("routes-to-app", false) ? params.valueForProperty("app") : null;
        String sourceApp = params.valueForProperty("source-app");

        // No forwarding for "__CURRENT__", for a missing app, or when "source-app" shows the
        // action already came from another app.
        if (app == null || app.equals("__CURRENT__") || sourceApp != null)
            return false;

        // From the main app (null app ID), "__MAIN__" means here, so the action stays.
        if (mCatalog.getAppID() == null && app.equals("__MAIN__"))
            return false;

        // 다른 앱으로 전달을 지원하는 동작인 경우

        List<String> supportedActions = NSArray.getArrayWithObjects(new String[]{
            "script",
            "subview"
        });

        // Only "script" and "subview" actions are forwarded. Example: routes-to-app yes, app "X",
        // action "script" forwards, while action "toast" stays here.
        if (supportedActions.contains(action))
            return true;

        return false;
    }

    protected boolean shouldPassToOtherSubViewForActionWithParams(String action, PapyrusActionParams params) {
        // A "subview" other than "__CURRENT__" sends the action there. With "switch-subview" it
        // always does; otherwise it does for any action outside the list below, whose actions use
        // "subview" only as display data.
        String subview = params.valueForProperty("subview");

        // 넘길 서브뷰가 없으면 무조건 false

        if (subview == null || subview.equals("__CURRENT__"))
            return false;

        // 다른 서브뷰에서의 실행이 요구되는 경우

        if (params.boolValueForProperty("switch-subview", false))
            return true;

        // 서브뷰 보기와 관련된 경우는 false

        List<String> exceptedActions = NSArray.getArrayWithObjects(new String[]{
            "subview",
            "catalog",
            "subcatalog",
            "category",
            "page",
            "detail",
            "popup",
            "bottom-sheet",
            "work-start",
            "work-stop",
            "floating-start",
            "floating-stop"
        });

        // Example: "toast" with subview "library" runs in "library", while "page" with subview
        // "library" opens here with "subview" copied into the page's auxiliary data.
        if (!exceptedActions.contains(action))
            return true;

        return false;
    }

    /**
     * Each guard flag defaults to false, so only params that ask for a check get one.
     */
    protected boolean loginRequiredForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("login-required", false);
    }

    protected boolean adultOnlyForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("adult-only", false);
    }

    protected boolean needsNetworkForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("needs-network", false);
    }

    /**
     * These three tests compare "target" with "object", "owner" and "group"; a missing target
     * matches none.
     */
    protected boolean isObjectTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        if (target != null && target.equals("object"))
            return true;
        else
            return false;
    }

    protected boolean isOwnerTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        if (target != null && target.equals("owner"))
            return true;
        else
            return false;
    }

    protected boolean isGroupTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        if (target != null && target.equals("group"))
            return true;
        else
            return false;
    }

    /**
     * Resolves "catalog" to a store catalog; without it, the topmost view's catalog is used.
     */
    protected StoreCatalog getCatalogForParams(PapyrusActionParams params) {
        StoreCatalog catalog;
        String identifier = params.valueForProperty("catalog");
        if (identifier != null) {
            // The identifier splits into app ID and name, and a bare name is qualified with the
            // current catalog's app ID, so names resolve within the current app.
            String appid = PapyrusCatalog.getAppIDForIdentifier(identifier);
            String name = PapyrusCatalog.getNameForIdentifier(identifier);

            // appID 없이 적혀있는 경우엔 현재 카탈로그의 appID 를 사용한다

            if (mCatalog.getAppID() != null && appid == null)
                identifier = PapyrusCatalog.getIdentifierForAppID(mCatalog.getAppID(), name);

            // The lookup result is returned as is, including null for unknown identifiers.
            catalog = getMainStore().getCatalogForIdentifier(identifier);
        } else
            catalog = getCurrentCatalog();

        return catalog;
    }

    /**
     * Returns "subcatalog" as given; the catalog argument is not consulted.
     */
    protected String getSubcatalogForParams(PapyrusActionParams params, StoreCatalog catalog) {
        String subcatalogId = params.valueForProperty("subcatalog");
        if (subcatalogId != null)
            return subcatalogId;
        else
            return null;
    }

    /**
     * Finds the category named in "category": first among the catalog's categories, then in the
     * "subcatalog" when given. Failing both, it builds a "category" unit that loads its own SBML,
     * owned by the subcatalog or else the catalog identifier.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params, StoreCatalog catalog) {
        DisplayUnit displayUnit;
        String identifier = params.valueForProperty("category");
        if (identifier != null) {
            // 1-1. catalog 에 적혀있는 category 에서 찾기

            displayUnit = catalog.getCategoryForIdentifier(identifier);
            // Example: category "new" missing from both places becomes a new unit "new" with data
            // {id: "new", has-own-sbml: "yes"}.
            if (displayUnit == null) {
                // 1-1.5 subcatalog 의 category 에서 찾기

                String subcatalogId = params.valueForProperty("subcatalog");
                if (subcatalogId != null)
                    displayUnit = catalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogId);

                if (displayUnit == null) {
                    // 1-2. params 의 sbml 에서 데이터 가져오기

                    HashMap<String, Object> dataDict = getDataDictForIdentifier(identifier, params);

                    // NOTE: subcatalog 값이 따로 지정되지 않은 경우엔 catalog 값을 지정한다

                    if (subcatalogId == null)
                        subcatalogId = catalog.getIdentifier();

                    // The synthesized unit is not cached, so each call builds a fresh one.
                    displayUnit = new DisplayUnit(identifier, "category", subcatalogId, dataDict);
                }
            }
            return displayUnit;
        } else
            return null;
    }

    /**
     * Resolves "display-unit": from the catalog, else a unit carried inside the params, else a new
     * unit. Every result then gets an environment taken from the params and its own data.
     */
    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog) {
        String identifier = params.valueForProperty("display-unit");

        if (identifier != null) {
            DisplayUnit displayUnit;

            // Catalog units win over one embedded in the params.
            displayUnit = catalog.getDisplayUnitForIdentifier(identifier);

            if (displayUnit == null)
                displayUnit = params.getDisplayUnit();

            if (displayUnit == null) {
                HashMap<String, Object> dataDict;
                String subcatalogId;

                dataDict = getDataDictForIdentifier(identifier, params);

                // NOTE: subcatalog 값이 따로 지정되지 않은 경우엔 catalog 값을 지정한다

                subcatalogId = params.valueForProperty("subcatalog");
                if (subcatalogId == null)
                    subcatalogId = catalog.getIdentifier();

                // A new unit is "anonymous" unless a container key is present. The first of
                // collection, panes, showcase and banner found sets both the type and the third
                // argument.
                String displayunitType = "anonymous";
                List<String> displayUnitTypes = NSArray.getArrayWithObjects(new String[]{
                    "collection",
                    "panes",
                    "showcase",
                    "banner"
                });

                // Example: display-unit "d1" with showcase "top" becomes a "showcase" unit "d1"
                // under "top"; with none of the keys it is "anonymous" under the subcatalog or
                // catalog identifier.
                for (String key : displayUnitTypes) {
                    if (params.valueForProperty(key) != null) {
                        displayunitType = key;
                        subcatalogId = params.valueForProperty(key);
                        break;
                    }
                }

                displayUnit = new DisplayUnit(identifier, displayunitType, subcatalogId, dataDict);
            }

            // setEnvironment is called on catalog units as well, so their environment changes for
            // every later user of the same unit.
            HashMap<String, Object> environment = getEnvironmentForDisplayUnit(displayUnit, params);

            displayUnit.setEnvironment(environment);
            return displayUnit;
        } else
            return null;
    }

    /**
     * Adds extra data to the unit: first the data of the catalog unit named by "auxiliary", if
     * found, then the navibar and title flags built from the params.
     */
    protected void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, PapyrusActionParams params) {
        String identifier = params.valueForProperty("auxiliary");
        if (identifier != null) {
            DisplayUnit auxiliaryUnit;
            auxiliaryUnit = catalog.getDisplayUnitForIdentifier(identifier);

            if (auxiliaryUnit != null)
                displayUnit.appendDataDict(auxiliaryUnit.getDataDict());
        }

        // The params-derived keys are appended last.
        HashMap<String, Object> auxiliary = getAuxiliaryDictWithParams(params);
        displayUnit.appendDataDict(auxiliary);
    }

    /**
     * Collects presentation keys from params: "navibar-title", falling back to "title", plus
     * "subview" and four yes-flags. Flags that are false are left out rather than written as "no".
     */
    protected HashMap<String, Object> getAuxiliaryDictWithParams(PapyrusActionParams params) {
        HashMap<String, Object> auxiliary = new HashMap<>();
        String value;

        // Example: title "Notice" with no navibar-title gives navibar-title "Notice".
        value = params.valueForProperty("navibar-title", null);
        if (value == null)
            value = params.valueForProperty("title", null);
        if (value != null)
            auxiliary.put("navibar-title", value);

        value = params.valueForProperty("subview");
        if (value != null)
            auxiliary.put("subview", value);

        // Flags are written as "yes" only when true, so they never clear a flag set elsewhere.
        if (params.boolValueForProperty("has-own-navibar", false))
            auxiliary.put("has-own-navibar", "yes");

        if (params.boolValueForProperty("hides-navibar", false))
            auxiliary.put("hides-navibar", "yes");

        if (params.boolValueForProperty("has-own-title", false))
            auxiliary.put("has-own-title", "yes");

        if (params.boolValueForProperty("rounded-corner", false))
            auxiliary.put("rounded-corner", "yes");

        return auxiliary;
    }

    /**
     * Review keys for templates: both "review.id" and "review.item" hold the item identifier, and
     * text and date are added only when a review exists.
     */
    protected HashMap<String, Object> getAuxiliaryDictForIdentifierWithReview(String identifier, PapyrusReview review) {
        HashMap<String, Object> auxiliary = new HashMap<>();

        // A null review, as from a failed cloud inquiry, still yields the two identifier keys.
        auxiliary.put("review.id", identifier);
        auxiliary.put("review.item", identifier);

        // The date is formatted by getStringFromDate.
        if (review != null) {
            auxiliary.put("review.text", review.getText());
            auxiliary.put("review.updated-at", getStringFromDate(review.getUpdatedDate()));
        }
        return auxiliary;
    }

    /**
     * Copies every property as a string into an "action" unit named after the action, so it can be
     * carried to another app or sub view.
     */
    protected DisplayUnit getDisplayUnitForAction(String name, PapyrusActionParams params) {
        HashMap<String, Object> dataDict = new HashMap<>();
        for (String key : params.getProperties())
            dataDict.put(key, params.valueForProperty(key));

        return new DisplayUnit(name, "action", name, dataDict);
    }

    /**
     * Base data for units that load their own SBML. "data-url" and "data-downloadable" are
     * included only when "data-downloadable" is true.
     */
    protected HashMap<String, Object> getDataDictForIdentifier(String identifier, PapyrusActionParams params) {
        HashMap<String, Object> dataDict = new HashMap<>();
        dataDict.put("id", identifier);
        dataDict.put("has-own-sbml", "yes");

        if (params.boolValueForProperty("data-downloadable", false)) {
            String url = params.valueForProperty("data-url");
            if (url != null)
                dataDict.put("data-url", url);
            dataDict.put("data-downloadable", "yes");
        }

        return dataDict;
    }

    /**
     * The form values are added after "auxiliary", so a form field named "auxiliary" replaces it.
     */
    protected HashMap<String, Object> getDataDictForFormData(HashMap<String, Object> data, PapyrusActionParams params) {
        HashMap<String, Object> dataDict = new HashMap<>();

        String identifier = params.valueForProperty("auxiliary");
        if (identifier != null)
            dataDict.put("auxiliary", identifier);

        dataDict.putAll(data);

        return dataDict;
    }

    /**
     * Copies six location keys into the unit's environment, preferring params over the unit's own
     * data; keys that are empty in both are left out.
     */
    protected HashMap<String, Object> getEnvironmentForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams params) {
        HashMap<String, Object> environment = new HashMap<>();
        List<String> keys = NSArray.getArrayWithObjects(new String[]{
            "subview",
            "catalog",
            "subcatalog",
            "category",
            "alternate-name",
            "dir-path"
        });

        for (String key : keys) {
            String value;
            // Example: catalog "Shop" in params and catalog "Main" in the unit's data give "Shop";
            // an empty value in both omits the key.
            if ((value = params.valueForProperty(key)) == null)
                // params 에 없으면 display unit 의 데이터에서 가져온다
                value = NSDictionary.getStringForKey(displayUnit.getDataDict(), key, "");

            if (value.length() > 0)
                environment.put(key, value);
        }

        return environment;
    }

    // ---------------------------------------------------------------------------- //
    // MARK: - Shortcuts
    // ---------------------------------------------------------------------------- //

    protected PapyrusObjectView getObjectViewForParams(PapyrusActionParams params) {
        // Finds "object" in the topmost store view, or in another sub view's controller when
        // "subview" names one. A missing controller gives null.
        String objectId = params.valueForProperty("object");
        if (objectId != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                // The cast assumes that every sub view controller reachable this way is a store
                // controller.
                StoreViewBaseController subViewController = (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subView);
                if (subViewController != null) {
                    return subViewController.getObjectViewForIdentifier(objectId);
                }
                return null;
            } else {
                return getObjectViewForIdentifier(objectId);
            }
        }
        return null;
    }

    /**
     * Same as getObjectViewForParams, but the identifier comes from "owner".
     */
    protected PapyrusObjectView getOwnerViewForParams(PapyrusActionParams params) {
        String objectId = params.valueForProperty("owner");
        if (objectId != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController subViewController = (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subView);
                if (subViewController != null) {
                    return subViewController.getObjectViewForIdentifier(objectId);
                }
                return null;
            } else {
                return getObjectViewForIdentifier(objectId);
            }
        }
        return null;
    }

    /**
     * Returns the views of "group", possibly in another sub view; a null result means no group was
     * named or no controller was found.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForParams(PapyrusActionParams params) {
        String group = params.valueForProperty("group");
        if (group != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController subViewController = (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subView);
                if (subViewController != null) {
                    return subViewController.getObjectViewsForGroup(group);
                }
                return null;
            } else {
                return getObjectViewsForGroup(group);
            }
        }
        return null;
    }

    protected Uri getURLForParams(PapyrusActionParams params) {
        // 1. filename from the resource loader
        PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
        // A resource found by "filename" wins over "url"; with neither, the result is null.
        String filename = params.valueForProperty("filename");
        if (filename != null) {
            String filePath = resourceLoader.getResourcePathWithName(filename);
            if (filePath != null) {
                return NSURL.getFileURLWithPath(filePath);
            }
        }

        // 2. url
        Uri url = params.URLForProperty("url");
        if (url != null) {
            return url;
        }

        return null;
    }

    /**
     * Begin and end come from "begin-time" and "end-time"; what an absent value yields is decided
     * by PapyrusActionParams.
     */
    protected BKMediaTime getMediaTimeForParams(PapyrusActionParams params) {
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        return mediaTime;
    }

    protected UNNotificationContent getNotificationContentForParams(PapyrusActionParams params) {
        UNNotificationContent notification = new UNNotificationContent();

        // All param values go into the notification's user info, tagged with "app" when there is
        // an app ID, so tapping the notification can be traced to its app.
        HashMap<String, Object> userInfo = params.getAllValues();
        if (getAppID() != null) {
            userInfo.put("app", getAppID());
        }

        notification.setTitle(params.valueForProperty("title"));
        notification.setSubtitle(params.valueForProperty("subtitle"));
        notification.setBody(params.valueForProperty("body"));
        notification.setBadge(params.numberForProperty("badge"));
        notification.setUserInfo(userInfo);

        // A missing subtitle is replaced by the app package title when a package exists.
        if (notification.getSubtitle() == null) {
            if (getAppPackage() != null) {
                notification.setSubtitle(getAppPackage().getTitle());
            }
        }

        return notification;
    }

    protected UNTimeIntervalNotificationTrigger getTimeIntervalNotificationTriggerForParams(PapyrusActionParams params) {
        long delay = params.timeIntervalForProperty("delay");
        boolean repeats = params.boolValueForProperty("repeats", false);
        // A positive "delay" builds a time-interval trigger, repeating when "repeats" is true;
        // otherwise there is no trigger.
        if (delay > 0) {
            return UNTimeIntervalNotificationTrigger.createTriggerWithTimeInterval(delay, repeats);
        }
        return null;
    }

    /**
     * "path" wins; otherwise "filename" is joined to the base path from "root-path" and
     * "dir-path", and with neither the result is null.
     */
    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String path = params.valueForProperty("path");
        if (path != null) {
            return path;
        }

        String filename = params.valueForProperty("filename");
        if (filename != null) {
            return NSString.getStringByAppendingPathComponent(getBasePathForCatalogWithParams(catalog, params), filename);
        }

        return null;
    }

    protected String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        // "root-path" defaults to "catalog"; an empty "dir-path" is treated as missing.
        String rootPath = params.valueForProperty("root-path", "catalog");
        String dirPath = params.valueForProperty("dir-path");

        if (dirPath != null && dirPath.length() > 0) {
            return getPathForRootPath(rootPath, dirPath, catalog);
        } else {
            return getPathForRootPath(rootPath, null, catalog);
        }
    }

    protected String getPathForRootPath(String rootPath, String dirPath, StoreCatalog catalog) {
        if (rootPath.startsWith("catalog")) {
            // Example: "catalog.Shop@data" gives catalog Shop's data path, and "catalog" alone
            // gives the given catalog's resource path, or its asset path when it is embedded.
            Matcher m = NSString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))?");
            if (m != null) {
                // A referenced catalog replaces the argument; its lookup result is used as is.
                String refName = m.group(2);
                if (refName != null && refName.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(refName);
                }
            }

            boolean isDataDirectory = false;
            if (m != null) {
                // Only the suffix "@data" selects the data directory; any other suffix keeps the
                // resource directory.
                String dirname = m.group(4);
                if (dirname != null && dirname.equals("data")) {
                    isDataDirectory = true;
                }
            }

            if (isDataDirectory) {
                if (dirPath != null && dirPath.length() > 0) {
                    return catalog.getDataPathWithName(dirPath);
                } else {
                    return catalog.getDataPath();
                }
            } else {
                if (dirPath != null && dirPath.length() > 0) {
                    return catalog.getResourcePathWithName(dirPath);
                } else {
                    // Embedded catalogs live in the app's assets, which is why their relative
                    // paths are checked with the asset manager during audio lookup.
                    if (catalog.isEmbedded()) {
                        return catalog.getAssetPath();
                    } else {
                        return catalog.getResourcePath();
                    }
                }
            }
        } else if (rootPath.equals("books")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), dirPath);
            } else {
                return BaseKit.getPathForBooksDirectory();
            }
        } else if (rootPath.equals("library")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), dirPath);
            } else {
                return BaseKit.getPathForLibraryDirectory();
            }
        } else if (rootPath.equals("document")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), dirPath);
            } else {
                return BaseKit.getPathForDocumentDirectory();
            }
        } else if (rootPath.equals("cache")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), dirPath);
            } else {
                return BaseKit.getPathForCacheDirectory();
            }
        } else {
            // An unknown root such as "/tmp/x" is returned literally, with safeString turning a
            // null root into a string.
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), dirPath);
            } else {
                return NSString.safeString(rootPath);
            }
        }
    }

    /**
     * Object, group and store view lookups all search only the topmost store view.
     */
    protected PapyrusObjectView getObjectViewForIdentifier(String objectId) {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        return topmostStoreView.getObjectViewForIdentifier(objectId);
    }

    protected ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        return topmostStoreView.getObjectViewsForGroup(group);
    }

    protected StoreBaseView getStoreViewForIdentifier(String viewId) {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        return topmostStoreView.getStoreViewForIdentifier(viewId);
    }

    // ---------------------------------------------------------------------------- //
    // MARK: - Shortcut
    // ---------------------------------------------------------------------------- //

    protected boolean needsToPresentForTarget(String target, StoreCatalog catalog) {
        // "self" replaces the current content and "popup" always pushes a new layer. With no
        // target, a layer is pushed only for a catalog other than the controller's own.
        if (target != null && target.equals("self")) {
            return false;
        }

        if (target != null && target.equals("popup")) {
            return true;
        }

        // Example: a page action for the current catalog with no target switches the top page in
        // place, while the same action for another catalog pushes a new page.
        return (catalog != mCatalog);
    }

    /**
     * Either the unit or its catalog being adult-only is enough; a null unit falls back to the
     * catalog.
     */
    protected boolean adultOnlyForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        if (displayUnit != null && displayUnit.adultOnly()) {
            return true;
        }
        return catalog.adultOnly();
    }

    // ---------------------------------------------------------------------------- //
    // MARK: - Return Current Catalog
    // ---------------------------------------------------------------------------- //

    protected StoreCatalog getCurrentCatalog() {
        // The catalog of whichever layer is on top, which can differ from mCatalog when a pushed
        // catalog or a popup from another catalog is showing.
        StoreBaseView topmostStoreView = getTopmostStoreView();
        return topmostStoreView.getCatalog();
    }

    // ---------------------------------------------------------------------------- //
    // MARK: - Restore Purchases
    // ---------------------------------------------------------------------------- //

    protected void promptToRestorePurchases() {
        String msg = BKResources.getLocalizedString(R.string.msg_mybooks_025, "구매 복원을 진행합니다.");
        // Tag 1001 sends the button click to didClickButtonAtIndex, which starts the restore.
        promptMessageWithNumber(1001,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                msg, null,
                BKResources.getLocalizedString(R.string.label_restore_purchases, "구매 복원"),
                null);
    }

    // ---------------------------------------------------------------------------- //
    // MARK: - Utility
    // ---------------------------------------------------------------------------- //

    protected String getStringFromDate(Date date) {
        // Formats in 24-hour "yyyy-MM-dd HH:mm:ss", as placed in the review template data.
        NSDateFormatter formatter = new NSDateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    // ---------------------------------------------------------------------------- //

    protected boolean shouldBeOwnerForKeyEvent() {
        // Only a controller that is not the current sub view registers for key events when it
        // presents a layer.
        return !isCurrentSubView();
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public boolean handleJob(BKJob job) {
        // "StoreView:PerformAction" jobs fire an action with no dispatcher, but only in the sub
        // view named in the job's context.
        if (job.getName().equals("StoreView:PerformAction")) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> context = (HashMap<String, Object>)job.getContext();
            String subview = NSDictionary.getStringForKey(context, "subview");
            String action = NSDictionary.getStringForKey(context, "action");
            PapyrusActionParams params = (PapyrusActionParams)context.get("params");
            // A job for another sub view is declined here, so it is not finished and stays
            // available to that sub view.
            if (subview.equals(getSubView())) {
                didFireAction(action, null, params);
                job.finish();
                return true;
            } else {
                // Returning false leaves the job to other handlers.
                return false;
            }
        } else if (job.getName().equals("StoreView:PerformScript")) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> context = (HashMap<String, Object>)job.getContext();
            String subview = NSDictionary.getStringForKey(context, "subview");
            String script = NSDictionary.getStringForKey(context, "script");
            HashMap<String, Object> formData = NSDictionary.getDictionaryForKey(context, "formData");
            if (subview.equals(getSubView())) {
                mCatalogView.performScript(script, formData, true);
                job.finish();
                return true;
            } else {
                return false;
            }
        }
        // Other job names go to the superclass.
        return super.handleJob(job);
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptDidFireAction(BKScriptContext context, final String action, HashMap<String, Object> params) {
        // Script params may be null; safeDictionary turns them into an empty map before they are
        // wrapped.
        final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(NSDictionary.safeDictionary(params));
        // The script may call in from another thread, so the action runs on the main thread, with
        // no dispatcher.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                didFireAction(action, null, actionParams);

                // The close flags apply after the action, as for actions fired by views.
                if (actionParams.boolValueForProperty("close-popup", false)) {
                    if (mPopupView != null) {
                        dismissPopupView();
                    }
                }
                if (actionParams.boolValueForProperty("close-bottom-sheet", false)) {
                    if (mBottomSheetView != null) {
                        dismissBottomSheetView();
                    }
                }

                // Script actions get post-action and post-script handling as well, and then the
                // catalog view logs the analytics event the params describe.
                performPostActionForParams(actionParams, null);
                performPostScriptForParams(actionParams);

                // Analytics
                mCatalogView.sendAnalyticsEventForParams(actionParams);
            }
        });
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptUpdateDataBindingForIdentifier(BKScriptContext context, String identifier, HashMap<String, Object> data) {
        // Passes the identifier and data, with null data turned into an empty map, to the main
        // view controller's data binding.
        getMainViewController().updateBindingDataForIdentifier(identifier, NSDictionary.safeDictionary(data));
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptProductForIdentifier(final BKScriptContext context, String identifier, final Object handler) {
        // Looks up the product and, when the script gave a handler, calls it with the product data
        // plus a purchase-info bridge if the product has purchase info.
        getMainStore().queryProductForIdentifier(identifier, false, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct)object;
                final PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
                // A null handler still runs the query but reports nothing back.
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (purchaseInfo != null) {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        product.getDataDict(),
                                        new PurchaseInfo.Bridge(context, purchaseInfo)
                                }));
                            } else {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        product.getDataDict()
                                }));
                            }
                        }
                    };
                    // The call is queued on the script context, so the handler runs on the
                    // context's own queue rather than in this callback.
                    context.addOperation(operation);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptPointsForIdentifier(final BKScriptContext context, String identifier, final Object handler) {
        // Points query, using the same pattern as products, with a points-info bridge when info
        // exists.
        getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                final StorePoints points = (StorePoints)object;
                final PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (pointsInfo != null) {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        points.getDataDict(),
                                        new PointsInfo.Bridge(context, pointsInfo)
                                }));
                            } else {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        points.getDataDict()
                                }));
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptMembershipForIdentifier(final BKScriptContext context, String identifier, final Object handler) {
        // Membership query, using the same pattern, with a subscription-info bridge when info
        // exists.
        getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreMembership membership = (StoreMembership)object;
                final SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (subscriptionInfo != null) {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        membership.getDataDict(),
                                        new SubscriptionInfo.Bridge(context, subscriptionInfo)
                                }));
                            } else {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        membership.getDataDict()
                                }));
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String objectId) {
        // The object lookup searches the topmost store view; a miss returns null to the script.
        PapyrusObjectView objectView = getObjectViewForIdentifier(objectId);
        if (objectView != null) {
            return new PapyrusObjectView.Bridge(context, objectView);
        }

        return null;
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public Object scriptGroupForIdentifier(BKScriptContext context, String groupIdentifier) {
        // Every view of the group is wrapped in its own bridge; an empty group gives an empty
        // list.
        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
        ArrayList<PapyrusObjectView.Bridge> objectViewsForJS = new ArrayList<PapyrusObjectView.Bridge>();
        for (PapyrusObjectView objectView : objectViews) {
            objectViewsForJS.add(new PapyrusObjectView.Bridge(context, objectView));
        }
        return objectViewsForJS;
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String viewId) {
        StoreBaseView storeView = getStoreViewForIdentifier(viewId);
        if (storeView != null) {
            return new StoreBaseView.Bridge(context, storeView);
        }
        return null;
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext context, String catalogId) {
        // A null identifier gives a bridge to the controller's current catalog, while an unknown
        // one wraps whatever the store returns.
        StoreCatalog catalog = mCatalog;
        if (catalogId != null) {
            catalog = getMainStore().getCatalogForIdentifier(catalogId);
        }
        return new StoreCatalog.Bridge(context, catalog);
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public MyBooksItemList.Bridge scriptBookcaseForIdentifier(BKScriptContext context, String listId) {
        // A null list identifier gives the default bookcase.
        MyBooksItemList bookcase = getBookcaseStorage().getDefaultBookcase();
        if (listId != null) {
            bookcase = getBookcaseStorage().getBookcaseForIdentifier(listId);
        }
        return new MyBooksItemList.Bridge(context, bookcase);
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier) {
        // Returns the data dictionary of an app package, product, item, membership or display
        // unit, selected by "key"; an unknown key or identifier returns null.
        if (key.equals("app")) {
            PapyrusPackage app = getPackageStorage().getPackageForIdentifier(identifier);
            if (app != null) {
                return app.getDataDict();
            }
        } else if (key.equals("product")) {
            StoreProduct product = getMainStore().getProductForIdentifier(identifier);
            if (product != null) {
                return product.getDataDict();
            }
        } else if (key.equals("item")) {
            StoreItem item = getMainStore().getItemForIdentifier(identifier);
            if (item != null) {
                return item.getDataDict();
            }
        } else if (key.equals("membership")) {
            StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
            if (membership != null) {
                return membership.getDataDict();
            }
        } else if (key.equals("display-unit")) {
            // Display units are looked up only in the controller's catalog, not in the topmost
            // view's.
            DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
            if (displayUnit != null) {
                return displayUnit.getDataDict();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public Object scriptModuleForKey(BKScriptContext context, String key, String name) {
        // Hands scripts bridges to the package storage, the shared jukebox or the shared system
        // sound; any other key gives null.
        if (key.equals("packages")) {
            return new PackageStorage.Bridge(context, getPackageStorage());
        } else if (key.equals("jukebox")) {
            return new BKJukebox.Bridge(context, BKJukebox.getSharedInstance());
        } else if (key.equals("sound")) {
            return new BKSystemSound.Bridge(context, BKSystemSound.getSharedInstance());
        }
        return null;
    }

    // ---------------------------------------------------------------------------- //




    public Object scriptValueForKey(BKScriptContext context, String key) {
        // Device details for scripts, one per key; an unknown key gives null.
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

    public Object scriptStatusForKey(BKScriptContext context, String key) {
        // Network status is "offline", "cellular" or "wifi", checked in that order; other keys
        // give null.
        if (key.equals("network")) {
            if (!BKNetwork.isNetworkReachable()) return "offline";
            if (BKNetwork.isCellularNetwork()) return "cellular";
            return "wifi";
        }
        return null;
    }

    /**
     * These accessors ignore the asking view and return what the controller's own getters return,
     * so every store view under this controller uses the same services.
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
     * Audio can play when the URL is remote, or when it is an existing local file that is not
     * being recorded right now; other media types answer false.
     */
    public boolean storeViewCanPlayWithURLForMedia(Uri uri, String media) {
        if (media.equals("audio")) {
            // A local file that does not exist cannot play.
            if (NSURL.isFileURL(uri)) {
                if (BKFileManager.fileExistsAtPath(uri.getPath())) {
                    // Example: while the recorder writes "memo.m4a", playing that same URL is
                    // refused, while any other file is allowed.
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

    /**
     * Without a URL this reports whether any audio is playing; with one, whether that URL is the
     * one playing.
     */
    public boolean storeViewIsPlayingURLForMedia(Uri uri, String media) {
        if (media.equals("audio")) {
            return mAudioPlayer.isPlaying() && (uri == null || uri.equals(mAudioPlayer.getURL()));
        }
        return false;
    }

    /**
     * Same rule as the playing check, for the recorder.
     */
    public boolean storeViewIsRecordingURLForMedia(Uri uri, String media) {
        if (media.equals("audio")) {
            return mAudioRecorder.isRecording() && (uri == null || uri.equals(mAudioRecorder.getURL()));
        }
        return false;
    }

    /**
     * Reports the controller's own BGM flag, set by togglePlayingBGM and startPlayingBGM.
     */
    public boolean isPlayingBGMForStoreView(StoreBaseView storeBaseView) {
        return mPlayingBGM;
    }

    /**
     * Sounds go through the controller's cache, so all store views share sound ids.
     */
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

    /**
     * A detached view, or one inside this root view, belongs to this sub view. The base catalog
     * view is also accepted, and anything else gets null.
     */
    public String getContainingSubViewForStoreView(StoreBaseView storeBaseView) {
        if (storeBaseView.getParent() == null || UIView.isDescendantOfView(storeBaseView, getRootView())) {
            return getSubView();
        } else if (storeBaseView == mCatalogView) {
            return getSubView();
        } else {
            return null;
        }
    }

    public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView storeBaseView) {
        // A detached view with an owner is resolved through the catalog view containing its owner.
        // The base catalog view maps to itself, and any other view to its nearest catalog view
        // ancestor.
        if (storeBaseView.getParent() == null && storeBaseView.getOwner() != null) {
            return StoreCatalogBaseView.getCatalogViewForDescendant(storeBaseView.getOwner());
        } else if (storeBaseView == mCatalogView) {
            return mCatalogView;
        } else {
            return StoreCatalogBaseView.getCatalogViewForDescendant(storeBaseView);
        }
    }

    public StoreBaseView getTopmostContentViewForStoreView(StoreBaseView storeBaseView) {
        // Widget and navibar views sit outside the layer stack. A view of exactly one of those
        // classes, or one owned inside a catalog view of exactly that class, uses that view as its
        // top content. Every other view gets the controller's top content view.
        for (Class contentViewClass : NSArray.getArrayWithObjects(new Class[]{
                StoreWidgetView.class,
                SubViewNavibarView.class
        })) {
            StoreCatalogBaseView catalogView;

            // The class test uses equals, so subclasses of the two classes do not match.
            if (storeBaseView.getOwner() != null && (catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeBaseView.getOwner())) != null && catalogView.getClass().equals(contentViewClass))
                return catalogView;
            else if (storeBaseView.getClass().equals(contentViewClass))
                return storeBaseView;
        }
        return getTopmostContentView();
    }

    /**
     * Same exception for widget and navibar views, but the fallback is the topmost store view,
     * including a popup or bottom sheet.
     */
    public StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView storeBaseView) {
        for (Class contentViewClass : NSArray.getArrayWithObjects(new Class[]{
                StoreWidgetView.class,
                SubViewNavibarView.class
        })) {
            StoreCatalogBaseView catalogView;
            if (storeBaseView.getOwner() != null && (catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeBaseView.getOwner())) != null && catalogView.getClass().equals(contentViewClass))
                return catalogView;
            else if (storeBaseView.getClass().equals(contentViewClass))
                return storeBaseView;
        }
        return getTopmostStoreView();
    }

    /**
     * Starts with "SUBVIEW" and adds the sub view variables on top, so a variable that is itself
     * named "SUBVIEW" wins.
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
     * The environment has just "SUBVIEW", and only when a sub view is set.
     */
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeBaseView) {
        HashMap<String, String> env = new HashMap<String, String>();
        if (getSubView() != null) {
            env.put("SUBVIEW", getSubView());
        }
        return env;
    }

    /**
     * Every action a store view fires goes through the central router with its dispatcher.
     */
    public void storeViewDidFireAction(StoreBaseView storeBaseView, String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        didFireAction(action, actionDispatcher, params);
    }

    /**
     * Reports a pane to analytics when it appears, if the panes view has a view at that index.
     */
    public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeBaseView, int paneIndex, PanesObjectView panesView) {
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(paneIndex);
        if (paneView != null) {
            trackScreenForStoreView(paneView);
        }
    }

    /**
     * Scheduled reloads always go to the topmost container, whichever view asked, and
     * reloadScheduledViewsOnCurrentView later runs them there.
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
     * Shows a guide popup unless it was snoozed. The unit comes from the catalog's showcases, or
     * is built as a showcase unit under "__GUIDE__" that loads its own SBML.
     */
    public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeBaseView, String identifier) {
        DisplayUnit unit = storeBaseView.getCatalog().getDisplayUnitInShowcasesForIdentifier(identifier);
        if (unit == null) {
            unit = new DisplayUnit(identifier, "showcase", "__GUIDE__", new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }});
        }
        // A unit snoozed by an earlier dismissPopupView is skipped, so each guide shows until it
        // has been dismissed once.
        if (!NSDictionary.getBoolForKey(unit.getDataDict(), "snooze")) {
            presentPopupViewForDisplayUnit(unit, storeBaseView.getCatalog());
            // The flag is set right after the present starts, so dismissPopupView snoozes this
            // popup when it closes.
            mPresentingGuidePopup = true;
        }
    }

    /**
     * These reload requests go to the main view controller so every sub view refreshes, not only
     * this one.
     */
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

    /**
     * Updates only this controller's layers.
     */
    public void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeBaseView) {
        updateCatalogView();
    }

    /**
     * Closing requests from views are ignored when the layer is not showing.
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

    /**
     * Media relay servers are provided per base path by the superclass.
     */
    public PapyrusMediaRelayServer storeViewGetMediaRelayServerForBasePath(StoreBaseView storeBaseView, String basePath) {
        return getMediaRelayServerForBasePath(basePath);
    }

    /**
     * Binding paths are registered with the main view controller along with the view that should
     * receive updates.
     */
    public void storeViewDidRequestToAttachDataBinding(StoreBaseView storeBaseView, ArrayList<String> paths) {
        getMainViewController().attachDataBinding(paths, storeBaseView);
    }

    public void storeViewDidRequestToDetachDataBinding(StoreBaseView storeBaseView, ArrayList<String> paths) {
        getMainViewController().detachDataBinding(paths, storeBaseView);
    }

    /**
     * Store views freeze and unfreeze the whole controller through these calls.
     */
    public void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeBaseView, String message) {
        freezeWithMessage(message);
    }

    public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeBaseView) {
        unfreeze();
    }

    /**
     * Operations are queued on the controller's own queue.
     */
    public void storeViewAddOperation(StoreBaseView storeBaseView, Runnable operation) {
        addOperation(operation);
    }

    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long contentLength) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
            // nothing
        }
    }

    /**
     * Only an update of the catalog this controller shows triggers a refresh.
     */
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
            didUpdateCatalog();
        }
    }

    private void didUpdateCatalog() {
        if (mCategory != null) {
            // The shown category is looked up again in the updated catalog, so the view uses the
            // new copy.
            DisplayUnit category = getCategoryForIdentifier(mCategory.getIdentifier());
            if (category != null) {
                mCategory = category;
            } else {
                // A category that no longer exists resets both category and subcatalog, and the
                // base view returns to the catalog root.
                mSubcatalog = null;
                mCategory = null;
            }
        }

        // Every presented layer is closed, since its units may refer to the old catalog data.
        dismissPresentedViews();

        reloadCatalogView();

        // BGM restarts from the new catalog's URL whenever it has one, without checking the stored
        // BGM preference.
        if (mCatalog.getBgmURL() != null) {
            mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
        }

        // Lifts any freeze shown while the catalog was downloading.
        unfreeze();
    }

    /**
     * After a purchase, points are asked for only if some layer shows them.
     */
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints usedPoints,  ArrayList<PaymentInvoice> invoiceList) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints usedPoints, ArrayList<PaymentInvoice> invoiceList) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    /**
     * Download start and finish only redraw status, so progress and buttons follow the download.
     */
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long contentLength) {
        updateCatalogView();
    }

    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path) {
        updateCatalogView();
    }

    /**
     * The response is stored as a catalog unit with the original submit params, and the when-done
     * steps run with no result. Events that arrive when no submit is pending are ignored.
     */
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, HashMap<String, Object> responseDict) {
        if (mSubmittingToURL) {
            unfreeze();
            // The response is written into the controller's catalog, not the catalog the form
            // named.
            submitFormDataForCatalogWithParams(responseDict, mCatalog, mParamsForSubmitting);
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    /**
     * On failure the when-done steps are canceled, so the next success does not fire them.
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
     * Runs the parked review handler once; events with no pending handler only clear the field.
     */
    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
        if (mHandlerForReview != null) {
            unfreeze();
            mHandlerForReview.run(review);
        }
        // Cleared either way, so one inquiry answers at most one handler.
        mHandlerForReview = null;
    }

    /**
     * Failure runs the handler with a null review, and the unit still opens, with only the
     * identifier keys.
     */
    public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {
        if (mHandlerForReview != null) {
            unfreeze();
            mHandlerForReview.run(null);
        }
        mHandlerForReview = null;
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: BKBottomSheetDialog.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void bottomSheetDialogDidDismiss(final BKBottomSheetDialog sender) {
        // The field is cleared before the teardown, so dismissBottomSheetView does not dismiss
        // this dialog again; a replaced sheet's dialog has no delegate and never reaches here.
        mBottomSheetDialog = null;
        if (mBottomSheetView != null) dismissBottomSheetView();
    }

    @Override
    public void bottomSheetDialogDidCancel(BKBottomSheetDialog sender) {
        // Cancel, such as a swipe down, tears down the same way as a dismissal.
        mBottomSheetDialog = null;
        if (mBottomSheetView != null) dismissBottomSheetView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: Protected Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected String getDefaultSubcatalog() {
        // Base class opens its catalog with no subcatalog; subclasses may return one.
        return null;
    }

    @Override
    protected void didClickButtonAtIndex(int index, int tag) {
        // Tag 1001 is the restore-purchases prompt and tag 9999 the action prompt; other tags do
        // nothing here.
        if (tag == 1001) {
            getMainViewController().restorePurchases();
        } else if (tag == 9999) {
            // A click on the cancel button returns no prompt button, so nothing fires, but the
            // prompt is still cleared.
            final PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(index);
            if (button != null) {
                final PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());
                final PapyrusActionDispatcher dispatcher = mActionPrompt.getDispatcher();
                // The button's action fires after 10 ms with its own params and the prompt's
                // dispatcher, and the close flags follow it.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(button.getAction(), dispatcher, params);
                        if (params.boolValueForProperty("close-popup", false) && mPopupView != null) dismissPopupView();
                        if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null) dismissBottomSheetView();
                    }
                });
                // Post steps run right away with the controller's last dispatcher, not the
                // prompt's.
                performPostActionForParams(params, mActionDispatcher);
                performPostScriptForParams(params);
            }
            // The prompt is dropped after any click, so the next prompt starts clean.
            mActionPrompt = null;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: Touch Events
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void handleTouchEvent(MotionEvent event) {
        // The action is masked before comparing, so only a primary finger lifting counts as an end
        // of touch.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            touchesEnded(event);
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // The point is converted into the top container's detail-container coordinates; a tap
        // outside its bounds closes the detail layer.
        if (event.getPointerCount() > 0) {
            StoreContainerView containerView = getTopmostContainerView();
            Point point = UIView.getLocationInView(event, containerView.getDetailContainer());
            // Example: a tap on the dim area around a centered detail closes every detail in that
            // container.
            if (!containerView.getDetailContainer().getBounds().contains(point)) {
                dismissDetailView();
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: App Lifecycle
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void didReceiveMemoryWarning() {
        // Every layer drops its caches in the usual order after the superclass has handled the
        // warning.
        super.didReceiveMemoryWarning();
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView storeView : containerView.getDetailStack()) {
                storeView.discardCaches();
            }
            containerView.discardCaches();
        }
        for (StoreBaseView storeView : mCatalogView.getDetailStack()) {
            storeView.discardCaches();
        }
        if (mPopupView != null) mPopupView.discardCaches();
        if (mBottomSheetView != null) mBottomSheetView.discardCaches();
        mCatalogView.discardCaches();
    }

    @Override
    public void release() {
        // Cached sounds are freed and all three media objects are released after the superclass
        // release.
        super.release();
        disposeAllSounds();
        mAudioPlayer.release();
        mAudioRecorder.release();
        mBgmPlayer.release();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: Key Events
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Key presses go to the topmost store view first; the superclass handles what it does not
        // consume.
        if (getTopmostStoreView().handleKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.handleKeyDown(keyCode, event);
        }
    }

    @Override
    protected boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (getTopmostStoreView().handleKeyUp(keyCode, event)) {
            return true;
        } else {
            return super.handleKeyUp(keyCode, event);
        }
    }

    /**
     * Back handling order: the topmost view itself, the bottom sheet, the popup, then details (pop
     * one or close the last), then a pushed catalog or page view, and finally the superclass.
     */
    @Override
    protected boolean handleBackPressed(boolean animated) {
        // A view that consumed back, such as one closing its own panel, stops any layer from
        // closing.
        if (getTopmostStoreView().handleBackPressed(animated) == true) {
            return true;
        } else if (mBottomSheetView != null) {
            dismissBottomSheetView();
            return true;
        } else if (mPopupView != null) {
            dismissPopupView();
            return true;
        }

        // Once the overlays are gone, the top container's details close before the container
        // itself.
        StoreContainerView containerView = getTopmostContainerView();

        if (containerView.getDetailStack().size() > 0) {
            if (containerView.getDetailStack().size() > 1) {
                popDetailView();
            } else {
                dismissDetailView();
            }
            return true;
        } else if (containerView != mCatalogView) {
            if (containerView instanceof StoreCatalogBaseView) {
                dismissCatalogView();
            } else if (containerView instanceof StorePageBaseView) {
                dismissPageView();
            }
            // Any pushed container counts as handled, even one that is neither a catalog view nor
            // a page view.
            return true;
        } else {
            return super.handleBackPressed(animated);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: MainCloud.CloudObserver
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void cloudDidSaveReviewForItem(MainCloud sender, PapyrusReview review, CloudItem item) {
        // The review save finished: the freeze is lifted, reading views reload, and the pending
        // when-done steps run with no result.
        unfreeze();
        reloadReadingsView();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(null);
    }

    @Override
    public void cloudDidFailToSaveReviewForItemWithError(MainCloud sender, CloudItem item, int error) {
        // On failure the pending steps are dropped.
        unfreeze();
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();
    }

    /**
     * Empty cloud observer callbacks: this controller does not react to app list, device, item
     * list, marks, purchase info, profile, reading steps, location, user info, login,
     * registration, password, activation, inquiry or action-record events.
     */
    @Override
    public void cloudDidInquireAppList(MainCloud sender, ArrayList<String> list) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud sender, ArrayList<String> list, String filter) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud sender, String filter, int error) {

    }

    @Override
    public void cloudDidInquireDevice(MainCloud sender, CloudDevice device, String status) {

    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud sender, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud sender, ArrayList<CloudDevice> list) {

    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud sender, ArrayList<CloudItem> list, String filter) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud sender, String filter, int error) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud sender, ArrayList<CloudItem> list, int version) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidInquireMarksForItem(MainCloud sender, ArrayList<PapyrusMark> marks, CloudItem item, int version) {

    }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud sender, ArrayList<PapyrusMark> marks, CloudItem item, int version) {

    }

    @Override
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud sender, CloudItem item, int error) {

    }

    @Override
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud sender, CloudItem item, int error) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud sender, PurchaseInfo info, StoreProduct product, CloudItem item) {

    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud sender, CloudItem item, int error) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud sender, HashMap<String, PurchaseInfo> purchases, HashMap<String, Integer> errors) {

    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud sender, HashMap<String, PurchaseInfo> purchases, int error) {

    }

    @Override
    public void cloudDidInquireProfileImage(MainCloud sender, UIImage image) {

    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud sender, UIImage image) {

    }

    @Override
    public void cloudDidFailToInquireProfileImageWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidFailToSaveProfileImageWithError(MainCloud sender, UIImage image, int error) {

    }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud sender, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version) {

    }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud sender, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version) {

    }

    @Override
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud sender, CloudItem item, int error) {

    }

    @Override
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud sender, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int error) {

    }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud sender, long position, long volume, Date date, CloudItem item, String episode) {

    }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud sender, long position, long volume, Date date, CloudItem item, String episode) {

    }

    @Override
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud sender, CloudItem item, String episode, int error) {

    }

    @Override
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud sender, CloudItem item, String episode, int error) {

    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud sender, UserInfo info) {

    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud sender, UserInfo info) {

    }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud sender, UserInfo info, int error) {

    }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud sender, HashMap<String, Object> data, final String identifier) {
        // Builds the cloud unit only when a handler is waiting; the id and has-own-sbml keys are
        // added to the fetched data, so the unit loads its own SBML.
        if (mHandlerForDisplayUnit != null) {
            HashMap<String,Object> addedData = new HashMap<String,Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            data = NSDictionary.getDictionaryByAddingEntriesFromDictionary(data, addedData);
            // The unit is a "showcase" unit owned by "cloud", built fresh from the server data.
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "cloud", data);
            unfreeze();
            mHandlerForDisplayUnit.run(displayUnit);
        }
        // Cleared in every case, so a late duplicate event cannot open the unit twice.
        mHandlerForDisplayUnit = null;
    }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud sender, HashMap<String, Object> data, String identifier) {
        // Reacts only while a cloud submit is pending: toast, unfreeze, run the when-done steps,
        // then drop the flag.
        if (mSubmittingToCloud) {
            showMessage(BKResources.getLocalizedString(R.string.msg_cloud_034, "내용이 등록되었습니다."));
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mSubmittingToCloud = false;
        }
    }

    @Override
    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud sender, String identifier, int error) {
        // A failed fetch just lifts the freeze and drops the handler, so the requested unit never
        // opens.
        if (mHandlerForDisplayUnit != null) {
            unfreeze();
        }
        mHandlerForDisplayUnit = null;
    }

    @Override
    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud sender, HashMap<String, Object> data, String identifier, int error) {
        // Failure alerts with the error code and cancels the pending steps.
        if (mSubmittingToCloud) {
            alertMessageWithError(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."), error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mSubmittingToCloud = false;
        }
    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud sender, String channel, CloudSession session) {

    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud sender, String channel, int error) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud sender, CloudSession session) {

    }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud sender, String channel, HashMap<String, Object> object) {

    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud sender, String channel, int error) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud sender, String channel, HashMap<String, Object> object) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud sender, String channel, int error) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud sender, String email) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud sender, String email, int error) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud sender, CloudDevice device) {

    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud sender, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud sender, CloudDevice device) {

    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud sender, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud sender) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidSendInquiry(MainCloud sender, UserInquiry inquiry) {

    }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud sender, UserInquiry inquiry, int error) {

    }

    @Override
    public void cloudDidRecordActionForItem(MainCloud sender, String action, CloudItem item) {

    }

    @Override
    public void cloudDidFailToRecordActionForItemWithError(MainCloud sender, String action, CloudItem item, int error) {

    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: MyBooksStorage.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void myBooksStorageWillStartDownloadItem(MyBooksStorage sender, MyBooksItem item, long totalBytes) {
        // Book download progress only redraws every layer.
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFinishDownloadItem(MyBooksStorage sender, MyBooksItem item) {
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage sender, final MyBooksItem item, int error) {
        // 404 offers to restore purchases, 206 only redraws, and any other code alerts; a network
        // error uses the generic network message in place of the title-specific one.
        if (error == 404) {
            promptToRestorePurchases();
            updateCatalogView();
            return;
        } else if (error == 206) {
            // 다운로드 버튼 UI리셋
        } else {
            String errorMessage = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), item.getTitle());
            // The title-specific message is built first and then replaced for network errors.
            if (error == BaseKit.NetworkError) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(errorMessage, error);
        }
        updateCatalogView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: StoreFileStorage.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void storeFileStorageWillStartDownloadFile(StoreFileStorage sender, final StoreFile file, long totalBytes) {
        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidFinishDownloadFile(StoreFileStorage sender, final StoreFile file) {
        // When a file arrives, the main view controller runs any when-done action or script tied
        // to that file before the views redraw.
        getMainViewController().performActionWhenDoneForFile(file);
        getMainViewController().performScriptWhenDoneForFile(file);
        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage sender, final StoreFile file, int error) {
        // A 206 error does not alert; other failures alert with the file name, or with the network
        // message for a network error.
        if (error == 206) {
            // 다운로드 버튼 UI리셋
        } else {
            String errorMessage = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), file.getFilename());
            if (error == BaseKit.NetworkError) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(errorMessage, error);
        }
        updateCatalogView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: BKAudioPlayer.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer sender, boolean flag) {
        // A finished BGM track restarts from zero while the store still allows BGM for the
        // catalog, which makes it loop; every finish redraws the views.
        if (sender == mBgmPlayer) {
            if (getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
                mBgmPlayer.setCurrentTime(0);
                mBgmPlayer.play();
            }
        }
        updateCatalogView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: BKAudioRecorder.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public HashMap<String,Integer> getRecordSettingsForAudioRecorder(BKAudioRecorder recorder) {
        // Returning null leaves the recorder's own default settings in place.
        return null;
    }

    @Override
    public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean success) {
        updateCatalogView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: UIImagePickerControllerDelegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void imagePickerControllerDidFinishPickingMediaWithInfo(final UIImagePickerController picker, HashMap<String,Object> info) {
        // The picked image's URL becomes {"url": ...}, and the when-done action and script run
        // with it only after the picker has been dismissed.
        final HashMap<String,Object> result = new HashMap<>();
        result.put("url", NSURL.getAbsoluteString(picker.getImageURLForInfo(info)));
        picker.dismissViewController(true, new Runnable() {
            @Override
            public void run() {
                performActionWhenDoneWithResult(result);
                performScriptWhenDoneWithResult(result);
            }
        });
    }

    @Override
    public void imagePickerControllerDidCancel(final UIImagePickerController picker) {
        // Cancel drops the pending steps once the picker is gone, so nothing fires.
        picker.dismissViewController(true, new Runnable() {
            @Override
            public void run() {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
        });
    }



    @Override
    public ArrayList<String> getRequiredMemberships() {
        // The base store view asks for no memberships.
        return null;
    }

    protected void saveImageWithParams(PapyrusActionParams params) {
    }

    public void setScrollsToTopOnCurrentView() {
    }

    //------------------------------------------------------------------------------------------------
    // Bridge proxy
    //------------------------------------------------------------------------------------------------

    // Export Interface
    public interface Export {
        /**
         * Each method is the script-facing name of one script* method on the controller; the
         * Bridge below forwards to it while active.
         */
        void action(String action, Object params);
        void update(String identifier, Object params);
        void product(String identifier, Object listener);
        void points(String identifier, Object listener);
        void membership(String identifier, Object listener);
        /**
         * object() resolves a single view. group() resolves the views of a group and returns the
         * list as Object.
         */
        PapyrusObjectView.Bridge object(String identifier);
        Object group(String identifier);
        StoreBaseView.Bridge view(String identifier);
        StoreCatalog.Bridge catalog(Object identifier);
        MyBooksItemList.Bridge bookcase(Object identifier);
        Object data(String identifier, String key);
        Object module(String identifier, Object key);
        Object value(String key);
        Object status(String key);
    }

    // Bridge Proxy
    public static class Bridge extends JSObject implements Export {

        /**
         * Controller that every call is forwarded to; the bridge is bound to one controller for
         * life.
         */
        private StoreViewBaseController mController;
        /**
         * Set in the constructor; after deactivate every call becomes a no-op or returns null, and
         * nothing here sets it back.
         */
        private boolean mActivated;

        /**
         * The bridge exposes the Export methods to the script context and starts active.
         */
        public Bridge(BKScriptContext context, StoreViewBaseController controller) {
            super(context, Export.class);
            mController = controller;
            mActivated = true;
        }

        /**
         * Cuts the script off from the controller.
         */
        public void deactivate() {
            mActivated = false;
        }

        // Export Interface
        public void action(String action, Object params) {
            BKScriptContext context = (BKScriptContext) getContext();
            // Script params arrive as an untyped object and are cast to a map; scriptDidFireAction
            // copies them into action params.
            if (mActivated) mController.scriptDidFireAction(context, action, (HashMap) params);
        }
        public void update(String identifier, Object params) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            if (mActivated) mController.scriptUpdateDataBindingForIdentifier(context, identifier, (HashMap) params);
        }
        public void product(String identifier, Object listener) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            if (mActivated) mController.scriptProductForIdentifier(context, identifier, listener);
        }
        public void points(String identifier, Object listener) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            if (mActivated) mController.scriptPointsForIdentifier(context, identifier, listener);
        }
        public void membership(String identifier, Object listener) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            if (mActivated) mController.scriptMembershipForIdentifier(context, identifier, listener);
        }
        public PapyrusObjectView.Bridge object(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // Lookups return null once deactivated, the same result as for a missing object.
            return mActivated ? mController.scriptObjectForIdentifier(context, identifier) : null;
        }
        public Object group(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            return mActivated ? mController.scriptGroupForIdentifier(context, identifier) : null;
        }
        public StoreBaseView.Bridge view(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            return mActivated ? mController.scriptViewForIdentifier(context, identifier) : null;
        }
        public StoreCatalog.Bridge catalog(Object identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // The catalog identifier arrives untyped and is cast to String; null selects the
            // current catalog.
            return mActivated ? mController.scriptCatalogForIdentifier(context, (String) identifier) : null;
        }
        public MyBooksItemList.Bridge bookcase(Object identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            return mActivated ? mController.scriptBookcaseForIdentifier(context, (String) identifier) : null;
        }
        public Object data(String identifier, String key) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // The script's first argument is passed as the controller's key ("app", "product",
            // ...) and the second as the identifier; results are converted with toValue.
            return mActivated ? toValue(mController.scriptDataForKeyWithIdentifier(context, identifier, key)) : null;
        }
        public Object module(String identifier, Object key) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // The first argument selects the module ("packages", "jukebox" or "sound").
            return mActivated ? toValue(mController.scriptModuleForKey(context, identifier, (String) key)) : null;
        }
        public Object value(String key) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            return mActivated ? toValue(mController.scriptValueForKey(context, key)) : null;
        }
        public Object status(String key) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            return mActivated ? toValue(mController.scriptStatusForKey(context, key)) : null;
        }
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Inquire)
    //------------------------------------------------------------------------------------------------

    public void storeDidReceiveCurrentDate(MainStore store, Date date) {
    }

    /**
     * Empty store observer callbacks: this controller does not react to these date, adult,
     * membership, points, purchase, coupon, ad, restore, product, showcase, registration, query or
     * download events.
     */
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquireAdult(MainStore store, boolean adult) {
    }

    public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {
    }

    public void storeDidFailToInquireMembershipsWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) {
    }

    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {
    }

    public void storeDidFailToInquirePointsWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) {
    }

    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Purchases)
    //------------------------------------------------------------------------------------------------

    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> storeProducts, StorePoints storePoints, int errorCode) {
    }

    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct storeProduct, StorePoints storePoints, int errorCode) {
    }

    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice paymentInvoice, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken storeToken, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int errorCode) {
    }

    public void storeDidConsumePoints(MainStore store, StorePoints storePoints, PointsInvoice pointsInvoice) {
    }

    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints storePoints, int errorCode) {
    }

    public void storeDidRegisterCoupon(MainStore store, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon storeCoupon, int errorCode) {
    }

    public void storeDidExchangeCoupon(MainStore store, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon storeCoupon, int errorCode) {
    }

    public void storeDidReceiveRewardForAd(MainStore store, StoreAd storeAd, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd storeAd, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Restorations)
    //------------------------------------------------------------------------------------------------

    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToRestoreProductsWithError(MainStore store, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Updates)
    //------------------------------------------------------------------------------------------------

    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> storeProducts) {
    }

    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> storeProducts, int errorCode) {
    }

    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int errorCode) {
    }

    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Registrations)
    //------------------------------------------------------------------------------------------------

    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {
    }

    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
    }

    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {
    }

    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Requests)
    //------------------------------------------------------------------------------------------------

    public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {
    }

    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {
    }

    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String identifier) {
    }

    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {
    }

    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryPointsForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {
    }

    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> members, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryMembershipForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership member, String identifier) {
    }

    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {
    }

    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {
    }

    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {
    }

    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode) {
    }

    public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {
    }

    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Downloads)
    //------------------------------------------------------------------------------------------------

    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long size) {
    }

    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long expectedSize) {
    }

    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedSize) {
    }

    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int errorCode) {
    }

    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) {
    }

    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {
    }

    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Store File Storage Observer (Received)
    //------------------------------------------------------------------------------------------------

    public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long receivedSize) {
    }

    //------------------------------------------------------------------------------------------------
    // # My Books Storage Observer (Saves)
    //------------------------------------------------------------------------------------------------

    public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode) {
    }

    /**
     * The failure callback and the update failure below both name their third argument episode, as
     * MyBooksStorage.Delegate declares it. Both are plain Strings.
     */
    public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # My Books Storage Observer (Updates)
    //------------------------------------------------------------------------------------------------

    public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode) {
    }

    public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int errorCode) {
    }

    public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long receivedSize) {
    }

    //------------------------------------------------------------------------------------------------
    // # My Books Storage Observer (Sync, Post)
    //------------------------------------------------------------------------------------------------

    public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item) {
    }

    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int errorCode) {
    }

    public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item) {
    }

    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int errorCode) {
    }

    public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage) {
    }

    //------------------------------------------------------------------------------------------------
    // # Store View protocol Delegate
    //------------------------------------------------------------------------------------------------

    public double storeViewGetExpireTimeForTimeSource(StoreBaseView view, String timeSource) {
        // No time sources are tracked here, so expiry time and duration are both reported as 0.
        return 0;
    }

    public double storeViewGetDurationForTimeSource(StoreBaseView view, String timeSource) {
        return 0;
    }

    /**
     * Returning null means this controller creates no custom views for objects.
     */
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView view, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper) {
        return null;
    }
}
