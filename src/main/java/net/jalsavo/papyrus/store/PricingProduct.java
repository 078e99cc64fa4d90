/*
 * Pairs a store product with a store name and an optional ordered list of points options, keeping
 * a cursor into that list. Prices are asked of the product, which is passed either the last list
 * entry as the default or the entry under the cursor as the current choice. Free products skip the
 * product's store price and give a localized label or zero instead. setPointsList resets the
 * cursor, and callers then step through the options with hasNextPoints and useNextPoints.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;

public class PricingProduct {

    private StoreProduct mProduct;
    private String mStore;
    private HashMap<String, Object> mAdditional;
    protected ArrayList<StorePoints> mPointsList;
    protected int mPointsIndex;

    public PricingProduct(StoreProduct product, String store) {
        mProduct = product;
        mStore = store;
    }

    public StoreProduct getProduct() {
        return mProduct;
    }

    public String getStore() {
        return mStore;
    }

    public void setPointsList(ArrayList<StorePoints> pointsList) {
        mPointsList = pointsList;
        // Resets the cursor so that each new list starts from its first entry.
        mPointsIndex = 0;
    }

    public void setAdditional(HashMap<String, Object> additional) {
        mAdditional = additional;
    }

    public StorePoints getDefaultPoints() {
        if (mPointsList != null && mPointsList.size() > 0) {
            // The default option is always the last entry in the list, whatever the cursor's
            // position.
            return mPointsList.get(mPointsList.size() - 1);
        } else {
            return null;
        }
    }

    public StorePoints getPoints() {
        // Returns null when no list is set or when the cursor has moved past the end.
        if (mPointsList != null && mPointsList.size() > mPointsIndex) {
            return mPointsList.get(mPointsIndex);
        } else {
            return null;
        }
    }

    /**
     * Advances with no bound check: for a list of 3, two calls move the cursor from index 0 to 2,
     * where hasNextPoints is false, and a third call makes getPoints return null.
     */
    public void useNextPoints() {
        mPointsIndex += 1;
    }

    public boolean hasNextPoints() {
        return (mPointsList != null && mPointsList.size() > (mPointsIndex + 1));
    }

    public boolean canPurchase() {
        return mProduct.canPurchaseInStore(mStore);
    }

    public boolean promptsPurchase() {
        if (!mProduct.promptsPurchase()) {
            return false;
        }
        // If there is no current option, the product alone decides.
        if (getPoints() != null && !getPoints().promptsPurchase()) {
            return false;
        }
        return true;
    }

    public String getDefaultPrice() {
        if (mProduct.isFreeOfCharge()) {
            // Free products show the localized free-of-charge label, with the built-in text as
            // fallback, instead of a store price.
            return BKResources.getLocalizedString(R.string.label_free_of_charge, "무료");
        } else {
            return mProduct.getPriceForStore(mStore, getDefaultPoints());
        }
    }

    public float getDefaultRawPrice() {
        if (mProduct.isFreeOfCharge()) {
            return 0;
        } else {
            return mProduct.getRawPriceForStore(mStore, getDefaultPoints());
        }
    }

    public String getPrice() {
        if (mProduct.isFreeOfCharge()) {
            return BKResources.getLocalizedString(R.string.label_free_of_charge, "무료");
        } else {
            return mProduct.getPriceForStore(mStore, getPoints());
        }
    }

    public float getRawPrice() {
        if (mProduct.isFreeOfCharge()) {
            return 0;
        } else {
            return mProduct.getRawPriceForStore(mStore, getPoints());
        }
    }

}
