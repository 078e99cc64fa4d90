/*
 * Records an amount of points for an identifier; the identifier is fixed at construction, and the
 * amount is 0 until its setter is called.
 */
package net.jalsavo.papyrus.store;

public class PointsUsage {

    private String mIdentifier;
    private long mAmount;

    public PointsUsage(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setAmount(long amount) {
        mAmount = amount;
    }

    public long getAmount() {
        return mAmount;
    }
}
