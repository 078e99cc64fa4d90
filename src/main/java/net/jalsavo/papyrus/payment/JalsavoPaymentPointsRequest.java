/*
 * GET request for all of the user's points balances, or for one balance when an identifier is set.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentPointsRequest extends JalsavoPaymentDataRequest {

    private String mIdentifier;

    public JalsavoPaymentPointsRequest()
    {
        super();

        mIdentifier = null;
    }

    public void setIdentifier(String identifier)
    {
        mIdentifier = identifier;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    /* Overrides */

    @Override
    public String getPathForURL() {
        // The identifier is null unless setIdentifier was called; id p1 gives <user ID>/points/p1,
        // and null gives <user ID>/points.
        if (mIdentifier != null) {
            return String.format("%s/points/%s", this.getUserID(), mIdentifier);
        } else {
            return String.format("%s/points", this.getUserID());
        }
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
