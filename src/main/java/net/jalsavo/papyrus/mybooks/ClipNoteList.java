/*
 * Keeps the list of books that have clip marks, newest reading first, and stores their identifiers
 * in clip-notes.xml under the library's Books directory. getMainList creates one static instance
 * on first use, and the constructor loads the saved list. updateList rebuilds the list from
 * MyBooksStorage, and synchronize writes it only after a change.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSString;

public class ClipNoteList {
    private String mBasePath;
    protected MyBooksStorage mBooksStorage;
    protected ArrayList<MyBooksItem> mItemList;
    protected boolean mItemsAltered;

    private static ClipNoteList sMainList;

    public static ClipNoteList getMainList() {
        if (sMainList == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            String basePath = NSString.getStringByAppendingPathComponent(libraryPath, "Books");
            sMainList = new ClipNoteList(basePath);
        }
        return sMainList;
    }

    public ClipNoteList(String basePath) {
        mBasePath = basePath;

        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mBooksStorage = MyBooksStorage.getMainStorage();
        loadItemList();
    }

    public ArrayList<MyBooksItem> getItems() {
        synchronized (this) {
            return new ArrayList<>(mItemList);
        }
    }

    public void synchronize() {
        synchronized (this) {
            if (mItemsAltered)  {
                saveItemList();
            }
        }
    }

    /**
     * Writes the empty file at once instead of waiting for synchronize.
     */
    public void resetItems() {
        synchronized (this) {
            mItemList.clear();
            saveItemList();
        }
    }

    /**
     * Keeps every item from MyBooksStorage that has clip marks. The comparator passes item2 first,
     * so the later reading date sorts first; an item read on day 5 comes before one read on day 3.
     * Sets the flag so synchronize saves the new order.
     */
    public void updateList() {
        synchronized (this) {
            mItemList.clear();

            for (MyBooksItem item : mBooksStorage.getItems()) {
                if (item.hasClipMarks()) {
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
    }

    /**
     * Drops saved identifiers that MyBooksStorage no longer resolves to an item.
     */
    private void loadItemList() {
        String path = getPathForItemList();
        ArrayList<String> list = NSArray.getArrayWithContentsOfFile(path);

        mItemList = new ArrayList<>();

        for (String identifier : list) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item != null) {
                mItemList.add(item);
            }
        }

        mItemsAltered = false;
    }

    /**
     * Writes identifiers in current list order, which keeps the sorted order.
     */
    private void saveItemList() {
        ArrayList<String> list = new ArrayList<>();

        for (MyBooksItem item : mItemList) {
            list.add(item.getIdentifier());
        }

        String path = getPathForItemList();
        NSArray.writeToFile(list, path, true);

        mItemsAltered = false;
    }

    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "clip-notes.xml");
    }
}
