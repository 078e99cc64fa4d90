/*
 * Lays out the settings panel on phones, resizing the controls inherited from the book settings
 * view for landscape or portrait. layoutWithOrientation pins the content view to the bottom and
 * resizes each turn-effect button in place. It then centres the turn-effect menu near the bottom
 * of the content view and stacks the brightness slider directly above it.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusComicSettingsView extends PapyrusBookSettingsView {

    public PapyrusComicSettingsView(Context context) {
        super(context);
    }

    public PapyrusComicSettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusComicSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusComicSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        // Only landscape is told apart; every other orientation takes the portrait sizes.
        boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        // On devices other than phones this override changes no frames. The content view keeps its
        // x and width and is pinned to the bottom edge, with a height of DP2PX(144) in landscape
        // and DP2PX(160) otherwise.
        if (BaseKit.isPhone() == true) {
            /* Adjust content view */
            UIView.setFrame(mContentView,
                    new Rect(
                            UIView.getOrigin(mContentView).x,
                            getBounds().height - (isLandscape ? DisplayUtils.DP2PX(144.0f) : DisplayUtils.DP2PX(160.0f)),
                            UIView.getBounds(mContentView).width,
                            (isLandscape ? DisplayUtils.DP2PX(144.0f) : DisplayUtils.DP2PX(160.0f))));

            /* Adjust turn-effect buttons */
            float spacing = DisplayUtils.DP2PX(20.0f);
            // The menu is centred within the content width after a left margin. For example, width
            // 400, margin 10 and menu 300 give x = (400-10-300)/2+10 = 55, and the menu sits one
            // spacing above the content's bottom. The slider shares that x and width and sits
            // directly on top of the menu, so the menu must be placed first.
            float kMargin = DisplayUtils.DP2PX(10.0f);

            // Buttons keep their origins and take 52x44 in landscape or 46x52 in portrait, before
            // DP2PX.
            for (View button : mTurnEffectMenu.getButtons()) {
                UIView.setFrame(button,
                        new Rect(
                                UIView.getOrigin(button).x,
                                UIView.getOrigin(button).y,
                                (isLandscape ? DisplayUtils.DP2PX(52.0f) : DisplayUtils.DP2PX(46.0f)),
                                (isLandscape ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(52.0f)))
                );
            }

            /* Adjust turn-effect menu */
            UIView.setFrame(mTurnEffectMenu,
                    new Rect(
                            (UIView.getBounds(mContentView).width - kMargin - (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f))) / 2.0f + kMargin,
                            UIView.getBounds(mContentView).height - ((isLandscape ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(52.0f)) + spacing),
                            (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f)),
                            (isLandscape ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(52.0f)))
            );

            /* Adjust brightness slider */
            UIView.setFrame(mBrightnessSlider,
                    new Rect(
                            kMargin + (UIView.getBounds(mContentView).width - kMargin - (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f))) / 2.0f,
                            UIView.getOrigin(mTurnEffectMenu).y - (isLandscape ? DisplayUtils.DP2PX(80.0f) : DisplayUtils.DP2PX(88.0f)),
                            (isLandscape ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f)),
                            (isLandscape ? DisplayUtils.DP2PX(80.0f) : DisplayUtils.DP2PX(88.0f)))
            );
        }
    }

}
