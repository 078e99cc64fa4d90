/*
 * Turns successive content offsets into a velocity in offset units per second, using the
 * wall-clock time of each setContentOffset call. Each sample is compared with the previous offset
 * and time, and then both are kept for the next call. lockVelocity freezes the reported velocity
 * while samples keep updating the history. reset clears the history, so the next sample reports
 * zero velocity.
 */
package net.jalsavo.papyrus.basekit;

import java.util.Date;

import net.jalsavo.papyrus.sbml.Point;

public class BKScrollVelocity
{
    protected Point mLastContentOffset = new Point(0, 0);
    protected long  mLastRecordTime;
    protected boolean mVelocityLocked;

    private Point   mVelocity = new Point(0, 0);

    public Point getVelocity() {
        return mVelocity;
    }

    public void setContentOffset(Point contentOffset) {
        long currTime = (new Date()).getTime();
        float interval = 0;

        // A zero record time means no earlier sample, after construction or reset, so interval
        // stays 0 and this sample yields a zero velocity but still records its offset and time.
        if (mLastRecordTime > 0) {
            // A sample within the same millisecond keeps the previous velocity, offset and time, so
            // the next sample measures the combined movement over a non-zero interval.
            if (currTime == mLastRecordTime) {
                return;
            }
            // interval is the reciprocal of the elapsed milliseconds, and the factor 1000 below
            // makes the result per second. For example, a move of 30 in 20 ms gives 30 * (1/20) *
            // 1000 = 1500.
            interval = (float)1 / (currTime - mLastRecordTime);
        }

        float dx = (contentOffset.x - mLastContentOffset.x);
        float dy = (contentOffset.y - mLastContentOffset.y);

        float vx = dx * interval * 1000;
        float vy = dy * interval * 1000;

        // While locked, the offset and time below still advance, so unlocking measures from the
        // latest sample rather than from when the lock began.
        if (!mVelocityLocked) {
            mVelocity = new Point(vx, vy);
        }

        mLastContentOffset = contentOffset.clone();
        mLastRecordTime = currTime;
    }

    public void reset() {
        mLastContentOffset = new Point(0, 0);
        mVelocity = new Point(0, 0);
        mLastRecordTime = 0;
    }

    public void lockVelocity() {
        mVelocityLocked = true;
    }

    public void unlockVelocity() {
        mVelocityLocked = false;
    }

    public boolean isGreaterThan(float vel) {
        if (mVelocity.x != 0) {
            if (Math.abs(mVelocity.x) > vel) {
                return true;
            }
        }
        if (mVelocity.y != 0) {
            if (Math.abs(mVelocity.y) > vel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero axes are skipped, so a velocity of (0, 0) reports false here even though it is below
     * any positive threshold.
     */
    public boolean isLessThan(float vel) {
        if (mVelocity.x != 0) {
            if (Math.abs(mVelocity.x) < vel) {
                return true;
            }
        }
        if (mVelocity.y != 0) {
            if (Math.abs(mVelocity.y) < vel) {
                return true;
            }
        }
        return false;
    }
}
