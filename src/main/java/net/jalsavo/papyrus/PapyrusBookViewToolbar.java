/*
 * Drives a page-navigation toolbar for a book reader: two labels for title and page number, a page
 * slider, and a set of buttons. The subviews are either created in code or found by tag after
 * inflation. All page data comes through the Delegate. updatePageInfo pulls the page count, the
 * current index and two label strings. Slider moves are mapped back to a page index and pushed to
 * the delegate. setTheme and setOrientation share the stored theme and orientation. Both reapply
 * colors and images, and orientation also redoes the phone layout, which ends by refreshing the
 * page info.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UISlider;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Implements the slider delegate so that touches and value changes on mPageSlider arrive in
 * sliderTouchDown, sliderDidChangeValue and sliderTouchUp, which pass them on to mDelegate.
 */
public class PapyrusBookViewToolbar extends BKView implements UISlider.Delegate {

    /**
     * Supplies the page count, the current page and the label text. It must be set before
     * setOrientation or updatePageInfo runs, since both call it without a null check.
     */
    protected Delegate mDelegate;
    protected UIView mPageInfoView;
    protected UILabel mTitleLabel;
    protected UILabel mPageNoLabel;
    protected UIView mButtonGroup;
    protected UIView mPageNavigation;
    protected UIButton mContentsButton;
    protected UIButton mMarksButton;
    protected UIButton mPrevButton;
    protected UIButton mNextButton;
    protected UIButton mRotateLockButton;
    protected UIButton mRotateUnlockButton;
    protected UIButton mBookmarkButton;
    protected UIView mSpeechButtonGroup;
    protected UIButton mSpeechStartButton;
    protected UIButton mSpeechStopButton;
    protected UIButton mSettingsButton;
    protected UIButton mHistoryBackButton;
    protected UIButton mPrevContentsButton;
    protected UIButton mNextContentsButton;
    protected UISlider mPageSlider;
    /**
     * When true, slider position 0 stands for the last page and the maximum position for the
     * first. updatePageInfo and sliderDidChangeValue apply the same mirror in opposite directions.
     */
    protected boolean mReverseDirection = false;

    /**
     * The last theme and orientation passed in. They are kept so that setTheme and setOrientation
     * can each reapply with the other's most recent value. Both start out null.
     */
    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;

    public PapyrusBookViewToolbar(Context context) { super(context); }
    public PapyrusBookViewToolbar(Context context, Rect frame) { super(context, frame); }
    public PapyrusBookViewToolbar(Context context, AttributeSet attr) { super(context, attr); }
    public PapyrusBookViewToolbar(Context context, AttributeSet attr, int defStyle) { super(context, attr, defStyle); }

    /**
     * Built in code without attributes, each of the twenty subview fields gets a fresh instance,
     * so applyTheme and the other methods that dereference them have objects to work on. With
     * attributes, none are created here.
     */
    @Override protected void onCreateView(AttributeSet attr) {
        super.onCreateView(attr);

        if (attr == null) {
            mPageInfoView = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mPageNoLabel = new UILabel(getContext());
            mButtonGroup = new UIView(getContext());
            mPageNavigation = new UIView(getContext());
            mContentsButton = new UIButton(getContext());
            mMarksButton = new UIButton(getContext());
            mPrevButton = new UIButton(getContext());
            mNextButton = new UIButton(getContext());
            mRotateLockButton = new UIButton(getContext());
            mRotateUnlockButton = new UIButton(getContext());
            mBookmarkButton = new UIButton(getContext());
            mSpeechButtonGroup = new UIView(getContext());
            mSpeechStartButton = new UIButton(getContext());
            mSpeechStopButton = new UIButton(getContext());
            mSettingsButton = new UIButton(getContext());
            mHistoryBackButton = new UIButton(getContext());
            mPrevContentsButton = new UIButton(getContext());
            mNextContentsButton = new UIButton(getContext());
            mPageSlider = new UISlider(getContext());
        }

        // Lets child views draw outside this toolbar's bounds instead of being clipped at its
        // edges.
        setClipChildren(false);
    }

