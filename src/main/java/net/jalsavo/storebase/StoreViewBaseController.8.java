package net.jalsavo.storebase;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKJob;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKSystemSound;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.basekit.UNNotificationContent;
import net.jalsavo.papyrus.basekit.UNTimeIntervalNotificationTrigger;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;

public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver, MainCloud.CloudObserver,
        MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKBottomSheetDialog.Delegate,
        BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, StoreViewBaseControllerExport, UIImagePickerController.Delegate {

    protected StoreCatalog mCatalog;
    protected StoreCatalogBaseView mCatalogView;
    protected StorePopupBaseView mPopupView;
    protected StoreBottomSheetBaseView mBottomSheetView;

    // ---------------------------------------------------------------------------- //
    // MARK: - Shortcuts
    // ---------------------------------------------------------------------------- //

    protected PapyrusObjectView getObjectViewForParams(PapyrusActionParams params) {
        String objectId = params.valueForProperty("object");
        if (objectId != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController subViewController = (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subView);
                if (subViewController != null) {
                    return subViewController.getObjectViewForIdentifier(objectId);
                }
                return null;
            } else {
                return getObjectViewForIdentifier(objectId);
            }
        }
        return null;
    }

    protected PapyrusObjectView getOwnerViewForParams(PapyrusActionParams params) {
        String objectId = params.valueForProperty("owner");
        if (objectId != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController subViewController = (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subView);
                if (subViewController != null) {
                    return subViewController.getObjectViewForIdentifier(objectId);
                }
                return null;
            } else {
                return getObjectViewForIdentifier(objectId);
            }
        }
        return null;
    }

    protected ArrayList<PapyrusObjectView> getObjectViewsForParams(PapyrusActionParams params) {
        String group = params.valueForProperty("group");
        if (group != null) {
            String subView = params.valueForProperty("subview");
            if (subView != null && !subView.equals("__CURRENT__")) {
                StoreViewBaseController subViewController = (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subView);
                if (subViewController != null) {
                    return subViewController.getObjectViewsForGroup(group);
                }
                return null;
            } else {
                return getObjectViewsForGroup(group);
            }
        }
        return null;
    }

    protected Uri getURLForParams(PapyrusActionParams params) {
        // 1. filename from the resource loader
        PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
        String filename = params.valueForProperty("filename");
        if (filename != null) {
            String filePath = resourceLoader.getResourcePathWithName(filename);
            if (filePath != null) {
                return NSURL.getFileURLWithPath(filePath);
            }
        }

        // 2. url
        Uri url = params.URLForProperty("url");
        if (url != null) {
            return url;
        }

        return null;
    }

    protected BKMediaTime getMediaTimeForParams(PapyrusActionParams params) {
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        return mediaTime;
    }

    protected UNNotificationContent getNotificationContentForParams(PapyrusActionParams params) {
        UNNotificationContent notification = new UNNotificationContent();

        HashMap<String, Object> userInfo = params.getAllValues();
        if (getAppID() != null) {
            userInfo.put("app", getAppID());
        }

        notification.setTitle(params.valueForProperty("title"));
        notification.setSubtitle(params.valueForProperty("subtitle"));
        notification.setBody(params.valueForProperty("body"));
        notification.setBadge(params.numberForProperty("badge"));
        notification.setUserInfo(userInfo);

        if (notification.getSubtitle() == null) {
            if (getAppPackage() != null) {
                notification.setSubtitle(getAppPackage().getTitle());
            }
        }

        return notification;
    }

    protected UNTimeIntervalNotificationTrigger getTimeIntervalNotificationTriggerForParams(PapyrusActionParams params) {
        long delay = params.timeIntervalForProperty("delay");
        boolean repeats = params.boolValueForProperty("repeats", false);
        if (delay > 0) {
            return UNTimeIntervalNotificationTrigger.createTriggerWithTimeInterval(delay, repeats);
        }
        return null;
    }

    protected String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String path = params.valueForProperty("path");
        if (path != null) {
            return path;
        }

        String filename = params.valueForProperty("filename");
        if (filename != null) {
            return NSString.getStringByAppendingPathComponent(getBasePathForCatalogWithParams(catalog, params), filename);
        }

        return null;
    }

    protected String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String rootPath = params.valueForProperty("root-path", "catalog");
        String dirPath = params.valueForProperty("dir-path");

        if (dirPath != null && dirPath.length() > 0) {
            return getPathForRootPath(rootPath, dirPath, catalog);
        } else {
            return getPathForRootPath(rootPath, null, catalog);
        }
    }

    protected String getPathForRootPath(String rootPath, String dirPath, StoreCatalog catalog) {
        if (rootPath.startsWith("catalog")) {
            Matcher m = NSString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            if (m != null) {
                String refName = m.group(2);
                if (refName != null && refName.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(refName);
                }
            }

            boolean isDataDirectory = false;
            if (m != null) {
                String dirname = m.group(4);
                if (dirname != null && dirname.equals("data")) {
                    isDataDirectory = true;
                }
            }

            if (isDataDirectory) {
                if (dirPath != null && dirPath.length() > 0) {
                    return catalog.getDataPathWithName(dirPath);
                } else {
                    return catalog.getDataPath();
                }
            } else {
                if (dirPath != null && dirPath.length() > 0) {
                    return catalog.getResourcePathWithName(dirPath);
                } else {
                    if (catalog.isEmbedded()) {
                        return catalog.getAssetPath();
                    } else {
                        return catalog.getResourcePath();
                    }
                }
            }
        } else if (rootPath.equals("books")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), dirPath);
            } else {
                return BaseKit.getPathForBooksDirectory();
            }
        } else if (rootPath.equals("library")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), dirPath);
            } else {
                return BaseKit.getPathForLibraryDirectory();
            }
        } else if (rootPath.equals("document")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), dirPath);
            } else {
                return BaseKit.getPathForDocumentDirectory();
            }
        } else if (rootPath.equals("cache")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), dirPath);
            } else {
                return BaseKit.getPathForCacheDirectory();
            }
        } else {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), dirPath);
            } else {
                return NSString.safeString(rootPath);
            }
        }
    }

    protected PapyrusObjectView getObjectViewForIdentifier(String objectId) {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        return topmostStoreView.getObjectViewForIdentifier(objectId);
    }

    protected ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        return topmostStoreView.getObjectViewsForGroup(group);
    }

    protected StoreBaseView getStoreViewForIdentifier(String viewId) {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        return topmostStoreView.getStoreViewForIdentifier(viewId);
    }

    // ---------------------------------------------------------------------------- //
    // MARK: - Shortcut
    // ---------------------------------------------------------------------------- //

    protected boolean needsToPresentForTarget(String target, StoreCatalog catalog) {
        if (target != null && target.equals("self")) {
            return false;
        }

        if (target != null && target.equals("popup")) {
            return true;
        }

        return (catalog != mCatalog);
    }

    protected boolean adultOnlyForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        if (displayUnit != null && displayUnit.adultOnly()) {
            return true;
        }
        return catalog.adultOnly();
    }

    // ---------------------------------------------------------------------------- //
    // MARK: - Return Current Catalog
    // ---------------------------------------------------------------------------- //

    protected StoreCatalog getCurrentCatalog() {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        return topmostStoreView.getCatalog();
    }

    // ---------------------------------------------------------------------------- //
    // MARK: - Restore Purchases
    // ---------------------------------------------------------------------------- //

    protected void promptToRestorePurchases() {
        String msg = BKResources.getLocalizedString(R.string.msg_mybooks_025, "구매 복원을 진행합니다.");
        promptMessageWithNumber(1001,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                msg, null,
                BKResources.getLocalizedString(R.string.label_restore_purchases, "구매 복원"),
                null);
    }

    // ---------------------------------------------------------------------------- //
    // MARK: - Utility
    // ---------------------------------------------------------------------------- //

    protected String getStringFromDate(Date date) {
        NSDateFormatter formatter = new NSDateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    // ---------------------------------------------------------------------------- //

    protected boolean shouldBeOwnerForKeyEvent() {
        return !isCurrentSubView();
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public boolean handleJob(BKJob job) {
        if (job.getName().equals("StoreView:PerformAction")) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> context = (HashMap<String, Object>)job.getContext();
            String subview = NSDictionary.getStringForKey(context, "subview");
            String action = NSDictionary.getStringForKey(context, "action");
            PapyrusActionParams params = (PapyrusActionParams)context.get("params");
            if (subview.equals(getSubView())) {
                didFireAction(action, null, params);
                job.finish();
                return true;
            } else {
                return false;
            }
        } else if (job.getName().equals("StoreView:PerformScript")) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> context = (HashMap<String, Object>)job.getContext();
            String subview = NSDictionary.getStringForKey(context, "subview");
            String script = NSDictionary.getStringForKey(context, "script");
            HashMap<String, Object> formData = NSDictionary.getDictionaryForKey(context, "formData");
            if (subview.equals(getSubView())) {
                mCatalogView.performScript(script, formData, true);
                job.finish();
                return true;
            } else {
                return false;
            }
        }
        return super.handleJob(job);
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptDidFireAction(BKScriptContext context, final String action, HashMap<String, Object> params) {
        final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(NSDictionary.safeDictionary(params));
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                didFireAction(action, null, actionParams);

                if (actionParams.boolValueForProperty("close-popup", false)) {
                    if (mPopupView != null) {
                        dismissPopupView();
                    }
                }
                if (actionParams.boolValueForProperty("close-bottom-sheet", false)) {
                    if (mBottomSheetView != null) {
                        dismissBottomSheetView();
                    }
                }

                performPostActionForParams(actionParams, null);
                performPostScriptForParams(actionParams);

                // Analytics
                mCatalogView.sendAnalyticsEventForParams(actionParams);
            }
        });
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptUpdateDataBindingForIdentifier(BKScriptContext context, String identifier, HashMap<String, Object> data) {
        getMainViewController().updateBindingDataForIdentifier(identifier, NSDictionary.safeDictionary(data));
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptProductForIdentifier(final BKScriptContext context, String identifier, final Object handler) {
        getMainStore().queryProductForIdentifier(identifier, false, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct)object;
                final PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (purchaseInfo != null) {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        product.getDataDict(),
                                        new PurchaseInfo.Bridge(context, purchaseInfo)
                                }));
                            } else {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        product.getDataDict()
                                }));
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptPointsForIdentifier(final BKScriptContext context, String identifier, final Object handler) {
        getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                final StorePoints points = (StorePoints)object;
                final PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (pointsInfo != null) {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        points.getDataDict(),
                                        new PointsInfo.Bridge(context, pointsInfo)
                                }));
                            } else {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        points.getDataDict()
                                }));
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public void scriptMembershipForIdentifier(final BKScriptContext context, String identifier, final Object handler) {
        getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreMembership membership = (StoreMembership)object;
                final SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (subscriptionInfo != null) {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        membership.getDataDict(),
                                        new SubscriptionInfo.Bridge(context, subscriptionInfo)
                                }));
                            } else {
                                context.callWithArguments(handler,  NSArray.getArrayWithObjects(new Object[]{
                                        membership.getDataDict()
                                }));
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String objectId) {
        PapyrusObjectView objectView = getObjectViewForIdentifier(objectId);
        if (objectView != null) {
            return new PapyrusObjectView.Bridge(context, objectView);
        }

        return null;
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public Object scriptGroupForIdentifier(BKScriptContext context, String groupAlias) {
        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupAlias);
        ArrayList<PapyrusObjectView.Bridge> objectViewsForJS = new ArrayList<PapyrusObjectView.Bridge>();
        for (PapyrusObjectView objectView : objectViews) {
            objectViewsForJS.add(new PapyrusObjectView.Bridge(context, objectView));
        }
        return (Object)objectViewsForJS;
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String viewId) {
        StoreBaseView storeView = getStoreViewForIdentifier(viewId);
        if (storeView != null) {
            return new StoreBaseView.Bridge(context, storeView);
        }
        return null;
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext context, String catalogId) {
        StoreCatalog catalog = mCatalog;
        if (catalogId != null) {
            catalog = getMainStore().getCatalogForIdentifier(catalogId);
        }
        return new StoreCatalog.Bridge(context, catalog);
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public MyBooksItemList.Bridge scriptBookcaseForIdentifier(BKScriptContext context, String listId) {
        MyBooksItemList bookcase = getBookcaseStorage().getDefaultBookcase();
        if (listId != null) {
            bookcase = getBookcaseStorage().getBookcaseForIdentifier(listId);
        }
        return new MyBooksItemList.Bridge(context, bookcase);
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier) {
        if (key.equals("app")) {
            PapyrusPackage app = getPackageStorage().getPackageForIdentifier(identifier);
            if (app != null) {
                return app.getDataDict();
            }
        } else if (key.equals("product")) {
            StoreProduct product = getMainStore().getProductForIdentifier(identifier);
            if (product != null) {
                return product.getDataDict();
            }
        } else if (key.equals("item")) {
            StoreItem item = getMainStore().getItemForIdentifier(identifier);
            if (item != null) {
                return item.getDataDict();
            }
        } else if (key.equals("membership")) {
            StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
            if (membership != null) {
                return membership.getDataDict();
            }
        } else if (key.equals("display-unit")) {
            DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
            if (displayUnit != null) {
                return displayUnit.getDataDict();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------- //

    @Override
    public Object scriptModuleForKey(BKScriptContext context, String key, String name) {
        if (key.equals("packages")) {
            return new PackageStorage.Bridge(context, getPackageStorage());
        } else if (key.equals("jukebox")) {
            return new BKJukebox.Bridge(context, BKJukebox.getSharedInstance());
        } else if (key.equals("sound")) {
            return new BKSystemSound.Bridge(context, BKSystemSound.getSharedInstance());
        }
        return null;
    }

    // ---------------------------------------------------------------------------- //
}
