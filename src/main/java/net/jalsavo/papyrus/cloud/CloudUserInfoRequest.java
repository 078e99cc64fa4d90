/*
 * Gets the user's info with a GET.
 */
package net.jalsavo.papyrus.cloud;

public class CloudUserInfoRequest extends CloudDataRequest {

	public CloudUserInfoRequest() {
		super();
	}



	@Override
	public String getPathForURL() {
		// Reads the session directly, with no anonymous fallback, so a session must be set first.
		return String.format("%s/info", getSession().getUserID());
	}

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
