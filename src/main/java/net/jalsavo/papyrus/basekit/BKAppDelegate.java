/*
 * Acts as the application's delegate and notification-center delegate. Launch callbacks configure
 * it once: they create the three observer lists and register for user and audio-route
 * notifications, then start the audio session and the remote-notification setup. Notifications
 * arrive through the center callbacks and are passed to overridable hooks, while route and
 * orientation changes fan out to observers under each list's lock. Alert and prompt helpers build
 * dialogs on the topmost view controller and report choices back through didClickButtonAtIndex.
 * Termination undoes the registrations and clears the configured flag, so a later launch sets
 * everything up again.
 */
package net.jalsavo.papyrus.basekit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.R;

public class BKAppDelegate implements UIApplicationDelegate, UNUserNotificationCenter.Delegate {
    /**
     * Guards configureApplication so the several callbacks that call it run it only once per
     * launch; running it twice would replace the observer lists and drop every registered
     * observer.
     */
    protected boolean mApplicationConfigured;
    /**
     * These lists are null until configureApplication runs, so add, remove and enumerate calls
     * need configuration first; each list serves as its own lock.
     */
    protected ArrayList<BKAudioSession.Observer> mAudioObservers;
    protected ArrayList<BKDevice.Observer> mDeviceObservers;
    protected ArrayList<BKNetwork.Observer> mNetworkObservers;
    private BKViewController mViewController;
    /**
     * Cached copies, refreshed from the shared UIApplication on each getter call.
     */
    private static BKAppDelegate sSharedDelegate;
    private static BKViewController sRootViewController;

    static public BKAppDelegate getSharedDelegate() {
    	// The cast throws ClassCastException if the application's delegate is not a BKAppDelegate.
    	sSharedDelegate = (BKAppDelegate)UIApplication.getSharedApplication().getDelegate();
    	return sSharedDelegate;
    }
    static public BKViewController getRootController() {
        sRootViewController = (BKViewController) UIApplication.getSharedApplication().getRootViewController();
        return sRootViewController;
    }

    public BKAppDelegate() {
    	// Configures at construction only when getSharedDelegate has already stored a delegate;
    	// otherwise configuration waits for a launch callback.
    	if( sSharedDelegate != null )
    		configureApplication();
    }

    // UIApplicationDelegate

    public boolean applicationWillFinishLaunching(UIApplication application, Intent intent) {
        // Configuration comes first so the observer lists and notification delegate exist when the
        // audio session and remote-notification setup below run.
        if( !mApplicationConfigured )
            configureApplication();
        BKAudioSession.initialize();			// initialize audio service
        configureRemoteNotifications();
        return true;
    }

    public boolean applicationDidFinishLaunching(UIApplication application, Intent intent) {
        // Takes the main activity as the view controller; applicationWillTerminate uses the field
        // set here.
        mViewController = (BKViewController)BaseKit.getMainActivity();
        mViewController.didFinishLaunching();
        return true;
    }

    public void applicationDidCompleteBooting(UIApplication application) {
        if( !mApplicationConfigured )
            configureApplication();
    }

    public void applicationWillTerminate(UIApplication application) {
        mViewController.viewDidUnload();
        // Clearing the registrations and the configured flag lets a later launch configure again.
        didTerminateApplication();
    }

    public void applicationDidEnterBackground(UIApplication application) {
    }

    public void applicationWillEnterForeground(UIApplication application) {
    }

    public void applicationDidBecomeActive(UIApplication application) {
    }

    public void applicationWillResignActive(UIApplication application) {
    }

    public boolean applicationOpenURL(UIApplication application, Uri url, Intent options) {
        return false;
    }

