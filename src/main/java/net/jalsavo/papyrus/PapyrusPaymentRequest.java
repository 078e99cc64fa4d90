/*
 * Wraps a payment request together with a handler that receives the request's integer result once
 * the app is reopened through the request's redirect URL.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentRequest;

public class PapyrusPaymentRequest {

    protected PaymentRequest mRequest;
    protected RunBlock       mHandler;

    public PapyrusPaymentRequest(PaymentRequest request, RunBlock handler) {
        mRequest = request;
        mHandler = handler;
    }

    //--------------------------------------------------------------------------------
    // MARK: -

    public boolean handleOpenURL(Uri url) {
        // Returns false for URLs that are not this request's redirect, leaving them to other
        // handlers. A true result only means the URL matched; the outcome reaches mHandler through
        // the callback.
        if (mRequest.isRedirectURL(url)) {
            mRequest.handleOpenURL(url, new RunBlock() {
                @Override
                public void run(Object arg) {
                    int result = (int)arg;
                    mHandler.run(result);
                }
            });
            return (true);
        }
        return (false);
    }

}
