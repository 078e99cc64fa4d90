package net.jalsavo.storebase;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKNowWorkingInfoCenter;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.MPMediaItemArtwork;
import net.jalsavo.papyrus.basekit.MPNowPlayingInfoCenter;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.basekit.UIPasteboard;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.basekit.UNNotificationContent;
import net.jalsavo.papyrus.basekit.UNNotificationRequest;
import net.jalsavo.papyrus.basekit.UNTimeIntervalNotificationTrigger;
import net.jalsavo.papyrus.basekit.UNUserNotificationCenter;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Store controller that turns Papyrus action params into platform calls (now-playing info, image
 * picker, clipboard, local notifications, analytics) and resolves the display units that actions
 * show. Cloud results arrive later and are handed to the RunBlock fields.
 */
public class StoreViewBaseController
    extends    SubViewController
    implements MainStore.StoreObserver,
               MainCloud.CloudObserver,
               MyBooksStorage.Delegate,
               StoreFileStorage.Delegate,
               StoreBaseView.Delegate,
               BKBottomSheetDialog.Delegate,
               BKAudioPlayer.Delegate,
               BKAudioRecorder.Delegate,
               UIImagePickerController.Delegate,
               StoreViewBaseControllerExport {

    protected StoreCatalog mCatalog;
    protected StoreCatalogBaseView mCatalogView;
    protected RunBlock mHandlerForDisplayUnit;
    protected RunBlock mHandlerForReview;

    /**
     * --- MPNowPlayingInfoCenter
     */

    protected void setNowPlayingInfoWithParams(PapyrusActionParams params) {
        HashMap<String, Object> info = new HashMap<>();
        String value;
        float fValue;

        if ((value = params.valueForProperty("title")) != null)
            info.put("Title", value);
        if ((value = params.valueForProperty("artist")) != null)
            info.put("Artist", value);
        if ((value = params.valueForProperty("album-title")) != null)
            info.put("AlbumTitle", value);
        if ((value = params.valueForProperty("album-image")) != null) {
            UIImage image = mCatalogView.getResourceImageNamed(value);
            info.put("Artwork", new MPMediaItemArtwork(image));
        }
        // The default is -1 so that a rate of 0 (paused) is still sent. Only negative values are
        // left out.
        if ((fValue = params.floatValueForProperty("playback-rate", -1f)) >= 0)
            info.put("PlaybackRate", fValue);
        // Seconds become milliseconds, for example 2.5 gives 2500. Zero or negative values are
        // left out, so an elapsed time of exactly 0 is never sent.
        if ((fValue = params.floatValueForProperty("duration", 0)) > 0)
            info.put("PlaybackDuration", (long)(fValue * 1000));
        if ((fValue = params.floatValueForProperty("current-time", 0)) > 0)
            info.put("ElapsedPlaybackTime", (long)(fValue * 1000));

        // The app title stands in for the album only when some other field was given. An empty map
        // stays empty and is still passed on.
        if (!info.isEmpty() && !info.containsKey("AlbumTitle") && getAppPackage() != null)
            info.put("AlbumTitle", getAppPackage().getTitle());

        MPNowPlayingInfoCenter.getDefaultCenter().setNowPlayingInfo(info);
    }

    /**
     * --- BKNowWorkingInfoCenter
     */

    protected void setNowWorkingInfoWithParams(PapyrusActionParams params) {
        HashMap<String, Object> info = new HashMap<>();
        String value;

        if ((value = params.valueForProperty("title")) != null)
            info.put("Title", value);
        if ((value = params.valueForProperty("description")) != null)
            info.put("Description", value);
        if ((value = params.valueForProperty("owner")) != null)
            info.put("Owner", value);

        // Same rule as the album title: the owner defaults to the app title only when the map is
        // not otherwise empty.
        if (!info.isEmpty() && !info.containsKey("Owner") && getAppPackage() != null)
            info.put("Owner", getAppPackage().getTitle());

        BKNowWorkingInfoCenter.getDefaultCenter().setNowWorkingInfo(info);
    }

    /**
     * --- UIImagePickerController
     */

    protected void presentImagePickerWithParams(PapyrusActionParams params) {
        UIImagePickerController.SourceType sourceType = getSourceTypeForImageWithParams(params);
        UIImagePickerController.CameraDevice device = getCameraDeviceForImageWithParams(params);
        // Availability is checked before the picker is built. When unavailable, the user gets an
        // alert and nothing is presented.
        if (!UIImagePickerController.isSourceTypeAvailable(sourceType)) {
            String message = BKResources.getLocalizedString(
                R.string.msg_photos_003,
                "포토라이브러리 혹은 카메라에 접근할 수 없습니다."
            );
            alertMessage(message);
            return;
        }

        UIImagePickerController picker = new UIImagePickerController();
        UIViewController presentingViewController = UIViewController.getTopmostViewController();
        picker.setSourceType(sourceType);
        picker.setCameraDevice(device);
        // Editing is allowed unless the params turn it off.
        picker.setAllowsEditing(params.boolValueForProperty("allows-editing", true));
        picker.setDelegate(this);
        presentingViewController.presentViewController(picker, true, null);
    }

    protected UIImagePickerController.SourceType getSourceTypeForImageWithParams(PapyrusActionParams params) {
        // Unknown source names fall back to the photo library.
        String typeName = params.valueForProperty("source-type", "photo-library");
        if (typeName.equals("photo-library"))
            return UIImagePickerController.SourceType.PhotoLibrary;
        else if (typeName.equals("photos-album"))
            return UIImagePickerController.SourceType.PhotosAlbum;
        else if (typeName.equals("camera"))
            return UIImagePickerController.SourceType.Camera;
        else
            return UIImagePickerController.SourceType.PhotoLibrary;
    }

    protected UIImagePickerController.CameraDevice getCameraDeviceForImageWithParams(PapyrusActionParams params) {
        // Unknown device names fall back to the rear camera.
        String deviceName = params.valueForProperty("camera-device", "rear");
        if (deviceName.equals("rear"))
            return UIImagePickerController.CameraDevice.Rear;
        else if (deviceName.equals("front"))
            return UIImagePickerController.CameraDevice.Front;
        else
            return UIImagePickerController.CameraDevice.Rear;
    }

    /**
     * --- UIPasteboard
     */

    protected void copyTextWithParams(PapyrusActionParams params) {
        String text = params.valueForProperty("text", "");
        String target = params.valueForProperty("target", "clipboard");
        // Only the "clipboard" target is handled. Other targets copy nothing and show no message.
        if (target.equals("clipboard")) {
            UIPasteboard.setString(text);

            String message = BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다.");
            showMessage(message);
        }
    }

    /**
     * --- UNUserNotificationCenter
     */

    protected void requestLocalNotificationWithParams(PapyrusActionParams params) {
        UNNotificationRequest request;
        // Without an "id", a random 8-character identifier is used. That request can then be
        // removed only by cancelling all pending requests.
        String identifier = params.valueForProperty("id", NSString.getRandomStringWithLength(8));
        UNNotificationContent content = getNotificationContentForParams(params);
        UNTimeIntervalNotificationTrigger trigger = getTimeIntervalNotificationTriggerForParams(params);

        request = UNNotificationRequest.createRequestWithIdentifier(identifier, content, trigger);
        UNUserNotificationCenter.getCurrentCenter().addNotificationRequest(request, new RunBlock() {
            @Override
            public void run(Object data) {
            }
        });
    }

    protected void cancelLocalNotificationWithParams(PapyrusActionParams params) {
        UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();

        String identifier = params.valueForProperty("id");
        // A missing or empty id removes every pending request, not just one.
        if (identifier != null && identifier.length() > 0)
            center.removePendingNotificationRequestsWithIdentifiers(NSArray.getArrayWithObjects(new String[]{identifier}));
        else
            center.removeAllPendingNotificationRequest();
    }

    /**
     * --- Main Analytics
     */

    protected void sendToAnalyticsWithParams(PapyrusActionParams params) {
        HashMap<String, Object> event = params.paramsForProperty("event");

        // Events with no fields are not sent.
        if (event.size() > 0)
            getMainAnalytics().sendEventForCategory(
                NSDictionary.getStringForKey(event, "category"),
                NSDictionary.getStringForKey(event, "action"),
                NSDictionary.getStringForKey(event, "label"),
                NSDictionary.getNumberForKey(event, "value")
            );
    }

    protected void trackScreenForStoreView(StoreBaseView view) {
        StoreCatalog catalog = view.getCatalog();
        String screenName = view.getScreenName();
        DisplayUnit overviewUnit = view.getDisplayUnit();
        // Screens without a screen name or display unit are not tracked.
        if (screenName != null && overviewUnit != null) {
            getMainAnalytics().trackScreenForCatalog(catalog, screenName, overviewUnit);
        }
    }

    /**
     * -- DisplayUnit
     */

    protected void queryDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog, RunBlock handler) {
        String source = params.valueForProperty("source");

        if (source != null && source.equals("cloud")) {
            String identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                freezeWithMessage(message);

                getMainCloud().inquireUserDataForIdentifier(identifier);
                // The handler is stored rather than run here, because the user data arrives later.
                // Only one request can be pending: a second cloud query replaces this field before
                // the first answer is handled. With no "display-unit" id nothing is requested and
                // the handler is never called.
                mHandlerForDisplayUnit = new RunBlock() {
                    @Override
                    public void run(Object data) {
                        DisplayUnit displayUnit = (DisplayUnit) data;
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        handler.run(displayUnit);
                    }
                };
            }
            return;
        } else if (source != null && source.equals("review")) {
            CloudItem cloudItem;
            PapyrusReview review;
            DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);

            String identifier = params.valueForProperty("item");
            if (identifier != null)
                cloudItem = getMainCloud().getItemForIdentifier(identifier);
            else
                cloudItem = null;

            if (cloudItem != null) {
                String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                freezeWithMessage(message);

                getMainCloud().inquireReviewForItem(cloudItem);
                // As with the display-unit query, a later request overwrites this pending handler.
                // Auxiliary data is appended first, then the review text, date and source.
                mHandlerForReview = new RunBlock() {
                    @Override
                    public void run(Object data) {
                        PapyrusReview review = (PapyrusReview) data;
                        HashMap<String, Object> dataDict = new HashMap<>();
                        dataDict.put("text", review.getText());
                        dataDict.put("updatedDate", review.getUpdatedDate());
                        dataDict.put("source", review.getSource());
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        displayUnit.appendDataDict(dataDict);
                        handler.run(displayUnit);
                    }
                };
            } else {
                // With no matching cloud item, the locally stored review is used and the handler
                // runs at once instead of waiting.
                review = getBooksStorage().getItemForIdentifier(identifier).getReview();

                HashMap<String, Object> dataDict = getAuxiliaryDictForIdentifierWithReview(identifier, review);
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                displayUnit.appendDataDict(dataDict);
                handler.run(displayUnit);
            }
            return;
        }

        // 기타의 경우

        DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
        // When no unit can be resolved, the handler is not called.
        if (displayUnit != null) {
            appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
            handler.run(displayUnit);
        }
    }

    protected PapyrusReview getReviewFromFormData(HashMap<String, Object> data) {
        PapyrusReview review = new PapyrusReview();
        review.setText(NSDictionary.getStringForKey(data, "text"));
        // The date is set to now whatever the form holds, and the source is always "local".
        review.setUpdatedDate(new Date());
        review.setSource("local");
        return review;
    }

    protected boolean shouldPassToOtherAppForActionWithParams(String action, PapyrusActionParams params) {
        // "app" is read only when "routes-to-app" is true. Otherwise the action always stays in
        // this app.
        String app = params.boolValueForProperty("routes-to-app", false) ? params.valueForProperty("app") : null;
        String sourceApp = params.valueForProperty("source-app");

        // A request that already carries "source-app" is never passed on again. "__CURRENT__"
        // means this app.
        if (app == null || app.equals("__CURRENT__") || sourceApp != null)
            return false;

        // When the current catalog has no app ID, "__MAIN__" counts as the current app.
        if (mCatalog.getAppID() == null && app.equals("__MAIN__"))
            return false;

        // 다른 앱으로 전달을 지원하는 동작인 경우

        List<String> supportedActions = NSArray.getArrayWithObjects(new String[]{
            "script",
            "subview"
        });

        // Only "script" and "subview" actions can be handed to another app.
        if (supportedActions.contains(action))
            return true;

        return false;
    }

    protected boolean shouldPassToOtherSubViewForActionWithParams(String action, PapyrusActionParams params) {
        String subview = params.valueForProperty("subview");

        // 넘길 서브뷰가 없으면 무조건 false

        if (subview == null || subview.equals("__CURRENT__"))
            return false;

        // 다른 서브뷰에서의 실행이 요구되는 경우

        if (params.boolValueForProperty("switch-subview", false))
            return true;

        // 서브뷰 보기와 관련된 경우는 false

        List<String> exceptedActions = NSArray.getArrayWithObjects(new String[]{
            "subview",
            "catalog",
            "subcatalog",
            "category",
            "page",
            "detail",
            "popup",
            "bottom-sheet",
            "work-start",
            "work-stop",
            "floating-start",
            "floating-stop"
        });

        // Any action not in the list is run in the named subview.
        if (!exceptedActions.contains(action))
            return true;

        return false;
    }

    protected boolean loginRequiredForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("login-required", false);
    }

    protected boolean adultOnlyForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("adult-only", false);
    }

    protected boolean needsNetworkForParams(PapyrusActionParams params) {
        return params.boolValueForProperty("needs-network", false);
    }

    protected boolean isObjectTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        if (target != null && target.equals("object"))
            return true;
        else
            return false;
    }

    protected boolean isOwnerTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        if (target != null && target.equals("owner"))
            return true;
        else
            return false;
    }

    protected boolean isGroupTargetedForParams(PapyrusActionParams params) {
        String target = params.valueForProperty("target");
        if (target != null && target.equals("group"))
            return true;
        else
            return false;
    }

    protected StoreCatalog getCatalogForParams(PapyrusActionParams params) {
        StoreCatalog catalog;
        String identifier = params.valueForProperty("catalog");
        if (identifier != null) {
            String appid = PapyrusCatalog.getAppIDForIdentifier(identifier);
            String name = PapyrusCatalog.getNameForIdentifier(identifier);

            // appID 없이 적혀있는 경우엔 현재 카탈로그의 appID 를 사용한다

            if (mCatalog.getAppID() != null && appid == null)
                identifier = PapyrusCatalog.getIdentifierForAppID(mCatalog.getAppID(), name);

            catalog = getMainStore().getCatalogForIdentifier(identifier);
        } else
            catalog = getCurrentCatalog();

        return catalog;
    }

    protected String getSubcatalogForParams(PapyrusActionParams params, StoreCatalog catalog) {
        String subcatalogId = params.valueForProperty("subcatalog");
        if (subcatalogId != null)
            return subcatalogId;
        else
            return null;
    }

    protected DisplayUnit getCategoryForParams(PapyrusActionParams params, StoreCatalog catalog) {
        DisplayUnit displayUnit;
        String identifier = params.valueForProperty("category");
        if (identifier != null) {
            // 1-1. catalog 에 적혀있는 category 에서 찾기

            displayUnit = catalog.getCategoryForIdentifier(identifier);
            // Lookup order: the catalog's own categories, then the named subcatalog's, then a new
            // unit built from the params.
            if (displayUnit == null) {
                // 1-1.5 subcatalog 의 category 에서 찾기

                String subcatalogId = params.valueForProperty("subcatalog");
                if (subcatalogId != null)
                    displayUnit = catalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogId);

                if (displayUnit == null) {
                    // 1-2. params 의 sbml 에서 데이터 가져오기

                    HashMap<String, Object> dataDict = getDataDictForIdentifier(identifier, params);

                    // NOTE: subcatalog 값이 따로 지정되지 않은 경우엔 catalog 값을 지정한다

                    if (subcatalogId == null)
                        subcatalogId = catalog.getIdentifier();

                    displayUnit = new DisplayUnit(identifier, "category", subcatalogId, dataDict);
                }
            }
            return displayUnit;
        } else
            return null;
    }

    protected DisplayUnit getDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog) {
        String identifier = params.valueForProperty("display-unit");

        if (identifier != null) {
            DisplayUnit displayUnit;

            // Lookup order: the catalog, then a unit carried by the params, then a new unit built
            // from the params.
            displayUnit = catalog.getDisplayUnitForIdentifier(identifier);

            if (displayUnit == null)
                displayUnit = params.getDisplayUnit();

            if (displayUnit == null) {
                HashMap<String, Object> dataDict;
                String subcatalogId;

                dataDict = getDataDictForIdentifier(identifier, params);

                // NOTE: subcatalog 값이 따로 지정되지 않은 경우엔 catalog 값을 지정한다

                subcatalogId = params.valueForProperty("subcatalog");
                if (subcatalogId == null)
                    subcatalogId = catalog.getIdentifier();

                String displayunitType = "anonymous";
                List<String> displayUnitTypes = NSArray.getArrayWithObjects(new String[]{
                    "collection",
                    "panes",
                    "showcase",
                    "banner"
                });

                // The first key found, in list order, sets both the type and the subcatalog. For
                // example, collection="a" and banner="b" gives type "collection" with subcatalog
                // "a". With none of them, the type is "anonymous" and the subcatalog from above is
                // kept.
                for (String key : displayUnitTypes) {
                    if (params.valueForProperty(key) != null) {
                        displayunitType = key;
                        subcatalogId = params.valueForProperty(key);
                        break;
                    }
                }

                displayUnit = new DisplayUnit(identifier, displayunitType, subcatalogId, dataDict);
            }

            // The environment is replaced on every call, including for units taken from the
            // catalog.
            HashMap<String, Object> environment = getEnvironmentForDisplayUnit(displayUnit, params);

            displayUnit.setEnvironment(environment);
            return displayUnit;
        } else
            return null;
    }

    protected void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, PapyrusActionParams params) {
        String identifier = params.valueForProperty("auxiliary");
        if (identifier != null) {
            DisplayUnit auxiliaryUnit;
            // The named auxiliary unit's data goes in before the flags from the params.
            auxiliaryUnit = catalog.getDisplayUnitForIdentifier(identifier);

            if (auxiliaryUnit != null)
                displayUnit.appendDataDict(auxiliaryUnit.getDataDict());
        }

        HashMap<String, Object> auxiliary = getAuxiliaryDictWithParams(params);
        displayUnit.appendDataDict(auxiliary);
    }

    protected HashMap<String, Object> getAuxiliaryDictWithParams(PapyrusActionParams params) {
        HashMap<String, Object> auxiliary = new HashMap<>();
        String value;

        // "title" is used only when "navibar-title" is absent.
        value = params.valueForProperty("navibar-title", null);
        if (value == null)
            value = params.valueForProperty("title", null);
        if (value != null)
            auxiliary.put("navibar-title", value);

        value = params.valueForProperty("subview");
        if (value != null)
            auxiliary.put("subview", value);

        // Flags are stored as "yes" only when true. False flags are left out, not stored as "no".
        if (params.boolValueForProperty("has-own-navibar", false))
            auxiliary.put("has-own-navibar", "yes");

        if (params.boolValueForProperty("hides-navibar", false))
            auxiliary.put("hides-navibar", "yes");

        if (params.boolValueForProperty("has-own-title", false))
            auxiliary.put("has-own-title", "yes");

        if (params.boolValueForProperty("rounded-corner", false))
            auxiliary.put("rounded-corner", "yes");

        return auxiliary;
    }

    protected HashMap<String, Object> getAuxiliaryDictForIdentifierWithReview(String identifier, PapyrusReview review) {
        HashMap<String, Object> auxiliary = new HashMap<>();

        // Both keys hold the same identifier. Text and date are added only when there is a review.
        auxiliary.put("review.id", identifier);
        auxiliary.put("review.item", identifier);

        if (review != null) {
            auxiliary.put("review.text", review.getText());
            auxiliary.put("review.updated-at", getStringFromDate(review.getUpdatedDate()));
        }
        return auxiliary;
    }

    protected DisplayUnit getDisplayUnitForAction(String name, PapyrusActionParams params) {
        HashMap<String, Object> dataDict = new HashMap<>();
        // Every property is copied as its string value under the same key.
        for (String key : params.getProperties())
            dataDict.put(key, params.valueForProperty(key));

        return new DisplayUnit(name, "action", name, dataDict);
    }

    protected HashMap<String, Object> getDataDictForIdentifier(String identifier, PapyrusActionParams params) {
        HashMap<String, Object> dataDict = new HashMap<>();
        dataDict.put("id", identifier);
        dataDict.put("has-own-sbml", "yes");

        // "data-url" is passed only together with "data-downloadable".
        if (params.boolValueForProperty("data-downloadable", false)) {
            String url = params.valueForProperty("data-url");
            if (url != null)
                dataDict.put("data-url", url);
            dataDict.put("data-downloadable", "yes");
        }

        return dataDict;
    }

    protected HashMap<String, Object> getDataDictForFormData(HashMap<String, Object> data, PapyrusActionParams params) {
        HashMap<String, Object> dataDict = new HashMap<>();

        String identifier = params.valueForProperty("auxiliary");
        if (identifier != null)
            dataDict.put("auxiliary", identifier);

        // Form data is put last, so an "auxiliary" key in it replaces the one taken from the
        // params.
        dataDict.putAll(data);

        return dataDict;
    }

    protected HashMap<String, Object> getEnvironmentForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams params) {
        HashMap<String, Object> environment = new HashMap<>();
        List<String> keys = NSArray.getArrayWithObjects(new String[]{
            "subview",
            "catalog",
            "subcatalog",
            "category",
            "alternate-name",
            "dir-path"
        });

        for (String key : keys) {
            String value;
            // A value in the params wins over the display unit's data. An empty string in the
            // params is still taken here and then dropped below, with no fallback to the unit's
            // data.
            if ((value = params.valueForProperty(key)) == null)
                // params 에 없으면 display unit 의 데이터에서 가져온다
                value = NSDictionary.getStringForKey(displayUnit.getDataDict(), key, "");

            // Empty values from either source are left out of the environment.
            if (value.length() > 0)
                environment.put(key, value);
        }

        return environment;
    }
}
