/*
 * Draws a string itself instead of relying on a text widget. onCreateView sets defaults, then
 * overrides them from XML attributes for text, color, line count, alignment and break mode.
 * Setters store a value and mostly call invalidate. onDraw passes the text and its inset bounds to
 * NSString.drawInRect. getSizeThatFits measures the same text with NSString.getBoundingSize and
 * adds the content insets, which gives the size sizeToFit uses.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class UILabel extends UIView {

    private String mText;
    private UIFont mFont;
    private float mLineSpacing;
    private NSParagraphStyle.NSLineBreakMode mLineBreakMode;
    private NSText.NSTextAlignment mTextAlignment;
    private int mNumberOfLines;
    private int mTextColor;
    private int mHiddenColor;
    private int mShadowColor;
    private Size mShadowOffset;
    private UIGeometry.UIEdgeInsets mContentEdgeInsets;

    // region Constructor
    public UILabel(Context context) {
        super(context);
    }

    public UILabel(Context context, Rect frame) {
        super(context, frame);
    }

    public UILabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UILabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    // endregion

    // region UIView LifeCycle
    protected void onCreateView(AttributeSet attrs) {
        // Defaults are set before the attributes are read, so values from XML override them.
        super.onCreateView(attrs);

        mNumberOfLines = 1;
        mTextColor = Color.argb(255, 0, 0, 0);
        mHiddenColor = Color.argb(255, 154, 154, 154);
        mShadowColor = Color.argb(0, 0, 0, 0);
        mShadowOffset = new Size(0, 0);
        mContentEdgeInsets = new UIGeometry.UIEdgeInsets(0, 0, 0, 0);

        mFont = UIView.getFontWithAttributes(attrs);

        if (attrs != null) {
            applyAttributes(attrs);
        }

        // Clears the will-not-draw flag so onDraw is invoked for this view.
        setWillNotDraw(false);
        // Labels ignore interaction unless it is enabled again.
        setUserInteractionEnabled(false);
    }

    /**
     * Reads raw string values from the app's attribute namespace. Any attribute that is absent
     * leaves its default in place, and each present value is parsed by its own helper.
     */
    private void applyAttributes(AttributeSet attrs) {
        String attr;

        // text
        attr = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "text");
        if (attr != null) {
            mText = attr;
        }

        // text color
        attr = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "textColor");
        if (attr != null) {
            mTextColor = AttributeUtils.getColorForValue(attr);
        }

        // number of lines : default is 1.
        attr = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "numberOfLines");
        if (attr != null) {
            mNumberOfLines = NSString.integerValue(attr);
        }

        attr = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "textAlignment");
        if (attr != null) {
            mTextAlignment = NSText.NSTextAlignment.parseValue(attr);
        }

        attr = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "lineBreakMode");
        if (attr != null) {
            mLineBreakMode = NSParagraphStyle.NSLineBreakMode.parseValue(attr);
        }
    }

    public Size getSizeThatFits() {
        Size textSize = new Size(0, 0);

        // The text is measured within the current inset bounds. With null text only the insets
        // count. For example, text measured at 80x20 with insets 4, 4, 2, 2 gives 88x24.
        if (mText != null) {
            Rect textBounds = getTextBounds();

            textSize = NSString.getBoundingSize(mText, textBounds.size(), mFont, mLineSpacing, mLineBreakMode, mNumberOfLines);
        }

        float totalWidth = textSize.width + (mContentEdgeInsets.left + mContentEdgeInsets.right);
        float totalHeight = textSize.height + (mContentEdgeInsets.top + mContentEdgeInsets.bottom);

        return new Size(totalWidth, totalHeight);
    }
    // endregion

    // region Customize appearance
    /*
     * Customize appearance of UILabel
     */
    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public String getText() {
        return mText;
    }

    public void setFont(UIFont font) {
        mFont = font;
        invalidate();
    }

    public UIFont getFont() {
        return mFont;
    }

    public void setLineSpacing(float lineSpacing) {
        mLineSpacing = lineSpacing;
        invalidate();
    }

    public float getLineSpacing() {
        return mLineSpacing;
    }

    public void setLineBreakMode(NSParagraphStyle.NSLineBreakMode lineBreakMode) {
        mLineBreakMode = lineBreakMode;
        invalidate();
    }

    public NSParagraphStyle.NSLineBreakMode getLineBreakMode() {
        return mLineBreakMode;
    }

    public void setTextAlignment(NSText.NSTextAlignment textAlignment) {
        mTextAlignment = textAlignment;
        invalidate();
    }

    /**
     * Kept separate from View's int-based getTextAlignment, which this label's enum value does not
     * feed.
     */
    public NSText.NSTextAlignment getTextAlignment2() {
        return mTextAlignment;
    }

    public void setNumberOfLines(int numberOfLines) {
        mNumberOfLines = numberOfLines;
        // Require view to be redrawn
        invalidate();
    }

    public int getNumberOfLines() {
        return mNumberOfLines;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        // Require view to be redrawn
        invalidate();
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setHiddenColor(int hiddenColor) {
        mHiddenColor = hiddenColor;
        // Require view to be redrawn
        invalidate();
    }

    public int getHiddenColor() {
        return mHiddenColor;
    }

    public void setShadowColor(int shadowColor) {
        mShadowColor = shadowColor;
        // Require view to be redrawn
        invalidate();
    }

    public int getShadowColor() {
        return mShadowColor;
    }

    public void setShadowOffset(Size shadowOffset) {
        mShadowOffset = shadowOffset;
        // Require view to be redrawn
        invalidate();
    }

    public Size getShadowOffset() {
        return mShadowOffset;
    }

    public void setContentEdgeInsets(UIGeometry.UIEdgeInsets contentEdgeInsets) {
        // Does not invalidate, so new insets show up only on the next redraw or measurement.
        mContentEdgeInsets = contentEdgeInsets;
    }

    public UIGeometry.UIEdgeInsets getContentEdgeInsets() {
        return mContentEdgeInsets;
    }
    // endregion

    // region Drawing and Updating the View
    // drawRect()
    protected void onDraw(Canvas canvas) {
        // Null text draws nothing. Otherwise the text is laid out inside the bounds minus the
        // content insets.
        if (mText != null) {
            NSString.drawInRect(mText, canvas, getTextBounds(),
                    mFont, mTextColor, mLineSpacing, mLineBreakMode, mTextAlignment, mNumberOfLines);
        }
    }

    /*
     * Bounds inset by the content edge insets
     */
    protected Rect getTextBounds() {
        // Example: bounds 100x40 with insets left 10, right 10, top 5, bottom 5 give a rectangle
        // moved by (10, 5) and sized 80x30. Insets larger than the bounds give a negative size,
        // which is passed on as it is.
        Rect bounds = getBounds();

        float x = bounds.x + mContentEdgeInsets.left;
        float y = bounds.y + mContentEdgeInsets.top;
        float width = bounds.width - (mContentEdgeInsets.left + mContentEdgeInsets.right);
        float height = bounds.height - (mContentEdgeInsets.top + mContentEdgeInsets.bottom);
        return new Rect(x, y, width, height);
    }
    // endregion

    // region LifeCycle
    public void release() {
    }
    // endregion


}
