/*
 * An EditText that keeps a frame rectangle in step with Android layout, draws a border and corner
 * radius on its background, and reports focus, return-key and text edits to a delegate and to
 * action targets. The frame setters all go through changeLayout, which records the requested frame
 * and lays the view out at once. onLayout then commits the actual bounds as the frame and clears
 * the request, and getFrame returns the request while one is pending. Focus changes switch the
 * editing flag, which gates the delegate's character check and the editing-changed action. When
 * the one-shot global layout listener is registered and runs, later size changes rerun the layout
 * hooks.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * The view registers itself as its own focus, editor-action and text-change listener in
 * onCreateView.
 */
public class UITextField extends AppCompatEditText implements UIViewBase, View.OnFocusChangeListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Last committed frame, rebuilt in onLayout from the laid-out bounds.
     */
    private Rect mFrame;
    /**
     * Frame requested by changeLayout and not yet committed by onLayout, or null. getFrame prefers
     * it, so a second setter called right after a first one builds on the requested values.
     */
    private Rect mFrameToChange;
    private boolean mUserInteractionEnabled;
    /**
     * Set by disableGlobalLayout; once true, the pending one-shot layout callback does nothing.
     */
    private boolean mLayoutCancelled;
    /**
     * True once the one-shot layout callback has run; onLayout calls the layout hooks only while
     * this is set.
     */
    private boolean mGlobalLayout;
    /**
     * Set by onSizeChanged and cleared at the end of every onLayout, so it marks a size change
     * within the current layout pass.
     */
    private boolean mSizeChanged;
    private int mBorderColor, mBackgroundColor;
    private float mBorderWidth, mCornerRadius;
    private UIFont mFont;
    private ArrayList<ActionTarget> mActionTargets;
    /**
     * True from gaining focus to losing it, so begin and end editing reach the delegate once per
     * transition.
     */
    private boolean mEditing;
    private Delegate mDelegate;
    /**
     * Whole text captured before each edit, restored when the delegate rejects the edit.
     */
    private String mTextBeforeChanged;

    /**
     * The frame starts as an all-zero rect and no layout params are set here.
     */
    public UITextField(Context context) {
        super(context);
        mFrame = new Rect(0, 0, 0, 0);
        mUserInteractionEnabled = true;
        onCreateView(null);
        enableGlobalLayout();
    }

    /**
     * Layout params are built from the given frame, so a parent using UILayoutParams can place the
     * view before the first layout.
     */
    public UITextField(Context context, Rect frame) {
        super(context);
        mFrame = frame;
        mUserInteractionEnabled = true;
        setLayoutParams(new UIView.UILayoutParams(mFrame));
        onCreateView(null);
        enableGlobalLayout();
    }

    /**
     * The frame comes from the layout attributes. No global layout listener is registered here, so
     * mGlobalLayout stays false and onLayout skips the layout hooks.
     */
    public UITextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    public UITextField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    /**
     * Every constructor runs this, and it creates mActionTargets, which the target methods need.
     * Padding is zeroed so the text starts at the frame edge. A font is applied only when the
     * attributes yield one; the programmatic constructors pass null.
     */
    protected void onCreateView(AttributeSet attrs) {
        mActionTargets = new ArrayList<>();
        mFont = UIView.getFontWithAttributes(attrs);
        if (mFont != null) {
            configureWithFont(mFont);
        }
        setPadding(0, 0, 0, 0);
        setOnFocusChangeListener(this);
        setOnEditorActionListener(this);
        addTextChangedListener(this);
    }

    protected void onInflateView() {

    }

    /**
     * The listener removes itself on its first call, so it runs at most once. It skips the hooks
     * if disableGlobalLayout ran first.
     */
    protected void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!mLayoutCancelled) {
                    onLayoutChanged();
                    layoutSubviews();
                    mGlobalLayout = true;
                }
            }
        });
    }

    /**
     * Stops the pending one-shot callback and clears mGlobalLayout, so later onLayout calls no
     * longer run the layout hooks.
     */
    protected void disableGlobalLayout() {
        mLayoutCancelled = true;
        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    public void release() {
        disableGlobalLayout();
    }

    public void removeFromSuperview() {
        ViewGroup superview = (ViewGroup)getParent();
        if (superview != null) {
            superview.removeView(this);
        }
    }

    /**
     * Layout params of another type are replaced by zero-frame UILayoutParams, and any position
     * and size they held are lost.
     */
    public void setAutoresizingMask(int autoresizingMask) {
        if (!(getLayoutParams() instanceof UIView.UILayoutParams)) {
            setLayoutParams(new UIView.UILayoutParams(new Rect(0, 0, 0, 0)));
        }
        ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    /**
     * Returns 0 when the layout params are not UILayoutParams.
     */
    public int getAutoresizingMask() {
        return (getLayoutParams() instanceof UIView.UILayoutParams) ?
                ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask : 0;
    }

    /**
     * Copies the current autoresizing mask into the new params, so changing the frame does not
     * reset it.
     */
    protected void setLayoutParams(Rect frame) {
        UIView.UILayoutParams lp = new UIView.UILayoutParams(frame);
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            lp.autoresizingMask = ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(lp);
    }

    protected void setLayoutParams(Point origin, Size size) {
        UIView.UILayoutParams lp = new UIView.UILayoutParams(origin, size);
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            lp.autoresizingMask = ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(lp);
    }

    /**
     * layout_x and layout_y are read as pixel offsets that default to 0; width and height go
     * through UIImageView.getLayoutOffset. Any exception yields an all-zero rect.
     */
    protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UIView_Layout);
            float x = (float)a.getDimensionPixelOffset(
                    R.styleable.UIView_Layout_android_layout_x, 0);
            float y = (float)a.getDimensionPixelOffset(
                    R.styleable.UIView_Layout_android_layout_y, 0);
            float width = UIImageView.getLayoutOffset(a, R.styleable.UIView_Layout_android_layout_width);
            float height = UIImageView.getLayoutOffset(a, R.styleable.UIView_Layout_android_layout_height);
            a.recycle();
            return new Rect(x, y, width, height);
        }
        catch (Exception e) {
            return new Rect(0, 0, 0, 0);
        }
    }

    protected void onLayoutChanged() {

    }

    protected void layoutSubviews() {

    }

    /**
     * Adding 0.5 and truncating rounds non-negative edges to the nearest pixel. For example, x
     * 10.4 and width 20.3 give left 10 and right (int)31.2 = 31. The layout params get the
     * unrounded frame.
     */
    public void setFrame(Rect frame) {
        changeLayout(
                (int) (frame.x + 0.5f),
                (int) (frame.y + 0.5f),
                (int) (frame.x + frame.width + 0.5f),
                (int) (frame.y + frame.height + 0.5f));
        setLayoutParams(frame);
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    public Rect getFrame() {
        return (mFrameToChange != null) ? mFrameToChange : mFrame;
    }

    /**
     * Keeps the current origin and takes only the width and height of bounds; the x and y of
     * bounds are ignored.
     */
    public void setBounds(Rect bounds) {
        Rect frame = getFrame();
        changeLayout(
                (int) (frame.x + 0.5f),
                (int) (frame.y + 0.5f),
                (int) (frame.x + bounds.width + 0.5f),
                (int) (frame.y + bounds.height + 0.5f));
        setLayoutParams(getOrigin(), bounds.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    /**
     * Built only from the frame size, with no position.
     */
    public Rect getBounds() {
        Rect frame = getFrame();
        return new Rect(frame.size());
    }

    /**
     * Keeps the current width and height, moving only the origin.
     */
    public void setOrigin(Point origin) {
        Rect frame = getFrame();
        changeLayout(
                (int) (origin.x + 0.5f),
                (int) (origin.y + 0.5f),
                (int) (origin.x + frame.width + 0.5f),
                (int) (origin.y + frame.height + 0.5f));
        setLayoutParams(origin, mFrame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    public Point getOrigin() {
        Rect frame = getFrame();
        return new Point(frame.x, frame.y);
    }

    /**
     * Subtracts half the size without the 0.5 offset, so the edges are truncated. For example,
     * center (50,40) with size 21x10 gives left (int)39.5 = 39, right (int)60.5 = 60, top 35 and
     * bottom 45.
     */
    public void setCenter(Point center) {
        Rect frame = getFrame();
        changeLayout(
                (int) (center.x - frame.width / 2.0f),
                (int) (center.y - frame.height / 2.0f),
                (int) (center.x + frame.width / 2.0f),
                (int) (center.y + frame.height / 2.0f));
        setLayoutParams(
                new Point(
                        (int) (center.x - frame.width / 2.0f),
                        (int) (center.y - frame.height / 2.0f)),
                frame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }

    public Point getCenter() {
        Rect frame = getFrame();
        return new Point(
                frame.x + frame.width / 2.0f,
                frame.y + frame.height / 2.0f);
    }

    /**
     * Resizes to getSizeThatFits and keeps the origin, rounded as in setFrame.
     */
    public void sizeToFit() {
        Size size = getSizeThatFits();
        Rect frame = getFrame();
        changeLayout(
                (int) (frame.x + 0.5f),
                (int) (frame.y + 0.5f),
                (int) (frame.x + size.width + 0.5f),
                (int) (frame.y + size.height + 0.5f));
        setLayoutParams(
                new Point(
                        (int) (frame.x + 0.5f),
                        (int) (frame.y + 0.5f)),
                size);
    }

    /**
     * Returns the current frame size, so sizeToFit leaves the size as it is. The getText result is
     * discarded.
     */
    public Size getSizeThatFits() {
        getText();
        return getFrame().size();
    }

    /**
     * Records the visibility in the shared UIView.sVisibilities map. setAlpha restores that value,
     * and isHidden reads it before the live visibility.
     */
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? INVISIBLE : VISIBLE);
        UIView.sVisibilities.put(this, getVisibility());
    }

    public boolean isHidden() {
        int visibility = getVisibility();
        return ((UIView.sVisibilities.containsKey(this)) ? UIView.sVisibilities.get(this).intValue() : visibility) != VISIBLE;
    }

    /**
     * With no animation ready, alpha 0 makes the view invisible. A positive alpha restores the
     * visibility recorded by setHidden, or VISIBLE when none was recorded.
     */
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setAlpha(this, alpha);
        }
        else {
            if (alpha > 0) {
                setVisibility(UIView.sVisibilities.containsKey(this) ?
                        UIView.sVisibilities.get(this).intValue() : View.VISIBLE);
            }
            else {
                setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The transform takes effect only through a ready animation; getTransform always reports
     * identity.
     */
    public void setTransform(CGAffineTransform transform) {
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    public CGAffineTransform getTransform() {
        return CGAffineTransform.identity();
    }

    /**
     * The background drawable is rebuilt only while the border width or corner radius is positive.
     */
    public void setBorderWidth(float width) {
        mBorderWidth = width;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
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

    /**
     * With no border or radius the plain color is set; otherwise the color goes into the rebuilt
     * GradientDrawable.
     */
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
        else {
            super.setBackgroundColor(color);
        }
    }

    /**
     * The stroke width is at least 1 and truncated to an int, so 0.5 becomes 1 and 2.7 becomes 2.
     */
    private void reloadBackgroundDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(mBackgroundColor);

        if (mCornerRadius > 0) {
            gd.setCornerRadius(mCornerRadius);
        }

        if (mBorderWidth > 0) {
            gd.setStroke((int) Math.max(mBorderWidth, 1), mBorderColor);
        }

        setBackground(gd);
    }

    /**
     * The flag is only stored and reported; nothing in this class checks it.
     */
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        mUserInteractionEnabled = userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    /**
     * A null font clears the stored font but leaves the current typeface and text size unchanged.
     */
    public void setFont(UIFont font) {
        mFont = font;
        if (font != null) {
            configureWithFont(font);
        }
    }

    public UIFont getFont() {
        return mFont;
    }

    /**
     * Any alignment other than Left or Right becomes center.
     */
    public void setTextAlignment(NSText.NSTextAlignment alignment) {
        if (alignment == NSText.NSTextAlignment.Left) {
            setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        }
        else if (alignment == NSText.NSTextAlignment.Right) {
            setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        }
        else {
            setTextAlignment(TEXT_ALIGNMENT_CENTER);
        }
    }

    /**
     * Any alignment other than center or text-end, such as view-start, reports Left.
     */
    public NSText.NSTextAlignment getTextAlignment2() {
        int alignment = getTextAlignment();
        if (alignment == TEXT_ALIGNMENT_CENTER) {
            return NSText.NSTextAlignment.Center;
        }
        else if (alignment == TEXT_ALIGNMENT_TEXT_END) {
            return NSText.NSTextAlignment.Right;
        }
        else {
            return NSText.NSTextAlignment.Left;
        }
    }

    public void setDisabledTextColor(int color) {

    }

    /**
     * The value is passed straight through as the IME options.
     */
    public void setReturnKeyType(int type) {
        setImeOptions(type);
    }

    public int getReturnKeyType() {
        return getImeOptions();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Targets are appended without a duplicate check, so the same pair added twice is invoked
     * twice.
     */
    public void addTargetWithAction(Object target, String action, int events) {
        ActionTarget actionTarget = new ActionTarget();
        actionTarget.target = target;
        actionTarget.action = action;
        actionTarget.events = events;
        mActionTargets.add(actionTarget);
    }

    /**
     * A target matches only if it is the same object and has the exact same events mask; a null
     * action matches any action. The loop iterates over a copy, so removing an entry does not
     * throw ConcurrentModificationException.
     */
    public void removeTargetWithAction(Object target, String action, int events) {
        for (ActionTarget actionTarget : new ArrayList<>(mActionTargets)) {
            if (actionTarget.target == target && actionTarget.events == events &&
                    (action == null || action.equals(actionTarget.action))) {
                mActionTargets.remove(actionTarget);
            }
        }
    }

    /**
     * A target is called when its mask shares any bit with events. The action is looked up by name
     * as a public method taking one View. Failures are printed and the remaining targets still
     * run.
     */
    protected void invokeAction(int events) {
        for (ActionTarget actionTarget : mActionTargets) {
            if ((actionTarget.events & events) != 0) {
                try {
                    Method method = actionTarget.target.getClass().getMethod(actionTarget.action, View.class);
                    method.invoke(actionTarget.target, UITextField.this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requesting focus can trigger onFocusChange, which tells the delegate that editing began
     * before UIView.becomeFirstResponder runs.
     */
    public boolean becomeFirstResponder() {
        if (!isFocused()) {
            requestFocus();
        }
        return UIView.becomeFirstResponder(this);
    }

    /**
     * Clearing focus can notify the delegate that editing ended before UIView.resignFirstResponder
     * runs.
     */
    public boolean resignFirstResponder() {
        if (isFocused()) {
            clearFocus();
        }
        return UIView.resignFirstResponder(this);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        return false;
    }

    /**
     * Edges become width and height, so (10,20,30,50) is stored as a rect at (10,20) of size
     * 20x30. The request is stored before layout, and onLayout clears it when it runs.
     */
    private void changeLayout(int l, int t, int r, int b) {
        mFrameToChange = new Rect(l, t, r - l, b - t);
        layout(l, t, r, b);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Size sizeDiff = new Size(0, 0);
        sizeDiff.width = (right - left) - mFrame.width;
        sizeDiff.height = (bottom - top) - mFrame.height;

        // The committed frame takes the actual laid-out bounds, which can differ from the
        // requested ones.
        mFrame = new Rect(left, top, right - left, bottom - top);
        mFrameToChange = null;

        // Android calls onSizeChanged during layout before onLayout, so the flag is already set
        // when the size changed in this pass.
        if (mSizeChanged && mGlobalLayout) {
            onLayoutChanged();
            layoutSubviews();
        }

        // Cleared so that a later layout that only moves the view does not rerun the hooks.
        mSizeChanged = false;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeChanged = true;
    }

    /**
     * Both attaching and detaching call didMoveToSuperview, so an override has to check the
     * attachment state itself.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        didMoveToSuperview();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    protected void didMoveToSuperview() {

    }

    /**
     * The paint text size in pixels is truncated to an int, converted with DisplayUtils.PX2DP and
     * applied in dip units.
     */
    private void configureWithFont(UIFont font) {
        TextPaint paint = font.getPaint();
        setTypeface(paint.getTypeface());
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayUtils.PX2DP((int)paint.getTextSize()));
    }

    // OnFocusChangeListener Methods

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Delegate calls fire only on a real change of editing state, so repeated focus events
        // with the same value are ignored.
        if (hasFocus) {
            if (!mEditing) {
                if (mDelegate != null) {
                    mDelegate.textFieldDidBeginEditing(this);
                }
            }
            mEditing = true;
        }
        else {
            if (mEditing) {
                if (mDelegate != null) {
                    mDelegate.textFieldDidEndEditing(this);
                }
            }
            mEditing = false;
        }
    }

    // OnEditorActionListener Methods

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning true tells Android the action was consumed; with no delegate it is always
        // consumed.
        if (mDelegate != null) {
            return mDelegate.textFieldShouldReturn(this);
        }
        else {
            return true;
        }
    }

    public interface Delegate {
        boolean textFieldShouldChangeCharactersInRange(UITextField textField, NSRange range, String string);
        void textFieldDidBeginEditing(UITextField textField);
        void textFieldDidEndEditing(UITextField textField);
        boolean textFieldShouldReturn(UITextField textField);
    }

    // TextWatcher Methods

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Taken on every change, including programmatic ones, so the snapshot always matches the
        // text just before the current edit.
        mTextBeforeChanged = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The check runs only while editing, so text set while the field is unfocused bypasses the
        // delegate and fires no action.
        if (mEditing) {
            if (mDelegate != null) {
                // Only the inserted text is passed. For example, typing "c" after "ab" gives start
                // 2, count 1, range (2,1) and substring "c".
                String substring = s.toString().substring(start, start+count);
                if (!mDelegate.textFieldShouldChangeCharactersInRange(this, new NSRange(start, count), substring)) {
                    // The listener is detached before restoring the old text, so the restore does
                    // not re-enter this method, ask the delegate again or fire the editing-changed
                    // action. mTextBeforeChanged holds the whole text captured in
                    // beforeTextChanged. setText moves the cursor to the start, so it is put back
                    // after the replaced range, where it stood before the change.
                    removeTextChangedListener(this);
                    setText(mTextBeforeChanged);
                    setSelection(start + before);
                    addTextChangedListener(this);
                    return;
                }
            }
            // editing-changed event
            invokeAction(UIControl.EventEditingChanged);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * The scale is returned unchanged and the scroll view and origin are ignored.
     */
    @Override
    public float zoomTo(UIScrollView scrollView, float scale, Point origin) {
        return scale;
    }

}
