/*
 * Request to multi_purchases that buys several products in one call, optionally paid from a points
 * balance. The constructor turns the products into a list of identifiers for the products value,
 * and adds points_id only when points is given.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentPurchasesRequest extends JalsavoPaymentDataRequest {

    private ArrayList<JalsavoProduct> mProducts;
    private StorePoints mPoints;

    public JalsavoPaymentPurchasesRequest(ArrayList<PaymentProduct> products, StorePoints points)
    {
        super();

        // Unchecked cast: every element must be a JalsavoProduct, or iterating in
        // getProductIdentifiers throws ClassCastException.
        mProducts = (ArrayList<JalsavoProduct>)(Object)products;
        mPoints = points;

        this.setValueForKey("products", this.getProductIdentifiers());

        if (points != null) {
            this.setValueForKey("points_id", points.getIdentifier());
        }
    }

    /**
     * Builds a new list on each call, with one identifier per product in the same order; products
     * with identifiers a and b give [a, b].
     */
    public ArrayList<String> getProductIdentifiers()
    {
        ArrayList<String> identifiers = new ArrayList<String>();
        for (JalsavoProduct p : mProducts) {
            identifiers.add(p.getIdentifier());
        }
        return identifiers;
    }

    public ArrayList<JalsavoProduct> getProducts()
    {
        return mProducts;
    }

    public StorePoints getPoints()
    {
        return mPoints;
    }

    /* Overrides */

    @Override
    public String getPathForURL() {
        return "multi_purchases";
    }
}
