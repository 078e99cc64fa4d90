/*
 * Styles and lays out the story view's title bar. It takes its font and colours from the localized
 * resources and the shared theme data, and uses the close-button images for the home button. It
 * sizes itself to the status bar plus a fixed bar height, with the content placed below the status
 * bar.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusStoryViewTitleBar extends PapyrusBookViewTitleBar {
    public PapyrusStoryViewTitleBar(Context context) {
        super(context);
    }

    public PapyrusStoryViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusStoryViewTitleBar(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    public void initAttributes() {
        super.initAttributes();
    }

    public void initSubviews() {
        super.initSubviews();
        // The current title font is passed along with the "StoryViewTitleBar"/"TitleLabel" keys to
        // the localized lookup.
        getTitleLabel().setFont(BKResources.getLocalizedFont("StoryViewTitleBar", "TitleLabel", mTitleLabel.getFont()));
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        getTitleLabel().setTextColor(themeData.getLabelColorForTheme(0, theme));

        // The home button gets the story close images for its normal and pressed states, looked up
        // in the "BookView" group of the theme.
        UIImage image = themeData.getImageNamed("storyview_btn_close.png", theme, "BookView");
        getHomeButton().setImage(image, UIControl.StateNormal);
        UIImage image2 = themeData.getImageNamed("storyview_btn_close_down.png", theme, "BookView");
        getHomeButton().setImage(image2, UIControl.StateHighlighted);
    }

    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        if (orientation == PapyrusBook.Orientation.LANDSCAPE) {
        }
        // This uses the same 36 dp status bar cap and the same 56/88 dp bar heights as the story
        // settings panel, so the two line up.
        float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));
        setFrame(new Rect(getOrigin().x, getOrigin().y, getFrame().width,
                statusBarHeight+(BaseKit.isPhone() ? DisplayUtils.DP2PX(56) : DisplayUtils.DP2PX(88))));
        // The bounds are read after setFrame, so the content height works out to the bar height
        // alone, below the status bar.
        mContentView.setFrame(new Rect(mContentView.getOrigin().x, statusBarHeight,
                mContentView.getFrame().width, getBounds().height-statusBarHeight));
    }
}
