package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Store facade that owns the purchase, subscription and points lists. It acts as the StoreAgent
 * delegate and relays catalog events to observers on the main thread. The shared lists are guarded
 * by synchronizing on the collection itself.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate
{
    protected StoreAgent mAgent;
    protected StoreCache mCache;

	protected ArrayList<StoreObserver> mObservers;

    protected HashMap<String,PurchaseInfo> mPurchaseList;
    protected HashMap<String,SubscriptionInfo> mSubscriptionList;
    protected HashMap<String,PointsInfo> mPointsList;

    protected ArrayList<ProductInvoice> mProcessingPurchases;

    protected Timer mPointsTimer;
    protected HashMap<String,PointsInfo> mScheduledPoints;
    protected HashMap<String,SubscriptionInfo> mSubscriptionCache;
    protected HashMap<String,PointsInfo> mPointsCache;

    private String mIdentifier;

    /**
     * Merges each fetched product into the already cached instance, so existing references see the
     * new data. The returned list holds the cached objects, not the arguments, in input order.
     */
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

    /**
     * Single-product form of updateCachedProductList. It returns the cached instance.
     */
    private StoreProduct updateCachedProduct(StoreProduct product)
    {
        StoreProduct tmp = getProductForIdentifier(product.getIdentifier());
        if (tmp != null)
            tmp.updateWithProduct(product);
        else
            mCache.cacheProduct(product, true);

        return mCache.getProductForIdentifier(product.getIdentifier(), true);
    }

    /**
     * Records and processes each product invoice, then calls handler once with all resulting valid
     * invoices. Products are queried first so getProductForIdentifier can resolve every invoice.
     */
    private void processProductInvoices(final ArrayList<ProductInvoice> invoices, final RunBlock handler)
    {
        ArrayList<String> identifiers = getIdentifiersForProductInvoices(invoices);
        final ArrayList<ProductInvoice> waitingInvoices = new ArrayList<>(invoices);
        final ArrayList<PaymentInvoice> validInvoices = new ArrayList<>();

        queryProductListForIdentifiers(identifiers, false, new RunBlock() {
            @Override
            public void run(Object arg) {
                for (final ProductInvoice productInvoice : invoices) {
                    final StoreProduct product = getProductForIdentifier(productInvoice.getIdentifier());
                    final String store = productInvoice.getPurchaseInfo().getStore();
                    
                    // Only non-renewable products are recorded in the purchase list here.
                    // Renewable ones are left for the store's own subscription state.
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
                        // For stores whose pending purchases cannot be queried back, the invoice
                        // is persisted while processPurchase runs. It is removed again when the
                        // processPurchase callback fires.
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

                                // completePurchase is posted to the main thread, while the rest of
                                // this callback runs on whatever thread processPurchase calls back
                                // on.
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

                                // If processing yields further invoices, their validated results
                                // go into the output in place of this invoice. Otherwise the
                                // invoice itself counts as valid.
                                if (invoices2.size() > 0) {
                                    didReceiveInvoices(invoices2, new RunBlock() {
                                        @Override
                                        public void run(Object arg) {
                                            ArrayList<PaymentInvoice> invoices3 = (ArrayList<PaymentInvoice>)arg;

                                            validInvoices.addAll(invoices3);

                                            // Each invoice is removed from waitingInvoices exactly
                                            // once when it settles. The handler fires when the
                                            // last one settles, whatever order the callbacks
                                            // complete in.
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

        // With an empty invoice list the query callback's loop does nothing, so this is where the
        // handler runs with an empty result.
        if (waitingInvoices.size() == 0)
            handler.run(validInvoices);
    }

    /**
     * Validates invoices by type and updates the matching list. handler receives the accepted
     * invoices once all of them have settled.
     */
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

                        // Record the purchase when the product is non-consumable and not expired,
                        // or when it is any subscription. Consumables and expired one-time
                        // purchases are never kept.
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
							// Carry over the amount already used from the existing record, so
							// refreshed points info does not reset local consumption.
							if (pi != null)
								pointsInvoice.getPointsInfo().setAmountUsed(pi.getAmountUsed());

                            cachePointsInfo(pointsInvoice.getPointsInfo());
							savePointsList();
						}

                        // Only points with a refill date are handed to the points timer.
                        // processScheduledPoints works from mScheduledPoints.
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

        // An empty list, or one with no product, membership or points invoices, still reaches the
        // handler, but deferred rather than inline.
        if (waitingInvoices.size() == 0) {
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    handler.run(validInvoices);
                }
            });
        }
    }

    /**
     * Deduplicates identifiers through a map, so two invoices for one product give one identifier.
     * Order is not preserved.
     */
    private ArrayList<String> getIdentifiersForProductInvoices(ArrayList<ProductInvoice> productInvoices)
    {
        HashMap<String,ProductInvoice> productMap = new HashMap<>();
        for (ProductInvoice productInvoice : productInvoices) {
            productMap.put(productInvoice.getIdentifier(), productInvoice);
        }

        return new ArrayList<>(productMap.keySet());
    }

    private void startPointsTimer()
    {
        // The timer posts to a main-looper Handler, so handlePointsTimer always runs on the main
        // thread.
        mPointsTimer = TimerUtils.createScheduledTimer(1000, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                // A tick already queued when stopPointsTimer runs is dropped here.
                if (mPointsTimer != null)
                    handlePointsTimer();
            }
        });
    }

    /**
     * Must only be called while the timer is running, since mPointsTimer is dereferenced without a
     * check.
     */
    private void stopPointsTimer()
    {
        mPointsTimer.cancel();
        mPointsTimer = null;
    }

    private void handlePointsTimer()
    {
        // Both steps are skipped while offline. The next tick tries again.
        if (BKNetwork.isNetworkReachable()) {
            processDeferredPoints();
            processScheduledPoints();
        }
    }

    /**
     * Replaces an entry in the subscription list only when it is already owned. Anything else goes
     * to the side cache, so caching never adds an entry to the owned list.
     */
    private void cacheSubscriptionInfo(SubscriptionInfo sub)
    {
        synchronized(mSubscriptionList) {
            if (mSubscriptionList.containsKey(sub.getIdentifier()))
                mSubscriptionList.put(sub.getIdentifier(), sub);
            else
                mSubscriptionCache.put(sub.getIdentifier(), sub);
		}
    }

    /**
     * Same rule as cacheSubscriptionInfo, for points. Callers must not rely on this to create a
     * points list entry.
     */
    private void cachePointsInfo(PointsInfo pi)
    {
        synchronized(mPointsList) {
            if (mPointsList.containsKey(pi.getIdentifier()))
                mPointsList.put(pi.getIdentifier(), pi);
            else
                mPointsCache.put(pi.getIdentifier(), pi);
        }
    }

    /**
     * Percentage off the regular price, rounded to a whole number. For example, regular 10000 and
     * sale 7500 give 0.25, then 25, then "25". A missing or non-positive price gives "0". A sale
     * price above the regular price gives a negative value.
     */
    private String discountRateForProduct(StoreProduct product)
    {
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
        // A store with an identifier keeps its own preferences file. The main store uses the
        // default preferences.
        return (mIdentifier != null ? BaseKit.getSharedPreferences(mIdentifier) : BaseKit.getDefaultPreferences());
    }

    // StoreAgent.Delegate methods
    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, final StoreCatalog catalog, final long downloadSize)
    {
        // Marks the catalog as updating. A failed download checks this flag to decide whether to
        // retry.
        catalog.setNeedsToUpdate(true);

        // notify observers
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
					// Iterate over a copy so an observer that adds or removes observers during the
					// callback does not break the loop.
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
        // The downloaded archive is applied to the catalog before the temporary directory is
        // removed.
        catalog.updateWithZippedFile(dirPath);

        BKFileManager.removeItemAtPath(dirPath);

        // A store with its own identifier shares catalogs with the main store. The main store's
        // copy is reloaded only if it has already been loaded, meaning it has a version. Each
        // getMainStore is paired with releaseMainStore.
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
        // Clear the flag and unlock before notifying, so observers can start another update from
        // their callback.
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
        // Read the flag before clearing it. A failure after storeAgentWillStartDownloadCatalog
        // retries the update after a delay, but a failure without it does not.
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
}
