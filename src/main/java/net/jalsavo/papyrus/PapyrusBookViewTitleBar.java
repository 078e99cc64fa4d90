/*
 * A book title bar holding a content view, a title label and five buttons (home, review, search,
 * contents, marks), all styled from the shared PapyrusThemeData. Its subviews are created in code
 * when there is no attribute set, or found by tag once the view is inflated, and initSubviews then
 * localizes the title font. setTheme re-applies the colors and button images with the stored
 * orientation. setOrientation re-applies the theme and then resizes the bar so that its height
 * includes a capped status bar height.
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
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookViewTitleBar extends BKView {

	protected UIView mContentView;
	protected UILabel mTitleLabel;
	protected UIButton mHomeButton;
	protected UIButton mReviewButton;
	protected UIButton mSearchButton;
	protected UIButton mContentsButton;
	protected UIButton mMarksButton;

    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;

	/* Construct */

	public PapyrusBookViewTitleBar(Context context) {
		super(context);
	}
	public PapyrusBookViewTitleBar(Context context, Rect frame) {
		super(context, frame);
	}
	public PapyrusBookViewTitleBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
    public PapyrusBookViewTitleBar(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
    }
	@Override
	protected void onCreateView(AttributeSet attributeSet) {
		super.onCreateView(attributeSet);
		// Without layout attributes every subview is created here; with attributes these fields
		// are filled instead by onInflateView's tag lookups.
		if (attributeSet == null) {
			mContentView = new BKView(getContext());
			mTitleLabel = new UILabel(getContext());
			mHomeButton = new UIButton(getContext());
			mReviewButton = new UIButton(getContext());
			mSearchButton = new UIButton(getContext());
			mContentsButton = new UIButton(getContext());
			mMarksButton = new UIButton(getContext());
		}
	}
	@Override
	protected void onInflateView() {
		super.onInflateView();
		// Each tag string must match a view in the inflated layout of the given class, or the
		// field gets whatever findViewWithTag yields for a miss.
		mContentView = (UIView)findViewWithTag("contentView", UIView.class);
		mTitleLabel = (UILabel)findViewWithTag("titleLabel", UILabel.class);
		mHomeButton = (UIButton)findViewWithTag("homeButton", UIButton.class);
		mReviewButton = (UIButton)findViewWithTag("reviewButton", UIButton.class);
		mSearchButton = (UIButton)findViewWithTag("searchButton", UIButton.class);
		mContentsButton = (UIButton)findViewWithTag("contentsButton", UIButton.class);
		mMarksButton = (UIButton)findViewWithTag("marksButton", UIButton.class);
	}

    ///////////////////////////////////////////////////////////////////////


    /* Adjust */

	@Override
	public void initSubviews() {
		super.initSubviews();
		// Needs mTitleLabel set by onCreateView or onInflateView; the font is chosen by the bar
		// and label keys, and the label's current font is passed in too.
		mTitleLabel.setFont(BKResources.getLocalizedFont("BookViewTitleBar", "TitleLabel", mTitleLabel.getFont()));
	}

    @Override
    public void release() {
        // Only forwards to BKView.release; none of the subview fields here is cleared.
        super.release();
    }

    ///////////////////////////////////////////////////////////////////////

    /* Properties */

	public void setContentView(BKView contentView) {
		mContentView = contentView;
	}
	public UIView getContentView() {
		return mContentView;
	}
	public void setTitleLabel(UILabel titleLabel) {
		mTitleLabel = titleLabel;
	}
	public UILabel getTitleLabel() {
		return mTitleLabel;
	}
    public void setHomeButton(UIButton homeButton) {
        mHomeButton = homeButton;
    }
    public UIButton getHomeButton() {
        return mHomeButton;
    }
    public void setReviewButton(UIButton reviewButton) {
        mReviewButton = reviewButton;
    }
    public UIButton getReviewButton() {
        return mReviewButton;
    }
    public void setSearchButton(UIButton searchButton) {
        mSearchButton = searchButton;
    }
    public UIButton getSearchButton() {
        return mSearchButton;
    }
	public void setContentsButton(UIButton contentsButton) {
		mContentsButton = contentsButton;
	}
	public UIButton getContentsButton() {
		return mContentsButton;
	}
	public void setMarksButton(UIButton marksButton) {
		mMarksButton = marksButton;
	}
	public UIButton getMarksButton() {
		return mMarksButton;
	}
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // The theme is re-applied first and the frame is resized second; neither step reads what
        // the other produces, and only the height depends on orientation.
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * Every call reloads the background, title color and the normal-state image of all five
     * buttons from the "BookView" image group, so a theme switch replaces every image.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orient) {
        PapyrusThemeData data = PapyrusThemeData.getSharedData();
        setBackgroundColor( data.getMenuColorForTheme(1, theme) );
        mTitleLabel.setTextColor( data.getLabelColorForTheme(0, theme) );
        UIImage image;
        image = data.getImageNamed("bookview_titlebar_btn_home.png", theme, "BookView");
        mHomeButton.setImage(image, UIControl.StateNormal);
        image = data.getImageNamed("bookview_titlebar_btn_review.png", theme, "BookView");
        mReviewButton.setImage(image, UIControl.StateNormal);
        image = data.getImageNamed("bookview_titlebar_btn_search.png", theme, "BookView");
        mSearchButton.setImage(image, UIControl.StateNormal);
        image = data.getImageNamed("bookview_titlebar_btn_contents.png", theme, "BookView");
        mContentsButton.setImage(image, UIControl.StateNormal);
        image = data.getImageNamed("bookview_titlebar_btn_marks.png", theme, "BookView");
        mMarksButton.setImage(image, UIControl.StateNormal);
    }

    protected void layoutWithOrientation(PapyrusBook.Orientation orient) {
        Boolean isLandscape = (orient == PapyrusBook.Orientation.LANDSCAPE);
        // Status bar height, capped at 36dp
        float sbh = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36.0f));
        // The origin and width are kept, so the bar grows or shrinks downward from its current top
        // edge.
        float x = getOrigin().x;
        float y = getOrigin().y;
        float w = getBounds().width;
        // Worked through with a 24dp status bar, portrait gives 44dp + 24dp = 68dp and landscape
        // gives 40dp + 24dp = 64dp.
        float h = DisplayUtils.DP2PX(isLandscape ? 40.0f : 44.0f) + sbh;
        setFrame(new Rect(x, y, w, h));
    }
}
