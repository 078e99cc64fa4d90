/*
 * Shows a bookcase's items and keeps them in step with the cloud's item list for that bookcase.
 * setObject creates a CloudAgent with this view as its delegate. reloadData starts one
 * version-based inquiry at a time, tracked by mInquiringItems, which also adds LOADING=yes to the
 * environment. When a list arrives, store metadata is fetched for the listed identifiers, each
 * local record is updated and added to the bookcase if absent, and the new version is saved. The
 * view then reloads on the main thread.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.cloud.CloudAgent;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreItem;

public class ItemsObjectView extends BookcaseObjectView implements CloudAgent.Delegate {
    /**
     * Created in setObject for the bookcase identifier. reloadData and didDeactivate dereference
     * it, so setObject must come first.
     */
    protected CloudAgent mAgent;
    /**
     * Set when an inquiry starts and cleared by its success or failure callback. While it is set,
     * reloadData sends no new request and the environment reports LOADING.
     */
    protected boolean mInquiringItems;

    public ItemsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject papyrusObject, PapyrusObjectHelper helper) {
        super.setObject(papyrusObject, helper);

        mAgent = getCloudAgentForIdentifier(mBookcase.getIdentifier());
    }

    @Override
    public void reloadData() {
        if (!mInquiringItems) {
            // Only a reload while idle asks the cloud. Reloads during an inquiry skip the request
            // and only run the superclass reload.
            this.inquireItemList();
            mInquiringItems = true;
        }

        super.reloadData();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Only setObject, through getCloudAgentForIdentifier, makes this view the agent's delegate
        // again. A deactivated view stays detached until it is given an object.
        mAgent.setDelegate((CloudAgent.Delegate)null);
    }

    @Override
    public String valueForProperty(String key) {
        // Callers asking for "bookcase" get the "app" property. Only this one-argument form is
        // remapped, not the two-argument form used in cacheDisplayUnit.
        if (key.equals("bookcase")) {
            return super.valueForProperty("app");
        } else {
            return super.valueForProperty(key);
        }
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> env = super.getEnvironment();

        if (mInquiringItems) {
            env.put("LOADING", "yes");
        }

        return env;
    }

    @Override
    protected void cacheDisplayUnit(DisplayUnit displayUnit) {
        super.cacheDisplayUnit(displayUnit);

        // The empty-string default makes an absent "item" entry behave like an empty one, and both
        // skip the cloud step.
        String itemIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (itemIdentifier.length() > 0) {
            CloudItem cloudItem = this.getMainCloud().getItemForIdentifier(itemIdentifier);
            // A CloudItem is created only when the main cloud has none cached. It is seeded with
            // the title, product and expiry date of the local MyBooksItem, so later lookups by
            // that identifier find it.
            if (cloudItem == null) {
                cloudItem = new CloudItem(itemIdentifier);

                MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);
                cloudItem.setTitle(myBooksItem.getTitle());
                cloudItem.setProduct(myBooksItem.getProduct());
                cloudItem.setExpiredDate(myBooksItem.getExpiredDate());

                this.getMainCloud().cacheItem(cloudItem);
            }
        }

        String appName = this.valueForProperty("app", null);
        if (appName != null) {
            final String app = appName;
            // Double-brace initialisation builds an anonymous HashMap subclass holding the single
            // "app" entry; it reads the final local copy app.
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                {
                    put("app", app);
                }
            };

            displayUnit.appendDataDict(dataDict);
        }
    }

    protected void inquireItemList() {
        // A bookcase with no stored version asks from version 0. The version saved after a
        // successful inquiry is sent next time.
        Integer version = (Integer) mBookcase.getObjectForKey("version");
        if (version == null)
            version = 0;

        mAgent.inquireItemListWithVersion(version, false);
    }

    protected CloudAgent getCloudAgentForIdentifier(String identifier) {
        // Each call makes a new agent; setObject assigns it to mAgent, replacing any earlier one.
        CloudAgent agent = new CloudAgent(identifier);
        agent.setDelegate(this);

        return agent;
    }

    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, final ArrayList<CloudItem> itemList, final int version) {
        // The whole merge is queued through addOperation; itemList and version are final so the
        // queued code can read them.
        this.addOperation(new Runnable() {
            @Override
            public void run() {
                // Keyed by identifier, so if the list repeats an identifier the later entry wins
                // and the store is asked for it once.
                final HashMap<String, CloudItem> itemDict = new HashMap<String, CloudItem>();
                for (CloudItem cloudItem : itemList) {
                    itemDict.put(cloudItem.getIdentifier(), cloudItem);
                }

                // Store items are queried for exactly the cloud identifiers. The series query that
                // follows is awaited, but its result is not read here.
                mMainStore.queryItemListForIdentifiers(
                        new ArrayList<String>(itemDict.keySet()),
                        false,
                        new RunBlock() {
                            @Override
                            public void run(Object object) {
                                final ArrayList<StoreItem> items = (ArrayList<StoreItem>) object;
                                mMainStore.querySeriesListForItems(
                                        items,
                                        new RunBlock() {
                                            @Override
                                            public void run(Object object) {
                                                // Only items the store returned are merged, so a
                                                // cloud item it did not return is skipped. This loop
                                                // only adds, so bookcase items missing from the
                                                // cloud list stay.
                                                for (StoreItem storeItem : items) {
                                                    MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(storeItem.getIdentifier());
                                                    CloudItem cloudItem = itemDict.get(storeItem.getIdentifier());

                                                    // Each record mixes sources. Product and expiry come
                                                    // from the cloud item, descriptive fields come from
                                                    // the store item, and the type is forced to
                                                    // "normal".
                                                    myBooksItem.setType("normal");
                                                    myBooksItem.setProduct(cloudItem.getProduct());

                                                    myBooksItem.setTitle(storeItem.getTitle());
                                                    myBooksItem.setShortTitle(storeItem.getShortTitle());
                                                    myBooksItem.setAuthor(storeItem.getAuthor());
                                                    myBooksItem.setPublisher(storeItem.getPublisher());
                                                    myBooksItem.setPublicationDate(storeItem.getPublicationDate());
                                                    myBooksItem.setExpiredDate(cloudItem.getExpiredDate());
                                                    // Saves the record before it is checked against or
                                                    // added to the bookcase.
                                                    myBooksItem.synchronize();

                                                    if (!mBookcaseStorage.containsItemInBookcase(myBooksItem, mBookcase)) {
                                                        mBookcaseStorage.addItemToBookcase(myBooksItem, mBookcase);
                                                    }
                                                }

                                                // Storing the version last ties it to a completed
                                                // merge. The failure callback never touches it, so a
                                                // failed inquiry is repeated with the old version.
                                                mBookcase.setObjectForKey("version", new Integer(version));
                                                mBookcaseStorage.synchronize();

                                                BaseKit.performBlockOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Reloading before the flag is cleared stops this
                                                        // reload from starting another inquiry. The flag is
                                                        // cleared even when the view is destroyed.
                                                        if (!destroyed())
                                                            reloadData();

                                                        mInquiringItems = false;

                                                        if (!destroyed())
                                                            updateEmptyView();
                                                    }
                                                });
                                            }
                                        });
                            }
                        }
                );
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, int error) {
        // Nothing is saved on failure, so the stored version and bookcase contents stay as they
        // were and the next reloadData retries.
        mInquiringItems = false;

        if (!this.destroyed())
            this.updateEmptyView();
    }

    // CloudAgentDelegate

    @Override
    public void cloudAgentDidInquireUserInfo(CloudAgent agent, UserInfo userInfo) {
    }

    /**
     * From here through the purchase-info failure callback, every method has an empty body. This
     * view reacts only to version-carrying item lists and to their failure.
     */
    @Override
    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, int error) {
    }

    @Override
    public void cloudAgentDidSaveUserInfo(CloudAgent agent, UserInfo userInfo) {
    }

    @Override
    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, UserInfo userInfo, int error) {
    }

    @Override
    public void cloudAgentDidInquireProfileImage(CloudAgent agent, UIImage image) {
    }

    @Override
    public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, int error) {
    }

    @Override
    public void cloudAgentDidSaveProfileImage(CloudAgent agent, UIImage image) {
    }

    @Override
    public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, UIImage image, int error) {
    }

    @Override
    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> data, String identifier) {
    }

    @Override
    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, String identifier, int error) {
    }

    @Override
    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> data, String identifier) {
    }

    @Override
    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent, HashMap<String, Object> data, String identifier, int error) {
    }

    @Override
    public void cloudAgentDidSendInquiry(CloudAgent agent, UserInquiry inquiry) {
    }

    @Override
    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, UserInquiry inquiry, int error) {
    }

    @Override
    public void cloudAgentDidInquireDevice(CloudAgent agent, CloudDevice device, String status) {
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, CloudDevice device, int error) {
    }

    @Override
    public void cloudAgentDidInquireDeviceList(CloudAgent agent, ArrayList<CloudDevice> deviceList) {
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, int error) {
    }

    @Override
    public void cloudAgentDidRegisterDevice(CloudAgent agent, CloudDevice device) {
    }

    @Override
    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, CloudDevice device, int error) {
    }

    @Override
    public void cloudAgentDidUnregisterDevice(CloudAgent agent, CloudDevice device) {
    }

    @Override
    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, CloudDevice device, int error) {
    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList) {
    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, int error) {
    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList, String filter) {
    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, String filter, int error) {
    }

    /**
     * Only the overload that carries a version, above, handles item lists; this filter form
     * does nothing.
     */
    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, String filter) {
    }

    /**
     * Failures of the filter-based inquiry are ignored too, so they never clear mInquiringItems;
     * only the failure callback without a filter does.
     */
    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, String filter, int error) {
    }

    /**
     * Reading steps, marks, recent locations and reviews for single items are not used by this
     * view.
     */
    @Override
    public void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
    }

    @Override
    public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
    }

    @Override
    public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidInquireMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
    }

    @Override
    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidSaveMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
    }

    @Override
    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent, long location, long volume, Date recentDate, CloudItem item, String episode) {
    }

    @Override
    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int error) {
    }

    @Override
    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent, long location, long volume, Date date, CloudItem item, String episode) {
    }

    @Override
    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int error) {
    }

    @Override
    public void cloudAgentDidInquireReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {
    }

    @Override
    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidSaveReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {
    }

    @Override
    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent, CloudItem item, int error) {
    }

    /**
     * Activation, registration, login, verification and password-reset results are ignored here.
     */
    @Override
    public void cloudAgentDidRequestToActivate(CloudAgent agent) {
    }

    @Override
    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, int error) {
    }

    @Override
    public void cloudAgentDidRegisterViaChannel(CloudAgent agent, String channel, HashMap<String, Object> accountDict) {
    }

    @Override
    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, String channel, int error) {
    }

    @Override
    public void cloudAgentDidLoginViaChannel(CloudAgent agent, String channel, CloudSession session) {
    }

    @Override
    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent agent, String channel, int error) {
    }

    @Override
    public void cloudAgentDidVerifyUserForChannel(CloudAgent agent, String channel, HashMap<String, Object> accountDict) {
    }

    @Override
    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, String channel, int error) {
    }

    @Override
    public void cloudAgentDidResetPasswordForEmail(CloudAgent agent, String email) {
    }

    @Override
    public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, String email, int error) {
    }

    /**
     * Purchase registration, action recording and purchase-info results are also ignored.
     */
    @Override
    public void cloudAgentDidRegisterPurchaseList(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors) {
    }

    @Override
    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent, HashMap<String, PurchaseInfo> purchases, int error) {
    }

    @Override
    public void cloudAgentDidRecordActionForItem(CloudAgent agent, String action, CloudItem item) {
    }

    @Override
    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent, String action, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent, PurchaseInfo purchaseInfo, String productIdentifier, CloudItem item) {
    }

    @Override
    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, CloudItem item, int error) {
    }

    // Delegate (CloudAgent)

    @Override
    public CloudSession getSessionForCloudAgent(CloudAgent agent) {
        // Looked up from the main cloud at each call, so the agent gets whatever session the cloud
        // holds at that moment.
        return this.getMainCloud().getSession();
    }

    @Override
    public AppSettings getSettingsForCloudAgent(CloudAgent agent) {
        // Settings come from the view's app settings, looked up on each call.
        return this.getAppSettings();
    }
}
