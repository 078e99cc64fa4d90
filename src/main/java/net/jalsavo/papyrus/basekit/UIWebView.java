/*
 * Wraps an Android WebView so it can be placed and moved like a frame-based view, with
 * pull-to-refresh, preset web settings, and loading, cookie and script helpers. Geometry setters
 * first record a pending frame and call layout. The next onLayout makes that frame current and,
 * after the first global layout, runs the subclass layout hooks. Touch moves feed the pull offset;
 * releasing far enough calls reload. The client's page-start callback then ends the refresh. The
 * chrome client is installed lazily by the first load call, and back handling and release go
 * through it.
 */
package net.jalsavo.papyrus.basekit;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.UIView.UILayoutParams;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Implements the scroll-view interface with fixed answers for deceleration, paging, edge reaching
 * and zoom, and acts as its own download listener.
 */
public class UIWebView extends WebView implements UIScrollViewBase, DownloadListener {

    /**
     * Last frame confirmed by onLayout, in the parent's coordinates, as left/top plus
     * width/height.
     */
    private Rect mFrame = new Rect(0, 0, 0, 0);
    /**
     * Frame asked for by a geometry setter but not yet confirmed by a layout pass. getFrame
     * prefers it, and onLayout sets it back to null.
     */
    private Rect mFrameToChange;
    private boolean mUserInteractionEnabled = true;
    private int mBorderColor;
    private float mBorderWidth;
    private int mBackgroundColor;
    private float mCornerRadius;

    /**
     * Scroll position updated in onScrollChanged. A pull can only begin while its y is 0.
     */
    private Point mContentOffset;
    /**
     * Last touch location, so each move event yields the vertical change since the previous event.
     */
    private Point mTouchPoint;
    private boolean mScrollEnabled;
    private boolean mPulling;
    private boolean mRefreshing;
    /**
     * Pull distance in pixels, damped from finger travel. While refreshing it is held at half of
     * mPullingDistance.
     */
    private float mPullingOffset;
    /**
     * The pull offset must pass this slop before the gesture counts as pulling. The indicator
     * position also subtracts it.
     */
    private int mTouchSlop;
    private int mPullingDistance;
    /**
     * Overscroll mode saved at the start of a pull and restored when the pull or refresh ends.
     */
    private int mLastOverscrollMode;

    private int mRefreshImageColor;
    private int mRefreshImageSize;
    private RefreshImageView mRefreshImageView;

    private boolean mIgnoresHardwareKey;

    private int mFullscreenOrientations;
    private boolean mFullscreenInline;

    /**
     * Set by onSizeChanged and cleared at the end of each onLayout, so the layout hooks run only
     * for size changes.
     */
    private boolean mSizeChanged;
    /**
     * True once the first global layout callback has run. Until then onLayout leaves the hooks to
     * that callback.
     */
    private boolean mGlobalLayout;
    /**
     * Set by disableGlobalLayout so a global layout callback that is still pending skips the
     * hooks.
     */
    private boolean mLayoutCancelled;

    private boolean mRefreshMode;
    private boolean mLoading;
    /**
     * Becomes true once configureChromeClient has installed a chrome client, which the load
     * methods do on first use.
     */
    private boolean mChromeClientConfigured;

    /**
     * Non-null only while a custom user agent is set. It then holds the agent string to restore.
     */
    private String mOriginalUserAgent;

    private UIWebChromeClient mChromeClient;
    private WebViewClient mWebViewClient;

    /**
     * Both distances are turned into pixels in configureView via DisplayUtils.DP2PX.
     */
    private static final int REFRESH_TRIGGER_DISTANCE = 120; // in DP
    private static final int REFRESH_IMAGE_SIZE = 40;        // in DP

    //region Initialize methods
    public UIWebView(Context context) {
        // The frame stays zero until the first layout pass, because no frame or attributes are
        // given.
        super(context);

        mUserInteractionEnabled = true;

        this.onCreateView(null);
        this.configureView(this.getConfiguration());
        // The one-shot global layout callback runs the layout hooks for the first time. Without it
        // onLayout would never run them, since it requires mGlobalLayout.
        this.enableGlobalLayout();
    }

    public UIWebView(Context context, Rect frame) {
        super(context);

        mFrame = frame;
        mUserInteractionEnabled = true;

        // The frame is also stored as layout params so a parent that reads UILayoutParams places
        // the view there.
        this.setLayoutParams(new UILayoutParams(mFrame));
        this.onCreateView(null);
        this.configureView(this.getConfiguration());
        this.enableGlobalLayout();
    }

