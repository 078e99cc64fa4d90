package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Lists DisplayUnits from a StoreCatalog for both tile and grid layouts, taking items from an
 * explicit list, a sorted index array, or the catalog itself, with a separate set of search
 * results.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource,
BKTileView.Delegate,
BKGridView.DataSource,
BKGridView.Delegate    {
    
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private boolean mClearWhenSearch;
    protected HashMap<String, DisplayUnit> mDisplayUnitCache;
    protected ArrayList<DisplayUnit> mDisplayUnits;
    private int mFirstCell;
    protected HistoryList mHistoryList;
    private String mMembership;
    private String mName;
    private boolean mSearchMode;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected boolean mSearchingKeyword;
    protected boolean mSeriesMode;
    private CatalogSortRule mSortRule;
    private boolean mSortable;
    protected ArrayList<Integer> mSortedArray;
    protected boolean mUsesCollection;
    
    ////////////////////////////////////////////////////////////////////////////////
    public static interface DataSource {
        /**
         * The index is the cell position passed by the showcase view.
         */
        public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
        public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    public static interface Delegate extends UIScrollView.Delegate {
        /**
         * Index is the cell position, which may differ from the data index by mFirstCell.
         */
        public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }
    
    /**
     * Builds five positional script arguments: keyword, range location, range length, sort key,
     * sort order.
     */
    protected ArrayList<Object> getScriptArgumentsForKeyword(BKScriptContext scriptContext, String keyword, NSRange range, CatalogSortRule sortRule) {
        ArrayList<Object> arguments = new ArrayList<Object>();
        arguments.add(keyword);
        // Range values are boxed as Long for the script call.
        arguments.add(Long.valueOf(range.location));
        arguments.add(Long.valueOf(range.length));
        if (sortRule != null) {
            arguments.add(sortRule.sortKey);
            arguments.add(valueForSortOrder(sortRule.sortOrder));
        }
        else {
            // Nulls keep the argument count and positions fixed when no sort rule is given.
            arguments.add(null);
            arguments.add(null);
        }
        
        return arguments;
    }
    
    protected DisplayUnit getDisplayUnitForSubviews() {
        DisplayUnit displayUnit = null;
        
        // A unit for subviews exists only in series mode with a history list; otherwise null.
        if (mSeriesMode && mHistoryList != null) {
            displayUnit = getDisplayUnitForSeries(mHistoryList);
        }
        
        return displayUnit;
    }
    
    protected String getIdentifierForCurrentItem() {
        String identifier = null;
        
        // The current item is the most recent history entry, and only in series mode; otherwise
        // null.
        if (mSeriesMode && mHistoryList != null)
            identifier = mHistoryList.getRecentItem();
        
        return identifier;
    }
    
    protected StoreCatalog.ShowcaseSortOrder sortOrderForProperty(String property) {
        // NOORDER is the result when the property is absent.
        StoreCatalog.ShowcaseSortOrder sortOrder = StoreCatalog.ShowcaseSortOrder.NOORDER;
        String value;
        
        value = valueForProperty(property, null);
        if (value != null)
            sortOrder = sortOrderForValue(value);
        
        return sortOrder;
    }
    
    protected boolean isWaitingToSearch() {
        // True once search mode is on but no keyword search is running yet.
        return mSearchMode && !mSearchingKeyword;
    }
    
    // 受け取ったidentifierに該当するキャッシュDisplayUnitを返す
    protected DisplayUnit getCachedDisplayUnitForIdentifier(String identifier)    {
        // The identifier cache is locked on itself because it is read and changed from more than
        // one thread.
        synchronized (mDisplayUnitCache) {
            return mDisplayUnitCache.get(identifier);
        }
    }
    
    // DisplayUnitのキャッシュ
    protected void cacheDisplayUnit(DisplayUnit displayUnit)    {
        // A duplicate identifier replaces the earlier entry here, while the catalog is told about
        // every unit; the catalog call is made outside the lock.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
        }
        mCatalog.cacheDisplayUnit(displayUnit);
    }
    
    // DisplayUnitのキャッシュを解放
    protected void uncacheDisplayUnit(DisplayUnit displayUnit)    {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
        // Pairs with cacheDisplayUnit: the unit is dropped both locally and from the catalog.
        mCatalog.uncacheDisplayUnit(displayUnit);
    }
    
    protected void discardCachedDisplayUnits() {
        // Every cached unit is released from the catalog before the map is cleared, all under the
        // lock, so no entry can be added between the two steps.
        synchronized (mDisplayUnitCache) {
            for (Iterator<DisplayUnit> it = mDisplayUnitCache.values().iterator(); it.hasNext(); ) {
                DisplayUnit displayUnit = it.next();
                mCatalog.uncacheDisplayUnit(displayUnit);
            }
            mDisplayUnitCache.clear();
        }
    }
    
    protected int getNumberOfDisplayUnitsForImpl() {
        // Counts every slot, including ones whose unit has not been loaded yet.
        return mCachedDisplayUnits.size();
    }
    
    /**
     * Slots in mCachedDisplayUnits are null until loaded, and the index must be below its size
     * because ArrayList.get throws otherwise.
     */
    protected DisplayUnit getDisplayUnitAtIndexForImpl(int index) {
        DisplayUnit displayUnit = null;
        
        if (mCachedDisplayUnits.get(index) != null)
            displayUnit = mCachedDisplayUnits.get(index);
        else {
            // While background loading is needed a transient placeholder is returned and nothing
            // is stored, so the slot is filled on a later call.
            if (needsBackgroundLoading())
                displayUnit = DisplayUnit.getTransient();
            else {
                displayUnit = getDisplayUnitAtIndexForData(index);
                // Only a non-null unit is stored, so a failed lookup leaves the slot empty and is
                // retried on the next request.
                if (displayUnit != null)
                    mCachedDisplayUnits.set(index, displayUnit);
            }
        }
        
        return displayUnit;
    }
    
    protected DisplayUnit getDisplayUnitAtIndexForData(int index)    {
        return mSearchMode ? getSearchResultAtIndex(index) : getDisplayUnitAtIndex(index);
    }
    
    protected DisplayUnit getDisplayUnitAtIndexForCell(int cellIndex) {
        // Cell indexes are offset by mFirstCell, so with mFirstCell 2 cell 3 reads data index 5;
        // this path goes straight to the data and does not touch mCachedDisplayUnits.
        return mSearchMode ? getSearchResultAtIndex(cellIndex + mFirstCell) : getDisplayUnitAtIndex(cellIndex + mFirstCell);
    }
    
    // 表示対象となるDisplayUnitの数を返す
    protected int getNumberOfDisplayUnits()    {
        // An explicit mDisplayUnits list wins over mSortedArray, which wins over the catalog; the
        // lookup methods below keep the same precedence so counts and items agree.
        if (mDisplayUnits != null)
            return mDisplayUnits.size();
        else if (mSortedArray != null)
            return mSortedArray.size();
        else
            return getNumberOfDisplayUnitsInCatalog();
    }
    
    // 表示対象となるDisplayUnitを取得
    protected DisplayUnit getDisplayUnitAtIndex(int index)    {
        // Indexes past the end give null instead of throwing; the index must still be
        // non-negative, because ArrayList.get throws on a negative one.
        if (mDisplayUnits != null) {
            if (index < mDisplayUnits.size())
                return mDisplayUnits.get(index);
            
            return null;
        }
        else if (mSortedArray != null) {
            if (index < mSortedArray.size())
                return getDisplayUnitAtIndexInCatalog(mSortedArray.get(index));
            
            return null;
        }
        else
            return getDisplayUnitAtIndexInCatalog(index);
    }
    
    // 表示対象となるDisplayUnitの配列を返す
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range)    {
        if (mDisplayUnits != null) {
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            
            // A range is served only if its end does not pass the list size, so with 10 units a
            // range whose getMax() is 10 is returned and one whose getMax() is 11 yields null,
            // never a partial list.
            if (range.getMax() < mDisplayUnits.size() + 1)
                return NSArray.getObjectsAtIndexes(mDisplayUnits, indexes);
            else
                return null;
        }
        else
            return getDisplayUnitsAtRangeInCatalog(range);
    }
    
    // 検索結果の数を返す
    protected int getNumberOfSearchResults()    {
        // Without search results the full list stands in, unless mClearWhenSearch is set, in which
        // case the count is 0 so no fallback items are asked for.
        if (mSearchResults != null)
            return mSearchResults.size();
        else
            return mClearWhenSearch ? 0: getNumberOfDisplayUnits();
    }
    
    // 検索結果のDisplayUnitを取得
    protected DisplayUnit getSearchResultAtIndex(int index)    {
        // Falls back to the regular display units, matching the count above when mClearWhenSearch
        // is off.
        if (mSearchResults != null) {
            if (index < mSearchResults.size())
                return mSearchResults.get(index);
            
            return null;
        }
        else
            return getDisplayUnitAtIndex(index);
    }
    
    // 表示対象となるDisplayUnitをキャッシュ配列に格納
    protected void cacheDisplayUnitAtIndex(DisplayUnit displayUnit, int index)    {
        // ArrayList.set does not grow the list, so the index must already be within
        // mCachedDisplayUnits.
        mCachedDisplayUnits.set(index, displayUnit);
    }
    
    // カタログの全データから対象となるDisplayUnitの数を返す
    protected int getNumberOfDisplayUnitsInCatalog()    {
        // Category narrows the set, mUsesCollection picks collection over showcase data, and a
        // non-null membership adds a further filter; the other catalog lookups below branch the
        // same way.
        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier(), mMembership);
                else
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
            }
            else {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(mName, mCategory.getIdentifier(), mMembership);
                else
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(mName, mCategory.getIdentifier());
            }
        }
        else {
            if (mUsesCollection) {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName, mMembership);
                else
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
            }
            else {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(mName, mMembership);
                else
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(mName);
            }
        }
    }
    
    // カタログの全データから対象となるDisplayUnitを取得
    protected DisplayUnit getDisplayUnitAtIndexInCatalog(int index)    {
        // When mSortedArray exists the index is already a catalog position taken from it, so the
        // unsorted lookup is used and the order comes from mSortedArray; the sort rule applies
        // only when sortable and no such array is present.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule);
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mSortRule);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mSortRule);
                }
            }
        }
        else    {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership);
                    else
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier());
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership);
                    else
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier());
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName, mMembership);
                    else
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName, mMembership);
                    else
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName);
                }
            }
        }
    }
    
    // カタログの全データから対象となるDisplayUnitの配列を返す
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCatalog(NSRange range)    {
        // Same rule as the single lookup: the sort rule is applied only when sortable and no
        // mSortedArray is set.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mSortRule);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mSortRule);
                }
            }
        }
        else    {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier());
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier());
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName, mMembership);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName, mMembership);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName);
                }
            }
        }
    }
    
    // キーワードで検索する（ここでは常に空の結果を返す）
    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeInCatalog(NSRange range, String keyword) {
        // A new list on each call, so callers may modify the result.
        ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        return displayUnits;
    }
    
    // 対象となるDisplayUnitの数を返す (for series mode)
    protected int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesIdentifiers) {
        // Series counts always come from the catalog with the same category, collection and
        // membership filters, ignoring mDisplayUnits and mSortedArray.
        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                else
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), seriesIdentifiers);
            }
            else {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                else
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), seriesIdentifiers);
            }
        }
        else {
            if (mUsesCollection) {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(mName, mMembership, seriesIdentifiers);
                else
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(mName, seriesIdentifiers);
            }
            else {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(mName, mMembership, seriesIdentifiers);
                else
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(mName, seriesIdentifiers);
            }
        }
    }
    
}
