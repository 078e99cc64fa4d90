/*
 * Acts as the resource loader for one store catalog by wrapping that catalog's own loader,
 * dropping a leading "~/" from names before it passes path, URL and image lookups on to the
 * wrapped loader. Localized strings are looked up first in the store catalog, or in another
 * catalog named after an "@" in the key, and only then in the wrapped loader. The class is also
 * the delegate of its own StoreAgent. Its image, icon and cover download methods start a fetch
 * through that agent and block the caller on one shared lock and condition until the matching
 * agent callback marks the result finished. Three maps keyed by path or identifier hold the
 * downloads in flight, so callers asking for the same key at once share one download and one
 * outcome. The constructor acquires a main store and a settings object, and release() hands both
 * back.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jalsavo.papyrus.PapyrusImageRegistry;
import net.jalsavo.papyrus.PapyrusImageSpec;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Size;

@SuppressWarnings("unused")
public class StoreResourceLoader extends PapyrusResourceLoader implements StoreAgent.Delegate {
    /**
     * Outcome of one download in flight, shared by every thread waiting on the same key. finish
     * turns true once the agent reports back, and error then holds 0 on success or the agent's
     * code on failure. In the code shown, both fields are only read and written while
     * mDownloadLock is held.
     */
    private static class DownloadResult {
        boolean finish;
        int error;
    }

    protected StoreCatalog mCatalog;
    /**
     * Taken from the catalog's own catalog; nearly every lookup here is forwarded to it, after any
     * "~/" prefix on the name has been removed.
     */
    protected PapyrusResourceLoader mResourceLoader;
    /**
     * Obtained by app identifier and storage path in the constructor, and handed back in
     * release(); it is also used to find other catalogs named in localized-string keys.
     */
    protected MainStore mMainStore;
    /**
     * Acquired in the same way as mMainStore and released with it; it is also the settings object
     * given to the agent on request.
     */
    protected AppSettings mAppSettings;
    /**
     * Agent for the catalog's default store. Its callbacks land in the delegate methods below, and
     * those callbacks are what wake the blocked download methods.
     */
    protected StoreAgent mAgent;
    /**
     * Image downloads in flight, keyed by path with "~/" already removed. An entry exists from the
     * first request until the agent's success or failure callback removes it.
     */
    protected HashMap<String, DownloadResult> mResultForImages;
    /**
     * App-icon downloads in flight, keyed by app identifier, with the same lifetime as the entries
     * in mResultForImages.
     */
    protected HashMap<String, DownloadResult> mResultForIcons;
    /**
     * Cover-image downloads in flight, keyed by identifier. This map is kept apart from the icon
     * map, so the same identifier can have an icon download and a cover download pending at once.
     */
    protected HashMap<String, DownloadResult> mResultForCovers;
    /**
     * Guards all three maps and every DownloadResult. One lock covers images, icons and covers
     * together.
     */
    protected ReentrantLock mDownloadLock;
    /**
     * The single condition shared by every kind of download. Each callback calls signalAll, so
     * every waiter wakes and rechecks its own result.
     */
    protected Condition mCondition;

    public StoreResourceLoader(StoreCatalog catalog) {
        mCatalog = catalog;
        // All delegated lookups go through this loader, so it has to be in place before any other
        // method is called.
        mResourceLoader = mCatalog.getCatalog().getResourceLoader();
        mMainStore = MainStore.getMainStoreForIdentifier(mCatalog.getAppID(), catalog.getStoragePath());
        mAppSettings = AppSettings.getMainSettingsForIdentifier(mCatalog.getAppID(), catalog.getStoragePath());
        mAgent = new StoreAgent(mCatalog.getDefaultStore(), mCatalog.getAppID());
        // Registers this loader to receive the agent's callbacks, the only place where a pending
        // DownloadResult is ever marked finished.
        mAgent.setDelegate(this);
        mResultForImages = new HashMap<>();
        mResultForIcons = new HashMap<>();
        mResultForCovers = new HashMap<>();
        mDownloadLock = new ReentrantLock();
        mCondition = mDownloadLock.newCondition();
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    @Override
    public void discardCaches() {
        // Only the wrapped loader's caches are discarded. Downloads in flight and their maps are
        // left as they are.
        mResourceLoader.discardCaches();
    }

    @Override
    public String getResourcePathWithName(String name) {
        // Names that begin with "~/" lose those two characters, so "~/img/a.png" is forwarded as
        // "img/a.png". Names without the prefix pass through unchanged.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getResourcePathWithName(name);
    }

    @Override
    public String getResourcePathWithName(String name, String subPath) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getResourcePathWithName(name, subPath);
    }

    @Override
    public String getDataPathWithName(String name) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getDataPathWithName(name);
    }

    @Override
    public String getDataPathWithName(String name, String subPath) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getDataPathWithName(name, subPath);
    }

    @Override
    public Uri getResourceURLWithName(String name) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getResourceURLWithName(name);
    }

    @Override
    public Uri getResourceURLWithName(String name, String subPath) {
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getResourceURLWithName(name, subPath);
    }

    @Override
    public String getStringWithContentsOfFile(String path) {
        return mResourceLoader.getStringWithContentsOfFile(path);
    }

    @Override
    public byte[] getDataWithContentsOfFile(String path) {
        return mResourceLoader.getDataWithContentsOfFile(path);
    }

    @Override
    public String getLocalizedStringForKey(String key, String language) {
        // A key of the form "key@identifier" names the catalog to search. For "title@book7", the
        // catalog "book7" from the main store is asked for "title". Any parts after the second "@"
        // are not used.
        ArrayList<String> components = NSString.getComponentsSeparatedByString(key, "@");
        String value;
        if (components.size() > 1) {
            String identifier = components.get(1);
            StoreCatalog catalog = mMainStore.getCatalogForIdentifier(identifier);
            value = catalog.getLocalizedStringForKey(components.get(0), language);
            if (value != null) {
                return value;
            }
        } else {
            // A key with no "@" is looked up only in this loader's own catalog.
            value = mCatalog.getLocalizedStringForKey(key, language);
            if (value != null) {
                return value;
            }
        }
        // When the catalog yields null, the wrapped loader receives the whole original key. For
        // "title@book7" it is asked for "title@book7", not "title".
        return mResourceLoader.getLocalizedStringForKey(key, language);
    }

    @Override
    public UIImage loadImageNamed(String path, boolean landscaped, boolean highResolution) {
        if (path.startsWith("~/")) {
            path = path.substring(2);
        }
        return mResourceLoader.loadImageNamed(path, landscaped, highResolution);
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String path, boolean landscaped, boolean highResolution) {
        if (path.startsWith("~/")) {
            path = path.substring(2);
        }
        return mResourceLoader.selectImageNamed(path, landscaped, highResolution);
    }

    @Override
    public Size getSizeForImageNamed(String path, boolean landscaped, boolean highResolution) {
        if (path.startsWith("~/")) {
            path = path.substring(2);
        }
        return mResourceLoader.getSizeForImageNamed(path, landscaped, highResolution);
    }

    @Override
    public void writeImageForName(String path, UIImage image) {
        if (path.startsWith("~/")) {
            path = path.substring(2);
        }
        mResourceLoader.writeImageForName(path, image);
    }

    @Override
    public boolean downloadImageNamed(String path, boolean landscaped, boolean highResolution) {
        if (path.startsWith("~/")) {
            path = path.substring(2);
        }
        // The lock is held across the lookup, the insert and the agent call, so two threads asking
        // for one path cannot both start a download. ReentrantLock is reentrant, so a callback
        // delivered on this same thread inside downloadImageForName can still take the lock and
        // set finish before the loop below is reached.
        mDownloadLock.lock();
        DownloadResult result = mResultForImages.get(path);
        if (result == null) {
            result = new DownloadResult();
            mResultForImages.put(path, result);
            mAgent.downloadImageForName(path, landscaped, highResolution, mCatalog);
        }
        // await gives up the lock while waiting, which lets the callback thread take it. The loop
        // rechecks finish because signalAll also wakes threads waiting on other keys. An interrupt
        // does not end the wait; the loop continues until finish is set.
        while (!result.finish) {
            try {
                mCondition.await();
            } catch (InterruptedException ex) {
                // nothing to do
            }
        }
        mDownloadLock.unlock();
        // result was captured before the callback removed its map entry, so it still holds the
        // outcome after removal.
        return result.error == 0;
    }

    @Override
    public boolean downloadAppIconForIdentifier(String identifier) {
        mDownloadLock.lock();
        DownloadResult result = mResultForIcons.get(identifier);
        if (result == null) {
            result = new DownloadResult();
            mResultForIcons.put(identifier, result);
            mAgent.downloadAppIconForIdentifier(identifier, mCatalog);
        }
        while (!result.finish) {
            try {
                mCondition.await();
            } catch (InterruptedException ex) {
                // nothing to do
            }
        }
        mDownloadLock.unlock();
        return result.error == 0;
    }

    @Override
    public boolean downloadCoverImageForIdentifier(String identifier) {
        mDownloadLock.lock();
        DownloadResult result = mResultForCovers.get(identifier);
        if (result == null) {
            result = new DownloadResult();
            mResultForCovers.put(identifier, result);
            mAgent.downloadCoverImageForIdentifier(identifier, mCatalog);
        }
        while (!result.finish) {
            try {
                mCondition.await();
            } catch (InterruptedException ex) {
                // nothing to do
            }
        }
        mDownloadLock.unlock();
        return result.error == 0;
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mResourceLoader.getImageRegistry();
    }

    @Override
    public String getUniqueKey() {
        return mCatalog.getIdentifier();
    }

    @Override
    public void storeAgentDidInquireAdult(StoreAgent agent, boolean adult) {
        // nothing to do
    }

    @Override
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, int error) {
        // nothing to do
    }

    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String path, int error) {
        mDownloadLock.lock();
        DownloadResult result = mResultForImages.get(path);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        // Removing the entry means a later request for the same path starts a fresh download
        // instead of reusing this failure. The threads that already hold the result still see the
        // outcome.
        mResultForImages.remove(path);
        // Called while the lock is held. The waiters wake but only run once this callback has
        // unlocked.
        mCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String path) {
        mDownloadLock.lock();
        DownloadResult result = mResultForImages.get(path);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }
        mResultForImages.remove(path);
        mCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier) {
        mDownloadLock.lock();
        DownloadResult result = mResultForIcons.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }
        mResultForIcons.remove(identifier);
        mCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        mDownloadLock.lock();
        DownloadResult result = mResultForIcons.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForIcons.remove(identifier);
        mCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, String identifier) {
        mDownloadLock.lock();
        DownloadResult result = mResultForCovers.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }
        mResultForCovers.remove(identifier);
        mCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        mDownloadLock.lock();
        DownloadResult result = mResultForCovers.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForCovers.remove(identifier);
        mCondition.signalAll();
        mDownloadLock.unlock();
    }

    public void release() {
        // Hands back the main store and settings acquired in the constructor. The wrapped loader,
        // the agent and any pending downloads are not touched.
        MainStore.releaseMainStore(mMainStore);
        AppSettings.releaseMainSettings(mAppSettings);
    }

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        return null;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        return mAppSettings;
    }

    /*
     * StoreAgent.Delegate (Unavailable)
     */

    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog, long bytes) {
        // unimplemented
    }

    /**
     * Catalog, item, purchase, points and other store events are accepted to satisfy
     * StoreAgent.Delegate and are dropped without any change to state.
     */
    @Override
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, StoreCatalog catalog, long bytes) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, StoreCatalog catalog, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long bytes) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long bytes) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent agent, StoreItem item, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent agent, ArrayList<StoreItem> items, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent agent, ArrayList<StoreItem> items, ArrayList<String> identifiers) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event, StoreToken token) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, StoreEvent event, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent agent, StoreEvent event, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent agent, StoreApp app, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent agent, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent agent, StoreMembership membership, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent agent, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent agent, StoreProduct product, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent agent, HashMap<String, StoreProduct> products) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent, HashMap<String, StoreProduct> products, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent agent, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints points, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidRestoreProducts(StoreAgent agent, ArrayList<ProductInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToRestoreProductsWithError(StoreAgent agent, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent agent, ArrayList<ProductInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidRegisterCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent agent, StoreSeries series, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent agent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveCurrentDate(StoreAgent agent, Date date) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, StoreNotification notification, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String deviceToken) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, String deviceToken, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String deviceToken) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, String deviceToken, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent agent, String identifier, PointsInvoice invoice) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent agent, StorePoints points, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidInquirePoints(StoreAgent agent, ArrayList<PointsInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent agent, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidConsumePoints(StoreAgent agent, StorePoints points, PointsInvoice invoice) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, StorePoints points, long amount, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidInquireMemberships(StoreAgent agent, ArrayList<MembershipInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, String identifier, MembershipInvoice invoice) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent agent, StoreAd ad, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceiveRewardForAd(StoreAgent agent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, StoreAd ad, int error) {
        // unimplemented
    }

    /**
     * File download progress and results are ignored too; only the image, icon and cover callbacks
     * above affect waiting threads.
     */
    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent agent, StoreFile file, long bytes) {
        // unimplemented
    }

    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent agent, StoreFile file, long bytes) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, StoreFile file, String path) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile file, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidUpdatePanesOfName(StoreAgent agent, StoreCatalog catalog, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToUpdatePanesOfNameWithError(StoreAgent agent, StoreCatalog catalog, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent, StoreCatalog catalog, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent, StoreCatalog catalog, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String identifier) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent, StoreCatalog catalog, String identifier, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidSubmitDataToURL(StoreAgent agent, HashMap<String, Object> data, Uri url, HashMap<String, Object> dict) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent agent, HashMap<String, Object> data, Uri url, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidExchangeToken(StoreAgent agent, StoreToken token, ArrayList<PaymentInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, int error) {
        // unimplemented
    }

    @Override
    public void storeAgentDidExchangeCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // unimplemented
    }

    @Override
    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) {
        // unimplemented
    }
}
