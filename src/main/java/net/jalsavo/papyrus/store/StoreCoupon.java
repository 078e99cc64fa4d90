/*
 * Holds one coupon code string, set once at construction.
 */
package net.jalsavo.papyrus.store;

public class StoreCoupon {

    private String mCode;

    public StoreCoupon(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
