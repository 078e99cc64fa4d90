/*
 * Runs one HTTP request for a script context on a worker thread. sendRequest queues a block on a
 * shared operation queue. The block creates an NSURLConnection with this object as delegate,
 * schedules it on that thread's run loop and runs the loop until a finish or failure callback
 * stops it. A response resets the byte buffer and data callbacks append to it. The outcome is
 * posted to the script context's own queue as a BKFetchResponse or BKFetchError. The redirect mode
 * decides whether a redirect is followed, returned as the response or reported as an error.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

public class BKFetchRequest implements NSURLConnection.DataDelegate {

    public enum RedirectMode {
        Follow,
        Manual,
        Error,
    }

    public interface CompletionHandler {
        void onComplete(BKFetchResponse response, BKFetchError error);
    }

    /**
     * Shared by every request and created lazily under the class lock.
     */
    private static NSOperationQueue sFetchQueue;

    /**
     * Null acts like Follow, since only Manual and Error are checked.
     */
    private RedirectMode mRedirectMode;
    protected BKScriptContext mContext;
    protected NSURLRequest mRequest;
    protected NSURLResponse mResponse;
    protected ArrayList<Byte> mData;
    protected CompletionHandler mHandler;
    /**
     * Run loop of the worker thread that runs the connection; it is set inside the queued block
     * and read by stopRunLoop.
     */
    protected NSRunLoop mRunLoop;

    public BKFetchRequest(BKScriptContext context, NSURLRequest request) {
        mContext = context;
        mRequest = request;
    }

    public void setRedirectMode(RedirectMode mode) {
        mRedirectMode = mode;
    }

    public RedirectMode getRedirectMode() {
        return mRedirectMode;
    }

    /**
     * The handler is stored before queuing, so every completion block finds it set.
     */
    public void sendRequestWithHandler(CompletionHandler handler) {
        mHandler = handler;
        sendRequest();
    }

    protected void sendRequest() {
        Runnable block = new Runnable() {
            @Override
            public void run() {
                final NSURLConnection connection = new NSURLConnection(mRequest, BKFetchRequest.this, false);
                mRunLoop = NSRunLoop.getCurrentRunLoop();
                connection.scheduleInRunLoop(mRunLoop);
                connection.start();
                // Blocks this worker until stopRunLoop stops the loop, and the connection's
                // callbacks are delivered through that loop meanwhile.
                NSRunLoop.run();
            }
        };

        getFetchQueue().addOperation(block);
    }

    protected void stopRunLoop() {
        mRunLoop.stop();
    }

    private NSOperationQueue getFetchQueue() {
        synchronized (BKFetchRequest.class) {
            if (sFetchQueue == null) {
                sFetchQueue = new NSOperationQueue();
            }
        }
        return sFetchQueue;
    }

    @Override
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        mResponse = response;
        // A fresh buffer for each response, so earlier bytes are dropped; connectionDidReceiveData
        // relies on this having run first.
        mData = new ArrayList<>();
    }

    @Override
    public NSURLRequest connectionWillSendRequest(final NSURLConnection connection, NSURLRequest request, NSURLResponse response) {
        // A non-null response marks a redirect; with a null response the request passes through
        // unchanged.
        if (response != null) {
            if (mRedirectMode == RedirectMode.Manual) {
                // Manual: the redirect response itself becomes the result, with an empty body,
                // delivered by the delayed block below.
                mResponse = response;
                mData = new ArrayList<>();
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        connectionDidFinishLoading(connection);
                    }
                });
                // Cancelled, and null is returned, so the redirect isn't followed; the result
                // comes from the block scheduled above.
                connection.cancel();
                return null;
            }
            else if (mRedirectMode == RedirectMode.Error) {
                // Error: the redirect's status code, such as 301 or 302, is reported as the
                // failure code.
                final int error = response.getStatusCode();
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        connectionDidFailWithError(connection, error);
                    }
                });
                connection.cancel();
                return null;
            }
        }
        return request;
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection connection, byte[] data, int size) {
        for (int i = 0; i < size; i++) {
            mData.add(data[i]);
        }
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection connection) {
        Runnable block = new Runnable() {
            @Override
            public void run() {
                // Built and handed over on the script context's queue, then released right after
                // the handler returns.
                BKFetchResponse response = new BKFetchResponse(mContext, mResponse, mData);
                mHandler.onComplete(response, null);
                response.release();
            }
        };

        mContext.addOperation(block);
        // Stopping the loop lets the NSRunLoop.run call in the worker block return.
        stopRunLoop();
    }

    @Override
    public void connectionDidFailWithError(NSURLConnection connection, final int error) {
        Runnable block = new Runnable() {
            @Override
            public void run() {
                BKFetchError errorObject = new BKFetchError(mContext, error);
                mHandler.onComplete(null, errorObject);
                errorObject.release();
            }
        };

        mContext.addOperation(block);
        stopRunLoop();
    }
}
