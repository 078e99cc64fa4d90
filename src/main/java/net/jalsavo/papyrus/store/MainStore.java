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

public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    protected AppSettings           mAppSettings;
    
    private String                  mBasePath;
    private String                  mStoragePath;
    private String                  mIdentifier;
    private CloudSession            mSession;
    
    protected StoreAgent            mAgent;
    protected StoreCache            mCache;
    protected NSOperationQueue      mOperationQueue;
    protected StoreDataHandler      mDataHandlers;
    protected boolean               mRestoringPurchases;
    
    protected HashMap<String,StoreCatalog>          mCatalogs;
    protected ArrayList<StoreObserver>              mObservers;
    protected ArrayList<String>                     mDeviceList;
    protected HashMap<String, PurchaseInfo>         mPurchaseList;

    private static HashMap<String, MainStore> sMainStores;
    private static DispatchOnce sMainStoresOnce = new DispatchOnce();

    public static MainStore getMainStoreForIdentifier(String identifier, String storagePath) {
        sMainStoresOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sMainStores = new HashMap<String, MainStore>();
            }
        });

        synchronized (sMainStores) {
            String key = identifier != null ? identifier : "__MAIN__";
            MainStore store = sMainStores.get(key);
            if (store == null) {
                String rootPath = (storagePath != null) ? storagePath : BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(rootPath, "Store");
                // stores of other identifiers without their own storage live in a subdirectory
                if (identifier != null && storagePath == null)
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                store = new MainStore(basePath, storagePath, identifier);
                sMainStores.put(key, store);
            }
            store.lockRef();
            return store;
        }
    }

    public static MainStore getMainStore() {
        return MainStore.getMainStoreForIdentifier(null, null);
    }

    public static void releaseMainStore(MainStore store) {
        store.unlockRef();
    }

    public MainStore(String basePath, String storagePath, String identifier) {
        super();
        mBasePath = basePath;
        mStoragePath = storagePath;
        mIdentifier = identifier;
        
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        mAppSettings = AppSettings.getMainSettingsForIdentifier(mIdentifier, storagePath);
        
        mObservers = new ArrayList<StoreObserver>();
        
        mAgent = new StoreAgent(this.getDefaultStore(), mIdentifier);
        mAgent.setDelegate(this);
        
        mCache = new StoreCache(mBasePath, this.getDefaultStore());
        mDataHandlers = new StoreDataHandler();

        mOperationQueue = new NSOperationQueue();
        
        mProductsToQuery = new ArrayList<String>();
        mSeriesToQuery = new ArrayList<String>();
        mItemsToQuery = new ArrayList<String>();
        
        mProductsToUpdate = new ArrayList<String>();
        mUpdatingProducts = new HashMap<String, StoreProduct>();

        if (mStoragePath != null)
            this.loadDeviceList();
        
        this.loadCatalogs();
        this.loadPurchaseList();
        this.loadProcessingPurchases();
        this.loadSubscriptionList();
        this.loadPointsList();
        this.loadEventRecords();
        this.loadEventTickets();
        this.loadAdultStatus();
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
    protected boolean mInquiringPoints;
    
    protected ArrayList<PointsUsage> mDeferredPoints;
    
    protected HashMap<String, PointsInfo> mPointsList;
    protected HashMap<String, PointsInfo> mScheduledPoints;
    protected HashMap<String, PointsInfo> mPointsCache;
    protected Timer mPointsTimer;
    
    public HashMap<String, StoreCatalog> getCatalogs() {
        return mCatalogs;
    }

    public HashMap<String, PurchaseInfo> getPurchaseList() {
        return mPurchaseList;
    }

    public HashMap<String, SubscriptionInfo> getSubscriptionList() {
        return mSubscriptionList;
    }

    public HashMap<String, PointsInfo> getPointsList() {
        return mPointsList;
    }

    public void setSession(CloudSession session) {
        mSession = session;
    }

    public CloudSession getSession() {
        return mSession;
    }

    public void addObserver(StoreObserver observer) {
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
        String defaultStore = mAppSettings.getStringAtPath("Store/DefaultStore");
        if (defaultStore == null)
            defaultStore = "google";
        return (mIdentifier != null) ? "jalsavo" : defaultStore;
    }
    
    public StoreCatalog getDefaultCatalog() {
        StoreCatalog mainApp = this.getCatalogForIdentifier("MainApp");
        ArrayList<StoreCatalog> relatedCatalogs = this.getRelatedCatalogs(mainApp);
        return (relatedCatalogs.size() > 0) ? relatedCatalogs.get(0) : mainApp;
    }
    
    public StorePoints getDefaultPoints() {
        StoreCatalog mainApp = this.getCatalogForIdentifier("MainApp");
        if (mainApp.getDefaultPoints() != null)
            return this.getPointsForIdentifier(mainApp.getDefaultPoints());
        return null;
    }
    
    public boolean isBlindMode() {
        StoreCatalog mainApp = this.getCatalogForIdentifier("MainApp");
        return mainApp.isBlindMode();
    }
    
    public ArrayList<PaymentAgent> getPaymentAgents() {
        return mAgent.getPaymentAgents();
    }
    
    public void loadCatalogs() {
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
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.reset();
            }
            this.loadCatalogs();
        }
    }
    
    public void resetCatalogResources() {
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.resetResourceLoader();
            }
        }
    }
    
    public StoreCatalog loadCatalogForIdentifier(String identifier, String title, String version, String location, String storagePath) {
        synchronized (this) {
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
        if (!catalog.isLocked()) {
            String downloadPath = this.getPathToDownloadForCatalog(catalog);
            mAgent.downloadCatalog(catalog, downloadPath);
            
            catalog.setLastUpdatedDate(new Date());
            catalog.lock();
        }
    }
    
    public boolean isUpdatingCatalog(StoreCatalog catalog) {
        return mAgent.isDownloadingCatalog(catalog);
    }
    
    public void cancelUpdatingCatalog(StoreCatalog catalog) {
        mAgent.cancelDownloadingCatalog(catalog);
    }
    
    public void updatePanesOfName(String store, String type, StoreCatalog catalog, RunBlock handler) {
        mAgent.updatePanesOfName(store, type, catalog, handler);
    }
    
    public void updateBannerOfName(String store, String type, StoreCatalog catalog, RunBlock handler) {
        mAgent.updateBannerOfName(store, type, catalog, handler);
    }
    
    public void updateShowcaseOfName(String store, String type, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.updateShowcaseOfName(store, type, range, sortRule, catalog, handler);
    }
    
    public void searchShowcaseOfName(String store, String type, String keyword, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchShowcaseOfName(store, type, keyword, range, sortRule, catalog, handler);
    }
    
    public void updateCollectionOfName(String store, String type, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.updateCollectionOfName(store, type, range, sortRule, catalog, handler);
    }
    
    public void searchCollectionOfName(String store, String type, String keyword, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchCollectionOfName(store, type, keyword, range, sortRule, catalog, handler);
    }
    
    protected ArrayList<String> mProductsToQuery;
    protected ArrayList<String> mSeriesToQuery;
    protected ArrayList<String> mItemsToQuery;
    
    protected ArrayList<String> mProductsToUpdate;
    protected HashMap<String, StoreProduct> mUpdatingProducts;
    
    public void updateProductForPayment(StoreProduct product) {
        synchronized (mProductsToUpdate) {
            if (mProductsToUpdate.contains(product.getIdentifier()))
                return;

            if (mUpdatingProducts.get(product.getIdentifier()) != null)
                return;
            
            mProductsToUpdate.add(product.getIdentifier());
            // the first request schedules one batched update for all products queued meanwhile
            if (mProductsToUpdate.size() == 1) {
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
        mAgent.disablePaymentStore(pstore);
    }
    
    protected StoreProduct mProductToPurchase;
    protected PricingProduct mPricingProduct;
    protected boolean mPurchasingProduct;
    
    public void purchaseProduct(StoreProduct product, PricingProduct pricingProduct) {
        mAgent.purchaseProduct(pricingProduct.getProduct(), pricingProduct.getStore(), pricingProduct.getPoints());
        mProductToPurchase = product;
        mPricingProduct = pricingProduct;
        mPurchasingProduct = true;
    }

    public void purchaseProductList(ArrayList<StoreProduct> products, String storeName, StorePoints points) {
        mAgent.purchaseProductList(products, storeName, points);
        mPurchasingProduct = true;
    }

    public void restorePurchases() {
        mAgent.restorePurchases();
        mRestoringPurchases = true;
    }

    public void consumePoints(StorePoints points, long value) {
        mAgent.consumePoints(points, value);
    }

    public boolean isProductPurchased(StoreProduct product) {

        PurchaseInfo purchase = this.getPurchaseInfoForProduct(product);
        return purchase != null && !purchase.expired();
    }
    
////////////////////////////////////////////////////////////////////////////////////
// Processing purchases
//
    protected ArrayList<ProductInvoice> mProcessingPurchases;
    
    public void completeProcessingPurchases() {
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
    protected HashMap<String, ArrayList<String>> mEventTickets;
    
    public void submitEvent(StoreEvent event) {
        mAgent.submitEvent(event);
    }
    
    public boolean isEventDone(StoreEvent event) {
        synchronized (mEventRecords) {
            StoreEvent record = mEventRecords.get(event.getIdentifier());
            return (record != null);
        }
    }
    
    public String issueTicketForEvent(StoreEvent event) {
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
    protected HashMap<String, SubscriptionInfo> mSubscriptionCache;
    
    public void inquireMemberships() {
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
        synchronized (mSubscriptionList) {
            return (mSubscriptionList.size() > 0 ? true : false);
        }
    }
    
    public boolean isMembershipValid(StoreMembership membership) {
        synchronized (mSubscriptionList) {
            SubscriptionInfo subscription = mSubscriptionList.get(membership.getIdentifier());
            if (subscription != null)
                return subscription.isValid();
        }
        return false;
    }
    
////////////////////////////////////////////////////////////////////////////////////
    
    public void inquirePoints() {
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
            return (mPointsList.size() > 0 ? true : false);
        }
    }
    
    public boolean isPointsActivated(StorePoints points) {
        synchronized (mPointsList) {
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
        mAgent.inquireAdult();
    }
    
    public void setAdultStatus(boolean status) {
        mAdultVerified = status;
        this.saveAdultStatus();
    }
    
    public void resetAdultStatus() {
        mAdultVerified = false;
        this.saveAdultStatus();
    }
    
    public boolean isAdultVerified() {
        return mAdultVerified;
    }
}
