/*
 * Keeps one shared store instance per identifier. The store loads bundle catalogs, keeps signed
 * purchase, processing-purchase, subscription, points and event lists plus unsigned event tickets
 * under its base path, and sends remote work to a StoreAgent whose delegate callbacks it
 * implements. Lookups check the StoreCache, then each loaded catalog, then the cache again.
 * Queries for missing objects run on an NSOperationQueue, and StoreDataHandler lets one agent call
 * answer every handler waiting on the same identifier. Agent results are cached or merged into the
 * lists, then posted to a copy of the observer list on the main thread. A store created with an
 * identifier borrows its catalogs from the main store and hands each reference back through
 * releaseMainStore.
 */
package net.jalsavo.papyrus.store;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.UUID;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import android.content.SharedPreferences;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.ThreadUtils;
import java.util.HashSet;
import android.net.Uri;
import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.basekit.BKHash;
import net.jalsavo.papyrus.basekit.NSData;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import java.util.Iterator;

/**
 * Implements StoreAgent.Delegate so that the one agent created in the constructor reports every
 * download, query, purchase and inquiry back here. Reference counting comes from BKSingleInstance
 * through lockRef, unlockRef and didRelease. Most public methods either answer from local state or
 * hand the request to the agent and its callbacks.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    /**
     * Settings looked up with this store's identifier and storage path. getDefaultStore reads
     * Store/DefaultStore from them, the agent reads them through getSettingsForStoreAgent, and
     * didRelease hands them back with AppSettings.releaseMainSettings.
     */
    protected AppSettings           mAppSettings;
    
    /**
     * Directory that holds devices.xml, purchases.xml, processing-purchases.xml,
     * subscriptions.xml, points.xml, events.xml and tickets.xml. The StoreCache is rooted here
     * too. The constructor creates it before anything is read or written below it.
     */
    private String                  mBasePath;
    /**
     * Non-null only when the caller gave its own storage root. It switches on the device list in
     * the constructor, and it makes loadAdultStatus treat the user as adult-verified without
     * checking a signature.
     */
    private String                  mStoragePath;
    /**
     * Null for the main store, which is filed under __MAIN__. A non-null value makes catalogs come
     * from the main store and fixes the default store name. It also qualifies short catalog
     * identifiers and selects a separate SharedPreferences file.
     */
    private String                  mIdentifier;
    /**
     * Only stored here; the agent fetches it through getSessionForStoreAgent whenever it needs the
     * cloud session.
     */
    private CloudSession            mSession;
    
    /**
     * Single agent for all remote operations. The constructor sets this store as its delegate
     * right after creating it, so every result arrives in the storeAgent... methods below.
     */
    protected StoreAgent            mAgent;
    /**
     * Object cache asked before and after the catalogs in every getXForIdentifier lookup. It is
     * filled by the agent's receive callbacks and by catalog hits.
     */
    protected StoreCache            mCache;
    /**
     * Background queue for lookups and queries. Catalog and cache searches, which hold the store
     * monitor, therefore do not run on the caller's thread.
     */
    protected NSOperationQueue      mOperationQueue;
    /**
     * Pending result callbacks per object kind and identifier. If an identifier already has
     * handlers, a query for it is in flight, so a new request only adds its handler. Handlers are
     * reset once a result or a failure arrives.
     */
    protected StoreDataHandler      mDataHandlers;
    /**
     * Set by restorePurchases and cleared when the agent reports restored products or a restore
     * failure.
     */
    protected boolean               mRestoringPurchases;
    
    /**
     * Loaded catalogs keyed by normalized identifier. The map is guarded by this store's own
     * monitor (synchronized (this)), which every catalog and lookup method takes.
     */
    protected HashMap<String,StoreCatalog>          mCatalogs;
    /**
     * Registered observers. Each notification copies this list under its lock and iterates the
     * copy on the main thread. Monitors are reentrant and the copy is what gets iterated, so an
     * observer can add or remove observers from inside a callback.
     */
    protected ArrayList<StoreObserver>              mObservers;
    /**
     * Device identifiers whose combined fingerprint signs the persisted lists, loaded from
     * devices.xml. It stays null when no storage path was given, and signatures then bind to this
     * device's identifier and type alone.
     */
    protected ArrayList<String>                     mDeviceList;
    /**
     * Purchases keyed by product identifier, loaded from and saved to purchases.xml. Every reader
     * and writer synchronizes on this map.
     */
    protected HashMap<String, PurchaseInfo>         mPurchaseList;

    /**
     * Live stores keyed by identifier, or by __MAIN__ for the main store. The map is created once
     * and serves as its own lock for lookup, insertion and removal.
     */
    private static HashMap<String, MainStore> sMainStores;
    /**
     * Makes sure sMainStores is created exactly once, even when the first lookups come from
     * several threads at the same time.
     */
    private static DispatchOnce sMainStoresOnce = new DispatchOnce();

    /**
     * Returns the shared store for an identifier, creating it on first use, and always takes one
     * reference on it. A null identifier selects the main store. The root is the given storage
     * path or the library directory, with Store appended, so the main store lives at
     * <library>/Store. The storage path only matters on the first call for a key: later calls
     * return the existing instance whatever path they pass.
     */
    public static MainStore getMainStoreForIdentifier(String identifier, String storagePath) {
        sMainStoresOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sMainStores = new HashMap<String, MainStore>();
            }
        });

        // Lookup, creation and insertion happen under one lock. Two threads asking for the same
        // key therefore cannot build two stores.
        synchronized (sMainStores) {
            String key = identifier != null ? identifier : "__MAIN__";
            MainStore store = sMainStores.get(key);
            if (store == null) {
                String rootPath = (storagePath != null) ? storagePath : BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(rootPath, "Store");
                // stores of other identifiers without their own storage live in a subdirectory
                if (identifier != null && storagePath == null)
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                // The constructor runs while sMainStores is locked, so all file loading and
                // catalog setup finish before the instance is published in the map.
                store = new MainStore(basePath, storagePath, identifier);
                sMainStores.put(key, store);
            }
            // Each call takes one reference, even when the store already existed. Callers pair it
            // with releaseMainStore, as getCatalogForIdentifier and the other internal users do
            // right after their single use.
            store.lockRef();
            return store;
        }
    }

    /**
     * Shortcut for the main store. Like any lookup it takes a reference that the caller must
     * return with releaseMainStore.
     */
    public static MainStore getMainStore() {
        return MainStore.getMainStoreForIdentifier(null, null);
    }

    /**
     * Gives back one reference taken by getMainStoreForIdentifier or getMainStore. The caller
     * should not use the store through that reference afterwards.
     */
    public static void releaseMainStore(MainStore store) {
        store.unlockRef();
    }

    /**
     * Builds the store and loads its saved state in a fixed order. Settings come first because
     * getDefaultStore reads them for the agent and the cache. The device list comes before the
     * signed lists, which are checked against it. Catalogs come before event records, which
     * resolve identifiers through getEventForIdentifier. The points timer starts last, after
     * loadPointsList has created the collections it works on.
     */
    public MainStore(String basePath, String storagePath, String identifier) {
        super();
        mBasePath = basePath;
        mStoragePath = storagePath;
        mIdentifier = identifier;
        
        // The base directory must exist before the cache and any list file are written below it.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        mAppSettings = AppSettings.getMainSettingsForIdentifier(mIdentifier, storagePath);
        
        mObservers = new ArrayList<StoreObserver>();
        
        // The agent and the cache both get the default store name, which depends on mAppSettings
        // being set just above.
        mAgent = new StoreAgent(this.getDefaultStore(), mIdentifier);
        mAgent.setDelegate(this);
        
        mCache = new StoreCache(mBasePath, this.getDefaultStore());
        mDataHandlers = new StoreDataHandler();

        mOperationQueue = new NSOperationQueue();
        
        // The batching lists and the in-update map must exist before any query or payment update
        // runs, because those methods lock on them.
        mProductsToQuery = new ArrayList<String>();
        mSeriesToQuery = new ArrayList<String>();
        mItemsToQuery = new ArrayList<String>();
        
        mProductsToUpdate = new ArrayList<String>();
        mUpdatingProducts = new HashMap<String, StoreProduct>();

        // Without a storage path the device list stays null. Every signature is then bound to this
        // device's identifier and type instead of a fingerprint of all listed devices.
        if (mStoragePath != null)
            this.loadDeviceList();
        
        this.loadCatalogs();
        this.loadPurchaseList();
        this.loadProcessingPurchases();
        this.loadSubscriptionList();
        this.loadPointsList();
        // Event records are resolved against the catalogs loaded above. An event that no catalog
        // or cache entry knows is dropped on load.
        this.loadEventRecords();
        this.loadEventTickets();
        this.loadAdultStatus();
        // Starts the periodic job that resends deferred points usage and asks again about points
        // whose refill date has passed.
        this.startPointsTimer();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    //
    
    public String getBasePath() {
        return mBasePath;
    }
    
    public String getIdentifier() {
        return mIdentifier;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Catalogs
    //
    
    protected boolean mInquiringMemberships;
    /**
     * Set by inquireMemberships and inquirePoints and cleared by the matching success or failure
     * callbacks. Each flag is read and written only under mSubscriptionList or mPointsList
     * respectively.
     */
    protected boolean mInquiringPoints;
    
    /**
     * Points consumption still to be sent to the agent. It is filled from stored amountUsed on
     * load and from failed consume calls, and processDeferredPoints drains it.
     */
    protected ArrayList<PointsUsage> mDeferredPoints;
    
    /**
     * Recorded points balances keyed by points identifier and saved to points.xml. This map is
     * also the lock for the balances and for mPointsCache.
     */
    protected HashMap<String, PointsInfo> mPointsList;
    /**
     * Points infos that carry a refill date. They wait here until that date passes, when
     * processScheduledPoints asks the agent for fresh figures.
     */
    protected HashMap<String, PointsInfo> mScheduledPoints;
    /**
     * Points infos received for identifiers that are not in mPointsList. getPointsInfoForPoints
     * prefers them over the list entry.
     */
    protected HashMap<String, PointsInfo> mPointsCache;
    /**
     * Timer that drives handlePointsTimer. It is null after stopPointsTimer, and the timer's
     * handler checks for that.
     */
    protected Timer mPointsTimer;
    
    public HashMap<String, StoreCatalog> getCatalogs() {
        // Returns the live catalog map, not a copy. Code that iterates it should hold this store's
        // monitor, as the store's own methods do.
        return mCatalogs;
    }

    public HashMap<String, PurchaseInfo> getPurchaseList() {
        // Returns the live purchase map. Iterate it only while synchronized on it, because
        // purchases are written from agent callbacks.
        return mPurchaseList;
    }

    public HashMap<String, SubscriptionInfo> getSubscriptionList() {
        // Returns the live subscription map, which is guarded by its own monitor.
        return mSubscriptionList;
    }

    public HashMap<String, PointsInfo> getPointsList() {
        // Returns the live points map, which is guarded by its own monitor.
        return mPointsList;
    }

    public void setSession(CloudSession session) {
        mSession = session;
    }

    public CloudSession getSession() {
        return mSession;
    }

    public void addObserver(StoreObserver observer) {
        // Adding an observer that is already registered is ignored, so each observer hears every
        // event once.
        synchronized (mObservers) {
            if (!mObservers.contains(observer))
                mObservers.add(observer);
        }
    }
    
    public void removeObserver(StoreObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }
    
    public String getDefaultStore() {
        // The main store uses the settings value, or a built-in fallback name when the setting is
        // missing. An identified store ignores both and always answers with its own fixed store
        // name. So the setting never affects a store created with an identifier.
        String defaultStore = mAppSettings.getStringAtPath("Store/DefaultStore");
        if (defaultStore == null)
            defaultStore = "google";
        return (mIdentifier != null) ? "jalsavo" : defaultStore;
    }
    
    public StoreCatalog getDefaultCatalog() {
        // MainApp is always resolvable, because getCatalogForIdentifier creates catalogs on
        // demand. Its related catalogs are loaded the same way.
        StoreCatalog mainApp = this.getCatalogForIdentifier("MainApp");
        ArrayList<StoreCatalog> relatedCatalogs = this.getRelatedCatalogs(mainApp);
        // The first related catalog of MainApp is the default; MainApp itself is used only when it
        // lists no related catalogs.
        return (relatedCatalogs.size() > 0) ? relatedCatalogs.get(0) : mainApp;
    }
    
    public StorePoints getDefaultPoints() {
        StoreCatalog mainApp = this.getCatalogForIdentifier("MainApp");
        // Returns null when MainApp names no default points. Otherwise the named points go through
        // the usual cache-and-catalog lookup and may still be null.
        if (mainApp.getDefaultPoints() != null)
            return this.getPointsForIdentifier(mainApp.getDefaultPoints());
        return null;
    }
    
    public boolean isBlindMode() {
        StoreCatalog mainApp = this.getCatalogForIdentifier("MainApp");
        // Reads the flag from MainApp only; other catalogs do not affect it.
        return mainApp.isBlindMode();
    }
    
    public ArrayList<PaymentAgent> getPaymentAgents() {
        return mAgent.getPaymentAgents();
    }
    
    public void loadCatalogs() {
        // Replaces the catalog map with a fresh one holding every catalog found in the bundle
        // folders. getCatalogForIdentifier already stores each catalog under its normalized
        // identifier; the put below stores it again under the catalog's own identifier.
        synchronized (this) {
            mCatalogs = new HashMap<String, StoreCatalog>();
            
            ArrayList<String> identifiers = this.getBundleCatalogIdentifiers();
            for (String bundleIdentifier : identifiers) {
                StoreCatalog catalog = this.getCatalogForIdentifier(bundleIdentifier);
                Log.d("MainStore", String.format("Catalog: %s, Version %s", catalog.getTitle(), catalog.getVersion()));
                mCatalogs.put(catalog.getIdentifier(), catalog);
            }
        }
    }
    
    public void unloadCatalogs() {
        // An identified store does not own its catalogs, so it asks the main store to unload each
        // of them by identifier. The main store unloads the data itself. In both cases this
        // store's map ends up empty.
        synchronized (this) {
            if (mIdentifier != null) {
                MainStore mainStore = MainStore.getMainStore();
                for (StoreCatalog catalog : mCatalogs.values())
                    mainStore.unloadCatalogForIdentifier(catalog.getIdentifier());
                MainStore.releaseMainStore(mainStore);
            }
            else {
                for (StoreCatalog catalog : mCatalogs.values())
                    catalog.unloadData();
            }
            mCatalogs.clear();
        }
    }
    
    public void updateBundleCatalogs() {
        // Starts a download only for bundle catalogs that are currently loaded. Identifiers
        // missing from the map are skipped, and updateCatalog skips catalogs whose download is
        // already running.
        synchronized (this) {
            ArrayList<String> identifiers = this.getBundleCatalogIdentifiers();
            for (String identifier : identifiers) {
                StoreCatalog catalog = mCatalogs.get(identifier);
                if (catalog != null)
                    this.updateCatalog(catalog);
            }
        }
    }
    
    public void reloadBundleCatalogs() {
        // Reloads data from disk for loaded bundle catalogs only; nothing is downloaded.
        synchronized (this) {
            ArrayList<String> identifiers = this.getBundleCatalogIdentifiers();
            for (String identifier : identifiers) {
                StoreCatalog catalog = mCatalogs.get(identifier);
                if (catalog != null)
                    catalog.reloadData();
            }
        }
    }
    
    public void resetCatalogs() {
        // Resets every loaded catalog, then rebuilds the map from the bundle. Catalogs added
        // through loadCatalogForIdentifier or setCatalogForIdentifier are in the new map only if
        // they are also bundle catalogs.
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.reset();
            }
            this.loadCatalogs();
        }
    }
    
    public void resetCatalogResources() {
        // Only resets the resource loaders; the catalogs and their data stay loaded.
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.resetResourceLoader();
            }
        }
    }
    
    public StoreCatalog loadCatalogForIdentifier(String identifier, String title, String version, String location, String storagePath) {
        // Returns the loaded catalog for an identifier. A new one is created only when none is
        // loaded or the loaded one has no version. The main store builds it from the given title,
        // version and location and points it at storagePath when one is given. An identified store
        // asks the main store, so both maps hold the same catalog object.
        synchronized (this) {
            // An identifier without an app ID part is qualified with this store's identifier
            // through PapyrusCatalog. The same short name can therefore map to different keys in
            // different stores.
            if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null)
                identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);

            StoreCatalog catalog = mCatalogs.get(identifier);
            if (catalog == null || (catalog.getVersion() == null)) {
                if (mIdentifier != null) {
                    // catalogs are shared with the main store
                    MainStore mainStore = MainStore.getMainStore();
                    catalog = mainStore.loadCatalogForIdentifier(identifier, title, version, location, storagePath);
                    MainStore.releaseMainStore(mainStore);
                }
                else {
                    catalog = new StoreCatalog(identifier, title, version, location, this.getDefaultStore());

                    if (storagePath != null)
                        catalog.setStoragePath(storagePath);
                }
                
                mCatalogs.put(identifier, catalog);
            }
            return catalog;
        }
    }
    
    public void unloadCatalogForIdentifier(String identifier) {
        // Removes the catalog from this store's map. Only the main store calls unloadData; an
        // identified store forwards the unload to the main store, which then drops its own entry
        // too.
        synchronized (this) {
            if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null)
                identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);

            if (mIdentifier != null) {
                MainStore mainStore = MainStore.getMainStore();
                mainStore.unloadCatalogForIdentifier(identifier);
                MainStore.releaseMainStore(mainStore);
            }
            else {
                StoreCatalog catalog = mCatalogs.get(identifier);
                if (catalog != null)
                    catalog.unloadData();
            }
            
            mCatalogs.remove(identifier);
        }
    }
    
    public void updateCatalog(StoreCatalog catalog) {
        // Does nothing while the catalog is locked, so each catalog has at most one download
        // running. The lock is released in didFinishDownloadCatalog or in the download-failure
        // callback.
        if (!catalog.isLocked()) {
            // Downloads go to Caches/Downloads/<catalog identifier>.
            // storeAgentDidFinishDownloadCatalog unpacks from this path and then deletes it.
            String downloadPath = this.getPathToDownloadForCatalog(catalog);
            mAgent.downloadCatalog(catalog, downloadPath);
            
            // The update date is stamped when the download starts, so it is set even if the
            // download later fails.
            catalog.setLastUpdatedDate(new Date());
            catalog.lock();
        }
    }
    
    public boolean isUpdatingCatalog(StoreCatalog catalog) {
        // Reports only what the agent is doing; the catalog lock set in updateCatalog is tracked
        // separately.
        return mAgent.isDownloadingCatalog(catalog);
    }
    
    public void cancelUpdatingCatalog(StoreCatalog catalog) {
        mAgent.cancelDownloadingCatalog(catalog);
    }
    
    public void updatePanesOfName(String name, String category, StoreCatalog catalog, RunBlock handler) {
        // The pane, banner, showcase and collection calls below go straight to the agent. Besides
        // the handler given here, their outcomes reach observers through the matching
        // storeAgentDidUpdate... and storeAgentDidFailToUpdate... callbacks.
        mAgent.updatePanesOfName(name, category, catalog, handler);
    }
    
    public void updateBannerOfName(String name, String category, StoreCatalog catalog, RunBlock handler) {
        mAgent.updateBannerOfName(name, category, catalog, handler);
    }
    
    public void updateShowcaseOfName(String name, String category, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.updateShowcaseOfName(name, category, range, sortRule, catalog, handler);
    }
    
    public void searchShowcaseOfName(String name, String category, String keyword, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchShowcaseOfName(name, category, keyword, range, sortRule, catalog, handler);
    }
    
    public void updateCollectionOfName(String name, String category, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.updateCollectionOfName(name, category, range, sortRule, catalog, handler);
    }
    
    public void searchCollectionOfName(String name, String category, String keyword, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchCollectionOfName(name, category, keyword, range, sortRule, catalog, handler);
    }
    
    /**
     * Identifiers collected for the next batched product, series and item queries. The request
     * that opened a batch sends the whole batch.
     */
    protected ArrayList<String> mProductsToQuery;
    protected ArrayList<String> mSeriesToQuery;
    protected ArrayList<String> mItemsToQuery;
    
    /**
     * Products waiting for the delayed payment update, and products whose payment update the agent
     * is still running. Both are guarded by the mProductsToUpdate monitor.
     */
    protected ArrayList<String> mProductsToUpdate;
    protected HashMap<String, StoreProduct> mUpdatingProducts;
    
    public void updateProductForPayment(StoreProduct product) {
        // Queues a product for a payment update unless it is already queued or already being
        // updated. Products queued during the delay share one agent call. For example, three
        // products queued in quick succession produce a single updateProductsForPayment carrying
        // all three.
        synchronized (mProductsToUpdate) {
            if (mProductsToUpdate.contains(product.getIdentifier()))
                return;

            if (mUpdatingProducts.get(product.getIdentifier()) != null)
                return;
            
            mProductsToUpdate.add(product.getIdentifier());
            // the first request schedules one batched update for all products queued meanwhile
            if (mProductsToUpdate.size() == 1) {
                // The delay starts from the main thread, and updateDeferredProducts itself runs as
                // an operation on mOperationQueue, away from the caller's thread.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseKit.performBlockAfterDelay(200L, new Runnable() {
                            @Override
                            public void run() {
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDeferredProducts();
                                    }
                                };
                                mOperationQueue.addOperation(task);
                            }
                        });
                    }
                });
            }
        }
    }
    
    public void disablePaymentStore(String pstore) {
        // Passes the store name to the agent, which decides what disabling means for it.
        mAgent.disablePaymentStore(pstore);
    }
    
    /**
     * State of the single-product purchase in progress. mPricingProduct is kept so an error can
     * retry with the next points source, and mPurchasingProduct makes hasProcessingPurchases
     * return false while it is true.
     */
    protected StoreProduct mProductToPurchase;
    protected PricingProduct mPricingProduct;
    protected boolean mPurchasingProduct;
    
    public void purchaseProduct(StoreProduct product, PricingProduct pricingProduct) {
        // The agent is started before the fields are set. The purchase callbacks clear all three
        // once the resulting invoices have been processed or the failure has been reported.
        mAgent.purchaseProduct(pricingProduct.getProduct(), pricingProduct.getStore(), pricingProduct.getPoints());
        mProductToPurchase = product;
        mPricingProduct = pricingProduct;
        mPurchasingProduct = true;
    }

    public void purchaseProductList(ArrayList<StoreProduct> products, String storeName, StorePoints points) {
        // List purchases set only the purchasing flag; the single-product fields and the points
        // retry do not apply to them.
        mAgent.purchaseProductList(products, storeName, points);
        mPurchasingProduct = true;
    }

    public void restorePurchases() {
        // The flag is cleared by storeAgentDidRestoreProducts or by its failure callback.
        mAgent.restorePurchases();
        mRestoringPurchases = true;
    }

    public void consumePoints(StorePoints points, long value) {
        // Sends the consumption straight to the agent. Unlike consumePointsForProduct, this does
        // not change local balances.
        mAgent.consumePoints(points, value);
    }

    public boolean isProductPurchased(StoreProduct product) {

        // A purchase counts only when it is recorded and not expired. A recorded but expired entry
        // gives false.
        PurchaseInfo purchase = this.getPurchaseInfoForProduct(product);
        return purchase != null && !purchase.expired();
    }
    
