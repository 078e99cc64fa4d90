/*
 * Serves as the application delegate for a store-based book app. It reacts to launch, foreground,
 * background, boot and version-change events, and routes incoming URLs and notifications to the
 * main view controller. It also observes the main store, though every store callback here is
 * empty. The shared store, package storage, work manager and user settings are obtained in
 * configureApplication and handed back in didTerminateApplication, and the two controller maps are
 * created there too, so the other methods rely on that setup having run. Work and floating views
 * are kept per app identifier, with null mapped to the "__MAIN__" key; each controller is created
 * lazily and released once its last subview stops. Scheduled works are read on a background thread
 * and started back on the main thread, guarded by a flag so they are replayed at most once per
 * delegate.
 */
package net.jalsavo.storebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.InstallReferrerHelper;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.NSURLConnection;
import net.jalsavo.papyrus.basekit.NSURLRequest;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.console.MainConsole;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.work.WorkItem;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Protected fields and hooks such as startScheduledWorks, registerDeviceToken and the store
 * callbacks are open to subclasses, which inherit the URL routing and per-app controller
 * bookkeeping below.
 */
public class BookAppBaseDelegate extends PapyrusAppDelegate implements MainStore.StoreObserver {
    /**
     * Shared store singleton and the source of the observer callbacks; obtained in
     * configureApplication and returned through MainStore.releaseMainStore on termination.
     */
    protected MainStore mMainStore;
    /**
     * Looks up a package by app identifier when a worker or floating controller is bound to an app
     * other than the main one.
     */
    protected PackageStorage mPackageStorage;
    /**
     * Supplies the persisted work items that startScheduledWorks replays.
     */
    protected WorkManager mWorkManager;
    /**
     * Read by shouldIgnoreNotificationForUserInfo to honor the remote notification switch.
     */
    protected UserSettings mUserSettings;

    /**
     * Raised by applicationDidChangeFromBundleVersion; applicationWillFinishLaunching then asks
     * the store to reload its bundle catalogs.
     */
    protected boolean mShouldReloadCatalogs;
    /**
     * Becomes true as soon as startScheduledWorks has queued its scan, so launch and boot
     * completion don't both replay the works.
     */
    protected boolean mRunningScheduledWorks;
    /**
     * True after didEnterForeground and false after didEnterBackground; lets foreground-only
     * notification suppression apply.
     */
    protected boolean mEntersForeground;

    /**
     * Worker controllers keyed by app identifier, with "__MAIN__" standing for a null identifier;
     * an entry is removed when its controller is released, and an empty map means the worker
     * service can be stopped.
     */
    protected HashMap<String, WorkerViewBaseController> mWorkerControllers;
    /**
     * Floating view controllers, keyed the same way as mWorkerControllers but with no service tied
     * to them.
     */
    protected HashMap<String, FloatingViewBaseController> mFloatingControllers;

