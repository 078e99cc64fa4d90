package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Serves display units from in-memory collection maps first. The catalog DAO is used only when the
 * cache has no matching list or position, and only if the database is enabled and a DAO is set.
 */
public class StoreCatalog implements StoreCatalogExport {
	
	// I/F Category
	
	public void removeCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcase, String subcategory) {
		// Fetches every unit in the showcase by asking for a range as long as the current count,
		// then strips the categories from each one.
		int numberOfUnits = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcase, subcategory);
		NSRange range = new NSRange(0L, numberOfUnits);
		ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcase, subcategory);
		for (DisplayUnit unit : units) {
			removeCategoriesInShowcasesForDisplayUnit(categories, unit);
		}
	}
	
	// Only the first display unit of the showcase is checked.
	public boolean hasCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcase, String subcategory) {
		int numberOfUnits = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcase, subcategory);
		NSRange range = new NSRange(0L, numberOfUnits);
		ArrayList<DisplayUnit> units = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcase, subcategory);
		for (DisplayUnit unit : units) {
			return hasCategoriesInShowcasesForDisplayUnit(categories, unit);
		}
		// Reached only when the showcase yields no units, so an empty showcase never has the
		// categories.
		return false;
	}
	
	/////////////////////////////////
	
	public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName) {
		// mCollections is both the cache and its lock, so reads and in-place sorts of its lists
		// are serialized.
		synchronized (mCollections) {
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			if (array != null) {
				return array.size();
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
			// The DAO count is returned unless it equals this exact value; in that case, or with
			// no database, the result is 0.
			if (numberOfUnits != 2147483646) {
				return numberOfUnits;
			}
		}
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName) {
		DisplayUnit retval = null;
		synchronized (mCollections) {
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			// An index past the end of a cached list does not return null here; it falls through
			// to the DAO lookup.
			if (array != null && index < array.size()) {
				HashMap dict = (HashMap)array.get(index);
				String unitId = NSDictionary.getStringForKey(dict, "id");
				// Cached units are rebuilt on each call from the stored dictionary, with the id
				// taken from its "id" key and the kind fixed to "collection".
				retval = new DisplayUnit(unitId, "collection", collectionName, dict);
				// Units from the cache and from the DAO both pass through this call, so callers
				// get the same extra data whichever source answered.
				appendAuxiliaryForDisplayUnit(retval);
				return retval;
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, collectionName);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
		DisplayUnit retval = null;
		synchronized (mCollections) {
			Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			if (array != null && array.size() > 0) {
				// This sorts the cached list itself, under the lock, so later unsorted lookups on
				// the same collection see this order too. Sorting only under the same lock keeps
				// other readers from seeing a half-sorted list.
				Collections.sort(array, comparator);
			}
			if (array != null && index < array.size()) {
				HashMap dict = (HashMap)array.get(index);
				String unitId = NSDictionary.getStringForKey(dict, "id");
				retval = new DisplayUnit(unitId, "collection", collectionName, dict);
				appendAuxiliaryForDisplayUnit(retval);
				return retval;
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, sortRule);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collectionName) {
		synchronized (mCollections) {
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			if (array != null && range.location < array.size()) {
				ArrayList<DisplayUnit> retval = new ArrayList<DisplayUnit>();
				// The end is clamped to the list size. For example, location 8 and length 5 on a
				// 10-item list yields indices 8 and 9. A location at or past the size skips the
				// cache and asks the DAO instead.
				int endOfRange = Math.min((int) (range.location + range.length), array.size());
				for (int index = (int) range.location; index < endOfRange; ++index) {
					HashMap dict = (HashMap)array.get(index);
					String unitId = NSDictionary.getStringForKey(dict, "id");
					DisplayUnit unit = new DisplayUnit(unitId, "collection", collectionName, dict);
					appendAuxiliaryForDisplayUnit(unit);
					retval.add(unit);
				}
				return retval;
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		// Null, not an empty list, signals that neither the cache nor the DAO could answer.
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String collectionName, CatalogSortRule sortRule) {
		synchronized (mCollections) {
			Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
			ArrayList array = (ArrayList)mCollections.get(collectionName);
			if (array != null && array.size() > 0) {
				// The cached list is sorted in place, so the order persists for later plain range
				// and index reads of this collection.
				Collections.sort(array, comparator);
			}
			if (array != null && range.location < array.size()) {
				ArrayList<DisplayUnit> retval = new ArrayList<DisplayUnit>();
				int endOfRange = Math.min((int) (range.location + range.length), array.size());
				for (int index = (int) range.location; index < endOfRange; ++index) {
					HashMap dict = (HashMap)array.get(index);
					String unitId = NSDictionary.getStringForKey(dict, "id");
					DisplayUnit unit = new DisplayUnit(unitId, "collection", collectionName, dict);
					appendAuxiliaryForDisplayUnit(unit);
					retval.add(unit);
				}
				return retval;
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, sortRule);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	/////////////////////////////////
	
	public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName, String language) {
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName, language);
			if (numberOfUnits != 2147483646) {
				return numberOfUnits;
			}
		}
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName, String language) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, collectionName, language);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, String language, CatalogSortRule sortRule) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, language, sortRule);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collectionName, String language) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName, language);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String collectionName, String language, CatalogSortRule sortRule) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, language, sortRule);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	/////////////////////////////////
	
	public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category) {
		// mCategorizedCollections is locked separately from mCollections, so categorized and plain
		// lookups do not block each other.
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				// A missing category inside a known collection falls through to the DAO just like
				// a missing collection.
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null) {
					return array.size();
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, category);
			// Unlike the uncategorized count, any negative DAO count is discarded here and 0 is
			// returned.
			if (numberOfUnits >= 0) {
				return numberOfUnits;
			}
		}
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category) {
		DisplayUnit retval = null;
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null && index < array.size()) {
					HashMap unitDict = (HashMap)array.get(index);
					String unitId = NSDictionary.getStringForKey(unitDict, "id");
					retval = new DisplayUnit(unitId, "collection", collectionName, unitDict);
					appendAuxiliaryForDisplayUnit(retval);
					return retval;
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, collectionName, category);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String category, CatalogSortRule sortRule) {
		DisplayUnit retval = null;
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null && array.size() > 0) {
					// This sorts the cached category list in place, so later unsorted reads of
					// this category return it in this order.
					Collections.sort(array, comparator);
				}
				if (array != null && index < array.size()) {
					HashMap unitDict = (HashMap)array.get(index);
					String unitId = NSDictionary.getStringForKey(unitDict, "id");
					retval = new DisplayUnit(unitId, "collection", collectionName, unitDict);
					appendAuxiliaryForDisplayUnit(retval);
					return retval;
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, collectionName, category, sortRule);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String collectionName, String category) {
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null && range.location < array.size()) {
					ArrayList<DisplayUnit> retval = new ArrayList<DisplayUnit>();
					int endOfRange = Math.min((int) (range.location + range.length), array.size());
					for (int index = (int) range.location; index < endOfRange; ++index) {
						HashMap unitDict = (HashMap)array.get(index);
						String unitId = NSDictionary.getStringForKey(unitDict, "id");
						DisplayUnit unit = new DisplayUnit(unitId, "collection", collectionName, unitDict);
						appendAuxiliaryForDisplayUnit(unit);
						retval.add(unit);
					}
					return retval;
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, category);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String collectionName, String category, CatalogSortRule sortRule) {
		synchronized (mCategorizedCollections) {
			HashMap dict = (HashMap)mCategorizedCollections.get(collectionName);
			if (dict != null) {
				Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
				ArrayList array = (ArrayList)dict.get(category);
				if (array != null && array.size() > 0) {
					Collections.sort(array, comparator);
				}
				if (array != null && range.location < array.size()) {
					ArrayList<DisplayUnit> retval = new ArrayList<DisplayUnit>();
					int endOfRange = Math.min((int) (range.location + range.length), array.size());
					for (int index = (int) range.location; index < endOfRange; ++index) {
						HashMap unitDict = (HashMap)array.get(index);
						String unitId = NSDictionary.getStringForKey(unitDict, "id");
						DisplayUnit unit = new DisplayUnit(unitId, "collection", collectionName, unitDict);
						appendAuxiliaryForDisplayUnit(unit);
						retval.add(unit);
					}
					return retval;
				}
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, category, sortRule);
			if (units != null) {
				for (DisplayUnit unit : units) {
					appendAuxiliaryForDisplayUnit(unit);
				}
				return units;
			}
		}
		return null;
	}
	
	/////////////////////////////////
	
	public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category, String subcategory) {
		if (mUsesDatabase && mCatalogDAO != null) {
			int numberOfUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, category, subcategory);
			if (numberOfUnits >= 0) {
				return numberOfUnits;
			}
		}
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category, String subcategory) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, collectionName, category, subcategory);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String category, String subcategory, CatalogSortRule sortRule) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit unit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, collectionName, category, subcategory, sortRule);
			if (unit != null) {
				appendAuxiliaryForDisplayUnit(unit);
				return unit;
			}
		}
		return null;
	}
	
	/////////////////////////////////
	
	protected CatalogDAO mCatalogDAO;
	/**
	 * Every DAO fallback also requires mCatalogDAO to be non-null, so this flag alone does not
	 * enable database reads.
	 */
	private boolean mUsesDatabase;
	
	/**
	 * This maps a collection name to an ArrayList of unit dictionaries, and it doubles as the lock
	 * for those lists.
	 */
	protected HashMap<String, Object> mCollections;
	/**
	 * This maps a collection name to a HashMap from category to an ArrayList of unit dictionaries,
	 * and it doubles as the lock for them.
	 */
	protected HashMap<String, Object> mCategorizedCollections;
	
}
