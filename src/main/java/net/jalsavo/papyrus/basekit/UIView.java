/*
 * Implements an absolute-position container in which each child is placed by the x, y, width and
 * height in its UILayoutParams. When the container's size changes, each child's position and size
 * are adjusted according to its autoresizing bit mask. Frame, bounds, origin, center, hidden and
 * alpha setters update both the Android layout and the stored layout params, and hand the change
 * to UIAnimation when it reports it is ready to animate; static counterparts apply the same
 * operations to any View. Touches go first to the attached gesture recognizers, then to the
 * touches* callbacks, and are forwarded up to the next enabled UIResponder unless a subclass
 * override keeps them. Shared static maps hold each view's last explicit visibility and the view
 * handling each touch event, and the last down event is kept for tap detection. Subclasses hook in
 * through onCreateView, onInflateView, onLayoutChanged and layoutSubviews; the last two run after
 * the first global layout and after later size changes.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class UIView extends ViewGroup
        implements UIViewBase, UIResponder {
    /* Class */

    public enum UIViewContentMode {
        FIT, FILL, CENTER, SCALE, STRETCH, AUTOMATIC;

        /**
         * Matching is exact and case-sensitive against lower-case keywords, so "Fit" or any
         * unknown word yields SCALE; a null value throws because equals is called on it.
         */
        public static UIViewContentMode parseValue(String value) {
            if (value.equals("fit")) return FIT;
            else if (value.equals("fill")) return FILL;
            else if (value.equals("center")) return CENTER;
            else if (value.equals("scale")) return SCALE;
            else if (value.equals("stretch")) return STRETCH;
            else if (value.equals("auto")) return AUTOMATIC;
            else return SCALE; // default value
        }
    }

    /**
     * Autoresizing flags are single bits, so the sums below equal bitwise ORs. A set margin or
     * size flag marks a part that absorbs a change in the parent's size; layoutChild splits each
     * change among them.
     */
    public final static int UIViewAutoresizingNone             = 0;
    public final static int UIViewAutoresizingFlexibleLeftMargin   =  1;
    public final static int UIViewAutoresizingFlexibleWidth    = 2;
    public final static int UIViewAutoresizingFlexibleRightMargin  =  4;
    public final static int UIViewAutoresizingFlexibleTopMargin    =  8;
    public final static int UIViewAutoresizingFlexibleHeight   =  16;
    public final static int UIViewAutoresizingFlexibleBottomMargin =  32;

    /**
     * Each Fixed combination names the edges that stay put: FixedTopRight makes the left and
     * bottom margins flexible (1 + 32 = 33), so when the parent widens, the child moves right by
     * the full change and keeps its top and right distances.
     */
    public final static int UIViewAutoresizingFixedTopRight   = UIViewAutoresizingFlexibleLeftMargin + UIViewAutoresizingFlexibleBottomMargin;
    public final static int UIViewAutoresizingFixedBottomRight   = UIViewAutoresizingFlexibleLeftMargin + UIViewAutoresizingFlexibleTopMargin;
    public final static int UIViewAutoresizingFixedTopLeft       = UIViewAutoresizingFlexibleRightMargin + UIViewAutoresizingFlexibleBottomMargin;
    public final static int UIViewAutoresizingFixedBottomLeft    = UIViewAutoresizingFlexibleRightMargin + UIViewAutoresizingFlexibleTopMargin;

    /**
     * Three flexible margins pin the fourth edge; FixedRight is 1 + 8 + 32 = 41. On the vertical
     * axis both margins are flexible, so a height change is split in two and the child's top moves
     * by half of it while its height stays.
     */
    public final static int UIViewAutoresizingFixedRight   = UIViewAutoresizingFlexibleLeftMargin + UIViewAutoresizingFlexibleTopMargin + UIViewAutoresizingFlexibleBottomMargin;
    public final static int UIViewAutoresizingFixedLeft   = UIViewAutoresizingFlexibleRightMargin + UIViewAutoresizingFlexibleTopMargin + UIViewAutoresizingFlexibleBottomMargin;
    public final static int UIViewAutoresizingFixedBottom   = UIViewAutoresizingFlexibleLeftMargin + UIViewAutoresizingFlexibleRightMargin + UIViewAutoresizingFlexibleTopMargin;
    public final static int UIViewAutoresizingFixedTop   = UIViewAutoresizingFlexibleLeftMargin + UIViewAutoresizingFlexibleRightMargin + UIViewAutoresizingFlexibleBottomMargin;

    /**
     * FlexibleMargins (1 + 4 + 8 + 32 = 45) moves the child by half of each size change on both
     * axes, while FlexibleSize (2 + 16 = 18) gives the whole change to the width and height.
     */
    public final static int UIViewAutoresizingFlexibleMargins   = UIViewAutoresizingFlexibleLeftMargin + UIViewAutoresizingFlexibleRightMargin + UIViewAutoresizingFlexibleTopMargin + UIViewAutoresizingFlexibleBottomMargin;
    public final static int UIViewAutoresizingFlexibleSize   = UIViewAutoresizingFlexibleWidth + UIViewAutoresizingFlexibleHeight;

    /**
     * Maps each MotionEvent to the view whose onTouchEvent is handling it, only while that call
     * runs; getViewForTouchEvent reads it. Shared by every UIView instance.
     */
    protected static HashMap<MotionEvent,UIView> sTouchedViews = new HashMap<MotionEvent,UIView>();
    /**
     * Last visibility set through setHidden, or saved by setAlpha before a zero alpha made the
     * view invisible. isHidden and setAlpha prefer this record over the current visibility, so
     * fading to zero does not count as hiding.
     */
    protected static HashMap<View,Integer> sVisibilities = new HashMap<View,Integer>();
    /**
     * Copy of the most recent ACTION_DOWN handled by any UIView; handleTouchEvent recycles it when
     * the next down arrives, and isSingleTapUp measures time and distance from it.
     */
    protected static MotionEvent sBeginTouchEvent;

    /**
     * Namespace of the library's own XML attributes: autoresizingMask here, and fontName and
     * textSize in getFontWithAttributes.
     */
    public final static String PAPYRUS_NAMESPACE = "http://schemas.android.com/apk/lib/net.jalsavo.papyrus";

    /**
     * Layout params for absolute placement: x and y are the child's offset in pixels from the
     * parent's top-left corner, and width and height come from the base class. UIView's measure
     * and layout code casts every child's params to this type.
     */
    public static class UILayoutParams extends LayoutParams {
        public int x;
        public int y;
        public int autoresizingMask;

        // Override this constructor to use in XML files
        public UILayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            // layout_x and layout_y are read as pixel offsets and default to 0. The TypedArray is
            // recycled before the mask is read, because the mask comes straight from the
            // AttributeSet.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.UIView_Layout);
            this.x = a.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_x, 0);
            this.y = a.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_y, 0);
            a.recycle();

            // The mask is a raw string such as "leftMargin|width", read without resource
            // resolution; when it is absent the child has no flexible parts.
            String autoresizingMask = attrs.getAttributeValue(PAPYRUS_NAMESPACE,"autoresizingMask");
            this.autoresizingMask = (autoresizingMask!=null ? parseAutoresizingMask(autoresizingMask): 0);
        }
        private int parseAutoresizingMask(String autoresizingMask) {
            // The pipe is escaped because split takes a regular expression. Tokens are trimmed, so
            // "leftMargin | width" gives 1 | 2 = 3. Unknown tokens are ignored, and a repeated
            // token changes nothing.
            String[] masks = autoresizingMask.split("\\|");
            int mask = 0;

            for (String m : masks) {
                m = m.trim();
                if (m.equals("leftMargin")) mask |= UIViewAutoresizingFlexibleLeftMargin;
                else if (m.equals("width")) mask |= UIViewAutoresizingFlexibleWidth;
                else if (m.equals("rightMargin")) mask |= UIViewAutoresizingFlexibleRightMargin;
                else if (m.equals("topMargin")) mask |= UIViewAutoresizingFlexibleTopMargin;
                else if (m.equals("height")) mask |= UIViewAutoresizingFlexibleHeight;
                else if (m.equals("bottomMargin")) mask |= UIViewAutoresizingFlexibleBottomMargin;
            }

            return mask;
        }

        // Use these constructors in Java code
        public UILayoutParams(Rect frame) {
            // Float coordinates are truncated toward zero, so a frame of (10.7, 4.2, 99.9, 50)
            // becomes x 10, y 4, width 99, height 50. The mask starts at zero; setLayoutParams
            // copies the previous mask in afterwards.
            super((int) frame.width, (int) frame.height);
            this.x = (int) frame.x;
            this.y = (int) frame.y;
            this.autoresizingMask = 0;
        }
        /**
         * Same truncation as the Rect constructor, with the position and size given separately.
         */
        public UILayoutParams(Point origin, Size size) {
            super((int) size.width, (int) size.height);
            this.x = (int) origin.x;
            this.y = (int) origin.y;
            this.autoresizingMask = 0;
        }
        /**
         * Converts foreign params. Width and height come through the base copy, while x, y and the
         * mask are kept only from another UILayoutParams and otherwise start at zero.
         */
        public UILayoutParams(LayoutParams source) {
            super(source);
            this.x = ((source instanceof UILayoutParams) ? ((UILayoutParams)source).x : 0);
            this.y = ((source instanceof UILayoutParams) ? ((UILayoutParams)source).y : 0);
            this.autoresizingMask = ((source instanceof UILayoutParams) ? ((UILayoutParams)source).autoresizingMask : 0);
        }

        /**
         * Built from the stored integers, so it reflects any autoresizing that layoutChild has
         * already written back.
         */
        public Rect getFrame() {
            return new Rect(this.x, this.y, this.width, this.height);
        }
    }

    /* Instance */

    private int mBackgroundColor;
    private int mBorderColor;
    private float mBorderWidth;
    /**
     * Rounded-rectangle clip for the children. It is non-null only while the corner radius is
     * positive and is rebuilt in every onLayout, so it follows the current size.
     */
    private Path mCornerPath;
    private float mCornerRadius;
    /**
     * Frame requested through changeLayout and not yet confirmed by onLayout. While it is set,
     * getFrame returns it, so a getter called right after a setter sees the new values.
     */
    private Rect mFrameToChange;
    /**
     * Becomes true once the first global-layout callback has run; from then on onLayout calls
     * onLayoutChanged and layoutSubviews after size changes. Cleared by disableGlobalLayout.
     */
    private boolean mGlobalLayout;
    /**
     * Set by disableGlobalLayout, so a still-pending first global-layout callback does not call
     * the hooks.
     */
    private boolean mLayoutCancelled;
    private boolean mScrollsToTop;
    /**
     * Cleared before each touches* callback and set by the base callbacks; handleTouchEvent and
     * cancelTouchEvent read it to decide whether to forward the event to the next responder.
     */
    private boolean mShouldForwardTouch;
    /**
     * Set by onSizeChanged, which the framework calls from layout before onLayout; cleared at the
     * end of onLayout.
     */
    private boolean mSizeChanged;
    /**
     * Scaled touch slop in pixels, set by configureView; isSingleTapUp allows twice this movement.
     */
    private int mTouchSlop;
    /**
     * Recognizers see every touch before the touches* callbacks; getGestureRecognizers returns
     * this list itself.
     */
    protected final ArrayList<UIGestureRecognizer> mGestureRecognizers = new ArrayList<UIGestureRecognizer>();
    /**
     * Last frame stored by onLayout, or the one set in the constructor; onLayout measures size
     * changes against it.
     */
    private Rect mFrame;
    private boolean mUserInteractionEnabled;
    private boolean mAutoresizesSubview;

    /**
     * Code-only construction starts with an empty frame and registers the global-layout hook at
     * once, because onFinishInflate is only called for inflated views.
     */
    public UIView(Context context) {
        super(context);
        mFrame = new Rect(0,0,0,0);
        mUserInteractionEnabled = true;
        mAutoresizesSubview = true;
        onCreateView(null);
        configureView(getConfiguration());
        enableGlobalLayout();
    }
    /**
     * XML construction takes the frame and UILayoutParams from the attributes. enableGlobalLayout
     * is left to onFinishInflate, which runs once the children have been inflated.
     */
    public UIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        mAutoresizesSubview = true;
        setLayoutParams(new UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
        configureView(getConfiguration());
    }
    /**
     * Same steps as the two-argument constructor, with a default style attribute passed to the
     * framework.
     */
    public UIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        mAutoresizesSubview = true;
        setLayoutParams(new UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
        configureView(getConfiguration());
    }
    /**
     * The given frame is both stored and turned into layout params, so a UIView parent measures
     * and places this view there on its next pass.
     */
    public UIView(Context context, Rect frame) {
        super(context);
        mFrame = frame;
        mUserInteractionEnabled = true;
        mAutoresizesSubview = true;
        setLayoutParams(new UILayoutParams(mFrame));
        onCreateView(null);
        configureView(getConfiguration());
        enableGlobalLayout();
    }

    /**
     * Runs after the XML children exist, so onInflateView can look them up. configureView runs
     * here a second time, and the one-shot global-layout hook is registered here rather than in
     * the XML constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onInflateView();
        configureView(getConfiguration());
        enableGlobalLayout();
    }

    /**
     * Children added without params get a zero frame at the origin and stay 0×0 until a frame is
     * set.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new UILayoutParams(new Rect(0,0,0,0));
    }
    /**
     * Children inflated from XML get UILayoutParams built from their own attributes, including
     * layout_x, layout_y and autoresizingMask.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new UILayoutParams(getContext(), attrs);
    }
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new UILayoutParams(p);
    }

    /**
     * Takes the size offered by the parent, whatever the spec mode, and measures each child to
     * exactly the width and height stored in its UILayoutParams.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child);
        }

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }
    /**
     * Every child must carry UILayoutParams; any other params type makes this cast throw
     * ClassCastException.
     */
    private void measureChild(View child) {
        UILayoutParams layoutParams = (UILayoutParams) child.getLayoutParams();
        measureChild(child, MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));
    }

    /**
     * Computes how far the size moved from the previous frame before overwriting it, then passes
     * that delta to every child. Going from 320×480 to 480×320, for example, gives +160 width and
     * -160 height, which layoutChild splits among each child's flexible parts.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Size widthHeightToChange = new Size(0,0);
        widthHeightToChange.width = (float)(r-l) - mFrame.width;
        widthHeightToChange.height = (float)(b-t) - mFrame.height;
        // Storing the final frame and clearing the pending one makes getFrame report what was
        // actually laid out.
        mFrame = new Rect(l, t, (float)(r-l), (float)(b-t));
        mFrameToChange = null;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            layoutChild(child, widthHeightToChange);
        }

        // The clip path is built from mFrame, so it has to be rebuilt after mFrame is updated
        // above.
        if (mCornerPath != null) updateCornerPath();

        // Before the first global layout, the listener runs the hooks instead, so the first pass
        // does not call them twice.
        if (mSizeChanged && mGlobalLayout) {
            onLayoutChanged();
            layoutSubviews();
        }
        mSizeChanged = false;
    }
    /**
     * The framework calls this from layout before onLayout, so the onLayout of the same pass sees
     * the flag.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeChanged = true;
    }

    /**
     * didMoveToSuperview serves as the hook for both attach and detach, and gets no argument
     * saying which of the two happened.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        didMoveToSuperview();
    }
    @Override
    protected void onDetachedFromWindow() {
        // Dropping the record on detach means the shared map no longer holds this view; a
        // reattached view has no record, so isHidden falls back to its current visibility.
        super.onDetachedFromWindow();
        didMoveToSuperview();
        sVisibilities.remove(this);
    }

    protected void initScrollBars() {
        // Initialize scrollbar
        Object scrollbar = createScrollbar();
        if (scrollbar != null) {
            setScrollBarDrawable(scrollbar, "setVerticalThumbDrawable", R.drawable.scrollbar_vertical_thumb);
            setScrollBarDrawable(scrollbar, "setVerticalTrackDrawable", R.drawable.scrollbar_vertical_track);
            setScrollBarDrawable(scrollbar, "setHorizontalThumbDrawable", R.drawable.scrollbar_horizontal_thumb);
            setScrollBarDrawable(scrollbar, "setHorizontalTrackDrawable", R.drawable.scrollbar_horizontal_track);
        }

        // Adjust scroll bar
        setScrollBarSize((int) DisplayUtils.DP2PX(6));
        // The overlay style draws the bars over the content inside the padded area, so they take
        // no layout space.
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
    }
    private Object createScrollbar() {
        return null;
    }
    private void setScrollBarDrawable(Object scrollbar, String methodName, int drawableId) {
    }
    /**
     * Overridable source of ViewConfiguration values; configureView reads the touch slop from it.
     */
    protected ViewConfiguration getConfiguration() {
        return ViewConfiguration.get(getContext());
    }
    /**
     * Called from the constructors and again from onFinishInflate, so for an inflated view an
     * override runs more than once.
     */
    protected void configureView(ViewConfiguration config) {
        mTouchSlop = config.getScaledTouchSlop();
    }

    protected void onInflateView() {
        // Do nothing, implemented in subclass
    }
    /**
     * Called from every constructor before configureView; attrs is null for views built in code.
     * Sets the transparent fill and black border that the background setters use.
     */
    protected void onCreateView(AttributeSet attrs) {
        mBackgroundColor = Color.TRANSPARENT;
        mBorderColor = Color.BLACK;
    }
    /**
     * Runs after the first global layout and after later size changes, always right after
     * onLayoutChanged.
     */
    protected void layoutSubviews() {
        // Do nothing, implemented in subclass
    }

    /**
     * The listener removes itself on its first call, so it runs the hooks once; later runs come
     * from onLayout once mGlobalLayout is set. If disableGlobalLayout ran first, the listener
     * calls nothing and mGlobalLayout stays false.
     */
    protected void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (mLayoutCancelled == false) {
                    onLayoutChanged();
                    layoutSubviews();
                    mGlobalLayout = true;
                }
            }
        });
    }

    /**
     * After this call, neither the pending listener nor onLayout calls the hooks again; release
     * uses it.
     */
    protected void disableGlobalLayout() {
        mLayoutCancelled = true;
        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    /**
     * Rounds each edge by adding 0.5 and truncating, so x 10.6 with width 20.3 gives left 11 and
     * right 31. The call goes through changeLayout so getFrame reports the new frame before
     * onLayout runs.
     */
    protected void layout(final Rect frame) {
        changeLayout((int) (frame.x + 0.5f), (int) (frame.y + 0.5f),
                (int) (frame.x + frame.width + 0.5f), (int) (frame.y + frame.height + 0.5f));
    }
    // Keeps the requested frame until onLayout() stores the final one
    private void changeLayout(int l, int t, int r, int b) {
        // The pending frame is stored before super.layout, because super.layout may call onLayout
        // at once, and onLayout clears it.
        mFrameToChange = new Rect(l,t, r-l,b-t);
        super.layout(l,t,r,b);
    }

    /**
     * Called just before layoutSubviews, on the first global layout and on later size changes.
     */
    protected void onLayoutChanged() {
        // Do nothing, implemented in subclass
    }

    /**
     * Detaching the view from any current parent first lets it move between containers; the
     * framework refuses to add a child that still has a parent.
     */
    @Override
    public void addView(View view) {
        removeFromSuperview(view);
        super.addView(view);
    }
    @Override
    public void addView(View view, int index) {
        removeFromSuperview(view);
        super.addView(view, index);
    }
    /**
     * Only detaches when the parent is a ViewGroup; otherwise nothing happens.
     */
    public void removeFromSuperview() {
        ViewParent superview = this.getParent();
        if (superview!=null && superview instanceof ViewGroup) {
            ((ViewGroup) superview).removeView(this);
        }
    }
    protected void didMoveToSuperview() {
    }

    /**
     * Returns a new list in child order; changing the list does not change the hierarchy.
     */
    public ArrayList<View> getSubviews() {
        ArrayList<View> subviews = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            subviews.add(getChildAt(i));
        }

        return subviews;
    }
    public void removeAllSubviews() {
        removeAllViews();
    }
    public void setAutoresizesSubview(boolean autoresizesSubview) {
        mAutoresizesSubview = autoresizesSubview;
    }
    public boolean autoresizesSubview() {
        return mAutoresizesSubview;
    }

    /**
     * Applies one parent size change to a child. The child's layout params are updated in place,
     * so each delta is applied only once. In the Rect built below, w and h carry the width and
     * height, because Rect takes x, y, width and height.
     */
    private void layoutChild(View child, Size widthHeightToChange) {
        UILayoutParams layoutParams = (UILayoutParams) child.getLayoutParams();
        float l = layoutParams.x;
        float t = layoutParams.y;
        float w = layoutParams.width;
        float h = layoutParams.height;

        // With autoresizing off, children keep their stored frames and the deltas are ignored.
        if (mAutoresizesSubview) {
            if (widthHeightToChange.width != 0) {
                boolean left = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleLeftMargin) != 0;
                boolean right = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleRightMargin) != 0;
                boolean width = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleWidth) != 0;

                // The size change is shared equally among the flexible parts on this axis. A
                // flexible right margin takes its share by not being moved: with left, width and
                // right flexible and a delta of 30, x and width each grow by 10 and the right gap
                // grows by the remaining 10.
                int count = (left ? 1 : 0) + (right ? 1 : 0) + (width ? 1 : 0);
                // With no flexible part on this axis, the child keeps its position and size on
                // that axis, pinned to the top-left.
                if (count > 0) {
                    if (left) {
                        l += widthHeightToChange.width / count;
                        // The params are updated in place, so the next size change starts from
                        // this result. The cast truncates, so a delta of 10 split three ways
                        // stores x + 3.
                        layoutParams.x = (int) l;
                    }
                    if (width) {
                        w += widthHeightToChange.width / count;
                        layoutParams.width = (int) w;
                    }
                }
            }
            if (widthHeightToChange.height != 0) {
                boolean top = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleTopMargin) != 0;
                boolean bottom = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleBottomMargin) != 0;
                boolean height = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleHeight) != 0;

                // Same split as on the horizontal axis, with the bottom margin taking its share
                // implicitly.
                int count = (top ? 1 : 0) + (bottom ? 1 : 0) + (height ? 1 : 0);
                if (count > 0) {
                    if (top) {
                        t += widthHeightToChange.height / count;
                        layoutParams.y = (int) t;
                    }
                    if (height) {
                        h += widthHeightToChange.height / count;
                        layoutParams.height = (int) h;
                    }
                }
            }
        }

        // Lays out with the float values, which layout rounds to the nearest pixel; UIView
        // children go through changeLayout, so their getFrame matches at once.
        layout(child, new Rect(l, t, w, h));
    }
    /**
     * Any other params are first replaced by a zero frame, which drops the view's previous
     * position and size from its params.
     */
    public void setAutoresizingMask(int autoresizingMask) {
        if (getLayoutParams() instanceof UILayoutParams == false)
            setLayoutParams(new UILayoutParams(new Rect(0,0,0,0)));
        ((UILayoutParams)getLayoutParams()).autoresizingMask = autoresizingMask;
    }
    /**
     * Views whose params are not UILayoutParams report no flexible parts.
     */
    public int getAutoresizingMask() {
        if (getLayoutParams() instanceof UILayoutParams)
            return ((UILayoutParams)getLayoutParams()).autoresizingMask;
        else
            return 0;
    }
    /**
     * Keeps the current mask when the frame is replaced, so moving or resizing a view does not
     * clear its autoresizing behaviour.
     */
    protected void setLayoutParams(Rect frame) {
        UILayoutParams layoutParams = new UILayoutParams(frame);
        if (getLayoutParams() instanceof UILayoutParams) {
            layoutParams.autoresizingMask = ((UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        this.setLayoutParams(layoutParams);
    }
    protected void setLayoutParams(Point origin, Size size) {
        UILayoutParams layoutParams = new UILayoutParams(origin, size);
        if (getLayoutParams() instanceof UILayoutParams) {
            layoutParams.autoresizingMask = ((UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        this.setLayoutParams(layoutParams);
    }

    /**
     * Lays out at once, then stores the frame in the params so later passes by a UIView parent
     * keep it, then hands the frame to UIAnimation when it is ready to animate.
     */
    @Override
    public void setFrame(Rect frame) {
        changeLayout((int) (frame.x + 0.5f), (int) (frame.y + 0.5f),
                (int) (frame.x + frame.width + 0.5f), (int) (frame.y + frame.height + 0.5f));
        setLayoutParams(frame);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }
    /**
     * Prefers the pending frame set by a setter over the last laid-out frame, so values that are
     * set but not yet laid out are visible.
     */
    @Override
    public Rect getFrame() {
        if (mFrameToChange != null)
            return mFrameToChange;
        else
            return mFrame;
    }
    /**
     * layout_x and layout_y fall back to 0, and width and height go through
     * UIImageView.getLayoutOffset. Any exception yields an empty frame, so construction still
     * succeeds.
     */
    protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.UIView_Layout);
            float x = attributes.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_x, 0);
            float y = attributes.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_y, 0);
            float width = UIImageView.getLayoutOffset(attributes, R.styleable.UIView_Layout_android_layout_width);
            float height = UIImageView.getLayoutOffset(attributes, R.styleable.UIView_Layout_android_layout_height);
            attributes.recycle();

            return new Rect(x, y, width, height);
        } catch (Exception ignored) {
            return new Rect(0, 0, 0, 0);
        }
    }
    /**
     * Only the size of bounds is used, and the origin stays at the current frame's: a frame of
     * (10, 20, 100, 50) with 80×40 bounds is laid out from 10,20 to 90,60.
     */
    @Override
    public void setBounds(Rect bounds) {
        Rect frame = getFrame();
        changeLayout((int)(frame.x+0.5f), (int)(frame.y+0.5f),
                (int)(frame.x+bounds.width+0.5f), (int)(frame.y+bounds.height+0.5f));
        // getOrigin reads the pending frame that changeLayout just stored, whose origin is
        // unchanged.
        setLayoutParams(getOrigin(), bounds.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }
    /**
     * Built from the frame's size alone, so it follows pending changes just as getFrame does.
     */
    @Override
    public Rect getBounds() {
        return new Rect(getFrame().size());
    }
    /**
     * Keeps the current width and height and moves the top-left corner to origin, rounded to the
     * nearest pixel.
     */
    @Override
    public void setOrigin(Point origin) {
        Rect frame = getFrame();
        changeLayout((int) (origin.x + 0.5f), (int) (origin.y + 0.5f),
                (int) (origin.x + frame.width + 0.5f), (int) (origin.y + frame.height + 0.5f));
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
    /**
     * Subtracts and adds half the float size, then truncates: a center x of 50 with width 31 gives
     * left (int)34.5 = 34 and right (int)65.5 = 65. The params get the truncated left and top with
     * the unrounded size.
     */
    @Override
    public void setCenter(Point center) {
        Rect frame = getFrame();
        int l = (int) (center.x - frame.width / 2);
        int t = (int) (center.y - frame.height / 2);
        int r = (int) (center.x + frame.width / 2);
        int b = (int) (center.y + frame.height / 2);
        changeLayout(l, t, r, b);
        setLayoutParams(new Point(l,t), frame.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }
    /**
     * Computed from getFrame, so it reflects a pending center at once.
     */
    @Override
    public Point getCenter() {
        Rect frame = getFrame();
        return new Point(frame.x + frame.width / 2, frame.y + frame.height / 2);
    }
    /**
     * Keeps the origin and applies getSizeThatFits. The base version returns the current size, so
     * only a subclass override changes anything beyond rounding.
     */
    @Override
    public void sizeToFit() {
        Size sizeToFit = getSizeThatFits();
        Rect frame = getFrame();

        int l = (int) (frame.x + 0.5f);
        int t = (int) (frame.y + 0.5f);
        int r = (int) (frame.x + sizeToFit.width + 0.5f);
        int b = (int) (frame.y + sizeToFit.height + 0.5f);
        changeLayout(l, t, r, b);
        setLayoutParams(new Point(l,t), sizeToFit);
    }
    @Override
    public Size getSizeThatFits() {
        return getFrame().size();
    }

    /**
     * Uses INVISIBLE rather than GONE, so the view keeps its space, and records the choice so
     * setAlpha can restore it later.
     */
    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        sVisibilities.put(this, getVisibility());
    }
    /**
     * Prefers the recorded visibility: after setHidden(false) and then setAlpha(0), the view is
     * INVISIBLE but the record says VISIBLE, so this returns false.
     */
    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        int lastVisibility = sVisibilities.containsKey(this)
                ? sVisibilities.get(this) : visibility;
        return lastVisibility != View.VISIBLE;
    }
    /**
     * Alpha also works as a visibility switch. Outside an animation, a zero alpha makes the view
     * INVISIBLE and a positive alpha restores the recorded visibility.
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);

        if (UIAnimation.isReadyToAnimate()) {
            // During an animation, a view hidden through setHidden is animated to zero instead of
            // the requested value, so fading in does not show it.
            if (alpha > 0) {
                int lastVisibility = sVisibilities.containsKey(this)
                        ? sVisibilities.get(this) : View.VISIBLE;
                if (lastVisibility != View.VISIBLE) alpha = 0;
            }
            UIAnimation.setAlpha(this, alpha);
        } else {
            if (alpha > 0) {
                int lastVisibility = sVisibilities.containsKey(this)
                        ? sVisibilities.get(this) : View.VISIBLE;
                setVisibility(lastVisibility);
            } else {
                // The visibility is recorded only when it is not already INVISIBLE, so a second
                // setAlpha(0) does not overwrite a VISIBLE record.
                if (getVisibility() != View.INVISIBLE)
                    sVisibilities.put(this, getVisibility());
                setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Transforms are applied only through UIAnimation; when it is not ready to animate, the call
     * has no effect.
     */
    @Override
    public void setTransform(CGAffineTransform transform) {
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }
    /**
     * Reports the identity transform whenever UIAnimation is not ready.
     */
    @Override
    public CGAffineTransform getTransform() {
        if (UIAnimation.isReadyToAnimate())
            return UIAnimation.getTransform(this);
        else
            return CGAffineTransform.identity();
    }

    /**
     * Sets equal padding of the truncated width, so 2.5 gives 2 px on every side. With a border or
     * rounded corners the background becomes a GradientDrawable; otherwise it is the plain color,
     * or removed when the color is transparent. setBorderColor, setCornerRadius and
     * setBackgroundColor follow the same rule.
     */
    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
        if (mBorderWidth > 0)
            setPadding((int)mBorderWidth, (int)mBorderWidth, (int)mBorderWidth, (int)mBorderWidth);
        else
            setPadding(0,0,0,0);

        if (mBorderWidth > 0 || mCornerRadius > 0)
            reloadBackgroundDrawable();
        else {
            if (mBackgroundColor != Color.TRANSPARENT)
                super.setBackgroundColor(mBackgroundColor);
            else
                setBackground(null);
        }
    }
    public float getBorderWidth() {
        return mBorderWidth;
    }
    /**
     * Shows only while a border width is set; the color is stored for later either way.
     */
    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;

        if (mBorderWidth > 0 || mCornerRadius > 0)
            reloadBackgroundDrawable();
        else {
            if (mBackgroundColor != Color.TRANSPARENT)
                super.setBackgroundColor(mBackgroundColor);
            else
                setBackground(null);
        }
    }
    public int getBorderColor() {
        return mBorderColor;
    }
    /**
     * Turns the clipping of children on or off together with the rounded background, using a
     * rounded rectangle inset by the border width.
     */
    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;

        if (mCornerRadius > 0) enableCornerRadius();
        else clearCornerRadius();

        if (mBorderWidth > 0 || mCornerRadius > 0)
            reloadBackgroundDrawable();
        else {
            if (mBackgroundColor != Color.TRANSPARENT)
                super.setBackgroundColor(mBackgroundColor);
            else
                setBackground(null);
        }
    }
    public float getCornerRadius() {
        return mCornerRadius;
    }

    public boolean clipsToBounds() {
        return true; // Override this method
    }
    public void setClipsToBounds(boolean clipsToBounds) {
        // Override this method
    }

    /**
     * A ColorDrawable is unwrapped to its color, so the border and corner logic still applies; any
     * other drawable replaces the background directly and is not recorded in mBackgroundColor.
     */
    public void setBackgroundColor(Drawable color) {
        if (color instanceof ColorDrawable) setBackgroundColor(((ColorDrawable)color).getColor());
        else setBackground(color);
    }
    /**
     * The color is stored even when the background ends up a GradientDrawable, so later border or
     * radius changes rebuild it with this color.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;

        if (mBorderWidth > 0 || mCornerRadius > 0)
            reloadBackgroundDrawable();
        else {
            if (mBackgroundColor != Color.TRANSPARENT)
                super.setBackgroundColor(mBackgroundColor);
            else
                setBackground(null);
        }
    }
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Rotates about the view's centre, one full turn per duration in milliseconds, at constant
     * speed and forever; clockwise false turns the other way.
     */
    public void startRotationForDuration(long duration, boolean clockwise) {
        RotateAnimation a = new RotateAnimation(0, clockwise ? 360 : -360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        a.setDuration(duration);
        a.setInterpolator(new LinearInterpolator());
        a.setRepeatCount(Animation.INFINITE);
        a.setFillAfter(true);
        startAnimation(a);
    }
    /**
     * Clears any view animation on this view, not only the rotation.
     */
    public void stopRotation() {
        clearAnimation();
    }
    /**
     * Reuses an existing indicator child (the last one found); the style is only used when a new
     * one has to be created and added. The indicator is recentred on getIndicatorBounds on each
     * call.
     */
    public void startActivityIndicatorWithStyle(int activityIndicatorViewStyle) {
        UIActivityIndicatorView indicatorView = null;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof UIActivityIndicatorView)
                indicatorView = (UIActivityIndicatorView) child;
        }
        if (indicatorView == null) {
            indicatorView = new UIActivityIndicatorView(getContext(), activityIndicatorViewStyle);
            addView(indicatorView);
        }
        indicatorView.startAnimating();
        indicatorView.setCenter(getIndicatorBounds().getCenter());
    }
    public void stopActivityIndicator() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof UIActivityIndicatorView)
                removeView(child);
        }
    }
    /**
     * Area used to centre the activity indicator; by default the full bounds, and overridable by
     * subclasses.
     */
    public Rect getIndicatorBounds() {
        return getBounds();
    }

    /**
     * Builds the path from the current mFrame and redraws, so the clip takes effect at once.
     */
    private void enableCornerRadius() {
        mCornerPath = new Path();
        updateCornerPath();
        invalidate();
    }
    private void clearCornerRadius() {
        mCornerPath = null;
        invalidate();
    }
    /**
     * Insets by the whole-pixel part of the border width, so a width of 2.7 gives a path from (2,
     * 2) to (w - 2, h - 2), inside the stroke.
     */
    private void updateCornerPath() {
        float inset = (float)Math.floor(mBorderWidth);
        float r = mFrame.width - inset;
        float b = mFrame.height - inset;

        mCornerPath.reset();
        mCornerPath.addRoundRect(new RectF(inset,inset,r,b),
                mCornerRadius, mCornerRadius, Path.Direction.CW);
    }
    /**
     * Builds a new drawable on every call from the stored fill, radius and border; the stroke
     * width is truncated to whole pixels.
     */
    private void reloadBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        if (mCornerRadius > 0)
            drawable.setCornerRadius(mCornerRadius);
        if (mBorderWidth > 0)
            drawable.setStroke((int)mBorderWidth, mBorderColor);

        setBackground(drawable);
    }

    /**
     * Clips only the children, because the framework draws the background before dispatchDraw. If
     * the canvas refuses path clipping, the children are drawn unclipped; save and restore keep
     * the clip from affecting later drawing.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mCornerPath != null) {
            canvas.save();
            try {
                canvas.clipPath(mCornerPath);
            } catch (UnsupportedOperationException e) {
                // Do nothing
            }
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Read by the touch entry points and shouldReceiveTouch; a disabled view is also skipped by
     * its descendants' getNextResponder.
     */
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        mUserInteractionEnabled = userInteractionEnabled;
    }
    @Override
    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollsToTop = scrollsToTop;
    }
    public boolean scrollsToTop() {
        return mScrollsToTop;
    }

    /**
     * Sets this view as the recognizer's owner before it starts receiving touches in
     * handleTouchEvent.
     */
    public void addGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        gestureRecognizer.setOwner(this);
        mGestureRecognizers.add(gestureRecognizer);
    }
    /**
     * Removing a recognizer during touch handling is allowed, because handleTouchEvent iterates
     * over a copy.
     */
    public void removeGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        mGestureRecognizers.remove(gestureRecognizer);
    }
    public ArrayList<UIGestureRecognizer> getGestureRecognizers() {
        return mGestureRecognizers;
    }

    /**
     * Delegates to the static version, which posts the focus request and returns true at once.
     */
    public boolean becomeFirstResponder() {
        return UIView.becomeFirstResponder(this);
    }
    public boolean resignFirstResponder() {
        return UIView.resignFirstResponder(this);
    }

    /**
     * Walks up past parents that are not UIResponders and past responders with interaction
     * disabled, and returns null at the root. Forwarded touches and shouldReceiveTouch both use
     * this result.
     */
    @Override
    public UIResponder getNextResponder() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof UIResponder) {
                UIResponder responder = (UIResponder) parent;
                if (responder.isUserInteractionEnabled()) return responder;
            }
            parent = parent.getParent();
        }

        return null;
    }
    /**
     * Returning false reports the key as unhandled.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Do nothing
        return false;
    }
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // Do nothing
        return false;
    }

    public boolean isVisible() {
        return UIView.isVisible(this);
    }
    public Rect convertRect(Rect rect, View toView) {
        return UIView.convertRect(rect, this, toView);
    }
    /**
     * Returns the requested scale unchanged and does not use the anchor.
     */
    public float zoomTo(UIScrollView scrollView, float scale, Point anchor) {
        return scale;
    }

    /**
     * When no view has the tag, builds a new instance of MyClass through its (Context)
     * constructor; the new view is neither added nor tagged. If construction fails, the stack
     * trace is printed and null is returned. The cast to T is unchecked.
     */
    public <T extends View> T findViewWithTag(String tag, Class MyClass) {
        View view = findViewWithTag(tag);
        if (view == null) {
            try {
                Constructor constructor = MyClass.getDeclaredConstructor(Context.class);
                view = (View) constructor.newInstance(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return (T)view;
    }
    public void playClickSound() {
        playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * Passes touch events to handleTouchEvent() while user interaction is enabled.
     * You can override handleTouchEvent(), cancelTouchEvent(), touchesBegan(),
     * touchesMoved(), touchesEnded() and touchesCancelled() to handle touch events.
     *
     * @param event
     * @return whether user interaction is enabled
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The entry exists only during handling, so code called from handleTouchEvent can find
        // this view through getViewForTouchEvent.
        sTouchedViews.put(event, this);

        if (mUserInteractionEnabled && shouldReceiveTouch()) {
            handleTouchEvent(event);
        }

        sTouchedViews.remove(event);
        // Consumes the event whenever interaction is enabled, even when shouldReceiveTouch refused
        // it.
        return mUserInteractionEnabled;
    }
    /**
     * A disabled view intercepts every event, so its children never see it; its own onTouchEvent
     * then returns false, and the event goes back up to the parent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mUserInteractionEnabled ? super.onInterceptTouchEvent(event) : true;
    }
    /**
     * While interaction is enabled, mouse button press and release events are consumed; a disabled
     * view consumes no generic motion event.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mUserInteractionEnabled) {
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_BUTTON_PRESS:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                    return true;
            }
            return super.onInterceptTouchEvent(event);
        }
        else return false;
    }

    /**
     * Recurses up the responder chain, so an enabled ancestor that refuses touches blocks all of
     * its descendants; disabled ancestors are skipped by getNextResponder and do not block.
     */
    @Override
    public boolean shouldReceiveTouch() {
        UIResponder nextResponder = getNextResponder();
        if (nextResponder != null && !nextResponder.shouldReceiveTouch())
            return false;

        return mUserInteractionEnabled;
    }
    /**
     * The order is recognizers first, then the touches* callback, then forwarding. If any
     * recognizer reports that it handled the event, the callback is skipped and
     * mShouldForwardTouch stays false, so the event is not forwarded either.
     */
    @Override
    public void handleTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean responsible = false;

        // Copy gesture recognizers because it may remove during handling touches
        ArrayList<UIGestureRecognizer> gestureRecognizers = new ArrayList<UIGestureRecognizer>(mGestureRecognizers);

        // Handle the case in which gestures are recognized together
        for (UIGestureRecognizer gestureRecognizer : gestureRecognizers) {
            // The call is made on every pass, so each recognizer sees every event even after
            // another has claimed it.
            responsible |= gestureRecognizer.onTouchEvent(event);
        }
        // Reset after the recognizers and before the callback, so only this event's callback
        // decides whether to forward.
        mShouldForwardTouch = false;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!responsible)
                    touchesBegan(event);
                // The previous stored down is recycled before being replaced. The copy is stored
                // after touchesBegan, so during touchesBegan it still holds the earlier down.
                if (sBeginTouchEvent != null)
                    sBeginTouchEvent.recycle();
                sBeginTouchEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!responsible)
                    touchesMoved(event);
                break;
            case MotionEvent.ACTION_UP:
                if (!responsible)
                    touchesEnded(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!responsible)
                    touchesCancelled(event);
                break;
            default:
                break;
        }

        // The next responder's handleTouchEvent repeats the whole process, including its own
        // recognizers and its own forwarding decision.
        if (mShouldForwardTouch) {
            UIResponder responder = getNextResponder();
            if (responder != null)
                responder.handleTouchEvent(event);
        }
    }
    /**
     * Follows the same forwarding rule as handleTouchEvent, but recognizers are not told about the
     * cancel.
     */
    @Override
    public void cancelTouchEvent(MotionEvent event) {
        mShouldForwardTouch = false;
        touchesCancelled(event);
        if (mShouldForwardTouch) {
            UIResponder responder = getNextResponder();
            if (responder != null)
                responder.cancelTouchEvent(event);
        }
    }

    /**
     * Requires a stored down event. Counts as a tap when called within 500 ms of that down,
     * measured against the current time, and when the point moved at most twice the slop on each
     * axis: with a slop of 8 px, 15 px right and 3 px down still qualifies. Both points are
     * relative to this view's current screen position.
     */
    public boolean isSingleTapUp(MotionEvent event) {
        Point end = getLocationInView(event, this);
        Point start = getLocationInView(UIView.sBeginTouchEvent, this);

        if (SystemClock.uptimeMillis() - UIView.sBeginTouchEvent.getEventTime() > 500) {
            return false;
        }
        if (Math.abs(end.x-start.x) > mTouchSlop*2) {
            return false;
        }
        if (Math.abs(end.y-start.y) > mTouchSlop*2) {
            return false;
        }
        return true;
    }
    /**
     * An override of any touches* callback that does not call super keeps that event from being
     * forwarded to the next responder.
     */
    @Override
    public void touchesBegan(MotionEvent event) {
        // Forward to the next responder unless a subclass handles it
        mShouldForwardTouch = true;
    }
    @Override
    public void touchesMoved(MotionEvent event) {
        // Forward to the next responder unless a subclass handles it
        mShouldForwardTouch = true;
    }
    @Override
    public void touchesEnded(MotionEvent event) {
        // Forward to the next responder unless a subclass handles it
        mShouldForwardTouch = true;
    }
    @Override
    public void touchesCancelled(MotionEvent event) {
        // Forward to the next responder unless a subclass handles it
        mShouldForwardTouch = true;
    }

    /**
     * Returning false means the back press was not consumed.
     */
    public boolean handleBackPressed(boolean animated) {
        //Do nothing, implemented in subclass
        return false;
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
    }
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
    }

    /* Static */

    public static void setFrame(View view, Rect frame) {
        // Works on any View: lays out at the rounded frame, then replaces its params with
        // UILayoutParams that keep any mask, so a UIView parent keeps the frame on its next pass.
        view.layout((int) (frame.x + 0.5f), (int) (frame.y + 0.5f),
                (int) (frame.x + frame.width + 0.5f), (int) (frame.y + frame.height + 0.5f));
        setLayoutParams(view, frame);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(view, frame);
        }
    }
    /**
     * For plain views, a zero width or height means the view has not been laid out, so it is
     * measured with a zero, unspecified spec and the measured size is used; the position still
     * comes from getLeft and getTop.
     */
    public static Rect getFrame(View view) {
        if (view instanceof UIViewBase) {
            return ((UIViewBase)view).getFrame();
        }
        float x = view.getLeft();
        float y = view.getTop();
        float width = view.getWidth();
        float height = view.getHeight();
        if (width == 0 || height == 0) {
            view.measure(0,0);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        return new Rect(x,y,width,height);
    }
    /**
     * Keeps the current left and top and changes only the size: a view at (5, 5) given 40×30
     * bounds is laid out to (45, 35).
     */
    public static void setBounds(View view, Rect bounds) {
        view.layout(view.getLeft(), view.getTop(),
                (int) (view.getLeft() + bounds.width + 0.5f),
                (int) (view.getTop() + bounds.height + 0.5f));
        setLayoutParams(view, UIView.getOrigin(view), bounds.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(view, bounds);
        }
    }
    /**
     * Uses the same measuring fallback as getFrame when the view has no laid-out size.
     */
    public static Rect getBounds(View view) {
        if (view instanceof UIViewBase) {
            return ((UIViewBase)view).getBounds();
        }
        float width = view.getWidth();
        float height = view.getHeight();
        if (width == 0 || height == 0) {
            view.measure(0,0);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        return new Rect(0,0,width,height);
    }
    /**
     * The size is taken before moving, by measuring when the view is not laid out; the params then
     * take their size from getBounds after the layout call.
     */
    public static void setOrigin(View view, Point origin) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            view.measure(0,0);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        view.layout((int) (origin.x + 0.5f), (int) (origin.y + 0.5f),
                (int) (origin.x + width + 0.5f), (int) (origin.y + height + 0.5f));
        setLayoutParams(view, origin, UIView.getBounds(view).size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(view, origin);
        }
    }
    public static Point getOrigin(View view) {
        if (view instanceof UIViewBase)
            return ((UIViewBase)view).getOrigin();
        else
            return new Point(view.getLeft(), view.getTop());
    }
    /**
     * Rounds the center first, then uses integer half sizes: a center of (50.3, 20) with a 40×20
     * view gives left 30, top 10, right 70, bottom 30.
     */
    public static void setCenter(View view, Point center) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            view.measure(0,0);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        int l = (int) (center.x + 0.5f) - width / 2;
        int t = (int) (center.y + 0.5f) - height / 2;
        int r = (int) (center.x + 0.5f) + width / 2;
        int b = (int) (center.y + 0.5f) + height / 2;
        view.layout(l, t, r, b);
        setLayoutParams(view, new Point(l, t), UIView.getBounds(view).size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(view, center);
        }
    }
    /**
     * Uses the measured size when the view has no laid-out size, as getFrame does.
     */
    public static Point getCenter(View view) {
        if (view instanceof UIViewBase)
            return ((UIViewBase)view).getCenter();
        else {
            float width = view.getWidth();
            float height = view.getHeight();
            if (width == 0 || height == 0) {
                view.measure(0,0);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
            return new Point(view.getLeft() + width / 2, view.getTop() + height / 2);
        }
    }
    /**
     * UIViewBase views record the visibility in their own setHidden; other views are recorded here
     * in the same shared map.
     */
    public static void setHidden(View view, boolean hidden) {
        if (view instanceof UIViewBase) {
            ((UIViewBase)view).setHidden(hidden);
        }
        else {
            view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            sVisibilities.put(view, view.getVisibility());
        }
    }
    /**
     * Applies the same rule as the instance isHidden, to any view.
     */
    public static boolean isHidden(View view) {
        int visibility = view.getVisibility();
        int lastVisibility = sVisibilities.containsKey(view)
                ? sVisibilities.get(view) : visibility;
        return lastVisibility != View.VISIBLE;
    }
    /**
     * UIViewBase views are left to their own setAlpha; other views get the same animation and
     * visibility rule applied here.
     */
    public static void setAlpha(View view, float alpha) {
        if (view instanceof UIViewBase) {
            view.setAlpha(alpha);
        }
        else {
            view.setAlpha(alpha);
            if (UIAnimation.isReadyToAnimate()) {
                UIAnimation.setAlpha(view, alpha);
            }
            else {
                if (alpha > 0) {
                    int lastVisibility = sVisibilities.containsKey(view)
                            ? sVisibilities.get(view) : View.VISIBLE;
                    view.setVisibility(lastVisibility);
                } else {
                    if (view.getVisibility() != View.INVISIBLE)
                        sVisibilities.put(view, view.getVisibility());
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    public static void setTransform(View view, CGAffineTransform transform) {
    }
    public static CGAffineTransform getTransform(View view) {
        if (view instanceof UIViewBase)
            return ((UIViewBase)view).getTransform();
        else
            return CGAffineTransform.identity();
    }
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * A raw touch at (300, 500) on a view whose top-left corner is at (100, 200) on screen gives
     * (200, 300); the view's scroll offset is not applied.
     */
    public static Point getLocationInView(MotionEvent event, View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new Point(event.getRawX() - loc[0], event.getRawY() - loc[1]);
    }
    /**
     * Raw screen coordinates, independent of any view.
     */
    public static Point getScreenLocation(MotionEvent event) {
        return new Point(event.getRawX(), event.getRawY());
    }
    /**
     * The view is detached first even when viewParent is not a ViewGroup, and in that case it ends
     * up with no parent.
     */
    public static void addView(final ViewParent viewParent, final View view) {
        removeFromSuperview(view);
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup)viewParent).addView(view);
        }
    }
    public static void addView(final ViewParent viewParent, final View view, final int index) {
        removeFromSuperview(view);
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup)viewParent).addView(view, index);
        }
    }
    /**
     * No effect when the view has no parent or its parent is not a ViewGroup.
     */
    public static void removeFromSuperview(final View view) {
        ViewParent superview = view.getParent();
        if (superview instanceof ViewGroup) {
            ((ViewGroup) superview).removeView(view);
        }
    }
    public static ArrayList<View> getSubviews(ViewGroup viewGroup) {
        ArrayList<View> subviews = new ArrayList<View>();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            subviews.add(viewGroup.getChildAt(i));
        }
        return subviews;
    }
    public static void removeAllSubviews(ViewGroup viewGroup) {
        viewGroup.removeAllViews();
    }
    /**
     * Same replacement rule as the instance setter: any other params are replaced by a zero frame
     * before the mask is stored.
     */
    public static void setAutoresizingMask(View view, int autoresizingMask) {
        if (view.getLayoutParams() instanceof UILayoutParams == false)
            view.setLayoutParams(new UILayoutParams(new Rect(0,0,0,0)));
        ((UILayoutParams)view.getLayoutParams()).autoresizingMask = autoresizingMask;
    }
    public static int getAutoresizingMask(View view) {
        if (view.getLayoutParams() instanceof UILayoutParams)
            return ((UILayoutParams)view.getLayoutParams()).autoresizingMask;
        else
            return 0;
    }
    /**
     * Static counterparts of the instance setLayoutParams; both keep the view's current mask.
     */
    protected static void setLayoutParams(View view, Rect frame) {
        UILayoutParams layoutParams = new UILayoutParams(frame);
        if (view.getLayoutParams() instanceof UILayoutParams) {
            layoutParams.autoresizingMask = ((UILayoutParams)view.getLayoutParams()).autoresizingMask;
        }
        view.setLayoutParams(layoutParams);
    }
    protected static void setLayoutParams(View view, Point origin, Size size) {
        UILayoutParams layoutParams = new UILayoutParams(origin, size);
        if (view.getLayoutParams() instanceof UILayoutParams) {
            layoutParams.autoresizingMask = ((UILayoutParams)view.getLayoutParams()).autoresizingMask;
        }
        view.setLayoutParams(layoutParams);
    }
    /**
     * UIView children go through changeLayout, so their pending frame is recorded; other views are
     * laid out directly with the same rounding.
     */
    protected static void layout(final View view, final Rect frame) {
        if (view instanceof UIView) {
            ((UIView)view).layout(frame);
        }
        else {
            view.layout((int) (frame.x + 0.5f), (int) (frame.y + 0.5f),
                    (int) (frame.x + frame.width + 0.5f), (int) (frame.y + frame.height + 0.5f));
        }
    }
    /**
     * Recurses through nested groups; only the descendants that are not groups get requestLayout
     * called directly, and the framework passes the request up to their parents.
     */
    public static void requestLayout(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                requestLayout((ViewGroup)child);
            } else {
                child.requestLayout();
            }
        }
    }
    /**
     * All three checks must pass: VISIBLE, a non-zero alpha, and a frame that overlaps the
     * parent's bounds. Only the view's own visibility is checked, not its ancestors'.
     */
    public static boolean isVisible(View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view.getAlpha() == 0) return false;
        if (!hasVisibleRect(view)) return false;

        return true;
    }
    /**
     * Compares the view's frame in its parent's coordinates with the parent's bounds. A view whose
     * parent is not a View returns false.
     */
    public static boolean hasVisibleRect(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            return UIView.getFrame(view).intersects(UIView.getBounds((View)parent));
        }
        return false;
    }
    /**
     * A view counts as its own descendant; the walk stops when a parent is not a View.
     */
    public static boolean isDescendantOfView(View subview, View superview) {
        while (subview != null) {
            if (subview == superview)
                return true;
            if (subview.getParent() instanceof View)
                subview = (View)subview.getParent();
            else
                subview = null;
        }

        return false;
    }
    /**
     * Non-null only while a view's onTouchEvent is running for this exact event.
     */
    public static UIView getViewForTouchEvent(MotionEvent event) {
        return sTouchedViews.get(event);
    }
    /**
     * Focus and the keyboard are requested in a posted runnable, which runs later on the UI
     * thread; the method returns true before then, and any exception in the runnable is ignored.
     */
    public static boolean becomeFirstResponder(final View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    view.requestFocusFromTouch();
                    InputMethodManager manager = (InputMethodManager) BaseKit.getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(view, 0);
                }
                catch (Exception ignored) {
                }
            }
        });
        return true;
    }
    /**
     * Hides the keyboard for the view's window and returns true whether or not the keyboard was
     * shown.
     */
    public static boolean resignFirstResponder(View view) {
        InputMethodManager manager = (InputMethodManager) BaseKit.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return true;
    }
    /**
     * Shifts the rect by the difference between the two views' screen positions, each corrected by
     * its scroll offset, and keeps its size. A fromView at screen (50, 100) scrolled down 20, with
     * an unscrolled toView at (10, 10), gives a shift of (40, 70), so (5, 5) becomes (45, 75).
     */
    public static Rect convertRect(Rect rect, View fromView, View toView) {
        int[] location = new int[2];
        int[] screenLocation = new int[2];
        fromView.getLocationOnScreen(location);
        toView.getLocationOnScreen(screenLocation);

        location[0] -= fromView.getScrollX();
        location[1] -= fromView.getScrollY();
        screenLocation[0] -= toView.getScrollX();
        screenLocation[1] -= toView.getScrollY();

        float dx = location[0]-screenLocation[0];
        float dy = location[1]-screenLocation[1];
        return new Rect(rect.x+dx, rect.y+dy, rect.width, rect.height);
    }

    /**
     * The class must declare a (Context, Rect) constructor; if it does not, or construction
     * throws, the stack trace is printed and null is returned.
     */
    public static UIView createViewForClass(Class MyClass, Context context, Rect frame) {
        try {
            Constructor c = MyClass.getDeclaredConstructor(Context.class, Rect.class);
            return (UIView) c.newInstance(context, frame);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * textSize is parsed as a number after any "pt" is removed, so "17pt" gives 17, and a missing
     * value gives 15; a value that is still not a number makes Float.parseFloat throw. Without a
     * font name, or when getFontWithName returns null, the system font of that size is used.
     */
    public static UIFont getFontWithAttributes(AttributeSet attrs) {
        String fontName = (attrs!=null ? attrs.getAttributeValue(PAPYRUS_NAMESPACE,"fontName") : null);
        if (fontName == null) fontName = null;
        String textSize = (attrs!=null ? attrs.getAttributeValue(PAPYRUS_NAMESPACE,"textSize") : null);

        float pointSize = (textSize != null ? Float.parseFloat(textSize.replace("pt","")) : 15);
        UIFont font = (fontName != null ?
                UIFont.getFontWithName(fontName, pointSize) : null);

        return (font!=null ? font : UIFont.getSystemFontOfSize(pointSize));
    }
    /**
     * Places the event at the location with down time and event time both now and no meta state;
     * the caller owns it and should recycle it when done.
     */
    public static MotionEvent getTouchEvent(int action, Point location) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, location.x, location.y, 0);
    }

    public static boolean handleBackPressed(View view, boolean animated) {
        if (view instanceof UIViewBase)
            return ((UIViewBase)view).handleBackPressed(animated);
        else
            return false;
    }

    /**
     * Views that are not UIViewBase are ignored.
     */
    public static void release(View view) {
        if (view instanceof UIViewBase)
            ((UIViewBase)view).release();
    }
    /**
     * Releases only direct children and does not descend further.
     */
    public static void releaseChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof UIViewBase) {
                UIViewBase viewBase = (UIViewBase) view;
                viewBase.release();
            }
        }
    }
    public void releaseChildren() {
        releaseChildren(this);
    }
    /**
     * The base release only stops the layout hooks from running again.
     */
    public void release() {
        disableGlobalLayout();
    }
}