////////////////////////////////////////////////////////////////////////////////////
// Processing purchases
//
    protected ArrayList<ProductInvoice> mProcessingPurchases;
    
    /**
     * Merges the agent's pending purchases with those kept from processing-purchases.xml and
     * clears the kept list in memory. Everything then goes through processProductInvoices, and
     * observers get storeDidCompleteProcessingPurchases with the invoices that came out valid.
     */
    public void completeProcessingPurchases() {
        // Copies the agent's list, so adding the kept purchases does not change the agent's own
        // collection.
        ArrayList<ProductInvoice> processingPurchases = new ArrayList<ProductInvoice>(this.mAgent.getProcessingPurchases());
        processingPurchases.addAll(mProcessingPurchases);
        mProcessingPurchases.clear();
        
        processProductInvoices(processingPurchases, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                didCompleteProcessingPurchases(invoices);
            }
        });
    }
    
    public boolean hasProcessingPurchases() {
        // Always false while a product purchase is running. Otherwise the kept list is checked
        // first, and the agent is asked only when that list is empty.
        if (!mPurchasingProduct) {
            boolean hasProcessingPurchases = (mProcessingPurchases.size() > 0) ? true : false;
            
            if (!hasProcessingPurchases)
                hasProcessingPurchases = mAgent.hasProcessingPurchases();
            
            return hasProcessingPurchases;
        }
        else
            return false;
    }
    
    private void didCompleteProcessingPurchases(final ArrayList<PaymentInvoice> invoices) {
        // Observers are notified on the main thread with the valid invoices from
        // processProductInvoices.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers))
                        observer.storeDidCompleteProcessingPurchases(MainStore.this, invoices);
                }
            }
        });
    }
    
////////////////////////////////////////////////////////////////////////////////////
    //
    // Events
    //
    
    protected HashMap<String, StoreEvent> mEventRecords;
    /**
     * Completed events keyed by identifier and saved in events.xml, and issued tickets per event
     * identifier saved unsigned in tickets.xml. Each map is its own lock.
     */
    protected HashMap<String, ArrayList<String>> mEventTickets;
    
    public void submitEvent(StoreEvent event) {
        // The result arrives in storeAgentDidSubmitEvent. There the event is either recorded or,
        // when a token comes back, exchanged first.
        mAgent.submitEvent(event);
    }
    
    public boolean isEventDone(StoreEvent event) {
        // An event counts as done once it is in the records, whether it was submitted directly or
        // through a token exchange.
        synchronized (mEventRecords) {
            StoreEvent record = mEventRecords.get(event.getIdentifier());
            return (record != null);
        }
    }
    
    public String issueTicketForEvent(StoreEvent event) {
        // Issues a new ticket: the md5String of a random UUID string. The ticket is appended to
        // the event's list and the whole ticket file is saved at once, so it survives a restart.
        // Tickets only accumulate; nothing here removes them.
        synchronized (mEventTickets) {
            ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
            if (tickets == null) {
                tickets = new ArrayList<String>();
                mEventTickets.put(event.getIdentifier(), tickets);
            }
            String newTicket = NSString.md5String(UUID.randomUUID().toString());
            tickets.add(newTicket);
            this.saveEventTickets();

            return newTicket;
        }
    }
    
    public boolean isTicketValid(StoreEvent event, String ticket) {
        // A ticket is valid only for the event it was issued for. An event with no tickets gives
        // false.
        synchronized (mEventTickets) {
            ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
            return (tickets != null && tickets.contains(ticket));
        }
    }
    
////////////////////////////////////////////////////////////////////////////////////
    //
    // Coupons
    //

    public void registerCoupon(StoreCoupon coupon) {
        // Coupon and ad reward outcomes come back through the storeAgentDid... callbacks. Those
        // run the returned invoices through didReceiveInvoices before notifying observers.
        mAgent.registerCoupon(coupon);
    }
    
    public void exchangeCoupon(StoreCoupon coupon) {
        mAgent.exchangeCoupon(coupon);
    }
    
    public void requestRewardForAd(StoreAd ad) {
        mAgent.requestRewardForAd(ad);
    }

////////////////////////////////////////////////////////////////////////////////////
    //
    // Tokens
    //
    
    public void processToken(final StoreToken token) {
        // The agent turns the token into invoices. didReceiveInvoices records them, and observers
        // receive the valid ones on the main thread as storeDidProcessTokenWithInvoices.
        mAgent.processToken(token, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                didReceiveInvoices(invoices, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        final ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mObservers) {
                                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers))
                                        observer.storeDidProcessTokenWithInvoices(MainStore.this, token, invoices);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
    
////////////////////////////////////////////////////////////////////////////////////
    
    public void processInvoice(final PaymentInvoice invoice) {
        // Wraps one invoice in a list and records it like any received invoice. Observers get the
        // original invoice together with the invoices that came out valid.
        didReceiveInvoices(NSArray.getArrayWithObjects(new PaymentInvoice[]{invoice}), new RunBlock() {
            @Override
            public void run(Object param) {
                final ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>) param;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers))
                                observer.storeDidProcessInvoiceWithInvoices(MainStore.this, invoice, invoices);
                        }
                    }
                });
            }
        });
    }
    
////////////////////////////////////////////////////////////////////////////////////
    
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    /**
     * Subscription infos reported for memberships that are not in mSubscriptionList. The
     * getSubscriptionInfoFor... methods look here first, and cacheSubscriptionInfo fills this map.
     */
    protected HashMap<String, SubscriptionInfo> mSubscriptionCache;
    
    public void inquireMemberships() {
        // Starts a full membership inquiry. The flag stays true until
        // storeAgentDidInquireMemberships or its failure callback clears it under this same lock.
        synchronized (mSubscriptionList) {
            mAgent.inquireMemberships();
            
            mInquiringMemberships = true;
        }
    }
    
    public boolean isInquiringMemberships() {
        synchronized (mSubscriptionList) {
            return mInquiringMemberships;
        }
    }
    
    public boolean hasMemberships() {
        // True as soon as any subscription is recorded, whether or not it is still valid.
        synchronized (mSubscriptionList) {
            return (mSubscriptionList.size() > 0 ? true : false);
        }
    }
    
    public boolean isMembershipValid(StoreMembership membership) {
        synchronized (mSubscriptionList) {
            // An unknown membership counts as invalid; otherwise the recorded info decides through
            // isValid.
            SubscriptionInfo subscription = mSubscriptionList.get(membership.getIdentifier());
            if (subscription != null)
                return subscription.isValid();
        }
        return false;
    }
    
////////////////////////////////////////////////////////////////////////////////////
    
    public void inquirePoints() {
        // Same as inquireMemberships for points: the flag stays true until
        // storeAgentDidInquirePoints or its failure callback clears it.
        synchronized (mPointsList) {
            mAgent.inquirePoints();
            
            mInquiringPoints = true;
        }
    }
    
    public boolean isInquiringPoints() {
        synchronized (mPointsList) {
            return mInquiringPoints;
        }
    }

    public boolean hasPoints() {
        synchronized (mPointsList) {
            // True as soon as any points entry is recorded, even one with a zero balance.
            return (mPointsList.size() > 0 ? true : false);
        }
    }
    
    public boolean isPointsActivated(StorePoints points) {
        synchronized (mPointsList) {
            // Unrecorded points count as not activated.
            PointsInfo pointsInfo = mPointsList.get(points.getIdentifier());
            if (pointsInfo != null)
                return pointsInfo.isActivated();
        }
        return false;

    }
    
