package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;

/**
 * Answers script queries by string key, such as "showcase", "collection", "panes" or "banner", and
 * routes each one to the matching lookup.
 */
public class StoreCatalog implements StoreCatalogExport {

    /**
     * Holds DisplayUnit values keyed by identifier, and also serves as the lock for its own
     * updates.
     */
    protected HashMap<String, Object> mDisplayUnitCache;

    /**
     * Only TITLE and AUTHOR have their own sort key; the other types sort by "id".
     */
    public enum ShowcaseSortType {
        RECOMMEND,
        RECENT,
        TITLE,
        AUTHOR
    }

    /**
     * NOORDER does not keep the input order; it yields the same comparator as ASCENDING.
     */
    public enum ShowcaseSortOrder {
        ASCENDING,
        DESCENDING,
        RANDOM,
        NOORDER
    }

    // Drops every cached display unit of the given type that belongs to the given owner.
    private void removeCachedDisplayUnitsOfType(String type, String owner) {
        // The map itself is the lock, so any other code that reads or writes the cache must
        // synchronize on the same object.
        synchronized (mDisplayUnitCache) {
            // Keys are collected first and removed after the loop, because removing entries while
            // iterating values() would throw ConcurrentModificationException.
            ArrayList<String> removeKeys = new ArrayList<String>();
            for (Object value : mDisplayUnitCache.values()) {
                // Every value in the cache must be a DisplayUnit, or this cast throws
                // ClassCastException.
                DisplayUnit displayUnit = (DisplayUnit) value;
                if (displayUnit.getType().equals(type)
                        && displayUnit.getOwner().equals(owner)) {
                    removeKeys.add(displayUnit.getIdentifier());
                }
            }
            // This removes by the unit's identifier, so it only clears entries whose map key
            // equals that identifier.
            NSDictionary.removeObjectsForKeys(mDisplayUnitCache, removeKeys);
        }
    }

    public static String getSortKeyForSortType(
            final ShowcaseSortType sortType) {
        if (sortType == ShowcaseSortType.TITLE) {
            return "title";
        } else if (sortType == ShowcaseSortType.AUTHOR) {
            return "author";
        }
        // RECOMMEND, RECENT and a null sortType all fall back to sorting by "id".
        return "id";
    }

