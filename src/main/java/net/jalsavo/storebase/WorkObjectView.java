/*
 * A cell view bound to one background work item, picked by "app" and "subview" values that come
 * from the view's properties or, failing those, from the display unit's data. The work item is
 * looked up through the work manager captured in setOwner, so the owner should be set before
 * setObject or reloadData needs a lookup. The item's state reaches templates as IS_VALID and
 * PAUSED environment flags and as title and description variables. The "start" and "pause" actions
 * update the paused state in the manager, start or stop the work service through the shared
 * delegate, reload this view, and then ask the owner's delegate to reload the other work views.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.work.WorkItem;
import net.jalsavo.papyrus.work.WorkManager;

public class WorkObjectView extends CellObjectView {
	protected String mAppIdentifier;
	protected String mSubView;
	protected WorkItem mWork;
	
	protected WorkManager mWorkManager;
	protected MainStore mMainStore;
	protected PackageStorage mPackageStorage;
	/**
	 * True only while reloadOtherWorksView is waiting on the delegate, so a reload request that
	 * reaches this view during that call does not schedule a second reload of the view that
	 * started it.
	 */
	protected boolean mLockReloading;
	
	public WorkObjectView(Context context, Rect bounds) {
		super(context, bounds);
	}
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
		super.setObject(object, objectHelper);
		
		// work 프로퍼티는 DisplayUnit 의 데이터를 사용할 수도 있기 때문에, super.setObject 를 호출한 다음 처리해야함.
		mAppIdentifier = valueForProperty("app", null);
		mSubView = valueForProperty("subview", null);
		if (mDisplayUnit != null) {
			// Property values win, and the display unit's data only fills in a value that is still
			// null.
			mAppIdentifier = mAppIdentifier != null? mAppIdentifier : NSDictionary.getStringForKey(mDisplayUnit.getDataDict(), "app");
			mSubView = mSubView != null? mSubView : NSDictionary.getStringForKey(mDisplayUnit.getDataDict(), "subview");
		}
		// When subview is null, mWork ends up null, which getEnvironment reports as IS_VALID "no"
		// and which makes performAction do nothing.
		mWork = this.getWorkForAppIdentifier(mAppIdentifier, mSubView);
		
		// 데이터를 바로 로딩한다.
		if (this.loadsImmediately()) {
			this.loadDataInitially();
		}
	}
	
	public void setOwner(UIView owner) {
		super.setOwner(owner);
		// A null owner keeps the earlier references instead of clearing them.
		mWorkManager = owner != null? this.getWorkManager(): mWorkManager;
		mMainStore = owner != null? this.getMainStore() : mMainStore;
		mPackageStorage = owner != null? this.getPackageStorage() : mPackageStorage;
	}
	
	@Override
	public void reloadData() {
		// DisplayUnit 카탈로그를 변경하지 않고도 app 프로퍼티를 바꿀 수 있기 때문에,
		// 데이터를 리로드할 때마다 work 를 새로 검색한다.
		mWork = this.getWorkForAppIdentifier(mAppIdentifier, mSubView);
		super.reloadData();
	}
	
	public void setProperties(HashMap<String, Object> properties) {
		super.setProperties(properties);
		// Only "app" and "subview" are recorded here, and mWork is not looked up again until the
		// next reloadData.
		for (String key: properties.keySet()) {
			String value = NSDictionary.getStringForKey(properties, key);
			if (key.equals("app")) {
				mAppIdentifier = value;
			} else if (key.equals("subview")) {
				mSubView = value;
			}
		}
	}
	
	public void reloadWorksView() {
		super.reloadWorksView();
		// reloadOtherWorksView 로 요청한 리로드에서 자기 자신을 다시 리로드하지 않도록 한다.
		if (!mLockReloading) {
			scheduleToReload();
		}
	}
	
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> variables = super.getTemplateVariables();
		
		if (mWork != null) {
			HashMap<String, Object> metadata = this.getMetaDataForWork(mWork);
			variables.putAll(NSDictionary.toVariables(metadata));
		}
		
		return variables;
	}
	
	public HashMap<String, String> getEnvironment() {
		HashMap<String, String> variables = super.getEnvironment();
		
		if (mWork != null) {
			// For example, a paused item yields IS_VALID "yes" and PAUSED "yes", while a running
			// one yields only IS_VALID "yes", with PAUSED left out rather than set to "no".
			variables.put("IS_VALID", "yes");
			if (mWork.isPaused()) {
				variables.put("PAUSED", "yes");
			}
		} else {
			variables.put("IS_VALID", "no");
		}
		
		return variables;
	}
	
	public void performAction(String action, PapyrusActionParams params) {
		if (action.equals("start")) {
			if (mWork != null) {
				// With toggle on and the work running according to the manager, the work is paused
				// and the method returns. A paused work, or a call with no toggle, falls through
				// to start.
				if (params.boolValueForProperty("toggle", false)) {
					if (this.isWorkPaused(mWork) == false) {
						this.pauseWork(mWork);
						this.disappearSubviews();
						// reloadData looks up mWork again before the superclass reloads, so the
						// view reflects the new paused state.
						this.reloadData();
						this.reloadOtherWorksView();
						return;
					}
				}
				this.startWork(mWork);
				this.disappearSubviews();
				this.reloadData();
				this.reloadOtherWorksView();
			}
		} else if (action.equals("pause")) {
			if (mWork != null) {
				this.pauseWork(mWork);
				this.disappearSubviews();
				this.reloadData();
				this.reloadOtherWorksView();
			}
		}
	}
	
	protected void startWork(WorkItem work) {
		BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
		String appIdentifier = work.getAppIdentifier();
		String subView = work.getSubView();
		
		// Work from another app is keyed by app identifier and subview, while this app's own work
		// is keyed by subview alone. The same split appears in pauseWork and isWorkPaused.
		if (!appIdentifier.equals(getAppID())) {
			// 다른 앱의 백그라운드 작업.
			mWorkManager.setPausedForAppIdentifier(appIdentifier, subView, false);
		} else {
			mWorkManager.setPausedForSubView(subView, false);
		}
		// The item's own flag is set as well, so getEnvironment reads the new state from the item
		// itself.
		work.setPaused(false);
		delegate.startWorkServiceForAppIdentifier(appIdentifier, subView, work.getWorkInfo());
		
		String message = BKResources.getLocalizedString(R.string.msg_work_006, "작업이 시작되었습니다.");
		this.showMessage(message);
	}
	
	protected void pauseWork(WorkItem work) {
		BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
		String appIdentifier = work.getAppIdentifier();
		String subView = work.getSubView();
		
		if (!appIdentifier.equals(getAppID())) {
			// 다른 앱의 백그라운드 작업.
			mWorkManager.setPausedForAppIdentifier(appIdentifier, subView, true);
		} else {
			mWorkManager.setPausedForSubView(subView, true);
		}
		work.setPaused(true);
		delegate.stopWorkServiceForAppIdentifier(appIdentifier, subView);
		
		String message = BKResources.getLocalizedString(R.string.msg_work_007, "작업이 중지되었습니다.");
		this.showMessage(message);
	}
	
	protected boolean isWorkPaused(WorkItem work) {
		String appIdentifier = work.getAppIdentifier();
		String subView = work.getSubView();
		
		if (!appIdentifier.equals(getAppID())) {
			// 다른 앱의 백그라운드 작업.
			return mWorkManager.isPausedForAppIdentifier(appIdentifier, subView);
		} else {
			return mWorkManager.isPausedForSubView(subView);
		}
	}
	
	protected void reloadOtherWorksView() {
		StoreBaseView storeBaseView = (StoreBaseView) getOwner();
		// The flag is set only around the synchronous delegate call, which lets reloadWorksView
		// skip rescheduling this view.
		mLockReloading = true;
		storeBaseView.getDelegate().storeViewDidRequestToReloadWorksView(storeBaseView);
		mLockReloading = false;
	}
	
	protected WorkItem getWorkForAppIdentifier(String appIdentifier, String subView) {
		// An app identifier on its own is not enough. For example, app "abc" with a null subview
		// returns null.
		if (appIdentifier != null && subView != null) {
			return mWorkManager.getWorkForAppIdentifier(appIdentifier, subView);
		} else if (subView != null) {
			return mWorkManager.getWorkForSubView(subView);
		}
		return null;
	}
	
	protected HashMap<String, Object> getMetaDataForWork(WorkItem work) {
		HashMap<String, Object> metadata = new HashMap<String, Object>();
		// The catalog is found by appending ".MainApp" to the work's app identifier, so "abc"
		// becomes "abc.MainApp".
		String appIdentifier = String.format("%s.MainApp", work.getAppIdentifier());
		DisplayUnit displayUnit = mMainStore.getCatalogForIdentifier(appIdentifier).getDisplayUnitForSubView(work.getSubView());
		// The lowercased default language code picks which localized title and description are
		// read from the display unit's data.
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		String title = (displayUnit != null)? NSDictionary.getLocalizedStringForKey(displayUnit.getDataDict(), "title", lang) : null;
		String description = (displayUnit != null)? NSDictionary.getLocalizedStringForKey(displayUnit.getDataDict(), "description", lang) : null;

		// The title is always present in the metadata, falling back to a default localized label,
		// while the description is added only when one was found.
		title = (title != null)? title : BKResources.getLocalizedString(R.string.label_default_work_title, "이름 없는 백그라운드 작업");
		metadata.put("title", title);
		if (description != null) {
			metadata.put("description", description);
		}
		
		return metadata;
	}
}
