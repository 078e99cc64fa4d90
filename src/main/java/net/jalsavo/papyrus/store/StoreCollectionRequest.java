/*
 * Builds a GET request for one named collection in a catalog. The constructor passes paging, an
 * optional category and an optional sort choice to the inherited setValueForKey, so these values
 * must be known when the request is created. getPathForURL later combines the catalog identifier
 * and collection name into the path, and every constructor argument except the sort rule is
 * readable through a getter.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreCollectionRequest extends StoreDataRequest {

    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private NSRange mRange;
    private CatalogSortRule mSortRule;
    private RunBlock mHandler;


    public StoreCollectionRequest(
            StoreCatalog catalog,
            String name,
            String category,
            NSRange range,
            CatalogSortRule sortRule,
            RunBlock handler) {

        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mRange = range;
        mSortRule = sortRule;
        mHandler = handler;

        // range must be non-null because both fields are read here; location and length are always
        // passed, so location 20 and length 10 go out as location=20 and length=10.
        setValueForKey("location", range.location);
        setValueForKey("length", range.length);

        if (category != null) {
            setValueForKey("category", category);
        }
        if (sortRule != null) {
            // The sort key is passed whenever a rule exists; only the sortOrder entry is left out
            // when the order maps to null.
            String sortOrderValue = valueForSortOrder(sortRule.sortOrder);
            setValueForKey("sortkey", sortRule.sortKey);
            if (sortOrderValue != null) {
                setValueForKey("sortOrder", sortOrderValue);
            }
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


    public NSRange getRange() {
        return mRange;
    }


    public RunBlock getHandler() {
        return mHandler;
    }


    //
    // StoreRequest overrides
    //


    public String getPathForURL() {
        // The "google" suffix is fixed, so catalog identifier "abc" and name "new" give
        // collections/abc.google/new.
        return String.format("collections/%s.%s/%s", mCatalog.getIdentifier(), "google", mName);
    }


    /**
     * The comparisons are by reference, so a null order falls through to null without throwing, as
     * does any other enum value.
     */
    private String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        } else {
            return null;
        }
    }


    public String getHttpMethod() {
        return "GET";
    }

}
