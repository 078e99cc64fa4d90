/*
 * Lays out a list of tiles in a grid inside a scroll view and creates a cell view only for the
 * tiles that fall near the visible area, dropping cells again as they move out of it. The grid is
 * either vertical (columns fixed, rows derived from the tile count), horizontal (rows fixed,
 * columns derived) or a fixed grid with both counts set. A DataSource supplies the tile count, the
 * cells, and the header, footer and hidden header and footer views. A Delegate is told when cells
 * load, appear, unload, are tapped or long-pressed, and receives most scroll events. mCellArray
 * holds one slot per tile, null until that tile is loaded. Layout passes, scroll callbacks and
 * structural edits mostly end by running loadVisibleDividers, loadVisibleTiles and
 * appearVisibleTiles in that order, and reloadData must run first so that the arrays match the
 * data source.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Serves as the delegate of its own inner scroll view, so content offset changes drive tile
 * loading and unloading before most events are passed on to mDelegate.
 */
public class BKTileView extends BKView implements UIScrollView.Delegate {

    // Properties

    protected BKScrollView mScrollView;
    /**
     * Setting only this count gives a horizontal grid whose column count comes from the tile
     * count; zero leaves the row count to be derived. Setters here only store values, which take
     * effect on the next layoutSubviews, updateLayout or reloadData.
     */
    private int mNumberOfRows;
    /**
     * Setting only this count gives a vertical grid whose row count comes from the tile count;
     * zero leaves the column count to be derived.
     */
    private int mNumberOfColumns;
    /**
     * Holds the size of the tile area plus margins only; updateContentSize adds the header and
     * footer along the growing axis before passing it to the scroll view.
     */
    protected Size mContentSize;
    /**
     * Holds the effective tile size, rebuilt from mOriginTileSize by recalcTileSize, which fills
     * any zero dimension from the view's bounds.
     */
    private Size mTileSize;
    /**
     * Holds the tile size as requested by the caller; a zero width or height means that dimension
     * is fitted to the available space.
     */
    protected Size mOriginTileSize;
    private float mTileSpacing;
    private float mHeaderSpacing;
    private float mFooterSpacing;
    private Side mMargin;
    /**
     * Sets how many tiles ahead of the viewport are loaded early. Each use divides it by the fixed
     * row or column count into whole lines, so with 3 columns a count of 5 preloads 1 row and a
     * count of 2 preloads none.
     */
    private int mPreloadCount;
    /**
     * Sets how many tiles behind the viewport stay loaded, converted into whole lines the same way
     * as mPreloadCount.
     */
    private int mKeepCount;
    private UIImage mDividerImage;
    private BKGeometry.BKGravity mDividerGravity;
    private Size mDividerSize;
    /**
     * When set, loadVisibleTiles treats the whole grid as in range, so every tile gets loaded.
     */
    private boolean mEagerLoading;
    private boolean mFooterFloating;
    /**
     * When set, the load passes never unload tiles or dividers that leave the visible range;
     * unloadOffscreenTiles overrides it for one pass.
     */
    private boolean mKeepsOffscreenTiles;
    private boolean mEditing;
    private boolean mScrolling;
    private BKScrollVelocity mScrollVelocity;
    /**
     * When false, tile frames keep each cell's own bounds size and take only their position from
     * the grid.
     */
    private boolean mAutoresizesCells;
    private long mCellAnimationDelay;

    /**
     * Holds one slot per tile, indexed as getTileIndexForRowAndColumn computes it; a slot is null
     * until its tile is loaded.
     */
    protected ArrayList<UIView> mCellArray;
    /**
     * Holds one slot per line along the growing axis, null where no divider is loaded; it can hold
     * more slots than getActualNumberOfDividers reports.
     */
    protected ArrayList<UIImageView> mDividerArray;
    /**
     * Holds the loaded dividers with the newest at the front, so the last element is the divider
     * placed highest among the dividers in the scroll view's child order.
     */
    protected ArrayList<UIImageView> mVisibleDividers;
    private UIView mHeaderView;
    private UIView mFooterView;
    private boolean mHeaderFloating;
    /**
     * Placed just before the content origin, so it is seen only when the content is pulled past
     * its start.
     */
    private UIView mHiddenHeaderView;
    private UIView mHiddenFooterView;
    /**
     * Records the cell under a single-finger touch-down, so touchesEnded can select it; it is
     * cleared on touch-up or cancel.
     */
    protected UIView mTouchedCell;
    /**
     * Holds cells that were loaded but have not yet been announced through
     * tileViewWillDisplayCellAtIndexPath; appearVisibleTiles drains it.
     */
    protected ArrayList<UIView> mCellsToAppear;
    private Delegate mDelegate;
    private DataSource mDataSource;

    // Lifecycle

    public BKTileView(Context context) {
        super(context);
    }

