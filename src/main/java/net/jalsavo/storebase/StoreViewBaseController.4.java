package net.jalsavo.storebase;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, StoreViewBaseControllerExport, UIImagePickerController.Delegate {
    protected Timer mExpiryTimer;
    protected BKAudioPlayer mBgmPlayer;
    protected ArrayList<StoreContainerView> mContainerStack;
    protected StoreCatalogBaseView mCatalogView;
    protected StoreBottomSheetBaseView mBottomSheetView;
    protected StorePopupBaseView mPopupView;
    protected StoreCatalog mCatalog;
    protected String mSubcatalog;
    protected DisplayUnit mCategory;
    protected Timer mDateTimer;
    protected String mScriptWhenDone;
    protected String mFormWhenDone;
    protected StoreBaseView mScriptOwner;
    protected boolean mPlayingBGM;
    protected Size mDetailViewSize;

    public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        String script = params.valueForProperty("script-when-done");
        if (script == null) {
            return;
        }
        // The owner is fixed now, not when the script runs. "routes-to-topmost" defaults to true,
        // so the catalog view is used only when it is explicitly false.
        StoreBaseView scriptOwner = params.boolValueForProperty("routes-to-topmost", true) ? this.getTopmostStoreView() : this.mCatalogView;
        String formWhenDone = params.valueForProperty("form-when-done");
        // A later call replaces any script still pending, so only one script-when-done is held at
        // a time.
        this.mScriptWhenDone = script;
        this.mFormWhenDone = formWhenDone;
        this.mScriptOwner = scriptOwner;
    }

    public void cancelScheduledScriptWhenDone() {
        this.mScriptWhenDone = null;
        this.mFormWhenDone = null;
        this.mScriptOwner = null;
    }

    public void performScriptWhenDoneWithResult(HashMap<String, Object> result) {
        if (this.mScriptWhenDone != null) {
            // This falls back to the view that is topmost at run time when no owner was recorded.
            StoreBaseView owner = this.mScriptOwner != null ? this.mScriptOwner : this.getTopmostStoreView();
            // The pending script runs only if the form (when one is named) validates. It is
            // cleared either way, so a failed validation drops it rather than retrying.
            if (this.mFormWhenDone == null || owner.validateFormDataForIdentifier(this.mFormWhenDone)) {
                HashMap<String, Object> values = this.mFormWhenDone != null ? owner.getFormDataForIdentifier(this.mFormWhenDone) : null;
                // Form values go in first and the result is laid over them, so a result key
                // overrides a form field with the same name.
                HashMap<String, Object> allValues = new HashMap<String, Object>(NSDictionary.safeDictionary(values));
                if (result != null) {
                    allValues.putAll(result);
                }
                owner.performScript(this.mScriptWhenDone, allValues, true);
            }
            this.mScriptWhenDone = null;
            this.mFormWhenDone = null;
            this.mScriptOwner = null;
        }
    }

    public void performActionForParams(PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        String action = params.valueForProperty("action");
        if (action == null) {
            return;
        }
        HashMap<String, Object> p = params.paramsForProperty("params");
        // Nested "params" entries are copied onto the action's own params before the action fires.
        // On a key clash the nested value wins.
        for (String key : p.keySet()) {
            params.setValueForProperty(key, (String) p.get(key));
        }
        final String finalAction = action;
        // The action fires after a 10 ms delay. The popup and bottom sheet are closed after the
        // action, and only if they are still showing when the block runs.
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                didFireAction(finalAction, dispatcher, params);
                if (params.boolValueForProperty("close-popup", false) && mPopupView != null) {
                    dismissPopupView();
                }
                if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null) {
                    dismissBottomSheetView();
                }
            }
        });
    }

    public void performScriptForParams(PapyrusActionParams params) {
        String script = params.valueForProperty("script");
        String action = params.valueForProperty("action");
        // Nothing runs when no script is given or when the action is "script".
        if (script == null || action != null && action.equals("script")) {
            return;
        }
        StoreBaseView owner;
        if (params.boolValueForProperty("routes-to-topmost", true)) {
            owner = getTopmostStoreView();
        } else {
            owner = this.mCatalogView;
        }
        String form = params.valueForProperty("form");
        if (form == null || owner.validateFormDataForIdentifier(form)) {
            HashMap<String, Object> allValues = form != null ? owner.getFormDataForIdentifier(form) : params.getAllValues();
            owner.performScript(script, allValues, true);
        }
    }

    public void performPostActionForParams(PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        String postAction = params.valueForProperty("post-action");
        if (postAction == null) {
            return;
        }
        HashMap<String, Object> p = params.paramsForProperty("post-params");
        // The post-action sees only "post-params". The close flags in the block below are still
        // read from the original params.
        final PapyrusDataActionParams postParams = new PapyrusDataActionParams(p);
        final String finalPostAction = postAction;
        BaseKit.performBlockAfterDelay(10L, new Runnable() {
            @Override
            public void run() {
                didFireAction(finalPostAction, dispatcher, postParams);
                if (params.boolValueForProperty("close-popup", false) && mPopupView != null) {
                    dismissPopupView();
                }
                if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null) {
                    dismissBottomSheetView();
                }
            }
        });
    }

    public void performPostScriptForParams(PapyrusActionParams params) {
        String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action");
        // Same rule as performScriptForParams, using the "post-" keys.
        if (postScript == null || postAction != null && postAction.equals("script")) {
            return;
        }
        StoreBaseView owner;
        if (params.boolValueForProperty("routes-to-topmost", true)) {
            owner = getTopmostStoreView();
        } else {
            owner = this.mCatalogView;
        }
        String form = params.valueForProperty("post-form");
        if (form == null || owner.validateFormDataForIdentifier(form)) {
            HashMap<String, Object> allValues = form != null ? owner.getFormDataForIdentifier(form) : params.getAllValues();
            owner.performScript(postScript, allValues, true);
        }
    }

    public void reloadScheduledViewsOnCurrentView() {
        getTopmostContainerView().reloadScheduledViews();
    }

    public void suspendObjectsOnCurrentView() {
        getTopmostStoreView().didSuspend();
    }

    public void resumeObjectsOnCurrentView() {
        getTopmostStoreView().didResume();
    }

    public void updatePointsLabelsOnCurrentView() {
        StoreBaseView topmostView = getTopmostStoreView();
        if (topmostView.needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public Rect getFloatingFrame() {
        return this.mCatalogView.getFloatingFrame();
    }

    protected void prepareCatalogView() {
        // Updates are held off while category and catalog are set. The caller's flag is restored
        // afterwards rather than forced off, so an outer hold stays in place.
        boolean savedFlag = this.mCatalogView.avoidsUpdating();
        this.mCatalogView.setAvoidsUpdating(true);
        if (this.mCategory != null) {
            if (this.mSubcatalog != null) {
                this.mCatalogView.setCategory(this.mCategory, this.mCatalog, this.mSubcatalog);
            }
            else {
                this.mCatalogView.setCategory(this.mCategory, this.mCatalog);
            }
        }
        else {
            if (this.mSubcatalog != null) {
                this.mCatalogView.setCatalog(this.mCatalog, this.mSubcatalog);
            }
            else {
                this.mCatalogView.setCatalog(this.mCatalog);
            }
        }
        this.mCatalogView.setAvoidsUpdating(savedFlag);
    }

    protected void saveRecentCatalog() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        // The key is scoped by sub-view, e.g. "Home:RecentCatalog".
        String key = String.format("%s:RecentCatalog", getSubView());
        // The key is removed first so that a null catalog clears the stored value instead of
        // leaving a stale one.
        editor.remove(key);
        if (this.mCatalog != null) {
            editor.putString(key, this.mCatalog.getIdentifier());
        }
        editor.apply();
    }

    private void restoreRecentCatalog() {
        String key = String.format("%s:RecentCatalog", getSubView());
        String identifier = getUserDefaults().getString(key, null);
        if (identifier != null) {
            // This replaces mCatalog with whatever the store returns for the saved identifier.
            this.mCatalog = getMainStore().getCatalogForIdentifier(identifier);
        }
    }

    protected void saveRecentSubcatalog() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        // The key is scoped by sub-view and catalog, e.g. "Home:C1:RecentSubcatalog". mCatalog
        // must be set before this is called.
        String key = String.format("%s:%s:RecentSubcatalog", getSubView(), this.mCatalog.getIdentifier());
        editor.remove(key);
        if (this.mSubcatalog != null) {
            editor.putString(key, this.mSubcatalog);
        }
        editor.apply();
    }

    private void restoreRecentSubcatalog() {
        String key = String.format("%s:%s:RecentSubcatalog", getSubView(), this.mCatalog.getIdentifier());
        String subcatalog = getUserDefaults().getString(key, null);
        // The current subcatalog is kept when nothing was saved.
        if (subcatalog != null) {
            this.mSubcatalog = subcatalog;
        }
    }

    protected void saveRecentCategory() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:%s:RecentCategory", getSubView(), this.mCatalog.getIdentifier());
        editor.remove(key);
        if (this.mCategory != null) {
            editor.putString(key, this.mCategory.getIdentifier());
        }
        editor.apply();
    }

    protected void restoreRecentCategory() {
        String key = String.format("%s:%s:RecentCategory", getSubView(), this.mCatalog.getIdentifier());
        String identifier = getUserDefaults().getString(key, null);
        if (identifier != null) {
            // The lookup depends on mSubcatalog, so the subcatalog has to be restored before the
            // category.
            DisplayUnit category = getCategoryForIdentifier(identifier);
            // A saved identifier that no longer resolves leaves the current category unchanged.
            if (category != null) {
                this.mCategory = category;
            }
        }
    }

    protected void saveRecentLayout() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:%s:RecentLayout", getSubView(), this.mCatalog.getIdentifier());
        editor.remove(key);
        // A null layout clears the stored layout through the remove above.
        if (this.mCatalogView.getLayout() != null) {
            editor.putString(key, this.mCatalogView.getLayout());
        }
        editor.apply();
    }

    protected void restoreRecentLayout() {
        String key = String.format("%s:%s:RecentLayout", getSubView(), this.mCatalog.getIdentifier());
        String layout = getUserDefaults().getString(key, null);
        if (layout != null) {
            this.mCatalogView.setLayout(layout);
        }
    }

    protected void startPlayingBGM() {
        // mPlayingBGM is set only when playback is actually started.
        if (getMainStore().shouldPlayBGMForCatalog(this.mCatalog)) {
            this.mBgmPlayer.playWithURL(this.mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            this.mPlayingBGM = true;
        }
    }

    protected void layoutDetailViews() {
        // Only visible detail containers are resized; hidden ones keep their old frame.
        for (StoreContainerView containerView : this.mContainerStack) {
            if (!containerView.getDetailContainer().isHidden()) {
                containerView.getDetailContainer().setFrame(this.getDetailViewFrame());
            }
        }
        if (!this.mCatalogView.getDetailContainer().isHidden()) {
            this.mCatalogView.getDetailContainer().setFrame(this.getDetailViewFrame());
        }
    }

    protected Rect getDetailViewFrame() {
        // This centres the detail view in the root view. With root 1024x768 and detail 600x400, x
        // = 212 and y = 184. The offsets go negative when the detail size exceeds the root bounds.
        float x = (this.getRootView().getBounds().width - this.mDetailViewSize.width) / 2;
        float y = (this.getRootView().getBounds().height - this.mDetailViewSize.height) / 2;
        float width = this.mDetailViewSize.width;
        float height = this.mDetailViewSize.height;
        return new Rect(x, y, width, height);
    }

    protected boolean needsInquiringPoints() {
        // The stacked containers (detail views first, then the container) are checked before the
        // catalog's detail stack, popup, bottom sheet and catalog view. The first view that needs
        // points ends the search.
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreDetailBaseView detailView : containerView.getDetailStack()) {
                if (detailView.needsInquiringPoints()) {
                    return true;
                }
            }
            if (containerView.needsInquiringPoints()) {
                return true;
            }
        }
        for (StoreDetailBaseView detailView : this.mCatalogView.getDetailStack()) {
            if (detailView.needsInquiringPoints()) {
                return true;
            }
        }
        if (this.mPopupView != null && this.mPopupView.needsInquiringPoints()) {
            return true;
        }
        if (this.mBottomSheetView != null && this.mBottomSheetView.needsInquiringPoints()) {
            return true;
        }
        return this.mCatalogView.needsInquiringPoints();
    }

    protected void updateExpiryLabels() {
        // Every view gets the update in a fixed order: each container's detail stack, then the
        // container, then the catalog's detail stack, popup, bottom sheet and finally the catalog
        // view. The popup and bottom sheet may be null.
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateExpiryLabels();
            }
            containerView.updateExpiryLabels();
        }
        for (StoreBaseView detailView : this.mCatalogView.getDetailStack()) {
            detailView.updateExpiryLabels();
        }
        if (this.mPopupView != null) {
            this.mPopupView.updateExpiryLabels();
        }
        if (this.mBottomSheetView != null) {
            this.mBottomSheetView.updateExpiryLabels();
        }
        this.mCatalogView.updateExpiryLabels();
    }

    protected void startExpiryTimer() {
        // This fires every 30 seconds on the main looper. The null check drops messages still
        // queued after stopExpiryTimer has cleared the field.
        this.mExpiryTimer = TimerUtils.createScheduledTimer(30000L, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mExpiryTimer != null) {
                    handleExpiryTimer();
                }
            }
        });
    }

    protected void stopExpiryTimer() {
        // This must only follow startExpiryTimer, since the field is dereferenced without a check.
        this.mExpiryTimer.cancel();
        this.mExpiryTimer = null;
    }

    protected void handleExpiryTimer() {
        updateExpiryLabels();
    }

    protected void updateDateLabels() {
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateDateLabels();
            }
            containerView.updateDateLabels();
        }
        for (StoreBaseView detailView : this.mCatalogView.getDetailStack()) {
            detailView.updateDateLabels();
        }
        if (this.mPopupView != null) {
            this.mPopupView.updateDateLabels();
        }
        if (this.mBottomSheetView != null) {
            this.mBottomSheetView.updateDateLabels();
        }
        this.mCatalogView.updateDateLabels();
    }

    protected void updateMediaViews() {
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateMediaViews();
            }
            containerView.updateMediaViews();
        }
        for (StoreBaseView detailView : this.mCatalogView.getDetailStack()) {
            detailView.updateMediaViews();
        }
        if (this.mPopupView != null) {
            this.mPopupView.updateMediaViews();
        }
        if (this.mBottomSheetView != null) {
            this.mBottomSheetView.updateMediaViews();
        }
        this.mCatalogView.updateMediaViews();
    }

    protected void updateTimeViews() {
        for (StoreContainerView containerView : this.mContainerStack) {
            for (StoreBaseView detailView : containerView.getDetailStack()) {
                detailView.updateTimeViews();
            }
            containerView.updateTimeViews();
        }
        for (StoreBaseView detailView : this.mCatalogView.getDetailStack()) {
            detailView.updateTimeViews();
        }
        if (this.mPopupView != null) {
            this.mPopupView.updateTimeViews();
        }
        if (this.mBottomSheetView != null) {
            this.mBottomSheetView.updateTimeViews();
        }
        this.mCatalogView.updateTimeViews();
    }

    protected void startDateTimer() {
        // This ticks every 100 ms on the main looper. As with the expiry timer, the null check
        // ignores ticks queued after stop.
        this.mDateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mDateTimer != null) {
                    handleDateTimer();
                }
            }
        });
    }

    protected void stopDateTimer() {
        // This must only follow startDateTimer.
        this.mDateTimer.cancel();
        this.mDateTimer = null;
    }

    protected void handleDateTimer() {
        // Date labels, media views and time views are refreshed on every tick, in that order.
        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    protected DisplayUnit getCategoryForIdentifier(String identifier) {
        // When a subcatalog is active, categories are looked up only within it.
        if (this.mSubcatalog != null) {
            return this.mCatalog.getCategoryForIdentifierInSubcatalog(identifier, this.mSubcatalog);
        }
        else {
            return this.mCatalog.getCategoryForIdentifier(identifier);
        }
    }

    protected HashMap<String, String> getTemplateVariablesForSubView(String subView) {
        HashMap<String, String> params = new HashMap<String, String>();
        // This expects a catalog with the identifier "MainApp" to exist.
        DisplayUnit subview = getMainStore().getCatalogForIdentifier("MainApp").getDisplayUnitForSubView(subView);
        if (subview == null || subview.getDataDict() == null) {
            return params;
        }
        // The prefix defaults to "subview", so a data key "title" becomes "subview.title". Only
        // string values are exported. A string "data-prefix" entry is exported as well.
        String dataPrefix = NSDictionary.getStringForKey(subview.getDataDict(), "data-prefix", "subview");
        for (String key : subview.getDataDict().keySet()) {
            Object value = subview.getDataDict().get(key);
            if (value instanceof String) {
                String param = String.format("%s.%s", dataPrefix, key);
                params.put(param, (String) value);
            }
        }
        return params;
    }
}
