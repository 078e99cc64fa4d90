/*
 * Fetches a user's profile image with a GET. Its URL drops the API path and points at a static
 * asset path under the bare host.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.NSURL;

public class CloudProfileImageRequest extends CloudFileRequest {

	public CloudProfileImageRequest() {
        super();
    }



    @Override
    public String getBaseURL() {
		Uri baseURI = Uri.parse(super.getBaseURL());
		String baseURLString = NSURL.getAbsoluteString(baseURI);
		return baseURLString.replace(baseURI.getPath(), "");
	}

	@Override
    public String getPathForURL() {
		return String.format("assets/img/profile/%s", getUserID());
	}

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
