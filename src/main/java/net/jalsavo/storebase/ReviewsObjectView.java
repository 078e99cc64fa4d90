/*
 * Builds a showcase list of review entries for the items of one bookcase, or of one series in it,
 * keeping only items whose review has text. setObject reads the bookcase, filter and
 * preview-hiding properties and binds a cloud agent to that bookcase, so it must run before
 * reloadData. Each reloadData sends at most one pending item-list inquiry, guarded by
 * mInquiringItems, then runs the superclass reload. buildDisplayUnits refills mItemList with item
 * identifiers, and under the "__DEFAULT__" name each identifier becomes a cached "REVIEWS:" unit.
 * When the cloud answers, store metadata is merged into local items, the bookcase version is
 * saved, and the view reloads on the main thread.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.cloud.CloudAgent;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Acts as its own cloud agent delegate, but only the item-list success and failure callbacks and
 * the settings and session providers do any work.
 */
public class ReviewsObjectView extends ShowcaseObjectView implements CloudAgent.Delegate {

    /**
     * Bound to the bookcase identifier in setObject; the only request this class sends through it
     * is the item-list inquiry.
     */
    protected CloudAgent mAgent;
    /**
     * True from the moment an inquiry is sent until the success callback's main-thread block or
     * the item-list failure callback clears it, so repeated reloads do not stack inquiries.
     */
    protected boolean mInquiringItems;
    /**
     * Only the value "all" lets items through isItemFiltered, so any other value yields an empty
     * list; it is also published to templates as FILTER.
     */
    private String mFilter;
    /**
     * When set, items whose type is "preview" are left out of the list even if they carry a
     * review.
     */
    private boolean mHidesPreviewItems;
    protected MyBooksItemList mBookcase;
    /**
     * Assigned only in series mode, from mHistoryList's identifier.
     */
    protected MyBooksGroup mSeries;
    /**
     * Item identifiers in display order, rebuilt by buildDisplayUnits; the count and lookup
     * methods read it, so they depend on that build having run.
     */
    protected ArrayList<String> mItemList;

    public ReviewsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        // Defaults to the "__DEFAULT__" identifier, and getBookcaseForIdentifier falls back to the
        // default bookcase when the identifier is unknown.
        mBookcase = this.getBookcaseForIdentifier(this.valueForProperty("bookcase", "__DEFAULT__"));

        // Defaults keep every reviewed item and show preview items, unless the object's properties
        // say otherwise.
        mFilter = this.valueForProperty("filter", "all");
        mHidesPreviewItems = this.boolValueForProperty("hides-preview-items", false);

