/*
 * Describes a GET request for one ad's data, addressed by the ad identifier, and keeps a handler
 * for the caller to retrieve.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreAdDataRequest extends StoreDataRequest {

    private String mIdentifier;
    private RunBlock mHandler;

    public StoreAdDataRequest(String identifier, RunBlock handler) {
        mIdentifier = identifier;
        mHandler = handler;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getPathForURL() {
        // The identifier a7 gives the path ads/a7.
        return String.format("ads/%s", mIdentifier);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
