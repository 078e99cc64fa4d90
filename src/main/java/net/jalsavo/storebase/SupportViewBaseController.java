/*
 * A store view controller for the support screen that turns a submitted form into a user inquiry,
 * sends it through the main cloud object and reports the result. It observes the cloud only
 * between viewWillAppear and viewDidDisappear. mSendingInquiry is set when a send starts and
 * cleared by whichever result callback runs, and both callbacks ignore events while it is false.
 * The screen stays frozen with a message from the send until either callback unfreezes it.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SupportViewBaseController extends StoreViewBaseController {
    /**
     * True only while this controller's own inquiry is in flight, so results of inquiries started
     * elsewhere are ignored.
     */
    boolean mSendingInquiry;

    public SupportViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected String getXmlName() {
        // The layout resource is chosen by device form factor, tablet or phone.
        if (BaseKit.isTablet()) {
            return "supportview_controller_tablet";
        }
        else {
            return "supportview_controller_phone";
        }
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        getMainCloud().addObserver(this);
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        getMainCloud().removeObserver(this);
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        // The default catalog is looked up by a fixed identifier, with "support" as its
        // subcatalog.
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "support";
    }

    protected void sendInquiry(UserInquiry inquiry) {
        // The localized string call is given a fallback text for when the resource cannot be
        // resolved.
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering, "등록중"));
        getMainCloud().sendInquiry(inquiry);
        mSendingInquiry = true;
    }

    @Override
    protected void didFireAction(String actionName, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Only the "inquiry" action is handled here, and every other action is passed to the
        // superclass.
        if (actionName.equals("inquiry")) {
            String formIdentifier = params.valueForProperty("form");
            // Without a "form" property the action does nothing at all.
            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                // If validation fails, nothing is sent and no follow-up is scheduled.
                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
                    UserInquiry inquiry = new UserInquiry();
                    inquiry.setEmail(NSDictionary.getStringForKey(formData, "email"));
                    inquiry.setTel(NSDictionary.getStringForKey(formData, "tel"));
                    inquiry.setMessage(NSDictionary.getStringForKey(formData, "message"));
                    inquiry.setOtid(NSDictionary.getStringForKey(formData, "otid"));
                    sendInquiry(inquiry);
                    // The scheduled action and script run only after a successful send, in
                    // cloudDidSendInquiry, and on failure they are not performed.
                    this.scheduleActionWhenDoneWithParams(params);
                    this.scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else {
            super.didFireAction(actionName, dispatcher, params);
        }
    }

    @Override
    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {
        if (mSendingInquiry) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_031, "문의사항이 등록되었습니다."));
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            unfreeze();
            mSendingInquiry = false;
        }
    }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int e) {
        if (mSendingInquiry) {
            // The error code e does not change the message, and every failure shows the same
            // generic alert.
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."));
            unfreeze();
            mSendingInquiry = false;
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
