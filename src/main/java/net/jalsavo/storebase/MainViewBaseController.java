/*
 * Builds the app's screen and routes everything that happens on it. initMainApp creates the
 * MainApp controller, whose loading handler calls didLoadMainApp; that method picks the first sub
 * view, runs the handlers queued in mInitialHandlers or in the static per-app map, and sets
 * mInitializeDone so later requests run at once. Sub view controllers are made by reflection from
 * each sub view's "type" and cached by name; one is current, and a popup and a sidebar may lie
 * over it. getFrontSubViewController decides which controller sets the status bar, orientation,
 * audio and idle timer, and getKeyEventResponders decides which gets keys first. Actions are
 * handled here or queued as named jobs on mJobQueue, and store callbacks arrive through proxy
 * observers that remove themselves on their first matching callback.
 */
package net.jalsavo.storebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKJobQueue;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIApplication.UIInterfaceOrientation;
import net.jalsavo.papyrus.basekit.UIApplication.UIStatusBarStyle;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.basekit.UIWebViewController;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Hub of the running app. It hosts the "MainApp" catalog through a MainAppViewBaseController, keeps
 * one SubViewController per sub view declared in that catalog and shows one of them in the
 * catalog's container, presents the book, web, adult and mini-app screens, and handles every
 * action the sub views do not know. As an activity it is the main screen (or a mini app's screen,
 * when an identifier is set); BackgroundViewController and its subclasses use it as a plain object
 * without a window.
 *
 * The shared stores are taken lazily for this controller's identifier and storage path, so
 * setIdentifier may run before the activity exists; release hands them back.
 */
