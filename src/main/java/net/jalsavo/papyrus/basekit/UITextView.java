/*
 * An editable Android text field that keeps its own frame rectangle and offers frame, bounds,
 * origin and center setters, which lay the view out at once and also store matching layout params.
 * onSizeChanged raises a flag that onLayout consumes. Once the one-shot global layout listener has
 * fired, a size change during layout runs the onLayoutChanged and layoutSubviews hooks. Focus
 * changes and text edits go to an optional Delegate, which hears when editing begins and ends and
 * may veto each edit. Border width, border color and corner radius are drawn through a
 * GradientDrawable that is rebuilt whenever a border or corner is active.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatEditText;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * UIKit/UITextView.h
 */

public class UITextView extends AppCompatEditText implements UIViewBase, View.OnFocusChangeListener, TextWatcher {
    
    /**
     * Last laid-out rectangle in pixels: it starts empty, and onLayout replaces it with (left,
     * top, width, height).
     */
    private Rect mFrame = new Rect(0, 0, 0, 0);

    // UIView
    private boolean mUserInteractionEnabled = true;

    // UITextView
    private UIFont mFont;
    /**
     * May be null, and every delegate call checks for that first.
     */
    private Delegate mDelegate;
    /**
     * True while the view holds focus, so begin and end are each reported once per focus
     * transition.
     */
    private boolean mEditing;
    /**
     * Snapshot taken in beforeTextChanged and written back when the delegate rejects an edit.
     */
    private String mTextBeforeChanged;
    
    // Border
    private float mBorderWidth;
    private int mBorderColor;
    private float mCornerRadius;
    private int mBackgroundColor;

    /**
     * Pending rectangle set by changeLayout, so getFrame reports the requested frame before
     * onLayout runs; onLayout clears it.
     */
    private Rect mFrameToChange;
	/**
	 * Set by onSizeChanged, which runs before onLayout in the same pass, and reset at the end of
	 * every onLayout.
	 */
	private boolean mSizeChanged;
	/**
	 * Becomes true only after the first global layout callback has run the hooks; until then
	 * onLayout skips them.
	 */
	private boolean mGlobalLayout;
	/**
	 * Set by disableGlobalLayout and never cleared in this class, so a pending first global layout
	 * callback does nothing.
	 */
	private boolean mLayoutCancelled;

    /**
     * Constructor
     */

    public UITextView(Context context) {
        super(context);
        this.onCreateView(null);
        // Only the two constructors that take code arguments register the global layout listener;
        // the XML constructors do not, so mGlobalLayout stays false there unless a subclass calls
        // enableGlobalLayout.
        this.enableGlobalLayout();
    }

    public UITextView(Context context, Rect frame) {
        super(context);
        mFrame = frame;
        this.setLayoutParams(new UIView.UILayoutParams(mFrame));
        this.onCreateView(null);
        this.enableGlobalLayout();
    }

