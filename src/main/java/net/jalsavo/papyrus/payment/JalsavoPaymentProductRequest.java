/*
 * Request to products that carries the product identifiers as the products value. It inherits its
 * HTTP method rather than overriding it.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

public class JalsavoPaymentProductRequest extends JalsavoPaymentDataRequest {

    private ArrayList<String> mIdentifiers;

    public JalsavoPaymentProductRequest(ArrayList<String> identifiers)
    {
        super();

        mIdentifiers = identifiers;

        this.setValueForKey("products", identifiers);
    }

    public ArrayList<String> getIdentifiers()
    {
        return mIdentifiers;
    }

    /* Overrides */

    @Override
    public String getPathForURL() {
        return "products";
    }
}
