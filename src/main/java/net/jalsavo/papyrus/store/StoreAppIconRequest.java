/*
 * Describes a GET request for an app's icon at apps/ followed by the identifier and /icon, and
 * keeps the catalog it was made for.
 */
package net.jalsavo.papyrus.store;

public class StoreAppIconRequest extends StoreFileRequest {

    private String mIdentifier;
    private StoreCatalog mCatalog;

    public StoreAppIconRequest(String identifier, StoreCatalog catalog) {
        mIdentifier = identifier;
        mCatalog = catalog;
    }

    /**
     * The empty body discards any filename passed in, so this request never stores one of its own.
     */
    @Override
    public void setFilename(String filename) {
        // do nothing
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    @Override
    public String getPathForURL() {
        return String.format("apps/%s/icon", mIdentifier);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
