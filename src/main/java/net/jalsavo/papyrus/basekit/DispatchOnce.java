package net.jalsavo.papyrus.basekit;

/**
 * Runs a block at most once per instance, like dispatch_once. A caller that arrives while the
 * block is running waits until it has finished, so the block's result is visible to every caller
 * once dispatchOnce returns.
 */
public class DispatchOnce {

    private volatile boolean mDone;

    public DispatchOnce() {
    }

    /**
     * The block receives this instance as its argument. If the block throws, it counts as not run,
     * and the next call tries again.
     */
    public void dispatchOnce(RunBlock block) {
        if (mDone) {
            return;
        }
        synchronized (this) {
            if (!mDone) {
                block.run(this);
                mDone = true;
            }
        }
    }
}
