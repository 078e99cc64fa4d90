package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Serves display units for named showcases. Where an in-memory copy exists (mShowcases or
 * mCategorizedShowcases), it is read first. Otherwise the call falls back to mCatalogDAO, but only
 * when mUsesDatabase is set. Every unit returned from either source goes through
 * appendAuxiliaryForDisplayUnit.
 */
public class StoreCatalog implements StoreCatalogExport {
	private boolean mUsesDatabase;
	protected CatalogDAO mCatalogDAO;

	protected HashMap<String, Object> mShowcases;
	protected HashMap<String, Object> mCategorizedShowcases;

	//---------------------------------------------------------------------------------------
	// Quick Show Case
	//---------------------------------------------------------------------------------------
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String showcaseName, CatalogSortRule sortRules) {
		// The lock is held across the sort and the read so that no other thread sees the list
		// half-sorted. It is released before the DAO fallback, so database queries never run under
		// it.
		synchronized (mShowcases) {
			ArrayList<DisplayUnit> units = null;
			// The comparator is built before the showcase is looked up. It may be null, in which
			// case the cached order is used as it stands.
			Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRules.sortKey, sortRules.sortOrder);

			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>)mShowcases.get(showcaseName);
			if (showcase != null && (showcase.size() > 0) && (comparator != null)) {
				// This sorts the shared cached list in place, not a copy. Later reads of this
				// showcase, including by callers with a different rule, start from this new order.
				Collections.sort(showcase, comparator);
			}

			// If location is at or past the end, this falls through to the database instead of
			// returning an empty list. A showcase that is only cached and has no DAO then yields
			// null.
			if (showcase != null && range.location < showcase.size()) {
				units = new ArrayList<DisplayUnit>();
				// The end is clamped to the list size. For example, location 10, length 20 and
				// size 25 give last = 25, so 15 units are returned.
				int last = Math.min((int)(range.location + range.length), showcase.size());
				for (int i = (int)range.location; i < last; i++) {
					HashMap<String, Object> unitData = (HashMap<String, Object>)showcase.get(i);
					String identifier = NSDictionary.getStringForKey(unitData, "id");
					// The raw cached map becomes the unit's data, and its "id" entry becomes the
					// identifier. A missing "id" is passed on as whatever getStringForKey returns.
					DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
					this.appendAuxiliaryForDisplayUnit(unit);
					units.add(unit);
				}
				return units;
			}
		}

		// The DAO result is returned even when null, so null here means the database had nothing.
		// A null result is not retried anywhere else.
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, sortRules);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}

		return null;
	}

	/**
	 * Quick showcases have no in-memory count. The count comes only from the DAO, and the
	 * comparison filter is passed through unchanged.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName, String comparison) {

        if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName, comparison);
			// A negative DAO count is reported as 0, the same as having no database.
			if (numberOfUnits >= 0)
				return numberOfUnits;
        }

		return 0;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName, String comparison) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, showcaseName, comparison);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, String comparison, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, showcaseName, comparison, sortRules);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String showcaseName, String comparison) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName, comparison);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String showcaseName, String comparison, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, comparison, sortRules);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}
		return null;
	}

	//---------------------------------------------------------------------------------------
	// Categorized Show Case
	//---------------------------------------------------------------------------------------
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
		// When the category list exists in memory, its size is returned even if it is 0. The DAO
		// is consulted only when the showcase or the category is missing.
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				if (showcase != null) {
					return showcase.size();
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
			if (numberOfUnits >= 0)
				return numberOfUnits;
		}

		return 0;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category) {
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				// An index at or past the cached size falls through to the database lookup rather
				// than returning null directly.
				if (showcase != null && index < showcase.size()) {
					HashMap<String, Object> unitData = showcase.get(index);
					String identifier = NSDictionary.getStringForKey(unitData, "id");
					DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
					this.appendAuxiliaryForDisplayUnit(unit);
					return unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, showcaseName, category);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(
			int index, String showcaseName, String category, CatalogSortRule sortRules) {
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				// The comparator is only built once the categorized showcase is found. A null
				// comparator leaves the cached order untouched.
				Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRules.sortKey, sortRules.sortOrder);

				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				if (showcase != null && (showcase.size() > 0) && (comparator != null)) {
					// As with quick showcases, this reorders the shared category list in place.
					// Unsorted index and range reads of this category then see the sorted order.
					Collections.sort(showcase, comparator);
				}

				if (showcase != null && index < showcase.size()) {
					HashMap<String, Object> unitData = showcase.get(index);
					String identifier = NSDictionary.getStringForKey(unitData, "id");
					DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
					this.appendAuxiliaryForDisplayUnit(unit);
					return unit;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(
					index, showcaseName, category, sortRules);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String showcaseName, String category) {
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				// The same clamping rule applies as for quick showcases. A location past the end
				// goes to the database instead.
				if (showcase != null && range.location < showcase.size()) {
					ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
					int last = Math.min((int)(range.location + range.length), showcase.size());
					for (int i = (int)range.location; i < last; i++) {
						HashMap<String, Object> unitData = showcase.get(i);
						String identifier = NSDictionary.getStringForKey(unitData, "id");
						DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
						this.appendAuxiliaryForDisplayUnit(unit);
						units.add(unit);
					}
					return units;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}

		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(
			NSRange range, String showcaseName, String category, CatalogSortRule sortRules) {
		synchronized (mCategorizedShowcases) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
			if (categorizedShowcase != null) {
				Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRules.sortKey, sortRules.sortOrder);

				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> showcase =
						(ArrayList<HashMap<String, Object>>)categorizedShowcase.get(category);
				if (showcase != null && (showcase.size() > 0) && (comparator != null)) {
					Collections.sort(showcase, comparator);
				}

				if (showcase != null && range.location < showcase.size()) {
					ArrayList<DisplayUnit> units = new ArrayList<DisplayUnit>();
					int last = Math.min((int)(range.location + range.length), showcase.size());
					for (int i = (int)range.location; i < last; i++) {
						HashMap<String, Object> unitData = showcase.get(i);
						String identifier = NSDictionary.getStringForKey(unitData, "id");
						DisplayUnit unit = new DisplayUnit(identifier, "showcase", showcaseName, unitData);
						this.appendAuxiliaryForDisplayUnit(unit);
						units.add(unit);
					}
					return units;
				}
			}
		}

		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units =
					mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(
							range, showcaseName, category, sortRules);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}

		return null;
	}

	//---------------------------------------------------------------------------------------
	// Double Categorized Show Case
	//---------------------------------------------------------------------------------------
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category, String subcategory) {
		// Double-categorized showcases are never cached, so every call in this group goes straight
		// to the DAO.
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category, subcategory);
			if (numberOfUnits >= 0)
				return numberOfUnits;
		}
		return 0;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category, String subcategory) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, showcaseName, category, subcategory);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(
			int index, String showcaseName, String category, String subcategory, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit =
					mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(
							index, showcaseName, category, subcategory, sortRules);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String showcaseName, String category, String subcategory) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category, subcategory);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String showcaseName, String category, String subcategory, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units =
					mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(
							range, showcaseName, category, subcategory, sortRules);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}
		return null;
	}

	//---------------------------------------------------------------------------------------
	// Series Identifiers
	//---------------------------------------------------------------------------------------
	public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, ArrayList<String> identifiers) {
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, identifiers);
			// Only this exact value is replaced by 0. Unlike the other count methods, a negative
			// DAO result is returned as it is.
			if (numberOfUnits != 2147483646)
				return numberOfUnits;
		}

		return 0;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(
			int index, String showcaseName, ArrayList<String> identifiers) {
		// Series lookups have no in-memory path. Without a database they always return null, or 0
		// for counts.
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, showcaseName, identifiers);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}

		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(
			int index, String showcaseName, ArrayList<String> identifiers, CatalogSortRule sortRules) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit =
					mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(
							index, showcaseName, identifiers, sortRules);
			if (unit != null) {
				this.appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}

		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(
			NSRange range, String showcaseName, ArrayList<String> identifiers) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units =
					mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(
							range, showcaseName, identifiers);
			if (units != null) {
				for (DisplayUnit unit : units)
					this.appendAuxiliaryForDisplayUnit(unit);
			}
			return units;
		}

		return null;
	}
}
