/*
 * Keeps one in-memory map per record kind (products, series, items, memberships, points, events,
 * apps, ads, notifications), keyed by identifier and backed by one XML file per record under a
 * subdirectory of the base path. A get call first looks in the map, then, unless cacheOnly is set,
 * loads the record's file and remembers the result. A cache call puts a record in the map and,
 * when asked, hands its data dictionary to the shared BKAsyncWriter for the same file. Each kind
 * locks only its own map, so work on one kind never blocks another. clearAllCache empties only the
 * maps, while discardAllCache deletes only the files.
 */
package net.jalsavo.papyrus.store;

import static net.jalsavo.papyrus.basekit.NSArray.getArrayWithObjects;
import static net.jalsavo.papyrus.basekit.NSDictionary.getArrayForKey;
import static net.jalsavo.papyrus.basekit.NSDictionary.getBoolForKey;
import static net.jalsavo.papyrus.basekit.NSDictionary.getDictionaryWithContentsOfFile;
import static net.jalsavo.papyrus.basekit.NSString.getStringByAppendingPathComponent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.payment.PaymentProduct;

/**
 * Nothing here is static, so two instances over the same base path keep separate maps while
 * reading and writing the same files.
 */
public class StoreCache
{
    /**
     * Root directory; each kind's files live in a subdirectory of it named after the kind, such as
     * "products".
     */
    private String mBasePath;
    /**
     * Sole store given to a paid product whose file lists no stores; see loadProductForIdentifier.
     */
    protected String mDefaultStore;
    /**
     * Each map goes from identifier to record and is also the lock for its own reads, writes and
     * clears, so any new access must synchronize on the same map object.
     */
    protected HashMap<String,StoreProduct> mProductCache;
    protected HashMap<String,StoreSeries> mSeriesCache;
    protected HashMap<String,StoreItem> mItemCache;
    protected HashMap<String,StoreMembership> mMembershipCache;
    protected HashMap<String,StorePoints> mPointsCache;
    protected HashMap<String,StoreEvent> mEventCache;
    protected HashMap<String,StoreApp> mAppCache;
    protected HashMap<String,StoreAd> mAdCache;
    protected HashMap<String,StoreNotification> mNotificationCache;

    public StoreCache(String basePath, String defaultStore)
    {
        super();

        mBasePath = basePath;
        mDefaultStore = defaultStore;
        // Only the base directory is made up front; each kind's subdirectory is made when a
        // getPathFor method first needs it.
        if ( !BKFileManager.directoryExistsAtPath(basePath) ) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mProductCache = new HashMap<String,StoreProduct>();
        mSeriesCache = new HashMap<String,StoreSeries>();
        mItemCache = new HashMap<String,StoreItem>();
        mMembershipCache = new HashMap<String,StoreMembership>();
        mPointsCache = new HashMap<String,StorePoints>();
        mEventCache = new HashMap<String,StoreEvent>();
        mAppCache = new HashMap<String,StoreApp>();
        mAdCache = new HashMap<String,StoreAd>();
        mNotificationCache = new HashMap<String,StoreNotification>();
    }


    /**
     * Deletes each kind's subdirectory but leaves the in-memory maps as they are, so records
     * already cached keep being returned until clearAllCache also runs. The names in this list
     * must match the subdirectory names used by the getPathFor methods, or that kind's files
     * survive.
     */
    public void discardAllCache()
    {
        for ( String name : new String[] {
                "products", "series", "items", "memberships",
                "points", "events", "apps", "ads", "notifications"
        } ) {
            String path = getStringByAppendingPathComponent(mBasePath, name);
            BKFileManager.removeItemAtPath(path);
        }
    }

    /**
     * Empties every map without touching files, so the next lookup without cacheOnly reads from
     * disk again. The maps are cleared one after another under separate locks, so another thread
     * may see some kinds already cleared and others not yet.
     */
    public void clearAllCache()
    {
        clearProductCache();
        clearSeriesCache();
        clearItemCache();
        clearMembershipCache();
        clearPointsCache();
        clearEventCache();
        clearAppCache();
        clearAdCache();
        clearNotificationCache();
    }

