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
import android.net.Uri;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import java.lang.reflect.Method;
import java.util.Calendar;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.NSLocale;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.store.PurchaseInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKScriptDownloader;
import net.jalsavo.papyrus.basekit.JSFunction;
import net.jalsavo.papyrus.basekit.JSObjectUtils;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.cloud.CloudItem;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusCatalogResourceLoader;
import net.jalsavo.papyrus.PapyrusModuleResourceLoader;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusTemplateResourceLoader;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSTimeZone;
import net.jalsavo.papyrus.sbml.Sbml;
import net.jalsavo.papyrus.store.StoreResourceLoader;
import android.view.KeyEvent;
import java.text.DecimalFormat;
import net.jalsavo.papyrus.basekit.BKGeometry.BKDirection;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.NSCalendar;
import net.jalsavo.papyrus.basekit.NSDateComponents;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusTabBarView;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIScrollView;

/**
 * Store page view that binds buttons, labels and child object views to products, items, files,
 * memberships, points, catalogs, media URLs and time sources, and refreshes them from the main
 * store.
 */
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

    /** デリゲート */
	protected Delegate mDelegate;
    /** カタログ */
	private StoreCatalog mCatalog;
	private DisplayUnit mDisplayUnit;

	private boolean mAppeared;
    /**
     * Set when the view disappears. Delayed post actions read it to decide whether to fire.
     */
	private boolean mDisappeared;
	private boolean mSuspended;
	protected boolean mCancelExtending;
	protected boolean mExtendingDisplayUnit;
    /**
     * True between the start of a script context load and its completion. Clearing it makes a
     * pending load drop its context.
     */
	protected boolean mLoadingScript;
	protected Size mLoadingSize;

    /**
     * This layout name is passed to every pane, cell, header, footer and toolbar view created
     * here.
     */
	private String mLayout;
	protected boolean mKeepsPositionWhenLoading;

    /**
     * Views brought to the topmost level are reparented into this view.
     * sbmlViewDidRequestToBringObjectViewToTopmost requires it to be set.
     */
	protected StoreBaseView mTopmostView;
    /** PapyrusObjectView のリスト（StoreObjectView のみ対象）*/
	private ArrayList<StoreObjectView> mStoreViews;
    /**
     * Handlers that arrive while the context is loading. They run in arrival order once it is
     * ready.
     */
	protected ArrayList<RunBlock> mDeferredScripts;
	protected ArrayList<PapyrusObject> mObjectCache;

    /** アクション管理下に置く PapyrusButton のリスト */
	protected ArrayList<PapyrusButton> mActionButtons;
	protected PapyrusActionPrompt mActionPrompt;

    /**
     * When set, product and membership expiry labels stay hidden whatever their dates say.
     */
	private boolean mExpiryLabelsHidden;

	protected RunBlock mPostExtendHandler;

	protected PapyrusFontLoader mFontLoader;
	protected PapyrusResourceLoader mResourceLoader;
	protected BKScriptContext mScriptContext;

    /**
     * Binding data held back while suspended, keyed by identifier and cleared by resetSubviews.
     */
	protected HashMap<String, HashMap<String, Object>> mDeferredBindingData;

    /**
     * Outer key is the object identifier, inner key is a role name such as "purchaseButton", and
     * the list holds every view bound to that role.
     */
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
    /**
     * Maps an info type to the labels that display it; these do not depend on any store object.
     */
	protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;

	protected ArrayList<PapyrusLabel> mDateLabels;
    /**
     * Per-label dates kept beside mDateLabels; resetSubviews clears both together.
     */
	protected HashMap<PapyrusLabel, Date> mDatesDict;
	protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;

    // for Files
	protected StoreFile mDownloadingFile;
    // for Items
	protected StoreItem mDownloadingItem;

	protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
	protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
	protected Timer mDownloadingTimer;
	protected boolean mSuppressActionWhenLoading;
    /** ポイントの問い合わせが必要かどうかのフラグ */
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
		// Binding changes deferred while suspended are replayed once each per identifier,
		// then dropped. mSuspended stays true until the replay is done.
		for (String identifier : mDeferredBindingData.keySet()) {
			HashMap<String, Object> bindingData = mDeferredBindingData.get(identifier);
			this.didChangeBindingDataForIdentifier(identifier, bindingData);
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

    /**
     * Refreshes every registered button, label and view from the current main store state, grouped
     * by identifier and then by role key. A role key with no registered views yields an empty
     * list, so its loop does nothing.
     */
    public void updateStatus()
    {
        // Downloading views are reset before the per-identifier passes and refreshed only after
        // action buttons, so every per-object update runs between the two calls.
        resetDownloadingViews();

        for (String identifier : mProductsDict.keySet()) {
            HashMap<String, ArrayList<Object>> productDict = NSDictionary.getDictionaryForKey(mProductsDict, identifier);
            StoreProduct product = getMainStore().getProductForIdentifier(identifier);

            ArrayList<PapyrusObjectView> expiredViews = NSDictionary.getSafeArrayForKey(productDict, "expiredView");
            for (PapyrusObjectView expiredView : expiredViews) {
                updateExpiredViewForProduct(expiredView, product);
            }

            ArrayList<PapyrusButton> purchaseButtons = NSDictionary.getSafeArrayForKey(productDict, "purchaseButton");
            for (PapyrusButton purchaseButton : purchaseButtons) {
                updatePurchaseButtonForProduct(purchaseButton, product);
            }

            ArrayList<PapyrusButton> previewButtons = NSDictionary.getSafeArrayForKey(productDict, "previewButton");
            for (PapyrusButton previewButton : previewButtons) {
                updatePreviewButtonForProduct(previewButton, product);
            }

            ArrayList<PapyrusLabel> priceLabels = NSDictionary.getSafeArrayForKey(productDict, "priceLabel");
            for (PapyrusLabel priceLabel : priceLabels) {
                updatePriceLabelForProduct(priceLabel, product);
            }

            ArrayList<PapyrusLabel> purchaseDateLabels = NSDictionary.getSafeArrayForKey(productDict, "purchaseDateLabel");
            for (PapyrusLabel purchaseDateLabel : purchaseDateLabels) {
                updatePurchaseDateLabelForProduct(purchaseDateLabel, product);
            }

            ArrayList<PapyrusLabel> expiredDateLabels = NSDictionary.getSafeArrayForKey(productDict, "expiredDateLabel");
            for (PapyrusLabel expiredDateLabel : expiredDateLabels) {
                updateExpiredDateLabelForProduct(expiredDateLabel, product);
            }

            ArrayList<PapyrusLabel> expiryLabels = NSDictionary.getSafeArrayForKey(productDict, "expiryLabel");
            for (PapyrusLabel expiryLabel : expiryLabels) {
                updateExpiryLabelForProduct(expiryLabel, product);
            }

            ArrayList<PapyrusLabel> pointsLabels = NSDictionary.getSafeArrayForKey(productDict, "pointsLabel");
            for (PapyrusLabel pointsLabel : pointsLabels) {
                // The check runs per label, so while the store is inquiring points no product
                // points label is touched in this pass and each keeps its current text.
                if (!getMainStore().isInquiringPoints()) {
                    updatePointsLabelForProduct(pointsLabel, product);
                }
            }
        }

        for (String identifier : mItemsDict.keySet()) {
            HashMap<String, ArrayList<Object>> itemDict = NSDictionary.getDictionaryForKey(mItemsDict, identifier);
            StoreItem item = getMainStore().getItemForIdentifier(identifier);

            // Item views registered under "readingDoneView" are refreshed as reading-done views.
            ArrayList<PapyrusObjectView> readingDoneViews = NSDictionary.getSafeArrayForKey(itemDict, "readingDoneView");
            for (PapyrusObjectView readingDoneView : readingDoneViews) {
                updateReadingDoneViewForItem(readingDoneView, item);
            }

            ArrayList<PapyrusButton> openButtons = NSDictionary.getSafeArrayForKey(itemDict, "openButton");
            for (PapyrusButton openButton : openButtons) {
                updateOpenButtonForItem(openButton, item);
            }

            ArrayList<PapyrusButton> updateButtons = NSDictionary.getSafeArrayForKey(itemDict, "updateButton");
            for (PapyrusButton updateButton : updateButtons) {
                updateUpdateButtonForItem(updateButton, item);
            }

            ArrayList<PapyrusButton> downloadButtons = NSDictionary.getSafeArrayForKey(itemDict, "downloadButton");
            for (PapyrusButton downloadButton : downloadButtons) {
                updateDownloadButtonForItem(downloadButton, item);
            }

            ArrayList<PapyrusButton> readingProgressButtons = NSDictionary.getSafeArrayForKey(itemDict, "readingProgressButton");
            for (PapyrusButton readingProgressButton : readingProgressButtons) {
                updateReadingProgressButtonForItem(readingProgressButton, item);
            }

            ArrayList<PapyrusButton> readingDoneButtons = NSDictionary.getSafeArrayForKey(itemDict, "readingDoneButton");
            for (PapyrusButton readingDoneButton : readingDoneButtons) {
                updateReadingDoneButtonForItem(readingDoneButton, item);
            }

            ArrayList<PapyrusButton> wishlistButtons = NSDictionary.getSafeArrayForKey(itemDict, "wishlistButton");
            for (PapyrusButton wishlistButton : wishlistButtons) {
                updateWishlistButtonForItem(wishlistButton, item);
            }

            ArrayList<PapyrusLabel> downloadLabels = NSDictionary.getSafeArrayForKey(itemDict, "downloadLabel");
            for (PapyrusLabel downloadLabel : downloadLabels) {
                updateDownloadLabelForItem(downloadLabel, item);
            }

            ArrayList<PapyrusLabel> readingProgressLabels = NSDictionary.getSafeArrayForKey(itemDict, "readingProgressLabel");
            for (PapyrusLabel readingProgressLabel : readingProgressLabels) {
                updateReadingProgressLabelForItem(readingProgressLabel, item);
            }
        }

        // File keys have the form "<first>:<second>"
        for (String identifier : mFilesDict.keySet()) {
            // Keys are expected to split into two parts; the part after the colon is passed as the
            // filename and the part before it as the second argument, so the order is reversed
            // from the key.
            HashMap<String, ArrayList<Object>> fileDict = NSDictionary.getSafeDictionaryForKey(mFilesDict, identifier);
            ArrayList<String> components = NSString.getComponentsSeparatedByString(identifier, ":");
            StoreFile file = getFileStorage().getFileForFilename(components.get(1), components.get(0), mCatalog);

            ArrayList<PapyrusButton> downloadButtons = NSDictionary.getSafeArrayForKey(fileDict, "downloadButton");
            for (PapyrusButton downloadButton : downloadButtons) {
                updateDownloadButtonForFile(downloadButton, file);
            }

            ArrayList<PapyrusLabel> downloadLabels = NSDictionary.getSafeArrayForKey(fileDict, "downloadLabel");
            for (PapyrusLabel downloadLabel : downloadLabels) {
                updateDownloadLabelForFile(downloadLabel, file);
            }
        }

        for (String identifier : mMembershipsDict.keySet()) {
            HashMap<String, ArrayList<Object>> membershipDict = NSDictionary.getSafeDictionaryForKey(mMembershipsDict, identifier);
            StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);

            ArrayList<PapyrusObjectView> expiredViews = NSDictionary.getSafeArrayForKey(membershipDict, "expiredView");
            for (PapyrusObjectView expiredView : expiredViews) {
                // Every membership role below is skipped while memberships are being inquired, so
                // those views keep their current state until a pass runs with the inquiry
                // finished.
                if (!getMainStore().isInquiringMemberships()) {
                    updateExpiredViewForMembership(expiredView, membership);
                }
            }

            ArrayList<PapyrusButton> subscribeButtons = NSDictionary.getSafeArrayForKey(membershipDict, "subscribeButton");
            for (PapyrusButton subscribeButton : subscribeButtons) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateSubscribeButtonForMembership(subscribeButton, membership);
                }
            }

            ArrayList<PapyrusLabel> subscribeDateLabels = NSDictionary.getSafeArrayForKey(membershipDict, "subscribeDateLabel");
            for (PapyrusLabel subscribeDateLabel : subscribeDateLabels) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateSubscribeDateLabelForMembership(subscribeDateLabel, membership);
                }
            }

            ArrayList<PapyrusLabel> expiredDateLabels = NSDictionary.getSafeArrayForKey(membershipDict, "expiredDateLabel");
            for (PapyrusLabel expiredDateLabel : expiredDateLabels) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateExpiredDateLabelForMembership(expiredDateLabel, membership);
                }
            }

            ArrayList<PapyrusLabel> membershipNumberLabels = NSDictionary.getSafeArrayForKey(membershipDict, "membershipNumberLabel");
            for (PapyrusLabel membershipNumberLabel : membershipNumberLabels) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateMembershipNumberLabelForMembership(membershipNumberLabel, membership);
                }
            }

            ArrayList<PapyrusLabel> expiryLabels = NSDictionary.getSafeArrayForKey(membershipDict, "expiryLabel");
            for (PapyrusLabel expiryLabel : expiryLabels) {
                if (!getMainStore().isInquiringMemberships()) {
                    updateExpiryLabelForMembership(expiryLabel, membership);
                }
            }
        }

        for (String identifier : mPointsDict.keySet()) {
            HashMap<String, ArrayList<Object>> pointsDict = NSDictionary.getDictionaryForKey(mPointsDict, identifier);
            StorePoints points = getMainStore().getPointsForIdentifier(identifier);

            ArrayList<PapyrusButton> pointsButtons = NSDictionary.getSafeArrayForKey(pointsDict, "pointsButton");
            for (PapyrusButton pointsButton : pointsButtons) {
                updatePointsButtonForPoints(pointsButton, points);
            }

            ArrayList<PapyrusLabel> pointsLabels = NSDictionary.getSafeArrayForKey(pointsDict, "pointsLabel");
            for (PapyrusLabel pointsLabel : pointsLabels) {
                updatePointsLabelForPoints(pointsLabel, points);
            }

            ArrayList<PapyrusLabel> refillLabels = NSDictionary.getSafeArrayForKey(pointsDict, "refillLabel");
            for (PapyrusLabel refillLabel : refillLabels) {
                updateRefillLabelForPoints(refillLabel, points);
            }
        }

        for (String identifier : mCatalogsDict.keySet()) {
            HashMap<String, ArrayList<Object>> catalogDict = NSDictionary.getDictionaryForKey(mCatalogsDict, identifier);
            StoreCatalog catalog = getMainStore().getCatalogForIdentifier(identifier);

            ArrayList<PapyrusObjectView> noticeMarks = NSDictionary.getSafeArrayForKey(catalogDict, "noticeMark");
            for (PapyrusObjectView noticeMark : noticeMarks) {
                updateNoticeMarkForCatalog(noticeMark, catalog);
            }
        }

        for (String type : mInfosDict.keySet()) {
            ArrayList<PapyrusLabel> infoLabels = NSDictionary.getSafeArrayForKey(mInfosDict, type);
            for (PapyrusLabel infoLabel : infoLabels) {
                updateInfoLabelForType(infoLabel, type);
            }
        }

        // Runs after all identifier-bound views so action buttons see the same store state as the
        // rest of this pass.
        updateActionButtons();
        updateDownloadingViews();
    }

    /**
     * Forwards to each child store view; this view's own registrations are not touched.
     */
    public void reloadMyBooksView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadMyBooksView();
        }
    }

    public void reloadReadingsView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadReadingsView();
        }
    }

    public void reloadPurchasesView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadPurchasesView();
        }
    }

    public void reloadPackagesView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadPackagesView();
        }
    }

    public void reloadWorksView()
    {
        for (StoreObjectView view : mStoreViews) {
            view.reloadWorksView();
        }
    }

    /**
     * Forwards the package to each child store view.
     */
    public void updatePackagesViewForPackage(PapyrusPackage pkg)
    {
        for (StoreObjectView view : mStoreViews) {
            view.updatePackagesViewForPackage(pkg);
        }
    }

    /**
     * Refreshes only expiry and refill labels, then forwards to child store views. Unlike
     * updateStatus, membership expiry labels are updated here even while memberships are being
     * inquired.
     */
    public void updateExpiryLabels()
    {
        for (String identifier : mProductsDict.keySet()) {
            HashMap<String, ArrayList<Object>> productDict = NSDictionary.getSafeDictionaryForKey(mProductsDict, identifier);
            StoreProduct product = getMainStore().getProductForIdentifier(identifier);
            ArrayList<PapyrusLabel> array = NSDictionary.getSafeArrayForKey(productDict, "expiryLabel");
            for (PapyrusLabel label : array) {
                updateExpiryLabelForProduct(label, product);
            }
        }

        for (String identifier : mMembershipsDict.keySet()) {
            HashMap<String, ArrayList<Object>> membershipDict = NSDictionary.getSafeDictionaryForKey(mMembershipsDict, identifier);
            StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
            ArrayList<PapyrusLabel> array = NSDictionary.getSafeArrayForKey(membershipDict, "expiryLabel");
            for (PapyrusLabel label : array) {
                updateExpiryLabelForMembership(label, membership);
            }
        }

        for (String identifier : mPointsDict.keySet()) {
            HashMap<String, ArrayList<Object>> pointsDict = NSDictionary.getDictionaryForKey(mPointsDict, identifier);
            StorePoints points = getMainStore().getPointsForIdentifier(identifier);
            ArrayList<PapyrusLabel> array = NSDictionary.getSafeArrayForKey(pointsDict, "refillLabel");
            for (PapyrusLabel label : array) {
                updateRefillLabelForPoints(label, points);
            }
        }

        for (StoreObjectView view : mStoreViews) {
            view.updateExpiryLabels();
        }
    }

    public void updateDateLabels()
    {
        // One timestamp is shared by every date label in this view, so all of them show the same
        // instant. Child views take their own timestamps.
        Date curDate = new Date();
        for (PapyrusLabel label : mDateLabels) {
            updateDateLabel(label, curDate);
        }

        for (StoreObjectView view : mStoreViews) {
            view.updateDateLabels();
        }
    }

    /**
     * Only "display-unit" is acted on; every other property is ignored. That key needs mCatalog to
     * be set.
     */
    public void setProperties(HashMap<String, Object> properties)
    {
        for (String name : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, name);
            if (name.equals("display-unit")) {
                mDisplayUnit = mCatalog.getDisplayUnitForIdentifier(value);
            }
        }
    }

    public void updateMediaViews()
    {
        for (String url : mURLsDict.keySet()) {
            HashMap<String, ArrayList<Object>> urlDict = NSDictionary.getDictionaryForKey(mURLsDict, url);
            // Each URL key is parsed once and the same Uri is passed to all of its buttons and
            // labels.
            Uri uri = Uri.parse(url);

            ArrayList<PapyrusButton> mediaButtons = NSDictionary.getSafeArrayForKey(urlDict, "mediaButton");
            for (PapyrusButton mediaButton : mediaButtons) {
                updateMediaButtonForURL(mediaButton, uri);
            }

            ArrayList<PapyrusLabel> mediaLabels = NSDictionary.getSafeArrayForKey(urlDict, "mediaLabel");
            for (PapyrusLabel mediaLabel : mediaLabels) {
                updateMediaLabelForURL(mediaLabel, uri);
            }
        }

        for (StoreObjectView view : mStoreViews) {
            view.updateMediaViews();
        }
    }

    public void updateTimeViews()
    {
        for (String timeSource : mTimesDict.keySet()) {
            HashMap<String, ArrayList<Object>> timeDict = NSDictionary.getDictionaryForKey(mTimesDict, timeSource);
            // Expire time and duration are computed once per time source and shared by its labels
            // and progress views.
            double expiredTime = getExpireTimeForTimeSource(timeSource);
            double totalDuration = getDurationForTimeSource(timeSource);

            ArrayList<PapyrusLabel> timeLabels = NSDictionary.getSafeArrayForKey(timeDict, "timeLabel");
            for (PapyrusLabel timeLabel : timeLabels) {
                updateTimeLabel(timeLabel, expiredTime);
            }

            ArrayList<PapyrusProgressView> timeProgressViews = NSDictionary.getSafeArrayForKey(timeDict, "timeProgressView");
            for (PapyrusProgressView timeProgressView : timeProgressViews) {
                updateTimeProgressView(timeProgressView, expiredTime, totalDuration);
            }
        }

        for (StoreObjectView view : mStoreViews) {
            view.updateTimeViews();
        }
    }

    /**
     * Drops every registration and any pending deferred binding data. The delegate, catalog,
     * display unit and suspended flag are left as they are.
     */
    public void resetSubviews() {
        mProductsDict.clear();
        mItemsDict.clear();
        mFilesDict.clear();
        mMembershipsDict.clear();
        mPointsDict.clear();
        mCatalogsDict.clear();
        mURLsDict.clear();
        mTimesDict.clear();
        mInfosDict.clear();
        mDateLabels.clear();
        mDatesDict.clear();
        mStoreViews.clear();
        mActionButtons.clear();
        mDeferredBindingData.clear();

        mDefaultCoverView = null;
        mNeedsInquiringPoints = false;
    }

    /**
     * Refreshes child store views only; updateStatus covers this view's own bindings.
     */
    public void updateSubviews()
    {
        for (StoreObjectView view : mStoreViews) {
            view.updateStatus();
        }
    }

    /**
     * Matching views are collected first and the delegate is called afterwards, so callbacks never
     * run while mStoreViews is being iterated. Without a delegate nothing is scheduled.
     */
    public void scheduleToReloadSubviews()
    {
        ArrayList<StoreObjectView> views = new ArrayList<>();
        for (StoreObjectView view : mStoreViews) {
            if (view.reloadsWhenAppear()) {
                views.add(view);
            }
        }

        if (mDelegate != null) {
            for (StoreObjectView view : views) {
                mDelegate.storeViewDidScheduleToReloadView(this, view);
            }
        }
    }

    /**
     * Selects the same views as scheduleToReloadSubviews, so each scheduled reload has a matching
     * cancel.
     */
    public void cancelReloadingSubviews() {
        ArrayList<StoreObjectView> views = new ArrayList<>();
        for (StoreObjectView view : mStoreViews) {
            if (view.reloadsWhenAppear()) {
                views.add(view);
            }
        }

        if (mDelegate != null) {
            for (StoreObjectView view : views) {
                mDelegate.storeViewDidCancelReloadingView(this, view);
            }
        }
    }

    /**
     * The display unit absorbs and caches the data even when suspended, so only delivery is
     * deferred. While suspended, a later call for the same identifier replaces the earlier pending
     * data rather than queuing both.
     */
    public void updateBindingDataForIdentifier(String identifier, HashMap<String, Object> bindingData)
    {
        if (mDisplayUnit != null) {
            mDisplayUnit.appendDataDict(bindingData);
            mCatalog.cacheDisplayUnit(mDisplayUnit);
        }

        if (mSuspended) {
            mDeferredBindingData.put(identifier, bindingData);
        } else {
            didChangeBindingDataForIdentifier(identifier, bindingData);
        }
    }

    /**
     * Without a delegate this reports false.
     */
    public boolean isLandscape()
    {
        return (mDelegate != null) && (mDelegate.storeViewIsLandscape(this));
    }

    public boolean isMinimized()
    {
        return (mDelegate != null) && (mDelegate.storeViewIsMinimized(this));
    }

    public boolean isFloating()
    {
        return (mDelegate != null) && (mDelegate.storeViewIsFloating(this));
    }

    public boolean isRotatingOrientation()
    {
        return (mDelegate != null) && (mDelegate.storeViewIsRotatingOrientation(this));
    }

    /**
     * Without a delegate this and the following lookups return null.
     */
    public String getContainingSubview()
    {
        return (mDelegate != null) ? mDelegate.getContainingSubViewForStoreView(this): null;
    }

    public StoreCatalogBaseView getContainingCatalogView()
    {
        return (mDelegate != null) ? mDelegate.getContainingCatalogViewForStoreView(this): null;
    }

    public StoreBaseView getTopmostContentView()
    {
        return (mDelegate != null) ? mDelegate.getTopmostContentViewForStoreView(this): null;
    }

    public StoreBaseView getTopmostStoreView()
    {
        return (mDelegate != null) ? mDelegate.getTopmostStoreViewForStoreView(this): null;
    }

