/*
 * Shows one store widget for a catalog chosen from the view's properties, and keeps that catalog
 * and its related catalogs fresh. Loading runs on a background thread, which looks up the catalog,
 * creates a StoreAgent with this view as its delegate, snapshots catalog versions and starts
 * downloads for stale catalogs. A main-thread block then asks the owner, acting as DataSource, for
 * the widget and attaches it. Catalogs are locked and listed in mUpdatingCatalogs while
 * downloading. The finish and failure callbacks unlock and remove them, and reload the widget once
 * the list is empty. The view's lifecycle, cache and keyboard calls are passed on to the widget.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreAgent;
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
 * Acts as its own StoreAgent delegate, but only the catalog download callbacks and the settings
 * and session getters carry behaviour. Every other callback has an empty body.
 */
public class WidgetObjectView extends StoreObjectView implements
        StoreAgent.Delegate {

    /**
     * True when the "lazy-loading" property is false. The load then happens once in setObject
     * instead of on every activation.
     */
    private boolean mLoadsImmediately;
    /**
     * Copied from the "background-loading" property, default false. When true it forces
     * needsBackgroundLoading to answer true.
     */
    private boolean mBackgroundLoading;
    /**
     * Set from the owner in setOwner. A null owner keeps the old value so that background loads
     * still have storage.
     */
    protected PackageStorage mPackageStorage;
    /**
     * Kept like mPackageStorage when the owner becomes null. Catalog lookup, related catalogs and
     * the agent's default store all come from it.
     */
    protected MainStore mMainStore;
    /**
     * The widget currently attached. It stays null until the first load reaches the main thread,
     * so each forwarding method checks it first.
     */
    protected StoreWidgetView mWidget;
    /**
     * Replaced on every load by a new agent whose delegate is this view. updateCatalog needs it
     * set before any download starts.
     */
    protected StoreAgent mAgent;
    /**
     * The main catalog of the loaded app. It is null until a background load has looked it up,
     * which is why didResume checks it before updating.
     */
    protected StoreCatalog mCatalog;
    /**
     * Catalog name to version, replaced as a whole by saveVersions and compared by
     * isVersionsChanged.
     */
    protected HashMap<String, String> mLastVersions;
    /**
     * Catalogs locked for a download still waiting for its finish or failure callback. It is a
     * synchronized list because updateCatalog adds to it from the background load thread.
     * Iterating it still needs the manual lock taken in didDeactivate.
     */
    protected List<StoreCatalog> mUpdatingCatalogs;

    /**
     * Implemented by the owner view, which builds the widget for a catalog. getDataSource reaches
     * it by casting the owner.
     */
    public interface DataSource {
        public StoreWidgetView widgetViewGetWidgetForCatalog(
                WidgetObjectView view,
                StoreCatalog catalog);
    }

    public WidgetObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Creates the pending-download list that updateCatalog, the callbacks and didDeactivate all
     * share.
     */
    public void initAttributes() {
        super.initAttributes();

        mUpdatingCatalogs = Collections.synchronizedList(new ArrayList<StoreCatalog>());
    }

    /**
     * Reads the loading properties before deciding whether to load. For example, if "lazy-loading"
     * is absent it defaults to true, mLoadsImmediately becomes false, and nothing loads until
     * didActivate.
     */
    public void setObject(PapyrusObject object,
                          PapyrusObjectHelper objectHelper) {

        super.setObject(object, objectHelper);

        // Note the negation: lazy loading on means "do not load immediately".
        mLoadsImmediately =
                ! boolValueForProperty("lazy-loading", true);

        mBackgroundLoading =
                boolValueForProperty("background-loading", false);

        if (mLoadsImmediately) {
            reloadData();
        }
    }

    public void setOwner(UIView owner) {
        super.setOwner(owner);

        // A null owner leaves both references unchanged instead of clearing them.
        mPackageStorage = (null != owner) ? getPackageStorage() : mPackageStorage;
        mMainStore = (null != owner) ? getMainStore() : mMainStore;
    }

    /**
     * The owner must be a StoreBaseView, or the cast throws ClassCastException when a widget is
     * built.
     */
    public DataSource getDataSource() {
        return (StoreBaseView) getOwner();
    }

    /**
     * Picks the catalog source in a fixed priority: the "channel" property, then the "app"
     * property, then neither. Each branch only starts a background load and returns at once.
     */
    public void reloadData() {
        String channelName = valueForProperty("channel", null);
        if (null != channelName) {
            loadWidgetForChannelIdentifier(channelName);
            return;
        }

        String identifier = valueForProperty("app", null);
        if (null != identifier) {
            loadWidgetForAppIdentifier(identifier);
            return;
        }

        // With neither property set, getCatalogForIdentifier is called with a null identifier and
        // decides the catalog itself.
        loadWidgetForAppIdentifier(null);
    }

    public void updateStatus() {
        super.updateStatus();

        if (null != mWidget) {
            mWidget.updateStatus();
        }
    }

    // MARK: - View execution

    protected void didActivate() {
        // The base activation runs before the load, so a lazy view starts its background load on
        // every activation. Each completed load replaces the widget.
        super.didActivate();

        if (! mLoadsImmediately ) {
            reloadData();
        }

        // This reaches only a widget from an earlier load. A widget loaded now gets didAppear in
        // loadWidgetForCatalog instead.
        if (null != mWidget) {
            mWidget.didAppear();
        }
    }

    protected void didDeactivate() {
        super.didDeactivate();

        // Unlocks every catalog still being downloaded, so that a later updateCatalog can lock and
        // download it again. The list is then emptied. The lock is held because iterating a
        // synchronized list is not atomic by itself.
        synchronized (mUpdatingCatalogs) {
            for (StoreCatalog catalog : mUpdatingCatalogs) {
                catalog.unlock();
            }
            mUpdatingCatalogs.clear();
        }

        if (null != mAgent) {
            // Only detaches the delegate set in getStoreAgentForIdentifier. The agent object stays
            // in mAgent until the next load replaces it.
            mAgent.setDelegate(null);
        }
    }

    protected void didResume() {
        super.didResume();

        if (null != mWidget) {
            // Reloads the widget only when a catalog version differs from the snapshot.
            // saveVersions then records the new versions, so the same change triggers only one
            // reload.
            if (isVersionsChanged()) {
                mWidget.reloadData();
                saveVersions();
            }
        }

        // Once a catalog is loaded, catalogs are checked for staleness on every resume, whether or
        // not the widget reloaded.
        if (null != mCatalog) {
            updateCatalogs();
        }
    }

    /**
     * This and the next three methods pass container lifecycle and cache events to the widget.
     * They do nothing before the first widget is attached.
     */
    public void disappearSubviews() {
        if (null != mWidget) {
            mWidget.didDisappear();
        }
    }

    public void suspendSubviews() {
        if (null != mWidget) {
            mWidget.didSuspend();
        }
    }

    public void resumeSubviews() {
        if (null != mWidget) {
            mWidget.didResume();
        }
    }

    public void discardCachesForSubViews() {
        if (null != mWidget) {
            mWidget.discardCaches();
        }
    }

    /**
     * A true property answers at once. Otherwise the base class decides.
     */
    public boolean needsBackgroundLoading() {
        if (mBackgroundLoading) {
            return true;
        }
        else {
            return super.needsBackgroundLoading();
        }
    }

    /**
     * The base class handles the height first, then the widget gets the same value.
     */
    public void applyKeyboardHeight(float height) {
        super.applyKeyboardHeight(height);

        if (null != mWidget) {
            mWidget.applyKeyboardHeight(height);
        }
    }

    /**
     * Mirrors applyKeyboardHeight: base first, then the widget.
     */
    public void resignKeyboardHeight() {
        super.resignKeyboardHeight();

        if (null != mWidget) {
            mWidget.resignKeyboardHeight();
        }
    }

    // MARK: - Loading

    protected void loadWidgetForAppIdentifier(final String identifier) {
        // Catalog lookup and download setup stay off the main thread. Only widget creation is
        // posted back to the main thread.
        BaseKit.performBlockInBackground(new Runnable() {
            public void run() {
                // Derives the main-app catalog id. For example "abc" becomes "abc.MainApp", while
                // a null identifier stays null.
                final String mainAppIdentifier =
                        (null != identifier) ?
                                String.format("%s.MainApp", identifier) : null;

                final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(mainAppIdentifier);
                // The order matters. mAgent must exist before updateCatalogs calls
                // downloadCatalog. mCatalog must be set before saveVersions and updateCatalogs
                // read it.
                mAgent = getStoreAgentForIdentifier(catalog.getAppID());
                mCatalog = catalog;
                saveVersions();
                updateCatalogs();

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        // The view may have been destroyed while the background work ran. In that
                        // case no widget is created.
                        if (! destroyed()) {
                            loadWidgetForCatalog(catalog);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the first package of the channel under the view's sort rule, so "sortkey" and
     * "sortorder" decide which app is shown. An empty channel or a null package loads nothing and
     * leaves any current widget in place.
     */
    protected void loadWidgetForChannelIdentifier(final String identifier) {
        BaseKit.performBlockInBackground(new Runnable() {
            public void run() {

                if (mPackageStorage.getNumberOfPackagesForChannel(identifier) > 0) {
                    final PackageSortRule rule = getSortRuleForChannel(identifier);
                    final PapyrusPackage pkg =
                            mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, identifier, rule);
                    if (null != pkg) {
                        // Same "<package id>.MainApp" derivation and the same order of steps as
                        // loadWidgetForAppIdentifier.
                        final String mainAppIdentifier = String.format("%s.MainApp", pkg.getIdentifier());
                        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(mainAppIdentifier);
                        mAgent = getStoreAgentForIdentifier(catalog.getAppID());
                        mCatalog = catalog;
                        saveVersions();
                        updateCatalogs();

                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                if (! destroyed()) {
                                    loadWidgetForCatalog(catalog);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The data source supplies the widget. The old widget is removed first, so at most one widget
     * is ever attached. The new one gets didAppear as soon as it is added, and it is stored only
     * after that.
     */
    protected void loadWidgetForCatalog(StoreCatalog catalog) {
        // Runs only inside main-thread blocks posted by the two load methods, after mAgent and
        // mCatalog have been set.
        StoreWidgetView widget =
                getDataSource().widgetViewGetWidgetForCatalog(this,
                        catalog);

        if (null != mWidget) {
            mWidget.removeFromSuperview();
        }
        addView(widget);
        widget.didAppear();
        mWidget = widget;
    }

    /**
     * The rule is built only from the view's "sortkey" and "sortorder" properties.
     */
    protected PackageSortRule getSortRuleForChannel(String identifier) {
        final PackageSortRule rule = new PackageSortRule();
        rule.sortType = sortTypeForValue(valueForProperty("sortkey"));
        rule.sortOrder = sortOrderForValue(valueForProperty("sortorder"));
        return rule;
    }

    /**
     * Exact, case-sensitive match. "install" gives INSTALL and "running" gives RUNNING. Anything
     * else, such as "Install" or "date", falls back to TITLE.
     */
    protected PackageSortRule.PackageSortType sortTypeForValue(String value) {
        if (value.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        }
        else if (value.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        }
        else {
            return PackageSortRule.PackageSortType.TITLE;
        }
    }

    /**
     * Also case-sensitive. Any value other than "ascending", "descending" or "random" gives
     * NOORDER.
     */
    protected PackageSortRule.PackageSortOrder sortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        }
        else if (value.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        }
        else if (value.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }
        else {
            return PackageSortRule.PackageSortOrder.NOORDER;
        }
    }

    /**
     * Checks each related catalog first and the main catalog last. Each is downloaded only if
     * updateCatalog finds it stale.
     */
    protected void updateCatalogs() {
        ArrayList<StoreCatalog> catalogs = mMainStore.getRelatedCatalogs(mCatalog);
        for (StoreCatalog catalog : catalogs) {
            updateCatalog(catalog);
        }
        updateCatalog(mCatalog);
    }

    protected void updateCatalog(StoreCatalog catalog) {
        // Milliseconds since the catalog's last recorded update.
        long elapsed =
                new Date().getTime() - catalog.getLastUpdatedDate().getTime();

        // Stale means more than 3,600,000 ms (one hour) and not already locked. For example, 61
        // minutes gives 3,660,000 and downloads, while exactly 60 minutes does not. The lock check
        // prevents a second download of the same catalog.
        if (!catalog.isLocked() && elapsed > 60 * 60 * 1000) {
            String path = getPathToDownloadForCatalog(catalog);
            // The date is stamped before the download starts. A failed download therefore is not
            // retried until another hour has passed.
            catalog.setLastUpdatedDate(new Date());
            catalog.lock();
            // The catalog is listed before downloadCatalog, so a callback that arrives quickly
            // finds it in the list to remove.
            mUpdatingCatalogs.add(catalog);
            mAgent.downloadCatalog(catalog, path);
        }
    }

    /**
     * Builds "<cache dir>/Downloads/<catalog identifier>". The finish callback rebuilds the same
     * path to find the archive, so the two must stay in step.
     */
    protected String getPathToDownloadForCatalog(StoreCatalog catalog) {
        String cacheDirectory = BaseKit.getPathForCacheDirectory();
        String downloadDirectory = NSString.getStringByAppendingPathComponent(cacheDirectory, "Downloads");
        return NSString.getStringByAppendingPathComponent(downloadDirectory, catalog.getIdentifier());
    }

    protected StoreAgent getStoreAgentForIdentifier(String identifier) {
        // The agent works against the main store's default store, identified by the catalog's app
        // ID.
        StoreAgent agent = new StoreAgent(mMainStore.getDefaultStore(), identifier);
        agent.setDelegate(this);
        return agent;
    }

    /**
     * Records one version per catalog name, related catalogs first. The main catalog is written
     * last, so its version wins if a related catalog shares its name.
     */
    protected void saveVersions() {
        mLastVersions = new HashMap<String, String>();
        ArrayList<StoreCatalog> catalogs = mMainStore.getRelatedCatalogs(mCatalog);
        for (StoreCatalog cat : catalogs) {
            mLastVersions.put(cat.getName(), cat.getVersion());
        }
        mLastVersions.put(mCatalog.getName(), mCatalog.getVersion());
    }

    /**
     * Returns true at the first related catalog whose version differs from the snapshot. Otherwise
     * the result depends only on the main catalog.
     */
    protected boolean isVersionsChanged() {
        ArrayList<StoreCatalog> catalogs = mMainStore.getRelatedCatalogs(mCatalog);
        for (StoreCatalog cat : catalogs) {
            if (! NSString.isEqualToString(cat.getVersion(),
                    mLastVersions.get(cat.getName())))
            {
                return true;
            }
        }
        return (! NSString.isEqualToString(mCatalog.getVersion(),
                mLastVersions.get(mCatalog.getName())));
    }

    // MARK: - StoreAgent Delegate

    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog, long expected) {

    }

    /**
     * Start and progress events for files and items are ignored. This view acts only on catalog
     * completion and failure.
     */
    public void storeAgentWillStartDownloadFile(StoreAgent agent, StoreFile file, long expected) {

    }

    public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long expected) {

    }

    /**
     * A failed download unlocks and removes its catalog just as a finished one does. When it was
     * the last pending download, the widget reloads on the main thread with whatever catalog data
     * is present.
     */
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent,
                                                             final StoreCatalog catalog, int error)
    {
        catalog.unlock();
        mUpdatingCatalogs.remove(catalog);

        // Checked after the removal. With three catalogs downloading, only the third callback to
        // end finds the size 0.
        if (0 == mUpdatingCatalogs.size()) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                public void run() {
                    if (! destroyed() && null != mWidget) {
                        mWidget.reloadData();
                    }
                }
            });
        }
    }

    /**
     * File and item failures do not affect catalog tracking.
     */
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile file, int error) {

    }

    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int error) {

    }

    /**
     * Progress amounts are not shown by this view.
     */
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, StoreCatalog catalog, long received) {

    }

    public void storeAgentDidReceivePortionOfFile(StoreAgent agent, StoreFile file, long received) {

    }

    public void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long received) {

    }

    public void storeAgentDidFinishDownloadCatalog(StoreAgent agent,
                                                   final StoreCatalog catalog)
    {
        // Unpacking runs in a queued operation instead of on the agent's callback. Unlocking and
        // the reload check then run on the main thread.
        addOperation(new Runnable() {
            public void run() {
                final String path = getPathToDownloadForCatalog(catalog);
                // Applies the downloaded archive to the catalog. The archive file is then deleted,
                // so the next download path starts empty.
                catalog.updateWithZippedFile(path);

                BKFileManager.removeItemAtPath(path);

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        catalog.unlock();
                        mUpdatingCatalogs.remove(catalog);

                        // The widget reloads once, after the last of the pending catalogs has
                        // finished or failed, not after each one.
                        if (0 == mUpdatingCatalogs.size()) {
                            if (! destroyed() && null != mWidget) {
                                mWidget.reloadData();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Finished file and item downloads are not used here.
     */
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, StoreFile file, String path) {

    }

    public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item) {

    }

    /**
     * The agent gets this view's app settings.
     */
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        return getAppSettings();
    }

    /**
     * Always null, so this view's agent gets no cloud session.
     */
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        return null;
    }

    /**
     * Adult, points and membership inquiries are never started by this view, so these callbacks
     * have nothing to do.
     */
    public void storeAgentDidInquireAdult(StoreAgent agent, boolean adult) {

    }

    public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, int error) {

    }

    public void storeAgentDidInquirePoints(StoreAgent agent, ArrayList<PointsInvoice> invoices) {

    }

    public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, int error) {

    }

    public void storeAgentDidConsumePoints(StoreAgent agent, StorePoints points, PointsInvoice invoice) {

    }

    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, StorePoints points, long amount, int error) {

    }

    public void storeAgentDidInquirePointsForIdentifier(StoreAgent agent, String identifier, PointsInvoice invoice) {

    }

    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidInquireMemberships(StoreAgent agent, ArrayList<MembershipInvoice> invoices) {

    }

    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, int error) {

    }

    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, String identifier, MembershipInvoice invoice) {

    }

    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    /**
     * Purchase, restore and product-update results are ignored. This view only downloads catalogs.
     */
    public void storeAgentDidPurchaseProductList(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {

    }

    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, int error) {

    }

    public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {

    }

    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints points, int error) {

    }

    public void storeAgentDidUpdateProductsForPayment(StoreAgent agent, HashMap<String, StoreProduct> products) {

    }

    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent, HashMap<String, StoreProduct> products, int error) {

    }

    public void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent agent, ArrayList<ProductInvoice> invoices) {

    }

    public void storeAgentDidRestoreProducts(StoreAgent agent, ArrayList<ProductInvoice> invoices) {

    }

    public void storeAgentDidFailToRestoreProductsWithError(StoreAgent agent, int error) {

    }

    /**
     * Coupon and token exchange outcomes are not acted on.
     */
    public void storeAgentDidRegisterCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) {

    }

    public void storeAgentDidExchangeCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) {

    }

    public void storeAgentDidExchangeToken(StoreAgent agent, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, int error) {

    }

    /**
     * The server date is not used. Staleness is measured against the device clock in
     * updateCatalog.
     */
    public void storeAgentDidReceiveCurrentDate(StoreAgent agent, Date date) {

    }

    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, int error) {

    }

    /**
     * App, image, event and item lookups have no effect on the widget.
     */
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent agent, StoreApp app, String identifier) {

    }

    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent agent, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {

    }

    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, String identifier) {

    }

    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier) {

    }

    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidReceiveEventForIdentifier(StoreAgent agent, StoreEvent event, String identifier) {

    }

    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event, StoreToken token) {

    }

    public void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, StoreEvent event, int error) {

    }

    public void storeAgentDidSubmitDataToURL(StoreAgent agent, HashMap<String, Object> data, Uri address, HashMap<String, Object> resultData) {

    }

    public void storeAgentDidFailToSubmitDataToURL(StoreAgent agent, HashMap<String, Object> data, Uri address, int error) {

    }

    public void storeAgentDidReceiveItemForIdentifier(StoreAgent agent, StoreItem item, String identifier) {

    }

    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent agent, ArrayList<StoreItem> items, ArrayList<String> identifiers) {

    }

    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent agent, ArrayList<StoreItem> items, String identifier) {

    }

    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    /**
     * Membership, banner, collection, image, pane and showcase updates arrive without any handling
     * here. Only a whole catalog download triggers a widget reload.
     */
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent agent, StoreMembership membership, String identifier) {

    }

    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent agent, ArrayList<StoreMembership> membership, ArrayList<String> identifiers) {

    }

    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    public void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String name) {

    }

    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {

    }

    public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog, String name) {

    }

    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {

    }

    public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String name) {

    }

    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {

    }

    public void storeAgentDidUpdatePanesOfName(StoreAgent agent, StoreCatalog catalog, String name) {

    }

    public void storeAgentDidFailToUpdatePanesOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {

    }

    public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String name) {

    }

    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {

    }

    /**
     * Product, series, ad and notification results are not consumed by this view.
     */
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent agent, StoreProduct product, String identifier) {

    }

    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent agent, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {

    }

    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent agent, StoreSeries series, String identifier) {

    }

    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent agent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    public void storeAgentDidReceiveAdForIdentifier(StoreAgent agent, StoreAd ad, String identifier) {

    }

    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidReceiveRewardForAd(StoreAgent agent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, StoreAd ad, int error) {

    }

    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, StoreNotification notification, String identifier) {

    }

    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    /**
     * Points lookups and device-token registration results are ignored, which completes the empty
     * delegate methods.
     */
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent agent, ArrayList<StorePoints> points, ArrayList<String> identifiers) {

    }

    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) {

    }

    public void storeAgentDidReceivePointsForIdentifier(StoreAgent agent, StorePoints points, String identifier) {

    }

    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) {

    }

    public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String deviceToken) {

    }

    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, String deviceToken, int error) {

    }

    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String deviceToken) {

    }

    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, String deviceToken, int error) {

    }
}
