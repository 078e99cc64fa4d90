package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Each read tries the in-memory maps first, then the DAO, but only when mUsesDatabase is set and a
 * DAO exists. With neither, list reads return null, counts return 0 and has-checks return false.
 * Every unit returned from either tier goes through appendAuxiliaryForDisplayUnit.
 */
public class StoreCatalog implements StoreCatalogExport {

    /**
     * The DAO path is taken only when this is true and mCatalogDAO is non-null.
     */
    private boolean mUsesDatabase;

    // ** CatalogDAO
    protected CatalogDAO mCatalogDAO;

    /**
     * This map is keyed by display unit identifier. Writes evict entries here by that identifier
     * after the DAO call.
     */
    protected HashMap<String, Object> mDisplayUnitCache;

    // ** Banner
    protected HashMap<String, Object> mBanners;
    /**
     * Entries map a banner name to a map from category to a list of entity maps.
     */
    protected HashMap<String, Object> mCategorizedBanners;

    // ** Showcase
    protected HashMap<String, Object> mShowcases;

    // +----------------------------------------------------------------------
    // | Banner: 디스플레이 유닛
    // +----------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String name) {
        // 1. 메모리에서 조회
        synchronized (mBanners) {
            // Array<HashMap> or NULL
            ArrayList<HashMap<String, Object>> bannerEntities = (ArrayList<HashMap<String, Object>>) mBanners.get(name);
            // A cached entry, even an empty list, is a hit and the database is not consulted. The
            // database is read only when the name has no entry in mBanners.
            if (bannerEntities != null) {
                // Array<DisplayUnit>
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                for (HashMap<String, Object> bannerEntity : bannerEntities) {
                    String identifier = NSDictionary.getStringForKey(bannerEntity, "id");
                    // The identifier comes from the entity's "id" key. The entity map itself is
                    // passed to the unit as its data.
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, bannerEntity);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }

        // 2. 디비에서 조회
        if (mUsesDatabase && mCatalogDAO != null) {
            // Array<DisplayUnit> or NULL
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInBannerOfName(name);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        synchronized (mCategorizedBanners) {
            // HashMap[name (category)] or NULL
            HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanner != null) {
                // Array or NULL
                ArrayList<Object> categoryArray = (ArrayList<Object>) categorizedBanner.get(category);
                if (categoryArray != null) {
                    return categoryArray.size();
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfNameForCategory(name, category);
            // A negative DAO count is reported as 0, so callers can treat the result as a size.
            return (count >= 0) ? count : 0;
        }

        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String name, String category) {
        synchronized (mCategorizedBanners) {
            // HashMap[name (category)] or NULL
            HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanner != null) {
                // Array or NULL
                ArrayList<HashMap<String, Object>> categorizedBannerEntity = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
                // Only the upper bound is checked, so index must be non-negative. An index past
                // the end falls through to the DAO instead of returning null.
                if (categorizedBannerEntity != null && index < categorizedBannerEntity.size()) {
                    HashMap<String, Object> bannerEntity = categorizedBannerEntity.get(index);
                    String identifier = NSDictionary.getStringForKey(bannerEntity, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, bannerEntity);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfNameForCategory(index, name, category);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(NSRange range, String name, String category) {
        synchronized (mCategorizedBanners) {
            // HashMap[name (category)] or NULL
            HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanner != null) {
                // Array or NULL
                ArrayList<HashMap<String, Object>> categorizedBannerEntity = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
                // If location is at or past the end of the cached list, the memory tier is skipped
                // and the lookup falls through to the DAO. It does not return an empty list.
                if (categorizedBannerEntity != null && range.location < categorizedBannerEntity.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

                    // The end is clamped to the list size, so a range running past the end returns
                    // only what exists. For example, location 8, length 5 and size 10 give indices
                    // 8 and 9. The sum is narrowed to int before clamping.
                    int loc2 = Math.min((int)(range.location + range.length), categorizedBannerEntity.size());
                    for (int i = (int)range.location; i < loc2; i++) {
                        HashMap<String, Object> bannerEntity = categorizedBannerEntity.get(i);
                        String identifier = NSDictionary.getStringForKey(bannerEntity, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, bannerEntity);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            // The range is forwarded unchanged. Any clamping on this path is up to the DAO.
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, name, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        synchronized (mCategorizedBanners) {
            // HashMap[name (category)] or NULL
            HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanner != null) {
                // Array or NULL
                ArrayList<HashMap<String, Object>> categorizedBannerEntity = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
                if (categorizedBannerEntity != null) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

                    for (HashMap<String, Object> bannerEntity : categorizedBannerEntity) {
                        String identifier = NSDictionary.getStringForKey(bannerEntity, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", name, bannerEntity);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInBannerOfNameForCategory(name, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    /**
     * The DAO is written first and the cached unit is evicted afterwards. The in-memory banner
     * maps are not changed, so memory-tier reads keep returning their cached entities.
     */
    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInBannerOfName(displayUnit, name);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * This lookup uses only the DAO. There is no in-memory search by identifier.
     */
    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInBannerOfName(identifier, name);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * The cache entry is evicted even when no DAO is configured.
     */
    public void removeDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInBannerOfName(identifier, name);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(identifier);
        }
    }

    /**
     * The DAO rows go first, then cached units of type "banner" with this name are evicted.
     */
    public void removeDisplayUnitsInBannerOfName(String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInBannerOfName(name);
        }

        removeCachedDisplayUnitsOfType("banner", name);
    }

    public void removeDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInBannerOfNameForCategory(name, category);
        }

        // Cache에서 삭제하지 않는다.
    }

    public boolean hasDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInBannerOfName(identifier, name);
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInBanners(identifier);
        }
        return false;
    }

    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        // 캐시에서 삭제하지 않는다.
    }

    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        // 캐시에서 삭제하지 않는다.
    }

    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.getCategoriesInBannersForDisplayUnit(displayUnit);
        }
        return null;
    }

    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    /**
     * Units come from memory or the DAO, whichever answers first. Each unit is then written
     * through the DAO, so without a database this does nothing. A banner with no units is a silent
     * no-op.
     */
    public void addCategoriesInBannerOfName(ArrayList<String> categories, String name) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(name);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * Like addCategoriesInBannerOfName, this works only through the DAO for each unit.
     */
    public void removeCategoriesInBannerOfName(ArrayList<String> categories, String name) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(name);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    public boolean hasCategoriesInBannerOfName(ArrayList<String> categories, String name) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(name);
        if (displayUnits == null) {
            return false;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            return hasCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    /**
     * Units are gathered from one category of the banner, then each one gets the given categories
     * through the DAO.
     */
    public void addCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String name, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(name, category);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String name, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(name, category);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    public boolean hasCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String name, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(name, category);
        if (displayUnits == null) {
            return false;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            return hasCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    // +----------------------------------------------------------------------
    // | Showcase: 디스플레이 유닛
    // +----------------------------------------------------------------------
    public int getNumberOfDisplayUnitsInShowcase() {
        // "__DEFAULT__" is the showcase name used by every unnamed showcase accessor below.
        return getNumberOfDisplayUnitsInShowcaseOfName("__DEFAULT__");
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcase(int index) {
        return getDisplayUnitAtIndexInShowcaseOfName(index, "__DEFAULT__");
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseWithSortRule(int index, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, "__DEFAULT__", sortRule);
    }


    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcase(NSRange range) {
        return getDisplayUnitsAtRangeInShowcaseOfName(range, "__DEFAULT__");
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseWithSortRule(NSRange range, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, "__DEFAULT__", sortRule);
    }

    public int getNumberOfDisplayUnitsInShowcaseForCategory(String category) {
        return getNumberOfDisplayUnitsInShowcaseOfNameForCategory("__DEFAULT__", category);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategory(int index, String category) {
        return getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, "__DEFAULT__", category);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategoryWithSortRule(int index, String category, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, "__DEFAULT__", category, sortRule);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategory(NSRange range, String category) {
        return getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, "__DEFAULT__", category);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategoryWithSortRule(NSRange range, String category, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, "__DEFAULT__", category, sortRule);
    }

    @SuppressWarnings("unchecked")
    public int getNumberOfDisplayUnitsInShowcaseOfName(String name) {
        synchronized (mShowcases) {
            ArrayList<Object> showcaseArray = (ArrayList<Object>) mShowcases.get(name);
            // An existing but empty list counts as 0 without asking the DAO.
            if (showcaseArray != null) {
                return showcaseArray.size();
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(name);
            // A negative DAO count is clamped to 0.
            return (count >= 0) ? count : 0;
        }

        return 0;
    }

    @SuppressWarnings("unchecked")
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String name) {
        synchronized (mShowcases) {
            // Array<HashMap> or NULL
            ArrayList<HashMap<String, Object>> showcaseEntity = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);
            // Only the upper bound is checked, so index must be non-negative. An out-of-range
            // index falls back to the DAO.
            if (showcaseEntity != null  && index < showcaseEntity.size()) {
                // HashMap or NULL
                HashMap<String, Object> displayUnitEntity = showcaseEntity.get(index);
                String identifier = NSDictionary.getStringForKey(displayUnitEntity, "id");
                // The unit is typed "showcase" and keeps the showcase name, matching how banner
                // units carry "banner" and their banner name.
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, displayUnitEntity);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, name);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String name, CatalogSortRule sortRule) {
        synchronized (mShowcases) {
            // sortRule must be non-null, since its fields are read unguarded. A null comparator
            // leaves the list in its current order.
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);

            // Array<HashMap> or NULL
            ArrayList<HashMap<String, Object>> showcaseEntity = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);

            // Sort
            if (showcaseEntity != null && showcaseEntity.size() > 0 && comparator != null) {
                // This sorts the cached showcase list in place, so the new order stays in
                // mShowcases. Later index and range reads of the same showcase without a sort rule
                // see it too. The sort and the read share one lock, so no other reader sees a
                // half-sorted list.
                Collections.sort(showcaseEntity, comparator);
            }

            if (showcaseEntity != null && index < showcaseEntity.size()) {
                // HashMap or NULL
                HashMap<String, Object> displayUnitEntity = showcaseEntity.get(index);
                String identifier = NSDictionary.getStringForKey(displayUnitEntity, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, displayUnitEntity);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            // The DAO applies the sort rule itself. This path does not reorder any cached list.
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, name, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String name) {
        synchronized (mShowcases) {
            // Array<HashMap> or NULL
            ArrayList<HashMap<String, Object>> showcaseEntity = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);
            // A location at or past the end falls through to the DAO rather than producing an
            // empty list.
            if (showcaseEntity != null && range.location < showcaseEntity.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

                // The end is clamped as in the banner range lookup. For example, location 0,
                // length 20 and size 3 give indices 0 to 2.
                int loc2 = Math.min((int)(range.location + range.length), showcaseEntity.size());
                for (int i = (int)range.location; i < loc2; i++) {
                    HashMap<String, Object> displayUnitEntity = showcaseEntity.get(i);
                    String identifier = NSDictionary.getStringForKey(displayUnitEntity, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, displayUnitEntity);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, name);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

}