public class MainViewBaseController extends BKViewController implements
    PapyrusBookViewController.Delegate,
    AdultViewBaseController.Delegate,
    PaymentViewBaseController.Delegate,
    PackageStorage.Delegate,
    AdsStore.AdsStoreObserver,
    JalsavoIabHelper.Delegate
{
    private static final String TAG = "MainViewBaseController";

    /**
     * Handlers that wait for a mini app to finish loading, keyed by its identifier. They are run
     * with that app's controller once it has loaded its main app.
     */
    private static HashMap<String, ArrayList<RunBlock>> sScheduledHandlersForApps;

    // Fields are assigned in initAttributes, which runs inside the BKViewController constructor,
    // so none of them may have an initializer of its own.
    protected MainAppViewBaseController mMainController;
    /**
     * Handlers queued before the main app has loaded. didLoadMainApp copies them, clears the list
     * and runs them once; after that scheduleInitialHandler runs new handlers directly and never
     * adds to this list.
     */
    protected ArrayList<RunBlock> mInitialHandlers;
    /**
     * Set by didLoadMainApp just before the waiting handlers run, and cleared again by
     * resetMainApp, so handlers scheduled while the main app is rebuilt wait for the new load.
     */
    protected boolean mInitializeDone;
    /**
     * showThrobberWithMessage does nothing while this is null, and unfreeze removes the view only
     * when it has both a parent and a delegate.
     */
    protected SubViewThrobberView mThrobberView;
    /**
     * Null for the main app, otherwise the mini app's identifier. It keys every shared store, the
     * preferences from getUserDefaults, and this app's entry in sScheduledHandlersForApps.
     */
    protected String mIdentifier;
    /**
     * Passed with mIdentifier to every lazy store getter, so two controllers with the same
     * identifier but different paths get different stores.
     */
    protected String mStoragePath;
    protected PapyrusPackage mAppPackage;
    /**
     * Sub view name to its controller. Entries stay until release or resetMainApp, so a sub view
     * hidden by setCurrentSubView keeps its state and is reused when shown again. Popup
     * controllers made for "popup" targets are not stored here.
     */
    protected HashMap<String, SubViewController> mSubViewControllers;
    /**
     * Null until the first setCurrentSubView, and again after resetMainApp; didLoadMainApp only
     * picks the initial sub view while it is null.
     */
    protected String mCurrentSubView;
    /**
     * At most one popup at a time: presenting another tears the old one down first. A minimized
     * popup stays here but no longer counts as the front controller.
     */
    protected SubViewController mPopupController;
    /**
     * Non-null exactly while the sidebar is open or opening; toggleSidebar clears it as soon as
     * closing starts.
     */
    protected SidebarViewBaseController mSidebarController;
    /**
     * May hold the same controller more than once; removeOwnerForKeyEvent removes one occurrence,
     * and getKeyEventResponders walks it from the end and skips repeats, so the owner added last
     * is asked first.
     */
    protected ArrayList<StoreViewBaseController> mOwnersForKeyEvent;
    /**
     * Binding path to the store views bound to it. attachDataBinding adds each view once per path,
     * and detachDataBinding drops a path as soon as its last view leaves.
     */
    protected HashMap<String, ArrayList<StoreBaseView>> mDataBindings;
    /**
     * One running server per base path; a server that fails to start is never stored. release
     * stops them all.
     */
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;
    /**
     * The commands, out of the six media commands, that the MainApp page has a control script for.
     * handleKeyDown only serves a media key whose command is in this list.
     */
    protected ArrayList<String> mRemoteCommands;
    /**
     * The main, sub view, popup and sidebar controllers are registered with it as job handlers
     * when made and removed when torn down; named jobs such as "MainView:PerformAction" and
     * "StoreView:PerformScript" are added here.
     */
    protected BKJobQueue mJobQueue;
    /**
     * Made once in initAttributes; releaseServices and setIdentifier do not replace it, so the
     * series outlives a change of app.
     */
    protected ReadingSeries mReadingSeries;
    /**
     * True from the first viewWillAppear until viewDidDisappear; it makes the appearance calls to
     * the sub views happen once per appearance and tells resetMainApp whether it must make the new
     * main controller appear itself.
     */
    protected boolean mViewAppeared;

    /**
     * Each store field stays null until its getter first runs, then holds the shared instance for
     * mIdentifier and mStoragePath until releaseServices hands it back and nulls it again.
     */
    private MainStore mMainStore;
    private MainCloud mMainCloud;
    private MainTracker mMainTracker;
    private MainAnalytics mMainAnalytics;
    private ArticleStore mArticleStore;
    private PackageStorage mPackageStorage;
    private MyBooksStorage mBooksStorage;
    private StoreFileStorage mFileStorage;
    private BookcaseStorage mBookcaseStorage;
    private WorkManager mWorkManager;
    private RightsManager mRightsManager;
    private RecentBookList mRecentBooks;
    private ReadingNoteList mReadingNotes;
    private ReadingHistory mReadingHistory;
    private PlaylistStorage mPlaylistStorage;
    private WishList mWishList;
    private BKScriptRuntime mScriptRuntime;
    private BKWebProcessPool mWebProcessPool;
    private AppSettings mAppSettings;
    private UserSettings mUserSettings;

    //----------------------------------------------------------------------------------------------
    // Lifecycle
    //----------------------------------------------------------------------------------------------

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Every collection starts empty here, so release, getAllSubViewControllers and
        // getKeyEventResponders can iterate them without null checks.
        mInitialHandlers = new ArrayList<RunBlock>();
        mSubViewControllers = new HashMap<String, SubViewController>();
        mOwnersForKeyEvent = new ArrayList<StoreViewBaseController>();
        mDataBindings = new HashMap<String, ArrayList<StoreBaseView>>();
        mMediaRelayServers = new HashMap<String, PapyrusMediaRelayServer>();
        mRemoteCommands = new ArrayList<String>();
        // The job queue must exist before initMainApp registers the main controller with it.
        mJobQueue = new BKJobQueue();
        // Not a shared store, so no getter creates it lazily and releaseServices never hands it
        // back.
        mReadingSeries = new ReadingSeries();
    }

    /**
     * The main app is built once the view is loaded. On the main activity this runs from
     * didFinishLaunching, after the delegate has registered the object types and opened the store.
     */
    @Override
    protected void viewDidLoad() {
        // initMainApp adds the MainApp view to the content view, so it runs after the base class
        // has loaded the view.
        super.viewDidLoad();
        initMainApp();
    }

    @Override
    protected void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);

        // onPrepareView runs from didFinishLaunching and again after the first layout; the sub
        // views are told only once per appearance.
        if (!mViewAppeared) {
            // The flag is set before any sub view is told, so a second call that arrives while the
            // sub views are appearing does nothing.
            mViewAppeared = true;
            // One orientation is worked out and given to the main controller, the current sub view
            // and the popup alike.
            SubViewController.SubViewOrientation orientation = getSubViewOrientation();
            if (mMainController != null) {
                // The first appearance rotates the main controller, which reloads the MainApp
                // page and so runs didLoadMainApp through its loading handler.
                mMainController.setOrientation(orientation);
                mMainController.viewWillAppear();
            }
            SubViewController subViewController = getSubViewControllerForSubView(mCurrentSubView);
            // The current sub view only appears when no popup covers it; a minimized popup leaves
            // it visible, so it appears then too. With a full-screen popup open, only the popup
            // appears, and dismissPopupViewController later makes the sub view appear.
            if (subViewController != null && (mPopupController == null || mPopupController.isViewMinimized())) {
                subViewController.setOrientation(orientation);
                subViewController.viewWillAppear();
            }
            // The popup appears last, whether full screen or minimized.
            if (mPopupController != null) {
                mPopupController.setOrientation(orientation);
                mPopupController.viewWillAppear();
            }
        }
    }

    @Override
    protected void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        // The reverse of viewWillAppear: popup first, then the sub view, then the main controller.
        if (mViewAppeared) {
            mViewAppeared = false;
            if (mPopupController != null) {
                mPopupController.viewDidDisappear();
            }
            SubViewController subViewController = getSubViewControllerForSubView(mCurrentSubView);
            // A sub view behind a full-screen popup was already sent viewDidDisappear when the
            // popup was presented; only one still marked current is told again, so no sub view
            // gets two disappearances in a row.
            if (subViewController != null && subViewController.isCurrentSubView()) {
                subViewController.viewDidDisappear();
            }
            if (mMainController != null) {
                mMainController.viewDidDisappear();
            }
        }
    }

    @Override
    protected void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
        // getAllSubViewControllers holds the main controller, every cached sub view, the sidebar
        // and the popup, so hidden sub views also free memory.
        for (SubViewController controller : getAllSubViewControllers()) {
            controller.didReceiveMemoryWarning();
        }
    }

    @Override
    public void release() {
        if (mPopupController != null) {
            // The field is cleared before teardown, so anything called while the popup tears down
            // no longer finds it as the popup or the front controller.
            SubViewController popupController = mPopupController;
            mPopupController = null;
            tearDownSubViewController(popupController);
        }
        if (mSidebarController != null) {
            // The sidebar is torn down at once, without the slide that toggleSidebar uses.
            tearDownSubViewController(mSidebarController);
            mSidebarController = null;
        }
        // Cached sub views are torn down even when hidden; the map is cleared only after the loop,
        // since removing entries while iterating its values would fail.
        for (SubViewController controller : mSubViewControllers.values()) {
            tearDownSubViewController(controller);
        }
        mSubViewControllers.clear();
        if (mMainController != null) {
            // The main controller goes last, after the sub views whose views sit in its container.
            tearDownSubViewController(mMainController);
            mMainController = null;
        }
        for (PapyrusMediaRelayServer server : mMediaRelayServers.values()) {
            // Every media relay server made by getMediaRelayServerForBasePath is stopped before
            // the map is emptied.
            server.stop();
        }
        mMediaRelayServers.clear();
        // The shared stores are handed back before the base release, and releaseServices also
        // clears the package storage's delegate when it is this controller.
        releaseServices();
        super.release();
    }

    //----------------------------------------------------------------------------------------------
    // Main app
    //----------------------------------------------------------------------------------------------

    /**
     * Creates the controller of the "MainApp" catalog and puts its view under everything else in
     * the content view. Its first reload calls didLoadMainApp.
     */
    protected void initMainApp() {
        // The class comes from module "mainview" of the app's package (for example
        // "<package>.mainview.MainAppViewController") and is built with this controller as its one
        // constructor argument.
        mMainController = (MainAppViewBaseController) createSubViewController(getClassForName("mainview", "MainAppViewController"));
        // The loading handler is how the MainApp page's load reaches didLoadMainApp; nothing else
        // here calls that method.
        mMainController.setLoadingHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                didLoadMainApp();
            }
        });
        // Registered so jobs named for the MainApp page, such as "MainView:PerformAction", have a
        // handler.
        mJobQueue.addJobHandler(mMainController);

        UIView contentView = getContentView();
        View mainView = mMainController.getView();
        // The main view fills the content view's bounds and resizes with it.
        UIView.setFrame(mainView, new Rect(UIView.getBounds(contentView).size()));
        UIView.setAutoresizingMask(mainView, UIView.UIViewAutoresizingFlexibleSize);
        // Index 0 puts it under every view added later: sub view containers inside it, popups, the
        // sidebar and the throbber all draw above it.
        contentView.addView(mainView, 0);

        // Background controllers share the store of their app with its screen, which stays the
        // delegate.
        if (hasWindow()) {
            // Only the controller that has a window becomes the package storage's delegate, so
            // install and uninstall callbacks reload the views on screen.
            getPackageStorage().setDelegate(this);
        }
    }

    /**
     * Runs once the MainApp page has loaded: the first sub view is shown, waiting handlers run and
     * the page's launch action fires.
     */
    protected void didLoadMainApp() {
        // The control scripts are read from the loaded MainApp page, so the list of served media
        // commands can only be built after it has loaded.
        configureRemoteCommands();

        // The store's payment agents are set up once; a store whose set-up fails is disabled. Paid
        // "normal" purchases are paid on this controller's payment screen.
        JalsavoIabHelper.getInstance().setDelegate(this);
        // Each payment agent of the store is set up; the completion for one agent only affects
        // that agent's store.
        for (final PaymentAgent agent : getMainStore().getPaymentAgents()) {
            agent.startSetup(new RunBlock() {
                @Override
                public void run(Object success) {
                    // Boolean.TRUE.equals treats null or any non-Boolean answer as a failure, so
                    // such a store is disabled too.
                    if (!Boolean.TRUE.equals(success)) {
                        getMainStore().disablePaymentStore(agent.getStore());
                    }
                }
            });
        }

        // The initial sub view is chosen only when none is set yet; after resetMainApp
        // mCurrentSubView is null again, so the rebuilt app picks it anew. With no sub views in
        // the catalog nothing is shown.
        if (mCurrentSubView == null) {
            String subView = getInitialSubView();
            if (subView != null) {
                setCurrentSubView(subView);
            }
        }

        // Handlers queued on this controller and those other controllers queued for this app's
        // identifier are merged; removing the identifier's entry from the static map means each of
        // those runs exactly once.
        ArrayList<RunBlock> handlers = new ArrayList<RunBlock>(mInitialHandlers);
        if (mIdentifier != null && sScheduledHandlersForApps != null) {
            ArrayList<RunBlock> scheduledHandlers = sScheduledHandlersForApps.remove(mIdentifier);
            if (scheduledHandlers != null) {
                handlers.addAll(scheduledHandlers);
            }
        }
        // The list is cleared and mInitializeDone set before any handler runs, so a handler that
        // schedules another has it run at once instead of adding it to a list nobody reads again.
        mInitialHandlers.clear();
        mInitializeDone = true;

        // didFinishLaunching runs before the waiting handlers, so the MainApp page is launched
        // before the actions and scripts they carry.
        mMainController.didFinishLaunching();

        // Each handler gets this controller as its argument; handlers scheduled from another app's
        // controller cast it back to MainViewBaseController.
        for (RunBlock handler : handlers) {
            handler.run(this);
        }

        // The page's launch action fires 10 ms after didFinishLaunching; the privacy notice follows
        // it, so that a sub view switch there does not close the notice.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                // The privacy check is made when the delayed block runs, not when didLoadMainApp
                // runs.
                if (getMainStore().shouldInformPrivacyNotice()) {
                    presentPopupViewControllerForModule("privacyview", "PrivacyViewController");
                }
            }
        });
    }

    /**
     * Remote control keys (media buttons) are served only for the commands the MainApp page has a
     * "script-when-control@<command>" (or a generic "script-when-control") for.
     */
    protected void configureRemoteCommands() {
        // Cleared first, so reloading the page after a reset does not add the commands twice.
        mRemoteCommands.clear();
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            // The same six command names that getRemoteCommandForKeyCode produces, so every key it
            // maps can be matched against this list.
            for (String command : new String[]{ "play", "pause", "toggle-play-pause", "stop", "next-track", "previous-track" }) {
                if (catalogView.hasScriptWhenControlForAction(command)) {
                    mRemoteCommands.add(command);
                }
            }
        }
    }

    /**
     * Throws away every sub view and the main app, reloads the catalogs and builds the main app
     * again.
     */
    public void resetMainApp() {
        if (mPopupController != null) {
            // The popup field is cleared before its teardown, as in release.
            SubViewController popupController = mPopupController;
            mPopupController = null;
            tearDownSubViewController(popupController);
        }
        if (mSidebarController != null) {
            tearDownSubViewController(mSidebarController);
            mSidebarController = null;
        }
        for (SubViewController controller : mSubViewControllers.values()) {
            tearDownSubViewController(controller);
        }
        mSubViewControllers.clear();
        // The key owners belonged to controllers that are gone now, so none of them may keep
        // receiving keys.
        mOwnersForKeyEvent.clear();
        // With no current sub view, didLoadMainApp of the rebuilt main app chooses the initial one
        // again.
        mCurrentSubView = null;
        if (mMainController != null) {
            tearDownSubViewController(mMainController);
            mMainController = null;
        }

        // The catalogs are reset before initMainApp, so the new MainApp controller loads them
        // afresh rather than the old data.
        getMainStore().resetCatalogs();
        // Cleared before the rebuild so handlers scheduled meanwhile wait for the new load instead
        // of running against a main controller that has not loaded.
        mInitializeDone = false;

        initMainApp();
        // viewWillAppear only acts once per appearance; when the screen is already showing, the
        // new main controller would never be told to appear, so it is told here. Otherwise the
        // next viewWillAppear does it.
        if (mViewAppeared) {
            mMainController.setOrientation(getSubViewOrientation());
            mMainController.viewWillAppear();
        }
    }

    public void reloadCatalogResources() {
        getMainStore().resetCatalogResources();
    }

    /**
     * The handler runs at once when the main app has loaded, otherwise right after it loads.
     */
    public void scheduleInitialHandler(RunBlock handler) {
        // Once the main app has loaded, the handler runs synchronously in this call with this
        // controller as its argument.
        if (mInitializeDone) {
            handler.run(this);
        } else {
            mInitialHandlers.add(handler);
        }
    }

    /**
     * "<package>.<module>.<name>" in the app's package. The app subclasses add a fallback package.
     */
    protected Class getClassForName(String module, String name) {
        // For example module "storeview" and name "StoreViewController" resolve to
        // "<package>.storeview.StoreViewController".
        return BaseKit.getClassFromString(getPackageName(), module, name);
    }

    //----------------------------------------------------------------------------------------------
    // Identity and shared stores
    //----------------------------------------------------------------------------------------------

    /**
     * Switches the stores to those of another mini app. Stores already taken are handed back, so
     * the next getter takes the new app's.
     */
    public void setIdentifier(String identifier, String storagePath, PapyrusPackage appPackage) {
        // releaseServices works on the instances it holds and reads neither field, so the lazy
        // getters that run after this use the new identifier and path.
        releaseServices();
        // A null identifier means the main app: getUserDefaults then uses the default preferences,
        // and the "app" action's "__MAIN__" target does nothing.
        mIdentifier = identifier;
        mStoragePath = storagePath;
        mAppPackage = appPackage;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public PapyrusPackage getAppPackage() {
        return mAppPackage;
    }

    public MainStore getMainStore() {
        // The same pattern holds for every store getter below: the first call takes the instance
        // for (mIdentifier, mStoragePath) and keeps it until releaseServices. For example after
        // setIdentifier("quiz", path, pkg) the next getMainStore asks MainStore for the "quiz"
        // store.
        if (mMainStore == null) mMainStore = MainStore.getMainStoreForIdentifier(mIdentifier, mStoragePath);
        return mMainStore;
    }

    public MainCloud getMainCloud() {
        if (mMainCloud == null) mMainCloud = MainCloud.getMainCloudForIdentifier(mIdentifier, mStoragePath);
        return mMainCloud;
    }

    public MainTracker getMainTracker() {
        if (mMainTracker == null) mMainTracker = MainTracker.getMainTrackerForIdentifier(mIdentifier, mStoragePath);
        return mMainTracker;
    }

    public MainAnalytics getMainAnalytics() {
        if (mMainAnalytics == null) mMainAnalytics = MainAnalytics.getMainAnalyticsForIdentifier(mIdentifier, mStoragePath);
        return mMainAnalytics;
    }

    public ArticleStore getArticleStore() {
        if (mArticleStore == null) mArticleStore = ArticleStore.getMainStoreForIdentifier(mIdentifier, mStoragePath);
        return mArticleStore;
    }

    public PackageStorage getPackageStorage() {
        if (mPackageStorage == null) mPackageStorage = PackageStorage.getMainStorageForIdentifier(mIdentifier, mStoragePath);
        return mPackageStorage;
    }

    public MyBooksStorage getBooksStorage() {
        if (mBooksStorage == null) mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(mIdentifier, mStoragePath);
        return mBooksStorage;
    }

    public StoreFileStorage getFileStorage() {
        if (mFileStorage == null) mFileStorage = StoreFileStorage.getMainStorageForIdentifier(mIdentifier, mStoragePath);
        return mFileStorage;
    }

    public BookcaseStorage getBookcaseStorage() {
        if (mBookcaseStorage == null) mBookcaseStorage = BookcaseStorage.getMainStorageForIdentifier(mIdentifier, mStoragePath);
        return mBookcaseStorage;
    }

    public WorkManager getWorkManager() {
        if (mWorkManager == null) mWorkManager = WorkManager.getWorkManagerForIdentifier(mIdentifier, mStoragePath);
        return mWorkManager;
    }

    public RightsManager getRightsManager() {
        if (mRightsManager == null) mRightsManager = RightsManager.getMainManagerForIdentifier(mIdentifier, mStoragePath);
        return mRightsManager;
    }

    public RecentBookList getRecentBooks() {
        if (mRecentBooks == null) mRecentBooks = RecentBookList.getMainListForIdentifier(mIdentifier, mStoragePath);
        return mRecentBooks;
    }

    public ReadingNoteList getReadingNotes() {
        if (mReadingNotes == null) mReadingNotes = ReadingNoteList.getMainListForIdentifier(mIdentifier, mStoragePath);
        return mReadingNotes;
    }

    public ReadingHistory getReadingHistory() {
        if (mReadingHistory == null) mReadingHistory = ReadingHistory.getMainHistoryForIdentifier(mIdentifier, mStoragePath);
        return mReadingHistory;
    }

    /**
     * One series per controller: the episode showcase that opens a book binds itself to it, and
     * the book view asks it for the previous and next episode.
     */
    public ReadingSeries getReadingSeries() {
        return mReadingSeries;
    }

    public PlaylistStorage getPlaylistStorage() {
        if (mPlaylistStorage == null) mPlaylistStorage = PlaylistStorage.getMainStorageForIdentifier(mIdentifier, mStoragePath);
        return mPlaylistStorage;
    }

    public WishList getWishList() {
        if (mWishList == null) mWishList = WishList.getMainListForIdentifier(mIdentifier, mStoragePath);
        return mWishList;
    }

    public BKScriptRuntime getScriptRuntime() {
        if (mScriptRuntime == null) mScriptRuntime = BKScriptRuntime.getScriptRuntimeForIdentifier(mIdentifier, mStoragePath);
        return mScriptRuntime;
    }

    public BKWebProcessPool getWebProcessPool() {
        if (mWebProcessPool == null) mWebProcessPool = BKWebProcessPool.getProcessPoolForIdentifier(mIdentifier, mStoragePath);
        return mWebProcessPool;
    }

    public AppSettings getAppSettings() {
        if (mAppSettings == null) mAppSettings = AppSettings.getMainSettingsForIdentifier(mIdentifier, mStoragePath);
        return mAppSettings;
    }

    public UserSettings getUserSettings() {
        if (mUserSettings == null) mUserSettings = UserSettings.getMainSettingsForIdentifier(mIdentifier, mStoragePath);
        return mUserSettings;
    }

    /**
     * A mini app keeps its defaults in preferences named after it, as MainStore and PackageStorage
     * do.
     */
    public SharedPreferences getUserDefaults() {
        // A null identifier selects the default preferences, so the main app and mini apps never
        // share a preferences file.
        return (mIdentifier != null) ? BaseKit.getSharedPreferences(mIdentifier) : BaseKit.getDefaultPreferences();
    }

    private void releaseServices() {
        // The delegate is cleared only when this controller is it, so a background controller
        // sharing the storage does not take the delegate away from the screen. It happens before
        // the storage itself is handed back.
        if (mPackageStorage != null && mPackageStorage.getDelegate() == this) mPackageStorage.setDelegate(null);
        // Each store is handed back and its field nulled in one step, so the next getter takes a
        // fresh instance; a store never taken stays null and is skipped.
        if (mMainStore != null) { MainStore.releaseMainStore(mMainStore); mMainStore = null; }
        if (mMainCloud != null) { MainCloud.releaseMainCloud(mMainCloud); mMainCloud = null; }
        if (mMainTracker != null) { MainTracker.releaseMainTracker(mMainTracker); mMainTracker = null; }
        if (mMainAnalytics != null) { MainAnalytics.releaseMainAnalytics(mMainAnalytics); mMainAnalytics = null; }
        if (mArticleStore != null) { ArticleStore.releaseMainStore(mArticleStore); mArticleStore = null; }
        if (mPackageStorage != null) { PackageStorage.releaseMainStorage(mPackageStorage); mPackageStorage = null; }
        if (mBooksStorage != null) { MyBooksStorage.releaseMainStorage(mBooksStorage); mBooksStorage = null; }
        if (mFileStorage != null) { StoreFileStorage.releaseMainStorage(mFileStorage); mFileStorage = null; }
        if (mBookcaseStorage != null) { BookcaseStorage.releaseMainStorage(mBookcaseStorage); mBookcaseStorage = null; }
        if (mWorkManager != null) { WorkManager.releaseWorkManager(mWorkManager); mWorkManager = null; }
        if (mRightsManager != null) { RightsManager.releaseMainManager(mRightsManager); mRightsManager = null; }
        if (mRecentBooks != null) { RecentBookList.releaseMainList(mRecentBooks); mRecentBooks = null; }
        if (mReadingNotes != null) { ReadingNoteList.releaseMainList(mReadingNotes); mReadingNotes = null; }
        if (mReadingHistory != null) { ReadingHistory.releaseMainHistory(mReadingHistory); mReadingHistory = null; }
        if (mPlaylistStorage != null) { PlaylistStorage.releaseMainStorage(mPlaylistStorage); mPlaylistStorage = null; }
        if (mWishList != null) { WishList.releaseMainList(mWishList); mWishList = null; }
        if (mScriptRuntime != null) { BKScriptRuntime.releaseScriptRuntime(mScriptRuntime); mScriptRuntime = null; }
        if (mWebProcessPool != null) { BKWebProcessPool.releaseProcessPool(mWebProcessPool); mWebProcessPool = null; }
        if (mAppSettings != null) { AppSettings.releaseMainSettings(mAppSettings); mAppSettings = null; }
        if (mUserSettings != null) { UserSettings.releaseMainSettings(mUserSettings); mUserSettings = null; }
    }

    //----------------------------------------------------------------------------------------------
    // Sub views
    //----------------------------------------------------------------------------------------------

    public String getCurrentSubView() {
        return mCurrentSubView;
    }

    /**
     * The controller already made for the sub view, or null.
     */
    public SubViewController getSubViewControllerForSubView(String subView) {
        // Returns null for a null name instead of looking null up as a key; it never creates a
        // controller.
        return (subView != null) ? mSubViewControllers.get(subView) : null;
    }

    /**
     * The controller for the sub view, made when there is none yet. With attaches set it is shown
     * on the sub view's page inside the MainApp container (hidden until it becomes current);
     * without, the caller sets the sub view and places its view, as the floating controller does.
     */
    public SubViewController getSubViewControllerForSubView(String subView, boolean attaches) {
        // A null name also ends in null: no cached controller is found, getClassForSubView(null)
        // finds no data and gives no class, and createSubViewController(null) returns null.
        SubViewController controller = mSubViewControllers.get(subView);
        if (controller == null) {
            // The controller's class comes from the sub view's "type" in the MainApp catalog; an
            // unknown sub view or empty type yields no class and so no controller, which is not
            // cached.
            controller = createSubViewController(getClassForSubView(subView));
            if (controller == null) {
                return null;
            }
            // Cached before it is attached, so the sub view always maps to one controller even if
            // attaching is done by the caller later.
            mSubViewControllers.put(subView, controller);
            // Registered so jobs named for store views, such as "StoreView:PerformAction", can
            // reach it.
            mJobQueue.addJobHandler(controller);

            if (attaches) {
                ViewGroup containerView = getContainerView();
                View view = controller.getView();
                // The view fills the MainApp container's bounds, or the content view's when the
                // page has no container, and resizes with it.
                UIView.setFrame(view, new Rect(UIView.getBounds(containerView).size()));
                UIView.setAutoresizingMask(view, UIView.UIViewAutoresizingFlexibleSize);
                // Hidden until setCurrentSubView shows it; a controller made only to run a queued
                // action or script stays hidden.
                UIView.setHidden(view, true);
                containerView.addView(view);
                // setSubView runs after the view is in the container, only on this attaching path.
                controller.setSubView(subView);
            }
        }
        return controller;
    }

    /**
     * Sub view controllers take the main controller as their only constructor argument.
     */
    public SubViewController createSubViewController(Class subViewClass) {
        // A null class, as getClassForSubView and getClassForName return for unknown names, gives
        // null, which every caller takes as "nothing to show".
        if (subViewClass == null) {
            return null;
        }
        try {
            // The class needs a public constructor taking MainViewBaseController; a class without
            // one ends in the general catch, is logged, and gives null.
            return (SubViewController) subViewClass.getConstructor(MainViewBaseController.class).newInstance(this);
        } catch (InvocationTargetException e) {
            // An exception thrown by the constructor itself is not swallowed: its cause is
            // rethrown unchecked to the caller.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            // Lookup, access and instantiation failures are logged under TAG and reported as null.
            Log.e(TAG, "Cannot create " + subViewClass.getName(), e);
            return null;
        }
    }

    /**
     * A sub view's "type" names its module: type "store" is "storeview.StoreViewController", type
     * "settings" is "settingsview.SettingsViewController", and so on. Without a type it is a store.
     */
    public Class getClassForSubView(String subView) {
        // A name the MainApp catalog has no display unit for gives no class.
        HashMap<String, Object> dataDict = getDataDictForSubView(subView);
        if (dataDict == null) {
            return null;
        }
        // A missing "type" defaults to "store".
        String type = NSDictionary.getStringForKey(dataDict, "type", "store");
        // An empty "type" gives null instead of the nonsense name "ViewController" in module
        // "view".
        if (type.length() == 0) {
            return null;
        }
        // Locale.US keeps the uppercase of the first letter independent of the device language.
        // For example type "quiz" gives module "quizview" and class "QuizViewController".
        String name = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1) + "ViewController";
        return getClassForName(type + "view", name);
    }

    /**
     * Shows the sub view in the container. The one shown before disappears and stays made, so
     * switching back keeps its catalog; the pages it presented over the whole screen are dismissed
     * with it.
     */
    public void setCurrentSubView(String subView) {
        // Selecting the sub view already shown does nothing, so a repeated tab tap neither replays
        // its appearance nor runs its autorun again.
        if (subView == null || subView.equals(mCurrentSubView)) {
            return;
        }
        // The new controller is made and attached first; if none can be made, the current sub view
        // stays as it was.
        SubViewController controller = getSubViewControllerForSubView(subView, true);
        if (controller == null) {
            return;
        }

        SubViewController lastController = getSubViewControllerForSubView(mCurrentSubView);
        if (lastController != null) {
            // Pages the old sub view presented over the whole screen are closed before it is
            // hidden.
            lastController.dismissPresentedViews();
            // presentPopupViewController already sends viewDidDisappear to a sub view it covers,
            // so only one still marked current is told here, avoiding a second disappearance.
            if (lastController.isCurrentSubView()) {
                lastController.viewDidDisappear();
            }
            // Hidden, not removed: the controller stays cached in mSubViewControllers.
            UIView.setHidden(lastController.getView(), true);
        }

        mCurrentSubView = subView;
        UIView.setHidden(controller.getView(), false);
        // Behind a full-screen popup the new sub view is shown but not told to appear;
        // dismissPopupViewController tells it later. Behind a minimized popup it appears now.
        if (mPopupController == null || mPopupController.isViewMinimized()) {
            controller.setOrientation(getSubViewOrientation());
            controller.viewWillAppear();
        }

        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            // The MainApp page is told of the switch after mCurrentSubView changes, so it sees the
            // new name.
            catalogView.didSwitchSubView(subView);
        }
        // Status bar, idle timer, screen capture, audio and orientation now follow the new front
        // controller.
        updateSubViewAppearance();
        // Autorun comes last, once the sub view is visible and current, so its action lands in the
        // shown sub view.
        performAutorunForSubView(subView);
    }

    /**
     * A catalog's "autorun" unit runs in the sub view showing it each time the sub view is shown,
     * until the sub view's page snoozes it (action "snooze", target "autorun").
     */
    protected void performAutorunForSubView(String subView) {
        StoreCatalog catalog = getCatalogForSubView(subView);
        // Whether to run this time is left to the main store, which is where a "snooze" of autorun
        // takes effect.
        if (catalog != null && getMainStore().shouldAutorunForCatalog(catalog)) {
            HashMap<String, Object> dataDict = catalog.getAutorun().getDataDict();
            String action = NSDictionary.getStringForKey(dataDict, "action");
            if (action != null) {
                // The autorun unit's whole data dictionary travels as the action's params.
                performActionInSubView(action, subView, dataDict);
            }
        }
    }

    public StoreCatalog getCatalogForSubView(String subView) {
        HashMap<String, Object> dataDict = getDataDictForSubView(subView);
        // A missing "catalog" also defaults to the empty string, and so to the MainApp catalog.
        String identifier = NSDictionary.getStringForKey(dataDict, "catalog", "");
        // An empty "catalog" keeps the MainApp catalog, as the module loader reads it.
        return getMainStore().getCatalogForIdentifier(identifier.length() > 0 ? identifier : "MainApp");
    }

    public String getSubcatalogForSubView(String subView) {
        String subcatalog = NSDictionary.getStringForKey(getDataDictForSubView(subView), "subcatalog", "");
        // An empty "subcatalog" is reported as null, the same as a missing one.
        return (subcatalog.length() > 0) ? subcatalog : null;
    }

    public String getNavibarTitleForSubView(String subView) {
        HashMap<String, Object> dataDict = getDataDictForSubView(subView);
        // A "navibar-title" wins; otherwise the "title" localized for the device language.
        String title = NSDictionary.getStringForKey(dataDict, "navibar-title");
        if (title == null) {
            title = NSDictionary.getLocalizedStringForKey(dataDict, "title", getLanguage());
        }
        return title;
    }

    /**
     * "portrait" and/or "landscape" from the sub view, else those of the MainApp catalog.
     */
    public ArrayList<String> getOrientationsForSubView(String subView) {
        HashMap<String, Object> dataDict = getDataDictForSubView(subView);
        // Two readings of "orientations" are tried on the sub view's data before falling back to
        // the MainApp catalog.
        ArrayList<String> orientations = NSDictionary.getValuesForKey(dataDict, "orientations");
        if (orientations == null) {
            orientations = NSDictionary.getArrayForKey(dataDict, "orientations");
        }
        if (orientations == null) {
            orientations = getMainAppCatalog().getOrientations();
        }
        return orientations;
    }

    public boolean isStatusBarHiddenForSubView(String subView) {
        String value = NSDictionary.getStringForKey(getDataDictForSubView(subView), "statusbar-hidden");
        // Without its own "statusbar-hidden" value a sub view follows this controller's
        // isStatusBarHidden.
        return (value != null) ? PapyrusObject.boolForValue(value) : isStatusBarHidden();
    }

    public UIStatusBarStyle getStatusBarStyleForSubView(String subView) {
        String value = NSDictionary.getStringForKey(getDataDictForSubView(subView), "statusbar-style");
        // Without "statusbar-style" the style is Default.
        return (value != null) ? PapyrusObject.statusBarStyleForValue(value) : UIStatusBarStyle.Default;
    }

    public boolean isIdleTimerDisabledForSubView(String subView) {
        String value = NSDictionary.getStringForKey(getDataDictForSubView(subView), "idle-timer-disabled");
        // A missing value means the idle timer stays enabled.
        return (value != null) && PapyrusObject.boolForValue(value);
    }

    public boolean isScreenCaptureDisabledForSubView(String subView) {
        String value = NSDictionary.getStringForKey(getDataDictForSubView(subView), "screen-capture-disabled");
        // A missing value means screen capture stays allowed.
        return (value != null) && PapyrusObject.boolForValue(value);
    }

    public BKAudioSession.BKAudioSessionType getAudioSessionTypeForSubView(String subView) {
        String value = NSDictionary.getStringForKey(getDataDictForSubView(subView), "audio-session-type");
        // A missing value means the audio session type None.
        return (value != null) ? PapyrusObject.audioSessionTypeForValue(value) : BKAudioSession.BKAudioSessionType.None;
    }

    /**
     * One item for each sub view of the MainApp catalog that has a title or an image, in the
     * catalog's order.
     */
    public ArrayList<PapyrusTabBarItem> getTabBarItems() {
        ArrayList<PapyrusTabBarItem> items = new ArrayList<PapyrusTabBarItem>();
        // safeArray lets a catalog without sub view units give an empty list.
        for (DisplayUnit displayUnit : NSArray.safeArray(getMainAppCatalog().getDisplayUnitsForAllSubViews())) {
            HashMap<String, Object> dataDict = displayUnit.getDataDict();
            String title = NSDictionary.getLocalizedStringForKey(dataDict, "title", getLanguage());
            String image = NSDictionary.getStringForKey(dataDict, "image");
            // A sub view with neither title nor image gets no tab item but is still a sub view
            // that actions can switch to.
            if (title != null || image != null) {
                PapyrusTabBarItem item = new PapyrusTabBarItem();
                // The item's identifier is the display unit's identifier, which is the sub view
                // name setCurrentSubView takes.
                item.setIdentifier(displayUnit.getIdentifier());
                item.setTitle(title);
                item.setImage(image);
                item.setSelectedImage(NSDictionary.getStringForKey(dataDict, "selected-image"));
                items.add(item);
            }
        }
        return items;
    }

    protected String getInitialSubView() {
        // The first tab wins; with no tabs, the first sub view of any kind; with no sub views at
        // all, null, and didLoadMainApp shows nothing.
        ArrayList<PapyrusTabBarItem> items = getTabBarItems();
        if (items.size() > 0) {
            return items.get(0).getIdentifier();
        }
        ArrayList<DisplayUnit> displayUnits = getMainAppCatalog().getDisplayUnitsForAllSubViews();
        return (displayUnits != null && displayUnits.size() > 0) ? displayUnits.get(0).getIdentifier() : null;
    }

    /**
     * Slides the controller up over the whole screen. The sub view under it disappears until the
     * popup is dismissed or minimized.
     */
    public void presentPopupViewController(SubViewController controller) {
        if (controller == null) {
            return;
        }
        // A popup already open is replaced at once, without its slide-down. The sub view under it
        // already disappeared when that popup arrived, so it is not told again.
        if (mPopupController != null) {
            SubViewController lastController = mPopupController;
            mPopupController = null;
            tearDownSubViewController(lastController);
        } else {
            // Without an earlier popup, the current sub view is told it disappeared, unless it is
            // no longer marked current.
            SubViewController subViewController = getSubViewControllerForSubView(mCurrentSubView);
            if (subViewController != null && subViewController.isCurrentSubView()) {
                subViewController.viewDidDisappear();
            }
        }

        mPopupController = controller;
        // Registered so jobs can reach the popup; dismissPopupViewController and
        // tearDownSubViewController remove it again.
        mJobQueue.addJobHandler(controller);
        controller.setPopupMode(true);

        final UIView contentView = getContentView();
        final View view = controller.getView();
        final Rect bounds = UIView.getBounds(contentView);
        // The popup starts one screen height below the content and slides up: for bounds 1080 ×
        // 1920 its frame goes from (0, 1920, 1080, 1920) to (0, 0, 1080, 1920) over 300 ms.
        UIView.setFrame(view, new Rect(0, bounds.height, bounds.width, bounds.height));
        contentView.addView(view);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                UIView.setFrame(view, new Rect(0, 0, bounds.width, bounds.height));
            }
        });

        // It is told to appear right away, while the slide is still running.
        controller.setOrientation(getSubViewOrientation());
        controller.viewWillAppear();
        // The popup is now the front controller, so the status bar and the other settings follow
        // it.
        updateSubViewAppearance();
    }

    public void dismissPopupViewController() {
        // Kept in a local because the field is cleared at once and the animation's completion
        // still needs it.
        final SubViewController controller = mPopupController;
        if (controller == null) {
            return;
        }
        // Cleared before anything else so the sub view under it is the front controller for the
        // rest of this method.
        mPopupController = null;
        // Read before viewDidDisappear, since it decides below whether the sub view under it must
        // appear.
        boolean minimized = controller.isViewMinimized();
        controller.viewDidDisappear();
        mJobQueue.removeJobHandler(controller);

        final View view = controller.getView();
        final Rect bounds = UIView.getBounds(getContentView());
        // The popup slides down off the screen; only when the slide ends is its view removed and
        // the controller released, so it stays drawn while it moves.
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                UIView.setFrame(view, new Rect(0, bounds.height, bounds.width, bounds.height));
            }
        }, new RunBlock() {
            @Override
            public void run(Object param) {
                UIView.removeFromSuperview(view);
                controller.disappearSubviews();
                controller.release();
            }
        });

        // A minimized popup already left the sub view under it on screen.
        SubViewController subViewController = getSubViewControllerForSubView(mCurrentSubView);
        // A popup that covered the screen had made the sub view disappear, so it appears again
        // now.
        if (subViewController != null && !minimized) {
            subViewController.setOrientation(getSubViewOrientation());
            subViewController.viewWillAppear();
        }
        // Appearance settings now follow the sub view, or the main controller when no sub view is
        // current.
        updateSubViewAppearance();
    }

    /**
     * A minimized popup shrinks to a strip, so the sub view under it is in use again.
     */
    public void didMinimizeViewForSubViewController(SubViewController controller) {
        // When the popup shrinks, the current sub view is usable again and is told to appear,
        // unless it is the minimized controller itself.
        SubViewController subViewController = getSubViewControllerForSubView(mCurrentSubView);
        if (subViewController != null && subViewController != controller) {
            subViewController.setOrientation(getSubViewOrientation());
            subViewController.viewWillAppear();
        }
        updateSubViewAppearance();
    }

    public void didMaximizeViewForSubViewController(SubViewController controller) {
        SubViewController subViewController = getSubViewControllerForSubView(mCurrentSubView);
        // Maximizing covers the current sub view again, so it disappears if it is still marked
        // current.
        if (subViewController != null && subViewController != controller && subViewController.isCurrentSubView()) {
            subViewController.viewDidDisappear();
        }
        updateSubViewAppearance();
    }

    /**
     * The adult gate of the MainApp catalog ("adult" subcatalog), over everything else.
     */
    public void presentAdultView() {
        // An adult gate already open is not stacked a second time.
        if (mPopupController instanceof AdultViewBaseController) {
            return;
        }
        presentPopupViewControllerForModule("adultview", "AdultViewController");
    }

    @Override
    public void adultControllerDidVerifyAdult(AdultViewBaseController adultController) {
        // The popup is dismissed only if the gate is still the popup; catalog views reload in any
        // case so adult content can show.
        if (mPopupController == adultController) {
            dismissPopupViewController();
        }
        reloadCatalogView();
    }

    /**
     * Opens or closes the sidebar (the "sidebar" subcatalog of the MainApp catalog) from the left
     * edge.
     */
    protected void toggleSidebar() {
        final UIView contentView = getContentView();
        // The bounds are captured once for both slides.
        final Rect bounds = UIView.getBounds(contentView);
        if (mSidebarController == null) {
            // Opening makes a new sidebar controller from module "mainview" each time; a failed
            // creation leaves the sidebar closed.
            mSidebarController = (SidebarViewBaseController) createSubViewController(getClassForName("mainview", "SidebarViewController"));
            if (mSidebarController == null) {
                return;
            }
            mJobQueue.addJobHandler(mSidebarController);
            final View view = mSidebarController.getView();
            // The sidebar starts one screen width to the left and slides in: for a width of 1080
            // its x goes from -1080 to 0 over 300 ms.
            UIView.setFrame(view, new Rect(-bounds.width, 0, bounds.width, bounds.height));
            contentView.addView(view);
            // The sidebar appears as it slides in; the sub view under it is not told to disappear.
            mSidebarController.setOrientation(getSubViewOrientation());
            mSidebarController.viewWillAppear();
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    UIView.setFrame(view, new Rect(0, 0, bounds.width, bounds.height));
                }
            });
        } else {
            final SidebarViewBaseController controller = mSidebarController;
            // The field is cleared as closing starts, so a second toggle during the slide opens a
            // new sidebar rather than closing this one twice.
            mSidebarController = null;
            controller.viewDidDisappear();
            mJobQueue.removeJobHandler(controller);
            final View view = controller.getView();
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    UIView.setFrame(view, new Rect(-bounds.width, 0, bounds.width, bounds.height));
                }
            }, new RunBlock() {
                @Override
                public void run(Object param) {
                    // Removed and released only when the slide-out has ended.
                    UIView.removeFromSuperview(view);
                    controller.disappearSubviews();
                    controller.release();
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    // Status bar, idle timer, screen capture, audio and orientation follow the sub view in front
    //----------------------------------------------------------------------------------------------

    @Override
    public void updateStatusBarAppearance() {
        // Background, floating and worker controllers have no window to update.
        if (hasWindow()) {
            super.updateStatusBarAppearance();
        }
    }

    @Override
    protected boolean prefersStatusBarHidden() {
        // Either the base class or the front controller can hide the status bar; neither can force
        // it visible.
        SubViewController controller = getFrontSubViewController();
        return super.prefersStatusBarHidden() || (controller != null && controller.prefersStatusBarHidden());
    }

    @Override
    protected UIStatusBarStyle getPreferredStatusBarStyle() {
        SubViewController controller = getFrontSubViewController();
        // The front controller's style, or the base style when there are no controllers at all.
        return (controller != null) ? controller.getPreferredStatusBarStyle() : super.getPreferredStatusBarStyle();
    }

    @Override
    protected boolean prefersIdleTimerDisabled() {
        SubViewController controller = getFrontSubViewController();
        // Only the front controller can disable the idle timer; with no controllers it stays
        // enabled.
        return (controller != null) && controller.prefersIdleTimerDisabled();
    }

    @Override
    protected boolean prefersScreenCaptureDisabled() {
        SubViewController controller = getFrontSubViewController();
        // Only the front controller can block screen capture; with no controllers capture is
        // allowed.
        return (controller != null) && controller.prefersScreenCaptureDisabled();
    }

    @Override
    protected BKAudioSession.BKAudioSessionType getPreferredAudioSessionType() {
        SubViewController controller = getFrontSubViewController();
        return (controller != null) ? controller.getPreferredAudioSessionType() : super.getPreferredAudioSessionType();
    }

    @Override
    public int getAvailableInterfaceOrientations() {
        SubViewController controller = getFrontSubViewController();
        if (controller == null) {
            // With no main controller there is no front controller, and the base class decides.
            return super.getAvailableInterfaceOrientations();
        }
        // The sub view mask is translated: its portrait bit gives portrait, its landscape bit
        // gives both landscape sides. A mask with both bits gives both; a mask with neither gives
        // BKInterfaceOrientationMaskNone.
        int mask = controller.getSupportedOrientations();
        int orientations = BKInterfaceOrientationMaskNone;
        if ((mask & SubViewController.SubViewOrientationMaskPortrait) != 0) {
            orientations |= BKInterfaceOrientationMaskPortrait;
        }
        if ((mask & SubViewController.SubViewOrientationMaskLandscape) != 0) {
            orientations |= BKInterfaceOrientationMaskLandscapeAll;
        }
        return orientations;
    }

    @Override
    public boolean shouldAutorotate() {
        SubViewController controller = getFrontSubViewController();
        // Rotation needs the base class and the front controller to agree; with no front
        // controller the base class alone decides.
        return super.shouldAutorotate() && (controller == null || controller.shouldAutorotate());
    }

    /**
     * Every sub view learns the new orientation; each one lays itself out again after the next
     * layout pass, the one in front at once.
     */
    @Override
    public void willRotateToInterfaceOrientation(UIInterfaceOrientation toInterfaceOrientation, int duration) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);
        // The orientation comes from the target of the rotation rather than the interface
        // orientation at this moment.
        SubViewController.SubViewOrientation orientation = UIInterfaceOrientation.isLandscape(toInterfaceOrientation)
                ? SubViewController.SubViewOrientation.Landscape : SubViewController.SubViewOrientation.Portrait;
        // Every controller, including hidden sub views, the sidebar and the popup, learns the new
        // orientation, so a hidden one is already laid out when shown.
        for (SubViewController controller : getAllSubViewControllers()) {
            controller.setOrientation(orientation);
            controller.onConfigurationChanged(true);
        }
    }

    protected void updateSubViewAppearance() {
        // Each place that changes the front controller calls this, so the five settings always
        // change together.
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();
        configureOrientation();
    }

    //----------------------------------------------------------------------------------------------
    // Views of every sub view
    //----------------------------------------------------------------------------------------------

    public void reloadCatalogView() {
        // These methods fan out to every store controller among all controllers, hidden sub views
        // and the popup included, so a sub view shown later is already current.
        for (StoreViewBaseController controller : getStoreViewControllers()) {
            controller.reloadCatalogView();
        }
    }

    public void updateCatalogView() {
        for (StoreViewBaseController controller : getStoreViewControllers()) {
            controller.updateCatalogView();
        }
    }

    public void reloadMyBooksView() {
        for (StoreViewBaseController controller : getStoreViewControllers()) {
            controller.reloadMyBooksView();
        }
    }

    public void reloadPurchasesView() {
        for (StoreViewBaseController controller : getStoreViewControllers()) {
            controller.reloadPurchasesView();
        }
    }

    public void reloadReadingsView() {
        for (StoreViewBaseController controller : getStoreViewControllers()) {
            controller.reloadReadingsView();
        }
    }

    public void reloadPackagesView() {
        for (StoreViewBaseController controller : getStoreViewControllers()) {
            controller.reloadPackagesView();
        }
    }

    public void reloadWorksView() {
        for (StoreViewBaseController controller : getStoreViewControllers()) {
            controller.reloadWorksView();
        }
    }

    /**
     * Only the one package's cells are updated, in every store controller.
     */
    public void updatePackagesViewForPackage(PapyrusPackage pkg) {
        for (StoreViewBaseController controller : getStoreViewControllers()) {
            controller.updatePackagesViewForPackage(pkg);
        }
    }

    /**
     * A store view that binds to a path gets every later update for that path, from any sub view.
     */
    public void attachDataBinding(ArrayList<String> paths, StoreBaseView storeView) {
        // A view bound to several paths is listed under each; the contains check keeps a second
        // attach from adding it twice, so it gets each update once.
        for (String path : NSArray.safeArray(paths)) {
            ArrayList<StoreBaseView> storeViews = mDataBindings.get(path);
            if (storeViews == null) {
                storeViews = new ArrayList<StoreBaseView>();
                mDataBindings.put(path, storeViews);
            }
            if (!storeViews.contains(storeView)) {
                storeViews.add(storeView);
            }
        }
    }

    /**
     * A path whose last view detaches is removed, so the map holds no empty lists.
     */
    public void detachDataBinding(ArrayList<String> paths, StoreBaseView storeView) {
        for (String path : NSArray.safeArray(paths)) {
            ArrayList<StoreBaseView> storeViews = mDataBindings.get(path);
            if (storeViews != null) {
                storeViews.remove(storeView);
                if (storeViews.isEmpty()) {
                    mDataBindings.remove(path);
                }
            }
        }
    }

    public void updateBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        ArrayList<StoreBaseView> storeViews = mDataBindings.get(identifier);
        if (storeViews != null) {
            // A copy is iterated because a view may detach itself or others while updating, which
            // would change the list mid-loop.
            for (StoreBaseView storeView : new ArrayList<StoreBaseView>(storeViews)) {
                storeView.updateBindingDataForIdentifier(identifier, data);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Actions
    //----------------------------------------------------------------------------------------------

    /**
     * Actions the store controllers do not handle themselves. The sender and catalog may be null,
     * as for actions from a book or a script.
     */
    public void performActionWithParams(String action, PapyrusActionParams params, StoreCatalog catalog, SubViewController sender) {
        // The action must not be null; params must not be null either, since most branches read
        // from them.
        if (action.equals("subview")) {
            String subView = params.valueForProperty("subview");
            // "__CURRENT__" means the sub view already shown, so nothing switches.
            if (subView != null && !subView.equals("__CURRENT__")) {
                // A "popup" target makes a fresh controller each time; it is not cached and is
                // released when the popup is dismissed.
                if ("popup".equals(params.valueForProperty("target"))) {
                    SubViewController controller = createSubViewController(getClassForSubView(subView));
                    // The payment sub view needs the product before it is presented.
                    if (controller instanceof PaymentViewBaseController) {
                        ((PaymentViewBaseController) controller).setProductIdentifier(params.valueForProperty("product"));
                    }
                    if (controller != null) {
                        controller.setSubView(subView);
                        presentPopupViewController(controller);
                    }
                } else {
                    // A full-screen popup is dismissed first so the sub view switched to becomes
                    // visible; a minimized one stays.
                    if (mPopupController != null && !mPopupController.isViewMinimized()) {
                        dismissPopupViewController();
                    }
                    setCurrentSubView(subView);
                }
            }
        } else if (action.equals("subview-back")) {
            // Does nothing when no popup is open.
            dismissPopupViewController();
        } else if (action.equals("sidebar")) {
            toggleSidebar();
        } else if (action.equals("open") || action.equals("preview")) {
            openItemWithParams(params);
        } else if (action.equals("download")) {
            // An item the store does not know gets a 404 alert; a missing "item" does nothing.
            String itemIdentifier = params.valueForProperty("item");
            if (itemIdentifier != null && getMainStore().getItemForIdentifier(itemIdentifier) == null) {
                alertMessageWithError(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."), 404);
            } else if (itemIdentifier != null) {
                // The books storage item for the identifier is queued, and the My Books views
                // reload to show it queued.
                getBooksStorage().addItemToDownloadQueue(getBooksStorage().getItemForIdentifier(itemIdentifier));
                showMessage(BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다."));
                reloadMyBooksView();
            }
        } else if (action.equals("remove")) {
            String itemIdentifier = params.valueForProperty("item");
            if (itemIdentifier != null) {
                MyBooksItem item = getBooksStorage().getItemForIdentifier(itemIdentifier);
                // Only a book whose data is on the device has it discarded; the My Books views
                // reload either way.
                if (item.hasValidBook()) {
                    item.discardBook();
                }
                reloadMyBooksView();
            }
        } else if (action.equals("wishlist")) {
            // The wish-list button's item joins the wish list; its buttons then show it as added.
            String itemIdentifier = params.valueForProperty("item");
            // An unknown item is ignored without an alert.
            StoreItem item = (itemIdentifier != null) ? getMainStore().getItemForIdentifier(itemIdentifier) : null;
            if (item != null) {
                getWishList().addItem(item);
                // The list is synchronized before the catalog views update, so they read the saved
                // state.
                getWishList().synchronize();
                updateCatalogView();
            }
        } else if (action.equals("ad")) {
            showAdWithParams(params);
        } else if (action.equals("purchase")) {
            purchaseProductsWithParams(params);
        } else if (action.equals("review")) {
            // From a book (a store handles its own): the book closes and the current sub view
            // shows the review popup for the item, with the review saved for it.
            final HashMap<String, Object> data = new HashMap<String, Object>();
            // The review popup is opened with the item, source "review" and display unit "review".
            data.put("item", params.valueForProperty("item"));
            data.put("source", "review");
            data.put("display-unit", "review");
            // What this controller presented, the book, is dismissed first; the popup action runs
            // in the current sub view once that ends.
            dismissViewController(true, new Runnable() {
                @Override
                public void run() {
                    performActionInSubView("popup", mCurrentSubView, data);
                }
            });
        } else if (action.equals("app")) {
            String identifier = params.valueForProperty("app");
            if (identifier != null) {
                if (identifier.equals("__MAIN__")) {
                    // A mini app goes back to the main app.
                    if (mIdentifier != null) {
                        // On the main app, whose identifier is null, "__MAIN__" does nothing.
                        dismissViewController(true);
                    }
                } else {
                    openAppForIdentifier(identifier);
                }
            }
        } else if (action.equals("link")) {
            Uri url = params.URLForProperty("url");
            if (url != null) {
                // A missing or unreadable "url" does nothing.
                openURLWithTarget(url, params.valueForProperty("target"));
            }
        } else if (action.equals("event")) {
            String identifier = params.valueForProperty("event");
            if (identifier != null) {
                submitEventForIdentifier(identifier);
            }
        } else if (action.equals("coupon")) {
            String code = params.valueForProperty("coupon");
            if (code != null) {
                // Without a login the user is prompted instead, and the coupon is not kept for
                // later.
                if (getMainCloud().isLoggedIn()) {
                    registerCoupon(new StoreCoupon(code));
                } else {
                    promptToLogin();
                }
            }
        } else if (action.equals("work-start") || action.equals("work-stop")) {
            String subView = params.valueForProperty("subview");
            if (subView != null) {
                BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
                if (action.equals("work-start")) {
                    // All of the action's params become the work's info, both stored and handed to
                    // the service.
                    HashMap<String, Object> workInfo = params.getAllValues();
                    // Kept in the work manager, so the work starts again with the app.
                    getWorkManager().addWorkForSubView(subView, workInfo);
                    // The service is started per app identifier and sub view, so each mini app
                    // runs its own work.
                    delegate.startWorkServiceForAppIdentifier(mIdentifier, subView, workInfo);
                    showMessage(BKResources.getLocalizedString(R.string.msg_work_006, "작업이 시작되었습니다."));
                } else {
                    // Stopping forgets the work first, so it does not start again with the app.
                    getWorkManager().removeWorkForSubView(subView);
                    delegate.stopWorkServiceForAppIdentifier(mIdentifier, subView);
                    showMessage(BKResources.getLocalizedString(R.string.msg_work_007, "작업이 중지되었습니다."));
                }
            }
        } else if (action.equals("floating-start")) {
            final String subView = params.valueForProperty("subview");
            if (subView != null) {
                // Floating windows need the overlay permission.
                requestOverlayPermission(new RunBlock() {
                    // The answer arrives later through this block.
                    @Override
                    public void run(Object granted) {
                        // A denied or missing answer starts nothing.
                        if (Boolean.TRUE.equals(granted)) {
                            BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
                            delegate.startFloatingForAppIdentifier(mIdentifier, subView);
                            // The page's "floating" start script runs after the floating window
                            // has been started, with this app and the sub view as params.
                            performScriptWhenStartForType("floating", subView);
                        }
                    }
                });
            }
        } else if (action.equals("floating-stop")) {
            String subView = params.valueForProperty("subview");
            if (subView != null) {
                BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
                // The "floating" stop script runs after the delegate has stopped it.
                delegate.stopFloatingForAppIdentifier(mIdentifier, subView);
                performScriptWhenStopForType("floating", subView);
            }
        } else {
            // Unknown actions are only logged.
            Log.d(TAG, String.format("Unhandled action \"%s\"", action));
        }
    }

    /**
     * Called by a store controller for an action meant for another sub view; the display unit
     * carries the action's params.
     */
    public void performActionForDisplayUnit(String action, DisplayUnit displayUnit, StoreCatalog catalog) {
        HashMap<String, Object> dataDict = displayUnit.getDataDict();
        // A unit without "subview" has its action run on the MainApp page.
        String subView = NSDictionary.getStringForKey(dataDict, "subview");
        // "switch-subview" defaults to false; when set, the sub view is shown before the action
        // runs in it.
        if (NSDictionary.getBoolForKey(dataDict, "switch-subview", false)) {
            setCurrentSubView(subView);
        }
        performActionInSubView(action, subView, dataDict);
    }

    /**
     * An action from a link, a notification or another app. It runs once the main app has loaded,
     * in its sub view when the action is meant for one, else on the MainApp page.
     */
    public void performActionForDataDict(final HashMap<String, Object> data) {
        scheduleInitialHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                // Read when the handler runs, after the main app has loaded.
                String action = NSDictionary.getStringForKey(data, "action");
                // A data dict without "action" is ignored.
                if (action == null || mMainController == null) {
                    return;
                }
                PapyrusDataActionParams params = new PapyrusDataActionParams(data);
                // The MainApp controller decides whether the action belongs to another sub view.
                if (mMainController.shouldPassToOtherSubViewForActionWithParams(action, params)) {
                    // The data is wrapped in a display unit whose identifier is the action's name,
                    // so its "subview" and "switch-subview" keys steer
                    // performActionForDisplayUnit.
                    performActionForDisplayUnit(action, new DisplayUnit(action, "action", action, data), null);
                } else {
                    HashMap<String, Object> context = new HashMap<String, Object>();
                    context.put("action", action);
                    context.put("params", params);
                    // Otherwise the action runs on the MainApp page through the job queue.
                    mJobQueue.addJobNamed("MainView:PerformAction", context);
                }
            }
        });
    }

    public void performScriptForDataDict(final HashMap<String, Object> data) {
        scheduleInitialHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                // A data dict without "script" is ignored.
                String script = NSDictionary.getStringForKey(data, "script");
                if (script == null) {
                    return;
                }
                String subView = NSDictionary.getStringForKey(data, "subview");
                HashMap<String, Object> context = new HashMap<String, Object>();
                context.put("script", script);
                context.put("formData", data);
                // A missing subview, "__MAIN__" and "__CURRENT__" all run the script on the
                // MainApp page, not in the sub view shown.
                if (subView == null || subView.equals("__MAIN__") || subView.equals("__CURRENT__")) {
                    mJobQueue.addJobNamed("MainView:PerformScript", context);
                } else if (getSubViewControllerForSubView(subView, true) != null) {
                    if (NSDictionary.getBoolForKey(data, "switch-subview", false)) {
                        setCurrentSubView(subView);
                    }
                    // The store view job is told which sub view runs the script.
                    context.put("subview", subView);
                    mJobQueue.addJobNamed("StoreView:PerformScript", context);
                }
            }
        });
    }

    public void scheduleActionForDataDictWithAppIdentifier(final HashMap<String, Object> data, String identifier) {
        // The three schedule methods run their work on the mini app's controller: the handler's
        // argument is that controller, which then schedules the action on itself until its own
        // main app has loaded.
        scheduleHandlerForAppIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object controller) {
                ((MainViewBaseController) controller).performActionForDataDict(data);
            }
        });
    }

    public void scheduleScriptForDataDictWithAppIdentifier(final HashMap<String, Object> data, String identifier) {
        scheduleHandlerForAppIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object controller) {
                ((MainViewBaseController) controller).performScriptForDataDict(data);
            }
        });
    }

    public void scheduleActionForNotificationWithAppIdentifier(final HashMap<String, Object> data, String identifier) {
        scheduleHandlerForAppIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object controller) {
                ((MainViewBaseController) controller).performActionForNotification(data);
            }
        });
    }

    /**
     * A tapped notification: the MainApp page's "script-when-notify" sees it, then its action or
     * script runs.
     */
    public void performActionForNotification(final HashMap<String, Object> data) {
        scheduleInitialHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                MainAppCatalogView catalogView = getMainAppCatalogView();
                if (catalogView != null) {
                    // The notify script sees the notification first; then "action" wins over
                    // "script", and a notification with neither only reaches the notify script.
                    catalogView.performScriptWhenNotifyWithParams(data);
                }
                if (NSDictionary.getStringForKey(data, "action") != null) {
                    performActionForDataDict(data);
                } else if (NSDictionary.getStringForKey(data, "script") != null) {
                    performScriptForDataDict(data);
                }
            }
        });
    }

    /**
     * A downloaded file may name an action and a sub view to run it in.
     */
    public void performActionWhenDoneForFile(StoreFile file) {
        String action = file.getActionWhenDone();
        if (action != null) {
            // The file's params are copied, so adding the keys leaves the file's own dictionary
            // unchanged; null params give an empty dictionary.
            HashMap<String, Object> data = new HashMap<String, Object>(NSDictionary.safeDictionary(file.getParamsWhenDone()));
            data.put("action", action);
            // A file without a sub view runs its action on the MainApp page.
            data.put("subview", (file.getSubViewWhenDone() != null) ? file.getSubViewWhenDone() : "__MAIN__");
            performActionForDataDict(data);
        }
    }

    public void performScriptWhenDoneForFile(StoreFile file) {
        String script = file.getScriptWhenDone();
        if (script != null) {
            HashMap<String, Object> data = new HashMap<String, Object>(NSDictionary.safeDictionary(file.getParamsWhenDone()));
            data.put("script", script);
            // A file without a sub view runs its script on the MainApp page.
            data.put("subview", (file.getSubViewWhenDone() != null) ? file.getSubViewWhenDone() : "__MAIN__");
            performScriptForDataDict(data);
        }
    }

    /**
     * A catalog of another app, shown here in a store popup once it is available.
     */
    public void openCatalogForIdentifier(String identifier) {
        final StoreCatalog catalog = getMainStore().getCatalogForIdentifier(identifier);
        // The popup is made only once the catalog has data; a failed download ends in an alert and
        // no popup.
        downloadCatalogWithHandler(catalog, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreViewBaseController controller = (StoreViewBaseController) createSubViewController(getClassForName("storeview", "StoreViewController"));
                if (controller != null) {
                    // Presenting loads the controller's views, which the catalog is then set on.
                    presentPopupViewController(controller);
                    controller.setCatalog(catalog);
                }
            }
        });
    }

    /**
     * The handler runs once the catalog has data, at once when it has. A catalog without data is
     * downloaded behind the progress throbber first.
     */
    public void downloadCatalogWithHandler(final StoreCatalog catalog, final RunBlock handler) {
        // A catalog with a version that needs no update calls the handler synchronously, without a
        // throbber. A null version means it has never been downloaded.
        if (catalog.getVersion() != null && !catalog.needsToUpdate()) {
            handler.run(catalog);
            return;
        }

        final MainStore mainStore = getMainStore();
        // The observer lives in a one-element array so the handler can remove its own observer,
        // which does not exist yet when the handler is written.
        final MainStore.StoreObserver[] observer = new MainStore.StoreObserver[1];
        // Only the four catalog update callbacks matter here, so the observer answers the others
        // by doing nothing.
        observer[0] = storeObserverWithHandler("CatalogDownloadObserver", new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // Callbacks for other catalogs are ignored; the second argument is the catalog and
                // the third the size, progress or error code.
                if (args == null || args.length < 2 || args[1] != catalog) {
                    return null;
                }
                if (name.equals("storeWillUpdateCatalog")) {
                    // The throbber learns the total before portions arrive.
                    if (mThrobberView != null) mThrobberView.setTotalSize(((Number) args[2]).longValue());
                } else if (name.equals("storeDidReceivePortionOfCatalog")) {
                    if (mThrobberView != null) mThrobberView.setProgress(((Number) args[2]).longValue());
                } else if (name.equals("storeDidUpdateCatalog")) {
                    // The observer is removed before the handler runs, so one update ends it
                    // exactly once.
                    mainStore.removeObserver(observer[0]);
                    unfreeze();
                    handler.run(catalog);
                } else if (name.equals("storeDidFailToUpdateCatalogWithError")) {
                    mainStore.removeObserver(observer[0]);
                    unfreeze();
                    // The throbber is gone and the error code from the store goes into the alert;
                    // the handler is not called.
                    alertMessageWithError(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."), ((Number) args[2]).intValue());
                }
                return null;
            }
        });
        // The observer is added before the update starts, so no early callback is missed.
        mainStore.addObserver(observer[0]);
        // Progress mode, so the size and portion callbacks can move the throbber.
        freezeWithProgressMessage(BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중..."));
        mainStore.updateCatalog(catalog);
    }

    /**
     * Runs the action in the sub view's controller, made if needed, or on the MainApp page for
     * "__MAIN__". The params name the current sub view, so the action is not passed on again.
     */
    protected void performActionInSubView(String action, String subView, HashMap<String, Object> dataDict) {
        // A copy, so the caller's dictionary keeps its own "subview" and "switch-subview"; null
        // gives an empty dictionary.
        HashMap<String, Object> data = new HashMap<String, Object>(NSDictionary.safeDictionary(dataDict));
        data.put("subview", "__CURRENT__");
        // Removed so the receiving controller does not switch sub views a second time.
        data.remove("switch-subview");

        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("action", action);
        context.put("params", new PapyrusDataActionParams(data));
        // A null sub view or "__MAIN__" sends the action to the MainApp page.
        if (subView == null || subView.equals("__MAIN__")) {
            mJobQueue.addJobNamed("MainView:PerformAction", context);
        } else if (getSubViewControllerForSubView(subView, true) != null) {
            context.put("subview", subView);
            mJobQueue.addJobNamed("StoreView:PerformAction", context);
        }
    }

    /**
     * Opens a book of "My Books" ("item", "episode"); one not on the device yet is queued for
     * download.
     */
    protected void openItemWithParams(PapyrusActionParams params) {
        String itemIdentifier = params.valueForProperty("item");
        if (itemIdentifier == null) {
            return;
        }
        StoreItem storeItem = getMainStore().getItemForIdentifier(itemIdentifier);
        // Articles skip My Books and come from the article server.
        if (storeItem != null && storeItem.getType().equals("article")) {
            openArticleForIdentifier(itemIdentifier);
            return;
        }
        String episode = params.valueForProperty("episode");
        // An empty episode counts as none; openTrack and
        // bookViewControllerDidRequestToOpenItemForIdentifier pass "" for no episode.
        if (episode != null && episode.length() == 0) {
            episode = null;
        }
        MyBooksItem item = getBooksStorage().getItemForIdentifier(itemIdentifier);
        if (getBooksStorage().canOpenItem(item) || item.getBook().isEmbedded()) {
            // Whether the book is unread is read before it loads and becomes the viewer's
            // isNewBook.
            boolean newBook = item.isUnread();
            if (item.loadBook()) {
                // The viewer starts at the recent location saved for this episode.
                presentBookViewControllerForEpisode(item.getBook(), episode, item.getRecentLocationForEpisode(episode), newBook);
            } else {
                alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
            }
        } else if (storeItem == null) {
            // An item that the store doesn't hold has nothing to download.
            alertMessageWithError(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."), 404);
        } else {
            // An item that cannot be opened yet but is in the store is queued for download
            // instead.
            getBooksStorage().addItemToDownloadQueue(item);
            showMessage(BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다."));
            reloadMyBooksView();
        }
    }

    /**
     * "products" (several, comma separated) or "product"; a single product is paid with
     * "pricing-product" when given. The payment agent asks the user before paying.
     */
    protected void purchaseProductsWithParams(final PapyrusActionParams params) {
        // "products" wins over "product"; both may hold several identifiers.
        ArrayList<String> identifiers = params.valuesForProperty("products");
        if (identifiers == null) {
            identifiers = params.valuesForProperty("product");
        }
        if (identifiers == null || identifiers.isEmpty()) {
            return;
        }
        // Products are asked for with cache allowed.
        getMainStore().queryProductListForIdentifiers(identifiers, false, new RunBlock() {
            @Override
            public void run(Object data) {
                @SuppressWarnings("unchecked")
                final ArrayList<StoreProduct> products = (ArrayList<StoreProduct>) data;
                // The purchase steps are built here but run later, once the product can be priced.
                final Runnable purchase = new Runnable() {
                    @Override
                    public void run() {
                        if (products == null || products.isEmpty()) {
                            alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
                        } else if (products.size() == 1) {
                            StoreProduct product = products.get(0);
                            String pricingIdentifier = params.valueForProperty("pricing-product");
                            // A "pricing-product" the store does not know falls back to the
                            // product's default pricing.
                            PricingProduct pricingProduct = (pricingIdentifier != null) ? getMainStore().getPricingProductForQualifiedIdentifier(pricingIdentifier) : null;
                            if (pricingProduct == null) {
                                pricingProduct = getMainStore().getDefaultPricingProductForProduct(product);
                            }
                            // Only what its store can sell is bought: the purchase button shows no price for anything else.
                            if (!pricingProduct.canPurchase()) {
                                alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
                                return;
                            }
                            // The button's "points" are the points to pay with, tried in order.
                            ArrayList<String> pointsIdentifiers = params.valuesForProperty("points");
                            // Points the store does not know are skipped; without "points" the
                            // pricing product keeps its own list.
                            if (pointsIdentifiers != null) {
                                ArrayList<StorePoints> pointsList = new ArrayList<StorePoints>();
                                for (String pointsIdentifier : pointsIdentifiers) {
                                    StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);
                                    if (points != null) {
                                        pointsList.add(points);
                                    }
                                }
                                pricingProduct.setPointsList(pointsList);
                            }
                            getMainStore().purchaseProduct(product, pricingProduct);
                        } else {
                            // Several products are bought together through one store: the "store"
                            // param, else the first product's default store.
                            String store = params.valueForProperty("store", products.get(0).getDefaultStore());
                            getMainStore().purchaseProductList(products, store, null);
                        }
                    }
                };
                // The purchase, with its alerts and payment screens, runs on the main thread.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The store asks for a product's price only after the query's handler, so
                        // a single product not priced yet is checked once its payment stores answer.
                        if (products != null && products.size() == 1) {
                            performBlockWhenProductIsUpdatedForPayment(products.get(0), purchase);
                        } else {
                            purchase.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the block at once when the product needs no update for payment, else once the store's
     * update for it has succeeded or failed.
     */
    protected void performBlockWhenProductIsUpdatedForPayment(final StoreProduct product, final Runnable block) {
        // A product already priced for payment runs the block synchronously.
        if (!product.needsUpdatingForPayment()) {
            block.run();
            return;
        }
        final MainStore mainStore = getMainStore();
        final MainStore.StoreObserver[] observer = new MainStore.StoreObserver[1];
        observer[0] = storeObserverWithHandler("PaymentUpdateObserver", new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // Success and failure both run the block, so the block's own checks decide what
                // the user sees. The second argument is a map keyed by product identifiers, and
                // this product must be in it.
                if ((name.equals("storeDidUpdateProductsForPayment") || name.equals("storeDidFailToUpdateProductsForPaymentWithError"))
                        && ((HashMap<?, ?>) args[1]).containsKey(product.getIdentifier())) {
                    // Removed before the block runs, so the block runs at most once.
                    mainStore.removeObserver(observer[0]);
                    block.run();
                }
                return null;
            }
        });
        // The block runs only from that callback; nothing else here runs it.
        mainStore.addObserver(observer[0]);
    }

    /**
     * A store observer that passes each store callback to the handler and answers equals,
     * hashCode and toString (the given name) itself.
     */
    private static MainStore.StoreObserver storeObserverWithHandler(final String name, final InvocationHandler handler) {
        // A dynamic proxy implements MainStore.StoreObserver, so the callers only handle the
        // callbacks they need.
        return (MainStore.StoreObserver) Proxy.newProxyInstance(MainStore.StoreObserver.class.getClassLoader(),
                new Class[]{ MainStore.StoreObserver.class }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String methodName = method.getName();
                if (methodName.equals("equals")) {
                    // Identity equality lets removeObserver find exactly this proxy; passing
                    // equals to the handlers would answer null and fail.
                    return proxy == args[0];
                } else if (methodName.equals("hashCode")) {
                    // Consistent with identity equality, so the observer works as a key or in a
                    // set.
                    return System.identityHashCode(proxy);
                } else if (methodName.equals("toString")) {
                    // The name stands for the proxy in logs.
                    return name;
                }
                // Every other method goes to the caller's handler; those here return null, which
                // suits callbacks that return nothing.
                return handler.invoke(proxy, method, args);
            }
        });
    }

    /**
     * An ad of the store ("ad") is shown by its vendor; one that rewards a product asks the payment
     * server for it once it has been watched to the end.
     */
    protected void showAdWithParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("ad");
        StoreAd ad = (identifier != null) ? getMainStore().getAdForIdentifier(identifier) : null;
        if (ad != null) {
            // The ad's identifier is added to its data so the finish and failure callbacks can
            // find the StoreAd again.
            HashMap<String, Object> data = new HashMap<String, Object>(ad.getDataDict());
            data.put("ad", identifier);
            AdsStore.getMainStore().addObserver(this);
            // The vendor shows the ad with the data, whether it carries a reward, and true.
            AdsStore.getMainStore().showAdForVendor(ad.getVendor(), data, ad.hasReward(), true);
        }
    }

    @Override
    public void adsStoreDidLoadAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict) {
    }

    @Override
    public void adsStoreDidFailToLoadAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict) {
    }

    @Override
    public void adsStoreDidFinishShowingAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict, boolean complete, boolean skipped) {
        // The ad is found by the "ad" key showAdWithParams added.
        StoreAd ad = getMainStore().getAdForIdentifier(NSDictionary.getStringForKey(dataDict, "ad"));
        // The reward is asked for only after a complete, unskipped viewing of an ad that has one.
        if (ad != null && ad.hasReward() && complete && !skipped) {
            getMainStore().requestRewardForAd(ad);
        }
    }

    /** No ad to show: the user hears of it unless the ad is in quiet mode. */
    @Override
    public void adsStoreDidFailToShowAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict) {
        StoreAd ad = getMainStore().getAdForIdentifier(NSDictionary.getStringForKey(dataDict, "ad"));
        if (ad != null && !ad.isQuietMode()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
        }
    }

    protected void submitEventForIdentifier(String identifier) {
        getMainStore().queryEventForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object data) {
                final StoreEvent event = (StoreEvent) data;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The checks run in order: unknown event, login needed, already done, info
                        // to confirm, then submit. For example an event already done only shows
                        // its done message and is never submitted again.
                        if (event == null) {
                            alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
                        } else if (event.isLoginRequired() && !getMainCloud().isLoggedIn()) {
                            promptToLogin();
                        } else if (getMainStore().isEventDone(event)) {
                            alertMessageForEvent(event, event.getDoneMessage());
                        } else if (event.getInfoMessage() != null && !event.isQuietMode()) {
                            // The info message is confirmed first; the event is submitted from the
                            // alert's handler.
                            alertMessageWithHandler(event.getInfoMessage(), new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    submitEvent(event);
                                }
                            });
                        } else {
                            submitEvent(event);
                        }
                    }
                });
            }
        });
    }

    /** Submits the event and tells the user how it went, in the words of the event's data. */
    protected void submitEvent(final StoreEvent event) {
        final MainStore mainStore = getMainStore();
        final MainStore.StoreObserver[] observer = new MainStore.StoreObserver[1];
        observer[0] = storeObserverWithHandler("EventSubmitObserver", new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // Callbacks are matched by event identifier, not by instance, since the store may
                // report another object for the same event.
                if ((name.equals("storeDidSubmitEvent") || name.equals("storeDidFailToSubmitEvent"))
                        && ((StoreEvent) args[1]).getIdentifier().equals(event.getIdentifier())) {
                    mainStore.removeObserver(observer[0]);
                    if (name.equals("storeDidSubmitEvent")) {
                        alertMessageForEvent(event, event.getSuccessMessage());
                    } else if (event.getFailMessage() == null && !event.isQuietMode()) {
                        alertMessageWithError(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."), ((Number) args[2]).intValue());
                    } else {
                        alertMessageForEvent(event, event.getFailMessage());
                    }
                }
                return null;
            }
        });
        // The observer is added before the event is submitted, so a quick answer is not missed.
        mainStore.addObserver(observer[0]);
        mainStore.submitEvent(event);
    }

    /** An event in quiet mode, or one whose data gives no message, shows none. */
    private void alertMessageForEvent(StoreEvent event, String message) {
        if (message != null && !event.isQuietMode()) {
            alertMessage(message);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Books
    //----------------------------------------------------------------------------------------------

    public void presentBookViewControllerForEpisode(PapyrusBook book, String episode) {
        // Starts at the book's recent location for the episode and never counts as a new book.
        presentBookViewControllerForEpisode(book, episode, book.getRecentLocationForEpisode(episode), false);
    }

    /**
     * The viewer follows the content type (or the identifier's prefix) of the book: article, audio
     * book, webtoon, comic, story, else the paged book view. A new book starts without asking to
     * jump to a recent page.
     */
    public void presentBookViewControllerForEpisode(PapyrusBook book, String episode, long startOffset, boolean isNewBook) {
        // A book whose viewer class does not exist in module "bookview" opens nothing and runs no
        // script.
        Class viewControllerClass = getClassForName("bookview", getClassNameForBook(book));
        if (viewControllerClass == null) {
            return;
        }
        // The book, episode, start offset, new-book flag and this controller as delegate are
        // handed over before the viewer's intent is sent.
        PapyrusBookViewController.setInitialParams(book, episode, startOffset, isNewBook, this);
        presentViewController(new Intent(getApplicationContext(), viewControllerClass), true, null);

        // The open script gets the book and, when given, the episode; its type comes from
        // getTypeForBook.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("book", book.getIdentifier());
        if (episode != null) {
            params.put("episode", episode);
        }
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            catalogView.performScriptWhenOpenForType(getTypeForBook(book), params);
        }
    }

    public void presentArticleViewController(PapyrusArticle article) {
        // Articles open without an episode and never count as new.
        presentBookViewControllerForEpisode(article, null, article.getRecentLocationForEpisode(null), false);
    }

    /**
     * An article comes from the article server each time it is opened: its zipped folder is
     * unzipped into the article's own place, then shown in the article viewer.
     */
    protected void openArticleForIdentifier(final String identifier) {
        final ArticleStore store = getArticleStore();
        // The zip goes to "<identifier>.zip" under the article store's base path; the same path is
        // used to unzip and delete it.
        final String zipPath = NSString.getStringByAppendingPathComponent(store.getBasePath(), identifier + ".zip");
        // The observer reacts only to the finish or failure for this identifier and removes itself
        // then; the other callbacks do nothing.
        store.addObserver(new ArticleStore.StoreObserver() {
            @Override
            public void articleStoreDidFinishDownloadArticle(ArticleStore articleStore, String article) {
                if (article.equals(identifier)) {
                    store.removeObserver(this);
                    unfreeze();
                    PapyrusArticle paper = new PapyrusArticle(identifier);
                    paper.updateWithZippedFile(zipPath);
                    // The zip is deleted after unzipping, whether or not the article reloads.
                    BKFileManager.removeItemAtPath(zipPath);
                    if (paper.reload()) {
                        presentArticleViewController(paper);
                    } else {
                        alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
                    }
                }
            }

            @Override
            public void articleStoreDidFailToDownloadArticleWithError(ArticleStore articleStore, String article, int errorCode) {
                if (article.equals(identifier)) {
                    store.removeObserver(this);
                    unfreeze();
                    alertMessageWithError(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."), errorCode);
                }
            }

            @Override public void articleStoreWillStartDownloadArticle(ArticleStore articleStore, String article, long expectedBytes) { }
            @Override public void articleStoreDidReceivePortionOfArticle(ArticleStore articleStore, String article, long receivedBytes) { }
            @Override public void articleStoreDidLikeArticle(ArticleStore articleStore, String article) { }
            @Override public void articleStoreDidFailToLikeArticleWithError(ArticleStore articleStore, String article, int errorCode) { }
            @Override public void articleStoreDidReceiveStatusForArticle(ArticleStore articleStore, HashMap<String, Object> status, String article) { }
            @Override public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore articleStore, String article, int errorCode) { }
            @Override public void articleStoreDidReceiveRecommendListForArticle(ArticleStore articleStore, ArrayList<Object> list, String article) { }
            @Override public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore articleStore, String article, int errorCode) { }
        });
        // The screen is frozen before the download starts; both outcomes unfreeze it.
        freezeWithProgressMessage(BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중..."));
        store.downloadArticle(identifier, zipPath);
    }

    protected String getClassNameForBook(PapyrusBook book) {
        // The checks go in this order, so a book both audio and comic opens in the audio book
        // viewer; getTypeForBook follows the same order.
        if (book instanceof PapyrusArticle) return "ArticleViewController";
        if (book.isAudio()) return "AudioBookViewController";
        if (book.isWebtoon()) return "WebtoonViewController";
        if (book.isComic()) return "ComicViewController";
        if (book.isStory()) return "StoryViewController";
        return "BookViewController";
    }

    protected String getTypeForBook(PapyrusBook book) {
        if (book instanceof PapyrusArticle) return "article";
        if (book.isAudio()) return "audiobook";
        if (book.isWebtoon()) return "webtoon";
        if (book.isComic()) return "comic";
        if (book.isStory()) return "story";
        return "book";
    }

    /**
     * True when the reading series was opened on this book, so its tracks are the book's
     * neighbours.
     */
    protected boolean isReadingSeriesForBook(PapyrusBook book) {
        int index = mReadingSeries.getCurrentIndex();
        // A current index of Integer.MAX_VALUE - 1, or a series without a data source, is not the
        // series for any book.
        if (index == Integer.MAX_VALUE - 1 || mReadingSeries.getDataSource() == null) {
            return false;
        }
        // The track at the current index must hold the same item identifier as the book.
        ReadingTrack track = mReadingSeries.getDataSource().readingSeriesGetTrackAtIndex(mReadingSeries, index);
        return track != null && track.getItem() != null && track.getItem().getIdentifier().equals(book.getIdentifier());
    }

    /**
     * The points that pay for reading the book: those of the product that holds its item.
     */
    protected StorePoints getPointsForBook(PapyrusBook book) {
        // Store item, then the product for points that contains it, then that product's points; a
        // miss at any step gives null.
        StoreItem item = getMainStore().getItemForIdentifier(book.getIdentifier());
        StoreProduct product = (item != null) ? getMainStore().getProductForPointsContainsItem(item) : null;
        return (product != null) ? getMainStore().getPointsForProduct(product) : null;
    }

    /**
     * The book controller is closed first; the track's open action (or "open") then runs here.
     */
    protected void openTrack(final PapyrusBookViewController controller, final ReadingTrack track) {
        if (track == null || track.getItem() == null) {
            return;
        }
        // The series' open-action data is copied and given the track's item and episode.
        final HashMap<String, Object> data = new HashMap<String, Object>(NSDictionary.safeDictionary(mReadingSeries.getDataDictForActionWhenOpen()));
        data.put("item", track.getItem().getIdentifier());
        // "" stands for no episode; openItemWithParams treats an empty episode as none.
        data.put("episode", (track.getEpisode() != null) ? track.getEpisode() : "");
        // The book closes first; the action runs only once it is gone.
        controller.dismissViewController(true, new Runnable() {
            @Override
            public void run() {
                // Series data without an "action" opens the item.
                String action = NSDictionary.getStringForKey(data, "action", "open");
                performActionWithParams(action, new PapyrusDataActionParams(data), null, null);
            }
        });
    }

    @Override
    public boolean isBlindModeForBookViewController(PapyrusBookViewController controller) {
        return getMainStore().isBlindMode();
    }

    @Override
    public boolean hasNextItemForBookViewController(PapyrusBookViewController controller) {
        // Neighbours count only while the series was opened on this book.
        return isReadingSeriesForBook(controller.getBook()) && mReadingSeries.hasNextTrack();
    }

    @Override
    public boolean hasPrevItemForBookViewController(PapyrusBookViewController controller) {
        return isReadingSeriesForBook(controller.getBook()) && mReadingSeries.hasPrevTrack();
    }

    @Override
    public boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController controller) {
        return mReadingSeries.shouldPromptNextTrack();
    }

    @Override
    public boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController controller) {
        return mReadingSeries.shouldPromptPrevTrack();
    }

    @Override
    public void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController controller) {
        openTrack(controller, mReadingSeries.next());
    }

    @Override
    public void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController controller) {
        openTrack(controller, mReadingSeries.prev());
    }

    @Override
    public void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController controller, final String identifier, final String episodeName) {
        // The book closes before the other item opens.
        controller.dismissViewController(true, new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("item", identifier);
                data.put("episode", (episodeName != null) ? episodeName : "");
                openItemWithParams(new PapyrusDataActionParams(data));
            }
        });
    }

    /**
     * The products that the item requires are bought here, after the book is closed.
     */
    @Override
    public void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController controller, final String identifier) {
        controller.dismissViewController(true, new Runnable() {
            @Override
            public void run() {
                getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                    @Override
                    public void run(Object data) {
                        final StoreItem item = (StoreItem) data;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The item's "required-products"; an item not found or without
                                // them gets the generic alert.
                                ArrayList<String> products = (item != null) ? NSDictionary.<String>getArrayForKey(item.getDataDict(), "required-products") : null;
                                if (products == null || products.isEmpty()) {
                                    alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
                                    return;
                                }
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                // Joined with commas into "products", the form
                                // purchaseProductsWithParams reads.
                                params.put("products", android.text.TextUtils.join(",", products));
                                purchaseProductsWithParams(new PapyrusDataActionParams(params));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The host has nothing of its own on top of a book, so the book handles the key (its panels
     * first, then closing); the close is reported through bookViewControllerDidEndReadingAtLocation.
     */
    @Override
    public boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController controller) {
        return false;
    }

    /**
     * Points are bought in the "recharger" sub view, over the main screen.
     */
    @Override
    public void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController controller) {
        controller.dismissViewController(true, new Runnable() {
            @Override
            public void run() {
                // The catalog names which sub view is the "recharger"; without one nothing opens.
                String subView = getMainAppCatalog().getSubViewForType("recharger");
                SubViewController rechargerController = (subView != null) ? createSubViewController(getClassForSubView(subView)) : null;
                if (rechargerController != null) {
                    rechargerController.setSubView(subView);
                    presentPopupViewController(rechargerController);
                }
            }
        });
    }

    @Override
    public String getPointsTypeForBookViewController(PapyrusBookViewController controller) {
        StorePoints points = getPointsForBook(controller.getBook());
        return (points != null) ? points.getType() : null;
    }

    @Override
    public long getTotalPointsForBookViewController(PapyrusBookViewController controller) {
        StorePoints points = getPointsForBook(controller.getBook());
        PointsInfo info = (points != null) ? getMainStore().getPointsInfoForPoints(points) : null;
        // 0 when the book has no points or the store has no info for them.
        return (info != null) ? info.getTotalAmount() : 0;
    }

    @Override
    public void bookViewControllerDidConsumePoints(PapyrusBookViewController controller, long points) {
        StorePoints storePoints = getPointsForBook(controller.getBook());
        if (storePoints != null) {
            // Consumed points are charged to the book's points; a book without points charges
            // nothing.
            getMainStore().consumePoints(storePoints, points);
        }
    }

    @Override
    public void bookViewControllerDidExhaustPoints(PapyrusBookViewController controller) {
        // The store is asked for the points again once the book has used them up.
        getMainStore().inquirePoints();
    }

    /**
     * The book joins the recent books and the page's "script-when-read@start" runs.
     */
    @Override
    public void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController controller, long location) {
        MyBooksItem item = getBooksStorage().getItemForIdentifier(controller.getBook().getIdentifier());
        // The item is added and the list saved before the start script runs.
        getRecentBooks().addItem(item);
        getRecentBooks().synchronize();
        performScriptWhenReadForAction("start", controller, location);
    }

    /**
     * Reading ends when the book is closed: the place is kept (and sent to the cloud for a cloud
     * item), and the page's close and read scripts run.
     */
    @Override
    public void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController controller, long location) {
        PapyrusBook book = controller.getBook();
        MyBooksItem item = getBooksStorage().getItemForIdentifier(book.getIdentifier());
        // The location is saved with the book's volume, the episode and the current time.
        item.setRecentLocationForEpisode(location, book.getVolume(), controller.getEpisode(), new Date());
        item.synchronize();
        // Only items that can sync to the cloud send the location there.
        if (getBooksStorage().canItemSyncToCloud(item)) {
            getBooksStorage().saveLocationForItem(item, controller.getEpisode());
        }
        reloadReadingsView();
        reloadMyBooksView();
        // The "end" read script runs before the close script for the book's type.
        performScriptWhenReadForAction("end", controller, location);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("book", book.getIdentifier());
        // The location goes to the scripts as a decimal string.
        params.put("location", String.valueOf(location));
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            catalogView.performScriptWhenCloseForType(getTypeForBook(book), params);
        }
    }

    @Override
    public void bookViewControllerDidMoveToLocation(PapyrusBookViewController controller, long location) {
        performScriptWhenReadForAction("move", controller, location);
    }

    @Override
    public void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController controller) {
        performScriptWhenReadForAction("first-page", controller, controller.getCurrentLocation());
    }

    @Override
    public void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController controller) {
        performScriptWhenReadForAction("last-page", controller, controller.getCurrentLocation());
    }

    /**
     * Each interval of reading becomes a track record, sent with the other records of the books
     * storage.
     */
    @Override
    public void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController controller, long duration) {
        PapyrusBook book = controller.getBook();
        TrackRecord record = new TrackRecord();
        // The user is recorded only when there is a cloud session.
        CloudSession session = getMainCloud().getSession();
        if (session != null) {
            record.setUser(session.getUserID());
        }
        record.setItem(book.getIdentifier());
        StoreItem item = getMainStore().getItemForIdentifier(book.getIdentifier());
        // The record names the purchased product that contains the item, when there is one.
        StoreProduct product = (item != null) ? getMainStore().getPurchasedProductContainsItem(item) : null;
        if (product != null) {
            record.setProduct(product.getIdentifier());
        }
        StorePoints points = getPointsForBook(book);
        if (points != null) {
            record.setPoints(points.getIdentifier());
        }
        record.setDate(new Date());
        // The book reports milliseconds; track records and the tracker count seconds.
        record.setDuration(duration / 1000);
        record.setLocation(controller.getCurrentLocation());
        record.setVolume(book.getVolume());
        getBooksStorage().saveTrackRecord(record);
    }

    @Override
    public void bookViewControllerDidSaveMark(PapyrusBookViewController controller, PapyrusMark mark) {
        MyBooksItem item = getBooksStorage().getItemForIdentifier(controller.getBook().getIdentifier());
        // Marks are updated on the item first; cloud sync follows only for items allowed to sync.
        item.updateMarks();
        if (getBooksStorage().canItemSyncToCloud(item)) {
            getBooksStorage().syncMarksForItem(item);
        }
    }

    @Override
    public void bookViewControllerDidFireAction(PapyrusBookViewController controller, String actionName, PapyrusActionParams params) {
        // Book actions have no catalog and no sender.
        performActionWithParams(actionName, params, null, null);
    }

    @Override
    public HashMap<String, Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController controller, long location) {
        // The series' open-action data goes to the book only while the series was opened on it.
        return isReadingSeriesForBook(controller.getBook()) ? mReadingSeries.getDataDictForActionWhenOpen() : null;
    }

    protected void performScriptWhenReadForAction(String action, PapyrusBookViewController controller, long location) {
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("book", controller.getBook().getIdentifier());
            params.put("location", String.valueOf(location));
            catalogView.performScriptWhenReadForAction(action, params);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Mini apps
    //----------------------------------------------------------------------------------------------

    /**
     * An installed mini app opens on its own screen; one already open stays as it is.
     */
    public void openAppForIdentifier(String identifier) {
        // An app already on screen is left alone, with no open script and no change to its opened
        // date.
        if (getAppViewControllerForIdentifier(identifier) != null) {
            return;
        }
        // An identifier with no installed package gets the generic alert.
        PapyrusPackage pkg = getPackageStorage().getPackageForIdentifier(identifier);
        if (pkg == null) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
            return;
        }
        // The app's own MainApp catalog supplies the storage path for its stores.
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier(PapyrusCatalog.getIdentifierForAppID(identifier, "MainApp"));
        presentAppViewController(identifier, catalog.getStoragePath(), pkg);
        // The opened date is set after the app is presented.
        getPackageStorage().updateOpenedDateForPackage(pkg, new Date());

        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            // The open script gets the package's type, "app" by default, and {"app": identifier}.
            catalogView.performScriptWhenOpenForType(getTypeForPackage(pkg), getParamsForApp(identifier));
        }
    }

    public void presentAppViewController(String identifier, String storagePath, PapyrusPackage appPackage) {
        Class viewControllerClass = getClassForName("appview", "AppViewController");
        if (viewControllerClass == null) {
            return;
        }
        // The identifier, storage path and package are handed to the new app screen before its
        // intent is sent.
        AppViewBaseController.setInitialParams(identifier, storagePath, appPackage);
        presentViewController(new Intent(getApplicationContext(), viewControllerClass), true, null);
    }

    /**
     * The closing app saved a new screenshot, so its package views are drawn again.
     */
    public void didCloseAppForIdentifier(String identifier) {
        PapyrusPackage pkg = getPackageStorage().getPackageForIdentifier(identifier);
        if (pkg != null) {
            updatePackagesViewForPackage(pkg);
        }
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            // A package no longer installed still gets a close script, with type "app".
            catalogView.performScriptWhenCloseForType(getTypeForPackage(pkg), getParamsForApp(identifier));
        }
    }

    @Override
    public void packageStorageDidInstallPackage(PackageStorage storage, PapyrusPackage pkg) {
        reloadPackagesView();
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            // The install script follows the reload of the package views.
            catalogView.performScriptWhenInstallForType(getTypeForPackage(pkg), getParamsForApp(pkg.getIdentifier()));
        }
    }

    @Override
    public void packageStorageDidUninstallPackage(PackageStorage storage, PapyrusPackage pkg) {
        // Posted, so that a packages view removing the package's cell finishes that first.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                reloadPackagesView();
            }
        });
        // The uninstall script runs at once, before the delayed reload.
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            catalogView.performScriptWhenUninstallForType(getTypeForPackage(pkg), getParamsForApp(pkg.getIdentifier()));
        }
    }

    protected String getTypeForPackage(PapyrusPackage pkg) {
        // A null package or a package without a type counts as "app".
        return (pkg != null && pkg.getType() != null) ? pkg.getType() : "app";
    }

    protected HashMap<String, Object> getParamsForApp(String identifier) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app", identifier);
        return params;
    }

    /**
     * The handler runs with the mini app's controller once that app has loaded; the app is opened
     * when it is not on screen.
     */
    protected void scheduleHandlerForAppIdentifier(String identifier, RunBlock handler) {
        // An app on screen gets the handler directly, queued until its own main app has loaded.
        MainViewBaseController appController = getAppViewControllerForIdentifier(identifier);
        if (appController != null) {
            appController.scheduleInitialHandler(handler);
            return;
        }
        // An app that is not installed gets the generic alert and the handler is dropped.
        if (getPackageStorage().getPackageForIdentifier(identifier) == null) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
            return;
        }
        if (sScheduledHandlersForApps == null) {
            sScheduledHandlersForApps = new HashMap<String, ArrayList<RunBlock>>();
        }
        ArrayList<RunBlock> handlers = sScheduledHandlersForApps.get(identifier);
        if (handlers == null) {
            handlers = new ArrayList<RunBlock>();
            sScheduledHandlersForApps.put(identifier, handlers);
        }
        // The handler waits in the static map under the identifier; the opened app's
        // didLoadMainApp removes that entry and runs it. For example for "quiz": the map holds
        // {"quiz": [h]}, the app opens, and its load runs h with its controller.
        handlers.add(handler);
        openAppForIdentifier(identifier);
    }

    protected MainViewBaseController getAppViewControllerForIdentifier(String identifier) {
        // The chain of presented controllers is walked from this one outwards, so an app presented
        // over another is found too.
        UIViewController controller = getPresentedViewController();
        while (controller != null) {
            if (controller instanceof MainViewBaseController && identifier.equals(((MainViewBaseController) controller).getIdentifier())) {
                return (MainViewBaseController) controller;
            }
            controller = controller.getPresentedViewController();
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    // Store
    //----------------------------------------------------------------------------------------------

    public void queryProductForIdentifier(String identifier, boolean noCache, RunBlock handler) {
        // The store methods pass straight through to this controller's MainStore, so sub views
        // query the store for this app's identifier and path.
        getMainStore().queryProductForIdentifier(identifier, noCache, handler);
    }

    public void queryProductListForIdentifiers(ArrayList<String> identifiers, boolean noCache, RunBlock handler) {
        getMainStore().queryProductListForIdentifiers(identifiers, noCache, handler);
    }

    public void querySeriesForIdentifier(String identifier, boolean noCache, RunBlock handler) {
        getMainStore().querySeriesForIdentifier(identifier, noCache, handler);
    }

    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, boolean noCache, RunBlock handler) {
        getMainStore().querySeriesListForIdentifiers(identifiers, noCache, handler);
    }

    public void queryItemForIdentifier(String identifier, boolean noCache, RunBlock handler) {
        getMainStore().queryItemForIdentifier(identifier, noCache, handler);
    }

    public void queryItemListForIdentifiers(ArrayList<String> identifiers, boolean noCache, RunBlock handler) {
        getMainStore().queryItemListForIdentifiers(identifiers, noCache, handler);
    }

    public void queryMembershipForIdentifier(String identifier, RunBlock handler) {
        getMainStore().queryMembershipForIdentifier(identifier, handler);
    }

    public void queryPointsForIdentifier(String identifier, RunBlock handler) {
        getMainStore().queryPointsForIdentifier(identifier, handler);
    }

    public void queryEventForIdentifier(String identifier, RunBlock handler) {
        getMainStore().queryEventForIdentifier(identifier, handler);
    }

    public void queryProductListForPurchases(RunBlock handler) {
        getMainStore().queryProductListForPurchases(handler);
    }

    public void queryItemListForProductInvoicesWithHandler(ArrayList<ProductInvoice> productInvoices, RunBlock handler) {
        getMainStore().queryItemListForProductInvoices(productInvoices, handler);
    }

    public void queryItemListForProducts(ArrayList<StoreProduct> products, RunBlock handler) {
        getMainStore().queryItemListForProducts(products, handler);
    }

    public void querySeriesListForItems(ArrayList<StoreItem> items, RunBlock handler) {
        getMainStore().querySeriesListForItems(items, handler);
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        return getMainStore().getPurchasedProductContainsItem(item);
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean showPoints) {
        return getMainStore().containsItemsForProductInPurchasedProducts(product, showPoints);
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean validated) {
        return getMainStore().containsItemInPurchasedProducts(item, validated);
    }

    public boolean isProductPurchased(StoreProduct product) {
        return getMainStore().isProductPurchased(product);
    }

    public void registerCoupon(StoreCoupon coupon) {
        getMainStore().registerCoupon(coupon);
    }

    public void exchangeCoupon(StoreCoupon coupon) {
        getMainStore().exchangeCoupon(coupon);
    }

    public void restorePurchases() {
        getMainStore().restorePurchases();
    }

    /**
     * The payment page reports its "status_code" and, when it granted the purchase (200), the
     * purchased "products" with their purchase info, as the payment agent reads them; each becomes
     * an invoice of the payment server's store.
     */
    @Override
    public void paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController paymentViewController, HashMap<String, Object> dataDict) {
        ArrayList<HashMap<String, Object>> products = NSDictionary.getArrayForKey(dataDict, "products");
        // status_code is read as a string and parsed; anything other than 200, or a 200 without
        // "products", gets the generic alert.
        if (NSString.integerValue(NSDictionary.getStringForKey(dataDict, "status_code")) == 200 && products != null) {
            for (HashMap<String, Object> product : products) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(product, "purchase_info");
                // Each product's receipt and type come from its "purchase_info", with two fixed
                // strings for store and source.
                PurchaseInfo purchaseInfo = new PurchaseInfo(NSDictionary.getStringForKey(info, "receipt"), NSDictionary.getStringForKey(info, "type"), "jalsavo", "local");
                purchaseInfo.setPurchaseDate(NSDictionary.getDateForKey(info, "created_at"));
                purchaseInfo.setExpiredDate(NSDictionary.getDateForKey(info, "expired_at"));
                // One invoice per product, by its "product_id".
                getMainStore().processInvoice(new ProductInvoice(NSDictionary.getStringForKey(product, "product_id"), purchaseInfo));
            }
        } else {
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."));
        }
    }

    /**
     * A paid product is paid on the payment screen; the page's result (its "status_code" and the
     * purchased "products") goes back to the payment agent that asked.
     */
    @Override
    public void jalsavoIabHelperDidRequestToPurchaseProduct(JalsavoIabHelper helper, String identifier, final RunBlock completion) {
        PaymentViewBaseController controller = (PaymentViewBaseController) createSubViewController(getClassForSubView("payment"));
        controller.setProductIdentifier(identifier);
        // The payment page's delegate is replaced by one that only hands its data to the agent's
        // completion, so paymentControllerDidFinishToProcessWithDataDict of this class does not
        // run for this flow.
        controller.setDelegate(new PaymentViewBaseController.Delegate() {
            @Override
            public void paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController paymentViewController, HashMap<String, Object> dataDict) {
                completion.run(dataDict);
            }
        });
        // The popup is named after the "payment" sub view it was made from.
        controller.setSubView("payment");
        presentPopupViewController(controller);
    }

    //----------------------------------------------------------------------------------------------
    // Events from the application delegate
    //----------------------------------------------------------------------------------------------

    /**
     * A link the delegate does not know: web links open in the web view, others go to the MainApp
     * page's "script-when-link" with the link's query values and "url".
     */
    public boolean handleOpenURL(final Uri url) {
        // Only http and https count as web links.
        if (NSURL.isEqualToScheme(url, "http") || NSURL.isEqualToScheme(url, "https")) {
            // The web view opens only once the main app has loaded.
            scheduleInitialHandler(new RunBlock() {
                @Override
                public void run(Object param) {
                    presentWebViewController(url);
                }
            });
            // Both branches take the link, so true is always returned, even when the page has no
            // link script.
            return true;
        }
        // The params are worked out now, before the main app has loaded.
        final HashMap<String, Object> params = getParamsForURL(url);
        scheduleInitialHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                MainAppCatalogView catalogView = getMainAppCatalogView();
                if (catalogView != null) {
                    catalogView.performScriptWhenLinkWithParams(params);
                }
            }
        });
        return true;
    }

    public void didRegisterNotificationsWithDeviceToken(String deviceToken) {
        // The token goes to the page's register script once the main app has loaded.
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", deviceToken);
        scheduleInitialHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                MainAppCatalogView catalogView = getMainAppCatalogView();
                if (catalogView != null) {
                    catalogView.performScriptWhenRegisterNotificationsWithParams(params);
                }
            }
        });
    }

    public void didReceiveEventAction(final String action, Uri url) {
        // A null URL gives empty params.
        final HashMap<String, Object> params = (url != null) ? getParamsForURL(url) : new HashMap<String, Object>();
        scheduleInitialHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                MainAppCatalogView catalogView = getMainAppCatalogView();
                if (catalogView != null) {
                    catalogView.performScriptWhenReceiveForEventAction(action, params);
                }
            }
        });
    }

    /**
     * First launch: the MainApp page's "script-when-first-open" gets the install referrer.
     */
    public void didInstallAppWithReferrer(String referrer) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        // A null referrer leaves params empty.
        if (referrer != null) {
            params.put("referrer", referrer);
        }
        scheduleInitialHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                MainAppCatalogView catalogView = getMainAppCatalogView();
                if (catalogView != null) {
                    catalogView.performScriptWhenFirstOpenWithParams(params);
                }
            }
        });
    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        // At launch and on each return: a wrong device clock is caught (the store's date answers
        // in the storage), and a rental past its expiry loses its book.
        getBooksStorage().verifyWorkingDate();
        // Rentals past their expiry lose their books at launch and on each return to the
        // foreground.
        getBooksStorage().purgeExpiredItems();
        // Every controller, hidden ones included, learns of the return.
        for (SubViewController controller : getAllSubViewControllers()) {
            controller.didEnterForeground();
        }
        // The passcode view shows only when the locker is on and a passcode exists;
        // presentPasscodeView does not stack a second one.
        if (getUserSettings().isScreenLockerEnabled() && getUserSettings().hasPasscode()) {
            presentPasscodeView();
        }
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        // Every controller, hidden ones included, learns of the move to the background.
        for (SubViewController controller : getAllSubViewControllers()) {
            controller.didEnterBackground();
        }
    }

    public void didStartWorkForAppIdentifier(String identifier, String subView) {
        // The works views reload at once on a start.
        reloadWorksView();
        // A null identifier is reported as "__MAIN__".
        HashMap<String, Object> params = getParamsForApp(identifier != null ? identifier : "__MAIN__");
        params.put("subview", subView);
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            catalogView.performScriptWhenStartForType("work", params);
        }
    }

    public void didStopWorkForAppIdentifier(String identifier, String subView) {
        // Posted: a works view that removes works stops them first and then drops their cells by
        // the indexes it held, so a reload in between would leave those indexes pointing at others.
        BaseKit.performBlockAfterDelay(0, new Runnable() {
            @Override
            public void run() {
                reloadWorksView();
            }
        });
        // A null identifier is reported as "__MAIN__", as on start.
        HashMap<String, Object> params = getParamsForApp(identifier != null ? identifier : "__MAIN__");
        params.put("subview", subView);
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            catalogView.performScriptWhenStopForType("work", params);
        }
    }

    protected void performScriptWhenStartForType(String type, String subView) {
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            // The params name this controller's own app, or "__MAIN__", not an identifier passed
            // in.
            HashMap<String, Object> params = getParamsForApp(mIdentifier != null ? mIdentifier : "__MAIN__");
            params.put("subview", subView);
            catalogView.performScriptWhenStartForType(type, params);
        }
    }

    protected void performScriptWhenStopForType(String type, String subView) {
        MainAppCatalogView catalogView = getMainAppCatalogView();
        if (catalogView != null) {
            HashMap<String, Object> params = getParamsForApp(mIdentifier != null ? mIdentifier : "__MAIN__");
            params.put("subview", subView);
            catalogView.performScriptWhenStopForType(type, params);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Settings
    //----------------------------------------------------------------------------------------------

    public void setRemoteNotificationEnabled(boolean enabled) {
        if (enabled) {
            // Enabling registers with the application; the token arrives later in
            // didRegisterNotificationsWithDeviceToken.
            UIApplication.getSharedApplication().registerForRemoteNotifications();
        } else {
            // Disabling unregisters the current device token with the store; with no token there
            // is nothing to unregister.
            String deviceToken = UIDevice.getCurrentDevice().getDeviceToken();
            if (deviceToken != null) {
                getMainStore().unregisterDeviceToken(deviceToken);
            }
        }
    }

    /**
     * The size is in megabytes (0 for no limit). The books read longest ago lose their data until
     * the downloaded books fit.
     */
    public void setMaximumStorageSize(int size) {
        // Zero or a negative size means no limit, so nothing is discarded.
        if (size <= 0) {
            return;
        }
        // The product is taken as long: 4096 × 1024 × 1024 is 4,294,967,296, which would overflow
        // an int.
        long limit = (long) size * 1024 * 1024;
        MyBooksStorage booksStorage = getBooksStorage();
        long storageSize = booksStorage.getStorageSize();
        if (storageSize <= limit) {
            return;
        }
        ArrayList<MyBooksItem> items = new ArrayList<MyBooksItem>();
        for (MyBooksItem item : booksStorage.getItems()) {
            // Only items whose books are on the device can free space.
            if (item.hasValidBook()) {
                items.add(item);
            }
        }
        // Oldest reading date first; an item never read sorts before every dated one, since
        // compare(null, date) gives -1.
        Collections.sort(items, new Comparator<MyBooksItem>() {
            @Override
            public int compare(MyBooksItem item1, MyBooksItem item2) {
                Date date1 = item1.getLastReadingDate();
                Date date2 = item2.getLastReadingDate();
                if (date1 == null || date2 == null) {
                    return (date1 == null) ? ((date2 == null) ? 0 : -1) : 1;
                }
                return date1.compareTo(date2);
            }
        });
        // Items are discarded until the running total fits. For a 100 MB limit and 130 MB stored,
        // with the oldest items at 20 and 15 MB, both go and 95 MB remain.
        for (MyBooksItem item : items) {
            if (storageSize <= limit) {
                break;
            }
            storageSize -= item.getStorageSize();
            item.discardBook();
        }
        // The My Books views reload even when the loop discarded nothing.
        reloadMyBooksView();
    }

    /**
     * Turning the locker off forgets the passcode; turning it on asks for one.
     */
    public void setScreenLockerEnabled(boolean enabled) {
        if (enabled) {
            presentPasscodeView();
        } else {
            // Turning it off clears the passcode, so didEnterForeground no longer shows the lock.
            getUserSettings().clearPasscode();
        }
    }

    protected void presentPasscodeView() {
        // A passcode view already open is not stacked a second time.
        if (!(mPopupController instanceof PasscodeViewBaseController)) {
            presentPopupViewControllerForModule("passcodeview", "PasscodeViewController");
        }
    }

    //----------------------------------------------------------------------------------------------
    // Login, links and sharing
    //----------------------------------------------------------------------------------------------

    public void alertToLogin() {
        alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다."));
    }

    public void promptToLogin() {
        promptToLoginWithMessage(BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다."));
    }

    public void promptToLoginWithMessage(String message) {
        // Prompt number 3001 is what didClickButtonAtIndex matches to open the login sub view; it
        // treats button index 1 as login.
        promptMessageWithNumber(3001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_login, "로그인"));
    }

    /**
     * Login (prompt 3001) happens in the "cloud" sub view, over the current screen.
     */
    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int number) {
        if (number == 3001) {
            if (buttonIndex == 1) {
                // The catalog names which sub view is the "cloud"; without one nothing opens.
                String subView = getMainAppCatalog().getSubViewForType("cloud");
                SubViewController controller = (subView != null) ? createSubViewController(getClassForSubView(subView)) : null;
                if (controller != null) {
                    controller.setSubView(subView);
                    presentPopupViewController(controller);
                }
            }
        } else {
            // Other prompt numbers go to the base class.
            super.didClickButtonAtIndex(buttonIndex, number);
        }
    }

    /**
     * Target "_blank" leaves the app; any other goes the delegate's way (web view for web links,
     * phone, mail, else the system).
     */
    public void openURLWithTarget(Uri url, String target) {
        if ("_blank".equals(target)) {
            // "_blank" opens the link outside the app; any other target, null included, goes
            // through the app delegate.
            BaseKit.openURL(url);
        } else {
            ((PapyrusAppDelegate) BKAppDelegate.getSharedDelegate()).openURL(url);
        }
    }

    public void presentWebViewController(Uri url) {
        Intent intent = new Intent(getApplicationContext(), UIWebViewController.class);
        // The URL travels as the intent's data.
        intent.setData(url);
        presentViewController(intent, true, null);
    }

    public void shareURL(Uri url) {
        shareText(NSURL.getAbsoluteString(url));
    }

    public void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser with no title lets the user pick the app to share with.
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Serves the files under the path to the web views of the catalogs; one server per path.
     */
    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        PapyrusMediaRelayServer server = mMediaRelayServers.get(basePath);
        if (server == null) {
            server = new PapyrusMediaRelayServer(basePath, null);
            // A server that fails to start is not kept, so the next call for the path tries again,
            // and the caller gets null.
            if (!server.start()) {
                return null;
            }
            mMediaRelayServers.put(basePath, server);
        }
        return server;
    }

    //----------------------------------------------------------------------------------------------
    // Freezing
    //----------------------------------------------------------------------------------------------

    public void freezeWithMessage(String message) {
        showThrobberWithMessage(message, false);
    }

    public void freezeWithProgressMessage(String message) {
        showThrobberWithMessage(message, true);
    }

    public void unfreeze() {
        // Removed only while shown with a delegate; otherwise nothing happens.
        if (mThrobberView != null && mThrobberView.getParent() != null && mThrobberView.getDelegate() != null) {
            mThrobberView.didDisappear();
            mThrobberView.removeFromSuperview();
        }
    }

    /**
     * The throbber covers the screen with the current sub view's throbber page and the message.
     */
    protected void showThrobberWithMessage(String message, boolean progressMode) {
        // Without a throbber view or main controller, freezing shows nothing.
        if (mThrobberView == null || mMainController == null) {
            return;
        }
        // The throbber is set up and added only when it is not already shown; later calls only
        // change its mode and message.
        if (mThrobberView.getDelegate() == null || mThrobberView.getParent() == null) {
            mThrobberView.setDelegate(mMainController);
            // The throbber's page follows the current sub view, or "__MAIN__" when none is shown.
            String subView = (mCurrentSubView != null) ? mCurrentSubView : "__MAIN__";
            mThrobberView.setSubView(subView, NSDictionary.getStringForKey(getDataDictForSubView(mCurrentSubView), "type"));
            if (mThrobberView.getParent() == null) {
                // It covers the whole content view and is added last, so it lies above popups and
                // the sidebar.
                mThrobberView.setFrame(UIView.getBounds(getContentView()));
                getContentView().addView(mThrobberView);
            }
            mThrobberView.didAppear();
        }
        // Mode and message change on every call, including one made while the throbber is already
        // shown.
        mThrobberView.setProgressMode(progressMode);
        mThrobberView.setMessage(message);
    }

    //----------------------------------------------------------------------------------------------
    // Keys, screenshots
    //----------------------------------------------------------------------------------------------

    public void addOwnerForKeyEvent(StoreViewBaseController controller) {
        // The same controller may be added more than once; getKeyEventResponders skips repeats.
        mOwnersForKeyEvent.add(controller);
    }

    public void removeOwnerForKeyEvent(StoreViewBaseController controller) {
        mOwnersForKeyEvent.remove(controller);
    }

    /**
     * Media keys run the MainApp page's control scripts; other keys go to the controllers in
     * front first.
     */
    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The key's media command, or null for other keys.
        String command = getRemoteCommandForKeyCode(keyCode);
        MainAppCatalogView catalogView = getMainAppCatalogView();
        // A media key whose command has no script on the MainApp page is not consumed here; it
        // goes to the responders like any key.
        if (command != null && catalogView != null && mRemoteCommands.contains(command)) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("command", command);
            catalogView.performScriptWhenControlForAction(command, params);
            return true;
        }
        // The first responder that handles the key stops the search.
        for (SubViewController controller : getKeyEventResponders()) {
            if (controller.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    protected boolean handleKeyUp(int keyCode, KeyEvent event) {
        for (SubViewController controller : getKeyEventResponders()) {
            if (controller.handleKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.handleKeyUp(keyCode, event);
    }

    /**
     * Back goes to the controllers in front first; an open popup or sidebar then closes.
     */
    @Override
    protected boolean handleBackPressed(boolean animated) {
        // Each responder may handle back itself first. A popup or sidebar that does not is closed
        // by this loop, so back never passes them to the controllers behind.
        for (SubViewController controller : getKeyEventResponders()) {
            if (controller.handleBackPressed(animated)) {
                return true;
            }
            if (controller == mPopupController) {
                dismissPopupViewController();
                return true;
            }
            if (controller == mSidebarController) {
                toggleSidebar();
                return true;
            }
        }
        // When no responder takes it, the base class handles back.
        return super.handleBackPressed(animated);
    }

    protected String getRemoteCommandForKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "pause";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // The headset button counts as play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK: return "toggle-play-pause";
            case KeyEvent.KEYCODE_MEDIA_STOP: return "stop";
            case KeyEvent.KEYCODE_MEDIA_NEXT: return "next-track";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "previous-track";
            default: return null;
        }
    }

    /**
     * The handler gets the screen as a UIImage, or null.
     */
    protected void captureScreenshotWithHandler(RunBlock handler) {
        UIView contentView = getContentView();
        if (contentView == null) {
            // Without a content view the handler gets null at once.
            handler.run(null);
        } else if (!UIImage.captureScreenshotForView(contentView, handler)) {
            handler.run(UIImage.getImageWithView(contentView));
        }
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------

    /**
     * False for the background, floating and worker controllers, which are never attached as
     * activities.
     */
    protected boolean hasWindow() {
        // A controller never attached as an activity has no base context.
        return getBaseContext() != null;
    }

    protected StoreCatalog getMainAppCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    protected HashMap<String, Object> getDataDictForSubView(String subView) {
        // A null name or a name without a display unit gives null.
        DisplayUnit displayUnit = (subView != null) ? getMainAppCatalog().getDisplayUnitForSubView(subView) : null;
        return (displayUnit != null) ? displayUnit.getDataDict() : null;
    }

    protected MainAppCatalogView getMainAppCatalogView() {
        // Null when there is no main controller or its catalog view is not a MainAppCatalogView,
        // so every caller checks it.
        return (mMainController != null && mMainController.getCatalogView() instanceof MainAppCatalogView)
                ? (MainAppCatalogView) mMainController.getCatalogView() : null;
    }

    /**
     * The MainApp page's "container" view, else the content view when the page has none.
     */
    protected ViewGroup getContainerView() {
        // Sub views are placed in the MainApp page's container when it has one.
        ViewGroup containerView = (mMainController != null) ? mMainController.getContainerView() : null;
        return (containerView != null) ? containerView : getContentView();
    }

    /**
     * The controller in front: an open popup that is not minimized, else the current sub view,
     * else the MainApp controller.
     */
    protected SubViewController getFrontSubViewController() {
        // A minimized popup does not count as in front.
        if (mPopupController != null && !mPopupController.isViewMinimized()) {
            return mPopupController;
        }
        SubViewController controller = getSubViewControllerForSubView(mCurrentSubView);
        // With no current sub view the MainApp controller is in front; it is null only before
        // initMainApp or after release.
        return (controller != null) ? controller : mMainController;
    }

    protected ArrayList<SubViewController> getAllSubViewControllers() {
        // The order is main controller, cached sub views, sidebar, popup; hidden sub views are
        // included.
        ArrayList<SubViewController> controllers = new ArrayList<SubViewController>();
        if (mMainController != null) controllers.add(mMainController);
        controllers.addAll(mSubViewControllers.values());
        if (mSidebarController != null) controllers.add(mSidebarController);
        if (mPopupController != null) controllers.add(mPopupController);
        return controllers;
    }

    protected ArrayList<StoreViewBaseController> getStoreViewControllers() {
        // Only store controllers, in the same order, get the catalog and books reloads.
        ArrayList<StoreViewBaseController> controllers = new ArrayList<StoreViewBaseController>();
        for (SubViewController controller : getAllSubViewControllers()) {
            if (controller instanceof StoreViewBaseController) {
                controllers.add((StoreViewBaseController) controller);
            }
        }
        return controllers;
    }

    /**
     * Key owners (the latest first), the popup, the sidebar, the current sub view, the MainApp
     * controller.
     */
    protected ArrayList<SubViewController> getKeyEventResponders() {
        ArrayList<SubViewController> controllers = new ArrayList<SubViewController>();
        // Walked from the end so the latest owner comes first; repeats are skipped.
        for (int i = mOwnersForKeyEvent.size() - 1; i >= 0; i--) {
            if (!controllers.contains(mOwnersForKeyEvent.get(i))) controllers.add(mOwnersForKeyEvent.get(i));
        }
        // The popup comes before the sidebar, the sidebar before the current sub view, and the
        // MainApp controller last; each appears once even when it is also a key owner.
        if (mPopupController != null && !controllers.contains(mPopupController)) controllers.add(mPopupController);
        if (mSidebarController != null && !controllers.contains(mSidebarController)) controllers.add(mSidebarController);
        SubViewController subViewController = getSubViewControllerForSubView(mCurrentSubView);
        if (subViewController != null && !controllers.contains(subViewController)) controllers.add(subViewController);
        if (mMainController != null && !controllers.contains(mMainController)) controllers.add(mMainController);
        return controllers;
    }

    protected SubViewController.SubViewOrientation getSubViewOrientation() {
        // Taken from the current interface orientation, not a target one.
        return UIInterfaceOrientation.isLandscape(getInterfaceOrientation())
                ? SubViewController.SubViewOrientation.Landscape : SubViewController.SubViewOrientation.Portrait;
    }

    protected void presentPopupViewControllerForModule(String module, String name) {
        // A module without the class shows nothing.
        SubViewController controller = createSubViewController(getClassForName(module, name));
        if (controller != null) {
            presentPopupViewController(controller);
        }
    }

    protected void tearDownSubViewController(SubViewController controller) {
        // The job handler and key owner entries go first, so no job or key reaches the controller
        // while it tears down.
        mJobQueue.removeJobHandler(controller);
        mOwnersForKeyEvent.remove(controller);
        // Only a controller still marked current is told it disappeared, so none gets two
        // disappearances.
        if (controller.isCurrentSubView()) {
            controller.viewDidDisappear();
        }
        controller.disappearSubviews();
        UIView.removeFromSuperview(controller.getView());
        // The controller is released last, after its view has left its parent.
        controller.release();
    }

    protected HashMap<String, Object> getParamsForURL(Uri url) {
        // The URL's query values become params; no query gives an empty map.
        HashMap<String, Object> params = NSURL.parseParams(NSURL.getQuery(url));
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        // "url" always holds the whole URL, so a query key named "url" is overwritten.
        params.put("url", NSURL.getAbsoluteString(url));
        return params;
    }

    protected String getLanguage() {
        // The default locale's language in lower case, for example "en", picks localized titles.
        return Locale.getDefault().getLanguage().toLowerCase();
    }
}
