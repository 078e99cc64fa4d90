package net.jalsavo.papyrus.store;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Per-identifier store that relays StoreAgent results to registered observers, always on the main
 * thread. It also supplies the agent with this store's session and settings.
 */
public class MainStore extends BKSingleInstance
        implements StoreAgent.Delegate {

    //----------------------------------------------------------------------------------------------
    // MARK: - Interface
    //

    public interface StoreObserver {

        /**
         * Most requests report through a matching set of callbacks: Will before the query, Did
         * with the result, DidFail with an int error code. The identifier passed in is echoed back
         * so observers can match each response to its request.
         */
        void storeWillQueryAdForIdentifier(MainStore store, String identifier);
        void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier);
        void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryAppForIdentifier(MainStore store, String identifier);
        void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier);
        void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error);

        /**
         * List queries echo the whole identifier list rather than single identifiers, so a
         * response maps to one batch request.
         */
        void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers);
        void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryEventForIdentifier(MainStore store, String identifier);
        void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier);
        void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers);
        void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier);
        void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String identifier);
        void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryItemForIdentifier(MainStore store, String identifier);
        void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier);
        void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryNotificationForIdentifier(MainStore store, String identifier);
        void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier);
        void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers);
        void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryMembershipForIdentifier(MainStore store, String identifier);
        void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier);
        void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers);
        void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryPointsForIdentifier(MainStore store, String identifier);
        void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier);
        void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifiers);
        void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQueryProductForIdentifier(MainStore store, String identifier);
        void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier);
        void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error);

        void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers);
        void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);

        void storeWillQuerySeriesForIdentifier(MainStore store, String identifier);
        void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier);
        void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error);

        void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> membershipList);
        void storeDidFailToInquireMembershipsWithError(MainStore store, int error);
        void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice membership);
        void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int error);

        void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> pointsList);
        void storeDidFailToInquirePointsWithError(MainStore store, int error);
        void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice points);
        void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int error);

        void storeDidInquireAdult(MainStore store, boolean adult);
        void storeDidFailToInquireAdultWithError(MainStore store, int error);

        void storeDidReceiveCurrentDate(MainStore store, Date date);
        void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error);
        void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error);
        void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error);
        void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error);

        /**
         * Download and catalog callbacks report a total contentLength at start, then
         * DidReceivePortion calls carrying a length as data arrives.
         */
        void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long contentLength);
        void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog);
        void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error);

        void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long length);
        void storeWillStartDownloadItem(MainStore store, StoreItem item, long contentLength);
        void storeDidFinishDownloadItem(MainStore store, StoreItem item);
        void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error);

        void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long length);
        void storeWillStartDownloadFile(MainStore store, StoreFile file, long contentLength);
        void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path);
        void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error);

        void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier);
        void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier);
        void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int error);

        void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long length);
        void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name);
        void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int error);

        void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productMap);
        void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productMap, int error);
        void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error);
        void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoiceList);
        void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int error);
        void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int error);
        void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToRestoreProductsWithError(MainStore store, int error);

        void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String pane);
        void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String pane, int error);
        void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String banner);
        void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String banner, int error);
        void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collection);
        void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collection, int error);
        void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcase);
        void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcase, int error);

        void storeDidRegisterDeviceToken(MainStore store, String deviceToken);
        void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int error);
        void storeDidUnregisterDeviceToken(MainStore store, String deviceToken);
        void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int error);

        void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoiceList);
        void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoiceList);
        void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice);
        void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error);

        void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> data,
                                     Uri url, HashMap<String, Object> response);
        void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data,
                                           Uri url, int error);
        void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoiceList);
        void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error);
    }

    //----------------------------------------------------------------------------------------------
    // MARK: - Variables
    //

    private static HashMap<String, MainStore> sMainStores;
    /**
     * When null, this instance is filed under the "__MAIN__" key in sMainStores (see didRelease).
     */
    private String mIdentifier;
    private CloudSession mSession;
    /**
     * Its delegate is this store; release() clears it before releasing the agent.
     */
    protected StoreAgent mAgent;
    protected AppSettings mAppSettings;
    /**
     * Guarded by its own monitor; every dispatch below locks it and iterates over a copy.
     */
    protected ArrayList<StoreObserver> mObservers;

    //----------------------------------------------------------------------------------------------
    // MARK: - StoreAgent.Delegate
    //

    @Override
    public void storeAgentDidSubmitDataToURL(final StoreAgent agent, final HashMap<String, Object> postData,
                                             final Uri url, final HashMap<String, Object> resultDict) {
        // Observers are always notified on the main thread. Parameters are final so the anonymous
        // Runnable can capture them.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Holding the lock keeps other threads from changing the observer set during
                // dispatch. The lock is reentrant, so an observer on this thread can still add or
                // remove observers from inside its callback.
                synchronized (mObservers) {
                    // Iterating over a snapshot means an observer that removes itself, or adds
                    // another, during the callback does not disturb this loop. Observers added
                    // mid-dispatch are not called for this event.
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        // The same postData and resultDict maps are handed to every observer
                        // without copying, so a change made by one observer is seen by those after
                        // it.
                        observer.storeDidSubmitDataToURL(MainStore.this, postData, url, resultDict);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToSubmitDataToURL(final StoreAgent agent, final HashMap<String, Object> postData,
                                                   final Uri url, final int error) {
        // Failures follow the same main-thread, locked-snapshot dispatch as successes.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidFailToSubmitDataToURL(MainStore.this, postData, url, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier) {
    }

    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int error) {
    }

    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent agent, final String deviceToken) {
        // Device token results are forwarded unchanged; the token string identifies which
        // registration the result belongs to.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Same locking and snapshot rule as the other dispatch methods.
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidRegisterDeviceToken(MainStore.this, deviceToken);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, final String deviceToken, final int error) {
        // Registration failures carry the token back so observers can tell which token failed.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidFailToRegisterDeviceTokenWithError(MainStore.this, deviceToken, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, final String deviceToken) {
        // Unregistration uses the same main-thread dispatch as registration.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidUnregisterDeviceToken(MainStore.this, deviceToken);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, final String deviceToken, final int error) {
        // The failure path mirrors the success path, so observers get exactly one of the two
        // callbacks per agent result.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer: observers) {
                        observer.storeDidFailToUnregisterDeviceTokenWithError(MainStore.this, deviceToken, error);
                    }
                }
            }
        });
    }

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        // The agent asks for the session on demand instead of holding its own, so it always sees
        // the session this store currently has.
        return mSession;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        // The agent likewise reads settings through the store. After didRelease these are settings
        // that have already been handed back to AppSettings.
        return mAppSettings;
    }

    //----------------------------------------------------------------------------------------------
    // MARK: - Release
    //

    @Override
    public void didRelease() {
        // Base-class release runs first, then this store's own teardown in a fixed order. The
        // points timer is stopped before the cache is cleared and the settings are released. The
        // instance is removed from the table, and the agent is released last.
        super.didRelease();

        // Stop points timer.
        stopPointsTimer();

        // Clear store cache.
        clearAllCache();

        // Release the settings.
        AppSettings.releaseMainSettings(mAppSettings);

        // Remove the instance from the table.
        synchronized (sMainStores) {
            // The key fallback here has to match the one used when the store was filed, or the
            // entry stays in sMainStores. Example: a store created with a null identifier is
            // removed under "__MAIN__".
            String identifier = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStores.remove(identifier);
        }

        // Release the instance.
        release();
    }

    /**
     * Detaching the delegate before releasing the agent means any result the agent delivers
     * afterwards is not routed back into this store.
     */
    public void release() {
        mAgent.setDelegate(null);
        mAgent.release();
    }

}