    /**
     * Rebinds each subview field to the view in the inflated layout whose tag matches, replacing
     * any instance onCreateView made. The layout's tags must use exactly these strings.
     */
    @Override protected void onInflateView() {
        super.onInflateView();

        mPageInfoView = (UIView) findViewWithTag("pageInfoView", UIView.class);
        mTitleLabel = (UILabel) findViewWithTag("titleLabel", UILabel.class);
        mPageNoLabel = (UILabel) findViewWithTag("pageNoLabel", UILabel.class);
        mButtonGroup = (UIView) findViewWithTag("buttonGroup", UIView.class);
        mPageNavigation = (UIView) findViewWithTag("pageNavigation", UIView.class);
        mContentsButton = (UIButton) findViewWithTag("contentsButton", UIButton.class);
        mMarksButton = (UIButton) findViewWithTag("marksButton", UIButton.class);
        mPrevButton = (UIButton) findViewWithTag("prevButton", UIButton.class);
        mNextButton = (UIButton) findViewWithTag("nextButton", UIButton.class);
        mRotateLockButton = (UIButton) findViewWithTag("rotateLockButton", UIButton.class);
        mRotateUnlockButton = (UIButton) findViewWithTag("rotateUnlockButton", UIButton.class);
        mBookmarkButton = (UIButton) findViewWithTag("bookmarkButton", UIButton.class);
        mSpeechButtonGroup = (UIView) findViewWithTag("speechButtonGroup", UIView.class);
        mSpeechStartButton = (UIButton) findViewWithTag("speechStartButton", UIButton.class);
        mSpeechStopButton = (UIButton) findViewWithTag("speechStopButton", UIButton.class);
        mSettingsButton = (UIButton) findViewWithTag("settingsButton", UIButton.class);
        mHistoryBackButton = (UIButton) findViewWithTag("historyBackButton", UIButton.class);
        mPrevContentsButton = (UIButton) findViewWithTag("prevContentsButton", UIButton.class);
        mNextContentsButton = (UIButton) findViewWithTag("nextContentsButton", UIButton.class);
        mPageSlider = (UISlider) findViewWithTag("pageSlider", UISlider.class);

        // Makes this toolbar the slider's delegate, so that slider touches and value changes reach
        // the callbacks at the end of this class.
        mPageSlider.setDelegate(this);
    }

    @Override public void initSubviews() {
        super.initSubviews();

        PapyrusSettings papyrusSettings = PapyrusSettings.getSharedSettings();

        // With the default of false, the speech group stays unless the setting is present and
        // true.
        if (papyrusSettings.getBoolValueAtPath("Book/SpeechDisabled", false)) {
            // 音声再生機能を表示しない
            mSpeechButtonGroup.removeFromSuperview();
        }

        // 言語別フォントの適用
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookViewToolbar", "TitleLabel", mTitleLabel.getFont()));
        mPageNoLabel.setFont(BKResources.getLocalizedFont("BookViewToolbar", "PageNoLabel", mPageNoLabel.getFont()));
    }

