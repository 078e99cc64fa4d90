/*
 * Builds a POST request to the apps path that carries a list of app identifiers, and keeps a
 * handler for the caller to retrieve.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreAppListRequest extends StoreDataRequest {

    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreAppListRequest(ArrayList<String> identifiers, RunBlock handler) {
        super();

        mIdentifiers = identifiers;
        mHandler = handler;

        // The identifiers are set as the value of the apps key, and getIdentifiers returns the
        // same argument.
        setValueForKey("apps", identifiers);
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        return "apps";
    }
}
