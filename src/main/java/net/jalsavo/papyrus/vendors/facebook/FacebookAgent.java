/*
 * Runs list requests for page posts and post attachments against the remote API on an operation
 * queue that runs at most four at a time. A query method builds a request using the delegate's
 * session and settings. sendRequest then opens a connection on a worker thread, records it in
 * mRequests keyed by that connection, and spins the thread's run loop. The connection callbacks
 * find the request by its connection and feed it bytes. On finish or failure they notify the
 * delegate (and, on success, the handler), drop the map entry and stop the run loop so the worker
 * can return.
 */
package net.jalsavo.papyrus.vendors.facebook;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSURLConnection;
import net.jalsavo.papyrus.basekit.NSURLResponse;
import net.jalsavo.papyrus.basekit.RunBlock;

public class FacebookAgent implements NSURLConnection.Delegate {

    /**
     * Maps each live connection to the request it serves. It is written from worker threads and
     * read in callbacks, so every access synchronizes on the map itself. An entry is removed when
     * its request finishes or fails.
     */
    protected HashMap<Object,FacebookRequest> mRequests = new HashMap<Object,FacebookRequest>();

    /**
     * Hands session and settings to each new request and receives one success or failure call per
     * request. until is the cutoff parsed from the response's next link, and it is 0 when absent.
     */
    public interface Delegate {
        public FacebookSession getSessionForFacebookAgent(FacebookAgent agent);
        public AppSettings getSettingsForFacebookAgent(FacebookAgent agent);
        public void facebookAgentDidReceivePostsForPage(FacebookAgent agent, ArrayList<Object> posts, String page, String pagingToken, int until);
        public void facebookAgentDidFailToReceivePostsForPage(FacebookAgent agent, String page, int errorCode);
        public void facebookAgentDidReceiveAttachmentsForPost(FacebookAgent agent, ArrayList<Object> attachments, String post, String pagingToken, int until);
        public void facebookAgentDidFailToReceiveAttachmentsForPost(FacebookAgent agent, String post, int errorCode);
    }

    /**
     * Each operation blocks its thread in a run loop until its request ends, so the four-operation
     * cap is also the cap on open connections.
     */
    protected NSOperationQueue mOperationQueue;
    private Delegate mDelegate;

    public FacebookAgent() {
        mOperationQueue = new NSOperationQueue();
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Builds a posts request for one page. A null pagingToken, or an until or length of zero or
     * less, leaves that parameter out of the request. The handler runs with the parsed data array
     * only on success.
     */
    public void queryPostsForPage(String page, int length, String pagingToken, int until, RunBlock handler) {
        final PagePostsRequest request = new PagePostsRequest(handler);
        request.setPage(page);
        request.setPagingToken(pagingToken);
        request.setUntil(until);
        request.setLimit(length);
        // Session and settings are read from the delegate at call time; with no delegate set, both
        // are null.
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);

    }

