/*
 * A bar view with a text label and an info button, colored and given its icon by the shared
 * PapyrusThemeData. Its subviews are built in code when no attribute set is given; otherwise they
 * are looked up by tag after inflation. setOrientation and setTheme each store their value and
 * then re-run applyTheme with both stored values, so whichever is called last still uses the
 * other's earlier value. On phones, setOrientation also moves the bar's top edge.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookViewPointsBar extends BKView {

	protected UILabel mTextLabel;
	protected UIButton mInfoButton;

    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;

	/* Construct */

	public PapyrusBookViewPointsBar(Context context) {
		super(context);
	}
	public PapyrusBookViewPointsBar(Context context, Rect frame) {
		super(context, frame);
	}
	public PapyrusBookViewPointsBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
    public PapyrusBookViewPointsBar(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
    }
	@Override
	protected void onCreateView(AttributeSet attributeSet) {
		super.onCreateView(attributeSet);
		// Only a view built without layout attributes gets fresh subviews here; with attributes
		// the fields are left for onInflateView to fill from tagged views.
		if (attributeSet == null) {
			mTextLabel = new UILabel(getContext());
			mInfoButton = new UIButton(getContext());
		}
	}
	@Override
	protected void onInflateView() {
		super.onInflateView();
		mTextLabel = (UILabel)findViewWithTag("textLabel", UILabel.class);
		mInfoButton = (UIButton)findViewWithTag("infoButton", UIButton.class);
	}

    /////////////////////////////////////////////////////////////////////////


    /* Adjust */

	@Override
	public void initSubviews() {
		super.initSubviews();
		// The label must already exist from onCreateView or onInflateView, or this line throws;
		// the lookup is keyed by the bar and label names, and the current font is handed in as
		// well.
		mTextLabel.setFont(BKResources.getLocalizedFont("BookViewPointsBar", "TextLabel", mTextLabel.getFont()));
	}

    ///////////////////////////////////////////////////////////////////////

    /* Properties */

	public void setTextLabel(UILabel textLabel) {
		mTextLabel = textLabel;
	}
	public UILabel getTextLabel() {
		return mTextLabel;
	}
	public void setInfoButton(UIButton infoButton) {
		mInfoButton = infoButton;
	}
	public UIButton getInfoButton() {
		return mInfoButton;
	}
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // AdjustHeight
        if (BaseKit.isTablet() == false) {
            Boolean isLandscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);
            float x = getFrame().x;
            float y = DisplayUtils.DP2PX(isLandscape ? 54.0f : 64.0f);
            float w = getBounds().width;
            float h = getBounds().height;
            setFrame(new Rect(x, y, w, h));
        }
        // mTheme stays null here until setTheme has been called, and that null is what applyTheme
        // then receives.
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    public void setText(String text) {
        // The label must be set first, since the text goes straight to mTextLabel.
        mTextLabel.setText(text);
    }

    /**
     * Each call reloads the background color, label color and info icon for the theme name; the
     * orientation argument is not read, so only the theme changes the result.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orient) {
        PapyrusThemeData data = PapyrusThemeData.getSharedData();
        setBackgroundColor( data.getMenuColorForTheme(1, theme) );
        mTextLabel.setTextColor( data.getLabelColorForTheme(0, theme) );
        // Only the normal-state image is set, so other button states get no themed image from this
        // method.
        UIImage image = data.getImageNamed("bookview_titlebar_btn_info.png", theme, "BookView");
        mInfoButton.setImage(image, UIControl.StateNormal);
    }
}
