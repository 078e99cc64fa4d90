package net.jalsavo.storebase;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Store screen controller that holds a catalog view, a stack of container views, an optional popup
 * and an optional bottom sheet. It relays key, back and touch input to the topmost view, and
 * answers the store, cloud, download, audio and image picker callbacks it registers for.
 */
public class StoreViewBaseController extends SubViewController
        implements  MainStore.StoreObserver,
                    MainCloud.CloudObserver,
                    MyBooksStorage.Delegate,
                    StoreFileStorage.Delegate,
                    StoreBaseView.Delegate,
                    BKBottomSheetDialog.Delegate,
                    BKAudioPlayer.Delegate,
                    BKAudioRecorder.Delegate,
                    StoreViewBaseControllerExport,
                    UIImagePickerController.Delegate
{
    protected StoreCatalog mCatalog;
    protected StoreCatalogBaseView mCatalogView;
    /**
     * Containers stacked above the root; getTopmostContainerView decides which one gets taps and
     * back presses.
     */
    protected ArrayList<StoreContainerView> mContainerStack;
    protected StorePopupBaseView mPopupView;
    protected StoreBottomSheetBaseView mBottomSheetView;

    protected PapyrusActionDispatcher mActionDispatcher;
    protected PapyrusActionPrompt mActionPrompt;

    protected BKAudioPlayer mBgmPlayer;
    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;

    /**
     * Set while this controller waits on a user-data save, so only that save's callback shows a
     * message and runs pending work.
     */
    protected boolean mSubmittingToCloud;
    /**
     * One-shot callback for a pending user-data inquiry; both the success and failure callbacks
     * clear it.
     */
    protected RunBlock mHandlerForDisplayUnit;
    protected BKBottomSheetDialog mBottomSheetDialog;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: BKBottomSheetDialog.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void bottomSheetDialogDidDismiss(final BKBottomSheetDialog sender) {
        // Dismiss and cancel end the same way. The dialog reference is dropped first, and the view
        // is only dismissed if it is still up.
        mBottomSheetDialog = null;
        if (mBottomSheetView != null) dismissBottomSheetView();
    }

    @Override
    public void bottomSheetDialogDidCancel(BKBottomSheetDialog sender) {
        mBottomSheetDialog = null;
        if (mBottomSheetView != null) dismissBottomSheetView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: Protected Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected String getDefaultSubcatalog() {
        // No default subcatalog here; subclasses may override this.
        return null;
    }

    @Override
    protected void didClickButtonAtIndex(int index, int tag) {
        // Tag 1001 only triggers purchase restore; tag 9999 is the action prompt's button.
        if (tag == 1001) {
            getMainViewController().restorePurchases();
        } else if (tag == 9999) {
            // The button and the dispatcher are read now, because mActionPrompt is cleared below,
            // before the delayed block runs.
            final PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(index);
            if (button != null) {
                final PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());
                final PapyrusActionDispatcher dispatcher = mActionPrompt.getDispatcher();
                // The button's action is deferred, so the post-action and post-script below start
                // before it fires. Closing the popup or bottom sheet waits until after the action.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(button.getAction(), dispatcher, params);
                        if (params.boolValueForProperty("close-popup", false)) dismissPopupView();
                        if (params.boolValueForProperty("close-bottom-sheet", false)) dismissBottomSheetView();
                    }
                });
                // The post-action goes through this controller's dispatcher, not the prompt's
                // dispatcher used for the button action.
                performPostActionForParams(params, mActionDispatcher);
                performPostScriptForParams(params);
            }
            // The prompt is discarded even when the index has no button, so a second click on it
            // does nothing.
            mActionPrompt = null;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: Touch Events
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void handleTouchEvent(MotionEvent event) {
        // Masking removes the pointer-index bits, so only the plain action code is compared; only
        // a finger lift is forwarded.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            touchesEnded(event);
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // A lift whose position falls outside the topmost container's detail area closes the
        // detail view, like tapping a backdrop.
        if (event.getPointerCount() > 0) {
            StoreContainerView containerView = getTopmostContainerView();
            // The point is converted into the detail container's own coordinates, so it can be
            // tested against that container's bounds.
            Point point = UIView.getLocationInView(event, containerView.getDetailContainer());
            if (!containerView.getDetailContainer().getBounds().contains(point)) {
                dismissDetailView();
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: App Lifecycle
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
        // Caches are dropped in every stacked container and each of its detail views, then in the
        // catalog view's detail stack and in any open popup or bottom sheet.
        for (StoreContainerView containerView : mContainerStack) {
            for (StoreBaseView storeView : containerView.getDetailStack()) {
                storeView.discardCaches();
            }
            containerView.discardCaches();
        }
        for (StoreBaseView storeView : mCatalogView.getDetailStack()) {
            storeView.discardCaches();
        }
        if (mPopupView != null) mPopupView.discardCaches();
        if (mBottomSheetView != null) mBottomSheetView.discardCaches();
        mCatalogView.discardCaches();
    }

    @Override
    public void release() {
        // The players and the recorder are released without null checks, so they must have been
        // created before release is called.
        super.release();
        disposeAllSounds();
        mAudioPlayer.release();
        mAudioRecorder.release();
        mBgmPlayer.release();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: Key Events
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The topmost store view sees each key first; the base handling runs only if that view
        // declines it.
        if (getTopmostStoreView().handleKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.handleKeyDown(keyCode, event);
        }
    }

    @Override
    protected boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (getTopmostStoreView().handleKeyUp(keyCode, event)) {
            return true;
        } else {
            return super.handleKeyUp(keyCode, event);
        }
    }

    @Override
    protected boolean handleBackPressed(boolean controlView) {
        // Back press priority: the topmost store view, then the bottom sheet, then the popup, then
        // the detail stack, then a non-root container, and last the base class.
        if (getTopmostStoreView().handleBackPressed(controlView) == true) {
            return true;
        } else if (mBottomSheetView != null) {
            dismissBottomSheetView();
            return true;
        } else if (mPopupView != null) {
            dismissPopupView();
            return true;
        }

        StoreContainerView containerView = getTopmostContainerView();

        // With two or more detail views, back pops one; with exactly one, back dismisses the
        // detail view as a whole.
        if (containerView.getDetailStack().size() > 0) {
            if (containerView.getDetailStack().size() > 1) {
                popDetailView();
            } else {
                dismissDetailView();
            }
            return true;
        } else if (containerView != mCatalogView) {
            if (containerView instanceof StoreCatalogBaseView) {
                dismissCatalogView();
            } else if (containerView instanceof StorePageBaseView) {
                dismissPageView();
            }
            return true;
        } else {
            return super.handleBackPressed(controlView);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: MainCloud.CloudObserver
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void cloudDidSaveReviewForItem(MainCloud sender, PapyrusReview review, CloudItem item) {
        // A saved review unfreezes the screen and runs the pending action and script with no
        // result. A failed save cancels them instead, so each request ends on one path or the
        // other.
        unfreeze();
        reloadReadingsView();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(null);
    }

    @Override
    public void cloudDidFailToSaveReviewForItemWithError(MainCloud sender, CloudItem item, int error) {
        unfreeze();
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();
    }

    @Override
    public void cloudDidInquireAppList(MainCloud sender, ArrayList<String> list) {

    }

    @Override
    public void cloudDidInquireAppList(MainCloud sender, ArrayList<String> list, String identifier) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud sender, String identifier, int error) {

    }

    @Override
    public void cloudDidInquireDevice(MainCloud sender, CloudDevice device, String identifier) {

    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud sender, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud sender, ArrayList<CloudDevice> list) {

    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud sender, ArrayList<CloudItem> list, String cursor) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud sender, String cursor, int error) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud sender, ArrayList<CloudItem> list, int itemTotalCount) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidInquireMarksForItem(MainCloud sender, ArrayList<PapyrusMark> marks, CloudItem item, int totalCount) {

    }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud sender, ArrayList<PapyrusMark> marks, CloudItem item, int totalCount) {

    }

    @Override
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud sender, CloudItem item, int error) {

    }

    @Override
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud sender, CloudItem item, int error) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud sender, PurchaseInfo info, StoreProduct product, CloudItem item) {

    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud sender, CloudItem item, int error) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud sender, HashMap<String, PurchaseInfo> purchases, HashMap<String, Integer> cashPoints) {

    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud sender, HashMap<String, PurchaseInfo> purchases, int error) {

    }

    @Override
    public void cloudDidInquireProfileImage(MainCloud sender, UIImage image) {

    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud sender, UIImage image) {

    }

    @Override
    public void cloudDidFailToInquireProfileImageWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidFailToSaveProfileImageWithError(MainCloud sender, UIImage image, int error) {

    }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud sender, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int totalCount) {

    }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud sender, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int totalCount) {

    }

    @Override
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud sender, CloudItem item, int error) {

    }

    @Override
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud sender, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int error) {

    }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud sender, long position, long offset, Date date, CloudItem item, String key) {

    }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud sender, long position, long offset, Date date, CloudItem item, String key) {

    }

    @Override
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud sender, CloudItem item, String key, int error) {

    }

    @Override
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud sender, CloudItem item, String key, int error) {

    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud sender, UserInfo info) {

    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud sender, UserInfo info) {

    }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud sender, UserInfo info, int error) {

    }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud sender, HashMap<String, Object> data, final String identifier) {
        // A response that arrives with no handler waiting is dropped.
        if (mHandlerForDisplayUnit != null) {
            // The identifier and "has-own-sbml" entries are merged into the fetched data before it
            // is wrapped as a cloud showcase display unit.
            HashMap<String,Object> addedData = new HashMap<String,Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            data = NSDictionary.getDictionaryByAddingEntriesFromDictionary(data, addedData);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "cloud", data);
            // The screen is unfrozen before the handler runs, so the handler can present the unit
            // on a live screen.
            unfreeze();
            mHandlerForDisplayUnit.run(displayUnit);
        }
        // The handler is cleared in every case, so it runs at most once per request.
        mHandlerForDisplayUnit = null;
    }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud sender, HashMap<String, Object> data, String identifier) {
        // Saves this controller did not start leave the screen untouched. The flag is reset at the
        // end, so a later save result does not repeat the message.
        if (mSubmittingToCloud) {
            showMessage(BKResources.getLocalizedString(R.string.msg_cloud_034, "내용이 등록되었습니다."));
            unfreeze();
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mSubmittingToCloud = false;
        }
    }

    @Override
    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud sender, String identifier, int error) {
        // The screen is unfrozen only when an inquiry was pending, the same condition the success
        // path uses.
        if (mHandlerForDisplayUnit != null) {
            unfreeze();
        }
        mHandlerForDisplayUnit = null;
    }

    @Override
    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud sender, HashMap<String, Object> data, String identifier, int error) {
        if (mSubmittingToCloud) {
            alertMessageWithError(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."), error);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mSubmittingToCloud = false;
        }
    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud sender, String channel, CloudSession session) {

    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud sender, String channel, int error) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud sender, CloudSession session) {

    }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud sender, String channel, HashMap<String, Object> object) {

    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud sender, String channel, int error) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud sender, String channel, HashMap<String, Object> object) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud sender, String channel, int error) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud sender, String email) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud sender, String email, int error) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud sender, CloudDevice device) {

    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud sender, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud sender, CloudDevice device) {

    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud sender, CloudDevice device, int error) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud sender) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud sender, int error) {

    }

    @Override
    public void cloudDidSendInquiry(MainCloud sender, UserInquiry inquiry) {

    }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud sender, UserInquiry inquiry, int error) {

    }

    @Override
    public void cloudDidRecordActionForItem(MainCloud sender, String action, CloudItem item) {

    }

    @Override
    public void cloudDidFailToRecordActionForItemWithError(MainCloud sender, String action, CloudItem item, int error) {

    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: MyBooksStorage.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void myBooksStorageWillStartDownloadItem(MyBooksStorage sender, MyBooksItem item, long totalBytes) {
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFinishDownloadItem(MyBooksStorage sender, MyBooksItem item) {
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage sender, final MyBooksItem item, int error) {
        // 404 offers a purchase restore and returns early; every other code reaches the common
        // refresh at the end.
        if (error == 404) {
            promptToRestorePurchases();
            updateCatalogView();
            return;
        } else if (error == 206) {
            // 다운로드 버튼 UI리셋
        } else {
            // The message takes the item title through %s. For -1001 it is replaced by the network
            // message, which has no placeholder.
            String errorMessage = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), item.getTitle());
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(errorMessage, error);
        }
        updateCatalogView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: StoreFileStorage.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void storeFileStorageWillStartDownloadFile(StoreFileStorage sender, final StoreFile file, long totalBytes) {
        // Any change in download state refreshes the catalog, so download buttons and progress
        // stay current.
        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidFinishDownloadFile(StoreFileStorage sender, final StoreFile file) {
        // Pending work tied to this file runs through the main controller before the catalog is
        // refreshed.
        getMainViewController().performActionWhenDoneForFile(file);
        getMainViewController().performScriptWhenDoneForFile(file);
        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage sender, final StoreFile file, int error) {
        // 206 raises no alert; only the catalog refresh below runs.
        if (error == 206) {
            // 다운로드 버튼 UI리셋
        } else {
            String errorMessage = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), file.getFilename());
            if (error == -1001) {
                errorMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(errorMessage, error);
        }
        updateCatalogView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: BKAudioPlayer.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer sender, boolean flag) {
        // Only the background music player loops. It restarts from the start while the store still
        // wants music for the current catalog. Any player that finishes refreshes the catalog.
        if (sender == mBgmPlayer) {
            if (getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
                mBgmPlayer.setCurrentTime(0);
                mBgmPlayer.play();
            }
        }
        updateCatalogView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: BKAudioRecorder.Delegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public HashMap<String,Integer> getRecordSettingsForAudioRecorder(BKAudioRecorder recorder) {
        // Returns no custom settings here; subclasses may override this.
        return null;
    }

    @Override
    public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean success) {
        updateCatalogView();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK: UIImagePickerControllerDelegate
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void imagePickerControllerDidFinishPickingMediaWithInfo(final UIImagePickerController picker, HashMap<String,Object> info) {
        // The picked image URL is read while the info map is at hand, and it is passed on as the
        // "url" result.
        final HashMap<String,Object> result = new HashMap<>();
        result.put("url", NSURL.getAbsoluteString(picker.getImageURLForInfo(info)));
        // The pending action and script run in the dismissal completion, so they start only after
        // the picker has gone.
        picker.dismissViewController(true, new Runnable() {
            @Override
            public void run() {
                performActionWhenDoneWithResult(result);
                performScriptWhenDoneWithResult(result);
            }
        });
    }

    @Override
    public void imagePickerControllerDidCancel(final UIImagePickerController picker) {
        // A cancelled pick drops the pending action and script once the picker has closed, so they
        // never run.
        picker.dismissViewController(true, new Runnable() {
            @Override
            public void run() {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
        });
    }
}
