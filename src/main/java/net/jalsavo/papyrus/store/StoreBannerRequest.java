/*
 * Describes a GET request for a named banner in a catalog, with an optional category value and a
 * handler kept for the caller.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreBannerRequest extends StoreDataRequest {

    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private RunBlock mHandler;

    public StoreBannerRequest(StoreCatalog catalog, String name,
                              String category, RunBlock handler) {
        super();

        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mHandler = handler;

        // The category key is added only when a category is given, so a null category leaves it
        // out of the request.
        if (mCategory != null) {
            setValueForKey("category", mCategory);
        }
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getName() {
        return mName;
    }

    public String getCategory() {
        return mCategory;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getPathForURL() {
        // A catalog identifier main and the name top give banners/main/top; the catalog must be
        // non-null by the time the path is built.
        return String.format("banners/%s/%s", mCatalog.getIdentifier(), mName);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
