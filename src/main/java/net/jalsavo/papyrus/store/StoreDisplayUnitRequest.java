/*
 * Describes a GET for one catalog entry at catalogs/<catalog name>.<store>/<identifier>, and
 * copies the catalog's app ID into the inherited mFakeAppID.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreDisplayUnitRequest extends StoreDataRequest {

    private String mIdentifier;
    private StoreCatalog mCatalog;
    private String mStore;
    private RunBlock mHandler;


    public StoreDisplayUnitRequest(String identifier, StoreCatalog catalog, String store, RunBlock handler) {
        super();

        mIdentifier = identifier;
        mCatalog = catalog;
        mStore = store;
        // catalog must be non-null because it is dereferenced here.
        mFakeAppID = catalog.getAppID();
        mHandler = handler;

        // An identifier containing "p_" anywhere is upper-cased as a whole, so "p_gold" becomes
        // "P_GOLD", and both getIdentifier and the path see that form.
        if (mIdentifier.contains("p_")) {
            mIdentifier = mIdentifier.toUpperCase();
        }
    }


    public String getIdentifier() {
        return mIdentifier;
    }


    public StoreCatalog getCatalog() {
        return mCatalog;
    }


    public String getStore() {
        return mStore;
    }


    public RunBlock getHandler() {
        return mHandler;
    }


    //
    // StoreRequest overrides
    //


    public String getPathForURL() {
        return String.format("catalogs/%s.%s/%s", mCatalog.getName(), mStore, mIdentifier);
    }


    public String getHttpMethod() {
        return "GET";
    }

}
