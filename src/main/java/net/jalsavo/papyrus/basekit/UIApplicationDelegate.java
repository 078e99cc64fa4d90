package net.jalsavo.papyrus.basekit;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

/**
 * Receives the life of the application from UIApplication and the main view controller.
 * BKAppDelegate implements every method.
 */
public interface UIApplicationDelegate {
    boolean applicationWillFinishLaunching(UIApplication application, Intent intent);

    boolean applicationDidFinishLaunching(UIApplication application, Intent intent);

    void applicationDidBecomeActive(UIApplication application);

    void applicationWillResignActive(UIApplication application);

    void applicationDidEnterBackground(UIApplication application);

    void applicationWillEnterForeground(UIApplication application);

    void applicationWillTerminate(UIApplication application);

    void applicationDidReceiveMemoryWarning(UIApplication application);

    /**
     * Returns whether the URL was handled.
     */
    boolean applicationOpenURL(UIApplication application, Uri url, Intent options);

    void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String token);

    void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication application, int error);

    /**
     * The delegate calls completionHandler with a UIApplication.UIBackgroundFetchResult.
     */
    void applicationDidReceiveRemoteNotification(UIApplication application, HashMap<String, Object> userInfo, RunBlock completionHandler);
}