    public static Comparator<HashMap<String, Object>> getComparatorForSortKey(
            final String sortKey, final ShowcaseSortOrder sortOrder) {
        // NOORDER sorts the same as ASCENDING, by the string under sortKey.
        if (sortOrder == ShowcaseSortOrder.ASCENDING
                || sortOrder == ShowcaseSortOrder.NOORDER) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs,
                                   HashMap<String, Object> rhs) {
                    String lh = NSDictionary.getStringForKey(lhs, sortKey);
                    String rh = NSDictionary.getStringForKey(rhs, sortKey);
                    return NSString.compare(lh, rh);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.DESCENDING) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs,
                                   HashMap<String, Object> rhs) {
                    String lh = NSDictionary.getStringForKey(lhs, sortKey);
                    String rh = NSDictionary.getStringForKey(rhs, sortKey);
                    // Descending order swaps the arguments instead of negating the result, so a
                    // compare result of Integer.MIN_VALUE cannot overflow on negation.
                    return NSString.compare(rh, lh);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.RANDOM) {
            return new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs,
                                   HashMap<String, Object> rhs) {
                    Random rand = new Random();
                    int num = rand.nextInt(2) + 1;
                    return (num % 2) == 0 ? -1 : 1;
                }
            };
		}
		
		// A null sortOrder falls through to here, so callers must handle a null comparator.
		return null;
	}

	//==============================================================================================
	// StoreCatalogExport

	@Override
	public int scriptCountForKey( BKScriptContext context, String key, String name, String category, String subcategory )
	{
		// The key must not be null, since equals is called on it. Only the presence of a category
		// picks the per-category count, and subcategory is ignored for every key.
		if (key.equals("showcase")) {
			if (category != null) {
				return this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(name, category);
			} else {
				return this.getNumberOfDisplayUnitsInShowcaseOfName(name);
			}
		} else if (key.equals("collection")){
			if (category != null) {
				return this.getNumberOfDisplayUnitsInCollectionOfNameForCategory(name, category);
			} else {
				return this.getNumberOfDisplayUnitsInCollectionOfName(name);
			}
		} else if (key.equals("panes")){
			if (category != null) {
				return this.getNumberOfDisplayUnitsInPanesOfNameForCategory(name, category);
			} else {
				return this.getNumberOfDisplayUnitsInPanesOfName(name);
			}
		} else if (key.equals("banner")) {
			if (category != null) {
				return this.getNumberOfDisplayUnitsInBannerOfNameForCategory(name, category);
			} else {
				return this.getNumberOfDisplayUnitsInBannerOfName(name);
			}
		}
		
		// An unknown key counts as 0 rather than failing.
		return 0;
	}

	@Override
	public ArrayList<Object> scriptValuesForKey( BKScriptContext context, String key, String name, String category, String subcategory, ArrayList<Object> range, ArrayList<Object> sort )
	{
		// Subcategory and sort are honoured only for "showcase" and "collection"; "panes" and
		// "banner" take only a range and an optional category.
		if (key.equals("showcase")) {
			if (category != null) {
				if (subcategory != null) {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule( getRangeFromValues(range), name, category, subcategory, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory( getRangeFromValues(range), name, category, subcategory );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				} else {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule( getRangeFromValues(range), name, category, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory( getRangeFromValues(range), name, category );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				}
			} else {
				// With no category but a subcategory, the subcategory is passed to the overload
				// that takes the name alone.
				if (subcategory != null) {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule( getRangeFromValues(range), name, subcategory, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName( getRangeFromValues(range), name, subcategory );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				} else {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule( getRangeFromValues(range), name, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName( getRangeFromValues(range), name );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				}
			}
		} else if (key.equals("collection")) {
			if (category != null) {
				if (subcategory != null) {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule( getRangeFromValues(range), name, category, subcategory, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory( getRangeFromValues(range), name, category, subcategory );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				} else {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule( getRangeFromValues(range), name, category, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory( getRangeFromValues(range), name, category );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				}
			} else {
				if (subcategory != null) {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule( getRangeFromValues(range), name, subcategory, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName( getRangeFromValues(range), name, subcategory );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				} else {
					if (sort != null) {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule( getRangeFromValues(range), name, getSortRuleFromValues(sort) );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					} else {
						ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName( getRangeFromValues(range), name );
						if (displayUnits != null) {
							return getDataArrayFromDisplayUnits( displayUnits );
						}
					}
				}
			}
		} else if (key.equals("panes")) {
			if (category != null) {
				ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInPanesOfNameForCategory( getRangeFromValues(range), name, category );
				if (displayUnits != null) {
					return getDataArrayFromDisplayUnits( displayUnits );
				}
			} else {
				ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInPanesOfName( getRangeFromValues(range), name );
				if (displayUnits != null) {
					return getDataArrayFromDisplayUnits( displayUnits );
				}
			}
		} else if (key.equals("banner")) {
			if (category != null) {
				ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInBannerOfNameForCategory( getRangeFromValues(range), name, category );
				if (displayUnits != null) {
					return getDataArrayFromDisplayUnits( displayUnits );
				}
			} else {
				ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInBannerOfName( getRangeFromValues(range), name );
				if (displayUnits != null) {
					return getDataArrayFromDisplayUnits( displayUnits );
				}
			}
		}
		
		// An unknown key and a lookup that found nothing both return null, so callers cannot tell
		// the two apart.
		return null;
	}

	@Override
	public Object scriptValueForKey( BKScriptContext context, String key, String name, String identifier )
	{
		// This matches the literal string "null", not a null key. It looks up the identifier
		// without a container name.
		if (key.equals("null")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifier( identifier );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("showcase")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInShowcaseOfName( identifier, name );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("collection")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInCollectionOfName( identifier, name );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("panes")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInPanesOfName( identifier, name );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("banner")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInBannerOfName( identifier, name );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("subcatalog")) {
			DisplayUnit displayUnit = this.getDisplayUnitForSubcatalog( identifier );
			if (displayUnit != null) {
				return displayUnit.getDataDict();
			}
		} else if (key.equals("product")) {
			StoreProduct product = this.getProductForIdentifier(identifier);
			if (product != null) {
				return product.getDataDict();
			}
		} else if (key.equals("series")) {
			StoreSeries series = this.getSeriesForIdentifier(identifier);
			if (series != null) {
				return series.getDataDict();
			}
		} else if (key.equals("item")) {
			StoreItem item = this.getItemForIdentifier(identifier);
			if (item != null) {
				return item.getDataDict();
			}
		} else if (key.equals("membership")) {
			StoreMembership membership = this.getMembershipForIdentifier(identifier);
			if (membership != null) {
				return membership.getDataDict();
			}
		} else if (key.equals("points")) {
			StorePoints points = this.getPointsForIdentifier(identifier);
			if (points != null) {
				return points.getDataDict();
			}
		} else if (key.equals("event")) {
			StoreEvent event = this.getEventForIdentifier(identifier);
			if (event != null) {
				return event.getDataDict();
			}
		} else if (key.equals("app")) {
			StoreApp app = this.getAppForIdentifier(identifier);
			if (app != null) {
				return app.getDataDict();
			}
		} else if (key.equals("ad")) {
			StoreAd ad = this.getAdForIdentifier(identifier);
			if (ad != null) {
				return ad.getDataDict();
			}
		} else if (key.equals("notification")) {
			StoreNotification notification = this.getNotificationForIdentifier(identifier);
			if (notification != null) {
				return notification.getDataDict();
			}
		}
		// An unknown key or an identifier with no match returns null.
		return null;
	}

	@Override
	public boolean scriptContainsForKey( BKScriptContext context, String key, String name, String identifier )
	{
		// Only the four container kinds can be tested for membership; any other key reports false.
		if (key.equals("showcase")) {
			return this.hasDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
		} else if (key.equals("collection")) {
			return this.hasDisplayUnitForIdentifierInCollectionOfName(identifier, name);
		} else if (key.equals("panes")) {
			return this.hasDisplayUnitForIdentifierInPanesOfName(identifier, name);
		} else if (key.equals("banner")) {
			return this.hasDisplayUnitForIdentifierInBannerOfName(identifier, name);
		}
		
		return false;
	}

	@Override
	public ArrayList<String> scriptCategoriesForKey( BKScriptContext context, String key, String name, String identifier )
	{
		if (key.equals("showcase")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
			if (displayUnit != null) {
				return this.getCategoriesInShowcasesForDisplayUnit(displayUnit);
			}
		} else if (key.equals("collection")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInCollectionOfName(identifier, name);
			if (displayUnit != null) {
				return this.getCategoriesInShowcasesForDisplayUnit(displayUnit);
			}
		} else if (key.equals("panes")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInPanesOfName(identifier, name);
			if (displayUnit != null) {
				return this.getCategoriesInPanesForDisplayUnit(displayUnit);
			}
		} else if (key.equals("banner")) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInBannerOfName(identifier, name);
			if (displayUnit != null) {
				return this.getCategoriesInBannersForDisplayUnit(displayUnit);
			}
		}
		
		// An unknown key, or an identifier not found in the named container, gives null instead of
		// an empty list.
		return null;
	}

	@Override
	public String scriptLocalizedStringForKey( BKScriptContext context, String key )
	{
		// The lookup uses only the lower-cased language part of the default locale, so regional
		// variants share one table.
		String locale = Locale.getDefault().getLanguage().toLowerCase();
		
        String localizedString = this.getLocalizedStringForKey(key, locale);
        if (localizedString != null) {
            return localizedString;
        }
		// A missing translation falls back to the key itself, so the script always gets a non-null
		// string.
		return key;
	}

}
