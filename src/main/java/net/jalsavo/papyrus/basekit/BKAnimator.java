/*
 * Forwards animation requests to UIAnimation.animateWithDuration with the duration in
 * milliseconds, the animation block and a completion, which is null when omitted.
 */
package net.jalsavo.papyrus.basekit;

public class BKAnimator {

    public static void animateWithDuration(long durationMS, Runnable block) {
        
        UIAnimation.animateWithDuration(durationMS, block, null);
    }
    
    public static void animateWithDuration(long durationMS, Runnable block, RunBlock completion) {
        
        UIAnimation.animateWithDuration(durationMS, block, completion);
    }
}
