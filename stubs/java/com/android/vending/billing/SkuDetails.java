// Stand-in for the in-app billing helper's SkuDetails (com.android.vending.billing), which no
// registry serves: what the store tells about one product.
package com.android.vending.billing;

public class SkuDetails {
    private final String mType;
    private final String mTitle;
    private final String mPrice;
    private final String mDescription;

    SkuDetails(String type, String title, String price, String description) {
        mType = type;
        mTitle = title;
        mPrice = price;
        mDescription = description;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }
}
