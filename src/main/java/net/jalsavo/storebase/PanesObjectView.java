/*
 * Shows a set of swipeable panes, each bound to one DisplayUnit from a store catalog, with an
 * optional header, a navigation bar of tiles and a toolbar that follows the current pane.
 * setObject reads layout and data-source properties, and loads at once only when lazy loading is
 * off; otherwise didActivate calls reloadData. reloadData fills mDisplayUnits from the catalog and
 * hands it to the page scroll view and tile view through the data source callbacks in this class.
 * When a data URL, bundled file or script is configured, fresh data is fetched in the background,
 * written into the catalog, and the units are rebuilt on the main thread. A page change reaches
 * didMoveToPaneAtIndex, which moves the navibar selection, rebuilds the toolbar, records
 * mCurrentPane and fires paging actions and scripts. Most lifecycle, lookup and input methods pass
 * the call to each loaded pane view, then each loaded navibar cell, then the header and toolbar.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.JSFunction;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Serves as data source and delegate for both the inner page scroll view and the navibar tile
 * view. Both views take their counts from mDisplayUnits, so page index i and navibar tile i always
 * refer to the same unit.
 */
public class PanesObjectView extends StoreObjectView implements BKPageScrollView.DataSource, BKPageScrollView.Delegate, BKTileView.DataSource, BKTileView.Delegate {

