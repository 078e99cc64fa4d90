package net.jalsavo.papyrus.basekit;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs operations on background threads. By default every operation starts at once on a thread
 * of its own (threads are reused when idle), so an operation that blocks never holds up another.
 * With a maximum concurrent operation count of n, at most n operations run at a time and the rest
 * wait their turn in the order they were added; a count of 1 makes the queue serial. In single
 * operation mode every operation runs, one after another, on one and the same thread for the life
 * of the queue, for work bound to its thread such as a script engine.
 */
public class NSOperationQueue {

    public static final int DefaultMaxConcurrentOperationCount = -1;

    private static final AtomicInteger sQueueNumber = new AtomicInteger();

    private final String mName;
    private int mMaxConcurrentOperationCount = DefaultMaxConcurrentOperationCount;
    private boolean mSingleOperationMode;
    private ThreadPoolExecutor mExecutor;

    public NSOperationQueue() {
        mName = "NSOperationQueue-" + sQueueNumber.incrementAndGet();
    }

    public synchronized void addOperation(Runnable operation) {
        if (mExecutor == null) {
            mExecutor = createExecutor();
        }
        mExecutor.execute(operation);
    }

    /**
     * A count below 1 restores the default. Operations added earlier still run under the old
     * setting.
     */
    public synchronized void setMaxConcurrentOperationCount(int count) {
        mMaxConcurrentOperationCount = (count < 1) ? DefaultMaxConcurrentOperationCount : count;
        retireExecutor();
    }

    public synchronized void setSingleOperationMode(boolean singleOperationMode) {
        mSingleOperationMode = singleOperationMode;
        retireExecutor();
    }

    /**
     * The old executor finishes what it holds and then lets its threads end.
     */
    private void retireExecutor() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    private ThreadPoolExecutor createExecutor() {
        ThreadFactory threadFactory = new ThreadFactory() {
            private int mThreadNumber;

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, mName + "-" + (++mThreadNumber));
                thread.setDaemon(true);
                return thread;
            }
        };
        if (mSingleOperationMode) {
            // The core thread never times out, so it stays the same thread.
            return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), threadFactory);
        }
        if (mMaxConcurrentOperationCount == DefaultMaxConcurrentOperationCount) {
            return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), threadFactory);
        }
        ThreadPoolExecutor executor = new ThreadPoolExecutor(mMaxConcurrentOperationCount, mMaxConcurrentOperationCount,
                30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
