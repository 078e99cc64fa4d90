// Stand-in for the in-app billing helper IabHelper (com.android.vending.billing), which no
// registry serves. It reaches no store and answers unpaid: set-up succeeds, an inventory holds no
// purchase and no product details, and a purchase flow ends cancelled by the user. Every answer
// comes later on the main thread. The package-private state below is a seam for tests only (in
// this package, from test code); nothing in the main code sets it.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_NOT_OWNED = 8;

    /** Test seam: purchases complete instead of ending cancelled. */
    static boolean sPaid;
    /** Test seam: the products the store knows, by SKU. */
    static final Map<String, SkuDetails> sSkuDetails = new HashMap<>();
    /** What has been bought and not consumed (stays empty unless a test sets sPaid). */
    static final List<Purchase> sPurchases = new ArrayList<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, SkuDetails> details = new HashMap<>();
                List<Purchase> purchases;
                synchronized (sPurchases) {
                    purchases = new ArrayList<>(sPurchases);
                    if (querySkuDetails) {
                        List<String> skus = new ArrayList<>();
                        for (Purchase purchase : purchases) {
                            skus.add(purchase.getSku());
                        }
                        if (moreSkus != null) {
                            skus.addAll(moreSkus);
                        }
                        for (String sku : skus) {
                            SkuDetails skuDetails = sSkuDetails.get(sku);
                            if (skuDetails != null) {
                                details.put(sku, skuDetails);
                            }
                        }
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(OK, "Inventory refresh successful."),
                        new Inventory(purchases, details));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        purchase("inapp", sku, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        purchase("subs", sku, listener, extraData);
    }

    private void purchase(final String itemType, final String sku,
                          final OnIabPurchaseFinishedListener listener, final String extraData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!sPaid) {
                    listener.onIabPurchaseFinished(new IabResult(USER_CANCELED, "User canceled."), null);
                    return;
                }
                Purchase purchase = new Purchase(itemType, sku, extraData, System.currentTimeMillis());
                synchronized (sPurchases) {
                    sPurchases.add(purchase);
                }
                listener.onIabPurchaseFinished(new IabResult(OK, "Success"), purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean owned;
                synchronized (sPurchases) {
                    owned = sPurchases.remove(purchase);
                }
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    /** No flow of this stand-in goes through an activity, so no result is ever its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
