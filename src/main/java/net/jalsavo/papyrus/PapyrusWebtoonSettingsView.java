/*
 * Places the webtoon settings panel on phones, docking the content view to the bottom edge and
 * centring the brightness slider inside it, with sizes depending on orientation. On tablets this
 * override sets no frames and does not call the base layout.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusWebtoonSettingsView extends PapyrusBookSettingsView {
    public PapyrusWebtoonSettingsView(Context context) {
        super(context);
    }

    public PapyrusWebtoonSettingsView(Context context, Rect contentRect) {
        super(context, contentRect);
    }

    public PapyrusWebtoonSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusWebtoonSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
        if (!BaseKit.isTablet()) {   // Phone
            // コンテンツビュー
            float x = UIView.getOrigin(mContentView).x;
            // The content view keeps its x and width; only y and height change. Example at density
            // 1, portrait, bounds height 800: y=700, h=100.
            float y = getBounds().height - (isLandscape ? DisplayUtils.DP2PX(80f) : DisplayUtils.DP2PX(100f));
            float w = UIView.getBounds(mContentView).width;
            float h = isLandscape ? DisplayUtils.DP2PX(80f) : DisplayUtils.DP2PX(100f);
            UIView.setFrame(mContentView, new Rect(x, y, w, h));

            // 輝度スライダー
            float sliderGap = DisplayUtils.DP2PX(6f);
            float sliderMargin = DisplayUtils.DP2PX(10f);
            // The slider is centred in the width left after the left margin. Example at density 1,
            // portrait, content width 360: x = 10 + (360 - 10 - 300) / 2 = 35, and y = 100 - (88 +
            // 6) = 6, giving a 6px gap above and below it.
            x = sliderMargin + (UIView.getBounds(mContentView).width - sliderMargin - (isLandscape ? DisplayUtils.DP2PX(320f) : DisplayUtils.DP2PX(300f))) / 2;
            y = UIView.getBounds(mContentView).height - ((isLandscape ? DisplayUtils.DP2PX(68f) : DisplayUtils.DP2PX(88f)) + sliderGap);
            w = isLandscape ? DisplayUtils.DP2PX(320f) : DisplayUtils.DP2PX(300f);
            h = isLandscape ? DisplayUtils.DP2PX(68f) : DisplayUtils.DP2PX(88f);
            UIView.setFrame(mBrightnessSlider, new Rect(x, y, w, h));
        }
    }
}
