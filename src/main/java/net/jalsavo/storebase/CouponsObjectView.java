/*
 * Shows the user's coupons as showcase display units and loads them page by page. requestMoreCells
 * asks the payment agent for a range that starts at 0 on reload and otherwise after the coupons
 * already held. paymentAgentDidInquireCoupons appends that page, keeps mSelectedArray the same
 * length as mCoupons, then calls loadMoreCells. The display-unit methods turn each CouponInfo into
 * a DisplayUnit cached by coupon code. The agent gets its session and settings from this view, so
 * setOwner must supply them before a request is made.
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
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Showcase that lists the user's coupons, fetched page by page through a JalsavoPaymentAgent.
 * Results arrive through the agent delegate callbacks below.
 */
public class CouponsObjectView extends ShowcaseObjectView implements JalsavoPaymentAgent.Delegate {

    /**
     * A new agent, with this view as its delegate, is built on every setObject call.
     */
    protected JalsavoPaymentAgent mAgent;
    /**
     * Set in setOwner and read by getSessionForPaymentAgent when the agent needs a session.
     */
    protected MainCloud mMainCloud;
    protected AppSettings mAppSettings;

    /**
     * The rows in display order. Index i here matches index i in mSelectedArray.
     */
    protected ArrayList<CouponInfo> mCoupons;

