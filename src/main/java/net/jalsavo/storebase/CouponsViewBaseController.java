/*
 * Handles the coupons page: "register" and "exchange" actions become coupon requests on the main
 * view controller. The action and script scheduled with each request run when the store reports
 * success and are cancelled on failure. Each request sets a flag that the matching store callback
 * checks, so results this controller did not ask for are ignored, and the flag is cleared once
 * handled. The page defaults to the "MainApp" catalog and its "coupons" subcatalog.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;

public class CouponsViewBaseController extends StoreViewBaseController {

    /**
     * Set once a request has been handed to the main view controller; cleared by the matching
     * success or failure callback.
     */
    protected boolean mRegisteringCoupon;
    protected boolean mExchangingCoupon;

    public CouponsViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    //
    // Protected Methods (OverrideXml)
    //

    @Override
    protected String getXmlName() {
        // Picks the controller layout by device type.
        return BaseKit.isTablet() ? "couponsview_controller_tablet" : "couponsview_controller_phone";
    }

    //
    // Protected Methods (StoreOverrideController)
    //

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "coupons";
    }

    //
    // Protected Methods
    //

    protected void registerCouponWithCode(String code) {
        StoreCoupon coupon = new StoreCoupon(code);
        getMainViewController().registerCoupon(coupon);

        mRegisteringCoupon = true;
    }

    protected void exchangeCouponWithCode(String code) {
        StoreCoupon coupon = new StoreCoupon(code);
        getMainViewController().exchangeCoupon(coupon);

        mExchangingCoupon = true;
    }

    //
    // PapyrusActionDispatcher.Callback
    //

    @Override
    protected void didFireAction(
            String actionName,
            PapyrusActionDispatcher dispatcher,
            PapyrusActionParams actionParams)
    {
        if (actionName.equals("register")) {
            // Registration reads the code from a named form. Nothing happens if the form property
            // is missing or the form fails validation.
            String formIdentifier = actionParams.valueForProperty("form");

            if (formIdentifier != null) {
                // Assumes the dispatching view lies inside a StoreBaseView.
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());

                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    String code = NSDictionary.getStringForKey(storeView.getFormDataForIdentifier(formIdentifier), "code");

                    registerCouponWithCode(code);
                    // Scheduled only after the request is sent; a store callback later runs or
                    // cancels these.
                    scheduleActionWhenDoneWithParams(actionParams);
                    scheduleScriptWhenDoneWithParams(actionParams);
                }
            }

            // Returning here keeps the base class from also handling a handled action.
            return;
        }

        if (actionName.equals("exchange")) {
            // Exchange takes the code straight from the action parameters, with no form or
            // validation.
            String code = actionParams.valueForProperty("code");

            if (code != null) {
                exchangeCouponWithCode(code);
                scheduleActionWhenDoneWithParams(actionParams);
                scheduleScriptWhenDoneWithParams(actionParams);
            }

            return;
        }

        // All other actions go to the base controller.
        super.didFireAction(actionName, dispatcher, actionParams);
    }

    //
    // StoreDelegate
    //

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        if (mRegisteringCoupon) {
            // The scheduled action and script run with a null result.
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);

            mRegisteringCoupon = false;
        }
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
        if (mRegisteringCoupon) {
            // On failure the scheduled action and script are dropped rather than run.
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();

            mRegisteringCoupon = false;
        }
    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        if (mExchangingCoupon) {
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);

            mExchangingCoupon = false;
        }
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
        if (mExchangingCoupon) {
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();

            mExchangingCoupon = false;
        }
    }

    //
    // Papyrus Life Cycle
    //

    @Override
    public void release() {
        // Adds nothing beyond the base release.
        super.release();
    }
}
