/*
 * Acts as the single front for a store service. It builds request objects for catalog panes,
 * banners, showcases and collections, for metadata lookups, file and image downloads, event
 * submissions and device tokens. Each request runs on an operation queue thread inside that
 * thread's run loop, and mRequests maps every live connection or stream back to its request.
 * Connection and stream callbacks parse or save the response, notify the Delegate and any request
 * handler, then stop that loop. Payment work goes to one PaymentAgent per store, and the pending
 * product queries, purchases, restores and handlers kept here turn each agent callback into a
 * Delegate call.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusImageRegistry;
import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.FileHandle;
import net.jalsavo.papyrus.basekit.FtpStream;
import net.jalsavo.papyrus.basekit.HttpStream;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSInputStream;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSStream;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.NSURLConnection;
import net.jalsavo.papyrus.basekit.NSURLResponse;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.BogusPaymentAgent;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.GooglePaymentAgent;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.OneStorePaymentAgent;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * One instance is the delegate of its own URL connections, download streams and payment agents, so
 * every result passes through the callback sections at the end of the class before it reaches the
 * Delegate.
 */
public class StoreAgent implements NSURLConnection.Delegate, NSStream.Delegate, PaymentAgent.Delegate, JalsavoPaymentAgent.Delegate {
    /**
     * First key in the payment agent map. It is also the store given to products whose server
     * entry lists no stores and that are not free of charge.
     */
    private String mDefaultStore;
    /**
     * Application identifier passed to every payment agent's constructor and set as the app ID on
     * every server request. The constructor also uses it to fetch mAppSettings.
     */
    private String mIdentifier;
    private Delegate mDelegate;
    /**
     * Settings fetched for mIdentifier in the constructor. getSettings uses them only when no
     * delegate is set, and release() hands them back.
     */
    protected AppSettings mAppSettings;
    /**
     * Keys are live NSURLConnection or NSStream objects and values are the request each one
     * serves. A remote-transfer download is first stored under its connection, then under its
     * stream. Every access is synchronized on the map, because entries are written from operation
     * queue threads while the lookup and cancel methods can be called from the caller's thread.
     */
    protected HashMap<Object, StoreRequest> mRequests;
    /**
     * Runs the Runnables built by sendRequest, at most four at a time. Each one ends by running
     * its thread's run loop, and the finish, failure and cancel paths stop that loop through
     * stopRunLoopForRequest.
     */
    protected NSOperationQueue mOperationQueue;
    /**
     * Price lookups that still wait for at least one store's reply. updateProductsForPayment adds
     * them and paymentAgentDidReceiveProducts matches and removes them, both under this list's own
     * lock.
     */
    protected ArrayList<StoreProductsRequest> mProductsRequests;
    /**
     * Products between a purchase call and its success or failure callback, keyed by product
     * identifier. The callback carries only the identifier, so this map is how the StoreProduct
     * gets back to the Delegate. A second purchase of the same identifier before the first one
     * reports replaces the entry.
     */
    protected HashMap<String, StoreProduct> mPurchasingProducts;
    protected HashMap<String, StoreProduct> mRegisteringProducts;
    /**
     * Maps a store name to its agent. initPaymentStores fills it once. disablePaymentStore can
     * swap an existing entry, but no store name is ever added after construction.
     */
    protected HashMap<String, PaymentAgent> mPaymentAgents;
    /**
     * Stores that were asked to restore and have not answered yet. Restore results are reported
     * only when this list becomes empty.
     */
    protected ArrayList<String> mRestoringStores;
    /**
     * Invoices gathered from each store's restore until the last store answers. They are then
     * copied to the Delegate and the list is cleared.
     */
    protected ArrayList<ProductInvoice> mInvoicesRestoring;
    /**
     * Completion blocks from processPurchase and processToken, keyed by invoice identifier or by
     * token code. The matching exchange callback runs each one once and then removes it.
     */
    protected HashMap<String,RunBlock> mProcessingHandlers;

