/*
 * Wraps the IapPlugin billing library in a lazily created singleton that reports each request
 * through a small listener interface and its own IabResult. startSetup must run first, because it
 * creates the plugin that the query, purchase and restore calls use, and exit releases that
 * plugin. Each response is judged the same way. A result code of "0000" succeeds, any other code
 * fails with that code and message, and a missing response or result fails with neither. A
 * purchase first reads the purchase history so it can refuse an owned non-consumable product, and
 * only then sends the payment request.
 */
package net.jalsavo.papyrus.payment;

import android.util.Log;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BaseKit;

public class OneStoreIabHelper {
    public interface StartSetupFinishedListener {
        void onStartSetupFinished(IabResult result);
    }

    /**
     * The map is keyed by the requested identifiers and is null whenever the result is a failure.
     */
    public interface QueryProductsFinishedListener {
        void onQueryProductsFinished(IabResult result, HashMap<String, Response.Product> purchases);
    }

    /**
     * On success, resultObj is the result part of the payment response; on failure it is null.
     */
    public interface PurchaseProductFinishedListener {
        void onPurchaseProductFinished(IabResult result, Response.Result resultObj);
    }

    /**
     * Holds only non-consumable purchases, keyed by product id, and is null on failure.
     */
    public interface RestorePurchasesFinishedListener {
        void onRestorePurchasesFinished(IabResult result, HashMap<String, Response.Product> purchases);
    }

    /**
     * A success carries no code. A failure built from a plugin answer carries its code and
     * message, while IabResult(false) is a failure with both left null.
     */
    public class IabResult {
        private boolean mIsSuccess;
        private String mErrorCode;
        private String mErrorMessage;

        public IabResult(boolean isSuccess) {
            mIsSuccess = isSuccess;
        }

        public IabResult(String code, String message) {
            mIsSuccess = false;
            mErrorCode = code;
            mErrorMessage = message;
        }

        public boolean isSuccess() { return mIsSuccess; }
        public boolean isFailure() { return !isSuccess(); }

        public String getErrorCode() { return mErrorCode; }
        public String getErrorMessage() { return mErrorMessage; }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------------------------------

    public static final int REQUEST_CODE = 0x8002;

    /**
     * Created on the first getInstance call and kept in a static field, so every caller shares one
     * plugin.
     */
    private static OneStoreIabHelper sInstance;
    public static OneStoreIabHelper getInstance() {
        if (sInstance == null) {
            sInstance = new OneStoreIabHelper();
        }
        return sInstance;
    }

    /**
     * Null until startSetup and again after exit; the query, purchase and restore calls
     * dereference it, so they need setup to have run.
     */
    private IapPlugin mIabPlugin;

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    private OneStoreIabHelper() {
    }

