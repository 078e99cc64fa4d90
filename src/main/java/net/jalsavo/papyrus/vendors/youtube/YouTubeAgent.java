/*
 * Wraps YouTube list and search calls in typed request objects, runs each on a bounded operation
 * queue, and reports the outcome to a delegate and to a per-call handler. A public query method
 * builds a request and sets its paging token, limit, session and settings before handing it to
 * sendRequest. The queued operation opens a connection, records the connection-to-request pair in
 * mRequests and runs a run loop for it. The connection callbacks look the request up again in
 * mRequests and gather body bytes. On finish or failure they pick a delegate method by request
 * class and by which filter field is set, then drop the mapping and stop that request's run loop.
 * The handler gets only the item list, and only on the success path.
 */
package net.jalsavo.papyrus.vendors.youtube;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSURLConnection;
import net.jalsavo.papyrus.basekit.NSURLResponse;
import net.jalsavo.papyrus.basekit.RunBlock;

/**
 * Acts as the connection delegate for every request it sends, so one agent receives the callbacks
 * of all its in-flight connections and must tell them apart through mRequests.
 */
public class YouTubeAgent implements NSURLConnection.Delegate {

    /**
     * Each success method receives the parsed "items" array and the next paging token, echoed with
     * the filter that produced them. Each failure method receives the filter and an int error
     * code, which can be an HTTP status, 501 when the body could not be built, or
     * BaseKit.NetworkError. Only the two getters are consulted before a request is sent.
     */
    public interface Delegate {
        YouTubeSession getSessionForYouTubeAgent(YouTubeAgent youtube);
        AppSettings getSettingsForYouTubeAgent(YouTubeAgent youtube);

        void youtubeAgentDidReceiveChannelsForIdentifiers(YouTubeAgent youtube, ArrayList<Object> items, ArrayList<String> identifiers, String nextPageToken);
        void youtubeAgentDidFailToReceiveChannelsForIdentifiers(YouTubeAgent youtube, ArrayList<String> identifiers, int errorCode);

        void youtubeAgentDidReceiveChannelsForCategory(YouTubeAgent youtube, ArrayList<Object> items, String category, String nextPageToken);
        void youtubeAgentDidFailToReceiveChannelsForCategory(YouTubeAgent youtube, String category, int errorCode);

        void youtubeAgentDidReceiveChannelsForUsername(YouTubeAgent youtube, ArrayList<Object> items, String username, String nextPageToken);
        void youtubeAgentDidFailToReceiveChannelsForUsername(YouTubeAgent youtube, String username, int errorCode);

        void youtubeAgentDidReceivePlaylistsForIdentifiers(YouTubeAgent youtube, ArrayList<Object> items, ArrayList<String> identifiers, String nextPageToken);
        void youtubeAgentDidFailToReceivePlaylistsForIdentifiers(YouTubeAgent youtube, ArrayList<String> identifier, int errorCode);

        void youtubeAgentDidReceivePlaylistsForChannel(YouTubeAgent youtube, ArrayList<Object> items, String channel, String nextPageToken);
        void youtubeAgentDidFailToReceivePlaylistsForChannel(YouTubeAgent youtube, String channel, int errorCode);

        void youtubeAgentDidReceivePlaylistItemsForIdentifiers(YouTubeAgent youtube, ArrayList<Object> items, ArrayList<String> identifiers, String nextPageToken);
        void youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(YouTubeAgent youtube, ArrayList<String> identifiers, int errorCode);

        void youtubeAgentDidReceivePlaylistItemsForPlaylist(YouTubeAgent youtube, ArrayList<Object> items, String playlist, String nextPageToken);
        void youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(YouTubeAgent youtube, String playlist, int errorCode);

        void youtubeAgentDidReceiveVideosForIdentifiers(YouTubeAgent youtube, ArrayList<Object> items, ArrayList<String> identifiers, String nextPageToken);
        void youtubeAgentDidFailToReceiveVideosForIdentifiers(YouTubeAgent youtube, ArrayList<String> identifiers, int errorCode);

        void youtubeAgentDidSearchResourcesByKeyword(YouTubeAgent youtube, ArrayList<Object> items, String keyword, String order, String nextPageToken);
        void youtubeAgentDidFailToSearchResourcesByKeyword(YouTubeAgent youtube, String keyword, String order, int errorCode);

        void youtubeAgentDidSearchChannelsByKeyword(YouTubeAgent youtube, ArrayList<Object> items, String keyword, String order, String nextPageToken);
        void youtubeAgentDidFailToSearchChannelsByKeyword(YouTubeAgent youtube, String keyword, String order, int errorCode);

