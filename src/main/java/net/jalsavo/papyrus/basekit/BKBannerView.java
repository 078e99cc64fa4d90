/*
 * Shows an endless, looping banner of pages supplied by a DataSource inside a BKScrollView, which
 * in SLIDE style is three bounds widths wide with the current page in the middle. Page views are
 * fetched lazily into slots of mPageViewArray, and mCurrentPage indexes those slots while
 * getLeftPage and getRightPage wrap around them; the DataSource is asked for the slot index modulo
 * the page count. A page changes through a drag or an animated scroll (settled in
 * scrollViewDidEndScroll), a swipe gesture (the other styles), setCurrentPage, or a Handler timer
 * that calls rotatePage every mRotateInterval seconds. reloadData must run before any page is
 * shown, and each page change ends by telling the Delegate which page appeared.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKBannerView extends BKView implements UIScrollView.Delegate {
    public enum BKBannerTransitionStyle {
        NONE,
        SLIDE,
        DISSOLVE,
        CROSS_DISSOLVE,
    }

    /**
     * Called once per empty slot, so with two pages it is called twice for each page index; each
     * call should yield its own view, because every returned view is added to the scroll view.
     */
    public interface DataSource {
        View bannerViewGetViewForPageAtIndex(BKBannerView bannerView, int pageIndex);
        int getNumberOfPagesInBannerView(BKBannerView bannerView);
    }

    /**
     * Load and unload callbacks receive the slot index, which for a two-page banner can be 2 or 3;
     * didAppear receives the page index reduced modulo the page count.
     */
    public interface Delegate {
        void bannerViewDidLoadPageAtIndex(BKBannerView bannerView, int pageIndex);
        void bannerViewWillUnloadPageAtIndex(BKBannerView bannerView, int pageIndex);
        void bannerViewDidAppearPageAtIndex(BKBannerView bannerView, int pageIndex);
    }

    private DataSource mDataSource;
    private net.jalsavo.papyrus.basekit.BKBannerView.Delegate mDelegate;
    protected BKScrollView mScrollView;
    protected ArrayList<View> mPageViewArray;
    protected int mNumberOfPages;
    /**
     * Slot index into mPageViewArray of the page in the middle; it holds Integer.MAX_VALUE - 1
     * after initAttributes and after reloadData until setCurrentPage or a transition assigns a
     * slot.
     */
    protected int mCurrentPage;
    private BKBannerTransitionStyle mTransitionStyle;
    /**
     * While this is set, setCurrentPage, the swipe handler and the drag callbacks cancel the
     * pending timer and schedule a fresh one, so the interval restarts after each manual change.
     */
    protected boolean mIsRotating;
    /**
     * Set when a drag begins and cleared in scrollViewDidEndScroll; the animated scroll started by
     * rotatePage does not set it.
     */
    private boolean mScrolling;
    /**
     * Seconds between automatic page turns; scheduleToRotate converts this to milliseconds, so the
     * default 7.0 becomes a 7000 ms delay.
     */
    private float mRotateInterval;
    /**
     * Truncated to whole milliseconds by the dissolve methods: 0.3f times 1000 gives 300.
     */
    private float mDuration; // sec.
    /**
     * Built with the no-argument constructor, so rotation runnables run on the Looper of the
     * thread that created the view.
     */
    private Handler mRotateHandler;

    public BKBannerView(Context context) {
        super(context);
    }

    public BKBannerView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        mCurrentPage = Integer.MAX_VALUE - 1;
        mRotateInterval = 7.0f;
        mDuration = 0.3f;
        mTransitionStyle = BKBannerTransitionStyle.SLIDE;
        mRotateHandler = new Handler();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mScrollView = new BKScrollView(getContext(), getBounds());
        // flexible width and height
        mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        // The banner handles the scroll callbacks itself; setDelegate can detach it again.
        mScrollView.setDelegate(this);
        // Paging makes a drag settle on a whole width, which scrollViewDidEndScroll maps back to
        // the left, current or right page.
        mScrollView.setPagingEnabled(true);
        mScrollView.setBounces(false);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(false);
        mScrollView.setScrollsToTop(false);
        addView(mScrollView);
        initSwipeRecognizer();
    }

    /**
     * Both single-finger recognizers report to didSwipeWithGestureRecognizer, which reads the
     * direction back from the recognizer it is given.
     */
    private void initSwipeRecognizer() {
        UISwipeGestureRecognizer swipeLeftRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer swipeRightRecognizer = new UISwipeGestureRecognizer();
        swipeLeftRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        swipeLeftRecognizer.setNumberOfTouchesRequired(1);
        swipeLeftRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        mScrollView.addGestureRecognizer(swipeLeftRecognizer);
        swipeRightRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        swipeRightRecognizer.setNumberOfTouchesRequired(1);
        swipeRightRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        mScrollView.addGestureRecognizer(swipeRightRecognizer);
    }

    //region # Properties

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    /**
     * Clearing the banner delegate also clears the scroll view's delegate, so scroll-end handling,
     * which moves the current page, re-centers it and reschedules rotation, stops running too; a
     * non-null delegate reattaches it.
     */
    public void setDelegate(net.jalsavo.papyrus.basekit.BKBannerView.Delegate delegate) {
        mDelegate = delegate;
        if (mDelegate != null) {
            mScrollView.setDelegate(this);
        } else {
            mScrollView.setDelegate(null);
        }
    }

    public net.jalsavo.papyrus.basekit.BKBannerView.Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Only stored; updateScrollView lays out the scroll view for the style in force at the last
     * reloadData, so set this before reloading.
     */
    public void setTransitionStyle(BKBannerTransitionStyle transitionStyle) {
        mTransitionStyle = transitionStyle;
    }

    public BKBannerTransitionStyle getTransitionStyle() {
        return mTransitionStyle;
    }

    public void setRotateInterval(float rotateInterval) {
        mRotateInterval = rotateInterval;
    }

    public float getRotateInterval() {
        return mRotateInterval;
    }

    public void setDuration(float duration) {
        mDuration = duration;
    }

    public float getDuration() {
        return mDuration;
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    //endregion

    //region # Managing Pages

    public void reloadData() {
        // Needs a data source. The count is read before the teardown so that buildPageViewArray
        // sizes the new slot array from it.
        mNumberOfPages = mDataSource.getNumberOfPagesInBannerView(this);
        // Old page views are unloaded one by one, and the delegate hears of each before it is
        // removed.
        if (mPageViewArray != null) {
            destroyPageViewArray();
        }
        // The new array holds only nulls, so no view is loaded here; views arrive lazily when a
        // page is placed.
        buildPageViewArray();
        updateScrollView();
        mCurrentPage = Integer.MAX_VALUE - 1;
    }

    /**
     * Ignored until reloadData has built the slot array, and for any page at or above the page
     * count. The page is used directly as a slot, so with two pages only slots 0 and 1 are
     * reachable here.
     */
    public void setCurrentPage(int page) {
        if (mPageViewArray != null) {
            if (page < mNumberOfPages) {
                mCurrentPage = page;
                // The timer is cancelled before re-centering and rescheduled after, which restarts
                // the full interval from this change.
                if (mIsRotating) {
                    cancelRotating();
                }
                loadCurrentPageAtCenter();
                didSetCurrentPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        }
    }

    public int getCurrentPage() {
        // Slots past the page count map back to pages: with two pages, slot 3 reports page 1.
        // Before a slot is set it reports (Integer.MAX_VALUE - 1) % count, for example 1 with five
        // pages. Needs mNumberOfPages > 0, since a modulo by zero throws ArithmeticException.
        return mCurrentPage % mNumberOfPages;
    }

    private void didSetCurrentPage() {
        if (mDelegate != null) {
            mDelegate.bannerViewDidAppearPageAtIndex(this, mCurrentPage % mNumberOfPages);
        }
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    /**
     * The index is a slot, not a page; returns null for an unloaded slot or an index past the end,
     * and needs reloadData to have run.
     */
    public View getViewForPageAtIndex(int index) {
        if (index < mPageViewArray.size()) {
            View view = mPageViewArray.get(index);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Needs reloadData to have built the slot array; with a single slot rotation stays off,
     * because the left, right and current pages would all be the same view.
     */
    public void startRotating() {
        if (! mIsRotating) {
            if (mPageViewArray.size() > 1) {
                scheduleToRotate();
                mIsRotating = true;
            }
        }
    }

    public void stopRotating() {
        if (mIsRotating) {
            cancelRotating();
            mIsRotating = false;
        }
    }

    public boolean isRotating() {
        return mIsRotating;
    }

    //endregion

    //region # PageViewArray

    private void buildPageViewArray() {
        // One slot per page, each starting null.
        int capacity = mNumberOfPages;

        // 2ページの特別対応
        if (capacity == 2) {
            // With two pages, the slots on both sides of the current one would hold the other
            // page, so four slots give them separate views. For current slot 0, left is slot 3 and
            // right is slot 1; both are page 1 (3 % 2 and 1 % 2) but distinct instances.
            capacity = 4;
        }
        mPageViewArray = new ArrayList<View>(capacity);
        for (int i = 0; i < capacity; i++) {
            mPageViewArray.add(null);
        }
    }

    /**
     * Only loaded slots are unloaded, so willUnload fires just for views that were actually
     * created; the caller then builds a fresh array.
     */
    private void destroyPageViewArray() {
        for (int i = 0; i < mPageViewArray.size(); ++i) {
            View view = mPageViewArray.get(i);
            if (view != null) {
                unloadViewForPageAtIndex(i);
            }
        }
        mPageViewArray = null;
    }

    //endregion

    private void updateScrollView() {
        // SLIDE lays out three widths (left page, current page, right page) and starts at the
        // middle one: a 320-wide banner gets 960-wide content at offset 320.
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            mScrollView.setContentSize(new Size(getBounds().width * 3.0f, getBounds().height));
            mScrollView.setContentOffset(new Point(getBounds().width, 0.0f));
            mScrollView.setScrollEnabled(false);
            // Dragging is allowed only with more than one slot, since a single page has nothing to
            // slide to.
            if (mPageViewArray.size() > 1) {
                mScrollView.setScrollEnabled(true);
            }
        } else {
            // The other styles swap pages in place by fading or reordering, so the content is one
            // screen and user scrolling stays off.
            mScrollView.setContentSize(getBounds().size());
            mScrollView.setContentOffset(new Point(0.0f, 0.0f));
            mScrollView.setScrollEnabled(false);
        }
    }

    /**
     * Loads any missing slots and puts the current page in the middle third; in SLIDE the
     * neighbours go in the outer thirds. Views in other slots stay in the scroll view at their
     * last frames until reloadData, and bringChildToFront puts the ones just placed on top.
     */
    private void loadCurrentPageAtCenter() {
        View page1 = loadViewForPageAtIndex(mCurrentPage);
        UIView.setFrame(page1, new Rect(getBounds().width, 0.0f, getBounds().width, getBounds().height));
        mScrollView.bringChildToFront(page1);
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            View page0 = loadViewForPageAtIndex(getLeftPage());
            View page2 = loadViewForPageAtIndex(getRightPage());
            UIView.setFrame(page0, new Rect(0.0f, 0.0f, getBounds().width, getBounds().height));
            mScrollView.bringChildToFront(page0);
            UIView.setFrame(page2, new Rect(getBounds().width * 2.0f, 0.0f, getBounds().width, getBounds().height));
            mScrollView.bringChildToFront(page2);
        }
        // Jumping back to the current page's origin (width, 0) after a slide leaves a page on each
        // side for the next drag.
        mScrollView.setContentOffset(UIView.getOrigin(page1));
    }

    /**
     * A slot is filled only once: the data source gets the slot modulo the page count, the view is
     * added to the scroll view and cached, and the delegate is told the slot index. Later calls
     * return the cached view.
     */
    private View loadViewForPageAtIndex(int index) {
        View pageView = mPageViewArray.get(index);
        if (pageView == null) {
            pageView = mDataSource.bannerViewGetViewForPageAtIndex(this, index % mNumberOfPages);
            mScrollView.addView(pageView);
            mPageViewArray.set(index, pageView);
            if (mDelegate != null) {
                mDelegate.bannerViewDidLoadPageAtIndex(this, index);
            }
        }
        return pageView;
    }

    /**
     * The delegate is notified while the view is still attached; the slot is then emptied, so a
     * later load fetches a new view.
     */
    private void unloadViewForPageAtIndex(int index) {
        View pageView = mPageViewArray.get(index);
        if (mDelegate != null) {
            mDelegate.bannerViewWillUnloadPageAtIndex(this, index);
        }
        UIView.removeFromSuperview(pageView);
        mPageViewArray.set(index,null);
    }

    /**
     * Wraps over the slot count, not the page count: slot 0 wraps to the last slot, for example 3
     * when two pages give four slots.
     */
    private int getLeftPage() {
        return (mCurrentPage == 0) ? mPageViewArray.size() -1 : mCurrentPage - 1;
    }

    /**
     * Any value at or past the last slot wraps to 0, including the large reset value of
     * mCurrentPage.
     */
    private int getRightPage() {
        return (mCurrentPage >= mPageViewArray.size() - 1) ? 0 : mCurrentPage + 1;
    }

    //region # BKBannerTransitionStyleSlide

    public void rotatePage() {
        // This is the timer's entry point. SLIDE only starts an animated scroll, and its end
        // arrives in scrollViewDidEndScrollingAnimation, which updates the page and reschedules.
        // The other styles change the page here and reschedule right away.
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            slideToRightPage();
        } else if (mTransitionStyle == BKBannerTransitionStyle.DISSOLVE) {
            dissolveToRightPage();
            scheduleToRotate();
        } else if (mTransitionStyle == BKBannerTransitionStyle.CROSS_DISSOLVE) {
            crossDissolveToRightPage();
            scheduleToRotate();
        } else if (mTransitionStyle == BKBannerTransitionStyle.NONE) {
            showRightPage();
            scheduleToRotate();
        } else {
            // 無視する
        }
    }

    private void slideToLeftPage() {
        mScrollView.setContentOffset(new Point(0.0f, 0.0f), true);
    }

    private void slideToRightPage() {
        // Animates to the right third (offset twice the width), which scrollViewDidEndScroll reads
        // as a move right before re-centering.
        mScrollView.setContentOffset(new Point(getBounds().width * 2.0f, 0.0f), true);
    }

    //endregion

    //region # BKBannerTransitionStyleDissolveToPage

    private void dissolveToLeftPage() {
        // The left page is laid over the scroll view's bounds at alpha 0, brought to the front and
        // animated to alpha 1. mCurrentPage changes only in the completion block, so the delegate
        // hears of the new page after the fade.
        View currentPage = loadViewForPageAtIndex(mCurrentPage);
        View leftPage = loadViewForPageAtIndex(getLeftPage());
        UIView.setAlpha(currentPage, 1.0f);
        UIView.setFrame(leftPage, mScrollView.getBounds());
        UIView.setAlpha(leftPage, 0.0f);
        mScrollView.bringChildToFront(leftPage);
        BKAnimator.animateWithDuration((int)(mDuration * 1000.0f), new Runnable() {
                    public void run() {
                        UIView.setAlpha(leftPage, 1.0f);
                    }
                },
                new RunBlock() {
                    public void run(Object param) {
                        mCurrentPage = getLeftPage();
                        didSetCurrentPage();
                    }
                });
    }

    private void dissolveToRightPage() {
        // Mirrors dissolveToLeftPage toward getRightPage; the outgoing page stays opaque
        // underneath, so only the incoming one fades.
        View currentPage = loadViewForPageAtIndex(mCurrentPage);
        View rightPage = loadViewForPageAtIndex(getRightPage());
        UIView.setAlpha(currentPage, 1.0f);
        UIView.setFrame(rightPage, mScrollView.getBounds());
        UIView.setAlpha(rightPage, 0.0f);
        mScrollView.bringChildToFront(rightPage);
        BKAnimator.animateWithDuration((int)(mDuration * 1000.0f), new Runnable() {
                    public void run() {
                        UIView.setAlpha(rightPage, 1.0f);
                    }
                },
                new RunBlock() {
                    public void run(Object param) {
                        mCurrentPage = getRightPage();
                        didSetCurrentPage();
                    }
                });
    }

    //endregion

    //region # BKBannerConverTransitionStyleCrossDissolver

    private void crossDissolveToLeftPage() {
        View currentPage = loadViewForPageAtIndex(mCurrentPage);
        // Unlike the plain dissolve, the outgoing page fades to 0 while the left one fades to 1,
        // and it keeps alpha 0 afterwards.
        View leftPage = loadViewForPageAtIndex(getLeftPage());
        // A page faded out by an earlier cross-dissolve still has alpha 0, so the current page is
        // made opaque before the fade starts.
        UIView.setAlpha(currentPage, 1.0f);
        UIView.setFrame(leftPage, mScrollView.getBounds());
        UIView.setAlpha(leftPage, 0.0f);
        mScrollView.bringChildToFront(leftPage);
        BKAnimator.animateWithDuration((int)(mDuration * 1000.0f),  new Runnable() {
                    public void run() {
                        UIView.setAlpha(currentPage, 0.0f);
                        UIView.setAlpha(leftPage, 1.0f);
                    }
                },
                new RunBlock() {
                    public void run(Object param) {
                        mCurrentPage = getLeftPage();
                        didSetCurrentPage();
                    }
                });
    }

    private void crossDissolveToRightPage() {
        View currentPage = loadViewForPageAtIndex(mCurrentPage);
        View rightPage = loadViewForPageAtIndex(getRightPage());
        UIView.setAlpha(currentPage, 1.0f);
        UIView.setFrame(rightPage, mScrollView.getBounds());
        UIView.setAlpha(rightPage, 0.0f);
        mScrollView.bringChildToFront(rightPage);
        BKAnimator.animateWithDuration((int)(mDuration * 1000.0f), new Runnable() {
                    public void run() {
                        UIView.setAlpha(currentPage, 0.0f);
                        UIView.setAlpha(rightPage, 1.0f);
                    }
                },
                new RunBlock() {
                    public void run(Object param) {
                        mCurrentPage = getRightPage();
                        didSetCurrentPage();
                    }
                });
    }

    //endregion

    //region # BKBannerTransitionStyleNone

    private void showLeftPage() {
        // The left page is placed in the middle frame and brought to the front with no animation
        // before it becomes current. Both getLeftPage calls run before mCurrentPage changes, so
        // they return the same slot.
        View page = loadViewForPageAtIndex(getLeftPage());
        UIView.setFrame(page, new Rect(getBounds().width, 0.0f, getBounds().width, getBounds().height));
        mScrollView.bringChildToFront(page);
        mCurrentPage = getLeftPage();
        didSetCurrentPage();
    }

    private void showRightPage() {
        View page = loadViewForPageAtIndex(getRightPage());
        UIView.setFrame(page, new Rect(getBounds().width, 0.0f, getBounds().width, getBounds().height));
        mScrollView.bringChildToFront(page);
        mCurrentPage = getRightPage();
        didSetCurrentPage();
    }

    //endregion

    //region # Autorotating

    private void scheduleToRotate() {
        // Each call adds a separate delayed post, so two calls without cancelRotating between them
        // would turn two pages per interval.
        mRotateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotatePage();
            }
        }, (long)(mRotateInterval * 1000.0f));
    }

    private void cancelRotating() {
        // A null token removes every callback and message on this handler, and only rotation
        // runnables are posted to it.
        mRotateHandler.removeCallbacksAndMessages(null);
    }

    //endregion

    //region # UISwipeGestureRecognizer

    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gesture) {
        // Registered by name in initSwipeRecognizer, so its name must match that string. A left
        // swipe moves to the right-hand page and a right swipe to the left-hand one; the pending
        // turn is cancelled first and, while rotating, rescheduled once the transition starts.
        // SLIDE falls into the empty branch, where page changes come from the scroll callbacks.
        UISwipeGestureRecognizer swipe = (UISwipeGestureRecognizer) gesture;
        if (mIsRotating) {
            cancelRotating();
        }
        if (mTransitionStyle == BKBannerTransitionStyle.DISSOLVE) {
            if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                dissolveToRightPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            } else if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                dissolveToLeftPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        } else if (mTransitionStyle == BKBannerTransitionStyle.CROSS_DISSOLVE) {
            if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                crossDissolveToRightPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            } else if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                crossDissolveToLeftPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        } else if (mTransitionStyle == BKBannerTransitionStyle.NONE) {
            if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                showRightPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            } else if (swipe.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                showLeftPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        } else {
            // 無視する。
        }
    }

    //endregion

    //region # UIScrollViewDelegate

    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        // A drag cancels the pending automatic turn; scrollViewDidEndScroll schedules a new one
        // when the drag settles.
        if (mIsRotating) {
            cancelRotating();
        }
        mScrolling = true;
    }

    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
        // A drag released without momentum ends here; otherwise the end comes from
        // scrollViewDidEndDecelerating.
        if (! decelerate) {
           scrollViewDidEndScroll(scrollView);
        }
    }

    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        scrollViewDidEndScroll(scrollView);
    }

    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        // Reached after the animated slide of rotatePage, which is how SLIDE rotation commits its
        // page change.
        scrollViewDidEndScroll(scrollView);
    }

    /**
     * Maps the settled offset to a page: below half a width is the left page, above one and a half
     * widths is the right page, and anything between keeps the current one. With width 320, offset
     * 640 gives the right page and offset 300 keeps the current page.
     */
    private void scrollViewDidEndScroll(UIScrollViewBase scrollView) {
        if (scrollView.getContentOffset().x < getBounds().width * 0.5) {
            mCurrentPage = getLeftPage();
        }
        if (scrollView.getContentOffset().x > getBounds().width * 1.5) {
            mCurrentPage = getRightPage();
        }
        // Re-centering needs the data source to fetch missing neighbours; the delegate is told of
        // the page even when it did not change.
        if (mDataSource != null) {
            loadCurrentPageAtCenter();
            didSetCurrentPage();
        }
        if (mIsRotating) {
            scheduleToRotate();
        }
        mScrolling = false;
    }

    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    //endregion

    //region # Release

    @Override
    public void release() {
        // The base release runs first, then any active rotation is stopped and the scroll view
        // stops sending callbacks to this banner.
        super.release();
        stopRotating();
        mScrollView.setDelegate(null);
    }

    //endregion
}
