/*
 * Shows a showcase list of store apps whose identifiers come from the cloud's app list. reloadData
 * asks the cloud for that list once and then runs the superclass reload, which uses
 * buildDisplayUnits, sortDisplayUnits and the index getters below. buildDisplayUnits looks each
 * identifier up in mMainStore, keeps the apps that pass isAppFiltered, and sortDisplayUnits orders
 * them only when the sort key is "title". When the cloud answers, cloudDidInquireAppList reloads
 * again, clears the pending flag and refreshes the empty view. The view listens to the cloud only
 * between didActivate and didDeactivate, and display units are cached under an "APPS:" identifier
 * so that repeated lookups reuse one object.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreProduct;

public class AppsObjectView extends ShowcaseObjectView implements MainCloud.CloudObserver {

    /**
     * The filtered and sorted apps. Each position matches a display unit index. buildDisplayUnits
     * replaces the whole list rather than editing it in place.
     */
    protected ArrayList<StoreApp> mApps;
    /**
     * Read from the "filter" property, "all" when unset, and handed to isAppFiltered on every
     * build.
     */
    private String mFilter;
    /**
     * When false, apps reporting isMaster are left out of the list.
     */
    private boolean mShowsMasterApps;

    /**
     * Set in setOwner. It must be non-null before reloadData, didActivate or buildDisplayUnits
     * run, since each calls it without a check.
     */
    protected MainCloud mMainCloud;
    /**
     * True from the moment an app-list request is sent until the success or failure callback. It
     * blocks duplicate requests and drives the LOADING environment flag.
     */
    protected boolean mInquiringApps;

    public AppsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    // Overridden Methods

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);
        // Keep the current cloud when the owner is cleared
        mMainCloud = (owner != null) ? this.getMainCloud() : mMainCloud;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Starting with an empty list means getNumberOfDisplayUnits returns 0 before the first
        // build, instead of failing on null.
        mApps = new ArrayList<>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
        mFilter = this.valueForProperty("filter", "all");
        mShowsMasterApps = this.boolValueForProperty("shows-master-apps", false);
    }

    @Override
    public void reloadData() {
        // While a request is already pending, the reload still runs but uses whatever app list the
        // cloud holds now, without sending a second request.
        if (!mInquiringApps) {
            mMainCloud.inquireAppList();
            mInquiringApps = true;
        }

        // Reload
        super.reloadData();
    }

    /**
     * Every app comes from the single app list, so there is nothing more to page in and this
     * override does nothing.
     */
    @Override
    protected void requestMoreCells() {
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // Pairing this with removeObserver in didDeactivate limits cloud callbacks to the time the
        // view is active.
        mMainCloud.addObserver(this);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        mMainCloud.removeObserver(this);
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> env = super.getEnvironment();

        // LOADING is set to "yes" only while a request is pending. Otherwise the key is left as
        // the superclass set it.
        if (mInquiringApps) {
            env.put("LOADING", "yes");
        }

        return env;
    }

    // DataSource

    @Override
    protected void buildDisplayUnits() {
        super.buildDisplayUnits();

        // The new list is built in a local variable and assigned at the end, so mApps switches
        // from the old list to the complete new one in a single step.
        ArrayList<StoreApp> apps = new ArrayList<>();

        for (String appIdentifier : mMainCloud.getAppList()) {
            StoreApp app = mMainStore.getAppForIdentifier(appIdentifier);
            // Identifiers that mMainStore cannot resolve come back null and are skipped, as are
            // apps that isAppFiltered rejects.
            if (app != null && this.isAppFiltered(app, mFilter)) {
                apps.add(app);
            }
        }

        mApps = apps;
    }

    @Override
    protected void sortDisplayUnits() {
        final CatalogSortRule sortRule = this.getSortRule();
        final Comparator<StoreApp> comparator = this.getComparatorForSortRule(sortRule);

        // A null comparator, which means any sort key other than "title", leaves the apps in the
        // order the cloud list gave them.
        if (comparator != null) {
            Collections.sort(mApps, comparator);
        }
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        return mApps.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must lie within 0 to mApps.size()-1, otherwise ArrayList.get throws.
        StoreApp app = mApps.get(index);
        return this.getDisplayUnitForApp(app);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Each index in the range is looked up in mApps and turned into a display unit. The stop
        // flag is never set, so every index is visited.
        final IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            public void run(int index, BooleanPtr stop) {
                StoreApp app = mApps.get(index);
                DisplayUnit displayUnit = getDisplayUnitForApp(app);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    /**
     * Returns true when the app should be shown. Rules are checked in order: the host app's own
     * identifier, then private apps, then master apps when mShowsMasterApps is false. For example,
     * a public master app with the flag off returns false.
     */
    protected boolean isAppFiltered(StoreApp app, String filter) {
        boolean shouldDisplay = true;

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        if (app.getIdentifier().equals(appInfo.getAppID())) {
            shouldDisplay = false;
        }

        else if (app.isPrivate()) {
            shouldDisplay = false;
        }

        else if (!mShowsMasterApps && app.isMaster()) {
            shouldDisplay = false;
        }

        return shouldDisplay;
    }

    protected DisplayUnit getDisplayUnitForApp(StoreApp app) {
        HashMap<String, Object> metaData = new HashMap<>();
        // For an app with identifier "abc" this gives "APPS:abc", the key used both for the cache
        // and for the unit's "id".
        String identifier = String.format("APPS:%s", app.getIdentifier());
        DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(identifier);

        // A cached unit is returned as it is, so its metadata keeps the values from the time it
        // was first built.
        if (displayUnit != null) {
            return displayUnit;
        }

        metaData.put("id", identifier);
        metaData.put("app", app.getIdentifier());
        metaData.put("title", app.getTitle());
        displayUnit = new DisplayUnit(identifier, "showcase", "apps", metaData);
        // Caching the new unit makes later calls for the same app return this same object.
        this.cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    protected Comparator<StoreApp> getComparatorForSortRule(final CatalogSortRule sortRule) {
        // A null sort key is treated as empty so that equals can be called safely, and an empty
        // key yields no comparator.
        String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey : "";

        if (sortKey.equals("title")) {
            return new Comparator<StoreApp>() {
                @Override
                public int compare(StoreApp appA, StoreApp appB) {
                    String titleA = appA.getTitle();
                    String titleB = appB.getTitle();

                    // The sort order is read on each comparison. DESCENDING swaps the operands,
                    // and any other order sorts ascending. String.compareTo is case-sensitive, so
                    // "Banana" sorts before "apple" because uppercase letters have lower code
                    // points.
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return titleB.compareTo(titleA);
                    }
                    else {
                        return titleA.compareTo(titleB);
                    }
                }
            };
        }

        return null;
    }

    //-------------------------------------------------------------------------
    // MainCloud.CloudObserver
    //-------------------------------------------------------------------------

    public void cloudDidInquireAppList(MainCloud mainCloud, ArrayList<String> apps) {
        // reloadData runs while mInquiringApps is still true, so it rebuilds from the new list
        // without starting another request. The flag is cleared only afterwards.
        if (!this.destroyed()) {
            this.reloadData();
        }

        // The flag is cleared even for a destroyed view, so it never stays stuck in the loading
        // state.
        mInquiringApps = false;

        if (!this.destroyed()) {
            this.updateEmptyView();
        }
    }

    /**
     * The filtered reply is ignored; only the unscoped app list drives this view.
     */
    public void cloudDidInquireAppList(MainCloud mainCloud, ArrayList<String> apps, String filter) {
    }

    public void cloudDidFailToInquireAppListWithError(MainCloud mainCloud, int errorCode) {
        // Clearing the flag lets the next reloadData send a fresh request. No reload happens here,
        // so the apps already shown stay as they were.
        mInquiringApps = false;

        if (!this.destroyed()) {
            this.updateEmptyView();
        }
    }

    /**
     * Failures of filtered requests are ignored, just like the filtered success callback.
     */
    public void cloudDidFailToInquireAppListWithError(MainCloud mainCloud, String filter, int errorCode) {
    }

    /**
     * This and every later callback are empty. The CloudObserver interface requires them, but
     * device, item, user, purchase, review and login events do not affect this list.
     */
    public void cloudDidInquireDevice(MainCloud mainCloud, CloudDevice device, String status) {
    }

    public void cloudDidFailToInquireDeviceWithError(MainCloud mainCloud, CloudDevice device, int errorCode) {
    }

    public void cloudDidInquireDeviceList(MainCloud mainCloud, ArrayList<CloudDevice> devices) {
    }

    public void cloudDidFailToInquireDeviceListWithError(MainCloud mainCloud, int errorCode) {
    }

    public void cloudDidInquireItemList(MainCloud mainCloud, ArrayList<CloudItem> items, int version) {
    }

    public void cloudDidInquireItemList(MainCloud mainCloud, ArrayList<CloudItem> items, String filter) {
    }

    public void cloudDidFailToInquireItemListWithError(MainCloud mainCloud, int errorCode) {
    }

    public void cloudDidFailToInquireItemListWithError(MainCloud mainCloud, String filter, int errorCode) {
    }

    public void cloudDidInquireUserInfo(MainCloud mainCloud, UserInfo userInfo) {
    }

    public void cloudDidFailToInquireUserInfoWithError(MainCloud mainCloud, int errorCode) {
    }

    public void cloudDidSaveUserInfo(MainCloud mainCloud, UserInfo userInfo) {
    }

    public void cloudDidFailToSaveUserInfoWithError(MainCloud mainCloud, UserInfo userInfo, int errorCode) {
    }

    public void cloudDidInquireProfileImage(MainCloud mainCloud, UIImage image) {
    }

    public void cloudDidFailToInquireProfileImageWithError(MainCloud mainCloud, int errorCode) {
    }

    public void cloudDidSaveProfileImage(MainCloud mainCloud, UIImage image) {
    }

    public void cloudDidFailToSaveProfileImageWithError(MainCloud mainCloud, UIImage image, int errorCode) {
    }

    public void cloudDidInquireUserDataForIdentifier(MainCloud mainCloud, HashMap<String, Object> data, String identifier) {
    }

    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud mainCloud, String identifier, int errorCode) {
    }

    public void cloudDidSaveUserDataForIdentifier(MainCloud mainCloud, HashMap<String, Object> data, String identifier) {
    }

    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud mainCloud, HashMap<String, Object> data, String identifier, int errorCode) {
    }

    public void cloudDidRegisterDevice(MainCloud mainCloud, CloudDevice device) {
    }

    public void cloudDidFailToRegisterDeviceWithError(MainCloud mainCloud, CloudDevice device, int errorCode) {
    }

    public void cloudDidUnregisterDevice(MainCloud mainCloud, CloudDevice device) {
    }

    public void cloudDidFailToUnregisterDeviceWithError(MainCloud mainCloud, CloudDevice device, int errorCode) {
    }

    public void cloudDidInquireMarksForItem(MainCloud mainCloud, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version) {
    }

    public void cloudDidFailToInquireMarksForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
    }

    public void cloudDidSaveMarksForItem(MainCloud mainCloud, ArrayList<PapyrusMark> marks, CloudItem cloudItem, int version) {
    }

    public void cloudDidFailToSaveMarksForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
    }

    public void cloudDidInquireReadingStepsForItem(MainCloud mainCloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int version) {
    }

    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
    }

    public void cloudDidSaveReadingStepsForItem(MainCloud mainCloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int version) {
    }

    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud mainCloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem cloudItem, int errorCode) {
    }

    public void cloudDidRecordActionForItem(MainCloud mainCloud, String actionType, CloudItem cloudItem) {
    }

    public void cloudDidFailToRecordActionForItemWithError(MainCloud mainCloud, String actionType, CloudItem cloudItem, int errorCode) {
    }

    public void cloudDidInquireRecentLocationForItem(MainCloud mainCloud, long location, long volume, Date timestamp, CloudItem cloudItem, String episode) {
    }

    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud mainCloud, CloudItem cloudItem, String episode, int errorCode) {
    }

    public void cloudDidSaveRecentLocationForItem(MainCloud mainCloud, long location, long volume, Date timestamp, CloudItem cloudItem, String episode) {
    }

    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud mainCloud, CloudItem cloudItem, String episode, int errorCode) {
    }

    public void cloudDidInquirePurchaseInfoForItem(MainCloud mainCloud, PurchaseInfo purchaseInfo, StoreProduct storeProduct, CloudItem cloudItem) {
    }

    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
    }

    public void cloudDidRegisterPurchaseList(MainCloud mainCloud, HashMap<String, PurchaseInfo> purchaseInfoMap, HashMap<String, Integer> purchaseStatusMap) {
    }

    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud mainCloud, HashMap<String, PurchaseInfo> purchaseInfoMap, int errorCode) {
    }

    public void cloudDidInquireReviewForItem(MainCloud mainCloud, PapyrusReview review, CloudItem cloudItem) {
    }

    public void cloudDidFailToInquireReviewForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
    }

    public void cloudDidSaveReviewForItem(MainCloud mainCloud, PapyrusReview review, CloudItem cloudItem) {
    }

    public void cloudDidFailToSaveReviewForItemWithError(MainCloud mainCloud, CloudItem cloudItem, int errorCode) {
    }

    public void cloudDidSendInquiry(MainCloud mainCloud, UserInquiry userInquiry) {
    }

    public void cloudDidFailToSendInquiryWithError(MainCloud mainCloud, UserInquiry userInquiry, int errorCode) {
    }

    public void cloudDidRegisterViaChannel(MainCloud mainCloud, String channel, HashMap<String, Object> userInfo) {
    }

    public void cloudDidFailToRegisterViaChannelWithError(MainCloud mainCloud, String channel, int errorCode) {
    }

    public void cloudDidVerifyUserForChannel(MainCloud mainCloud, String channel, HashMap<String, Object> userInfo) {
    }

    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud mainCloud, String channel, int errorCode) {
    }

    public void cloudDidLoginViaChannel(MainCloud mainCloud, String channel, CloudSession session) {
    }

    public void cloudDidFailToLoginViaChannelWithError(MainCloud mainCloud, String channel, int errorCode) {
    }

    public void cloudDidLogoutForSession(MainCloud mainCloud, CloudSession session) {
    }

    public void cloudDidRequestToActivate(MainCloud mainCloud) {
    }

    public void cloudDidFailToRequestToActivateWithError(MainCloud mainCloud, int errorCode) {
    }

    public void cloudDidResetPasswordForEmail(MainCloud mainCloud, String email) {
    }

    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud mainCloud, String email, int errorCode) {
    }

}
