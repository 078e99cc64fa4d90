/*
 * Base controller for one screen, called a sub view, that a MainViewBaseController hosts. Nearly
 * every service, query, presentation and login prompt is reached through mMainViewController. The
 * lifecycle methods track whether this screen is current and whether its orientation or sub view
 * name has changed, and rotateToOrientation runs only from viewWillAppear or from a layout pass
 * while the screen is current. Minimize, maximize and the navibar and toolbar show/hide methods
 * move frames with BKAnimator, and scroll callbacks hide the toolbar automatically. Most SBML and
 * scroll delegate methods are empty defaults; a few forward to this class or to the main
 * controller.
 */
package net.jalsavo.storebase;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.PapyrusTabBarView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKSimpleViewController;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSNotification;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * SBML views and scroll views call back into this class as their delegate. Subclasses override
 * only the hooks they need, because most defaults here are empty or return null or false.
 */
public class SubViewController extends BKSimpleViewController implements
    PapyrusSbmlView.Delegate,
    UIScrollView.Delegate
{
    /**
     * Unknown has ordinal 0, Portrait 1 and Landscape 2. The mask constants below and
     * supportsOrientation use these ordinals, so inserting or reordering values shifts every bit.
     */
    public enum SubViewOrientation {
        Unknown,
        Portrait,
        Landscape
    }

    /**
     * With a zero mask, supportsOrientation returns false for every value and
     * getPreferredOrientation falls back to Portrait.
     */
    public final static int SubViewOrientationMaskNone = 0;
    /**
     * Shifting 1 left by the ordinal gives Portrait 0x02 and Landscape 0x04, so
     * SubViewOrientationMaskAll is 0x06. Unknown would map to 0x01, which no mask here includes,
     * so supportsOrientation(Unknown) is false with the default mask.
     */
    public final static int SubViewOrientationMaskPortrait = 0x01 << SubViewOrientation.Portrait.ordinal();
    public final static int SubViewOrientationMaskLandscape = 0x01 << SubViewOrientation.Landscape.ordinal();
    public final static int SubViewOrientationMaskAll = (SubViewOrientationMaskPortrait | SubViewOrientationMaskLandscape);

    /**
     * Owner of this screen. Nearly every getter, query and presentation below calls through it, so
     * it must be set before any of them run, including inside initController from the constructor.
     */
    private MainViewBaseController mMainViewController;
    /**
     * Name of the sub view this controller shows. While it is null, the status bar, idle timer,
     * screen capture and audio preferences return fixed defaults instead of asking the main
     * controller.
     */
    private String mSubView;
    /**
     * Orientation requested through setOrientation. It is compared with mLastOrientation to decide
     * when rotateToOrientation must run, and viewDidLoad resets it to Unknown.
     */
    private SubViewOrientation mOrientation;
    private String mNavibarTitle;
    private boolean mPopupMode;
    private boolean mFloating;
    /**
     * When this is true, shouldAutorotate returns false. lockRotation and unlockRotation set it
     * and then ask the main controller to reconfigure orientation.
     */
    protected boolean mLockRotation;
    private boolean mAutoHidesToolbar;
    /**
     * minimizeView sets this and maximizeView clears it as soon as they are called, before their
     * animations end. Its value on entry decides whether the did-minimize or did-maximize notice
     * is sent.
     */
    protected boolean mViewMinimized;
    /**
     * True from viewWillAppear until viewDidDisappear. While it is false, handleOrientation does
     * nothing, and orientation changes wait for the next viewWillAppear.
     */
    protected boolean mIsCurrentSubView;
    /**
     * Forces the next viewWillAppear to call rotateToOrientation even when the orientation is
     * unchanged. setSubView and setNeedsReloading set it; viewWillAppear clears it.
     */
    protected boolean mNeedsReloading;

    /**
     * Pending flag for scheduleViewWillAppear. cancelViewWillAppear clears it, so the queued
     * layout callback then skips viewWillAppear.
     */
    protected boolean mNeedsViewWillAppear;

    // Navibar
    protected SubViewNavibarView mNavibarView;

    // Toolbar
    protected UIView mToolbarView;

    // Orientation
    protected SubViewOrientation mLastOrientation;

    // Auto hiding behavior
    protected int mLastScrollOffsetY;
    /**
     * Direction of the last scroll step that scrollViewDidScroll counted. It is false after
     * content was pushed up past the threshold, and true after it was pulled down or before any
     * counted scroll. The toolbar is shown again only after this has been false.
     */
    protected boolean mScrollsToForward;

    // Content view
    protected UIView mContentView;

    // Operation queue
    protected NSOperationQueue mOperationQueue;

    // Minimizing behavior
    protected int mLastAutoresizingMask;

    /**
     * This method is static, so calling it through this class returns SubViewController.class even
     * when a subclass instance is in use. A subclass's own version applies only to calls made
     * through that subclass's name.
     */
    public static Class getSubViewClass() {
        return net.jalsavo.storebase.SubViewController.class;
    }

    public SubViewController(MainViewBaseController mainViewController)
    {
        // Stored first so that the getters and forwarding methods already work inside
        // initController.
        mMainViewController = mainViewController;

        // Created before initController so that overrides can already queue work through
        // addOperation.
        mOperationQueue = new NSOperationQueue();

        // Runs from the constructor, so a subclass override executes before that subclass's own
        // field initializers and constructor body.
        initController();
    }

    // Implementation
    @Override
    protected void viewDidLoad()
    {
        super.viewDidLoad();

        // Both orientations are reset to Unknown. A later setOrientation to Portrait or Landscape
        // therefore differs from mLastOrientation and triggers rotateToOrientation on the next
        // appearance.
        mOrientation = SubViewOrientation.Unknown;
        mLastOrientation = SubViewOrientation.Unknown;
        // Zero means no autoresizing mask has been saved yet; minimizeView reads the view's mask
        // only while this is zero.
        mLastAutoresizingMask = 0;
        mLastScrollOffsetY = 0;
        // Scroll tracking starts at offset 0 in the backward state, so the toolbar is not shown
        // again until a forward scroll has hidden it.
        mScrollsToForward = true;
    }

    /**
     * Each layout pass gives handleOrientation a chance to apply an orientation that was set while
     * this screen is current.
     */
    @Override
    protected void viewDidLayoutSubviews()
    {
        super.viewDidLayoutSubviews();

        this.handleOrientation();
    }

    /**
     * Applies an orientation change only for the current sub view. mLastOrientation also stays
     * untouched while the screen is not current, so viewWillAppear still sees the difference
     * later. Example: if Portrait becomes Landscape while hidden, nothing happens here, and the
     * next viewWillAppear rotates.
     */
    public void handleOrientation()
    {
        if (mIsCurrentSubView)
        {
            if (mOrientation != mLastOrientation)
            {
                // 가로-세로 방향정보가 바뀌었다면.
                this.rotateToOrientation(mOrientation);
            }

            // Recorded after the rotation call, so repeated layout passes with the same
            // orientation do not rotate again.
            mLastOrientation = mOrientation;
        }
    }

    /**
     * Reads mLockRotation, which lockRotation and unlockRotation change before asking the main
     * controller to reconfigure.
     */
    public boolean shouldAutorotate()
    {
        return !mLockRotation;
    }

    public boolean supportsOrientation(SubViewOrientation orientation)
    {
        int supportedOrientations = getSupportedOrientations();
        // Tests the bit at the orientation's ordinal against getSupportedOrientations, so a
        // subclass that narrows the mask changes this answer. Example: with mask 0x02, Landscape
        // tests 0x04 and the result is false.
        return (supportedOrientations & (0x01 << orientation.ordinal())) != 0;
    }

    /**
     * Portrait is returned whenever it is supported. Landscape is chosen only when Portrait is
     * unsupported and Landscape is supported. If neither bit is set, Portrait is still returned.
     */
    public SubViewOrientation getPreferredOrientation()
    {
        SubViewOrientation orientation = SubViewOrientation.Portrait;
        if (!this.supportsOrientation(orientation))
        {
            if (this.supportsOrientation(SubViewOrientation.Landscape))
                orientation = SubViewOrientation.Landscape;
        }
        return orientation;
    }

    /**
     * The default allows both orientations; subclasses narrow it by returning another mask built
     * from the constants above.
     */
    public int getSupportedOrientations()
    {
        return SubViewOrientationMaskAll;
    }

    /**
     * Each update method asks the main controller to re-evaluate a setting. Each paired prefers or
     * getPreferred method answers from the main controller's per-sub-view lookup, keyed by
     * mSubView.
     */
    public void updateStatusBarAppearance()
    {
        mMainViewController.updateStatusBarAppearance();
    }

    public boolean prefersStatusBarHidden()
    {
        // Without a sub view name there is nothing to look up, so each of these preferences falls
        // back to off, to the default style or to no audio session type.
        if (mSubView != null)
            return mMainViewController.isStatusBarHiddenForSubView(mSubView);
        return false;
    }

    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle()
    {
        if (mSubView != null)
            return mMainViewController.getStatusBarStyleForSubView(mSubView);
        return UIApplication.UIStatusBarStyle.Default;
    }

    public void updateIdleTimerStatus()
    {
        mMainViewController.updateIdleTimerStatus();
    }

    public boolean prefersIdleTimerDisabled()
    {
        if (mSubView != null)
            return mMainViewController.isIdleTimerDisabledForSubView(mSubView);
        return false;
    }

    public void updateScreenCaptureStatus()
    {
        mMainViewController.updateScreenCaptureStatus();
    }

    public boolean prefersScreenCaptureDisabled()
    {
        if (mSubView != null)
            return mMainViewController.isScreenCaptureDisabledForSubView(mSubView);
        return false;
    }

    public void updateAudioSessionType()
    {
        mMainViewController.updateAudioSessionType();
    }

    public BKAudioSession.BKAudioSessionType getPreferredAudioSessionType()
    {
        if (mSubView != null)
            return mMainViewController.getAudioSessionTypeForSubView(mSubView);
        return BKAudioSession.BKAudioSessionType.None;
    }

    /**
     * Rotates when the orientation changed while the screen was hidden, or when setSubView or
     * setNeedsReloading asked for a reload. The flags change only after the rotation, so inside
     * rotateToOrientation isCurrentSubView still returns its value from before this appearance.
     */
    public void viewWillAppear()
    {
        if (mOrientation != mLastOrientation || mNeedsReloading)
        {
            // 가로-세로 배치형태가 바뀌었다면 새로운 방향에 대해 레이아웃을 재구성해야 합니다.
            this.rotateToOrientation(mOrientation);
        }
        mLastOrientation = mOrientation;

        mIsCurrentSubView = true;
        mNeedsReloading = false;
    }

    /**
     * Clears only the current flag. Orientation and reload state are kept for the next
     * viewWillAppear.
     */
    public void viewDidDisappear()
    {
        mIsCurrentSubView = false;
    }

    public void scheduleViewWillAppear()
    {
        mNeedsViewWillAppear = true;
        // Defers viewWillAppear to a global layout callback from the base controller. The flag is
        // checked inside the callback, so a cancelViewWillAppear in between suppresses it. If
        // several callbacks are queued, only the first to run calls viewWillAppear, because it
        // clears the flag.
        this.runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object result)
            {
                if (mNeedsViewWillAppear)
                    viewWillAppear();
                // Cleared whether or not viewWillAppear ran.
                mNeedsViewWillAppear = false;
            }
        });
    }

    public void cancelViewWillAppear()
    {
        mNeedsViewWillAppear = false;
    }

    /**
     * Replaces the owner. Every forwarding method reads the field on each call, so they all follow
     * the new controller at once.
     */
    public void setMainViewController(MainViewBaseController mainViewController) {
        mMainViewController = mainViewController;
    }

    public MainViewBaseController getMainViewController() {
        return mMainViewController;
    }

    /**
     * Each accessor in this run forwards to the main controller on every call; nothing is cached
     * in this class.
     */
    public PapyrusPackage getAppPackage() {
        return mMainViewController.getAppPackage();
    }

    public MainStore getMainStore() {
        return mMainViewController.getMainStore();
    }

    public MainCloud getMainCloud() {
        return mMainViewController.getMainCloud();
    }

    public MainTracker getMainTracker() {
        return mMainViewController.getMainTracker();
    }

    public MainAnalytics getMainAnalytics() {
        return mMainViewController.getMainAnalytics();
    }

    public ArticleStore getArticleStore() {
        return mMainViewController.getArticleStore();
    }

    public PackageStorage getPackageStorage() {
        return mMainViewController.getPackageStorage();
    }

    public MyBooksStorage getBooksStorage() {
        return mMainViewController.getBooksStorage();
    }

    public StoreFileStorage getFileStorage() {
        return mMainViewController.getFileStorage();
    }

    public BookcaseStorage getBookcaseStorage() {
        return mMainViewController.getBookcaseStorage();
    }

    public WorkManager getWorkManager() {
        return mMainViewController.getWorkManager();
    }

    public RightsManager getRightsManager() {
        return mMainViewController.getRightsManager();
    }

    public RecentBookList getRecentBooks() {
        return mMainViewController.getRecentBooks();
    }

    public ReadingNoteList getReadingNotes() {
        return mMainViewController.getReadingNotes();
    }

    public ReadingHistory getReadingHistory() {
        return mMainViewController.getReadingHistory();
    }

    public ReadingSeries getReadingSeries() {
        return mMainViewController.getReadingSeries();
    }

    public PlaylistStorage getPlaylistStorage() {
        return mMainViewController.getPlaylistStorage();
    }

    public WishList getWishList() {
        return mMainViewController.getWishList();
    }

    public BKScriptRuntime getScriptRuntime() {
        return mMainViewController.getScriptRuntime();
    }

    public BKWebProcessPool getWebProcessPool() {
        return mMainViewController.getWebProcessPool();
    }

    public AppSettings getAppSettings()
    {
        return mMainViewController.getAppSettings();
    }

    public UserSettings getUserSettings()
    {
        return mMainViewController.getUserSettings();
    }

    public SharedPreferences getUserDefaults()
    {
        return mMainViewController.getUserDefaults();
    }

    /**
     * The ID comes from the main controller's getIdentifier.
     */
    public String getAppID()
    {
        return mMainViewController.getIdentifier();
    }

    public String getSubView()
    {
        return mSubView;
    }

    /**
     * Returns the navibar title that setSubView looked up, not the sub view name.
     */
    public String getSubViewTitle()
    {
        return mNavibarTitle;
    }

    public SubViewOrientation getOrientation()
    {
        return mOrientation;
    }

    public void setStatusBarHidden(boolean hidden, boolean animated)
    {
        mMainViewController.setStatusBarHidden(hidden, animated);
    }

    public boolean isStatusBarHidden()
    {
        return mMainViewController.isStatusBarHidden();
    }

    /**
     * scrollViewDidScroll hides and shows the toolbar only while this is true.
     */
    public void setAutoHidesToolbar(boolean autoHidesToolbar)
    {
        mAutoHidesToolbar = autoHidesToolbar;
    }

    public boolean autoHidesToolbar()
    {
        return mAutoHidesToolbar;
    }

    public void setPopupMode(boolean popupMode)
    {
        mPopupMode = popupMode;

        // The navibar gets the mode only if it exists at this moment; a navibar created later does
        // not receive it from this call.
        if (mNavibarView != null) mNavibarView.setPopupMode(popupMode);
    }

    public boolean isPopupMode()
    {
        return mPopupMode;
    }

    public void setFloating(boolean floating)
    {
        mFloating = floating;
    }

    public boolean isFloating()
    {
        return mFloating;
    }

    public void setSubView(String subView)
    {
        // The title is looked up before any field changes. mNeedsReloading then makes the next
        // viewWillAppear call rotateToOrientation even if the orientation is unchanged.
        String navibarTitle = mMainViewController.getNavibarTitleForSubView(subView);

        mSubView = subView;
        mNavibarTitle = navibarTitle;
        mNeedsReloading = true;
    }

    /**
     * Only stores the value. The rotation happens on the next layout pass if this screen is
     * current, otherwise on the next viewWillAppear.
     */
    public void setOrientation(SubViewOrientation orientation)
    {
        mOrientation = orientation;
    }

    public boolean isCurrentSubView()
    {
        return mIsCurrentSubView;
    }

    public void setNeedsReloading()
    {
        mNeedsReloading = true;
    }

    //
    // Minimizing & maximizing content view
    //

    public void minimizeView()
    {
        // Read before mViewMinimized is set, so didMinimizeView runs only when the view was not
        // already minimized. A second call animates again but sends no second notice.
        boolean beingMinimize = !mViewMinimized;

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                Side side = getMinimizeMargin();
                float x = side.left;
                // The frame ends side.bottom above the root's bottom edge and is 70dp minus
                // side.top tall: y + height = H - (70dp + bottom - top) + 70dp - top = H - bottom.
                // Example: a 1080x1920 root, 70dp = 210px, and margins of left 10, right 10, top
                // 5, bottom 20 give x 10, y 1695, width 1060, height 205.
                float y = getRootView().getBounds().height - (DisplayUtils.DP2PX(70.0F) + (side.bottom - side.top));
                float width = getRootView().getBounds().width - (side.left + side.right);
                float height = DisplayUtils.DP2PX(70.0F) - side.top;
                UIView.setFrame(getView(), new Rect(x, y, width, height));
            }
        }, new RunBlock()
        {
            @Override
            public void run(Object result)
            {
                if (beingMinimize)
                    didMinimizeView();
            }
        });

        // Saves the mask only while none is stored, so after a minimize and maximize cycle the
        // first saved mask is kept. A view whose mask is 0 is read again on every call.
        if (mLastAutoresizingMask == 0)
            mLastAutoresizingMask = UIView.getAutoresizingMask(getView());

        // Switches to UIViewAutoresizingFixedBottom while the view is minimized; maximizeView puts
        // the saved mask back.
        UIView.setAutoresizingMask(getView(), UIView.UIViewAutoresizingFixedBottom);
        mViewMinimized = true;
    }

    public void maximizeView()
    {
        // The notice is sent only if the view was minimized on entry. The saved mask is restored
        // before the frame animates back to the root's full bounds at the origin.
        boolean beingMaximize = mViewMinimized;

        UIView.setAutoresizingMask(this.getView(), mLastAutoresizingMask);

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float x = 0;
                float y = 0;
                float width = getRootView().getBounds().width;
                float height = getRootView().getBounds().height;
                UIView.setFrame(getView(), new Rect(x, y, width, height));
            }
        }, new RunBlock()
        {
            @Override
            public void run(Object result)
            {
                if (beingMaximize)
                    didMaximizeView();
            }
        });

        // Cleared at once, before the animation's completion block runs.
        mViewMinimized = false;
    }

    public boolean isViewMinimized()
    {
        return mViewMinimized;
    }

    /**
     * Called from the minimize animation's completion block, not when minimizeView returns.
     */
    public void didMinimizeView()
    {
        mMainViewController.didMinimizeViewForSubViewController(this);
    }

    public void didMaximizeView()
    {
        mMainViewController.didMaximizeViewForSubViewController(this);
    }

    protected Side getMinimizeMargin()
    {
        // Zero margins make the minimized frame span the root's full width, with its bottom on the
        // root's bottom edge and a height of exactly 70dp.
        return new Side(0, 0, 0, 0);
    }

    /**
     * Assumes mNavibarView is set, because nothing here checks for null. The navibar goes through
     * didDisappear, is rebound to mSubView with getNavibarType, goes through didAppear, and gets
     * its title after the rebinding.
     */
    protected void reloadNavibar()
    {
        mNavibarView.didDisappear();

        mNavibarView.setSubView(mSubView, this.getNavibarType());
        mNavibarView.didAppear();

        mNavibarView.setTitle(mNavibarTitle);
    }

    protected void updateNavibar()
    {
        // Also requires mNavibarView; the status is refreshed before the subviews.
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();
    }

    public boolean isLandscape() {
        return (mOrientation == SubViewOrientation.Landscape);
    }

    public void lockRotation() {
        // The flag changes before configureOrientation is called, so shouldAutorotate already
        // returns the new answer during that call.
        mLockRotation = true;
        mMainViewController.configureOrientation();
    }

    public void unlockRotation() {
        mLockRotation = false;
        mMainViewController.configureOrientation();
    }

    public HashMap<String, String> getEnvironment()
    {
        HashMap<String, String> environment = new HashMap<String, String>();
        // Only Landscape yields "landscape"; Portrait and Unknown both give "portrait". The map is
        // new on each call, so a subclass can add keys to it.
        environment.put("ORIENTATION", isLandscape() ? "landscape" : "portrait");
        return environment;
    }

    public boolean isLoginRequired()
    {
        return false;
    }

    public void queryProductForIdentifier(String identifier, boolean noCache, RunBlock completionHandler)
    {
        // Each query in this run passes its arguments and completion handler straight to the main
        // controller, so whatever result reaches the handler comes from there.
        mMainViewController.queryProductForIdentifier(identifier, noCache, completionHandler);
    }

    public void queryProductListForIdentifiers(ArrayList<String> identifiers, boolean noCache, RunBlock completionHandler)
    {
        mMainViewController.queryProductListForIdentifiers(identifiers, noCache, completionHandler);
    }

    public void querySeriesForIdentifier(String identifier, boolean noCache, RunBlock completionHandler)
    {
        mMainViewController.querySeriesForIdentifier(identifier, noCache, completionHandler);
    }

    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, boolean noCache, RunBlock completionHandler)
    {
        mMainViewController.querySeriesListForIdentifiers(identifiers, noCache, completionHandler);
    }

    public void queryItemForIdentifier(String identifier, boolean noCache, RunBlock completionHandler)
    {
        mMainViewController.queryItemForIdentifier(identifier, noCache, completionHandler);
    }

    public void queryItemListForIdentifiers(ArrayList<String> identifiers, boolean noCache, RunBlock completionHandler)
    {
        mMainViewController.queryItemListForIdentifiers(identifiers, noCache, completionHandler);
    }

    public void queryMembershipForIdentifier(String identifier, RunBlock completionHandler) {
        mMainViewController.queryMembershipForIdentifier(identifier, completionHandler);
    }

    public void queryPointsForIdentifier(String identifier, RunBlock completionHandler) {
        mMainViewController.queryPointsForIdentifier(identifier, completionHandler);
    }

    public void queryEventForIdentifier(String identifier, RunBlock completionHandler) {
        mMainViewController.queryEventForIdentifier(identifier, completionHandler);
    }

    public void queryProductListForPurchases(RunBlock completionHandler)
    {
        mMainViewController.queryProductListForPurchases(completionHandler);
    }

    public void queryItemListForProductInvoicesWithHandler(ArrayList<ProductInvoice> productInvoices, RunBlock completionHandler)
    {
        mMainViewController.queryItemListForProductInvoicesWithHandler(productInvoices, completionHandler);
    }

    public void queryItemListForProducts(ArrayList<StoreProduct> products, RunBlock completionHandler)
    {
        mMainViewController.queryItemListForProducts(products, completionHandler);
    }

    public void querySeriesListForItems(ArrayList<StoreItem> items, RunBlock completionHandler)
    {
        mMainViewController.querySeriesListForItems(items, completionHandler);
    }

    public void presentPopupViewController(SubViewController subViewController) {
        // Popup, book, article, web and URL presentations in this run are all carried out by the
        // main controller.
        mMainViewController.presentPopupViewController(subViewController);
    }

    public void dismissPopupViewController()
    {
        mMainViewController.dismissPopupViewController();
    }

    protected void presentBookViewControllerForEpisode(PapyrusBook book, String episodeIdentifier, long startOffset, boolean isNewBook) {
        mMainViewController.presentBookViewControllerForEpisode(book, episodeIdentifier, startOffset, isNewBook);
    }

    protected void presentBookViewController(PapyrusBook book, String identifier) {
        // Calls the two-argument presentBookViewControllerForEpisode, with identifier as the
        // episode.
        mMainViewController.presentBookViewControllerForEpisode(book, identifier);
    }

    protected void presentArticleViewController(PapyrusArticle article) {
        mMainViewController.presentArticleViewController(article);
    }

    protected void presentWebViewController(Uri url) {
        mMainViewController.presentWebViewController(url);
    }

    public void openURLWithTarget(Uri url, String target)
    {
        mMainViewController.openURLWithTarget(url, target);
    }

    //
    // Minimum requirements
    //

    public ArrayList<String> getRequiredMemberships()
    {
        // Returns null unless overridden, so callers get no list rather than an empty one.
        return null;
    }

    public void alertToLogin()
    {
        mMainViewController.alertToLogin();
    }

    public void promptToLogin()
    {
        mMainViewController.promptToLogin();
    }

    public void promptToLoginWithMessage(String message)
    {
        mMainViewController.promptToLoginWithMessage(message);
    }

    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        return mMainViewController.getMediaRelayServerForBasePath(basePath);
    }

    //
    // Misc
    //

    public void shareURL(Uri url)
    {
        mMainViewController.shareURL(url);
    }

    public void shareText(String text)
    {
        mMainViewController.shareText(text);
    }

    public void freezeWithMessage(String message)
    {
        mMainViewController.freezeWithMessage(message);
    }

    public void unfreeze()
    {
        mMainViewController.unfreeze();
    }

    public void addOperation(Runnable operation)
    {
        // Work goes on this controller's own NSOperationQueue. sbmlViewAddOperation also sends
        // SBML work here.
        mOperationQueue.addOperation(operation);
    }

    @Override
    public UIView getRootView()
    {
        // Returns the main controller's root view, so minimize and maximize geometry is measured
        // against it rather than this controller's own view.
        return mMainViewController.getRootView();
    }

    //
    // Navibar
    //

    public void showNavibarAnimated(boolean animated)
    {
        if (mNavibarView != null) {
            // Keeps the current x and size and moves only y, to 0. The values are read before
            // animating, so the animation targets the frame as it was at call time.
            final float x = mNavibarView.getFrame().x;
            final float width = mNavibarView.getBounds().width;
            final float height = mNavibarView.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mNavibarView.setFrame(new Rect(x, 0, width, height));
                    }
                });
            }
            else {
                mNavibarView.setFrame(new Rect(x, 0, width, height));
            }
        }
    }

    public void hideNavibarAnimated(boolean animated)
    {
        if (mNavibarView != null) {
            final float x = mNavibarView.getFrame().x;
            // A negative height places the whole bar just above the top edge; for example, a 168px
            // bar moves to y -168.
            final float y = -mNavibarView.getBounds().height;
            final float width = mNavibarView.getBounds().width;
            final float height = mNavibarView.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mNavibarView.setFrame(new Rect(x, y, width, height));
                    }
                });
            }
            else {
                mNavibarView.setFrame(new Rect(x, y, width, height));
            }
        }
    }

    public boolean isNavibarVisible()
    {
        return (mNavibarView != null && mNavibarView.isVisible());
    }

    public void showToolbarAnimated(boolean animated)
    {
        if (mToolbarView != null) {
            final float x = UIView.getFrame(mToolbarView).x;
            // Puts the toolbar's bottom on the controller view's bottom edge; for example, a
            // 1700px view and a 150px toolbar give y 1550.
            final float y = UIView.getBounds(getView()).height - UIView.getBounds(mToolbarView).height;
            final float width = UIView.getBounds(mToolbarView).width;
            final float height = UIView.getBounds(mToolbarView).height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        UIView.setFrame(mToolbarView, new Rect(x, y, width, height));
                    }
                });
            }
            else {
                UIView.setFrame(mToolbarView, new Rect(x, y, width, height));
            }
        }
    }

    public void hideToolbarAnimated(boolean animated)
    {
        if (mToolbarView != null) {
            final float x = UIView.getFrame(mToolbarView).x;
            // A y equal to the view's height moves the toolbar to just below the bottom edge.
            final float y = UIView.getBounds(getView()).height;
            final float width = UIView.getBounds(mToolbarView).width;
            final float height = UIView.getBounds(mToolbarView).height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        UIView.setFrame(mToolbarView, new Rect(x, y, width, height));
                    }
                });
            }
            else {
                UIView.setFrame(mToolbarView, new Rect(x, y, width, height));
            }
        }
    }

    public boolean isToolbarVisible()
    {
        return (mToolbarView != null && UIView.isVisible(mToolbarView));
    }

    //
    // Override points
    //

    public void keyboardWillShow(NSNotification notification)
    {
        // Nothing to do
    }

    public void keyboardWillHide(NSNotification notification)
    {
        // Nothing to do
    }

    /**
     * Called from handleOrientation and viewWillAppear only when a rotation is due. The base
     * version does nothing, so subclasses rebuild their layout here.
     */
    public void rotateToOrientation(SubViewOrientation orientation)
    {
        // Nothing to do
    }

    /**
     * Runs from the constructor after mMainViewController and mOperationQueue are set.
     */
    protected void initController()
    {
        // Nothing to do
    }

    protected String getNavibarType()
    {
        // reloadNavibar passes this value to the navibar's setSubView, so null is used unless a
        // subclass names a type.
        return null;
    }

    protected boolean handleBackPressed(boolean animated)
    {
        // Returning false reports the back press as not handled.
        return false;
    }

    /**
     * @param keyCode - A key code that represents the button that was pressed, see {@link android.view.KeyEvent} for valid key codes.
     * @param event - The KeyEvent object that defines the originating key action.
     * @return {@code true} if this event was consumed. {@code false} otherwise.
     */
    protected boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }

    /**
     * @param keyCode - A key code that represents the button that was pressed, see {@link android.view.KeyEvent} for valid key codes.
     * @param event - The KeyEvent object that defines the originating key action.
     * @return {@code true} if this event was consumed. {@code false} otherwise.
     */
    protected boolean handleKeyUp(int keyCode, KeyEvent event)
    {
        return false;
    }

    public void disappearSubviews()
    {
        // Nothing to do
    }

    public void dismissPresentedViews()
    {
    }

    public UIImage getScreenshot()
    {
        // Returns null unless a subclass supplies an image.
        return null;
    }

    //
    // Event listeners
    //

    /**
     * sbmlViewDidRequestToPerformScript
     * */
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String userData)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidRequestToPerformScript
     * */
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> params)
    {
        // Nothing to do
    }

    /**
     * getEnvironmentForSbmlView
     * */

    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView)
    {
        // default
        return null;
    }

    /**
     * getFontLoaderForSbmlView
     * */
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView)
    {
        // default
        return null;
    }

    /**
     * getInputHandlerForSbmlView
     * */
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView)
    {
        // default
        return null;
    }

    /**
     * needsBackgroundLoadingForSbmlView
     * */
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView)
    {
        // default
        return false;
    }

    /**
     * getResourceLoaderForSbmlView
     * */
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView)
    {
        // default
        return null;
    }

    /**
     * getScriptContextForSbmlView
     * */
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView)
    {
        // default
        return null;
    }

    /**
     * getTabBarItemsForSbmlView
     * */
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView)
    {
        // default
        return null;
    }

    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView)
    {
        // default
        return null;
    }

    /**
     * getRootViewControllerForSbmlView
     * */
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView)
    {
        // Gives the SBML view the main controller, not this controller, as its root view
        // controller.
        return mMainViewController;
    }

    /**
     * sbmlViewIsInLandscape
     * */
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView)
    {
        // Answers from mOrientation, so Unknown counts as portrait.
        return this.isLandscape();
    }

    /**
     * sbmlViewAddOperation
     * */
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation)
    {
        // SBML work joins this controller's operation queue.
        this.addOperation(operation);
    }

    /**
     * sbmlViewCreateViewForObject
     * */
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper)
    {
        // default
        return null;
    }

    /**
     * sbmlViewDidRequestToBringObjectViewToTopmost
     * */
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidRequestToFreezeWithMessage
     * */
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message)
    {
        // Freeze and unfreeze requests from SBML views go through this class to the main
        // controller.
        this.freezeWithMessage(message);
    }

    /**
     * sbmlViewDidRequestToRequestToUnfreeze
     * */
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView)
    {
        this.unfreeze();
    }

    /**
     * sbmlViewDidRequestToRestoreStateForObjectView
     * */
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidRequestToSaveStateForObjectView
     * */
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidChangeStateForControl
     * */
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject focusItem)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidAnswerForObjects
     * */
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objectList, boolean isCorrect)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidFailToPairForObjects
     * */
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objectList)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidFinishLoading
     * */
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidFireAction
     * */
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams actionParams)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidPairForObjects
     * */
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objectList)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidPressButton
     * */
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject objectItem)
    {
        // A missing "action" property gives null, and then nothing is dispatched.
        String action = button.valueForProperty("action", null);
        // The params wrap the button's own object, not objectItem, and are built even when no
        // action follows.
        PapyrusObjectActionParams actionParams = new PapyrusObjectActionParams(button.getObject());

        // Handled by the main controller, with null as the third argument and this controller as
        // the last.
        if (action != null)
            mMainViewController.performActionWithParams(action, actionParams, null, this);
    }

    /**
     * sbmlViewDidPressCheckBox
     * */
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objectList)
    {
        // Same flow as the button handler: the check box's "action" property and params from its
        // own object; objectList is not used.
        String action = checkBox.valueForProperty("action", null);
        PapyrusObjectActionParams actionParams = new PapyrusObjectActionParams(checkBox.getObject());

        if (action != null)
            mMainViewController.performActionWithParams(action, actionParams, null, this);
    }

    /**
     * sbmlViewDidRestoreContentInObjectView
     * */
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        // Nothing to do
    }

    /**
     * sbmlViewWillMaximizeContentInObjectView
     * */
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView)
    {
        // Nothing to do
    }

    /**
     * sbmlViewDidSelectItemForTabBarViewWithIdentifier
     * */
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier)
    {
        // Nothing to do
    }

    /**
     * sbmlViewGetInputMarkForIdentifier
     * */
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier)
    {
        // default
        return null;
    }

    /**
     * sbmlViewGetInputMarkForObject
     * */
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject objectItem)
    {
        // default
        return null;
    }

    /**
     * sbmlViewGetMediaRelayServerForBasePath
     * */
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath)
    {
        // default
        return null;
    }

    /**
     * sbmlViewGetObjectViewForIdentifier
     * */
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier)
    {
        // default
        return null;
    }

    /**
     * sbmlViewGetObjectViewsForGroup
     * */
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group)
    {
        // default
        return null;
    }

    /**
     * sbmlViewGetObjectViewsForOwner
     * */
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner)
    {
        // default
        return null;
    }

    /**
     * sbmlViewGetSoundWithURL
     * */
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri uri)
    {
        // default
        return null;
    }

    /**
     * sbmlViewPlaySound
     * */
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number sound)
    {
        // Nothing to do
    }

    //
    // Event listeners
    //

    public void scrollViewDidScroll(UIScrollViewBase scrollView)
    {
        // Auto-hiding
        if (mAutoHidesToolbar) {

            // Worked case: going from last 0 to now 25 gives a difference of 25, above 20, at a
            // positive offset, so the forward branch hides the toolbar. A later move from 25 back
            // to 0 does nothing, because offset 0 fails the > 0 test.
            int currentScrollOffsetY = scrollView.getScrollY();

            // Moves of 20 or less leave mLastScrollOffsetY unchanged, so small steps add up until
            // the distance from the last recorded point exceeds 20. Example: 100, then 110, then
            // 121 triggers at 121.
            if (Math.abs(mLastScrollOffsetY - currentScrollOffsetY) > 20 && currentScrollOffsetY > 0) {
                // 스크롤 오프셋이 마지막 위치로부터 20픽셀 이상 움직였을때만 반응(제스처 필요량).

                if (mLastScrollOffsetY < currentScrollOffsetY) {
                    // 컨텐츠를 위로 밀어올렸다면 포워드 스크롤입니다.
                    if (this.isToolbarVisible())
                        this.hideToolbarAnimated(true);
                    // False marks that forward scrolling has happened, and only then does the
                    // backward branch show the toolbar.
                    mScrollsToForward = false;
                }
                else if (mLastScrollOffsetY > currentScrollOffsetY) {
                    // 컨텐츠를 아래로 당겼다면 백워드 스크롤입니다.
                    if (!mScrollsToForward && !this.isToolbarVisible())
                        this.showToolbarAnimated(true);
                    // Set even when the toolbar was not shown, so further backward steps show
                    // nothing until another forward step.
                    mScrollsToForward = true;
                }

                // Updated only for moves that passed the threshold, which is what makes the
                // 20-pixel check cumulative.
                mLastScrollOffsetY = currentScrollOffsetY;
            }
        }
    }

    /**
     * scrollViewDidEndDecelerating
      */
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView)
    {
        // Nothing to do
    }

    /**
     * scrollViewDidEndDragging
     * */
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerated)
    {
        // Nothing to do
    }

    /**
     * scrollViewDidEndScrollingAnimation
     * */
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView)
    {
        // Nothing to do
    }

    /**
     * viewForZoomingInScrollView
     * */
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView)
    {
        // default
        return null;
    }

    /**
     * scrollViewWillBeginDragging
     * */
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView)
    {
        // Nothing to do
    }

    /**
     * scrollViewWillBeginZooming
     * */
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view)
    {
        // Nothing to do
    }

    /**
     * scrollViewWillBeginDeceleration
     * */
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView)
    {
        // Nothing to do
    }

    /**
     * scrollViewDidZoom
     * */
    public void scrollViewDidZoom(UIScrollViewBase scrollView)
    {
        // Nothing to do
    }

    /**
     * scrollViewDidEndZooming
     * */
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale)
    {
        // Nothing to do
    }

    /**
     * scrollViewWillBeginPulling
     * */
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView)
    {
        // Nothing to do
    }

    /**
     * scrollViewDidEndPulling
     * */
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean shouldRefresh)
    {
        // Nothing to do
    }

    /**
     * scrollViewDidRequestToRefresh
     * */
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView)
    {
        // Nothing to do
    }

    /**
     * Adds nothing beyond the base class release.
     */
    public void release()
    {
        super.release();
    }
}
