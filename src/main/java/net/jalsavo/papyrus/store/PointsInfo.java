/*
 * Holds one points balance: an identifier fixed at construction, plus activation state, the total
 * granted, the amount used, a product and a refill date, each set through a plain setter. The
 * nested Bridge publishes the identifier and the remaining balance as script properties, copied
 * once when it is built.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.JSObjectUtils;

public class PointsInfo {

    private String mIdentifier;

    private boolean mActivated;

    private long mTotalAmount;
    private long mAmountUsed;

    private String mProduct;

    private Date mRefillDate;

    public static class Bridge extends JSObject {
        public interface Export {
        }

        private PointsInfo mPointsInfo;

        public Bridge(BKScriptContext context, PointsInfo info) {
            super(context, Export.class);

            mPointsInfo = info;

            JSObjectUtils.setValueForKey(context, this, "id", info.getIdentifier());
            // totalAmount here is the remaining balance from getTotalAmount, not the raw total,
            // and setter calls made after the bridge is built do not change these values.
            JSObjectUtils.setValueForKey(context, this, "totalAmount", info.getTotalAmount());
        }
    }

    public PointsInfo(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public void setTotalAmount(long totalAmount) {
        mTotalAmount = totalAmount;
    }

    public long getTotalAmount() {
        // Returns the total minus the amount used, floored at zero: a total of 100 with 30 used
        // gives 70, while 120 used gives 0 instead of -20.
        return (mTotalAmount > mAmountUsed) ? (mTotalAmount - mAmountUsed) : 0;
    }

    public void setAmountUsed(long amountUsed) {
        mAmountUsed = amountUsed;
    }

    public long getAmountUsed() {
        return mAmountUsed;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setRefillDate(Date refillDate) {
        mRefillDate = refillDate;
    }

    public Date getRefillDate() {
        return mRefillDate;
    }
}
