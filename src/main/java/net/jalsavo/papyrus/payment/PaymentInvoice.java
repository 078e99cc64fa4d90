/*
 * Base invoice that holds only the identifier of the product it was issued for; ProductInvoice and
 * PointsInvoice extend it.
 */
package net.jalsavo.papyrus.payment;

public class PaymentInvoice {
    private String mIdentifier;

    public PaymentInvoice(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
