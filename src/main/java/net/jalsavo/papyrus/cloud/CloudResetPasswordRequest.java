/*
 * Posts the given email and a fixed channel to password/reset. Both parameters are set at
 * construction, so they go out in the JSON body.
 */
package net.jalsavo.papyrus.cloud;

public class CloudResetPasswordRequest extends CloudDataRequest {

	private String mEmail;


	public CloudResetPasswordRequest(String email) {
		super();
		mEmail = email;
		super.setValueForKey("channel", getChannel());
		super.setValueForKey("email", mEmail);
	}



	public String getEmail() {
		return mEmail;
	}

	public String getChannel() {
		return "jalsavo";		// hard-coded;
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}

	@Override
	public String getPathForURL() {
		return "password/reset";
	}
}