/**
 * Hosts the store object views built for one display unit of a catalog. It answers their data
 * source and delegate calls and provides the template variables and environment they use.
 */


    public void setOwner(StoreObjectView objectView) {
        mResourceLoader = objectView.getResourceLoader();
        mFontLoader = objectView.getFontLoader();
    }

    public void setLayout(String layout) {
        mLayout = layout;
    }

    public String getLayout() {
        return mLayout;
    }

    public UIViewController getRootViewController() {
        if( mDelegate != null ) {
            return mDelegate.getRootViewControllerForStoreView(this);
        }
        return UIViewController.getRootViewController();
    }

    public ArrayList<PapyrusTabBarItem> getTabBarItems() {
        if( mDelegate != null ) {
            return mDelegate.getTabBarItemsForStoreView(this);
        }
        // Without a delegate there are no tab bar items, and callers get null.
        return null;
    }

    public PapyrusResourceLoader getResourceLoader() {
        PapyrusResourceLoader resourceLoader = mResourceLoader;
        if( resourceLoader == null ) {
            // The check against this stops the topmost view from recursing into itself. Fallback
            // order is the owner's loader from setOwner, then the topmost view's, then the
            // catalog's.
            if( mTopmostView != null && mTopmostView != this ) {
                resourceLoader = mTopmostView.getResourceLoader();
            } else {
                resourceLoader = mCatalog.getResourceLoader();
            }
        }
        return resourceLoader;
    }

    public PapyrusFontLoader getFontLoader() {
        PapyrusFontLoader fontLoader = mFontLoader;
        if( fontLoader == null ) {
            // Uses the same fallback chain and self-check as getResourceLoader.
            if( mTopmostView != null && mTopmostView != this ) {
                fontLoader = mTopmostView.getFontLoader();
            } else {
                fontLoader = mCatalog.getFontLoader();
            }
        }
        return fontLoader;
    }

	/**
	 * Later putAll calls overwrite earlier keys, so the order sets precedence: built-ins, then
	 * delegate, then display unit data, then user session, then date. For example, a data dict key
	 * "YEAR" is replaced by the current year.
	 */
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> variables = new HashMap<String, String>();
		PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
		variables.put("APPID", getAppID() !=null ? getAppID() : appInfo.getAppID());
		variables.put("HOST_APPID", appInfo.getAppID());
		variables.put("CATALOG_NAME", mCatalog.getName());
		if( mCatalog.getAppID() != null ) {
			variables.put("CATALOG_APPID", mCatalog.getAppID());
		}
		if( mCatalog.getVersion() != null ) {
			variables.put("CATALOG_VERSION", mCatalog.getVersion());
		}
		if( mDelegate != null ) {
			variables.putAll(mDelegate.getTemplateVariablesForStoreView(this));
		}
		if( mDisplayUnit != null ) {
			variables.putAll(getTemplateVariablesForDisplayUnit(mDisplayUnit));
		}
		if( getMainCloud().isLoggedIn() ) {
			variables.putAll(getTemplateVariablesForUserSession());
		}
		variables.putAll(getTemplateVariablesForCurrentDate());
		return variables;
	}

	public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String, String> variables = new HashMap<String, String>();
		// Push key-values in DataDict as variables with the key.
		if( displayUnit.getDataDict() != null ) {
			// Only String values become variables; numbers, lists and maps are skipped.
			for (String key : displayUnit.getDataDict().keySet()) {
				Object value = displayUnit.getDataDict().get(key);
				if( value instanceof String ) {
					variables.put(key, (String)value);
				}
			}
		}
		// This is put after the dict entries, so a dict key "DISPLAY_UNIT" is replaced.
		variables.put("DISPLAY_UNIT", displayUnit.getIdentifier());
		return variables;
	}

	public HashMap<String, String> getTemplateVariablesForUserSession() {
		HashMap<String, String> variables = new HashMap<String, String>();
		CloudSession session = getMainCloud().getSession();
		UserInfo userInfo = getMainCloud().getUserInfo();
		variables.put("USER.CHANNEL", session.getChannel());
		variables.put("USER.ID", session.getUserID());
		if( session.getExternalID() != null ) {
			variables.put("USER.EXTERNAL_ID", session.getExternalID());
		}
		if( userInfo != null && userInfo.getName() != null ) {
			variables.put("USER.NAME", userInfo.getName());
		}
		if( userInfo != null && userInfo.getEmail() != null ) {
			variables.put("USER.EMAIL", userInfo.getEmail());
		}
		return variables;
	}

	public HashMap<String, String> getTemplateVariablesForCurrentDate() {
		HashMap<String, String> variables = new HashMap<String, String>();
		Calendar calender = Calendar.getInstance();
		long timestamp = new Date().getTime();
		String[] weekdays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		variables.put("YEAR", NSString.getStringWithInteger(calender.get(Calendar.YEAR)));
		// Calendar.MONTH is zero-based, so January (0) is written as "1".
		variables.put("MONTH", NSString.getStringWithInteger(calender.get(Calendar.MONTH) + 1));
		variables.put("DAY", NSString.getStringWithInteger(calender.get(Calendar.DATE)));
		// Calendar.HOUR is the 12-hour field, 0 to 11, so 15:30 gives "3".
		variables.put("HOUR", NSString.getStringWithInteger(calender.get(Calendar.HOUR)));
		variables.put("MINUTE", NSString.getStringWithInteger(calender.get(Calendar.MINUTE)));
		variables.put("SECOND", NSString.getStringWithInteger(calender.get(Calendar.SECOND)));
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array, for
		// example 2 maps to "MON".
		variables.put("WEEKDAY", weekdays[calender.get(Calendar.DAY_OF_WEEK) - 1]);
		// This value is milliseconds since the epoch.
		variables.put("TIMESTAMP", NSString.getStringWithInteger(timestamp));
		return variables;
	}

	/**
	 * Precedence is by putAll order, as in getTemplateVariables. Delegate values can replace
	 * LANGUAGE or LAYOUT, and membership and points entries keyed by item ID replace an "item.id"
	 * entry from the display unit.
	 */
	public HashMap<String, String> getEnvironment() {
		HashMap<String, String> environment = new HashMap<String,String>();
		PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
		String appID = getAppID() !=null ? getAppID() : appInfo.getAppID();
		String language = NSLocale.getCurrentLocale().getLanguageCode();
		environment.put("APPID", appID);
		environment.put("HOST_APPID", appInfo.getAppID());
		environment.put("CATALOG_NAME", mCatalog.getName());
		if( mCatalog.getAppID() != null ) {
			environment.put("CATALOG_APPID", mCatalog.getAppID());
		}
		if( mCatalog.getVersion() != null ) {
			environment.put("CATALOG_VERSION", mCatalog.getVersion());
		}
		environment.put("LANGUAGE", language);
		environment.put("STORE", getMainStore().getDefaultStore());
		if (BaseKit.usesSandbox()) {
			environment.put("SANDBOX", "yes");
		}
        if (BaseKit.isDesktopModeEnabled()) {
            environment.put("DESKTOP_MODE", "yes");
        }
        environment.put("ORIENTATION", isLandscape() ? "landscape" : "portrait");
        environment.put("MINIMIZED", isMinimized() ? "yes" : "no");
        environment.put("FLOATING", isFloating() ? "yes" : "no");
        environment.put("LOGGED_IN", getMainCloud().isLoggedIn() ? "yes" : "no");
        environment.put("ADULT_STATUS", getMainStore().isAdultVerified() ? "verified" : "unknown");
		environment.put("NETWORK_STATUS", getNetworkStatus());
        if( mLayout != null ) {
            environment.put("LAYOUT", mLayout);
        }
		if( mDelegate != null ) {
			environment.putAll(mDelegate.getEnvironmentForStoreView(this));
		}
		if( mDisplayUnit != null ) {
			environment.putAll(getEnvironmentForDisplayUnit(mDisplayUnit));
		}
		if( getMainStore().hasMemberships() ) {
			environment.putAll(getEnvironmentForMemberships());
		}
		if( getMainStore().hasPoints() ) {
			environment.putAll(getEnvironmentForPoints());
		}
		environment.putAll(getEnvironmentForCurrentDate());
		return environment;
	}

	public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String, String> environment = new HashMap<String, String>();
		environment.put("DISPLAY_UNIT", displayUnit.getIdentifier());
        String seriesPublishedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series.published-at", "");
        if( seriesPublishedAt.length() > 0 ) {
            Date date = StoreBaseView.this.getDateFromString(seriesPublishedAt, "yyyy-MM-dd", null, null);
            if( mCatalog.isNewlyDate(date) ) {
                environment.put("SERIES.NEWLY_PUBLISHED", "yes");
            }
        }
        String seriesUpdatedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series.updated-at", "");
        if( seriesUpdatedAt.length() > 0 ) {
            Date date = StoreBaseView.this.getDateFromString(seriesUpdatedAt, "yyyy-MM-dd", null, null);
            if (mCatalog.isNewlyDate(date)) {
                environment.put("SERIES.NEWLY_UPDATED", "yes");
            }
        }
        String itemPublishedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item.published-at", "");
        if( itemPublishedAt.length() > 0 ) {
            Date date = StoreBaseView.this.getDateFromString(itemPublishedAt, "yyyy-MM-dd", null, null);
            if (mCatalog.isNewlyDate(date)) {
                environment.put("ITEM.NEWLY_PUBLISHED", "yes");
            }
        }
        // This shares the item-ID key namespace with getEnvironmentForMemberships, which runs
        // later in getEnvironment and wins when both set the same ID.
        if( NSDictionary.getBoolForKey(displayUnit.getDataDict(), "item.valid") ) {
            String itemID = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item.id", "");
            if( itemID.length() > 0 ) {
                environment.put(itemID, "valid");
            }
        }
		return environment;
	}

	public HashMap<String, String> getEnvironmentForMemberships() {
		HashMap<String, String> environment = new HashMap<String, String>();
		for( String itemID : getMainStore().getSubscriptionList().keySet() ) {
			SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionList().get(itemID);
			environment.put(itemID, subscriptionInfo.isValid() ? "valid" : "invalid");
		}
		return environment;
	}

	public HashMap<String, String> getEnvironmentForPoints() {
		HashMap<String, String> environment = new HashMap<String, String>();
		for( String itemID : getMainStore().getPointsList().keySet() ) {
			PointsInfo pointsInfo = getMainStore().getPointsList().get(itemID);
			environment.put(itemID, pointsInfo.isActivated() ? "activated" : "inactivated");
		}
		return environment;
	}

	public HashMap<String, String> getEnvironmentForCurrentDate() {
		HashMap<String, String> environment = new HashMap<String, String>();
		Calendar calender = Calendar.getInstance();
		long timestamp = new Date().getTime();
		String[] weekdays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		environment.put("YEAR", NSString.getStringWithInteger(calender.get(Calendar.YEAR)));
		environment.put("MONTH", NSString.getStringWithInteger(calender.get(Calendar.MONTH) + 1));
		environment.put("DAY", NSString.getStringWithInteger(calender.get(Calendar.DATE)));
		environment.put("HOUR", NSString.getStringWithInteger(calender.get(Calendar.HOUR)));
		environment.put("MINUTE", NSString.getStringWithInteger(calender.get(Calendar.MINUTE)));
		environment.put("SECOND", NSString.getStringWithInteger(calender.get(Calendar.SECOND)));
		environment.put("WEEKDAY", weekdays[calender.get(Calendar.DAY_OF_WEEK) - 1]);
		environment.put("TIMESTAMP", NSString.getStringWithInteger(timestamp));
		return environment;
	}

	public StoreObjectView getObjectViewEqualToObjectView(StoreObjectView objectView) {
		for( StoreObjectView storeView : mStoreViews ) {
			if( storeView.isEqualToObjectView(objectView) ) {
				return storeView;
			}
		}
		return null;
	}

	public boolean needsInquiringPoints() {
		// Points are needed if this view or any child view needs them.
		if( mNeedsInquiringPoints ) {
			return true;
		} else {
			for( StoreObjectView storeView : mStoreViews ) {
				if( storeView.needsInquiringPoints() ) {
					return true;
				}
			}
		}
		return false;
	}

	public void setExpiryLabelsHidden(boolean hidden) {
		mExpiryLabelsHidden = hidden;
		// Labels are refreshed at once, not on the next layout.
		updateExpiryLabels();
	}

	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		for( StoreObjectView storeView : mStoreViews ) {
			HashMap<String, Object> formData = storeView.getFormDataForIdentifier(identifier);
			if( formData != null ) {
				return formData;
			}
		}
		return null;
	}

	public boolean validateFormDataForIdentifier(String identifier) {
		// Every child must pass. The loop stops at the first failure, and an empty list is valid.
		for( StoreObjectView storeView : mStoreViews ) {
			if( !storeView.validateFormDataForIdentifier(identifier) ) {
				return false;
			}
		}
		return true;
	}

	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		for( StoreObjectView storeView : mStoreViews ) {
			// Nested matches are checked before the child's own identifier, and children are
			// searched in list order, so the first hit wins.
			PapyrusObjectView objectView = storeView.getObjectViewForIdentifier(identifier);
			if( objectView != null ) {
				return objectView;
			} else if( storeView.getIdentifier().equals(identifier) ) {
				return storeView;
			}
		}
		return null;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();
		for( StoreObjectView storeView : mStoreViews ) {
			objectViews.addAll(storeView.getObjectViewsForGroup(group));
		}
		return objectViews;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();
		for( StoreObjectView storeView : mStoreViews ) {
			objectViews.addAll(storeView.getObjectViewsForOwner(owner));
		}
		return objectViews;
	}

	public StoreBaseView getStoreViewForIdentifier(String identifier) {
		for( StoreObjectView storeView : mStoreViews ) {
			// Nested views take precedence over this view's own display unit.
			StoreBaseView storeBaseView = storeView.getStoreViewForIdentifier(identifier);
			if(storeBaseView != null ) {
				return storeBaseView;
			}
		}
		if( mDisplayUnit != null ) {
			if( mDisplayUnit.getIdentifier().equals(identifier) ) {
				return this;
			}
		}
		return null;
	}

	public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
		for( StoreObjectView storeView : mStoreViews ) {
			// Returns the deepest view that hosts the object. A direct child match makes this view
			// the host.
			StoreBaseView hostView = storeView.getHostViewForObjectView(objectView);
			if( hostView != null ) {
				return hostView;
			} else if( storeView.isEqualToObjectView(objectView) ) {
				return this;
			}
		}
		return null;
	}

	public PapyrusObjectView getObjectViewForScreenshot() {
		for( StoreObjectView storeView : mStoreViews ) {
			PapyrusObjectView objectView = storeView.getObjectViewForScreenshot();
			if( objectView != null ) {
				return objectView;
			}
		}
		return null;
	}

	@SuppressWarnings("serial")
	public DisplayUnit getCategoryForIdentifierInSubcatalog(final String identifier, String subcatalogID) {
		DisplayUnit displayUnit = getCatalog().getCategoryForIdentifier(identifier);
		String resolvedCatalogID = getCatalog().getIdentifier();
		if( displayUnit == null && subcatalogID != null ) {
			displayUnit = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogID);
			resolvedCatalogID = subcatalogID;
		}
		// When no catalog has the category, a placeholder marked "has-own-sbml" is built under the
		// catalog that was searched last. The anonymous HashMap subclass needs identifier to be
		// final and triggers the serial warning.
		if( displayUnit == null ) {
            HashMap<String,Object> dict = new HashMap<String,Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
			displayUnit = new DisplayUnit(identifier, "category", resolvedCatalogID, dict);
		}
		return displayUnit;
	}

	/**
	 * The three paths each end in getMainStore().extendDisplayUnit. After a cancel, neither
	 * handler runs and mExtendingDisplayUnit stays true.
	 */
	public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler) {
		mExtendingDisplayUnit = true;
		mCancelExtending = false;
		if( displayUnit.dataDownloadable() ) {
			final Uri dataURL = NSDictionary.getURLForKey(displayUnit.getDataDict(), "data-url");
			if( dataURL != null ) {
				// If "data-url", then download from the URL first and extend.
				BaseKit.performBlockInBackground(new Runnable() {
					public void run() {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> dataDict = (HashMap<String, Object>) BKJsonParser.parseContentsOfURL(dataURL);
						if (dataDict != null) {
							// Update DataDict of DisplayUnit.
							displayUnit.appendDataDict(dataDict);
						}
						getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
							public void run(Object result) {
								if (!mCancelExtending) {
									didFinishExtendJobs(handler);
								}
							}
						});
					}
				});
			} else {
				// Otherwise query from catalog first and extend.
				getMainStore().queryDisplayUnitForIdentifierOfCatalog(displayUnit.getIdentifier(), catalog, new RunBlock() {
					public void run(Object result) {
						DisplayUnit queriedDisplayUnit = (DisplayUnit)result;
						// A failed query (null result) keeps the unit's current values and still
						// extends it.
						if( queriedDisplayUnit != null ) {
							// Update Values of DisplayUnit.
							displayUnit.updateDisplayUnit(queriedDisplayUnit);
						}
						getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
							public void run(Object result) {
								if( !mCancelExtending ) {
									didFinishExtendJobs(handler);
								}
							}
						});
					}
				});
			}
		} else {
			// If data is not downloadable, then extend directly.
			getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
				public void run(Object result) {
					if( !mCancelExtending ) {
						didFinishExtendJobs(handler);
					}
				}
			});
		}
	}

	/**
	 * Only one handler is held while extending, so a second call replaces the first. When not
	 * extending, the handler runs synchronously on the calling thread.
	 */
	public void schedulePostExtendHandler(RunBlock handler) {
		if( mExtendingDisplayUnit ) {
			mPostExtendHandler = handler;
		} else {
			handler.run(null);
		}
	}

	/**
	 * Runs on the main thread. The caller's handler runs before the post-extend handler. The flag
	 * is cleared only after both, so a handler scheduled from inside the first is stored and then
	 * run right after it.
	 */
	protected void didFinishExtendJobs(final RunBlock handler) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			public void run() {
				handler.run(null);
				if( mPostExtendHandler != null ) {
					mPostExtendHandler.run(null);
				}
				mPostExtendHandler = null;
				mExtendingDisplayUnit = false;
			}
		});
	}

	public void updateIconViewWithAppIdentifier(final PapyrusObjectView iconView, final String appIdentifier) {
		final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
		UIImage appIcon = imageCache.getImageForKey(appIdentifier);
		if(appIcon == null ) {
			// On a cache miss the icon arrives asynchronously. It is delivered on the main thread
			// only if the view still exists, but the cache is updated either way, off the main
			// thread.
			getMainStore().loadAppIconForIdentifier(appIdentifier, new RunBlock() {
				public void run(Object result) {
					final UIImage appIcon = (UIImage) result;
					BaseKit.performBlockOnMainThread(new Runnable() {
						public void run() {
							if(!iconView.destroyed()) {
								// Call iconView.didLoadImage.
								didLoadIconImage(appIcon, iconView);
							}
						}
					});
					// Update image cache.
					imageCache.setImageForKey(appIdentifier, appIcon);
				}
			});
		} else {
			// On a cache hit the image is applied synchronously on the calling thread.
			didLoadIconImage(appIcon, iconView);
		}
	}

	public void didLoadIconImage(UIImage iconImage, PapyrusObjectView iconView) {
		try {
			// Try to call didLoadImage method first.
			Method didLoadImage = iconView.getClass().getMethod("didLoadImage", new Class[] { UIImage.class });
			if( didLoadImage != null ) {
				didLoadImage.invoke(iconView, iconImage);
			}
		}  catch( Exception e ) {
			try {
				// ...or call setImage method as secondary.
				Method setImage = iconView.getClass().getMethod("setImage", new Class[] { UIImage.class });
				if( setImage != null ) {
					setImage.invoke(iconView, iconImage);
				}
			} catch (Exception e2) {
				// no-op
			}
		}
	}

