/*
 * Keeps a set of display units, keyed by identifier, for an owning ShowcaseObjectView, and answers
 * price and product-list queries over that set. lock and commit batch changes: while locked,
 * removals are only recorded, re-adding a pending unit cancels its removal, and queries are queued
 * until commit applies the removals and runs them. A query reads a product identifier from each
 * unit's data and looks those products up in the owner's main store. It then drops the ones
 * already purchased and can sum the remaining prices into text with a points name. The work steps
 * are queued with the owner's addOperation, and results are handed back with
 * BaseKit.performBlockOnMainThread.
 */
package net.jalsavo.storebase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.JalsavoProduct;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

public class ShowcasePurchasesHelper {
    private ShowcaseObjectView mOwner;
    /**
     * Keyed by display unit identifier; adding a unit whose identifier is already present replaces
     * the stored unit.
     */
    protected HashMap<String,DisplayUnit> mDisplayUnits;
    protected boolean mLocked;
    /**
     * Removals recorded while locked; they are applied to mDisplayUnits only by commit.
     */
    protected HashMap<String,DisplayUnit> mDisplayUnitsToRemove;
    /**
     * Query tasks that arrived while locked; commit runs them in arrival order.
     */
    protected ArrayList<Runnable> mDeferredHandlers;

    public ShowcasePurchasesHelper(ShowcaseObjectView owner) {
        mOwner = owner;
        mDisplayUnits = new HashMap<>();
        mDisplayUnitsToRemove = new HashMap<>();
        mDeferredHandlers = new ArrayList<>();
    }

    /**
     * Calling lock again while already locked discards any removals recorded so far.
     */
    public void lock() {
        mLocked = true;
        mDisplayUnitsToRemove.clear();
    }

    /**
     * Removals are applied before the deferred tasks run, so the queued queries see the final set
     * of units.
     */
    public void commit() {
        if (mLocked) {
            NSDictionary.removeObjectsForKeys(mDisplayUnits, mDisplayUnitsToRemove.keySet());
            mDisplayUnitsToRemove.clear();
        }

        for (Runnable handler : mDeferredHandlers)
            handler.run();

        mDeferredHandlers.clear();
        mLocked = false;
    }

    /**
     * While locked, re-adding a unit that is pending removal only cancels the removal and keeps
     * the unit already stored. For example, lock, remove "A", add a new "A", commit: the original
     * "A" object remains.
     */
    public void addDisplayUnit(DisplayUnit displayUnit) {
        if (mLocked && mDisplayUnitsToRemove.containsKey(displayUnit.getIdentifier())) {
            mDisplayUnitsToRemove.remove(displayUnit.getIdentifier());
            return;
        }

        mDisplayUnits.put(displayUnit.getIdentifier(), displayUnit);
    }

    public void removeDisplayUnit(DisplayUnit displayUnit) {
        if (mLocked) {
            mDisplayUnitsToRemove.put(displayUnit.getIdentifier(), displayUnit);
            return;
        }

        mDisplayUnits.remove(displayUnit.getIdentifier());
    }

    /**
     * This clears at once even while locked and drops pending removals.
     */
    public void removeAllDisplayUnits() {
        mDisplayUnits.clear();
        mDisplayUnitsToRemove.clear();
    }

    /**
     * Snapshots the current units and passes a price string to the handler, or null when there are
     * no units or no unpurchased products. If called while locked, the work waits until commit.
     */
    public void queryPriceForProductKeyWithHandler(final String productKey, final StorePoints points, final boolean force, final RunBlock handler) {
        Runnable task = new Runnable() {
            public void run() {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>(mDisplayUnits.values());
                if (displayUnits.size() > 0) {
                    queryProductListForDisplayUnitsWithHandler(displayUnits, productKey, force, new RunBlock() {
                        public void run(Object userInfo) {
                            ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) userInfo;
                            if (productList.size() > 0) {
                                queryPriceForProductListWithHandler(productList, points, new RunBlock() {
                                    public void run(Object price) {
                                        handler.run((String) price);
                                    }
                                });
                            } else {
                                handler.run(null);
                            }
                        }
                    });
                } else {
                    handler.run(null);
                }
            }
        };

