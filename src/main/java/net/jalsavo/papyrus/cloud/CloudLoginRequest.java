/*
 * Logs in with a POST to the fixed path "login", sending the channel plus every credential entry
 * as parameters. Unlike the other requests here, its path has no user id prefix.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudLoginRequest extends CloudDataRequest {
    private String mChannel;
    private HashMap<String,Object> mCredentials;

    public CloudLoginRequest(String channel, HashMap<String,Object> credentials) {
        super();
        mChannel = channel;
        mCredentials = credentials;

        setValueForKey("channel", mChannel);

        // Each credential key becomes its own parameter, set after the channel; the credentials
        // map must not be null.
        for (String key : mCredentials.keySet()) {
            setValueForKey(key, mCredentials.get(key));
        }
    }

    // public

    public String getChannel() { return mChannel; }
    public HashMap<String,Object> getCredentials() { return mCredentials; }

    // override

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        return "login";
    }
}
