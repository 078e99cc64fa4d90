/*
 * Holds one sprite motion's type, delay, duration, reversibility and repeat count; only the type
 * is exposed, and canReverse and canRepeat return false.
 */
package net.jalsavo.papyrus.basekit;

/**
 * [진행중. 개발중]
 */
public class BKSpriteViewMotion {
    private String mType;
    private float mDelay;
    private float mDuration;
    private boolean mReversible;
    private int mRepeatCount;

    public String getType() {
        return mType;
    }

    public boolean canReverse() {
        return false;
    }

    public boolean canRepeat() {
        return false;
    }
}
