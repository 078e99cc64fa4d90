/*
 * Keeps a saved list of book items that carry question marks, with one shared instance per
 * identifier held in a static map. Callers get an instance through getMainListForIdentifier or
 * getMainList, which adds a reference, and give it back through releaseMainList; didRelease
 * removes the map entry, so the next request builds a fresh instance from disk. Each instance
 * reads item identifiers from question-notes.xml and resolves them against the main
 * MyBooksStorage. updateList rebuilds the list, and the list is written back only by synchronize
 * or resetItems.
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

public class QuestionNoteList extends BKSingleInstance {
    // MARK: Singleton instance control
    
    private static HashMap<String, QuestionNoteList> sMainLists;
    /**
     * Makes sure sMainLists is created exactly once, before any synchronized block uses the map as
     * its lock.
     */
    private static DispatchOnce sMainListsOnce = new DispatchOnce();
    
    /**
     * A null identifier maps to the key __MAIN__ and to the directory Books under the library
     * directory. Any other identifier maps to a directory of that name placed directly under the
     * library directory, not under Books. Each call adds a reference, so each call should be
     * paired with releaseMainList.
     */
    public static QuestionNoteList getMainListForIdentifier(String identifier) {
        sMainListsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                sMainLists = new HashMap<>();
            }
        });
        
        // Lookups, insertions and removals on the map all hold the map's own monitor, so two
        // threads cannot create two instances for the same key.
        synchronized (sMainLists) {
            String key = (identifier != null ? identifier : "__MAIN__");
            
            QuestionNoteList list = sMainLists.get(key);
            
            if (list == null) {
                String basePath = BaseKit.getPathForLibraryDirectory();
                String listPath = NSString.getStringByAppendingPathComponent(basePath, "Books");
                
                // Example: the identifier "abc" gives libraryDir/abc, while null keeps
                // libraryDir/Books.
                if (identifier != null) {
                    listPath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                
                list = new QuestionNoteList(listPath, identifier);
                sMainLists.put(key, list);
            }
            
            // The reference is added whether the instance was just created or reused.
            list.lockRef();
            
            return list;
        }
    }
    
    public static QuestionNoteList getMainList() {
        return getMainListForIdentifier(null);
    }
    
    public static void releaseMainList(QuestionNoteList list) {
        synchronized (sMainLists) {
            list.unlockRef();
        }
    }
    
    /**
     * Creates the directory if it is missing and loads the saved list right away, so construction
     * does file I/O. Items come from the main storage whatever the identifier.
     */
    public QuestionNoteList(String basePath, String identifier) {
        super();
        
        mBasePath = basePath;
        mIdentifier = identifier;
        
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }
        
        mBooksStorage = MyBooksStorage.getMainStorage();
        
        loadItemList();
    }
    
    //MARK: Properties
    
    protected ArrayList<MyBooksItem> mItemList;
    /**
     * Set by updateList and cleared by every load or save; synchronize writes only while this is
     * true.
     */
    protected boolean mItemsAltered;
    
    private String mBasePath;
    private String mIdentifier;
    
    protected MyBooksStorage mBooksStorage;
    
    // MARK: Getting Items
    
    public ArrayList<MyBooksItem> getItems() {
        // Returns a copy, so callers can iterate over it while updateList clears and refills the
        // list under the same lock.
        synchronized (this) {
            return new ArrayList<MyBooksItem>(mItemList);
        }
    }
    
    // MARK: Synchronizing Contents
    
    public void synchronize() {
        synchronized (this) {
            if (mItemsAltered) {
                saveItemList();
            }
        }
    }
    
    /**
     * Unlike updateList, this writes the now-empty list to disk at once.
     */
    public void resetItems() {
        synchronized (this) {
            mItemList.clear();
            saveItemList();
        }
    }
    
    // MARK: Updating List
    
    public void updateList() {
        // Rebuilds from scratch and keeps only storage items that have question marks. The result
        // stays in memory until synchronize is called.
        synchronized (this) {
            mItemList.clear();
            
            ArrayList<MyBooksItem> itemList = mBooksStorage.getItems();
            
            for (MyBooksItem item : itemList) {
                if (item.hasQuestionMarks()) {
                    mItemList.add(item);
                }
            }
            
            // Sorts newest last reading date first, because item2 is compared against item1.
            // Example: A read Monday and B read Wednesday gives the order B, A.
            Collections.sort(mItemList, new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    return NSDate.compare(item2.getLastReadingDate(), item1.getLastReadingDate());
                }
            });
            
            mItemsAltered = true;
        }
    }
    
    // MARK: Private Methods

    private void loadItemList() {
        // The file holds identifiers, not items. Each identifier is resolved through
        // mBooksStorage, which is why the constructor assigns the storage before calling this.
        ArrayList<String> itemIdentifiers = NSArray.getArrayWithContentsOfFile(getPathForItemList());
        mItemList = new ArrayList<MyBooksItem>();
        
        for (String identifier : itemIdentifiers) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            
            // Identifiers the storage no longer knows are dropped silently, so the list in memory
            // can be shorter than the file.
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
        
        // Only identifiers are written, in list order, so the saved order is the sorted order from
        // the last updateList.
        NSArray.writeToFile(itemIdentifiers, getPathForItemList(), true);
        
        mItemsAltered = false;
    }
    
    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "question-notes.xml");
    }

    //MARK: - BKSingleInstance
    
    @Override
    public void didRelease() {
        super.didRelease();
        
        // Uses the same key rule as getMainListForIdentifier, so the entry removed is the one this
        // instance was stored under.
        synchronized (sMainLists) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainLists.remove(key);    
        }
    }
    
}