    /**
     * Returns the cached product, else null when cacheOnly is true, else the product read from its
     * file, which is then kept in the map. The lock is held across the disk read, so concurrent
     * product lookups wait and the same file is not loaded by two threads at once. A missing file
     * gives null and caches nothing, so every later call tries the disk again.
     */
    public StoreProduct getProductForIdentifier(String identifier, boolean cacheOnly)
    {
        synchronized ( mProductCache ) {
            StoreProduct product = mProductCache.get(identifier);
            if ( product != null ) return product;
            if ( cacheOnly ) return null;
            product = loadProductForIdentifier(identifier);
            if ( product != null ) {
                mProductCache.put(identifier, product);
                return product;
            }
        }
        return null;
    }

    /**
     * Same memory-then-disk lookup as getProductForIdentifier, under the series map's own lock.
     */
    public StoreSeries getSeriesForIdentifier(String identifier, boolean cacheOnly)
    {
        synchronized ( mSeriesCache ) {
            StoreSeries series = mSeriesCache.get(identifier);
            if ( series != null ) return series;
            if ( cacheOnly ) return null;
            series = loadSeriesForIdentifier(identifier);
            if ( series != null ) {
                mSeriesCache.put(identifier, series);
                return series;
            }
        }
        return null;
    }

    /**
     * Same lookup for items; a miss with cacheOnly false may read items/<identifier>.xml while
     * holding the item lock.
     */
    public StoreItem getItemForIdentifier(String identifier, boolean cacheOnly)
    {
        synchronized ( mItemCache ) {
            StoreItem item = mItemCache.get(identifier);
            if ( item != null ) return item;
            if ( cacheOnly ) return null;
            item = loadItemForIdentifier(identifier);
            if ( item != null ) {
                mItemCache.put(identifier, item);
                return item;
            }
        }
        return null;
    }

    /**
     * Same lookup for memberships.
     */
    public StoreMembership getMembershipForIdentifier(String identifier, boolean cacheOnly)
    {
        synchronized ( mMembershipCache ) {
            StoreMembership membership = mMembershipCache.get(identifier);
            if ( membership != null ) return membership;
            if ( cacheOnly ) return null;
            membership = loadMembershipForIdentifier(identifier);
            if ( membership != null ) {
                mMembershipCache.put(identifier, membership);
                return membership;
            }
        }
        return null;
    }

    /**
     * Same lookup for points.
     */
    public StorePoints getPointsForIdentifier(String identifier, boolean cacheOnly)
    {
        synchronized ( mPointsCache ) {
            StorePoints points = mPointsCache.get(identifier);
            if ( points != null ) return points;
            if ( cacheOnly ) return null;
            points = loadPointsForIdentifier(identifier);
            if ( points != null ) {
                mPointsCache.put(identifier, points);
                return points;
            }
        }
        return null;
    }

    /**
     * Same lookup for events.
     */
    public StoreEvent getEventForIdentifier(String identifier, boolean cacheOnly)
    {
        synchronized ( mEventCache ) {
            StoreEvent event = mEventCache.get(identifier);
            if ( event != null ) return event;
            if ( cacheOnly ) return null;
            event = loadEventForIdentifier(identifier);
            if ( event != null ) {
                mEventCache.put(identifier, event);
                return event;
            }
        }
        return null;
    }

    /**
     * Same lookup for apps.
     */
    public StoreApp getAppForIdentifier(String identifier, boolean cacheOnly)
    {
        synchronized ( mAppCache ) {
            StoreApp app = mAppCache.get(identifier);
            if ( app != null ) return app;
            if ( cacheOnly ) return null;
            app = loadAppForIdentifier(identifier);
            if ( app != null ) {
                mAppCache.put(identifier, app);
                return app;
            }
        }
        return null;
    }

