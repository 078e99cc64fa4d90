/*
 * Submits a user inquiry with a PUT to "<user id>/cs/new". The constructor copies the email,
 * telephone, message and an optional otid from the UserInquiry into request parameters.
 */
package net.jalsavo.papyrus.cloud;

public class CloudInquiryRegisterRequest extends CloudDataRequest {
    private UserInquiry mInquiry;

    public CloudInquiryRegisterRequest(UserInquiry inquiry) {
        super();

        mInquiry = inquiry;

        setValueForKey("email", mInquiry.getEmail());
        setValueForKey("tel", mInquiry.getTel());
        setValueForKey("requests", mInquiry.getMessage());

        // The otid key is left out entirely when it is null, whereas email, tel and requests are
        // passed to setValueForKey whatever their value.
        if (mInquiry.getOtid() != null)
            setValueForKey("otid", mInquiry.getOtid());
    }

    // public

    public UserInquiry getInquiry() { return mInquiry; }

    // override

    @Override
    public String getPathForURL() {
        return String.format("%s/cs/new", getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }
}
