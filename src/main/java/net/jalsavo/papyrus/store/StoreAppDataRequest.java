/*
 * Describes a GET request for one app's data, addressed by the app identifier, and keeps a handler
 * for the caller to retrieve.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreAppDataRequest extends StoreDataRequest {

    private String mIdentifier;
    private RunBlock mHandler;

    public StoreAppDataRequest(String identifier, RunBlock handler) {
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
        // The identifier a7 gives the path apps/a7.
        return String.format("apps/%s", mIdentifier);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
