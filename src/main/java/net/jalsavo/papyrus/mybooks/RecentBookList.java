/*
 * Keeps an ordered list of recently opened books, newest first, with one shared instance per
 * identifier held in a static map and handed out by reference. getMainListForIdentifier creates or
 * reuses a list and takes a reference, which releaseMainList gives back; didRelease removes the
 * list from the map. Each list loads book identifiers from recentbooks.xml under its base path,
 * resolves them to items through MyBooksStorage, and trims them to the Recent/MaxCount setting.
 * The mutators only mark the list altered, and synchronize writes it back. Every public method
 * that reads or changes the items locks on the instance.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class RecentBookList extends BKSingleInstance {

    // Common

    private static HashMap<String,RecentBookList> sMainLists;
    /**
     * Guards the lazy creation of sMainLists, which is also the lock for lookups in the map and
     * removals from it.
     */
    private static DispatchOnce sMainListsOnce = new DispatchOnce();

    /**
     * Returns the shared list for identifier, creating it on first request, and takes a reference
     * with lockRef. The map key is the identifier alone, so a list already cached for a key is
     * returned whatever libraryPath is passed.
     */
    public static RecentBookList getMainListForIdentifier(String identifier, String libraryPath)
    {
        // The map is created inside this once-block, so it exists before the synchronized block
        // below locks on it.
        sMainListsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object target) {
                sMainLists = new HashMap<String,RecentBookList>();
            }
        });

        synchronized (sMainLists) {
            // A null identifier maps to "__MAIN__", the same key that didRelease computes to
            // remove the entry.
            String key = identifier != null ? identifier : "__MAIN__";
            RecentBookList list = sMainLists.get(key);
            if (list == null) {
                String basePath;
                if (libraryPath != null) {
                    basePath = NSString.getStringByAppendingPathComponent(libraryPath, "Books");
                } else {
                    basePath = BaseKit.getPathForLibraryDirectory();
                    basePath = NSString.getStringByAppendingPathComponent(basePath, "Books");
                }
                // The identifier becomes a subdirectory only in the default library: identifier
                // "x" with no libraryPath gives <library>/Books/x, while with a libraryPath it
                // gives <libraryPath>/Books.
                if (identifier != null && libraryPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                list = new RecentBookList(basePath, libraryPath, identifier);
                sMainLists.put(key, list);
            }
            // Every caller gets a reference, including the one that just created the list, and
            // must pass it back to releaseMainList.
            list.lockRef();
            return list;
        }
    }

    public static RecentBookList getMainList()
    {
        return getMainListForIdentifier(null, null);
    }

    /**
     * Gives back one reference taken by getMainListForIdentifier, under the same map lock that
     * lookups use.
     */
    public static void releaseMainList(RecentBookList list)
    {
        synchronized (sMainLists) {
            list.unlockRef();
        }
    }

    // Instance

    protected MyBooksStorage mBooksStorage;
    /**
     * Items in recency order, where index 0 is the most recently added.
     */
    protected ArrayList<MyBooksItem> mItemList;
    /**
     * addItem, removeItem and removeAllItems set this flag, and loading or saving clears it.
     * synchronize writes only when it is set.
     */
    protected boolean mItemsAltered;
    protected AppSettings mAppSettings;
    private String mBasePath;
    private String mIdentifier;

    /**
     * Order matters: the directory must exist, and storage and settings must be fetched, before
     * loadItemList, which resolves items through mBooksStorage and trims them with mAppSettings.
     */
    public RecentBookList(String basePath, String libraryPath, String identifier)
    {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier, libraryPath);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, libraryPath);

        this.loadItemList();
    }

    public String getBasePath()
    {
        return mBasePath;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    /**
     * Returns a copy, so callers can iterate it while the list changes.
     */
    public ArrayList<MyBooksItem> getItems()
    {
        synchronized (this) {
            return new ArrayList<MyBooksItem>(mItemList);
        }
    }

    public ArrayList<String> getItemIdentifiers()
    {
        synchronized (this) {
            ArrayList<String> ids = new ArrayList<String>();
            for (MyBooksItem item : mItemList) {
                ids.add(item.getIdentifier());
            }
            return ids;
        }
    }

    public MyBooksItem getLatestItem()
    {
        synchronized (this) {
            if (mItemList.size() > 0) {
                return mItemList.get(0);
            }
            return null;
        }
    }

    /**
     * Writes the file only if something changed since the last load or save.
     */
    public void synchronize()
    {
        synchronized (this) {
            if (mItemsAltered) {
                this.saveItemList();
            }
        }
    }

    /**
     * Unlike removeAllItems, this writes the empty list to disk at once.
     */
    public void resetItems()
    {
        synchronized (this) {
            mItemList.clear();
            this.saveItemList();
        }
    }

    /**
     * An equal item already present is moved to the front rather than duplicated, so [A, B, C]
     * plus B gives [B, A, C]. A new item that pushes the count past MaxCount drops the last item.
     */
    public void addItem(MyBooksItem item)
    {
        synchronized (this) {
            if (mItemList.contains(item)) {
                mItemList.remove(item);
            }
            mItemList.add(0, item);
            this.truncateExtraItems();
            mItemsAltered = true;
        }
    }

    /**
     * Marks the list altered even when the item was not present.
     */
    public void removeItem(MyBooksItem item)
    {
        synchronized (this) {
            if (mItemList.contains(item)) {
                mItemList.remove(item);
            }
            mItemsAltered = true;
        }
    }

    public void removeAllItems()
    {
        synchronized (this) {
            mItemList.clear();
            mItemsAltered = true;
        }
    }

    /**
     * True only when item is at index 0; an absent item gives index -1 and so false.
     */
    public boolean isRecentItem(MyBooksItem item)
    {
        synchronized (this) {
            int index = mItemList.indexOf(item);
            return index == 0 ? true : false;
        }
    }

    public boolean containsItem(MyBooksItem item)
    {
        synchronized (this) {
            if (mItemList.contains(item)) {
                return true;
            }
            return false;
        }
    }

    /* Privates */

    private void loadItemList()
    {
        String path = this.getPathForItemList();
        // Each stored identifier is resolved through MyBooksStorage, and the stored order becomes
        // the recency order.
        ArrayList<String> identifiers = NSArray.getArrayWithContentsOfFile(path);
        mItemList = new ArrayList<MyBooksItem>(identifiers.size());
        for (String identifier : identifiers) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            mItemList.add(item);
        }

        // Trims to MaxCount, which may be lower than the number saved.
        this.truncateExtraItems();

        mItemsAltered = false;
    }

    private void saveItemList()
    {
        ArrayList<String> identifiers = new ArrayList<String>(mItemList.size());
        for (MyBooksItem item : mItemList) {
            identifiers.add(item.getIdentifier());
        }
        String path = this.getPathForItemList();
        // Stores identifiers, not items, so that loadItemList can rebuild the items from storage.
        NSArray.writeToFile(identifiers, path, true);
        mItemsAltered = false;
    }

    private String getPathForItemList()
    {
        String basePath = this.getBasePath();
        String path = NSString.getStringByAppendingPathComponent(basePath, "recentbooks.xml");
        return path;
    }

    /**
     * Drops the items beyond Recent/MaxCount (default 100), and a value of zero or less keeps them
     * all. With 105 items and MaxCount 100 the range starts at 100 with length 5; with 40 items it
     * is (40, 0) and nothing is removed.
     */
    private void truncateExtraItems()
    {
        int maxCount = mAppSettings.getIntValueAtPath("Recent/MaxCount", 100);
        if (maxCount > 0) {
            int length = Math.min(mItemList.size(), maxCount);
            NSRange range = new NSRange(length, mItemList.size() - length);
            NSArray.removeObjectsInRange(mItemList, range);
        }
    }

    /* Overrides */

    @Override
    public void didRelease()
    {
        super.didRelease();

        // Gives back the storage and settings references taken in the constructor.
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        AppSettings.releaseMainSettings(mAppSettings);

        // Once the entry is removed, the next getMainListForIdentifier for this key builds and
        // loads a new list.
        synchronized (sMainLists) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainLists.remove(key);
        }
    }
}
