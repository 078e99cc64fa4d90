/*
 * A touchable button view that keeps a title, an image, a background image and a title color for
 * each control state. It draws whichever entry best fits its enabled, selected, highlighted and
 * pressed flags. onCreateView builds the per-state maps and fills them from layout attributes. The
 * setters change those maps and invalidate, and onDraw picks from each map through
 * getObjectForCurrentState. The touch callbacks track a press against the system touch slop and
 * call registered actions by reflection through invokeAction. The title, image, background and
 * color setters and addTargetWithAction need onCreateView to have created the maps and the action
 * list first.
 */
package net.jalsavo.papyrus.basekit;

import static net.jalsavo.papyrus.basekit.UIControl.StateDisabled;
import static net.jalsavo.papyrus.basekit.UIControl.StateHighlighted;
import static net.jalsavo.papyrus.basekit.UIControl.StateNormal;
import static net.jalsavo.papyrus.basekit.UIControl.StateSelected;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class UIButton extends UIView {

    /**
     * Every constructor sets this to true. When it is false, getObjectForCurrentState tries the
     * disabled keys before the enabled rules.
     */
    private boolean mEnabled;
    private boolean mHighlighted;
    private boolean mSelected;

    /**
     * These four maps are keyed by UIControl state values, which are bit flags that combine. An
     * entry for selected and highlighted is stored under StateSelected | StateHighlighted = 5.
     * getObjectForCurrentState picks the entry to draw and falls back to StateNormal.
     */
    private HashMap<Integer, String> mTitles;
    private HashMap<Integer, UIImage> mImages;
    private HashMap<Integer, UIImage> mBackgroundImages;
    private HashMap<Integer, Integer> mTitleColors;

    private UIFont mTitleFont;
    private NSText.NSTextAlignment mTitleAlignment;
    private int mNumberOfLines;
    private NSParagraphStyle.NSLineBreakMode mLineBreakMode;

    /**
     * These are the content modes for the image and for the background image. onCreateView sets
     * both to SCALE. The contentMode attribute overrides only the first.
     */
    private UIViewContentMode mScaleMode;
    private UIViewContentMode mBackgroundScaleMode;

    /**
     * Content insets shrink the title and image rectangles. Background insets shrink only the
     * background rectangle.
     */
    private UIGeometry.UIEdgeInsets mContentEdgeInsets;
    private UIGeometry.UIEdgeInsets mTitleEdgeInsets;
    private UIGeometry.UIEdgeInsets mImageEdgeInsets;
    private UIGeometry.UIEdgeInsets mBackgroundEdgeInsets;

    private float mLineSpacing;

    private ArrayList<ActionTarget> mActionTargets;

    /**
     * This is set by touchesBegan and cleared once the touch drifts past the slop, ends or is
     * cancelled. While it is set, getObjectForCurrentState treats the button as highlighted.
     */
    private boolean mPressed;
    /**
     * This is set when a move goes past the slop, so that touchesEnded reports EventTouchCancel
     * instead of EventTouchUpInside.
     */
    private boolean mPressCancelled;
    /**
     * This is how far a touch may drift from mTouchPoint, in pixels, before the press is dropped.
     */
    private int mTouchSlop;
    /**
     * This is where the current touch began. touchesMoved measures drift from it, so touchesBegan
     * must run before touchesMoved.
     */
    private Point mTouchPoint;

    //--------------------------------------------------------------------------------

    public UIButton(Context context) {
        super(context);
        this.mEnabled = true;
        // Clearing the will-not-draw flag makes the framework call onDraw for this view.
        this.setWillNotDraw(false);
        // This turns on the view's sound-effect flag, which Android's own sound-effect playback
        // checks.
        this.setSoundEffectsEnabled(true);
    }

    /**
     * This constructor does the same setup as the one above, with the initial frame passed on to
     * UIView.
     */
    public UIButton(Context context, Rect frame) {
        super(context, frame);
        this.mEnabled = true;
        this.setWillNotDraw(false);
        this.setSoundEffectsEnabled(true);
    }

    public UIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mEnabled = true;
        this.setWillNotDraw(false);
        this.setSoundEffectsEnabled(true);
    }

    public UIButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mEnabled = true;
        this.setWillNotDraw(false);
        this.setSoundEffectsEnabled(true);
    }

    //--------------------------------------------------------------------------------

    protected void onCreateView(AttributeSet attrs) {

        super.onCreateView(attrs);

        // The maps and the action list are created here rather than in the constructors. The
        // per-state setters and onDraw would throw NullPointerException if they ran before this.
        this.mTitles = new HashMap<Integer, String>();
        this.mImages = new HashMap<Integer, UIImage>();
        this.mBackgroundImages = new HashMap<Integer, UIImage>();
        this.mTitleColors = new HashMap<Integer, Integer>();
        this.mActionTargets = new ArrayList<ActionTarget>();
        // The title is drawn on one line unless setNumberOfLines changes it.
        this.mNumberOfLines = 1;
        this.mScaleMode = UIViewContentMode.SCALE;
        this.mBackgroundScaleMode = UIViewContentMode.SCALE;

        // Opaque black under StateNormal gives every state a title color to fall back to, until an
        // attribute or setTitleColor replaces it.
        this.mTitleColors.put(StateNormal, Color.argb(255, 0, 0, 0));

        this.mContentEdgeInsets = new UIGeometry.UIEdgeInsets(0, 0, 0, 0);
        this.mBackgroundEdgeInsets = new UIGeometry.UIEdgeInsets(0, 0, 0, 0);

        // Attributes are applied after the defaults above so that any attribute present replaces
        // them.
        if (attrs != null) this.applyAttributes(attrs);

        // The slop is scaled to the screen density, so it is in pixels, the same unit as
        // MotionEvent coordinates.
        this.mTouchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
    }

    /**
     * Reads the library's custom-namespace attributes into the per-state maps. An attribute that
     * is absent leaves the existing entry or default untouched.
     */
    private void applyAttributes(AttributeSet attrs) {

        String value;

        int resourceId;

        // title

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "title");

        // Titles are stored as the raw attribute text.
        if (value != null) {
            this.mTitles.put(StateNormal, value);
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "highlightedTitle");

        if (value != null) {
            this.mTitles.put(StateHighlighted, value);
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "selectedTitle");

        if (value != null) {
            this.mTitles.put(StateSelected, value);
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "disabledTitle");

        if (value != null) {
            this.mTitles.put(StateDisabled, value);
        }

        // image

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "image");

        // Images are looked up by name. A name that resolves to no image leaves that state without
        // an entry.
        if (value != null) {
            UIImage image = UIImage.getResourceImageNamed(value);
            if (image != null)
                this.mImages.put(StateNormal, image);
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "highlightedImage");

        if (value != null) {
            UIImage image = UIImage.getResourceImageNamed(value);
            if (image != null)
                this.mImages.put(StateHighlighted, image);
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "selectedImage");

        if (value != null) {
            UIImage image = UIImage.getResourceImageNamed(value);
            if (image != null)
                this.mImages.put(StateSelected, image);
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "disabledImage");

        if (value != null) {
            UIImage image = UIImage.getResourceImageNamed(value);
            if (image != null)
                this.mImages.put(StateDisabled, image);
        }

        // background

        resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "background", 0);

        // Backgrounds are read as resource references, not names. getAttributeResourceValue
        // returns the default 0 when the attribute is missing or is not a reference, and 0 skips
        // the lookup.
        if (resourceId != 0) {
            UIImage image = UIImage.getResourceImageNamed(resourceId);
            if (image != null)
                this.mBackgroundImages.put(StateNormal, image);
        }

        resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "highlightedBackground", 0);

        if (resourceId != 0) {
            UIImage image = UIImage.getResourceImageNamed(resourceId);
            if (image != null)
                this.mBackgroundImages.put(StateHighlighted, image);
        }

        resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "selectedBackground", 0);

        if (resourceId != 0) {
            UIImage image = UIImage.getResourceImageNamed(resourceId);
            if (image != null)
                this.mBackgroundImages.put(StateSelected, image);
        }

        resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "disabledBackground", 0);

        if (resourceId != 0) {
            UIImage image = UIImage.getResourceImageNamed(resourceId);
            if (image != null)
                this.mBackgroundImages.put(StateDisabled, image);
        }

        // title color

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "titleColor");

        // AttributeUtils.getColorForValue converts the color text. The normal entry replaces the
        // black default set in onCreateView.
        if (value != null) {
            this.mTitleColors.put(StateNormal, AttributeUtils.getColorForValue(value));
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "highlightedTitleColor");

        if (value != null) {
            this.mTitleColors.put(StateHighlighted, AttributeUtils.getColorForValue(value));
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "selectedTitleColor");

        if (value != null) {
            this.mTitleColors.put(StateSelected, AttributeUtils.getColorForValue(value));
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "disabledTitleColor");

        if (value != null) {
            this.mTitleColors.put(StateDisabled, AttributeUtils.getColorForValue(value));
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "titleAlignment");

        if (value != null) {
            this.mTitleAlignment = NSText.NSTextAlignment.parseValue(value);
        }

        value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "contentMode");

        if (value != null) {
            // Only the image scale mode is set here. The background scale mode keeps its SCALE
            // default.
            this.mScaleMode = UIViewContentMode.parseValue(value);
        }

        // The title font is always assigned here, even with no font attributes, through the
        // fallbacks in getTitleFontWithAttributes.
        this.mTitleFont = this.getTitleFontWithAttributes(attrs);
    }

    /**
     * Builds the title font from titleFontName and titleTextSize. It falls back to the system font
     * when no name is given or the named font lookup returns null.
     */
    private UIFont getTitleFontWithAttributes(AttributeSet attrs) {

        UIFont font = null;

        String titleFontName = null;
        float titleTextSize = 0;

        if (attrs != null) {
            titleFontName = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "titleFontName");
        }

        if (titleFontName == null) {
            titleFontName = null;
        }

        if (attrs != null) {
            String ts = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "titleTextSize");
            // Every "pt" is stripped before parsing, so 12pt becomes 12.0f. Text that is still not
            // a number makes Float.parseFloat throw NumberFormatException. A missing attribute
            // leaves the size at 0.
            if (ts != null) titleTextSize = Float.parseFloat(ts.replace("pt", ""));
        }

        if (titleFontName != null) {
            font = UIFont.getFontWithName(titleFontName, titleTextSize);
        }

        if (font == null) {
            font = UIFont.getSystemFontOfSize(titleTextSize);
        }

        return font;
    }

    //--------------------------------------------------------------------------------

    public void setTitleFont(UIFont titleFont) {
        // Each setter in this group stores the value and calls invalidate so that the change is
        // redrawn.
        this.mTitleFont = titleFont;
        this.invalidate();
    }

    public UIFont getTitleFont() {
        return this.mTitleFont;
    }

    public void setTitleAlignment(NSText.NSTextAlignment alignment) {
        this.mTitleAlignment = alignment;
        this.invalidate();
    }

    public NSText.NSTextAlignment getTitleAlignment() {
        return this.mTitleAlignment;
    }

    public void setNumberOfLines(int numberOfLines) {
        this.mNumberOfLines = numberOfLines;
        this.invalidate();
    }

    public int getNumberOfLines() {
        return this.mNumberOfLines;
    }

    public void setLineBreakMode(NSParagraphStyle.NSLineBreakMode lineBreakMode) {
        this.mLineBreakMode = lineBreakMode;
        this.invalidate();
    }

    public NSParagraphStyle.NSLineBreakMode getLineBreakMode() {
        return this.mLineBreakMode;
    }

    //--------------------------------------------------------------------------------

    public void setScaleMode(UIViewContentMode scaleMode) {
        this.mScaleMode = scaleMode;
        this.invalidate();
    }

    public UIViewContentMode getScaleMode() {
        return this.mScaleMode;
    }

    public void setBackgroundScaleMode(UIViewContentMode backgroundScaleMode) {
        this.mBackgroundScaleMode = backgroundScaleMode;
        this.invalidate();
    }

    public UIViewContentMode getBackgroundScaleMode() {
        return this.mBackgroundScaleMode;
    }

    //--------------------------------------------------------------------------------

    public void setContentEdgeInsets(UIGeometry.UIEdgeInsets contentEdgeInsets) {
        // The inset setters do not invalidate. onDraw picks up new insets the next time it runs.
        this.mContentEdgeInsets = contentEdgeInsets;
    }

    public UIGeometry.UIEdgeInsets getContentEdgeInsets() {
        return this.mContentEdgeInsets;
    }

    public void setTitleEdgeInsets(UIGeometry.UIEdgeInsets titleEdgeInsets) {
        this.mTitleEdgeInsets = titleEdgeInsets;
    }

    public UIGeometry.UIEdgeInsets getTitleEdgeInsets() {
        return this.mTitleEdgeInsets;
    }

    public void setImageEdgeInsets(UIGeometry.UIEdgeInsets imageEdgeInsets) {
        this.mImageEdgeInsets = imageEdgeInsets;
    }

    public UIGeometry.UIEdgeInsets getImageEdgeInsets() {
        return this.mImageEdgeInsets;
    }

    public void setBackgroundEdgeInsets(UIGeometry.UIEdgeInsets backgroundEdgeInsets) {
        this.mBackgroundEdgeInsets = backgroundEdgeInsets;
    }

    public UIGeometry.UIEdgeInsets getBackgroundEdgeInsets() {
        return this.mBackgroundEdgeInsets;
    }

    //--------------------------------------------------------------------------------

    public void setEnabled(boolean enabled) {
        // Besides the flag that getObjectForCurrentState reads, this also toggles the view's
        // user-interaction flag.
        this.mEnabled = enabled;
        this.setUserInteractionEnabled(enabled);
        this.invalidate();
    }

    public boolean isEnabled() {
        return this.mEnabled;
    }

    public void setHighlighted(boolean highlighted) {
        // getObjectForCurrentState treats mHighlighted and mPressed the same way, so a highlighted
        // button draws like a pressed one.
        this.mHighlighted = highlighted;
        this.invalidate();
    }

    public boolean isHighlighted() {
        return this.mHighlighted;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
        this.invalidate();
    }

    public boolean isSelected() {
        return this.mSelected;
    }

    //--------------------------------------------------------------------------------

    public void setTitle(String title, int state) {
        // state may combine flags, for example StateSelected | StateDisabled = 6. A null title is
        // stored as well, and onDraw treats it as no title.
        this.mTitles.put(state, title);
        this.invalidate();
    }

    public String getTitle(int state) {
        // Returns only the exact entry for state, or null, without the fallback that drawing uses.
        return this.mTitles.get(state);
    }

    //--------------------------------------------------------------------------------

    public void setImage(UIImage image, int state) {
        this.mImages.put(state, image);
        this.invalidate();
    }

    public UIImage getImage(int state) {
        return this.mImages.get(state);
    }

    //--------------------------------------------------------------------------------

    public void setBackgroundImage(UIImage image, int state) {
        this.mBackgroundImages.put(state, image);
        this.invalidate();
    }

    public UIImage getBackgroundImage(int state) {
        return this.mBackgroundImages.get(state);
    }

    //--------------------------------------------------------------------------------

    public void setTitleColor(int color, int state) {
        this.mTitleColors.put(state, color);
        this.invalidate();
    }

    /**
     * Tries the exact state, then StateNormal, then black. Unlike drawing, it never tries a
     * partial key such as StateHighlighted for StateSelected | StateHighlighted.
     */
    public int getTitleColor(int state) {
        Integer color = this.mTitleColors.get(state);
        if (color == null) color = this.mTitleColors.get(StateNormal);
        return color != null ? color : Color.BLACK;
    }

    //--------------------------------------------------------------------------------

    public void addTargetWithAction(Object target, String action, int controlEvents) {
        // A new entry is added on every call, so registering the same target and action twice
        // makes the action run twice. controlEvents is a bitmask, for example EventTouchDown |
        // EventTouchUpInside = 3.
        ActionTarget at = new ActionTarget();
        at.target = target;
        at.action = action;
        at.events = controlEvents;
        this.mActionTargets.add(at);
    }

    public void removeTargetWithAction(Object target, String action, int controlEvents) {
        // The loop runs over a copy so that entries can be removed from mActionTargets without a
        // ConcurrentModificationException.
        ArrayList<ActionTarget> actionTargets = new ArrayList<ActionTarget>(this.mActionTargets);
        for (ActionTarget at : actionTargets) {
            // The target must be the same object, compared by identity. The mask must equal the
            // registered one exactly, so removing with 2 leaves an entry registered with 3.
            if (at.target != target) continue;
            if (at.events != controlEvents) continue;
            // A null action removes every action of that target and mask.
            if (action != null && !action.equals(at.action)) continue;
            this.mActionTargets.remove(at);
        }
    }

    //--------------------------------------------------------------------------------

    protected void onDraw(Canvas canvas) {

        String title;
        UIImage image;
        UIImage backgroundImage;
        int titleColor;

        // The background is drawn first so that the title and image paint over it.
        backgroundImage = this.getObjectForCurrentState(this.mBackgroundImages, null);

        if (backgroundImage != null) {
            Rect backgroundFrame = this.getBackgroundBounds();
            Drawable drawable = backgroundImage.getDrawable();
            ImageUtils.drawInRect(drawable, backgroundImage.getScale(), canvas, backgroundFrame, this.mBackgroundScaleMode, false);
        }

        title = this.getObjectForCurrentState(this.mTitles, null);
        image = this.getObjectForCurrentState(this.mImages, null);

        // An empty title counts as no title. In that case only the image is drawn, inside the
        // image bounds.
        if (title != null && title.length() > 0) {
            // StateNormal always holds a color from onCreateView on, so the black default here is
            // only reached after release has cleared the colors.
            titleColor = this.getObjectForCurrentState(this.mTitleColors, Color.BLACK);
            if (image != null) {
                // With both a title and an image, both are laid out together in the title bounds.
                // The last argument passed is 5 dp converted to pixels.
                NSString.drawInRectWithImage(title, image, canvas,
                        this.getTitleBounds(), this.mTitleFont, titleColor,
                        this.mLineSpacing, this.mLineBreakMode,
                        this.mTitleAlignment, this.mNumberOfLines, this.mScaleMode,
                        true, DisplayUtils.DP2PX(5.0f));
            }
            else {
                NSString.drawInRect(title, canvas, this.getTitleBounds(), this.mTitleFont, titleColor, this.mLineSpacing, this.mLineBreakMode, this.mTitleAlignment, this.mNumberOfLines);
            }
        }
        else {
            if (image != null) {
                Drawable drawable = image.getDrawable();
                ImageUtils.drawInRect(drawable, image.getScale(), canvas, this.getImageBounds(), this.mScaleMode, true);
            }
        }
    }

    //--------------------------------------------------------------------------------

    protected Rect getBackgroundBounds() {
        // Shrinks the view bounds by the background insets: bounds (0, 0, 100, 40) with insets of
        // 5 on every side give (5, 5, 90, 30). The result is not clamped, so insets larger than
        // the view give a negative width or height.
        Rect bounds = this.getBounds();
        float bx = bounds.x + this.mBackgroundEdgeInsets.left;
        float by = bounds.y + this.mBackgroundEdgeInsets.top;
        float bwidth = bounds.width - (this.mBackgroundEdgeInsets.left + this.mBackgroundEdgeInsets.right);
        float bheight = bounds.height - (this.mBackgroundEdgeInsets.top + this.mBackgroundEdgeInsets.bottom);
        return new Rect(bx, by, bwidth, bheight);
    }

    /**
     * The image rectangle comes from the content insets, using the same arithmetic as the
     * background rectangle.
     */
    protected Rect getImageBounds() {
        Rect bounds = this.getBounds();
        float ix = bounds.x + this.mContentEdgeInsets.left;
        float iy = bounds.y + this.mContentEdgeInsets.top;
        float iwidth = bounds.width - (this.mContentEdgeInsets.left + this.mContentEdgeInsets.right);
        float iheight = bounds.height - (this.mContentEdgeInsets.top + this.mContentEdgeInsets.bottom);
        return new Rect(ix, iy, iwidth, iheight);
    }

    /**
     * The title rectangle uses the same content insets, so it matches the image rectangle.
     */
    protected Rect getTitleBounds() {
        Rect bounds = this.getBounds();
        float tx = bounds.x + this.mContentEdgeInsets.left;
        float ty = bounds.y + this.mContentEdgeInsets.top;
        float twidth = bounds.width - (this.mContentEdgeInsets.left + this.mContentEdgeInsets.right);
        float theight = bounds.height - (this.mContentEdgeInsets.top + this.mContentEdgeInsets.bottom);
        return new Rect(tx, ty, twidth, theight);
    }

    /**
     * Returns the first non-null entry, trying the most specific state keys first. A press counts
     * as highlighted. If a disabled lookup finds nothing, the search continues through the enabled
     * rules, so a disabled button with no disabled entries draws its normal one. For example, a
     * disabled, selected, unpressed button tries key 6, then 4, then 0, then defaultObject.
     */
    private <T> T getObjectForCurrentState(HashMap<Integer, T> objects, T defaultObject) {

        T object;

        if (!this.mEnabled) {
            // disabled일 때,
            if (this.mPressed || this.mHighlighted) {
                // Disabled and pressed: the keys tried are Highlighted | Disabled = 3, then
                // Disabled = 2.
                object = objects.get(StateHighlighted | StateDisabled);
                if (object != null) return object;
                object = objects.get(StateDisabled);
                if (object != null) return object;
            }
            else {
                if (this.mSelected) {
                    object = objects.get(StateSelected | StateDisabled);
                    if (object != null) return object;
                }
                else {
                    object = objects.get(StateDisabled);
                    if (object != null) return object;
                }
            }
        }

        // selected 일 때,
        if (this.mSelected) {
            // Selected and pressed: the keys tried are Selected | Highlighted = 5, then
            // Highlighted = 1, then Selected = 4.
            if (this.mPressed || this.mHighlighted) {
                object = objects.get(StateSelected | StateHighlighted);
                if (object != null) return object;
                object = objects.get(StateHighlighted);
                if (object != null) return object;
                object = objects.get(StateSelected);
                if (object != null) return object;
            }
            else {
                object = objects.get(StateSelected);
                if (object != null) return object;
                object = objects.get(StateSelected);
                if (object != null) return object;
            }
        }

        // 눌렀거나 highlight 일 때,
        if (this.mPressed || this.mHighlighted) {
            object = objects.get(StateHighlighted);
            if (object != null) return object;
            object = objects.get(StateHighlighted);
            if (object != null) return object;
        }

        // 그 외 (normal state)
        object = objects.get(StateNormal);
        if (object != null) return object;

        // This is reached when not even StateNormal has an entry. A button with no images returns
        // null here and draws no image.
        return defaultObject;
    }

    //--------------------------------------------------------------------------------

    protected void invokeAction(int event) {
        // Calls each target whose registered mask shares a bit with event. An entry registered for
        // 3 fires on EventTouchUpInside = 2 because 3 & 2 = 2.
        for (ActionTarget at : this.mActionTargets) {
            if ((at.events & event) != 0) {
                try {
                    // action must name a public method of the target's class, inherited ones
                    // included, that takes one View parameter. The button itself is passed as that
                    // argument. A lookup or invocation failure is printed, and the remaining
                    // targets still run.
                    Method method = at.target.getClass().getMethod(at.action, View.class);
                    method.invoke(at.target, this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void touchesBegan(MotionEvent event) {
        this.mTouchPoint = new Point(event.getX(), event.getY());
        // The pressed flag is set at once. The redraw that shows it and EventTouchDown both wait
        // for the delay of 40 passed to BaseKit.performBlockAfterDelay.
        this.mPressed = true;
        BaseKit.performBlockAfterDelay(40, new Runnable() {
            public void run() {
                // The delayed block does not check mPressed, so EventTouchDown fires for every
                // touch that began.
                UIButton.this.invalidate();
                UIButton.this.invokeAction(UIControl.EventTouchDown);
            }
        });
    }

    public void touchesMoved(MotionEvent event) {
        float dx = event.getX() - this.mTouchPoint.x;
        float dy = event.getY() - this.mTouchPoint.y;
        // Drift past the slop on either axis drops the press for the rest of the gesture, and
        // moving back inside does not restore it. With a slop of 16, a drift of (10, 20) drops it
        // because 20 > 16.
        if (Math.abs(dx) > this.mTouchSlop || Math.abs(dy) > this.mTouchSlop) {
            this.mPressed = false;
            this.mPressCancelled = true;
            this.invalidate();
        }
    }

    public void touchesEnded(MotionEvent event) {
        // A press still held at touch-up plays the click sound and fires EventTouchUpInside. A
        // press dropped by movement fires EventTouchCancel.
        if (this.mPressed) {
            this.playClickSound();
            this.invokeAction(UIControl.EventTouchUpInside);
        }
        if (this.mPressCancelled) {
            this.invokeAction(UIControl.EventTouchCancel);
        }
        // Both flags are reset so that the next touch starts with no press, and the redraw removes
        // the pressed look.
        this.mPressed = false;
        this.mPressCancelled = false;
        this.invalidate();
    }

    public void touchesCancelled(MotionEvent event) {
        this.mPressed = false;
        this.mPressCancelled = false;
        this.invalidate();
        // EventTouchCancel is reported here whether or not movement had already dropped the press.
        this.invokeAction(UIControl.EventTouchCancel);
    }

    //--------------------------------------------------------------------------------

    public void release() {

        super.release();

        // The maps stay allocated, so the setters keep working afterwards. Until entries are set
        // again, onDraw draws nothing and getTitleColor returns black.
        this.mTitles.clear();
        this.mImages.clear();
        this.mBackgroundImages.clear();
        this.mTitleColors.clear();

    }

    //--------------------------------------------------------------------------------

}
