/*
 * A non-interactive text view that wraps a BKLabel child filling its bounds and forwards text,
 * font, spacing, alignment, colors, shadow and padding to it. setObject reads each setting from
 * the object's properties and falls back to the label's current value, then fits the height if
 * fitsWhenLoading allows. The static getSizeWithHelper measures text before any view exists. It
 * adds padding only on axes with no explicit length and rounds up. performAction adds "append" and
 * "remove" editing of the text, and startActivityIndicator can show a waiting text instead of the
 * inherited indicator.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSParagraphStyle;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIGeometry;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusLabel extends PapyrusObjectView {
    protected BKLabel mLabel;

    private int mTextColor;
    private int mShadowColor;
    private String mWaitingText;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentClientRect) {
        String text = helper.valueForProperty("text");
        UIFont font = helper.resolveFontForProperty("font", "1");
        float maxWidth = 0;
        NSParagraphStyle.NSLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", NSParagraphStyle.NSLineBreakMode.CharWrapping);
        int numberOfLines = helper.intValueForProperty("number-of-lines", 1);

        Size size = getSizeForLabel(text, font, maxWidth, lineBreakMode, numberOfLines, helper);

        Side contentPadding = helper.resolveSideForProperty("content-padding");
        // Padding is added only on an axis whose length resolves to 0. Example: left and right
        // padding of 4 with no "width" adds 8 to the width.
        if (!contentPadding.equals(new Side(0, 0, 0, 0))) {
            if (helper.resolveLengthForProperty("width") == 0) {
                size.width += contentPadding.left + contentPadding.right;
            }
            if (helper.resolveLengthForProperty("height") == 0) {
                size.height += contentPadding.top + contentPadding.bottom;
            }
        }

        // Rounds up to whole units, so a measured 120.3 becomes 121.
        size.width = (float)Math.ceil(size.width);
        size.height = (float)Math.ceil(size.height);
        return size;
    }

    public PapyrusLabel(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
        // Starting colors are stored so setObject's colorForProperty lookups have defaults when
        // the properties are absent.
        mTextColor = Color.BLACK;
        mShadowColor = Color.TRANSPARENT;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mLabel = new BKLabel(getContext(), getBounds());
        // Flexible sizing keeps the label matched to this view when its bounds change.
        mLabel.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize); // flexible width and height
        mLabel.setBackgroundColor(Color.TRANSPARENT);
        mLabel.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.CharWrapping);
        mLabel.setNumberOfLines(1);
        addView(mLabel);
    }

    @Override
    public Size getSizeThatFits() {
        // Apply the new bounds, if it has been changed
        // (offset isn't included)
        Rect bounds = mLabel.getBounds();
        Rect myBounds = getBounds();
        if (!bounds.equals(myBounds.size())) {
            mLabel.setBounds(myBounds);
        }
        return mLabel.getSizeThatFits();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        setText(valueForProperty("text", null));
        setWaitingText(valueForProperty("waiting-text", null));
        setFont(helper.resolveFontForProperty("font", "1"));
        setLineSpacing(helper.resolveLengthForProperty("line-spacing"));
        // Each lookup defaults to the label's current setting, so a missing property keeps what
        // initSubviews set.
        setLineBreakMode(lineBreakModeForProperty("line-break-mode", mLabel.getLineBreakMode()));
        setNumberOfLines(intValueForProperty("number-of-lines", mLabel.getNumberOfLines()));
        setTextAlignment(textAlignmentForProperty("text-align", mLabel.getTextAlignment2()));
        setTextColor(colorForProperty("text-color", mTextColor));
        setShadowColor(colorForProperty("shadow-color", mShadowColor));
        setShadowOffset(sizeForProperty("shadow-offset", mLabel.getShadowOffset()));
        setContentPadding(helper.resolveSideForProperty("content-padding"));
        if (fitsWhenLoading()) {
            fitContent();
        }
    }

    public void setText(String text) {
        mLabel.setText(text);
    }
    public String getText() {
        return mLabel.getText();
    }

    public void setWaitingText(String waitingText) {
        mWaitingText = waitingText;
    }
    public String getWaitingText() {
        return mWaitingText;
    }

    public void setFont(UIFont font) {
        mLabel.setFont(font);
    }
    public UIFont getFont() {
        return mLabel.getFont();
    }

    public void setLineSpacing(float lineSpacing) {
        mLabel.setLineSpacing(lineSpacing);
    }
    public float getLineSpacing() {
        return mLabel.getLineSpacing();
    }

    public void setLineBreakMode(NSParagraphStyle.NSLineBreakMode lineBreakMode) {
        mLabel.setLineBreakMode(lineBreakMode);
    }
    public NSParagraphStyle.NSLineBreakMode getLineBreakMode() {
        return mLabel.getLineBreakMode();
    }

    public void setTextAlignment(NSText.NSTextAlignment textAlignment) {
        mLabel.setTextAlignment(textAlignment);
    }
    public NSText.NSTextAlignment getTextAlignment2() {
        return mLabel.getTextAlignment2();
    }

    public void setNumberOfLines(int numberOfLines) {
        mLabel.setNumberOfLines(numberOfLines);
    }
    public int getNumberOfLines() {
        return mLabel.getNumberOfLines();
    }

    public void setTextColor(int color) {
        // The text color is also kept in a field, and getTextColor returns that field.
        // getShadowColor instead reads the label.
        mTextColor = color;
        mLabel.setTextColor(color);
    }
    public int getTextColor() {
        return mTextColor;
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
        mLabel.setShadowColor(color);
    }
    public int getShadowColor() {
        return mLabel.getShadowColor();
    }

    public void setShadowOffset(Size offset) {
        mLabel.setShadowOffset(offset);
    }
    public Size getShadowOffset() {
        return mLabel.getShadowOffset();
    }

    public void setContentPadding(Side padding) {
        // Side's top, right, bottom, left order is carried over unchanged into the insets.
        mLabel.setContentEdgeInsets(new UIGeometry.UIEdgeInsets(padding.top, padding.right, padding.bottom, padding.left));
    }
    public Side getContentPadding() {
        float top = mLabel.getContentEdgeInsets().top;
        float right = mLabel.getContentEdgeInsets().right;
        float bottom = mLabel.getContentEdgeInsets().bottom;
        float left = mLabel.getContentEdgeInsets().left;
        return new Side(top, right, bottom, left);
    }

    @Override
    public void didActivate() {
        super.didActivate();
        updateStatus();
    }

    @Override
    public void didResume() {
        super.didResume();
        // Status is refreshed on resume as well as on activation.
        updateStatus();
    }

    @Override
    public String getValue() {
        // Only null text falls back to the superclass; an empty string is returned as it is.
        return (getText() != null) ? getText() : super.getValue();
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties,key);
            if (key.equals("text")) {
                setText(value);
            }
        }
    }

    @Override
    public void fitContent() {
        // Only the fitted height is used. The label keeps its current width and is placed at 0,0.
        Size size =  mLabel.getSizeThatFits();

        float width = mLabel.getBounds().width;
        float height = size.height;
        mLabel.setFrame(new Rect(0, 0, width, height));
    }

    @Override
    public void startActivityIndicator() {
        // With no waiting text, a single space is shown while the inherited indicator starts. With
        // a waiting text, only that text is shown and the indicator is not started.
        String text = (mWaitingText != null) ? mWaitingText : " ";
        setText(text);

        if (mWaitingText == null) {
            super.startActivityIndicator();
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams arguments) {
        // Example: text "12" with "append" of "3" becomes "123". If the current text is null, the
        // appended string alone is set.
        if (action.equals("append")) {
            String string = arguments.valueForProperty("text");
            if (string != null) {
                if (getText() != null) {
                    setText(String.format("%s%s", getText(), string));
                } else {
                    setText(string);
                }
            }
        } else if (action.equals("remove")) {
            // "remove" drops the last character, so "123" becomes "12"; null or empty text is left
            // unchanged.
            if (getText() != null && getText().length() > 0) {
                setText(getText().substring(0, getText().length() - 1));
            }
        } else {
            super.performAction(action, arguments);
        }
    }

    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);
    }

    @Override
    public void release() {
        super.release();
    }
}
