/*
 * Keeps one shared cloud-account object per identifier. It holds the login session, user info,
 * profile image, app list and a signed item list, and mirrors each of them to a file under a base
 * directory. Public request methods forward to a CloudAgent. The agent's delegate callbacks update
 * the cached state under the object's own monitor, persist it, and then notify a snapshot of the
 * registered CloudObserver list through BaseKit.performBlockOnMainThread. While logged in, the
 * object also observes its MainStore and turns purchase, restore, event and coupon results into
 * purchase-list uploads or item-list refreshes. Instances come from getMainCloudForIdentifier,
 * which calls lockRef on every return; pair each such call with releaseMainCloud, and didRelease
 * tears down the store, settings, registry entry and agent.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSData;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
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

/**
 * Plays two roles: it is the CloudAgent's delegate, receiving every agent result, and a MainStore
 * observer. Most store callbacks are empty; only purchase, purchase-list, restore, event,
 * register-coupon and exchange-coupon results do any work.
 */
public class MainCloud extends BKSingleInstance implements CloudAgent.Delegate, MainStore.StoreObserver {

    /**
     * Guards the one-time creation of the registry map. getMainCloudForIdentifier runs it before
     * every lookup, so the map exists before it is used as a lock.
     */
    private static DispatchOnce sMainCloudsOnce = new DispatchOnce();
    /**
     * Registry of live instances, keyed by identifier, with the sentinel key "__MAIN__" standing
     * for a null identifier. Lookup and creation in getMainCloudForIdentifier and removal in
     * didRelease all synchronize on this map.
     */
    private static HashMap<String,MainCloud> sMainClouds;

