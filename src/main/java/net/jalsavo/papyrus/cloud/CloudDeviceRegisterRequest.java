/*
 * Registers a device with a PUT to "<user id>/devices/<device id>" and sends device_name. The same
 * path is used for inquiry with GET and for removal with DELETE.
 */
package net.jalsavo.papyrus.cloud;

public class CloudDeviceRegisterRequest extends CloudDataRequest {
    private CloudDevice mDevice;

    public CloudDeviceRegisterRequest(CloudDevice device) {
        super();
        mDevice = device;
        // The name is read once here, so it falls back to the local device name when none is set,
        // and a later rename does not change this request.
        setValueForKey("device_name", device.getName());
    }

    // public

    public CloudDevice getDevice() { return mDevice; }

    // override

    @Override
    public String getPathForURL() {
        return String.format("%s/devices/%s", getUserID(), mDevice.getIdentifier());
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }
}