    /**
     * Same lookup for ads.
     */
    public StoreAd getAdForIdentifier(String identifier, boolean cacheOnly)
    {
        synchronized ( mAdCache ) {
            StoreAd ad = mAdCache.get(identifier);
            if ( ad != null ) return ad;
            if ( cacheOnly ) return null;
            ad = loadAdForIdentifier(identifier);
            if ( ad != null ) {
                mAdCache.put(identifier, ad);
                return ad;
            }
        }
        return null;
    }

    /**
     * Same lookup for notifications; a null result means either a miss with cacheOnly set or no
     * file on disk.
     */
    public StoreNotification getNotificationForIdentifier(String identifier, boolean cacheOnly)
    {
        synchronized ( mNotificationCache ) {
            StoreNotification notification = mNotificationCache.get(identifier);
            if ( notification != null ) return notification;
            if ( cacheOnly ) return null;
            notification = loadNotificationForIdentifier(identifier);
            if ( notification != null ) {
                mNotificationCache.put(identifier, notification);
                return notification;
            }
        }
        return null;
    }


    /**
     * Replaces any entry with the same identifier and optionally saves the product. Before
     * replacing, it copies the payment product for each store of the old entry onto the new one:
     * if the old entry lists stores "a" and "b" but only "a" has a payment product, the new
     * product gets that one for "a" and "b" is skipped. The loop walks the old entry's stores, not
     * the new product's.
     */
    public void cacheProduct(StoreProduct product, boolean save)
    {
        synchronized ( mProductCache ) {
            StoreProduct cachedProduct = mProductCache.get(product.getIdentifier());
            if ( cachedProduct != null ) {
                for ( String store : cachedProduct.getStores() ) {
                    PaymentProduct paymentProduct = cachedProduct.getPaymentProductForStore(store);
                    if ( paymentProduct != null ) {
                        product.setPaymentProduct(paymentProduct, store);
                    }
                }
            }
            mProductCache.put(product.getIdentifier(), product);
            // Saving inside the lock hands off this product's dictionary before another thread can
            // replace the entry.
            if ( save ) {
                saveProduct(product);
            }
        }
    }

    /**
     * Replaces any entry with the same identifier; unlike cacheProduct, nothing from the old entry
     * is carried over, and the file is written only when save is true.
     */
    public void cacheSeries(StoreSeries series, boolean save)
    {
        synchronized ( mSeriesCache ) {
            mSeriesCache.put(series.getIdentifier(), series);
            if ( save ) {
                saveSeries(series);
            }
        }
    }

    /**
     * Same replace-and-maybe-save as cacheSeries, for items.
     */
    public void cacheItem(StoreItem item, boolean save)
    {
        synchronized ( mItemCache ) {
            mItemCache.put(item.getIdentifier(), item);
            if ( save ) {
                saveItem(item);
            }
        }
    }

    /**
     * Same as cacheSeries, for memberships.
     */
    public void cacheMembership(StoreMembership membership, boolean save)
    {
        synchronized ( mMembershipCache ) {
            mMembershipCache.put(membership.getIdentifier(), membership);
            if ( save ) {
                saveMembership(membership);
            }
        }
    }

    /**
     * Same as cacheSeries, for points.
     */
    public void cachePoints(StorePoints points, boolean save)
    {
        synchronized ( mPointsCache ) {
            mPointsCache.put(points.getIdentifier(), points);
            if ( save ) {
                savePoints(points);
            }
        }
    }

    /**
     * Same as cacheSeries, for events.
     */
    public void cacheEvent(StoreEvent event, boolean save)
    {
        synchronized ( mEventCache ) {
            mEventCache.put(event.getIdentifier(), event);
            if ( save ) {
                saveEvent(event);
            }
        }
    }

    /**
     * Same as cacheSeries, for apps.
     */
    public void cacheApp(StoreApp app, boolean save)
    {
        synchronized ( mAppCache ) {
            mAppCache.put(app.getIdentifier(), app);
            if ( save ) {
                saveApp(app);
            }
        }
    }

