// Stand-in for the in-app billing helper's Purchase (com.android.vending.billing), which no
// registry serves: one purchase, with the JSON the store would have sent for it. This stand-in
// has no signing key, so the signature is empty.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mDeveloperPayload;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mOriginalJson;

    Purchase(String itemType, String sku, String developerPayload, long purchaseTime) {
        mItemType = itemType;
        mSku = sku;
        mDeveloperPayload = developerPayload != null ? developerPayload : "";
        mPurchaseTime = purchaseTime;
        mPurchaseState = 0;
        JSONObject json = new JSONObject();
        try {
            json.put("productId", sku);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", mPurchaseState);
            json.put("developerPayload", mDeveloperPayload);
            json.put("purchaseToken", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOriginalJson = json.toString();
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return "";
    }
}
