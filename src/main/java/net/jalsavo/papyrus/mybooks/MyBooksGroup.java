/*
 * Gathers child book items into one item whose dates, storage size and flags are worked out from
 * its children. The children live in an ordered list, and a lazily built list of their identifiers
 * is kept index for index in step with it by each add, remove and sort. Once setSortType has
 * stored a sort, addItem puts each new item at the index the comparator picks instead of at the
 * end. The group also remembers the added item with the greatest identifier.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.store.MainStore;

public class MyBooksGroup extends MyBooksItem {

    /**
     * Display order of the children: insertion order, or the order of the current sort.
     */
    protected ArrayList<MyBooksItem> mItemList;
    /**
     * Null until getItemIdentifiers builds it; after that, each mutation must apply the same
     * change at the same index, or the two lists drift apart.
     */
    protected ArrayList<String> mItemIdentifiers;
    /**
     * Item whose identifier compared greatest under NSString.compare among those passed to
     * addItem; null before the first add.
     */
    protected MyBooksItem mLastItem;
    /**
     * Read only by addItem to place new items; null until setSortType is called.
     */
    private MyBooksSortType mSortType;
    private MyBooksSortOrder mSortOrder;



    // CONSTRUCTORS
    // ============================================================================================

    public MyBooksGroup(String groupName, MainStore mainStore) {
        super(groupName, null, null, mainStore);

        this.mItemList = new ArrayList<MyBooksItem>();
    }



    // PUBLIC METHODS
    // ============================================================================================

    public ArrayList<MyBooksItem> getItems() {
        // Returns a copy, so callers cannot reorder the list without going through the methods
        // that also keep the identifier cache in step.
        return new ArrayList<MyBooksItem>(mItemList);
    }

    public ArrayList<String> getItemIdentifiers() {
        if (mItemIdentifiers == null) {
            mItemIdentifiers = new ArrayList<>(mItemList.size());
            for (MyBooksItem item : mItemList) {
                mItemIdentifiers.add(item.getIdentifier());
            }
        }
        // The copy keeps callers from editing the cache itself.
        return new ArrayList<String>(mItemIdentifiers);
    }

    public MyBooksItem getLastItem() {
        return mLastItem;
    }

    /**
     * Stores the sort so later additions keep their place, then reorders the items already
     * present.
     */
    public void setSortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
        mSortType = sortType;
        mSortOrder = sortOrder;
        sortItemsBySortType(sortType, sortOrder);
    }

    public void sortItemsBySortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
        Comparator comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
        // A null comparator leaves both the order and the cache untouched.
        if (comparator != null) {
            Collections.sort(mItemList, comparator);
            // The cached identifiers must follow the new item order; rebuild them lazily.
            mItemIdentifiers = null;
        }
    }

    public void addItem(MyBooksItem item) {
        // sort type가 설정되어 있는 경우 해당 sort type 순서에 따라 배치합니다.
        int index = mItemList.size();
        // With no sort set, index stays at the list size, so the item is appended.
        Comparator comparator = MyBooksItemList.getComparatorForSortType(mSortType, mSortOrder);
        if (comparator != null) {
            index = NSArray.getIndexOfObjectInSortedArrayUsingComparator(mItemList, item, comparator);
        }
        mItemList.add(index, item);

        // If the cache was never built, it is skipped here and later built from mItemList in its
        // current order.
        if (mItemIdentifiers != null) {
            mItemIdentifiers.add(index, item.getIdentifier());
        }

        // Example: if the last item is "B" and "C" is added, the compare is negative, so "C"
        // becomes the last item; adding "A" afterwards leaves it unchanged.
        if (mLastItem == null || NSString.compare(mLastItem.getIdentifier(), item.getIdentifier()) < 0) {
            mLastItem = item;
        }
    }

    public void removeItem(MyBooksItem item) {
        mItemList.remove(item);

        if (mItemIdentifiers != null) {
            // Removes the first equal string, which matches the item's position only while
            // identifiers are unique.
            mItemIdentifiers.remove(item.getIdentifier());
        }
    }

    public void removeItemAtIndex(int index) {
        mItemList.remove(index);

        if (mItemIdentifiers != null) {
            // The same index is valid here because the cache mirrors the order of the list.
            mItemIdentifiers.remove(index);
        }
    }

    public void removeAllItems() {
        mItemList.clear();

        if (mItemIdentifiers != null) {
            mItemIdentifiers.clear();
        }
    }

    public int getNumberOfItems() {
        return mItemList.size();
    }

    public MyBooksItem getItemAtIndex(int index) {
        return mItemList.get(index);
    }

    public int getIndexOfItem(MyBooksItem item) {
        return mItemList.indexOf(item);
    }

    public boolean containsItem(MyBooksItem item) {
        return mItemList.contains(item);
    }

    public MyBooksItem getItemForIdentifier(String identifier) {
        MyBooksItem result = null;
        // Linear scan that returns the first match, or null when none matches.
        for (MyBooksItem item : mItemList) {
            if (item.getIdentifier().equals(identifier)) {
                result = item;
                break;
            }
        }
        return result;
    }

    public int getNumberOfValidBooks() {
        int numberOfValidBooks = 0;
        for (MyBooksItem item : mItemList) {
            if (item.hasValidBook()) {
                numberOfValidBooks++;
            }
        }
        return numberOfValidBooks;
    }

    public boolean hasExpiryItems() {
        boolean hasExpiryItems = false;
        for (MyBooksItem item : mItemList) {
            // Only items that have an expiry date and are not yet expired count; items with no
            // date are skipped.
            if (item.getExpiredDate() != null && !item.expired()) {
                hasExpiryItems = true;
                break;
            }
        }
        return hasExpiryItems;
    }

    public boolean hasUnreadItems() {
        boolean hasUnreadItems = false;
        for (MyBooksItem item : mItemList) {
            if (item.isUnread()) {
                hasUnreadItems = true;
                break;
            }
        }
        return hasUnreadItems;
    }

    @Override
    public long getStorageSize() {
        long storageSize = 0;
        for (MyBooksItem item : mItemList) {
            // An empty group totals 0.
            storageSize += item.getStorageSize();
        }
        return storageSize;
    }

    @Override
    public Date getExpiredDate() {
        Date earlyDate = null;
        for (MyBooksItem item : mItemList) {
            // Keeps the earliest non-null expiry; for example, children on day 5, with no date and
            // on day 1 give day 1, and an empty group gives null.
            if (item.getExpiredDate() != null && (earlyDate == null || item.getExpiredDate().before(earlyDate))) {
                earlyDate = item.getExpiredDate();
            }
        }
        return earlyDate;
    }

    @Override
    public Date getDownloadDate() {
        Date earlyDate = null;
        for (MyBooksItem item : mItemList) {
            // Same earliest-date rule, null when no child has a download date.
            if (item.getDownloadDate() != null && (earlyDate == null || item.getDownloadDate().before(earlyDate))) {
                earlyDate = item.getDownloadDate();
            }
        }
        return earlyDate;
    }

    @Override
    public Date getLastReadingDate() {
        Date earlyDate = null;
        for (MyBooksItem item : mItemList) {
            // This also picks the earliest reading date among the children, not the latest.
            if (item.getLastReadingDate() != null && (earlyDate == null || item.getLastReadingDate().before(earlyDate))) {
                earlyDate = item.getLastReadingDate();
            }
        }
        return earlyDate;
    }



    // MyBooksItem
    // ============================================================================================

    @Override
    public String getType() {
        // Fixed type tag that marks this item as a group.
        return "group";
    }
}
