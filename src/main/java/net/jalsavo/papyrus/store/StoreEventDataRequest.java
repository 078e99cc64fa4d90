/*
 * Requests one event's data with a GET to events/<identifier>, keeping a handler that getHandler
 * returns.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreEventDataRequest extends StoreDataRequest {

    private String mIdentifier;
    private RunBlock mHandler;

    public StoreEventDataRequest(String identifier, RunBlock handler) {
        super();

        mIdentifier = identifier;
        mHandler = handler;
    }


    public String getIdentifier() {
        return mIdentifier;
    }


    public RunBlock getHandler() {
        return mHandler;
    }


    //
    // StoreRequest overrides
    //


    public String getPathForURL() {
        return String.format("events/%s", mIdentifier);
    }


    public String getHttpMethod() {
        return "GET";
    }

}
