/*
 * Posts a device token, passing it under the key "token". The action only chooses the path, so
 * action "register" posts to tokens/register.
 */
package net.jalsavo.papyrus.store;

public class StoreDeviceTokenRequest extends StoreDataRequest {

    private String mDeviceToken;
    private String mAction;

    public StoreDeviceTokenRequest(String deviceToken, String action) {
        super();

        mDeviceToken = deviceToken;
        mAction = action;

        setValueForKey("token", mDeviceToken);
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public String getAction() {
        return mAction;
    }

    //
    // StoreRequest overrides
    //


    public String getPathForURL() {
        return String.format("tokens/%s", mAction);
    }


    public String getHttpMethod() {
        return "POST";
    }

}
