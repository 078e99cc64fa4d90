/*
 * Plain holder pairing a sort key with a showcase sort order; both start null.
 */
package net.jalsavo.papyrus.store;

public class CatalogSortRule {

    public String sortKey;
    public StoreCatalog.ShowcaseSortOrder sortOrder;

    //
    // constructor
    //

    public CatalogSortRule() {
    }
}
