/*
 * Lays out the story settings panel under the status bar and title bar. It sizes the panel to fit,
 * centres the auto page-turn button in the title-bar band, and stacks the two auto-sync buttons
 * below that band. The layout is the same for every orientation.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusStorySettingsView extends PapyrusBookSettingsView {
    public PapyrusStorySettingsView(Context context) {
        super(context);
    }

    public PapyrusStorySettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusStorySettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusStorySettingsView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        if (orientation == PapyrusBook.Orientation.LANDSCAPE) {
        }

        // The status bar height is capped at 36 dp. The title bar band is 56 dp on phones and 88
        // dp otherwise.
        float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));
        float titleBarHeight = (BaseKit.isPhone() ? DisplayUtils.DP2PX(56) : DisplayUtils.DP2PX(88));
        float totalHeight = statusBarHeight + titleBarHeight;
        // The panel is tall enough for the top band plus both sync buttons stacked.
        float settingsViewHeight = totalHeight + mAutoSyncOffButton.getFrame().height + mAutoSyncOnButton.getFrame().height;

        setFrame(new Rect(getOrigin().x, getOrigin().y, getFrame().width, settingsViewHeight));
        // The button is centred in the band below the status bar. For example, a 24 px status bar,
        // a 56 px bar and a 40 px button give y = 24 + 28 − 20 = 32.
        mAutoPageTurnButton.setFrame(new Rect(mAutoPageTurnButton.getOrigin().x, statusBarHeight+(totalHeight-statusBarHeight)/2.0f-mAutoPageTurnButton.getFrame().height/2.0f, mAutoPageTurnButton.getFrame().width, mAutoPageTurnButton.getFrame().height));
        mAutoSyncOffButton.setFrame(new Rect(mAutoSyncOffButton.getOrigin().x, totalHeight, mAutoSyncOffButton.getFrame().width, mAutoSyncOffButton.getFrame().height));
        // The off button's frame is set first, so its new origin places the on button directly
        // beneath it.
        mAutoSyncOnButton.setFrame(new Rect(mAutoSyncOnButton.getOrigin().x, mAutoSyncOffButton.getOrigin().y+mAutoSyncOffButton.getFrame().height, mAutoSyncOnButton.getFrame().width, mAutoSyncOnButton.getFrame().height));
    }
}
