/*
 * Keeps one shared store per identifier in front of a YouTubeAgent, caching each query or search
 * result list and the next page token under a string key built from the request's arguments. Each
 * query or search method builds its key and answers from the result cache if an entry exists. If
 * the stored token is the end marker it answers null; otherwise it asks the agent for a page of
 * range.length items, starting from the stored token. The agent reports back through the delegate
 * callbacks, which rebuild the same key, record the next token or the end marker, and cache the
 * results. Callers get a store from getMainStoreForIdentifier, which adds a reference, and hand it
 * back through releaseMainStore; didRelease then releases the settings and drops the map entry.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

/**
 * The store is both the agent's client and its delegate, so the key built in each query method
 * must match the key built in the callback that answers it, or results are stored under one key
 * and looked up under another.
 */
public class YouTubeStore extends BKSingleInstance implements YouTubeAgent.Delegate {

    // Shared Instances ---------------------------------------------------------------------------

    private static HashMap<String, YouTubeStore> sMainStores;
    /**
     * The map is created inside dispatchOnce before any synchronized block uses it, since
     * synchronizing on a null reference throws NullPointerException.
     */
    private static DispatchOnce sMainStoresOnce = new DispatchOnce();

    /**
     * Returns the existing store for the key or creates one, and in both cases adds a reference
     * with lockRef, so each call must be paired with releaseMainStore. Path example: identifier
     * "acct" with a null basePath gives the cache directory plus "YouTube/acct"; basePath "/data"
     * gives "/data/YouTube" whatever the identifier, so different identifiers under one basePath
     * share a directory.
     */
    public static YouTubeStore getMainStoreForIdentifier(String identifier, String basePath) {
        // Initialize main stores:
        sMainStoresOnce.dispatchOnce(new RunBlock() {
            public void run(Object info) {
                sMainStores = new HashMap<>();
            }
        });
        // Retrieve the main store for this identifier:
        synchronized (sMainStores) {
            // The same null-to-"__MAIN__" rule is applied in didRelease, so removal finds the
            // entry created here.
            String key = identifier != null ? identifier : "__MAIN__";
            YouTubeStore store = sMainStores.get(key);
            if (store == null) {
                String path = basePath != null ? basePath : BaseKit.getPathForCacheDirectory();
                path = NSString.getStringByAppendingPathComponent(path, "YouTube");
                // The identifier becomes a subfolder only when the cache directory is used; an
                // explicit basePath is taken as already specific.
                if (identifier != null && basePath == null) {
                    path = NSString.getStringByAppendingPathComponent(path, identifier);
                }
                // The computed directory becomes the store's own base path, while the caller's
                // basePath, possibly null, goes on to the settings lookup.
                store = new YouTubeStore(path, basePath, identifier);
                sMainStores.put(key, store);
            }
            // The reference is taken while the map lock is still held, so didRelease, which also
            // needs this lock, cannot remove the store between lookup and lockRef.
            store.lockRef();
            return store;
        }
    }

    /**
     * Shared store with no identifier, kept under "__MAIN__" in the cache directory's YouTube
     * folder.
     */
    public static YouTubeStore getMainStore() {
        return getMainStoreForIdentifier(null, null);
    }

    /**
     * Undoes one lockRef from getMainStoreForIdentifier; the store must not be used by this caller
     * afterwards.
     */
    public static void releaseMainStore(YouTubeStore store) {
        // The last reference is dropped under the map lock, so a concurrent lookup cannot take a
        // store that didRelease is tearing down.
        synchronized (sMainStores) {
            store.unlockRef();
        }
    }

    // Instance Variables -------------------------------------------------------------------------

    private String mBasePath;
    /**
     * Kept so didRelease can rebuild the map key used when the store was created.
     */
    private String mIdentifier;
    /**
     * Obtained per identifier in the constructor, supplied to the agent through
     * getSettingsForYouTubeAgent, and handed back in didRelease.
     */
    protected AppSettings mAppSettings;
    protected YouTubeAgent mAgent;
    private YouTubeSession mSession;
    /**
     * Runs the handlers for answers the store gives without the agent: cached results and the end
     * of pages.
     */
    protected NSOperationQueue mOperationQueue;
    /**
     * Request key to the token for the next page, or "__NOMORE__" once the last page was seen;
     * every access locks this map itself.
     */
    protected HashMap<String, String> mPagingTokens;
    /**
     * Request key to the last result list the agent delivered for that key; it is consulted before
     * the paging token, so a hit skips paging entirely.
     */
    protected HashMap<String, Object> mCachedResults;

