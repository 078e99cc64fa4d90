/*
 * Invoice for a single product purchase that pairs the product identifier with its PurchaseInfo,
 * as generateInvoice in OneStorePaymentAgent builds it.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.PurchaseInfo;

public class ProductInvoice extends PaymentInvoice {
    private PurchaseInfo mPurchaseInfo;

    public ProductInvoice(String productId, PurchaseInfo purchaseInfo) {
        super(productId);

        mPurchaseInfo = purchaseInfo;
    }

    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }
}
