/*
 * Describes a POST to covers/<identifier>, for example covers/b12 for identifier "b12". The
 * catalog is stored only for getCatalog and takes no part in the path.
 */
package net.jalsavo.papyrus.store;

public class StoreCoverImageRequest extends StoreFileRequest {

    private String mIdentifier;
    private StoreCatalog mCatalog;


    public StoreCoverImageRequest(String identifier, StoreCatalog catalog) {
        mIdentifier = identifier;
        mCatalog = catalog;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    //
    // StoreRequest overrides
    //


    public String getPathForURL() {
        return String.format("covers/%s", mIdentifier);
    }


    public String getHttpMethod() {
        return "POST";
    }

}