/**
 * Store page view that keeps registries of buttons, labels and other views keyed by product, item,
 * membership, points, catalog, URL or time source, and runs page scripts in a lazily loaded script
 * context.
 */


    /**
     * A cache hit sets the image at once on the calling thread. A miss loads the image
     * asynchronously, then delivers it on the main thread, and only if the cover view has not been
     * destroyed by then.
     */
    public void updateCoverViewWithCoverIdentifier(final PapyrusObjectView coverView, final String identifier) {
        final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        UIImage image = imageCache.getImageForKey(identifier);
        if (image == null) {
            // With "uses-own-cover", the cover comes from the book itself on the cover view's own
            // operation queue. If the book has no cover image, nothing is cached and the view is
            // never updated.
            if (coverView.boolValueForProperty("uses-own-cover", false)) {
                coverView.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        final PapyrusBook book = new PapyrusBook(identifier);
                        final UIImage coverImage = book.getCoverImage();
                        if (coverImage != null) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!coverView.destroyed() ) {
                                        didLoadCoverImage(coverImage, coverView);
                                    }
                                }
                            });
                            // The image is cached even when the view was destroyed, so the next
                            // request for this identifier is a cache hit.
                            imageCache.setImageForKey(identifier, coverImage);
                        }
                    }
                });
            } else {
                // Without "uses-own-cover", the main store loads the cover, honouring the view's
                // "ignore-adult" flag.
                boolean ignoreAdult = coverView.boolValueForProperty("ignore-adult", false);
                getMainStore().loadCoverImageForIdentifier(identifier, ignoreAdult, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        final UIImage coverImage = (UIImage)object;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!coverView.destroyed()) {
                                    didLoadCoverImage(coverImage, coverView);
                                }
                            }
                        });
                        imageCache.setImageForKey(identifier, coverImage);
                    }
                });
            }
        } else {
            didLoadCoverImage(image, coverView);
        }
    }

    /**
     * Cover views are not bound to one type, so the image is handed over by reflection.
     * didLoadImage(UIImage) wins when it exists and succeeds. setImage(UIImage) is tried only when
     * that lookup or call throws. If neither works, the image is silently dropped.
     */
    public void didLoadCoverImage(UIImage image, PapyrusObjectView coverView) {

        try {
            Method method = coverView.getClass().getMethod("didLoadImage", UIImage.class);
            if (method != null)
                method.invoke(coverView, image);
            return;
        } catch (Exception e) {
        }

        try {
            Method method = coverView.getClass().getMethod("setImage", UIImage.class);
            if (method != null)
                method.invoke(coverView, image);
        } catch (Exception e) {
        }
    }

    public void setDefaultCoverView(UIView coverView) {
        mDefaultCoverView = coverView;
    }

    /**
     * Created lazily from getPseudoCoverView. Setting null makes the next call create a fresh one.
     */
    public UIView getDefaultCoverView() {
        if (mDefaultCoverView == null) {
            mDefaultCoverView = getPseudoCoverView();
        }
        return mDefaultCoverView;
    }

    /**
     * Every setter/getter pair below must use the same key string, or lookups find nothing. The
     * same key can serve several identifier kinds: "expiredView" is used for products and
     * memberships, "pointsLabel" for points and products, and "downloadButton"/"downloadLabel" for
     * items and filenames. They stay apart only through the different keyed helpers.
     */
    public void setExpiredViewForProductIdentifier(PapyrusObjectView view, String identifier) {
        setObjectForKeyWithProductIdentifier(view, "expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiredView", identifier);
    }

    public void setExpiredViewForMembershipIdentifier(PapyrusObjectView view, String identifier) {
        setObjectForKeyWithMembershipIdentifier(view, "expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredView", identifier);
    }

    public void setReadingDoneViewForItemIdentifier(PapyrusObjectView view, String identifier) {
        setObjectForKeyWithItemIdentifier(view, "readingDoneView", identifier);
    }

    public ArrayList<Object> getReadingDoneViewForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("readingDoneView", identifier);
    }

    public void setPurchaseButtonForProductIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithProductIdentifier(button, "purchaseButton", identifier);
    }

    public ArrayList<Object> getPurchaseButtonForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("purchaseButton", identifier);
    }

    public void setPreviewButtonForProductIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithProductIdentifier(button, "previewButton", identifier);
    }

    public ArrayList<Object> getPreviewButtonForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("previewButton", identifier);
    }

    public void setOpenButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "openButton", identifier);
    }

    public ArrayList<Object> getOpenButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("openButton", identifier);
    }

    public void setUpdateButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "updateButton", identifier);
    }

    public ArrayList<Object> getUpdateButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("updateButton", identifier);
    }

    public void setDownloadButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "downloadButton", identifier);
    }

    public ArrayList<Object> getDownloadButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("downloadButton", identifier);
    }

    public void setDownloadButtonForFilename(PapyrusButton button, String filename, String basePath) {
        setObjectForKeyWithFilename(button, "downloadButton", filename, basePath);
    }

    public ArrayList<Object> getDownloadButtonsForFilename(String filename, String basePath) {
        return getObjectForKeyWithFilename("downloadButton", filename, basePath);
    }

    public void setReadingProgressButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "readingProgressButton", identifier);
    }

    public ArrayList<Object> getReadingProgressButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("readingProgressButton", identifier);
    }

    public void setReadingDoneButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "readingDoneButton", identifier);
    }

    public ArrayList<Object> getReadingDoneButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("readingDoneButton", identifier);
    }

    public void setPointsButtonForPointsIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithPointsIdentifier(button, "pointsButton", identifier);
    }

    public ArrayList<Object> getPointsButtonsForPointsIdentifier(String identifier) {
        return getObjectForKeyWithPointsIdentifier("pointsButton", identifier);
    }

    public void setSubscribeButtonForMembershipIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithMembershipIdentifier(button, "subscribeButton", identifier);
    }

    public ArrayList<Object> getSubscribeButtonsForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("subscribeButton", identifier);
    }

    public void setWishlistButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "wishlistButton", identifier);
    }

    public ArrayList<Object> getWishlistButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("wishlistButton", identifier);
    }

    public void setMediaButtonForURL(PapyrusButton button, Uri url) {
        setObjectForKeyWithURL(button, "mediaButton", url);
    }

    public ArrayList<Object> getMediaButtonsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaButton", url);
    }

    public void setPriceLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "priceLabel", identifier);
    }

    public ArrayList<Object> getPriceLabelsForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("priceLabel", identifier);
    }

    public void setDownloadLabelForItemIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithItemIdentifier(label, "downloadLabel", identifier);
    }

    public ArrayList<Object> getDownloadLabelsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("downloadLabel", identifier);
    }

    public void setDownloadLabelForFilename(PapyrusLabel label, String filename, String basePath) {
        setObjectForKeyWithFilename(label, "downloadLabel", filename, basePath);
    }

    public ArrayList<Object> getDownloadLabelsForFilename(String filename, String basePath) {
        return getObjectForKeyWithFilename("downloadLabel", filename, basePath);
    }

    public void setPurchaseDateLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "purchaseDateLabel", identifier);
    }

    public ArrayList<Object> getPurchaseDateLabelsForProduct(String identifier) {
        return getObjectForKeyWithProductIdentifier("purchaseDateLabel", identifier);
    }

    public void setExpiredDateLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForProductForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiredDateLabel", identifier);
    }

    public void setExpiryLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiryLabelsForProductForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiryLabel", identifier);
    }

    public void setReadingProgressLabelForItemIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithItemIdentifier(label, "readingProgressLabel", identifier);
    }

    public ArrayList<Object> getReadingProgressLabelsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("readingProgressLabel", identifier);
    }

    public void setPointsLabelForPointsIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithPointsIdentifier(label, "pointsLabel", identifier);
    }

    public ArrayList<Object> getPointsLabelsForPointsIdentifier(String identifier) {
        return getObjectForKeyWithPointsIdentifier("pointsLabel", identifier);
    }

    public void setRefillLabelForPointsIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithPointsIdentifier(label, "refillLabel", identifier);
    }

    public ArrayList<Object> getRefillLabelsForPointsIdentifier(String identifier) {
        return getObjectForKeyWithPointsIdentifier("refillLabel", identifier);
    }

    public void setPointsLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "pointsLabel", identifier);
    }

    public ArrayList<Object> getPointsLabelsForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("pointsLabel", identifier);
    }

    public void setSubscribeDateLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "subscribeDateLabel", identifier);
    }

    public ArrayList<Object> getSubscribeDateLabelsForMembership(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("subscribeDateLabel", identifier);
    }

    public void setExpiredDateLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForMembership(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredDateLabel", identifier);
    }

    public void setExpiryLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiryLabelForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiryLabel", identifier);
    }

    public void setMembershipNumberLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "membershipNumberLabel", identifier);
    }

    public ArrayList<Object> getMembershipNumberLabelsForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("membershipNumberLabel", identifier);
    }

    public void setMediaLabelForURL(PapyrusLabel label, Uri url) {
        setObjectForKeyWithURL(label, "mediaLabel", url);
    }

    public ArrayList<Object> getMediaLabelsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaLabel", url);
    }

    public void setMediaProgressViewForURL(PapyrusProgressView progressView, Uri url) {
        setObjectForKeyWithURL(progressView, "mediaProgressView", url);
    }

    public ArrayList<Object> getMediaProgressViewsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaProgressView", url);
    }

    public void setMediaSliderForURL(PapyrusLabel slider, Uri url) {
        setObjectForKeyWithURL(slider, "mediaSlider", url);
    }

    public ArrayList<Object> getMediaSlidersForURL(Uri url) {
        return getObjectForKeyWithURL("mediaSlider", url);
    }

    public void setNoticeMarkForCatalogIdentifier(PapyrusObjectView noticeMark, String identifier) {
        setObjectForKeyWithCatalogIdentifier(noticeMark, "noticeMark", identifier);
    }

    public ArrayList<Object> getNoticeMarksForCatalogIdentifier(String identifier) {
        return getObjectForKeyWithCatalogIdentifier("noticeMark", identifier);
    }

    /**
     * Creates the list for a type on first use. The same label can be added twice and will then
     * appear twice.
     */
    public void setInfoLabelForType(PapyrusLabel label, String type) {
        ArrayList<PapyrusLabel> labels = mInfosDict.get(type);
        if (labels == null) {
            labels = new ArrayList<PapyrusLabel>();
            mInfosDict.put(type, labels);
        }
        labels.add(label);
    }

    /**
     * Returns null for a type that was never registered. Otherwise it returns the live list, not a
     * copy.
     */
    public ArrayList<PapyrusLabel> getInfoLabelsForType(String type) {
        return mInfosDict.get(type);
    }

    /**
     * A label with a null date is still tracked in mDateLabels, but it has no entry in mDatesDict.
     */
    public void setDateLabelForDate(PapyrusLabel label, Date date) {
        if (date != null) {
            mDatesDict.put(label, date);
        }
        mDateLabels.add(label);
    }

    public ArrayList<PapyrusLabel> getDateLabels() {
        return mDateLabels;
    }

    public void setTimeLabelForSource(PapyrusLabel label, String identifier) {
        setObjectForKeyWithTimeSource(label, "timeLabel", identifier);
    }

    public ArrayList<Object> getTimeLabelsForSource(String identifier) {
        return getObjectForKeyWithTimeSource("timeLabel", identifier);
    }

    public void setTimeProgressViewForSource(PapyrusProgressView progressView, String identifier) {
        setObjectForKeyWithTimeSource(progressView, "timeProgressView", identifier);
    }

    public ArrayList<Object> getTimeProgressViewsForSource(String identifier) {
        return getObjectForKeyWithTimeSource("timeProgressView", identifier);
    }

    /**
     * Runs the handler with the script context, loading the context on first need. While a load is
     * in flight, handlers queue in mDeferredScripts. When ifNotDisappeared is true and the view
     * has already disappeared, the handler is dropped and never runs, even after a later load.
     */
    public void prepareScriptContextWithHandler(RunBlock handler, boolean ifNotDisappeared) {
        synchronized (this) {
            if (mScriptContext == null) {
                if (mLoadingScript == false) {
                    // The queue is created before the load starts so that the completion callback
                    // always finds a list to drain.
                    mDeferredScripts = new ArrayList<RunBlock>();
                    this.loadScriptContextWithHandler(new RunBlock() {
                        @Override
                        public void run(Object object) {
                            synchronized (StoreBaseView.this) {
                                BKScriptContext context = (BKScriptContext)object;
                                // If resetScriptContext ran during the load, mLoadingScript is
                                // false and this freshly loaded context is ignored.
                                if (mLoadingScript) {
                                    mScriptContext = context;
                                    for (RunBlock block : mDeferredScripts) {
                                        block.run(mScriptContext);
                                    }
                                    mDeferredScripts.clear();
                                    mLoadingScript = false;
                                }

                                // If the view disappeared while the load was running, the new
                                // context is torn down right after the queued handlers run.
                                if (mDisappeared) {
                                    resetScriptContext();
                                }
                            }
                        }
                    });
                    if ((ifNotDisappeared == false) || (mDisappeared == false)) {
                        mDeferredScripts.add(handler);
                    }
                    mLoadingScript = true;
                } else {
                    if ((ifNotDisappeared == false) || (mDisappeared == false )) {
                        mDeferredScripts.add(handler);
                    }
                }
            } else {
                if ((ifNotDisappeared == false) || (mDisappeared == false)) {
                    handler.run(mScriptContext);
                }
            }
        }
    }

    /**
     * Deactivates any live context and discards queued handlers without running them. The next
     * prepare call starts a new load.
     */
    public void resetScriptContext() {
        synchronized (this) {
            if (mScriptContext != null) {
                deactivateScriptContext(mScriptContext);
            }
            mScriptContext = null;
            mLoadingScript = false;
            if (mDeferredScripts != null) {
                mDeferredScripts.clear();
            }
            mDeferredScripts = null;
        }
    }

    /**
     * Calls the script function named by script with (identifier, params), or with (identifier)
     * alone when params is null. The call runs on the context's operation queue. A missing
     * function is skipped quietly, and the function handle is released after each call.
     */
    public void performScriptForIdentifier(final String script, final String identifier, final HashMap<String, Object> params, boolean ifNotDisappeared) {
        this.prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object object) {
                final BKScriptContext context = (BKScriptContext)object;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object func = context.getObjectForKeyedSubscript(script);
                        if (func != null) {
                            if (params != null) {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(identifier, params));
                            } else {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(identifier));
                            }
                            context.releaseValue(func);
                        }
                    }
                });
            }
        }, ifNotDisappeared);
    }

    /**
     * Same as performScriptForIdentifier, except the first argument is the display unit's data
     * dictionary.
     */
    public void performScriptForDisplayUnit(final String script, final DisplayUnit displayUnit, final HashMap<String,Object> params, boolean ifNotDisappeared) {
        this.prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object object) {
                final BKScriptContext context = (BKScriptContext)object;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object func = context.getObjectForKeyedSubscript(script);
                        if (func != null) {
                            if (params != null) {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(displayUnit.getDataDict(), params));
                            } else {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(displayUnit.getDataDict()));
                            }
                            context.releaseValue(func);
                        }
                    }
                });
            }
        }, ifNotDisappeared);
    }

    /**
     * Calls the script function with (params), or with no argument list when params is null.
     */
    public void performScript(final String script, final HashMap<String,Object> params, boolean ifNotDisappeared) {
        this.prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object object) {
                final BKScriptContext context = (BKScriptContext)object;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object func = context.getObjectForKeyedSubscript(script);
                        if (func != null) {
                            if (params != null) {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(params));
                            } else {
                                context.callWithArguments(func, null);
                            }
                            context.releaseValue(func);
                        }
                    }
                });
            }
        }, ifNotDisappeared);
    }

    /**
     * Dispatches the action after a 10 ms delay. Visibility is checked when the delay expires, not
     * when the action is requested. Params without "action" do nothing. Popup and bottom-sheet
     * dismissal happen only after didFireAction has returned.
     */
    public void performActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        final String action = params.valueForProperty("action");
        if (action != null) {
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    if (mDisappeared == false) { // calls didFireAction() only if the store is visible.
                        didFireAction(action, dispatcher, params);
                        if (params.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (params.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs only when a "script" is given and the action is not "script". A missing action defaults
     * to "noop", so the script still runs. With a "form", the script runs only if the form
     * validates, and it receives the form data instead of all params. It is always skipped once
     * the view has disappeared.
     */
    public void performScriptForParams(final PapyrusActionParams params) {
        String script = params.valueForProperty("script");
        String action = params.valueForProperty("action", "noop");
        if (script != null) {
            if (action.equals("script") == false) {
                String form = params.valueForProperty("form");
                if ((form == null) || validateFormDataForIdentifier(form)) {
                    this.performScript(script, form != null ? getFormDataForIdentifier(form) : params.getAllValues(), true);
                }
            }
        }
    }

    public void performPostActionForParams(PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        final String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            HashMap<String, Object> postParamsValues = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postParamsValues);
            // The post action runs after a delay rather than at once. mDisappeared is checked when
            // the block runs, not when it is scheduled, so nothing fires if the view disappeared
            // in between.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (!mDisappeared) {
                        // The popup or bottom sheet is dismissed only after the post action has
                        // been dispatched. Both flags default to false, so nothing closes unless a
                        // flag is set.
                        didFireAction(postAction, dispatcher, postParams);

                        boolean closePopup = params.boolValueForProperty("close-popup", false);
                        if (closePopup) {
                            dismissPopupView();
                        }
                        boolean closeBottomSheet = params.boolValueForProperty("close-bottom-sheet", false);
                        if (closeBottomSheet) {
                            dismissBottomSheetView();
                        }
                    }
                }
            });
        }
    }

    public void performPostScriptForParams(PapyrusActionParams params) {
        String script = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action", "noop");
        // A post-script runs only when post-action is anything other than "script". Because
        // post-action defaults to "noop", a missing post-action still lets the script run.
        if (script != null && postAction.equals("script") == false) {

            String formIdentifier = params.valueForProperty("post-form");
            // When post-form is set, the form must pass validation or the script is skipped. The
            // form's data then replaces the action params as the script's input.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> paramsDict = null;
                if (formIdentifier != null) {
                    paramsDict = getFormDataForIdentifier(formIdentifier);
                } else {
                    paramsDict = params.getAllValues();
                }
                performScript(script, paramsDict, true);
            }

        }
    }

    public void sendAnalyticsEventForParams(PapyrusActionParams params) {
        HashMap<String, Object> eventValues = params.paramsForProperty("analytics-event");
        // An empty analytics-event dictionary sends nothing. Missing category, action, label or
        // value entries are passed through as whatever NSDictionary returns for absent keys.
        if (eventValues.size() > 0) {
            MainAnalytics mainAnalytics = getMainAnalytics();
            String category = NSDictionary.getStringForKey(eventValues, "category");
            String action = NSDictionary.getStringForKey(eventValues, "action");
            String label = NSDictionary.getStringForKey(eventValues, "label");
            Number value = NSDictionary.getNumberForKey(eventValues, "value");
            mainAnalytics.sendEventForCategory(category, action, label, value);
        }
    }

    // public

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        // When a delegate is set it answers every store query, and the main store is used only
        // without one.
        if (mDelegate != null) {
            return mDelegate.storeViewGetPurchasedProductContainsItem(this, item);
        } else {
            return getMainStore().getPurchasedProductContainsItem(item);
        }
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean validSubscription) {
        if (mDelegate != null) {
            return mDelegate.storeViewContainsItemsForProductInPurchasedProducts(this, product, validSubscription);
        } else {
            return getMainStore().containsItemsForProductInPurchasedProducts(product, validSubscription);
        }
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean validSubscription) {
        if (mDelegate != null) {
            return mDelegate.storeViewContainsItemInPurchasedProducts(this, item, validSubscription);
        } else {
            return getMainStore().containsItemInPurchasedProducts(item, validSubscription);
        }
    }

    public boolean isProductPurchased(StoreProduct product) {
        if (mDelegate != null) {
            return mDelegate.storeViewIsProductPurchased(this, product);
        } else {
            return getMainStore().isProductPurchased(product);
        }
    }

    public void updateCatalogView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToUpdateCatalogView(this);
        }
    }

    /**
     * Without a delegate, requests like this one are silently ignored.
     */
    public void dismissPopupView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToDismissPopupView(this);
        }
    }

    public void dismissBottomSheetView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToDismissBottomSheetView(this);
        }
    }

    /**
     * Returns null when no delegate is set.
     */
    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        if (mDelegate != null) {
            return mDelegate.storeViewGetMediaRelayServerForBasePath(this, basePath);
        } else {
            return null;
        }
    }

    public Number getSoundWithURL(Uri url) {
        if (mDelegate != null) {
            return mDelegate.storeViewGetSoundWithURL(this, url);
        } else {
            return null;
        }
    }

    public void playSound(Number soundID) {
        if (mDelegate != null) {
            mDelegate.storeViewPlaySound(this, soundID);
        }
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    public void unfreeze() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToRequestToUnfreeze(this);
        }
    }

    public void addOperation(Runnable runnable) {
        if (mDelegate != null) {
            mDelegate.storeViewAddOperation(this, runnable);
        }
    }

    /**
     * Iterates over a copy so that removing handled directions from the caller's list cannot break
     * the loop. The caller's list is changed in place and keeps only the directions no handler
     * accepted. It returns true only when every direction was handled, which includes an empty
     * list. remove(Object) drops one equal entry per pass, so duplicate directions are each
     * handled and removed in turn.
     */
    public boolean handleDirections(ArrayList<BKGeometry.BKDirection> directions) {
        for (BKGeometry.BKDirection direction : new ArrayList<BKGeometry.BKDirection>(directions)) {
            if (handleDirection(direction)) {
                directions.remove(direction);
            }
        }
        return directions.isEmpty();
    }

    // private

    private boolean isLoadingSizeChanged() {
        // Each dimension has a tolerance of 1.0. For example, a loading width of 320 against a
        // current width of 320.8 is unchanged, but 322 counts as changed. mLoadingSize must be set
        // before this is called.
        Size size = getBounds().size();
        if (Math.abs(size.width - mLoadingSize.width) > 1.0f) {
            return true;
        }
        if (Math.abs(size.height - mLoadingSize.height) > 1.0f) {
            return true;
        }
        return false;
    }

    // views dict

    private void setObjectForKeyWithProductIdentifier(Object object, String key, String identifier) {
        // Two-level registry: identifier, then key, then a list of objects. Inner maps and lists
        // are created on first use. Objects are appended, never replaced, so registering the same
        // object twice stores it twice.
        HashMap<String, ArrayList<Object>> objectsDict = mProductsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mProductsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    /**
     * Returns null, not an empty list, when nothing is registered for the identifier or the key.
     */
    private ArrayList<Object> getObjectForKeyWithProductIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mProductsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithItemIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> objectsDict = mItemsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mItemsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithItemIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mItemsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithFilename(Object object, String key, String filename, String basePath) {
        // The composite key joins base path and filename with a colon, so base path "b1" and
        // file "x.png" give "b1:x.png". A null base path is formatted as the text "null".
        String itemFilename = String.format("%s:%s", basePath, filename);

        HashMap<String, ArrayList<Object>> objectsDict = mFilesDict.get(itemFilename);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mFilesDict.put(itemFilename, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithFilename(String key, String filename, String basePath) {
        String itemFilename = String.format("%s:%s", basePath, filename);

        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mFilesDict.get(itemFilename);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithMembershipIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> objectsDict = mMembershipsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mMembershipsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithMembershipIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mMembershipsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithPointsIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> objectsDict = mPointsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mPointsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithPointsIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mPointsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithCatalogIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> objectsDict = mCatalogsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mCatalogsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithCatalogIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mCatalogsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithURL(Object object, String key, Uri url) {
        // Keyed by the absolute string, so distinct Uri instances with the same absolute form
        // share one entry.
        HashMap<String, ArrayList<Object>> objectsDict = mURLsDict.get(NSURL.getAbsoluteString(url));
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mURLsDict.put(NSURL.getAbsoluteString(url), objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithURL(String key, Uri url) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mURLsDict.get(NSURL.getAbsoluteString(url));
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithTimeSource(Object object, String key, String timeSource) {
        HashMap<String, ArrayList<Object>> objectsDict = mTimesDict.get(timeSource);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mTimesDict.put(timeSource, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithTimeSource(String key, String timeSource) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mTimesDict.get(timeSource);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    // item

    private void updateExpiredViewForProduct(PapyrusObjectView view, StoreProduct product) {
        // By default the view is visible only after the expiry date has passed. A product without
        // an expiry date is treated as not expired. inverts-value swaps both cases.
        Date expiredDate = getExpiredDateForProduct(product);
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (expiredDate != null) {
            Date dateNow = new Date();
            if (dateNow.after(expiredDate)) {
                view.setHidden(invertsValue);
            } else {
                view.setHidden(!invertsValue);
            }
        } else {
            view.setHidden(!invertsValue);
        }
    }

    /**
     * By default the view is visible only when subscription info with an expiry date exists and is
     * no longer valid. A missing subscription or expiry date counts as not expired.
     */
    private void updateExpiredViewForMembership(PapyrusObjectView view, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (subscriptionInfo == null || subscriptionInfo.getExpiredDate() == null) {
            view.setHidden(!invertsValue);
        } else {
            if (subscriptionInfo.isValid()) {
                view.setHidden(!invertsValue);
            } else {
                view.setHidden(invertsValue);
            }
        }
    }

    /**
     * By default the view is visible only when reading is done. A MyBooksItem must exist for the
     * item's identifier.
     */
    private void updateReadingDoneViewForItem(PapyrusObjectView view, StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (myBooksItem.isReadingDone()) {
            view.setHidden(invertsValue);
        } else {
            view.setHidden(!invertsValue);
        }
    }

    private void updatePurchaseButtonForProduct(final PapyrusButton purchaseButton, StoreProduct product) {
        // A reward product attached to the button replaces the given product for every ownership
        // check below. The original product is still used for the consumable test at the second
        // check.
        StoreProduct rewardProduct = getRewardProductForObjectView(purchaseButton);
        if (rewardProduct == null) {
            rewardProduct = product;
        }
        // allows-expiry defaults to true. It is passed as validSubscription when checking whether
        // the reward's items are already owned.
        boolean allowsExpiry = purchaseButton.boolValueForProperty("allows-expiry", true);

        // the product counts as owned if its items are purchased or, for a consumable offer, the reward itself is
        boolean shouldFetchPricingProduct = true;
        if (!rewardProduct.consumable()) {
            boolean containsItemsForProduct = containsItemsForProductInPurchasedProducts(rewardProduct, allowsExpiry);
            if (containsItemsForProduct) {
                shouldFetchPricingProduct = false;
            }
        }
        // For a consumable product whose reward is not consumable, a direct purchase of the reward
        // also counts as owning it.
        if (!rewardProduct.consumable() && product.consumable()) {
            boolean isProductPurchased = isProductPurchased(rewardProduct);
            if (isProductPurchased) {
                shouldFetchPricingProduct = false;
            }
        }
        // Owned path: the button shows open, download or ownership state instead of a price.
        if (shouldFetchPricingProduct == false) {
            String mainItemIdentifier = purchaseButton.valueForProperty("item", null);
            // The reward product's main item takes precedence over the button's own item property.
            if (rewardProduct.hasMainItem()) {
                mainItemIdentifier = rewardProduct.getMainItem();
            }

            if (mainItemIdentifier != null) {
                MainStore mainStore = getMainStore();
                // The query callback may arrive on another thread, so the button state is applied
                // on the main thread. The button is updated asynchronously, after this method has
                // returned.
                mainStore.queryItemForIdentifier(mainItemIdentifier, false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        final StoreItem mainItem = (StoreItem)param;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checks are ordered by priority: open, then downloading, then
                                // queued, then download. An item that can be opened never shows
                                // the downloading state even if a download is running.
                                if (getPurchasedProductContainsItem(mainItem).instantItem() || canOpenItem(mainItem)) {
                                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_open, "열기"));
                                    purchaseButton.setSelected(false);
                                    purchaseButton.setEnabled(true);
                                } else if (isDownloadingItem(mainItem)) {
                                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                                    purchaseButton.setSelected(true);
                                    // While downloading, the button stays enabled unless it is
                                    // configured to disable when selected.
                                    purchaseButton.setEnabled(!disableWhenSelectedForButton(purchaseButton));

                                    setDownloadingViewForItem(purchaseButton, mainItem);
                                    updateDownloadingButtonForItem(purchaseButton, mainItem);

                                    // Remembers the most recent item seen downloading. The update
                                    // and download buttons write this field as well, so the last
                                    // caller wins.
                                    mDownloadingItem = mainItem;
                                } else if (containsItemInDownloadQueue(mainItem)) {
                                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                                    purchaseButton.setSelected(true);
                                    purchaseButton.setEnabled(!disableWhenSelectedForButton(purchaseButton));
                                } else {
                                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_download, "다운로드"));
                                    purchaseButton.setSelected(false);
                                    purchaseButton.setEnabled(true);
                                }

                            }
                        });
                    }
                });
            } else {
                // Without a main item, an instant item or one in the normal bookcase counts as
                // held. It shows label_purchase_done if purchased (expiry ignored), otherwise
                // label_rentaling. Either way the button is disabled.
                if (rewardProduct.instantItem() || containsItemsForProductInBookcase(rewardProduct, "normal")) {
                    if (containsItemsForProductInPurchasedProducts(rewardProduct, false)) {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setSelected(false);
                        purchaseButton.setEnabled(false);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_rentaling, "대여 중"));
                        purchaseButton.setSelected(false);
                        purchaseButton.setEnabled(false);
                    }
                } else {
                    // Owned but not held locally: the button offers a restore and stays enabled.
                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_restore, "복원"));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(true);
                }
            }
            // The activity indicator stops right away on the owned path, even though the main-item
            // branch sets its label later.
            purchaseButton.stopActivityIndicator();
        } else {
            // If there is no pricing product, or it cannot be purchased, the button is left
            // unchanged, activity indicator included.
            PricingProduct pricingProduct = getPricingProductForObjectView(purchaseButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                // An explicit label property overrides the default price text.
                String label = purchaseButton.valueForProperty("label", null);
                if (label == null) {
                    label = pricingProduct.getDefaultPrice();
                }
                purchaseButton.setLabel(label);
                purchaseButton.setSelected(false);
                purchaseButton.setEnabled(true);
                purchaseButton.stopActivityIndicator();
            }
        }
    }

    private void updatePreviewButtonForProduct(PapyrusButton previewButton, StoreProduct product) {
        // Preview is disabled once the product's items are owned under a valid subscription.
        boolean containsItemsForProduct = containsItemsForProductInPurchasedProducts(product, true);
        if (containsItemsForProduct) {
            previewButton.setEnabled(false);
        } else {
            previewButton.setEnabled(true);
        }
    }

    /**
     * Enabled when any purchased product contains the item.
     */
    private void updateOpenButtonForItem(PapyrusButton openButton, StoreItem item) {
        StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
        if (purchasedProduct != null) {
            openButton.setEnabled(true);
        } else {
            openButton.setEnabled(false);
        }
    }

    /**
     * Hidden when the item cannot be updated. While downloading or queued, visibility follows the
     * button's hide-when-selected setting. Otherwise the configured label is restored.
     */
    private void updateUpdateButtonForItem(PapyrusButton updateButton, StoreItem item) {
        if (!canUpdateItem(item)) {
            updateButton.setSelected(false);
            updateButton.setHidden(true);
        } else {
            if (isDownloadingItem(item)) {
                updateButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                updateButton.setSelected(true);
                updateButton.setHidden(hidesWhenSelectedForButton(updateButton));

                setDownloadingViewForItem(updateButton, item);
                updateDownloadingButtonForItem(updateButton, item);

                mDownloadingItem = item;
            } else if (containsItemInDownloadQueue(item)) {
                updateButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                updateButton.setSelected(true);
                updateButton.setHidden(hidesWhenSelectedForButton(updateButton));
            } else {
                updateButton.setLabel(updateButton.valueForProperty("label", null));
                updateButton.setSelected(false);
                updateButton.setHidden(false);
            }
        }
    }

    /**
     * Hidden once the item can be opened. Otherwise the button behaves like the update button:
     * downloading, queued or idle.
     */
    private void updateDownloadButtonForItem(PapyrusButton downloadButton, StoreItem item) {
        if (canOpenItem(item)) {
            downloadButton.setSelected(false);
            downloadButton.setHidden(true);
        } else {
            if (isDownloadingItem(item)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(hidesWhenSelectedForButton(downloadButton));

                setDownloadingViewForItem(downloadButton, item);
                updateDownloadingButtonForItem(downloadButton, item);

                mDownloadingItem = item;
            } else if (containsItemInDownloadQueue(item)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(hidesWhenSelectedForButton(downloadButton));
            } else {
                downloadButton.setLabel(downloadButton.valueForProperty("label", null));
                downloadButton.setSelected(false);
                downloadButton.setHidden(false);
            }
        }
    }

