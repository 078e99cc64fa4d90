/*
 * Shares one reference-counted pool per identifier, each owning a directory on disk. The lookup
 * creates the registry map once, then under its lock returns the existing pool for the key or
 * creates one, and takes a reference. releaseProcessPool gives that reference back, and didRelease
 * removes the pool's key, so a later lookup builds a new pool. A null identifier maps to a shared
 * main key.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

public class BKWebProcessPool extends BKSingleInstance {
    private static DispatchOnce sProcessPoolsOnce = new DispatchOnce();
    private static HashMap<String, BKWebProcessPool> sProcessPools;

    private String mBasePath;
    private String mIdentifier;

    public static BKWebProcessPool getProcessPoolForIdentifier(String identifier, String basePath) {
        sProcessPoolsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                sProcessPools = new HashMap<String, BKWebProcessPool>();
            }
        });

        // Lookup, creation and lockRef share one lock, so concurrent callers asking for the same
        // key get the same instance.
        synchronized (sProcessPools) {
            String key = (identifier != null ? identifier : "__MAIN__");
            BKWebProcessPool processPool = sProcessPools.get(key);
            if (processPool == null) {
                // The path is base/ProcessPool, with the identifier appended only when no basePath
                // is given. For example, identifier "news" with a null basePath gives
                // library/ProcessPool/news. Pools are cached by identifier alone, so basePath
                // matters only when a pool is first created.
                String basePathForIdentifier = (basePath != null ? basePath : BaseKit.getPathForLibraryDirectory());
                basePathForIdentifier = NSString.getStringByAppendingPathComponent(basePathForIdentifier, "ProcessPool");
                if (identifier != null && basePath == null) {
                    basePathForIdentifier = NSString.getStringByAppendingPathComponent(basePathForIdentifier, identifier);
                }
                processPool = new BKWebProcessPool(basePathForIdentifier, identifier);
                sProcessPools.put(key, processPool);
            }
            // Each returned pool carries a reference that the caller is expected to return through
            // releaseProcessPool.
            processPool.lockRef();
            return processPool;
        }
    }

    public static BKWebProcessPool getProcessPool() {
        return getProcessPoolForIdentifier(null, null);
    }

    public static void releaseProcessPool(BKWebProcessPool processPool) {
        // Held across the release so a lookup cannot take a pool that is being removed.
        synchronized (sProcessPools) {
            processPool.unlockRef();
        }
    }

    public BKWebProcessPool(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // The directory is made at construction, so it exists before any path is handed out.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getCachePath() {
        String basePath = mBasePath;

        // The cache directory sits under the base path and is created on demand by whichever call
        // finds it missing.
        String cachePath = NSString.getStringByAppendingPathComponent(basePath, "cache");
        if (!BKFileManager.directoryExistsAtPath(cachePath)) {
            BKFileManager.createDirectoryAtPath(cachePath, true);
        }
        return cachePath;
    }

    @Override
    public void didRelease() {
        super.didRelease();
        synchronized (sProcessPools) {
            // Uses the same null-to-main key rule as the lookup, so the matching entry is removed.
            String key = (mIdentifier != null ? mIdentifier : "__MAIN__");
            sProcessPools.remove(key);
        }
    }
}
