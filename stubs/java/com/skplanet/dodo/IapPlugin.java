// Stand-in for the ONE store IAP SDK's IapPlugin (com.skplanet.dodo), which no registry serves.
// It reaches no store and answers unpaid: product info succeeds with no products, the purchase
// history is empty, and a payment ends cancelled by the user. Answers come later on the main
// thread.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class IapPlugin {
    static final String OK = "0000";
    static final String USER_CANCELED = "1";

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
        return send(callback, result(OK, "Success", new ArrayList<Response.Product>()));
    }

    public String sendCommandPurchaseHistory(AbsRequestCallback callback, ProcessType type, String appId,
                                             String... productIds) {
        checkAppId(appId);
        return send(callback, result(OK, "Success", new ArrayList<Response.Product>()));
    }

    public String sendPaymentRequest(AbsRequestCallback callback, PaymentParams params) {
        checkAppId(params.getAppId());
        return send(callback, result(USER_CANCELED, "User canceled.", new ArrayList<Response.Product>()));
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
