package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Manages store queries for products, memberships, points, events, apps, ads and
 * notifications, and dispatches results to handlers and observers.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    /*
     * Observers
     */

    protected ArrayList<StoreObserver> mObservers;

    /*
     * Retrieving items for products, memberships, others...
     */

    public void queryItemListForProductIdentifier(String productIdentifier, RunBlock handler) {
        // The agent query runs later on the operation queue. The handler is called from the
        // agent's callback, unlike the cached paths elsewhere in this class, which go through the
        // main thread.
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

        // Observers get the "will query" notice on the main thread. It is posted before the
        // operation is queued, so observers are told about every request.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    // Observers are copied so that one can add or remove observers during its
                    // callback without breaking the iteration.
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeWillQueryItemListForProductIdentifier(MainStore.this, productIdentifier);
                    }
                }
            }
        });

        mOperationQueue.addOperation(runnable);
    }

    /**
     * Returns a cached membership through the main thread. Otherwise it coalesces concurrent
     * requests for the same identifier into one agent query, and every waiting handler gets that
     * single result.
     */
    public void queryMembershipForIdentifier(String identifier, RunBlock handler) {
        Runnable runnable = new Runnable() {
            public void run() {
                StoreMembership membership = getMembershipForIdentifier(identifier);
                if (membership == null) {
                    // Only the first pending handler for an identifier starts the agent query
                    final boolean shouldStartQuery = !mDataHandlers.hasMembershipHandlersForIdentifier(identifier);
                    // The flag is read before this handler is registered, because registering it
                    // would make the check always report pending handlers.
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
                                // Each handler waiting for this identifier when the result arrives
                                // gets the same membership, which may be null.
                                for (RunBlock handler : mDataHandlers.getMembershipHandlersForIdentifier(identifier)) {
                                    handler.run(membership);
                                }
                                // Reset comes after dispatch. A request that arrives after the
                                // reset finds no pending handlers and starts a fresh agent query.
                                mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
                            }
                        });
                    }
                    // The handler is not called here. It runs from the agent callback above,
                    // either this request's own query or one already in flight.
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

    /**
     * Cached memberships come first and fetched ones are appended after them, so the result does
     * not follow the order of the identifiers. Requests are not coalesced here, so every call with
     * uncached identifiers goes to the agent.
     */
    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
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
                // An empty identifier list, or one that is fully cached, skips the agent and calls
                // the handler on the main thread.
                if (remainingIdentifiers.size() > 0) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    // Observers receive the full requested list, including
                                    // identifiers that were already cached.
                                    observer.storeWillQueryMembershipListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });
                    mAgent.queryMembershipListForIdentifiers(remainingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            ArrayList<StoreMembership> subList = (ArrayList<StoreMembership>) data;
                            // For example, with identifiers A, B and C, where only B is cached,
                            // the handler receives B followed by whatever the agent returns for A
                            // and C.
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

    /**
     * Same coalescing scheme as memberships. The check runs before registration, all handlers
     * waiting for the identifier get one agent result, and they are cleared afterward.
     */
    public void queryPointsForIdentifier(String identifier, RunBlock handler) {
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

    /**
     * Same split as the membership list: cached points first, then the agent's results for the
     * remaining identifiers.
     */
    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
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

    /**
     * Same coalescing scheme as memberships, applied to events.
     */
    public void queryEventForIdentifier(String identifier, RunBlock handler) {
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


    /**
     * Same coalescing scheme as memberships, applied to apps.
     */
    public void queryAppForIdentifier(String identifier, RunBlock handler) {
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

    /**
     * Same split as the membership list: cached apps first, then the agent's results for the
     * remaining identifiers.
     */
    public void queryAppListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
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

    /**
     * With force set, the cache is bypassed and the agent is always asked, unless a query for this
     * identifier is already pending. In that case the handler joins that query and gets its
     * result.
     */
    public void queryAdForIdentifier(String identifier, final boolean force, RunBlock handler) {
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

                // The local is reassigned above, so it cannot be captured by the anonymous class.
                // This final copy can be.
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

    /**
     * Same coalescing scheme as memberships, applied to notifications.
     */
    public void queryNotificationForIdentifier(String identifier, RunBlock handler) {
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
            public void run() {
                synchronized (mPurchaseList) {
                    queryProductListForIdentifiers(new ArrayList<>(mPurchaseList.keySet()), false, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)data;
                            queryItemListForProducts(productList, new RunBlock() {
                                @Override
                                public void run(Object data) {
                                    // The handler receives the products. The restored item list is
                                    // only awaited, not passed on.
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

    /**
     * The subscription list's keys are copied under its lock and used as membership identifiers.
     * The result arrives through queryMembershipListForIdentifiers, which mixes cached and fetched
     * memberships.
     */
    public void queryMembershipListForSubscriptions(final RunBlock handler) {
        Runnable runnable = new Runnable() {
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

    /**
     * Two kinds of product are handled. For subscriptions that have purchase info, the item
     * identifiers are read only after that product's item list query returns. All other products
     * contribute their items immediately. The handler gets the restored items once their series
     * have also been queried.
     */
    public void queryItemListForProducts(final ArrayList<StoreProduct> products, final RunBlock handler) {
        Runnable runnable = new Runnable() {
            public void run() {
                final ArrayList<StoreProduct> subscribedProducts = new ArrayList<>();
                final HashSet<String> identifiers = new HashSet<>();

                for (StoreProduct product : products) {
                    // A subscription product with no purchase info takes the immediate path, like
                    // a non-subscription product.
                    if ((product.isSubscription()) && (getPurchaseInfoForProduct(product) != null)) {
                        subscribedProducts.add(product);
                    } else {
                        identifiers.addAll(NSArray.safeArray(product.getItems()));
                    }
                }

                if (subscribedProducts.size() > 0) {
                    // Items are queried once every subscribed product has reported its item list
                    final ArrayList<StoreProduct> postProductList = new ArrayList<>(subscribedProducts);

                    // One item list query is issued per subscribed product, and they may finish in
                    // any order.
                    for (final StoreProduct subscribedProduct : subscribedProducts) {
                        queryItemListForProductIdentifier(subscribedProduct.getIdentifier(), new RunBlock() {
                            @Override
                            public void run(Object data) {
                                identifiers.addAll(NSArray.safeArray(subscribedProduct.getItems()));
                                // This works as a countdown. For example, with three subscribed
                                // products the list shrinks 3, 2, 1, 0, and only the callback that
                                // empties it starts the final item query.
                                postProductList.remove(subscribedProduct);

                                if (postProductList.size() == 0) {
                                    // The identifiers set already holds the items of
                                    // non-subscribed products, gathered before any subscribed
                                    // callback ran.
                                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                                        @Override
                                        public void run(Object data) {
                                            final ArrayList<StoreItem> restoredItemList = (ArrayList<StoreItem>)data;
                                            querySeriesListForItems(restoredItemList, new RunBlock() {
                                                @Override
                                                public void run(Object data) {
                                                    // The series list is only awaited. The handler
                                                    // receives the items.
                                                    handler.run(restoredItemList);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                    // Returning here keeps the item query below from also running. The countdown
                    // above issues it.
                    return;
                }
                // Reached when no subscribed products with purchase info are present, including an
                // empty product list, which queries an empty identifier list.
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

    /**
     * Series identifiers from all items are merged into a set, so a series shared by several items
     * is queried once.
     */
    public void querySeriesListForItems(final ArrayList<StoreItem> items, final RunBlock handler) {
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

    /**
     * The agent performs the actual store queries and reports results through callbacks.
     */
    protected StoreAgent mAgent;

    /**
     * Holds pending handlers per identifier for each data kind. A non-empty entry means an agent
     * query is already in flight for that identifier.
     */
    protected StoreDataHandler mDataHandlers;

    /**
     * Every public query method does its work on this queue, not on the caller's thread.
     */
    protected NSOperationQueue mOperationQueue;

    /**
     * Keyed by product identifier. These keys are the ones used to restore purchased products.
     */
    protected HashMap<String, PurchaseInfo> mPurchaseList;
    /**
     * Keyed by membership identifier. These keys are the ones used to restore subscriptions.
     */
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;

    /*
     * Miscellaneous
     */

    public void queryCurrentDate() {
        // Unlike the query methods above, this call goes straight to the agent on the caller's
        // thread and is not queued.
        mAgent.queryCurrentDate();
    }

}
