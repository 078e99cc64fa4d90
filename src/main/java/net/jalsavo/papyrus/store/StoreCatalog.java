package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;

/**
 * Facade over a PapyrusCatalog that also keeps in-memory store entities in maps keyed by ID.
 * Catalog-level state is guarded by the mCatalog monitor, the resource loader and history by this,
 * and each map by its own monitor.
 */
public class StoreCatalog
implements StoreCatalogExport
{
    private PapyrusCatalog mCatalog;
    protected StoreResourceLoader mResourceLoader;
    protected CatalogHistory mHistory;
    protected CatalogDAO mCatalogDAO;
    private String mStoragePath;
    private boolean mUsesDatabase;
    protected boolean mLocked;
    private boolean mLoginRequired;
    private boolean mAdultOnly;
    private boolean mNeedsNetwork;
    private String mDefaultStore;
    private String mDefaultPoints;
    private String mDefaultLayout;
    private boolean mNeedsToUpdate;
    protected HashMap<String,StoreProduct> mProducts;
    protected HashMap<String,StoreSeries> mSeries;
    protected HashMap<String,StoreItem> mItems;
    protected HashMap<String,StoreMembership> mMemberships;
    protected HashMap<String,StorePoints> mPoints;
    protected HashMap<String,StoreEvent> mEvents;
    protected HashMap<String,StoreApp> mApps;
    protected HashMap<String,StoreAd> mAds;
    protected HashMap<String,StoreNotification> mNotifications;
    protected HashMap<String,Object> mSubviews;
    protected HashMap<String,Object> mSubcatalogs;
    protected HashMap<String,Object> mCategories;
    protected HashMap<String,Object> mPanes;
    protected HashMap<String,Object> mCategorizedPanes;
    protected HashMap<String,Object> mBanners;
    protected HashMap<String,Object> mCategorizedBanners;
    protected HashMap<String,Object> mShowcases;
    protected HashMap<String,Object> mCategorizedShowcases;
    protected HashMap<String,Object> mCollections;
    protected HashMap<String,Object> mCategorizedCollections;
    protected HashMap<String,Object> mPurchases;
    protected HashMap<String,Object> mPromos;
    protected HashMap<String,Object> mReadings;
    protected HashMap<String,Object> mAuxiliary;
    protected HashMap<String,Object> mDisplayUnitCache;

    public StoreCatalog(String identifier,
                        String defaultStore) {
        this(new PapyrusCatalog(identifier), defaultStore);
    }

    public StoreCatalog(String identifier,
                        String resourcePath,
                        String dataPath,
                        String assetPath,
                        String defaultStore) {
        this(new PapyrusCatalog(identifier, resourcePath, dataPath, assetPath), defaultStore);
    }

    protected StoreCatalog(PapyrusCatalog catalog,
                           String defaultStore) {
        mCatalog = catalog;
        mDefaultStore = defaultStore;
        mProducts = new HashMap<>();
        mSeries = new HashMap<>();
        mItems = new HashMap<>();
        mMemberships = new HashMap<>();
        mPoints = new HashMap<>();
        mEvents = new HashMap<>();
        mApps = new HashMap<>();
        mAds = new HashMap<>();
        mNotifications = new HashMap<>();
        mSubviews = new HashMap<>();
        mSubcatalogs = new HashMap<>();
        mCategories = new HashMap<>();
        mPanes = new HashMap<>();
        mCategorizedPanes = new HashMap<>();
        mBanners = new HashMap<>();
        mCategorizedBanners = new HashMap<>();
        mShowcases = new HashMap<>();
        mCategorizedShowcases = new HashMap<>();
        mCollections = new HashMap<>();
        mCategorizedCollections = new HashMap<>();
        mPurchases = new HashMap<>();
        mPromos = new HashMap<>();
        mReadings = new HashMap<>();
        mAuxiliary = new HashMap<>();
        mDisplayUnitCache = new HashMap<>();
        // Must stay after the map allocations; moving it earlier would run it while every map
        // field is still null.
        loadCatalogData();
    }

    /**
     * The loader is built on the first call. resetResourceLoader drops it, so the next call after
     * a reset builds a fresh one.
     */
    public StoreResourceLoader getResourceLoader() {
        synchronized (this) {
            if (mResourceLoader == null) {
                mResourceLoader = new StoreResourceLoader(this);
            }
        }
        return mResourceLoader;
    }

    public PapyrusFontLoader getFontLoader() {
        return mCatalog.getFontLoader();
    }

    /**
     * History is created once on first call and kept for the life of this object.
     */
    public CatalogHistory getHistory() {
        synchronized (this) {
            if (mHistory == null) {
                mHistory = new CatalogHistory(this);
            }
        }
        return mHistory;
    }

    public PapyrusCatalog getCatalog() {
        return mCatalog;
    }
    public String getIdentifier() {
        synchronized(mCatalog) {
            return mCatalog.getIdentifier();
        }
    }
    public String getAppID() {
        synchronized(mCatalog) {
            return mCatalog.getAppID();
        }
    }
    public String getName() {
        synchronized(mCatalog) {
            return mCatalog.getName();
        }
    }
    public String getTitle() {
        synchronized(mCatalog) {
            return mCatalog.getTitle();
        }
    }
    public String getVersion() {
        synchronized(mCatalog) {
            return mCatalog.getVersion();
        }
    }
    public boolean isEmbedded() {
        synchronized(mCatalog) {
            return mCatalog.isEmbedded();
        }
    }
    public String getResourcePath() {
        synchronized(mCatalog) {
            return mCatalog.getResourcePath();
        }
    }
    public String getDataPath() {
        synchronized(mCatalog) {
            return mCatalog.getDataPath();
        }
    }
    public String getAssetPath() {
        synchronized(mCatalog) {
            return mCatalog.getAssetPath();
        }
    }
    public HashMap<String,Object> getDataDict() {
        synchronized(mCatalog) {
            return mCatalog.getDataDict();
        }
    }
    public String getTrackCode() {
        synchronized(mCatalog) {
            // Falls back to the catalog identifier when the data has no "track-code".
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "track-code", mCatalog.getIdentifier());
        }
    }
    public ArrayList<String> getRelatedCatalogs() {
        synchronized(mCatalog) {
            // Reads "related-catalogs" through getValuesForKey first and falls back to the plain
            // array form when that yields null. The result is null when the key is absent.
            ArrayList<String> catalogs = NSDictionary.getValuesForKey(mCatalog.getDataDict(), "related-catalogs");
            if (catalogs == null) {
                catalogs = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "related-catalogs");
            }
            return catalogs;
        }
    }
    public ArrayList<String> getOrientations() {
        synchronized(mCatalog) {
            // Same two-step lookup as getRelatedCatalogs, for "orientations".
            ArrayList<String> orientations = NSDictionary.getValuesForKey(mCatalog.getDataDict(), "orientations");
            if (orientations == null) {
                orientations = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "orientations");
            }
            return orientations;
        }
    }
    public String getRequiredAppVersion() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "required-app-version");
        }
    }
    public String getRecentAppVersion() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "recent-app-version");
        }
    }
    public String getPrivacyVersion() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "privacy-version");
        }
    }

    public boolean usesDatabase()        { return mUsesDatabase; }
    public boolean isLoginRequired()     { return mLoginRequired; }
    public boolean adultOnly()           { return mAdultOnly; }
    public boolean needsNetwork()        { return mNeedsNetwork; }
    public String  getDefaultStore()     { return mDefaultStore; }
    public String  getDefaultPoints()    { return mDefaultPoints; }
    public String  getDefaultLayout()    { return mDefaultLayout; }

    public Uri getBgmURL() {
        synchronized(mCatalog) {
            // A missing "bgm" entry yields a null URL. A present name is resolved under the
            // "Audios" resources.
            String bgmName = NSDictionary.getStringForKey(mCatalog.getDataDict(), "bgm");
            if (bgmName != null) {
                return mCatalog.getResourceURLWithName(bgmName, "Audios");
            }
            return null;
        }
    }

    public ArrayList<StoreProduct> getProductList() {
        synchronized(mProducts) {
            // Returns a copy taken under the map's lock, so callers can iterate while updates run.
            // Order follows the HashMap and is unspecified. The other list getters behave the same
            // way.
            return new ArrayList<StoreProduct>(mProducts.values());
        }
    }

    public ArrayList<StoreSeries> getSeriesList() {
        synchronized(mSeries) {
            return new ArrayList<StoreSeries>(mSeries.values());
        }
    }

    public ArrayList<StoreItem> getItemList() {
        synchronized(mItems) {
            return new ArrayList<StoreItem>(mItems.values());
        }
    }

    public ArrayList<StoreMembership> getMembershipList() {
        synchronized(mMemberships) {
            return new ArrayList<StoreMembership>(mMemberships.values());
        }
    }

    public ArrayList<StorePoints> getPointsList() {
        synchronized(mPoints) {
            return new ArrayList<StorePoints>(mPoints.values());
        }
    }

    public ArrayList<StoreEvent> getEventList() {
        synchronized(mEvents) {
            return new ArrayList<StoreEvent>(mEvents.values());
        }
    }

    public ArrayList<StoreApp> getAppList() {
        synchronized(mApps) {
            return new ArrayList<StoreApp>(mApps.values());
        }
    }

    public ArrayList<StoreAd> getAdList() {
        synchronized(mAds) {
            return new ArrayList<StoreAd>(mAds.values());
        }
    }

    public ArrayList<StoreNotification> getNotificationList() {
        synchronized(mNotifications) {
            return new ArrayList<StoreNotification>(mNotifications.values());
        }
    }

    public void setStoragePath(String storagePath) {
        mStoragePath = storagePath;
    }

    public String getStoragePath() {
        return mStoragePath;
    }

    public void setLastUpdatedDate(Date date) {
        synchronized(mCatalog) {
            // The date must be non-null. It is stored as epoch milliseconds under a per-catalog
            // key, e.g. identifier "shop" gives "StoreCatalog:shop:LastUpdatedDate". apply()
            // writes asynchronously.
            SharedPreferences preferences = BaseKit.getSharedPreferences("StoreCatalog");
            String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, date.getTime());
            editor.apply();
        }
    }

    public Date getLastUpdatedDate() {
        synchronized(mCatalog) {
            SharedPreferences preferences = BaseKit.getSharedPreferences("StoreCatalog");
            String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
            // A catalog that was never stamped reports the epoch, so it compares older than any
            // real update time.
            long time = preferences.getLong(key, new Date(0).getTime());
            return new Date(time);
        }
    }

    public void setNeedsToUpdate(boolean flag) {
        mNeedsToUpdate = flag;
    }

    public boolean needsToUpdate() {
        return mNeedsToUpdate;
    }

    /**
     * Identifier and version joined by a colon, e.g. "shop" and "1.2" give "shop:1.2". It changes
     * whenever the version changes.
     */
    public String getUniqueKey() {
        synchronized(mCatalog) {
            return String.format("%s:%s", mCatalog.getIdentifier(), mCatalog.getVersion());
        }
    }

    /**
     * Order matters. The catalog data is reloaded first so loadCatalogData reads the new
     * dictionary. The resource loader is reset last so the next getResourceLoader sees the
     * reloaded resources.
     */
    public void reloadData() {
        synchronized(mCatalog) {
            mCatalog.reloadData();
            discardDatabase();
            loadCatalogData();
            resetResourceLoader();
        }
    }

    public void unloadData() {
        synchronized(mCatalog) {
            unloadDatabase();
            resetResourceLoader();
        }
    }

    /**
     * The database is unloaded before the zipped files replace the catalog contents. After that it
     * is discarded and everything is reloaded as in reloadData.
     */
    public void updateWithZippedFile(String tempFilename) {
        synchronized(mCatalog) {
            unloadDatabase();
            mCatalog.updateWithZippedFile(tempFilename);
            discardDatabase();
            loadCatalogData();
            resetResourceLoader();
        }
    }

    /**
     * The cache is cleared and the loader released before the reference is dropped. A later
     * getResourceLoader then builds a new one.
     */
    public void resetResourceLoader() {
        synchronized (this) {
            if (mResourceLoader != null) {
                mResourceLoader.clearCache();
                mResourceLoader.release();
            }
            mResourceLoader = null;
        }
    }

    /**
     * Unlike reloadData, this discards the catalog before reloading it.
     */
    public void reset() {
        synchronized(mCatalog) {
            mCatalog.discard();
            mCatalog.reloadData();
            discardDatabase();
            loadCatalogData();
            resetResourceLoader();
        }
    }

    /**
     * Leaves the entity maps as they are. Only the catalog, database and loader are dropped.
     */
    public void discard() {
        synchronized(mCatalog) {
            mCatalog.discard();
            discardDatabase();
            resetResourceLoader();
        }
    }

    /**
     * Creates a loader when none exists so discardCaches always runs. getResourceLoader locks this
     * again, which is allowed because Java monitors are reentrant.
     */
    public void discardCache() {
        synchronized (this) {
            StoreResourceLoader loader = mResourceLoader;
            if (loader == null) {
                loader = getResourceLoader();
            }
            loader.discardCaches();
        }
    }

    /**
     * Does nothing when no loader has been created yet, unlike discardCache.
     */
    public void clearCaches() {
        synchronized (this) {
            if (mResourceLoader != null) {
                mResourceLoader.clearCaches();
            }
        }
    }

    public int getMajorVersion() {
        synchronized(mCatalog) {
            return mCatalog.getMajorVersion();
        }
    }
    public int getMinorVersion() {
        synchronized(mCatalog) {
            return mCatalog.getMinorVersion();
        }
    }

    public DisplayUnit getAutorun() {
        synchronized(mCatalog) {
            HashMap<String,Object> dataDict = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "autorun");
            if (dataDict != null) {
                // The autorun unit always has the ID "__AUTORUN__" and type "catalog". It is null
                // when the data has no "autorun" dictionary.
                return new DisplayUnit("__AUTORUN__", "catalog", mCatalog.getIdentifier(), dataDict);
            }
            return null;
        }
    }

    public boolean hasNewNotices() {
        synchronized(mCatalog) {
            String flag = NSDictionary.getStringForKey(mCatalog.getDataDict(), "has-new-notices");
            // Only the exact string "yes" counts. An absent key or any other value gives false.
            if (flag != null && flag.equals("yes")) {
                return true;
            }
            return false;
        }
    }

    public boolean isBlindMode() {
        synchronized(mCatalog) {
            // Same rule as hasNewNotices: only "yes" turns blind mode on.
            String flag = NSDictionary.getStringForKey(mCatalog.getDataDict(), "blind-mode");
            if (flag != null && flag.equals("yes")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Merges rather than replaces. Each entry overwrites the product with the same ID, and
     * products absent from data are kept.
     */
    public void updateProductsWithData(HashMap<String,Object> data) {
        synchronized(mProducts) {
            for (String productID : data.keySet()) {
                HashMap<String,Object> productData = NSDictionary.getDictionaryForKey(data, productID);
                ArrayList<String> stores = NSDictionary.getArrayForKey(productData, "stores");
                boolean freeOfCharge = NSDictionary.getBoolForKey(productData, "free-of-charge");
                ArrayList<String> itemIDs = NSDictionary.getArrayForKey(productData, "items");

                // A missing or empty store list becomes a single store: "jalsavo" for free
                // products, otherwise the default store. For example, a free product with no
                // stores gets ["jalsavo"].
                if (stores == null || stores.size() == 0) {
                    stores = NSArray.getArrayWithObjects(new String[] { freeOfCharge ? "jalsavo" : mDefaultStore });
                }

                StoreProduct product = new StoreProduct(productID, stores, freeOfCharge, itemIDs, productData);
                mProducts.put(productID, product);
            }
        }
    }

    /**
     * Same merge rule as products: entries with the same ID are overwritten and others are kept.
     * The update methods below for items, memberships, points, events, apps, ads and notifications
     * follow it too.
     */
    public void updateSeriesWithData(HashMap<String,Object> data) {
        synchronized(mSeries) {
            for (String seriesID : data.keySet()) {
                HashMap<String,Object> seriesData = NSDictionary.getDictionaryForKey(data, seriesID);
                String title = NSDictionary.getStringForKey(seriesData, "title");

                StoreSeries series = new StoreSeries(seriesID, title, seriesData);
                mSeries.put(seriesID, series);
            }
        }
    }

    public void updateItemsWithData(HashMap<String,Object> data) {
        synchronized(mItems) {
            for (String itemID : data.keySet()) {
                HashMap<String,Object> itemData = NSDictionary.getDictionaryForKey(data, itemID);
                String title = NSDictionary.getStringForKey(itemData, "title");
                ArrayList<String> series = NSDictionary.getArrayForKey(itemData, "series");

                StoreItem item = new StoreItem(itemID, title, series, itemData);
                mItems.put(itemID, item);
            }
        }
    }

    public void updateMembershipsWithData(HashMap<String,Object> data) {
        synchronized(mMemberships) {
            for (String membershipID : data.keySet()) {
                HashMap<String,Object> membershipData = NSDictionary.getDictionaryForKey(data, membershipID);
                String title = NSDictionary.getStringForKey(membershipData, "title");

                StoreMembership membership = new StoreMembership(membershipID, title, membershipData);
                mMemberships.put(membershipID, membership);
            }
        }
    }

    public void updatePointsWithData(HashMap<String, Object> data) {
        synchronized(mPoints) {
            for (String pointsID : data.keySet()) {
                HashMap<String,Object> pointsData = NSDictionary.getDictionaryForKey(data, pointsID);
                String title = NSDictionary.getStringForKey(pointsData, "title");

                StorePoints points = new StorePoints(pointsID, title, pointsData);
                mPoints.put(pointsID, points);
            }
        }
    }

    public void updateEventsWithData(HashMap<String,Object> data) {
        synchronized(mEvents) {
            for (String eventID : data.keySet()) {
                HashMap<String,Object> eventData = NSDictionary.getDictionaryForKey(data, eventID);
                String title = NSDictionary.getStringForKey(eventData, "title");

                StoreEvent event = new StoreEvent(eventID, title, eventData);
                mEvents.put(eventID, event);
            }
        }
    }

    public void updateAppsWithData(HashMap<String,Object> data) {
        synchronized(mApps) {
            for (String appID : data.keySet()) {
                HashMap<String,Object> appData = NSDictionary.getDictionaryForKey(data, appID);
                String title = NSDictionary.getStringForKey(appData, "title");

                StoreApp app = new StoreApp(appID, title, appData);
                mApps.put(appID, app);
            }
        }
    }

    public void updateAdsWithData(HashMap<String,Object> data) {
        synchronized(mAds) {
            for (String adID : data.keySet()) {
                HashMap<String,Object> adData = NSDictionary.getDictionaryForKey(data, adID);
                String title = NSDictionary.getStringForKey(adData, "title");

                StoreAd ad = new StoreAd(adID, title, adData);
                mAds.put(adID, ad);
            }
        }
    }

    public void updateNotificationsWithData(HashMap<String, Object> data) {
        synchronized(mNotifications) {
            for (String notificationID : data.keySet()) {
                HashMap<String,Object> notificationData = NSDictionary.getDictionaryForKey(data, notificationID);
                String title = NSDictionary.getStringForKey(notificationData, "title");

                StoreNotification notification = new StoreNotification(notificationID, title, notificationData);
                mNotifications.put(notificationID, notification);
            }
        }
    }

    /**
     * A bare list is stored under "__DEFAULT__". A map is merged scheme by scheme, replacing
     * existing schemes. Any other type is ignored.
     */
    public void updateCategoriesWithData(Object data) {
        synchronized(mCategories) {
            if (data instanceof ArrayList) {
                mCategories.put("__DEFAULT__", data);
            } else if (data instanceof HashMap) {
                HashMap<String,Object> categories = (HashMap<String,Object>) data;
                for (String scheme : categories.keySet()) {
                    mCategories.put(scheme, categories.get(scheme));
                }
            }
        }
    }

    /**
     * Cached display units for every pane of this name are evicted before the list is emptied. The
     * list is cleared in place, so later updatePanesOfNameWithData calls append to the same
     * object.
     */
    public void resetPanesOfName(String name) {
        synchronized(mPanes) {
            ArrayList<Object> panes = (ArrayList<Object>) mPanes.get(name);
            if (panes != null) {
                synchronized(mDisplayUnitCache) {
                    for (Object object : panes) {
                        HashMap<String,Object> paneData = (HashMap<String,Object>) object;
                        String paneID = NSDictionary.getStringForKey(paneData, "id");
                        mDisplayUnitCache.remove(paneID);
                    }
                }
                panes.clear();
            }
        }
        // The mPanes lock is released before this one is taken. updateCategoryForPanesOfName nests
        // mPanes inside mCategorizedPanes, so never nest them the other way round.
        synchronized (mCategorizedPanes) {
            HashMap<String,Object> categorizedPanes = (HashMap<String,Object>)mCategorizedPanes.get(name);
            if (categorizedPanes != null) {
                categorizedPanes.clear();
            }
        }
    }

    /**
     * Appends to any panes already stored and keeps duplicates. Call resetPanesOfName first to
     * replace the set.
     */
    public void updatePanesOfNameWithData(String name, ArrayList<Object> data) {
        synchronized(mPanes) {
            ArrayList<Object> panes = (ArrayList<Object>) mPanes.get(name);
            if (panes == null) {
                panes = new ArrayList<>();
                mPanes.put(name, panes);
            }
            panes.addAll(data);
        }
    }
    /**
     * Only the first pane whose "id" matches is changed, and nothing happens when none matches or
     * the name is unknown.
     */
    public void updateDataDictForPanesOfName(String name, HashMap<String,Object> data) {
        synchronized(mPanes) {
            ArrayList<Object> panes = (ArrayList<Object>) mPanes.get(name);
            String paneID = NSDictionary.getStringForKey(data, "id");
            for (Object pane : NSArray.safeArray(panes)) {
                HashMap<String,Object> paneData = (HashMap<String,Object>) pane;
                if (NSString.isEqualToString(paneID, NSDictionary.getStringForKey(paneData, "id"))) {
                    // The categorized lists hold the same dictionary objects, so a change made to
                    // paneData in place shows there too.
                    NSDictionary.setDictionary(paneData, data);
                    break;
                }
            }
        }
    }

    /**
     * Builds, for this name, a map from category key to the panes in that category. A pane listed
     * under several categories is added to each list as the same object. Lock order is
     * mCategorizedPanes, then mPanes.
     */
    public void updateCategoryForPanesOfName(String name) {
        synchronized (mCategorizedPanes) {
            HashMap<String,Object> categorizedPanes = (HashMap<String,Object>)mCategorizedPanes.get(name);
            if (categorizedPanes == null) {
                categorizedPanes = new HashMap<>();
                mCategorizedPanes.put(name, categorizedPanes);
            }

            synchronized(mPanes) {
                ArrayList<Object> panes = (ArrayList<Object>) mPanes.get(name);
                for (Object object: NSArray.safeArray(panes)) {
                    HashMap<String,Object> paneData = (HashMap<String,Object>)object;
                    for (Object categoryObject : NSDictionary.getSafeArrayForKey(paneData, "categories")) {
                        String categoryKey = (String) categoryObject;
                        ArrayList<Object> categorizedData = (ArrayList<Object>) categorizedPanes.get(categoryKey);
                        if (categorizedData == null) {
                            categorizedData = new ArrayList<>();
                            categorizedPanes.put(categoryKey, categorizedData);
                        }
                        categorizedData.add(paneData);
                    }
                    // Removing "categories" makes indexing one-time per pane. A repeat call adds
                    // only panes appended since the last call, so existing lists are not
                    // duplicated.
                    paneData.remove("categories");
                }
            }
        }
    }

    /**
     * Evicts cached units and empties only the list for this one category. The panes stay in
     * mPanes and in any other categories that hold them.
     */
    public void resetCategorizedPanesOfName(String name, String category) {
        synchronized (mCategorizedPanes) {
            HashMap<String, Object> categorizedPanes = (HashMap<String, Object>) mCategorizedPanes.get(name);
            if (categorizedPanes != null) {
                ArrayList<Object> categorizedData = (ArrayList<Object>) categorizedPanes.get(category);
                if (categorizedData != null) {
                    synchronized (mDisplayUnitCache) {
                        for (Object object : categorizedData) {
                            HashMap<String, Object> paneData = (HashMap<String, Object>) object;
                            String paneID = NSDictionary.getStringForKey(paneData, "id");
                            mDisplayUnitCache.remove(paneID);
                        }
                    }
                    categorizedData.clear();
                }
            }
        }
    }

}
