package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

//----------------------------------------------------------------------------------------
// StoreCatalog
//----------------------------------------------------------------------------------------


public class StoreCatalog implements StoreCatalogExport {
	/**
	 * Every database call is gated on mUsesDatabase and a non-null mCatalogDAO. Without both,
	 * getters return null or false, and writers only touch the in-memory maps or do nothing.
	 */
	protected CatalogDAO							mCatalogDAO;
	private   boolean								mUsesDatabase;
	
	/**
	 * These maps hold one shared instance per identifier. Each map is guarded by synchronizing on
	 * the map itself, so any new access must lock the same object.
	 */
	protected HashMap<String, StoreProduct> 		mProducts;
	protected HashMap<String, StoreSeries> 			mSeries;
	protected HashMap<String, StoreItem> 			mItems;
	protected HashMap<String, StoreMembership> 		mMemberships;
	protected HashMap<String, StorePoints> 			mPoints;
	/**
	 * Guarded by synchronizing on itself, the same way as the model maps above.
	 */
	protected HashMap<String,  Object> 				mDisplayUnitCache;

	/**
	 * Returns null, not an empty list, when the database is off or the DAO has nothing. Every
	 * returned unit has its auxiliary data appended before the list is handed out.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String collectionName, String categoryName, String identifier, ArrayList<String> identifiers) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, categoryName, identifier, identifiers);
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
	 * Same null and auxiliary rules as the unsorted variant, with ordering left to sortRule in the
	 * DAO.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, String identifier, ArrayList<String> identifiers, CatalogSortRule sortRule) {
		if (mUsesDatabase && mCatalogDAO != null) {
			ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, categoryName, identifier, identifiers, sortRule);
			if (displayUnits != null) {
				for (DisplayUnit displayUnit : displayUnits) {
					appendAuxiliaryForDisplayUnit(displayUnit);
				}
				return displayUnits;
			}
		}
		return null;
	}
	
	public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setDisplayUnitInCollectionOfName(displayUnit, collectionName);
		}
		// The cached entry for this identifier is dropped even when no database is in use, so the
		// next lookup cannot return the old unit.
		synchronized (mDisplayUnitCache) {
			mDisplayUnitCache.remove(displayUnit.getIdentifier());
		}
	}
	
	/**
	 * Auxiliary data is appended only to a unit found in the database. Null means either no
	 * database or no such unit.
	 */
	public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
			if (displayUnit != null) {
				appendAuxiliaryForDisplayUnit(displayUnit);
				return displayUnit;
			}
		}
		return null;
	}
	
	public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.removeDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
		}
	}
	
	public void removeDisplayUnitsInCollectionOfName(String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.removeDisplayUnitsInCollectionOfName(collectionName);
		}
		// Cached units are cleared by type and name as well as in the database, keeping the cache
		// consistent with the emptied collection.
		removeCachedDisplayUnitsOfType("collection", collectionName);
	}
	
	public void removeDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
		}
	}
	
	public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.hasDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
		}
		return false;
	}
	
	public boolean hasDisplayUnitForIdentifierInCollections(String identifier) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.hasDisplayUnitForIdentifierInCollections(identifier);
		}
		return false;
	}
	
	public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.getCategoriesInCollectionsForDisplayUnit(displayUnit);
		}
		return null;
	}
	
	public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		return false;
	}
	
	public void addCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName) {
		// The range starts at 0 and spans the whole count. For example, 12 units give a range
		// covering units 0 through 11.
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0, numberOfDisplayUnits), collectionName);
		for (DisplayUnit displayUnit : displayUnits) {
			addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	public void removeCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0, numberOfDisplayUnits), collectionName);
		for (DisplayUnit displayUnit : displayUnits) {
			removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}

	public boolean hasCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0, numberOfDisplayUnits), collectionName);
		for (DisplayUnit displayUnit : displayUnits) {
			return hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		return false;
	}

	public void addCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName) {
		// The count and range here are limited to categoryName, so only units already in that
		// category receive the new categories.
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfNameForCategory(new NSRange(0, numberOfDisplayUnits), collectionName, categoryName);
		for (DisplayUnit displayUnit : displayUnits) {
			addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	public void removeCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfNameForCategory(new NSRange(0, numberOfDisplayUnits), collectionName, categoryName);
		for (DisplayUnit displayUnit : displayUnits) {
			removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	public boolean hasCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName) {
		int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfNameForCategory(new NSRange(0, numberOfDisplayUnits), collectionName, categoryName);
		for (DisplayUnit displayUnit : displayUnits) {
			return hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		return false;
	}

	/**
	 * State params are never cached in memory. Without the database they are neither stored nor
	 * returned.
	 */
	public void setStateParamsForIdentifier(HashMap<String, Object> stateParams, String identifier) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setStateParamsForIdentifier(stateParams, identifier);
		}
	}
	
	public void resetStateParamsForIdentifier(String identifier) {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.resetStateParamsForIdentifier(identifier);
		}
	}
	
	public void resetAllStateParams() {
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.resetAllStateParams();
		}
	}

	public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
		if (mUsesDatabase && mCatalogDAO != null) {
			return mCatalogDAO.getStateParamsForIdentifier(identifier);
		}
		return null;
	}

	/**
	 * Containers are checked in a fixed order and the check stops at the first hit. Only the
	 * collections check is shown going to the DAO here.
	 */
	public boolean hasDisplayUnitForIdentifier(String identifier) {
		if (hasDisplayUnitForIdentifierInCollections(identifier)) return true;
		if (hasDisplayUnitForIdentifierInShowcases(identifier)) return true;
		if (hasDisplayUnitForIdentifierInPanes(identifier)) return true;
		if (hasDisplayUnitForIdentifierInBanners(identifier)) return true;
		return false;
	}
	
	/**
	 * The first container holding the identifier wins, in the order collections, showcases, panes,
	 * banners. Categories are added only there, even if the same identifier also exists in a later
	 * container. An identifier found nowhere is ignored.
	 */
	public void addCategoriesForIdentifier(ArrayList<String> categoryNames, String identifier) {
		DisplayUnit displayUnit;
		if ((displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier)) != null) {
			addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier)) != null) {
			addCategoriesInShowcasesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInPanesForIdentifier(identifier)) != null) {
			addCategoriesInPanesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInBannersForIdentifier(identifier)) != null) {
			addCategoriesInBannersForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	/**
	 * Uses the same search order and first-match rule as addCategoriesForIdentifier.
	 */
	public void removeCategoriesForIdentifier(ArrayList<String> categoryNames, String identifier) {
		DisplayUnit displayUnit;
		if ((displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier)) != null) {
			removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier)) != null) {
			removeCategoriesInShowcasesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInPanesForIdentifier(identifier)) != null) {
			removeCategoriesInPanesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInBannersForIdentifier(identifier)) != null) {
			removeCategoriesInBannersForDisplayUnit(categoryNames, displayUnit);
		}
	}
	
	/**
	 * Answers for the first container that holds the identifier, and returns false when none does.
	 */
	public boolean hasCategoriesForIdentifier(ArrayList<String> categoryNames, String identifier) {
		DisplayUnit displayUnit;
		if ((displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier)) != null) {
			return hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier)) != null) {
			return hasCategoriesInShowcasesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInPanesForIdentifier(identifier)) != null) {
			return hasCategoriesInPanesForDisplayUnit(categoryNames, displayUnit);
		}
		else if ((displayUnit = getDisplayUnitInBannersForIdentifier(identifier)) != null) {
			return hasCategoriesInBannersForDisplayUnit(categoryNames, displayUnit);
		}
		return false;
	}

    /**
     * Returns null when no database is in use, as well as whatever the DAO returns for a missing
     * key.
     */
    public String getLocalizedStringForKey(String languageTag, String textId) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.getLocalizedStringForKey(languageTag, textId);
        }
        return null;
    }

	/**
	 * If a product with this identifier is already cached, the cached instance is updated in place
	 * and the argument is not stored. This way references already handed out by
	 * getProductForIdentifier see the new values. The DAO still receives the argument itself.
	 */
	public void setProduct(StoreProduct product) {
		synchronized (mProducts) {
			StoreProduct cache = mProducts.get(product.getIdentifier());
			if (cache != null) {
				cache.updateWithProduct(product);
			} else {
				mProducts.put(product.getIdentifier(), product);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setProduct(product);
		}
	}

	/**
	 * The lock is released before the DAO lookup, so a slow database read does not block other
	 * users of mProducts. A miss is not cached, so an unknown identifier reaches the DAO on every
	 * call.
	 */
	public StoreProduct getProductForIdentifier(String identifier) {
		synchronized (mProducts) {
			StoreProduct product = mProducts.get(identifier);
			if (product != null) return product;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StoreProduct product = mCatalogDAO.getProductForIdentifier(identifier);
			if (product != null) {
				synchronized (mProducts) {
					mProducts.put(identifier, product);
				}
				return product;
			}
		}
		return null;
	}

	/**
	 * Same in-place update rule as setProduct: an existing cached series keeps its identity and
	 * takes the new values.
	 */
	public void setSeries(StoreSeries series) {
		synchronized (mSeries) {
			StoreSeries cache = mSeries.get(series.getIdentifier());
			if (cache != null) {
				cache.updateWithSeries(series);
			} else {
				mSeries.put(series.getIdentifier(), series);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setSeries(series);
		}
	}

	/**
	 * Same lookup order as getProductForIdentifier: the in-memory map first, then the DAO, with
	 * only non-null results cached.
	 */
	public StoreSeries getSeriesForIdentifier(String identifier) {
		synchronized (mSeries) {
			StoreSeries series = mSeries.get(identifier);
			if (series != null) return series;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StoreSeries series = mCatalogDAO.getSeriesForIdentifier(identifier);
			if (series != null) {
				synchronized (mSeries) {
					mSeries.put(identifier, series);
				}
				return series;
			}
		}
		return null;
	}

	/**
	 * Same in-place update rule as setProduct, applied to items.
	 */
	public void setItem(StoreItem item) {
		synchronized (mItems) {
			StoreItem cache = mItems.get(item.getIdentifier());
			if (cache != null) {
				cache.updateWithItem(item);
			} else {
				mItems.put(item.getIdentifier(), item);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setItem(item);
		}
	}

	/**
	 * Same lookup order as getProductForIdentifier, applied to items.
	 */
	public StoreItem getItemForIdentifier(String identifier) {
		synchronized (mItems) {
			StoreItem item = mItems.get(identifier);
			if (item != null) return item;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StoreItem item = mCatalogDAO.getItemForIdentifier(identifier);
			if (item != null) {
				synchronized (mItems) {
					mItems.put(identifier, item);
				}
				return item;
			}
		}
		return null;
	}

	/**
	 * Same in-place update rule as setProduct, applied to memberships.
	 */
	public void setMembership(StoreMembership membership) {
		synchronized (mMemberships) {
			StoreMembership cache = mMemberships.get(membership.getIdentifier());
			if (cache != null) {
				cache.updateWithMembership(membership);
			} else {
				mMemberships.put(membership.getIdentifier(), membership);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setMembership(membership);
		}
	}

	/**
	 * Same lookup order as getProductForIdentifier, applied to memberships.
	 */
	public StoreMembership getMembershipForIdentifier(String identifier) {
		synchronized (mMemberships) {
			StoreMembership membership = mMemberships.get(identifier);
			if (membership != null) return membership;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StoreMembership membership = mCatalogDAO.getMembershipForIdentifier(identifier);
			if (membership != null) {
				synchronized (mMemberships) {
					mMemberships.put(identifier, membership);
				}
				return membership;
			}
		}
		return null;
	}

	/**
	 * Same in-place update rule as setProduct, applied to points.
	 */
	public void setPoints(StorePoints points) {
		synchronized (mPoints) {
			StorePoints cache = mPoints.get(points.getIdentifier());
			if (cache != null) {
				cache.updateWithPoints(points);
			} else {
				mPoints.put(points.getIdentifier(), points);
			}
		}
		if (mUsesDatabase && mCatalogDAO != null) {
			mCatalogDAO.setPoints(points);
		}
	}

	/**
	 * Same lookup order as getProductForIdentifier, applied to points.
	 */
	public StorePoints getPointsForIdentifier(String identifier) {
		synchronized (mPoints) {
			StorePoints points = mPoints.get(identifier);
			if (points != null) return points;
        }
		if (mUsesDatabase && mCatalogDAO != null) {
			StorePoints points = mCatalogDAO.getPointsForIdentifier(identifier);
			if (points != null) {
				synchronized (mPoints) {
					mPoints.put(identifier, points);
				}
				return points;
			}
		}
		return null;
	}

}
