/*
 * A bar view with a text label and a stop button that restyles itself from the shared theme data
 * each time its theme or orientation is set. On phones, setting the orientation also moves the bar
 * vertically: 54 dp from the top in landscape, 64 dp in portrait, keeping x, width and height. No
 * action is attached to the stop button here, so callers reach it through getStopButton.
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

public class PapyrusBookViewExamBar extends BKView {

    protected UILabel mTextLabel;
    protected UIButton mStopButton;

    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;

    public PapyrusBookViewExamBar(Context context) {
        super(context);
    }

    public PapyrusBookViewExamBar(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookViewExamBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewExamBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Subviews are created here only when built from code; with attrs they come from
        // onInflateView's tag lookup.
        if (attrs == null) {
            mTextLabel = new UILabel(this.getContext());
            mStopButton = new UIButton(this.getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mTextLabel = (UILabel)this.findViewWithTag("textLabel", UILabel.class);
        mStopButton = (UIButton)this.findViewWithTag("stopButton", UIButton.class);
    }

    public void initSubviews() {
        super.initSubviews();

        // The label font comes from the BookViewExamBar resource group under the key TextLabel.
        mTextLabel.setFont(BKResources.getLocalizedFont("BookViewExamBar", "TextLabel", mTextLabel.getFont()));
    }

    public void setTextLabel(UILabel textLabel) {
        mTextLabel = textLabel;
    }

    public UILabel getTextLabel() {
        return mTextLabel;
    }

    public void setStopButton(UIButton stopButton) {
        mStopButton = stopButton;
    }

    public UIButton getStopButton() {
        return mStopButton;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        // On tablets the frame is left alone; only the theme is reapplied.
        if (!BaseKit.isTablet()) {
            Boolean landscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);
            float x = this.getFrame().x;
            // For example, in landscape the bar's top becomes DP2PX(54); any orientation other
            // than LANDSCAPE uses 64 dp.
            float y = landscape ? DisplayUtils.DP2PX(54.0F) : DisplayUtils.DP2PX(64.0F);
            float w = this.getBounds().width;
            float h = this.getBounds().height;
            this.setFrame(new Rect(x, y, w, h));
        }

        // Runs even when setTheme hasn't been called yet, so applyTheme can receive a null theme
        // name.
        this.applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String themeName) {
        mTheme = themeName;
        this.applyTheme(mTheme, mOrientation);
    }

    public void setText(String text) {
        mTextLabel.setText(text);
    }

    protected void applyTheme(String themeName, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // Menu colour index 1 and label colour index 0 are the reverse of the audio bar's choices.
        // The stop image is looked up without an orientation argument.
        this.setBackgroundColor(themeData.getMenuColorForTheme(1, themeName));

        mTextLabel.setTextColor(themeData.getLabelColorForTheme(0, themeName));

        UIImage stopButtonImage = themeData.getImageNamed(
                "bookview_titlebar_btn_stop.png",
                themeName, "BookView");
        mStopButton.setImage(stopButtonImage, UIControl.StateNormal);
    }

}
