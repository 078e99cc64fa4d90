package net.jalsavo.papyrus.store;

public class StoreImageRequest extends StoreFileRequest {

    private StoreCatalog mCatalog;
    private String mName;

    public StoreImageRequest(StoreCatalog catalog, String imageName, boolean isLandscape, boolean highResolution) {
        mCatalog = catalog;
        mName = imageName;
        // The catalog is dereferenced immediately, so a null catalog throws here.
        mFakeAppID = mCatalog.getAppID();

        setValueForKey("catalog_id",  mCatalog.getName());
        // The boolean is mapped to the literal value "landscape" or "portrait".
        setValueForKey("orientation", isLandscape ? "landscape" : "portrait");
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getPathForURL() {
        // The image name goes into the path exactly as given, with no escaping.
        return String.format("images/%s", mName);
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

}
