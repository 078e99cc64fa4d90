/*
 * Pages through a book whose page views come from a DataSource. It keeps one slot per page and
 * fills slots on demand inside a cache window around the current page. Slots outside the window
 * are emptied and their views queued for reuse. Swipes, edge taps and setCurrentPage all reach
 * moveToPageAtIndex. For SLIDE and SCROLL it scrolls the scroll view, and scrollToPageAtIndex
 * records mCurrentPage. For the other effects it hides the old spread and shows the new one in the
 * content view. Scroll view callbacks recompute the current page from the offset, and Delegate
 * calls report drags, animations, loads, unloads and edge hits. reloadData needs a data source
 * first, since it asks it for the side and page counts.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusPageView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * This is a pager that keeps one slot per page in mPageViewArray; a slot is null while its page is
 * unloaded. Only a window of pages around the current one is loaded. SLIDE and SCROLL place page
 * views in the scroll view; DISSOLVE, NONE and CURL (drawn as NONE, with no curl) in the content view.
 */
public class BKBookView extends BKView implements UIScrollView.Delegate, UIGestureRecognizer.Delegate {

    /**
     * Decides where page views live and how a turn looks. setTurnEffect also makes SCROLL imply
     * vertical paging, and loadPageAtIndex caches extra pages for CURL.
     */
    public enum BKPageTurnEffect {
        SLIDE,
        CURL,
        DISSOLVE,
        SCROLL,
        NONE
    }

