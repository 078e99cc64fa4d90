/*
 * Keeps a lock-guarded reference count. unlockRef calls the didRelease hook, outside the lock,
 * when the decremented count is exactly zero.
 */
package net.jalsavo.papyrus.basekit;

import java.util.concurrent.locks.ReentrantLock;

public class BKSingleInstance
{
    private ReentrantLock mThreadLock = new ReentrantLock();
    private int mRefCount;

    public BKSingleInstance() {

    }

    public void lockRef() {
        mThreadLock.lock();
        ++mRefCount;
        mThreadLock.unlock();
    }

    public void unlockRef() {
        mThreadLock.lock();
        int count = --mRefCount;
        mThreadLock.unlock();
        if (count == 0) {
            didRelease();
        }
    }

    public void didRelease() {

    }
}
