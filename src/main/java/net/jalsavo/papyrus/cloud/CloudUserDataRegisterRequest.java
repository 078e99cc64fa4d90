/*
 * Stores a user data map under an identifier with a PUT to the user's data path for that
 * identifier.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudUserDataRegisterRequest extends CloudDataRequest {

	private String mIdentifier;
	private HashMap<String, Object> mUserData;
	
	
	
	public CloudUserDataRegisterRequest(String identifier, HashMap<String, Object> userData) {
		super();
		mIdentifier = identifier;
		mUserData = userData;
		
		// A null map sends no data key at all, rather than a null value.
		if (mUserData != null) 
			super.setValueForKey("data", mUserData);
	}
	
	
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	
	
	public HashMap<String, Object> getUserData() {
		return mUserData;
	}
	
	
	
	@Override
	public String getPathForURL() {
		return String.format("%s/data/%s", getUserID(), mIdentifier);
	}
	
	@Override
	public String getHttpMethod() {
		return "PUT";
	}

}
