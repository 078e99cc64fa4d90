/*
 * A transient popup balloon that shows either wrapped text or an SBML section next to a target
 * rectangle, styled through a DataSource. Callers set media, text or section, book or page, the
 * target rect and a data source, then call setStyle, which pulls font and max width from the data
 * source. showBalloon builds the child view, which also sizes the balloon, then places it against
 * the target rect, fades it in and schedules hideBalloon three seconds later. The view starts
 * fully transparent, so nothing shows until showBalloon runs.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBalloonView extends BKView
{
	public interface DataSource
	{
		public String balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView balloonView, String key, String style);
	}

	private DataSource mDataSource;

	private String mMedia;
	private String mSection;
	protected float mWidth;
	private float mMaxWidth;
	private float mFontScale;
	protected float mSpacing;

	private String mText;
	private String mStyle;
	private UIFont mTextFont;

	private PapyrusBook mBook;
	private PapyrusPage mPage;

	private Rect mRectFromActionDispatcher;

	public PapyrusBalloonView(Context context)
	{
		super(context);
	}

	public PapyrusBalloonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PapyrusBalloonView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initAttributes()
	{
		super.initAttributes();

		// Default balloon width, wider on tablets; it is the text wrap width unless a max-width
		// style overrides it, and it is the SBML section width.
		mWidth = DisplayUtils.DP2PX(BaseKit.isTablet() ? 200.0f : 160.0f);
		// Raw pixels, not converted by DP2PX: the padding around the label and the gap between
		// balloon and target rect.
		mSpacing = 5;
		mFontScale = 1;
	}

	@Override
	public void initSubviews()
	{
		super.initSubviews();

		// Starts invisible so that showBalloon can fade it in from zero alpha.
		this.setAlpha(0);
	}

	public void setDataSource(DataSource dataSource)
	{
		mDataSource = dataSource;
	}

	public DataSource getDataSource()
	{
		return mDataSource;
	}

	public void setMedia(String media)
	{
		mMedia = media;
	}

	public String getMedia()
	{
		return mMedia;
	}

	public void setSection(String section)
	{
		mSection = section;
	}

	public String getSection()
	{
		return mSection;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public String getText()
	{
		return mText;
	}

	public void setMaxWidth(float maxWidth)
	{
		mMaxWidth = maxWidth;
	}

	public float getMaxWidth()
	{
		return mMaxWidth;
	}

	public void setFontScale(float fontScale)
	{
		mFontScale = fontScale;
	}

	public float getFontScale()
	{
		return mFontScale;
	}

	public void setTextFont(UIFont textFont)
	{
		mTextFont = textFont;
	}

	public UIFont getTextFont()
	{
		return mTextFont;
	}

	public void setBook(PapyrusBook book)
	{
		mBook = book;
	}

	public PapyrusBook getBook()
	{
		return mBook;
	}

	public void setPage(PapyrusPage page)
	{
		mPage = page;
	}

	public PapyrusPage getPage()
	{
		return mPage;
	}

	public void setRectFromActionDispatcher(Rect rect)
	{
		mRectFromActionDispatcher = rect;
	}

	public Rect getRectFromActionDispatcher()
	{
		return mRectFromActionDispatcher;
	}

	/**
	 * A non-null style needs the data source already set. Font size is 14 × mFontScale × the
	 * style's font-size, so setFontScale must come first: font-size "1.5" with scale 1 gives 21. A
	 * max-width of zero or less keeps the previous mMaxWidth, while a null style clears both font
	 * and max width.
	 */
	public void setStyle(String style)
	{
		mStyle = style;

		if (style != null)
		{
			String fontFamily = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "font-family", mStyle);
			String fontSize = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "font-size", mStyle);
			setTextFont(UIFont.getFontWithName(fontFamily, 14.0f * mFontScale * NSString.floatValue(fontSize)));

			String maxWidth = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "max-width", mStyle);
			if (NSString.floatValue(maxWidth) > 0)
			{
				setMaxWidth(NSString.floatValue(maxWidth));
			}
		}
		else
		{
			setTextFont(null);
			setMaxWidth(0);
		}
	}

	protected void applyView()
	{
		// mMedia must be non-null; values other than "text" and "sbml" add no child, and each call
		// adds a newly built child.
		if (mMedia.equals("text"))
		{
			addView(getBalloonLabel());
		}
		else if (mMedia.equals("sbml"))
		{
			addView(getBalloonSbmlView());
		}
	}

	/**
	 * The background-color style goes to the balloon itself while the label stays transparent.
	 * With "pack" true, the balloon shrinks to the one-line text width when that fits: wrap width
	 * 310 and spacing 5 with a one-line width of 200 gives mWidth 210.
	 */
	protected UILabel getBalloonLabel()
	{
		UILabel label = new UILabel(getContext());

		float width, height;
		int backgroundColor, textColor;
		NSText.NSTextAlignment textAlignment;
		boolean pack;

		label.setBackgroundColor(Color.TRANSPARENT);
		label.setAutoresizingMask(UIView.UIViewAutoresizingNone);
		label.setNumberOfLines(0);

		String backgroundColorValue = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "background-color", mStyle);
		String textColorValue = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "text-color", mStyle);
		String textAlignValue = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "text-align", mStyle);
		String packValue = mDataSource.balloonViewGetValueForPropertyWithStyle(this, "pack", mStyle);

		if (backgroundColorValue != null && backgroundColorValue.length() > 0)
		{
			backgroundColor = UIColor.getColorFromString(backgroundColorValue);
			setBackgroundColor(backgroundColor);
		}

		if (textColorValue != null && textColorValue.length() > 0)
		{
			textColor = UIColor.getColorFromString(textColorValue);
			label.setTextColor(textColor);
		}

		if (textAlignValue != null && textAlignValue.length() > 0)
		{
			textAlignment = PapyrusObject.textAlignmentForValue(textAlignValue);
			label.setTextAlignment(textAlignment);
		}

		if (packValue != null && packValue.length() > 0)
		{
			pack = PapyrusObject.boolForValue(packValue);
		}
		else
		{
			pack = false;
		}

		if (mTextFont != null)
		{
			label.setFont(mTextFont);
		}

		// mText must be non-null; empty text leaves both label and balloon frames unset.
		if (mText.length() > 0)
		{
			if (mMaxWidth > 0)
			{
				// Overwrites mWidth itself, so the max width also holds for later layouts.
				mWidth = mMaxWidth;
			}

			width = mWidth - mSpacing * 2;
			// Unbounded height lets the bounding size report the full wrapped height.
			height = Float.MAX_VALUE;

			Size boundingSize = NSString.getBoundingSize(mText, new Size(width, height), label.getFont(), label.getLineSpacing(), label.getLineBreakMode());

			if (pack)
			{
				// The height of one line, measured with "A", bounds the next measurement to a
				// single unlimited-width line.
				Size singleLineSize = NSString.getSizeWithFont("A", label.getFont());
				Size textSize = NSString.getBoundingSize(mText, new Size(Float.MAX_VALUE, singleLineSize.height), label.getFont(), label.getLineSpacing(), label.getLineBreakMode());
				if (textSize.width < width)
					mWidth = textSize.width + mSpacing * 2;
			}

			label.setText(mText);
			label.setFrame(new Rect(mSpacing, mSpacing, boundingSize.width, boundingSize.height));
			// Only the balloon's size is set here; updateLocation supplies the position
			// afterwards.
			this.setFrame(new Rect(new Size(mWidth, boundingSize.height + mSpacing * 2)));
		}

		return label;
	}

	protected PapyrusSbmlView getBalloonSbmlView()
	{
		PapyrusSbmlView sbmlView = new PapyrusSbmlView(this.getContext());

		sbmlView.setBackgroundColor(Color.TRANSPARENT);
		sbmlView.setAutoresizingMask(UIView.UIViewAutoresizingNone);

		if (mSection != null && mSection.length() > 0)
		{
			// Zero height is a placeholder; sizeToFit grows the view to the loaded content.
			sbmlView.setFrame(new Rect(0, 0, mWidth, 0));
			if (mBook != null)
			{
				sbmlView.loadSectionForIdentifier(mSection, mBook);
			}
			// When both book and page are set, both loads run and the page load comes second.
			if (mPage != null)
			{
				sbmlView.loadSectionForIdentifier(mSection, mPage);
			}
			sbmlView.sizeToFit();
			this.setFrame(sbmlView.getBounds());
		}

		return sbmlView;
	}

	/**
	 * Needs a parent view and the target rect. The balloon is centred above the rect; if its top
	 * would be at or above 0 it flips below, then it is clamped to the parent width. Parent 400,
	 * rect x 350 width 40 and balloon width 200 give x 270, and 475 > 400 moves x to 195.
	 */
	protected void updateLocation()
	{
		float parentWidth = UIView.getFrame((View) this.getParent()).width;
		Rect rect = mRectFromActionDispatcher;
		float centerX = rect.x + rect.width / 2;
		float centerY = rect.y + rect.height / 2;

		float x = centerX - this.getFrame().width / 2;
		float y = centerY - this.getFrame().height - mSpacing;
		float width = this.getFrame().width;
		float height = this.getFrame().height;

		if (y <= 0)
		{
			y = rect.y + rect.height + mSpacing;
		}

		if (x <= 0)
		{
			x = mSpacing;
		}

		if (x + width + mSpacing > parentWidth)
		{
			x = parentWidth - width - mSpacing;
		}

		this.setFrame(new Rect(x, y, width, height));
	}

	public void showBalloon()
	{
		// applyView must run first because updateLocation reads the frame it sets.
		applyView();
		updateLocation();

		BKAnimator.animateWithDuration(300, new Runnable()
		{
			@Override
			public void run()
			{
				setAlpha(1.0f);
			}
		});

		BaseKit.performBlockAfterDelay(3000, new Runnable()
		{
			@Override
			public void run()
			{
				hideBalloon();
			}
		});
	}

	public void hideBalloon()
	{
		// Alpha drops to zero in one step after 300 ms, with no animation; the child views stay in
		// place.
		BaseKit.performBlockAfterDelay(300, new Runnable()
		{
			@Override
			public void run()
			{
				setAlpha(0.0f);
			}
		});
	}
}
