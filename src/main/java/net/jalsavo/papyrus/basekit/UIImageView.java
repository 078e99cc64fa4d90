/*
 * Shows an image inside a frame-based layout model built on Android's image view. The view keeps
 * its own frame rectangle, and onLayout refreshes it. The frame, bounds, origin and center setters
 * lay the view out at once, store matching UILayoutParams, and pass the change to UIAnimation when
 * it is ready to animate. Border, corner radius and background color become a GradientDrawable
 * background. Frame animation builds an AnimationDrawable from a list of images, and a Handler
 * stops it after duration times repeat count. A self-removing global-layout listener and the
 * size-change flag decide when onLayoutChanged and layoutSubviews run, and release cancels that
 * listener's work.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class UIImageView extends AppCompatImageView implements UIViewBase {

    /**
     * Last frame seen by onLayout. mFrameToChange holds a frame requested through changeLayout,
     * and getFrame prefers it until the next onLayout clears it.
     */
    private Rect                        mFrame;
    private Rect                        mFrameToChange;
    private boolean                     mUserInteractionEnabled;
    private int                         mBackgroundColor;
    private float                       mBorderWidth;
    private int                         mBorderColor;
    private float                       mCornerRadius;
    private UIImage                     mImage;
    private UIImage                     mHighlightedImage;
    private ArrayList<UIImage>          mAnimationImages;
    private long                        mAnimationDuration;
    private int                         mAnimationRepeatCount;
    private AnimationDrawable           mAnimationDrawable;
    /**
     * Posts the delayed stop of a finite animation. startAnimating and stopAnimating clear every
     * callback on it, so only one pending stop exists at a time.
     */
    private Handler                     mStopHandler;
    
    /**
     * mSizeChanged is set by onSizeChanged and cleared at the end of each onLayout. mGlobalLayout
     * becomes true once the first global layout has run the hooks. mLayoutCancelled, set by
     * disableGlobalLayout, keeps that first pass from running them.
     */
    private boolean                     mSizeChanged;
    private boolean                     mGlobalLayout;
    private boolean                     mLayoutCancelled;

    // region Constructor
    public UIImageView(Context context) {
        super(context);
        mFrame = new Rect(0, 0, 0, 0);
        mUserInteractionEnabled = true;
        mStopHandler = new Handler();
        onCreateView(null);
        enableGlobalLayout();
    }

    public UIImageView(Context context, Rect frame) {
        super(context);
        mFrame = frame;
        mUserInteractionEnabled = true;
        mStopHandler = new Handler();
        // Stores the given frame in UILayoutParams too, so the frame and the layout params start
        // out equal.
        setLayoutParams(new UIView.UILayoutParams(mFrame));
        onCreateView(null);
        enableGlobalLayout();
    }

    public UIImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Frame comes from the layout_x, layout_y, layout_width and layout_height attributes,
        // falling back to an all-zero rectangle.
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        mStopHandler = new Handler();
        // Like the other constructors, this one registers the one-shot global-layout listener.
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
        enableGlobalLayout();
    }

    public UIImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        mStopHandler = new Handler();
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
        enableGlobalLayout();
    }

    /**
     * After the context-only constructor runs, the frame is replaced by one built from the image's
     * size. The layout params are left as they were.
     */
    public UIImageView(Context context, UIImage image) {
        this(context);
        if (image != null) {
            mFrame = new Rect(image.getSize());
        }
        setImage(image);
    }
    // endregion

    public void initAttributes() {
    }

    public void initSubviews() {
    }

    protected void onInflateView() {
    }

    protected void didMoveToSuperview() {
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Size offset = new Size(0, 0);
        float width = (float) (r - l);
        float height = (float) (b - t);
        offset.width = width - mFrame.width;
        offset.height = height - mFrame.height;

        // Keeps the laid-out rectangle as the frame. The offset computed just above does not feed
        // into it.
        mFrame = new Rect(l, t, width, height);

        // Drops any pending frame so getFrame now returns the rectangle actually laid out.
        mFrameToChange = null;

        // Hooks run here only after a size change and only once the first global layout has
        // happened. Before that, the global-layout listener calls them itself. For example, the
        // first layout has mSizeChanged true but mGlobalLayout false, so it is skipped here.
        if (mSizeChanged && mGlobalLayout) {
            onLayoutChanged();
            layoutSubviews();
        }

        // Reset so a later layout pass with an unchanged size does not rerun the hooks.
        mSizeChanged = false;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeChanged = true;
    }

    /**
     * Attach and detach both call the same hook, so an override must inspect the view's state to
     * tell them apart.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        didMoveToSuperview();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    protected void onCreateView(AttributeSet attrs) {
        // Let the view adjust its bounds to keep the drawable's aspect ratio.
        setAdjustViewBounds(true);
        // Clip drawing to the view's outline.
        setClipToOutline(true);
    }

    /**
     * Called at the end of every constructor. The listener removes itself on its first call, so
     * the hooks run from here at most once per view.
     */
    protected void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Only the first global layout is handled here.
                // @see onLayoutChanged()
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Do not perform layout when view is destroyed
                if (!mLayoutCancelled) {
                    onLayoutChanged();
                    // Layouts subviews.
                    // The default implementation of this method does nothing. Subclasses may override this method and use it to position their subviews.
                    layoutSubviews();
                    mGlobalLayout = true;  // global layout enabled
                }
            }
        });
    }

    /**
     * Only sets flags and does not remove the listener. A pending first global layout then does
     * nothing, and onLayout stops running the hooks.
     */
    protected void disableGlobalLayout() {
        mLayoutCancelled = true;

        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    protected void layoutSubviews() {
    }

    /**
     * Empty hook. It is called after the first global layout and after each later layout that
     * follows a size change.
     */
    protected void onLayoutChanged() {
    }

    public void removeFromSuperview() {
        ViewGroup parent = (ViewGroup)getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Layout params of any other type are first replaced by zero-frame UILayoutParams, so the mask
     * always has somewhere to live.
     */
    public void setAutoresizingMask(int autoresizingMask) {
        if (!(getLayoutParams() instanceof UIView.UILayoutParams)) {
            setLayoutParams(new UIView.UILayoutParams(new Rect(0, 0, 0, 0)));
        }
        ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    public int getAutoresizingMask() {
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            return ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask;
        }
        // Views whose layout params are not UILayoutParams report no autoresizing.
        return 0;
    }

    protected void setLayoutParams(Rect frame) {
        UIView.UILayoutParams layoutParams = new UIView.UILayoutParams(frame);
        // Carries the existing autoresizing mask over to the new params, so moving or resizing the
        // view keeps it.
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            layoutParams.autoresizingMask = ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(layoutParams);
    }

    protected void setLayoutParams(Point origin, Size size) {
        UIView.UILayoutParams layoutParams = new UIView.UILayoutParams(origin, size);
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            layoutParams.autoresizingMask = ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(layoutParams);
    }

    protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UIView_Layout);
            float x = typedArray.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_x, 0);
            float y = typedArray.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_y, 0);
            // Width and height go through getLayoutOffset. A dimension such as "100dp" becomes
            // pixels, while match_parent or wrap_content are not dimension values and become 0.
            float width = getLayoutOffset(typedArray, R.styleable.UIView_Layout_android_layout_width);
            float height = getLayoutOffset(typedArray, R.styleable.UIView_Layout_android_layout_height);
            typedArray.recycle();
            return new Rect(x, y, width, height);
        } catch (Exception e) {
            // Any failure while reading attributes yields an all-zero frame instead of an
            // exception.
            return new Rect(0, 0, 0, 0);
        }
    }

    static float getLayoutOffset(TypedArray typedArray, int index) {
        TypedValue value = typedArray.peekValue(index);
        if (value != null && value.type == TypedValue.TYPE_DIMENSION) {
            return typedArray.getDimensionPixelOffset(index, 0);
        }
        return 0;
    }

    // region Set layout
    public void setFrame(Rect frame) {
        // Edges are truncated to integers. For example, frame (10.7, 5, 20, 30) gives l=10, t=5,
        // r=30 (from 30.7), b=35. The layout params stored next make later layout passes keep the
        // same place.
        changeLayout((int)frame.x, (int)frame.y, (int)(frame.x + frame.width), (int)(frame.y + frame.height));
        setLayoutParams(frame);
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    public Rect getFrame() {
        // Between a setter's changeLayout and the next onLayout, this pending frame is the newest
        // known rectangle.
        if (mFrameToChange != null) {
            return mFrameToChange;
        } else {
            return mFrame;
        }
    }

    public void setBounds(Rect bounds) {
        Rect frame = getFrame();
        // Keeps the current origin and applies only the width and height of bounds. The bounds'
        // own x and y are ignored.
        changeLayout((int)frame.x, (int)frame.y, (int)(frame.x + bounds.width), (int)(frame.y + bounds.height));
        setLayoutParams(getOrigin(), bounds.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    public Rect getBounds() {
        // Built from the frame's size alone, so the origin of the frame plays no part.
        return new Rect(getFrame().size());
    }

    public void setOrigin(Point origin) {
        Rect frame = getFrame();
        // Moves the view while keeping the current frame's width and height.
        changeLayout((int)origin.x, (int)origin.y, (int)(origin.x + frame.width), (int)(origin.y + frame.height));
        setLayoutParams(origin, mFrame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    public Point getOrigin() {
        Rect frame = getFrame();
        return new Point(frame.x, frame.y);
    }

    public void setCenter(Point center) {
        Rect frame = getFrame();
        // The frame is centered on the point. For example, center (50, 40) with a 30x20 frame
        // gives l=35, t=30, r=65, b=50.
        int l = (int)(center.x - frame.width / 2);
        int t = (int)(center.y - frame.height / 2);
        changeLayout(l, t, (int)(center.x + frame.width / 2), (int)(center.y + frame.height / 2));
        setLayoutParams(new Point(l, t), frame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }

    public Point getCenter() {
        Rect frame = getFrame();
        return new Point(frame.x + frame.width / 2, frame.y + frame.height / 2);
    }

    /**
     * Rounds by adding 0.5 before truncating. For example, x=10.6 and fitting width 25.3 give l=11
     * and r=36 (from 36.4). The base getSizeThatFits returns the current size, so here this only
     * rounds the frame.
     */
    public void sizeToFit() {
        Size fittingSize = getSizeThatFits();
        Rect frame = getFrame();
        int l = (int)(frame.x + 0.5);
        int t = (int)(frame.y + 0.5);
        changeLayout(l, t, (int)(frame.x + fittingSize.width + 0.5), (int)(frame.y + fittingSize.height + 0.5));
        setLayoutParams(new Point(l, t), fittingSize);
    }

    public Size getSizeThatFits() {
        return getFrame().size();
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? INVISIBLE : VISIBLE);
        // Records the requested visibility in the shared UIView.sVisibilities map, keyed by this
        // view, so setAlpha can restore it later.
        UIView.sVisibilities.put(this, getVisibility());
    }

    public boolean isHidden() {
        int visibility = getVisibility();
        // A recorded value wins over the current visibility. A view made invisible by setAlpha(0)
        // after setHidden(false) still reports not hidden.
        if (UIView.sVisibilities.containsKey(this)) {
            visibility = UIView.sVisibilities.get(this);
        }
        return (visibility != VISIBLE);
    }

    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // With an animation ready, visibility is left to UIAnimation. Otherwise alpha 0 makes the
        // view INVISIBLE, and a positive alpha restores the recorded visibility, or VISIBLE if
        // none was recorded.
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setAlpha(this, alpha);
        } else {
            if (alpha > 0.0f) {
                int visibility = VISIBLE;
                if (UIView.sVisibilities.containsKey(this)) {
                    visibility = UIView.sVisibilities.get(this);
                }
                setVisibility(visibility);
            } else {
                setVisibility(INVISIBLE);
            }
        }
    }

    public void setTransform(CGAffineTransform transform) {
        // Without an animation ready, the transform is ignored, and getTransform then reports
        // identity.
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    public CGAffineTransform getTransform() {
        if (UIAnimation.isReadyToAnimate()) {
            return UIAnimation.getTransform(this);
        }
        return CGAffineTransform.identity();
    }
    // endregion

    // region Customize appearance
    /*
     * Customize appearance of view
     */
    // width
    public void setBorderWidth(float borderWidth) {
        float oldBorderWidth = mBorderWidth;
        mBorderWidth = borderWidth;
        // The background drawable is rebuilt while a border or corner radius is in use, or when a
        // shown border is removed. Otherwise the value is stored and applied once either becomes
        // positive.
        if (mBorderWidth > 0.0f || mCornerRadius > 0.0f || oldBorderWidth > 0.0f) {
            reloadBackgroundDrawable();
        }
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    // color
    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        // With no border and no radius, the color is only stored and appears once one of them
        // becomes positive.
        if (mBorderWidth > 0.0f || mCornerRadius > 0.0f) {
            reloadBackgroundDrawable();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    // corner radius
    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        if (mBorderWidth > 0.0f || mCornerRadius > 0.0f) {
            reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        // When a border or radius is active, the color goes into the rebuilt GradientDrawable.
        // Otherwise it is set directly as the plain background color.
        if (mBorderWidth > 0.0f || mCornerRadius > 0.0f) {
            reloadBackgroundDrawable();
        } else {
            super.setBackgroundColor(color);
        }
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }
    // endregion

    // region Handle Events
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        mUserInteractionEnabled = userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    public boolean handleBackPressed(boolean animated) {
        return false;
    }
    // endregion

    // region Set content mode
    public void setContentMode(UIView.UIViewContentMode contentMode) {
        // FILL maps to CENTER_CROP and FIT to FIT_CENTER. Every other mode becomes FIT_XY, which
        // getContentMode reports back as SCALE.
        if (contentMode == UIView.UIViewContentMode.FILL) {
            setScaleType(ScaleType.CENTER_CROP);  // with cropping
        } else if (contentMode == UIView.UIViewContentMode.FIT) {
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            setScaleType(ScaleType.FIT_XY);
        }
    }

    public UIView.UIViewContentMode getContentMode() {
        UIView.UIViewContentMode contentMode = UIView.UIViewContentMode.SCALE;
        ScaleType scaleType = getScaleType();
        if (scaleType == ScaleType.CENTER_CROP) {
            contentMode = UIView.UIViewContentMode.FILL;
        } else if (scaleType == ScaleType.FIT_CENTER) {
            contentMode = UIView.UIViewContentMode.FIT;
        }
        return contentMode;
    }

    public void setClipsToBounds(boolean clipsToBounds) {
        // Clipping to bounds is expressed through cropToPadding.
        setCropToPadding(clipsToBounds);
    }

    public boolean clipsToBounds() {
        return getCropToPadding();
    }
    // endregion

    // region Set image(UIImage)
    public void setImage(UIImage image, long duration) {
        if (duration > 0) {
            setImage(image);
        } else {
            setImage(image);
        }
    }

    // setImage()
    public void setImage(UIImage image) {
        // The image is kept after its drawable is set. A nine-patch image's drawable ends up as
        // the background through setImageDrawable below.
        if (image != null) {
            setImageDrawable(image.getDrawable());
        } else {
            setImageDrawable(null);
        }
        mImage = image;
    }

    public UIImage getImage() {
        return mImage;
    }

    // setHighlightedImage()
    public void setHighlightedImage(UIImage highlightedImage) {
        // Only stored; nothing here displays it.
        mHighlightedImage = highlightedImage;
    }

    public UIImage getHighlightedImage() {
        return mHighlightedImage;
    }
    // endregion

    // region Set animation images(UIImage)
    // setAnimationImages()
    public void setAnimationImages(ArrayList<UIImage> animationImages) {
        // The list is not copied. startAnimating needs it to be non-null because
        // createAnimationDrawable iterates it.
        mAnimationImages = animationImages;
    }
    public ArrayList<UIImage> getAnimationImages() {
        return mAnimationImages;
    }

    // setAnimationDuration()
    public void setAnimationDuration(long animationDuration) {
        mAnimationDuration = animationDuration;
    }

    public long getAnimationDuration() {
        return mAnimationDuration;
    }

    // setAnimationRepeatCount()
    public void setAnimationRepeatCount(int animationRepeatCount) {
        mAnimationRepeatCount = animationRepeatCount;
    }

    public int getAnimationRepeatCount() {
        return mAnimationRepeatCount;
    }

    // begin animation
    public void startAnimating() {
        // Cancels a pending stop from an earlier run and installs a fresh drawable, replacing the
        // image that was shown.
        mStopHandler.removeCallbacksAndMessages(null);
        mAnimationDrawable = createAnimationDrawable();
        setImageDrawable(mAnimationDrawable);
        mAnimationDrawable.start();

        // A repeat count of 0 or less lets the drawable loop until stopAnimating. Otherwise a stop
        // is posted after duration times count milliseconds. For example, 600 and 3 give 1800 ms.
        if (mAnimationRepeatCount > 0) {
            mStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopAnimating();
                }
            }, (mAnimationDuration * getAnimationRepeatCount()));
        }
    }

    // end animation
    public void stopAnimating() {
        // The drawable is stopped but stays set on the view, so its current frame remains visible
        // and mImage's drawable is not put back.
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();

            if (mAnimationRepeatCount > 0) {
                mStopHandler.removeCallbacksAndMessages(null);
            }
        }
        mAnimationDrawable = null;
    }

    // setImageDrawable()
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Nine-patch drawables go to the background so they stretch to the view's size. They
        // replace any border or background drawable, and the image shown before is cleared.
        if (drawable instanceof NinePatchDrawable) {
            setBackgroundDrawable(drawable);
            super.setImageDrawable(null);
        } else {
            super.setImageDrawable(drawable);
        }
    }
    // endregion

    private void changeLayout(int l, int t, int r, int b) { // left, top, right, bottom
        // Records the requested rectangle before layout(), so getFrame returns it until onLayout
        // replaces mFrame.
        mFrameToChange = new Rect(l, t, r - l, b - t);
        layout(l, t, r, b);
    }

    private void reloadBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        if (mCornerRadius > 0.0f) {
            drawable.setCornerRadius(mCornerRadius);
        }
        if (mBorderWidth > 0.0f) {
            // Stroke width is truncated but at least 1 pixel. For example, 0.5 gives 1 and 2.7
            // gives 2. setBackground replaces any earlier background, a nine-patch included.
            drawable.setStroke((int)Math.max(mBorderWidth, 1.0f), mBorderColor);
        }
        setBackground(drawable);
    }

    private AnimationDrawable createAnimationDrawable() {
        AnimationDrawable drawable = new AnimationDrawable();
        // Each frame gets an equal share of the total duration, truncated. For example, 1000 ms
        // over 3 images gives 333 ms each. An empty list divides by 1 and adds no frames.
        long duration = mAnimationDuration / Math.max(mAnimationImages.size(), 1);
        for (UIImage image : mAnimationImages) {
            drawable.addFrame(image.getDrawable(), (int)duration);
        }
        return drawable;
    }

    /*
     * release()
     */
    public void release() {
        // Cancels the pending first-layout hooks before dropping the shown drawable and both
        // stored images.
        disableGlobalLayout();
        // Release image
        setImageDrawable(null);
        mImage = null;
        mHighlightedImage = null;
    }

    public float zoomTo(UIScrollView view, float scale, Point point) {
        // Returns the requested scale unchanged.
        return scale;
    }
}
