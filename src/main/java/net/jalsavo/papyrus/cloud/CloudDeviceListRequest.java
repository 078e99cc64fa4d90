/*
 * Fetches the user's device list with a GET on "<user id>/devices" and sends device_list_version
 * as its only parameter.
 */
package net.jalsavo.papyrus.cloud;

public class CloudDeviceListRequest extends CloudDataRequest {
    public CloudDeviceListRequest(int deviceListVersion) {
        super();
        setValueForKey("device_list_version", deviceListVersion);
    }

    // override

    @Override
    public String getPathForURL() {
        return String.format("%s/devices", getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
