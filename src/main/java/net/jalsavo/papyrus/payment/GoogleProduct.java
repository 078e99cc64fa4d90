/*
 * Presents Google billing product details through the PaymentProduct interface, reading the title,
 * description, price and type straight from the wrapped SkuDetails.
 */
package net.jalsavo.papyrus.payment;

import com.android.vending.billing.SkuDetails;

public class GoogleProduct extends PaymentProduct {

    private SkuDetails mInternal;

    public GoogleProduct(String identifier, SkuDetails details) {
        super(identifier);
        mInternal = details;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public String getTitle() {
        return mInternal.getTitle();
    }

    @Override
    public String getDescription() {
        return mInternal.getDescription();
    }

    @Override
    public String getPriceForPoints(String storePoints) {
        // The storePoints argument is ignored, so the same price string comes back for any value.
        return mInternal.getPrice();
    }

    @Override
    public boolean renewable() {
        // Only the item type "subs" counts as renewable; every other type gives false.
        if (mInternal.getType().equals("subs")) {
            return true;
        } else {
            return false;
        }
    }

}
