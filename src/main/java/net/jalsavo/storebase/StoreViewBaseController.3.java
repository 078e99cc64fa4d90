package net.jalsavo.storebase;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSNotification;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

public class StoreViewBaseController extends SubViewController
        implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        StoreBaseView.Delegate,
        BKBottomSheetDialog.Delegate,
        BKAudioPlayer.Delegate,
        BKAudioRecorder.Delegate,
        StoreViewBaseControllerExport,
        UIImagePickerController.Delegate {

    protected StoreCatalog mCatalog;
    protected StoreCatalogBaseView mCatalogView;
    /**
     * Containers stacked above mCatalogView. When the stack is empty, the catalog view is topmost.
     */
    protected ArrayList<StoreContainerView> mContainerStack;
    protected boolean mContainerMode;
    /**
     * When true, dismissing the popup snoozes its display unit.
     */
    protected boolean mPresentingGuidePopup;
    /**
     * Chooses between the fading overlay and the slide-in for detail views.
     */
    protected boolean mFlipsDetailView;

    protected StorePopupBaseView mPopupView;
    protected BKBottomSheetDialog mBottomSheetDialog;
    protected StoreBottomSheetBaseView mBottomSheetView;

    // 스크립트 처리를 위한 변수들
    protected PapyrusActionDispatcher mActionDispatcher;
    protected StoreObjectView mActionOwner;
    /**
     * At most one pending action is held. A later schedule with an action replaces it, and
     * performing or cancelling clears it.
     */
    protected String mActionWhenDone;
    protected HashMap<String, Object> mParamsWhenDone;

    public void dismissPopupView() {
        // Captured locally because mPopupView is nulled below, before the fade-out completion
        // runs.
        final StorePopupBaseView popupView = mPopupView;

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                popupView.setAlpha(0);
            }
        }, new RunBlock() {
            @Override
            public void run(Object arg1) {
                popupView.didDisappear();
                popupView.removeFromSuperview();
                popupView.release();
            }
        });

        // A dismissed guide popup stores "snooze" = "yes" in its unit and writes the unit back
        // into the showcase named by its owner.
        if (mPresentingGuidePopup) {
            DisplayUnit displayUnit = popupView.getDisplayUnit();
            displayUnit.appendDataDict(new HashMap<String, Object>() {{
                put("snooze", "yes");
            }});
            popupView.getCatalog().setDisplayUnitInShowcaseOfName(displayUnit, displayUnit.getOwner());
        }
        mPresentingGuidePopup = false;
        mPopupView = null;
        mActionOwner = null;

        // The fields are cleared first so these updates see whatever is beneath the popup as the
        // current view.
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();

        getMainViewController().removeOwnerForKeyEvent(this);
    }

    public void presentDetailViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, View dummy) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        final StoreBaseView hostView = mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null;
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());

        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object arg1) {
                final StoreContainerView containerView = getTopmostContainerView();

                // Flip mode fades the detail container in over a dim layer. Otherwise the
                // container starts one full width to the right and slides to x = 0.
                if (mFlipsDetailView) {
                    containerView.getDimView().setFrame(getRootView().getBounds());
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                    // Taps are blocked during the fade-in and are enabled, with this controller as
                    // the responder, only once the animation finishes.
                    containerView.getDimView().setUserInteractionEnabled(false);
                    getRootView().addView(containerView.getDimView());

                    containerView.getDetailContainer().setFrame(getDetailViewFrame());
                    containerView.getDimView().addView(containerView.getDetailContainer());
                    containerView.getDetailContainer().setAlpha(0f);
                } else {
                    containerView.getDetailContainer().setFrame(new Rect(getRootView().getBounds().width, 0, getRootView().getBounds().width, getRootView().getBounds().height));
                    getRootView().addView(containerView.getDetailContainer());
                }

                detailView.setFrame(containerView.getDetailContainer().getBounds());
                detailView.setBackButtonHidden(BaseKit.isTablet());

                // Suspend runs before the detail view is pushed onto the stack, so it hits the
                // previously current view. The tracking and updates below run after the push and
                // see the new view.
                suspendObjectsOnCurrentView();
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                containerView.getDetailContainer().addView(detailView);
                containerView.getDetailStack().add(detailView);

                if (mFlipsDetailView) {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        @Override
                        public void run() {
                            containerView.getDetailContainer().setAlpha(1);
                            // 179/255 gives roughly 70% opaque black behind the detail view.
                            containerView.getDimView().setBackgroundColor(Color.argb(179, 0, 0, 0));
                        }
                    }, new RunBlock() {
                        @Override
                        public void run(Object arg1) {
                            containerView.getDimView().setUserInteractionEnabled(true);
                            containerView.getDimView().setTouchResponder(StoreViewBaseController.this);
                        }
                    });
                } else {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        @Override
                        public void run() {
                            containerView.getDetailContainer().setFrame(new Rect(0, 0, getRootView().getBounds().width, getRootView().getBounds().height));
                        }
                    });
                }

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();
                updateStatusBarAppearance();
                updateIdleTimerStatus();
                updateScreenCaptureStatus();
                updateAudioSessionType();

                unfreeze();
            }
        });

        // The freeze is shown only while the detail view still has no catalog; unfreeze() in the
        // callback ends it.
        if (detailView.getCatalog() == null)
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
    }

    public void dismissDetailView() {
        final StoreContainerView containerView = getTopmostContainerView();
        // A copy is needed because the live stack is cleared right after the animation starts,
        // while the completion still calls didDisappear on each view.
        final ArrayList<StoreDetailBaseView> detailStack = new ArrayList(containerView.getDetailStack());

        if (mFlipsDetailView) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    containerView.getDetailContainer().setAlpha(0f);
                    containerView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                }
            }, new RunBlock() {
                @Override
                public void run(Object arg1) {
                    containerView.getDetailContainer().releaseChildren();
                    containerView.getDetailContainer().removeAllViews();
                    containerView.getDetailContainer().removeFromSuperview();
                    containerView.getDimView().removeFromSuperview();
                }
            });
        } else {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    containerView.getDetailContainer().setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
                }
            }, new RunBlock() {
                @Override
                public void run(Object arg1) {
                    for (StoreDetailBaseView _detailView : detailStack)
                        _detailView.didDisappear();

                    containerView.getDetailContainer().releaseChildren();
                    containerView.getDetailContainer().removeAllViews();
                    containerView.getDetailContainer().removeFromSuperview();
                }
            });
        }

        // Clearing the stack now makes the container itself the current content view for the
        // reload and resume below.
        containerView.getDetailStack().clear();
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();
    }

    /**
     * Slides a further detail view in from the right inside the topmost container's existing
     * detail container. This requires that a detail view has already been presented there.
     */
    public void pushDetailViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        final StoreBaseView hostView = mActionDispatcher != null ? StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView()) : null;
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());

        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object arg1) {
                StoreContainerView containerView = getTopmostContainerView();
                detailView.setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));

                suspendObjectsOnCurrentView();
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                containerView.getDetailContainer().addView(detailView);
                containerView.getDetailStack().add(detailView);

                final StoreContainerView _containerView = containerView;
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        detailView.setFrame(new Rect(0, 0, _containerView.getDetailContainer().getBounds().width, _containerView.getDetailContainer().getBounds().height));
                    }
                });

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });

        if (detailView.getCatalog() == null)
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
    }

    public void popDetailView() {
        final StoreContainerView containerView = getTopmostContainerView();
        final StoreDetailBaseView detailView = (StoreDetailBaseView)NSArray.getLastObject(containerView.getDetailStack());

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                detailView.setFrame(new Rect(containerView.getDetailContainer().getBounds().width, 0, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
            }
        }, new RunBlock() {
            @Override
            public void run(Object arg1) {
                detailView.didDisappear();
                detailView.removeFromSuperview();
                detailView.release();
            }
        });

        // The view is removed from the stack before its slide-out ends, so reload and resume apply
        // to the view beneath it.
        NSArray.removeLastObject(containerView.getDetailStack());
        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    public void presentBottomSheetViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
        final StoreBottomSheetBaseView bottomSheetView = (StoreBottomSheetBaseView)BaseKit.loadFromXmlForClass(getClassForBottomSheetView());
        final StoreBaseView hostView = getHostViewForActionDispatcher(mActionDispatcher);
        bottomSheetView.setDelegate(this);
        bottomSheetView.setHostView(hostView);
        bottomSheetView.setLayout(mCatalogView.getLayout());

        // The action owner is taken from the host view. It is cleared when the sheet or popup is
        // dismissed.
        mActionOwner = hostView != null ? hostView.getOwner() : null;

        bottomSheetView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object arg1) {
                bottomSheetView.setFrame(new Rect(0, 0, getRootView().getBounds().width, getRootView().getBounds().height));

                // Only one bottom sheet view is kept. The previous one is torn down before the new
                // one suspends the current view.
                if (mBottomSheetView != null) {
                    mBottomSheetView.didDisappear();
                    mBottomSheetView.removeFromSuperview();
                    mBottomSheetView.release();
                }

                suspendObjectsOnCurrentView();
                bottomSheetView.setDisplayUnit(displayUnit, catalog);
                bottomSheetView.didAppear();

                bottomSheetView.sizeToFit();
                mBottomSheetDialog = new BKBottomSheetDialog(BaseKit.getApplication());
                mBottomSheetDialog.setDelegate(StoreViewBaseController.this);
                mBottomSheetDialog.setContentView(bottomSheetView);
                mBottomSheetDialog.setRoundedCorners(displayUnit.isRoundedCorners());
                mBottomSheetDialog.show();

                mBottomSheetView = bottomSheetView;

                trackScreenForStoreView(bottomSheetView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();
                updateStatusBarAppearance();
                updateIdleTimerStatus();
                updateScreenCaptureStatus();
                updateAudioSessionType();

                unfreeze();
            }
        });

        if (bottomSheetView.getCatalog() == null)
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));

        // This runs at once, not in the callback, so key events are routed here even while the
        // unit is still being extended.
        if (shouldBeOwnerForKeyEvent())
            getMainViewController().addOwnerForKeyEvent(this);
    }

    public void dismissBottomSheetView() {
        // mBottomSheetView must be set here, because it is used without a null check.
        final StoreBottomSheetBaseView bottomSheetView = mBottomSheetView;

        if (mBottomSheetDialog != null)
            mBottomSheetDialog.dismiss();

        bottomSheetView.didDisappear();
        bottomSheetView.removeFromSuperview();
        bottomSheetView.release();

        // Clearing the fields lets getTopmostStoreView fall back to the popup or the content view
        // for the updates below.
        mBottomSheetView = null;
        mActionOwner = null;
        mBottomSheetDialog = null;

        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();

        getMainViewController().removeOwnerForKeyEvent(this);
    }

    public Class getClassForCatalogView() {
        return StoreCatalogBaseView.class;
    }

    public Class getClassForPageView() {
        return StorePageBaseView.class;
    }

    public Class getClassForPopupView() {
        return StorePopupBaseView.class;
    }

    public Class getClassForDetailView() {
        return StoreDetailBaseView.class;
    }

    public Class getClassForBottomSheetView() {
        return StoreBottomSheetBaseView.class;
    }

    public StoreContainerView getTopmostContainerView() {
        // With an empty container stack, the root catalog view is topmost.
        if (mContainerStack.size() > 0)
            return (StoreContainerView)NSArray.getLastObject(mContainerStack);
        return mCatalogView;
    }

    public StoreCatalogBaseView getTopmostCatalogView() {
        StoreContainerView topmostContainerView = getTopmostContainerView();
        // If the topmost container is not a catalog view, this falls back to the root catalog
        // view, not to any catalog deeper in the stack.
        if (topmostContainerView instanceof StoreCatalogBaseView)
            return (StoreCatalogBaseView)topmostContainerView;
        return mCatalogView;
    }

    public StoreBaseView getTopmostContentView() {
        StoreContainerView topmostContainerView = getTopmostContainerView();
        // The last pushed detail view wins. Without one, the container itself is the content view.
        return topmostContainerView.getDetailStack().size() > 0 ? (StoreBaseView)NSArray.getLastObject(topmostContainerView.getDetailStack()) : topmostContainerView;
    }

    /**
     * Priority is bottom sheet, then popup, then content. Keyboard height changes go to this view.
     */
    public StoreBaseView getTopmostStoreView() {
        if (mBottomSheetView != null)
            return mBottomSheetView;
        if (mPopupView != null)
            return mPopupView;
        return getTopmostContentView();
    }

    public void setContainerMode(boolean enabled) {
        mContainerMode = enabled;
        // The root catalog view avoids updating while container mode is on.
        mCatalogView.setAvoidsUpdating(enabled);
    }

    public boolean isContainerMode() {
        return mContainerMode;
    }

    @Override
    public void keyboardWillShow(NSNotification notification) {
        // The notification must carry a Rect under "KeyboardFrameEnd"; only its height is used.
        Rect rect = (Rect)notification.getUserInfo().get("KeyboardFrameEnd");
        getTopmostStoreView().applyKeyboardHeight(rect.height);
    }

    @Override
    public void keyboardWillHide(NSNotification notification) {
        getTopmostStoreView().resignKeyboardHeight();
    }

    public void saveDisplayUnit(DisplayUnit unit) {
        // The unit type must be non-null. It picks the catalog setter keyed by the owner name, and
        // unknown types are ignored.
        if (unit.getType().equals("showcase"))
            mCatalog.setDisplayUnitInShowcaseOfName(unit, unit.getOwner());
        else if (unit.getType().equals("collection"))
            mCatalog.setDisplayUnitInCollectionOfName(unit, unit.getOwner());
        else if (unit.getType().equals("panes"))
            mCatalog.setDisplayUnitInPanesOfName(unit, unit.getOwner());
        else if (unit.getType().equals("banner"))
            mCatalog.setDisplayUnitInBannerOfName(unit, unit.getOwner());
    }

    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        String action = (String)params.valueForProperty("action-when-done");
        // With no "action-when-done", any previously scheduled action is kept rather than cleared.
        if (action != null) {
            HashMap<String, Object> paramsWhenDone = params.paramsForProperty("params-when-done");
            mActionWhenDone = action;
            mParamsWhenDone = paramsWhenDone;
        }
    }

    public void cancelScheduledActionWhenDone() {
        mActionWhenDone = null;
        mParamsWhenDone = null;
    }

    public void performActionWhenDoneWithResult(HashMap<String, Object> result) {
        if (mActionWhenDone != null) {
            // Result entries are merged over the scheduled params, so a result key replaces a
            // scheduled key with the same name.
            HashMap<String, Object> params = new HashMap<String, Object>(mParamsWhenDone);
            if (result != null)
                params.putAll(result);

            final PapyrusDataActionParams _params = new PapyrusDataActionParams(params);
            final String actionWhenDone = mActionWhenDone;
            // The delayed block reads mActionDispatcher when it runs, but the action name and
            // params are captured now because both fields are cleared below before it fires.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenDone, mActionDispatcher, _params);

                    // Both close flags default to false, and the null checks cover a popup or
                    // sheet that is already gone by the time the block runs.
                    if (_params.boolValueForProperty("close-popup", false)) {
                        if (mPopupView != null)
                            dismissPopupView();
                    }

                    if (_params.boolValueForProperty("close-bottom-sheet", false)) {
                        if (mBottomSheetView != null)
                            dismissBottomSheetView();
                    }
                }
            });

            // Post-action and post-script run synchronously, before the delayed action itself
            // fires.
            performPostActionForParams(_params, mActionDispatcher);
            performPostScriptForParams(_params);

            mActionWhenDone = null;
            mParamsWhenDone = null;
        }
    }
}
