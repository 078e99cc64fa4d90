/*
 * Base product keyed by a store identifier. Most properties are taken from an owning StoreProduct,
 * which must first be attached with setOwner. Description and price return null and renewable
 * returns false here, for subclasses to override.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreProduct;

public class PaymentProduct {
    private String mIdentifier;
    private StoreProduct mOwner;

    private static PaymentProduct sInvalidProduct;

    /**
     * Lazily creates one shared placeholder product with the identifier __INVALID__ and returns
     * that same instance on later calls.
     */
    public static PaymentProduct getInvalidProduct() {
        if (sInvalidProduct == null) {
            sInvalidProduct = new PaymentProduct("__INVALID__");
        }
        return sInvalidProduct;
    }

    public PaymentProduct(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * getType, getTitle, isFreeOfCharge, consumable and promptsPurchase all read the owner, so
     * they throw NullPointerException while no owner is set.
     */
    public String getType() {
        return mOwner.getType();
    }

    public String getTitle() {
        return mOwner.getTitle();
    }

    public String getDescription() {
        // override it
        return null;
    }

    public String getPriceForPoints(String points) {
        // override it
        return null;
    }

    public float getRawPriceForPoints(String points) {
        // override it
        return 0;
    }

    public void setOwner(StoreProduct storeProduct) {
        mOwner = storeProduct;
    }

    public StoreProduct getOwner() {
        return mOwner;
    }

    public boolean isFreeOfCharge() {
        return mOwner.isFreeOfCharge();
    }

    public boolean consumable() {
        return mOwner.consumable();
    }

    public boolean renewable() {
        // override it
        return false;
    }

    public boolean promptsPurchase() {
        return mOwner.promptsPurchase();
    }
}