        if (mLocked)
            mDeferredHandlers.add(task);
        else
            task.run();
    }

    /**
     * Passes the unpurchased products for the current units to the handler. When there are no
     * units, the handler is never called.
     */
    public void queryProductListForProductKeyWithHandler(final String productKey, final boolean force, final RunBlock handler) {
        Runnable task = new Runnable() {
            public void run() {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>(mDisplayUnits.values());
                if (displayUnits.size() > 0) {
                    queryProductListForDisplayUnitsWithHandler(displayUnits, productKey, force, new RunBlock() {
                        public void run(Object userInfo) {
                            ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) userInfo;
                            handler.run(productList);
                        }
                    });
                }
            }
        };

        if (mLocked)
            mDeferredHandlers.add(task);
        else
            task.run();
    }

    /**
     * Adds up the raw price in the given points for each product not already purchased; expired
     * purchases count as purchased here. The points name is taken from the last product checked,
     * including purchased ones. For example, prices 100 and 250 with the second already purchased
     * give "100" followed by the points name.
     */
    public void queryPriceForProductListWithHandler(final ArrayList<StoreProduct> productList, final StorePoints points, final RunBlock handler) {
        Runnable task = new Runnable() {
            public void run() {
                // A null points argument passes a null identifier to the price and name lookups.
                String pointsId = (points != null ? points.getIdentifier() : null);
                String pointsName = null;
                double price = 0;

                for (StoreProduct product : productList) {
                    JalsavoProduct paymentProduct = (JalsavoProduct)product.getPaymentProductForStore("jalsavo");
                    if (paymentProduct != null && paymentProduct != PaymentProduct.getInvalidProduct()) {
                        if (!mOwner.containsItemsForProductInPurchasedProducts(product, true)) {
                            price += paymentProduct.getRawPriceForPoints(pointsId);
                        }
                        pointsName = paymentProduct.getPointsNameForPoints(pointsId);
                    } else {
                        // One product without a valid jalsavo payment product ends the task with
                        // no result for the whole list.
                        return;
                    }
                }

                final String text = getDecimalFromNumber(price);
                final String pointsName2 = pointsName;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        handler.run(String.format("%s%s", text, pointsName2));
                    }
                });
            }
        };

        mOwner.addOperation(task);
    }

    /**
     * Products with no identifier under productKey are skipped. When no identifiers remain, the
     * handler receives an empty list on the main thread and the store is not queried.
     */
    public void queryProductListForDisplayUnitsWithHandler(final ArrayList<DisplayUnit> displayUnits, final String productKey, final boolean force, final RunBlock handler) {
        Runnable task = new Runnable() {
            public void run() {
                ArrayList<String> productIdentifiers = getProductIdentifiersForDisplayUnits(displayUnits, productKey);
                if (productIdentifiers.size() > 0) {
                    mOwner.getMainStore().queryProductListForIdentifiers(productIdentifiers, force, new RunBlock()  {
                        public void run(Object userInfo) {
                            ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)userInfo;
                            queryMissingListForProductListWithHandler(productList, true, new RunBlock() {
                                public void run(Object userInfo) {
                                    ArrayList<StoreProduct> missingList = (ArrayList<StoreProduct>)userInfo;
                                    handler.run(missingList);
                                }
                            });
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            handler.run(new ArrayList<StoreProduct>());
                        }
                    });
                }
            }
        };

        mOwner.addOperation(task);
    }

    /**
     * Keeps, in their original order, the products that have no items among the purchased
     * products; allowsExpiry is passed through to that check.
     */
    public void queryMissingListForProductListWithHandler(final ArrayList<StoreProduct> productList, final boolean allowsExpiry, final RunBlock handler) {
        Runnable task = new Runnable() {
            public void run() {
                final ArrayList<StoreProduct> missingList = new ArrayList<>();
                for (StoreProduct product : productList) {
                    if (!mOwner.containsItemsForProductInPurchasedProducts(product, allowsExpiry))
                        missingList.add(product);
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        handler.run(missingList);
                    }
                });
            }
        };

        mOwner.addOperation(task);
    }

    public ArrayList<String> getProductIdentifiersForDisplayUnits(ArrayList<DisplayUnit> displayUnits, String productKey) {
        ArrayList<String> productIdentifiers = new ArrayList<String>();
        for (DisplayUnit displayUnit : displayUnits) {
            // Null or empty identifiers are skipped, and duplicates are kept, so two units that
            // share a product add it twice.
            String productId = NSDictionary.getStringForKey(displayUnit.getDataDict(), productKey);
            if (productId != null && productId.length() > 0)
                productIdentifiers.add(productId);
        }
        return productIdentifiers;
    }

    private String getDecimalFromNumber(double number) {
        // Uses grouping and at most three decimals; for example, 1234.5 becomes "1,234.5", with
        // separators taken from the default locale.
        DecimalFormat formatter = new DecimalFormat("#,##0.###");
        return formatter.format(number);
    }
}
