package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Date;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * Singleton that receives StoreAgent results and re-broadcasts each one to every registered
 * StoreObserver on the main thread. Fetched records are stored in mCache before observers hear
 * about them.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    // ===========================================================================
    // region --- StoreAgent.Delegate
    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent agent, final StoreMembership membership, final String identifier) {
        // The cache is written on the calling thread before the main-thread hop. An observer
        // reading the cache from its callback therefore already finds this membership.
        mCache.cacheMembership(membership, true);
        // Agent callbacks may arrive on any thread. Observers are only ever invoked from the main
        // thread, and every value they receive is captured as a final parameter for this block.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The observer list itself is the lock. Code that adds or removes observers must
                // hold the same monitor, or this loop does not exclude it. Callbacks run while the
                // monitor is held, so a callback must not wait on another thread that needs it.
                synchronized (mObservers) {
                    // Iterating a snapshot lets an observer register or unregister, itself or
                    // others, from inside its callback without a ConcurrentModificationException.
                    // An observer added during dispatch is not called for this event.
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveMembershipForIdentifier(MainStore.this, membership, identifier);
                    }
                }
            }
        });
    }

    /**
     * Failure path: nothing is cached. Pending handlers for the identifier are reset first, then
     * observers receive the identifier and error code unchanged.
     */
    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        // Reset happens before the main-thread post, so an observer that requests the same
        // identifier again from its callback starts after the reset, not before it.
        mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveMembershipForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    /**
     * List variant of the membership callback. Every returned membership is cached, and observers
     * get both the result list and the requested identifiers.
     */
    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent agent, final ArrayList<StoreMembership> membershipList, final ArrayList<String> identifiers) {
        // An empty result list caches nothing, but observers are still notified with the empty
        // list. Nothing here pairs memberships with identifiers, so the two lists may differ in
        // length.
        for (StoreMembership membership : membershipList) {
            mCache.cacheMembership(membership, true);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        // Every observer receives the same list instances. Changes one observer
                        // makes to them are visible to the observers called after it.
                        observer.storeDidReceiveMembershipListForIdentifiers(MainStore.this, membershipList, identifiers);
                    }
                }
            }
        });
    }

    /**
     * List failure: handlers are reset once per requested identifier, then a single notification
     * carries the whole identifier list and one shared error code.
     */
    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
        // With an empty identifier list nothing is reset, yet observers are still notified.
        for (String identifier : identifiers) {
            mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
                    }
                }
            }
        });
    }

    /**
     * Same order as memberships: cache the points, then post the notification.
     */
    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent agent, final StorePoints points, final String identifier) {
        mCache.cachePoints(points, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceivePointsForIdentifier(MainStore.this, points, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceivePointsForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    /**
     * Each points record is cached on its own, so an empty list still leads to a notification with
     * nothing cached.
     */
    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent agent, final ArrayList<StorePoints> pointsList, final ArrayList<String> identifiers) {
        for (StorePoints points : pointsList) {
            mCache.cachePoints(points, true);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceivePointsListForIdentifiers(MainStore.this, pointsList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
        for (String identifier : identifiers) {
            mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceivePointsListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
                    }
                }
            }
        });
    }

    /**
     * Events follow the same cache-then-notify order as memberships and points.
     */
    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent agent, final StoreEvent event, final String identifier) {
        mCache.cacheEvent(event, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveEventForIdentifier(MainStore.this, event, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetEventHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent agent, final StoreApp app, final String identifier) {
        mCache.cacheApp(app, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveAppForIdentifier(MainStore.this, app, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetAppHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent agent, final ArrayList<StoreApp> appList, final ArrayList<String> identifiers) {
        for (StoreApp app : appList) {
            mCache.cacheApp(app, true);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveAppListForIdentifiers(MainStore.this, appList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
        for (String identifier : identifiers) {
            mDataHandlers.resetAppHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveAppListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
                    }
                }
            }
        });
    }

    /**
     * The ad is cached before observers hear of it, as with every other fetched record type.
     */
    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent agent, final StoreAd ad, final String identifier) {
        mCache.cacheAd(ad, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveAdForIdentifier(MainStore.this, ad, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetEventHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    /**
     * Notifications are cached like the other record types before dispatch.
     */
    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, final StoreNotification notification, final String identifier) {
        mCache.cacheNotification(notification, true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveNotificationForIdentifier(MainStore.this, notification, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveNotificationForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    /**
     * The server date is neither cached nor stored. Observers that miss this callback cannot read
     * the value back from this class.
     */
    @Override
    public void storeAgentDidReceiveCurrentDate(StoreAgent agent, final Date currentDate) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceiveCurrentDate(MainStore.this, currentDate);
                    }
                }
            }
        });
    }

    /**
     * A date failure has no identifier, so there are no handlers to reset. Only the error code is
     * forwarded.
     */
    @Override
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToReceiveCurrentDateWithError(MainStore.this, errorCode);
                    }
                }
            }
        });
    }

    /**
     * Item download callbacks are pure forwarding: no cache writes and no handler resets.
     * totalSize and the byte counts pass through exactly as the agent reports them.
     */
    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent agent, final StoreItem item, final long totalSize) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeWillStartDownloadItem(MainStore.this, item, totalSize);
                    }
                }
            }
        });
    }

    /**
     * Each portion callback posts its own main-thread block, so a busy download produces one
     * dispatch per agent call.
     */
    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent agent, final StoreItem item, final long bytes) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceivePortionOfItem(MainStore.this, item, bytes);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, final StoreItem item) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFinishDownloadItem(MainStore.this, item);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, final StoreItem item, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToDownloadItemWithError(MainStore.this, item, errorCode);
                    }
                }
            }
        });
    }

    /**
     * File downloads mirror item downloads. The only extra data is the storagePath reported on
     * completion.
     */
    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent agent, final StoreFile file, final long totalSize) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeWillStartDownloadFile(MainStore.this, file, totalSize);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent agent, final StoreFile file, final long bytes) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidReceivePortionOfFile(MainStore.this, file, bytes);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, final StoreFile file, final String storagePath) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFinishDownloadFile(MainStore.this, file, storagePath);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, final StoreFile file, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToDownloadFileWithError(MainStore.this, file, errorCode);
                    }
                }
            }
        });
    }

    /**
     * Image and cover-image results carry only names and identifiers. Observers must fetch the
     * images themselves; nothing is cached here.
     */
    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, final StoreCatalog catalog, final String imageName) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidDownloadImageForName(MainStore.this, catalog, imageName);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, final StoreCatalog catalog, final String imageName, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToDownloadImageForNameWithError(MainStore.this, catalog, imageName, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, final String identifier) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidDownloadCoverImageForIdentifier(MainStore.this, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                        observer.storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore.this, identifier, errorCode);
                    }
                }
            }
        });
    }
    // endregion
    // ===========================================================================

    protected ArrayList<StoreObserver> mObservers;

    /**
     * Written from agent callbacks on whatever thread the agent uses. It is not guarded by the
     * mObservers monitor.
     */
    protected StoreCache mCache;

    /**
     * Reset only on failure paths here, before observers are notified, one identifier at a time.
     */
    protected StoreDataHandler mDataHandlers;
}
