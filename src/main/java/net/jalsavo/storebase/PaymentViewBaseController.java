/*
 * Runs a payment popup that turns a "payment" action into a web payment view and reports the
 * page's result to a delegate. On that action, it builds a PaymentRequest from the stored product
 * identifier, the login session key, the app ID and the chosen method, then slides a
 * PaymentProcessBaseView up from below the root view. When the page returns a result, the handler
 * notifies the delegate, slides the view back down and closes the popup. mProcessView is non-null
 * exactly while a process view is up. While it is up, page-back and the hardware back key raise
 * alert 2001 instead of leaving, and the alert's stop button closes everything.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentRequest;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PaymentViewBaseController extends StoreViewBaseController {
    private String mProductIdentifier;

    protected PaymentProcessBaseView mProcessView;

    private Delegate mDelegate;

	public PaymentViewBaseController(MainViewBaseController mainController) {
		// setDelegate(mainController) compiles only because the main controller implements this
		// class's Delegate interface, so it receives payment results by default.
		super(mainController);
        setDelegate(mainController);
	}

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "paymentview_controller_tablet" : "paymentview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        // Catalog and subcatalog defaults point this controller at the "payment" subcatalog of the
        // "MainApp" catalog.
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "payment";
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    //--------------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------------

    public void setProductIdentifier(String productIdentifier) {
        mProductIdentifier = productIdentifier;
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    public void presentProcessViewForMethod(String paymentMethod, final RunBlock handler) {
        final PaymentProcessBaseView processView = PaymentProcessBaseView.loadFromXml();
        // The view starts one full root-height below the top, just off-screen. For a 1080×1920
        // root, it starts at (0, 1920, 1080, 1920) and the animation moves it to (0, 0, 1080,
        // 1920).
        float y = getRootView().getBounds().height;
        float w = getRootView().getBounds().width;
        float h = getRootView().getBounds().height;
        processView.setFrame(new Rect(0, y, w, h));
        // The controller becomes the view's delegate, which the view also forwards to its navibar.
        processView.setDelegate(this);
        // The request is built and loading starts before the view is added, and the handler is
        // passed through to be called with the page's parsed result.
        processView.loadRequest(getPaymentRequestForMethod(paymentMethod), handler);
        getRootView().addView(processView);

        // The end frame reads the root bounds again when the 300 ms animation block runs.
        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                float w = getRootView().getBounds().width;
                float h = getRootView().getBounds().height;
                processView.setFrame(new Rect(0, 0, w, h));
            }
        });

        // Recording the view here is what switches back handling into the confirm-to-stop mode.
        mProcessView = processView;
    }

    public void dismissProcessView() {
        // A local copy is kept because mProcessView is cleared at once, while the view is only
        // removed from its superview when the 300 ms slide-out finishes.
        final PaymentProcessBaseView processView = mProcessView;
        float y = getRootView().getBounds().height;
        float w = getRootView().getBounds().width;
        float h = getRootView().getBounds().height;

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                processView.setFrame(new Rect(0, y, w, h));
            }
        }, new RunBlock() {
            @Override
            public void run(Object param) {
                processView.removeFromSuperview();
            }
        });

        mProcessView = null;
    }

    protected PaymentRequest getPaymentRequestForMethod(String paymentMethod) {
        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setValueForKey("product_id", mProductIdentifier);
        // The session key is added only when logged in; otherwise the request carries just the
        // product, app ID and method.
        if (getMainCloud().isLoggedIn()) {
            paymentRequest.setSessionKey(getMainCloud().getSession().getSessionKey());
        }
        paymentRequest.setAppID(getAppID());
        paymentRequest.setPaymentMethod(paymentMethod);

        return paymentRequest;
    }

    //--------------------------------------------------------------------------------
    // Inner Methods
    //--------------------------------------------------------------------------------

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        if (action.equals("payment")) {
            // A "payment" action without a "method" property does nothing.
            String paymentMethod = actionParams.valueForProperty("method");
            if (paymentMethod != null) {
                presentProcessViewForMethod(paymentMethod, new RunBlock() {
                    public void run(Object param) {
                        HashMap<String,Object> dataDic = (HashMap<String,Object>)param;
                        // The order is to notify the delegate with the parsed map, then slide the
                        // process view out, then close the popup controller.
                        mDelegate.paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController.this, dataDic);
                        dismissProcessView();
                        dismissPopupViewController();
                    }
                });
            }
        } else if (action.equals("page-back")) {
            // page-back with a process view showing asks for confirmation and stops there; without
            // one, the superclass handles it.
            if (mProcessView != null) {
                // Alert number 2001 ties this prompt to the case in didClickButtonAtIndex; cancel
                // is listed first and stop second.
                promptMessageWithNumber(2001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), BKResources.getLocalizedString(R.string.msg_payment_001, "중단하시겠습니까?"), BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_stop, "중단하기"), null);
                return;
            }
            super.didFireAction(action, actionDispatcher, actionParams);
        } else {
            super.didFireAction(action, actionDispatcher, actionParams);
        }
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int alertNumber) {
        switch (alertNumber) {
            case 2001:
                // Only buttonIndex 1 stops the payment, closing both the process view and the
                // popup; any other index leaves the payment open.
                if (buttonIndex == 1) {
                    dismissProcessView();
                    dismissPopupViewController();
                }
                break;
            default:
                super.didClickButtonAtIndex(buttonIndex, alertNumber);
                break;
        }
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        if (mProcessView != null) {
            promptMessageWithNumber(2001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), BKResources.getLocalizedString(R.string.msg_payment_001, "중단하시겠습니까?"), BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_stop, "중단하기"), null);
            // Returning true marks the back press as handled; false leaves it to the caller when
            // no payment view is up.
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------------
    // Life Cycle
    //--------------------------------------------------------------------------------

    @Override
    public void release() {
        super.release();
    }

    //--------------------------------------------------------------------------------
    // INTERFACE: PaymentViewBaseController.Delegate
    //--------------------------------------------------------------------------------

    public interface Delegate {
        /**
         * Called with the page's parsed JSON map before the process view and popup are dismissed.
         */
        void paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController paymentViewController, HashMap<String, Object> dataDic);
    }
}
