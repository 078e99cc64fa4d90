package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;

/**
 * Store catalog built from the PapyrusCatalog data dictionary. In-memory maps filled by
 * loadCatalogData come first, and the optional SQLite database is the fallback.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class StoreCatalog implements StoreCatalogExport {

    /**
     * Auxiliary 정보를 조회한다. (먼저 mAuxiliary, 없으면 CatalogDAO)
     * product-identifier -> Auxiliary 정보를 Dictionary 형태로서 반환한다.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        HashMap dataDict;

        // The in-memory auxiliary data wins over the database. The lock covers only the map
        // lookup; the DAO is queried outside it.
        synchronized (mAuxiliary) {
            HashMap auxProducts = NSDictionary.getDictionaryForKey(mAuxiliary, "products");
            if (auxProducts != null) {
                HashMap productDict = NSDictionary.getDictionaryForKey(auxProducts, product.getIdentifier());
                if (productDict != null) {
                    return productDict;
                }
            }
        }

        // The database is consulted only when the catalog enables it and a DAO was opened;
        // otherwise a miss returns null.
        if (mUsesDatabase && mCatalogDAO != null) {
            dataDict = mCatalogDAO.getDataDictForAuxiliaryOfProduct(product);
            if (dataDict != null) {
                return dataDict;
            }
        }

        return null;
    }

    /**
     * Auxiliary 정보를 조회한다. (먼저 mAuxiliary, 없으면 CatalogDAO)
     * series-identifier -> Auxiliary 정보를 Dictionary 형태로서 반환한다.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
        HashMap dataDict;

        synchronized (mAuxiliary) {
            HashMap auxSeries = NSDictionary.getDictionaryForKey(mAuxiliary, "series");
            if (auxSeries != null) {
                HashMap seriesDict = NSDictionary.getDictionaryForKey(auxSeries, series.getIdentifier());
                if (seriesDict != null) {
                    return seriesDict;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            dataDict = mCatalogDAO.getDataDictForAuxiliaryOfSeries(series);
            if (dataDict != null) {
                return dataDict;
            }
        }

        return null;
    }

    /**
     * Auxiliary 정보를 조회한다. (먼저 mAuxiliary, 없으면 CatalogDAO)
     * item-identifier -> Auxiliary 정보를 Dictionary 형태로서 반환한다.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
        HashMap dataDict;

        synchronized (mAuxiliary) {
            HashMap auxItems = NSDictionary.getDictionaryForKey(mAuxiliary, "items");
            if (auxItems != null) {
                HashMap itemDict = NSDictionary.getDictionaryForKey(auxItems, item.getIdentifier());
                if (itemDict != null) {
                    return itemDict;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            dataDict = mCatalogDAO.getDataDictForAuxiliaryOfItem(item);
            if (dataDict != null) {
                return dataDict;
            }
        }

        return null;
    }

    /**
     * Display Unit을 조회한다. (먼저 Showcase, 없으면 CatalogDAO)
     * Item-Identifier에 해당하는 DisplayUnit을 반환한다.
     */
    public DisplayUnit getDisplayUnitForItem(StoreItem item) {

        // mShowcases -> ArrayList<HashMap<String, Object>> 형태로서 저장

        synchronized (mShowcases) {
            // Showcases are searched in HashMap iteration order, which is unspecified. When an
            // item appears in several showcases, which showcase name is returned is not fixed.
            Iterator<String> iter = mShowcases.keySet().iterator();

            while (iter.hasNext()) {
                String showcaseName = iter.next();
                ArrayList<HashMap> showcaseList = (ArrayList<HashMap>)mShowcases.get(showcaseName);

                for (HashMap showcaseDict : showcaseList) {
                    // Entries without an "item" key are skipped.
                    String itemIdentifier = NSDictionary.getStringForKey(showcaseDict, "item");
                    if (itemIdentifier != null && itemIdentifier.equals(item.getIdentifier())) {
                        DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "showcase", showcaseName, showcaseDict);
                        return displayUnit;
                    }
                }
            }
        }


        DisplayUnit displayUnit;

        if (mUsesDatabase && mCatalogDAO != null) {
            displayUnit = mCatalogDAO.getDisplayUnitForItem(item);
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        return null;
    }

    // True when either source knows the product. The database is asked only after an in-memory
    // miss.
    public boolean containsProduct(StoreProduct product) {
        synchronized (mProducts) {
            if (mProducts.containsKey(product.getIdentifier())) {
                return true;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.containsProduct(product);
        }

        return false;
    }

    // True when either source knows the item. The database is asked only after an in-memory miss.
    public boolean containsItem(StoreItem item) {
        synchronized (mItems) {
            if (mItems.containsKey(item.getIdentifier())) {
                return true;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.containsItem(item);
        }

        return false;
    }

    public boolean isNewlyDate(Date date) {
        // The configured value is read on every call, with "7" days when the catalog sets no
        // "newly-days".
        String newlyDaysString = NSDictionary.getStringForKey(mCatalog.getDataDict(), "newly-days", "7");
        int newlyDays = NSString.integerValue(newlyDaysString);

        if (date == null) {
            return false;
        }
        // Age in whole seconds. Example: with the default "7", the limit is 7 * 86400 = 604800
        // seconds; a date 6 days old gives 518400, which is below it, so it counts as new. A date
        // in the future gives a negative interval and also counts as new.
        long interval = (new Date().getTime() - date.getTime()) / 1000;

        if (interval < newlyDays * 24 * 60 * 60) {
            return true;
        }
        return false;
    }







    //
    // Database
    //


    private String mDefaultStore;
    private String mDefaultPoints;
    private String mDefaultLayout;

    // Gates every database fallback in the lookups above. It is set only in loadCatalogData, from
    // "uses-database" equal to "yes".
    private boolean mUsesDatabase;
    private boolean mLoginRequired;
    private boolean mAdultOnly;

    private boolean mNeedsNetwork;

    public boolean isNetworkRequired() {
        // Reads the catalog data on each call, under "network-required", rather than the
        // mNeedsNetwork field filled from "needs-network".
        String flag = NSDictionary.getStringForKey(mCatalog.getDataDict(), "network-required");
        if (flag != null && flag.equals("yes")) {
            return true;
        }
        return false;
    }



    private PapyrusCatalog mCatalog;

    protected CatalogDAO mCatalogDAO;

    protected HashMap<String, StoreProduct> mProducts;
    protected HashMap<String, StoreSeries> mSeries;
    protected HashMap<String, StoreItem> mItems;
    protected HashMap<String, StoreMembership> mMemberships;
    protected HashMap<String, StorePoints> mPoints;
    protected HashMap<String, StoreEvent> mEvents;
    protected HashMap<String, StoreApp> mApps;
    protected HashMap<String, StoreAd> mAds;
    protected HashMap<String, StoreNotification> mNotifications;
    protected HashMap<String, Object> mSubviews;
    protected HashMap<String, Object> mSubcatalogs;
    protected HashMap<String, Object> mCategories;
    protected HashMap<String, Object> mPanes;
    protected HashMap<String, Object> mCategorizedPanes;
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    protected HashMap<String, Object> mShowcases;
    protected HashMap<String, Object> mCategorizedShowcases;
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mCategorizedCollections;
    protected HashMap<String, Object> mPurchases;
    protected HashMap<String, Object> mPromos;
    protected HashMap<String, Object> mReadings;
    protected HashMap<String, Object> mAuxiliary;
    protected HashMap<String, Object> mDisplayUnitCache;



    public String getResourcePathWithName(String fileName) {
        return getResourceLoader().getResourcePathWithName(fileName);
    }
    public String getResourcePathWithName(String folderName, String fileName) {
        return getResourceLoader().getResourcePathWithName(folderName, fileName);
    }
    public String getDataPathWithName(String fileName) {
        return getResourceLoader().getDataPathWithName(fileName);
    }
    public String getDataPathWithName(String folderName, String fileName) {
        return getResourceLoader().getDataPathWithName(folderName, fileName);
    }
    public Uri getResourceURLWithName(String fileName) {
        return getResourceLoader().getResourceURLWithName(fileName);
    }
    public Uri getResourceURLWithName(String folderName, String fileName) {
        return getResourceLoader().getResourceURLWithName(folderName, fileName);
    }


    public UIImage getResourceImageNamed(String fileName) {
        return getResourceLoader().loadImageNamed(fileName);
    }
    public UIImage getResourceImageNamed(String fileName, boolean cachable) {
        return getResourceLoader().loadImageNamed(fileName, cachable);
    }

    private void loadDatabase() {
        String catalogPath;
        // Sqlite 자원이 catalog.sqlite 사용함
        String resourceDatabasePath = mCatalog.getResourcePathWithName("catalog.sqlite");
        String auxiliaryDatabasePath = mCatalog.getDataPathWithName("auxiliary.sqlite");

        // With no catalog.sqlite among the resources, the data directory copy is used instead,
        // seeded from the bundled asset only when it does not exist yet.
        if (resourceDatabasePath == null) {
            resourceDatabasePath = mCatalog.getDataPathWithName("catalog.sqlite");

            if (!BKFileManager.fileExistsAtPath(resourceDatabasePath)) {
                String path = "Papyrus/" + "auxiliary.sqlite";
                BKAssetManager.copyItemAtPath(path, resourceDatabasePath);
            }
        }

        // 해당 경로가 자원(asset)을 사용하고 있는지 유무 확인 로직
        if (NSString.hasPrefix(resourceDatabasePath, mCatalog.getAssetPath())) {

            catalogPath = mCatalog.getDataPathWithName("catalog.sqlite");

            if (!BKFileManager.fileExistsAtPath(catalogPath)) {
                // Paths without a leading "/" are asset-relative and go through BKAssetManager.
                // Absolute paths are plain files and go through BKFileManager.
                if (!NSString.hasPrefix(resourceDatabasePath, "/")) {
                    BKAssetManager.copyItemAtPath(resourceDatabasePath, catalogPath);
                }
                else {
                    BKFileManager.copyItemAtPath(resourceDatabasePath, catalogPath);
                }
            }
        }
        else {
            // Outside the asset tree the database file is opened where it is, with no copy.
            catalogPath = resourceDatabasePath;
        }

        // The auxiliary database always lives in the data directory. It is seeded from the bundled
        // asset once and kept across later loads.
        if (!BKFileManager.fileExistsAtPath(auxiliaryDatabasePath)) {
            String path = "Papyrus/" + "auxiliary.sqlite";
            BKAssetManager.copyItemAtPath(path, auxiliaryDatabasePath);
        }

        // mDefaultStore must already be read before this call. loadCatalogData reads
        // "default-store" ahead of calling loadDatabase, so moving that step below the database
        // load would pass a stale or null store.
        mCatalogDAO = CatalogDAO.initWithResourcePath(catalogPath, auxiliaryDatabasePath, mDefaultStore);
    }

    // Safe to call repeatedly; after the first call mCatalogDAO is null and nothing is released
    // again.
    private void unloadDatabase() {
        if (mCatalogDAO != null) {
            mCatalogDAO.release();
            mCatalogDAO = null;
        }
    }

    // Removes only the data directory copy of the catalog. The next loadDatabase copies it again
    // when the source lies in the assets. The auxiliary database is left alone.
    private void discardDatabase() {
        String catalogPath = mCatalog.getDataPathWithName("catalog.sqlite");
        if (BKFileManager.fileExistsAtPath(catalogPath)) {
            BKFileManager.removeItemAtPath(catalogPath);
        }
    }

    private void loadCatalogData() {
        String value;

        value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "default-store");
        if (value != null) {
            mDefaultStore = value;
        }

        value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "default-points");
        if (value != null) {
            mDefaultPoints = value;
        }

        value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "default-layout");
        if (value != null) {
            mDefaultLayout = value;
        }

        value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "uses-database");
        if (value != null && value.equals("yes")) {
            mUsesDatabase = true;
        }
        else {
            mUsesDatabase = false;
        }

        // The previous DAO is released on every reload. When "uses-database" is now anything but
        // "yes", mCatalogDAO stays null and every lookup answers from the in-memory maps alone.
        unloadDatabase();
        if (mUsesDatabase) {
            loadDatabase();
        }

        value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "login-required");
        if (value != null && value.equals("yes")) {
            mLoginRequired = true;
        }
        else {
            mLoginRequired = false;
        }

        value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "adult-only");
        if (value != null && value.equals("yes")) {
            mAdultOnly = true;
        }
        else {
            mAdultOnly = false;
        }

        value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "needs-network");
        if (value != null && value.equals("yes")) {
            mNeedsNetwork = true;
        }
        else {
            mNeedsNetwork = false;
        }

        HashMap safeDictionary;
        HashMap dictionary;
        ArrayList arrayKey;
        ArrayList arrayUnit;

        // SERIES
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "series");
        // Each map is cleared and refilled in separate locked blocks, so a reader on another
        // thread can see it empty or half filled while a reload runs.
        synchronized (mSeries) {
            mSeries.clear();
        }
        if (dictionary != null) {
            updateSeriesWithData(dictionary);
        }

        // ITEMS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "items");
        synchronized (mItems) {
            mItems.clear();
        }
        if (dictionary != null) {
            updateItemsWithData(dictionary);
        }

        // PRODUCTS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "products");
        synchronized (mProducts) {
            mProducts.clear();
        }
        if (dictionary != null) {
            updateProductsWithData(dictionary);
        }

        // MEMBERSHIPS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "memberships");
        synchronized (mMemberships) {
            mMemberships.clear();
        }
        if (dictionary != null) {
            updateMembershipsWithData(dictionary);
        }

        // POINTS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "points");
        synchronized (mPoints) {
            mPoints.clear();
        }
        if (dictionary != null) {
            updatePointsWithData(dictionary);
        }

        // EVENTS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "events");
        synchronized (mEvents) {
            mEvents.clear();
        }
        if (dictionary != null) {
            updateEventsWithData(dictionary);
        }

        // APPS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "apps");
        synchronized (mApps) {
            mApps.clear();
        }
        if (dictionary != null) {
            updateAppsWithData(dictionary);
        }

        // ADS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "ads");
        synchronized (mAds) {
            mAds.clear();
        }
        if (dictionary != null) {
            updateAdsWithData(dictionary);
        }

        // NOTIFICATIONS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "notifications");
        synchronized (mNotifications) {
            mNotifications.clear();
        }
        if (dictionary != null) {
            updateNotificationsWithData(dictionary);
        }

        // SUBVIEWS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "subviews");
        synchronized (mSubviews) {
            mSubviews.clear();
        }
        if (dictionary != null) {
            mSubviews.putAll(dictionary);
        }

        // SUBCATALOGS
        dictionary = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "subcatalogs");
        synchronized (mSubcatalogs) {
            mSubcatalogs.clear();
        }
        if (dictionary != null) {
            synchronized (mSubcatalogs) {
                mSubcatalogs.putAll(dictionary);
            }
        }

        // CATEGORIES
        Object categoriesData = NSDictionary.getObjectForKey(mCatalog.getDataDict(), "categories");
        synchronized (mCategories) {
            mCategories.clear();
        }
        if (categoriesData != null) {
            updateCategoriesWithData(categoriesData);
        }

        // PANES & CATEGORIZED-PANES
        safeDictionary = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(), "panes");
        synchronized (mPanes) {
            mPanes.clear();
        }
        synchronized (mCategorizedPanes) {
            mCategorizedPanes.clear();
        }

        for (String key : (Set<String>)safeDictionary.keySet()) {
            arrayKey = NSDictionary.getArrayForKey(safeDictionary, key);
            // Every entry must be an array: new ArrayList of null throws NullPointerException. The
            // copy means later changes to mPanes lists do not touch the catalog data dictionary.
            arrayUnit = new ArrayList(arrayKey);
            synchronized (mPanes) {
                mPanes.put(key, arrayUnit);
            }
            updateCategoryForPanesOfName(key);
        }

        // BANNERS & CATEGORIZED-BANNERS
        safeDictionary = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(), "banners");
        synchronized (mBanners) {
            mBanners.clear();
        }
        synchronized (mCategorizedBanners) {
            mCategorizedBanners.clear();
        }

        for (String key : (Set<String>)safeDictionary.keySet()) {
            arrayKey = NSDictionary.getArrayForKey(safeDictionary, key);
            arrayUnit = new ArrayList(arrayKey);
            synchronized (mBanners) {
                mBanners.put(key, arrayUnit);
            }
            updateCategoryForBannerOfName(key);
        }

        // SHOWCASES & CATEGORIZED-SHOWCASES
        safeDictionary = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(), "showcases");
        synchronized (mShowcases) {
            mShowcases.clear();
        }
        synchronized (mCategorizedShowcases) {
            mCategorizedShowcases.clear();
        }

        for (String key : (Set<String>)safeDictionary.keySet()) {
            arrayKey = NSDictionary.getArrayForKey(safeDictionary, key);
            arrayUnit = new ArrayList(arrayKey);
            synchronized (mShowcases) {
                mShowcases.put(key, arrayUnit);
            }
            updateCategoryForShowcaseOfName(key);
        }

        // SHOWCASE ('__DEFAULT__' 이름으로 저장)

        arrayKey = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "showcase");
        if (arrayKey != null) {
            arrayUnit = new ArrayList(arrayKey);
            synchronized (mShowcases) {
                mShowcases.put("__DEFAULT__", arrayUnit);
            }
            updateCategoryForShowcaseOfName("__DEFAULT__");
        }

        // COLLECTIONS & CATEGORIZED-COLLECTIONS
        safeDictionary = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(), "collections");
        synchronized (mCollections) {
            mCollections.clear();
        }
        synchronized (mCategorizedCollections) {
            mCategorizedCollections.clear();
        }
        for (String key : (Set<String>)safeDictionary.keySet()) {
            arrayKey = NSDictionary.getArrayForKey(safeDictionary, key);
            arrayUnit = new ArrayList(arrayKey);
            synchronized (mCollections) {
                mCollections.put(key, arrayUnit);
            }
            updateCategoryForCollectionOfName(key);
        }

        // PURCHASES
        safeDictionary = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(), "purchases");
        synchronized (mPurchases) {
            mPurchases.clear();
        }
        for (String key : (Set<String>)safeDictionary.keySet()) {
            dictionary = NSDictionary.getDictionaryForKey(safeDictionary, key);
            // Every entry must be a dictionary, as new HashMap of null throws. The copy is
            // shallow, so nested values are still shared with the catalog data.
            dictionary = new HashMap(dictionary);
            synchronized (mPurchases) {
                mPurchases.put(key, dictionary);
            }
        }

        // PROMOS
        safeDictionary = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(), "promos");
        synchronized (mPromos) {
            mPromos.clear();
        }
        for (String key : (Set<String>)safeDictionary.keySet()) {
            dictionary = NSDictionary.getDictionaryForKey(safeDictionary, key);
            dictionary = new HashMap(dictionary);
            synchronized (mPromos) {
                mPromos.put(key, dictionary);
            }
        }

        // READINGS
        safeDictionary = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(), "readings");
        synchronized (mReadings) {
            mReadings.clear();
        }
        for (String key : (Set<String>)safeDictionary.keySet()) {
            dictionary = NSDictionary.getDictionaryForKey(safeDictionary, key);
            dictionary = new HashMap(dictionary);
            synchronized (mReadings) {
                mReadings.put(key, dictionary);
            }
        }

        // AUXILIARY
        safeDictionary = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(), "auxiliary");
        synchronized (mAuxiliary) {
            mAuxiliary.clear();
        }
        for (String key : (Set<String>)safeDictionary.keySet()) {
            dictionary = NSDictionary.getDictionaryForKey(safeDictionary, key);
            dictionary = new HashMap(dictionary);
            synchronized (mAuxiliary) {
                mAuxiliary.put(key, dictionary);
            }
        }

        // Cleared last, so no display unit built from the previous catalog data is served after
        // the reload.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.clear();
        }
    }

    private void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit) {
        String auxiliaryKey = NSDictionary.getStringForKey(displayUnit.getDataDict(), "auxiliary");
        // An empty or missing "auxiliary" key leaves the unit unchanged. Otherwise the referenced
        // unit's data is appended into this unit's own data dictionary.
        if (auxiliaryKey != null && auxiliaryKey.length() > 0) {
            DisplayUnit auxiliaryUnit = getDisplayUnitForIdentifier(auxiliaryKey);
            if (auxiliaryUnit != null) {
                displayUnit.appendDataDict(auxiliaryUnit.getDataDict());
            }
        }
    }



}
