/*
 * Pairs a sort key with a direction, which PackageDAO turns into the ORDER BY clause of its sorted
 * lookups.
 */
package net.jalsavo.papyrus.app;

public class PackageSortRule {
    public PackageSortType sortType;
    public PackageSortOrder sortOrder;

    public enum PackageSortType {
        INSTALL,
        RUNNING,
        TITLE,
    }

    public enum PackageSortOrder {
        ASCENDING,
        DESCENDING,
        RANDOM,
        NOORDER,
    }

}
