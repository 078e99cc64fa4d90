/*
 * Request to purchases that buys one product, optionally paid from a points balance, and it
 * inherits its HTTP method. product_id is always set, and points_id only when points is not null.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentPurchaseByPointsRequest extends JalsavoPaymentDataRequest {

    private JalsavoProduct mProduct;
    private StorePoints mPoints;

    public JalsavoPaymentPurchaseByPointsRequest(JalsavoProduct product, StorePoints points)
    {
        super();

        mProduct = product;
        mPoints = points;

        // product must not be null, since its identifier is read here.
        setValueForKey("product_id", product.getIdentifier());

        if (points != null) {
            setValueForKey("points_id", points.getIdentifier());
        }
    }

    public JalsavoProduct getProduct()
    {
        return mProduct;
    }

    public StorePoints getPoints()
    {
        return mPoints;
    }

    /* Overrides */

    @Override
    public String getPathForURL() {
        return "purchases";
    }
}
