/*
 * Posts a sign-up to register, with a channel and credentials that are flattened into top-level
 * parameters.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudRegisterRequest extends CloudDataRequest {

	private String mChannel;
	private HashMap<String, Object> mCredentials;



	public CloudRegisterRequest(String channel, HashMap<String, Object> credentials) {
		super();
		mChannel = channel;
		mCredentials = credentials;
		
		super.setValueForKey("channel", mChannel);
		// Credentials are put after the channel, so a credential key named channel replaces it.
		// The credentials map must be non-null.
		for (String key : mCredentials.keySet()) {
			Object value = mCredentials.get(key);
			super.setValueForKey(key, value);
		}
	}


	
	public String getChannel() {
		return mChannel;
	}

	public HashMap<String, Object> getCredentials() {
		return mCredentials;
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}

	@Override
	public String getPathForURL() {
		return "register";
	}

}
