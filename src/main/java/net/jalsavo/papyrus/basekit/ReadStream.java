/*
 * Presents a byte source read on a background thread as an event-driven input stream. open()
 * starts a worker that gets the source from openStream(), reads it in chunks of up to 32768 bytes,
 * and posts OpenCompleted, HasBytesAvailable, EndEncountered or ErrorOccurred to the delegate
 * through each scheduled run loop. After each HasBytesAvailable the worker waits on a condition
 * until read() or close() signals it, so data is handed over one chunk at a time.
 */
package net.jalsavo.papyrus.basekit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ReadStream implements NSInputStream {

    private ArrayList<NSRunLoop> mRunLoops = new ArrayList<NSRunLoop>();

    /**
     * Reused for every chunk; the worker refills it only once the byte stream over the previous
     * chunk has no bytes left.
     */
    private byte[] mBuffer = new byte[32768];
    private java.io.InputStream mInputStream;
    private ByteArrayInputStream mByteStream;

    private ReentrantLock mThreadLock = new ReentrantLock();
    private Condition mCondition = mThreadLock.newCondition();

    private boolean mStarted;
    private boolean mClosed;

    protected NSStream.Delegate mDelegate;

    @Override
    public int getStreamError() {
        return 0;
    }

    @Override
    public void open() {
        synchronized (this) {
            if (!mStarted) {
                this.startInBackground();
            }
        }
    }

    @Override
    public int read(byte[] buffer, int maxLength) {
        // TODO: 여기서 블록킹.
        mThreadLock.lock();
        // Returns at most what is left of the current chunk: a 1000-byte chunk read with maxLength
        // 400 gives 400, 400, then 200. The signal wakes the worker, which posts HasBytesAvailable
        // again while bytes remain and reads the next chunk once none do.
        int length = mByteStream.read(buffer, 0, maxLength);
        mCondition.signalAll();
        mThreadLock.unlock();
        return length;
    }

    @Override
    public void close() {
        mThreadLock.lock();
        synchronized (this) {
            // The flag ends the worker loop; the signal wakes a waiting worker so it sees the flag
            // and closes the source.
            mClosed = true;
        }
        mCondition.signalAll();
        mThreadLock.unlock();
    }

    @Override
    public void setDelegate(NSStream.Delegate d) {
        mDelegate = d;
    }

    @Override
    public NSStream.Delegate getDelegate() {
        return mDelegate;
    }

    @Override
    public void scheduleInRunLoop(NSRunLoop runloop) {
        synchronized (this) {
            // Run loops can be added or removed only before open(); later calls change nothing.
            if (!mStarted && !mRunLoops.contains(runloop)) {
                mRunLoops.add(runloop);
            }
        }
    }

    @Override
    public void removeFromRunLoop(NSRunLoop runloop) {
        synchronized (this) {
            if (!mStarted && mRunLoops.contains(runloop)) {
                mRunLoops.remove(runloop);
            }
        }
    }

    private void startInBackground() {
        // With no run loop scheduled, events go to the run loop of the thread calling open().
        if (mRunLoops.isEmpty()) {
            mRunLoops.add(NSRunLoop.getCurrentRunLoop());
        }
        mStarted = true;
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                ReadStream.this.main();
            }
        });
    }

    private boolean isClosed() {
        synchronized (this) {
            return mClosed;
        }
    }

    private void main() {
        try {
            if ((mInputStream = this.openStream()) == null) {
                didRequestToHandleEvent(NSStream.Event.ErrorOccurred);
                return;
            }
            didRequestToHandleEvent(NSStream.Event.OpenCompleted);
            while (!this.isClosed()) {
                mThreadLock.lock();
                if ((mByteStream == null) || (mByteStream.available() == 0)) {
                    int length = mInputStream.read(mBuffer);
                    if (length < 0) {
                        didRequestToHandleEvent(NSStream.Event.EndEncountered);
                        mThreadLock.unlock();
                        break;
                    }
                    mByteStream = new ByteArrayInputStream(mBuffer, 0, length);
                }
                didRequestToHandleEvent(NSStream.Event.HasBytesAvailable);
                try {
                    mCondition.await();
                } catch (InterruptedException e) {
                }
                mThreadLock.unlock();
            }
            mInputStream.close();
            return;

        } catch (IOException e) {
            // A failed read inside the loop leaves the lock held; releasing it keeps later read()
            // or close() calls from waiting forever.
            if (mThreadLock.isLocked()) {
                mThreadLock.unlock();
            }
            try {
                mInputStream.close();
            } catch (IOException ignored) {
            }
        }
        didRequestToHandleEvent(NSStream.Event.ErrorOccurred);
    }

    private void didRequestToHandleEvent(NSStream.Event eventCode) {
        for (NSRunLoop runloop : mRunLoops) {
            runloop.post(new Runnable() {
                @Override
                public void run() {
                    // Events still queued when close() runs are dropped, so the delegate hears
                    // nothing after closing.
                    if (!ReadStream.this.isClosed()) {
                        mDelegate.streamHandleEvent(ReadStream.this, eventCode);
                    }
                }
            });
        }
    }

    /**
     * Subclasses return the source to read; null makes the worker post ErrorOccurred and stop.
     */
    protected InputStream openStream() {
        return null;
    }

}
