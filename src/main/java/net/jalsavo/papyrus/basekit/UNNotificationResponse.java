package net.jalsavo.papyrus.basekit;

/**
 * The user's answer to a notification: the notification that was tapped. The action identifier
 * ("DefaultAction" for a tap) is not kept, as a tap is the only action.
 */
public class UNNotificationResponse {

    private final UNNotification mNotification;

    public UNNotificationResponse(String actionIdentifier, UNNotification notification) {
        mNotification = notification;
    }

    public UNNotification getNotification() {
        return mNotification;
    }
}
