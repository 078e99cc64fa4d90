/*
 * Keeps the local library of downloaded books for one account or storage folder, and runs three
 * background jobs over it: a download queue served by MainStore, a cloud sync queue served by
 * MainCloud, and a list of track records handed to MainTracker. Instances are shared through a
 * static registry keyed by identifier and are reference-counted, so each
 * getMainStorageForIdentifier call is balanced by releaseMainStorage, after which didRelease stops
 * the timers and detaches from the three services. Requests go out to those services, and their
 * observer callbacks come back here to update the cached MyBooksItem objects, write queue files
 * under the base path and notify the single Delegate. A sync runs as a chain per item: recent
 * location, then marks, then reading steps, each step started from the callback of the one before.
 * A signed date mark file and the store's server time are checked against the device clock, and
 * books that carry an expiry date are discarded when the clock looks wrong.
 */
package net.jalsavo.papyrus.mybooks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKToast;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;

/**
 * Registers itself as an observer of the shared store, cloud and tracker in the constructor. Most
 * observer methods further down are empty and exist only to satisfy those interfaces; the
 * download, date, location, marks, reading steps and item list callbacks carry the work.
 */
public class MyBooksStorage extends BKSingleInstance implements MainStore.StoreObserver,
        MainCloud.CloudObserver, MainTracker.TrackerObserver {
    /**
     * Registry of live storages, keyed by identifier or by "__MAIN__" when the identifier is null.
     * It is created lazily and also serves as the lock for lookups, releases and the removal in
     * didRelease.
     */
    private static HashMap<String, MyBooksStorage> sMainStorages;
    /**
     * Runs the block that creates sMainStorages. getMainStorageForIdentifier relies on it to have
     * run before it synchronizes on the map.
     */
    private static DispatchOnce sMainStoragesOnce = new DispatchOnce();

    /**
     * Root folder for this storage's books and for its downloads.xml, synclist.xml, tracklist.xml
     * and .datemark files.
     */
    private String mBasePath;
    /**
     * Parent folder given by the caller, or null for the default library folder. When it is set,
     * each item receives mBasePath as its third constructor argument.
     */
    private String mStoragePath;
    /**
     * Registry key. It is also passed to the shared store, cloud and tracker; null selects the
     * main instance.
     */
    private String mIdentifier;
    /**
     * Items by identifier, filled lazily by getItemForIdentifier. Each identifier maps to one
     * instance, which is why the == comparisons against mDownloadingItem and mSyncingItem work.
     */
    protected HashMap<String, MyBooksItem> mItemDict;
    /**
     * Single listener for results; every call site checks it for null first.
     */
    private Delegate mDelegate;
    protected MainStore mMainStore;
    protected MainCloud mMainCloud;
    protected MainTracker mMainTracker;
    /**
     * Item being fetched right now. It stays at the head of mDownloadQueue until the finish or
     * failure handler removes it; null means no download is running.
     */
    private MyBooksItem mDownloadingItem;
    /**
     * Pending downloads in order, written to downloads.xml as identifiers by saveDownloadList.
     */
    protected ArrayList<MyBooksItem> mDownloadQueue;
    /**
     * The three timers run on the main looper. Each tick handler checks its timer field, and the
     * stop methods null that field.
     */
    protected Timer mDownloadTimer;
    /**
     * Item whose location, marks and reading steps chain is in progress. Null lets the timer or a
     * finished chain start the next eligible item.
     */
    private MyBooksItem mSyncingItem;
    /**
     * Pending sync items. An item leaves this list only when its reading steps finish syncing.
     */
    protected ArrayList<MyBooksItem> mSyncQueue;
    protected Timer mSyncTimer;
    /**
     * Track records waiting to be handed to MainTracker; processTrackList empties the list.
     */
    protected ArrayList<TrackRecord> mTrackList;
    protected Timer mTrackTimer;

    /**
     * Returns the shared storage for identifier, creating it on the first request and taking a
     * reference on every call. Base path examples: identifier "u1" with no storagePath gives
     * <library>/Books/u1; "u1" with storagePath "/x" gives /x/Books; both null give
     * <library>/Books.
     */
    public static MyBooksStorage getMainStorageForIdentifier(String identifier, String storagePath) {
        sMainStoragesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sMainStorages = new HashMap<String, MyBooksStorage>();
            }
        });
        // Holding the map's lock makes lookup, creation and lockRef a single step, so two threads
        // asking for the same key share one instance.
        synchronized (MyBooksStorage.sMainStorages) {
            String key = identifier != null ? identifier : "__MAIN__";
            MyBooksStorage mainStorage = sMainStorages.get(key);
            if (mainStorage == null) {
                String parentPath = storagePath != null ? storagePath : BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(parentPath, "Books");
                if (identifier != null && storagePath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                mainStorage = new MyBooksStorage(basePath, storagePath, identifier);
                sMainStorages.put(key, mainStorage);
            }
            // A reference is taken for existing instances too, so every call needs a matching
            // releaseMainStorage.
            mainStorage.lockRef();
            return mainStorage;
        }
    }

    /**
     * Shortcut for the main instance, with a null identifier and the default library folder. It
     * takes a reference like any other lookup.
     */
    public static MyBooksStorage getMainStorage() {
        return MyBooksStorage.getMainStorageForIdentifier(null, null);
    }

    /**
     * Gives back one reference taken by a getter. It holds the same registry lock used for
     * lookups.
     */
    public static void releaseMainStorage(MyBooksStorage mainStorage) {
        synchronized (sMainStorages) {
            mainStorage.unlockRef();
        }
    }

    /**
     * Makes sure the folder exists and attaches to the shared store, cloud and tracker for the
     * same identifier and path. It then restores the three persisted lists and starts their
     * timers.
     */
    public MyBooksStorage(String basePath, String storagePath, String identifier) {
        mBasePath = basePath;
        mStoragePath = storagePath;
        mIdentifier = identifier;

        // The folder is created here because the list files and items live under it.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mMainStore = MainStore.getMainStoreForIdentifier(identifier, storagePath);
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier, storagePath);
        mMainTracker = MainTracker.getMainTrackerForIdentifier(identifier, storagePath);
        mMainStore.addObserver(this);
        mMainCloud.addObserver(this);
        mMainTracker.addObserver(this);

        // mItemDict is created before the load calls, because loadDownloadList and loadSyncList
        // fill it through getItemForIdentifier.
        mItemDict = new HashMap<String, MyBooksItem>();
        loadDownloadList();
        loadSyncList();
        loadTrackList();

        // Timers start last because their handlers read the queues that the load calls have just
        // created.
        startDownloadTimer();
        startSyncTimer();
        startTrackTimer();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public MainStore getMainStore() {
        return mMainStore;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public MyBooksItem getDownloadingItem() {
        return mDownloadingItem;
    }

    public MyBooksItem getSyncingItem() {
        return mSyncingItem;
    }

    /**
     * Returns a copy, so callers can iterate while items are added. The order follows the HashMap
     * and is not stable.
     */
    public ArrayList<MyBooksItem> getItems() {
        return new ArrayList<MyBooksItem>(mItemDict.values());
    }

    /**
     * Never returns null. An unknown identifier gets a new item, which is cached so that later
     * calls return the same instance.
     */
    public MyBooksItem getItemForIdentifier(String identifier) {
        MyBooksItem myBooksItem = mItemDict.get(identifier);
        if (myBooksItem == null) {
            // With a custom storage path the item gets mBasePath as its third argument, otherwise
            // null.
            if (mStoragePath != null) {
                myBooksItem = new MyBooksItem(identifier, mBasePath, mBasePath, mMainStore);
            } else {
                myBooksItem = new MyBooksItem(identifier, mBasePath, null, mMainStore);
            }
            mItemDict.put(identifier, myBooksItem);
        }
        return myBooksItem;
    }

    /**
     * Cancels the active transfers first, because cancelDownloading and cancelSyncing read the
     * current item. The emptied queues are then written to disk before the cache is dropped. Items
     * handed out earlier are no longer cached afterwards, and a later lookup builds new instances.
     * The track list is not touched.
     */
    public void resetItems() {
        if (mDownloadingItem != null) {
            this.cancelDownloading();
        }
        this.removeAllItemsInDownloadQueue();
        this.saveDownloadList();
        if (mSyncingItem != null) {
            this.cancelSyncing();
        }
        this.removeAllItemsInSyncQueue();
        this.saveSyncList();
        mItemDict.clear();
    }

    /**
     * Discards the book of each cached item that has expired and still holds a valid book. Items
     * not yet loaded into the cache are not visited.
     */
    public void purgeExpiredItems() {
        Collection<MyBooksItem> itemList = mItemDict.values();
        Iterator<MyBooksItem> iterator = itemList.iterator();
        while (iterator.hasNext()) {
            MyBooksItem myBooksItem = iterator.next();
            if (myBooksItem.expired() && myBooksItem.hasValidBook()) {
                myBooksItem.discardBook();
            }
        }
    }

    /**
     * Stricter than purgeExpiredItems: any cached item with an expiry date loses its valid book,
     * whether expired or not. Both clock checks use this when the device time does not agree.
     */
    public void discardExpiryItems() {
        Collection<MyBooksItem> itemList = mItemDict.values();
        Iterator<MyBooksItem> iterator = itemList.iterator();
        while (iterator.hasNext()) {
            MyBooksItem myBooksItem = iterator.next();
            if (myBooksItem.getExpiredDate() != null && myBooksItem.hasValidBook()) {
                myBooksItem.discardBook();
            }
        }
    }

    /**
     * For each cached item, paths are refreshed before the size is updated, so the size is read
     * for the current paths.
     */
    public void refreshItemPaths() {
        Collection<MyBooksItem> itemList = mItemDict.values();
        Iterator<MyBooksItem> iterator = itemList.iterator();
        while (iterator.hasNext()) {
            MyBooksItem myBooksItem = iterator.next();
            myBooksItem.refreshPaths();
            myBooksItem.updateStorageSize();
        }
    }

    /**
     * A cloud record that has not expired allows restore for any item type. Without one, only a
     * "normal" item that has not expired can be restored. Example: a cloud record whose expired()
     * is true falls through, so a non-normal item then gets false.
     */
    public boolean canRestoreItem(MyBooksItem myBooksItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(myBooksItem.getIdentifier());
        if (cloudItem != null && !cloudItem.expired()) {
            return true;
        }
        if (!myBooksItem.getType().equals("normal")) {
            return false;
        }
        return !myBooksItem.expired();
    }

    /**
     * Opening needs only a valid local book; expiry is not checked here.
     */
    public boolean canOpenItem(MyBooksItem myBooksItem) {
        if (!myBooksItem.hasValidBook()) {
            return false;
        }
        return true;
    }

    /**
     * True only when a valid book is present and the store version compares higher. Store "1.2"
     * against local "1.1" gives true; equal versions, or no store item, give false.
     */
    public boolean canUpdateItem(MyBooksItem myBooksItem) {
        StoreItem storeItem = mMainStore.getItemForIdentifier(myBooksItem.getIdentifier());
        String storeItemVersion = storeItem != null ? storeItem.getVersion() : null;
        if (myBooksItem.hasValidBook() && storeItemVersion != null &&
                NSString.compareVersion(storeItemVersion, myBooksItem.getVersion()) > 0) {
            return true;
        }
        return false;
    }

    /**
     * A cloud record for the item is all that is required; expiry is not considered.
     */
    public boolean canItemSyncToCloud(MyBooksItem myBooksItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(myBooksItem.getIdentifier());
        return cloudItem != null ? true : false;
    }

    /**
     * An item already queued is not added again. A newly queued item gets Long.MAX_VALUE as its
     * size and 0 bytes received until storeWillStartDownloadItem supplies the real size. The
     * download starts now only when the network is reachable and nothing is downloading; otherwise
     * the download timer picks it up later.
     */
    public void addItemToDownloadQueue(MyBooksItem myBooksItem) {
        if (!mDownloadQueue.contains(myBooksItem)) {
            myBooksItem.setFileSize(Long.MAX_VALUE);
            myBooksItem.setReceivedSize(0);
            mDownloadQueue.add(myBooksItem);
        }

        if (BKNetwork.isNetworkReachable() && mDownloadingItem == null) {
            // On cellular without permission, the toast is shown and cellular use is then switched
            // on. The download goes ahead, and later checks pass while that setting holds.
            if (BKNetwork.isCellularNetwork()) {
                if (!BKNetwork.isCellularNetworkAllowed()) {
                    this.showMessage(BKResources.getLocalizedString(R.string.msg_network_003,
                            "모바일 데이터를 사용하고 있습니다."));
                    BKNetwork.setAllowCellularNetwork(true);
                }
            }
            this.downloadFirstItemInDownloadQueue();
        }
    }

    /**
     * Preempts the current download: the running item moves back to the head and is cancelled,
     * then the requested item goes in front of it. Example: downloading A with queue [A, B],
     * request C: A is reinserted at 0 and cancelled, and inserting C at 0 gives [C, A, B]. C
     * starts, and A resumes next. Progress is reset even if the item was already queued.
     */
    public void downloadItemImmediately(MyBooksItem myBooksItem) {
        if (mDownloadingItem != null) {
            // Removing the item before reinserting it keeps a single entry for it at index 0.
            mDownloadQueue.remove(mDownloadingItem);
            mDownloadQueue.add(0, mDownloadingItem);
            this.cancelDownloading();
        }

        myBooksItem.setFileSize(Long.MAX_VALUE);
        myBooksItem.setReceivedSize(0);

        if (mDownloadQueue.contains(myBooksItem)) {
            mDownloadQueue.remove(myBooksItem);
        }
        mDownloadQueue.add(0, myBooksItem);

        // No idle check is needed because cancelDownloading has already cleared mDownloadingItem.
        if (BKNetwork.isNetworkReachable()) {
            if (BKNetwork.isCellularNetwork()) {
                if (!BKNetwork.isCellularNetworkAllowed()) {
                    this.showMessage(BKResources.getLocalizedString(R.string.msg_network_003,
                            "모바일 데이터를 사용하고 있습니다."));
                    BKNetwork.setAllowCellularNetwork(true);
                }
            }
            this.downloadFirstItemInDownloadQueue();
        }
    }

    /**
     * Changes memory only; saveDownloadQueue writes the change to disk.
     */
    public void removeItemInDownloadQueue(MyBooksItem myBooksItem) {
        mDownloadQueue.remove(myBooksItem);
    }

    public void removeAllItemsInDownloadQueue() {
        mDownloadQueue.clear();
    }

    public boolean isDownloadQueueEmpty() {
        return mDownloadQueue.size() == 0;
    }

    public boolean containsItemInDownloadQueue(MyBooksItem myBooksItem) {
        return mDownloadQueue.contains(myBooksItem);
    }

    /**
     * Compares by identity, which works because getItemForIdentifier hands out one instance per
     * identifier.
     */
    public boolean isDownloadingItem(MyBooksItem myBooksItem) {
        return (mDownloadingItem == myBooksItem);
    }

    /**
     * Requires an active download, since it dereferences mDownloadingItem. The item stays in
     * mDownloadQueue, so the next timer tick or queue start fetches it again unless it is also
     * removed.
     */
    public void cancelDownloading() {
        StoreItem storeItem = mMainStore.getItemForIdentifier(mDownloadingItem.getIdentifier());
        mMainStore.cancelDownloadingItem(storeItem);
        mDownloadingItem = null;
    }

    public void saveDownloadQueue() {
        this.saveDownloadList();
    }

    /**
     * Queues the item without duplicates and starts the sync chain at once when online and idle.
     * Unlike downloads, there is no cellular check.
     */
    public void addItemToSyncQueue(MyBooksItem myBooksItem) {
        if (!mSyncQueue.contains(myBooksItem)) {
            mSyncQueue.add(myBooksItem);
        }

        if (BKNetwork.isNetworkReachable() && mSyncingItem == null) {
            this.syncFirstItemInSyncQueue();
        }
    }

    /**
     * Uses the same preemption as downloadItemImmediately: the running item goes back to the head
     * and is cancelled, and the requested item goes in front of it.
     */
    public void syncItemImmediately(MyBooksItem myBooksItem) {
        if (mSyncingItem != null) {
            mSyncQueue.remove(mSyncingItem);
            mSyncQueue.add(0, mSyncingItem);
            this.cancelSyncing();
        }

        if (mSyncQueue.contains(myBooksItem)) {
            mSyncQueue.remove(myBooksItem);
        }
        mSyncQueue.add(0, myBooksItem);

        // Like the download variant, this skips the idle check because cancelSyncing cleared
        // mSyncingItem.
        if (BKNetwork.isNetworkReachable()) {
            this.syncFirstItemInSyncQueue();
        }
    }

    public void removeItemInSyncQueue(MyBooksItem myBooksItem) {
        mSyncQueue.remove(myBooksItem);
    }

    public void removeAllItemsInSyncQueue() {
        mSyncQueue.clear();
    }

    public boolean isSyncQueueEmpty() {
        return mSyncQueue.size() == 0;
    }

    public boolean containsItemInSyncQueue(MyBooksItem myBooksItem) {
        return mSyncQueue.contains(myBooksItem);
    }

    public boolean isSyncingItem(MyBooksItem myBooksItem) {
        return (mSyncingItem == myBooksItem);
    }

    /**
     * Requires an active sync. It cancels the cloud requests for the item and clears mSyncingItem,
     * leaving the item queued for the timer.
     */
    public void cancelSyncing() {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(mSyncingItem.getIdentifier());
        mMainCloud.cancelRequestsForItem(cloudItem);
        mSyncingItem = null;
    }

    public void saveSyncQueue() {
        this.saveSyncList();
    }

    /**
     * Asks the cloud for the recent location. With a null episode, coming from the sync chain, the
     * answer continues into marks in cloudDidInquireRecentLocationForItem; a non-null episode only
     * updates that episode.
     */
    public void updateLocationForItem(MyBooksItem myBooksItem, String episode) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(myBooksItem.getIdentifier());
        mMainCloud.inquireRecentLocationForItem(cloudItem, episode);
    }

    /**
     * Sends the item's stored location for the episode together with its volume. The answer comes
     * back in cloudDidSaveRecentLocationForItem.
     */
    public void saveLocationForItem(MyBooksItem myBooksItem, String episode) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(myBooksItem.getIdentifier());
        long recentLocation = myBooksItem.getRecentLocationForEpisode(episode);
        mMainCloud.saveRecentLocationForItem(recentLocation, myBooksItem.getVolume(), cloudItem, episode);
    }

    /**
     * The request carries the version of the last synced marks. A 304 answer, handled in
     * cloudDidFailToInquireMarksForItemWithError, means the server copy has not changed since that
     * version.
     */
    public void syncMarksForItem(MyBooksItem myBooksItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(myBooksItem.getIdentifier());
        myBooksItem.ensureSyncMarksValid();
        mMainCloud.inquireMarksForItem(cloudItem, myBooksItem.getVersionOfSyncMarks());
    }

    /**
     * Works like syncMarksForItem for reading steps, using the synced steps version.
     */
    public void syncReadingStepsForItem(MyBooksItem myBooksItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(myBooksItem.getIdentifier());
        myBooksItem.ensureSyncStepsValid();
        mMainCloud.inquireReadingStepsForItem(cloudItem, myBooksItem.getVersionOfSyncSteps());
    }

    /**
     * The result arrives in cloudDidInquireReviewForItem; failures are ignored.
     */
    public void syncReviewForItem(MyBooksItem myBooksItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(myBooksItem.getIdentifier());
        mMainCloud.inquireReviewForItem(cloudItem);
    }

    public void recordActionForItem(String action, MyBooksItem myBooksItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(myBooksItem.getIdentifier());
        mMainCloud.recordActionForItem(action, cloudItem);
    }

    /**
     * Kept in memory only. tracklist.xml is written by processTrackList, and the record goes to
     * MainTracker on the next track timer tick with a reachable network.
     */
    public void saveTrackRecord(TrackRecord trackRecord) {
        mTrackList.add(trackRecord);
    }

    /**
     * Runs only when the store has purchases with an expiry. If the last recorded working date is
     * not earlier than now, the clock is taken to have been set back: the user is alerted, items
     * with expiry dates lose their books, the date mark is rewritten with the current time, and
     * the delegate is told. Otherwise the store is asked for its current date, and
     * storeDidReceiveCurrentDate handles the answer.
     */
    public void verifyWorkingDate() {
        if (mMainStore.hasExpiryPurchases()) {
            if (!isValidWorkingDate()) {
                String message = BKResources.getLocalizedString(R.string.msg_device_002,
                        "디바이스의 시간 설정이 올바르지 않습니다.");
                this.alertMessage(message);
                this.discardExpiryItems();
                this.recordLastWorkingDate();
                if (mDelegate != null) {
                    mDelegate.myBooksStorageDidDiscardExpiryItems(this);
                }
            } else {
                mMainStore.queryCurrentDate();
            }
        }
    }

    /**
     * Saves the current device time as the signed date mark.
     */
    public void recordLastWorkingDate() {
        this.saveWorkingDate(new Date());
    }

    /**
     * A missing date mark counts as valid. loadWorkingDate returns null for a missing file, a bad
     * signature or a modification time that disagrees, so each of these passes here. before() is
     * strict, so a stored date equal to now gives false.
     */
    public boolean isValidWorkingDate() {
        Date currentDate = new Date();
        Date lastWorkingDate = this.loadWorkingDate();
        if (lastWorkingDate == null) {
            return true;
        } else if (lastWorkingDate.before(currentDate)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sums the sizes of cached items only; items never looked up are not counted.
     */
    public long getStorageSize() {
        long totalSize = 0;
        Collection<MyBooksItem> itemList = mItemDict.values();
        Iterator<MyBooksItem> iterator = itemList.iterator();
        while (iterator.hasNext()) {
            MyBooksItem myBooksItem = iterator.next();
            totalSize += myBooksItem.getStorageSize();
        }
        return totalSize;
    }

    /**
     * Rebuilds the queue from the identifiers in downloads.xml, skipping items whose book is
     * already valid so that a book already present is not fetched again.
     */
    private void loadDownloadList() {
        String downloadListPath = this.getPathForDownloadList();
        ArrayList<String> downloadIDs = NSArray.getArrayWithContentsOfFile(downloadListPath);
        mDownloadQueue = new ArrayList<MyBooksItem>();
        Iterator<String> iterator = downloadIDs.iterator();
        while (iterator.hasNext()) {
            String identifier = iterator.next();
            MyBooksItem myBooksItem = this.getItemForIdentifier(identifier);
            if (!myBooksItem.hasValidBook()) {
                mDownloadQueue.add(myBooksItem);
            }
        }
    }

    /**
     * Writes identifiers in queue order, so loadDownloadList restores the same order.
     */
    private void saveDownloadList() {
        ArrayList<String> downloadIDs = new ArrayList<String>();
        Iterator<MyBooksItem> iterator = mDownloadQueue.iterator();
        while (iterator.hasNext()) {
            MyBooksItem myBooksItem = iterator.next();
            downloadIDs.add(myBooksItem.getIdentifier());
        }
        String downloadListPath = this.getPathForDownloadList();
        NSArray.writeToFile(downloadIDs, downloadListPath, true);
    }

    private String getPathForDownloadList() {
        String folderPath = mBasePath;
        String filename = "downloads.xml";
        String downloadListPath = NSString.getStringByAppendingPathComponent(folderPath, filename);
        return downloadListPath;
    }

    /**
     * The head item becomes mDownloadingItem but stays queued. For a "normal" item without a
     * purchase record, the cloud is asked first when logged in and the cloud has the item; that
     * answer continues in cloudDidInquirePurchaseInfoForItem. Otherwise the store's purchase list
     * is refreshed and checked again, and a purchase that is still missing fails the item with
     * 404.
     */
    private void downloadFirstItemInDownloadQueue() {
        if (mDownloadQueue.size() > 0) {
            mDownloadingItem = mDownloadQueue.get(0);
            if (!this.hasPurchaseInfoForItem(mDownloadingItem)) {
                if (mMainCloud.isLoggedIn()) {
                    CloudItem cloudItem = mMainCloud.getItemForIdentifier(mDownloadingItem.getIdentifier());
                    if (cloudItem != null) {
                        mMainCloud.inquirePurchaseInfoForItem(cloudItem);
                        return;
                    }
                }
                mMainStore.queryProductListForPurchases(new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // The block reads mDownloadingItem when it runs, not the item chosen when
                        // the query was sent.
                        if (hasPurchaseInfoForItem(mDownloadingItem)) {
                            downloadItem(mDownloadingItem);
                        } else {
                            didFailToDownloadItem(mDownloadingItem, 404);
                        }
                    }
                });
            } else {
                // Items that already pass the purchase check start at once.
                this.downloadItem(mDownloadingItem);
            }
        }
    }

    /**
     * Only "normal" items need a store item that appears among the purchased products; every other
     * type passes.
     */
    private boolean hasPurchaseInfoForItem(MyBooksItem myBooksItem) {
        if (myBooksItem.getType().equals("normal")) {
            StoreItem storeItem = mMainStore.getItemForIdentifier(myBooksItem.getIdentifier());
            return storeItem != null && mMainStore.containsItemInPurchasedProducts(storeItem, true);
        }
        return true;
    }

    /**
     * Every caller passes mDownloadingItem, so the type read from it matches the given item.
     * Product and purchase info are null when the store has no purchased product containing the
     * item. Progress and the result arrive through the store's download callbacks.
     */
    private void downloadItem(MyBooksItem myBooksItem) {
        StoreItem storeItem = mMainStore.getItemForIdentifier(myBooksItem.getIdentifier());
        StoreProduct storeProduct = mMainStore.getPurchasedProductContainsItem(storeItem);
        PurchaseInfo purchaseInfo = storeProduct != null ? mMainStore.getPurchaseInfoForProduct(storeProduct) : null;
        String path = this.getPathForDownloadItem(myBooksItem);
        mMainStore.downloadItem(storeItem, mDownloadingItem.getType(), path, storeProduct, purchaseInfo);
    }

    /**
     * Temporary archive in the cache directory, named <identifier>.bxp, for example abc.bxp. It
     * sits outside mBasePath and is deleted after unpacking in storeDidFinishDownloadItem.
     */
    private String getPathForDownloadItem(MyBooksItem myBooksItem) {
        String folderPath = BaseKit.getPathForCacheDirectory();
        folderPath = NSString.getStringByAppendingPathComponent(folderPath, "Downloads");
        String filename = String.format("%s.bxp", myBooksItem.getIdentifier());
        String downloadItemPath = NSString.getStringByAppendingPathComponent(folderPath, filename);
        return downloadItemPath;
    }

    /**
     * The handler is bound to the main looper, so ticks run on the main thread. The null check
     * drops ticks that were still queued after stopDownloadTimer cleared the field.
     */
    private void startDownloadTimer() {
        mDownloadTimer = TimerUtils.createScheduledTimer(10000, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mDownloadTimer != null) {
                    handleDownloadTimer();
                }
            }
        });
    }

    /**
     * Cancels the timer and clears the field; the cleared field is what turns a late tick into a
     * no-op.
     */
    private void stopDownloadTimer() {
        mDownloadTimer.cancel();
        mDownloadTimer = null;
    }

    /**
     * Restarts the queue when idle and online, picking up items queued while offline or left
     * behind by cancelDownloading.
     */
    private void handleDownloadTimer() {
        if (mDownloadingItem == null && BKNetwork.isNetworkReachable()) {
            this.downloadFirstItemInDownloadQueue();
        }
    }

    /**
     * Unlike the download list, every stored identifier is queued again with no filter.
     */
    private void loadSyncList() {
        String syncListPath = this.getPathForSyncList();
        ArrayList<String> syncIDs = NSArray.getArrayWithContentsOfFile(syncListPath);
        mSyncQueue = new ArrayList<MyBooksItem>();
        Iterator<String> iterator = syncIDs.iterator();
        while (iterator.hasNext()) {
            String identifier = iterator.next();
            MyBooksItem myBooksItem = this.getItemForIdentifier(identifier);
            mSyncQueue.add(myBooksItem);
        }
    }

    /**
     * Writes identifiers in queue order for loadSyncList.
     */
    private void saveSyncList() {
        ArrayList<String> syncIDs = new ArrayList<String>();
        Iterator<MyBooksItem> iterator = mSyncQueue.iterator();
        while (iterator.hasNext()) {
            MyBooksItem myBooksItem = iterator.next();
            syncIDs.add(myBooksItem.getIdentifier());
        }
        String syncListPath = this.getPathForSyncList();
        NSArray.writeToFile(syncIDs, syncListPath, true);
    }

    private String getPathForSyncList() {
        String folderPath = mBasePath;
        String filename = "synclist.xml";
        String syncListPath = NSString.getStringByAppendingPathComponent(folderPath, filename);
        return syncListPath;
    }

    /**
     * Starts the first queued item that has a cloud record. Items without one are skipped but stay
     * queued, and if none qualifies mSyncingItem stays null. The chain continues in
     * cloudDidInquireRecentLocationForItem when the answer is for mSyncingItem with a null
     * episode.
     */
    private void syncFirstItemInSyncQueue() {
        Iterator<MyBooksItem> iterator = mSyncQueue.iterator();
        while (iterator.hasNext()) {
            MyBooksItem myBooksItem = iterator.next();
            if (this.canItemSyncToCloud(myBooksItem)) {
                this.updateLocationForItem(myBooksItem, null);
                mSyncingItem = myBooksItem;
                break;
            }
        }
    }

    /**
     * Same main-looper pattern as the download timer, with the same first argument.
     */
    private void startSyncTimer() {
        mSyncTimer = TimerUtils.createScheduledTimer(10000, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mSyncTimer != null) {
                    handleSyncTimer();
                }
            }
        });
    }

    private void stopSyncTimer() {
        mSyncTimer.cancel();
        mSyncTimer = null;
    }

    /**
     * When idle and online, restarts the first eligible queued item, including one whose reading
     * steps failed, since that item is still queued.
     */
    private void handleSyncTimer() {
        if (mSyncingItem == null && BKNetwork.isNetworkReachable()) {
            this.syncFirstItemInSyncQueue();
        }
    }

    /**
     * Each entry is a map with the keys written by saveTrackList. Missing numeric values fall back
     * to 0 through getNumberForKey's default.
     */
    private void loadTrackList() {
        String trackListPath = this.getPathForTrackList();
        ArrayList trackItems = NSArray.getArrayWithContentsOfFile(trackListPath);
        mTrackList = new ArrayList<TrackRecord>();
        Iterator iterator = trackItems.iterator();
        while (iterator.hasNext()) {
            HashMap trackItem = (HashMap) iterator.next();
            TrackRecord trackRecord = new TrackRecord();
            trackRecord.setUser(NSDictionary.getStringForKey(trackItem, "user"));
            trackRecord.setItem(NSDictionary.getStringForKey(trackItem, "item"));
            trackRecord.setProduct(NSDictionary.getStringForKey(trackItem, "product"));
            trackRecord.setPoints(NSDictionary.getStringForKey(trackItem, "points"));
            trackRecord.setDate(NSDictionary.getDateForKey(trackItem, "date"));
            trackRecord.setDuration(NSDictionary.getNumberForKey(trackItem, "duration", 0).longValue());
            trackRecord.setLocation(NSDictionary.getNumberForKey(trackItem, "location", 0).longValue());
            trackRecord.setVolume(NSDictionary.getNumberForKey(trackItem, "volume", 0).longValue());
            mTrackList.add(trackRecord);
        }
    }

    /**
     * The key names here must match those read in loadTrackList. The numbers are stored boxed and
     * the date as a Date.
     */
    private void saveTrackList() {
        ArrayList trackItems = new ArrayList();
        Iterator<TrackRecord> iterator = mTrackList.iterator();
        while (iterator.hasNext()) {
            TrackRecord trackRecord = iterator.next();
            HashMap trackItem = new HashMap();
            trackItem.put("user", trackRecord.getUser());
            trackItem.put("item", trackRecord.getItem());
            trackItem.put("product", trackRecord.getProduct());
            trackItem.put("points", trackRecord.getPoints());
            trackItem.put("date", trackRecord.getDate());
            trackItem.put("duration", trackRecord.getDuration());
            trackItem.put("location", trackRecord.getLocation());
            trackItem.put("volume", trackRecord.getVolume());
            trackItems.add(trackItem);
        }
        String trackListPath = this.getPathForTrackList();
        NSArray.writeToFile(trackItems, trackListPath, true);
    }

    private String getPathForTrackList() {
        String folderPath = mBasePath;
        String filename = "tracklist.xml";
        String trackListPath = NSString.getStringByAppendingPathComponent(folderPath, filename);
        return trackListPath;
    }

    /**
     * Hands a copy to the tracker, so clearing mTrackList afterwards does not empty the list it
     * received. It then writes the empty list to tracklist.xml. If the tracker later fails, the
     * records are not put back here.
     */
    private void processTrackList() {
        if (mTrackList.size() > 0) {
            ArrayList trackList = new ArrayList(mTrackList);
            mMainTracker.saveTrackList(trackList);
            mTrackList.clear();
            this.saveTrackList();
        }
    }

    /**
     * Same main-looper pattern as the other timers, with 15000 instead of 10000 as the first
     * argument.
     */
    private void startTrackTimer() {
        mTrackTimer = TimerUtils.createScheduledTimer(15000, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mTrackTimer != null) {
                    handleTrackTimer();
                }
            }
        });
    }

    private void stopTrackTimer() {
        mTrackTimer.cancel();
        mTrackTimer = null;
    }

    /**
     * Records are handed over only while the network is reachable; otherwise they keep building up
     * in memory.
     */
    private void handleTrackTimer() {
        if (BKNetwork.isNetworkReachable()) {
            this.processTrackList();
        }
    }

    // The stored date is trusted only if its signature matches this device
    // and it agrees with the file's modification time.
    private Date loadWorkingDate() {
        String path = this.getPathForWorkingDate();
        HashMap info = NSDictionary.getDictionaryWithContentsOfFile(path);
        if (info != null) {
            Date lastDate = NSDictionary.getDateForKey(info, "date");
            String signature1 = NSDictionary.getStringForKey(info, "signature");
            // The token choice mirrors saveWorkingDate: device identifier plus device type, or the
            // store's device-list fingerprint alone when the device is in the valid device list.
            // If that membership changes between save and load, the signatures differ and null is
            // returned.
            if (signature1 != null) {
                String token = UIDevice.getCurrentDevice().getUniqueIdentifier();
                String extraToken = UIDevice.getCurrentDevice().getType();
                if (mMainStore.containsDeviceInValidDeviceList(token)) {
                    token = mMainStore.getFingerprintForValidDeviceList();
                    extraToken = null;
                }
                String signature2 = this.getSignatureForWorkingDate(lastDate, token, extraToken);
                if (signature2.equals(signature1)) {
                    Date modifiedDate = BKFileManager.getModifiedDateAtPath(path);
                    // The stored date must lie within 1000, as measured by
                    // NSDate.getTimeIntervalSinceDate, of the file's modification time. A mark
                    // written by saveWorkingDate passes because the file is written right after
                    // the date is taken.
                    if (Math.abs(NSDate.getTimeIntervalSinceDate(lastDate, modifiedDate)) <= 1000) {
                        return lastDate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes the date and its signature to .datemark. Writing also sets the file's modification
     * time, which loadWorkingDate compares against.
     */
    private void saveWorkingDate(Date lastDate) {
        HashMap info = new HashMap();
        String token = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String extraToken = UIDevice.getCurrentDevice().getType();
        if (mMainStore.containsDeviceInValidDeviceList(token)) {
            token = mMainStore.getFingerprintForValidDeviceList();
            extraToken = null;
        }
        String signature = this.getSignatureForWorkingDate(lastDate, token, extraToken);
        info.put("date", lastDate);
        info.put("signature", signature);
        String path = this.getPathForWorkingDate();
        NSDictionary.writeToFile(info, path, true);
    }

    private String getPathForWorkingDate() {
        String folderPath = mBasePath;
        String filename = ".datemark";
        String path = NSString.getStringByAppendingPathComponent(folderPath, filename);
        return path;
    }

    /**
     * Concatenates the date in milliseconds, the token and the optional extra token, then hashes
     * the result with NSString.md5String. Example: time 5000, token "T" and extra "phone" hash
     * "5000Tphone"; with a null extra only "5000T" is hashed.
     */
    private String getSignatureForWorkingDate(Date lastDate, String token, String extraToken) {
        StringBuilder sb = new StringBuilder();
        sb.append(lastDate.getTime());
        sb.append(token);
        if (extraToken != null) {
            sb.append(extraToken);
        }
        String string = sb.toString();
        return NSString.md5String(string);
    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore mainStore, Date currentDate) {
        Date now = new Date();
        if (Math.abs(currentDate.getTime() - now.getTime()) > (1000L * 60 * 30)) {
            if (mMainStore.hasExpiryPurchases()) {
                String message = BKResources.getLocalizedString(R.string.msg_device_002,
                        "디바이스의 시간 설정이 올바르지 않습니다.");
                this.alertMessage(message);
                this.discardExpiryItems();
                // The new date mark holds the device's current time, the same time that was just
                // found off from the server.
                this.recordLastWorkingDate();
                if (mDelegate != null) {
                    mDelegate.myBooksStorageDidDiscardExpiryItems(this);
                }
            }
        }
    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore mainStore, StoreItem storeItem, long fileSize) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(storeItem.getIdentifier());
        myBooksItem.setFileSize(fileSize);
        if (mDelegate != null) {
            mDelegate.myBooksStorageWillStartDownloadItem(this, myBooksItem, fileSize);
        }
    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore mainStore, StoreItem storeItem, long receivedSize) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(storeItem.getIdentifier());
        myBooksItem.setReceivedSize(receivedSize);
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidReceivePortionOfItem(this, myBooksItem, receivedSize);
        }
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore mainStore, StoreItem storeItem) {
        final MyBooksItem item = this.getItemForIdentifier(storeItem.getIdentifier());
        item.setUnzippingFile(true);
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                String downloadPath = getPathForDownloadItem(item);
                item.getBook().discardResources();
                item.getBook().updateWithZippedFile(downloadPath);
                BKFileManager.removeItemAtPath(downloadPath);
                // Queue and flag updates go back to the main thread, where the timers and queue
                // starts also run.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishDownloadItem(item);
                    }
                });
            }
        });
    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore mainStore, StoreItem storeItem, int errorCode) {
        if (storeItem != null) {
            MyBooksItem myBooksItem = this.getItemForIdentifier(storeItem.getIdentifier());
            this.didFailToDownloadItem(myBooksItem, errorCode);
        }
    }

    /**
     * Removes and saves the queue entry, clears the busy flag, refreshes marks and size, saves the
     * item and stamps the download date. A "download" action is recorded only when the cloud knows
     * the item, and the next queued download starts at once when online.
     */
    private void didFinishDownloadItem(MyBooksItem myBooksItem) {
        if (this.containsItemInDownloadQueue(myBooksItem)) {
            this.removeItemInDownloadQueue(myBooksItem);
            this.saveDownloadQueue();
        }
        myBooksItem.setUnzippingFile(false);
        mDownloadingItem = null;
        myBooksItem.updateMarks();
        myBooksItem.updateStorageSize();
        myBooksItem.synchronize();
        myBooksItem.setDownloadDate(new Date());
        if (this.canItemSyncToCloud(myBooksItem)) {
            this.recordActionForItem("download", myBooksItem);
        }
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFinishDownloadItem(this, myBooksItem);
        }
        if (BKNetwork.isNetworkReachable()) {
            this.downloadFirstItemInDownloadQueue();
        }
    }

    /**
     * A failed item is dropped from the queue, and that change is saved. The next download waits
     * for the timer instead of starting here.
     */
    private void didFailToDownloadItem(MyBooksItem myBooksItem, int errorCode) {
        if (this.containsItemInDownloadQueue(myBooksItem)) {
            this.removeItemInDownloadQueue(myBooksItem);
            this.saveDownloadQueue();
        }
        mDownloadingItem = null;
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToDownloadItemWithError(this, myBooksItem, errorCode);
        }
    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud mainCloud, PurchaseInfo purchaseInfo, StoreProduct storeProduct, CloudItem cloudItem) {
        if (mDownloadingItem != null) {
            if (mDownloadingItem.getIdentifier().equals(cloudItem.getIdentifier())) {
                mMainStore.queryItemListForProducts(NSArray.getArrayWithObjects(new StoreProduct[]{storeProduct}), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        downloadItem(mDownloadingItem);
                    }
                });
            }
        }
    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
        if (mDownloadingItem != null) {
            if (mDownloadingItem.getIdentifier().equals(cloudItem.getIdentifier())) {
                this.didFailToDownloadItem(mDownloadingItem, errorCode);
            }
        }
    }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud mainCloud, long location, long volume, Date date, CloudItem cloudItem, String episode) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        if (myBooksItem == mSyncingItem && episode == null) {
            this.syncMarksForItem(mSyncingItem);
        }
        if (myBooksItem.getLastReadingDate() != null && myBooksItem.getLastReadingDate().after(date)) {
            if (mDelegate != null) {
                mDelegate.myBooksStorageDidFailToUpdateLocationForItemWithError(this, myBooksItem, episode, 304);
            }
            return;
        }

        myBooksItem.setRecentLocationForEpisode(location, volume, episode, date);
        myBooksItem.synchronize();

        if (mDelegate != null) {
            mDelegate.myBooksStorageDidUpdateLocationForItem(this, myBooksItem, episode);
        }
    }

    @Override
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud mainCloud, CloudItem cloudItem, String episode, int errorCode) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        if (myBooksItem == mSyncingItem && episode == null) {
            this.didFailToSyncMarksForItem(myBooksItem, errorCode);
        }
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToUpdateLocationForItemWithError(this, myBooksItem, episode, errorCode);
        }
    }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud mainCloud, long location, long volume, Date date, CloudItem cloudItem, String episode) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        myBooksItem.setRecentLocationForEpisode(location, volume, episode, date);
        myBooksItem.synchronize();
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidSaveLocationForItem(this, myBooksItem, episode);
        }
    }

    @Override
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud mainCloud, CloudItem cloudItem, String episode, int errorCode) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToSaveLocationForItemWithError(this, myBooksItem, episode, errorCode);
        }
    }

    @Override
    public void cloudDidInquireReviewForItem(MainCloud mainCloud, PapyrusReview papyrusReview, CloudItem cloudItem) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        myBooksItem.setReview(papyrusReview);
        myBooksItem.synchronize();
    }

    @Override
    public void cloudDidFailToInquireReviewForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {

    }

    @Override
    public void cloudDidInquireMarksForItem(MainCloud mainCloud, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        ArrayList<PapyrusMark> mergedMarks = this.getMergedMarksForItem(myBooksItem, marks);
        if (!marks.equals(mergedMarks)) {
            mMainCloud.saveMarksForItem(mergedMarks, cloudItem, version);
        } else {
            myBooksItem.setSyncMarks(marks, version);
            myBooksItem.setMarks(marks);
            myBooksItem.updateMarks();
            myBooksItem.synchronize();
            this.didFinishSyncMarksForItem(myBooksItem);
        }
    }

    @Override
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        if (errorCode == 304) {
            ArrayList<PapyrusMark> mergedMarks = this.getMergedMarksForItem(myBooksItem, myBooksItem.getSyncMarks());
            if (!myBooksItem.getSyncMarks().equals(mergedMarks)) {
                mMainCloud.saveMarksForItem(mergedMarks, cloudItem, myBooksItem.getVersionOfSyncMarks());
            } else {
                this.didFinishSyncMarksForItem(myBooksItem);
            }
        } else {
            this.didFailToSyncMarksForItem(myBooksItem, errorCode);
        }
    }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud mainCloud, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        myBooksItem.setSyncMarks(marks, version);
        myBooksItem.setMarks(marks);
        myBooksItem.synchronize();
        this.didFinishSyncMarksForItem(myBooksItem);
    }

    @Override
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        this.didFailToSyncMarksForItem(myBooksItem, errorCode);
    }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud mainCloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int version) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        HashMap<String, PapyrusReadingStep> mergedReadingSteps = this.getMergedReadingStepsForItemWithRemoteSteps(myBooksItem, readingSteps);
        if (!readingSteps.equals(mergedReadingSteps)) {
            mMainCloud.saveReadingStepsForItem(mergedReadingSteps, cloudItem, version);
        } else {
            myBooksItem.setSyncStepsWithVersion(readingSteps, version);
            myBooksItem.setReadingSteps(readingSteps);
            myBooksItem.synchronize();
            this.didFinishSyncReadingStepsForItem(myBooksItem);
        }
    }

    @Override
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        if (errorCode == 304) {
            HashMap<String, PapyrusReadingStep> mergedReadingSteps = this.getMergedReadingStepsForItemWithRemoteSteps(myBooksItem, myBooksItem.getSyncSteps());
            if (!myBooksItem.getSyncSteps().equals(mergedReadingSteps)) {
                mMainCloud.saveReadingStepsForItem(mergedReadingSteps, cloudItem, myBooksItem.getVersionOfSyncSteps());
            } else {
                this.didFinishSyncReadingStepsForItem(myBooksItem);
            }
        } else {
            this.didFailToSyncReadingStepsForItemWithError(myBooksItem, errorCode);
        }
    }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud mainCloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int version) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        myBooksItem.setSyncStepsWithVersion(readingSteps, version);
        myBooksItem.setReadingSteps(readingSteps);
        myBooksItem.synchronize();
        this.didFinishSyncReadingStepsForItem(myBooksItem);
    }

    @Override
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud mainCloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int errorCode) {
        MyBooksItem myBooksItem = this.getItemForIdentifier(cloudItem.getIdentifier());
        this.didFailToSyncReadingStepsForItemWithError(myBooksItem, errorCode);
    }

    /**
     * Success and failure of marks both move the current sync item on to reading steps; for other
     * items only the delegate is notified.
     */
    private void didFinishSyncMarksForItem(MyBooksItem myBooksItem) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidSyncMarksForItem(this, myBooksItem);
        }
        if (myBooksItem == mSyncingItem) {
            this.syncReadingStepsForItem(mSyncingItem);
        }
    }

    private void didFailToSyncMarksForItem(MyBooksItem myBooksItem, int errorCode) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToSyncMarksForItemWithError(this, myBooksItem, errorCode);
        }
        if (myBooksItem == mSyncingItem) {
            this.syncReadingStepsForItem(mSyncingItem);
        }
    }

    /**
     * Last step of the chain. The item leaves the queue in memory only (saveSyncQueue writes that
     * change), the busy flag clears, and the next eligible item starts when online.
     */
    private void didFinishSyncReadingStepsForItem(MyBooksItem myBooksItem) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidSyncReadingStepsForItem(this, myBooksItem);
        }
        if (myBooksItem == mSyncingItem) {
            if (this.containsItemInSyncQueue(myBooksItem)) {
                this.removeItemInSyncQueue(myBooksItem);
            }
            mSyncingItem = null;
            if (BKNetwork.isNetworkReachable()) {
                this.syncFirstItemInSyncQueue();
            }
        }
    }

    /**
     * Clears the busy flag but keeps the item queued, so the sync timer later starts its whole
     * chain again.
     */
    private void didFailToSyncReadingStepsForItemWithError(MyBooksItem myBooksItem, int errorCode) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToSyncReadingStepsForItemWithError(this, myBooksItem, errorCode);
        }
        if (myBooksItem == mSyncingItem) {
            mSyncingItem = null;
        }
    }

    // Drops marks that were deleted locally since the last sync, then lets local marks override remote ones.
    private ArrayList<PapyrusMark> getMergedMarksForItem(MyBooksItem myBooksItem, ArrayList<PapyrusMark> remoteMarks) {
        ArrayList<PapyrusMark> mergedMarks = new ArrayList<PapyrusMark>(remoteMarks);
        ArrayList<PapyrusMark> localMarks = this.getLocalMarksForItem(myBooksItem);
        // Residual marks are those synced earlier but now missing locally. Example: synced {a, b},
        // local {a, c} with c of source "local", remote {a, b, d}: b is residual and removed,
        // giving {a, d}, then c is appended, giving {a, d, c}. Matching uses PapyrusMark equality.
        ArrayList<PapyrusMark> residualMarks = NSArray.getArrayByRemovingObjectsInArray(myBooksItem.getSyncMarks(), localMarks);
        mergedMarks.removeAll(residualMarks);
        Iterator<PapyrusMark> iterator = localMarks.iterator();
        while (iterator.hasNext()) {
            PapyrusMark localMark = iterator.next();
            // Only marks whose source is "local" override. An equal remote entry is removed, and
            // the local object is added at the end of the list.
            if (localMark.getSource().equals("local")) {
                int index = mergedMarks.indexOf(localMark);
                if (index >= 0) {
                    mergedMarks.remove(index);
                }
                mergedMarks.add(localMark);
            }
        }
        return mergedMarks;
    }

    private ArrayList<PapyrusMark> getLocalMarksForItem(MyBooksItem myBooksItem) {
        return myBooksItem.getMarks();
    }

    /**
     * Remote steps, keyed by identifier, are overwritten by local-source steps with the same key;
     * there is no deletion pass as there is for marks. Example: remote {p1, p2} and local-source
     * p2 and p3 give the remote p1 plus the local p2 and p3.
     */
    private HashMap<String, PapyrusReadingStep> getMergedReadingStepsForItemWithRemoteSteps(MyBooksItem myBooksItem, HashMap<String, PapyrusReadingStep> remoteSteps) {
        HashMap<String, PapyrusReadingStep> mergedReadingSteps = new HashMap<String, PapyrusReadingStep>(remoteSteps);
        HashMap<String, PapyrusReadingStep> localSteps = this.getLocalReadingStepsForItem(myBooksItem);
        Collection<PapyrusReadingStep> localStepList = localSteps.values();
        Iterator<PapyrusReadingStep> iterator = localStepList.iterator();
        while (iterator.hasNext()) {
            PapyrusReadingStep localStep = iterator.next();
            if (localStep.getSource().equals("local")) {
                mergedReadingSteps.put(localStep.getIdentifier(), localStep);
            }
        }
        return mergedReadingSteps;
    }

    /**
     * Reads the steps from the item's book after ensureReadingStepsValid, not from the item's
     * synced copy.
     */
    private HashMap<String, PapyrusReadingStep> getLocalReadingStepsForItem(MyBooksItem myBooksItem) {
        myBooksItem.getBook().ensureReadingStepsValid();
        return myBooksItem.getBook().getReadingSteps();
    }

    /**
     * From here on, store callbacks for files, catalogs, queries, purchases, coupons, points,
     * devices and similar events are received as an observer and do nothing in this class.
     */
    @Override
    public void storeDidReceivePortionOfFile(MainStore mainStore, StoreFile storeFile, long receivedSize) {

    }

    @Override
    public void storeDidFinishDownloadFile(MainStore mainStore, StoreFile storeFile, String path) {

    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore mainStore, StoreFile storeFile, int errorCode) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore mainStore, StoreItem storeItem, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore mainStore, ArrayList<StoreItem> items, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore mainStore, ArrayList<StoreItem> items, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore mainStore, StoreProduct storeProduct, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore mainStore, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore mainStore, StoreMembership storeMembership, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore mainStore, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore mainStore, StorePoints storePoints, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore mainStore, ArrayList<StorePoints> points, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore mainStore, StoreSeries storeSeries, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore mainStore, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore mainStore, StoreEvent storeEvent, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore mainStore, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore mainStore, StoreApp storeApp, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore mainStore, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore mainStore, StoreAd storeAd, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore mainStore, StoreAd storeAd, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore mainStore, StoreAd ad, int errorCode) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore mainStore, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore mainStore, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore mainStore, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore mainStore, StoreProduct storeProduct, StorePoints storePoints, int errorCode) {

    }

    @Override
    public void storeDidPurchaseProductList(MainStore mainStore, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore mainStore, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {

    }

    @Override
    public void storeDidConsumePoints(MainStore mainStore, StorePoints points, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore mainStore, StorePoints points, int errorCode) {

    }

    @Override
    public void storeDidExchangeCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore mainStore, StoreCoupon coupon, int errorCode) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore mainStore, StoreCoupon coupon, int errorCode) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidUpdatePanesOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdatePanesOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore mainStore, HashMap<String, StoreProduct> products) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore mainStore, HashMap<String, StoreProduct> products, int errorCode) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore mainStore, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidRestoreProducts(MainStore mainStore, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore mainStore, String deviceToken) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore mainStore, String deviceToken, int errorCode) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore mainStore, String deviceToken) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore mainStore, String deviceToken, int errorCode) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore mainStore, StoreEvent storeEvent, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore mainStore, StoreEvent storeEvent, int errorCode) {

    }

    @Override
    public void storeDidInquirePoints(MainStore mainStore, ArrayList<PointsInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore mainStore, String identifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore mainStore, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore mainStore, String identifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore mainStore, HashMap<String, Object> data, Uri url, HashMap<String, Object> response) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore mainStore, HashMap<String, Object> data, Uri url, int errorCode) {

    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore mainStore, StoreCatalog catalog, long receivedSize) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore mainStore, StoreCatalog catalog) {

    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore mainStore, StoreCatalog catalog, int errorCode) {

    }

    @Override
    public void storeDidInquireAdult(MainStore mainStore, boolean adult) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore mainStore, int errorCode) {

    }

    @Override
    public void storeWillQueryItemForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryItemListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryItemListForProductIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryProductForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryProductListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryMembershipForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryMembershipListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryPointsForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryPointsListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQuerySeriesForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQuerySeriesListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryEventForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryNotificationForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryAppForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryAppListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryAdForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore mainStore, StoreFile storeFile, long fileSize) {

    }

    @Override
    public void storeWillUpdateCatalog(MainStore mainStore, StoreCatalog catalog, long fileSize) {

    }

    /**
     * Cloud callbacks from here to the tracker section are ignored, except the versioned item
     * list, which feeds the sync queue.
     */
    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud mainCloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud mainCloud, String filter, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud mainCloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud mainCloud, CloudDevice cloudDevice, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud mainCloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud mainCloud, String filter, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireProfileImageWithError(MainCloud mainCloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud mainCloud, String identifier, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud mainCloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud mainCloud, String channel, int errorCode) {

    }

    @Override
    public void cloudDidFailToRecordActionForItemWithError(MainCloud mainCloud, String action, CloudItem cloudItem, int errorCode) {

    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud mainCloud, CloudDevice cloudDevice, int errorCode) {

    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud mainCloud, HashMap<String, PurchaseInfo> purchases, int errorCode) {

    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud mainCloud, String channel, int errorCode) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud mainCloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud mainCloud, String channel, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveProfileImageWithError(MainCloud mainCloud, UIImage profileImage, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveReviewForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud mainCloud, HashMap<String, Object> userData, String identifier, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud mainCloud, UserInfo userInfo, int errorCode) {

    }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud mainCloud, UserInquiry inquiry, int errorCode) {

    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud mainCloud, CloudDevice cloudDevice, int errorCode) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud mainCloud, String channel, int errorCode) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud mainCloud, ArrayList<String> apps) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud mainCloud, ArrayList<String> apps, String filter) {

    }

    @Override
    public void cloudDidInquireDevice(MainCloud mainCloud, CloudDevice device, String status) {

    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud mainCloud, ArrayList<CloudDevice> devices) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud mainCloud, ArrayList<CloudItem> items, int version) {
        // The account's books take their place, marks and reading steps from the cloud.
        for (CloudItem cloudItem : items) {
            this.addItemToSyncQueue(this.getItemForIdentifier(cloudItem.getIdentifier()));
        }
    }

    @Override
    public void cloudDidInquireItemList(MainCloud mainCloud, ArrayList<CloudItem> items, String filter) {

    }

    @Override
    public void cloudDidInquireProfileImage(MainCloud mainCloud, UIImage profileImage) {

    }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud mainCloud, HashMap<String, Object> userData, String identifier) {

    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud mainCloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud mainCloud, String channel, CloudSession session) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud mainCloud, CloudSession session) {

    }

    @Override
    public void cloudDidRecordActionForItem(MainCloud mainCloud, String action, CloudItem cloudItem) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud mainCloud, CloudDevice cloudDevice) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud mainCloud, HashMap<String, PurchaseInfo> purchases, HashMap<String, Integer> errorCodes) {

    }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud mainCloud, String channel, HashMap<String, Object> userData) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud mainCloud) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud mainCloud, String email) {

    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud mainCloud, UIImage profileImage) {

    }

    @Override
    public void cloudDidSaveReviewForItem(MainCloud mainCloud, PapyrusReview review, CloudItem cloudItem) {

    }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud mainCloud, HashMap<String, Object> userData, String identifier) {

    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud mainCloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidSendInquiry(MainCloud mainCloud, UserInquiry inquiry) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud mainCloud, CloudDevice cloudDevice) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud mainCloud, String channel, HashMap<String, Object> userData) {

    }

    /**
     * Tracker results are ignored; the records were already cleared from the list and the file
     * when they were handed over.
     */
    @Override
    public void trackerDidSaveTrackList(MainTracker mainTracker, ArrayList<TrackRecord> trackList) {

    }

    @Override
    public void trackerDidFailToSaveTrackListWithError(MainTracker mainTracker, ArrayList<TrackRecord> trackList, int errorCode) {

    }

    @Override
    public void trackerDidReceiveUserStats(MainTracker mainTracker, HashMap<String, Object> stats, String path) {

    }

    @Override
    public void trackerDidFailToReceiveUserStatsForPeriod(MainTracker mainTracker, String period, int errorCode) {

    }

    /**
     * Newline escapes in the text are unescaped before it is shown as a toast.
     */
    public void showMessage(String message) {
        message = NSString.getStringByUnescapingNewline(message);
        BKToast bkToast = new BKToast(message);
        bkToast.show();
    }

    /**
     * Builds a dialog on the topmost view controller with a single OK button that dismisses it.
     * The dialog is cancelable, so it can also be closed without pressing OK.
     */
    public void alertMessage(String message) {
        UIViewController topmostVC = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(topmostVC);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void didRelease() {
        super.didRelease();

        this.stopDownloadTimer();
        this.stopSyncTimer();
        this.stopTrackTimer();

        mMainStore.removeObserver(this);
        mMainCloud.removeObserver(this);
        mMainTracker.removeObserver(this);

        MainStore.releaseMainStore(mMainStore);
        MainCloud.releaseMainCloud(mMainCloud);
        MainTracker.releaseMainTracker(mMainTracker);

        synchronized (sMainStorages) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }

    /**
     * Receives download, location, marks and reading steps results. Only one delegate is held, and
     * each call is skipped when none is set.
     */
    public static interface Delegate {
        void myBooksStorageDidDiscardExpiryItems(MyBooksStorage myBooksStorage);
        void myBooksStorageWillStartDownloadItem(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem, long fileSize);
        void myBooksStorageDidReceivePortionOfItem(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem, long receivedSize);
        void myBooksStorageDidFinishDownloadItem(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem);
        void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem, int errorCode);
        void myBooksStorageDidUpdateLocationForItem(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem, String episode);
        void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem, String episode, int errorCode);
        void myBooksStorageDidSaveLocationForItem(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem, String episode);
        void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem, String episode, int errorCode);
        void myBooksStorageDidSyncMarksForItem(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem);
        void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem, int errorCode);
        void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem);
        void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage myBooksStorage, MyBooksItem myBooksItem, int errorCode);
    }
}
