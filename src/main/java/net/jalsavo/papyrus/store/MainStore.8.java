package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Receives every StoreAgent callback, updates the local store state (in-progress flags, points,
 * event records, deferred usages) and then relays each outcome to the registered StoreObserver
 * list on the main thread.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
    protected StoreAgent mAgent;
    protected ArrayList<StoreObserver> mObservers;
    protected ArrayList<String> mProductsToUpdate;
    protected boolean mRestoringPurchases;
    protected HashMap<String,PointsInfo> mPointsList;
    protected HashMap<String,StoreEvent> mEventRecords;
    protected ArrayList<PointsUsage> mDeferredPoints;
    protected StoreDataHandler mDataHandlers;
    protected HashMap<String,StoreProduct> mUpdatingProducts;
    protected boolean mPurchasingProduct;
    protected StoreProduct mProductToPurchase;
    protected PricingProduct mPricingProduct;

    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog, String name) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Observers are notified from a copy taken under the lock, so an observer that
                // adds or removes observers inside its callback does not disturb the iteration.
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
        // mUpdatingProducts is changed under mProductsToUpdate's monitor, so any other access to
        // it must take that same lock. The entries are dropped before observers hear of the
        // result, so they no longer count as updating.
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
        // Failed products leave the updating set just as successful ones do, so they can be
        // requested again.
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

    @Override
    public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, StorePoints pointsUsed, ArrayList<PaymentInvoice> receipts) {
        // Purchase state is cleared only inside the RunBlock, once didReceiveInvoices has produced
        // the new invoices. Until then the purchase still counts as in progress.
        didReceiveInvoices(receipts, new RunBlock() {
            @Override
            public void run(final Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                // All three fields are reset together. A partial reset would leave a stale product
                // or pricing attached to the next purchase.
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
            // The pricing product is advanced before the retry, so the re-issued purchase uses its
            // product, store and points rather than the callback arguments. mProductToPurchase and
            // mPurchasingProduct stay set, so observers hear nothing until the retries succeed or
            // run out.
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
            // No further points are available, or the error is different: the purchase is reported
            // as failed.
            didFailToPurchaseProduct(product, pointsToUse, error);
        }
    }

    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent agent, final ArrayList<StoreProduct> productList, final StorePoints pointsUsed, ArrayList<PaymentInvoice> receipts) {
        didReceiveInvoices(receipts, new RunBlock() {
            @Override
            public void run(final Object obj) {
                ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)obj;
                // A list purchase clears only mPurchasingProduct. mProductToPurchase and
                // mPricingProduct belong to single-product purchases and are left as they are.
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
        // There is no invoice processing on failure, so the flag is cleared at once.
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

    public void didFailToPurchaseProduct(final StoreProduct product, final StorePoints pointsToUse, final int error) {
        // The product is captured before the field is cleared, because the posted block runs
        // later. Observers receive this captured product, not the product argument.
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
        // Restored invoices are processed first. mRestoringPurchases is cleared only when
        // processing hands back the new invoices.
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
        // Completion goes through didCompleteProcessingPurchases instead of notifying observers
        // directly.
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
        // The points identifier must already have an entry in mPointsList. The total is taken from
        // the invoice, and the list is saved while still under the lock, so the saved copy matches
        // memory.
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
        // A failed consumption is queued in mDeferredPoints with the same identifier and amount.
        // It is not applied to mPointsList.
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
        // When a token comes back, the event is neither recorded nor reported here. The exchange
        // is started instead, and storeAgentDidExchangeToken records the event and reports it with
        // the invoices the exchange yields.
        if (token != null) {
            mAgent.exchangeToken(token);
            return;
        }
        // The record is keyed by event identifier, so a resubmitted event replaces its earlier
        // entry. It is saved under the lock.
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
    public void storeAgentDidRegisterCoupon(StoreAgent agent, final StoreCoupon coupon, ArrayList<PaymentInvoice> newVouchers) {
        didReceiveInvoices(newVouchers, new RunBlock() {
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
                // Only "event" tokens lead to a notification. For any other type the invoices are
                // processed, but no observer is told. The owner of an "event" token must be a
                // StoreEvent.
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
        // A failed exchange for an event token is reported as a failed event submission, matching
        // the success path. Other token types produce no notification.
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
        // The subscription info is cached before the pending handlers run. Those handlers run on
        // the calling thread, not the main thread.
        cacheSubscriptionInfo(invoice.getSubscriptionInfo());
        for (RunBlock block : mDataHandlers.getSubscriptionInfoHandlersForIdentifier(identifier))
            block.run(invoice.getSubscriptionInfo());
        // The handlers are reset after they run, so each pending handler is called once for this
        // inquiry.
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
        // On failure the pending handlers are discarded without being called. Only observers learn
        // of the error.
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
}
