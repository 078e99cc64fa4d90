/*
 * Lists the app's purchases as showcase display units, taking them either from the main store's
 * local purchase list or from a payment agent picked by the "source" property. For the local
 * source, buildDisplayUnits copies the list into mInvoices at once. For any other source it
 * creates an agent with this view as delegate, requestMoreCells asks that agent for purchases, and
 * paymentAgentDidInquirePurchases appends the returned invoices to mInvoices while keeping
 * mSelectedArray the same length. sortDisplayUnits can order mInvoices by purchase or expiry date,
 * and each invoice is turned into a cached DisplayUnit keyed by its product identifier. The view
 * also gives the agent a cloud session and the app settings when asked.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.CouponInfo;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreAgent;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Implements the whole JalsavoPaymentAgent.Delegate, but only the purchase-inquiry callbacks and
 * the two data-source methods at the end do any work.
 */
public class PurchasesObjectView extends ShowcaseObjectView implements JalsavoPaymentAgent.Delegate {

    /**
     * Backing list for the display units: index i here is display unit i. The list is created once
     * in initAttributes and is only cleared and refilled after that, never replaced.
     */
    protected ArrayList<ProductInvoice> mInvoices;

    /**
     * "local" reads the main store's purchase list, "jalsavo" enables the filtered, ranged
     * inquiry, and any other value is handed to StoreAgent to build an agent.
     */
    private String mSource;
    /**
     * Used only by the "jalsavo" inquiry; other sources ignore it.
     */
    private String mFilter;

    /**
     * Papyrus Objects
     */

    protected MainCloud mMainCloud;
    /**
     * Stays null for the local source. For any other source, each call to buildDisplayUnits
     * assigns a newly created agent.
     */
    protected PaymentAgent mAgent;
    protected AppSettings mAppSettings;