        // The bookcase's cloud item list is asked for on each reload, as the items showcase does.
        mAgent = new CloudAgent(mBookcase.getIdentifier());
        // Registers this view so the inquiry results arrive in cloudAgentDidInquireItemList below.
        mAgent.setDelegate(this);
    }

    @Override
    public void reloadData() {
        if (!mInquiringItems) {
            // The version is written back by the success callback; with none stored yet, as on a
            // first load, the inquiry starts from 0.
            Integer version = (Integer) mBookcase.getObjectForKey("version");
            mAgent.inquireItemListWithVersion(version != null ? version : 0, false);
            mInquiringItems = true;
        }
        // Runs whether or not an inquiry was sent, so locally stored reviews appear at once and
        // the success callback reloads again with merged data.
        super.reloadData();
    }

    /**
     * Stores the new filter; the list is only rebuilt right away while the view is activated,
     * otherwise the filter takes effect on the next build.
     */
    public void setFilter(String filter) {
        mFilter = filter;

        if (this.activated()) {
            this.disappearSubviews();
            this.reloadData();
        }
    }

    /**
     * The superclass builds first, since the series branch reads mHistoryList; then the identifier
     * list is rebuilt from the bookcase or series with the current filter.
     */
    protected void buildDisplayUnits() {
        super.buildDisplayUnits();

        if (isSeriesMode() && mHistoryList != null) {
            // When the history identifier is not a group in the bookcase, a new group made from
            // that identifier and the main store is used instead.
            mSeries = this.getSeriesForIdentifier(mHistoryList.getIdentifier(), mBookcase);
            mItemList = this.getItemListForSeries(mSeries, mFilter);
        } else {
            // Outside series mode the whole bookcase is scanned, unfolding series only when the
            // "unfolds-series" property is true.
            mItemList = this.getItemListForBookcase(mBookcase, mFilter);
        }
    }

    protected DisplayUnit getDisplayUnitForSubviews() {
        return super.getDisplayUnitForSubviews();
    }

    /**
     * Under the "__DEFAULT__" name each identifier is one unit, so the count is the list size;
     * other names hand the list to the superclass helper.
     */
    protected int getNumberOfDisplayUnits() {
        if (this.getName().equals("__DEFAULT__")) {
            return mItemList.size();
        } else {
            return this.getNumberOfDisplayUnitsForItemList(mItemList);
        }
    }

    /**
     * Index must be below mItemList.size(). Items in the list passed isItemFiltered, which
     * requires a review with text, so getReview is non-null unless the item changed after the
     * build.
     */
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (this.getName().equals("__DEFAULT__")) {
            String identifier = mItemList.get(index);
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            return this.getDisplayUnitForReview(item.getReview(), item);
        } else {
            return super.getDisplayUnitAtIndexForItemList(index, mItemList);
        }
    }

    /**
     * Maps every index of the range the same way getDisplayUnitAtIndex does, so each index must
     * lie inside mItemList.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        if (this.getName().equals("__DEFAULT__")) {
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                @Override
                public void run(int index, BooleanPtr stop) {
                    // The identifier is looked up in the books storage, not in the bookcase, to
                    // reach the item that owns the review.
                    String identifier = mItemList.get(index);
                    MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                    displayUnits.add(getDisplayUnitForReview(item.getReview(), item));
                }
            });

            return displayUnits;
        } else {
            return super.getDisplayUnitsAtRangeForItemList(range, mItemList);
        }
    }

    /**
     * Passes the superclass variables through unchanged, null included.
     */
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables != null) {
            return variables;
        } else {
            return null;
        }
    }

    /**
     * Never returns null: an empty map stands in when the superclass has no variables for the
     * unit.
     */
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables != null) {
            return variables;
        } else {
            return new HashMap<String, String>();
        }
    }

    /**
     * Never returns null, and always carries FILTER with the current filter so templates can show
     * or compare it.
     */
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String, String>();
        }

        environment.put("FILTER", mFilter);
        return environment;
    }

    /**
     * Never returns null; nothing is added per unit beyond what the superclass gives.
     */
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<String, String>();
        }

        return environment;
    }

    /**
     * Handles "open", "preview" and "filter" itself and hands every other action to the
     * superclass; open or preview without an "item" parameter fires nothing.
     */
    public void performAction(String action, PapyrusActionParams actionParams) {
        String identifier;

        if (action.equals("open")) {
            identifier = actionParams.valueForProperty("item");
            if (identifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                // Without a "location" parameter the current recent location is passed back, so
                // the call only refreshes the stored date; the volume is kept as is.
                item.setRecentLocationForEpisode(actionParams.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)), item.getVolume(), null, new Date());
                this.didFireAction(action, actionParams);
            }
        } else if (action.equals("preview")) {
            identifier = actionParams.valueForProperty("item");
            if (identifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                // Records the location just as "open" does before deciding which action to fire.
                item.setRecentLocationForEpisode(actionParams.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)), item.getVolume(), null, new Date());
                StoreItem storeItem = this.getMainStore().getItemForIdentifier(item.getIdentifier());
                StoreProduct product = null;
                if (storeItem != null) {
                    // Looked up only when the main store knows the item; a missing store item
                    // leaves product null.
                    product = this.getPurchasedProductContainsItem(storeItem);
                }
                // A purchased product containing the item turns the preview into an "open";
                // otherwise "preview" is fired as received.
                this.didFireAction((product != null ? "open" : action), actionParams);
            }
        } else if (action.equals("filter")) {
            String filter = actionParams.valueForProperty("filter");
            if (filter != null) {
                // A missing filter parameter leaves the current filter and list untouched.
                this.setFilter(filter);
            }
        } else {
            super.performAction(action, actionParams);
        }
    }

    /**
     * Returns identifiers in bookcase order. With unfolding on, a group contributes its filtered
     * members in place of itself; with it off, the group is tested as one item by its own review.
     * For [A, G(B, C)] unfolding gives the kept ones of A, B, C, otherwise of A, G.
     */
    protected ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
        ArrayList<MyBooksItem> foldedItems = bookcase.getItems();
        ArrayList<String> itemList = new ArrayList<String>();
        // Read on every build, so a property change applies at the next reload without a new
        // setObject.
        boolean unfoldsSeries = this.boolValueForProperty("unfolds-series", false);

        for (MyBooksItem item : foldedItems) {
            if (item instanceof MyBooksGroup && unfoldsSeries) {
                itemList.addAll(this.getItemListForSeries((MyBooksGroup) item, filter));
            } else {
                if (this.isItemFiltered(item, filter)) {
                    itemList.add(item.getIdentifier());
                }
            }
        }

        return itemList;
    }

    /**
     * Keeps series order and applies the same filter test to each member; nested groups are not
     * unfolded here.
     */
    protected ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter) {
        ArrayList<MyBooksItem> foldedItems = series.getItems(); // items included in this series
        ArrayList<String> itemList = new ArrayList<String>();

        for (MyBooksItem item : foldedItems) {
            if (this.isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }

        return itemList;
    }

    /**
     * Returns true when the item should be kept. Checks run in order: a review with non-empty
     * text, then preview hiding, then the filter. A "preview" item with text is kept under "all"
     * unless mHidesPreviewItems is set, and no filter other than "all" keeps anything.
     */
    protected boolean isItemFiltered(MyBooksItem item, String filter) {
        PapyrusReview review = item.getReview();

        if (review == null || review.getText() == null || review.getText().length() == 0) {
            return false;
        }

        if (mHidesPreviewItems && item.getType().equals("preview")) {
            return false;
        }

        if (filter.equals("all")) {
            return true;
        }

        return false;
    }

    @Override
    protected MyBooksItemList getBookcaseForIdentifier(String identifier) {
        MyBooksItemList bookcase = this.getBookcaseStorage().getBookcaseForIdentifier(identifier);

        if (bookcase == null) {
            bookcase = this.getBookcaseStorage().getDefaultBookcase();
        }

        return bookcase;
    }

    /**
     * Returns the bookcase's own group when the identifier names one; otherwise a new group is
     * built from the identifier and the main store.
     */
    protected MyBooksGroup getSeriesForIdentifier(String identifier, MyBooksItemList bookcase) {
        MyBooksItem item = bookcase.getItemForIdentifier(identifier);

        if (item instanceof MyBooksGroup) {
            return (MyBooksGroup)item;
        } else {
            return new MyBooksGroup(identifier, this.getMainStore());
        }
    }

    /**
     * Units are keyed "REVIEWS:" plus the item identifier, so item "abc" gives "REVIEWS:abc". A
     * cached unit is returned as is, without rereading the review; only a cache miss builds and
     * caches a new one.
     */
    protected DisplayUnit getDisplayUnitForReview(PapyrusReview review, MyBooksItem item) {
        HashMap<String, Object> properties = new HashMap<String, Object>();

        String identifier = String.format("REVIEWS:%s", item.getIdentifier());
        DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        properties.put("id", identifier);
        properties.put("item", item.getIdentifier());
        // The updated date goes through getStringFromDate, so templates receive a 24-hour
        // year-month-day string.
        properties.put("updated-at", this.getStringFromDate(review.getUpdatedDate()));
        properties.put("text", review.getText());

        // Created with "showcase" and "reviews" as its second and third arguments, next to the
        // identifier and properties.
        displayUnit = new DisplayUnit(identifier, "showcase", "reviews", properties);
        this.cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    protected String getStringFromDate(Date date) {
        // A new formatter is made on each call.
        NSDateFormatter format = new NSDateFormatter();
        format.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.getStringFromDate(date);
    }

    /**
     * Runs the merge through addOperation, then chains two store queries: items for the returned
     * identifiers, then their series. Only after both finish are local items updated, the version
     * stored and the reload posted to the main thread.
     */
    public void cloudAgentDidInquireItemList(final CloudAgent agent, final ArrayList<CloudItem> itemList, final int version) {
        this.addOperation(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, CloudItem> itemsDict = new HashMap<String, CloudItem>();
                // Keyed by identifier so each store item finds its cloud item; with duplicate
                // identifiers the later cloud item wins.
                for (CloudItem cloudItem : itemList) {
                    itemsDict.put(cloudItem.getIdentifier(), cloudItem);
                }

                // The store is queried only for identifiers the cloud returned, so every store
                // item below should have a matching cloud item.
                mMainStore.queryItemListForIdentifiers(new ArrayList<>(itemsDict.keySet()), false, new RunBlock() {
                    public void run(Object object) {
                        final ArrayList<StoreItem> storeItems = (ArrayList<StoreItem>)object;
                        mMainStore.querySeriesListForItems(storeItems, new RunBlock() {
                            public void run(Object object) {
                                for (StoreItem storeItem : storeItems) {
                                    MyBooksItem item = mBooksStorage.getItemForIdentifier(storeItem.getIdentifier());
                                    CloudItem cloudItem = itemsDict.get(storeItem.getIdentifier());

                                    // Marking merged items "normal" means mHidesPreviewItems no
                                    // longer drops them after this sync.
                                    item.setType("normal");
                                    // Product and expiry come from the cloud item, while title,
                                    // author, publisher and dates come from the store item.
                                    item.setProduct(cloudItem.getProduct());
                                    item.setTitle(storeItem.getTitle());
                                    item.setShortTitle(storeItem.getShortTitle());
                                    item.setAuthor(storeItem.getAuthor());
                                    item.setPublisher(storeItem.getPublisher());
                                    item.setPublicationDate(storeItem.getPublicationDate());
                                    item.setExpiredDate(cloudItem.getExpiredDate());
                                    item.synchronize();

                                    // The containment check keeps a re-sent item from being added
                                    // to the bookcase twice.
                                    if (!mBookcaseStorage.containsItemInBookcase(item, mBookcase)) {
                                        mBookcaseStorage.addItemToBookcase(item, mBookcase);
                                    }
                                }

                                // Stored so the next reloadData inquires from this version instead
                                // of from 0.
                                mBookcase.setObjectForKey("version", new Integer(version));
                                mBookcaseStorage.synchronize();

                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // reloadData runs while mInquiringItems is still true, so
                                        // this reload does not start another inquiry; the flag is
                                        // cleared only afterwards.
                                        if (!ReviewsObjectView.this.destroyed()) {
                                            ReviewsObjectView.this.reloadData();
                                        }
                                        mInquiringItems = false;
                                        if (!ReviewsObjectView.this.destroyed()) {
                                            // The empty view is refreshed after the flag is
                                            // cleared and only if the view still exists.
                                            ReviewsObjectView.this.updateEmptyView();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Clears the flag so the next reloadData can retry; no reload is made, so the list keeps its
     * local contents.
     */
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, int errorCode) {
        mInquiringItems = false;
        if (!ReviewsObjectView.this.destroyed()) {
            ReviewsObjectView.this.updateEmptyView();
        }
    }

    /**
     * Supplies the agent with this view's app settings.
     */
    public AppSettings getSettingsForCloudAgent(CloudAgent agent) {
        return this.getAppSettings();
    }

    /**
     * Supplies the agent with the main cloud's current session.
     */
    public CloudSession getSessionForCloudAgent(CloudAgent agent) {
        return this.getMainCloud().getSession();
    }

    /**
     * The remaining delegate callbacks are empty, since the only request this class sends is the
     * item-list inquiry.
     */
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList) {

    }

    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList, String filter) {

    }

    public void cloudAgentDidInquireDevice(CloudAgent agent, CloudDevice device, String status) {

    }

    public void cloudAgentDidInquireDeviceList(CloudAgent agent, ArrayList<CloudDevice> deviceList) {

    }

    /**
     * The filtered item-list overload is ignored; only the three-argument success callback merges
     * items.
     */
    public void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, String filter) {

    }

    public void cloudAgentDidInquireMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {

    }

    public void cloudAgentDidInquireProfileImage(CloudAgent agent, UIImage image) {

    }

    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent, PurchaseInfo purchaseInfo, String productIdentifier, CloudItem item) {

    }

    public void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {

    }

    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent, long location, long volume, Date updatedAt, CloudItem item, String episode) {

    }

    public void cloudAgentDidInquireReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {

    }

    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier) {

    }

    public void cloudAgentDidInquireUserInfo(CloudAgent agent, UserInfo userInfo) {

    }

    public void cloudAgentDidLoginViaChannel(CloudAgent agent, String channel, CloudSession session) {

    }

    public void cloudAgentDidRecordActionForItem(CloudAgent agent, String action, CloudItem item) {

    }

    public void cloudAgentDidRegisterDevice(CloudAgent agent, CloudDevice device) {

    }

    public void cloudAgentDidRegisterPurchaseList(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors) {

    }

    public void cloudAgentDidRegisterViaChannel(CloudAgent agent, String channel, HashMap<String, Object> userData) {

    }

    public void cloudAgentDidRequestToActivate(CloudAgent agent) {

    }

    public void cloudAgentDidResetPasswordForEmail(CloudAgent agent, String email) {

    }

    /**
     * Save callbacks do nothing here because no save is requested through mAgent in this class.
     */
    public void cloudAgentDidSaveMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {

    }

    public void cloudAgentDidSaveProfileImage(CloudAgent agent, UIImage profileImage) {

    }

    public void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {

    }

    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent, long location, long volume, Date updatedDate, CloudItem item, String episode) {

    }

    public void cloudAgentDidSaveReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {

    }

    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier) {

    }

    public void cloudAgentDidSaveUserInfo(CloudAgent agent, UserInfo userInfo) {

    }

    public void cloudAgentDidSendInquiry(CloudAgent agent, UserInquiry inquiry) {

    }

    public void cloudAgentDidUnregisterDevice(CloudAgent agent, CloudDevice device) {

    }

    public void cloudAgentDidVerifyUserForChannel(CloudAgent agent, String channel, HashMap<String, Object> userData) {

    }

    /**
     * Failure callbacks other than the unfiltered item-list one are empty.
     */
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, int errorCode) {

    }

    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, String filter, int errorCode) {

    }

    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, int errorCode) {

    }

    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, CloudDevice device, int errorCode) {

    }

    /**
     * This filtered overload does nothing, so only the two-argument failure callback clears
     * mInquiringItems.
     */
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, String filter, int errorCode) {

    }

    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {

    }

    public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, int errorCode) {

    }

    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {

    }

    public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {

    }

    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int errorCode) {

    }

    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {

    }

    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, String identifier, int errorCode) {

    }

    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, int errorCode) {

    }

    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent agent, String channel, int errorCode) {

    }

    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent, String action, CloudItem item, int errorCode) {

    }

    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, CloudDevice device, int errorCode) {

    }

    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, int errorCode) {

    }

    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, String channel, int errorCode) {

    }

    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, int errorCode) {

    }

    public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, String channel, int errorCode) {

    }

    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {

    }

    public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, UIImage profileImage, int errorCode) {

    }

    public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int errorCode) {

    }

    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int errorCode) {

    }

    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {

    }

    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent, HashMap<String, Object> userData, String identifier, int errorCode) {

    }

    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, UserInfo userInfo, int errorCode) {

    }

    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, UserInquiry inquiry, int errorCode) {

    }

    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, CloudDevice device, int errorCode) {

    }

    /**
     * Last of the empty callbacks.
     */
    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, String channel, int errorCode) {

    }
}
