/*
 * POST request to coupons/exchanges that sends the coupon's code as coupon_code and keeps the
 * coupon for getCoupon.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreCoupon;

public class JalsavoPaymentCouponExchangeRequest extends JalsavoPaymentDataRequest {

    private StoreCoupon mCoupon;

    public JalsavoPaymentCouponExchangeRequest(StoreCoupon coupon)
    {
        mCoupon = coupon;

        // coupon must not be null, since getCode is called here.
        this.setValueForKey("coupon_code", coupon.getCode());
    }

    public StoreCoupon getCoupon()
    {
        return mCoupon;
    }

    /* Overrides */

    @Override
    public String getPathForURL() {
        return "coupons/exchanges";
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
