/*
 * GET request for all of the user's memberships, or for one membership when an identifier is set.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentMembershipsRequest extends JalsavoPaymentDataRequest {

    private String mIdentifier;

    public JalsavoPaymentMembershipsRequest()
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
        // The identifier is null unless setIdentifier was called, and it must be set before the
        // path is built; id m1 gives <user ID>/memberships/m1.
        if (mIdentifier != null) {
            return String.format("%s/memberships/%s", this.getUserID(), mIdentifier);
        } else {
            return String.format("%s/memberships", this.getUserID());
        }
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
