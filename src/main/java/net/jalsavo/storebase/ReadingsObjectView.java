/*
 * Shows a reading list as showcase cells. In normal mode the cells are the recently read books. In
 * series mode they are either all series of the reading history or the items of the one series
 * history held in mHistoryList. buildDisplayUnits fills exactly one of mItemList and mSeriesList
 * with identifiers that pass the filter, and sortDisplayUnits then orders that list. The count,
 * index and range methods turn its entries into cached DisplayUnits keyed "READINGS:<identifier>".
 * Every removal path deletes an entry from its backing store and from the local list, so the
 * reported counts stay in step. A "preview" action becomes "open" when the item belongs to a
 * purchased product.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Count, index and range lookups and sorting act here only when getName() is "__DEFAULT__"; other
 * layouts leave them to ShowcaseObjectView.
 */
public class ReadingsObjectView extends ShowcaseObjectView {
    /**
     * Decides which entries isItemFiltered keeps: "complete", "incomplete" and "all" are
     * recognised and any other value hides every item; for series only "all" lets anything
     * through.
     */
    private String mFilter;
    /**
     * When set, isItemFiltered drops expired items and items of type "preview" before the filter
     * is looked at.
     */
    private boolean mHidesExpiredItems, mHidesPreviewItems;

    //; identifiers built by buildDisplayUnits; only one of them is set at a time
    protected ArrayList<String> mItemList, mSeriesList;

    public ReadingsObjectView(Context context, Rect bounds) {
        super(context, bounds);
    }

