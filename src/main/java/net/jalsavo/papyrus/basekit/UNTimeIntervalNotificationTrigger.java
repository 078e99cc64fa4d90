/*
 * Carries a delay in milliseconds, plus a repeat flag that it hands to the base class; the static
 * factory is the only way to build one.
 */
package net.jalsavo.papyrus.basekit;

/**
 * Fires a local notification after a time interval, in milliseconds.
 */
public class UNTimeIntervalNotificationTrigger extends UNNotificationTrigger {

    /**
     * Kept as given; zero or negative delays are not rejected here.
     */
    private final long mTimeInterval;

    private UNTimeIntervalNotificationTrigger(long timeInterval, boolean repeats) {
        super(repeats);
        mTimeInterval = timeInterval;
    }

    public static UNTimeIntervalNotificationTrigger createTriggerWithTimeInterval(long timeInterval, boolean repeats) {
        return new UNTimeIntervalNotificationTrigger(timeInterval, repeats);
    }

    public long getTimeInterval() {
        return mTimeInterval;
    }
}
