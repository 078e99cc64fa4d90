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

/**
 * Showcase view for store display units. It acts as data source and delegate for both BKTileView
 * and BKGridView, and hands layout work to mImpl, which loadImplForObject prepares in setObject.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate,
                                                                   BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Supplies the cell and the header, footer, toolbar, empty and search-intro views for each
     * display unit. getDataSource casts the owner to StoreBaseView, so the owner is where these
     * come from.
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

    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    //------------------------------
    // Properties
    //------------------------------

    private boolean mAutofocus;
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;
    private boolean mAnimatesToolbar;
    private boolean mClipsCellBounds;
    private boolean mBackgroundLoading;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    private DisplayUnit mCategory;
    private String mName;
    private String mAlternateName;
    private String mMembership;
    private String mFilename;
    private boolean mHasHeader;
    private boolean mHasFooter;
    private boolean mHasToolbar;
    protected boolean mHasPageControl;
    private boolean mSortable;
    private String mSortKey;
    private StoreCatalog.ShowcaseSortOrder mSortOrder;
    private CatalogSortRule mSortRule;
    private boolean mSelectable;
    private int mSelectedColor;
    private boolean mSearchMode;
    private boolean mTransientMode;
    private float mHeaderWidth;
    private float mHeaderHeight;
    private float mFooterWidth;
    private float mFooterHeight;
    private float mToolbarHeight;
    private boolean mPagingEnabled;
    private boolean mLoadsImmediately;
    private boolean mEagerLoading;
    private boolean mExtendsData;
    private boolean mDataDownloadable;
    private boolean mClearWhenSearch;
    private boolean mDecodesHtml;
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;
    private String mDataScript;
    private boolean mLoadsMore;
    private int mMoreCount;
    private int mMaxCellCount;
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
    private int mLoadSignature;
    private int mSearchSignature;

    //------------------------------
    // Attributes
    //------------------------------

    protected ShowcaseObjectViewImpl mImpl;
    protected ArrayList<Boolean> mSelectedArray;
    protected ArrayList<Integer> mSortedArray;
    protected IndexSet mIndexesToPrompt;
    protected boolean mNeedsReloading;
    protected boolean mReloadingData;
    protected boolean mLoadingCells;
    protected boolean mUsesCollection;
    protected boolean mNeedsSearching;
    protected boolean mSearchingKeyword;
    protected boolean mControlsConfigured;
    protected boolean mKeepsState;
    protected boolean mNoMoreCell;
    protected boolean mLockBackgroundLoading;
    protected int mActualNumberOfCells;
    protected HashMap<String, DisplayUnit> mDisplayUnitCache;
    protected ArrayList<DisplayUnit> mDisplayUnits;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected DisplayUnit mDisplayUnitForSlaveCell;
    protected DisplayUnit mDisplayUnitForSubviews;
    protected ArrayList<PapyrusObject> mObjectCache;
    protected ArrayList<PapyrusObjectView> mEditViews;
    private boolean mEditing;
    protected StoreObjectView mAlternateToolbarOwner;
    protected ArrayList<PapyrusLabel> mPriceLabels;
    protected ArrayList<PapyrusButton> mPurchaseButtons;
    protected ArrayList<PapyrusLabel> mSelectedCountLabels;
    protected int mSelectedCount;
    protected ShowcasePurchasesHelper mPurchasesHelper;
    protected ArrayList<PapyrusObjectView> mScrollFollowers;
    protected ArrayList<CellObjectView> mSlaveCellViews;
    protected ArrayList<ShowcaseViewCell> mTransientCells;
    protected float mTransientScrollThreshold;
    protected float mLastScrollOffsetY;
    protected boolean mScrollsToForward;
    protected int mFocusedIndex;
    protected boolean mFocusingInitially;
    protected BKPageControl mPageControl;
    protected boolean mInnerPageControl;
    protected float mPageControlHeight;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected Side mPageControlMargin;
    protected Size mPageDotSize;
    protected float mPageDotSpacing;
    protected long mToolbarAnimateDuration;
    protected BKGeometry.BKGravity mToolbarPosition;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected UIView mReloadView;
    protected UIView mLoadMoreView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    protected RunBlock mLoadingHandler;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected MainStore mMainStore;
    protected MainAnalytics mMainAnalytics;

    public ShowcaseObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Collections are created empty here, so later code can add to them without null checks. The
     * selected colour starts transparent until "selected-color" is read for selectable showcases.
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
        mPurchasesHelper = new ShowcasePurchasesHelper(this);
        mSelectedColor = Color.TRANSPARENT;
        mPageControlMargin = new Side(0,0,0,0);
        mPageDotSize = new Size(0, 0);
        mLastScrollOffsetY = 0;
        mScrollsToForward = false;
        // Lets child views draw outside this view's bounds.
        this.setClipChildren(false);
    }

    //------------------------------
    // View Hierarchy
    //------------------------------

    @Override
    public void initSubviews() {
        super.initSubviews();
        mPageControl = new BKPageControl(getContext());
        // The page control does not resize with its container. layoutPageControl places it when
        // has-page-control is set.
        mPageControl.setAutoresizingMask(0);
        // The control stays hidden until setObject reads "has-page-control".
        mPageControl.setHidden(true);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // Without a page control, layoutPageControl is skipped entirely.
        if (mHasPageControl) {
            layoutPageControl();
        }
    }

    @Override
    protected void didMoveToSuperview() {
        super.didMoveToSuperview();
        // The page control is added to the superview, not to this view, each time the view moves
        // to a superview.
        UIView.addView(getParent(), mPageControl);
    }
    //------------------------------
    // View Lifecycle
    //------------------------------

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // configure properties
        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name",null);
        String catalogId = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String categoryId = valueForProperty("category", null);
        String membership = valueForProperty("membership", null);

        // A "@collection" suffix on an explicit name switches on collection use. For example,
        // "books@collection" gives the name "books" with mUsesCollection true. Names derived later
        // from data-url, filename or data-script skip this check.
        if (name.endsWith("@collection")) {
            name = name.replace("@collection","");
            mUsesCollection = true;
        }

        mName = name;
        mAlternateName = alternateName;
        // The default catalog is used unless "catalog" names another one.
        mCatalog = getDefaultCatalog();
        if (catalogId != null) {
            mCatalog = getCatalogForIdentifier(catalogId);
        }
        mSubcatalog = subcatalog;
        mCategory = null;
        if (categoryId != null) {
            // The category is looked up in the given subcatalog, which may be null when
            // "subcatalog" is absent.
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
        // The property is inverted. "lazy-loading" defaults to true, so mLoadsImmediately is false
        // unless the markup sets "lazy-loading: false".
        mLoadsImmediately = !this.boolValueForProperty("lazy-loading", true);
        mExtendsData = this.boolValueForProperty("extends-data", false);
        mDataDownloadable = this.boolValueForProperty("data-downloadable", false);
        // Defaults to true, unlike most flags here.
        mClearWhenSearch = this.boolValueForProperty("clear-when-search", true);
        mDecodesHtml = this.boolValueForProperty("decodes-html", false);
        mMaxCellCount = this.intValueForProperty("max-cell-count", 0);
        // The "first-cell" markup value is 1-based and is stored 0-based. The default 1 becomes 0,
        // and "first-cell: 3" becomes 2.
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
        // Expiry labels are hidden unless the markup sets this to false.
        mExpiryLabelsHidden = this.boolValueForProperty("expiry-labels-hidden", true);
        mScrollsTopWhenBack = this.boolValueForProperty("scrolls-top-when-back",false);



        // Header, footer and toolbar sizes are only resolved when the feature is on. Otherwise
        // they keep earlier values, which are 0 on a fresh view.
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
            // The property is given in seconds and stored in milliseconds: the default 0.3 becomes
            // 300. With animates-toolbar false, the duration keeps whatever value it had before.
            mToolbarAnimateDuration = (long)(this.floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000);
        }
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
        // This sits outside the has-page-control branch, so setting an object without a page
        // control hides a control left visible by an earlier object.
        mPageControl.setHidden(!mHasPageControl);
        // A sort rule is built only for sortable showcases. When sortable is off, mSortRule keeps
        // any earlier value.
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
            // The name falls back in this order: data URL, then filename, then data script. Each
            // step checks for "__DEFAULT__", so the first source present wins and later ones are
            // ignored.
            if (mDataURL != null && mName.equals("__DEFAULT__")) {
                mName = NSURL.getAbsoluteString(mDataURL);
            }
        }
        if (mSearchMode) {
            mKeywordToSearch = this.valueForProperty("keyword", null);
            mSearchKeys = this.valuesForProperty("search-keys");
            // Searching is only flagged for local data. With data-downloadable set, a keyword does
            // not set mNeedsSearching here, and the flag keeps its previous value.
            if (mKeywordToSearch != null && !mDataDownloadable) {
                mNeedsSearching = true;
            }
        }
        mFilename = this.valueForProperty("filename", null);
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
        // "focus-when-loading" overrides "autofocus" only when it is present. Otherwise the
        // autofocus value stays as it is.
        if (this.valueForProperty("focus-when-loading", null) != null) {
            mAutofocus = this.boolValueForProperty("focus-when-loading", mAutofocus);
        }
        if (mSeriesMode) {
            String seriesId = this.valueForProperty("series", null);
            if (seriesId != null) {
                // mReadingHistory is only set by setOwner with a non-null owner. The owner must
                // therefore be attached before setObject whenever series-mode is on with a series
                // id.
                mHistoryList = mReadingHistory.getSeriesHistoryForIdentifier(seriesId);
            }
        }
        if (mHistoryEnabled) {
            String historyId = this.valueForProperty("history", null);
            if (historyId != null) {
                // This runs after the series branch. When both series-mode and history-enabled
                // supply an id, the showcase history replaces the series history in mHistoryList.
                mHistoryList = mCatalog.getHistory().getShowcaseHistoryForIdentifier(historyId);
            }
        }

        // The old divider image is released before the new one is retained. This keeps retains
        // balanced when setObject runs more than once on the same view.
        releaseImage(mDividerImage);
        mDividerImage = retainImage(this.imageForProperty("divider-image", false));
        // The default threshold is 2000 when the property is absent.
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
        // Background and border colours are rebuilt on every setObject, so values from a previous
        // object do not carry over.
        mCellBorderWidth = helper.resolveLengthForProperty("cell-border-width");
        // load showcase
        if (mLoadsImmediately) {
            // The exact-class check leaves subclasses out. Their own setObject can finish setting
            // fields after this call returns without loading having started. A subclass that wants
            // immediate loading has to start it itself.
            if (getClass().equals(ShowcaseObjectView.class)) {
                this.loadDataInitially();
            }
        }
    }

    /**
     * Controls are reset after the base class replaces the object, so they pick up the new
     * object's state.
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
        super.setOwner(owner);
        // Services are only refreshed when an owner is attached. Detaching with a null owner keeps
        // the last references rather than clearing them.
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
        // The owner must be a StoreBaseView, or the cast throws ClassCastException. A null owner
        // returns null.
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

    public int getLoadSignature(){
        return  mLoadSignature;
    }

}
