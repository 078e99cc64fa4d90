/*
 * Keeps one shared wish list per identifier and persists the ordered item identifiers to a file
 * under a per-list directory. Callers obtain a list through getMainListForIdentifier and hand it
 * back through releaseMainList. Edits only mark the list altered, and synchronize writes it out.
 * Items are resolved through the matching MainStore, which the list acquires on construction and
 * releases in didRelease, when it also drops itself from the shared map.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class WishList extends BKSingleInstance {
    private static HashMap<String, WishList> sMainLists;
    private static DispatchOnce sMainListsOnce = new DispatchOnce();

    /**
     * The map is created once through DispatchOnce, and lookups and creation then run under its
     * lock, so concurrent callers with the same identifier get one instance. Each call takes a
     * reference with lockRef, so each call should be paired with releaseMainList.
     */
    public static WishList getMainListForIdentifier(String identifier, String rootPath) {
        sMainListsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object ref) {
                sMainLists = new HashMap<String, WishList>();
            }
        });

        synchronized(sMainLists) {
            // A null identifier shares the "__MAIN__" slot.
            String key = (identifier != null) ? identifier : "__MAIN__";
            WishList mainList = sMainLists.get(key);

            if (mainList == null) {
                String basePath;

                if (rootPath != null)
                    basePath = rootPath;
                else
                    basePath = BaseKit.getPathForLibraryDirectory();

                // With identifier "abc" and no rootPath the directory is <library>/WishList/abc.
                // With rootPath "/r" it is /r/WishList, and the identifier is not appended.
                basePath = NSString.getStringByAppendingPathComponent(basePath, "WishList");

                if (identifier != null && rootPath == null)
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);

                mainList = new WishList(basePath, rootPath, identifier);
                sMainLists.put(key, mainList);
            }

            mainList.lockRef();

            return mainList;
        }
    }

    public static WishList getMainList() {
        return getMainListForIdentifier(null, null);
    }

    /**
     * Unlocking under the map's lock keeps the release ordered against lookups that could
     * otherwise hand out a list while didRelease is removing it.
     */
    public static void releaseMainList(WishList mainList) {
        synchronized (sMainLists) {
            mainList.unlockRef();
        }
    }

    private String mBasePath;
    private String mIdentifier;

    protected MainStore mMainStore;
    protected ArrayList<StoreItem> mItemList;
    protected boolean mItemAltered;

    public WishList(String basePath, String rootPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        //  Prepare base path.

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        // Acquires the store for the same identifier and root before loading, because loadItemList
        // needs it to turn saved identifiers into items.
        mMainStore = MainStore.getMainStoreForIdentifier(identifier, rootPath);

        loadItemList();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public ArrayList<StoreItem> getItems() {
        synchronized(this) {
            // Returns a copy taken under the lock, so callers can iterate while other threads keep
            // editing.
            return new ArrayList<StoreItem>(mItemList);
        }
    }

    /**
     * Writes only when an edit has happened since loading.
     */
    public void synchronize() {
        synchronized(this) {
            if (mItemAltered) {
                saveItemList();
            }
        }
    }

    /**
     * Unlike removeAllItems, this writes the empty list to disk at once instead of waiting for
     * synchronize.
     */
    public void resetItems() {
        synchronized(this) {
            mItemList.clear();

            saveItemList();
        }
    }

    public void addItem(StoreItem item) {
        synchronized(this) {
            if (mItemList.contains(item)) {
                mItemList.remove(item);
            }

            // An item that is already present is moved rather than duplicated, so the list stays
            // unique with the most recently added item first.
            mItemList.add(0, item);
            mItemAltered = true;
        }
    }

    public void removeItem(StoreItem item) {
        synchronized(this) {
            mItemList.remove(item);
            mItemAltered = true;
        }
    }

    public void removeAllItems() {
        synchronized(this) {
            mItemList.clear();
            mItemAltered = true;
        }
    }

    public boolean containsItem(StoreItem item) {
        synchronized(this) {
            if (mItemList.contains(item))
                return true;
            else
                return false;
        }
    }

    /* privates */

    private void loadItemList() {
        // Saved identifiers that the store no longer resolves are skipped. The list can come back
        // shorter than the file, and the file keeps them until the next save.
        ArrayList<String> itemIds = NSArray.getArrayWithContentsOfFile(getPathForItemList());

        mItemList = new ArrayList<StoreItem>(itemIds.size());

        for (String itemId : itemIds) {
            StoreItem item = mMainStore.getItemForIdentifier(itemId);

            if (item != null) {
                mItemList.add(item);
            }
        }

        mItemAltered = false;
    }

    private void saveItemList() {
        ArrayList<String> itemIds = new ArrayList<String>();

        for (StoreItem item : mItemList) {
            itemIds.add(item.getIdentifier());
        }

        // Only identifiers are persisted, in list order, so reloading restores the same
        // most-recent-first order.
        NSArray.writeToFile(itemIds, getPathForItemList(), true);
    }

    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "wishlist.xml");
    }

    /* OVERRIDES */

    @Override
    public void didRelease() {
        // Releases the store taken in the constructor, then removes this list's slot so the next
        // lookup builds a fresh instance.
        super.didRelease();

        MainStore.releaseMainStore(mMainStore);

        //  Delete from singleset.

        synchronized(sMainLists) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";

            sMainLists.remove(key);
        }
    }
}
