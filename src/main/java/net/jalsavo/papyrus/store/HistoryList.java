/*
 * Keeps a history that maps item identifiers to the time each was last recorded, plus the single
 * most recent item, and saves both as a dictionary file under a base directory. The constructor
 * makes sure the directory exists and loads any saved file. recordItem, removeItem and discard
 * change memory, and discard also deletes the file. New or changed entries reach disk only when
 * synchronize hands a snapshot to the shared asynchronous writer. Most accessors take the instance
 * lock, so the map and the recent item are read and changed together.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;

public class HistoryList {

    private String mIdentifier;
    private String mBasePath;
    protected HashMap<String, Date> mItems;
    private String mRecentItem;

    public HistoryList(String identifier, String basePath) {
        mIdentifier = identifier;
        mBasePath = basePath;

        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        mItems = new HashMap<String, Date>();

        loadData();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getRecentItem() {
        return mRecentItem;
    }

    public ArrayList<String> getItems() {
        ArrayList<String> items;

        synchronized (this) {
            // Copies the keys so the caller gets a list it can iterate after the lock is released;
            // the order follows the HashMap, not insertion or date order.
            items = new ArrayList<String>(mItems.keySet());
        }

        return items;
    }

    public void synchronize() {
        synchronized (this) {
            saveData();
        }
    }

    public void discard() {
        synchronized (this) {
            String path = getPathForDataFile();

            if (BKFileManager.fileExistsAtPath(path)) {
                BKFileManager.removeItemAtPath(path);
            }

            mItems.clear();
            mRecentItem = null;
        }
    }

    public void recordItem(String identifier) {
        synchronized (this) {
            // Recording an identifier that is already present replaces its date with the current
            // time instead of adding a second entry.
            mItems.put(identifier, new Date());
            mRecentItem = identifier;
        }
    }

    public void removeItem(String identifier) {
        synchronized (this) {
            mItems.remove(identifier);
            // Clears the recent marker only when the removed item is the recent one; removing any
            // other item leaves it in place.
            if (mRecentItem != null && mRecentItem.equals(identifier)) {
                mRecentItem = null;
            }
        }
    }

    public Date getDateForItem(String identifier) {
        Date date;

        synchronized (this) {
            date = mItems.get(identifier);
        }

        return date;
    }

    public boolean isRecentItem(String identifier) {
        boolean result;

        synchronized (this) {
            result = (mRecentItem != null && mRecentItem.equals(identifier));
        }

        return result;
    }

    public boolean containsItem(String identifier) {
        boolean result;

        synchronized (this) {
            result = mItems.containsKey(identifier);
        }

        return result;
    }

    private void loadData() {
        // Reads the file written by saveData, so the keys items and recent must match the ones
        // saveData writes; an empty result leaves the empty map and the null recent item from
        // construction untouched.
        HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForDataFile());
        if (!dict.isEmpty()) {
            HashMap items = NSDictionary.getDictionaryForKey(dict, "items");
            if (items != null) {
                mItems.clear();
                mItems.putAll(items);
            }

            mRecentItem = NSDictionary.getStringForKey(dict, "recent");
        }
    }

    private void saveData() {
        HashMap dict = new HashMap();
        // The writer gets a copy of the map, so items recorded after this call cannot change what
        // is being written asynchronously.
        dict.put("items", new HashMap<String, Date>(mItems));
        // The recent key is left out when there is no recent item.
        if (mRecentItem != null) {
            dict.put("recent", mRecentItem);
        }

        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(getPathForDataFile(), dict);
    }

    private String getPathForDataFile() {
        // For identifier reads, the file name is reads.xml, appended as a path component to the
        // base path.
        String fileName = String.format("%s.xml", mIdentifier);
        return NSString.getStringByAppendingPathComponent(mBasePath, fileName);
    }
}