/**
 * Store screen that implements the data-source and delegate interfaces of the pane, banner,
 * showcase, card, cell and widget object views. The update methods below copy store, download,
 * points and membership state onto buttons, labels and progress views, using each view's own
 * properties ("format", "inverts-value", "hides-when-expired" and so on) to decide what is shown.
 */


    private void updateDownloadingButtonForItem(PapyrusButton button, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = mbc.getFileProgress();
        if (mbc.getReceivedSize() > 0L) {
            // The cast truncates, so 0.456 shows "45%" and 0.999 shows "99%". Only a progress of
            // exactly 1.0 switches to the processing text. While nothing has been received yet,
            // the selected label is left as it was.
            String formattedText = String.format("%d%%", (int)(progress * 100));
            String labelText = progress == 1.0f ? BKResources.getLocalizedString(R.string.label_processing, "처리 중") : formattedText;
            button.setSelectedLabel(labelText);
        }
    }

    private void updateDownloadButtonForFile(PapyrusButton button, StoreFile file) {
        if (file.isValid()) {
            button.setSelected(false);
            button.setHidden(true);
        }
        else if (getFileStorage().isDownloadingFile(file)) {
            button.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));

            button.setSelected(true);
            // A selected button stays visible unless the button is configured to hide while
            // selected.
            button.setHidden(hidesWhenSelectedForButton(button));

            setDownloadingViewForFile(button, file);
            updateDownloadingButtonForFile(button, file);
            // Remembers which file is downloading so its progress can be refreshed later.
            mDownloadingFile = file;
        }
        else if (getFileStorage().containsFileInDownloadQueue(file)) {
            button.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));

            button.setSelected(true);
            button.setHidden(hidesWhenSelectedForButton(button));
        }
        else {
            // Restores the label from the button's "label" property, because the downloading and
            // waiting branches overwrite it.
            Object defaultLabel = button.valueForProperty("label", null);

            button.setLabel((String)defaultLabel);
            button.setSelected(false);
            button.setHidden(false);
        }
    }

    private void updateDownloadingButtonForFile(PapyrusButton button, StoreFile file) {
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0L) {
            String formattedText = String.format("%d%%", (int)(progress * 100));
            String labelText = progress == 1.0f ? BKResources.getLocalizedString(R.string.label_processing, "처리 중") : formattedText;
            button.setSelectedLabel(labelText);
        }
    }

    private void updateReadingProgressButtonForItem(PapyrusButton button, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        // The format comes from the button's "format" property and must take one floating-point
        // argument. With the default "%.0f%%", a reading progress of 0.426 shows "43%".
        button.setLabel(String.format(button.valueForProperty("format", "%.0f%%"), mbc.getReadingProgress() * 100));
    }

    private void updateReadingDoneButtonForItem(PapyrusButton button, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = button.boolValueForProperty("inverts-value", false);

        // "inverts-value" flips the selection, so a done item shows unselected.
        if (mbc.isReadingDone())
            button.setSelected(!invertsValue);
        else
            button.setSelected(invertsValue);
    }

    private void updatePointsButtonForPoints(PapyrusButton button, StorePoints points) {
        PricingProduct product = getPricingProductForObjectView(button);

        // An unpurchasable or missing pricing product disables the button whatever the balance.
        if (product != null && product.canPurchase()) {
            PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

            // Equality is enough: a total of 500 enables a product whose raw price is 500.
            if (pointsInfo != null && pointsInfo.getTotalAmount() >= product.getRawPrice())
                button.setEnabled(true);
            else
                button.setEnabled(false);
        }
        else {
            button.setEnabled(false);
        }
    }

    private void updateWishlistButtonForItem(PapyrusButton button, StoreItem item) {
        if (getWishList().containsItem(item))
            button.setEnabled(false);
        else
            button.setEnabled(true);
    }

    private void updatePriceLabelForProduct(PapyrusLabel label, StoreProduct product) {
        PricingProduct pricingProduct = getPricingProductForObjectView(label);

        // If the product cannot be purchased yet, the current text and the spinning activity
        // indicator are left untouched.
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            label.setText(pricingProduct.getDefaultPrice());
            label.stopActivityIndicator();
        }
    }

    private void updateDownloadLabelForItem(PapyrusLabel label, StoreItem item) {
        if (canOpenItem(item)) {
            label.setHidden(true);
        }
        else if (isDownloadingItem(item)) {
            label.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
            label.setHidden(false);

            setDownloadingViewForItem(label, item);
            updateDownloadingLabelForItem(label, item);
            mDownloadingItem = item;
        }
        else if (containsItemInDownloadQueue(item)) {
            label.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
            label.setHidden(false);
        }
        else {
            label.setHidden(true);
        }
    }

    private void updateDownloadingLabelForItem(PapyrusLabel label, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = mbc.getFileProgress();
        if (mbc.getReceivedSize() > 0L) {
            String formattedText = String.format("%d%%", (int)(progress * 100));
            String labelText = progress == 1.0f ? BKResources.getLocalizedString(R.string.label_processing, "처리 중") : formattedText;
            label.setText(labelText);
        }
    }

    private void updateDownloadLabelForFile(PapyrusLabel label, StoreFile file) {
        if (file.isValid()) {
            label.setHidden(true);
        }
        else if (getFileStorage().isDownloadingFile(file)) {
            label.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
            label.setHidden(false);

            setDownloadingViewForFile(label, file);
            updateDownloadingLabelForFile(label, file);
            mDownloadingFile = file;
        }
        else if (getFileStorage().containsFileInDownloadQueue(file)) {
            label.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
            label.setHidden(false);
        }
        else {
            label.setHidden(true);
        }
    }

    private void updateDownloadingLabelForFile(PapyrusLabel label, StoreFile file) {
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0L) {
            String formattedText = String.format("%d%%", (int) (progress * 100));
            String labelText = progress == 1.0f ? BKResources.getLocalizedString(R.string.label_processing, "처리 중") : formattedText;
            label.setText(labelText);
        }
    }

    private void updateReadingProgressLabelForItem(PapyrusLabel label, StoreItem item) {
        MyBooksItem mbc = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        label.setText(String.format(label.valueForProperty("format", "%.0f%%"), mbc.getReadingProgress() * 100));
    }

    private void updatePurchaseDateLabelForProduct(PapyrusLabel label, StoreProduct product) {
        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        // A missing purchase or purchase date clears the text instead of hiding the label.
        if (purchaseInfo != null && purchaseInfo.getPurchaseDate() != null)
            label.setText(getStringFromDate(purchaseInfo.getPurchaseDate(), format, locale, usesBestFormat));
        else
            label.setText(null);
    }

    private void updateExpiredDateLabelForProduct(PapyrusLabel label, StoreProduct product) {
        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        if (purchaseInfo != null && purchaseInfo.getExpiredDate() != null)
            label.setText(getStringFromDate(purchaseInfo.getExpiredDate(), format, locale, usesBestFormat));
        else
            label.setText(null);
    }

    private void updateExpiryLabelForProduct(PapyrusLabel label, StoreProduct product) {
        Date expiredDate = getExpiredDateForProduct(product);
        boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);

        if (expiredDate != null) {
            // Strictly after: at the exact expiry instant the remaining-time text is still shown.
            if (new Date().after(expiredDate)) {
                label.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                label.setHidden(hidesWhenExpired);
            }
            else {
                label.setText(getExpiryStringFromDate(expiredDate));
                label.setHidden(false);
            }
        }
        else {
            label.setHidden(true);
        }

        // This must stay after the branches above, because it overrides every visibility they set.
        if (mExpiryLabelsHidden) {
            label.setHidden(true);
        }
    }

    private void updatePointsLabelForPoints(PapyrusLabel label, StorePoints points) {
        PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

        // Time-type points are formatted as a duration; all other types are formatted as a decimal
        // number.
        if (points.getType().equals("time")) {
            String format = label.valueForProperty("format", "HH:mm:ss");
            label.setText(getStringFromTime(pointsInfo.getTotalAmount(), format));
        }
        else
        {
            // If the label has no "min-fraction-digits" property, Integer.MAX_VALUE - 1 is passed
            // on unchanged.
            int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            String format = label.formatForProperty("format", "#_");
            // Every "#_" in the format is replaced. For example, "#_ P" with a total of 1200
            // becomes the decimal text for 1200 followed by " P".
            String formattedText = format.replace("#_", getDecimalFromNumber(pointsInfo.getTotalAmount(), minFractionDigits));
            label.setText(formattedText);
        }

        label.stopActivityIndicator();
    }

    private void updatePointsLabelForProduct(PapyrusLabel label, StoreProduct product) {
        long pointsAmount = getMainStore().getAmountOfPointsForProduct(product);
        String type = product.getPointsType();

        // Unlike the points variant, a product may have no points type; null falls through to the
        // decimal branch.
        if (type != null && type.equals("time")) {
            String format = label.valueForProperty("format", "HH:mm:ss");
            label.setText(getStringFromTime(pointsAmount, format));
        }
        else {
            int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            String format = label.formatForProperty("format", "#_");
            String formattedText = format.replace("#_", getDecimalFromNumber(pointsAmount, minFractionDigits)) ;
            label.setText(formattedText);
        }

        label.stopActivityIndicator();
    }

    private void updateRefillLabelForPoints(PapyrusLabel label, StorePoints points) {
        PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
        Date refillDate = pointsInfo.getRefillDate();

        // A refill date in the past hides the label. With no refill date at all, the label shows
        // its static "text" property instead.
        if (refillDate != null) {
            if (new Date().after(refillDate)) {
                label.setHidden(true);
            }
            else {
                label.setText(getExpiryStringFromDate(refillDate));
                label.setHidden(false);
            }
        }
        else {
            label.setText(label.valueForProperty("text"));
            label.setHidden(false);
        }

        label.stopActivityIndicator();
    }

    private void updateSubscribeButtonForMembership(PapyrusButton button, StoreMembership membership) {
        // An active membership always shows the done text and is disabled, regardless of pricing.
        if (getMainStore().isMembershipValid(membership)) {
            button.setLabel(BKResources.getLocalizedString(R.string.label_membership_done, "가입 완료"));
            button.setEnabled(false);
            button.stopActivityIndicator();
        }
        else {
            PricingProduct pricingProduct = getPricingProductForObjectView(button);

            // Until the pricing product can be purchased, the label, enabled state and activity
            // indicator are left as they were.
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String labelText = button.valueForProperty("label", null);
                // A configured "label" property wins over the store price.
                button.setLabel(labelText != null ? labelText : pricingProduct.getDefaultPrice());
                button.setEnabled(true);
                button.stopActivityIndicator();
            }
        }
    }

    private void updateSubscribeDateLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        if (subscriptionInfo != null && subscriptionInfo.getCreatedDate() != null)
            label.setText(getStringFromDate(subscriptionInfo.getCreatedDate(), format, locale, usesBestFormat));
        else
            label.setText(null);
    }

    private void updateExpiredDateLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        String format = label.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null)
            label.setText(getStringFromDate(subscriptionInfo.getExpiredDate(), format, locale, usesBestFormat));
        else
            label.setText(null);
    }

    private void updateExpiryLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);

        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            // Expiry here follows the subscription's own validity, not a comparison of the expiry
            // date with the current time.
            if (!subscriptionInfo.isValid()) {
                label.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                label.setHidden(hidesWhenExpired);
            }
            else {
                label.setText(getExpiryStringFromDate(subscriptionInfo.getExpiredDate()));
                label.setHidden(false);
            }
        }
        else {
            label.setHidden(true);
        }

        // This must stay last, because it overrides every visibility set above.
        if (mExpiryLabelsHidden) {
            label.setHidden(true);
        }
    }

    private void updateMembershipNumberLabelForMembership(PapyrusLabel label, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        if (subscriptionInfo != null) {
            String membershipNumber = subscriptionInfo.getNumber();
            String barcodeGuard = label.valueForProperty("barcode-guard", null);
            // The guard wraps both ends: a guard of "*" and the number "1234" give "*1234*".
            label.setText(barcodeGuard != null ? String.format("%s%s%s", barcodeGuard, membershipNumber, barcodeGuard) : membershipNumber);
        }
        else {
            label.setText(null);
        }
    }

    private void updateMediaButtonForURL(PapyrusButton button, Uri url) {
        String type = button.valueForProperty("type");
        String media = button.valueForProperty("media", "audio");

        // For "play", the button is selected while the URL is playing. For "pause", the button is
        // enabled only while the URL is playing and selected otherwise.
        if (type.equals("play")) {
            button.setEnabled(canPlayWithURLForMedia(url, media));
            button.setSelected(isPlayingURLForMedia(url, media));
        }
        else if (type.equals("pause")) {
            button.setEnabled(isPlayingURLForMedia(url, media));
            button.setSelected(!isPlayingURLForMedia(url, media));
        }
        else if (type.equals("record")) {
            button.setSelected(isRecordingURLForMedia(url, media));
        }
    }

    private void updateMediaLabelForURL(PapyrusLabel label, Uri url) {
        String type = label.valueForProperty("type");
        String media = label.valueForProperty("media", "audio");

        if (type.equals("play")) {

        }
        else if (type.equals("record")) {
            
        }
    }

    private void updateMediaProgressViewForURL(PapyrusProgressView progressView, Uri url) {
        String type = progressView.valueForProperty("type");
        String media = progressView.valueForProperty("media", "audio");

        if (type.equals("play")) {

        }
        else if (type.equals("record")) {

        }
    }

    private void updateMediaSliderForURL(PapyrusSlider slider, Uri url) {
        String type = slider.valueForProperty("type");
        String media = slider.valueForProperty("media", "audio");

        if (type.equals("play")) {

        }
        else if (type.equals("record")) {

        }
    }

    private void updateNoticeMarkForCatalog(PapyrusObjectView markView, StoreCatalog catalog) {
        if (getMainStore().hasNewNoticesForCatalog(catalog))
            markView.setHidden(false);
        else
            markView.setHidden(true);
    }

    private void updateInfoLabelForType(PapyrusLabel label, String type) {
        String format = label.formatForProperty("format", "#_");

        if (type.equals("user-id")) {
            CloudSession session = MainCloud.getMainCloud().getSession();

            // With no session or user info, the previous text is kept.
            if (session != null)
                label.setText(format.replace("#_", session.getUserID()));
        }
        else if (type.equals("user-email")) {
            UserInfo userInfo = MainCloud.getMainCloud().getUserInfo();

            if (userInfo != null)
                label.setText(format.replace("#_", userInfo.getEmail()));
        }
        else if (type.equals("device-id")) {
            label.setText(format.replace("#_", UIDevice.getCurrentDevice().getUniqueIdentifier()));
        }
        else if (type.equals("os-version")) {
            label.setText(format.replace("#_", UIDevice.getCurrentDevice().getSystemVersion()));
        }
        else if (type.equals("app-version")) {
            label.setText(format.replace("#_", PapyrusAppInfo.getSharedInfo().getAppVersion()));
        }
        else if (type.equals("catalog-version")) {
            label.setText(format.replace("#_", mCatalog.getVersion()));
        }
    }

    private void updateDateLabel(PapyrusLabel label, Date date) {
        String format = label.valueForProperty("format", "yyyy-MM-dd HH:mm:ss");
        NSLocale locale = label.localeForProperty("locale");
        boolean usesBestFormat = label.boolValueForProperty("uses-best-format", false);

        // A date stored for this label replaces the argument.
        Date savedDate = mDatesDict.get(label);
        if (savedDate != null)
            date = savedDate;

        // "expiry" and "ago" are keywords, not date patterns. Any other format is passed on as a
        // date pattern.
        if (format.equals("expiry")) {
            boolean hidesWhenExpired = label.boolValueForProperty("hides-when-expired", false);
            if (new Date().after(date)) {
                label.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                label.setHidden(hidesWhenExpired);
            }
            else {
                label.setText(getExpiryStringFromDate(date));
                label.setHidden(false);
            }
        }
        else if (format.equals("ago")) {
            boolean hidesWhenInvalid = label.boolValueForProperty("hides-when-invalid", false);
            // A future date cannot be shown as elapsed time, so it gets the unknown text and
            // optionally hides.
            if (new Date().before(date)) {
                label.setText(BKResources.getLocalizedString(R.string.label_ago_invalid, "알 수 없음"));
                label.setHidden(hidesWhenInvalid);
            }
            else {
                label.setText(getAgoStringFromDate(date));
                label.setHidden(false);
            }
        }
        else {
            // This branch does not touch visibility; only the expiry and ago branches change it.
            label.setText(getStringFromDate(date, format, locale, usesBestFormat));
        }
    }

    private void updateTimeLabel(PapyrusLabel label, double value) {
        String format = label.valueForProperty("format", "HH:mm:ss");
        // The value is in seconds and is scaled to milliseconds: 90.5 becomes 90500.
        label.setText(getStringFromTime((long)(value * 1000), format));
    }

    private void updateTimeProgressView(PapyrusProgressView progressView, double value, double maxValue) {
        double progress = value;

        // Inverted views show the remaining time instead of the elapsed time.
        if (progressView.boolValueForProperty("inverts-value", false))
            progress = Math.max(maxValue - value, 0);

        // This only ever hides the view. Nothing here shows it again once the value drops back
        // below the maximum.
        if (value >= maxValue && progressView.boolValueForProperty("hides-when-expired", false)) {
            progressView.setHidden(true);
        }

        // The range always starts at 0, so the value and the maximum must be on the same scale.
        progressView.setMinValue(0.0f);
        progressView.setMaxValue((float)maxValue);
        progressView.setProgress((float)progress);
    }

    private void updateActionButtons() {
        for (PapyrusButton button : mActionButtons) {
            String type = button.valueForProperty("type");

            // Only "bgm" buttons are refreshed here; every other action button type is left
            // unchanged.
            if (type.equals("bgm")) {
                button.setSelected(isPlayingBGM());
            }
        }
    }
    // util methods
    protected boolean containsItemsForProductInBookcase(StoreProduct product, String catalogIdentifier) {
        for (String itemIdentifier : NSArray.safeArray(product.getItems())) {
            if (!getBookcaseStorage().containsItemForIdentifier(itemIdentifier, catalogIdentifier)) {
                return false;
            }
        }

        return true;
    }
    protected boolean canOpenItem(StoreItem storeItem) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (myBooksItem.hasValidBook()) {
            return true;
        }

        return false;
    }
    protected boolean canUpdateItem(StoreItem storeItem) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (getBooksStorage().canUpdateItem(myBooksItem)) {
            return true;
        }

        return false;
    }
    protected boolean isDownloadingItem(StoreItem storeItem) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (getBooksStorage().isDownloadingItem(myBooksItem)) {
            return true;
        }

        return false;
    }
    protected boolean containsItemInDownloadQueue(StoreItem storeItem) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (getBooksStorage().containsItemInDownloadQueue(myBooksItem)) {
            return true;
        }

        return false;
    }
    protected Date getExpiredDateForProduct(StoreProduct product) {
        String itemIdentifier = NSArray.safeArray(product.getItems()).size() > 0 ? product.getItems().get(0) : null;
        CloudItem cloudItem = itemIdentifier != null ? getMainCloud().getItemForIdentifier(itemIdentifier) : null;
        if (cloudItem != null) {
            return cloudItem.getExpiredDate();
        }

        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
        if (purchaseInfo != null) {
            return purchaseInfo.getExpiredDate();
        }

        return null;
    }
    protected double getExpireTimeForTimeSource(String timeSource) {
        return mDelegate != null ? mDelegate.storeViewGetExpireTimeForTimeSource(this, timeSource) : 0;
    }
    protected double getDurationForTimeSource(String timeSource) {
        return mDelegate != null ? mDelegate.storeViewGetDurationForTimeSource(this, timeSource) : 0;
    }
    protected boolean shouldNoticeMarksVisible() {
        return getMainStore().hasNewNoticesForCatalog(mCatalog);
    }
    protected boolean canPlayWithURLForMedia(Uri uri, String media) {
        if (getDelegate() != null) {
            return getDelegate().storeViewCanPlayWithURLForMedia(uri, media);
        }

        return false;
    }
    protected boolean isPlayingURLForMedia(Uri uri, String media) {
        if (getDelegate() != null) {
            return getDelegate().storeViewIsPlayingURLForMedia(uri, media);
        }

        return false;
    }
    protected boolean isRecordingURLForMedia(Uri uri, String media) {
        if (getDelegate() != null) {
            return getDelegate().storeViewIsRecordingURLForMedia(uri, media);
        }

        return false;
    }
    protected boolean isPlayingBGM() {
        return mDelegate != null ? mDelegate.isPlayingBGMForStoreView(this) : false;
    }

    protected void setDownloadingViewForItem(PapyrusObjectView view, StoreItem storeItem) {
        if (mDownloadingItemViews == null) {
            mDownloadingItemViews = new ArrayList<>();
        }

        if (!mDownloadingItemViews.contains(view)) {
            mDownloadingItemViews.add(view);
        }

        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }
    protected void setDownloadingViewForFile(PapyrusObjectView view, StoreFile storeFile) {
        if (mDownloadingFileViews == null) {
            mDownloadingFileViews = new ArrayList<>();
        }

        if (!mDownloadingFileViews.contains(view)) {
            mDownloadingFileViews.add(view);
        }

        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }
    protected void resetDownloadingViews() {
        if (mDownloadingItemViews != null) {
            mDownloadingItemViews.clear();
            mDownloadingItemViews = null;
        }
        if (mDownloadingFileViews != null) {
            mDownloadingFileViews.clear();
            mDownloadingFileViews = null;
        }

        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
    }
    protected void updateDownloadingViews() {
        if (mDownloadingItem != null) {
            for (PapyrusObjectView view : NSArray.<PapyrusObjectView>safeArray(mDownloadingItemViews)) {
                if (view instanceof PapyrusButton) {
                    PapyrusButton button = (PapyrusButton)view;
                    updateDownloadingButtonForItem(button, mDownloadingItem);
                }
                else if (view instanceof PapyrusLabel) {
                    PapyrusLabel label = (PapyrusLabel)view;
                    updateDownloadingLabelForItem(label, mDownloadingItem);
                }
            }
        }

        if (mDownloadingFile != null) {
            for (PapyrusObjectView view : NSArray.<PapyrusObjectView>safeArray(mDownloadingFileViews)) {
                if (view instanceof PapyrusButton) {
                    PapyrusButton button = (PapyrusButton)view;
                    updateDownloadingButtonForFile(button, mDownloadingFile);
                }
                else if (view instanceof PapyrusLabel) {
                    PapyrusLabel label = (PapyrusLabel)view;
                    updateDownloadingLabelForFile(label, mDownloadingFile);
                }
            }
        }
    }
    protected void startDownloadingTimer() {
        // it works on main thread
        mDownloadingTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mDownloadingTimer != null) {
                    handleDownloadingTimer();
                }
            }
        });
    }
    protected void stopDownloadingTimer() {
        mDownloadingTimer.cancel();
        mDownloadingTimer = null;
    }
    protected void handleDownloadingTimer() {
        updateDownloadingViews();
    }

    /**
     * loads JavaScript contents of the file, creates a new script context and call handler
     * @param path scriptPath
     * @param handler scriptContext handler
     */
    protected void loadScriptContentsOfFileWithHandler(String path, final RunBlock handler) {
        addOperation(new Runnable() {
            @Override
            public void run() {
                String contents = getResourceLoader().getStringWithContentsOfFile(path);
                if (contents != null) {
                    final String scriptString = contents;
                    String basePath = NSString.getStringByDeletingLastPathComponent(path);
                    final String filename = NSString.getLastPathComponent(path);
                    getScriptRuntime().createContextForBasePathWithHandler(basePath, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            BKScriptContext context = (BKScriptContext)param;
                            context.setFilename(filename);
                            configureScriptContext(context);
                            context.evaluateScript(scriptString);

                            handler.run(context);
                        }
                    });
                }
            }
        });
    }

    /**
     * configures script context
     * @param scriptContext new script context
     */
    protected void configureScriptContext(BKScriptContext scriptContext) {
        JSFunction require = new JSFunction(scriptContext, "function") {
            public Object function(String modulePath) {
                BKScriptContext context = (BKScriptContext)getContext();

                // try current store
                Object result = null;
                String scriptPath = getScriptPathForModuleName(modulePath, mCatalog, context);
                String storeBasePath = mCatalog.isEmbedded() ? mCatalog.getAssetPath() : mCatalog.getResourcePath();
                if (scriptPath == null) {
                    if (!mCatalog.getName().equals("MainApp")) {
                        StoreCatalog mainCatalog = getMainStore().getCatalogForIdentifier("MainApp");
                        scriptPath = getScriptPathForModuleName(modulePath, mainCatalog, context);
                        storeBasePath = mainCatalog.isEmbedded() ? mainCatalog.getAssetPath() : mainCatalog.getResourcePath();
                    }
                }
                if (scriptPath != null) {
                    result = context.getCachedModuleForKey(scriptPath);
                    if (result == null) {
                        String scriptString = getResourceLoader().getStringWithContentsOfFile(scriptPath);
                        if (scriptString != null) {
                            result = context.evaluateScriptAtPath(scriptString, scriptPath, modulePath);
                        }
                        if (result != null && !JSObjectUtils.isUndefined(context, result)) {
                            HashMap<String, String> env = new HashMap<>();
                            String relativePath = getRelativePathForScriptPath(scriptPath, storeBasePath);
                            env.put("path", relativePath);
                            env.put("dir-path", NSString.getStringByDeletingLastPathComponent(relativePath));
                            env.put("module", modulePath);
                            JSObjectUtils.setValueForKey(context, result, "__ENV__", env);
                            context.cacheModuleForKey(scriptPath, result);
                        }
                    }
                }
                else {
                    // call __internal_require by default
                    result = callWithArguments(
                            context,
                            "__internal_require",
                            NSArray.getArrayWithObjects(new Object[]{modulePath}));
                }

                return result;
            }
        };
        scriptContext.setObjectForKeyedSubscript("__internal_require", scriptContext.getObjectForKeyedSubscript("require"));
        scriptContext.setObjectForKeyedSubscript("require", require);

        JSFunction include = new JSFunction(scriptContext, "function") {
            public Object function(String relativePath) {
                BKScriptContext context = (BKScriptContext)getContext();

                String scriptPath = getScriptPathNamed(relativePath, context);
                String currentPath = context.getTopScriptPath() != null ?
                        context.getTopScriptPath() :
                        context.getBasePath();
                if (context.getCachedModuleForKey(scriptPath) == null) {
                    String scriptString = getResourceLoader().getStringWithContentsOfFile(scriptPath);
                    if (scriptString != null) {
                        Object result = context.evaluateScriptAtPath(scriptString, scriptPath);
                        if (result != null && !JSObjectUtils.isUndefined(context, result)) {
                            HashMap<String, String> env = new HashMap<>();
                            String basePath = currentPath;
                            String relativeScriptPath = getRelativePathForScriptPath(scriptPath, basePath);
                            env.put("path", relativeScriptPath);
                            env.put("dir-path", NSString.getStringByDeletingLastPathComponent(relativeScriptPath));
                            JSObjectUtils.setValueForKey(context, result, "__ENV__", env);
                            context.cacheModuleForKey(scriptPath, result);
                        }

                        return result;
                    }
                }

                // call __internal_include by default
                return callWithArguments(
                        context,
                        "__internal_include",
                        NSArray.getArrayWithObjects(new Object[]{scriptPath, true}));
            }
        };
        scriptContext.setObjectForKeyedSubscript("__internal_include", scriptContext.getObjectForKeyedSubscript("include"));
        scriptContext.setObjectForKeyedSubscript("include", include);

        JSFunction fetch = new JSFunction(scriptContext, "function") {
            public Object function(String urlString, Object param1, HashMap<String, Object> param2) {
                BKScriptContext context = (BKScriptContext)getContext();

                ArrayList<Object> args = new ArrayList<Object>();

                HashMap<String, Object> params = (HashMap<String, Object>)param1;
                if (NSDictionary.getBoolForKey(param2, "includes-session-headers")) {
                    params = getFetchParamsAddingSessionHeaders(params);
                }

                args.add(urlString);

                if (params != null) {
                    args.add(params);
                }

                return callWithArguments(context, "__internal_fetch", args);
            }
        };
        scriptContext.setObjectForKeyedSubscript("__internal_fetch", scriptContext.getObjectForKeyedSubscript("fetch"));
        scriptContext.setObjectForKeyedSubscript("fetch", fetch);

        JSFunction read = new JSFunction(scriptContext, "function") {
            public Object function(final String root, final String pathname, final Object env) {
                BKScriptContext context = (BKScriptContext)getContext();
                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        PapyrusResourceLoader loader = getResourceLoaderForVariables((HashMap<String, Object>)env);
                        String path = getPathForRootPath(root, pathname);

                        if (path != null) {
                            String capsuledFileData = loader.getStringWithContentsOfFile(path);
                            String fileData = capsuledFileData != null ? capsuledFileData : BKFileManager.getStringWithContentsOfFile(path);
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{fileData}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("read", read);

        JSFunction write = new JSFunction(scriptContext, "function") {
            public Object function(final String root, final String pathname, final String contents) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        String path = getPathForRootPath(root, pathname);
                        String basePath = NSString.getStringByDeletingLastPathComponent(path);
                        if (!BKFileManager.directoryExistsAtPath(basePath)) {
                            BKFileManager.createDirectoryAtPath(basePath, true);
                        }
                        if (NSString.writeToFile(contents, path, true)) {
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{path}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("write", write);

        JSFunction exist = new JSFunction(scriptContext, "function") {
            public Object function(final String root, final String pathname) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        String path = getPathForRootPath(root, pathname);
                        if (path != null && (BKAssetManager.fileExistsAtPath(path) || BKFileManager.fileExistsAtPath(path))) {
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{path}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("exist", exist);

        JSFunction download = new JSFunction(scriptContext, "function") {
            public Object function(final String urlString, final String root, final String pathname) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(final Object resolve, final Object reject) {
                        final BKScriptContext context = (BKScriptContext)getContext();
                        BKScriptDownloader downloader = new BKScriptDownloader(context);

                        String path = getPathForRootPath(root, pathname);
                        String basePath = NSString.getStringByDeletingLastPathComponent(path);
                        if (!BKFileManager.directoryExistsAtPath(basePath)) {
                            BKFileManager.createDirectoryAtPath(basePath, true);
                        }

                        final String newpath = path;
                        downloader.downloadFileAtURL(NSURL.getURLWithString(urlString), path, new RunBlock() {
                            @Override
                            public void run(Object data) {
                                if ((byte[])data != null) {
                                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{newpath}));
                                }
                                else {
                                    context.callWithArguments(reject, null);
                                }

                                releaseValue(resolve);
                                releaseValue(reject);
                            }
                        });
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("download", download);

        JSFunction zip = new JSFunction(scriptContext, "function") {
            public Object function(final String pathname, final String root, final String output) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        String zipPath = getPathForRootPath(root, output);

                        if (zipPath != null) {
                            ZipArchive.createZipFileAtPath(zipPath, pathname);
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{zipPath}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("zip", zip);

        JSFunction unzip = new JSFunction(scriptContext, "function") {
            public Object function(final String zipfile, final String root, final String output) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        String destPath = getPathForRootPath(root, output);

                        if (destPath != null) {
                            ZipArchive.unzipFileAtPath(zipfile, destPath);
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{destPath}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("unzip", unzip);
        scriptContext.setObjectForKeyedSubscript("$data", getTemplateVariables());
        scriptContext.setObjectForKeyedSubscript("$env", getEnvironment());
        if (mDelegate instanceof StoreViewBaseController) {
            scriptContext.setObjectForKeyedSubscript("controller", new StoreViewBaseController.Bridge(scriptContext, (StoreViewBaseController)mDelegate));
        }
        scriptContext.setObjectForKeyedSubscript("view", new Bridge(scriptContext, this));
        if (getOwner() != null) {
            scriptContext.setObjectForKeyedSubscript("owner", new PapyrusObjectView.Bridge(scriptContext, getOwner()));
        }
    }
    
    //------------------------------------------------------------------------
    // BKScriptContext helpers
    //------------------------------------------------------------------------
    protected void deactivateScriptContext(BKScriptContext context) {
        // Teardown runs as an operation queued on the context rather than right away. The
        // controller, view and owner bridges are released before the context itself, which goes
        // last.
        context.addOperation(new Runnable() {
            @Override
            public void run() {
                StoreViewBaseController.Bridge controllerBridge = (StoreViewBaseController.Bridge)context.getObjectForKeyedSubscript("controller");
                if (controllerBridge != null) {
                    controllerBridge.deactivate();
                    controllerBridge.release();
                }
                
                StoreBaseView.Bridge viewBridge = (StoreBaseView.Bridge)context.getObjectForKeyedSubscript("view");
                if (viewBridge != null) {
                    viewBridge.deactivate();
                    viewBridge.release();
                }

                PapyrusObjectView.Bridge ownerBridge = (PapyrusObjectView.Bridge)context.getObjectForKeyedSubscript("owner");
                if (ownerBridge != null) {
                    ownerBridge.deactivate();
                    ownerBridge.release();
                }

                // Release context!
                context.deactivate();
                context.release();
            }
        });
    }

    /**
     * Search order is "<module>.js", then "<topModulePath>/<module>.js", then "<module>/index.js",
     * then "<topModulePath>/<module>/index.js", all under "Scripts". Returns null when none is
     * found.
     */
    protected String getScriptPathForModuleName(String moduleName, StoreCatalog catalog, BKScriptContext context) {
        // File
        String scriptFileName = NSString.getStringByAppendingPathExtension(moduleName, "js");
        String scriptPath = catalog.getResourcePathWithName(scriptFileName, "Scripts");
        if (scriptPath == null) {
            // ~ 기준 경로에서 찾음
            String topModulePath = context.getTopModulePath();
            if (topModulePath != null && topModulePath.length() > 0) {
                String relativeScriptFileName = NSString.getStringByAppendingPathComponent(topModulePath, scriptFileName);
                scriptPath = catalog.getResourcePathWithName(relativeScriptFileName, "Scripts");
            }
        }

        // Directory + file
        if (scriptPath == null) {
            String indexScriptFileName = NSString.getStringByAppendingPathComponent(moduleName, "index.js");
            scriptPath = catalog.getResourcePathWithName(indexScriptFileName, "Scripts");

            if (scriptPath == null) {
                // ~ 기준 경로에서 찾음
                String topModulePath = context.getTopModulePath();
                if (topModulePath != null && topModulePath.length() > 0) {
                    topModulePath = NSString.getStringByAppendingPathComponent(topModulePath, moduleName);
                    indexScriptFileName = NSString.getStringByAppendingPathComponent(topModulePath, "index.js");
                    scriptPath = catalog.getResourcePathWithName(indexScriptFileName, "Scripts");
                }
            }
        }

        return scriptPath;
    }
    
    protected String getScriptPathNamed(String scriptName, BKScriptContext context) {
        String scriptPath = NSString.getStringByAppendingPathComponent(context.getBasePath(), scriptName);

        // With a module loader, "~/" resolves against the parent of the base path: "~/a.js" with
        // base "x/mod" gives "x/a.js". Otherwise it resolves against the base path itself.
        if (NSString.hasPrefix(scriptName, "~/")) {
            String relativeScriptPath = scriptName.substring(2);
            if (getResourceLoader() instanceof PapyrusModuleResourceLoader) {
                scriptPath = NSString.getStringByAppendingPathComponent(NSString.getStringByDeletingLastPathComponent(context.getBasePath()), relativeScriptPath);
            } else {
                scriptPath = NSString.getStringByAppendingPathComponent(context.getBasePath(), relativeScriptPath);
            }
        }

        // "./" resolves against the top script path when there is one, and against the base path
        // otherwise.
        if (NSString.hasPrefix(scriptName, "./")) {
            String relativeScriptPath = scriptName.substring(2);
            scriptPath = NSString.getStringByAppendingPathComponent((context.getTopScriptPath() != null) ? context.getTopScriptPath() : context.getBasePath(), relativeScriptPath);
        }

        return scriptPath;
    }

    protected String getRelativePathForScriptPath(String scriptPath, String basePath) {
        // Every occurrence of "<basePath>/" is removed, not just a leading one. With base "s",
        // "s/lib/a.js" becomes "lib/a.js", and a module loader turns that into "../lib/a.js".
        String relativePath = scriptPath.replace(String.format("%s/", basePath), "");
        if (getResourceLoader() instanceof PapyrusModuleResourceLoader) {
            relativePath = String.format("../%s", relativePath);
        }
        return relativePath;
    }

    protected PapyrusResourceLoader getResourceLoaderForVariables(HashMap<String, Object> variables) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // Wraps the loader only when there are variables. A null or empty map returns the plain
        // loader.
        if (variables != null && variables.size() > 0) {
            resourceLoader = new PapyrusTemplateResourceLoader(resourceLoader, null, NSDictionary.toVariables(variables));
        }
        return resourceLoader;
    }

    //------------------------------------------------------------------------
    // Cloud session
    //------------------------------------------------------------------------
    protected HashMap<String, Object> getFetchParamsAddingSessionHeaders(HashMap<String, Object> params) {
        // Both the params and the headers are copied into new maps, so the caller's maps are not
        // changed. The device and app headers below overwrite caller headers with the same names.
        HashMap<String, Object> fetchParams = new HashMap<String, Object>(NSDictionary.safeDictionary(params));
        HashMap<String, Object> headers = new HashMap<String, Object>(NSDictionary.safeDictionary(NSDictionary.getDictionaryForKey(params, "headers")));

        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();

        String bundleIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String bundleVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        headers.put("Device-Identifier", deviceIdentifier);
        headers.put("Device-Type", deviceType);
        headers.put("OS-Version", osVersion);

        headers.put("App-Identifier", bundleIdentifier);
        headers.put("App-Version", bundleVersion);
        headers.put("Sbml-Version", sbmlVersion);

        // Session-Key is sent only when the main cloud has a session.
        if (getMainCloud().getSession() != null) {
            headers.put("Session-Key", getMainCloud().getSession().getSessionKey());
        }

        fetchParams.put("headers", headers);
        return fetchParams;
    }

    //------------------------------------------------------------------------
    // Path helpers
    //------------------------------------------------------------------------
    protected PapyrusResourceLoader getModuleLoaderForDisplayUnit(DisplayUnit displayUnit) {
        // Values in the environment override those in the data dict. An empty dir-path is passed
        // on as null, and no subview means no loader.
        String subview = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subview", getContainingSubview());
        String moduleDirectory = NSDictionary.getStringForKey(displayUnit.getDataDict(), "dir-path", "");
        if (displayUnit.getEnvironment() != null) {
            subview = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subview", subview);
            moduleDirectory = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "dir-path", moduleDirectory);
        }

        PapyrusResourceLoader moduleLoader = (subview != null) ? getModuleLoaderForSubView(subview, (moduleDirectory.length() > 0) ? moduleDirectory : null) : null;
        return moduleLoader;
    }

    protected PapyrusResourceLoader getModuleLoaderForSubView(String subview, String moduleDirectory) {
        // A display unit is looked up in the "MainApp" catalog. Returns null when the subview has
        // none.
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubView(subview);
        if (displayUnit != null) {
            PapyrusResourceLoader moduleLoader = null;

            //
            // 1) catalog 읽어오기
            //
            String catalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "catalog", "");
            // An empty "catalog" entry keeps the "MainApp" catalog.
            if (catalogIdentifier.length() > 0) {
                catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            }

            //
            // 2) subcatalog 읽어오기
            //
            String subcatalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subcatalog", "");
            // With no subcatalog given, the "__MAIN__" subcatalog supplies the module.
            if (subcatalogIdentifier.length() <= 0) {
                subcatalogIdentifier = "__MAIN__";
            }
            String moduleIdentifier = getModuleForSubcatalogOfCatalog(catalog, subcatalogIdentifier);

            //
            // 3) moduleDirectory 읽어오기
            //
            String moduleDirectoryPath = moduleIdentifier;
            // With module "m", dir "d" gives "m/d" and dir "~/d" gives "d". With no module, "d" is
            // used as is.
            if (moduleDirectory != null) {
                if (moduleDirectory.startsWith("~/")) {
                    // 서브카탈로그 경로를 무시하고, 루트카탈로그 경로를 사용함
                    moduleDirectoryPath = moduleDirectory.substring(2);
                } else {
                    if (moduleIdentifier != null) {
                        // 서브 카탈로그 경로내에서 상대경로 사용
                        moduleDirectoryPath = NSString.getStringByAppendingPathComponent(moduleIdentifier, moduleDirectory);
                    } else {
                        // 서브카탈로그 경로가 없다면 그냥 설정하면 됨.
                        moduleDirectoryPath = moduleDirectory;
                    }
                }
            }

            //
            // 4) ModuleLoader 생성
            //
            if (moduleDirectoryPath != null) {
                StoreResourceLoader storeResourceLoader = catalog.getResourceLoader();
                PapyrusCatalogResourceLoader catalogResourceLoader = new PapyrusCatalogResourceLoader(catalog.getCatalog(), moduleDirectoryPath);
                moduleLoader = new PapyrusModuleResourceLoader(storeResourceLoader, catalogResourceLoader);
            } else {
                // With neither a module nor a directory, the catalog's own loader is used without
                // module scoping.
                moduleLoader = catalog.getResourceLoader();
            }

            return moduleLoader;
        }

        return null;
    }

    protected String getModuleForSubcatalogOfCatalog(StoreCatalog catalog, String subcatalog) {
        // Returns null both when there is no display unit and when its "module" entry is empty.
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalog);
        if (displayUnit != null) {
            String moduleIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "module", "");
            if (moduleIdentifier.length() > 0) {
                return moduleIdentifier;
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    // Object cache
    //------------------------------------------------------------------------
    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper objectHelper) {
        // A reused view gets the given sbmlView as its delegate and this view as its owner.
        PapyrusObjectView objectView = getCachedViewForObject(object, objectHelper);
        if (objectView != null) {
            objectView.setDelegate(sbmlView);
            objectView.setOwner(this);
        }
        return objectView;
    }

    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // Loops over a copy because the matching entry is removed from mObjectCache inside the
        // loop. Only the first object of the same type whose view matches is reused, and removing
        // it stops the same view being handed out twice.
        ArrayList<PapyrusObject> toBeArchiveObjects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjectCache));
        for (PapyrusObject toBeArchiveObject : toBeArchiveObjects) {
            if (toBeArchiveObject.getType().equals(object.getType())) {
                PapyrusObjectView resultView = (PapyrusObjectView)toBeArchiveObject.getView();
                if (resultView != null && resultView.isEqualToObject(object)) {
                    // The view is detached from its old parent before it takes the new object, so
                    // the caller can add it elsewhere.
                    resultView.removeFromSuperview();
                    resultView.replaceObject(object, objectHelper);
                    mObjectCache.remove(toBeArchiveObject);
                    return resultView;
                }
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    // Cover view helpers
    //------------------------------------------------------------------------
    protected UIView getPseudoCoverView() {
        // The view is added to this view, and the caller is responsible for removing it. Its place
        // is worked out from this view's current size, 25 dp back from the center with a 50 dp
        // extent, and its background is color 0.
        UIView pseudoCoverView = new UIView(getContext());
        pseudoCoverView.layout((int)((getWidth() / 2.0F) - DisplayUtils.DP2PX(25.0F)),
                (int)((getHeight() / 2.0F) - DisplayUtils.DP2PX(25.0F)),
                (int)((getWidth() / 2.0F) + DisplayUtils.DP2PX(25.0F)),
                (int)((getHeight() / 2.0F) + DisplayUtils.DP2PX(25.0F)));
        pseudoCoverView.setBackgroundColor(0);
        addView(pseudoCoverView);
        return pseudoCoverView;
    }

    //------------------------------------------------------------------------
    // StoreProduct, StorePoints helpers
    //------------------------------------------------------------------------
    protected StoreProduct getRewardProductForObjectView(PapyrusObjectView objectView) {
        String productIdentifier = objectView.valueForProperty("reward-product", null);
        if (productIdentifier != null) {
            return getMainStore().getProductForIdentifier(productIdentifier);
        }
        return null;
    }

    protected PricingProduct getPricingProductForObjectView(PapyrusObjectView objectView) {
        String productIdentifier = objectView.valueForProperty("pricing-product", null);
        if (productIdentifier == null) {
            // Falls back to the "product" property when "pricing-product" is absent.
            productIdentifier = objectView.valueForProperty("product", null);   // @compatibility
        }
        if (productIdentifier != null) {
            PricingProduct product = getMainStore().getPricingProductForQualifiedIdentifier(productIdentifier);
            // The points list is set even when it is null, replacing any list set before on the
            // shared product.
            ArrayList<StorePoints> pointsList = getPointsListForObjectView(objectView);
            if (product != null) {
                product.setPointsList(pointsList);
            }
            return product;
        }
        return null;
    }

    protected ArrayList<StorePoints> getPointsListForObjectView(PapyrusObjectView objectView) {
        ArrayList<String> pointsIdentifiers = objectView.valuesForProperty("points");
        // Returns null when there is no "points" property. Unknown identifiers are skipped, so the
        // list may be shorter than the identifiers or empty.
        if (pointsIdentifiers != null) {
            // 포인트 식별자마다 StorePoints 를 찾아 목록으로 만듦
            ArrayList<StorePoints> pointsList = new ArrayList<StorePoints>();
            for (String pointsIdentifier : pointsIdentifiers) {
                StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);
                if (points != null) {
                    pointsList.add(points);
                }
            }
            return pointsList;
        }
        return null;
    }

    //------------------------------------------------------------------------
    // Path helpers for object views
    //------------------------------------------------------------------------
    protected String getBasePathForObjectView(PapyrusObjectView objectView) {
        // Root path defaults to "catalog", and an empty dir-path is treated like a missing one.
        String rootPath = objectView.valueForProperty("root-path", "catalog");
        String dirPath = objectView.valueForProperty("dir-path", null);

        if (dirPath != null && dirPath.length() > 0) {
            return getPathForRootPath(rootPath, dirPath);
        } else {
            return getPathForRootPath(rootPath, null);
        }
    }

    protected String getPathForRootPath(String rootPath, String dirPath) {
        if (rootPath.startsWith("catalog")) {
            // root-path: catalog, catalog.<identifier>, catalog@data, catalog.<identifier>@data
            Matcher m = NSString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))?");
            PapyrusResourceLoader resourceLoader = getResourceLoader();
            StoreCatalog catalog = mCatalog;

            if (m != null && m.group(2) != null) {
                String catalogIdentifier = m.group(2);
                if (catalogIdentifier.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
                }
            }

            // Only an "@data" suffix picks the data path. When dir-path is given, the path comes
            // from this view's resource loader, so a "catalog.<identifier>" part changes the
            // result only when dir-path is empty.
            if (m != null && m.group(4) != null && m.group(4).equals("data")) {
                if (dirPath != null && dirPath.length() > 0) {
                    return resourceLoader.getDataPathWithName(dirPath);
                } else {
                    return catalog.getDataPath();
                }
            } else {
                if (dirPath != null && dirPath.length() > 0) {
                    return resourceLoader.getResourcePathWithName(dirPath);
                } else {
                    // Embedded catalogs resolve to their asset path and others to their resource
                    // path.
                    return catalog.isEmbedded() ? catalog.getAssetPath() : catalog.getResourcePath();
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
                // Any other root path is taken as a literal directory, with null treated as a safe
                // string.
                return NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), dirPath);
            } else {
                return NSString.safeString(rootPath);
            }
        }
    }

    //------------------------------------------------------------------------
    // Button helpers
    //------------------------------------------------------------------------
    protected boolean disableWhenSelectedForButton(PapyrusButton button) {
        if (button.boolValueForProperty("disable-when-selected", false)) {
            return true;
        }

        return false;
    }

    protected boolean hidesWhenSelectedForButton(PapyrusButton button) {     // hidesWhenDisabled + disableWhenSelected
        if (button.boolValueForProperty("hides-when-selected", false)) {
            return true;
        }

        // hides-when-disabled 와 disable-when-selected 속성이 함께 있으면 숨김
        if (button.boolValueForProperty("hides-when-disabled", false) &&
                button.boolValueForProperty("disable-when-selected", false)) {
            return true;
        }

        return false;
    }

    //------------------------------------------------------------------------
    // Resource helpers
    //------------------------------------------------------------------------
    protected UIImage getResourceImageNamed(String filename) {
        // The catalog image is tried first and the app's own resource image second.
        UIImage image = mCatalog.getResourceImageNamed(filename);
        if (image == null) {
            image = UIImage.getResourceImageNamed(filename);
        }
        return image;
    }

    protected String getSoundPathWithName(String name) {
        String soundPath = mCatalog.getResourcePathWithName(name, "Sounds");
        // When the catalog has no such sound file, the bare name is returned so it can be resolved
        // elsewhere.
        if (!BKFileManager.fileExistsAtPath(soundPath)) {
            soundPath = name;
        }
        return soundPath;
    }

    //------------------------------------------------------------------------
    // Date helpers
    //------------------------------------------------------------------------
    protected Date getDateFromString(String dateString, String formatString, NSLocale locale, NSTimeZone timeZone) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(getAppID());
        // The formatter is shared per app ID, so setting the format, locale and time zone and then
        // parsing must happen under one lock. A null locale or time zone leaves whatever the last
        // caller set on the shared formatter.
        synchronized (formatter) {
            formatter.setDateFormat(formatString);
            if (locale != null) {
                formatter.setLocale(locale);
            }

            if (timeZone != null) {
                formatter.setTimeZone(timeZone);
            }

            Date date = formatter.getDateFromString(dateString);

            return date;
        }
    }

    protected String getStringFromDate(Date date, String formatString, NSLocale locale, boolean isBestDateFormat) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(getAppID());
        if (isBestDateFormat) {
            if (locale == null) {
                locale = NSLocale.getCurrentLocale();
            }
            // The pattern is replaced by the locale's best form of it, so the string passed in
            // acts as a template, not a literal format.
            formatString = NSDateFormatter.getBestDateFormatForLocale(locale, formatString);
        }
        synchronized (formatter) {
            formatter.setDateFormat(formatString);
            if (locale != null) {
                formatter.setLocale(locale);
            }
            return formatter.getStringFromDate(date);
        }
    }

    protected String getStringFromTime(long millis, String formatString) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(getAppID());
        synchronized (formatter) {
            Date date = new Date(millis);
            // GMT stays set on the shared formatter after this call, and later calls that pass no
            // time zone will use it.
            formatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            formatter.setDateFormat(formatString);
            return formatter.getStringFromDate(date);
        }
    }

    protected String getExpiryStringFromDate(Date expiresDate) {
        long timeInterval = NSDate.getTimeIntervalSinceNow(expiresDate) / 1000L;  // @unit: sec
        // Seconds are cut down by integer division, so 3 days 5 hours (277200 s) gives day 3,
        // which is not above 3, and hour 77, which shows as "77 hours". Anything from 3600 to 7199
        // s has hour 1 and min 60 or more. Under 60 s but above 0 shows "1 minute", and zero or
        // negative shows as expired.
        int day = (int)(timeInterval / (24 * 60 * 60));
        int hour = (int)(timeInterval / (60 * 60));
        int min = (int)(timeInterval / 60);

        if (day > 3) {
            return String.format(BKResources.getLocalizedString(R.string.label_expiry_days, "%d일 남음"), day);
        } else if (hour > 1) {
            return String.format(BKResources.getLocalizedString(R.string.label_expiry_hours, "%d시간 남음"), hour);
        } else if (hour == 1 && min > 30) {
            return BKResources.getLocalizedString(R.string.label_expiry_1_hour, "1시간 남음");
        } else if (min > 0) {
            return String.format(BKResources.getLocalizedString(R.string.label_expiry_minutes, "%d분 남음"), min);
        } else if (timeInterval > 0) {
            return BKResources.getLocalizedString(R.string.label_expiry_1_minute, "1분 남음");
        } else {
            return BKResources.getLocalizedString(R.string.label_expired, "기간 만료");
        }
    }

    /**
     * Returns a relative label for a past date: minutes or hours for the last day, otherwise a
     * calendar date format. Future dates produce the "unknown" label.
     */
    protected String getAgoStringFromDate(Date date) {
        // Negated so that a past date gives a positive number of whole seconds. For example, 5400
        // s ago gives days 0, hours 1 and minutes 90, which selects the one-hour label.
        long delta = -(NSDate.getTimeIntervalSinceNow(date) / 1000L);

        int days    = (int)(delta / 60L / 60L / 24L);
        int hours   = (int)(delta / 60L / 60L);
        int minutes = (int)(delta / 60L);

        // Any delta of 86400 s or more lands here. Calendar yesterday gets its own format.
        // Otherwise the year is compared with yesterday's year to decide whether to print it.
        if (days > 0) {
            Calendar cal = NSCalendar.getCurrentCalendar();
            NSDateComponents dc_date = NSCalendar.getComponentsFromDate(cal, NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay, date);
            NSDateComponents dc_yesterday = NSCalendar.getComponentsFromDate(cal, NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay, NSDate.yesterday());
            if (NSDateComponents.isEqual(dc_date, dc_yesterday)) {
                String format = BKResources.getLocalizedString(R.string.label_ago_yesterday, "어제 a h:mm");
                return getStringFromDate(date, format, NSLocale.getCurrentLocale(), false);
            } else if (dc_date.year != dc_yesterday.year) {
                String format = BKResources.getLocalizedString(R.string.label_ago_years, "yyyy년 MM월 dd일 a h:mm");
                return getStringFromDate(date, format, NSLocale.getCurrentLocale(), false);
            } else {
                String format = BKResources.getLocalizedString(R.string.label_ago_days, "MM월 dd일 a h:mm");
                return getStringFromDate(date, format, NSLocale.getCurrentLocale(), false);
            }

        } else if (hours > 0 && hours < 24) {
            if (hours > 1) {
                String format = BKResources.getLocalizedString(R.string.label_ago_hours, "%d시간 전");
                return String.format(format, hours);
            } else {
                String format = BKResources.getLocalizedString(R.string.label_ago_1_hour, "1시간 전");
                return format;
            }

        } else if (minutes >= 0 && minutes < 60) {
            if (minutes > 1) {
                String format = BKResources.getLocalizedString(R.string.label_ago_minutes, "%d분 전");
                return String.format(format, minutes);
            } else {
                String format = BKResources.getLocalizedString(R.string.label_ago_1_minute, "1분 전");
                return format;
            }

        } else {
            String format = BKResources.getLocalizedString(R.string.label_ago_invalid, "알 수 없음");
            return format;
        }
    }

    protected String getDecimalFromNumber(float number, int fractionDigits) {
        // Groups thousands and keeps at most three fraction digits. For example, 1234.5 gives
        // "1,234.5" and 0.12345 gives "0.123".
        DecimalFormat formatter = new DecimalFormat("#,##0.###");
        return formatter.format(number);
    }

    /**
     * Only "frame" and "bounds" are recognised; any other type yields null. type must not be null.
     */
    protected Object getGeometryForType(String type) {
        if (type.equals("frame")) {
            return getFrame();
        } else if (type.equals("bounds")) {
            return getBounds();
        }
        return null;
    }

    protected String getNetworkStatus() {
        if (BKNetwork.isNetworkReachable() == false) {
            return "offline";
        } else if (BKNetwork.isCellularNetwork()) {
            return "cellular";
        } else {
            return "wifi";
        }
    }

    protected boolean handleDirectionKeyCode(int keyCode) {
        if (handleDirections(getDirectionsForKeyCode(keyCode))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A diagonal key adds two directions, horizontal first. For example, UP_LEFT gives [Left, Up].
     * An unrelated key code gives an empty list.
     */
    protected ArrayList<BKDirection> getDirectionsForKeyCode(int keyCode) {
        ArrayList<BKDirection> directions = new ArrayList<BKDirection>();

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT) {
            directions.add(BKDirection.Left);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
            directions.add(BKDirection.Right);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
            directions.add(BKDirection.Up);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT) {
            directions.add(BKDirection.Down);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            directions.add(BKDirection.Center);
        }

        return directions;
    }

    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        // Actions that open another view inherit this view's display unit unless one is given
        if (action.equals("detail") || action.equals("page") || action.equals("popup") || action.equals("bottom-sheet")) {
            // An explicit display-unit in the params is left untouched.
            if (mDisplayUnit != null && actionParams.valueForProperty("display-unit") == null) {
                actionParams.setValueForProperty("display-unit", mDisplayUnit.getIdentifier());
            }
        }
        // Without a delegate, the action goes no further than this.
        if (mDelegate != null) {
            mDelegate.storeViewDidFireAction(this, action, actionDispatcher, actionParams);
        }
    }

    protected void performAction(String action, PapyrusActionParams actionParams) {
        // Action names not listed here are ignored.
        if (action.equals("property")) {
            setProperties(actionParams.paramsForProperty("properties"));
        } else if (action.equals("reload")) {
            // These flags are set before reloadData so the reload sees them. They stay set until
            // the next "reload" action overwrites them.
            mKeepsPositionWhenLoading = actionParams.boolValueForProperty("keeps-position", false);
            mSuppressActionWhenLoading = actionParams.boolValueForProperty("suppress-action", false);
            reloadData();
        } else if (action.equals("script")) {
            performScriptForParams(actionParams);
        } else if (action.equals("show")) {
            // With toggle, "show" hides a visible view. Without toggle, it always shows.
            if (actionParams.boolValueForProperty("toggle", false) && isHidden() == false) {
                setHidden(true);
            } else {
                setHidden(false);
            }
        } else if (action.equals("hide")) {
            setHidden(true);
        } else if (action.equals("prompt")) {
            PapyrusActionPrompt prompt = new PapyrusActionPrompt(actionParams, null);
            ArrayList<String> buttonLabels = prompt.getButtonLabels();
            // The cancel label is passed only when the prompt asks for a cancel button.
            promptMessageWithNumber(9999, prompt.getTitle(), prompt.getMessage(),
                    prompt.hasCancelButton() ? BKResources.getLocalizedString(R.string.label_cancel, "취소") : null,
                    buttonLabels);
            // Stored after the prompt is shown, replacing any earlier prompt.
            mActionPrompt = prompt;
        } else if (action.equals("back")) {
            handleBackPressed(false);
        }
    }

    protected void updateParamsForSelectedState(PapyrusActionParams actionParams) {
        String action = actionParams.valueForProperty("action@selected");
        if (action != null) {
            actionParams.setValueForProperty("action", action);
        }
        String script = actionParams.valueForProperty("script@selected");
        if (script != null) {
            actionParams.setValueForProperty("script", script);
        }
        HashMap<String, Object> params = actionParams.paramsForProperty("params@selected");
        for (String key : params.keySet()) {
            // Each value is cast to String, so a non-string value in params@selected throws
            // ClassCastException.
            actionParams.setValueForProperty(key, (String)params.get(key));
        }
    }

    // PapyrusSbmlViewDelegate
    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return getRootViewController();
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return getTabBarItems();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getResourceLoader();
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getFontLoader();
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return isLandscape();
    }

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        return needsBackgroundLoading();
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return getEnvironment();
    }

    @Override
    public void scriptDidFireAction(BKScriptContext scriptContext, String action, HashMap<String, Object> dataDict) {
        // The params are built on the calling thread. The work itself is deferred to the main
        // thread.
        final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(NSDictionary.safeDictionary(dataDict));
        final String actionName = action;

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The view may have disappeared before the block runs; in that case nothing is
                // performed, closed or reported.
                if (mDisappeared == false) {
                    performAction(actionName, actionParams);
                    // Popups and bottom sheets are dismissed only after the action has run, and
                    // analytics are sent last.
                    if (actionParams.boolValueForProperty("close-popup", false) == true) {
                        dismissPopupView();
                    }
                    if (actionParams.boolValueForProperty("close-bottom-sheet", false) == true) {
                        dismissBottomSheetView();
                    }
                    sendAnalyticsEventForParams(actionParams);
                }
            }
        });
    }

    @Override
    public void scriptPropertyWithDataDict(BKScriptContext scriptContext, HashMap<String, Object> dataDict) {
        final HashMap<String, Object> finalDataDict = dataDict;

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDisappeared == false) {
                    setProperties(finalDataDict);
                }
            }
        });
    }

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext scriptContext, String identifier) {
        PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
        // Returns null when no object view has this identifier, so the script sees no object.
        return objectView != null ? new PapyrusObjectView.Bridge(scriptContext, objectView) : null;
    }

    @Override
    public Object scriptGroupForIdentifier(BKScriptContext scriptContext, String identifier) {
        // Every member of the group is wrapped with the same script context.
        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(identifier);
        ArrayList<PapyrusObjectView.Bridge> bridges = new ArrayList<>();
        for (PapyrusObjectView objectView : objectViews) {
            bridges.add(new PapyrusObjectView.Bridge(scriptContext, objectView));
        }
        return bridges;
    }

    @Override
    public Bridge scriptViewForIdentifier(BKScriptContext scriptContext, String identifier) {
        StoreBaseView storeView = getStoreViewForIdentifier(identifier);
        return storeView != null ? new Bridge(scriptContext, storeView) : null;
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        // Without a display unit, both keys return null. A map value writes; any other value
        // reads.
        if (key.equals("display-unit") && mDisplayUnit != null) {
            if (value instanceof HashMap) {
                HashMap<String, Object> dict = (HashMap<String, Object>)value;
                // A non-empty map merges into the unit's data. An empty map fetches the unit again
                // from the catalog by its identifier. Either result is cached.
                if (dict.size() > 0) {
                    mDisplayUnit.appendDataDict(dict);
                } else {
                    mDisplayUnit = mCatalog.getDisplayUnitForIdentifier(mDisplayUnit.getIdentifier(), true);
                }
                mCatalog.cacheDisplayUnit(mDisplayUnit);
                return null;
            } else {
                return mDisplayUnit.getDataDict();
            }

        } else if (key.equals("environment") && mDisplayUnit != null) {
            if (value instanceof HashMap) {
                HashMap<String, Object> dict = (HashMap<String, Object>)value;
                // An empty map leaves the environment unchanged.
                if (dict.size() > 0) {
                    mDisplayUnit.updateEnvironment(dict);
                }
                return null;
            } else {
                return mDisplayUnit.getEnvironment();
            }

        } else {
            return null;
        }
    }

    @Override
    public void scriptGeometryForType(BKScriptContext scriptContext, String type, final Object handler) {
        final BKScriptContext context = scriptContext;
        final String geomType = type;

        // The geometry is read on the main thread. The handler is then queued on the script
        // context rather than called directly from the main thread.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDisappeared == false && handler != null) {
                    final Object geometry = getGeometryForType(geomType);
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            context.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[]{geometry}));
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    @Override
    public void scriptChangeLayout(BKScriptContext scriptContext, final Rect layout) {
        BaseKit.performBlockOnMainThread(new Runnable() {
             @Override
             public void run() {
                 if (mDisappeared == false) {
                     setFrame(layout);
                 }
             }
        });
    }

    @Override
    public void scriptMoveToPoint(BKScriptContext scriptContext, final Point point) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDisappeared == false) {
                    // Keeps the current size and moves only the origin.
                    setFrame(new Rect(point, getBounds().size()));
                }
            }
        });
    }

    @Override
    public void scriptCenterToPoint(BKScriptContext scriptContext, final Point point) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDisappeared == false) {
                    // A null point centres the view in its parent's bounds; the parent must be a
                    // View.
                    if (point == null) {
                        setCenter(UIView.getBounds((View) getParent()).getCenter());
                    } else {
                        setCenter(point);
                    }
                }
            }
        });
    }

    @Override
    public void scriptCallForName(final BKScriptContext context, final String scriptName, final ArrayList<Object> args, final Object callback) {
        // The named function is looked up and called inside the context passed to the handler, not
        // the caller's context.
        prepareScriptContextWithHandler(new RunBlock() {
             @Override
             public void run(Object value) {
                 final BKScriptContext calleeContext = (BKScriptContext) value;
                 calleeContext.addOperation(new Runnable() {
                     @Override
                     public void run() {
                         final Object callee = calleeContext.getObjectForKeyedSubscript(scriptName);
                         if (callee != null) {
                             // The arguments are copied so that appending the reply function does
                             // not change the caller's list.
                             ArrayList<Object> arguments = new ArrayList<Object>(NSArray.safeArray(args));
                             if (callback != null) {
                                 final BKScriptContext callerContext = context;
                                 JSFunction function = new JSFunction(calleeContext, "function") {
                                     // The callee's reply is handed back to the caller's context
                                     // and queued there, so the callback runs among that context's
                                     // operations.
                                     public void function(final Object value) {
                                         Runnable reply = new Runnable() {
                                             @Override
                                             public void run() {
                                                 callerContext.callWithArguments(callback, NSArray.getArrayWithObjects(new Object[]{value}));
                                             }
                                         };
                                         callerContext.addOperation(reply);
                                     }
                                 };
                                 arguments.add(function);
                             }
                             // The callee is released after the call. A missing function is
                             // skipped, and the callback then never fires.
                             calleeContext.callWithArguments(callee, arguments);
                             calleeContext.releaseValue(callee);
                         }
                     }
                 });
             }
        }, false);
    }