    /**
     * Same as cacheSeries, for ads.
     */
    public void cacheAd(StoreAd ad, boolean save)
    {
        synchronized ( mAdCache ) {
            mAdCache.put(ad.getIdentifier(), ad);
            if ( save ) {
                saveAd(ad);
            }
        }
    }

    /**
     * Same as cacheSeries, for notifications.
     */
    public void cacheNotification(StoreNotification notification, boolean save)
    {
        synchronized ( mNotificationCache ) {
            mNotificationCache.put(notification.getIdentifier(), notification);
            if ( save ) {
                saveNotification(notification);
            }
        }
    }


    /**
     * The per-kind clears are private, so callers reset memory only through clearAllCache.
     */
    private void clearProductCache()
    {
        synchronized ( mProductCache ) {
            mProductCache.clear();
        }
    }

    private void clearSeriesCache()
    {
        synchronized ( mSeriesCache ) {
            mSeriesCache.clear();
        }
    }

    private void clearItemCache()
    {
        synchronized ( mItemCache ) {
            mItemCache.clear();
        }
    }

    private void clearMembershipCache()
    {
        synchronized ( mMembershipCache ) {
            mMembershipCache.clear();
        }
    }

    private void clearPointsCache()
    {
        synchronized ( mPointsCache ) {
            mPointsCache.clear();
        }
    }

    private void clearEventCache()
    {
        synchronized ( mEventCache ) {
            mEventCache.clear();
        }
    }

    private void clearAppCache()
    {
        synchronized ( mAppCache ) {
            mAppCache.clear();
        }
    }

    private void clearAdCache()
    {
        synchronized ( mAdCache ) {
            mAdCache.clear();
        }
    }

    private void clearNotificationCache()
    {
        synchronized ( mNotificationCache ) {
            mNotificationCache.clear();
        }
    }


    /**
     * Reads products/<identifier>.xml into a dictionary and builds the product from its stores,
     * free-of-charge flag and items, passing the whole dictionary too; returns null when the file
     * is absent. Getting the path may create the products directory even for this read.
     */
    @SuppressWarnings("unchecked")
    private StoreProduct loadProductForIdentifier(String identifier)
    {
        String path = getPathForProductWithIdentifier(identifier);
        if ( BKFileManager.fileExistsAtPath(path) ) {
            HashMap<String,Object> dict = getDictionaryWithContentsOfFile(path);
            ArrayList<String> stores = getArrayForKey(dict, "stores");
            boolean freeOfCharge = getBoolForKey(dict, "free-of-charge");
            // Unlike stores, items gets no fallback and goes to the constructor as returned.
            ArrayList<String> items = getArrayForKey(dict, "items");
            // A product always has at least one store. With none recorded, it falls back to
            // "jalsavo" when free of charge, otherwise to the default store given to the
            // constructor.
            if ( stores == null || stores.size() == 0 ) {
                stores = getArrayWithObjects(new String[] { freeOfCharge ? "jalsavo" : mDefaultStore });
            }
            return new StoreProduct(identifier, stores, freeOfCharge, items, dict);
        }
        return null;
    }

    /**
     * Writes the data dictionary, not separate fields, to the path loadProductForIdentifier reads,
     * so the "stores", "free-of-charge" and "items" keys that load expects must be inside that
     * dictionary.
     */
    private void saveProduct(StoreProduct product)
    {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(
                getPathForProductWithIdentifier(product.getIdentifier()),
                product.getDataDict()
        );
    }

    /**
     * Builds the file path inside the products subdirectory of the base path, creating that
     * directory when missing; for identifier "p1" the file name is "p1.xml". The identifier goes
     * into the name unchanged.
     */
    private String getPathForProductWithIdentifier(String identifier)
    {
        String path = getStringByAppendingPathComponent(mBasePath, "products");
        String fileName = String.format("%s.xml", identifier);
        if ( !BKFileManager.directoryExistsAtPath(path) ) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        return getStringByAppendingPathComponent(path, fileName);
    }

