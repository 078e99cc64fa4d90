package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Every store, storage and view callback shown here is empty or returns a neutral value (null or
 * 0). A subclass must override any callback it needs to act on, or the event is silently dropped.
 */
public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver,
        MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate,
        BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, StoreViewBaseControllerExport,
        UIImagePickerController.Delegate {

    /**
     * Returns null, not an empty list. Callers must check for null before iterating.
     */
    @Override
    public ArrayList<String> getRequiredMemberships() {
        return null;
    }

    /**
     * Empty here, so the params are ignored unless a subclass overrides this.
     */
    protected void saveImageWithParams(PapyrusActionParams params) {
    }

    public void setScrollsToTopOnCurrentView() {
    }

    //------------------------------------------------------------------------------------------------
    // Bridge proxy
    //------------------------------------------------------------------------------------------------

    // Export Interface
    public interface Export {
        /**
         * Export is the interface passed to JSObject in the Bridge constructor, and Java forces
         * Bridge to implement every method declared here. Several parameters are typed Object and
         * are cast inside Bridge, so a script value of the wrong type fails there rather than at
         * this boundary.
         */
        void action(String action, Object params);
        void update(String identifier, Object params);
        /**
         * The listener is forwarded to the controller untouched, with no type check.
         */
        void product(String identifier, Object listener);
        void points(String identifier, Object listener);
        void membership(String identifier, Object listener);
        /**
         * object() and group() resolve through the same controller lookup. group() only widens the
         * result to Object.
         */
        PapyrusObjectView.Bridge object(String identifier);
        Object group(String identifier);
        StoreBaseView.Bridge view(String identifier);
        /**
         * The identifier is declared as Object but Bridge casts it to String. A non-String value
         * throws ClassCastException; null is passed on as null.
         */
        StoreCatalog.Bridge catalog(Object identifier);
        MyBooksItemList.Bridge bookcase(Object identifier);
        /**
         * Results of data, module, value and status go through toValue before reaching the script.
         * The object, view, catalog and bookcase results are returned directly.
         */
        Object data(String identifier, String key);
        Object module(String identifier, Object key);
        Object value(String key);
        Object status(String key);
    }

    // Bridge Proxy
    public static class Bridge extends JSObject implements Export {

        /**
         * The reference is held for the whole life of the Bridge, and deactivate() does not clear
         * it. Only mActivated keeps calls from reaching the controller.
         */
        private StoreViewBaseController mController;
        /**
         * Starts true. Nothing in this class sets it back to true after deactivate().
         */
        private boolean mActivated;

        public Bridge(BKScriptContext context, StoreViewBaseController controller) {
            // Hands Export.class to the superclass as the interface this proxy stands for.
            super(context, Export.class);
            mController = controller;
            mActivated = true;
        }

        /**
         * After this, script calls still arrive but are dropped. Void methods do nothing and all
         * others return null. There is no way to reactivate the same Bridge.
         */
        public void deactivate() {
            mActivated = false;
        }

        // Export Interface
        public void action(String action, Object params) {
            // The context is read before the mActivated check, so getContext() runs even for calls
            // that are then dropped.
            BKScriptContext context = (BKScriptContext) getContext();
            // The HashMap cast runs only while active. A params value that is not a map throws
            // ClassCastException; null reaches the controller as null.
            if (mActivated) mController.scriptDidFireAction(context, action, (HashMap) params);
        }
        public void update(String identifier, Object params) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // Same cast rule as action(): non-map params throw, null passes through.
            if (mActivated) mController.scriptUpdateDataBindingForIdentifier(context, identifier, (HashMap) params);
        }
        public void product(String identifier, Object listener) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // These three calls return nothing to the script. Any answer must come back through
            // the listener, which the controller receives as an untyped Object.
            if (mActivated) mController.scriptProductForIdentifier(context, identifier, listener);
        }
        public void points(String identifier, Object listener) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            if (mActivated) mController.scriptPointsForIdentifier(context, identifier, listener);
        }
        public void membership(String identifier, Object listener) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            if (mActivated) mController.scriptMembershipForIdentifier(context, identifier, listener);
        }
        public PapyrusObjectView.Bridge object(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // The script sees null both when the bridge is deactivated and when the controller
            // returns null, and cannot tell the two apart.
            return mActivated ? mController.scriptObjectForIdentifier(context, identifier) : null;
        }
        public Object group(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            return mActivated ? mController.scriptObjectForIdentifier(context, identifier) : null;
        }
        public StoreBaseView.Bridge view(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            return mActivated ? mController.scriptViewForIdentifier(context, identifier) : null;
        }
        public StoreCatalog.Bridge catalog(Object identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // The String cast happens only while active. For example, passing a number throws
            // ClassCastException instead of returning null.
            return mActivated ? mController.scriptCatalogForIdentifier(context, (String) identifier) : null;
        }
        public MyBooksItemList.Bridge bookcase(Object identifier) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // Same String cast rule as catalog().
            return mActivated ? mController.scriptBookcaseForIdentifier(context, (String) identifier) : null;
        }
        public Object data(String identifier, String key) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // The controller's raw result is converted by toValue. When deactivated, null is
            // returned without calling the controller at all.
            return mActivated ? toValue(mController.scriptDataForKeyWithIdentifier(context, identifier, key)) : null;
        }
        public Object module(String identifier, Object key) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            // The key is cast to String before the lookup, so a non-String key throws while the
            // bridge is active.
            return mActivated ? toValue(mController.scriptModuleForKey(context, identifier, (String) key)) : null;
        }
        public Object value(String key) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            return mActivated ? toValue(mController.scriptValueForKey(context, key)) : null;
        }
        public Object status(String key) {
            BKScriptContext context = (BKScriptContext) getContext(); 
            return mActivated ? toValue(mController.scriptStatusForKey(context, key)) : null;
        }
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Inquire)
    //------------------------------------------------------------------------------------------------

    public void storeDidReceiveCurrentDate(MainStore store, Date date) {
    }

    /**
     * Failure callbacks here carry only an int errorCode, and the base bodies ignore it. A
     * subclass that reports errors must override each failure callback separately.
     */
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquireAdult(MainStore store, boolean adult) {
    }

    public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {
    }

    /**
     * The inquiry callbacks come in success/failure pairs. Overriding one without its partner
     * leaves the other outcome unhandled.
     */
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {
    }

    public void storeDidFailToInquireMembershipsWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) {
    }

    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {
    }

    public void storeDidFailToInquirePointsWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) {
    }

    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Purchases)
    //------------------------------------------------------------------------------------------------

    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> storeProducts, StorePoints storePoints, int errorCode) {
    }

    /**
     * Both the product and the points being spent are passed. A subclass reporting the failure can
     * tell which purchase failed from either argument.
     */
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct storeProduct, StorePoints storePoints, int errorCode) {
    }

    /**
     * The single processed invoice and the full list it belongs to arrive together. The base body
     * ignores both.
     */
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice paymentInvoice, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken storeToken, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    /**
     * Completion reports all processed invoices at once. The base body ignores them, so nothing is
     * refreshed unless a subclass overrides this.
     */
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int errorCode) {
    }

    public void storeDidConsumePoints(MainStore store, StorePoints storePoints, PointsInvoice pointsInvoice) {
    }

    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints storePoints, int errorCode) {
    }

    /**
     * Registering a coupon, exchanging it, receiving an ad reward and submitting an event all
     * report their result as a list of PaymentInvoice.
     */
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon storeCoupon, int errorCode) {
    }

    public void storeDidExchangeCoupon(MainStore store, StoreCoupon storeCoupon, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon storeCoupon, int errorCode) {
    }

    public void storeDidReceiveRewardForAd(MainStore store, StoreAd storeAd, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd storeAd, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Restorations)
    //------------------------------------------------------------------------------------------------

    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToRestoreProductsWithError(MainStore store, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Updates)
    //------------------------------------------------------------------------------------------------

    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> storeProducts) {
    }

    /**
     * The failure callback receives the same product map as the success callback, so a subclass
     * can match a failure to the products it asked for.
     */
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> storeProducts, int errorCode) {
    }

    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int errorCode) {
    }

    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Registrations)
    //------------------------------------------------------------------------------------------------

    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {
    }

    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
    }

    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {
    }

    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Requests)
    //------------------------------------------------------------------------------------------------

    public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    /**
     * Each "Will" query callback has matching "DidReceive" and "DidFailTo" callbacks keyed by the
     * same identifier or identifier list.
     */
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {
    }

    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {
    }

    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String identifier) {
    }

    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {
    }

    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryPointsForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {
    }

    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> members, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryMembershipForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership member, String identifier) {
    }

    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {
    }

    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {
    }

    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {
    }

    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode) {
    }

    public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {
    }

    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Main Store Observer (Downloads)
    //------------------------------------------------------------------------------------------------

    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long size) {
    }

    /**
     * Download completion callbacks carry only the identifier or name, not the downloaded data.
     */
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long expectedSize) {
    }

    /**
     * receivedSize and expectedSize are passed as long, so file sizes beyond the int range are
     * carried intact.
     */
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedSize) {
    }

    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int errorCode) {
    }

    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) {
    }

    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {
    }

    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # Store File Storage Observer (Received)
    //------------------------------------------------------------------------------------------------

    public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long receivedSize) {
    }

    //------------------------------------------------------------------------------------------------
    // # My Books Storage Observer (Saves)
    //------------------------------------------------------------------------------------------------

    public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String key) {
    }

    /**
     * The failure callback names its third argument key, while the update failure below names it
     * identifier. Both are plain Strings.
     */
    public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String key, int errorCode) {
    }

    //------------------------------------------------------------------------------------------------
    // # My Books Storage Observer (Updates)
    //------------------------------------------------------------------------------------------------

    public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String key) {
    }

    public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String identifier, int errorCode) {
    }

    public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long receivedSize) {
    }

    //------------------------------------------------------------------------------------------------
    // # My Books Storage Observer (Sync, Post)
    //------------------------------------------------------------------------------------------------

    public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item) {
    }

    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int errorCode) {
    }

    public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item) {
    }

    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int errorCode) {
    }

    public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage) {
    }

    //------------------------------------------------------------------------------------------------
    // # Store View protocol Delegate
    //------------------------------------------------------------------------------------------------

    public double storeViewGetExpireTimeForTimeSource(StoreBaseView view, String timeSource) {
        // Returns 0 for every time source, so a view using this base sees an expiry time of zero
        // until a subclass overrides it.
        return 0;
    }

    public double storeViewGetDurationForTimeSource(StoreBaseView view, String timeSource) {
        // Returns 0 for every time source, the same as the expiry time above.
        return 0;
    }

    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView view, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper) {
        // Returns null for every object, so callers must handle a missing view.
        return null;
    }
}
