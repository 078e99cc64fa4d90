/*
 * Holds one store catalog in memory. When the data dictionary's "uses-database" is "yes", it also
 * backs the catalog with a CatalogDAO opened on a SQLite file. loadCatalogData reads the wrapped
 * PapyrusCatalog's dictionary into per-kind maps: models, subviews, categories, panes, banners,
 * showcases, collections, purchases, promos, readings and auxiliary data. It also builds a
 * per-category index for panes, banners, showcases and collections. Most lookups try those maps
 * first under the map's own lock, then fall back to the DAO and merge any referenced auxiliary
 * unit through appendAuxiliaryForDisplayUnit. The reload, update and reset paths lock the
 * PapyrusCatalog, rebuild the maps and drop the resource loader. Script calls arrive through the
 * nested Bridge class.
 */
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
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.NSRange;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.UIImage;
import java.util.Locale;
import java.util.Random;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSObject;

/**
 * Two kinds of lock are used. The PapyrusCatalog instance guards reads of its data dictionary and
 * the whole reload, update, reset and discard sequences. Each HashMap field is used as its own
 * monitor. The resource loader, history and lock flag use this object's monitor. The
 * updateCategoryFor methods hold the categorized map's lock while taking the raw list map's lock.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class StoreCatalog
implements StoreCatalogExport
{
    // Supplies identifier, version, paths and the data dictionary that every in-memory map is
    // built from. Only the constructors assign it, and its monitor is held for the full run of
    // reloadData, updateWithZippedFile, reset and discard.
    private PapyrusCatalog mCatalog;
    // Created lazily by getResourceLoader. resetResourceLoader clears its cache, releases it and
    // sets this back to null, so the next getResourceLoader call builds a new one.
    protected StoreResourceLoader mResourceLoader;
    // Created lazily by getHistory and kept for the lifetime of this object; no method here resets
    // or replaces it.
    protected CatalogHistory mHistory;
    // Non-null only between loadDatabase and unloadDatabase. Every database fallback checks both
    // mUsesDatabase and this field. After unloadData the catalog therefore answers from the
    // in-memory maps alone, even while mUsesDatabase is still true.
    protected CatalogDAO mCatalogDAO;
    // Written by setStoragePath and returned by getStoragePath; nothing else in this class reads
    // it.
    private String mStoragePath;
    // True only when "uses-database" is exactly "yes". loadCatalogData recomputes it on every
    // load, so a later load without the key turns database lookups off and closes the DAO.
    private boolean mUsesDatabase;
    // Guarded by this object's monitor through lock, unlock and isLocked. No other method in this
    // class consults it, so it is a stored marker and does not block reads or writes.
    protected boolean mLocked;
    // This flag and the next two are recomputed on every load from "login-required", "adult-only"
    // and "needs-network". Each is true only for the exact string "yes", and any other value,
    // including a missing key, gives false.
    private boolean mLoginRequired;
    private boolean mAdultOnly;
    private boolean mNeedsNetwork;
    // Starts as the constructor argument and is replaced by "default-store" when the data
    // dictionary has one. It becomes the only store of a non-free product that lists no stores,
    // and it is passed to CatalogDAO when the database is opened.
    private String mDefaultStore;
    // These two and mDefaultStore are replaced only when the data dictionary has the key. A reload
    // that drops the key keeps the previous value, unlike the boolean flags, which fall back to
    // false.
    private String mDefaultPoints;
    private String mDefaultLayout;
    // Written by setNeedsToUpdate and read by needsToUpdate; nothing in this class acts on the
    // value.
    private boolean mNeedsToUpdate;
    // These per-kind model maps are keyed by identifier. loadCatalogData clears and refills them,
    // the set methods merge into an existing entry, and the get-for-identifier methods add models
    // read from the database.
    protected HashMap<String,StoreProduct> mProducts;
    protected HashMap<String,StoreSeries> mSeries;
    protected HashMap<String,StoreItem> mItems;
    protected HashMap<String,StoreMembership> mMemberships;
    protected HashMap<String,StorePoints> mPoints;
    protected HashMap<String,StoreEvent> mEvents;
    protected HashMap<String,StoreApp> mApps;
    protected HashMap<String,StoreAd> mAds;
    protected HashMap<String,StoreNotification> mNotifications;
    // Maps subview identifier to its raw definition dictionary. getDisplayUnitsForAllSubViews asks
    // the database only when this map is completely empty.
    protected HashMap<String,Object> mSubviews;
    // Maps subcatalog identifier to its raw definition dictionary, refilled from "subcatalogs" on
    // each load. setDisplayUnitForSubcatalog and removeDisplayUnitForSubcatalog never change it.
    protected HashMap<String,Object> mSubcatalogs;
    /** 카테고리 리스트를 가지고 있는 컬렉션 */
    protected HashMap<String,Object> mCategories;
    /** 화면 리스트를 가지고 있는 컬렉션 */
    protected HashMap<String,Object> mPanes;
    /** 카테고리 기준 화면 리스트 컬렉션 */
    protected HashMap<String,Object> mCategorizedPanes;
    /** 배너 컬렉션 */
    protected HashMap<String,Object> mBanners;
    // Maps banner name to a map from category identifier to a list. Those lists hold the same
    // dictionary objects as the matching mBanners list, so a change made through one list is
    // visible through the other.
    protected HashMap<String,Object> mCategorizedBanners;
    // ** Showcase
    protected HashMap<String,Object> mShowcases;
    // Category index for mShowcases, filled by updateCategoryForShowcaseOfName with the same
    // shared dictionaries as the raw lists.
    protected HashMap<String,Object> mCategorizedShowcases;
    // Maps collection name to a list of raw unit dictionaries; mCategorizedCollections is the
    // per-category index over those same dictionaries.
    protected HashMap<String,Object> mCollections;
    protected HashMap<String,Object> mCategorizedCollections;
    // Two-level map: kind ("series", "items", "memberships" or "points" in the purchase lookups),
    // then identifier, then purchase dictionary. mPromos and mReadings have the same shape and the
    // same kind keys.
    protected HashMap<String,Object> mPurchases;
    protected HashMap<String,Object> mPromos;
    protected HashMap<String,Object> mReadings;
    // Maps kind ("products", "series" or "items" in the getDataDictForAuxiliary methods) to a map
    // from identifier to an auxiliary dictionary.
    protected HashMap<String,Object> mAuxiliary;
    /** 디스플레이 유닛 캐시 */
    protected HashMap<String,Object> mDisplayUnitCache;

    // Creates a PapyrusCatalog from the identifier alone. The next constructor passes explicit
    // resource, data and asset paths to it instead.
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

    // Every map must exist before loadCatalogData runs, because it clears and refills each of them
    // and may open the database. defaultStore is used only until the data dictionary supplies
    // "default-store".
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
        // Loading happens inside the constructor. A new StoreCatalog therefore already has every
        // map filled, and it has an open CatalogDAO when "uses-database" is "yes".
        loadCatalogData();
    }

    // Builds the loader on first use under this object's monitor. After resetResourceLoader, the
    // next call builds a fresh loader bound to this catalog.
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

    // Lazily creates the history bound to this catalog, under the same monitor as the resource
    // loader.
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
    // These delegating getters lock mCatalog. That keeps their reads outside reloadData,
    // updateWithZippedFile, reset and discard, which hold the same lock for their whole sequence.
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
            // When "track-code" is absent, the catalog identifier itself is returned as the track
            // code.
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "track-code", mCatalog.getIdentifier());
        }
    }
    // Tries NSDictionary.getValuesForKey first and reads "related-catalogs" as a plain array only
    // when that gives null. The result is null when neither form is present.
    public ArrayList<String> getRelatedCatalogs() {
        synchronized(mCatalog) {
            ArrayList<String> catalogs = NSDictionary.getValuesForKey(mCatalog.getDataDict(), "related-catalogs");
            if (catalogs == null) {
                catalogs = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "related-catalogs");
            }
            return catalogs;
        }
    }
    // Same two-step read as getRelatedCatalogs, applied to the "orientations" key.
    public ArrayList<String> getOrientations() {
        synchronized(mCatalog) {
            ArrayList<String> orientations = NSDictionary.getValuesForKey(mCatalog.getDataDict(), "orientations");
            if (orientations == null) {
                orientations = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "orientations");
            }
            return orientations;
        }
    }
    // Returns the raw string or null. No version parsing or comparison happens in this class;
    // getRecentAppVersion and getPrivacyVersion work the same way.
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

    // Read without locking; the values change only inside loadCatalogData.
    public boolean usesDatabase()        { return mUsesDatabase; }
    public boolean isLoginRequired()     { return mLoginRequired; }
    public boolean adultOnly()           { return mAdultOnly; }
    public boolean needsNetwork()        { return mNeedsNetwork; }
    public String  getDefaultStore()     { return mDefaultStore; }
    public String  getDefaultPoints()    { return mDefaultPoints; }
    public String  getDefaultLayout()    { return mDefaultLayout; }

    // "bgm" holds a file name, which the PapyrusCatalog resolves inside its "Audios" directory. A
    // missing key gives null without asking the catalog.
    public Uri getBgmURL() {
        synchronized(mCatalog) {
            String bgmName = NSDictionary.getStringForKey(mCatalog.getDataDict(), "bgm");
            if (bgmName != null) {
                return mCatalog.getResourceURLWithName(bgmName, "Audios");
            }
            return null;
        }
    }

    // Builds a new list under the map's lock, so the caller can iterate it while the map changes.
    // The model objects themselves are shared with the map. The other list getters below work the
    // same way.
    public ArrayList<StoreProduct> getProductList() {
        synchronized(mProducts) {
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

    // Stores milliseconds since the epoch in the "StoreCatalog" preferences, under a key built
    // from the catalog identifier; for example, "books" gives
    // "StoreCatalog:books:LastUpdatedDate". apply() queues the write instead of blocking.
    public void setLastUpdatedDate(Date date) {
        synchronized(mCatalog) {
            SharedPreferences preferences = BaseKit.getSharedPreferences("StoreCatalog");
            String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, date.getTime());
            editor.apply();
        }
    }

    // A catalog that never stored a date gets time 0, the epoch, which compares as earlier than
    // any real update date.
    public Date getLastUpdatedDate() {
        synchronized(mCatalog) {
            SharedPreferences preferences = BaseKit.getSharedPreferences("StoreCatalog");
            String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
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

    // Joins identifier and version with a colon; for example, "books" and "2.1" give "books:2.1".
    // A new catalog version therefore yields a new key.
    public String getUniqueKey() {
        synchronized(mCatalog) {
            return String.format("%s:%s", mCatalog.getIdentifier(), mCatalog.getVersion());
        }
    }

    // The order matters. The PapyrusCatalog reloads its data first. The data-path copy of
    // catalog.sqlite is then deleted, so loadCatalogData's database step does not reuse the old
    // copy. The maps are rebuilt from the fresh dictionary, and the resource loader is dropped
    // last.
    public void reloadData() {
        synchronized(mCatalog) {
            mCatalog.reloadData();
            discardDatabase();
            loadCatalogData();
            resetResourceLoader();
        }
    }

    // Releases the DAO and the resource loader but keeps every in-memory map and mUsesDatabase.
    // Later lookups answer from memory only until the next load.
    public void unloadData() {
        synchronized(mCatalog) {
            unloadDatabase();
            resetResourceLoader();
        }
    }

    // The DAO is released before the zip is applied, and the data-path database copy is deleted
    // after it. The loadCatalogData that follows therefore opens a database from the updated files
    // and rebuilds every map.
    public void updateWithZippedFile(String tempFilename) {
        synchronized(mCatalog) {
            unloadDatabase();
            mCatalog.updateWithZippedFile(tempFilename);
            discardDatabase();
            loadCatalogData();
            resetResourceLoader();
        }
    }

    // Clears the loader's cache before releasing it, then drops the reference. A null loader only
    // has the reference set to null again.
    public void resetResourceLoader() {
        synchronized (this) {
            if (mResourceLoader != null) {
                mResourceLoader.clearCache();
                mResourceLoader.release();
            }
            mResourceLoader = null;
        }
    }

    // Like reloadData, except that the PapyrusCatalog first discards its own data and then reloads
    // it.
    public void reset() {
        synchronized(mCatalog) {
            mCatalog.discard();
            mCatalog.reloadData();
            discardDatabase();
            loadCatalogData();
            resetResourceLoader();
        }
    }

    // Discards the PapyrusCatalog's data, deletes the data-path database copy and drops the
    // resource loader. Unlike reset, it neither rebuilds the in-memory maps nor reopens the DAO.
    public void discard() {
        synchronized(mCatalog) {
            mCatalog.discard();
            discardDatabase();
            resetResourceLoader();
        }
    }

    // Unlike clearCaches, this creates the loader when none exists, so discardCaches always runs.
    public void discardCache() {
        synchronized (this) {
            StoreResourceLoader loader = mResourceLoader;
            if (loader == null) {
                loader = getResourceLoader();
            }
            loader.discardCaches();
        }
    }

    // Only an existing loader is touched; if none has been created yet, there is nothing to clear.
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

    // Wraps the "autorun" dictionary in a DisplayUnit with the fixed identifier "__AUTORUN__",
    // type "catalog" and the catalog identifier as owner. A new unit is built on every call, and
    // no auxiliary data is merged into it.
    public DisplayUnit getAutorun() {
        synchronized(mCatalog) {
            HashMap<String,Object> dataDict = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "autorun");
            if (dataDict != null) {
                return new DisplayUnit("__AUTORUN__", "catalog", mCatalog.getIdentifier(), dataDict);
            }
            return null;
        }
    }

    // Only the exact string "yes" counts; "YES", "true" and a missing key all give false.
    // isBlindMode below applies the same rule to "blind-mode".
    public boolean hasNewNotices() {
        synchronized(mCatalog) {
            String flag = NSDictionary.getStringForKey(mCatalog.getDataDict(), "has-new-notices");
            if (flag != null && flag.equals("yes")) {
                return true;
            }
            return false;
        }
    }

    public boolean isBlindMode() {
        synchronized(mCatalog) {
            String flag = NSDictionary.getStringForKey(mCatalog.getDataDict(), "blind-mode");
            if (flag != null && flag.equals("yes")) {
                return true;
            }
            return false;
        }
    }

    // Merges products into mProducts, one per key of data. A product with an existing identifier
    // is replaced by a new StoreProduct object rather than updated in place, and identifiers not
    // present in data stay as they were.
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

    // Same merge rule as updateProductsWithData: a new StoreSeries replaces any entry with the
    // same identifier, and all other entries stay. The title is read here and the whole dictionary
    // is passed along with it.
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

    // Items carry their "series" array into the StoreItem constructor as well as the title.
    // Otherwise they are stored exactly like series, replacing same-identifier entries.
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

    // Memberships, points, events, apps, ads and notifications below follow the series pattern.
    // Each takes the title plus the full dictionary and is stored by identifier, replacing any
    // entry with the same key.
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

    // A list is stored under "__DEFAULT__", the scheme read by the parameterless category getters.
    // A map stores each scheme under its own key; for example, {"kids": [...], "teen": [...]} adds
    // two schemes and leaves others untouched. Any other type, including null, changes nothing.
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

    // Removes each pane's identifier from the display-unit cache, then empties the list in place.
    // The empty list stays under the name, so getNumberOfDisplayUnitsInPanesOfName keeps answering
    // 0 from memory instead of asking the database. The categorized index for the name is emptied
    // in the same way.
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
        // Taken only after the mPanes lock is released, so this method never holds both locks at
        // once.
        synchronized (mCategorizedPanes) {
            HashMap<String,Object> categorizedPanes = (HashMap<String,Object>)mCategorizedPanes.get(name);
            if (categorizedPanes != null) {
                categorizedPanes.clear();
            }
        }
    }

    // Appends without checking for duplicate identifiers, and leaves the categorized index
    // unchanged. scriptUpdateForKey calls updateCategoryForPanesOfName right after this, so that
    // the new panes' "categories" are indexed.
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
    // Finds the first pane whose "id" equals the "id" in data and passes it with data to
    // NSDictionary.setDictionary. The pane object stays the same, so categorized lists that hold
    // it see the result. No match, or no list under the name, changes nothing.
    public void updateDataDictForPanesOfName(String name, HashMap<String,Object> data) {
        synchronized(mPanes) {
            ArrayList<Object> panes = (ArrayList<Object>) mPanes.get(name);
            String paneID = NSDictionary.getStringForKey(data, "id");
            for (Object pane : NSArray.safeArray(panes)) {
                HashMap<String,Object> paneData = (HashMap<String,Object>) pane;
                if (NSString.isEqualToString(paneID, NSDictionary.getStringForKey(paneData, "id"))) {
                    NSDictionary.setDictionary(paneData, data);
                    break;
                }
            }
        }
    }

    // Adds each pane of the name to the list of every category in its "categories" array, then
    // removes that key from the pane. For example, {"id": "p1", "categories": ["a", "b"]} is added
    // to lists "a" and "b". Running this again appends only panes that still carry "categories",
    // because the index is extended and never rebuilt.
    public void updateCategoryForPanesOfName(String name) {
        synchronized (mCategorizedPanes) {
            HashMap<String,Object> categorizedPanes = (HashMap<String,Object>)mCategorizedPanes.get(name);
            if (categorizedPanes == null) {
                categorizedPanes = new HashMap<>();
                mCategorizedPanes.put(name, categorizedPanes);
            }

            // mCategorizedPanes is already held when mPanes is taken; the banner, showcase and
            // collection versions nest their two locks in the same order.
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
                    // Removing the key changes the shared dictionary. After loadCatalogData, that
                    // dictionary is the same object that sits in the PapyrusCatalog's data
                    // dictionary.
                    paneData.remove("categories");
                }
            }
        }
    }

    // Clears one category's list in place after removing its panes from the display-unit cache.
    // Other categories and the raw mPanes list keep the same panes.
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



    // Appends straight into one category list, creating the name's map and the list when missing.
    // The raw mPanes list is not changed, so these panes are reachable only through the
    // categorized getters.
    public void updateCategorizedPanesOfNameWithData(String name, String category, ArrayList<Object> data) {
        synchronized (mCategorizedPanes) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedPanes.get(name);
            if (obj == null) {
                obj = new HashMap<String, Object>();
                mCategorizedPanes.put(name, obj);
            }

            ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
            if (list == null) {
                list = new ArrayList<Object>();
                obj.put(category, list);
            }
            list.addAll(data);
        }
    }

    // Banner version of resetPanesOfName. Cached units are dropped, the list is emptied but kept
    // under the name, and the banner's category index is cleared.
    public void resetBannerOfName(String name) {
        synchronized (mBanners) {
            ArrayList<Object> list = (ArrayList<Object>) mBanners.get(name);
            if (list != null) {
                synchronized(mDisplayUnitCache) {
                    for (Object obj : list) {
                        String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) obj, "id");
                        mDisplayUnitCache.remove(identifier);
                    }
                }
                list.clear();
            }
        }
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    // Appends to the named banner list. Category lookups see the new banners only after
    // updateCategoryForBannerOfName runs.
    public void updateBannerOfNameWithData(String name, ArrayList<Object> data) {
        synchronized (mBanners) {
            ArrayList<Object> list = (ArrayList<Object>) mBanners.get(name);
            if (list == null) {
                list = new ArrayList<Object>();
                mBanners.put(name, list);
            }
            list.addAll(data);
        }
    }

    // Same first-match replacement by "id" as updateDataDictForPanesOfName; a missing list or no
    // match changes nothing.
    public void updateDataDictForBannerOfName(String name, HashMap<String, Object> dataDict) {
        synchronized (mBanners) {
            ArrayList<Object> list = (ArrayList<Object>) mBanners.get(name);
            String identifier = NSDictionary.getStringForKey(dataDict, "id");

            for (Object obj : NSArray.safeArray(list)) {
                HashMap<String,Object> hashMap = (HashMap<String, Object>) obj;
                String id = NSDictionary.getStringForKey(hashMap, "id");
                if (NSString.isEqualToString(identifier, id)) {
                    NSDictionary.setDictionary(hashMap,dataDict);
                    break;
                }
            }
        }
    }

    // Indexes banners by their "categories" arrays and then removes that key from each banner,
    // exactly as updateCategoryForPanesOfName does for panes.
    public void updateCategoryForBannerOfName(String name) {
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> catBannerGroup = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (catBannerGroup == null) {
                catBannerGroup = new HashMap<String, Object>();
                mCategorizedBanners.put(name, catBannerGroup);
            }

            synchronized (mBanners) {
                ArrayList<Object> bannerData = (ArrayList<Object>) mBanners.get(name);
                bannerData = NSArray.safeArray(bannerData);

                for (Object obj : bannerData) {
                    HashMap<String,Object> banner = (HashMap<String, Object>) obj;

                    for (Object categoriesObj : NSDictionary.getSafeArrayForKey(banner, "categories")) {
                        String categoryId = (String) categoriesObj;
                        ArrayList<Object> bannerList = (ArrayList<Object>) catBannerGroup.get(categoryId);
                        if (bannerList == null) {
                            bannerList = new ArrayList<Object>();
                            catBannerGroup.put(categoryId, bannerList);
                        }
                        bannerList.add(banner);
                    }
                    banner.remove("categories");
                }
            }
        }
    }

    // Clears one category of one banner name, after removing those banners' identifiers from the
    // display-unit cache.
    public void resetCategorizedBannerOfName(String name, String category) {
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (obj != null) {
                ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
                if (list != null) {
                    synchronized(mDisplayUnitCache) {
                        for (Object object : list) {
                            String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                            mDisplayUnitCache.remove(identifier);
                        }
                    }
                    list.clear();
                }
            }
        }
    }

    // Appends to one category of one banner name and creates the containers when missing; mBanners
    // is not touched.
    public void updateCategorizedBannerOfNameWithData(String name, String category, ArrayList<Object> data) {
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (obj == null) {
                obj = new HashMap<String, Object>();
                mCategorizedBanners.put(name, obj);
            }

            ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
            if (list == null) {
                list = new ArrayList<Object>();
                obj.put(category, list);
            }
            list.addAll(data);
        }
    }

    // Showcase version of resetPanesOfName. An emptied list keeps the showcase name answering from
    // memory with zero units.
    public void resetShowcaseOfName(String name) {
        synchronized (mShowcases) {
            ArrayList<Object> list = (ArrayList<Object>) mShowcases.get(name);
            if (list != null) {
                synchronized(mDisplayUnitCache) {
                    for (Object object : list) {
                        String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                        mDisplayUnitCache.remove(identifier);
                    }
                }
                list.clear();
            }
        }
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    // Appends to the named showcase list. updateCategoryForShowcaseOfName must run afterwards for
    // the new units to appear in category lookups.
    public void updateShowcaseOfNameWithData(String name, ArrayList<Object> data) {
        synchronized (mShowcases) {
            ArrayList<Object> list = (ArrayList<Object>) mShowcases.get(name);
            if (list == null) {
                list = new ArrayList<Object>();
                mShowcases.put(name, list);
            }
            list.addAll(data);
        }
    }

    // Passes the first showcase unit whose "id" matches to NSDictionary.setDictionary together
    // with dataDict; no match does nothing.
    public void updateDataDictForShowcaseOfName(String name, HashMap<String, Object> dataDict) {
        synchronized (mShowcases) {
            ArrayList<Object> list = (ArrayList<Object>) mShowcases.get(name);
            String identifier = NSDictionary.getStringForKey(dataDict, "id");

            for (Object obj : NSArray.safeArray(list)) {
                HashMap<String,Object> hashMap = (HashMap<String, Object>) obj;
                String id = NSDictionary.getStringForKey(hashMap, "id");
                if (NSString.isEqualToString(identifier, id)) {
                    NSDictionary.setDictionary(hashMap,dataDict);
                    break;
                }
            }
        }
    }

    // Indexes showcase units by their "categories" arrays and strips that key, like the pane
    // version. The loop also runs over the "__DEFAULT__" showcase that loadCatalogData creates.
    public void updateCategoryForShowcaseOfName(String name) {
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> catShowcaseGroup = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (catShowcaseGroup == null) {
                catShowcaseGroup = new HashMap<String, Object>();
                mCategorizedShowcases.put(name, catShowcaseGroup);
            }

            synchronized (mShowcases) {
                ArrayList<Object> showcaseData = (ArrayList<Object>) mShowcases.get(name);
                showcaseData = NSArray.safeArray(showcaseData);

                for (Object obj : showcaseData) {
                    HashMap<String,Object> showcase = (HashMap<String, Object>) obj;

                    for (Object categoriesObj : NSDictionary.getSafeArrayForKey(showcase, "categories")) {
                        String categoryId = (String) categoriesObj;
                        ArrayList<Object> showcaseList = (ArrayList<Object>) catShowcaseGroup.get(categoryId);
                        if (showcaseList == null) {
                            showcaseList = new ArrayList<Object>();
                            catShowcaseGroup.put(categoryId, showcaseList);
                        }
                        showcaseList.add(showcase);
                    }
                    showcase.remove("categories");
                }
            }
        }
    }

    // Clears one showcase category's list in place after dropping its units from the display-unit
    // cache.
    public void resetCategorizedShowcaseOfName(String name, String category) {
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (obj != null) {
                ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
                if (list != null) {
                    synchronized(mDisplayUnitCache) {
                        for (Object object : list) {
                            String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                            mDisplayUnitCache.remove(identifier);
                        }
                    }
                    list.clear();
                }
            }
        }
    }

    // Appends to one showcase category list without touching the raw showcase list.
    public void updateCategorizedShowcaseOfNameWithData(String name, String category, ArrayList<Object> data) {
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (obj == null) {
                obj = new HashMap<String, Object>();
                mCategorizedShowcases.put(name, obj);
            }

            ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
            if (list == null) {
                list = new ArrayList<Object>();
                obj.put(category, list);
            }
            list.addAll(data);
        }
    }

    // Collection version of resetPanesOfName: cached units are dropped, the list is emptied but
    // kept, and the category index is cleared.
    public void resetCollectionOfName(String name) {
        synchronized (mCollections) {
            ArrayList<Object> list = (ArrayList<Object>) mCollections.get(name);
            if (list != null) {
                synchronized(mDisplayUnitCache) {
                    for (Object object : list) {
                        String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                        mDisplayUnitCache.remove(identifier);
                    }
                }
                list.clear();
            }
        }
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    // Appends to the named collection list; updateCategoryForCollectionOfName indexes the
    // additions.
    public void updateCollectionOfNameWithData(String name, ArrayList<Object> data) {
        synchronized (mCollections) {
            ArrayList<Object> list = (ArrayList<Object>) mCollections.get(name);
            if (list == null) {
                list = new ArrayList<Object>();
                mCollections.put(name, list);
            }
            list.addAll(data);
        }
    }

    // First-match replacement by "id" within one collection.
    public void updateDataDictForCollectionOfName(String name, HashMap<String, Object> dataDict) {
        synchronized (mCollections) {
            ArrayList<Object> list = (ArrayList<Object>) mCollections.get(name);
            String identifier = NSDictionary.getStringForKey(dataDict, "id");

            for (Object obj : NSArray.safeArray(list)) {
                HashMap<String,Object> hashMap = (HashMap<String, Object>) obj;
                String id = NSDictionary.getStringForKey(hashMap, "id");
                if (NSString.isEqualToString(identifier, id)) {
                    NSDictionary.setDictionary(hashMap,dataDict);
                    break;
                }
            }
        }
    }

    // Builds the collection category index from each unit's "categories" array and strips the key,
    // in the same nested lock order as the pane version.
    public void updateCategoryForCollectionOfName(String name) {
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> catCollectionGroup = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (catCollectionGroup == null) {
                catCollectionGroup = new HashMap<String, Object>();
                mCategorizedCollections.put(name, catCollectionGroup);
            }

            synchronized (mCollections) {
                ArrayList<Object> collectionData = (ArrayList<Object>) mCollections.get(name);
                collectionData = NSArray.safeArray(collectionData);

                for (Object obj : collectionData) {
                    HashMap<String,Object> collection = (HashMap<String, Object>) obj;

                    for (Object categoriesObj : NSDictionary.getSafeArrayForKey(collection, "categories")) {
                        String categoryId = (String) categoriesObj;
                        ArrayList<Object> collectionList = (ArrayList<Object>) catCollectionGroup.get(categoryId);
                        if (collectionList == null) {
                            collectionList = new ArrayList<Object>();
                            catCollectionGroup.put(categoryId, collectionList);
                        }
                        collectionList.add(collection);
                    }
                    collection.remove("categories");
                }
            }
        }
    }

    // Clears one collection category after uncaching its units.
    public void resetCategorizedCollectionOfName(String name, String category) {
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (obj != null) {
                ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
                if (list != null) {
                    synchronized(mDisplayUnitCache) {
                        for (Object object : list) {
                            String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                            mDisplayUnitCache.remove(identifier);
                        }
                    }
                    list.clear();
                }
            }
        }
    }

    // Appends to one collection category list, creating the containers when needed.
    public void updateCategorizedCollectionOfNameWithData(String name, String category, ArrayList<Object> data) {
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (obj == null) {
                obj = new HashMap<String, Object>();
                mCategorizedCollections.put(name, obj);
            }

            ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
            if (list == null) {
                list = new ArrayList<Object>();
                obj.put(category, list);
            }
            list.addAll(data);
        }
    }

    // Empties the map for one purchase kind but keeps it, so updatePurchasesForTypeWithData can
    // refill it later. A kind that was never loaded stays absent.
    public void resetPurchasesForType(String type) {
        synchronized (mPurchases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPurchases.get(type);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    // Merges data only into a kind map that already exists. A kind that was not under "purchases"
    // at load time is ignored, because no map is created for it here.
    public void updatePurchasesForTypeWithData(String type, HashMap<String,Object> data) {
        synchronized (mPurchases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPurchases.get(type);
            if (obj != null) {
                obj.putAll(data);
            }
        }
    }
    // Same rules as the purchase versions, applied to mPromos.
    public void resetPromosForType(String type) {
        synchronized (mPromos) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPromos.get(type);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    // Merges only into a promo kind that was loaded; an unknown kind is ignored.
    public void updatePromosForTypeWithData(String type, HashMap<String,Object> data) {
        synchronized (mPromos) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPromos.get(type);
            if (obj != null) {
                obj.putAll(data);
            }
        }
    }

    public void resetReadingsForType(String type) {
        synchronized (mPurchases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPurchases.get(type);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    public void updateReadingsForTypeWithData(String type, HashMap<String,Object> data) {
        synchronized (mPurchases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPurchases.get(type);
            if (obj != null) {
                obj.putAll(data);
            }
        }
    }

    // Empties the auxiliary map for one kind, such as "products", and keeps it in place.
    public void resetAuxiliaryForType(String type) {
        synchronized (mAuxiliary) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mAuxiliary.get(type);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    // Merges only into an auxiliary kind that already exists. Later getDataDictForAuxiliary calls
    // see the new entries at once.
    public void updateAuxiliaryForTypeWithData(String type, HashMap<String,Object> data) {
        synchronized (mAuxiliary) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mAuxiliary.get(type);
            if (obj != null) {
                obj.putAll(data);
            }
        }
    }

    // Only sets a flag under this object's monitor. Catalog reads and writes do not check it.
    public void lock() {
        synchronized (this) {
            mLocked = true;
        }
    }

    public void unlock() {
        synchronized (this) {
            mLocked = false;
        }
    }

    public boolean isLocked() {
        synchronized (this) {
            return mLocked;
        }
    }

    // Memory wins whenever at least one subview is loaded; the database is asked only when
    // mSubviews is empty. Units come in HashMap order, each typed "subview" with owner "catalog",
    // and each has its auxiliary data merged.
    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        synchronized (mSubviews) {
            if (mSubviews.size() > 0) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

                Iterator it = mSubviews.keySet().iterator();
                while (it.hasNext()) {
                    String identifier = (String) it.next();
                    HashMap<String,Object> dataDict = (HashMap<String,Object>) mSubviews.get(identifier);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }
        // Reached only with an empty mSubviews. A null DAO result falls through to the final null.
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsForAllSubViews();
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }
        return null;
    }

    // Returns the identifier of the first subview whose "type" equals type, in HashMap order. With
    // two subviews of one type, either one may be returned.
    public String getSubViewForType(String type) {
        synchronized(mSubviews) {
            Iterator it = mSubviews.keySet().iterator();
            while (it.hasNext()) {
                String identifier = (String) it.next();
                String _type = NSDictionary.getStringForKey(NSDictionary.getDictionaryForKey(mSubviews, identifier), "type");
                if (_type != null && _type.equals(type))
                    return identifier;
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                String subView = mCatalogDAO.getSubViewForType(type);
                if (subView != null)
                    return subView;
            }
        }
        return null;
    }

    // The in-memory definition takes priority over the database, and a new DisplayUnit is built on
    // each call.
    public DisplayUnit getDisplayUnitForSubView(String identifier) {
        synchronized(mSubviews) {
            HashMap<String,Object> dataDict = NSDictionary.getDictionaryForKey(mSubviews,identifier);
            if (dataDict != null) {
                DisplayUnit displayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForSubView(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    // Writes only to the database; mSubcatalogs is not changed. An in-memory definition with the
    // same identifier therefore still wins in getDisplayUnitForSubcatalog.
    public void setDisplayUnitForSubcatalog(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                mCatalogDAO.setDisplayUnitForSubcatalog(displayUnit, identifier);
            }
        }

        /*
         * Clear the cached element so as to make the next getDisplayUnitForSubcatalog call
         * return a most up-to-date version.
         */
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    // Checks mSubcatalogs first, then the database. The unit has type "subcatalog", owner
    // "catalog" and its auxiliary data merged.
    public DisplayUnit getDisplayUnitForSubcatalog(String identifier) {
        synchronized(mSubcatalogs) {
            HashMap<String,Object> dataDict = NSDictionary.getDictionaryForKey(mSubcatalogs, identifier);
            if (dataDict != null) {
                DisplayUnit displayUnit = new DisplayUnit(identifier, "subcatalog", "catalog", dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForSubcatalog(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    // Removes from the database and the display-unit cache only. A definition loaded from the data
    // dictionary stays in mSubcatalogs.
    public void removeDisplayUnitForSubcatalog(String identifier) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                mCatalogDAO.removeDisplayUnitForSubcatalog(identifier);
            }
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(identifier);
        }
    }

    // "__DEFAULT__" is where updateCategoriesWithData puts a category list that was given without
    // schemes.
    public int getNumberOfCategories() {
        return getNumberOfCategoriesInSubcatalog("__DEFAULT__");
    }

    public DisplayUnit getCategoryAtIndex(int index) {
        return getCategoryAtIndexInSubcatalog(index,"__DEFAULT__");
    }

    public DisplayUnit getCategoryForIdentifier(String identifier) {
        return getCategoryForIdentifierInSubcatalog(identifier,"__DEFAULT__");
    }

    // A loaded scheme answers from memory, including 0 for an empty list. Otherwise a non-negative
    // database count is used, and anything else becomes 0.
    public int getNumberOfCategoriesInSubcatalog(String identifier) {
        synchronized (mCategories) {
            ArrayList<Object> categories = (ArrayList<Object>) mCategories.get(identifier);
            if (categories != null) {
                return categories.size();
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                int number = mCatalogDAO.getNumberOfCategoriesInSubcatalog(identifier);
                if (number >= 0)
                    return number;
            }
        }
        return 0;
    }

    // The in-memory unit is typed "category" and owned by the subcatalog identifier. An index past
    // the end of a loaded list does not return null directly but falls through to the database.
    public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String identifier) {
        synchronized(mCategories) {
            ArrayList<Object> categories = (ArrayList<Object>)mCategories.get(identifier);
            if (categories != null && index < categories.size()) {
                HashMap<String,Object> dataDict = (HashMap<String,Object>)categories.get(index);
                String displayIdentifier = NSDictionary.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(displayIdentifier, "category", identifier, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getCategoryAtIndexInSubcatalog(index, identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

/**
 * 스토어 카탈로그를 관리한다. 
 * @see StoreCatalogExport
 * @see net.jalsavo.papyrus.store.CatalogDAO
 */

    
    private static final String DISPLAY_UNIT_CATEGORY = "category";
    // These are the type strings stored in DisplayUnits built below. Other methods write the same
    // values as literals, and removeCachedDisplayUnitsOfType matches cache entries by them.
    private static final String DISPLAY_UNIT_BANNER = "banner";
    private static final String DISPLAY_UNIT_PANES = "panes";

    /**
     * 카테고리 상세정보 조회한다. 
     * @param categoryIdentifier 조회할 카테고리 ID
     * @param subcatalogName 조회할 카테고리가 속한 서브 카탈로그 이름
     * @return 조회된 카테고리 DisplayUnit 아이템
     */
    public DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryIdentifier, String subcatalogName)
    {
    	// 캐시가 존재할경우 조회를 시도한다.
        synchronized (mCategories) {
            // subcatalogName 에 해당하는 카테고리 리스트를 가져온다.
        	ArrayList<?> categories = (ArrayList<?>)mCategories.get(subcatalogName);

            // Linear scan in list order; the first entry whose "id" equals categoryIdentifier
            // wins. categoryIdentifier must not be null, because equals is called on it.
            if (categories != null) {
                for (Object category : categories) {
                    HashMap catalogElement = (HashMap)category;
                    
                    //캐시된 카테고리를 가져온다.
                    String identifier = NSDictionary.getStringForKey(catalogElement, "id");
                    // 인자값으로 넘어온 categoryIdentifier 와 동일한게 있는지 체크한다.
                    if (categoryIdentifier.equals(identifier)) {
                    	//동일한게 있다면 해당 카테고리를 DisplayUnit 등록
                        DisplayUnit displayUnit = new DisplayUnit(categoryIdentifier, DISPLAY_UNIT_CATEGORY, subcatalogName, catalogElement);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        
                        return displayUnit;
                    }
                }	
            }
        }
    	
    	// 캐시에서 매칭되는 것이 없으면 DB 를 조회한다.
    	
        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
        	return null;
        }
        
        // DB 로부터 categoryIdentifier 을 만족하는 DisplayUnit 객체를 구함
        DisplayUnit displayUnit = mCatalogDAO.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogName);
        if (displayUnit == null)
        {
            return null;
        }
        
        // The DAO result goes through the same auxiliary merge as a unit found in memory.
        appendAuxiliaryForDisplayUnit(displayUnit);
        
        return displayUnit;
    }
    
    /**
     * 인자값으로 넘어온 카테고리(DisplayUnit model) 정보를 가진 서브카탈로그 이름을 가져온다.
     *
     * @param category 조회할 카테고리
     * @return 조회한 서브카탈로그 이름 
     */
    public String getSubcatalogContainsCategory(DisplayUnit category) {
    	// 캐시가 존재할경우 조회를 시도한다.
        synchronized (mCategories) {
            // Scans every scheme in HashMap order and returns the first key whose list holds an
            // entry with the category's identifier. An identifier that appears in two schemes may
            // give either key.
            for (String key : mCategories.keySet()) {
                // category 들을 담고 있는 ArrayList
                ArrayList<?> categories = (ArrayList<?>)mCategories.get(key);
                // Each scheme value is read as a list, which is the form updateCategoriesWithData
                // stores.
                for (Object obj : categories) {
                    HashMap catalogElement = (HashMap)obj;                    
                    
                    String identifier = NSDictionary.getStringForKey(catalogElement, "id");
                    if (category.getIdentifier().equals(identifier)) {
                    	//동일한게 있다면 key 를 반환
                        return key;
                    }
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
        	return null;        
        }
        
        // DB 에 존재여부 조회하여 리턴
        String subcatalogName = mCatalogDAO.getSubcatalogContainsCategory(category);
        // A DAO lookup that finds nothing returns null here as well.
        if (subcatalogName != null)
        {
            return subcatalogName;
        }
        
        return null;
    }
    
    // A loaded pane name answers from memory, even when the answer is 0. The database count is
    // used only for names that are not in mPanes.
    public int getNumberOfDisplayUnitsInPanesOfName(String paneName) {        
        synchronized (mPanes) {
            ArrayList<?> panes = (ArrayList<?>)mPanes.get(paneName);

            if (panes != null) {
                return panes.size();
            }
        }
        
        if (mUsesDatabase == false)
        {
            return 0;
        }
        
        if (mCatalogDAO == null) {
            return 0;
        }
        
        int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfName(paneName);
        // 2147483646 은 DB 조회 결과가 없음을 뜻한다.
        if (count == BaseKit.NotFound)
        {
            return 0;
        }
        
        return count;
    }

    // The in-memory unit is typed "panes" and owned by paneName. An index beyond a loaded list
    // falls through to the database rather than returning null at once.
    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String paneName) {
        
        synchronized (mPanes) {
            ArrayList<?> panes = (ArrayList<?>)mPanes.get(paneName);

            if (panes != null && index < panes.size()) {
                HashMap panesElement = (HashMap)panes.get(index);

                String identifier = NSDictionary.getStringForKey(panesElement, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, panesElement);
                appendAuxiliaryForDisplayUnit(displayUnit);
            
                return displayUnit;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null) {
            return null;
        }
        
        DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfName(index, paneName);
        if (displayUnit != null)
        {
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        
        return null;
    }

    // Clamps the range to the list. With 5 panes and a range of location 3, length 10, the end is
    // min(13, 5) = 5, so units 3 and 4 are returned. A location at or past the end goes to the
    // database instead.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(NSRange range, String paneName) {
        synchronized (mPanes) {
            ArrayList<?> panes = (ArrayList<?>)mPanes.get(paneName);

            if (panes != null && range.location < panes.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                
                // location and length are longs and are narrowed to int before the clamp.
                int rangeEnd = (int)(range.location + range.length);
                rangeEnd = Math.min(rangeEnd, panes.size());

                for (int index = (int)range.location; index < rangeEnd; index += 1) {
                    HashMap panesElement = (HashMap)panes.get(index);
                    String identifier = NSDictionary.getStringForKey(panesElement, "id");
                    
                    DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, panesElement);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    displayUnits.add(displayUnit);
                }
                
                return displayUnits;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null) {
            return null;
        }
        
        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfName(range, paneName);
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }

    // Returns every pane of the name: an empty list for a loaded but empty name, and null only
    // when neither memory nor the database knows the name.
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String paneName) {
        synchronized (mPanes) {
            ArrayList<?> panes = (ArrayList<?>)mPanes.get(paneName);

            if (panes != null) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            
                for (Object element : panes) {
                    HashMap panesElement = (HashMap)element;
                    String identifier = NSDictionary.getStringForKey(panesElement, "id");
                    
                    DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, panesElement);
                    
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    displayUnits.add(displayUnit);
                }
                
                return displayUnits;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }
        
        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInPanesOfName(paneName);
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }

    // Counts one category's list in the pane index. A name or category missing from memory falls
    // back to the database, whose NotFound result becomes 0.
    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String paneName, String category) {
        synchronized (mCategorizedPanes) {
            HashMap panes = (HashMap)mCategorizedPanes.get(paneName);

            if (panes != null) {
                ArrayList<?> paneElements = (ArrayList<?>)panes.get(category);

                if (paneElements != null) {
                    return paneElements.size();
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return 0;
        }
        
        if (mCatalogDAO == null)
        {
            return 0;
        }

        int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfNameForCategory(paneName, category);
        // 2147483646 은 DB 조회 결과가 없음을 뜻한다.
        if (count == BaseKit.NotFound)
        {
            return 0;
        }
        
        return count;
    }

    // Index lookup inside one category list of the pane index. The unit is typed "panes" and owned
    // by paneName, not by the category.
    public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, String paneName, String category) {
        synchronized (mCategorizedPanes) {
            HashMap panes = (HashMap)mCategorizedPanes.get(paneName);
            
            if (panes != null) {
                ArrayList<?> paneElements = (ArrayList<?>)panes.get(category);

                if (paneElements != null && index < paneElements.size()) {
                    HashMap paneElement = (HashMap)paneElements.get(index);

                    String identifier = NSDictionary.getStringForKey(paneElement, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, paneElement);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    return displayUnit;
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }

        DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfNameForCategory(index, paneName, category);
        if (displayUnit != null)
        {
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        
        return null;
    }

    // Same clamping as getDisplayUnitsAtRangeInPanesOfName, applied to one category list. With 2
    // units and a range of location 1, length 5, only unit 1 is returned.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(NSRange range, String paneName, String category) {
        synchronized (mCategorizedPanes) {
            HashMap panes = (HashMap)mCategorizedPanes.get(paneName);

            if (panes != null) {
                ArrayList<?> paneElements = (ArrayList<?>)panes.get(category);            
                
                if (paneElements != null && range.location < paneElements.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    
                    int rangeEnd = (int)(range.location + range.length);
                    rangeEnd = Math.min(rangeEnd, paneElements.size());
    
                    for (int index = (int)range.location; index < rangeEnd; index += 1) {
                        HashMap paneElement = (HashMap)paneElements.get(index);
                        
                        String identifier = NSDictionary.getStringForKey(paneElement, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, paneElement);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        
                        displayUnits.add(displayUnit);
                    }

                    return displayUnits;
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }

        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, paneName, category);
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }

    // All units of one pane category. A category absent from memory falls through to the database,
    // which may still return null.
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String paneName, String category) {
        synchronized (mCategorizedPanes) {
            HashMap panes = (HashMap)mCategorizedPanes.get(paneName);

            if (panes != null) {
                ArrayList<?> paneElements = (ArrayList<?>)panes.get(category);

                if (paneElements != null) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    
                    for (Object element : paneElements) {
                        HashMap paneElement = (HashMap)element;
                        
                        String identifier = NSDictionary.getStringForKey(paneElement, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_PANES, paneName, paneElement);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        
                        displayUnits.add(displayUnit);
                    }
                
                    return displayUnits;
                }
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }
        
        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInPanesOfNameForCategory(paneName, category);
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }
    
    // Writes only to the database, and mPanes is not changed. The unit's cache entry is dropped
    // either way, so the next cached lookup reads it again.
    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String paneName) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            mCatalogDAO.setDisplayUnitInPanesOfName(displayUnit, paneName);
        }
        
        synchronized (mDisplayUnitCache)
        {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    // Database only: mPanes is not searched here, so a memory-only catalog always gets null.
    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {
        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
            if (displayUnit != null)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        
        return null;
    }

    // Deletes from the database when one is open and always drops the cached unit. mPanes keeps
    // its loaded contents.
    public void removeDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            mCatalogDAO.removeDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
        }
        
        synchronized (mDisplayUnitCache)
        {
            mDisplayUnitCache.remove(identifier);
        }
    }

    // After the database delete, cached units of type "panes" owned by paneName are dropped; the
    // in-memory mPanes list is not emptied.
    public void removeDisplayUnitsInPanesOfName(String paneName) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            mCatalogDAO.removeDisplayUnitsInPanesOfName(paneName);
        }
        
        removeCachedDisplayUnitsOfType(DISPLAY_UNIT_PANES, paneName);
    }

    // Only database rows change; cached units and mPanes stay as they are.
    public void removeDisplayUnitsInPanesOfNameForCategory(String paneName, String category) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            mCatalogDAO.removeDisplayUnitsInPanesOfNameForCategory(paneName, category);
        }
    }

    // Answered by the database alone. Without one the answer is false, even for a pane present in
    // mPanes.
    public boolean hasDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            return mCatalogDAO.hasDisplayUnitForIdentifierInPanesOfName(identifier, paneName);
        }
        
        return false;
    }
 
    // Checks every pane name in the database for the identifier; false without a database.
    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        if (mUsesDatabase == true && mCatalogDAO != null)
        {
            return mCatalogDAO.hasDisplayUnitForIdentifierInPanes(identifier);
        }
        
        return false;
    }

    // Category links for individual pane units exist only in the database. Without it, these four
    // calls do nothing or return false or null.
    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase == false)
        {
            return;
        }
        
        if (mCatalogDAO != null)
        {
            mCatalogDAO.addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase == false)
        {
            return;
        }
        
        if (mCatalogDAO != null)
        {
            mCatalogDAO.removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    // Returns the category list the DAO keeps for this pane unit, or null without a database.
    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInPanesForDisplayUnit(displayUnit);
        }

        return null;
    }
    
    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase == false)
        {
            return false;
        }
        
        if (mCatalogDAO != null)
        {
            return mCatalogDAO.hasCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }

        return false;
    }
    
    // Lists the panes of the name, from memory or the database, and adds the categories to each
    // one through the DAO.
    public void addCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(paneName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    // Same unit listing as addCategoriesInPanesOfName, removing the categories from each unit.
    public void removeCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(paneName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    public boolean hasCategoriesInPanesOfName(ArrayList<String> categories, String paneName) {
        // 첫 번째 DisplayUnit 의 결과만 확인한다.
        Iterator<DisplayUnit> iterator = getDisplayUnitsInPanesOfName(paneName).iterator();
        if (iterator.hasNext())
        {
            return hasCategoriesInPanesForDisplayUnit(categories, iterator.next());
        }

        return false;
    }

    // Lists only the panes of one category and adds the categories to each through the DAO.
    public void addCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(paneName, category);
        for (DisplayUnit displayUnit : displayUnits)
        {
            addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    // Removes the categories from each pane of one category.
    public void removeCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(paneName, category);
        for (DisplayUnit displayUnit : displayUnits)
        {
            removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }
    
    public boolean hasCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String category) {
        // 첫 번째 DisplayUnit 의 결과만 확인한다.
        Iterator<DisplayUnit> iterator = getDisplayUnitsInPanesOfNameForCategory(paneName, category).iterator();
        if (iterator.hasNext())
        {
            return hasCategoriesInPanesForDisplayUnit(categories, iterator.next());
        }

        return false;
    }

    // A loaded banner name answers from memory. Otherwise only a non-negative database count is
    // kept, and anything else gives 0.
    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        synchronized (mBanners) {
            ArrayList<?> banner = (ArrayList<?>)mBanners.get(bannerName);
            
            if (banner != null) {
                return banner.size();
            }
        }

        if (mUsesDatabase == false)
        {
            return 0;
        }
        
        if (mCatalogDAO == null)
        {
            return 0;
        }
        
        int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfName(bannerName);
        if (count >= 0)
        {
            return count;
        }
        
        return 0;
    }

    // The unit is typed "banner" and owned by bannerName. An index past a loaded list goes to the
    // database.
    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        synchronized (mBanners) {
            ArrayList<?> banner = (ArrayList<?>)mBanners.get(bannerName);
            
            if (banner != null && index < banner.size()) {
                HashMap bannerElement = (HashMap)banner.get(index);
                
                String identifier = NSDictionary.getStringForKey(bannerElement, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_BANNER, bannerName, bannerElement);
                appendAuxiliaryForDisplayUnit(displayUnit);
                
                return displayUnit;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }
        
        DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfName(index, bannerName);
        if (displayUnit != null)
        {
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        return null;
    }

    // Clamped slice of the banner list; with 4 banners and a range of location 2, length 9, units
    // 2 and 3 come back.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(NSRange range, String bannerName) {
        synchronized (mBanners) {
            ArrayList<?> banner = (ArrayList<?>)mBanners.get(bannerName);
            
            if (banner != null && range.location < banner.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                
                int rangeEnd = (int)(range.location + range.length);
                rangeEnd = Math.min(rangeEnd, banner.size());
                
                for (int index = (int)range.location; index < rangeEnd; index += 1) {
                    HashMap bannerElement = (HashMap)banner.get(index);
                    
                    String identifier = NSDictionary.getStringForKey(bannerElement, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, DISPLAY_UNIT_BANNER, bannerName, bannerElement);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    displayUnits.add(displayUnit);
                }

                return displayUnits;
            }
        }

        if (mUsesDatabase == false)
        {
            return null;
        }
        
        if (mCatalogDAO == null)
        {
            return null;
        }

        ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfName(range, bannerName);
        if (displayUnits != null)
        {
            for (DisplayUnit displayUnit : displayUnits)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            
            return displayUnits;
        }
        
        return null;
    }



    // +----------------------------------------------------------------------
    // | Banner: 디스플레이 유닛
    // +----------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String name) {
        // 1. 메모리에서 조회
        synchronized (mBanners) {
            // Array<HashMap> or NULL
            ArrayList<HashMap<String, Object>> bannerEntities = (ArrayList<HashMap<String, Object>>) mBanners.get(name);
            // A loaded banner name answers with one "banner" unit per dictionary, even when the
            // list is empty. Memory results are never combined with database rows.
            if (bannerEntities != null) {
                // Array<DisplayUnit>
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                for (HashMap<String, Object> bannerEntity : bannerEntities) {
                    String identifier = NSDictionary.getStringForKey(bannerEntity, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, bannerEntity);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }

        // 2. 디비에서 조회
        if (mUsesDatabase && mCatalogDAO != null) {
            // Array<DisplayUnit> or NULL
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInBannerOfName(name);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    // Category count for banners: the memory index first, then a non-negative database count,
    // otherwise 0.
    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        synchronized (mCategorizedBanners) {
            // HashMap[name (category)] or NULL
            HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanner != null) {
                // Array or NULL
                ArrayList<Object> categoryArray = (ArrayList<Object>) categorizedBanner.get(category);
                if (categoryArray != null) {
                    return categoryArray.size();
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfNameForCategory(name, category);
            return (count >= 0) ? count : 0;
        }

        return 0;
    }

    // Index lookup in one banner category list; the unit's owner is the banner name.
    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String name, String category) {
        synchronized (mCategorizedBanners) {
            // HashMap[name (category)] or NULL
            HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanner != null) {
                // Array or NULL
                ArrayList<HashMap<String, Object>> categorizedBannerEntity = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
                if (categorizedBannerEntity != null && index < categorizedBannerEntity.size()) {
                    HashMap<String, Object> bannerEntity = categorizedBannerEntity.get(index);
                    String identifier = NSDictionary.getStringForKey(bannerEntity, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, bannerEntity);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfNameForCategory(index, name, category);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Clamped range over one banner category list; a location past its end asks the database.
    @SuppressWarnings("unchecked")
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(NSRange range, String name, String category) {
        synchronized (mCategorizedBanners) {
            // HashMap[name (category)] or NULL
            HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanner != null) {
                // Array or NULL
                ArrayList<HashMap<String, Object>> categorizedBannerEntity = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
                if (categorizedBannerEntity != null && range.location < categorizedBannerEntity.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

                    int loc2 = Math.min((int)(range.location + range.length), categorizedBannerEntity.size());
                    for (int i = (int)range.location; i < loc2; i++) {
                        HashMap<String, Object> bannerEntity = categorizedBannerEntity.get(i);
                        String identifier = NSDictionary.getStringForKey(bannerEntity, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, bannerEntity);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, name, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    // All banners of one category from memory, or the database result when the category was never
    // indexed.
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        synchronized (mCategorizedBanners) {
            // HashMap[name (category)] or NULL
            HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanner != null) {
                // Array or NULL
                ArrayList<HashMap<String, Object>> categorizedBannerEntity = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
                if (categorizedBannerEntity != null) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

                    for (HashMap<String, Object> bannerEntity : categorizedBannerEntity) {
                        String identifier = NSDictionary.getStringForKey(bannerEntity, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, bannerEntity);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInBannerOfNameForCategory(name, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    // Writes to the database only and drops the cached unit, so the next cached lookup reloads it.
    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInBannerOfName(displayUnit, name);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    // Database only; mBanners is not searched, so memory-only catalogs get null.
    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInBannerOfName(identifier, name);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    // Database delete plus cache removal; mBanners keeps the banner.
    public void removeDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInBannerOfName(identifier, name);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(identifier);
        }
    }

    // Drops cached "banner" units owned by name after the database delete; the in-memory list
    // stays.
    public void removeDisplayUnitsInBannerOfName(String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInBannerOfName(name);
        }

        removeCachedDisplayUnitsOfType("banner", name);
    }

    // Deletes only the database links between the banner name and the category.
    public void removeDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInBannerOfNameForCategory(name, category);
        }

        // Cache에서 삭제하지 않는다.
    }

    // Database-only membership test; false without a database.
    public boolean hasDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInBannerOfName(identifier, name);
        }
        return false;
    }

    // Checks every banner name in the database; false without one.
    public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInBanners(identifier);
        }
        return false;
    }

    // Adds category links for one banner unit in the database only.
    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        // 캐시에서 삭제하지 않는다.
    }

    // Removes category links for one banner unit in the database only.
    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        // 캐시에서 삭제하지 않는다.
    }

    // Returns the DAO's category list for the unit, or null without a database.
    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.getCategoriesInBannersForDisplayUnit(displayUnit);
        }
        return null;
    }

    // Database-only category test for one banner unit.
    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    // Unlike the pane versions, a null unit list returns early here.
    public void addCategoriesInBannerOfName(ArrayList<String> categories, String name) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(name);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInBannerOfName(ArrayList<String> categories, String name) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(name);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    // Only the first unit's answer is returned; the loop never reaches a second unit, and an empty
    // list gives false.
    public boolean hasCategoriesInBannerOfName(ArrayList<String> categories, String name) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(name);
        if (displayUnits == null) {
            return false;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            return hasCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    // Adds the categories to every banner of one category, skipping the loop when no list is
    // found.
    public void addCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String name, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(name, category);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    // Removes the categories from every banner of one category.
    public void removeCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String name, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(name, category);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    // Checks only the first banner of the category.
    public boolean hasCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String name, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(name, category);
        if (displayUnits == null) {
            return false;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            return hasCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    // +----------------------------------------------------------------------
    // | Showcase: 디스플레이 유닛
    // +----------------------------------------------------------------------
    public int getNumberOfDisplayUnitsInShowcase() {
        // The parameterless showcase methods all target "__DEFAULT__", where loadCatalogData
        // stores the top-level "showcase" array.
        return getNumberOfDisplayUnitsInShowcaseOfName("__DEFAULT__");
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcase(int index) {
        return getDisplayUnitAtIndexInShowcaseOfName(index, "__DEFAULT__");
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseWithSortRule(int index, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, "__DEFAULT__", sortRule);
    }


    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcase(NSRange range) {
        return getDisplayUnitsAtRangeInShowcaseOfName(range, "__DEFAULT__");
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseWithSortRule(NSRange range, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, "__DEFAULT__", sortRule);
    }

    public int getNumberOfDisplayUnitsInShowcaseForCategory(String category) {
        return getNumberOfDisplayUnitsInShowcaseOfNameForCategory("__DEFAULT__", category);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategory(int index, String category) {
        return getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, "__DEFAULT__", category);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategoryWithSortRule(int index, String category, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, "__DEFAULT__", category, sortRule);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategory(NSRange range, String category) {
        return getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, "__DEFAULT__", category);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategoryWithSortRule(NSRange range, String category, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, "__DEFAULT__", category, sortRule);
    }

    // A loaded showcase answers from memory, even when it is empty. Otherwise a non-negative
    // database count is used, else 0.
    @SuppressWarnings("unchecked")
    public int getNumberOfDisplayUnitsInShowcaseOfName(String name) {
        synchronized (mShowcases) {
            ArrayList<Object> showcaseArray = (ArrayList<Object>) mShowcases.get(name);
            if (showcaseArray != null) {
                return showcaseArray.size();
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(name);
            return (count >= 0) ? count : 0;
        }

        return 0;
    }

    // The unit is typed "showcase" and owned by name. An index past a loaded list falls through to
    // the database.
    @SuppressWarnings("unchecked")
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String name) {
        synchronized (mShowcases) {
            // Array<HashMap> or NULL
            ArrayList<HashMap<String, Object>> showcaseEntity = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);
            if (showcaseEntity != null  && index < showcaseEntity.size()) {
                // HashMap or NULL
                HashMap<String, Object> displayUnitEntity = showcaseEntity.get(index);
                String identifier = NSDictionary.getStringForKey(displayUnitEntity, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, displayUnitEntity);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, name);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Sorts the stored showcase list in place before indexing, so the new order persists; later
    // unsorted lookups on the same name see it. A null comparator, which getComparatorForSortKey
    // returns for a null order, skips the sort.
    @SuppressWarnings("unchecked")
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String name, CatalogSortRule sortRule) {
        synchronized (mShowcases) {
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);

            // Array<HashMap> or NULL
            ArrayList<HashMap<String, Object>> showcaseEntity = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);

            // Sort
            if (showcaseEntity != null && showcaseEntity.size() > 0 && comparator != null) {
                Collections.sort(showcaseEntity, comparator);
            }

            if (showcaseEntity != null && index < showcaseEntity.size()) {
                // HashMap or NULL
                HashMap<String, Object> displayUnitEntity = showcaseEntity.get(index);
                String identifier = NSDictionary.getStringForKey(displayUnitEntity, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, displayUnitEntity);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, name, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Clamped slice of the stored showcase list in its current order, which an earlier sorted call
    // may have changed.
    @SuppressWarnings("unchecked")
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String name) {
        synchronized (mShowcases) {
            // Array<HashMap> or NULL
            ArrayList<HashMap<String, Object>> showcaseEntity = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);
            if (showcaseEntity != null && range.location < showcaseEntity.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

                int loc2 = Math.min((int)(range.location + range.length), showcaseEntity.size());
                for (int i = (int)range.location; i < loc2; i++) {
                    HashMap<String, Object> displayUnitEntity = showcaseEntity.get(i);
                    String identifier = NSDictionary.getStringForKey(displayUnitEntity, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, displayUnitEntity);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, name);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }



	//---------------------------------------------------------------------------------------
	// Quick Show Case
	//---------------------------------------------------------------------------------------
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String showcaseName, CatalogSortRule sortRules) {
		// Sorts the stored list in place, then returns the clamped slice. In the database branch,
		// the DAO's list is returned as is after the auxiliary merge, null included.
		synchronized (mShowcases) {
			ArrayList<DisplayUnit> units = null;
			Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRules.sortKey, sortRules.sortOrder);

			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>)mShowcases.get(showcaseName);
			if (showcase != null && (showcase.size() > 0) && (comparator != null)) {
				Collections.sort(showcase, comparator);
			}

			if (showcase != null && range.location < showcase.size()) {
				units = new ArrayList<DisplayUnit>();
				int last = Math.min((int)(range.location + range.length), showcase.size());
				for (int i = (int)range.location; i < last; i++) {
					HashMap<String, Object> unitData = showcase.get(i);
					String identifier = NSDictionary.getStringForKey(unitData, "id");
					DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
					this.appendAuxiliaryForDisplayUnit(unit);
					units.add(unit);
				}
				return units;
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, sortRules);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}

		return null;
	}

	/**
	 * Quick showcases have no in-memory count. The count comes only from the DAO, and the
	 * membership filter is passed through unchanged.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName, String membership) {

        if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName, membership);
			if (numberOfUnits >= 0)
				return numberOfUnits;
        }

		return 0;
	}

	// Membership-filtered showcase lookups go to the database only; with no DAO they return null.
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName, String membership) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, showcaseName, membership);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	// Membership and sort rule are both passed to the DAO; only a non-null unit gets auxiliary
	// data merged.
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, String membership, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, showcaseName, membership, sortRules);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	// Membership-filtered range from the DAO; its list is returned even when null.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String showcaseName, String membership) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName, membership);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}
		return null;
	}

	// Sorted, membership-filtered range, database only.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String showcaseName, String membership, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, membership, sortRules);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}
		return null;
	}

	//---------------------------------------------------------------------------------------
	// Categorized Show Case
	//---------------------------------------------------------------------------------------
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
		// Category count from the showcase index first, then a non-negative database count.
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				if (showcase != null) {
					return showcase.size();
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
			if (numberOfUnits >= 0)
				return numberOfUnits;
		}

		return 0;
	}

	// Index lookup in one showcase category list. The unit keeps the showcase name as owner.
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category) {
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				if (showcase != null && index < showcase.size()) {
					HashMap<String, Object> unitData = showcase.get(index);
					String identifier = NSDictionary.getStringForKey(unitData, "id");
					DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
					this.appendAuxiliaryForDisplayUnit(unit);
					return unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, showcaseName, category);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	// Sorts the category list in place. The raw mShowcases list is a separate list and keeps its
	// own order, even though both hold the same dictionaries.
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(
			int index, String showcaseName, String category, CatalogSortRule sortRules) {
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRules.sortKey, sortRules.sortOrder);

				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				if (showcase != null && (showcase.size() > 0) && (comparator != null)) {
					Collections.sort(showcase, comparator);
				}

				if (showcase != null && index < showcase.size()) {
					HashMap<String, Object> unitData = showcase.get(index);
					String identifier = NSDictionary.getStringForKey(unitData, "id");
					DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
					this.appendAuxiliaryForDisplayUnit(unit);
					return unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(
					index, showcaseName, category, sortRules);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	// Clamped slice of one showcase category. The database branch returns the DAO list even when
	// it is null.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String showcaseName, String category) {
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				if (showcase != null && range.location < showcase.size()) {
					ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
					int last = Math.min((int)(range.location + range.length), showcase.size());
					for (int i = (int)range.location; i < last; i++) {
						HashMap<String, Object> unitData = showcase.get(i);
						String identifier = NSDictionary.getStringForKey(unitData, "id");
						DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
						this.appendAuxiliaryForDisplayUnit(unit);
						units.add(unit);
					}
					return units;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}

		return null;
	}

	// Sorts the category list in place and returns the clamped slice; the memory path is taken
	// only when the showcase name is indexed.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(
			NSRange range, String showcaseName, String category, CatalogSortRule sortRules) {
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRules.sortKey, sortRules.sortOrder);

				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				if (showcase != null && (showcase.size() > 0) && (comparator != null)) {
					Collections.sort(showcase, comparator);
				}

				if (showcase != null && range.location < showcase.size()) {
					ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
					int last = Math.min((int)(range.location + range.length), showcase.size());
					for (int i = (int)range.location; i < last; i++) {
						HashMap<String, Object> unitData = showcase.get(i);
						String identifier = NSDictionary.getStringForKey(unitData, "id");
						DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
						this.appendAuxiliaryForDisplayUnit(unit);
						units.add(unit);
					}
					return units;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units =
					mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(
							range, showcaseName, category, sortRules);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}

		return null;
	}

	//---------------------------------------------------------------------------------------
	// Double Categorized Show Case
	//---------------------------------------------------------------------------------------
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category, String subcategory) {
		// Counts that use both a category and a subcategory exist only in the database; without
		// one the count is 0.
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category, subcategory);
			if (numberOfUnits >= 0)
				return numberOfUnits;
		}
		return 0;
	}

	// Category and subcategory index lookup, database only.
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category, String subcategory) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, showcaseName, category, subcategory);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	// Database-only lookup with category, subcategory and sort rule.
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(
			int index, String showcaseName, String category, String subcategory, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit =
					mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(
							index, showcaseName, category, subcategory, sortRules);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	// Range by category and subcategory; the DAO list is returned as is after merging auxiliary
	// data.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String showcaseName, String category, String subcategory) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category, subcategory);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}
		return null;
	}

	// Sorted range by category and subcategory, database only.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String showcaseName, String category, String subcategory, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units =
					mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(
							range, showcaseName, category, subcategory, sortRules);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}
		return null;
	}

	//---------------------------------------------------------------------------------------
	// Series Identifiers
	//---------------------------------------------------------------------------------------
	public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, ArrayList<String> identifiers) {
		// Series filtering is database-only. A NotFound count becomes 0, and any other value is
		// passed on unchanged.
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, identifiers);
			if (numberOfUnits != BaseKit.NotFound)
				return numberOfUnits;
		}

		return 0;
	}

	// Series-filtered index lookup; auxiliary data is merged into a found unit.
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(
			int index, String showcaseName, ArrayList<String> identifiers) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, showcaseName, identifiers);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}

		return null;
	}

	// Series-filtered, sorted index lookup.
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(
			int index, String showcaseName, ArrayList<String> identifiers, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit =
					mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(
							index, showcaseName, identifiers, sortRules);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}

		return null;
	}

	// Series-filtered range; the DAO list, or null, is returned after the merge.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(
			NSRange range, String showcaseName, ArrayList<String> identifiers) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units =
					mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(
							range, showcaseName, identifiers);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}

		return null;
	}

/**
 * Showcase lookups that query the catalog DAO and then attach auxiliary data
 * to the returned display units.
 */


    /**
     * Range lookup ordered only by the sort rule, with no membership name. The returned list is the
     * DAO's own instance, not a copy, and every element has gone through
     * appendAuxiliaryForDisplayUnit before the caller sees it.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(displayUnitRange, showcaseName, seriesIdentifiers, catalogSortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    // Membership name and series identifiers are both passed to the DAO. Only its NotFound result
    // becomes 0.
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, membershipName, seriesIdentifiers);
                // 2147483646 is the DAO's "not found" result
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }

        return 0;
    }

    // Index lookup filtered by membership and series identifiers.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int displayUnitIndex, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(displayUnitIndex, showcaseName, membershipName, seriesIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    // As above, with the sort rule passed through to the DAO.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int displayUnitIndex, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(displayUnitIndex, showcaseName, membershipName, seriesIdentifiers, catalogSortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Same as the sort-rule variant above, but without a sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange displayUnitRange, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(displayUnitRange, showcaseName, membershipName, seriesIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    /**
     * Takes both membershipName and a sort rule; both are passed on together, and how they combine is left
     * to the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(displayUnitRange, showcaseName, membershipName, seriesIdentifiers, catalogSortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * This overload takes a category name instead of a membership name and goes to the
     * three-argument DAO count. The four-argument overload below is the one that filters by
     * category.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, categoryName, seriesIdentifiers);
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }


        return 0;
    }

    /**
     * Lookup by category name alone; it pairs with the three-argument count
     * above, so an index should come from that count and not from the four-argument one.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int displayUnitIndex, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(displayUnitIndex, showcaseName, categoryName, seriesIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    // Category, series identifiers and sort rule all go to the DAO in one call.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int displayUnitIndex, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(displayUnitIndex, showcaseName, categoryName, seriesIdentifiers, catalogSortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    // Range by category and series identifiers; without a database, or on a null DAO result, the
    // answer is null.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange displayUnitRange, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(displayUnitRange, showcaseName, categoryName, seriesIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    // Sorted variant of the category and series range.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(displayUnitRange, showcaseName, categoryName, seriesIdentifiers, catalogSortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Category-filtered count. Its indexes match the unit and range overloads that also take
     * categoryName, as long as the same membershipName and series identifiers are passed.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, categoryName, membershipName, seriesIdentifiers);
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }


        return 0;
    }

    // Index lookup with category, membership and series identifiers.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int displayUnitIndex, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(displayUnitIndex, showcaseName, categoryName, membershipName, seriesIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    // Sorted variant of the category, membership and series lookup.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int displayUnitIndex, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(displayUnitIndex, showcaseName, categoryName, membershipName, seriesIdentifiers, catalogSortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    // Range by category, membership and series identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange displayUnitRange, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(displayUnitRange, showcaseName, categoryName, membershipName, seriesIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    // Sorted range by category, membership and series identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(displayUnitRange, showcaseName, categoryName, membershipName, seriesIdentifiers, catalogSortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Filters by item identifiers instead of series identifiers and takes no membership name. An empty
     * identifier list is passed through to the DAO as is.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, ArrayList<String> identifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, identifiers);
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    // Index lookup filtered by item identifiers.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int displayUnitIndex, String showcaseName, ArrayList<String> identifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(displayUnitIndex, showcaseName, identifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    // Item-filtered lookup with a sort rule.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int displayUnitIndex, String showcaseName, ArrayList<String> identifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(displayUnitIndex, showcaseName, identifiers, catalogSortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    // Item-filtered range; each returned unit has its auxiliary data merged.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange displayUnitRange, String showcaseName, ArrayList<String> identifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(displayUnitRange, showcaseName, identifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    // Sorted, item-filtered range.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, ArrayList<String> identifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(displayUnitRange, showcaseName, identifiers, catalogSortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }



    /* Categories + Item Identifiers ///////////////////////////////////////////////////////// */

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        // Item-identifier filter within one category. Only the NotFound count becomes 0.
        if (mUsesDatabase == true && mCatalogDAO != null) {
            int returnValue = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(inShowcaseName, inCategory, itemIdentifiers);
            // 2147483646 is the DAO's "no count" value
            if (returnValue != BaseKit.NotFound) {
                return returnValue;
            }
        }
        return 0;
    }

    // The DAO result is returned directly, so a null from the DAO and a found unit take the same
    // return statement.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, inShowcaseName, inCategory, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    // Sorted version; the DAO unit, possibly null, is returned after the merge.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, inShowcaseName, inCategory, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    // The list starts as null and is replaced only by the DAO result.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, inShowcaseName, inCategory, itemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    // Sorted item range within one category.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, inShowcaseName, inCategory, itemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    // Count over one category of the category index, filtered by item identifiers.
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            int returnValue = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(inShowcaseName, inCategory, itemIdentifiers);
            if (returnValue != BaseKit.NotFound) {
                return returnValue;
            }
        }
        return 0;
    }

    // Index lookup for the category and item filter.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, inShowcaseName, inCategory, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    // Sorted index lookup for the category and item filter.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, inShowcaseName, inCategory, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    // Range for the category and item filter.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, inShowcaseName, inCategory, itemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    // Sorted range for the category and item filter.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, inShowcaseName, inCategory, itemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    // Adds a subcategory to the category and item filter; NotFound becomes 0.
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            int returnValue = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(inShowcaseName, inCategory, inSubCategory, itemIdentifiers);
            if (returnValue != BaseKit.NotFound) {
                return returnValue;
            }
        }
        return 0;
    }

    // Index lookup with category, subcategory and item identifiers.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, inShowcaseName, inCategory, inSubCategory, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    // Sorted lookup with category, subcategory and item identifiers.
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, inShowcaseName, inCategory, inSubCategory, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    // Range with category, subcategory and item identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, inShowcaseName, inCategory, inSubCategory, itemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    // Sorted range with category, subcategory and item identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, inShowcaseName, inCategory, inSubCategory, itemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    /* Identifier //////////////////////////////////////////////////////////////////////////// */

    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String inShowcaseName) {
        // Save to mCatalogDAO.
        if (mUsesDatabase == true && mCatalogDAO != null) {
            // Writes the unit to the database only; mShowcases keeps its loaded contents.
            mCatalogDAO.setDisplayUnitInShowcaseOfName(displayUnit,
                    inShowcaseName);
        }

        // Remove from mDisplayUnitCache to force refresh next time.
        synchronized (mDisplayUnitCache) {
            String identifier = displayUnit.getIdentifier();
            mDisplayUnitCache.remove(identifier);
        }
    }

    // Database only; the in-memory showcase lists are not searched.
    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier, String inShowcaseName) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInShowcaseOfName(identifier, inShowcaseName);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    // Deletes the database row and drops the cached unit; mShowcases is unchanged.
    public void removeDisplayUnitForIdentifierInShowcaseOfName(String identifier, String inShowcaseName) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, inShowcaseName);
        }

        // Remove from mDisplayUnitCache to force refresh next time.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(identifier);
        }
    }

    // Drops cached "showcase" units owned by this name after the database delete.
    public void removeDisplayUnitsInShowcaseOfName(String inShowcaseName) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInShowcaseOfName(inShowcaseName);
        }
        removeCachedDisplayUnitsOfType("showcase", inShowcaseName);
    }

    // Only the database links for the category are deleted.
    public void removeDisplayUnitsInShowcaseOfNameForCategory(String inShowcaseName, String inCategory) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInShowcaseOfNameForCategory(inShowcaseName, inCategory);
        }
    }

    // Database-only test for one showcase name.
    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String identifier, String inShowcaseName) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInShowcaseOfName(identifier, inShowcaseName);
        }
        return false;
    }

    // Database-only test across all showcases.
    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInShowcases(identifier);
        }
        return false;
    }

    /* Categories //////////////////////////////////////////////////////////////////////////// */

    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> inCategories, DisplayUnit displayUnit) {
        // Category links for showcase units live only in the database.
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.addCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }

    // Removes the given categories from one showcase unit in the database.
    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> inCategories, DisplayUnit displayUnit) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }

    // The unit's category list from the database, or null without one.
    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            return mCatalogDAO.getCategoriesInShowcasesForDisplayUnit(displayUnit);
        }

        return null;
    }

    // Database-only category test for one showcase unit.
    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> inCategories, DisplayUnit displayUnit) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
        return false;
    }

    // Reads the whole showcase as one range from 0 to its count, then adds the categories unit by
    // unit through the DAO.
    public void addCategoriesInShowcaseOfName(ArrayList<String> inCategories, String inShowcaseName) {
        int numberOfDisplayUnitsInShowcase = getNumberOfDisplayUnitsInShowcaseOfName(inShowcaseName);
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(new NSRange(0L, numberOfDisplayUnitsInShowcase), inShowcaseName);
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }

    // Whole-showcase range, removing the categories unit by unit.
    public void removeCategoriesInShowcaseOfName(ArrayList<String> inCategories, String inShowcaseName) {
        int numberOfDisplayUnitsInShowcase = getNumberOfDisplayUnitsInShowcaseOfName(inShowcaseName);
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(new NSRange(0L, numberOfDisplayUnitsInShowcase), inShowcaseName);
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }

    // Reads the whole showcase range before checking categories.
    public boolean hasCategoriesInShowcaseOfName(ArrayList<String> inCategories, String inShowcaseName) {
        int numberOfDisplayUnitsInShowcase = getNumberOfDisplayUnitsInShowcaseOfName(inShowcaseName);
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(new NSRange(0L, numberOfDisplayUnitsInShowcase), inShowcaseName);
        // Only the first display unit of the showcase is checked.
        for (DisplayUnit displayUnit : displayUnits) {
            return hasCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
        return false;
    }

    // Reads every unit of one showcase category and adds the categories to each.
    public void addCategoriesInShowcaseOfNameForCategory(ArrayList<String> inCategories, String inShowcaseName, String inCategory) {
        int numberOfDisplayUnitsInShowcase = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(inShowcaseName, inCategory);
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(new NSRange(0L, numberOfDisplayUnitsInShowcase), inShowcaseName, inCategory);
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }


	
	// I/F Category
	
	public void removeCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcase, String subcategory) {
		// The same whole-range read for one category, removing the categories instead of adding
		// them. The third parameter names the category whose units are read.
		int numberOfUnits = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcase, subcategory);
		NSRange range = new NSRange(0L, numberOfUnits);
		ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcase, subcategory);
		for (DisplayUnit unit : units) {
			removeCategoriesInShowcasesForDisplayUnit(categories, unit);
		}
	}
	
	// Only the first display unit of the showcase is checked.
	public boolean hasCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcase, String subcategory) {
		int numberOfUnits = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcase, subcategory);
		NSRange range = new NSRange(0L, numberOfUnits);
		ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcase, subcategory);
		for (DisplayUnit unit : units) {
			return hasCategoriesInShowcasesForDisplayUnit(categories, unit);
		}
		return false;
	}
	
	/////////////////////////////////
	
	public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName) {
		// A loaded collection answers from memory; for other names a NotFound database count
		// becomes 0.
		synchronized (mCollections) {
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			if (array != null) {
				return array.size();
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
			if (numberOfUnits != BaseKit.NotFound) {
				return numberOfUnits;
			}
		}
		return 0;
	}
	
	// The unit is typed "collection" and owned by collectionName; an index past a loaded list goes
	// to the database.
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName) {
		DisplayUnit retval = null;
		synchronized (mCollections) {
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			if (array != null && index < array.size()) {
				HashMap dict = (HashMap)array.get(index);
				String unitId = NSDictionary.getStringForKey(dict, "id");
				retval = new DisplayUnit(unitId, "collection", collectionName, dict);
				appendAuxiliaryForDisplayUnit(retval);
				return retval;
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, collectionName);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	// Sorts the stored collection list in place before picking the index, so later lookups see the
	// sorted order.
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
		DisplayUnit retval = null;
		synchronized (mCollections) {
			Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			if (array != null && array.size() > 0) {
				Collections.sort(array, comparator);
			}
			if (array != null && index < array.size()) {
				HashMap dict = (HashMap)array.get(index);
				String unitId = NSDictionary.getStringForKey(dict, "id");
				retval = new DisplayUnit(unitId, "collection", collectionName, dict);
				appendAuxiliaryForDisplayUnit(retval);
				return retval;
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, sortRule);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	// Clamped slice of the stored collection, for example units 0 to 9 for a range of location 0,
	// length 10.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collectionName) {
		synchronized (mCollections) {
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			if (array != null && range.location < array.size()) {
				ArrayList<DisplayUnit> retval = new ArrayList<DisplayUnit>();
				int endOfRange = Math.min((int) (range.location + range.length), array.size());
				for (int index = (int) range.location; index < endOfRange; ++index) {
					HashMap dict = (HashMap)array.get(index);
					String unitId = NSDictionary.getStringForKey(dict, "id");
					DisplayUnit unit = new DisplayUnit(unitId, "collection", collectionName, dict);
					appendAuxiliaryForDisplayUnit(unit);
					retval.add(unit);
				}
				return retval;
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	// Sorts the stored list in place, then returns the clamped slice.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String collectionName, CatalogSortRule sortRule) {
		synchronized (mCollections) {
			Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			if (array != null && array.size() > 0) {
				Collections.sort(array, comparator);
			}
			if (array != null && range.location < array.size()) {
				ArrayList<DisplayUnit> retval = new ArrayList<DisplayUnit>();
				int endOfRange = Math.min((int) (range.location + range.length), array.size());
				for (int index = (int) range.location; index < endOfRange; ++index) {
					HashMap dict = (HashMap)array.get(index);
					String unitId = NSDictionary.getStringForKey(dict, "id");
					DisplayUnit unit = new DisplayUnit(unitId, "collection", collectionName, dict);
					appendAuxiliaryForDisplayUnit(unit);
					retval.add(unit);
				}
				return retval;
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, sortRule);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	/////////////////////////////////
	
	public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName, String category) {
		// The second string goes to the DAO as a category. Memory is never read here, unlike
		// getNumberOfDisplayUnitsInCollectionOfNameForCategory.
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName, category);
			if (numberOfUnits != BaseKit.NotFound) {
				return numberOfUnits;
			}
		}
		return 0;
	}
	
	// Database-only index lookup with a category argument.
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName, String category) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, collectionName, category);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	// Database-only sorted lookup with a category argument.
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, String category, CatalogSortRule sortRule) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, category, sortRule);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	// Database-only range with a category argument.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collectionName, String category) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName, category);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	// Database-only sorted range with a category argument.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String collectionName, String category, CatalogSortRule sortRule) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, category, sortRule);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	/////////////////////////////////
	
	public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category) {
		// Counts from the collection category index first, then a non-negative database count.
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null) {
					return array.size();
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, category);
			if (numberOfUnits >= 0) {
				return numberOfUnits;
			}
		}
		return 0;
	}
	
	// Index lookup in one collection category; the unit's owner is the collection name.
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category) {
		DisplayUnit retval = null;
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null && index < array.size()) {
					HashMap unitDict = (HashMap)array.get(index);
					String unitId = NSDictionary.getStringForKey(unitDict, "id");
					retval = new DisplayUnit(unitId, "collection", collectionName, unitDict);
					appendAuxiliaryForDisplayUnit(retval);
					return retval;
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, collectionName, category);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	// Sorts the category list in place before picking the index.
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String category, CatalogSortRule sortRule) {
		DisplayUnit retval = null;
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null && array.size() > 0) {
					Collections.sort(array, comparator);
				}
				if (array != null && index < array.size()) {
					HashMap unitDict = (HashMap)array.get(index);
					String unitId = NSDictionary.getStringForKey(unitDict, "id");
					retval = new DisplayUnit(unitId, "collection", collectionName, unitDict);
					appendAuxiliaryForDisplayUnit(retval);
					return retval;
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, collectionName, category, sortRule);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	// Clamped slice of one collection category, or the database range when the category was never
	// indexed.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String collectionName, String category) {
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null && range.location < array.size()) {
					ArrayList<DisplayUnit> retval = new ArrayList<DisplayUnit>();
					int endOfRange = Math.min((int) (range.location + range.length), array.size());
					for (int index = (int) range.location; index < endOfRange; ++index) {
						HashMap unitDict = (HashMap)array.get(index);
						String unitId = NSDictionary.getStringForKey(unitDict, "id");
						DisplayUnit unit = new DisplayUnit(unitId, "collection", collectionName, unitDict);
						appendAuxiliaryForDisplayUnit(unit);
						retval.add(unit);
					}
					return retval;
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, category);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	// In memory, sorts the category list in place and returns the clamped slice.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String collectionName, String category, CatalogSortRule sortRule) {
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null && array.size() > 0) {
					Collections.sort(array, comparator);
				}
				if (array != null && range.location < array.size()) {
					ArrayList<DisplayUnit> retval = new ArrayList<DisplayUnit>();
					int endOfRange = Math.min((int) (range.location + range.length), array.size());
					for (int index = (int) range.location; index < endOfRange; ++index) {
						HashMap unitDict = (HashMap)array.get(index);
						String unitId = NSDictionary.getStringForKey(unitDict, "id");
						DisplayUnit unit = new DisplayUnit(unitId, "collection", collectionName, unitDict);
						appendAuxiliaryForDisplayUnit(unit);
						retval.add(unit);
					}
					return retval;
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, category, sortRule);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	/////////////////////////////////
	
	public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category, String subcategory) {
		// Subcategory counts exist only in the database; negative results become 0.
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, category, subcategory);
			if (numberOfUnits >= 0) {
				return numberOfUnits;
			}
		}
		return 0;
	}
	
	// Database-only index lookup by category and subcategory.
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category, String subcategory) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, collectionName, category, subcategory);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	// Database-only sorted lookup by category and subcategory.
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String category, String subcategory, CatalogSortRule sortRule) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, collectionName, category, subcategory, sortRule);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	/////////////////////////////////
	




    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String altCollectionName, String categoryName, String subcategoryName) {
        // Database-only subcategory range; without a DAO it returns null before any query.
        if (!mUsesDatabase || mCatalogDAO == null) {
            return null;
        }

        ArrayList<DisplayUnit> retArray = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, altCollectionName, categoryName, subcategoryName);

        if (retArray != null) {
            for (DisplayUnit displayUnit : retArray) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
        }

        return retArray;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String collectionName, String categoryName, String subcategoryName, CatalogSortRule sortRule) {
        if (!mUsesDatabase || mCatalogDAO == null) {
            return null;
        }

        ArrayList<DisplayUnit> retArray = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, categoryName, subcategoryName, sortRule);

        if (retArray != null) {
            for (DisplayUnit displayUnit : retArray) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
        }

        return retArray;
    }

    // Passes the whole list of category names to the DAO. A NotFound count becomes 0.
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categoryNames) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, categoryNames);
            // 2147483646 is the DAO's error result
            if (numberOfContents != BaseKit.NotFound) {
                return numberOfContents;
            }
        }
        return 0;
    }

    // Database-only index lookup over a list of category names; the DAO unit is returned as read.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collectionName, ArrayList<String> categoryNames) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategories(index, collectionName, categoryNames);
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        return null;
    }

    // Sorted variant of the category-list index lookup, database only.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collectionName, ArrayList<String> categoryNames, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(index, collectionName, categoryNames, sortRule);
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        return null;
    }

    // Range over a list of category names; each unit gets its auxiliary data merged.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(NSRange range, String collectionName, ArrayList<String> categoryNames) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retArray = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategories(range, collectionName, categoryNames);

            if (retArray != null) {
                for (DisplayUnit displayUnit : retArray) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retArray;
        }
        return null;
    }

    // Sorted range over a list of category names.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(NSRange range, String collectionName, ArrayList<String> categoryNames, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retArray = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(range, collectionName, categoryNames, sortRule);

            if (retArray != null) {
                for (DisplayUnit displayUnit : retArray) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retArray;
        }
        return null;
    }

    // Series-filtered collection count, database only.
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, seriesIdentifiers);
            if (numberOfContents != BaseKit.NotFound) {
                return numberOfContents;
            }
        }
        return 0;
    }

    // Series-filtered collection index lookup.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, seriesIdentifiers);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    // Sorted series-filtered collection lookup.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, collectionName, seriesIdentifiers, sortRule);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    // Series-filtered collection range; the DAO list, or null, is returned after the merge.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String collectionName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, collectionName, seriesIdentifiers);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retObject;
        }
        return null;
    }

    // Sorted series-filtered collection range.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, collectionName, seriesIdentifiers, sortRule);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retObject;
        }
        return null;
    }

    // Series-filtered count with a category argument passed to the DAO.
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, categoryName, seriesIdentifiers);
            if (numberOfContents != BaseKit.NotFound) {
                return numberOfContents;
            }
        }
        return 0;
    }

    // Index lookup with category and series identifiers.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, categoryName, seriesIdentifiers);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    // Sorted lookup with category and series identifiers.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, collectionName, categoryName, seriesIdentifiers, sortRule);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    // Range with category and series identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, collectionName, categoryName, seriesIdentifiers);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retObject;
        }
        return null;
    }

    // Sorted range with category and series identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, collectionName, categoryName, seriesIdentifiers, sortRule);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
            return retObject;
        }
        return null;
    }

    /**
     * Overloaded below with a four-argument form that adds membershipCode. Picking the
     * wrong arity silently drops that filter.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, seriesIdentifiers);
            if (numberOfContents != BaseKit.NotFound) {
                return numberOfContents;
            }
        }
        return 0;
    }

    // Index lookup through the category-for-series DAO query without a membership code.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, collectionName, categoryName, seriesIdentifiers);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    // Sorted form of the category-for-series lookup.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, collectionName, categoryName, seriesIdentifiers, sortRule);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    // Range through the category-for-series query.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, collectionName, categoryName, seriesIdentifiers);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
            return retObject;
        }
        return null;
    }

    // Sorted range through the category-for-series query.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, collectionName, categoryName, seriesIdentifiers, sortRule);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
            return retObject;
        }
        return null;
    }

    /**
     * Same count as the three-argument form, narrowed by membershipCode alongside
     * categoryName.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, membershipCode, seriesIdentifiers);
            if (numberOfContents != BaseKit.NotFound) {
                return numberOfContents;
            }
        }
        return 0;
    }



    // Passes the membership code and series identifiers on together with the category.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String displayUnitCollectionName, String categoryName, String membershipCode, ArrayList<String> loadedSeriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, displayUnitCollectionName, categoryName, membershipCode, loadedSeriesIdentifiers);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Sorted variant with a membership name; only a non-null unit gets auxiliary data.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String displayUnitCollectionName, String categoryName, String membershipName, ArrayList<String> loadedSeriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, displayUnitCollectionName, categoryName, membershipName, loadedSeriesIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Range with category, membership and series identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange indices, String displayUnitCollectionName, String categoryName, String membershipName, ArrayList<String> loadedSeriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(indices, displayUnitCollectionName, categoryName, membershipName, loadedSeriesIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    // Sorted range with category, membership and series identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange indices, String displayUnitCollectionName, String categoryName, String membershipName, ArrayList<String> loadedSeriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(indices, displayUnitCollectionName, categoryName, membershipName, loadedSeriesIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    // Item-filtered collection count; only NotFound becomes 0.
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String displayUnitCollectionName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(displayUnitCollectionName, loadedItemIdentifiers);
            // 2147483646 marks an invalid result from the DAO
            if (count != BaseKit.NotFound)
                return count;
        }

        return 0;
    }

    /**
     * loadedItemIdentifiers is passed as the item identifiers of the DAO query.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String displayUnitCollectionName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, displayUnitCollectionName, loadedItemIdentifiers);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Sorted item-filtered collection lookup.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String displayUnitCollectionName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, displayUnitCollectionName, loadedItemIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Item-filtered collection range, database only.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange indices, String displayUnitCollectionName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(indices, displayUnitCollectionName, loadedItemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    // Sorted item-filtered collection range.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange indices, String displayUnitCollectionName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(indices, displayUnitCollectionName, loadedItemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    // Item-filtered count with a category argument.
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            // 2147483646 marks an invalid result from the DAO
            if (count != BaseKit.NotFound)
                return count;
        }

        return 0;
    }

    // Index lookup with category; the last list is passed to the DAO as the item identifiers.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedSeriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, displayUnitCollectionName, categoryName, loadedSeriesIdentifiers);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Sorted lookup with category and item identifiers.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, displayUnitCollectionName, categoryName, loadedItemIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Range with category and item identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange indices, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(indices, displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    // Sorted range with category and item identifiers.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange indices, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(indices, displayUnitCollectionName, categoryName, loadedItemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    // Count through the category-for-item DAO query.
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            // 2147483646 marks an invalid result from the DAO
            if (count != BaseKit.NotFound)
                return count;
        }

        return 0;
    }

    // Index lookup through the category-for-item query.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Sorted lookup through the category-for-item query.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, displayUnitCollectionName, categoryName, loadedItemIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Range through the category-for-item query.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange indices, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(indices, displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    // Sorted range through the category-for-item query.
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange indices, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(indices, displayUnitCollectionName, categoryName, loadedItemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    /**
     * The membership argument is the only thing that separates this overload from the
     * three-argument count above. The invalid marker still maps to 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String displayUnitCollectionName, String categoryName, String membership, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(displayUnitCollectionName, categoryName, membership, loadedItemIdentifiers);
            // 2147483646 marks an invalid result from the DAO
            if (count != BaseKit.NotFound)
                return count;
        }

        return 0;
    }

    // Index lookup with category, membership and item identifiers.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String displayUnitCollectionName, String categoryName, String membership, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, displayUnitCollectionName, categoryName, membership, loadedItemIdentifiers);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Sorted lookup with category, membership and item identifiers.
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String displayUnitCollectionName, String categoryName, String membership, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, displayUnitCollectionName, categoryName, membership, loadedItemIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

//----------------------------------------------------------------------------------------
// StoreCatalog
//----------------------------------------------------------------------------------------


	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String collectionName, String categoryName, String identifier, ArrayList<String> identifiers) {
		// Range with category, an extra identifier string and item identifiers, all passed to the
		// DAO.
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, categoryName, identifier, identifiers);
			if (displayUnits != null) {
				for (DisplayUnit displayUnit : displayUnits) {
					appendAuxiliaryForDisplayUnit(displayUnit);
				}
				return displayUnits;
			}
		}
		return null;
	}
	
	// Sorted form of the range above.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, String identifier, ArrayList<String> identifiers, CatalogSortRule sortRule) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, categoryName, identifier, identifiers, sortRule);
			if (displayUnits != null) {
				for (DisplayUnit displayUnit : displayUnits) {
					appendAuxiliaryForDisplayUnit(displayUnit);
				}
				return displayUnits;
			}
		}
		return null;
	}
	
	// Database write plus cache removal; mCollections is unchanged.
	public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setDisplayUnitInCollectionOfName(displayUnit, collectionName);
		}
		synchronized (mDisplayUnitCache) {
			mDisplayUnitCache.remove(displayUnit.getIdentifier());
		}
	}
	
	// Database only; the in-memory collection lists are not searched.
	public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
			if (displayUnit != null) {
				appendAuxiliaryForDisplayUnit(displayUnit);
				return displayUnit;
			}
		}
		return null;
	}
	
	// Only the database row is removed here.
	public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.removeDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
		}
	}
	
	// Drops cached "collection" units owned by this name after the database delete.
	public void removeDisplayUnitsInCollectionOfName(String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.removeDisplayUnitsInCollectionOfName(collectionName);
		}
		removeCachedDisplayUnitsOfType("collection", collectionName);
	}
	
	// Only the database links for the category are deleted.
	public void removeDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
		}
	}
	
	// Database-only test for one collection name.
	public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.hasDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
		}
		return false;
	}
	
	// Database-only test across all collections.
	public boolean hasDisplayUnitForIdentifierInCollections(String identifier) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.hasDisplayUnitForIdentifierInCollections(identifier);
		}
		return false;
	}
	
	// Category links for collection units exist only in the database.
	public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	// Removes category links for one collection unit in the database.
	public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	// Returns the DAO's category list for the unit, or null without a database.
	public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.getCategoriesInCollectionsForDisplayUnit(displayUnit);
		}
		return null;
	}
	
	// Database-only category test for one collection unit.
	public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		return false;
	}
	
	// Reads the whole collection as one range from 0 to its count and adds the categories unit by
	// unit through the DAO.
	public void addCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0, numberOfDisplayUnits), collectionName);
		for (DisplayUnit displayUnit : displayUnits) {
			addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	// Whole-collection range, removing the categories from each unit.
	public void removeCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0, numberOfDisplayUnits), collectionName);
		for (DisplayUnit displayUnit : displayUnits) {
			removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}

	// Only the first unit's answer counts; an empty collection gives false.
	public boolean hasCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0, numberOfDisplayUnits), collectionName);
		for (DisplayUnit displayUnit : displayUnits) {
			return hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		return false;
	}

	// Reads every unit of one collection category and adds the categories to each.
	public void addCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfNameForCategory(new NSRange(0, numberOfDisplayUnits), collectionName, categoryName);
		for (DisplayUnit displayUnit : displayUnits) {
			addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	// Removes the categories from every unit of one collection category.
	public void removeCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfNameForCategory(new NSRange(0, numberOfDisplayUnits), collectionName, categoryName);
		for (DisplayUnit displayUnit : displayUnits) {
			removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	// Checks only the first unit of the category.
	public boolean hasCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfNameForCategory(new NSRange(0, numberOfDisplayUnits), collectionName, categoryName);
		for (DisplayUnit displayUnit : displayUnits) {
			return hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		return false;
	}

	// State parameters live only in the database. Without one, set and reset do nothing and get
	// returns null.
	public void setStateParamsForIdentifier(HashMap<String, Object> stateParams, String identifier) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setStateParamsForIdentifier(stateParams, identifier);
		}
	}
	
	public void resetStateParamsForIdentifier(String identifier) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.resetStateParamsForIdentifier(identifier);
		}
	}
	
	public void resetAllStateParams() {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.resetAllStateParams();
		}
	}

	public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.getStateParamsForIdentifier(identifier);
		}
		return null;
	}

	// Checks collections, showcases, panes and then banners, all through the database. A
	// memory-only catalog always gets false here.
	public boolean hasDisplayUnitForIdentifier(String identifier) {
		if (hasDisplayUnitForIdentifierInCollections(identifier)) return true;
		if (hasDisplayUnitForIdentifierInShowcases(identifier)) return true;
		if (hasDisplayUnitForIdentifierInPanes(identifier)) return true;
		if (hasDisplayUnitForIdentifierInBanners(identifier)) return true;
		return false;
	}
	
	// Finds the unit in collections, showcases, panes and then banners, each memory first and then
	// the database. The categories are added in the first container that has it; an identifier
	// found nowhere changes nothing.
	public void addCategoriesForIdentifier(ArrayList<String> categoryNames, String identifier) {
		DisplayUnit displayUnit;
		if ((displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier)) != null) {
			addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier)) != null) {
			addCategoriesInShowcasesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInPanesForIdentifier(identifier)) != null) {
			addCategoriesInPanesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInBannersForIdentifier(identifier)) != null) {
			addCategoriesInBannersForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	// Same container search order as addCategoriesForIdentifier, removing the categories instead.
	public void removeCategoriesForIdentifier(ArrayList<String> categoryNames, String identifier) {
		DisplayUnit displayUnit;
		if ((displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier)) != null) {
			removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier)) != null) {
			removeCategoriesInShowcasesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInPanesForIdentifier(identifier)) != null) {
			removeCategoriesInPanesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInBannersForIdentifier(identifier)) != null) {
			removeCategoriesInBannersForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	// Answers from the first container that holds the identifier and false when none does.
	public boolean hasCategoriesForIdentifier(ArrayList<String> categoryNames, String identifier) {
		DisplayUnit displayUnit;
		if ((displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier)) != null) {
			return hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier)) != null) {
			return hasCategoriesInShowcasesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInPanesForIdentifier(identifier)) != null) {
			return hasCategoriesInPanesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInBannersForIdentifier(identifier)) != null) {
			return hasCategoriesInBannersForDisplayUnit(categoryNames, displayUnit);
		}
		return false;
	}

    // Localized strings come only from the database. No DAO gives null, which
    // scriptLocalizedStringForKey turns into the key itself.
    public String getLocalizedStringForKey(String key, String language) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.getLocalizedStringForKey(key, language);
        }
        return null;
    }

	// An existing product object is updated in place through updateWithProduct, so references
	// handed out earlier see the new values. A new identifier stores the given object. The
	// database receives the given product either way.
	public void setProduct(StoreProduct product) {
		synchronized (mProducts) {
			StoreProduct cache = mProducts.get(product.getIdentifier());
			if (cache != null) {
				cache.updateWithProduct(product);
			} else {
				mProducts.put(product.getIdentifier(), product);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setProduct(product);
		}
	}

	// Memory first. A product read from the database is put into mProducts, so the next call
	// answers from memory.
	public StoreProduct getProductForIdentifier(String identifier) {
		synchronized (mProducts) {
			StoreProduct product = mProducts.get(identifier);
			if (product != null) return product;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StoreProduct product = mCatalogDAO.getProductForIdentifier(identifier);
			if (product != null) {
				synchronized (mProducts) {
					mProducts.put(identifier, product);
				}
				return product;
			}
		}
		return null;
	}

	// Same merge-then-write rule as setProduct, applied to series.
	public void setSeries(StoreSeries series) {
		synchronized (mSeries) {
			StoreSeries cache = mSeries.get(series.getIdentifier());
			if (cache != null) {
				cache.updateWithSeries(series);
			} else {
				mSeries.put(series.getIdentifier(), series);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setSeries(series);
		}
	}

	// Memory first; a series found in the database is added to mSeries.
	public StoreSeries getSeriesForIdentifier(String identifier) {
		synchronized (mSeries) {
			StoreSeries series = mSeries.get(identifier);
			if (series != null) return series;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StoreSeries series = mCatalogDAO.getSeriesForIdentifier(identifier);
			if (series != null) {
				synchronized (mSeries) {
					mSeries.put(identifier, series);
				}
				return series;
			}
		}
		return null;
	}

	// Merges into an existing item object, or stores the new one, then writes to the database.
	public void setItem(StoreItem item) {
		synchronized (mItems) {
			StoreItem cache = mItems.get(item.getIdentifier());
			if (cache != null) {
				cache.updateWithItem(item);
			} else {
				mItems.put(item.getIdentifier(), item);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setItem(item);
		}
	}

	// Memory first; a database hit is cached in mItems.
	public StoreItem getItemForIdentifier(String identifier) {
		synchronized (mItems) {
			StoreItem item = mItems.get(identifier);
			if (item != null) return item;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StoreItem item = mCatalogDAO.getItemForIdentifier(identifier);
			if (item != null) {
				synchronized (mItems) {
					mItems.put(identifier, item);
				}
				return item;
			}
		}
		return null;
	}

	// Merge-or-store for memberships, followed by a database write.
	public void setMembership(StoreMembership membership) {
		synchronized (mMemberships) {
			StoreMembership cache = mMemberships.get(membership.getIdentifier());
			if (cache != null) {
				cache.updateWithMembership(membership);
			} else {
				mMemberships.put(membership.getIdentifier(), membership);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setMembership(membership);
		}
	}

	// Memory first; a database hit is cached in mMemberships.
	public StoreMembership getMembershipForIdentifier(String identifier) {
		synchronized (mMemberships) {
			StoreMembership membership = mMemberships.get(identifier);
			if (membership != null) return membership;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StoreMembership membership = mCatalogDAO.getMembershipForIdentifier(identifier);
			if (membership != null) {
				synchronized (mMemberships) {
					mMemberships.put(identifier, membership);
				}
				return membership;
			}
		}
		return null;
	}

	// Merge-or-store for points, followed by a database write.
	public void setPoints(StorePoints points) {
		synchronized (mPoints) {
			StorePoints cache = mPoints.get(points.getIdentifier());
			if (cache != null) {
				cache.updateWithPoints(points);
			} else {
				mPoints.put(points.getIdentifier(), points);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setPoints(points);
		}
	}

	// Memory first; a database hit is cached in mPoints.
	public StorePoints getPointsForIdentifier(String identifier) {
		synchronized (mPoints) {
			StorePoints points = mPoints.get(identifier);
			if (points != null) return points;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StorePoints points = mCatalogDAO.getPointsForIdentifier(identifier);
			if (points != null) {
				synchronized (mPoints) {
					mPoints.put(identifier, points);
				}
				return points;
			}
		}
		return null;
	}



    // Merge-or-store for events, followed by a database write.
    public void setEvent(StoreEvent event) {
        synchronized (mEvents) {
            StoreEvent previousEvent = mEvents.get(event.getIdentifier());
            if (previousEvent != null) {
                previousEvent.updateWithEvent(event);
            } else {
                mEvents.put(event.getIdentifier(), event);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setEvent(event);
        }
    }

    // Memory first; a database hit is cached in mEvents.
    public StoreEvent getEventForIdentifier(String identifier) {
        synchronized (mEvents) {
            StoreEvent event = mEvents.get(identifier);
            if (event != null) {
                return event;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            StoreEvent event = mCatalogDAO.getEventForIdentifier(identifier);
            if (event != null) {
                synchronized (mEvents) {
                    mEvents.put(identifier, event);
                }
                return event;
            }
        }

        return null;
    }

    // Merge-or-store for apps, followed by a database write.
    public void setApp(StoreApp app) {
        synchronized (mApps) {
            StoreApp previousApp = mApps.get(app.getIdentifier());
            if (previousApp != null) {
                previousApp.updateWithApp(app);
            } else {
                mApps.put(app.getIdentifier(), app);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setApp(app);
        }
    }

    // Memory first; a database hit is cached in mApps.
    public StoreApp getAppForIdentifier(String identifier) {
        synchronized (mApps) {
            StoreApp app = mApps.get(identifier);
            if (app != null) {
                return app;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            StoreApp app = mCatalogDAO.getAppForIdentifier(identifier);
            if (app != null) {
                synchronized (mApps) {
                    mApps.put(identifier, app);
                }
                return app;
            }
        }

        return null;
    }

    // Merge-or-store for ads, followed by a database write.
    public void setAd(StoreAd ad) {
        synchronized (mAds) {
            StoreAd previousAd = mAds.get(ad.getIdentifier());
            if (previousAd != null) {
                previousAd.updateWithAd(ad);
            } else {
                mAds.put(ad.getIdentifier(), ad);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setAd(ad);
        }
    }

    // Memory first; a database hit is cached in mAds.
    public StoreAd getAdForIdentifier(String identifier) {
        synchronized (mAds) {
            StoreAd ad = mAds.get(identifier);
            if (ad != null) {
                return ad;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            StoreAd ad = mCatalogDAO.getAdForIdentifier(identifier);
            if (ad != null) {
                synchronized (mAds) {
                    mAds.put(identifier, ad);
                }
                return ad;
            }
        }

        return null;
    }

    // Merge-or-store for notifications, followed by a database write.
    public void setNotification(StoreNotification notification) {
        synchronized (mNotifications) {
            StoreNotification previousNotification = mNotifications.get(notification.getIdentifier());
            if (previousNotification != null) {
                previousNotification.updateWithNotification(notification);
            } else {
                mNotifications.put(notification.getIdentifier(), notification);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setNotification(notification);
        }
    }

    // Memory first; a database hit is cached in mNotifications.
    public StoreNotification getNotificationForIdentifier(String identifier) {
        synchronized (mNotifications) {
            StoreNotification notification = mNotifications.get(identifier);
            if (notification != null) {
                return notification;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            StoreNotification notification = mCatalogDAO.getNotificationForIdentifier(identifier);
            if (notification != null) {
                synchronized (mNotifications) {
                    mNotifications.put(identifier, notification);
                }
                return notification;
            }
        }

        return null;
    }

    // Search order: the cache (skipped when forceRefresh is true), then showcases, banners,
    // categories, panes and collections, each memory before database. The result is not written
    // back into the cache.
    public DisplayUnit getDisplayUnitForIdentifier(String identifier, boolean forceRefresh) {
        DisplayUnit displayUnit;

        displayUnit = forceRefresh ? null : getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInBannersForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInCategoriesForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInPanesForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier);
        }

        return displayUnit;
    }

    // Uses the cache when it has the identifier.
    public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        return getDisplayUnitForIdentifier(identifier, false);
    }

    // Only cacheDisplayUnit puts entries here; the set, remove and reset methods and
    // loadCatalogData take them out.
    public DisplayUnit getCachedDisplayUnitForIdentifier(String identifier) {
        synchronized (mDisplayUnitCache) {
            return (DisplayUnit) mDisplayUnitCache.get(identifier);
        }
    }

    // Keyed by the unit's identifier alone, so a later unit with the same identifier replaces the
    // earlier one whatever its type.
    public void cacheDisplayUnit(DisplayUnit displayUnit) {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
        }
    }

    // Removes by the unit's identifier, so any cached unit sharing that identifier goes too.
    public void uncacheDisplayUnit(DisplayUnit displayUnit) {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    // Scans every category scheme in HashMap order. The unit is owned by the scheme key and gets
    // its auxiliary data merged.
    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {
        synchronized (mCategories) {
            for (String groupIdentifier : mCategories.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mCategories.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        DisplayUnit displayUnit = new DisplayUnit(categoryIdentifier, "category", groupIdentifier, categoryDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInCategoriesForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Scans every pane name in HashMap order; the first dictionary whose "id" matches becomes a
    // "panes" unit owned by that name.
    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        synchronized (mPanes) {
            for (String groupIdentifier : mPanes.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mPanes.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        return new DisplayUnit(identifier, "panes", groupIdentifier, categoryDict);
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInPanesForIdentifier(identifier);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Scans every banner name for the first "id" match; the owner is the banner name.
    public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier) {
        synchronized (mBanners) {
            for (String groupIdentifier : mBanners.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mBanners.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", groupIdentifier, categoryDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInBannersForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Scans every showcase name, "__DEFAULT__" included, for the first "id" match.
    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
        synchronized (mShowcases) {
            for (String groupIdentifier : mShowcases.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mShowcases.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", groupIdentifier, categoryDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInShowcasesForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Scans every collection name for the first "id" match.
    public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {
        synchronized (mCollections) {
            for (String groupIdentifier : mCollections.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mCollections.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", groupIdentifier, categoryDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInCollectionsForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    // Looks up the series identifier in the "series" purchase map. The unit is typed "purchase"
    // and owned by "series"; the item, membership and points versions use "items", "memberships"
    // and "points".
    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
        synchronized (mPurchases) {
            HashMap seriesMap = (HashMap) mPurchases.get("series");
            if (seriesMap != null) {
                HashMap purchaseDict = NSDictionary.getDictionaryForKey(seriesMap, series.getIdentifier());
                if (purchaseDict != null) {
                    return new DisplayUnit(series.getIdentifier(), "purchase", "series", purchaseDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfSeries(series);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Purchase lookup under the "items" kind, then the database.
    public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item) {
        synchronized (mPurchases) {
            HashMap itemMap = (HashMap) mPurchases.get("items");
            if (itemMap != null) {
                HashMap purchaseDict = NSDictionary.getDictionaryForKey(itemMap, item.getIdentifier());
                if (purchaseDict != null) {
                    return new DisplayUnit(item.getIdentifier(), "purchase", "items", purchaseDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfItem(item);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Purchase lookup under the "memberships" kind, then the database.
    public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership) {
        synchronized (mPurchases) {
            HashMap membershipMap = (HashMap) mPurchases.get("memberships");
            if (membershipMap != null) {
                HashMap purchaseDict = NSDictionary.getDictionaryForKey(membershipMap, membership.getIdentifier());
                if (purchaseDict != null) {
                    return new DisplayUnit(membership.getIdentifier(), "purchase", "memberships", purchaseDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfMembership(membership);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Purchase lookup under the "points" kind, then the database.
    public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points) {
        synchronized (mPurchases) {
            HashMap pointsMap = (HashMap) mPurchases.get("points");
            if (pointsMap != null) {
                HashMap purchaseDict = NSDictionary.getDictionaryForKey(pointsMap, points.getIdentifier());
                if (purchaseDict != null) {
                    return new DisplayUnit(points.getIdentifier(), "purchase", "points", purchaseDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfPoints(points);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Promo lookup under the "series" kind. The unit is typed "promo" and owned by the kind name.
    public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series) {
        synchronized (mPromos) {
            HashMap seriesMap = (HashMap) mPromos.get("series");
            if (seriesMap != null) {
                HashMap promoDict = NSDictionary.getDictionaryForKey(seriesMap, series.getIdentifier());
                if (promoDict != null) {
                    return new DisplayUnit(series.getIdentifier(), "promo", "series", promoDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfSeries(series);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Promo lookup under the "items" kind, then the database.
    public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item) {
        synchronized (mPromos) {
            HashMap itemMap = (HashMap) mPromos.get("items");
            if (itemMap != null) {
                HashMap promoDict = NSDictionary.getDictionaryForKey(itemMap, item.getIdentifier());
                if (promoDict != null) {
                    return new DisplayUnit(item.getIdentifier(), "promo", "items", promoDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfItem(item);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Promo lookup under the "memberships" kind, then the database.
    public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership) {
        synchronized (mPromos) {
            HashMap membershipMap = (HashMap) mPromos.get("memberships");
            if (membershipMap != null) {
                HashMap promoDict = NSDictionary.getDictionaryForKey(membershipMap, membership.getIdentifier());
                if (promoDict != null) {
                    return new DisplayUnit(membership.getIdentifier(), "promo", "memberships", promoDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfMembership(membership);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Promo lookup under the "points" kind, then the database.
    public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points) {
        synchronized (mPromos) {
            HashMap pointsMap = (HashMap) mPromos.get("points");
            if (pointsMap != null) {
                HashMap promoDict = NSDictionary.getDictionaryForKey(pointsMap, points.getIdentifier());
                if (promoDict != null) {
                    return new DisplayUnit(points.getIdentifier(), "promo", "points", promoDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfPoints(points);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Reading lookup under the "series" kind. The unit is typed "reading" and owned by "series".
    public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series) {
        synchronized (mReadings) {
            HashMap seriesMap = (HashMap) mReadings.get("series");
            if (seriesMap != null) {
                HashMap readingDict = NSDictionary.getDictionaryForKey(seriesMap, series.getIdentifier());
                if (readingDict != null) {
                    return new DisplayUnit(series.getIdentifier(), "reading", "series", readingDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForReadingOfSeries(series);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    // Reading lookup under the "items" kind, then the database.
    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
        synchronized (mReadings) {
            HashMap itemMap = (HashMap) mReadings.get("items");
            if (itemMap != null) {
                HashMap readingDict = NSDictionary.getDictionaryForKey(itemMap, item.getIdentifier());
                if (readingDict != null) {
                    return new DisplayUnit(item.getIdentifier(), "reading", "items", readingDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForReadingOfItem(item);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }



    /**
     * Auxiliary 정보를 조회한다. (먼저 mAuxiliary, 없으면 CatalogDAO)
     * product-identifier -> Auxiliary 정보를 Dictionary 형태로서 반환한다.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        HashMap dataDict;

        // Memory path: mAuxiliary["products"][product identifier]. A missing level at either step
        // falls through to the database.
        synchronized (mAuxiliary) {
            HashMap auxProducts = NSDictionary.getDictionaryForKey(mAuxiliary, "products");
            if (auxProducts != null) {
                HashMap productDict = NSDictionary.getDictionaryForKey(auxProducts, product.getIdentifier());
                if (productDict != null) {
                    return productDict;
                }
            }
        }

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

        // Memory path: mAuxiliary["series"][series identifier].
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

        // Memory path: mAuxiliary["items"][item identifier].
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
            // Matches on each unit's "item" field rather than its "id", and uses the item
            // identifier as the unit identifier. The first showcase in HashMap order that lists
            // the item wins.
            Iterator<String> iter = mShowcases.keySet().iterator();

            while (iter.hasNext()) {
                String showcaseName = iter.next();
                ArrayList<HashMap> showcaseList = (ArrayList<HashMap>)mShowcases.get(showcaseName);

                for (HashMap showcaseDict : showcaseList) {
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

    // An identifier present in mProducts is enough; otherwise the database decides.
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

    // An identifier present in mItems is enough; otherwise the database decides.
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

    // The newness window comes from "newly-days", default "7". For example, a date 3 days old
    // gives 259200 seconds, which is under 7 × 86400 = 604800, so the answer is true. A null date
    // is always false.
    public boolean isNewlyDate(Date date) {
        String newlyDaysString = NSDictionary.getStringForKey(mCatalog.getDataDict(), "newly-days", "7");
        int newlyDays = NSString.integerValue(newlyDaysString);

        if (date == null) {
            return false;
        }
        // Elapsed time in whole seconds.
        long interval = (new Date().getTime() - date.getTime()) / 1000;

        if (interval < newlyDays * 24 * 60 * 60) {
            return true;
        }
        return false;
    }







    //
    // Database
    //




    public boolean isNetworkRequired() {
        // Reads "network-required", a different key from the "needs-network" value behind
        // needsNetwork().
        String flag = NSDictionary.getStringForKey(mCatalog.getDataDict(), "network-required");
        if (flag != null && flag.equals("yes")) {
            return true;
        }
        return false;
    }



    // These path and image helpers delegate to the resource loader and create it first when
    // needed.
    public String getResourcePathWithName(String fileName) {
        return getResourceLoader().getResourcePathWithName(fileName);
    }
    public String getResourcePathWithName(String name, String directory) {
        return getResourceLoader().getResourcePathWithName(name, directory);
    }
    public String getDataPathWithName(String fileName) {
        return getResourceLoader().getDataPathWithName(fileName);
    }
    public String getDataPathWithName(String name, String directory) {
        return getResourceLoader().getDataPathWithName(name, directory);
    }
    public Uri getResourceURLWithName(String fileName) {
        return getResourceLoader().getResourceURLWithName(fileName);
    }
    public Uri getResourceURLWithName(String name, String directory) {
        return getResourceLoader().getResourceURLWithName(name, directory);
    }


    public UIImage getResourceImageNamed(String fileName) {
        return getResourceLoader().loadImageNamed(fileName);
    }
    public UIImage getResourceImageNamed(String fileName, boolean landscaped) {
        return getResourceLoader().loadImageNamed(fileName, landscaped);
    }

    // Finds catalog.sqlite among the resources. When that path lies under the asset path, the file
    // is copied once into the data directory and opened there; otherwise it is opened in place.
    // The auxiliary database is always a data-path file, copied from the
    // "Papyrus/auxiliary.sqlite" asset when missing.
    private void loadDatabase() {
        String catalogPath;
        // Sqlite 자원이 catalog.sqlite 사용함
        String resourceDatabasePath = mCatalog.getResourcePathWithName("catalog.sqlite");
        String auxiliaryDatabasePath = mCatalog.getDataPathWithName("auxiliary.sqlite");

        if (resourceDatabasePath == null) {
            resourceDatabasePath = mCatalog.getDataPathWithName("catalog.sqlite");

            if (!BKFileManager.fileExistsAtPath(resourceDatabasePath)) {
                String path = "Papyrus/" + "auxiliary.sqlite";
                BKAssetManager.copyItemAtPath(path, resourceDatabasePath);
            }
        }

        // 해당 경로가 자원(asset)을 사용하고 있는지 유무 확인 로직
        if (NSString.hasPrefix(resourceDatabasePath, mCatalog.getAssetPath())) {

            // An existing copy is reused; discardDatabase deletes it to force a fresh copy on the
            // next load.
            catalogPath = mCatalog.getDataPathWithName("catalog.sqlite");

            if (!BKFileManager.fileExistsAtPath(catalogPath)) {
                // A relative path is read through the asset manager and an absolute one through
                // the file system.
                if (!NSString.hasPrefix(resourceDatabasePath, "/")) {
                    BKAssetManager.copyItemAtPath(resourceDatabasePath, catalogPath);
                }
                else {
                    BKFileManager.copyItemAtPath(resourceDatabasePath, catalogPath);
                }
            }
        }
        else {
            catalogPath = resourceDatabasePath;
        }

        if (!BKFileManager.fileExistsAtPath(auxiliaryDatabasePath)) {
            String path = "Papyrus/" + "auxiliary.sqlite";
            BKAssetManager.copyItemAtPath(path, auxiliaryDatabasePath);
        }

        // mDefaultStore is handed to the DAO, so "default-store" must already be read.
        // loadCatalogData reads it first.
        mCatalogDAO = CatalogDAO.initWithResourcePath(catalogPath, auxiliaryDatabasePath, mDefaultStore);
    }

    // Does nothing when no DAO is open. loadCatalogData calls it before every possible
    // loadDatabase, so a reload never leaves two DAOs.
    private void unloadDatabase() {
        if (mCatalogDAO != null) {
            mCatalogDAO.release();
            mCatalogDAO = null;
        }
    }

    // Deletes only the data-path copy; a database opened in place from the resource path is not
    // touched.
    private void discardDatabase() {
        String catalogPath = mCatalog.getDataPathWithName("catalog.sqlite");
        if (BKFileManager.fileExistsAtPath(catalogPath)) {
            BKFileManager.removeItemAtPath(catalogPath);
        }
    }

    // Rebuilds all in-memory state from the PapyrusCatalog's data dictionary. Scalar settings come
    // first, because the database and product steps read mDefaultStore. Each map is then cleared
    // and refilled, so data removed from the dictionary disappears, and the display-unit cache is
    // cleared last.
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

        // The old DAO is released before deciding whether to open a new one, so turning
        // "uses-database" off also closes it.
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
        // Clearing before updating turns the merge-only update methods into a full replace.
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

        // Each named list is copied into a new ArrayList, so appends and clears touch only this
        // catalog. The dictionaries inside the list are still shared with the data dictionary.
        for (String key : (Set<String>)safeDictionary.keySet()) {
            arrayKey = NSDictionary.getArrayForKey(safeDictionary, key);
            arrayUnit = new ArrayList(arrayKey);
            synchronized (mPanes) {
                mPanes.put(key, arrayUnit);
            }
            // Indexing right after storing each name consumes the panes' "categories" keys.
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
            // Banner index built per name, in the same way as panes.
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
            // Showcase index built per name.
            updateCategoryForShowcaseOfName(key);
        }

        // SHOWCASE ('__DEFAULT__' 이름으로 저장)

        arrayKey = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "showcase");
        // A top-level "showcase" array becomes the "__DEFAULT__" showcase, replacing any
        // "__DEFAULT__" entry from "showcases" above. Its category index is then appended to.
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
            // Collection index built per name.
            updateCategoryForCollectionOfName(key);
        }

        // PURCHASES
        safeDictionary = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(), "purchases");
        synchronized (mPurchases) {
            mPurchases.clear();
        }
        for (String key : (Set<String>)safeDictionary.keySet()) {
            dictionary = NSDictionary.getDictionaryForKey(safeDictionary, key);
            // Shallow copy of one kind's map, so the update and reset methods change this copy and
            // not the data dictionary's map.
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

        // Cleared last, so no unit built from the previous data survives the load.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.clear();
        }
    }

    // When the unit's dictionary names another unit under "auxiliary", that unit is found through
    // getDisplayUnitForIdentifier and its dictionary appended. An empty or missing key, or an
    // unknown identifier, leaves the unit unchanged. Units found through showcase, banner,
    // category or collection lookups have already merged their own auxiliary data.
    private void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit) {
        String auxiliaryKey = NSDictionary.getStringForKey(displayUnit.getDataDict(), "auxiliary");
        if (auxiliaryKey != null && auxiliaryKey.length() > 0) {
            DisplayUnit auxiliaryUnit = getDisplayUnitForIdentifier(auxiliaryKey);
            if (auxiliaryUnit != null) {
                displayUnit.appendDataDict(auxiliaryUnit.getDataDict());
            }
        }
    }



    // Sort choices that getSortKeyForSortType turns into dictionary keys.
    public enum ShowcaseSortType {
        RECOMMEND,
        RECENT,
        TITLE,
        AUTHOR
    }

    // NOORDER sorts the same as ASCENDING in getComparatorForSortKey.
    public enum ShowcaseSortOrder {
        ASCENDING,
        DESCENDING,
        RANDOM,
        NOORDER
    }

    // Drops every cached display unit of the given type that belongs to the given owner.
    private void removeCachedDisplayUnitsOfType(String type, String owner) {
        synchronized (mDisplayUnitCache) {
            ArrayList<String> removeKeys = new ArrayList<String>();
            // Keys are collected first and removed after the loop, so the map is not changed while
            // its values are being iterated.
            for (Object value : mDisplayUnitCache.values()) {
                DisplayUnit displayUnit = (DisplayUnit) value;
                if (displayUnit.getType().equals(type)
                        && displayUnit.getOwner().equals(owner)) {
                    removeKeys.add(displayUnit.getIdentifier());
                }
            }
            NSDictionary.removeObjectsForKeys(mDisplayUnitCache, removeKeys);
        }
    }

    // TITLE maps to "title" and AUTHOR to "author"; RECOMMEND, RECENT and null all fall back to
    // "id".
    public static String getSortKeyForSortType(
            final ShowcaseSortType sortType) {
        if (sortType == ShowcaseSortType.TITLE) {
            return "title";
        } else if (sortType == ShowcaseSortType.AUTHOR) {
            return "author";
        }
        return "id";
    }

    // Compares the string values under sortKey through NSString.compare, and DESCENDING swaps the
    // operands. A null order returns null, which the in-memory showcase sorts treat as leaving the
    // list unsorted.
    public static Comparator<HashMap<String, Object>> getComparatorForSortKey(
            final String sortKey, final ShowcaseSortOrder sortOrder) {
        if (sortOrder == ShowcaseSortOrder.ASCENDING
                || sortOrder == ShowcaseSortOrder.NOORDER) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs,
                                   HashMap<String, Object> rhs) {
                    String lh = NSDictionary.getStringForKey(lhs, sortKey);
                    String rh = NSDictionary.getStringForKey(rhs, sortKey);
                    return NSString.compare(lh, rh);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.DESCENDING) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs,
                                   HashMap<String, Object> rhs) {
                    String lh = NSDictionary.getStringForKey(lhs, sortKey);
                    String rh = NSDictionary.getStringForKey(rhs, sortKey);
                    return NSString.compare(rh, lh);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.RANDOM) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs,
                                   HashMap<String, Object> rhs) {
                    Random rand = new Random();
                    int num = rand.nextInt(2) + 1;
                    return (num % 2) == 0 ? -1 : 1;
                }
            };
		}
		
		return null;
	}

	//==============================================================================================
	// StoreCatalogExport

	@Override
	public int scriptCountForKey( BKScriptContext context, String key, String name, String category, String subcategory )
	{
		// Counts for scripts. key picks the container kind, and a non-null category picks the
		// category index. subcategory is accepted but unused, and an unknown key counts 0.
		if (key.equals("showcase")) {
			if (category != null) {
				return this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(name, category);
			} else {
				return this.getNumberOfDisplayUnitsInShowcaseOfName(name);
			}
		} else if (key.equals("collection")){
			if (category != null) {
				return this.getNumberOfDisplayUnitsInCollectionOfNameForCategory(name, category);
			} else {
				return this.getNumberOfDisplayUnitsInCollectionOfName(name);
			}
		} else if (key.equals("panes")){
			if (category != null) {
				return this.getNumberOfDisplayUnitsInPanesOfNameForCategory(name, category);
			} else {
				return this.getNumberOfDisplayUnitsInPanesOfName(name);
			}
		} else if (key.equals("banner")) {
			if (category != null) {
				return this.getNumberOfDisplayUnitsInBannerOfNameForCategory(name, category);
			} else {
				return this.getNumberOfDisplayUnitsInBannerOfName(name);
			}
		}
		
		return 0;
	}

	// Every branch turns the script's range and sort arrays into an NSRange and a CatalogSortRule,
	// and returns the units' dictionaries. With no category, a showcase subcategory is passed as
	// the membership name and a collection subcategory as the category argument. An unknown key or
	// a null result gives null.
	@Override
	public ArrayList<Object> scriptValuesForKey( BKScriptContext context, String key, String name, String category, String subcategory, ArrayList<Object> range, ArrayList<Object> sort )
	{
		if (key.equals("showcase")) {
			if (category != null) {
				if (subcategory != null) {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule( getRangeFromValues(range), name, category, subcategory, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory( getRangeFromValues(range), name, category, subcategory );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				} else {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule( getRangeFromValues(range), name, category, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory( getRangeFromValues(range), name, category );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				}
			} else {
				if (subcategory != null) {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule( getRangeFromValues(range), name, subcategory, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName( getRangeFromValues(range), name, subcategory );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				} else {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule( getRangeFromValues(range), name, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName( getRangeFromValues(range), name );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				}
			}
		} else if (key.equals("collection")) {
			if (category != null) {
				if (subcategory != null) {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule( getRangeFromValues(range), name, category, subcategory, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory( getRangeFromValues(range), name, category, subcategory );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				} else {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule( getRangeFromValues(range), name, category, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory( getRangeFromValues(range), name, category );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				}
			} else {
				if (subcategory != null) {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule( getRangeFromValues(range), name, subcategory, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName( getRangeFromValues(range), name, subcategory );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				} else {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule( getRangeFromValues(range), name, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName( getRangeFromValues(range), name );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				}
			}
		} else if (key.equals("panes")) {
			if (category != null) {
				ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInPanesOfNameForCategory( getRangeFromValues(range), name, category );
				if (displayUnits != null) {
					return getDataArrayFromDisplayUnits( displayUnits );
				}
			} else {
				ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInPanesOfName( getRangeFromValues(range), name );
				if (displayUnits != null) {
					return getDataArrayFromDisplayUnits( displayUnits );
				}
			}
		} else if (key.equals("banner")) {
			if (category != null) {
				ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInBannerOfNameForCategory( getRangeFromValues(range), name, category );
				if (displayUnits != null) {
					return getDataArrayFromDisplayUnits( displayUnits );
				}
			} else {
				ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInBannerOfName( getRangeFromValues(range), name );
				if (displayUnits != null) {
					return getDataArrayFromDisplayUnits( displayUnits );
				}
			}
		}
		
		return null;
	}

	// The literal key "null" searches every container through getDisplayUnitForIdentifier.
	// Container keys use the database-only identifier lookups, so name matters there, and model
	// keys return the model's dictionary.
	@Override
	public Object scriptValueForKey( BKScriptContext context, String key, String name, String identifier )
	{
		if (key.equals("null")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifier( identifier );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("showcase")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInShowcaseOfName( identifier, name );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("collection")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInCollectionOfName( identifier, name );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("panes")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInPanesOfName( identifier, name );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("banner")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInBannerOfName( identifier, name );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("subcatalog")) {
			DisplayUnit displayUnit = this.getDisplayUnitForSubcatalog( identifier );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("product")) {
			StoreProduct product = this.getProductForIdentifier(identifier);
			if (product != null) {
				return product.getDataDict();
			}
		} else if (key.equals("series")) {
			StoreSeries series = this.getSeriesForIdentifier(identifier);
			if (series != null) {
				return series.getDataDict();
			}
		} else if (key.equals("item")) {
			StoreItem item = this.getItemForIdentifier(identifier);
			if (item != null) {
				return item.getDataDict();
			}
		} else if (key.equals("membership")) {
			StoreMembership membership = this.getMembershipForIdentifier(identifier);
			if (membership != null) {
				return membership.getDataDict();
			}
		} else if (key.equals("points")) {
			StorePoints points = this.getPointsForIdentifier(identifier);
			if (points != null) {
				return points.getDataDict();
			}
		} else if (key.equals("event")) {
			StoreEvent event = this.getEventForIdentifier(identifier);
			if (event != null) {
				return event.getDataDict();
			}
		} else if (key.equals("app")) {
			StoreApp app = this.getAppForIdentifier(identifier);
			if (app != null) {
				return app.getDataDict();
			}
		} else if (key.equals("ad")) {
			StoreAd ad = this.getAdForIdentifier(identifier);
			if (ad != null) {
				return ad.getDataDict();
			}
		} else if (key.equals("notification")) {
			StoreNotification notification = this.getNotificationForIdentifier(identifier);
			if (notification != null) {
				return notification.getDataDict();
			}
		}
		return null;
	}

	// Database-backed membership tests; unknown keys and memory-only catalogs give false.
	@Override
	public boolean scriptContainsForKey( BKScriptContext context, String key, String name, String identifier )
	{
		if (key.equals("showcase")) {
			return this.hasDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
		} else if (key.equals("collection")) {
			return this.hasDisplayUnitForIdentifierInCollectionOfName(identifier, name);
		} else if (key.equals("panes")) {
			return this.hasDisplayUnitForIdentifierInPanesOfName(identifier, name);
		} else if (key.equals("banner")) {
			return this.hasDisplayUnitForIdentifierInBannerOfName(identifier, name);
		}
		
		return false;
	}

	// Finds the unit in the named container and returns its category list from the database; null
	// when the unit or the database is missing.
	@Override
	public ArrayList<String> scriptCategoriesForKey( BKScriptContext context, String key, String name, String identifier )
	{
		if (key.equals("showcase")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
			if (displayUnit != null) {
				return this.getCategoriesInShowcasesForDisplayUnit(displayUnit);
			}
		} else if (key.equals("collection")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInCollectionOfName(identifier, name);
			if (displayUnit != null) {
				return this.getCategoriesInShowcasesForDisplayUnit(displayUnit);
			}
		} else if (key.equals("panes")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInPanesOfName(identifier, name);
			if (displayUnit != null) {
				return this.getCategoriesInPanesForDisplayUnit(displayUnit);
			}
		} else if (key.equals("banner")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInBannerOfName(identifier, name);
			if (displayUnit != null) {
				return this.getCategoriesInBannersForDisplayUnit(displayUnit);
			}
		}
		
		return null;
	}

	// Uses the device language code in lower case, for example "ko". When no translation is found,
	// the key itself is returned, so scripts always get a string.
	@Override
	public String scriptLocalizedStringForKey( BKScriptContext context, String key )
	{
		String locale = Locale.getDefault().getLanguage().toLowerCase();
		
        String localizedString = this.getLocalizedStringForKey(key, locale);
        if (localizedString != null) {
            return localizedString;
        }
		return key;
	}



    // A list value appends units, and a map replaces the unit with the same "id"; both then
    // re-index categories so that new "categories" keys are consumed. Any other value, null
    // included, resets the container.
    @Override
    public void scriptUpdateForKey(BKScriptContext context, String type, String name, Object value) {
        if (type.equals("showcase")) {
            if (value instanceof ArrayList) {
                ArrayList<Object> stateData = (ArrayList<Object>) value;
                this.updateShowcaseOfNameWithData(name, stateData);
                this.updateCategoryForShowcaseOfName(name);
            } else if (value instanceof HashMap) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>) value;
                this.updateDataDictForShowcaseOfName(name, dataDict);
                this.updateCategoryForShowcaseOfName(name);
            } else {
                this.resetShowcaseOfName(name);
            }
        } else if (type.equals("collection")) {
            if (value instanceof ArrayList) {
                ArrayList<Object> stateData = (ArrayList<Object>) value;
                this.updateCollectionOfNameWithData(name, stateData);
                this.updateCategoryForCollectionOfName(name);
            } else if (value instanceof HashMap) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>) value;
                this.updateDataDictForCollectionOfName(name, dataDict);
                this.updateCategoryForCollectionOfName(name);
            } else {
                this.resetCollectionOfName(name);
            }
        } else if (type.equals("panes")) {
            if (value instanceof ArrayList) {
                ArrayList<Object> stateData = (ArrayList<Object>) value;
                this.updatePanesOfNameWithData(name, stateData);
                this.updateCategoryForPanesOfName(name);
            } else if (value instanceof HashMap) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>) value;
                this.updateDataDictForPanesOfName(name, dataDict);
                this.updateCategoryForPanesOfName(name);
            } else {
                this.resetPanesOfName(name);
            }
        } else if (type.equals("banner")) {
            if (value instanceof ArrayList) {
                ArrayList<Object> stateData = (ArrayList<Object>) value;
                this.updateBannerOfNameWithData(name, stateData);
                this.updateCategoryForBannerOfName(name);
            } else if (value instanceof HashMap) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>) value;
                this.updateDataDictForBannerOfName(name, dataDict);
                this.updateCategoryForBannerOfName(name);
            } else {
                this.resetBannerOfName(name);
            }
        }
    }

    // Builds the matching display unit or model from the submitted dictionary and stores it
    // through the same set methods native callers use. Display units go to the database, while
    // models are also merged into memory.
    @Override
    public void scriptSubmitForKey(BKScriptContext context, String type, String name,
                                   String identifier, HashMap<String, Object> dataDict) {
        if (type.equals("showcase")) {
            DisplayUnit unit = new DisplayUnit(identifier, "showcase", name, dataDict);
            this.setDisplayUnitInShowcaseOfName(unit, name);
        } else if (type.equals("collection")) {
            DisplayUnit unit = new DisplayUnit(identifier, "collection", name, dataDict);
            this.setDisplayUnitInCollectionOfName(unit, name);
        } else if (type.equals("panes")) {
            DisplayUnit unit = new DisplayUnit(identifier, "panes", name, dataDict);
            this.setDisplayUnitInPanesOfName(unit, name);
        } else if (type.equals("banner")) {
            DisplayUnit unit = new DisplayUnit(identifier, "banner", name, dataDict);
            this.setDisplayUnitInBannerOfName(unit, name);
        } else if (type.equals("subcatalog")) {
            DisplayUnit unit = new DisplayUnit(identifier, "subcatalog", "catalog", dataDict);
            this.setDisplayUnitForSubcatalog(unit, identifier);
        } else if (type.equals("product")) {
            ArrayList stores = NSDictionary.getArrayForKey(dataDict, "stores");
            boolean freeOfCharge = NSDictionary.getBoolForKey(dataDict, "free-of-charge");
            ArrayList<String> items = NSDictionary.getArrayForKey(dataDict, "items");

            // A product with no "stores" array, or an empty one, gets exactly one store.
            // Free-of-charge products use "jalsavo"; others use mDefaultStore, whatever it holds
            // at submit time.
            if (stores == null || stores.size() == 0) {
                // Same store fallback as updateProductsWithData; for example, a free product with
                // no stores gets ["jalsavo"].
                stores = NSArray.getArrayWithObjects(new String[]{freeOfCharge ? "jalsavo" : mDefaultStore});
            }

            StoreProduct unit = new StoreProduct(identifier, stores, freeOfCharge, items, dataDict);
            this.setProduct(unit);
        } else if (type.equals("series")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreSeries unit = new StoreSeries(identifier, title, dataDict);
            this.setSeries(unit);
        } else if (type.equals("item")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            ArrayList<String> series = NSDictionary.getArrayForKey(dataDict, "series");
            StoreItem unit = new StoreItem(identifier, title, series, dataDict);
            this.setItem(unit);
        } else if (type.equals("membership")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreMembership unit = new StoreMembership(identifier, title, dataDict);
            this.setMembership(unit);
        } else if (type.equals("points")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StorePoints unit = new StorePoints(identifier, title, dataDict);
            this.setPoints(unit);
        } else if (type.equals("event")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreEvent unit = new StoreEvent(identifier, title, dataDict);
            this.setEvent(unit);
        } else if (type.equals("app")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreApp unit = new StoreApp(identifier, title, dataDict);
            this.setApp(unit);
        } else if (type.equals("ad")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreAd unit = new StoreAd(identifier, title, dataDict);
            this.setAd(unit);
        } else if (type.equals("notification")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreNotification unit = new StoreNotification(identifier, title, dataDict);
            this.setNotification(unit);
        }
    }

    // A null identifier removes everything in a showcase, panes or banner container. For
    // collections and subcatalogs, only a given identifier leads to a removal.
    @Override
    public void scriptRemoveForKey(BKScriptContext context, String type, String name, String identifier) {
        if (type.equals("showcase")) {
            if (identifier != null) {
                this.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
            } else {
                this.removeDisplayUnitsInShowcaseOfName(name);
            }
        } else if (type.equals("collection")) {
            if (identifier != null) {
                this.removeDisplayUnitForIdentifierInCollectionOfName(identifier, name);
            }
        } else if (type.equals("panes")) {
            if (identifier != null) {
                this.removeDisplayUnitForIdentifierInPanesOfName(identifier, name);
            } else {
                this.removeDisplayUnitsInPanesOfName(name);
            }
        } else if (type.equals("banner")) {
            if (identifier != null) {
                this.removeDisplayUnitForIdentifierInBannerOfName(identifier, name);
            } else {
                this.removeDisplayUnitsInBannerOfName(name);
            }
        } else if (type.equals("subcatalog")) {
            if (identifier != null) {
                this.removeDisplayUnitForSubcatalog(identifier);
            }
        }
    }

    // With an identifier, the unit is found across all containers of the type, not only the named
    // one, and additions are applied before removals. Without an identifier, every unit of the
    // named container is updated.
    @Override
    public void scriptCategorizeForKey(BKScriptContext context, String type, String name, String identifier, ArrayList<Object> addingList, ArrayList<Object> removingList) {
        if (type.equals("showcase")) {
            if (identifier != null) {
                DisplayUnit unit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
                if (unit != null) {
                    if (addingList != null) {
                        this.addCategoriesInShowcasesForDisplayUnit((ArrayList) addingList, unit);
                    }
                    if (removingList != null) {
                        this.removeCategoriesInShowcasesForDisplayUnit((ArrayList) removingList, unit);
                    }
                }
            } else {
                if (addingList != null) {
                    this.addCategoriesInShowcaseOfName((ArrayList) addingList, name);
                }
                if (removingList != null) {
                    this.removeCategoriesInShowcaseOfName((ArrayList) removingList, name);
                }
            }
        } else if (type.equals("collection")) {
            if (identifier != null) {
                DisplayUnit unit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
                if (unit != null) {
                    if (addingList != null) {
                        this.addCategoriesInCollectionsForDisplayUnit((ArrayList) addingList, unit);
                    }
                    if (removingList != null) {
                        this.removeCategoriesInCollectionsForDisplayUnit((ArrayList) removingList, unit);
                    }
                }
            } else {
                if (addingList != null) {
                    this.addCategoriesInCollectionOfName((ArrayList) addingList, name);
                }
                if (removingList != null) {
                    this.removeCategoriesInCollectionOfName((ArrayList) removingList, name);
                }
            }
        } else if (type.equals("panes")) {
            if (identifier != null) {
                DisplayUnit unit = this.getDisplayUnitInPanesForIdentifier(identifier);
                if (unit != null) {
                    if (addingList != null) {
                        this.addCategoriesInPanesForDisplayUnit((ArrayList) addingList, unit);
                    }
                    if (removingList != null) {
                        this.removeCategoriesInPanesForDisplayUnit((ArrayList) removingList, unit);
                    }
                }
            } else {
                if (addingList != null) {
                    this.addCategoriesInPanesOfName((ArrayList) addingList, name);
                }
                if (removingList != null) {
                    this.removeCategoriesInPanesOfName((ArrayList) removingList, name);
                }
            }
        } else if (type.equals("banner")) {
            if (identifier != null) {
                DisplayUnit unit = this.getDisplayUnitInBannersForIdentifier(identifier);
                if (unit != null) {
                    if (addingList != null) {
                        this.addCategoriesInBannersForDisplayUnit((ArrayList) addingList, unit);
                    }
                    if (removingList != null) {
                        this.removeCategoriesInBannersForDisplayUnit((ArrayList) removingList, unit);
                    }
                }
            } else {
                if (addingList != null) {
                    this.addCategoriesInBannerOfName((ArrayList) addingList, name);
                }
                if (removingList != null) {
                    this.removeCategoriesInBannerOfName((ArrayList) removingList, name);
                }
            }
        }
    }

    // Collects each unit's data dictionary in order; the callers pass only non-null lists.
    protected ArrayList<Object> getDataArrayFromDisplayUnits(ArrayList<DisplayUnit> units) {
        ArrayList<Object> dataArray = new ArrayList<Object>(units.size());

        for (DisplayUnit unit : units) {
            dataArray.add(unit.getDataDict());
        }

        return dataArray;
    }

    // Only an exact two-element [location, length] array sets the range; for example, [10, 20]
    // covers units 10 to 29. Any other size leaves the new NSRange as constructed.
    protected NSRange getRangeFromValues(ArrayList<Object> values) {
        NSRange range = new NSRange();

        if (values.size() == 2) {
            Number location = NSArray.getNumberAtIndex(values, 0);
            Number length = NSArray.getNumberAtIndex(values, 1);

            range.location = location.longValue();
            range.length = length.longValue();
        }

        return range;
    }

    // A two-element [key, order] array such as ["title", "descending"] fills the rule. Any other
    // size leaves the new CatalogSortRule as constructed.
    protected CatalogSortRule getSortRuleFromValues(ArrayList<Object> values) {
        CatalogSortRule rule = new CatalogSortRule();

        if (values.size() == 2) {
            String sortKey = NSArray.getStringAtIndex(values, 0);
            String sortOrderName = NSArray.getStringAtIndex(values, 1);
            ShowcaseSortOrder sortOrder = this.getSortOrderForValue(sortOrderName);

            rule.sortKey = sortKey;
            rule.sortOrder = sortOrder;
        }

        return rule;
    }

    // Unknown names become NOORDER, which sorts ascending.
    protected ShowcaseSortOrder getSortOrderForValue(String value) {
        if (value.equals("ascending"))
            return ShowcaseSortOrder.ASCENDING;
        else if (value.equals("descending"))
            return ShowcaseSortOrder.DESCENDING;
        else if (value.equals("random"))
            return ShowcaseSortOrder.RANDOM;
        else
            return ShowcaseSortOrder.NOORDER;
    }

    //////////////////////////////////////////////////////////////////////
    // Bridge
    //////////////////////////////////////////////////////////////////////
    public static class Bridge extends JSObject implements StoreCatalog.Export {
        /**
         * Bridge is the script-facing wrapper. Each Export method takes the script context from
         * JSObject and forwards to the matching script method, casting the loosely typed
         * arguments. A value of the wrong runtime type fails at the cast.
         */
        private StoreCatalog mCatalog;

        public Bridge(BKScriptContext context, StoreCatalog catalog) {
            // Hands Export.class and the context to JSObject.
            super(context, StoreCatalog.Export.class);
            mCatalog = catalog;
        }

        /**
         * The script's key argument becomes the category and option the subcategory.
         */
        @Override
        public int count(String type, String name, Object key, Object option) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptCountForKey(context, type, name, (String) key, (String) option);
        }

        /**
         * range and order arrive as script arrays and are cast to lists for getRangeFromValues and
         * getSortRuleFromValues.
         */
        @Override
        public ArrayList<Object> values(String type, String name, Object key, Object option, Object range, Object order) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptValuesForKey(context, type, name, (String) key, (String) option, (ArrayList<Object>) range, (ArrayList<Object>) order);
        }

        @Override
        public Object value(String type, String name, String identifier) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptValueForKey(context, type, name, identifier);
        }

        @Override
        public boolean contains(String type, String name, String identifier) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptContainsForKey(context, type, name, identifier);
        }

        @Override
        public ArrayList<String> categories(String type, String name, String identifier) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptCategoriesForKey(context, type, name, identifier);
        }

        /**
         * Delegates to scriptLocalizedStringForKey, which falls back to the key.
         */
        @Override
        public String string(String key) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptLocalizedStringForKey(context, key);
        }

        /**
         * value may be a list, a map or anything else; scriptUpdateForKey chooses append, replace
         * or reset from its type.
         */
        @Override
        public void update(String type, String name, Object value) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            mCatalog.scriptUpdateForKey(context, type, name, value);
        }

        /**
         * dataDict is cast to a map before submission.
         */
        @Override
        public void submit(String type, String name, String identifier, Object dataDict) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            mCatalog.scriptSubmitForKey(context, type, name, identifier, (HashMap<String, Object>) dataDict);
        }

        @Override
        public void remove(String type, String name, String identifier) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            mCatalog.scriptRemoveForKey(context, type, name, identifier);
        }

        /**
         * identifier and both category lists are cast; a null identifier selects whole-container
         * categorization.
         */
        @Override
        public void categorize(String type, String name, Object identifier, Object addingList, Object removingList) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            mCatalog.scriptCategorizeForKey(
                    context, type, name, (String) identifier,
                    (ArrayList<Object>) addingList, (ArrayList<Object>) removingList);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Export
    //////////////////////////////////////////////////////////////////////
    public interface Export {
        /**
         * Operations exposed to scripts. type names the container or model kind, such as
         * "showcase" or "product".
         */
        int count(String type, String name, Object identifier, Object option);

        ArrayList<Object> values(String type, String name, Object identifier, Object option, Object range, Object order);

        Object value(String type, String name, String identifier);

        boolean contains(String type, String name, String identifier);

        ArrayList<String> categories(String type, String name, String identifier);

        String string(String key);

        void update(String type, String name, Object value);

        void submit(String type, String name, String identifier, Object dataDict);

        void remove(String type, String name, String identifier);

        void categorize(String type, String name, Object identifier, Object addingList, Object removingList);
    }

}
