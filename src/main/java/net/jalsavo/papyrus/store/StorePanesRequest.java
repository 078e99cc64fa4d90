package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StorePanesRequest extends StoreDataRequest {

    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private RunBlock mHandler;

    public StorePanesRequest(StoreCatalog catalog, String name, String category, RunBlock handler) {
        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mHandler = handler;

        // A null category adds no "category" value at all, rather than sending null.
        if (mCategory != null) {
            setValueForKey("category", category);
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
        // Uses the catalog's identifier, not its name, so the catalog must be non-null by the time
        // the URL is built. For example, catalog "c1" and pane "home" give "panes/c1/home".
        return String.format("panes/%s/%s", mCatalog.getIdentifier(), mName);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