/**
 * ストア画面における PapyrusObjectView を生成・管理するビュー
 */


    /**
     * PapyrusObject に対応する PapyrusObjectView を生成し、type プロパティに応じてストアの情報を反映する。
     * @param sbmlView PapyrusObjectView を生成している PapyrusSbmlView
     * @param object   PapyrusObjectView の生成対象となる PapyrusObject
     * @param helper   PapyrusObjectHelper
     * @return 生成された PapyrusObjectView のインスタンスまたは null
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(final PapyrusSbmlView sbmlView,
                                                         final PapyrusObject object,
                                                         final PapyrusObjectHelper helper)
    {
        // Views come from three sources in a fixed order: the cache first, then the delegate, then
        // the stock factory. The delegate is asked only on a cache miss, and the stock factory
        // only when neither returned a view. Every branch below then runs on the view, whichever
        // source produced it.
        PapyrusObjectView res = getCachedViewForObject(object, sbmlView, helper);
        if (res == null) {
            if (mDelegate != null) {
                res = mDelegate.storeViewCreateViewForObject(this, object, sbmlView, helper);
            }
        }
        if (res == null) {
            res = sbmlView.createViewForStockObject(object, this, helper);
        }

        // Keep track of store object views; other views are set up according to their "type" property.
        if (res instanceof StoreObjectView) {
            StoreObjectView storeView = (StoreObjectView) res;
            // Every call that yields a StoreObjectView appends it here, including views returned
            // from the cache.
            mStoreViews.add(storeView);
        } else if (res instanceof PapyrusImageView) {
            final PapyrusImageView imageView = (PapyrusImageView) res;
            // This single-argument read is the basis for every type comparison below. A type with
            // no matching branch leaves the view as created.
            String type = imageView.valueForProperty("type");

            if (type.equals("icon")) {
                String app = imageView.valueForProperty("app", null);
                if (app != null) {
                    updateIconViewWithAppIdentifier(imageView, app);
                }

            } else if (type.equals("cover")) {
                String cover = imageView.valueForProperty("cover", null);
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(imageView, cover);
                }
                // The default cover is set even when a specific cover identifier was applied just
                // above. It is also set when none was given.
                setDefaultCoverView(imageView);

            } else if (type.equals("expired")) {
                final String productIdentifier = imageView.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = imageView.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            // The store answers through a RunBlock. The result is handed to the
                            // main thread before any view is bound or rendered, because all view
                            // changes in this method happen there.
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The store callback can fire after this view has been torn
                                    // down. The view is touched only if it is still alive, so a
                                    // late answer for a discarded page is dropped. The same guard
                                    // wraps every asynchronous update in this method.
                                    if (!imageView.destroyed()) {
                                        // The view is bound to its identifier and rendered in the
                                        // same main-thread pass, and only after the query has
                                        // answered. Until then it keeps whatever its markup gave
                                        // it.
                                        setExpiredViewForProductIdentifier(imageView, productIdentifier);
                                        updateExpiredViewForProduct(imageView, product);
                                    }
                                }
                            });
                        }
                    });
                    // A product identifier takes precedence. When "product" is set, "membership"
                    // is never read, even if it is also present.
                    return imageView;
                }
                final String membershipIdentifier = imageView.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!imageView.destroyed()) {
                                        setExpiredViewForMembershipIdentifier(imageView, membershipIdentifier);
                                        // While membership inquiry is in progress, the view is
                                        // bound to the membership but not rendered. Only the
                                        // binding call runs; the render call is skipped.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredViewForMembership(imageView, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("reading-done")) {
                final String itemIdentifier = imageView.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The item is bound and rendered only after the query answers
                                    // and only while the view is alive.
                                    if (!imageView.destroyed()) {
                                        setReadingDoneViewForItemIdentifier(imageView, itemIdentifier);
                                        updateReadingDoneViewForItem(imageView, item);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("notice")) {
                // When the markup gives no "catalog", the notice mark falls back to this view's
                // own catalog identifier.
                String catalogIdentifier = imageView.valueForProperty("catalog", mCatalog.getIdentifier());
                if (catalogIdentifier != null) {
                    StoreCatalog catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
                    // The notice mark is resolved synchronously from the store's catalog list,
                    // with no query and no destroyed check.
                    setNoticeMarkForCatalogIdentifier(imageView, catalogIdentifier);
                    updateNoticeMarkForCatalog(imageView, catalog);
                }

            } else if (type.equals("profile")) {
                // The profile image is applied only if the cloud already has one. Nothing here
                // waits for it or sets it later.
                if (getMainCloud().getProfileImage() != null) {
                    imageView.setImage(getMainCloud().getProfileImage());
                }
            }
        } else if (res instanceof PapyrusPhotoView) {
            final PapyrusPhotoView photoView = (PapyrusPhotoView) res;
            // Here type and cover are read from the PapyrusObject, not from the created view. Each
            // other view kind reads them through its own valueForProperty.
            String type = object.valueForProperty("type");

            if (type.equals("cover")) {
                // The single-argument form is used here, where the other cover branches pass an
                // explicit null default.
                String cover = object.valueForProperty("cover");
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(photoView, cover);
                }
                // As with the image view, the default cover is set on the photo view whether or
                // not a cover identifier was present.
                setDefaultCoverView(photoView);

            } else if (type.equals("expired")) {
                final String productIdentifier = photoView.valueForProperty("product", null);
                if (productIdentifier != null) {
                    // "ignore-cache" defaults to false, so the product query uses the store's
                    // cache unless the markup asks otherwise.
                    boolean ignoreCache = photoView.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!photoView.destroyed()) {
                                        setExpiredViewForProductIdentifier(photoView, productIdentifier);
                                        updateExpiredViewForProduct(photoView, product);
                                    }
                                }
                            });
                        }
                    });
                    return photoView;
                }
                // As with the image view, "membership" is read only when no "product" is set.
                final String membershipIdentifier = photoView.valueForProperty("membership", null);
                // This membership path is reached only when "product" is absent, because the
                // product path returns above.
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!photoView.destroyed()) {
                                        setExpiredViewForMembershipIdentifier(photoView, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredViewForMembership(photoView, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("reading-done")) {
                final String itemIdentifier = photoView.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!photoView.destroyed()) {
                                        setReadingDoneViewForItemIdentifier(photoView, itemIdentifier);
                                        updateReadingDoneViewForItem(photoView, item);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    photoView.setImage(getMainCloud().getProfileImage());
                }
            }
        } else if (res instanceof PapyrusButton) {
            final PapyrusButton button = (PapyrusButton) res;
            String type = button.valueForProperty("type");

            if (type.equals("cover")) {
                String cover = button.valueForProperty("cover", null);
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(button, cover);
                }
                // The button gets the same handling: an optional specific cover, then the default
                // cover in every case.
                setDefaultCoverView(button);

            } else if (type.equals("purchase")) {
                final String productIdentifier = button.valueForProperty("product", null);
                if (productIdentifier != null) {
                    // "product", "pricing-product" and "reward-product" are queried together in
                    // one list query. The callback ignores its argument and looks the main product
                    // up in the store by identifier. What it gets is whatever the list query left
                    // there.
                    ArrayList<String> productIdentifiers = button.valuesForProperties(NSArray.getArrayWithObjects(new String[] { "product", "pricing-product", "reward-product" }));
                    boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setPurchaseButtonForProductIdentifier(button, productIdentifier);
                                        // The product is read from the store here, not from the
                                        // callback parameter. That is why the list query must
                                        // complete before this render.
                                        updatePurchaseButtonForProduct(button, getMainStore().getProductForIdentifier(productIdentifier));
                                    }
                                }
                            });
                        }
                    });
                    // If no label is specified, show the activity indicator.
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }

            } else if (type.equals("preview")) {
                final String productIdentifier = button.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setPreviewButtonForProductIdentifier(button, productIdentifier);
                                        updatePreviewButtonForProduct(button, product);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("open")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setOpenButtonForItemIdentifier(button, itemIdentifier);
                                        updateOpenButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("update")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    // This is the only item query in this method that passes true as the second
                    // argument. Every other item lookup passes false.
                    getMainStore().queryItemForIdentifier(itemIdentifier, true, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setUpdateButtonForItemIdentifier(button, itemIdentifier);
                                        updateUpdateButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("download")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    // A download button tied to an item is bound only after the item query
                    // answers.
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setDownloadButtonForItemIdentifier(button, itemIdentifier);
                                        updateDownloadButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // With no "item", a download button falls back to a local file. The file is
                    // resolved against this view's base path and mCatalog, and bound and rendered
                    // synchronously.
                    String filename = button.valueForProperty("filename", null);
                    if (filename != null) {
                        String basePath = getBasePathForObjectView(button);
                        // The lookup uses mCatalog, so the same filename can map to different
                        // files in different catalogs.
                        StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                        setDownloadButtonForFilename(button, filename, basePath);
                        updateDownloadButtonForFile(button, file);
                    }
                }
            } else if (type.equals("reading-progress")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setReadingProgressButtonForItemIdentifier(button, itemIdentifier);
                                        // Reading progress is rendered from the item returned by
                                        // the query.
                                        updateReadingProgressButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("reading-done")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setReadingDoneButtonForItemIdentifier(button, itemIdentifier);
                                        // The reading-done button uses the button-specific
                                        // setters, unlike the image, photo and label cases, which
                                        // share the view setters.
                                        updateReadingDoneButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("points")) {
                final String pointsIdentifier = button.valueForProperty("points", null);
                if (pointsIdentifier != null) {
                    boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StorePoints points = (StorePoints) param;
                            // Inquiry runs first when the store has no points info for this points
                            // object, or when "ignore-cache" is set. Otherwise the cached info is
                            // rendered directly. Both paths render with the same points object
                            // from the query.
                            if (getMainStore().getPointsInfoForPoints(points) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    @Override
                                    public void run(Object param) {
                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!button.destroyed()) {
                                                    setPointsButtonForPointsIdentifier(button, pointsIdentifier);
                                                    updatePointsButtonForPoints(button, points);
                                                }
                                            }
                                        });
                                    }
                                });
                                // This return keeps the cached-info path below from also running.
                                // Without it, the button would be bound and rendered twice, once
                                // before inquiry finishes.
                                return;
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setPointsButtonForPointsIdentifier(button, pointsIdentifier);
                                        updatePointsButtonForPoints(button, points);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("subscribe")) {
                final String membershipIdentifier = button.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            // The product list is queried only after the membership query has
                            // answered, so the two requests are chained, not parallel. The
                            // products are "product" and "pricing-product"; there is no reward
                            // product here.
                            ArrayList<String> productIdentifiers = button.valuesForProperties(NSArray.getArrayWithObjects(new String[] { "product", "pricing-product" }));
                            boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                            getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!button.destroyed()) {
                                                setSubscribeButtonForMembershipIdentifier(button, membershipIdentifier);
                                                // The button is rendered from the membership only
                                                // when no membership inquiry is running. The binding
                                                // is always recorded.
                                                if (!getMainStore().isInquiringMemberships()) {
                                                    updateSubscribeButtonForMembership(button, membership);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                    // If no label is specified, show the activity indicator.
                    if (button.valueForProperty("label", null) == null) {
                        // As with the purchase button, a labelled subscribe button shows its label
                        // and no indicator while the chained queries run.
                        button.startActivityIndicator();
                    }
                }
            } else if (type.equals("wishlist")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setWishlistButtonForItemIdentifier(button, itemIdentifier);
                                        // The wishlist state is rendered from the queried item
                                        // once it arrives.
                                        updateWishlistButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("play") || type.equals("pause")) {
                String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    // Media defaults to "audio". A value that is neither "audio" nor "video"
                    // leaves the button without a media URL.
                    String media = button.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        // Bundled audio is looked up under "Audios" first. If it is not there, the
                        // name is looked up under "Records" and its extension is forced to m4a.
                        // For example, a result of "Records/intro.wav" becomes "Records/intro",
                        // then "Records/intro.m4a".
                        String resourcePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                        if (resourcePath == null) {
                            resourcePath = resourceLoader.getResourcePathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                        }
                        Uri mediaURL = resourceLoader.getFileURLWithPath(resourcePath);
                        setMediaButtonForURL(button, mediaURL);
                    } else if (media.equals("video")) {
                        // Video follows the audio lookup under "Videos", with the recorded
                        // fallback forced to mp4. For example, "Records/clip.mov" becomes
                        // "Records/clip.mp4".
                        String resourcePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                        if (resourcePath == null) {
                            resourcePath = resourceLoader.getResourcePathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                        }
                        Uri mediaURL = resourceLoader.getFileURLWithPath(resourcePath);
                        setMediaButtonForURL(button, mediaURL);
                    }
                } else {
                    // With no "filename", the button plays from "url". If that is absent too, the
                    // button is left unbound.
                    Uri url = button.URLForProperty("url");
                    if (url != null) {
                        setMediaButtonForURL(button, url);
                    }
                }

            } else if (type.equals("record")) {
                String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String media = button.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        // Recording targets the data path under "Records", not a bundled resource,
                        // and skips the "Audios" lookup. The extension is forced to m4a, so "memo"
                        // and "memo.caf" both end up as "memo.m4a".
                        String resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                        resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                        resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                        Uri mediaURL = resourceLoader.getFileURLWithPath(resourcePath);
                        setMediaButtonForURL(button, mediaURL);
                    } else if (media.equals("video")) {
                        // A video recording uses the same data path with the extension forced to
                        // mp4.
                        String resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                        resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                        resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                        Uri mediaURL = resourceLoader.getFileURLWithPath(resourcePath);
                        setMediaButtonForURL(button, mediaURL);
                    }
                } else {
                    // The record button falls back to "url" the same way when "filename" is
                    // absent.
                    Uri url = button.URLForProperty("url");
                    if (url != null) {
                        setMediaButtonForURL(button, url);
                    }
                }

            } else if (type.equals("work")) {
                button.valueForProperty("subview", null);

            } else if (type.equals("bgm")) {
                // The selected state reflects BGM playback only at creation time. The button is
                // kept in mActionButtons so it can be updated later.
                button.setSelected(isPlayingBGM());
                // Only "bgm" buttons are added to mActionButtons in this method.
                mActionButtons.add(button);

            } else if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    button.setImage(getMainCloud().getProfileImage());
                }
            }
        } else if (res instanceof PapyrusLabel) {
            final PapyrusLabel label = (PapyrusLabel) res;
            String type = label.valueForProperty("type");

            if (type.equals("price")) {
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    // The price label queries "product" and "pricing-product" together and reads
                    // the main product from the store afterward. The callback argument is not
                    // used.
                    ArrayList<String> productIdentifiers = label.valuesForProperties(NSArray.getArrayWithObjects(new String[] { "product", "pricing-product" }));
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setPriceLabelForProductIdentifier(label, productIdentifier);
                                        updatePriceLabelForProduct(label, getMainStore().getProductForIdentifier(productIdentifier));
                                    }
                                }
                            });
                        }
                    });
                    // If no text is specified, show the activity indicator.
                    if (label.valueForProperty("text", null) == null) {
                        // The indicator runs only when the markup gives no "text". Labelled views
                        // show their own text while waiting.
                        label.startActivityIndicator();
                    }
                }

            } else if (type.equals("download")) {
                final String itemIdentifier = label.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setDownloadLabelForItemIdentifier(label, itemIdentifier);
                                        updateDownloadLabelForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // The label follows the same item-or-file rule as the download button. The
                    // file path is resolved synchronously.
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String basePath = getBasePathForObjectView(label);
                        StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                        setDownloadLabelForFilename(label, filename, basePath);
                        updateDownloadLabelForFile(label, file);
                    }
                }

            } else if (type.equals("reading-progress")) {
                final String itemIdentifier = label.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setReadingProgressLabelForItemIdentifier(label, itemIdentifier);
                                        updateReadingProgressLabelForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("reading-done")) {
                final String itemIdentifier = label.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        // The label reuses the shared reading-done view setters,
                                        // not the button-specific ones.
                                        setReadingDoneViewForItemIdentifier(label, itemIdentifier);
                                        updateReadingDoneViewForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("purchased-date")) {
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        // The purchase date is bound and rendered from the single
                                        // queried product.
                                        setPurchaseDateLabelForProductIdentifier(label, productIdentifier);
                                        updatePurchaseDateLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("subscribe-date")) {
                final String membershipIdentifier = label.valueForProperty("membership", null);
                // The subscribe date is bound whenever the view is alive and rendered only outside
                // a membership inquiry.
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setSubscribeDateLabelForMembershipIdentifier(label, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateSubscribeDateLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("expired-date")) {
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setExpiredDateLabelForProductIdentifier(label, productIdentifier);
                                        updateExpiredDateLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                    // The product takes precedence for the expiry date. When "product" is set,
                    // membership is never consulted.
                    return label;
                }
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setExpiredDateLabelForMembershipIdentifier(label, membershipIdentifier);
                                        // The expiry date is not rendered from the membership
                                        // while membership inquiry is running. The binding is
                                        // still recorded.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredDateLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("expiry")) {
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        // The expiry label renders from the product, with the
                                        // usual destroyed check.
                                        setExpiryLabelForProductIdentifier(label, productIdentifier);
                                        updateExpiryLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                    // The expiry label uses the same product-first precedence. "membership" is
                    // read only when "product" is absent.
                    return label;
                }
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setExpiryLabelForMembershipIdentifier(label, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiryLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("membership-number")) {
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setMembershipNumberLabelForMembershipIdentifier(label, membershipIdentifier);
                                        // The membership number is rendered only outside a
                                        // membership inquiry. Otherwise only the binding is
                                        // recorded.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateMembershipNumberLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("points")) {
                final String pointsIdentifier = label.valueForProperty("points", null);
                if (pointsIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StorePoints points = (StorePoints) param;
                            // This follows the same rule as the points button. It inquires when
                            // there is no cached points info or when "ignore-cache" is set, and
                            // otherwise renders at once.
                            if (getMainStore().getPointsInfoForPoints(points) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    @Override
                                    public void run(Object param) {
                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!label.destroyed()) {
                                                    setPointsLabelForPointsIdentifier(label, pointsIdentifier);
                                                    updatePointsLabelForPoints(label, points);
                                                }
                                            }
                                        });
                                    }
                                });
                                // This prevents a second, immediate render while the inquiry is
                                // still outstanding.
                                return;
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setPointsLabelForPointsIdentifier(label, pointsIdentifier);
                                        updatePointsLabelForPoints(label, points);
                                    }
                                }
                            });
                        }
                    });
                    // If no text is specified, show the activity indicator.
                    if (label.valueForProperty("text", null) == null) {
                        // A points label without "text" shows an indicator until one of the two
                        // render paths runs.
                        label.startActivityIndicator();
                    }
                    // "points" takes precedence over "product" for a points label. The product
                    // path below runs only when "points" is absent.
                    return label;
                }
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setPointsLabelForProductIdentifier(label, productIdentifier);
                                        // The label is rendered from the product only when no
                                        // points inquiry is running. During an inquiry, only the
                                        // binding is recorded.
                                        if (!getMainStore().isInquiringPoints()) {
                                            updatePointsLabelForProduct(label, product);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    // If no text is specified, show the activity indicator.
                    if (label.valueForProperty("text", null) == null) {
                        // A product-based points label without "text" also shows an indicator
                        // until the product answers.
                        label.startActivityIndicator();
                    }
                    // Mark that points need to be inquired.
                    mNeedsInquiringPoints = true;
                }
            } else if (type.equals("refill")) {
                final String pointsIdentifier = label.valueForProperty("points", null);
                if (pointsIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StorePoints points = (StorePoints) param;
                            // The refill label inquires under the same rule as the points views:
                            // no cached info, or "ignore-cache" set.
                            if (getMainStore().getPointsInfoForPoints(points) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    @Override
                                    public void run(Object param) {
                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!label.destroyed()) {
                                                    setRefillLabelForPointsIdentifier(label, pointsIdentifier);
                                                    updateRefillLabelForPoints(label, points);
                                                }
                                            }
                                        });
                                    }
                                });
                                // This return keeps the label from also taking the cached-info
                                // path while the inquiry is outstanding.
                                return;
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setRefillLabelForPointsIdentifier(label, pointsIdentifier);
                                        updateRefillLabelForPoints(label, points);
                                    }
                                }
                            });
                        }
                    });
                    // If no text is specified, show the activity indicator.
                    if (label.valueForProperty("text", null) == null) {
                        // A refill label without "text" shows an indicator until the points
                        // render.
                        label.startActivityIndicator();
                    }
                }

            } else if (type.equals("play")) {
                // For a label, an explicit "url" wins, and "filename" is consulted only when "url"
                // is absent. The play and record buttons do the reverse: "filename" wins and "url"
                // is the fallback.
                Uri url = label.URLForProperty("url");
                if (url == null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");
                        // For labels, any media value other than "video" is treated as audio. The
                        // buttons and progress view instead act only on exactly "audio" or "video"
                        // and do nothing for other values.
                        if (!media.equals("video")) {
                            String resourcePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                            if (resourcePath == null) {
                                resourcePath = resourceLoader.getResourcePathWithName(filename, "Records");
                                resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                                resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                            }
                            url = resourceLoader.getFileURLWithPath(resourcePath);
                        } else {
                            String resourcePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                            if (resourcePath == null) {
                                resourcePath = resourceLoader.getResourcePathWithName(filename, "Records");
                                resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                                resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                            }
                            url = resourceLoader.getFileURLWithPath(resourcePath);
                        }
                    }
                }
                if (url != null) {
                    // A URL is bound only if one was found, either from "url" or from a resolved
                    // filename.
                    setMediaLabelForURL(label, url);
                }

            } else if (type.equals("record")) {
                Uri url = label.URLForProperty("url");
                if (url == null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");
                        if (!media.equals("video")) {
                            String resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                            url = resourceLoader.getFileURLWithPath(resourcePath);
                        } else {
                            String resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                            url = resourceLoader.getFileURLWithPath(resourcePath);
                        }
                    }
                }
                if (url != null) {
                    // As with playback, a record label is bound only when a URL was found.
                    setMediaLabelForURL(label, url);
                }

            } else if (type.equals("info")) {
                // "subtype" is preferred, and "info-type" is read only when "subtype" is absent.
                // With neither, the label is left as created.
                String infoType = label.valueForProperty("subtype", null);
                if (infoType == null) {
                    infoType = label.valueForProperty("info-type", null);
                }
                if (infoType != null) {
                    // The label is bound to the info type and then rendered once, synchronously.
                    setInfoLabelForType(label, infoType);
                    updateInfoLabelForType(label, infoType);
                }

            } else if (type.equals("date")) {
                String date = label.valueForProperty("text", null);
                if (date != null) {
                    // Unless "source-format" is given, the text is parsed with the pattern
                    // "yyyy-MM-dd HH:mm:ss", using the optional source locale and time zone from
                    // the markup.
                    String sourceFormat = label.valueForProperty("source-format", "yyyy-MM-dd HH:mm:ss");
                    NSLocale sourceLocale = label.localeForProperty("source-locale");
                    Date sourceDate = getDateFromString(date, sourceFormat, sourceLocale, label.timeZoneForProperty("source-timezone"));
                    setDateLabelForDate(label, sourceDate);
                    updateDateLabel(label, new Date());
                } else {
                    // A date label without "text" is still bound with a null date and rendered
                    // against the current time.
                    setDateLabelForDate(label, null);
                    updateDateLabel(label, new Date());
                }

            } else if (type.equals("time")) {
                String timeSource = label.valueForProperty("source", null);
                if (timeSource != null) {
                    // The expiry time is computed from the source before the label is bound, then
                    // passed to the first render.
                    double expire = getExpireTimeForTimeSource(timeSource);
                    // The label is bound to its time source so it can be found by that source.
                    setTimeLabelForSource(label, timeSource);
                    updateTimeLabel(label, expire);
                }

            } else if (type.equals("number")) {
                String number = label.valueForProperty("text", null);
                // The default "%f" prints six decimals, so a text of "3.5" shows as "3.500000".
                // The format is applied only when "text" is present.
                String format = label.formatForProperty("format", "%f");
                if (number != null) {
                    // NSString.floatValue converts "text" before formatting, so the format must
                    // accept a floating-point argument.
                    label.setText(String.format(format, NSString.floatValue(number)));
                }

            } else if (type.equals("percent")) {
                String number = label.valueForProperty("text", null);
                if (number != null) {
                    // When "min-fraction-digits" is absent, Integer.MAX_VALUE - 1 is passed
                    // unchanged to the formatter.
                    final int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    // "#_" marks where the formatted number goes, and every occurrence is
                    // replaced. The default "#_" yields the number alone. A format of "#_ off"
                    // yields the formatted percent followed by " off".
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", getPercentStringFromNumber(NSString.floatValue(number), minFractionDigits)));
                }

            } else if (type.equals("decimal")) {
                String number = label.valueForProperty("text", null);
                if (number != null) {
                    // The decimal label uses the same default for "min-fraction-digits" as the
                    // percent label.
                    final int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    String format = label.formatForProperty("format", "#_");
                    // The placeholder rule matches the percent label: each "#_" in the format
                    // becomes the formatted decimal.
                    label.setText(format.replace("#_", getDecimalFromNumber(NSString.floatValue(number), minFractionDigits)));
                }

            } else if (type.equals("currency")) {
                String number = label.valueForProperty("text", null);
                if (number != null) {
                    // The currency is formatted with the locale from "locale", together with the
                    // fraction-digit setting and the "#_" placeholder.
                    NSLocale numberLocale = label.localeForProperty("locale");
                    final int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", getCurrencyStringFromNumber(NSString.floatValue(number), numberLocale, minFractionDigits)));
                }
            }
        } else if (res instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox) res;
            String type = checkBox.valueForProperty("type");

            // Checkbox state is read from mCatalog synchronously. No store query is made.
            if (type.equals("categorize")) {
                final String displayUnitIdentifier = checkBox.valueForProperty("display-unit", null);
                ArrayList<String> categoryIdentifiers = checkBox.valuesForProperty("categories-to-add");
                // Both "display-unit" and "categories-to-add" are required. If either is missing,
                // the checkbox keeps its state from the markup.
                if (displayUnitIdentifier != null && categoryIdentifiers != null) {
                    // The box is selected when the catalog already has these categories for the
                    // display unit.
                    boolean selected = mCatalog.hasCategoriesForIdentifier(categoryIdentifiers, displayUnitIdentifier);
                    checkBox.setSelected(selected);
                }

            } else if (type.equals("display-unit")) {
                String displayUnitIdentifier = checkBox.valueForProperty("display-unit", null);
                if (displayUnitIdentifier != null) {
                    // The box is selected when the catalog already has this display unit. Without
                    // "display-unit", the state is left untouched.
                    boolean selected = mCatalog.hasDisplayUnitForIdentifier(displayUnitIdentifier);
                    checkBox.setSelected(selected);
                }
            }
        } else if (res instanceof PapyrusProgressView) {
            // A progress view is set up only for "play". Other types leave it as created.
            PapyrusProgressView progressView = (PapyrusProgressView) res;
            String type = progressView.valueForProperty("type");

            if (type.equals("play")) {
                String filename = progressView.valueForProperty("filename", null);
                if (filename != null) {
                    // Media defaults to "audio". A value that is neither "audio" nor "video" binds
                    // no URL.
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String media = progressView.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        String resourcePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                        if (resourcePath == null) {
                            // The progress view's fallback uses getDataPathWithName under
                            // "Records". The play button's fallback uses getResourcePathWithName.
                            resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                        }
                        Uri url = NSURL.getFileURLWithPath(resourcePath);
                        setMediaProgressViewForURL(progressView, url);
                    } else if (media.equals("video")) {
                        String resourcePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                        if (resourcePath == null) {
                            resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                        }
                        Uri url = NSURL.getFileURLWithPath(resourcePath);
                        setMediaProgressViewForURL(progressView, url);
                    }
                } else {
                    // "url" is read only when "filename" is absent. When "filename" is set, "url"
                    // is ignored.
                    Uri url = progressView.URLForProperty("url");
                    if (url != null) {
                        setMediaProgressViewForURL(progressView, url);
                    }
                }

            } else if (type.equals("record")) {

            } else if (type.equals("time")) {

            }
        }
        // If no source produced a view, res is null and every instanceof test fails, so null is
        // returned with nothing tracked or set up. Several branches above return early with their
        // own variable; that is the same object as res.
        return res;
    }

/**
 * This view acts as the Papyrus delegate and as the data source and delegate for panes, banners,
 * showcases, cards, cells and widgets. Every subview it builds gets the same mDelegate and
 * mLayout.
 */


    ///// Private instance variables



    ///// Protected instance variables



    ///// PapyrusSbmlViewDelegate methods

    /**
     * Called when the Papyrus view completes loading.
     *
     * @param view The Papyrus view that completes loading.
     */
    @Override
    public void sbmlViewDidFinishLoading(final PapyrusSbmlView view) {
        // Purge cached objects
        purgeCachedObjects();
        // Update a dynamic status
        updateStatus();
    }

    /**
     * Asks the delegate for the object view that was identified by a given string.
     *
     * @param view The Papyrus view that calls this method.
     * @param identifier A string that identifies an object view.
     * @return The object view that can be identified by a given string.
     */
    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(final PapyrusSbmlView view, String identifier) {
        // Lookups go to the topmost store view when one exists, so nested store views resolve
        // identifiers against the same top-level set. This view is used only when there is none.
        StoreBaseView baseView = getTopmostStoreView();
        if (baseView != null) {
            return baseView.getObjectViewForIdentifier(identifier);
        } else {
            return getObjectViewForIdentifier(identifier);
        }
    }

    /**
     * Asks the delegate for the array of object views that were associated with a given string.
     *
     * @param view The Papyrus view that calls this method.
     * @param group A string that identifies an array of object views.
     * @return An array of object views.
     */
    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(final PapyrusSbmlView view, String group) {
        StoreBaseView baseView = getTopmostStoreView();
        if (baseView != null) {
            return baseView.getObjectViewsForGroup(group);
        } else {
            return getObjectViewsForGroup(group);
        }
    }

    /**
     * This method returns an array of object views that belong to the owner of a given string.
     *
     * @param view The Papyrus view that calls this method.
     * @param owner A string that identifies an array of object views.
     * @return An array of object views.
     */
    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(final PapyrusSbmlView view, String owner) {
        StoreBaseView baseView = getTopmostStoreView();
        if (baseView != null) {
            return baseView.getObjectViewsForOwner(owner);
        } else {
            return getObjectViewsForOwner(owner);
        }
    }

    /**
     * This method returns a media relay server for a given base path.
     *
     * @param view The Papyrus view that calls this method.
     * @param basePath The base path of the server.
     */
    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(final PapyrusSbmlView view, String basePath) {
        return getMediaRelayServerForBasePath(basePath);
    }

    /**
     * This method requests that you return a sound object that corresponds to the specified URL.
     *
     * @param view The Papyrus view that calls this method.
     * @param url The URL of the sound object the view is requesting.
     */
    @Override
    public Number sbmlViewGetSoundWithURL(final PapyrusSbmlView view, Uri url) {
        return getSoundWithURL(url);
    }

    /**
     * This method asks you to play a sound that corresponds to the specified object.
     *
     * @param view The Papyrus view that calls this method.
     * @param sound The sound object you will play.
     */
    @Override
    public void sbmlViewPlaySound(final PapyrusSbmlView view, Number sound) {
        playSound(sound);
    }

    /**
     * This method communicates the results of performing an action or running a script.
     *
     * @param view The Papyrus view that calls this method.
     * @param action The action this method received from performing a given action or running a script.
     * @param params The action parameters.
     */
    @Override
    public void sbmlViewDidFireAction(final PapyrusSbmlView view, final String action, final PapyrusActionParams params) {
        // Entries of the nested "params" dictionary are copied onto top-level properties,
        // overwriting any property with the same key. Each value is cast to String, so a
        // non-String value throws ClassCastException.
        HashMap<String,Object> paramsDict = params.paramsForProperty("params");
        for (String key : paramsDict.keySet()) {
            params.setValueForProperty(key, (String)paramsDict.get(key));
        }

        final PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(view);
        // Unlike the button, check-box and control paths, no source frame is known here, so the
        // dispatcher gets an all-zero rect.
        dispatcher.setRect(new Rect(0f, 0f, 0f, 0f));

        // The action itself is deferred by 10 ms, but the post-action and post-script below run at
        // once. So they always run before didFireAction, and they still run if the view disappears
        // before the delayed block fires.
        if (action != null) {
            // Handle the action after a short delay unless the view has disappeared.
            BaseKit.performBlockAfterDelay(10L, () -> {
                // This is checked when the block runs, not when it is scheduled. An action fired
                // just before the view disappears is dropped, and so are its close-popup and
                // close-bottom-sheet requests.
                if (!mDisappeared) {
                    didFireAction(action, dispatcher, params);
                    // Close the opened popup view.
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    // Close the opened bottom-sheet view.
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });
        }

        // Make a post-action then post-script
        if (!params.boolValueForProperty("ignore-post-action", false)) {
            performPostActionForParams(params, dispatcher);
            performPostScriptForParams(params);
        }
    }

    /**
     * This method asks you to run the specified script.
     *
     * @param view The Papyrus view that calls this method.
     * @param script A JavaScript code to run.
     * @param name A string value (or null) to designate the form whose data will be
     *   given to the script.
     */
    @Override
    public void sbmlViewDidRequestToPerformScript(final PapyrusSbmlView view, String script, String name) {
        // The script runs when no form is named, or when the named form validates. If validation
        // fails, the script is silently skipped. formData is null only when name is null.
        if (name == null || validateFormDataForIdentifier(name)) {
            HashMap<String, Object> formData = (name != null) ? getFormDataForIdentifier(name) : null;
            performScript(script, formData, true);
        }
    }

    /**
     * This method asks you to run the specified script with the given parameters.
     *
     * @param view The Papyrus view that calls this method.
     * @param script The JavaScript code to run.
     * @param params The parameters to provide to the script.
     */
    @Override
    public void sbmlViewDidRequestToPerformScript(final PapyrusSbmlView view, String script, HashMap<String,Object> params) {
        performScript(script, params, true);
    }

    /**
     * This message asks you to run the specified script or action.
     *
     * @param view The Papyrus view that calls this method.
     * @param button The button the user tapped.
     * @param object The button object which contains its script and action.
     * @see StoreBaseView#performScriptForParams(PapyrusActionParams)
     * @see StoreBaseView#performActionForParams(PapyrusActionParams, PapyrusActionDispatcher)
     */
    @Override
    public void sbmlViewDidPressButton(final PapyrusSbmlView view, PapyrusButton button, PapyrusObject object) {
        // The same sequence is used for buttons, check boxes and controls. First nested params are
        // lifted, then the selected state is applied. Then come the action, script, post-action
        // and post-script, in that order. The analytics event is sent last, after all of them have
        // run.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(button.getObject());
        HashMap<String,Object> paramsDict = params.paramsForProperty("params");
        for (String key : paramsDict.keySet()) {
            params.setValueForProperty(key, (String)paramsDict.get(key));
        }

        // Make the states of the button received by action parameters.
        if (button.isSelected()) {
            updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(view);
        dispatcher.setRect(button.getFrame());

        // Make a pre-action then pre-script
        performActionForParams(params, dispatcher);
        performScriptForParams(params);

        // Make a post-action then post-script
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    /**
     * This message asks you to run the specified script or action.
     *
     * @param view The Papyrus view that calls this method.
     * @param checkBox The checkBox that requests the script and action.
     * @param objects A list of check box objects with the same name.
     *
     * @see StoreBaseView#performScriptForParams(PapyrusActionParams)
     * @see StoreBaseView#performActionForParams(PapyrusActionParams, PapyrusActionDispatcher)
     */
    @Override
    public void sbmlViewDidPressCheckBox(final PapyrusSbmlView view, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        // Params come from the check box's own object only; the objects list of same-named boxes
        // is not read here.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(checkBox.getObject());
        HashMap<String,Object> paramsDict = params.paramsForProperty("params");
        for (String key : paramsDict.keySet()) {
            params.setValueForProperty(key, (String)paramsDict.get(key));
        }

        // Make the states of the button received by action parameters.
        if (checkBox.isSelected()) {
            updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(view);
        dispatcher.setRect(checkBox.getFrame());

        // Make a pre-action then pre-script
        performActionForParams(params, dispatcher);
        performScriptForParams(params);

        // Make a post-action then post-script
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    /**
     * This message asks you to run the specified script or action.
     *
     * @param view The Papyrus view that calls this method.
     * @param control The input control that wants to run the script or open the action.
     * @param selection The selected option object.
     * @see StoreBaseView#performScriptForParams(PapyrusActionParams)
     * @see StoreBaseView#performActionForParams(PapyrusActionParams, PapyrusActionDispatcher)
     */
    @Override
    public void sbmlViewDidChangeStateForControl(final PapyrusSbmlView view, PapyrusInputControl control, PapyrusObject selection) {
        // Unlike buttons and check boxes, there is no selected-state step here, and selection is
        // not passed into params.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(control.getObject());
        HashMap<String, Object> paramsDict = params.paramsForProperty("params");
        for (String key : paramsDict.keySet()) {
            params.setValueForProperty(key, (String) paramsDict.get(key));
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(view);
        dispatcher.setRect(control.getFrame());

        // Make a pre-action then pre-script
        performActionForParams(params, dispatcher);
        performScriptForParams(params);

        // Make a post-action then post-script
        performPostActionForParams(params, dispatcher);
        performPostScriptForParams(params);

        sendAnalyticsEventForParams(params);
    }

    /**
     * This method asks you to provide a script context that will be used to evaluate scripts.
     *
     * @param view The Papyrus view that calls this method.
     * @return The script context of this view.
     */
    @Override
    public BKScriptContext getScriptContextForSbmlView(final PapyrusSbmlView view) {
        return mScriptContext;
    }

    /**
     * This method asks you to provide the web process pool for the Papyrus view.
     *
     * @param view The Papyrus view that calls this method.
     * @return The web process pool.
     */
    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(final PapyrusSbmlView view) {
        return StoreBaseView.this.getWebProcessPool();
    }

    /**
     * This method asks you to commit the current status of the given object for later use.
     *
     * @param view The Papyrus view that calls this method.
     * @param object The object view that wants to commit its status
     */
    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(final PapyrusSbmlView view, PapyrusObjectView object) {
        // State is stored only when the object has both a key and params. Otherwise nothing is
        // written, and any params stored earlier under that key stay in mCatalog.
        String stateKey = object.getStateKey();
        if (stateKey != null) {
            HashMap<String,Object> stateParams = object.getStateParams();
            if (stateParams != null) {
                mCatalog.setStateParamsForIdentifier(stateParams, stateKey);
            }
        }
    }

    /**
     * This method asks you to restore the previous state of the given object.
     *
     * @param view The Papyrus view that calls this method.
     * @param object The object view that wants to restore its status.
     */
    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(final PapyrusSbmlView view, PapyrusObjectView object) {
        String stateKey = object.getStateKey();
        if (stateKey != null) {
            // If the catalog has nothing stored for the key, the object's current state is left
            // unchanged.
            HashMap<String,Object> stateParams = mCatalog.getStateParamsForIdentifier(stateKey);
            if (stateParams != null) {
                object.setStateParams(stateParams);
            }
        }
    }

    /**
     * Moves an object view out of its container into mTopmostView, keeping its on-screen position.
     */
    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(final PapyrusSbmlView view, PapyrusObjectView objectView) {
        // The object view's frame is converted from its parent's coordinates into mTopmostView's,
        // so it keeps its on-screen place after being reparented. mTopmostView must be non-null
        // here.
        Rect frame = UIView.convertRect(objectView.getFrame(), (View) objectView.getParent(), mTopmostView);

        // When the parent is a scroll view, its content offset is added to the converted frame.
        // For example, an offset of (0, 120) turns a converted y of 40 into 160.
        if (objectView.getParent() instanceof BKScrollView) {
            BKScrollView scrollView = (BKScrollView) objectView.getParent();
            frame.x += scrollView.getContentOffset().x;
            frame.y += scrollView.getContentOffset().y;
        }

        // The frame is set before addView so the view is placed at the converted position when it
        // joins mTopmostView.
        objectView.setFrame(frame);
        mTopmostView.addView(objectView);
    }

    /**
     * This method asks you to freeze the buttons on the page.
     *
     * @param view The Papyrus view that calls this method.
     * @param message The message to display over the buttons.
     */
    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(final PapyrusSbmlView view, String message) {
        freezeWithMessage(message);
    }

    /**
     * This method asks you to unfreeze the buttons on the page.
     *
     * @param view The Papyrus view that calls this method.
     */
    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(final PapyrusSbmlView view) {
        unfreeze();
    }

    /**
     * This method adds an operation to the operation queue.
     *
     * @param view The Papyrus view that calls this method.
     * @param block The block of code to run.
     */
    @Override
    public void sbmlViewAddOperation(final PapyrusSbmlView view, Runnable block) {
        addOperation(block);
    }

    ///// PanesObjectView.DataSource methods

    /**
     * Asks the data source for a panes view to insert in a particular location of the panes object view.
     *
     * @param panesView A panes-view requesting the pane cell view.
     * @param displayUnit Display unit that you use to configure the pane-view.
     * @param index An index locating an item within the view.
     */
    @Override
    public PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, final int index) {
        PanesPaneView paneView;

        paneView = new PanesPaneView(getContext(), new Rect(panesView.getPaneSize()));
        paneView.setDelegate(mDelegate);
        paneView.setOwner(panesView);
        paneView.setLayout(mLayout);
        paneView.setIndex(index);
        // 18 is 2 | 16, the two flags the header and footer methods below set one at a time.
        paneView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);

        // When the owner extends data and the unit is not yet extended, the display unit is set
        // only in the completion block. The pane is returned without content, and the panes view
        // is told the index once extension finishes. In all other cases, including a null
        // displayUnit, the unit is set at once.
        if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
            paneView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object data) {
                    paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
                    panesView.didExtendDisplayUnitForPaneViewAtIndex(paneView, index);
                }
            });
        } else {
            paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
        }

        return paneView;
    }

    /**
     * Asks the data source for a navibar cell to insert in a particular location of the panes object view.
     *
     * @param panesView A panes-view requesting the navibar cell.
     * @param displayUnit Display unit that you use to configure the navibar cell.
     * @param index An index locating an item within the view.
     */
    @Override
    public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, final int index) {
        PanesNavibarViewCell cell;

        cell = new PanesNavibarViewCell(getContext(), new Rect(panesView.getNavibarCellSize()));
        cell.setDelegate(mDelegate);
        cell.setOwner(panesView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        // Navibar cells keep a mask of 0, so they keep the fixed size from getNavibarCellSize.
        cell.setAutoresizingMask(UIView.UIViewAutoresizingNone);

        if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
            cell.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object data) {
                    cell.setDisplayUnit(displayUnit, panesView.getCatalog());
                    panesView.didExtendDisplayUnitForNavibarCellAtIndex(cell, index);
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, panesView.getCatalog());
        }

        return cell;
    }

    /**
     * This method returns the header view for a given object view.
     *
     * @param panesView The panes-view object that requests the header view.
     * @param displayUnit The display unit that contains the header resources.
     * @return The header view that has been made for a given pane.
     * @see PanesObjectView#getHeaderWidth()
     * @see PanesObjectView#getHeaderHeight()
     * @see PanesObjectView#isVerticalNavibar()
     */
    @Override
    public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
        PanesHeaderView headerView;

        headerView = new PanesHeaderView(getContext(), panesView.getBounds());

        // Styled header sizes override the panes bounds one axis at a time. For example, bounds of
        // 320×480 with a header height of 60 and no width give a 320×60 frame.
        Size contentSize = panesView.getBounds().size();

        // Force to use the size specified by the styles if the width is greater than 0.0 pt.
        if (panesView.getHeaderWidth() > 0.0F) {
            contentSize.width = panesView.getHeaderWidth();
        }
        // Force to use the size specified by the styles if the height is greater than 0.0 pt.
        if (panesView.getHeaderHeight() > 0.0F) {
            contentSize.height = panesView.getHeaderHeight();
        }

        int autoresizingMask = 0;

        // A vertical navibar gets flag 16 and a horizontal one gets flag 2. The showcase header
        // and footer below use the opposite mapping.
        if (panesView.isVerticalNavibar()) {
            autoresizingMask = autoresizingMask | UIView.UIViewAutoresizingFlexibleHeight;
        } else {
            autoresizingMask = autoresizingMask | UIView.UIViewAutoresizingFlexibleWidth;
        }

        headerView.setDelegate(mDelegate);
        headerView.setOwner(panesView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(contentSize));
        headerView.setAutoresizingMask(autoresizingMask);

        if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
            headerView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    headerView.setDisplayUnit(displayUnit, panesView.getCatalog());
                    // The header is sized to its content only when neither width nor height is
                    // styled. If only one is set, the frame from the bounds and the styled value
                    // is kept. A negative style value neither overrides the bounds nor triggers
                    // fitting.
                    if (panesView.getHeaderWidth() == 0.0F && panesView.getHeaderHeight() == 0.0F) {
                        headerView.sizeToFit();
                    }
                    // The notification follows fitting, so the panes view sees the header's final
                    // size.
                    panesView.didExtendDisplayUnitForHeaderView(headerView);
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, panesView.getCatalog());
            if (panesView.getHeaderWidth() == 0.0F && panesView.getHeaderHeight() == 0.0F) {
                headerView.sizeToFit();
            }
        }

        return headerView;
    }

    /**
     * Asks the delegate for the toolbar view of the panes view.
     *
     * @param panesView An object that represents a pane object.
     * @param displayUnit The display unit that contains the toolbar object.
     * @return A new toolbar view for the panes view.
     */
    @Override
    public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
        PanesToolbarView toolbarView;

        toolbarView = new PanesToolbarView(getContext(), panesView.getBounds());

        // The toolbar always takes the full panes width; only its height may be overridden by the
        // styles.
        Size contentSize = panesView.getBounds().size();

        // Force to use the size specified by the styles if the height is greater than 0.0 pt.
        if (panesView.getToolbarHeight() > 0.0f) {
            contentSize.height = panesView.getToolbarHeight();
        }

        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(panesView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(contentSize));
        // Flag 2 is fixed for the toolbar, whatever the navibar orientation.
        toolbarView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleWidth);

        if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
            toolbarView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());
                    // Fit the toolbar to its content if no height is specified by the styles.
                    if (panesView.getToolbarHeight() == 0.0f) {
                        toolbarView.sizeToFit();
                    }
                    // The panes view is notified only after the toolbar has its unit and any
                    // fitted height.
                    panesView.didExtendDisplayUnitForToolbarView(toolbarView);
                }
            });
        } else {
            toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());
            // Fit the toolbar to its content if no height is specified by the styles.
            if (panesView.getToolbarHeight() == 0.0f) {
                toolbarView.sizeToFit();
            }
        }

        return toolbarView;
    }

    ///// PanesObjectView.Delegate methods

    @Override
    public void panesViewDidAppearPaneAtIndex(PanesObjectView panesView, int index) {
        // The pane view may be null when none exists at this index. Only the pane's own callback
        // is skipped then, and the delegate is still told.
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);

        if (paneView != null) {
            paneView.didAppearOnOwner();
        }

        if (mDelegate != null) {
            mDelegate.storeViewDidAppearPaneAtIndexForPanesView(this, index, panesView);
        }
    }

    ///// BannerObjectView.DataSource methods

    @Override
    public BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView bannerView, DisplayUnit displayUnit, final int index) {
        BannerPageView pageView;

        pageView = new BannerPageView(getContext(), bannerView.getBounds());
        pageView.setDelegate(mDelegate);
        pageView.setOwner(bannerView);
        pageView.setLayout(mLayout);
        pageView.setIndex(index);
        pageView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);

        if (displayUnit != null && bannerView.extendsData() && !displayUnit.isExtended()) {
            pageView.extendDisplayUnit(displayUnit, bannerView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object data) {
                    pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
                    bannerView.didExtendDisplayUnitForPageViewAtIndex(pageView, index);
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
        }

        return pageView;
    }

    @Override
    public void bannerViewDidAppearPageAtIndex(BannerObjectView bannerView, int index) {
        // Unlike panes, banner page appearance is not forwarded to mDelegate.
        BannerPageView pageView = bannerView.getViewForPageAtIndex(index);

        if (pageView != null) {
            pageView.didAppearOnOwner();
        }
    }

    ///// ShowcaseObjectView.DataSource methods

    @Override
    public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, final int index) {
        ShowcaseViewCell cell;

        // Cell class and maximum size are chosen per index, so cells in one showcase can differ in
        // type and size.
        Class classForCell = showcaseView.getClassForCellAtIndex(index);
        Size maxSize = showcaseView.getSizeForCellAtIndex(index);

        cell = ShowcaseViewCell.createViewForClass(classForCell, getContext(), maxSize);
        cell.setDelegate(mDelegate);
        cell.setOwner(showcaseView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        cell.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        cell.setBackgroundColor(showcaseView.getBackgroundColorForCellAtIndex(index));
        cell.setBorderColor(showcaseView.getBorderColorForCellAtIndex(index));
        cell.setBorderWidth(showcaseView.getCellBorderWidth());
        cell.setClipsToBounds(showcaseView.clipsCellBounds());
        cell.setExpiryLabelsHidden(showcaseView.isExpiryLabelsHidden());
        cell.setLoadSignature(showcaseView.getLoadSignature());

        // Selection, focus and selected colour are set only when a display unit exists. Otherwise
        // the cell keeps its defaults.
        if (displayUnit != null) {
            cell.setSelected(showcaseView.isSelectedCellForDisplayUnit(cell, displayUnit));
            cell.setFocused(showcaseView.isFocusedCellForDisplayUnit(cell, displayUnit));
            // If the cell data is selectable, sets its selected back-color optionally.
            if (displayUnit.selectable()) {
                cell.setSelectedColor(showcaseView.getSelectedColor());
            }
        }

        // This follows the same deferred pattern as panes. The unit is set after extension, and
        // the showcase is then told the cell's index.
        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            cell.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    showcaseView.didExtendDisplayUnitForCellAtIndex(cell, index);
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }

        return cell;
    }

    @Override
    public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        ShowcaseHeaderView headerView;

        headerView = new ShowcaseHeaderView(getContext(), showcaseView.getBounds());

        Size contentSize = showcaseView.getBounds().size();

        // Force to use the size specified by the styles if the width is greater than 0.0 pt.
        if (showcaseView.getHeaderWidth() > 0.0F) {
            contentSize.width = showcaseView.getHeaderWidth();
        }
        // Force to use the size specified by the styles if the height is greater than 0.0 pt.
        if (showcaseView.getHeaderHeight() > 0.0F) {
            contentSize.height = showcaseView.getHeaderHeight();
        }

        int autoresizingMask = 0;

        // The vertical direction takes precedence over the horizontal one.
        if (showcaseView.isVerticalDirection()) {
            autoresizingMask = autoresizingMask | UIView.UIViewAutoresizingFlexibleWidth;
        } else if (showcaseView.isHorizontalDirection()) {
            autoresizingMask = autoresizingMask | UIView.UIViewAutoresizingFlexibleHeight;
        }

        headerView.setDelegate(mDelegate);
        headerView.setOwner(showcaseView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(contentSize));
        headerView.setAutoresizingMask(autoresizingMask);

        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            headerView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (showcaseView.getHeaderWidth() == 0.0F && showcaseView.getHeaderHeight() == 0.0F) {
                        headerView.sizeToFit();
                    }
                    showcaseView.didExtendDisplayUnitForHeaderView(headerView);
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getHeaderWidth() == 0.0F && showcaseView.getHeaderHeight() == 0.0F) {
                headerView.sizeToFit();
            }
        }

        return headerView;
    }

    @Override
    public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        ShowcaseFooterView footerView;

        footerView = new ShowcaseFooterView(getContext(), showcaseView.getBounds());

        // The footer follows the header's rules. Styled width and height override the bounds per
        // axis, and fitting happens only when both are zero.
        Size contentSize = showcaseView.getBounds().size();

        // Force to use the size specified by the styles if the width is greater than 0.0 pt.
        if (showcaseView.getFooterWidth() > 0.0F) {
            contentSize.width = showcaseView.getFooterWidth();
        }
        // Force to use the size specified by the styles if the height is greater than 0.0 pt.
        if (showcaseView.getFooterHeight() > 0.0F) {
            contentSize.height = showcaseView.getFooterHeight();
        }

        int autoresizingMask = 0;

        // The vertical direction takes precedence over the horizontal one.
        if (showcaseView.isVerticalDirection()) {
            autoresizingMask = autoresizingMask | UIView.UIViewAutoresizingFlexibleWidth;
        } else if (showcaseView.isHorizontalDirection()) {
            autoresizingMask = autoresizingMask | UIView.UIViewAutoresizingFlexibleHeight;
        }

        footerView.setDelegate(mDelegate);
        footerView.setOwner(showcaseView);
        footerView.setLayout(mLayout);
        footerView.setFrame(new Rect(contentSize));
        footerView.setAutoresizingMask(autoresizingMask);

        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            footerView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object paramsDict) {
                    footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
                    if (showcaseView.getFooterWidth() == 0.0F && showcaseView.getFooterHeight() == 0.0F) {
                        footerView.sizeToFit();
                    }
                    showcaseView.didExtendDisplayUnitForFooterView(footerView);
                }
            });
        } else {
            footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getFooterWidth() == 0.0F && showcaseView.getFooterHeight() == 0.0F) {
                footerView.sizeToFit();
            }
        }

        return footerView;
    }

