/*
 * Product backed by a server data dictionary: its identifier comes from product_id, and type,
 * title and description are read from the dictionary on each call. The dictionary lists several
 * payments. Each points method chooses the payment whose points_id matches the given identifier,
 * or the first payment when none matches, and reads its price, payment type or points name.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;

public class JalsavoProduct extends PaymentProduct {

    protected HashMap<String, Object> mDataDict;

    public JalsavoProduct(HashMap<String, Object> dataDict) {
        super(NSDictionary.getStringForKey(dataDict, "product_id"));
        mDataDict = dataDict;
    }

    @Override
    public String getType() {
        return NSDictionary.getStringForKey(mDataDict, "type");
    }

    @Override
    public String getTitle() {
        return NSDictionary.getStringForKey(mDataDict, "title");
    }

    @Override
    public String getDescription() {
        return NSDictionary.getStringForKey(mDataDict, "description");
    }

    /**
     * Formats the chosen payment's price with digit grouping and no decimals, treating a missing
     * price as 0; for example, 12500 gives "12,500". A "points" payment appends its points_name,
     * and any other payment type appends "원".
     */
    @Override
    public String getPriceForPoints(String identifier) {
        HashMap<String, Object> payment = getPaymentForPoints(identifier);
        Number price = NSDictionary.getNumberForKey(payment, "price");
        if (price == null) {
            price = 0;
        }
        String payment_type = NSDictionary.getStringForKey(payment, "payment_type");
        if (payment_type.equals("points")) {
            String pointsName = NSDictionary.getStringForKey(payment, "points_name");
            return String.format("%,.0f%s", price.floatValue(), pointsName);
        } else {
            return String.format("%,.0f원", price.floatValue());
        }
    }

    /**
     * Numeric price of the chosen payment, or 0 when it has no price.
     */
    @Override
    public float getRawPriceForPoints(String identifier) {
        HashMap<String, Object> payment = getPaymentForPoints(identifier);
        Number price = NSDictionary.getNumberForKey(payment, "price");
        if (price != null) {
            return price.floatValue();
        }
        return 0.0f;
    }

    public String getPaymentTypeForPoints(String identifier) {
        HashMap<String, Object> payment = getPaymentForPoints(identifier);
        return NSDictionary.getStringForKey(payment, "payment_type");
    }

    public String getPointsNameForPoints(String identifier) {
        HashMap<String, Object> payment = getPaymentForPoints(identifier);
        return NSDictionary.getStringForKey(payment, "points_name");
    }

    /**
     * A null identifier goes straight to the first payment. For example, with payments whose
     * points_id values are "a" and "b", "b" picks the second payment and "c" falls back to the
     * first.
     */
    private HashMap<String, Object> getPaymentForPoints(String identifier) {
        HashMap<String, Object> payment = null;

        ArrayList payments = NSDictionary.getArrayForKey(mDataDict, "payments");

        if (identifier != null) {
            for (HashMap<String, Object> p : (ArrayList<HashMap<String, Object>>) payments) {
                if (identifier.equals(NSDictionary.getStringForKey(p, "points_id"))) {
                    payment = p;
                    break;
                }
            }
        }

        if (payment == null) {
            payment = NSArray.getDictionaryAtIndex(payments, 0);
        }

        return payment;
    }
}
