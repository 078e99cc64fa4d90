/*
 * PUT request to <user ID>/points that sends an amount against one points balance. The constructor
 * sets a points value: a one-element array holding points_id and points_info, and points_info
 * carries the negated amount.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentConsumeRequest extends JalsavoPaymentDataRequest {

    private StorePoints mPoints;
    private long mAmount;

    public JalsavoPaymentConsumeRequest(StorePoints points, long amount)
    {
        super();

        mPoints = points;
        mAmount = amount;

        HashMap<String,Object> pointsInfo = new HashMap<String,Object>();
        // Sent negated, so an amount of 30 goes out as -30.
        pointsInfo.put("amount", -amount);

        HashMap<String,Object> pointsDict = new HashMap<String,Object>();
        pointsDict.put("points_id", points.getIdentifier());
        pointsDict.put("points_info", pointsInfo);

        ArrayList<HashMap<String,Object>> pointsArray = NSArray.getArrayWithObjects(pointsDict);
        this.setValueForKey("points", pointsArray);
    }

    public StorePoints getPoints()
    {
        return mPoints;
    }

    public long getAmount()
    {
        return mAmount;
    }

     /* Overrides */

    @Override
    public String getPathForURL() {
        return String.format("%s/points", this.getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }
}