/**
 * Base view that acts as data source and delegate for the store object views. Every subview it
 * builds gets the same delegate, the object view as owner, and the current mLayout.
 */


    public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        final ShowcaseToolbarView toolbarView = new ShowcaseToolbarView(getContext(), showcaseView.getBounds());
        Size size = showcaseView.getBounds().size();

        // A positive toolbar height fixes the frame height. Zero keeps the bounds height for now
        // and sizes to fit once content is set. A negative value does neither, so the full bounds
        // height stays.
        if (showcaseView.getToolbarHeight() > 0.0) {
            size.height = showcaseView.getToolbarHeight();
        }

        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(showcaseView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(size));
        toolbarView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleWidth);

        // A display unit that is not yet extended, on an owner that extends data, is loaded
        // asynchronously. The toolbar is returned empty and filled in the callback. A null display
        // unit always takes the immediate path.
        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            final ShowcaseObjectView finalShowcaseView = showcaseView;
            final DisplayUnit displayUnit_ = displayUnit;
            toolbarView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    toolbarView.setDisplayUnit(displayUnit_, finalShowcaseView.getCatalog());
                    // The height check runs again inside the callback because the toolbar can only
                    // size to fit once its content is set.
                    if (finalShowcaseView.getToolbarHeight() == 0.0) {
                        toolbarView.sizeToFit();
                    }
                    // The owner is told after the content and size are final, so it can lay out
                    // the finished toolbar.
                    finalShowcaseView.didExtendDisplayUnitForToolbarView(toolbarView);
                }
            });
        } else {
            toolbarView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getToolbarHeight() == 0.0) {
                toolbarView.sizeToFit();
            }
        }

        return toolbarView;
    }

    public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        final ShowcaseEmptyView emptyView = new ShowcaseEmptyView(getContext(), showcaseView.getBounds());

        emptyView.setDelegate(mDelegate);
        emptyView.setOwner(showcaseView);
        emptyView.setLayout(mLayout);
        emptyView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);

        // Same extend-then-fill pattern as the toolbar. Empty views never size to fit.
        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            final ShowcaseObjectView finalShowcaseView = showcaseView;
            final DisplayUnit displayUnit_ = displayUnit;
            emptyView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    emptyView.setDisplayUnit(displayUnit_, finalShowcaseView.getCatalog());
                    finalShowcaseView.didExtendDisplayUnitForEmptyView(emptyView);
                }
            });
        } else {
            emptyView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }

        return emptyView;
    }

    public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        final ShowcaseSearchIntroView searchIntroView = new ShowcaseSearchIntroView(getContext(), showcaseView.getBounds());

        searchIntroView.setDelegate(mDelegate);
        searchIntroView.setOwner(showcaseView);
        searchIntroView.setLayout(mLayout);
        searchIntroView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);

        // Same extend-then-fill pattern as the toolbar.
        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            final ShowcaseObjectView finalShowcaseView = showcaseView;
            final DisplayUnit displayUnit_ = displayUnit;
            searchIntroView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    searchIntroView.setDisplayUnit(displayUnit_, finalShowcaseView.getCatalog());
                    finalShowcaseView.didExtendDisplayUnitForSearchIntroView(searchIntroView);
                }
            });
        } else {
            searchIntroView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }

        return searchIntroView;
    }

    public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index) {

    }

    public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index) {

    }

    public CardPageView cardViewGetPageViewForDisplayUnit(final CardObjectView cardView, DisplayUnit displayUnit, final int index) {
        final CardPageView pageView = new CardPageView(getContext(), cardView.getBounds());

        pageView.setDelegate(getDelegate());
        pageView.setOwner(cardView);
        pageView.setLayout(mLayout);
        // The index is stored on the page before any async extension, and the callback reports the
        // same captured index to the card view.
        pageView.setIndex(index);
        pageView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);

        // Unextended units are set only in the callback. Until then the returned page has no
        // display unit.
        if (displayUnit != null && cardView.extendsData() && !displayUnit.isExtended()) {
            final DisplayUnit displayUnit_ = displayUnit;
            pageView.extendDisplayUnit(displayUnit, cardView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    pageView.setDisplayUnit(displayUnit_, cardView.getCatalog());
                    cardView.didExtendDisplayUnitForPageViewAtIndex(pageView, index);
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
        }

        return pageView;
    }

    public void cardViewDidAppearPageAtIndex(CardObjectView cardView, int index) {
        // The page may not exist, for example when it was never built, and then the appearance is
        // ignored.
        CardPageView pageView = cardView.getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didAppearOnOwner();
        }
    }

    public StoreViewCell cellViewGetCellForDisplayUnit(final CellObjectView cellView, DisplayUnit displayUnit) {
        final StoreViewCell cell = new StoreViewCell(getContext(), cellView.getBounds());

        cell.setDelegate(getDelegate());
        cell.setOwner(cellView);
        cell.setLayout(mLayout);
        cell.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);

        // Same extend-then-fill pattern. The cell is returned before its content arrives when
        // extension is needed.
        if (displayUnit != null && cellView.extendsData() && !displayUnit.isExtended()) {
            final DisplayUnit displayUnit_ = displayUnit;
            cell.extendDisplayUnit(displayUnit, cellView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    cell.setDisplayUnit(displayUnit_, cellView.getCatalog());
                    cellView.didExtendDisplayUnitForCell(cell);
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, cellView.getCatalog());
        }

        return cell;
    }

    public void cellViewDidSelectCell(CellObjectView cell) {
    }

    /**
     * Widgets get their catalog directly. No display unit is involved, so they are never extended.
     */
    public StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView widgetView, StoreCatalog catalog) {
        StoreWidgetView widget = new StoreWidgetView(getContext(), widgetView.getBounds());

        widget.setDelegate(getDelegate());
        widget.setOwner(widgetView);
        widget.setLayout(mLayout);
        widget.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        widget.setCatalog(catalog);

        return widget;
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // Scroll events are forwarded only while a delegate is set. Pull and zoom events are
        // ignored here.
        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returning null disables zooming for every scroll view this view serves.
        return null;
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDragging(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDragging(scrollView, willDecelerate);
        }
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDeceleration(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDecelerating(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float atScale) {

    }

    protected boolean isDirectionKeyCode(int keyCode) {
        // Matches two contiguous key code ranges: up, down, left, right and center, then the four
        // diagonal D-pad keys. Center counts as a direction here.
        if ((KeyEvent.KEYCODE_DPAD_UP <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) ||
            (KeyEvent.KEYCODE_DPAD_UP_LEFT <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT)) {
            return true;
        }

        return false;
    }

    @Override
    protected void didClickButtonAtIndex(int index, int tag) {
        // Only clicks tagged 9999 come from mActionPrompt. Any other tag is ignored.
        if (tag == 9999) {
            PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(index);
            if (button != null) {
                // The button params are copied now because mActionPrompt is cleared right after
                // this block, before the delayed action runs.
                final PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());
                final PapyrusPromptButton button_ = button;
                // The action runs after a short delay rather than inside the click callback.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the delayed block runs, not at click time, so a view that
                        // disappeared in between performs nothing.
                        if (!mDisappeared) {
                            performAction(button_.getAction(), params);
                            // Both close flags default to false and are applied only after the
                            // action has been performed.
                            if (params.boolValueForProperty("close-popup", false) == true) {
                                dismissPopupView();
                            }
                            if (params.boolValueForProperty("close-bottom-sheet", false) == true) {
                                dismissBottomSheetView();
                            }
                        }
                    }
                });
            }
            // The prompt is cleared even when the index has no button, so each prompt handles at
            // most one click.
            mActionPrompt = null;
        }
    }

    @Override
    public void release() {
        super.release();
        // Set after super.release(), so the flag is still false while the superclass releases.
        mCancelExtending = true;
    }

    public void applyKeyboardHeight(float keyboardHeight) {
    }

    /**
     * Default no-op hooks and neutral return values. Subclasses override what they support.
     */
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
    }

    /**
     * Returns an empty string, not null, so callers can use the result as text without a null
     * check.
     */
    protected String getCurrencyStringFromNumber(float number, NSLocale locale, int fractionDigits) {
        return "";
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return null;
    }

    public StoreObjectView getOwner() {
        return null;
    }

    protected String getPercentStringFromNumber(float number, int fractionDigits) {
        return "";
    }

    public String getScreenName() {
        return null;
    }

    public boolean handleDirection(BKGeometry.BKDirection direction) {
        return false;
    }

    public boolean hasValidContents() {
        return false;
    }

    protected void loadScriptContextWithHandler(RunBlock handler) {
    }

    public boolean needsBackgroundLoading() {
        return false;
    }

    public boolean reloadsWhenResize() {
        return false;
    }

    public void resignKeyboardHeight() {
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView,
            String identifier) {
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * Script-facing wrapper around a StoreBaseView. Every call is forwarded only while the bridge
     * is activated.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreBaseView mStoreView;
        private boolean mActivated;

        /**
         * The bridge starts active. The methods exposed to the script are those of Export.
         */
        public Bridge(BKScriptContext context, StoreBaseView storeView) {
            super(context, Export.class);
            mStoreView = storeView;
            mActivated = true;
        }

        /**
         * One-way switch: nothing in this class sets mActivated back to true. Later script calls
         * do nothing, and the methods that return a value give null.
         */
        public void deactivate() {
            mActivated = false;
        }

        @Override
        public void action(String action, Object params) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // params must be a HashMap or null. Any other script value makes the cast throw.
                mStoreView.scriptDidFireAction(context, action, (HashMap<String, Object>) params);
            }
        }

        @Override
        public void property(Object dataDict) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // dataDict must be a HashMap or null for the same reason.
                mStoreView.scriptPropertyWithDataDict(context, (HashMap<String, Object>) dataDict);
            }
        }

        @Override
        public PapyrusObjectView.Bridge object(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptObjectForIdentifier(context, identifier);
            }
            return null;
        }

        @Override
        public Object group(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptGroupForIdentifier(context, identifier);
            }
            return null;
        }

        @Override
        public Bridge view(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptViewForIdentifier(context, identifier);
            }
            return null;
        }

        @Override
        public Object data(String key, Object value) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptDataForKey(context, key, value);
            }
            return null;
        }

        @Override
        public void geometry(String type, Object handler) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptGeometryForType(context, type, handler);
            }
        }

        @Override
        public void layout(Object layout) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // The script value is converted to a Rect before it is passed on.
                mStoreView.scriptChangeLayout(context, toRect(layout));
            }
        }

        @Override
        public void move(Object point) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // move and center both convert the script value with toPoint.
                mStoreView.scriptMoveToPoint(context, toPoint(point));
            }
        }

        @Override
        public void center(Object point) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptCenterToPoint(context, toPoint(point));
            }
        }

        @Override
        public void call(String name, Object arguments, Object callback) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // arguments must be an ArrayList or null. The callback is passed through
                // unconverted.
                mStoreView.scriptCallForName(context, name, (ArrayList<Object>) arguments, callback);
            }
        }
    }

    /**
     * Methods callable from the script context. Bridge registers this interface with JSObject.
     */
    public interface Export {
        void action(String action, Object params);

        void call(String name, Object arguments, Object callback);

        void center(Object point);

        Object data(String key, Object value);

        void geometry(String type, Object handler);

        Object group(String identifier);

        void layout(Object layout);

        void move(Object point);

        PapyrusObjectView.Bridge object(String identifier);

        void property(Object dataDict);

        Bridge view(String identifier);
    }

