/*
 * A base view for store pages that lives inside a StoreBaseView owner and forwards nearly every
 * service lookup, catalog query and script request to that owner through a cast. On setObject it
 * resolves a base directory from the object's root-path and dir-path properties, and later
 * resolves display-unit files against it. Lifecycle callbacks drive a reload-or-resume decision
 * and call subview hooks that do nothing in this class. Actions and scripts named in object
 * properties run when the view is loaded or reloaded, or once after a scheduled operation
 * finishes. Invalid results are routed to the view's delegate. Script calls from other contexts
 * are bridged into this view's own script context.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSFunction;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

public class StoreObjectView extends PapyrusObjectView {
	
	/**
	 * Directory that display-unit filenames are resolved against. It is null until setObject
	 * computes it through getBasePathForObjectView.
	 */
	private String mBasePath;
	
	/**
	 * Set by scheduleToReload while the view is suspended, and consumed and cleared by didResume.
	 */
	protected boolean mReloadsWhenResume;
	
	// Action when done
	protected String mActionWhenDone;
	/**
	 * Set together with mActionWhenDone by scheduleActionWhenDoneWithParams. Both are cleared
	 * after the action fires or when it is cancelled.
	 */
	protected HashMap<String,Object> mParamsWhenDone;
	
	// Script when done
	protected String mScriptWhenDone;
	/**
	 * Read only while mScriptWhenDone is non-null, and each successful schedule overwrites both
	 * fields, so a form left behind by cancelScheduledScriptWhenDone is never used.
	 */
	protected String mFormWhenDone;
	
	public StoreObjectView(Context context, Rect frame) {
		super(context, frame);
	}
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		// Runs after super.setObject so that valueForProperty reads root-path and dir-path from
		// the newly set object.
		mBasePath = getBasePathForObjectView(this);
	}
	
	public MainStore getMainStore() {
		// Each owner accessor casts getOwner() to StoreBaseView, so the owner must be a
		// StoreBaseView. A null owner fails on the method call; only needsReloadingWhenResize
		// checks for it.
		return ((StoreBaseView) getOwner()).getMainStore();
	}
	
	public MainCloud getMainCloud() {
		return ((StoreBaseView) getOwner()).getMainCloud();
	}
	
	public MainTracker getMainTracker() {
		return ((StoreBaseView) getOwner()).getMainTracker();
	}
	
	public MainAnalytics getMainAnalytics() {
		return ((StoreBaseView) getOwner()).getMainAnalytics();
	}
	
	public ArticleStore getArticleStore() {
		return ((StoreBaseView) getOwner()).getArticleStore();
	}

	public PackageStorage getPackageStorage() {
		return ((StoreBaseView) getOwner()).getPackageStorage();
	}
	
	public MyBooksStorage getBooksStorage() {
		return ((StoreBaseView) getOwner()).getBooksStorage();
	}

	public StoreFileStorage getFileStorage() {
		return ((StoreBaseView) getOwner()).getFileStorage();
	}
	
	public BookcaseStorage getBookcaseStorage() {
		return ((StoreBaseView) getOwner()).getBookcaseStorage();
	}
	
	public WorkManager getWorkManager() {
		return ((StoreBaseView) getOwner()).getWorkManager();
	}

	public RightsManager getRightsManager() {
		return ((StoreBaseView) getOwner()).getRightsManager();
	}

	public RecentBookList getRecentBooks() {
		return ((StoreBaseView) getOwner()).getRecentBooks();
	}

	public ReadingNoteList getReadingNotes() {
		return ((StoreBaseView) getOwner()).getReadingNotes();
	}

	public ReadingHistory getReadingHistory() {
		return ((StoreBaseView) getOwner()).getReadingHistory();
	}

	public ReadingSeries getReadingSeries() {
		return ((StoreBaseView) getOwner()).getReadingSeries();
	}
	
	public PlaylistStorage getPlaylistStorage() {
		return ((StoreBaseView) getOwner()).getPlaylistStorage();
	}

	public WishList getWishList() {
		return ((StoreBaseView) getOwner()).getWishList();
	}
	
	public BKScriptRuntime getScriptRuntime() {
		return ((StoreBaseView) getOwner()).getScriptRuntime();
	}

	public BKWebProcessPool getWebProcessPool() {
		return ((StoreBaseView) getOwner()).getWebProcessPool();
	}

	public AppSettings getAppSettings() {
		return ((StoreBaseView) getOwner()).getAppSettings();
	}
	
	public UserSettings getUserSettings() {
		return ((StoreBaseView) getOwner()).getUserSettings();
	}

	public SharedPreferences getUserDefaults() {
		return ((StoreBaseView) getOwner()).getUserDefaults();
	}
	
	public String getAppID() {
		return ((StoreBaseView) getOwner()).getAppID();
	}
	
	public String getContainingSubView() {
		return ((StoreBaseView) getOwner()).getContainingSubview();
	}
	
	public String getBasePath() {
		return mBasePath;
	}
	
	@Override
	protected void didDeactivate() {
		super.didDeactivate();
		// Deactivation always hides subviews through the hook, whatever the reload flag says.
		disappearSubviews();
	}

	@Override
	protected void didSuspend() {
		super.didSuspend();
		suspendSubviews();
	}
	
	@Override
	protected void didResume() {
		super.didResume();
		// A reload deferred while suspended replaces the plain resume: subviews are dismissed and
		// data reloaded. The flag is cleared on both paths, so a deferred reload happens once.
		if (mReloadsWhenResume) {
			disappearSubviews();
			reloadData();
		}
		else {
			resumeSubviews();
		}
		mReloadsWhenResume = false;
	}

	@Override
	public void discardCaches() {
		super.discardCaches();
		discardCachesForSubViews();
	}
	
	/**
	 * The subview hooks and the layout, timer and reload-view methods below do nothing in this
	 * class.
	 */
	public void disappearSubviews() {
	}

	public void suspendSubviews() {
	}
	
	public void resumeSubviews() {
	}

	public void discardCachesForSubViews() {
	}
	
	/**
	 * There are three cases. Active and running: reload now. Active but suspended: return early,
	 * leaving the flag set for didResume. Not activated: nothing is reloaded and the flag is
	 * cleared.
	 */
	public void scheduleToReload() {
		if (activated()) {
			if (suspended()) {
				mReloadsWhenResume = true;
				return;
			}
			disappearSubviews();
			reloadData();
		}
		// no need to reload
		mReloadsWhenResume = false;
	}
	
	public void updateCatalogView() {
		((StoreBaseView) getOwner()).updateCatalogView();
	}
	
	///////////////////////////////////////////////////////////////
	//
	// Layout
	//
	
	public boolean needsReloadingWhenResize() {
		// The only owner lookup that tolerates a missing owner; it answers false.
		StoreBaseView ownerView = (StoreBaseView) getOwner();
		if (ownerView != null) {
			return ownerView.needsReloadingWhenResize();
		}
		return false;
	}
	
	public void updateLayout() {
	}
	
	///////////////////////////////////////////////////////////////
	//
	// Timer
	//
	
	public void updateTimeViews() {
	}
	
	public void updateDateLabels() {
	}

	public void updateExpiryLabels() {
	}
	
	public void updateMediaViews() {
	}

	///////////////////////////////////////////////////////////////
	//
	// Script
	//
	
	public void prepareScriptContextWithHandler(final RunBlock handler) {
		((StoreBaseView) getOwner()).prepareScriptContextWithHandler(new RunBlock() {

			@Override
			public void run(Object value) {
				// The destroyed check happens when the context is delivered, so a view destroyed
				// in the meantime never receives it.
				BKScriptContext scriptContext = (BKScriptContext) value;
				if (!destroyed()) {
					handler.run(scriptContext);
				}
			}
			
		}, true);
	}
	
	///////////////////////////////////////////////////////////////
	//
	// Action
	//
	
	public boolean isEditing() {
		return false;
	}
	
	/**
	 * Equality is identity here, so two views showing the same object are still different.
	 */
	public boolean isEqualToObjectView(StoreObjectView otherObjectView) {
		return this == otherObjectView;
	}

	/**
	 * The defaults here are no form data and every form valid. The when-loaded, when-reload and
	 * when-done script paths rely on these two methods.
	 */
	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		return null;
	}

	public boolean validateFormDataForIdentifier(String identifier) {
		return true;
	}

	public void reloadMyBooksView() {
	}
	
	public void reloadPurchasesView() {
	}
	
	public void reloadReadingsView() {
	}
	
	public void reloadPackagesView() {
	}
	
	public void updatePackagesViewForPackage(PapyrusPackage pkg) {
	}
	
	public void reloadWorksView() {
	}
	
	public void performActionWhenLoaded() {
		// If action-when-loaded is absent, nothing happens. If the params target "owner", the
		// action runs on this view; any other target, or none, goes up through didFireAction.
		String actionWhenLoaded = valueForProperty("action-when-loaded", null);
		if (actionWhenLoaded != null) {
			HashMap<String,Object> paramsWhenLoaded = paramsForProperty("params-when-loaded");
			PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
			if (isOwnerTargetedForParams(params)) {
				performAction(actionWhenLoaded, params);
			}
			else {
				didFireAction(actionWhenLoaded, params);
			}
		}
	}

	public void performScriptWhenLoaded() {
		String scriptWhenLoaded = valueForProperty("script-when-loaded", null);
		if (scriptWhenLoaded != null) {
			String formWhenLoaded = valueForProperty("form-when-loaded", null);
			// A named form that fails validation cancels the script completely. A valid form
			// supplies its data, which may be null with the default getFormDataForIdentifier.
			if (formWhenLoaded != null && !validateFormDataForIdentifier(formWhenLoaded)) {
				return;
			}
			HashMap<String,Object> formDataWhenLoaded = null;
			if (formWhenLoaded != null) {
				formDataWhenLoaded = getFormDataForIdentifier(formWhenLoaded);
			}
			performScript(scriptWhenLoaded, formDataWhenLoaded);
		}
	}

	public void performActionWhenReload() {
		// Same flow as performActionWhenLoaded, but reads the when-reload properties.
		String actionWhenReload = valueForProperty("action-when-reload", null);
		if (actionWhenReload != null) {
			HashMap<String,Object> paramsWhenReload = paramsForProperty("params-when-reload");
			PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenReload);
			if (isOwnerTargetedForParams(params)) {
				performAction(actionWhenReload, params);
			}
			else {
				didFireAction(actionWhenReload, params);
			}
		}
	}

	public void performScriptWhenReload() {
		// Same validation and form-data flow as performScriptWhenLoaded, using the when-reload
		// properties.
		String scriptWhenReload = valueForProperty("script-when-reload", null);
		if (scriptWhenReload != null) {
			String formWhenReload = valueForProperty("form-when-reload", null);
			if (formWhenReload != null && !validateFormDataForIdentifier(formWhenReload)) {
				return;
			}
			HashMap<String,Object> formDataWhenReload = null;
			if (formWhenReload != null) {
				formDataWhenReload = getFormDataForIdentifier(formWhenReload);
			}
			performScript(scriptWhenReload, formDataWhenReload);
		}
	}

	public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
		// Without action-when-done the call changes nothing, and any earlier scheduled action
		// stays pending.
		String actionWhenDone = params.valueForProperty("action-when-done");
		if (actionWhenDone != null) {
			HashMap<String,Object> paramsWhenDone = params.paramsForProperty("params-when-done");
			mActionWhenDone = actionWhenDone;
			mParamsWhenDone = paramsWhenDone;
		}
	}
	
	public void cancelScheduledActionWhenDone() {
		mActionWhenDone = null;
		mParamsWhenDone = null;
	}

	public void performActionWhenDoneWithResult(HashMap<String,Object> result) {
		if (mActionWhenDone != null) {
			// The stored params are copied so the merge leaves them untouched, and result keys
			// overwrite stored ones. For example, stored {id:1, mode:a} plus result {mode:b} sends
			// {id:1, mode:b}.
			HashMap<String,Object> paramsWhenDone = new HashMap<String,Object>(mParamsWhenDone);
			if (result != null) {
				paramsWhenDone.putAll(result);
			}
			PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenDone);
			if (isOwnerTargetedForParams(params)) {
				performAction(mActionWhenDone, params);
			}
			else {
				didFireAction(mActionWhenDone, params);
			}
			// Cleared after firing, so a scheduled action runs at most once per schedule.
			mActionWhenDone = null;
			mParamsWhenDone = null;
		}
	}

	public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
		String scriptWhenDone = params.valueForProperty("script-when-done");
		if (scriptWhenDone != null) {
			String formWhenDone = params.valueForProperty("form-when-done");
			mScriptWhenDone = scriptWhenDone;
			mFormWhenDone = formWhenDone;
		}
	}

	public void cancelScheduledScriptWhenDone() {
		mScriptWhenDone = null;
	}
	
	public void performScriptWhenDoneWithResult(HashMap<String,Object> result) {
		if (mScriptWhenDone != null) {
			// When the form fails validation, the script is skipped but still cleared below, so it
			// is not retried on the next result.
			if (mFormWhenDone == null || validateFormDataForIdentifier(mFormWhenDone)) {
				HashMap<String,Object> formDataWhenDone = null;
				if (mFormWhenDone != null) {
					formDataWhenDone = getFormDataForIdentifier(mFormWhenDone);
				}
				// Form data forms the base, and result entries are laid over it with the same
				// override rule as the action path.
				HashMap<String,Object> paramsWhenDone = formDataWhenDone != null ?
						new HashMap<String,Object>(formDataWhenDone) : new HashMap<String,Object>();
				if (result != null) {
					paramsWhenDone.putAll(result);
				}
				performScript(mScriptWhenDone, paramsWhenDone);
			}
			
			mScriptWhenDone = null;
			mFormWhenDone = null;
		}
	}
	
	protected void performActionWhenInvalidForReason(String invalidReason, String localMessage) {
		// The property is looked up by reason. For example, reason "expired" reads
		// action-when-expired; if that is absent, it falls back to action-when-invalid and from
		// then on uses the "invalid" params. Reason "invalid" skips the fallback because that
		// property was already read.
		String key = String.format("action-when-%s", invalidReason);
		String invalidAction = valueForProperty(key, null);
		if (invalidAction == null && !invalidReason.equals("invalid")) {
			String altInvalidAction = "action-when-invalid";
			// The fallback defaults to "alert" only when there is a message to show; with no
			// message and no property, nothing fires.
			invalidAction = valueForProperty(altInvalidAction, localMessage != null ? "alert" : null);
			if (invalidAction != null) {
				invalidReason = "invalid";
			}
		}
		if (invalidAction != null) {
			key = String.format("params-when-%s", invalidReason);
			HashMap<String,Object> invalidParams = paramsForProperty(key);
			PapyrusDataActionParams params = new PapyrusDataActionParams(invalidParams);
			if (localMessage != null) {
				// The local message is added to the params under "message", alongside whatever
				// params-when-<reason> supplied.
				params.setValueForProperty("message", localMessage);
			}
			// Sent straight to the delegate, so unlike didFireAction an "owner" target is not
			// rewritten to "controller".
			getDelegate().objectViewDidFireAction(this, invalidAction, params);
		}
	}
	
	protected void performScriptWhenInvalidForReason(String invalidReason, String localMessage) {
		// Uses the same reason-then-"invalid" fallback as the action path, but with no default
		// script.
		String key = String.format("script-when-%s", invalidReason);
		String invalidScript = valueForProperty(key, null);
		if (invalidScript == null && !invalidReason.equals("invalid")) {
			invalidScript = valueForProperty("script-when-invalid", null);
			if (invalidScript != null) {
				invalidReason = "invalid";
			}
		}
		if (invalidScript != null) {
			// When form-when-<reason> is set, the delegate receives the form identifier instead of
			// a params map, and the local message is not passed.
			String form = valueForProperty(String.format("form-when-%s", invalidReason), null);
			if (form == null) {
				HashMap<String,Object> paramsForScript = new HashMap<String,Object>();
				if (localMessage != null) {
					paramsForScript.put("message", localMessage);
				}
				getDelegate().objectViewDidRequestToPerformScript(this, invalidScript, paramsForScript);
			}
			else {
				getDelegate().objectViewDidRequestToPerformScript(this, invalidScript, form);
			}
		}
	}
	
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		// The group, owner and identifier lookups here return empty lists or null.
		return new ArrayList<PapyrusObjectView>();
	}
	
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		return new ArrayList<PapyrusObjectView>();
	}
	
	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		return null;
	}

	public PapyrusObjectView getObjectViewForScreenshot() {
		// The view offers itself for a screenshot only when usesForScreenshot allows it; otherwise
		// null.
		if (usesForScreenshot()) {
			return this;
		}
		return null;
	}

	public StoreBaseView getStoreViewForIdentifier(String identifier) {
		return null;
	}
	
	public StoreCatalog getCatalogForIdentifier(String identifier) {
		StoreBaseView storeView = (StoreBaseView) getOwner();
		StoreCatalog catalog = storeView.getCatalog();
		String appID = catalog != null ? catalog.getAppID() : null;
		// The identifier is qualified by the default catalog's app ID. For example, app ID "app"
		// and identifier "music" give "app.music". With no catalog or no app ID, the identifier is
		// used unchanged.
		String catalogIdentifier = appID != null ? String.format("%s.%s", appID, identifier) : identifier;
		return storeView.getMainStore().getCatalogForIdentifier(catalogIdentifier);
	}

	public StoreCatalog getDefaultCatalog() {
		return ((StoreBaseView) getOwner()).getCatalog();
	}

	public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
		return ((StoreBaseView) getOwner()).getPurchasedProductContainsItem(item);
	}
	
	public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean checksProductPurchased) {
		return ((StoreBaseView) getOwner()).containsItemsForProductInPurchasedProducts(product, checksProductPurchased);
	}
	
	public boolean containsItemInPurchasedProducts(StoreItem item, boolean checksProductPurchased) {
		return ((StoreBaseView) getOwner()).containsItemInPurchasedProducts(item, checksProductPurchased);
	}
	
	public boolean isProductPurchased(StoreProduct product) {
		return ((StoreBaseView) getOwner()).isProductPurchased(product);
	}
	
	/**
	 * Both flags default to false.
	 */
	public boolean needsInquiringPoints() {
		return false;
	}
	
	public boolean needsBackgroundLoading() {
		return false;
	}
	
	///////////////////////////////////////////////////////////////
	//
	// Toolbar
	//
	
	public boolean isToolbarVisible() {
		return false;
	}
	
	public void showToolbarAnimated(boolean animated) {
	}
	
	public void hideToolbarAnimated(boolean animated) {
	}
	
	public void setEditing(boolean editing) {
	}
	
	///////////////////////////////////////////////////////////////
	//
	// PapyrusObjectView
	//
	
	@Override
	public boolean isActionable() {
		return true;
	}
	
	///////////////////////////////////////////////////////////////
	//
	// PapyrusObjectView
	//
	
	@Override
	public void performAction(String action, PapyrusActionParams params) {
		// "reload" is handled here: subviews are dismissed, data reloaded, and the owner asked to
		// refresh its catalog view. Every other action goes to the superclass.
		if (action.equals("reload")) {
			disappearSubviews();
			reloadData();
			updateCatalogView();
		}
		else {
			super.performAction(action, params);
		}
	}
	
	public void didFireAction(String action, PapyrusActionParams params) {
		// An "owner" target is rewritten to "controller" in the caller's params object itself
		// before the delegate sees it.
		String target = params.valueForProperty("target");
		if (target != null && target.equals("owner")) {
			params.setValueForProperty("target", "controller");
		}
		getDelegate().objectViewDidFireAction(this, action, params);
	}
	
	public void performScriptForDisplayUnit(String script, DisplayUnit displayUnit,
			HashMap<String,Object> formData) {
		((StoreBaseView) getOwner()).performScriptForDisplayUnit(script, displayUnit, formData, true);
	}
	
	/**
	 * Scripts run through the owner, which receives the extra true flag on every call from this
	 * class.
	 */
	public void performScript(String script, HashMap<String,Object> formData) {
		((StoreBaseView) getOwner()).performScript(script, formData, true);
	}
	
	protected boolean isOwnerTargetedForParams(PapyrusActionParams params) {
		String target = params.valueForProperty("target");
		// Only an exact, case-sensitive "owner" counts.
		return target != null && target.equals("owner");
	}

	protected String getDefaultDirPath() {
		return null;
	}
	
	protected Uri getURLForDisplayUnit(DisplayUnit displayUnit) {
		// Resolution order for a non-empty filename: a relative path found in assets, then an
		// absolute path found on disk, then a named resource. An empty or missing filename, or a
		// failed lookup, falls back to the "url" entry of the data dictionary.
		String filename = NSDictionary.getStringForKey(displayUnit.getDataDict(), "filename", "");
		if (filename.length() > 0) {
			String path = NSString.getStringByAppendingPathComponent(mBasePath, filename);
			if (!NSString.hasPrefix(path, "/") && BKAssetManager.fileExistsAtPath(path)) {
				return BKAssetManager.getFileURLAtPath(path);
			}
			if (NSString.hasPrefix(path, "/") && BKFileManager.fileExistsAtPath(path)) {
				return NSURL.getFileURLWithPath(path);
			}
			Uri url = getResourceURLWithName(filename);
			if (url != null) {
				return url;
			}
		}
		return NSDictionary.getURLForKey(displayUnit.getDataDict(), "url");
	}
	
	protected long getTimeIntervalForDisplayUnit(DisplayUnit displayUnit, String key) {
		// A missing or empty value yields 0; otherwise NSString.timeInterval interprets the
		// string.
		String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), key);
		if (value != null && value.length() > 0) {
			return NSString.timeInterval(value);
		}
		return 0;
	}
	
	protected String getBasePathForObjectView(PapyrusObjectView objectView) {
		// root-path defaults to "catalog". A non-empty dir-path wins; otherwise getDefaultDirPath
		// is used, which is null in this class and so selects the bare root.
		String rootPath = objectView.valueForProperty("root-path", "catalog");
		String dirPath = objectView.valueForProperty("dir-path");
		if (dirPath != null && dirPath.length() > 0) {
			return getPathForRootPath(rootPath, dirPath);
		}
		String defaultDirPath = getDefaultDirPath();
		return getPathForRootPath(rootPath, defaultDirPath);
	}
	
	protected String getPathForRootPath(String rootPath, String dirPath) {
		String path;
		if (rootPath.startsWith("catalog")) {
			// Group 2 is the catalog name after a dot, and group 4 is the qualifier after "@". For
			// example, "catalog.extra@data" selects catalog "extra" and its data path. Plain
			// "catalog" keeps the default catalog and a resource path.
			Matcher matcher =
					NSString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))?");
			StoreCatalog catalog = getDefaultCatalog();
			if (matcher != null && matcher.group(2) != null) {
				String catalogName = matcher.group(2);
				if (catalogName.length() > 0) {
					// The name is looked up as given, without the app-ID prefix that
					// getCatalogForIdentifier adds.
					catalog = getMainStore().getCatalogForIdentifier(catalogName);
				}
			}
			if (matcher != null && matcher.group(4) != null && matcher.group(4).equals("data")) {
				if (dirPath != null && dirPath.length() > 0) {
					path = catalog.getDataPathWithName(dirPath);
				}
				else {
					path = catalog.getDataPath();
				}
			}
			else {
				if (dirPath != null && dirPath.length() > 0) {
					path = catalog.getResourcePathWithName(dirPath);
				}
				else if (catalog.isEmbedded()) {
					path = catalog.getAssetPath();
				}
				else {
					path = catalog.getResourcePath();
				}
			}
		}
		else if (rootPath.equals("books")) {
			// The books, library, document and cache roots map to fixed BaseKit directories, with
			// dir-path appended when it is non-empty.
			path = dirPath != null && dirPath.length() > 0 ?
					NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), dirPath) :
					BaseKit.getPathForBooksDirectory();
		}
		else if (rootPath.equals("library")) {
			path = dirPath != null && dirPath.length() > 0 ?
					NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), dirPath) :
					BaseKit.getPathForLibraryDirectory();
		}
		else if (rootPath.equals("document")) {
			path = dirPath != null && dirPath.length() > 0 ?
					NSString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), dirPath) :
					BaseKit.getPathForDocumentDirectory();
		}
		else if (rootPath.equals("cache")) {
			path = dirPath != null && dirPath.length() > 0 ?
					NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), dirPath) :
					BaseKit.getPathForCacheDirectory();
		}
		else {
			// Any other root-path is taken literally as a directory path.
			path = dirPath != null && dirPath.length() > 0 ? 
					NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), dirPath) :
					NSString.safeString(rootPath);
		}
		return path;
	}

	protected String getFilenameForURL(Uri url) {
		String extension = NSURL.getPathExtension(url);
		// The filename is the MD5 of the full URL string plus the URL's own extension, so the same
		// URL always maps to the same file. For example, ".../a.png" becomes "<md5>.png".
		String filename = NSString.md5String(NSURL.getAbsoluteString(url));
		return NSString.getStringByAppendingPathExtension(filename, extension);
	}

	@Override
	protected String getStringFromTime(long time, String dateFormat) {
		// "auto" formats the value as a duration. Any other format treats time as milliseconds
		// since the epoch and formats it as a date.
		if (dateFormat.equals("auto")) {
			return getStringFromTime(time);
		}
		else {
			NSDateFormatter dateFormatter = new NSDateFormatter();
			Date date = new Date(time);
			dateFormatter.setDateFormat(dateFormat);
			return dateFormatter.getStringFromDate(date);
		}
	}
	
	protected String getStringFromTime(long time) {
		// Milliseconds become h:mm:ss, or m:ss under an hour. For example, 3723000 gives 3723 s,
		// which is 1 h, 2 min and 3 s, or "1:02:03". 125000 gives "2:05".
		int seconds = (int) (time / 1000);
		int hours = seconds / 3600;
		int minutes = (int) (time / 1000 / 60) % 60;
		int remainingSeconds = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, remainingSeconds);
		}
		else {
			return String.format("%d:%02d", minutes, remainingSeconds);
		}
	}
	
	public String getNavibarTitle() {
		return null;
	}
	
	public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
		return null;
	}

	public HashMap<String, String> getEnvironment() {
		return null;
	}

	public HashMap<String, String> getTemplateVariables() {
		return null;
	}
	
	public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
		return null;
	}

	public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
		return null;
	}
	
	///////////////////////////////////////////////////////////////
	//
	// Bridge Methods
	//
	
	@Override
	public Object scriptViewForKey(BKScriptContext scriptContext, String name, String identifier) {
		// Scripts asking for "owner" get a bridge to the owning StoreBaseView; other keys go to
		// the superclass.
		if (name.equals("owner")) {
			StoreBaseView ownerView = (StoreBaseView) getOwner();
			return new StoreBaseView.Bridge(scriptContext, ownerView);
		}
		return super.scriptViewForKey(scriptContext, name, identifier);
	}
	
	@Override
	public void scriptCallForName(final BKScriptContext scriptContext, final String name, final ArrayList<Object> arguments, final Object callback) {
		// The call is queued on this view's own script context, which looks up a global function
		// by name. If none exists, nothing runs and the callback is never invoked. When a callback
		// is given, a trailing JS function is appended; once the callee calls it, the result is
		// passed to the callback through an operation queued on the caller's context.
		prepareScriptContextWithHandler(new RunBlock() {
			@Override
			public void run(Object value) {
				final BKScriptContext calleeContext = (BKScriptContext) value;
				calleeContext.addOperation(new Runnable() {
					@Override
					public void run() {
						Object function = calleeContext.getObjectForKeyedSubscript(name);
						if (function != null) {
							// Arguments are copied so that appending the callback function leaves
							// the caller's list unchanged.
							ArrayList<Object> args = new ArrayList<Object>(arguments);
							if (callback != null) {
								final BKScriptContext callerContext = scriptContext;
								args.add(new JSFunction(calleeContext, "function") {
									
									public void function(final Object result) {
										Runnable operation = new Runnable() {
											@Override
											public void run() {
												callerContext.callWithArguments(callback, NSArray.getArrayWithObjects(new Object[] { result }));
											}
										};
										callerContext.addOperation(operation);
									}
									
								});
							}
							calleeContext.callWithArguments(function, args);
							// The function handle is released after the single call made with it.
							calleeContext.releaseValue(function);
						}
					}
				});
			}
		});
	}
	
}
