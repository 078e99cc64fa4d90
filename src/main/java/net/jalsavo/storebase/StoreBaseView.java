package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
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
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExport {

	//==============================================================
	//  Static Methods
	//--------------------------------------------------------------

	public static StoreBaseView getStoreViewForDescendant(View descendantView) {
		// Starts from the parent, so a StoreBaseView passed in is never returned itself; the
		// nearest enclosing StoreBaseView wins, and null means there is none.
		ViewParent parentView = descendantView.getParent();
		while (parentView != null) {
			if (parentView instanceof StoreBaseView) {
				return (StoreBaseView)parentView;
			}
			parentView = parentView.getParent();
		}
		return null;
	}


	//==============================================================
	//  Instance Variables
	//--------------------------------------------------------------

	protected Delegate mDelegate;
	private StoreCatalog mCatalog;
	private DisplayUnit mDisplayUnit;

	private boolean mAppeared;
	private boolean mDisappeared;
	private boolean mSuspended;
	protected boolean mCancelExtending;
	protected boolean mExtendingDisplayUnit;
	protected boolean mLoadingScript;
	protected Size mLoadingSize;

	private String mLayout;
	protected boolean mKeepsPositionWhenLoading;

	protected StoreBaseView mTopmostView;
	private ArrayList<StoreObjectView> mStoreViews;
	protected ArrayList<RunBlock> mDeferredScripts;
	protected ArrayList<PapyrusObject> mObjectCache;

	protected ArrayList<PapyrusButton> mActionButtons;
	protected PapyrusActionPrompt mActionPrompt;

	private boolean mExpiryLabelsHidden;

	protected RunBlock mPostExtendHandler;

	protected PapyrusFontLoader mFontLoader;
	protected PapyrusResourceLoader mResourceLoader;
	protected BKScriptContext mScriptContext;

	protected HashMap<String, HashMap<String, Object>> mDeferredBindingData;

	protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
	protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;

	protected ArrayList<PapyrusLabel> mDateLabels;
	protected HashMap<PapyrusLabel, Date> mDatesDict;
	protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;

	protected StoreFile mDownloadingFile;
	protected StoreItem mDownloadingItem;

	protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
	protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
	protected Timer mDownloadingTimer;
	protected boolean mSuppressActionWhenLoading;
	protected boolean mNeedsInquiringPoints;

	protected UIView mDefaultCoverView;


	//==============================================================
	//  Initializer
	//--------------------------------------------------------------

	public StoreBaseView(Context context) {
		super(context);
	}

	public StoreBaseView(Context context, Rect frame) {
		super(context, frame);
	}

	public StoreBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StoreBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void initAttributes() {
		super.initAttributes();

		// The per-identifier lookup tables are built here rather than in each constructor, so
		// every constructor path gets the same empty state.
		mProductsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
		mItemsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
		mFilesDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
		mMembershipsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
		mPointsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
		mCatalogsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
		mURLsDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
		mTimesDict = new HashMap<String, HashMap<String, ArrayList<Object>>>();
		mInfosDict = new HashMap<String, ArrayList<PapyrusLabel>>();

		mDateLabels = new ArrayList<PapyrusLabel>();
		mDatesDict = new HashMap<PapyrusLabel, Date>();
		mTimersDict = new HashMap<PapyrusLabel, HashMap<String, Object>>();

		mStoreViews = new ArrayList<StoreObjectView>();

		mActionButtons = new ArrayList<PapyrusButton>();

		mDeferredBindingData = new HashMap<String, HashMap<String, Object>>();

		// Starts at zero, so until sizeToFit or setDisplayUnit records a real size, the loading
		// size is zero.
		mLoadingSize = new Size(0, 0);
	}

	public void layoutSubviews() {
		super.layoutSubviews();

		// Once the view has disappeared, layout changes never trigger a reload. During an
		// orientation rotation the reload is also skipped.
		if (! mDisappeared) {
			if (! this.isRotatingOrientation() && this.needsReloadingWhenResize()) {
				this.reloadData();
			}
		}
	}

	public void sizeToFit() {
		// Records the fitted size before the frame changes, so the resize caused by fitting is
		// measured against the new size.
		mLoadingSize = this.getSizeThatFits();

		super.sizeToFit();
	}


	//==============================================================
	//  Accessors
	//--------------------------------------------------------------

	public StoreCatalog getCatalog() {
		return mCatalog;
	}

	public DisplayUnit getDisplayUnit() {
		return mDisplayUnit;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public Delegate getDelegate() {
		return mDelegate;
	}

	public void setDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog) {
		mCatalog = catalog;
		mDisplayUnit = displayUnit;

		// Subviews and the script context are cleared before anything else, so content from the
		// previous display unit is never kept.
		this.resetSubviews();
		this.resetScriptContext();

		// An existing topmost view is kept. didDisappear nulls it, so it is looked up again after
		// every disappear.
		if (mTopmostView == null) {
			mTopmostView = this.getTopmostContentView();
		}

		// The current bounds become the baseline for isLoadingSizeChanged.
		mLoadingSize = this.getBounds().size();

		// A new display unit starts a fresh lifecycle. This also cancels the delayed script reset
		// queued by didDisappear.
		mAppeared = mDisappeared = mSuspended = false;
	}

	public boolean needsReloadingWhenResize() {
		// When the owner will reload on resize, this view returns false so that only the outer
		// view reloads.
		if (this.getOwner() != null && this.getOwner().needsReloadingWhenResize()) {
			return false;
		}
		return (this.isLoadingSizeChanged() && this.reloadsWhenResize());
	}

	public boolean isAppeared() {
		return mAppeared;
	}

	public boolean isDisappeared() {
		return mDisappeared;
	}

	public boolean isSuspended() {
		return mSuspended;
	}

	public boolean isExtending() {
		return mExtendingDisplayUnit;
	}

	public MainStore getMainStore() {
		// The service getters below all forward to the delegate, so setDelegate must be called
		// before any of them is used.
		return mDelegate.getMainStoreForStoreView(this);
	}

	public MainCloud getMainCloud() {
		return mDelegate.getMainCloudForStoreView(this);
	}

	public MainTracker getMainTracker() {
		return mDelegate.getMainTrackerForStoreView(this);
	}

	public MainAnalytics getMainAnalytics() {
		return mDelegate.getMainAnalyticsForStoreView(this);
	}

	public ArticleStore getArticleStore() {
		return mDelegate.getArticleStoreForStoreView(this);
	}

	public PackageStorage getPackageStorage() {
		return mDelegate.getPackageStorageForStoreView(this);
	}

	public MyBooksStorage getBooksStorage() {
		return mDelegate.getBooksStorageForStoreView(this);
	}
	
	public StoreFileStorage getFileStorage() {
		return mDelegate.getFileStorageForStoreView(this);
	}

	public BookcaseStorage getBookcaseStorage() {
		return mDelegate.getBookcaseStorageForStoreView(this);
	}

	public WorkManager getWorkManager() {
		return mDelegate.getWorkManagerForStoreView(this);
	}

	public RightsManager getRightsManager() {
		return mDelegate.getRightsManagerForStoreView(this);
	}

	public RecentBookList getRecentBooks() {
		return mDelegate.getRecentBooksForStoreView(this);
	}

	public ReadingNoteList getReadingNotes() {
		return mDelegate.getReadingNotesForStoreView(this);
	}

	public ReadingHistory getReadingHistory() {
		return mDelegate.getReadingHistoryForStoreView(this);
	}

	public ReadingSeries getReadingSeries() {
		return mDelegate.getReadingSeriesForStoreView(this);
	}

	public PlaylistStorage getPlaylistStorage() {
		return mDelegate.getPlaylistStorageForStoreView(this);
	}

	public WishList getWishList() {
		return mDelegate.getWishListForStoreView(this);
	}

	public AppSettings getAppSettings() {
		return mDelegate.getAppSettingsForStoreView(this);
	}

	public UserSettings getUserSettings() {
		return mDelegate.getUserSettingsForStoreView(this);
	}

	public SharedPreferences getUserDefaults() {
		return mDelegate.getUserDefaultsForStoreView(this);
	}

	public BKScriptRuntime getScriptRuntime() {
		return mDelegate.getScriptRuntimeForStoreView(this);
	}

	public BKWebProcessPool getWebProcessPool() {
		return mDelegate.getWebProcessPoolForStoreView(this);
	}

	public String getAppID() {
		return mDelegate.getAppIDForStoreView(this);
	}


	//==============================================================
	//  Event Handling
	//--------------------------------------------------------------
	
	public void didAppear() {
		mAppeared = true;
	}

	public void didDisappear() {
		// The script context is reset only if the view is still disappeared when the delay ends. A
		// reappearance through setDisplayUnit in the meantime clears the flag and skips the reset.
		BaseKit.performBlockAfterDelay(10, new Runnable() {
			public void run() {
				if (mDisappeared) {
					resetScriptContext();
				}
			}
		});

		if (mDownloadingTimer != null) {
			this.stopDownloadingTimer();
		}

		// Cleared so the next setDisplayUnit looks up the topmost content view again.
		mTopmostView = null;

		mDisappeared = true;
	}

	public void didSuspend() {
		mSuspended = true;
	}

	public void didResume() {
		// Binding changes deferred while suspended are replayed once each per book identifier,
		// then dropped. mSuspended stays true until the replay is done.
		for (String bookID : mDeferredBindingData.keySet()) {
			HashMap<String, Object> bindingData = mDeferredBindingData.get(bookID);
			this.didChangeBindingDataForIdentifier(bookID, bindingData);
		}
		mDeferredBindingData.clear();

		mSuspended = false;
	}

	public void discardCaches() {
		for (StoreObjectView objectView : mStoreViews) {
			objectView.discardCaches();
		}
	}

	public void cacheObjects() {
		// A new list is built on every call. Any earlier cache list is replaced without being
		// purged.
		mObjectCache = new ArrayList<PapyrusObject>();
		// The base class supplies no reusable objects, so only subclasses that override
		// getReusableObjects cache anything.
		for (PapyrusObject object : this.getReusableObjects()) {
			mObjectCache.add(object);
		}

		for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
			PapyrusObjectView view = (PapyrusObjectView)object.getView();
			// Only views that opt in through suspendsWhenReuse are suspended while they wait for
			// reuse.
			if (view != null && view.suspendsWhenReuse()) {
				view.suspend();
			}
		}
	}

	public void purgeCachedObjects() {
		for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
			PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			if (objectView != null) {
				// Each view is deactivated, detached and released, and then unlinked from its
				// object so the object no longer refers to a released view.
				objectView.deactivate();
				objectView.removeFromSuperview();
				objectView.release();
			}
			object.setView(null);
		}
		mObjectCache = null;
	}

	public ArrayList<PapyrusObject> getReusableObjects() {
		return new ArrayList<PapyrusObject>();
	}

	public void reloadData() {
		// Reusable objects are cached before the reset so they survive resetSubviews.
		// didDisappear, setDisplayUnit and didAppear then run one full lifecycle on the same
		// display unit and catalog. Because setDisplayUnit clears mDisappeared, the delayed script
		// reset queued by didDisappear does not run.
		this.cacheObjects();
		this.didDisappear();
		this.setDisplayUnit(mDisplayUnit, mCatalog);
		this.didAppear();
	}

}
