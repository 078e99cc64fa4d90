/*
 * Wraps a seek bar as a horizontal progress bar whose value is a float scaled onto a 0–1000 range,
 * with a frame, bounds, center and visibility API on top of Android layout. Geometry setters call
 * changeLayout, which records a pending frame that getFrame reports until onLayout stores the real
 * frame and clears it. The first global layout pass, unless cancelled by release, builds the track
 * and progress layers and sets mGlobalLayout. After that, size changes seen in onLayout rebuild
 * the layers, and new track or progress images apply at once. Touch events are not consumed, so
 * the user cannot drag the value.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatSeekBar;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class UIProgressView extends AppCompatSeekBar implements UIViewBase
{
    /**
     * Last frame laid out by the system, replaced in each onLayout.
     */
    private Rect             mFrame;
    /**
     * Frame requested by changeLayout but not yet confirmed by onLayout; null when none is
     * pending.
     */
    private Rect             mFrameToChange;
    /**
     * Set by onSizeChanged and cleared at the end of each onLayout, so only a layout that follows
     * a size change rebuilds the layers.
     */
    private boolean          mSizeChanged;
    /**
     * True only after the first global layout has built the layers and before disableGlobalLayout;
     * gates every later rebuild.
     */
    private boolean          mGlobalLayout;
    /**
     * Once set by disableGlobalLayout, a pending global layout listener removes itself without
     * building anything.
     */
    private boolean          mLayoutCancelled;
    private boolean          mUserInteractionEnabled;
    private int              mBackgroundColor;
    private StateListDrawable mTrackImage;
    private StateListDrawable mProgressImage;
    private float            mProgress;
    private float            mBorderWidth;
    private int              mBorderColor;
    private float            mCornerRadius;

    public UIProgressView (Context context)
    {
        // The horizontal progress style gives bar rather than spinner drawing; onCreateView then
        // sets the range to 1000.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        mFrame = new Rect(0, 0, 0, 0);
        mUserInteractionEnabled = true;

        this.onCreateView(null);
        this.enableGlobalLayout();
    }

    public UIProgressView (Context context, Rect frame)
    {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        mFrame = frame;
        mUserInteractionEnabled = true;

        this.setLayoutParams(new UIView.UILayoutParams(mFrame));
        this.onCreateView(null);
        this.enableGlobalLayout();
    }

    public UIProgressView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        this.setLayoutParams(new UIView.UILayoutParams(this.getContext(), attrs));
        this.onCreateView(attrs);
        this.enableGlobalLayout();
    }

    public UIProgressView (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        this.setLayoutParams(new UIView.UILayoutParams(this.getContext(), attrs));
        // No global layout listener is registered here; onFinishInflate registers it for inflated
        // views.
        this.onCreateView(attrs);
    }

    @Override
    protected void onFinishInflate ()
    {
        super.onFinishInflate();

        this.onInflateView();
        this.enableGlobalLayout();
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        Size sizeToChange = new Size(0, 0);
        sizeToChange.width = (right - left) - mFrame.width;
        sizeToChange.height = (bottom - top) - mFrame.height;

        // Stores origin and size, not right and bottom, matching the Rect(x, y, width, height)
        // used elsewhere.
        mFrame = new Rect(left, top, (right - left), (bottom - top));
        // The layout has now happened, so any requested frame is no longer pending and getFrame
        // falls back to mFrame.
        mFrameToChange = null;

        // Skipped before the first global layout, because that pass builds the layers itself.
        if (mSizeChanged && mGlobalLayout)
        {
            this.onLayoutChanged();
            this.layoutSubviews();
        }

        mSizeChanged = false;
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        mSizeChanged = true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Attach and detach both reach the same hook, so an override must check getParent to tell
        // them apart.
        this.didMoveToSuperview();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        this.didMoveToSuperview();
    }

    protected void onCreateView (AttributeSet attrs)
    {
        mTrackImage = new StateListDrawable();
        // Default gray track and blue fill, each wrapped with a wildcard state so it shows in
        // every view state.
        mTrackImage.addState(StateSet.WILD_CARD, new ColorDrawable(Color.argb(0xff, 0xb6, 0xb5, 0xb6)));

        mProgressImage = new StateListDrawable();
        mProgressImage.addState(StateSet.WILD_CARD, new ColorDrawable(Color.argb(0xff, 0x15, 0x7c, 0xf7)));

        // Sets a 1000-step range so setProgressValue can map a fraction to an integer, e.g. 0.25
        // becomes 250.
        this.setMax(1000);
    }

    protected void onInflateView ()
    {
    }

    protected void onLayoutChanged ()
    {
        // Runs on layout because getScaledTrackImage sizes its bitmaps from the current view
        // height.
        this.setProgressDrawable(mTrackImage, mProgressImage);
    }

    public void initAttributes ()
    {
    }

    public void initSubviews ()
    {
    }

    protected void layoutSubviews ()
    {
    }

    protected void didMoveToSuperview ()
    {
    }

    protected void enableGlobalLayout ()
    {
        ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout ()
            {
                // The listener removes itself first, so this block runs at most once per
                // registration.
                UIProgressView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (mLayoutCancelled == false)
                {
                    UIProgressView.this.onLayoutChanged();
                    UIProgressView.this.layoutSubviews();
                    mGlobalLayout = true;
                }
            }
        });
    }

    protected void disableGlobalLayout ()
    {
        mLayoutCancelled = true;
        if (mGlobalLayout) mGlobalLayout = false;
    }

    @Override
    public void release ()
    {
        this.disableGlobalLayout();
    }

    @Override
    public boolean handleBackPressed (boolean animated)
    {
        return false;
    }

    public void removeFromSuperview ()
    {
        ViewGroup superview = (ViewGroup)getParent();
        if (superview != null) superview.removeView(this);
    }

    public void setAutoresizingMask (int mask)
    {
        // Layout params of another type cannot hold a mask, so they are replaced with zero-frame
        // params first.
        if (this.getLayoutParams() instanceof UIView.UILayoutParams == false)
            this.setLayoutParams(new UIView.UILayoutParams(new Rect(0, 0, 0, 0)));

        ((UIView.UILayoutParams)(this.getLayoutParams())).autoresizingMask = mask;
    }

    public int getAutoresizingMask()
    {
        if (this.getLayoutParams() instanceof UIView.UILayoutParams)
            return ((UIView.UILayoutParams)(this.getLayoutParams())).autoresizingMask;
        else
            return 0;
    }

    /**
     * Both overloads copy the existing autoresizing mask onto the new params so a frame change
     * does not reset it.
     */
    protected void setLayoutParams (Rect frame)
    {
        UIView.UILayoutParams lp = new UIView.UILayoutParams(frame);
        if (this.getLayoutParams() instanceof UIView.UILayoutParams)
            lp.autoresizingMask = ((UIView.UILayoutParams)(this.getLayoutParams())).autoresizingMask;

        this.setLayoutParams(lp);
    }

    protected void setLayoutParams (Point origin, Size size)
    {
        UIView.UILayoutParams lp = new UIView.UILayoutParams(origin, size);
        if (this.getLayoutParams() instanceof UIView.UILayoutParams)
            lp.autoresizingMask = ((UIView.UILayoutParams)(this.getLayoutParams())).autoresizingMask;

        this.setLayoutParams(lp);
    }
    
    protected Rect getLayoutFrame (Context context, AttributeSet attrs)
    {
        TypedArray typedAttrs = null;
        try
        {
            // Reads layout_x, layout_y, width and height from XML. Any failure gives a zero frame,
            // and the typed array is recycled in every case.
            typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.UIView_Layout);
            float x = typedAttrs.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_x, 0);
            float y = typedAttrs.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_y, 0);
            float w = UIImageView.getLayoutOffset(typedAttrs, R.styleable.UIView_Layout_android_layout_width);
            float h = UIImageView.getLayoutOffset(typedAttrs, R.styleable.UIView_Layout_android_layout_height);

            return new Rect(x,y,w,h);
        }
        catch (Exception e)
        {
            return new Rect(0, 0, 0, 0);
        }
        finally
        {
            if (typedAttrs != null) typedAttrs.recycle();
        }
    }

    @Override
    public void setFrame (Rect frame)
    {
        // Adding 0.5 before the int cast rounds positive coordinates, e.g. x = 10.6 and width =
        // 20.3 give left 11 and right 31.
        changeLayout((int)(frame.x + 0.5f), (int)(frame.y + 0.5f), (int)(frame.x + frame.width + 0.5f), (int)(frame.y + frame.height + 0.5f));

        this.setLayoutParams(frame);

        if (UIAnimation.isReadyToAnimate())
            UIAnimation.setFrame(this, frame);
    }

    @Override
    public Rect getFrame ()
    {
        // Returns the requested frame while a changeLayout is pending, so reads right after a
        // setter see the new value before onLayout runs.
        return (mFrameToChange != null) ? mFrameToChange : mFrame;
    }

    @Override
    public void setBounds(Rect bounds)
    {
        Rect frame = this.getFrame();

        // Keeps the current origin and changes only the size. Unlike setFrame, it truncates
        // without rounding.
        changeLayout((int)(frame.x), (int)(frame.y), (int)(frame.x + bounds.width), (int)(frame.y + bounds.height));

        this.setLayoutParams(this.getOrigin(), bounds.size());

        if (UIAnimation.isReadyToAnimate())
            UIAnimation.setBounds(this, bounds);
    }

    @Override
    public Rect getBounds()
    {
        return new Rect(this.getFrame().size());
    }

    @Override
    public void setOrigin(Point origin)
    {
        Rect frame = this.getFrame();

        changeLayout((int)(origin.x + 0.5f), (int)(origin.y + 0.5f), (int)(origin.x + frame.width + 0.5f), (int)(origin.y + frame.height + 0.5f));

        this.setLayoutParams(origin, mFrame.size());

        if (UIAnimation.isReadyToAnimate())
            UIAnimation.setOrigin(this, origin);
    }

    @Override
    public Point getOrigin()
    {
        Rect frame = this.getFrame();
        return new Point(frame.x, frame.y);
    }

    @Override
    public void setCenter(Point center)
    {
        Rect frame = this.getFrame();

        // Half the size on each side of the center, e.g. center (100, 50) with size 40 by 10 gives
        // left 80, top 45, right 120, bottom 55.
        int left = (int)(center.x - frame.width/2);
        int top  = (int)(center.y - frame.height/2);

        changeLayout(left, top, (int)(center.x + frame.width/2), (int)(center.y + frame.height/2));

        this.setLayoutParams(new Point(left, top), frame.size());

        if (UIAnimation.isReadyToAnimate())
            UIAnimation.setCenter(this, center);
    }

    @Override
    public Point getCenter()
    {
        Rect frame = this.getFrame();
        return new Point(frame.x + frame.width / 2, frame.y + frame.height / 2);
    }

    @Override
    public void sizeToFit()
    {
        // getSizeThatFits returns the current frame size, so this re-applies that size at a
        // rounded origin.
        Size sizeThatFits = this.getSizeThatFits();

        Rect frame = this.getFrame();

        int left = (int)(frame.x + 0.5f);
        int top  = (int)(frame.y + 0.5f);

        changeLayout(left, top, (int)(frame.x + sizeThatFits.width + 0.5f), (int)(frame.y + sizeThatFits.height + 0.5f));

        this.setLayoutParams(new Point(left, top), sizeThatFits);
    }

    @Override
    public Size getSizeThatFits()
    {
        return this.getFrame().size();
    }

    @Override
    public void setHidden (boolean hidden)
    {
        this.setVisibility(hidden ? INVISIBLE : VISIBLE);
        // Records the chosen visibility so setAlpha can restore it and isHidden can report it even
        // after alpha 0 has made the view invisible.
        UIView.sVisibilities.put(this, this.getVisibility());
    }

    @Override
    public boolean isHidden ()
    {
        int visibility = this.getVisibility();

        // The recorded value wins over the current one, so a view faded to alpha 0 but not hidden
        // still reports false.
        if (UIView.sVisibilities.containsKey(this))
            visibility = UIView.sVisibilities.get(this).intValue();

        return (visibility != VISIBLE);
    }

    @Override
    public void setAlpha (float alpha)
    {
        super.setAlpha(alpha);

        // When an animation is being prepared, it takes over the alpha change. Otherwise
        // visibility follows alpha at once: alpha 0 makes the view invisible, and any positive
        // alpha restores the recorded visibility, defaulting to visible.
        if (UIAnimation.isReadyToAnimate())
            UIAnimation.setAlpha(this, alpha);
        else
        {
            if (alpha > 0.0) {
                int visibility = VISIBLE;
                if (UIView.sVisibilities.containsKey(this))
                    visibility = UIView.sVisibilities.get(this).intValue();

                this.setVisibility(visibility);
            }
            else {
                this.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void setTransform (CGAffineTransform t)
    {
        // Transforms only reach an animation in progress; getTransform always returns the
        // identity.
        if (UIAnimation.isReadyToAnimate())
            UIAnimation.setTransform(this, t);
    }

    @Override
    public CGAffineTransform getTransform()
    {
        return CGAffineTransform.identity();
    }

    public void setBorderWidth(float borderWidth)
    {
        mBorderWidth = borderWidth;

        // The background drawable is rebuilt only when a border or corner is in use. With both at
        // zero, only the stored value changes.
        if ((mBorderWidth > 0.0f) || (mCornerRadius > 0.0f))
            this.reloadBackgroundDrawable();
    }

    public float getBorderWidth()
    {
        return mBorderWidth;
    }

    public void setBorderColor (int borderColor)
    {
        mBorderColor = borderColor;

        if ((mBorderWidth > 0.0f) || (mCornerRadius > 0.0f))
            this.reloadBackgroundDrawable();
    }

    public int getBorderColor()
    {
        return mBorderColor;
    }

    public void setCornerRadius (float cornerRadius)
    {
        mCornerRadius = cornerRadius;

        if ((mBorderWidth > 0.0f) || (mCornerRadius > 0.0f))
            this.reloadBackgroundDrawable();
    }

    public float getCornerRadius()
    {
        return mCornerRadius;
    }

    @Override
    public void setBackgroundColor (int bgColor)
    {
        mBackgroundColor = bgColor;

        if ((mBorderWidth > 0.0f) || (mCornerRadius > 0.0f))
            this.reloadBackgroundDrawable();
        else
            super.setBackgroundColor(bgColor);
    }

    public void setUserInteractionEnabled(boolean enabled)
    {
        mUserInteractionEnabled = enabled;
    }

    public boolean isUserInteractionEnabled()
    {
        return mUserInteractionEnabled;
    }

    public void setProgressValue (float progress)
    {
        mProgress = progress;
        // A fraction is expected, e.g. 0.42 becomes 420 of 1000. The cast truncates, and the same
        // value is set as secondary progress.
        int scaledProgress = (int)(mProgress * 1000.0f);
        this.setProgress(scaledProgress);
        this.setSecondaryProgress(scaledProgress);
    }

    public float getProgressValue()
    {
        return mProgress;
    }

    public void setTrackImageDrawable (Drawable drawable)
    {
        mTrackImage = new StateListDrawable();
        mTrackImage.addState(StateSet.WILD_CARD, drawable);

        // Before the first global layout, the new image is only stored; onLayoutChanged applies it
        // later, once the view has a height.
        if (mGlobalLayout)
            this.setProgressDrawable(mTrackImage, mProgressImage);
    }

    public Drawable getTrackImageDrawble()
    {
        return mTrackImage;
    }

    public void setProgressImageDrawable (Drawable drawable)
    {
        mProgressImage = new StateListDrawable();
        mProgressImage.addState(StateSet.WILD_CARD, drawable);

        if (mGlobalLayout)
            this.setProgressDrawable(mTrackImage, mProgressImage);
    }

    public Drawable getProgressImageDrawble()
    {
        return mProgressImage;
    }

    protected void setProgressDrawable (Drawable trackImage, Drawable progressImage)
    {
        trackImage = this.getScaledTrackImage(trackImage);
        // Both layers go through the same scaling, so the fill bitmap has the same height as the
        // track bitmap.
        progressImage = this.getScaledTrackImage(progressImage);

        LayerDrawable drawable = new LayerDrawable(new Drawable[] {
            trackImage,
            new ClipDrawable(progressImage, Gravity.LEFT, ClipDrawable.HORIZONTAL)});

        // These ids let ProgressBar find the background and progress layers inside the layer list.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);

        this.setProgressDrawable(drawable);
    }

    protected Drawable getScaledTrackImage (Drawable image)
    {
        // Color drawables report no intrinsic size, so width and height fall back to 1 dp; the
        // bitmap height follows the view height, also at least 1 dp.
        int width  = Math.max(image.getIntrinsicWidth(), Math.round(DisplayUtils.DP2PX(1.0f)));
        int height = Math.max(image.getIntrinsicHeight(), Math.round(DisplayUtils.DP2PX(1.0f)));
        int total  = Math.max((int)(this.getBounds().height), Math.round(DisplayUtils.DP2PX(1.0f)));

        Bitmap drawableBitmap = BitmapUtils.createBitmap(width, total, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawableBitmap);

        // Centers the image vertically in the bitmap. For example, a view 40 px high and an image
        // 4 px high give top 18 and bottom 22. A taller image is clamped to the bitmap's full
        // height.
        int top = (total - height) / 2;
        image.setBounds(0, Math.max(top, 0), width, Math.min(top + height, total));
        image.draw(canvas);

        return new BitmapDrawable(BaseKit.getResources(), drawableBitmap);
    }

    @Override
    public float zoomTo  (UIScrollView scrollView, float zoomScale, Point point)
    {
        return zoomScale;
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // Returning false passes touches on to the parent instead of letting the seek bar track
        // drags.
        return false;
    }

    private void changeLayout (int left, int top, int right, int bottom)
    {
        mFrameToChange = new Rect(left, top, right - left, bottom - top);
        // The pending frame is stored before layout() runs, so getFrame reports it until onLayout
        // replaces it.
        this.layout(left, top, right, bottom);
    }

    private void reloadBackgroundDrawable()
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);

        if (mCornerRadius > 0.0f)
            drawable.setCornerRadius(mCornerRadius);

        if (mBorderWidth > 0.0f)
            drawable.setStroke((int)Math.max(mBorderWidth, 1.0f), mBorderColor);

        this.setBackground(drawable);
    }
}
