package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Delegate of StoreAgent. Each callback updates caches, lists or pending handlers on the calling
 * thread, then notifies every StoreObserver on the main thread.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    protected StoreCache mCache;
    protected HashMap<String,SubscriptionInfo> mSubscriptionCache;
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    protected HashMap<String,PointsInfo> mPointsCache;
    protected HashMap<String,PointsInfo> mPointsList;
    /**
     * Cleared on both success and failure of a points inquiry, always while holding the
     * mPointsList monitor.
     */
    protected boolean mInquiringPoints;
    protected StoreDataHandler mDataHandlers;
    /**
     * Cleared on both success and failure of a membership inquiry, always while holding the
     * mSubscriptionList monitor.
     */
    protected boolean mInquiringMemberships;
    protected ArrayList<StoreObserver> mObservers;
    protected boolean mAdultVerified;
    /**
     * Points that have a refill date, keyed by the identifier of the inquiry that returned them.
     */
    protected HashMap<String,PointsInfo> mScheduledPoints;


    @Override
    public void storeAgentDidInquireMemberships(StoreAgent agent, ArrayList<MembershipInvoice> invoices) {
        // Keyed by identifier, so when two invoices share one the later replaces the earlier. The
        // keys are what gets queried.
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
                        // Only identifiers the query returns enter the new list, so an invoice the
                        // query leaves out is dropped.
                        MembershipInvoice membershipInvoice = membershipInvoices.get(membership.getIdentifier());
                        subscriptions.put(membership.getIdentifier(), membershipInvoice.getSubscriptionInfo());
                    }
                    // The list, its saved copy and mInquiringMemberships change under the
                    // mSubscriptionList monitor. A reader holding it never sees the flag cleared
                    // while the old list is still in place.
                    synchronized (mSubscriptionList) {
                        // Runs before setDictionary so the keys evicted from mSubscriptionCache
                        // are those of the previous list. After the swap, keySet() would name the
                        // new subscriptions, and stale entries for dropped identifiers would
                        // survive.
                        NSDictionary.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
                        NSDictionary.setDictionary(mSubscriptionList, subscriptions);
                        saveSubscriptionList();
                        mInquiringMemberships = false;
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                // Iterating a copy lets a listener add or remove observers during
                                // its callback without a ConcurrentModificationException. The
                                // monitor is reentrant, so the same thread can take it again.
                                for (StoreObserver listener : new ArrayList<>(mObservers)) {
                                    // Observers get the agent's full invoice list, not the
                                    // filtered subscriptions, and only after the new list is
                                    // saved.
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
                // Eviction must come before clearing, since the keys come from the list itself.
                // Example: old list {a, b} and no invoices gives a cache without a or b and an
                // empty, saved list.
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
        synchronized (mSubscriptionList) {
            // Cleared under the same monitor as the list. The list and its saved copy are left as
            // they were.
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
        // Cached before the handlers run, so a handler that reads the store sees the new points.
        cachePointsInfo(invoice.getPointsInfo());
        // Only points that carry a refill date go into mScheduledPoints. A later inquiry for the
        // same identifier replaces its entry.
        if (invoice.getPointsInfo().getRefillDate() != null) {
            synchronized (mScheduledPoints) {
                mScheduledPoints.put(identifier, invoice.getPointsInfo());
            }
        }
        // Pending handlers run on the agent's calling thread, not the main thread, and before the
        // observers. They are reset only after every one has run.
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
        // On failure, pending points handlers are discarded without being run, so callers waiting
        // on them get no value. Only observers learn of the error.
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
                        // Same order as for subscriptions: cache entries under the old list's keys
                        // are dropped before the list is replaced. Reversing it would evict the
                        // new keys and keep the old ones.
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
        synchronized (mPointsList) {
            // Only the flag changes. The points list and mPointsCache keep their previous
            // contents.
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
        // Stored and saved before observers are told, so a listener reading the flag gets the new
        // value. Unlike the inquiry flags, no monitor guards it.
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
        // A failed adult inquiry leaves mAdultVerified and its saved state unchanged.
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
        // Observers get the instance returned by updateCachedProduct, not the one the agent sent.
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
        // The success path in this class does not reset product handlers; only failures do it
        // here. Waiting handlers are dropped without being run.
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
        // The whole request failed, so handlers for every requested identifier are dropped without
        // being run.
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
        // Every series is cached before observers run, so a listener that looks one up finds it.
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
        // Items are cached and linked only when the product is already known. For an unknown
        // product nothing is cached, yet observers still get the raw list.
        StoreProduct product = getProductForIdentifier(productIdentifier);
        if (product != null) {
            ArrayList<String> identifiers = new ArrayList<>();
            for (StoreItem item : itemList) {
                mCache.cacheItem(item, true);
                identifiers.add(item.getIdentifier());
            }
            // Replaces the product's item identifiers with the received ones in received order; an
            // empty list leaves it with none. The product is then cached again so the cache holds
            // the change.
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
        // Unlike the other failure callbacks, no handlers are reset here; only observers are told.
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
}