    /**
     * Same scheme as for posts, with the post id in place of the page.
     */
    public void queryAttachmentsForPost(String post, int length, String pagingToken, int until, RunBlock handler) {
        final PostAttachmentsRequest request = new PostAttachmentsRequest(handler);
        request.setPost(post);
        request.setPagingToken(pagingToken);
        request.setUntil(until);
        request.setLimit(length);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Queues an operation that creates the connection on a pool thread and runs that thread's run
     * loop. The loop keeps the thread alive for the connection's callbacks and returns only after
     * a callback calls stopRunLoopForRequest.
     */
    private void sendRequest(final FacebookRequest request) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                NSURLConnection connection = new NSURLConnection(request.getURLRequest(), FacebookAgent.this, false);
                // The request is registered before start so that an early callback can find it; an
                // unregistered connection's callbacks do nothing.
                setRequestForConnection(request,connection);
                // The request keeps this thread's run loop so the callback that ends it can stop
                // the right loop.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                NSRunLoop.run();
            }
        };

        mOperationQueue.addOperation(operation);
    }

    /**
     * Stopping the loop lets the sending operation return, which frees a slot in the queue.
     */
    private void stopRunLoopForRequest(FacebookRequest request) {
        request.getRunLoop().stop();
    }

    private FacebookSession getSession() {
        if (mDelegate != null) {
            return mDelegate.getSessionForFacebookAgent(this);
        }
        return null;
    }

    private AppSettings getSettings() {
        if (mDelegate != null) {
            return mDelegate.getSettingsForFacebookAgent(this);
        }
        return null;
    }

    private void setRequestForConnection(FacebookRequest request, NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private void removeRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    private FacebookRequest getRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * Reverse lookup that scans every key and compares values by identity. It is linear in the
     * number of live requests and returns null once the request is no longer registered.
     */
    private NSURLConnection getConnectionForRequest(FacebookRequest request) {
        synchronized (mRequests) {
            for (Object key: mRequests.keySet()) {
                if (key instanceof NSURLConnection) {
                    NSURLConnection connection = (NSURLConnection) key;
                    FacebookRequest value = mRequests.get(connection);
                    if (value == request) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes the array under "data" from the parsed object, plus the next paging token and until
     * from the paging link. It tells the delegate first and the request's handler second. Other
     * request kinds are ignored.
     */
    private void didFinishToRequest(FacebookRequest request) {
        if (request instanceof PagePostsRequest) {

            PagePostsRequest tmpRequest = (PagePostsRequest) request;
            ArrayList<Object> array = NSDictionary.getArrayForKey(tmpRequest.getDataDict(), "data");
            String pagingToken = tmpRequest.getNextPagingToken();
            int until = tmpRequest.getNextUntil();

            if (mDelegate != null) {
                mDelegate.facebookAgentDidReceivePostsForPage(this, array, tmpRequest.getPage(), pagingToken, until);
            }

            tmpRequest.getHandler().run(array);

        } else if (request instanceof PostAttachmentsRequest) {

            PostAttachmentsRequest tmpRequest = (PostAttachmentsRequest) request;
            ArrayList<Object> array = NSDictionary.getArrayForKey(tmpRequest.getDataDict(), "data");
            String pagingToken = tmpRequest.getNextPagingToken();
            int until = tmpRequest.getNextUntil();

            if (mDelegate != null) {
                mDelegate.facebookAgentDidReceiveAttachmentsForPost(this, array, tmpRequest.getPost(), pagingToken, until);
            }

            tmpRequest.getHandler().run(array);

        }
    }

    /**
     * Only the delegate hears about failures; the handler is never run on this path.
     */
    private void didFailToRequestWithError(FacebookRequest request, int errorCode) {
        if (request instanceof PagePostsRequest) {

            PagePostsRequest tmpRequest = (PagePostsRequest) request;
            if (mDelegate != null) {
                mDelegate.facebookAgentDidFailToReceivePostsForPage(this, tmpRequest.getPage(), errorCode);
            }

        } else if (request instanceof PostAttachmentsRequest) {

            PostAttachmentsRequest tmpRequest = (PostAttachmentsRequest) request;
            if (mDelegate != null) {
                mDelegate.facebookAgentDidFailToReceiveAttachmentsForPost(this, tmpRequest.getPost(), errorCode);
            }
        }
    }

    /**
     * Any status other than 200 ends the request at once as a failure, with the status as the
     * error code (e.g. 404 becomes error 404). A 200 waits for data and for the finish callback.
     */
    @Override
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        FacebookRequest request = getRequestForConnection(connection);
        int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("FacebookAgent", String.format("statusCode: %d", statusCode));
            Log.d("FacebookAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        if (statusCode != 200) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        }
    }

    /**
     * Only data requests collect bytes, and only the first length bytes of the buffer are kept.
     */
    @Override
    public void connectionDidReceiveData(NSURLConnection connection, byte[] data, int length) {
        FacebookRequest request = getRequestForConnection(connection);

        if (request instanceof FacebookDataRequest) {
            FacebookDataRequest dataRequest = (FacebookDataRequest) request;
            if (length > 0) {
                dataRequest.appendData(data, length);
            }
        }
    }

    /**
     * Parses the collected bytes. If they are neither a JSON object nor an array, the request
     * fails with code 501; otherwise it succeeds. Either way the entry is removed and the worker's
     * loop is stopped.
     */
    @Override
    public void connectionDidFinishLoading(NSURLConnection connection) {
        FacebookRequest request = getRequestForConnection(connection);

        if (request instanceof FacebookDataRequest) {
            FacebookDataRequest dataRequest = (FacebookDataRequest) request;
            if (dataRequest.buildData() == false) {
                didFailToRequestWithError(dataRequest, 501);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
                return;
            }
            didFinishToRequest(dataRequest);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(dataRequest);
        } else if (request != null) {
            didFinishToRequest(request);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Transport failures are reported with BaseKit.NetworkError, not with the connection's own
     * errorCode.
     */
    @Override
    public void connectionDidFailWithError(NSURLConnection connection, int errorCode) {
        FacebookRequest request = getRequestForConnection(connection);

        if (request != null) {
            didFailToRequestWithError(request, BaseKit.NetworkError);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }
}