    public void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String token) {
        // A token callback can arrive before launch configuration, so it configures if still
        // needed; the token itself is not kept.
        if( !mApplicationConfigured )
            configureApplication();
    }

    public void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication application, int error) {
    }

    public void applicationDidReceiveMemoryWarning(UIApplication application) {
    }

    public void applicationDidReceiveRemoteNotification(UIApplication application, HashMap<String, Object> userInfo, RunBlock completionHandler) {
        // Always reports that no data was fetched.
        completionHandler.run(UIApplication.UIBackgroundFetchResult.None);
    }

    public void applicationDidReceiveEventAction(UIApplication application, String action, Uri url) {
        didReceiveEventAction(action, url);
    }

    // UNUserNotificationCenterDelegate

    public void userNotificationCenterWillPresentNotification(UNUserNotificationCenter center, UNNotification notification, final RunBlock completionHandler) {
        HashMap<String,Object> userInfo = notification.getRequest().getContent().getUserInfo();
        // Ignored notifications complete with no presentation options; the others get their
        // options from willPresentNotification, unboxed from the Integer that hook passes.
        if( !shouldIgnoreNotificationForUserInfo(userInfo) )
            willPresentNotification(userInfo, new RunBlock() {
                public void run(Object arg0) {
                    // The hook must pass an Integer here; a null or any other type would throw on
                    // this cast.
                    int notifyOptions = (Integer)arg0;
                    completionHandler.run(notifyOptions);
                }
            });
        else
            completionHandler.run(UNUserNotificationCenter.UNNotificationPresentationOptionNone);
    }

    public void userNotificationCenterDidReceiveNotificationResponse(UNUserNotificationCenter center, UNNotificationResponse response, RunBlock completionHandler) {
        HashMap<String,Object> userInfo = response.getNotification().getRequest().getContent().getUserInfo();
        // With an aps dictionary, the display text is taken from it and aps is removed from the
        // map before the hook sees it; without one, the hook gets a null message.
        HashMap<String,Object> aps = NSDictionary.getDictionaryForKey(userInfo, "aps");
        if( aps != null ) {
            String message = getMessageForRemoteNotification(userInfo);
            userInfo.remove("aps");
            didReceiveNotification(userInfo, message);
        } else {
            didReceiveNotification(userInfo, null);
        }
        // The completion runs once with a null result, after the hook returns.
        completionHandler.run(null);
    }

    // Observers

    public void addAudioObserver(BKAudioSession.Observer observer) {
        synchronized( mAudioObservers ) {
            // Adding an observer that is already present does nothing, so each appears at most
            // once; removing an absent one is also a no-op.
            if( !mAudioObservers.contains(observer) )
                mAudioObservers.add(observer);
        }
    }

    public void removeAudioObserver(BKAudioSession.Observer observer) {
        synchronized( mAudioObservers ) {
            mAudioObservers.remove(observer);
        }
    }

    public void enumerateAudioObserversWithHandler(RunBlock handler) {
        synchronized( mAudioObservers ) {
            // The handler runs while the lock is held; it must not add to or remove from this same
            // list, since changing an ArrayList during the for-each loop throws
            // ConcurrentModificationException.
            for( BKAudioSession.Observer observer : mAudioObservers ) {
                handler.run(observer);
            }
        }
    }

    public void addDeviceObserver(BKDevice.Observer observer) {
        synchronized( mDeviceObservers ) {
            if( !mDeviceObservers.contains(observer) )
                mDeviceObservers.add(observer);
        }
    }

    public void removeDeviceObserver(BKDevice.Observer observer) {
        synchronized( mDeviceObservers ) {
            mDeviceObservers.remove(observer);
        }
    }

    public void enumerateDeviceObserversWithHandler(RunBlock handler) {
        synchronized( mDeviceObservers ) {
            for( BKDevice.Observer observer : mDeviceObservers ) {
                handler.run(observer);
            }
        }
    }

    public void addNetworkObserver(BKNetwork.Observer observer) {
        synchronized( mNetworkObservers ) {
            if( !mNetworkObservers.contains(observer) )
                mNetworkObservers.add(observer);
        }
    }

    public void removeNetworkObserver(BKNetwork.Observer observer) {
        synchronized( mNetworkObservers ) {
            mNetworkObservers.remove(observer);
        }
    }

    public void enumerateNetworkObserversWithHandler(RunBlock handler) {
        synchronized( mNetworkObservers ) {
            for( BKNetwork.Observer observer : mNetworkObservers ) {
                handler.run(observer);
            }
        }
    }

    public void showMessage(String message) {
        // Escaped newlines in the text become real line breaks before the toast shows.
        BKToast toast = new BKToast(NSString.getStringByUnescapingNewline(message));
        toast.show();
    }

    public void alertMessage(String message) {
        AlertDialog dialog;
        UIViewController activeController = UIViewController.getTopmostViewController();
        // The dialog is built on the topmost view controller, so it appears over whatever screen
        // is showing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activeController);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        // Cancelable, so back or an outside tap closes it with no further action.
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithError(String message, int error) {
        AlertDialog dialog;
        UIViewController activeController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(activeController);
        // For example, the message "Save failed" with error 5 gives "Save failed (ERROR=5)".
        String errmsg = String.format("%s (ERROR=%d)", message, error);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(errmsg));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithHandler(String message, final Handler handler) {
        AlertDialog dialog;
        UIViewController activeController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(activeController);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The handler runs only from the OK button; cancelling the dialog skips it.
                BaseKit.performHandler(handler);
            }
        });
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Reports each choice by index through didClickButtonAtIndex, with cancel as 0 when given and
     * the other titles counted after it. With cancel "Cancel" and titles A, B, C, D: Cancel is 0,
     * A is 1, B is 2, C is 3 and D is 4. Without cancel: A is 0, B is 1, C is 2.
     */
    public void promptMessageWithNumber(final int number, String title, final String message, final String cancelButtonTitle, final String... buttonTitles) {
        AlertDialog dialog;
        UIViewController activeController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(activeController);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        if( buttonTitles != null && buttonTitles.length > 0 ) {
            builder.setPositiveButton(buttonTitles[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    didClickButtonAtIndex(((cancelButtonTitle != null) ? 1 : 0), number);
                }
            });
        }
        if( cancelButtonTitle != null ) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    didClickButtonAtIndex(0, number);
                }
            });
        }
        if( buttonTitles != null ) {
            // The loop body runs only for index 1, so just the second title becomes the neutral
            // button.
            for( int idx = 1; idx < buttonTitles.length && idx < 2; idx++ ) {
                final int buttonIndex = (cancelButtonTitle != null) ? idx+1 : idx;
                builder.setNeutralButton(buttonTitles[idx], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        didClickButtonAtIndex(buttonIndex, number);
                    }
                });
            }
        }
        dialog = builder.create();
        // Titles from the third on become stacked buttons in a custom view, stopping at the first
        // null title; these buttons close the dialog themselves through promptDialog.
        if( buttonTitles != null && buttonTitles.length > 2 && buttonTitles[2] != null ) {
            final AlertDialog promptDialog = dialog;
            LinearLayout layout = new LinearLayout(activeController);
            layout.setOrientation(LinearLayout.VERTICAL);
            for( int idx = 2; idx < buttonTitles.length && buttonTitles[idx] != null; idx++ ) {
                final int buttonIndex = (cancelButtonTitle != null) ? idx+1 : idx;
                Button button = new Button(activeController);
                button.setText(buttonTitles[idx]);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        promptDialog.dismiss();
                        didClickButtonAtIndex(buttonIndex, number);
                    }
                });
                layout.addView(button);
            }
            dialog.setView(layout);
        }
        // Not cancelable, so the dialog closes only through one of its buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Empty hooks for subclasses: button choices, screen tracking, event logs and log messages do
     * nothing here.
     */
    protected void didClickButtonAtIndex(int index, int number) {
    }

    public void trackScreenForName(String screenName) {
    }

    public void sendEventLogForCategory(String category, String action, String label, Number value) {
    }

    public void writeLogMessage(String message) {
    }

    // Configuration

    protected void configureApplication() {
        // Creates fresh lists each time, so it must not run again while observers are registered;
        // the flag set below prevents that.
        mAudioObservers = new ArrayList<BKAudioSession.Observer>();
        mDeviceObservers = new ArrayList<BKDevice.Observer>();
        mNetworkObservers = new ArrayList<BKNetwork.Observer>();
        addUserNotifications();
        addAudioNotification();
        mApplicationConfigured = true;
    }

    protected void didTerminateApplication() {
        removeUserNotifications();
        removeAudioNotification();
        mApplicationConfigured = false;
    }

    protected void configureRemoteNotifications() {
        UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();
        // The authorization callback ignores its argument and registers for remote notifications
        // in every case.
        center.requestAuthorizationWithOptions(7, new RunBlock() {
            public void run(Object arg0) {
                UIApplication application = UIApplication.getSharedApplication();
                application.registerForRemoteNotifications();
            }
        });
    }

    protected void addUserNotifications() {
        UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();
        // Makes this object the receiver of the will-present and response callbacks above.
        center.setDelegate(this);
    }

    protected void removeUserNotifications() {
        UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();
        center.setDelegate(null);
    }


    protected void addAudioNotification() {
        NSNotificationCenter center = NSNotificationCenter.getDefaultCenter();
        // The handler is given as the string didChangeAudioRoute, the name of the method below.
        center.addObserver(this, "didChangeAudioRoute", "AudioSessionRouteChange", null);
    }

    protected void removeAudioNotification() {
        NSNotificationCenter center = NSNotificationCenter.getDefaultCenter();
        center.removeObserver(this, "AudioSessionRouteChange", null);
    }

    protected void didChangeAudioRoute(NSNotification notification) {
        HashMap<String, Object> userInfo = notification.getUserInfo();
        // The route-change reason is unboxed from userInfo; a missing value would throw
        // NullPointerException.
        int reason = (Integer)userInfo.get("RouteChangeReason");
        synchronized( mAudioObservers ) {
            for( BKAudioSession.Observer observer : mAudioObservers ) {
                observer.audioSessionDidChangeFocusForReason(reason);
            }
        }
    }

    protected void didChangeOrientation(UIApplication.UIInterfaceOrientation orientation) {
        // Orientation changes fan out the same way, with each observer called under the list lock.
        synchronized( mDeviceObservers ) {
            for( BKDevice.Observer observer : mDeviceObservers ) {
                observer.deviceDidChangeOrientation(orientation);
            }
        }
    }

    protected String getMessageForRemoteNotification(HashMap<String,Object> userInfo) {
        HashMap<String,Object> aps = NSDictionary.getDictionaryForKey(userInfo, "aps");
        if( aps != null ) {
            // The alert entry may be a dictionary carrying body, or plain text read directly; for
            // example aps {alert: {body: "Hi"}} and aps {alert: "Hi"} both give "Hi".
            HashMap<String,Object> alert = NSDictionary.getDictionaryForKey(aps,"alert");
            if( alert != null )
                return NSDictionary.getStringForKey(alert, "body");
            else
                return NSDictionary.getStringForKey(aps, "alert");
        }
        return null;
    }

    protected void didReceiveNotification(HashMap<String,Object> userInfo, String message) {
    }

    protected boolean shouldIgnoreNotificationForUserInfo(HashMap<String,Object> userInfo) {		// this is default implementation
        return false;
    }

    protected int getNotificationPresentationOptionsForUserInfo(HashMap<String,Object> userInfo) {
        // The default presentation options apply to every notification; subclasses can override
        // this method to choose per userInfo.
        return 15;
    }

    protected void willPresentNotification(final HashMap<String,Object> userInfo, RunBlock completionHandler) {
        int notifyOptions = getNotificationPresentationOptionsForUserInfo(userInfo);
        completionHandler.run(notifyOptions);
    }

    protected void didReceiveEventAction(String action, Uri url) {
    }
}