    public void startSetup(final StartSetupFinishedListener listener) {
        // Each setup creates a new plugin for the application context, replacing any plugin from
        // an earlier setup.
        mIabPlugin = IapPlugin.getPlugin(BaseKit.getApplication(), getPluginMode());

        // results are delivered to the listener on the main thread
        String requestId;
        try {
            // Setup is tested with a product-info command sent with only the app id, and it
            // succeeds only if that request answers with code "0000".
            requestId = mIabPlugin.sendCommandProductInfo(new IapPlugin.AbsRequestCallback() {
                @Override
                protected void onResponse(Response response) {
                    if (response != null) {
                        // The raw response is logged only in debuggable builds.
                        if (BaseKit.isDebuggable()) Log.d("OneStoreIabHelper", response.toString());
                        if (response.result != null) {
                            // Only the exact code "0000" counts as success; a null code takes the
                            // else branch and fails with a null error code.
                            if (response.result.code != null && response.result.code.equals("0000")) {
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStartSetupFinished(new IabResult(true));
                                    }
                                });
                                return;
                            } else {
                                final String errcode = response.result.code;
                                final String errmsg = response.result.message;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onStartSetupFinished(new IabResult(errcode, errmsg));
                                    }
                                });
                                return;
                            }
                        }
                    }
                    // Reached when the response or its result is null, giving a failure with no
                    // code or message.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStartSetupFinished(new IabResult(false));
                        }
                    });
                }

                @Override
                public void onError(String type, String errcode, String errmsg) {
                    // Plugin errors pass on their code and message, while the type argument is
                    // dropped.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStartSetupFinished(new IabResult(errcode, errmsg));
                        }
                    });
                }
            }, ProcessType.BACKGROUND_ONLY, getAppID());
        } catch (IllegalArgumentException e) {
            // Synchronous failures, an IllegalArgumentException here or a null request id below,
            // call the listener directly on the calling thread instead of posting to the main
            // thread.
            listener.onStartSetupFinished(new IabResult(false));
            return;
        }

        if (requestId == null) {
            listener.onStartSetupFinished(new IabResult(false));
        }
    }

    public void exit() {
        // Releases the plugin if one exists; after this, the other requests need a new startSetup.
        if (mIabPlugin != null) {
            mIabPlugin.exit();
        }
        mIabPlugin = null;
    }

    public void queryProducts(final List<String> identifiers, final QueryProductsFinishedListener listener) {
        String requestId;

        try {
            // The request carries only the app id, and the answer is filtered here against the
            // requested identifiers.
            requestId = mIabPlugin.sendCommandProductInfo(new IapPlugin.AbsRequestCallback() {
                @Override
                protected void onResponse(Response response) {
                    if (response != null) {
                        if (BaseKit.isDebuggable()) Log.d("OneStoreIabHelper", response.toString());
                        if (response.result != null) {
                            if (response.result.code != null && response.result.code.equals("0000")) {
                                final HashMap<String, Response.Product> products = new HashMap<String, Response.Product>();
                                List<Response.Product> productList = response.result.product;
                                // A "0000" answer without a product list skips this block and ends
                                // in the generic failure below.
                                if (productList != null) {
                                    // For each requested identifier, the first non-null product
                                    // with the same id is taken, and identifiers with no match are
                                    // left out. Asking for [a, b] when the list holds only a gives
                                    // a map with one entry, and the result is still a success.
                                    for (String identifier : identifiers) {
                                        for (Response.Product product : productList) {
                                            if (product == null) continue;
                                            if (identifier.equals(product.id)) {
                                                products.put(identifier, product);
                                                break;
                                            }
                                        }
                                    }

                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onQueryProductsFinished(new IabResult(true), products);
                                        }
                                    });
                                    return;
                                }
                            } else {
                                final String errcode = response.result.code;
                                final String errmsg = response.result.message;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onQueryProductsFinished(new IabResult(errcode, errmsg), null);
                                    }
                                });
                                return;
                            }
                        }
                    }
                    // Reached for a null response, a null result, or a success code with no
                    // product list.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryProductsFinished(new IabResult(false), null);
                        }
                    });
                }

                @Override
                public void onError(String type, String errcode, String errmsg) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryProductsFinished(new IabResult(errcode, errmsg), null);
                        }
                    });
                }
            }, ProcessType.BACKGROUND_ONLY, getAppID());
        } catch (IllegalArgumentException e) {
            listener.onQueryProductsFinished(new IabResult(false), null);
            return;
        }

        if (requestId == null) {
            listener.onQueryProductsFinished(new IabResult(false), null);
        }
    }

    public void purchaseProduct(final String identifier, final boolean consumable, final PurchaseProductFinishedListener listener) {
        String requestId;
        String[] identifiers = { identifier };

        // the purchase history is checked first to reject an already purchased non-consumable product
        try {
            // The history is requested for just this one identifier.
            requestId = mIabPlugin.sendCommandPurchaseHistory(new IapPlugin.AbsRequestCallback() {
                @Override
                protected void onResponse(Response response) {
                    if (response != null) {
                        if (BaseKit.isDebuggable()) Log.d("OneStoreIabHelper", response.toString());
                        if (response.result != null) {
                            // The duplicate check runs only after a "0000" history answer; a
                            // failing history code is reported further down and no payment is
                            // sent.
                            if (response.result.code != null && response.result.code.equals("0000")) {
                                List<Response.Product> productList = response.result.product;
                                if (productList != null) {
                                    for (Response.Product product : productList) {
                                        if (product == null) continue;
                                        // Only non-consumable history entries with the same id are
                                        // checked, and only status "PH00" blocks the purchase, so
                                        // consumable products can always be bought again.
                                        if (product.id.equals(identifier) && isConsumablePurchase(product) == false) {
                                            Response.Status status = product.status;
                                            if (status != null && status.code != null && status.code.equals("PH00")) {
                                                // 이미구매한상품 입니다.

                                                BaseKit.performBlockOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The purchase fails with a fixed code and message,
                                                        // and the payment request is never sent.
                                                        listener.onPurchaseProductFinished(new IabResult("7", "중복 구매 오류"), null);
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                    }

                                    // Reached when no blocking entry was found. The payment is
                                    // built from the app id and product id, plus fixed transaction
                                    // and info strings.
                                    PaymentParams payParams = new PaymentParams.Builder(getAppID(), identifier)
                                            .addTid("AA12345")
                                            .addBpInfo("Test한글")
                                            .build();

                                    String payRequestID;
                                    try {
                                        // The payment request is sent from inside the history
                                        // callback, so it starts only after the history has
                                        // answered. On success, the listener receives the result
                                        // of this payment response.
                                        payRequestID = mIabPlugin.sendPaymentRequest(new IapPlugin.AbsRequestCallback() {

                                            @Override
                                            protected void onResponse(final Response payResponse) {
                                                if (payResponse != null) {
                                                    if (BaseKit.isDebuggable()) Log.d("OneStoreIabHelper", payResponse.toString());
                                                    if (payResponse.result != null) {
                                                        if (payResponse.result.code != null && payResponse.result.code.equals("0000")) {
                                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    listener.onPurchaseProductFinished(new IabResult(true), payResponse.result);
                                                                }
                                                            });
                                                            return;
                                                        } else {
                                                            final String errcode = payResponse.result.code;
                                                            final String errmsg = payResponse.result.message;
                                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    listener.onPurchaseProductFinished(new IabResult(errcode, errmsg), null);
                                                                }
                                                            });
                                                            return;
                                                        }
                                                    }
                                                }
                                                BaseKit.performBlockOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listener.onPurchaseProductFinished(new IabResult(false), null);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(String type, String code, String msg) {
                                                BaseKit.performBlockOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        listener.onPurchaseProductFinished(new IabResult(code, msg), null);
                                                    }
                                                });
                                            }
                                        }, payParams);
                                    } catch (IllegalArgumentException e) {
                                        // This failure, and the null request id check below, call
                                        // the listener directly from inside the history callback
                                        // rather than through the main thread.
                                        listener.onPurchaseProductFinished(new IabResult(false), null);
                                        return;
                                    }

                                    if (payRequestID == null) {
                                        listener.onPurchaseProductFinished(new IabResult(false), null);
                                        return;
                                    }
                                }
                            } else {
                                // A non-"0000" history code fails with that code and message, and
                                // no payment request is made.
                                final String errcode = response.result.code;
                                final String errmsg = response.result.message;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onPurchaseProductFinished(new IabResult(errcode, errmsg), null);
                                    }
                                });
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onError(String type, String code, String msg) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchaseProductFinished(new IabResult(code, msg), null);
                        }
                    });
                }
            }, ProcessType.BACKGROUND_ONLY, getAppID(), identifiers);
        } catch (IllegalArgumentException e) {
            listener.onPurchaseProductFinished(new IabResult(false), null);
            return;
        }

        if (requestId == null) {
            listener.onPurchaseProductFinished(new IabResult(false), null);
        }
    }

    public void restorePurchases(final RestorePurchasesFinishedListener listener) {
        String requestId;

        try {
            // Reads the app's whole purchase history and keeps only the non-consumable entries.
            requestId = mIabPlugin.sendCommandPurchaseHistory(new IapPlugin.AbsRequestCallback() {
                @Override
                protected void onResponse(Response response) {
                    if (response != null) {
                        if (BaseKit.isDebuggable()) Log.d("OneStoreIabHelper", response.toString());
                        if (response.result != null) {
                            if (response.result.code != null && response.result.code.equals("0000")) {
                                final HashMap<String, Response.Product> purchases = new HashMap<String, Response.Product>();
                                List<Response.Product> productList = response.result.product;
                                // A "0000" answer without a product list ends in the generic
                                // failure below.
                                if (productList != null) {
                                    for (Response.Product product : productList) {
                                        if (product == null) continue;
                                        final String identifier = product.id;
                                        // Entries whose kind is null or anything other than
                                        // "consumable" are kept; if two entries share an id, the
                                        // later one in the list replaces the earlier.
                                        if (isConsumablePurchase(product) == false) {
                                            purchases.put(identifier, product);
                                        }
                                    }

                                    // Success is reported even when no entries were kept, in which
                                    // case the map is empty.
                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onRestorePurchasesFinished(new IabResult(true), purchases);
                                        }
                                    });
                                    return;
                                }
                            } else {
                                final String errcode = response.result.code;
                                final String errmsg = response.result.message;
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onRestorePurchasesFinished(new IabResult(errcode, errmsg), null);
                                    }
                                });
                                return;
                            }
                        }
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRestorePurchasesFinished(new IabResult(false), null);
                        }
                    });
                }

                @Override
                public void onError(String type, String errcode, String errmsg) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRestorePurchasesFinished(new IabResult(errcode, errmsg), null);
                        }
                    });
                }
            }, ProcessType.BACKGROUND_ONLY, getAppID());
        } catch (IllegalArgumentException e) {
            listener.onRestorePurchasesFinished(new IabResult(false), null);
            return;
        }

        if (requestId == null) {
            listener.onRestorePurchasesFinished(new IabResult(false), null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Inner Methods
    //------------------------------------------------------------------------------------------------------------------
    private String getPluginMode() {
        // Sandbox builds run the plugin in development mode, and all other builds in release mode.
        return BaseKit.usesSandbox() ? "development" : "release";
    }

    private String getAppID() {
        // Read from the main settings on every call, and sent with every request this helper
        // makes.
        return AppSettings.getMainSettings().getStringAtPath("OneStore/AppID");
    }

    private String buildCommandRequest(String method, List<String> identifiers) {
        HashMap<String, Object> commandDict = new HashMap<>();
        commandDict.put("method", method);

        HashMap<String, Object> paramsDict = new HashMap<>();
        commandDict.put("param", paramsDict);
        paramsDict.put("appid", getAppID());

        ArrayList<String> productIDs = new ArrayList<>();
        if (identifiers != null) {
            for (String identifier : identifiers) {
                productIDs.add(identifier);
            }
        }
        paramsDict.put("product_id", productIDs);

        String jsonParams = BKJsonWriter.stringWithDict(commandDict);
        if (BaseKit.isDebuggable()) Log.d("OneStoreIabHelper", String.format("jsonParams: %s", new String(jsonParams)));

        return jsonParams;
    }

    private String buildPaymentRequest(String identifier) {
        String postParams = "appid=" + getAppID() + "&" + "product_id=" + identifier;
        if (BaseKit.isDebuggable()) Log.d("OneStoreIabHelper", String.format("postParams: %s", postParams));
        return postParams;
    }

    private static boolean isConsumablePurchase(Response.Product purchaseInfo) {
        String kind = purchaseInfo.kind;
        // A purchase with no kind counts as non-consumable, so it is returned by restorePurchases
        // and is also checked by the duplicate-purchase guard.
        return (kind != null && kind.equals("consumable"));
    }

} // OneStoreIabHelper
