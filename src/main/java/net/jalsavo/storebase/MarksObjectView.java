/*
 * Lists a reader's items, or the individual marks inside them, from one bookcase as showcase
 * display units narrowed by a filter string. setObject reads the bookcase, filter and
 * preview-hiding properties. buildDisplayUnits then fills exactly one of mItemList (item
 * identifiers) or mMarkList (item and mark pairs), and the count, index and range accessors use
 * whichever is non-null. Units come from getDisplayUnitForItem or getDisplayUnitForMark, which
 * reuse cached units by identifier. performAction records an item's recent location before
 * forwarding open or preview, and a filter action swaps the filter.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class MarksObjectView extends ShowcaseObjectView
{
    public MarksObjectView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // When the bookcase property is absent, "__DEFAULT__" is looked up, and
        // getBookcaseForIdentifier falls back to the default bookcase if no bookcase matches. The
        // filter defaults to reading.
        mBookcase = getBookcaseForIdentifier(valueForProperty("bookcase", "__DEFAULT__"));
        mFilter = valueForProperty("filter", "reading");
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
    }

    protected MyBooksItemList mBookcase;
    /**
     * The filters call equals on this value, so it must not be null; setObject defaults it and
     * performAction only passes non-null values.
     */
    private String mFilter;
    private boolean mHidesPreviewItems;

    public void setFilter(String filter) {
        mFilter = filter;
        // The view only reloads when activated; otherwise the new filter is used at the next
        // buildDisplayUnits.
        if (activated()) {
            disappearSubviews();
            reloadData();
        }
    }

    protected MyBooksGroup mSeries;
    protected MyBooksItem mItem;
    /**
     * Item identifiers to show; whenever this is non-null the accessors use it instead of
     * mMarkList.
     */
    protected ArrayList<String> mItemList;
    /**
     * Each entry maps item to a MyBooksItem and mark to one of that item's PapyrusMark objects.
     */
    protected ArrayList<HashMap<String,Object>> mMarkList;

    @Override
    protected void buildDisplayUnits() {
        super.buildDisplayUnits();

        // Series mode needs a history list; its identifier selects the series, and unfolds-marks
        // picks one unit per mark instead of one per item.
        if (isSeriesMode() && mHistoryList != null) {
            mSeries = getSeriesForIdentifier(mHistoryList.getIdentifier(), mBookcase);
            if (boolValueForProperty("unfolds-marks", false)) {
                mMarkList = getMarkListForSeries(mSeries, mFilter);
                mItemList = null;
            } else {
                mItemList = getItemListForSeries(mSeries, mFilter);
                mMarkList = null;
            }
        } else {
            String itemIdentifier = valueForProperty("item", null);
            if (itemIdentifier != null) {
                mItem = getItemForIdentifierInBookcase(itemIdentifier, mBookcase);
                // A missing item gives an empty mark list rather than null, so
                // getNumberOfDisplayUnitsForMarkList returns 0.
                mMarkList = (mItem != null) ? getMarkListForItem(mItem, mFilter) : new ArrayList<HashMap<String,Object>>();
                mItemList = null;
            } else if (boolValueForProperty("unfolds-marks", false)) {
                mMarkList = getMarkListForBookcase(mBookcase, mFilter);
                mItemList = null;
            } else {
                mItemList = getItemListForBookcase(mBookcase, mFilter);
                mMarkList = null;
            }
        }
    }

    @Override
    protected void removeDisplayUnit(DisplayUnit displayUnit) {
        super.removeDisplayUnit(displayUnit);
    }

    @Override
    protected DisplayUnit getDisplayUnitForSubviews() {
        // When a single item was resolved from the item property, the subviews show that item's
        // unit.
        if (mItem != null)
            return getDisplayUnitForItem(mItem);
        else
            return super.getDisplayUnitForSubviews();
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // mItemList takes priority; mMarkList is only read when mItemList is null.
        if (mItemList != null)
            return getNumberOfDisplayUnitsForItemList(mItemList);
        else
            return getNumberOfDisplayUnitsForMarkList(mMarkList);
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mItemList != null)
            return getDisplayUnitAtIndexForItemList(index, mItemList);
        else
            return getDisplayUnitAtIndexForMarkList(index, mMarkList);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        if (mItemList != null)
            return getDisplayUnitsAtRangeForItemList(range, mItemList);
        else
            return getDisplayUnitsAtRangeForMarkList(range, mMarkList);
    }

    @Override
    protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemList) {
        // Only a view named "__DEFAULT__" shows one unit per identifier; other names use the
        // superclass grouping.
        if (getName().equals("__DEFAULT__"))
            return itemList.size();
        else
            return super.getNumberOfDisplayUnitsForItemList(itemList);
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemList) {
        if (getName().equals("__DEFAULT__")) {
            String itemIdentifier = itemList.get(index);
            // Identifiers in the list come from bookcase items, so the storage lookup is expected
            // to find them.
            MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
            return getDisplayUnitForItem(item);
        } else {
            return super.getDisplayUnitAtIndexForItemList(index, itemList);
        }
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(NSRange range, ArrayList<String> itemList) {
        if (getName().equals("__DEFAULT__")) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            // The range is half-open: location 2 and length 3 visit indexes 2, 3 and 4.
            for (int i = (int)range.location; i < range.getMax(); i++) {
                String itemIdentifier = itemList.get(i);
                MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                DisplayUnit displayUnit = getDisplayUnitForItem(item);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        } else {
            return super.getDisplayUnitsAtRangeForItemList(range, itemList);
        }
    }

    protected int getNumberOfDisplayUnitsForMarkList(ArrayList<HashMap<String,Object>> markList) {
        return markList.size();
    }

    protected DisplayUnit getDisplayUnitAtIndexForMarkList(int index, ArrayList<HashMap<String,Object>> markList) {
        // Each entry is built by getMarkListForItem, so both the item and mark keys are present.
        HashMap markInfo = NSArray.getDictionaryAtIndex(markList, index);
        MyBooksItem item = (MyBooksItem)markInfo.get("item");
        PapyrusMark mark = (PapyrusMark)markInfo.get("mark");
        return getDisplayUnitForMark(mark, item);
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForMarkList(NSRange range, ArrayList<HashMap<String,Object>> markList) {
        ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        for (int i = (int)range.location; i < range.getMax(); i++) {
            HashMap markInfo = NSArray.getDictionaryAtIndex(markList, i);
            MyBooksItem item = (MyBooksItem)markInfo.get("item");
            PapyrusMark mark = (PapyrusMark)markInfo.get("mark");
            DisplayUnit displayUnit = getDisplayUnitForMark(mark, item);
            displayUnits.add(displayUnit);
        }
        return displayUnits;
    }

    public HashMap<String,String> getTemplateVariables() {
        HashMap<String, String> vars = super.getTemplateVariables();
        if (vars != null)
            return vars;
        else
            return null;
    }

    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> vars = super.getTemplateVariablesForDisplayUnit(displayUnit);
        // A null result from the superclass is replaced by an empty map, so callers always receive
        // a map.
        if (vars == null)
            vars = new HashMap<>();
        return vars;
    }

    public HashMap<String,String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null)
            environment = new HashMap<>();
        // FILTER gives templates the current filter name.
        environment.put("FILTER", mFilter);
        return environment;
    }

    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null)
            environment = new HashMap<>();
        return environment;
    }

    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("open")) {

            String itemIdentifier = params.valueForProperty("item");
            // Without an item parameter, nothing is recorded and no action fires.
            if (itemIdentifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                // The location parameter defaults to the item's current recent location, so the
                // stored location only changes when a location is passed. The volume, a null third
                // argument and the current time are passed along with it.
                item.setRecentLocationForEpisode(
                    params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)),
                    item.getVolume(),
                    null,
                    new Date()
                );
                didFireAction(action, params);
            }

        } else if (action.equals("preview")) {

            String itemIdentifier = params.valueForProperty("item");
            if (itemIdentifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                item.setRecentLocationForEpisode(
                    params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)),
                    item.getVolume(),
                    null,
                    new Date()
                );
                // A preview of an item found in the store that belongs to a purchased product is
                // fired as open instead.
                StoreItem storeItem = getMainStore().getItemForIdentifier(item.getIdentifier());
                StoreProduct purchasedProduct = null;
                if (storeItem != null)
                    purchasedProduct = getPurchasedProductContainsItem(storeItem);
                if (purchasedProduct != null)
                    action = "open";
                didFireAction(action, params);
            }

        } else if (action.equals("filter")) {

            String filter = params.valueForProperty("filter");
            // A filter action without a filter value leaves the view unchanged.
            if (filter != null)
                setFilter(filter);

        } else {

            super.performAction(action, params);

        }
    }

    protected ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
        ArrayList<String> result = new ArrayList<>();
        // With unfolds-series, each group is replaced by its filtered children; otherwise a group
        // is tested as one item.
        boolean unfoldsSeries = boolValueForProperty("unfolds-series", false);
        for (MyBooksItem item : bookcase.getItems()) {
            if (!(item instanceof MyBooksGroup) || !unfoldsSeries) {
                if (isItemFiltered(item, filter))
                    result.add(item.getIdentifier());
            } else {
                result.addAll(getItemListForSeries((MyBooksGroup)item, filter));
            }
        }
        return result;
    }

    protected ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter) {
        ArrayList<String> result = new ArrayList<>();
        for (MyBooksItem item : series.getItems())
            if (isItemFiltered(item, filter))
                result.add(item.getIdentifier());
        return result;
    }

    protected ArrayList<HashMap<String,Object>> getMarkListForBookcase(MyBooksItemList bookcase, String filter) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        for (MyBooksItem item : bookcase.getItems()) {
            // Groups are always expanded here, whatever unfolds-series says, and the group itself
            // is never tested against the filter.
            if (item instanceof MyBooksGroup) {
                result.addAll(getMarkListForSeries((MyBooksGroup) item, filter));
            } else if (isItemFiltered(item, filter)) {
                result.addAll(getMarkListForItem(item, filter));
            }
        }
        return result;
    }

    protected ArrayList<HashMap<String,Object>> getMarkListForSeries(MyBooksGroup series, String filter) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        for (MyBooksItem item : series.getItems())
            if (isItemFiltered(item, filter))
                result.addAll(getMarkListForItem(item, filter));
        return result;
    }

    protected ArrayList<HashMap<String,Object>> getMarkListForItem(MyBooksItem item, String filter) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        int numberOfMarks = item.getNumberOfMarks();

        for (int i = 0; i < numberOfMarks; i++) {
            // A map is built for every mark, but only marks that pass the filter are kept, in mark
            // index order.
            HashMap<String, Object> markInfo = new HashMap<>();
            PapyrusMark mark = item.getMarkAtIndex(i);
            markInfo.put("item", item);
            markInfo.put("mark", mark);
            if (isMarkFiltered(mark, filter))
                result.add(markInfo);
        }

        return result;
    }

    protected boolean isItemFiltered(MyBooksItem item, String filter) {
        // Preview items are dropped under every filter, including all, when hides-preview-items is
        // set.
        if (mHidesPreviewItems && item.getType().equals("preview"))
            return false;
        if (filter.equals("reading")) {
            // For reading, an item without reading marks falls through to the final false; unknown
            // filter names also give false.
            if (item.hasReadingMarks())
                return true;
        } else if (filter.equals("memo")) {
            return item.getNumberOfMemos() > 0;
        } else if (filter.equals("highlight")) {
            return item.getNumberOfHighlights() > 0;
        } else if (filter.equals("bookmark")) {
            return item.getNumberOfBookmarks() > 0;
        } else if (filter.equals("clip")) {
            return item.getNumberOfClipMarks() > 0;
        } else if (filter.equals("question")) {
            return item.getNumberOfQuestionMarks() > 0;
        } else if (filter.equals("all")) {
            return true;
        }
        return false;
    }

    protected boolean isMarkFiltered(PapyrusMark mark, String filter) {
        if (filter.equals("reading")) {
            // reading accepts only marks whose type is bookmark or highlight.
            for (String type : NSArray.getArrayWithObjects("bookmark", "highlight"))
                if (mark.getType().equals(type))
                    return true;
        } else if (filter.equals("highlight")) {
            if (mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;
                // Highlights and memos are both PapyrusHighlight objects, told apart by note text:
                // an empty note counts as a highlight, and any text counts as a memo. Marks that
                // are not highlights are rejected under these two filters.
                return highlight.getNoteText().length() == 0;
            }
        } else if (filter.equals("memo")) {
            if (mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;
                return highlight.getNoteText().length() > 0;
            }
        } else if (filter.equals(mark.getType())) {
            return true;
        } else if (filter.equals("all")) {
            return true;
        }
        return false;
    }

    protected MyBooksItemList getBookcaseForIdentifier(String identifier) {
        MyBooksItemList list = getBookcaseStorage().getBookcaseForIdentifier(identifier);
        if (list == null)
            list = getBookcaseStorage().getDefaultBookcase();
        return list;
    }

    protected MyBooksGroup getSeriesForIdentifier(String identifier, MyBooksItemList bookcase) {
        MyBooksItem series = bookcase.getItemForIdentifier(identifier);
        // A missing identifier or a non-group match yields a new group for that identifier, so
        // mSeries is never null.
        if (series instanceof MyBooksGroup)
            return (MyBooksGroup)series;
        else
            return new MyBooksGroup(identifier, getMainStore());
    }

    protected MyBooksItem getItemForIdentifierInBookcase(String identifier, MyBooksItemList bookcase) {
        MyBooksItem item = bookcase.getItemForIdentifier(identifier);
        // The bookcase is searched first; only if it has no match is storage asked.
        if (item == null)
            item = mBooksStorage.getItemForIdentifier(identifier);
        return item;
    }

    protected DisplayUnit getDisplayUnitForItem(MyBooksItem item) {
        HashMap<String, Object> properties = new HashMap<>();
        // Item units use identifiers such as "MARKS:b1", so the same item reuses its cached unit,
        // and counts are not rebuilt here while that unit stays cached.
        String identifier = String.format("MARKS:%s", item.getIdentifier());

        // Attempts to re-use DisplayUnit.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null)
            return displayUnit;

        properties.put("id", identifier);
        properties.put("item", item.getIdentifier());
        if (item.getTitle() != null)
            properties.put("title", item.getTitle());
        if (item.getAuthor() != null)
            properties.put("author", item.getAuthor());
        // The progress fraction is scaled to a percentage, for example 0.25 becomes 25.
        properties.put("reading-progress", NSString.getStringWithDouble(100 * item.getReadingProgress()));
        properties.put("bookmark-count", NSString.getStringWithInteger(item.getNumberOfBookmarks()));
        properties.put("highlight-count", NSString.getStringWithInteger(item.getNumberOfHighlights()));
        properties.put("memo-count", NSString.getStringWithInteger(item.getNumberOfMemos()));
        properties.put("clip-count", NSString.getStringWithInteger(item.getNumberOfClipMarks()));
        properties.put("question-count", NSString.getStringWithInteger(item.getNumberOfQuestionMarks()));

        displayUnit = new DisplayUnit(identifier, "showcase", "marks", properties);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForMark(PapyrusMark mark, MyBooksItem item) {
        HashMap<String, Object> properties = new HashMap<>();
        // The identifier combines the item identifier, the mark location and the mark length. For
        // example, item "b1" with a mark at location 40 of length 12 gives "MARK:b1:40:12".
        String identifier = String.format("MARK:%s:%d:%d", item.getIdentifier(), mark.getLocation(), mark.getLength());

        // Attempts to re-use DisplayUnit.
        DisplayUnit displayUnit =  getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null)
            return displayUnit;

        properties.put("id", identifier);
        properties.put("item", item.getIdentifier());
        properties.put("type", mark.getType());
        // The template starts as the mark type and is changed to memo below for highlights with
        // notes.
        properties.put("template", mark.getType());
        properties.put("created-at", getStringFromDate(mark.getMarkedTime()));
        properties.put("location", NSString.getStringWithInteger(mark.getLocation()));
        properties.put("length", NSString.getStringWithInteger(mark.getLength()));
        properties.put("contents", mark.getPreviewText());
        if (item.getVolume() > 0)
            properties.put("position", NSString.getStringWithDouble((float)mark.getLocation() / item.getVolume() * 100.0f));
        if (mark instanceof PapyrusReadingMark) {
            if (mark instanceof PapyrusHighlight) {
                PapyrusHighlight highlight = (PapyrusHighlight)mark;
                // The color index is zero-based and stored one-based, so index 0 becomes "1".
                properties.put("color", NSString.getStringWithInteger(highlight.getColorIndex() + 1));
                if (highlight.getNoteText().length() > 0) {
                    // A highlight with a note is presented as a memo.
                    properties.put("type", "memo");
                    properties.put("template", "memo");
                    properties.put("memo", highlight.getNoteText());
                }
            }
        }
        if (mark instanceof PapyrusInputMark) {
            PapyrusInputMark inputMark = (PapyrusInputMark)mark;
            // Input marks also carry their points and a yes or no right-answer flag.
            properties.put("points", NSString.getStringWithInteger(inputMark.getPoints()));
            properties.put("right-answer", inputMark.isRightAnswer() ? "yes" : "no");
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "marks", properties);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    protected String getStringFromDate(Date date) {
        NSDateFormatter dateFormatter = new NSDateFormatter();
        // A new formatter is made on each call with a 24-hour, year-first pattern.
        dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormatter.getStringFromDate(date);
    }
}
