/*
 * Wraps the in-app billing IabHelper in one shared instance. startSetup must run first, because it
 * creates the IabHelper and the query queue that the other methods use. Every asynchronous billing
 * result is passed to the caller's listener through BaseKit.performBlockOnMainThread.
 * Product-detail queries are queued so that only one scheduled query is in flight at a time, and
 * each finished query starts the next one. Purchases carry a developer payload built from the
 * identifier and a consumable flag, and the restore methods read that payload back to split owned
 * purchases into permanent ones and consumable or subscription ones.
 */
package net.jalsavo.papyrus.payment;

import android.content.Intent;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIViewController;

public class GoogleIabHelper {

    /**
     * Both purchase flows and handleActivityResult pass this code, so the IabHelper can match the
     * activity result to the flow that started it.
     */
    public static final int REQUEST_CODE = 0x8001;

    public interface StartSetupFinishedListener {
        public void onStartSetupFinished(IabResult result);
    }

    public interface QueryProductsFinishedListener {
        public void onQueryProductsFinished(IabResult result, HashMap<String, SkuDetails> products);
    }

    public interface PurchaseProductFinishedListener {
        public void onPurchaseProductFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumePurchaseFinishedListener {
        public void onConsumePurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface RestorePurchasesFinishedListener {
        public void onRestorePurchasesFinished(IabResult result, HashMap<String, Purchase> purchases);
    }

    public interface RestoreTransactionsFinishedListener {
        public void onRestoreTransactionsFinished(IabResult result, HashMap<String, Purchase> transactions);
    }

    /**
     * One pending product-details query: the caller's identifiers and the listener to call when it
     * finishes.
     */
    private class QueryProductsJob {
        public ArrayList<String> identifiers;
        public QueryProductsFinishedListener listener;
    }

    private static GoogleIabHelper sInstance;
    private IabHelper mIabHelper;
    /**
     * Holds every scheduled job that has not finished, including the one in flight, which stays
     * here until its callback removes it. startSetup creates it, and it is also the lock that
     * guards itself and mQueryJob.
     */
    private ArrayList<QueryProductsJob> mQueryQueue;
    /**
     * The scheduled job whose query is in flight, or null when none is running; a null here lets
     * scheduleToQueryProducts start a new query at once.
     */
    private QueryProductsJob mQueryJob;

    /**
     * Creates the shared helper on the first call and returns that same object on every later
     * call.
     */
    public static GoogleIabHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleIabHelper();
        }
        return sInstance;
    }

    private GoogleIabHelper() {
    }