    public UIWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The frame comes from the XML layout attributes. enableGlobalLayout waits for
        // onFinishInflate in this constructor.
        mFrame = this.getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        this.setLayoutParams(new UILayoutParams(this.getContext(), attrs));
        this.onCreateView(attrs);
        this.configureView(this.getConfiguration());
    }

    public UIWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Same sequence as the two-argument XML constructor, with the style attribute passed to
        // WebView.
        mFrame = this.getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        this.setLayoutParams(new UILayoutParams(this.getContext(), attrs));
        this.onCreateView(attrs);
        this.configureView(this.getConfiguration());
    }
    //endregion

    //region View life-cycle
    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        this.onInflateView();
        // Registered after inflation so the first hook call sees the inflated state.
        this.enableGlobalLayout();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Size widthHeightToChange = new Size(0, 0);
        // Example: layout(10, 20, 110, 70) gives size 100x50 and the frame (10, 20, 100, 50).
        Size newSize = new Size(right - left, bottom - top);
        widthHeightToChange.width = newSize.width - mFrame.width;
        widthHeightToChange.height = newSize.height - mFrame.height;
        mFrame = new Rect(left, top, newSize.width, newSize.height);
        // The layout pass has confirmed the frame, so getFrame reads mFrame again.
        mFrameToChange = null;
        // Runs only for a size change that comes after the first global layout. Earlier calls are
        // left to the enableGlobalLayout callback, so the hooks do not run twice.
        if (mSizeChanged && mGlobalLayout) {
            this.onLayoutChanged();
            this.layoutSubviews();
        }
        // Cleared so a later move-only layout does not rerun the hooks.
        mSizeChanged = false;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mSizeChanged = true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Attach and detach both report through the same hook, so it fires on either change.
        this.didMoveToSuperview();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.didMoveToSuperview();
    }

    protected void onCreateView(AttributeSet attrs) {
        // Fresh points so touch and scroll math never sees null.
        mContentOffset = new Point(0, 0);
        mTouchPoint = new Point(0, 0);
        mScrollEnabled = true;
        mRefreshImageColor = Color.WHITE;
        mFullscreenOrientations = BKGeometry.BKOrientationMaskAll;

        this.configureSettings();
        // The overridden setWebViewClient also stores the client in mWebViewClient, which
        // onDownloadStart and getWebViewClient use.
        this.setWebViewClient(this.createWebViewClient());
        // Downloads are routed to onDownloadStart below.
        this.setDownloadListener(this);
    }

    protected void configureView(ViewConfiguration config) {
        // Touch slop is scaled for the display density by ViewConfiguration.
        mTouchSlop = config.getScaledTouchSlop();
        mPullingDistance = (int) DisplayUtils.DP2PX(REFRESH_TRIGGER_DISTANCE);
        mRefreshImageSize = (int) DisplayUtils.DP2PX(REFRESH_IMAGE_SIZE);
    }

    protected ViewConfiguration getConfiguration() {
        return ViewConfiguration.get(this.getContext());
    }

    /**
     * Empty hooks for subclasses to override. Layout-related ones are called from onLayout and the
     * global layout callback.
     */
    protected void onInflateView() {}
    protected void onLayoutChanged() {}
    public void initSubviews() {}
    public void initAttributes() {}
    protected void layoutSubviews() {}
    protected void didMoveToSuperview() {}
    public void didBeginFullscreen() {}
    public void didEndFullscreen() {}

    protected void enableGlobalLayout() {
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The listener removes itself first, so it runs at most once per registration.
                UIWebView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A release that came before the first layout pass cancels the hooks here.
                if (!mLayoutCancelled) {
                    UIWebView.this.onLayoutChanged();
                    UIWebView.this.layoutSubviews();
                    // From now on onLayout runs the hooks on each size change.
                    mGlobalLayout = true;
                }
            }
        });
    }

    protected void disableGlobalLayout() {
        // Once set, mLayoutCancelled is never cleared here, so a later enableGlobalLayout callback
        // also skips the hooks.
        mLayoutCancelled = true;
        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    public void removeFromSuperview() {
        // The cast assumes any parent is a ViewGroup. A view with no parent is left as is.
        ViewGroup parent = (ViewGroup)this.getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public void setAutoresizingMask(int mask) {
        // A zero-frame UILayoutParams is put in place so the mask has somewhere to live.
        if (!(this.getLayoutParams() instanceof UILayoutParams)) {
            this.setLayoutParams(new UILayoutParams(new Rect(0, 0, 0, 0)));
        }
        ((UILayoutParams)this.getLayoutParams()).autoresizingMask = mask;
    }

    public int getAutoresizingMask() {
        if (this.getLayoutParams() instanceof UILayoutParams) {
            return ((UILayoutParams)this.getLayoutParams()).autoresizingMask;
        } else {
            // Without UILayoutParams there is no mask, so 0 is reported.
            return 0;
        }
    }

    protected void setLayoutParams(Rect frame) {
        UILayoutParams params = new UILayoutParams(frame);
        if (this.getLayoutParams() instanceof UILayoutParams) {
            // Copies the mask into the new params so replacing the frame does not drop it.
            params.autoresizingMask = ((UILayoutParams)this.getLayoutParams()).autoresizingMask;
        }
        this.setLayoutParams(params);
    }

    protected void setLayoutParams(Point point, Size size) {
        UILayoutParams params = new UILayoutParams(point, size);
        if (this.getLayoutParams() instanceof UILayoutParams) {
            // Same mask carry-over as the Rect overload.
            params.autoresizingMask = ((UILayoutParams)this.getLayoutParams()).autoresizingMask;
        }
        this.setLayoutParams(params);
    }

    protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UIView_Layout);
            // x and y come from android:layout_x/layout_y, defaulting to 0 pixels. Width and
            // height are resolved by UIImageView.getLayoutOffset.
            final float x =(float)a.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_x, 0);
            final float y =(float)a.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_y, 0);
            final float width = UIImageView.getLayoutOffset(a, R.styleable.UIView_Layout_android_layout_width);
            final float height = UIImageView.getLayoutOffset(a, R.styleable.UIView_Layout_android_layout_height);
            // The TypedArray is recycled before the frame is built.
            a.recycle();
            return new Rect(x, y, width, height);
        } catch (Exception e) {
            // Any failure while reading attributes yields a zero frame instead of an exception.
            return new Rect(0, 0, 0, 0);
        }
    }
    //endregion

    //region Geometry getter/setter methods
    public void setFrame(Rect frame) {
        // Each edge is rounded by adding 0.5 and truncating. For example, x 10.4 and width 20.3
        // give left 10 and right (int)31.2 = 31.
        this.changeLayout(
                (int)(frame.x + 0.5f),
                (int)(frame.y + 0.5f),
                (int)(frame.x + frame.width + 0.5f),
                (int)(frame.y + frame.height + 0.5f));
        // Layout params are updated as well, so a later parent layout keeps the new frame.
        this.setLayoutParams(frame);
        // The animated path runs only when UIAnimation is ready; otherwise the change is
        // immediate.
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    public Rect getFrame() {
        // Between a setter and the next onLayout, the pending frame is returned, so chained
        // setters build on the latest values.
        if (mFrameToChange != null) {
            return mFrameToChange;
        } else {
            return mFrame;
        }
    }

    public void setBounds(Rect bounds) {
        // Only the bounds' size is used; the origin stays that of the current frame.
        Rect frame = this.getFrame();
        this.changeLayout(
                (int)(frame.x + 0.5f),
                (int)(frame.y + 0.5f),
                (int)(frame.x + bounds.width + 0.5f),
                (int)(frame.y + bounds.height + 0.5f));
        this.setLayoutParams(this.getOrigin(), bounds.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    public Rect getBounds() {
        // Built from the frame's size only.
        return new Rect(this.getFrame().size());
    }

    public void setOrigin(Point origin) {
        Rect frame = this.getFrame();
        // The current size is kept and only the position moves.
        this.changeLayout(
                (int)(origin.x + 0.5f),
                (int)(origin.y + 0.5f),
                (int)(origin.x + frame.width + 0.5f),
                (int)(origin.y + frame.height + 0.5f));
        this.setLayoutParams(origin, mFrame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    public Point getOrigin() {
        Rect frame = this.getFrame();
        return new Point(frame.x, frame.y);
    }

    public void setCenter(Point center) {
        Rect frame = this.getFrame();
        // Example: center (100, 50) with a 40x20 frame gives left 80, top 40, right 120 and bottom
        // 60.
        int x = (int)(center.x - frame.width / 2.0f + 0.5f);
        int y = (int)(center.y - frame.height / 2.0f + 0.5f);
        this.changeLayout(
                x, y,
                (int)(center.x + frame.width / 2.0f + 0.5f),
                (int)(center.y + frame.height / 2.0f + 0.5f));
        this.setLayoutParams(new Point(x, y), frame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }

    public Point getCenter() {
        Rect frame = this.getFrame();
        return new Point(frame.x + frame.width / 2.0f, frame.y + frame.height / 2.0f);
    }

    public void sizeToFit() {
        // getSizeThatFits returns the current size here, so sizeToFit relays out at the same size
        // unless a subclass overrides it.
        Size size = this.getSizeThatFits();
        Rect frame = this.getFrame();
        int x = (int)(frame.x + 0.5f);
        int y = (int)(frame.y + 0.5f);
        this.changeLayout(
                x, y,
                (int)(frame.x + size.width + 0.5f),
                (int)(frame.y + size.height + 0.5f));
        this.setLayoutParams(new Point(x, y), size);
    }

    public Size getSizeThatFits() {
        return this.getFrame().size();
    }

    @Override public void setHidden(boolean hidden) {
        // INVISIBLE is used rather than GONE, so a hidden view still takes up its frame.
        this.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        // The chosen visibility is recorded so isHidden and setAlpha can recover it after alpha
        // changes.
        UIView.sVisibilities.put(this, this.getVisibility());
    }

    @Override public boolean isHidden() {
        int currentVisibility = this.getVisibility();
        // The recorded visibility wins over the current one, since setAlpha(0) may have made the
        // view invisible without hiding it.
        int visibility = UIView.sVisibilities.containsKey(this) ?
                UIView.sVisibilities.get(this) : currentVisibility;
        return visibility != View.VISIBLE;
    }

    @Override public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setAlpha(this, alpha);
        } else {
            // Without animation, alpha 0 makes the view invisible, and a positive alpha restores
            // the recorded visibility or VISIBLE.
            if (alpha > 0) {
                this.setVisibility(UIView.sVisibilities.containsKey(this) ?
                        UIView.sVisibilities.get(this) : View.VISIBLE);
            } else {
                this.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override public void setTransform(CGAffineTransform transform) {
        // Transforms are only applied through UIAnimation. Otherwise they are ignored, and
        // getTransform reports identity.
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    @Override public CGAffineTransform getTransform() {
        return UIAnimation.isReadyToAnimate() ? UIAnimation.getTransform(this) : CGAffineTransform.identity();
    }

    private void changeLayout(int l, int t, int r, int b) {
        // Example: (10, 20, 110, 70) becomes the pending frame (10, 20, 100, 50). layout() then
        // leads to onLayout.
        mFrameToChange = new Rect(l, t, r - l, b - t);
        this.layout(l, t, r, b);
    }
    //endregion

    //region Property methods
    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
        // The drawable is rebuilt only while a border or rounded corner exists.
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            this.reloadBackgroundDrawable();
        }
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            this.reloadBackgroundDrawable();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            this.reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    @Override public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        // The color is kept so reloadBackgroundDrawable can reuse it. With no border or corner a
        // plain color background is set.
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            this.reloadBackgroundDrawable();
        } else {
            super.setBackgroundColor(color);
        }
    }

    private void reloadBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        if (mCornerRadius > 0) {
            drawable.setCornerRadius(mCornerRadius);
        }
        if (mBorderWidth > 0) {
            // The stroke is at least 1 pixel and truncated otherwise. For example, 0.4 gives 1 and
            // 2.7 gives 2.
            drawable.setStroke((int) Math.max(mBorderWidth, 1.0f), mBorderColor);
        }
        this.setBackground(drawable);
    }
    //endregion

    //region User interaction methods
    public void setUserInteractionEnabled(boolean enabled) {
        mUserInteractionEnabled = enabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // When disabled, every touch returns false unconsumed and never reaches WebView scrolling.
        if (mUserInteractionEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchPoint = UIView.getLocationInView(event, this);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    Point point = UIView.getLocationInView(event, this);
                    int touchCount = event.getPointerCount();
                    // A positive dy means the finger moved down since the last event.
                    float dy = point.y - mTouchPoint.y;
                    if (touchCount == 1) {
                        // The pull is tracked only in refresh mode, while not refreshing and with
                        // the page scrolled to its top.
                        if (mRefreshMode && !mRefreshing && mContentOffset.y == 0) {
                            this.updatePulling(dy);
                        }
                    } else {
                        // A second finger cancels any pull in progress.
                        this.finishPulling(true);
                    }
                    // Stored so the next move's dy is the change since this event, not since touch
                    // down.
                    mTouchPoint = point;
                    break;
                }
                case MotionEvent.ACTION_UP:
                    if (mPulling && !mRefreshing) {
                        // On release, finishPulling decides from the offset whether to refresh.
                        this.finishPulling(false);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mPulling && !mRefreshing) {
                        this.finishPulling(true);
                    }
                    break;
                default:
                    break;
            }
            // Events still reach WebView so normal scrolling and clicks work during a pull.
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events, and in the next method generic motion events, are dropped when interaction
        // is off or hardware keys are ignored.
        if (!mUserInteractionEnabled || mIgnoresHardwareKey) {
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (!mUserInteractionEnabled || mIgnoresHardwareKey) {
            return false;
        } else {
            return super.onGenericMotionEvent(event);
        }
    }
    //endregion

    //region Key event handling methods
    public void setIgnoresHardwareKey(boolean ignoresHardwareKey) {
        mIgnoresHardwareKey = ignoresHardwareKey;
    }

    public boolean ignoresKeyEvent() {
        return mIgnoresHardwareKey;
    }
    //endregion

    //region Scrolling methods
    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        mContentOffset = new Point(l, t);
        // While pulling, the page is pinned to the top so it does not scroll along with the
        // finger.
        if (mPulling && mContentOffset.y > 0) {
            this.scrollTo(l, 0);
        }
    }

    @Override public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                          int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                          int maxOverScrollY, boolean isTouchEvent) {
        // With scrolling disabled, overscroll reports false, and scrollTo and computeScroll do
        // nothing. Neither drags, flings nor programmatic calls then move the content.
        return mScrollEnabled ? super.overScrollBy(
                deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent) : false;
    }

    @Override public void scrollTo(int x, int y) {
        if (mScrollEnabled) {
            super.scrollTo(x, y);
        }
    }

    @Override public void computeScroll() {
        if (mScrollEnabled) {
            super.computeScroll();
        }
    }

    /**
     * Fixed answers: no deceleration, bouncing, paging or edge detection is reported for this
     * view.
     */
    @Override public boolean isDecelerating() {
        return false;
    }

    public boolean bounces() {
        return false;
    }
    public void setBounces(boolean bounces) {}

    @Override public boolean isPagingEnabled() {
        return false;
    }

    @Override public Size getContentSize() {
        // Width is the bounds width. Height is the web content height multiplied by the view's Y
        // scale.
        return new Size(this.getBounds().width, this.getContentHeight() * this.getScaleY());
    }

    @Override public Point getContentOffset() {
        return mContentOffset;
    }

    @Override public boolean reachesToTop() {
        return false;
    }

    @Override public boolean reachesToPage() {
        return false;
    }

    @Override public boolean reachesToBottom() {
        return false;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }
    //endregion

    //region Zooming methods
    @Override public float zoomTo(UIScrollView scrollView, float scale, Point position) {
        // Zoom is not driven through this interface: the requested scale is returned unchanged and
        // the scale is reported as 1.
        return scale;
    }

    @Override public float getZoomScale() {
        return 1.0f;
    }
    //endregion

    //region Pulling methods
    public void setRefreshMode(boolean refreshMode) {
        mRefreshMode = refreshMode;
        // Turning refresh mode on creates the indicator; turning it off removes and drops it.
        this.updateRefreshImageView();
    }

    public boolean isRefreshMode() {
        return mRefreshMode;
    }

    public void setRefreshImageColor(int refreshImageColor) {
        mRefreshImageColor = refreshImageColor;
        if (mRefreshImageView != null) {
            mRefreshImageView.setBackgroundColor(mRefreshImageColor);
        }
    }

    public int getRefreshImageColor() {
        return mRefreshImageColor;
    }

    private void updatePulling(float dy) {
        boolean beforePulling = mPulling;
        if (!mRefreshing) {
            // Finger travel is damped to 60%; for example, a 50 px downward move adds 30 px.
            mPullingOffset += dy * 0.6f;
            // On upward moves the offset is clamped at 0 so it never goes negative.
            mPullingOffset = dy < 0 ? Math.max(mPullingOffset, 0) : mPullingOffset;
        }
        // Once past the slop, mPulling stays true until finishPulling or finishRefreshing clears
        // it.
        mPulling = mPullingOffset > mTouchSlop ? true : mPulling;
        if (mPulling && !beforePulling) {
            // The overscroll mode is saved once, at the moment pulling begins, and overscroll
            // effects are turned off.
            mLastOverscrollMode = this.getOverScrollMode();
            this.setOverScrollMode(OVER_SCROLL_NEVER);
        }
        if (mRefreshImageView != null) {
            this.layoutRefreshImageView();
            if (mPulling && !beforePulling) {
                // The indicator is shown only when the pull first starts, not on every move.
                UIView.setHidden(mRefreshImageView, false);
            }
        }
    }

    private void finishPulling(boolean cancel) {
        // A cancel, or a release outside refresh mode, resets the offset and restores overscroll.
        if (!mRefreshMode || cancel) {
            mPullingOffset = 0;
            this.setOverScrollMode(mLastOverscrollMode);
        } else if (mPullingOffset > mPullingDistance * 2 / 3) { // Over 2/3 distance
            // The offset is held at half the distance, 120 px in that example, so the indicator
            // stays in view while reloading.
            mPullingOffset = mPullingDistance / 2;
            mRefreshing = true;
            // reload leads to onPageStarted in UIWebViewClient, which calls finishRefreshing.
            this.reload();
        } else {
            mPullingOffset = 0;
            this.setOverScrollMode(mLastOverscrollMode);
        }
        if (mRefreshImageView != null) {
            this.layoutRefreshImageView();
            if (mRefreshing) {
                this.startRefreshingImage();
            } else {
                UIView.setHidden(mRefreshImageView, true);
            }
        }
        // mPulling is cleared on every path, so the next gesture starts fresh.
        mPulling = false;
    }

    private void updateRefreshImageView() {
        if (mRefreshMode) {
            if (mRefreshImageView == null) {
                mRefreshImageView = new RefreshImageView(this.getContext(), mRefreshImageColor);
                // The indicator is a sibling in the parent, so it is added only if a parent exists
                // at this call.
                if (this.getParent() != null) {
                    UIView.addView((ViewGroup)this.getParent(), mRefreshImageView);
                }
            }
        } else {
            if (mRefreshImageView != null) {
                UIView.removeFromSuperview(mRefreshImageView);
                mRefreshImageView = null;
            }
        }
    }

    private void startRefreshingImage() {
        mRefreshImageView.startAnimation();
    }

    private void stopRefreshingImage() {
        mRefreshImageView.stopAnimation();
    }

    private void layoutRefreshImageView() {
        // Example: slop 16, distance 240, offset 136 gives pulling 120 and ratio 0.5. With an 80
        // px indicator, y is 40, so it slides down from above the top edge.
        float pulling = Math.min(mPullingOffset - mTouchSlop, mPullingDistance);
        float ratio = pulling / mPullingDistance;
        float x = (this.getBounds().width - mRefreshImageSize) / 2;
        float y = pulling - mRefreshImageSize;
        float width = mRefreshImageSize;
        float height = mRefreshImageSize;
        if (!mRefreshing) {
            // Progress is frozen while refreshing so the indicator's animation is not overwritten.
            mRefreshImageView.setProgress(ratio);
        }
        UIView.setFrame(mRefreshImageView, new Rect(x, y, width, height));
    }

    private void finishRefreshing() {
        // Resets the pull state and overscroll mode whether the refresh ended through a page start
        // or an error.
        mPullingOffset = 0;
        this.setOverScrollMode(mLastOverscrollMode);
        if (mRefreshImageView != null) {
            this.layoutRefreshImageView();
            if (mRefreshing) {
                this.stopRefreshingImage();
            }
            UIView.setHidden(mRefreshImageView, true);
        }
        mRefreshing = false;
        mPulling = false;
    }
    //endregion

    //region Full screen methods
    public void setFullscreenInline(boolean fullscreenInline) {
        mFullscreenInline = fullscreenInline;
    }

    public boolean isFullscreenInline() {
        return mFullscreenInline;
    }

    public void setFullscreenOrientations(int orientations) {
        mFullscreenOrientations = orientations;
    }

    public int getFullscreenOrientations() {
        return mFullscreenOrientations;
    }
    //endregion

    //region Setting methods
    public void setBlocksImage(boolean blocksImage) {
        if (blocksImage) {
            // Blocking images means turning off automatic image loading; blocksImage reads the
            // same setting back.
            this.getSettings().setLoadsImagesAutomatically(false);
        } else {
            this.getSettings().setLoadsImagesAutomatically(true);
        }
    }

    public boolean blocksImage() {
        return !this.getSettings().getLoadsImagesAutomatically();
    }

    public void setMediaPlaybackRequiresUserAction(boolean userAction) {
        this.getSettings().setMediaPlaybackRequiresUserGesture(userAction);
    }

    public boolean mediaPlaybackRequiresUserAction() {
        return this.getSettings().getMediaPlaybackRequiresUserGesture();
    }

    public boolean isMediaPlaying() {
        // Media state is not tracked here, and the pause and resume media methods do nothing.
        return false;
    }

    public void pauseMedia() {
    }

    public void resumeMedia() {
    }

    public void pause() {
        // pause and resume map onto WebView's onPause and onResume.
        this.onPause();
    }

    public void resume() {
        this.onResume();
    }
    //endregion

    //region Loading methods
    public void loadUrl(Uri uri) {
        // The chrome client is installed on first load instead of at construction, so subclasses
        // can supply it through createWebChromeClient.
        if (!mChromeClientConfigured) {
            this.configureChromeClient();
        }
        this.loadUrl(uri.toString());
    }

    public void loadUrl(Uri uri, HashMap<String, String> additionalHttpHeaders) {
        if (!mChromeClientConfigured) {
            this.configureChromeClient();
        }
        // Extra HTTP headers are passed straight to WebView's loadUrl.
        this.loadUrl(NSURL.getAbsoluteString(uri), additionalHttpHeaders);
    }

    public void loadHtmlString(String html, Uri baseUri) {
        if (!mChromeClientConfigured) {
            this.configureChromeClient();
        }
        // The base URL then goes through the loadDataWithBaseURL override, which adds a trailing
        // slash.
        this.loadDataWithBaseURL(NSURL.getAbsoluteString(baseUri), html, "text/html", "utf-8", null);
    }

    public void loadRequest(NSURLRequest urlRequest) {
        // Goes through the Uri overload, so the chrome client is set up there too.
        this.loadUrl(Uri.parse(urlRequest.getURL().toString()), urlRequest.getAllHTTPHeaderField());
    }

    public Uri getURL() {
        return NSURL.getURLWithString(this.getUrl());
    }

    public void setAppCachePath(String appCachePath) {
        // App cache is enabled exactly when a path is given.
        this.getSettings().setAppCachePath(appCachePath);
        if (appCachePath != null) {
            this.getSettings().setAppCacheEnabled(true);
        } else {
            this.getSettings().setAppCacheEnabled(false);
        }
    }

    public void setCustomUserAgent(String customUserAgent) {
        if (customUserAgent != null) {
            // The default agent is saved only by the first custom value, so later custom values do
            // not overwrite it.
            if (mOriginalUserAgent == null) {
                mOriginalUserAgent = this.getSettings().getUserAgentString();
            }
            this.getSettings().setUserAgentString(customUserAgent);
        } else {
            if (mOriginalUserAgent != null) {
                // Passing null restores the saved default and clears it, so getCustomUserAgent
                // returns null again.
                this.getSettings().setUserAgentString(mOriginalUserAgent);
            }
            mOriginalUserAgent = null;
        }
    }

    public String getCustomUserAgent() {
        return mOriginalUserAgent != null ? this.getSettings().getUserAgentString() : null;
    }

    public void setCookieForDomain(String url, String cookie, Date expires) {
        // Each ';'-separated pair is stored on its own with Path=/ and an optional Expires. For
        // example, "a=1; b=2" with no expiry sets "a=1; Path=/" and "b=2; Path=/".
        String pathString = "; Path=/";
        String expiresString = null;
        if (expires != null) {
            // With an expiry, each pair instead gets "; Path=/; Expires=<formatted date>;".
            expiresString = String.format("%s; Expires=%s;", pathString, this.getExpiresString(expires));
        }
        CookieManager cookieManager = CookieManager.getInstance();
        for (String sess : cookie.split(";")) {
            cookieManager.setCookie(url, sess.trim() + (expiresString != null ? expiresString : pathString));
        }
    }

    public String getCookieForDomain(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        return cookie != null ? cookie : null;
    }

    public void clearCookieForDomain(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = NSString.safeString(cookieManager.getCookie(url));
        // Each cookie name sent to url is rewritten with an empty value and a fixed Expires date
        // in the past, which makes the cookie manager drop it. For example, "a=1; b=2" becomes
        // "a=" and "b=" writes.
        for (String sess : cookieString.split(";")) {
            String cookieName = sess.trim().split("=")[0];
            cookieManager.setCookie(url, cookieName + "=; Expires=Thu, 21 Sep 1979 00:00:01 UTC");
        }
    }

    public boolean isLoading() {
        // Updated only by UIWebViewClient callbacks; a different client from createWebViewClient
        // leaves it unchanged.
        return mLoading;
    }

    public void evaluateJavascript(String javaScript) {
        this.evaluateJavascript(javaScript, null);
    }

    public void getElementBoundingRectForIdentifier(String identifier, final RunBlock handler) {
        // Escape the identifier so it stays inside the quoted JavaScript string
        String escapedIdentifier = identifier != null ?
                identifier.replace("\\", "\\\\").replace("'", "\\'") : null;
        String expr = String.format("JSON.parse(JSON.stringify(document.getElementById('%s').getBoundingClientRect()))", escapedIdentifier);
        this.evaluateJavascript(expr, new ValueCallback<String>() {
            @Override public void onReceiveValue(String value) {
                // The script returns the element's client rectangle as JSON. x, y, width and
                // height are read from it and passed to the handler as a Rect.
                HashMap<String, Object> dict = (HashMap<String, Object>)(BKJsonParser.parseText(value));
                float x = NSDictionary.getFloatForKey(dict, "x");
                float y = NSDictionary.getFloatForKey(dict, "y");
                float width = NSDictionary.getFloatForKey(dict, "width");
                float height = NSDictionary.getFloatForKey(dict, "height");
                handler.run(new Rect(x, y, width, height));
            }
        });
    }
    //endregion

    //region Overridden view overrides
    @Override public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (baseUrl != null && !baseUrl.endsWith("/")) {
            baseUrl = String.format("%s/", baseUrl);
        }
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // The client is kept because getWebViewClient and onDownloadStart read it from this field.
        mWebViewClient = client;
    }

    @Override public WebViewClient getWebViewClient() {
        return mWebViewClient;
    }
    //endregion

    //region WebView overrides
    protected void configureSettings() {
        // Applied once from onCreateView, before any page loads.
        WebSettings settings = this.getSettings();

        // Configure a WebView
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setAllowFileAccess(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Support DOM storage
        settings.setDomStorageEnabled(true);

        // Support database
        settings.setDatabaseEnabled(true);

        // Allow JavaScript to access files
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        // Wide viewport
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Zoom
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        // Text zoom is fixed at 100% so text size does not depend on the system font scale.
        settings.setTextZoom(100);
    }

    protected void configureChromeClient() {
        WebChromeClient client = this.createWebChromeClient();
        // mChromeClient is set only for a UIWebChromeClient; back handling and release rely on it.
        if (client instanceof UIWebChromeClient) {
            mChromeClient = (UIWebChromeClient)client;
        }
        this.setWebChromeClient(client);
        // Set even when the client is not a UIWebChromeClient, so configuration is never repeated.
        mChromeClientConfigured = true;
    }

    protected WebChromeClient createWebChromeClient() {
        return new UIWebChromeClient(this);
    }

    protected WebViewClient createWebViewClient() {
        return new UIWebViewClient();
    }

    @Override public void onWindowVisibilityChanged(int visibility) {
        // Any visibility other than GONE is passed on as VISIBLE; GONE is ignored
        if (visibility != View.GONE) {
            super.onWindowVisibilityChanged(View.VISIBLE);
        }
    }

    @Override public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                          String mimetype, long contentLength) {
        // A download is reported to the client as a page start. With UIWebViewClient that sets
        // mLoading and ends any refresh.
        if (mWebViewClient != null) {
            mWebViewClient.onPageStarted(this, url, null);
        }
    }

    /**
     * Keeps mLoading and the refresh state in step with page start, finish and error callbacks.
     */
    public class UIWebViewClient extends WebViewClient {
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A refresh ends as soon as the new page starts loading, not when it finishes.
            if (mRefreshing) {
                UIWebView.this.finishRefreshing();
            }
            mLoading = true;
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mLoading = false;
        }

        /**
         * The request-based error callback. The deprecated overload below handles the same case on
         * older platform versions.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                              WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (mRefreshing) {
                UIWebView.this.finishRefreshing();
            }
            mLoading = false;
        }

        /**
         * Older form of the error callback; it resets the same state.
         */
        @SuppressWarnings("deprecation")
        @Override public void onReceivedError(WebView view, int errorCode, String description,
                                              String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mRefreshing) {
                UIWebView.this.finishRefreshing();
            }
            mLoading = false;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                  WebResourceResponse errorResponse) {
            // HTTP error responses also end a refresh and clear the loading flag.
            super.onReceivedHttpError(view, request, errorResponse);
            if (mRefreshing) {
                UIWebView.this.finishRefreshing();
            }
            mLoading = false;
        }
    }

    private String getExpiresString(Date expires) {
        NSDateFormatter dateFormatter = NSDateFormatter.getSharedFormatter();
        // The shared formatter is locked while its locale and format are set and used, so other
        // threads cannot change them mid-format.
        synchronized (dateFormatter) {
            // An English locale keeps day and month names in the form the cookie Expires field
            // uses.
            dateFormatter.setLocale(NSLocale.getLocaleWithIdentifier("en_US"));
            dateFormatter.setDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
            return dateFormatter.getStringFromDate(expires);
        }
    }
    //endregion

    //region Other overrides
    public boolean handleBackPressed(boolean animated) {
        // Returns false until a UIWebChromeClient has been installed by a first load.
        return mChromeClient != null ? mChromeClient.handleBackPressed(animated) : false;
    }

    public void release() {
        // Cancels any pending first-layout hook call, then releases the chrome client; destroy()
        // is not called on the web view here.
        this.disableGlobalLayout();
        if (mChromeClient != null) {
            mChromeClient.release();
        }
    }
    //endregion
}
