package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Facade over CatalogDAO. Every query first checks that mUsesDatabase is set and mCatalogDAO is
 * non-null. If either fails, list and unit lookups return null and count lookups return 0, without
 * touching the DAO.
 */
public class StoreCatalog implements StoreCatalogExport {

    /**
     * Protected and possibly null, so each query re-checks it rather than relying on construction.
     */
    protected CatalogDAO mCatalogDAO;

    /**
     * When false, no method reaches mCatalogDAO, even if one is assigned.
     */
    private boolean mUsesDatabase;

    /**
     * Returns null in two cases: when the database is off and when the DAO itself yields null, so
     * callers cannot tell them apart. An empty list passes through unchanged with no auxiliary
     * calls.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String altCollectionName, String categoryName, String subcategoryName) {
        if (!mUsesDatabase || mCatalogDAO == null) {
            return null;
        }

        ArrayList<DisplayUnit> retArray = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, altCollectionName, categoryName, subcategoryName);

        // The DAO may return null for a range query, and iterating it here would throw.
        if (retArray != null) {
            for (DisplayUnit displayUnit : retArray) {
                // Each unit in the DAO's list goes through appendAuxiliaryForDisplayUnit before
                // the list is returned, so callers receive the same list already processed.
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
        }

        return retArray;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String collectionName, String categoryName, String subcategoryName, CatalogSortRule sortRule) {
        if (!mUsesDatabase || mCatalogDAO == null) {
            return null;
        }

        ArrayList<DisplayUnit> retArray = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, categoryName, subcategoryName, sortRule);

        if (retArray != null) {
            for (DisplayUnit displayUnit : retArray) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
        }

        return retArray;
    }

    /**
     * An error from the DAO is reported as 0, the same as a disabled database or an empty
     * collection. A caller cannot distinguish "no units" from "lookup failed".
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categoryNames) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, categoryNames);
            // 2147483646 is the DAO's error result
            if (numberOfContents != 2147483646) {
                return numberOfContents;
            }
        }
        // Reached when the database is off, the DAO is null, or the DAO returned its error value.
        return 0;
    }

    /**
     * Returns the DAO's unit as is. The null check below only selects between two null returns.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collectionName, ArrayList<String> categoryNames) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategories(index, collectionName, categoryNames);
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collectionName, ArrayList<String> categoryNames, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(index, collectionName, categoryNames, sortRule);
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(NSRange range, String collectionName, ArrayList<String> categoryNames) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retArray = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategories(range, collectionName, categoryNames);

            if (retArray != null) {
                for (DisplayUnit displayUnit : retArray) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retArray;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(NSRange range, String collectionName, ArrayList<String> categoryNames, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retArray = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(range, collectionName, categoryNames, sortRule);

            if (retArray != null) {
                for (DisplayUnit displayUnit : retArray) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retArray;
        }
        return null;
    }

    /**
     * Overloaded by parameter count: the three-argument form below also filters by categoryName.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, seriesIdentifiers);
            // Same DAO error value as in the category count; it maps to 0 so callers never see it.
            if (numberOfContents != 2147483646) {
                return numberOfContents;
            }
        }
        return 0;
    }

    /**
     * A unit is passed to appendAuxiliaryForDisplayUnit only when the DAO found one. A null result
     * skips it and falls through to return null.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, seriesIdentifiers);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, collectionName, seriesIdentifiers, sortRule);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String collectionName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, collectionName, seriesIdentifiers);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retObject;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, collectionName, seriesIdentifiers, sortRule);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retObject;
        }
        return null;
    }

    /**
     * Differs from the two-argument overload only by the added categoryName, which is passed
     * straight to the DAO.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, categoryName, seriesIdentifiers);
            // The DAO's error value is again folded into 0.
            if (numberOfContents != 2147483646) {
                return numberOfContents;
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, categoryName, seriesIdentifiers);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, collectionName, categoryName, seriesIdentifiers, sortRule);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, collectionName, categoryName, seriesIdentifiers);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }

            return retObject;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, collectionName, categoryName, seriesIdentifiers, sortRule);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
            return retObject;
        }
        return null;
    }

    /**
     * Overloaded below with a four-argument form that adds secondaryCategoryValue. Picking the
     * wrong arity silently drops that filter.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, seriesIdentifiers);
            // An error result from the DAO becomes 0 here, not a count.
            if (numberOfContents != 2147483646) {
                return numberOfContents;
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, collectionName, categoryName, seriesIdentifiers);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit retObject = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, collectionName, categoryName, seriesIdentifiers, sortRule);
            if (retObject != null) {
                appendAuxiliaryForDisplayUnit(retObject);
                return retObject;
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, collectionName, categoryName, seriesIdentifiers);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
            return retObject;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> retObject = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, collectionName, categoryName, seriesIdentifiers, sortRule);

            if (retObject != null) {
                for (DisplayUnit displayUnit : retObject) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
            return retObject;
        }
        return null;
    }

    /**
     * Same count as the three-argument form, narrowed by secondaryCategoryValue alongside
     * primaryCategoryName.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String primaryCategoryName, String secondaryCategoryValue, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int numberOfContents = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, primaryCategoryName, secondaryCategoryValue, seriesIdentifiers);
            // Like every count here, the DAO's error value is turned into 0.
            if (numberOfContents != 2147483646) {
                return numberOfContents;
            }
        }
        return 0;
    }

}
