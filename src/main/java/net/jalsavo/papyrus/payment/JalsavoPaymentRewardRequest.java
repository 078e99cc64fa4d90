/*
 * Request to the "purchases" path that sends the ad's identifier and product as ad_id and
 * product_id; a null ad sets neither parameter. getAd returns the ad to the caller later.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreAd;

public class JalsavoPaymentRewardRequest extends JalsavoPaymentDataRequest {

    private StoreAd mAd;

    public JalsavoPaymentRewardRequest(StoreAd ad) {
        super();
        mAd = ad;
        if (mAd != null) {
            setValueForKey("ad_id", mAd.getIdentifier());
            setValueForKey("product_id", mAd.getProduct());
        }
    }

    public StoreAd getAd() {
        return mAd;
    }

    @Override
    public String getPathForURL() {
        return "purchases";
    }
}
