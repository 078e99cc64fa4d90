/*
 * Describes one purchase. Receipt, type and store are fixed at construction, while source, the
 * purchase and expiry dates, price, otid, points name and the points flag are set afterwards. The
 * nested Bridge copies seven of these values onto a script object when it is constructed, so it
 * shows the purchase as it was at that moment. expired compares the expiry date with the current
 * time on each call.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.JSObjectUtils;

public class PurchaseInfo {


    private String mReceipt;
    private String mType;
    private String mStore;
    private String mSource;
    private String mOtid;

    private String mPointsName;

    private Date mPurchaseDate;
    private Date mExpiredDate;
    private float mPrice;
    private boolean mUsesPoints;

    public static class Bridge extends JSObject {
        public interface Export {
        }

        private PurchaseInfo mPurchaseInfo;

        public Bridge(BKScriptContext context, PurchaseInfo info) {
            super(context, Export.class);

            mPurchaseInfo = info;

            // Price, points name and the points flag are not exported; scripts see only these
            // seven keys, and their values are read once, here.
            JSObjectUtils.setValueForKey(context, this, "receipt", info.getReceipt());
            JSObjectUtils.setValueForKey(context, this, "type", info.getType());
            JSObjectUtils.setValueForKey(context, this, "store", info.getStore());
            JSObjectUtils.setValueForKey(context, this, "source", info.getSource());
            JSObjectUtils.setValueForKey(context, this, "purchaseDate", info.getPurchaseDate());
            JSObjectUtils.setValueForKey(context, this, "expiredDate", info.getExpiredDate());
            JSObjectUtils.setValueForKey(context, this, "otid", info.getOtid());
        }
    }

    public PurchaseInfo(String receipt, String type, String store, String source) {
        mReceipt = receipt;
        mType = type;
        mStore = store;
        mSource = source;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public String getType() {
        return mType;
    }

    public String getStore() {
        return mStore;
    }

    /**
     * Source is the only constructor argument that can be replaced later.
     */
    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    public void setPurchaseDate(Date purchaseDate) {
        mPurchaseDate = purchaseDate;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }


    public void setOtid(String otid) {
        mOtid = otid;
    }

    public String getOtid() {
        return mOtid;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPointsName(String pointsName) {
        mPointsName = pointsName;
    }

    public String getPointsName() {
        return mPointsName;
    }

    public void setUsesPoints(boolean usesPoints) {
        mUsesPoints = usesPoints;
    }

    public boolean usesPoints() {
        return mUsesPoints;
    }

    public boolean expired() {
        // A null expiry date means the purchase never expires; otherwise it counts as expired once
        // the date is strictly before now, so an expiry equal to the current instant has not yet
        // expired.
        Date now = new Date();
        return (mExpiredDate != null && mExpiredDate.before(now));
    }
}
