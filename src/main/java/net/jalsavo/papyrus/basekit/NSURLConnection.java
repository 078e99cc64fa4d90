/*
 * Performs one HTTP request on a background thread and reports progress to a delegate by posting
 * callbacks onto one or more NSRunLoop instances. Run loops must be registered before start; if
 * none are, the starting thread's current run loop is used. The worker follows one 301 or 302
 * redirect, which a DataDelegate may replace or skip. It then reads the body in 32 KB chunks and
 * blocks after each chunk until every scheduled run loop has handled it, so the shared buffer can
 * be reused. cancel() wakes the worker, and any callback that runs afterwards skips the delegate.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/*!
 @class NSURLConnection
 */
public class NSURLConnection {
    /**
     * Each callback is delivered once per scheduled run loop, on the thread that dispatches that
     * loop, not on the worker.
     */
    public interface Delegate {
        void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response);
        /**
         * data is the connection's shared buffer, and only its first length bytes are valid. The
         * worker overwrites it once every run loop has returned from this call, so keep a copy if
         * the bytes are needed later.
         */
        void connectionDidReceiveData(NSURLConnection connection, byte[] data, int length);
        void connectionDidFailWithError(NSURLConnection connection, int errorCode);
        void connectionDidFinishLoading(NSURLConnection connection);
    }
    public interface DataDelegate extends Delegate {
        /**
         * Called directly on the worker thread for a 301 or 302. Returning null keeps the original
         * response and its body; returning a request sends that request instead.
         */
        NSURLRequest connectionWillSendRequest(NSURLConnection connection, NSURLRequest request, NSURLResponse redirectResponse);
    }

    /**
     * Run loops that receive every callback; the list changes only before the connection starts.
     */
    private ArrayList<NSRunLoop> mRunLoops;
    private NSURLRequest mRequest;
    private Delegate mDelegate;
    /**
     * A single 32 KB read buffer reused for every chunk, which is why the worker waits for
     * delivery before the next read.
     */
    private byte[] mBuffer;
    /**
     * Together with mCondition, guards the handshake between the worker and the run loops;
     * cancel() and the last run loop to finish a chunk signal the worker.
     */
    private ReentrantLock mThreadLock;
    private Condition mCondition;
    private boolean mStarted;
    private boolean mCancelled;
    /**
     * Reset by the worker before each chunk is posted, and set by whichever run loop is the last
     * to finish that chunk.
     */
    private boolean mReceiveDone;

    /**
     * With startImmediatly true, the connection starts inside the constructor, so it binds to the
     * constructing thread's run loop and ignores any later scheduleInRunLoop call.
     */
    public NSURLConnection(NSURLRequest request, Delegate delegate, boolean startImmediatly) {
        mRequest = request;
        mDelegate = delegate;
        mRunLoops = new ArrayList<NSRunLoop>();
        mBuffer = new byte[1024*32];
        mThreadLock = new ReentrantLock();
        mCondition = mThreadLock.newCondition();
        if (startImmediatly) {
            startInBackground();
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Duplicates are ignored, and so is any call made after start.
     */
    public void scheduleInRunLoop(NSRunLoop aRunLoop) {
        synchronized (this) {
            if (!mStarted && !mRunLoops.contains(aRunLoop)) {
                mRunLoops.add(aRunLoop);
            }
        }
    }

    public void unscheduleFromRunLoop(NSRunLoop aRunLoop) {
        synchronized (this) {
            if (!mStarted && mRunLoops.contains(aRunLoop)) {
                mRunLoops.remove(aRunLoop);
            }
        }
    }

    /**
     * Starts only once; later calls do nothing.
     */
    public void start() {
        synchronized (this) {
            if (!mStarted) {
                startInBackground();
            }
        }
    }

    /**
     * The flag is set while mThreadLock is held, so a worker waiting on mCondition sees it when it
     * wakes. A read already in progress finishes first; the loop checks the flag before the next
     * read.
     */
    public void cancel() {
        mThreadLock.lock();
        synchronized (this) {
            mCancelled = true;
        }
        mCondition.signal();
        mThreadLock.unlock();
    }

    @SuppressWarnings("Convert2Lambda")
    private void startInBackground() {
        // Falls back to the caller's run loop, which getCurrentRunLoop creates for this thread if
        // it does not exist yet.
        if (mRunLoops.isEmpty()) {
            mRunLoops.add(NSRunLoop.getCurrentRunLoop());
        }
        mStarted = true;
        BaseKit.performBlockInBackground(new Runnable() {
            public void run() {
                main();
            }
        });
    }

    private boolean isCancelled() {
        synchronized (this) {
            return mCancelled;
        }
    }

    /**
     * Worker body: sends the request, builds the response, may follow one redirect, delivers the
     * response, then streams the body. Any exception from connecting, redirecting or reading is
     * reported as BaseKit.NetworkError.
     */
    private void main() {
        NSURLConnection connection = this;
        try {
            HttpURLConnection httpConnection = getConnectionForRequest(mRequest);
            int statusCode = httpConnection.getResponseCode();
            HashMap<String,String> responseHeaders = getHeaderFieldsForConnection(httpConnection);
            NSURLResponse response = new NSURLResponse(mRequest.getURL(), statusCode, responseHeaders);
            if (statusCode == 301 || statusCode == 302) {
                // Location is resolved against the original URL, so a relative value "c" on the
                // path /a/b becomes /a/c on the same host.
                String redirectUrlString = new URL(new URL(mRequest.getURL().toString()), httpConnection.getHeaderField("Location")).toString();
                NSURLRequest redirectRequest = getRedirectRequest(mRequest, Uri.parse(redirectUrlString));
                if (mDelegate instanceof DataDelegate) {
                    redirectRequest = ((DataDelegate) mDelegate).connectionWillSendRequest(connection, redirectRequest, response);
                }
                if (redirectRequest != null) {
                    httpConnection.disconnect();
                    httpConnection = getConnectionForRequest(redirectRequest);
                    statusCode = httpConnection.getResponseCode();
                    responseHeaders = getHeaderFieldsForConnection(httpConnection);
                    // The delivered response carries the redirect URL, not the original one.
                    response = new NSURLResponse(Uri.parse(redirectUrlString), statusCode, responseHeaders);
                }
            }
            didReceiveResponse(response);
            try {
            // getInputStreamForConnection gives null when the server answers with an error status,
            // so such a response ends with didFinishLoading and no data.
            InputStream inputStream = getInputStreamForConnection(httpConnection);
            if (inputStream != null) {
                mThreadLock.lock();
                try {
                while (!isCancelled()) {
                    // The lock is released across the blocking read, so cancel() and the run loops
                    // can take it while bytes are awaited.
                    mThreadLock.unlock();
                    int length = inputStream.read(mBuffer);
                    mThreadLock.lock();
                    if (length >= 0) {
                        // Reset before posting, so a true left over from the previous chunk cannot
                        // end this wait early.
                        mReceiveDone = false;
                        didReceiveData(mBuffer, length);
                        // Waits until every run loop has handled this chunk, or the connection is
                        // cancelled, because the next read overwrites mBuffer. The loop also
                        // absorbs spurious wakeups.
                        while (!mReceiveDone && !mCancelled) {
                            try {
                                mCondition.await();
                            } catch (InterruptedException ignored) {}
                        }
                    }
                    else {
                        didFinishLoading();
                        break;
                    }
                }
                } finally {
                    try {
                        inputStream.close();
                    } finally {
                        // An exception can leave the loop with the lock held or released, so it is
                        // unlocked only if this thread still holds it.
                        if (mThreadLock.isHeldByCurrentThread()) {
                            mThreadLock.unlock();
                        }
                    }
                }
            }
            else {
                didFinishLoading();
            }
            } finally {
                // Disconnects even when reading throws; the outer catch then reports the failure.
                httpConnection.disconnect();
            }
        }
        catch (Exception e) {
            didFailWithError(BaseKit.NetworkError);
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private void didReceiveResponse(final NSURLResponse response) {
        // Posts one callback per run loop; each checks cancellation when it runs, not when it is
        // posted.
        for (NSRunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && mDelegate != null) {
                        mDelegate.connectionDidReceiveResponse(NSURLConnection.this, response);
                    }
                }
            });
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private void didFinishLoading() {
        for (NSRunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && mDelegate != null) {
                        mDelegate.connectionDidFinishLoading(NSURLConnection.this);
                    }
                }
            });
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private void didReceiveData(final byte[] data, final int length) {
        // Each posted callback removes its own run loop from this shared copy, and whichever
        // callback empties it wakes the worker. The copy is synchronized because the run loops can
        // run on different threads.
        final ArrayList<NSRunLoop> waitingRunLoops = new ArrayList<>(mRunLoops);
        for (final NSRunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && mDelegate != null) {
                        mDelegate.connectionDidReceiveData(NSURLConnection.this, data, length);
                    }
                    synchronized (waitingRunLoops) {
                        waitingRunLoops.remove(runLoop);
                        if (waitingRunLoops.isEmpty()) {
                            mThreadLock.lock();
                            mReceiveDone = true;
                            mCondition.signal();
                            mThreadLock.unlock();
                        }
                    }

                }
            });
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private void didFailWithError(final int error) {
        for (NSRunLoop runLoop : mRunLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled() && mDelegate != null) {
                        mDelegate.connectionDidFailWithError(NSURLConnection.this, error);
                    }
                }
            });
        }
    }

    /**
     * Default User-Agent is set before the request's own headers, so a User-Agent in the request
     * overrides it. When a body exists it is written here, so the request is already sent before
     * the caller reads the response code.
     */
    private HttpURLConnection getConnectionForRequest(NSURLRequest request) throws Exception {
        String urlString = request.getURL().toString();
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();

        String method = request.getHTTPMethod();
        HashMap<String,String> headerFields = request.getAllHTTPHeaderField();
        byte[] bodyData = request.getHTTPBody();

        setRequestMethod(connection, method);
        connection.setConnectTimeout(10 * 1000);
        connection.setDoInput(true);

        // header fields 처리
        connection.setRequestProperty("User-Agent", getDefaultUserAgent());
        for (String key : headerFields.keySet()) {
            connection.setRequestProperty(key, NSDictionary.getStringForKey(headerFields, key));
        }

        // body 처리
        if (bodyData != null) {
            int lengthOfBody = bodyData.length;
            connection.setDoOutput(true);
            // Fixed-length streaming sends the body without buffering it and requires that exactly
            // lengthOfBody bytes be written.
            connection.setFixedLengthStreamingMode(lengthOfBody);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(bodyData);
            outputStream.flush();
            outputStream.close();
        }

        return connection;
    }

    /**
     * Copies the method, the body and every header into a new request aimed at the redirect URL;
     * the body array itself is shared, not copied.
     */
    private NSURLRequest getRedirectRequest(NSURLRequest request, Uri redirectUrl) {
        NSURLRequest redirectRequest = new NSURLRequest();
        redirectRequest.setURL(redirectUrl);
        redirectRequest.setHTTPMethod(request.getHTTPMethod());
        redirectRequest.setHTTPBody(request.getHTTPBody());
        HashMap<String,String> headerFields = request.getAllHTTPHeaderField();
        for (String key : headerFields.keySet()) {
            redirectRequest.setValueForHTTPHeaderField(key, headerFields.get(key));
        }
        return redirectRequest;
    }

    /**
     * HttpURLConnection rejects methods outside its fixed set, such as PATCH, with
     * ProtocolException. For those, the method field on the connection's superclass is written
     * through reflection. If that fails, a RuntimeException is thrown, and main() reports it as a
     * network error.
     */
    private void setRequestMethod(HttpURLConnection connection, String method) {
        try {
            connection.setRequestMethod(method);
        }
        catch (ProtocolException e) {
            // setRequestMethod()가 허용하지 않는 method는 리플렉션으로 강제로 설정한다.
            try {
                Field f = connection.getClass().getSuperclass().getDeclaredField("method");
                f.setAccessible(true);
                f.set(connection, method);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private HashMap<String,String> getHeaderFieldsForConnection(HttpURLConnection connection) {
        HashMap<String,String> responseHeaders = new HashMap<String,String>();
        // The status line appears under a null key in getHeaderFields(), so that key is skipped.
        // For a repeated header, getHeaderField(key) keeps only the last value.
        for (String key : connection.getHeaderFields().keySet()) {
            if (key != null) {
                String value = connection.getHeaderField(key);
                responseHeaders.put(key, value);
            }
        }
        return responseHeaders;
    }

    /**
     * Any exception, including the one thrown for error statuses, becomes null, which main()
     * treats as a response with no body.
     */
    private InputStream getInputStreamForConnection(HttpURLConnection connection) {
        try {
            return connection.getInputStream();
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sent on every request unless the request's headers set their own User-Agent.
     */
    public static String getDefaultUserAgent() {
        return "Mozilla/5.0";
    }
}
