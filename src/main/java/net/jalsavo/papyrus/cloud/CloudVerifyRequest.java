/*
 * Describes a POST request to the "verify/user" path. The constructor copies the channel and every
 * credential entry into the request's key/value data, and it also keeps both so the getters can
 * return them.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudVerifyRequest extends CloudDataRequest {

    private String mChannel;
    private HashMap<String, Object> mCredentials;

    /**
     * The credentials map must not be null, because its keys are iterated right away.
     */
    public CloudVerifyRequest(String channel, HashMap<String, Object> credentials) {
        super();
        mChannel = channel;
        mCredentials = credentials;
        setValueForKey("channel", channel);
        // Credentials are copied after "channel", so a credential whose key is "channel" replaces
        // the channel value in the request data.
        for (String key : mCredentials.keySet()) {
            Object value = mCredentials.get(key);
            setValueForKey(key, value);
        }
    }

    public String getChannel() {
        return mChannel;
    }

    public HashMap<String, Object> getCredentials() {
        return mCredentials;
    }

    // override
    public String getPathForURL() {
        return "verify/user";
    }

    // override
    public String getHttpMethod() {
        return "POST";
    }
}