    public BKTileView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Creates the arrays here so that layout passes and reloadData find empty lists instead of
        // null before any data is loaded.
        mDividerArray = new ArrayList<>();
        mCellArray = new ArrayList<>();
        this.setSoundEffectsEnabled(true);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Starts the sizes at zero so that layout math run before reloadData yields empty ranges
        // instead of failing on null fields.
        mContentSize = new Size(0, 0);
        mMargin = new Side(0, 0, 0, 0);
        mTileSize = new Size(0, 0);
        mOriginTileSize = new Size(0, 0);
        mScrollVelocity = new BKScrollVelocity();
        mCellAnimationDelay = 100;
        mAutoresizesCells = true;
        // Registers the long-press recognizer by method name, so the public
        // didLongPressWithGestureRecognizer must keep that exact name.
        initLongPressRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // Makes the scroll view the size of this view and sets it to resize with it; this view's
        // bounds are then used as the viewport size in the paging and scroll-position math.
        mScrollView = new BKScrollView(getContext(), getBounds());
        // flexible width | flexible height
        mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        // A zero colour value leaves the scroll view transparent, so this view's own background
        // shows through.
        mScrollView.setBackgroundColor(0);
        // Registers this view as the scroll view's delegate; every scroll callback below depends
        // on this.
        mScrollView.setDelegate(this);
        this.addView(mScrollView);
    }

    private void initLongPressRecognizer() {
        UILongPressGestureRecognizer longPressRecognizer = new UILongPressGestureRecognizer();
        longPressRecognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
        this.addGestureRecognizer(longPressRecognizer);
    }

    // Base Methods

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // The order matters: fitted tile sizes depend on the bounds, the content size depends on
        // the tile size, and the visible ranges depend on both, so a bounds change re-fits
        // auto-sized tiles before any cells are placed.
        this.recalcTileSize();
        this.recalcContentSize();
        this.updateContentSize();
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    @Override
    public Size getSizeThatFits() {
        // Recomputes only the axes with a fixed count and keeps the current bounds for the others.
        // For example, 3 columns of width 100, spacing 10 and side margins 5 and 5 give 300 + 20 +
        // 10 = 330.
        float width = this.getBounds().width;
        float height = this.getBounds().height;
        if (mNumberOfColumns > 0) {
            width = (mTileSize.width * mNumberOfColumns) + (mTileSpacing * (mNumberOfColumns - 1)) + mMargin.left + mMargin.right;
        }
        if (mNumberOfRows > 0) {
            height = (mTileSize.height * mNumberOfRows) + (mTileSpacing * (mNumberOfRows - 1)) + mMargin.top + mMargin.bottom;
        }
        return new Size(width, height);
    }

    // Delegate Methods (UIScrollView)

    @Override
    public void scrollViewDidScroll(final UIScrollViewBase scrollView) {

        // Records every offset change for the velocity tracker and unlocks it, undoing any
        // lockVelocity from a non-animated programmatic scroll.
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());
        mScrollVelocity.unlockVelocity();

        // While a paging fling is decelerating and the scroll view reports it has reached its
        // page, the per-frame reload is skipped and left to the end-of-deceleration callback.
        if (scrollView.isPagingEnabled() && scrollView.isDecelerating() && scrollView.reachesToPage()) {
            // 다음 scrollViewDidEndDecelerating() 에서 loadVisibleXxx() 호출
        } else {
            this.loadVisibleDividers();
            this.loadVisibleTiles();
            this.appearVisibleTiles();
        }

        // A negative vertical offset means the content is pulled past its start, so the hidden
        // header is laid out again at its position before the origin.
        if (scrollView.getContentOffset().y < 0) {
            this.layoutHiddenHeaderView();
        }

        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginDragging(final UIScrollViewBase scrollView) {
        // Marks a user drag in progress; reloadTileAtIndex will not reload cells while this flag
        // is set, and it is cleared only at the end of deceleration or of a scrolling animation.
        mScrolling = true;
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDragging(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginPulling(final UIScrollViewBase scrollView) {
        // nothing.
    }

    @Override
    public void scrollViewDidEndDragging(final UIScrollViewBase scrollView, boolean decelerate) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDragging(scrollView, decelerate);
        }
    }

    @Override
    public void scrollViewDidEndPulling(final UIScrollViewBase scrollView, boolean refreshing) {
        // nothing.
    }

    @Override
    public void scrollViewWillBeginDeceleration(final UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDeceleration(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(final UIScrollViewBase scrollView) {
        // Captures the final resting offset and ends the scrolling state.
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());
        mScrolling = false;

        // Reloads the visible window once motion stops, which also covers the frames skipped
        // during paging deceleration; the reload is handed to BaseKit.performBlockAfterDelay with
        // a delay of 10 rather than run inline.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                loadVisibleDividers();
                loadVisibleTiles();
                appearVisibleTiles();
            }
        });

        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDecelerating(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(final UIScrollViewBase scrollView) {
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());
        mScrolling = false;

        // Does the same deferred reload as at the end of deceleration, for scrolls driven by an
        // animated setContentOffset or scrollRectToVisible.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                loadVisibleDividers();
                loadVisibleTiles();
                appearVisibleTiles();
            }
        });

        if (mDelegate != null) {
            mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
        }
    }

    @Override
    public void scrollViewDidRequestToRefresh(final UIScrollViewBase scrollView) {
        // Pull-to-refresh requests from the scroll view reach the delegate as a tile-view event
        // rather than as a scroll-view event.
        if (mDelegate != null) {
            mDelegate.tileViewDidRequestToRefresh(this);
        }
    }

    @Override
    public View getViewForZoomingInScrollView(final UIScrollViewBase scrollView) {
        // Returning null gives the scroll view nothing to zoom.
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(final UIScrollViewBase scrollView, final View view) {
        // nothing.
    }

    @Override
    public void scrollViewDidZoom(final UIScrollViewBase scrollView) {
        // nothing.
    }

    @Override
    public void scrollViewDidEndZooming(final UIScrollViewBase scrollView, final View view, float scale) {
        // nothing.
    }

    // Public Methods

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setNumberOfRows(int numberOfRows) {
        mNumberOfRows = numberOfRows;
    }

    public int getNumberOfRows() {
        return mNumberOfRows;
    }

    public void setNumberOfColumns(int numberOfColumns) {
        mNumberOfColumns = numberOfColumns;
    }

    public int getNumberOfColumns() {
        return mNumberOfColumns;
    }

    public void setTileSize(Size tileSize) {
        // Stores the requested size and recomputes the effective size at once, so a zero component
        // is fitted against the current bounds and tile count.
        mOriginTileSize = tileSize;
        this.recalcTileSize();
    }

    public Size getTileSize() {
        return mTileSize;
    }

    public void setTileSpacing(float tileSpacing) {
        mTileSpacing = tileSpacing;
    }

    public float getTileSpacing() {
        return mTileSpacing;
    }

    public void setHeaderSpacing(float spacing) {
        mHeaderSpacing = spacing;
    }

    public float getHeaderSpacing() {
        return mHeaderSpacing;
    }

    public void setFooterSpacing(float spacing) {
        mFooterSpacing = spacing;
    }

    public float getFooterSpacing() {
        return mFooterSpacing;
    }

    public void setMargin(Side margin) {
        mMargin = margin;
    }

    public Side getMargin() {
        return mMargin;
    }

    public void setPreloadCount(int preloadCount) {
        // Takes effect in whole lines only; see mPreloadCount.
        mPreloadCount = preloadCount;
    }

    public int getPreloadCount() {
        return mPreloadCount;
    }

    public void setKeepCount(int keepCount) {
        mKeepCount = keepCount;
    }

    public int getKeepCount() {
        return mKeepCount;
    }

    public void setDividerImage(UIImage dividerImage) {
        mDividerImage = dividerImage;
    }

    public UIImage getDividerImage() {
        return mDividerImage;
    }

    public void setDividerGravity(BKGeometry.BKGravity dividerGravity) {
        mDividerGravity = dividerGravity;
    }

    public BKGeometry.BKGravity getDividerGravity() {
        return mDividerGravity;
    }

    public void setDividerSize(Size dividerSize) {
        mDividerSize = dividerSize;
    }

    public Size getDividerSize() {
        return mDividerSize;
    }

    public void setEagerLoading(boolean eagerLoading) {
        mEagerLoading = eagerLoading;
    }

    public boolean isEagerLoading() {
        return mEagerLoading;
    }

    public void setHeaderFloating(boolean floating) {
        mHeaderFloating = floating;
    }

    public boolean isHeaderFloating() {
        return mHeaderFloating;
    }

    public void setFooterFloating(boolean floating) {
        mFooterFloating = floating;
    }

    public boolean isFooterFloating() {
        return mFooterFloating;
    }

    public void setKeepsOffscreenTiles(boolean keepsOffscreenTiles) {
        mKeepsOffscreenTiles = keepsOffscreenTiles;
    }

    public boolean keepsOffScreenTiles() {
        return mKeepsOffscreenTiles;
    }

    public void setCellAnimationDelay(long cellAnimationDelay) {
        mCellAnimationDelay = cellAnimationDelay;
    }

    public long getCellAnimationDelay() {
        return mCellAnimationDelay;
    }

    public void setRefreshMode(boolean refreshMode) {
        // Passes the call to the inner scroll view, so it needs initSubviews to have run.
        mScrollView.setRefreshMode(refreshMode);
    }

    public boolean isRefreshMode() {
        return mScrollView.isRefreshMode();
    }

    public BKScrollVelocity getScrollVelocity() {
        return mScrollVelocity;
    }

    public boolean isScrolling() {
        return mScrolling;
    }


    public boolean isScrollable() {
        // Compares the scroll view's content size with this view's own bounds; either axis
        // overflowing counts as scrollable.
        if (mScrollView.getContentSize().width > this.getBounds().width) {
            return true;
        }
        if (mScrollView.getContentSize().height > this.getBounds().height) {
            return true;
        }
        return false;
    }

    public boolean isHorizontalDirection() {
        // Both counts set gives a fixed grid that is neither horizontal nor vertical, and both
        // methods return false.
        return mNumberOfRows > 0 && mNumberOfColumns == 0;
    }

    public boolean isVerticalDirection() {
        return mNumberOfColumns > 0 && mNumberOfRows == 0;
    }

    public void reloadData() {
        // Existing cells are unloaded first, through unloadAppearedTiles, so the delegate gets an
        // unload callback for each one before the arrays are discarded.
        if (mCellArray != null) {
            this.unloadAppearedTiles();
            this.destroyCellArray();
            this.destroyDividerArray();
        }
        // Builds the cell slots before fitting the tile size, because the derived row or column
        // count comes from the tile count; this needs a non-null data source.
        this.buildCellArray();
        this.recalcTileSize();

        // The divider count depends on the tile size, so it is built after recalcTileSize.
        this.buildDividerArray();
        this.recalcContentSize();

        // Headers and footers are fetched before updateContentSize because their sizes are added
        // to the scrollable content.
        this.loadHeaderView();
        this.loadFooterView();
        this.loadHiddenHeaderView();
        this.loadHiddenFooterView();
        this.updateContentSize();

        // Returns to the origin, so a reload always starts at the top or left, and then fills the
        // window there.
        this.resetContentOffset();
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();

        mScrollVelocity.reset();
    }

    public void updateLayout() {
        // Re-runs layout for new spacing, margins or bounds without asking the data source again:
        // loaded cells are only re-framed, and the tile size itself is not recomputed here.
        this.resizeDividerArray();
        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(false);
        this.layoutHeaderView();
        this.layoutFooterView();
        this.layoutFooterView();
        this.layoutHiddenFooterView();

        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    public Size getContentSize() {
        return mScrollView.getContentSize();
    }

    public void setContentOffset(Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public void setContentOffset(Point contentOffset, boolean animated) {
        mScrollView.setContentOffset(contentOffset, animated);
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mScrollView.setPagingEnabled(pagingEnabled);
    }

    public boolean isPagingEnabled() {
        return mScrollView.isPagingEnabled();
    }

    public void setShowsScrollIndicator(boolean show) {
        mScrollView.setShowsHorizontalScrollIndicator(show);
        mScrollView.setShowsVerticalScrollIndicator(show);
    }

    public boolean showsScrollIndicator() {
        return mScrollView.showsHorizontalScrollIndicator();
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollView.setScrollsToTop(scrollsToTop);
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollView.scrollsToTop();
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public void setAlwaysBounceHorizontal(boolean alwaysBounceHorizontal) {
        mScrollView.setAlwaysBounceHorizontal(alwaysBounceHorizontal);
    }

    public boolean alwaysBounceHorizontal() {
        return mScrollView.alwaysBounceHorizontal();
    }

    public void setAlwaysBounceVertical(boolean alwaysBounceVertical) {
        mScrollView.setAlwaysBounceVertical(alwaysBounceVertical);
    }

    public boolean alwaysBounceVertical() {
        return mScrollView.alwaysBounceVertical();
    }

    public void setHeaderView(UIView headerView) {
        // The new view is only stored here, not added to the scroll view; loadHeaderView adds it
        // during reloadData, but only if the data source is null, since otherwise the data
        // source's header replaces it.
        if (mHeaderView != null) {
            mHeaderView.removeFromSuperview();
            mHeaderView = null;
        }
        mHeaderView = headerView;
    }

    public UIView getHeaderView() {
        return mHeaderView;
    }

    public void setFooterView(UIView footerView) {
        // The new view is only stored here, not added to the scroll view; loadFooterView adds it
        // during reloadData, but only if the data source is null, since otherwise the data
        // source's footer replaces it.
        if (mFooterView != null) {
            mFooterView.removeFromSuperview();
            mFooterView = null;
        }
        mFooterView = footerView;
    }

    public UIView getFooterView() {
        return mFooterView;
    }

    public int getNumberOfTiles() {
        if (mCellArray != null) {
            return mCellArray.size();
        }
        return 0;
    }

    public ArrayList<UIView> getVisibleCells() {
        // Returns every loaded cell, including preloaded and kept cells that are off screen, and
        // not only those inside the viewport.
        ArrayList<UIView> cells = new ArrayList<>();
        ArrayList<UIView> cellArray = NSArray.safeArray(mCellArray);
        for (UIView cell : cellArray) {
            if (cell != null) {
                cells.add(cell);
            }
        }
        return cells;
    }

    public void setEditing(boolean editing) {
        // Updates the cells loaded now; cells loaded later pick up mEditing in
        // loadTileForRowAndColumn and replaceCellForTileAtIndexPath.
        mEditing = editing;
        ArrayList<UIView> cells = this.getVisibleCells();
        for (View cell : cells) {
            if (cell instanceof BKTileViewCell) {
                ((BKTileViewCell)cell).setEditing(mEditing);
            }
        }
    }

    public boolean isEditing() {
        return mEditing;
    }

    public void insertTileAtIndex(int index, boolean animated) {
        // Inserts an empty slot, shifting later tiles by one index; loaded cells after it are
        // moved by layoutTilesAnimated, and the new slot is filled by loadVisibleTiles if it is in
        // range. The data source must already report the new tile at this index.
        mCellArray.add(index, null);
        this.resizeDividerArray();
        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(animated);
        this.layoutFooterView();
        this.layoutHiddenFooterView();

        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    public void deleteTileAtIndex(int index, boolean animated) {
        // The view is taken off the scroll view before its slot is removed, because after the
        // removal its index points at the next tile.
        UIView cell = mCellArray.get(index);
        if (cell != null) {
            cell.removeFromSuperview();
        }
        mCellArray.remove(index);
        this.resizeDividerArray();

        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(animated);
        this.layoutFooterView();
        this.layoutHiddenFooterView();

        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    public void insertTilesAtIndexes(IndexSet indexes, boolean animated) {
        // Each add shifts later slots by one, so every index refers to a position after the
        // inserts that come earlier in the set's iteration order.
        for (Integer index : indexes) {
            mCellArray.add(index, null);
        }
        this.resizeDividerArray();

        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(animated);
        this.layoutFooterView();
        this.layoutHiddenFooterView();

        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    public void deleteTilesAtIndexes(IndexSet indexes, boolean animated) {
        // All views are taken off while the indexes still match the old array, and only then are
        // the slots removed in a single call.
        for (Integer index : indexes) {
            UIView cell = mCellArray.get(index);
            if (cell != null) {
                cell.removeFromSuperview();
            }
        }
        NSArray.removeObjectsAtIndexes(mCellArray, indexes);
        this.resizeDividerArray();

        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(animated);
        this.layoutFooterView();
        this.layoutHiddenFooterView();

        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    public void reloadTileAtIndex(int index) {
        // A loaded cell is unloaded, with its delegate callback, even while scrolling; it is
        // loaded again only when no drag is in progress, and otherwise the slot stays empty until
        // a later load pass fills it.
        IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
        if (mCellArray.get(index) != null) {
            this.unloadTileForRowAndColumn(indexPath.row, indexPath.column);
        }

        if (!mScrolling) {
            this.loadTileForRowAndColumn(indexPath.row, indexPath.column);
            if (this.canDisplayCellAtIndexPath(indexPath)) {
                this.willDisplayCellAtIndexPath(indexPath);
            }
        }
    }

    public void reloadHeaderView() {
        // A new header changes where tiles and the footer start along the growing axis, so both
        // are laid out again after the content size update.
        this.loadHeaderView();
        this.loadHiddenHeaderView();
        this.updateContentSize();
        this.layoutTilesAnimated(false);
        this.layoutFooterView();
        this.layoutHiddenFooterView();
    }

    public void reloadFooterView() {
        this.loadFooterView();
        this.loadHiddenFooterView();
        this.updateContentSize();
    }

    public void updateHeaderView(UIView headerView) {
        // Unlike setHeaderView, this adds the new view to the scroll view at once and bypasses the
        // data source.
        if (mHeaderView != null) {
            mScrollView.removeView(mHeaderView);
            mHeaderView = null;
        }
        mHeaderView = headerView;
        mScrollView.addView(mHeaderView);

        this.updateContentSize();
        this.layoutHeaderView();
    }

    public void updateFooterView(UIView footerView) {
        // Unlike setFooterView, this adds the new view to the scroll view at once and bypasses the
        // data source.
        if (mFooterView != null) {
            mScrollView.removeView(mFooterView);
            mFooterView = null;
        }
        mFooterView = footerView;
        mScrollView.addView(mFooterView);

        this.updateContentSize();
        this.layoutFooterView();
    }

    public void finishRefreshing() {
        mScrollView.finishRefreshing();
    }

    public boolean isRefreshing() {
        return mScrollView.isRefreshing();
    }

    public void replaceCellForTileAtIndexPath(UIView cell, IndexPath indexPath) {
        // An index past the end is ignored. The replaced cell gets the unload callback and is
        // removed, and the new cell is placed just above the topmost divider, so dividers stay
        // beneath it. The new cell is not queued for the will-display callback.
        int index = this.getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
        if (index < NSArray.safeArray(mCellArray).size()) {
            UIView previousCell = mCellArray.get(index);
            if (previousCell != null) {
                if (mDelegate != null) {
                    mDelegate.tileViewWillUnloadCellAtIndexPath(this, indexPath);
                }
                previousCell.removeFromSuperview();
                previousCell.release();
            }
            cell.setFrame(this.getTileFrameForRowAndColumn(indexPath.row, indexPath.column));
            if (cell instanceof BKTileViewCell) {
                ((BKTileViewCell)cell).setEditing(mEditing);
            }
            View topmostDivider = this.getTopmostVisibleDivider();
            int dividerIndex = 0;
            if (topmostDivider != null) {
                dividerIndex = mScrollView.indexOfChild(topmostDivider) + 1;
            }
            mScrollView.addView(cell, dividerIndex);
            mCellArray.set(index, cell);
            if (mDelegate != null) {
                mDelegate.tileViewDidLoadCellAtIndexPath(this, indexPath);
            }
        }
    }

    public void unloadCellForTileAtIndexPath(IndexPath indexPath) {
        // Empties one slot with the same steps as a scroll-driven unload: it leaves the
        // pending-appear list, the delegate is told, the view is removed and then released.
        int index = this.getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
        if (index < NSArray.safeArray(mCellArray).size()) {
            UIView cell = mCellArray.get(index);
            if (cell != null) {
                if (mCellsToAppear.contains(cell)) {
                    mCellsToAppear.remove(cell);
                }
                if (mDelegate != null) {
                    mDelegate.tileViewWillUnloadCellAtIndexPath(this, indexPath);
                }
                cell.removeFromSuperview();
                mCellArray.set(index, null);
                cell.release();
            }
        }
    }

    public UIView getCellForTileAtIndexPath(IndexPath indexPath) {
        int index = this.getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
        if (index < NSArray.safeArray(mCellArray).size()) {
            return mCellArray.get(index);
        }
        return null;
    }

    public IndexPath getIndexPathForCell(View cell) {
        // Yields null for a view that is not in a slot, for example a cell that has already been
        // unloaded.
        int index = mCellArray.indexOf(cell);
        if (index >= 0) {
            return this.getIndexPathForTileAtIndex(index);
        }
        return null;
    }

    public IndexPath getIndexPathForTileAtPoint(Point point) {
        // The point is in this view's coordinates, so the content offset is added to reach content
        // coordinates; the header is subtracted only on the growing axis. With tile height 90 and
        // spacing 10, top 395 gives row 3, whose tile ends at 390, so the point lies in a gap and
        // null is returned.
        float top = mScrollView.getContentOffset().y + point.y - mMargin.top;
        if (mNumberOfRows == 0) {
            top -= this.getHeaderHeight();
        }
        if (top < 0) {
            return null;
        }
        int row = (int)(top / (mTileSize.height + mTileSpacing));
        float nextTop = ((row + 1) * mTileSize.height) + (row * mTileSpacing);
        if (top > nextTop) {
            return null;
        }

        float left = mScrollView.getContentOffset().x + point.x - mMargin.left;
        if (mNumberOfColumns == 0) {
            left -= this.getHeaderWidth();
        }
        int column = (int)(left / (mTileSize.width + mTileSpacing));
        if (left < 0) {
            return null;
        }
        float nextLeft = ((column + 1) * mTileSize.width) + (column * mTileSpacing);
        if (left > nextLeft) {
            return null;
        }
        int index = this.getTileIndexForRowAndColumn(row, column);
        // Rejects positions in the unfilled part of the last partial line.
        if (index >= NSArray.safeArray(mCellArray).size()) {
            return null;
        }

        return new IndexPath(row, column);
    }

    public int getIndexForTileAtIndexPath(IndexPath indexPath) {
        return this.getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
    }

    public IndexPath getIndexPathForTileAtIndex(int index) {
        int row;
        int column;
        // Inverts getTileIndexForRowAndColumn. With 3 columns, index 7 gives row 2, column 1; with
        // 2 fixed rows, index 7 gives row 1, column 3. A zero column count needs a non-zero row
        // count here.
        if (mNumberOfColumns > 0) {
            column = index % mNumberOfColumns;
            row = index / mNumberOfColumns;
        } else {
            row = index % mNumberOfRows;
            column = index / mNumberOfRows;
        }
        return new IndexPath(row, column);
    }

    public boolean isHeaderViewVisible() {
        // Tests the header frame against the viewport in content coordinates; the header must be
        // non-null.
        float x = mScrollView.getContentOffset().x;
        float y = mScrollView.getContentOffset().y;
        float width = mScrollView.getBounds().width;
        float height = mScrollView.getBounds().height;
        return mHeaderView.getFrame().intersects(new Rect(x, y, width, height));
    }

    public boolean isFooterViewVisible() {
        // The viewport is stretched forward by the preload lines, so this turns true shortly
        // before the footer actually scrolls into view.
        float scrollPreloadOffsetX = mNumberOfColumns == 0 && mNumberOfRows > 0 ? (mTileSize.width + mTileSpacing) * (mPreloadCount / mNumberOfRows) : 0;
        float scrollPreloadOffsetY = mNumberOfRows == 0 && mNumberOfColumns > 0 ? (mTileSize.height + mTileSpacing) * (mPreloadCount / mNumberOfColumns) : 0;
        float x = mScrollView.getContentOffset().x;
        float y = mScrollView.getContentOffset().y;
        float width = mScrollView.getBounds().width + scrollPreloadOffsetX;
        float height = mScrollView.getBounds().height + scrollPreloadOffsetY;
        return mFooterView.getFrame().intersects(new Rect(x, y, width, height));
    }

    public boolean isCellVisible(UIView cell, boolean ignorePreloading) {
        float scrollPreloadOffsetX;
        float scrollPreloadOffsetY;
        // This builds the same window the load passes use. Unless ignorePreloading is set, it
        // starts keep lines before the offset and ends preload lines past the viewport. With 3
        // columns, tile height 90, spacing 10 and mKeepCount 6, it starts 200 above the offset.
        if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            scrollPreloadOffsetX = (mTileSize.width + mTileSpacing) * (mPreloadCount / mNumberOfRows);
        } else {
            scrollPreloadOffsetX = 0;
        }
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            scrollPreloadOffsetY = (mTileSize.height + mTileSpacing) * (mPreloadCount / mNumberOfColumns);
        } else {
            scrollPreloadOffsetY = 0;
        }
        float scrollKeepOffsetX;
        if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            scrollKeepOffsetX = (mTileSize.width + mTileSpacing) * (mKeepCount / mNumberOfRows);
        } else {
            scrollKeepOffsetX = 0;
        }
        float scrollKeepOffsetY;
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            scrollKeepOffsetY = (mTileSize.height + mTileSpacing) * (mKeepCount / mNumberOfColumns);
        } else {
            scrollKeepOffsetY = 0;
        }

        float x = mScrollView.getContentOffset().x - (ignorePreloading ? 0 : scrollKeepOffsetX);
        float y = mScrollView.getContentOffset().y - (ignorePreloading ? 0 : scrollKeepOffsetY);
        float width = mScrollView.getBounds().width + (ignorePreloading ? 0 : scrollKeepOffsetX + scrollPreloadOffsetX);
        float height = mScrollView.getBounds().height + (ignorePreloading ? 0 : scrollKeepOffsetY + scrollPreloadOffsetY);
        return cell.getFrame().intersects(new Rect(x, y, width, height));
    }

    public int getNumberOfPages() {
        // Vertical overflow is checked first, and the ratio is rounded to the nearest page:
        // content 2500 over height 1000 gives 2.5 + 0.5, which truncates to 3.
        if (mScrollView.getContentSize().height > this.getBounds().height && this.getBounds().height > 0) {
            // Vertical Scroll
            return (int)(mScrollView.getContentSize().height / this.getBounds().height + 0.5f);
        } else if (mScrollView.getContentSize().width > this.getBounds().width && this.getBounds().width > 0) {
            // Horizontal Scroll
            return (int)(mScrollView.getContentSize().width / this.getBounds().width + 0.5f);
        } else {
            return 0;
        }
    }

    public int getCurrentPage() {
        // Counts a partial page as the next page: an offset of 1200 with height 1000 gives 1, then
        // 1200 is past top 1000, so the result is 2; an offset of exactly 1000 gives 1.
        if (mScrollView.getContentSize().height > this.getBounds().height && this.getBounds().height > 0) {
            // Vertical Scroll
            int pageNumber = (int)(mScrollView.getContentOffset().y / this.getBounds().height);
            float top = pageNumber * this.getBounds().height;
            if (mScrollView.getContentOffset().y > top) {
                pageNumber++;
            }
            return pageNumber;
        } else if (mScrollView.getContentSize().width > this.getBounds().width && this.getBounds().width > 0) {
            // Horizontal Scroll
            int pageNumber = (int)(mScrollView.getContentOffset().x / this.getBounds().width);
            float left = pageNumber * this.getBounds().width;
            if (mScrollView.getContentOffset().x > left) {
                pageNumber++;
            }
            return pageNumber;
        } else {
            return 0;
        }
    }

    public void moveToPageAtIndex(int pageNumber, boolean animated) {
        // Page n starts at n times the view height. A jump without animation locks the velocity
        // tracker, which scrollViewDidScroll unlocks after recording the new offset.
        if (mScrollView.getContentSize().height > this.getBounds().height && this.getBounds().height > 0) {
            // Vertical Scroll
            float x = mScrollView.getContentOffset().x;
            float y = pageNumber * this.getBounds().height;
            float width = this.getBounds().width;
            float height = this.getBounds().height;
            Rect rect = new Rect(x, y, width, height);
            if (!animated) {
                mScrollVelocity.lockVelocity();
            }
            mScrollView.scrollRectToVisible(rect, animated);
        } else if (mScrollView.getContentSize().width > this.getBounds().width && this.getBounds().width > 0) {
            // Horizontal Scroll
            float x = pageNumber * this.getBounds().width;
            float y = mScrollView.getContentOffset().y;
            float width = this.getBounds().width;
            float height = this.getBounds().height;
            Rect rect = new Rect(x, y, width, height);
            if (!animated) {
                mScrollVelocity.lockVelocity();
            }
            mScrollView.scrollRectToVisible(rect, animated);
        }
    }

    public void scrollToTopAnimated(boolean animated) {
        mScrollView.setContentOffset(new Point(0,0), animated);
    }

    public void scrollToBottomAnimated(boolean animated) {
        // todo: implementation
    }

    public boolean reachesToTop(boolean considerHeaderHeight) {
        // With considerHeaderHeight set, any offset still inside the header counts as the top;
        // otherwise the scroll view decides.
        if (considerHeaderHeight && mScrollView.getContentOffset().y <= this.getHeaderHeight()) {
            // considered header height
            return true;
        } else {
            return mScrollView.reachesToTop();
        }
    }

    public void scrollTileAtIndexPathToVisible(IndexPath indexPath, boolean animated) {
        // Finds the tile's leading edge, less one spacing for tiles after the first. If its far
        // edge lies past the viewport, the tile is aligned to the viewport's end: tile width 100,
        // spacing 10, column 5, width 400 and offset 0 give 540, then 540 - 290 = 250. Otherwise
        // the offset moves back only if the tile starts before it.
        float x = mMargin.left + ((mTileSize.width + mTileSpacing) * indexPath.column) - (indexPath.column > 0 ? mTileSpacing : 0);
        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }
        if ((x - mScrollView.getContentOffset().x) + mTileSize.width > this.getBounds().width) {
            x -= this.getBounds().width - (mTileSize.width + mTileSpacing);
        } else {
            x = Math.min(x, mScrollView.getContentOffset().x);
        }
        float y = mMargin.top + ((mTileSize.height + mTileSpacing) * indexPath.row) - (indexPath.row > 0 ? mTileSpacing : 0);
        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }
        if ((y - mScrollView.getContentOffset().y) + mTileSize.height > this.getBounds().height) {
            y -= this.getBounds().height - (mTileSize.height + mTileSpacing);
        } else {
            y = Math.min(y, mScrollView.getContentOffset().y);
        }
        if (!animated) {
            mScrollVelocity.lockVelocity();
        }
        mScrollView.setContentOffset(new Point(x, y), animated);
    }

    public void scrollTileAtIndexPathToTop(IndexPath indexPath, boolean animated) {
        float x = mMargin.left + ((mTileSize.width + mTileSpacing) * indexPath.column) - (indexPath.column > 0 ? mTileSpacing : 0);
        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }
        float y = mMargin.top + ((mTileSize.height + mTileSpacing) * indexPath.row) - (indexPath.row > 0 ? mTileSpacing : 0);
        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }
        // The target is clamped to the range from 0 to the content size minus the bounds; when the
        // content is smaller than the view, that upper limit is negative and the outer max yields
        // 0.
        float scrollMaxOffsetX = mScrollView.getContentSize().width - this.getBounds().width;
        float scrollMaxOffsetY = mScrollView.getContentSize().height - this.getBounds().height;
        x = Math.max(Math.min(x, scrollMaxOffsetX), 0);
        y = Math.max(Math.min(y, scrollMaxOffsetY), 0);
        if (!animated) {
            mScrollVelocity.lockVelocity();
        }
        mScrollView.setContentOffset(new Point(x, y), animated);
    }

    public void scrollTileAtIndexPathToBottom(IndexPath indexPath, boolean animated) {
        // Subtracts the viewport size less the tile size, so the tile's far edge lines up with the
        // viewport's end, then clamps as the other scroll methods do.
        float x = mMargin.left + ((mTileSize.width + mTileSpacing) * indexPath.column) - (indexPath.column > 0 ? mTileSpacing : 0) - (this.getBounds().width - mTileSize.width);
        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }
        float y = mMargin.top + ((mTileSize.height + mTileSpacing) * indexPath.row) - (indexPath.row > 0 ? mTileSpacing : 0) - (this.getBounds().height - mTileSize.height);
        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }
        float scrollMaxOffsetX = mScrollView.getContentSize().width - this.getBounds().width;
        float scrollMaxOffsetY = mScrollView.getContentSize().height - this.getBounds().height;
        x = Math.max(Math.min(x, scrollMaxOffsetX), 0);
        y = Math.max(Math.min(y, scrollMaxOffsetY), 0);
        if (!animated) {
            mScrollVelocity.lockVelocity();
        }
        mScrollView.setContentOffset(new Point(x, y), animated);
    }

    public void scrollTileAtIndexPathToCenter(IndexPath indexPath, boolean animated) {
        // Subtracts half of the viewport size less the tile size, which centres the tile before
        // the same clamping.
        float x = mMargin.left + ((mTileSize.width + mTileSpacing) * indexPath.column) - (indexPath.column > 0 ? mTileSpacing : 0) - ((this.getBounds().width - mTileSize.width) / 2);
        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }
        float y = mMargin.top + ((mTileSize.height + mTileSpacing) * indexPath.row) - (indexPath.row > 0 ? mTileSpacing : 0) - ((this.getBounds().height - mTileSize.height) / 2);
        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }
        float scrollMaxOffsetX = mScrollView.getContentSize().width - this.getBounds().width;
        float scrollMaxOffsetY = mScrollView.getContentSize().height - this.getBounds().height;
        x = Math.max(Math.min(x, scrollMaxOffsetX), 0);
        y = Math.max(Math.min(y, scrollMaxOffsetY), 0);
        if (!animated) {
            mScrollVelocity.lockVelocity();
        }
        mScrollView.setContentOffset(new Point(x, y), animated);
    }

    public void unloadOffscreenTiles() {
        // Turns off the keep flag for one load pass, so every out-of-range tile and divider is
        // unloaded, then restores the caller's setting.
        boolean keepsOffscreenTiles = mKeepsOffscreenTiles;
        mKeepsOffscreenTiles = false;
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
        mKeepsOffscreenTiles = keepsOffscreenTiles;
    }

    // Private Methods

    private void recalcTileSize() {
        // Copies the requested size so that mOriginTileSize keeps its zeros for the next fitting.
        mTileSize = new Size(mOriginTileSize.width, mOriginTileSize.height);

        if (mTileSize.width == 0) {
            // Fits the width to the bounds: width 320, 3 columns, margins 10 and 10, and spacing 5
            // give (320 - 20 - 10) / 3 = 96.67. A horizontal grid also subtracts the header and
            // divides by every derived column, and with no columns the width stays 0.
            int numColumns = this.getActualNumberOfColumns();
            if (numColumns > 0) {
                float width = this.getBounds().width;
                if (mNumberOfColumns == 0) {
                    width -= this.getHeaderWidth();
                }
                width -= mMargin.left + mMargin.right;
                width -= (numColumns - 1) * mTileSpacing;
                width = width / numColumns;
                mTileSize.width = width;
            }
        }

        if (mTileSize.height == 0) {
            int numRows = this.getActualNumberOfRows();
            if (numRows > 0) {
                float height = this.getBounds().height;
                if (mNumberOfRows == 0) {
                    height -= this.getHeaderHeight();
                }
                height -= mMargin.top + mMargin.bottom;
                height -= (numRows - 1) * mTileSpacing;
                height = height / numRows;
                mTileSize.height = height;
            }
        }
    }

    private void recalcContentSize() {
        // The content spans n tiles with n - 1 gaps plus margins: 4 rows of 90 with spacing 10 and
        // margins 10 and 10 give 400 - 10 + 20 = 410. With no rows and no columns it stays zero,
        // margins included.
        int numRows = this.getActualNumberOfRows();
        int numColumns = this.getActualNumberOfColumns();
        mContentSize = new Size(0, 0);
        if (numRows > 0 || numColumns > 0) {
            float contentWidth = (mTileSize.width + mTileSpacing) * numColumns;
            if (numColumns > 0) {
                contentWidth -= mTileSpacing;
            }
            contentWidth += mMargin.left + mMargin.right;
            float contentHeight = (mTileSize.height + mTileSpacing) * numRows;
            if (numRows > 0) {
                contentHeight -= mTileSpacing;
            }
            contentHeight += mMargin.top + mMargin.bottom;
            mContentSize = new Size(contentWidth, contentHeight);
        }
    }

    private void updateContentSize() {
        float contentWidth = mContentSize.width;
        float contentHeight = mContentSize.height;
        // Header and footer extents, each including its spacing, are added only along the axis
        // that grows with the tile count.
        if (mNumberOfColumns == 0) {
            contentWidth += this.getHeaderWidth() + this.getFooterWidth();
        }
        if (mNumberOfRows == 0) {
            contentHeight += this.getHeaderHeight() + this.getFooterHeight();
        }
        mScrollView.setContentSize(new Size(contentWidth, contentHeight));
    }

    private void resetContentOffset() {
        mScrollView.setContentOffset(new Point(0,0));
    }

    private void buildCellArray() {
        // Calls the data source without a null check, so one must be set before reloadData; every
        // slot starts empty.
        int numberOfTiles = mDataSource.getNumberOfTilesInTileView(this);
        mCellArray = new ArrayList(numberOfTiles);
        for (int i = 0; i < numberOfTiles; i++) {
            mCellArray.add(null);
        }
        mCellsToAppear = new ArrayList();
    }

    private void destroyCellArray() {
        // Removes views without delegate callbacks; within reloadData, unloadAppearedTiles has
        // already sent them.
        for (UIView cell : mCellArray) {
            if (cell != null) {
                cell.removeFromSuperview();
            }
        }
        mCellArray = null;
        mCellsToAppear = null;
    }

    private void buildDividerArray() {
        // Depends on mTileSize, so it must run after recalcTileSize.
        int numberOfDividers = this.getActualNumberOfDividers();
        mDividerArray = new ArrayList(numberOfDividers);
        for (int i = 0; i < numberOfDividers; i++) {
            mDividerArray.add(null);
        }
        mVisibleDividers = new ArrayList();
    }

    private void destroyDividerArray() {
        for (UIImageView divider : mDividerArray) {
            if (divider != null) {
                divider.removeFromSuperview();
            }
        }
        mDividerArray = null;
        mVisibleDividers = null;
    }

    private void resizeDividerArray() {
        int minNumberOfDividers = this.getActualNumberOfDividers();
        int currentNumberOfDividers = mDividerArray.size();
        // Only appends slots and never trims them, so after deletions the array can be longer than
        // the current divider count; loadVisibleDividers walks only up to that count.
        int numberOfAppendingDividers = Math.max(minNumberOfDividers - currentNumberOfDividers, 0);
        for (int i = 0; i < numberOfAppendingDividers; i++) {
            mDividerArray.add(null);
        }
    }

    private void loadHeaderView() {
        // With a data source, the old header is removed and released and the data source's view
        // replaces it, which may be null; without one, the view given to setHeaderView is added
        // instead.
        if (mDataSource != null) {
            if (mHeaderView != null) {
                mHeaderView.removeFromSuperview();
                mHeaderView.release();
            }
            mHeaderView = mDataSource.getViewForHeaderInTileView(this);
        }
        if (mHeaderView != null) {
            mScrollView.addView(mHeaderView);
        }
        this.layoutHeaderView();
    }

    private void layoutHeaderView() {
        if (mHeaderView != null) {
            // Keeps the header's own size and pins it to the content origin; tiles are shifted
            // past it by getHeaderWidth or getHeaderHeight.
            float width = mHeaderView.getBounds().width;
            float height = mHeaderView.getBounds().height;
            float x = 0;
            float y = 0;
            mHeaderView.setFrame(new Rect(x, y, width, height));
        }
    }

    private void loadFooterView() {
        if (mDataSource != null) {
            if (mFooterView != null) {
                mFooterView.removeFromSuperview();
                mFooterView.release();
            }
            mFooterView = mDataSource.getViewForFooterInTileView(this);
        }
        if (mFooterView != null) {
            mScrollView.addView(mFooterView);
        }
        this.layoutFooterView();
    }

    private void layoutFooterView() {
        if (mFooterView != null) {
            float width = mFooterView.getBounds().width;
            float height = mFooterView.getBounds().height;
            // Places the footer after the header, the tile area and the footer spacing on the
            // growing axis, and at 0 on the other axis: a header extent of 60, content height 410
            // and footer spacing 20 give y = 490.
            float x = (mNumberOfColumns == 0 ? this.getHeaderWidth() + mContentSize.width + mFooterSpacing : 0);
            float y = (mNumberOfRows == 0 ? this.getHeaderHeight() + mContentSize.height + mFooterSpacing : 0);
            mFooterView.setFrame(new Rect(x, y, width, height));
        }
    }

    private void loadHiddenHeaderView() {
        if (mDataSource != null) {
            if (mHiddenHeaderView != null) {
                mHiddenHeaderView.removeFromSuperview();
                mHiddenHeaderView.release();
            }
            mHiddenHeaderView = mDataSource.getHiddenViewForHeaderInTileView(this);
        }
        if (mHiddenHeaderView != null) {
            mScrollView.addView(mHiddenHeaderView);
        }
        this.layoutHiddenHeaderView();
    }

    private void layoutHiddenHeaderView() {
        if (mHiddenHeaderView != null) {
            float width = mHiddenHeaderView.getBounds().width;
            float height = mHiddenHeaderView.getBounds().height;
            // A negative coordinate equal to its own size puts it just before the origin, outside
            // the normal content area.
            float x = (mNumberOfColumns == 0 ? -mHiddenHeaderView.getBounds().width : 0);
            float y = (mNumberOfRows == 0 ? -mHiddenHeaderView.getBounds().height : 0);
            mHiddenHeaderView.setFrame(new Rect(x, y, width, height));
        }
    }

    private void loadHiddenFooterView() {
        if (mDataSource != null) {
            if (mHiddenFooterView != null) {
                mHiddenFooterView.removeFromSuperview();
                mHiddenFooterView.release();
            }
            mHiddenFooterView = mDataSource.getHiddenViewForFooterInTileView(this);
        }
        if (mHiddenFooterView != null) {
            mScrollView.addView(mHiddenFooterView);
        }
        this.layoutHiddenFooterView();
    }

    private void layoutHiddenFooterView() {
        if (mHiddenFooterView != null) {
            float width = mHiddenFooterView.getBounds().width;
            float height = mHiddenFooterView.getBounds().height;
            // Sits directly after the tile area, without the footer spacing that the regular
            // footer gets.
            float x = (mNumberOfColumns == 0 ? this.getHeaderWidth() + mContentSize.width : 0);
            float y = (mNumberOfRows == 0 ? this.getHeaderHeight() + mContentSize.height : 0);
            mHiddenFooterView.setFrame(new Rect(x, y, width, height));
        }
    }

    private void loadVisibleDividers() {
        int minIndex = this.getMinDividerVisible();
        int maxIndex = this.getMaxDividerVisible();
        int numberOfDividers = this.getActualNumberOfDividers();
        // Walks only up to the current divider count and skips slots past the array's end. Without
        // a divider image nothing loads, but dividers out of range are still unloaded.
        for (int index = 0; index < numberOfDividers; index++) {
            if (index < mDividerArray.size()) {
                UIImageView divider = mDividerArray.get(index);
                if (index >= minIndex && index <= maxIndex) {
                    if (divider == null && mDividerImage != null) {
                        this.loadDividerAtIndex(index);
                    }
                } else {
                    if (divider != null && !mKeepsOffscreenTiles) {
                        this.unloadDividerAtIndex(index);
                    }
                }
            }
        }
    }

    private void loadDividerAtIndex(int index) {
        UIImageView divider = new UIImageView(this.getContext());
        divider.setImage(mDividerImage);
        divider.setScaleType(ImageView.ScaleType.FIT_XY);
        divider.setFrame(this.getDividerFrameAtIndex(index));
        // Child index 0 places each new divider beneath every other child of the scroll view.
        mScrollView.addView(divider, 0);
        mDividerArray.set(index, divider);
        // Also goes to the front of the list, so the last element stays the highest divider in
        // child order for getTopmostVisibleDivider.
        mVisibleDividers.add(0, divider);
    }

    private void unloadDividerAtIndex(int index) {
        UIImageView divider = mDividerArray.get(index);
        divider.removeFromSuperview();
        mDividerArray.set(index, null);
        mVisibleDividers.remove(divider);
    }

    private void loadVisibleTiles() {
        // Eager loading widens the range to the whole grid; otherwise the range comes from the
        // offset, extended by the keep and preload lines.
        int minRow = (mEagerLoading ? 0 : this.getMinRowVisible());
        int maxRow = (mEagerLoading ? this.getActualNumberOfRows() - 1 : this.getMaxRowVisible());
        int minColumn = (mEagerLoading ? 0 : this.getMinColumnVisible());
        int maxColumn = (mEagerLoading ? this.getActualNumberOfColumns() - 1 : this.getMaxColumnVisible());
        // Visits every cell of the grid on each call, so the cost grows with the tile count and
        // not with the number of visible tiles.
        for (int row = 0; row < this.getActualNumberOfRows(); row++) {
            for (int column = 0; column < this.getActualNumberOfColumns(); column++) {
                int index = this.getTileIndexForRowAndColumn(row, column);
                // Skips grid positions past the tile count in the last partial line.
                if (index < mCellArray.size()) {
                    UIView cell = mCellArray.get(index);
                    if (row >= minRow && row <= maxRow && column >= minColumn && column <= maxColumn) {
                        if (cell != null) {
                            // A loaded cell is re-framed only when its size differs from the tile
                            // size, such as after the tile size is fitted to new bounds.
                            if (!cell.getBounds().size().equals(mTileSize)) {
                                cell.setFrame(this.getTileFrameForRowAndColumn(row, column));
                            }
                        } else {
                            this.loadTileForRowAndColumn(row, column);
                        }
                    } else {
                        if (cell != null && !mKeepsOffscreenTiles) {
                            this.unloadTileForRowAndColumn(row, column);
                        }
                    }
                }
            }
        }
    }

    private void appearVisibleTiles() {
        // Cells that are in the window and allowed by the delegate get the will-display callback
        // and leave the list; the rest stay queued for a later pass. Cells no longer found in
        // mCellArray are dropped without a callback.
        ArrayList<UIView> cellsToAppear = new ArrayList<>();
        ArrayList<UIView> elements = NSArray.safeArray(mCellsToAppear);
        for (UIView cell : elements) {
            IndexPath indexPath = this.getIndexPathForCell(cell);
            if (indexPath != null) {
                if (this.isCellVisible(cell, false) && this.canDisplayCellAtIndexPath(indexPath)) {
                    this.willDisplayCellAtIndexPath(indexPath);
                } else {
                    cellsToAppear.add(cell);
                }
            }
        }
        mCellsToAppear = cellsToAppear;
    }

    private void unloadAppearedTiles() {
        int row = 0;
        int column = 0;
        int index = 0;

        // Unloads every loaded cell, with its delegate callback, as a first step in reloadData.
        for (row = 0; row < this.getActualNumberOfRows(); row++) {
            for (column = 0; column < this.getActualNumberOfColumns(); column++) {
                index = this.getTileIndexForRowAndColumn(row, column);
                if (index < mCellArray.size()) {
                    UIView cell = mCellArray.get(index);
                    if (cell != null) {
                        this.unloadTileForRowAndColumn(row, column);
                    }
                }
            }
        }
    }

    private void willDisplayCellAtIndexPath(IndexPath indexPath) {
        if (mDelegate != null) {
            mDelegate.tileViewWillDisplayCellAtIndexPath(this, indexPath);
        }
    }

    private boolean canDisplayCellAtIndexPath(IndexPath indexPath) {
        if (mDelegate != null) {
            return mDelegate.tileViewCanDisplayCellAtIndexPath(this, indexPath);
        }
        // With no delegate, every cell may be shown.
        return true;
    }

    private void loadTileForRowAndColumn(int row, int column) {
        int index = this.getTileIndexForRowAndColumn(row, column);
        // The data source must return a non-null cell here, because it is framed straight away.
        UIView cell = mDataSource.tileViewGetCellForTileAtIndex(this, index);
        cell.setFrame(this.getTileFrameForRowAndColumn(row, column, cell));
        if (cell instanceof BKTileViewCell) {
            ((BKTileViewCell)cell).setEditing(mEditing);
        }
        // Puts the cell directly above the highest divider, so dividers always stay beneath tiles;
        // with no dividers it goes to child index 0.
        View dividerView = this.getTopmostVisibleDivider();
        int dividerIndex = 0;
        if (dividerView != null) {
            dividerIndex = mScrollView.indexOfChild(dividerView) + 1;
        }
        mScrollView.addView(cell, dividerIndex);
        mCellArray.set(index, cell);
        // Queues the cell for tileViewWillDisplayCellAtIndexPath, which appearVisibleTiles sends
        // once the cell is in the window.
        mCellsToAppear.add(cell);
        if (mDelegate != null) {
            IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
            mDelegate.tileViewDidLoadCellAtIndexPath(this, indexPath);
        }
    }

    private void unloadTileForRowAndColumn(int row, int column) {
        int index = this.getTileIndexForRowAndColumn(row, column);
        // The slot must hold a cell, because the view is used without a null check; callers check
        // this first.
        UIView cell = mCellArray.get(index);
        // Drops the cell from the pending list so that no will-display callback arrives after it
        // is unloaded.
        if (mCellsToAppear.contains(cell)) {
            mCellsToAppear.remove(cell);
        }
        // The delegate is told before the view is removed, so it can still read the cell from its
        // slot.
        if (mDelegate != null) {
            IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
            mDelegate.tileViewWillUnloadCellAtIndexPath(this, indexPath);
        }
        cell.removeFromSuperview();
        mCellArray.set(index, null);
        cell.release();
    }

    private void layoutTilesAnimated(boolean isAnimated) {
        for (int row = 0; row < this.getActualNumberOfRows(); row++) {
            for (int column = 0; column < this.getActualNumberOfColumns(); column++) {
                int index = this.getTileIndexForRowAndColumn(row, column);
                if (index < mCellArray.size()) {
                    UIView cell = mCellArray.get(index);
                    if (cell != null) {
                        Rect frame = this.getTileFrameForRowAndColumn(row, column, cell);
                        // Sets a frame only when it changed, so unchanged cells are left alone.
                        if (!frame.equals(cell.getFrame())) {
                            if (isAnimated) {
                                cell.setFrame(frame);
                            } else {
                                cell.setFrame(frame);
                            }
                        }
                    }
                }
            }
        }
    }

    private int getTileIndexForRowAndColumn(int row, int column) {
        if (mNumberOfColumns == 0) {
            // A horizontal grid numbers tiles down each column first: with 2 rows, row 1 and
            // column 3 give 3 * 2 + 1 = 7. A vertical or fixed grid numbers across each row.
            return column * mNumberOfRows + row;
        } else {
            return row * mNumberOfColumns + column;
        }
    }

    // Not Used
    private boolean isTileVisibleForRowAndColumn(int row, int column) {
        if (row < this.getMinRowVisible()) {
            return false;
        } else if (row > this.getMaxRowVisible()) {
            return false;
        } else if (column < this.getMinColumnVisible()) {
            return false;
        } else if (column <= this.getMaxColumnVisible()) {
            return true;
        } else {
            return false;
        }
    }

    private View getTopmostVisibleDivider() {
        // Returns the last element of the list, which is the highest divider in the scroll view's
        // child order; null when no divider is loaded.
        if (mVisibleDividers.size() > 0) {
            return (View)NSArray.getLastObject(mVisibleDividers);
        } else {
            return null;
        }
    }

    private Rect getTileFrameForRowAndColumn(int row, int column) {
        // Steps one tile plus spacing per line from the margin: margin 10, width 100, spacing 5
        // and column 2 give x = 220. The header offset applies only on the growing axis.
        float x = mMargin.left + ((mTileSize.width + mTileSpacing) * column);
        float y = mMargin.top + ((mTileSize.height + mTileSpacing) * row);
        float width = mTileSize.width;
        float height = mTileSize.height;
        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }
        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }
        return new Rect(x, y, width, height);
    }

    private Rect getTileFrameForRowAndColumn(int row, int column, UIView cell) {
        Rect frame = this.getTileFrameForRowAndColumn(row, column);

        // keep cell's frame size
        if (!mAutoresizesCells) {
            float x = frame.x;
            float y = frame.y;
            float width = cell.getBounds().width;
            float height = cell.getBounds().height;
            frame = new Rect(x, y, width, height);
        }

        return frame;
    }

    private Rect getDividerFrameAtIndex(int index) {
        Size defaultSize = new Size(0, 0);
        // Uses mDividerSize unless it is null or zero, in which case it falls back to the image's
        // size, so a divider image must be set.
        Size dividerSize = (mDividerSize == null || mDividerSize.equals(defaultSize) ? mDividerImage.getSize() : mDividerSize);
        int row = (mNumberOfRows == 0 ? index : 0);
        int column = (mNumberOfColumns != 0 ? 0 : index);
        float x = this.getHeaderWidth() + mMargin.left + ((mTileSize.width + mTileSpacing) * column);
        float y = this.getHeaderHeight() + mMargin.top + ((mTileSize.height + mTileSpacing) * row);
        float width = dividerSize.width;
        float height = dividerSize.height;
        // In a horizontal grid, right gravity aligns the divider with the tile's far edge, and
        // vertical centring centres it within this view's height.
        if (mNumberOfColumns == 0) {
            if (BKGeometry.BKGravity.isRight(mDividerGravity)) {
                x += mTileSize.width - dividerSize.width;
            }
            if (BKGeometry.BKGravity.isVertCenter(mDividerGravity)) {
                y = (this.getBounds().height - dividerSize.height) / 2;
            }
        }
        // In a vertical grid, bottom gravity aligns the divider with the tile's bottom edge, and
        // horizontal centring centres it within this view's width.
        if (mNumberOfRows == 0) {
            if (BKGeometry.BKGravity.isBottom(mDividerGravity)) {
                y += mTileSize.height - dividerSize.height;
            }
            if (BKGeometry.BKGravity.isHorzCenter(mDividerGravity)) {
                x = (this.getBounds().width - dividerSize.width) / 2;
            }
        }
        return new Rect(x, y, width, height);
    }

    private float getHeaderWidth() {
        // The spacing is counted even without a header, so header spacing always reserves room
        // before the tiles.
        if (mHeaderView != null) {
            return mHeaderView.getBounds().width + mHeaderSpacing;
        } else {
            return mHeaderSpacing;
        }
    }

    private float getHeaderHeight() {
        if (mHeaderView != null) {
            return mHeaderView.getBounds().height + mHeaderSpacing;
        } else {
            return mHeaderSpacing;
        }
    }

    private float getFooterWidth() {
        if (mFooterView != null) {
            return mFooterView.getBounds().width + mFooterSpacing;
        } else {
            return mFooterSpacing;
        }
    }

    private float getFooterHeight() {
        if (mFooterView != null) {
            return mFooterView.getBounds().height + mFooterSpacing;
        } else {
            return mFooterSpacing;
        }
    }

    private int getActualNumberOfRows() {
        int numberOfRows = mNumberOfRows;
        // Uses ceiling division for a vertical grid: 10 tiles in 3 columns give (10 + 2) / 3 = 4
        // rows.
        if (numberOfRows == 0 && mNumberOfColumns > 0) {
            int numberOfTiles = this.getNumberOfTiles();
            numberOfRows = (numberOfTiles + (mNumberOfColumns - 1)) / mNumberOfColumns;
        }
        return numberOfRows;
    }

    private int getActualNumberOfColumns() {
        int numberOfColumns = mNumberOfColumns;
        if (numberOfColumns == 0 && mNumberOfRows > 0) {
            int numberOfTiles = this.getNumberOfTiles();
            numberOfColumns = (numberOfTiles + (mNumberOfRows - 1)) / mNumberOfRows;
        }
        return numberOfColumns;
    }

    private int getMinRowVisible() {
        // Reaches back by the keep lines, then removes the header and top margin so row 0 starts
        // where the tiles start: offset 500, no keep lines, header 60, margin 10, tile 90 and
        // spacing 10 give 430 / 100 = 4.
        float scrollKeepOffset = (mNumberOfRows == 0 && mNumberOfColumns > 0 ? (mTileSize.height + mTileSpacing) * (mKeepCount / mNumberOfColumns) : 0);
        float yOffset = Math.max(mScrollView.getContentOffset().y - scrollKeepOffset, 0);
        if (mNumberOfRows == 0) {
            yOffset = Math.max(yOffset - (this.getHeaderHeight() + mMargin.top), 0);
        }
        if (mTileSize.height > 0) {
            return (int)(yOffset / (mTileSpacing + mTileSize.height));
        } else {
            return 0;
        }
    }

    private int getMaxRowVisible() {
        float scrollPreloadOffsetY = (mNumberOfRows == 0 && mNumberOfColumns > 0 ? (mTileSize.height + mTileSpacing) * (mPreloadCount / mNumberOfColumns) : 0);
        // Covers the frame height plus the preload lines past the offset. The minus 1 keeps an
        // edge exactly on a boundary from pulling in the next row: 400 / 100 becomes 399 / 100 =
        // 3. The result is clamped only when the row count is fixed.
        float scrollHeight = mScrollView.getContentOffset().y + this.getFrame().height + scrollPreloadOffsetY;
        if (mNumberOfRows == 0) {
            scrollHeight = Math.max(scrollHeight - (this.getHeaderHeight() + mMargin.top), 0);
        }
        if (mTileSize.height > 0) {
            int maxRow = (int)((scrollHeight - 1) / (mTileSpacing + mTileSize.height));
            if (mNumberOfRows > 0 && maxRow >= mNumberOfRows) {
                maxRow = mNumberOfRows - 1;
            }
            return maxRow;
        } else {
            return 0;
        }
    }

    private int getMinColumnVisible() {
        // Mirrors getMinRowVisible along the horizontal axis, using the keep lines of a horizontal
        // grid.
        float scrollKeepOffset = (mNumberOfColumns == 0 && mNumberOfRows > 0 ? (mTileSize.width + mTileSpacing) * (mKeepCount / mNumberOfRows) : 0);
        float xOffset = Math.max(mScrollView.getContentOffset().x - scrollKeepOffset, 0);
        if (mNumberOfColumns == 0) {
            xOffset = Math.max(xOffset - (this.getHeaderWidth() + mMargin.left), 0);
        }
        if (mTileSize.width > 0) {
            return (int)(xOffset / (mTileSpacing + mTileSize.width));
        } else {
            return 0;
        }
    }

    private int getMaxColumnVisible() {
        float scrollPreloadOffsetX = (mNumberOfColumns == 0 && mNumberOfRows > 0 ? (mTileSize.width + mTileSpacing) * (mPreloadCount / mNumberOfRows) : 0);
        // Mirrors getMaxRowVisible horizontally, but measures the viewport with the bounds width.
        float scrollWidth = mScrollView.getContentOffset().x + this.getBounds().width + scrollPreloadOffsetX;
        if (mNumberOfColumns == 0) {
            scrollWidth = Math.max(scrollWidth - (this.getHeaderWidth() + mMargin.left), 0);
        }
        if (mTileSize.width > 0) {
            int maxColumn = (int)((scrollWidth - 1) / (mTileSpacing + mTileSize.width));
            if (mNumberOfColumns > 0 && maxColumn >= mNumberOfColumns) {
                maxColumn = mNumberOfColumns - 1;
            }
            return maxColumn;
        } else {
            return 0;
        }
    }

    private int getActualNumberOfDividers() {
        // A vertical grid needs enough dividers to cover the viewport plus one tile: bounds 800
        // and tile height 100 give 900 / 100 = 9, raised to the row count if that is larger. A
        // horizontal grid does the same with widths.
        if (mNumberOfRows == 0 && mNumberOfColumns > 0 && mTileSize.height > 0) {
            float scrollHeight = this.getBounds().height + mTileSize.height;
            int numberOfDividers = (int)(scrollHeight / mTileSize.height);
            return Math.max(numberOfDividers, this.getActualNumberOfRows());
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0 && mTileSize.width > 0) {
            float scrollWidth = this.getBounds().width + mTileSize.width;
            int numberOfDividers = (int)(scrollWidth / mTileSize.width);
            return Math.max(numberOfDividers, this.getActualNumberOfColumns());
        } else {
            return mNumberOfRows * mNumberOfColumns;
        }
    }

    private int getMinDividerVisible() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            // A divider's index equals its line index on the growing axis, so the visible line
            // range is reused directly.
            return this.getMinRowVisible();
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            return this.getMinColumnVisible();
        } else {
            return 0;
        }
    }

    private int getMaxDividerVisible() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            return this.getMaxRowVisible();
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            return this.getMaxColumnVisible();
        } else {
            return mNumberOfRows * mNumberOfColumns;
        }
    }

    // Gesture Recognizer

    public void didLongPressWithGestureRecognizer(UIGestureRecognizer recognizer) {
        // Reacts only when the press is first recognized. The location is in this view's
        // coordinates, which getIndexPathForTileAtPoint converts with the content offset.
        if (recognizer.getState() == UIGestureRecognizer.State.Begin) {
            Point location = recognizer.getLocationInView(this);
            IndexPath indexPath = this.getIndexPathForTileAtPoint(location);
            if (indexPath != null) {
                if (mDelegate != null) {
                    mDelegate.tileViewDidLongPressCellAtIndexPath(this, indexPath);
                }
            }
        }
    }

    // Delegate Methods

    @Override
    public void touchesBegan(MotionEvent event) {
        // handle single touch
        if (event.getPointerCount() == 1) {
            // Ignores multi-finger touches. A tile that is not loaded yields a null cell, so
            // nothing is selected later.
            Point location = getLocationInView(event, this);
            IndexPath indexPath = this.getIndexPathForTileAtPoint(location);
            if (indexPath != null) {
                UIView cell = this.getCellForTileAtIndexPath(indexPath);

                mTouchedCell = cell;
            }
        }
    }

    @Override
    public void touchesMoved(MotionEvent event) {

    }

    @Override
    public void touchesEnded(MotionEvent event) {
        if (mTouchedCell != null) {
            if (this.isSingleTapUp(event)) {
                // The index path is taken from the cell when the finger lifts, so it follows the
                // cell if tiles shifted in between, and it is null if the cell was unloaded.
                IndexPath indexPath = this.getIndexPathForCell(mTouchedCell);

                this.playClickSound();

                if (mDelegate != null) {
                    mDelegate.tileViewDidSelectCellAtIndexPath(this, indexPath);
                }
            }
            // Cleared whether or not the touch counted as a tap, so a later touch-up cannot select
            // a stale cell.
            mTouchedCell = null;
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        if (mTouchedCell != null) {
            mTouchedCell = null;
        }
    }

    // Cleanup

    @Override
    public void release() {
        super.release();
        // Detaches from the scroll view so that it makes no more delegate calls into this view.
        mScrollView.setDelegate(null);
    }

    // Classes & Interfaces

    public static class IndexPath {
        /**
         * A plain mutable pair without an equals override, so compare index paths by their fields.
         */
        public int row;
        public int column;
        public IndexPath(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public interface DataSource {
        /**
         * Called by reloadData to size the cell array; the cell method must return a non-null view
         * for any index below this count, while the header and footer methods may return null.
         */
        public int getNumberOfTilesInTileView(BKTileView tileView);
        public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int index);
        public UIView getViewForHeaderInTileView(BKTileView tileView);
        public UIView getViewForFooterInTileView(BKTileView tileView);
        public UIView getHiddenViewForHeaderInTileView(BKTileView tileView);
        public UIView getHiddenViewForFooterInTileView(BKTileView tileView);
    }

    public interface Delegate extends UIScrollView.Delegate {
        /**
         * Its return value decides whether a loaded cell receives
         * tileViewWillDisplayCellAtIndexPath now or stays queued for a later pass.
         */
        boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        void tileViewDidLoadCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        void tileViewDidSelectCellAtIndexPath(BKTileView tileView, IndexPath indexPath);
        void tileViewDidRequestToRefresh(BKTileView tileView);
    }
}
