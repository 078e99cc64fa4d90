/*
 * GET request to <user ID>/coupons for the user's coupons, optionally paged by an NSRange.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.basekit.NSRange;

public class JalsavoPaymentCouponsRequest extends JalsavoPaymentDataRequest {

    private NSRange mRange;

    public JalsavoPaymentCouponsRequest(NSRange range)
    {
        mRange = range;

        // location and length are sent only for a positive length, so a zero-length range asks
        // without paging values.
        if (range.length > 0) {
            this.setValueForKey("location", range.location);
            this.setValueForKey("length", range.length);
        }
    }

    @Override
    public String getPathForURL()
    {
        return String.format("%s/coupons", this.getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