/**
 * Acts as data source and delegate for its own panes, banner, showcase, card, cell and widget
 * object views, and as delegate of the SBML view, so those views reach shared services through
 * this view.
 */

    /**
     * Extends the scroll view delegate, so a host that implements this also receives the scroll
     * callbacks. Nearly every method passes the calling store view, so one host can serve several
     * store views and answer each one separately.
     */
    public interface Delegate extends UIScrollView.Delegate
    {
        public MainStore          getMainStoreForStoreView(StoreBaseView storeView);
        public MainCloud          getMainCloudForStoreView(StoreBaseView storeView);
        public MainTracker        getMainTrackerForStoreView(StoreBaseView storeView);
        public MainAnalytics      getMainAnalyticsForStoreView(StoreBaseView storeView);
        public MyBooksStorage     getBooksStorageForStoreView(StoreBaseView storeView);
        public StoreFileStorage   getFileStorageForStoreView(StoreBaseView storeView);
        public PlaylistStorage    getPlaylistStorageForStoreView(StoreBaseView storeView);
        public RecentBookList     getRecentBooksForStoreView(StoreBaseView storeView);
        public BookcaseStorage    getBookcaseStorageForStoreView(StoreBaseView storeView);
        public PackageStorage     getPackageStorageForStoreView(StoreBaseView storeView);
        public RightsManager      getRightsManagerForStoreView(StoreBaseView storeView);
        public WorkManager        getWorkManagerForStoreView(StoreBaseView storeView);
        public ArticleStore       getArticleStoreForStoreView(StoreBaseView storeView);
        public WishList           getWishListForStoreView(StoreBaseView storeView);
        public ReadingHistory     getReadingHistoryForStoreView(StoreBaseView storeView);
        public ReadingSeries      getReadingSeriesForStoreView(StoreBaseView storeView);
        public ReadingNoteList    getReadingNotesForStoreView(StoreBaseView storeView);
        public AppSettings        getAppSettingsForStoreView(StoreBaseView storeView);
        public UserSettings       getUserSettingsForStoreView(StoreBaseView storeView);
        public SharedPreferences  getUserDefaultsForStoreView(StoreBaseView storeView);
        public ArrayList<PapyrusTabBarItem> getTabBarItemsForStoreView(StoreBaseView storeView);
        public BKWebProcessPool   getWebProcessPoolForStoreView(StoreBaseView storeView);
        public UIViewController   getRootViewControllerForStoreView(StoreBaseView storeView);
        public String             getAppIDForStoreView(StoreBaseView storeView);
        /**
         * Topmost store view and topmost content view are separate queries, so the two answers may
         * be different views.
         */
        public StoreBaseView      getTopmostStoreViewForStoreView(StoreBaseView storeView);
        public StoreBaseView      getTopmostContentViewForStoreView(StoreBaseView storeView);
        public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView storeView);
        /**
         * The containing sub view is identified by a String, not by a view reference.
         */
        public String             getContainingSubViewForStoreView(StoreBaseView storeView);
        public BKScriptRuntime    getScriptRuntimeForStoreView(StoreBaseView storeView);
        public HashMap<String, String>   getEnvironmentForStoreView(StoreBaseView storeView);
        public HashMap<String, String>   getTemplateVariablesForStoreView(StoreBaseView storeView);

        /**
         * The parent helper is passed along so the host can create the object view within its
         * enclosing object's context.
         */
        public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper parentHelper);

        public void storeViewDidFireAction(StoreBaseView storeView, String actionName, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams);

        //use this method to freeze the entire application.
        public void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message);
        /**
         * Counterpart of the freeze request above.
         */
        public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView);
        public boolean isPlayingBGMForStoreView(StoreBaseView storeView);

        public void storeViewAddOperation(StoreBaseView storeView, Runnable block);

        /**
         * Scheduling and cancelling a reload are reported for each object view, so a cancel refers
         * to the same view that was scheduled.
         */
        public void storeViewDidScheduleToReloadView(StoreBaseView storeView, StoreObjectView objectView);
        public void storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView objectView);
        public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView);

        public void storeViewDidRequestToDismissBottomSheetView(StoreBaseView storeView);
        public void storeViewDidRequestToDismissPopupView(StoreBaseView storeView);
        public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, String guideIdentifier);
        public void storeViewDidRequestToReloadWorksView(StoreBaseView storeView);
        public void storeViewDidRequestToReloadPurchasesView(StoreBaseView storeView);
        public void storeViewDidRequestToReloadPackagesView(StoreBaseView storeView);
        public void storeViewDidRequestToUpdatePackagesViewForPackage(StoreBaseView storeView, PapyrusPackage packge);
        public void storeViewDidRequestToReloadMyBooksView(StoreBaseView storeView);
        public void storeViewDidRequestToReloadReadingsView(StoreBaseView storeView);
        public void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView);

        /**
         * The recursively flag is forwarded unchanged, so the host decides how deep the purchase
         * lookup goes.
         */
        public boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean recursively);
        /**
         * The multipleOnly flag is forwarded as given. Its meaning is up to the host's purchase
         * lookup.
         */
        public boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean multipleOnly);
        public StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem item);
        public boolean storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product);

        /**
         * Attach and detach take the same list of tag names, so data bindings are added and
         * removed by tag.
         */
        public void storeViewDidRequestToAttachDataBinding(StoreBaseView storeView, ArrayList<String> tagNames);
        public void storeViewDidRequestToDetachDataBinding(StoreBaseView storeView, ArrayList<String> tagNames);

        public void storeViewPlaySound(StoreBaseView storeView, Number soundID);
        /**
         * The Number returned here is the sound handle that storeViewPlaySound expects.
         */
        public Number storeViewGetSoundWithURL(StoreBaseView storeView, Uri url);

        /**
         * Duration and expire time are both doubles, keyed by the name of a time source.
         */
        public double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource);
        public double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource);

        public PapyrusMediaRelayServer storeViewGetMediaRelayServerForBasePath(StoreBaseView storeView, String basePath);
        /**
         * Unlike the rest of this interface, these three media queries get no store view, so the
         * answer can depend only on the URL and media, and not on which view asked.
         */
        public boolean storeViewCanPlayWithURLForMedia(Uri url, String media);
        public boolean storeViewIsPlayingURLForMedia(Uri url, String media);
        public boolean storeViewIsRecordingURLForMedia(Uri url, String media);

        /**
         * Layout state is read from the host on each call rather than stored in the view.
         */
        public boolean storeViewIsLandscape(StoreBaseView storeView);
        public boolean storeViewIsRotatingOrientation(StoreBaseView storeView);
        public boolean storeViewIsFloating(StoreBaseView storeView);
        public boolean storeViewIsMinimized(StoreBaseView storeView);
    }

}
