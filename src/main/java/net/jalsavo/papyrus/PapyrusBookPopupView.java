/*
 * Popup overlay for a book page, with a title bar, a close button and a content area. setTheme and
 * setOrientation store their value and re-apply it through applyTheme and layoutWithOrientation.
 * activate and deactivate flip a flag and call the didActivate or didDeactivate hook only when the
 * state actually changes. The close button and a single tap landing outside the content view both
 * go through didRequestToClose to the Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookPopupView extends BKView {

    /**
     * Receives close requests; the popup only reports the request, so the delegate decides how to
     * dismiss it.
     */
    public interface Delegate {
        void popupViewDidRequestToClose(PapyrusBookPopupView popupView);
    }

    private PapyrusPageView mOwner;
    private Delegate mDelegate;

    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;
    protected UIView mTitleBar;
    protected UILabel mTitleLabel;
    protected UIButton mCloseButton;
    protected UIView mContentView;
    protected boolean mActivated;

    public PapyrusBookPopupView(Context context) {
        super(context);
    }

    public PapyrusBookPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Matches the "White" default that PapyrusBookSettings.getTheme returns when no theme is
        // stored.
        mTheme = "White";
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Relies on mTitleLabel existing once super.initSubviews returns; the literal is the
        // fallback text when no localized string is found.
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_show_content, "내용 보기"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookPopupView", "TitleLabel", mTitleLabel.getFont()));

        initTapRecognizer();
    }

    private void initTapRecognizer() {
        UITapGestureRecognizer tapper = new UITapGestureRecognizer();
        tapper.setNumberOfTapsRequired(1);
        // The action is resolved by method name, so renaming didTapWithGestureRecognizer breaks
        // tap-to-close.
        tapper.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(tapper);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public PapyrusBookPopupView.Delegate getDelegate() {
        return mDelegate;
    }

    public void setOwner(PapyrusPageView owner) {
        mOwner = owner;
    }

    public PapyrusPageView getOwner() {
        return mOwner;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        // An orientation change re-applies the theme as well as the layout. setTheme re-applies
        // only colors and the close image, so a theme change leaves the title bar height alone.
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;

        applyTheme(mTheme, mOrientation);
    }

    public void setTitle(String title) {
        mTitleLabel.setText(title);
    }

    public String getTitle() {
        return mTitleLabel.getText();
    }

    public void activate() {
        // Repeat calls do nothing; didActivate runs once per change from inactive to active, and
        // deactivate mirrors this for didDeactivate.
        if (!mActivated) {
            mActivated = true;
            didActivate();
        }
    }

    public void deactivate() {
        if (mActivated) {
            mActivated = false;
            didDeactivate();
        }
    }

    protected void didActivate() {
    }

    protected void didDeactivate() {
    }

    /**
     * The orientation argument is not read here. The content view takes menu color 0 and the title
     * bar menu color 1 of the given theme.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        mContentView.setBackgroundColor(
                themeData.getMenuColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(
                themeData.getMenuColorForTheme(1, theme));
        UIImage image = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImage(image, UIControl.StateNormal);
    }

    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        /* 타이틀 바의 높이가 상태 바 높이(최대 36dp)를 따라 가도록 .. */
        if (BaseKit.isPhone()) {
            float statusBarHeight = BaseKit.getStatusBarHeight();
            float maxHeight = DisplayUtils.DP2PX(36.0f);
            statusBarHeight = Math.min(statusBarHeight, maxHeight);

            float titleHeight = landscape ? DisplayUtils.DP2PX(34.0f) : DisplayUtils.DP2PX(44.0f);
            titleHeight += statusBarHeight;

            // The origin and width are kept, so only the height changes.
            float x = mTitleBar.getFrame().x;
            float y = mTitleBar.getFrame().y;
            float width = mTitleBar.getBounds().width;

            mTitleBar.setFrame(new Rect(x, y, width, titleHeight));
        }
    }

    /**
     * Requires setDelegate to have been called, since mDelegate is used without a null check.
     */
    protected void didRequestToClose() {
        mDelegate.popupViewDidRequestToClose(this);
    }

    public void closeButtonPressed(View sender) {
        didRequestToClose();
    }

    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        Point location = gestureRecognizer.getLocationInView(mContentView);
        // Taps inside the content view's bounds do nothing; only taps outside them close the
        // popup.
        if (!UIView.getBounds(mContentView).contains(location)) {
            didRequestToClose();
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
