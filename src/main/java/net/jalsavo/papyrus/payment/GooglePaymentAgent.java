/*
 * Implements the payment agent on top of GoogleIabHelper, turning the helper's listener callbacks
 * into calls on the delegate. startSetup has to run before anything else, because it creates the
 * map of pending consumable purchases. purchaseProduct fills that map, completePurchase drains it
 * once a purchase is consumed, and restoreProcessingPurchases rebuilds it from the helper. Product
 * queries go out in batches of twenty, and the delegate hears once, after the last batch answers.
 * Every invoice carries a JSON receipt that wraps the Base64 purchase data and its signature, and
 * it also records the purchase time.
 */
package net.jalsavo.papyrus.payment;

import com.android.vending.billing.Base64;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StorePoints;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentAgent extends net.jalsavo.papyrus.payment.PaymentAgent {
    private GoogleIabHelper mIabHelper;
    /**
     * Consumable purchases that are paid for but not yet consumed, keyed by product identifier, so
     * at most one pending purchase is held per identifier. The map is created only in startSetup,
     * so every method that touches it needs setup to have run first.
     */
    private HashMap<String, Purchase> mTransactions;

    public GooglePaymentAgent(String identifier, String store) {
        super(identifier, store);
        mIabHelper = GoogleIabHelper.getInstance();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean canQueryProcessingPurchases() {
        return true;
    }

    @Override
    public void startSetup(final RunBlock handler) {
        // The pending map is replaced on every setup, which drops anything tracked before;
        // restoreProcessingPurchases is what refills it.
        mTransactions = new HashMap<>();

        mIabHelper.startSetup(new GoogleIabHelper.StartSetupFinishedListener() {
            @Override
            public void onStartSetupFinished(IabResult result) {
                // The handler receives a Boolean that is true only when the helper reports a
                // successful setup.
                handler.run(result.isSuccess());
            }
        });
    }

    @Override
    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
        final ArrayList<PaymentProduct> products = new ArrayList<>();
        // Starts as a copy of every requested identifier and loses each one that a batch resolves,
        // so whatever is left when the last batch answers had no product details.
        final ArrayList<String> invalidIdentifiers = new ArrayList<>(identifiers);

        // split query to avoid max limit
        final ArrayList<ArrayList<String>> queries = new ArrayList<>();
        // Each batch holds at most 20 identifiers. For 45 identifiers, start takes 0, 20 and 40,
        // and the last batch size is min(45 - 40, 20) = 5. Each batch is added to queries as it is
        // built. An empty identifier list builds no batch, so no query is scheduled and the
        // delegate is not called.
        for (int start = 0; start < identifiers.size(); start += 20) {
            final ArrayList<String> identifiersToQuery = new ArrayList<>();
            final int numberOfIdentifiersToQuery = Math.min(identifiers.size() - start, 20);
            for (int i = start; i < start + numberOfIdentifiersToQuery; i++) {
                identifiersToQuery.add(identifiers.get(i));
            }
            queries.add(identifiersToQuery);

            // The helper is asked from the main thread, and its answer is then handled on a
            // background thread.
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mIabHelper.scheduleToQueryProducts(identifiersToQuery, new GoogleIabHelper.QueryProductsFinishedListener() {
                        @Override
                        public void onQueryProductsFinished(final IabResult result, final HashMap<String, SkuDetails> skuDetails) {

                            BaseKit.performBlockInBackground(new Runnable() {
                                @Override
                                public void run() {

                                    // A failed batch adds no products, so all of its identifiers
                                    // stay in invalidIdentifiers.
                                    if (result.isSuccess()) {
                                        for (String identifier : identifiersToQuery) {
                                            SkuDetails skuDetail = skuDetails.get(identifier);
                                            // Identifiers the store returned no details for are
                                            // skipped here and remain invalid.
                                            if (skuDetail != null) {
                                                GoogleProduct product = new GoogleProduct(identifier, skuDetail);
                                                products.add(product);
                                                invalidIdentifiers.remove(identifier);
                                            }
                                        }
                                    }

                                    // The finished batch leaves the pending list. When the list
                                    // runs empty, every batch has answered, and the delegate gets
                                    // the combined products and the leftover identifiers in one
                                    // call.
                                    queries.remove(identifiersToQuery);
                                    if (queries.size() == 0) {
                                        getDelegate().paymentAgentDidReceiveProducts(GooglePaymentAgent.this, products, invalidIdentifiers);
                                    }

                                }
                            });

                        }
                    });
                }
            });
        }
    }

    @Override
    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints storePoints) {
    }

    @Override
    public void purchaseProduct(final PaymentProduct product, final StorePoints storePoints) {

        mIabHelper.purchaseProduct(product.getIdentifier(), product.consumable(), product.renewable(), new GoogleIabHelper.PurchaseProductFinishedListener() {
            @Override
            public void onPurchaseProductFinished(IabResult result, Purchase purchase) {

                if (result.isFailure()) {
                    // On failure the delegate gets the helper's response code together with the
                    // store points, and nothing is recorded in the pending map.
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(GooglePaymentAgent.this, product.getIdentifier(), storePoints, result.getResponse());
                    return;
                }

                // Only consumable purchases are kept until completePurchase consumes them; a new
                // purchase replaces any earlier entry for the same identifier.
                if (product.consumable()) {
                    mTransactions.put(product.getIdentifier(), purchase);
                }

                final ProductInvoice productInvoice = generateInvoice(product.getIdentifier(), purchase);
                // The delegate receives a one-element array holding the invoice, along with the
                // store points that were passed in.
                getDelegate().paymentAgentDidPurchaseProductForIdentifier(GooglePaymentAgent.this, product.getIdentifier(), storePoints, NSArray.getArrayWithObjects(new PaymentInvoice[] {productInvoice}));

            }
        });

    }

    @Override
    public void completePurchase(final ProductInvoice productInvoice) {

        // The keys are copied first, so the loop works on a snapshot that later removals by the
        // consume callback do not affect.
        ArrayList<String> identifiers = new ArrayList<>(mTransactions.keySet());
        for (final String identifier : identifiers) {
            // Only the entry matching the invoice's identifier is consumed; an invoice with no
            // pending entry does nothing.
            if (identifier.equals(productInvoice.getIdentifier())) {

                mIabHelper.consumePurchase(mTransactions.get(identifier), new GoogleIabHelper.ConsumePurchaseFinishedListener() {
                    @Override
                    public void onConsumePurchaseFinished(IabResult result, Purchase purchase) {
                        // The entry is removed once the helper reports back, whatever the consume
                        // result is.
                        mTransactions.remove(identifier);
                    }
                });

            }
        }

    }

    @Override
    public void restorePurchases() {

        mIabHelper.restorePurchases(new GoogleIabHelper.RestorePurchasesFinishedListener() {
            @Override
            public void onRestorePurchasesFinished(IabResult result, HashMap<String, Purchase> purchases) {

                if (result.isFailure()) {
                    // On failure the delegate gets the helper's response code, and no invoices are
                    // built.
                    getDelegate().paymentAgentDidFailToRestoreProductsWithError(GooglePaymentAgent.this, result.getResponse());
                    return;
                }

                ArrayList<ProductInvoice> productInvoices = new ArrayList<>();
                ArrayList<String> identifiers = new ArrayList<>(purchases.keySet());
                // Every purchase the helper returns becomes an invoice, with no filtering by type.
                for (String identifier : identifiers) {
                    ProductInvoice productInvoice = generateInvoice(identifier, purchases.get(identifier));
                    productInvoices.add(productInvoice);
                }

                getDelegate().paymentAgentDidRestoreProducts(GooglePaymentAgent.this, productInvoices);

            }
        });

    }

    @Override
    public void restoreProcessingPurchases(final RunBlock handler) {
        // Clearing first means the map ends up holding only the non-subscription purchases the
        // helper reports in this call.
        mTransactions.clear();

        mIabHelper.restoreTransactions(new GoogleIabHelper.RestoreTransactionsFinishedListener() {
            @Override
            public void onRestoreTransactionsFinished(IabResult result, HashMap<String, Purchase> purchases) {

                ArrayList<ProductInvoice> invoices = new ArrayList<>();
                ArrayList<String> identifiers = new ArrayList<>(purchases.keySet());
                for (String identifier : identifiers) {
                    Purchase purchase = purchases.get(identifier);
                    // Each purchase goes one of two ways: subscriptions become invoices for the
                    // delegate, and anything else goes back into the pending map so it can be
                    // consumed later through completePurchase.
                    if (purchase.getItemType().equals("subs")) {
                        // subscriptions are handed to the delegate to be completed
                        ProductInvoice invoice = generateInvoice(identifier, purchase);
                        invoices.add(invoice);
                        continue;
                    }
                    mTransactions.put(identifier, purchase);
                }

                // The delegate is asked to complete purchases only when at least one subscription
                // invoice was built.
                if (invoices.size() > 0) {
                    GooglePaymentAgent.this.getDelegate().paymentAgentDidRequestToCompletePurchasesWithInvoices(GooglePaymentAgent.this, invoices);
                }

                // The handler always runs after the map is rebuilt, with null as its argument and
                // whatever the helper's result was.
                handler.run(null);
            }
        });

    }

    @Override
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        // Builds a fresh invoice for each pending purchase on every call; the pending map itself
        // is left unchanged.
        ArrayList<ProductInvoice> productInvoices = new ArrayList<>();
        ArrayList<String> identifiers = new ArrayList<>(mTransactions.keySet());
        for (String identifier : identifiers) {
            ProductInvoice productInvoice = generateInvoice(identifier, mTransactions.get(identifier));
            productInvoices.add(productInvoice);
        }
        return productInvoices;
    }

    @Override
    public boolean hasProcessingPurchases() {
        return mTransactions.size() > 0;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Inner Methods
    //------------------------------------------------------------------------------------------------------------------

    private static ProductInvoice generateInvoice(String identifier, Purchase purchase) {
        // The receipt goes into a PurchaseInfo with the fixed values shown. The purchase time,
        // read by Date as milliseconds since the epoch, becomes the purchase date.
        String receipt = buildReceipt(purchase.getOriginalJson(), purchase.getSignature());
        PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, "normal", "google", "local");
        purchaseInfo.setPurchaseDate(new Date(purchase.getPurchaseTime()));
        return new ProductInvoice(identifier, purchaseInfo);
    }

    private static String buildReceipt(String jsonPurchaseInfo, String signature) {
        // The raw purchase JSON is the fallback receipt if building the wrapper object throws.
        String receipt = jsonPurchaseInfo;
        try {
            JSONObject jsonObject = new JSONObject();
            // The purchase JSON is Base64-encoded from its bytes in the platform default charset
            // and stored next to the signature, giving an object with keys purchase_data and
            // signature.
            jsonObject.put("purchase_data", Base64.encode(jsonPurchaseInfo.getBytes()));
            jsonObject.put("signature", signature);
            receipt = jsonObject.toString();
        } catch (JSONException e) {
        }
        return receipt;
    }

} // GooglePaymentAgent
