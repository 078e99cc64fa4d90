/*
 * Request for several products at once, sent with POST to "products" with the identifier list
 * passed to setValueForKey under the key "products".
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreProductListRequest extends StoreDataRequest {
    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreProductListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;

        // Stores the same list object that getIdentifiers returns, so later changes to it show up
        // in both.
        setValueForKey("products", identifiers);
    }

    public ArrayList<String> getIdentifiers() { return mIdentifiers; }
    public RunBlock getHandler() { return mHandler; }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        return "products";
    }
}