    public UITextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The initial frame comes from layout_x, layout_y, layout_width and layout_height; if
        // reading fails, the frame is empty.
        mFrame = this.getLayoutFrame(context, attrs);
        this.setLayoutParams(new UIView.UILayoutParams(this.getContext(), attrs));
        this.onCreateView(attrs);
    }

    public UITextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFrame = this.getLayoutFrame(context, attrs);
        this.setLayoutParams(new UIView.UILayoutParams(this.getContext(), attrs));
        this.onCreateView(attrs);
    }

    /**
     * Layout
     */

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Size delta = new Size(0, 0);

        float width = right - left;
        float height = bottom - top;

        delta.width = width - mFrame.width;
        delta.height = height - mFrame.height;

        // Uses the real laid-out rectangle; clearing mFrameToChange makes getFrame return it from
        // now on.
        mFrame = new Rect(left, top, width, height);
        mFrameToChange = null;

        // A pure move that keeps the same size does not call the hooks, and neither does any pass
        // before the first global layout.
        if (mSizeChanged && mGlobalLayout) {
            this.onLayoutChanged();
            this.layoutSubviews();
        }

        // Reset
        mSizeChanged = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeChanged = true;
    }

    protected void layoutSubviews() {

    }

    protected void onLayoutChanged() {

    }

    /**
     * Life cycle
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same hook runs on both attach and detach, so an override must work out which case it
        // is, for example from getParent.
        this.didMoveToSuperview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.didMoveToSuperview();
    }

    protected void didMoveToSuperview() {

    }

    protected void onInflateView() {

    }

    /**
     * attrs is null for the code-built constructors; a font is applied only when one is resolved.
     * The view then registers itself as its own focus and text listener, which drives the Delegate
     * calls.
     */
    protected void onCreateView(AttributeSet attrs) {

        // Attribute
        mFont = UIView.getFontWithAttributes(attrs);
        if (mFont != null) {
            this.configureWithFont(mFont);
        }

        this.setGravity(Gravity.TOP);
        this.setOnFocusChangeListener(this);
        this.addTextChangedListener(this);
    }

    protected void enableGlobalLayout() {
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it runs at most once per registration.
                UITextView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // If release ran before the first global layout, the hooks are skipped and
                // mGlobalLayout stays false. onLayout then never calls them for this view.
                if (mLayoutCancelled == false) {
                    UITextView.this.onLayoutChanged();
                    UITextView.this.layoutSubviews();

                    // Toggle
                    mGlobalLayout = true;
                }
            }
        });
    }

    protected void disableGlobalLayout() {

        // Lock
        mLayoutCancelled = true;

        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    public void release() {
        this.disableGlobalLayout();
    }

    public void removeFromSuperview() {
        ViewGroup parent = (ViewGroup) this.getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Swaps in empty-frame UILayoutParams when the current params are of another type, so that the
     * mask has somewhere to live.
     */
    public void setAutoresizingMask(int autoresizingMask) {

        if (!(this.getLayoutParams() instanceof UIView.UILayoutParams)) {
            this.setLayoutParams(new UIView.UILayoutParams(new Rect(0, 0, 0, 0)));
        }

        ((UIView.UILayoutParams) this.getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    public int getAutoresizingMask() {

        if (this.getLayoutParams() instanceof UIView.UILayoutParams) {
            return ((UIView.UILayoutParams) this.getLayoutParams()).autoresizingMask;
        }

        return 0;
    }

    /**
     * Carries the existing autoresizing mask over to the new params; without this, every frame
     * change would reset the mask to the default of a fresh UILayoutParams.
     */
    protected void setLayoutParams(Rect frame) {

        UIView.UILayoutParams layoutParams = new UIView.UILayoutParams(frame);

        if (this.getLayoutParams() instanceof UIView.UILayoutParams) {
            layoutParams.autoresizingMask = ((UIView.UILayoutParams) this.getLayoutParams()).autoresizingMask;
        }

        this.setLayoutParams(layoutParams);
    }

    protected void setLayoutParams(Point origin, Size size) {
        UIView.UILayoutParams layoutParams = new UIView.UILayoutParams(origin, size);
        if (this.getLayoutParams() instanceof UIView.UILayoutParams) {
            layoutParams.autoresizingMask = ((UIView.UILayoutParams) this.getLayoutParams()).autoresizingMask;
        }
        this.setLayoutParams(layoutParams);
    }

    protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            // Any exception in this block, such as a missing styleable, falls through to an empty
            // rectangle.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UIView_Layout);
            float x = ta.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_x, 0);
            float y = ta.getDimensionPixelOffset(R.styleable.UIView_Layout_android_layout_y, 0);
            float width = UIImageView.getLayoutOffset(ta, R.styleable.UIView_Layout_android_layout_width);
            float height = UIImageView.getLayoutOffset(ta, R.styleable.UIView_Layout_android_layout_height);
            ta.recycle();

            return new Rect(x, y, width, height);
        } catch (Exception e) {

        }

        return new Rect(0, 0, 0, 0);
    }

    /**
     * UIView
     */

    // Attributes

    public void setFrame(Rect frame) {

        // Each edge is rounded by adding 0.5 and truncating: x 10.4 with width 20.3 gives left 10
        // and right 31. The view is laid out at once, and then the params are updated so the next
        // parent pass keeps the frame.
        this.changeLayout(
                (int) (frame.x + 0.5f),
                (int) (frame.y + 0.5f),
                (int) (frame.x + frame.width + 0.5f),
                (int) (frame.y + frame.height + 0.5f)
        );

        this.setLayoutParams(frame);

        // Animatable
        if (UIAnimation.isReadyToAnimate()) {
            // The animation layer is told only while UIAnimation reports it is ready.
            UIAnimation.setFrame(this, frame);
        }
    }

    public Rect getFrame() {
        if (mFrameToChange != null) {
            return mFrameToChange;
        }
        return mFrame;
    }

    /**
     * Keeps the current origin and uses only the width and height of bounds; its x and y are
     * ignored.
     */
    public void setBounds(Rect bounds) {
        Rect oldFrame = this.getFrame();

        this.changeLayout(
                (int) (oldFrame.x + 0.5f),
                (int) (oldFrame.y + 0.5f),
                (int) (oldFrame.x + bounds.width + 0.5f),
                (int) (oldFrame.y + bounds.height + 0.5f)
        );

        this.setLayoutParams(this.getOrigin(), bounds.size());

        // Animatable
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    public Rect getBounds() {

        Rect frame = this.getFrame();

        return new Rect(frame.size());
    }

    public void setOrigin(Point origin) {
        Rect oldFrame = this.getFrame();

        this.changeLayout(
                (int) (origin.x + 0.5f),
                (int) (origin.y + 0.5f),
                (int) (origin.x + oldFrame.width + 0.5f),
                (int) (origin.y + oldFrame.height + 0.5f)
        );

        this.setLayoutParams(origin, mFrame.size());

        // Animatable
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    public Point getOrigin() {
        Rect frame = this.getFrame();

        return new Point(frame.x, frame.y);
    }

    public void setCenter(Point center) {
        Rect oldFrame = this.getFrame();

        // Unlike the other setters, this one truncates without adding 0.5. Center (50, 40) with
        // size 30x20 gives left 35, top 30, right 65, bottom 50.
        int l = (int) (center.x - oldFrame.width / 2);
        int t = (int) (center.y - oldFrame.height / 2);

        this.changeLayout(
                l,
                t,
                (int) (center.x + oldFrame.width / 2),
                (int) (center.y + oldFrame.height / 2)
        );

        this.setLayoutParams(new Point(l, t), oldFrame.size());

        // Animatable
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }

    public Point getCenter() {
        Rect frame = this.getFrame();

        // Half the size is added in floats, so a 31-wide frame at x 0 reports center x 15.5.
        float x = frame.x + frame.width / 2;
        float y = frame.y + frame.height / 2;

        return new Point(x, y);
    }

    public void sizeToFit() {
        // getSizeThatFits returns the current frame size, so unless a subclass overrides it the
        // view is laid out again at the same size.
        Size newSize = this.getSizeThatFits();

        Rect oldFrame = this.getFrame();

        int l = (int) (oldFrame.x + 0.5f);
        int t = (int) (oldFrame.y + 0.5f);
        int r = (int) (oldFrame.x + newSize.width + 0.5f);
        int b = (int) (oldFrame.y + newSize.height + 0.5f);

        this.changeLayout(l, t, r, b);

        this.setLayoutParams(new Point(l, t), newSize);
    }

    // TODO: 더 정교하게 계산하고 싶다면, measure를 활용해야 한다.
    public Size getSizeThatFits() {
        return this.getFrame().size();
    }

    public void setHidden(boolean hidden) {
        this.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        // The chosen visibility is recorded so that setAlpha can restore it later; hidden maps to
        // INVISIBLE, which keeps the view's space in layout.
        UIView.sVisibilities.put(this, this.getVisibility());
    }

    public boolean isHidden() {
        int visibility = this.getVisibility();
        // The recorded value wins over the live visibility, since setAlpha(0) makes the view
        // INVISIBLE without marking it hidden.
        if (UIView.sVisibilities.containsKey(this)) {
            visibility = UIView.sVisibilities.get(this);
        }
        return visibility != View.VISIBLE;
    }

    public boolean handleBackPressed(boolean animated) {
        return false;
    }

    public float zoomTo(UIScrollView scrollView, float scale, Point point) {
        return scale;
    }

    // Animatable

    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Without animation, alpha 0 hides the view, and a positive alpha restores the visibility
        // last recorded by setHidden, or VISIBLE if there is none. So setHidden(true) followed by
        // setAlpha(1) stays INVISIBLE.
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setAlpha(this, alpha);
        } else {
            if (alpha > 0.0f) {
                int visibility = View.VISIBLE;
                if (UIView.sVisibilities.containsKey(this)) {
                    visibility = UIView.sVisibilities.get(this);
                }
                this.setVisibility(visibility);
            } else {
                this.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setTransform(CGAffineTransform transform) {
        // The transform only reaches the animation layer, and getTransform returns identity
        // whatever was set.
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    public CGAffineTransform getTransform() {
        return CGAffineTransform.identity();
    }

    /**
     * Border
     */

    public void setBorderWidth(float borderWidth) {
        float oldBorderWidth = mBorderWidth;
        mBorderWidth = borderWidth;

        // A drawable is built only once a border or corner is set, or rebuilt when a border is
        // cleared. Otherwise the plain background color is used.
        if (mBorderWidth > 0.0f || mCornerRadius > 0.0f || oldBorderWidth > 0.0f) {
            this.reloadBackgroundDrawable();
        }
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;

        // With no border width and no corner radius, the color is only stored, and it is used once
        // either one is set.
        if (mBorderWidth > 0.0f || mCornerRadius > 0.0f) {
            this.reloadBackgroundDrawable();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;

        if (mBorderWidth > 0.0f || mCornerRadius > 0.0f) {
            this.reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;

        // Once a border or corner is active, the background color has to go into the rebuilt
        // drawable; a plain background color would replace the border.
        if (mBorderWidth > 0.0f || mCornerRadius > 0.0f) {
            this.reloadBackgroundDrawable();
        } else {
            super.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * UIView
     */

    // Attributes

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        mUserInteractionEnabled = userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    /**
     * UITextView
     */

    // UIFont

    public void setFont(UIFont font) {
        mFont = font;
        if (mFont != null) {
            this.configureWithFont(mFont);
        }
    }

    public UIFont getFont() {
        return mFont;
    }

    // UIColor

    public int getTextColor() {
        return super.getCurrentTextColor();
    }

    public void setDisabledTextColor(int disabledTextColor) {

    }

    // NSText

    public void setTextAlignment(NSText.NSTextAlignment textAlignment) {

        // Left maps to TEXT_START and Right to TEXT_END; any other value, including null, maps to
        // center.
        if (textAlignment == NSText.NSTextAlignment.Left) {
            super.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        } else if (textAlignment == NSText.NSTextAlignment.Right) {
            super.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        } else {
            super.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        }
    }

    /**
     * Reverse mapping, in which any Android alignment other than center or TEXT_END, such as
     * VIEW_START or GRAVITY, reports Left.
     */
    public NSText.NSTextAlignment getTextAlignment2() {
        int textAlignment = super.getTextAlignment();
        if (textAlignment == TEXT_ALIGNMENT_CENTER) {
            return NSText.NSTextAlignment.Center;
        } else if (textAlignment == TEXT_ALIGNMENT_TEXT_END) {
            return NSText.NSTextAlignment.Right;
        }

        return NSText.NSTextAlignment.Left;
    }

    // UITextInputTraits

    public void setReturnKeyType(int returnKeyType) {
        // The int is passed straight through as the IME options, so it must be an EditorInfo IME
        // option value.
        this.setImeOptions(returnKeyType);
    }

    public int getReturnKeyType() {
        return this.getImeOptions();
    }

    // Others

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    // UIResponder

    public boolean becomeFirstResponder() {

        // Focus is requested first, and the return value is whatever UIView.becomeFirstResponder
        // reports.
        if (!this.isFocused()) {
            this.requestFocus();
        }

        return UIView.becomeFirstResponder(this);
    }

    public boolean resignFirstResponder() {

        if (this.isFocused()) {
            this.clearFocus();
        }

        return UIView.resignFirstResponder(this);
    }

    /**
     * Privates
     */

    private void changeLayout(int left, int top, int right, int bottom) {
        // The pending rectangle is stored before layout is called, so getFrame inside the layout
        // callbacks already shows the new frame.
        mFrameToChange = new Rect(left, top, right - left, bottom - top);
        this.layout(left, top, right, bottom);
    }

    private void reloadBackgroundDrawable() {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(mBackgroundColor);

        if (mCornerRadius > 0.0f) {
            backgroundDrawable.setCornerRadius(mCornerRadius);
        }

        if (mBorderWidth > 0.0f) {
            // The stroke width is truncated to an int of at least 1: 0.5 gives 1, and 2.7 gives 2.
            backgroundDrawable.setStroke((int) Math.max(mBorderWidth, 1), mBorderColor);
        }

        this.setBackground(backgroundDrawable);
    }

    private void configureWithFont(UIFont font) {
        TextPaint tp = font.getPaint();
        this.setTypeface(tp.getTypeface());
        // The paint's pixel size is truncated to an int, converted with DisplayUtils.PX2DP and
        // applied in DIP units.
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayUtils.PX2DP((int) tp.getTextSize()));
    }

    /**
     * OnFocusChangeListener
     */

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {

            // Begin is reported only on an unfocused to focused transition, and end only on the
            // reverse.
            if (!mEditing) {
                if (mDelegate != null) {
                    mDelegate.textViewDidBeginEditing(this);
                }
            }

            mEditing = true;
        } else {

            if (mEditing) {
                if (mDelegate != null) {
                    mDelegate.textViewDidEndEditing(this);
                }
            }

            mEditing = false;
        }
    }

    /**
     * TextWatcher
     */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        mTextBeforeChanged = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The delegate is consulted only while the view is focused, so text set in code while
        // unfocused goes through unchecked.
        if (mEditing) {
            if (mDelegate != null) {

                // The range is start plus the replaced length, and the text is the inserted
                // characters. Typing "c" after "ab" gives (2, 0) with "c".
                NSRange range = new NSRange(start, before);
                String text = s.subSequence(start, start + count).toString();

                if (!mDelegate.textViewShouldChangeTextInRange(this, range, text)) {
                    // The listener is detached while the snapshot is restored so that setText does
                    // not run this method again. After a veto, textViewDidChange is not called.
                    this.removeTextChangedListener(this);
                    this.setText(mTextBeforeChanged);
                    this.addTextChangedListener(this);
                    return;
                }
            }

            if (mDelegate != null) {
                mDelegate.textViewDidChange(this);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Interfaces
     */

    public interface Delegate {

        /**
         * Returning false rejects the edit, and the text is reset to its content from before the
         * change.
         */
        boolean textViewShouldChangeTextInRange(UITextView textView, NSRange range, String replacementText);

        void textViewDidBeginEditing(UITextView textView);

        void textViewDidEndEditing(UITextView textView);

        void textViewDidChange(UITextView textView);
    }
}