        void youtubeAgentDidSearchPlaylistsByKeyword(YouTubeAgent youtube, ArrayList<Object> items, String keyword, String order, String nextPageToken);
        void youtubeAgentDidFailToSearchPlaylistsByKeyword(YouTubeAgent youtube, String keyword, String order, int errorCode);

        void youtubeAgentDidSearchVideosByKeyword(YouTubeAgent youtube, ArrayList<Object> items, String keyword, String order, String nextPageToken);
        void youtubeAgentDidFailToSearchVideosByKeyword(YouTubeAgent youtube, String keyword, String order, int errorCode);

        void youtubeAgentDidSearchResourcesForChannelByKeyword(YouTubeAgent youtube, ArrayList<Object> items, String channel, String keyword, String order, String nextPageToken);
        void youtubeAgentDidFailToSearchResourcesForChannelByKeyword(YouTubeAgent youtube, String channel, String keyword, String order, int errorCode);

        void youtubeAgentDidSearchPlaylistsForChannelByKeyword(YouTubeAgent youtube, ArrayList<Object> items, String channel, String keyword, String order, String nextPageToken);
        void youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(YouTubeAgent youtube, String channel, String keyword, String order, int errorCode);

        void youtubeAgentDidSearchVideosForChannelByKeyword(YouTubeAgent youtube, ArrayList<Object> items, String channel, String keyword, String order, String nextPageToken);
        void youtubeAgentDidFailToSearchVideosForChannelByKeyword(YouTubeAgent youtube, String channel, String keyword, String order, int errorCode);
    }

    /**
     * Runs one operation per request, and each operation keeps its worker inside a run loop until
     * that request ends.
     */
    protected NSOperationQueue mOperationQueue;
    /**
     * Keyed by the NSURLConnection that carries a request, not by the request itself. It is read
     * and written only inside synchronized blocks because operations and connection callbacks can
     * run on different threads.
     */
    protected HashMap<Object, YouTubeRequest> mRequests;

    /**
     * May stay null: every callback checks it before use, and getSession and getSettings fall back
     * when it is missing.
     */
    private Delegate mDelegate;

