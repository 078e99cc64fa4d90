/*
 * Builds a POST request for one catalog in one store, addressed by a path made from the catalog
 * name and the store.
 */
package net.jalsavo.papyrus.store;

public class StoreCatalogFileRequest extends StoreFileRequest
{
    private final StoreCatalog mCatalog;
    private final String mStore;

    public StoreCatalogFileRequest(StoreCatalog catalog, String store)
    {
        super();

        mCatalog = catalog;
        mStore = store;
        // Sets the inherited mFakeAppID from the catalog, and sends "version" only when the
        // catalog has one.
        mFakeAppID = catalog.getAppID();
        if ( catalog.getVersion() != null ) setValueForKey("version", catalog.getVersion());
    }

    public StoreCatalog getCatalog()
    {
        return mCatalog;
    }


    @Override
    public String getPathForURL()
    {
        // For example, name "main" and store "jalsavo" give "catalogs/main.jalsavo".
        return String.format("catalogs/%s.%s", mCatalog.getName(), mStore);
    }

    @Override
    public String getHttpMethod()
    {
        return "POST";
    }

    @Override
    public void setFilename(String filename)
    {
        // Do nothing.
    }
}
