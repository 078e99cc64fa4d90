/*
 * Turns a two-finger touch on a view into a translation, a scale and a rotation, applied as the
 * view's transform. When pinching is enabled, touchesBegan records the two finger positions and
 * the view's center. Each touchesMoved then rebuilds the transform from those saved values,
 * applying the move, zoom and rotate steps in that order, each gated by its flag. The delegate
 * hears when a pinch begins and ends, and touches that are not part of a pinch are handed to the
 * BKView superclass. Static helpers supply the point conversion and vector math these steps use.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKPinchZoomView extends BKView {

    /**
     * Last scale computed in touchesMoved, as the current finger gap over the starting gap after
     * clamping; initAttributes starts it at 1.
     */
    protected float mZoomScale;
    protected boolean mZoomable;
    protected boolean mFloatable;
    protected boolean mRotatable;
    /**
     * Zoom limits, where zero or below means no limit on that side; initAttributes leaves both at
     * their default of zero.
     */
    protected float mMinimumZoomScale;
    protected float mMaximumZoomScale;
    protected boolean mPinchEnabled;
    /**
     * Set when a two-finger pinch begins; while set, move, end and cancel events are handled as
     * part of the pinch, and only resetZoom clears it.
     */
    protected boolean mIsZooming;
    /**
     * Root view of the hierarchy, treated as the coordinate space of getCenter when the pinch
     * center is converted.
     */
    protected BKView mBaseView;

    /**
     * Rotation of the latest move, in radians, as end angle minus start angle; resetZoom reads it.
     */
    private float mLastRotation;
    /**
     * Finger positions at pinch start, in this view's coordinates as MotionEvent.getX and getY
     * report them.
     */
    private Point mInitialPoint1;
    private Point mInitialPoint2;
    /**
     * View center at pinch start, converted from the root view's coordinates into this view's.
     */
    private Point mInitialCenter;

    private boolean mMultipleTouchEnabled;
    private boolean mExclusiveTouch;

    private BKPinchZoomViewDelegate mDelegate;

    /**
     * Callbacks for the start and end of a pinch.
     */
    public interface BKPinchZoomViewDelegate {
        void zoomViewPinchBegunWithMotionEvent(BKPinchZoomView zoomView, MotionEvent event);
        void zoomViewPinchEndedWithMotionEvent(BKPinchZoomView zoomView, MotionEvent event);
    }

    public void setDelegate(BKPinchZoomViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Shifts pt by the difference of the two views' screen origins; fromView at (100,50), toView
     * at (20,10) and pt (5,5) give (85,45).
     */
    public static Point convertPoint(Point pt, View fromView, View toView) {
        int from_origin[] = new int[2];
        int to_origin[] = new int[2];
        fromView.getLocationOnScreen(from_origin);
        toView.getLocationOnScreen(to_origin);
        return new Point(
            from_origin[0] - to_origin[0] + pt.x,
            from_origin[1] - to_origin[1] + pt.y
        );
    }

    /**
     * Same shift with the screen itself as the target: fromView at (100,50) and pt (5,5) give
     * (105,55).
     */
    public static Point convertPoint(Point pt, View fromView) {
        int from_origin[] = new int[2];
        fromView.getLocationOnScreen(from_origin);
        return new Point(
            from_origin[0] + pt.x,
            from_origin[1] + pt.y
        );
    }

    public static float getDistanceBetweenTwoPoints(Point pt1, Point pt2) {
        float dx = pt2.x - pt1.x;
        float dy = pt2.y - pt1.y;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * atan2 returns a value in (-π, π]. Any result at or below zero gets 2π added, so a vector of
     * (1,0) gives 2π rather than 0.
     */
    public static float getAngleBetweenTwoPoints(Point pt1, Point pt2) {
        float dx = pt2.x - pt1.x;
        float dy = pt2.y - pt1.y;
        float r = (float) Math.atan2(dy, dx);
        if (!(r > 0)) {
            r += (float) Math.PI * 2;
        }
        return r;
    }

    /**
     * Dot product of the vectors from op to pt1 and from op to pt2; for op (0,0), pt1 (3,4) and
     * pt2 (2,1) it is 3*2 + 4*1 = 10.
     */
    public static float getInnerProductBetweenThreePoints(Point pt1, Point op, Point pt2) {
        return ((pt1.x - op.x) * (pt2.x - op.x)) + ((pt1.y - op.y) * (pt2.y - op.y));
    }

    /**
     * t is the negated cross product of (pt2-pt1) and (pt3-pt1), so the result is true when that
     * cross product is negative; for (0,0), (1,0), (0,1) t is -1 and the result is false, and
     * collinear points give zero and also false.
     */
    public static boolean isTestClockWiseForThreePoints(Point pt1, Point pt2, Point pt3) {
        float t =
              (pt1.y * (pt2.x - pt3.x))
            + (pt2.y * (pt3.x - pt1.x))
            + (pt3.y * (pt1.x - pt2.x));
        return t > 0;
    }

    /**
     * Zero counts as matching either sign: (0,-3) gives true, while (2,-3) gives false.
     */
    public static boolean isCompareSignOfTwoValues(float a, float b) {
        return (a * b) >= 0;
    }

    public BKPinchZoomView(Context context) {
        super(context);
    }

    public BKPinchZoomView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKPinchZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPinchZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        mFloatable = true;
        mZoomable = true;
        mRotatable = true;
        mZoomScale = 1.0f;
        // The root view must be a BKView, or this cast throws ClassCastException.
        mBaseView = (BKView) getRootView();
    }

    public void setPinchEnabled(boolean enabled) {
        // Turning pinch off leaves the multi-touch and exclusive-touch flags as they were.
        mPinchEnabled = enabled;
        if (enabled) {
            mMultipleTouchEnabled = true;
            mExclusiveTouch = true;
        }
    }

    public boolean isPinchEnabled() {
        return mPinchEnabled;
    }

    public boolean isZooming() {
        return mIsZooming;
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    public void resetZoom() {
        // The view always ends on the identity transform with mIsZooming cleared. When a rotation
        // was recorded, a rotation 0.1 radian nearer zero is set first and mLastRotation is
        // zeroed; for example, 0.5 rad gives about 22.9 degrees.
        if (mLastRotation != 0) {
            final float angle = (mLastRotation > 0) ? mLastRotation - 0.1f : mLastRotation + 0.1f;
            CGAffineTransform transform = CGAffineTransform.makeRotation((float) Math.toDegrees(angle));
            mLastRotation = 0;
            setTransform(transform);
        }
        setTransform(CGAffineTransform.identity());
        mIsZooming = false;
    }

    public void touchesBegan(MotionEvent event) {
        final int touch_count = event.getPointerCount();
        // Exactly two pointers are needed; one or three fingers, or pinch disabled, fall through
        // to BKView.
        if (mPinchEnabled && touch_count == 2) {
            // two-touches zoom
            mInitialPoint1 = new Point(event.getX(0), event.getY(0));
            mInitialPoint2 = new Point(event.getX(1), event.getY(1));
            mInitialCenter = convertPoint(getCenter(), mBaseView, this);
            mLastRotation = 0;
            mIsZooming = true;
            // Called with no null check, so setDelegate must have been called before a pinch
            // begins.
            mDelegate.zoomViewPinchBegunWithMotionEvent(this, event);
        }
        else {
            super.touchesBegan(event);
        }
    }

    public void touchesMoved(MotionEvent event) {
        if (mIsZooming) {
            if (event.getPointerCount() == 2) {
                float tx, ty;
                // Everything below is measured against the points saved in touchesBegan, so each
                // move starts again from identity instead of building on the last one. Within a
                // move, the scale and the rotation join the transform set so far, not replace it.
                setTransform(CGAffineTransform.identity());
                Point endPoint1 = new Point(event.getX(0), event.getY(0));
                Point endPoint2 = new Point(event.getX(1), event.getY(1));
                if (mFloatable) {
                    // move center

                    final float u = 1.0f;
                    final float d = 1.0f;
                    // The next lines find the angle theta at the first finger, between the second
                    // finger and the center. Here ip is the dot product, r the finger gap and s
                    // the distance from the first finger to the center, so c = cos(theta) and s2 =
                    // sin(theta).
                    final float ip = getInnerProductBetweenThreePoints(mInitialCenter, mInitialPoint1, mInitialPoint2);
                    final float r = getDistanceBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                    final float s = getDistanceBetweenTwoPoints(mInitialCenter, mInitialPoint1);
                    final float c = ip / (r * s);
                    final float s2 = (float) Math.sqrt((u * u) - (c * c)); // sin(theta)
                    // The side of the finger line the center lay on picks the sign of the rotation
                    // by theta, applied to the current finger vector from endPoint1 to endPoint2.
                    if (isTestClockWiseForThreePoints(mInitialPoint2, mInitialPoint1, mInitialCenter)) {
                        tx = (c * (endPoint2.x - endPoint1.x)) - (s2 * (endPoint2.y - endPoint1.y));
                        ty = (s2 * (endPoint2.x - endPoint1.x)) + (c * (endPoint2.y - endPoint1.y));
                    }
                    else {
                        tx = (c * (endPoint2.x - endPoint1.x)) + (s2 * (endPoint2.y - endPoint1.y));
                        ty = (-s2 * (endPoint2.x - endPoint1.x)) + (c * (endPoint2.y - endPoint1.y));
                    }
                    // Scaling the rotated vector by s/r and adding it to endPoint1 keeps the
                    // center at the same angle and relative distance from the fingers as at the
                    // start. Example: fingers (0,0),(10,0) and center (5,0) give c = 1 and s2 = 0;
                    // fingers moved to (0,0),(20,0) give tx = 0 + 5/10*20 = 10, so the center
                    // stays at the midpoint.
                    tx = endPoint1.x + ((d / r) * s * tx);
                    ty = endPoint1.y + ((d / r) * s * ty);

                    // The translation is the new center minus the starting center; in that example
                    // it is (10-5, 0) = (5,0).
                    CGAffineTransform transform = CGAffineTransform.makeTranslation(tx - mInitialCenter.x, ty - mInitialCenter.y);
                    setTransform(transform);
                }
                if (mZoomable) {
                    // zoom
                    float r = getDistanceBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                    float s = getDistanceBetweenTwoPoints(endPoint1, endPoint2);
                    // Scale is the current finger gap over the starting gap, e.g. 25/10 = 2.5; a
                    // zero starting gap gives 1 rather than dividing by zero.
                    mZoomScale = ((r != 0) ? (s / r) : 1.0f);
                    // Each limit clamps only when it is positive; with a maximum of 2, the 2.5
                    // above becomes 2.
                    if (mMinimumZoomScale > 0 && mZoomScale < mMinimumZoomScale) {
                        mZoomScale = mMinimumZoomScale;
                    }
                    if (mMaximumZoomScale > 0 && mZoomScale > mMaximumZoomScale) {
                        mZoomScale = mMaximumZoomScale;
                    }

                    CGAffineTransform transform = CGAffineTransform.makeScale(mZoomScale, mZoomScale).concat(getTransform());
                    setTransform(transform);
                }
                if (mRotatable) {
                    // rotate
                    float a1 = getAngleBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                    float a2 = getAngleBetweenTwoPoints(endPoint1, endPoint2);
                    // Angles are radians from getAngleBetweenTwoPoints; a finger vector turning
                    // from (1,1) to (0,1) gives π/2 - π/4 = π/4, passed on as 45 degrees.
                    float da = a2 - a1;

                    CGAffineTransform transform = CGAffineTransform.makeRotation((float) Math.toDegrees(da)).concat(getTransform());
                    setTransform(transform);

                    mLastRotation = da;
                }
            }
            else {
                // Any pointer count other than two ends the pinch for the delegate, and the
                // transform from the last two-finger move is left in place.
                mDelegate.zoomViewPinchEndedWithMotionEvent(this, event);
            }
        }
        else {
            super.touchesMoved(event);
        }
    }

    public void touchesEnded(MotionEvent event) {
        if (mIsZooming) {
            // A pinch end goes to the delegate and is not passed to BKView; mIsZooming stays set
            // until resetZoom.
            mDelegate.zoomViewPinchEndedWithMotionEvent(this, event);
        }
        else {
            super.touchesEnded(event);
        }
    }

    public void touchesCancelled(MotionEvent event) {
        if (mIsZooming) {
            mDelegate.zoomViewPinchEndedWithMotionEvent(this, event);
        }
        // Unlike touchesEnded, a cancellation reaches BKView whether or not a pinch was under way.
        super.touchesCancelled(event);
    }

}
