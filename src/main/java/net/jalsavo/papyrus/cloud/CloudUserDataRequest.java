/*
 * Reads the user data stored under one identifier with a GET on the user's data path; it adds no
 * parameters of its own.
 */
package net.jalsavo.papyrus.cloud;

public class CloudUserDataRequest extends CloudDataRequest {

	private String mIdentifier;
	
	
	
	public CloudUserDataRequest(String identifier) {
		super();
		mIdentifier = identifier;
	}
	
	
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	
	
	@Override
	public String getPathForURL() {
		return String.format("%s/data/%s", getUserID(), mIdentifier);
	}
	
	@Override
	public String getHttpMethod() {
		return "GET";
	}

}
