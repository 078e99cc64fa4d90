package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Store page view that binds buttons, labels and child object views to products, items, files,
 * memberships, points, catalogs, media URLs and time sources, and refreshes them from the main
 * store.
 */
public class StoreBaseView extends BKView
                           implements  PapyrusSbmlView.Delegate,
                                       PanesObjectView.DataSource,
                                       PanesObjectView.Delegate,
                                       BannerObjectView.DataSource,
                                       BannerObjectView.Delegate,
                                       ShowcaseObjectView.DataSource,
                                       ShowcaseObjectView.Delegate,
                                       CardObjectView.DataSource,
                                       CardObjectView.Delegate,
                                       CellObjectView.DataSource,
                                       CellObjectView.Delegate,
                                       WidgetObjectView.DataSource,
                                       StoreBaseViewExport
{
    protected Delegate mDelegate;

    protected UIView mDefaultCoverView;

    /**
     * Outer key is the object identifier, inner key is a role name such as "purchaseButton", and
     * the list holds every view bound to that role.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict; // productIdentifiers
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict; // itemIdentifiers
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict; // fileIdentifiers
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict; // membershipIdentifiers
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict; // pointsIdentifiers
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict; // catalogIdentifiers
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict; // mediaURLs
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict; // timeSources

    /**
     * Maps an info type to the labels that display it; these do not depend on any store object.
     */
    protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict; // infoTypes

    protected ArrayList<PapyrusLabel> mDateLabels;
    /**
     * Per-label dates kept beside mDateLabels; resetSubviews clears both together.
     */
    protected HashMap<PapyrusLabel, Date> mDatesDict;

    protected ArrayList<PapyrusButton> mActionButtons;

    private ArrayList<StoreObjectView> mStoreViews;
    private boolean mSuspended;

    /**
     * Binding data held back while suspended, keyed by identifier and cleared by resetSubviews.
     */
    protected HashMap<String, HashMap<String, Object>> mDeferredBindingData;

    protected boolean mNeedsInquiringPoints;

    private DisplayUnit mDisplayUnit;
    private StoreCatalog mCatalog;

    /**
     * Refreshes every registered button, label and view from the current main store state, grouped
     * by identifier and then by role key. A role key with no registered views yields an empty
     * list, so its loop does nothing.
     */
    public void updateStatus()
    {
        // Downloading views are reset before the per-identifier passes and refreshed only after
        // action buttons, so every per-object update runs between the two calls.
        resetDownloadingViews();

        for (String identifier : mProductsDict.keySet()) {
            HashMap<String, ArrayList<Object>> productDict = NSDictionary.getDictionaryForKey(mProductsDict, identifier);
            StoreProduct product = getMainStore().getProductForIdentifier(identifier);

            ArrayList<PapyrusObjectView> expiredViews = NSDictionary.getSafeArrayForKey(productDict, "expiredView");
            for (PapyrusObjectView expiredView : expiredViews) {
                updateExpiredViewForProduct(expiredView, product);
            }

            ArrayList<PapyrusButton> purchaseButtons = NSDictionary.getSafeArrayForKey(productDict, "purchaseButton");
            for (PapyrusButton purchaseButton : purchaseButtons) {
                updatePurchaseButtonForProduct(purchaseButton, product);
            }

            ArrayList<PapyrusButton> previewButtons = NSDictionary.getSafeArrayForKey(productDict, "previewButton");
            for (PapyrusButton previewButton : previewButtons) {
                updatePreviewButtonForProduct(previewButton, product);
            }

            ArrayList<PapyrusLabel> priceLabels = NSDictionary.getSafeArrayForKey(productDict, "priceLabel");
            for (PapyrusLabel priceLabel : priceLabels) {
                updatePriceLabelForProduct(priceLabel, product);
            }

            ArrayList<PapyrusLabel> purchaseDateLabels = NSDictionary.getSafeArrayForKey(productDict, "purchaseDateLabel");
            for (PapyrusLabel purchaseDateLabel : purchaseDateLabels) {
                updatePurchaseDateLabelForProduct(purchaseDateLabel, product);
            }

            ArrayList<PapyrusLabel> expiredDateLabels = NSDictionary.getSafeArrayForKey(productDict, "expiredDateLabel");
            for (PapyrusLabel expiredDateLabel : expiredDateLabels) {
                updateExpiredDateLabelForProduct(expiredDateLabel, product);
            }

            ArrayList<PapyrusLabel> expiryLabels = NSDictionary.getSafeArrayForKey(productDict, "expiryLabel");
            for (PapyrusLabel expiryLabel : expiryLabels) {
                updateExpiryLabelForProduct(expiryLabel, product);
            }

            ArrayList<PapyrusLabel> pointsLabels = NSDictionary.getSafeArrayForKey(productDict, "pointsLabel");
            for (PapyrusLabel pointsLabel : pointsLabels) {
                // The check runs per label, so while the store is inquiring points no product
                // points label is touched in this pass and each keeps its current text.
                if (!getMainStore().isInquiringPoints()) {
                    updatePointsLabelForProduct(pointsLabel, product);
                }
            }
        }

        for (String identifier : mItemsDict.keySet()) {
            HashMap<String, ArrayList<Object>> itemDict = NSDictionary.getDictionaryForKey(mItemsDict, identifier);
            StoreItem item = getMainStore().getItemForIdentifier(identifier);

            // Item views registered under "expiredView" are refreshed as reading-done views, not
            // as expiry views as they are for products.
            ArrayList<PapyrusObjectView> expiredViews = NSDictionary.getSafeArrayForKey(itemDict, "expiredView");
            for (PapyrusObjectView expiredView : expiredViews) {
                updateReadingDoneViewForItem(expiredView, item);
            }

            ArrayList<PapyrusButton> openButtons = NSDictionary.getSafeArrayForKey(itemDict, "openButton");
            for (PapyrusButton openButton : openButtons) {
                updateOpenButtonForItem(openButton, item);
            }

            ArrayList<PapyrusButton> updateButtons = NSDictionary.getSafeArrayForKey(itemDict, "updateButton");
            for (PapyrusButton updateButton : updateButtons) {
                updateUpdateButtonForItem(updateButton, item);
            }

            ArrayList<PapyrusButton> downloadButtons = NSDictionary.getSafeArrayForKey(itemDict, "downloadButton");
            for (PapyrusButton downloadButton : downloadButtons) {
                updateDownloadButtonForItem(downloadButton, item);
            }

            ArrayList<PapyrusButton> readingProgressButtons = NSDictionary.getSafeArrayForKey(itemDict, "readingProgressButton");
            for (PapyrusButton readingProgressButton : readingProgressButtons) {
                updateReadingProgressButtonForItem(readingProgressButton, item);
            }

            ArrayList<PapyrusButton> readingDoneButtons = NSDictionary.getSafeArrayForKey(itemDict, "readingDoneButton");
            for (PapyrusButton readingDoneButton : readingDoneButtons) {
                updateReadingDoneButtonForItem(readingDoneButton, item);
            }

            ArrayList<PapyrusButton> wishlistButtons = NSDictionary.getSafeArrayForKey(itemDict, "wishlistButton");
            for (PapyrusButton wishlistButton : wishlistButtons) {
                updateWishlistButtonForItem(wishlistButton, item);
            }

            ArrayList<PapyrusLabel> downloadLabels = NSDictionary.getSafeArrayForKey(itemDict, "downloadLabel");
            for (PapyrusLabel downloadLabel : downloadLabels) {
                updateDownloadLabelForItem(downloadLabel, item);
            }

            ArrayList<PapyrusLabel> readingProgressLabels = NSDictionary.getSafeArrayForKey(itemDict, "readingProgressLabel");
            for (PapyrusLabel readingProgressLabel : readingProgressLabels) {
                updateReadingProgressLabelForItem(readingProgressLabel, item);
            }
        }

        // File keys have the form "<first>:<second>"
        for (String identifier : mFilesDict.keySet()) {
            // Keys are expected to split into two parts; the part after the colon is passed as the
            // filename and the part before it as the second argument, so the order is reversed
            // from the key.
            HashMap<String, ArrayList<Object>> fileDict = NSDictionary.getSafeDictionaryForKey(mFilesDict, identifier);
            ArrayList<String> components = NSString.getComponentsSeparatedByString(identifier, ":");
            StoreFile file = getFileStorage().getFileForFilename(components.get(1), components.get(0), mCatalog);

            ArrayList<PapyrusButton> downloadButtons = NSDictionary.getSafeArrayForKey(fileDict, "downloadButton");
            for (PapyrusButton downloadButton : downloadButtons) {
                updateDownloadButtonForFile(downloadButton, file);
            }

            ArrayList<PapyrusLabel> downloadLabels = NSDictionary.getSafeArrayForKey(fileDict, "downloadLabel");
            for (PapyrusLabel downloadLabel : downloadLabels) {
                updateDownloadLabelForFile(downloadLabel, file);
            }
        }

        for (String identifier : mMembershipsDict.keySet()) {
            HashMap<String, ArrayList<Object>> membershipDict = NSDictionary.getSafeDictionaryForKey(mMembershipsDict, identifier);
            StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);

            ArrayList<PapyrusObjectView> expiredViews = NSDictionary.getSafeArrayForKey(membershipDict, "expiredView");
            for (PapyrusObjectView expiredView : expiredViews) {
                // Every membership role below is skipped while memberships are being inquired, so
                // those views keep their current state until a pass runs with the inquiry
                // finished.
                if (!getMainStore().isInquiringMemberships()) {
                    updateExpiredViewForMembership(expiredView, membership);
                }
            }

            ArrayList<PapyrusButton> subscribeButtons = NSDictionary.getSafeArrayForKey(membershipDict, "subscribeButton");
            for (PapyrusButton subscribeButton : subscribeButtons) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateSubscribeButtonForMembership(subscribeButton, membership);
                }
            }

            ArrayList<PapyrusLabel> subscribeDateLabels = NSDictionary.getSafeArrayForKey(membershipDict, "subscribeDateLabel");
            for (PapyrusLabel subscribeDateLabel : subscribeDateLabels) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateSubscribeDateLabelForMembership(subscribeDateLabel, membership);
                }
            }

            ArrayList<PapyrusLabel> expiredDateLabels = NSDictionary.getSafeArrayForKey(membershipDict, "expiredDateLabel");
            for (PapyrusLabel expiredDateLabel : expiredDateLabels) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateExpiredDateLabelForMembership(expiredDateLabel, membership);
                }
            }

            ArrayList<PapyrusLabel> membershipNumberLabels = NSDictionary.getSafeArrayForKey(membershipDict, "membershipNumberLabel");
            for (PapyrusLabel membershipNumberLabel : membershipNumberLabels) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateMembershipNumberLabelForMembership(membershipNumberLabel, membership);
                }
            }

            ArrayList<PapyrusLabel> expiryLabels = NSDictionary.getSafeArrayForKey(membershipDict, "expiryLabel");
            for (PapyrusLabel expiryLabel : expiryLabels) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateExpiryLabelForMembership(expiryLabel, membership);
                }
            }
        }

        for (String identifier : mPointsDict.keySet()) {
            HashMap<String, ArrayList<Object>> pointsDict = NSDictionary.getDictionaryForKey(mPointsDict, identifier);
            StorePoints points = getMainStore().getPointsForIdentifier(identifier);

            ArrayList<PapyrusButton> pointsButtons = NSDictionary.getSafeArrayForKey(pointsDict, "pointsButton");
            for (PapyrusButton pointsButton : pointsButtons) {
                updatePointsButtonForPoints(pointsButton, points);
            }

            ArrayList<PapyrusLabel> pointsLabels = NSDictionary.getSafeArrayForKey(pointsDict, "pointsLabel");
            for (PapyrusLabel pointsLabel : pointsLabels) {
                updatePointsLabelForPoints(pointsLabel, points);
            }

            ArrayList<PapyrusLabel> refillLabels = NSDictionary.getSafeArrayForKey(pointsDict, "refillLabel");
            for (PapyrusLabel refillLabel : refillLabels) {
                updateRefillLabelForPoints(refillLabel, points);
            }
        }

        for (String identifier : mCatalogsDict.keySet()) {
            HashMap<String, ArrayList<Object>> catalogDict = NSDictionary.getDictionaryForKey(mCatalogsDict, identifier);
            StoreCatalog catalog = getMainStore().getCatalogForIdentifier(identifier);

            ArrayList<PapyrusObjectView> noticeMarks = NSDictionary.getSafeArrayForKey(catalogDict, "noticeMark");
            for (PapyrusObjectView noticeMark : noticeMarks) {
                updateNoticeMarkForCatalog(noticeMark, catalog);
            }
        }

        for (String type : mInfosDict.keySet()) {
            ArrayList<PapyrusLabel> infoLabels = NSDictionary.getSafeArrayForKey(mInfosDict, type);
            for (PapyrusLabel infoLabel : infoLabels) {
                updateInfoLabelForType(infoLabel, type);
            }
        }

        // Runs after all identifier-bound views so action buttons see the same store state as the
        // rest of this pass.
        updateActionButtons();
        updateDownloadingViews();
    }

    /**
     * Forwards to each child store view; this view's own registrations are not touched.
     */
    public void reloadMyBooksView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadMyBooksView();
        }
    }

    public void reloadReadingsView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadReadingsView();
        }
    }

    public void reloadPurchasesView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadPurchasesView();
        }
    }

    public void reloadPackagesView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadPackagesView();
        }
    }

    public void reloadWorksView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadWorksView();
        }
    }

    /**
     * Forwards the package to each child store view.
     */
    public void updatePackagesViewForPackage(PapyrusPackage pkg)
    {
        for (StoreObjectView view : mStoreViews) {
            view.updatePackagesViewForPackage(pkg);
        }
    }

    /**
     * Refreshes only expiry and refill labels, then forwards to child store views. Unlike
     * updateStatus, membership expiry labels are updated here even while memberships are being
     * inquired.
     */
    public void updateExpiryLabels()
    {
        for (String identifier : mProductsDict.keySet()) {
            HashMap<String, ArrayList<Object>> productDict = NSDictionary.getSafeDictionaryForKey(mProductsDict, identifier);
            StoreProduct product = getMainStore().getProductForIdentifier(identifier);
            ArrayList<PapyrusLabel> array = NSDictionary.getSafeArrayForKey(productDict, "expiryLabel");
            for (PapyrusLabel label : array) {
                updateExpiryLabelForProduct(label, product);
            }
        }

        for (String identifier : mMembershipsDict.keySet()) {
            HashMap<String, ArrayList<Object>> membershipDict = NSDictionary.getSafeDictionaryForKey(mMembershipsDict, identifier);
            StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
            ArrayList<PapyrusLabel> array = NSDictionary.getSafeArrayForKey(membershipDict, "expiryLabel");
            for (PapyrusLabel label : array) {
                updateExpiryLabelForMembership(label, membership);
            }
        }

        for (String identifier : mPointsDict.keySet()) {
            HashMap<String, ArrayList<Object>> pointsDict = NSDictionary.getDictionaryForKey(mPointsDict, identifier);
            StorePoints points = getMainStore().getPointsForIdentifier(identifier);
            ArrayList<PapyrusLabel> array = NSDictionary.getSafeArrayForKey(pointsDict, "refillLabel");
            for (PapyrusLabel label : array) {
                updateRefillLabelForPoints(label, points);
            }
        }

        for (StoreObjectView view : mStoreViews) {
            view.updateExpiryLabels();
        }
    }

    public void updateDateLabels()
    {
        // One timestamp is shared by every date label in this view, so all of them show the same
        // instant. Child views take their own timestamps.
        Date curDate = new Date();
        for (PapyrusLabel label : mDateLabels) {
            updateDateLabel(label, curDate);
        }

        for (StoreObjectView view : mStoreViews) {
            view.updateDateLabels();
        }
    }

    /**
     * Only "display-unit" is acted on; every other property is ignored. That key needs mCatalog to
     * be set.
     */
    public void setProperties(HashMap<String, Object> properties)
    {
        for (String name : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, name);
            if (name.equals("display-unit")) {
                mDisplayUnit = mCatalog.getDisplayUnitForIdentifier(value);
            }
        }
    }

    public void updateMediaViews()
    {
        for (String url : mURLsDict.keySet()) {
            HashMap<String, ArrayList<Object>> urlDict = NSDictionary.getDictionaryForKey(mURLsDict, url);
            // Each URL key is parsed once and the same Uri is passed to all of its buttons and
            // labels.
            Uri uri = Uri.parse(url);

            ArrayList<PapyrusButton> mediaButtons = NSDictionary.getSafeArrayForKey(urlDict, "mediaButton");
            for (PapyrusButton mediaButton : mediaButtons) {
                updateMediaButtonForURL(mediaButton, uri);
            }

            ArrayList<PapyrusLabel> mediaLabels = NSDictionary.getSafeArrayForKey(urlDict, "mediaLabel");
            for (PapyrusLabel mediaLabel : mediaLabels) {
                updateMediaLabelForURL(mediaLabel, uri);
            }
        }

        for (StoreObjectView view : mStoreViews) {
            view.updateMediaViews();
        }
    }

    public void updateTimeViews()
    {
        for (String timeSource : mTimesDict.keySet()) {
            HashMap<String, ArrayList<Object>> timeDict = NSDictionary.getDictionaryForKey(mTimesDict, timeSource);
            // Expire time and duration are computed once per time source and shared by its labels
            // and progress views.
            double expiredTime = getExpireTimeForTimeSource(timeSource);
            double totalDuration = getDurationForTimeSource(timeSource);

            ArrayList<PapyrusLabel> timeLabels = NSDictionary.getSafeArrayForKey(timeDict, "timeLabel");
            for (PapyrusLabel timeLabel : timeLabels) {
                updateTimeLabel(timeLabel, expiredTime);
            }

            ArrayList<PapyrusProgressView> timeProgressViews = NSDictionary.getSafeArrayForKey(timeDict, "timeProgressView");
            for (PapyrusProgressView timeProgressView : timeProgressViews) {
                updateTimeProgressView(timeProgressView, expiredTime, totalDuration);
            }
        }

        for (StoreObjectView view : mStoreViews) {
            view.updateTimeViews();
        }
    }

    /**
     * Drops every registration and any pending deferred binding data. The delegate, catalog,
     * display unit and suspended flag are left as they are.
     */
    public void resetSubviews() {
        mProductsDict.clear();
        mItemsDict.clear();
        mFilesDict.clear();
        mMembershipsDict.clear();
        mPointsDict.clear();
        mCatalogsDict.clear();
        mURLsDict.clear();
        mTimesDict.clear();
        mInfosDict.clear();
        mDateLabels.clear();
        mDatesDict.clear();
        mStoreViews.clear();
        mActionButtons.clear();
        mDeferredBindingData.clear();

        mDefaultCoverView = null;
        mNeedsInquiringPoints = false;
    }

    /**
     * Refreshes child store views only; updateStatus covers this view's own bindings.
     */
    public void updateSubviews()
    {
        for (StoreObjectView view : mStoreViews) {
            view.updateStatus();
        }
    }

    /**
     * Matching views are collected first and the delegate is called afterwards, so callbacks never
     * run while mStoreViews is being iterated. Without a delegate nothing is scheduled.
     */
    public void scheduleToReloadSubviews()
    {
        ArrayList<StoreObjectView> views = new ArrayList<>();
        for (StoreObjectView view : mStoreViews) {
            if (view.reloadsWhenAppear()) {
                views.add(view);
            }
        }

        if (mDelegate != null) {
            for (StoreObjectView view : views) {
                mDelegate.storeViewDidScheduleToReloadView(this, view);
            }
        }
    }

    /**
     * Selects the same views as scheduleToReloadSubviews, so each scheduled reload has a matching
     * cancel.
     */
    public void cancelReloadingSubviews() {
        ArrayList<StoreObjectView> views = new ArrayList<>();
        for (StoreObjectView view : mStoreViews) {
            if (view.reloadsWhenAppear()) {
                views.add(view);
            }
        }

        if (mDelegate != null) {
            for (StoreObjectView view : views) {
                mDelegate.storeViewDidCancelReloadingView(this, view);
            }
        }
    }

    /**
     * The display unit absorbs and caches the data even when suspended, so only delivery is
     * deferred. While suspended, a later call for the same identifier replaces the earlier pending
     * data rather than queuing both.
     */
    public void updateBindingDataForIdentifier(String identifier, HashMap<String, Object> bindingData)
    {
        if (mDisplayUnit != null) {
            mDisplayUnit.appendDataDict(bindingData);
            mCatalog.cacheDisplayUnit(mDisplayUnit);
        }

        if (mSuspended) {
            mDeferredBindingData.put(identifier, bindingData);
        } else {
            didChangeBindingDataForIdentifier(identifier, bindingData);
        }
    }

    /**
     * Without a delegate this reports false.
     */
    public boolean isLandscape()
    {
        return (mDelegate != null) && (mDelegate.storeViewIsLandscape(this));
    }

    public boolean isMinimized()
    {
        return (mDelegate != null) && (mDelegate.storeViewIsMinimized(this));
    }

    public boolean isFloating()
    {
        return (mDelegate != null) && (mDelegate.storeViewIsFloating(this));
    }

    public boolean isRotatingOrientation()
    {
        return (mDelegate != null) && (mDelegate.storeViewIsRotatingOrientation(this));
    }

    /**
     * Without a delegate this and the following lookups return null.
     */
    public String getContainingSubview()
    {
        return (mDelegate != null) ? mDelegate.getContainingSubViewForStoreView(this): null;
    }

    public StoreCatalogBaseView getContainingCatalogView()
    {
        return (mDelegate != null) ? mDelegate.getContainingCatalogViewForStoreView(this): null;
    }

    public StoreBaseView getTopmostContentView()
    {
        return (mDelegate != null) ? mDelegate.getTopmostContentViewForStoreView(this): null;
    }

    public StoreBaseView getTopmostStoreView()
    {
        return (mDelegate != null) ? mDelegate.getTopmostStoreViewForStoreView(this): null;
    }
}