    /**
     * Only "title" gets its own field; a missing title gives null and a non-string one throws
     * ClassCastException at the cast.
     */
    @SuppressWarnings("unchecked")
    private StoreSeries loadSeriesForIdentifier(String identifier)
    {
        String path = getPathForSeriesWithIdentifier(identifier);
        if ( BKFileManager.fileExistsAtPath(path) ) {
            HashMap<String,Object> dict = getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreSeries(identifier, title, dict);
        }
        return null;
    }

    /**
     * Writes to the same path loadSeriesForIdentifier reads.
     */
    private void saveSeries(StoreSeries series)
    {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(
                getPathForSeriesWithIdentifier(series.getIdentifier()),
                series.getDataDict()
        );
    }

    /**
     * Same layout as getPathForProductWithIdentifier, under "series".
     */
    private String getPathForSeriesWithIdentifier(String identifier)
    {
        String path = getStringByAppendingPathComponent(mBasePath, "series");
        String fileName = String.format("%s.xml", identifier);
        if ( !BKFileManager.directoryExistsAtPath(path) ) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        return getStringByAppendingPathComponent(path, fileName);
    }

    /**
     * Reads "title" and the "series" list into their own fields, both cast without checks, and
     * passes the full dictionary as well.
     */
    @SuppressWarnings("unchecked")
    private StoreItem loadItemForIdentifier(String identifier)
    {
        String path = getPathForItemWithIdentifier(identifier);
        if ( BKFileManager.fileExistsAtPath(path) ) {
            HashMap<String,Object> dict = getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            ArrayList<String> series = (ArrayList<String>)dict.get("series");
            return new StoreItem(identifier, title, series, dict);
        }
        return null;
    }

    private void saveItem(StoreItem item)
    {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(
                getPathForItemWithIdentifier(item.getIdentifier()),
                item.getDataDict()
        );
    }

    /**
     * Same layout under "items"; the file name is the identifier plus ".xml".
     */
    private String getPathForItemWithIdentifier(String identifier)
    {
        String path = getStringByAppendingPathComponent(mBasePath, "items");
        String fileName = String.format("%s.xml", identifier);
        if ( !BKFileManager.directoryExistsAtPath(path) ) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        return getStringByAppendingPathComponent(path, fileName);
    }

    /**
     * Same title-only load as loadSeriesForIdentifier, for memberships.
     */
    @SuppressWarnings("unchecked")
    private StoreMembership loadMembershipForIdentifier(String identifier)
    {
        String path = getPathForMembershipWithIdentifier(identifier);
        if ( BKFileManager.fileExistsAtPath(path) ) {
            HashMap<String,Object> dict = getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreMembership(identifier, title, dict);
        }
        return null;
    }

    private void saveMembership(StoreMembership membership)
    {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(
                getPathForMembershipWithIdentifier(membership.getIdentifier()),
                membership.getDataDict()
        );
    }

    /**
     * Same layout under "memberships".
     */
    private String getPathForMembershipWithIdentifier(String identifier)
    {
        String path = getStringByAppendingPathComponent(mBasePath, "memberships");
        String fileName = String.format("%s.xml", identifier);
        if ( !BKFileManager.directoryExistsAtPath(path) ) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        return getStringByAppendingPathComponent(path, fileName);
    }

    /**
     * Same title-only load, for points.
     */
    @SuppressWarnings("unchecked")
    private StorePoints loadPointsForIdentifier(String identifier)
    {
        String path = getPathForPointsWithIdentifier(identifier);
        if ( BKFileManager.fileExistsAtPath(path) ) {
            HashMap<String,Object> dict = getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StorePoints(identifier, title, dict);
        }
        return null;
    }

    private void savePoints(StorePoints points)
    {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(
                getPathForPointsWithIdentifier(points.getIdentifier()),
                points.getDataDict()
        );
    }

    /**
     * Same layout under "points".
     */
    private String getPathForPointsWithIdentifier(String identifier)
    {
        String path = getStringByAppendingPathComponent(mBasePath, "points");
        String fileName = String.format("%s.xml", identifier);
        if ( !BKFileManager.directoryExistsAtPath(path) ) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        return getStringByAppendingPathComponent(path, fileName);
    }