    @Override public void layoutSubviews() {
        super.layoutSubviews();

        if (BaseKit.isTablet()) {
            // タブレットの場合はページ情報の位置をスライダーに合わせる
            float x = mPageSlider.getCenter().x;
            // Only the horizontal center follows the slider, and the vertical center is read back
            // unchanged, so the info view just shifts sideways. This runs on every layout pass, so
            // it realigns whenever the slider moves or resizes.
            float y = mPageInfoView.getCenter().y;
            mPageInfoView.setCenter(new Point(x, y));
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * These setters only replace the stored reference. They neither add the new view to this
     * toolbar nor remove the old one, and setPageSlider does not make this toolbar the new
     * slider's delegate.
     */
    public void setPageInfoView(UIView pageInfoView) {
        mPageInfoView = pageInfoView;
    }

    public UIView getPageInfoView() {
        return mPageInfoView;
    }

    public void setTitleLabel(UILabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    public void setPageNoLabel(UILabel pageNoLabel) {
        mPageNoLabel = pageNoLabel;
    }

    public UILabel getPageNoLabel() {
        return mPageNoLabel;
    }

    public void setButtonGroup(UIView buttonGroup) {
        mButtonGroup = buttonGroup;
    }

    public UIView getButtonGroup() {
        return mButtonGroup;
    }

    public void setPageNavigation(UIView pageNavigation) {
        mPageNavigation = pageNavigation;
    }

    public UIView getPageNavigation() {
        return mPageNavigation;
    }

    public void setMarksButton(UIButton marksButton) {
        mMarksButton = marksButton;
    }

    public void setContentsButton(UIButton contentsButton) {
        mContentsButton = contentsButton;
    }

    public UIButton getContentsButton() {
        return mContentsButton;
    }

    public UIButton getMarksButton() {
        return mMarksButton;
    }

    public void setPrevButton(UIButton prevButton) {
        mPrevButton = prevButton;
    }

    public UIButton getPrevButton() {
        return mPrevButton;
    }

    public void setNextButton(UIButton nextButton) { mNextButton = nextButton;
    }

    public UIButton getNextButton() {
        return mNextButton;
    }

    public void setRotateLockButton(UIButton rotateLockButton) {
        mRotateLockButton = rotateLockButton;
    }

    public UIButton getRotateLockButton() {
        return mRotateLockButton;
    }

    public void setRotateUnlockButton(UIButton rotateUnlockButton) {
        mRotateUnlockButton = rotateUnlockButton;
    }

    public UIButton getRotateUnlockButton() {
        return mRotateUnlockButton;
    }

    public void setBookmarkButton(UIButton bookmarkButton) { mBookmarkButton = bookmarkButton;
    }

    public UIButton getBookmarkButton() {
        return mBookmarkButton;
    }

    public void setSpeechStartButton(UIButton speechStartButton) {
        mSpeechStartButton = speechStartButton;
    }

    public UIButton getSpeechStartButton() {
        return mSpeechStartButton;
    }

    public void setSpeechStopButton(UIButton speechStopButton) {
        mSpeechStopButton = speechStopButton;
    }

    public UIButton getSpeechStopButton() {
        return mSpeechStopButton;
    }

    public void setSettingsButton(UIButton settingsButton) {
        mSettingsButton = settingsButton;
    }

    public UIButton getSettingsButton() {
        return mSettingsButton;
    }

    public void setHistoryBackButton(UIButton historyBackButton) {
        mHistoryBackButton = historyBackButton;
    }

    public UIButton getHistoryBackButton() {
        return mHistoryBackButton;
    }

    public void setPrevContentsButton(UIButton prevContentsButton) {
        mPrevContentsButton = prevContentsButton;
    }

    public UIButton getPrevContentsButton() {
        return mPrevContentsButton;
    }

    public void setNextContentsButton(UIButton nextContentsButton) {
        mNextContentsButton = nextContentsButton;
    }

    public UIButton getNextContentsButton() {
        return mNextContentsButton;
    }

    public void setPageSlider(UISlider pageSlider) {
        mPageSlider = pageSlider;
    }

    public UISlider getPageSlider() { return mPageSlider; }

    /**
     * Stores the orientation, reskins with the current theme, then redoes the layout. The layout
     * step ends in updatePageInfo, so mDelegate must already be set.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * Reskins only. No layout or page refresh happens here, and mOrientation may still be null if
     * setOrientation has not run yet.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(theme, mOrientation);
    }

    /**
     * Takes effect at the next updatePageInfo or slider move; the slider's current position is not
     * mirrored here.
     */
    public void setReverseDirection(boolean flag) {
        mReverseDirection = flag;
    }

    public boolean isReverseDirection() {
        return mReverseDirection;
    }

    /**
     * Works on tablets only. The frame is converted from the coordinates of the page info view's
     * current parent into this toolbar's, so the view keeps its on-screen position after being
     * added here. A view with no parent is left alone.
     */
    public void attachPageInfo() {
        if (BaseKit.isTablet() == false) {
            return;
        }

        if (mPageInfoView.getParent() == null) {
            return;
        }

        // 親ビューからページ情報ビューを切り離し、当該ビューに移動
        Rect rect = UIView.convertRect(mPageInfoView.getFrame(), (View) mPageInfoView.getParent(), this);
        mPageInfoView.setFrame(rect);
        addView(mPageInfoView);
    }

    public void updatePageInfo() {
        // Both values are asked of the delegate on every call; nothing is cached between calls.
        int numberOfPages = mDelegate.getNumberOfPagesInBookViewToolbar(this);
        int currentPageIndex = mDelegate.getCurrentPageInBookViewToolbar(this);
        // 2147483646 はページ未確定を表す
        if (currentPageIndex == BaseKit.NotFound) {
            return;
        }

        // An index past the end leaves the labels and the slider untouched. With zero pages, even
        // index 0 returns here.
        if (currentPageIndex >= numberOfPages) {
            return;
        }

        // The delegate must return at least two strings: the first goes to the title label and the
        // second to the page number label. A shorter list makes ArrayList.get throw
        // IndexOutOfBoundsException.
        ArrayList<String> pageInfo = mDelegate.bookViewToolbarGetBalloonTextForPageAtIndex(this, currentPageIndex);
        mTitleLabel.setText(pageInfo.get(0));
        mPageNoLabel.setText(pageInfo.get(1));

        mPageSlider.setMinimumValue(0f);
        // The slider range runs from 0 to numberOfPages - 1, one step per page. A one-page book
        // gives a range of 0 to 0.
        mPageSlider.setMaximumValue(numberOfPages - 1);

        float value;
        // Reverse mode mirrors the index. With 10 pages and current index 2, the slider is set to
        // 10 - 2 - 1 = 7, where forward mode would set 2.
        if (mReverseDirection) {
            value = numberOfPages - currentPageIndex - 1;
        } else {
            value = currentPageIndex;
        }

        mPageSlider.setValue(value);
    }

    /**
     * Reads colors and images for the given theme from the shared theme data and applies them to
     * the toolbar, the page info view, the labels, the slider and all thirteen buttons. Indexes 0
     * and 1 pick which theme color each element gets.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        UIImage image;
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // 背景カラー
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));

        // ページ情報ビューの背景カラー
        mPageInfoView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        // ラベルのテキストカラー
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mPageNoLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));

        // つまみ画像
        image = getThumbImageForTheme(theme);
        // The thumb is the fixed gray circle from getThumbImageForTheme, not an image looked up by
        // theme name.
        mPageSlider.setThumbImage(image, 0);

        // スライダーの背景色
        image = UIImage.getImageWithColor(Color.argb(180,115,115,115), new Size(DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1)));
        // The same 1×1 dp semi-transparent gray image serves as both halves of the track, so the
        // parts before and after the thumb look alike.
        mPageSlider.setMinimumTrackImage(image, 0);
        mPageSlider.setMaximumTrackImage(image, 0);

        // ツールボタン
        image = themeData.getImageNamed("bookview_toolbar_btn_contents.png", theme, "BookView");
        mContentsButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_marks.png", theme, "BookView");
        mMarksButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_prev.png", theme, "BookView");
        mPrevButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_next.png", theme, "BookView");
        mNextButton.setImage(image, UIControl.StateNormal);
        // Only the rotate lock, rotate unlock and history back buttons get a separate
        // disabled-state image here. The others get a normal-state image only.
        image = themeData.getImageNamed("bookview_toolbar_btn_rotate_lock.png", theme, "BookView");
        mRotateLockButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_rotate_lock_disabled.png", theme, "BookView");
        mRotateLockButton.setImage(image, UIControl.StateDisabled);
        image = themeData.getImageNamed("bookview_toolbar_btn_rotate_unlock.png", theme, "BookView");
        mRotateUnlockButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_rotate_unlock_disabled.png", theme, "BookView");
        mRotateUnlockButton.setImage(image, UIControl.StateDisabled);
        image = themeData.getImageNamed("bookview_toolbar_btn_bookmark.png", theme, "BookView");
        mBookmarkButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_speech_start.png", theme, "BookView");
        mSpeechStartButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_speech_stop.png", theme, "BookView");
        mSpeechStopButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_settings.png", theme, "BookView");
        mSettingsButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_history_back.png", theme, "BookView");
        mHistoryBackButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_history_back_disabled.png", theme, "BookView");
        mHistoryBackButton.setImage(image, UIControl.StateDisabled);
        image = themeData.getImageNamed("bookview_toolbar_btn_prev_contents.png", theme, "BookView");
        mPrevContentsButton.setImage(image, UIControl.StateNormal);
        image = themeData.getImageNamed("bookview_toolbar_btn_next_contents.png", theme, "BookView");
        mNextContentsButton.setImage(image, UIControl.StateNormal);
    }

    /**
     * Sizes are fixed in dp and set only on phones; other devices go straight to updatePageInfo.
     * The three children are stacked top to bottom, and their heights add up to the toolbar
     * height.
     */
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        if (BaseKit.isPhone()) {
            // The value from getScreenEdgeBottom is capped at 16 dp and added only in portrait. At
            // 1 px per dp, a value of 34 becomes 16, which gives a portrait height of 139 + 16 =
            // 155 px.
            float screenEdgeBottom = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16));

            // ビューの配置
            float x = getFrame().x;
            // Pins the toolbar to the parent's bottom edge: a parent 800 px tall with the 155 px
            // portrait height gives y = 645. The ternary binds looser than +, so the inset is
            // added only in the portrait branch, matching h below.
            float y = UIView.getBounds((View) getParent()).height - (landscape ? DisplayUtils.DP2PX(109) : DisplayUtils.DP2PX(139) + screenEdgeBottom);
            float w = getBounds().width;
            float h = landscape ? DisplayUtils.DP2PX(109) : DisplayUtils.DP2PX(139) + screenEdgeBottom;
            setFrame(new Rect(x, y, w, h));

            // ページ情報の天地幅を設定
            x = UIView.getOrigin(mPageInfoView).x;
            w = UIView.getBounds(mPageInfoView).width;
            h = landscape ? DisplayUtils.DP2PX(25) : DisplayUtils.DP2PX(35);
            // Page info sits at the toolbar's top and keeps its own x and width; only its height
            // changes.
            UIView.setFrame(mPageInfoView, new Rect(x, 0, w, h));

            // ボタングループを配置 (水平方向)
            x = (getBounds().width - (landscape ? DisplayUtils.DP2PX(364) : DisplayUtils.DP2PX(304))) / 2f;
            y = UIView.getBounds(mPageInfoView).height + (landscape ? DisplayUtils.DP2PX(5) : 0);
            w = landscape ? DisplayUtils.DP2PX(364) : DisplayUtils.DP2PX(304);
            h = landscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(60);
            mButtonGroup.setFrame(new Rect(x, y, w, h));

            // ページナビゲーションを配置
            x = mPageNavigation.getOrigin().x;
            // Placed under the button group and pulled up 5 dp in landscape, so the two overlap.
            // In landscape the page info is 25, the group spans 30 to 74 and the navigation spans
            // 69 to 109, matching the 109 dp toolbar height. In portrait the spans are 35, 95 and
            // 139.
            y = mButtonGroup.getOrigin().y + mButtonGroup.getBounds().height - (landscape ? DisplayUtils.DP2PX(5) : 0);
            w = mPageNavigation.getBounds().width;
            h = landscape ? DisplayUtils.DP2PX(40) : DisplayUtils.DP2PX(44);
            mPageNavigation.setFrame(new Rect(x, y, w, h));
        }

        // Runs on every device type, so each orientation change refreshes the labels and the
        // slider.
        updatePageInfo();
    }

