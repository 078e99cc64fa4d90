/*
 * Implements a scrolling list of store display units, read from a catalog, a downloaded JSON feed,
 * a resource text file or a script, and shown through mImpl, a tile view that this class feeds as
 * data source and delegate. setObject reads the markup properties and builds the tile view;
 * reloadData resets the per-index state, requestMoreCells fetches pages, and loadMoreCells inserts
 * cells for entries that have arrived. Header, footer, toolbar, empty and search-intro views sit
 * beside the cells, and status, lifecycle, key and lookup calls are passed to each of them and
 * then to the visible cells. The lists mCachedDisplayUnits and mSelectedArray are indexed by data
 * index, which is cell index plus mFirstCell, and each insert or removal changes both in step.
 * Background lookups capture mLoadSignature or mSearchSignature and drop their results on the main
 * thread when a newer load or search has replaced them.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import android.view.View;
import java.util.Date;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.NSString;
import android.graphics.drawable.ColorDrawable;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.basekit.CGAffineTransform;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSFunction;
import java.util.Iterator;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.basekit.BKSystemSound;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import android.view.KeyEvent;
import net.jalsavo.papyrus.basekit.BKScrollVelocity;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIViewBase;
import net.jalsavo.papyrus.sbml.Point;

/**
 * Serves as data source and delegate for both the tile and the grid implementation; mImpl holds
 * whichever was built. The tile and box callbacks near the end convert the impl's cell indexes
 * into data indexes by adding mFirstCell, and report counts with mFirstCell and mMaxCellCount
 * already applied.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate,
                                                                   BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Supplies the views for cells, header, footer, toolbar, empty state and search intro.
     * getDataSource obtains it by casting the owner to StoreBaseView, so the owner of a showcase
     * must be a StoreBaseView. configuredIndex receives the cell index, without mFirstCell added.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView objectView,
                                                           DisplayUnit displayUnit,
                                                           int configuredIndex);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView objectView,
                                                                   DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView objectView,
                                                                   DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView objectView,
                                                                     DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView objectView,
                                                                 DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView objectView,
                                                                             DisplayUnit displayUnit);
    }

    /**
     * The owner receives these calls only when it implements this interface; the selection,
     * long-press and scroll handlers test with instanceof before calling. Indexes passed here are
     * cell indexes.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    //------------------------------
    // Properties
    //------------------------------

    private boolean mAutofocus;
    /**
     * When true, vertical scrolling hides and shows the toolbar (or that of
     * mAlternateToolbarOwner), and the impl keeps the full height of this view instead of being
     * shrunk by the toolbar height in loadToolbarView and layoutToolbarView.
     */
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;
    /**
     * Both this flag and the animated argument must be true for showToolbarAnimated and
     * hideToolbarAnimated to animate. toolbar-animate-duration is read only when this is true.
     */
    private boolean mAnimatesToolbar;
    private boolean mClipsCellBounds;
    /**
     * When true and mLockBackgroundLoading is false, needsBackgroundLoading answers true, so
     * uncached entries get the shared transient placeholder and are filled in later rather than
     * looked up during cell creation.
     */
    private boolean mBackgroundLoading;
    /**
     * Catalog used for counts, lookups, categories, caches and stored page data. setObject sets it
     * to the default catalog or to the one named by the catalog property, and most methods
     * dereference it directly, so it must be set before any loading starts.
     */
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    /**
     * When non-null, counts and lookups use the category-filtered catalog queries, its identifier
     * is passed to page requests and stored data, and header, footer and toolbar units fall back
     * to it. setProperties, setStateParams, setCategory and the category action replace it.
     */
    private DisplayUnit mCategory;
    private String mName;
    private String mAlternateName;
    /**
     * Optional extra filter on catalog queries; each count and lookup below has a variant taking
     * it, chosen only when it is non-null.
     */
    private String mMembership;
    /**
     * Name of a resource under Texts read as data instead of a URL. Only the page at location 0
     * reads the file; later pages are pointed at a plain file URL by getDataURLForRange.
     */
    private String mFilename;
    private boolean mHasHeader;
    private boolean mHasFooter;
    private boolean mHasToolbar;
    /**
     * When true, the page dots are configured in setObject and laid out after each layout pass;
     * the page control itself always lives in the parent view, not in this one.
     */
    protected boolean mHasPageControl;
    private boolean mSortable;
    private String mSortKey;
    /**
     * Initial order from the sortorder property; the live order used by queries is
     * mSortRule.sortOrder, which actions and restored state change.
     */
    private StoreCatalog.ShowcaseSortOrder mSortOrder;
    /**
     * Created only when mSortable is true. Code that reads sortKey or sortOrder from it checks
     * mSortable first, while page requests pass it along possibly null.
     */
    private CatalogSortRule mSortRule;
    private boolean mSelectable;
    private int mSelectedColor;
    /**
     * When true, data indexes address mSearchResults, or the full list when that is null, instead
     * of the showcase data; see getDisplayUnitAtIndexForData and getDisplayUnitAtIndexForCell.
     */
    private boolean mSearchMode;
    /**
     * When true, each real tile is created with the transient placeholder and
     * tileViewCanDisplayCellAtIndexPath answers false; the data arrives through
     * tileViewWillDisplayCellAtIndexPath.
     */
    private boolean mTransientMode;
    private float mHeaderWidth;
    private float mHeaderHeight;
    private float mFooterWidth;
    private float mFooterHeight;
    private float mToolbarHeight;
    private boolean mPagingEnabled;
    /**
     * Inverse of lazy-loading, which defaults to yes, so by default the first load waits for
     * didActivate. When true, only an instance of exactly this class loads at the end of
     * setObject, and new tiles may read their data synchronously.
     */
    private boolean mLoadsImmediately;
    private boolean mEagerLoading;
    private boolean mExtendsData;
    /**
     * Enables data-url, data-path and data-key, makes the hidden header a reload view, and makes
     * reloadData reset the stored data for mName and request data in pages.
     */
    private boolean mDataDownloadable;
    private boolean mClearWhenSearch;
    private boolean mDecodesHtml;
    /**
     * Base URL for downloads. getDataURLForKeyword appends the location, length, keyword and sort
     * parameters, joined with a question mark or an ampersand depending on whether the URL already
     * has a query.
     */
    private Uri mDataURL;
    /**
     * Key of the entry array inside a JSON object response; a response that is a top-level array
     * is used as it is, and an object without this key set yields no data.
     */
    private String mDataPath;
    /**
     * Field whose value becomes the id of a downloaded entry that has no id of its own; see
     * assignIdentifierToDataArray.
     */
    private String mDataKey;
    /**
     * Name of a script function that supplies data instead of a URL. It is looked up in the script
     * context and called with keyword, location, length, sort key, sort order and a callback that
     * receives the entries.
     */
    private String mDataScript;
    private boolean mLoadsMore;
    /**
     * Page size for requests and for the chunked local search. A value of 0 from the property is
     * replaced by the tile view's default in loadTileViewWithHelper. The first page of a load asks
     * for mFirstCell more so the skipped leading entries do not shorten it.
     */
    private int mMoreCount;
    /**
     * Upper bound on the number of real cells; 0 means no bound. It is applied in the tile and
     * grid counts, in loadMoreCells and in sortDisplayUnits.
     */
    private int mMaxCellCount;
    /**
     * Number of leading entries that never become cells, stored zero-based from the one-based
     * first-cell property: first-cell 3 gives 2 and hides the first two entries. A cell index plus
     * this value gives the data index used in both per-index lists.
     */
    private int mFirstCell;
    private String mAppearance;
    private String mFocusedCell;
    protected String mKeywordToSearch;
    protected ArrayList<String> mSearchKeys;
    protected HistoryList mHistoryList;
    protected RecentBookList mRecentBooks;
    protected ReadingHistory mReadingHistory;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected boolean mSeriesMode;
    private boolean mHistoryEnabled;
    private ArrayList<Drawable> mCellBackgroundColors;
    private ArrayList<Integer> mCellBorderColors;
    private float mCellBorderWidth;
    private int mHiddenHeaderColor;
    private int mHiddenFooterColor;
    private UIImage mHiddenHeaderImage;
    private UIImage mHiddenFooterImage;
    private boolean mExpiryLabelsHidden;
    private boolean mScrollsTopWhenBack;
    private UIImage mDividerImage;
    /**
     * The clock in milliseconds at the last reloadData, truncated to int. Background work captures
     * it and compares on the main thread; only equality matters, so a later reload makes earlier
     * results drop out.
     */
    private int mLoadSignature;
    /**
     * Generation value for keyword searches. searchKeyword sets it from the clock; setSearchMode
     * and cancelSearching set Integer.MAX_VALUE - 1, which differs from any captured value and
     * stops the scan loop in searchDisplayUnits.
     */
    private int mSearchSignature;

    //------------------------------
    // Attributes
    //------------------------------

    protected ShowcaseObjectViewImpl mImpl;
    // A null entry marks an unselected cell.
    protected ArrayList<Boolean> mSelectedArray;
    /**
     * Shuffled catalog indexes, built only for a random order over a database-backed catalog
     * without a category. When set, data index i maps to catalog index mSortedArray.get(i) and the
     * catalog's own sort is skipped.
     */
    protected ArrayList<Integer> mSortedArray;
    /**
     * Cell indexes held while the discard confirmation with tag 1001 is open;
     * didClickButtonAtIndex consumes them and sets this back to null.
     */
    protected IndexSet mIndexesToPrompt;
    /**
     * Set when a drag ends pulled past the reload view; scrollViewDidEndDecelerating then starts
     * the reload and clears it.
     */
    protected boolean mNeedsReloading;
    /**
     * True from reloadCells until resetMoreCells runs. While true, requests start at location 0
     * and the next page or search result replaces the existing cells and results.
     */
    protected boolean mReloadingData;
    /**
     * True while a page request is outstanding; it blocks scroll-triggered requests in
     * scrollViewDidScroll and adds LOADING to the environment.
     */
    protected boolean mLoadingCells;
    protected boolean mUsesCollection;
    /**
     * Set in setObject when a keyword is preset in markup and the data is not downloadable;
     * loadDataInitially turns it into a search and clears it.
     */
    protected boolean mNeedsSearching;
    /**
     * True while a keyword search is running. isWaitingToSearch is search mode with this false,
     * which is the state in which the search intro is shown and the empty view is withheld.
     */
    protected boolean mSearchingKeyword;
    /**
     * False after resetControls; didResume registers the controls again while it is false, and
     * configureControls sets it.
     */
    protected boolean mControlsConfigured;
    protected boolean mKeepsState;
    /**
     * Set once a load adds no cells or the content cannot scroll; stops scroll-triggered page
     * requests until reloadData or reloadCells clears it.
     */
    protected boolean mNoMoreCell;
    /**
     * Held true only around the updateStatus call in didSelectCellAtIndex, so
     * needsBackgroundLoading ignores background-loading during that refresh.
     */
    protected boolean mLockBackgroundLoading;
    /**
     * Number of real cells, without padding, after mFirstCell and mMaxCellCount are applied.
     * getNumberOfTilesInTileView recomputes it on each tile reload and loadMoreCells and the local
     * search grow it.
     */
    protected int mActualNumberOfCells;
    /**
     * Units cached by identifier when a cell is selected. Reads and writes below synchronize on
     * the map itself, and each cached unit is also registered with the catalog.
     */
    protected HashMap<String, DisplayUnit> mDisplayUnitCache;
    /**
     * Entries materialized by sortDisplayUnits when the catalog cannot sort on query or file data
     * is used. When non-null it takes precedence over mSortedArray and the catalog in counts and
     * lookups.
     */
    protected ArrayList<DisplayUnit> mDisplayUnits;
    /**
     * Search matches in the order found. null means no search is active; search lookups then fall
     * back to the full list, or to nothing when clear-when-search is on.
     */
    protected ArrayList<DisplayUnit> mSearchResults;
    /**
     * Unit of the cell last selected outside editing; slave cell views attached later start with
     * it.
     */
    protected DisplayUnit mDisplayUnitForSlaveCell;
    /**
     * Unit whose data is merged into the header, footer, toolbar, empty and intro units via
     * prependDataDict. reloadData sets it to the series unit in series mode with a history, or
     * null; updateSubviewsWithDisplayUnit replaces it.
     */
    protected DisplayUnit mDisplayUnitForSubviews;
    /**
     * Reusable objects collected from the header and visible cells before a reload.
     * getCachedViewForObject hands matching views back out, and purgeCachedObjects releases what
     * is left and sets this to null.
     */
    protected ArrayList<PapyrusObject> mObjectCache;
    protected ArrayList<PapyrusObjectView> mEditViews;
    private boolean mEditing;
    /**
     * Store object view named by alternate-toolbar-owner; when set, scroll-driven hiding and
     * showing target its toolbar instead of this view's.
     */
    protected StoreObjectView mAlternateToolbarOwner;
    protected ArrayList<PapyrusLabel> mPriceLabels;
    protected ArrayList<PapyrusButton> mPurchaseButtons;
    protected ArrayList<PapyrusLabel> mSelectedCountLabels;
    /**
     * Count of selected entries, kept in step with the non-null entries of mSelectedArray by the
     * selection and removal methods; selected-count labels show it.
     */
    protected int mSelectedCount;
    protected ShowcasePurchasesHelper mPurchasesHelper;
    /**
     * Registered controls that follow scrolling; scrollViewDidScroll passes them the scroll
     * offset.
     */
    protected ArrayList<PapyrusObjectView> mScrollFollowers;
    protected ArrayList<CellObjectView> mSlaveCellViews;
    /**
     * Cells that were unloaded while still showing the placeholder; tileViewGetCellForTileAtIndex
     * reuses the last one for the next placeholder tile instead of asking the data source.
     */
    protected ArrayList<ShowcaseViewCell> mTransientCells;
    /**
     * Scroll speed threshold in dp, 2000 by default. Above it new tiles get the placeholder and
     * tileViewCanDisplayCellAtIndexPath answers false; it is converted to pixels on each use.
     */
    protected float mTransientScrollThreshold;
    /**
     * Offset at the last scroll movement counted by the auto-hide logic; smaller moves do not
     * update it.
     */
    protected float mLastScrollOffsetY;
    /**
     * True after the last counted movement reduced the offset. The toolbar is hidden or shown only
     * when the direction changes, so repeated moves one way do not animate it again.
     */
    protected boolean mScrollsToForward;
    /**
     * Cell index of the focused cell, or the no-cell marker. Selection outside editing, the focus
     * methods and reloadData set it.
     */
    protected int mFocusedIndex;
    /**
     * Makes the next scrollToFocusedCell use animates-when-focus@start instead of the per-unit
     * setting; scrollToFocusedCell clears it.
     */
    protected boolean mFocusingInitially;
    protected BKPageControl mPageControl;
    /**
     * Places the page control inside this view's bounds instead of just outside them, by shifting
     * it by the control height.
     */
    protected boolean mInnerPageControl;
    protected float mPageControlHeight;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected Side mPageControlMargin;
    protected Size mPageDotSize;
    protected float mPageDotSpacing;
    /**
     * Toolbar animation time in milliseconds, set only when mAnimatesToolbar is true.
     */
    protected long mToolbarAnimateDuration;
    protected BKGeometry.BKGravity mToolbarPosition;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected UIView mReloadView;
    protected UIView mLoadMoreView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    /**
     * One-shot callback run after the next page or search page has been inserted. It is cleared
     * after each page result, even when this view was destroyed meanwhile.
     */
    protected RunBlock mLoadingHandler;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected MainStore mMainStore;
    protected MainAnalytics mMainAnalytics;

    public ShowcaseObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Creates the collections and helpers before any property is read; setObject and the data
     * source callbacks rely on them. Child clipping is turned off, so children may draw outside
     * this view's bounds.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();

        // Attributes
        mCachedDisplayUnits = new ArrayList<DisplayUnit>();
        mSelectedArray = new ArrayList<Boolean>();
        mDisplayUnitCache = new HashMap<String, DisplayUnit>();
        mEditViews = new ArrayList<PapyrusObjectView>();
        mPurchaseButtons = new ArrayList<PapyrusButton>();
        mPriceLabels = new ArrayList<PapyrusLabel>();
        mSelectedCountLabels = new ArrayList<PapyrusLabel>();
        mSlaveCellViews = new ArrayList<CellObjectView>();
        mTransientCells = new ArrayList<ShowcaseViewCell>();
        mScrollFollowers = new ArrayList<PapyrusObjectView>();
        // The purchases helper is bound to this view and collects the units of selected cells for
        // price and product queries.
        mPurchasesHelper = new ShowcasePurchasesHelper(this);
        mSelectedColor = Color.TRANSPARENT;
        mPageControlMargin = new Side(0,0,0,0);
        mPageDotSize = new Size(0, 0);
        mLastScrollOffsetY = 0;
        mScrollsToForward = false;
        this.setClipChildren(false);
    }

    //------------------------------
    // View Hierarchy
    //------------------------------

    @Override
    public void initSubviews() {
        // The page control starts hidden and is not added here; didMoveToSuperview adds it to the
        // parent and setObject shows it only when has-page-control is set.
        super.initSubviews();
        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPageControl.setHidden(true);
    }

    /**
     * The page control's frame is in the parent's coordinates and includes this view's frame
     * origin, so it is laid out again after each layout of this view.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        if (mHasPageControl) {
            layoutPageControl();
        }
    }

    /**
     * The page control is added to the new parent rather than to this view, which lets it sit
     * outside this view's bounds; layoutPageControl adds this view's frame origin to its position.
     */
    @Override
    protected void didMoveToSuperview() {
        super.didMoveToSuperview();
        UIView.addView(getParent(), mPageControl);
    }
    //------------------------------
    // View Lifecycle
    //------------------------------

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Reads the markup properties; later changes arrive through setProperties, setStateParams
        // and actions. Order matters: mCatalog is set before the category lookup, the page control
        // from initSubviews is configured before layout, and mMoreCount is final only after
        // loadImplForObject.
        super.setObject(object, helper);

        // configure properties
        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name",null);
        String catalogId = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String categoryId = valueForProperty("category", null);
        String membership = valueForProperty("membership", null);

        // A name such as books@collection is stored as books, and all catalog and store calls then
        // use the collection variants.
        if (name.endsWith("@collection")) {
            name = name.replace("@collection","");
            mUsesCollection = true;
        }

        mName = name;
        mAlternateName = alternateName;
        // The default catalog is taken first and replaced when catalog names one;
        // getCategoryForIdentifierInSubcatalog below reads mCatalog, so this must come first.
        mCatalog = getDefaultCatalog();
        if (catalogId != null) {
            mCatalog = getCatalogForIdentifier(catalogId);
        }
        mSubcatalog = subcatalog;
        mCategory = null;
        if (categoryId != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryId, subcatalog);
        }
        mMembership = membership;
        mHasHeader = this.boolValueForProperty("has-header", false);
        mHasFooter = this.boolValueForProperty("has-footer", false);
        mHasToolbar = this.boolValueForProperty("has-toolbar", false);
        mHasPageControl = this.boolValueForProperty("has-page-control", false);
        mSortable = this.boolValueForProperty("sortable", false);
        mSelectable = this.boolValueForProperty("selectable", false);
        mSearchMode = this.boolValueForProperty("search-mode", false);
        mTransientMode = this.boolValueForProperty("transient-mode", false);
        mEditing = this.boolValueForProperty("editing", false);
        mPagingEnabled = this.boolValueForProperty("page-enabled", false);
        mEagerLoading = this.boolValueForProperty("eager-loading", false);
        mBackgroundLoading = this.boolValueForProperty("background-loading", false);
        // lazy-loading defaults to yes, so without markup the first load waits for didActivate.
        mLoadsImmediately = !this.boolValueForProperty("lazy-loading", true);
        mExtendsData = this.boolValueForProperty("extends-data", false);
        mDataDownloadable = this.boolValueForProperty("data-downloadable", false);
        mClearWhenSearch = this.boolValueForProperty("clear-when-search", true);
        mDecodesHtml = this.boolValueForProperty("decodes-html", false);
        mMaxCellCount = this.intValueForProperty("max-cell-count", 0);
        // first-cell is one-based with default 1, so the default skips nothing. first-cell 3 gives
        // mFirstCell 2 and hides the first two entries.
        mFirstCell = this.intValueForProperty("first-cell", 1) - 1;
        mSeriesMode = this.boolValueForProperty("series-mode", false);
        mHistoryEnabled = this.boolValueForProperty("history-enabled", false);
        mAutoHidesToolbar = this.boolValueForProperty("auto-hides-toolbar", false);
        mAutoMinimizesToolbar = this.boolValueForProperty("auto-minimizes-toolbar", false);
        mAnimatesToolbar = this.boolValueForProperty("animates-toolbar", true);
        mClipsCellBounds = this.boolValueForProperty("clips-cell-bounds", false);
        mHiddenHeaderColor = this.colorForProperty("hidden-header-color", Color.TRANSPARENT);
        mHiddenFooterColor = this.colorForProperty("hidden-footer-color", Color.TRANSPARENT);
        mHiddenHeaderImage = this.imageForProperty("hidden-header-image", false);
        mHiddenFooterImage = this.imageForProperty("hidden-footer-image", false);
        mExpiryLabelsHidden = this.boolValueForProperty("expiry-labels-hidden", true);
        mScrollsTopWhenBack = this.boolValueForProperty("scrolls-top-when-back",false);



        // Header, footer and toolbar sizes are resolved only when the part is enabled and
        // otherwise stay 0; the didExtendDisplayUnit callbacks call updateLayout when a part has a
        // zero size.
        if (mHasHeader) {
            mHeaderWidth = helper.resolveLengthForProperty("header-width");
            mHeaderHeight = helper.resolveLengthForProperty("header-height");
        }
        if (mHasFooter) {
            mFooterWidth = helper.resolveLengthForProperty("footer-width");
            mFooterHeight = helper.resolveLengthForProperty("footer-height");
        }
        if (mHasToolbar) {
            mToolbarHeight = helper.resolveLengthForProperty("toolbar-height");
            mToolbarPosition = this.gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
        }
        if (mAnimatesToolbar) {
            // The property is in seconds: the default 0.3 becomes 300 milliseconds.
            mToolbarAnimateDuration = (long)(this.floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000);
        }
        // Dot images, dot size and spacing are applied to the page control once here;
        // layoutPageControl reads the size, spacing, margin and position fields on each layout.
        if (mHasPageControl) {
            mInnerPageControl = this.boolValueForProperty("inner-page-control", false);
            mPageControlHeight = helper.resolveLengthForProperty("page-control-height");
            mPageControlPosition = this.gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            mPageControlMargin = helper.resolveSideForProperty("page-control-margin");
            mPageDotSize = helper.resolveSizeForProperty("page-dot-size");
            mPageDotSpacing = helper.resolveLengthForProperty("page-dot-spacing");
            mPageControl.setActivePageDot(imageForProperty("active-page-dot", false));
            mPageControl.setInactivePageDot(imageForProperty("inactive-page-dot", false));
            mPageControl.setPageDotSize(mPageDotSize);
            mPageControl.setPageDotSpacing(mPageDotSpacing);
        }
        // Hidden unless enabled; updatePageControl later also hides it while there is at most one
        // page.
        mPageControl.setHidden(!mHasPageControl);
        // The sort rule exists only for sortable showcases; sortOrderForProperty yields NOORDER
        // when sortorder is absent.
        if (mSortable) {
            mSortKey = valueForProperty("sortkey", null);
            mSortOrder = this.sortOrderForProperty("sortorder");
            mSortRule = new CatalogSortRule();
            mSortRule.sortKey = mSortKey;
            mSortRule.sortOrder = mSortOrder;
        }
        if (mSelectable) {
            mSelectedColor = this.colorForProperty("selected-color", Color.TRANSPARENT);
        }
        if (mDataDownloadable) {
            mDataURL = this.URLForProperty("data-url");
            mDataPath = this.valueForProperty("data-path", null);
            mDataKey = this.valueForProperty("data-key", null);
            // A downloadable showcase without its own name is stored in the catalog under the
            // absolute URL string.
            if (mDataURL != null && mName.equals("__DEFAULT__")) {
                mName = NSURL.getAbsoluteString(mDataURL);
            }
        }
        // A keyword preset in markup makes loadDataInitially search at once, except for
        // downloadable data, whose search runs through requestMoreCells during reloadData.
        if (mSearchMode) {
            mKeywordToSearch = this.valueForProperty("keyword", null);
            mSearchKeys = this.valuesForProperty("search-keys");
            if (mKeywordToSearch != null && !mDataDownloadable) {
                mNeedsSearching = true;
            }
        }
        mFilename = this.valueForProperty("filename", null);
        // Naming precedence: an explicit name, then the data URL, then the filename, then the data
        // script; each later source applies only while the name is still __DEFAULT__.
        if (mFilename != null && mName.equals("__DEFAULT__")) {
            mName = mFilename;
        }
        mDataScript = this.valueForProperty("data-script", null);
        if (mDataScript != null && mName.equals("__DEFAULT__")) {
            mName = mDataScript;
        }
        mLoadsMore = this.boolValueForProperty("loads-more", false);
        mMoreCount = this.intValueForProperty("more-count", 0);
        mAppearance = this.valueForProperty("appearance", null);
        mFocusedCell = this.valueForProperty("focused-cell", null);
        mAutofocus = this.boolValueForProperty("autofocus", false);
        // focus-when-loading, when present, overrides autofocus, with the autofocus value as its
        // default.
        if (this.valueForProperty("focus-when-loading", null) != null) {
            mAutofocus = this.boolValueForProperty("focus-when-loading", mAutofocus);
        }
        // Series mode reads its history from mReadingHistory, which setOwner sets, so the owner
        // must be set before setObject. When history-enabled also names a history, that one
        // replaces the series history.
        if (mSeriesMode) {
            String seriesId = this.valueForProperty("series", null);
            if (seriesId != null) {
                mHistoryList = mReadingHistory.getSeriesHistoryForIdentifier(seriesId);
            }
        }
        if (mHistoryEnabled) {
            String historyId = this.valueForProperty("history", null);
            if (historyId != null) {
                mHistoryList = mCatalog.getHistory().getShowcaseHistoryForIdentifier(historyId);
            }
        }

        // The image retained by an earlier setObject is released before the new one is retained;
        // release balances the last retain.
        releaseImage(mDividerImage);
        mDividerImage = retainImage(this.imageForProperty("divider-image", false));
        // Default 2000 dp; see mTransientScrollThreshold.
        mTransientScrollThreshold = this.floatValueForProperty("transient-scroll-threshold", 2000);
        // prepare impl.
        this.loadImplForObject(object, helper);

        // prepare subviews
        this.bringChildToFront(mPageControl);

        // 1. reset header
        mImpl.setHeaderView(null);
        // 2. reset footer
        mImpl.setFooterView(null);

        // prepare background colors
        mCellBackgroundColors = getCellBackgroundColorsWithHelper(helper);

        // prepare border colors
        mCellBorderColors = getCellBorderColorsWithHelper(helper);
        // The border width is resolved after the impl is built; background and border colors above
        // cycle over cells by index.
        mCellBorderWidth = helper.resolveLengthForProperty("cell-border-width");
        // load showcase
        if (mLoadsImmediately) {
            // Only an instance of exactly this class loads here; a subclass instance skips this
            // call and starts its load elsewhere.
            if (getClass().equals(ShowcaseObjectView.class)) {
                this.loadDataInitially();
            }
        }
    }

    /**
     * Drops the registered controls and clears mControlsConfigured, so didResume or the next
     * reloadData registers controls again for the replacement object.
     */
    @Override
    public void replaceObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.replaceObject(object, helper);
        this.resetControls();
    }

    //------------------------------
    // View Hierarchy
    //------------------------------

    @Override
    public void setOwner(UIView owner) {
        // References to the store, analytics and book storages are fetched only when an owner is
        // given; setting a null owner keeps the previous references rather than clearing them.
        super.setOwner(owner);
        mMainStore = (owner != null ? this.getMainStore() : mMainStore);
        mMainAnalytics = (owner != null ? this.getMainAnalytics() : mMainAnalytics);
        mBooksStorage = (owner != null ? this.getBooksStorage() : mBooksStorage);
        mBookcaseStorage = (owner != null ? this.getBookcaseStorage() : mBookcaseStorage);
        mRecentBooks = (owner != null ? this.getRecentBooks() : mRecentBooks);
        mReadingHistory = (owner != null ? this.getReadingHistory() : mReadingHistory);

    }

    //------------------------------
    // Public
    //------------------------------

    public DataSource getDataSource() {
        // Casts the owner, so a non-StoreBaseView owner throws ClassCastException and no owner
        // yields null.
        return (StoreBaseView)this.getOwner();
    }

    public String getName() {
        return mName;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    /**
     * These read from mImpl and therefore work only after setObject has built it.
     */
    public Size getCellSize() {
        return mImpl.getCellSize();
    }

    public boolean isHorizontalDirection() {
        return mImpl.isHorizontalDirection();
    }

    public boolean isVerticalDirection() {
        return mImpl.isVerticalDirection();
    }

    public boolean hasHeader() {
        return mHasHeader;
    }

    public boolean hasFooter() {
        return mHasFooter;
    }

    public boolean hasToolbar() {
        return mHasToolbar;
    }

    public float getHeaderWidth() {
        return mHeaderWidth;
    }

    public float getHeaderHeight() {
        return mHeaderHeight;
    }

    public float getFooterWidth() {
        return mFooterWidth;
    }

    public float getFooterHeight() {
        return mFooterHeight;
    }

    public float getToolbarHeight() {
        return mToolbarHeight;
    }

    public boolean isSortable() {
        return mSortable;
    }

    public boolean selectable() {
        return mSelectable;
    }

    public boolean isPagingEnabled() {
        return mPagingEnabled;
    }

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    public boolean isEagerLoading() {
        return mEagerLoading;
    }

    public boolean isBackgroundLoading() {
        return mBackgroundLoading;
    }

    public boolean extendsData() {
        return mExtendsData;
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    public boolean clearWhenSearch() {
        return mClearWhenSearch;
    }

    public Uri getDataURL() {
        return mDataURL;
    }

    public boolean loadsMore() {
        return mLoadsMore;
    }

    public int getMoreCount() {
        return mMoreCount;
    }

    public int getMaxCellCount() {
        return mMaxCellCount;
    }

    /**
     * Zero-based number of skipped leading entries; see mFirstCell.
     */
    public int getFirstCell() {
        return mFirstCell;
    }

    public String getSortKey() {
        return mSortKey;
    }

    public StoreCatalog.ShowcaseSortOrder getSortOrder() {
        return mSortOrder;
    }

    public CatalogSortRule getSortRule() {
        return mSortRule;
    }

    public String getAppearance() {
        return mAppearance;
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public String getFocusedCell() {
        return mFocusedCell;
    }

    public boolean autofocus() {
        return mAutofocus;
    }

    public boolean isSeriesMode() {
        return mSeriesMode;
    }

    public boolean isHistoryEnabled() {
        return mHistoryEnabled;
    }

    public ArrayList<Drawable> getCellBackgroundColors() {
        return mCellBackgroundColors;
    }

    public ArrayList<Integer> getCellBorderColors() {
        return mCellBorderColors;
    }

    public float getCellBorderWidth() {
        return mCellBorderWidth;
    }

    public int getHiddenHeaderColor() {
        return mHiddenHeaderColor;
    }

    public int getHiddenFooterColor() {
        return mHiddenFooterColor;
    }

    public UIImage getHiddenHeaderImage() {
        return mHiddenHeaderImage;
    }

    public UIImage getHiddenFooterImage() {
        return mHiddenFooterImage;
    }

    public boolean autoHidesToolbar() {
        return mAutoHidesToolbar;
    }

    public boolean clipsCellBounds() {
        return mClipsCellBounds;
    }

    /**
     * Cells compare their own signature with this to tell whether they belong to the current load,
     * as in didFinishLoadingCellAtIndex.
     */
    public int getLoadSignature(){
        return  mLoadSignature;
    }



    /**
     * Full reset and reload. Units are rebuilt and sorted before the per-index lists are sized
     * from getNumberOfDisplayUnits; the signature changes before the first request so results of
     * the previous load are dropped; the impl reloads before focus, page control and empty view
     * read its cells.
     */
    @Override
    public void reloadData() {
        buildDisplayUnits();
        // For downloaded, file or script data the stored data under mName is cleared first, and
        // fresh load-more and reload views are created for this load.
        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            resetMoreData();
            mLoadMoreView = getLoadMoreView();
            mReloadView = getReloadView();
        }

        if (mSortable) {
            sortDisplayUnits();
        }

        // Both per-index lists are set to one null entry per known data unit; with 12 units and
        // mFirstCell 2, cells 0 to 9 use entries 2 to 11. Selection and the purchase helper start
        // empty.
        NSArray.setObjectForCount(mCachedDisplayUnits, null, getNumberOfDisplayUnits());
        NSArray.setObjectForCount(mSelectedArray, null, getNumberOfDisplayUnits());
        mPurchasesHelper.removeAllDisplayUnits();

        mSelectedCount = 0;
        // Focus is reset to the no-cell marker, Integer.MAX_VALUE - 1.
        mFocusedIndex = 2147483647 - 1;

        mDisplayUnitForSubviews = getDisplayUnitForSubviews();
        mAlternateToolbarOwner = getAlternateToolbarOwner();

        if (mEmptyView != null) {
            mEmptyView.didDisappear();
            mEmptyView.removeFromSuperview();
            mEmptyView.release();
            mEmptyView = null;
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.didDisappear();
            mSearchIntroView.removeFromSuperview();
            mSearchIntroView.release();
            mSearchIntroView = null;
        }

        if (mLoadMoreView != null) {
            mLoadMoreView.setHidden(true);
        }

        // Cast to int, so the value is the low 32 bits of the millisecond clock; only its equality
        // with captured copies is used.
        mLoadSignature = (int)(new Date().getTime());
        mNoMoreCell = false;
        mKeepsState = false;

        // Paged sources fetch their first page asynchronously; a plain catalog showcase is read on
        // demand by the tile data source instead.
        if (mDataDownloadable || mFilename != null || mDataScript != null || mLoadsMore) {
            requestMoreCells();
        }

        if (mHasToolbar) {
            reloadToolbarView();
        }

        reloadDataForImpl();

        // With autofocus the first scroll uses animates-when-focus@start; paged sources scroll
        // again when their first page arrives in didUpdateDisplayUnits.
        if (mAutofocus) {
            mFocusingInitially = true;
            scrollToFocusedCell();
        }

        if (mHasPageControl) {
            updatePageControl();
        }

        // The empty and intro views are updated after the impl reload so they see the new entry
        // count.
        updateEmptyView();
        updateSearchIntroView();
        // Views collected by cacheObjects before the reload and not taken back by the new cells
        // are released now.
        purgeCachedObjects();

        // Controls are cleared and collected again from the owner on each reload.
        resetControls();
        configureControls();

        // The loaded hooks run last; with zero entries the @empty variants may replace them.
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * Refreshes selection and focus of each visible cell that has a unit, then the status of every
     * part and finally the bound controls. Visible cells are cast without a check, so the impl
     * must only hand out ShowcaseViewCell views.
     */
    @Override
    public void updateStatus() {
        super.updateStatus();

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView view = (ShowcaseHeaderView)mImpl.getHeaderView();
            view.updateStatus();
            view.updateSubviews();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView view = (ShowcaseFooterView)mImpl.getFooterView();
            view.updateStatus();
            view.updateSubviews();
        }

        if (mToolbarView != null) {
            mToolbarView.updateStatus();
            mToolbarView.updateSubviews();
        }

        if (mEmptyView != null) {
            mEmptyView.updateStatus();
            mEmptyView.updateSubviews();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.updateStatus();
            mSearchIntroView.updateSubviews();
        }

        for (UIView view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            DisplayUnit displayUnit = cell.getDisplayUnit();
            if (displayUnit != null) {
                cell.setSelected(isSelectedCellForDisplayUnit(cell, displayUnit));
                cell.setFocused(isFocusedCellForDisplayUnit(cell, displayUnit));
            }

            cell.updateStatus();
            cell.updateSubviews();
        }

        updateControls();
    }

    /**
     * Header and footer are forwarded only when they are showcase views, because the impl may hold
     * a load-more or reload view in those places.
     */
    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        super.applyKeyboardHeight(keyboardHeight);

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).applyKeyboardHeight(keyboardHeight);
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).applyKeyboardHeight(keyboardHeight);
        }

        if (mToolbarView != null) {
            mToolbarView.applyKeyboardHeight(keyboardHeight);
        }

        if (mEmptyView != null) {
            mEmptyView.applyKeyboardHeight(keyboardHeight);
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.applyKeyboardHeight(keyboardHeight);
        }

        for (UIView view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.applyKeyboardHeight(keyboardHeight);
        }
    }

    /**
     * Undoes applyKeyboardHeight over the same parts in the same order.
     */
    @Override
    public void resignKeyboardHeight() {
        super.resignKeyboardHeight();

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).resignKeyboardHeight();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).resignKeyboardHeight();
        }

        if (mToolbarView != null) {
            mToolbarView.resignKeyboardHeight();
        }

        if (mEmptyView != null) {
            mEmptyView.resignKeyboardHeight();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.resignKeyboardHeight();
        }

        for (UIView view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.resignKeyboardHeight();
        }
    }

    /**
     * Does nothing without a toolbar view.
     */
    public void setToolbarHidden(boolean hidden) {
        if (mToolbarView != null) {
            mToolbarView.setHidden(hidden);
        }
    }

    /**
     * Reports hidden when there is no toolbar view.
     */
    public boolean isToolbarHidden() {
        if (mToolbarView != null) {
            return mToolbarView.isHidden();
        }
        return true;
    }

    /**
     * Only visible cells are updated here; the flag is also saved and restored with the state
     * parameters.
     */
    public void setExpiryLabelsHidden(boolean expiryLabelHidden) {
        mExpiryLabelsHidden = expiryLabelHidden;
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.setExpiryLabelsHidden(mExpiryLabelsHidden);
        }
    }

    public boolean isExpiryLabelsHidden() {
        return mExpiryLabelsHidden;
    }

    /**
     * Moves mSearchSignature away from any captured value, which stops a running scan, and forgets
     * the results. It does not reload; the search action follows with searchKeyword and
     * search-cancel with cancelSearching.
     */
    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
        mSearchSignature = 2147483647 - 1;
        mSearchResults = null;
    }

    public boolean isSearchMode() {
        return mSearchMode;
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mImpl.setScrollsToTop(scrollsToTop);
    }

    @Override
    public boolean scrollsToTop() {
        return mImpl.scrollsToTop();
    }

    /**
     * Reloads only while activated; otherwise the flag applies on the next load. mKeepsState is
     * set before the reload.
     */
    @Override
    public void setEditing(boolean editing) {
        mEditing = editing;

        if (activated()) {
            mKeepsState = true;
            disappearSubviews();
            reloadData();
        }
    }

    @Override
    public boolean isEditing() {
        return mEditing;
    }

    /**
     * Uses navibar-title of the focused unit, falls back to its title when that is missing or
     * empty, and to the base title when no cell is focused.
     */
    @Override
    public String getNavibarTitle() {
        DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
        if (displayUnit != null) {
            String title = NSDictionary.getStringForKey(displayUnit.getDataDict(), "navibar-title");
            if (title == null || title.length() == 0) {
                return NSDictionary.getStringForKey(displayUnit.getDataDict(), "title");
            }
            return title;
        }
        return super.getNavibarTitle();
    }

    /**
     * The focused unit's value wins when present; otherwise the base value is used.
     */
    @Override
    public String getValue() {
        DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
        if (displayUnit != null) {
            String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "value");
            if (value != null) {
                return value;
            }
        }
        return super.getValue();
    }

    /**
     * Updates fields only; nothing reloads. category is resolved against mSubcatalog as it is set
     * when that key is handled.
     */
    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("name")) {
                mName = value;
            } else if (key.equals("alternate-name")) {
                mAlternateName = value;
            } else if (key.equals("subcatalog")) {
                mSubcatalog = value;
            } else if (key.equals("category")) {
                mCategory = getCategoryForIdentifierInSubcatalog(value, mSubcatalog);
            } else if (key.equals("scroll-enabled")) {
                mImpl.setScrollEnabled(PapyrusObject.boolForValue(value));
            }
        }
    }

    /**
     * Restores what getStateParams saved. mSubcatalog is overwritten even with null, the category
     * only when present, and sortOrder is an ordinal into ShowcaseSortOrder. Sort values are
     * applied only to sortable showcases.
     */
    @Override
    public void setStateParams(HashMap<String, Object> params) {
        String subcatalog = NSDictionary.getStringForKey(params, "subcatalog");
        String category = NSDictionary.getStringForKey(params, "category");

        mSubcatalog = subcatalog;
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        if (mSortable) {
            String sortKey = NSDictionary.getStringForKey(params, "sortKey");
            if (sortKey != null) {
                mSortRule.sortKey = sortKey;
            }
            Number sortOrder = NSDictionary.getNumberForKey(params, "sortOrder");
            if (sortOrder != null) {
                mSortRule.sortOrder = StoreCatalog.ShowcaseSortOrder.values()[sortOrder.intValue()];
            }
        }

        mExpiryLabelsHidden = NSDictionary.getBoolForKey(params, "expiryLabelsHidden", mExpiryLabelsHidden);
    }

    /**
     * Only non-default parts are written: NOORDER is left out, and the expiry flag is stored as
     * yes or no text, which setStateParams reads back as a boolean.
     */
    @Override
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> params = new HashMap<>();

        if (mSubcatalog != null) {
            params.put("subcatalog", mSubcatalog);
        }

        if (mCategory != null) {
            params.put("category", mCategory.getIdentifier());
        }

        if (mSortable) {
            if (mSortRule.sortKey != null) {
                params.put("sortKey", mSortRule.sortKey);
            }
            if (mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.NOORDER) {
                params.put("sortOrder", mSortRule.sortOrder.ordinal());
            }
        }

        params.put("expiryLabelsHidden", mExpiryLabelsHidden ? "yes" : "no");

        return params;
    }

    /**
     * The toolbar is laid out first because, when it does not auto-hide, that also sets the impl
     * frame before the impl updates its own layout.
     */
    @Override
    public void updateLayout() {
        if (mToolbarView != null) {
            layoutToolbarView();
        }

        mImpl.updateLayout();
    }

    /**
     * Registers a view created elsewhere as a control and, for a cell object view, gives it the
     * unit of the last selected cell so it starts in step with the others.
     */
    @Override
    public void attachSlaveView(PapyrusObjectView slaveView) {
        configureControlsForObjectViews(NSArray.getArrayWithObjects(new PapyrusObjectView[]{slaveView}));

        if (slaveView instanceof CellObjectView) {
            CellObjectView cellView = (CellObjectView)slaveView;
            if (mDisplayUnitForSlaveCell != null) {
                cellView.setDisplayUnit(mDisplayUnitForSlaveCell);
            }
        }
    }

    @Override
    public void detachSlaveView(PapyrusObjectView slaveView) {
        removeControlsForObjectViews(NSArray.getArrayWithObjects(new PapyrusObjectView[]{slaveView}));
    }

    /**
     * Lazy showcases load on each activation; loadDataInitially also clears a pending preset
     * search.
     */
    @Override
    protected void didActivate() {
        super.didActivate();

        if (!mLoadsImmediately) {
            loadDataInitially();
        }
    }

    /**
     * Detaches from the tile or grid view so no further data or delegate calls arrive, then
     * empties both per-index lists, the unit cache, the object cache and the controls. The lists
     * stay empty until the next reloadData.
     */
    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        if (mImpl instanceof BKTileView) {
            BKTileView tileView = (BKTileView)mImpl;
            tileView.setDataSource(null);
            tileView.setDelegate(null);
        }

        if (mImpl instanceof BKGridView) {
            BKGridView gridView = (BKGridView)mImpl;
            gridView.setDataSource(null);
            gridView.setDelegate(null);
        }

        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        discardCachedDisplayUnits();
        purgeCachedObjects();
        resetControls();
    }

    /**
     * Controls dropped by replaceObject or didDeactivate are registered again on resume.
     */
    @Override
    protected void didResume() {
        super.didResume();

        if (mControlsConfigured == false) {
            configureControls();
        }
    }

    /**
     * Drops the reusable placeholder cells and asks the impl to unload cells outside the visible
     * area.
     */
    @Override
    public void discardCaches() {
        super.discardCaches();

        NSArray.removeAllObjects(mTransientCells);
        unloadOffscreenCells();
    }

    /**
     * Two showcases match when names and catalog identifiers agree; alternate names and
     * subcatalogs are compared only when both sides set them, categories only when both have one.
     * Same name and catalog with category A on one side and none on the other counts as equal.
     */
    @Override
    public boolean isEqualToObjectView(StoreObjectView objectView) {
        if (objectView instanceof ShowcaseObjectView) {
            ShowcaseObjectView showcaseObjectView = (ShowcaseObjectView)objectView;
            if (!mName.equals(showcaseObjectView.getName())) {
                return false;
            }
            if (mAlternateName != null && showcaseObjectView.getAlternateName() != null) {
                if (!mAlternateName.equals(showcaseObjectView.getAlternateName())) {
                    return false;
                }
            }
            if (!mCatalog.getIdentifier().equals(showcaseObjectView.getCatalog().getIdentifier())) {
                return false;
            }
            if (mSubcatalog != null && showcaseObjectView.getSubcatalog() != null) {
                if (!mSubcatalog.equals(showcaseObjectView.getSubcatalog())) {
                    return false;
                }
            }
            if (mCategory == null || showcaseObjectView.getCategory() == null) {
                return true;
            }
            return mCategory.getIdentifier().equals(showcaseObjectView.getCategory().getIdentifier());
        }

        return false;
    }

    /**
     * Reusable objects are collected first, while the header and visible cells still hold them;
     * then each part is told it disappeared.
     */
    @Override
    public void disappearSubviews() {
        cacheObjects();

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).didDisappear();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).didDisappear();
        }

        if (mToolbarView != null) {
            mToolbarView.didDisappear();
        }

        if (mEmptyView != null) {
            mEmptyView.didDisappear();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.didDisappear();
        }

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.didDisappear();
        }
    }

    /**
     * Suspends the same parts as disappearSubviews without collecting reusable objects;
     * resumeSubviews reverses it.
     */
    @Override
    public void suspendSubviews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).didSuspend();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).didSuspend();
        }

        if (mToolbarView != null) {
            mToolbarView.didSuspend();
        }

        if (mEmptyView != null) {
            mEmptyView.didSuspend();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.didSuspend();
        }

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.didSuspend();
        }
    }

    @Override
    public void resumeSubviews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).didResume();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).didResume();
        }

        if (mToolbarView != null) {
            mToolbarView.didResume();
        }

        if (mEmptyView != null) {
            mEmptyView.didResume();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.didResume();
        }

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.didResume();
        }
    }

    /**
     * Passes the cache discard to each part and visible cell; discardCaches handles this view's
     * own caches.
     */
    @Override
    public void discardCachesForSubViews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).discardCaches();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).discardCaches();
        }

        if (mToolbarView != null) {
            mToolbarView.discardCaches();
        }

        if (mEmptyView != null) {
            mEmptyView.discardCaches();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.discardCaches();
        }

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.discardCaches();
        }
    }



    /**
     * True as soon as one part needs points, checked in the order header, footer, toolbar, empty
     * view, search intro, visible cells; the base class is not asked.
     */
    @Override
    public boolean needsInquiringPoints() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            if (((ShowcaseHeaderView) mImpl.getHeaderView()).needsInquiringPoints()) return true;
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            if (((ShowcaseFooterView) mImpl.getFooterView()).needsInquiringPoints()) return true;
        }
        if (mToolbarView != null) {
            if (mToolbarView.needsInquiringPoints()) return true;
        }
        if (mEmptyView != null) {
            if (mEmptyView.needsInquiringPoints()) return true;
        }
        if (mSearchIntroView != null) {
            if (mSearchIntroView.needsInquiringPoints()) return true;
        }
        for (View cellView: mImpl.getVisibleCells()) {
            if (((ShowcaseViewCell) cellView).needsInquiringPoints()) return true;
        }
        return false;
    }

    /**
     * Passes the reload to each part and visible cell; the reload and update methods that follow
     * use the same order and reach only cells that are currently visible.
     */
    @Override
    public void reloadMyBooksView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadMyBooksView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadMyBooksView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadMyBooksView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadMyBooksView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadMyBooksView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadMyBooksView();
        }
    }

    @Override
    public void reloadReadingsView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadReadingsView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadReadingsView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadReadingsView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadReadingsView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadReadingsView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadReadingsView();
        }
    }

    @Override
    public void reloadPurchasesView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadPurchasesView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadPurchasesView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadPurchasesView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadPurchasesView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadPurchasesView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadPurchasesView();
        }
    }

    @Override
    public void reloadPackagesView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadPackagesView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadPackagesView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadPackagesView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadPackagesView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadPackagesView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadPackagesView();
        }
    }

    @Override
    public void reloadWorksView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).reloadWorksView();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).reloadWorksView();
        }
        if (mToolbarView != null) {
            mToolbarView.reloadWorksView();
        }
        if (mEmptyView != null) {
            mEmptyView.reloadWorksView();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.reloadWorksView();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).reloadWorksView();
        }
    }

    @Override
    public void updatePackagesViewForPackage(PapyrusPackage packageObj) {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updatePackagesViewForPackage(packageObj);
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updatePackagesViewForPackage(packageObj);
        }
        if (mToolbarView != null) {
            mToolbarView.updatePackagesViewForPackage(packageObj);
        }
        if (mEmptyView != null) {
            mEmptyView.updatePackagesViewForPackage(packageObj);
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updatePackagesViewForPackage(packageObj);
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updatePackagesViewForPackage(packageObj);
        }
    }

    @Override
    public void updateExpiryLabels() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateExpiryLabels();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updateExpiryLabels();
        }
        if (mToolbarView != null) {
            mToolbarView.updateExpiryLabels();
        }
        if (mEmptyView != null) {
            mEmptyView.updateExpiryLabels();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateExpiryLabels();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updateExpiryLabels();
        }
    }

    @Override
    public void updateDateLabels() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateDateLabels();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updateDateLabels();
        }
        if (mToolbarView != null) {
            mToolbarView.updateDateLabels();
        }
        if (mEmptyView != null) {
            mEmptyView.updateDateLabels();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateDateLabels();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updateDateLabels();
        }
    }

    @Override
    public void updateMediaViews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateMediaViews();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updateMediaViews();
        }
        if (mToolbarView != null) {
            mToolbarView.updateMediaViews();
        }
        if (mEmptyView != null) {
            mEmptyView.updateMediaViews();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateMediaViews();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updateMediaViews();
        }
    }

    @Override
    public void updateTimeViews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView) mImpl.getHeaderView()).updateTimeViews();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView) mImpl.getFooterView()).updateTimeViews();
        }
        if (mToolbarView != null) {
            mToolbarView.updateTimeViews();
        }
        if (mEmptyView != null) {
            mEmptyView.updateTimeViews();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateTimeViews();
        }
        for (View cellView: mImpl.getVisibleCells()) {
            ((ShowcaseViewCell) cellView).updateTimeViews();
        }
    }

    /**
     * Moves the toolbar to its resting edge keeping x, width and height: y 0 at the top, or the
     * bounds height minus the toolbar height at the bottom, so an 800 tall view with a 48 tall
     * toolbar places it at 752.
     */
    @Override
    public void showToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            final float x = mToolbarView.getFrame().x;
            final float y = BKGeometry.BKGravity.isTop(mToolbarPosition) ? 0 : (getBounds().height - mToolbarView.getBounds().height);
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;
            if (animated && mAnimatesToolbar) {
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                    public void run() {
                        mToolbarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    /**
     * Moves the toolbar just past its edge: y is minus its height at the top, or the bounds height
     * at the bottom, so it lies fully outside this view.
     */
    @Override
    public void hideToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            final float x = mToolbarView.getFrame().x;
            final float y = BKGeometry.BKGravity.isTop(mToolbarPosition) ? -mToolbarView.getBounds().height : getBounds().height;
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;
            if (animated && mAnimatesToolbar) {
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                    public void run() {
                        mToolbarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    @Override
    public boolean isToolbarVisible() {
        return mToolbarView != null && mToolbarView.isVisible();
    }

    /**
     * The first non-null form wins, searching header, footer, toolbar, empty view, intro and
     * visible cells before the base class; forms in cells that are not visible are not found.
     */
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String, Object> formData = null;
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            formData = ((ShowcaseHeaderView) mImpl.getHeaderView()).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            formData = ((ShowcaseFooterView) mImpl.getFooterView()).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        if (mToolbarView != null) {
            formData = mToolbarView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        if (mEmptyView != null) {
            formData = mEmptyView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        if (mSearchIntroView != null) {
            formData = mSearchIntroView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        for (View cellView: mImpl.getVisibleCells()) {
            formData = ((ShowcaseViewCell) cellView).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }
        return super.getFormDataForIdentifier(identifier);
    }

    /**
     * Returns false at the first part that rejects the form; when none does, the base class
     * decides.
     */
    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            if (!((ShowcaseHeaderView) mImpl.getHeaderView()).validateFormDataForIdentifier(identifier)) return false;
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            if (!((ShowcaseFooterView) mImpl.getFooterView()).validateFormDataForIdentifier(identifier)) return false;
        }
        if (mToolbarView != null) {
            if (!mToolbarView.validateFormDataForIdentifier(identifier)) return false;
        }
        if (mEmptyView != null) {
            if (!mEmptyView.validateFormDataForIdentifier(identifier)) return false;
        }
        if (mSearchIntroView != null) {
            if (!mSearchIntroView.validateFormDataForIdentifier(identifier)) return false;
        }
        for (View cellView: mImpl.getVisibleCells()) {
            if (!((ShowcaseViewCell) cellView).validateFormDataForIdentifier(identifier)) return false;
        }
        return super.validateFormDataForIdentifier(identifier);
    }

    /**
     * Runs under this view's monitor, like the group, owner, store-view, host and screenshot
     * lookups below, so these lookups do not interleave with one another.
     */
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            PapyrusObjectView objectView = null;
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                objectView = ((ShowcaseHeaderView) mImpl.getHeaderView()).getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                objectView = ((ShowcaseFooterView) mImpl.getFooterView()).getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            if (mToolbarView != null) {
                objectView = mToolbarView.getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            if (mEmptyView != null) {
                objectView = mEmptyView.getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            if (mSearchIntroView != null) {
                objectView = mSearchIntroView.getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
            for (View cellView: mImpl.getVisibleCells()) {
                objectView = ((ShowcaseViewCell) cellView).getObjectViewForIdentifier(identifier);
                if (objectView != null) return objectView;
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }



    /**
     * Unlike the single lookups, the base class result comes first and matches from each part are
     * appended to that same list.
     */
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        synchronized (ShowcaseObjectView.this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
                objectViews.addAll(((ShowcaseHeaderView)mImpl.getHeaderView()).getObjectViewsForGroup(groupName));
            if (mImpl.getFooterView() instanceof ShowcaseFooterView)
                objectViews.addAll(((ShowcaseFooterView)mImpl.getFooterView()).getObjectViewsForGroup(groupName));
            if (mToolbarView != null)
                objectViews.addAll(mToolbarView.getObjectViewsForGroup(groupName));
            if (mEmptyView != null)
                objectViews.addAll(mEmptyView.getObjectViewsForGroup(groupName));
            if (mSearchIntroView != null)
                objectViews.addAll(mSearchIntroView.getObjectViewsForGroup(groupName));
            for (View view : mImpl.getVisibleCells()) {
                if (view instanceof ShowcaseViewCell)
                    objectViews.addAll(((ShowcaseViewCell)view).getObjectViewsForGroup(groupName));
            }
        }
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);
        synchronized (ShowcaseObjectView.this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
                objectViews.addAll(((ShowcaseHeaderView)mImpl.getHeaderView()).getObjectViewsForOwner(ownerName));
            if (mImpl.getFooterView() instanceof ShowcaseFooterView)
                objectViews.addAll(((ShowcaseFooterView)mImpl.getFooterView()).getObjectViewsForOwner(ownerName));
            if (mToolbarView != null)
                objectViews.addAll(mToolbarView.getObjectViewsForOwner(ownerName));
            if (mEmptyView != null)
                objectViews.addAll(mEmptyView.getObjectViewsForOwner(ownerName));
            if (mSearchIntroView != null)
                objectViews.addAll(mSearchIntroView.getObjectViewsForOwner(ownerName));
            for (View view : mImpl.getVisibleCells()) {
                if (view instanceof ShowcaseViewCell)
                    objectViews.addAll(((ShowcaseViewCell)view).getObjectViewsForOwner(ownerName));
            }
        }
        return objectViews;
    }

    /**
     * First match wins in the usual order of parts, then the base class.
     */
    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (ShowcaseObjectView.this) {
            StoreBaseView view;
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                if ((view=((ShowcaseHeaderView)mImpl.getHeaderView()).getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                if ((view=((ShowcaseFooterView)mImpl.getFooterView()).getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            if (mToolbarView != null) {
                if ((view=mToolbarView.getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            if (mEmptyView != null) {
                if ((view=mEmptyView.getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            if (mSearchIntroView != null) {
                if ((view=mSearchIntroView.getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            for (View cellView : mImpl.getVisibleCells()) {
                if ((view=((ShowcaseViewCell)cellView).getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    /**
     * Finds the store view hosting objectView inside one of the parts, in the usual order, before
     * asking the base class.
     */
    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (ShowcaseObjectView.this) {
            StoreBaseView view;
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                if ((view=((ShowcaseHeaderView)mImpl.getHeaderView()).getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                if ((view=((ShowcaseFooterView)mImpl.getFooterView()).getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            if (mToolbarView != null) {
                if ((view=mToolbarView.getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            if (mEmptyView != null) {
                if ((view=mEmptyView.getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            if (mSearchIntroView != null) {
                if ((view=mSearchIntroView.getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            for (View cellView : mImpl.getVisibleCells()) {
                if ((view=((ShowcaseViewCell)cellView).getHostViewForObjectView(objectView)) != null)
                    return view;
            }
        }
        return super.getHostViewForObjectView(objectView);
    }

    /**
     * The first part that offers a screenshot view wins.
     */
    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        synchronized (ShowcaseObjectView.this) {
            PapyrusObjectView objectView;
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                if ((objectView=((ShowcaseHeaderView)mImpl.getHeaderView()).getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                if ((objectView=((ShowcaseFooterView)mImpl.getFooterView()).getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            if (mToolbarView != null) {
                if ((objectView=mToolbarView.getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            if (mEmptyView != null) {
                if ((objectView=mEmptyView.getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            if (mSearchIntroView != null) {
                if ((objectView=mSearchIntroView.getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            for (View cellView : mImpl.getVisibleCells()) {
                if ((objectView=((ShowcaseViewCell)cellView).getObjectViewForScreenshot()) != null)
                    return objectView;
            }
        }
        return super.getObjectViewForScreenshot();
    }

    /**
     * Stores the values even when inactive, so they apply on the next load; in search mode the
     * current keyword is searched again instead of a plain reload.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mCategory = category;
        mSubcatalog = subcatalog;
        if (!activated())
            return;
        if (mSearchMode) {
            searchKeyword(mKeywordToSearch,mSearchKeys);
            return;
        }
        disappearSubviews();
        reloadData();
    }

    /**
     * Requires mSortRule, which exists only for sortable showcases.
     */
    public void sortBySortKey(String sortKey, StoreCatalog.ShowcaseSortOrder sortOrder) {
        mSortRule.sortKey = sortKey;
        mSortRule.sortOrder = sortOrder;
        if (!activated())
            return;
        if (mSearchMode) {
            searchKeyword(mKeywordToSearch,mSearchKeys);
            return;
        }
        disappearSubviews();
        reloadData();
    }

    /**
     * Changes layout on the owning store view, which must be a StoreBaseView; its disappear,
     * reload and appear calls bracket the change.
     */
    public void setLayout(String layout) {
        StoreBaseView ownerView = (StoreBaseView)getOwner();
        ownerView.didDisappear();
        ownerView.setLayout(layout);
        ownerView.reloadData();
        ownerView.didAppear();
    }

    /**
     * Reloads at once when activated, with mKeepsState set; otherwise the appearance applies on
     * the next load.
     */
    public void setAppearance(String appearance) {
        mAppearance = appearance;
        if (!activated())
            return;
        mKeepsState = true;
        disappearSubviews();
        reloadData();
    }

    /**
     * Starts a new search: the keyword is trimmed, results and both per-index lists start empty,
     * and the new signature stops older scans. Plain catalog showcases then scan locally in
     * searchDisplayUnits; paged sources search through requestMoreCells inside reloadData.
     */
    public void searchKeyword(String keyword, ArrayList<String> keys) {
        mKeywordToSearch = keyword!=null ? NSString.getStringByTrimmingWhitespaces(keyword) : null;
        mSearchKeys = new ArrayList<>(NSArray.safeArray(keys));
        mSearchResults = new ArrayList<>();
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();
        mSearchSignature = (int)new Date().getTime();
        mSearchingKeyword = true;
        disappearSubviews();
        reloadData();
        if (!mDataDownloadable && mFilename==null && mDataScript==null && !mLoadsMore)
            searchDisplayUnits();
    }

    /**
     * Clears keyword, keys and results and stops running scans, but leaves mSearchMode as it is;
     * the search-cancel action turns it off first.
     */
    public void cancelSearching() {
        mKeywordToSearch = null;
        mSearchKeys = null;
        mSearchResults = null;
        mSearchSignature = Integer.MAX_VALUE - 1;
        mSearchingKeyword = false;
        disappearSubviews();
        reloadData();
    }

    /**
     * Marks the cell selected at once, then looks up its unit in the background and adds it to the
     * purchase helper on the main thread, but only if no reload happened and the cell is still
     * selected. The helper is locked before and committed after; mSelectedCount grows only on a
     * first selection.
     */
    public void selectCellAtIndex(final int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell!=null && cell.getDisplayUnit()!=null) cell.setSelected(true);
        if (mSelectedArray.get(mFirstCell+index)==null) mSelectedCount++;
        mSelectedArray.set(mFirstCell+index,true);
        // Captured so that a reload during the lookup discards the result.
        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                if (displayUnit != null) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed())
                                return;
                            if (lastSignature!=mLoadSignature)
                                return;
                            mCachedDisplayUnits.set(index+mFirstCell,displayUnit);
                            if (mSelectedArray.get(index+mFirstCell)!=null)
                                mPurchasesHelper.addDisplayUnit(displayUnit);
                        }
                    });
                }
                // Posted after the add from the same background thread, so the commit follows the
                // add when there is one.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
    }

    /**
     * The unit is removed from the purchase helper only when it was cached; a selection whose
     * lookup has not finished has nothing cached to remove.
     */
    public void deselectCellAtIndex(int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell!=null && cell.getDisplayUnit()!=null) cell.setSelected(false);
        if (mSelectedArray.get(mFirstCell+index)!=null) mSelectedCount--;
        mSelectedArray.set(mFirstCell+index,null);
        if (mCachedDisplayUnits.get(mFirstCell+index)!=null)
            mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index+mFirstCell));
    }

    /**
     * index is a cell index; mFirstCell is added to reach the list entry.
     */
    public boolean isSelectedCellAtIndex(int index) {
        return mSelectedArray.get(index+mFirstCell)!=null;
    }

    /**
     * Marks every entry from mFirstCell to the end of mSelectedArray, so the count covers all
     * known entries and not just visible cells; units are then looked up one by one in the
     * background and added to the purchase helper. With 20 entries and mFirstCell 2,
     * mSelectedCount becomes 18.
     */
    public void selectAllCells() {
        for (View cellView : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)cellView;
            if (cell.getDisplayUnit()!=null) cell.setSelected(true);
        }
        for (int i=0; i<mSelectedArray.size()-mFirstCell; i++) mSelectedArray.set(mFirstCell+i,true);
        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                for (int i=0; i<mSelectedArray.size()-mFirstCell; i++) {
                    final int index = i;
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                    if (displayUnit == null)
                        continue;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed())
                                return;
                            if (lastSignature!=mLoadSignature)
                                return;
                            mCachedDisplayUnits.set(index+mFirstCell,displayUnit);
                            if (mSelectedArray.get(index+mFirstCell)!=null)
                                mPurchasesHelper.addDisplayUnit(displayUnit);
                        }
                    });
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
        mSelectedCount = Math.max(mSelectedArray.size()-mFirstCell,0);
    }

    /**
     * Clears every selection mark past mFirstCell and empties the purchase helper in one step.
     */
    public void deselectAllCells() {
        for (View cellView : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)cellView;
            if (cell.getDisplayUnit()!=null) cell.setSelected(false);
        }
        for (int i=0; i<mSelectedArray.size()-mFirstCell; i++) mSelectedArray.set(mFirstCell+i,null);
        mPurchasesHelper.removeAllDisplayUnits();
        mSelectedCount = 0;
    }

    /**
     * The unit goes to removeDisplayUnit, the count and purchase helper are updated, and both
     * per-index lists drop the same data index before the impl deletes the cell, so lists and
     * cells stay aligned.
     */
    public void removeCellForIdentifier(String displayIdentifier) {
        final int index = getIndexOfCellForIdentifier(displayIdentifier);
        // Integer.MAX_VALUE - 1 means no cell was found
        if (index == Integer.MAX_VALUE - 1)
            return;
        IndexSet indexes = IndexSet.getIndexSetWithIndex(index);
        final IndexSet indexesToRemove = new IndexSet();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                if (cell!=null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(mFirstCell+index)!=null) mSelectedCount--;
                if (mCachedDisplayUnits.get(mFirstCell+index)!=null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index+mFirstCell));
                indexesToRemove.add(index+mFirstCell);
            }
        });
        NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
        NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
        mImpl.deleteCellsAtIndexes(indexes,true);
    }

    /**
     * Same removal as removeCellForIdentifier for a cell index; the index set lets the three
     * removal paths share the shape of removeCellsAtIndexes.
     */
    public void removeCellAtIndex(int index) {
        IndexSet indexes = IndexSet.getIndexSetWithIndex(index);
        IndexSet indexesToRemove = new IndexSet();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int cellIndex, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(cellIndex);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(mFirstCell + cellIndex) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(mFirstCell + cellIndex) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(mFirstCell + cellIndex));
                indexesToRemove.add(cellIndex + mFirstCell);
            }
        });
        NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
        NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Cell indexes are turned into data indexes for the lists, while the impl deletes by cell
     * index; all lists are changed in one batch so indexes do not shift between removals.
     */
    public void removeCellsAtIndexes(IndexSet indexes) {
        IndexSet indexesToRemove = new IndexSet();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int cellIndex, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(cellIndex);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(mFirstCell + cellIndex) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(mFirstCell + cellIndex) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(mFirstCell + cellIndex));
                indexesToRemove.add(cellIndex + mFirstCell);
            }
        });
        NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
        NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Collects the selected cell indexes first and then removes them as one batch.
     */
    public void removeSelectedCells() {
        IndexSet indexes = new IndexSet();
        for (int i = 0; i < mSelectedArray.size() - mFirstCell; i++) {
            if (mSelectedArray.get(mFirstCell + i) != null)
                indexes.add(i);
        }
        IndexSet indexesToRemove = new IndexSet();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int cellIndex, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(cellIndex);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(mFirstCell + cellIndex) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(mFirstCell + cellIndex) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(mFirstCell + cellIndex));
                indexesToRemove.add(cellIndex + mFirstCell);
            }
        });
        NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
        NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Scans entries in order, fetching each unit; every index in the range is expected to yield a
     * unit. The match is recorded in history when enabled and scrolled to when autofocus is on.
     */
    public boolean focusCellForIdentifier(String identifier) {
        for (int i = 0; i < getNumberOfDisplayUnits() - mFirstCell; i++) {
            if (getDisplayUnitAtIndexForCell(i).getIdentifier().equals(identifier)) {
                if (mHistoryEnabled && mHistoryList != null) {
                    mHistoryList.recordItem(identifier);
                    mHistoryList.synchronize();
                }
                mFocusedIndex = i;
                if (mAutofocus)
                    scrollToFocusedCell();
                return true;
            }
        }
        return false;
    }

    /**
     * Fails when no unit exists at the index; otherwise records history, sets focus and scrolls
     * when autofocus is on.
     */
    public boolean focusCellAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        if (displayUnit != null) {
            if (mHistoryEnabled && mHistoryList != null) {
                mHistoryList.recordItem(displayUnit.getIdentifier());
                mHistoryList.synchronize();
            }
            mFocusedIndex = index;
            if (mAutofocus)
                scrollToFocusedCell();
            return true;
        }
        return false;
    }

    /**
     * Removes the focused item from history and clears focus; nothing changes when no cell is
     * focused.
     */
    public void unfocusCell() {
        DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
        if (displayUnit != null) {
            if (mHistoryEnabled && mHistoryList != null) {
                mHistoryList.removeItem(displayUnit.getIdentifier());
                mHistoryList.synchronize();
            }
            mFocusedIndex = BaseKit.NotFound;
        }
    }

    /**
     * Without an explicit focus but with focused-cell or history enabled, the first entry that
     * counts as focused is returned; otherwise mFocusedIndex as it stands.
     */
    public int getIndexOfFocusedCell() {
        if (mFocusedIndex == BaseKit.NotFound && (mFocusedCell != null || mHistoryEnabled)) {
            for (int i = 0; i < getNumberOfDisplayUnits() - mFirstCell; i++) {
                if (isFocusedCellForDisplayUnit(null, getDisplayUnitAtIndexForCell(i)))
                    return i;
            }
        }
        return mFocusedIndex;
    }

    /**
     * Outside editing, selected means in history (history mode) or the unit's series item in
     * history (series mode); in editing it means a mark in mSelectedArray, found through the impl
     * index or the cell's own index when the impl no longer tracks the cell.
     */
    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        if (!mEditing) {
            if (mHistoryEnabled && mHistoryList != null && mHistoryList.containsItem(displayUnit.getIdentifier()))
                return true;
            if (mSeriesMode && mHistoryList != null) {
                String item = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.containsItem(item))
                    return true;
            }
        } else {
            int index = mImpl.getIndexOfCell(cell);
            if (index == BaseKit.NotFound)
                index = cell.getIndex();
            if (mSelectedArray.get(index + mFirstCell) != null)
                return true;
        }
        return false;
    }

    /**
     * Editing never shows focus. Otherwise a unit is focused when it is the recent history item,
     * the recent series item, the cell at mFocusedIndex, or the focused-cell identifier.
     * getIndexOfFocusedCell passes a null cell only while mFocusedIndex is the no-cell marker,
     * which skips the index comparison.
     */
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        if (!mEditing) {
            if (mHistoryEnabled && mHistoryList != null && mHistoryList.isRecentItem(displayUnit.getIdentifier()))
                return true;
            if (mSeriesMode && mHistoryList != null) {
                String item = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.isRecentItem(item))
                    return true;
            }
            if (mFocusedIndex != BaseKit.NotFound && mFocusedIndex == getIndexOfCell(cell))
                return true;
            if (mFocusedCell != null && mFocusedCell.equals(displayUnit.getIdentifier()))
                return true;
        }
        return false;
    }

    /**
     * These go straight to the impl and leave mCachedDisplayUnits and mSelectedArray as they are;
     * callers that change the cell count must keep those lists aligned.
     */
    public void insertCellAtIndex(int index, boolean animated) {
        mImpl.insertCellAtIndex(index, animated);
    }

    public void deleteCellAtIndex(int index, boolean animated) {
        mImpl.deleteCellAtIndex(index, animated);
    }

    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
        mImpl.insertCellsAtIndexes(indexes, animated);
    }

    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
        mImpl.deleteCellsAtIndexes(indexes, animated);
    }

    public void reloadCellAtIndex(int index) {
        mImpl.reloadCellAtIndex(index);
    }

    /**
     * The old header disappears before the impl rebuilds it, and the new one appears only if it
     * has a catalog.
     */
    public void reloadHeaderView() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
            ((ShowcaseHeaderView) mImpl.getHeaderView()).didDisappear();
        mImpl.reloadHeaderView();
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
            if (headerView.getCatalog() != null)
                headerView.didAppear();
        }
    }

    public void reloadFooterView() {
        if (mImpl.getFooterView() instanceof ShowcaseFooterView)
            ((ShowcaseFooterView) mImpl.getFooterView()).didDisappear();
        mImpl.reloadFooterView();
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
            if (footerView.getCatalog() != null)
                footerView.didAppear();
        }
    }

    /**
     * The paging-started hooks fire with user-action no even when already on the first page and
     * nothing moves.
     */
    public void moveToPrevPage() {
        int currentPage = mImpl.getCurrentPage();
        if (currentPage > 0)
            mImpl.moveToPageAtIndex(currentPage - 1, true);
        performActionWhenPagingStartedWithUserAction(false);
        performScriptWhenPagingStartedWithUserAction(false);
    }

    /**
     * Same as moveToPrevPage toward the last page; pages are counted from 0.
     */
    public void moveToNextPage() {
        int numberOfPages = mImpl.getNumberOfPages();
        int currentPage = mImpl.getCurrentPage();
        if (currentPage < numberOfPages - 1)
            mImpl.moveToPageAtIndex(currentPage + 1, true);
        performActionWhenPagingStartedWithUserAction(false);
        performScriptWhenPagingStartedWithUserAction(false);
    }

    public int getNumberOfCells() {
        return mImpl.getNumberOfCells();
    }

    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        return mImpl.getViewForCellAtIndex(index);
    }

    /**
     * Reuses a cached view of the same type that reports itself equal to object: it is given the
     * new object, detached, and taken out of the cache so purgeCachedObjects will not release it.
     * The loop runs over a copy because the cache changes inside it; null when nothing matches.
     */
    public PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView papyrusObjectView;

        for (PapyrusObject cachedObject : new ArrayList<PapyrusObject>(NSArray.safeArray(mObjectCache))) {
            if (cachedObject.getType().equals(object.getType())) {
                if ((papyrusObjectView = (PapyrusObjectView) cachedObject.getView()) != null && papyrusObjectView.isEqualToObject(object)) {
                    papyrusObjectView.replaceObject(object, objectHelper);
                    papyrusObjectView.removeFromSuperview();
                    mObjectCache.remove(cachedObject);
                    return papyrusObjectView;
                }
            }
        }
        return null;
    }

    /**
     * Units load in the background when background-loading is on and not locked, while the impl
     * scrolls, or when the base class asks; getDisplayUnitAtIndexForImpl then hands out the
     * placeholder.
     */
    @Override
    public boolean needsBackgroundLoading() {
        if (mBackgroundLoading && !mLockBackgroundLoading)
            return true;
        if (mImpl.isScrolling())
            return true;
        return super.needsBackgroundLoading();
    }

    public Class getClassForCellAtIndex(int index) {
        return ShowcaseViewCell.class;
    }

    public Size getSizeForCellAtIndex(int index) {
        return mImpl.getSizeForCellAtIndex(index);
    }

    /**
     * Backgrounds cycle by index: with three configured, cell 4 gets the second (4 % 3 = 1).
     * Without any, a transparent drawable is returned.
     */
    public Drawable getBackgroundColorForCellAtIndex(int index) {
        if (mCellBackgroundColors != null && mCellBackgroundColors.size() > 0) {
            int targetIndex = index % mCellBackgroundColors.size();
            return mCellBackgroundColors.get(targetIndex);
        } else {
            return new ColorDrawable(0);
        }
    }

    /**
     * Same cycling; 0 when no border colors are configured.
     */
    public int getBorderColorForCellAtIndex(int index) {
        if (mCellBorderColors.size() > 0) {
            int targetIndex = index % mCellBorderColors.size();
            return mCellBorderColors.get(targetIndex);
        }
        return 0;
    }

    /**
     * Installs a cell whose data finished extending only when it is not in a parent yet, carries
     * the current load signature and needs no more background work; other cells are left alone.
     */
    public void didExtendDisplayUnitForCellAtIndex(ShowcaseViewCell showcaseViewCell, int index) {
        if ((showcaseViewCell.getParent() == null) &&
            (showcaseViewCell.getLoadSignature() == mLoadSignature) &&
            (!showcaseViewCell.needsBackgroundLoading())) {
            mImpl.replaceViewForCellAtIndex(showcaseViewCell, index);
            showcaseViewCell.didAppear();
        }
    }

    /**
     * The header appears only when attached; with no configured size (both 0) the layout is
     * updated once it has content.
     */
    public void didExtendDisplayUnitForHeaderView(ShowcaseHeaderView showcaseHeaderView) {
        if (showcaseHeaderView.getParent() != null) {
            showcaseHeaderView.didAppear();
            if (mHeaderWidth == 0 && mHeaderHeight == 0)
                updateLayout();
        }
    }

    public void didExtendDisplayUnitForFooterView(ShowcaseFooterView showcaseFooterView) {
        if (showcaseFooterView.getParent() != null) {
            showcaseFooterView.didAppear();
            if (mFooterWidth == 0 && mFooterHeight == 0)
                updateLayout();
        }
    }

    /**
     * Same as the header: a toolbar with no configured height triggers updateLayout.
     */
    public void didExtendDisplayUnitForToolbarView(ShowcaseToolbarView showcaseToolbarView) {
        if (showcaseToolbarView.getParent() != null) {
            showcaseToolbarView.didAppear();
            if (mToolbarHeight == 0)
                updateLayout();
        }
    }

    /**
     * An empty view with nothing to show is detached, and only an attached one appears.
     */
    public void didExtendDisplayUnitForEmptyView(ShowcaseEmptyView showcaseEmptyView) {
        if (!showcaseEmptyView.hasValidContents()) {
            showcaseEmptyView.removeFromSuperview();
        }
        if (showcaseEmptyView.getParent() != null) {
            showcaseEmptyView.didAppear();
        }
    }

    /**
     * Like the empty view, an intro without contents is detached; only an attached intro appears.
     */
    public void didExtendDisplayUnitForSearchIntroView(ShowcaseSearchIntroView showcaseSearchIntroView) {
        if (!showcaseSearchIntroView.hasValidContents()) {
            showcaseSearchIntroView.removeFromSuperview();

            // Without a search intro to show, the toolbar is shown again.
            setToolbarHidden(false);
        }
        if (showcaseSearchIntroView.getParent() != null) {
            showcaseSearchIntroView.didAppear();
        }
    }

    public void didFinishLoadingCellAtIndex(ShowcaseViewCell showcaseViewCell, int index) {
        // Suppressing cases where it cannot be updated.
        if (showcaseViewCell.getParent() == null) {
            // Same conditions as didExtendDisplayUnitForCellAtIndex plus the destroyed check,
            // without the background-loading check.
            if (!destroyed()) {
                if (showcaseViewCell.getLoadSignature() == mLoadSignature) {
                    mImpl.replaceViewForCellAtIndex(showcaseViewCell, index);
                    showcaseViewCell.didAppear();
                }
            }
        }
    }

    /**
     * CELL_COUNT is the number of real cells, without padding.
     */
    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null)
            variables = new HashMap<String, String>();
        if (mSubcatalog != null)
            variables.put("SUBCATALOG", mSubcatalog);
        if (mCategory != null)
            variables.put("CATEGORY", mCategory.getIdentifier());
        if (mKeywordToSearch != null)
            variables.put("KEYWORD", mKeywordToSearch);

        variables.put("CELL_COUNT", NSString.getStringWithInteger(mActualNumberOfCells));
        return variables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null)
            variables = new HashMap<String, String>();
        return variables;
    }

    /**
     * Flags are added as yes only when true and are absent otherwise. IS_EMPTY reads the size of
     * the per-index list, which also counts entries hidden by mFirstCell.
     */
    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();

        if (environment == null)
            environment = new HashMap<String, String>();
        if (mSubcatalog != null)
            environment.put("SUBCATALOG", mSubcatalog);
        if (mCategory != null)
            environment.put("CATEGORY", mCategory.getIdentifier());
        if (mAppearance != null)
            environment.put("APPEARANCE", mAppearance);
        if (mSortable) {
            if (mSortRule.sortKey != null)
                environment.put("SORT_KEY", mSortRule.sortKey);
            // SORT_ORDER is written for each sortable showcase, as noorder when no order is set.
            environment.put("SORT_ORDER", valueForSortOrder(mSortRule.sortOrder));
        }
        if (mSearchMode)
            environment.put("SEARCH_MODE", "yes");
        if (mEditing)
            environment.put("EDITING", "yes");
        if (mLoadingCells)
            environment.put("LOADING", "yes");
        if (mSearchingKeyword)
            environment.put("SEARCHING", "yes");
        if (getNumberOfDisplayUnitsForImpl() == 0)
            environment.put("IS_EMPTY", "yes");

        environment.put("CELL_COUNT", NSString.getStringWithInteger(mActualNumberOfCells));
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null)
            environment = new HashMap<String, String>();
        return environment;
    }



	/**
	 * Drops cached units and both derived lists, so counts and lookups fall back to the catalog
	 * until sortDisplayUnits builds them again.
	 */
	protected void buildDisplayUnits() {
		this.discardCachedDisplayUnits();
		mDisplayUnits = null;
		mSortedArray = null;
	}

	/**
	 * Database catalogs sort on query, so nothing is built unless the order is random without a
	 * category, where shuffled indexes are kept. File data, non-database catalogs and a random
	 * order within a category are materialized into mDisplayUnits.
	 */
	protected void sortDisplayUnits() {
		if (mFilename == null && mCatalog.usesDatabase() && (mCategory == null || mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.RANDOM)) {
			// the catalog sorts display units when they are queried; a random order is kept as shuffled indexes
			if (mCategory == null && mSortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
				int actualNumberOfItems = this.getNumberOfDisplayUnitsInCatalog();
				ArrayList<Integer> array = new ArrayList<Integer>(actualNumberOfItems);
				for (int i = 0; i < actualNumberOfItems; ++i) {
					array.add(i);
				}
				mSortedArray = new ArrayList<Integer>(NSArray.getArrayBySortingRandomly(array));
			}
		}
		else {
			// mDisplayUnits will have at most maxCount items
			int actualNumberOfItems = this.getNumberOfDisplayUnitsInCatalog();
			// With 50 entries, mFirstCell 2 and mMaxCellCount 10, entries 0 to 11 are fetched: the
			// two skipped ones and the ten shown.
			int maxCount = mMaxCellCount > 0 ? Math.min(mFirstCell + mMaxCellCount, actualNumberOfItems) : actualNumberOfItems;
			ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCatalog(new NSRange(0, maxCount));
			mDisplayUnits = new ArrayList<DisplayUnit>(NSArray.safeArray(displayUnits));
		}
	}

	/**
	 * Scans the full list in chunks of mMoreCount in the background and tests each unit against
	 * the keywords in the search keys. Each match is appended on the main thread to the results
	 * and both per-index lists and inserted as the next cell, so results appear as they are found.
	 * A changed signature stops the scan; a last block pads a tile view and ends the search.
	 */
	protected void searchDisplayUnits() {
		// search all objects part by part
		final int lastSignature = mSearchSignature;
		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				// The keyword is split on single spaces.
				ArrayList<String> keywords = NSArray.getArrayWithObjects(mKeywordToSearch.split(" "));
				int actualCount = ShowcaseObjectView.this.getNumberOfDisplayUnits();
				for (int baseIndex = 0; lastSignature == mSearchSignature && actualCount > baseIndex; ) {
					int count = Math.min(mMoreCount, actualCount-baseIndex);
					NSRange range = new NSRange(baseIndex, count);
					ArrayList<DisplayUnit> displayUnits = ShowcaseObjectView.this.getDisplayUnitsAtRange(range);
					for (final DisplayUnit displayUnit : NSArray.safeArray(displayUnits)) {
						if (displayUnit.containsKeywords(keywords, mSearchKeys)) {
							BaseKit.performBlockOnMainThread(new Runnable() {
								@Override
								public void run() {
									if (!ShowcaseObjectView.this.destroyed() && lastSignature == mSearchSignature) {
										mSearchResults.add(displayUnit);
										mCachedDisplayUnits.add(displayUnit);
										mSelectedArray.add(null);
										// With mFirstCell 2 the first two matches add no cell; the
										// third gives mActualNumberOfCells 1 and inserts cell 0.
										mActualNumberOfCells = Math.max(mSearchResults.size() - mFirstCell, 0);
										if (mActualNumberOfCells > 0)
											mImpl.insertCellAtIndex(mActualNumberOfCells-1, true);
										ShowcaseObjectView.this.updateEmptyView();
									}
								}
							});
						}
						// stop search if it is inactive now
						if (lastSignature != mSearchSignature) {
							break;
						}
						baseIndex++;
					}
				}
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (!ShowcaseObjectView.this.destroyed() && lastSignature == mSearchSignature) {
							// Padding is added only to tile views: with 7 results, mFirstCell 0
							// and 3 columns, two empty cells are inserted at 7 and 8.
							int curFilled = mSearchResults.size() - mFirstCell;
							int emptyCount = ShowcaseObjectView.this.getNumberOfEmptyCellsForActualCount(curFilled);
							if (emptyCount > 0 && mImpl instanceof BKTileView) {
								IndexSet insertAt = IndexSet.getIndexSetWithIndexesInRange(new NSRange(mSearchResults.size()-mFirstCell, emptyCount));
								mImpl.insertCellsAtIndexes(insertAt, true);
							}
							mSearchingKeyword = false;
							updateSubviews();
							if (mHasPageControl) {
								ShowcaseObjectView.this.updatePageControl();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Dispatches showcase actions by name and passes unknown names to the base class. The
	 * category, sort, layout and appearance actions save state when the view saves state.
	 */
	@Override
	public void performAction(String action, PapyrusActionParams params) {
		if (action.equals("category")) {
			String subcatalog = this.getSubcatalogForParams(params);
			this.setCategory(this.getCategoryForParams(params), subcatalog);
			if (this.savesState()) {
				this.saveState();
			}
		}
		else if (action.equals("search")) {
			// A keyword that fails valid-format fires the invalid hooks with message-when-invalid;
			// otherwise search mode is entered, and a search starts only when a keyword was given.
			String keyword = params.valueForProperty("keyword");
			ArrayList<String> searchKeys = params.valuesForProperty("search-keys");
			String validFormat = params.valueForProperty("valid-format", null);
			if (validFormat != null && !NSString.matchesStringWithPattern(keyword, validFormat)) {
				String message = params.valueForProperty("message-when-invalid", null);
				this.performActionWhenInvalidForReason("invalid", message);
				this.performScriptWhenInvalidForReason("invalid", message);
			}
			else {
				this.setSearchMode(true);
				if (keyword != null) {
					this.searchKeyword(keyword, searchKeys);
				}
			}
		}
		else if (action.equals("search-cancel")) {
			// Search mode is turned off before cancelSearching reloads, so the reload reads the
			// full list.
			this.setSearchMode(false);
			this.cancelSearching();
		}
		else if (action.equals("sort")) {
			this.sortBySortKey(params.valueForProperty("sortkey"), this.getSortOrderForParams(params));
			if (this.savesState()) {
				this.saveState();
			}
		}
		else if (action.equals("layout")) {
			this.setLayout(params.valueForProperty("layout"));
			if (this.savesState()) {
				this.saveState();
			}
		}
		else if (action.equals("appearance")) {
			this.setAppearance(params.valueForProperty("appearance"));
			this.updateCatalogView();
			if (this.savesState()) {
				this.saveState();
			}
		}
		else if (action.equals("reload-header")) {
			this.reloadHeaderView();
		}
		else if (action.equals("reload-footer")) {
			this.reloadFooterView();
		}
		else if (action.equals("reload-cells")) {
			this.reloadCells();
		}
		else if (action.equals("next-page")) {
			this.moveToNextPage();
		}
		else if (action.equals("prev-page")) {
			this.moveToPrevPage();
		}
		else if (action.equals("top")) {
			mImpl.scrollToTop();
		}
		else if (action.equals("bottom")) {
			mImpl.scrollToBottom();
		}
		else if (action.equals("edit")) {
			this.setEditing(true);
			this.updateCatalogView();
		}
		else if (action.equals("edit-done")) {
			this.setEditing(false);
			this.updateCatalogView();
		}
		else if (action.equals("select")) {
			// display-unit is matched by identifier among loaded entries; number is one-based, so
			// number 1 selects cell 0 and 0 means no number.
			String displayUnit = params.valueForProperty("display-unit");
			if (displayUnit != null) {
				int index = this.getIndexOfCellForIdentifier(displayUnit);
				if (index != BaseKit.NotFound) {
					this.selectCellAtIndex(index);
					this.updateStatus();
				}
			}
			else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					int index = number - 1;
					this.selectCellAtIndex(index);
					this.updateStatus();
				}
			}
		}
		else if (action.equals("deselect")) {
			String displayUnit = params.valueForProperty("display-unit");
			if (displayUnit != null) {
				int index = this.getIndexOfCellForIdentifier(displayUnit);
				if (index != BaseKit.NotFound) {
					this.deselectCellAtIndex(index);
					this.updateStatus();
				}
			}
			else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					int index = number - 1;
					this.deselectCellAtIndex(index);
					this.updateStatus();
				}
			}
		}
		else if (action.equals("select-all")) {
			this.selectAllCells();
			this.updateStatus();
		}
		else if (action.equals("deselect-all")) {
			this.deselectAllCells();
			this.updateStatus();
		}
		else if (action.equals("remove")) {
			// Precedence: display-unit, then a one-based number, then every selected cell.
			String displayUnit = params.valueForProperty("display-unit");
			if (displayUnit != null) {
				this.removeCellForIdentifier(displayUnit);
				this.updateEmptyView();
				this.updateStatus();
			}
			else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					int index = number - 1;
					this.removeCellAtIndex(index);
					this.updateEmptyView();
					this.updateStatus();
				}
				else {
					this.removeSelectedCells();
					this.updateEmptyView();
					this.updateStatus();
				}
			}
		}
		else if (action.equals("focus")) {
			// Without display-unit or number the view only scrolls to the current focus.
			String displayUnit = params.valueForProperty("display-unit");
			if (displayUnit != null) {
				if (this.focusCellForIdentifier(displayUnit)) {
					this.scrollToFocusedCell();
				}
				this.updateStatus();
			}
			else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					int newFocusedIndex = number - 1;
					if (this.focusCellAtIndex(newFocusedIndex)) {
						this.scrollToFocusedCell();
					}
					this.updateStatus();
				}
				else {
					this.scrollToFocusedCell();
				}
			}
		}
		else if (action.equals("unfocus")) {
			this.unfocusCell();
			this.updateStatus();
		}
		else if (action.equals("show-expiry")) {
			this.setExpiryLabelsHidden(false);
		}
		else if (action.equals("hide-expiry")) {
			this.setExpiryLabelsHidden(true);
		}
		else if (action.equals("purchase")) {
			// Queries the products for product-key, default product, and fires the action with
			// their identifiers joined by commas in products.
			String productKey = params.valueForProperty("product-key", "product");
			mPurchasesHelper.queryProductListForProductKeyWithHandler(productKey, false, new RunBlock() {
				@Override
				public void run(Object data) {
					@SuppressWarnings("unchecked")
					ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)data;

					ArrayList<String> values = new ArrayList<String>();
					for (StoreProduct product : productList) {
						values.add(product.getIdentifier());
					}

					params.setValueForProperty("products", NSString.joinValues(values, ","));
					ShowcaseObjectView.this.didFireAction(action, params);
				}
			});
		}
		else if (action.equals("open")) {
			// display-unit next or prev resolves the neighbour of the current series item through
			// the store; current or absent opens the current item; any other identifier opens its
			// bookcase item, a group opening its last item.
			String itemIdentifier = params.valueForProperty("display-unit");
			if (itemIdentifier != null && !itemIdentifier.equals("current")) {
				if (itemIdentifier.equals("next")) {
					String identifier = this.getIdentifierForCurrentItem();
					if (identifier != null) {
						mMainStore.queryItemForIdentifier(identifier, false, new RunBlock() {
							@Override
							public void run(Object data) {
								StoreItem item = (StoreItem)data;
								if (item.getNextItem() != null) {
									params.setValueForProperty("item", item.getNextItem());
									ShowcaseObjectView.this.didFireAction(action, params);
								}
							}
						});
					}
				}
				else if (itemIdentifier.equals("prev")) {
					String identifier = this.getIdentifierForCurrentItem();
					if (identifier != null) {
						mMainStore.queryItemForIdentifier(identifier, false, new RunBlock() {
							@Override
							public void run(Object data) {
								StoreItem item = (StoreItem)data;
								if (item.getPrevItem() != null) {
									params.setValueForProperty("item", item.getPrevItem());
									ShowcaseObjectView.this.didFireAction(action, params);
								}
							}
						});
					}
				}
				else {
					DisplayUnit displayUnit = this.getDisplayUnitForIdentifier(itemIdentifier);
					MyBooksItem item = (displayUnit != null? this.getItemForDisplayUnit(displayUnit): null);
					if (item instanceof MyBooksGroup) {
						item = ((MyBooksGroup)item).getLastItem();
					}
					if (item != null) {
						// location overrides the stored recent location; the chosen value is saved
						// with the current time, and preview items fire preview instead of open.
						int ordinal = params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null));
						item.setRecentLocationForEpisode(ordinal, item.getVolume(), null, new Date());
						params.setValueForProperty("item", item.getIdentifier());
						if (item.getType().equals("preview")) {
							this.didFireAction("preview", params);
						}
						else {
							this.didFireAction(action, params);
						}
					}
				}
			}
			else {
				String identifier = this.getIdentifierForCurrentItem();
				if (identifier != null) {
					params.setValueForProperty("item", identifier);
					this.didFireAction(action, params);
				}
			}
		}
		else if (action.equals("discard-book")) {
			// Targets the display-unit cell or, without it, each selected cell. Prompting is the
			// default; then the done hooks are only scheduled and run from didClickButtonAtIndex.
			IndexSet indexes = this.getIndexesForActionWithParams(params);
			if (indexes.size() == 0) {
				this.alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
			}
			else if (params.boolValueForProperty("prompts", true)) {
				this.promptToDiscardBooksAtIndexes(indexes);
				this.scheduleActionWhenDoneWithParams(params);
				this.scheduleScriptWhenDoneWithParams(params);
			}
			else {
				ArrayList<MyBooksItem> itemList = this.getItemsInBookcaseAtIndexes(indexes);
				this.discardBookForItemsInBookcase(itemList);
				this.deselectAllCells();
				this.updateCatalogView();
				this.scheduleActionWhenDoneWithParams(params);
				this.performActionWhenDoneWithResult(null);
				this.scheduleScriptWhenDoneWithParams(params);
				this.performScriptWhenDoneWithResult(null);
			}
		}
		else if (action.equals("download")) {
			// Queues the targeted books for download without a prompt and runs the done hooks at
			// once.
			IndexSet indexes = this.getIndexesForActionWithParams(params);
			if (indexes.size() == 0) {
				this.alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
			}
			else {
				ArrayList<MyBooksItem> itemList = this.getItemsInBookcaseAtIndexes(indexes);
				this.downloadItemsInBookcase(itemList);
				this.updateCatalogView();
				this.scheduleActionWhenDoneWithParams(params);
				this.performActionWhenDoneWithResult(null);
				this.scheduleScriptWhenDoneWithParams(params);
				this.performScriptWhenDoneWithResult(null);
			}
		}
		else {
			super.performAction(action, params);
		}
	}

	@Override
	public void performActionWhenLoaded() {
		int count = this.getNumberOfDisplayUnitsForImpl();
		if (count == 0) {
			String actionName = this.valueForProperty("action-when-loaded@empty", null);
			if (actionName != null) {
				HashMap<String, Object> paramsData = this.paramsForProperty("params-when-loaded@empty");
				this.didFireAction(actionName, new PapyrusDataActionParams(paramsData));
				return;
			}
		}
		super.performActionWhenLoaded();
	}

	@Override
	public void performScriptWhenLoaded() {
		int count = this.getNumberOfDisplayUnitsForImpl();
		if (count == 0) {
			String code = this.valueForProperty("script-when-loaded@empty", null);
			if (code != null) {
				String formIdentifier = this.valueForProperty("form-when-loaded@empty", null);
				if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
					this.performScript(code, this.getFormDataForIdentifier(formIdentifier));
				}
				return;
			}
		}
		super.performScriptWhenLoaded();
	}

	@Override
	public void performActionWhenReload() {
		int count = this.getNumberOfDisplayUnitsForImpl();
		if (count == 0) {
			String actionName = this.valueForProperty("action-when-reload@empty", null);
			if (actionName != null) {
				HashMap<String, Object> paramsData = this.paramsForProperty("params-when-reload@empty");
				this.didFireAction(actionName, new PapyrusDataActionParams(paramsData));
				return;
			}
		}
		super.performActionWhenReload();
	}

	@Override
	public void performScriptWhenReload() {
		int count = this.getNumberOfDisplayUnitsForImpl();
		if (count == 0) {
			String code = this.valueForProperty("script-when-reload@empty", null);
			if (code != null) {
				String formIdentifier = this.valueForProperty("form-when-reload@empty", null);
				if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
					this.performScript(code, this.getFormDataForIdentifier(formIdentifier));
				}
				return;
			}
		}
		super.performScriptWhenReload();
	}

	public void unloadOffscreenCells() {
		mImpl.unloadOffscreenCells();
	}

	/**
	 * A preset keyword becomes a search, which also reloads; either way the flag is cleared so
	 * later activations reload normally.
	 */
	protected void loadDataInitially() {
		if (mNeedsSearching) {
			this.searchKeyword(mKeywordToSearch, mSearchKeys);
		}
		else {
			this.reloadData();
		}
		mNeedsSearching = false;
	}

	/**
	 * A header or footer rebuilt by the impl appears only when it has a catalog.
	 */
	protected void reloadDataForImpl() {
		mImpl.reloadData();
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			if (headerView.getCatalog() != null) {
				headerView.didAppear();
			}
		}
		if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
			if (footerView.getCatalog() != null) {
				footerView.didAppear();
			}
		}
	}

