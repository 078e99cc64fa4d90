/*
 * Runs a store's server-backed payment operations and reports their results to a Delegate. Each
 * public operation builds a JalsavoPaymentRequest subclass, copies in the delegate's session and
 * settings and this agent's identifier, and hands it to sendRequest. sendRequest runs the
 * connection on a worker of a four-slot operation queue. The connection callbacks look the request
 * up in mRequests, and didFinishToRequest or didFailToRequestWithError then branch on its concrete
 * type, parse the response into invoices or infos and call the matching delegate method. Paid
 * "normal" purchases instead go through the shared JalsavoIabHelper, whose result dictionary feeds
 * the same success and failure paths. A purchase awaiting the confirmation prompt 9001 is kept in
 * two fields until didClickButtonAtIndex runs.
 */
package net.jalsavo.papyrus.payment;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURLConnection;
import net.jalsavo.papyrus.basekit.NSURLResponse;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.store.CouponInfo;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * Serves as the NSURLConnection.Delegate for every connection it creates, so all four connection
 * callbacks below receive events for whatever request is in flight. Each callback must first map
 * the connection back to its request through mRequests.
 */
public class JalsavoPaymentAgent extends PaymentAgent implements NSURLConnection.Delegate {
    /**
     * Runs one job per request. The constructor caps it at four concurrent operations, and each
     * job blocks in NSRunLoop.run until its request finishes or fails. So at most four requests
     * are in flight at once, and a fifth waits for a free slot.
     */
    protected NSOperationQueue mOperationQueue;

    /**
     * Takes the purchases whose payment type is "normal" and that are not free of charge. Its
     * callback result bypasses sendRequest and mRequests and is fed straight into
     * didFinishToRequest or didFailToRequestWithError.
     */
    private JalsavoIabHelper mIabHelper;

