package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Showcase lookups that query the catalog DAO and then attach auxiliary data
 * to the returned display units.
 */
public class StoreCatalog implements StoreCatalogExport {
    /**
     * May be null; every lookup then returns its empty result (null or 0) instead of throwing.
     */
    protected CatalogDAO mCatalogDAO;
    /**
     * When false, the DAO is never consulted, even if mCatalogDAO is set, so all lookups answer
     * null or 0.
     */
    private boolean mUsesDatabase;

    /**
     * Range lookup ordered only by the sort rule, with no sortBy string. The returned list is the
     * DAO's own instance, not a copy, and every element has gone through
     * appendAuxiliaryForDisplayUnit before the caller sees it.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                // The range is handed to the DAO unchecked; how a range past the end is clipped is
                // up to the DAO.
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(displayUnitRange, showcaseName, seriesIdentifiers, catalogSortRule);
                // An empty list is returned as is, since the loop does nothing. Only a null list
                // turns into the null fallback below.
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        // Null here covers three cases alike: database off, no DAO, or the DAO found nothing.
        // Callers cannot tell them apart.
        return null;
    }

    /**
     * Counts answer 0 rather than null, so a missing database and an empty showcase look the same
     * to the caller.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                // 2147483646 is Integer.MAX_VALUE minus one. Integer.MAX_VALUE itself, or a
                // negative value, is not filtered and is returned unchanged.
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, sortBy, seriesIdentifiers);
                // 2147483646 is the DAO's "not found" result
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }

        // Both the disabled path and the sentinel from the DAO end here as 0.
        return 0;
    }

    /**
     * The index goes to the DAO unchecked; an index out of range only gives null if the DAO
     * returns null for it.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int displayUnitIndex, String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(displayUnitIndex, showcaseName, sortBy, seriesIdentifiers);
                // appendAuxiliaryForDisplayUnit runs before the return, so a single unit is never
                // handed out without that step.
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int displayUnitIndex, String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(displayUnitIndex, showcaseName, sortBy, seriesIdentifiers, catalogSortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Same as the sort-rule variant above, but ordered by the sortBy string alone.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange displayUnitRange, String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(displayUnitRange, showcaseName, sortBy, seriesIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    /**
     * Takes both sortBy and a sort rule; both are passed on together, and which one wins is left
     * to the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(displayUnitRange, showcaseName, sortBy, seriesIdentifiers, catalogSortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Despite the Category name, this overload takes no category name and goes to the
     * three-argument DAO count. The four-argument overload below is the one that filters by
     * category.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, sortBy, seriesIdentifiers);
                // Same sentinel as the showcase count: 2147483646 becomes 0.
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }


        // Like the other counts, 0 stands for the disabled path and for the sentinel alike.
        return 0;
    }

    /**
     * Category-named lookup with no categoryName argument; it pairs with the three-argument count
     * above, so an index should come from that count and not from the four-argument one.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int displayUnitIndex, String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(displayUnitIndex, showcaseName, sortBy, seriesIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int displayUnitIndex, String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(displayUnitIndex, showcaseName, sortBy, seriesIdentifiers, catalogSortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange displayUnitRange, String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(displayUnitRange, showcaseName, sortBy, seriesIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, String sortBy, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(displayUnitRange, showcaseName, sortBy, seriesIdentifiers, catalogSortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Category-filtered count. Its indexes match the unit and range overloads that also take
     * categoryName, as long as the same sortBy and series identifiers are passed.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String categoryName, String sortBy, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, categoryName, sortBy, seriesIdentifiers);
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }


        return 0;
    }

    /**
     * Uses the same arguments as the four-argument count, so valid indexes run from 0 to that
     * count minus one.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int displayUnitIndex, String showcaseName, String categoryName, String sortBy, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(displayUnitIndex, showcaseName, categoryName, sortBy, seriesIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int displayUnitIndex, String showcaseName, String categoryName, String sortBy, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(displayUnitIndex, showcaseName, categoryName, sortBy, seriesIdentifiers, catalogSortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange displayUnitRange, String showcaseName, String categoryName, String sortBy, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(displayUnitRange, showcaseName, categoryName, sortBy, seriesIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, String categoryName, String sortBy, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(displayUnitRange, showcaseName, categoryName, sortBy, seriesIdentifiers, catalogSortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Filters by item identifiers instead of series identifiers and takes no sortBy. An empty
     * identifier list is passed through to the DAO as is.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, ArrayList<String> identifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, identifiers);
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    /**
     * Indexes here are only consistent with
     * getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers called with the same identifier
     * list.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int displayUnitIndex, String showcaseName, ArrayList<String> identifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(displayUnitIndex, showcaseName, identifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int displayUnitIndex, String showcaseName, ArrayList<String> identifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(displayUnitIndex, showcaseName, identifiers, catalogSortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Every unit in the list goes through appendAuxiliaryForDisplayUnit, so the cost grows with
     * the size of the range asked for.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange displayUnitRange, String showcaseName, ArrayList<String> identifiers) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(displayUnitRange, showcaseName, identifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange displayUnitRange, String showcaseName, ArrayList<String> identifiers, CatalogSortRule catalogSortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(displayUnitRange, showcaseName, identifiers, catalogSortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }
}
