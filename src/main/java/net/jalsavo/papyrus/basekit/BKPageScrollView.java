package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Pages sit side by side in one horizontally paged scroll view. Only pages near the current one
 * hold a view; the other slots in mPageViewArray stay null.
 */
public class BKPageScrollView extends BKView implements UIScrollView.Delegate {

    /**
     * 페이지를 로딩하거나 언로딩할 때 변화를 알리기 위한 인터페이스를 제공합니다.
     */
    public interface Delegate {

        /**
         * 스크롤뷰의 페이지를 드래깅하기 직전에 불려집니다.
         * @param pageScrollView 이벤트를 처리할 뷰
         */
        void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView);

        /**
         * 스크롤뷰의 페이지를 드래깅하고 손을 뗀 직후에 불려집니다.
         * @param pageScrollView 이벤트를 처리할 뷰
         */
        void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView);

        /**
         * 스크롤뷰가 애니메이션이 시작되기 직전에 불려집니다.
         * @param pageScrollView 이벤트를 처리할 뷰
         */
        void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView);

        /**
         * 스크롤뷰가 애니메이션이 종료한 직후에 불려집니다.
         * @param pageScrollView 이벤트를 처리할 뷰
         */
        void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView);

        /**
         * 스크롤뷰의 특정 페이지에 뷰를 추가하고 난 직후에 불려집니다.
         * @param pageScrollView 이벤트를 처리할 뷰
         * @param page 페이지가 로딩된 페이지의 인덱스
         */
        void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int page);

        /**
         * 스크롤뷰의 특정 페이지에서 하위 뷰를 제거하기 직전에 불려집니다.
         * @param pageScrollView 이벤트를 처리할 뷰
         * @param page 페이지가 언로딩할 페이지의 인덱스
         */
        void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int page);

        /**
         * 스크롤뷰의 특정 페이지로 스크롤이 끝나고 난 직후에 불려집니다.<br>
         * 해당 페이지는 이제 완전히 보이는 상태가 됩니다.
         * @param pageScrollView 이벤트를 처리할 뷰
         * @param page 완전히 노출된 페이지의 인덱스
         * @param animated 애니메이션으로 이동했는지 여부를 나타냅니다.
         */
        void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int page, boolean animated);

        /**
         * Fires when a fling ends at either end of the scroll. It is the end-of-last-page event if
         * the current page is the last page, and the begin-of-first-page event otherwise.
         */
        void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView);
        void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView);
    }

    /**
     * 페이지뷰의 하위 뷰와 관련된 데이터 소스를 제공하기 위한 인터페이스를 제공합니다.
     */
    public interface DataSource {

        /**
         * 페이지에 출력할 뷰를 스크롤뷰 컨트롤러에게 요청합니다.
         * @param pageScrollView 이벤트를 처리할 뷰
         * @param page 페이지 인덱스
         * @return 페이지에 보여줄 뷰의 참조
         */
        UIView pageScrollViewGetViewForPageAtIndex(BKPageScrollView pageScrollView, int page);

        /**
         * 표현할 총 페이지의 수를 스크롤뷰 컨트롤러에게 요청합니다.
         * @param pageScrollView 이벤트를 처리할 뷰
         * @return 표현할 총 페이지의 수
         */
        int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView);
    }

    private BKPageScrollView.Delegate mDelegate;
    private BKPageScrollView.DataSource mDataSource;
    protected BKScrollView mScrollView;
    protected ArrayList<UIView> mPageViewArray;
    private Size mPageSize;
    private float mPageSpacing;
    private int mCacheCount;
    /**
     * 2147483646 means no page, both here and in mCurrentPage. It is set by reloadData.
     */
    protected int mLastLoadedPage;
    protected int mCurrentPage;
    private boolean mSkimmingMode;
    protected boolean mWaitToCache;
    protected boolean mLockLoadingPage;
    private boolean mScrolling;
    protected boolean mReachesToEndOfScroll;

    public BKPageScrollView(Context context) {
        super(context);
    }

    public BKPageScrollView(Context context, Rect frame) {
        super(context, frame);
        mPageSize = frame.size();
    }

    public BKPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(0);
        mCacheCount = 1;
        mPageViewArray = new ArrayList<>();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mScrollView = new BKScrollView(this.getContext(), new Rect(0, 0, 0, 0));
        mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mScrollView.setBackgroundColor(0);
        mScrollView.setPagingEnabled(true);
        mScrollView.setDelegate(this);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(false);
        this.addView(mScrollView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        float x = (this.getBounds().width - mPageSize.width) / 2 - (mPageSpacing/2);
        float y = (this.getBounds().height - mPageSize.height) / 2;
        float width = mPageSize.width + mPageSpacing;
        float height = mPageSize.height;
        mScrollView.setFrame(new Rect(x, y, width, height));
        this.updateContentSize();
        this.layoutPageViews();
    }

    private void updateContentSize() {
        Size contentSize = new Size(0, 0);
        if (mPageViewArray.size() > 0) {
            contentSize.width = (mPageSize.width + mPageSpacing) * mPageViewArray.size();
            contentSize.height = mPageSize.height;
        }
        mScrollView.setContentSize(contentSize);
    }

    private void layoutPageViews() {
        for (int i = 0; i < mPageViewArray.size(); i++) {
            View pageView = mPageViewArray.get(i);
            if (pageView != null) {
                // Half the spacing sits on each side of a page. With a page of 300 and spacing of
                // 20, page 2 starts at 320 * 2 + 10 = 650.
                float x = (mPageSize.width + mPageSpacing) * i + (mPageSpacing/2);
                float y = 0;
                float width = mPageSize.width;
                float height = mPageSize.height;
                UIView.setFrame(pageView, new Rect(x, y, width, height));
            }
        }
        // A stride change moves every page, so the offset is snapped back to the current page
        // without animation.
        if (mCurrentPage != BaseKit.NotFound) {
            this.scrollToPageAtIndex(mCurrentPage, false);
        }
    }

    @Override
    protected void didChangeSize(Size size) {
        super.didChangeSize(size);
        // The resize relayout moves the content offset. This keeps the next scrollViewDidScroll
        // from recomputing the page from that offset.
        mLockLoadingPage = true;
    }

    public void setCurrentPage(int currentPage) {
        this.setCurrentPage(currentPage, false);
    }

    /**
     * 페이지뷰의 현재 페이지 번호를 반환합니다.
     * @return 현재 페이지 번호를 반환합니다.
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * 페이지뷰의 가장 마지막 페이지 번호를 반환합니다.
     * @return 가장 마지막 페이지의 번호를 반환합니다.
     */
    public int getLastPage() {
        if (mPageViewArray.size() > 0) {
            return mPageViewArray.size() - 1;
        }
        // An empty view returns the no-page value. reachesLastPage is therefore true while
        // mCurrentPage is also unset.
        return BaseKit.NotFound;
    }

    /**
     * 페이지의 크기를 설정합니다.
     * @param pageSize 각 페이지가 (폭, 높이)를 갖습니다.
     */
    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;

        // 크기를 변경하면 즉시 재배치합니다.
        this.layoutSubviews();
    }

    /**
     * 페이지의 크기를 반환합니다.
     * @return 각 페이지의 크기를 반환합니다.
     */
    public Size getPageSize() {
        return mPageSize;
    }

    /**
     * 페이지의 간격을 설정합니다.
     * @param pageSpacing 페이지의 간격입니다.
     */
    public void setPageSpacing(float pageSpacing) {
        mPageSpacing = pageSpacing;

        // 간격을 변경하면 즉시 재배치합니다.
        this.layoutSubviews();
    }

    /**
     * 페이지의 간격을 반환합니다.
     * @return 각 페이지의 간격을 반환합니다.
     */
    public float getPageSpacing() {
        return mPageSpacing;
    }

    /**
     * 캐시할 인접 페이지의 수를 설정합니다.
     * @param cacheCount 캐시할 페이지의 수 (인접 페이지에서 현재 페이지까지의 거리를 의미합니다.)
     */
    public void setCacheCount(int cacheCount) {
        mCacheCount = cacheCount;
    }

    /**
     * 설정된 캐시 카운트 값을 반환합니다.
     * @return 캐시할 페이지의 수를 반환합니다.
     */
    public int getCacheCount() {
        return mCacheCount;
    }

    /**
     * Turning skimming on unloads nothing right away. Turning it off reloads the cache window
     * around the current page.
     */
    public void setSkimmingMode(boolean skimmingMode) {
        mSkimmingMode = skimmingMode;
        if (mSkimmingMode == false) {
            this.loadPageAtIndex(mCurrentPage);
        }
    }

    public boolean isSkimmingMode() {
        return mSkimmingMode;
    }

    public void setTurnEnabled(boolean turnEnabled) {
        mScrollView.setScrollEnabled(turnEnabled);
    }

    public boolean isTurnEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    /**
     * 페이지 전환에 필요한 소스 정보를 제공하는 데이터 소스 객체를 설정합니다.
     * @param dataSource 데이터 소스 객체
     */
    public void setDataSource(BKPageScrollView.DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(BKPageScrollView.Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 페이지 정보를 다시 불러옵니다.
     */
    public void reloadData() {
        if (mPageViewArray != null) {
            this.destroyPageViewArray();
        }
        this.buildPageViewArray();
        this.updateContentSize();
        // 2147483646은 페이지가 지정되지 않았음을 나타냅니다.
        mCurrentPage = BaseKit.NotFound;
        mLastLoadedPage = BaseKit.NotFound;
    }

    /**
     * 지정한 페이지로 페이지뷰의 위치를 변경합니다.
     * @param page 페이지 번호
     * @param animated 애니메이션 여부
     */
    public void setCurrentPage(final int page, boolean animated) {
        // 페이지뷰 목록이 없거나 페이지가 범위를 벗어나면 작업을 중지합니다.
        if (mPageViewArray == null || page >= mPageViewArray.size()) {
            return;
        }

        // When animated, mCurrentPage is updated by scrollViewDidScroll as the offset moves. The
        // move is reported from scrollViewDidEndScrollingAnimation.
        this.scrollToPageAtIndex(page, animated);

        // 현재 페이지를 설정합니다.
        if (animated == false) {
            // 즉시 페이지를 설정합니다.
            mCurrentPage = page;

            // 캐싱할 페이지에 대한 작업을 수행합니다.
            this.loadPageAtIndex(page);

            // 애니메이션 값이 false인 경우, 즉시 델리게이트 메서드를 호출하지 않도록 하며, 다른 메서드와 마찬가지로 일부 지연 이후에 호출함.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    // 현재 페이지가 변경된것을 알리고 애니메이션 효과를 알립니다.
                    BKPageScrollView.this.didMoveToPageAnimated(false);
                }
            });
        }
    }

    public boolean reachesLastPage() {
        return (mCurrentPage == this.getLastPage() ? true : false);
    }

    public int getNumberOfPages() {
        return mPageViewArray.size();
    }

    /**
     * Returns null both for out-of-range pages and for pages whose view is not loaded.
     */
    public UIView getViewForPageAtIndex(int page) {
        if (mPageViewArray != null && mPageViewArray.size() > page) {
            return mPageViewArray.get(page);
        }
        return null;
    }

    /**
     * Keeps only the current page's view. Neighbors come back on the next load.
     */
    public void unloadOffscreenPages() {
        for (int i = 0; i < mPageViewArray.size(); i++) {
            View pageView = mPageViewArray.get(i);
            if (i != mCurrentPage && pageView != null) {
                this.unloadViewForPageAtIndex(i);
            }
        }
    }

    // PageViewArray Maintenance

    private void buildPageViewArray() {
        int pageCount = mDataSource.getNumberOfPagesInPageScrollView(this);
        mPageViewArray = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            mPageViewArray.add(null);
        }
    }

    private void destroyPageViewArray() {
        for (int i = 0; i < mPageViewArray.size(); i++) {
            if (mPageViewArray.get(i) != null) {
                this.unloadViewForPageAtIndex(i);
            }
        }
        mPageViewArray.clear();
        mPageViewArray = null;
    }

    // Page Maintenance

    /**
     * 지정한 페이지를 표시하기 위한 작업을 수행합니다.
     * @param page 표시할 페이지 인덱스
     */
    private void loadPageAtIndex(int page) {
        int beginPage;
        int endPage;
        if (mSkimmingMode) {
            beginPage = endPage = page;
        } else {
            beginPage = page - Math.min(page, mCacheCount);
            endPage = Math.min(page + mCacheCount, mPageViewArray.size() - 1);
        }
        for (int i = 0; i < mPageViewArray.size(); i++) {
            View pageView = mPageViewArray.get(i);
            if (i >= beginPage && i <= endPage) {
                if (pageView == null) {
                    this.loadViewForPageAtIndex(i);
                }
            } else {
                if (pageView != null) {
                    this.unloadViewForPageAtIndex(i);
                }
            }
        }
        mLastLoadedPage = page;
    }

    /**
     * Reloads only once the offset has moved more than mCacheCount page widths, spacing included,
     * plus 5 px away from the last loaded page. With width 300, no spacing and cache 1, that is
     * more than 305 px. When nothing has
     * been loaded yet, the distance is huge, so the load happens.
     */
    private boolean needsToLoadPageAtIndex(int page) {
        if (mLastLoadedPage != page) {
            float pageWidth = mPageSize.width + mPageSpacing;
            float currentPageOffset = mLastLoadedPage * pageWidth;
            float offsetDelta = Math.abs(mScrollView.getContentOffset().x - currentPageOffset);

            // 해당 변화값이 일정 값보다 작을 경우, 새롭게 페이지를 로딩시키지 않습니다.
            return (offsetDelta > (pageWidth * mCacheCount) + 5);
        }
        return false;
    }

    private void loadViewForPageAtIndex(int page) {
        UIView pageView = mDataSource.pageScrollViewGetViewForPageAtIndex(this, page);
        float x = (mPageSize.width + mPageSpacing) * page + (mPageSpacing/2);
        float y = 0;
        float width = mPageSize.width;
        float height = mPageSize.height;
        UIView.setFrame(pageView, new Rect(x, y, width, height));

        // 하위 뷰를 추가하고 페이지뷰 배열에도 추가합니다.
        mScrollView.addView(pageView);
        // The slot index must match the page, because load and unload decisions are made by index.
        mPageViewArray.set(page, pageView);

        // delegate 객체에게 페이지가 로딩되었다는 것을 알립니다.
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidLoadPageAtIndex(this, page);
        }
    }

    /**
     * The delegate is told before the view leaves the scroll view, so it can still read the view.
     */
    private void unloadViewForPageAtIndex(int page) {
        View pageView = mPageViewArray.get(page);
        if (mDelegate != null) {
            mDelegate.pageScrollViewWillUnloadPageAtIndex(this, page);
        }
        mScrollView.removeView(pageView);
        UIView.release(pageView);
        mPageViewArray.set(page, null);
    }

    private void cacheNeighborsOfCurrentPage() {
        // Cleared here so that scrollToPageAtIndex stops preloading once the delayed cache has
        // run.
        mWaitToCache = false;
        if (mCurrentPage != BaseKit.NotFound) {
            this.loadPageAtIndex(mCurrentPage);
        }
    }

    // Animation

    private void didMoveToPageAnimated(boolean animated) {
        // 현재 페이지가 변경되었음을 알립니다.
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidMoveToPageAtIndex(this, mCurrentPage, animated);
        }
    }

    /**
     * 지정한 페이지로 페이지뷰의 스크롤을 이동시킵니다.
     * @param page 페이지 번호
     * @param animated 애니메이션 여부
     */
    private void scrollToPageAtIndex(int page, boolean animated) {
        float targetOffsetX = (mPageSize.width + mPageSpacing) * page;
        mScrollView.setContentOffset(new Point(targetOffsetX, 0), animated);

        // 애니메이션에 돌입해야 하는 경우
        if (animated) {
            // 캐싱할 페이지
            if (mWaitToCache) {
                this.loadPageAtIndex(mCurrentPage);
            }

            // 페이지의 변경 애니메이션이 시작된다고 알립니다.
            if (mDelegate != null) {
                mDelegate.pageScrollViewWillBeginAnimation(this);
            }
        }
    }

    /**
     * 현재 스크롤의 오프셋의 참조하여 가장 가까운 페이지의 번호를 반환합니다.
     * @return 페이지 인덱스를 반환합니다.
     */
    private int getPageIndexFromScrollOffset() {
        // 화면에 보이는 정도의 백분율을 기준으로
        int page = (int)(mScrollView.getContentOffset().x / (mPageSize.width + mPageSpacing) + 0.5f);
        if (page >= mPageViewArray.size()) {
            page = mPageViewArray.size() - 1;
        }
        return page;
    }

    // UIScrollView.Delegate

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        mScrolling = true;

        if (mDelegate != null) {
            mDelegate.pageScrollViewWillBeginDragging(this);
        }
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidEndDragging(this);
        }
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        if (mLockLoadingPage == false) {
            mCurrentPage = this.getPageIndexFromScrollOffset();
            if (this.needsToLoadPageAtIndex(mCurrentPage)) {
                this.loadPageAtIndex(mCurrentPage);
            }
        }
        // The lock set by didChangeSize only ever skips one scroll event.
        mLockLoadingPage = false;
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        // Recorded here because the edge test is made as the fling starts.
        // scrollViewDidEndDecelerating reports it and then resets it.
        if (mScrollView.reachesToTop() || mScrollView.reachesToBottom()) {
            mReachesToEndOfScroll = true;
        }
        if (mDelegate != null) {
            mDelegate.pageScrollViewWillBeginAnimation(this);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        if (mReachesToEndOfScroll) {
            if (this.reachesLastPage()) {
                if (mDelegate != null) {
                    mDelegate.pageScrollViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.pageScrollViewDidReachBeginOfFirstPage(this);
                }
            }
            mReachesToEndOfScroll = false;
        }
        mScrolling = false;

        if (mDelegate != null) {
            mDelegate.pageScrollViewDidEndAnimation(this);
        }
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }

        // 캐싱할 페이지에 대한 작업을 수행합니다.
        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                if (mDataSource != null) {
                    BKPageScrollView.this.cacheNeighborsOfCurrentPage();
                }
            }
        });
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View zoomView, float scale) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View zoomView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        mScrolling = false;

        // 페이지 이동이 완료되었음을 알립니다.
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidEndAnimation(this);
        }
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }

        // 캐싱할 페이지에 대한 작업을 수행합니다.
        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                BKPageScrollView.this.cacheNeighborsOfCurrentPage();
            }
        });
    }

    /**
     * 스크롤뷰에서 줌을 수행할 하위 뷰의 참조를 반환합니다.
     * 이 뷰는 줌을 지원하지 않으므로 null을 반환합니다.
     * @param scrollView 이벤트를 처리할 뷰
     * @return 줌 수행 대상이 되는 뷰
     */
    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void release() {
        super.release();
        // Detached so that scroll callbacks arriving after release no longer reach this view.
        mScrollView.setDelegate(null);
    }
}
