/*
 * Presents a OneStore SDK product record as a PaymentProduct: title and description both return
 * its name, and the price ignores points, formatted with thousands separators plus the won sign.
 */
package net.jalsavo.papyrus.payment;

import com.skplanet.dodo.pdu.Response;

import java.text.DecimalFormat;

public class OneStoreProduct extends PaymentProduct {
    private Response.Product mInternal;

    public OneStoreProduct(String identifier, Response.Product product) {
        super(identifier);
        mInternal = product;
    }

    public String getTitle() {
        return mInternal.name;
    }

    public String getDescription() {
        return mInternal.name;
    }

    public String getPriceForPoints(String points) {
        return String.format("%s%s", new DecimalFormat("#,##0").format(mInternal.price), "원");
    }
}
