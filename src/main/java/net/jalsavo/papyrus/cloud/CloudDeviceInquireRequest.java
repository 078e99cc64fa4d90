/*
 * Sends a GET for the state of one device at "<user id>/devices/<device id>". It keeps the
 * CloudDevice it was built with, which can be read back through getDevice.
 */
package net.jalsavo.papyrus.cloud;

public class CloudDeviceInquireRequest extends CloudDataRequest {
    private CloudDevice mDevice;

    public CloudDeviceInquireRequest(CloudDevice device) {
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
        return "GET";
    }
}