    /**
     * Builds a 12 dp filled gray circle. The empty state set matches any state, so the same circle
     * shows whether the thumb is pressed or idle.
     */
    protected UIImage getThumbImageForTheme(String theme) {
        StateListDrawable drawable = new StateListDrawable();

        int h = (int) DisplayUtils.DP2PX(12);
        int w = (int) DisplayUtils.DP2PX(12);

        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicHeight(h);
        oval.setIntrinsicWidth(w);
        oval.setBounds(0, 0, w, h);
        oval.getPaint().setColor(Color.argb(255,114,114,114));

        drawable.addState(new int[0], oval);

        UIImage uiImage = new UIImage(drawable, 1);
        return uiImage;
    }

    /**
     * Implemented by the owner of the toolbar. The first three methods supply data on demand, and
     * the last three are called from the slider callbacks below.
     */
    public interface Delegate {

        int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar bookViewToolbar);
        int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar bookViewToolbar);
        /**
         * Must return a list whose first two entries are the title text and the page number text
         * for pageIndex.
         */
        ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int pageIndex);
        void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar);
        void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int pageIndex);
        void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar);
    }

    /**
     * Converts the slider value back to a page index, truncating toward zero. In reverse mode with
     * 10 pages, a value of 7.6 becomes 7 and then 10 - 7 - 1 = 2, the inverse of updatePageInfo.
     * The labels update before the delegate hears of the move.
     */
    @Override public void sliderDidChangeValue(UISlider slider, float value) {
        int numberOfPages = mDelegate.getNumberOfPagesInBookViewToolbar(this);
        int pageIndex;
        if (mReverseDirection) {
            pageIndex = numberOfPages - (int) value - 1;
        } else {
            pageIndex = (int) value;
        }

        ArrayList<String> pageInfo = mDelegate.bookViewToolbarGetBalloonTextForPageAtIndex(this, pageIndex);
        mTitleLabel.setText(pageInfo.get(0));
        mPageNoLabel.setText(pageInfo.get(1));

        mDelegate.bookViewToolbarDidMovePageSliderToPageAtIndex(this, pageIndex);
    }

    /**
     * Drag start and drag end are passed straight to the delegate, with this toolbar as the
     * argument in place of the slider.
     */
    @Override public void sliderTouchDown(UISlider slider) {
        mDelegate.bookViewToolbarDidStartDraggingPageSlider(this);
    }

    @Override public void sliderTouchUp(UISlider slider) {
        mDelegate.bookViewToolbarDidFinishDraggingPageSlider(this);
    }

    /**
     * Only calls the base release; none of this class's own fields are cleared here.
     */
    @Override public void release() {
        super.release();
    }
}
