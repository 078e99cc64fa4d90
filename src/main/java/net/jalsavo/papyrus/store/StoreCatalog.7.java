package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Catalog facade over CatalogDAO. Every call is gated on mUsesDatabase and a non-null mCatalogDAO.
 * When either fails, reads fall back to 0, null or false, and writes do nothing.
 */
public class StoreCatalog implements StoreCatalogExport {
    private boolean mUsesDatabase;
    protected CatalogDAO mCatalogDAO;

    /**
     * Keyed by display unit identifier. Entries are evicted after writes so the next lookup
     * reloads them.
     */
    protected HashMap<String, Object> mDisplayUnitCache;

    /* Categories + Item Identifiers ///////////////////////////////////////////////////////// */

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        // With the database off or no DAO set, the count is 0 and never the DAO's no-count value.
        // Callers can use it directly as a range length.
        if (mUsesDatabase == true && mCatalogDAO != null) {
            int returnValue = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(inShowcaseName, inCategory, itemIdentifiers);
            // 2147483646 is the DAO's "no count" value
            if (returnValue != 2147483646) {
                return returnValue;
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, inShowcaseName, inCategory, itemIdentifiers);
            if (displayUnit != null) {
                // Every unit is given its auxiliary data before the caller sees it. A null result
                // skips this step and is returned as is.
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    /**
     * This is the same lookup with sortRule deciding which unit sits at index. Auxiliary data is
     * attached the same way.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, inShowcaseName, inCategory, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        // The result stays null, never an empty list, when the database is off or the DAO returns
        // null. Callers must check for null before iterating.
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, inShowcaseName, inCategory, itemIdentifiers);
            if (displayUnits != null) {
                // Each unit in the DAO's list gets its auxiliary data in place, so the returned
                // list holds the completed objects.
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    /**
     * sortRule orders the range before it is sliced. Each unit still gets its auxiliary data.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, inShowcaseName, inCategory, itemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            int returnValue = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(inShowcaseName, inCategory, itemIdentifiers);
            // This count uses the same rule: the DAO's 2147483646 (Integer.MAX_VALUE - 1) becomes
            // 0, so a caller always gets either a real count or 0.
            if (returnValue != 2147483646) {
                return returnValue;
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, inShowcaseName, inCategory, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, inShowcaseName, inCategory, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, inShowcaseName, inCategory, itemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String inShowcaseName, String inCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, inShowcaseName, inCategory, itemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    /**
     * This overload narrows the count by inSubCategory as well. It keeps the same no-count-to-0
     * rule as the category-only form.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            int returnValue = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(inShowcaseName, inCategory, inSubCategory, itemIdentifiers);
            if (returnValue != 2147483646) {
                return returnValue;
            }
        }
        return 0;
    }

    /**
     * This is the sub-category form of the index lookup. It attaches auxiliary data the same way
     * as the category-only form.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, inShowcaseName, inCategory, inSubCategory, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, inShowcaseName, inCategory, inSubCategory, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnit;
        }
        return null;
    }

    /**
     * This is the sub-category form of the range lookup. It returns null rather than an empty list
     * when nothing comes back.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, inShowcaseName, inCategory, inSubCategory, itemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String inShowcaseName, String inCategory, String inSubCategory, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;
        if (mUsesDatabase == true && mCatalogDAO != null) {
            displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, inShowcaseName, inCategory, inSubCategory, itemIdentifiers, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }
        return displayUnits;
    }

    /* Identifier //////////////////////////////////////////////////////////////////////////// */

    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String inShowcaseName) {
        // Save to mCatalogDAO.
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInShowcaseOfName(displayUnit,
                    inShowcaseName);
        }

        // Remove from mDisplayUnitCache to force refresh next time.
        synchronized (mDisplayUnitCache) {
            String identifier = displayUnit.getIdentifier();
            mDisplayUnitCache.remove(identifier);
        }
    }

    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier, String inShowcaseName) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            // This lookup reads the DAO directly and does not consult mDisplayUnitCache. It
            // returns null when the unit is absent or the database is off.
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInShowcaseOfName(identifier, inShowcaseName);
            if (displayUnit != null) {
                // Auxiliary data is attached only to a found unit, and before the unit is handed
                // out.
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public void removeDisplayUnitForIdentifierInShowcaseOfName(String identifier, String inShowcaseName) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, inShowcaseName);
        }

        // Remove from mDisplayUnitCache to force refresh next time.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(identifier);
        }
    }

    public void removeDisplayUnitsInShowcaseOfName(String inShowcaseName) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInShowcaseOfName(inShowcaseName);
        }
        // Cached units are dropped through the "showcase" type keyed by the showcase name, not one
        // identifier at a time. This also runs when the database is off.
        removeCachedDisplayUnitsOfType("showcase", inShowcaseName);
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String inShowcaseName, String inCategory) {
        // This removal goes only to the DAO and leaves mDisplayUnitCache untouched, unlike the
        // other removals in this class.
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInShowcaseOfNameForCategory(inShowcaseName, inCategory);
        }
    }

    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String identifier, String inShowcaseName) {
        // This returns false both when the unit is absent and when the database is off, so a false
        // result cannot tell those two cases apart.
        if (mUsesDatabase == true && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInShowcaseOfName(identifier, inShowcaseName);
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInShowcases(identifier);
        }
        return false;
    }

    /* Categories //////////////////////////////////////////////////////////////////////////// */

    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> inCategories, DisplayUnit displayUnit) {
        // Category changes go straight to the DAO. No cache entry is evicted here.
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.addCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }

    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> inCategories, DisplayUnit displayUnit) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }

    /**
     * This returns null, not an empty list, when the database is off.
     */
    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            return mCatalogDAO.getCategoriesInShowcasesForDisplayUnit(displayUnit);
        }

        return null;
    }

    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> inCategories, DisplayUnit displayUnit) {
        if (mUsesDatabase == true && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
        return false;
    }

    public void addCategoriesInShowcaseOfName(ArrayList<String> inCategories, String inShowcaseName) {
        int numberOfDisplayUnitsInShowcase = getNumberOfDisplayUnitsInShowcaseOfName(inShowcaseName);
        // The range starts at index 0 and spans the whole count, so every display unit of the
        // showcase is fetched. An empty showcase gives a zero-length range.
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(new NSRange(0L, numberOfDisplayUnitsInShowcase), inShowcaseName);
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }

    public void removeCategoriesInShowcaseOfName(ArrayList<String> inCategories, String inShowcaseName) {
        // The whole showcase is fetched first, then categories are removed one unit at a time
        // through the DAO.
        int numberOfDisplayUnitsInShowcase = getNumberOfDisplayUnitsInShowcaseOfName(inShowcaseName);
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(new NSRange(0L, numberOfDisplayUnitsInShowcase), inShowcaseName);
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }

    public boolean hasCategoriesInShowcaseOfName(ArrayList<String> inCategories, String inShowcaseName) {
        int numberOfDisplayUnitsInShowcase = getNumberOfDisplayUnitsInShowcaseOfName(inShowcaseName);
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(new NSRange(0L, numberOfDisplayUnitsInShowcase), inShowcaseName);
        // Only the first display unit of the showcase is checked.
        for (DisplayUnit displayUnit : displayUnits) {
            return hasCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
        // An empty showcase reports false.
        return false;
    }

    public void addCategoriesInShowcaseOfNameForCategory(ArrayList<String> inCategories, String inShowcaseName, String inCategory) {
        // Only units already in inCategory are counted and fetched, so inCategories are added just
        // to that subset of the showcase.
        int numberOfDisplayUnitsInShowcase = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(inShowcaseName, inCategory);
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(new NSRange(0L, numberOfDisplayUnitsInShowcase), inShowcaseName, inCategory);
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInShowcasesForDisplayUnit(inCategories, displayUnit);
        }
    }

}