///////////////////////////////////////////////////////////////////////////////////
    //
    // Adult verification
    //
    
    protected boolean mAdultVerified;
    
    public void inquireAdult() {
        // The answer arrives in storeAgentDidInquireAdult, which stores and saves it.
        mAgent.inquireAdult();
    }
    
    public void setAdultStatus(boolean status) {
        // Sets the flag and saves it at once. Saving true writes a signature bound to this device;
        // saving false removes it.
        mAdultVerified = status;
        this.saveAdultStatus();
    }
    
    public void resetAdultStatus() {
        // Same as setAdultStatus(false).
        mAdultVerified = false;
        this.saveAdultStatus();
    }
    
    public boolean isAdultVerified() {
        // Read by getCoverImageForIdentifier to decide whether adult-only items show their real
        // cover.
        return mAdultVerified;
    }

	//@formatter:off
	private  static final String kPrefsPrefix            = "MainStore:";
	/**
	 * Preference keys are formatted with the privacy version or a catalog's unique key. For
	 * example, for a catalog whose unique key is k, the autorun snooze key is
	 * MainStore:SnoozeAutorun:k. Because the keys differ, each catalog's state is kept separately.
	 */
	private  static final String kPrefsPrivacyNoticeKey  = kPrefsPrefix+"IgnorePrivacyNotice:%s";
	private  static final String kPrefsAutorunSnoozeKey  = kPrefsPrefix+"SnoozeAutorun:%s";
	private  static final String kPrefsNewNoticesKey     = kPrefsPrefix+"SnoozeNewNotices:%s";
	private  static final String kPrefsBGMKey            = kPrefsPrefix+"BgmDisabled:%s";
	//@formatter:on



	public void loadAppIconForIdentifier(final String identifier, final RunBlock handler) {
		// Runs on the operation queue. It looks for the icon among catalog resources, downloads it
		// through the default catalog's resource loader when it is missing, and looks again. The
		// handler runs on the queue thread and only when an icon was found; on a miss it is never
		// called.
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				UIImage icon = getAppIconForIdentifier(identifier);
				if (icon == null && downloadAppIconForIdentifier(identifier)) {
					icon = getAppIconForIdentifier(identifier);
				}
				if (icon != null)
					handler.run(icon);
			}
		};
		mOperationQueue.addOperation(operation);
	}

	public UIImage getAppIconForIdentifier(String identifier) {
		// Searches every loaded catalog for <identifier>_icon.png and returns the first hit. When
		// several catalogs contain the image, HashMap order decides which one wins.
		synchronized (this) {
			String iconName = String.format("%s_icon.png", identifier);
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage icon = catalog.getResourceImageNamed(iconName);
				if (icon != null)
					return icon;
			}
			return null;
		}
	}

	public boolean downloadAppIconForIdentifier(String identifier) {
		// Blocks while the default catalog's resource loader fetches the icon, and returns its
		// result. loadAppIconForIdentifier calls it on the operation queue.
		if (getDefaultCatalog().getResourceLoader().downloadAppIconForIdentifier(identifier))
			return true;
		else
			return false;
	}

	public void loadCoverImageForIdentifier(final String identifier, final boolean ignoreAdult, final RunBlock handler) {
		// Same fetch-or-download flow as loadAppIconForIdentifier, but for covers. The handler
		// runs on the queue thread and only when a cover was found.
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				UIImage cover = getCoverImageForIdentifier(identifier, ignoreAdult);
				if (cover == null && downloadCoverImageForIdentifier(identifier)) {
					cover = getCoverImageForIdentifier(identifier, ignoreAdult);
				}
				if (cover != null)
					handler.run(cover);
			}
		};
		// Items are queried first so that their cover can be resolved
		if (StoreItem.isItemIdentifier(identifier))
			queryItemForIdentifier(identifier, false, new RunBlock() {
				@Override
				public void run(Object element) {
					// The queued operation runs only after the item query has answered, so
					// getItemForIdentifier can then find the item and apply the adult rule.
					mOperationQueue.addOperation(operation);
				}
			});
		else
			mOperationQueue.addOperation(operation);
	}

	public UIImage getCoverImageForIdentifier(String identifier, boolean ignoreAdult) {
		// For a known item, an adult-only item gets the shared adult cover unless ignoreAdult is
		// set or the user is verified; any other item gets its normal cover. An identifier that is
		// not a known item falls back to the <identifier>_cover.jpg resource.
		StoreItem item = getItemForIdentifier(identifier);
		if (item != null) {
			if (item.adultOnly() && !ignoreAdult && !mAdultVerified) {
				return getCoverImageForAdult();
			} else {
				return getCoverImageForItem(item, "normal");
			}
		} else {
			return getCoverImageForIdentifier(identifier);
		}
	}

	public boolean downloadCoverImageForIdentifier(String identifier) {
		// Blocks while the default catalog's resource loader fetches the cover, and returns
		// whether it succeeded.
		if (getDefaultCatalog().getResourceLoader().downloadCoverImageForIdentifier(identifier))
			return true;
		else
			return false;
	}

	public UIImage getCoverImageForIdentifier(String identifier) {
		// Searches the loaded catalogs for <identifier>_cover.jpg. The first hit in map order
		// wins, and null means no catalog has it.
		synchronized (this) {
			String coverName = String.format("%s_cover.jpg", identifier);
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage cover = catalog.getResourceImageNamed(coverName);
				if (cover != null)
					return cover;
			}
			return null;
		}
	}

	public UIImage getCoverImageForDisplayUnit(DisplayUnit unit) {
		// Uses the cover name stored in the display unit as is, searching the catalogs in map
		// order.
		synchronized (this) {
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage cover = catalog.getResourceImageNamed(unit.getCover());
				if (cover != null)
					return cover;
			}
			return null;
		}
	}

	public UIImage getCoverImageForProduct(StoreProduct product) {
		// Looks for the product's own cover in the catalogs first. Only when none has it is the
		// cover of the product's main item used, if that item is known.
		synchronized (this) {
			// リソースからcoverを探す
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage cover = catalog.getResourceImageNamed(product.getCover());
				if (cover != null)
					return cover;
			}

			// mainItemのcoverを探す
			if (product.getMainItem() != null) {
				StoreItem item = getItemForIdentifier(product.getMainItem());
				if (item != null)
					return getCoverImageForItem(item, "normal");
			}

			return null;
		}
	}

	public UIImage getCoverImageForItem(StoreItem item, String style) {
		// Finds the item's cover in the catalogs. With style preview, the cover is blended with
		// MainApp's item_preview_mask.png when that mask exists. Any other style returns the cover
		// unchanged.
		synchronized (this) {
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage cover = catalog.getResourceImageNamed(item.getCover());
				if (cover != null) {
					if (style.equals("preview")) {
						UIImage previewMask = getPreviewMask();
						if (previewMask != null) {
							cover = cover.getBlendedImage(previewMask);
						}
					}
					return cover;
				}
			}
			return null;
		}
	}

	public UIImage getCoverImageForAdult() {
		// MainApp's adult_cover.jpg is shown in place of covers of adult-only items; the result is
		// null when MainApp lacks the image.
		StoreCatalog catalog = getCatalogForIdentifier("MainApp");
		UIImage cover = catalog.getResourceImageNamed("adult_cover.jpg");
		return cover;
	}

	public UIImage getPreviewMask() {
		// The mask comes from MainApp only; null leaves preview covers unblended.
		StoreCatalog catalog = getCatalogForIdentifier("MainApp");
		UIImage mask = catalog.getResourceImageNamed("item_preview_mask.png");
		return mask;
	}

	public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
		// Picks the purchased product that grants an item. A purchase without expiry, or a
		// subscription, returns at once. Unexpired dated purchases compete on expiry, and the
		// latest one wins. A points purchase is kept only if nothing has matched yet and its
		// points still have a balance, and a later dated match replaces it. Example: P1 bought
		// with points, P2 expiring in 10 days and P3 in 30 days gives P3; adding an undated P4
		// always gives P4.
		synchronized (mPurchaseList) {
			StoreProduct matchedProduct = null;
			// Starts at the current time, so only expiries in the future can win.
			Date maxExpiredDate = new Date();
			for (String productIdentifier : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(productIdentifier);
				PurchaseInfo purchase = mPurchaseList.get(productIdentifier);
				if (product != null && product.containsItem(item)) {
					if (purchase.usesPoints()) {
						if (matchedProduct == null && isPointsAvailableForProduct(product)) {
							matchedProduct = product;
						}
					} else if (purchase.getExpiredDate() != null && !product.isSubscription()) {
						if (!purchase.expired() && purchase.getExpiredDate().after(maxExpiredDate)) {
							maxExpiredDate = purchase.getExpiredDate();
							matchedProduct = product;
						}
					} else {
						return product;
					}
				}
			}
			return matchedProduct;
		}
	}

	public StoreProduct getProductForPointsContainsItem(StoreItem item) {
		// Returns the first product, in map order, that is named by a points info and contains the
		// item. Points entries without a product are skipped.
		synchronized (mPointsList) {
			for (PointsInfo points : mPointsList.values()) {
				if (points.getProduct() != null) {
					StoreProduct product = getProductForIdentifier(points.getProduct());
					if (product != null && product.containsItem(item))
						return product;
				}
			}
			return null;
		}
	}

	public boolean isPointsAvailableForProduct(StoreProduct product) {
		// True when any of the product's points identifiers has a recorded balance above zero. A
		// product without points, or whose points are unrecorded, gives false.
		synchronized (mPointsList) {
			for (String identifier : NSArray.safeArray(product.getPoints())) {
				PointsInfo points = mPointsList.get(identifier);
				if (points != null && points.getTotalAmount() > 0)
					return true;
			}
			return false;
		}
	}

	public boolean itemAddableInPurchasedProducts() {
		// True when any purchased product that is still known has itemAddable set, expired or not.
		synchronized (mPurchaseList) {
			for (String productIdentifier : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(productIdentifier);
				if (product != null && product.itemAddable())
					return true;
			}
			return false;
		}
	}

	public boolean hasSubscriptionInPurchasedProducts() {
		// True when any known purchased product is a subscription, whatever its expiry.
		synchronized (mPurchaseList) {
			for (String productIdentifier : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(productIdentifier);
				if (product != null && product.isSubscription())
					return true;
			}
			return false;
		}
	}

	public ArrayList<String> getProductIdentifiersForMemberships() {
		// Returns the identifiers stored in the subscription infos themselves, in map order.
		synchronized (mSubscriptionList) {
			ArrayList<String> productIdentifiers = new ArrayList<String>();
			for (SubscriptionInfo subscription : mSubscriptionList.values()) {
				productIdentifiers.add(subscription.getIdentifier());
			}
			return productIdentifiers;
		}
	}

	public boolean containsItemsForProductInPurchasedProducts(StoreProduct targetProduct, boolean showPoints) {
		// Checks whether purchased products together cover every item of the target product.
		// Undated purchases and subscriptions always count. Dated ones count only with showPoints
		// set and while unexpired, and points purchases only with showPoints set and a balance
		// left. Example: target items A and B, an undated purchase covering A and an unexpired
		// dated one covering B: true with showPoints, false without. The check runs after each
		// purchase, so an empty purchase list gives false even for a target with no items.
		synchronized (mPurchaseList) {
			ArrayList<String> itemIdentifiers = new ArrayList<String>(NSArray.safeArray(targetProduct.getItems()));
			for (String productIdentifier : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(productIdentifier);
				PurchaseInfo purchase = mPurchaseList.get(productIdentifier);
				if (product != null) {
					if (purchase.usesPoints()) {
						if (showPoints && isPointsAvailableForProduct(product)) {
							itemIdentifiers.removeAll(NSArray.safeArray(product.getItems()));
						}
					} else {
						if (product.isSubscription() || purchase.getExpiredDate() == null) {
							itemIdentifiers.removeAll(NSArray.safeArray(product.getItems()));
						}
						if (showPoints && !purchase.expired()) {
							itemIdentifiers.removeAll(NSArray.safeArray(product.getItems()));
						}
					}
				}
				if (itemIdentifiers.isEmpty())
					return true;
			}
			return false;
		}
	}

	public boolean shouldInformPrivacyNotice() {
		// Asks only when MainApp declares a non-empty privacy version that has not been marked as
		// ignored. Each version has its own key, so a new version asks again.
		StoreCatalog mainApp = getCatalogForIdentifier("MainApp");
		String privacyVersion = mainApp.getPrivacyVersion();
		if (privacyVersion != null && privacyVersion.length() > 0) {
			SharedPreferences prefs = getUserDefaults();
			String key = String.format(kPrefsPrivacyNoticeKey, privacyVersion);
			if (!prefs.getBoolean(key, false))
				return true;
		}
		return false;
	}

	public void ignorePrivacyNotice() {
		// Marks the current privacy version as ignored in preferences. Nothing is stored when
		// MainApp has no version.
		StoreCatalog mainApp = getCatalogForIdentifier("MainApp");
		String privacyVersion = mainApp.getPrivacyVersion();
		if (privacyVersion != null && privacyVersion.length() > 0) {
			SharedPreferences prefs = getUserDefaults();
			SharedPreferences.Editor editor = prefs.edit();
			String key = String.format(kPrefsPrivacyNoticeKey, privacyVersion);
			editor.putBoolean(key, true);
			editor.apply();
		}
	}

	public boolean shouldAutorunForCatalog(StoreCatalog catalog) {
		// True when the catalog declares an autorun that has not been snoozed for its unique key.
		// A snooze is never cleared here, so it lasts for that key.
		SharedPreferences prefs = getUserDefaults();
		String key = String.format(kPrefsAutorunSnoozeKey, catalog.getUniqueKey());
		return (catalog.getAutorun() != null && !prefs.getBoolean(key, false));
	}

	public void snoozeAutorunForCatalog(StoreCatalog catalog) {
		// Snoozing is stored per catalog unique key, so other catalogs still autorun.
		SharedPreferences prefs = getUserDefaults();
		SharedPreferences.Editor editor = prefs.edit();
		String key = String.format(kPrefsAutorunSnoozeKey, catalog.getUniqueKey());
		editor.putBoolean(key, true);
		editor.apply();
	}

	public boolean hasNewNoticesForCatalog(StoreCatalog catalog) {
		// True when the catalog reports new notices and they have not been snoozed. Once snoozed,
		// later calls return false for that key even if the catalog reports new notices again.
		SharedPreferences prefs = getUserDefaults();
		String key = String.format(kPrefsNewNoticesKey, catalog.getUniqueKey());
		return (catalog.hasNewNotices() && !prefs.getBoolean(key, false));
	}

	public void snoozeNewNoticesForCatalog(StoreCatalog catalog) {
		SharedPreferences prefs = getUserDefaults();
		SharedPreferences.Editor editor = prefs.edit();
		String key = String.format(kPrefsNewNoticesKey, catalog.getUniqueKey());
		editor.putBoolean(key, true);
		editor.apply();
	}

	public boolean shouldPlayBGMForCatalog(StoreCatalog catalog) {
		// Background music plays only when the catalog has a URL and setBgmDisabled has not stored
		// true for its key. Storing false turns it back on.
		SharedPreferences prefs = getUserDefaults();
		String key = String.format(kPrefsBGMKey, catalog.getUniqueKey());
		return (catalog.getBgmURL() != null && !prefs.getBoolean(key, false));
	}
	
	public void setBgmDisabled(boolean disabled, StoreCatalog catalog) {
		SharedPreferences prefs = getUserDefaults();
		SharedPreferences.Editor editor = prefs.edit();
		String key = String.format(kPrefsBGMKey, catalog.getUniqueKey());
		editor.putBoolean(key, disabled);
		editor.apply();
	}

	public boolean hasAnyPurchasedProduct(ArrayList<String> productIdentifiers) {
		// True when at least one of the given products has an unexpired purchase. Unknown
		// identifiers are skipped, and an empty list gives false.
		synchronized (mPurchaseList) {
			for (String productIdentifier : productIdentifiers) {
				PurchaseInfo purchase = mPurchaseList.get(productIdentifier);
				if (purchase != null && !purchase.expired())
					return true;
			}
			return false;
		}
	}

	public boolean hasAnyDoneEvent(ArrayList<String> eventIdentifiers) {
		// True when any of the given events is recorded as done; an empty list gives false.
		synchronized (mEventRecords) {
			for (String eventIdentifier : eventIdentifiers) {
				if (mEventRecords.containsKey(eventIdentifier)) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean hasAnyValidMembership(ArrayList<String> membershipIdentifiers) {
		// True when any of the given memberships has a recorded subscription that reports itself
		// valid.
		synchronized (mSubscriptionList) {
			for (String membershipIdentifier : membershipIdentifiers) {
				SubscriptionInfo subscription = mSubscriptionList.get(membershipIdentifier);
				if (subscription != null && subscription.isValid())
					return true;
			}
			return false;
		}
	}

	public boolean hasAnyUsablePoints(ArrayList<String> pointIdentifiers) {
		// True when any of the given points has a recorded balance above zero.
		synchronized (mPointsList) {
			for (String pointIdentifier : pointIdentifiers) {
				PointsInfo points = mPointsList.get(pointIdentifier);
				if (points != null && points.getTotalAmount() > 0)
					return true;
			}
			return false;
		}
	}

	public StoreCatalog getCatalogForIdentifier(String identifier) {
		// Always returns a catalog. A missing or unversioned entry is replaced, either through the
		// main store or by a fresh catalog for the default store, and stored. Each call for an
		// unknown identifier therefore leaves a new entry in mCatalogs.
		synchronized (this) {
			// Same normalization as loadCatalogForIdentifier: a plain identifier is qualified with
			// this store's identifier.
			if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null)
				identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
			StoreCatalog catalog = mCatalogs.get(identifier);
			// A catalog that is missing or has no version is replaced: a store with an identifier
			// asks the main store, and one without builds the catalog for the default store.
			if (catalog == null || catalog.getVersion() == null) {
				if (mIdentifier != null) {
					// Takes the main store's monitor inside this store's monitor, in the same
					// order as loadCatalogForIdentifier.
					MainStore mainStore = MainStore.getMainStore();
					catalog = mainStore.getCatalogForIdentifier(identifier);
					MainStore.releaseMainStore(mainStore);
				} else {
					String defaultStore = getDefaultStore();
					catalog = new StoreCatalog(identifier, defaultStore);
				}
				mCatalogs.put(identifier, catalog);
			}
			return catalog;
		}
	}

	public void setCatalogForIdentifier(String identifier, StoreCatalog catalog) {
		// Stores the catalog under the normalized identifier, replacing any catalog already there
		// without unloading it.
		synchronized (this) {
			if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null)
				identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
			mCatalogs.put(identifier, catalog);
		}
	}

	public ArrayList<StoreCatalog> getCatalogsForAppIdentifier(String appIdentifier) {
		// Filters loaded catalogs by app ID. appIdentifier must be non-null, because equals is
		// called on it.
		synchronized (this) {
			ArrayList<StoreCatalog> catalogs = new ArrayList<StoreCatalog>();
			for (StoreCatalog catalog : mCatalogs.values()) {
				if (appIdentifier.equals(catalog.getAppID()))
					catalogs.add(catalog);
			}
			return catalogs;
		}
	}

	public ArrayList<StoreCatalog> getRelatedCatalogs(StoreCatalog catalog) {
		// Resolves each related catalog name of the given catalog. Names are qualified with that
		// catalog's app ID when it has one and loaded through getCatalogForIdentifier, so the
		// result has one catalog per related name.
		synchronized (this) {
			ArrayList<StoreCatalog> catalogs = new ArrayList<StoreCatalog>();
			for (String relatedCatalog : NSArray.safeArray(catalog.getRelatedCatalogs())) {
				if (catalog.getAppID() != null)
					relatedCatalog = PapyrusCatalog.getIdentifierForAppID(catalog.getAppID(), relatedCatalog);
				catalogs.add(getCatalogForIdentifier(relatedCatalog));
			}
			return catalogs;
		}
	}

	public StoreProduct getProductForIdentifier(String identifier) {
		// Three-step lookup shared by every getXForIdentifier below. mCache is asked with true,
		// then each loaded catalog, then mCache again with false. A catalog hit is copied into the
		// cache with false, so the next lookup stops in the cache. The store monitor is held
		// throughout, so lookups never overlap catalog loading or unloading.
		synchronized (this) {
			StoreProduct product = mCache.getProductForIdentifier(identifier, true);
			if (product != null)
				return product;

			for (StoreCatalog catalog : mCatalogs.values()) {
				product = catalog.getProductForIdentifier(identifier);
				if (product != null) {
					mCache.cacheProduct(product, false);
					return product;
				}
			}

			return mCache.getProductForIdentifier(identifier, false);
		}
	}

	public StoreSeries getSeriesForIdentifier(String identifier) {
		// Same three-step lookup as getProductForIdentifier, for series.
		synchronized (this) {
			StoreSeries series = mCache.getSeriesForIdentifier(identifier, true);
			if (series != null)
				return series;

			for (StoreCatalog catalog : mCatalogs.values()) {
				series = catalog.getSeriesForIdentifier(identifier);
				if (series != null) {
					mCache.cacheSeries(series, false);
					return series;
				}
			}

			return mCache.getSeriesForIdentifier(identifier, false);
		}
	}

	public StoreItem getItemForIdentifier(String identifier) {
		// Same three-step lookup as getProductForIdentifier, for items; the cover and purchase
		// checks rely on it.
		synchronized (this) {
			StoreItem item = mCache.getItemForIdentifier(identifier, true);
			if (item != null)
				return item;

			for (StoreCatalog catalog : mCatalogs.values()) {
				item = catalog.getItemForIdentifier(identifier);
				if (item != null) {
					mCache.cacheItem(item, false);
					return item;
				}
			}

			return mCache.getItemForIdentifier(identifier, false);
		}
	}

	public StoreMembership getMembershipForIdentifier(String identifier) {
		// Same three-step lookup, for memberships.
		synchronized (this) {
			StoreMembership membership = mCache.getMembershipForIdentifier(identifier, true);
			if (membership != null)
				return membership;

			for (StoreCatalog catalog : mCatalogs.values()) {
				membership = catalog.getMembershipForIdentifier(identifier);
				if (membership != null) {
					mCache.cacheMembership(membership, false);
					return membership;
				}
			}

			return mCache.getMembershipForIdentifier(identifier, false);
		}
	}

	public StorePoints getPointsForIdentifier(String identifier) {
		// Same three-step lookup, for points definitions; balances live in mPointsList instead.
		synchronized (this) {
			StorePoints points = mCache.getPointsForIdentifier(identifier, true);
			if (points != null)
				return points;

			for (StoreCatalog catalog : mCatalogs.values()) {
				points = catalog.getPointsForIdentifier(identifier);
				if (points != null) {
					mCache.cachePoints(points, false);
					return points;
				}
			}

			return mCache.getPointsForIdentifier(identifier, false);
		}
	}

	public StoreEvent getEventForIdentifier(String identifier) {
		// Same three-step lookup, for events; loadEventRecords also uses it to rebuild records.
		synchronized (this) {
			StoreEvent event = mCache.getEventForIdentifier(identifier, true);
			if (event != null)
				return event;

			for (StoreCatalog catalog : mCatalogs.values()) {
				event = catalog.getEventForIdentifier(identifier);
				if (event != null) {
					mCache.cacheEvent(event, false);
					return event;
				}
			}

			return mCache.getEventForIdentifier(identifier, false);
		}
	}

	public StoreApp getAppForIdentifier(String identifier) {
		// Same three-step lookup, for apps.
		synchronized (this) {
			StoreApp app = mCache.getAppForIdentifier(identifier, true);
			if (app != null)
				return app;

			for (StoreCatalog catalog : mCatalogs.values()) {
				app = catalog.getAppForIdentifier(identifier);
				if (app != null) {
					mCache.cacheApp(app, false);
					return app;
				}
			}

			return mCache.getAppForIdentifier(identifier, false);
		}
	}

	public StoreAd getAdForIdentifier(String identifier) {
		// Same three-step lookup, for ads.
		synchronized (this) {
			StoreAd ad = mCache.getAdForIdentifier(identifier, true);
			if (ad != null)
				return ad;

			for (StoreCatalog catalog : mCatalogs.values()) {
				ad = catalog.getAdForIdentifier(identifier);
				if (ad != null) {
					mCache.cacheAd(ad, false);
					return ad;
				}
			}

			return mCache.getAdForIdentifier(identifier, false);
		}
	}

	public StoreNotification getNotificationForIdentifier(String identifier) {
		// Same three-step lookup, for notifications.
		synchronized (this) {
			StoreNotification notice = mCache.getNotificationForIdentifier(identifier, true);
			if (notice != null)
				return notice;

			for (StoreCatalog catalog : mCatalogs.values()) {
				notice = catalog.getNotificationForIdentifier(identifier);
				if (notice != null) {
					mCache.cacheNotification(notice, false);
					return notice;
				}
			}

			return mCache.getNotificationForIdentifier(identifier, false);
		}
	}

	public boolean containsItemInPurchasedProducts(StoreItem item, boolean validated) {
		// Same rules as containsItemsForProductInPurchasedProducts, applied to one item. Undated
		// purchases and subscriptions grant it. Dated ones grant it only when validated is set and
		// the purchase is unexpired, and points purchases only when validated is set and the
		// points still have a balance.
		synchronized (mPurchaseList) {
			for (String pid : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(pid);
				PurchaseInfo removedProduct = mPurchaseList.get(pid);
				if (product != null && product.containsItem(item)) {
					if (removedProduct.usesPoints()) {
						if (validated && isPointsAvailableForProduct(product)) {
							return true;
						}
						continue;
					}

					if (product.isSubscription() || removedProduct.getExpiredDate() == null) {
						return true;
					}

					if (validated && removedProduct.expired() == false) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler) {
		// Adds data from referenced products, series and items to a display unit, then marks the
		// unit extended and calls the handler. Every data key ending in product, series or item
		// names an object to query. That object's data, plus the auxiliary catalog's data for it,
		// is prepended under a prefix built from the key. The handler runs when the last pending
		// query answers, or at once when nothing is referenced.
		Runnable op = new Runnable() {
			@Override
			public void run() {
				// Auxiliary data comes from the given catalog when it is MainApp, and from the
				// default catalog otherwise.
				final StoreCatalog auxCatalog = catalog.getName().equals("MainApp") ? catalog : getDefaultCatalog();

				final HashMap<String, String> pendingIdentifiers = new HashMap<>();
				ArrayList<Runnable> opList = new ArrayList<>();

				// A null unit yields no keys, so the runnable reaches the final check without
				// starting any query.
				Iterable<String> keys = displayUnit != null ? displayUnit.getDataDict().keySet() : new ArrayList<String>();
				for (final String originKey : keys) {
					// Group 1 is the text in front of product: the key main-product gives main-,
					// and the key product gives an empty string. A key that does not end in
					// product gives null and is skipped.
					String productModifier = NSString.searchStringWithPattern(originKey, "(.*\\-?)product$", 1);
					final String productId = productModifier ==  null ? null : NSDictionary.getStringForKey(displayUnit.getDataDict(), originKey);
					if (productId != null && productId.length() > 0) {
						Runnable queryBlock = new Runnable() {
							@Override
							public void run() {
								queryProductForIdentifier(productId, false, new RunBlock() {
									@Override
									public void run(Object param) {
										StoreProduct product = (StoreProduct)param;
										HashMap<String, Object> dataDict = new HashMap<String, Object>();
										HashMap<String, Object> auxDict = auxCatalog.getDataDictForAuxiliaryOfProduct(product);
										// For the modifier main-, the prefix is main-product., so
										// a product field title is stored as main-product.title.
										String prefix = String.format("%sproduct.", productModifier);

										if (product.getDataDict() != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, NSDictionary.safeDictionary(product.getDataDict()), prefix);
											// discount-rate is added only when the product has
											// data; discountRateForProduct computes the value.
											NSDictionary.setValueForKey(dataDict, discountRateForProduct(product), "discount-rate", prefix);
										}

										if (auxDict != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, auxDict, prefix);
										}

										// Callbacks can arrive on different threads, so the unit
										// and the pending map are each updated under their own
										// lock.
										synchronized (displayUnit) {
											displayUnit.prependDataDict(dataDict);
										}

										synchronized (pendingIdentifiers) {
											pendingIdentifiers.remove(originKey);
											// The callback that empties the pending map marks the
											// unit extended and calls the handler.
											if (pendingIdentifiers.size() == 0) {
												displayUnit.setExtended(true);
												handler.run(null);
											}
										}
									}
								});
							}
						};

						// Every pending entry is registered before any query starts, because the
						// runnables are only run after the loop. So the pending count cannot reach
						// zero while keys are still being scanned.
						pendingIdentifiers.put(originKey, productId);
						opList.add(queryBlock);
					}

					String seriesModifier = NSString.searchStringWithPattern(originKey, "(.*\\-?)series$", 1);
					final String seriesId = seriesModifier == null ? null : NSDictionary.getStringForKey(displayUnit.getDataDict(), originKey);
					if (seriesId != null && seriesId.length() > 0) {
						Runnable querySeriesBlock = new Runnable() {
							@Override
							public void run() {
								querySeriesForIdentifier(seriesId, false, new RunBlock() {
									@Override
									public void run(Object param) {
										StoreSeries series = (StoreSeries)param;
										HashMap<String, Object> dataDict = new HashMap<String, Object>();
										HashMap<String, Object> auxDict = auxCatalog.getDataDictForAuxiliaryOfSeries(series);
										// For the modifier of a key such as main-series, the
										// prefix becomes main-series.
										String prefix = String.format("%sseries.", seriesModifier);

										NSDictionary.addEntriesFromDictionary(dataDict, NSDictionary.safeDictionary(series.getDataDict()), prefix);

										if (auxDict != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, auxDict, prefix);
										}

										synchronized (displayUnit) {
											displayUnit.prependDataDict(dataDict);
										}

										synchronized (pendingIdentifiers) {
											pendingIdentifiers.remove(originKey);
											if (pendingIdentifiers.size() == 0) {
												displayUnit.setExtended(true);
												handler.run(null);
											}
										}
									}
								});
							}
						};

						pendingIdentifiers.put(originKey, seriesId);
						opList.add(querySeriesBlock);
					}

					String itemModifier = NSString.searchStringWithPattern(originKey, "(.*\\-?)item$", 1);
					final String itemId = itemModifier == null ? null : NSDictionary.getStringForKey(displayUnit.getDataDict(), originKey);
					if (itemId != null && itemId.length() > 0) {
						Runnable queryItemBlock = new Runnable() {
							@Override
							public void run() {
								queryItemForIdentifier(itemId, false, new RunBlock() {
									@Override
									public void run(Object param) {
										StoreItem item = (StoreItem)param;
										HashMap<String, Object> dataDict = new HashMap<String, Object>();
										HashMap<String, Object> auxDict = auxCatalog.getDataDictForAuxiliaryOfItem(item);
										// For the modifier of a key such as main-item, the prefix
										// becomes main-item.
										String prefix = String.format("%sitem.", itemModifier);

										if (item.getDataDict() != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, NSDictionary.safeDictionary(item.getDataDict()), prefix);
										}

										if (auxDict != null) {
											NSDictionary.addEntriesFromDictionary(dataDict, auxDict, prefix);
										}

										// Marks the item valid when a purchased product grants it
										// under the validated rules; for a key main-item this sets
										// main-item.valid to yes.
										if (containsItemInPurchasedProducts(item, true)) {
											dataDict.put(String.format("%svalid", prefix), "yes");
										}

										synchronized (displayUnit) {
											displayUnit.prependDataDict(dataDict);
										}

										synchronized (pendingIdentifiers) {
											pendingIdentifiers.remove(originKey);
											if (pendingIdentifiers.size() == 0) {
												displayUnit.setExtended(true);
												handler.run(null);
											}
										}
									}
								});
							}
						};

						pendingIdentifiers.put(originKey, itemId);
						opList.add(queryItemBlock);
					}
				}

				// Each runnable only queues a query on the operation queue, so all of them return
				// before any result arrives.
				for (Runnable item : opList) {
					item.run();
				}

				// Covers units without product, series or item keys, where no callback would ever
				// call the handler.
				if (pendingIdentifiers.size() == 0) {
					displayUnit.setExtended(true);
					handler.run(null);
				}
			}
		};

		// An already extended unit is not queried again; the handler runs at once on the caller's
		// thread.
		if (!displayUnit.isExtended()) {
			mOperationQueue.addOperation(op);
		} else {
			handler.run(null);
		}
	}

	public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler) {
		// Passes straight to the agent, which calls the handler.
		mAgent.queryDisplayUnitForIdentifierOfCatalog(identifier, catalog, handler);
	}

	public void queryProductForIdentifier(final String identifier, final boolean noCache, final RunBlock handler) {
		// Delivers a product to the handler, from the cache when possible. A cached product with
		// itemAddable set is queried again whenever the network is reachable, so its item list
		// stays current. Concurrent misses are batched: the first request sleeps 200 and then
		// sends every identifier collected meanwhile in one agent call. Later requests for an
		// identifier already in flight only add their handler. Cached answers reach the handler on
		// the main thread, fresh ones from inside the agent callback.
		Runnable op = new Runnable() {
			@Override
			public void run() {
				StoreProduct product = noCache ? null : getProductForIdentifier(identifier);
				if (product == null || (product.itemAddable() && BKNetwork.isNetworkReachable())) {
					// If a handler is already registered for this identifier, a query for it is in
					// flight, so this request only adds its handler.
					boolean execute = !mDataHandlers.hasProductHandlersForIdentifier(identifier);
					mDataHandlers.setProductHandler(handler, identifier);

					if (execute) {
						synchronized (mProductsToQuery) {
							mProductsToQuery.add(identifier);
							// Only the request that opened an empty batch sends it; requests that
							// join a batch leave the sending to that first request.
							if (mProductsToQuery.size() > 1) {
								execute = false;
							}
						}
					}

					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQueryProductForIdentifier(MainStore.this, identifier);
								}
							}
						}
					});

					if (execute) {
						// Wait briefly so that concurrent requests are batched into one query
						ThreadUtils.sleep(200);
						// The batch is copied, sent and cleared under one lock, so no identifier
						// can join between the copy and the clear. Example: A opens a batch and B
						// joins during the wait; after the sleep one agent call carries A and B.
						synchronized (mProductsToQuery) {
							ArrayList<String> toProductsToQuery = new ArrayList<>(mProductsToQuery);
							mAgent.queryProductListForIdentifiers(toProductsToQuery, new RunBlock() {
								@Override
								public void run(Object param) {
									ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)param;
									// Results are merged into the cached instances, so every
									// handler gets the object held by the cache.
									products = updateCachedProductList(products);
									for (StoreProduct product : products) {
										for (RunBlock block : mDataHandlers.getProductHandlersForIdentifier(product.getIdentifier())) {
											block.run(product);
										}
										// Identifiers the agent did not return keep their handlers
										// until a failure callback resets them.
										mDataHandlers.resetProductHandlersForIdentifier(product.getIdentifier());

										// Products flagged as needing payment data are queued for
										// the delayed payment update.
										if (product.needsUpdatingForPayment()) {
											updateProductForPayment(product);
										}
									}
								}
							});
							mProductsToQuery.clear();
						}
					}
				} else {
					final StoreProduct fproduct = product;
					// A cached product goes to the handler on the main thread, followed by the
					// same payment-update check.
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(fproduct);

							if (fproduct.needsUpdatingForPayment()) {
								updateProductForPayment(fproduct);
							}
						}
					});
				}
			}

		};
		mOperationQueue.addOperation(op);
	}

	public void queryProductListForIdentifiers(final ArrayList<String> identifiers, final boolean noCache, final RunBlock handler) {
		// Fetches several products. Cached ones, unless due for an itemAddable refresh, are taken
		// as they are; the rest are requested in one agent call, with no batching or handler
		// sharing. The handler gets the cached products first, then the fetched ones. When nothing
		// had to be fetched it runs on the queue thread. Observers are told the full identifier
		// list, not only the missing ones.
		Runnable op = new Runnable() {
			@Override
			public void run() {
				final ArrayList<StoreProduct> productList = new ArrayList<>();
				final ArrayList<String> remainingIdentifiers = new ArrayList<>();

				for (String identifier : identifiers) {
					StoreProduct product = noCache ? null : getProductForIdentifier(identifier);
					if (product == null || (product.itemAddable() && BKNetwork.isNetworkReachable())) {
						remainingIdentifiers.add(identifier);
					} else {
						productList.add(product);
					}
				}

				if (remainingIdentifiers.size() > 0) {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQueryProductListForIdentifiers(MainStore.this, identifiers);
								}
							}
						}
					});

					mAgent.queryProductListForIdentifiers(remainingIdentifiers, new RunBlock() {
						@Override
						public void run(Object param) {
							ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)param;
							products = updateCachedProductList(products);
							productList.addAll(products);
							handler.run(productList);

							for (StoreProduct product : productList) {
								if (product.needsUpdatingForPayment()) {
									updateProductForPayment(product);
								}
							}
						}

					});
				} else {
					handler.run(productList);

					for (StoreProduct product : productList) {
						if (product.needsUpdatingForPayment()) {
							updateProductForPayment(product);
						}
					}
				}
			}
		};
		mOperationQueue.addOperation(op);
	}

	public void querySeriesForIdentifier(final String identifier, final boolean noCache, final RunBlock handler) {
		// Same batching and handler sharing as queryProductForIdentifier, for series. There is no
		// itemAddable refresh and no payment update.
		Runnable op = new Runnable() {
			@Override
			public void run() {
				StoreSeries series = noCache ? null : getSeriesForIdentifier(identifier);
				if (series == null) {
					boolean execute = !mDataHandlers.hasSeriesHandlersForIdentifier(identifier);
					mDataHandlers.setSeriesHandler(handler, identifier);

					if (execute) {
						synchronized (mSeriesToQuery) {
							mSeriesToQuery.add(identifier);
							if (mSeriesToQuery.size() > 1) {
								execute = false;
							}
						}
					}

					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQuerySeriesForIdentifier(MainStore.this, identifier);
								}
							}
						}
					});

					if (execute) {
						// Wait briefly so that concurrent requests are batched into one query
						ThreadUtils.sleep(200);
						synchronized (mSeriesToQuery) {
							ArrayList<String> toSeriesToQuery = new ArrayList<>(mSeriesToQuery);
							// Series returned here reach the cache through
							// storeAgentDidReceiveSeriesListForIdentifiers, not through this
							// callback.
							mAgent.querySeriesListForIdentifiers(toSeriesToQuery, new RunBlock() {
								@Override
								public void run(Object param) {
									ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>)param;
									for (StoreSeries series : seriesList) {
										for (RunBlock block : mDataHandlers.getSeriesHandlersForIdentifier(series.getIdentifier())) {
											block.run(series);
										}
										mDataHandlers.resetSeriesHandlersForIdentifier(series.getIdentifier());
									}
								}
							});
							mSeriesToQuery.clear();
						}
					}
				} else {
					final  StoreSeries fSeries  = series;
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(fSeries);
						}
					});
				}
			}
		};
		mOperationQueue.addOperation(op);
	}

	public void querySeriesListForIdentifiers(final ArrayList<String> identifiers, final boolean noCache, final RunBlock handler) {
		// List form for series: cached ones first, then one agent call for the rest. Unlike the
		// product list, a fully cached result is delivered on the main thread.
		Runnable op = new Runnable() {
			@Override
			public void run() {
				final ArrayList<StoreSeries> seriesList = new ArrayList<>();
				final ArrayList<String> remainingIdentifiers = new ArrayList<>();

				for (String identifier : identifiers) {
					StoreSeries series = noCache ? null : getSeriesForIdentifier(identifier);
					if (series == null) {
						remainingIdentifiers.add(identifier);
					} else {
						seriesList.add(series);
					}
				}

				if (remainingIdentifiers.size() > 0) {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQuerySeriesListForIdentifiers(MainStore.this, identifiers);
								}
							}
						}
					});

					mAgent.querySeriesListForIdentifiers(remainingIdentifiers, new RunBlock() {
						@Override
						public void run(Object param) {
							ArrayList<StoreSeries> s = (ArrayList<StoreSeries>)param;
							seriesList.addAll(s);
							handler.run(seriesList);
						}
					});
				} else {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(seriesList);
						}
					});
				}
			}
		};
		mOperationQueue.addOperation(op);
	}

	public void queryItemForIdentifier(final String identifier, final boolean noCache, final RunBlock handler) {

		Runnable op = new Runnable() {
			@Override
			public void run() {
				StoreItem item = noCache ? null : getItemForIdentifier(identifier);
				if (item == null) {
					boolean execute = !mDataHandlers.hasItemHandlersForIdentifier(identifier);
					mDataHandlers.setItemHandler(handler, identifier);

					if (execute) {
						synchronized (mItemsToQuery) {
							mItemsToQuery.add(identifier);
							if (mItemsToQuery.size() > 1) {
								execute = false;
							}
						}
					}

					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQueryItemForIdentifier(MainStore.this, identifier);
								}
							}
						}
					});

					if (execute) {
						// Wait briefly so that concurrent requests are batched into one query
						ThreadUtils.sleep(200);
						synchronized (mItemsToQuery) {
							ArrayList<String> toItemsToQuery = new ArrayList<>(mItemsToQuery);
							mAgent.queryItemListForIdentifiers(toItemsToQuery, new RunBlock() {
								@Override
								public void run(Object param) {
									ArrayList<StoreItem> items = (ArrayList<StoreItem>)param;
									for (StoreItem item : items) {
										for (RunBlock block : mDataHandlers.getItemHandlersForIdentifier(item.getIdentifier())) {
											block.run(item);
										}
										mDataHandlers.resetItemHandlersForIdentifier(item.getIdentifier());
									}
								}
							});
							mItemsToQuery.clear();
						}
					}
				} else {
					final  StoreItem fItem  = item;
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(fItem);
						}
					});
				}
			}
		};
		mOperationQueue.addOperation(op);
	}

	public void queryItemListForIdentifiers(final ArrayList<String> identifiers, final boolean noCache, final RunBlock handler) {
		// List form for items: cached ones first, then one agent call for the rest; a fully cached
		// result is delivered on the main thread.
		Runnable op = new Runnable() {
			@Override
			public void run() {
				final ArrayList<StoreItem> itemList = new ArrayList<>();
				final ArrayList<String> remainingIdentifiers = new ArrayList<>();

				for (String identifier : identifiers) {
					StoreItem item = noCache ? null : getItemForIdentifier(identifier);
					if (item == null) {
						remainingIdentifiers.add(identifier);
					} else {
						itemList.add(item);
					}
				}

				if (remainingIdentifiers.size() > 0) {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for (StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeWillQueryItemListForIdentifiers(MainStore.this, identifiers);
								}
							}
						}
					});

					mAgent.queryItemListForIdentifiers(remainingIdentifiers, new RunBlock() {
						@Override
						public void run(Object param) {
							ArrayList<StoreItem> items = (ArrayList<StoreItem>)param;
							itemList.addAll(items);
							handler.run(itemList);
						}
					});
				} else {
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							handler.run(itemList);
						}
					});
				}
			}
		};
		mOperationQueue.addOperation(op);
	}

