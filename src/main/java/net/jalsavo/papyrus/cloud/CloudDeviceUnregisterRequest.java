/*
 * Removes a device with a DELETE on "<user id>/devices/<device id>", the path that registration
 * uses with PUT, and sends no parameters.
 */
package net.jalsavo.papyrus.cloud;

public class CloudDeviceUnregisterRequest extends CloudDataRequest {
    private CloudDevice mDevice;

    public CloudDeviceUnregisterRequest(CloudDevice device) {
        super();
        mDevice = device;
    }

    // public

    public CloudDevice getDevice() {
        return mDevice;
    }

    // override

    @Override
    public String getPathForURL() {
        return String.format("%s/devices/%s", getUserID(), mDevice.getIdentifier());
    }

    @Override
    public String getHttpMethod() {
        return "DELETE";
    }
}
