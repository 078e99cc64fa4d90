/*
 * Invoice for a points product; it carries the amount, the PointsInfo, and a map from SKU to
 * PurchaseInfo that callers fill in one SKU at a time.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;

public class PointsInvoice extends PaymentInvoice {
    private long mAmount;
    private PointsInfo mPointsInfo;
    protected HashMap<String, PurchaseInfo> mPurchaseList;

    public PointsInvoice(String productId, long amount, PointsInfo pointsInfo) {
        super(productId);

        mAmount = amount;
        mPointsInfo = pointsInfo;
        mPurchaseList = new HashMap<String, PurchaseInfo>();
    }

    public long getAmount() {
        return mAmount;
    }

    public PointsInfo getPointsInfo() {
        return mPointsInfo;
    }

    /**
     * The map is keyed by sku, so a second PurchaseInfo for the same sku replaces the first.
     */
    public void setPurchaseInfo(PurchaseInfo purchaseInfo, String sku) {
        mPurchaseList.put(sku, purchaseInfo);
    }

    /**
     * Returns the map itself, so changes made by callers affect this invoice.
     */
    public HashMap<String, PurchaseInfo> getPurchaseList() {
        return mPurchaseList;
    }
}
