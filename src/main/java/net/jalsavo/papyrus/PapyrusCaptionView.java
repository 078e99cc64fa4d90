/*
 * Shows a caption and an optional subcaption as two word-wrapping labels stacked in one view, with
 * 4dp padding on each side and a 4dp gap between the labels when both have text. The static height
 * methods measure text with NSString.getBoundingSize; layoutSubviews and getHeightThatFits use the
 * same measurement to place and size the labels. Colors are stored separately from the labels so
 * that a theme can be applied on top of them.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSParagraphStyle.NSLineBreakMode;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSText.NSTextAlignment;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCaptionView extends BKView {
	
	private UILabel mCaptionLabel;
	private UILabel mSubcaptionLabel;
	
	private int mCaptionColor;
	private int mSubcaptionColor;
	
	private NSTextAlignment mTextAlignment;
	
	private String mTheme;

	@SuppressWarnings("deprecation")
	public static float getHeightThatFitsInWidth(float width, String caption, String subcaption, UIFont captionFont, UIFont subcaptionFont) {
		float width2 = width - DisplayUtils.DP2PX(4*2);
		
		float h1 = getHeightThatFitsInWidth(Math.max(width2, 0), caption, captionFont);
		float h2 = getHeightThatFitsInWidth(Math.max(width2, 0), subcaption, subcaptionFont);
		float h3 = h1 + h2 + ((h1>0 && h2>0)?8:0);
		
		return h3 > 0 ? h3 + DisplayUtils.DP2PX(4*2) : h3;
	}
	
	/**
	 * Measures wrapped text against a height limit of 10000; null or empty text gives 0 without
	 * measuring.
	 */
	public static float getHeightThatFitsInWidth(float width, String string, UIFont font) {
		Size size = new Size(0, 0);
		
		if (string!=null && string.length()>0) {
			size = NSString.getBoundingSize(string, new Size(width, 10000), font, 0, NSLineBreakMode.WordWrapping, 0);
		}
		
		return size.height;
	}
	
	public PapyrusCaptionView(Context context) {
		super(context);
	}
	
	public PapyrusCaptionView(Context context, Rect frame) {
		super(context, frame);
	}
	
	public PapyrusCaptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PapyrusCaptionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void initAttributes() {
		super.initAttributes();
		
		setBackgroundColor(0);
		
		mCaptionColor = Color.argb(255,20,20,20);
		mSubcaptionColor = Color.argb(255,40,40,40);
		
		mTextAlignment = NSTextAlignment.Left;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void initSubviews() {
		super.initSubviews();
		
		// caption
		
		mCaptionLabel = new UILabel(getContext());
		mCaptionLabel.setAutoresizingMask(UIView.UIViewAutoresizingNone);
		mCaptionLabel.setMinimumWidth(0);
		mCaptionLabel.setMinimumHeight(0);
		mCaptionLabel.setPadding(0, 0, 0, 0);
		mCaptionLabel.setTextColor(mCaptionColor);
		mCaptionLabel.setNumberOfLines(0);
		mCaptionLabel.setTextAlignment(mTextAlignment);
		mCaptionLabel.setLineBreakMode(NSLineBreakMode.WordWrapping);
		
		addView(mCaptionLabel);
		
		// subcaption
		
		mSubcaptionLabel = new UILabel(getContext());
		mSubcaptionLabel.setAutoresizingMask(UIView.UIViewAutoresizingNone);
		mSubcaptionLabel.setMinimumWidth(0);
		mSubcaptionLabel.setMinimumHeight(0);
		mSubcaptionLabel.setPadding(0, 0, 0, 0);
		mSubcaptionLabel.setTextColor(mSubcaptionColor);
		mSubcaptionLabel.setNumberOfLines(0);
		mSubcaptionLabel.setTextAlignment(mTextAlignment);
		mSubcaptionLabel.setLineBreakMode(NSLineBreakMode.WordWrapping);
		
		addView(mSubcaptionLabel);
	}
	
	@Override
	protected void layoutSubviews() {
		super.layoutSubviews();
		
		float width = getBounds().width - DisplayUtils.DP2PX(4*2);
		float h1 = getHeightThatFitsInWidth(Math.max(width, 0), mCaptionLabel.getText(), mCaptionLabel.getFont());
		float h2 = getHeightThatFitsInWidth(Math.max(getBounds().width - DisplayUtils.DP2PX(4*2), 0), mSubcaptionLabel.getText(), mSubcaptionLabel.getFont());
		// 1 only when both labels have text, which turns on the 4dp gap below.
		int npack = (h1>0 && h2>0)?1:0;
		
		float x = DisplayUtils.DP2PX(4);
		float y = DisplayUtils.DP2PX(4);
		width = getBounds().width - DisplayUtils.DP2PX(4*2);
		
		// A frame is reset only when the label's size differs, or, for the subcaption, when its y
		// differs.
		if (!UIView.getBounds(mCaptionLabel).size().equals(new Size(width, h1))) {
			UIView.setFrame(mCaptionLabel, new Rect(x, y, width, h1));
		}
		
		x = DisplayUtils.DP2PX(4);
		// The subcaption starts below the caption's current frame, so when a text is empty its
		// height of 0 stacks the other label at the top padding.
		y = UIView.getFrame(mCaptionLabel).y + h1 + DisplayUtils.DP2PX(npack!=0 ? 4 : 0);
		width = getBounds().width - DisplayUtils.DP2PX(4*2);
		
		if (!UIView.getBounds(mSubcaptionLabel).size().equals(new Size(width, h2)) || UIView.getFrame(mSubcaptionLabel).y != y) {
			UIView.setFrame(mSubcaptionLabel, new Rect(x, y, width, h2));
		}
	}
	
	public void setCaption(String caption) {
		mCaptionLabel.setText(caption);
		
		// Text and font changes can alter the measured heights, so they request a new layout;
		// color and alignment changes do not.
		requestLayout();
	}
	
	public String getCaption() {
		return mCaptionLabel.getText().toString();
	}
	
	public void setSubcaption(String subcaption) {
		mSubcaptionLabel.setText(subcaption);
		
		requestLayout();
	}
	
	public String getSubcaption() {
		return mSubcaptionLabel.getText().toString();
	}
	
	public void setCaptionColor(int color) {
		mCaptionColor = color;
		
		// The raw color is set on the label directly, without passing through the current theme.
		mCaptionLabel.setTextColor(color);
	}
	
	public int getCaptionColor() {
		return mCaptionColor;
	}
	
	public void setSubcaptionColor(int color) {
		mSubcaptionColor = color;
		
		mSubcaptionLabel.setTextColor(color);
	}
	
	public int getSubcaptionColor() {
		return mSubcaptionColor;
	}
	
	public void setCaptionFont(UIFont font) {
		mCaptionLabel.setFont(font);

		requestLayout();
	}
	
	public UIFont getCaptionFont() {
		return mCaptionLabel.getFont();
	}
	
	public void setSubcaptionFont(UIFont font) {
		mSubcaptionLabel.setFont(font);

		requestLayout();
	}
	
	public UIFont getSubcaptionFont() {
		return mSubcaptionLabel.getFont();
	}
	
	public void setTextAlignment(NSTextAlignment textAlignment) {
		mTextAlignment = textAlignment;
		
		mCaptionLabel.setTextAlignment(mTextAlignment);
		mSubcaptionLabel.setTextAlignment(mTextAlignment);
	}
	
	public NSTextAlignment getTextAlignment2() {
		return mTextAlignment;
	}
	
	public void setTheme(String theme) {
		mTheme = theme;
		
		applyTheme(theme);
	}
	
	public String getTheme() {
		return mTheme;
	}
	
	@Override
	public Size getSizeThatFits() {
		float width = getBounds().width;
		float height = getHeightThatFits();
		return new Size(width, height);
	}

	/**
	 * The stored colors are passed in as the base for each theme, and the fields themselves are
	 * left unchanged.
	 */
	protected void applyTheme(String theme) {
		mCaptionLabel.setTextColor(PapyrusUtil.getColorForTheme(theme, mCaptionColor));
		mSubcaptionLabel.setTextColor(PapyrusUtil.getColorForTheme(theme, mSubcaptionColor));
	}
	
	public float getHeightThatFits() {
		// Unlike the static measure, the width here is not clamped at 0.
		float h1 = getHeightThatFitsInWidth(getBounds().width - DisplayUtils.DP2PX(4*2), mCaptionLabel.getText(), mCaptionLabel.getFont());
		float h2 = getHeightThatFitsInWidth(getBounds().width - DisplayUtils.DP2PX(4*2), mSubcaptionLabel.getText(), mSubcaptionLabel.getFont());
		float h3 = h1 + h2 + DisplayUtils.DP2PX(h1>0 && h2>0 ? 4*2 : 0);
		return h3 > 0 ? h3 + DisplayUtils.DP2PX(4*2) : h3;
	}
	
}
