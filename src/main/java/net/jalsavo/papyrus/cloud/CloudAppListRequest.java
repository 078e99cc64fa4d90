/*
 * Fetches the user's app list with a GET on "<user id>/apps"; the inherited buildData parses the
 * JSON reply.
 */
package net.jalsavo.papyrus.cloud;

public class CloudAppListRequest extends CloudDataRequest {
    public CloudAppListRequest() {
        super();
    }

    // override

    @Override
    public String getPathForURL() {
        return String.format("%s/apps", getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