    /**
     * mDefaultStore and mIdentifier are set first because the settings lookup and every agent
     * constructor read them. initPaymentStores runs last, so every collection exists before any
     * agent holds this object as its delegate.
     */
    public StoreAgent(String defaultStore, String identifier) {
        mDefaultStore = defaultStore;
        mIdentifier = identifier;

        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, null);
        mRequests = new HashMap<Object, StoreRequest>();
        mOperationQueue = new NSOperationQueue();
        mOperationQueue.setMaxConcurrentOperationCount(4);
        mProductsRequests = new ArrayList<StoreProductsRequest>();
        mPurchasingProducts = new HashMap<String, StoreProduct>();
        mRegisteringProducts = new HashMap<String, StoreProduct>();
        mRestoringStores = new ArrayList<String>();
        mInvoicesRestoring = new ArrayList<ProductInvoice>();
        mProcessingHandlers = new HashMap<String, RunBlock>();
        initPaymentStores();
    }

    /**
     * Creates one agent per name from getNamesOfPaymentStores and makes this object the delegate
     * of each. With default store "google" the map ends up holding "google" and "jalsavo". With
     * "jalsavo" as the default it holds that single entry.
     */
    private void initPaymentStores() {
        mPaymentAgents = new HashMap<String, PaymentAgent>();
        ArrayList<String> storeNames = getNamesOfPaymentStores();
        for (String store : storeNames) {
            PaymentAgent paymentAgent = createPaymentAgentForStore(store, mIdentifier);
            paymentAgent.setDelegate(this);
            mPaymentAgents.put(store, paymentAgent);
        }
    }

    /**
     * The default store always comes first, followed by "jalsavo" unless it already is the
     * default, so an agent for "jalsavo" is always created. The methods that cast
     * mPaymentAgents.get("jalsavo") to JalsavoPaymentAgent rely on that entry.
     */
    private ArrayList<String> getNamesOfPaymentStores() {
        ArrayList<String> array = new ArrayList<String>();
        array.add(mDefaultStore);
        if (!mDefaultStore.equals("jalsavo")) {
            array.add("jalsavo");
        }
        return array;
    }

    /**
     * Returns a new list, so callers can change it without touching the map. Its order follows
     * HashMap iteration, not the order in which stores were added.
     */
    public ArrayList<PaymentAgent> getPaymentAgents() {
        return new ArrayList<PaymentAgent>(mPaymentAgents.values());
    }

    /**
     * Picks the agent class for a store name and builds it reflectively, passing the store name
     * and then the application identifier. "uplus", "standalone" and any name not in the table all
     * get BogusPaymentAgent; for example "uplus" yields a BogusPaymentAgent built with ("uplus",
     * applicationIdentifier). Any reflection failure is printed and the method then returns null.
     */
    public static PaymentAgent createPaymentAgentForStore(String store, String applicationIdentifier) {
        HashMap<String, Class<?>> StoreClasses = new HashMap<String, Class<?>>();
        StoreClasses.put("google",     GooglePaymentAgent.class);
        StoreClasses.put("jalsavo",    JalsavoPaymentAgent.class);
        StoreClasses.put("onestore",   OneStorePaymentAgent.class);
        StoreClasses.put("uplus",      BogusPaymentAgent.class);
        StoreClasses.put("standalone", BogusPaymentAgent.class);

        Class<?> clazz = StoreClasses.get(store);
        if (clazz == null) {
            clazz = BogusPaymentAgent.class;
        }

        PaymentAgent result = null;
        try {
            // Every class in the table must declare a constructor taking (String store, String
            // applicationIdentifier) in that order. getDeclaredConstructor finds such a
            // constructor whatever its visibility, and newInstance then needs access to it.
            Constructor<?> constructor = clazz.getDeclaredConstructor(String.class, String.class);
            result = (PaymentAgent)constructor.newInstance(store, applicationIdentifier);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * The delegate supplies the session and settings for every request and payment agent, and it
     * receives all results. While it is null, requests go out with a null session key and with
     * mAppSettings, and only request handlers and processing handlers hear about results.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }


    public Delegate getDelegate() {
        return mDelegate;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    //  API
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void updatePanesOfName(final String name,
                                  final String category,
                                  final StoreCatalog catalog,
                                  final RunBlock handler) {
        // Every server request in the API section is built the same way. The request object
        // records what it is for. The session key, settings and app ID are then read at call time,
        // so a session change affects only requests made afterwards. sendRequest queues the
        // request, and didFinishToRequest later updates the catalog, tells the Delegate and runs
        // handler.
        final StorePanesRequest request = new StorePanesRequest(catalog, name, category, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void updateBannerOfName(final String name,
                                   final String category,
                                   final StoreCatalog catalog,
                                   final RunBlock handler) {
        // Same flow as panes. didFinishToRequest replaces the named banner with the array found
        // under the reply's "banners" dictionary.
        final StoreBannerRequest request = new StoreBannerRequest(catalog, name, category, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void updateShowcaseOfName(final String name,
                                     final String category,
                                     final NSRange range,
                                     final CatalogSortRule rule,
                                     final StoreCatalog catalog,
                                     final RunBlock handler) {
        // range pages through the showcase. didFinishToRequest clears the stored showcase only
        // when range.location is 0 and otherwise appends, so the first page has to be requested
        // before any later page.
        final StoreShowcaseRequest request = new StoreShowcaseRequest(catalog, name, category, range, rule, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void updateCollectionOfName(final String name,
                                       final String category,
                                       final NSRange range,
                                       final CatalogSortRule rule,
                                       final StoreCatalog catalog,
                                       final RunBlock handler) {
        // Paged the same way as showcases. A range starting at 0 resets the named collection, and
        // later ranges add to it.
        final StoreCollectionRequest request = new StoreCollectionRequest(catalog, name, category, range, rule, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void updateProductsForPayment(HashMap<String,StoreProduct> products) {
        // One request gathers price data from every store that sells any of the given products.
        // For each agent, the identifiers of products whose store list names that agent's store
        // are recorded on the request and queried from that agent. Example: with default store
        // "google", product A sold in ["google","jalsavo"] and product B in ["jalsavo"], google is
        // asked for [A] and jalsavo for [A, B]. The Delegate hears about it once both have
        // answered.
        StoreProductsRequest request = new StoreProductsRequest(products);

        // set productsForStore
        for (String store : mPaymentAgents.keySet()) {
            PaymentAgent paymentAgent = mPaymentAgents.get(store);
            ArrayList<String> identifiers = new ArrayList<String>();
            for (StoreProduct product : products.values()) {
                ArrayList<String> stores = product.getStores();
                if (stores.contains(store)) {
                    String identifier = product.getIdentifier();
                    identifiers.add(identifier);
                }
            }
            // Stores that sell none of the products are skipped, so they are neither queried nor
            // waited for.
            if (identifiers.size() > 0) {
                request.setIdentifiersForStore(identifiers, store);
                paymentAgent.queryProductsForIdentifiers(identifiers);
            }
        }

        // register request
        if (request.hasRemainingStores()) {
            // The request is kept only while hasRemainingStores reports a store to wait for.
            // paymentAgentDidReceiveProducts can reach a request only through this list, so a call
            // that queried no store gets no storeAgentDidUpdateProductsForPayment.
            synchronized (mProductsRequests) {
                mProductsRequests.add(request);
            }
        }
    }

    /**
     * Replaces a configured store's agent with a BogusPaymentAgent under the same name, with this
     * object as its delegate. Every later purchase, restore or query for that store then goes to
     * the new agent. A name with no agent is ignored, so this method can never add a store.
     */
    public void disablePaymentStore(String store) {
        PaymentAgent paymentAgent = mPaymentAgents.get(store);
        if (paymentAgent == null) {
            return;
        }
        paymentAgent = new BogusPaymentAgent(store, mIdentifier);
        paymentAgent.setDelegate(this);
        mPaymentAgents.put(store, paymentAgent);
    }

    public void purchaseProduct(StoreProduct product, String store, StorePoints points) {
        // The product is recorded under its identifier before the agent is asked to buy it, so the
        // purchase callbacks can find it even if the agent answers at once. store must be one of
        // the names in mPaymentAgents.
        PaymentAgent paymentAgent = mPaymentAgents.get(store);
        PaymentProduct paymentProduct = product.getPaymentProductForStore(store);
        mPurchasingProducts.put(product.getIdentifier(), product);
        paymentAgent.purchaseProduct(paymentProduct, points);
    }

    public void purchaseProductList(ArrayList<StoreProduct> products, String store, StorePoints points) {
        // Every product is recorded before the single list purchase is sent. The list callbacks
        // map each identifier they report back to its StoreProduct.
        PaymentAgent paymentAgent = mPaymentAgents.get(store);
        ArrayList<PaymentProduct> paymentProducts = new ArrayList<PaymentProduct>();
        for (StoreProduct product : products) {
            PaymentProduct paymentProduct = product.getPaymentProductForStore(store);
            paymentProducts.add(paymentProduct);
            mPurchasingProducts.put(product.getIdentifier(), product);
        }
        paymentAgent.purchaseProductList(paymentProducts, points);
    }

    public void completePurchase(ProductInvoice invoice) {
        // The invoice's purchase info names the store that sold the product, and only that store's
        // agent is asked to complete it.
        PurchaseInfo purchaseInfo = invoice.getPurchaseInfo();
        String store = purchaseInfo.getStore();
        PaymentAgent paymentAgent = mPaymentAgents.get(store);
        paymentAgent.completePurchase(invoice);
    }

    public void restorePurchases() {
        // Each store is added to mRestoringStores just before its agent is asked, and the restore
        // callbacks remove it again. Results go to the Delegate once no store is left. Calling
        // this again before every store has answered adds each name a second time.
        // ArrayList.remove drops one occurrence per callback, so the report then waits for both
        // rounds.
        for (String store : mPaymentAgents.keySet()) {
            PaymentAgent paymentAgent = mPaymentAgents.get(store);
            mRestoringStores.add(store);
            paymentAgent.restorePurchases();
        }
    }

    /**
     * Points, coupons, ad rewards, membership and points inquiries, the adult check and the
     * current date are all handled only by the "jalsavo" agent.
     */
    public void consumePoints(StorePoints points, long amount) {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        paymentAgent.consumePoints(points, amount);
    }

    public void submitEvent(StoreEvent event) {
        // didFinishToRequest and didFailToRequestWithError check for the "submit" action before
        // reporting. The reply may carry a "token", which becomes a StoreToken for the Delegate.
        final StoreEventRequest request = new StoreEventRequest(event, "submit");
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void registerCoupon(StoreCoupon coupon) {
        // Coupon, ad reward and token requests all go to the "jalsavo" agent. Their outcomes come
        // back through the matching paymentAgent callbacks and are passed on to the Delegate
        // unchanged.
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        paymentAgent.registerCoupon(coupon);
    }

    public void exchangeCoupon(StoreCoupon coupon) {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        paymentAgent.exchangeCoupon(coupon);
    }

    public void requestRewardForAd(StoreAd ad) {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        paymentAgent.requestRewardForAd(ad);
    }

    public void exchangeToken(StoreToken token) {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        paymentAgent.exchangeToken(token);
    }

    /**
     * Membership and points inquiries take no handler. Results reach the Delegate only through the
     * paymentAgentDidInquire callbacks.
     */
    public void inquireMembershipForIdentifier(String identifier) {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        paymentAgent.inquireMembershipForIdentifier(identifier);
    }

    public void inquireMemberships() {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        paymentAgent.inquireMemberships();
    }

    public void inquirePointsForIdentifier(String identifier) {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        paymentAgent.inquirePointsForIdentifier(identifier);
    }

    public void inquirePoints() {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        paymentAgent.inquirePoints();
    }

    public void inquireAdult() {
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        paymentAgent.inquireAdult();
    }

    public void processPurchase(ProductInvoice productInvoice, RunBlock handler) {
        // The handler is stored under the invoice identifier before the exchange starts, and the
        // same identifier goes to the agent so the exchange callbacks can find the handler. The
        // handler gets the resulting invoices, or an empty list on failure. A second call with the
        // same invoice identifier before the first completes replaces the first handler, which
        // then never runs.
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        mProcessingHandlers.put(productInvoice.getIdentifier(), handler);
        paymentAgent.exchangePurchaseInfo(productInvoice.getPurchaseInfo(), productInvoice.getIdentifier());
    }

    public void processToken(StoreToken token, RunBlock handler) {
        // Keyed by the token code. Unlike processPurchase, the outcome also reaches the Delegate
        // through storeAgentDidExchangeToken. A token sent through exchangeToken without this call
        // finds no handler, and only the Delegate hears the result.
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
        mProcessingHandlers.put(token.getCode(), handler);
        paymentAgent.exchangeToken(token);
    }

    public ArrayList<ProductInvoice> getProcessingPurchases() {
        // Concatenates the unfinished purchases of every agent. An agent that returns null adds
        // nothing, so with no pending work the result is an empty list rather than null.
        ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();
        for (String store : mPaymentAgents.keySet()) {
            PaymentAgent paymentAgent = mPaymentAgents.get(store);
            ArrayList<ProductInvoice> subInvoices = paymentAgent.getProcessingPurchases();
            if (subInvoices != null) {
                invoices.addAll(subInvoices);
            }
        }
        return invoices;
    }

    public boolean hasProcessingPurchases() {
        // Returns true at the first agent that reports work in progress, without asking the rest.
        for (String store : mPaymentAgents.keySet()) {
            PaymentAgent paymentAgent = mPaymentAgents.get(store);
            if (paymentAgent.hasProcessingPurchases()) {
                return true;
            }
        }
        return false;
    }

    public boolean canQueryProcessingPurchasesForStore(String store) {
        // store must be one of the names in mPaymentAgents.
        PaymentAgent paymentAgent = mPaymentAgents.get(store);
        return paymentAgent.canQueryProcessingPurchases();
    }

    public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler) {
        // Unlike the other lookups, this request also carries a store name. getStoreForCatalog
        // reads it from shared settings rather than taking mDefaultStore.
        final StoreDisplayUnitRequest request = new StoreDisplayUnitRequest(identifier, catalog, getStoreForCatalog(), handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryProductForIdentifier(String identifier, RunBlock handler) {
        // Lookups like this one finish in didFinishToRequest. It builds the model object from the
        // reply and passes it first to the Delegate, then to handler. On failure only the Delegate
        // is called and handler does not run.
        final StoreProductDataRequest request = new StoreProductDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryProductListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        // The handler receives only the products present in the reply. Identifiers that the reply
        // leaves out are skipped, so the list can be shorter than identifiers.
        final StoreProductListRequest request = new StoreProductListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }


    public void querySeriesForIdentifier(String identifier, RunBlock handler) {
        // Series, items, memberships, points and apps, single or as lists, are parsed by the same
        // pattern: look under the kind's key, then the identifier, read "title", and keep the
        // whole entry on the object.
        final StoreSeriesDataRequest request = new StoreSeriesDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        final StoreSeriesListRequest request = new StoreSeriesListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryItemForIdentifier(String identifier, RunBlock handler) {
        final StoreItemDataRequest request = new StoreItemDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryItemListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        final StoreItemListRequest request = new StoreItemListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryItemListForProductIdentifier(String productIdentifier, RunBlock handler) {
        // The result is whatever items the reply lists under "items", not a fixed set of
        // identifiers. If the reply has no "items" dictionary, the handler gets an empty list.
        final StoreItemQueryRequest request = new StoreItemQueryRequest(productIdentifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryMembershipForIdentifier(String identifier, RunBlock handler) {
        final StoreMembershipDataRequest request = new StoreMembershipDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        final StoreMembershipListRequest request = new StoreMembershipListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryPointsForIdentifier(String identifier, RunBlock handler) {
        final StorePointsDataRequest request = new StorePointsDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        final StorePointsListRequest request = new StorePointsListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryEventForIdentifier(String identifier, RunBlock handler) {
        // This is the only lookup whose handler also runs on failure, with null, before the
        // Delegate is called.
        final StoreEventDataRequest request = new StoreEventDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryAppForIdentifier(String identifier, RunBlock handler) {
        final StoreAppDataRequest request = new StoreAppDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryAppListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        final StoreAppListRequest request = new StoreAppListRequest(identifiers, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryAdForIdentifier(String identifier, RunBlock handler) {
        final StoreAdDataRequest request = new StoreAdDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryNotificationForIdentifier(String identifier, RunBlock handler) {
        final StoreNotificationDataRequest request = new StoreNotificationDataRequest(identifier, handler);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void queryCurrentDate() {
        // The date comes back from the "jalsavo" agent through paymentAgentDidReceiveCurrentDate
        // or its failure callback.
        JalsavoPaymentAgent paymentAgent = (JalsavoPaymentAgent)mPaymentAgents.get("jalsavo");
        paymentAgent.queryCurrentDate();
    }

    public void downloadItem(StoreItem item, String itemType, String path, StoreProduct product, PurchaseInfo purchaseInfo) {
        // Downloads go through a temporary file next to the destination. For path "books/a.pdf"
        // the data is written to "books/a.pdf.tmp", and that file is moved onto the destination
        // only when the transfer completes. An existing temp file is kept, and
        // connectionDidReceiveResponse counts its length as already received, so an interrupted
        // download continues instead of restarting.
        final StoreItemFileRequest request = new StoreItemFileRequest(item, itemType);
        String tempPath = path + ".tmp";
        // The parent directories and an empty temp file are created only when no temp file exists,
        // so a partial file left by an earlier failed attempt is not truncated.
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }
        request.setPath(path);
        request.setTempPath(tempPath);

        // product_id and purchase_info are added only when given. purchase_info bundles the
        // receipt, type, store and source of the purchase into one dictionary value.
        if (product != null) {
            request.setValueForKey("product_id", product.getIdentifier());
        }

        if (purchaseInfo != null) {
            HashMap<String,Object> dictionary = new HashMap<String,Object>();
            dictionary.put("receipt", purchaseInfo.getReceipt());
            dictionary.put("type", purchaseInfo.getType());
            dictionary.put("store", purchaseInfo.getStore());
            dictionary.put("source", purchaseInfo.getSource());
            request.setValueForKey("purchase_info", dictionary);
        }

        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public boolean isDownloadingItem(StoreItem item) {
        // A download is visible here only while its connection or stream is mapped in mRequests.
        // The operation thread adds that entry, so just after downloadItem returns, before the
        // queue runs the operation, this can still return false.
        StoreItemFileRequest request = getItemRequestForItem(item);
        return (request != null);
    }

    public void cancelDownloadingItem(StoreItem item) {
        // Teardown follows a fixed order. The connection is unscheduled from its loop, cancelled
        // and unmapped. For a remote transfer the stream is removed from the loop, closed and
        // unmapped. The file handle is then closed, the partial temp file deleted and the run loop
        // stopped. No Delegate callback is sent, and because the temp file is gone, the next
        // download starts from an empty file, unlike after a failure.
        StoreItemFileRequest request = getItemRequestForItem(item);
        if (request == null) {
            return;
        }
        NSURLConnection connection = getConnectionForRequest(request);
        if (connection != null) {
            connection.unscheduleFromRunLoop(request.getRunLoop());
            connection.cancel();
            removeRequestForConnection(connection);
        }
        NSStream stream = getStreamForRequest(request);
        if (stream != null) {
            stream.removeFromRunLoop(request.getRunLoop());
            stream.close();
            removeRequestForStream(stream);
        }
        // connectionDidReceiveResponse sets the file handle only on a 200 response, so it is still
        // null when cancel comes earlier.
        if (request.getFileHandle() != null) {
            FileHandle.closeFile(request.getFileHandle());
        }
        BKFileManager.removeItemAtPath(request.getTempPath());
        // Stopping the loop that sendRequest saved ends the operation that has been serving this
        // request.
        stopRunLoopForRequest(request);
    }

    public void downloadCatalog(StoreCatalog catalog, String path) {
        // Uses the same temp-file scheme as downloadItem. The request also carries the store from
        // getStoreForCatalog.
        StoreCatalogFileRequest request = new StoreCatalogFileRequest(catalog, getStoreForCatalog());
        String tempPath = path + ".tmp";
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }
        request.setPath(path);
        request.setTempPath(tempPath);
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public boolean isDownloadingCatalog(StoreCatalog catalog) {
        StoreCatalogFileRequest request = getCatalogRequestForCatalog(catalog);
        return (request != null);
    }

    public void cancelDownloadingCatalog(StoreCatalog catalog) {
        // Same teardown as cancelDownloadingItem. The request is found by catalog identifier, so
        // any StoreCatalog object with that identifier cancels it.
        StoreCatalogFileRequest request = getCatalogRequestForCatalog(catalog);
        if (request == null) {
            return;
        }
        NSURLConnection connection = getConnectionForRequest(request);
        if (connection != null) {
            connection.unscheduleFromRunLoop(request.getRunLoop());
            connection.cancel();
            removeRequestForConnection(connection);
        }
        NSStream stream = getStreamForRequest(request);
        if (stream != null) {
            stream.removeFromRunLoop(request.getRunLoop());
            stream.close();
            removeRequestForStream(stream);
        }
        if (request.getFileHandle() != null) {
            FileHandle.closeFile(request.getFileHandle());
        }
        BKFileManager.removeItemAtPath(request.getTempPath());
        stopRunLoopForRequest(request);
    }


    public void downloadImageForName(String name, boolean landscaped, boolean highResolution, StoreCatalog catalog) {
        // The image goes into the catalog's image registry directory under name. For example, base
        // path "/img" and name "cover/a.png" give "/img/cover/a.png" with temp file
        // "/img/cover/a.png.tmp". After completion didFinishDownloadForRequest registers "a.png"
        // with the registry.
        StoreImageRequest request = new StoreImageRequest(catalog, name, landscaped, highResolution);
        PapyrusImageRegistry imageRegistry = catalog.getResourceLoader().getImageRegistry();
        String basePath = imageRegistry.getBasePath();
        String path = NSString.getStringByAppendingPathComponent(basePath, name);
        String tempPath = path + ".tmp";

        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(path);
        request.setTempPath(tempPath);
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public boolean isDownloadingImageForName(String name, StoreCatalog catalog) {
        StoreImageRequest request = getImageRequestForName(name, catalog);
        return (request != null);
    }

    public void cancelDownloadingImageForName(String name, StoreCatalog catalog) {
        // Both the catalog identifier and the name must match, so the same image name can be
        // downloading for two catalogs independently.
        StoreImageRequest request = getImageRequestForName(name, catalog);
        if (request == null) {
            return;
        }
        NSURLConnection connection = getConnectionForRequest(request);
        if (connection != null) {
            connection.unscheduleFromRunLoop(request.getRunLoop());
            connection.cancel();
            removeRequestForConnection(connection);
        }
        NSStream stream = getStreamForRequest(request);
        if (stream != null) {
            stream.removeFromRunLoop(request.getRunLoop());
            stream.close();
            removeRequestForStream(stream);
        }
        if (request.getFileHandle() != null) {
            FileHandle.closeFile(request.getFileHandle());
        }
        BKFileManager.removeItemAtPath(request.getTempPath());
        stopRunLoopForRequest(request);
    }


    public void downloadAppIconForIdentifier(String identifier, StoreCatalog catalog) {
        // The icon is saved as "<identifier>_icon.png" in the registry directory. Its partial data
        // lives in a file named "icon" inside a directory named after that path plus ".tmp". For
        // identifier "abc" and base "/img", the temp file is "/img/abc_icon.png.tmp/icon", and the
        // createDirectoryAtPath call below creates "/img/abc_icon.png.tmp".
        final StoreAppIconRequest request = new StoreAppIconRequest(identifier, catalog);
        PapyrusImageRegistry imageRegistry = catalog.getResourceLoader().getImageRegistry();
        String fileName = String.format("%s_%s.png", identifier, "icon");
        String basePath = imageRegistry.getBasePath();
        String path =  NSString.getStringByAppendingPathComponent(basePath, fileName);
        String tempPath = NSString.getStringByAppendingPathComponent(NSString.getStringByAppendingPathExtension(path, "tmp"), "icon");

        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(path);
        request.setTempPath(tempPath);
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public boolean isDownloadingAppIconForIdentifier(String identifier) {
        StoreAppIconRequest request = getIconRequestForIdentifier(identifier);
        return (request != null);
    }

    public void cancelDownloadingAppIconForIdentifier(String identifier) {
        // Only the temp file is deleted here. The "<identifier>_icon.png.tmp" directory that holds
        // it stays in place.
        StoreAppIconRequest request = getIconRequestForIdentifier(identifier);
        if (request == null) {
            return;
        }
        NSURLConnection connection = getConnectionForRequest(request);
        if (connection != null) {
            connection.unscheduleFromRunLoop(request.getRunLoop());
            connection.cancel();
            removeRequestForConnection(connection);
        }
        NSStream stream = getStreamForRequest(request);
        if (stream != null) {
            stream.removeFromRunLoop(request.getRunLoop());
            stream.close();
            removeRequestForStream(stream);
        }
        if (request.getFileHandle() != null) {
            FileHandle.closeFile(request.getFileHandle());
        }
        BKFileManager.removeItemAtPath(request.getTempPath());
        stopRunLoopForRequest(request);
    }

    public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog) {
        // Same layout as app icons, with ".jpg" and "cover": identifier "abc" with base "/img"
        // gives "/img/abc_cover.jpg" and temp file "/img/abc_cover.jpg.tmp/cover".
        final StoreCoverImageRequest request = new StoreCoverImageRequest(identifier, catalog);
        PapyrusImageRegistry imageRegistry = catalog.getResourceLoader().getImageRegistry();
        String fileName = String.format("%s_%s.jpg", identifier, "cover");
        String basePath = imageRegistry.getBasePath();
        String path =  NSString.getStringByAppendingPathComponent(basePath, fileName);
        String tempPath = NSString.getStringByAppendingPathComponent(NSString.getStringByAppendingPathExtension(path, "tmp"), "cover");

        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(path);
        request.setTempPath(tempPath);
        request.setValueForKey("offset", String.valueOf(request.getReceivedSize()));
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public boolean isDownloadingCoverImageForIdentifier(String identifier) {
        StoreCoverImageRequest request = getCoverRequestForIdentifier(identifier);
        return (request != null);
    }

    public void cancelDownloadingCoverImageForIdentifier(String identifier) {
        // The cover is matched by identifier alone, whatever catalog the download was started
        // with.
        StoreCoverImageRequest request = getCoverRequestForIdentifier(identifier);
        if (request == null) {
            return;
        }
        NSURLConnection connection = getConnectionForRequest(request);
        if (connection != null) {
            connection.unscheduleFromRunLoop(request.getRunLoop());
            connection.cancel();
            removeRequestForConnection(connection);
        }
        NSStream stream = getStreamForRequest(request);
        if (stream != null) {
            stream.removeFromRunLoop(request.getRunLoop());
            stream.close();
            removeRequestForStream(stream);
        }
        if (request.getFileHandle() != null) {
            FileHandle.closeFile(request.getFileHandle());
        }
        BKFileManager.removeItemAtPath(request.getTempPath());
        stopRunLoopForRequest(request);
    }

    public void downloadFile(StoreFile file, String path) {
        // Unlike the other downloads, a generic file request gets no "offset" value. On completion
        // the Delegate receives the destination path together with the file.
        GenericFileRequest request = new GenericFileRequest(file);
        String tempPath = path + ".tmp";
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }
        request.setPath(path);
        request.setTempPath(tempPath);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public boolean isDownloadingFile(StoreFile file) {
        GenericFileRequest request = getFileRequestForFile(file);
        return (request != null);
    }

    public void cancelDownloadingFile(StoreFile file) {
        // The download is found only through the very StoreFile object that was passed to
        // downloadFile.
        GenericFileRequest request = getFileRequestForFile(file);
        if (request == null) {
            return;
        }
        NSURLConnection connection = getConnectionForRequest(request);
        if (connection != null) {
            connection.unscheduleFromRunLoop(request.getRunLoop());
            connection.cancel();
            removeRequestForConnection(connection);
        }
        NSStream stream = getStreamForRequest(request);
        if (stream != null) {
            stream.removeFromRunLoop(request.getRunLoop());
            stream.close();
            removeRequestForStream(stream);
        }
        if (request.getFileHandle() != null) {
            FileHandle.closeFile(request.getFileHandle());
        }
        BKFileManager.removeItemAtPath(request.getTempPath());
        stopRunLoopForRequest(request);
    }

    public void submitDataToURL(HashMap<String,Object> postData, Uri url) {
        // On both success and failure the Delegate gets the original postData and url back, which
        // lets it tell several submissions apart.
        final GenericDataRequest request = new GenericDataRequest(url, postData);
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void registerDeviceToken(String deviceToken) {
        // The "register" and "unregister" action strings decide which Delegate callback fires on
        // success or on failure.
        final StoreDeviceTokenRequest request = new StoreDeviceTokenRequest(deviceToken, "register");
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void unregisterDeviceToken(String deviceToken) {
        final StoreDeviceTokenRequest request = new StoreDeviceTokenRequest(deviceToken, "unregister");
        request.setSessionKey(getSessionKey());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    //  Internal
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void sendRequest(final StoreRequest request) {
        // The operation runs on a queue thread. It creates the connection and maps it to the
        // request before starting it, so the first callback can find the request. It saves this
        // thread's run loop on the request, so stopRunLoopForRequest and the cancel methods can
        // reach it later. It then schedules the connection on that loop, starts it and runs the
        // loop.
        Runnable operation = new Runnable() {
            public void run() {
                NSURLConnection connection = new NSURLConnection(request.getURLRequest(), StoreAgent.this, false);
                setRequestForConnection(request, connection);
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                NSRunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Called on every finish, failure and cancel path. The remote-transfer handoff in
     * connectionDidFinishLoading does not call it, so the same loop goes on serving the stream.
     */
    private void stopRunLoopForRequest(StoreRequest request) {
        request.getRunLoop().stop();
    }

    /**
     * Returns null when there is no delegate or the delegate has no session. The request is then
     * sent with a null session key.
     */
    private String getSessionKey() {
        CloudSession session = getSession();
        if (session != null) {
            return session.getSessionKey();
        }
        return null;
    }

    private CloudSession getSession() {
        if (mDelegate != null) {
            return mDelegate.getSessionForStoreAgent(this);
        }
        return null;
    }

    /**
     * Whenever a delegate is set, its settings are used, even if it returns null. mAppSettings is
     * used only when there is no delegate.
     */
    private AppSettings getSettings() {
        if (mDelegate != null) {
            return mDelegate.getSettingsForStoreAgent(this);
        }
        return mAppSettings;
    }

    /**
     * Reads "Store/DefaultStore" from the shared settings on every call and falls back to
     * "google". It does not consult mDefaultStore, so the two values can differ.
     */
    private String getStoreForCatalog() {
        String store = PapyrusSettings.getSharedSettings().getStringAtPath("Store/DefaultStore");
        if (store == null) {
            store = "google";
        }
        return store;
    }

    /**
     * Linear scan over all live requests under the map lock, matching the item by object identity.
     * A remote-transfer download is found under either its connection or its stream, whichever
     * currently holds it.
     */
    private StoreItemFileRequest getItemRequestForItem(StoreItem item) {
        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (request instanceof StoreItemFileRequest) {
                    StoreItemFileRequest itemRequest = (StoreItemFileRequest)request;
                    if (itemRequest.getItem() == item) {
                        return itemRequest;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches by catalog identifier string, so any StoreCatalog object with the same identifier
     * finds the download.
     */
    private StoreCatalogFileRequest getCatalogRequestForCatalog(StoreCatalog catalog) {
        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (request instanceof StoreCatalogFileRequest) {
                    StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
                    if (catalogRequest.getCatalog().getIdentifier().equals(catalog.getIdentifier())) {
                        return catalogRequest;
                    }
                }
            }
        }
        return null;
    }

    private GenericFileRequest getFileRequestForFile(StoreFile file) {
        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (request instanceof GenericFileRequest) {
                    GenericFileRequest fileRequest = (GenericFileRequest)request;
                    if (fileRequest.getFile() == file) {
                        return fileRequest;
                    }
                }
            }
        }
        return null;
    }

    private StoreImageRequest getImageRequestForName(String name, StoreCatalog catalog) {
        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (request instanceof StoreImageRequest) {
                    StoreImageRequest imageRequest = (StoreImageRequest) request;
                    if (imageRequest.getCatalog().getIdentifier().equals(catalog.getIdentifier()) && imageRequest.getName().equals(name)) {
                        return imageRequest;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Icons, and covers below, are matched by identifier string alone.
     */
    private StoreAppIconRequest getIconRequestForIdentifier(String identifier) {
        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (request instanceof StoreAppIconRequest) {
                    StoreAppIconRequest iconRequest = (StoreAppIconRequest)request;
                    if (iconRequest.getIdentifier().equals(identifier)) {
                        return iconRequest;
                    }
                }
            }
        }
        return null;
    }

    private StoreCoverImageRequest getCoverRequestForIdentifier(String identifier) {
        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (request instanceof StoreCoverImageRequest) {
                    StoreCoverImageRequest coverRequest = (StoreCoverImageRequest)request;
                    if (coverRequest.getIdentifier().equals(identifier)) {
                        return coverRequest;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the earliest pending request that still expects this identifier from this store. If
     * two pending requests share an identifier for a store, the one added first receives the
     * reply.
     */
    private StoreProductsRequest getProductsRequestContainsIdentifierForStore(String identifier, String store) {
        synchronized (mProductsRequests) {
            for (StoreProductsRequest request : mProductsRequests) {
                if (request.containsIdentifierForStore(identifier, store)) {
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * Called on the operation thread before the connection starts, so the connection callbacks
     * always find their request.
     */
    private void setRequestForConnection(StoreRequest request, NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    private void removeRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    private StoreRequest getRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            return mRequests.get(connection);
        }
    }

    /**
     * Reverse lookup by reference. It walks the keys, skips streams, and returns the connection
     * whose value is this exact request object. It returns null once the connection has been
     * replaced by a stream or removed.
     */
    private NSURLConnection getConnectionForRequest(StoreRequest request) {
        synchronized (mRequests) {
            for (Object object : mRequests.keySet()) {
                if (object instanceof NSURLConnection) {
                    NSURLConnection connection = (NSURLConnection)object;
                    StoreRequest tmpRequest = mRequests.get(connection);
                    if (tmpRequest == request) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    private void setRequestForStream(StoreRequest request, NSStream stream) {
        synchronized (mRequests) {
            mRequests.put(stream, request);
        }
    }

    private void removeRequestForStream(NSStream stream) {
        synchronized (mRequests) {
            mRequests.remove(stream);
        }
    }

    private StoreRequest getRequestForStream(NSStream stream) {
        synchronized (mRequests) {
            return mRequests.get(stream);
        }
    }

    /**
     * Same reverse lookup for streams. streamHandleEvent uses it to get the stream again as an
     * NSInputStream for reading.
     */
    private NSStream getStreamForRequest(StoreRequest request) {
        synchronized (mRequests) {
            for (Object object : mRequests.keySet()) {
                if (object instanceof NSStream) {
                    NSStream stream = (NSStream)object;
                    StoreRequest tmpRequest = mRequests.get(stream);
                    if (tmpRequest == request) {
                        return stream;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The start offset is not passed to FtpStream.
     */
    private NSStream getFtpStreamToDownloadFileWithURL(Uri url, long start) {
        return new FtpStream(url);
    }

    /**
     * Credentials in the URL's user-info part, such as "user:pw", become an HTTP Basic
     * Authorization header built from the Base64 of those bytes without line breaks. The Range
     * header asks for the rest of the file from start; for example, start 4096 gives
     * "bytes=4096-".
     */
    private NSStream getHttpStreamToDownloadFileWithURL(Uri url, long start) {
        HttpStream httpStream = new HttpStream(url);
        String userInfo = url.getUserInfo();
        if (userInfo != null) {
            String encodedUserInfo = Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP);
            String headerValue = "Basic " + encodedUserInfo;
            httpStream.setHeaderField("Authorization", headerValue);
        }
        httpStream.setHeaderField("Range", String.format("bytes=%d-", start));
        return httpStream;
    }

    // ***** request handler *****
    private void didFinishToRequest(StoreRequest request) {
        // Dispatches a finished request by its class. Catalog requests update the StoreCatalog,
        // lookups build model objects, and submissions report back. Each branch with a handler
        // calls the Delegate first and then the handler. The handler is called without a null
        // check, so every request type that takes one must be created with a non-null handler.
        if (request instanceof StorePanesRequest) {
            StorePanesRequest panesRequest = (StorePanesRequest)request;
            String name = panesRequest.getName();
            StoreCatalog catalog = panesRequest.getCatalog();
            String category = panesRequest.getCategory();
            // The reply is read as {"panes": {name: [...]}}. If either level is absent, the
            // catalog is left unchanged, but the Delegate and the handler are still told that the
            // update finished.
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(panesRequest.getDataDict(), "panes");
            if (dictionary != null) {
                ArrayList<Object> array = NSDictionary.getArrayForKey(dictionary, name);
                if (array != null) {
                    // With a category, the categorized panes of that name are reset and refilled.
                    // Without one, the plain panes are. Panes are replaced whole and have no
                    // paging.
                    if (category != null) {
                        catalog.resetCategorizedPanesOfName(name, category);
                        catalog.updateCategorizedPanesOfNameWithData(name, category, array);
                    } else {
                        catalog.resetPanesOfName(name);
                        catalog.updatePanesOfNameWithData(name, array);
                    }
                }
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidUpdatePanesOfName(this, catalog, name);
            }
            RunBlock handler = panesRequest.getHandler();
            handler.run(null);
        } else if (request instanceof StoreBannerRequest) {
            StoreBannerRequest bannerRequest = (StoreBannerRequest)request;
            String name = bannerRequest.getName();
            StoreCatalog catalog = bannerRequest.getCatalog();
            String category = bannerRequest.getCategory();
            // Banners follow the same reset-then-fill rule as panes, under the "banners" key.
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(bannerRequest.getDataDict(), "banners");
            if (dictionary != null) {
                ArrayList<Object> array = NSDictionary.getArrayForKey(dictionary, name);
                if (array != null) {
                    if (category != null) {
                        catalog.resetCategorizedBannerOfName(name, category);
                        catalog.updateCategorizedBannerOfNameWithData(name, category, array);
                    } else {
                        catalog.resetBannerOfName(name);
                        catalog.updateBannerOfNameWithData(name, array);
                    }
                }
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidUpdateBannerOfName(this, catalog, name);
            }
            RunBlock handler = bannerRequest.getHandler();
            handler.run(null);
        } else if (request instanceof StoreShowcaseRequest) {
            StoreShowcaseRequest showcaseRequest = (StoreShowcaseRequest)request;
            String name = showcaseRequest.getName();
            StoreCatalog catalog = showcaseRequest.getCatalog();
            String category = showcaseRequest.getCategory();
            NSRange range = showcaseRequest.getRange();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(showcaseRequest.getDataDict(), "showcases");
            if (dictionary != null) {
                ArrayList<Object> array = NSDictionary.getArrayForKey(dictionary, name);
                if (array != null) {
                    if (category != null) {
                        // Only the first page resets. For range location 0, length 20, the
                        // showcase is cleared and filled from the reply. A following request at
                        // location 20 adds to it.
                        if (range.location == 0) {
                            catalog.resetCategorizedShowcaseOfName(name, category);
                        }
                        catalog.updateCategorizedShowcaseOfNameWithData(name, category, array);
                    } else {
                        if (range.location == 0) {
                            catalog.resetShowcaseOfName(name);
                        }
                        catalog.updateShowcaseOfNameWithData(name, array);
                    }
                }
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidUpdateShowcaseOfName(this, catalog, name);
            }
            RunBlock handler = showcaseRequest.getHandler();
            handler.run(null);
        } else if (request instanceof StoreCollectionRequest) {
            StoreCollectionRequest collectionRequest = (StoreCollectionRequest)request;
            String name = collectionRequest.getName();
            StoreCatalog catalog = collectionRequest.getCatalog();
            String category = collectionRequest.getCategory();
            NSRange range = collectionRequest.getRange();
            // Collections are read from the same reply key as showcases and paged the same way,
            // but the data goes into the catalog's collection storage.
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(collectionRequest.getDataDict(), "showcases");
            if (dictionary != null) {
                ArrayList<Object> array = NSDictionary.getArrayForKey(dictionary, name);
                if (array != null) {
                    if (category != null) {
                        if (range.location == 0) {
                            catalog.resetCategorizedCollectionOfName(name, category);
                        }
                        catalog.updateCategorizedCollectionOfNameWithData(name, category, array);
                    } else {
                        if (range.location == 0) {
                            catalog.resetCollectionOfName(name);
                        }
                        catalog.updateCollectionOfNameWithData(name, array);
                    }
                }
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidUpdateCollectionOfName(this, catalog, name);
            }
            RunBlock handler = collectionRequest.getHandler();
            handler.run(null);
        } else if (request instanceof StoreProductDataRequest) {
            StoreProductDataRequest productRequest = (StoreProductDataRequest)request;
            String identifier = productRequest.getIdentifier();
            // The product entry is looked up under "products" and then under the identifier.
            // "free-of-charge" and "items" are taken as they are, and the whole entry is kept on
            // the StoreProduct.
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(productRequest.getDataDict(), "products");
            HashMap<String,Object> dictionaryForProduct = NSDictionary.getDictionaryForKey(dictionary, identifier);
            ArrayList<String> stores = NSDictionary.getArrayForKey(dictionaryForProduct, "stores");
            boolean freeOfCharge = NSDictionary.getBoolForKey(dictionaryForProduct, "free-of-charge");
            ArrayList<String> items = NSDictionary.getArrayForKey(dictionaryForProduct, "items");
            // A product without stores is sold through "jalsavo" if it is free of charge, and
            // otherwise through the agent's default store.
            if (stores == null || stores.size() == 0) {
                if (freeOfCharge) {
                    stores = NSArray.getArrayWithObjects(new String[] { "jalsavo" });
                } else {
                    // For example, with mDefaultStore "onestore", a paid product whose entry has
                    // an empty "stores" array is built with ["onestore"].
                    stores = NSArray.getArrayWithObjects(new String[] { mDefaultStore });
                }
            }
            StoreProduct product = new StoreProduct(identifier, stores, freeOfCharge, items, dictionaryForProduct);
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveProductForIdentifier(this, product, identifier);
            }
            RunBlock handler = productRequest.getHandler();
            handler.run(product);
        } else if (request instanceof StoreProductListRequest) {
            StoreProductListRequest productListRequest = (StoreProductListRequest)request;
            ArrayList<String> identifiers = productListRequest.getIdentifiers();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(productListRequest.getDataDict(), "products");
            ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
            for (String identifier : identifiers) {
                HashMap<String,Object> dictionaryForProduct = NSDictionary.getDictionaryForKey(dictionary, identifier);
                // Identifiers the reply does not contain are skipped, so products lists only what
                // came back, while the Delegate still receives the full identifiers list.
                if (dictionaryForProduct == null) {
                    continue;
                }
                ArrayList<String> stores = NSDictionary.getArrayForKey(dictionaryForProduct, "stores");
                boolean freeOfCharge = NSDictionary.getBoolForKey(dictionaryForProduct, "free-of-charge");
                ArrayList<String> items = NSDictionary.getArrayForKey(dictionaryForProduct, "items");
                if (stores == null || stores.size() == 0) {
                    if (freeOfCharge) {
                        stores = NSArray.getArrayWithObjects(new String[] { "jalsavo" });
                    } else {
                        stores = NSArray.getArrayWithObjects(new String[] { mDefaultStore });
                    }
                }
                StoreProduct product = new StoreProduct(identifier, stores, freeOfCharge, items, dictionaryForProduct);
                products.add(product);
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveProductListForIdentifiers(this, products, identifiers);
            }
            RunBlock handler = productListRequest.getHandler();
            handler.run(products);
        } else if (request instanceof StoreSeriesDataRequest) {
            StoreSeriesDataRequest seriesRequest = (StoreSeriesDataRequest)request;
            String identifier = seriesRequest.getIdentifier();
            // Series entries are read under "series", then the identifier. Only "title" is pulled
            // out, and the whole entry is kept on the StoreSeries.
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(seriesRequest.getDataDict(), "series");
            HashMap<String,Object> dictionaryForSeries = NSDictionary.getDictionaryForKey(dictionary, identifier);
            String title = NSDictionary.getStringForKey(dictionaryForSeries, "title");
            StoreSeries series = new StoreSeries(identifier, title, dictionaryForSeries);
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveSeriesForIdentifier(this, series, identifier);
            }
            RunBlock handler = seriesRequest.getHandler();
            handler.run(series);
        } else if (request instanceof StoreSeriesListRequest) {
            StoreSeriesListRequest seriesListRequest = (StoreSeriesListRequest)request;
            ArrayList<String> identifiers = seriesListRequest.getIdentifiers();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(seriesListRequest.getDataDict(), "series");
            ArrayList<StoreSeries> seriesList = new ArrayList<StoreSeries>();
            // Identifiers absent from the reply are not skipped here. Each requested identifier
            // produces a StoreSeries, so seriesList has the same length and order as identifiers.
            // The item, membership, points and app lists below work the same way.
            for (String identifier : identifiers) {
                HashMap<String,Object> dictionaryForSeries = NSDictionary.getDictionaryForKey(dictionary, identifier);
                String title = NSDictionary.getStringForKey(dictionaryForSeries, "title");
                StoreSeries series = new StoreSeries(identifier, title, dictionaryForSeries);
                seriesList.add(series);
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveSeriesListForIdentifiers(this, seriesList, identifiers);
            }
            RunBlock handler = seriesListRequest.getHandler();
            handler.run(seriesList);
        } else if (request instanceof StoreItemDataRequest) {
            StoreItemDataRequest itemRequest = (StoreItemDataRequest)request;
            String identifier = itemRequest.getIdentifier();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(itemRequest.getDataDict(), "items");
            HashMap<String,Object> dictionaryForItem = NSDictionary.getDictionaryForKey(dictionary, identifier);
            String title = NSDictionary.getStringForKey(dictionaryForItem, "title");
            // An item carries the identifiers of the series it belongs to, read from its "series"
            // array.
            ArrayList<String> series = NSDictionary.getArrayForKey(dictionaryForItem, "series");
            StoreItem item = new StoreItem(identifier, title, series, dictionaryForItem);
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveItemForIdentifier(this, item, identifier);
            }
            RunBlock handler = itemRequest.getHandler();
            handler.run(item);
        } else if (request instanceof StoreItemListRequest) {
            StoreItemListRequest itemListRequest = (StoreItemListRequest)request;
            ArrayList<String> identifiers = itemListRequest.getIdentifiers();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(itemListRequest.getDataDict(), "items");
            ArrayList<StoreItem> items = new ArrayList<StoreItem>();
            for (String identifier : identifiers) {
                HashMap<String,Object> dictionaryForItem = NSDictionary.getDictionaryForKey(dictionary, identifier);
                String title = NSDictionary.getStringForKey(dictionaryForItem, "title");
                ArrayList<String> series = NSDictionary.getArrayForKey(dictionaryForItem, "series");
                StoreItem item = new StoreItem(identifier, title, series, dictionaryForItem);
                items.add(item);
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveItemListForIdentifiers(this, items, identifiers);
            }
            RunBlock handler = itemListRequest.getHandler();
            handler.run(items);
        } else if (request instanceof StoreItemQueryRequest) {
            StoreItemQueryRequest itemQueryRequest = (StoreItemQueryRequest)request;
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(itemQueryRequest.getDataDict(), "items");
            ArrayList<StoreItem> items = new ArrayList<StoreItem>();
            if (dictionary != null) {
                // The keys are copied into a list before iterating. The resulting item order is
                // the HashMap's key order.
                ArrayList<String> keys = new ArrayList<String>(dictionary.keySet());
                for (String identifier : keys) {
                    HashMap<String, Object> dictionaryForItem = NSDictionary.getDictionaryForKey(dictionary, identifier);
                    String title = NSDictionary.getStringForKey(dictionaryForItem, "title");
                    ArrayList<String> series = NSDictionary.getArrayForKey(dictionaryForItem, "series");
                    StoreItem item = new StoreItem(identifier, title, series, dictionaryForItem);
                    items.add(item);
                }
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveItemListForProductIdentifier(this, items, itemQueryRequest.getProductIdentifier());
            }
            RunBlock handler = itemQueryRequest.getHandler();
            handler.run(items);
        } else if (request instanceof StoreMembershipDataRequest) {
            StoreMembershipDataRequest membershipRequest = (StoreMembershipDataRequest)request;
            String identifier = membershipRequest.getIdentifier();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(membershipRequest.getDataDict(), "memberships");
            HashMap<String,Object> dictionaryForMembership = NSDictionary.getDictionaryForKey(dictionary, identifier);
            String title = NSDictionary.getStringForKey(dictionaryForMembership, "title");
            StoreMembership membership = new StoreMembership(identifier, title, dictionaryForMembership);
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveMembershipForIdentifier(this, membership, identifier);
            }
            RunBlock handler = membershipRequest.getHandler();
            handler.run(membership);
        } else if (request instanceof StoreMembershipListRequest) {
            StoreMembershipListRequest membershipListRequest = (StoreMembershipListRequest)request;
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(membershipListRequest.getDataDict(), "memberships");
            ArrayList<String> identifiers = membershipListRequest.getIdentifiers();
            ArrayList<StoreMembership> memberships = new ArrayList<StoreMembership>();
            for (String identifier : identifiers) {
                HashMap<String,Object> dictionaryForMembership = NSDictionary.getDictionaryForKey(dictionary, identifier);
                String title = NSDictionary.getStringForKey(dictionaryForMembership, "title");
                StoreMembership membership = new StoreMembership(identifier, title, dictionaryForMembership);
                memberships.add(membership);
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveMembershipListForIdentifiers(this, memberships, identifiers);
            }
            RunBlock handler = membershipListRequest.getHandler();
            handler.run(memberships);
        } else if (request instanceof StorePointsDataRequest) {
            StorePointsDataRequest pointsRequest = (StorePointsDataRequest)request;
            String identifier = pointsRequest.getIdentifier();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(pointsRequest.getDataDict(), "points");
            HashMap<String,Object> dictionaryForPoints = NSDictionary.getDictionaryForKey(dictionary, identifier);
            String title = NSDictionary.getStringForKey(dictionaryForPoints, "title");
            StorePoints points = new StorePoints(identifier, title, dictionaryForPoints);
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceivePointsForIdentifier(this, points, identifier);
            }
            RunBlock handler = pointsRequest.getHandler();
            handler.run(points);
        } else if (request instanceof StorePointsListRequest) {
            StorePointsListRequest pointsListRequest = (StorePointsListRequest)request;
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(pointsListRequest.getDataDict(), "points");
            ArrayList<String> identifiers = pointsListRequest.getIdentifiers();
            ArrayList<StorePoints> pointsList = new ArrayList<StorePoints>();
            for (String identifier : identifiers) {
                HashMap<String,Object> dictionaryForPoints = NSDictionary.getDictionaryForKey(dictionary, identifier);
                String title = NSDictionary.getStringForKey(dictionaryForPoints, "title");
                StorePoints points = new StorePoints(identifier, title, dictionaryForPoints);
                pointsList.add(points);
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceivePointsListForIdentifiers(this, pointsList, identifiers);
            }
            RunBlock handler = pointsListRequest.getHandler();
            handler.run(pointsList);
        } else if (request instanceof StoreEventDataRequest) {
            StoreEventDataRequest eventRequest = (StoreEventDataRequest)request;
            String identifier = eventRequest.getIdentifier();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(eventRequest.getDataDict(), "events");
            HashMap<String,Object> dictionaryForEvent = NSDictionary.getDictionaryForKey(dictionary, identifier);
            String title = NSDictionary.getStringForKey(dictionaryForEvent, "title");
            StoreEvent event = new StoreEvent(identifier, title, dictionaryForEvent);
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveEventForIdentifier(this, event, identifier);
            }
            RunBlock handler = eventRequest.getHandler();
            handler.run(event);
        } else if (request instanceof StoreAppDataRequest) {
            StoreAppDataRequest appRequest = (StoreAppDataRequest)request;
            String identifier = appRequest.getIdentifier();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(appRequest.getDataDict(), "apps");
            HashMap<String,Object> dictionaryForApp = NSDictionary.getDictionaryForKey(dictionary, identifier);
            String title = NSDictionary.getStringForKey(dictionaryForApp, "title");
            StoreApp app = new StoreApp(identifier, title, dictionaryForApp);
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveAppForIdentifier(this, app, identifier);
            }
            RunBlock handler = appRequest.getHandler();
            handler.run(app);
        } else if (request instanceof StoreAppListRequest) {
            StoreAppListRequest appListRequest = (StoreAppListRequest)request;
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(appListRequest.getDataDict(), "apps");
            ArrayList<String> identifiers = appListRequest.getIdentifiers();
            ArrayList<StoreApp> apps = new ArrayList<StoreApp>();
            for (String identifier : identifiers) {
                HashMap<String,Object> dictionaryForApp = NSDictionary.getDictionaryForKey(dictionary, identifier);
                String title = NSDictionary.getStringForKey(dictionaryForApp, "title");
                StoreApp app = new StoreApp(identifier, title, dictionaryForApp);
                apps.add(app);
            }
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveAppListForIdentifiers(this, apps, identifiers);
            }
            RunBlock handler = appListRequest.getHandler();
            handler.run(apps);
        } else if (request instanceof StoreAdDataRequest) {
            StoreAdDataRequest adRequest = (StoreAdDataRequest)request;
            String identifier = adRequest.getIdentifier();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(adRequest.getDataDict(), "ads");
            HashMap<String,Object> dictionaryForAd = NSDictionary.getDictionaryForKey(dictionary, identifier);
            String title = NSDictionary.getStringForKey(dictionaryForAd, "title");
            StoreAd ad = new StoreAd(identifier, title, dictionaryForAd);
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveAdForIdentifier(this, ad, identifier);
            }
            RunBlock handler = adRequest.getHandler();
            handler.run(ad);
        } else if (request instanceof StoreNotificationDataRequest) {
            StoreNotificationDataRequest notificationRequest = (StoreNotificationDataRequest)request;
            String identifier = notificationRequest.getIdentifier();
            HashMap<String,Object> dictionary = NSDictionary.getDictionaryForKey(notificationRequest.getDataDict(), "notifications");
            HashMap<String,Object> dictionaryForNotification = NSDictionary.getDictionaryForKey(dictionary, identifier);
            String title = NSDictionary.getStringForKey(dictionaryForNotification, "title");
            StoreNotification notification = new StoreNotification(identifier, title, dictionaryForNotification);
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceiveNotificationForIdentifier(this, notification, identifier);
            }
            RunBlock handler = notificationRequest.getHandler();
            handler.run(notification);
        } else if (request instanceof StoreEventRequest) {
            StoreEventRequest eventRequest = (StoreEventRequest)request;
            String action = eventRequest.getAction();
            // Only a non-empty "token" string in the reply yields a StoreToken, typed "event" and
            // tied to the submitted event. Otherwise the Delegate gets a null token.
            if (action.equals("submit")) {
                String tokenCode = NSDictionary.getStringForKey(eventRequest.getDataDict(), "token");
                StoreToken token = null;
                if (tokenCode != null && tokenCode.length() > 0) {
                    token = new StoreToken(tokenCode, "event", eventRequest.getEvent());
                }
                if (mDelegate != null) {
                    mDelegate.storeAgentDidSubmitEvent(this, eventRequest.getEvent(), token);
                }
            }
        } else if (request instanceof GenericDataRequest) {
            GenericDataRequest dataRequest = (GenericDataRequest)request;
            if (mDelegate != null) {
                // Generic submissions have no handler. The parsed reply dictionary goes to the
                // Delegate with the original post data and URL.
                mDelegate.storeAgentDidSubmitDataToURL(this, dataRequest.getPostData(), dataRequest.getURL(), dataRequest.getDataDict());
            }
        } else if (request instanceof StoreDeviceTokenRequest) {
            StoreDeviceTokenRequest tokenRequest = (StoreDeviceTokenRequest)request;
            String action = tokenRequest.getAction();
            if (action.equals("register")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidRegisterDeviceToken(this, tokenRequest.getDeviceToken());
                }
            } else if (action.equals("unregister")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidUnregisterDeviceToken(this, tokenRequest.getDeviceToken());
                }
            }
        }
    }

    /**
     * Maps a failed request to its Delegate failure callback, passing statusCode. The code is the
     * HTTP status for a non-200 response, BaseKit.NetworkError for a transport failure, or
     * HTTP_NOT_IMPLEMENTED when the body could not be built. Download requests land here when
     * their connection fails, and they use the same callbacks as stream failures.
     */
    private void didFailToRequestWithError(StoreRequest request, int statusCode) {
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest itemRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadItemWithError(this, itemRequest.getItem(), statusCode);
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadCatalogWithError(this, catalogRequest.getCatalog(), statusCode);
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadFileWithError(this, fileRequest.getFile(), statusCode);
            }
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadImageForNameWithError(this, imageRequest.getCatalog(), imageRequest.getName(), statusCode);
            }
        } else if (request instanceof StoreAppIconRequest) {
            StoreAppIconRequest iconRequest = (StoreAppIconRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadAppIconForIdentifierWithError(this, iconRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreCoverImageRequest) {
            StoreCoverImageRequest coverRequest = (StoreCoverImageRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadCoverImageForIdentifierWithError(this, coverRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StorePanesRequest) {
            StorePanesRequest panesRequest = (StorePanesRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToUpdatePanesOfNameWithError(this, panesRequest.getCatalog(), panesRequest.getName(), statusCode);
            }
        } else if (request instanceof StoreBannerRequest) {
            StoreBannerRequest bannerRequest = (StoreBannerRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToUpdateBannerOfNameWithError(this, bannerRequest.getCatalog(), bannerRequest.getName(), statusCode);
            }
        } else if (request instanceof StoreShowcaseRequest) {
            StoreShowcaseRequest showcaseRequest = (StoreShowcaseRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToUpdateShowcaseOfNameWithError(this, showcaseRequest.getCatalog(), showcaseRequest.getName(), statusCode);
            }
        } else if (request instanceof StoreCollectionRequest) {
            StoreCollectionRequest collectionRequest = (StoreCollectionRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToUpdateCollectionOfNameWithError(this, collectionRequest.getCatalog(), collectionRequest.getName(), statusCode);
            }
        } else if (request instanceof StoreProductDataRequest) {
            StoreProductDataRequest productRequest = (StoreProductDataRequest) request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveProductForIdentifierWithError(this, productRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreProductListRequest) {
            StoreProductListRequest productListRequest = (StoreProductListRequest) request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveProductListForIdentifiersWithError(this, productListRequest.getIdentifiers(), statusCode);
            }
        } else if (request instanceof StoreSeriesDataRequest) {
            StoreSeriesDataRequest seriesRequest = (StoreSeriesDataRequest) request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveSeriesForIdentifierWithError(this, seriesRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreSeriesListRequest) {
            StoreSeriesListRequest seriesListRequest = (StoreSeriesListRequest) request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(this, seriesListRequest.getIdentifiers(), statusCode);
            }
        } else if (request instanceof StoreItemDataRequest) {
            StoreItemDataRequest itemRequest = (StoreItemDataRequest) request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveItemForIdentifierWithError(this, itemRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreItemListRequest) {
            StoreItemListRequest itemListRequest = (StoreItemListRequest) request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveItemListForIdentifiersWithError(this, itemListRequest.getIdentifiers(), statusCode);
            }
        } else if (request instanceof StoreItemQueryRequest) {
            StoreItemQueryRequest itemQueryRequest = (StoreItemQueryRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveItemListForProductIdentifierWithError(this, itemQueryRequest.getProductIdentifier(), statusCode);
            }
        } else if (request instanceof StoreMembershipDataRequest) {
            StoreMembershipDataRequest membershipRequest = (StoreMembershipDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveMembershipForIdentifierWithError(this, membershipRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreMembershipListRequest) {
            StoreMembershipListRequest membershipListRequest = (StoreMembershipListRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(this, membershipListRequest.getIdentifiers(), statusCode);
            }
        } else if (request instanceof StorePointsDataRequest) {
            StorePointsDataRequest pointsRequest = (StorePointsDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceivePointsForIdentifierWithError(this, pointsRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StorePointsListRequest) {
            StorePointsListRequest pointsListRequest = (StorePointsListRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceivePointsListForIdentifiersWithError(this, pointsListRequest.getIdentifiers(), statusCode);
            }
        } else if (request instanceof StoreEventDataRequest) {
            StoreEventDataRequest eventRequest = (StoreEventDataRequest)request;
            // The handler hears of no event first: the delegate drops the store's waiting handlers.
            eventRequest.getHandler().run(null);
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveEventForIdentifierWithError(this, eventRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreAppDataRequest) {
            StoreAppDataRequest appRequest = (StoreAppDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveAppForIdentifierWithError(this, appRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreAppListRequest) {
            StoreAppListRequest appListRequest = (StoreAppListRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveAppListForIdentifiersWithError(this, appListRequest.getIdentifiers(), statusCode);
            }
        } else if (request instanceof StoreAdDataRequest) {
            StoreAdDataRequest adRequest = (StoreAdDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveAdForIdentifierWithError(this, adRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreNotificationDataRequest) {
            StoreNotificationDataRequest notificationRequest = (StoreNotificationDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToReceiveNotificationForIdentifierWithError(this, notificationRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreEventRequest) {
            StoreEventRequest eventRequest = (StoreEventRequest)request;
            String action = eventRequest.getAction();
            if (action.equals("submit")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidFailToSubmitEventWithError(this, eventRequest.getEvent(), statusCode);
                }
            }
        } else if (request instanceof GenericDataRequest) {
            GenericDataRequest dataRequest = (GenericDataRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToSubmitDataToURL(this, dataRequest.getPostData(), dataRequest.getURL(), statusCode);
            }
        } else if (request instanceof StoreDeviceTokenRequest) {
            StoreDeviceTokenRequest tokenRequest = (StoreDeviceTokenRequest)request;
            String action = tokenRequest.getAction();
            if (action.equals("register")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidFailToRegisterDeviceTokenWithError(this, tokenRequest.getDeviceToken(), statusCode);
                }
            } else if (action.equals("unregister")) {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidFailToUnregisterDeviceTokenWithError(this, tokenRequest.getDeviceToken(), statusCode);
                }
            }
        }
    }

    /**
     * Only item, catalog and generic file downloads announce their start and progress. Image, icon
     * and cover downloads report only completion or failure.
     */
    private void willStartDownloadForRequest(StoreRequest request) {
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest fileRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentWillStartDownloadItem(this, fileRequest.getItem(), fileRequest.getFileSize());
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentWillStartDownloadCatalog(this, catalogRequest.getCatalog(), catalogRequest.getFileSize());
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentWillStartDownloadFile(this, fileRequest.getFile(), fileRequest.getFileSize());
            }
        }
    }

    private void didReceiveDataForRequest(StoreRequest request) {
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest fileRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceivePortionOfItem(this, fileRequest.getItem(), fileRequest.getReceivedSize());
            }
        } else if (request instanceof StoreCatalogFileRequest){
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceivePortionOfCatalog(this, catalogRequest.getCatalog(), catalogRequest.getReceivedSize());
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidReceivePortionOfFile(this, fileRequest.getFile(), fileRequest.getReceivedSize());
            }
        }
    }

    /**
     * Runs after the temp file has been moved onto the final path. For images, icons and covers,
     * the final file name is registered with the catalog's image registry before the Delegate is
     * told, so the image is already registered when the Delegate reacts. For example, path
     * "/img/abc_icon.png" registers "abc_icon.png".
     */
    private void didFinishDownloadForRequest(StoreRequest request) {
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest fileRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFinishDownloadItem(this, fileRequest.getItem());
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFinishDownloadCatalog(this, catalogRequest.getCatalog());
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFinishDownloadFile(this, fileRequest.getFile(), fileRequest.getPath());
            }
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest)request;
            PapyrusImageRegistry imageRegistry = imageRequest.getCatalog().getResourceLoader().getImageRegistry();
            imageRegistry.addFileName(NSString.getLastPathComponent(imageRequest.getPath()));
            if (mDelegate != null) {
                mDelegate.storeAgentDidDownloadImageForName(this, imageRequest.getCatalog(), imageRequest.getName());
            }
        } else if (request instanceof StoreAppIconRequest) {
            StoreAppIconRequest iconRequest = (StoreAppIconRequest)request;
            PapyrusImageRegistry imageRegistry = iconRequest.getCatalog().getResourceLoader().getImageRegistry();
            imageRegistry.addFileName(NSString.getLastPathComponent(iconRequest.getPath()));
            if (mDelegate != null) {
                mDelegate.storeAgentDidDownloadAppIconForIdentifier(this, iconRequest.getIdentifier());
            }
        } else if (request instanceof StoreCoverImageRequest) {
            StoreCoverImageRequest coverRequest = (StoreCoverImageRequest)request;
            PapyrusImageRegistry imageRegistry = coverRequest.getCatalog().getResourceLoader().getImageRegistry();
            imageRegistry.addFileName(NSString.getLastPathComponent(coverRequest.getPath()));
            if (mDelegate != null) {
                mDelegate.storeAgentDidDownloadCoverImageForIdentifier(this, coverRequest.getIdentifier());
            }
        }
    }

    /**
     * Used for failures on the stream leg of a remote transfer. Its callbacks are the same as the
     * file-request branches of didFailToRequestWithError.
     */
    private void didFailToDownloadForRequestWithError(StoreRequest request, int statusCode) {
        if (request instanceof StoreItemFileRequest) {
            StoreItemFileRequest fileRequest = (StoreItemFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadItemWithError(this, fileRequest.getItem(), statusCode);
            }
        } else if (request instanceof StoreCatalogFileRequest) {
            StoreCatalogFileRequest catalogRequest = (StoreCatalogFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadCatalogWithError(this, catalogRequest.getCatalog(), statusCode);
            }
        } else if (request instanceof GenericFileRequest) {
            GenericFileRequest fileRequest = (GenericFileRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadFileWithError(this, fileRequest.getFile(), statusCode);
            }
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest imageRequest = (StoreImageRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadImageForNameWithError(this, imageRequest.getCatalog(), imageRequest.getName(), statusCode);
            }
        } else if (request instanceof StoreAppIconRequest) {
            StoreAppIconRequest iconRequest = (StoreAppIconRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadAppIconForIdentifierWithError(this, iconRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof StoreCoverImageRequest) {
            StoreCoverImageRequest coverRequest = (StoreCoverImageRequest)request;
            if (mDelegate != null) {
                mDelegate.storeAgentDidFailToDownloadCoverImageForIdentifierWithError(this, coverRequest.getIdentifier(), statusCode);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  NSURLConnectionDelegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        // Any status other than 200 ends the request as a failure carrying that status. 206
        // Partial Content counts as a failure too, so resumed downloads rely on the server
        // answering 200.
        StoreRequest request = getRequestForConnection(connection);
        int statusCode = response.getStatusCode();
        if (BaseKit.isDebuggable()) {
            Log.d("StoreAgent", String.format("statusCode: %d", statusCode));
            Log.d("StoreAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }
        if (statusCode != HttpURLConnection.HTTP_OK) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        } else {
            // On a 200 response to a file request, the temp file is opened for updating and its
            // current length becomes the received size. This is how bytes saved by an earlier
            // attempt are counted.
            if (request instanceof StoreFileRequest) {
                StoreFileRequest fileRequest = (StoreFileRequest)request;
                HashMap<String,String> allHeaderFields = response.getAllHeaderFields();
                fileRequest.setTransferType(allHeaderFields.get("Content-Transfer-Type"));
                fileRequest.setFileHandle(FileHandle.getFileHandleForUpdatingAtPath(fileRequest.getTempPath()));
                fileRequest.setReceivedSize(BKFileManager.getFileSizeAtPath(fileRequest.getTempPath()));

                // In a remote transfer the body is not the file but the URL to fetch it from. The
                // real size therefore comes from "Remote-Content-Length", and the start notice
                // waits for the stream's first bytes.
                if (fileRequest.isRemoteTransfer()) {
                    fileRequest.setFileSize(NSString.longValue(allHeaderFields.get("Remote-Content-Length")));
                } else {
                    // Otherwise the full size is what is already on disk plus what this response
                    // carries: 400 bytes in the temp file and a Content-Length of 600 give a file
                    // size of 1000. Without Content-Length, the size equals the bytes already
                    // received.
                    long contentLength = 0;
                    String contentLengthString = allHeaderFields.get("Content-Length");
                    if (contentLengthString != null) {
                        contentLength = NSString.longValue(contentLengthString);
                    }
                    fileRequest.setFileSize(fileRequest.getReceivedSize() + contentLength);
                    willStartDownloadForRequest(fileRequest);
                }

                String disposition = allHeaderFields.get("Content-Disposition");
                if (disposition != null) {
                    // Takes everything after "filename=" in an attachment disposition.
                    // "attachment; filename=book.epub" yields "book.epub", and any quotes around
                    // the name are kept as part of it.
                    String filename = NSString.searchStringWithPattern(disposition, "attachment;[ \\t]*filename=(.+)", 1);
                    if (filename != null) {
                        fileRequest.setFilename(filename);
                    }
                }
            }
        }
    }

    /**
     * Remote-transfer bodies are gathered byte by byte into the request's remote URL list and
     * decoded when loading finishes. Normal file bodies are written straight to the temp file,
     * with a progress notice after every chunk. Data requests append to an in-memory buffer that
     * connectionDidFinishLoading parses.
     */
    public void connectionDidReceiveData(NSURLConnection connection, byte[] data, int length) {
        StoreRequest request = getRequestForConnection(connection);
        if (request instanceof StoreFileRequest) {
            StoreFileRequest fileRequest = (StoreFileRequest)request;
            if (fileRequest.isRemoteTransfer()) {
                ArrayList<Byte> remoteURL = fileRequest.getRemoteURL();
                for (int i = 0; i < length; i++) {
                    remoteURL.add(data[i]);
                }
            } else {
                FileHandle.writeData(fileRequest.getFileHandle(), data, 0, length);
                fileRequest.setReceivedSize(fileRequest.getReceivedSize() + length);
                didReceiveDataForRequest(fileRequest);
            }
        } else if (request instanceof StoreDataRequest) {
            StoreDataRequest dataRequest = (StoreDataRequest)request;
            if (length > 0) {
                dataRequest.appendData(data, length);
            }
        }
    }

    /**
     * For a remote transfer, the gathered bytes are decoded into a URL. An http or https URL gets
     * an HttpStream and an ftp URL an FtpStream, both given the bytes already received as the
     * start offset. The stream is scheduled on the same run loop, which is not stopped here, and
     * it is mapped to the request before the connection's entry is removed, so the request stays
     * in mRequests throughout the handoff.
     */
    public void connectionDidFinishLoading(NSURLConnection connection) {
        StoreRequest request = getRequestForConnection(connection);
        if (request instanceof StoreFileRequest) {
            StoreFileRequest fileRequest = (StoreFileRequest)request;
            if (fileRequest.isRemoteTransfer()) {
                String urlString = NSString.getStringWithByteArray(fileRequest.getRemoteURL());
                Uri url = NSURL.getURLWithString(urlString);
                NSStream stream = null;
                if (NSURL.isEqualToScheme(url, "http") || NSURL.isEqualToScheme(url, "https")) {
                    stream = getHttpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                } else if (NSURL.isEqualToScheme(url, "ftp")) {
                    stream = getFtpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                }
                stream.setDelegate(this);
                stream.scheduleInRunLoop(fileRequest.getRunLoop());
                stream.open();
                setRequestForStream(fileRequest, stream);
                removeRequestForConnection(connection);
            } else {
                // For a normal download, the handle is closed before the temp file is moved onto
                // the destination. The Delegate is then told, the entry removed and the loop
                // stopped.
                FileHandle.closeFile(fileRequest.getFileHandle());
                BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
                didFinishDownloadForRequest(fileRequest);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(fileRequest);
            }
        } else if (request instanceof StoreDataRequest) {
            StoreDataRequest dataRequest = (StoreDataRequest)request;
            // A body that buildData cannot turn into data is reported as a failure with
            // HTTP_NOT_IMPLEMENTED (501), even though the response itself was a 200.
            if (dataRequest.buildData() == false) {
                didFailToRequestWithError(dataRequest, HttpURLConnection.HTTP_NOT_IMPLEMENTED);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            } else {
                didFinishToRequest(dataRequest);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(dataRequest);
            }
        } else {
            if (request != null) {
                didFinishToRequest(request);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        }
    }

    /**
     * errorCode is not passed on; every transport failure reaches the Delegate as
     * BaseKit.NetworkError.
     */
    public void connectionDidFailWithError(NSURLConnection connection, int errorCode) {
        StoreRequest request = getRequestForConnection(connection);
        if (request instanceof StoreFileRequest) {
            StoreFileRequest fileRequest = (StoreFileRequest)request;
            // For downloads the handle is closed but the temp file is kept, so calling the
            // download method again continues from it.
            if (fileRequest.getFileHandle() != null) {
                FileHandle.closeFile(fileRequest.getFileHandle());
            }
            didFailToRequestWithError(fileRequest, BaseKit.NetworkError);
            removeRequestForConnection(connection);
            stopRunLoopForRequest(fileRequest);
        } else {
            if (request != null) {
                didFailToRequestWithError(request, BaseKit.NetworkError);
                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  NSStreamDelegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void streamHandleEvent(NSStream aStream, NSStream.Event eventCode) {
        // Serves the second leg of a remote transfer. The request is found by the event's stream,
        // and the stream is found again through the request as an NSInputStream for reading.
        // Failure, error and end all remove and close the stream, close the file handle and stop
        // the run loop. Only EndEncountered moves the temp file into place.
        StoreFileRequest download = (StoreFileRequest)getRequestForStream(aStream);
        NSInputStream stream = (NSInputStream)getStreamForRequest(download);

        if (eventCode == NSStream.Event.HasBytesAvailable) {
            // notify start received.
            if (!download.isDownloadStarted()) {
                // HttpStream일 경우에만 파일 크기가 표시되도록 한다.
                if (aStream instanceof HttpStream) {
                    HttpStream httpStream = (HttpStream)aStream;
                    String contentLength = httpStream.getHeaderField("Content-Length");
                    if (contentLength != null) {
                        // Resuming from 1000 bytes with a stream Content-Length of 500 gives a
                        // file size of 1500. For an FTP stream, the size stays at the value taken
                        // from Remote-Content-Length.
                        download.setFileSize(download.getReceivedSize() + Integer.parseInt(contentLength));
                    }
                }
                willStartDownloadForRequest(download);
                // The flag makes the start notice fire once, on the first readable event, rather
                // than on every chunk.
                download.setDownloadStarted(true);
            }

            // read data from stream.
            byte[] data = new byte[32 * 1024];
            // Reads at most 32 KiB (32768 bytes) per event. A negative count ends the download as
            // a failure. A count of zero writes nothing and waits for the next event.
            int read = stream.read(data, data.length);

            if (read < 0) {
                stream.removeFromRunLoop(download.getRunLoop());
                stream.close();
                FileHandle.closeFile(download.getFileHandle());
                didFailToDownloadForRequestWithError(download, BaseKit.NetworkError);
                removeRequestForStream(stream);
                stopRunLoopForRequest(download);
                return;
            }

            if (read > 0) {
                FileHandle.writeData(download.getFileHandle(), data, 0, read);
                download.setReceivedSize(download.getReceivedSize() + read);
                didReceiveDataForRequest(download);
            }
        } else if (eventCode == NSStream.Event.ErrorOccurred) {
            stream.removeFromRunLoop(download.getRunLoop());
            stream.close();
            FileHandle.closeFile(download.getFileHandle());
            didFailToDownloadForRequestWithError(download, BaseKit.NetworkError);
            removeRequestForStream(stream);
            stopRunLoopForRequest(download);
        } else if (eventCode == NSStream.Event.EndEncountered) {
            stream.removeFromRunLoop(download.getRunLoop());
            stream.close();
            FileHandle.closeFile(download.getFileHandle());
            BKFileManager.moveItemAtPath(download.getTempPath(), download.getPath());
            didFinishDownloadForRequest(download);
            removeRequestForStream(stream);
            stopRunLoopForRequest(download);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  PaymentAgent.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void paymentAgentDidReceiveProducts(PaymentAgent paymentAgent, ArrayList<PaymentProduct> paymentProducts, ArrayList<String> invalidIdentifiers) {
        // Finds the pending price request from one identifier in the reply, the first valid
        // product or else the first invalid identifier, together with the agent's store. Valid
        // products get that store's PaymentProduct and invalid ones get
        // PaymentProduct.getInvalidProduct(). In the google/jalsavo example from
        // updateProductsForPayment, google's reply alone leaves the request waiting for jalsavo.
        String key;
        if (paymentProducts.size() > 0) {
            PaymentProduct paymentProduct = paymentProducts.get(0);
            key = paymentProduct.getIdentifier();
        } else {
            key = invalidIdentifiers.get(0);
        }

        StoreProductsRequest request = getProductsRequestContainsIdentifierForStore(key, paymentAgent.getStore());
        for (PaymentProduct paymentProduct : paymentProducts) {
            StoreProduct product = request.getProducts().get(paymentProduct.getIdentifier());
            product.setPaymentProduct(paymentProduct, paymentAgent.getStore());
            if (BaseKit.isDebuggable()) {
                Log.d("StoreAgent", "############################################################");
                Log.d("StoreAgent", String.format("## identifier\t: %s", paymentProduct.getIdentifier()));
                Log.d("StoreAgent", String.format("## Price\t\t\t: %s", paymentProduct.getPriceForPoints(null)));
                Log.d("StoreAgent", String.format("## Title\t\t\t: %s", paymentProduct.getTitle()));
                Log.d("StoreAgent", String.format("## Type\t\t\t: %s", paymentProduct.getType()));
                Log.d("StoreAgent", String.format("## Store\t\t\t: %s", paymentAgent.getStore()));
                Log.d("StoreAgent", String.format("## Description\t: %s", paymentProduct.getDescription()));
                Log.d("StoreAgent", "############################################################");
            }
        }
        for (String invalidIdentifier : invalidIdentifiers) {
            StoreProduct product = request.getProducts().get(invalidIdentifier);
            PaymentProduct paymentProduct = PaymentProduct.getInvalidProduct();
            product.setPaymentProduct(paymentProduct, paymentAgent.getStore());
            if (BaseKit.isDebuggable()) {
                Log.d("StoreAgent", String.format("Invalid Identifier: %s", invalidIdentifier));
            }
        }

        // The store is crossed off only after its products are updated. By the time the Delegate
        // receives the map, every store's payment products have therefore been set.
        request.removeIdentifierForStore(paymentAgent.getStore());
        if (request.hasRemainingStores() == false) {
            if (mDelegate != null) {
                HashMap<String, StoreProduct> products = request.getProducts();
                mDelegate.storeAgentDidUpdateProductsForPayment(this, products);
            }
            synchronized (mProductsRequests) {
                mProductsRequests.remove(request);
            }
        }
    }

    /**
     * Asks the same agent for the same identifiers again after a delay of 10000. There is no retry
     * limit, and the pending request stays in mProductsRequests until a reply succeeds.
     */
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(final PaymentAgent paymentAgent, final ArrayList<String> identifiers, int error) {
        BaseKit.performBlockAfterDelay(10000, new Runnable() {
            public void run() {
                paymentAgent.queryProductsForIdentifiers(identifiers);
            }
        });
    }

    /**
     * The entry is removed whether or not it was found. An identifier that was never recorded
     * reaches the Delegate with a null product.
     */
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent paymentAgent, String identifier, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        StoreProduct product = mPurchasingProducts.get(identifier);
        mPurchasingProducts.remove(identifier);
        if (mDelegate != null) {
            mDelegate.storeAgentDidPurchaseProduct(this, product, points, invoices);
        }
    }

    /**
     * Failure clears the record just as success does, so a new attempt has to go through
     * purchaseProduct again.
     */
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent paymentAgent, String identifier, StorePoints points, int errorCode) {
        StoreProduct product = mPurchasingProducts.get(identifier);
        mPurchasingProducts.remove(identifier);
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToPurchaseProductWithError(this, product, points, errorCode);
        }
    }

    /**
     * The product list follows the order of identifiers as the agent reports them, with null for
     * any identifier that purchaseProductList did not record.
     */
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent paymentAgent, ArrayList<String> identifiers, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        ArrayList<StoreProduct> products = new ArrayList<>();
        for (String identifier : identifiers) {
            StoreProduct product = mPurchasingProducts.get(identifier);
            products.add(product);
            mPurchasingProducts.remove(identifier);
        }
        if (mDelegate != null) {
            mDelegate.storeAgentDidPurchaseProductList(this, products, points, invoices);
        }
    }

    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent paymentAgent, ArrayList<String> identifiers, StorePoints points, int errorCode) {
        ArrayList<StoreProduct> products = new ArrayList<>();
        for (String identifier : identifiers) {
            StoreProduct product = mPurchasingProducts.get(identifier);
            products.add(product);
            mPurchasingProducts.remove(identifier);
        }
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToPurchaseProductListWithError(this, products, points, errorCode);
        }
    }

    /**
     * Invoices the agent asks to finish are passed straight on. completePurchase is the call that
     * routes each of them back to its store's agent.
     */
    public void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidRequestToCompletePurchasesWithInvoices(this, invoices);
        }
    }

    public void paymentAgentDidRestoreProducts(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices) {
        // Invoices are gathered across stores, and the Delegate is called once, after the last
        // store answers, with a copy. The copy keeps the list handed out intact when
        // mInvoicesRestoring is cleared right afterwards.
        mInvoicesRestoring.addAll(invoices);

        // remove store
        mRestoringStores.remove(paymentAgent.getStore());

        // finished restore
        if (mRestoringStores.size() == 0) {
            ArrayList<ProductInvoice> array = new ArrayList<ProductInvoice>(mInvoicesRestoring);
            if (mDelegate != null) {
                mDelegate.storeAgentDidRestoreProducts(this, array);
            }
            mInvoicesRestoring.clear();
        }
    }

    /**
     * A store's failure is reported only if it is the last store to answer and no other store
     * restored anything. For example, if google fails while jalsavo returned two invoices, the
     * Delegate gets a success with those two. When several stores fail, the error code comes from
     * the last one.
     */
    public void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent paymentAgent, int errorCode) {
        // remove store
        mRestoringStores.remove(paymentAgent.getStore());

        // notify error
        if (mRestoringStores.size() == 0) {
            if (mInvoicesRestoring.size() > 0) {
                ArrayList<ProductInvoice> array = new ArrayList<ProductInvoice>(mInvoicesRestoring);
                if (mDelegate != null) {
                    mDelegate.storeAgentDidRestoreProducts(this, array);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.storeAgentDidFailToRestoreProductsWithError(this, errorCode);
                }
            }
            mInvoicesRestoring.clear();
        }
    }

    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, ArrayList<PaymentInvoice> paymentInvoices) {
        // Runs the handler that processPurchase registered with the invoices and then removes it,
        // so a second callback for the same identifier finds nothing.
        RunBlock handler = mProcessingHandlers.get(identifier);
        if (handler != null) {
            handler.run(paymentInvoices);
        }
        mProcessingHandlers.remove(identifier);
    }

    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, int error) {
        // On failure the handler still runs, with an empty list, so it sees the failure as having
        // no invoices.
        RunBlock handler = mProcessingHandlers.get(identifier);
        if (handler != null) {
            handler.run(new ArrayList<PaymentInvoice>());
        }
        mProcessingHandlers.remove(identifier);
    }

    /**
     * The handler from processToken runs first, then the Delegate is told as well. A token sent
     * through exchangeToken alone has no handler, so only the Delegate hears.
     */
    public void paymentAgentDidExchangeToken(PaymentAgent paymentAgent, StoreToken token, ArrayList<PaymentInvoice> paymentInvoices) {
        RunBlock handler = mProcessingHandlers.get(token.getCode());
        if (handler != null) {
            handler.run(paymentInvoices);
        }
        mProcessingHandlers.remove(token.getCode());

        if (mDelegate != null) {
            mDelegate.storeAgentDidExchangeToken(this, token, paymentInvoices);
        }
    }

    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent paymentAgent, StoreToken token, int error) {
        RunBlock handler = mProcessingHandlers.get(token.getCode());
        if (handler != null) {
            handler.run(new ArrayList<PaymentInvoice>());
        }
        mProcessingHandlers.remove(token.getCode());

        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToExchangeTokenWithError(this, token, error);
        }
    }

    /**
     * From here on, payment results go to the Delegate unchanged, with this object passed in place
     * of the payment agent.
     */
    public void paymentAgentDidConsumePoints(PaymentAgent paymentAgent, StorePoints points, PointsInvoice pointsInvoice) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidConsumePoints(this, points, pointsInvoice);
        }
    }

    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent paymentAgent, StorePoints points, long amount, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToConsumePointsForAmountWithError(this, points, amount, error);
        }
    }

    public void paymentAgentDidInquireCoupons(PaymentAgent paymentAgent, ArrayList<CouponInfo> couponInfos) {
    }

    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent paymentAgent, int error) {
    }

    public void paymentAgentDidInquirePurchases(PaymentAgent paymentAgent, String productType, NSRange range, ArrayList<ProductInvoice> invoices) {

    }

    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent paymentAgent, String productType, NSRange range, int error) {

    }

    public void paymentAgentDidRegisterCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidRegisterCoupon(this, coupon, invoices);
        }
    }

    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToRegisterCouponWithError(this, coupon, error);
        }
    }

    public void paymentAgentDidExchangeCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidExchangeCoupon(this, coupon, invoices);
        }
    }

    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToExchangeCouponWithError(this, coupon, error);
        }
    }

    public void paymentAgentDidReceiveRewardForAd(PaymentAgent paymentAgent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidReceiveRewardForAd(this, ad, invoices);
        }
    }

    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent paymentAgent, StoreAd ad, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToReceiveRewardForAdWithError(this, ad, error);
        }
    }

    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent paymentAgent, String identifier, MembershipInvoice membershipInvoice) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquireMembershipForIdentifier(this, identifier, membershipInvoice);
        }
    }

    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquireMembershipForIdentifierWithError(this, identifier, error);
        }
    }

    public void paymentAgentDidInquireMemberships(PaymentAgent paymentAgent, ArrayList<MembershipInvoice> membershipInvoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquireMemberships(this, membershipInvoices);
        }
    }

    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent paymentAgent, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquireMembershipsWithError(this, error);
        }
    }

    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent paymentAgent, String identifier, PointsInvoice pointsInvoice) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquirePointsForIdentifier(this, identifier, pointsInvoice);
        }
    }

    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquirePointsForIdentifierWithError(this, identifier, error);
        }
    }

    public void paymentAgentDidInquirePoints(PaymentAgent paymentAgent, ArrayList<PointsInvoice> pointsInvoices) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquirePoints(this, pointsInvoices);
        }
    }

    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent paymentAgent, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquirePointsWithError(this, error);
        }
    }

    public void paymentAgentDidInquireAdult(PaymentAgent paymentAgent, boolean adult) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidInquireAdult(this, adult);
        }
    }

    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent paymentAgent, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToInquireAdultWithError(this, error);
        }
    }

    public void paymentAgentDidReceiveCurrentDate(PaymentAgent paymentAgent, Date date) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidReceiveCurrentDate(this, date);
        }
    }

    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent paymentAgent, int error) {
        if (mDelegate != null) {
            mDelegate.storeAgentDidFailToReceiveCurrentDateWithError(this, error);
        }
    }

    /**
     * Payment agents get their session and settings through the same helpers as server requests,
     * so both follow whatever the Delegate currently returns.
     */
    public CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent) {
        return getSession();
    }

    public AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent) {
        return getSettings();
    }

    /**
     * Gives back the main settings that the constructor obtained for mIdentifier.
     */
    public void release() {
        AppSettings.releaseMainSettings(mAppSettings);
    }

    public void searchCollectionOfName(String name, String category, String keyword, NSRange range, CatalogSortRule rule,
                                       StoreCatalog catalog, RunBlock handler) {
    }

    public void searchShowcaseOfName(String name, String category, String keyword, NSRange range, CatalogSortRule rule,
                                     StoreCatalog catalog, RunBlock handler) {
    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    //  StoreAgent.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////

    public interface Delegate {
        /**
         * Supplies the session and settings for each request and hears every outcome. Request
         * outcomes arrive from inside this class's connection and stream callbacks, and payment
         * outcomes from inside the payment agents' callbacks.
         */
        CloudSession getSessionForStoreAgent(StoreAgent storeAgent);
        AppSettings getSettingsForStoreAgent(StoreAgent storeAgent);
        void storeAgentDidUpdatePanesOfName(StoreAgent storeAgent, StoreCatalog catalog, String name);
        void storeAgentDidFailToUpdatePanesOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String name, int error);
        void storeAgentDidUpdateBannerOfName(StoreAgent storeAgent, StoreCatalog catalog, String name);
        void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String name, int error);
        void storeAgentDidUpdateShowcaseOfName(StoreAgent storeAgent, StoreCatalog catalog, String name);
        void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String name, int error);
        void storeAgentDidUpdateCollectionOfName(StoreAgent storeAgent, StoreCatalog catalog, String name);
        void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String name, int error);
        /**
         * products is the same map passed to updateProductsForPayment, now holding each store's
         * payment product.
         */
        void storeAgentDidUpdateProductsForPayment(StoreAgent storeAgent, HashMap<String,StoreProduct> products);
        void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent storeAgent, HashMap<String,StoreProduct> products, int error);
        void storeAgentDidReceiveProductForIdentifier(StoreAgent storeAgent, StoreProduct product, String identifier);
        void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidReceiveProductListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreProduct> products, ArrayList<String> identifiers);
        void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error);
        void storeAgentDidReceiveSeriesForIdentifier(StoreAgent storeAgent, StoreSeries series, String identifier);
        void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers);
        void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error);
        void storeAgentDidReceiveItemForIdentifier(StoreAgent storeAgent, StoreItem item, String identifier);
        void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidReceiveItemListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreItem> items, ArrayList<String> identifiers);
        void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error);
        void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent storeAgent, ArrayList<StoreItem> items, String identifier);
        void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidReceiveMembershipForIdentifier(StoreAgent storeAgent, StoreMembership membership, String identifier);
        void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers);
        void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error);
        void storeAgentDidReceivePointsForIdentifier(StoreAgent storeAgent, StorePoints points, String identifier);
        void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidReceivePointsListForIdentifiers(StoreAgent storeAgent, ArrayList<StorePoints> points, ArrayList<String> identifiers);
        void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error);
        void storeAgentDidReceiveEventForIdentifier(StoreAgent storeAgent, StoreEvent event, String identifier);
        void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidReceiveAppForIdentifier(StoreAgent storeAgent, StoreApp app, String identifier);
        void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidReceiveAppListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreApp> apps, ArrayList<String> identifiers);
        void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error);
        void storeAgentDidReceiveAdForIdentifier(StoreAgent storeAgent, StoreAd ad, String identifier);
        void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidReceiveNotificationForIdentifier(StoreAgent storeAgent, StoreNotification notification, String identifier);
        void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidPurchaseProduct(StoreAgent storeAgent, StoreProduct product, StorePoints paidPoints, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToPurchaseProductWithError(StoreAgent storeAgent, StoreProduct product, StorePoints points, int error);
        void storeAgentDidPurchaseProductList(StoreAgent storeAgent, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToPurchaseProductListWithError(StoreAgent storeAgent, ArrayList<StoreProduct> products, StorePoints points, int error);
        void storeAgentDidRequestToCompletePurchasesWithInvoices(StoreAgent storeAgent, ArrayList<ProductInvoice> invoices);
        /**
         * invoices is a copy of everything gathered from all stores during one restore round.
         */
        void storeAgentDidRestoreProducts(StoreAgent storeAgent, ArrayList<ProductInvoice> invoices);
        void storeAgentDidFailToRestoreProductsWithError(StoreAgent storeAgent, int error);
        void storeAgentDidConsumePoints(StoreAgent storeAgent, StorePoints points, PointsInvoice pointsInvoice);
        void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent storeAgent, StorePoints points, long amount, int error);
        void storeAgentDidRegisterCoupon(StoreAgent storeAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToRegisterCouponWithError(StoreAgent storeAgent, StoreCoupon coupon, int error);
        void storeAgentDidExchangeCoupon(StoreAgent storeAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void storeAgentDidFailToExchangeCouponWithError(StoreAgent storeAgent, StoreCoupon coupon, int error);
        void storeAgentDidReceiveRewardForAd(StoreAgent storeAgent, StoreAd ad, ArrayList<PaymentInvoice> paymentInvoices);
        void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent storeAgent, StoreAd ad, int error);
        void storeAgentDidExchangeToken(StoreAgent storeAgent, StoreToken token, ArrayList<PaymentInvoice> paymentInvoices);
        void storeAgentDidFailToExchangeTokenWithError(StoreAgent storeAgent, StoreToken token, int error);
        void storeAgentDidInquireMembershipForIdentifier(StoreAgent storeAgent, String identifier, MembershipInvoice membershipInvoice);
        void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidInquireMemberships(StoreAgent storeAgent, ArrayList<MembershipInvoice> membershipInvoices);
        void storeAgentDidFailToInquireMembershipsWithError(StoreAgent storeAgent, int error);
        void storeAgentDidInquirePointsForIdentifier(StoreAgent storeAgent, String identifier, PointsInvoice pointsInvoice);
        void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidInquirePoints(StoreAgent storeAgent, ArrayList<PointsInvoice> pointsInvoices);
        void storeAgentDidFailToInquirePointsWithError(StoreAgent storeAgent, int error);
        void storeAgentDidInquireAdult(StoreAgent storeAgent, boolean adult);
        void storeAgentDidFailToInquireAdultWithError(StoreAgent storeAgent, int error);
        void storeAgentDidReceiveCurrentDate(StoreAgent storeAgent, Date date);
        void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent storeAgent, int error);
        void storeAgentDidSubmitEvent(StoreAgent storeAgent, StoreEvent event, StoreToken token);
        void storeAgentDidFailToSubmitEventWithError(StoreAgent storeAgent, StoreEvent event, int error);
        void storeAgentDidSubmitDataToURL(StoreAgent storeAgent, HashMap<String,Object> postData, Uri url, HashMap<String,Object> resultData);
        void storeAgentDidFailToSubmitDataToURL(StoreAgent storeAgent, HashMap<String,Object> postData, Uri url, int error);
        void storeAgentDidRegisterDeviceToken(StoreAgent storeAgent, String deviceToken);
        void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent storeAgent, String deviceToken, int error);
        void storeAgentDidUnregisterDeviceToken(StoreAgent storeAgent, String deviceToken);
        void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent storeAgent, String deviceToken, int error);
        void storeAgentDidDownloadImageForName(StoreAgent storeAgent, StoreCatalog catalog, String name);
        void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent storeAgent, StoreCatalog catalog, String name, int error);
        void storeAgentDidDownloadAppIconForIdentifier(StoreAgent storeAgent, String identifier);
        void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent storeAgent, String identifier);
        void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent storeAgent, String identifier, int error);
        void storeAgentDidFinishDownloadItem(StoreAgent storeAgent, StoreItem item);
        void storeAgentDidFailToDownloadItemWithError(StoreAgent storeAgent, StoreItem item, int error);
        /**
         * readSize is the running total for the file, including bytes kept in the temp file from
         * earlier attempts, not the size of the last chunk.
         */
        void storeAgentDidReceivePortionOfItem(StoreAgent storeAgent, StoreItem item, long readSize);
        /**
         * fullSize is the bytes already in the temp file plus this response's Content-Length, or
         * the value of Remote-Content-Length for a remote transfer.
         */
        void storeAgentWillStartDownloadItem(StoreAgent storeAgent, StoreItem item, long fullSize);
        void storeAgentDidFinishDownloadCatalog(StoreAgent storeAgent, StoreCatalog catalog);
        void storeAgentDidFailToDownloadCatalogWithError(StoreAgent storeAgent, StoreCatalog catalog, int error);
        void storeAgentDidReceivePortionOfCatalog(StoreAgent storeAgent, StoreCatalog catalog, long readSize);
        void storeAgentWillStartDownloadCatalog(StoreAgent storeAgent, StoreCatalog catalog, long fullSize);
        void storeAgentDidFinishDownloadFile(StoreAgent storeAgent, StoreFile file, String path);
        void storeAgentDidFailToDownloadFileWithError(StoreAgent storeAgent, StoreFile file, int error);
        void storeAgentDidReceivePortionOfFile(StoreAgent storeAgent, StoreFile file, long readSize);
        void storeAgentWillStartDownloadFile(StoreAgent storeAgent, StoreFile file, long fullSize);
    }

}
