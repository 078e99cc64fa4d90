/*
 * Describes a GET request for the data of one series, named by its identifier, with the result
 * handler held for whoever sends the request.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreSeriesDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreSeriesDataRequest(String identifier, RunBlock handler) {
        mIdentifier = identifier;
        mHandler = handler;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    /* StoreDataRequest */

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        // String.format inserts the identifier as it is, so "abc" gives the path "series/abc".
        return String.format("series/%s", mIdentifier);
    }

}