    /**
     * The map is created before the queue, so no queued operation can reach
     * setRequestForConnection before the map exists.
     */
    public YouTubeAgent() {
        mRequests = new HashMap<>();

        mOperationQueue = new NSOperationQueue();
        // Caps parallel requests at four. A fifth request waits in the queue until one of the
        // running operations has its run loop stopped and returns.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Session and settings are resolved here on the caller's thread, so a delegate change after
     * this call does not affect the queued request. The handler receives only the items; the next
     * page token reaches callers only through the delegate.
     */
    public void queryChannelsForIdentifiers(ArrayList<String> identifiers, int limit, String nextPageToken, RunBlock handler) {
        ChannelsListRequest request = new ChannelsListRequest(identifiers, handler);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Passes null identifiers so that the finish and failure dispatch, which tests identifiers
     * first, falls through to the category branch.
     */
    public void queryChannelsForCategory(String categoryId, int limit, String nextPageToken, RunBlock handler) {
        ChannelsListRequest request = new ChannelsListRequest(null, handler);
        request.setCategory(categoryId);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Relies on both identifiers and category being null so the dispatch reaches the username
     * branch. If username is also null, neither the delegate nor the handler is called for this
     * request.
     */
    public void queryChannelsForUsername(String username, int limit, String nextPageToken, RunBlock handler) {
        ChannelsListRequest request = new ChannelsListRequest(null, handler);
        request.setUsername(username);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * When identifiers is non-null, any channel on the same request would be ignored by dispatch,
     * since identifiers are checked first.
     */
    public void queryPlaylistsForIdentifiers(ArrayList<String> identifiers, int limit, String nextPageToken, RunBlock handler) {
        PlaylistsListRequest request = new PlaylistsListRequest(identifiers, handler);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * If channel is null, the request matches no dispatch branch, and the handler is never run.
     */
    public void queryPlaylistsForChannel(String channel, int limit, String nextPageToken, RunBlock handler) {
        PlaylistsListRequest request = new PlaylistsListRequest(null, handler);
        request.setChannel(channel);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Reports through the playlist-items identifiers callbacks; identifiers take precedence over a
     * playlist in dispatch.
     */
    public void queryPlaylistItemsForIdentifiers(ArrayList<String> identifiers, int limit, String nextPageToken, RunBlock handler) {
        PlaylistItemsListRequest request = new PlaylistItemsListRequest(identifiers, handler);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Filters by playlist only when identifiers are null, which this constructor call guarantees.
     */
    public void queryPlaylistItemsForPlaylist(String playlist, int limit, String nextPageToken, RunBlock handler) {
        PlaylistItemsListRequest request = new PlaylistItemsListRequest(null, handler);
        request.setPlaylist(playlist);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * The videos dispatch has no filter branches, so the identifiers callback fires even if
     * identifiers is null.
     */
    public void queryVideosForIdentifiers(ArrayList<String> identifiers, int limit, String nextPageToken, RunBlock handler) {
        VideosListRequest request = new VideosListRequest(identifiers, handler);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Leaving channel unset routes the result to the unscoped keyword callbacks; order is passed
     * through unchanged to the request and echoed back to the delegate.
     */
    public void searchResourcesByKeyword(String keyword, String order, int limit, String nextPageToken, RunBlock handler) {
        ResourcesSearchRequest request = new ResourcesSearchRequest(keyword, order, handler);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Channel search has no channel-scoped form, so one success and one failure callback cover it.
     */
    public void searchChannelsByKeyword(String keyword, String order, int limit, String nextPageToken, RunBlock handler) {
        ChannelsSearchRequest request = new ChannelsSearchRequest(keyword, order, handler);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Shares PlaylistsSearchRequest with the channel-scoped variant; only the unset channel
     * separates the two in dispatch.
     */
    public void searchPlaylistsByKeyword(String keyword, String order, int limit, String nextPageToken, RunBlock handler) {
        PlaylistsSearchRequest request = new PlaylistsSearchRequest(keyword, order, handler);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Same request class as searchVideosForChannelByKeyword, told apart later only by whether
     * channel is null.
     */
    public void searchVideosByKeyword(String keyword, String order, int limit, String nextPageToken, RunBlock handler) {
        VideosSearchRequest request = new VideosSearchRequest(keyword, order, handler);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Reuses ResourcesSearchRequest for a channel-scoped search.
     */
    public void searchResourcesForChannelByKeyword(String channel, String keyword, String order, int limit, String nextPageToken, RunBlock handler) {
        ResourcesSearchRequest request = new ResourcesSearchRequest(keyword, order, handler);
        // A non-null channel here is what sends the result to the ForChannel delegate methods
        // instead of the plain keyword ones. Passing null makes this call behave like
        // searchResourcesByKeyword.
        request.setChannel(channel);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Same pattern as the resources variant: the channel set on the request picks the
     * channel-scoped playlist callbacks.
     */
    public void searchPlaylistsForChannelByKeyword(String channel, String keyword, String order, int limit, String nextPageToken, RunBlock handler) {
        PlaylistsSearchRequest request = new PlaylistsSearchRequest(keyword, order, handler);
        request.setChannel(channel);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * With a non-null channel the outcome goes to the channel-scoped video search callbacks.
     */
    public void searchVideosForChannelByKeyword(String channel, String keyword, String order, int limit, String nextPageToken, RunBlock handler) {
        VideosSearchRequest request = new VideosSearchRequest(keyword, order, handler);
        request.setChannel(channel);
        request.setPagingToken(nextPageToken);
        request.setLimit(limit);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    //--------------------------------------------------------------------------------
    // 요청 처리
    //--------------------------------------------------------------------------------

    private void sendRequest(final YouTubeRequest request) {
        Runnable op = new Runnable() {
            @Override
            public void run() {
                // The agent itself is passed as the connection delegate, so all callbacks for this
                // request come back through the NSURLConnection.Delegate methods below.
                NSURLConnection connection = new NSURLConnection(request.getURLRequest(), YouTubeAgent.this, false);

                // The pair must be registered before start(), because the callbacks find their
                // request only through this map. A callback arriving before the put would find
                // null and be dropped.
                setRequestForConnection(request, connection);
                // Stores the worker thread's own run loop on the request, so a callback can later
                // stop exactly this loop via stopRunLoopForRequest.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Keeps this worker occupied while the connection runs on the loop. The operation
                // returns, and frees its queue slot, only after a terminal callback stops the
                // loop.
                NSRunLoop.run();
            }
        };
        // Returns at once; results arrive later on the operation's thread through the delegate and
        // the handler.
        mOperationQueue.addOperation(op);
    }

    /**
     * Uses the loop recorded in sendRequest. It is called on each terminal path after the mapping
     * is removed, ending the NSRunLoop.run() call of that request's operation.
     */
    private void stopRunLoopForRequest(YouTubeRequest request) {
        NSRunLoop runLoop = request.getRunLoop();
        runLoop.stop();
    }

    /**
     * Returns null when no delegate is set, and the request is then built with no session.
     */
    private YouTubeSession getSession() {
        if (mDelegate != null) {
            return mDelegate.getSessionForYouTubeAgent(this);
        }
        return null;
    }

    /**
     * Unlike getSession, this falls back to the main application settings when no delegate is set,
     * so a request always gets settings.
     */
    private AppSettings getSettings() {
        if (mDelegate != null) {
            return mDelegate.getSettingsForYouTubeAgent(this);
        }
        return AppSettings.getMainSettings();
    }

    //--------------------------------------------------------------------------------
    // 요청 <-> 연결 관리
    //--------------------------------------------------------------------------------

    private void setRequestForConnection(YouTubeRequest request, NSURLConnection connection) {
        // The lock is the map itself, shared with the lookup and removal methods.
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    /**
     * Removing the entry makes later callbacks for the same connection see null and do nothing,
     * which keeps a request from being reported twice.
     */
    private void removeRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    /**
     * Returns null for a connection that was never registered or has already completed.
     */
    private YouTubeRequest getRequestForConnection(NSURLConnection connection) {
        YouTubeRequest request = null;
        synchronized (mRequests) {
            request = mRequests.get(connection);
        }
        return request;
    }

    /**
     * Reverse lookup by linear scan, comparing request objects by identity, under the same lock so
     * the key set does not change during iteration. It returns null when no connection maps to the
     * request.
     */
    private NSURLConnection getConnectionForRequest(YouTubeRequest request) {
        synchronized (mRequests) {
            Set<Object> keys = mRequests.keySet();
            for (Object key : keys) {
                if (key instanceof NSURLConnection) {
                    NSURLConnection connection = (NSURLConnection) key;
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    //--------------------------------------------------------------------------------
    // 응답 처리
    //--------------------------------------------------------------------------------

    private void didFinishToRequest(YouTubeRequest request) {
        // Dispatches on the concrete request class. Each list or search branch reads the "items"
        // array from the parsed body and the response's next paging token, calls the matching
        // delegate method, and then runs the handler with the items.
        if (request instanceof ChannelsListRequest) {
            ChannelsListRequest req = (ChannelsListRequest) request;
            // The items array is extracted once per branch and shared by the delegate call and the
            // handler, so both see the same list object.
            ArrayList<Object> items = NSDictionary.getArrayForKey(req.getDataDict(), "items");
            String nextPageToken = req.getNextPagingToken();

            // Filter precedence is identifiers, then category, then username. For example, a
            // request with both identifiers and category set reports only through the identifiers
            // callback.
            if (req.getIdentifiers() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceiveChannelsForIdentifiers(this, items, req.getIdentifiers(), nextPageToken);
                }
                // The handler runs after the delegate, and it runs even when no delegate is set.
                req.getHandler().run(items);

            } else if (req.getCategory() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceiveChannelsForCategory(this, items, req.getCategory(), nextPageToken);
                }
                req.getHandler().run(items);

            } else if (req.getUsername() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceiveChannelsForUsername(this, items, req.getUsername(), nextPageToken);
                }
                req.getHandler().run(items);
            }

        } else if (request instanceof PlaylistsListRequest) {
            PlaylistsListRequest req = (PlaylistsListRequest) request;
            ArrayList<Object> items = NSDictionary.getArrayForKey(req.getDataDict(), "items");
            String nextPageToken = req.getNextPagingToken();

            if (req.getIdentifiers() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceivePlaylistsForIdentifiers(this, items, req.getIdentifiers(), nextPageToken);
                }
                req.getHandler().run(items);

            } else if (req.getChannel() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceivePlaylistsForChannel(this, items, req.getChannel(), nextPageToken);
                }
                req.getHandler().run(items);
            }

        } else if (request instanceof PlaylistItemsListRequest) {
            PlaylistItemsListRequest req = (PlaylistItemsListRequest) request;
            ArrayList<Object> items = NSDictionary.getArrayForKey(req.getDataDict(), "items");
            String nextPageToken = req.getNextPagingToken();

            if (req.getIdentifiers() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceivePlaylistItemsForIdentifiers(this, items, req.getIdentifiers(), nextPageToken);
                }
                req.getHandler().run(items);

            } else if (req.getPlaylist() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidReceivePlaylistItemsForPlaylist(this, items, req.getPlaylist(), nextPageToken);
                }
                req.getHandler().run(items);
            }

        } else if (request instanceof VideosListRequest) {
            // No filter test here: videos are only queried by identifiers.
            VideosListRequest req = (VideosListRequest) request;
            ArrayList<Object> items = NSDictionary.getArrayForKey(req.getDataDict(), "items");
            String nextPageToken = req.getNextPagingToken();

            if (mDelegate != null) {
                mDelegate.youtubeAgentDidReceiveVideosForIdentifiers(this, items, req.getIdentifiers(), nextPageToken);
            }
            req.getHandler().run(items);

        } else if (request instanceof ResourcesSearchRequest) {
            ResourcesSearchRequest req = (ResourcesSearchRequest) request;
            ArrayList<Object> items = NSDictionary.getArrayForKey(req.getDataDict(), "items");
            String nextPageToken = req.getNextPagingToken();

            // A set channel means the request came from searchResourcesForChannelByKeyword;
            // otherwise it is the plain keyword search.
            if (req.getChannel() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchResourcesForChannelByKeyword(this, items, req.getChannel(), req.getKeyword(), req.getOrder(), nextPageToken);
                }
                req.getHandler().run(items);

            } else {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchResourcesByKeyword(this, items, req.getKeyword(), req.getOrder(), nextPageToken);
                }
                req.getHandler().run(items);
            }

        } else if (request instanceof ChannelsSearchRequest) {
            ChannelsSearchRequest req = (ChannelsSearchRequest) request;
            ArrayList<Object> items = NSDictionary.getArrayForKey(req.getDataDict(), "items");
            String nextPageToken = req.getNextPagingToken();

            if (mDelegate != null) {
                mDelegate.youtubeAgentDidSearchChannelsByKeyword(this, items, req.getKeyword(), req.getOrder(), nextPageToken);
            }
            req.getHandler().run(items);

        } else if (request instanceof PlaylistsSearchRequest) {
            PlaylistsSearchRequest req = (PlaylistsSearchRequest) request;
            ArrayList<Object> items = NSDictionary.getArrayForKey(req.getDataDict(), "items");
            String nextPageToken = req.getNextPagingToken();

            if (req.getChannel() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchPlaylistsForChannelByKeyword(this, items, req.getChannel(), req.getKeyword(), req.getOrder(), nextPageToken);
                }
                req.getHandler().run(items);

            } else {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchPlaylistsByKeyword(this, items, req.getKeyword(), req.getOrder(), nextPageToken);
                }
                req.getHandler().run(items);
            }

        } else if (request instanceof VideosSearchRequest) {
            VideosSearchRequest req = (VideosSearchRequest) request;
            ArrayList<Object> items = NSDictionary.getArrayForKey(req.getDataDict(), "items");
            String nextPageToken = req.getNextPagingToken();

            if (req.getChannel() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchVideosForChannelByKeyword(this, items, req.getChannel(), req.getKeyword(), req.getOrder(), nextPageToken);
                }
                req.getHandler().run(items);

            } else {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidSearchVideosByKeyword(this, items, req.getKeyword(), req.getOrder(), nextPageToken);
                }
                req.getHandler().run(items);
            }
        }
    }

    /**
     * Mirrors didFinishToRequest's class and filter dispatch but calls only the delegate. The
     * handler is never run on failure, so a caller without a delegate gets no signal that a
     * request failed.
     */
    private void didFailToRequestWithError(YouTubeRequest request, int errorCode) {
        // Uses the same identifiers, category, username precedence as the success path; a request
        // with none of them set reports nothing.
        if (request instanceof ChannelsListRequest) {
            ChannelsListRequest req = (ChannelsListRequest) request;
            if (req.getIdentifiers() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForIdentifiers(this, req.getIdentifiers(), errorCode);
                }

            } else if (req.getCategory() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForCategory(this, req.getCategory(), errorCode);
                }

            } else if (req.getUsername() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForUsername(this, req.getUsername(), errorCode);
                }
            }

        } else if (request instanceof PlaylistsListRequest) {
            PlaylistsListRequest req = (PlaylistsListRequest) request;
            if (req.getIdentifiers() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceivePlaylistsForIdentifiers(this, req.getIdentifiers(), errorCode);
                }

            } else if (req.getChannel() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceivePlaylistsForChannel(this, req.getChannel(), errorCode);
                }
            }

        } else if (request instanceof PlaylistItemsListRequest) {
            PlaylistItemsListRequest req = (PlaylistItemsListRequest) request;
            if (req.getIdentifiers() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(this, req.getIdentifiers(), errorCode);
                }

            } else if (req.getPlaylist() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(this, req.getPlaylist(), errorCode);
                }
            }

        } else if (request instanceof VideosListRequest) {
            // Always the identifiers callback, as on the success path.
            VideosListRequest req = (VideosListRequest) request;
            if (mDelegate != null) {
                mDelegate.youtubeAgentDidFailToReceiveVideosForIdentifiers(this, req.getIdentifiers(), errorCode);
            }

        } else if (request instanceof ResourcesSearchRequest) {
            ResourcesSearchRequest req = (ResourcesSearchRequest) request;
            if (req.getChannel() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchResourcesForChannelByKeyword(this, req.getChannel(), req.getKeyword(), req.getOrder(), errorCode);
                }

            } else {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchResourcesByKeyword(this, req.getKeyword(), req.getOrder(), errorCode);
                }
            }

        } else if (request instanceof ChannelsSearchRequest) {
            ChannelsSearchRequest req = (ChannelsSearchRequest) request;
            if (mDelegate != null) {
                mDelegate.youtubeAgentDidFailToSearchChannelsByKeyword(this, req.getKeyword(), req.getOrder(), errorCode);
            }

        } else if (request instanceof PlaylistsSearchRequest) {
            PlaylistsSearchRequest req = (PlaylistsSearchRequest) request;
            if (req.getChannel() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(this, req.getChannel(), req.getKeyword(), req.getOrder(), errorCode);
                }

            } else {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchPlaylistsByKeyword(this, req.getKeyword(), req.getOrder(), errorCode);
                }
            }

        } else if (request instanceof VideosSearchRequest) {
            VideosSearchRequest req = (VideosSearchRequest) request;
            if (req.getChannel() != null) {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchVideosForChannelByKeyword(this, req.getChannel(), req.getKeyword(), req.getOrder(), errorCode);
                }

            } else {
                if (mDelegate != null) {
                    mDelegate.youtubeAgentDidFailToSearchVideosByKeyword(this, req.getKeyword(), req.getOrder(), errorCode);
                }
            }
        }
    }

    // NSURLConnection.Delegate

    @Override
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        YouTubeRequest request = getRequestForConnection(connection);

        // Only the status is checked here; body bytes arrive later through
        // connectionDidReceiveData.
        int statusCode = response.getStatusCode();
        if (BaseKit.isDebuggable()) {
            Log.d("YouTubeAgent", String.format("statusCode: %d", statusCode));
            Log.d("YouTubeAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Any status other than 200, including other 2xx codes, ends the request as a failure. For
        // example, a 404 reaches the delegate with errorCode 404.
        if (statusCode != 200) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);
                // Unmapping here means the later finish callback for this connection finds no
                // request and does not report a second time.
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        }
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection connection, byte[] buffer, int length) {
        YouTubeRequest request = getRequestForConnection(connection);
        // Bytes are kept only for requests that collect a body; a null lookup fails the instanceof
        // test and is ignored.
        if (request instanceof YouTubeDataRequest) {
            YouTubeDataRequest req = (YouTubeDataRequest) request;
            // A zero-length chunk is skipped instead of appended.
            if (length > 0) {
                req.appendData(buffer, length);
            }
        }
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection connection) {
        // For a connection already ended by a non-200 response, the lookup returns null and
        // neither branch below runs.
        YouTubeRequest request = getRequestForConnection(connection);

        if (request instanceof YouTubeDataRequest) {
            YouTubeDataRequest req = (YouTubeDataRequest) request;
            // Parses the collected bytes. If parsing fails, the request is reported as a failure
            // with the fixed code 501 instead of calling the success path.
            if (req.buildData()) {
                didFinishToRequest(req);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(req);

            } else {
                didFailToRequestWithError(req, 501);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(req);
            }

        } else if (request != null) {
            didFinishToRequest(request);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFailWithError(NSURLConnection connection, int errorCode) {
        // As in the other terminal callbacks, the request is reported, unmapped and then has its
        // run loop stopped, in that order.
        YouTubeRequest request = getRequestForConnection(connection);
        if (request != null) {
            // The connection's own errorCode is not passed on; the delegate always receives
            // BaseKit.NetworkError on this path.
            didFailToRequestWithError(request, BaseKit.NetworkError);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }
}