    /**
     * Returns the shared instance for an identifier, creating it on first request, and raises its
     * reference count on every call. The scope only shapes the base path at creation time. The
     * registry key ignores scope, so a later call with the same identifier but a different scope
     * gets the instance built with the first scope.
     */
    public static MainCloud getMainCloudForIdentifier(String identifier, String scope) {
        sMainCloudsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object value) {
                sMainClouds = new HashMap<String,MainCloud>();
            }
        });
        // The map itself is the lock, so lookup, construction and insertion form one step. Two
        // threads asking for the same key receive the same object rather than two competing
        // instances.
        synchronized (sMainClouds) {
            MainCloud mainCloud;
            // A null identifier maps to the sentinel key. didRelease recomputes the key with the
            // same rule, so it removes exactly this entry.
            String hashKey = (identifier != null ? identifier : "__MAIN__");
            mainCloud = sMainClouds.get(hashKey);
            if (mainCloud == null) {
                String libraryPath;
                String basePath;
                String cloudPath;
                libraryPath = (scope != null ? scope : BaseKit.getPathForLibraryDirectory());
                cloudPath = NSString.getStringByAppendingPathComponent(libraryPath, "Cloud");
                // Only an identifier with no scope gets its own subfolder. Identifier "a" with no
                // scope gives libraryDir/Cloud/a. Identifier "a" with scope "/x" gives /x/Cloud. A
                // null identifier with no scope gives libraryDir/Cloud.
                basePath = (identifier != null && scope == null ? NSString.getStringByAppendingPathComponent(cloudPath, identifier) : cloudPath);
                // The constructor reads several files and acquires the store, settings and agent,
                // and all of that happens while the registry lock is held.
                mainCloud = new MainCloud(basePath, scope, identifier);
                sMainClouds.put(hashKey, mainCloud);
            }
            // The count is raised for cached and new instances alike. The caller owns one
            // reference and gives it back through releaseMainCloud.
            mainCloud.lockRef();
            return mainCloud;
        }
    }

    /**
     * The default instance uses a null identifier and a null scope, so its files live directly in
     * the library directory's Cloud folder and its registry key is the sentinel.
     */
    public static MainCloud getMainCloud() {
        return MainCloud.getMainCloudForIdentifier(null, null);
    }

    /**
     * Gives back one reference taken by getMainCloudForIdentifier or getMainCloud; the caller
     * should not use the instance afterwards.
     */
    public static void releaseMainCloud(MainCloud mainCloud) {
        mainCloud.unlockRef();
    }

    //---------------------------------------------------------------------------
    //
    //  Instance
    //
    //---------------------------------------------------------------------------

    private String mBasePath;
    /**
     * Null for the default instance. It is passed to the agent and to the store and settings
     * lookups, and didRelease uses it to rebuild the registry key.
     */
    private String mIdentifier;

    /**
     * The current login, restored from session.xml at construction and replaced by login,
     * syncSession or logout. isLoggedIn also checks expiry and activation, so a non-null value
     * alone does not mean signed in.
     */
    private CloudSession mSession;
    /**
     * Starts as a description of this handset with status "unknown". It is swapped for the
     * server's object when a device-list or single-device reply carries the same identifier.
     */
    private CloudDevice mCurrentDevice;

    /**
     * loadUserInfo always sets this to an object, even when user.xml is empty or missing entries.
     * logout sets it to null.
     */
    private UserInfo mUserInfo;
    /**
     * Loaded from profile.jpg at construction, replaced by the result of an inquiry, and cleared
     * together with its file by logout.
     */
    private UIImage mProfileImage;

    /**
     * Obtained with the same identifier and scope as this instance and handed back with
     * releaseMainStore in didRelease. loadItemList depends on it, so it must be set before that
     * load runs.
     */
    protected MainStore mMainStore;
    /**
     * Taken for the same identifier and scope, given to the agent through
     * getSettingsForCloudAgent, and released in didRelease.
     */
    protected AppSettings mAppSettings;
    /**
     * Performs the network requests. The public request methods forward to it, and its results
     * come back through the CloudAgent.Delegate callbacks further down.
     */
    protected CloudAgent mAgent;

    /**
     * Result listeners. They are guarded by this list's own monitor rather than the instance's,
     * and every notification iterates a copy taken under that monitor.
     */
    protected ArrayList<CloudObserver> mObservers;

    /**
     * App identifiers from the server, persisted to applist.xml. getAppList hands out this list
     * object itself.
     */
    protected ArrayList<String> mAppList;

    /**
     * Items the account owns, keyed by identifier. They are persisted with a signature in
     * itemlist.xml, and setItemList replaces the whole map.
     */
    protected HashMap<String,CloudItem> mItemList;
    /**
     * Memory-only items. cacheItem sends an item here unless its identifier is already in
     * mItemList. getItemForIdentifier checks this map before mItemList.
     */
    protected HashMap<String,CloudItem> mItemCache;
    /**
     * The item-list version from the last accepted server reply or verified file. inquireItemList
     * sends it with the request. A failed verification or a logout sets it back to 0.
     */
    protected int mVersionOfItemList;

    /**
     * The constructor creates the base directory, acquires the store and settings, restores every
     * persisted piece from disk, and then builds the agent. The order matters: loadItemList asks
     * mMainStore about valid devices to verify the file's signature, so the store must already be
     * assigned.
     */
    public MainCloud(String basePath, String scope, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // Create Directory.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            // Runs only when the directory is missing, so that the later session, list and image
            // writes under the base path have a folder to write into.
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // MainStore
        mMainStore = MainStore.getMainStoreForIdentifier(identifier, scope);

        // AppSettings
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, scope);

        // Create accessories.
        loadSession();
        // User info, profile image and app list load independently of each other. The item list
        // comes last of the loads but only needs the store.
        loadUserInfo();
        loadProfileImage();
        loadAppList();
        loadItemList();

        // The device starts with status "unknown" until a device inquiry from the server reports
        // on it.
        mCurrentDevice = getDefaultDevice();

        // Create Agent.
        mAgent = new CloudAgent(mIdentifier);
        // Routes agent results to this object. release clears the delegate again before releasing
        // the agent.
        mAgent.setDelegate(this);

        // Observers
        mObservers = new ArrayList<CloudObserver>();

        // If logged in...
        if (isLoggedIn()) {
            // Only a valid restored session is handed to the store and hooks this object up as a
            // store observer. Otherwise that link is made in cloudAgentDidLoginViaChannel.
            mMainStore.setSession(mSession);
            mMainStore.addObserver(this);
        }
    }

    /**
     * An observer that is already present is not added again, so it receives each event once even
     * if registered twice.
     */
    public void addObserver(CloudObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    /**
     * Has no effect for an observer that was never added.
     */
    public void removeObserver(CloudObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Copies login state from another instance. If this one is logged in and the other is not, a
     * full logout runs first: it deletes files and schedules the delayed logout notice. Then the
     * other's session, which may be null, is adopted and given to the store. User info and profile
     * image are adopted in memory only. Only the session is written, and saveSession writes
     * nothing when the adopted session is null.
     */
    public void syncSession(MainCloud otherCloud) {
        synchronized (this) {
            if (isLoggedIn() && !otherCloud.isLoggedIn()) {
                logout();
            }
            mSession = otherCloud.getSession();
            mMainStore.setSession(mSession);
            mUserInfo = otherCloud.getUserInfo();
            mProfileImage = otherCloud.getProfileImage();
            saveSession();
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public CloudSession getSession() {
        synchronized (this) {
            return mSession;
        }
    }

    public UserInfo getUserInfo() {
        synchronized (this) {
            return mUserInfo;
        }
    }

    public UIImage getProfileImage() {
        synchronized (this) {
            return mProfileImage;
        }
    }

    /**
     * Returns the stored list object, not a copy. A later discardAppList clears the same object,
     * while setAppList swaps in a new one that existing holders do not see.
     */
    public ArrayList<String> getAppList() {
        synchronized (this) {
            return mAppList;
        }
    }

    /**
     * Returns a new list with the account map's keys only. Identifiers held only in mItemCache are
     * left out.
     */
    public ArrayList<String> getItemIdentifiers() {
        synchronized (this) {
            return new ArrayList<String>(mItemList.keySet());
        }
    }

    public CloudDevice getCurrentDevice() {
        synchronized (this) {
            return mCurrentDevice;
        }
    }

    //---------------------------------------------------------------------------
    //
    //  Cloud Agent - Accounts
    //
    //---------------------------------------------------------------------------

    public void registerViaChannel(String channel, HashMap<String,Object> userInfo) {
        // Each account request returns at once. Its outcome arrives later through the matching
        // success or failure delegate callback below.
        mAgent.registerViaChannel(channel, userInfo);
    }

    public void loginViaChannel(String channel, HashMap<String,Object> credentials) {
        mAgent.loginViaChannel(channel, credentials);
    }

    public void verifyUserForChannel(String channel, HashMap<String,Object> credentials) {
        mAgent.verifyUserForChannel(channel, credentials);
    }

    public void requestToActivate() {
        // Outcome arrives through cloudAgentDidRequestToActivate or its failure twin. Neither
        // changes the cached session here.
        mAgent.requestToActivate();
    }

    public void resetPasswordForEmail(String email) {
        mAgent.resetPasswordForEmail(email);
    }

    /**
     * Deletes the session, profile image, app list and item list files and empties those in-memory
     * collections. It then schedules the logout notice, and finally nulls the session and user
     * info. Everything runs under the instance lock, so getters never see a half-cleared state.
     */
    public void logout() {
        synchronized (this) {
            // Discard accessories.
            discardSession();
            discardProfileImage();
            discardAppList();
            discardItemList();

            // Keep the current session for the delayed notification.
            final CloudSession currentSession = mSession;
            // The block captures the old session before the field is nulled, so observers learn
            // which session ended. It runs after the delay value 10, by which time this method has
            // returned and mSession is null.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didLogoutForSession(currentSession);
                }
            });

            // Now nil.
            mSession = null;
            mUserInfo = null;
        }
    }

    /**
     * Requires all three conditions: a session exists, it has not expired, and it is activated. A
     * restored session that is expired or not activated counts as logged out, which also makes the
     * constructor skip the store hookup.
     */
    public boolean isLoggedIn() {
        synchronized (this) {
            if (mSession == null || mSession.isExpired()) {
                return false;
            }
            if (!mSession.isActivated()) {
                return false;
            }
            return true;
        }
    }

    /**
     * When both maps hold an identifier, the cache entry wins. This happens when an item was
     * cached before a later item list included the same identifier.
     */
    public CloudItem getItemForIdentifier(String identifier) {
        synchronized (this) {
            CloudItem item = mItemCache.get(identifier);
            if (item == null) {
                item = mItemList.get(identifier);
            }
            return item;
        }
    }

    /**
     * If the identifier is already in mItemList, the new object replaces the account copy.
     * Anything else goes to the memory-only cache. Neither branch rewrites itemlist.xml, so a
     * replaced account item reverts to the file's version on the next launch.
     */
    public void cacheItem(CloudItem item) {
        synchronized (this) {
            if (mItemList.get(item.getIdentifier()) != null) {
                mItemList.put(item.getIdentifier(), item);
            } else {
                mItemCache.put(item.getIdentifier(), item);
            }
        }
    }

    //---------------------------------------------------------------------------
    //
    //  Cloud Agent - Devices
    //
    //---------------------------------------------------------------------------

    public void inquireDeviceList() {
        // Always sends version 0 rather than any stored device-list version.
        mAgent.inquireDeviceListWithVersion(0);
    }

    public void registerDevice(CloudDevice targetDevice) {
        mAgent.registerDevice(targetDevice);
    }

    public void unregisterDevice(CloudDevice targetDevice) {
        mAgent.unregisterDevice(targetDevice);
    }

    public void inquireDevice(CloudDevice targetDevice) {
        mAgent.inquireDevice(targetDevice);
    }

    /**
     * On success, cloudAgentDidRegisterPurchaseList tags each accepted entry with source "cloud"
     * and triggers a version-0 item-list request.
     */
    public void registerPurchaseList(HashMap<String, PurchaseInfo> purchaseList) {
        mAgent.registerPurchaseList(purchaseList);
    }

    /**
     * On success, the delegate callback resolves the product id through the store and caches the
     * purchase info there before observers are told.
     */
    public void inquirePurchaseInfoForItem(CloudItem item) {
        mAgent.inquirePurchaseInfoForItem(item);
    }

    //---------------------------------------------------------------------------
    //
    //  Cloud Agent - Apps
    //
    //---------------------------------------------------------------------------

    public void inquireAppList() {
        // The reply is stored and persisted in cloudAgentDidInquireAppList before the store
        // resolves the app records.
        mAgent.inquireAppList();
    }

    //---------------------------------------------------------------------------
    //
    //  Cloud Agent - Items
    //
    //---------------------------------------------------------------------------

    public void inquireItemList() {
        // The second argument is true when the store reports an item-addable product or, failing
        // that, a subscription among purchased products. The subscription check runs only when the
        // first check is false. The request carries mVersionOfItemList, and the version in the
        // reply is stored by setItemList.
        boolean containsSubscription = mMainStore.itemAddableInPurchasedProducts();
        if (!containsSubscription) {
            containsSubscription = mMainStore.hasSubscriptionInPurchasedProducts();
        }

        mAgent.inquireItemListWithVersion(mVersionOfItemList, containsSubscription);
    }

    public void inquireItemListWithFilter(String filter) {
        // Filtered replies go to the filter variant of cloudAgentDidInquireItemList, which only
        // notifies observers and leaves mItemList and its file as they were.
        mAgent.inquireItemListWithFilter(filter);
    }

    // Refresh Item List는 강제로 version을 0으로 호출한다.
    public void refreshItemList() {
        // The flag is passed as true without asking the store, unlike inquireItemList. Purchase
        // callbacks use this method after uploads.
        mAgent.inquireItemListWithVersion(0, true);
    }

    /**
     * Reads under the lock because setItemList and discardItemList write it under the same lock.
     */
    public int getVersionOfItemList() {
        synchronized (this) {
            return mVersionOfItemList;
        }
    }

    //---------------------------------------------------------------------------
    //
    //  Cloud Agent - Mark
    //
    //---------------------------------------------------------------------------

    public void inquireRecentLocationForItem(CloudItem item, String episode) {
        mAgent.inquireRecentLocationForItem(item, episode);
    }

    /**
     * Location and volume are passed through as given. The reply echoes them along with a
     * modification date to cloudAgentDidSaveRecentLocationForItem.
     */
    public void saveRecentLocationForItem(long location, long volume, CloudItem item, String episode) {
        mAgent.saveRecentLocationForItem(location, volume, item, episode);
    }

    public void inquireReviewForItem(CloudItem item) {
        mAgent.inquireReviewForItem(item);
    }

    public void saveReviewForItem(PapyrusReview review, CloudItem item) {
        mAgent.saveReviewForItem(review, item);
    }

    /**
     * Versions for marks and reading steps are the caller's; this class stores none of them and
     * only passes them to the agent and back to observers.
     */
    public void inquireMarksForItem(CloudItem item, int version) {
        mAgent.inquireMarksForItem(item, version);
    }

    public void saveMarksForItem(ArrayList<PapyrusMark> marks, CloudItem item, int version) {
        mAgent.saveMarksForItem(marks, item, version);
    }

    public void inquireReadingStepsForItem(CloudItem item, int version) {
        mAgent.inquireReadingStepsForItem(item, version);
    }

    public void saveReadingStepsForItem(HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
        mAgent.saveReadingStepsForItem(readingSteps, item, version);
    }

    //---------------------------------------------------------------------------
    //
    //  Cloud Agent - Counters
    //
    //---------------------------------------------------------------------------

    public void recordActionForItem(String action, CloudItem item) {
        // The action string is passed through unchanged and comes back with the item in the
        // success or failure callback.
        mAgent.recordActionForItem(action, item);
    }

    //---------------------------------------------------------------------------
    //
    //  Cloud Agent - User
    //
    //---------------------------------------------------------------------------

    public void inquireUserInfo() {
        // The reply replaces mUserInfo and rewrites user.xml before observers hear of it.
        mAgent.inquireUserInfo();
    }

    public void saveUserInfo(UserInfo userInfo) {
        // The local copy and user.xml change only when the server confirms the save, in
        // cloudAgentDidSaveUserInfo.
        mAgent.saveUserInfo(userInfo);
    }

    public void inquireProfileImage() {
        mAgent.inquireProfileImage();
    }

    public void saveProfileImage(UIImage profileImage) {
        // Saving does not touch mProfileImage or profile.jpg, even on success. Only an inquiry
        // reply updates them.
        mAgent.saveProfileImage(profileImage);
    }

    public void inquireUserDataForIdentifier(String identifier) {
        // User data is never cached here; replies only pass through to observers.
        mAgent.inquireUserDataForIdentifier(identifier);
    }

    public void saveUserDataForIdentifier(HashMap<String,Object> userData, String identifier) {
        mAgent.saveUserDataForIdentifier(userData, identifier);
    }

    //---------------------------------------------------------------------------
    //
    //  Cloud Agent - Support
    //
    //---------------------------------------------------------------------------

    public void sendInquiry(UserInquiry inquiry) {
        // The inquiry object travels to the agent and returns unchanged in the success or failure
        // callback.
        mAgent.sendInquiry(inquiry);
    }

    //---------------------------------------------------------------------------
    //
    //  Cloud Item List and Product List
    //  - item과 product를 한 번에 query하기 위해 헬퍼 메소드로 쓴다.
    //
    //---------------------------------------------------------------------------

    public void queryProductListForItems(final RunBlock handler) {
        // Chains store queries. First it fetches the products for every product id held by the
        // account list and the cache, then the store items for those products. Then, for any known
        // identifier the store returned no item for, it fetches items by identifier and then their
        // series. Every branch ends by giving the handler the product list from the first step.
        // The handler is invoked directly inside the store callback, with no switch of thread.
        mMainStore.queryProductListForIdentifiers(getProductsForItemList(), false, new RunBlock() {
            @Override
            public void run(final Object value) {
                final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) value;
                mMainStore.queryItemListForProducts(productList, new RunBlock() {
                    @Override
                    public void run(Object value) {
                        ArrayList<StoreItem> items = (ArrayList<StoreItem>) value;

                        // 존재하지 않는 아이템을 구한다.
                        ArrayList<String> identifiers = null;
                        // Keys from both maps are copied under the instance lock, so the filtering
                        // below works on a private list without holding the lock.
                        synchronized (MainCloud.this) {
                            identifiers = new ArrayList<String>(mItemList.keySet());
                            identifiers.addAll(mItemCache.keySet());
                        }
                        // Removing each returned identifier leaves only those the product query
                        // did not cover. Example: account items a and b, cache item c, and the
                        // store returns a and c, so only b is fetched by identifier.
                        for (StoreItem item : items) {
                            identifiers.remove(item.getIdentifier());
                        }
                        // An empty remainder means every known identifier was covered, so the
                        // handler runs at once with no further store calls.
                        if (identifiers.size() > 0) {
                            mMainStore.queryItemListForIdentifiers(identifiers, false, new RunBlock() {
                                @Override
                                public void run(Object value) {
                                    ArrayList<StoreItem> items = (ArrayList<StoreItem>) value;
                                    // The series result is not used. Only its completion gates the
                                    // handler, so the series query finishes before the caller
                                    // continues.
                                    mMainStore.querySeriesListForItems(items, new RunBlock() {
                                        @Override
                                        public void run(Object value) {
                                            handler.run(productList);
                                        }
                                    });
                                }
                            });
                        } else {
                            handler.run(productList);
                        }
                    }
                });
            }
        });
    }

    /**
     * True when some unexpired item from the account list or the cache names a product in the
     * given list; expired items never count. Example: items x (product P, expired) and y (product
     * Q) give false for [P] and true for [P, Q].
     */
    public boolean hasAnyProduct(ArrayList<String> items) {
        // This snapshot is built under the lock, so the loop below needs none.
        ArrayList<CloudItem> cloudItems = getItemsForItemList();
        for (CloudItem item : cloudItems) {
            if (!item.expired()) {
                if (items.contains(item.getProduct())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the product's item ids and returns true at the first one that is known locally,
     * unexpired, and recorded with this very product's identifier. Holding the same item through a
     * different product does not count.
     */
    public boolean hasProduct(StoreProduct product) {
        for (String id : NSArray.safeArray(product.getItems())) {
            CloudItem cloudItem = getItemForIdentifier(id);
            if (cloudItem != null && !cloudItem.expired() &&
                    product.getIdentifier().equals(cloudItem.getProduct())) {
                return true;
            }
        }
        return false;
    }

    /**
     * All or nothing: every item id of the product must resolve to a known item that passes
     * containsItem. One unknown or rejected id returns false. If the iterated list is empty, the
     * loop never runs and the answer is true.
     */
    public boolean containsItemsForProduct(StoreProduct product, boolean includeSuspiciousItem) {
        for (String id : NSArray.safeArray(product.getItems())) {
            CloudItem cloudItem = getItemForIdentifier(id);
            if (cloudItem == null || !containsItem(cloudItem, includeSuspiciousItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any expiry date marks an item as suspicious. Without includeSuspiciousItem such an item is
     * rejected even if the date is still ahead. Otherwise the answer is whether the item has not
     * expired. Example: an item with a future expiry gives false with the flag off and true with
     * it on.
     */
    public boolean containsItem(CloudItem cloudItem, boolean includeSuspiciousItem) {
        if (!includeSuspiciousItem && cloudItem.getExpiredDate() != null) {
            return false;
        }
        return !cloudItem.expired();
    }

    /**
     * Cancelling is left to the agent; no cached state here changes.
     */
    public void cancelRequestsForItem(CloudItem item) {
        mAgent.cancelRequestsForItem(item);
    }

    //---------------------------------------------------------------------------
    //
    //  Accessories
    //
    //---------------------------------------------------------------------------

    private void loadSession() {
        // Rebuilds the session from the keys saveSession writes. An empty dictionary is treated as
        // no session.
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForSession());
        // Reset first, so a file without entries leaves the instance logged out.
        mSession = null;
        if (!dict.isEmpty()) {
            String channel = NSDictionary.getStringForKey(dict, "channel");
            String userID = NSDictionary.getStringForKey(dict, "userID");
            String sessionKey = NSDictionary.getStringForKey(dict, "sessionKey");
            // The three constructor values are always read. The optional fields, which saveSession
            // omits when null, are then set from whatever the file holds.
            mSession = new CloudSession(channel, userID, sessionKey);
            mSession.setName(NSDictionary.getStringForKey(dict, "name"));
            mSession.setEmail(NSDictionary.getStringForKey(dict, "email"));
            mSession.setExpiredDate(NSDictionary.getDateForKey(dict, "expiredDate"));
            mSession.setActivated(NSDictionary.getBoolForKey(dict, "activated"));
            mSession.setDeviceStatus(NSDictionary.getStringForKey(dict, "deviceStatus"));
            mSession.setEmailStatus(NSDictionary.getStringForKey(dict, "emailStatus"));
            mSession.setExternalID(NSDictionary.getStringForKey(dict, "externalID"));
            mSession.setChannelData(NSDictionary.getDictionaryForKey(dict, "channelData"));
            mSession.setLinkedIDs(NSDictionary.getDictionaryForKey(dict, "linkedIDs"));
        }
    }

    /**
     * Writes nothing when mSession is null. Otherwise the required keys are always stored, and the
     * optional strings and maps are added only when set, matching the keys loadSession reads back.
     */
    private void saveSession() {
        HashMap<String,Object> dict = new HashMap<String,Object>();
        if (mSession != null) {
            dict.put("channel", mSession.getChannel());
            dict.put("userID", mSession.getUserID());
            dict.put("sessionKey", mSession.getSessionKey());
            dict.put("expiredDate", mSession.getExpiredDate());
            // Stored as a boolean value and read back with getBoolForKey in loadSession.
            dict.put("activated", mSession.isActivated());
            dict.put("deviceStatus", mSession.getDeviceStatus());
            if (mSession.getName() != null) {
                dict.put("name", mSession.getName());
            }
            if (mSession.getEmail() != null) {
                dict.put("email", mSession.getEmail());
            }
            if (mSession.getEmailStatus() != null) {
                dict.put("emailStatus", mSession.getEmailStatus());
            }
            if (mSession.getExternalID() != null) {
                dict.put("externalID", mSession.getExternalID());
            }
            if (mSession.getChannelData() != null) {
                dict.put("channelData", mSession.getChannelData());
            }
            if (mSession.getLinkedIDs() != null) {
                dict.put("linkedIDs", mSession.getLinkedIDs());
            }
            // Written directly through NSDictionary rather than through BKAsyncWriter, which the
            // app and item lists use.
            NSDictionary.writeToFile(dict, getPathForSession(), true);
        }
    }

    private void discardSession() {
        // Only the file is removed here. logout clears the field itself after scheduling the
        // notice.
        BKFileManager.removeItemAtPath(getPathForSession());
    }

    private String getPathForSession() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "session.xml");
    }

    /**
     * Built from UIDevice's unique identifier, type and name with status "unknown". The device
     * callbacks later compare against this identifier to pick up the server's copy.
     */
    private CloudDevice getDefaultDevice() {
        String identifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        CloudDevice currentDevice = new CloudDevice(identifier);
        currentDevice.setType(UIDevice.getCurrentDevice().getType());
        currentDevice.setName(UIDevice.getCurrentDevice().getName());
        currentDevice.setStatus("unknown");
        return currentDevice;
    }

    /**
     * Always leaves a UserInfo object. Only name and email are read, and only when the file yields
     * entries.
     */
    private void loadUserInfo() {
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForUserInfo());

        mUserInfo = new UserInfo();
        if (!dict.isEmpty()) {
            mUserInfo.setName(NSDictionary.getStringForKey(dict, "name"));
            mUserInfo.setEmail(NSDictionary.getStringForKey(dict, "email"));
        }
    }

    /**
     * Writes nothing when mUserInfo is null. Only name and email are persisted, the two keys
     * loadUserInfo reads back.
     */
    private void saveUserInfo() {
        HashMap<String,Object> dict = new HashMap<String,Object>();
        if (mUserInfo != null) {
            dict.put("name", mUserInfo.getName());
            dict.put("email", mUserInfo.getEmail());
            NSDictionary.writeToFile(dict, getPathForUserInfo(), true);
        }
    }

    private String getPathForUserInfo() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "user.xml");
    }

    /**
     * Whatever UIImage returns for profile.jpg becomes the in-memory image.
     */
    private void loadProfileImage() {
        mProfileImage = UIImage.getImageWithContentsOfFile(getPathForProfileImage());
    }

    private void saveProfileImage() {
        // Encodes at the top JPEG quality of 1.0. The file is written only when there is an image
        // and encoding produced bytes, so a null image leaves any existing profile.jpg in place.
        byte[] data = (mProfileImage != null) ? UIImage.getImageJPEGRepresentation(mProfileImage, 1.0f) : null;
        if (data != null) {
            NSData.writeToFile(data, getPathForProfileImage(), true);
        }
    }

    /**
     * The file and the field are cleared together, so a later launch does not reload an image from
     * a logged-out account.
     */
    private void discardProfileImage() {
        BKFileManager.removeItemAtPath(getPathForProfileImage());
        mProfileImage = null;
    }

    private String getPathForProfileImage() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "profile.jpg");
    }

    /**
     * Copying separates the field from the agent's list, which is also handed to observers, so
     * later changes on either side stay apart.
     */
    private void setAppList(ArrayList<String> appList) {
        // Save a copy.
        mAppList = new ArrayList<String>(appList);
        saveAppList();
    }

    /**
     * mAppList ends up as a new list owned by this object, which discardAppList may clear in
     * place.
     */
    private void loadAppList() {
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForAppList());
        ArrayList<String> array = NSDictionary.getArrayForKey(dict, "apps");
        mAppList = new ArrayList<String>(NSArray.safeArray(array));
    }

    /**
     * The dictionary holds its own copy because the write goes through the shared async writer.
     * That way, changes to mAppList after this call cannot alter what gets written.
     */
    private void saveAppList() {
        // Prepare a Dictionary.
        HashMap<String,Object> dict = new HashMap<String,Object>();
        dict.put("apps", new ArrayList<String>(mAppList));

        // Save a Dictionary.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForAppList(), dict);
    }

    /**
     * Empties the existing list object in place, so holders of the list from getAppList see it
     * empty too.
     */
    private void discardAppList() {
        mAppList.clear();
        BKFileManager.removeItemAtPath(getPathForAppList());
    }

    private String getPathForAppList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "applist.xml");
    }

    /**
     * Rebuilds the account map from the server's items, so an identifier listed twice keeps the
     * later item. mItemCache is left as it was. The version is stored, and both are written out
     * signed.
     */
    private void setItemList(ArrayList<CloudItem> itemList, int version) {
        mItemList = new HashMap<String,CloudItem>();
        for (CloudItem item : itemList) {
            mItemList.put(item.getIdentifier(), item);
        }
        mVersionOfItemList = version;
        saveItemList();
    }

    /**
     * Starts from empty maps and version 0 and keeps them unless the file has a signature equal to
     * one recomputed for this device. A missing, edited or other-device file therefore loads no
     * items and leaves version 0 for the next inquireItemList.
     */
    private void loadItemList() {
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForItemList());
        ArrayList<HashMap<String,Object>> array = NSDictionary.getSafeArrayForKey(dict, "items");

        mItemList = new HashMap<String,CloudItem>();
        mItemCache = new HashMap<String,CloudItem>();
        // Set before any early return, so a rejected file still leaves non-null maps that every
        // other method can read.
        mVersionOfItemList = 0;

        // Verify Signature.
        String signature = NSDictionary.getStringForKey(dict, "signature");
        if (signature == null) {
            return;
        }
        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        // Devices on the store's valid-device list sign with the store's fingerprint and no device
        // type; other devices use their own identifier plus type. saveItemList makes the same
        // choice, and the two must agree or every reload is rejected.
        if (mMainStore.containsDeviceInValidDeviceList(deviceIdentifier)) {
            deviceIdentifier = mMainStore.getFingerprintForValidDeviceList();
            deviceType = null;
        }
        // The array is re-signed in file order. saveItemList signed the same array it wrote, so
        // the order matches on reload.
        if (!getSignatureForItemList(array, deviceIdentifier, deviceType).equals(signature)) {
            return;
        }

        // Get a version.
        mVersionOfItemList = NSDictionary.getNumberForKey(dict, "version").intValue();

        // Now Create Items.
        for (HashMap<String,Object> obj : array) {
            // Each entry becomes a CloudItem with identifier, title, product and expiry. An item
            // stored without expiredDate has no expiry, which containsItem treats as not
            // suspicious.
            String identifier = NSDictionary.getStringForKey(obj, "identifier");
            CloudItem item = new CloudItem(identifier);
            item.setTitle(NSDictionary.getStringForKey(obj, "title"));
            item.setProduct(NSDictionary.getStringForKey(obj, "product"));
            item.setExpiredDate(NSDictionary.getDateForKey(obj, "expiredDate"));
            mItemList.put(identifier, item);
        }
    }

    /**
     * Serialises the account map only, never mItemCache, in HashMap iteration order. The signature
     * is computed over that same array, so the order stays consistent between writing and
     * verifying.
     */
    private void saveItemList() {
        HashMap<String,Object> dict = new HashMap<String,Object>();

        ArrayList<HashMap<String,Object>> array = new ArrayList<HashMap<String,Object>>();
        for (CloudItem item : mItemList.values()) {
            HashMap<String,Object> obj = new HashMap<String,Object>();
            obj.put("identifier", item.getIdentifier());
            obj.put("title", item.getTitle());
            obj.put("product", item.getProduct());
            // Items without expiry store no key, and the signature appends nothing for them on
            // both save and reload.
            if (item.getExpiredDate() != null) {
                obj.put("expiredDate", item.getExpiredDate());
            }
            array.add(obj);
        }

        // Sign Items
        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        // Must mirror the device choice in loadItemList. Otherwise the file written here fails
        // verification at the next launch.
        if (mMainStore.containsDeviceInValidDeviceList(deviceIdentifier)) {
            deviceIdentifier = mMainStore.getFingerprintForValidDeviceList();
            deviceType = null;
        }
        String signature = getSignatureForItemList(array, deviceIdentifier, deviceType);

        // Now Save.
        dict.put("version", mVersionOfItemList);
        dict.put("items", array);
        dict.put("signature", signature);

        // Queued on the shared async writer with a dictionary built fresh here, which nothing else
        // holds.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForItemList(), dict);
    }

    /**
     * Clears both maps and the version in memory as well as deleting the file, so the next
     * inquireItemList asks from version 0.
     */
    private void discardItemList() {
        mItemList.clear();
        mItemCache.clear();
        mVersionOfItemList = 0;
        BKFileManager.removeItemAtPath(getPathForItemList());
    }

    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "itemlist.xml");
    }

    /**
     * For each item in list order, appends its product id and, when present, its expiry in epoch
     * milliseconds. Then it appends the device identifier and, when given, the device type, and
     * returns the MD5 of the whole string. Example: items (P1, expiry 1000) and (P2, no expiry) on
     * device D of type T hash "P11000P2DT". Item identifiers and titles are not part of the input.
     */
    private String getSignatureForItemList(ArrayList<HashMap<String,Object>> itemList,
                                           String deviceIdentifier, String deviceType) {
        StringBuilder builder = new StringBuilder();
        for (HashMap<String,Object> item : itemList) {
            String pid = NSDictionary.getStringForKey(item, "product");
            Date expiredDate = NSDictionary.getDateForKey(item, "expiredDate");
            // A null product id is appended as the text "null" by StringBuilder, on both save and
            // load alike.
            builder.append(pid);
            if (expiredDate != null) {
                builder.append(expiredDate.getTime());
            }
        }
        builder.append(deviceIdentifier);
        if (deviceType != null) {
            builder.append(deviceType);
        }
        return NSString.md5String(builder.toString());
    }

    //---------------------------------------------------------------------------
    //
    //  Private Methods
    //
    //---------------------------------------------------------------------------

    private void queryItemListForProducts(final RunBlock handler) {
        // Same chain as queryProductListForItems, with three differences. It considers only
        // mItemList, not the cache. It passes the handler store items instead of products. It
        // always delivers through performBlockOnMainThread.
        mMainStore.queryProductListForIdentifiers(getProductsForItemList(), false, new RunBlock() {
            @Override
            public void run(final Object value) {
                final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) value;
                mMainStore.queryItemListForProducts(productList, new RunBlock() {
                    @Override
                    public void run(Object value) {
                        final ArrayList<StoreItem> items = (ArrayList<StoreItem>) value;
                        // Cloud면서 Store에 없는 녀석들 Request by Identifier를 해야한다.
                        ArrayList<String> identifiers = new ArrayList<String>(mItemList.keySet());
                        for (StoreItem item : items) {
                            identifiers.remove(item.getIdentifier());
                        }
                        if (identifiers.size() > 0) {
                            mMainStore.queryItemListForIdentifiers(identifiers, false, new RunBlock() {
                                @Override
                                public void run(Object value) {
                                    final ArrayList<StoreItem> items = (ArrayList<StoreItem>) value;
                                    mMainStore.querySeriesListForItems(items, new RunBlock() {
                                        @Override
                                        public void run(Object value) {
                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // In this branch, items is the identifier-query
                                                    // result, so the handler receives only the items the
                                                    // product query missed.
                                                    handler.run(items);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Here items is the product-query result, covering every
                                    // account identifier.
                                    handler.run(items);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Cache entries come first, then account entries. An identifier present in both maps appears
     * twice in the result.
     */
    private ArrayList<CloudItem> getItemsForItemList() {
        synchronized (this) {
            ArrayList<CloudItem> cloudItems = new ArrayList<CloudItem>();
            for (CloudItem cloudItem : mItemCache.values()) {
                cloudItems.add(cloudItem);
            }
            for (CloudItem cloudItem : mItemList.values()) {
                cloudItems.add(cloudItem);
            }
            return cloudItems;
        }
    }

    /**
     * The set merges duplicates across both maps. Items without a product contribute a single null
     * entry, which is then sent to the store query.
     */
    private ArrayList<String> getProductsForItemList() {
        synchronized (this) {
            HashSet<String> set = new HashSet<String>();
            for (CloudItem cloudItem : mItemCache.values()) {
                set.add(cloudItem.getProduct());
            }
            for (CloudItem cloudItem : mItemList.values()) {
                set.add(cloudItem.getProduct());
            }
            return new ArrayList<String>(set);
        }
    }

    /**
     * Runs from logout's delayed block. It clears the store's session and stops observing the
     * store, then tells observers on the main thread which session ended.
     */
    private void didLogoutForSession(final CloudSession session) {
        // Exit from observing
        mMainStore.setSession(null);
        // Removing the observer stops purchase results from triggering uploads while nobody is
        // logged in.
        mMainStore.removeObserver(this);

        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidLogoutForSession(MainCloud.this, session);
                    }
                }
            }
        });
    }

    //---------------------------------------------------------------------------
    //
    //  CloudAgent Delegate
    //
    //---------------------------------------------------------------------------

    @Override
    public void cloudAgentDidRegisterViaChannel(CloudAgent agent, final String channel, final HashMap<String,Object> credentials) {
        // Pure relay: nothing is cached. The notice is posted through performBlockOnMainThread and
        // sent to a copy of the observer list, the same pattern every relay callback below
        // follows.
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    // Iterating a copy means an observer that adds or removes observers during the
                    // loop does not disturb it. Because the monitor is re-entrant, such calls made
                    // from inside the loop do not block.
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidRegisterViaChannel(MainCloud.this, channel, credentials);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, final String channel, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToRegisterViaChannelWithError(MainCloud.this, channel, error);
                    }
                }
            }
        });
    }

    /**
     * Stores and persists the session, hooks the store to it, and only then notifies observers, so
     * their handlers can already use getSession and store requests.
     */
    @Override
    public void cloudAgentDidLoginViaChannel(CloudAgent agent, final String channel, final CloudSession session) {
        // Session write and file save happen together under the instance lock, so getSession never
        // returns a session that has not been written to disk.
        synchronized (this) {
            mSession = session;
            saveSession();
        }

        // Start observing; the store's requests carry the session from now on.
        mMainStore.setSession(session);
        mMainStore.addObserver(this);

        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        // Observers receive the session from this reply, not a fresh read of the
                        // field.
                        cloudObserver.cloudDidLoginViaChannel(MainCloud.this, channel, session);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent agent, final String channel, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToLoginViaChannelWithError(MainCloud.this, channel, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidVerifyUserForChannel(CloudAgent agent, final String channel, final HashMap<String,Object> credentials) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidVerifyUserForChannel(MainCloud.this, channel, credentials);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, final String channel, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToVerifyUserForChannelWithError(MainCloud.this, channel, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidRequestToActivate(CloudAgent agent) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidRequestToActivate(MainCloud.this);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToRequestToActivateWithError(MainCloud.this, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidResetPasswordForEmail(CloudAgent agent, final String email) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidResetPasswordForEmail(MainCloud.this, email);
                    }
                }
            }
        });
    }

    /**
     * The failure callback carries a channel where the success callback carries an email, and each
     * is passed through unchanged.
     */
    @Override
    public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, final String channel, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToResetPasswordForEmailWithError(MainCloud.this, channel, error);
                    }
                }
            }
        });
    }

    /**
     * Besides relaying, this adopts the server's entry for this handset as mCurrentDevice,
     * stopping at the first match. If the list lacks this device, the current object stays as it
     * was.
     */
    @Override
    public void cloudAgentDidInquireDeviceList(CloudAgent agent, final ArrayList<CloudDevice> deviceList) {
        synchronized (this) {
            // Device의 상태를 업데이트
            for (CloudDevice device : deviceList) {
                if (mCurrentDevice.getIdentifier().equals(device.getIdentifier())) {
                    mCurrentDevice = device;
                    break;
                }
            }
        }

        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireDeviceList(MainCloud.this, deviceList);
                    }
                }
            }
        });
    }

    /**
     * A failed device-list request leaves mCurrentDevice with its last value.
     */
    @Override
    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireDeviceListWithError(MainCloud.this, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidRegisterDevice(CloudAgent agent, final CloudDevice device) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidRegisterDevice(MainCloud.this, device);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, final CloudDevice device, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToRegisterDeviceWithError(MainCloud.this, device, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidUnregisterDevice(CloudAgent agent, final CloudDevice device) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidUnregisterDevice(MainCloud.this, device);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, final CloudDevice device, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToUnregisterDeviceWithError(MainCloud.this, device, error);
                    }
                }
            }
        });
    }

    /**
     * Adopts the returned device only when it is this handset. The status string is passed to
     * observers but not stored here.
     */
    @Override
    public void cloudAgentDidInquireDevice(CloudAgent agent, final CloudDevice device, final String status) {
        synchronized (this) {
            // 내 Device의 상태를 업데이트
            if (mCurrentDevice.getIdentifier().equals(device.getIdentifier())) {
                mCurrentDevice = device;
            }
        }
        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireDevice(MainCloud.this, device, status);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, final CloudDevice device, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireDeviceWithError(MainCloud.this, device, error);
                    }
                }
            }
        });
    }

    /**
     * Entries without an error get source "cloud" set in place, which changes the PurchaseInfo
     * objects the caller supplied and that observers then receive. A version-0 item-list request
     * is sent whatever the errors, before observers are told.
     */
    @Override
    public void cloudAgentDidRegisterPurchaseList(CloudAgent agent, final HashMap<String, PurchaseInfo> purchaseList, final HashMap<String,Integer> errors) {
        // Mark registered purchases as coming from the cloud
        for (String productID : purchaseList.keySet()) {
            PurchaseInfo purchaseInfo = purchaseList.get(productID);
            // A product id present in errors keeps its original source; all others become "cloud".
            if (!errors.containsKey(productID)) {
                purchaseInfo.setSource("cloud");
            }
        }
        // The items of the registered products join the account's item list.
        refreshItemList();

        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidRegisterPurchaseList(MainCloud.this, purchaseList, errors);
                    }
                }
            }
        });
    }

    /**
     * A failed upload triggers no item-list refresh, unlike the success path.
     */
    @Override
    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent, final HashMap<String, PurchaseInfo> purchaseList, final int error) {
        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToRegisterPurchaseListWithError(MainCloud.this, purchaseList, error);
                    }
                }
            }
        });
    }

    /**
     * The notice waits until the store resolves the product id, so observers get a StoreProduct
     * rather than the raw id, and the purchase info is already cached in the store by then.
     */
    @Override
    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent, final PurchaseInfo purchaseInfo, final String productIdentifier, final CloudItem item) {
        // Query Product by Identifier
        mMainStore.queryProductForIdentifier(productIdentifier, true, new RunBlock() {
            @Override
            public void run(Object value) {
                final StoreProduct product = (StoreProduct) value;

                // Cache purchase info to store
                mMainStore.setPurchaseInfoForProduct(purchaseInfo, product);

                // Notify Delegates
                BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                                cloudObserver.cloudDidInquirePurchaseInfoForItem(MainCloud.this, purchaseInfo, product, item);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Failure is relayed as is; the store cache is not touched.
     */
    @Override
    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, final CloudItem item, final int error) {
        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud.this, item, error);
                    }
                }
            }
        });
    }

    /**
     * Stores and persists the id list under the lock, then waits for the store to query app
     * records for those ids before notifying. The store's result is not forwarded; observers
     * receive the id list.
     */
    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, final ArrayList<String> appList) {
        synchronized (this) {
            setAppList(appList);
        }

        // Query store apps for the identifiers.
        mMainStore.queryAppListForIdentifiers(appList, new RunBlock() {
            @Override
            public void run(Object value) {
                // Notify Delegates
                BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                                cloudObserver.cloudDidInquireAppList(MainCloud.this, appList);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * A failed app-list request keeps the stored list and file.
     */
    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, final int error) {
        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireAppListWithError(MainCloud.this, error);
                    }
                }
            }
        });
    }

    /**
     * Filtered app lists are relayed only; mAppList is left as it was.
     */
    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, final ArrayList<String> appList, final String filter) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireAppList(MainCloud.this, appList, filter);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, final String filter, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireAppListWithError(MainCloud.this, filter, error);
                    }
                }
            }
        });
    }

    /**
     * Replaces the account list and version and writes the signed file. It then resolves products
     * and store items through queryProductListForItems, so observers hear of the new list only
     * after those store lookups finish. They receive the server's item list and version, not the
     * product list.
     */
    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, final ArrayList<CloudItem> itemList, final int version) {
        synchronized (this) {
            setItemList(itemList, version);
        }

        // Query Product List for Cloud Items.
        queryProductListForItems(new RunBlock() {
            @Override
            public void run(Object value) {
                // The main-thread hop is needed here because queryProductListForItems calls its
                // handler straight from the store callback.
                BaseKit.performBlockOnMainThread(new Runnable() {// always MainThread
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                                cloudObserver.cloudDidInquireItemList(MainCloud.this, itemList, version);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * On failure, mItemList and the version stay as they were, so a retry sends the same version.
     */
    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireItemListWithError(MainCloud.this, error);
                    }
                }
            }
        });
    }

    /**
     * Filtered item lists are relayed only; neither mItemList nor the file changes.
     */
    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, final ArrayList<CloudItem> itemList, final String filter) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireItemList(MainCloud.this, itemList, filter);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, final String filter, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireItemListWithError(MainCloud.this, filter, error);
                    }
                }
            }
        });
    }

    /**
     * Recent locations are not cached; the modification date comes from the agent and is passed
     * through.
     */
    @Override
    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent, final long location, final long volume, final Date modifiedAt, final CloudItem item, final String episode) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireRecentLocationForItem(MainCloud.this, location, volume, modifiedAt, item, episode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent, final CloudItem item, final String episode, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireRecentLocationForItemWithError(MainCloud.this, item, episode, error);
                    }
                }
            }
        });
    }

    /**
     * A confirmed location save changes no local state here.
     */
    @Override
    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent, final long location, final long volume, final Date modifiedAt, final CloudItem item, final String episode) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidSaveRecentLocationForItem(MainCloud.this, location, volume, modifiedAt, item, episode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent, final CloudItem item, final String episode, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToSaveRecentLocationForItemWithError(MainCloud.this, item, episode, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireReviewForItem(CloudAgent agent, final PapyrusReview review, final CloudItem item) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireReviewForItem(MainCloud.this, review, item);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent, final CloudItem item, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireReviewForItemWithError(MainCloud.this, item, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveReviewForItem(CloudAgent agent, final PapyrusReview review, final CloudItem item) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidSaveReviewForItem(MainCloud.this, review, item);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent, final CloudItem item, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToSaveReviewForItemWithError(MainCloud.this, item, error);
                    }
                }
            }
        });
    }

    /**
     * Marks and their version pass straight through; nothing is stored.
     */
    @Override
    public void cloudAgentDidInquireMarksForItem(CloudAgent agent, final ArrayList<PapyrusMark> marks, final CloudItem item, final int version) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireMarksForItem(MainCloud.this, marks, item, version);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent, final CloudItem item, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireMarksForItemWithError(MainCloud.this, item, error);
                    }
                }
            }
        });
    }

    /**
     * Save confirmations for marks only notify; the version an observer receives is whatever the
     * agent reports.
     */
    @Override
    public void cloudAgentDidSaveMarksForItem(CloudAgent agent, final ArrayList<PapyrusMark> marks, final CloudItem item, final int version) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidSaveMarksForItem(MainCloud.this, marks, item, version);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent, final CloudItem item, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToSaveMarksForItemWithError(MainCloud.this, item, error);
                    }
                }
            }
        });
    }

    /**
     * Reading steps are relayed keyed as the agent supplied them.
     */
    @Override
    public void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent, final HashMap<String, PapyrusReadingStep> readingSteps, final CloudItem item, final int version) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireReadingStepsForItem(MainCloud.this, readingSteps, item, version);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent, final CloudItem item, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireReadingStepsForItemWithError(MainCloud.this, item, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent, final HashMap<String, PapyrusReadingStep> readingSteps, final CloudItem item, final int version) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidSaveReadingStepsForItem(MainCloud.this, readingSteps, item, version);
                    }
                }
            }
        });
    }

    /**
     * This failure, unlike the other failures for marks and reading steps, also hands back the
     * reading steps that were not saved.
     */
    @Override
    public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent, final HashMap<String, PapyrusReadingStep> readingSteps, final CloudItem item, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToSaveReadingStepsForItemWithError(MainCloud.this, readingSteps, item, error);
                    }
                }
            }
        });
    }

    /**
     * Action records have no local state; success and failure both just notify.
     */
    @Override
    public void cloudAgentDidRecordActionForItem(CloudAgent agent, final String action, final CloudItem item) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidRecordActionForItem(MainCloud.this, action, item);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent, final String action, final CloudItem item, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToRecordActionForItemWithError(MainCloud.this, action, item, error);
                    }
                }
            }
        });
    }

    /**
     * Replaces and persists mUserInfo, then posts the notice. The block reads the field when it
     * runs on the main thread, rather than the value captured here.
     */
    @Override
    public void cloudAgentDidInquireUserInfo(CloudAgent agent, final UserInfo userInfo) {
        synchronized (this) {
            mUserInfo = userInfo;
            saveUserInfo();
        }

        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireUserInfo(MainCloud.this, mUserInfo);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireUserInfoWithError(MainCloud.this, error);
                    }
                }
            }
        });
    }

    /**
     * A confirmed save is the point where the local copy and user.xml change. The argument itself
     * is cached and passed to observers.
     */
    @Override
    public void cloudAgentDidSaveUserInfo(CloudAgent agent, final UserInfo userInfo) {
        synchronized (this) {
            mUserInfo = userInfo;
            saveUserInfo();
        }

        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidSaveUserInfo(MainCloud.this, userInfo);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, final UserInfo userInfo, final int error) {
        // Always in main thread
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToSaveUserInfoWithError(MainCloud.this, userInfo, error);
                    }
                }
            }
        });
    }

    /**
     * The fetched image becomes the local one and is written as JPEG. A null image clears the
     * field, but saveProfileImage skips writing, so profile.jpg stays on disk.
     */
    @Override
    public void cloudAgentDidInquireProfileImage(CloudAgent agent, final UIImage profileImage) {
        synchronized (this) {
            mProfileImage = profileImage;
            saveProfileImage();
        }

        // Notify Delegates
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireProfileImage(MainCloud.this, profileImage);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireProfileImageWithError(MainCloud.this, error);
                    }
                }
            }
        });
    }

    /**
     * A confirmed upload changes neither mProfileImage nor profile.jpg; only observers hear of it.
     */
    @Override
    public void cloudAgentDidSaveProfileImage(CloudAgent agent, final UIImage profileImage) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidSaveProfileImage(MainCloud.this, profileImage);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, final UIImage profileImage, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToSaveProfileImageWithError(MainCloud.this, profileImage, error);
                    }
                }
            }
        });
    }

    /**
     * User data replies pass through without being stored.
     */
    @Override
    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent, final HashMap<String,Object> userData, final String identifier) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidInquireUserDataForIdentifier(MainCloud.this, userData, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, final String identifier, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToInquireUserDataForIdentifier(MainCloud.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent, final HashMap<String,Object> userData, final String identifier) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidSaveUserDataForIdentifier(MainCloud.this, userData, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent, final HashMap<String,Object> userData, final String identifier, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToSaveUserDataForIdentifier(MainCloud.this, userData, identifier, error);
                    }
                }
            }
        });
    }

    /**
     * The inquiry object returned by the agent goes to observers as is.
     */
    @Override
    public void cloudAgentDidSendInquiry(CloudAgent agent, final UserInquiry inquiry) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidSendInquiry(MainCloud.this, inquiry);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, final UserInquiry inquiry, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {// Always in main thread
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (CloudObserver cloudObserver : new ArrayList<CloudObserver>(mObservers)) {
                        cloudObserver.cloudDidFailToSendInquiryWithError(MainCloud.this, inquiry, error);
                    }
                }
            }
        });
    }

    //---------------------------------------------------------------------------
    //
    //  Mark: - CloudAgentDelegate
    //
    //---------------------------------------------------------------------------

    @Override
    public CloudSession getSessionForCloudAgent(CloudAgent cloudAgent) {
        // Read without the instance lock. It returns null after logout has run.
        return mSession;
    }

    /**
     * Returns the settings acquired in the constructor for this identifier and scope.
     */
    @Override
    public AppSettings getSettingsForCloudAgent(CloudAgent cloudAgent) {
        return mAppSettings;
    }

    //---------------------------------------------------------------------------
    //
    //  Mark: - StoreObserver (Purchase)
    //
    //---------------------------------------------------------------------------

    @Override
    public void storeWillStartDownloadItem(MainStore mainStore, StoreItem item, long contentLength) {

    }

    /**
     * This and the other empty store callbacks deliberately do nothing. Only purchase, restore,
     * event and coupon results below lead to uploads or refreshes.
     */
    @Override
    public void storeDidReceivePortionOfItem(MainStore mainStore, StoreItem item, long length) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore mainStore, StoreItem item) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore mainStore, StoreItem item, int error) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore mainStore, StoreFile file, long contentLength) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore mainStore, StoreFile file, long length) {

    }

    @Override
    public void storeDidFinishDownloadFile(MainStore mainStore, StoreFile file, String path) {

    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore mainStore, StoreFile file, int error) {

    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore mainStore, Date date) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore mainStore, int error) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore mainStore, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore mainStore, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore mainStore, StoreItem item, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore mainStore, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore mainStore, ArrayList<StoreItem> itemList, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore mainStore, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore mainStore, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore mainStore, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore mainStore, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore mainStore, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore mainStore, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore mainStore, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore mainStore, StoreMembership membership, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore mainStore, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore mainStore, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore mainStore, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore mainStore, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore mainStore, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore mainStore, StoreAd ad, int error) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore mainStore, HashMap<String, StoreProduct> products) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore mainStore, HashMap<String, StoreProduct> products, int error) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore mainStore, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore mainStore, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore mainStore, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore mainStore, int error) {

    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore mainStore, String identifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore mainStore, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore mainStore, int error) {

    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore mainStore, String identifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidInquirePoints(MainStore mainStore, ArrayList<PointsInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore mainStore, int error) {

    }

    @Override
    public void storeDidConsumePoints(MainStore mainStore, StorePoints points, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore mainStore, StorePoints points, int error) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore mainStore, String token) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore mainStore, String token, int error) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore mainStore, String token) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore mainStore, String token, int error) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore mainStore, StoreCatalog catalog) {

    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore mainStore, StoreCatalog catalog, long length) {

    }

    @Override
    public void storeWillQueryProductListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryProductForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryItemListForProductIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryAppListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryAppForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryItemForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryItemListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryMembershipForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryMembershipListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryAdForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryEventForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore mainStore, HashMap<String, Object> fields, Uri url, HashMap<String, Object> results) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore mainStore, HashMap<String, Object> fields, Uri url, int error) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeWillQueryNotificationForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQuerySeriesForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQuerySeriesListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryPointsForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeWillQueryPointsListForIdentifiers(MainStore mainStore, ArrayList<String> identifiers) {

    }

    /**
     * Collects the purchase info of product invoices, except those whose store tag is the excluded
     * one, keyed by invoice identifier. Other invoice types are skipped.
     */
    @Override
    public void storeDidPurchaseProduct(MainStore mainStore, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice)invoice;

                // Invoices from the "jalsavo" store are not uploaded.
                if (!productInvoice.getPurchaseInfo().getStore().equals("jalsavo")) {
                    // An invoice identifier seen twice keeps the later purchase info.
                    purchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
                }
            }
        }
        // Save purchase info on cloud.
        if (purchaseList.size() > 0) {
            // Both branches end in a version-0 item-list request: directly in the else branch, or
            // through cloudAgentDidRegisterPurchaseList after a successful upload.
            registerPurchaseList(purchaseList);
        } else {
            // The payment server keeps the purchase: its items are in the account's item list.
            refreshItemList();
        }
    }

    /**
     * Same filtering and branching as the single-product callback. The product list and points are
     * not consulted, only the invoices.
     */
    @Override
    public void storeDidPurchaseProductList(MainStore mainStore, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice)invoice;

                // Invoices from the "jalsavo" store are not uploaded.
                if (!productInvoice.getPurchaseInfo().getStore().equals("jalsavo")) {
                    purchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
                }
            }
        }
        // Save purchase info on cloud.
        if (purchaseList.size() > 0) {
            registerPurchaseList(purchaseList);
        } else {
            // The payment server keeps the purchase: its items are in the account's item list.
            refreshItemList();
        }
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore mainStore, StoreProduct product, StorePoints points, int error) {

    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore mainStore, ArrayList<StoreProduct> productList, StorePoints points, int error) {

    }

    /**
     * Every invoice is cast to ProductInvoice with no store filter, so the list must hold only
     * product invoices. registerPurchaseList is called even when the list is empty.
     */
    @Override
    public void storeDidRestoreProducts(MainStore mainStore, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();
        for (PaymentInvoice invoice : invoices) {
            purchaseList.put(invoice.getIdentifier(), ((ProductInvoice)invoice).getPurchaseInfo());
        }
        registerPurchaseList(purchaseList);
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore mainStore, int error) {

    }

    @Override
    public void storeDidInquireAdult(MainStore mainStore, boolean adult) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore mainStore, int error) {

    }

    @Override
    public void storeWillUpdateCatalog(MainStore mainStore, StoreCatalog catalog, long contentLength) {

    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore mainStore, StoreCatalog catalog, int error) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore mainStore, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore mainStore, String identifier, int error) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error) {

    }

    @Override
    public void storeDidUpdatePanesOfName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdatePanesOfNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore mainStore, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore mainStore, StoreCatalog catalog, String name, int error) {

    }

    /**
     * Unlike the purchase callbacks, product invoices from an event are uploaded with no store
     * filter, and the upload is sent even when no product invoice was found.
     */
    @Override
    public void storeDidSubmitEvent(MainStore mainStore, StoreEvent event, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice)invoice;
                purchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
            }
        }
        registerPurchaseList(purchaseList);
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore mainStore, StoreEvent event, int error) {

    }

    /**
     * Registered coupons upload the purchase info of every product invoice, keyed by invoice
     * identifier, with no store filter and no empty-list check.
     */
    @Override
    public void storeDidRegisterCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice)invoice;
                purchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
            }
        }
        registerPurchaseList(purchaseList);
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore mainStore, StoreCoupon coupon, int error) {

    }

    /**
     * Exchanged coupons follow the same collection as registered ones; refreshing the item list is
     * left to the upload's success callback.
     */
    @Override
    public void storeDidExchangeCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice productInvoice = (ProductInvoice)invoice;
                purchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
            }
        }
        registerPurchaseList(purchaseList);
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore mainStore, StoreCoupon coupon, int error) {

    }

    //---------------------------------------------------------------------------
    //
    //  Mark - Release
    //
    //---------------------------------------------------------------------------

    @Override
    public void didRelease() {
        // Tears down in order. It stops observing the store, returns the store and settings
        // references taken in the constructor, and removes this instance from the registry under
        // the registry's lock. Finally it detaches and releases the agent. After removal, the next
        // getMainCloudForIdentifier for the same key builds a fresh instance.
        super.didRelease();

        // Stop observing
        mMainStore.removeObserver(this);

        // Release MainStore
        MainStore.releaseMainStore(mMainStore);

        // Release Main Settings
        AppSettings.releaseMainSettings(mAppSettings);

        // Release Self
        synchronized (sMainClouds) {
            String hashKey;
            // Same sentinel rule as the lookup, so a null identifier removes the "__MAIN__" entry.
            hashKey = (mIdentifier != null ? mIdentifier : "__MAIN__");
            sMainClouds.remove(hashKey);
        }
        release();
    }

    /**
     * Public, and also called at the end of didRelease. It only detaches and releases the agent,
     * leaving the store, settings and registry entry alone.
     */
    public void release() {
        mAgent.setDelegate(null);
        mAgent.release();
    }

    //---------------------------------------------------------------------------
    //
    //  CloudObserver Interface
    //
    //---------------------------------------------------------------------------

    public static interface CloudObserver {
        /**
         * Every method here is delivered through BaseKit.performBlockOnMainThread with this cloud
         * as first argument. Login is reported after the session is stored and the store is hooked
         * up.
         */
        void cloudDidLoginViaChannel(MainCloud mainCloud, String channel, CloudSession session);
        void cloudDidFailToLoginViaChannelWithError(MainCloud mainCloud, String channel, int error);
        /**
         * Arrives after logout's delay with the session that ended; by then getSession returns
         * null.
         */
        void cloudDidLogoutForSession(MainCloud mainCloud, CloudSession session);
        void cloudDidRegisterViaChannel(MainCloud mainCloud, String channel, HashMap<String,Object> credentials);
        void cloudDidFailToRegisterViaChannelWithError(MainCloud mainCloud, String channel, int error);
        void cloudDidVerifyUserForChannel(MainCloud mainCloud, String channel, HashMap<String,Object> credentials);
        void cloudDidFailToVerifyUserForChannelWithError(MainCloud mainCloud, String channel, int error);
        void cloudDidRequestToActivate(MainCloud mainCloud);
        void cloudDidFailToRequestToActivateWithError(MainCloud mainCloud, int error);
        void cloudDidResetPasswordForEmail(MainCloud mainCloud, String email);
        void cloudDidFailToResetPasswordForEmailWithError(MainCloud mainCloud, String channel, int error);

        /**
         * Called after mCurrentDevice may have been replaced by this handset's entry in the list.
         */
        void cloudDidInquireDeviceList(MainCloud mainCloud, ArrayList<CloudDevice> deviceList);
        void cloudDidFailToInquireDeviceListWithError(MainCloud mainCloud, int error);
        void cloudDidRegisterDevice(MainCloud mainCloud, CloudDevice device);
        void cloudDidFailToRegisterDeviceWithError(MainCloud mainCloud, CloudDevice device, int error);
        void cloudDidUnregisterDevice(MainCloud mainCloud, CloudDevice device);
        void cloudDidFailToUnregisterDeviceWithError(MainCloud mainCloud, CloudDevice device, int error);
        void cloudDidInquireDevice(MainCloud mainCloud, CloudDevice device, String status);
        void cloudDidFailToInquireDeviceWithError(MainCloud mainCloud, CloudDevice device, int error);
        /**
         * Receives the StoreProduct resolved from the agent's product id, after its purchase info
         * was cached in the store.
         */
        void cloudDidInquirePurchaseInfoForItem(MainCloud mainCloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem item);
        void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud mainCloud, CloudItem item, int error);
        /**
         * errors holds the rejected product ids. Every other entry already has source "cloud", and
         * an item-list refresh has been requested.
         */
        void cloudDidRegisterPurchaseList(MainCloud mainCloud, HashMap<String, PurchaseInfo> purchaseList, HashMap<String,Integer> errors);
        void cloudDidFailToRegisterPurchaseListWithError(MainCloud mainCloud, HashMap<String, PurchaseInfo> purchaseList, int error);
        /**
         * Called after mAppList is saved and the store's app query for those ids completes.
         */
        void cloudDidInquireAppList(MainCloud mainCloud, ArrayList<String> appList);
        void cloudDidFailToInquireAppListWithError(MainCloud mainCloud, int error);
        void cloudDidInquireAppList(MainCloud mainCloud, ArrayList<String> appList, String filter);
        void cloudDidFailToInquireAppListWithError(MainCloud mainCloud, String filter, int error);

        /**
         * Called after mItemList and the version are saved and the store lookups finish. The
         * version is the one just stored.
         */
        void cloudDidInquireItemList(MainCloud mainCloud, ArrayList<CloudItem> itemList, int version);
        void cloudDidFailToInquireItemListWithError(MainCloud mainCloud, int error);
        void cloudDidInquireItemList(MainCloud mainCloud, ArrayList<CloudItem> itemList, String filter);
        void cloudDidFailToInquireItemListWithError(MainCloud mainCloud, String filter, int error);

        void cloudDidInquireRecentLocationForItem(MainCloud mainCloud, long location, long volume, Date modifiedAt, CloudItem item, String episode);
        void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud mainCloud, CloudItem item, String episode, int error);
        void cloudDidSaveRecentLocationForItem(MainCloud mainCloud, long location, long volume, Date modifiedAt, CloudItem item, String episode);
        void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud mainCloud, CloudItem item, String episode, int error);

        void cloudDidInquireReviewForItem(MainCloud mainCloud, PapyrusReview review, CloudItem item);
        void cloudDidFailToInquireReviewForItemWithError(MainCloud mainCloud, CloudItem item, int error);
        void cloudDidSaveReviewForItem(MainCloud mainCloud, PapyrusReview review, CloudItem item);
        void cloudDidFailToSaveReviewForItemWithError(MainCloud mainCloud, CloudItem item, int error);
        void cloudDidInquireMarksForItem(MainCloud mainCloud, ArrayList<PapyrusMark> marks, CloudItem item, int version);
        void cloudDidFailToInquireMarksForItemWithError(MainCloud mainCloud, CloudItem item, int error);
        void cloudDidSaveMarksForItem(MainCloud mainCloud, ArrayList<PapyrusMark> marks, CloudItem item, int version);
        void cloudDidFailToSaveMarksForItemWithError(MainCloud mainCloud, CloudItem item, int error);
        void cloudDidInquireReadingStepsForItem(MainCloud mainCloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version);
        void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud mainCloud, CloudItem item, int error);
        void cloudDidSaveReadingStepsForItem(MainCloud mainCloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version);
        void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud mainCloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int error);

        void cloudDidRecordActionForItem(MainCloud mainCloud, String action, CloudItem item);
        void cloudDidFailToRecordActionForItemWithError(MainCloud mainCloud, String action, CloudItem item, int error);

        /**
         * Receives the field's value when the main-thread block runs.
         */
        void cloudDidInquireUserInfo(MainCloud mainCloud, UserInfo userInfo);
        void cloudDidFailToInquireUserInfoWithError(MainCloud mainCloud, int error);
        void cloudDidSaveUserInfo(MainCloud mainCloud, UserInfo userInfo);
        void cloudDidFailToSaveUserInfoWithError(MainCloud mainCloud, UserInfo userInfo, int error);
        /**
         * Called after the image was adopted and, when non-null, written to profile.jpg.
         */
        void cloudDidInquireProfileImage(MainCloud mainCloud, UIImage profileImage);
        void cloudDidFailToInquireProfileImageWithError(MainCloud mainCloud, int error);
        void cloudDidSaveProfileImage(MainCloud mainCloud, UIImage profileImage);
        void cloudDidFailToSaveProfileImageWithError(MainCloud mainCloud, UIImage profileImage, int error);
        void cloudDidInquireUserDataForIdentifier(MainCloud mainCloud, HashMap<String,Object> userData, String identifier);
        void cloudDidFailToInquireUserDataForIdentifier(MainCloud mainCloud, String identifier, int error);
        void cloudDidSaveUserDataForIdentifier(MainCloud mainCloud, HashMap<String,Object> userData, String identifier);
        void cloudDidFailToSaveUserDataForIdentifier(MainCloud mainCloud, HashMap<String,Object> userData, String identifier, int error);

        void cloudDidSendInquiry(MainCloud mainCloud, UserInquiry inquiry);
        void cloudDidFailToSendInquiryWithError(MainCloud mainCloud, UserInquiry inquiry, int error);
    }
}
