/*
 * Sends a user's name and email to the user's info path. The HTTP method is not overridden here,
 * so it is whatever the parent class returns.
 */
package net.jalsavo.papyrus.cloud;

public class CloudUserInfoRegisterRequest extends CloudDataRequest {

	private UserInfo mUserInfo;


	public CloudUserInfoRegisterRequest(UserInfo userInfo) {
		super();
		mUserInfo = userInfo;
		super.setValueForKey("name", mUserInfo.getName());
		super.setValueForKey("email", mUserInfo.getEmail());
	}



	public UserInfo getUserInfo() {
		return mUserInfo;
	}



	@Override
	public String getPathForURL() {
		return String.format("%s/info", getUserID());
	}

}
