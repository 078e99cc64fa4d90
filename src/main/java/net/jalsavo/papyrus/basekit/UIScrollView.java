package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class UIScrollView extends UIView implements UIScrollViewBase {

	/** The velocity threshold to decide pagination on ACTION_UP event detection. */
	private static final int SNAP_VELOCITY_DIP_PER_SECOND = 600;
	/** The distance threshold to trigger refreshing action. */
	private static final int REFRESH_TRIGGER_DISTANCE = 120;
	/** The size of refreshing progress indicator image. */
	private static final int REFRESH_IMAGE_SIZE = 40;
	/** Maximum scroll duration. */
	private static final int MAX_SCROLL_DURATION = 600;

	/** The Delegate instance. */
	private Delegate mDelegate;
	/** The scroller that drives animated scrolling. */
	private OverScroller mScroller;
	/** The touched point in it's coordinate, used to track scroll. */
	private Point mTouchPoint;
	/** The distance between two fingers, used to track zoom scale. */
	private float mZoomDistance;
	/** The touch slop to start dragging. */
	private int mTouchSlop;
	/** Minimum velocity to start a fling. */
	private int mMinimumVelocity;
	/** Maximum velocity used when computing fling velocity. */
	private int mMaximumVelocity;
	/** Minimum velocity threshold to take effect pagination. */
	private int mSnapVelocity;
	/** Maximum over-scroll distance. */
	private int mOverScrollDistance;
	/** Velocity tracker to calculate fling velocity. */
	private VelocityTracker mVelocityTracker;
	/** The current scroll offset of the content. */
	private Point mContentOffset;
	/** The content size of UIScrollView. */
	private Size mContentSize;
	/** The content's edge padding surrounding UIScrollView. */
	private UIGeometry.UIEdgeInsets mContentInset;
	/** The UIScrollView can handle scrolling. */
	private boolean mScrollEnabled;
	/** Scrolling per page or not. */
	private boolean mPagingEnabled;
	/** The UIScrollView can handle zooming. */
	private boolean mZoomEnabled;
	/** The UIScrollView can over-scroll or not. */
	private boolean mBounces;
	/** The UIScrollView is in dragging. */
	private boolean mDragging;
	/** The UIScrollView is in decelerating. */
	private boolean mDecelerating;
	/** The UIScrollView is in animating. */
	private boolean mAnimating;
	/** The UIScrollView is in refreshing. */
	private boolean mRefreshing;
	/** The UIScrollView is in pulling at the top of it's content. */
	private boolean mPulling;
	/** The UIScrollView is in zooming. */
	private boolean mZooming;
	/** Determines held touch event should forward to the next responder or not. */
	private boolean mShouldForwardTouch;
	/** Refreshing image's painting color. */
	private int mRefreshImageColor;
	/** Refreshing image's size. */
	private int mRefreshImageSize;
    /** The target offset of an animated scroll. */
    private Point mOffsetToScroll;

	/** Enables UIScrollView to have it's corresponding refreshing indicator image view. */
	private boolean mRefreshMode;
	/** The refreshing indicator image view. */
	private RefreshImageView mRefreshImageView;
	/** The pulling distance in pixels at which the refresh indicator is fully shown. */
	private int mPullingDistance;
	/** The distance between finger location and started location of pull down. */
	private float mPullingOffset;
	/** The show horizontal scroll indicator or not. */
	private boolean mShowsHorizontalScrollIndicator;
	/** The show vertical scroll indicator or not. */
	private boolean mShowsVerticalScrollIndicator;

	/** The minimum level of zoom scale. */
	private float mMinimumZoomScale;
	/** The maximum level of zoom scale. */
	private float mMaximumZoomScale;
	/** The current level of zoom scale. */
	private float mZoomScale;
	/** The zooming center point. */
	private Point mPinchPoint;
	/** The UIScrollView nested inside this one that received the touch. */
	private UIScrollView mInnerScrollView;

	/** Creates UIScrollView in java code. */
	public UIScrollView(Context context) {
		super(context);
	}

	/** Creates UIScrollView from layout attributes. */
	public UIScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Creates UIScrollView from layout attributes with default style. */
	public UIScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Creates UIScrollView using a frame. */
	public UIScrollView(Context context, Rect bounds) {
		super(context, bounds);
	}

	/** Called when UIScrollView has constructed. */
	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);

		// The linear interpolator gives constant speed, so the duration from smoothScrollTo
		// matches distance over velocity.
		mScroller = new OverScroller(getContext(), new LinearInterpolator());
		// Geometry and touch state start non-null because computeScroll and the touch handlers
		// read them without checks.
		mContentSize = new Size(0, 0);
		mContentOffset = new Point(0, 0);
		mTouchPoint = new Point(0, 0);
		mScrollEnabled = true;
		mZoomEnabled = true;
		mBounces = true;
		// With the minimum and maximum both at 1.0, shouldStartZooming accepts only factors that
		// leave the scale at 1, so pinch zoom stays inactive until the limits are widened.
		mMinimumZoomScale = 1.0f;
		mMaximumZoomScale = 1.0f;
		mZoomScale = 1.0f;
		mPinchPoint = new Point(0, 0);
		mRefreshImageColor = Color.WHITE;

        this.initScrollBars();
        // A ViewGroup skips its own drawing by default. Clearing the flag lets draw() run so the
        // scroll bars are painted.
        this.setWillNotDraw(false);
    }

	/** Called when UIScrollView configured. */
	@Override
	protected void configureView(ViewConfiguration viewConfig) {
		mTouchSlop = viewConfig.getScaledTouchSlop();
		mMinimumVelocity = viewConfig.getScaledMinimumFlingVelocity();
		mMaximumVelocity = viewConfig.getScaledMaximumFlingVelocity();
		mSnapVelocity = (int) (DisplayUtils.getDensity() * SNAP_VELOCITY_DIP_PER_SECOND);
		mOverScrollDistance = viewConfig.getScaledOverscrollDistance();
		// A release past two thirds of this distance requests a refresh.
		mPullingDistance=(int) DisplayUtils.DP2PX(REFRESH_TRIGGER_DISTANCE);
		mRefreshImageSize = (int) DisplayUtils.DP2PX(REFRESH_IMAGE_SIZE);
	}

	/** Set Delegate. */
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
		// This re-applies the current scale through the new delegate's zooming view. The
		// delegate's zoomTo may adjust the scale, and its return value becomes the stored scale.
		mZoomScale = zoomContent(mZoomScale, getCenter());
	}

	/** Get Delegate. */
	public Delegate getDelegate() {
		return mDelegate;
	}

	/** Set the content size. */
	public void setContentSize(Size contentSize) {
		// Whole-pixel sizes keep exact comparisons such as reachesToPage meaningful. The scroll
		// bars are updated only after the new size is set.
		mContentSize = contentSize.floor();
        this.updateScrollBars();
	}

	/** Get the content size. */
	@Override
	public Size getContentSize() {
		return mContentSize;
	}

	/**
	 * Set the content offset on scroll.
	 * Refresh image view position will be layouted according to the content offset changed if it is refreshing.
	 */
	public void setContentOffset(Point contentOffset, boolean animated) {
		if (animated) {
			// The scaled distance is passed to smoothScrollTo as its velocity argument, so the
			// duration is the larger axis distance × 1000 / value, capped at MAX_SCROLL_DURATION.
			// For example, a 100 px horizontal move gives 330 and about 303 ms. A zero distance
			// gives 0, and the 600 ms default applies.
			int dX = (int) ((mContentOffset.x - contentOffset.x) * 3.3);
			int dY = (int) ((mContentOffset.y - contentOffset.y) * 3.3);
			int scrollDuration = (int) Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
            // computeScroll compares the offset with this target to decide when to call
            // scrollViewDidEndScrollingAnimation.
            int targetX = (int) Math.max(Math.min((int) contentOffset.x, mContentSize.width - getBounds().width), 0);
            int targetY = (int) Math.max(Math.min((int) contentOffset.y, mContentSize.height - getBounds().height), 0);
            mOffsetToScroll = new Point(targetX, targetY);
            mAnimating = !mOffsetToScroll.equals(mContentOffset);
			smoothScrollTo(targetX, targetY, scrollDuration);
        }
        else {
            // Only the view's scroll position changes here. mContentOffset catches up the next
            // time computeScroll runs.
            this.scrollTo((int) contentOffset.x, (int) contentOffset.y);
        }
	}
	public void setContentOffset(Point contentOffset) {
		scrollTo((int) contentOffset.x, (int) contentOffset.y);
	}

    /** Get the content offset on scroll. */
	@Override
	public Point getContentOffset() {
		return mContentOffset;
	}

	/** Set the content insets. */
	public void setContentInset(UIGeometry.UIEdgeInsets edgeInsets) {
		mContentInset = edgeInsets;
	}

	/** Get the content insets. */
	public UIGeometry.UIEdgeInsets getContentInset() {
		return mContentInset;
	}

	/** Set scroll capability. */
	public void setScrollEnabled(boolean enabled) {
		mScrollEnabled = enabled;
	}

	/** Get scroll capability. */
	public boolean isScrollEnabled() {
		return mScrollEnabled;
	}

	/** Set paging capability. */
	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	/** Get paging capability. */
	@Override
	public boolean isPagingEnabled() {
		return mPagingEnabled;
	}

	/** Set scroll indicator visibility. */
	public void setShowsHorizontalScrollIndicator(boolean show) {
		mShowsHorizontalScrollIndicator = show;
        this.updateScrollBars();
	}

	/** Get scroll indicator visibility. */
	public boolean showsHorizontalScrollIndicator() {
		return mShowsHorizontalScrollIndicator;
	}

	/** Set scroll indicator visibility. */
	public void setShowsVerticalScrollIndicator(boolean show) {
		mShowsVerticalScrollIndicator = show;
        this.updateScrollBars();
	}

	/** Get scroll indicator visibility. */
	public boolean showsVerticalScrollIndicator() {
		return mShowsVerticalScrollIndicator;
	}

	/** Scrolling to the top is not supported; the value is ignored. */
	@Override
	public void setScrollsToTop(boolean scrollsToTop) {
	}

	/** Scrolling to the top is not supported; always returns false. */
	@Override
	public boolean scrollsToTop() {
		return false;
	}

	/** Set zoom capability. */
	public void setZoomEnabled(boolean enabled) {
		mZoomEnabled = enabled;
	}

	/** Get zoom capability. */
	public boolean isZoomEnabled() {
		return mZoomEnabled;
	}

	/** Set bounce. */
	public void setBounces(boolean bounces) {
		mBounces = bounces;
	}

	/** Get bounce. */
	public boolean bounces() {
		return mBounces;
	}

	/** Always bouncing vertically is not supported; the value is ignored. */
	public void setAlwaysBounceVertical(boolean alwaysBounceVertical) {
	}

	/** Always bouncing vertically is not supported; always returns false. */
	public boolean alwaysBounceVertical() {
		return false;
	}

	/** Always bouncing horizontally is not supported; the value is ignored. */
	public void setAlwaysBounceHorizontal(boolean alwaysBounceHorizontal) {
	}

	/** Always bouncing horizontally is not supported; always returns false. */
	public boolean alwaysBounceHorizontal() {
		return false;
	}

	/** Bouncing zoom is not supported; the value is ignored. */
	public void setBouncesZoom(boolean bouncesZoom) {
	}

	/** Bouncing zoom is not supported; always returns false. */
	public boolean bouncesZoom() {
		return false;
	}

	/** Get dragging state. */
	public boolean isDragging() {
		return mDragging;
	}

	/** Get decelerating state. */
	@Override
	public boolean isDecelerating() {
		return mDecelerating;
	}

	/** Get refreshing state. */
	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Get pulling state. */
	public boolean isPulling() {
		return mPulling;
	}

	/** Set minimum level of zoom scale. */
	public void setMinimumZoomScale(float zoomScale) {
		mMinimumZoomScale = zoomScale;
	}

	/** Get minimum level of zoom scale. */
	public float getMinimumZoomScale() {
		return mMinimumZoomScale;
	}

	/** Set maximum level of zoom scale. */
	public void setMaximumZoomScale(float zoomScale) {
		mMaximumZoomScale = zoomScale;
	}

	/** Get maximum level of zoom scale. */
	public float getMaximumZoomScale() {
		return mMaximumZoomScale;
	}

	/** Set the current level of zoom scale. */
	public void setZoomScale(float zoomScale) {
		mZoomScale = zoomContent(zoomScale, getCenter());
	}

	/**
	 * Get the current level of zoom scale.
	 * Returned value isn't always same with UIScrollView content view's scale value
	 * because of delegation. You should use actual content view's value if you need scaling.
	 */
	@Override
	public float getZoomScale() {
		return mZoomScale;
	}

	/** Enable/disable refreshing indicator function. */
	public void setRefreshMode(boolean refreshMode) {
		mRefreshMode = refreshMode;
		updateRefreshImageView();
	}

	/** Returns refreshing indicator function is enabled or not. */
	public boolean isRefreshMode() {
		return mRefreshMode;
	}

	/** Set refreshing indicator image color. */
	public void setRefreshImageColor(int color) {
		mRefreshImageColor = color;
		if (mRefreshImageView != null) {
			mRefreshImageView.setBackgroundColor(color);
		}
	}

	/** Get refreshing indicator image color. */
	public int getRefreshImageColor() {
		return mRefreshImageColor;
	}

	/**
	 * Set zoom level of UIScrollView content.
	 * Value is not always same with actual content zoom level.
	 * You should use delegation to get actual content zoom level.
	 */
	public void setZoomScale(final float zoomScale, boolean animated) {
		if (animated) {
			BKAnimator.animateWithDuration(300, new Runnable() {
				@Override
				public void run() {
					UIScrollView.this.setZoomScale(zoomScale);
				}
			});
		}
		else {
			UIScrollView.this.setZoomScale(zoomScale);
		}
	}

	/** Get scroll offset in valid range. */
	public Point getScrollOffset() {
		// The offset is clamped to [0, max(content - bounds, 0)]. The outer max keeps content
		// smaller than the view at 0, so content 300 in a 500 view gives 0.
		float contentOffsetX = Math.min(Math.max(mContentOffset.x, 0), Math.max(mContentSize.width - getBounds().width, 0));
		float contentOffsetY = Math.min(Math.max(mContentOffset.y, 0), Math.max(mContentSize.height - getBounds().height, 0));
		return new Point(contentOffsetX, contentOffsetY);
	}

	/** Scroll to the specified rect and make it visible. */
	public void scrollRectToVisible(Rect rect, boolean animated) {
		float contentOffsetX = rect.x;
		float contentOffsetY = rect.y;
		// When the rect starts after the offset and its far edge is cut off, the view scrolls just
		// enough to show that edge. The min keeps the near edge when the rect is larger than the
		// view. Otherwise the rect's origin becomes the offset.
		if (rect.x > mContentOffset.x) {
			if (rect.x + rect.width > mContentOffset.x + getBounds().width) {
				contentOffsetX = Math.min(contentOffsetX, rect.x + rect.width - getBounds().width);
			}
		}
		if (rect.y > mContentOffset.y) {
			if (rect.y + rect.height > mContentOffset.y + getBounds().height) {
				contentOffsetY = Math.min(contentOffsetY, rect.y + rect.height - getBounds().height);
			}
		}
		// If translating edge, make it a stop.
		contentOffsetX = Math.min(contentOffsetX, mContentSize.width - getBounds().width);
		contentOffsetY = Math.min(contentOffsetY, mContentSize.height - getBounds().height);

		// This returns early when the offset is already at the target. Otherwise mAnimating would
		// be set with no offset change for computeScroll to clear it.
		if (!mContentOffset.equals(new Point(contentOffsetX, contentOffsetY))) {
			if (animated) {
				int dX = (int) ((mContentOffset.x - contentOffsetX) * 3.3);
				int dY = (int) ((mContentOffset.y - contentOffsetY) * 3.3);
				int scrollDuration = (int) Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));

                mOffsetToScroll = new Point(contentOffsetX, contentOffsetY);
                mAnimating = true;
				smoothScrollTo((int) contentOffsetX, (int) contentOffsetY, scrollDuration);
            }
            else {
                this.scrollTo((int) contentOffsetX, (int) contentOffsetY);
            }
		}
	}

	/** Determines whether the subview intersects the visible area of UIScrollView. */
	public boolean isSubviewVisible(View subview) {
		float originX = mContentOffset.x;
		float originY = mContentOffset.y;
		float sizeW = getBounds().width;
		float sizeH = getBounds().height;
		// The visible area is the bounds size placed at the content offset, in the same
		// coordinates as the subview frame.
		return getFrame(subview).intersects(new Rect(originX, originY, sizeW, sizeH));
	}

	/** Determines UIScrollView reaches to the top. */
	@Override
	public boolean reachesToTop() {
		// Both axes must be at or before 0, so a view scrolled sideways is not at the top.
		if (mContentOffset.y <= 0 &&
				mContentOffset.x <= 0) {
			return true;
		}
		return false;
	}

	/** Determines UIScrollView reaches to the bottom. */
	@Override
	public boolean reachesToBottom() {
		// Either axis counts. An axis whose content fits inside the view never reports the bottom.
		float contentVacancyY = mContentSize.height - getBounds().height;
		if (contentVacancyY > 0 &&
				mContentOffset.y >= contentVacancyY) {
			return true;
		}
		float contentVacancyX = mContentSize.width - getBounds().width;
		if (contentVacancyX > 0 &&
				mContentOffset.x >= contentVacancyX) {
			return true;
		}
		return false;
	}

	/** Determine UIScrollView paginated or not. */
	@Override
	public boolean reachesToPage() {
		// A view counts as paged when the offset is an exact multiple of the bounds on an axis
		// that can scroll. With width 320, an offset of 640 counts and 650 does not.
		double offsetX = mContentOffset.x / getBounds().width;
		if (Math.floor(offsetX) == offsetX &&
				getContentSize().width > getBounds().width) {
			return true;
		}
		double offsetY = mContentOffset.y / getBounds().height;
		if (Math.floor(offsetY) == offsetY &&
				getContentSize().height > getBounds().height) {
			return true;
		}
		return false;
	}

	/** Finish refreshing and invalidate layout. */
	public void finishRefreshing() {
		// The offset is reset before layout so the indicator returns to its start position above
		// the top.
		mPullingOffset = 0.0f;
		if (mRefreshImageView != null) {
			layoutRefreshImageView();
			if (mRefreshing) {
				stopRefreshingImage();
			}
			UIView.setHidden(mRefreshImageView, true);
		}
		mRefreshing = false;
		mPulling = false;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/** Determine UIScrollView should intercept touch event to start dragging or zooming. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The mask makes pointer down and up match whatever pointer index caused them.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		// This tracker is shared with onTouchEvent and recycled on up or cancel.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// This registers with the nearest enclosing UIScrollView on every down. The outer view
			// can then ask this one (canStartDragging/canStartZooming) before taking a gesture.
			// The link is cleared on up or cancel.
			UIScrollView outerScrollView = getParentScrollView();
			if (outerScrollView != null) {
				outerScrollView.setInnerScrollView(UIScrollView.this);
			}

            // A touch that lands while the scroller is still running catches the moving content.
            // It counts as a drag at once, so the next MOVE is intercepted without passing the
            // slop test.
            if (!mScroller.isFinished()) {
				if (mDelegate != null) {
					mDelegate.scrollViewWillBeginDragging(UIScrollView.this);
				}
				mDragging = true;
				mDecelerating = false;
			}
			else {
				mDragging = false;
				mDecelerating = false;
			}

			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}

			mTouchPoint = UIView.getLocationInView(event, UIScrollView.this);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				mZoomDistance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) +
						Math.pow(event.getY(0) - event.getY(1), 2));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				// 2-point pinch
				float distance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) +
						Math.pow(event.getY(0) - event.getY(1), 2));
				// This is the ratio to the previous distance, for example 220 / 200 = 1.1. The
				// baseline is reset after each applied step.
				float zoomFactor = distance / mZoomDistance;
				if (!(mZoomEnabled && shouldStartZooming(zoomFactor))) {
					break;
				}
				if (mInnerScrollView != null &&
						mInnerScrollView.canStartZooming(mZoomScale - 1.0f + zoomFactor)) {
					// forward touch event to the inner scroller
					break;
				}

				// start zooming
				if (getParent() != null) {
					// This stops ancestors from intercepting the rest of the gesture once this
					// view has claimed it.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// The baseline is reset so onTouchEvent measures the next factor from this move.
				mZoomDistance = distance;
				mZooming = true;
				return true;
			}
			else {
				Point currentTouchPoint = UIView.getLocationInView(event, UIScrollView.this);
				float dx = currentTouchPoint.x - mTouchPoint.x;
				float dy = currentTouchPoint.y - mTouchPoint.y;

				if (mDragging) {
					// already dragging: keep intercepting
					return true;
				}
				if (!(mScrollEnabled && shouldStartDragging(dx, dy))) {
					break;
				}
				if (mInnerScrollView != null &&
						mInnerScrollView.canStartDragging(dx, dy)) {
					// forward touch event to the inner scroller
					break;
				}

				// start dragging
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (mDelegate != null) {
					mDelegate.scrollViewWillBeginDragging(UIScrollView.this);
				}

				// The touch point is reset so the first scroll step starts here rather than
				// jumping by the slop distance.
				mTouchPoint = currentTouchPoint;
				mDragging = true;
				mDecelerating = false;
				return true;
			}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mZooming = false;
			if (mDragging && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			mInnerScrollView = null;
			// A release during a drag hands over to deceleration.
			mDecelerating = mDragging;
			mDragging = false;

			if (mPulling && !mRefreshing) {
				finishPulling(false);
			}

			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}

		// Only the returns above intercept. Down and up events always reach the children.
		return false;
	}

	/**
	 * Handle touch event to scroll or zoom.
	 * Forward incoming touch event to the next responder until scrolling or zooming begins.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		boolean handled = true;

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				if (mDelegate != null) {
					mDelegate.scrollViewWillBeginDragging(UIScrollView.this);
				}
				mDragging = true;
				mDecelerating = false;
			}
			else {
				mDragging = false;
				mDecelerating = false;
			}

			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}

			mTouchPoint = UIView.getLocationInView(event, UIScrollView.this);
			// Until a drag or zoom starts, each event is also passed to the next responder at the
			// end of this method. Starting either one cancels that responder and stops the
			// forwarding.
			mShouldForwardTouch = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				// The midpoint of the first two pointers anchors the zoom for the whole pinch and
				// is not updated on move.
				mPinchPoint.x = (event.getX(0) + event.getX(1)) / 2;
				mPinchPoint.y = (event.getY(0) + event.getY(1)) / 2;
				mZoomDistance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) +
						Math.pow(event.getY(0) - event.getY(1), 2));
			}
			handled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				// 2-point pinch
				float distance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) +
						Math.pow(event.getY(0) - event.getY(1), 2));
				float zoomFactor = distance / mZoomDistance;

				if (!mZooming) {
					// start zooming
					if (mZoomEnabled && shouldStartZooming(zoomFactor)) {
						// The next responder has been receiving forwarded events, so it is
						// cancelled before this view takes over.
						UIResponder nextResponder = getNextResponder();
						if (nextResponder != null) {
							nextResponder.cancelTouchEvent(event);
						}
						if (getParent() != null) {
							getParent().requestDisallowInterceptTouchEvent(true);
						}
						mZooming = true;
						mShouldForwardTouch = false;
					}
					// A pinch ends any pull as cancelled, so it can't request a refresh.
					if (mPulling) {
						finishPulling(true);
					}
				}
				if (mDragging || !mZooming) {
					// let children views to handle dragging event
					handled = false;
					break;
				}

				// The scale is clamped to the zoom limits before zoomContent is called. For
				// example, 1.5 × factor 2 with a maximum of 2.5 gives 2.5.
				float scale = mZoomScale * zoomFactor;

				mZoomScale = zoomContent(Math.max(Math.min(scale, mMaximumZoomScale), mMinimumZoomScale), mPinchPoint);
				mZoomDistance = distance;

				if (mDelegate != null) {
					mDelegate.scrollViewDidZoom(UIScrollView.this);
				}
			}
			else {
				Point currentTouchPoint = UIView.getLocationInView(event, UIScrollView.this);
				float dx = currentTouchPoint.x - mTouchPoint.x;
				float dy = currentTouchPoint.y - mTouchPoint.y;

				if (!mDragging) {
					// start dragging
					if (mScrollEnabled && shouldStartDragging(dx, dy)) {
						UIResponder nextResponder = getNextResponder();
						if (nextResponder != null) {
							nextResponder.cancelTouchEvent(event);
						}
						if (getParent() != null) {
							getParent().requestDisallowInterceptTouchEvent(true);
						}
						if (mDelegate != null) {
							mDelegate.scrollViewWillBeginDragging(UIScrollView.this);
						}

						mDragging = true;
						mDecelerating = false;
						mShouldForwardTouch = false;

						// do not change scroll position on dragging start
						dx = dy = 0;
					}
				}
				if (!mDragging || mZooming) {
					// let children views to handle dragging event
					handled = false;
					break;
				}

				// These clamps keep the new offset inside [0, content - view]: a move can't exceed
				// the current offset, and it can't pass the far edge. For example, with content
				// 1000, view 400 and offset 550, edgeX is -50, so a move of -80 is cut to -50 and
				// the offset stops at 600. Taking the smaller of bounds and content locks an axis
				// whose content is shorter than the view.
				float nominalViewW = Math.min(getBounds().width, mContentSize.width);
				float nominalViewH = Math.min(getBounds().height, mContentSize.height);
				float edgeX = (mContentOffset.x + nominalViewW) - mContentSize.width;
				float edgeY = (mContentOffset.y + nominalViewH) - mContentSize.height;

				float pullDy = dy;
				dx = Math.max(Math.min(dx, mContentOffset.x), edgeX);
				dy = Math.max(Math.min(dy, mContentOffset.y), edgeY);

				// When the clamped move has no horizontal part and is either empty or part of an
				// ongoing pull, it goes to updatePulling instead of scrollBy.
				if (dx == 0 && (dy == 0 || mPulling)) {
					updatePulling(mRefreshMode ? pullDy : dy);
				}
				else {
					// The offset moves opposite to the finger, so a 30 px drag to the right lowers
					// the offset by 30.
					scrollBy((int) -dx, (int) -dy);
				}

				mTouchPoint = currentTouchPoint;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handled = false;

			// A secondary pointer lifting keeps the gesture going. Only the last pointer up or a
			// cancel ends it.
			if (action == MotionEvent.ACTION_POINTER_UP) {
				break;
			}

			if (action == MotionEvent.ACTION_UP) {
				mZooming = false;

				// The velocity is in pixels per second, capped at the system maximum. It is
				// negated below because the offset moves opposite to the finger.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				float velocityX = mVelocityTracker.getXVelocity();
				float velocityY = mVelocityTracker.getYVelocity();

				if (mPagingEnabled) {
					if (mScrollEnabled) {
						maybeSnapPage((int) -velocityX, (int) -velocityY);
					}
				}
				else if (mScrollEnabled && (Math.abs(velocityX) + Math.abs(velocityY) > mMinimumVelocity)) {
					smoothScrollTo((int) -velocityX, (int) -velocityY);
				}
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			mInnerScrollView = null;
			mDragging = false;

			// A cancel never requests a refresh; a release can.
			if (mPulling && !mRefreshing) {
				finishPulling(action == MotionEvent.ACTION_CANCEL);
			}

			if (action == MotionEvent.ACTION_UP) {
				if (mDelegate != null) {
					mDelegate.scrollViewDidEndDragging(UIScrollView.this, false);
				}
				// Deceleration is reported after every release, fling or not. computeScroll
				// reports its end once the scroller stops.
				if (!mDecelerating) {
					mDecelerating = true;
					if (mDelegate != null) {
						mDelegate.scrollViewWillBeginDeceleration(UIScrollView.this);
					}
				}
				// Kick computeScroll() after the finger is lifted.
				BaseKit.performBlockAfterDelay(100, new Runnable() {
					@Override
					public void run() {
						UIScrollView.this.computeScroll();
					}
				});
			}

			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		default:
			handled = false;
			break;
		}

		if (mShouldForwardTouch) {
			UIResponder nextResponder = getNextResponder();
			if (nextResponder != null) {
				nextResponder.handleTouchEvent(event);
			}
		}
		return handled;
	}

	/** Handle mouse wheel scrolling. */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Each wheel step scrolls 60 dp. A positive vertical axis value moves toward the top.
		if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_SCROLL:
				float panX = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
				float panY = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
				float distX = DisplayUtils.DP2PX(20) * 3;
				float distY = DisplayUtils.DP2PX(20) * 3;

				panX *= distX;
				panY *= distY;

				if (mScrollEnabled) {
					float nominalViewW = Math.min(getBounds().width, mContentSize.width);
					float nominalViewH = Math.min(getBounds().height, mContentSize.height);
					float edgeX = (mContentOffset.x + nominalViewW) - mContentSize.width;
					float edgeY = (mContentOffset.y + nominalViewH) - mContentSize.height;

					panX = Math.max(Math.min(panX, mContentOffset.x), edgeX);
					panY = Math.max(Math.min(panY, mContentOffset.y), edgeY);

					// When both axes are clamped to zero, the event goes to super so an enclosing
					// view can use it.
					if (!(panX == 0 && panY == 0)) {
						scrollBy((int) -panX, (int) -panY);
						return true;
					}
				}
				break;
			}
		}
		return super.onGenericMotionEvent(event);
	}

	/** Implements actions which should take place after onTouchEvent. */
	@Override
	public void computeScroll() {
		// This starts from the view's real scroll position, so an immediate scrollTo elsewhere is
		// also copied into mContentOffset here.
		int newContentOffsetX = getScrollX();
		int newContentOffsetY = getScrollY();

		if (mDecelerating || mAnimating) {
			if (mScroller.computeScrollOffset()) {
				float edgeX = mContentSize.width - getBounds().width;
				float edgeY = mContentSize.height - getBounds().height;

				newContentOffsetX = (int) Math.max(Math.min(mScroller.getCurrX(), edgeX), 0);
				newContentOffsetY = (int) Math.max(Math.min(mScroller.getCurrY(), edgeY), 0);

				boolean nonZeroContentRangeX = edgeX > 0;
				boolean nonZeroContentRangeY = edgeY > 0;

				boolean isEqualX = (newContentOffsetX == mContentOffset.x) && mScroller.isFinished();
				boolean isEqualY = (newContentOffsetY == mContentOffset.y) && mScroller.isFinished();

				boolean isStartEqualFinalX = (newContentOffsetX == mContentOffset.x) &&
						(mScroller.getStartX() == mScroller.getFinalX());
				boolean isStartEqualFinalY = (newContentOffsetY == mContentOffset.y) &&
						(mScroller.getStartY() == mScroller.getFinalY());

				// The scroll ends once the user is not dragging and, on an axis that can scroll,
				// the scroller has finished without moving that axis or was started with no
				// distance on it. Otherwise the clamped scroller position is applied.
				if (!mDragging &&
						(nonZeroContentRangeX && (isEqualX || isStartEqualFinalX) || (nonZeroContentRangeY && (isEqualY || isStartEqualFinalY)))) {
					if (!mScroller.isFinished()) {
						mScroller.abortAnimation();
					}
					if (mDecelerating) {
						mDecelerating = false;
						if (mDelegate != null) {
							mDelegate.scrollViewDidEndDecelerating(UIScrollView.this);
						}
					}
				}
				else {
					scrollTo(newContentOffsetX, newContentOffsetY);
				}
			} else if (mDecelerating) {
				mDecelerating = false;
				if (mDelegate != null) {
					mDelegate.scrollViewDidEndDecelerating(UIScrollView.this);
				}
			}
		}

		// Indicator layout, scrollViewDidScroll and the end-of-animation check all run only when
		// the position actually changed.
		if (mContentOffset.x != newContentOffsetX || mContentOffset.y != newContentOffsetY) {
			mContentOffset.x = newContentOffsetX;
			mContentOffset.y = newContentOffsetY;

            if (mRefreshing && mRefreshImageView != null) {
				layoutRefreshImageView();
			}

            if (mDelegate != null) {
                mDelegate.scrollViewDidScroll(UIScrollView.this);
            }

            // The animation ends only when the offset exactly equals the stored target. Until
            // then, mAnimating keeps computeScroll driving the scroller.
            if (mAnimating && mOffsetToScroll.equals(mContentOffset)) {
                if (mDelegate != null) {
                    mDelegate.scrollViewDidEndScrollingAnimation(UIScrollView.this);
                }
                mOffsetToScroll = null;
                mAnimating = false;
			}
		}

		// Frames keep being requested while the scroller runs.
		if (!mScroller.isFinished()) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/** Calculate horizontal scroll range. */
	@Override
    public int computeHorizontalScrollRange() {
        // The ranges come from setContentSize, not from child layout.
        return (int) mContentSize.width;
    }

	/** Calculate vertical scroll range. */
	@Override
	public int computeVerticalScrollRange() {
        return (int) mContentSize.height;
    }

	/** Implements actions on over-scroll. */
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

		Log.d("UIScrollView", String.format("onOverScrolled: %d(%s), %d(%s)", scrollX, clampedX ? "true" : "false",
				scrollY, clampedY ? "true" : "false"));
	}

	/** Determine parent scroller can handle touch event or not. */
	protected boolean canStartDragging(float dx, float dy) {
		// The answer is true if any nested inner view along the chain can take the drag.
		if (mInnerScrollView != null && mInnerScrollView.canStartDragging(dx, dy)) {
			return true;
		}
		return mScrollEnabled && shouldStartDragging(dx, dy);
	}

	/** Determine parent scroller can handle zooming or not. */
	protected boolean canStartZooming(float zoomFactor) {
		if (mInnerScrollView != null && mInnerScrollView.canStartZooming(zoomFactor)) {
			return true;
		}
		return mZoomEnabled && shouldStartZooming(zoomFactor);
	}

	/** Tell the parent UIScrollView about it's child. */
	protected void setInnerScrollView(UIScrollView innerScrollView) {
		mInnerScrollView = innerScrollView;
	}

	/** Determine drag can start with the specified movement or not. */
	private boolean shouldStartDragging(float dx, float dy) {
		// Horizontal drags need twice the slop and vertical drags need one slop, and each
		// direction needs room to move that way. A positive dx needs an offset above 0. In refresh
		// mode, vertical drags start even without room, so short content can still be pulled.
		// Equal or zero movement never starts a drag. For example, a slop of 8 means a horizontal
		// drag needs more than 16 px.
		if (dx > 0 && Math.abs(dx) > Math.abs(dy)) {
			boolean nonZeroContentRangeX = mContentSize.width > getBounds().width;
			float originX = mContentOffset.x;
			return Math.abs(dx) > (mTouchSlop * 2) && nonZeroContentRangeX && originX > 0;
		}
		else if (dx < 0 && Math.abs(dx) > Math.abs(dy)) {
			boolean nonZeroContentRangeX = mContentSize.width > getBounds().width;
			float nominalViewW = Math.min(getBounds().width, mContentSize.width);
			// The floor stops a sub-pixel remainder from counting as room to scroll.
			float edgeX = (float) Math.floor(mContentSize.width - (mContentOffset.x + nominalViewW));
			return Math.abs(dx) > (mTouchSlop * 2) && nonZeroContentRangeX && edgeX > 0;
		}
		else if (dy > 0 && Math.abs(dy) > Math.abs(dx)) {
			boolean nonZeroContentRangeY = mContentSize.height > getBounds().height;
			float originY = mContentOffset.y;
			return Math.abs(dy) > mTouchSlop && (mRefreshMode || nonZeroContentRangeY && originY > 0);
		}
		else if (dy < 0 && Math.abs(dy) > Math.abs(dx)) {
			boolean nonZeroContentRangeY = mContentSize.height > getBounds().height;
			float nominalViewH = Math.min(getBounds().height, mContentSize.height);
			float edgeY = (float) Math.floor(mContentSize.height - (mContentOffset.y + nominalViewH));
			return Math.abs(dy) > mTouchSlop && (mRefreshMode || nonZeroContentRangeY && edgeY > 0);
		}
		return false;
	}

	/** Determine zooming should start or not. */
	private boolean shouldStartZooming(float zoomFactor) {
		// A zoom starts only when the resulting scale stays within the limits. Clamping for later
		// moves happens in onTouchEvent.
		float zoomScale = mZoomScale * zoomFactor;
		return zoomScale <= mMaximumZoomScale && zoomScale >= mMinimumZoomScale;
	}

	/** Update the pulling offset and the refresh indicator position. */
	private void updatePulling(float dy) {
		boolean isPreviouslyPulling = mPulling;

		if (!mRefreshing) {
			// The pull moves at 0.6 of the finger distance, so a 50 px drag adds 30. Upward moves
			// can't push it below 0.
			mPullingOffset += (2.0f * 0.3f) * dy;
			if (dy < 0) {
				mPullingOffset = Math.max(mPullingOffset, 0);
			}
		}

		// Once the offset passes the slop, mPulling stays true. Only finishPulling and
		// finishRefreshing clear it.
		mPulling = mPullingOffset > mTouchSlop ? true : mPulling;

		if (mRefreshImageView != null) {
			layoutRefreshImageView();

			if (mPulling && !isPreviouslyPulling) {
				UIView.setHidden(mRefreshImageView, false);
			}
		}
	}

	/**
	 * Fix up the indicator image as refreshing position.
	 * Dispatch refresh request event if user panned enough.
	 */
	private void finishPulling(boolean canceled) {
		if (mRefreshMode && !canceled) {
			// The integer threshold is two thirds of the pulling distance. For example, at 240 px
			// a refresh needs more than 160 px and then parks the offset at 120. The indicator
			// stays visible and animating until finishRefreshing.
			if (mPullingOffset > mPullingDistance * 2 / 3) {
				mPullingOffset = mPullingDistance / 2;
				mRefreshing = true;
				if (mDelegate != null) {
					mDelegate.scrollViewDidRequestToRefresh(UIScrollView.this);
				}
			}
			else {
				mPullingOffset = 0;
			}
		}
		else {
			mPullingOffset = 0;
		}

		if (mRefreshImageView != null) {
			layoutRefreshImageView();
			if (mRefreshing) {
				startRefreshingImage();
			}
			else {
				UIView.setHidden(mRefreshImageView, true);
			}
		}

		mPulling = false;
	}

	/** Scroll to next page when scrolling has finished. */
	private void maybeSnapPage(int velocityX, int velocityY) {
		int velocity = (int) Math.sqrt(velocityX * velocityX + velocityY * velocityY);

		int newPageDiffX = 0;
		int newPageDiffY = 0;

		// Each axis moves at most one page, and only when its speed exceeds the snap velocity and
		// that axis can scroll.
		if (Math.abs(velocityX) > mSnapVelocity && canSnapToHorizontal()) {
			newPageDiffX = velocityX > 0 ? 1 : -1;
		}
		if (Math.abs(velocityY) > mSnapVelocity && canSnapToVertical()) {
			newPageDiffY = velocityY > 0 ? 1 : -1;
		}

		snapPage(newPageDiffX, newPageDiffY, velocity);
	}

	/** Scroll to the page which calculated depending on the velocity. */
	private void snapPage(int pageDiffX, int pageDiffY, int velocity) {
		// The target is the page under the view's centre plus the fling direction, clamped to the
		// current leading page or the one after it, so one release never moves more than a page.
		// For example, with width 320 and offset 500, the centre 660 gives page 2 and the leading
		// page is 1, so a forward fling (3) is clamped to 2 and the target is 640. The bounds must
		// be at least one pixel on each axis because the int casts divide by them.
		int centerpageX = (int) (mContentOffset.x + getBounds().width / 2.0f);
		int leftPageX = (int) (mContentOffset.x / (int) getBounds().width);
		int targetPageX = Math.min(Math.max(centerpageX / (int) getBounds().width + pageDiffX, leftPageX), leftPageX + 1);

		int centerpageY = (int) (mContentOffset.y + getBounds().height / 2.0f);
		int topPageY = (int) (mContentOffset.y / (int) getBounds().height);
		int targetPageY = Math.min(Math.max(centerpageY / (int) getBounds().height + pageDiffY, topPageY), topPageY + 1);

		smoothScrollTo(
				(int) Math.min((int) Math.max(targetPageX * getBounds().width, 0), mContentSize.width - getBounds().width),
				(int) Math.min((int) Math.max(targetPageY * getBounds().height, 0), mContentSize.height - getBounds().height),
				velocity);
	}

	/** Determines the horizontal paging is valid. */
	private boolean canSnapToHorizontal() {
		boolean beyondRightEdge = mContentSize.width > getBounds().width;
		return beyondRightEdge;
	}

	/** Determines the vertical paging is valid. */
	private boolean canSnapToVertical() {
		boolean beyondBottomEdge = mContentSize.height > getBounds().height;
		return beyondBottomEdge;
	}

	/** Scroll to the specified point at the specified velocity. */
	private void smoothScrollTo(int x, int y, int velocity) {
		int dX = x - getScrollX();
		int dY = y - getScrollY();
		int scrollDuration = MAX_SCROLL_DURATION;
		if (velocity > 0) {
			scrollDuration = Math.round(Math.max(Math.abs(dX), Math.abs(dY)) * 1000.0f / velocity);
			scrollDuration = Math.min(scrollDuration, MAX_SCROLL_DURATION);
		}
		mScroller.startScroll(getScrollX(), getScrollY(), dX, dY, scrollDuration);
		awakenScrollBars(scrollDuration);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	/** Fling with the specified velocity. */
	private void smoothScrollTo(int velocityX, int velocityY) {
		// The fling is bounded to [0, content - bounds] on each axis.
		float edgeX = mContentSize.width - getBounds().width;
		float edgeY = mContentSize.height - getBounds().height;
		mScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, (int) edgeX, 0, (int) edgeY);
		int scrollDuration = mScroller.getDuration();
		awakenScrollBars(scrollDuration);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	/** Delegate function to scale the content view. */
	private float zoomContent(float zoomScale, Point pinchPoint) {
		// Without a delegate, or when its zooming view is not a UIViewBase, the requested scale is
		// stored as given and nothing is rescaled.
		View zoomingView = mDelegate != null ? mDelegate.getViewForZoomingInScrollView(UIScrollView.this) : null;
		if (zoomingView instanceof UIViewBase) {
			return ((UIViewBase) zoomingView).zoomTo(UIScrollView.this, zoomScale, pinchPoint);
		}
		return zoomScale;
	}

	/** Update both horizontal and vertical scroll bars. */
	private void updateScrollBars() {
		if (mShowsHorizontalScrollIndicator) {
			boolean beyondRightEdge = mContentSize.width > getBounds().width;

			if (beyondRightEdge) {
				setHorizontalScrollBarEnabled(true);
			}
			else {
				setHorizontalScrollBarEnabled(false);
			}
		}
		else {
			setHorizontalScrollBarEnabled(false);
		}

		if (mShowsVerticalScrollIndicator) {
			boolean beyondBottomEdge = mContentSize.height > getBounds().height;
			if (beyondBottomEdge) {
				setVerticalScrollBarEnabled(true);
			}
			else {
				setVerticalScrollBarEnabled(false);
			}
		}
		else {
			setVerticalScrollBarEnabled(false);
		}
	}

	/** Create/remove the refresh indicator image view depending on the refresh mode. */
	private void updateRefreshImageView() {
		// The indicator view is created once and is removed and dropped when the mode turns off.
		// Callers check it for null.
		if (mRefreshMode) {
			if (mRefreshImageView == null) {
				mRefreshImageView = new RefreshImageView(getContext(), mRefreshImageColor);
				addView(mRefreshImageView);
			}
		}
		else {
			if (mRefreshImageView != null) {
				UIView.removeFromSuperview(mRefreshImageView);
				mRefreshImageView = null;
			}
		}
	}

	/** Start the refresh indicator animation. */
	private void startRefreshingImage() {
		mRefreshImageView.startAnimation();
	}

	/** Stop the refresh indicator animation. */
	private void stopRefreshingImage() {
		mRefreshImageView.stopAnimation();
	}

	/** Layout the refresh indicator image view. */
	private void layoutRefreshImageView() {
		// The indicator follows the pulled distance minus the slop, capped at the pulling
		// distance, and sits one image height above that point. For example, with distance 240,
		// slop 16, offset 136 and image 80, it sits at y 40 with progress 0.5.
		float offset = Math.min(mPullingOffset - mTouchSlop, mPullingDistance);
		float progress = offset / mPullingDistance;
		float imageX = (getBounds().width - mRefreshImageSize) / 2.0f;
		float imageY = offset - mRefreshImageSize;
		float imageW = mRefreshImageSize;
		float imageH = mRefreshImageSize;

		// While refreshing, the content offset is added so the indicator stays with the top of the
		// content as it scrolls, and the progress is left unchanged.
		if (mRefreshing) {
			imageY += mContentOffset.y;
		}
		if (!mRefreshing) {
			mRefreshImageView.setProgress(progress);
		}

		UIView.setFrame(mRefreshImageView, new Rect(imageX, imageY, imageW, imageH));
	}

	/** Get parent UIScrollView if parent exists. */
	private UIScrollView getParentScrollView() {
		// All ancestors are searched, and the nearest UIScrollView wins.
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof UIScrollView) {
				return (UIScrollView) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/** Delegate of UIScrollView. */
	public interface Delegate {
		void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView);
		void scrollViewDidScroll(UIScrollViewBase scrollView);
		void scrollViewDidZoom(UIScrollViewBase scrollView);
		void scrollViewWillBeginDragging(UIScrollViewBase scrollView);
		void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate);
		void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView);
		void scrollViewWillBeginPulling(UIScrollViewBase scrollView);
		void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing);
		void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView);
		void scrollViewDidEndDecelerating(UIScrollViewBase scrollView);
		View getViewForZoomingInScrollView(UIScrollViewBase scrollView);
		void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view);
		void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale);
	}
}
