/*
 * Request to purchases, the same path as JalsavoPaymentPurchaseByPointsRequest, that sends a
 * product identifier along with the store and receipt of a purchase. purchase_info is a map of
 * those two values and is left out when purchaseInfo is null. The HTTP method is inherited.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.papyrus.store.PurchaseInfo;

public class JalsavoPaymentPurchaseInfoExchangeRequest extends JalsavoPaymentDataRequest {

    private String mIdentifier;
    private PurchaseInfo mPurchaseInfo;

    public JalsavoPaymentPurchaseInfoExchangeRequest(String identifier, PurchaseInfo purchaseInfo)
    {
        super();

        mIdentifier = identifier;
        mPurchaseInfo = purchaseInfo;

        // identifier is sent as product_id as passed, with no check.
        setValueForKey("product_id", identifier);

        if (purchaseInfo != null) {
            HashMap<String,Object> pi = new HashMap<String,Object>();
            pi.put("store", purchaseInfo.getStore());
            pi.put("receipt", purchaseInfo.getReceipt());

            setValueForKey("purchase_info", pi);
        }
    }

    public PurchaseInfo getPurchaseInfo()
    {
        return mPurchaseInfo;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    /* Overrides */

    @Override
    public String getPathForURL() {
        return "purchases";
    }
}
