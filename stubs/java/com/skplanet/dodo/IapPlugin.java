// Stand-in for the ONE store IAP SDK's IapPlugin (com.skplanet.dodo), which no registry serves.
// It reaches no store and answers unpaid: product info succeeds with the products it knows (none
// in the main code), the purchase history is empty, and a payment ends cancelled by the user.
// Answers come later on the main thread. The package-private state below is a seam for tests only
// (in this package, from test code); nothing in the main code sets it.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class IapPlugin {
    static final String OK = "0000";
    static final String USER_CANCELED = "1";
    /** The history status of a product that is bought. */
    static final String PURCHASED = "PH00";

    /** Test seam: payments complete instead of ending cancelled. */
    static boolean sPaid;
    /** Test seam: the products the store knows. */
    static final List<Response.Product> sProducts = new ArrayList<>();
    /** What has been bought (stays empty unless a test sets sPaid). */
    static final List<Response.Product> sHistory = new ArrayList<>();

    public abstract static class AbsRequestCallback {
        protected abstract void onResponse(Response response);

        public abstract void onError(String requestId, String errorCode, String errorMessage);
    }

    private static final AtomicInteger sRequestCount = new AtomicInteger();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public String sendCommandProductInfo(AbsRequestCallback callback, ProcessType type, String appId) {
        checkAppId(appId);
        List<Response.Product> products;
        synchronized (sHistory) {
            products = new ArrayList<>(sProducts);
        }
        return send(callback, result(OK, "Success", products));
    }

    public String sendCommandPurchaseHistory(AbsRequestCallback callback, ProcessType type, String appId,
                                             String... productIds) {
        checkAppId(appId);
        List<String> wanted = productIds != null && productIds.length > 0 ? Arrays.asList(productIds) : null;
        List<Response.Product> products = new ArrayList<>();
        synchronized (sHistory) {
            for (Response.Product product : sHistory) {
                if (wanted == null || wanted.contains(product.id)) {
                    products.add(product);
                }
            }
        }
        return send(callback, result(OK, "Success", products));
    }

    public String sendPaymentRequest(AbsRequestCallback callback, PaymentParams params) {
        checkAppId(params.getAppId());
        if (!sPaid) {
            return send(callback, result(USER_CANCELED, "User canceled.", new ArrayList<Response.Product>()));
        }
        Response.Product bought = new Response.Product();
        bought.id = params.getProductId();
        synchronized (sHistory) {
            for (Response.Product known : sProducts) {
                if (known.id != null && known.id.equals(bought.id)) {
                    bought.name = known.name;
                    bought.kind = known.kind;
                    bought.price = known.price;
                }
            }
            bought.startDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            bought.status = new Response.Status();
            bought.status.code = PURCHASED;
            sHistory.add(bought);
        }
        Response.Result result = result(OK, "Success", new ArrayList<>(Arrays.asList(bought)));
        result.txid = UUID.randomUUID().toString();
        result.receipt = "appid=" + params.getAppId() + "&product_id=" + bought.id + "&txid=" + result.txid;
        return send(callback, result);
    }

    public void exit() {
    }

    private static Response.Result result(String code, String message, List<Response.Product> products) {
        Response.Result result = new Response.Result();
        result.code = code;
        result.message = message;
        result.product = products;
        return result;
    }

    /** Every command names the app; without one it is refused before it is sent. */
    private static void checkAppId(String appId) {
        if (appId == null || appId.length() == 0) {
            throw new IllegalArgumentException("appId is required");
        }
    }

    private String send(final AbsRequestCallback callback, Response.Result result) {
        final Response response = new Response();
        response.result = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
        return "req-" + sRequestCount.incrementAndGet();
    }
}
