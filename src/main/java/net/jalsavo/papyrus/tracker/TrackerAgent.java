/*
 * Sends tracker HTTP requests, either saving a list of track records or fetching user stats for a
 * period, and reports each outcome through a Delegate. Each public call builds a TrackerRequest
 * subclass, fills in the session, settings and app id, and passes it to sendRequest. sendRequest
 * runs the connection on a worker thread from a queue that allows four operations at once. The
 * connection callbacks find the request in mRequests by its connection, and data requests collect
 * the response body. On completion or failure the callbacks notify the delegate, drop the map
 * entry and stop that request's run loop so the worker thread can return. Session and settings are
 * read from the delegate when a request is built, so setDelegate should come before any request.
 */
package net.jalsavo.papyrus.tracker;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSURLConnection;
import net.jalsavo.papyrus.basekit.NSURLResponse;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;

/**
 * Every connection created here uses this agent as its delegate, so the four connection callbacks
 * below receive events for all in-flight requests.
 */
public class TrackerAgent implements NSURLConnection.Delegate {
    /**
     * The first two methods supply session and settings while a request is built; the rest report
     * outcomes. A failure carries the HTTP status, HTTP_NOT_IMPLEMENTED when the body was not a
     * JSON object or array, or BaseKit.NetworkError when the connection itself failed.
     */
    public interface Delegate {
        CloudSession getSessionForTrackerAgent(TrackerAgent agent);
        AppSettings getSettingsForTrackerAgent(TrackerAgent agent);
        void trackerAgentDidSaveTrackList(TrackerAgent agent, ArrayList<TrackRecord> tracks);
        void trackerAgentDidFailToSaveTrackListWithError(TrackerAgent agent, ArrayList<TrackRecord> tracks, int statusCode);
        void trackerAgentDidReceiveUserStats(TrackerAgent agent, HashMap<String,Object> stats, String period);
        void trackerAgentDidFailToReceiveUserStatsForPeriod(TrackerAgent agent, String period, int statusCode);
    }

    private Delegate mDelegate;
    protected NSOperationQueue mOperationQueue;
    /**
     * Maps each live NSURLConnection to its request. Worker threads write it and callbacks read
     * it, so every access goes through synchronized(mRequests). An entry exists from just before
     * the connection starts until its request finishes or fails.
     */
    protected HashMap<Object,TrackerRequest> mRequests = new HashMap<>();
    private String mIdentifier;

    public TrackerAgent(String identifier) {
        mOperationQueue = new NSOperationQueue();
        // Each operation blocks its thread in NSRunLoop.run() until its request ends, so at most
        // four requests are in flight and any more wait in the queue.
        mOperationQueue.setMaxConcurrentOperationCount(4);
        mIdentifier = identifier;
    }

    public String getIdentifier() { return mIdentifier; }

    public void setDelegate(Delegate delegate) { mDelegate = delegate; }
    public Delegate getDelegate() { return mDelegate; }

    /**
     * Runs asynchronously: the result arrives later through trackerAgentDidSaveTrackList or
     * trackerAgentDidFailToSaveTrackListWithError, along with the tracks held by the request.
     */
    public void saveTrackList(ArrayList<TrackRecord> tracks) {
        TrackerRequest request = new TrackListRegisterRequest(tracks);
        request.setSession(this.getSession());
        request.setSettings(this.getSettings());
        request.setAppID(mIdentifier);
        this.sendRequest(request);
    }

    /**
     * period and range become query parameters. On success the delegate and handler both get the
     * parsed JSON object, which is null when the reply's root was an array. On failure only the
     * delegate is told, and handler is not run.
     */
    public void queryUserStatsForPeriod(String period, NSRange range, RunBlock handler) {
        TrackerRequest request = new UserStatsListRequest(period, range, handler);
        request.setSession(this.getSession());
        request.setSettings(this.getSettings());
        request.setAppID(mIdentifier);
        this.sendRequest(request);
    }

    //------------------------------------------------------------------------------------------------------------------
    // HttpRequestOperation
    //------------------------------------------------------------------------------------------------------------------

