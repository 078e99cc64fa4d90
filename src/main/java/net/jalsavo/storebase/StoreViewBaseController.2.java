package net.jalsavo.storebase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSystemSound;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Drives the store screens. It keeps a root catalog view, a stack of pushed container views
 * (catalogs and pages), at most one popup and one bottom sheet, and passes reload, update and
 * disappear events to all of them.
 */
public class StoreViewBaseController extends SubViewController
		implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate,
		StoreBaseView.Delegate, BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate,
		StoreViewBaseControllerExport, UIImagePickerController.Delegate {

	/**
	 * Pushed container views; the last element is the one on top.
	 */
	protected ArrayList<StoreContainerView> mContainerStack;
	protected PapyrusActionDispatcher mActionDispatcher;
	protected StoreObjectView mActionOwner;
	protected StoreCatalogBaseView mCatalogView;
	protected StorePopupBaseView mPopupView;
	protected StoreBottomSheetBaseView mBottomSheetView;
	protected BKAudioPlayer mBgmPlayer;
	protected boolean mPlayingBGM;
	protected StoreCatalog mCatalog;
	/**
	 * Maps the MD5 of a sound's absolute URL to its system sound ID.
	 */
	protected HashMap<String, Number> mSoundEffects;

	// reloadWorksView

	public void reloadWorksView() {
		// Detail views are notified before their container. The root catalog view is notified
		// last, after the popup and bottom sheet. The next two methods follow the same order.
		ArrayList<StoreContainerView> containerStack = mContainerStack;
		for (StoreContainerView containerView : containerStack) {
			for (StoreBaseView detailView : containerView.getDetailStack()) {
				detailView.reloadWorksView();
			}
			containerView.reloadWorksView();
		}
		for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
			detailView.reloadWorksView();
		}
		if (mPopupView != null)
			mPopupView.reloadWorksView();
		if (mBottomSheetView != null)
			mBottomSheetView.reloadWorksView();
		mCatalogView.reloadWorksView();
	}

	// updatePackagesViewForPackage

	public void updatePackagesViewForPackage(PapyrusPackage p) {
		ArrayList<StoreContainerView> containerStack = mContainerStack;
		for (StoreContainerView containerView : containerStack) {
			for (StoreBaseView detailView : containerView.getDetailStack()) {
				detailView.updatePackagesViewForPackage(p);
			}
			containerView.updatePackagesViewForPackage(p);
		}
		for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
			detailView.updatePackagesViewForPackage(p);
		}
		if (mPopupView != null)
			mPopupView.updatePackagesViewForPackage(p);
		if (mBottomSheetView != null)
			mBottomSheetView.updatePackagesViewForPackage(p);
		mCatalogView.updatePackagesViewForPackage(p);
	}

	// disappearSubviews

	@Override
	public void disappearSubviews() {
		ArrayList<StoreContainerView> containerStack = mContainerStack;
		for (StoreContainerView containerView : containerStack) {
			for (StoreBaseView detailView : containerView.getDetailStack()) {
				detailView.didDisappear();
			}
			containerView.didDisappear();
		}
		for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
			detailView.didDisappear();
		}
		if (mPopupView != null)
			mPopupView.didDisappear();
		if (mBottomSheetView != null)
			mBottomSheetView.didDisappear();
		mCatalogView.didDisappear();
	}

	// dismissPresentedViews

	@Override
	public void dismissPresentedViews() {
		ArrayList<StoreContainerView> containerStack = mContainerStack;
		for (StoreContainerView containerView : containerStack) {
			// Each detail view gets didDisappear before it is detached and released.
			for (StoreDetailBaseView detailView : containerView.getDetailStack()) {
				detailView.didDisappear();
				detailView.removeFromSuperview();
				detailView.release();
			}
			if (containerView.getDimView() != null)
				containerView.getDimView().removeFromSuperview();
			containerView.removeFromSuperview();
		}
		for (StoreDetailBaseView detailView : mCatalogView.getDetailStack()) {
			detailView.didDisappear();
			detailView.removeFromSuperview();
			detailView.release();
		}
		if (mPopupView != null) {
			// A popup whose display-unit data has "snooze" set to true survives this reset. Every
			// other popup is dismissed.
			boolean snoozed = NSDictionary.getBoolForKey(mPopupView.getDisplayUnit().getDataDict(), "snooze");
			if (!snoozed) {
				dismissPopupView();
			}
		}
		if (mBottomSheetView != null) {
			dismissBottomSheetView();
		}
		// The stack is cleared only after the loops above finish iterating it. It is also cleared
		// before the *OnCurrentView calls below, so those calls run with no containers pushed.
		mContainerStack.clear();
		if (mCatalogView.getDimView() != null)
			mCatalogView.getDimView().removeFromSuperview();
		mCatalogView.getDetailContainer().removeFromSuperview();
		// The catalog's detail stack is emptied after its views were released above. This keeps
		// released views out of later passes.
		mCatalogView.getDetailStack().clear();
		// A presented view can leave this view shifted left. This moves it back to x = 0 and
		// resizes it to its bounds. For example, a frame at x = -320 with bounds 1080x1920 becomes
		// (0, y, 1080, 1920).
		if (UIView.getFrame(getView()).x < 0) {
			Rect frame = UIView.getFrame(getView());
			Rect bounds = UIView.getBounds(getView());
			UIView.setFrame(getView(), new Rect(0, frame.y, bounds.width, bounds.height));
		}
		reloadScheduledViewsOnCurrentView();
		resumeObjectsOnCurrentView();
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
	}

	// getScreenshot

	@Override
	public UIImage getScreenshot() {
		// The screenshot comes from the catalog's designated object view when there is one.
		// Otherwise it falls back to the superclass image.
		PapyrusObjectView objectView = mCatalogView.getObjectViewForScreenshot();
		if (objectView != null) {
			return objectView.getScreenshot();
		}
		return super.getScreenshot();
	}

	// togglePlayingBGM

	public void togglePlayingBGM() {
		// The on/off choice is stored per catalog through setBgmDisabled, and the catalog view is
		// then refreshed to reflect it.
		if (!mPlayingBGM) {
			// start playing BGM
			mBgmPlayer.playWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
			getMainStore().setBgmDisabled(false, mCatalog);
			mPlayingBGM = true;
		}
		else {
			// stop playing BGM
			mBgmPlayer.stop();
			getMainStore().setBgmDisabled(true, mCatalog);
			mPlayingBGM = false;
		}
		updateCatalogView();
	}

	public Number getSoundWithURL(Uri u) {
		synchronized (mSoundEffects) {
			// sounds are cached by the MD5 of their absolute URL
			String soundKey = NSString.md5String(NSURL.getAbsoluteString(u));
			Number n = mSoundEffects.get(soundKey);
			if (n == null) {
				int sysSndID = BKSystemSound.getSharedInstance().createSoundWithURL(u);
				n = Integer.valueOf(sysSndID);
				mSoundEffects.put(soundKey, n);
			}
			return n;
		}
	}

	public void playSound(Number n) {
		int sysSndID = n.intValue();
		BKSystemSound.getSharedInstance().playSound(sysSndID);
	}

	/**
	 * Every cached system sound ID is disposed, and the cache is emptied. The next getSoundWithURL
	 * call then creates a fresh sound.
	 */
	public void disposeAllSounds() {
		for (Number n : mSoundEffects.values()) {
			int sysSndID = n.intValue();
			BKSystemSound.getSharedInstance().disposeSound(sysSndID);
		}
		mSoundEffects.clear();
	}

	// presentCatalogViewForCatalog

	public void presentCatalogViewForCatalog(StoreCatalog catalog) {
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit
				.loadFromXmlForClass(getClassForCatalogView());
		float startX = getRootView().getBounds().width;
		float width = getRootView().getBounds().width;
		float height = getRootView().getBounds().height;
		// The view starts just off the right edge (x = root width) and slides to x = 0 over 300
		// ms. For example, with a 1080-wide root it moves from x = 1080 to x = 0.
		catalogView.setFrame(new Rect(startX, 0, width, height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		catalogView.setCatalog(catalog);
		catalogView.didAppear();
		getRootView().addView(catalogView);
		// The view is pushed before its animation runs. The matching dismiss method pops the last
		// element.
		mContainerStack.add(catalogView);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, width, height));
			}
		});
		trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		// Each present may register this controller as a key-event owner. Each dismiss removes it
		// once.
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// presentCatalogViewForCatalog

	public void presentCatalogViewForCatalog(StoreCatalog catalog, String subcatalog) {
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit
				.loadFromXmlForClass(getClassForCatalogView());
		float startX = getRootView().getBounds().width;
		float width = getRootView().getBounds().width;
		float height = getRootView().getBounds().height;
		catalogView.setFrame(new Rect(startX, 0, width, height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		catalogView.setCatalog(catalog, subcatalog);
		catalogView.didAppear();
		getRootView().addView(catalogView);
		mContainerStack.add(catalogView);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, width, height));
			}
		});
		trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// presentCatalogViewForCategory

	public void presentCatalogViewForCategory(DisplayUnit category, StoreCatalog catalog) {
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit
				.loadFromXmlForClass(getClassForCatalogView());
		float startX = getRootView().getBounds().width;
		float width = getRootView().getBounds().width;
		float height = getRootView().getBounds().height;
		catalogView.setFrame(new Rect(startX, 0, width, height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		catalogView.setCategory(category, catalog);
		catalogView.didAppear();
		getRootView().addView(catalogView);
		mContainerStack.add(catalogView);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, width, height));
			}
		});
		trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// presentCatalogViewForCategory

	public void presentCatalogViewForCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog) {
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) BaseKit
				.loadFromXmlForClass(getClassForCatalogView());
		float startX = getRootView().getBounds().width;
		float width = getRootView().getBounds().width;
		float height = getRootView().getBounds().height;
		catalogView.setFrame(new Rect(startX, 0, width, height));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		catalogView.setCategory(category, catalog, subcatalog);
		catalogView.didAppear();
		getRootView().addView(catalogView);
		mContainerStack.add(catalogView);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, width, height));
			}
		});
		trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// dismissCatalogView

	public void dismissCatalogView() {
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) NSArray.getLastObject(mContainerStack);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float endX = getRootView().getBounds().width;
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(endX, 0, width, height));
			}
		}, new RunBlock() {
			public void run(Object context) {
				catalogView.didDisappear();
				catalogView.removeFromSuperview();
				catalogView.release();
			}
		});
		// The view is popped right away, but its removal and release wait for the 300 ms
		// slide-out. The calls below therefore already treat the next view down as current. The
		// cast expects a catalog view on top of the stack.
		NSArray.removeLastObject(mContainerStack);
		reloadScheduledViewsOnCurrentView();
		resumeObjectsOnCurrentView();
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		getMainViewController().removeOwnerForKeyEvent(this);
	}

	// presentPageViewForDisplayUnit

	public void presentPageViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
		final StorePageBaseView pageView = (StorePageBaseView) BaseKit
				.loadFromXmlForClass(getClassForPageView());
		final StoreBaseView hostView;
		// Without an action dispatcher the page has no host view.
		if (mActionDispatcher != null) {
			hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());
		}
		else {
			hostView = null;
		}
		pageView.setDelegate(this);
		pageView.setHostView(hostView);
		pageView.setLayout(mCatalogView.getLayout());
		pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
			public void run(Object context) {
				float startX = getRootView().getBounds().width;
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				pageView.setFrame(new Rect(startX, 0, width, height));
				// Objects on the view that is current before the push are suspended. The dismiss
				// path resumes them on whatever view is current after the pop.
				suspendObjectsOnCurrentView();
				pageView.setDisplayUnit(displayUnit, catalog);
				pageView.didAppear();
				getRootView().addView(pageView);
				mContainerStack.add(pageView);
				BKAnimator.animateWithDuration(300, new Runnable() {
					public void run() {
						float width = getRootView().getBounds().width;
						float height = getRootView().getBounds().height;
						pageView.setFrame(new Rect(0, 0, width, height));
					}
				});
				trackScreenForStoreView(pageView);
				updatePointsLabelsOnCurrentView();
				setScrollsToTopOnCurrentView();
				updateStatusBarAppearance();
				updateIdleTimerStatus();
				updateScreenCaptureStatus();
				updateAudioSessionType();
				unfreeze();
			}
		});
		// The UI is frozen only if getCatalog is still null after extendDisplayUnit returns. The
		// completion block's unfreeze call ends the freeze.
		StoreCatalog pageCatalog = pageView.getCatalog();
		if (pageCatalog == null) {
			freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
		}
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	// dismissPageView

	public void dismissPageView() {
		// The cast expects a page view on top of the stack. It is popped immediately, and its
		// teardown runs only when the slide-out completes.
		final StorePageBaseView pageView = (StorePageBaseView) NSArray.getLastObject(mContainerStack);
		BKAnimator.animateWithDuration(300, new Runnable() {
			public void run() {
				float endX = getRootView().getBounds().width;
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				pageView.setFrame(new Rect(endX, 0, width, height));
			}
		}, new RunBlock() {
			public void run(Object context) {
				pageView.didDisappear();
				pageView.removeFromSuperview();
				pageView.release();
			}
		});
		NSArray.removeLastObject(mContainerStack);
		reloadScheduledViewsOnCurrentView();
		resumeObjectsOnCurrentView();
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
		updateStatusBarAppearance();
		updateIdleTimerStatus();
		updateScreenCaptureStatus();
		updateAudioSessionType();
		getMainViewController().removeOwnerForKeyEvent(this);
	}

	// presentPopupViewForDisplayUnit

	public void presentPopupViewForDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
		final StorePopupBaseView popupView = (StorePopupBaseView) BaseKit
				.loadFromXmlForClass(getClassForPopupView());
		final StoreBaseView hostView = getHostViewForActionDispatcher(mActionDispatcher);
		popupView.setDelegate(this);
		popupView.setHostView(hostView);
		popupView.setLayout(mCatalogView.getLayout());
		// The action owner is taken from the host view, or set to null when there is no host view.
		mActionOwner = hostView != null ? hostView.getOwner() : null;
		popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
			public void run(Object context) {
				float width = getRootView().getBounds().width;
				float height = getRootView().getBounds().height;
				popupView.setFrame(new Rect(0, 0, width, height));
				// The popup covers the whole root view and starts fully transparent. It fades to
				// alpha 1 over 300 ms once added.
				popupView.setAlpha(0.0f);
				// Only one popup is kept. The previous one gets didDisappear at once, fades out
				// over 300 ms, and is removed and released only after the fade.
				if (mPopupView != null) {
					final StorePopupBaseView lastPopupView = mPopupView;
					BKAnimator.animateWithDuration(300, new Runnable() {
						public void run() {
							lastPopupView.setAlpha(0.0f);
						}
					}, new RunBlock() {
						public void run(Object context) {
							lastPopupView.removeFromSuperview();
							lastPopupView.release();
						}
					});
					lastPopupView.didDisappear();
				}
				suspendObjectsOnCurrentView();
				popupView.setDisplayUnit(displayUnit, catalog);
				popupView.didAppear();
				getRootView().addView(popupView);
				mPopupView = popupView;
				BKAnimator.animateWithDuration(300, new Runnable() {
					public void run() {
						popupView.setAlpha(1.0f);
					}
				});
				trackScreenForStoreView(popupView);
				updatePointsLabelsOnCurrentView();
				setScrollsToTopOnCurrentView();
				updateStatusBarAppearance();
				updateIdleTimerStatus();
				updateScreenCaptureStatus();
				updateAudioSessionType();
				unfreeze();
			}
		});
		// Same freeze rule as the page view: freeze while the popup's catalog is unresolved, and
		// unfreeze in the completion block.
		StoreCatalog popupCatalog = popupView.getCatalog();
		if (popupCatalog == null) {
			freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
		}
		boolean ownsKeyEvent = shouldBeOwnerForKeyEvent();
		if (ownsKeyEvent) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}
}
