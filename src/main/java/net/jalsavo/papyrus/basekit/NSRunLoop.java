package net.jalsavo.papyrus.basekit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/*!
 @class NSRunLoop
 NSRunLoop object, which is similar to NSRunLoop class in iOS,
 handles messages by dispatching methods to target objects, based on information contained in message objects.
 Use post() method to add an message into the queue and loop() method to dispatch messages to the target.
 */
public class NSRunLoop {
    /**
     * One NSRunLoop per thread, created on that thread's first getCurrentRunLoop() call.
     */
    private static final ThreadLocal<NSRunLoop> sThreadLocal = new ThreadLocal<>();
    /**
     * Stop marker that loop() recognizes by identity, so only this exact instance ends the loop.
     */
    private static final Runnable sRequestToStop = new Runnable() { public void run() {} };
    private static HandlerThread sLoopThread;

    /**
     * The class lock serializes creation with getHandlerLooper(), which takes the same lock
     * reentrantly.
     */
    public static NSRunLoop getCurrentRunLoop() {
        synchronized (NSRunLoop.class) {
            if (sThreadLocal.get() == null) {
                sThreadLocal.set(new NSRunLoop());
            }
        }
        return sThreadLocal.get();
    }

    /**
     * Blocks the calling thread, running posted work until stop() is called.
     */
    public static void run() {
        NSRunLoop runLoop = getCurrentRunLoop();
        runLoop.loop();
    }

    private Looper mLooper;
    private ArrayList<Runnable> mQueue;
    private ReentrantLock mThreadLock;
    private Condition mCondition;

    @SuppressWarnings("Convert2Lambda")
    public void post(final Runnable runnable) {
        // NSRunLoop.run() 호출로 구동되는 메인스레드만 핸들러를 통해 큐에 전송한다.
        // 실제 App의 메인스레드는 전송하지 않고, runnable 객체를 직접 실행해야 한다.
        if (mLooper != Looper.getMainLooper()) {
            new Handler(mLooper).post(new Runnable() {
                @Override
                public void run() {
                    // Hands the runnable to the thread blocked in loop(), so it runs there and not
                    // on the handler thread.
                    mThreadLock.lock();
                    mQueue.add(runnable);
                    mCondition.signal();
                    mThreadLock.unlock();
                }
            });
        }
        else {
            new Handler(mLooper).post(new Runnable() {
                @Override
                public void run() {
                    // Main-looper run loops never go through mQueue; the runnable runs on the main
                    // thread itself.
                    runnable.run();
                }
            });
        }
    }

    /**
     * Pending runnables are discarded; the loop exits after the one currently running finishes.
     */
    public void stop() {
        mThreadLock.lock();
        mQueue.clear();
        mQueue.add(sRequestToStop);
        mCondition.signal();
        mThreadLock.unlock();
    }

    private NSRunLoop() {
        mLooper = getHandlerLooper();
        mQueue = new ArrayList<>();
        mThreadLock = new ReentrantLock();
        mCondition = mThreadLock.newCondition();
    }

    private void loop() {
        for (;;) {
            Runnable dispatchable;
            mThreadLock.lock();
            // A loop, not an if, guards against spurious wakeups; interrupts are ignored and
            // waiting resumes.
            while (mQueue.isEmpty()) {
                try { mCondition.await(); } catch (InterruptedException ignored) {}
            }
            // FIFO: runnables run in the order the handler thread queued them.
            dispatchable = mQueue.get(0);
            mQueue.remove(0);
            if (dispatchable == sRequestToStop) {
                mThreadLock.unlock();
                break;
            }
            // Unlocked before running so post() and stop() are not blocked during dispatch.
            mThreadLock.unlock();
            try {
                dispatchable.run();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Looper getHandlerLooper() {
        // NSRunLoop.post() 로 호출된 작업을 큐에 담아 실행할 Looper를 반환한다.
        // 모든 스레드에서 호출된 get 요청에 대해서 메인 Looper만을 반환하지 않기 위해
        // 별도 HandlerThread를 만들어 반환한다.
        synchronized (NSRunLoop.class) {
            // A single HandlerThread is shared by every run loop created off the main thread.
            if (sLoopThread == null) {
                sLoopThread = new HandlerThread("NSRunLoop");
                sLoopThread.start();
                ThreadUtils.waitUntilAlive(sLoopThread);
            }
        }
        // Run loops created on the main thread use the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return sLoopThread.getLooper();
        }
        else {
            return Looper.getMainLooper();
        }
    }
}