    // Each request runs its connection on its own run loop inside an operation queue thread.
    private void sendRequest(final TrackerRequest request) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The map entry is added before start() because the callbacks find the request
                // only by its connection.
                NSURLConnection connection = new NSURLConnection(request.getURLRequest(), TrackerAgent.this, false);
                TrackerAgent.this.setRequestForConnection(request, connection);
                // The run loop is stored on the request so that a terminal callback can stop it
                // later through stopRunLoopForRequest.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Blocks this queue thread and processes connection events until a terminal
                // callback stops the run loop.
                NSRunLoop.run();
            }
        };
        mOperationQueue.addOperation(runnable);
    }

    /**
     * Called last on each terminal path, after the delegate is notified and the map entry removed.
     * It lets NSRunLoop.run() in sendRequest return, which frees the queue slot.
     */
    private void stopRunLoopForRequest(TrackerRequest request) {
        NSRunLoop runLoop = request.getRunLoop();
        runLoop.stop();
    }

    /**
     * Without a delegate a request carries no session, so no Session-Key header is sent and the
     * user id in paths becomes "anonymous".
     */
    private CloudSession getSession() {
        return mDelegate != null ? mDelegate.getSessionForTrackerAgent(this) : null;
    }

    private AppSettings getSettings() {
        // Falls back to the app-wide settings because TrackerRequest.getBaseURL reads the tracker
        // host and version from them.
        return mDelegate != null ? mDelegate.getSettingsForTrackerAgent(this) : AppSettings.getMainSettings();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Request Map
    //------------------------------------------------------------------------------------------------------------------

    private void setRequestForConnection(TrackerRequest request, NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private void removeRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    private TrackerRequest getRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * Looks the request up in reverse by a linear scan, comparing requests by identity. Returns
     * null when the request has no live connection.
     */
    private NSURLConnection getConnectionForRequest(TrackerRequest request) {
        synchronized (mRequests) {
            Set<Object> keys = mRequests.keySet();
            for (Object object : keys) {
                if (object instanceof NSURLConnection) {
                    NSURLConnection connection = (NSURLConnection) object;
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
            return null;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Private
    //------------------------------------------------------------------------------------------------------------------

    private void didFinishToRequest(TrackerRequest request) {
        if (request instanceof TrackListRegisterRequest) {
            TrackListRegisterRequest registerRequest = (TrackListRegisterRequest) request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidSaveTrackList(this, registerRequest.getTracks());

        } else if (request instanceof UserStatsListRequest) {
            UserStatsListRequest statsRequest = (UserStatsListRequest) request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidReceiveUserStats(this, statsRequest.getDataDict(), statsRequest.getPeriod());
            // Runs after the delegate call and whether or not a delegate is set.
            statsRequest.getHandler().run(statsRequest.getDataDict());
        }
    }

    /**
     * Mirrors didFinishToRequest by request type; the statusCode is passed through unchanged.
     */
    private void didFailToRequestWithError(TrackerRequest request, int statusCode) {
        if (request instanceof TrackListRegisterRequest) {
            TrackListRegisterRequest registerRequest = (TrackListRegisterRequest) request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidFailToSaveTrackListWithError(this, registerRequest.getTracks(), statusCode);

        } else if (request instanceof UserStatsListRequest) {
            UserStatsListRequest statsRequest = (UserStatsListRequest) request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidFailToReceiveUserStatsForPeriod(this, statsRequest.getPeriod(), statusCode);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // NSURLConnectionDelegate
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        // request is null once this connection's entry has been removed.
        TrackerRequest request = this.getRequestForConnection(connection);
        int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("TrackerAgent", String.format("statusCode: %d", statusCode));
            Log.d("TrackerAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // A 200 lets loading continue into the data and finish callbacks. Any other status ends
        // the request here, so a 404 reaches the delegate as statusCode 404. Later callbacks for
        // this connection then find no entry and do nothing.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        }
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection connection, byte[] data, int nBytesRead) {
        TrackerRequest request = this.getRequestForConnection(connection);
        // Only data requests keep the body; other request types ignore the bytes they receive.
        // Only the first nBytesRead bytes of data are appended.
        if (request instanceof TrackerDataRequest) {
            TrackerDataRequest dataRequest = (TrackerDataRequest) request;
            if (nBytesRead > 0)
                dataRequest.appendData(data, nBytesRead);
        }
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection connection) {
        TrackerRequest request = this.getRequestForConnection(connection);
        if (request instanceof TrackerDataRequest) {
            TrackerDataRequest dataRequest = (TrackerDataRequest) request;
            // If buildData fails, the delegate gets HTTP_NOT_IMPLEMENTED (501) even though the
            // server answered 200.
            if (!dataRequest.buildData()) {
                didFailToRequestWithError(dataRequest, HttpURLConnection.HTTP_NOT_IMPLEMENTED);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            } else {
                didFinishToRequest(dataRequest);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
        } else if (request != null) {
            didFinishToRequest(request);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFailWithError(NSURLConnection connection, int error) {
        TrackerRequest request = this.getRequestForConnection(connection);
        if (request != null) {
            // The connection's own error code is dropped; here the delegate always sees
            // BaseKit.NetworkError.
            didFailToRequestWithError(request, BaseKit.NetworkError);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

}
