/*
 * A slider built on the platform SeekBar that maps a float value range onto integer progress in
 * hundredths, keeps its own frame rectangle in step with Android layout, and builds thumb and
 * track drawables from per-state image maps. Construction runs onCreateView to seed default images
 * and a 0..1 range, then enableGlobalLayout registers a one-shot listener that installs
 * height-scaled drawables once the view has real bounds and sets mGlobalLayout; for XML inflation
 * that registration waits for onFinishInflate. After that, onLayout rebuilds drawables on size
 * changes and image setters apply at once. Frame setters lay the view out directly, hold the
 * requested frame until the next onLayout, refresh UIView.UILayoutParams and forward to
 * UIAnimation when it is ready.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Registers itself as its own SeekBar listener in onCreateView, so progress and touch events reach
 * the optional Delegate through the three callbacks at the end of the class.
 */
public class UISlider extends AppCompatSeekBar implements UIViewBase, SeekBar.OnSeekBarChangeListener {

    /**
     * Callbacks are driven by onStartTrackingTouch, onProgressChanged and onStopTrackingTouch; the
     * value passed is progress / 100 plus the minimum value.
     */
    public interface Delegate {
        void sliderTouchDown(UISlider slider);
        void sliderDidChangeValue(UISlider slider, float value);
        void sliderTouchUp(UISlider slider);
    }

    /**
     * Last frame reported by onLayout, stored as x, y, width and height rather than right and
     * bottom.
     */
    private Rect mFrame;
    /**
     * Frame requested through changeLayout; getFrame prefers it until the next onLayout clears it.
     */
    private Rect mFrameToChange;
    /**
     * Set by onSizeChanged and consumed by the following onLayout.
     */
    private boolean mSizeChanged;
    /**
     * True once the first global layout pass has installed the scaled drawables; gates drawable
     * rebuilds in onLayout and in the image setters.
     */
    private boolean mGlobalLayout;
    /**
     * Once set by disableGlobalLayout, a still-pending first-layout callback does nothing.
     */
    private boolean mLayoutCancelled;
    private boolean mUserInteractionEnabled;

    private int mBackgroundColor;
    private float mBorderWidth;
    private int mBorderColor;
    private float mCornerRadius;

    /**
     * The range is spread over integer progress in steps of 0.01, so max progress is (maximum -
     * minimum) * 100.
     */
    private float mMinimumValue;
    private float mMaximumValue;
    private boolean mContinuous;

    /**
     * Built from mThumbImages, where key 1 maps to the pressed state, key 4 to the selected state
     * and key 0 to every other state.
     */
    private StateListDrawable mThumbImage;
    private HashMap<Integer,UIImage> mThumbImages;

    private StateListDrawable mMinimumTrackImage;
    private HashMap<Integer,UIImage> mMinimumTrackImages;

    private StateListDrawable mMaximumTrackImage;
    private HashMap<Integer,UIImage> mMaximumTrackImages;

    /**
     * Stored only; unlike the two track tints it does not rebuild any drawable.
     */
    private int mThumbTintColor;
    private int mMinimumTrackTintColor;
    private int mMaximumTrackTintColor;

    private Delegate mDelegate;

    /**
     * Starts with a zero frame and no UILayoutParams, so autoresizing needs setAutoresizingMask or
     * a frame setter to create them.
     */
    public UISlider(Context context) {
        super(context);
        mFrame = new Rect(0,0,0,0);
        mUserInteractionEnabled = true;
        onCreateView(null);
        enableGlobalLayout();
    }

    /**
     * The given frame also becomes the layout params, so a parent reading UILayoutParams places
     * the slider there.
     */
    public UISlider(Context context, Rect frame) {
        super(context);
        mFrame = frame;
        mUserInteractionEnabled = true;
        setLayoutParams(new UIView.UILayoutParams(mFrame));
        onCreateView(null);
        enableGlobalLayout();
    }

