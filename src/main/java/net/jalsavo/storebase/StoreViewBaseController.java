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
     * The parent controller is passed straight to the superclass.
     */
    public StoreViewBaseController(MainViewBaseController controller) {
        super(controller);
    }

    @Override
    protected String getXmlName() {
        // Tablets and phones load different layout files.
        if (BaseKit.isTablet()) {
            return "storeview_controller_tablet";
        } else {
            return "storeview_controller_phone";
        }
    }

    @Override
    protected void initController() {
        super.initController();

        // The container stack starts empty. Reload and update walks skip it until containers are
        // pushed.
        mContainerStack = new ArrayList<>();
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);
	    // Background music has its own player, so sound effects on mAudioPlayer do not interrupt
	    // it.
	    mBgmPlayer = new BKAudioPlayer();
        mBgmPlayer.setDelegate(this);
        mSoundEffects = new HashMap<String, Number>();

        mCatalog = getDefaultCatalog();
        mSubcatalog = getDefaultSubcatalog();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // Reads mCatalog, so getDefaultCatalog or getDefaultSubcatalog setup in initController
        // must leave a non-null catalog.
        mCatalogView.setLayout(mCatalog.getDefaultLayout());
        // In container mode the catalog view is told to avoid updating.
        mCatalogView.setAvoidsUpdating(mContainerMode);
        mCatalogView.setDelegate(this);
        // The detail size is captured once at load from the detail container's bounds.
        mDetailViewSize = mCatalogView.getDetailContainer().getBounds().size();
        // Only tablets lay out detail views again on rotation; see rotateToOrientation.
        mFlipsDetailView = BaseKit.isTablet();

        prepareCatalogView();
        trackScreenForStoreView(mCatalogView);
    }

    // -------- Views

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        getMainStore().addObserver(this);
        getMainCloud().addObserver(this);
        getBooksStorage().setDelegate(this);
        getFileStorage().setDelegate(this);

        updateCatalogView();
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        // Timers are started only when absent, so repeated appearances never stack a second timer.
        if (mExpiryTimer == null) {
            startExpiryTimer();
        }
        if (mDateTimer == null) {
            startDateTimer();
        }

        // Only resumes music that viewDidDisappear paused. Music that was never started stays
        // silent.
        if (mBgmPlayer.isPaused()) {
            mBgmPlayer.play();
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        // The delegate is cleared only if it still points here, so another controller that took it
        // over keeps it.
        if (getBooksStorage().getDelegate() == this) {
            getBooksStorage().setDelegate(null);
        }
        if (getFileStorage().getDelegate() == this) {
            getFileStorage().setDelegate(null);
        }

        getMainStore().removeObserver(this);
        getMainCloud().removeObserver(this);

        suspendObjectsOnCurrentView();

        if (mExpiryTimer != null) {
            stopExpiryTimer();
        }
        if (mDateTimer != null) {
            stopDateTimer();
        }

	    // Only playing music is paused, so viewWillAppear can tell paused music from music never
	    // started.
	    if (mBgmPlayer.isPlaying()) {
		    mBgmPlayer.pause();
	    }
    }

    // -------- Running Mode

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        // Objects on the current view resume on foreground and are suspended on background,
        // mirroring viewWillAppear and viewDidDisappear.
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
        // An absent list, or one naming neither "portrait" nor "landscape", falls back to every
        // orientation. On phones landscape is then removed. For example, ["landscape"] gives
        // landscape only on any device, while null on a phone gives all orientations minus
        // landscape.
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
        // The topmost store view is dereferenced directly, so it must never be null here.
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        // An empty "statusbar-hidden" value counts as unset and defers to the superclass. On
        // tablets a detail view's display unit is ignored here, so the view under it keeps control
        // of the status bar.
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
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        // Same tablet rule as prefersStatusBarHidden: detail views never pick the status bar style
        // on tablets.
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
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();
        // Unlike the status bar settings, this applies to detail views on tablets as well.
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
        super.rotateToOrientation(orientation);

        // Rotation can rebuild the object views, so the popup's host is looked up again from the
        // view that triggered the action. If no host remains, the popup is dismissed. mActionOwner
        // is moved to the new host's owner so later lookups use the current view.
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
	    // Runs after the popup block and reads the mActionOwner it may have just replaced. The
	    // popup and the bottom sheet share that single owner field.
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

        if (mFlipsDetailView) {
            layoutDetailViews();
        }
        // A minimized view is minimized again so the margin for the new orientation takes effect.
        // Otherwise the whole view tree is reloaded at the new size.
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

    @Override
    public void didMaximizeView() {
        super.didMaximizeView();
        reloadCatalogView();
        // Cleared after the reload so the next minimize measures margins against the freshly
        // reloaded catalog view.
        mMinimizeMarginsValid = false;
    }

    /**
     * Both orientations' margins are computed together on the first call after an invalidation.
     * They are then reused until didMaximizeView clears the flag, so a rotation while minimized
     * switches slots without asking the catalog view again.
     */
    @Override
    protected Side getMinimizeMargin() {
        if (mMinimizeMarginsValid == false) {
            mMinimizeMargins[0] = mCatalogView.getMinimizeMarginForLandscape(false);
            mMinimizeMargins[1] = mCatalogView.getMinimizeMarginForLandscape(true);
            mMinimizeMarginsValid = true;
        }
        return mMinimizeMargins[isLandscape() ? 1 : 0];
    }

    // -------- Catalog

    protected StoreCatalog getDefaultCatalog() {
        // The default catalog is the one registered under the identifier "MainApp".
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    // -------- Login

    @Override
    public boolean isLoginRequired() {
        // Login needs follow the catalog currently shown, so they change when setCatalog or
        // setSubView replaces it.
        return mCatalog.isLoginRequired();
    }

    // -------- Sub View

    @Override
    public void setSubView(String subViewId) {
        // The catalog and subcatalog come from the main view controller first. The restore calls
        // then replace them with any saved choice, and the view is prepared only after that.
        super.setSubView(subViewId);
        mCatalog = getMainViewController().getCatalogForSubView(subViewId);
        mSubcatalog = getMainViewController().getSubcatalogForSubView(subViewId);
        mVariablesForSubView = getTemplateVariablesForSubView(subViewId);

        restoreRecentCatalog();
        restoreRecentSubcatalog();
        restoreRecentCategory();
        restoreRecentLayout();

        prepareCatalogView();
        startPlayingBGM();

        trackScreenForStoreView(mCatalogView);
    }

    // -------- Catalog View

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    /**
     * Switching catalog drops both subcatalog and category. All three recent values are saved so a
     * later restore sees the same empty subcatalog and category.
     */
    public void setCatalog(StoreCatalog catalog) {
        mCatalog = catalog;
        mSubcatalog = null;
        mCategory = null;

        // The catalog view is told it disappeared before its content changes and that it appeared
        // after. Every setter below keeps this order.
        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog);
        mCatalogView.didAppear();

        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();

        trackScreenForStoreView(mCatalogView);
    }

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
     * Selecting a category clears the subcatalog but keeps the current catalog.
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
     * Changing layout leaves presented views open and saves only the layout.
     */
    public void setLayout(String layout) {
        mCatalogView.setLayout(layout);

        reloadCatalogView();
        saveRecentLayout();
    }

    public void setCatalogView(StoreCatalogBaseView storeCatalogView) {
        mCatalogView = storeCatalogView;
    }

    public StoreCatalogBaseView getCatalogView() {
        return mCatalogView;
    }

    /**
     * Each container's detail views reload before the container itself. Overlays reload next, and
     * the root catalog view reloads last. The reloadMyBooksView, reloadReadingsView,
     * reloadPurchasesView and reloadPackagesView walks below follow the same order.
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
        if (mPopupView != null) {
            mPopupView.reloadData();
        }
	    if (mBottomSheetView != null) {
		    mBottomSheetView.reloadData();
	    }
        mCatalogView.reloadData();
    }

    /**
     * Each view gets updateStatus before updateSubviews. The date, media and time refreshes run
     * after all views are updated.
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
     * Rebuilds from the catalog view's own catalog, subcatalog and category rather than the m
     * fields, and saves no recent values. Template variables are refreshed first so the rebuilt
     * views pick them up.
     */
    public void resetCatalogView() {
        dismissPresentedViews();

        mVariablesForSubView = getTemplateVariablesForSubView(getSubView());

        // The four branches choose the setter that matches which of category and subcatalog are
        // present. A null subcatalog uses the shorter overload.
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

    protected StoreCatalogBaseView mCatalogView;
    protected DisplayUnit mCategory;
    protected StoreCatalog mCatalog;
    protected String mSubcatalog;
    protected HashMap<String, String> mVariablesForSubView;
    protected RunBlock mHandlerForDisplayUnit;
    protected PapyrusActionDispatcher mActionDispatcher;
    protected StoreObjectView mActionOwner;
    protected PapyrusActionPrompt mActionPrompt;
    protected String mActionWhenDone;
    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;
    protected BKAudioPlayer mBgmPlayer;
    protected BKBottomSheetDialog mBottomSheetDialog;
    protected StoreBottomSheetBaseView mBottomSheetView;
    protected boolean mContainerMode;
    protected ArrayList<StoreContainerView> mContainerStack;
    protected Timer mDateTimer;
    protected Size mDetailViewSize;
    protected boolean mDownloadingCatalog;
    protected Timer mExpiryTimer;
    protected boolean mFlipsDetailView;
    protected String mFormWhenDone;
    protected RunBlock mHandlerForReview;
    protected boolean mMinimizeMarginsValid;
    protected PapyrusActionParams mParamsForSubmitting;
    protected HashMap<String, Object> mParamsWhenDone;
    protected boolean mPlayingBGM;
    protected StorePopupBaseView mPopupView;
    protected boolean mPresentingGuidePopup;
    protected StoreBaseView mScriptOwner;
    protected String mScriptWhenDone;
    protected HashMap<String, Number> mSoundEffects;
    protected boolean mSubmittingToCloud;
    protected boolean mSubmittingToURL;
    // Cached minimize margins: index 0 for portrait, 1 for landscape
    protected Side[] mMinimizeMargins = new Side[2];
}
