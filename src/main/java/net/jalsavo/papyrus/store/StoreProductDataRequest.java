/*
 * Request for a single product, fetched with GET at "products/<identifier>".
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreProductDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreProductDataRequest(String identifier, RunBlock handler) {
        mIdentifier = identifier;
        mHandler = handler;

        // An identifier containing "p_" is uppercased in full, e.g. "a_p_1" becomes "A_P_1"; a
        // null identifier throws NullPointerException here.
        if (mIdentifier.contains("p_")) {
            mIdentifier = mIdentifier.toUpperCase();
        }
    }

    public String getIdentifier() { return mIdentifier; }
    public RunBlock getHandler() { return mHandler; }

    @Override
    public String getPathForURL() {
        return String.format("products/%s", mIdentifier);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