    /**
     * Extends the base delegate with the operations added by this agent. Every success callback
     * here has a failure twin that takes an int code. That code is an HTTP status, a status_code
     * from the purchase helper, or one of the fixed codes this class passes itself (501, -1001 and
     * 206). The first two methods supply the session and settings that every request builder
     * copies into its request.
     */
    public static interface Delegate extends PaymentAgent.Delegate {
        public CloudSession getSessionForPaymentAgent(PaymentAgent agent);
        public AppSettings getSettingsForPaymentAgent(PaymentAgent agent);
        public void paymentAgentDidExchangePurchaseInfo(PaymentAgent agent, PurchaseInfo purchaseInfo, String identifier, ArrayList<PaymentInvoice> invoices);
        public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent agent, PurchaseInfo purchaseInfo, String identifier, int error);
        public void paymentAgentDidExchangeToken(PaymentAgent agent, StoreToken token, ArrayList<PaymentInvoice> invoices);
        public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent agent, StoreToken token, int error);
        public void paymentAgentDidConsumePoints(PaymentAgent agent, StorePoints points, PointsInvoice invoice);
        public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent agent, StorePoints points, long amount, int error);
        public void paymentAgentDidRegisterCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent agent, StoreCoupon coupon, int error);
        public void paymentAgentDidExchangeCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent agent, StoreCoupon coupon, int error);
        public void paymentAgentDidReceiveRewardForAd(PaymentAgent agent, StoreAd ad, ArrayList<PaymentInvoice> invoices);
        public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent agent, StoreAd ad, int error);
        public void paymentAgentDidInquirePurchases(PaymentAgent agent, String filter, NSRange range, ArrayList<ProductInvoice> invoices);
        public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent agent, String filter, NSRange range, int error);
        public void paymentAgentDidInquireCoupons(PaymentAgent agent, ArrayList<CouponInfo> infos);
        public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent agent, int error);
        public void paymentAgentDidInquireMemberships(PaymentAgent agent, ArrayList<MembershipInvoice> invoices);
        public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent agent, String identifier, MembershipInvoice invoice);
        public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent agent, int error);
        public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent agent, String identifier, int error);
        public void paymentAgentDidInquirePoints(PaymentAgent agent, ArrayList<PointsInvoice> invoices);
        public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent agent, String identifier, PointsInvoice invoice);
        public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent agent, int error);
        public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent agent, String identifier, int error);
        public void paymentAgentDidInquireAdult(PaymentAgent agent, boolean adult);
        public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent agent, int error);
        public void paymentAgentDidReceiveCurrentDate(PaymentAgent agent, Date nowAt);
        public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent agent, int error);
    };

    /**
     * Together with mProductToPurchase, holds the purchase waiting for an answer to prompt 9001.
     * purchaseProduct sets both right after showing the prompt, and didClickButtonAtIndex clears
     * both to null whichever button was pressed. Only one pending purchase is held, so a second
     * prompting purchase made before the click replaces the first.
     */
    protected StorePoints mPointsForPurchase;
    protected JalsavoProduct mProductToPurchase;

    /**
     * Maps each live NSURLConnection to the request it carries. Entries are added inside the
     * queued job in sendRequest and removed by the connection callbacks once a result has been
     * reported, so every access is wrapped in synchronized(mRequests). A lookup that returns null
     * means the request already finished or failed, which turns any later callback for that
     * connection into a no-op.
     */
    protected HashMap<Object, JalsavoPaymentRequest> mRequests = new HashMap<Object, JalsavoPaymentRequest>();

    /**
     * Passes identifier and name to the base agent. getIdentifier() later becomes the app ID set
     * on every request this agent builds.
     */
    public JalsavoPaymentAgent(String identifier, String name) {
        super(identifier, name);

        mOperationQueue = new NSOperationQueue();
        // Sets four as the most jobs that run at once. Because a job only ends when its run loop
        // is stopped, this also bounds the number of requests on the wire.
        mOperationQueue.setMaxConcurrentOperationCount(4);

        // The helper comes from JalsavoIabHelper.getInstance(), so every agent instance hands
        // "normal" purchases to the same helper object.
        mIabHelper = JalsavoIabHelper.getInstance();
    }

    /**
     * Narrows the accepted type to this class's Delegate, so delegates set through this method
     * satisfy the cast in getDelegate.
     */
    public void setDelegate(Delegate delegate) {
        super.setDelegate(delegate);
    }

    /**
     * Every delegate callback in this class goes through this cast. A delegate stored through the
     * base class that does not implement Delegate would raise ClassCastException here.
     */
    public Delegate getDelegate() {
        return (Delegate)super.getDelegate();
    }

    /**
     * Every request builder in this class follows the same steps: construct the request, attach
     * the delegate's session and settings (null when no delegate is set), set the app ID to this
     * agent's identifier, then call sendRequest. The reply arrives later through
     * didFinishToRequest, which splits the response's "products" entries into JalsavoProduct
     * objects and invalid identifiers.
     */
    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
        JalsavoPaymentProductRequest request = new JalsavoPaymentProductRequest(identifiers);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());
        sendRequest(request);
    }

    /**
     * Picks one of three routes from the product's payment type and prompt settings. Paid "normal"
     * purchases go to the IAB helper. A prompting purchase shows a confirmation and defers the
     * by-points request to didClickButtonAtIndex. Otherwise the by-points request is sent at once.
     * points may be null, in which case the payment type and price are looked up with a null
     * points identifier.
     */
    public void purchaseProduct(PaymentProduct product, StorePoints points) {
        // Callers must pass a JalsavoProduct; any other PaymentProduct fails this cast with
        // ClassCastException.
        final JalsavoProduct jalsavoProduct = (JalsavoProduct) product;

        String pointsIdentifier = null;
        if (points != null) {
            pointsIdentifier = points.getIdentifier();
        }

        // Example: for a paid product whose getPaymentTypeForPoints returns "normal", the helper
        // branch is taken. The same product marked free of charge skips the helper and is handled
        // as a by-points purchase, even though its type is "normal".
        String paymentType = jalsavoProduct.getPaymentTypeForPoints(pointsIdentifier);
        
        if (paymentType.equals("normal") && !product.isFreeOfCharge()) {

            // Built before the helper call so the callback can attach the helper's result and
            // reuse the by-points parsing in didFinishToRequest. It is never passed to
            // sendRequest, so it never enters mRequests and never gets a run loop.
            final JalsavoPaymentPurchaseByPointsRequest purchaseRequest = new JalsavoPaymentPurchaseByPointsRequest(jalsavoProduct, points);
            purchaseRequest.setSession(getSession());
            purchaseRequest.setSettings(getSettings());
            purchaseRequest.setAppID(getIdentifier());

            // Asks the helper by product identifier only. The points are not handed to the helper,
            // but the request above keeps them so the delegate callbacks can report them.
            mIabHelper.purchaseProduct(product.getIdentifier(), new RunBlock() {
                @Override
                public void run(Object object) {
                    HashMap<String, Object> result = (HashMap<String, Object>) object;
                    // Reads status_code as a string and converts it to an int. Example: "200"
                    // yields 200 and goes to success. "401" yields 401 and reaches the login alert
                    // branch in didFailToRequestWithError.
                    int responseCode = NSString.integerValue(NSDictionary.getStringForKey(result, "status_code"));

                    // Set before either branch runs. Success parses products, memberships and
                    // points from this same dictionary, while the failure branches only use the
                    // product and points already held on the request.
                    purchaseRequest.setDataDict(result);

                    if (responseCode != 200) {
                        didFailToRequestWithError(purchaseRequest, responseCode);
                    } else {
                        didFinishToRequest(purchaseRequest);
                    }
                }
            });

        } else {

            // Computes the price and message even when no prompt follows. Both are used only by
            // the confirmation prompt below.
            String priceForPay = jalsavoProduct.getPriceForPoints(pointsIdentifier);
            String message = String.format(BKResources.getLocalizedString(R.string.msg_store_021, "%s를 %s에 구입하시겠습니까?"), jalsavoProduct.getTitle(), priceForPay);

            // For a free product, replaces the price message with the free-of-charge message,
            // which is formatted with the title alone.
            if (product.isFreeOfCharge()) {
                message = String.format(BKResources.getLocalizedString(R.string.msg_store_022, "%s를 무료로 받으시겠습니까?"), jalsavoProduct.getTitle());
            }
            
            // Prompts only when the product asks for it and, if points were given, the points ask
            // for it too. See promptsPurchaseForProduct for the cases.
            if (promptsPurchaseForProduct(jalsavoProduct, points)) {
                // 9001 is the message number that didClickButtonAtIndex matches. The buttons are
                // passed cancel first and OK second, and the click handler treats index 1 as the
                // confirmation.
                promptMessageWithNumber(9001,
                        BKResources.getLocalizedString(R.string.alert_purchase, "구매 확인"),
                        message,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
                // Filled after the prompt call and read back when the click arrives. The prompt is
                // still pending at this point, so nothing has been sent yet.
                mProductToPurchase = jalsavoProduct;
                mPointsForPurchase = points;

            } else {
                // With no prompt, the by-points request goes out immediately through the normal
                // connection path. Its outcome reaches the delegate through the by-points branches
                // of didFinishToRequest and didFailToRequestWithError.
                JalsavoPaymentPurchaseByPointsRequest purchaseRequest = new JalsavoPaymentPurchaseByPointsRequest(jalsavoProduct, points);
                purchaseRequest.setSession(getSession());
                purchaseRequest.setSettings(getSettings());
                purchaseRequest.setAppID(getIdentifier());
                sendRequest(purchaseRequest);
            }
        }
    }

    /**
     * Sends one request covering several products. Success and failure both report the request's
     * product identifiers and points. The 493 failure alert names the points using the first
     * product in the list.
     */
    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints points) {
        JalsavoPaymentPurchasesRequest purchasesRequest = new JalsavoPaymentPurchasesRequest(products, points);
        purchasesRequest.setSession(getSession());
        purchasesRequest.setSettings(getSettings());
        purchasesRequest.setAppID(getIdentifier());
        sendRequest(purchasesRequest);
    }

    /**
     * On success, only the "products" array of the reply is read, and the delegate receives a list
     * of ProductInvoice objects through paymentAgentDidRestoreProducts.
     */
    public void restorePurchases() {
        JalsavoPaymentRestoreRequest restoreRequest = new JalsavoPaymentRestoreRequest();
        restoreRequest.setSession(getSession());
        restoreRequest.setSettings(getSettings());
        restoreRequest.setAppID(getIdentifier());
        sendRequest(restoreRequest);
    }

    /**
     * Both the user account and the purchase info go into the request. The success and failure
     * callbacks receive the request's purchase info and identifier back, so a caller can match a
     * reply to its call.
     */
    public void exchangePurchaseInfo(PurchaseInfo purchaseInfo, String userAccount) {
        JalsavoPaymentPurchaseInfoExchangeRequest purchaseInfoExchangeRequest = new JalsavoPaymentPurchaseInfoExchangeRequest(userAccount, purchaseInfo);
        purchaseInfoExchangeRequest.setSession(getSession());
        purchaseInfoExchangeRequest.setSettings(getSettings());
        purchaseInfoExchangeRequest.setAppID(getIdentifier());
        sendRequest(purchaseInfoExchangeRequest);
    }

    /**
     * Passes the fixed string "token" as the second constructor argument. The delegate gets the
     * same token object back on success or failure.
     */
    public void exchangeToken(StoreToken token) {
        JalsavoPaymentTokenExchangeRequest tokenExchangeRequest = new JalsavoPaymentTokenExchangeRequest(token, "token");
        tokenExchangeRequest.setSession(getSession());
        tokenExchangeRequest.setSettings(getSettings());
        tokenExchangeRequest.setAppID(getIdentifier());
        sendRequest(tokenExchangeRequest);
    }

    /**
     * On failure, the delegate gets back the amount stored on the request. On success, it gets the
     * amount from the server's first points entry, made positive.
     */
    public void consumePoints(StorePoints points, long amount) {
        JalsavoPaymentConsumeRequest consumeRequest = new JalsavoPaymentConsumeRequest(points, amount);
        consumeRequest.setSession(getSession());
        consumeRequest.setSettings(getSettings());
        consumeRequest.setAppID(getIdentifier());
        sendRequest(consumeRequest);
    }

    /**
     * Success reports the same mix of product, membership and points invoices that a purchase
     * produces, tied to the coupon object passed in here.
     */
    public void registerCoupon(StoreCoupon coupon) {
        JalsavoPaymentCouponRegisterRequest couponRegisterRequest = new JalsavoPaymentCouponRegisterRequest(coupon);
        couponRegisterRequest.setSession(getSession());
        couponRegisterRequest.setSettings(getSettings());
        couponRegisterRequest.setAppID(getIdentifier());
        sendRequest(couponRegisterRequest);
    }

    /**
     * Handled on success exactly like coupon registration, except that the delegate is told
     * through paymentAgentDidExchangeCoupon.
     */
    public void exchangeCoupon(StoreCoupon coupon) {
        JalsavoPaymentCouponExchangeRequest couponExchangeRequest = new JalsavoPaymentCouponExchangeRequest(coupon);
        couponExchangeRequest.setSession(getSession());
        couponExchangeRequest.setSettings(getSettings());
        couponExchangeRequest.setAppID(getIdentifier());
        sendRequest(couponExchangeRequest);
    }

    /**
     * Success yields the same three-array invoice mix as a purchase, reported with the ad object
     * passed in here.
     */
    public void requestRewardForAd(StoreAd ad) {
        JalsavoPaymentRewardRequest rewardRequest = new JalsavoPaymentRewardRequest(ad);
        rewardRequest.setSession(getSession());
        rewardRequest.setSettings(getSettings());
        rewardRequest.setAppID(getIdentifier());
        sendRequest(rewardRequest);
    }

    /**
     * Stores filter and range on the request and hands both back to the success and failure
     * callbacks, so overlapping history queries can be told apart.
     */
    public void inquirePurchasesWithFilter(String filter, NSRange range) {
        JalsavoPaymentPurchaseHistoryRequest purchaseHistoryRequest = new JalsavoPaymentPurchaseHistoryRequest(filter, range);
        purchaseHistoryRequest.setSession(getSession());
        purchaseHistoryRequest.setSettings(getSettings());
        purchaseHistoryRequest.setAppID(getIdentifier());
        sendRequest(purchaseHistoryRequest);
    }

    /**
     * Passes the range only to the request. Neither coupon callback carries it back.
     */
    public void inquireCouponsForRange(NSRange range) {
        JalsavoPaymentCouponsRequest couponsRequest = new JalsavoPaymentCouponsRequest(range);
        couponsRequest.setSession(getSession());
        couponsRequest.setSettings(getSettings());
        couponsRequest.setAppID(getIdentifier());
        sendRequest(couponsRequest);
    }

    /**
     * Setting an identifier is what switches the reply to the single-membership callbacks.
     * inquireMemberships below leaves it unset and so gets the list callbacks.
     */
    public void inquireMembershipForIdentifier(String identifier) {
        JalsavoPaymentMembershipsRequest membershipsRequest = new JalsavoPaymentMembershipsRequest();
        membershipsRequest.setSession(getSession());
        membershipsRequest.setSettings(getSettings());
        membershipsRequest.setAppID(getIdentifier());
        membershipsRequest.setIdentifier(identifier);
        sendRequest(membershipsRequest);
    }

    public void inquireMemberships() {
        JalsavoPaymentMembershipsRequest membershipsRequest = new JalsavoPaymentMembershipsRequest();
        membershipsRequest.setSession(getSession());
        membershipsRequest.setSettings(getSettings());
        membershipsRequest.setAppID(getIdentifier());
        sendRequest(membershipsRequest);
    }

    /**
     * As with memberships, the identifier selects the single-entry callbacks. inquirePoints below
     * omits it and receives the full list.
     */
    public void inquirePointsForIdentifier(String identifier) {
        JalsavoPaymentPointsRequest pointsRequest = new JalsavoPaymentPointsRequest();
        pointsRequest.setSession(getSession());
        pointsRequest.setSettings(getSettings());
        pointsRequest.setAppID(getIdentifier());
        pointsRequest.setIdentifier(identifier);
        sendRequest(pointsRequest);
    }

    public void inquirePoints() {
        JalsavoPaymentPointsRequest pointsRequest = new JalsavoPaymentPointsRequest();
        pointsRequest.setSession(getSession());
        pointsRequest.setSettings(getSettings());
        pointsRequest.setAppID(getIdentifier());
        sendRequest(pointsRequest);
    }

    /**
     * The reply carries a single boolean, which is read with a default of false.
     */
    public void inquireAdult() {
        JalsavoPaymentAdultRequest adultRequest = new JalsavoPaymentAdultRequest();
        adultRequest.setSession(getSession());
        adultRequest.setSettings(getSettings());
        adultRequest.setAppID(getIdentifier());
        sendRequest(adultRequest);
    }

    /**
     * The reply's "timestamp" is passed to the delegate as a Date.
     */
    public void queryCurrentDate() {
        JalsavoPaymentDateRequest dateRequest = new JalsavoPaymentDateRequest();
        dateRequest.setSession(getSession());
        dateRequest.setSettings(getSettings());
        dateRequest.setAppID(getIdentifier());
        sendRequest(dateRequest);
    }

    public void completePurchase(ProductInvoice invoice) {
    }

    // - Private Methods

    private void sendRequest(final JalsavoPaymentRequest request) {
        // Runs the whole connection lifecycle inside one queued job. The connection is created
        // with this agent as its delegate, mapped in mRequests, given the current thread's run
        // loop, scheduled on it and started. NSRunLoop.run then blocks until stopRunLoopForRequest
        // stops that loop. The loop is stored on the request because the stop is triggered later
        // from a connection callback.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                NSURLConnection connection = new NSURLConnection(request.getURLRequest(), JalsavoPaymentAgent.this, false);
                // Registered before start so the first callback can find its request. Without the
                // mapping, every callback would ignore the events, and the loop, together with its
                // queue slot, would never be released.
                setRequestForConnection(request, connection);
                // Stored before scheduling and starting, so any callback's stopRunLoopForRequest
                // has a loop to stop.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Blocks this worker until the loop is stopped. A request whose connection never
                // reports back keeps its queue slot.
                NSRunLoop.run();
            }
        };
        mOperationQueue.addOperation(runnable);
    }

    /**
     * Called last on every callback path, after the delegate has been told and the mapping
     * removed. Stopping the loop lets NSRunLoop.run return so the queued job can finish.
     */
    private void stopRunLoopForRequest(JalsavoPaymentRequest request) {
        NSRunLoop runLoop = request.getRunLoop();
        runLoop.stop();
    }

    /**
     * Returns null when no delegate is set, so requests built at that point carry a null session.
     * getSettings below behaves the same way for settings.
     */
    private CloudSession getSession() {
        if (getDelegate() != null) {
            return getDelegate().getSessionForPaymentAgent(this);
        }
        return null;
    }

    private AppSettings getSettings() {
        if (getDelegate() != null) {
            return getDelegate().getSettingsForPaymentAgent(this);
        }
        return null;
    }

    /**
     * Keys by the connection object itself, which is what every NSURLConnection.Delegate callback
     * receives.
     */
    private void setRequestForConnection(JalsavoPaymentRequest request, NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private void removeRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    /**
     * Returns null once removeRequestForConnection has run. The callbacks rely on this to drop
     * events that arrive after a result was reported.
     */
    private JalsavoPaymentRequest getRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * Performs a reverse lookup by identity: it scans every key and compares the mapped request
     * with ==, all under the same lock. It returns null when the request is not mapped. Its cost
     * grows with the number of live requests.
     */
    private NSURLConnection getConnectionForRequest(JalsavoPaymentRequest request) {
        synchronized (mRequests) {
            for (Object key : mRequests.keySet()) {
                if (key instanceof NSURLConnection) {
                    NSURLConnection connection = (NSURLConnection) key;
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Branches on the concrete request type with an instanceof chain. Each branch reads the
     * response from getDataDict (coupons use getDataArray instead), builds result objects and
     * calls the matching delegate success method, skipping the call when no delegate is set. A
     * request type not listed here gets no callback. If one handled type ever extended another,
     * order would matter, because the first matching branch wins.
     */
    private void didFinishToRequest(JalsavoPaymentRequest request) {

        if (request instanceof JalsavoPaymentProductRequest) {
            JalsavoPaymentProductRequest productRequest = (JalsavoPaymentProductRequest) request;
            ArrayList<PaymentProduct> products = new ArrayList<PaymentProduct>();
            ArrayList<String> invalidIdentifiers = new ArrayList<String>();
            HashMap<String, Object> dataDict = productRequest.getDataDict();
            // Uses getSafeArrayForKey with no null check on the result, as the restore branch also
            // does. Most other branches use getArrayForKey and guard the result with a null check.
            ArrayList<HashMap<String, Object>> productArray = NSDictionary.getSafeArrayForKey(dataDict, "products");
            for (HashMap<String, Object> productData : productArray) {
                // Entries flagged "invalid" contribute only their product_id to
                // invalidIdentifiers. Every other entry becomes a JalsavoProduct built from the
                // whole entry dictionary.
                if (NSDictionary.getBoolForKey(productData, "invalid")) {
                    String productID = NSDictionary.getStringForKey(productData, "product_id");
                    invalidIdentifiers.add(productID);
                } else {
                    JalsavoProduct jalsavoProduct = new JalsavoProduct(productData);
                    products.add(jalsavoProduct);
                }
            }
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveProducts(this, products, invalidIdentifiers);
            }

        } else if (request instanceof JalsavoPaymentPurchaseByPointsRequest) {
            // Reached both from a finished connection and from the IAB helper callback. The
            // response may carry up to three optional arrays: products, memberships and points.
            // Every entry becomes one invoice in a single mixed PaymentInvoice list, with products
            // first, then memberships, then points.
            JalsavoPaymentPurchaseByPointsRequest purchaseRequest = (JalsavoPaymentPurchaseByPointsRequest) request;
            HashMap<String, Object> dataDict = purchaseRequest.getDataDict();
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            // Each product entry nests its receipt, type and dates under purchase_info. Every
            // PurchaseInfo built in this class gets the same fixed third and fourth constructor
            // arguments.
            ArrayList<HashMap<String, Object>> productArray = NSDictionary.getArrayForKey(dataDict, "products");
            if (productArray != null) {
                for (HashMap<String, Object> productData : productArray) {
                    String productID = NSDictionary.getStringForKey(productData, "product_id");
                    HashMap<String, Object> purchaseInfoData = NSDictionary.getDictionaryForKey(productData, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoData, "receipt");
                    String type = NSDictionary.getStringForKey(purchaseInfoData, "type");
                    Date createAt = NSDictionary.getDateForKey(purchaseInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(purchaseInfoData, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(createAt);
                    purchaseInfo.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(productID, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            // membership_id keys both the SubscriptionInfo and its invoice. The product comes from
            // the entry itself, while the dates and number come from its subscription_info.
            ArrayList<HashMap<String, Object>> membershipArray = NSDictionary.getArrayForKey(dataDict, "memberships");
            if (membershipArray != null) {
                for (HashMap<String, Object> membershipData : membershipArray) {
                    String membershipID = NSDictionary.getStringForKey(membershipData, "membership_id");
                    String productID = NSDictionary.getStringForKey(membershipData, "product_id");
                    HashMap<String, Object> subscriptionInfoData = NSDictionary.getDictionaryForKey(membershipData, "subscription_info");
                    Date createAt = NSDictionary.getDateForKey(subscriptionInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(subscriptionInfoData, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoData, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipID);
                    subscriptionInfo.setCreatedDate(createAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productID);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice invoice = new MembershipInvoice(membershipID, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            // The invoice takes "amount" as given, sign included, while the PointsInfo records
            // total_amount and a used amount of zero. Example: amount 100 and total_amount 500
            // give an invoice of 100 and an info with total 500 and 0 used. Both numbers are
            // unboxed with longValue, so each points_info must contain them.
            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(dataDict, "points");
            if (pointsArray != null) {
                for (HashMap<String, Object> pointsData : pointsArray) {
                    String pointsID = NSDictionary.getStringForKey(pointsData, "points_id");
                    String productID = NSDictionary.getStringForKey(pointsData, "product_id");
                    HashMap<String, Object> pointInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
                    Number amount = NSDictionary.getNumberForKey(pointInfoData, "amount");
                    Number totalAmount = NSDictionary.getNumberForKey(pointInfoData, "total_amount");
                    Date refillAt = NSDictionary.getDateForKey(pointInfoData, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(pointsID);
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productID);
                    pointsInfo.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointsID, amount.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                // Reports the identifier of the request's product and the request's points, not
                // values taken from the response.
                getDelegate().paymentAgentDidPurchaseProductForIdentifier(this, purchaseRequest.getProduct().getIdentifier(),
                        purchaseRequest.getPoints(), invoices);
            }

        } else if (request instanceof JalsavoPaymentPurchasesRequest) {
            // Parses the same three optional arrays in the same order as the single-purchase
            // branch. Only the final delegate call differs, which passes the list's identifiers.
            JalsavoPaymentPurchasesRequest purchasesRequest = (JalsavoPaymentPurchasesRequest) request;
            HashMap<String, Object> dataDict = purchasesRequest.getDataDict();
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productArray = NSDictionary.getArrayForKey(dataDict, "products");
            if (productArray != null) {
                for (HashMap<String, Object> productData : productArray) {
                    String productID = NSDictionary.getStringForKey(productData, "product_id");
                    HashMap<String, Object> purchaseInfoData = NSDictionary.getDictionaryForKey(productData, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoData, "receipt");
                    String type = NSDictionary.getStringForKey(purchaseInfoData, "type");
                    Date createAt = NSDictionary.getDateForKey(purchaseInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(purchaseInfoData, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(createAt);
                    purchaseInfo.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(productID, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipArray = NSDictionary.getArrayForKey(dataDict, "memberships");
            if (membershipArray != null) {
                for (HashMap<String, Object> membershipData : membershipArray) {
                    String membershipID = NSDictionary.getStringForKey(membershipData, "membership_id");
                    String productID = NSDictionary.getStringForKey(membershipData, "product_id");
                    HashMap<String, Object> subscriptionInfoData = NSDictionary.getDictionaryForKey(membershipData, "subscription_info");
                    Date createAt = NSDictionary.getDateForKey(subscriptionInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(subscriptionInfoData, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoData, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipID);
                    subscriptionInfo.setCreatedDate(createAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productID);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice invoice = new MembershipInvoice(membershipID, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(dataDict, "points");
            if (pointsArray != null) {
                for (HashMap<String, Object> pointsData : pointsArray) {
                    String pointsID = NSDictionary.getStringForKey(pointsData, "points_id");
                    String productID = NSDictionary.getStringForKey(pointsData, "product_id");
                    HashMap<String, Object> pointInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
                    Number amount = NSDictionary.getNumberForKey(pointInfoData, "amount");
                    Number totalAmount = NSDictionary.getNumberForKey(pointInfoData, "total_amount");
                    Date refillAt = NSDictionary.getDateForKey(pointInfoData, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(pointsID);
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productID);
                    pointsInfo.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointsID, amount.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidPurchaseProductListForIdentifiers(this, purchasesRequest.getProductIdentifiers(),
                        purchasesRequest.getPoints(), invoices);
            }

        } else if (request instanceof JalsavoPaymentRestoreRequest) {
            // Reads only "products". Any memberships or points in the reply are ignored, which is
            // why this list is typed ProductInvoice.
            JalsavoPaymentRestoreRequest restoreRequest = (JalsavoPaymentRestoreRequest) request;
            ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();
            HashMap<String, Object> dataDict = restoreRequest.getDataDict();
            ArrayList<HashMap<String, Object>> productArray = NSDictionary.getSafeArrayForKey(dataDict, "products");
            for (HashMap<String, Object> productData : productArray) {
                String productID = NSDictionary.getStringForKey(productData, "product_id");
                HashMap<String, Object> purchaseInfoData = NSDictionary.getDictionaryForKey(productData, "purchase_info");
                String receipt = NSDictionary.getStringForKey(purchaseInfoData, "receipt");
                String type = NSDictionary.getStringForKey(purchaseInfoData, "type");
                Date createAt = NSDictionary.getDateForKey(purchaseInfoData, "created_at");
                Date expiredAt = NSDictionary.getDateForKey(purchaseInfoData, "expired_at");

                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                purchaseInfo.setPurchaseDate(createAt);
                purchaseInfo.setExpiredDate(expiredAt);

                ProductInvoice invoice = new ProductInvoice(productID, purchaseInfo);
                invoices.add(invoice);
            }
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidRestoreProducts(this, invoices);
            }

        } else if (request instanceof JalsavoPaymentPurchaseInfoExchangeRequest) {
            // Parses the same three-array layout as a purchase. The callback echoes the purchase
            // info and identifier held on the request.
            JalsavoPaymentPurchaseInfoExchangeRequest purchaseInfoExchangeRequest = (JalsavoPaymentPurchaseInfoExchangeRequest) request;
            HashMap<String, Object> dataDict = purchaseInfoExchangeRequest.getDataDict();
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productArray = NSDictionary.getArrayForKey(dataDict, "products");
            if (productArray != null) {
                for (HashMap<String, Object> productData : productArray) {
                    String productID = NSDictionary.getStringForKey(productData, "product_id");
                    HashMap<String, Object> purchaseInfoData = NSDictionary.getDictionaryForKey(productData, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoData, "receipt");
                    String type = NSDictionary.getStringForKey(purchaseInfoData, "type");
                    Date createAt = NSDictionary.getDateForKey(purchaseInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(purchaseInfoData, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(createAt);
                    purchaseInfo.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(productID, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipArray = NSDictionary.getArrayForKey(dataDict, "memberships");
            if (membershipArray != null) {
                for (HashMap<String, Object> membershipData : membershipArray) {
                    String membershipID = NSDictionary.getStringForKey(membershipData, "membership_id");
                    String productID = NSDictionary.getStringForKey(membershipData, "product_id");
                    HashMap<String, Object> subscriptionInfoData = NSDictionary.getDictionaryForKey(membershipData, "subscription_info");
                    Date createAt = NSDictionary.getDateForKey(subscriptionInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(subscriptionInfoData, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoData, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipID);
                    subscriptionInfo.setCreatedDate(createAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productID);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice invoice = new MembershipInvoice(membershipID, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(dataDict, "points");
            if (pointsArray != null) {
                for (HashMap<String, Object> pointsData : pointsArray) {
                    String pointsID = NSDictionary.getStringForKey(pointsData, "points_id");
                    String productID = NSDictionary.getStringForKey(pointsData, "product_id");
                    HashMap<String, Object> pointInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
                    Number amount = NSDictionary.getNumberForKey(pointInfoData, "amount");
                    Number totalAmount = NSDictionary.getNumberForKey(pointInfoData, "total_amount");
                    Date refillAt = NSDictionary.getDateForKey(pointInfoData, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(pointsID);
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productID);
                    pointsInfo.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointsID, amount.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidExchangePurchaseInfo(this, purchaseInfoExchangeRequest.getPurchaseInfo(),
                        purchaseInfoExchangeRequest.getIdentifier(), invoices);
            }

        } else if (request instanceof JalsavoPaymentTokenExchangeRequest) {
            // Handled like the purchase-info exchange, with the original token object passed back
            // to the delegate.
            JalsavoPaymentTokenExchangeRequest tokenExchangeRequest = (JalsavoPaymentTokenExchangeRequest) request;
            HashMap<String, Object> dataDict = tokenExchangeRequest.getDataDict();
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productArray = NSDictionary.getArrayForKey(dataDict, "products");
            if (productArray != null) {
                for (HashMap<String, Object> productData : productArray) {
                    String productID = NSDictionary.getStringForKey(productData, "product_id");
                    HashMap<String, Object> purchaseInfoData = NSDictionary.getDictionaryForKey(productData, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoData, "receipt");
                    String type = NSDictionary.getStringForKey(purchaseInfoData, "type");
                    Date createAt = NSDictionary.getDateForKey(purchaseInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(purchaseInfoData, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(createAt);
                    purchaseInfo.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(productID, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipArray = NSDictionary.getArrayForKey(dataDict, "memberships");
            if (membershipArray != null) {
                for (HashMap<String, Object> membershipData : membershipArray) {
                    String membershipID = NSDictionary.getStringForKey(membershipData, "membership_id");
                    String productID = NSDictionary.getStringForKey(membershipData, "product_id");
                    HashMap<String, Object> subscriptionInfoData = NSDictionary.getDictionaryForKey(membershipData, "subscription_info");
                    Date createAt = NSDictionary.getDateForKey(subscriptionInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(subscriptionInfoData, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoData, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipID);
                    subscriptionInfo.setCreatedDate(createAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productID);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice invoice = new MembershipInvoice(membershipID, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(dataDict, "points");
            if (pointsArray != null) {
                for (HashMap<String, Object> pointsData : pointsArray) {
                    String pointsID = NSDictionary.getStringForKey(pointsData, "points_id");
                    String productID = NSDictionary.getStringForKey(pointsData, "product_id");
                    HashMap<String, Object> pointInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
                    Number amount = NSDictionary.getNumberForKey(pointInfoData, "amount");
                    Number totalAmount = NSDictionary.getNumberForKey(pointInfoData, "total_amount");
                    Date refillAt = NSDictionary.getDateForKey(pointInfoData, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(pointsID);
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productID);
                    pointsInfo.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointsID, amount.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidExchangeToken(this, tokenExchangeRequest.getToken(), invoices);
            }

        } else if (request instanceof JalsavoPaymentConsumeRequest) {
            // Expects a non-empty "points" array, because the first entry is taken directly. Any
            // further entries are not read, and only one invoice is reported.
            JalsavoPaymentConsumeRequest consumeRequest = (JalsavoPaymentConsumeRequest) request;
            HashMap<String, Object> dataDict = consumeRequest.getDataDict();
            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(dataDict, "points");
            HashMap<String, Object> pointsData = pointsArray.get(0);
            String pointsID = NSDictionary.getStringForKey(pointsData, "points_id");
            String productID = NSDictionary.getStringForKey(pointsData, "product_id");
            HashMap<String, Object> pointInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
            Number amount = NSDictionary.getNumberForKey(pointInfoData, "amount");
            Number totalAmount = NSDictionary.getNumberForKey(pointInfoData, "total_amount");
            Date refillAt = NSDictionary.getDateForKey(pointInfoData, "refill_at");

            PointsInfo pointsInfo = new PointsInfo(pointsID);
            pointsInfo.setTotalAmount(totalAmount.longValue());
            pointsInfo.setAmountUsed(0);
            pointsInfo.setProduct(productID);
            pointsInfo.setRefillDate(refillAt);

            // Math.abs makes the reported amount positive whatever sign the server uses. Example:
            // an amount of -30 reports 30, and an amount of 30 also reports 30.
            PointsInvoice pointsInvoice = new PointsInvoice(pointsID, Math.abs(amount.longValue()), pointsInfo);
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidConsumePoints(this, consumeRequest.getPoints(), pointsInvoice);
            }

        } else if (request instanceof JalsavoPaymentCouponRegisterRequest) {
            // Uses the same products, memberships and points parsing as the purchase branches. The
            // result is keyed to the coupon held on the request.
            JalsavoPaymentCouponRegisterRequest couponRegisterRequest = (JalsavoPaymentCouponRegisterRequest) request;
            HashMap<String, Object> dataDict = couponRegisterRequest.getDataDict();
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productArray = NSDictionary.getArrayForKey(dataDict, "products");
            if (productArray != null) {
                for (HashMap<String, Object> productData : productArray) {
                    String productID = NSDictionary.getStringForKey(productData, "product_id");
                    HashMap<String, Object> purchaseInfoData = NSDictionary.getDictionaryForKey(productData, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoData, "receipt");
                    String type = NSDictionary.getStringForKey(purchaseInfoData, "type");
                    Date createAt = NSDictionary.getDateForKey(purchaseInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(purchaseInfoData, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(createAt);
                    purchaseInfo.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(productID, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipArray = NSDictionary.getArrayForKey(dataDict, "memberships");
            if (membershipArray != null) {
                for (HashMap<String, Object> membershipData : membershipArray) {
                    String membershipID = NSDictionary.getStringForKey(membershipData, "membership_id");
                    String productID = NSDictionary.getStringForKey(membershipData, "product_id");
                    HashMap<String, Object> subscriptionInfoData = NSDictionary.getDictionaryForKey(membershipData, "subscription_info");
                    Date createAt = NSDictionary.getDateForKey(subscriptionInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(subscriptionInfoData, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoData, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipID);
                    subscriptionInfo.setCreatedDate(createAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productID);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice invoice = new MembershipInvoice(membershipID, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(dataDict, "points");
            if (pointsArray != null) {
                for (HashMap<String, Object> pointsData : pointsArray) {
                    String pointsID = NSDictionary.getStringForKey(pointsData, "points_id");
                    String productID = NSDictionary.getStringForKey(pointsData, "product_id");
                    HashMap<String, Object> pointInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
                    Number amount = NSDictionary.getNumberForKey(pointInfoData, "amount");
                    Number totalAmount = NSDictionary.getNumberForKey(pointInfoData, "total_amount");
                    Date refillAt = NSDictionary.getDateForKey(pointInfoData, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(pointsID);
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productID);
                    pointsInfo.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointsID, amount.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidRegisterCoupon(this, couponRegisterRequest.getCoupon(), invoices);
            }

        } else if (request instanceof JalsavoPaymentCouponExchangeRequest) {
            // Mirrors coupon registration line for line and differs only in the delegate method it
            // calls.
            JalsavoPaymentCouponExchangeRequest couponExchangeRequest = (JalsavoPaymentCouponExchangeRequest) request;
            HashMap<String, Object> dataDict = couponExchangeRequest.getDataDict();
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productArray = NSDictionary.getArrayForKey(dataDict, "products");
            if (productArray != null) {
                for (HashMap<String, Object> productData : productArray) {
                    String productID = NSDictionary.getStringForKey(productData, "product_id");
                    HashMap<String, Object> purchaseInfoData = NSDictionary.getDictionaryForKey(productData, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoData, "receipt");
                    String type = NSDictionary.getStringForKey(purchaseInfoData, "type");
                    Date createAt = NSDictionary.getDateForKey(purchaseInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(purchaseInfoData, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(createAt);
                    purchaseInfo.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(productID, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipArray = NSDictionary.getArrayForKey(dataDict, "memberships");
            if (membershipArray != null) {
                for (HashMap<String, Object> membershipData : membershipArray) {
                    String membershipID = NSDictionary.getStringForKey(membershipData, "membership_id");
                    String productID = NSDictionary.getStringForKey(membershipData, "product_id");
                    HashMap<String, Object> subscriptionInfoData = NSDictionary.getDictionaryForKey(membershipData, "subscription_info");
                    Date createAt = NSDictionary.getDateForKey(subscriptionInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(subscriptionInfoData, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoData, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipID);
                    subscriptionInfo.setCreatedDate(createAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productID);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice invoice = new MembershipInvoice(membershipID, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(dataDict, "points");
            if (pointsArray != null) {
                for (HashMap<String, Object> pointsData : pointsArray) {
                    String pointsID = NSDictionary.getStringForKey(pointsData, "points_id");
                    String productID = NSDictionary.getStringForKey(pointsData, "product_id");
                    HashMap<String, Object> pointInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
                    Number amount = NSDictionary.getNumberForKey(pointInfoData, "amount");
                    Number totalAmount = NSDictionary.getNumberForKey(pointInfoData, "total_amount");
                    Date refillAt = NSDictionary.getDateForKey(pointInfoData, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(pointsID);
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productID);
                    pointsInfo.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointsID, amount.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidExchangeCoupon(this, couponExchangeRequest.getCoupon(), invoices);
            }

        } else if (request instanceof JalsavoPaymentRewardRequest) {
            // Builds the same three-array invoice list and reports it with the ad held on the
            // request.
            JalsavoPaymentRewardRequest rewardRequest = (JalsavoPaymentRewardRequest) request;
            HashMap<String, Object> dataDict = rewardRequest.getDataDict();
            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productArray = NSDictionary.getArrayForKey(dataDict, "products");
            if (productArray != null) {
                for (HashMap<String, Object> productData : productArray) {
                    String productID = NSDictionary.getStringForKey(productData, "product_id");
                    HashMap<String, Object> purchaseInfoData = NSDictionary.getDictionaryForKey(productData, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoData, "receipt");
                    String type = NSDictionary.getStringForKey(purchaseInfoData, "type");
                    Date createAt = NSDictionary.getDateForKey(purchaseInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(purchaseInfoData, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(createAt);
                    purchaseInfo.setExpiredDate(expiredAt);

                    ProductInvoice invoice = new ProductInvoice(productID, purchaseInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipArray = NSDictionary.getArrayForKey(dataDict, "memberships");
            if (membershipArray != null) {
                for (HashMap<String, Object> membershipData : membershipArray) {
                    String membershipID = NSDictionary.getStringForKey(membershipData, "membership_id");
                    String productID = NSDictionary.getStringForKey(membershipData, "product_id");
                    HashMap<String, Object> subscriptionInfoData = NSDictionary.getDictionaryForKey(membershipData, "subscription_info");
                    Date createAt = NSDictionary.getDateForKey(subscriptionInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(subscriptionInfoData, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoData, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipID);
                    subscriptionInfo.setCreatedDate(createAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productID);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice invoice = new MembershipInvoice(membershipID, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(dataDict, "points");
            if (pointsArray != null) {
                for (HashMap<String, Object> pointsData : pointsArray) {
                    String pointsID = NSDictionary.getStringForKey(pointsData, "points_id");
                    String productID = NSDictionary.getStringForKey(pointsData, "product_id");
                    HashMap<String, Object> pointInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
                    Number amount = NSDictionary.getNumberForKey(pointInfoData, "amount");
                    Number totalAmount = NSDictionary.getNumberForKey(pointInfoData, "total_amount");
                    Date refillAt = NSDictionary.getDateForKey(pointInfoData, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(pointsID);
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productID);
                    pointsInfo.setRefillDate(refillAt);

                    PointsInvoice invoice = new PointsInvoice(pointsID, amount.longValue(), pointsInfo);
                    invoices.add(invoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveRewardForAd(this, rewardRequest.getAd(), invoices);
            }

        } else if (request instanceof JalsavoPaymentPurchaseHistoryRequest) {
            // History entries are flat: receipt, type, dates, otid, price and points_name sit
            // directly on each purchase record rather than under purchase_info. The "purchases"
            // array is iterated without a null check.
            JalsavoPaymentPurchaseHistoryRequest purchaseHistoryRequest = (JalsavoPaymentPurchaseHistoryRequest) request;
            ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();
            HashMap<String, Object> dataDict = purchaseHistoryRequest.getDataDict();
            ArrayList<HashMap<String, Object>> purchaseArray = NSDictionary.getArrayForKey(dataDict, "purchases");
            for (HashMap<String, Object> purchaseData : purchaseArray) {
                String productID = NSDictionary.getStringForKey(purchaseData, "product_id");
                String receipt = NSDictionary.getStringForKey(purchaseData, "receipt");
                String type = NSDictionary.getStringForKey(purchaseData, "type");
                Date createdAt = NSDictionary.getDateForKey(purchaseData, "created_at");
                Date expiredAt = NSDictionary.getDateForKey(purchaseData, "expired_at");
                String otid = NSDictionary.getStringForKey(purchaseData, "otid");
                Number priceNumber = NSDictionary.getNumberForKey(purchaseData, "price");
                String pointsName = NSDictionary.getStringForKey(purchaseData, "points_name");

                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                purchaseInfo.setPurchaseDate(createdAt);
                purchaseInfo.setExpiredDate(expiredAt);
                purchaseInfo.setOtid(otid);
                // A missing price becomes 0.0f. Example: a price of 1200 is stored as 1200.0f.
                purchaseInfo.setPrice(priceNumber != null ? priceNumber.floatValue() : 0.0f);
                purchaseInfo.setPointsName(pointsName);

                ProductInvoice invoice = new ProductInvoice(productID, purchaseInfo);
                invoices.add(invoice);
            }
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquirePurchases(this, purchaseHistoryRequest.getFilter(), purchaseHistoryRequest.getRange(), invoices);
            }

        } else if (request instanceof JalsavoPaymentCouponsRequest) {
            JalsavoPaymentCouponsRequest couponsRequest = (JalsavoPaymentCouponsRequest) request;
            ArrayList<CouponInfo> infos = new ArrayList<CouponInfo>();
            // The reply is a top-level array read through getDataArray. The double cast through a
            // raw ArrayList only changes the static type, and each element is then used as a map.
            ArrayList<HashMap<String, Object>> couponArray = (ArrayList<HashMap<String, Object>>) (ArrayList) couponsRequest.getDataArray();
            for (HashMap<String, Object> couponData : couponArray) {
                String couponCode = NSDictionary.getStringForKey(couponData, "coupon_code");
                String title = NSDictionary.getStringForKey(couponData, "title");
                String productID = NSDictionary.getStringForKey(couponData, "product_id");
                String status = NSDictionary.getStringForKey(couponData, "status");

                CouponInfo couponInfo = new CouponInfo(couponCode, title, productID, status);
                // Reads all three dates from the coupon record itself. Any of them may be absent,
                // and the result of getDateForKey is stored as returned.
                couponInfo.setCreatedDate(NSDictionary.getDateForKey(couponData, "created_at"));
                couponInfo.setExpiredDate(NSDictionary.getDateForKey(couponData, "expired_at"));
                couponInfo.setExchangedDate(NSDictionary.getDateForKey(couponData, "exchanged_at"));

                infos.add(couponInfo);
            }
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquireCoupons(this, infos);
            }

        } else if (request instanceof JalsavoPaymentMembershipsRequest) {
            // Builds the full list first. Whether the single or the list callback fires depends
            // only on whether the request carried an identifier.
            JalsavoPaymentMembershipsRequest membershipsRequest = (JalsavoPaymentMembershipsRequest) request;
            ArrayList<MembershipInvoice> invoices = new ArrayList<MembershipInvoice>();
            HashMap<String, Object> dataDict = membershipsRequest.getDataDict();
            ArrayList<HashMap<String, Object>> membershipArray = NSDictionary.getArrayForKey(dataDict, "memberships");
            if (membershipArray != null) {
                for (HashMap<String, Object> membershipData : membershipArray) {
                    String membershipID = NSDictionary.getStringForKey(membershipData, "membership_id");
                    String productID = NSDictionary.getStringForKey(membershipData, "product_id");
                    HashMap<String, Object> subscriptionInfoData = NSDictionary.getDictionaryForKey(membershipData, "subscription_info");
                    Date createAt = NSDictionary.getDateForKey(subscriptionInfoData, "created_at");
                    Date expiredAt = NSDictionary.getDateForKey(subscriptionInfoData, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoData, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(membershipID);
                    subscriptionInfo.setCreatedDate(createAt);
                    subscriptionInfo.setExpiredDate(expiredAt);
                    subscriptionInfo.setProduct(productID);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice invoice = new MembershipInvoice(membershipID, subscriptionInfo);
                    invoices.add(invoice);
                }
            }

            if (membershipsRequest.getIdentifier() != null) {
                if (getDelegate() != null) {
                    // The single-membership reply takes the first invoice, so the response is
                    // expected to hold at least one membership entry for that identifier.
                    getDelegate().paymentAgentDidInquireMembershipForIdentifier(this, membershipsRequest.getIdentifier(), invoices.get(0));
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquireMemberships(this, invoices);
                }
            }

        } else if (request instanceof JalsavoPaymentPointsRequest) {
            // Parses the "points" entries like the purchase branches do, and also reads each
            // entry's status and an optional purchase record.
            JalsavoPaymentPointsRequest pointsRequest = (JalsavoPaymentPointsRequest) request;
            ArrayList<PointsInvoice> invoices = new ArrayList<PointsInvoice>();
            HashMap<String, Object> dataDict = pointsRequest.getDataDict();
            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(dataDict, "points");
            if (pointsArray != null) {
                for (HashMap<String, Object> pointsData : pointsArray) {
                    String pointsID = NSDictionary.getStringForKey(pointsData, "points_id");
                    String status = NSDictionary.getStringForKey(pointsData, "status");
                    String productID = NSDictionary.getStringForKey(pointsData, "product_id");
                    HashMap<String, Object> pointInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
                    Number amount = NSDictionary.getNumberForKey(pointInfoData, "amount");
                    Number totalAmount = NSDictionary.getNumberForKey(pointInfoData, "total_amount");
                    Date refillAt = NSDictionary.getDateForKey(pointInfoData, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(pointsID);
                    // Compares status with "activated", and any other value marks the points
                    // inactive. Each entry must carry a status string for equals to be called on
                    // it.
                    pointsInfo.setActivated(status.equals("activated"));
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productID);
                    pointsInfo.setRefillDate(refillAt);

                    // Makes the amount positive, as in the consume branch. Example: -50 is
                    // reported as 50.
                    PointsInvoice invoice = new PointsInvoice(pointsID, Math.abs(amount.longValue()), pointsInfo);

                    // Points tied to a product also get a PurchaseInfo. It is read from the same
                    // points_info dictionary (receipt, type, created_at, expired_at), flagged as
                    // using points and attached to the invoice with the product ID.
                    if (productID != null) {
                        HashMap<String, Object> purchaseInfoData = NSDictionary.getDictionaryForKey(pointsData, "points_info");
                        String receipt = NSDictionary.getStringForKey(purchaseInfoData, "receipt");
                        String type = NSDictionary.getStringForKey(purchaseInfoData, "type");
                        Date createAt = NSDictionary.getDateForKey(purchaseInfoData, "created_at");
                        Date expiredAt = NSDictionary.getDateForKey(purchaseInfoData, "expired_at");
                        PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                        purchaseInfo.setPurchaseDate(createAt);
                        purchaseInfo.setExpiredDate(expiredAt);
                        purchaseInfo.setUsesPoints(true);

                        invoice.setPurchaseInfo(purchaseInfo, productID);
                    }

                    invoices.add(invoice);
                }
            }

            // Uses the same rule as memberships: with an identifier, only the first invoice is
            // reported, and the list is expected to be non-empty.
            if (pointsRequest.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquirePointsForIdentifier(this, pointsRequest.getIdentifier(), invoices.get(0));
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquirePoints(this, invoices);
                }
            }

        } else if (request instanceof JalsavoPaymentAdultRequest) {
            JalsavoPaymentAdultRequest adultRequest = (JalsavoPaymentAdultRequest) request;
            HashMap<String, Object> dataDict = adultRequest.getDataDict();
            // The explicit default applies when the response has no "adult" key, so a missing
            // value reports false.
            boolean adult = NSDictionary.getBoolForKey(dataDict, "adult", false);
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquireAdult(this, adult);
            }

        } else if (request instanceof JalsavoPaymentDateRequest) {
            JalsavoPaymentDateRequest dateRequest = (JalsavoPaymentDateRequest) request;
            HashMap<String, Object> dataDict = dateRequest.getDataDict();
            // Passes the server's timestamp to the delegate as returned by getDateForKey.
            Date timestamp = NSDictionary.getDateForKey(dataDict, "timestamp");
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveCurrentDate(this, timestamp);
            }
        }
    }

    /**
     * Follows the same type chain as didFinishToRequest and passes statusCode to the matching
     * failure callback. Only the two purchase branches do more. A 401, and a 493 when the points
     * prompt, first show an alert on the main thread and report the failure from the alert's
     * handler. In those cases the delegate hears of the failure only after the alert is dismissed.
     */
    private void didFailToRequestWithError(JalsavoPaymentRequest request, int statusCode) {

        if (request instanceof JalsavoPaymentProductRequest) {
            JalsavoPaymentProductRequest productRequest = (JalsavoPaymentProductRequest) request;
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveProductsForIdentifiersWithError(this, productRequest.getIdentifiers(), statusCode);
            }

        } else if (request instanceof JalsavoPaymentPurchaseByPointsRequest) {
            final JalsavoPaymentPurchaseByPointsRequest purchaseRequest = (JalsavoPaymentPurchaseByPointsRequest) request;

            // Shows the login alert for a 401 no matter which points, if any, were used.
            if (statusCode == 401) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
                        alertMessageWithHandler(message, new RunBlock() {
                            @Override
                            public void run(Object aObject) {
                                if (getDelegate() != null) {
                                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(JalsavoPaymentAgent.this, purchaseRequest.getProduct().getIdentifier(), purchaseRequest.getPoints(), statusCode);
                                }
                            }
                        });
                    }
                });

            } else if (statusCode == 493 && (purchaseRequest.getPoints() != null && purchaseRequest.getPoints().promptsPurchase())) {
                // Alerts on 493 only when points were given and they prompt. With no points, or
                // points that do not prompt, a 493 falls through to the plain callback below. The
                // message names the points through the product's points name for that identifier.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = String.format(BKResources.getLocalizedString(R.string.msg_store_026, "%s 부족으로 구매에 실패했습니다."), purchaseRequest.getProduct().getPointsNameForPoints(purchaseRequest.getPoints().getIdentifier()));
                        alertMessageWithHandler(message, new RunBlock() {
                            @Override
                            public void run(Object aObject) {
                                if (getDelegate() != null) {
                                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(JalsavoPaymentAgent.this, purchaseRequest.getProduct().getIdentifier(), purchaseRequest.getPoints(), statusCode);
                                }
                            }
                        });
                    }
                });

            } else {
                // Covers every other code, including the helper's non-200 status codes and 493
                // without prompting points. The delegate is told at once with no alert.
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(this, purchaseRequest.getProduct().getIdentifier(), purchaseRequest.getPoints(), statusCode);
                }
            }

        } else if (request instanceof JalsavoPaymentPurchasesRequest) {
            final JalsavoPaymentPurchasesRequest purchasesRequest = (JalsavoPaymentPurchasesRequest) request;

            if (statusCode == 401) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
                        alertMessageWithHandler(message, new RunBlock() {
                            @Override
                            public void run(Object aObject) {
                                if (getDelegate() != null) {
                                    getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(JalsavoPaymentAgent.this, purchasesRequest.getProductIdentifiers(), purchasesRequest.getPoints(), statusCode);
                                }
                            }
                        });
                    }
                });

            } else if (statusCode == 493 && (purchasesRequest.getPoints() != null && purchasesRequest.getPoints().promptsPurchase())) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Names the points through the first product of the list, so the request
                        // is expected to hold at least one product.
                        JalsavoProduct product = purchasesRequest.getProducts().get(0);
                        String message = String.format(BKResources.getLocalizedString(R.string.msg_store_026, "%s 부족으로 구매에 실패했습니다."), product.getPointsNameForPoints(purchasesRequest.getPoints().getIdentifier()));
                        alertMessageWithHandler(message, new RunBlock() {
                            @Override
                            public void run(Object aObject) {
                                if (getDelegate() != null) {
                                    getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(JalsavoPaymentAgent.this, purchasesRequest.getProductIdentifiers(), purchasesRequest.getPoints(), statusCode);
                                }
                            }
                        });
                    }
                });

            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(this, purchasesRequest.getProductIdentifiers(), purchasesRequest.getPoints(), statusCode);
                }
            }

        } else if (request instanceof JalsavoPaymentRestoreRequest) {
            // Restore failures carry only the code, because the request holds no arguments to
            // echo.
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToRestoreProductsWithError(this, statusCode);
            }

        } else if (request instanceof JalsavoPaymentPurchaseInfoExchangeRequest) {
            JalsavoPaymentPurchaseInfoExchangeRequest purchaseInfoExchangeRequest = (JalsavoPaymentPurchaseInfoExchangeRequest) request;
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangePurchaseInfoWithError(this, purchaseInfoExchangeRequest.getPurchaseInfo(), purchaseInfoExchangeRequest.getIdentifier(), statusCode);
            }

        } else if (request instanceof JalsavoPaymentTokenExchangeRequest) {
            JalsavoPaymentTokenExchangeRequest tokenExchangeRequest = (JalsavoPaymentTokenExchangeRequest) request;
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangeTokenWithError(this, tokenExchangeRequest.getToken(), statusCode);
            }

        } else if (request instanceof JalsavoPaymentConsumeRequest) {
            JalsavoPaymentConsumeRequest consumeRequest = (JalsavoPaymentConsumeRequest) request;
            if (getDelegate() != null) {
                // Reports the amount that was asked for, taken from the request, since no server
                // amount exists on failure.
                getDelegate().paymentAgentDidFailToConsumePointsWithError(this, consumeRequest.getPoints(), consumeRequest.getAmount(), statusCode);
            }

        } else if (request instanceof JalsavoPaymentCouponRegisterRequest) {
            JalsavoPaymentCouponRegisterRequest couponRegisterRequest = (JalsavoPaymentCouponRegisterRequest) request;
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToRegisterCouponWithError(this, couponRegisterRequest.getCoupon(), statusCode);
            }

        } else if (request instanceof JalsavoPaymentCouponExchangeRequest) {
            JalsavoPaymentCouponExchangeRequest couponExchangeRequest = (JalsavoPaymentCouponExchangeRequest) request;
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangeCouponWithError(this, couponExchangeRequest.getCoupon(), statusCode);
            }

        } else if (request instanceof JalsavoPaymentRewardRequest) {
            JalsavoPaymentRewardRequest rewardRequest = (JalsavoPaymentRewardRequest) request;
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveRewardForAdWithError(this, rewardRequest.getAd(), statusCode);
            }

        } else if (request instanceof JalsavoPaymentPurchaseHistoryRequest) {
            JalsavoPaymentPurchaseHistoryRequest purchaseHistoryRequest = (JalsavoPaymentPurchaseHistoryRequest) request;
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquirePurchasesWithError(this, purchaseHistoryRequest.getFilter(), purchaseHistoryRequest.getRange(), statusCode);
            }

        } else if (request instanceof JalsavoPaymentCouponsRequest) {
            JalsavoPaymentCouponsRequest couponsRequest = (JalsavoPaymentCouponsRequest) request;
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquireCouponsWithError(this, statusCode);
            }

        } else if (request instanceof JalsavoPaymentMembershipsRequest) {
            JalsavoPaymentMembershipsRequest membershipsRequest = (JalsavoPaymentMembershipsRequest) request;
            // Uses the same identifier test as the success branch to choose between the single and
            // list failure callbacks.
            if (membershipsRequest.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquireMembershipForIdentifierWithError(this, membershipsRequest.getIdentifier(), statusCode);
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquireMembershipsWithError(this, statusCode);
                }
            }

        } else if (request instanceof JalsavoPaymentPointsRequest) {
            JalsavoPaymentPointsRequest pointsRequest = (JalsavoPaymentPointsRequest) request;
            if (pointsRequest.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquirePointsForIdentifierWithError(this, pointsRequest.getIdentifier(), statusCode);
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquirePointsWithError(this, statusCode);
                }
            }

        } else if (request instanceof JalsavoPaymentAdultRequest) {
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquireAdultWithError(this, statusCode);
            }

        } else if (request instanceof JalsavoPaymentDateRequest) {
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveCurrentDateWithError(this, statusCode);
            }
        }
    }

    // - Helpers

    private boolean promptsPurchaseForProduct(JalsavoProduct product, StorePoints points) {
        // Worked cases: a product that does not prompt gives false whatever the points. A
        // prompting product with null points gives true. A prompting product with prompting points
        // gives true. A prompting product with non-prompting points gives false, so
        // purchaseProduct sends the request without asking.
        if (!product.promptsPurchase()) {
            return false;
        }
        if (points == null || points.promptsPurchase()) {
            return true;
        }
        return false;
    }

    // - NSURLConnection.Delegate

    @Override
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        // Acts only on a non-200 status. It reports the failure, removes the mapping and stops the
        // loop, so later data and finish callbacks for this connection find no request and do
        // nothing. A 200 leaves the mapping in place for the body to arrive.
        JalsavoPaymentRequest request = getRequestForConnection(connection);
        int statusCode = response.getStatusCode();
        // Logs the status and the request path only in debuggable builds.
        if (BaseKit.isDebuggable()) {
            Log.d("JalsavoPaymentAgent", String.format("statusCode: %d", statusCode));
            Log.d("JalsavoPaymentAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }
        if (statusCode != 200) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        }
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection connection, byte[] bytes, int length) {
        // Only a JalsavoPaymentDataRequest buffers the body, and zero-length chunks are skipped. A
        // null request, meaning one already reported, fails the instanceof test and is ignored.
        JalsavoPaymentRequest request = getRequestForConnection(connection);
        if (request instanceof JalsavoPaymentDataRequest) {
            JalsavoPaymentDataRequest dataRequest = (JalsavoPaymentDataRequest) request;
            if (length > 0) {
                dataRequest.appendData(bytes, length);
            }
        }
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection connection) {
        // buildData turns the buffered bytes into the data that didFinishToRequest reads. When it
        // returns false, the request is reported as failed with 501 instead. On every path the
        // report comes before the mapping is removed and the loop is stopped.
        JalsavoPaymentRequest request = getRequestForConnection(connection);
        if (request instanceof JalsavoPaymentDataRequest) {
            JalsavoPaymentDataRequest dataRequest = (JalsavoPaymentDataRequest) request;
            if (!dataRequest.buildData()) {
                didFailToRequestWithError(dataRequest, 501);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            } else {
                didFinishToRequest(dataRequest);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
        } else if (request != null) {
            // Requests that are not JalsavoPaymentDataRequest never buffer a body. They go
            // straight to didFinishToRequest with whatever data they already hold.
            didFinishToRequest(request);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFailWithError(NSURLConnection connection, int statusCode) {
        // The connection's own statusCode is not forwarded. Every connection failure reaches the
        // delegate as -1001, through the same type chain as other failures.
        JalsavoPaymentRequest request = getRequestForConnection(connection);
        if (request != null) {
            didFailToRequestWithError(request, -1001);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    // Purchase confirmation prompt (message number 9001); button 1 confirms, anything else cancels with 206
    protected void didClickButtonAtIndex(int buttonIndex, int messageNumber) {
        // Only message 9001 is handled. Other message numbers leave the stored purchase fields
        // untouched.
        switch (messageNumber) {
            case 9001: {
                if (buttonIndex == 1) {
                    // Reuses the product and points stored by purchaseProduct, and the request
                    // goes through sendRequest like any other. Its result arrives through the
                    // by-points branches.
                    JalsavoPaymentPurchaseByPointsRequest purchaseRequest = new JalsavoPaymentPurchaseByPointsRequest(mProductToPurchase, mPointsForPurchase);
                    purchaseRequest.setSession(getSession());
                    purchaseRequest.setAppID(getIdentifier());
                    sendRequest(purchaseRequest);
                } else {
                    if (getDelegate() != null) {
                        // Reports the cancel through the stored fields, so they must still hold
                        // the pending purchase when the click arrives.
                        getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(this, mProductToPurchase.getIdentifier(), mPointsForPurchase, 206);
                    }
                }
                // Cleared on both branches, so a later click cannot resend or cancel the same
                // purchase again.
                mProductToPurchase = null;
                mPointsForPurchase = null;
                break;
            }
        }
    }

}