/**
A base class of views that provides basic showcase objects functionality.
@see ShowcaseTileView
@see DataSource
@see Delegate
 */


	protected void reloadSubviews() {
		// Reloads the impl, then the toolbar, empty and intro views, which the impl does not own.
		reloadDataForImpl();

		if (mToolbarView != null)
			mToolbarView.reloadData();

		if (mEmptyView != null)
			mEmptyView.reloadData();

		if (mSearchIntroView != null)
			mSearchIntroView.reloadData();
	}

	/**
	 * Clears the stored data under mName in the collection or showcase store.
	 */
	protected void resetMoreData() {
		if (mUsesCollection)
			mCatalog.resetCollectionOfName(mName);
		else
			mCatalog.resetShowcaseOfName(mName);
	}

	/**
	 * Marks a reload so the next page starts at 0 and replaces the cells, fires the reload hooks,
	 * and issues the request 10 ms later, after the hooks have run.
	 */
	protected void reloadCells() {
		BaseKit.performBlockAfterDelay(10, new Runnable() {
			@Override
			public void run() {
				requestMoreCells();
			}
		});
		mReloadingData = true;
		mNoMoreCell = false;

		performActionWhenReload();
		performScriptWhenReload();
	}

	/**
	 * Requests the next page. Search with a keyword, for non-file data, asks the source for
	 * matches; search with clear-when-search only reveals results already known; otherwise the
	 * data page is fetched and passed to didUpdateDisplayUnits.
	 */
	protected void requestMoreCells() {
		if (mSearchMode && mKeywordToSearch != null && mFilename == null) {
			// The first page is longer by mFirstCell: with mMoreCount 20 and mFirstCell 2 the
			// ranges are (0, 22), then (22, 20). A reload restarts at 0.
			int s = mReloadingData ? 0 : getNumberOfSearchResults();
			int c = (s == 0) ? mFirstCell + mMoreCount : mMoreCount;
			final NSRange r = new NSRange(s, c);
			searchDisplayUnitsForRange(r, new RunBlock() {
				@Override
				public void run(Object object) {
					ArrayList<DisplayUnit> newUnits = (ArrayList<DisplayUnit>)object;
					if (newUnits != null)
						didSearchDisplayUnits(newUnits, r);
				}
			});
			mLoadingCells = true;
			mSearchingKeyword = true;
			return;
		}

		// Here the results come from searchDisplayUnits, so only cells for them are added.
		if (mSearchMode && mClearWhenSearch) {
			loadMoreCells();
			return;
		}

		int s = mReloadingData ? 0 : getNumberOfDisplayUnits();
		int c = (s == 0) ? mFirstCell + mMoreCount : mMoreCount;
		final NSRange r = new NSRange(s, c);
		updateDisplayUnitsForRange(r, new RunBlock() {
			@Override
			public void run(Object object) {
				didUpdateDisplayUnits(r);
			}
		});
		mLoadingCells = true;
	}
	
	/**
	 * Runs when the first page of a reload arrives: both lists are emptied, and the impl reload
	 * recomputes mActualNumberOfCells as 0 through the tile data source, so loadMoreCells refills
	 * from zero. The content transform is animated back, the load-more view restored, and the
	 * reloaded sound played.
	 */
	protected void resetMoreCells() {
		mCachedDisplayUnits.clear();
		mSelectedArray.clear();

		reloadDataForImpl();

		BKAnimator.animateWithDuration(200, new Runnable() {
			@Override
			public void run() {
				mImpl.getContentView().setTransform(CGAffineTransform.identity());
			}
		}, new RunBlock() {
			@Override
			public void run(Object object) {
				if (mLoadsMore)
					loadReloadViewForType("reload");
			}
		});

		if (mLoadsMore)
			loadLoadMoreViewForType("loadmore");
		
		if (mLoadMoreView != null)
			mLoadMoreView.setHidden(false);

		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				playSoundForType("reloaded");
			}
		});

		mReloadingData = false;
	}

	/**
	 * Adds cells for entries that have arrived but have none yet. n is the known count capped by
	 * mMaxCellCount and delta the number missing. With 22 entries, mFirstCell 2 and no cells,
	 * delta is 22 - 0 - 2 = 20 and cells 0 to 19 are inserted.
	 */
	protected void loadMoreCells() {
		int n = mSearchMode ? getNumberOfSearchResults() : getNumberOfDisplayUnits();

		// With cells present this is a later page, and the new cells are inserted one by one on
		// the main queue instead of in one batch.
		boolean anim = mActualNumberOfCells > 0;
		if (mMaxCellCount > 0)
			n = Math.min(mMaxCellCount, n);
		int delta = n - mActualNumberOfCells;
		// The skipped entries are part of the first page but never become cells.
		if (mImpl.getNumberOfCells() == 0)
			delta -= mFirstCell;

		if (delta > 0) {
			IndexSet indices = IndexSet.getIndexSetWithIndexesInRange(
					new NSRange(mActualNumberOfCells, delta));

			mActualNumberOfCells += delta;

			NSArray.addObjectForCount(mCachedDisplayUnits, null, delta);
			NSArray.addObjectForCount(mSelectedArray, null, delta);

			if (anim) {
				indices.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
					@Override
					public void run(final int index, BooleanPtr stop) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run() {
								mImpl.insertCellAtIndex(index, false);
							}
						});
					}
				});
			}
			else
				mImpl.insertCellsAtIndexes(indices, false);

			// When the content still cannot scroll, the list is treated as complete: the load-more
			// view shows nomore and mNoMoreCell stops further scroll requests.
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (mImpl.isScrollable() == false) {
						if (mLoadsMore)
							loadLoadMoreViewForType("nomore");
						mNoMoreCell = true;
					}
				}
			});
		}
		else {
			if (mLoadsMore)
				loadLoadMoreViewForType("nomore");
			mNoMoreCell = true;
		}

		if (mLoadMoreView != null)
			mLoadMoreView.setHidden(false);

		if (mHasPageControl)
			updatePageControl();

		updateEmptyView();
		updateSearchIntroView();
	}

	/**
	 * Collects reusable objects from the header and visible cells before they disappear; views
	 * that suspend when reused are suspended now. The next reload can take them back through
	 * getCachedViewForObject.
	 */
	protected void cacheObjects() {
		mObjectCache = new ArrayList<PapyrusObject>();

		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			mObjectCache.addAll(headerView.getReusableObjects());
		}

		for (View view : mImpl.getVisibleCells()) {
			ShowcaseViewCell cell = (ShowcaseViewCell)view;
			mObjectCache.addAll(cell.getReusableObjects());
		}

		for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
			PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			if (objectView != null && objectView.suspendsWhenReuse())
				objectView.suspend();
		}
	}

	/**
	 * Deactivates, detaches and releases each cached view not taken back and unlinks it from its
	 * object; the cache is then dropped.
	 */
	protected void purgeCachedObjects() {
		for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
			PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			if (objectView != null) {
				objectView.deactivate();
				objectView.removeFromSuperview();
				objectView.release();
			}

			object.setView(null);
		}

		mObjectCache = null;
	}

	/**
	 * Does nothing while the impl is scrolling. top, bottom and center align the cell; their -auto
	 * variants only keep it visible when it is already fully visible and align it otherwise; any
	 * other value just scrolls it into view.
	 */
	protected void scrollToFocusedCell() {
		int i = getIndexOfFocusedCell();
		// 2147483646 marks that no cell is focused
		if (i == BaseKit.NotFound || mImpl.isScrolling())
			return;

		DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
		String position = getPositionWhenFocusForDisplayUnit(displayUnit);
		boolean animates = animatesWhenFocusForDisplayUnit(displayUnit);

		ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(i);

		// The start setting wins over the per-unit setting for the first focus of a load.
		if (mFocusingInitially) {
			animates = boolValueForProperty("animates-when-focus@start", true);
			mFocusingInitially = false;
		}

		if (position.equals("top-auto")) {
			if (cell != null && mImpl.isViewForCellVisible(cell, true))
				mImpl.scrollCellAtIndexToVisible(i, animates);
			else
				mImpl.scrollCellAtIndexToTop(i, animates);
		}
		else if (position.equals("top"))
			mImpl.scrollCellAtIndexToTop(i, animates);
		else if (position.equals("bottom-auto")) {
			if (cell != null && mImpl.isViewForCellVisible(cell, true))
				mImpl.scrollCellAtIndexToVisible(i, animates);
			else
				mImpl.scrollCellAtIndexToBottom(i, animates);
		}
		else if (position.equals("bottom"))
			mImpl.scrollCellAtIndexToBottom(i, animates);
		else if (position.equals("center-auto")) {
			if (cell != null && mImpl.isViewForCellVisible(cell, true))
				mImpl.scrollCellAtIndexToVisible(i, animates);
			else
				mImpl.scrollCellAtIndexToCenter(i, animates);
		}
		else if (position.equals("center"))
			mImpl.scrollCellAtIndexToCenter(i, animates);
		else
			mImpl.scrollCellAtIndexToVisible(i, animates);
	}

	/**
	 * Lookup order: the unit's position-when-focus, then position-when-focus@template, then
	 * position-when-focus, default center. A unit with template banner and no value of its own
	 * uses position-when-focus@banner.
	 */
	protected String getPositionWhenFocusForDisplayUnit(DisplayUnit displayUnit) {
		String position = NSDictionary.getStringForKey(displayUnit.getDataDict(),
				"position-when-focus", "");

		if (position.length() == 0) {
			String type = getTemplateForDisplayUnit(displayUnit);
			if (type != null && type.length() > 0) {
				String property = String.format("position-when-focus@%s", type);
				position = valueForProperty(property, "");
			}

			if (position.length() == 0)
				position = valueForProperty("position-when-focus", "center");
		}

		return position;
	}

	/**
	 * Same lookup order as the position, default yes.
	 */
	protected boolean animatesWhenFocusForDisplayUnit(DisplayUnit displayUnit) {
		String animates = NSDictionary.getStringForKey(displayUnit.getDataDict(),
				"animates-when-focus", "");

		if (animates.length() == 0) {
			String type = getTemplateForDisplayUnit(displayUnit);
			if (type != null && type.length() > 0) {
				String property = String.format("animates-when-focus@%s", type);
				animates = valueForProperty(property, "");
			}

			if (animates.length() == 0)
				animates = valueForProperty("animates-when-focus", "yes");
		}

		return PapyrusObject.boolForValue(animates);
	}

	/**
	 * display-type grid calls loadGridViewWithHelper, which does nothing in this class; any other
	 * value, including the default tile, builds a tile view.
	 */
	protected void loadImplForObject(PapyrusObject object, PapyrusObjectHelper helper) {
		String displayType = helper.valueForProperty("display-type", "tile");
		if (displayType.equals("grid"))
			loadGridViewWithHelper(helper);
		else
			loadTileViewWithHelper(helper);
	}

	/**
	 * Configures the tile view from the properties and makes this view its data source and
	 * delegate before adding it as a child.
	 */
	protected void loadTileViewWithHelper(PapyrusObjectHelper helper) {
		ShowcaseTileView tileView = new ShowcaseTileView(getContext(), getBounds());
		tileView.setNumberOfRows(intValueForProperty("row-count", 0));
		tileView.setNumberOfColumns(intValueForProperty("column-count", 0));
		tileView.setTileSize(helper.resolveSizeForProperty("cell-size"));
		tileView.setTileSpacing(helper.resolveLengthForProperty("cell-spacing"));
		tileView.setHeaderSpacing(helper.resolveLengthForProperty("header-spacing"));
		tileView.setFooterSpacing(helper.resolveLengthForProperty("footer-spacing"));
		tileView.setMargin(helper.resolveSideForProperty("content-margin"));
		tileView.setPreloadCount(intValueForProperty("preload-count", 0));
		tileView.setKeepCount(intValueForProperty("keep-count", 0));
		tileView.setScrollEnabled(boolValueForProperty("scroll-enabled", true));
		tileView.setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
		tileView.setHeaderFloating(boolValueForProperty("header-floating", false));
		tileView.setFooterFloating(boolValueForProperty("footer-floating", false));
		tileView.setDividerImage(mDividerImage);
		tileView.setDividerSize(helper.resolveSizeForProperty("divider-size"));
		tileView.setDividerGravity(gravityForProperty("divider-gravity", BKGeometry.BKGravity.Center));
		tileView.setKeepsOffscreenTiles(boolValueForProperty("keeps-offscreen-cells", false));
		tileView.setBounces(boolValueForProperty("bounces", true));

		// Paging turns bouncing off, whatever bounces says.
		if (mPagingEnabled) {
			tileView.setPagingEnabled(true);
			tileView.setBounces(false);
		}

		if (mEagerLoading)
			tileView.setEagerLoading(true);

		if (mLoadsMore || boolValueForProperty("reloads-when-pull", false))
			tileView.setRefreshMode(true);

		// A more-count of 0 takes the tile view's default page size.
		if (mMoreCount == 0)
			mMoreCount = tileView.getDefaultMoreCount();

		tileView.setDataSource(this);
		tileView.setDelegate(this);
		addView(tileView);

		// mImpl is assigned only after the tile view is configured and added.
		mImpl = tileView;
	}

	/**
	 * Expects mLoadMoreView to be a ShowcaseMoreView, as getLoadMoreView makes it; the view is
	 * given its new type and resized between disappear and appear.
	 */
	protected void loadLoadMoreViewForType(String type) {
		ShowcaseMoreView moreView = (ShowcaseMoreView)mLoadMoreView;
		moreView.didDisappear();
		moreView.setType(type, mCatalog);
		moreView.sizeToFit();
		moreView.didAppear();
	}

	protected void loadReloadViewForType(String type) {
		ShowcaseMoreView refreshView = (ShowcaseMoreView)mReloadView;
		refreshView.didDisappear();
		refreshView.setType(type, mCatalog);
		refreshView.sizeToFit();
		refreshView.didAppear();
	}

	/**
	 * The type names the sound property: reloaded plays sound-when-reloaded.
	 */
	protected void playSoundForType(String type) {
		playSoundForProperty(String.format("sound-when-%s", type));
	}

	/**
	 * An existing toolbar is torn down before a new one is requested from the data source.
	 */
	protected void reloadToolbarView() {
		if (mToolbarView != null)
			unloadToolbarView();
		loadToolbarView();
	}

	/**
	 * Pins the toolbar to the top or bottom and, unless it auto-hides, shrinks the impl by its
	 * height: an 800 tall view with a 48 tall bottom toolbar gives the toolbar y 752 and the impl
	 * (0, 0, width, 752). The toolbar goes just above the impl in child order.
	 */
	protected void loadToolbarView() {
		ShowcaseToolbarView toolbarView = getDataSource().showcaseViewGetToolbarViewForDisplayUnit(this, getToolbarDisplayUnit());
		boolean isTop = BKGeometry.BKGravity.isTop(mToolbarPosition);

		float x = 0;
		float y = isTop ? 0 : getBounds().height - toolbarView.getBounds().height;
		float w = toolbarView.getBounds().width;
		float h = toolbarView.getBounds().height;
		toolbarView.setFrame(new Rect(x, y, w, h));

		if (mAutoHidesToolbar == false) {
			float implY = isTop ? toolbarView.getBounds().height : 0;
			float implH = getBounds().height - toolbarView.getBounds().height;
			mImpl.setFrame(new Rect(0, implY, getBounds().width, implH));
		}

		addView(toolbarView, indexOfChild((View)mImpl) + 1);
		mToolbarView = toolbarView;

		// mToolbarView과 mToolbarView.mCatalog가 둘 다 존재해야 didAppear()를 호출한다.
		if (mToolbarView.getCatalog() != null)
			mToolbarView.didAppear();
	}

	/**
	 * Requires a toolbar view; reloadToolbarView checks for one first.
	 */
	protected void unloadToolbarView() {
		mToolbarView.didDisappear();
		mToolbarView.removeFromSuperview();
		mToolbarView.release();
		mToolbarView = null;
	}

	/**
	 * Before a toolbar view exists, toolbar-height reserves the space; unlike loadToolbarView the
	 * toolbar is stretched to this view's full width.
	 */
	protected void layoutToolbarView() {
		boolean isTop = BKGeometry.BKGravity.isTop(mToolbarPosition);
		float toolbarHeight = mToolbarView != null ? mToolbarView.getBounds().height : mToolbarHeight;

		float x = 0;
		float y = isTop ? 0 : getBounds().height - toolbarHeight;
		float w = getBounds().width;
		float h = toolbarHeight;

		if (mToolbarView != null)
			mToolbarView.setFrame(new Rect(x, y, w, h));

		if (mAutoHidesToolbar == false) {
			float implY = isTop ? toolbarHeight : 0;
			float implH = getBounds().height - toolbarHeight;
			mImpl.setFrame(new Rect(0, implY, getBounds().width, implH));
		}
	}

	/**
	 * The empty view is shown when there are no entries and no search is waiting to start, and
	 * removed otherwise; an existing one is only reloaded.
	 */
	protected void updateEmptyView() {
		int n = getNumberOfDisplayUnitsForImpl();
		if (n == 0 && !isWaitingToSearch()) {
			if (mEmptyView == null) {
				ShowcaseEmptyView emptyView = getDataSource().showcaseViewGetEmptyViewForDisplayUnit(this, getEmptyDisplayUnit());
				// 비어있을 때 보여 줄 컨텐츠가 없으면 addView()를 해 주지 않는다.
				if (emptyView.getCatalog() == null ||
						emptyView.hasValidContents())
					addView(emptyView, indexOfChild((View)mImpl) + 1);
				mEmptyView = emptyView;
				// mEmptyView가 추가되었고, mEmptyView.mCatalog가 존재할 때만 didAppear()를 호출한다.
				if (mEmptyView.getParent() != null && mEmptyView.getCatalog() != null)
					mEmptyView.didAppear();
			}
			else
				mEmptyView.reloadData();
		}
		else {
			if (mEmptyView != null) {
				mEmptyView.didDisappear();
				mEmptyView.removeFromSuperview();
				mEmptyView.release();
				mEmptyView = null;
			}
		}
	}



    /**
     * The intro is shown while search mode waits for a keyword and clear-when-search is on. The
     * toolbar is hidden while an intro is attached and shown again when it is removed.
     */
    protected void updateSearchIntroView() {
        if (isWaitingToSearch() && mClearWhenSearch) {
            if (mSearchIntroView == null) {
                mSearchIntroView = getDataSource().showcaseViewGetSearchIntroViewForDisplayUnit(this, getSearchIntroDisplayUnit());
                if (mSearchIntroView.getCatalog() == null || mSearchIntroView.hasValidContents()) {
                    addView(mSearchIntroView, indexOfChild((View)mImpl) + 1);
                    if (mToolbarView != null) {
                        mToolbarView.setHidden(true);
                    }
                }
                if (mSearchIntroView.getParent() != null && mSearchIntroView.getCatalog() != null) {
                    mSearchIntroView.didAppear();
                }
            }
            else {
                mSearchIntroView.reloadData();
            }
        }
        else {
            if (mSearchIntroView != null) {
                mSearchIntroView.didDisappear();
                mSearchIntroView.removeFromSuperview();
                if (mToolbarView != null) {
                    mToolbarView.setHidden(false);
                }
                mSearchIntroView.release();
                mSearchIntroView = null;
            }
        }
    }

    /**
     * Hidden while there is at most one page.
     */
    protected void updatePageControl() {
        mPageControl.setNumberOfPages(mImpl.getNumberOfPages());
        mPageControl.setCurrentPage(mImpl.getCurrentPage());
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        layoutPageControl();
    }

    /**
     * Places the dot row centered just below this view, or above it for a top position, in the
     * parent's coordinates. 5 dots of 8 px with 6 px spacing give width 5 * 8 + 6 * 4 = 64, so in
     * a 320 wide view x is 128 before the frame origin is added.
     */
    protected void layoutPageControl() {
        // A zero dot size falls back to the size of the active dot image.
        Size pageDotSize = mPageDotSize.equals(new Size(0,0)) ?
                UIImage.safeImage(mPageControl.getActivePageDot()).getSize() :
                mPageDotSize;
        float dotWidth = pageDotSize.width * mPageControl.getNumberOfPages() +
                mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0);
        float dotHeight = (mPageControlHeight == 0) ? pageDotSize.height : mPageControlHeight;
        float controlHeight = dotHeight + (mPageControlMargin.top + mPageControlMargin.bottom);
        float x = (getBounds().width - dotWidth) / 2;
        float y = getBounds().height + (controlHeight - pageDotSize.height) / 2;
        float h = pageDotSize.height;
        if (mInnerPageControl)
            y -= controlHeight;
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            y = -(pageDotSize.height + controlHeight) / 2;
            if (mInnerPageControl)
                y += controlHeight;
        }
        if (BKGeometry.BKGravity.isLeft(mPageControlPosition))
            x = mPageControlMargin.left;
        if (BKGeometry.BKGravity.isRight(mPageControlPosition))
            x = getBounds().width - (mPageControlMargin.right + dotWidth);
        x += getFrame().x;
        y += getFrame().y;
        mPageControl.setFrame(new Rect(x, y, dotWidth, h));
    }

    /**
     * Reloads each part; header and footer only when they are showcase views.
     */
    protected void updateSubviews() {
        if (mImpl.getHeaderView() instanceof ShowcaseBaseView)
            ((ShowcaseBaseView)mImpl.getHeaderView()).reloadData();
        if (mImpl.getFooterView() instanceof ShowcaseBaseView)
            ((ShowcaseBaseView)mImpl.getFooterView()).reloadData();
        if (mToolbarView != null)
            mToolbarView.reloadData();
        if (mEmptyView != null)
            mEmptyView.reloadData();
        if (mSearchIntroView != null)
            mSearchIntroView.reloadData();
    }

    /**
     * Merges the given unit's data into each part's own unit, or uses it directly when the part
     * has none, and keeps it for parts created later.
     */
    protected void updateSubviewsWithDisplayUnit(final DisplayUnit displayUnit) {
        if (mImpl.getHeaderView() instanceof ShowcaseBaseView)
            updateSubviewWithDisplayUnit((ShowcaseBaseView)mImpl.getHeaderView(), displayUnit);
        if (mImpl.getFooterView() instanceof ShowcaseBaseView)
            updateSubviewWithDisplayUnit((ShowcaseBaseView)mImpl.getFooterView(), displayUnit);
        if (mToolbarView != null)
            updateSubviewWithDisplayUnit(mToolbarView, displayUnit);
        if (mEmptyView != null)
            updateSubviewWithDisplayUnit(mEmptyView, displayUnit);
        if (mSearchIntroView != null)
            updateSubviewWithDisplayUnit(mSearchIntroView, displayUnit);
        mDisplayUnitForSubviews = displayUnit;
    }

    /**
     * prependDataDict changes the part's unit in place; the part is taken through disappear and
     * appear so it shows the new data.
     */
    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
        DisplayUnit unit = subview.getDisplayUnit();
        if (unit != null) {
            unit.prependDataDict(displayUnit.getDataDict());
        }
        else {
            unit = displayUnit;
        }
        subview.didDisappear();
        subview.setDisplayUnit(unit, subview.getCatalog());
        subview.didAppear();
    }

    /**
     * Loads one page. Catalog showcases ask the main store; URL, file and script data are fetched
     * in the background, stored in the catalog under mName, and the handler then runs on the main
     * thread with null.
     */
    protected void updateDisplayUnitsForRange(NSRange range, final RunBlock handler) {
        final String category = mCategory != null ? mCategory.getIdentifier() : null;
        if (mDataURL == null && mFilename == null && mDataScript == null) {
            // The main store answers on its agent's thread; the handler runs on the main thread,
            // as in the branch below.
            updateDataOfNameWithHandler(mName, category, range, mSortRule, mCatalog, new RunBlock() {
                @Override
                public void run(final Object object) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(object);
                        }
                    });
                }
            });
            return;
        }
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                loadDataWithHandler(range, mSortRule, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<Object> dataArray = (ArrayList<Object>)object;
                        if (dataArray != null) {
                            updateWithData(dataArray, category, range);
                        }
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.run(null);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread after a page arrives. The first page is sorted again when sortable
     * and, during a reload, replaces the old cells; then refreshing ends, cells are added,
     * autofocus applies to the first page and the one-shot handler runs.
     */
    protected void didUpdateDisplayUnits(NSRange range) {
        if (range.location == 0 && mSortable) {
            sortDisplayUnits();
        }
        if (mReloadingData && !destroyed()) {
            resetMoreCells();
        }
        if (mImpl.isRefreshing()) {
            mImpl.finishRefreshing();
        }
        mLoadingCells = false;
        if (!destroyed()) {
            loadMoreCells();
            if (range.location == 0 && mAutofocus) {
                mFocusingInitially = true;
                scrollToFocusedCell();
            }
            if (mLoadingHandler != null) {
                mLoadingHandler.run(null);
            }
        }
        mLoadingHandler = null;
    }

    /**
     * Catalog searches go to the main store with the handler unchanged; URL and script searches
     * store the results in the catalog and pass getDisplayUnitsAtRange(range) to the handler on
     * the main thread. File data never reaches this method because requestMoreCells excludes it.
     */
    protected void searchDisplayUnitsForRange(final NSRange range, final RunBlock handler) {
        final String category = mCategory != null ? mCategory.getIdentifier() : null;
        if (mDataURL == null && mDataScript == null) {
            searchDataOfNameWithHandler(mName, mKeywordToSearch, category, range, mSortRule, mCatalog, handler);
            return;
        }
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                searchDataWithHandler(mKeywordToSearch, range, mSortRule, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<Object> dataArray = (ArrayList<Object>)object;
                        if (dataArray != null) {
                            updateWithData(dataArray, category, range);
                        }
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.run(getDisplayUnitsAtRange(range));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * During a reload the old results are cleared before the new page is appended; otherwise
     * results accumulate. While mSearchResults is null nothing is stored.
     */
    protected void didSearchDisplayUnits(ArrayList<DisplayUnit> displayUnits, NSRange range) {
        if (mReloadingData) {
            if (mSearchResults != null)
                mSearchResults.clear();
            if (!destroyed()) {
                resetMoreCells();
            }
        }
        if (displayUnits != null) {
            if (mSearchResults != null)
                mSearchResults.addAll(displayUnits);
        }
        if (mImpl.isRefreshing()) {
            mImpl.finishRefreshing();
        }
        mLoadingCells = false;
        mSearchingKeyword = false;
        if (!destroyed()) {
            loadMoreCells();
            if (mLoadingHandler != null) {
                mLoadingHandler.run(null);
            }
        }
        mLoadingHandler = null;
    }

    /**
     * Script data: the script named mDataScript runs on the context's queue with a null keyword,
     * location, length, sort key, sort order and a callback whose argument goes to handler. URL
     * and file data: the JSON is parsed on the calling thread; a top-level array is used, an
     * object needs mDataPath, anything else gives null.
     */
    protected void loadDataWithHandler(final NSRange range, final CatalogSortRule sortRule, final RunBlock handler) {
        if (mDataScript != null) {
            prepareScriptContextWithHandler(new RunBlock() {
                @Override
                public void run(Object object) {
                    final BKScriptContext context = (BKScriptContext)object;
                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            Object script = context.getObjectForKeyedSubscript(mDataScript);
                            if (script != null) {
                                ArrayList<Object> arguments = getScriptArgumentsForKeyword(context, null, range, sortRule);
                                arguments.add(new JSFunction(context, "function") {
                                    public void function(Object object) {
                                        handler.run(object);
                                    }
                                });
                                context.callWithArguments(script, arguments);
                                context.releaseValue(script);
                            }
                        }
                    });
                }
            });
            return;
        }
        // Runs on the background thread started by updateDisplayUnitsForRange, so the parse does
        // not block the main thread.
        Object result = BKJsonParser.parseContentsOfURL(getDataURLForRange(range, mSortRule));
        ArrayList<Object> dataArray = (result instanceof ArrayList) ? (ArrayList<Object>)result : null;
        if (result instanceof HashMap && mDataPath != null) {
            dataArray = NSDictionary.getArrayForKey((HashMap<String,Object>)result, mDataPath);
        }
        handler.run(dataArray);
    }

    /**
     * Same as loadDataWithHandler with the search keyword passed to the script or added to the
     * URL.
     */
    protected void searchDataWithHandler(final String keyword, final NSRange range, final CatalogSortRule sortRule,
                                         final RunBlock handler) {
        if (mDataScript != null) {
            prepareScriptContextWithHandler(new RunBlock() {
                @Override
                public void run(Object object) {
                    final BKScriptContext context = (BKScriptContext)object;
                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            Object script = context.getObjectForKeyedSubscript(mDataScript);
                            if (script != null) {
                                ArrayList<Object> arguments = getScriptArgumentsForKeyword(context, keyword, range, sortRule);
                                arguments.add(new JSFunction(context, "function") {
                                    public void function(Object object) {
                                        handler.run(object);
                                    }
                                });
                                context.callWithArguments(script, arguments);
                                context.releaseValue(script);
                            }
                        }
                    });
                }
            });
            return;
        }
        Object result = BKJsonParser.parseContentsOfURL(getDataURLForKeyword(mKeywordToSearch, range, mSortRule));
        ArrayList<Object> dataArray = (result instanceof ArrayList) ? (ArrayList<Object>)result : null;
        if (result instanceof HashMap && mDataPath != null) {
            dataArray = NSDictionary.getArrayForKey((HashMap<String,Object>)result, mDataPath);
        }
        handler.run(dataArray);
    }

    /**
     * Identifiers are assigned before HTML decoding, so generated ids are decoded along with the
     * other values before the data is stored.
     */
    protected void updateWithData(ArrayList<Object> dataList, String category, NSRange range) {
        assignIdentifierToDataArray(dataList);
        ArrayList<Object> decodedDataList = mDecodesHtml ? getHTMLDecodedDataArray(dataList) : dataList;
        if (mUsesCollection) {
            updateCollectionOfName(mName, decodedDataList, category, range, mCatalog);
        }
        else {
            updateShowcaseOfName(mName, decodedDataList, category, range, mCatalog);
        }
    }

    /**
     * A page at location 0 resets the stored list first, so the first page replaces and later
     * pages append. Without a category the catalog also updates category data for the showcase.
     */
    protected void updateShowcaseOfName(String name, ArrayList<Object> dataList, String category,
                                        NSRange range, StoreCatalog catalog) {
        if (category != null) {
            if (range.location == 0) {
                catalog.resetCategorizedShowcaseOfName(name, category);
            }
            catalog.updateCategorizedShowcaseOfNameWithData(name, category, dataList);
        }
        else {
            if (range.location == 0) {
                catalog.resetShowcaseOfName(name);
            }
            catalog.updateShowcaseOfNameWithData(name, dataList);
            catalog.updateCategoryForShowcaseOfName(name);
        }
    }

    /**
     * Same as updateShowcaseOfName for collections.
     */
    protected void updateCollectionOfName(String name, ArrayList<Object> dataList, String category,
                                          NSRange range, StoreCatalog catalog) {
        if (category != null) {
            if (range.location == 0) {
                catalog.resetCategorizedCollectionOfName(name, category);
            }
            catalog.updateCategorizedCollectionOfNameWithData(name, category, dataList);
        }
        else {
            if (range.location == 0) {
                catalog.resetCollectionOfName(name);
            }
            catalog.updateCollectionOfNameWithData(name, dataList);
            catalog.updateCategoryForCollectionOfName(name);
        }
    }

    /**
     * Chooses the collection or showcase request on the main store; the store calls handler when
     * the page is stored.
     */
    protected void updateDataOfNameWithHandler(String name, String category, NSRange range,
                                               CatalogSortRule sortRule, StoreCatalog catalog,
                                               RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.updateCollectionOfName(name, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.updateShowcaseOfName(name, category, range, sortRule, catalog, handler);
        }
    }

    protected void searchDataOfNameWithHandler(String name, String keyword, String category,
                                               NSRange range, CatalogSortRule sortRule, StoreCatalog catalog,
                                               RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.searchCollectionOfName(name, keyword, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.searchShowcaseOfName(name, keyword, category, range, sortRule, catalog, handler);
        }
    }

    // Entries without an "id" get the data key's value, or "<name>:<index>" numbered after the existing cells.
    protected void assignIdentifierToDataArray(ArrayList<Object> dataArray) {
        // Numbering starts after the current cell count: with 20 cells, the first entry without an
        // id in showcase news gets news:21, the next news:22. Entries that already have an id do
        // not advance the number.
        int i = mImpl.getNumberOfCells() + 1;
        for (HashMap<String,Object> dataDict : (ArrayList<HashMap<String,Object>>)(ArrayList)dataArray) {
            if (NSDictionary.getStringForKey(dataDict, "id") != null)
                continue;
            String identifier = String.format("%s:%d", mName, i);
            if (mDataKey != null && NSDictionary.getStringForKey(dataDict, mDataKey) != null) {
                identifier = NSDictionary.getStringForKey(dataDict, mDataKey);
            }
            dataDict.put("id", identifier);
            i++;
        }
    }

    /**
     * Builds new maps whose values are the HTML-decoded string form of each value; the input maps
     * are left unchanged.
     */
    protected ArrayList<Object> getHTMLDecodedDataArray(ArrayList<Object> dataArray) {
        ArrayList<Object> decodedArray = new ArrayList<>(dataArray.size());
        for (HashMap<String,Object> dataDict : (ArrayList<HashMap<String,Object>>)(ArrayList)dataArray) {
            HashMap<String, Object> decodedDict = new HashMap<>();
            for (String key : dataDict.keySet()) {
                String decodedValue = NSString.HTMLDecodedString(NSDictionary.getStringForKey(dataDict, key));
                decodedDict.put(key, decodedValue);
            }
            decodedArray.add(decodedDict);
        }
        return decodedArray;
    }

    /**
     * The resource file is read only for the first page, and a missing file gives the same plain
     * file URL that later pages get; other data uses the query URL.
     */
    protected Uri getDataURLForRange(NSRange range, CatalogSortRule sortRule) {
        if (mFilename != null) {
            Uri dataURL = getResourceURLWithName(mFilename, "Texts");
            return (dataURL == null || range.location > 0) ? NSURL.getURLWithString("file://") : dataURL;
        }
        return getDataURLForKeyword(null, range, sortRule);
    }

    /**
     * A data URL that already has a query gets the parameters after an ampersand, one without gets
     * them after a question mark.
     */
    protected Uri getDataURLForKeyword(String keyword, NSRange range, CatalogSortRule sortRule) {
        String queryString = getQueryStringAtRange(range, keyword, sortRule);
        String separator = NSURL.getQuery(mDataURL) != null ? "&" : "?";
        return NSURL.getURLWithString(String.format("%s%s%s", NSURL.getAbsoluteString(mDataURL), separator, queryString));
    }

    /**
     * For range (20, 20), keyword a b and a rule sorting by title descending this gives
     * location=20&length=20&keyword= with the encoded keyword, then
     * &sortkey=title&sortorder=descending.
     */
    protected String getQueryStringAtRange(NSRange range, String keyword, CatalogSortRule sortRule) {
        StringBuilder qs = new StringBuilder();
        qs.append(String.format("location=%d", range.location));
        qs.append("&");
        qs.append(String.format("length=%d", range.length));
        if (keyword != null) {
            qs.append("&");
            qs.append(String.format("keyword=%s", NSString.URLEncodedString(keyword)));
        }
        // sortorder is added whenever a rule exists, because valueForSortOrder never returns null.
        if (sortRule != null) {
            qs.append("&");
            qs.append(String.format("sortkey=%s", sortRule.sortKey));
            String sortOrder = valueForSortOrder(sortRule.sortOrder);
            if (sortOrder != null) {
                qs.append("&");
                qs.append(String.format("sortorder=%s", sortOrder));
            }
        }
        return qs.toString();
    }


    
    ////////////////////////////////////////////////////////////////////////////////

    
    ////////////////////////////////////////////////////////////////////////////////

    
    protected ArrayList<Object> getScriptArgumentsForKeyword(BKScriptContext scriptContext, String keyword, NSRange range, CatalogSortRule sortRule) {
        // The list holds five arguments in this order, with nulls when there is no rule; the
        // callers append the callback as the sixth.
        ArrayList<Object> arguments = new ArrayList<Object>();
        arguments.add(keyword);
        arguments.add(Long.valueOf(range.location));
        arguments.add(Long.valueOf(range.length));
        if (sortRule != null) {
            arguments.add(sortRule.sortKey);
            arguments.add(valueForSortOrder(sortRule.sortOrder));
        }
        else {
            arguments.add(null);
            arguments.add(null);
        }
        
        return arguments;
    }
    
    /**
     * The synthetic series unit in series mode with a history, otherwise null.
     */
    protected DisplayUnit getDisplayUnitForSubviews() {
        DisplayUnit displayUnit = null;
        
        if (mSeriesMode && mHistoryList != null) {
            displayUnit = getDisplayUnitForSeries(mHistoryList);
        }
        
        return displayUnit;
    }
    
    /**
     * The most recent item of the series history, used by the open action; null outside series
     * mode.
     */
    protected String getIdentifierForCurrentItem() {
        String identifier = null;
        
        if (mSeriesMode && mHistoryList != null)
            identifier = mHistoryList.getRecentItem();
        
        return identifier;
    }
    
    /**
     * NOORDER when the property is absent.
     */
    protected StoreCatalog.ShowcaseSortOrder sortOrderForProperty(String property) {
        StoreCatalog.ShowcaseSortOrder sortOrder = StoreCatalog.ShowcaseSortOrder.NOORDER;
        String value;
        
        value = valueForProperty(property, null);
        if (value != null)
            sortOrder = sortOrderForValue(value);
        
        return sortOrder;
    }
    
    /**
     * True after entering search mode before a search starts, and again after a search has
     * finished.
     */
    protected boolean isWaitingToSearch() {
        return mSearchMode && !mSearchingKeyword;
    }
    
    // 受け取ったidentifierに該当するキャッシュDisplayUnitを返す
    protected DisplayUnit getCachedDisplayUnitForIdentifier(String identifier)    {
        // Holds only units cached through cacheDisplayUnit, which didSelectCellAtIndex calls.
        synchronized (mDisplayUnitCache) {
            return mDisplayUnitCache.get(identifier);
        }
    }
    
    // DisplayUnitのキャッシュ
    protected void cacheDisplayUnit(DisplayUnit displayUnit)    {
        // The catalog is told as well; uncacheDisplayUnit and discardCachedDisplayUnits undo both.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
        }
        mCatalog.cacheDisplayUnit(displayUnit);
    }
    
    // DisplayUnitのキャッシュを解放
    protected void uncacheDisplayUnit(DisplayUnit displayUnit)    {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
        mCatalog.uncacheDisplayUnit(displayUnit);
    }
    
    /**
     * Uncaches each unit from the catalog before clearing, while holding the map's lock.
     */
    protected void discardCachedDisplayUnits() {
        synchronized (mDisplayUnitCache) {
            for (Iterator<DisplayUnit> it = mDisplayUnitCache.values().iterator(); it.hasNext(); ) {
                DisplayUnit displayUnit = it.next();
                mCatalog.uncacheDisplayUnit(displayUnit);
            }
            mDisplayUnitCache.clear();
        }
    }
    
    /**
     * Size of the per-index list, so it includes entries hidden by mFirstCell.
     */
    protected int getNumberOfDisplayUnitsForImpl() {
        return mCachedDisplayUnits.size();
    }
    
    /**
     * index is a data index. A cached unit is returned; otherwise, when background loading
     * applies, the shared placeholder, which is not cached; otherwise the unit is looked up now
     * and cached when found.
     */
    protected DisplayUnit getDisplayUnitAtIndexForImpl(int index) {
        DisplayUnit displayUnit = null;
        
        if (mCachedDisplayUnits.get(index) != null)
            displayUnit = mCachedDisplayUnits.get(index);
        else {
            if (needsBackgroundLoading())
                displayUnit = DisplayUnit.getTransient();
            else {
                displayUnit = getDisplayUnitAtIndexForData(index);
                if (displayUnit != null)
                    mCachedDisplayUnits.set(index, displayUnit);
            }
        }
        
        return displayUnit;
    }
    
    /**
     * Data index in, unit from the search results in search mode or from the full list otherwise.
     */
    protected DisplayUnit getDisplayUnitAtIndexForData(int index)    {
        return mSearchMode ? getSearchResultAtIndex(index) : getDisplayUnitAtIndex(index);
    }
    
    /**
     * Same as getDisplayUnitAtIndexForData, but takes a cell index and adds mFirstCell.
     */
    protected DisplayUnit getDisplayUnitAtIndexForCell(int cellIndex) {
        return mSearchMode ? getSearchResultAtIndex(cellIndex + mFirstCell) : getDisplayUnitAtIndex(cellIndex + mFirstCell);
    }
    
    // 表示対象となるDisplayUnitの数を返す
    protected int getNumberOfDisplayUnits()    {
        // Precedence: the materialized list, then the shuffled indexes, then a catalog count.
        if (mDisplayUnits != null)
            return mDisplayUnits.size();
        else if (mSortedArray != null)
            return mSortedArray.size();
        else
            return getNumberOfDisplayUnitsInCatalog();
    }
    
    // 表示対象となるDisplayUnitを取得
    protected DisplayUnit getDisplayUnitAtIndex(int index)    {
        // Past the end of either list the result is null; catalog lookups handle their own range.
        if (mDisplayUnits != null) {
            if (index < mDisplayUnits.size())
                return mDisplayUnits.get(index);
            
            return null;
        }
        else if (mSortedArray != null) {
            if (index < mSortedArray.size())
                return getDisplayUnitAtIndexInCatalog(mSortedArray.get(index));
            
            return null;
        }
        else
            return getDisplayUnitAtIndexInCatalog(index);
    }
    
    // 表示対象となるDisplayUnitの配列を返す
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range)    {
        // getMax() below size + 1 means the range ends within the list: range (10, 5) over 15
        // entries is returned, over 14 it gives null.
        if (mDisplayUnits != null) {
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            
            if (range.getMax() < mDisplayUnits.size() + 1)
                return NSArray.getObjectsAtIndexes(mDisplayUnits, indexes);
            else
                return null;
        }
        else
            return getDisplayUnitsAtRangeInCatalog(range);
    }
    
    // 検索結果の数を返す
    protected int getNumberOfSearchResults()    {
        // Without results, search mode shows nothing when clear-when-search is on and the full
        // list otherwise.
        if (mSearchResults != null)
            return mSearchResults.size();
        else
            return mClearWhenSearch ? 0: getNumberOfDisplayUnits();
    }
    
    // 検索結果のDisplayUnitを取得
    protected DisplayUnit getSearchResultAtIndex(int index)    {
        if (mSearchResults != null) {
            if (index < mSearchResults.size())
                return mSearchResults.get(index);
            
            return null;
        }
        else
            return getDisplayUnitAtIndex(index);
    }
    
    // 表示対象となるDisplayUnitをキャッシュ配列に格納
    protected void cacheDisplayUnitAtIndex(DisplayUnit displayUnit, int index)    {
        // Data index; the list must already be long enough.
        mCachedDisplayUnits.set(index, displayUnit);
    }
    
    // カタログの全データから対象となるDisplayUnitの数を返す
    protected int getNumberOfDisplayUnitsInCatalog()    {
        // Four-way choice of category and collection, each with or without membership; the lookups
        // and the series and item variants below follow the same scheme.
        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier(), mMembership);
                else
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
            }
            else {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(mName, mCategory.getIdentifier(), mMembership);
                else
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(mName, mCategory.getIdentifier());
            }
        }
        else {
            if (mUsesCollection) {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName, mMembership);
                else
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
            }
            else {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(mName, mMembership);
                else
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(mName);
            }
        }
    }
    
    // カタログの全データから対象となるDisplayUnitを取得
    protected DisplayUnit getDisplayUnitAtIndexInCatalog(int index)    {
        // A sortable showcase without shuffled indexes asks the catalog to sort; with shuffled
        // indexes the index has already been mapped, so the plain lookup is used.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule);
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mSortRule);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mSortRule);
                }
            }
        }
        else    {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership);
                    else
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier());
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership);
                    else
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier());
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName, mMembership);
                    else
                        return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName, mMembership);
                    else
                        return mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName);
                }
            }
        }
    }
    
    // カタログの全データから対象となるDisplayUnitの配列を返す
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCatalog(NSRange range)    {
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mSortRule);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mSortRule);
                }
            }
        }
        else    {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier());
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier());
                }
            }
            else {
                if (mUsesCollection) {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName, mMembership);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName);
                }
                else {
                    if (mMembership != null)
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName, mMembership);
                    else
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName);
                }
            }
        }
    }
    
    // キーワードで検索する（ここでは常に空の結果を返す）
    protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeInCatalog(NSRange range, String keyword) {
        ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        return displayUnits;
    }
    
    // 対象となるDisplayUnitの数を返す (for series mode)
    protected int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesIdentifiers) {
        // Same dispatch, counting only units that belong to the given series identifiers.
        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                else
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), seriesIdentifiers);
            }
            else {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                else
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(mName, mCategory.getIdentifier(), seriesIdentifiers);
            }
        }
        else {
            if (mUsesCollection) {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(mName, mMembership, seriesIdentifiers);
                else
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(mName, seriesIdentifiers);
            }
            else {
                if (mMembership != null)
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(mName, mMembership, seriesIdentifiers);
                else
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(mName, seriesIdentifiers);
            }
        }
    }



	/**
	 * Same dispatch as getDisplayUnitAtIndexInCatalog, restricted to units of the given series
	 * identifiers.
	 */
	protected DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> seriesIdentifiers) {
		DisplayUnit displayUnit;
		if (mSortable && (mSortedArray == null)) {
			if (mCategory != null) {
				if (mUsesCollection) /* sortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
					}
				}
			}
			else {
				if (mUsesCollection) /* sortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, seriesIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, seriesIdentifiers, getSortRule());
					}
				}
			}
		}
		else {
			if (mCategory != null) {
				if (mUsesCollection) /* unsortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), seriesIdentifiers);
					}
				}
				else /* unsortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), seriesIdentifiers);
					}
				}
			}
			else {
				if (mUsesCollection) /* unsortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, mMembership, seriesIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, seriesIdentifiers);
					}
				}
				else /* unsortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, mMembership, seriesIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, seriesIdentifiers);
					}
				}
			}
		}
		return displayUnit;
	}

	/**
	 * Range version of getDisplayUnitAtIndexForSeriesList with the same choice of query.
	 */
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(NSRange range, ArrayList<String> seriesIdentifiers) {
		ArrayList<DisplayUnit> displayUnitArray;
		if (mSortable && (mSortedArray == null)) {
			if (mCategory != null) {
				if (mUsesCollection) /* sortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
					}
				}
			}
			else {
				if (mUsesCollection) /* sortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
					}
				}
			}
		}
		else {
			if (mCategory != null) {
				if (mUsesCollection) /* unsortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
					}
				}
				else /* unsortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
					}
				}
			}
			else {
				if (mUsesCollection) /* unsortable && uses collections && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
					}
				}
				else /* unsortable && uses showcases && series list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
					}
				}
			}
		}
		return displayUnitArray;
	}

	protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForSeriesList(NSRange range, String searchText, ArrayList<String> seriesIdentifiers) {
		return new ArrayList<DisplayUnit>();
	}

	/**
	 * Counts only units whose items are in itemIdentifiers; a count needs no sort rule.
	 */
	protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemIdentifiers) {
		int numberOfDisplayUnits;
		if (mCategory != null) {
			if (mUsesCollection) /* uses collections && item list */ {
				if (mMembership != null) {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
				}
				else {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), itemIdentifiers);
				}
			}
			else /* uses showcases && item list */ {
				if (mMembership != null) {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
				}
				else {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), itemIdentifiers);
				}
			}
		}
		else {
			if (mUsesCollection) /* uses collections && item list */ {
				if (mMembership != null) {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, mMembership, itemIdentifiers);
				}
				else {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, itemIdentifiers);
				}
			}
			else /* uses showcases && item list */ {
				if (mMembership != null) {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, mMembership, itemIdentifiers);
				}
				else {
					numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, itemIdentifiers);
				}
			}
		}
		return numberOfDisplayUnits;
	}

	/**
	 * Same dispatch as the series lookup, restricted to units of the given item identifiers.
	 */
	protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemIdentifiers) {
		DisplayUnit displayUnit;
		if (mSortable && (mSortedArray == null)) {
			if (mCategory != null) {
				if (mUsesCollection) /* sortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
					}
				}
			}
			else {
				if (mUsesCollection) /* sortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, itemIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, itemIdentifiers, getSortRule());
					}
				}
			}
		}
		else {
			if (mCategory != null) {
				if (mUsesCollection) /* unsortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), itemIdentifiers);
					}
				}
				else /* unsortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), itemIdentifiers);
					}
				}
			}
			else {
				if (mUsesCollection) /* unsortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, mMembership, itemIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, itemIdentifiers);
					}
				}
				else /* unsortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, mMembership, itemIdentifiers);
					}
					else {
						displayUnit = mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, itemIdentifiers);
					}
				}
			}
		}
		return displayUnit;
	}

	/**
	 * Range version of getDisplayUnitAtIndexForItemList.
	 */
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(NSRange range, ArrayList<String> itemIdentifiers) {
		ArrayList<DisplayUnit> displayUnitArray;
		if (mSortable && (mSortedArray == null)) {
			if (mCategory != null) {
				if (mUsesCollection) /* sortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
					}
				}
			}
			else {
				if (mUsesCollection) /* sortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
					}
				}
				else /* sortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
					}
				}
			}
		}
		else {
			if (mCategory != null) {
				if (mUsesCollection) /* unsortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
					}
				}
				else /* unsortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
					}
				}
			}
			else {
				if (mUsesCollection) /* unsortable && uses collections && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, itemIdentifiers);
					}
				}
				else /* unsortable && uses showcases && item list */ {
					if (mMembership != null) {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
					}
					else {
						displayUnitArray = mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, itemIdentifiers);
					}
				}
			}
		}
		return displayUnitArray;
	}

	protected ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForItemList(NSRange range, String searchText, ArrayList<String> itemIdentifiers) {
		return new ArrayList<DisplayUnit>();
	}

	/**
	 * Source order: header-display-unit when given, else the category, else the series unit.
	 * Series data is prepended into the chosen unit in place, so the category itself gains the
	 * series fields.
	 */
	protected DisplayUnit getHeaderDisplayUnit() {
		String identifier = valueForProperty("header-display-unit", null);

		if (identifier != null) {
			DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);

			if (mDisplayUnitForSubviews != null) {
				displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return displayUnit;
		}

		if (mCategory != null) {
			if (mDisplayUnitForSubviews != null) {
				mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return mCategory;
		}

		return mDisplayUnitForSubviews;
	}

	/**
	 * Same rule with footer-display-unit.
	 */
	protected DisplayUnit getFooterDisplayUnit() {
		String identifier = valueForProperty("footer-display-unit", null);

		if (identifier != null) {
			DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);

			if (mDisplayUnitForSubviews != null) {
				displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return displayUnit;
		}

		if (mCategory != null) {
			if (mDisplayUnitForSubviews != null) {
				mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return mCategory;
		}

		return mDisplayUnitForSubviews;
	}

	/**
	 * Same rule with toolbar-display-unit.
	 */
	protected DisplayUnit getToolbarDisplayUnit() {
		String identifier = valueForProperty("toolbar-display-unit", null);

		if (identifier != null) {
			DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);

			if (mDisplayUnitForSubviews != null) {
				displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return displayUnit;
		}

		if (mCategory != null) {
			if (mDisplayUnitForSubviews != null) {
				mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}

			return mCategory;
		}

		return mDisplayUnitForSubviews;
	}



    /**
     * Same rule with empty-display-unit.
     */
    protected DisplayUnit getEmptyDisplayUnit() {
        String identifier = valueForProperty("empty-display-unit", null);
        if (identifier != null) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        } else if (mCategory != null) {
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return mCategory;
        } else {
            return mDisplayUnitForSubviews;
        }
    }

    /**
     * Same rule with search-intro-display-unit.
     */
    protected DisplayUnit getSearchIntroDisplayUnit() {
        String identifier = valueForProperty("search-intro-display-unit", null);
        if (identifier != null) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        } else if (mCategory != null) {
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return mCategory;
        } else {
            return mDisplayUnitForSubviews;
        }
    }

    /**
     * Looks in the main catalog, then in subcatalog; when neither has it a placeholder category
     * with has-own-sbml is made. The placeholder belongs to subcatalog only when that lookup was
     * tried, otherwise to the catalog's own identifier.
     */
    protected DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        DisplayUnit displayUnit = mCatalog.getCategoryForIdentifier(identifier);
        String fallbackSubcatalog = mCatalog.getIdentifier();
        if (displayUnit == null && subcatalog != null) {
            displayUnit = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
        } else {
            subcatalog = fallbackSubcatalog;
        }
        if (displayUnit == null) {
            HashMap<String, Object> props = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            displayUnit = new DisplayUnit(identifier, "category", subcatalog, props);
        }
        return displayUnit;
    }

    /**
     * Falls back to a placeholder showcase unit owned by mName, so callers receive a unit for any
     * identifier.
     */
    protected DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String, Object> props = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            displayUnit = new DisplayUnit(identifier, "showcase", mName, props);
        }
        return displayUnit;
    }

    /**
     * The history identifier serves as both id and series; recent-item is added only when the
     * history has one.
     */
    protected DisplayUnit getDisplayUnitForSeries(HistoryList historyList) {
        HashMap<String, Object> displayUnitProps = new HashMap<>();
        displayUnitProps.put("id", historyList.getIdentifier());
        displayUnitProps.put("series", historyList.getIdentifier());
        if (historyList.getRecentItem() != null) {
            displayUnitProps.put("recent-item", historyList.getRecentItem());
        }
        return new DisplayUnit(historyList.getIdentifier(), "showcase", "series", displayUnitProps);
    }

    protected String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
        return NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
    }

    /**
     * Padding to fill the last line or page of a tile view: rows only pads to a multiple of rows,
     * columns only to a multiple of columns, both to a full page. 7 cells with 3 columns get 2;
     * with 2 rows and 3 columns they get 5. Other impls get 0.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    protected int getNumberOfEmptyCellsForActualCount(int actualCount) {
        int numCells = 0;
        if (mImpl instanceof BKTileView) {
            BKTileView tileView = (BKTileView) mImpl;
            if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() == 0) {
                int leftover = actualCount % tileView.getNumberOfRows();
                if (leftover > 0) {
                    numCells = tileView.getNumberOfRows() - leftover;
                }
            } else if (tileView.getNumberOfColumns() > 0 && tileView.getNumberOfRows() == 0) {
                int leftover = actualCount % tileView.getNumberOfColumns();
                if (leftover > 0) {
                    numCells = tileView.getNumberOfColumns() - leftover;
                }
            } else if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() > 0) {
                int cellsPerPage = tileView.getNumberOfRows() * tileView.getNumberOfColumns();
                int leftover = actualCount % cellsPerPage;
                if (leftover > 0) {
                    numCells = cellsPerPage - leftover;
                }
            }
        }
        return numCells;
    }

    /**
     * Searches only loaded entries and returns the impl's view for the matching cell, which may be
     * null.
     */
    protected ShowcaseViewCell getCellForIdentifier(String identifier) {
        for (int i = 0; i < mCachedDisplayUnits.size() - mFirstCell; i++) {
            DisplayUnit displayUnit = mCachedDisplayUnits.get(mFirstCell + i);
            if (displayUnit != null && displayUnit.getIdentifier().equals(identifier)) {
                return mImpl.getViewForCellAtIndex(i);
            }
        }
        return null;
    }

    /**
     * In search mode the results are checked first, then the loaded entries; the result is a cell
     * index.
     */
    protected int getIndexOfCellForIdentifier(String identifier) {
        if (mSearchMode) {
            if (mSearchResults != null) {
                for (int i = 0; i < mSearchResults.size() - mFirstCell; i++) {
                    if (identifier.equals(mSearchResults.get(mFirstCell + i).getIdentifier())) {
                        return i;
                    }
                }
            }
        }
        for (int i = 0; i < mCachedDisplayUnits.size() - mFirstCell; i++) {
            DisplayUnit displayUnit = mCachedDisplayUnits.get(mFirstCell + i);
            if (displayUnit != null && displayUnit.getIdentifier().equals(identifier)) {
                return i;
            }
        }
        return BaseKit.NotFound;
    }

    /**
     * Falls back to the cell's own index when the impl no longer tracks it.
     */
    protected int getIndexOfCell(ShowcaseViewCell cell) {
        int index = mImpl.getIndexOfCell(cell);
        return index != BaseKit.NotFound ? index : cell.getIndex();
    }

    /**
     * null when no cell is focused.
     */
    protected DisplayUnit getDisplayUnitForFocusedCell() {
        int indexOfFocusedCell = getIndexOfFocusedCell();
        return indexOfFocusedCell != BaseKit.NotFound ? getDisplayUnitAtIndexForCell(indexOfFocusedCell) : null;
    }

    /**
     * Reads cell-background-1, cell-background-2 and so on until the first missing number; a gap
     * ends the list.
     */
    protected ArrayList<Drawable> getCellBackgroundColorsWithHelper(PapyrusObjectHelper helper) {
        ArrayList<Drawable> colors = new ArrayList<>();
        int index = 1;
        while (true) {
            String value;
            if ((value = valueForProperty(String.format("cell-background-%d", index), null)) != null) {
                colors.add(getColorForValue(value));
            } else {
                break;
            }
            index++;
        }
        return colors;
    }

    protected ArrayList<Integer> getCellBorderColorsWithHelper(PapyrusObjectHelper helper) {
        ArrayList<Integer> colors = new ArrayList<>();
        int index = 1;
        while (true) {
            String value;
            if ((value = valueForProperty(String.format("cell-border-color-%d", index), null)) != null) {
                colors.add(UIColor.getColorFromString(value));
            } else {
                break;
            }
            index++;
        }
        return colors;
    }

    /**
     * Values starting with # are colors; other values name images, giving transparent when the
     * image is missing.
     */
    protected Drawable getColorForValue(String value) {
        if (value.startsWith("#")) {
            return new ColorDrawable(UIColor.getColorFromString(value));
        } else {
            UIImage image = getImageNamed(value, false);
            return image != null ? image.getDrawable() : new ColorDrawable(Color.TRANSPARENT);
        }
    }

    protected UIView getCellForDisplayUnitAtIndex(DisplayUnit displayUnit, int index) {
        return getDataSource().showcaseViewGetCellForDisplayUnit(this, displayUnit, index);
    }

    protected UIView getHeaderViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetHeaderViewForDisplayUnit(this, displayUnit);
    }

    protected UIView getFooterViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetFooterViewForDisplayUnit(this, displayUnit);
    }

    /**
     * The view shares the owner's delegate, is owned by this view and appears at once.
     */
    protected UIView getLoadMoreView() {
        ShowcaseMoreView view = new ShowcaseMoreView(getContext(), getBounds());
        view.setDelegate(((StoreBaseView) getOwner()).getDelegate());
        view.setOwner(this);
        view.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleWidth);
        view.setType("loadmore", mCatalog);
        view.sizeToFit();
        view.didAppear();
        return view;
    }

    protected UIView getReloadView() {
        ShowcaseMoreView view = new ShowcaseMoreView(getContext(), getBounds());
        view.setDelegate(((StoreBaseView) getOwner()).getDelegate());
        view.setOwner(this);
        view.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleWidth);
        view.setType("reload", mCatalog);
        view.sizeToFit();
        view.didAppear();
        return view;
    }

    /**
     * Resolved through the delegate on each reload; only a store object view qualifies.
     */
    protected StoreObjectView getAlternateToolbarOwner() {
        String alternateOwnerIdentifier = valueForProperty("alternate-toolbar-owner", null);
        if (alternateOwnerIdentifier != null) {
            PapyrusObjectView targetObjectView = getDelegate().objectViewGetObjectViewForIdentifier(this, alternateOwnerIdentifier);
            if (targetObjectView instanceof StoreObjectView) {
                return (StoreObjectView) targetObjectView;
            }
        }
        return null;
    }

    /**
     * Registers views whose owner names this view's identifier; an empty identifier registers
     * nothing but still marks controls as configured.
     */
    protected void configureControls() {
        String identifier = getIdentifier();
        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> views = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (views.size() > 0) {
                configureControlsForObjectViews(views);
            }
        }
        mControlsConfigured = true;
    }

    /**
     * Each view is first checked as a scroll follower, then sorted by kind and type: edit buttons
     * and check boxes, purchase buttons (disabled until a price arrives, spinning unless they have
     * a label), price labels (spinning unless they have text), selected-count labels and slave
     * cells.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> views) {
        for (PapyrusObjectView objectView : views) {
            configureScrollFollowerForObjectView(objectView);
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String type = button.valueForProperty("type");
                if (type.equals("edit")) {
                    mEditViews.add(button);
                } else if (type.equals("purchase")) {
                    String label = button.valueForProperty("label", null);
                    mPurchaseButtons.add(button);
                    button.setEnabled(false);
                    if (label == null) {
                        button.startActivityIndicator();
                    }
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkbox = (PapyrusCheckBox) objectView;
                if (checkbox.valueForProperty("type").equals("edit")) {
                    mEditViews.add(checkbox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String type = label.valueForProperty("type");
                if (type.equals("price")) {
                    mPriceLabels.add(label);
                    String text = label.valueForProperty("text", null);
                    if (text == null) {
                        label.startActivityIndicator();
                    }
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.add(label);
                }
            } else if (objectView instanceof CellObjectView) {
                CellObjectView cellView = (CellObjectView) objectView;
                String type = cellView.valueForProperty("type");
                if (type.equals("slave")) {
                    mSlaveCellViews.add(cellView);
                }
            }
        }
    }

    /**
     * Mirror of configureControlsForObjectViews.
     */
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> views) {
        for (PapyrusObjectView objectView : views) {
            removeScrollFollowerForObjectView(objectView);
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String type = button.valueForProperty("type");
                if (type.equals("edit")) {
                    mEditViews.remove(button);
                } else if (type.equals("purchase")) {
                    mPurchaseButtons.remove(button);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkbox = (PapyrusCheckBox) objectView;
                if (checkbox.valueForProperty("type").equals("edit")) {
                    mEditViews.remove(checkbox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String type = label.valueForProperty("type");
                if (type.equals("price")) {
                    mPriceLabels.remove(label);
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.remove(label);
                }
            } else if (objectView instanceof CellObjectView) {
                CellObjectView cellView = (CellObjectView) objectView;
                String type = cellView.valueForProperty("type");
                if (type.equals("slave")) {
                    mSlaveCellViews.remove(cellView);
                }
            }
        }
    }

    protected void configureScrollFollowerForObjectView(PapyrusObjectView objectView) {
        if (objectView.followsScroll()) {
            mScrollFollowers.add(objectView);
        }
    }

    protected void removeScrollFollowerForObjectView(PapyrusObjectView objectView) {
        if (objectView.followsScroll()) {
            mScrollFollowers.remove(objectView);
        }
    }

    /**
     * Also drops the reusable placeholder cells; mControlsConfigured false makes didResume
     * register controls again.
     */
    protected void resetControls() {
        NSArray.removeAllObjects(mEditViews);
        NSArray.removeAllObjects(mPurchaseButtons);
        NSArray.removeAllObjects(mPriceLabels);
        NSArray.removeAllObjects(mSelectedCountLabels);
        NSArray.removeAllObjects(mSlaveCellViews);
        NSArray.removeAllObjects(mTransientCells);
        NSArray.removeAllObjects(mScrollFollowers);
        mControlsConfigured = false;
    }

    /**
     * Skips destroyed views; edit controls follow mEditing and prices are queried again on each
     * call.
     */
    protected void updateControls() {
        for (PapyrusObjectView objectView : mEditViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                if (!button.destroyed()) {
                    button.setSelected(mEditing);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkbox = (PapyrusCheckBox) objectView;
                if (!checkbox.destroyed()) {
                    checkbox.setSelected(mEditing);
                }
            }
        }
        for (PapyrusButton purchaseButton : mPurchaseButtons) {
            if (!purchaseButton.destroyed()) {
                updatePurchaseButton(purchaseButton);
            }
        }
        for (PapyrusLabel priceLabel : mPriceLabels) {
            if (!priceLabel.destroyed()) {
                updatePriceLabel(priceLabel);
            }
        }
        for (PapyrusLabel selectedCountLabel : mSelectedCountLabels) {
            if (!selectedCountLabel.destroyed()) {
                updateSelectedCountLabel(selectedCountLabel);
            }
        }
    }

    /**
     * Slave cells show the unit at this cell index, which is also kept for slave cells attached
     * later.
     */
    protected void updateSlaveCellsWithDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        for (CellObjectView slaveCell : mSlaveCellViews) {
            slaveCell.setDisplayUnit(displayUnit);
        }
        mDisplayUnitForSlaveCell = displayUnit;
    }

    /**
     * An empty price means already bought: the button shows the purchased label and stays
     * disabled; a null price leaves it disabled and spinning.
     */
    protected void updatePurchaseButton(final PapyrusButton purchaseButton) {
        String productKey = purchaseButton.valueForProperty("product-key", "product");
        String pointsIdentifier = purchaseButton.valueForProperty("points", null);
        StorePoints points = pointsIdentifier != null ? mMainStore.getPointsForIdentifier(pointsIdentifier) : null;
        boolean ignoreCache = purchaseButton.boolValueForProperty("ignore-cache", false);
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {

            @Override
            public void run(Object param) {
                String localizedPrice = (String) param;
                if (localizedPrice != null && !purchaseButton.destroyed()) {
                    if (localizedPrice.length() > 0) {
                        purchaseButton.setLabel(localizedPrice);
                        purchaseButton.setEnabled(true);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setEnabled(false);
                    }
                    purchaseButton.stopActivityIndicator();
                }
            }
        });
    }

    /**
     * The format replaces #_ with the price: format Price: #_ with price 3.00 shows Price: 3.00; a
     * null price leaves the replacement empty.
     */
    protected void updatePriceLabel(final PapyrusLabel priceLabel) {
        String productKey = priceLabel.valueForProperty("product-key", "product");
        String pointsIdentifier = priceLabel.valueForProperty("points", null);
        StorePoints points = pointsIdentifier != null ? mMainStore.getPointsForIdentifier(pointsIdentifier) : null;
        boolean ignoreCache = priceLabel.boolValueForProperty("ignore-cache", false);
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {

            @Override
            public void run(Object param) {
                String localizedPrice = (String) param;
                String format = priceLabel.formatForProperty("format", "#_");
                if (localizedPrice == null) {
                    localizedPrice = "";
                }
                if (!priceLabel.destroyed()) {
                    priceLabel.setText(format.replace("#_", localizedPrice));
                    priceLabel.stopActivityIndicator();
                }
            }
        });
    }

    /**
     * Same #_ format with the selected count.
     */
    protected void updateSelectedCountLabel(PapyrusLabel selectedCountLabel) {
        String format = selectedCountLabel.formatForProperty("format", "#_");
        selectedCountLabel.setText(format.replace("#_", NSString.getStringWithInteger(mSelectedCount)));
    }

    /**
     * Asks the data source for a fresh cell and installs it only when it is unattached, has a
     * catalog and needs no background work.
     */
    protected void updateDisplayUnitForCellAtIndex(DisplayUnit displayUnit, int index) {
        ShowcaseViewCell cell = (ShowcaseViewCell) getCellForDisplayUnitAtIndex(displayUnit, index);
        if (cell.getParent() == null && cell.getCatalog() != null && !cell.needsBackgroundLoading()) {
            mImpl.replaceViewForCellAtIndex(cell, index);
            cell.didAppear();
        }
    }

    protected String getSubcatalogForParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("subcatalog");
        if (identifier != null) {
            return identifier;
        } else {
            return null;
        }
    }



    /**
     * Same rules as getCategoryForIdentifierInSubcatalog, reading category and subcatalog from the
     * action params; null without a category.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params) {
        String category = params.valueForProperty("category");
        if (category != null) {
            DisplayUnit result = mCatalog.getCategoryForIdentifier(category);
            String subcatalog = params.valueForProperty("subcatalog");
            String catalogIdentifier = mCatalog.getIdentifier();

            if (result == null && subcatalog != null) {
                result = mCatalog.getCategoryForIdentifierInSubcatalog(category, subcatalog);
                catalogIdentifier = subcatalog;
            }

            if (result == null) {
                class MapBuilder extends HashMap<String, Object> {
                    public MapBuilder build() {
                        put("id", category);
                        put("has-own-sbml", "yes");
                        return this;
                    }
                }
                result = new DisplayUnit(category, "category", catalogIdentifier, new MapBuilder().build());
            }
            return result;
        }
        return null;
    }

    /**
     * NOORDER when sortorder is absent.
     */
    protected StoreCatalog.ShowcaseSortOrder getSortOrderForParams(PapyrusActionParams params) {
        String sortorder = params.valueForProperty("sortorder");
        if (sortorder != null) {
            return sortOrderForValue(sortorder);
        }
        return StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    /**
     * Reacts only when the showcase and the unit are selectable. Outside editing the unit is
     * cached, actions and scripts fire after 50 ms, analytics and history are recorded, slave
     * cells follow and the cell becomes focused. The owner delegate is told in each case.
     */
    protected void didSelectCellAtIndex(int index) {
        final ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        Boolean reloadsTarget = null;
        if (mSelectable && cell.getDisplayUnit() != null && cell.getDisplayUnit().selectable()) {
            // reloads-cell-when-focus defaults to yes; in editing the @editing variant overrides
            // it, defaulting to that value.
            reloadsTarget = boolValueForProperty("reloads-cell-when-focus", true);
            if (! mEditing) {
                cacheDisplayUnit(cell.getDisplayUnit());
                BaseKit.performBlockAfterDelay(50, new Runnable() {
                    @Override
                    public void run() {
                        performActionWhenSelectedForCell(cell);
                        performScriptWhenSelectedForCell(cell);
                    }
                });
                sendAnalyticsEventWhenSelectedForCell(cell);

                // record history
                if (mHistoryEnabled && mHistoryList != null) {
                    mHistoryList.recordItem(cell.getDisplayUnit().getIdentifier());
                    mHistoryList.synchronize();
                }

                if (! destroyed())
                    updateSlaveCellsWithDisplayUnitAtIndex(index);

                // set master
                mFocusedIndex = index;
            } else {
                // In editing mode a tap toggles selection instead of firing actions.
                // mSelectedArray holds true or null, never false, and index + mFirstCell must be
                // within its size.
                cell.setSelected(! cell.isSelected());
                if (cell.isSelected()) {
                    if (mSelectedArray.get(index + mFirstCell) == null)
                        mSelectedCount++;
                    mSelectedArray.set(index + mFirstCell, true);
                }
                else {
                    if (mSelectedArray.get(index + mFirstCell) != null)
                        mSelectedCount--;
                    mSelectedArray.set(index + mFirstCell, null);
                }
                reloadsTarget = boolValueForProperty("reloads-cell-when-focus@editing", reloadsTarget);
            }
        }

        // Background loading is locked around the refresh so needsBackgroundLoading ignores
        // background-loading while it runs.
        if (reloadsTarget != null && reloadsTarget) {
            mLockBackgroundLoading = true;
            updateStatus();
            mLockBackgroundLoading = false;
        }

        // Reached for any tap, selectable or not.
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ((ShowcaseObjectView.Delegate) getOwner()).showcaseViewDidSelectCellAtIndex(this, index);
        }
    }

    /**
     * Fires the long-press action and script after 10 ms, sends analytics and optionally vibrates,
     * only for selectable units; the owner delegate is told in each case.
     */
    protected void didLongPressCellAtIndex(int index) {
        final ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (mSelectable && cell.getDisplayUnit() != null && cell.getDisplayUnit().selectable()) {
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    performActionWhenLongPressedForCell(cell);
                    performScriptWhenLongPressedForCell(cell);
                }
            });
            sendAnalyticsEventWhenLongPressedForCell(cell);
            if (boolValueForProperty("vibrate-when-long-pressed", false)) {
                BKSystemSound.getSharedInstance().vibrate();
            }
        }
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ((ShowcaseObjectView.Delegate) getOwner()).showcaseViewDidLongPressCellAtIndex(this, index);
        }
    }

    /**
     * Owner-targeted actions run on this view; others go out through didFireAction.
     */
    protected void performActionForCell(String action, ShowcaseViewCell cell, PapyrusActionParams params) {
        if (isOwnerTargetedForParams(params)) {
            performAction(action, params);
        } else {
            didFireAction(action, params);
        }
    }

    /**
     * post-action with post-params runs after the main action; when it goes out, the original
     * params are marked ignore-post-action.
     */
    protected void performPostActionForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
        String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            HashMap<String, Object> backupParams = params.paramsForProperty("post-params");
            HashMap<String, Object> dataDict = getDataDictForActionParams(backupParams, cell.getDisplayUnit());
            PapyrusDataActionParams postParams = new PapyrusDataActionParams(dataDict);
            postParams.setDisplayUnit(cell.getDisplayUnit());
            if (isOwnerTargetedForParams(postParams)) {
                performActionForCell(postAction, cell, postParams);
            } else {
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(postAction, postParams);
            }
        }
    }

    /**
     * A post-form, when given, must validate, and its data is passed to the script.
     */
    protected void performPostScriptForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
        String postScript = params.valueForProperty("post-script");
        if (postScript != null) {
            String postForm = params.valueForProperty("post-form");
            if (postForm != null && validateFormDataForIdentifier(postForm) == false)
                postScript = null;
            if (postScript != null) {
                HashMap<String, Object> formData = null;
                if (postForm != null)
                    formData = getFormDataForIdentifier(postForm);
                performScriptForDisplayUnit(postScript, cell.getDisplayUnit(), formData);
            }
        }
    }

    /**
     * Owner-targeted actions run here; others go out with ignore-post-action set. Post action and
     * post script follow either way.
     */
    protected  void performActionWhenSelectedForCell(ShowcaseViewCell cell) {
        String action = getActionWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        if (action.length() > 0) {
            HashMap<String, Object> backupParams = getParamsWhenSelectedForDisplayUnit(cell.getDisplayUnit());
            HashMap<String, Object> dataDict = getDataDictForActionParams(backupParams, cell.getDisplayUnit());
            PapyrusActionParams params = new PapyrusDataActionParams(dataDict);
            params.setDisplayUnit(cell.getDisplayUnit());
            if (isOwnerTargetedForParams(params)) {
                performActionForCell(action, cell, params);
            } else {
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(action, params);
            }
            performPostActionForCell(cell, params);
            performPostScriptForCell(cell, params);
        }
    }

    /**
     * Lookup order: the unit's action-when-selected, the unit's action,
     * action-when-selected@template, action-when-selected. An empty result means no action.
     */
    protected String getActionWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action-when-selected", "");
        if (action.length() == 0)
            action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action", "");
        if (action.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0)
                action = valueForProperty(String.format("action-when-selected@%s", template));
            if (action.length() == 0)
                action = valueForProperty("action-when-selected");
        }
        return action;
    }

    /**
     * Same lookup order for params; an empty map moves to the next source.
     */
    protected HashMap<String, Object> getParamsWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params-when-selected");
        if (params.size() == 0)
            params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params");
        if (params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0)
                params = paramsForProperty(String.format("params-when-selected@%s", template));
            if (params.size() == 0)
                params = paramsForProperty("params-when-selected");
        }
        return params;
    }

    /**
     * The script runs only when its form, if any, validates.
     */
    protected void performScriptWhenSelectedForCell(ShowcaseViewCell cell) {
        String script = getScriptWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        if (script.length() > 0) {
            String form = getFormWhenSelectedForDisplayUnit(cell.getDisplayUnit());
            if (form.length() > 0) {
                if (! validateFormDataForIdentifier(form))
                    return;
            }
            HashMap<String, Object> formData = getFormDataForIdentifier(form);
            performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
        }
    }

    protected String getScriptWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script-when-selected", "");
        if (script.length() == 0)
            script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script", "");
        if (script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0)
                script = valueForProperty(String.format("script-when-selected@%s", template));
            if (script.length() == 0)
                script = valueForProperty("script-when-selected");
        }
        return script;
    }

    protected String getFormWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String form = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form-when-selected", "");
        if (form.length() == 0)
            form = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form", "");
        if (form.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0)
                form = valueForProperty(String.format("form-when-selected@%s", template));
            if (form.length() == 0)
                form = valueForProperty("form-when-selected");
        }
        return form;
    }

    /**
     * Sends only when an event with entries is configured; category, action, label and value come
     * from it.
     */
    protected void sendAnalyticsEventWhenSelectedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> event = getAnalyticsEventWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        if (event != null && event.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    NSDictionary.getStringForKey(event, "category"),
                    NSDictionary.getStringForKey(event, "action"),
                    NSDictionary.getStringForKey(event, "label"),
                    NSDictionary.getNumberForKey(event, "value")
            );
        }
    }

    /**
     * Same lookup order as the selection action, for the analytics event.
     */
    protected HashMap<String, Object> getAnalyticsEventWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> event = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-selected");
        if (event.size() == 0)
            event = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "analytics-event");
        if (event.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0)
                event = paramsForProperty(String.format("analytics-event-when-selected@%s", template));
            if (event.size() == 0)
                event = paramsForProperty("analytics-event-when-selected");
        }
        return event;
    }

    /**
     * Same flow as performActionWhenSelectedForCell with the long-press lookups.
     */
    protected void performActionWhenLongPressedForCell(ShowcaseViewCell cell) {
        String action = getActionWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (action.length() > 0) {
            HashMap<String, Object> backupParams = getParamsWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
            HashMap<String, Object> dataDict = getDataDictForActionParams(backupParams, cell.getDisplayUnit());
            PapyrusActionParams params = new PapyrusDataActionParams(dataDict);
            params.setDisplayUnit(cell.getDisplayUnit());
            if (isOwnerTargetedForParams(params)) {
                performActionForCell(action, cell, params);
            } else {
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(action, params);
            }
            performPostActionForCell(cell, params);
            performPostScriptForCell(cell, params);
        }
    }

    /**
     * Unlike selection, the unit has no plain action fallback here.
     */
    protected  String getActionWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action-when-long-pressed", "");
        if (action.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0)
                action = valueForProperty(String.format("action-when-long-pressed@%s", template));
            if (action.length() == 0)
                action = valueForProperty("action-when-long-pressed");
        }
        return action;
    }

    /**
     * Unit value first, then the template and plain properties.
     */
    protected HashMap<String, Object> getParamsWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params-when-long-pressed");
        if (params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0)
                params = paramsForProperty(String.format("params-when-long-pressed@%s", template));
            if (params.size() == 0)
                params = paramsForProperty("params-when-long-pressed");
        }
        return params;
    }

    protected void performScriptWhenLongPressedForCell(ShowcaseViewCell cell) {
        String script = getScriptWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (script.length() > 0) {
            String form = getFormWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
            if (form.length() > 0) {
                if (! validateFormDataForIdentifier(form))
                    return;
            }
            HashMap<String, Object> formData = getFormDataForIdentifier(form);
            performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
        }
    }

    protected String getScriptWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script-when-long-pressed", "");
        if (script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0)
                script = valueForProperty(String.format("script-when-long-pressed@%s", template));
            if (script.length() == 0)
                script = valueForProperty("script-when-long-pressed");
        }
        return script;
    }

    protected String getFormWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String form = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form-when-long-pressed", "");
        if (form.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0)
                form = valueForProperty(String.format("form-when-long-pressed@%s", template));
            if (form.length() == 0)
                form = valueForProperty("form-when-long-pressed");
        }
        return form;
    }

    protected void sendAnalyticsEventWhenLongPressedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> event = getAnalyticsEventWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (event != null && event.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    NSDictionary.getStringForKey(event, "category"),
                    NSDictionary.getStringForKey(event, "action"),
                    NSDictionary.getStringForKey(event, "label"),
                    NSDictionary.getNumberForKey(event, "value")
            );
        }
    }

    protected HashMap<String, Object> getAnalyticsEventWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> event = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-long-pressed");
        if (event.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0)
                event = paramsForProperty(String.format("analytics-event-when-long-pressed@%s", template));
            if (event.size() == 0)
                event = paramsForProperty("analytics-event-when-long-pressed");
        }
        return event;
    }

    /**
     * page is one-based: current page 0 sends 1.
     */
    public void performActionWhenReloading() {
        String action = valueForProperty("action-when-reloading", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-reloading");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            actionParams.setValueForProperty("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }



    /**
     * With a form the script gets the form identifier and no page; without one it gets the
     * one-based page.
     */
    public void performScriptWhenReloading() {
        String script = this.valueForProperty("script-when-reloading", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-reloading", null);
            if (form != null) {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
                }});
            }
        }
    }

    /**
     * user-action is yes for paging started by the user and no for moves made by this view.
     */
    public void performActionWhenPagingStartedWithUserAction(final boolean userAction) {
        final String action = this.valueForProperty("action-when-paging-started", null);
        if (action != null) {
            final HashMap<String, Object> paramsMap = this.paramsForProperty("params-when-paging-started");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            params.setValueForProperty("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
            params.setValueForProperty("user-action", userAction ? "yes" : "no");
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performScriptWhenPagingStartedWithUserAction(final boolean userAction) {
        final String script = this.valueForProperty("script-when-paging-started", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-paging-started", null);
            if (form != null) {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
                    put("user-action", userAction ? "yes" : "no");
                }});
            }
        }
    }

    /**
     * Same as the paging-started hooks, fired when paging ends.
     */
    public void performActionWhenPagingDoneWithUserAction(final boolean userAction) {
        final String action = this.valueForProperty("action-when-paging-done", null);
        if (action != null) {
            final HashMap<String, Object> paramsMap = this.paramsForProperty("params-when-paging-done");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            params.setValueForProperty("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
            params.setValueForProperty("user-action", userAction ? "yes" : "no");
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performScriptWhenPagingDoneWithUserAction(final boolean userAction) {
        final String script = this.valueForProperty("script-when-paging-done", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-paging-done", null);
            if (form != null) {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
                    put("user-action", userAction ? "yes" : "no");
                }});
            }
        }
    }

    /**
     * Later puts win: base keys first, then the unit's data, then the extra params, so a unit
     * field named catalog replaces the catalog id. subcatalog is sent only together with a
     * category.
     */
    protected HashMap<String, Object> getDataDictForActionParams(HashMap<String, Object> extraData, DisplayUnit displayUnit) {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("display-unit", displayUnit.getIdentifier());
        dict.put("catalog", mCatalog.getIdentifier());
        if (mCategory != null) {
            if (mSubcatalog != null) {
                dict.put("subcatalog", mSubcatalog);
            }
            dict.put("category", mCategory.getIdentifier());
        }
        if (mAlternateName != null) {
            dict.put("alternate-name", mAlternateName);
        }
        dict.putAll(displayUnit.getDataDict());
        if (extraData != null) {
            dict.putAll(extraData);
        }
        return dict;
    }

    /**
     * Inverse of sortOrderForValue; NOORDER and unknown text map to noorder and back.
     */
    protected String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        }
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        }
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        }
        return "noorder";
    }

    protected StoreCatalog.ShowcaseSortOrder sortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return StoreCatalog.ShowcaseSortOrder.ASCENDING;
        }
        if (value.equals("descending")) {
            return StoreCatalog.ShowcaseSortOrder.DESCENDING;
        }
        if (value.equals("random")) {
            return StoreCatalog.ShowcaseSortOrder.RANDOM;
        }
        return StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    /**
     * An item still in the download queue cancels the current download first; each item is then
     * dequeued, discarded and removed from recent books. Queue and recent list are saved once at
     * the end, and one item gets the singular message.
     */
    protected void discardBookForItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem it : items) {
            if (mBooksStorage.containsItemInDownloadQueue(it)) {
                mBooksStorage.cancelDownloading();
            }
            mBooksStorage.removeItemInDownloadQueue(it);
            it.discardBook();
            it.synchronize();
            mRecentBooks.removeItem(it);
        }
        mBooksStorage.saveDownloadQueue();
        mRecentBooks.synchronize();
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다."), items.size());
        this.showMessage(items.size() == 1 ? BKResources.getLocalizedString(R.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.") : message);
    }

    /**
     * Adds only items not yet queued, then saves the queue once.
     */
    protected void downloadItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem it : items) {
            if (!mBooksStorage.containsItemInDownloadQueue(it)) {
                mBooksStorage.addItemToDownloadQueue(it);
            }
        }
        mBooksStorage.saveDownloadQueue();
        this.showMessage(BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다."));
    }

    protected MyBooksItemList getCurrentBookcase() {
        return mBookcaseStorage.getDefaultBookcase();
    }

    /**
     * Creates and registers a bookcase when none exists for the identifier.
     */
    protected MyBooksItemList getBookcaseForIdentifier(String identifier) {
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase == null) {
            bookcase = new MyBooksItemList(identifier, mBooksStorage);
            mBookcaseStorage.addBookcase(bookcase);
        }
        return bookcase;
    }

    /**
     * Returns a new group when the bookcase has none for the identifier; the new group is not
     * added to the bookcase.
     */
    protected MyBooksGroup getSeriesForIdentifierInBookcase(String identifier, MyBooksItemList bookcase) {
        MyBooksItem it = bookcase.getItemForIdentifier(identifier);
        return it instanceof MyBooksGroup ? (MyBooksGroup)it : new MyBooksGroup(identifier,  mMainStore);
    }

    /**
     * Falls back to the book storage when the bookcase lacks the item.
     */
    protected MyBooksItem getItemForIdentifierInBookcase(String identifier, MyBooksItemList bookcase) {
        MyBooksItem it = bookcase.getItemForIdentifier(identifier);
        if (it == null) {
            it = mBooksStorage.getItemForIdentifier(identifier);
        }
        return it;
    }

    /**
     * item takes precedence over series; without either the result is null.
     */
    protected MyBooksItem getItemForDisplayUnitAtIndex(int cellIndex) {
        DisplayUnit displayUnit = this.getDisplayUnitAtIndexForCell(cellIndex);
        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (identifier.length() == 0) {
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        }
        if (identifier.length() > 0) {
            return this.getItemForIdentifierInBookcase(identifier, this.getCurrentBookcase());
        }
        return null;
    }

    protected MyBooksItem getItemForDisplayUnit(DisplayUnit displayUnit) {
        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (identifier.length() == 0) {
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        }
        if (identifier.length() > 0) {
            return this.getItemForIdentifierInBookcase(identifier, this.getCurrentBookcase());
        }
        return null;
    }

    /**
     * An unknown display-unit gives an empty set rather than falling back to the selection.
     */
    protected IndexSet getIndexesForActionWithParams(PapyrusActionParams params) {
        String displayUnitIdentifier = params.valueForProperty("display-unit");
        if (displayUnitIdentifier != null) {
            int cellIndex = this.getIndexOfCellForIdentifier(displayUnitIdentifier);
            if (cellIndex != BaseKit.NotFound) {
                return IndexSet.getIndexSetWithIndex(cellIndex);
            }
            return new IndexSet();
        }
        return this.getIndexesForSelectedCells();
    }

    /**
     * Cell indexes of selected entries, in order.
     */
    protected IndexSet getIndexesForSelectedCells() {
        IndexSet indexes = new IndexSet();
        for (int i = 0; i < mSelectedArray.size() - mFirstCell; i++) {
            if (mSelectedArray.get(mFirstCell + i) != null) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /**
     * Series expand into their items; cells without an item are skipped.
     */
    protected ArrayList<MyBooksItem> getItemsInBookcaseAtIndexes(IndexSet indexes) {
        final ArrayList<MyBooksItem> items = new ArrayList<MyBooksItem>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int cellIndex, BooleanPtr stop) {
                MyBooksItem item = getItemForDisplayUnitAtIndex(cellIndex);
                if (item instanceof MyBooksGroup) {
                    MyBooksGroup series = (MyBooksGroup)item;
                    items.addAll(series.getItems());
                }
                else if (item != null) {
                    items.add(item);
                }
            }
        });
        return items;
    }

    /**
     * One cell names the book's title, several give the count. The answer arrives in
     * didClickButtonAtIndex under tag 1001, where button 1 confirms.
     */
    protected void promptToDiscardBooksAtIndexes(IndexSet indexes) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_010, "%1$d권의 도서 데이터를 제거하시겠습니까?"), indexes.size());
        if (indexes.size() == 1) {
            MyBooksItem it = this.getItemForDisplayUnitAtIndex(indexes.get(0));
            message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_009, "「%s」의 도서 데이터를 제거하시겠습니까?"), it.getTitle());
        }
        promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_discard_book, "도서 데이터 제거 확인"), message, BKResources.getLocalizedString(R.string.label_no, "아니오"), BKResources.getLocalizedString(R.string.label_yes, "예"), null);
        mIndexesToPrompt = indexes;
    }

    /**
     * selected-cells lists the data of selected entries in cell order, leaving out those whose
     * unit cannot be found.
     */
    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object data) {
        if (key.equals("category")) {
            return mCategory != null ? mCategory.getDataDict() : null;
        }
        if (key.equals("keyword")) {
            return mKeywordToSearch != null ? mKeywordToSearch : null;
        }
        if (key.equals("focused-cell")) {
            DisplayUnit displayUnit = this.getDisplayUnitForFocusedCell();
            return displayUnit != null ? displayUnit.getDataDict() : null;
        }
        if (key.equals("selected-cells")) {
            ArrayList<Object> dataChunk = new ArrayList<Object>();
            for (int i = 0; i < mSelectedArray.size() - mFirstCell; i++) {
                DisplayUnit displayUnit = mSelectedArray.get(mFirstCell + i) != null ? this.getDisplayUnitAtIndexForCell(i) : null;
                if (displayUnit != null) {
                    dataChunk.add(displayUnit.getDataDict());
                }
            }
            return dataChunk;
        }
        return super.scriptDataForKey(context, key, data);
    }

    /**
     * A cell is found only among loaded entries, and not while it still shows the placeholder.
     */
    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String identifier) {
        if (key.equals("header")) {
            return mImpl.getHeaderView() instanceof ShowcaseHeaderView ? new StoreBaseView.Bridge(context, (ShowcaseHeaderView)mImpl.getHeaderView()) : null;
        }
        if (key.equals("footer")) {
            return mImpl.getFooterView() instanceof ShowcaseFooterView ? new StoreBaseView.Bridge(context, (ShowcaseFooterView)mImpl.getFooterView()) : null;
        }
        if (key.equals("toolbar")) {
            return mToolbarView != null ? new StoreBaseView.Bridge(context, mToolbarView) : null;
        }
        if (key.equals("empty")) {
            return mEmptyView != null ? new StoreBaseView.Bridge(context, mEmptyView) : null;
        }
        if (key.equals("search-intro")) {
            return mSearchIntroView != null ? new StoreBaseView.Bridge(context, mSearchIntroView) : null;
        }
        if (key.equals("cell")) {
            ShowcaseViewCell cell = this.getCellForIdentifier(identifier);
            return cell != null && (cell.getDisplayUnit() != DisplayUnit.getTransient()) ? new StoreBaseView.Bridge(context, cell) : null;
        }
        return super.scriptViewForKey(context, key, identifier);
    }

    /* BKTileView.DataSource */

    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        // Cell count is entries minus mFirstCell, capped by mMaxCellCount, plus padding: 25
        // entries, mFirstCell 2 and max 20 give 20 real cells and, with 3 columns, 1 padding cell.
        // The real count is stored in mActualNumberOfCells, which other methods read.
        int numberOfCells = this.getNumberOfDisplayUnitsForImpl();
        if (mFirstCell > 0) {
            numberOfCells -= Math.min(mFirstCell, numberOfCells);
        }
        if (mMaxCellCount > 0) {
            numberOfCells = Math.min(mMaxCellCount, numberOfCells);
        }
        mActualNumberOfCells = numberOfCells;
        return numberOfCells + this.getNumberOfEmptyCellsForActualCount(numberOfCells);
    }

    @Override
    public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int cellIndex) {
        // Real tiles start with the placeholder and get data now only when loading immediately and
        // not scrolling fast; transient mode and extends-data keep the placeholder. Padding tiles
        // get a null unit. A kept placeholder cell is reused when available.
        boolean scrollingFast = mTransientMode || mExtendsData;
        scrollingFast = scrollingFast || mImpl.getScrollVelocity().isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
        DisplayUnit displayUnit = null;
        if (cellIndex < mActualNumberOfCells) {
            displayUnit = DisplayUnit.getTransient();
        }
        if (mLoadsImmediately && !scrollingFast && cellIndex < mActualNumberOfCells) {
            displayUnit = this.getDisplayUnitAtIndexForImpl(mFirstCell + cellIndex);
        }
        if (displayUnit == DisplayUnit.getTransient() && mTransientCells.size() > 0) {
            ShowcaseViewCell cell = (ShowcaseViewCell)NSArray.getLastObject(mTransientCells);
            NSArray.removeLastObject(mTransientCells);
            return cell;
        }
        return this.getCellForDisplayUnitAtIndex(displayUnit, cellIndex);
    }

    @Override
    public UIView getViewForHeaderInTileView(BKTileView tileView) {
        return mHasHeader ? this.getHeaderViewForDisplayUnit(this.getHeaderDisplayUnit()) : null;
    }

    @Override
    public UIView getViewForFooterInTileView(BKTileView tileView) {
        // Load-more replaces the configured footer.
        return mLoadsMore ? mLoadMoreView : (mHasFooter ? this.getFooterViewForDisplayUnit(this.getFooterDisplayUnit()) : null);
    }

    @Override
    public UIView getHiddenViewForHeaderInTileView(BKTileView tileView) {
        // Downloadable data uses a fresh reload view as the hidden header, replacing mReloadView;
        // otherwise getHiddenHeaderView decides.
        return mDataDownloadable ? (mReloadView = this.getReloadView()) : this.getHiddenHeaderView();
    }

    @Override
    public UIView getHiddenViewForFooterInTileView(BKTileView tileView) {
        return this.getHiddenFooterView();
    }

    /* BKTileView.Delegate */

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // The tile's index path becomes a flat cell index.
        this.didSelectCellAtIndex(tileView.getIndexForTileAtIndexPath(indexPath));
    }

    /**
     * What the showcase needs from its scrolling implementation; indexes here are cell indexes,
     * without mFirstCell.
     */
    public interface ShowcaseObjectViewImpl extends UIViewBase {

        public int getCurrentPage();
        public int getNumberOfPages();

        public void moveToPageAtIndex(int index, boolean animated);

        public boolean isHorizontalDirection();
        public boolean isVerticalDirection();

        public boolean scrollsToTop();
        public void setScrollsToTop(boolean scrollsToTop);

        public boolean isScrollEnabled();
        public void setScrollEnabled(boolean scrollEnabled);

        public boolean isScrollable();
        public boolean isScrolling();

        public void scrollToTop();
        public boolean reachesToTop();

        public void scrollToBottom();

        public boolean isPagingEnabled();
        public void setPagingEnabled(boolean pagingEnabled);

        public void setHeaderFloating(boolean floating);
        public boolean isHeaderFloating();

        public void setFooterFloating(boolean floating);
        public boolean isFooterFloating();

        public boolean bounces();
        public void setBounces(boolean bounces);

        public void reloadHeaderView();
        public void reloadFooterView();

        public void reloadData();
        public void reloadCellAtIndex(int targetIndex);

        public void setHeaderView(UIView headerView);
        public void setFooterView(UIView footerView);
        public void updateHeaderView(UIView headerView);
        public void updateFooterView(UIView footerView);

        public void updateLayout();

        public boolean isRefreshing();
        public void finishRefreshing();

        public void replaceViewForCellAtIndex(ShowcaseViewCell newView, int targetIndex);

        public int getDefaultMoreCount();

        public boolean isEagerLoading();
        public void setEagerLoading(boolean eagerLoading);

        public BKScrollVelocity getScrollVelocity();
        public void unloadOffscreenCells();

        public boolean isViewForCellVisible(ShowcaseViewCell view, boolean completely);
        public void unloadViewForCellAtIndex(int index);

        public Size getCellSize();
        public Size getSizeForCellAtIndex(int targetIndex);

        public UIView getHeaderView();
        public UIView getFooterView();

        public void insertCellAtIndex(int targetIndex, boolean animated);
        public void insertCellsAtIndexes(IndexSet indexes, boolean animated);

        public void deleteCellAtIndex(int targetIndex, boolean animated);
        public void deleteCellsAtIndexes(IndexSet indexes, boolean animated);

        public UIView getContentView();

        public int getIndexOfCell(ShowcaseViewCell cell);
        public int getNumberOfCells();

        public void scrollCellAtIndexToTop(int cellIndex, boolean animated);
        public void scrollCellAtIndexToBottom(int cellIndex, boolean animated);
        public void scrollCellAtIndexToVisible(int cellIndex, boolean animated);
        public void scrollCellAtIndexToCenter(int cellIndex, boolean animated);

        public ArrayList<UIView> getVisibleCells();

        public ShowcaseViewCell getViewForCellAtIndex(int targetIndex);
        public void release();

    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // Long presses take the same index conversion as taps.
        int targetIndex = tileView.getIndexForTileAtIndexPath(indexPath);
        didLongPressCellAtIndex(targetIndex);
    }

    /**
     * A cell with data only gets an appear hook after extending, for lazy extends-data showcases.
     * A placeholder starts a background lookup; on the main thread, if still current, the unit is
     * cached and the cell replaced when visible, or unloaded when it scrolled away.
     */
    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

        final ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);
        final int index = tileView.getIndexForTileAtIndexPath(indexPath);

        if (cell.getDisplayUnit() != DisplayUnit.getTransient()) {
            if (!mLoadsImmediately && mExtendsData)
                cell.schedulePostExtendHandler(new RunBlock() {
                    @Override
                    public void run(Object notUsed) {
                        cell.didAppear();
                    }
                });
            return;
        }

        final int lastSignature = mLoadSignature;

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {

                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                if (displayUnit != null) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!destroyed() && lastSignature == mLoadSignature) {
                                mCachedDisplayUnits.set(index + mFirstCell, displayUnit);
                                if (mImpl.isViewForCellVisible(cell, false))
                                    updateDisplayUnitForCellAtIndex(displayUnit, index);
                                else
                                    mImpl.unloadViewForCellAtIndex(index);
                            }
                        }

                    });
                }
            }
        });
    }

    /**
     * Cells display only outside transient mode and below the speed threshold, converted from dp
     * to pixels.
     */
    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        return !mTransientMode && !mImpl.getScrollVelocity().isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
    }

    /**
     * Lazy showcases skip this; cells without a catalog do not appear.
     */
    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        if (!mLoadsImmediately)
            return;

        ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);
        if (cell == null || cell.getCatalog() == null)
            return;

        cell.didAppear();
    }

    /**
     * Placeholder cells are kept for reuse instead of disappearing.
     */
    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);

        if (cell != null) {
            if (cell.getDisplayUnit() == DisplayUnit.getTransient())
                mTransientCells.add(cell);
            else
                cell.didDisappear();
        }
    }

    /**
     * Reloading hooks fire before the reload starts; the reloading sound follows.
     */
    @Override
    public void tileViewDidRequestToRefresh(BKTileView tileView) {
        performActionWhenReloading();
        performScriptWhenReloading();
        reloadCells();
        playSoundForType("reloading");
    }

    /**
     * Same count as the tile view without padding and without updating mActualNumberOfCells; with
     * fewer entries than mFirstCell the full count is used.
     */
    @Override
    public int getNumberOfBoxesInGridView(BKGridView gridView) {
        int numberOfCells = getNumberOfDisplayUnitsForImpl();
        int numberOfDisplayedCells;

        if (mFirstCell > 0 && numberOfCells >= mFirstCell)
            numberOfDisplayedCells = numberOfCells - mFirstCell;
        else
            numberOfDisplayedCells = numberOfCells;

        if (mMaxCellCount > 0)
            return Math.min(mMaxCellCount, numberOfDisplayedCells);
        else
            return numberOfDisplayedCells;
    }

    @Override
    public void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {

    }

    /**
     * Box index plus mFirstCell gives the data index; the unit may be the placeholder when
     * background loading applies.
     */
    @Override
    public View gridViewGetCellForBoxAtIndex(BKGridView gridView, int targetIndex) {

        DisplayUnit displayUnit = getDisplayUnitAtIndexForImpl(mFirstCell + targetIndex);
        View view = getCellForDisplayUnitAtIndex(displayUnit, targetIndex);

        return view;
    }

    @Override
    public View getViewForHeaderInGridView(BKGridView gridView) {
        View view = null;

        if (mHasHeader) {
            DisplayUnit headerUnit = getHeaderDisplayUnit();
            view = getHeaderViewForDisplayUnit(headerUnit);
        }

        return view;
    }

    @Override
    public View getViewForFooterInGridView(BKGridView gridView) {
        View view = null;

        if (mHasFooter) {
            DisplayUnit footerUnit = getFooterDisplayUnit();
            view = getFooterViewForDisplayUnit(footerUnit);
        }

        return view;
    }

    @Override
    public View getHiddenViewForHeaderInGridView(BKGridView gridView) {

        if (mDataDownloadable) {
            mReloadView = getReloadView();
            return mReloadView;
        }

        return null;
    }

    @Override
    public View getHiddenViewForFooterInGridView(BKGridView gridView) {
        return null;
    }

    /**
     * Only the owner delegate is told; the selection actions of didSelectCellAtIndex do not run
     * for grid boxes.
     */
    @Override
    public void gridViewDidSelectCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
        int targetIndex = gridView.getIndexForBoxAtIndexPath(indexPath);

        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate)getOwner();
            delegate.showcaseViewDidSelectCellAtIndex(this, targetIndex);
        }
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {

    }

    /**
     * Auto-hide counts only moves of more than 10 dp between the top and the bottom limit; a
     * downward move hides a visible toolbar after an upward one, an upward move shows a hidden
     * one. Then the next page is requested near the bottom, paging adjusted, followers moved and
     * the owner told.
     */
    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

        if (mAutoHidesToolbar) {
            float offsetY = scrollView.getScrollY();
            // Offset 100 to 130 is a 30 px move; on a display where 10 dp is 20 px it counts, as
            // downward.
            float diff = Math.abs(mLastScrollOffsetY - offsetY);
            float maxOffsetY = scrollView.getContentSize().height - scrollView.getBounds().height;

            if (diff > DisplayUtils.DP2PX(10.0F) && offsetY > 0 && offsetY < maxOffsetY) {
                StoreObjectView toolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;

                if (mLastScrollOffsetY < offsetY) {
                    if (mScrollsToForward && toolbarOwner.isToolbarVisible())
                        toolbarOwner.hideToolbarAnimated(true);
                    mScrollsToForward = false;

                } else if (mLastScrollOffsetY > offsetY) {
                    if (!mScrollsToForward && !toolbarOwner.isToolbarVisible())
                        toolbarOwner.showToolbarAnimated(true);
                    mScrollsToForward = true;
                }

                mLastScrollOffsetY = offsetY;
            }
        }

        // Load-more requests only when none is outstanding and more data may exist.
        if (mLoadsMore && !mLoadingCells && !mNoMoreCell) {
            if (scrollView.reachesToBottom())
                requestMoreCells();
        }

        // Paging is enabled again whenever neither the bottom nor a visible footer has been
        // reached.
        if (mPagingEnabled) {
            boolean reachesToBottom = scrollView.reachesToBottom();

            // if footer view is visible, stop paging
            if (mImpl.getFooterView() != null && UIView.isVisible(mImpl.getFooterView()))
                reachesToBottom = true;

            mImpl.setPagingEnabled(!reachesToBottom);
        }

        // Followers get the scroll offset on each scroll event.
        if (mScrollFollowers.size() > 0) {
            Point scrollOffset = ((UIScrollView)scrollView).getScrollOffset();

            for (PapyrusObjectView followerView : mScrollFollowers)
                followerView.followScrollOffset(scrollOffset);
        }

        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate)getOwner();
            delegate.scrollViewDidScroll(scrollView);
        }
    }

    /**
     * The paging-started hooks report a user action.
     */
    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        if (mPagingEnabled) {
            performActionWhenPagingStartedWithUserAction(true);
            performScriptWhenPagingStartedWithUserAction(true);
        }
    }

    /**
     * A pull beyond the reload view's height, an offset below minus that height, switches it to
     * loading and defers the reload until deceleration ends.
     */
    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {

        if (mLoadsMore && !mReloadingData && mReloadView != null) {
            Point contentOffset = scrollView.getContentOffset();

            if (contentOffset.y < -UIView.getBounds(mReloadView).height) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    public void run() {
                    }
                });

                loadReloadViewForType("loading");
                mNeedsReloading = true;
            }
        }
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    /**
     * The page control and paging-done hooks follow user scrolling; a pending pull reload starts
     * now and the flag is cleared.
     */
    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mImpl.getCurrentPage());

            performActionWhenPagingDoneWithUserAction(true);
            performScriptWhenPagingDoneWithUserAction(true);
        }

        if (mNeedsReloading)
            reloadCells();

        mNeedsReloading = false;
    }

    /**
     * A programmatic scroll end updates the same state but reports no user action.
     */
    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mImpl.getCurrentPage());

            performActionWhenPagingDoneWithUserAction(false);
            performScriptWhenPagingDoneWithUserAction(false);
        }
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    /**
     * Tag 1001 answers the discard prompt: button 1 discards the prompted cells' books and runs
     * the done hooks scheduled by the action; any other button cancels them. The prompted indexes
     * are cleared either way.
     */
    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int alertTag) {

        switch (alertTag) {

            // prompt for discarding books
            case 1001:
                if (buttonIndex == 1) {
                    discardBookForItemsInBookcase(getItemsInBookcaseAtIndexes(mIndexesToPrompt));
                    updateCatalogView();
                    performActionWhenDoneWithResult(null);
                    performScriptWhenDoneWithResult(null);
                } else {
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                }
                mIndexesToPrompt = null;
                break;
        }
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction, Rect fromRect) {
        return super.handleDirection(direction, fromRect);
    }

    /**
     * The first part that handles the key wins: header, footer, toolbar, empty view, intro,
     * visible cells, then the base class.
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView && ((ShowcaseHeaderView)mImpl.getHeaderView()).handleKeyDown(keyCode, event))
            return true;

        if (mImpl.getFooterView() instanceof ShowcaseFooterView && ((ShowcaseFooterView)mImpl.getFooterView()).handleKeyDown(keyCode, event))
            return true;

        if (mToolbarView != null && mToolbarView.handleKeyDown(keyCode, event))
            return true;

        if (mEmptyView != null && mEmptyView.handleKeyDown(keyCode, event))
            return true;

        if (mSearchIntroView != null && mSearchIntroView.handleKeyDown(keyCode, event))
            return true;

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            if (cell.handleKeyDown(keyCode, event))
                return true;
        }

        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView && ((ShowcaseHeaderView)mImpl.getHeaderView()).handleKeyUp(keyCode, event))
            return true;

        if (mImpl.getFooterView() instanceof ShowcaseFooterView && ((ShowcaseFooterView)mImpl.getFooterView()).handleKeyUp(keyCode, event))
            return true;

        if (mToolbarView != null && mToolbarView.handleKeyUp(keyCode, event))
            return true;

        if (mEmptyView != null && mEmptyView.handleKeyUp(keyCode, event))
            return true;

        if (mSearchIntroView != null && mSearchIntroView.handleKeyUp(keyCode, event))
            return true;

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            if (cell.handleKeyUp(keyCode, event))
                return true;
        }

        return super.handleKeyUp(keyCode, event);
    }

    /**
     * Same order as the key handlers.
     */
    @Override
    public boolean handleBackPressed(boolean animated) {

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView && ((ShowcaseHeaderView)mImpl.getHeaderView()).handleBackPressed(animated))
            return true;

        if (mImpl.getFooterView() instanceof ShowcaseFooterView && ((ShowcaseFooterView)mImpl.getFooterView()).handleBackPressed(animated))
            return true;

        if (mToolbarView != null && mToolbarView.handleBackPressed(animated))
            return true;

        if (mEmptyView != null && mEmptyView.handleBackPressed(animated))
            return true;

        if (mSearchIntroView != null && mSearchIntroView.handleBackPressed(animated))
            return true;

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            if (cell.handleBackPressed(animated))
                return true;
        }

        // When no part handles it and scrolls-top-when-back is set, a list away from the top
        // scrolls there and consumes the press.
        if (mScrollsTopWhenBack && !mImpl.reachesToTop()) {
            mImpl.scrollToTop();
            return true;
        }

        return super.handleBackPressed(animated);
    }

    /**
     * Called by the removal methods with the removed cell's unit, which may be null or the
     * placeholder; does nothing in this class.
     */
    protected void removeDisplayUnit(DisplayUnit displayUnit) {

    }

    /**
     * Releases the impl and toolbar after the base class, and balances the divider image retained
     * in setObject.
     */
    @Override
    public void release() {

        super.release();
        mImpl.release();

        if (mToolbarView != null)
            mToolbarView.release();

        releaseImage(mDividerImage);
        mDividerImage = null;
    }

    protected void loadGridViewWithHelper(PapyrusObjectHelper helper) {
    }

    /**
     * No hidden header or footer by default; the tile view asks for the hidden header only when
     * the data is not downloadable.
     */
    protected UIView getHiddenHeaderView() {
        return null;
    }

    protected UIView getHiddenFooterView() {
        return null;
    }

}
