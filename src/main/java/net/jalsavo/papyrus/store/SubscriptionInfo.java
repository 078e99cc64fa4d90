/*
 * Holds one subscription's identifier, dates, product and number. It answers whether the
 * subscription is still current and compares expiry dates, treating a null expiry as "no expiry".
 * The nested Bridge copies these values into a script-side object.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.JSObjectUtils;

public class SubscriptionInfo {
    private String mIdentifier;
    private Date mCreatedDate;
    private Date mExpiredDate;
    private String mProduct;
    private String mNumber;

    public SubscriptionInfo(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * A null expiry counts as never expiring; otherwise the expiry must be strictly later than the
     * current time, so an expiry equal to this very millisecond is already invalid.
     */
    public boolean isValid() {
        Date now = new Date();

        return mExpiredDate == null || mExpiredDate.after(now);
    }

    /**
     * Two nulls match. A stored null against a non-null date does not match, and a non-null expiry
     * compares by Date.equals, that is, by exact millisecond.
     */
    public boolean isEqualToExpiredDate(Date date) {
        if (mExpiredDate == null && date == null) return true;

        return mExpiredDate != null && mExpiredDate.equals(date);

    }

    /**
     * Exposes a SubscriptionInfo to a script context by writing its five values under "id",
     * "createdDate", "expiredDate", "product" and "number". The writes happen once in the
     * constructor, so later setter calls are not reflected.
     */
    public static class Bridge extends JSObject {
        public interface Export {
        }

        private SubscriptionInfo mSubscriptionInfo;

        public Bridge(BKScriptContext context, SubscriptionInfo subscriptionInfo) {
            super(context, Export.class);

            mSubscriptionInfo = subscriptionInfo;

            JSObjectUtils.setValueForKey(context, this, "id", mSubscriptionInfo.getIdentifier());
            JSObjectUtils.setValueForKey(context, this, "createdDate", mSubscriptionInfo.getCreatedDate());
            JSObjectUtils.setValueForKey(context, this, "expiredDate", mSubscriptionInfo.getExpiredDate());
            JSObjectUtils.setValueForKey(context, this, "product", mSubscriptionInfo.getProduct());
            JSObjectUtils.setValueForKey(context, this, "number", mSubscriptionInfo.getNumber());
        }
    }
}