    public CouponsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Created here, so it exists before any request or callback reads it.
        mCoupons = new ArrayList<CouponInfo>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        mAgent = getPaymentAgent();
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);

        // A null owner keeps the previous cloud and settings rather than clearing them.
        mMainCloud = (owner != null) ? getMainCloud() : mMainCloud;
        mAppSettings = (owner != null) ? getAppSettings() : mAppSettings;
    }

    //
    // Protected Methods (UIView)
    //

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // Detaching stops late coupon results from reaching a deactivated view. This assumes
        // setObject has already created mAgent.
        mAgent.setDelegate(null);
    }

    //
    // Protected Methods (ShowcaseObjectView)
    //

    @Override
    protected void sortDisplayUnits() {
        // An unknown sort key gives a null comparator, which leaves the coupons in the order
        // received.
        Comparator<CouponInfo> cmp = getComparatorForSortRule(getSortRule());
        if (cmp != null)
            Collections.sort(mCoupons, cmp);
    }

    @Override
    protected void requestMoreCells() {
        // Example: with 40 coupons held and getMoreCount() returning 20, the range is (40, 20); on
        // a reload it is (0, 20).
        int start = mReloadingData ? 0 : mCoupons.size();
        NSRange range = new NSRange(start, getMoreCount());

        mAgent.inquireCouponsForRange(range);
        // Set after the request is sent; both the success and the failure callback clear it.
        mLoadingCells = true;
    }

    //
    // Protected Methods (BasicObjectView)
    //

    @Override
    protected int getNumberOfDisplayUnits() {
        return mCoupons.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must be below mCoupons.size().
        return getDisplayUnitForCoupon(mCoupons.get(index));
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Every index in the range must fall inside mCoupons.
        final IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int idx, BooleanPtr stop) {
                CouponInfo coupon = mCoupons.get(idx);
                displayUnits.add(getDisplayUnitForCoupon(coupon));
            }
        });

        return displayUnits;
    }

    //
    // Protected Methods
    //

    protected JalsavoPaymentAgent getPaymentAgent() {
        JalsavoPaymentAgent agent = new JalsavoPaymentAgent("jalsavo", getAppID());
        agent.setDelegate(this);

        return agent;
    }

    protected DisplayUnit getDisplayUnitForCoupon(CouponInfo coupon) {
        HashMap<String, Object> props = new HashMap<String, Object>();

        // Coupons with the same code get the same identifier and so share one cached unit.
        String itemId = String.format("COUPONS:%s", coupon.getCode());

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(itemId);
        // On a cache hit the earlier unit is returned unchanged, even if the coupon's fields have
        // changed since.
        if (displayUnit != null)
            return displayUnit;

        props.put("id", itemId);
        props.put("code", coupon.getCode());
        props.put("title", coupon.getTitle());
        props.put("product", coupon.getProduct());
        props.put("status", coupon.getStatus());
        // The status is also the template name, so a coupon's status picks how it is drawn.
        props.put("template", coupon.getStatus());

        // The created date is always formatted. Expired and exchanged dates are added only when
        // present, so those keys are absent rather than empty.
        props.put("created-at", getStringFromDate(coupon.getCreatedDate()));

        if (coupon.getExpiredDate() != null)
            props.put("expired-at", getStringFromDate(coupon.getExpiredDate()));

        if (coupon.getExchangedDate() != null)
            props.put("exchanged-at", getStringFromDate(coupon.getExchangedDate()));

        // Cached right away, so later calls with the same code return this object.
        displayUnit = new DisplayUnit(itemId, "showcase", "coupons", props);

        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    protected Comparator<CouponInfo> getComparatorForSortRule(final CatalogSortRule sortRule) {
        // A null key becomes "", which matches neither branch and so yields null.
        String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey : "";

        if (sortKey.equals("date")) {
            return new Comparator<CouponInfo>() {
                public int compare(CouponInfo c1, CouponInfo c2) {
                    // A missing created date counts as the epoch, so such coupons sort first when
                    // ascending and last when descending.
                    Date d1 = (c1.getCreatedDate() != null) ? c1.getCreatedDate() : new Date(0);
                    Date d2 = (c2.getCreatedDate() != null) ? c2.getCreatedDate() : new Date(0);

                    // Any order other than DESCENDING is treated as ascending.
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
                        return NSDate.compare(d2, d1);
                    else    // ASCENDING
                        return NSDate.compare(d1, d2);
                }
            };
        } else if (sortKey.equals("expired")) {
            return new Comparator<CouponInfo>() {
                public int compare(CouponInfo c1, CouponInfo c2) {
                    // Same scheme as the date branch, keyed on the expiry date, with a missing
                    // date again counting as the epoch.
                    Date d1 = (c1.getExpiredDate() != null) ? c1.getExpiredDate() : new Date(0);
                    Date d2 = (c2.getExpiredDate() != null) ? c2.getExpiredDate() : new Date(0);

                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
                        return NSDate.compare(d2, d1);
                    else    // ASCENDING
                        return NSDate.compare(d1, d2);
                }
            };
        }

        return null;
    }

    protected String getStringFromDate(Date date) {
        // A new formatter is made on each call; the pattern uses a 24-hour clock.
        NSDateFormatter dateFormatter = new NSDateFormatter();
        dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");

        return dateFormatter.getStringFromDate(date);
    }

    //
    // JalsavoPaymentAgent.Delegate
    //

    @Override
    public void paymentAgentDidInquireCoupons(PaymentAgent agent, ArrayList<CouponInfo> coupons) {
        // A reload replaces rather than extends: coupons and selection flags are cleared before
        // the new page is appended.
        if (mReloadingData) {
            mCoupons.clear();
            mSelectedArray.clear();

            // Skipped once the view is destroyed, as is loadMoreCells below.
            if (!destroyed())
                resetMoreCells();
        }

        mCoupons.addAll(coupons);
        // One false entry per new coupon keeps selection aligned with mCoupons; 20 coupons add 20
        // entries.
        NSArray.addObjectForCount(mSelectedArray, false, coupons.size());

        // Cleared before loadMoreCells so a further page can be requested from there.
        mLoadingCells = false;

        if (!destroyed())
            loadMoreCells();
    }

    @Override
    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent agent, int errorCode) {
        // Cleared so that a failed request no longer counts as loading.
        mLoadingCells = false;

        String defaultReason = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
        // The error code goes with the generic "cannot complete" message to the alert.
        alertMessageWithError(defaultReason, errorCode);
    }

    @Override
    public CloudSession getSessionForPaymentAgent(PaymentAgent agent) {
        // mMainCloud must have been set by setOwner with a non-null owner before the agent asks.
        return mMainCloud.getSession();
    }

    @Override
    public AppSettings getSettingsForPaymentAgent(PaymentAgent agent) {
        return mAppSettings;
    }

    /**
     * This class only calls inquireCouponsForRange, so it ignores this and the other delegate
     * results below.
     */
    @Override
    public void paymentAgentDidConsumePoints(PaymentAgent agent, StorePoints points, PointsInvoice invoice) {
    }

    @Override
    public void paymentAgentDidExchangeCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent agent, PurchaseInfo purchaseInfo, String receipt, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidExchangeToken(PaymentAgent agent, StoreToken token, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent agent, StorePoints points, long amount, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent agent, StoreCoupon coupon, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent agent, PurchaseInfo purchaseInfo, String receipt, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent agent, StoreToken token, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent agent, String identifier, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent agent, String identifier, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent agent, String filter, NSRange range, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent agent, String identifier, StorePoints points, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent agent, ArrayList<String> identifiers, StorePoints points, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent agent, ArrayList<String> identifiers, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent agent, StoreAd ad, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent agent, StoreCoupon coupon, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidInquireAdult(PaymentAgent agent, boolean adult) {
    }

    @Override
    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent agent, String identifier, MembershipInvoice invoice) {
    }

    @Override
    public void paymentAgentDidInquireMemberships(PaymentAgent agent, ArrayList<MembershipInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidInquirePoints(PaymentAgent agent, ArrayList<PointsInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent agent, String identifier, PointsInvoice invoice) {
    }

    @Override
    public void paymentAgentDidInquirePurchases(PaymentAgent agent, String filter, NSRange range, ArrayList<ProductInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent agent, String identifier, StorePoints points, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent agent, ArrayList<String> identifiers, StorePoints points, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidReceiveCurrentDate(PaymentAgent agent, Date currentDate) {
    }

    @Override
    public void paymentAgentDidReceiveProducts(PaymentAgent agent, ArrayList<PaymentProduct> products, ArrayList<String> identifiers) {
    }

    @Override
    public void paymentAgentDidReceiveRewardForAd(PaymentAgent agent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidRegisterCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent agent, ArrayList<ProductInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidRestoreProducts(PaymentAgent agent, ArrayList<ProductInvoice> invoices) {
    }
}