    public PurchasesObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mInvoices = new ArrayList<ProductInvoice>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Both properties fall back to defaults when the object does not set them, so a plain
        // object lists local purchases with the "items" filter.
        mSource = valueForProperty("source", "local");
        mFilter = valueForProperty("filter", "items");
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);

        // A null owner keeps the earlier references, so getSessionForPaymentAgent and
        // getSettingsForPaymentAgent still have values after the view is detached.
        mMainCloud = (owner != null ? getMainCloud() : mMainCloud);
        mAppSettings = (owner != null ? getAppSettings() : mAppSettings);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Clearing the delegate stops agent callbacks from reaching this view while it is
        // inactive. The agent itself is kept.
        if (mAgent != null) {
            mAgent.setDelegate(null);
        }
    }

    @Override
    public void buildDisplayUnits() {
        if (mSource.equals("local")) {
            mInvoices.clear();
            // The whole list is rebuilt from the store on each build, so removed purchases
            // disappear and no pages are fetched.
            mInvoices.addAll(getInvoicesForPurchaseList());
        }
        else {
            // Nothing is loaded here; for this branch, invoices arrive later through
            // requestMoreCells and the delegate callback.
            mAgent = getPaymentAgentForSource(mSource);
        }
    }

    @Override
    protected void sortDisplayUnits() {
        final CatalogSortRule sortRule = getSortRule();
        // An unknown or missing sort key gives a null comparator, and the current order is left as
        // it is.
        final Comparator<ProductInvoice> comparator = getComparatorForSortRule(sortRule);
        if (comparator != null) {
            Collections.sort(mInvoices, comparator);
        }
    }

    @Override
    protected void requestMoreCells() {
        // A reload starts again from index 0; otherwise the next page starts after what is loaded.
        // For example, 20 invoices loaded and a more-count of 10 give the range (20, 10).
        int offset = (mReloadingData ? 0 : mInvoices.size());
        int count = getMoreCount();
        NSRange range = new NSRange(offset, count);

        // Only the "jalsavo" source takes a filter and a range. The cast relies on the agent
        // created for that source being a JalsavoPaymentAgent. Other agents restore every
        // purchase, so the range is not used.
        if (mSource.equals("jalsavo")) {
            JalsavoPaymentAgent agent = (JalsavoPaymentAgent)mAgent;
            agent.inquirePurchasesWithFilter(mFilter, range);
        }
        else if (mAgent != null) {
            mAgent.restorePurchases();
        }

        // Set after the request; the inquiry callbacks clear it again.
        mLoadingCells = true;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        return mInvoices.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int idx) {
        // idx must lie in 0 to size-1 of mInvoices, or get throws.
        ProductInvoice invoice = mInvoices.get(idx);
        DisplayUnit unit = getDisplayUnitForInvoice(invoice);
        return unit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // A range of (2, 3) yields the indexes 2, 3 and 4, and the units come back in that order.
        // Every index must exist in mInvoices.
        IndexSet indice = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indice.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            public void run(int idx, BooleanPtr stop) {
                ProductInvoice invoice = mInvoices.get(idx);
                DisplayUnit unit = getDisplayUnitForInvoice(invoice);
                displayUnits.add(unit);
            }
        });

        return displayUnits;
    }

    protected PaymentAgent getPaymentAgentForSource(String source) {
        // Setting this view as delegate is what routes the agent's results to
        // paymentAgentDidInquirePurchases and the other callbacks below.
        PaymentAgent agent = StoreAgent.createPaymentAgentForStore(source, getAppID());
        agent.setDelegate(this);
        return agent;
    }

    protected ArrayList<ProductInvoice> getInvoicesForPurchaseList() {
        // The map is keyed by product identifier and iterated in HashMap order, which is
        // arbitrary. Only sortDisplayUnits gives the list a defined order.
        HashMap<String, PurchaseInfo> purchaseList = mMainStore.getPurchaseList();

        ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>(purchaseList.size());
        for (String identifier : purchaseList.keySet()) {
            PurchaseInfo info = purchaseList.get(identifier);
            invoices.add(new ProductInvoice(identifier, info));
        }

        return invoices;
    }

    protected DisplayUnit getDisplayUnitForInvoice(ProductInvoice invoice) {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        PurchaseInfo purchase = invoice.getPurchaseInfo();
        // A product "abc" gets the unit identifier "PURCHASES:abc", which is both the cache key
        // and the unit's "id" attribute.
        String unitIdentifier = String.format("PURCHASES:%s", invoice.getIdentifier());
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(unitIdentifier);

        // A cached unit is returned as it was built, so a purchase whose info changed keeps its
        // old attributes while its unit stays cached.
        if (unit != null) {
            return unit;
        }

        attributes.put("id", unitIdentifier);
        attributes.put("product", invoice.getIdentifier());
        attributes.put("type", purchase.getType());
        // The purchase type doubles as the template name.
        attributes.put("template", purchase.getType());
        attributes.put("price", NSString.getStringWithDouble(purchase.getPrice()));

        // The optional attributes are left out when their value is null rather than stored as
        // null, so templates see the key as absent.
        if (purchase.getOtid() != null) {
            attributes.put("otid", purchase.getOtid());
        }

        if (purchase.getPurchaseDate() != null) {
            attributes.put("purchased-at", getStringFromDate(purchase.getPurchaseDate()));
        }

        if (purchase.getExpiredDate() != null) {
            attributes.put("expired-at", getStringFromDate(purchase.getExpiredDate()));
        }

        if (purchase.getPointsName() != null) {
            attributes.put("points-name", purchase.getPointsName());
        }

        unit = new DisplayUnit(unitIdentifier, "showcase", "purchases", attributes);
        cacheDisplayUnit(unit);

        return unit;
    }

    protected Comparator<ProductInvoice> getComparatorForSortRule(final CatalogSortRule sortRule) {
        // A null sort key becomes the empty string, which matches neither branch and ends at the
        // null return.
        String key = (sortRule.sortKey != null ? sortRule.sortKey : "");

        if (key.equals("date")) {
            return new Comparator<ProductInvoice>() {

                public int compare(ProductInvoice invoice1, ProductInvoice invoice2) {
                    // A missing purchase date counts as the epoch (Date(0)). Undated purchases
                    // therefore come first in ascending order and last in descending order.
                    Date date1 = (invoice1.getPurchaseInfo().getPurchaseDate() != null ? invoice1.getPurchaseInfo().getPurchaseDate() : new Date(0));
                    Date date2 = (invoice2.getPurchaseInfo().getPurchaseDate() != null ? invoice2.getPurchaseInfo().getPurchaseDate() : new Date(0));

                    // The order is read from sortRule on each comparison, and every value other
                    // than DESCENDING sorts ascending.
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return NSDate.compare(date2, date1);
                    }

                    return NSDate.compare(date1, date2);
                }

            };
        }

        if (key.equals("expired")) {
            return new Comparator<ProductInvoice>() {

                @Override
                public int compare(ProductInvoice invoice1, ProductInvoice invoice2) {
                    // Missing expiry dates are treated as the epoch, the same way as in the date
                    // comparator.
                    Date date1 = (invoice1.getPurchaseInfo().getExpiredDate() != null ? invoice1.getPurchaseInfo().getExpiredDate() : new Date(0));
                    Date date2 = (invoice2.getPurchaseInfo().getExpiredDate() != null ? invoice2.getPurchaseInfo().getExpiredDate() : new Date(0));

                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return NSDate.compare(date2, date1);
                    }

                    return NSDate.compare(date1, date2);
                }

            };
        }

        return null;
    }

    protected String getStringFromDate(Date date) {
        // A new formatter is made on each call. The pattern gives a 24-hour time with seconds, for
        // example "yyyy-MM-dd HH:mm:ss" filled in for each purchase.
        NSDateFormatter formatter = new NSDateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    /*
     * Delegate : JalsavoPaymentAgent / PaymentAgent
     */

    @Override
    public void paymentAgentDidInquirePurchases(PaymentAgent agent, String filter, NSRange range, ArrayList<ProductInvoice> invoices) {
        // On a reload the first page replaces the loaded data: both lists are emptied before the
        // new invoices are appended.
        if (mReloadingData) {
            mInvoices.clear();
            // mSelectedArray runs in parallel with mInvoices, so it is cleared together with it.
            mSelectedArray.clear();

            if (!destroyed()) {
                // After the view is destroyed, the lists are still updated but the cells are not
                // touched.
                resetMoreCells();
            }
        }

        mInvoices.addAll(invoices);
        // One false selection flag is added for each new invoice, so 5 invoices add 5 entries and
        // the two lists stay the same length.
        NSArray.addObjectForCount(mSelectedArray, false, invoices.size());

        mLoadingCells = false;

        if (!destroyed()) {
            // loadMoreCells runs only after mLoadingCells is cleared and the new invoices are in
            // place.
            loadMoreCells();
        }
    }

    @Override
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent agent, String filter, NSRange range, int errorCode) {
        // Failure clears the loading flag and alerts. mInvoices keeps what it had.
        mLoadingCells = false;
        alertMessageWithError(BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다."), errorCode);
    }

    /**
     * This and the rest of the delegate callbacks below do nothing, so restore, coupon, points,
     * membership and purchase results leave the view unchanged.
     */
    @Override
    public void paymentAgentDidRestoreProducts(PaymentAgent agent, ArrayList<ProductInvoice> products) {}

    @Override
    public void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent agent, int errorCode) {}

    @Override
    public void paymentAgentDidInquireCoupons(PaymentAgent agent, ArrayList<CouponInfo> coupons) {}

    @Override
    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent agent, int errorCode) {}

    @Override
    public void paymentAgentDidExchangeCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent agent, StoreCoupon coupon, int errorCode) {}

    @Override
    public void paymentAgentDidInquirePoints(PaymentAgent agent, ArrayList<PointsInvoice> invoices) {}

    @Override
    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent agent, int errorCode) {}

    @Override
    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent agent, String pointsId, PointsInvoice invoice) {}

    @Override
    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent agent, String pointsId, int errorCode) {}

    @Override
    public void paymentAgentDidConsumePoints(PaymentAgent agent, StorePoints point, PointsInvoice invoice) {}

    @Override
    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent agent, StorePoints point, long amount, int errorCode) {}

    @Override
    public void paymentAgentDidInquireMemberships(PaymentAgent agent, ArrayList<MembershipInvoice> invoices) {}

    @Override
    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent agent, int errorCode) {}

    @Override
    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent agent, String productId, MembershipInvoice invoice) {}

    @Override
    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent agent, String productId, int errorCode) {}

    @Override
    public void paymentAgentDidReceiveProducts(PaymentAgent agent, ArrayList<PaymentProduct> products, ArrayList<String> invalidIds) {}

    @Override
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent agent, ArrayList<String> productIds, int errorCode) {}

    @Override
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent agent, String productId, StorePoints points, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent agent, String productId, StorePoints points, int errorCode) {}

    @Override
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent agent, ArrayList<String> productIds, StorePoints points, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent agent, ArrayList<String> productIds, StorePoints points, int errorCode) {}

    @Override
    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent agent, PurchaseInfo purchase, String transaction, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent agent, PurchaseInfo purchase, String productId, int errorCode) {}

    @Override
    public void paymentAgentDidRegisterCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent agent, StoreCoupon coupon, int errorCode) {}

    @Override
    public void paymentAgentDidReceiveCurrentDate(PaymentAgent agent, Date currentDate) {}

    @Override
    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent agent, int errorCode) {}

    @Override
    public void paymentAgentDidInquireAdult(PaymentAgent agent, boolean adult) {}

    @Override
    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent agent, int errorCode) {}

    @Override
    public void paymentAgentDidReceiveRewardForAd(PaymentAgent agent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent agent, StoreAd ad, int errorCode) {}

    @Override
    public void paymentAgentDidExchangeToken(PaymentAgent agent, StoreToken token, ArrayList<PaymentInvoice> invoices) {}

    @Override
    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent agent, StoreToken token, int errorCode) {}

    @Override
    public void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent agent, ArrayList<ProductInvoice> purchases) {}

    /*
     * Data Source : JalsavoPaymentAgent / PaymentAgent
     */

    @Override
    public CloudSession getSessionForPaymentAgent(PaymentAgent agent) {
        // Depends on mMainCloud, which is set only once setOwner has run with a non-null owner;
        // before that this line dereferences null.
        return mMainCloud.getSession();
    }

    @Override
    public AppSettings getSettingsForPaymentAgent(PaymentAgent agent) {
        // Null until setOwner has run with a non-null owner.
        return mAppSettings;
    }
}
