// Stand-in for the in-app billing helper's Inventory (com.android.vending.billing), which no
// registry serves: the purchases owned and the product details found by one query.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private final List<Purchase> mPurchases = new ArrayList<>();

    Inventory(List<Purchase> purchases, Map<String, SkuDetails> skuDetails) {
        mPurchases.addAll(purchases);
        mSkuDetails.putAll(skuDetails);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }
}
