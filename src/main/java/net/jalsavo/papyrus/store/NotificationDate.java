/*
 * Plain holder for a local notification's fire date and repeat interval; the setters store values
 * as given, with no checks, and the interval is 0 until set.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

/**
 * Local Notification Date.
 */
public class NotificationDate {

    private Date mFireDate;
    private int mRepeatInterval;

    public void setFireDate(Date fireDate) {
        mFireDate = fireDate;
    }

    public Date getFireDate() {
        return mFireDate;
    }

    public void setRepeatInterval(int repeatInterval) {
        mRepeatInterval = repeatInterval;
    }

    public int getRepeatInterval() {
        return mRepeatInterval;
    }
}
