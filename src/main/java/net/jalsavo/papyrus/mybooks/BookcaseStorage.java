/*
 * Keeps one shared, reference-counted bookcase store per identifier. The store tracks which book
 * items the user holds, the ordered bookcases and series lists that group them, and a separate
 * purchases list. getMainStorageForIdentifier creates or reuses an instance in a static registry
 * and takes a reference on it, and releaseMainStorage drops that reference. The didRelease
 * override releases the dependent stores and removes the registry entry. The constructor loads
 * three identifier lists from XML files under the base path and resolves them through
 * MyBooksStorage. Mutators change only memory and set altered flags, and synchronize writes back
 * just the flagged files.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreSeries;

public class BookcaseStorage extends BKSingleInstance {
    /**
     * Directory that holds itemlist.xml, bookcases.xml and series.xml.
     */
    private String mBasePath;
    private String mIdentifier;
    /**
     * Shared stores taken for the same identifier and library path in the constructor, and
     * released again in didRelease.
     */
    protected MyBooksStorage mBooksStorage;
    protected MainStore mMainStore;
    protected AppSettings mAppSettings;

    /**
     * Kept outside mBookcaseList, so it is not counted by getNumberOfBookcases and not written to
     * bookcases.xml, though getBookcaseForIdentifier still finds it.
     */
    protected MyBooksItemList mPurchasesBookcase;

    /**
     * Dirty flags. Mutators set them, the matching save method clears them, and synchronize reads
     * them to skip files that have not changed.
     */
    protected boolean mItemsAltered;
    protected boolean mBookcasesAltered;
    protected boolean mSeriesAltered;

    /**
     * Every held item, keyed by item identifier; only the keys are persisted.
     */
    protected HashMap<String,MyBooksItem> mItemDict;
    /**
     * Ordered bookcases; the one at index 0 is what getDefaultBookcase returns.
     */
    protected ArrayList<MyBooksItemList> mBookcaseList;
    protected ArrayList<MyBooksItemList> mSeriesList;

    /**
     * Registry keyed by identifier, or "__MAIN__" for null; every access synchronizes on the map
     * itself.
     */
    private static HashMap<String, BookcaseStorage> sMainStorages;
    /**
     * Used to create sMainStorages before the first lookup touches it.
     */
    private static DispatchOnce sMainStoragesOnce = new DispatchOnce();

    /**
     * Returns the instance for identifier, building it on first request, and calls lockRef each
     * time, so every call needs a matching releaseMainStorage. With no libraryPath the base is
     * <library dir>/Books/<identifier>; with one it is <libraryPath>/Books whatever the
     * identifier. For example, ("u1", null) gives .../Books/u1, while ("u1", "/x") gives /x/Books.
     * The key ignores libraryPath, so a later call with the same identifier returns the first
     * instance.
     */
    public static BookcaseStorage getMainStorageForIdentifier(String identifier, String libraryPath) {
        sMainStoragesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                BookcaseStorage.sMainStorages = new HashMap<String, BookcaseStorage>();
            }
        });

        // Lookup, creation and lockRef share one lock, so two callers cannot build separate
        // instances for the same key.
        synchronized (sMainStorages) {
            String key = identifier != null ? identifier : "__MAIN__";
            BookcaseStorage instance = sMainStorages.get(key);
            if (instance == null) {
                String rootPath = libraryPath != null ? libraryPath : BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(rootPath, "Books");
                // The identifier becomes a subdirectory only under the default library directory.
                if (identifier != null && libraryPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                instance = new BookcaseStorage(basePath, libraryPath, identifier);
                sMainStorages.put(key, instance);
            }
            // A reference is taken for new and reused instances alike.
            instance.lockRef();
            return instance;
        }
    }

    /**
     * Default instance under the "__MAIN__" key; it is released like any other.
     */
    public static BookcaseStorage getMainStorage() {
        return getMainStorageForIdentifier(null, null);
    }

    /**
     * Runs unlockRef under the same registry lock that lookups and didRelease hold.
     */
    public static void releaseMainStorage(BookcaseStorage instance) {
        synchronized (sMainStorages) {
            instance.unlockRef();
        }
    }

    /**
     * The shared stores must exist before the load methods run, because those methods build items
     * and lists through mBooksStorage.
     */
    public BookcaseStorage(String basePath, String libraryPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(mIdentifier, libraryPath);
        mMainStore = MainStore.getMainStoreForIdentifier(mIdentifier, libraryPath);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(mIdentifier, libraryPath);

        loadItemList();
        loadBookcaseList();
        loadSeriesList();

        // When bookcases.xml lists no bookcases, a default one is created; addBookcase flags it,
        // so the next synchronize writes bookcases.xml.
        if (getNumberOfBookcases() == 0) {
            initDefaultBookcase();
        }

        // Built after the bookcase list so it never joins mBookcaseList.
        initPurchasesBookcase();
    }

    /**
     * Uses the title from settings, or a localized built-in label when settings have none. It is
     * added to an empty list, so it lands at index 0 and becomes the default bookcase.
     */
    private void initDefaultBookcase() {
        MyBooksItemList list = new MyBooksItemList("__DEFAULT__", mBooksStorage);

        String title = mAppSettings.getStringAtPath("Bookcases/Default/Title");
        if (title == null) {
            title = BKResources.getLocalizedString(R.string.label_default_bookcase, "기본 책장");
        }
        list.setTitle(title);

        list.synchronize();

        addBookcase(list);
    }

    /**
     * The purchases list is rebuilt under the fixed identifier "__PURCHASES__" on every
     * construction. Its contents persist only through its own synchronize, which synchronize()
     * calls every time.
     */
    private void initPurchasesBookcase() {
        MyBooksItemList list = new MyBooksItemList("__PURCHASES__", mBooksStorage);

        String title = mAppSettings.getStringAtPath("Bookcases/Purchases/Title");
        if (title == null) {
            title = BKResources.getLocalizedString(R.string.label_purchases_bookcase, "구매 목록");
        }
        list.setTitle(title);

        list.synchronize();

        mPurchasesBookcase = list;
    }

    public String getBasePath() { return mBasePath; }
    public String getIdentifier() { return mIdentifier; }

    /**
     * Returns a new list so callers can iterate it outside the lock; the items themselves are
     * shared.
     */
    public ArrayList<MyBooksItem> getItems() {
        synchronized (this) {
            return new ArrayList<>(mItemDict.values());
        }
    }

    public ArrayList<String> getItemIdentifiers() {
        synchronized (this) {
            return new ArrayList<>(mItemDict.keySet());
        }
    }

    public ArrayList<MyBooksItemList> getBookcases() {
        synchronized (this) {
            return new ArrayList<>(mBookcaseList);
        }
    }

    /**
     * Item changes first re-sync every bookcase and series list and then write the item list. The
     * bookcase and series files are written only when flagged, and the purchases list is
     * synchronized on every call.
     */
    public void synchronize() {
        synchronized (this) {
            if (mItemsAltered) {
                for (MyBooksItemList bookcase : mBookcaseList) {
                    bookcase.synchronize();
                }
                for (MyBooksItemList seriesItem : mSeriesList) {
                    seriesItem.synchronize();
                }
                saveItemList();
            }
            if (mBookcasesAltered) {
                saveBookcaseList();
            }
            if (mSeriesAltered) {
                saveSeriesList();
            }
            mPurchasesBookcase.synchronize();
        }
    }

    /**
     * Empties every bookcase but keeps the bookcases themselves. It discards every item, drops all
     * series lists and writes the empty item and series files at once instead of waiting for
     * synchronize.
     */
    public void resetItems() {
        synchronized (this) {
            for (MyBooksItemList bookcase : mBookcaseList) {
                bookcase.removeAllItems();
                bookcase.synchronize();
            }
            for (MyBooksItem item : mItemDict.values()) {
                item.discard();
            }
            mItemDict.clear();
            mSeriesList.clear();
            saveItemList();
            saveSeriesList();

            mPurchasesBookcase.removeAllItems();
            mPurchasesBookcase.synchronize();
        }
    }

    /**
     * Collects the empty series first and removes them after the loop, because removing from
     * mSeriesList while iterating it would throw ConcurrentModificationException. For example,
     * series A (0 items), B (3) and C (0) leaves [B]. Only the flag is set; series.xml is
     * rewritten by the next synchronize.
     */
    public void purgeEmptySeries() {
        synchronized (this) {
            ArrayList<MyBooksItemList> emptySeriesList = new ArrayList<>();

            for (MyBooksItemList series : mSeriesList) {
                if (series.getNumberOfItems() == 0) {
                    emptySeriesList.add(series);
                    series.discard();
                }
            }

            if (emptySeriesList.size() > 0) {
                mSeriesList.removeAll(emptySeriesList);
                mSeriesAltered = true;
            }
        }
    }

    public int getNumberOfItems() {
        synchronized (this) {
            return mItemDict.size();
        }
    }

    public MyBooksItem getItemForIdentifier(String identifier) {
        synchronized (this) {
            return mItemDict.get(identifier);
        }
    }

    /**
     * False for an unknown identifier; otherwise true only when the held item's type equals type.
     */
    public boolean containsItemForIdentifier(String identifier, String type) {
        synchronized (this) {
            MyBooksItem item = mItemDict.get(identifier);
            return item != null && item.getType().equals(type);
        }
    }

    /**
     * Items with series go in through addItemToSeries, and other items are inserted at the front.
     * If the target is a series list, the item is also put at the front of the default bookcase.
     * Otherwise it goes into each of its series lists, which are created if missing. For example,
     * an item of series "S1" added to bookcase B is also inserted at index 0 of S1.
     */
    public void addItemToBookcase(MyBooksItem item, MyBooksItemList bookcase) {
        synchronized (this) {
            if (item.hasSeries()) {
                bookcase.addItemToSeries(item);
            } else {
                bookcase.insertItem(item, 0);
            }

            if (mSeriesList.contains(bookcase)) {
                getDefaultBookcase().insertItem(item, 0);
            } else {
                addItemToSeriesList(item);
            }

            mItemDict.put(item.getIdentifier(), item);

            mItemsAltered = true;
        }
    }

    /**
     * Mirrors addItemToBookcase. Series lists that become empty stay in place until
     * purgeEmptySeries removes them.
     */
    public void removeItemInBookcase(MyBooksItem item, MyBooksItemList bookcase) {
        synchronized (this) {
            if (item.hasSeries()) {
                bookcase.removeItemInSeries(item);
            } else {
                bookcase.removeItem(item);
            }

            if (mSeriesList.contains(bookcase)) {
                getDefaultBookcase().removeItem(item);
            } else {
                removeItemInSeriesList(item);
            }

            mItemDict.remove(item.getIdentifier());

            mItemsAltered = true;
        }
    }

    /**
     * Checks only the given list, using its series-aware lookup for items with series.
     */
    public boolean containsItemInBookcase(MyBooksItem item, MyBooksItemList bookcase) {
        synchronized (this) {
            if (item.hasSeries()) {
                return bookcase.containsItemInSeries(item);
            } else {
                return bookcase.containsItem(item);
            }
        }
    }

    /**
     * Changes only the purchases list: mItemDict and the altered flags are left untouched.
     */
    public void addItemToPurchasesBookcase(MyBooksItem item) {
        synchronized (this) {
            if (item.hasSeries()) {
                mPurchasesBookcase.addItemToSeries(item);
            } else {
                mPurchasesBookcase.insertItem(item, 0);
            }
        }
    }

    public void removeItemInPurchasesBookcase(MyBooksItem item) {
        synchronized (this) {
            if (item.hasSeries()) {
                mPurchasesBookcase.removeItemInSeries(item);
            } else {
                mPurchasesBookcase.removeItem(item);
            }
        }
    }

    public boolean containsItemInPurchasesBookcase(MyBooksItem item) {
        synchronized (this) {
            if (item.hasSeries()) {
                return mPurchasesBookcase.containsItemInSeries(item);
            } else {
                return mPurchasesBookcase.containsItem(item);
            }
        }
    }

    public int getNumberOfBookcases() {
        synchronized (this) {
            return mBookcaseList.size();
        }
    }

    /**
     * Indexes run from 0 to getNumberOfBookcases()-1; ArrayList.get throws outside that range.
     */
    public MyBooksItemList getBookcaseAtIndex(int index) {
        synchronized (this) {
            return mBookcaseList.get(index);
        }
    }

    /**
     * Searches the bookcases first and then the purchases list; returns null when neither matches.
     */
    public MyBooksItemList getBookcaseForIdentifier(String identifier) {
        synchronized (this) {
            for (MyBooksItemList bookcase : mBookcaseList) {
                if (bookcase.getIdentifier().equals(identifier)) {
                    return bookcase;
                }
            }
            if (mPurchasesBookcase.getIdentifier().equals(identifier)) {
                return mPurchasesBookcase;
            }
            return null;
        }
    }

    public int getIndexOfBookcase(MyBooksItemList bookcase) {
        synchronized (this) {
            return mBookcaseList.indexOf(bookcase);
        }
    }

    /**
     * Returns BaseKit.NotFound when there is no match, and never finds the purchases list, which
     * is not in mBookcaseList.
     */
    public int getIndexOfBookcaseForIdentifier(String identifier) {
        synchronized (this) {
            for (int i = 0; i < mBookcaseList.size(); i++) {
                if (mBookcaseList.get(i).getIdentifier().equals(identifier)) {
                    return i;
                }
            }
            // not found
            return BaseKit.NotFound;
        }
    }

    public int getNumberOfSeries() {
        synchronized (this) {
            return mSeriesList.size();
        }
    }

    public MyBooksItemList getSeriesAtIndex(int index) {
        synchronized (this) {
            return mSeriesList.get(index);
        }
    }

    /**
     * Searches series lists only; returns null when no list has that identifier.
     */
    public MyBooksItemList getSeriesForIdentifier(String identifier) {
        synchronized (this) {
            for (MyBooksItemList series : mSeriesList) {
                if (series.getIdentifier().equals(identifier)) {
                    return series;
                }
            }
            return null;
        }
    }

    public int getIndexOfSeries(MyBooksItemList series) {
        synchronized (this) {
            return mSeriesList.indexOf(series);
        }
    }

    public int getIndexOfSeriesForIdentifier(String identifier) {
        synchronized (this) {
            for (int i = 0; i < mSeriesList.size(); i++) {
                if (mSeriesList.get(i).getIdentifier().equals(identifier)) {
                    return i;
                }
            }
            // not found
            return BaseKit.NotFound;
        }
    }

    /**
     * With no bookcases, for example after removeAllBookcases, get(0) throws
     * IndexOutOfBoundsException.
     */
    public MyBooksItemList getDefaultBookcase() {
        synchronized (this) {
            return mBookcaseList.get(0);
        }
    }

    public MyBooksItemList getPurchasesBookcase() {
        synchronized (this) {
            return mPurchasesBookcase;
        }
    }

    /**
     * Returns the first bookcase in list order whose containsItem matches. Series lookups and the
     * purchases list are not checked.
     */
    public MyBooksItemList getBookcaseContainsItem(MyBooksItem item) {
        synchronized (this) {
            for (MyBooksItemList bookcase : mBookcaseList) {
                if (bookcase.containsItem(item)) {
                    return bookcase;
                }
            }
            return null;
        }
    }

    /**
     * Appends at the end, so a bookcase added to an empty list becomes the default.
     */
    public void addBookcase(MyBooksItemList bookcase) {
        synchronized (this) {
            mBookcaseList.add(bookcase);
            mBookcasesAltered = true;
        }
    }

    /**
     * ArrayList.remove(Object) removes only the first element that equals bookcase.
     */
    public void removeBookcase(MyBooksItemList bookcase) {
        synchronized (this) {
            mBookcaseList.remove(bookcase);
            mBookcasesAltered = true;
        }
    }

    /**
     * Leaves no default bookcase until another one is added.
     */
    public void removeAllBookcases() {
        synchronized (this) {
            mBookcaseList.clear();
            mBookcasesAltered = true;
        }
    }

    /**
     * Resolves each saved identifier through mBooksStorage and clears the flag, because memory now
     * matches the file.
     */
    private void loadItemList() {
        String path = getPathForItemList();
        ArrayList<String> list = NSArray.getArrayWithContentsOfFile(path);

        mItemDict = new HashMap<>();

        for (String identifier : list) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            mItemDict.put(identifier, item);
        }

        mItemsAltered = false;
    }

    /**
     * The order follows HashMap iteration, so the order of identifiers in the file carries no
     * meaning.
     */
    private void saveItemList() {
        ArrayList<String> list = new ArrayList<>(mItemDict.keySet().size());
        for (String identifier : mItemDict.keySet()) {
            list.add(identifier);
        }

        String path = getPathForItemList();
        NSArray.writeToFile(list, path, true);

        mItemsAltered = false;
    }

    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "itemlist.xml");
    }

    /**
     * The file order defines the bookcase order, so the first identifier listed becomes the
     * default bookcase.
     */
    private void loadBookcaseList() {
        String path = getPathForBookcaseList();
        ArrayList<String> list = NSArray.getArrayWithContentsOfFile(path);

        mBookcaseList = new ArrayList<>();

        for (String identifier : list) {
            MyBooksItemList bookcase = new MyBooksItemList(identifier, mBooksStorage);
            mBookcaseList.add(bookcase);
        }

        mBookcasesAltered = false;
    }

    /**
     * Writes identifiers in list order, which keeps the default bookcase first.
     */
    private void saveBookcaseList() {
        ArrayList<String> list = new ArrayList<>();
        for (MyBooksItemList bookcase : mBookcaseList) {
            list.add(bookcase.getIdentifier());
        }

        String path = getPathForBookcaseList();
        NSArray.writeToFile(list, path, true);

        mBookcasesAltered = false;
    }

    private String getPathForBookcaseList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "bookcases.xml");
    }

    /**
     * Builds one list per saved series identifier, in file order.
     */
    private void loadSeriesList() {
        String path = getPathForSeriesList();
        ArrayList<String> list = NSArray.getArrayWithContentsOfFile(path);

        mSeriesList = new ArrayList<>();

        for (String identifier : list) {
            MyBooksItemList series = new MyBooksItemList(identifier, mBooksStorage);
            mSeriesList.add(series);
        }

        mSeriesAltered = false;
    }

    /**
     * Writes series identifiers in list order and clears the flag.
     */
    private void saveSeriesList() {
        ArrayList<String> list = new ArrayList<>();
        for (MyBooksItemList series : mSeriesList) {
            list.add(series.getIdentifier());
        }

        String path = getPathForSeriesList();
        NSArray.writeToFile(list, path, true);

        mSeriesAltered = false;
    }

    private String getPathForSeriesList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "series.xml");
    }

    /**
     * Called from addItemToBookcase while this object is locked; getSeriesForIdentifier re-enters
     * the same monitor, which Java allows. The title is refreshed from the main store whenever it
     * knows the series, and a newly created list flags series.xml.
     */
    private void addItemToSeriesList(MyBooksItem item) {
        ArrayList<String> seriesIdentifierList = NSArray.safeArray(item.getSeries());

        for (String identifier : seriesIdentifierList) {
            MyBooksItemList seriesItemList = getSeriesForIdentifier(identifier);
            StoreSeries seriesInfo = mMainStore.getSeriesForIdentifier(identifier);

            if (seriesItemList == null) {
                seriesItemList = new MyBooksItemList(identifier, mBooksStorage);
                mSeriesList.add(seriesItemList);
                mSeriesAltered = true;
            }

            if (seriesInfo != null) {
                seriesItemList.setTitle(seriesInfo.getTitle());
            }

            seriesItemList.insertItem(item, 0);
        }
    }

    /**
     * Series identifiers that have no list are skipped, and lists that become empty are kept.
     */
    private void removeItemInSeriesList(MyBooksItem item) {
        ArrayList<String> seriesIdentifierList = NSArray.safeArray(item.getSeries());

        for (String identifier : seriesIdentifierList) {
            MyBooksItemList seriesItemList = getSeriesForIdentifier(identifier);
            if (seriesItemList != null) {
                seriesItemList.removeItem(item);
            }
        }
    }

    /**
     * Keeps the series lists but empties them. Only the items flag is set, so the next synchronize
     * re-syncs every list and rewrites the item list, but not series.xml.
     */
    public void removeAllItemsInSeriesList() {
        synchronized (this) {
            for (MyBooksItemList list : mSeriesList) {
                list.removeAllItems();
            }
            mItemsAltered = true;
        }
    }

    /**
     * Releases the three stores taken in the constructor, then removes the registry entry using
     * the same key rule, so a later lookup builds a fresh instance.
     */
    @Override
    public void didRelease() {
        super.didRelease();

        MyBooksStorage.releaseMainStorage(mBooksStorage);
        MainStore.releaseMainStore(mMainStore);
        AppSettings.releaseMainSettings(mAppSettings);

        synchronized (sMainStorages) {
            String key = mIdentifier;
            if (key == null) {
                key = "__MAIN__";
            }
            sMainStorages.remove(key);
        }
    }
}
