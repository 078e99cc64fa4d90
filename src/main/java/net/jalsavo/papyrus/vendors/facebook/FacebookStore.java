/*
 * Keeps one shared store per identifier, each with its own directory, settings and agent, and
 * turns range-based queries into the agent's paged calls. Callers get a store from
 * getMainStoreForIdentifier, which takes a reference, and give it back with releaseMainStore.
 * didRelease releases the settings and removes the store from the shared map, so a later lookup
 * builds a fresh store. The store is its agent's delegate: it supplies session and settings and
 * receives results, while paging state is read from mPagingTokens per page or post.
 */
package net.jalsavo.papyrus.vendors.facebook;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class FacebookStore extends BKSingleInstance implements FacebookAgent.Delegate {

    protected FacebookAgent mAgent;
    private String mBasePath;
    private String mIdentifier;
    private FacebookSession mSession;

    protected AppSettings mAppSettings;
    /**
     * Keyed by page or post id; each value is a map holding pagingToken and until.
     */
    protected HashMap<String,Object> mPagingTokens;

    /**
     * Stores by identifier, with __MAIN__ standing for the null identifier. The map is created
     * once and guarded by synchronizing on itself.
     */
    private static HashMap<String,FacebookStore> sMainStores;

    private static DispatchOnce sMainStoresOnce = new DispatchOnce();

    /**
     * Every call takes a reference, even when it reuses a store, so each call needs a matching
     * releaseMainStore. The path is basePath (or the cache directory), then Facebook, then the
     * identifier only when no basePath was given. For example, identifier x with no basePath gives
     * cache/Facebook/x, while basePath b gives b/Facebook. A later call with a different basePath
     * for a known identifier reuses the first store.
     */
    public static FacebookStore getMainStoreForIdentifier(String identifier, String basePath) {

        // Creates the map exactly once so the synchronized block below has a lock object.
        sMainStoresOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object object) {
                sMainStores = new HashMap<String,FacebookStore>();
            }
        });

        synchronized (sMainStores) {
            String tmpIdentifier = (identifier != null) ? identifier : "__MAIN__";
            FacebookStore store = sMainStores.get(tmpIdentifier);
            if (store == null) {
                String path = NSString.getStringByAppendingPathComponent(
                    (basePath != null) ? basePath : BaseKit.getPathForCacheDirectory(), "Facebook");
                if (identifier != null && basePath == null) {
                    path = NSString.getStringByAppendingPathComponent(path, identifier);
                }
                // basePath is passed on as the settings path, not as the store's directory.
                store = new FacebookStore(path, basePath, identifier);
                sMainStores.put(tmpIdentifier, store);
            }
            store.lockRef();
            return store;
        }
    }

    public static FacebookStore getMainStore() {
        return getMainStoreForIdentifier(null, null);
    }

    public static void releaseMainStore(FacebookStore store) {
        synchronized (sMainStores) {
            store.unlockRef();
        }
    }

    /**
     * Creates the directory, with any missing parents, before anything uses it. Then it wires the
     * agent to this store and loads the session file.
     */
    public FacebookStore(String basePath, String appSettingsPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, appSettingsPath);
        mAgent = new FacebookAgent();
        mAgent.setDelegate(this);
        mPagingTokens = new HashMap<String,Object>();
        loadSession();
    }

    /**
     * A range at location 0 ignores saved paging info and fetches from the start; any other
     * location continues from the stored token and until. range.length becomes the limit, e.g.
     * location 0 and length 10 give token null, until 0, limit 10.
     */
    public void queryPostsForPage(String page, NSRange range, RunBlock handler) {
        HashMap<String,Object> info = NSDictionary.getDictionaryForKey(mPagingTokens, page);
        if (range.location == 0) {
            info = null;
        }
        String pagingToken = null;
        if (info != null) {
            pagingToken = NSDictionary.getStringForKey(info, "pagingToken");
        }
        int until = 0;
        if (info != null) {
            until = NSDictionary.getNumberForKey(info, "until").intValue();
        }
        mAgent.queryPostsForPage(page, (int)range.length, pagingToken, until, handler);
    }

    /**
     * Same scheme as for posts, keyed by post id.
     */
    public void queryAttachmentsForPost(String post, NSRange range, RunBlock handler) {
        HashMap<String,Object> info = NSDictionary.getDictionaryForKey(mPagingTokens, post);
        if (range.location == 0) {
            info = null;
        }
        String pagingToken = null;
        if (info != null) {
            pagingToken = NSDictionary.getStringForKey(info, "pagingToken");
        }
        int until = 0;
        if (info != null) {
            until = NSDictionary.getNumberForKey(info, "until").intValue();
        }
        mAgent.queryAttachmentsForPost(post, (int)range.length, pagingToken, until, handler);
    }

    /**
     * Reads session.xml under the base path and leaves mSession null.
     */
    private void loadSession() {
        String path = getPathForSession();
        HashMap<String,Object> info = NSDictionary.getDictionaryWithContentsOfFile(path);
        mSession = null;
        info.isEmpty();
    }

    /**
     * Writes the file only when a session exists.
     */
    private void saveSession() {
        HashMap<String,Object> info = new HashMap<String,Object>();
        if (mSession != null) {
            NSDictionary.writeToFile(info, getPathForSession(), true);
        }
    }

    private void discardSession() {
        BKFileManager.removeItemAtPath(getPathForSession());
    }

    /**
     * The session file sits directly in the store's base directory.
     */
    private String getPathForSession() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "session.xml");
    }

    /**
     * Called by the agent for each new request.
     */
    @Override
    public FacebookSession getSessionForFacebookAgent(FacebookAgent agent) {
        return mSession;
    }

    @Override
    public AppSettings getSettingsForFacebookAgent(FacebookAgent agent) {
        return mAppSettings;
    }

    @Override
    public void facebookAgentDidReceivePostsForPage(FacebookAgent agent, ArrayList<Object> posts, String page, String pagingToken, int until) {

    }

    @Override
    public void facebookAgentDidFailToReceivePostsForPage(FacebookAgent agent, String page, int errorCode) {

    }

    @Override
    public void facebookAgentDidReceiveAttachmentsForPost(FacebookAgent agent, ArrayList<Object> attachments, String post, String pagingToken, int until) {

    }

    @Override
    public void facebookAgentDidFailToReceiveAttachmentsForPost(FacebookAgent agent, String post, int errorCode) {

    }

    /**
     * After the base release, gives back the settings reference and removes this store's entry,
     * using the same key rule as the lookup.
     */
    @Override
    public void didRelease() {
        super.didRelease();
        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainStores) {
            String key = (mIdentifier == null) ? "__MAIN__" : mIdentifier;
            sMainStores.remove(key);
        }
    }
}