    /**
     * Builds a new IabHelper from the application context and the configured public key, and
     * replaces the query queue, so any jobs queued before a repeat call are dropped. The setup
     * result reaches the listener on the main thread.
     */
    public void startSetup(final StartSetupFinishedListener listener) {
        mIabHelper = new IabHelper(BaseKit.getApplication(), getPublicKey());
        mQueryQueue = new ArrayList<QueryProductsJob>();

        mIabHelper.enableDebugLogging(true);

        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(final IabResult result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStartSetupFinished(result);
                    }
                });
            }
        });
    }

    /**
     * Adds the job to the queue and starts it only when no query is in flight; otherwise it waits
     * for the running query's callback to start it. For example, scheduling A and then B before A
     * finishes runs A now and runs B from A's callback. startSetup must have run, because
     * mQueryQueue is created there.
     */
    public void scheduleToQueryProducts(ArrayList<String> identifiers, final QueryProductsFinishedListener listener) {
        QueryProductsJob job = new QueryProductsJob();
        job.identifiers = identifiers;
        job.listener    = listener;
        synchronized (mQueryQueue) {
            mQueryQueue.add(job);
            if (mQueryJob == null) {
                queryProducts(job.identifiers, job.listener);
                mQueryJob = job;
            }
        }
    }

    /**
     * Lowercases each identifier for both the store query and the SKU lookup, but keys the result
     * map by the caller's original identifier. For example, "P_GOLD" is queried as "p_gold" and
     * returned under "P_GOLD". Identifiers the store does not return are left out, and a failed
     * query yields an empty map.
     */
    public void queryProducts(final ArrayList<String> identifiers, final QueryProductsFinishedListener listener) {
        ArrayList<String> productIDs = new ArrayList<String>();
        for (String identifier : identifiers) {
            productIDs.add(identifier.toLowerCase());
        }
        mIabHelper.queryInventoryAsync(true, productIDs, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, Inventory inventory) {
                final HashMap<String, SkuDetails> products = new HashMap<String, SkuDetails>();

                if (result.isSuccess()) {
                    for (String identifier : identifiers) {
                        SkuDetails product = inventory.getSkuDetails(identifier.toLowerCase());
                        if (product != null) {
                            products.put(identifier, product);
                        }
                    }
                }

                // The listener is posted to the main thread, and the queue moves on below without
                // waiting for it to run.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryProductsFinished(result, products);
                    }
                });

                // Removes the finished job and starts the one now at the head of the queue, so
                // scheduled queries run one after another in the order they were added.
                synchronized (mQueryQueue) {
                    if (mQueryJob != null) {
                        mQueryQueue.remove(mQueryJob);
                        mQueryJob = null;
                    }
                    if (mQueryQueue.size() > 0) {
                        QueryProductsJob job = mQueryQueue.get(0);
                        queryProducts(job.identifiers, job.listener);
                        mQueryJob = job;
                    }
                }
            }
        });
    }

    /**
     * Opens the store purchase UI from the topmost view controller. It uses the subscription flow
     * when subscription is true and the in-app flow otherwise, always with the lowercased SKU. The
     * payload records the original identifier and the consumable flag. The result arrives through
     * handleActivityResult and then reaches the listener on the main thread.
     */
    public void purchaseProduct(String identifier, boolean consumable, boolean subscription, final PurchaseProductFinishedListener listener) {
        UIViewController viewController = UIViewController.getTopmostViewController();
        String payload = buildPayload(identifier, consumable);
        if (subscription) {
            mIabHelper.launchSubscriptionPurchaseFlow(viewController, identifier.toLowerCase(), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseProductFinished(result, purchase);
                        }
                    });
                }
            }, payload);
        } else {
            mIabHelper.launchPurchaseFlow(viewController, identifier.toLowerCase(), REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseProductFinished(result, purchase);
                        }
                    });
                }
            }, payload);
        }
    }

    /**
     * The IabHelper callback supplies the purchase before the result; the listener receives them
     * in the opposite order, on the main thread.
     */
    public void consumePurchase(Purchase purchase, final ConsumePurchaseFinishedListener listener) {
        mIabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumePurchaseFinished(result, purchase);
                    }
                });
            }
        });
    }

    /**
     * Queries owned items without product details. It keeps only purchases with state 0 that
     * isConsumablePurchase rejects, keyed by the identifier recovered from the payload or SKU. A
     * later purchase with the same identifier replaces an earlier one, and a failed query gives an
     * empty map.
     */
    public void restorePurchases(final RestorePurchasesFinishedListener listener) {
        mIabHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, Inventory inventory) {
                final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

                if (result.isSuccess()) {
                    List<Purchase> list = inventory.getAllPurchases();
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == 0) {
                            String identifier = getIdentifierForPurchase(purchase);
                            if (!isConsumablePurchase(purchase)) {
                                purchases.put(identifier, purchase);
                            }
                        }
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRestorePurchasesFinished(result, purchases);
                    }
                });
            }
        });
    }

    /**
     * Runs the same inventory query as restorePurchases but keeps the opposite set: purchases with
     * state 0 that have a consumable payload or the "subs" item type.
     */
    public void restoreTransactions(final RestoreTransactionsFinishedListener listener) {
        mIabHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, Inventory inventory) {
                final HashMap<String, Purchase> transactions = new HashMap<String, Purchase>();

                if (result.isSuccess()) {
                    List<Purchase> list = inventory.getAllPurchases();
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == 0) {
                            String identifier = getIdentifierForPurchase(purchase);
                            if (isConsumablePurchase(purchase)) {
                                transactions.put(identifier, purchase);
                            }
                        }
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRestoreTransactionsFinished(result, transactions);
                    }
                });
            }
        });
    }

    /**
     * Passes the activity result to the IabHelper under REQUEST_CODE and returns the IabHelper's
     * own flag for whether it handled the result.
     */
    public boolean handleActivityResult(int resultCode, Intent data) {
        return mIabHelper.handleActivityResult(REQUEST_CODE, resultCode, data);
    }

    /**
     * Read from the main settings at Google/PublicKey; only startSetup uses it.
     */
    private String getPublicKey() {
        return AppSettings.getMainSettings().getStringAtPath("Google/PublicKey");
    }

    /**
     * A consumable payload is "consumable." followed by the identifier, so "gold" becomes
     * "consumable.gold"; any other payload is the bare identifier. getIdentifierForPurchase and
     * isConsumablePurchase parse this format.
     */
    private static String buildPayload(String identifier, boolean consumable) {
        String payload = null;
        if (consumable) {
            payload = String.format("consumable.%s", identifier);
        } else {
            payload = identifier;
        }
        return payload;
    }

    /**
     * With an empty payload it falls back to the SKU and uppercases SKUs starting with "p_", so
     * "p_gold" gives "P_GOLD". Otherwise it drops the 11-character "consumable." prefix, so
     * "consumable.gold" gives "gold", or returns the payload as it is.
     */
    private static String getIdentifierForPurchase(Purchase purchase) {
        String identifier = null;
        String payload = purchase.getDeveloperPayload();

        if (payload.length() == 0) {
            identifier = purchase.getSku();
            if (identifier.startsWith("p_")) {
                identifier = identifier.toUpperCase();
            }
        } else {
            if (payload.startsWith("consumable.")) {
                identifier = payload.substring(11);
            } else {
                identifier = payload;
            }
        }

        return identifier;
    }

    /**
     * Subscriptions count here along with consumables, so restoreTransactions returns them and
     * restorePurchases leaves them out.
     */
    private static boolean isConsumablePurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        if (payload.startsWith("consumable.")) {
            return true;
        }

        String itemType = purchase.getItemType();
        if (itemType.equals("subs")) {
            return true;
        }

        return false;
    }
}