    /**
     * Receives notifications only. Every call site checks for a null delegate, so a delegate is
     * optional.
     */
    public interface Delegate {
        public void bookViewWillBeginDragging(BKBookView bookView);
        public void bookViewDidEndDragging(BKBookView bookView);
        public void bookViewWillBeginAnimation(BKBookView bookView);
        public void bookViewDidEndAnimation(BKBookView bookView);
        public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int pageIndex, boolean animated);
        public void bookViewDidLoadPageAtIndex(BKBookView bookView, int pageIndex);
        public void bookViewDidUnloadPageAtIndex(BKBookView bookView, int pageIndex);
        public void bookViewDidReachEndOfLastPage(BKBookView bookView);
        public void bookViewDidReachBeginOfFirstPage(BKBookView bookView);
        public void bookViewDidTapWithGestureRecognizer(BKBookView bookView, UIGestureRecognizer g);
    }

    /**
     * A side count of 2 turns on two-sided spreads. The page count sizes the slot list in
     * buildPageViewArray. bookViewGetViewForPageAtIndex is asked for a view each time an empty
     * slot falls inside the cache window.
     */
    public interface DataSource {
        public int getNumberOfSidesInBookView(BKBookView bookView);
        public int getNumberOfPagesInBookView(BKBookView bookView);
        public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int pageIndex);
        public BKBookPageView getEmptyPageViewForBookView(BKBookView bookView);
    }

    /**
     * Cached from the data source by reloadData. When true, it halves the page width and pairs
     * pages into spreads that start at even indices.
     */
    private boolean mTwoSided;
    /**
     * Swaps the meaning of left and right in navigation and mirrors horizontal scroll offsets.
     */
    private boolean mReverseDirection;
    private BKPageTurnEffect mTurnEffect;
    /**
     * Set directly or by setTurnEffect, which makes it true only for SCROLL. It picks the scroll
     * axis, the swipe directions honoured and the tap zones.
     */
    private boolean mVerticalDirection;
    /**
     * Number of pages kept loaded on each side of the current one, doubled in two-sided mode. It
     * defaults to 1 in initAttributes.
     */
    private int mCacheCount;
    private boolean mNeedsBackside;
    /**
     * While true, loadPageAtIndex keeps only the current page, or the current spread, loaded.
     */
    private boolean mSkimmingMode;
    private DataSource mDataSource;
    private Delegate mDelegate;

    private BKView mContentView;
    protected BKScrollView mScrollView;
    /**
     * Set when deceleration starts at the top or bottom of the scroll view. Cleared once
     * scrollViewDidEndDecelerating has reported the edge.
     */
    protected boolean mReachesToEndOfScroll;
    /**
     * Index of the current page, which is the first page of the spread when two-sided. It holds
     * Integer.MAX_VALUE - 1 until a page has been chosen, and many methods test for that value
     * before acting.
     */
    protected int mCurrentPage;
    /**
     * Page the cache window was last centred on. needsToLoadPageAtIndex measures the scroll
     * distance from this page.
     */
    protected int mLastLoadedPage;
    /**
     * When set, the next scrollViewDidScroll skips recomputing the page and loading. That callback
     * clears the flag, so exactly one callback is skipped.
     */
    protected boolean mLockLoadingPage;
    /**
     * True between the end of a scroll and the delayed cacheNeighborsOfCurrentPage. If an animated
     * scroll starts in that gap, moveToPageAtIndex loads the window at once instead of waiting.
     */
    protected boolean mWaitToCache;
    /**
     * One entry per page, holding null while that page is unloaded; its size is the page count. It
     * is null between destroyPageViewArray and buildPageViewArray.
     */
    protected ArrayList<PapyrusPageView> mPageViewArray;
    /**
     * Queue of unloaded views for dequeueReusablePageViewWithIdentifier. It is created on the
     * first enqueue.
     */
    protected ArrayList<BKBookPageView> mReusablePageViewArray;

    public BKBookView(Context context) {
        super(context);
    }

    public BKBookView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKBookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //// View lifecycle ////

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Marks that no page has been chosen yet.
        mCurrentPage = Integer.MAX_VALUE - 1;

        mReverseDirection = false;
        mTurnEffect = BKPageTurnEffect.SLIDE;
        mVerticalDirection = false;
        mCacheCount = 1;

        // Starts empty so that layout and content sizing before reloadData see zero pages.
        mPageViewArray = new ArrayList<PapyrusPageView>();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Content container view
        mContentView = new BKView(getContext(), getBounds());
        // The content view fills this view and resizes with it. Non-scroll effects place page
        // views here directly.
        mContentView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        addView(mContentView);

        // ScrollView
        mScrollView = new BKScrollView(getContext(), mContentView.getBounds());
        mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(true);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(true);
        mContentView.addView(mScrollView);

        // Gesture recognizers
        initSwipeRecognizer();
        initTapRecognizer();
    }

    /**
     * Registers one single-finger recognizer per direction, each routed to
     * didSwipeWithGestureRecognizer by method name. Renaming that method would break the route.
     * The handler ignores swipes across the current paging axis.
     */
    protected void initSwipeRecognizer() {
        UISwipeGestureRecognizer leftSwipe = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer rightSwipe = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer upSwipe = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer downSwipe = new UISwipeGestureRecognizer();

        leftSwipe.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        leftSwipe.setNumberOfTouchesRequired(1);
        leftSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        addGestureRecognizer(leftSwipe);

        rightSwipe.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        rightSwipe.setNumberOfTouchesRequired(1);
        rightSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        addGestureRecognizer(rightSwipe);

        upSwipe.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.UP);
        upSwipe.setNumberOfTouchesRequired(1);
        upSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        addGestureRecognizer(upSwipe);

        downSwipe.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.DOWN);
        downSwipe.setNumberOfTouchesRequired(1);
        downSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        addGestureRecognizer(downSwipe);
    }

    /**
     * The target is given as a string method name, as with the swipes. Because this view is the
     * delegate, gestureRecognizerShouldReceiveTouch decides which touches the tap sees, and it
     * accepts all of them.
     */
    protected void initTapRecognizer() {
        UITapGestureRecognizer tap = new UITapGestureRecognizer();
        tap.setNumberOfTapsRequired(1);
        tap.setDelegate(this);
        addGestureRecognizer(tap);
        tap.addTargetWithAction(this, "didTapWithGestureRecognizer");
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // The content size must be set before layout. getScrollOffsetForPageAtIndex derives the
        // horizontal page count from the content width, so stale content would misplace pages.
        updateContentSize();
        layoutPageViews();
    }

    @Override
    protected void didChangeSize(Size size) {
        super.didChangeSize(size);
        // The next scroll callback after a size change is skipped, so the current page is not
        // recomputed from an offset measured at the old size.
        mLockLoadingPage = true;
    }

    //// Public methods ////

    public boolean isTwoSided() {
        // Asks the data source on every call. reloadData caches the answer in mTwoSided, and the
        // rest of the class reads that field instead.
        return mDataSource.getNumberOfSidesInBookView(this) == 2;
    }

    /**
     * Empty hook. reloadData and setNeedsBackside call it.
     */
    protected void buildPageViewController() {
    }

    protected int spineLocationForPageViewController() {
        return 0;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setReverseDirection(boolean flag) {
        mReverseDirection = flag;
    }

    public boolean isReverseDirection() {
        return mReverseDirection;
    }

    public void setVerticalDirection(boolean flag) {
        mVerticalDirection = flag;
    }

    public boolean isVerticalDirection() {
        return mVerticalDirection;
    }

    public BKView getContentView() {
        return mContentView;
    }

    /**
     * Counts slots, loaded or not, so the result is the data source's page count from the last
     * reload.
     */
    public int getNumberOfPages() {
        return mPageViewArray.size();
    }

    public void setCurrentPage(int pageIndex) {
        setCurrentPage(pageIndex, false);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Width is halved for two-sided spreads, so 800x600 bounds give 400x600 pages.
     */
    protected Size getPageSize() {
        Size pageSize = getBounds().size();
        if (mTwoSided) pageSize.width /= 2;
        return pageSize;
    }

    /**
     * Leaving skimming mode reloads the full cache window around the current page. Entering it
     * changes nothing until the next load trims the window.
     */
    public void setSkimmingMode(boolean skimmingMode) {
        if (mSkimmingMode != skimmingMode) {
            mSkimmingMode = skimmingMode;
            if (!mSkimmingMode && mCurrentPage != Integer.MAX_VALUE - 1) {
                loadPageAtIndex(mCurrentPage);
            }
        }
    }

    public boolean isSkimmingMode() {
        return mSkimmingMode;
    }

    /**
     * Besides scrolling, this toggles every gesture recognizer on this view. Disabling it also
     * stops edge taps and forwarding taps to the delegate.
     */
    public void setTurnEnabled(boolean enabled) {
        mScrollView.setScrollEnabled(enabled);
        if (enabled) {
            enableGestureRecognizer();
        } else {
            disableGestureRecognizer();
        }
    }

    public boolean isTurnEnabled() {
        return mScrollView.isScrollEnabled();
    }

    /**
     * Page views are moved to another parent only when the effect actually changes. Scroll effects
     * show them laid out along the content. Other effects hide them stacked at the spread origin
     * until showPageAtIndex reveals the current spread. The final jump, without animation, puts
     * the current page on screen under the new effect.
     */
    public void setTurnEffect(BKPageTurnEffect effect) {
        BKPageTurnEffect effectOld = mTurnEffect;
        mTurnEffect = effect;
        mVerticalDirection = (effect == BKPageTurnEffect.SCROLL);

        if ((mTurnEffect == BKPageTurnEffect.SLIDE) || (mTurnEffect == BKPageTurnEffect.SCROLL)) {
            if (effectOld != mTurnEffect) {
                addPageViewsToView(mScrollView);
                setPageViewsVisible(true);
                updateContentSize();
                layoutPageViews();
            }
            mScrollView.setHidden(false);
        } else {
            if (effectOld != mTurnEffect) {
                addPageViewsToView(mContentView);
                setPageViewsVisible(false);
                layoutPageViews();
            }
            mScrollView.setVisibility(View.GONE);
        }

        if (mCurrentPage != Integer.MAX_VALUE - 1) {
            moveToPageAtIndex(mCurrentPage, false);
        }
    }

    /**
     * buildPageViewController is an empty hook here, so the effect comes from the re-jump to the
     * current page.
     */
    public void setNeedsBackside(boolean needsBackside) {
        if (mNeedsBackside != needsBackside) {
            mNeedsBackside = needsBackside;
            buildPageViewController();
            if (mCurrentPage != Integer.MAX_VALUE - 1) {
                moveToPageAtIndex(mCurrentPage, false);
            }
        }
    }

    public boolean needsBackside() {
        return mNeedsBackside;
    }

    /**
     * Releases every loaded view and rebuilds the slot list as all null. It re-reads the side
     * count and resizes the content, then resets mCurrentPage and mLastLoadedPage to
     * Integer.MAX_VALUE - 1. Nothing is loaded until setCurrentPage is called. Views already in
     * the reuse queue are kept.
     */
    public void reloadData() {
        if (mPageViewArray != null) {
            destroyPageViewArray();
        }

        mTwoSided = isTwoSided();

        buildPageViewArray();
        buildPageViewController();

        updateContentSize();

        mCurrentPage = Integer.MAX_VALUE - 1;
        mLastLoadedPage = Integer.MAX_VALUE - 1;
    }

    /**
     * Indices at or beyond the page count are ignored. In two-sided mode an odd index snaps to its
     * spread start, so 5 becomes 4.
     */
    public void setCurrentPage(int pageIndex, boolean animated) {
        if (mPageViewArray == null || pageIndex >= mPageViewArray.size()) {
            return;
        }

        if (mTwoSided && (pageIndex % 2 == 1)) {
            pageIndex--;
        }

        // Even when the page is unchanged, a move without animation still reloads the window and
        // notifies the delegate.
        if (pageIndex != mCurrentPage) {
            moveToPageAtIndex(pageIndex, animated);
        }

        // For animated moves, the current page, loading and the move notification come from the
        // scroll callbacks, or from moveToPageAtIndex for non-scroll effects.
        if (!animated) {
            mCurrentPage = pageIndex;
            loadPageAtIndex(mCurrentPage);
            // The move is reported after a short delay through BaseKit, not synchronously.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didMoveToPageAnimated(false);
                }
            });
        }
    }

    /**
     * In two-sided mode the last page is the first index of the final spread, so with 10 pages
     * this is true at 8.
     */
    public boolean reachesLastPage() {
        return mCurrentPage == getLastPage();
    }

    /**
     * Returns null for an index past the page count and for an unloaded slot.
     */
    public BKBookPageView getPageViewAtIndex(int pageIndex) {
        if (pageIndex < mPageViewArray.size()) {
            BKBookPageView cachedView = (BKBookPageView) mPageViewArray.get(pageIndex);
            if (cachedView != null) {
                return cachedView;
            }
        }
        return null;
    }

    //// Page View Reusability ////

    public void enqueueReusablePageView(BKBookPageView pageView) {
        if (mReusablePageViewArray == null) {
            mReusablePageViewArray = new ArrayList<BKBookPageView>();
        }
        mReusablePageViewArray.add(pageView);
    }

    /**
     * Scans the queue for the first view whose identifier matches and that does not avoid reuse.
     * It detaches and releases the view if it still has a parent, then removes it from the queue.
     * Returns null when nothing matches.
     */
    public BKBookPageView dequeueReusablePageViewWithIdentifier(String identifier) {
        int pageViewCount = (mReusablePageViewArray != null) ? mReusablePageViewArray.size() : 0;
        for (int i=0; i<pageViewCount; i++) {
            BKBookPageView candidatePageView = mReusablePageViewArray.get(i);
            if (!candidatePageView.avoidsReusing() && candidatePageView.getReuseIdentifier().equals(identifier)) {
                if (candidatePageView.getParent() != null) {
                    candidatePageView.removeFromSuperview();
                    candidatePageView.release();
                }
                mReusablePageViewArray.remove(i);
                return candidatePageView;
            }
        }
        return null;
    }

    /**
     * Drops the queued views without calling release on them.
     */
    public void flushReusablePageViews() {
        if (mReusablePageViewArray != null) {
            mReusablePageViewArray.clear();
        }
    }

    //// Animation ////

    public void moveToLeftPageAnimated(boolean animated) {
        if (!hasMorePagesInLeftSide()) {
            if (mReverseDirection) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            }
            return;
        }

        int pageIndex = getLeftPage();

        setCurrentPage(pageIndex, animated);
    }

    /**
     * Mirror of moveToLeftPageAnimated. Running out reports begin-of-first-page when reversed and
     * end-of-last-page otherwise.
     */
    public void moveToRightPageAnimated(boolean animated) {
        if (!hasMorePagesInRightSide()) {
            if (mReverseDirection) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            }
            return;
        }

        int pageIndex = getRightPage();

        setCurrentPage(pageIndex, animated);
    }

    /**
     * Vertical movement ignores mReverseDirection; upward always means a lower index.
     */
    public void moveToUpperPageAnimated(boolean animated) {
        if (!hasMorePagesInUpperSide()) {
            if (mDelegate != null) {
                mDelegate.bookViewDidReachBeginOfFirstPage(this);
            }
            return;
        }

        int pageIndex = getUpperPage();

        setCurrentPage(pageIndex, animated);
    }

    public void moveToLowerPageAnimated(boolean animated) {
        if (!hasMorePagesInLowerSide()) {
            if (mDelegate != null) {
                mDelegate.bookViewDidReachEndOfLastPage(this);
            }
            return;
        }

        int pageIndex = getLowerPage();

        setCurrentPage(pageIndex, animated);
    }

    //// Protected methods ////

    protected void enableGestureRecognizer() {
        for (UIGestureRecognizer recognizer : getGestureRecognizers()) {
            recognizer.setEnabled(true);
        }
    }

    protected void disableGestureRecognizer() {
        for (UIGestureRecognizer recognizer : getGestureRecognizers()) {
            recognizer.setEnabled(false);
        }
    }

    /**
     * Only loaded slots are placed; empty slots get their view added when loadViewForPageAtIndex
     * runs.
     */
    protected void addPageViewsToView(UIView superView) {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                superView.addView(pageView);
            }
        }
    }

    protected void removePageViewsFromSuperView() {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.removeFromSuperview();
            }
        }
    }

    /**
     * Alpha is kept in step with hidden, so a later fade in hideViewForPageAtIndex starts from a
     * known value.
     */
    protected void setPageViewsVisible(boolean visible) {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.setHidden(!visible);
                pageView.setAlpha(visible ? 1 : 0);
            }
        }
    }

    /**
     * Steps by one page, or by one spread of two when two-sided. For example, from page 4
     * two-sided this gives 2, or 6 when reversed. There is no bounds check; the move methods test
     * hasMorePagesInLeftSide first.
     */
    protected int getLeftPage() {
        int pageIndex = mReverseDirection
                ? mCurrentPage + (!mTwoSided? 1:2)
                : mCurrentPage - (!mTwoSided? 1:2);
        return pageIndex;
    }

    protected int getRightPage() {
        int pageIndex = mReverseDirection
                ? mCurrentPage - (!mTwoSided? 1:2)
                : mCurrentPage + (!mTwoSided? 1:2);
        return pageIndex;
    }

    /**
     * Steps by a single index in both modes.
     */
    protected int getUpperPage() {
        int pageIndex = mCurrentPage - 1;
        return pageIndex;
    }

    protected int getLowerPage() {
        int pageIndex = mCurrentPage + 1;
        return pageIndex;
    }

    /**
     * Examples: 10 pages give (9 / 2) * 2 = 8, and 5 pages give (4 / 2) * 2 = 4.
     */
    protected int getLastPage() {
        // This is the first index of the last spread when two-sided, so 10 pages give 8 and 5 give 4.
        return mTwoSided ? (mPageViewArray.size() - 1) / 2 * 2 : mPageViewArray.size() - 1;
    }

    /**
     * In reverse mode the left side holds higher indices, so the limit becomes the last page
     * instead of 0.
     */
    protected boolean hasMorePagesInLeftSide() {
        if (mReverseDirection) {
            return mCurrentPage < getLastPage();
        } else {
            return mCurrentPage > 0;
        }
    }

    protected boolean hasMorePagesInRightSide() {
        if (mReverseDirection) {
            return mCurrentPage > 0;
        } else {
            return mCurrentPage < getLastPage();
        }
    }

    protected boolean hasMorePagesInUpperSide() {
        return mCurrentPage > 0;
    }

    protected boolean hasMorePagesInLowerSide() {
        return mCurrentPage < getLastPage();
    }

    /**
     * A recto page sits in the right half of a two-sided spread; layout uses this to set its x
     * offset to one page width. Odd indices are recto normally, and even indices when reversed.
     */
    protected boolean isRectoPage(int pageIndex) {
        return mReverseDirection ? (pageIndex%2 == 0) : (pageIndex%2 == 1);
    }

    /**
     * Fills the list with nulls so that set(index, view) works for every page before anything is
     * loaded.
     */
    protected void buildPageViewArray() {
        int pageCount = mDataSource.getNumberOfPagesInBookView(this);
        mPageViewArray = new ArrayList<PapyrusPageView>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            mPageViewArray.add(null);
        }
    }

    /**
     * Detaches and releases each loaded view. The list is then left null, so buildPageViewArray
     * must run before any other slot access.
     */
    protected void destroyPageViewArray() {
        for (PapyrusPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.removeFromSuperview();
                pageView.release();
            }
        }
        mPageViewArray = null;
    }

    /**
     * Horizontal example: 5 two-sided pages of 400x600 give 5 * 400 = 2000, plus 400 for the lone
     * last page, so 2400 = three spreads of 800. Vertical example: 5 / 2 = 2 rows of 600 gives
     * 1200, plus 600 for the odd page, so 1800. With no pages the content is zero and the scroll
     * lock is left untouched.
     */
    protected void updateContentSize() {
        Size contentSize = new Size(0, 0);

        if (mPageViewArray.size() > 0) {
            Size pageSize = getPageSize();

            if (!mVerticalDirection) {
                contentSize.width = (pageSize.width * mPageViewArray.size());
                contentSize.height = pageSize.height;
                if (mTwoSided && (mPageViewArray.size() % 2 == 1)) {
                    contentSize.width += pageSize.width;
                }
            } else {
                contentSize.width = pageSize.width;
                contentSize.height = pageSize.height * (mPageViewArray.size() / (mTwoSided ? 2 : 1));
                if (mTwoSided && (mPageViewArray.size() % 2 == 1)) {
                    contentSize.height += pageSize.height;
                }
            }

            // Skip page loading in the scroll callback caused by the content size change.
            mLockLoadingPage = true;
        }

        mScrollView.setContentSize(contentSize);
    }

    /**
     * Gives each loaded view a frame for the current effect, then re-scrolls to the current page
     * so the offset follows any new page size.
     */
    protected void layoutPageViews() {
        Size pageSize = getPageSize();

        for (int i = 0; i < mPageViewArray.size(); i++) {
            BKBookPageView pageView = mPageViewArray.get(i);
            if (pageView == null) {
                continue;
            }

            float originX = 0;
            float originY = 0;
            float width;
            float height;

            if ((mTurnEffect == BKPageTurnEffect.SLIDE) || (mTurnEffect == BKPageTurnEffect.SCROLL)) {
                if (!mVerticalDirection) {
                    // Horizontal pages line up one per page width, mirrored when reversed.
                    // Two-sided pages get neighbouring slots, so a spread covers two widths.
                    originX = getScrollOffsetForPageAtIndex(i);
                    width = pageSize.width;
                    height = pageSize.height;
                } else {
                    // NOTE: RTL Horizontal Scrolling에서 2로 나눠 떨어지는 페이지(즉, 인덱스+1은 홀수인 페이지)는 항상 뒷면이므로,
                    // x좌표를 apostrophe 페이지 만큼 바꿔주어야 한다.
                    originX = mTwoSided && isRectoPage(i) ? pageSize.width : 0;
                    // Vertical two-sided pages share a row; the partner is shifted right by one
                    // page width.
                    originY = getScrollOffsetForPageAtIndex(i);
                    width = pageSize.width;
                    height = pageSize.height;
                }
            } else {
                // NOTE: RTL Horizontal Scrolling에서 2로 나눠 떨어지는 페이지(즉, 인덱스+1은 홀수인 페이지)는 항상 뒷면이므로,
                // x좌표를 apostrophe 페이지 만큼 바꿔주어야 한다.
                originX = mTwoSided && isRectoPage(i) ? pageSize.width : 0;
                originY = 0;
                width = pageSize.width;
                height = pageSize.height;
            }

            pageView.setFrame(new Rect(originX, originY, width, height));
        }

        if ((mTurnEffect == BKPageTurnEffect.SLIDE) || (mTurnEffect == BKPageTurnEffect.SCROLL)) {
            if (mCurrentPage != Integer.MAX_VALUE - 1) {
                // Reversed two-sided example: 10 pages of width 400, current 4. Pass 5; it mirrors
                // to slot 10 - 5 - 1 = 4, an offset of 1600. That offset starts page 5, and page 4
                // lies at 2000, so the whole spread 1600..2400 is on screen. scrollToPageAtIndex
                // maps 5 back to 4.
                int pageIndex = mTwoSided && mReverseDirection ? mCurrentPage + 1 : mCurrentPage;
                scrollToPageAtIndex(pageIndex, false);
            }
        }
    }

    /**
     * Called after every page load with the slot already filled.
     */
    protected void updateViewForPageAtIndex(int pageIndex) {
        // Do nothing! Subclasses override this.
    }

    /**
     * Scroll effects just scroll; scrollToPageAtIndex records the target as mCurrentPage, and
     * loading follows from the scroll callbacks. Other effects hide the old spread, load the
     * window and show the new spread, then set mCurrentPage. Both paths tell the delegate that an
     * animation begins when animated.
     */
    protected void moveToPageAtIndex(int pageIndex, boolean animated) {
        if ((mTurnEffect == BKPageTurnEffect.SLIDE) || (mTurnEffect == BKPageTurnEffect.SCROLL)) {
            int overridePageIndex = mTwoSided && mReverseDirection ? pageIndex + 1 : pageIndex;
            scrollToPageAtIndex(overridePageIndex, animated);
            if (animated) {
                if (mWaitToCache) {
                    // mCurrentPage already holds the target here, so the window is loaded around
                    // the destination rather than the page being left.
                    loadPageAtIndex(mCurrentPage);
                }
            }
        } else {
            if (mCurrentPage != Integer.MAX_VALUE - 1) {
                hidePageAtIndex(mCurrentPage, animated);
            }
            // Loading must come before showing, because showViewForPageAtIndex reads the slot and
            // expects a view in it.
            loadPageAtIndex(pageIndex);
            showPageAtIndex(pageIndex, animated);
            mCurrentPage = pageIndex;

            if (animated) {
                // For non-scroll effects no scroll callback reports the move, so it is reported
                // after a delay instead.
                BaseKit.performBlockAfterDelay(300, new Runnable() {
                    @Override
                    public void run() {
                        didMoveToPageAnimated(animated);
                    }
                });
            }
        }

        if (animated && mDelegate != null) {
            mDelegate.bookViewWillBeginAnimation(this);
        }
    }

    /**
     * Single-sided, cache 1, page 5 of 10: the window is 4..6. Two-sided, page 4: the counts are 2
     * back and 3 ahead, so 2..7, which is the previous, current and next spreads. CURL two-sided
     * adds to 5 and 5, so page 4 gives 0..9. Every loaded slot outside the window is unloaded, and
     * every empty slot inside it is loaded.
     */
    protected void loadPageAtIndex(int pageIndex) {
        int beginIndex;
        int endIndex;

        // Skimming keeps just the current page, or the page and its partner when one exists.
        if (mSkimmingMode) {
            if (mTwoSided) {
                beginIndex = pageIndex;
                endIndex = pageIndex + 1 < mPageViewArray.size() ? pageIndex + 1 : pageIndex;
            } else {
                beginIndex = pageIndex;
                endIndex = pageIndex;
            }
        } else {
            int cacheCountForward = mTwoSided ? mCacheCount * 2 : mCacheCount;
            int cacheCountBackward = mTwoSided ? mCacheCount * 2 + 1: mCacheCount;

            if (mTurnEffect == BKPageTurnEffect.CURL) {
                cacheCountForward += 1;
                cacheCountBackward += 1;

                if (mTwoSided) {
                    cacheCountForward += 2;
                    cacheCountBackward += 1;
                }
            }

            // The min keeps the start at or above 0; the end is clamped to the last index.
            beginIndex = pageIndex - Math.min(pageIndex, cacheCountForward);
            endIndex = Math.min(pageIndex + cacheCountBackward, mPageViewArray.size() - 1);
        }

        for(int i = 0; i < mPageViewArray.size(); i++) {
            BKBookPageView pageView = mPageViewArray.get(i);
            if ((i >= beginIndex) && (i <= endIndex)) {
                if (pageView == null) {
                    loadViewForPageAtIndex(i);
                }
            } else {
                if (pageView != null) {
                    unloadViewForPageAtIndex(i);
                }
            }
        }

        mLastLoadedPage = pageIndex;
    }

    /**
     * Single-sided example: width 400, cache 1, last load at page 3 is offset 1200. Only an offset
     * below 795 or above 1605 triggers a reload, so small drags reuse the window. The vertical
     * case converts the last page to a row before comparing.
     */
    protected boolean needsToLoadPageAtIndex(int pageIndex) {
        int lastPage = mLastLoadedPage;
        if (lastPage != pageIndex) {
            if (!mVerticalDirection) {
                float lastOffsetX = lastPage * getPageSize().width;
                float deltaX = Math.abs(mScrollView.getContentOffset().x - lastOffsetX);
                if (deltaX > getPageSize().width * (mTwoSided? mCacheCount*2:mCacheCount) + 5) {
                    return true;
                }
            } else {
                float lastOffsetY = lastPage / (mTwoSided ? 2 : 1) * getPageSize().height;
                float deltaY= Math.abs(mScrollView.getContentOffset().y - lastOffsetY);
                if (deltaY > getPageSize().height * mCacheCount + 5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the page and, when two-sided and present, its partner at pageIndex + 1.
     */
    protected void showPageAtIndex(int pageIndex, boolean animated) {
        showViewForPageAtIndex(pageIndex, animated);
        if (mTwoSided) {
            if (pageIndex + 1 < mPageViewArray.size()) {
                showViewForPageAtIndex(pageIndex + 1, animated);
            }
        }
    }

    protected void hidePageAtIndex(int pageIndex, boolean animated) {
        hideViewForPageAtIndex(pageIndex, animated);
        if (mTwoSided) {
            if (pageIndex + 1 < mPageViewArray.size()) {
                hideViewForPageAtIndex(pageIndex + 1, animated);
            }
        }
    }

    /**
     * For scroll effects the view is framed at its scroll position and made visible in the scroll
     * view. Otherwise it is framed at the spread origin and kept hidden and transparent in the
     * content view until showPageAtIndex. The slot is filled before updateViewForPageAtIndex and
     * the delegate run, so both can read it.
     */
    protected void loadViewForPageAtIndex(int pageIndex) {
        PapyrusPageView pageView = mDataSource.bookViewGetViewForPageAtIndex(this, pageIndex);

        Size pageSize = getPageSize();
        if ((mTurnEffect == BKPageTurnEffect.SLIDE) || (mTurnEffect == BKPageTurnEffect.SCROLL)) {
            float originX = 0;
            float originY = 0;
            float width;
            float height;

            if (!mVerticalDirection) {
                originX = getScrollOffsetForPageAtIndex(pageIndex);
                originY = 0;
                width = pageSize.width;
                height = pageSize.height;
            } else {
                // NOTE: RTL Horizontal Scrolling에서 2로 나눠 떨어지는 페이지(즉, 인덱스+1은 홀수인 페이지)는 항상 뒷면이므로,
                // x좌표를 apostrophe 페이지 만큼 바꿔주어야 한다.
                originX = mTwoSided && isRectoPage(pageIndex) ? pageSize.width : 0;
                originY = getScrollOffsetForPageAtIndex(pageIndex);
                width = pageSize.width;
                height = pageSize.height;
            }

            pageView.setFrame(new Rect(originX, originY, width, height));
            pageView.setHidden(false);
            pageView.setAlpha(1);

            mScrollView.addView(pageView);
        } else {
            float originX = 0;
            float originY = 0;
            float width;
            float height;

            // NOTE: RTL Horizontal Scrolling에서 2로 나눠 떨어지는 페이지(즉, 인덱스+1은 홀수인 페이지)는 항상 뒷면이므로,
            // x좌표를 apostrophe 페이지 만큼 바꿔주어야 한다.
            originX = mTwoSided && isRectoPage(pageIndex) ? pageSize.width : 0;
            originY = 0;
            width = pageSize.width;
            height = pageSize.height;

            pageView.setFrame(new Rect(originX, originY, width, height));
            pageView.setHidden(true);
            pageView.setAlpha(0);

            mContentView.addView(pageView);
        }

        mPageViewArray.set(pageIndex, pageView);

        updateViewForPageAtIndex(pageIndex);

        if (mDelegate != null) {
            mDelegate.bookViewDidLoadPageAtIndex(this, pageIndex);
        }
    }

    /**
     * Expects a loaded slot; loadPageAtIndex only calls this for non-null entries. Every unloaded
     * view is queued for reuse and its slot cleared before the delegate hears of it.
     */
    protected void unloadViewForPageAtIndex(int pageIndex) {
        BKBookPageView pageView = mPageViewArray.get(pageIndex);
        pageView.setHidden(true);
        // Views that avoid reuse keep their parent and are only hidden. They are still queued, but
        // dequeueReusablePageViewWithIdentifier never returns them.
        if (!pageView.avoidsReusing()) {
            pageView.removeFromSuperview();
            pageView.release();
        }
        enqueueReusablePageView(pageView);
        mPageViewArray.set(pageIndex, null);

        if (mDelegate != null) {
            mDelegate.bookViewDidUnloadPageAtIndex(this, pageIndex);
        }
    }

    /**
     * Non-scroll effects stack all page views in the content view, so hidden and alpha choose
     * which one shows.
     */
    protected void showViewForPageAtIndex(int pageIndex, boolean animated) {
        BKBookPageView pageView = mPageViewArray.get(pageIndex);
        pageView.setHidden(false);
        pageView.setAlpha(1);

        if (animated && (mTurnEffect == BKPageTurnEffect.DISSOLVE)) {
            // Re-adding at child index 0 places the incoming page underneath, so the outgoing page
            // can fade out on top of it.
            mContentView.addView(pageView, 0);
        }
    }

    /**
     * Without animation the page is simply hidden and made transparent.
     */
    protected void hideViewForPageAtIndex(int pageIndex, final boolean animated) {
        final BKBookPageView pageView = mPageViewArray.get(pageIndex);
        pageView.setHidden(true);
        pageView.setAlpha(0);

        // A dissolve undoes that, keeping the page visible and opaque, and lets BKAnimator take
        // the alpha to 0.
        if (animated && (mTurnEffect == BKPageTurnEffect.DISSOLVE)) {
            pageView.setHidden(false);
            pageView.setAlpha(1);
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    pageView.setAlpha(0);
                }
            });
        }
    }

    /**
     * Always reports mCurrentPage, so callers must have updated it first.
     */
    protected void didMoveToPageAnimated(boolean animated) {
        if (mDelegate != null) {
            mDelegate.bookViewDidMoveToPageAtIndex(this, mCurrentPage, animated);
        }
    }

    /**
     * Vertical two-sided example: index 5 maps to row 5 / 2 = 2, so with height 600 the offset is
     * 1200.
     */
    protected void scrollToPageAtIndex(int pageIndex, boolean animated) {
        float offsetX = 0;
        float offsetY = 0;
        if (!mVerticalDirection) {
            offsetX = getScrollOffsetForPageAtIndex(pageIndex);
            offsetY = 0;
        } else {
            offsetY = getScrollOffsetForPageAtIndex(pageIndex);
        }
        mScrollView.setContentOffset(new Point(offsetX, offsetY), animated);
        // In reverse two-sided mode callers pass the mirrored slot (index + 1); store the spread start.
        mCurrentPage = mTwoSided && mReverseDirection ? pageIndex - 1 : pageIndex;
    }

    /**
     * Horizontal example: offset 1000 at width 400 gives 2.5 + 0.5 = 3. The result is clamped,
     * then mirrored when reversed, using the page count implied by the content width. Vertically,
     * rows are converted back to page indices by doubling when two-sided.
     */
    protected int getPageIndexFromScrollOffset() {
        int pageIndex;
        if (!mVerticalDirection) {
            pageIndex = (int)(mScrollView.getContentOffset().x / getPageSize().width + 0.5f); // NOTE: round to the nearest page
            if (pageIndex >= mPageViewArray.size()) pageIndex = mPageViewArray.size() - 1;

            // NOTE: RTL Horizontal Scrolling
            int numberOfPages = (int)(mScrollView.getContentSize().width / getPageSize().width);
            pageIndex = mReverseDirection ? numberOfPages - pageIndex - 1 : pageIndex;
        } else {
            pageIndex = (int)(mScrollView.getContentOffset().y / getPageSize().height + 0.5f); // NOTE: round to the nearest page
            if (mTwoSided) pageIndex *= 2;
            if (pageIndex >= mPageViewArray.size()) pageIndex = mPageViewArray.size() - 1;
        }
        return pageIndex;
    }

    /**
     * Reversed single-sided example: content 4000 and width 400 give 10 slots, so page 2 maps to
     * slot 7 at offset 2800.
     */
    protected float getScrollOffsetForPageAtIndex(int pageIndex) {
        float offset = 0;

        if (!mVerticalDirection) {
            // NOTE: RTL Horizontal Scrolling
            int numberOfPages = (int)(mScrollView.getContentSize().width / getPageSize().width);
            pageIndex = mReverseDirection ? numberOfPages - pageIndex - 1 : pageIndex;

            offset = getPageSize().width * pageIndex;
        } else {
            pageIndex = pageIndex / (mTwoSided ? 2: 1);
            offset = getPageSize().height * pageIndex;
        }

        return offset;
    }

    /**
     * Runs after the delay scheduled at scroll end. It clears mWaitToCache so that
     * moveToPageAtIndex stops loading eagerly.
     */
    protected void cacheNeighborsOfCurrentPage() {
        mWaitToCache = false;
        if (mCurrentPage != Integer.MAX_VALUE - 1) {
            loadPageAtIndex(mCurrentPage);
        }
    }

    //// Gesture ////

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer g, MotionEvent event) {
        return true;
    }

    /**
     * A left swipe drags the content left, so it reveals the right-hand page. Swipes across the
     * paging axis are ignored.
     */
    public void didSwipeWithGestureRecognizer(UIGestureRecognizer g) {
        UISwipeGestureRecognizer swipe = (UISwipeGestureRecognizer)g;
        if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
            if (!mVerticalDirection) {
                moveToRightPageAnimated(true);
            }
        } else if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
            if (!mVerticalDirection) {
                moveToLeftPageAnimated(true);
            }
        } else if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.UP) {
            if (mVerticalDirection) {
                moveToLowerPageAnimated(true);
            }
        } else if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.DOWN) {
            if (mVerticalDirection) {
                moveToUpperPageAnimated(true);
            }
        }
    }

    /**
     * Taps in the outer bands turn the page, and only taps in the middle band reach the delegate.
     * With width 1000 the bands are x < 300 and x > 700.
     */
    public void didTapWithGestureRecognizer(UIGestureRecognizer g) {
        UITapGestureRecognizer tap = (UITapGestureRecognizer)g;
        Point location = tap.getLocationInView(this);
        if (!mVerticalDirection) {
            float leftLine = getPageTurnThreshold(false);
            float rightLine = getBounds().width - getPageTurnThreshold(false);
            if (location.x < leftLine) {
                moveToLeftPageAnimated(true);
                return;
            } else if (location.x > rightLine) {
                moveToRightPageAnimated(true);
                return;
            }
        } else {
            float upperLine = getPageTurnThreshold(true);
            float lowerLine = getBounds().height - getPageTurnThreshold(true);
            if (location.y < upperLine) {
                moveToUpperPageAnimated(true);
                return;
            } else if (location.y > lowerLine) {
                moveToLowerPageAnimated(true);
                return;
            }
        }

        if (getDelegate() != null) {
            getDelegate().bookViewDidTapWithGestureRecognizer(this, g);
        }
    }

    /**
     * Each band is 30% of the view's width, or of its height when vertical.
     */
    protected float getPageTurnThreshold(boolean verticalDirection) {
        float thresholdWidth = (verticalDirection ? getBounds().height : getBounds().width) * 0.3f;
        return thresholdWidth;
    }

    /**
     * The current page is offered the back press first, then its partner when two-sided, before
     * the base view handles it.
     */
    @Override
    public boolean handleBackPressed(boolean animated) {
        BKBookPageView pageView = getPageViewAtIndex(mCurrentPage);
        if (pageView != null && pageView.handleBackPressed(animated)) {
            return true;
        }
        if (mTwoSided) {
            pageView = getPageViewAtIndex(mCurrentPage + 1);
            if (pageView != null && pageView.handleBackPressed(animated)) {
                return true;
            }
        }
        return super.handleBackPressed(animated);
    }

    //// UIScrollViewDelegate ////

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // Unless locked, the current page is recomputed from the offset. Horizontal two-sided
        // offsets can land on odd slots and are snapped back to the spread start; vertical
        // two-sided results are already even. Loading happens only after scrolling past the cache
        // margin.
        if (!mLockLoadingPage) {
            mCurrentPage = getPageIndexFromScrollOffset();
            if (!mVerticalDirection && mTwoSided && (mCurrentPage % 2 == 1)) {
                mCurrentPage--;
            }
            if (needsToLoadPageAtIndex(mCurrentPage)) {
                loadPageAtIndex(mCurrentPage);
            }
        }
        // Always cleared, so a lock set by a size change skips exactly one callback.
        mLockLoadingPage = false;
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.bookViewWillBeginDragging(this);
        }
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
        if (mDelegate != null) {
            mDelegate.bookViewDidEndDragging(this);
        }
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
        // Do nothing!
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
        // Do nothing!
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
        // Do nothing!
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        // Remember an edge hit so the end of deceleration can report reaching the first or last page.
        if (mScrollView.reachesToTop() || mScrollView.reachesToBottom()) {
            mReachesToEndOfScroll = true;
        }

        if (mDelegate != null) {
            mDelegate.bookViewWillBeginAnimation(this);
        }
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean pullingRefresh) {
        // Do nothing!
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
        // Do nothing!
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        // Only an edge hit seen when deceleration began is reported. The last page gives
        // end-of-book, and any other page is taken as the start.
        if (mReachesToEndOfScroll) {
            if (reachesLastPage()) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            }
            mReachesToEndOfScroll = false;
        }
        if (mDelegate != null) {
            mDelegate.bookViewDidEndAnimation(this);
        }
        didMoveToPageAnimated(true);

        // The window is filled after a delay rather than during the settle, and mWaitToCache lets
        // an animated scroll in the meantime load at once.
        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();
            }
        });
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        // Same ending as deceleration, but for scrolls started by setContentOffset with animation.
        // No edge report is made here.
        if (mDelegate != null) {
            mDelegate.bookViewDidEndAnimation(this);
        }
        didMoveToPageAnimated(true);

        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();
            }
        });
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Do nothing!
        return null;
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
        // Do nothing!
    }

    //// Resource Management ////

    @Override
    public void release() {
        // Releases every loaded and queued view, then clears the scroll view delegate before
        // releasing the scroll view.
        super.release();
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.release();
            }
        }
        if (mReusablePageViewArray != null) {
            for (BKBookPageView pageView : mReusablePageViewArray) {
                pageView.release();
            }
        }
        mScrollView.setDelegate(null);
        mScrollView.release();
    }
}
