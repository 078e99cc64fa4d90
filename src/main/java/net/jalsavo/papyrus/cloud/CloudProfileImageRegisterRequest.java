/*
 * Uploads a profile picture as the file part of a multipart body, sent to the user's profile path.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.papyrus.basekit.UIImage;

public class CloudProfileImageRegisterRequest extends CloudMultipartRequest {

	private UIImage mProfileImage;



	public CloudProfileImageRegisterRequest(UIImage profileImage) {
		super();
		mProfileImage = profileImage;

		// Encoded as JPEG at full quality; a null result leaves the request with no file part.
		mBinaryData = UIImage.getImageJPEGRepresentation(mProfileImage, 1.0f);
	}



	public UIImage getProfileImage() {
		return mProfileImage;
	}



	@Override
	public String getPathForURL() {
		return String.format("%s/profile", getUserID());
	}

}
