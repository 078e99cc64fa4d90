/*
 * Keeps a saved list of book items that have reading marks, with one reference-counted instance
 * per identifier held in a static map. getMainListForIdentifier hands out an instance with one
 * more reference, releaseMainList gives it back, and didRelease removes the map entry. Each
 * instance reads item identifiers from reading-notes.xml and resolves them against the
 * MyBooksStorage for the same identifier and rootPath. updateList rebuilds the list, and it is
 * written only by synchronize or resetItems. The instance methods take no lock, so threads that
 * share an instance must take turns calling them.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

//MARK: -

public class ReadingNoteList extends BKSingleInstance {
    // MARK: Singleton instance control
    
    private static HashMap<String, ReadingNoteList> sMainLists;
    /**
     * Makes sure sMainLists is created exactly once, before it is used as a lock.
     */
    private static DispatchOnce sMainListsOnce = new DispatchOnce();
    
    /**
     * The directory is rootPath (or the library directory) plus Books, plus the identifier only
     * when rootPath is null. The map key ignores rootPath, so an existing instance for an
     * identifier is reused whatever rootPath is passed. Each call adds a reference that
     * releaseMainList must give back.
     */
    public static ReadingNoteList getMainListForIdentifier(String identifier, String rootPath) {
        sMainListsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                sMainLists = new HashMap<>();
            }
        });
        
        synchronized (sMainLists) {
            String key = (identifier != null ? identifier : "__MAIN__");
            
            ReadingNoteList list = sMainLists.get(key);
            
            if (list == null) {
                String basePath = BaseKit.getPathForLibraryDirectory();
                
                if (rootPath != null) {
                    basePath = rootPath;
                }
                
                String listPath = NSString.getStringByAppendingPathComponent(basePath, "Books");
                
                // Example: identifier "x" with no root gives libraryDir/Books/x, while root "/r"
                // gives /r/Books.
                if (identifier != null && rootPath == null) {
                    listPath = NSString.getStringByAppendingPathComponent(listPath, identifier);
                }
                
                list = new ReadingNoteList(listPath, rootPath, identifier);
                sMainLists.put(key, list);
            }
            
            // The reference is added whether the instance was just created or reused.
            list.lockRef();
            
            return list;
        }
    }
    
    public static ReadingNoteList getMainList() {
        return getMainListForIdentifier(null, null);
    }
    
    public static void releaseMainList(ReadingNoteList list) {
        synchronized (sMainLists) {
            list.unlockRef();
        }
    }
    
    /**
     * Gets the storage for the same identifier and rootPath before loading, because loadItemList
     * resolves every saved identifier through it.
     */
    public ReadingNoteList(String basePath, String rootPath, String identifier) {
        super();
        
        mBasePath = basePath;
        mIdentifier = identifier;
        
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier, rootPath);
        
        loadItemList();
    }

    //MARK: Properties
    
    protected ArrayList<MyBooksItem> mItemList;
    /**
     * Set by updateList and cleared by load or save; synchronize writes only while this is true.
     */
    protected boolean mItemsAltered;
    
    private String mBasePath;
    private String mIdentifier;

    protected MyBooksStorage mBooksStorage;
    
    //MARK: Getting Properties
    
    public String getBasePath() {
        return mBasePath;
    }
    
    public String getIdentifier() {
        return mIdentifier;
    }
    
    // MARK: Getting Items
    
    public ArrayList<MyBooksItem> getItems() {
        // Returns a copy, so later clearing or refilling of mItemList does not change what the
        // caller holds.
        return new ArrayList<MyBooksItem>(mItemList);
    }
    
    // MARK: Synchronizing Contents
    
    public void synchronize() {
        if (mItemsAltered) {
            saveItemList();
        }
    }
    
    /**
     * Unlike updateList, this writes the empty list to disk immediately.
     */
    public void resetItems() {
        mItemList.clear();
        saveItemList();
    }
    
    // MARK: Updating List
    
    public void updateList() {
        // Throws away the current contents and keeps only storage items with reading marks. They
        // are sorted newest last reading date first, because item2 is compared against item1. The
        // new list is written only by a later synchronize.
        mItemList.clear();

        ArrayList<MyBooksItem> itemList = mBooksStorage.getItems();

        for (MyBooksItem item : itemList) {
            if (item.hasReadingMarks()) {
                mItemList.add(item);
            }
        }

        Collections.sort(mItemList, new Comparator<MyBooksItem>() {
            @Override
            public int compare(MyBooksItem item1, MyBooksItem item2) {
                return NSDate.compare(item2.getLastReadingDate(), item1.getLastReadingDate());
            }
        });

        mItemsAltered = true;
    }
    
    // MARK: Private Methods
    
    private void loadItemList() {
        ArrayList<String> itemIdentifiers = NSArray.getArrayWithContentsOfFile(getPathForItemList());
        mItemList = new ArrayList<MyBooksItem>();
        
        for (String identifier : itemIdentifiers) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            
            // Identifiers the storage no longer knows are skipped, so stale entries in the file
            // disappear at the next save.
            if (item != null) {
                mItemList.add(item);
            }
        }
        
        mItemsAltered = false;
    }
    
    private void saveItemList() {
        ArrayList<String> itemIdentifiers = new ArrayList<String>();
        
        for (MyBooksItem item : mItemList) {
            itemIdentifiers.add(item.getIdentifier());
        }
        
        // Only identifiers are written, in the current list order.
        NSArray.writeToFile(itemIdentifiers, getPathForItemList(), true);
        
        mItemsAltered = false;
    }
    
    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "reading-notes.xml");
    }

    //MARK: - BKSingleInstance
    
    @Override
    public void didRelease() {
        super.didRelease();
        
        synchronized (sMainLists) {
            // Uses the same key rule as getMainListForIdentifier, so the entry removed matches the
            // one this instance was stored under.
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainLists.remove(key);    
        }
    }
    
}