    /**
     * Same title-only load, for events.
     */
    @SuppressWarnings("unchecked")
    private StoreEvent loadEventForIdentifier(String identifier)
    {
        String path = getPathForEventWithIdentifier(identifier);
        if ( BKFileManager.fileExistsAtPath(path) ) {
            HashMap<String,Object> dict = getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreEvent(identifier, title, dict);
        }
        return null;
    }

    private void saveEvent(StoreEvent event)
    {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(
                getPathForEventWithIdentifier(event.getIdentifier()),
                event.getDataDict()
        );
    }

    /**
     * Same layout under "events".
     */
    private String getPathForEventWithIdentifier(String identifier)
    {
        String path = getStringByAppendingPathComponent(mBasePath, "events");
        String fileName = String.format("%s.xml", identifier);
        if ( !BKFileManager.directoryExistsAtPath(path) ) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        return getStringByAppendingPathComponent(path, fileName);
    }

    /**
     * Same title-only load, for apps.
     */
    @SuppressWarnings("unchecked")
    private StoreApp loadAppForIdentifier(String identifier)
    {
        String path = getPathForAppWithIdentifier(identifier);
        if ( BKFileManager.fileExistsAtPath(path) ) {
            HashMap<String,Object> dict = getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreApp(identifier, title, dict);
        }
        return null;
    }

    private void saveApp(StoreApp app)
    {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(
                getPathForAppWithIdentifier(app.getIdentifier()),
                app.getDataDict()
        );
    }

    /**
     * Same layout under "apps".
     */
    private String getPathForAppWithIdentifier(String identifier)
    {
        String path = getStringByAppendingPathComponent(mBasePath, "apps");
        String fileName = String.format("%s.xml", identifier);
        if ( !BKFileManager.directoryExistsAtPath(path) ) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        return getStringByAppendingPathComponent(path, fileName);
    }

    /**
     * Same title-only load, for ads.
     */
    @SuppressWarnings("unchecked")
    private StoreAd loadAdForIdentifier(String identifier)
    {
        String path = getPathForAdWithIdentifier(identifier);
        if ( BKFileManager.fileExistsAtPath(path) ) {
            HashMap<String,Object> dict = getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreAd(identifier, title, dict);
        }
        return null;
    }

    private void saveAd(StoreAd ad)
    {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(
                getPathForAdWithIdentifier(ad.getIdentifier()),
                ad.getDataDict()
        );
    }

    /**
     * Same layout under "ads".
     */
    private String getPathForAdWithIdentifier(String identifier)
    {
        String path = getStringByAppendingPathComponent(mBasePath, "ads");
        String fileName = String.format("%s.xml", identifier);
        if ( !BKFileManager.directoryExistsAtPath(path) ) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        return getStringByAppendingPathComponent(path, fileName);
    }

    /**
     * Same title-only load, for notifications; null when the file is absent.
     */
    @SuppressWarnings("unchecked")
    private StoreNotification loadNotificationForIdentifier(String identifier)
    {
        String path = getPathForNotificationWithIdentifier(identifier);
        if ( BKFileManager.fileExistsAtPath(path) ) {
            HashMap<String,Object> dict = getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreNotification(identifier, title, dict);
        }
        return null;
    }

    private void saveNotification(StoreNotification notification)
    {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(
                getPathForNotificationWithIdentifier(notification.getIdentifier()),
                notification.getDataDict()
        );
    }

    /**
     * Same layout under "notifications", the last of the nine names that discardAllCache deletes.
     */
    private String getPathForNotificationWithIdentifier(String identifier)
    {
        String path = getStringByAppendingPathComponent(mBasePath, "notifications");
        String fileName = String.format("%s.xml", identifier);
        if ( !BKFileManager.directoryExistsAtPath(path) ) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        return getStringByAppendingPathComponent(path, fileName);
    }
}
