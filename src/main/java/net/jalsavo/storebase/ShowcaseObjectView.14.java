package net.jalsavo.storebase;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScrollVelocity;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewBase;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;

public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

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

    public interface Delegate extends UIScrollView.Delegate {
        public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int targetIndex);
        public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int targetIndex);
    }

    public interface DataSource {
        public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit header);
        public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit footer);
        public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit cell, int targetIndex);
        public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit toolbar);
        public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit emptyView);
        public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit searchIntroView);
    }

    /**
     * Backing view implementation. Paging, scrolling and cell management are all forwarded to it.
     */
    protected ShowcaseObjectViewImpl mImpl;

    private boolean mHasHeader;
    private boolean mHasFooter;
    private boolean mDataDownloadable;
    private boolean mLoadsMore;
    private boolean mLoadsImmediately;
    private boolean mExtendsData;
    private boolean mPagingEnabled;
    private boolean mAutoHidesToolbar;
    private boolean mTransientMode;
    protected float mTransientScrollThreshold;
    /**
     * Number of leading display units that are not shown as cells.
     */
    private int mFirstCell;
    /**
     * Upper limit on displayed cells. Zero or less means no limit.
     */
    private int mMaxCellCount;

    protected boolean mLoadingCells;
    protected boolean mNoMoreCell;

    protected boolean mScrollsToForward;
    protected float mLastScrollOffsetY;

    protected boolean mReloadingData;

    protected boolean mNeedsReloading;

    private boolean mScrollsTopWhenBack;
    protected IndexSet mIndexesToPrompt;

    protected ArrayList<PapyrusObjectView> mScrollFollowers;

    protected ArrayList<ShowcaseViewCell> mTransientCells;

    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    /**
     * Compared against values captured before background fetches, to reject their results once a
     * newer load has begun.
     */
    private int mLoadSignature;

    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;

    protected StoreObjectView mAlternateToolbarOwner;
    protected UIView mReloadView;

    protected BKPageControl mPageControl;

    private UIImage mDividerImage;

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        int targetIndex = tileView.getIndexForTileAtIndexPath(indexPath);
        didLongPressCellAtIndex(targetIndex);
    }

    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

        final ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);
        final int index = tileView.getIndexForTileAtIndexPath(indexPath);

        // Only a placeholder (transient) unit needs a background fetch. A real unit returns at
        // once. When loading is deferred and data is extended, didAppear waits until the cell's
        // extend step has run.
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

        // Snapshot of the load signature. A result fetched under an older signature is dropped on
        // the main thread, so a slow fetch cannot overwrite data from a newer load.
        final int lastSignature = mLoadSignature;

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {

                // Runs off the main thread. A null unit leaves the placeholder cell as it is.
                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                if (displayUnit != null) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is applied once the view is destroyed or a newer load has
                            // started since this fetch was scheduled.
                            if (!destroyed() && lastSignature == mLoadSignature) {
                                // The cache holds every display unit, including the skipped
                                // leading ones, so the tile index is shifted by mFirstCell. For
                                // example, tile 2 with mFirstCell 3 writes slot 5.
                                mCachedDisplayUnits.set(index + mFirstCell, displayUnit);
                                // A cell still on screen is updated in place. One that scrolled
                                // away is unloaded, so it is rebuilt from the cached unit when
                                // shown again.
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

    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // Cells are held back in transient mode or while the scroll is faster than the threshold,
        // which is given in dp and converted to px. This keeps fast flings from building full
        // cells.
        return !mTransientMode && !mImpl.getScrollVelocity().isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // Under deferred loading, didAppear is not fired here. Cells without a catalog are skipped
        // as well.
        if (!mLoadsImmediately)
            return;

        ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);
        if (cell == null || cell.getCatalog() == null)
            return;

        cell.didAppear();
    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        ShowcaseViewCell cell = (ShowcaseViewCell)tileView.getCellForTileAtIndexPath(indexPath);

        if (cell != null) {
            // Placeholder cells are collected in mTransientCells instead of getting didDisappear,
            // since they never appeared with real content.
            if (cell.getDisplayUnit() == DisplayUnit.getTransient())
                mTransientCells.add(cell);
            else
                cell.didDisappear();
        }
    }

    @Override
    public void tileViewDidRequestToRefresh(BKTileView tileView) {
        // Order on pull-to-refresh: the reloading action, then the script, then the actual reload,
        // then the sound.
        performActionWhenReloading();
        performScriptWhenReloading();
        reloadCells();
        playSoundForType("reloading");
    }

    @Override
    public int getNumberOfBoxesInGridView(BKGridView gridView) {
        int numberOfCells = getNumberOfDisplayUnitsForImpl();
        int numberOfDisplayedCells;

        // Leading units are skipped only when there are at least mFirstCell of them. Otherwise
        // every unit is shown. A positive mMaxCellCount caps the result. For example, 10 units
        // with mFirstCell 3 gives 7, and with mMaxCellCount 5 gives 5. 2 units with mFirstCell 3
        // gives 2.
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

    @Override
    public View gridViewGetCellForBoxAtIndex(BKGridView gridView, int targetIndex) {

        // Box indexes start after the skipped units. The cell itself still receives the unshifted
        // box index.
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
            // Kept in mReloadView because scrollViewDidEndDragging measures the pull distance
            // against its height.
            mReloadView = getReloadView();
            return mReloadView;
        }

        return null;
    }

    @Override
    public View getHiddenViewForFooterInGridView(BKGridView gridView) {
        return null;
    }

    @Override
    public void gridViewDidSelectCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
        int targetIndex = gridView.getIndexForBoxAtIndexPath(indexPath);

        // Selection is reported only when the owner implements Delegate. Otherwise it is silently
        // ignored.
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

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

        // Auto-hiding toolbar. The toolbar reacts only after at least 10dp of travel since the
        // last recorded offset. It also ignores offsets at or beyond either end, so bouncing at
        // the edges does not toggle it.
        if (mAutoHidesToolbar) {
            float offsetY = scrollView.getScrollY();
            float diff = Math.abs(mLastScrollOffsetY - offsetY);
            float maxOffsetY = scrollView.getContentSize().height - scrollView.getBounds().height;

            if (diff > DisplayUtils.DP2PX(10.0F) && offsetY > 0 && offsetY < maxOffsetY) {
                // An alternate owner, when set, is the one whose toolbar is shown or hidden.
                StoreObjectView toolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;

                // A growing offset (moving toward the end) hides the toolbar, and a shrinking one
                // shows it. mScrollsToForward records the last direction, so each change of
                // direction toggles the toolbar once.
                if (mLastScrollOffsetY < offsetY) {
                    if (mScrollsToForward && toolbarOwner.isToolbarVisible())
                        toolbarOwner.hideToolbarAnimated(true);
                    mScrollsToForward = false;

                } else if (mLastScrollOffsetY > offsetY) {
                    if (!mScrollsToForward && !toolbarOwner.isToolbarVisible())
                        toolbarOwner.showToolbarAnimated(true);
                    mScrollsToForward = true;
                }

                // The offset is recorded only past the 10dp threshold. Small movements therefore
                // add up until they cross it.
                mLastScrollOffsetY = offsetY;
            }
        }

        // At most one more-cells request is made at a time, and none once the data reports no more
        // cells.
        if (mLoadsMore && !mLoadingCells && !mNoMoreCell) {
            if (scrollView.reachesToBottom())
                requestMoreCells();
        }

        // Paging is turned off at the bottom, or whenever the footer is on screen, so the footer
        // area scrolls freely instead of snapping to pages.
        if (mPagingEnabled) {
            boolean reachesToBottom = scrollView.reachesToBottom();

            // if footer view is visible, stop paging
            if (mImpl.getFooterView() != null && UIView.isVisible(mImpl.getFooterView()))
                reachesToBottom = true;

            mImpl.setPagingEnabled(!reachesToBottom);
        }

        if (mScrollFollowers.size() > 0) {
            Point scrollOffset = ((UIScrollView)scrollView).getScrollOffset();

            for (PapyrusObjectView followerView : mScrollFollowers)
                followerView.followScrollOffset(scrollOffset);
        }

        // The owner receives every scroll event after this view has handled it.
        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate)getOwner();
            delegate.scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        if (mPagingEnabled) {
            performActionWhenPagingStartedWithUserAction(true);
            performScriptWhenPagingStartedWithUserAction(true);
        }
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {

        // Pull-to-reload. It triggers only when the content is dragged down past the full height
        // of the reload view and no reload is already running. The reload itself waits for
        // deceleration to end.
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
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean willDecelerate) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

        if (mPagingEnabled) {
            // The page control is synced after user paging here, and after programmatic scrolling
            // in scrollViewDidEndScrollingAnimation. The boolean tells actions and scripts which
            // case applies.
            mPageControl.setCurrentPage(mImpl.getCurrentPage());

            performActionWhenPagingDoneWithUserAction(true);
            performScriptWhenPagingDoneWithUserAction(true);
        }

        // A reload requested by pulling runs here, once scrolling has stopped. The flag is cleared
        // either way.
        if (mNeedsReloading)
            reloadCells();

        mNeedsReloading = false;
    }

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

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int alertTag) {

        // Tag 1001 is the discard prompt. Button 1 discards the prompted bookcase items and
        // completes. Any other button cancels the scheduled done action and script. The prompted
        // indexes are cleared in both cases.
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

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {

        // Keys go first to the header, then the footer, toolbar, empty view, search intro and
        // visible cells, and finally to super. The first handler that returns true consumes the
        // key. Every visible cell is cast to ShowcaseViewCell.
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

    @Override
    public boolean handleBackPressed(boolean indirectly) {

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView && ((ShowcaseHeaderView)mImpl.getHeaderView()).handleBackPressed(indirectly))
            return true;

        if (mImpl.getFooterView() instanceof ShowcaseFooterView && ((ShowcaseFooterView)mImpl.getFooterView()).handleBackPressed(indirectly))
            return true;

        if (mToolbarView != null && mToolbarView.handleBackPressed(indirectly))
            return true;

        if (mEmptyView != null && mEmptyView.handleBackPressed(indirectly))
            return true;

        if (mSearchIntroView != null && mSearchIntroView.handleBackPressed(indirectly))
            return true;

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            if (cell.handleBackPressed(indirectly))
                return true;
        }

        // When enabled, back first scrolls to the top. Only a back press made while already at the
        // top reaches super.
        if (mScrollsTopWhenBack && !mImpl.reachesToTop()) {
            mImpl.scrollToTop();
            return true;
        }

        return super.handleBackPressed(indirectly);
    }

    protected void removeDisplayUnit(DisplayUnit displayUnit) {

    }

    @Override
    public void release() {

        // The base class is released before the impl, the toolbar and the divider image.
        super.release();
        mImpl.release();

        if (mToolbarView != null)
            mToolbarView.release();

        releaseImage(mDividerImage);
        // Cleared so the field no longer refers to the released image.
        mDividerImage = null;
    }

    protected void loadGridViewWithHelper(PapyrusObjectHelper helper) {
    }

    protected UIView getHiddenHeaderView() {
        return null;
    }

    protected UIView getHiddenFooterView() {
        return null;
    }
}
