/*
 * Tracks which book series have been read, most recent first, and keeps a per-series HistoryList
 * of the items read. Instances are shared through a static map keyed by identifier.
 * getMainHistoryForIdentifier hands out an instance with one more reference, releaseMainHistory
 * gives it back, and didRelease drops the map entry. recordReadingItem updates the HistoryList of
 * each series the item belongs to and moves that series to the front of the ordered list. The
 * ordered list is read from series-list.xml on construction and written back asynchronously by
 * synchronize or resetHistory, and the methods that read or change the list or the cache hold the
 * instance's monitor.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.HistoryList;

//MARK: -

public class ReadingHistory extends BKSingleInstance {
    
    // MARK: Singleton instance control

    private static HashMap<String, ReadingHistory> sMainHistories;
    /**
     * Makes sure sMainHistories is created exactly once, before it is used as a lock.
     */
    private static DispatchOnce sMainHistoriesOnce = new DispatchOnce();
    
    /**
     * The directory is rootPath (or the library directory when rootPath is null) plus History. The
     * identifier is added as a further directory only when no rootPath is given. The map key
     * ignores rootPath, so a later call with the same identifier but a different rootPath returns
     * the instance already created. Each call should be paired with releaseMainHistory.
     */
    public static ReadingHistory getMainHistoryForIdentifier(String identifier, String rootPath) {
        sMainHistoriesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                sMainHistories = new HashMap<>();
            }
        });
        
        synchronized (sMainHistories) {
            String key = (identifier != null ? identifier : "__MAIN__");
            
            ReadingHistory history = sMainHistories.get(key);
            
            if (history == null) {
                String basePath = BaseKit.getPathForLibraryDirectory();
                
                if (rootPath != null) {
                    basePath = rootPath;
                }
                
                String historyPath = NSString.getStringByAppendingPathComponent(basePath, "History");
                
                // Example: identifier "x" with no root gives libraryDir/History/x, while root "/r"
                // gives /r/History.
                if (identifier != null && rootPath == null) {
                    historyPath = NSString.getStringByAppendingPathComponent(historyPath, identifier);
                }
                
                history = new ReadingHistory(historyPath, rootPath, identifier);
                sMainHistories.put(key, history);
            }
            
            // The reference is added whether the instance was just created or reused.
            history.lockRef();
            
            return history;
        }
    }
    
    public static ReadingHistory getMainHistory() {
        return getMainHistoryForIdentifier(null, null);
    }
    
    public static void releaseMainHistory(ReadingHistory history) {
        synchronized (sMainHistories) {
            history.unlockRef();
        }
    }
    
    /**
     * Creates the history directory if it is missing and reads the saved series order at once;
     * HistoryList objects are only created later, when first asked for.
     */
    public ReadingHistory(String basePath, String rootPath, String identifier) {
        super();
        
        mBasePath = basePath;
        mIdentifier = identifier;
        
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }
        
        mSeriesCache = new HashMap<>();
        
        loadSeriesList();
    }

    //MARK: Properties
    
    protected HashMap<String, HistoryList> mSeriesCache;
    /**
     * Series identifiers, most recently read first. This order, not the cache, is what gets saved
     * and what containsSeriesForIdentifier and isRecentSeriesForIdentifier check.
     */
    protected ArrayList<String> mSeriesList;
    /**
     * Set whenever the order changes and cleared by load or save; synchronize writes only while
     * this is true.
     */
    protected boolean mSeriesAltered;
    
    private String mBasePath;
    private String mIdentifier;

    //MARK: Getting Properties
    
    public String getBasePath() {
        return mBasePath;
    }
    
    public String getIdentifier() {
        return mIdentifier;
    }
    
    // MARK: Getting List
    
    public ArrayList<String> getSeriesList() {
        synchronized (this) {
            // Returns a copy, so callers are not affected by later reordering done under the lock.
            return new ArrayList<String>(mSeriesList);
        }
    }
    
    // MARK: Synchronizing Contents
    
    public void synchronize() {
        synchronized (this) {
            if (mSeriesAltered) {
                saveSeriesList();
            }
        }
    }
    
    public void resetHistory() {
        synchronized (this) {
            // Each cached HistoryList is discarded before the cache is cleared; series whose lists
            // were never fetched into the cache are not touched.
            for (HistoryList list : mSeriesCache.values()) {
                list.discard();
            }

            mSeriesCache.clear();
            mSeriesList.clear();

            saveSeriesList();
        }
    }
    
    // MARK: Reading History
    
    public HistoryList getSeriesHistoryForIdentifier(String identifier) {
        synchronized (this) {
            // Creates and caches a HistoryList, stored under this instance's base path, the first
            // time a series is asked for. It does not add the series to the ordered list, so
            // fetching alone leaves containsSeriesForIdentifier false.
            HistoryList history = mSeriesCache.get(identifier);
            
            if (history == null) {
                history = new HistoryList(identifier, mBasePath);
                mSeriesCache.put(identifier, history);
            }
            
            return history;
        }
    }
    
    public boolean containsSeriesForIdentifier(String identifier) {
        synchronized (this) {
            if (mSeriesList.contains(identifier)) {
                return true;
            }
            
            return false;
        }
    }
    
    public boolean isRecentSeriesForIdentifier(String identifier) {
        synchronized (this) {
            // The most recent series is the first entry; an empty list returns false without
            // comparing.
            if (mSeriesList.size() > 0 && identifier.equals(mSeriesList.get(0))) {
                return true;
            }
            
            return false;
        }
    }
    
    // MARK: Recording History
    
    public void recordReadingItem(MyBooksItem item) {
        synchronized (this) {
            // Each series of the item is moved to the front in turn, so the item's last series
            // ends up first. Example: the order [B, A] and an item in series [A, C] gives [A, B],
            // then [C, A, B]. Each HistoryList is saved right away, but the series order waits for
            // synchronize.
            for (String seriesId : NSArray.safeArray(item.getSeries())) {
                HistoryList seriesHistory = getSeriesHistoryForIdentifier(seriesId);
                seriesHistory.recordItem(item.getIdentifier());
                seriesHistory.synchronize();

                // Removing before inserting keeps each series identifier in the list at most once.
                mSeriesList.remove(seriesId);
                mSeriesList.add(0, seriesId);

                mSeriesAltered = true;
            }
        }
    }
    
    // MARK: Removing History
    
    public void removeSeriesForIdentifier(String identifier) {
        synchronized (this) {
            // Only the entry in the ordered list is removed; any cached HistoryList for the series
            // stays in the cache.
            mSeriesList.remove(identifier);
            mSeriesAltered = true;
        }
    }
    
    // MARK: Private Methods
    
    private void loadSeriesList() {
        ArrayList<String> seriesList = NSArray.getArrayWithContentsOfFile(getPathForSeriesList());
        mSeriesList = new ArrayList<String>(seriesList.size());
        
        if (!seriesList.isEmpty()) {
            mSeriesList.addAll(seriesList);
        }
        
        mSeriesAltered = false;
    }
    
    private void saveSeriesList() {
        // The writer is given a copy, so later edits to mSeriesList cannot change what is written.
        // The altered flag is cleared as soon as the copy is handed over, not when the write
        // finishes.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForSeriesList(), new ArrayList<String>(mSeriesList));
        
        mSeriesAltered = false;
    }
    
    private String getPathForSeriesList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "series-list.xml");
    }
    
    //MARK: - BKSingleInstance
    
    @Override
    public void didRelease() {
        super.didRelease();
        
        synchronized (sMainHistories) {
            // Uses the same key rule as getMainHistoryForIdentifier, so the entry removed is the
            // one this instance was stored under.
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainHistories.remove(key);    
        }
    }
    
}
