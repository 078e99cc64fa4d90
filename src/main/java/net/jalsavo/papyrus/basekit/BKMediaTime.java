/*
 * Holds a begin and end time as longs. getFullTime lazily creates one shared instance with both
 * times set to 0. Every caller gets that same mutable object, so setting its times affects all
 * users.
 */
package net.jalsavo.papyrus.basekit;

public class BKMediaTime {

    private static BKMediaTime sFullTime;

    private long mBeginTime;
    private long mEndTime;

    /* public methods */

    public static BKMediaTime getFullTime() {
        if (sFullTime == null) {
            sFullTime = new BKMediaTime();
            sFullTime.setBeginTime(0);
            sFullTime.setEndTime(0);
        }
        return sFullTime;
    }

    public void setBeginTime(long beginTime) {
        mBeginTime = beginTime;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getEndTime() {
        return mEndTime;
    }
};
