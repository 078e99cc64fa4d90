/*
 * Models a sprite with movement, touch, scale and rotation flags and an ordered list of motions;
 * play goes through playMotions, which passes each entry to playMotion.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

/**
 * [진행중. 개발중]
 */

public class BKSpriteView {
    private boolean mMovable;
    private boolean mTouchable;
    private boolean mScalable;
    private boolean mRotatable;
    private ArrayList<BKSpriteViewMotion> mMotions = new ArrayList<BKSpriteViewMotion>();

    public void play() {
        playMotions();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    /**
     * Plays motions in list order.
     */
    public void playMotions() {
        for (BKSpriteViewMotion motion : mMotions) {
            playMotion(motion);
        }
    }

    public void pauseMotions() {
    }

    public void resumeMotions() {
    }

    public void stopMotions() {
    }

    public void playMotion(BKSpriteViewMotion motion) {
    }

    public void playReverseMotion(BKSpriteViewMotion motion) {
    }

    public void animateViewForMotionWithReverse(BKSpriteViewMotion motion, boolean isReverse) {
        // Type names are matched exactly and case-sensitively, and a type other than these four
        // matches no branch; getType must not return null, because equals is called on it.
        if (motion.getType().equals("scale")) {
        }

        if (motion.getType().equals("move")) {
        }

        if (motion.getType().equals("rotate")) {
        }

        if (motion.getType().equals("fade")) {
        }
    }
}
