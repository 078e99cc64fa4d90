/*
 * Connects the shared OneStoreIabHelper to the PaymentAgent delegate protocol. Each request method
 * passes its work to the helper. In the helper's completion listener, it turns the IabResult and
 * SDK response objects into PaymentProduct or ProductInvoice values and then calls the matching
 * delegate method. A setup failure is shown to the user in a dialog before the setup handler runs.
 * Product lookups are split into batches of at most 20 identifiers, and their answers are merged
 * through lists that every batch listener shares. A successful purchase becomes a ProductInvoice
 * whose receipt is a JSON object holding the SDK receipt and txid.
 */
package net.jalsavo.papyrus.payment;

import com.skplanet.dodo.pdu.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StorePoints;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStorePaymentAgent extends PaymentAgent {
    /**
     * Shared helper, fetched once in the constructor; every request method except
     * purchaseProductList goes through it.
     */
    private OneStoreIabHelper mIabHelper;

    public OneStorePaymentAgent(String identifier, String productID) {
        super(identifier, productID);

        mIabHelper = OneStoreIabHelper.getInstance();
    }

    @Override
    public void startSetup(final RunBlock handler) {
        mIabHelper.startSetup(new OneStoreIabHelper.StartSetupFinishedListener() {
            @Override
            public void onStartSetupFinished(OneStoreIabHelper.IabResult result) {
                // On failure the user sees the helper's message with its error code when a code is
                // present, or a fixed notice when it is not; the handler is still called
                // afterwards with the success flag, so the caller hears back either way.
                if (result.isFailure()) {
                    if (result.getErrorCode() != null) {
                        alertMessage(result.getErrorMessage() + " (ERROR=" + result.getErrorCode() + ")");
                    } else {
                        alertMessage("원스토어 접속 과정에서 오류가 발생했습니다.");
                    }
                }

                handler.run(result.isSuccess());
            }
        });
    }

    @Override
    public void queryProductsForIdentifiers(final ArrayList<String> identifiers) {
        try {
            // products and invalidIdentifiers are shared by all batch listeners.
            // invalidIdentifiers starts as a copy of every requested identifier, and each
            // identifier found in an inventory is removed, so what remains after the last batch
            // was never returned.
            final ArrayList<PaymentProduct> products = new ArrayList<PaymentProduct>();
            final ArrayList<String> invalidIdentifiers = new ArrayList<String>(identifiers);
            // Holds the batches still waiting for an answer; the delegate is notified only when
            // this list empties. With an empty identifier list no batch is sent and the delegate
            // is not called.
            final ArrayList<ArrayList<String>> queries = new ArrayList<ArrayList<String>>();

            int i = 0;
            int count = 0;
            int batch = 20;

            // Example: 45 identifiers give batches of 20, 20 and 5 (i = 0, 20, 40), each sent to
            // the helper as its own query.
            while (i < identifiers.size()) {
                final ArrayList<String> identifiersToQuery = new ArrayList<String>();
                count = Math.min(identifiers.size() - i, batch);
                for (int j = i; j < i + count; j++) {
                    identifiersToQuery.add(identifiers.get(j));
                }

                queries.add(identifiersToQuery);

                mIabHelper.queryProducts(identifiersToQuery, new OneStoreIabHelper.QueryProductsFinishedListener() {
                    @Override
                    public void onQueryProductsFinished(OneStoreIabHelper.IabResult result, HashMap<String, Response.Product> inventory) {
                        // ------------------------------------------------
                        // 검색된 상품 정보를 PaymentAgent 로 통보
                        // ------------------------------------------------
                        if (result.isSuccess()) {
                            // Only this batch's identifiers are looked up in the returned
                            // inventory; a failed batch adds nothing, so its identifiers stay in
                            // invalidIdentifiers.
                            for (String productId : identifiersToQuery) {
                                Response.Product details = inventory.get(productId);

                                if (details != null) {
                                    products.add(new OneStoreProduct(productId, details));
                                    invalidIdentifiers.remove(productId);
                                }
                            }
                        }

                        // The batch is removed whether or not it succeeded, so a failing batch
                        // still counts toward completion.
                        queries.remove(identifiersToQuery);

                        if (queries.size() == 0) {
                            getDelegate().paymentAgentDidReceiveProducts(OneStorePaymentAgent.this, products, invalidIdentifiers);
                        }
                    }
                });

                i += count;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void purchaseProduct(final PaymentProduct product, final StorePoints points) {
        // consumable() reads the product's owning StoreProduct, so the product must have an owner
        // set before it is purchased.
        mIabHelper.purchaseProduct(product.getIdentifier(), product.consumable(), new OneStoreIabHelper.PurchaseProductFinishedListener() {
            @Override
            public void onPurchaseProductFinished(OneStoreIabHelper.IabResult result, Response.Result purchase) {
                // ------------------------------------------------
                // 결제 요청 처리 완료
                // ------------------------------------------------
                if (result.isFailure()) {
                    // 400 is used when the helper supplies no error code; otherwise the helper's
                    // code string is converted with NSString.integerValue.
                    int errorCode = 400;

                    if (result.getErrorCode() != null) {
                        errorCode = NSString.integerValue(result.getErrorCode());
                    }

                    // ------------------------------------------------
                    // 결제 실패를 PaymentAgent 로 통보
                    // ------------------------------------------------
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(OneStorePaymentAgent.this, product.getIdentifier(), points, errorCode);
                }
                else {
                    // ------------------------------------------------
                    // 결제 성공을 PaymentAgent 로 통보
                    // ------------------------------------------------
                    ProductInvoice invoice = generateInvoice(product.getIdentifier(), purchase);

                    // The delegate takes a list of invoices, so the single invoice is wrapped in
                    // an array.
                    getDelegate().paymentAgentDidPurchaseProductForIdentifier(OneStorePaymentAgent.this, product.getIdentifier(), points, NSArray.getArrayWithObjects(new PaymentInvoice[]{invoice}));
                }
            }
        });
    }

    @Override
    public void restorePurchases() {
        mIabHelper.restorePurchases(new OneStoreIabHelper.RestorePurchasesFinishedListener() {
            @Override
            public void onRestorePurchasesFinished(OneStoreIabHelper.IabResult result, HashMap<String, Response.Product> inventory) {

                // ------------------------------------------------
                // 결제 복원 처리 완료
                // ------------------------------------------------

                // ------------------------------------------------
                // 구매한 상품 조회 결과를 PaymentAgent 로 통보
                // ------------------------------------------------
                ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();

                // The delegate always receives an empty invoice list here; neither the result nor
                // the inventory is read.
                getDelegate().paymentAgentDidRestoreProducts(OneStorePaymentAgent.this, invoices);
            }
        });
    }

    /**
     * The receipt is the JSON wrapper from buildReceipt, and the purchase date comes from
     * startDate on the first product in the response.
     */
    private static ProductInvoice generateInvoice(String productId, Response.Result purchase) {
        String receipt = buildReceipt(purchase.receipt, purchase.txid);

        PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, "normal", "onestore", "local");

        // When the response has no product entry, no purchase date is set at all.
        if (purchase.product != null && purchase.product.size() > 0) {
            Response.Product details = purchase.product.get(0);

            // startDate is parsed as a 14-digit yyyyMMddHHmmss string. A missing or empty
            // startDate falls back to the current time. A startDate that fails to parse only
            // prints the stack trace and leaves the date unset.
            if (details.startDate != null && details.startDate.length() > 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                try {
                    Date date = format.parse(details.startDate);
                    purchaseInfo.setPurchaseDate(date);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                purchaseInfo.setPurchaseDate(new Date());
            }
        }

        return new ProductInvoice(productId, purchaseInfo);
    }

    /**
     * Returns a JSON object of the form {"receipt": ..., "txid": ...} as a string; if building the
     * JSON throws, the bare receipt data is returned instead.
     */
    private static String buildReceipt(String receiptData, String transactionTicket) {
        JSONObject json = new JSONObject();
        try {
            json.put("receipt", receiptData);
            json.put("txid", transactionTicket);
            return json.toString();
        } catch (JSONException e) {
            // ignore
        }

        return receiptData;
    }

    /**
     * Has no body, so a product-list purchase through this agent sends no request and produces no
     * delegate callback.
     */
    @Override
    public void purchaseProductList(ArrayList<PaymentProduct> productList, StorePoints points) {
    }
}