    //--------------------------------------------------------------------------
    // properties
    //--------------------------------------------------------------------------

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The defaults show everything: filter "all", with neither expired nor preview items
        // hidden.
        mFilter = valueForProperty("filter", "all");
        mHidesExpiredItems = boolValueForProperty("hides-expired-items", false);
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
    }

    /**
     * The new value only takes effect at the next buildDisplayUnits; when the view is active the
     * current subviews are hidden first and the data is reloaded at once, otherwise nothing is
     * rebuilt now.
     */
    public void setFilter(String aFilter) {
        mFilter = aFilter;

        if (activated()) {
            disappearSubviews();
            reloadData();
        }
    }

    //--------------------------------------------------------------------------
    // view
    //--------------------------------------------------------------------------

    @Override
    public void reloadReadingsView() {
        super.reloadReadingsView();

        //; update all data
        scheduleToReload();
    }

    @Override
    public void removeCellForIdentifier(String cellIdentifier) {
        // Cell identifiers have the form "READINGS:<identifier>" made by getDisplayUnitForItem and
        // getDisplayUnitForSeries, so "READINGS:B100" yields "B100"; an identifier without a colon
        // makes strings[1] throw.
        String[] strings = cellIdentifier.split(":"); // strip the prefix of the cell identifier
        String identifier = strings[1];

        // Uses the same three-way choice as buildDisplayUnits, so the entry is removed from the
        // store and list actually being shown.
        if (isSeriesMode()) {
            if (mHistoryList != null) {
                mHistoryList.removeItem(identifier);
                mItemList.remove(identifier); //; important to do!
            }
            else {
                mReadingHistory.removeSeriesForIdentifier(identifier);
                mSeriesList.remove(identifier); //; important to do!
            }
        }
        else {
            // A book identifier not found in storage leaves recent books and mItemList unchanged,
            // though the base class still removes the cell.
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item != null) {
                mRecentBooks.removeItem(item);
                mItemList.remove(identifier); //; important to do!
            }
        }

        // Runs last, so both the backing store and the local list are already shortened when the
        // base class removes the cell.
        super.removeCellForIdentifier(cellIdentifier);
    }

    @Override
    public void removeSelectedCells() {
        // Walks from the last index down because each removal shortens mItemList or mSeriesList;
        // going backwards keeps the smaller indices still to visit pointing at the same display
        // units. A null slot in mSelectedArray marks an unselected cell.
        for (int i = mSelectedArray.size() - 1; i >= 0; i--) {
            if (mSelectedArray.get(i) == null) { //; check selected
                continue;
            }
            DisplayUnit displayUnit = getDisplayUnitAtIndex(i);
            // Series units carry their identifier under "series" and item units under "item"; each
            // branch reads only the key that fits the current mode.
            String seriesIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series");
            String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");

            if (isSeriesMode()) {
                if (mHistoryList != null) {
                    mHistoryList.removeItem(identifier);
                    mItemList.remove(identifier); //; important to do!
                }
                else {
                    mReadingHistory.removeSeriesForIdentifier(seriesIdentifier);
                    mSeriesList.remove(seriesIdentifier); //; important to do!
                }
            }
            else {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                if (item != null) {
                    mRecentBooks.removeItem(item);
                    mItemList.remove(identifier); //; important to do!
                }
            }
        }

        super.removeSelectedCells();
    }

    //--------------------------------------------------------------------------
    // data
    //--------------------------------------------------------------------------

    @Override
    public void buildDisplayUnits() {
        // There are three sources: the items of one series history when mHistoryList is set, every
        // series of the reading history, or the recent books; the filter is applied while the
        // identifiers are copied.
        if (isSeriesMode()) {
            if (mHistoryList != null) {
                mItemList = getItemListForIdentifiers(mHistoryList.getItems(), mFilter);
                mSeriesList = null;
            }
            else {
                mSeriesList = getSeriesListForIdentifiers(mReadingHistory.getSeriesList(), mFilter);
                mItemList   = null;
            }
        }
        else {
            mItemList   = getItemListForIdentifiers(mRecentBooks.getItemIdentifiers(), mFilter);
            mSeriesList = null;
        }
    }

    @Override
    public void sortDisplayUnits() {
        //; only the default layout is sorted here
        if (getName().equals("__DEFAULT__")) {
            // A non-null mSeriesList means the reading-history branch was taken; otherwise
            // mItemList holds recent books or one series' items, both compared as books. The
            // sorted result replaces the field rather than being sorted in place.
            if (mSeriesList != null) {
                Comparator<String> comparator = getComparatorForSeriesWithSortRule(getSortRule());
                mSeriesList = NSArray.getSortedArrayUsingComparator(mSeriesList, comparator);
            }
            else {
                Comparator<String> comparator = getComparatorForItemWithSortRule(getSortRule());
                mItemList = NSArray.getSortedArrayUsingComparator(mItemList, comparator);
            }
        }
    }

    @Override
    public void removeDisplayUnit(DisplayUnit displayUnit) {
        // Same per-mode removal as removeSelectedCells for a single unit, but no base class method
        // is called afterwards.
        String seriesIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series");
        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");

        if (isSeriesMode()) {
            if (mHistoryList != null) {
                mHistoryList.removeItem(identifier);
                mItemList.remove(identifier); //; important to do!
            }
            else {
                mReadingHistory.removeSeriesForIdentifier(seriesIdentifier);
                mSeriesList.remove(seriesIdentifier); //; important to do!
            }
        }
        else {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item != null) {
                mRecentBooks.removeItem(item);
                mItemList.remove(identifier); //; important to do!
            }
        }
    }

    //--------------------------------------------------------------------------
    // templates
    //--------------------------------------------------------------------------

    @Override
    protected DisplayUnit getDisplayUnitForSubviews() {
        // While one series history is shown, the subviews get the series unit built from that
        // history instead of the base class default.
        if (isSeriesMode() && mHistoryList != null) {
            return getDisplayUnitForSeries(mHistoryList);
        }
        else
            return super.getDisplayUnitForSubviews();
    }

    //--------------------------------------------------------------------------
    // recycling
    //--------------------------------------------------------------------------

    //; important: mSeriesList may be null
    @Override
    public int getNumberOfDisplayUnits() {
        // Whichever list buildDisplayUnits left non-null decides the mode, the same test
        // getDisplayUnitAtIndex and getDisplayUnitsAtRange use.
        if (mSeriesList != null) {
            return getNumberOfDisplayUnitsForSeriesList(mSeriesList);
        }
        else {
            return getNumberOfDisplayUnitsForItemList(mItemList);
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mSeriesList != null) {
            return getDisplayUnitAtIndexForSeriesList(index, mSeriesList);
        }
        else {
            return getDisplayUnitAtIndexForItemList(index, mItemList);
        }
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        if (mSeriesList != null) {
            return getDisplayUnitsAtRangeForSeriesList(range, mSeriesList);
        }
        else {
            return getDisplayUnitsAtRangeForItemList(range, mItemList);
        }
    }

    //--
    //; NUMBER OF DISPLAY UNITS

    @Override
    protected int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesArray) {
        // In the default layout there is exactly one unit per series identifier; any other layout
        // lets the base class count.
        if (getName().equals("__DEFAULT__")) {
            return seriesArray.size();
        }
        else {
            return super.getNumberOfDisplayUnitsForSeriesList(seriesArray);
        }
    }

    //--
    //; DISPLAY UNIT AT INDEX

    @Override
    protected DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> seriesList) {
        if (getName().equals("__DEFAULT__")) {
            // Each entry is resolved to its series history and then to a unit; the unit cache
            // means repeated requests for one series reuse the same unit.
            String seriesIdentifier = seriesList.get(index);
            HistoryList historyList = mReadingHistory.getSeriesHistoryForIdentifier(seriesIdentifier);
            return getDisplayUnitForSeries(historyList);
        }
        else
            return super.getDisplayUnitAtIndexForSeriesList(index, seriesList);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(NSRange range, ArrayList<String> seriesList) {
        if (getName().equals("__DEFAULT__")) {
            ArrayList<DisplayUnit> displayUnitArray = new ArrayList<DisplayUnit>();
            // Covers indices from range.location up to but not including range.getMax(); an index
            // past the end of seriesList throws.
            for (int i = (int) range.location; i < range.getMax(); i++) {
                String seriesIdentifier = seriesList.get(i);
                HistoryList historyList = mReadingHistory.getSeriesHistoryForIdentifier(seriesIdentifier);
                DisplayUnit displayUnit = getDisplayUnitForSeries(historyList);
                displayUnitArray.add(displayUnit);
            }

            return displayUnitArray;
        }
        else
            return super.getDisplayUnitsAtRangeForSeriesList(range, seriesList);
    }

    //--

    @Override
    protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemList) {
        // One unit per book identifier in the default layout, as with series above.
        if (getName().equals("__DEFAULT__")) {
            return itemList.size();
        }
        else {
            return super.getNumberOfDisplayUnitsForItemList(itemList);
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemList) {
        if (getName().equals("__DEFAULT__")) {
            // Every identifier here came from getItemListForIdentifiers, which only kept
            // identifiers whose item was found in storage when the list was built.
            String identifier = itemList.get(index);
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);

            return getDisplayUnitForItem(item);
        }
        else
            return super.getDisplayUnitAtIndexForItemList(index, itemList);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(NSRange range, ArrayList<String> itemList) {
        if (getName().equals("__DEFAULT__")) {
            ArrayList<DisplayUnit> displayUnitArray = new ArrayList<>();
            // Same half-open index walk as the series version, building one unit per book.
            for (int i = (int) range.location; i < range.getMax(); i++) {
                String identifier = itemList.get(i);
                MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                DisplayUnit displayUnit = getDisplayUnitForItem(item);
                displayUnitArray.add(displayUnit);
            }

            return displayUnitArray;
        }
        else
            return super.getDisplayUnitsAtRangeForItemList(range, itemList);
    }

    //--------------------------------------------------------------------------
    // actions
    //--------------------------------------------------------------------------

    @Override
    public void performAction(String actionName, PapyrusActionParams params) {
        // "open" is passed on untouched, "preview" may be rewritten, and any other action goes to
        // the base class.
        if (actionName.equals("open")) {
            didFireAction(actionName, params);
        }
        else if (actionName.equals("preview")) {
            //; a purchased item is opened instead of previewed
            String identifier = params.valueForProperty("item");
            String target = null;
            // Only the action name changes; params keep the same "item", so the open handler gets
            // the previewed identifier. A missing "item" or an unknown store item leaves the
            // action as "preview".
            StoreItem item = (identifier != null) ? getMainStore().getItemForIdentifier(identifier) : null;
            StoreProduct product = (item != null) ? getPurchasedProductContainsItem(item) : null;
            if (product != null)
                target = "open";
            else
                target = actionName;

            didFireAction(target, params);
        }
        else
            super.performAction(actionName, params);
    }

    //--------------------------------------------------------------------------
    // filtering
    //--------------------------------------------------------------------------

    protected ArrayList<String> getSeriesListForIdentifiers(ArrayList<String> identifierList, String filter) {
        // Adds historyList.getIdentifier() rather than the input identifier; with any filter other
        // than "all" the result is empty.
        ArrayList<String> result = new ArrayList<>();

        for (String identifier : identifierList) {
            HistoryList historyList = mReadingHistory.getSeriesHistoryForIdentifier(identifier);

            if (isSeriesFiltered(historyList, filter)) {
                result.add(historyList.getIdentifier());
            }
        }

        return result;
    }

    /**
     * Keeps identifiers in input order; ordering is left to sortDisplayUnits.
     */
    protected ArrayList<String> getItemListForIdentifiers(ArrayList<String> identifierList, String filter) {
        ArrayList<String> result = new ArrayList<>();

        for (String identifier : identifierList) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);

            if (isItemFiltered(item, filter)) {
                result.add(item.getIdentifier());
            }
        }

        return result;
    }

    /**
     * True means the series is shown; the history itself is never examined.
     */
    protected boolean isSeriesFiltered(HistoryList historyList, String filter) {
        if (filter.equals("all")) {
            return true;
        }
        else
            return false;
    }

    /**
     * True means the item is kept. With "incomplete" an item at progress 0.5 is kept and one at 1
     * dropped; with "complete" only progress exactly 1 passes.
     */
    protected boolean isItemFiltered(MyBooksItem item, String filter) {
        if (mHidesExpiredItems && item.expired()) { // filter is expired item
            return false;
        }

        if (mHidesPreviewItems && item.getType().equals("preview")) {
            return false;
        }

        if (filter.equals("complete")) {
            return (item.getReadingProgress() == 1) ? true : false;
        }
        else if (filter.equals("incomplete")) {
            return (item.getReadingProgress() < 1) ? true : false;
        }
        else if (filter.equals("all")) {
            return true;
        }
        else
            return false;
    }

    //--------------------------------------------------------------------------
    // display unit
    //--------------------------------------------------------------------------

    @Override
    protected DisplayUnit getDisplayUnitForSeries(HistoryList historyList) {
        HashMap<String, Object> dataDict;
        // Uses the same "READINGS:" prefix as item units, which removeCellForIdentifier strips off
        // again.
        String identifier = String.format("READINGS:%s", historyList.getIdentifier());
        // A cached unit is returned as is, so the dictionary below is only built when no unit is
        // cached for this identifier.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit != null) {
            return displayUnit;
        }

        dataDict = new HashMap<String, Object>();
        dataDict.put("id", identifier);
        dataDict.put("series", historyList.getIdentifier());
        dataDict.put("template", "series");
        // "recent-item" is left out when the history has none.
        if (historyList.getRecentItem() != null)
            dataDict.put("recent-item", historyList.getRecentItem());

        // Series and item units share the other constructor arguments, so the "template", "series"
        // and "item" keys are what tell them apart.
        displayUnit = new DisplayUnit(identifier, "showcase", "readings", dataDict);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForItem(MyBooksItem item) {
        HashMap<String, Object> dataDict;
        String identifier = String.format("READINGS:%s", item.getIdentifier());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit != null) {
            return displayUnit;
        }

        dataDict = new HashMap<String, Object>();

        dataDict.put("id", identifier);
        dataDict.put("item", item.getIdentifier());
        // The item's type serves as template name; title, author and product are added only when
        // not null, so absent values are missing keys rather than null entries.
        dataDict.put("template", item.getType());

        //; define metadata
        if (item.getTitle() != null)
            dataDict.put("title", item.getTitle());
        if (item.getAuthor() != null)
            dataDict.put("author", item.getAuthor());
        if (item.getProduct() != null)
            dataDict.put("product", item.getProduct());

        displayUnit = new DisplayUnit(identifier, "showcase", "readings", dataDict);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    @Override
    protected String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
        // The base class template wins; only an empty name falls back to the type of the item
        // under "item", and a series unit or an unknown item keeps the empty name.
        String templateName = super.getTemplateForDisplayUnit(displayUnit);
        if (templateName.length() == 0) {
            MyBooksItem item = null;
            String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
            if (identifier.length() > 0) {
                item = mBooksStorage.getItemForIdentifier(identifier);
            }
            if (item != null)
                templateName = item.getType();
        }

        return templateName;
    }

    //--------------------------------------------------------------------------
    // sort
    //--------------------------------------------------------------------------

    protected Comparator<String> getComparatorForSeriesWithSortRule(CatalogSortRule sortRule) {
        final MyBooksItem.MyBooksSortType sortType = getSortTypeForSortRule(sortRule);
        final MyBooksItem.MyBooksSortOrder sortOrder = getSortOrderForSortRule(sortRule);

        // Each series is ranked by its most recent item, and a series without one is compared as a
        // null item. The item comparator is fetched again on every comparison.
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                Comparator<MyBooksItem> itemComparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
                MyBooksItem item1 = null, item2 = null;

                HistoryList history1 = mReadingHistory.getSeriesHistoryForIdentifier(s1);
                HistoryList history2 = mReadingHistory.getSeriesHistoryForIdentifier(s2);

                item1 = (history1.getRecentItem() != null) ? mBooksStorage.getItemForIdentifier(history1.getRecentItem()) : null;
                item2 = (history2.getRecentItem() != null) ? mBooksStorage.getItemForIdentifier(history2.getRecentItem()) : null;

                return itemComparator.compare(item1, item2);
            }
        };

        return comparator;
    }

    protected Comparator<String> getComparatorForItemWithSortRule(CatalogSortRule sortRule) {
        final MyBooksItem.MyBooksSortType sortType = getSortTypeForSortRule(sortRule);
        final MyBooksItem.MyBooksSortOrder sortOrder = getSortOrderForSortRule(sortRule);

        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                // Both identifiers are looked up in book storage and compared as books with the
                // rule's sort type and order.
                Comparator<MyBooksItem> itemComparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);

                MyBooksItem item1 = mBooksStorage.getItemForIdentifier(s1);
                MyBooksItem item2 = mBooksStorage.getItemForIdentifier(s2);

                return itemComparator.compare(item1, item2);
            }
        };

        return comparator;
    }

    protected MyBooksItem.MyBooksSortType getSortTypeForSortRule(CatalogSortRule sortRule) {
        // A null sortKey becomes "", so it sorts by BOOKCASE, like any unrecognised key; "title",
        // for example, gives TITLE.
        String sort = ((sortRule.sortKey != null) ? sortRule.sortKey : "");

        if (sort.equals("id"))       return MyBooksItem.MyBooksSortType.IDENTIFIER;
        else
        if (sort.equals("date"))     return MyBooksItem.MyBooksSortType.DATE;
        else
        if (sort.equals("title"))    return MyBooksItem.MyBooksSortType.TITLE;
        else
        if (sort.equals("author"))   return MyBooksItem.MyBooksSortType.AUTHOR;
        else
        if (sort.equals("reading"))  return MyBooksItem.MyBooksSortType.READING;
        else
        if (sort.equals("expired"))  return MyBooksItem.MyBooksSortType.EXPIRED;
        else
        if (sort.equals("download")) return MyBooksItem.MyBooksSortType.DOWNLOAD;
        else
            return MyBooksItem.MyBooksSortType.BOOKCASE;
    }

    protected MyBooksItem.MyBooksSortOrder getSortOrderForSortRule(CatalogSortRule sortRule) {
        // Any order other than ascending or descending, null included, maps to NOORDER.
        if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING)
            return MyBooksItem.MyBooksSortOrder.ASCENDING;
        else
        if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
            return MyBooksItem.MyBooksSortOrder.DESCENDING;
        else
            return MyBooksItem.MyBooksSortOrder.NOORDER;
    }
}
