/*
 * Models one purchased item with a fixed identifier and an optional title, product, purchase date
 * and expiry date. Equality and hashing use the identifier alone, so two instances with the same
 * identifier act as the same key in maps and in list lookups. The requests' isRelatedToItem
 * methods compare items the same way.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;

public class CloudItem {
    private String mIdentifier;
    private String mTitle;
    private String mProduct;
    private Date mPurchaseDate;
    private Date mExpiredDate;

    public CloudItem(String identifier) {
        mIdentifier = identifier;
    }

    // public

    public String getIdentifier() { return mIdentifier; }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public String getProduct() { return mProduct; }

    public void setPurchaseDate(Date purchaseDate) { mPurchaseDate = purchaseDate; }

    public Date getPurchaseDate() { return mPurchaseDate; }

    public void setExpiredDate(Date expiredDate) { mExpiredDate = expiredDate; }

    public Date getExpiredDate() { return mExpiredDate; }

    /**
     * With no expiry date the item counts as active. It is expired only when the date is strictly
     * before now, so an item whose expiry equals the current instant is still active.
     */
    public boolean expired() { // true=만료됨, false=활성화 됨
        boolean result = false;

        Date now = new Date();

        if (mExpiredDate != null && mExpiredDate.before(now))
            result = true;

        return result;
    }

    // overridden

    @Override
    public boolean equals(Object object) {
        // A CloudItem with the same identifier is equal. The fallback to Object.equals matches
        // only the same instance, which the first check already covers.
        if (object instanceof CloudItem) {
            CloudItem item = (CloudItem)object;
            if (item == this)
                return true;
            else if (item.getIdentifier().equals(mIdentifier))
                return true;
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // A null identifier hashes to 0, which keeps hashing consistent with identifier-based
        // equality.
        return mIdentifier == null ? 0 : mIdentifier.hashCode();
    }
}
