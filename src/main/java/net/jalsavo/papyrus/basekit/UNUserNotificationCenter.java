/*
 * Keeps one shared notification center that imitates a request-then-deliver flow on top of
 * broadcast intents. addNotificationRequest stores a request under its identifier and waits for
 * its trigger through BaseKit's delayed block. When the trigger fires, the request is delivered
 * only if it is still the object stored under that identifier: it is recorded as a UNNotification
 * and either offered to the delegate or broadcast directly. Remote payloads enter through
 * didReceiveRemoteNotification and go through the delegate and the application delegate before
 * being broadcast. handleNotifyIntent later turns a recorded notification into a default-action
 * response. mRequests guards both maps.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UNUserNotificationCenter {

    /**
     * Authorization options are distinct bits, so they can be OR-ed together, but
     * requestAuthorizationWithOptions never reads them.
     */
    public static final int UNAuthorizationOptionNone = 0;
    public static final int UNAuthorizationOptionBadge = 1;
    public static final int UNAuthorizationOptionSound = 2;
    public static final int UNAuthorizationOptionAlert = 4;

    /**
     * Presentation options are bit flags; the delegate passes an Integer to its handler and any
     * non-zero value, such as Badge|Sound = 3, leads to a broadcast.
     */
    public static final int UNNotificationPresentationOptionNone = 0;
    public static final int UNNotificationPresentationOptionBadge = 1;
    public static final int UNNotificationPresentationOptionSound = 2;
    public static final int UNNotificationPresentationOptionList = 8;
    public static final int UNNotificationPresentationOptionBanner = 4;

    /**
     * For willPresent, the handler must be called with an Integer because the code casts it; zero
     * suppresses the broadcast. For didReceive, calling the handler drops the notification from
     * the delivered map.
     */
    public interface Delegate {
        void userNotificationCenterWillPresentNotification(UNUserNotificationCenter center, UNNotification notification, RunBlock handler);
        void userNotificationCenterDidReceiveNotificationResponse(UNUserNotificationCenter center, UNNotificationResponse response, RunBlock handler);
    }

    private Delegate mDelegate;
    /**
     * Pending requests keyed by identifier; adding another request with the same identifier
     * replaces the entry. This map is also the lock for mNotifications.
     */
    private HashMap<String, UNNotificationRequest> mRequests = new HashMap<>();
    /**
     * Delivered notifications keyed by identifier, kept until the delegate completes the response
     * handler in handleNotifyIntent.
     */
    private HashMap<String, UNNotification> mNotifications = new HashMap<>();

    private static UNUserNotificationCenter sCurrentCenter;
    private static DispatchOnce sCurrentCenterOnce = new DispatchOnce();

    /**
     * Creates the instance lazily through sCurrentCenterOnce and returns the static field; the
     * private constructor makes this the only way to obtain a center.
     */
    public static UNUserNotificationCenter getCurrentCenter() {
        sCurrentCenterOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sCurrentCenter = new UNUserNotificationCenter();
            }
        });
        return sCurrentCenter;
    }

    private UNUserNotificationCenter() {
    }

    public void setDelegate(final Delegate delegate) {
        this.mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Always reports true: after a delay of 10 the completion handler runs with true, whatever the
     * options are.
     */
    public void requestAuthorizationWithOptions(int options, final RunBlock completionHandler) {
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                completionHandler.run(true);
            }
        });
    }

    /**
     * The identity check in the callback means a request that was replaced or removed before its
     * trigger fired does nothing. For example, add A with identifier "x", then add B with "x"
     * before A fires. When A's timer runs, mRequests.get("x") is B, so A is neither delivered nor
     * removed, and B delivers when its own timer fires.
     */
    public void addNotificationRequest(final UNNotificationRequest request, RunBlock completionHandler) {
        synchronized (mRequests) {
            mRequests.put(request.getIdentifier(), request);
            // The callback runs later on whatever thread the delayed block uses, so it takes the
            // lock again.
            waitUntilTriggerFired(request.getTrigger(), new RunBlock() {
                @Override
                public void run(Object param) {
                    synchronized (mRequests) {
                        if (mRequests.get(request.getIdentifier()) == request) {
                            // The notification is recorded before presentation so
                            // handleNotifyIntent can find it by identifier.
                            final UNNotification notification = new UNNotification(request, new Date());
                            mNotifications.put(request.getIdentifier(), notification);
                            if (mDelegate != null) {
                                mDelegate.userNotificationCenterWillPresentNotification(UNUserNotificationCenter.this, notification, new RunBlock() {
                                    @Override
                                    public void run(Object param) {
                                        if (((Integer)param).intValue() != 0) {
                                            sendLocalNotification(request.getIdentifier(), request.getContent());
                                        }
                                    }
                                });
                            }
                            else {
                                sendLocalNotification(request.getIdentifier(), request.getContent());
                            }
                        }
                        // Only this request leaves the pending map; a replacement stays registered.
                        if (mRequests.get(request.getIdentifier()) == request) {
                            mRequests.remove(request.getIdentifier());
                        }
                    }
                }
            });
        }
    }

    /**
     * Each removed identifier's pending timer still fires, but its callback no longer finds the
     * same request in the map, so nothing is delivered. Identifiers with no request are simply
     * removed.
     */
    public void removePendingNotificationRequestsWithIdentifiers(ArrayList<String> identifiers) {
        synchronized (mRequests) {
            for (String identifier : NSArray.safeArray(identifiers)) {
                UNNotificationRequest currentRequest = mRequests.get(identifier);
                if (currentRequest != null) {
                    this.cancelTrigger(currentRequest.getTrigger());
                }
                mRequests.remove(identifier);
            }
        }
    }

    /**
     * Works like the per-identifier removal for every pending request at once.
     */
    public void removeAllPendingNotificationRequest() {
        synchronized (mRequests) {
            for (UNNotificationRequest request : mRequests.values()) {
                this.cancelTrigger(request.getTrigger());
            }
            mRequests.clear();
        }
    }

    /**
     * Each payload gets a fresh random identifier. With a delegate, only a non-zero presentation
     * value reaches the application delegate, and the broadcast waits for that delegate's handler.
     * The application delegate is called without a null check.
     */
    public void didReceiveRemoteNotification(final HashMap<String, Object> userInfo) {
        final UIApplication application = UIApplication.getSharedApplication();
        final UIApplicationDelegate appDelegate = application.getDelegate();
        final UNNotificationRequest request = getNotificationRequestForUserInfo(userInfo);
        final UNNotification notification = new UNNotification(request, new Date());
        synchronized (mRequests) {
            mNotifications.put(request.getIdentifier(), notification);
            if (mDelegate != null) {
                mDelegate.userNotificationCenterWillPresentNotification(UNUserNotificationCenter.this, notification, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        if (((Integer)param).intValue() != 0) {
                            appDelegate.applicationDidReceiveRemoteNotification(application, userInfo, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    sendRemoteNotification(request.getIdentifier(), request.getContent());
                                }
                            });
                        }
                    }
                });
            }
            else {
                appDelegate.applicationDidReceiveRemoteNotification(application, userInfo, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        sendRemoteNotification(request.getIdentifier(), request.getContent());
                    }
                });
            }
        }
    }

    public void didRegisterRemoteNotificationsWithDeviceToken(String deviceToken) {
        UIApplication application = UIApplication.getSharedApplication();
        UIApplicationDelegate applicationDelegate = application.getDelegate();
        applicationDelegate.applicationDidRegisterForRemoteNotificationsWithDeviceToken(application, deviceToken);
    }

    /**
     * Only identifiers present in mNotifications produce a "DefaultAction" response. Without a
     * delegate nothing happens and the notification stays recorded.
     */
    public void handleNotifyIntent(Intent intent, final String identifier) {
        synchronized (mRequests) {
            UNNotification notification = mNotifications.get(identifier);
            if (notification != null) {
                UNNotificationResponse response = new UNNotificationResponse("DefaultAction", notification);
                if (mDelegate != null) {
                    mDelegate.userNotificationCenterDidReceiveNotificationResponse(UNUserNotificationCenter.this, response, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            synchronized (mRequests) {
                                mNotifications.remove(identifier);
                            }
                        }
                    });
                }
            }
        }
    }

    private void waitUntilTriggerFired(UNNotificationTrigger trigger, final RunBlock handler) {
        // A time interval trigger fires once its interval has passed; no trigger fires at once.
        long delay = (trigger instanceof UNTimeIntervalNotificationTrigger) ? ((UNTimeIntervalNotificationTrigger) trigger).getTimeInterval() : 10;
        // Requests without a time interval trigger, including remote ones whose trigger is null,
        // use the same delay of 10. The handler always receives null.
        BaseKit.performBlockAfterDelay(delay, new Runnable() {
            @Override
            public void run() {
                handler.run(null);
            }
        });
    }

    /**
     * Returns early for time interval triggers and has no effect for any other trigger, so removal
     * relies on the identity check in the delivery callback.
     */
    private void cancelTrigger(UNNotificationTrigger trigger) {
        if (trigger instanceof UNTimeIntervalNotificationTrigger) {
            return;
        }
    }

    /**
     * If BaseKit has no intent for the receiver name, nothing is sent. Otherwise the extras carry
     * the identifier, title, subtitle, body and the user info as JSON.
     */
    private void sendRemoteNotification(String identifier, UNNotificationContent content) {
        Intent intent = BaseKit.getIntentForName("RemoteNotificationReceiver");
        if (intent != null) {
            intent.setAction(BaseKit.getIntentAction("REMOTE_NOTIFICATION"));
            intent.putExtra("Identifier", identifier);
            intent.putExtra("Title", content.getTitle());
            intent.putExtra("Subtitle", content.getSubtitle());
            intent.putExtra("Body", content.getBody());
            intent.putExtra("UserInfo", BKJsonWriter.stringWithDict(content.getUserInfo()));
            BaseKit.getApplication().sendBroadcast(intent);
        }
    }

    /**
     * Same extras as the remote broadcast, sent to the local receiver with the local action.
     */
    private void sendLocalNotification(String identifier, UNNotificationContent content) {
        Intent intent = BaseKit.getIntentForName("LocalNotificationReceiver");
        if (intent != null) {
            intent.setAction(BaseKit.getIntentAction("LOCAL_NOTIFICATION"));
            intent.putExtra("Identifier", identifier);
            intent.putExtra("Title", content.getTitle());
            intent.putExtra("Subtitle", content.getSubtitle());
            intent.putExtra("Body", content.getBody());
            intent.putExtra("UserInfo", BKJsonWriter.stringWithDict(content.getUserInfo()));
            BaseKit.getApplication().sendBroadcast(intent);
        }
    }

    /**
     * Title, subtitle and body come from the "alert" dictionary nested in "aps"; the whole payload
     * is kept as user info. The request has no trigger.
     */
    private UNNotificationRequest getNotificationRequestForUserInfo(HashMap<String, Object> userInfo) {
        // Receivers must use this 8-character random identifier, which is sent as the "Identifier"
        // extra, when calling handleNotifyIntent.
        String identifier = NSString.getRandomStringWithLength(8);
        UNNotificationContent content = new UNNotificationContent();
        HashMap<String, Object> alert = NSDictionary.getDictionaryForKey(NSDictionary.getDictionaryForKey(userInfo, "aps"), "alert");
        content.setTitle(NSDictionary.getStringForKey(alert, "title"));
        content.setSubtitle(NSDictionary.getStringForKey(alert, "subtitle"));
        content.setBody(NSDictionary.getStringForKey(alert, "body"));
        content.setUserInfo(userInfo);
        return UNNotificationRequest.createRequestWithIdentifier(identifier, content, null);
    }

}
