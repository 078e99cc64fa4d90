/*
 * Keeps one named bookcase of books and series groups, loads it from a per-identifier data file
 * under the storage base path when constructed, and writes it back asynchronously when
 * synchronized after a change. Two lists are kept: mBookcaseItems holds the user's manual
 * arrangement, which is what gets saved, and mItemList holds what callers see in the current sort.
 * List mutators update mItemList, update mBookcaseItems directly or let it catch up later, keep
 * mSeriesList in step for group items, and set mDataAltered so synchronize knows a save is needed.
 * Most public methods lock on the instance, and a nested Bridge exposes a small subset to scripts.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortOrder;
import net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreSeries;

public class MyBooksItemList implements MyBooksItemListExport {

    // instance
    protected MyBooksStorage mBooksStorage;
    /**
     * The manual (bookcase) order, and the one saved to disk; while the sort type is BOOKCASE it
     * can lag behind mItemList, and synchronize and setSortType copy mItemList into it before it
     * is relied on.
     */
    protected ArrayList<MyBooksItem> mBookcaseItems;
    /**
     * The list callers see: the bookcase order in BOOKCASE mode, otherwise the same items sorted
     * by the current comparator.
     */
    protected ArrayList<MyBooksItem> mItemList;
    /**
     * Series groups currently present in mItemList, keyed by identifier, so series lookups need no
     * scan of the list.
     */
    protected HashMap<String, MyBooksGroup>  mSeriesList;
    /**
     * Free-form values set by callers or scripts, saved as a nested dictionary under the
     * "dataDict" key.
     */
    protected HashMap<String, Object> mDataDict;

    // private
    private String mIdentifier;
    private String mBasePath;
    private String mTitle;
    private MyBooksSortType mSortType;
    private MyBooksSortOrder mSortOrder;

    // indicator
    protected boolean mDataAltered;

    // constructor
    public MyBooksItemList(String identifier, MyBooksStorage booksStorage) {
        mIdentifier = identifier;
        mBasePath = booksStorage.getBasePath();
        mBooksStorage = booksStorage;

        // Defaults for a new bookcase or for a data file that lacks these keys; loadData overrides
        // them from saved data.
        mTitle = "__UNTITLED__";
        mSortType = MyBooksSortType.BOOKCASE;
        mSortOrder = MyBooksSortOrder.NOORDER;
        mBookcaseItems = new ArrayList<MyBooksItem>();
        mItemList = new ArrayList<MyBooksItem>();
        mSeriesList = new HashMap<String,MyBooksGroup>();
        mDataDict = new HashMap<String,Object>();

        // Must run after the collections above exist, because loadData writes into mDataDict and
        // replaces the lists.
        loadData();
    }

    // getter
    public String getIdentifier() {
        return mIdentifier;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getTitle() {
        return mTitle;
    }

    public ArrayList<MyBooksItem> getItems() {
        synchronized (this) {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // change the list.
            return new ArrayList<MyBooksItem>(mItemList);
        }
    }

    public MyBooksSortType getSortType() {
        return mSortType;
    }

    public MyBooksSortOrder getSortOrder() {
        return mSortOrder;
    }

    // actions
    public void synchronize() {
        synchronized (this) {
            // In BOOKCASE mode the live arrangement is in mItemList while saveData writes
            // mBookcaseItems, so this copy must come first or reorderings since the last sort
            // change would not be saved.
            if (mSortType == MyBooksSortType.BOOKCASE) {
                mBookcaseItems = new ArrayList<MyBooksItem>(mItemList);
            }
            // 변경된 내용이 있을 때에만 Bookcase를 저장한다.
            if (mDataAltered == true) {
                saveData();
            }
        }
    }

    public void discard() {
        synchronized (this) {
            // Deletes only the saved file; the in-memory lists and mDataAltered are untouched, so
            // a later synchronize with pending changes writes the file again.
            String pathForDataFile = getPathForDataFile();
            if (BKFileManager.fileExistsAtPath(pathForDataFile))
                BKFileManager.removeItemAtPath(pathForDataFile);
        }
    }

    public void setTitle(String title) {
        synchronized (this) {
            mTitle = title;
            mDataAltered = true;
        }
    }

    public void setSortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
        synchronized (this) {
            // Nothing happens when both type and order are unchanged, which also leaves
            // mDataAltered as it was.
            if (mSortType != sortType || mSortOrder != sortOrder) {
                if (mSortType == MyBooksSortType.BOOKCASE) {
                    // Leaving bookcase mode: keep the arrangement made in mItemList.
                    mBookcaseItems = new ArrayList<MyBooksItem>(mItemList);
                }
                mSortType = sortType;
                mSortOrder = sortOrder;
                // Switching to BOOKCASE rebuilds mItemList from the snapshot taken above or
                // earlier; switching to another type re-sorts mItemList in place.
                sortItemsBySortType(sortType, sortOrder);
            }
        }
    }

    public void sortItemsBySortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
        synchronized (this) {
            if (sortType == MyBooksSortType.BOOKCASE) {
                // The visible list becomes a copy of the bookcase snapshot, discarding whatever
                // sorted order mItemList had.
                mItemList = new ArrayList<MyBooksItem>(mBookcaseItems);
            }
            else {
                Comparator<MyBooksItem> comparator = getComparatorForSortType(sortType, sortOrder);
                // Null comes back for BOOKCASE and any type without a comparator, and the list
                // then keeps its current order.
                if (comparator != null) {
                    Collections.sort(mItemList, comparator);
                }
            }
            // Set even when the order did not change, so any call makes the next synchronize save.
            mDataAltered = true;
        }
    }

    public void insertItem(MyBooksItem item, int index) {
        synchronized (this) {
            // In a sorted view the caller's index refers to the bookcase order; in BOOKCASE mode
            // mItemList itself is the bookcase and mBookcaseItems catches up on synchronize or a
            // sort change.
            if (mSortType != MyBooksSortType.BOOKCASE) {
                mBookcaseItems.add(index, item);
            }

            if (mSortType != MyBooksSortType.BOOKCASE) {
                // 정렬된 목록에서는 정렬 순서에 맞는 위치에 삽입한다.
                Comparator<MyBooksItem> comparator = getComparatorForSortType(mSortType, mSortOrder);
                if (comparator != null) {
                    // The caller's index is replaced by the position the helper finds for the item
                    // in the sorted mItemList, so a sorted view stays sorted.
                    index = NSArray.getIndexOfObjectInSortedArrayUsingComparator(mItemList, item, comparator);
                }
            }

            mItemList.add(index, item);
            // Groups are registered so addItemToSeries, removeItemInSeries and
            // containsItemInSeries can find them by identifier.
            if (item instanceof MyBooksGroup) {
                mSeriesList.put(item.getIdentifier(), (MyBooksGroup)item);
            }
            mDataAltered = true;
        }
    }

    public void removeItem(MyBooksItem item) {
        synchronized (this) {
            if (mSortType != MyBooksSortType.BOOKCASE) {
                // The bookcase copy is edited directly only in sorted modes; in BOOKCASE mode it
                // is refreshed from mItemList later.
                mBookcaseItems.remove(item);
            }
            // If the item is absent nothing is removed, but the list is still marked altered.
            mItemList.remove(item);
            if (item instanceof MyBooksGroup) {
                mSeriesList.remove(item.getIdentifier());
            }
            mDataAltered = true;
        }
    }

    public void removeItemAtIndex(int index) {
        synchronized (this) {
            // Fetched before removal so the same object can be removed from mBookcaseItems and
            // mSeriesList; an index outside 0..size-1 throws before any list is touched.
            MyBooksItem item = mItemList.get(index);
            if (mSortType != MyBooksSortType.BOOKCASE) {
                mBookcaseItems.remove(item);
            }
            mItemList.remove(index);
            if (item instanceof MyBooksGroup) {
                mSeriesList.remove(item.getIdentifier());
            }
            mDataAltered = true;
        }
    }

    public void removeAllItems() {
        synchronized (this) {
            if (mSortType != MyBooksSortType.BOOKCASE) {
                mBookcaseItems.clear();
            }
            mItemList.clear();
            // Emptied in both modes since no groups remain in mItemList.
            mSeriesList.clear();
            mDataAltered = true;
        }
    }

    public void addItemToSeries(MyBooksItem item) {
        synchronized (this) {
            // A book can belong to several series and joins the group of each; a group missing
            // from mSeriesList is created first.
            for (String identifier : NSArray.safeArray(item.getSeries())) {
                MyBooksGroup serialItem = mSeriesList.get(identifier);
                if (serialItem == null) {
                    serialItem = createSeriesForIdentifier(identifier);
                    // insertItem registers the new group in mSeriesList and, in a sorted view,
                    // places it at its sorted position instead of index 0; the lock is reentrant,
                    // so the nested call does not block.
                    insertItem(serialItem, 0);
                }
                serialItem.addItem(item);
            }
            mDataAltered = true;
        }
    }

    public void removeItemInSeries(MyBooksItem item) {
        synchronized (this) {
            for (String identifier : NSArray.safeArray(item.getSeries())) {
                MyBooksGroup serialItem = mSeriesList.get(identifier);
                if (serialItem != null) {
                    serialItem.removeItem(item);
                    // A group left with no books is dropped from the list, and removeItem also
                    // drops it from mSeriesList.
                    if (serialItem.getNumberOfItems() == 0) {
                        removeItem(serialItem);
                    }
                }
            }
            mDataAltered = true;
        }
    }

    public boolean containsItemInSeries(MyBooksItem item) {
        synchronized (this) {
            for (String identifier : NSArray.safeArray(item.getSeries())) {
                MyBooksGroup serialItem = mSeriesList.get(identifier);
                if (serialItem != null) {
                    // True as soon as any one of the item's series groups holds it.
                    if (serialItem.containsItem(item)) return true;
                }
            }
            return false;
        }
    }

    // properties
    public int getNumberOfItems() {
        synchronized (this) {
            return mItemList.size();
        }
    }

    public MyBooksItem getItemAtIndex(int index) {
        synchronized (this) {
            // Throws for an index outside 0..size-1, as ArrayList.get does.
            return mItemList.get(index);
        }
    }

    public int getIndexOfItem(MyBooksItem item) {
        synchronized (this) {
            // Returns -1 when the item is not in the visible list.
            return mItemList.indexOf(item);
        }
    }

    public boolean containsItem(MyBooksItem item) {
        synchronized (this) {
            return mItemList.contains(item);
        }
    }

    public boolean hasExpiryItems() {
        synchronized (this) {
            // True only for an item that has an expiry date and has not yet expired; items without
            // a date or already expired are skipped.
            for (MyBooksItem item : mItemList) {
                if (item.getExpiredDate() != null) {
                    if (!item.expired()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public MyBooksItem getItemForIdentifier(String identifier) {
        synchronized (this) {
            for (MyBooksItem item : mItemList) {
                // Only top-level entries are compared, so a group matches by its own identifier
                // but books inside groups are not searched.
                if (item.getIdentifier().equals(identifier))
                    return item;
            }
            return null;
        }
    }

    public int getNumberOfValidBooks() {
        synchronized (this) {
            int count = 0;
            for (MyBooksItem item : mItemList) {
                if (item.hasValidBook())
                    ++ count;
            }
            return count;
        }
    }

    // value / data-dict
    public void setObjectForKey(String key, Object object) {
        synchronized (this) {
            mDataDict.put(key, object);
            mDataAltered = true;
        }
    }

    public void removeObjectForKey(String key) {
        synchronized (this) {
            mDataDict.remove(key);
            mDataAltered = true;
        }
    }

    public Object getObjectForKey(String key) {
        synchronized (this) {
            return mDataDict.get(key);
        }
    }

    // helper
    private void loadData() {
        // 1. Data Dictionary
        HashMap dataDict = NSDictionary.getDictionaryWithContentsOfFile(getPathForDataFile());
        // An empty dictionary means nothing was saved yet, and the constructor's defaults stay in
        // place.
        if (!dataDict.isEmpty()) {
            // - title 및 sort-key는 데이터가 없으면 기본값으로 대처한다.
            String title = NSDictionary.getStringForKey(dataDict, "title");
            mTitle = (title != null) ? title : mTitle;

            Number sortTypeNum = NSDictionary.getNumberForKey(dataDict, "sortType");
            // Sort type and order are stored as enum ordinals, so reordering or inserting
            // constants in MyBooksSortType or MyBooksSortOrder changes how existing files load; a
            // saved 2, for example, loads as values()[2], the third constant.
            mSortType = (sortTypeNum != null) ? MyBooksSortType.values()[sortTypeNum.intValue()] : mSortType;

            Number sortOrderNum = NSDictionary.getNumberForKey(dataDict, "sortOrder");
            mSortOrder = (sortOrderNum != null) ? MyBooksSortOrder.values()[sortOrderNum.intValue()] : mSortOrder;

            HashMap dataDictToLoad = NSDictionary.getDictionaryForKey(dataDict, "dataDict");
            dataDictToLoad = NSDictionary.safeDictionary(dataDictToLoad);
            NSDictionary.setDictionary(mDataDict, dataDictToLoad);

            // 2. Item List
            ArrayList<String> identifiers = NSDictionary.getArrayForKey(dataDict, "items");
            // The file holds book identifiers only; groups are rebuilt here from each book's
            // series.
            ArrayList<MyBooksItem> itemList = getItemListForIdentifiers(identifiers);

            // 3. Series List
            HashMap<String, MyBooksGroup> seriesList = getSeriesListForItemList(itemList);

            // Both lists start from the same regrouped order; the sort below then turns mItemList
            // into the saved view when the saved type is not BOOKCASE.
            mBookcaseItems = new ArrayList<MyBooksItem>(itemList);
            mItemList = new ArrayList<MyBooksItem>(itemList);
            mSeriesList = new HashMap<String, MyBooksGroup>(seriesList);

            sortItemsBySortType(mSortType, mSortOrder);
        }

        // Cleared after the sort, which sets it, so loading alone never triggers a save.
        mDataAltered = false;
    }

    private void saveData() {
        HashMap dataDict = new HashMap();
        // Groups are flattened to their member books, so the file holds book identifiers in
        // bookcase order and loadData regroups them.
        ArrayList<String> identifiers = getIdentifiersForItemList(mBookcaseItems);
        dataDict.put("title", mTitle);
        dataDict.put("sortType", mSortType.ordinal());
        dataDict.put("sortOrder", mSortOrder.ordinal());
        dataDict.put("dataDict", new HashMap<String,Object>(mDataDict));
        dataDict.put("items", identifiers);

        // 항목은 항상 책장(mBookcaseItems) 순서로 저장된다.
        // 저장은 공용 writer를 통해 비동기로 처리한다.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), dataDict);

        // Cleared once the write is handed to the shared writer, not when the write finishes.
        mDataAltered = false;
    }

    private String getPathForDataFile() {
        String fileName = String.format("bookcase_%s.xml", mIdentifier);
        // Example: identifier "shelf1" gives "bookcase_shelf1.xml", while "__DEFAULT__" and
        // "Default" both map to "bookcase.xml" in the base path.
        fileName = (mIdentifier.equals("__DEFAULT__") || mIdentifier.equals("Default")) ? "bookcase.xml" : fileName;
        return NSString.getStringByAppendingPathComponent(mBasePath, fileName);
    }

    // 시리즈에 속한 책은 시리즈 그룹으로 묶어서 목록을 만든다.
    private ArrayList<MyBooksItem> getItemListForIdentifiers(ArrayList<String> identifiers) {
        ArrayList<MyBooksItem> itemList = new ArrayList<MyBooksItem>();
        HashMap<String, MyBooksGroup> seriesList = new HashMap<String, MyBooksGroup>();

        for (String identifier : NSArray.safeArray(identifiers)) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);

            // Books in a series are not listed themselves; each joins its group, and the group
            // takes the position of its first book, so identifiers X (series S), Y (no series), Z
            // (series S) give [group S holding X and Z, Y].
            if (item.hasSeries()) {
                // A book in two series is added to both groups.
                for (String instanceOfSeries : item.getSeries()) {
                    MyBooksGroup serialItem = seriesList.get(instanceOfSeries);
                    if (serialItem == null) {
                        serialItem = createSeriesForIdentifier(instanceOfSeries);
                        seriesList.put(instanceOfSeries, serialItem);
                        itemList.add(serialItem);
                    }
                    serialItem.addItem(item);
                }
            }
            else {
                itemList.add(item);
            }
        }
        return itemList;
    }


    private ArrayList<String> getIdentifiersForItemList(ArrayList<MyBooksItem> items) {
        // Sized to the item count, though groups may contribute more identifiers than that.
        ArrayList<String> identifiers = new ArrayList<String>(items.size());
        for (MyBooksItem item : NSArray.safeArray(items)) {
            if (item instanceof MyBooksGroup) {
                MyBooksGroup serialItem = (MyBooksGroup)item;
                for (MyBooksItem instanceOfItem : serialItem.getItems()) {
                    identifiers.add(instanceOfItem.getIdentifier());
                }
            } else {
                identifiers.add(item.getIdentifier());
            }
        }
        return identifiers;
    }

    private HashMap<String, MyBooksGroup> getSeriesListForItemList(ArrayList<MyBooksItem> items) {
        HashMap<String, MyBooksGroup> seriesList = new HashMap<String, MyBooksGroup>();
        for (MyBooksItem item : NSArray.safeArray(items)) {
            if (item instanceof MyBooksGroup) {
                // Only top-level groups are collected, keyed by their own identifier.
                seriesList.put(item.getIdentifier(), (MyBooksGroup)item);
            }
        }
        return seriesList;
    }

    private MyBooksGroup createSeriesForIdentifier(String identifier)
    {
        // The group starts empty; title, author, publisher and date are copied only when the store
        // has a series record for this identifier.
        MyBooksGroup serialItem = new MyBooksGroup(identifier, mBooksStorage.getMainStore());
        StoreSeries series = MainStore.getMainStore().getSeriesForIdentifier(identifier);
        if (series != null) {
            serialItem.setTitle(series.getTitle());
            serialItem.setAuthor(series.getAuthor());
            serialItem.setPublisher(series.getPublisher());
            serialItem.setPublicationDate(series.getPublicationDate());
        }
        return serialItem;
    }

    /**
     * Builds a comparator for each text or date sort type, where DESCENDING swaps the arguments;
     * BOOKCASE and any type not listed get null.
     */
    public static Comparator<MyBooksItem> getComparatorForSortType(final MyBooksSortType sortType, final MyBooksSortOrder sortOrder) {
        if (sortType == MyBooksSortType.TITLE) {
            return new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem itemA, MyBooksItem itemB) {
                    // Any order other than DESCENDING, NOORDER included, sorts ascending.
                    if (sortOrder == MyBooksSortOrder.DESCENDING)
                        return NSString.compare(itemB.getTitle(), itemA.getTitle());
                    else
                        return NSString.compare(itemA.getTitle(), itemB.getTitle());
                }
            };
        }
        else if (sortType == MyBooksSortType.AUTHOR) {
            return new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem itemA, MyBooksItem itemB) {
                    if (sortOrder == MyBooksSortOrder.DESCENDING)
                        return NSString.compare(itemB.getAuthor(), itemA.getAuthor());
                    else
                        return NSString.compare(itemA.getAuthor(), itemB.getAuthor());
                }
            };
        }
        else if (sortType == MyBooksSortType.DATE) {
            return new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem itemA, MyBooksItem itemB) {
                    if (sortOrder == MyBooksSortOrder.DESCENDING)
                        return NSDate.compare(itemB.getPublicationDate(), itemA.getPublicationDate());
                    else
                        return NSDate.compare(itemA.getPublicationDate(), itemB.getPublicationDate());
                }
            };
        }
        else if (sortType == MyBooksSortType.IDENTIFIER) {
            return new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem itemA, MyBooksItem itemB) {
                    if (sortOrder == MyBooksSortOrder.DESCENDING)
                        return NSString.compare(itemB.getIdentifier(), itemA.getIdentifier());
                    else
                        return NSString.compare(itemA.getIdentifier(), itemB.getIdentifier());
                }
            };
        }
        else if (sortType == MyBooksSortType.READING) {
            return new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem itemA, MyBooksItem itemB) {
                    // A missing reading date counts as the epoch, so never-read items come first
                    // in ascending order and last in descending order.
                    Date dateA = (itemA.getLastReadingDate() != null) ? itemA.getLastReadingDate() : new Date(0);
                    Date dateB = (itemB.getLastReadingDate() != null) ? itemB.getLastReadingDate() : new Date(0);
                    if (sortOrder == MyBooksSortOrder.DESCENDING)
                        return NSDate.compare(dateB, dateA);
                    else
                        return NSDate.compare(dateA, dateB);
                }
            };
        }
        else if (sortType == MyBooksSortType.EXPIRED) {
            return new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem itemA, MyBooksItem itemB) {
                    // Items without an expiry date are treated as expiring at the epoch and sort
                    // as the earliest.
                    Date dateA = (itemA.getExpiredDate() != null) ? itemA.getExpiredDate() : new Date(0);
                    Date dateB = (itemB.getExpiredDate() != null) ? itemB.getExpiredDate() : new Date(0);
                    if (sortOrder == MyBooksSortOrder.DESCENDING)
                        return NSDate.compare(dateB, dateA);
                    else
                        return NSDate.compare(dateA, dateB);
                }
            };
        }
        else if (sortType == MyBooksSortType.DOWNLOAD) {
            return new Comparator<MyBooksItem>() {
                public int compare(MyBooksItem itemA, MyBooksItem itemB) {
                    // Items never downloaded likewise count as downloaded at the epoch.
                    Date dateA = (itemA.getDownloadDate() != null) ? itemA.getDownloadDate() : new Date(0);
                    Date dateB = (itemB.getDownloadDate() != null) ? itemB.getDownloadDate() : new Date(0);
                    if (sortOrder == MyBooksSortOrder.DESCENDING)
                        return NSDate.compare(dateB, dateA);
                    else
                        return NSDate.compare(dateA, dateB);
                }
            };
        }
        else
            return null;
    }

    // MyBooksItemListExport
    @Override
    public int scriptNumberOfItems(BKScriptContext context) {
        return getNumberOfItems();
    }

    @Override
    public Object scriptItemAtIndex(BKScriptContext context, int index) {
        return getItemAtIndex(index);
    }

    @Override
    public void scriptSortItemsBySortKey(BKScriptContext context, String sortKey, boolean ascending) {
        MyBooksSortOrder sortOrder = (ascending == true) ? MyBooksSortOrder.ASCENDING : MyBooksSortOrder.DESCENDING;
        // This reorders mItemList without changing mSortType or mSortOrder; any key not matched
        // below restores the bookcase order.
        if (sortKey.equals("id"))
            sortItemsBySortType(MyBooksSortType.IDENTIFIER, sortOrder);
        else if (sortKey.equals("date"))
            sortItemsBySortType(MyBooksSortType.DATE, sortOrder);
        else if (sortKey.equals("title"))
            sortItemsBySortType(MyBooksSortType.TITLE, sortOrder);
        else if (sortKey.equals("author"))
            sortItemsBySortType(MyBooksSortType.AUTHOR, sortOrder);
        else if (sortKey.equals("reading"))
            sortItemsBySortType(MyBooksSortType.READING, sortOrder);
        else if (sortKey.equals("expired"))
            sortItemsBySortType(MyBooksSortType.EXPIRED, sortOrder);
        else if (sortKey.equals("download"))
            sortItemsBySortType(MyBooksSortType.DOWNLOAD, sortOrder);
        else
            sortItemsBySortType(MyBooksSortType.BOOKCASE, sortOrder);
    }

    @Override
    public Object scriptValueForKey(BKScriptContext context, String key, Object value) {
        // value가 null이면 값을 읽고, 아니면 값을 설정한다. (title은 읽기 전용)
        if (key.equals("title")) {
            // Title is read-only from scripts: a non-null value is ignored and null is returned.
            if (value != null) {
                return null;
            } else {
                return mTitle;
            }
        }
        else {
            // For other keys a non-null value is stored and null returned, while null reads the
            // key, so a script cannot store null or remove a key this way.
            if (value != null) {
                setObjectForKey(key, value);
                return null;
            } else {
                return getObjectForKey(key);
            }
        }
    }

    @Override
    public void scriptSynchronize(BKScriptContext context) {
        synchronize();
    }

    // Export
    public interface Export {
        int count();
        Object item(int index);
        void sort(String sortKey, boolean ascending);
        Object value(String key, Object value);
        void synchronize();
    }

    // Bridge
    public static class Bridge extends JSObject implements Export {
        private MyBooksItemList mItemList;

        public Bridge(BKScriptContext ctx, MyBooksItemList itemList) {
            // The Export interface is handed to the JSObject base; each method below forwards to
            // the matching script method of the wrapped list with the current context.
            super(ctx, MyBooksItemList.Export.class);
            mItemList = itemList;
        }

        public int count() {
            BKScriptContext context = (BKScriptContext)getContext();
            return mItemList.scriptNumberOfItems(context);
        }

        public Object item(int index) {
            BKScriptContext context = (BKScriptContext)getContext();
            // The result passes through toValue before going back to the script.
            return toValue(mItemList.scriptItemAtIndex(context, index));
        }

        public void sort(String sortKey, boolean ascending) {
            BKScriptContext context = (BKScriptContext)getContext();
            mItemList.scriptSortItemsBySortKey(context, sortKey, ascending);
        }

        public Object value(String key, Object value) {
            BKScriptContext context = (BKScriptContext)getContext();
            return toValue(mItemList.scriptValueForKey(context, key, value));
        }

        public void synchronize() {
            BKScriptContext context = (BKScriptContext)getContext();
            mItemList.scriptSynchronize(context);
        }
    }
}
