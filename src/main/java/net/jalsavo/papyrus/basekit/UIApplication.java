package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The application object. It initializes BaseKit when the process starts and passes the life of
 * the application to its delegate: launch, foreground and background and termination come
 * through the main view controller, memory warnings, URLs, notification taps and the push token
 * through here. The app's own subclass sets the delegate in onCreate.
 */
public class UIApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public enum UIInterfaceOrientation {
        Unknown,
        Portrait,
        PortraitUpsideDown,
        LandscapeLeft,
        LandscapeRight;

        public static boolean isPortrait(UIInterfaceOrientation orientation) {
            return orientation == Portrait || orientation == PortraitUpsideDown;
        }

        public static boolean isLandscape(UIInterfaceOrientation orientation) {
            return orientation == LandscapeLeft || orientation == LandscapeRight;
        }
    }

    public enum UIStatusBarStyle {
        /**
         * Dark content on a light status bar.
         */
        Default,
        /**
         * Light content on a dark status bar.
         */
        LightContent
    }

    public enum UIStatusBarAnimation {
        None,
        Slide
    }

    public enum UIBackgroundFetchResult {
        None
    }

    /**
     * Every orientation but Unknown, one bit per orientation at 1 << ordinal().
     */
    public static final int UIInterfaceOrientationMaskAll =
            (1 << UIInterfaceOrientation.Portrait.ordinal())
            | (1 << UIInterfaceOrientation.PortraitUpsideDown.ordinal())
            | (1 << UIInterfaceOrientation.LandscapeLeft.ordinal())
            | (1 << UIInterfaceOrientation.LandscapeRight.ordinal());

    private static UIApplication sSharedApplication;

    private UIApplicationDelegate mDelegate;
    private boolean mIdleTimerDisabled;
    private boolean mScreenCaptureDisabled;

    public static UIApplication getSharedApplication() {
        return sSharedApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sSharedApplication = this;
        BaseKit.initialize(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mDelegate != null) {
            mDelegate.applicationDidReceiveMemoryWarning(this);
        }
    }

    public void setDelegate(UIApplicationDelegate delegate) {
        mDelegate = delegate;
    }

    public UIApplicationDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * The main view controller, or null before it is created.
     */
    public UIViewController getRootViewController() {
        Activity activity = BaseKit.getMainActivity();
        return (activity instanceof UIViewController) ? (UIViewController) activity : null;
    }

    /**
     * The orientation the screen is shown in now.
     */
    public UIInterfaceOrientation getStatusBarOrientation() {
        return UIDevice.getCurrentDevice().getDeviceOrientation();
    }

    //
    // URLs and notifications
    //

    public boolean canOpenURL(Uri url) {
        return BaseKit.canOpenURL(url);
    }

    public void openURL(Uri url) {
        BaseKit.openURL(url);
    }

    /**
     * A URL the app was opened with is offered to the delegate.
     */
    public void handleIntentURL(Intent intent, Uri url) {
        if (mDelegate != null) {
            mDelegate.applicationOpenURL(this, url, intent);
        }
    }

    /**
     * A tapped notification names its request by the "Identifier" extra.
     */
    public void handleNotifyIntent(Intent intent) {
        String identifier = intent.getStringExtra("Identifier");
        if (identifier != null) {
            UNUserNotificationCenter.getCurrentCenter().handleNotifyIntent(intent, identifier);
        }
    }

    /**
     * Asks Firebase Messaging for the push token. The token arrives through didReceiveDeviceToken;
     * a failure, also when Firebase is not set up, goes to the delegate as error -1.
     */
    public void registerForRemoteNotifications() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        didReceiveDeviceToken(task.getResult());
                    } else {
                        didFailToRegisterForRemoteNotifications();
                    }
                }
            });
        } catch (RuntimeException firebaseNotAvailable) {
            didFailToRegisterForRemoteNotifications();
        }
    }

    /**
     * Called with every new push token, on any thread; the delegate hears of it on the main
     * thread.
     */
    public void didReceiveDeviceToken(final String token) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                UNUserNotificationCenter.getCurrentCenter().didRegisterRemoteNotificationsWithDeviceToken(token);
            }
        });
    }

    private void didFailToRegisterForRemoteNotifications() {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDelegate != null) {
                    mDelegate.applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication.this, -1);
                }
            }
        });
    }

    //
    // Screen
    //

    /**
     * Keeps the screen on in every activity while set.
     */
    public void setIdleTimerDisabled(boolean disabled) {
        mIdleTimerDisabled = disabled;
        applyWindowFlagsToActivity(BaseKit.getTopmostActivity());
    }

    /**
     * Keeps screenshots and screen recording out of every activity while set.
     */
    public void setScreenCaptureDisabled(boolean disabled) {
        mScreenCaptureDisabled = disabled;
        applyWindowFlagsToActivity(BaseKit.getTopmostActivity());
    }

    private void applyWindowFlagsToActivity(final Activity activity) {
        if (activity == null) {
            return;
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                if (window == null) {
                    return;
                }
                setWindowFlag(window, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, mIdleTimerDisabled);
                setWindowFlag(window, WindowManager.LayoutParams.FLAG_SECURE, mScreenCaptureDisabled);
            }
        });
    }

    private static void setWindowFlag(Window window, int flag, boolean set) {
        if (set) {
            window.addFlags(flag);
        } else {
            window.clearFlags(flag);
        }
    }

    //
    // Services
    //

    /**
     * Starts the service that keeps the app's background work alive: the app's own
     * "WorkerService" class when it has one, else basekit's WorkerService.
     */
    public void startWorkerService() {
        startServiceNamed("WorkerService", WorkerService.class);
    }

    public void stopWorkerService() {
        stopServiceNamed("WorkerService", WorkerService.class);
    }

    /**
     * Starts the service that keeps audio playing in the background: the app's own
     * "MediaService" class when it has one, else basekit's MediaService.
     */
    public void startMediaService() {
        startServiceNamed("MediaService", MediaService.class);
    }

    public void stopMediaService() {
        stopServiceNamed("MediaService", MediaService.class);
    }

    private Intent getServiceIntent(String name, Class<?> defaultClass) {
        Intent intent = BaseKit.getIntentForName(name);
        return (intent != null) ? intent : new Intent(this, defaultClass);
    }

    private void startServiceNamed(String name, Class<?> defaultClass) {
        try {
            startService(getServiceIntent(name, defaultClass));
        } catch (RuntimeException notAllowed) {
            // The system refuses to start services while the app is in the background.
            notAllowed.printStackTrace();
        }
    }

    private void stopServiceNamed(String name, Class<?> defaultClass) {
        stopService(getServiceIntent(name, defaultClass));
    }

    //
    // ActivityLifecycleCallbacks
    //

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Screen-on and screen-capture settings belong to the application, so every activity that
     * comes to the front gets them.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        applyWindowFlagsToActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
