/*
 * A ReentrantLock carrying one Condition, so callers lock, await or broadcast, and unlock on the
 * same object.
 */
package net.jalsavo.papyrus.basekit;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class NSCondition extends ReentrantLock {

    //
    // Instance members
    //

    private Condition mCondition;

    //
    // Constructor
    //

    public NSCondition() {
        mCondition = this.newCondition();
    }

    //
    // Instance methods
    //

    public void await() {
        try {
            // The caller must hold the lock. An interrupt ends the wait silently, so the caller
            // rechecks its condition after return.
            mCondition.await();
        } catch (InterruptedException ignored) {
        }
    }

    @SuppressWarnings("unused")
    public void broadcast() {
        mCondition.signalAll();
    }
}