    // Constructor --------------------------------------------------------------------------------

    public YouTubeStore(String basePath, String mainBasePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        // The directory must exist before session.xml is read from or written into it.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        // Get main settings:
        mAppSettings = AppSettings.getMainSettingsForIdentifier(mIdentifier, mainBasePath);
        // Setup YouTube agent:
        mAgent = new YouTubeAgent();
        // Agent outcomes arrive through the delegate callbacks below, which are where tokens and
        // results get recorded.
        mAgent.setDelegate(this);
        mOperationQueue = new NSOperationQueue();
        // Prepare caches:
        mPagingTokens = new HashMap<String, String>();
        mCachedResults = new HashMap<String, Object>();
        // Load persistent data:
        loadSession();
    }

    // QUERY --------------------------------------------------------------------------------------

    public void queryChannelsForIdentifiers(ArrayList<String> identifiers, NSRange range, final RunBlock handler) {
        // Channels by identifiers, by category and by username all use the "q:c(%s)" form, so a
        // category id and a username with equal text share one cache entry and one token.
        String keyFormat = "q:c(%s)";
        final String key = String.format(keyFormat, NSString.joinValues(identifiers, ","));
        // A cached list is returned for any range, since the range is only examined on the paging
        // path below.
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            // A range starting at location 0 clears the stored token first, so the agent is asked
            // for the first page again.
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                // On this path the handler goes to the agent and the store does not call it; the
                // range length is narrowed to int as the page size.
                mAgent.queryChannelsForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Key example: category "10" gives "q:c(10)", the same form used by the other channel queries.
     */
    public void queryChannelsForCategory(String categoryId, NSRange range, final RunBlock handler) {
        String keyFormat = "q:c(%s)";
        final String key = String.format(keyFormat, categoryId);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.queryChannelsForCategory(categoryId, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Key example: username "alice" gives "q:c(alice)".
     */
    public void queryChannelsForUsername(String username, NSRange range, final RunBlock handler) {
        String keyFormat = "q:c(%s)";
        final String key = String.format(keyFormat, username);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.queryChannelsForUsername(username, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Playlists by identifiers and by channel share the "q:p(%s)" form, so their keys can coincide
     * when the texts match.
     */
    public void queryPlaylistsForIdentifiers(ArrayList<String> identifiers, NSRange range, final RunBlock handler) {
        String keyFormat = "q:p(%s)";
        final String key = String.format(keyFormat, NSString.joinValues(identifiers, ","));
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.queryPlaylistsForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Key example: channel "UC1" gives "q:p(UC1)".
     */
    public void queryPlaylistsForChannel(String channelId, NSRange range, final RunBlock handler) {
        String keyFormat = "q:p(%s)";
        final String key = String.format(keyFormat, channelId);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.queryPlaylistsForChannel(channelId, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Playlist items use the "q:i(%s)" form for both the identifier list and the single playlist
     * id.
     */
    public void queryPlaylistItemsForIdentifiers(ArrayList<String> identifiers, NSRange range, final RunBlock handler) {
        String keyFormat = "q:i(%s)";
        final String key = String.format(keyFormat, NSString.joinValues(identifiers, ","));
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.queryPlaylistItemsForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Key example: playlist "PL9" gives "q:i(PL9)".
     */
    public void queryPlaylistItemsForPlaylist(String playlistId, NSRange range, final RunBlock handler) {
        String keyFormat = "q:i(%s)";
        final String key = String.format(keyFormat, playlistId);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.queryPlaylistItemsForPlaylist(playlistId, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Videos use "q:v(%s)"; the callback that records this key also marks the end of pages when
     * fewer videos return than identifiers were asked for.
     */
    public void queryVideosForIdentifiers(ArrayList<String> identifiers, NSRange range, final RunBlock handler) {
        String keyFormat = "q:v(%s)";
        final String key = String.format(keyFormat, NSString.joinValues(identifiers, ","));
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.queryVideosForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
            }
        }
    }

    // SEARCH -------------------------------------------------------------------------------------

    public void searchResourcesByKeyword(String keyword, String order, NSRange range, final RunBlock handler) {
        // The key holds only the keyword, so searches differing only in order share one key, for
        // example "s:r:cats".
        String keyFormat = "s:r:%s";
        final String key = String.format(keyFormat, keyword);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                // The order reaches the agent even though it is not part of the cache key.
                mAgent.searchResourcesByKeyword(keyword, order, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Key example: keyword "cats" gives "s:c:cats", so a later channel search for "cats" in a
     * different order is answered from the cached list.
     */
    public void searchChannelsByKeyword(String keyword, String order, NSRange range, final RunBlock handler) {
        String keyFormat = "s:c:%s";
        final String key = String.format(keyFormat, keyword);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.searchChannelsByKeyword(keyword, order, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Key example: keyword "cats" gives "s:p:cats", separate from the channel and video search
     * entries for the same keyword.
     */
    public void searchPlaylistsByKeyword(String keyword, String order, NSRange range, final RunBlock handler) {
        String keyFormat = "s:p:%s";
        final String key = String.format(keyFormat, keyword);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.searchPlaylistsByKeyword(keyword, order, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Key example: keyword "cats" gives "s:v:cats"; as with the other searches, order does not
     * enter the key.
     */
    public void searchVideosByKeyword(String keyword, String order, NSRange range, final RunBlock handler) {
        String keyFormat = "s:v:%s";
        final String key = String.format(keyFormat, keyword);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.searchVideosByKeyword(keyword, order, (int)range.length, pagingToken, handler);
            }
        }
    }

    public void searchResourcesForChannelByKeyword(String channelId, String keyword, String order, NSRange range, final RunBlock handler) {
        // Key example: channel "UC1" and keyword "cats" give "s:r(UC1):cats". The order argument
        // does not enter the key.
        String keyFormat = "s:r(%s):%s";
        final String key = String.format(keyFormat, channelId, keyword);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                // Channel id, keyword and order all reach the agent, while the key holds only the
                // first two.
                mAgent.searchResourcesForChannelByKeyword(channelId, keyword, order, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Key example: channel "UC1" and keyword "cats" give "s:p(UC1):cats".
     */
    public void searchPlaylistsForChannelByKeyword(String channelId, String keyword, String order, NSRange range, final RunBlock handler) {
        String keyFormat = "s:p(%s):%s";
        final String key = String.format(keyFormat, channelId, keyword);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.searchPlaylistsForChannelByKeyword(channelId, keyword, order, (int)range.length, pagingToken, handler);
            }
        }
    }

    /**
     * Key example: channel "UC1" and keyword "cats" give "s:v(UC1):cats".
     */
    public void searchVideosForChannelByKeyword(String channelId, String keyword, String order, NSRange range, final RunBlock handler) {
        String keyFormat = "s:v(%s):%s";
        final String key = String.format(keyFormat, channelId, keyword);
        final ArrayList<Object> results = (ArrayList<Object>)getCachedResultForKey(key);
        if (results != null) {
            didFindCachedResultWithHandler(results, handler);
        } else {
            String pagingToken = getPagingTokenForKey(key, range);
            if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
                didReachLastPageWithHandler(handler);
            } else {
                mAgent.searchVideosForChannelByKeyword(channelId, keyword, order, (int)range.length, pagingToken, handler);
            }
        }
    }

    // SESSION ------------------------------------------------------------------------------------

    private void loadSession() {
        // Reads session.xml from the store's own directory.
        HashMap<String, Object> dictionary = NSDictionary.getDictionaryWithContentsOfFile(getPathForSession());
        // The session is not restored from the stored dictionary; it always starts empty.
        mSession = null;
        dictionary.isEmpty();
    }

    /**
     * Writes only while a session exists, and the dictionary it writes holds no entries.
     */
    private void saveSession() {
        HashMap<String, Object> dictionary = new HashMap<>();
        if (mSession != null) {
            NSDictionary.writeToFile(dictionary, getPathForSession(), true);
        }
    }

    /**
     * Deletes session.xml from the store directory.
     */
    private void discardSession() {
        BKFileManager.removeItemAtPath(getPathForSession());
    }

    private String getPathForSession() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "session.xml");
    }

    // PAGING TOKENS ------------------------------------------------------------------------------

    private String getPagingTokenForKey(String key, NSRange range) {
        // Example: location 0 with a stored "__NOMORE__" removes it and returns null, so the query
        // goes back to the agent; location 20 returns the stored token unchanged.
        synchronized (mPagingTokens) {
            if (range.location == 0 && mPagingTokens.containsKey(key)) {
                mPagingTokens.remove(key);
            }
            // A null return means no token is known, and the agent is then asked without a page
            // token.
            return NSDictionary.getStringForKey(mPagingTokens, key);
        }
    }

    /**
     * Calls the handler with null on the operation queue, the store's signal that no further page
     * exists for this key.
     */
    private void didReachLastPageWithHandler(final RunBlock handler) {
        Runnable op = new Runnable() {
            public void run() {
                handler.run(null);
            }
        };
        mOperationQueue.addOperation(op);
    }

    // CACHED RESULTS -----------------------------------------------------------------------------

    private Object getCachedResultForKey(String key) {
        // Locked because delegate callbacks write this map while query methods read it.
        synchronized (mCachedResults) {
            return mCachedResults.get(key);
        }
    }

    /**
     * Delivers the cached list through the queue rather than calling the handler directly; this
     * mirrors the end-of-pages path.
     */
    private void didFindCachedResultWithHandler(final Object result, final RunBlock handler) {
        Runnable op = new Runnable() {
            public void run() {
                handler.run(result);
            }
        };
        mOperationQueue.addOperation(op);
    }

    // YouTubeAgent Delegate ----------------------------------------------------------------------

    public void youtubeAgentDidReceiveChannelsForIdentifiers(YouTubeAgent agent, ArrayList<Object> results, ArrayList<String> identifiers, String pageToken) {
        // The key must match queryChannelsForIdentifiers exactly, including the join of the
        // identifier list.
        String keyFormat = "q:c(%s)";
        String key = String.format(keyFormat, NSString.joinValues(identifiers, ","));
        // For identifier lists, a missing token counts as the end only if some identifiers went
        // unanswered: 3 identifiers and 2 results give "__NOMORE__"; 3 and 3 leave the token null.
        if (pageToken == null && results.size() < identifiers.size()) {
            pageToken = "__NOMORE__";
        }
        // With a null token nothing is written, so any token stored earlier for this key stays in
        // place.
        if (pageToken != null) {
            synchronized (mPagingTokens) {
                mPagingTokens.put(key, pageToken);
            }
        }
        synchronized (mCachedResults) {
            // The results are cached whatever happens to the token, so the next query for this key
            // is answered from this list.
            mCachedResults.put(key, results);
        }
    }

    /**
     * Failure callbacks record nothing, so the next request with the same key goes to the agent
     * again.
     */
    public void youtubeAgentDidFailToReceiveChannelsForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int errorCode) {
    }

    /**
     * Single-argument queries treat any missing token as the end of pages, whatever the number of
     * results.
     */
    public void youtubeAgentDidReceiveChannelsForCategory(YouTubeAgent agent, ArrayList<Object> results, String categoryId, String pageToken) {
        String keyFormat = "q:c(%s)";
        String key = String.format(keyFormat, categoryId);
        // Unlike the identifier callbacks, a token is always written here, either the agent's or
        // the end marker.
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToReceiveChannelsForCategory(YouTubeAgent agent, String categoryId, int errorCode) {
    }

    public void youtubeAgentDidReceiveChannelsForUsername(YouTubeAgent agent, ArrayList<Object> results, String username, String pageToken) {
        String keyFormat = "q:c(%s)";
        String key = String.format(keyFormat, username);
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToReceiveChannelsForUsername(YouTubeAgent agent, String username, int errorCode) {
    }

    /**
     * Same rule as the channel identifiers callback: 2 playlists returned for 3 identifiers with
     * no token marks the end.
     */
    public void youtubeAgentDidReceivePlaylistsForIdentifiers(YouTubeAgent agent, ArrayList<Object> results, ArrayList<String> identifiers, String pageToken) {
        String keyFormat = "q:p(%s)";
        String key = String.format(keyFormat, NSString.joinValues(identifiers, ","));
        if (pageToken == null && results.size() < identifiers.size()) {
            pageToken = "__NOMORE__";
        }
        if (pageToken != null) {
            synchronized (mPagingTokens) {
                mPagingTokens.put(key, pageToken);
            }
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToReceivePlaylistsForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int errorCode) {
    }

    /**
     * The end marker is stored even when this page carried results; it only takes effect on a
     * later query whose range does not start at 0.
     */
    public void youtubeAgentDidReceivePlaylistsForChannel(YouTubeAgent agent, ArrayList<Object> results, String channelId, String pageToken) {
        String keyFormat = "q:p(%s)";
        String key = String.format(keyFormat, channelId);
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToReceivePlaylistsForChannel(YouTubeAgent agent, String channelId, int errorCode) {
    }

    /**
     * Key and end rule mirror queryPlaylistItemsForIdentifiers and the other identifier-list
     * callbacks.
     */
    public void youtubeAgentDidReceivePlaylistItemsForIdentifiers(YouTubeAgent agent, ArrayList<Object> results, ArrayList<String> identifiers, String pageToken) {
        String keyFormat = "q:i(%s)";
        String key = String.format(keyFormat, NSString.joinValues(identifiers, ","));
        if (pageToken == null && results.size() < identifiers.size()) {
            pageToken = "__NOMORE__";
        }
        if (pageToken != null) {
            synchronized (mPagingTokens) {
                mPagingTokens.put(key, pageToken);
            }
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int errorCode) {
    }

    /**
     * Key example: playlist "PL9" rebuilds "q:i(PL9)" to match queryPlaylistItemsForPlaylist.
     */
    public void youtubeAgentDidReceivePlaylistItemsForPlaylist(YouTubeAgent agent, ArrayList<Object> results, String playlistId, String pageToken) {
        String keyFormat = "q:i(%s)";
        String key = String.format(keyFormat, playlistId);
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(YouTubeAgent agent, String playlistId, int errorCode) {
    }

    /**
     * Key and end rule mirror queryVideosForIdentifiers: fewer results than identifiers with no
     * token marks the end.
     */
    public void youtubeAgentDidReceiveVideosForIdentifiers(YouTubeAgent agent, ArrayList<Object> results, ArrayList<String> identifiers, String pageToken) {
        String keyFormat = "q:v(%s)";
        String key = String.format(keyFormat, NSString.joinValues(identifiers, ","));
        if (pageToken == null && results.size() < identifiers.size()) {
            pageToken = "__NOMORE__";
        }
        if (pageToken != null) {
            synchronized (mPagingTokens) {
                mPagingTokens.put(key, pageToken);
            }
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToReceiveVideosForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int errorCode) {
    }

    /**
     * Must mirror searchResourcesByKeyword's key: only the keyword is used, and order does not
     * enter it.
     */
    public void youtubeAgentDidSearchResourcesByKeyword(YouTubeAgent agent, ArrayList<Object> results, String keyword, String order, String pageToken) {
        String keyFormat = "s:r:%s";
        String key = String.format(keyFormat, keyword);
        // A null token means the last page, as in the other keyword searches.
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToSearchResourcesByKeyword(YouTubeAgent agent, String keyword, String order, int errorCode) {
    }

    /**
     * Rebuilds "s:c:%s" from the keyword alone; the order argument is ignored, as in
     * searchChannelsByKeyword.
     */
    public void youtubeAgentDidSearchChannelsByKeyword(YouTubeAgent agent, ArrayList<Object> results, String keyword, String order, String pageToken) {
        String keyFormat = "s:c:%s";
        String key = String.format(keyFormat, keyword);
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToSearchChannelsByKeyword(YouTubeAgent agent, String keyword, String order, int errorCode) {
    }

    /**
     * Rebuilds "s:p:%s" from the keyword alone to match searchPlaylistsByKeyword.
     */
    public void youtubeAgentDidSearchPlaylistsByKeyword(YouTubeAgent agent, ArrayList<Object> results, String keyword, String order, String pageToken) {
        String keyFormat = "s:p:%s";
        String key = String.format(keyFormat, keyword);
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToSearchPlaylistsByKeyword(YouTubeAgent agent, String keyword, String order, int errorCode) {
    }

    /**
     * Rebuilds "s:v:%s" from the keyword alone to match searchVideosByKeyword.
     */
    public void youtubeAgentDidSearchVideosByKeyword(YouTubeAgent agent, ArrayList<Object> results, String keyword, String order, String pageToken) {
        String keyFormat = "s:v:%s";
        String key = String.format(keyFormat, keyword);
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToSearchVideosByKeyword(YouTubeAgent agent, String keyword, String order, int errorCode) {
    }

    /**
     * Channel id and keyword rebuild "s:r(%s):%s"; the order is not used.
     */
    public void youtubeAgentDidSearchResourcesForChannelByKeyword(YouTubeAgent agent, ArrayList<Object> results, String channelId, String keyword, String order, String pageToken) {
        String keyFormat = "s:r(%s):%s";
        String key = String.format(keyFormat, channelId, keyword);
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToSearchResourcesForChannelByKeyword(YouTubeAgent agent, String channelId, String keyword, String order, int errorCode) {
    }

    /**
     * Rebuilds "s:p(%s):%s" from channel id and keyword to match
     * searchPlaylistsForChannelByKeyword.
     */
    public void youtubeAgentDidSearchPlaylistsForChannelByKeyword(YouTubeAgent agent, ArrayList<Object> results, String channelId, String keyword, String order, String pageToken) {
        String keyFormat = "s:p(%s):%s";
        String key = String.format(keyFormat, channelId, keyword);
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(YouTubeAgent agent, String channelId, String keyword, String order, int errorCode) {
    }

    /**
     * Rebuilds "s:v(%s):%s" from channel id and keyword to match searchVideosForChannelByKeyword.
     */
    public void youtubeAgentDidSearchVideosForChannelByKeyword(YouTubeAgent agent, ArrayList<Object> results, String channelId, String keyword, String order, String pageToken) {
        String keyFormat = "s:v(%s):%s";
        String key = String.format(keyFormat, channelId, keyword);
        if (pageToken == null) {
            pageToken = "__NOMORE__";
        }
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, pageToken);
        }
        synchronized (mCachedResults) {
            mCachedResults.put(key, results);
        }
    }

    public void youtubeAgentDidFailToSearchVideosForChannelByKeyword(YouTubeAgent agent, String channelId, String keyword, String order, int errorCode) {
    }

    /**
     * Returns mSession, which loadSession sets to null and no shown method assigns again.
     */
    public YouTubeSession getSessionForYouTubeAgent(YouTubeAgent agent) {
        return mSession;
    }

    /**
     * Hands the agent the settings obtained for this store's identifier in the constructor.
     */
    public AppSettings getSettingsForYouTubeAgent(YouTubeAgent agent) {
        return mAppSettings;
    }

    // BKSingleInstance Overrides -----------------------------------------------------------------

    @Override
    public void didRelease() {
        // The superclass teardown runs first, then this store's own shared resources are released.
        super.didRelease();
        // Pairs with getMainSettingsForIdentifier in the constructor, giving back the reference
        // taken there.
        AppSettings.releaseMainSettings(mAppSettings);
        // Java monitors are reentrant, so this works even when reached on a thread already inside
        // releaseMainStore's lock.
        synchronized (sMainStores) {
            // Must mirror the key rule in getMainStoreForIdentifier, or the entry would stay in
            // the map after teardown.
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStores.remove(key);
        }
    }
}
