/*
 * Describes a POST request for several series at once. The identifiers go in as the request's
 * "series" value rather than in the path, and the handler is kept for the sender.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreSeriesListRequest extends StoreDataRequest {
    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreSeriesListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;

        // The identifier list is handed to the inherited value store under "series", so the URL
        // path stays the fixed "series" whatever the list holds.
        setValueForKey("series", identifiers);
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    /* StoreDataRequest */

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        return "series";
    }
}
