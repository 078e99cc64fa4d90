package net.jalsavo.papyrus.basekit;

/**
 * The user's answer to a notification: which action ("DefaultAction" for a tap) on which
 * notification.
 */
public class UNNotificationResponse {

    private final String mActionIdentifier;
    private final UNNotification mNotification;

    public UNNotificationResponse(String actionIdentifier, UNNotification notification) {
        mActionIdentifier = actionIdentifier;
        mNotification = notification;
    }

    public String getActionIdentifier() {
        return mActionIdentifier;
    }

    public UNNotification getNotification() {
        return mNotification;
    }
}
