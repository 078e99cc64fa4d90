package net.jalsavo.storebase;

import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Serves as data source and delegate for both a tile view and a grid view. Either layout is fed
 * from the same catalog lookups below.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
	/**
	 * Extends UIScrollView.Delegate, so one object receives scroll events as well as taps and long
	 * presses on cells. The index is the cell's position in the showcase list.
	 */
	public interface Delegate extends UIScrollView.Delegate {

		void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
		void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
	}

	/**
	 * Supplies every view the showcase shows. Only the cell method receives an index. The empty,
	 * search intro, header, footer and toolbar views are chosen from a display unit alone.
	 */
	public interface DataSource {

		ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
		ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

		ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
	}

	/**
	 * Maps a list position to a display unit restricted to the given series identifiers. The eight
	 * catalog calls cover each combination of sort rule, category filter, and collection or
	 * showcase source. A null mMembership selects the overload without a membership argument
	 * instead of passing null through.
	 */
	protected DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> seriesIdentifiers) {
		DisplayUnit displayUnit;
		// The catalog applies getSortRule() only while mSortable is true and mSortedArray is still
		// null. Once mSortedArray is set, the unsorted queries in the else branch run even for a
		// sortable view. Keep this test identical in every index and range method so that a single
		// lookup and a range lookup of the same position resolve against the same order.
		if (mSortable && (mSortedArray == null)) {
			if (mCategory != null) {
				if (mUsesCollection) /* sortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
					}
				}
			}
			else {
				if (mUsesCollection) /* sortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, seriesIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, seriesIdentifiers, getSortRule());
					}
				}
			}
		}
		else {
			if (mCategory != null) {
				if (mUsesCollection) /* unsortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), seriesIdentifiers);
					}
				}
				else /* unsortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), seriesIdentifiers);
					}
				}
			}
			else {
				if (mUsesCollection) /* unsortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, mMembership, seriesIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, seriesIdentifiers);
					}
				}
				else /* unsortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, mMembership, seriesIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, seriesIdentifiers);
					}
				}
			}
		}
		return displayUnit;
	}

	/**
	 * Range form of getDisplayUnitAtIndexForSeriesList with the same branching. The range is
	 * forwarded unchanged, so its location and length are in the same index space as the
	 * single-index lookup. For example, location 20 and length 10 should yield what indices 20 to
	 * 29 yield one by one.
	 */
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(NSRange range, ArrayList<String> seriesIdentifiers) {
		ArrayList<DisplayUnit> displayUnitArray;
		if (mSortable && (mSortedArray == null)) {
			if (mCategory != null) {
				if (mUsesCollection) /* sortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
					}
				}
			}
			else {
				if (mUsesCollection) /* sortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
					}
				}
			}
		}
		else {
			if (mCategory != null) {
				if (mUsesCollection) /* unsortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
					}
				}
				else /* unsortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
					}
				}
			}
			else {
				if (mUsesCollection) /* unsortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
					}
				}
				else /* unsortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
					}
				}
			}
		}
		return displayUnitArray;
	}

	/**
	 * No catalog search runs here. Every call returns a new empty list whatever the range, text or
	 * identifiers are, so callers get zero results and never null.
	 */
	protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForSeriesList(NSRange range, String searchText, ArrayList<String> seriesIdentifiers) {
		return new ArrayList<DisplayUnit>();
	}

	/**
	 * Counts the display units for the item list. There is no sort branch because ordering cannot
	 * change a count. Category, source and membership must still narrow the count exactly as they
	 * narrow the item lookups, or the count and the valid indices would disagree.
	 */
	protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemIdentifiers) {
		int numberOfDisplayUnits;
		if (mCategory != null) {
			if (mUsesCollection) /* uses collections && item list */ {
				if (mMembership != null) {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
				}
				else {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), itemIdentifiers);
				}
			}
			else /* uses showcases && item list */ {
				if (mMembership != null) {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
				}
				else {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), itemIdentifiers);
				}
			}
		}
		else {
			if (mUsesCollection) /* uses collections && item list */ {
				if (mMembership != null) {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, mMembership, itemIdentifiers);
				}
				else {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, itemIdentifiers);
				}
			}
			else /* uses showcases && item list */ {
				if (mMembership != null) {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, mMembership, itemIdentifiers);
				}
				else {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, itemIdentifiers);
				}
			}
		}
		return numberOfDisplayUnits;
	}

	/**
	 * Item-list counterpart of getDisplayUnitAtIndexForSeriesList. The branching order is the
	 * same: sort rule first, then category, then collection or showcase, then membership.
	 */
	protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemIdentifiers) {
		DisplayUnit displayUnit;
		if (mSortable && (mSortedArray == null)) {
			if (mCategory != null) {
				if (mUsesCollection) /* sortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
					}
				}
			}
			else {
				if (mUsesCollection) /* sortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, itemIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, itemIdentifiers, getSortRule());
					}
				}
			}
		}
		else {
			if (mCategory != null) {
				if (mUsesCollection) /* unsortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), itemIdentifiers);
					}
				}
				else /* unsortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), itemIdentifiers);
					}
				}
			}
			else {
				if (mUsesCollection) /* unsortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, mMembership, itemIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, itemIdentifiers);
					}
				}
				else /* unsortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, mMembership, itemIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, itemIdentifiers);
					}
				}
			}
		}
		return displayUnit;
	}

	/**
	 * Range form of getDisplayUnitAtIndexForItemList. It must branch the same way so that a range
	 * and its individual indices see one ordering.
	 */
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(NSRange range, ArrayList<String> itemIdentifiers) {
		ArrayList<DisplayUnit> displayUnitArray;
		if (mSortable && (mSortedArray == null)) {
			if (mCategory != null) {
				if (mUsesCollection) /* sortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
					}
				}
			}
			else {
				if (mUsesCollection) /* sortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
					}
				}
			}
		}
		else {
			if (mCategory != null) {
				if (mUsesCollection) /* unsortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
					}
				}
				else /* unsortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
					}
				}
			}
			else {
				if (mUsesCollection) /* unsortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, itemIdentifiers);
					}
				}
				else /* unsortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, itemIdentifiers);
					}
				}
			}
		}
		return displayUnitArray;
	}

	/**
	 * Like the series search, this always returns a new empty list and never queries the catalog.
	 */
	protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForItemList(NSRange range, String searchText, ArrayList<String> itemIdentifiers) {
		return new ArrayList<DisplayUnit>();
	}

	/**
	 * Picks the unit the header is built from, in this order. First comes the unit named by the
	 * "header-display-unit" property, then mCategory, then mDisplayUnitForSubviews. The last one
	 * may be null, so the result may be null.
	 */
	protected DisplayUnit getHeaderDisplayUnit() {
		String identifier = valueForProperty("header-display-unit", null);

		if (identifier != null) {
			DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);

			// The subview unit's data dictionary is prepended onto the unit returned below itself.
			// No copy is made in this method.
			if (mDisplayUnitForSubviews != null) {
				displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return displayUnit;
		}

		if (mCategory != null) {
			// This prepends onto mCategory, the same object that the footer and toolbar lookups
			// also prepend onto and return. Each of those calls therefore acts on one shared
			// category unit.
			if (mDisplayUnitForSubviews != null) {
				mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return mCategory;
		}

		return mDisplayUnitForSubviews;
	}

	/**
	 * Same precedence as the header, keyed by the "footer-display-unit" property: named unit, then
	 * mCategory, then mDisplayUnitForSubviews, which may be null.
	 */
	protected DisplayUnit getFooterDisplayUnit() {
		String identifier = valueForProperty("footer-display-unit", null);

		if (identifier != null) {
			DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);

			if (mDisplayUnitForSubviews != null) {
				displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return displayUnit;
		}

		if (mCategory != null) {
			if (mDisplayUnitForSubviews != null) {
				mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return mCategory;
		}

		return mDisplayUnitForSubviews;
	}

	/**
	 * Same precedence as the header, keyed by the "toolbar-display-unit" property: named unit,
	 * then mCategory, then mDisplayUnitForSubviews, which may be null.
	 */
	protected DisplayUnit getToolbarDisplayUnit() {
		String identifier = valueForProperty("toolbar-display-unit", null);

		if (identifier != null) {
			DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);

			if (mDisplayUnitForSubviews != null) {
				displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return displayUnit;
		}

		if (mCategory != null) {
			if (mDisplayUnitForSubviews != null) {
				mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return mCategory;
		}

		return mDisplayUnitForSubviews;
	}

	/**
	 * Every count, index and range lookup in this class goes through this catalog.
	 */
	private StoreCatalog mCatalog;
	/**
	 * Optional. When null, the catalog overloads without a membership argument are used.
	 */
	private String mMembership;
	/**
	 * Passed to every catalog query as the name of the collection or showcase to read from.
	 */
	private String mName;
	/**
	 * Optional. When null, queries are not narrowed by category. The header, footer and toolbar
	 * lookups then skip straight to mDisplayUnitForSubviews.
	 */
	private DisplayUnit mCategory;
	/**
	 * True selects the catalog's collection queries and false its showcase queries. The count,
	 * index and range methods all honour it.
	 */
	protected boolean mUsesCollection;
	/**
	 * This flag alone does not make the catalog sort. mSortedArray must also be null.
	 */
	private boolean mSortable;
	/**
	 * While non-null, lookups are made without a sort rule regardless of mSortable.
	 */
	protected ArrayList<Integer> mSortedArray;

	/**
	 * Its data dictionary is prepended to the unit returned by the header, footer or toolbar
	 * lookup, and it is their last fallback. It may be null.
	 */
	protected DisplayUnit mDisplayUnitForSubviews;
}
