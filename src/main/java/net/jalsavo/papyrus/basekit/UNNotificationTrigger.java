package net.jalsavo.papyrus.basekit;

/**
 * What makes a local notification fire. A request without a trigger fires at once.
 */
public abstract class UNNotificationTrigger {

    private final boolean mRepeats;

    protected UNNotificationTrigger(boolean repeats) {
        mRepeats = repeats;
    }

    public boolean repeats() {
        return mRepeats;
    }
}