    // Datasource
    public interface DataSource {
        /**
         * Implemented by the owner: getDataSource casts getOwner() to StoreBaseView, so that owner
         * supplies every pane, navibar cell, header and toolbar view. The pane and navibar calls
         * also pass the unit's position, and the header and toolbar calls receive only a unit,
         * which may be null.
         */
        public PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView panes, DisplayUnit disunit, int paneIndex);
        public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView panes, DisplayUnit disunit, int panePosition);
        public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView panes, DisplayUnit disunit);
        public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView panes, DisplayUnit disunit);
    }

    /**
     * Optional for the owner. Only when getOwner() implements it does it receive
     * panesViewDidAppearPaneAtIndex after each page move and the scrollViewDidScroll events this
     * view forwards.
     */
    public interface Delegate extends UIScrollView.Delegate {
        public void panesViewDidAppearPaneAtIndex(PanesObjectView panes, int position);
    }

    // marks that no pane is selected
    private static final int PANE_INDEX_NONE = 2147483646;

    /**
     * Refreshed in setOwner whenever a non-null owner is set. Used by updateDataOfNameWithHandler
     * when no URL, file or script supplies the data.
     */
    protected MainStore mMainStore;
    /**
     * Outer scroll view filling this view. It holds the pager, the navibar unless the navibar
     * lives in the toolbar, the toolbar, and the header unless scrolls-over-header places the
     * header behind it.
     */
    protected BKScrollView mScrollView;
    /**
     * Inner pager that shows one pane per page. Its frame and page size are set in layoutSubviews,
     * and its data source and delegate are this view until didDeactivate clears them.
     */
    private BKPageScrollView mPanesView;
    /**
     * Null unless has-navibar is set; created by loadNavibarViewWithHelper during setObject.
     */
    private BKTileView mNavibarView;
    protected PanesHeaderView mHeaderView;
    protected PanesToolbarView mToolbarView;

    private String mName;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    /**
     * Subcatalog searched for a category that the main catalog lacks. setStateParams and
     * setCategory overwrite it, including with null.
     */
    private String mSubcatalog;
    /**
     * Current category, or null for the uncategorised list. It selects which of the catalog's
     * per-category queries getNumberOfDisplayUnits and getDisplayUnitAtIndex use.
     */
    private DisplayUnit mCategory;
    private boolean mHasHeader;
    private boolean mHasNavibar;
    /**
     * True for a navibar at the left or right, derived from navibar-position. A vertical bar lays
     * out as one column and is indexed by row.
     */
    protected boolean mVerticalNavibar;
    /**
     * When true, the navibar takes no space in layoutSubviews and is positioned inside the toolbar
     * by loadToolbarView.
     */
    protected boolean mNavibarInToolbar;
    private boolean mHasToolbar;
    protected BKGeometry.BKGravity mNavibarPosition;
    protected boolean mNavibarCenterAlign;
    /**
     * When true, the pages keep their full size and the navibar overlaps them instead of pushing
     * them aside.
     */
    protected boolean mInnerNavibar;
    private Size mNavibarCellSize;
    private float mHeaderWidth;
    private float mHeaderHeight;
    private float mToolbarHeight;
    /**
     * Fixed pane count from number-of-panes. Zero means the count comes from the catalog; a
     * positive value overrides it in buildDisplayUnits and getIndexOfPaneForIdentifier.
     */
    private int mNumberOfPanes;
    /**
     * Single mode turns off page turning and neighbour caching in the pager.
     */
    private boolean mSingleMode;
    private boolean mWeekdayMode;
    protected int mWeekdayOffset;
    protected boolean mMondayIsFirst;
    /**
     * Inverse of lazy-loading, which defaults to true. When false, loading waits for didActivate.
     */
    private boolean mLoadsImmediately;
    private boolean mBackgroundLoading;
    private boolean mExtendsData;
    private boolean mDataDownloadable;
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;
    private String mFilename;
    private String mDataScript;
    private boolean mScrollsOverHeader;
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;
    /**
     * Last scroll offset that passed the 10 dp threshold in scrollViewDidScroll. It is reset to 0
     * on every page move.
     */
    protected float mLastScrollOffsetY;
    /**
     * Scroll direction last seen by the toolbar auto-hide logic: true for upward or no movement,
     * false after scrolling down.
     */
    protected boolean mScrollsToForward;
    /**
     * Index last handled by didMoveToPaneAtIndex, or PANE_INDEX_NONE before the first move. It can
     * lag behind mPanesView.getCurrentPage() while a move is being reported.
     */
    protected int mCurrentPane;
    /**
     * Pending pane index consumed once by reloadPanes, which then resets it to PANE_INDEX_NONE.
     * Set from focused-pane, saved state, or both.
     */
    protected int mPaneToFocus;
    protected BKGeometry.BKGravity mToolbarPosition;
    private boolean mAnimatesToolbar;
    protected long mToolbarAnimateDuration; // in milliseconds
    /**
     * Rebuilt by buildDisplayUnits. Its size is both the page count and the tile count, so it must
     * exist before either view reloads.
     */
    protected ArrayList<DisplayUnit> mDisplayUnits;
    /**
     * When true, setCurrentPane freezes the view with a loading message around the page switch.
     */
    private boolean mShowsThrobber;

    protected boolean mUsesCollection;

    public PanesObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Both indices start at the sentinel so that the first reported page always counts as a
        // change, and so that reloadPanes starts at page 0.
        mCurrentPane = PANE_INDEX_NONE;
        mPaneToFocus = PANE_INDEX_NONE;
        mLastScrollOffsetY = 0;
        mScrollsToForward = true;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The outer scroll view fills the bounds and resizes with them. Bouncing and both scroll
        // indicators are off.
        mScrollView = new BKScrollView(getContext(), getBounds());
        mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mScrollView.setBounces(false);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(false);
        addView(mScrollView);

        // The pager does not autoresize, because layoutSubviews sets its frame explicitly after
        // the header and navibar space is taken out.
        mPanesView = new BKPageScrollView(getContext(), getBounds());
        mPanesView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPanesView.setDataSource(this);
        mPanesView.setDelegate(this);
        mScrollView.addView(mPanesView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // The header is pinned at the origin at its own size. Its height then pushes down the
        // navibar and the pages.
        float headerWidth = 0, headerHeight = 0;
        if (mHasHeader) {
            headerWidth = mHeaderView.getBounds().width;
            headerHeight = mHeaderView.getBounds().height;
            mHeaderView.setFrame(new Rect(0, 0, headerWidth, headerHeight));
        }

        float navibarWidth = 0;
        float navibarHeight = 0;
        boolean navibarOnRight = false;
        boolean navibarOnBottom = false;

        // A navibar hosted by the toolbar is placed by loadToolbarView, so here it takes no space
        // and both its sizes stay 0.
        if (mHasNavibar && !mNavibarInToolbar) {
            if (!mVerticalNavibar) {
                // Horizontal bar: its own full width, and a height of one tile plus the top and
                // bottom margins, e.g. 44 + 4 + 4 = 52.
                navibarWidth = mNavibarView.getBounds().width;
                navibarHeight = mNavibarView.getTileSize().height +
                        (mNavibarView.getMargin().top + mNavibarView.getMargin().bottom);
                navibarOnBottom = BKGeometry.BKGravity.isBottom(mNavibarPosition);

            }
            else {
                // Vertical bar: one tile wide plus the left and right margins, and as tall as its
                // bounds minus the header height.
                navibarWidth = mNavibarView.getTileSize().width +
                        (mNavibarView.getMargin().left + mNavibarView.getMargin().right);
                navibarHeight = mNavibarView.getBounds().height - headerHeight;
                navibarOnRight = BKGeometry.BKGravity.isRight(mNavibarPosition);
            }

            float x, y;
            // Example in a 320 × 480 view: a right bar 80 wide gets x 240; a bottom bar 52 high
            // gets y 428; otherwise y starts just below the header.
            x = navibarOnRight ? getBounds().width - navibarWidth : 0;
            y = navibarOnBottom ? getBounds().height - navibarHeight : headerHeight;
            mNavibarView.setFrame(new Rect(x, y, navibarWidth, navibarHeight));
        }

        float x, y, w, h;
        if (!mVerticalNavibar) {
            x = 0;
            // Horizontal case: with a top bar the pages start below the header and the bar; with a
            // bottom bar they start right under the header; an inner bar leaves them at the header
            // line. Example: header 60, top bar 52, height 480 gives y 112 and h 428.
            y = navibarOnBottom ? headerHeight : headerHeight + (mInnerNavibar ? 0 : navibarHeight);
            w = getBounds().width;
            h = getBounds().height - (mInnerNavibar ? 0 : navibarHeight);
        }
        else {
            // Vertical case: a left bar shifts the pages right by its width and a right bar keeps
            // them at x 0. Width shrinks by the bar unless the bar is inner.
            x = navibarOnRight ? 0 : (mInnerNavibar ? 0 : navibarWidth);
            y = headerHeight;
            w = getBounds().width - (mInnerNavibar ? 0 : navibarWidth);
            h = getBounds().height - headerHeight;
        }
        // The page size equals the pager frame, so each pane fills the pager. The outer content
        // reaches the pager's far corner, e.g. a frame of (0, 112, 320, 428) gives a content size
        // of 320 × 540.
        mPanesView.setFrame(new Rect(x, y, w, h));
        mPanesView.setPageSize(new Size(w, h));
        mScrollView.setContentSize(new Size(x+w, y+h));
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Identity is read first, then the catalog and category, because category resolution uses
        // mCatalog.
        String name = valueForProperty("name", "__NONAME__");
        String alternateName = valueForProperty("alternate-name", null);

        String catalogIdentifier = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String categoryIdentifier = valueForProperty("category", null);

        // For example "news@collection" becomes "news", and from then on the catalog and store
        // calls use the collection forms.
        if (name.endsWith("@collection")) {
            name = name.replace("@collection", "");
            mUsesCollection = true;
        }

        mName = name;
        mAlternateName = alternateName;
        // Starts from the default catalog; only a non-empty catalog property replaces it.
        mCatalog = getDefaultCatalog();
        if (catalogIdentifier != null && catalogIdentifier.length() > 0) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }
        mSubcatalog = subcatalog;
        mCategory = null;
        // getCategoryForIdentifierInSubcatalog never returns null, because an unknown identifier
        // gets a new category unit built on the spot.
        if (categoryIdentifier != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
        }

        mHasHeader = boolValueForProperty("has-header", false);
        mHasNavibar = boolValueForProperty("has-navibar", false);
        mHasToolbar = boolValueForProperty("has-toolbar", false);
        mNumberOfPanes = intValueForProperty("number-of-panes", 0);
        mSingleMode = boolValueForProperty("single-mode", false);
        mWeekdayMode = boolValueForProperty("weekday-mode", false);
        // lazy-loading defaults to true, so by default nothing loads until the view is activated.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mExtendsData = boolValueForProperty("extends-data", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mShowsThrobber = boolValueForProperty("shows-throbber", false);
        mScrollsOverHeader = boolValueForProperty("scrolls-over-header", false);
        mAutoHidesToolbar = boolValueForProperty("auto-hides-toolbar", false);
        mAutoMinimizesToolbar = boolValueForProperty("auto-minimizes-toolbar", false);
        mAnimatesToolbar = boolValueForProperty("animates-toolbar", true);

        String focusedPane = valueForProperty("focused-pane", null);
        // Resolved against the catalog's current units. A numeric text such as "3" that matches no
        // identifier maps to index 2, and an unmatched value yields PANE_INDEX_NONE, which leaves
        // no focus pending.
        if (focusedPane != null) {
            mPaneToFocus = getIndexOfPaneForIdentifier(focusedPane);
        }

        // Header sizes are resolved before the header view is fetched. The fetch goes through
        // getDataSource, so an owner must already be set.
        if (mHasHeader) {
            mHeaderWidth = helper.resolveLengthForProperty("header-width");
            mHeaderHeight = helper.resolveLengthForProperty("header-height");
            loadHeaderViewWithHelper(helper);
        }

        // Position, orientation and the inner and in-toolbar flags must be set before
        // loadNavibarViewWithHelper, because it shapes the tile grid from mVerticalNavibar. A left
        // or right position makes the bar vertical.
        if (mHasNavibar) {
            mNavibarPosition = gravityForProperty("navibar-position", BKGeometry.BKGravity.Top);
            mNavibarCenterAlign = boolValueForProperty("navibar-center-align", false);
            mVerticalNavibar = BKGeometry.BKGravity.isLeft(mNavibarPosition) || BKGeometry.BKGravity.isRight(mNavibarPosition);
            mInnerNavibar = boolValueForProperty("inner-navibar", false);
            mNavibarInToolbar = boolValueForProperty("navibar-in-toolbar", false);
            loadNavibarViewWithHelper(helper);
        }

        if (mHasToolbar) {
            // Toolbar height and position are stored here; the toolbar view itself is built per
            // page in loadToolbarView.
            mToolbarHeight = helper.resolveLengthForProperty("toolbar-height");
            mToolbarPosition = gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
        }

        if (mAnimatesToolbar) {
            // The property is in seconds and the field in milliseconds, so the default 0.3 becomes
            // 300.
            mToolbarAnimateDuration = (long)(floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000);
        }

        if (mSingleMode) {
            // Single mode stops the user from turning pages and keeps no neighbouring pages
            // cached.
            mPanesView.setTurnEnabled(false);
            mPanesView.setCacheCount(0);
        }

        if (mWeekdayMode) {
            mWeekdayOffset = intValueForProperty("weekday-offset", 0);
            mMondayIsFirst = boolValueForProperty("monday-is-first", false);
        }

        // Name defaulting runs in the order data URL, filename, data-script. Each replaces mName
        // only while it is still "__DEFAULT__", so the first configured source wins. For example,
        // with both a URL and a filename the name becomes the URL's absolute string.
        if (mDataDownloadable) {
            mDataURL = URLForProperty("data-url");
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
            if (mDataURL != null && mName.equals("__DEFAULT__")) {
                mName = NSURL.getAbsoluteString(mDataURL);
            }
        }

        // A filename is both a data source, resolved among Texts resources in getDataURLForPanes,
        // and a fallback name when no URL was used.
        if ((mFilename = valueForProperty("filename", null)) != null) {
            if (mName.equals("__DEFAULT__")) {
                mName = mFilename;
            }
        }

        // A data script is a data source that loadDataForPanesWithHandler calls, and the last
        // fallback for the name.
        if ((mDataScript = valueForProperty("data-script", null)) != null) {
            if (mName.equals("__DEFAULT__")) {
                mName = mDataScript;
            }
        }

        // Turning off preloads-panes puts the pager into skimming mode.
        if (!boolValueForProperty("preloads-panes", true)) {
            mPanesView.setSkimmingMode(true);
        }

        mPanesView.setBounces(boolValueForProperty("bounces", true));

        // Layout is requested after the header and navibar exist, so layoutSubviews can size the
        // pages around them.
        this.requestLayout();

        // Immediate loading happens only when lazy-loading was set to false; otherwise didActivate
        // performs the first load.
        if (mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    public boolean isEqualToObjectView(StoreObjectView objectView) {
        // Two panes views match when their names are equal, their alternate names are equal
        // whenever both are set, and their catalogs share an identifier. A null alternate name on
        // either side is ignored.
        if (objectView instanceof PanesObjectView) {
            PanesObjectView panesObjectView = (PanesObjectView)objectView;
            if (!mName.equals(panesObjectView.getName())) return false;
            if (mAlternateName != null && panesObjectView.getAlternateName() != null) {
                if (!mAlternateName.equals(panesObjectView.getAlternateName())) return false;
            }
            if (!mCatalog.getIdentifier().equals(panesObjectView.getCatalog().getIdentifier())) return false;
            return true;
        }

        return false;
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);

        // Clearing the owner keeps the previous MainStore rather than setting the field to null.
        mMainStore = owner != null ? getMainStore() : mMainStore;
    }

    /**
     * The cast throws ClassCastException when the owner is not a StoreBaseView, and a null owner
     * returns null. Every view-building callback depends on this owner.
     */
    public DataSource getDataSource() { return (StoreBaseView) getOwner(); }

    public String getName() { return mName; }
    public String getAlternateName() { return mAlternateName; }
    public StoreCatalog getCatalog() { return mCatalog; }
    public BKPageScrollView getPanesView() { return mPanesView; }
    public BKTileView getNavibarView() { return mNavibarView; }
    public boolean hasHeader() { return mHasHeader; }
    public boolean hasNavibar() { return mHasNavibar; }
    public boolean hasToolbar() { return mHasToolbar; }
    public boolean isVerticalNavibar() { return mVerticalNavibar; }
    /**
     * Reads the pager's page size, which equals its frame size after layoutSubviews.
     */
    public Size getPaneSize() { return mPanesView.getPageSize(); }
    /**
     * Returns a zero size when there is no navibar.
     */
    public Size getNavibarCellSize() { return mNavibarView != null ? mNavibarView.getTileSize() : new Size(0, 0); }
    public float getHeaderWidth() { return mHeaderWidth; }
    public float getHeaderHeight() { return mHeaderHeight; }
    public float getToolbarHeight() { return mToolbarHeight; }
    public boolean isBackgroundLoading() { return mBackgroundLoading; }
    public boolean extendsData() { return mExtendsData; }
    public boolean isDataDownloadable() { return mDataDownloadable; }

    @Override
    public void reloadData() {
        // The first pass uses whatever the catalog already holds, so panes appear at once.
        // requestPanes runs when data is downloadable or a file or script is set, and rebuilds
        // again once fresh data arrives.
        buildDisplayUnits();
        reloadPanes();
        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            requestPanes();
        }

        // The loaded action and script fire right after the synchronous build, before any
        // background refresh finishes.
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // Every page index is visited, but only loaded pages return a view; unloaded ones are
        // skipped. The header and toolbar are refreshed after the panes.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.updateStatus();
                paneView.updateSubviews();
            }
        }
        if (mHeaderView != null) {
            mHeaderView.updateStatus();
            mHeaderView.updateSubviews();
        }
        if (mToolbarView != null) {
            mToolbarView.updateStatus();
            mToolbarView.updateSubviews();
        }
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Deferred load for lazy-loading views. It runs on every activation, so each reactivation
        // reloads the data.
        if (!mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Detaching the data sources and delegates stops the pager and navibar from calling back
        // into this view after deactivation.
        mPanesView.setDataSource(null);
        mPanesView.setDelegate(null);
        if (mNavibarView != null) {
            mNavibarView.setDataSource(null);
            mNavibarView.setDelegate(null);
        }
    }

    @Override
    public String getValue() {
        // Uses the unit at mCurrentPane. Falls back to the superclass value when there is no unit
        // or its "value" string is missing or empty.
        DisplayUnit disunit = getDisplayUnitAtIndex(mCurrentPane);
        if (disunit != null) {
            String value = NSDictionary.getStringForKey(disunit.getDataDict(), "value");
            if (value != null && value.length() > 0) {
                return value;
            }
        }

        return super.getValue();
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Only name, alternate-name and category are applied here, and a category is resolved in
        // the current subcatalog. Nothing reloads, so the change shows on the next reloadData.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("name")) {
                mName = value;
            }
            else if (key.equals("alternate-name")) {
                mAlternateName = value;
            }
            else if (key.equals("category")) {
                mCategory = getCategoryForIdentifierInSubcatalog(value, mSubcatalog);
            }
        }
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        // The subcatalog is always replaced, even by null, while the category changes only when
        // one is given. A saved currentPane becomes mPaneToFocus, so the next reloadPanes opens
        // that page.
        String subcatalog = NSDictionary.getStringForKey(params, "subcatalog");
        String categoryIdentifier = NSDictionary.getStringForKey(params, "category");
        mSubcatalog = subcatalog;
        if (categoryIdentifier != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
        }

        Number number = NSDictionary.getNumberForKey(params, "currentPane", null);
        if (number != null) {
            mPaneToFocus = number.intValue();
        }
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // Counterpart of setStateParams. currentPane is stored as decimal text, and holds the
        // sentinel value when no page has been shown yet.
        HashMap<String, Object> params = new HashMap<>();
        if (mSubcatalog != null) {
            params.put("subcatalog", mSubcatalog);
        }
        if (mCategory != null) {
            params.put("category", mCategory.getIdentifier());
        }
        params.put("currentPane", String.valueOf(mCurrentPane));
        return params;
    }

    @Override
    public void discardCaches() {
        super.discardCaches();

        // Besides the superclass caches, pages away from the screen are unloaded through the
        // pager.
        unloadOffscreenPanes();
    }

    @Override
    public void disappearSubviews() {
        // Each loaded pane gets didDisappear, then each loaded navibar cell, then the header and
        // toolbar.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.didDisappear();
            }
        }
        if (mNavibarView != null) {
            // Navibar cells are looked up by page index through the tile view's index mapping. The
            // counts agree because both views take them from mDisplayUnits.
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.didDisappear();
                }
            }
        }
        if (mHeaderView != null) {
            mHeaderView.didDisappear();
        }
        if (mToolbarView != null) {
            mToolbarView.didDisappear();
        }
    }

    @Override
    public void suspendSubviews() {
        // Suspends every loaded pane, not only the current one, then the navibar cells, header and
        // toolbar.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.didSuspend();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.didSuspend();
                }
            }
        }
        if (mHeaderView != null) {
            mHeaderView.didSuspend();
        }
        if (mToolbarView != null) {
            mToolbarView.didSuspend();
        }
    }

    @Override
    public void resumeSubviews() {
        // Only the current pane resumes; the other panes stay suspended, which matches
        // suspendOffscreenPanes.
        if (mCurrentPane != PANE_INDEX_NONE) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(mCurrentPane);
            if (paneView != null) {
                paneView.didResume();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.didResume();
                }
            }
        }
        if (mHeaderView != null) {
            mHeaderView.didResume();
        }
        if (mToolbarView != null) {
            mToolbarView.didResume();
        }
    }

    @Override
    public void discardCachesForSubViews() {
        // Loaded page views discard caches first, then loaded navibar cells.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.discardCaches();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.discardCaches();
                }
            }
        }
    }

    @Override
    public boolean needsInquiringPoints() {
        // Returns true as soon as any loaded pane or navibar cell needs inquiring points, and
        // stops searching there.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null && paneView.needsInquiringPoints()) {
                return true;
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null && navibarViewCell.needsInquiringPoints()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void reloadMyBooksView() {
        // This and the following broadcasts share one shape: each loaded pane view first, then
        // each loaded navibar cell. Unloaded indices return null and are skipped.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.reloadMyBooksView();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.reloadMyBooksView();
                }
            }
        }
    }

    @Override
    public void reloadReadingsView() {
        // Same fan-out as reloadMyBooksView, for the readings content.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.reloadReadingsView();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.reloadReadingsView();
                }
            }
        }
    }

    @Override
    public void reloadPurchasesView() {
        // Same fan-out, for purchases.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.reloadPurchasesView();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.reloadPurchasesView();
                }
            }
        }
    }

    @Override
    public void reloadPackagesView() {
        // Same fan-out, for packages.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.reloadPackagesView();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.reloadPackagesView();
                }
            }
        }
    }

    @Override
    public void reloadWorksView() {
        // Same fan-out, for works.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.reloadWorksView();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.reloadWorksView();
                }
            }
        }
    }

    @Override
    public void updatePackagesViewForPackage(PapyrusPackage pack) {
        // The same package object is passed to every loaded pane and navibar cell.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.updatePackagesViewForPackage(pack);
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.updatePackagesViewForPackage(pack);
                }
            }
        }
    }

    @Override
    public void updateExpiryLabels() {
        // Expiry labels are refreshed in loaded panes, then in loaded navibar cells.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.updateExpiryLabels();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.updateExpiryLabels();
                }
            }
        }
    }

    @Override
    public void updateDateLabels() {
        // Date labels are refreshed in loaded panes, then in loaded navibar cells.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.updateDateLabels();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.updateDateLabels();
                }
            }
        }
    }

    @Override
    public void updateMediaViews() {
        // Media views are refreshed in loaded panes, then in loaded navibar cells.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                paneView.updateMediaViews();
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    navibarViewCell.updateMediaViews();
                }
            }
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // First match wins, in the order loaded panes, toolbar, superclass; navibar cells and the
        // header are not searched.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                HashMap<String, Object> formData = paneView.getFormDataForIdentifier(identifier);
                if (formData != null) {
                    return formData;
                }
            }
        }
        if (mToolbarView != null) {
            HashMap<String, Object> formData = mToolbarView.getFormDataForIdentifier(identifier);
            if (formData != null) {
                return formData;
            }
        }
        return super.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Every check must pass. A rejection by any loaded pane or by the toolbar returns false
        // before the superclass is asked.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                if (!paneView.validateFormDataForIdentifier(identifier)) {
                    return false;
                }
            }
        }
        if (mToolbarView != null) {
            if (!mToolbarView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }
        return super.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Synchronized on this view, like the other lookups and suspendOffscreenPanes, so these
        // searches do not interleave with each other. Search order: panes, navibar cells, header,
        // toolbar, then the superclass.
        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    PapyrusObjectView objectView = paneView.getObjectViewForIdentifier(identifier);
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarViewCell != null) {
                        PapyrusObjectView objectView = navibarViewCell.getObjectViewForIdentifier(identifier);
                        if (objectView != null) {
                            return objectView;
                        }
                    }
                }
            }
            if (mHeaderView != null) {
                PapyrusObjectView objectView = mHeaderView.getObjectViewForIdentifier(identifier);
                if (objectView != null) {
                    return objectView;
                }
            }
            if (mToolbarView != null) {
                PapyrusObjectView objectView = mToolbarView.getObjectViewForIdentifier(identifier);
                if (objectView != null) {
                    return objectView;
                }
            }
        }

        return super.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Starts from the superclass list and appends every match from panes, navibar cells,
        // header and toolbar. Duplicates are kept as returned.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    ArrayList<PapyrusObjectView> paneViews = paneView.getObjectViewsForGroup(groupName);
                    objectViews.addAll(paneViews);
                }
            }
            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarViewCell != null) {
                        ArrayList<PapyrusObjectView> cellViews = navibarViewCell.getObjectViewsForGroup(groupName);
                        objectViews.addAll(cellViews);
                    }
                }
            }
            if (mHeaderView != null) {
                ArrayList<PapyrusObjectView> headerViews = mHeaderView.getObjectViewsForGroup(groupName);
                objectViews.addAll(headerViews);
            }
            if (mToolbarView != null) {
                ArrayList<PapyrusObjectView> toolbarViews = mToolbarView.getObjectViewsForGroup(groupName);
                objectViews.addAll(toolbarViews);
            }
        }
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        // Same collection order as getObjectViewsForGroup, filtered by owner name instead of
        // group.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);
        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    ArrayList<PapyrusObjectView> paneViews = paneView.getObjectViewsForOwner(ownerName);
                    objectViews.addAll(paneViews);
                }
            }
            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarViewCell != null) {
                        ArrayList<PapyrusObjectView> cellViews = navibarViewCell.getObjectViewsForOwner(ownerName);
                        objectViews.addAll(cellViews);
                    }
                }
            }
            if (mHeaderView != null) {
                ArrayList<PapyrusObjectView> headerViews = mHeaderView.getObjectViewsForOwner(ownerName);
                objectViews.addAll(headerViews);
            }
            if (mToolbarView != null) {
                ArrayList<PapyrusObjectView> toolbarViews = mToolbarView.getObjectViewsForOwner(ownerName);
                objectViews.addAll(toolbarViews);
            }
        }
        return objectViews;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        // First match wins, in the order panes, navibar cells, header, toolbar, superclass.
        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    StoreBaseView storeView = paneView.getStoreViewForIdentifier(identifier);
                    if (storeView != null) {
                        return storeView;
                    }
                }
            }
            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarViewCell != null) {
                        StoreBaseView storeView = navibarViewCell.getStoreViewForIdentifier(identifier);
                        if (storeView != null) {
                            return storeView;
                        }
                    }
                }
            }
            if (mHeaderView != null) {
                StoreBaseView storeView = mHeaderView.getStoreViewForIdentifier(identifier);
                if (storeView != null) {
                    return storeView;
                }
            }
            if (mToolbarView != null) {
                StoreBaseView storeView = mToolbarView.getStoreViewForIdentifier(identifier);
                if (storeView != null) {
                    return storeView;
                }
            }
        }

        return super.getStoreViewForIdentifier(identifier);
    }

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        // Asks each part which store view hosts the given object view. The first non-null answer
        // wins, in the same order as the other lookups.
        synchronized (this) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
                if (paneView != null) {
                    StoreBaseView storeView = paneView.getHostViewForObjectView(objectView);
                    if (storeView != null) {
                        return storeView;
                    }
                }
            }
            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarViewCell != null) {
                        StoreBaseView storeView = navibarViewCell.getHostViewForObjectView(objectView);
                        if (storeView != null) {
                            return storeView;
                        }
                    }
                }
            }
            if (mHeaderView != null) {
                StoreBaseView storeView = mHeaderView.getHostViewForObjectView(objectView);
                if (storeView != null) {
                    return storeView;
                }
            }
            if (mToolbarView != null) {
                StoreBaseView storeView = mToolbarView.getHostViewForObjectView(objectView);
                if (storeView != null) {
                    return storeView;
                }
            }
        }

        return super.getHostViewForObjectView(objectView);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        synchronized (this) {
            // Only the current pane is asked, unlike the lookups that scan every loaded page. The
            // navibar cells, header, toolbar and superclass follow.
            if (mCurrentPane != PANE_INDEX_NONE) {
                PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(mCurrentPane);
                if (paneView != null) {
                    PapyrusObjectView objectView = paneView.getObjectViewForScreenshot();
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
            if (mNavibarView != null) {
                for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                    BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                    PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                    if (navibarViewCell != null) {
                        PapyrusObjectView objectView = navibarViewCell.getObjectViewForScreenshot();
                        if (objectView != null) {
                            return objectView;
                        }
                    }
                }
            }
            if (mHeaderView != null) {
                PapyrusObjectView objectView = mHeaderView.getObjectViewForScreenshot();
                if (objectView != null) {
                    return objectView;
                }
            }
            if (mToolbarView != null) {
                PapyrusObjectView objectView = mToolbarView.getObjectViewForScreenshot();
                if (objectView != null) {
                    return objectView;
                }
            }
        }

        return super.getObjectViewForScreenshot();
    }

    public void setCategory(DisplayUnit category, String subcatalog) {
        // Stores the category and subcatalog, and reloads only while activated. Otherwise they
        // take effect on a later reloadData.
        mCategory = category;
        mSubcatalog = subcatalog;
        if (activated()) {
            reloadData();
        }
    }

    public void setCurrentPane(final int currentPane, final boolean animated) {
        // With a throbber, the view freezes with a localized loading message, and both the page
        // switch and the unfreeze run 10 ms later through BaseKit.
        if (mShowsThrobber) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_loading, "불러오는 중..."));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    mPanesView.setCurrentPage(currentPane, animated);
                    unfreeze();
                }
            });
        }
        else {
            mPanesView.setCurrentPage(currentPane, animated);
        }
    }

    public int getCurrentPane() {
        // Reads the pager directly, so it can differ from mCurrentPane while a move is still being
        // reported.
        return mPanesView.getCurrentPage();
    }

    public int getNumberOfPanes() {
        // A non-zero number-of-panes wins; otherwise the pager's page count, which equals
        // mDisplayUnits.size().
        return mNumberOfPanes != 0 ? mNumberOfPanes : mPanesView.getNumberOfPages();
    }

    public PanesPaneView getViewForPaneAtIndex(int i) {
        return (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
    }

    @Override
    public boolean needsBackgroundLoading() {
        // Background loading is reported while the pager scrolls, as well as when
        // background-loading is configured.
        if (mBackgroundLoading || mPanesView.isScrolling()) {
            return true;
        }

        return super.needsBackgroundLoading();
    }

    public void didExtendDisplayUnitForPaneViewAtIndex(PanesPaneView paneView, int i) {
        // Called after a pane's unit has been extended. The pane appears again only if it is still
        // attached to a parent.
        if (paneView.getParent() != null) {
            paneView.didAppear();
        }
    }

    public void didExtendDisplayUnitForNavibarCellAtIndex(PanesNavibarViewCell navibarViewCell, int i) {
        // Same rule for a navibar cell: didAppear only while the cell is attached.
        if (navibarViewCell.getParent() != null) {
            navibarViewCell.didAppear();
        }
    }

    public void didExtendDisplayUnitForHeaderView (PanesHeaderView headerView) {
        // Same rule for the header view.
        if (headerView.getParent() != null) {
            headerView.didAppear();
        }
    }

    public void didExtendDisplayUnitForToolbarView (PanesToolbarView toolbarView) {
        // Same rule for the toolbar view.
        if (toolbarView.getParent() != null) {
            toolbarView.didAppear();
        }
    }

    public void unloadOffscreenPanes() {
        mPanesView.unloadOffscreenPages();
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> vars = super.getTemplateVariables();
        if (vars == null) vars = new HashMap<>();

        // PANE_COUNT follows getNumberOfPanes; for example, five catalog units with no
        // number-of-panes give "5".
        vars.put("PANE_COUNT", NSString.getStringWithInteger(this.getNumberOfPanes()));
        return vars;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit disunit) {
        // Adds nothing of its own; it only guarantees a non-null map.
        HashMap<String, String> vars = super.getTemplateVariablesForDisplayUnit(disunit);
        if (vars == null) vars = new HashMap<>();
        return vars;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environ = super.getEnvironment();
        if (environ == null) environ = new HashMap<>();

        // Same PANE_COUNT entry as the template variables, for scripts.
        environ.put("PANE_COUNT", NSString.getStringWithInteger(this.getNumberOfPanes()));
        return environ;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit disunit) {
        HashMap<String, String> environ = super.getEnvironmentForDisplayUnit(disunit);
        if (environ == null) environ = new HashMap<>();
        return environ;
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // Category action: the subcatalog and category come from the params, setCategory reloads
        // if active, and state is saved when enabled. A missing category param yields null, which
        // clears the category.
        if (action.equals("category")) {
            String subcatalog = getSubcatalogForParams(params);
            DisplayUnit category = getCategoryForParams(params);
            setCategory(category, subcatalog);

            if (savesState()) saveState();
        }
        else if (action.equals("pane")) {
            // Pane action: an identifier or 1-based number is resolved. An unknown one leaves the
            // page unchanged, and state is still saved when enabled. The jump is not animated.
            String paneIdentifier = params.valueForProperty("pane");
            if (paneIdentifier != null) {
                int paneIndex = getIndexOfPaneForIdentifier(paneIdentifier);
                if (paneIndex != PANE_INDEX_NONE) {
                    setCurrentPane(paneIndex, false);
                }

                if (savesState()) saveState();
            }
        }
        else {
            super.performAction(action, params);
        }
    }

    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        super.applyKeyboardHeight(keyboardHeight);

        // Only the current pane adjusts for the keyboard, followed by the header and toolbar.
        if (mCurrentPane != PANE_INDEX_NONE) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(mCurrentPane);
            if (paneView != null) {
                paneView.applyKeyboardHeight(keyboardHeight);
            }
        }
        if (mHeaderView != null) {
            mHeaderView.applyKeyboardHeight(keyboardHeight);
        }
        if (mToolbarView != null) {
            mToolbarView.applyKeyboardHeight(keyboardHeight);
        }
    }

    @Override
    public void resignKeyboardHeight() {
        super.resignKeyboardHeight();

        // Undoes applyKeyboardHeight for the same three parts.
        if (mCurrentPane != PANE_INDEX_NONE) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(mCurrentPane);
            if (paneView != null) {
                paneView.resignKeyboardHeight();
            }
        }
        if (mHeaderView != null) {
            mHeaderView.resignKeyboardHeight();
        }
        if (mToolbarView != null) {
            mToolbarView.resignKeyboardHeight();
        }
    }

    @Override
    public void showToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            // Visible position: a top toolbar sits at y 0, otherwise flush with the bottom, e.g.
            // 480 − 44 = 436. Its x and size are kept.
            boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
            float x = mToolbarView.getFrame().x;
            float y = top ? 0 : getBounds().height - mToolbarView.getBounds().height;
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;

            if (animated) {
                // The coordinates are copied into final locals so the animation block can capture
                // them. The duration is mToolbarAnimateDuration in milliseconds.
                final float x2 = x;
                final float y2 = y;
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                    @Override
                    public void run() {
                        mToolbarView.setFrame(new Rect(x2, y2, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    @Override
    public void hideToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            // Hidden position sits just off the edge: y = −height above a top toolbar, or y = the
            // view height below a bottom one. For a 44-high top bar that is −44.
            boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
            float x = mToolbarView.getFrame().x;
            float y = top ? -mToolbarView.getBounds().height : getBounds().height;
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;

            if (animated) {
                final float x2 = x;
                final float y2 = y;
                BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                    @Override
                    public void run() {
                        mToolbarView.setFrame(new Rect(x2, y2, w, h));
                    }
                });
            } else {
                mToolbarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    @Override
    public boolean isToolbarVisible() {
        // False when no toolbar has been built, for example before the first page move or when
        // has-toolbar is off.
        return mToolbarView != null && mToolbarView.isVisible();
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction, Rect localRect) {
        return super.handleDirection(direction, localRect);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Offered to every loaded pane, not only the current one, then to the navibar cells, then
        // to the superclass. The first that handles it stops the search.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                if (paneView.handleKeyDown(keyCode, event)) {
                    return true;
                }
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    if (navibarViewCell.handleKeyDown(keyCode, event)) {
                        return true;
                    }
                }
            }
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // Same order and first-handler-wins rule as handleKeyDown.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                if (paneView.handleKeyUp(keyCode, event)) {
                    return true;
                }
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    if (navibarViewCell.handleKeyUp(keyCode, event)) {
                        return true;
                    }
                }
            }
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        // Back presses go first to loaded panes, then to navibar cells. Only when none consumes it
        // does the superclass handle it.
        for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
            PanesPaneView paneView = (PanesPaneView)mPanesView.getViewForPageAtIndex(i);
            if (paneView != null) {
                if (paneView.handleBackPressed(animated)) {
                    return true;
                }
            }
        }
        if (mNavibarView != null) {
            for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
                BKTileView.IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
                PanesNavibarViewCell navibarViewCell = (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(indexPath);
                if (navibarViewCell != null) {
                    if (navibarViewCell.handleBackPressed(animated)) {
                        return true;
                    }
                }
            }
        }
        return super.handleBackPressed(animated);
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object value) {
        // For "display-unit", a map value is merged into the current pane's unit and null is
        // returned; any other value returns the unit's data dictionary. With no current pane view
        // or unit the result is null, and the superclass is not asked.
        if (key.equals("display-unit")) {
            PanesPaneView paneView = getViewForPaneAtIndex(mCurrentPane);
            DisplayUnit disunit = paneView != null ? paneView.getDisplayUnit() : null;
            if (disunit != null) {
                if (value instanceof HashMap) {
                    disunit.appendDataDict((HashMap<String, Object>) value);
                    return null;
                } else {
                    return disunit.getDataDict();
                }
            }
            return null;
        }

        return super.scriptDataForKey(context, key, value);
    }

    protected void buildDisplayUnits() {
        // A positive number-of-panes overrides the catalog count. Indices past the catalog's units
        // still get a slot, and getPaneDisplayUnitAtIndex decides what fills it.
        int numberOfPanes = this.getNumberOfDisplayUnits();
        if (mNumberOfPanes > 0) {
            numberOfPanes = mNumberOfPanes;
        }

        // A fresh list each time, so pager and tile callbacks made after this see the new count.
        mDisplayUnits = new ArrayList<>();
        for (int i = 0; i < numberOfPanes; i++) {
            DisplayUnit disunit = getPaneDisplayUnitAtIndex(i);
            mDisplayUnits.add(disunit);
        }
    }

    protected void reloadPanes() {
        // Page choice, later rules winning: the last shown pane (0 if none), then today's weekday
        // in weekday mode, then a pending focus. Example: current 2, weekday mode on a Wednesday
        // with Sunday first gives 3, and a focus of 0 overrides both.
        int currentPage = mCurrentPane == PANE_INDEX_NONE ? 0 : mCurrentPane;
        if (mWeekdayMode) {
            currentPage = getIndexOfPaneForWeekday();
        }
        if (mPaneToFocus != PANE_INDEX_NONE) {
            currentPage = mPaneToFocus;
        }

        // The pager reloads before its page is set, so the index applies to the new page count.
        // The focus is then cleared so it is used only once.
        mPanesView.reloadData();
        mPanesView.setCurrentPage(currentPage);
        if (mNavibarView != null) {
            mNavibarView.reloadData();
        }

        mPaneToFocus = PANE_INDEX_NONE;
    }

    protected void requestPanes() {
        // Passes a step that rebuilds the units and reloads the panes once the store has refreshed
        // the catalog.
        updateDisplayUnitsWithHandler(new RunBlock() {
            @Override
            public void run(Object value) {
                buildDisplayUnits();
                reloadPanes();
            }
        });
    }

    protected void updateDisplayUnitsWithHandler(RunBlock handler) {
        // The category identifier is taken now, so the catalog entry updated by this fetch is the
        // one current when the fetch began.
        final String category = mCategory != null ? mCategory.getIdentifier() : null;
        if (mDataURL != null || mFilename != null || mDataScript != null) {
            // URL, file or script data is fetched on a background thread and written into the
            // catalog there. The rebuild is then posted to the main thread, where Android views
            // may be changed.
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    loadDataForPanesWithHandler(new RunBlock() {
                        @Override
                        public void run(Object value) {
                            ArrayList<Object> array = (ArrayList<Object>)value;
                            // A null result skips the catalog update, but the units are still
                            // rebuilt from existing catalog data.
                            if (array != null) {
                                updateWithData(array, category);
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    buildDisplayUnits();
                                    reloadPanes();
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // Without a URL, file or script, MainStore refreshes the named panes or collection and
            // then runs the handler.
            updateDataOfNameWithHandler(mName, category, mCatalog, handler);
        }
    }

    protected void loadDataForPanesWithHandler(RunBlock handler) {
        // Script source: inside a prepared script context, the global named by data-script is
        // called with getScriptArgumentsForPanes plus a trailing callback, and the callback's
        // argument goes to handler. If that global does not exist, handler is not called.
        if (mDataScript != null) {
            prepareScriptContextWithHandler(new RunBlock() {
                @Override
                public void run(Object value) {
                    final BKScriptContext context = (BKScriptContext)value;
                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            Object function = context.getObjectForKeyedSubscript(mDataScript);
                            if (function != null) {
                                ArrayList<Object> arguments = getScriptArgumentsForPanes(context);
                                arguments.add(new JSFunction(context, "function") {
                                    public void function(Object result) {
                                        handler.run(result);
                                    }
                                });
                                context.callWithArguments(function, arguments);
                                context.releaseValue(function);
                            }
                        }
                    });
                }
            });
        }
        else {
            // File or URL source: the JSON is parsed synchronously on the background thread. A
            // top-level array is used as is; an object needs data-path to pick its array, e.g.
            // {"items": [...]} with data-path "items", otherwise null is passed.
            Uri url = getDataURLForPanes();
            Object object = BKJsonParser.parseContentsOfURL(url);
            ArrayList<Object> array = object instanceof ArrayList ? (ArrayList<Object>)object : null;
            if (object instanceof HashMap) {
                if (mDataPath != null) {
                    array = NSDictionary.getArrayForKey((HashMap<String, Object>)object, mDataPath);
                }
            }
            handler.run(array);
        }
    }

    protected void updateWithData(ArrayList<Object> array, String category) {
        // Ids are filled in before the entries are stored, so every stored entry carries an "id".
        assignIdentifierToDataArray(array);
        if (mUsesCollection) {
            updateCollectionOfName(mName, array, category, mCatalog);
        }
        else {
            updatePanesOfName(mName, array, category, mCatalog);
        }
    }

    protected void updatePanesOfName(String name, ArrayList<Object> array, String category, StoreCatalog catalog) {
        // Reset then update, so the stored panes are replaced rather than merged. A category
        // scopes both calls.
        if (category != null) {
            catalog.resetCategorizedPanesOfName(name, category);
            catalog.updateCategorizedPanesOfNameWithData(name, category, array);
        }
        else {
            catalog.resetPanesOfName(name);
            catalog.updatePanesOfNameWithData(name, array);
        }
    }

    protected void updateCollectionOfName(String name, ArrayList<Object> array, String category, StoreCatalog catalog) {
        // Same replace-not-merge rule as updatePanesOfName, for collections.
        if (category != null) {
            catalog.resetCategorizedCollectionOfName(name, category);
            catalog.updateCategorizedCollectionOfNameWithData(name, category, array);
        }
        else {
            catalog.resetCollectionOfName(name);
            catalog.updateCollectionOfNameWithData(name, array);
        }
    }

    protected void updateDataOfNameWithHandler(String name, String category, StoreCatalog catalog, RunBlock handler) {
        // Chooses the collection or panes refresh. The collection request passes a range of length
        // 0 starting at 0.
        if (mUsesCollection) {
            mMainStore.updateCollectionOfName(mName, category, new NSRange(0, 0), null, mCatalog, handler);
        }
        else {
            mMainStore.updatePanesOfName(mName, category, mCatalog, handler);
        }
    }

    protected void assignIdentifierToDataArray(ArrayList<Object> array) {
        // Each entry without an "id" gets the value under data-key when present, otherwise
        // name:counter. The counter counts only entries lacking an id, so with name "top" and
        // entries [{id:"a"}, {}, {}] the new ids are "top:1" and "top:2". Elements must be maps,
        // or the cast fails.
        int index = 1;
        for (HashMap<String, Object> dict : (ArrayList<HashMap<String, Object>>)(ArrayList)array) {
            String identifier = NSDictionary.getStringForKey(dict, "id");
            if (identifier == null) {
                identifier = String.format("%s:%d", mName, index);
                if (mDataKey != null && NSDictionary.getStringForKey(dict, mDataKey) != null) {
                    identifier = NSDictionary.getStringForKey(dict, mDataKey);
                }

                dict.put("id", identifier);
                index++;
            }
        }
    }

    protected Uri getDataURLForPanes() {
        // A filename is looked up among the Texts resources. When the resource is missing, a bare
        // file URL is returned instead of null.
        if (mFilename != null) {
            Uri url = getResourceURLWithName(mFilename, "Texts");
            if (url == null) {
                url = NSURL.getURLWithString("file://"); // invalid url
            }
            return url;
        }

        return mDataURL;
    }

    protected ArrayList<Object> getScriptArgumentsForPanes(BKScriptContext context) {
        // Subclass hook. The base class passes no arguments before the callback.
        ArrayList<Object> arguments = new ArrayList<>();
        return arguments;
    }

    protected void loadHeaderViewWithHelper(PapyrusObjectHelper helper) {
        // With scrolls-over-header, the header is inserted into this view at mScrollView's child
        // index, so it sits behind the scroll view and the pages scroll over it. Otherwise the
        // header scrolls with the content.
        PanesHeaderView headerView = getDataSource().panesViewGetHeaderViewForDisplayUnit(this, getHeaderDisplayUnit());
        if (mScrollsOverHeader) {
            addView(headerView, indexOfChild(mScrollView));
        }
        else {
            mScrollView.addView(headerView);
        }
        mHeaderView = headerView;

        // didAppear is called only when the header is already bound to a catalog.
        if (headerView.getCatalog() != null) {
            mHeaderView.didAppear();
        }
    }

    protected void loadNavibarViewWithHelper(PapyrusObjectHelper helper) {
        BKTileView tileView = new BKTileView(getContext(), getBounds());
        // One row for a horizontal bar or one column for a vertical one, with the other count set
        // to 0. The bar autoresizes along its long axis.
        tileView.setNumberOfRows(!mVerticalNavibar ? 1 : 0);
        tileView.setNumberOfColumns(mVerticalNavibar ? 1 : 0);
        tileView.setAutoresizingMask(mVerticalNavibar ? UIView.UIViewAutoresizingFlexibleHeight : UIView.UIViewAutoresizingFlexibleWidth);
        tileView.setTileSize(helper.resolveSizeForProperty("navibar-cell-size"));
        tileView.setTileSpacing(helper.resolveLengthForProperty("navibar-cell-spacing"));
        tileView.setMargin(helper.resolveSideForProperty("navibar-margin"));
        tileView.setBackgroundColor(helper.colorForProperty("navibar-background-color", Color.TRANSPARENT));
        // Eager loading makes the tile view create its cells up front, which the per-index cell
        // loops in this class rely on to find them.
        tileView.setEagerLoading(true);
        tileView.setShowsScrollIndicator(false);
        tileView.setDataSource(this);
        tileView.setDelegate(this);
        // A toolbar-hosted navibar is not added here; loadToolbarView attaches it to each new
        // toolbar.
        if (!mNavibarInToolbar) {
            mScrollView.addView(tileView);
        }
        // sizeToFit runs after the tiles are configured, and layoutSubviews then reads the
        // resulting bounds.
        tileView.sizeToFit();
        mNavibarView = tileView;
    }

    protected void reloadToolbarView() {
        // The toolbar is rebuilt on each page move, because its view is chosen from the current
        // pane's unit.
        if (mToolbarView != null) {
            unloadToolbarView();
        }

        loadToolbarView();
    }

    protected void loadToolbarView() {
        // Requires the current page view to be loaded, since its display unit is what the owner
        // uses to pick the toolbar.
        PanesPaneView paneView = getViewForPaneAtIndex(mPanesView.getCurrentPage());
        PanesToolbarView toolbarView = getDataSource().panesViewGetToolbarViewForDisplayUnit(this, paneView.getDisplayUnit());

        float x = 0;
        // Placed at the top or flush with the bottom, e.g. a 44-high toolbar in a 480-high view
        // gets y 436.
        float y = BKGeometry.BKGravity.isTop(mToolbarPosition) ? 0 : getBounds().height - toolbarView.getBounds().height;
        float w = toolbarView.getBounds().width;
        float h = toolbarView.getBounds().height;
        toolbarView.setFrame(new Rect(x, y, w, h));
        // A unit that hides the toolbar still gets one built and stored in mToolbarView; it is
        // just not added to the scroll view.
        if (paneView.getDisplayUnit() == null || !paneView.getDisplayUnit().hidesToolbar()) {
            mScrollView.addView(toolbarView);
        }

        // The navibar moves into the toolbar using the same height rule as layoutSubviews, at the
        // toolbar's bottom or top. Example: a toolbar 100 high with a 52-high bottom bar gives y
        // 48.
        if (mNavibarInToolbar && mNavibarView != null) {
            x = 0;
            w = mNavibarView.getBounds().width;
            h = mNavibarView.getTileSize().height +
                    (mNavibarView.getMargin().top + mNavibarView.getMargin().bottom);
            y = BKGeometry.BKGravity.isBottom(mNavibarPosition) ? toolbarView.getBounds().height - h : 0;
            mNavibarView.setFrame(new Rect(x, y, w, h));
            toolbarView.attachNavibarView(mNavibarView);
        }

        mToolbarView = toolbarView;

        // didAppear is called only when the toolbar is bound to a catalog.
        if (mToolbarView.getCatalog() != null) {
            mToolbarView.didAppear();
        }
    }

    protected void unloadToolbarView() {
        // The toolbar is told it disappears, then detached, released, and the field cleared so the
        // next load starts fresh.
        mToolbarView.didDisappear();
        mToolbarView.removeFromSuperview();
        mToolbarView.release();
        mToolbarView = null;
    }

    protected void updateNavibarView() {
        int currentPage = mPanesView.getCurrentPage();
        // A vertical bar indexes tiles by row and a horizontal bar by column, matching
        // tileViewDidSelectCellAtIndexPath.
        BKTileView.IndexPath currentIndexPath = mVerticalNavibar
                ? new BKTileView.IndexPath(currentPage, 0)
                : new BKTileView.IndexPath(0, currentPage);
        PanesNavibarViewCell currentNavibarViewCell =
                (PanesNavibarViewCell)mNavibarView.getCellForTileAtIndexPath(currentIndexPath);

        // All visible cells are deselected first, so only the current cell ends up selected, when
        // it is loaded.
        for (View cell : mNavibarView.getVisibleCells()) {
            ((PanesNavibarViewCell)cell).setSelected(false);
        }

        if (currentNavibarViewCell != null) {
            currentNavibarViewCell.setSelected(true);
        }
    }

    protected void suspendPaneAtIndex(int index) {
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        // Only panes that have appeared are suspended, so a pane is never suspended before its
        // first appearance.
        if (paneView != null && paneView.isAppeared()) {
            paneView.didSuspend();
        }
    }

    protected void resumePaneAtIndex(int index) {
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        // Resumes a loaded pane; an unloaded index is ignored.
        if (paneView != null) {
            paneView.didResume();
        }
    }

    protected void suspendOffscreenPanes() {
        synchronized (this) {
            int numberOfPages = mPanesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                // Every page except mCurrentPane, so this must run after mCurrentPane is updated,
                // as pageScrollViewDidMoveToPageAtIndex does.
                if (i != mCurrentPane) {
                    suspendPaneAtIndex(i);
                }
            }
        }
    }

    protected void didMoveToPaneAtIndex(int index, boolean animated) {
        if (mHasNavibar) {
            // The navibar scrolls to the new tile, either centred or just brought into view, and
            // then the selection moves.
            BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, index);
            if (mVerticalNavibar) {
                indexPath = new BKTileView.IndexPath(index, 0);
            }
            if (mNavibarCenterAlign) {
                mNavibarView.scrollTileAtIndexPathToCenter(indexPath, animated);
            } else {
                mNavibarView.scrollTileAtIndexPathToVisible(indexPath, animated);
            }

            updateNavibarView();
        }
        if (mHasToolbar) {
            // The toolbar is rebuilt for the newly current pane.
            reloadToolbarView();
        }

        // The new pane resumes and all subviews refresh before the index is recorded.
        resumePaneAtIndex(index);
        updateStatus();

        // Scroll tracking resets, so toolbar auto-hide measures from the top of the new page.
        mLastScrollOffsetY = 0;
        mScrollsToForward = true;
        // mCurrentPane is set before state is saved and paging actions fire, because both read it.
        mCurrentPane = index;

        if (savesState()) {
            saveState();
        }

        performActionWhenPaging();
        performScriptWhenPaging();

        // Owners that implement Delegate hear about the move last, after state and paging hooks.
        if (getOwner() instanceof Delegate) {
            ((Delegate) getOwner()).panesViewDidAppearPaneAtIndex(this, index);
        }
    }

    protected int getNumberOfDisplayUnits() {
        // Four catalog queries, chosen by category presence and collection mode.
        // getDisplayUnitAtIndex makes the same choice, so counts and units agree.
        if (mCategory != null) {
            if (mUsesCollection) {
                return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
            }
            else {
                return mCatalog.getNumberOfDisplayUnitsInPanesOfNameForCategory(mName, mCategory.getIdentifier());
            }
        }
        else {
            if (mUsesCollection) {
                return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
            }
            else {
                return mCatalog.getNumberOfDisplayUnitsInPanesOfName(mName);
            }
        }
    }

    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        // Same four-way choice as getNumberOfDisplayUnits; index is 0-based.
        if (mCategory != null) {
            if (mUsesCollection) {
                return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier());
            }
            else {
                return mCatalog.getDisplayUnitAtIndexInPanesOfNameForCategory(index, mName, mCategory.getIdentifier());
            }
        }
        else {
            if (mUsesCollection) {
                return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName);
            }
            else {
                return mCatalog.getDisplayUnitAtIndexInPanesOfName(index, mName);
            }
        }
    }
    
    protected DisplayUnit getPaneDisplayUnitAtIndex(int index) {
        // With pane-display-unit, the template unit gets PANE = index + 1 merged in, e.g. "1" for
        // index 0. If the catalog has a unit at this index, the template's data is merged into
        // that unit and it is returned; otherwise the template itself is.
        DisplayUnit mainDisplayUnit = getDisplayUnitAtIndex(index);

        // if pane-display-unit exists
        String paneDisplayUnitIdentifier = valueForProperty("pane-display-unit", null);
        if (paneDisplayUnitIdentifier != null) {
            DisplayUnit paneDisplayUnit = getDisplayUnitForIdentifier(paneDisplayUnitIdentifier);
            if (paneDisplayUnit != null) {
                paneDisplayUnit.appendDataDict(getDataDictForPaneAtIndex(index));
                if (mainDisplayUnit != null) {
                    mainDisplayUnit.appendDataDict(paneDisplayUnit.getDataDict());
                    return mainDisplayUnit;
                }

                return paneDisplayUnit;
            }
        }

        return mainDisplayUnit;
    }

    protected DisplayUnit getHeaderDisplayUnit() {
        // Returns null when header-display-unit is absent; a named but unknown unit is built on
        // the spot by getDisplayUnitForIdentifier.
        String headerDisplayUnitIdentifier = valueForProperty("header-display-unit", null);
        if (headerDisplayUnitIdentifier != null) {
            return getDisplayUnitForIdentifier(headerDisplayUnitIdentifier);
        }

        return null;
    }

    protected DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        String category = identifier;
        // Lookup order: the main catalog, then the subcatalog when given, and finally a new
        // category unit with the identifier as its id and "has-own-sbml" set. Its catalog field
        // names the subcatalog only when the subcatalog lookup was tried.
        DisplayUnit disunit = mCatalog.getCategoryForIdentifier(category);
        String catalog = mCatalog.getIdentifier();

        if (disunit == null && subcatalog != null) {
            disunit = mCatalog.getCategoryForIdentifierInSubcatalog(category, subcatalog);
            catalog = subcatalog;
        }
        if (disunit == null) {
            HashMap<String, Object> dict = new HashMap<String, Object>() {
                {
                    put("id", category);
                    put("has-own-sbml", "yes");
                }
            };
            disunit = new DisplayUnit(category, "category", catalog, dict);
        }

        return disunit;
    }

    protected DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        // A missing unit is built as a "panes" unit owned by mName, so callers always get a
        // non-null unit.
        DisplayUnit disunit = mCatalog.getDisplayUnitForIdentifier(identifier);
        if (disunit == null) {
            HashMap<String, Object> dict = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            disunit = new DisplayUnit(identifier, "panes", mName, dict);
        }

        return disunit;
    }

    protected HashMap<String, Object> getDataDictForPaneAtIndex(int index) {
        final HashMap<String, Object> dataDict = new HashMap<>();
        // PANE is 1-based text: index 0 becomes "1".
        dataDict.put("PANE", NSString.getStringWithInteger(index+1));
        return dataDict;
    }

    protected int getIndexOfPaneForIdentifier(String identifier) {
        // Unit identifiers are matched first; otherwise the text is read as a 1-based number.
        // Example with 4 panes: "2", matching no id, gives 1, while "9" or "0" gives
        // PANE_INDEX_NONE.
        int numberOfPanes = this.getNumberOfDisplayUnits();
        if (mNumberOfPanes > 0) {
            numberOfPanes = mNumberOfPanes;
        }

        for (int i = 0; i < numberOfPanes; i++) {
            DisplayUnit disunit = getDisplayUnitAtIndex(i);
            if (disunit != null && identifier.equals(disunit.getIdentifier())) {
                return i;
            }
        }
        int intValue = NSString.integerValue(identifier) - 1;
        if (0 <= intValue && intValue < numberOfPanes) {
            return intValue;
        }

        return PANE_INDEX_NONE;
    }

    protected int getIndexOfPaneForWeekday() {
        Calendar calendar = Calendar.getInstance();

        // Calendar numbers Sunday 1 through Saturday 7, so with Sunday first the result runs 0 to
        // 6. With Monday first, Sunday wraps from −1 to 6. The offset is then added, e.g. a
        // Monday-first Wednesday is 2, and with offset 1 it becomes 3.
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        weekday -= 1;   // reduced to zero base
        if (mMondayIsFirst) {
            weekday -= 1;   // reduced to zero base and monday
            if (weekday < 0) {
                weekday += 7;   // reduce to positive
            }
        }

        weekday += mWeekdayOffset;

        return weekday;
    }

    protected String getSubcatalogForParams(PapyrusActionParams params) {
        // Returns the subcatalog param, or null when it is absent.
        String subcatalog = params.valueForProperty("subcatalog");
        if (subcatalog != null) {
            return subcatalog;
        }

        return null;
    }

    protected DisplayUnit getCategoryForParams(PapyrusActionParams params) {
        // Same fallback chain as getCategoryForIdentifierInSubcatalog, but both values come from
        // the action params. A missing category param returns null.
        String identifier = params.valueForProperty("category");
        if (identifier == null) return null;

        String category = identifier;
        DisplayUnit disunit = mCatalog.getCategoryForIdentifier(category);
        String subcatalog = params.valueForProperty("subcatalog");
        String catalog = mCatalog.getIdentifier();

        if (disunit == null && subcatalog != null) {
            disunit = mCatalog.getCategoryForIdentifierInSubcatalog(category, subcatalog);
            catalog = subcatalog;
        }
        if (disunit == null) {
            HashMap<String, Object> dict = new HashMap<String, Object>() {
                {
                    put("id", category);
                    put("has-own-sbml", "yes");
                }
            };
            disunit = new DisplayUnit(category, "category", catalog, dict);
        }

        return disunit;
    }

    private void performActionWhenPaging() {
        // Params start from params-when-paging, then every non-empty string in the current unit's
        // data is set on top, so a unit value replaces a configured param with the same key.
        String actionName = valueForProperty("action-when-paging", null);
        if (actionName != null) {
            HashMap<String, Object> propertyAsParams = paramsForProperty("params-when-paging");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(propertyAsParams);

            DisplayUnit disunit = getDisplayUnitAtIndex(mCurrentPane);
            if (disunit != null) {
                for (String key : disunit.getDataDict().keySet()) {
                    Object value = disunit.getDataDict().get(key);
                    if (value instanceof String) {
                        String stringValue = (String) value;
                        if (stringValue.length() > 0) {
                            actionParams.setValueForProperty(key, stringValue);
                        }
                    }
                }
            }

            didFireAction(actionName, actionParams);
        }
    }

    private void performScriptWhenPaging() {
        String scriptName = valueForProperty("script-when-paging", null);
        if (scriptName != null) {
            // When form-when-paging names a form, it must validate or the script is skipped, and
            // its data is passed along. The script runs against the current unit when one exists.
            String identifier = valueForProperty("form-when-paging", null);
            if (identifier == null || validateFormDataForIdentifier(identifier)) {
                HashMap<String, Object> formData = null;
                if (identifier != null) {
                    formData = getFormDataForIdentifier(identifier);
                }
                DisplayUnit disunit = getDisplayUnitAtIndex(mCurrentPane);
                if (disunit != null) {
                    performScriptForDisplayUnit(scriptName, disunit, formData);
                } else {
                    performScript(scriptName, formData);
                }
            }
        }
    }

    private void performActionWhenReachWithPosition(String position) {
        // Position-specific keys win: action-when-reach@first before action-when-reach. The params
        // fall back the same way when the specific set is missing or empty.
        String actionName = String.format("action-when-reach@%s", position);
        actionName = valueForProperty(actionName, null);
        if (actionName == null) {
            actionName = valueForProperty("action-when-reach", null);
        }
        if (actionName != null) {
            String paramsForName = String.format("params-when-reach@%s", position);
            HashMap<String, Object> propertyAsParams = paramsForProperty(paramsForName);
            if (propertyAsParams == null || propertyAsParams.size() == 0) {
                propertyAsParams = paramsForProperty("params-when-reach");
            }
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(propertyAsParams);

            DisplayUnit disunit = getDisplayUnitAtIndex(mCurrentPane);
            if (disunit != null) {
                for (String key : disunit.getDataDict().keySet()) {
                    Object value = disunit.getDataDict().get(key);
                    if (value instanceof String) {
                        String stringValue = (String) value;
                        if (stringValue.length() > 0) {
                            actionParams.setValueForProperty(key, stringValue);
                        }
                    }
                }
            }

            didFireAction(actionName, actionParams);
        }
    }

    private void performScriptWhenReachWithPosition(String position) {
        // Script, form and unit handling match performScriptWhenPaging, with @first or @last keys
        // tried before the generic ones.
        String scriptName = String.format("script-when-reach@%s", position);
        scriptName = valueForProperty(scriptName, null);
        if (scriptName == null) {
            scriptName = valueForProperty("script-when-reach", null);
        }
        if (scriptName != null) {
            String identifier = String.format("form-when-reach@%s", position);
            identifier = valueForProperty(identifier, null);
            if (identifier == null) {
                identifier = valueForProperty("form-when-reach", null);
            }
            if (identifier == null || validateFormDataForIdentifier(identifier)) {
                HashMap<String, Object> formData = null;
                if (identifier != null) {
                    formData = getFormDataForIdentifier(identifier);
                }
                DisplayUnit disunit = getDisplayUnitAtIndex(mCurrentPane);
                if (disunit != null) {
                    performScriptForDisplayUnit(scriptName, disunit, formData);
                } else {
                    performScript(scriptName, formData);
                }
            }
        }
    }

    @Override
    public int getNumberOfPagesInPageScrollView(BKPageScrollView paneScrollView) {
        // The page count is the number of built units, so buildDisplayUnits must run before the
        // pager reloads.
        return mDisplayUnits.size();
    }

    @Override
    public UIView pageScrollViewGetViewForPageAtIndex(BKPageScrollView paneScrollView, int index) {
        // Each page view comes from the owner for the unit at that index.
        return getDataSource().panesViewGetPaneViewForDisplayUnit(this, mDisplayUnits.get(index), index);
    }

    @Override
    public void pageScrollViewWillBeginAnimation(BKPageScrollView paneScrollView) {

    }

    @Override
    public void pageScrollViewDidEndAnimation(BKPageScrollView paneScrollView) {

    }

    @Override
    public void pageScrollViewWillBeginDragging(BKPageScrollView paneScrollView) {

    }

    @Override
    public void pageScrollViewDidEndDragging(BKPageScrollView paneScrollView) {

    }

    @Override
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView paneScrollView, int index, boolean animated) {
        // A repeat report for the same page skips the move handling, but other panes are suspended
        // every time.
        if (index != mCurrentPane) {
            didMoveToPaneAtIndex(index, animated);
        }
        suspendOffscreenPanes();
    }

    @Override
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView paneScrollView, int index) {
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        // Only panes already bound to a catalog get didAppear when loaded.
        if (paneView != null && paneView.getCatalog() != null) {
            paneView.didAppear();
        }
    }

    @Override
    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView paneScrollView, int index) {
        // Panes being unloaded are told they disappear before the pager drops them.
        PanesPaneView paneView = getViewForPaneAtIndex(index);
        if (paneView != null) {
            paneView.didDisappear();
        }
    }

    @Override
    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView paneScrollView) {
        // Overscrolling before the first page fires the "first" reach action and script.
        performActionWhenReachWithPosition("first");
        performScriptWhenReachWithPosition("first");
    }

    @Override
    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView paneScrollView) {
        // Overscrolling past the last page fires the "last" reach action and script.
        performActionWhenReachWithPosition("last");
        performScriptWhenReachWithPosition("last");
    }

    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        // Tile count equals page count, both from mDisplayUnits.
        return mDisplayUnits.size();
    }

    @Override
    public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
        PanesNavibarViewCell navibarViewCell = getDataSource().panesViewGetNavibarCellForDisplayUnit(this, mDisplayUnits.get(index), index);
        // The cell for the current page starts selected; updateNavibarView moves the selection
        // later. didAppear is called only when the cell is bound to a catalog.
        if (index == mPanesView.getCurrentPage()) {
            navibarViewCell.setSelected(true);
        }
        if (navibarViewCell.getCatalog() != null) {
            navibarViewCell.didAppear();
        }

        return navibarViewCell;
    }

    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // Every tile may be displayed.
        return true;
    }

    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        int index;
        // Maps the tile to a page by the same row or column rule. Tapping the current tile does
        // nothing, and the switch is not animated.
        if (mVerticalNavibar) {
            index = indexPath.row;
        }
        else {
            index = indexPath.column;
        }
        if (index != mPanesView.getCurrentPage()) {
            setCurrentPane(index, false);
        }
    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewDidRequestToRefresh(BKTileView tileView) {

    }

    @Override
    public UIView getViewForHeaderInTileView(BKTileView tileView) {
        // The navibar has no header or footer views.
        return null;
    }

    @Override
    public UIView getHiddenViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public UIView getViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public UIView getHiddenViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollViewBase) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollViewBase) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollViewBase) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollViewBase) {
        // A direction counts only after moving more than 10 dp from the last recorded offset, and
        // only strictly inside the scroll range. Scrolling down hides the toolbar once per run and
        // scrolling up shows it. Example at 3× density: last 100, now 140 moves 40 px, more than
        // 30, so it hides and records 140.
        if (mAutoHidesToolbar) {
            float currentOffsetY = scrollViewBase.getScrollY();
            float scrollMargin = Math.abs(mLastScrollOffsetY - currentOffsetY);
            float scrollMaxOffsetY = scrollViewBase.getContentSize().height - scrollViewBase.getBounds().height;
            if (scrollMargin > DisplayUtils.DP2PX(10) && currentOffsetY > 0 && currentOffsetY < scrollMaxOffsetY) {
                if (mLastScrollOffsetY < currentOffsetY) {
                    if (mScrollsToForward && isToolbarVisible()) {
                        hideToolbarAnimated(true);
                    }

                    mScrollsToForward = false;
                }
                else if (mLastScrollOffsetY > currentOffsetY) {
                    if (!mScrollsToForward && !isToolbarVisible()) {
                        showToolbarAnimated(true);
                    }

                    mScrollsToForward = true;
                }

                mLastScrollOffsetY = currentOffsetY;
            }
        }

        // Scroll events are forwarded to an owner that implements Delegate, whether or not
        // auto-hide is on.
        if (getOwner() instanceof Delegate) {
            ((Delegate) getOwner()).scrollViewDidScroll(scrollViewBase);
        }
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollViewBase) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollViewBase, boolean decelerate) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollViewBase) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollViewBase, boolean refreshing) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollViewBase) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollViewBase) {

    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollViewBase) {
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollViewBase, View view) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollViewBase, View view, float value) {

    }

    @Override
    public void release() {
        // After the superclass, the pager, header and navibar are released; the header and navibar
        // only when they exist.
        super.release();
        mPanesView.release();
        if (mHeaderView != null) {
            mHeaderView.release();
        }
        if (mNavibarView != null) {
            mNavibarView.release();
        }
    }
}
