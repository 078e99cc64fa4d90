/*
 * POST request whose path, <user ID>/coupons/<code>, carries the coupon code; it sets no request
 * values.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreCoupon;

public class JalsavoPaymentCouponRegisterRequest extends JalsavoPaymentDataRequest {

    private StoreCoupon mCoupon;

    public JalsavoPaymentCouponRegisterRequest(StoreCoupon coupon)
    {
        mCoupon = coupon;
    }

    public StoreCoupon getCoupon()
    {
        return mCoupon;
    }

    /* Overrides */

    @Override
    public String getPathForURL()
    {
        // The code is read when the path is built, not at construction.
        return String.format("%s/coupons/%s", this.getUserID(), mCoupon.getCode());
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