    /**
     * Reads the frame from XML layout attributes; the first-layout listener is registered later in
     * onFinishInflate, not here.
     */
    public UISlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
    };

    public UISlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onInflateView();
        // Registered after inflation so the one-shot listener runs on the first real layout of the
        // inflated view.
        enableGlobalLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Size delta = new Size(0,0);
        delta.width = (right - left) - mFrame.width;
        delta.height = (bottom - top) - mFrame.height;

        // Replaces the cached frame with the laid-out bounds and drops any pending frame, since
        // layout has now caught up with it.
        mFrame = new Rect(left, top, (right - left), (bottom - top));
        mFrameToChange = null;

        // Drawables are rebuilt only after the initial global layout, so a size change before
        // setup does not build bitmaps twice; a resize from 30 to 40 px high rebuilds tracks and
        // thumb 40 px tall.
        if (mSizeChanged && mGlobalLayout) {
            onLayoutChanged();
            layoutSubviews();
        }

        // Reset so later layouts at the same size skip the bitmap rebuild.
        mSizeChanged = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called before onLayout in the same layout pass, which lets onLayout know the size
        // changed.
        mSizeChanged = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach and detach both go to the same hook, which subclasses can override.
        didMoveToSuperview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    protected void onCreateView(AttributeSet attrs) {
        // Each map is seeded under keys 0, 1 and 4 because the state setters look up all three
        // keys when rebuilding a StateListDrawable.
        mThumbImages = new HashMap<Integer,UIImage>();
        mMinimumTrackImages = new HashMap<Integer,UIImage>();
        mMaximumTrackImages = new HashMap<Integer,UIImage>();

        mMinimumValue = 0;
        mMaximumValue = 1;

        // The SeekBar's current thumb from the theme becomes the default image for every state.
        Drawable defaultDrawables = getDefaultThumbDrawable();

        mThumbImages.put(0, new UIImage(defaultDrawables, 1));
        mThumbImages.put(1, new UIImage(defaultDrawables, 1));
        mThumbImages.put(4, new UIImage(defaultDrawables, 1));

        mThumbImage = new StateListDrawable();
        // A single wildcard entry shows the default in every state until a state image is set.
        mThumbImage.addState(StateSet.WILD_CARD, defaultDrawables);

        defaultDrawables = new ColorDrawable(Color.argb(255, 21, 124, 247));

        mMinimumTrackImages.put(0, new UIImage(defaultDrawables, 1));
        mMinimumTrackImages.put(1, new UIImage(defaultDrawables, 1));
        mMinimumTrackImages.put(4, new UIImage(defaultDrawables, 1));

        mMinimumTrackImage = new StateListDrawable();
        mMinimumTrackImage.addState(StateSet.WILD_CARD, defaultDrawables);

        defaultDrawables = new ColorDrawable(Color.argb(255, 182, 181, 182));

        mMaximumTrackImages.put(0, new UIImage(defaultDrawables, 1));
        mMaximumTrackImages.put(1, new UIImage(defaultDrawables, 1));
        mMaximumTrackImages.put(4, new UIImage(defaultDrawables, 1));

        mMaximumTrackImage = new StateListDrawable();
        mMaximumTrackImage.addState(StateSet.WILD_CARD, defaultDrawables);

        // With the 0..1 default range this sets max progress to 100.
        setMax(getActualMax());
        // Draws the track continuously under the thumb instead of leaving a gap around it.
        setSplitTrack(false);

        setOnSeekBarChangeListener(this);
    }

    protected void onInflateView() {
    }

    protected void onLayoutChanged() {
        // Rebuilds tracks and thumb from the stored state lists at the current frame height; run
        // by the first global layout and by onLayout after a size change.
        setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        setThumb(getScaledThumbImage(mThumbImage));
    }

    protected void layoutSubviews() {
    }

    protected void didMoveToSuperview() {
    }

    protected void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                // Removes itself on the first callback, so this setup runs once per registration.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!mLayoutCancelled) {
                    onLayoutChanged();
                    layoutSubviews();
                    mGlobalLayout = true;
                }
            }
        });
    }

    protected void disableGlobalLayout() {
        mLayoutCancelled = true;
        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    public void removeFromSuperview() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public void setAutoresizingMask(int mask) {
        if (!(getLayoutParams() instanceof UIView.UILayoutParams)) {
            // A view without UILayoutParams gets zero-frame params just to carry the mask.
            setLayoutParams(new UIView.UILayoutParams(new Rect(0,0,0,0)));
        }
        ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask = mask;
    }

    public int getAutoresizingMask() {
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            return ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask;
        } else {
            // Views with other layout params report no mask.
            return 0;
        }
    }

    protected void setLayoutParams(Rect frame) {
        UIView.UILayoutParams layoutParams = new UIView.UILayoutParams(frame);
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            // Copies the existing mask so changing the frame does not reset autoresizing.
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
            // layout_x and layout_y are read as pixel offsets and width and height through
            // UIImageView.getLayoutOffset; any exception gives a zero rect.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UIView_Layout);

            int x = ta.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_x, 0);
            int y = ta.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_y, 0);
            int width = (int) UIImageView.getLayoutOffset(ta, R.styleable.UIView_Layout_android_layout_width);
            int height = (int) UIImageView.getLayoutOffset(ta, R.styleable.UIView_Layout_android_layout_height);

            ta.recycle();
            return new Rect(x, y, width, height);
        } catch (Exception e) {
            return new Rect(0,0,0,0);
        }
    }

    @Override
    public void setFrame(Rect frame) {
        // Adding 0.5 before the int cast rounds non-negative edges to the nearest pixel; x 10.4
        // with width 100.3 gives left 10 and right (int)111.2 = 111.
        changeLayout(
                (int)(frame.x + 0.5f),
                (int)(frame.y + 0.5f),
                (int)(frame.x + frame.width + 0.5f),
                (int)(frame.y + frame.height + 0.5f)
        );
        setLayoutParams(frame);
        // Animation gets the unrounded frame as well, after the immediate layout.
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    @Override
    public Rect getFrame() {
        // The pending frame lets callers read a just-set frame before onLayout has run.
        if (mFrameToChange != null) {
            return mFrameToChange;
        } else {
            return mFrame;
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        // Keeps the current origin; only the width and height of bounds are applied, and its
        // origin is ignored.
        Rect frame = getFrame();
        changeLayout(
                (int)(frame.x + 0.5f),
                (int)(frame.y + 0.5f),
                (int)(frame.x + bounds.width + 0.5f),
                (int)(frame.y + bounds.height + 0.5f)
        );
        setLayoutParams(getOrigin(), bounds.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    @Override
    public Rect getBounds() {
        // Bounds always have a zero origin and the frame's size.
        return new Rect(getFrame().size());
    }

    @Override
    public void setOrigin(Point origin) {
        Rect frame = getFrame();
        changeLayout(
                (int)(origin.x + 0.5f),
                (int)(origin.y + 0.5f),
                (int)(origin.x + frame.width + 0.5f),
                (int)(origin.y + frame.height + 0.5f)
        );
        setLayoutParams(origin, mFrame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    @Override
    public Point getOrigin() {
        Rect frame = getFrame();
        return new Point(frame.x, frame.y);
    }

    @Override
    public void setCenter(Point center) {
        Rect frame = getFrame();

        // Edges are truncated, not rounded; center (100, 50) with a 41 x 20 frame gives left
        // (int)79.5 = 79, right (int)120.5 = 120, top 40 and bottom 60.
        int l = (int)(center.x - frame.width / 2.0f);
        int t = (int)(center.y - frame.height / 2.0f);
        int r = (int)(center.x + frame.width / 2.0f);
        int b = (int)(center.y + frame.height / 2.0f);

        changeLayout(l, t, r, b);
        setLayoutParams(new Point(l, t), frame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }

    @Override
    public Point getCenter() {
        Rect frame = getFrame();
        return new Point(frame.x + frame.width / 2.0f, frame.y + frame.height / 2.0f);
    }

    @Override
    public void sizeToFit() {
        // getSizeThatFits returns the current frame size, so this changes nothing unless a
        // subclass overrides it.
        Size optimalSize = getSizeThatFits();
        Rect frame = getFrame();
        int l = (int)(frame.x + 0.5f);
        int t = (int)(frame.y + 0.5f);
        changeLayout(
                l,
                t,
                (int)(frame.x + optimalSize.width + 0.5f),
                (int)(frame.y + optimalSize.height + 0.5f)
        );
        setLayoutParams(new Point(l, t), optimalSize);
    }

    @Override
    public Size getSizeThatFits() {
        return getFrame().size();
    }

    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        // Records the chosen visibility in the shared UIView.sVisibilities map so setAlpha can
        // restore it later.
        UIView.sVisibilities.put(this, getVisibility());
    }

    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        // The recorded visibility wins over the live one, because setAlpha may have made the view
        // invisible without it being hidden.
        if (UIView.sVisibilities.containsKey(this)) {
            visibility = UIView.sVisibilities.get(this);
        }
        return visibility != View.VISIBLE;
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setAlpha(this, alpha);
        } else {
            // Without animation, alpha 0 makes the view invisible and any positive alpha restores
            // the recorded visibility or VISIBLE; the map is not updated here, so hidden state
            // survives alpha going 0 then 1.
            if (alpha > 0.0f) {
                int visibility = View.VISIBLE;
                if (UIView.sVisibilities.containsKey(this)) {
                    visibility = UIView.sVisibilities.get(this);
                }
                setVisibility(visibility);
            } else {
                setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setTransform(CGAffineTransform transform) {
        // Transforms only reach the animation layer; getTransform always reports identity.
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    @Override
    public CGAffineTransform getTransform() {
        return CGAffineTransform.identity();
    }

    public void setBorderWidth(float borderWidth) {
        float oldBorderWidth = mBorderWidth;
        mBorderWidth = borderWidth;
        // A border or a corner radius needs a GradientDrawable background; when both drop to zero
        // and a border existed before, the plain color comes back, so width 2 to 0 with radius 0
        // restores a flat background.
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        } else if (oldBorderWidth > 0) {
            super.setBackgroundColor(mBackgroundColor);
        }
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        // The color is kept in a field so a later border or radius change can rebuild the
        // background with it.
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        } else {
            super.setBackgroundColor(color);
        }
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        mUserInteractionEnabled = userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setValue(float value) {
        // Progress is the offset from the minimum in hundredths, truncated; with range 0..1, value
        // 0.456 gives progress 45 and getValue then returns 0.45.
        int progress = (int)(value * 100.0f - mMinimumValue * 100.0f);
        setProgress(progress);
        // Secondary progress follows the same number, so both layers stay in step.
        setSecondaryProgress(progress);
    }

    public float getValue() {
        return (float)getProgress() / 100.0f + mMinimumValue;
    }

    public void setMinimumValue(float minimumValue) {
        // Only the max changes; the stored integer progress stays, so progress 30 reads 0.3 with
        // minimum 0 but 0.8 after the minimum becomes 0.5.
        mMinimumValue = minimumValue;
        setMax(getActualMax());
    }

    public float getMinimumValue() {
        return mMinimumValue;
    }

    public void setMaximumValue(float maximumValue) {
        mMaximumValue = maximumValue;
        setMax(getActualMax());
    }

    public float getMaximumValue() {
        return mMaximumValue;
    }

    public void setContinuous(boolean continuous) {
        mContinuous = continuous;
    }

    public boolean isContinuous() {
        return mContinuous;
    }

    public void setThumbImage(UIImage image, int state) {
        // Stores the image under its state key, then rebuilds the whole state list from keys 1, 4
        // and 0; images under any other key are kept but not drawn.
        mThumbImages.put(state, image);

        mThumbImage = new StateListDrawable();
        // Entry order matters: StateListDrawable picks the first match, so pressed beats selected
        // and the wildcard must be last as the fallback.
        mThumbImage.addState(new int[]{android.R.attr.state_pressed},
                getThumbDrawable(1));
        mThumbImage.addState(new int[]{android.R.attr.state_selected},
                getThumbDrawable(4));
        mThumbImage.addState(StateSet.WILD_CARD,
                getThumbDrawable(0));

        // Before the first layout the new list is only stored; onLayoutChanged installs it once a
        // height exists.
        if (mGlobalLayout) {
            setThumb(getScaledThumbImage(mThumbImage));
        }
    }


    public UIImage getThumbImage(int state) {
        return mThumbImages.get(state);
    }

    public void setMinimumTrackImage(UIImage image, int state) {
        mMinimumTrackImages.put(state, image);

        mMinimumTrackImage = new StateListDrawable();
        // Same key layout and entry order as the thumb list, for the filled part of the track.
        mMinimumTrackImage.addState(new int[]{android.R.attr.state_pressed},
                getMinimumTrackDrawable(1));
        mMinimumTrackImage.addState(new int[]{android.R.attr.state_selected},
                getMinimumTrackDrawable(4));
        mMinimumTrackImage.addState(StateSet.WILD_CARD,
                getMinimumTrackDrawable(0));

        if (mGlobalLayout) {
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public UIImage getMinimumTrackImage(int state) {
        return mMinimumTrackImages.get(state);
    }

    public void setMaximumTrackImage(UIImage image, int state) {
        mMaximumTrackImages.put(state, image);

        mMaximumTrackImage = new StateListDrawable();
        // Same key layout and entry order as the thumb list, for the unfilled part of the track.
        mMaximumTrackImage.addState(new int[]{android.R.attr.state_pressed},
                getMaximumTrackDrawable(1));
        mMaximumTrackImage.addState(new int[]{android.R.attr.state_selected},
                getMaximumTrackDrawable(4));
        mMaximumTrackImage.addState(StateSet.WILD_CARD,
                getMaximumTrackDrawable(0));

        if (mGlobalLayout) {
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public UIImage getMaximumTrackImage(int state) {
        return mMaximumTrackImages.get(state);
    }

    public void setThumbTintColor(int thumbTintColor) {
        mThumbTintColor = thumbTintColor;
    }

    public int getThumbTintColor() {
        return mThumbTintColor;
    }

    public void setMinimumTrackTintColor(int minimumTrackTintColor) {
        mMinimumTrackTintColor = minimumTrackTintColor;

        Drawable defaultDrawables = new ColorDrawable(minimumTrackTintColor);

        // Replaces every per-state image with one color, dropping any images set earlier through
        // setMinimumTrackImage.
        mMinimumTrackImages.clear();
        mMinimumTrackImages.put(0, new UIImage(defaultDrawables, 1));
        mMinimumTrackImages.put(1, new UIImage(defaultDrawables, 1));
        mMinimumTrackImages.put(4, new UIImage(defaultDrawables, 1));

        mMinimumTrackImage = new StateListDrawable();
        mMinimumTrackImage.addState(StateSet.WILD_CARD, defaultDrawables);

        if (mGlobalLayout) {
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public int getMinimumTrackTintColor() {
        return mMinimumTrackTintColor;
    }

    public void setMaximumTrackTintColor(int maximumTrackTintColor) {
        mMaximumTrackTintColor = maximumTrackTintColor;

        Drawable defaultDrawables = new ColorDrawable(maximumTrackTintColor);

        // Replaces every per-state image with one color, dropping any images set earlier through
        // setMaximumTrackImage.
        mMaximumTrackImages.clear();
        mMaximumTrackImages.put(0, new UIImage(defaultDrawables, 1));
        mMaximumTrackImages.put(1, new UIImage(defaultDrawables, 1));
        mMaximumTrackImages.put(4, new UIImage(defaultDrawables, 1));

        mMaximumTrackImage = new StateListDrawable();
        mMaximumTrackImage.addState(StateSet.WILD_CARD, defaultDrawables);

        if (mGlobalLayout) {
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public int getMaximumTrackTintColor() {
        return mMaximumTrackTintColor;
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        return false;
    }

    protected Drawable getMaximumTrackDrawable(int state) {
        // The map must hold the key; keys 0, 1 and 4 are seeded in onCreateView and by the tint
        // setters.
        return mMaximumTrackImages.get(state).getDrawable();
    }

    protected Drawable getMinimumTrackDrawable(int state) {
        return mMinimumTrackImages.get(state).getDrawable();
    }

    protected Drawable getThumbDrawable(int state) {
        return mThumbImages.get(state).getDrawable();
    }

    protected Drawable getDefaultThumbDrawable() {
        // Whatever thumb the SeekBar has at construction time, normally its themed default.
        return getThumb();
    }

    protected void setProgressDrawable(Drawable maximumTrackDrawable, Drawable minimumTrackDrawable) {
        Drawable maximumTrackDrawables = getScaledTrackImage(maximumTrackDrawable);
        Drawable minimumTrackDrawables = getScaledTrackImage(minimumTrackDrawable);

        // The maximum track fills the background layer; the minimum track is clipped from the
        // left, so only the part up to the thumb shows.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{
                maximumTrackDrawables,
                new ClipDrawable(minimumTrackDrawables,
                        Gravity.LEFT,
                        ClipDrawable.HORIZONTAL),
        });
        // These ids let the progress bar find the layer to clip by progress and the one to leave
        // whole.
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.progress);
        setProgressDrawable(ld);
    }

    protected Drawable getScaledTrackImage(Drawable drawable) {
        // Drawables without intrinsic size, such as a ColorDrawable reporting -1, fall back to 1
        // dp.
        int minimumWidth = Math.max(drawable.getIntrinsicWidth(), Math.round(DisplayUtils.DP2PX(1.0f)));
        int minimumHeight = Math.max(drawable.getIntrinsicHeight(), Math.round(DisplayUtils.DP2PX(1.0f)));
        int width = minimumWidth;
        // The bitmap is as tall as the frame, so it must be rebuilt when the height changes.
        int height = Math.max((int)(getBounds().height), Math.round(DisplayUtils.DP2PX(1.0f)));;

        Bitmap bitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Centres the drawable vertically at its own height; at 30 px tall with 1 dp = 3 px, a
        // color track fills rows 13 to 16.
        int top = (height - minimumHeight) / 2;
        int bottom = top + minimumHeight;

        drawable.setBounds(0, Math.max(top, 0), width, Math.min(bottom, height));
        drawable.draw(canvas);

        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    protected Drawable getScaledThumbImage(Drawable drawable) {
        int minimumWidth = Math.max(drawable.getIntrinsicWidth(), Math.round(DisplayUtils.DP2PX(1.0f)));
        int minimumHeight = Math.max(drawable.getIntrinsicHeight(), Math.round(DisplayUtils.DP2PX(1.0f)));
        int width = minimumWidth;
        int height = Math.max((int)(getBounds().height), Math.round(DisplayUtils.DP2PX(1.0f)));;

        // Width scales with the frame height at the drawable's aspect ratio; a 28 x 28 thumb in a
        // 40 px tall slider gives a 40 x 40 bitmap.
        width = Math.round((float)height * ((float)minimumWidth / minimumHeight));

        Bitmap bitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The drawable keeps its intrinsic size, centred in the bitmap; in the 40 x 40 example it
        // is drawn at 6, 6 to 34, 34.
        int left = (width - minimumWidth) / 2;
        int top = (height - minimumHeight) / 2;
        int right = left + minimumWidth;
        int bottom = top + minimumHeight;

        // Clamping keeps the drawable inside the bitmap when the frame is shorter than the
        // drawable.
        drawable.setBounds(Math.max(left, 0), Math.max(top, 0), Math.min(right, width), Math.min(bottom, height));
        drawable.draw(canvas);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);

        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    // Progress counts hundredths of the value range.
    protected int getActualMax() {
        // A range of -1 to 1 gives max progress 200.
        return (int)(mMaximumValue * 100.0f - mMinimumValue * 100.0f);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Inverse of setValue; runs for programmatic changes too, since fromUser is not checked.
        float value = (float)progress / 100.0f + mMinimumValue;
        if (mDelegate != null) {
            mDelegate.sliderDidChangeValue(this, value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mDelegate != null) {
            mDelegate.sliderTouchDown(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mDelegate != null) {
            mDelegate.sliderTouchUp(this);
        }
    }

    @Override
    public float zoomTo(UIScrollView scrollView, float scale, Point location) {
        return scale;
    }

    @Override
    public void release() {
        // Stops a first-layout callback that has not run yet from installing drawables.
        disableGlobalLayout();
    }

    private void changeLayout(int l, int t, int r, int b) {
        // Records the requested frame before layout so getFrame returns it at once; onLayout then
        // overwrites mFrame and clears this.
        mFrameToChange = new Rect(l, t, (r - l), (b - t));
        layout(l, t, r, b);
    }

    private void reloadBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        if (mCornerRadius > 0) {
            drawable.setCornerRadius(mCornerRadius);
        }
        if (mBorderWidth > 0) {
            // Stroke width is truncated but at least 1 px, so 2.7 gives 2 and 0.4 gives 1.
            drawable.setStroke((int)Math.max(mBorderWidth, 1), mBorderColor);
        }
        setBackground(drawable);
    }

}
