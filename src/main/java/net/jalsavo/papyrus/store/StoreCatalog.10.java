package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Every query goes through the same gate: it reaches the DAO only when mUsesDatabase is true and
 * mCatalogDAO is set. Otherwise it returns null for units and lists, and 0 for counts. Returned
 * units always pass through appendAuxiliaryForDisplayUnit first.
 */
public class StoreCatalog implements StoreCatalogExport {
    /**
     * When this is false, no query touches mCatalogDAO, even if one is set.
     */
    private boolean mUsesDatabase;
    /**
     * This field may stay null; every method checks it before use instead of throwing.
     */
    protected CatalogDAO mCatalogDAO;

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String displayUnitCollectionName, String categoryName, String seriesName, ArrayList<String> loadedSeriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, displayUnitCollectionName, categoryName, seriesName, loadedSeriesIdentifiers);
            if (displayUnit != null) {
                // Auxiliary data is attached before the unit is returned, so every unit handed out
                // by these lookups has already been through appendAuxiliaryForDisplayUnit.
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        // A null result here can mean the database is unused, there is no DAO, or nothing was
        // found at that index. Callers must handle null.
        return null;
    }

    /**
     * The sort rule is only handed to the DAO; this class neither reads it nor checks it for null.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String displayUnitCollectionName, String categoryName, String seriesName, ArrayList<String> loadedSeriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, displayUnitCollectionName, categoryName, seriesName, loadedSeriesIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * This is the range form of the series lookup. Each unit in the returned list gets its
     * auxiliary data added.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange indices, String displayUnitCollectionName, String categoryName, String seriesName, ArrayList<String> loadedSeriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(indices, displayUnitCollectionName, categoryName, seriesName, loadedSeriesIdentifiers);
            if (displayUnits != null) {
                // Every unit in the batch gets its auxiliary data before the list is returned, so
                // callers never see a partly prepared range. The indices are not bounds-checked
                // here; they go to the DAO unchanged.
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                // An empty list from the DAO is returned as is, not turned into null. For range
                // queries, null therefore means only that no result came back at all.
                return displayUnits;
            }
        }

        // A null result has three possible causes: database use is off, there is no DAO, or the
        // DAO returned null.
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange indices, String displayUnitCollectionName, String categoryName, String seriesName, ArrayList<String> loadedSeriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(indices, displayUnitCollectionName, categoryName, seriesName, loadedSeriesIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    /**
     * Counts the display units in the named collection for the given item identifiers. The count
     * never leaves this method as the DAO's invalid marker; it is replaced by 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String displayUnitCollectionName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(displayUnitCollectionName, loadedItemIdentifiers);
            // 2147483646 marks an invalid result from the DAO
            if (count != 2147483646)
                return count;
        }

        // A disabled database, a missing DAO and the DAO's invalid-count marker all end up as 0
        // here, so callers cannot tell an unavailable catalog from an empty collection.
        return 0;
    }

    /**
     * Despite its name, loadedSeriesIdentifiers is passed as the item identifiers of the DAO
     * query.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String displayUnitCollectionName, ArrayList<String> loadedSeriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, displayUnitCollectionName, loadedSeriesIdentifiers);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String displayUnitCollectionName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, displayUnitCollectionName, loadedItemIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange indices, String displayUnitCollectionName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(indices, displayUnitCollectionName, loadedItemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange indices, String displayUnitCollectionName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(indices, displayUnitCollectionName, loadedItemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    /**
     * This overload also hands categoryName to the DAO, but its name lacks "ForCategory". Do not
     * confuse it with the ForCategory count further down, which calls a different DAO method with
     * the same arguments.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            // 2147483646 marks an invalid result from the DAO
            if (count != 2147483646)
                return count;
        }

        return 0;
    }

    /**
     * Here too loadedSeriesIdentifiers fills the item-identifier slot of the DAO call.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedSeriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, displayUnitCollectionName, categoryName, loadedSeriesIdentifiers);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, displayUnitCollectionName, categoryName, loadedItemIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange indices, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(indices, displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange indices, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(indices, displayUnitCollectionName, categoryName, loadedItemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    /**
     * The same rules apply as in the other counts: the invalid marker and an unavailable DAO both
     * give 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            // 2147483646 marks an invalid result from the DAO
            if (count != 2147483646)
                return count;
        }

        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, displayUnitCollectionName, categoryName, loadedItemIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange indices, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(indices, displayUnitCollectionName, categoryName, loadedItemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange indices, String displayUnitCollectionName, String categoryName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(indices, displayUnitCollectionName, categoryName, loadedItemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                }

                return displayUnits;
            }
        }

        return null;
    }

    /**
     * The seriesName argument is the only thing that separates this overload from the
     * three-argument count above. The invalid marker still maps to 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String displayUnitCollectionName, String categoryName, String seriesName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(displayUnitCollectionName, categoryName, seriesName, loadedItemIdentifiers);
            // 2147483646 marks an invalid result from the DAO
            if (count != 2147483646)
                return count;
        }

        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String displayUnitCollectionName, String categoryName, String seriesName, ArrayList<String> loadedItemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, displayUnitCollectionName, categoryName, seriesName, loadedItemIdentifiers);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String displayUnitCollectionName, String categoryName, String seriesName, ArrayList<String> loadedItemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, displayUnitCollectionName, categoryName, seriesName, loadedItemIdentifiers, sortRule);
            if (displayUnit != null) {
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }
}
