/*
 * Holds a signed-in account. Channel, user ID and session key are fixed at construction, while
 * profile fields, status strings, expiry and linked data are filled in later through setters.
 * Requests use the user ID in their paths and send the session key as the Session-Key header.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;
import java.util.HashMap;

public class CloudSession {

	private String mChannel;
	private String mUserID;
	private String mSessionKey;
	private String mName;
	private String mEmail;
	private String mDeviceStatus;
	private String mEmailStatus;
	private String mExternalID;
	/**
	 * Null means no known expiry, and isExpired then reports false.
	 */
	private Date mExpiredDate;
	/**
	 * False until setActivated is called.
	 */
	private boolean mActivated;
	/**
	 * Stored by reference, so changes the caller makes to the map after setting it are visible
	 * here.
	 */
	private HashMap<String, Object> mChannelData;
	private HashMap<String, Object> mLinkedIDs;



	public CloudSession(String channel, String userID, String sessionKey) {
		super();
		mChannel = channel;
		mUserID = userID;
		mSessionKey = sessionKey;
	}



	public String getChannel() {
		return mChannel;
	}

	public String getUserID() {
		return mUserID;
	}

	public String getSessionKey() {
		return mSessionKey;
	}
	
	
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	
	
	public void setEmail(String email) {
		mEmail = email;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	
	
	public void setExpiredDate(Date expiredDate) {
		mExpiredDate = expiredDate;
	}

	public Date getExpiredDate() {
		return mExpiredDate;
	}
	
	
	
	public void setActivated(boolean activated) {
		mActivated = activated;
	}
	
	public boolean isActivated() {
		return mActivated;
	}
	
	
	
	public void setDeviceStatus(String deviceStatus) {
		mDeviceStatus = deviceStatus;
	}
	
	public String getDeviceStatus() {
		return mDeviceStatus;
	}
	
	
	
	public void setEmailStatus(String emailStatus) {
		mEmailStatus = emailStatus;
	}
	
	public String getEmailStatus() {
		return mEmailStatus;
	}
	
	
	
	public void setExternalID(String externalID) {
		mExternalID = externalID;
	}
	
	public String getExternalID() {
		return mExternalID;
	}
	
	
	
	public void setChannelData(HashMap<String, Object> channelData) {
		mChannelData = channelData;
	}
	
	public HashMap<String, Object> getChannelData() {
		return mChannelData;
	}
	
	
	
	public void setLinkedIDs(HashMap<String, Object> linkedIDs) {
		mLinkedIDs = linkedIDs;
	}
	
	public HashMap<String, Object> getLinkedIDs() {
		return mLinkedIDs;
	}
	
	
	
	/**
	 * True only when an expiry is set and lies strictly before now; an expiry equal to the current
	 * moment is not yet expired.
	 */
	public boolean isExpired() {
		Date currentDate = new Date();
		if (mExpiredDate != null && mExpiredDate.before(currentDate)) 
			return true;
		else
			return false;
	}

}
