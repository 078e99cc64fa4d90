/*
 * Hosts an image view inside a scroll view so the image can be panned, pinch-zoomed and
 * double-tapped. Setters for scale mode, gravity and actual mode store the value, push what
 * applies onto the image view, and relayout unless the layout lock is held; lockLayout and
 * commitLayout let a caller batch several setters into one layout. layoutImageView resets zoom to
 * 1, sizes the image view from the host bounds and image size, sets the content size and zoom
 * limits, then restores the stored zoom and scrolls to the origin. Zoom callbacks from the scroll
 * view go to an optional Delegate, and the final scale is kept in mZoomScale so later layouts
 * reapply it.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKImageScrollView extends BKView implements UIScrollView.Delegate, UIGestureRecognizer.Delegate {
    /**
     * Zoom events relayed from the inner scroll view; the end callback receives the final scale,
     * which is stored in mZoomScale before the call.
     */
    public interface Delegate {
        public void imageScrollViewWillBeginZooming(BKImageScrollView scrollView);
        public void imageScrollViewDidZoom(BKImageScrollView scrollView);
        public void imageScrollViewDidEndZooming(BKImageScrollView scrollView, float scale);
    }

    // Protected members
    protected BKScrollView mScrollView;
    protected BKImageView mImageView;
    /**
     * While true, setters and size changes skip layoutImageView; commitLayout runs the deferred
     * layout and clears it.
     */
    protected boolean mLockLayout;
    /**
     * Zoom scale reapplied by setImage and at the end of every layout; updated when the user
     * finishes a zoom gesture.
     */
    protected float mZoomScale;

    // Private members
    private Delegate mDelegate;
    private UIView.UIViewContentMode mScaleMode;
    private BKGeometry.BKGravity mGravity;
    /**
     * When set, the computed image frame is capped at the image's native size if it would be
     * wider.
     */
    private boolean mActualMode;
    /**
     * Multipliers applied to the native-to-displayed width ratio to derive the scroll view zoom
     * limits; 0 selects the defaults in the setters.
     */
    private float mMaximumImageScale;
    private float mMinimumImageScale;
    /**
     * Gates both pinch zoom, through getViewForZoomingInScrollView, and the double-tap handler.
     */
    private boolean mZoomable;

    /**
     * Scales size, keeping its aspect ratio, until it covers the rect: it first matches rect
     * height and switches to matching width if that is too narrow. Rect 300x400 with size 200x100
     * gives ratio 2 and width 800, so the result is 800x400; size 100x200 gives width 200 < 300,
     * so the result is 300x600. Only the rect's width and height are read.
     */
    static Size getSizeAspectFill(Rect rect, Size size) {
        float ratio = size.width / size.height;
        float width = rect.height * ratio;
        float height;
        if (width < rect.width) {
            width = rect.width;
            height = width / ratio;
        } else {
            height = rect.height;
        }
        return new Size(width, height);
    }

    //---------------------------------------------------------------------------------------------

    // Constructor

    public BKImageScrollView(Context context)
    { super(context); }

    public BKImageScrollView(Context context, Rect rect) {
        super(context, rect);
    }

    public BKImageScrollView(Context context, AttributeSet attrs)
    { super(context, attrs); }

    public BKImageScrollView(Context context, AttributeSet attrs, int defStyle)
    { super(context, attrs, defStyle); }

    //---------------------------------------------------------------------------------------------

    @Override
    public void initAttributes() {
        super.initAttributes();

        // CENTER is the default mode, which shows the image at its native size; zoom limits of 0
        // mean the setters' default limits.
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(true);

        mScaleMode = UIView.UIViewContentMode.CENTER;
        mGravity = BKGeometry.BKGravity.Center;

        mMaximumImageScale = 0;
        mMinimumImageScale = 0;
        mZoomScale = 1;
        mZoomable = true;
        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // ScrollView
        mScrollView = new BKScrollView(getContext(), getBounds());
        // Flexible width and height
        mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        // This view is the scroll view's delegate, so zoom events reach the callbacks below and
        // the zoom target comes from getViewForZoomingInScrollView.
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(false);
        mScrollView.setBounces(true);
        mScrollView.setBouncesZoom(true);
        mScrollView.setShowsHorizontalScrollIndicator(true);
        mScrollView.setShowsVerticalScrollIndicator(true);
        addView(mScrollView);

        // ImageView
        mImageView = new BKImageView(getContext(), new Rect(0, 0, 0, 0));
        // The image view starts with an empty frame and no autoresizing; only layoutImageView sets
        // its frame, so host resizes reach it through didChangeSize.
        mImageView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        // Matches the non-FIT branch of setScaleMode, which the default CENTER mode falls into.
        mImageView.setScaleMode(UIView.UIViewContentMode.FILL);
        mImageView.setGravity(BKGeometry.BKGravity.Center);
        mImageView.setConstraintDisabled(true);
        mScrollView.addView(mImageView);
    }

    private void initTapRecognizer() {
        UITapGestureRecognizer tapGestureRecognizer = new UITapGestureRecognizer();
        tapGestureRecognizer.setDelegate(this);
        // Fires on double taps only; the action is named by a string that must match
        // didTapWithGestureRecognizer.
        tapGestureRecognizer.setNumberOfTapsRequired(2);
        tapGestureRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(tapGestureRecognizer);
    }

    @Override
    protected void didChangeSize(Size newSize) {
        super.didChangeSize(newSize);
        // Layout is skipped without an image because the size computations read the image's size.
        if (mImageView.getImage() != null && !mLockLayout) {
            layoutImageView();
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setImage(UIImage image) {
        mImageView.setImage(image);

        if (mImageView.getImage() != null && !mLockLayout) {
            layoutImageView();
        }
        // Applied even when layout was skipped for a null image or a held lock; after a layout the
        // zoom is already restored.
        mScrollView.setZoomScale(mZoomScale);
    }

    public UIImage getImage() {
        return mImageView.getImage();
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mScaleMode = scaleMode;
        // Only FIT hands the chosen gravity to the image view; every other mode uses FILL with
        // centred gravity, so a gravity set under those modes is stored but shows only once FIT is
        // chosen.
        if (mScaleMode == UIView.UIViewContentMode.FIT) {
            mImageView.setScaleMode(UIView.UIViewContentMode.FIT);
            mImageView.setGravity(mGravity);
        } else {
            mImageView.setScaleMode(UIView.UIViewContentMode.FILL);
            mImageView.setGravity(BKGeometry.BKGravity.Center);
        }
        if (mImageView.getImage() != null && !mLockLayout) {
            layoutImageView();
        }
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        mGravity = gravity;
        if (mScaleMode == UIView.UIViewContentMode.FIT) {
            mImageView.setGravity(mGravity);
        } else {
            mImageView.setGravity(BKGeometry.BKGravity.Center);
        }
        if (mImageView.getImage() != null && !mLockLayout) {
            layoutImageView();
        }
    }

    public BKGeometry.BKGravity getGravity() {
        return mGravity;
    }

    public void setActualMode(boolean actualMode) {
        mActualMode = actualMode;
        if (mImageView.getImage() != null && !mLockLayout) {
            layoutImageView();
        }
    }

    public boolean isActualMode() {
        return mActualMode;
    }

    public Rect getImageFrame() {
        // Converts the image view origin into this view's visible coordinates by subtracting the
        // scroll offset; scrolling right by 50 moves x by -50.
        float x = mImageView.getOrigin().x - mScrollView.getContentOffset().x;
        float y = mImageView.getOrigin().y - mScrollView.getContentOffset().y;
        float width = mImageView.getBounds().width;
        float height = mImageView.getBounds().height;
        return new Rect(x, y, width, height);
    }

    public void setZoomScale(float zoomScale) {
        // Stored even without an image so that setImage and later layouts apply it.
        mZoomScale = zoomScale;
        mScrollView.setZoomScale(mZoomScale);
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    public void setMaximumImageScale(float maximumImageScale) {
        mMaximumImageScale = maximumImageScale;
        if (mImageView.getImage() != null) {
            // Native pixels per displayed unit along the width: a 2000-wide image laid out 500
            // wide gives 4, so a multiplier of 3 allows zoom 12. With 0 the limit becomes 8, twice
            // native resolution, and it never drops below 1.
            float scale = mImageView.getImage().getSize().width / mImageView.getBounds().width;
            float maxScale = scale * mMaximumImageScale;
            if (maxScale == 0) maxScale = scale * 2;
            maxScale = Math.max(maxScale, 1);
            mScrollView.setMaximumZoomScale(maxScale);
        }
    }

    public float getMaximumImageScale() {
        return mMaximumImageScale;
    }

    public void setMinimumImageScale(float minimumImageScale) {
        mMinimumImageScale = minimumImageScale;
        if (mImageView.getImage() != null) {
            float scale = mImageView.getImage().getSize().width / mImageView.getBounds().width;
            // With scale 4, a multiplier of 0.1 gives 0.4; 0 means 1, and the result is capped at
            // 1 so the laid-out size always stays reachable.
            float minScale = scale * mMinimumImageScale;
            if (minScale == 0) minScale = 1;
            minScale = Math.min(minScale, 1);
            mScrollView.setMinimumZoomScale(minScale);
        }
    }

    public float getMinimumImageScale() {
        return mMinimumImageScale;
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public void setBouncesZoom(boolean bouncesZoom) {
        mScrollView.setBouncesZoom(bouncesZoom);
    }

    public boolean bouncesZoom() {
        return mScrollView.bouncesZoom();
    }

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
    }

    public boolean isZoomable() {
        return mZoomable;
    }

    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        mScrollView.setShowsHorizontalScrollIndicator(showsScrollIndicator);
        mScrollView.setShowsVerticalScrollIndicator(showsScrollIndicator);
    }

    public boolean showsScrollIndicator() {
        // Reports only the horizontal flag; the setter and initSubviews keep both flags equal.
        return mScrollView.showsHorizontalScrollIndicator();
    }

    public void setContentOffset(Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public void lockLayout() {
        mLockLayout = true;
    }

    /**
     * Lays out whenever an image is present, even if nothing changed while locked, and only then
     * releases the lock.
     */
    public void commitLayout() {
        if (mImageView.getImage() != null) {
            layoutImageView();
        }
        mLockLayout = false;
    }

    public boolean pointInsideImage(Point point) {
        return getImageFrame().contains(point);
    }

    /**
     * y1 is the offset that aligns the image bottom with the viewport bottom; it scrolls only if
     * that offset exceeds one viewport height. Viewport 400 and image 1000 give 600, which
     * scrolls; image 700 gives 300, which does not.
     */
    public void scrollToBottom() {
        float x1 = mImageView.getOrigin().x;
        float y1 = mImageView.getBounds().height - mScrollView.getBounds().height;
        if (y1 > mScrollView.getBounds().height) {
            mScrollView.setContentOffset(new Point(x1, y1));
        }
    }

    //=============================================================================================

    // Implementation

    protected void layoutImageView() {
        // Set zoom scale temporarily
        mScrollView.setZoomScale(1);

        // Layout imageView
        mImageView.setFrame(getImageFrameForScaleMode(mScaleMode));
        // At zoom 1 the content size equals the frame size, which is why zoom was reset first; the
        // zoom limits are then recomputed from the new bounds.
        mScrollView.setContentSize(mImageView.getBounds().size());
        setMaximumImageScale(mMaximumImageScale);
        setMinimumImageScale(mMinimumImageScale);

        // Scroll to the origin
        mScrollView.setZoomScale(mZoomScale);
        // Every layout discards the user's pan and returns to the top-left corner.
        mScrollView.setContentOffset(new Point(0,0));
    }

    protected Rect getImageFrameForScaleMode(UIView.UIViewContentMode scaleMode) {
        Size size = getImageSizeForScaleMode(scaleMode);
        // Limit size to the original one if it's larger than the original
        if (mActualMode && size.width > mImageView.getImage().getSize().width) {
            // Only the width is compared, but the whole native size replaces the computed one.
            size = mImageView.getImage().getSize();
        }
        return new Rect(size);
    }

    /**
     * FILL aspect-fills the host bounds, CENTER uses the native image size, and any other mode,
     * FIT included, takes the host bounds and leaves the aspect to the image view's own FIT mode.
     */
    protected Size getImageSizeForScaleMode(UIView.UIViewContentMode scaleMode) {
        Size size;
        if (scaleMode == UIView.UIViewContentMode.FILL) {
            size = getSizeAspectFill(getBounds(), mImageView.getImage().getSize());
        } else if (scaleMode == UIView.UIViewContentMode.CENTER) {
            size = mImageView.getImage().getSize();
        } else {
            size = getBounds().size();
        }
        return size;
    }

    protected void zoomToPoint(Point point) {
        // Logs the tap point at error level without changing zoom; as a protected method,
        // subclasses can override it.
        Log.e("BKImageScrollView", String.format("zoomToPoint: %f, %f", point.x, point.y));
    }

    //=============================================================================================

    // UIScrollView.Delegate

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returns null when zooming is off, so the scroll view has no view to zoom.
        return mZoomable ? mImageView : null;
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.imageScrollViewDidZoom(this);
        }
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
        if (mDelegate != null) {
            mDelegate.imageScrollViewWillBeginZooming(this);
        }
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
        // Stored before notifying, so getZoomScale inside the callback already returns the new
        // scale and later layouts restore it.
        mZoomScale = scale;
        if (mDelegate != null) {
            mDelegate.imageScrollViewDidEndZooming(this, scale);
        }
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

    }

    //=============================================================================================

    // UIGestureRecognizer.Delegate

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event) {
        // Every touch is accepted, so double taps are recognized anywhere in this view.
        return true;
    }

    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        if (mZoomable) {
            // Measured in image view coordinates, so the point is relative to the image, not to
            // the visible viewport.
            Point pt = gestureRecognizer.getLocationInView(mImageView);
            zoomToPoint(pt);
        }
    }

    //=============================================================================================

    // Dispose

    @Override
    public void release()
    {
        super.release();
        // The image view is released after the base class release.
        mImageView.release();
    }
}