    @Override
    public boolean applicationWillFinishLaunching(UIApplication application, Intent intent) {
        // The catalog reload happens only if the superclass accepted the launch, and only when a
        // version change has been flagged.
        if (super.applicationWillFinishLaunching(application, intent)) {
            if (mShouldReloadCatalogs) {
                mMainStore.reloadBundleCatalogs();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean applicationDidFinishLaunching(UIApplication application, Intent intent) {
        if (super.applicationDidFinishLaunching(application, intent)) {
            // The "AppFirstLaunched" flag marks that the install referrer was already requested; a
            // missing key reads as false, so the first launch takes this branch.
            SharedPreferences defaults = BaseKit.getDefaultPreferences();
            if (!defaults.getBoolean("AppFirstLaunched", false)) {
                // The referrer arrives asynchronously through this callback and is passed on to
                // the main controller via didInstallAppWithReferrer.
                InstallReferrerHelper.getInstallReferrer(new RunBlock() {
                    @Override
                    public void run(Object object) {
                        String referrer = (String)object;
                        BookAppBaseDelegate.this.didInstallAppWithReferrer(referrer);
                    }
                });

                // The flag is written right after the request is issued, not inside the callback,
                // so a referrer lookup that never answers is not repeated on later launches;
                // commit() writes the preference synchronously.
                SharedPreferences.Editor editor = defaults.edit();
                editor.putBoolean("AppFirstLaunched", true);
                editor.commit();
            }

            // The debug console starts only on emulators or debuggable builds, and it is deferred
            // through the main controller's initial handler rather than started inline during
            // launch.
            if (BaseKit.isRunningOnEmulator() || BaseKit.isDebuggable()) {
                getMainController().scheduleInitialHandler(new RunBlock() {
                    @Override
                    public void run(Object object) {
                        BookAppBaseDelegate.this.startConsole();
                    }
                });
            }

            // Launch counts as entering the foreground, which also sets mEntersForeground.
            didEnterForeground();
            // Guarded because applicationDidCompleteBooting may already have started the scheduled
            // works.
            if (!mRunningScheduledWorks) {
                startScheduledWorks();
            }
            return true;
        }
        return false;
    }

    @Override
    public void applicationWillEnterForeground(UIApplication application) {
        super.applicationWillEnterForeground(application);
        didEnterForeground();
    }

    @Override
    public void applicationDidEnterBackground(UIApplication application) {
        super.applicationDidEnterBackground(application);
        didEnterBackground();
    }

    @Override
    public void applicationDidCompleteBooting(UIApplication application) {
        super.applicationDidCompleteBooting(application);
        // Boot completion can arrive whether or not launch has already run; the shared flag keeps
        // the works from being replayed a second time.
        if (!mRunningScheduledWorks) {
            startScheduledWorks();
        }
    }

    @Override
    public boolean applicationOpenURL(UIApplication application, Uri url, Intent data) {
        // The superclass gets first claim on the URL; only URLs it doesn't handle reach the
        // host-based routing below.
        if (super.applicationOpenURL(application, url, data)) {
            return true;
        }

        // Host "app": the first path component, if any, names the target app, and the query
        // parameters become the data dictionary. The dictionary is then dispatched as action,
        // script or app opening, depending on which keys it holds. With no path components the
        // identifier stays null and the main app handles it.
        if (url.getHost() != null && url.getHost().equals("app")) {
            ArrayList<String> pathComponents = NSURL.getPathComponents(url);
            HashMap<String, Object> parameters = NSURL.parseParams(NSURL.getQuery(url));
            String identifier = (pathComponents.size() > 0) ? pathComponents.get(0) : null;
            performActionForDataDictWithAppIdentifier(parameters, identifier);
            if (NSDictionary.getStringForKey(parameters, "post-url") != null) {
                requestToPostURLForDataDict(parameters);
            }
            return true;
        } else if (url.getHost() != null && url.getHost().equals("event")) {
            ArrayList<String> pathComponents = NSURL.getPathComponents(url);
            HashMap<String, Object> parameters = NSURL.parseParams(NSURL.getQuery(url));
            if (pathComponents.size() > 0) {
                String identifier = (pathComponents.size() > 1) ? pathComponents.get(0) : null;
                String event = (pathComponents.size() > 1) ? pathComponents.get(1) : pathComponents.get(0);
                parameters.put("action", "event");
                parameters.put("event", event);
                performActionForDataDictWithAppIdentifier(parameters, identifier);
            }
            // The post-url request is still sent when the path was empty and no action was
            // performed.
            if (NSDictionary.getStringForKey(parameters, "post-url") != null) {
                requestToPostURLForDataDict(parameters);
            }
            return true;
        } else if (url.getHost() != null && url.getHost().equals("coupon")) {
            ArrayList<String> pathComponents = NSURL.getPathComponents(url);
            HashMap<String, Object> parameters = NSURL.parseParams(NSURL.getQuery(url));
            if (pathComponents.size() > 0) {
                String identifier = (pathComponents.size() > 1) ? pathComponents.get(0) : null;
                String coupon = (pathComponents.size() > 1) ? pathComponents.get(1) : pathComponents.get(0);
                parameters.put("action", "coupon");
                parameters.put("coupon", coupon);
                performActionForDataDictWithAppIdentifier(parameters, identifier);
            }
            if (NSDictionary.getStringForKey(parameters, "post-url") != null) {
                requestToPostURLForDataDict(parameters);
            }
            return true;
        }

        // Any other host, or a URL with no host, is left to the main controller, whose answer
        // becomes the result.
        return getMainController().handleOpenURL(url);
    }

    @Override
    public void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String deviceToken) {
        super.applicationDidRegisterForRemoteNotificationsWithDeviceToken(application, deviceToken);

        // The token is stored on the current device first, then registered with the store, and
        // finally reported to the main controller.
        UIDevice.getCurrentDevice().setDeviceToken(deviceToken);

        registerDeviceToken(deviceToken);
        getMainController().didRegisterNotificationsWithDeviceToken(deviceToken);
    }

    @Override
    public void applicationDidChangeFromBundleVersion(UIApplication application, String oldVersion) {
        super.applicationDidChangeFromBundleVersion(application, oldVersion);
        // Only raises the flag; the reload itself is done in applicationWillFinishLaunching.
        mShouldReloadCatalogs = true;
    }

    /**
     * A null main activity casts to null, while a main activity of any other type than
     * MainViewBaseController throws ClassCastException.
     */
    public MainViewBaseController getMainController() {
        return (MainViewBaseController)BaseKit.getMainActivity();
    }

    /**
     * Dispatches a data dictionary with the precedence action, then script, then plain app
     * opening. A null identifier or "__MAIN__" runs the action or script at once on the main
     * controller; any other identifier schedules it for that app through the main controller.
     */
    public void performActionForDataDictWithAppIdentifier(HashMap<String, Object> data, String identifier) {
        // When no "subview" is given, defaults are merged in that target the main subview without
        // routing to the topmost view; the merged dictionary is assigned only to the local
        // variable.
        if (NSDictionary.getStringForKey(data, "subview") == null) {
            data = NSDictionary.getDictionaryByAddingEntriesFromDictionary(data, new HashMap<String, Object>() {{
                put("subview", "__MAIN__");
                put("routes-to-topmost", "no");
            }});
        }

        if (NSDictionary.getStringForKey(data, "action") != null) {
            if (identifier != null && !identifier.equals("__MAIN__")) {
                getMainController().scheduleActionForDataDictWithAppIdentifier(data, identifier);
            } else {
                getMainController().performActionForDataDict(data);
            }
        } else if (NSDictionary.getStringForKey(data, "script") != null) {
            if (identifier != null && !identifier.equals("__MAIN__")) {
                getMainController().scheduleScriptForDataDictWithAppIdentifier(data, identifier);
            } else {
                getMainController().performScriptForDataDict(data);
            }
        } else {
            // With neither action nor script, the dictionary's "app" entry stands in for a missing
            // identifier; a null result or "__MAIN__" leads to no call at all.
            String actualIdentifier = (identifier != null) ? identifier : NSDictionary.getStringForKey(data, "app");
            if (actualIdentifier != null && !actualIdentifier.equals("__MAIN__")) {
                getMainController().openAppForIdentifier(actualIdentifier);
            }
        }
    }

    /**
     * A null identifier is stored under "__MAIN__", while didStartWorkForAppIdentifier still
     * receives the original null.
     */
    public void startWorkServiceForAppIdentifier(String identifier, String subView, HashMap<String, Object> workInfo) {
        String actualIdentifier = (identifier != null) ? identifier : "__MAIN__";

        WorkerViewBaseController controller = mWorkerControllers.get(actualIdentifier);
        if (controller == null) {
            // The controller class is resolved by name in the running app's package. The
            // identifier and package are bound only for non-main apps, and the view is sized to
            // the full screen before the controller is cached.
            controller = (WorkerViewBaseController)BaseKit.createObjectForClass(getClassForName("workerview", "WorkerViewController"));
            if (identifier != null) {
                controller.setIdentifier(identifier, null, mPackageStorage.getPackageForIdentifier(identifier));
            }
            UIView.setFrame(controller.getView(), new Rect(BaseKit.getScreenSize()));
            mWorkerControllers.put(actualIdentifier, controller);
        }

        // Each call stops the subview before starting it, so a repeated call goes through a full
        // stop and start cycle.
        controller.stopWorkViewForSubView(subView);
        controller.startWorkViewForSubView(subView);

        // Requested on every start; stopping it is left to the stop methods once no worker
        // controllers remain.
        UIApplication.getSharedApplication().startWorkerService();

        if (getMainController() != null) {
            getMainController().didStartWorkForAppIdentifier(identifier, subView);
        }
    }

    /**
     * Stops one worker subview; the controller is unloaded, released and dropped from the map only
     * when it has no work views left.
     */
    public void stopWorkServiceForAppIdentifier(String identifier, String subView) {
        String actualIdentifier = (identifier != null) ? identifier : "__MAIN__";

        WorkerViewBaseController controller = mWorkerControllers.get(actualIdentifier);
        if (controller != null) {
            controller.stopWorkViewForSubView(subView);
            if (!controller.hasWorkViews()) {
                controller.viewDidUnload();
                controller.release();

                mWorkerControllers.remove(actualIdentifier);
            }
        }

        // Checked even when no controller matched, so a stop for an unknown app still stops the
        // service whenever no worker controllers exist.
        if (mWorkerControllers.isEmpty()) {
            UIApplication.getSharedApplication().stopWorkerService();
        }

        if (getMainController() != null) {
            getMainController().didStopWorkForAppIdentifier(identifier, subView);
        }
    }

    /**
     * Stops every work view of one app, releases its controller and removes the entry
     * unconditionally; listeners are told with the subview "__ALL__".
     */
    public void stopAllWorkServicesForAppIdentifier(String identifier) {
        String actualIdentifier = (identifier != null) ? identifier : "__MAIN__";

        WorkerViewBaseController controller = mWorkerControllers.get(actualIdentifier);
        if (controller != null) {
            controller.stopAllWorkViews();
            controller.viewDidUnload();
            controller.release();
        }

        mWorkerControllers.remove(actualIdentifier);

        if (mWorkerControllers.isEmpty()) {
            UIApplication.getSharedApplication().stopWorkerService();
        }

        if (getMainController() != null) {
            getMainController().didStopWorkForAppIdentifier(identifier, "__ALL__");
        }
    }

    /**
     * Floating views follow the same lazy per-app controller scheme as worker views, with the
     * class resolved from the "floatingview" group; no background service is started.
     */
    public void startFloatingForAppIdentifier(String identifier, String subView) {
        String actualIdentifier = (identifier != null) ? identifier : "__MAIN__";

        FloatingViewBaseController controller = mFloatingControllers.get(actualIdentifier);
        if (controller == null) {
            controller = (FloatingViewBaseController)BaseKit.createObjectForClass(getClassForName("floatingview", "FloatingViewController"));
            if (identifier != null) {
                controller.setIdentifier(identifier, null, mPackageStorage.getPackageForIdentifier(identifier));
            }
            UIView.setFrame(controller.getView(), new Rect(BaseKit.getScreenSize()));
            mFloatingControllers.put(actualIdentifier, controller);
        }

        controller.stopFloatingViewForSubView(subView);
        controller.startFloatingViewForSubView(subView);
    }

    /**
     * Releases and forgets the controller once its last floating view stops; an unknown identifier
     * changes nothing.
     */
    public void stopFloatingForAppIdentifier(String identifier, String subView) {
        String actualIdentifier = (identifier != null) ? identifier : "__MAIN__";

        FloatingViewBaseController controller = mFloatingControllers.get(actualIdentifier);
        if (controller != null) {
            controller.stopFloatingViewForSubView(subView);
            if (!controller.hasFloatingViews()) {
                controller.viewDidUnload();
                controller.release();

                mFloatingControllers.remove(actualIdentifier);
            }
        }
    }

    /**
     * Tears down all floating views of one app; removing a key that isn't present has no effect,
     * so unknown identifiers do nothing.
     */
    public void stopAllFloatingsForAppIdentifier(String identifier) {
        String actualIdentifier = (identifier != null) ? identifier : "__MAIN__";

        FloatingViewBaseController controller = mFloatingControllers.get(actualIdentifier);
        if (controller != null) {
            controller.stopAllFloatingViews();
            controller.viewDidUnload();
            controller.release();
        }

        mFloatingControllers.remove(actualIdentifier);
    }

    /**
     * The three freeze helpers forward straight to the main controller and do not check that one
     * exists.
     */
    public void freezeWithMessage(String message) {
        getMainController().freezeWithMessage(message);
    }

    public void freezeWithProgressMessage(String message) {
        getMainController().freezeWithProgressMessage(message);
    }

    public void unfreeze() {
        getMainController().unfreeze();
    }

    /**
     * Log output goes to the console only on emulators or debuggable builds. A multi-line message
     * is split on newlines and each line gets its own prefix, so "a\nb" becomes "DEBUG: a" and
     * then "DEBUG: b".
     */
    @Override
    public void writeLogMessage(String message) {
        if (BaseKit.isRunningOnEmulator() || BaseKit.isDebuggable()) {
            for (String line : NSString.getComponentsSeparatedByString(message, "\n")) {
                writeMessageToConsole(String.format("DEBUG: %s", line));
            }
        }
    }

    @Override
    protected void configureApplication() {
        super.configureApplication();

        // The four shared objects obtained here are the same four handed back in
        // didTerminateApplication.
        mMainStore = MainStore.getMainStore();
        mPackageStorage = PackageStorage.getMainStorage();
        mWorkManager = WorkManager.getWorkManager();
        mUserSettings = UserSettings.getMainSettings();

        // Registering as an observer makes the store callbacks below reachable; it is undone in
        // didTerminateApplication before the store is released.
        mMainStore.addObserver(this);

        // The controller maps exist only after this runs, so the worker and floating methods
        // called earlier would hit a null map.
        mWorkerControllers = new HashMap<>();
        mFloatingControllers = new HashMap<>();
    }

    @Override
    protected void didTerminateApplication() {
        super.didTerminateApplication();

        // Removal precedes releasing the store, reversing the order used in configureApplication.
        mMainStore.removeObserver(this);

        MainStore.releaseMainStore(mMainStore);
        PackageStorage.releaseMainStorage(mPackageStorage);
        WorkManager.releaseWorkManager(mWorkManager);
        UserSettings.releaseMainSettings(mUserSettings);
    }

    @Override
    protected void registerObjectClasses() {
        super.registerObjectClasses();

        // Each type string maps to the view class that renders it; dotted names such as
        // "showcase.rss.media" are registered as types of their own, next to their base type.
        PapyrusObjectView.registerObjectClassForType(PanesObjectView.class, "panes");
        PapyrusObjectView.registerObjectClassForType(BannerObjectView.class, "banner");

        PapyrusObjectView.registerObjectClassForType(ShowcaseObjectView.class, "showcase");
        PapyrusObjectView.registerObjectClassForType(JukeboxObjectView.class, "showcase.jukebox");
        PapyrusObjectView.registerObjectClassForType(MediaObjectView.class, "showcase.media");
        PapyrusObjectView.registerObjectClassForType(EpisodeObjectView.class, "showcase.episode");
        PapyrusObjectView.registerObjectClassForType(PackagesObjectView.class, "showcase.packages");
        PapyrusObjectView.registerObjectClassForType(BookcaseObjectView.class, "showcase.bookcase");
        PapyrusObjectView.registerObjectClassForType(BookcasesObjectView.class, "showcase.bookcases");
        PapyrusObjectView.registerObjectClassForType(ReadingsObjectView.class, "showcase.readings");
        PapyrusObjectView.registerObjectClassForType(AppsObjectView.class, "showcase.apps");
        PapyrusObjectView.registerObjectClassForType(WorksObjectView.class, "showcase.works");
        PapyrusObjectView.registerObjectClassForType(ItemsObjectView.class, "showcase.items");
        PapyrusObjectView.registerObjectClassForType(StatisticsObjectView.class, "showcase.stats");
        PapyrusObjectView.registerObjectClassForType(MarksObjectView.class, "showcase.marks");
        PapyrusObjectView.registerObjectClassForType(ReviewsObjectView.class, "showcase.reviews");
        PapyrusObjectView.registerObjectClassForType(PurchasesObjectView.class, "showcase.purchases");
        PapyrusObjectView.registerObjectClassForType(CouponsObjectView.class, "showcase.coupons");
        PapyrusObjectView.registerObjectClassForType(WishListObjectView.class, "showcase.wishlist");
        PapyrusObjectView.registerObjectClassForType(FolderObjectView.class, "showcase.folder");
        PapyrusObjectView.registerObjectClassForType(ContactsObjectView.class, "showcase.contacts");
        PapyrusObjectView.registerObjectClassForType(PhotosObjectView.class, "showcase.photos");
        PapyrusObjectView.registerObjectClassForType(CalendarObjectView.class, "showcase.calendar");
        PapyrusObjectView.registerObjectClassForType(YouTubeObjectView.class, "showcase.youtube");
        PapyrusObjectView.registerObjectClassForType(FacebookObjectView.class, "showcase.facebook");
        PapyrusObjectView.registerObjectClassForType(RssObjectView.class, "showcase.rss");
        PapyrusObjectView.registerObjectClassForType(RssJukeboxView.class, "showcase.rss.jukebox");
        PapyrusObjectView.registerObjectClassForType(RssMediaView.class, "showcase.rss.media");
        PapyrusObjectView.registerObjectClassForType(RssObjectView.class, "showcase.rss");
        PapyrusObjectView.registerObjectClassForType(PodcastObjectView.class, "showcase.podcast");
        PapyrusObjectView.registerObjectClassForType(PodcastJukeboxView.class, "showcase.podcast.jukebox");
        PapyrusObjectView.registerObjectClassForType(PodcastMediaView.class, "showcase.podcast.media");

        PapyrusObjectView.registerObjectClassForType(CardObjectView.class, "card");
        PapyrusObjectView.registerObjectClassForType(CellObjectView.class, "cell");
        PapyrusObjectView.registerObjectClassForType(WorkObjectView.class, "cell.work");
        PapyrusObjectView.registerObjectClassForType(WidgetObjectView.class, "widget");

        PapyrusObjectView.registerObjectClassForType(StoreImageView.class, "image");
        PapyrusObjectView.registerObjectClassForType(AppImageView.class, "image.app");
        PapyrusObjectView.registerObjectClassForType(YouTubeImageView.class, "image.youtube");

        PapyrusObjectView.registerObjectClassForType(StoreChartView.class, "chart");
        PapyrusObjectView.registerObjectClassForType(StatisticsChartView.class, "chart.stats");

        PapyrusObjectView.registerObjectClassForType(StoreWebView.class, "web");
        PapyrusObjectView.registerObjectClassForType(StoreAdView.class, "ad");
    }

    /**
     * The notification's message, when present, is put first and is then overwritten by any
     * "message" key inside userInfo, because putAll runs afterwards. Routing mirrors URL actions:
     * a non-main "app" entry schedules the notification for that app, and anything else is
     * performed by the main controller.
     */
    @Override
    protected void didReceiveNotification(HashMap<String, Object> userInfo, String message) {
        String identifier = NSDictionary.getStringForKey(userInfo, "app");
        HashMap<String, Object> data = new HashMap<>();
        if (message != null) {
            data.put("message", message);
        }
        data.putAll(userInfo);
        if (identifier != null && !identifier.equals("__MAIN__")) {
            getMainController().scheduleActionForNotificationWithAppIdentifier(data, identifier);
        } else {
            getMainController().performActionForNotification(data);
        }
    }

    /**
     * Ignored when the user turned remote notifications off, or when the app is in the foreground
     * and the payload sets "ignore-when-foreground", which defaults to false; otherwise the
     * superclass decides.
     */
    @Override
    protected boolean shouldIgnoreNotificationForUserInfo(HashMap<String, Object> userInfo) {
        if (!mUserSettings.isRemoteNotificationEnabled()) {
            return true;
        }
        if (mEntersForeground) {
            if (NSDictionary.getBoolForKey(userInfo, "ignore-when-foreground", false)) {
                return true;
            }
        }
        return super.shouldIgnoreNotificationForUserInfo(userInfo);
    }

    @Override
    protected void didReceiveEventAction(String action, Uri data) {
        if (getMainController() != null) {
            getMainController().didReceiveEventAction(action, data);
        }
    }

    /**
     * The main controller is notified before the flag changes, so during that call
     * mEntersForeground still holds the previous state; didEnterBackground follows the same order.
     */
    protected void didEnterForeground() {
        getMainController().didEnterForeground();
        mEntersForeground = true;
    }

    protected void didEnterBackground() {
        getMainController().didEnterBackground();
        mEntersForeground = false;
    }

    protected void didInstallAppWithReferrer(String referrer) {
        getMainController().didInstallAppWithReferrer(referrer);
    }

    /**
     * Resolves a class from the running app's package name plus a group and simple name, for
     * example group "workerview" with name "WorkerViewController".
     */
    protected Class getClassForName(String group, String name) {
        return BaseKit.getClassFromString(BaseKit.getPackageName(), group, name);
    }

    protected void registerDeviceToken(String deviceToken) {
        mMainStore.registerDeviceToken(deviceToken);
    }

    protected void startScheduledWorks() {
        // Work items are read off the main thread, and each item that isn't paused is started by
        // posting back to the main thread, because starting a work service creates and lays out
        // views.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // The count is read once, so works added during the scan are not started by it.
                int numberOfWorks = mWorkManager.getNumberOfAllWorks();
                for (int i = 0; i < numberOfWorks; i++) {
                    WorkItem workItem = mWorkManager.getWorkAtIndexForAllWorks(i);
                    if (workItem.isPaused()) {
                        continue;
                    }
                    // The values are copied into finals before posting, so each main-thread
                    // runnable captures the data of its own item.
                    final String appIdentifier = workItem.getAppIdentifier();
                    final String subView = workItem.getSubView();
                    final HashMap<String, Object> workInfo = workItem.getWorkInfo();
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            startWorkServiceForAppIdentifier(appIdentifier, subView, workInfo);
                        }
                    });
                }
            }
        });
        // The flag is set right after queuing, before any work has actually started.
        mRunningScheduledWorks = true;
    }

    /**
     * Sends a request to the dictionary's "post-url" without handling a response; an entry that
     * yields no URL sends nothing.
     */
    protected void requestToPostURLForDataDict(HashMap<String, Object> data) {
        Uri url = NSDictionary.getURLForKey(data, "post-url");
        if (url != null) {
            final NSURLRequest request = NSURLRequest.getRequestWithURL(url);
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    // The connection is scheduled on the background thread's own run loop before
                    // start(), and NSRunLoop.run() then keeps that thread servicing it.
                    NSURLConnection connection = new NSURLConnection(request, null, false);
                    connection.scheduleInRunLoop(NSRunLoop.getCurrentRunLoop());
                    connection.start();
                    NSRunLoop.run();
                }
            });
        }
    }

    /**
     * Listens on port 8888 with the app's console shell; within this class it is reached only
     * through the debug-only path in applicationDidFinishLaunching.
     */
    protected void startConsole() {
        MainConsole console = MainConsole.getMainConsole();
        console.startWithShell(new BookAppConsoleShell(), 8888);
    }

    protected void stopConsole() {
        MainConsole console = MainConsole.getMainConsole();
        console.stop();
    }

    /**
     * Messages go to the shared console unchanged; writeLogMessage has already limited them to
     * emulator and debuggable builds.
     */
    protected void writeMessageToConsole(String message) {
        MainConsole console = MainConsole.getMainConsole();
        console.writeMessage(message);
    }


    //
    // MainStore.StoreObserver
    //

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore mainStore, String identifier, PointsInvoice invoice) {
    }

    /**
     * Each store observer callback is an empty hook here. The delegate receives them between
     * configureApplication and didTerminateApplication, and a subclass overrides only the ones it
     * needs.
     */
    @Override
    public void storeDidInquirePoints(MainStore mainStore, ArrayList<PointsInvoice> invoices) {
    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore mainStore, int error) {
    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore mainStore, String identifier, MembershipInvoice invoice) {
    }

    @Override
    public void storeDidInquireMemberships(MainStore mainStore, ArrayList<MembershipInvoice> invoices) {
    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore mainStore, int error) {
    }

    /**
     * App, event, points, membership, product, series, item, notification and ad results each come
     * with a failure counterpart carrying an integer error code, and several also have list
     * variants for many identifiers.
     */
    @Override
    public void storeDidReceiveAppForIdentifier(MainStore mainStore, StoreApp app, String identifier) {
    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore mainStore, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {
    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore mainStore, StoreEvent event, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore mainStore, StorePoints points, String identifier) {
    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore mainStore, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {
    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore mainStore, StoreMembership membership, String identifier) {
    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore mainStore, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {
    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore mainStore, StoreProduct product, String identifier) {
    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore mainStore, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {
    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore mainStore, StoreSeries series, String identifier) {
    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore mainStore, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {
    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore mainStore, StoreItem item, String identifier) {
    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore mainStore, ArrayList<StoreItem> items, ArrayList<String> identifiers) {
    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore mainStore, ArrayList<StoreItem> items, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {
    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore mainStore, StoreNotification notification, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore mainStore, StoreAd ad, String identifier) {
    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    /**
     * The server's current date is not used in this class.
     */
    @Override
    public void storeDidReceiveCurrentDate(MainStore mainStore, Date date) {
    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore mainStore, int error) {
    }

    /**
     * Catalog, panes, banner, showcase and collection updates are ignored here, so views refresh
     * only through subclasses or other observers.
     */
    @Override
    public void storeDidUpdateCatalog(MainStore mainStore, StoreCatalog catalog) {
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore mainStore, StoreCatalog catalog, int error) {
    }

    @Override
    public void storeDidUpdatePanesOfName(MainStore mainStore, StoreCatalog catalog, String name) {
    }

    @Override
    public void storeDidFailToUpdatePanesOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error) {
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore mainStore, StoreCatalog catalog, String name) {
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error) {
    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore mainStore, StoreCatalog catalog, String name) {
    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error) {
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore mainStore, StoreCatalog catalog, String name) {
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error) {
    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore mainStore, String identifier) {
    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore mainStore, String identifier) {
    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore mainStore, String identifier, int error) {
    }

    @Override
    public void storeDidDownloadImageForName(MainStore mainStore, StoreCatalog catalog, String name) {
    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore mainStore, StoreFile file, String path) {
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore mainStore, StoreFile file, int error) {
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore mainStore, StoreItem item) {
    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore mainStore, StoreItem item, int error) {
    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore mainStore, String deviceToken) {
    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore mainStore, String deviceToken, int error) {
    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore mainStore, String deviceToken) {
    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore mainStore, String deviceToken, int error) {
    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore mainStore, StoreCatalog catalog, long portion) {
    }

    @Override
    public void storeWillUpdateCatalog(MainStore mainStore, StoreCatalog catalog, long length) {
    }

    @Override
    public void storeWillStartDownloadFile(MainStore mainStore, StoreFile file, long length) {
    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore mainStore, StoreFile file, long portion) {
    }

    @Override
    public void storeWillStartDownloadItem(MainStore mainStore, StoreItem item, long length) {
    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore mainStore, StoreItem item, long portion) {
    }

    /**
     * Points consumption, purchases, coupons, restores and invoice processing are not acted on in
     * this class; a subclass must override these to react to payment results.
     */
    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {
    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int errorCode) {
    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {
    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int errorCode) {
    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int errorCode) {
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {
    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
    }

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode) {
    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, HashMap<String, Object> response) {
    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, int errorCode) {
    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productsForPayment) {
    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productsForPayment, int errorCode) {
    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int errorCode) {
    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {
    }

    /**
     * The storeWillQuery hooks are empty too, so nothing happens here before the store queries an
     * identifier.
     */
    @Override
    public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    @Override
    public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQueryPointsForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    @Override
    public void storeWillQueryMembershipForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    @Override
    public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    @Override
    public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    @Override
    public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    @Override
    public void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {
    }

    /**
     * Like the others it has no body; because the class implements StoreObserver, any abstract
     * method added to that interface needs an override here as well.
     */
    @Override
    public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {
    }
}
