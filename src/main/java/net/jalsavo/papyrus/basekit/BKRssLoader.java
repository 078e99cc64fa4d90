/*
 * Loads and parses RSS feeds away from the calling thread and keeps each parsed result in a
 * per-URL cache. A single shared loader is created lazily through DispatchOnce. Loads are queued
 * on its operation queue, and the cache is read and written under its own lock because those
 * operations run apart from the caller.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.util.HashMap;

public class BKRssLoader {

    /**
     * Created once by getSharedLoader; instances built with the public constructor get their own
     * queue and cache.
     */
    private static BKRssLoader sSharedLoader;
    private static DispatchOnce sSharedLoaderOnce = new DispatchOnce();

    private NSOperationQueue mQueue;
    /**
     * Keyed by the URL's absolute string; this class replaces entries but never removes them.
     */
    private HashMap<String, HashMap<String, Object>> mCache;

    public static BKRssLoader getSharedLoader() {
        sSharedLoaderOnce.dispatchOnce(new RunBlock() {
            public void run(Object o) {
                sSharedLoader = new BKRssLoader();
            }
        });
        return sSharedLoader;
    }

    public BKRssLoader() {
        mQueue = new NSOperationQueue();
        mCache = new HashMap<String, HashMap<String, Object>>();
    }

    /**
     * The work runs on mQueue. A cached dictionary is reused unless forceLoad is set, and the
     * handler is never called when parsing yields null.
     */
    public void loadRssAtURL(final Uri url, final HashMap<String, String> namespaces, final boolean forceLoad, final RunBlock handler) {
        Runnable block = new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> dict = forceLoad ? null : getCachedDictForURL(url);
                if (dict == null) {
                    dict = (HashMap<String, Object>) BKXmlParser.parseContentsOfURL(url, namespaces);
                }
                if (dict != null) {
                    // A result taken from the cache is written back unchanged, while a forced load
                    // replaces the stored entry.
                    cacheXmlDictForURL(dict, url);
                    handler.run(dict);
                }
            }
        };
        mQueue.addOperation(block);
    }

    private HashMap<String, Object> getCachedDictForURL(Uri url) {
        HashMap<String, Object> dict;
        synchronized (mCache) {
            dict = mCache.get(NSURL.getAbsoluteString(url));
        }
        return dict;
    }

    private void cacheXmlDictForURL(HashMap<String, Object> dict, Uri url) {
        synchronized (mCache) {
            mCache.put(NSURL.getAbsoluteString(url), dict);
        }
    }

}
