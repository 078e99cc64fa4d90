/*
 * Builds a GET request for one named showcase of a catalog. The constructor turns the range, the
 * optional category and the optional sort rule into request values. The catalog and showcase name
 * make up the URL path.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreShowcaseRequest extends StoreDataRequest {
    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private NSRange mRange;
    private CatalogSortRule mSortRule;
    private RunBlock mHandler;

    public StoreShowcaseRequest(StoreCatalog catalog, String showcaseName, String category, NSRange range, CatalogSortRule sortRule, RunBlock handler) {
        mCatalog = catalog;
        mName = showcaseName;
        mCategory = category;
        mRange = range;
        mSortRule = sortRule;
        mHandler = handler;

        // The range is dereferenced without a check, so it must not be null; location and length
        // are always sent.
        setValueForKey("location", range.location);
        setValueForKey("length", range.length);

        // A null category simply leaves the "category" value out.
        if (category != null) {
            setValueForKey("category", category);
        }

        if (sortRule != null) {
            // The sort key is sent whenever a rule is given, but the order is sent only when it
            // maps to a known string.
            String sortOrder = valueForSortOrder(sortRule.sortOrder);
            setValueForKey("sortkey", sortRule.sortKey);

            if (sortOrder != null) {
                setValueForKey("sortOrder", sortOrder);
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

    /* StoreDataRequest */

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        // With a catalog identifier "books" and showcase name "new", this yields
        // "showcases/books.google/new".
        return String.format("showcases/%s.%s/%s", mCatalog.getIdentifier(), "google", mName);
    }

    /* private */

    private String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        // Any sort order other than the three listed, including null, maps to null, so the
        // constructor omits "sortOrder".
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) return "ascending";
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) return "descending";
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) return "random";
        return null;
    }
}
