package net.jalsavo.papyrus.basekit;

import java.util.Date;

/**
 * A delivered notification: its request and when it was delivered.
 */
public class UNNotification {

    private final UNNotificationRequest mRequest;
    private final Date mDate;

    public UNNotification(UNNotificationRequest request, Date date) {
        mRequest = request;
        mDate = date;
    }

    public UNNotificationRequest getRequest() {
        return mRequest;
    }

    public Date getDate() {
        return mDate;
    }
}