/**
 * Manages store queries for products, memberships, points, events, apps, ads and
 * notifications, and dispatches results to handlers and observers.
 */


    /*
     * Observers
     */



    /*
     * Retrieving items for products, memberships, others...
     */

    public void queryItemListForProductIdentifier(String productIdentifier, RunBlock handler) {
        // Always asks the agent, with no cache check and no handler sharing. The observer
        // notification is posted to the main thread before the query is queued.
        // storeAgentDidReceiveItemListForProductIdentifier also rewrites the product's item list
        // in the cache.
        Runnable runnable = new Runnable() {
            public void run() {
                mAgent.queryItemListForProductIdentifier(productIdentifier, new RunBlock() {
                    @Override
                    public void run(Object data) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) data;
                        handler.run(itemList);
                    }
                });
            }
        };

        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeWillQueryItemListForProductIdentifier(MainStore.this, productIdentifier);
                    }
                }
            }
        });

        mOperationQueue.addOperation(runnable);
    }

    public void queryMembershipForIdentifier(String identifier, RunBlock handler) {
        // Handler sharing without the product batching: the first pending request calls the agent,
        // and every handler registered until the answer receives it. A cached membership goes to
        // the handler on the main thread.
        Runnable runnable = new Runnable() {
            public void run() {
                StoreMembership membership = getMembershipForIdentifier(identifier);
                if (membership == null) {
                    // Only the first pending handler for an identifier starts the agent query
                    final boolean shouldStartQuery = !mDataHandlers.hasMembershipHandlersForIdentifier(identifier);
                    mDataHandlers.setMembershipHandler(handler, identifier);

                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryMembershipForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    if (shouldStartQuery) {
                        mAgent.queryMembershipForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object data) {
                                StoreMembership membership = (StoreMembership) data;
                                for (RunBlock handler : mDataHandlers.getMembershipHandlersForIdentifier(identifier)) {
                                    handler.run(membership);
                                }
                                // Handlers are cleared after the answer, so the next miss starts a
                                // new agent query.
                                mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
                            }
                        });
                    }
                    return;
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(membership);
                    }
                });
            }
        };

        mOperationQueue.addOperation(runnable);
    }

    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        // Cached memberships first, then one agent call for the rest; observers get the full
        // identifier list. The storeAgentDidInquireMemberships callback uses this to resolve
        // invoices.
        Runnable runnable = new Runnable() {
            public void run() {
                final ArrayList<StoreMembership> membershipList = new ArrayList<>();
                final ArrayList<String> remainingIdentifiers = new ArrayList<>();
                for (String identifier : identifiers) {
                    StoreMembership membership = getMembershipForIdentifier(identifier);
                    if (membership == null) {
                        remainingIdentifiers.add(identifier);
                    } else {
                        membershipList.add(membership);
                    }
                }
                if (remainingIdentifiers.size() > 0) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryMembershipListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });
                    mAgent.queryMembershipListForIdentifiers(remainingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            ArrayList<StoreMembership> subList = (ArrayList<StoreMembership>) data;
                            membershipList.addAll(subList);
                            handler.run(membershipList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };

        mOperationQueue.addOperation(runnable);
    }

    public void queryPointsForIdentifier(String identifier, RunBlock handler) {
        // Same shared-handler flow as queryMembershipForIdentifier, for points definitions;
        // didReceiveInvoices uses it for points invoices.
        Runnable runnable = new Runnable() {
            public void run() {
                StorePoints points = getPointsForIdentifier(identifier);
                if (points == null) {
                    final boolean shouldStartQuery = !mDataHandlers.hasPointsHandlersForIdentifier(identifier);
                    mDataHandlers.setPointsHandler(handler, identifier);
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryPointsForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });
                    if (shouldStartQuery) {
                        mAgent.queryPointsForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object data) {
                                StorePoints points = (StorePoints) data;
                                for (RunBlock handler : mDataHandlers.getPointsHandlersForIdentifier(identifier)) {
                                    handler.run(points);
                                }
                                mDataHandlers.resetPointsHandlersForIdentifier(identifier);
                            }
                        });
                    }
                    return;
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(points);
                    }
                });
            }
        };

        mOperationQueue.addOperation(runnable);
    }

    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        // Cached points first, then one agent call for the rest; storeAgentDidInquirePoints uses
        // this to keep only the points it can resolve.
        Runnable runnable = new Runnable() {
            public void run() {
                final ArrayList<StorePoints> pointsList = new ArrayList<>();
                final ArrayList<String> remainingIdentifiers = new ArrayList<>();
                for (String identifier : identifiers) {
                    StorePoints points = getPointsForIdentifier(identifier);
                    if (points == null) {
                        remainingIdentifiers.add(identifier);
                    } else {
                        pointsList.add(points);
                    }
                }
                if (remainingIdentifiers.size() > 0) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryPointsListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });
                    mAgent.queryPointsListForIdentifiers(remainingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            ArrayList<StorePoints> subList = (ArrayList<StorePoints>) data;
                            pointsList.addAll(subList);
                            handler.run(pointsList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(pointsList);
                        }
                    });
                }
            }
        };

        mOperationQueue.addOperation(runnable);
    }

    public void queryEventForIdentifier(String identifier, RunBlock handler) {
        // Same shared-handler flow as queryMembershipForIdentifier, for events.
        Runnable runnable = new Runnable() {
            public void run() {
                StoreEvent event = getEventForIdentifier(identifier);
                if (event == null) {
                    final boolean shouldStartQuery = !mDataHandlers.hasEventHandlersForIdentifier(identifier);
                    mDataHandlers.setEventHandler(handler, identifier);
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryEventForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });
                    if (shouldStartQuery) {
                        mAgent.queryEventForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object data) {
                                StoreEvent event = (StoreEvent) data;
                                for (RunBlock handler : mDataHandlers.getEventHandlersForIdentifier(identifier)) {
                                    handler.run(event);
                                }
                                mDataHandlers.resetEventHandlersForIdentifier(identifier);
                            }
                        });
                    }
                    return;
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(event);
                    }
                });
            }
        };

        mOperationQueue.addOperation(runnable);
    }


    public void queryAppForIdentifier(String identifier, RunBlock handler) {
        // Same shared-handler flow as queryMembershipForIdentifier, for apps.
        Runnable runnable = new Runnable() {
            public void run() {
                StoreApp app = getAppForIdentifier(identifier);
                if (app == null) {
                    final boolean shouldStartQuery = !mDataHandlers.hasAppHandlersForIdentifier(identifier);
                    mDataHandlers.setAppHandler(handler, identifier);
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryEventForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });
                    if (shouldStartQuery) {
                        mAgent.queryAppForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object data) {
                                StoreApp app = (StoreApp) data;
                                for (RunBlock handler : mDataHandlers.getAppHandlersForIdentifier(identifier)) {
                                    handler.run(app);
                                }
                                mDataHandlers.resetAppHandlersForIdentifier(identifier);
                            }
                        });
                    }
                    return;
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(app);
                    }
                });
            }
        };

        mOperationQueue.addOperation(runnable);
    }

    public void queryAppListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        // Cached apps first, then one agent call for the rest, delivered like the other list
        // queries.
        Runnable runnable = new Runnable() {
            public void run() {
                final ArrayList<StoreApp> appList = new ArrayList<>();
                final ArrayList<String> remainingIdentifiers = new ArrayList<>();
                for (String identifier : identifiers) {
                    StoreApp app = getAppForIdentifier(identifier);
                    if (app == null) {
                        remainingIdentifiers.add(identifier);
                    } else {
                        appList.add(app);
                    }
                }
                if (remainingIdentifiers.size() > 0) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryAppListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });
                    mAgent.queryAppListForIdentifiers(remainingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            ArrayList<StoreApp> subList = (ArrayList<StoreApp>) data;
                            appList.addAll(subList);
                            handler.run(appList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(appList);
                        }
                    });
                }
            }
        };

        mOperationQueue.addOperation(runnable);
    }

    public void queryAdForIdentifier(String identifier, final boolean force, RunBlock handler) {
        // When force is set the cache is skipped. A forced request that finds a query already in
        // flight still only adds its handler and receives that query's answer.
        Runnable runnable = new Runnable() {
            public void run() {
                StoreAd ad = null;

                if (force) {
                    ad = null;
                } else {
                    ad = getAdForIdentifier(identifier);
                }

                if (ad == null) {
                    final boolean shouldStartQuery = !mDataHandlers.hasAdHandlersForIdentifier(identifier);
                    mDataHandlers.setAdHandler(handler, identifier);

                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryAdForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    if (shouldStartQuery) {
                        mAgent.queryAdForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object data) {
                                StoreAd ad = (StoreAd) data;
                                for (RunBlock handler : mDataHandlers.getAdHandlersForIdentifier(identifier)) {
                                    handler.run(ad);
                                }
                                mDataHandlers.resetAdHandlersForIdentifier(identifier);
                            }
                        });
                    }

                    return;
                }

                final StoreAd finalAd = ad;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(finalAd);
                    }
                });
            }
        };

        mOperationQueue.addOperation(runnable);
    }

    public void queryNotificationForIdentifier(String identifier, RunBlock handler) {
        // Same shared-handler flow as queryMembershipForIdentifier, for notifications.
        Runnable runnable = new Runnable() {
            public void run() {
                StoreNotification notification = getNotificationForIdentifier(identifier);
                if (notification == null) {
                    boolean shouldStartQuery = !mDataHandlers.hasNotificationHandlersForIdentifier(identifier);
                    mDataHandlers.setNotificationHandler(handler, identifier);

                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryNotificationForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    if (shouldStartQuery) {
                        mAgent.queryNotificationForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object data) {
                                StoreNotification notification = (StoreNotification) data;
                                for (RunBlock handler : mDataHandlers.getNotificationHandlersForIdentifier(identifier)) {
                                    handler.run(notification);
                                }
                                mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
                            }
                        });
                    }
                    return;
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(notification);
                    }
                });
            }
        };
        mOperationQueue.addOperation(runnable);
    }

    /*
     * Restoring purchases
     */

    public void queryProductListForPurchases(final RunBlock handler) {
        Runnable runnable = new Runnable() {
            // Fetches every purchased product again, then their items and those items' series, and
            // hands the product list to the handler. The purchase keys are copied under the lock,
            // so purchases recorded later do not join this run.
            public void run() {
                synchronized (mPurchaseList) {
                    queryProductListForIdentifiers(new ArrayList<>(mPurchaseList.keySet()), false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)data;
                            queryItemListForProducts(productList, new RunBlock() {
                                @Override
                                public void run(Object data) {
                                    handler.run(productList);
                                }
                            });
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(runnable);
    }

    public void queryMembershipListForSubscriptions(final RunBlock handler) {
        Runnable runnable = new Runnable() {
            // Fetches the memberships of all recorded subscriptions; the keys are copied under the
            // lock before the query starts.
            public void run() {
                synchronized (mSubscriptionList) {
                    queryMembershipListForIdentifiers(new ArrayList<String>(mSubscriptionList.keySet()), new RunBlock() {
                        @Override
                        public void run(Object data) {
                            final ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>)data;
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(runnable);
    }

    /*
     * Restoring purchases for ProductInvoice
     */

    public void queryItemListForProductInvoices(final ArrayList<ProductInvoice> productInvoices, final RunBlock handler) {
        Runnable runnable = new Runnable() {
            // Resolves the invoices' products locally and fetches their items and series; the
            // handler gets the item list. Unknown products are skipped, and the set merges
            // products named by several invoices.
            public void run() {
                final HashSet<StoreProduct> productList = new HashSet<>();

                for (ProductInvoice productInvoice : productInvoices) {
                    StoreProduct product = getProductForIdentifier(productInvoice.getIdentifier());
                    if (product != null) {
                        productList.add(product);
                    }
                }

                queryItemListForProducts(new ArrayList<>(productList), new RunBlock() {
                    @Override
                    public void run(Object data) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)data;
                        handler.run(itemList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(runnable);
    }

    public void queryItemListForProducts(final ArrayList<StoreProduct> products, final RunBlock handler) {
        // Collects item identifiers from the products, then fetches those items and their series.
        // A subscription with a recorded purchase first has its item list fetched from the agent,
        // because that result replaces the product's items, and the item query waits until every
        // such fetch has answered. Example: a plain product with items A and B plus one
        // subscription: A and B are collected at once, the subscription's items after its fetch,
        // and one item query covers all of them.
        Runnable runnable = new Runnable() {
            public void run() {
                final ArrayList<StoreProduct> subscribedProducts = new ArrayList<>();
                final HashSet<String> identifiers = new HashSet<>();

                for (StoreProduct product : products) {
                    if ((product.isSubscription()) && (getPurchaseInfoForProduct(product) != null)) {
                        subscribedProducts.add(product);
                    } else {
                        identifiers.addAll(NSArray.safeArray(product.getItems()));
                    }
                }

                if (subscribedProducts.size() > 0) {
                    // Items are queried once every subscribed product has reported its item list
                    final ArrayList<StoreProduct> postProductList = new ArrayList<>(subscribedProducts);

                    for (final StoreProduct subscribedProduct : subscribedProducts) {
                        queryItemListForProductIdentifier(subscribedProduct.getIdentifier(), new RunBlock() {
                            @Override
                            public void run(Object data) {
                                identifiers.addAll(NSArray.safeArray(subscribedProduct.getItems()));
                                postProductList.remove(subscribedProduct);

                                if (postProductList.size() == 0) {
                                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                                        @Override
                                        public void run(Object data) {
                                            final ArrayList<StoreItem> restoredItemList = (ArrayList<StoreItem>)data;
                                            querySeriesListForItems(restoredItemList, new RunBlock() {
                                                @Override
                                                public void run(Object data) {
                                                    handler.run(restoredItemList);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                    return;
                }
                // Without subscriptions, the collected identifiers go straight to a single item
                // query.
                queryItemListForIdentifiers(new ArrayList<>(identifiers), false, new RunBlock() {
                    @Override
                    public void run(Object data) {
                        final ArrayList<StoreItem> restoredItemList = (ArrayList<StoreItem>) data;
                        querySeriesListForItems(restoredItemList, new RunBlock() {
                            @Override
                            public void run(Object data) {
                                handler.run(restoredItemList);
                            }
                        });
                    }
                });
            }
        };
        mOperationQueue.addOperation(runnable);
    }

    public void querySeriesListForItems(final ArrayList<StoreItem> items, final RunBlock handler) {
        // Collects the distinct series of all items and fetches them. The callers above pass on
        // the item list and not this series list, so this step only brings the series into the
        // cache.
        Runnable runnable = new Runnable() {
            public void run() {
                HashSet<String> seriesList = new HashSet<>();
                for (StoreItem item : items) {
                    seriesList.addAll(NSArray.safeArray(item.getSeries()));
                }
                querySeriesListForIdentifiers(new ArrayList<String>(seriesList), false, new RunBlock() {
                    @Override
                    public void run(Object data) {
                        ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>)data;
                        handler.run(seriesList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(runnable);
    }

    /*
     * Miscellaneous
     */

    public void queryCurrentDate() {
        // The answer arrives through storeAgentDidReceiveCurrentDate and only goes to observers.
        mAgent.queryCurrentDate();
    }

/*
 * The store's purchase, subscription, points and download helpers,
 * plus the device list and purchase list persistence routines.
 */


	public void inquireMembershipForIdentifier(final String identifier, final RunBlock handler) {
		Runnable runnable = new Runnable() {
			// Asks the agent about one membership unless an inquiry for it is already pending. The
			// handler receives the SubscriptionInfo from
			// storeAgentDidInquireMembershipForIdentifier, or is dropped without a call on
			// failure.
			@Override
			public void run() {
				boolean needsInquiry = ! mDataHandlers.hasSubscriptionInfoHandlersForIdentifier(identifier);
				mDataHandlers.setSubscriptionInfoHandler(handler, identifier);
				
				if (needsInquiry) {
					mAgent.inquireMembershipForIdentifier(identifier);
				}
			}
		};
		
		mOperationQueue.addOperation(runnable);
	}

	public void inquirePointsForIdentifier(final String identifier, final RunBlock handler) {
		Runnable runnable = new Runnable() {
			// Same as inquireMembershipForIdentifier for points; the handler receives the
			// PointsInfo from storeAgentDidInquirePointsForIdentifier.
			@Override
			public void run() {
				boolean needsInquiry = ! mDataHandlers.hasPointsInfoHandlersForIdentifier(identifier);
				mDataHandlers.setPointsInfoHandler(handler, identifier);
				
				if (needsInquiry) {
					mAgent.inquirePointsForIdentifier(identifier);
				}
			}
		};
		
		mOperationQueue.addOperation(runnable);
	}
	
	public void cacheProduct(StoreProduct product) {
		// These public cache methods pass true, while catalog hits found by the lookups are cached
		// with false.
		mCache.cacheProduct(product, true);
	}
	
	public void cacheSeries(StoreSeries series) {
		mCache.cacheSeries(series, true);
	}
	
	public void cacheItem(StoreItem item) {
		mCache.cacheItem(item, true);
	}
	
	public void cacheMembership(StoreMembership membership) {
		mCache.cacheMembership(membership, true);
	}
	
	public void cachePoints(StorePoints points) {
		mCache.cachePoints(points, true);
	}
	
	public void cacheEvent(StoreEvent event) {
		mCache.cacheEvent(event, true);
	}
	
	public void discardAllCache() {
		// Discards catalog caches and then the store cache under the store lock; clearAllCache
		// below uses the clear variants instead.
		synchronized(this) {
			for (StoreCatalog catalog : mCatalogs.values()) {
				catalog.discardCache();
			}
			
			mCache.discardAllCache();
		}
	}
	
	public void clearAllCache() {
		// Clears catalog caches and the store cache under the store lock; didRelease calls this
		// during teardown.
		synchronized(this) {
			for (StoreCatalog catalog : mCatalogs.values()) {
				catalog.clearCaches();
			}
			
			mCache.clearAllCache();
		}
	}
	
	public void resetAllStateParams() {
		synchronized(this) {
			// Resets state parameters in every loaded catalog; the store's own lists are not
			// touched.
			for (StoreCatalog catalog : mCatalogs.values()) {
				catalog.resetAllStateParams();
			}
		}
	}
	
	public PricingProduct getPricingProductForQualifiedIdentifier(String qualifiedIdentifier) {
		StoreProduct product;
		// Parses product@store. Example: book@web prices the product book for store web, while a
		// plain book uses the product's default store. a@b@c splits into three parts, so the whole
		// string is used as the product identifier. Returns null when the product is unknown.
		String[] parts = qualifiedIdentifier.split("@");
		
		String identifier = parts.length == 2 ? parts[0] : qualifiedIdentifier;
		
		if ((product = getProductForIdentifier(identifier)) != null) {
			String store = product.getDefaultStore();
			return getPricingProductForProduct(product, parts.length == 2 ? parts[1] : store);
		}
				
		return null;
	}
	
	public PricingProduct getPricingProductForProduct(StoreProduct product, String store) {
		// Builds a fresh PricingProduct on every call; nothing is cached here.
		return new PricingProduct(product, store);
	}
	
	public PricingProduct getDefaultPricingProductForProduct(StoreProduct product) {
		// Follows the product's pricing-product reference once, then prices the referenced product
		// for its own default store.
		if (product.getPricingProduct() != null) {
			product = getProductForIdentifier(product.getPricingProduct());
		}
		
		return getPricingProductForProduct(product, product.getDefaultStore());
	}

	public PurchaseInfo getPurchaseInfoForProduct(StoreProduct product) {
		// Looks up by product identifier; an absent entry returns null.
		synchronized(mPurchaseList) {
			return mPurchaseList.get(product.getIdentifier());
		}
	}
	
	public void setPurchaseInfoForProduct(PurchaseInfo info, StoreProduct product) {
		// Records the purchase and saves the signed purchase list at once, so every change costs a
		// full file write.
		synchronized(mPurchaseList) {
			mPurchaseList.put(product.getIdentifier(), info);
			savePurchaseList();
		}
	}

	public void removePurchaseInfoForProducts(ArrayList<StoreProduct> products) {
		// Removes several products with a single save.
		synchronized(mPurchaseList) {
			for (StoreProduct product : products) {
				mPurchaseList.remove(product.getIdentifier());
			}			
			savePurchaseList();
		}
	}

	public void removePurchaseInfoForProduct(StoreProduct product) {
		synchronized(mPurchaseList) {
			mPurchaseList.remove(product.getIdentifier());
			savePurchaseList();
		}
	}
	
	public void removeAllPurchaseInfos() {
		// Empties the list and saves it; a signed empty list then loads as empty.
		synchronized(mPurchaseList) {
			mPurchaseList.clear();
			savePurchaseList();
		}
	}
	
	public SubscriptionInfo getSubscriptionInfoForMembership(StoreMembership membership) {
		synchronized(mSubscriptionList) {
			// A cached info from an individual inquiry takes precedence over the recorded list
			// entry.
			SubscriptionInfo info = mSubscriptionCache.get(membership.getIdentifier());
			if (info != null) {
				return info;
			}
			else {
				return mSubscriptionList.get(membership.getIdentifier());
			}
		}
	}
	
	public SubscriptionInfo getSubscriptionInfoForProduct(StoreProduct product) {
		synchronized(mSubscriptionList) {
			// Finds the subscription whose product field equals the product's identifier,
			// searching the cache first and then the list. Infos loaded without a product carry an
			// empty string and never match.
			for (SubscriptionInfo info : mSubscriptionCache.values()) {
				if (info.getProduct().equals(product.getIdentifier())) {
					return info;
				}
			}
			
			for (SubscriptionInfo info : mSubscriptionList.values()) {
				if (info.getProduct().equals(product.getIdentifier())) {
					return info;
				}
			}
			
			return null;
		}
	}

	public void setSubscriptionInfoForMembership(SubscriptionInfo info, StoreMembership membership) {
		synchronized(mSubscriptionList) {
			// Records and saves at once, like setPurchaseInfoForProduct.
			mSubscriptionList.put(membership.getIdentifier(), info);
			saveSubscriptionList();
		}
	}

	public void removeSubscriptionInfoForMembership(StoreMembership membership) {
		synchronized(mSubscriptionList) {
			mSubscriptionList.remove(membership.getIdentifier());
			saveSubscriptionList();
		}
	}

	public void removeAllSubscriptionInfos() {
		synchronized(mSubscriptionList) {
			mSubscriptionList.clear();
			saveSubscriptionList();
		}
	}

	public PointsInfo getPointsInfoForPoints(StorePoints points) {
		synchronized(mPointsList) {
			// As with subscriptions, a cached info from an individual inquiry takes precedence
			// over the recorded entry.
			PointsInfo info = mPointsCache.get(points.getIdentifier());
			
			if (info != null) {
				return info;
			}
			else {
				return mPointsList.get(points.getIdentifier());
			}
		}
	}
	
	public void setPointsInfoForPoints(PointsInfo info, StorePoints points) {
		synchronized(mPointsList) {
			// Records and saves at once; the signature covers the total and used amounts.
			mPointsList.put(points.getIdentifier(), info);
			savePointsList();
		}
	}

	public void removePointsInfoForPoints(StorePoints points) {
		synchronized(mPointsList) {
			mPointsList.remove(points.getIdentifier());
			savePointsList();
		}
	}

	public void removeAllPointsInfos() {
		synchronized(mPointsList) {
			mPointsList.clear();
			savePointsList();
		}
	}
	
	public void consumePointsForProduct(StoreProduct product, long amount) {
		// Spends amount across the product's points sources in order; each source covers as much
		// as its balance allows. Example: 150 requested, A with 100 and B with 80 gives 100 from A
		// and 50 from B, each sent to the agent separately. Any remainder beyond all balances is
		// neither spent nor reported.
		long total = amount;
		
		synchronized(mPointsList) {
			for (String pointsId : NSArray.safeArray(product.getPoints())) {
				PointsInfo pointsInfo = mPointsList.get(pointsId);
				
				if (pointsInfo != null && total > 0) {
					StorePoints points = getPointsForIdentifier(pointsInfo.getIdentifier());
					// temp is the part this source can cover; a source with zero balance is
					// skipped.
					long temp = Math.min(total, pointsInfo.getTotalAmount());
					
					if (temp == 0)
						continue;
					
					// amountUsed is raised locally before the agent confirms.
					// storeAgentDidConsumePoints lowers it again by the confirmed amount, and a
					// failure queues the amount as deferred usage.
					pointsInfo.setAmountUsed(pointsInfo.getAmountUsed() + temp);
					total -= temp;
					
					consumePoints(points, temp);					
				}
			}
			
			// Saved once after all sources, even when nothing was consumed.
			savePointsList();
		}
	}

	public long getAmountOfPointsForProduct(StoreProduct product) {
		// Sums balances over the product's recorded points sources; unrecorded sources add
		// nothing.
		long amount = 0;
		
		synchronized(mPointsList) {
			for (String pointsId : NSArray.safeArray(product.getPoints())) {
				PointsInfo pointsInfo = mPointsList.get(pointsId);
				
				if (pointsInfo != null) {
					amount += pointsInfo.getTotalAmount();
				}
			}
		}
		
		return amount;
	}
	
	public StorePoints getPointsForProduct(StoreProduct product) {
		// Returns the first source with a balance, in the product's order, or null.
		synchronized(mPointsList) {
			for (String pointsId : NSArray.safeArray(product.getPoints())) {
				PointsInfo pointsInfo = mPointsList.get(pointsId);
				
				if (pointsInfo != null && pointsInfo.getTotalAmount() > 0) {
					return getPointsForIdentifier(pointsInfo.getIdentifier());
				}
			}
		}
		
		return null;
	}
	
	/*
	 * Download
	 */
	public void downloadItem(StoreItem item, String itemType, String path, StoreProduct product, PurchaseInfo info) {
		// The download, submit and device-token calls below go straight to the agent. Progress and
		// results come back through the storeAgent callbacks, which only notify observers.
		mAgent.downloadItem(item, itemType, path, product, info);
	}
	
	public boolean isDownloadingItem(StoreItem item) {
		return mAgent.isDownloadingItem(item);
	}

	public void cancelDownloadingItem(StoreItem item) {
		mAgent.cancelDownloadingItem(item);
	}
	
	public void downloadFile(StoreFile file, String path) {
		mAgent.downloadFile(file, path);
	}
	
	public boolean isDownloadingFile(StoreFile file) {
		return mAgent.isDownloadingFile(file);
	}
	
	public void cancelDownloadingFile(StoreFile file) {
		mAgent.cancelDownloadingFile(file);
	}

	public void downloadImageForName(String name, boolean landscaped, boolean highResolution, StoreCatalog catalog) {
		mAgent.downloadImageForName(name, landscaped, highResolution, catalog);
	}
	
	public boolean isDownloadingImageForName(String name, StoreCatalog catalog) {
		return mAgent.isDownloadingImageForName(name, catalog);
	}

	public void cancelDownloadingImageForName(String name, StoreCatalog catalog) {
		mAgent.cancelDownloadingImageForName(name, catalog);
	}	
	
	public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog) {
		mAgent.downloadCoverImageForIdentifier(identifier, catalog);
	}
	
	public boolean isDownloadingCoverImageForIdentifier(String identifier) {
		return mAgent.isDownloadingCoverImageForIdentifier(identifier);
	}
	
	public void cancelDownloadingCoverImageForIdentifier(String identifier) {
		mAgent.cancelDownloadingCoverImageForIdentifier(identifier);
	}
	
	public void submitDataToURL(HashMap<String,Object> data, Uri url) {
		mAgent.submitDataToURL(data, url);
	}
	
	public void registerDeviceToken(String token) {
		mAgent.registerDeviceToken(token);
	}
	
	public void unregisterDeviceToken(String token) {
		mAgent.unregisterDeviceToken(token);
	}

	public boolean hasExpiryPurchases() {
		// True when some recorded purchase has an expiry that has not passed yet; undated
		// purchases do not count.
		synchronized(mPurchaseList) {
			for (PurchaseInfo info : mPurchaseList.values()) {
				if (info.getExpiredDate() != null && ! info.expired()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean containsDeviceInValidDeviceList(String deviceIdentifier) {
		// Reads the field once into a local, so the null check and the contains call use the same
		// list.
		ArrayList<String> deviceList = mDeviceList;
		return deviceList != null && deviceList.contains(deviceIdentifier);
	}
	
	public String getFingerprintForValidDeviceList() {
		// Null without a device list; otherwise the same fingerprint that signs the lists.
		ArrayList<String> deviceList = mDeviceList;
		return deviceList != null ? getFingerprintForDeviceList(deviceList) : null;
	}
	
	public ArrayList<String> getValidDeviceList() {
		return mDeviceList;
	}
	
	private ArrayList<String> getBundleCatalogIdentifiers() {
		// The main store reads catalogs from the app assets folder catalogs. An identified store
		// reads Library/Catalogs/<identifier> on disk and has no bundle catalogs when that folder
		// is missing.
		String bundlePath = getBundlePathForIdentifier(mIdentifier);
		boolean local = (mIdentifier == null ? true : false);
		
		if ( ! local && ! BKFileManager.directoryExistsAtPath(bundlePath)) {
			return new ArrayList<String>();
		}
		else {
			return getIdentifiersAtBundlePath(bundlePath, mIdentifier, local);
		}
	}
	
	private ArrayList<String> getIdentifiersAtBundlePath(String bundlePath, String parentIdentifier, boolean local) {
		// Walks the bundle tree. A folder holding catalog.bon is a catalog, named after the folder
		// and qualified with parentIdentifier when there is one. Any other folder is searched
		// recursively with its own name as parent. Example: catalogs/shop/catalog.bon gives shop
		// for the main store, and catalogs/group/sub/catalog.bon gives sub qualified with group.
		ArrayList<String> identifiers = new ArrayList<String>();
		
		for (String directory : getDirectoriesAtBundlePath(bundlePath, local)) {
			String catalogFolder = NSString.getStringByAppendingPathComponent(bundlePath, directory);
			String catalogFile = NSString.getStringByAppendingPathComponent(catalogFolder, "catalog.bon");
			
			if ((local && BKAssetManager.fileExistsAtPath(catalogFile))
				|| (!local && BKFileManager.fileExistsAtPath(catalogFile))) {				
				String identifier = directory;
				
				if (parentIdentifier != null) {
					identifier = PapyrusCatalog.getIdentifierForAppID(parentIdentifier, directory);
				}
				
				identifiers.add(identifier);
			}
			else {
				// Not a catalog folder: look for catalogs nested below it
				ArrayList<String> identifiers2 = getIdentifiersAtBundlePath(catalogFolder, directory, local);
				
				if (identifiers2.size() > 0) {
					identifiers.addAll(identifiers2);
				}
			}
		}
		return identifiers;
	}
	
	private ArrayList<String> getDirectoriesAtBundlePath(String bundlePath, boolean local) {
		// On disk only real directories count. In assets every listed entry is taken, and a null
		// listing becomes empty.
		ArrayList<String> directories = new ArrayList<String>();
		
		if ( ! local) {
			for (String path : BKFileManager.getContentsOfDirectoryAtPath(bundlePath)) {
				if (BKFileManager.directoryExistsAtPath(NSString.getStringByAppendingPathComponent(bundlePath, path))) {
					directories.add(path);
				}
			}
		}
		else {
			for (String path : ArrayUtils.safeArray(BKAssetManager.getContentsOfDirectoryAtPath(bundlePath), new String[0])) {
				directories.add(path);
			}
		}
		
		return directories;
	}

	private String getBundlePathForIdentifier(String identifier) {
		// The main store's path is relative to the asset root, matching the BKAssetManager checks
		// above.
		if (identifier != null)
			return NSString.getStringByAppendingPathComponent(NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Catalogs"), identifier);
		else
			return "catalogs";
	}
	
	private String getPathToDownloadForCatalog(StoreCatalog catalog) {
		// The download folder sits under the cache directory and is named after the catalog
		// identifier, so two catalogs never share one.
		return NSString.getStringByAppendingPathComponent(NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads"), catalog.getIdentifier());
	}
	
	private void updateDeferredProducts() {
		// Runs on the operation queue after the delay. Queued identifiers that no longer resolve
		// are dropped. The rest move to mUpdatingProducts, where they block new requests until the
		// agent's update callback removes them.
		synchronized(mProductsToUpdate) {
			HashMap<String,StoreProduct> products = new HashMap<String,StoreProduct>();
			
			for (String identifier : mProductsToUpdate) {
				StoreProduct product = getProductForIdentifier(identifier);
				
				if (product != null) {
					products.put(identifier, product);
				}
			}
			
			mProductsToUpdate.clear();			
			mUpdatingProducts.putAll(products);
			
			mAgent.updateProductsForPayment(products);
		}
	}
	
	private void loadDeviceList() {
		// Copies the identifiers stored in devices.xml into a new mDeviceList; the save routines
		// add this device to it when it is missing.
		ArrayList<String> deviceList = NSArray.getArrayWithContentsOfFile(getPathForDeviceList());
		
		mDeviceList = new ArrayList<String>();
		
		for (String deviceId : deviceList) {
			mDeviceList.add(deviceId);
		}
	}

	private void saveDeviceList() {
		// Writes a copy of the device list; every save routine that adds the current device calls
		// this.
		ArrayList<String> deviceList = new ArrayList<String>();

		for (String deviceId : mDeviceList) {
			deviceList.add(deviceId);
		}		
		NSArray.writeToFile(deviceList, getPathForDeviceList(), true);
	}
	
	private String getPathForDeviceList() {
		return NSString.getStringByAppendingPathComponent(mBasePath, "devices.xml");		
	}

	/**
	 * Load purchase list. 
	 * 
	 */
	private void loadPurchaseList() {
		// Loads purchases.xml and keeps its entries only when the stored signature matches one
		// computed from the entries and this device's identity. A missing signature or a mismatch
		// leaves the list empty, so a file from another device, or an altered one, gives no
		// purchases.
		HashMap<String,Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForPurchaseList());
		HashMap<String,Object> purchases = NSDictionary.getSafeDictionaryForKey(root, "purchases");
		
		mPurchaseList = new HashMap<String, PurchaseInfo>();
		
		String signature = NSDictionary.getStringForKey(root, "signature");

		if (signature == null) {
			return;
		}
		
		String deviceId = UIDevice.getCurrentDevice().getUniqueIdentifier();
		String deviceName = UIDevice.getCurrentDevice().getType();
		
		// The identity is the device's unique identifier plus its type. When this device is in the
		// device list, it is the list fingerprint with no type, which is what the save routines
		// write.
		if (mDeviceList != null) {
			if (mDeviceList.contains(deviceId)) {
				deviceId = getFingerprintForDeviceList(mDeviceList);
				deviceName = null;
			}
		}
		
		String originalSignature = getSignatureForPurchaseList(purchases, deviceId, deviceName);
		
		if ( ! originalSignature.equals(signature)) {
			return;
		}
		
		for (String identifier : purchases.keySet()) {
			HashMap<String,Object> purchased = NSDictionary.getDictionaryForKey(purchases, identifier);

			String receipt = NSDictionary.getStringForKey(purchased, "receipt");
			String type = NSDictionary.getStringForKey(purchased, "type");
			String store = NSDictionary.getStringForKey(purchased, "store");
			// Entries saved without a source read as local.
			String source = NSDictionary.getStringForKey(purchased, "source", "local");
			Date purchaseDate = NSDictionary.getDateForKey(purchased, "purchaseDate");
			Date expiredDate = NSDictionary.getDateForKey(purchased, "expiredDate");
			boolean usesPoints = NSDictionary.getBoolForKey(purchased, "usesPoints"); 
			
			PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, source);
			
			if (purchaseDate != null) {
				purchaseInfo.setPurchaseDate(purchaseDate);
			}
			
			if (expiredDate != null) {
				purchaseInfo.setExpiredDate(expiredDate);
			}
			
			if (usesPoints) {
				purchaseInfo.setUsesPoints(usesPoints);
			}
			
			mPurchaseList.put(identifier, purchaseInfo);
		}
	}

	private void savePurchaseList() {
		// Writes every purchase together with a signature over them. With a device list, this
		// device is added first and devices.xml saved, so the fingerprint includes it and the next
		// load finds it listed.
		HashMap<String,Object> root = new HashMap<String,Object>();
		HashMap<String,Object> purchases = new HashMap<String,Object>();
		
		for (String identifier : mPurchaseList.keySet()) {
			PurchaseInfo purchaseInfo = mPurchaseList.get(identifier);
			HashMap<String,Object> purchased = new HashMap<String,Object>();
			
			purchased.put("receipt", purchaseInfo.getReceipt());
			purchased.put("type", purchaseInfo.getType());
			purchased.put("store", purchaseInfo.getStore());
			purchased.put("source", purchaseInfo.getSource());
			
			if (purchaseInfo.getPurchaseDate() != null)
				purchased.put("purchaseDate", purchaseInfo.getPurchaseDate());
			
			if (purchaseInfo.getExpiredDate() != null)
				purchased.put("expiredDate", purchaseInfo.getExpiredDate());
			
			if (purchaseInfo.usesPoints())
				purchased.put("usesPoints", true);
			
			purchases.put(identifier, purchased);
		}
		
		String deviceId = UIDevice.getCurrentDevice().getUniqueIdentifier();
		String deviceName = UIDevice.getCurrentDevice().getType();
		
		// With a device list, the signature is bound to the fingerprint of all devices instead
		if (mDeviceList != null) {
			if ( ! mDeviceList.contains(deviceId)) {
				mDeviceList.add(deviceId);
				saveDeviceList();
			}
			
			deviceId = getFingerprintForDeviceList(mDeviceList);
			deviceName = null;
		}
		
		String signature = getSignatureForPurchaseList(purchases, deviceId, deviceName);
		
		root.put("signature", signature);	
		root.put("purchases", purchases);
		
		NSDictionary.writeToFile(root, getPathForPurchaseList(), true);
		
		purchases.clear();
		root.clear();
	}

	private String getPathForPurchaseList() {		
		return NSString.getStringByAppendingPathComponent(mBasePath, "purchases.xml");
	}

    private String getSignatureForPurchaseList(HashMap<String, Object> root, String uid, String type) {
        // Builds the signature text from entries in sorted key order: receipt, then expiry in
        // milliseconds when present, then __USES_POINTS__ for points purchases. Identity and type
        // follow, and the text is hashed with md5String. Example: one entry with receipt r and
        // expiry 1000, uid u and type t hashes r1000ut. The keys only fix the order.
        ArrayList<String> keys = NSArray.getSortedArray(root.keySet());
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(root, key);
            String receipt = NSDictionary.getStringForKey(item, "receipt");
            Date expiredDate = NSDictionary.getDateForKey(item, "expiredDate");
            boolean usesPoints = NSDictionary.getBoolForKey(item, "usesPoints");
            sb.append(receipt);
            if (expiredDate != null) {
                sb.append(String.valueOf(expiredDate.getTime()));
            }
            if (usesPoints) {
                sb.append("__USES_POINTS__");
            }
        }
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }
        return NSString.md5String(sb.toString());
    }

    private void loadProcessingPurchases() {
        // Same signed format and identity rules as loadPurchaseList, for purchases still being
        // processed. Each entry becomes a ProductInvoice keyed by its product identifier.
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForProcessingPurchases());
        HashMap<String, Object> purchases = NSDictionary.getSafeDictionaryForKey(root, "purchases");

        // The list is created even when the file is missing or rejected, so callers can always add
        // to it.
        mProcessingPurchases = new ArrayList<ProductInvoice>(purchases.size());

        String targetSignature = NSDictionary.getStringForKey(root, "signature");
        if (targetSignature == null) {
            return;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null && mDeviceList.contains(uid)) {
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForPurchaseList(purchases, uid, type);
        if (!signature.equals(targetSignature)) {
            return;
        }

        for (String identifier : purchases.keySet()) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(purchases, identifier);

            String receipt = NSDictionary.getStringForKey(item, "receipt");
            String purchaseType = NSDictionary.getStringForKey(item, "type");
            String receiptType = NSDictionary.getStringForKey(item, "store");
            String source = NSDictionary.getStringForKey(item, "source", "local");
            Date purchaseDate = NSDictionary.getDateForKey(item, "purchaseDate");
            Date expiredDate = NSDictionary.getDateForKey(item, "expiredDate");
            boolean usesPoints = NSDictionary.getBoolForKey(item, "usesPoints");

            PurchaseInfo productInfo = new PurchaseInfo(receipt, purchaseType, receiptType, source);

            if (purchaseDate != null) {
                productInfo.setPurchaseDate(purchaseDate);
            }
            if (expiredDate != null) {
                productInfo.setExpiredDate(expiredDate);
            }
            if (usesPoints) {
                productInfo.setUsesPoints(usesPoints);
            }

            ProductInvoice purchase = new ProductInvoice(identifier, productInfo);
            mProcessingPurchases.add(purchase);
        }
    }

    private void saveProcessingPurchases() {
        // Same format and signature as savePurchaseList, for the pending purchases; it also adds
        // this device to the device list.
        HashMap<String, Object> root = new HashMap<String, Object>();

        HashMap<String, Object> purchases = new HashMap<String, Object>(mProcessingPurchases.size());

        for (ProductInvoice purchase : mProcessingPurchases) {
            PurchaseInfo productInfo = purchase.getPurchaseInfo();

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("receipt", productInfo.getReceipt());
            item.put("type", productInfo.getType());
            item.put("store", productInfo.getStore());
            item.put("source", productInfo.getSource());

            if (productInfo.getPurchaseDate() != null) {
                item.put("purchaseDate", productInfo.getPurchaseDate());
            }
            if (productInfo.getExpiredDate() != null) {
                item.put("expiredDate", productInfo.getExpiredDate());
            }
            if (productInfo.usesPoints()) {
                item.put("usesPoints", true);
            }

            purchases.put(purchase.getIdentifier(), item);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null) {
            if (!mDeviceList.contains(uid)) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForPurchaseList(purchases, uid, type);
        root.put("signature", signature);
        root.put("purchases", purchases);
        NSDictionary.writeToFile(root, getPathForProcessingPurchases(), true);

        purchases.clear();
        root.clear();
    }

    private String getPathForProcessingPurchases() {
        String filename = "processing-purchases.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private void loadSubscriptionList() {
        // Subscriptions have their own signature over identifier and expiry. A rejected file
        // leaves both the list and the cache empty.
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForSubscriptionList());
        HashMap<String, Object> subscriptions = NSDictionary.getSafeDictionaryForKey(root, "subscriptions");

        mSubscriptionList = new HashMap<String, SubscriptionInfo>(subscriptions.size());
        mSubscriptionCache = new HashMap<String, SubscriptionInfo>();

        String targetSignature = NSDictionary.getStringForKey(root, "signature");
        if (targetSignature == null) {
            return;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null && mDeviceList.contains(uid)) {
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForSubscriptionList(subscriptions, uid, type);
        if (!signature.equals(targetSignature)) {
            return;
        }

        for (String bundleIdentifier : subscriptions.keySet()) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(subscriptions, bundleIdentifier);

            Date createdDate = NSDictionary.getDateForKey(item, "createdDate");
            Date expiredDate = NSDictionary.getDateForKey(item, "expiredDate");
            // A missing product reads as an empty string, which getSubscriptionInfoForProduct
            // never matches.
            String productIdentifier = NSDictionary.getStringForKey(item, "product", "");
            String servicesNumber = NSDictionary.getStringForKey(item, "number");

            SubscriptionInfo subscription = new SubscriptionInfo(bundleIdentifier);
            subscription.setCreatedDate(createdDate);
            subscription.setExpiredDate(expiredDate);
            subscription.setProduct(productIdentifier);
            subscription.setNumber(servicesNumber);

            mSubscriptionList.put(bundleIdentifier, subscription);
        }
    }

    public void saveSubscriptionList() {
        // Public, unlike most save routines. It writes createdDate and product always, and expiry
        // and number only when set.
        HashMap<String, Object> root = new HashMap<String, Object>();

        HashMap<String, Object> subscriptions = new HashMap<String, Object>(mSubscriptionList.size());

        for (String bundleIdentifier : mSubscriptionList.keySet()) {
            SubscriptionInfo subscription = mSubscriptionList.get(bundleIdentifier);

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("createdDate", subscription.getCreatedDate());
            item.put("product", subscription.getProduct());
            if (subscription.getExpiredDate() != null) {
                item.put("expiredDate", subscription.getExpiredDate());
            }
            if (subscription.getNumber() != null) {
                item.put("number", subscription.getNumber());
            }

            subscriptions.put(bundleIdentifier, item);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null) {
            if (!mDeviceList.contains(uid)) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForSubscriptionList(subscriptions, uid, type);
        root.put("signature", signature);
        root.put("subscriptions", subscriptions);
        NSDictionary.writeToFile(root, getPathForSubscriptionList(), true);
    }

    private String getPathForSubscriptionList() {
        String filename = "subscriptions.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private String getSignatureForSubscriptionList(HashMap<String, Object> root, String uid, String type) {
        // Sorted identifiers, each followed by its expiry in milliseconds when present, then
        // identity and type. Example: key m with expiry 5000 and uid u without type hashes m5000u.
        ArrayList<String> keys = NSArray.getSortedArray(root.keySet());
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(root, key);
            Date expiredDate = NSDictionary.getDateForKey(item, "expiredDate");
            sb.append(key);
            if (expiredDate != null) {
                sb.append(String.valueOf(expiredDate.getTime()));
            }
        }
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }
        return NSString.md5String(sb.toString());
    }

    private void processDeferredPoints() {
        // Sends each deferred usage again and then empties the list. A usage that fails again is
        // added back by storeAgentDidFailToConsumePointsForAmountWithError.
        synchronized (mDeferredPoints) {
            for (PointsUsage usage : mDeferredPoints) {
                StorePoints points = getPointsForIdentifier(usage.getIdentifier());
                consumePoints(points, usage.getAmount());
            }

            mDeferredPoints.clear();
        }
    }

    private void processScheduledPoints() {
        // Inquires again for every scheduled points whose refill date has passed and keeps the
        // others. A passed entry is inquired once and dropped until a new inquiry schedules it
        // again.
        synchronized (mScheduledPoints) {
            HashMap<String, PointsInfo> schedulesPoints = new HashMap<String, PointsInfo>();

            Date today = new Date();

            for (PointsInfo info : mScheduledPoints.values()) {
                if (today.after(info.getRefillDate())) {
                    mAgent.inquirePointsForIdentifier(info.getIdentifier());
                } else {
                    schedulesPoints.put(info.getIdentifier(), info);
                }
            }

            NSDictionary.setDictionary(mScheduledPoints, schedulesPoints);
        }
    }

    private void loadPointsList() {
        // Loads balances with the same signed-file rules. The deferred and scheduled collections
        // are created before the signature check, so they exist even for an empty list. Every
        // entry with amountUsed above zero becomes a deferred usage, so unconfirmed consumption is
        // resent by the timer.
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForPointsList());
        HashMap<String, Object> points = NSDictionary.getSafeDictionaryForKey(root, "points");

        mPointsList = new HashMap<String, PointsInfo>(points.size());
        mPointsCache = new HashMap<String, PointsInfo>();

        mDeferredPoints = new ArrayList<PointsUsage>();
        mScheduledPoints = new HashMap<String, PointsInfo>();

        String targetSignature = NSDictionary.getStringForKey(root, "signature");
        if (targetSignature == null) {
            return;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null && mDeviceList.contains(uid)) {
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForPointsList(points, uid, type);
        if (!signature.equals(targetSignature)) {
            return;
        }

        for (String identifier : points.keySet()) {
            HashMap<String, Object> item = NSDictionary.getDictionaryForKey(points, identifier);

            boolean activated = NSDictionary.getBoolForKey(item, "activated");
            Number totalAmount = NSDictionary.getNumberForKey(item, "totalAmount");
            Number amountUsed = NSDictionary.getNumberForKey(item, "amountUsed");
            String productIdentifier = NSDictionary.getStringForKey(item, "product");
            Date refillDate = NSDictionary.getDateForKey(item, "refillDate");

            PointsInfo info = new PointsInfo(identifier);
            info.setActivated(activated);
            info.setTotalAmount(totalAmount.longValue());
            info.setAmountUsed(amountUsed.longValue());
            info.setProduct(productIdentifier);
            info.setRefillDate(refillDate);

            mPointsList.put(identifier, info);

            if (info.getAmountUsed() > 0) {
                PointsUsage usage = new PointsUsage(identifier);
                usage.setAmount(info.getAmountUsed());
                mDeferredPoints.add(usage);
            }
        }
    }

    public void savePointsList() {
        // Writes every points entry with its signature; product and refill date are written only
        // when set.
        HashMap<String, Object> root = new HashMap<String, Object>();

        HashMap<String, Object> points = new HashMap<String, Object>(mPointsList.size());

        for (String identifier : mPointsList.keySet()) {
            PointsInfo info = mPointsList.get(identifier);

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("activated", info.isActivated());
            item.put("totalAmount", info.getTotalAmount());
            item.put("amountUsed", info.getAmountUsed());

            if (info.getProduct() != null) {
                item.put("product", info.getProduct());
            }
            if (info.getRefillDate() != null) {
                item.put("refillDate", info.getRefillDate());
            }

            points.put(identifier, item);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null) {
            if (!mDeviceList.contains(uid)) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForPointsList(points, uid, type);
        root.put("signature", signature);
        root.put("points", points);
        NSDictionary.writeToFile(root, getPathForPointsList(), true);
    }

    private String getPathForPointsList() {
        String filename = "points.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private String getSignatureForPointsList(HashMap<String, Object> root, String uid, String type) {
        // Sorted keys, each followed by total and used amounts as integers, then identity and
        // type. Example: key p with total 120 and used 20, uid u and no type, hashes p12020u.
        ArrayList<String> keys = NSArray.getSortedArray(root.keySet());
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            HashMap<String, Object> item = (HashMap<String, Object>) root.get(key);
            Number totalAmount = NSDictionary.getNumberForKey(item, "totalAmount");
            Number amountUsed = NSDictionary.getNumberForKey(item, "amountUsed");
            sb.append(key);
            sb.append(String.format("%d", totalAmount.longValue()));
            sb.append(String.format("%d", amountUsed.longValue()));
        }
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }
        return NSString.md5String(sb.toString());
    }

    private void loadEventRecords() {
        // Events are stored only as identifiers, signed over their sorted concatenation plus
        // identity.
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForEventRecords());
        ArrayList<String> events = NSDictionary.getSafeArrayForKey(root, "events");

        mEventRecords = new HashMap<String, StoreEvent>(events.size());

        String targetSignature = NSDictionary.getStringForKey(root, "signature");
        if (targetSignature == null) {
            return;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null && mDeviceList.contains(uid)) {
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForEventRecords(events, uid, type);
        if (!signature.equals(targetSignature)) {
            return;
        }

        for (String identifier : events) {
            StoreEvent event = getEventForIdentifier(identifier);
            if (event != null) {
                mEventRecords.put(identifier, event);
            }
        }
    }

    private void saveEventRecords() {
        // Same device-list handling as the other save routines before signing.
        HashMap<String, Object> root = new HashMap<String, Object>();
        ArrayList<String> events = new ArrayList<String>(mEventRecords.size());

        for (String event : mEventRecords.keySet()) {
            events.add(event);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (mDeviceList != null) {
            if (!mDeviceList.contains(uid)) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            type = null;
        }

        String signature = getSignatureForEventRecords(events, uid, type);
        root.put("signature", signature);
        root.put("events", events);
        NSDictionary.writeToFile(root, getPathForEventRecords(), true);

        events.clear();
        root.clear();
    }

    private String getPathForEventRecords() {
        String filename = "events.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private String getSignatureForEventRecords(ArrayList<String> events, String uid, String type) {
        // Example: events b and a with uid u and type t hash abut.
        ArrayList<String> identifiers = NSArray.getSortedArray(events);

        StringBuilder sb = new StringBuilder();
        for (String identifier : identifiers) {
            sb.append(identifier);
        }
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }

        return NSString.md5String(sb.toString());
    }

    private void loadEventTickets() {
        // Ticket lists are read without a signature. Each top-level key is an event identifier
        // mapped to its ticket strings.
        HashMap<String, Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForEventTickets());
        HashMap<String, ArrayList<String>> tickets = new HashMap<String, ArrayList<String>>();

        for (String eventIdentifier : root.keySet()) {
            ArrayList<String> tokens = (ArrayList<String>) root.get(eventIdentifier);
            tickets.put(eventIdentifier, tokens);
        }

        mEventTickets = tickets;
    }

    private void saveEventTickets() {
        // Writes a copy of the ticket map; issueTicketForEvent calls this after every ticket.
        HashMap<String, Object> root = new HashMap<String, Object>(mEventTickets);
        NSDictionary.writeToFile(root, getPathForEventTickets(), true);
    }

    private String getPathForEventTickets() {
        String filename = "tickets.xml";
        return NSString.getStringByAppendingPathComponent(mBasePath, filename);
    }

    private void loadAdultStatus() {
        // A store with its own storage path counts as adult-verified outright. Otherwise the flag
        // is set only when the saved signature equals the one computed for this device.
        SharedPreferences userDefaults = getUserDefaults();

        String targetSignature = userDefaults.getString("MainStore:AdultSignature", null);

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();
        String currentSignature = getAdultSignature(uid, type);

        if (mStoragePath != null || currentSignature.equals(targetSignature)) {
            mAdultVerified = true;
        } else {
            mAdultVerified = false;
        }
    }

    public void saveAdultStatus() {
        // Verified saves a signature bound to this device; unverified removes the key, so the next
        // load reads false.
        SharedPreferences.Editor editor = getUserDefaults().edit();

        if (mAdultVerified) {
            String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
            String type = UIDevice.getCurrentDevice().getType();

            String signature = getAdultSignature(uid, type);

            editor.putString("MainStore:AdultSignature", signature);
        } else {
            editor.remove("MainStore:AdultSignature");
        }

        editor.apply();
    }

    private String getAdultSignature(String uid, String type) {
        // Example: uid u and type t hash ADULT-ut; a null type leaves it out.
        StringBuilder sb = new StringBuilder();
        sb.append("ADULT-");
        sb.append(uid);
        if (type != null) {
            sb.append(type);
        }
        return NSString.md5String(sb.toString());
    }

    private String getFingerprintForDeviceList(ArrayList<String> devices) {
        // Feeds each device identifier into one MD5 hash in list order and encodes the digest with
        // NSData.base64String. Reordering the list changes the fingerprint.
        BKHash hash = new BKHash(BKHash.BKHashAlgorithm.MD5);

        for (String device : devices) {
            hash.updateString(device);
        }

        byte[] fingerprint = hash.digest();
        return NSData.base64String(fingerprint);
    }



    private ArrayList<StoreProduct> updateCachedProductList(ArrayList<StoreProduct> products)
    {
        ArrayList<StoreProduct> result = new ArrayList<>(products.size());

        for (StoreProduct product : products) {
            StoreProduct tmp = getProductForIdentifier(product.getIdentifier());
            if (tmp != null)
                tmp.updateWithProduct(product);
			else
                mCache.cacheProduct(product, true);

            result.add(mCache.getProductForIdentifier(product.getIdentifier(), true));
        }

        return result;
    }

    private StoreProduct updateCachedProduct(StoreProduct product)
    {
        StoreProduct tmp = getProductForIdentifier(product.getIdentifier());
        if (tmp != null)
            tmp.updateWithProduct(product);
        else
            mCache.cacheProduct(product, true);

        return mCache.getProductForIdentifier(product.getIdentifier(), true);
    }

    private void processProductInvoices(final ArrayList<ProductInvoice> invoices, final RunBlock handler)
    {
        // Identical identifiers collapse, so each product is fetched once even when several
        // invoices name it.
        ArrayList<String> identifiers = getIdentifiersForProductInvoices(invoices);
        final ArrayList<ProductInvoice> waitingInvoices = new ArrayList<>(invoices);
        final ArrayList<PaymentInvoice> validInvoices = new ArrayList<>();

        queryProductListForIdentifiers(identifiers, false, new RunBlock() {
            @Override
            public void run(Object arg) {
                for (final ProductInvoice productInvoice : invoices) {
                    final StoreProduct product = getProductForIdentifier(productInvoice.getIdentifier());
                    final String store = productInvoice.getPurchaseInfo().getStore();
                    
                    // Purchases of products that are not renewable in the invoice's store are
                    // recorded right away. Points products are flagged so they count only while
                    // points last.
                    if (!product.isRenewableForStore(store)) {
                        if (product.usesPoints())
                            productInvoice.getPurchaseInfo().setUsesPoints(true);

                        synchronized (mPurchaseList) {
                            mPurchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
                            savePurchaseList();
                        }
                    }

                    // Invoices from the "jalsavo" store need no agent processing. They are
                    // completed at once and count as valid.
                    if (!store.equals("jalsavo")) {
                        // When the agent cannot list pending purchases for this store, the invoice
                        // is kept in processing-purchases.xml until processing answers, so
                        // completeProcessingPurchases can replay it after a restart.
                        if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                            synchronized (mProcessingPurchases) {
                                mProcessingPurchases.add(productInvoice);
                                saveProcessingPurchases();
                            }
                        }

                        mAgent.processPurchase(productInvoice, new RunBlock() {
                            @Override
                            public void run(Object arg) {
                                final ArrayList<PaymentInvoice> invoices2 = (ArrayList<PaymentInvoice>)arg;

                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // completePurchase is sent on the main thread once
                                        // processing has answered.
                                        mAgent.completePurchase(productInvoice);
                                    }
                                });

                                if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                                    synchronized (mProcessingPurchases) {
                                        mProcessingPurchases.remove(productInvoice);
                                        saveProcessingPurchases();
                                    }
                                }

                                // Further invoices returned by processing are recorded recursively
                                // and take this invoice's place in the result. When there are
                                // none, the invoice itself counts as valid.
                                if (invoices2.size() > 0) {
                                    didReceiveInvoices(invoices2, new RunBlock() {
                                        @Override
                                        public void run(Object arg) {
                                            ArrayList<PaymentInvoice> invoices3 = (ArrayList<PaymentInvoice>)arg;

                                            validInvoices.addAll(invoices3);

                                            waitingInvoices.remove(productInvoice);
                                            if (waitingInvoices.size() == 0)
                                                handler.run(validInvoices);
                                        }
                                    });
                                } else {
                                    validInvoices.add(productInvoice);
                                    waitingInvoices.remove(productInvoice);
                                    if (waitingInvoices.size() == 0)
                                        handler.run(validInvoices);
                                }
                            }
                        });
                    } else {
                        mAgent.completePurchase(productInvoice);

                        validInvoices.add(productInvoice);
                        waitingInvoices.remove(productInvoice);
                        if (waitingInvoices.size() == 0)
                            handler.run(validInvoices);
                    }
                }
            }
        });

        // Settles an empty invoice list at once on the caller's thread, since no callback would
        // ever fire.
        if (waitingInvoices.size() == 0)
            handler.run(validInvoices);
    }

    private void didReceiveInvoices(final ArrayList<PaymentInvoice> invoices, final RunBlock handler)
    {
        final ArrayList<PaymentInvoice> waitingInvoices = new ArrayList<>(invoices);
        final ArrayList<PaymentInvoice> validInvoices = new ArrayList<>();

        for (PaymentInvoice paymentInvoice : invoices) {
            if (paymentInvoice instanceof ProductInvoice) {
                final ProductInvoice productInvoice = (ProductInvoice)paymentInvoice;

                queryProductForIdentifier(productInvoice.getIdentifier(), false, new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        final StoreProduct product = (StoreProduct) arg;

                        // Records non-consumable unexpired purchases and all subscriptions. For
                        // example, a consumable product is processed and reported but never enters
                        // the purchase list.
                        if ((!product.consumable() && !productInvoice.getPurchaseInfo().expired()) ||
								product.isSubscription()) {
                            if (product.usesPoints())
                                productInvoice.getPurchaseInfo().setUsesPoints(true);

                            synchronized (mPurchaseList) {
                                mPurchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
                                savePurchaseList();
                            }
                        }

                        final String store = productInvoice.getPurchaseInfo().getStore();
                        // Same split as processProductInvoices: only invoices from stores other
                        // than the fixed one go through the agent.
                        if (!store.equals("jalsavo")) {
                            if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                                synchronized (mProcessingPurchases) {
                                    mProcessingPurchases.add(productInvoice);
                                    saveProcessingPurchases();
                                }
                            }

                            mAgent.processPurchase(productInvoice, new RunBlock() {
                                @Override
                                public void run(Object arg) {
                                    final ArrayList<PaymentInvoice> invoices2 = (ArrayList<PaymentInvoice>)arg;

                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAgent.completePurchase(productInvoice);
                                        }
                                    });

                                    if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                                        synchronized (mProcessingPurchases) {
                                            mProcessingPurchases.remove(productInvoice);
                                            saveProcessingPurchases();
                                        }
                                    }

                                    if (invoices2.size() > 0) {
                                        didReceiveInvoices(invoices2, new RunBlock() {
                                            @Override
                                            public void run(Object arg) {
                                                ArrayList<PaymentInvoice> invoices3 = (ArrayList<PaymentInvoice>) arg;

                                                validInvoices.addAll(invoices3);

                                                waitingInvoices.remove(productInvoice);
                                                if (waitingInvoices.size() == 0)
                                                    handler.run(validInvoices);
                                            }
                                        });
                                    } else {
                                        validInvoices.add(productInvoice);
                                        waitingInvoices.remove(productInvoice);
                                        if (waitingInvoices.size() == 0)
                                            handler.run(validInvoices);
                                    }
                                }
                            });
                        } else {
                            mAgent.completePurchase(productInvoice);

                            validInvoices.add(productInvoice);
                            waitingInvoices.remove(productInvoice);
                            if (waitingInvoices.size() == 0)
                                handler.run(validInvoices);
                        }
					}
				});
            } else if (paymentInvoice instanceof MembershipInvoice) {
                final MembershipInvoice membershipInvoice = (MembershipInvoice)paymentInvoice;

                // The membership query runs first; only its completion matters, since the
                // subscription info comes from the invoice.
                queryMembershipForIdentifier(membershipInvoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        synchronized (mSubscriptionList) {
							mSubscriptionList.put(membershipInvoice.getIdentifier(), membershipInvoice.getSubscriptionInfo());
                            saveSubscriptionList();
						}

                        validInvoices.add(membershipInvoice);
                        waitingInvoices.remove(membershipInvoice);
                        if (waitingInvoices.size() == 0)
                            handler.run(validInvoices);
                    }
                });
            } else if (paymentInvoice instanceof PointsInvoice) {
                final PointsInvoice pointsInvoice = (PointsInvoice) paymentInvoice;

                queryPointsForIdentifier(pointsInvoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        StorePoints points = (StorePoints)arg;

						synchronized (mPointsList) {
							PointsInfo pi = mPointsList.get(points.getIdentifier());
							// The locally tracked amountUsed is carried over, so pending
							// consumption is not lost when the invoice's figures replace the
							// stored ones.
							if (pi != null)
								pointsInvoice.getPointsInfo().setAmountUsed(pi.getAmountUsed());

                            cachePointsInfo(pointsInvoice.getPointsInfo());
							savePointsList();
						}

                        // Points with a refill date are scheduled, so the timer inquires again
                        // once that date has passed.
                        if (pointsInvoice.getPointsInfo().getRefillDate() != null) {
                            synchronized (mScheduledPoints) {
                                mScheduledPoints.put(points.getIdentifier(), pointsInvoice.getPointsInfo());
                            }
                        }

                        validInvoices.add(pointsInvoice);
                        waitingInvoices.remove(pointsInvoice);
                        if (waitingInvoices.size() == 0)
                            handler.run(validInvoices);
                    }
                });
            }
        }

        if (waitingInvoices.size() == 0) {
            // An empty list still answers, but after a delay of 10 rather than synchronously.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    handler.run(validInvoices);
                }
            });
        }
    }

    private ArrayList<String> getIdentifiersForProductInvoices(ArrayList<ProductInvoice> productInvoices)
    {
        // Collapses identical identifiers; the map's values are not used.
        HashMap<String,ProductInvoice> productMap = new HashMap<>();
        for (ProductInvoice productInvoice : productInvoices) {
            productMap.put(productInvoice.getIdentifier(), productInvoice);
        }

        return new ArrayList<>(productMap.keySet());
    }

    private void startPointsTimer()
    {
        // The handler is bound to the main looper, so handlePointsTimer runs on the main thread.
        // The null check makes ticks after stopPointsTimer do nothing.
        mPointsTimer = TimerUtils.createScheduledTimer(1000, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                if (mPointsTimer != null)
                    handlePointsTimer();
            }
        });
    }

    private void stopPointsTimer()
    {
        // Cancels and clears the timer; didRelease calls this first.
        mPointsTimer.cancel();
        mPointsTimer = null;
    }

    private void handlePointsTimer()
    {
        // Deferred and scheduled points are handled only while the network is reachable; ticks
        // while offline leave both untouched.
        if (BKNetwork.isNetworkReachable()) {
            processDeferredPoints();
            processScheduledPoints();
        }
    }

    private void cacheSubscriptionInfo(SubscriptionInfo sub)
    {
        // Replaces the recorded entry when the membership is already in the list, otherwise stores
        // the info in the cache. Nothing is saved here.
        synchronized(mSubscriptionList) {
            if (mSubscriptionList.containsKey(sub.getIdentifier()))
                mSubscriptionList.put(sub.getIdentifier(), sub);
            else
                mSubscriptionCache.put(sub.getIdentifier(), sub);
		}
    }

    private void cachePointsInfo(PointsInfo pi)
    {
        // Same split for points: a recorded entry is replaced, an unrecorded one goes to
        // mPointsCache, and nothing is saved here.
        synchronized(mPointsList) {
            if (mPointsList.containsKey(pi.getIdentifier()))
                mPointsList.put(pi.getIdentifier(), pi);
            else
                mPointsCache.put(pi.getIdentifier(), pi);
        }
    }

    private String discountRateForProduct(StoreProduct product)
    {
        // Percentage saved, rounded. Example: regular 1200 and sale 900 give (1200 - 900) / 1200 =
        // 0.25, so 25. A missing or non-positive price gives 0.
        float discountRate = 0;
        float regularPrice = product.getRegularPrice() != null ? NSString.floatValue(product.getRegularPrice()) : 0;
        float salePrice = product.getSalePrice() != null ? NSString.floatValue(product.getSalePrice()) : 0;

        if (regularPrice > 0 && salePrice > 0)
            discountRate = (regularPrice - salePrice) / regularPrice;

        discountRate *= 100.0f;

        return String.valueOf(Math.round(discountRate));
    }

    private SharedPreferences getUserDefaults()
    {
        // Identified stores keep their flags in a preferences file named after the identifier,
        // apart from the main store's defaults.
        return (mIdentifier != null ? BaseKit.getSharedPreferences(mIdentifier) : BaseKit.getDefaultPreferences());
    }

    // StoreAgent.Delegate methods
    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, final StoreCatalog catalog, final long downloadSize)
    {
        // Flags the catalog for a retry. Only downloads that reached this start callback are
        // retried on failure.
        catalog.setNeedsToUpdate(true);

        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
					ArrayList <StoreObserver>observers = new ArrayList<>(mObservers);
					for (StoreObserver observer : observers) {
					    observer.storeWillUpdateCatalog(MainStore.this, catalog, downloadSize);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, final StoreCatalog catalog, final long receivedSize)
    {
        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList <StoreObserver>observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceivePortionOfCatalog(MainStore.this, catalog, receivedSize);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog)
    {
        String dirPath = getPathToDownloadForCatalog(catalog);
        // Unpacks the downloaded archive into the catalog, then deletes the download folder.
        catalog.updateWithZippedFile(dirPath);

        BKFileManager.removeItemAtPath(dirPath);

        // For an identified store, the main store's copy is reloaded when it has a version, so
        // both stores see the new data.
        if (mIdentifier != null) { // reload the main store's copy of this catalog
            MainStore otherStore = MainStore.getMainStore();
            StoreCatalog otherCatalog = otherStore.getCatalogForIdentifier(catalog.getIdentifier());
            if (otherCatalog.getVersion() != null)
                otherCatalog.reloadData();
            MainStore.releaseMainStore(otherStore);
        }

        didFinishDownloadCatalog(catalog);
    }

    private void didFinishDownloadCatalog(final StoreCatalog catalog)
    {
        // Clears the retry flag and releases the lock taken in updateCatalog before observers hear
        // of the update.
        catalog.setNeedsToUpdate(false);
        catalog.unlock();

        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
					for (StoreObserver observer: observers) {
						observer.storeDidUpdateCatalog(MainStore.this, catalog);
					}
					}
            }
        });
    }

    @Override
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, final StoreCatalog catalog, final int errorCode)
    {
        // The retry flag is read before it is cleared. If the download had started, a new
        // updateCatalog is scheduled after a delay of 100. This repeats on every further failure
        // of a started download.
        final boolean needsToUpdate = catalog.needsToUpdate();

        catalog.setNeedsToUpdate(false);
        catalog.unlock();

        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdateCatalogWithError(MainStore.this, catalog, errorCode);
                    }
                }
            }
        });

        if (needsToUpdate) {
            BaseKit.performBlockAfterDelay(100, new Runnable() {
                @Override
                public void run() {
                    updateCatalog(catalog);
                }
            });
        }
    }

    @Override
    public void storeAgentDidUpdatePanesOfName(StoreAgent agent, final StoreCatalog catalog, final String name)
    {
        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
					for (StoreObserver observer : observers) {
						observer.storeDidUpdatePanesOfName(MainStore.this, catalog, name);
					}
					}
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdatePanesOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String name, final int errorCode)
    {
        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
					for (StoreObserver observer : observers) {
						observer.storeDidFailToUpdatePanesOfNameWithError(MainStore.this, catalog, name, errorCode);
					}
					}
            }
        });
    }

    @Override
    public void storeAgentDidUpdateBannerOfName(StoreAgent agent, final StoreCatalog catalog, final String name)
    {
        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
					for (StoreObserver observer : observers) {
						observer.storeDidUpdateBannerOfName(MainStore.this, catalog, name);
					}
					}
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String name, final int errorCode)
    {
        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
					for (StoreObserver observer : observers) {
						observer.storeDidFailToUpdateBannerOfNameWithError(MainStore.this, catalog, name, errorCode);
					}
					}
            }
        });
    }

    @Override
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, final StoreCatalog catalog, final String name)
    {
        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
					for (StoreObserver observer : observers) {
						observer.storeDidUpdateShowcaseOfName(MainStore.this, catalog, name);
					}
					}
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String name, final int errorCode)
    {
        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
					for (StoreObserver observer : observers) {
						observer.storeDidFailToUpdateShowcaseOfNameWithError(MainStore.this, catalog, name, errorCode);
					}
					}
            }
        });
    }



    /**
     * Observer notifications for collections go out on the main thread like the other catalog
     * updates.
     */
    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog, String name) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidUpdateCollectionOfName(MainStore.this, catalog, name);
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToUpdateCollectionOfNameWithError(MainStore.this, catalog, name, error);
                }
            }
        });
    }

    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent agent, HashMap<String,StoreProduct> productsById) {
        // Removes the reported products from mUpdatingProducts under the lock shared with
        // updateProductForPayment, so they can be queued again.
        synchronized (mProductsToUpdate) {
            NSDictionary.removeObjectsForKeys(mUpdatingProducts, productsById.keySet());
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidUpdateProductsForPayment(MainStore.this, productsById);
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent, HashMap<String,StoreProduct> productsById, int error) {
        // On failure too, the products are released so a later request can queue them again.
        synchronized (mProductsToUpdate) {
            NSDictionary.removeObjectsForKeys(mUpdatingProducts, productsById.keySet());
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToUpdateProductsForPaymentWithError(MainStore.this, productsById, error);
                }
            }
        });
    }

    /**
     * The receipts are recorded first. Purchase state is cleared only after didReceiveInvoices
     * answers, so hasProcessingPurchases keeps returning false until then.
     */
    @Override
    public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, StorePoints pointsUsed, ArrayList<PaymentInvoice> receipts) {
        didReceiveInvoices(receipts, new RunBlock() {
            @Override
            public void run(final Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                mProductToPurchase = null;
                mPricingProduct = null;
                mPurchasingProduct = false;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<>(mObservers))
                                observer.storeDidPurchaseProduct(MainStore.this, product, pointsUsed, newInvoices);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints pointsToUse, int error) {
        // On error 493 retry the purchase with the next available points, if any.
        if (error == 493 && mPricingProduct.hasNextPoints()) {
            // The retry reuses the remembered pricing product, switched to its next points source,
            // and is sent on the main thread. Its outcome comes back through these same callbacks.
            mPricingProduct.useNextPoints();
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mAgent.purchaseProduct(
                            mPricingProduct.getProduct(),
                            mPricingProduct.getStore(),
                            mPricingProduct.getPoints());
                }
            });
        }
        else {
            didFailToPurchaseProduct(product, pointsToUse, error);
        }
    }

    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent agent, final ArrayList<StoreProduct> productList, final StorePoints pointsUsed, ArrayList<PaymentInvoice> receipts) {
        didReceiveInvoices(receipts, new RunBlock() {
            @Override
            public void run(final Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                // Only the purchasing flag applies to list purchases.
                mPurchasingProduct = false;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<>(mObservers))
                                observer.storeDidPurchaseProductList(MainStore.this, productList, pointsUsed, newInvoices);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, final ArrayList<StoreProduct> productList, final StorePoints pointsToUse, final int error) {
        // Clears the purchasing flag before notifying, so hasProcessingPurchases works again.
        mPurchasingProduct = false;
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToPurchaseProductListWithError(MainStore.this, productList, pointsToUse, error);
                }
            }
        });
    }

    /**
     * Reports the product remembered by purchaseProduct rather than the agent's, and clears all
     * purchase state before notifying.
     */
    public void didFailToPurchaseProduct(final StoreProduct product, final StorePoints pointsToUse, final int error) {
        final StoreProduct productToPurchase = mProductToPurchase;
        mProductToPurchase = null;
        mPricingProduct = null;
        mPurchasingProduct = false;
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToPurchaseProductWithError(MainStore.this, productToPurchase, pointsToUse, error);
                }
            }
        });
    }

    @Override
    public void storeAgentDidRestoreProducts(StoreAgent agent, ArrayList<ProductInvoice> productInvoices) {
        // Restored invoices go through processProductInvoices, and observers get the valid ones.
        processProductInvoices(productInvoices, new RunBlock() {
            @Override
            public void run(final Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                mRestoringPurchases = false;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<>(mObservers))
                                observer.storeDidRestoreProducts(MainStore.this, newInvoices);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidFailToRestoreProductsWithError(StoreAgent agent, final int error) {
        mRestoringPurchases = false;
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToRestoreProductsWithError(MainStore.this, error);
                }
            }
        });
    }

    @Override
    public void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent agent, ArrayList<ProductInvoice> invoices) {
        // Purchases the agent asks to complete take the same path as completeProcessingPurchases.
        processProductInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                didCompleteProcessingPurchases(newInvoices);
            }
        });
    }

    @Override
    public void storeAgentDidConsumePoints(StoreAgent agent, final StorePoints points, final PointsInvoice invoice) {
        // Takes the server's total and lowers amountUsed by the confirmed amount. Example: 50 used
        // locally, 30 confirmed and a new total of 70 give amountUsed 20 and totalAmount 70.
        synchronized (mPointsList) {
            PointsInfo newPointsInfo = mPointsList.get(points.getIdentifier());
            newPointsInfo.setTotalAmount(invoice.getPointsInfo().getTotalAmount());
            newPointsInfo.setAmountUsed(newPointsInfo.getAmountUsed() - invoice.getAmount());
            savePointsList();
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidConsumePoints(MainStore.this, points, invoice);
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, final StorePoints pointsToUse, long amount, final int error) {
        // A failed consumption is queued for the timer to resend; the local amountUsed stays
        // raised meanwhile.
        synchronized (mDeferredPoints) {
            PointsUsage newUsage = new PointsUsage(pointsToUse.getIdentifier());
            newUsage.setAmount(amount);
            mDeferredPoints.add(newUsage);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToConsumePointsWithError(MainStore.this, pointsToUse, error);
                }
            }
        });
    }

    @Override
    public void storeAgentDidSubmitEvent(StoreAgent agent, final StoreEvent event, StoreToken token) {
        // A returned token means the event must first be exchanged. Recording and notification
        // then happen in storeAgentDidExchangeToken.
        if (token != null) {
            mAgent.exchangeToken(token);
            return;
        }
        // Direct submissions are recorded and saved, and observers get an empty invoice list.
        synchronized (mEventRecords) {
            mEventRecords.put(event.getIdentifier(), event);
            saveEventRecords();
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidSubmitEvent(MainStore.this, event, new ArrayList<PaymentInvoice>());
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, final StoreEvent event, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToSubmitEvent(MainStore.this, event, error);
                }
            }
        });
    }

    @Override
    public void storeAgentDidRegisterCoupon(StoreAgent agent, final StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // Coupon invoices are recorded before observers get the valid ones.
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(final Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<>(mObservers))
                                observer.storeDidRegisterCoupon(MainStore.this, coupon, newInvoices);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, final StoreCoupon coupon, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToRegisterCouponWithError(MainStore.this, coupon, error);
                }
            }
        });
    }

    @Override
    public void storeAgentDidExchangeCoupon(StoreAgent agent, final StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(final Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<>(mObservers))
                                observer.storeDidExchangeCoupon(MainStore.this, coupon, newInvoices);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, final StoreCoupon coupon, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToExchangeCouponWithError(MainStore.this, coupon, error);
                }
            }
        });
    }

    @Override
    public void storeAgentDidExchangeToken(StoreAgent agent, final StoreToken token, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(final Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                // Only event tokens are recorded here; other token types still go through
                // didReceiveInvoices but nobody is notified.
                if (token.getType().equals("event")) {
                    final StoreEvent event = (StoreEvent)token.getOwner();
                    synchronized (mEventRecords) {
                        mEventRecords.put(event.getIdentifier(), event);
                        saveEventRecords();
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                for (StoreObserver observer : new ArrayList<>(mObservers))
                                    observer.storeDidSubmitEvent(MainStore.this, event, newInvoices);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, final int error) {
        // Only failures of event tokens are reported, as event submission failures.
        if (token.getType().equals("event")) {
            final StoreEvent event = (StoreEvent)token.getOwner();
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mObservers) {
                        for (StoreObserver observer : new ArrayList<>(mObservers))
                            observer.storeDidFailToSubmitEvent(MainStore.this, event, error);
                    }
                }
            });
        }
    }

    @Override
    public void storeAgentDidReceiveRewardForAd(StoreAgent agent, final StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        // Reward invoices are recorded before observers get the valid ones.
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(final Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<>(mObservers))
                                observer.storeDidReceiveRewardForAd(MainStore.this, ad, newInvoices);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, final StoreAd ad, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToReceiveRewardForAdWithError(MainStore.this, ad, error);
                }
            }
        });
    }

    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, final String identifier, MembershipInvoice invoice) {
        // Stores the info in the list or the cache, then calls and clears the waiting handlers
        // inside this callback, before observers are notified on the main thread.
        cacheSubscriptionInfo(invoice.getSubscriptionInfo());
        for (RunBlock block : mDataHandlers.getSubscriptionInfoHandlersForIdentifier(identifier))
            block.run(invoice.getSubscriptionInfo());
        mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidInquireMembershipForIdentifier(MainStore.this, identifier, invoice);
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        // Waiting handlers are dropped without a call; only observers hear of the failure.
        mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<>(mObservers))
                        observer.storeDidFailToInquireMembershipForIdentifierWithError(MainStore.this, identifier, error);
                }
            }
        });
    }




    @Override
    public void storeAgentDidInquireMemberships(StoreAgent agent, ArrayList<MembershipInvoice> invoices) {
        // Replaces the whole subscription list with the infos of memberships the store can
        // resolve; invoices whose membership is not found are dropped. Cached infos for
        // memberships in the old list are removed first. With no invoices, the list is emptied.
        final HashMap<String,MembershipInvoice> membershipInvoices = new HashMap<>();
        for (MembershipInvoice invoice : invoices) {
            membershipInvoices.put(invoice.getIdentifier(), invoice);
        }
        if (membershipInvoices.size() > 0) {
            this.queryMembershipListForIdentifiers(new ArrayList<>(membershipInvoices.keySet()), new RunBlock() {
                @Override
                public void run(Object object) {
                    ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>)object;
                    HashMap<String,SubscriptionInfo> subscriptions = new HashMap<>();
                    for (StoreMembership membership : membershipList) {
                        MembershipInvoice membershipInvoice = membershipInvoices.get(membership.getIdentifier());
                        subscriptions.put(membership.getIdentifier(), membershipInvoice.getSubscriptionInfo());
                    }
                    synchronized (mSubscriptionList) {
                        NSDictionary.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
                        NSDictionary.setDictionary(mSubscriptionList, subscriptions);
                        saveSubscriptionList();
                        mInquiringMemberships = false;
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                for (StoreObserver listener : new ArrayList<>(mObservers)) {
                                    listener.storeDidInquireMemberships(MainStore.this, invoices);
                                }
                            }
                        }
                    });
                }
            });
        }
        else {
            synchronized (mSubscriptionList) {
                NSDictionary.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
                NSDictionary.removeAllObjects(mSubscriptionList);
                saveSubscriptionList();
                this.mInquiringMemberships = false;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mObservers) {
                        for (StoreObserver listener : new ArrayList<>(mObservers)) {
                            listener.storeDidInquireMemberships(MainStore.this, invoices);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, final int error) {
        // Only the inquiring flag changes; the recorded subscriptions stay as they were.
        synchronized (mSubscriptionList) {
            this.mInquiringMemberships = false;
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToInquireMembershipsWithError(MainStore.this, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent agent, final String identifier, final PointsInvoice invoice) {
        // Same as the membership case, and points with a refill date are also scheduled.
        cachePointsInfo(invoice.getPointsInfo());
        if (invoice.getPointsInfo().getRefillDate() != null) {
            synchronized (mScheduledPoints) {
                mScheduledPoints.put(identifier, invoice.getPointsInfo());
            }
        }
        for (Iterator iterator = NSArray.safeArray(mDataHandlers.getPointsInfoHandlersForIdentifier(identifier))
                .iterator(); iterator.hasNext();) {
            RunBlock handler = (RunBlock) iterator.next();
            handler.run(invoice.getPointsInfo());
        }
        mDataHandlers.resetPointsInfoHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidInquirePointsForIdentifier(MainStore.this, identifier, invoice);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        // Waiting handlers are dropped without a call.
        mDataHandlers.resetPointsInfoHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToInquirePointsForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidInquirePoints(StoreAgent agent, final ArrayList<PointsInvoice> invoices) {
        // Replaces the whole points list with the infos of points the store can resolve, after
        // pruning cached infos for points in the old list. With no invoices, the list is emptied.
        final HashMap<String,PointsInvoice> pointsInvoices = new HashMap<>();
        for (PointsInvoice invoice : invoices) {
            pointsInvoices.put(invoice.getIdentifier(), invoice);
        }
        if (pointsInvoices.size() > 0) {
            this.queryPointsListForIdentifiers(new ArrayList<>(pointsInvoices.keySet()), new RunBlock() {
                @Override
                public void run(Object object) {
                    ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)object;
                    HashMap<String,PointsInfo> points = new HashMap<>();
                    for (StorePoints point : pointsList) {
                        PointsInvoice invoice = pointsInvoices.get(point.getIdentifier());
                        points.put(point.getIdentifier(), invoice.getPointsInfo());
                    }
                    synchronized (mPointsList) {
                        NSDictionary.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
                        NSDictionary.setDictionary(mPointsList, points);
                        savePointsList();
                        mInquiringPoints = false;
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                for (StoreObserver listener : new ArrayList<>(mObservers)) {
                                    listener.storeDidInquirePoints(MainStore.this, invoices);
                                }
                            }
                        }
                    });
                }
            });
        }
        else {
            synchronized (mPointsList) {
                NSDictionary.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
                NSDictionary.removeAllObjects(mPointsList);
                savePointsList();
                this.mInquiringPoints = false;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mObservers) {
                        for (StoreObserver listener : new ArrayList<>(mObservers)) {
                            listener.storeDidInquirePoints(MainStore.this, invoices);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, final int error) {
        // Only the inquiring flag changes; recorded balances stay as they were.
        synchronized (mPointsList) {
            this.mInquiringPoints = false;
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToInquirePointsWithError(MainStore.this, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidInquireAdult(StoreAgent agent, final boolean adult) {
        // The agent's answer overrides the local flag and is saved at once, true or false.
        this.mAdultVerified = adult;
        saveAdultStatus();
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidInquireAdult(MainStore.this, adult);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToInquireAdultWithError(MainStore.this, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent agent, StoreProduct product, final String identifier) {
        // Merges into the cached instance and reports that instance to observers.
        final StoreProduct cachedProduct = updateCachedProduct(product);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidReceiveProductForIdentifier(MainStore.this, cachedProduct, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        // Waiting handlers are dropped without a call, so callers of queryProductForIdentifier
        // learn of the failure only through observers.
        mDataHandlers.resetProductHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToReceiveProductForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent agent, ArrayList<StoreProduct> products, final ArrayList<String> identifiers) {
        // Merged products are what observers receive, so they match what later lookups return.
        final ArrayList<StoreProduct> cachedProducts = updateCachedProductList(products);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidReceiveProductListForIdentifiers(MainStore.this, cachedProducts, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int error) {
        // Handlers of every identifier in the failed request are dropped.
        for (String identifier : identifiers) {
            mDataHandlers.resetProductHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToReceiveProductListForIdentifiersWithError(MainStore.this, identifiers, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent agent, final StoreSeries series, final String identifier) {
        // Received series are cached with true before observers hear of them.
        mCache.cacheSeries(series, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidReceiveSeriesForIdentifier(MainStore.this, series, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        mDataHandlers.resetSeriesHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToReceiveSeriesForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent agent, final ArrayList<StoreSeries> seriesList, final ArrayList<String> identifiers) {
        for (StoreSeries series : seriesList) {
            mCache.cacheSeries(series, true);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidReceiveSeriesListForIdentifiers(MainStore.this, seriesList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int error) {
        for (String identifier : identifiers) {
            mDataHandlers.resetSeriesHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore.this, identifiers, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent agent, final StoreItem item, final String identifier) {
        // Received items are cached with true before observers hear of them.
        mCache.cacheItem(item, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidReceiveItemForIdentifier(MainStore.this, item, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        mDataHandlers.resetItemHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToReceiveItemForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent agent, final ArrayList<StoreItem> itemList, final ArrayList<String> identifiers) {
        for (StoreItem item : itemList) {
            mCache.cacheItem(item, true);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidReceiveItemListForIdentifiers(MainStore.this, itemList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int error) {
        for (String identifier : identifiers) {
            mDataHandlers.resetItemHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToReceiveItemListForIdentifiersWithError(MainStore.this, identifiers, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent agent, final ArrayList<StoreItem> itemList, final String productIdentifier) {
        // Replaces the product's item list with the identifiers received and caches the items and
        // the product. An unknown product is left alone, but observers are still told.
        StoreProduct product = getProductForIdentifier(productIdentifier);
        if (product != null) {
            ArrayList<String> identifiers = new ArrayList<>();
            for (StoreItem item : itemList) {
                mCache.cacheItem(item, true);
                identifiers.add(item.getIdentifier());
            }
            product.setItems(identifiers);
            mCache.cacheProduct(product, true);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidReceiveItemListForProductIdentifier(MainStore.this, itemList, productIdentifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, final String productIdentifier, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver listener : new ArrayList<>(mObservers)) {
                        listener.storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore.this, productIdentifier, error);
                    }
                }
            }
        });
    }



    // ===========================================================================
    // region --- StoreAgent.Delegate
    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent agent, final StoreMembership membership, final String identifier) {
        // Received objects in the callbacks below are cached with true before observers hear of
        // them. Failures reset the waiting handlers, which are not called.
        mCache.cacheMembership(membership, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveMembershipForIdentifier(MainStore.this, membership, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveMembershipForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent agent, final ArrayList<StoreMembership> membershipList, final ArrayList<String> identifiers) {
        for (StoreMembership membership : membershipList) {
            mCache.cacheMembership(membership, true);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveMembershipListForIdentifiers(MainStore.this, membershipList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
        for (String identifier : identifiers) {
            mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent agent, final StorePoints points, final String identifier) {
        mCache.cachePoints(points, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceivePointsForIdentifier(MainStore.this, points, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceivePointsForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent agent, final ArrayList<StorePoints> pointsList, final ArrayList<String> identifiers) {
        for (StorePoints points : pointsList) {
            mCache.cachePoints(points, true);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceivePointsListForIdentifiers(MainStore.this, pointsList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
        for (String identifier : identifiers) {
            mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceivePointsListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent agent, final StoreEvent event, final String identifier) {
        mCache.cacheEvent(event, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveEventForIdentifier(MainStore.this, event, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetEventHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent agent, final StoreApp app, final String identifier) {
        mCache.cacheApp(app, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveAppForIdentifier(MainStore.this, app, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetAppHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent agent, final ArrayList<StoreApp> appList, final ArrayList<String> identifiers) {
        for (StoreApp app : appList) {
            mCache.cacheApp(app, true);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveAppListForIdentifiers(MainStore.this, appList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
        for (String identifier : identifiers) {
            mDataHandlers.resetAppHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveAppListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent agent, final StoreAd ad, final String identifier) {
        mCache.cacheAd(ad, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveAdForIdentifier(MainStore.this, ad, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetEventHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, final StoreNotification notification, final String identifier) {
        mCache.cacheNotification(notification, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveNotificationForIdentifier(MainStore.this, notification, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveNotificationForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveCurrentDate(StoreAgent agent, final Date currentDate) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveCurrentDate(MainStore.this, currentDate);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveCurrentDateWithError(MainStore.this, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent agent, final StoreItem item, final long totalSize) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeWillStartDownloadItem(MainStore.this, item, totalSize);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent agent, final StoreItem item, final long bytes) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceivePortionOfItem(MainStore.this, item, bytes);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, final StoreItem item) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFinishDownloadItem(MainStore.this, item);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, final StoreItem item, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToDownloadItemWithError(MainStore.this, item, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent agent, final StoreFile file, final long totalSize) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeWillStartDownloadFile(MainStore.this, file, totalSize);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent agent, final StoreFile file, final long bytes) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceivePortionOfFile(MainStore.this, file, bytes);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, final StoreFile file, final String storagePath) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFinishDownloadFile(MainStore.this, file, storagePath);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, final StoreFile file, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToDownloadFileWithError(MainStore.this, file, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, final StoreCatalog catalog, final String imageName) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidDownloadImageForName(MainStore.this, catalog, imageName);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, final StoreCatalog catalog, final String imageName, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToDownloadImageForNameWithError(MainStore.this, catalog, imageName, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, final String identifier) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidDownloadCoverImageForIdentifier(MainStore.this, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }
    // endregion
    // ===========================================================================





    //----------------------------------------------------------------------------------------------
    // MARK: - Interface
    //

    public interface StoreObserver {

        /**
         * Every callback is posted to the main thread with the store that raised it. Each group
         * pairs a will-query or will-start call with its success and failure calls.
         */
        void storeWillQueryAdForIdentifier(MainStore store, String identifier);
        void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier);
        void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryAppForIdentifier(MainStore store, String identifier);
        void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier);
        void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers);
        void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryEventForIdentifier(MainStore store, String identifier);
        void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier);
        void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers);
        void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier);
        void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String identifier);
        void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryItemForIdentifier(MainStore store, String identifier);
        void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier);
        void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryNotificationForIdentifier(MainStore store, String identifier);
        void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier);
        void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers);
        void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryMembershipForIdentifier(MainStore store, String identifier);
        void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier);
        void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers);
        void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryPointsForIdentifier(MainStore store, String identifier);
        void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier);
        void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifiers);
        void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryProductForIdentifier(MainStore store, String identifier);
        void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier);
        void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers);
        void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQuerySeriesForIdentifier(MainStore store, String identifier);
        void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier);
        void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error);

        void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> membershipList);
        void storeDidFailToInquireMembershipsWithError(MainStore store, int error);
        void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice membership);
        void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int error);

        void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> pointsList);
        void storeDidFailToInquirePointsWithError(MainStore store, int error);
        void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice points);
        void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int error);

        void storeDidInquireAdult(MainStore store, boolean adult);
        void storeDidFailToInquireAdultWithError(MainStore store, int error);

        void storeDidReceiveCurrentDate(MainStore store, Date date);
        void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error);
        void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error);
        void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error);
        void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error);

        void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long contentLength);
        void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog);
        void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error);

        void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long length);
        void storeWillStartDownloadItem(MainStore store, StoreItem item, long contentLength);
        void storeDidFinishDownloadItem(MainStore store, StoreItem item);
        void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error);

        void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long length);
        void storeWillStartDownloadFile(MainStore store, StoreFile file, long contentLength);
        void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path);
        void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error);

        void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier);
        void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier);
        void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int error);

        void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long length);
        void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name);
        void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int error);

        void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productMap);
        void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productMap, int error);
        void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error);
        void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoiceList);
        void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int error);
        void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int error);
        void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToRestoreProductsWithError(MainStore store, int error);

        void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String pane);
        void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String pane, int error);
        void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String banner);
        void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String banner, int error);
        void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collection);
        void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collection, int error);
        void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcase);
        void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcase, int error);

        void storeDidRegisterDeviceToken(MainStore store, String deviceToken);
        void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int error);
        void storeDidUnregisterDeviceToken(MainStore store, String deviceToken);
        void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int error);

        void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoiceList);
        void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoiceList);
        void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice);
        void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error);

        void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> data,
                                     Uri url, HashMap<String, Object> response);
        void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data,
                                           Uri url, int error);
        void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error);
    }

    //----------------------------------------------------------------------------------------------
    // MARK: - Variables
    //



    //----------------------------------------------------------------------------------------------
    // MARK: - StoreAgent.Delegate
    //

    @Override
    public void storeAgentDidSubmitDataToURL(final StoreAgent agent, final HashMap<String, Object> postData,
                                             final Uri url, final HashMap<String, Object> resultDict) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidSubmitDataToURL(MainStore.this, postData, url, resultDict);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToSubmitDataToURL(final StoreAgent agent, final HashMap<String, Object> postData,
                                                   final Uri url, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidFailToSubmitDataToURL(MainStore.this, postData, url, error);
                    }
                }
            }
        });
    }

    /**
     * App icon download results are not passed to observers.
     */
    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier) {
    }

    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int error) {
    }

    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent agent, final String deviceToken) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidRegisterDeviceToken(MainStore.this, deviceToken);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, final String deviceToken, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidFailToRegisterDeviceTokenWithError(MainStore.this, deviceToken, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, final String deviceToken) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidUnregisterDeviceToken(MainStore.this, deviceToken);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, final String deviceToken, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidFailToUnregisterDeviceTokenWithError(MainStore.this, deviceToken, error);
                    }
                }
            }
        });
    }

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        // The agent pulls the session set through setSession.
        return mSession;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        // The agent pulls the same settings the store reads its default store from.
        return mAppSettings;
    }

    //----------------------------------------------------------------------------------------------
    // MARK: - Release
    //

    @Override
    public void didRelease() {
        // The base class runs first; the store then tears down step by step and finally releases
        // its agent.
        super.didRelease();

        // Stop points timer.
        stopPointsTimer();

        // Clear store cache.
        clearAllCache();

        // Release the settings.
        AppSettings.releaseMainSettings(mAppSettings);

        // Remove the instance from the table.
        synchronized (sMainStores) {
            // Uses the same key rule as getMainStoreForIdentifier, so the entry removed is this
            // instance's.
            String identifier = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStores.remove(identifier);
        }

        // Release the instance.
        release();
    }

    public void release() {
        // Clears the delegate before releasing the agent, so the agent no longer refers to this
        // store.
        mAgent.setDelegate(null);
        mAgent.release();
    }
}
