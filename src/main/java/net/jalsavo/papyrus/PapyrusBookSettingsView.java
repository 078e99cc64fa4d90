/*
 * Runs the reading-settings panel. It offers sliders for font, spacing and margin scale and for
 * brightness, tab menus for theme and page-turn effect, auto page turn and auto sync buttons, a
 * close button, and a live preview of sample content. Subviews are built in code by onCreateView
 * or found by tag in onInflateView, and initSubviews then sets the slider ranges. reloadData
 * copies the current values from the Delegate into the controls. Each user change goes back out
 * through a Delegate didChange callback while reloadPreview redraws the sample. setTheme and
 * setOrientation restyle the panel with applyTheme and then reposition it with
 * layoutWithOrientation.
 */
package net.jalsavo.papyrus;

import static net.jalsavo.papyrus.basekit.DisplayUtils.DP2PX;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKMenuSlider;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UISlider;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBookSettingsView extends BKView implements BKTabMenuView.Delegate, BKMenuSlider.Delegate, PapyrusSbmlView.Delegate {
    // Delegate
    public static interface Delegate {
        /**
         * Passed straight to the preview in reloadData; unlike the scale getters it is not matched
         * against any table.
         */
        float getFontSizeForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        /**
         * Expected to equal an entry of sFontScales within 0.000001. reloadData also passes it
         * unchanged to the preview's setFontScale, so a value between steps still reaches the
         * preview.
         */
        float getFontScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        float getSpacingScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        float getMarginScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        /**
         * Compared with sThemes by exact, case-sensitive string equality; a name outside that list
         * leaves the theme menu selection as it was.
         */
        String getThemeForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        /**
         * Expected within the brightness slider's 0 to 1 range, which initSubviews sets.
         */
        float getBrightnessForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        String getTurnEffectForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        /**
         * reloadData reads this three times: once to select the auto page turn button and twice to
         * hide the two auto sync buttons when it is true.
         */
        boolean isAutoPageTurnForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        boolean isAutoSyncForBookSettingsView(PapyrusBookSettingsView bookSettingsView);

        /**
         * Receives the table value, not the slider index; for example, index 7 gives 1.0.
         */
        void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView bookSettingsView, float fontScale);
        void bookSettingsViewDidChangeSpacingScale(PapyrusBookSettingsView bookSettingsView, float scale);
        void bookSettingsViewDidChangeMarginScale(PapyrusBookSettingsView bookSettingsView, float scale);
        void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView bookSettingsView, String theme);
        void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView bookSettingsView, float brightness);
        void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView bookSettingsView, String turnEffect);
        void bookSettingsViewDidChangeAutoPageTurn(PapyrusBookSettingsView bookSettingsView, boolean autoPageTurn);
        void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView bookSettingsView, boolean autoSync);
        /**
         * Fired by the close button and by a touch that ends outside mContentView.
         */
        void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView bookSettingsView);
    }

    // Object
    protected UIView mContentView;
    /**
     * Its height is recomputed in layoutWithOrientation, and the preview's top edge is placed from
     * this view's frame.
     */
    protected UIView mTitleBar;
    protected UILabel mTitleLabel;
    protected UIButton mCloseButton;
    /**
     * Renders a bundled sample file so that setting changes can be seen at once; this view is its
     * PapyrusSbmlView delegate.
     */
    protected PapyrusSbmlScrollView mPreviewView;
    /**
     * Dimming overlay whose alpha is 0.5 * (1 - brightness). It runs from 0 at full brightness to
     * 0.5 at zero brightness.
     */
    protected UIView mBrightnessMask;
    /**
     * The three scale sliders run over table indices, from 0 to the table length minus 1, not over
     * scale values.
     */
    protected BKMenuSlider mFontScaleSlider;
    protected BKMenuSlider mSpacingScaleSlider;
    protected BKMenuSlider mMarginScaleSlider;
    protected BKTabMenuView mThemeMenu;
    protected BKMenuSlider mBrightnessSlider;
    protected BKTabMenuView mTurnEffectMenu;
    /**
     * Its selected state stands for auto page turn on, and while selected it hides both auto sync
     * buttons.
     */
    protected UIButton mAutoPageTurnButton;
    /**
     * The two auto sync buttons act as a pair: after reloadData or any of the three press
     * handlers, exactly one of them is selected.
     */
    protected UIButton mAutoSyncOnButton;
    protected UIButton mAutoSyncOffButton;

    /**
     * reloadData, the button handlers, the min and max handlers and touchesEnded all call it
     * without a null check, so it must be set before any of them runs. Only
     * menuSliderDidChangeValue checks for null.
     */
    protected Delegate mDelegate;
    /**
     * Current step in sFontScales. It is kept equal to the slider value so that the min and max
     * buttons know where to step from and drags can tell whether the step changed.
     */
    protected int mFontScaleIndex;
    /**
     * Value sent to the preview by reloadPreview as spacing-scale.
     */
    protected float mSpacingScale;
    /**
     * Step index for spacing. The min and max buttons step from this index, not from
     * mSpacingScale.
     */
    protected int mSpacingScaleIndex;
    protected float mMarginScale;
    protected int mMarginScaleIndex;
    /**
     * Changed only through setTheme. Picking a theme in the tab menu changes the preview but
     * leaves this field and the panel's own colors as they were.
     */
    protected String mTheme;
    /**
     * Only LANDSCAPE changes behavior. Any other value, null included, takes the portrait branches
     * in applyTheme and layoutWithOrientation.
     */
    protected PapyrusBook.Orientation mOrientation;
    /**
     * Fifteen steps, index 0 to 14, and index 7 is 1.0, so the middle of the slider is the
     * unscaled size. Entries ascend, so the min button shrinks the text and the max button grows
     * it.
     */
    private static final float[] sFontScales = {
        0.75f, 0.8f, 0.85f, 0.9f, 0.925f, 0.95f, 0.975f, 1, 1.05f, 1.1f, 1.2f, 1.4f, 1.6f, 2, 2.5f,
    };
    /**
     * Fifteen steps of 0.1 from 0.3 to 1.7, with index 7 at 1.0. The chosen entry reaches the
     * preview file as the spacing-scale parameter.
     */
    private static final float[] sSpacingScales = {
        0.30f, 0.40f, 0.50f, 0.60f, 0.70f, 0.80f, 0.90f, 1.00f, 1.10f, 1.20f, 1.30f, 1.40f, 1.50f, 1.60f, 1.70f,
    };
    /**
     * Holds the same fifteen values as sSpacingScales but is a separate table. The chosen entry
     * reaches the preview as margin-scale.
     */
    private static final float[] sMarginScales = {
        0.30f, 0.40f, 0.50f, 0.60f, 0.70f, 0.80f, 0.90f, 1.00f, 1.10f, 1.20f, 1.30f, 1.40f, 1.50f, 1.60f, 1.70f,
    };
    /**
     * Order matches the theme buttons in onInflateView and applyTheme, so a tab index maps
     * straight to a name. These names are also the strings the delegate receives.
     */
    private static final String[] sThemes = {
        "White", "Sepia", "Gray", "Paper", "Night",
    };
    /**
     * Index order matches the turn effect buttons in onInflateView and applyTheme, from curl at 0
     * to scroll at 4.
     */
    private static final String[] sTurnEffects = {
        "Curl", "Slide", "Dissolve", "None", "Scroll",
    };

    public PapyrusBookSettingsView(Context context) {
        super(context);
    }

    public PapyrusBookSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes the starting frame as an sbml Rect instead of XML attributes.
     */
    public PapyrusBookSettingsView(Context context, net.jalsavo.papyrus.sbml.Rect frame) {
        super(context, frame);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        // Builds every subview in code only when no attributes are given. With attributes this
        // method creates nothing, and onInflateView fills the fields by tag lookup.
        super.onCreateView(attrs);
        if (attrs == null) {
            mContentView = new UIView(getContext());
            mTitleBar = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mCloseButton = new UIButton(getContext());
            mPreviewView = new PapyrusSbmlScrollView(getContext());
            mBrightnessMask = new UIView(getContext());
            mFontScaleSlider = new BKMenuSlider(getContext());
            mSpacingScaleSlider = new BKMenuSlider(getContext());
            mMarginScaleSlider = new BKMenuSlider(getContext());
            mThemeMenu = new BKTabMenuView(getContext());
            mBrightnessSlider = new BKMenuSlider(getContext());
            mTurnEffectMenu = new BKTabMenuView(getContext());
            mAutoPageTurnButton = new UIButton(getContext());
            mAutoSyncOnButton = new UIButton(getContext());
            mAutoSyncOffButton = new UIButton(getContext());

            // Each scale slider gets an inner slider plus min and max buttons, because
            // initSubviews and applyTheme call getMinButton and getMaxButton on all three.
            mFontScaleSlider.setSlider(new UISlider(getContext()));
            mFontScaleSlider.setMaxButton(new UIButton(getContext()));
            mFontScaleSlider.setMinButton(new UIButton(getContext()));

            mSpacingScaleSlider.setSlider(new UISlider(getContext()));
            mSpacingScaleSlider.setMaxButton(new UIButton(getContext()));
            mSpacingScaleSlider.setMinButton(new UIButton(getContext()));

            mMarginScaleSlider.setSlider(new UISlider(getContext()));
            mMarginScaleSlider.setMaxButton(new UIButton(getContext()));
            mMarginScaleSlider.setMinButton(new UIButton(getContext()));

            // Button count comes from the table length, so tab indices line up with sThemes.
            mThemeMenu.setButtons(createMenuButtons(sThemes.length));

            // Brightness gets icons instead of buttons, so it has no min or max button to press.
            mBrightnessSlider.setSlider(new UISlider(getContext()));
            mBrightnessSlider.setMaxIcon(new UIImageView(getContext()));
            mBrightnessSlider.setMinIcon(new UIImageView(getContext()));

            mTurnEffectMenu.setButtons(createMenuButtons(sTurnEffects.length));
        }
    }

    /**
     * Returns count new buttons; a count of zero gives an empty list.
     */
    private ArrayList<UIButton> createMenuButtons(int count) {
        ArrayList<UIButton> buttons = new ArrayList<UIButton>();
        for (int i = 0; i < count; i++) {
            buttons.add(new UIButton(getContext()));
        }
        return buttons;
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // Each field is found by its tag string, so these tags must match the layout.
        mContentView = findViewWithTag("contentView", UIView.class);
        mTitleBar = findViewWithTag("titleBar", UIView.class);
        mTitleLabel = findViewWithTag("titleLabel", UILabel.class);
        mCloseButton = findViewWithTag("closeButton", UIButton.class);
        mPreviewView = findViewWithTag("previewView", PapyrusSbmlScrollView.class);
        mBrightnessMask = findViewWithTag("brightnessMask", UIView.class);
        mFontScaleSlider = findViewWithTag("fontScaleSlider", BKMenuSlider.class);
        mSpacingScaleSlider = findViewWithTag("spacingScaleSlider", BKMenuSlider.class);
        mMarginScaleSlider = findViewWithTag("marginScaleSlider", BKMenuSlider.class);
        mThemeMenu = findViewWithTag("themeMenu", BKTabMenuView.class);
        mBrightnessSlider = findViewWithTag("brightnessSlider", BKMenuSlider.class);
        mTurnEffectMenu = findViewWithTag("turnEffectMenu", BKTabMenuView.class);
        mAutoPageTurnButton = findViewWithTag("autoPageTurnButton", UIButton.class);
        mAutoSyncOnButton = findViewWithTag("autoSyncOnButton", UIButton.class);
        mAutoSyncOffButton = findViewWithTag("autoSyncOffButton", UIButton.class);

        // Each menu slider is wired the same way. The inner UISlider reports to its BKMenuSlider,
        // and the min and max buttons fire the slider's minButtonPressed and maxButtonPressed
        // actions. The BKMenuSlider then reports to this view through BKMenuSlider.Delegate.
        mFontScaleSlider.setSlider(mFontScaleSlider.findViewWithTag("slider", UISlider.class));
        mFontScaleSlider.getSlider().setDelegate(mFontScaleSlider);
        mFontScaleSlider.setMaxButton(mFontScaleSlider.findViewWithTag("maxButton", UIButton.class));
        mFontScaleSlider.getMaxButton().addTargetWithAction(mFontScaleSlider, "maxButtonPressed", UIControl.EventTouchUpInside);
        mFontScaleSlider.setMinButton(mFontScaleSlider.findViewWithTag("minButton", UIButton.class));
        mFontScaleSlider.getMinButton().addTargetWithAction(mFontScaleSlider, "minButtonPressed", UIControl.EventTouchUpInside);
        mFontScaleSlider.setDelegate(this);

        mSpacingScaleSlider.setSlider(mSpacingScaleSlider.findViewWithTag("slider", UISlider.class));
        mSpacingScaleSlider.getSlider().setDelegate(mSpacingScaleSlider);
        mSpacingScaleSlider.setMaxButton(mSpacingScaleSlider.findViewWithTag("maxButton", UIButton.class));
        mSpacingScaleSlider.getMaxButton().addTargetWithAction(mSpacingScaleSlider, "maxButtonPressed", UIControl.EventTouchUpInside);
        mSpacingScaleSlider.setMinButton(mSpacingScaleSlider.findViewWithTag("minButton", UIButton.class));
        mSpacingScaleSlider.getMinButton().addTargetWithAction(mSpacingScaleSlider, "minButtonPressed", UIControl.EventTouchUpInside);
        mSpacingScaleSlider.setDelegate(this);

        mMarginScaleSlider.setSlider(mMarginScaleSlider.findViewWithTag("slider", UISlider.class));
        mMarginScaleSlider.getSlider().setDelegate(mMarginScaleSlider);
        mMarginScaleSlider.setMaxButton(mMarginScaleSlider.findViewWithTag("maxButton", UIButton.class));
        mMarginScaleSlider.getMaxButton().addTargetWithAction(mMarginScaleSlider, "maxButtonPressed", UIControl.EventTouchUpInside);
        mMarginScaleSlider.setMinButton(mMarginScaleSlider.findViewWithTag("minButton", UIButton.class));
        mMarginScaleSlider.getMinButton().addTargetWithAction(mMarginScaleSlider, "minButtonPressed", UIControl.EventTouchUpInside);
        mMarginScaleSlider.setDelegate(this);

        // Buttons are added in sThemes order, so index 4, tagged blackButton, stands for Night.
        // Reordering these calls would remap the tabs.
        ArrayList themeButtons = new ArrayList<>();
        themeButtons.add(mThemeMenu.findViewWithTag("whiteButton", UIButton.class));
        ((UIButton) themeButtons.get(0)).addTargetWithAction(mThemeMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        themeButtons.add(mThemeMenu.findViewWithTag("sepiaButton", UIButton.class));
        ((UIButton) themeButtons.get(1)).addTargetWithAction(mThemeMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        themeButtons.add(mThemeMenu.findViewWithTag("grayButton", UIButton.class));
        ((UIButton) themeButtons.get(2)).addTargetWithAction(mThemeMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        themeButtons.add(mThemeMenu.findViewWithTag("paperButton", UIButton.class));
        ((UIButton) themeButtons.get(3)).addTargetWithAction(mThemeMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        themeButtons.add(mThemeMenu.findViewWithTag("blackButton", UIButton.class));
        ((UIButton) themeButtons.get(4)).addTargetWithAction(mThemeMenu, "menuButtonPressed", UIControl.EventTouchUpInside);

        // The menu itself, not this view, is each button's target, and the menu turns presses into
        // tabMenuViewDidSelectMenuAtIndex calls.
        mThemeMenu.setButtons(themeButtons);
        mThemeMenu.setDelegate(this);

        // Only the slider gets a delegate here; the min and max icons are passive images.
        mBrightnessSlider.setSlider(mBrightnessSlider.findViewWithTag("slider", UISlider.class));
        mBrightnessSlider.getSlider().setDelegate(mBrightnessSlider);
        mBrightnessSlider.setMaxIcon(mBrightnessSlider.findViewWithTag("maxIcon", UIImageView.class));
        mBrightnessSlider.setMinIcon(mBrightnessSlider.findViewWithTag("minIcon", UIImageView.class));
        mBrightnessSlider.setDelegate(this);

        // Follows the theme menu's pattern, indexed to match sTurnEffects.
        ArrayList turnEffectButtons = new ArrayList<>();
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("curlButton", UIButton.class));
        ((UIButton) turnEffectButtons.get(0)).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("slideButton", UIButton.class));
        ((UIButton) turnEffectButtons.get(1)).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("dissolveButton", UIButton.class));
        ((UIButton) turnEffectButtons.get(2)).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("noneButton", UIButton.class));
        ((UIButton) turnEffectButtons.get(3)).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        turnEffectButtons.add(mTurnEffectMenu.findViewWithTag("scrollButton", UIButton.class));
        ((UIButton) turnEffectButtons.get(4)).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed", UIControl.EventTouchUpInside);

        mTurnEffectMenu.setButtons(turnEffectButtons);
        mTurnEffectMenu.setDelegate(this);

        // Actions are named by method-name strings, so renaming autoPageTurnButtonPressed or the
        // other three handlers means changing these strings as well.
        mAutoPageTurnButton.addTargetWithAction(this, "autoPageTurnButtonPressed", UIControl.EventTouchUpInside);
        mAutoSyncOnButton.addTargetWithAction(this, "autoSyncOnButtonPressed", UIControl.EventTouchUpInside);
        mAutoSyncOffButton.addTargetWithAction(this, "autoSyncOffButtonPressed", UIControl.EventTouchUpInside);
        mCloseButton.addTargetWithAction(this, "closeButtonPressed", UIControl.EventTouchUpInside);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The font comes from a localized lookup that falls back to the label's current font.
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookSettingsView", "TitleLabel", mTitleLabel.getFont()));
        // Localized title with a fixed fallback string.
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_settings, "설정"));

        // A range of 0 to 14 makes slider values equal table indices. The max button handler
        // compares against this maximum.
        mFontScaleSlider.setMinimumValue(0);
        mFontScaleSlider.setMaximumValue(sFontScales.length - 1);
        // Both font buttons get the same localized title glyph instead of an image.
        mFontScaleSlider.getMinButton().setTitle(BKResources.getLocalizedString(R.string.label_title_char, "가"), UIControl.StateNormal);
        mFontScaleSlider.getMaxButton().setTitle(BKResources.getLocalizedString(R.string.label_title_char, "가"), UIControl.StateNormal);
        mSpacingScaleSlider.setMinimumValue(0);
        mSpacingScaleSlider.setMaximumValue(sSpacingScales.length - 1);
        mMarginScaleSlider.setMinimumValue(0);
        mMarginScaleSlider.setMaximumValue(sMarginScales.length - 1);

        // Brightness is the only slider whose value is used directly, over 0 to 1.
        mBrightnessSlider.setMinimumValue(0);
        mBrightnessSlider.setMaximumValue(1);

        // Set here rather than at construction, so preview callbacks reach this view only after
        // initSubviews.
        mPreviewView.setDelegate(this);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * These setters only replace the field and do no wiring. A view swapped in this way is not
     * connected to menus, slider delegates or button targets.
     */
    public void setContentView(UIView contentView) {
        mContentView = contentView;
    }

    public UIView getContentView() {
        return mContentView;
    }

    public void setTitleBar(UIView titleBar) {
        mTitleBar = titleBar;
    }

    public UIView getTitleBar() {
        return mTitleBar;
    }

    public void setTitleLabel(UILabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    public void setPreviewView(PapyrusSbmlScrollView previewView) {
        mPreviewView = previewView;
    }

    public PapyrusSbmlScrollView getPreviewView() {
        return mPreviewView;
    }

    public void setBrightnessMask(UIView brightnessMask) {
        mBrightnessMask = brightnessMask;
    }

    public UIView getBrightnessMask() {
        return mBrightnessMask;
    }

    public void setFontScaleSlider(BKMenuSlider fontScaleSlider) {
        mFontScaleSlider = fontScaleSlider;
    }

    public BKMenuSlider getFontScaleSlider() {
        return mFontScaleSlider;
    }

    public void setSpacingScaleSlider(BKMenuSlider spacingScaleSlider) {
        mSpacingScaleSlider = spacingScaleSlider;
    }

    public BKMenuSlider getSpacingScaleSlider() {
        return mSpacingScaleSlider;
    }

    public void setMarginScaleSlider(BKMenuSlider marginScaleSlider) { mMarginScaleSlider = marginScaleSlider; }

    public BKMenuSlider getMarginScaleSlider() { return mMarginScaleSlider; }

    public void setThemeMenu(BKTabMenuView themeMenu) {
        mThemeMenu = themeMenu;
    }

    public BKTabMenuView getThemeMenu() {
        return mThemeMenu;
    }

    public void setTurnEffectMenu(BKTabMenuView turnEffectMenu) { mTurnEffectMenu = turnEffectMenu; }

    public BKTabMenuView getTurnEffectMenu() { return mTurnEffectMenu; }

    public void setBrightnessSlider(BKMenuSlider brightnessSlider) { mBrightnessSlider = brightnessSlider; }

    public BKMenuSlider getBrightnessSlider() { return mBrightnessSlider; }

    public void setAutoPageTurnButton(UIButton autoPageTurnButton) {
        mAutoPageTurnButton = autoPageTurnButton;
    }

    public UIButton getAutoPageTurnButton() {
        return mAutoPageTurnButton;
    }

    public void setCloseButton(UIButton closeButton) { mCloseButton = closeButton; }

    public UIButton getCloseButton() {
        return mCloseButton;
    }

    /**
     * Restyles and then relays out. applyTheme needs the orientation because the selected-state
     * masks and turn effect icons are looked up with a landscape flag.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * Runs the same two steps as setOrientation, so calling both means two restyles and two layout
     * passes, each ending in reloadPreview.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * Copies every value from the delegate into the controls and then reloads the preview once.
     * Scale values are matched to table steps; for example, a delegate font scale of 1.1 selects
     * index 9.
     */
    public void reloadData() {
        float value;

        value = mDelegate.getFontScaleForBookSettingsView(this);
        for (int i = 0; i < sFontScales.length; i++) {
            // The float comparison allows a 0.000001 tolerance. A value between steps, such as
            // 1.03, matches nothing and leaves both the slider and mFontScaleIndex unchanged.
            if (Math.abs(sFontScales[i] - value) < 0.000001) {
                mFontScaleSlider.setValue(i);
                mFontScaleIndex = i;
                break;
            }
        }

        value = mDelegate.getSpacingScaleForBookSettingsView(this);
        for (int i = 0; i < sSpacingScales.length; i++) {
            if (Math.abs(sSpacingScales[i] - value) < 0.000001) {
                mSpacingScaleSlider.setValue(i);
                mSpacingScaleIndex = i;
                break;
            }
        }
        // Stored after the loop whether or not an entry matched, so the preview uses the
        // delegate's exact value while the slider and index keep their old step.
        mSpacingScale = value;

        value = mDelegate.getMarginScaleForBookSettingsView(this);
        for (int i = 0; i < sMarginScales.length; i++) {
            if (Math.abs(sMarginScales[i] - value) < 0.000001) {
                mMarginScaleSlider.setValue(i);
                mMarginScaleIndex = i;
                break;
            }
        }
        // As with spacing, the raw margin value is kept even when no table entry matched.
        mMarginScale = value;

        String theme = mDelegate.getThemeForBookSettingsView(this);

        // Stops at the first exact match; an unknown name selects nothing.
        for (int i = 0; i < sThemes.length; i++) {
            if (sThemes[i].equals(theme)) {
                mThemeMenu.selectMenuAtIndex(i);
                break;
            }
        }

        value = mDelegate.getBrightnessForBookSettingsView(this);
        mBrightnessSlider.setValue(value);
        // The alpha reads the slider's value back rather than the delegate's, so it follows
        // whatever the slider kept; brightness 0.4 gives alpha 0.3.
        mBrightnessMask.setAlpha(0.5f * (1 - mBrightnessSlider.getValue()));

        String turnEffect = mDelegate.getTurnEffectForBookSettingsView(this);

        for (int i = 0; i < sTurnEffects.length; i++) {
            if (sTurnEffects[i].equals(turnEffect)) {
                mTurnEffectMenu.selectMenuAtIndex(i);
                break;
            }
        }

        mAutoPageTurnButton.setSelected(mDelegate.isAutoPageTurnForBookSettingsView(this));
        // The auto sync buttons are visible only while auto page turn is off.
        mAutoSyncOnButton.setHidden(mDelegate.isAutoPageTurnForBookSettingsView(this));
        // The on button is selected when sync is off and the off button when sync is on.
        // applyTheme gives each button's selected state the image whose name ends in _disabled.
        mAutoSyncOnButton.setSelected(!mDelegate.isAutoSyncForBookSettingsView(this));
        mAutoSyncOffButton.setHidden(mDelegate.isAutoPageTurnForBookSettingsView(this));
        mAutoSyncOffButton.setSelected(mDelegate.isAutoSyncForBookSettingsView(this));

        // Font size and scale are set on the preview directly, while spacing and margin reach it
        // through reloadPreview's parameters.
        mPreviewView.setFontSize(mDelegate.getFontSizeForBookSettingsView(this));
        mPreviewView.setFontScale(mDelegate.getFontScaleForBookSettingsView(this));

        // A single reload after every field is stored, so the preview reads the new spacing and
        // margin.
        reloadPreview();
    }

    /**
     * Restyles every control for a theme name and orientation from the shared PapyrusThemeData. It
     * changes images and colors only, never positions.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        // The preview gets the theme name plus a background drawable built from the page view's
        // theme lookup, so it looks like a page in that theme.
        mPreviewView.setTheme(theme);

        Drawable background = PapyrusPageView.getBackgroundColorForTheme(PapyrusPageView.getThemeForName(theme));
        mPreviewView.setBackground(background);

        UIImage thumbImage;
        UIImage fillImage;

        // Each slider gets its own newly built thumb image, set for both index arguments, 0 and 1.
        thumbImage = getThumbImageForTheme(theme);
        mFontScaleSlider.setThumbImage(thumbImage, 0);
        mFontScaleSlider.setThumbImage(thumbImage, 1);

        // Track fills are 1 dp solid images in gray at alpha 179 of 255, built anew for each
        // track.
        fillImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DP2PX(1), DP2PX(1)));
        mFontScaleSlider.setMinimumTrackImage(fillImage, 0);
        mFontScaleSlider.setMinimumTrackImage(fillImage, 1);

        fillImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DP2PX(1), DP2PX(1)));
        mFontScaleSlider.setMaximumTrackImage(fillImage, 0);
        mFontScaleSlider.setMaximumTrackImage(fillImage, 1);

        thumbImage = getThumbImageForTheme(theme);
        mSpacingScaleSlider.setThumbImage(thumbImage, 0);
        mSpacingScaleSlider.setThumbImage(thumbImage, 1);

        fillImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DP2PX(1), DP2PX(1)));
        mSpacingScaleSlider.setMinimumTrackImage(fillImage, 0);
        mSpacingScaleSlider.setMinimumTrackImage(fillImage, 1);

        fillImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DP2PX(1), DP2PX(1)));
        mSpacingScaleSlider.setMaximumTrackImage(fillImage, 0);
        mSpacingScaleSlider.setMaximumTrackImage(fillImage, 1);

        UIImage iconImage;

        // Spacing and margin min and max buttons carry theme icons, while the font slider's
        // buttons carry the title set in initSubviews.
        iconImage = themeData.getImageNamed("bookview_settings_spacing_icon_min.png", theme, "BookView");
        mSpacingScaleSlider.getMinButton().setImage(iconImage, UIControl.StateNormal);
        iconImage = themeData.getImageNamed("bookview_settings_spacing_icon_max.png", theme, "BookView");
        mSpacingScaleSlider.getMaxButton().setImage(iconImage, UIControl.StateNormal);

        thumbImage = getThumbImageForTheme(theme);
        mMarginScaleSlider.setThumbImage(thumbImage, 0);
        mMarginScaleSlider.setThumbImage(thumbImage, 1);

        fillImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DP2PX(1), DP2PX(1)));
        mMarginScaleSlider.setMinimumTrackImage(fillImage, 0);
        mMarginScaleSlider.setMinimumTrackImage(fillImage, 1);

        fillImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DP2PX(1), DP2PX(1)));
        mMarginScaleSlider.setMaximumTrackImage(fillImage, 0);
        mMarginScaleSlider.setMaximumTrackImage(fillImage, 1);

        UIImage maskImage;

        iconImage = themeData.getImageNamed("bookview_settings_margin_icon_min.png", theme, "BookView");
        mMarginScaleSlider.getMinButton().setImage(iconImage, UIControl.StateNormal);
        iconImage = themeData.getImageNamed("bookview_settings_margin_icon_max.png", theme, "BookView");
        mMarginScaleSlider.getMaxButton().setImage(iconImage, UIControl.StateNormal);

        UIButton button;

        // Each theme tab shows its own theme's color rather than the current theme's, so every
        // option appears as a swatch. Only the selected-state mask and the paper pattern come from
        // the current theme's images.
        button = mThemeMenu.getButtons().get(0);
        button.setBackgroundColor(themeData.getBackgroundColorForTheme("White"));
        // The mask is stretched when it is found; a null lookup result is passed on to
        // setBackgroundImage as it is.
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        button = mThemeMenu.getButtons().get(1);
        button.setBackgroundColor(themeData.getBackgroundColorForTheme("Sepia"));
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        button = mThemeMenu.getButtons().get(2);
        button.setBackgroundColor(themeData.getBackgroundColorForTheme("Gray"));
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        button = mThemeMenu.getButtons().get(3);
        // Paper is drawn from a stretched pattern image instead of a flat color.
        UIImage patternImage = themeData.getImageNamed("bookview_settings_theme_bg_paper.png", theme, "BookView");
        if (patternImage != null) { patternImage = patternImage.getStretchedImage(); }
        button.setBackground(UIColor.getColorWithPatternImage(patternImage));
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        button = mThemeMenu.getButtons().get(4);
        button.setBackgroundColor(themeData.getBackgroundColorForTheme("Night"));
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        thumbImage = getThumbImageForTheme(theme);
        mBrightnessSlider.setThumbImage(thumbImage, 0);
        mBrightnessSlider.setThumbImage(thumbImage, 1);

        // The brightness track's minimum side is opaque white, unlike the gray used on the other
        // sliders.
        fillImage = UIImage.getImageWithColor(Color.argb(255, 255, 255, 255), new Size(DP2PX(1), DP2PX(1)));
        mBrightnessSlider.setMinimumTrackImage(fillImage, 0);
        mBrightnessSlider.setMinimumTrackImage(fillImage, 1);

        fillImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DP2PX(1), DP2PX(1)));
        mBrightnessSlider.setMaximumTrackImage(fillImage, 0);
        mBrightnessSlider.setMaximumTrackImage(fillImage, 1);

        iconImage = themeData.getImageNamed("bookview_settings_brightness_icon_min.png", theme, "BookView");
        mBrightnessSlider.getMinIcon().setImage(iconImage);
        iconImage = themeData.getImageNamed("bookview_settings_brightness_icon_max.png", theme, "BookView");
        mBrightnessSlider.getMaxIcon().setImage(iconImage);

        // Turn effect buttons show an icon in the normal state and the shared mask when selected,
        // and both lookups take the landscape flag.
        button = mTurnEffectMenu.getButtons().get(0);
        iconImage = themeData.getImageNamed("bookview_settings_turneffect_icon_curl.png", theme, "BookView", landscape);
        button.setImage(iconImage, UIControl.StateNormal);
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        button = mTurnEffectMenu.getButtons().get(1);
        iconImage = themeData.getImageNamed("bookview_settings_turneffect_icon_slide.png", theme, "BookView", landscape);
        button.setImage(iconImage, UIControl.StateNormal);
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        button = mTurnEffectMenu.getButtons().get(2);
        iconImage = themeData.getImageNamed("bookview_settings_turneffect_icon_dissolve.png", theme, "BookView", landscape);
        button.setImage(iconImage, UIControl.StateNormal);
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        button = mTurnEffectMenu.getButtons().get(3);
        iconImage = themeData.getImageNamed("bookview_settings_turneffect_icon_none.png", theme, "BookView", landscape);
        button.setImage(iconImage, UIControl.StateNormal);
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        button = mTurnEffectMenu.getButtons().get(4);
        iconImage = themeData.getImageNamed("bookview_settings_turneffect_icon_scroll.png", theme, "BookView", landscape);
        button.setImage(iconImage, UIControl.StateNormal);
        maskImage = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        if (maskImage != null) { maskImage = maskImage.getStretchedImage(); }
        button.setBackgroundImage(maskImage, UIControl.StateSelected);

        iconImage = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImage(iconImage, UIControl.StateNormal);

        // Auto page turn shows the off image normally and the on image when selected, matching its
        // selected-means-on state.
        UIImage offImage = themeData.getImageNamed("storyview_btn_auto_page_off.png", theme, "BookView");
        mAutoPageTurnButton.setImage(offImage, UIControl.StateNormal);
        UIImage onImage = themeData.getImageNamed("storyview_btn_auto_page_on.png", theme, "BookView");
        mAutoPageTurnButton.setImage(onImage, UIControl.StateSelected);
        // For auto sync, each button's selected state carries the image from its _disabled file.
        onImage = themeData.getImageNamed("storyview_btn_auto_sync_on.png", theme, "BookView");
        mAutoSyncOnButton.setImage(onImage, UIControl.StateNormal);
        onImage = themeData.getImageNamed("storyview_btn_auto_sync_on_disabled.png", theme, "BookView");
        mAutoSyncOnButton.setImage(onImage, UIControl.StateSelected);
        offImage = themeData.getImageNamed("storyview_btn_auto_sync_off.png", theme, "BookView");
        mAutoSyncOffButton.setImage(offImage, UIControl.StateNormal);
        onImage = themeData.getImageNamed("storyview_btn_auto_sync_off_disabled.png", theme, "BookView");
        mAutoSyncOffButton.setImage(onImage, UIControl.StateSelected);
    }

    /**
     * On phones, stacks the controls from the bottom up inside mContentView, and on every device
     * it then reloads the preview. Landscape is decided from the mOrientation field.
     */
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean landscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);

        // On other devices this method moves no frame.
        if (BaseKit.isPhone()) {
            // Status bar height is capped at 36 dp.
            float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DP2PX(36));
            // The title bar is the status bar plus 44 dp in portrait or 34 dp in landscape; with a
            // 24 dp status bar that gives 68 or 58.
            float titleBarHeight = statusBarHeight + (landscape?(DP2PX(34)):(DP2PX(44)));
            float menuSpacing = DP2PX(20);
            // Four rows share the height left after the title bar, a fixed 104 dp and the 20 dp
            // spacing, and each row is capped at 64 dp. For a 24 dp status bar in portrait and 600
            // dp of content: (600 - (68 + 104 + 20)) / 4 = 102, so rows are 64 dp tall.
            float menuButtonHeight = Math.min((mContentView.getBounds().height - (titleBarHeight + DP2PX(104) + menuSpacing)) / 4, DP2PX(64));
            // Total column height, used only to center the column in landscape. With a 58 dp title
            // and 64 dp rows it is 58 + 104 + 256 = 418.
            float contentHeight = titleBarHeight + DP2PX(104) + menuButtonHeight * 4;
            // Only the title bar's height changes; its origin and width are kept.
            mTitleBar.setFrame(new net.jalsavo.papyrus.sbml.Rect(mTitleBar.getOrigin().x,
                                                                  mTitleBar.getOrigin().y,
                                                                  mTitleBar.getBounds().width,
                                                                  titleBarHeight));
            // Landscape centers the column vertically, for example (600 - 418) / 2 = 91. Portrait
            // keeps a 20 dp gap at the bottom.
            float yOffset = (landscape)?((mContentView.getBounds().height - contentHeight) / 2):(menuSpacing);
            // Landscape reserves a 340 dp column at the right edge, and portrait uses the full
            // width from x 0.
            float xOffset = (landscape)?(mContentView.getBounds().width - DP2PX(340)):(0);
            // Tab buttons keep their position and height but get a fixed width: 52 dp in landscape
            // and 46 dp in portrait.
            for (View subview : mTurnEffectMenu.getButtons()) {
                UIView.setFrame(subview, new net.jalsavo.papyrus.sbml.Rect(UIView.getFrame(subview).x,
                                                                              UIView.getFrame(subview).y,
                                                                              landscape?(DP2PX(52)):(DP2PX(46)),
                                                                              UIView.getBounds(subview).height));
            }
            // Controls are centered in the space right of xOffset. In landscape that space is 340
            // dp wide, so a 320 dp control lands at xOffset + 10; in portrait a 300 dp control
            // lands at (width - 300) / 2. This menu is the bottom row, with its bottom edge
            // yOffset above the content's bottom.
            mTurnEffectMenu.setFrame(new net.jalsavo.papyrus.sbml.Rect((xOffset + (mContentView.getBounds().width - xOffset - (landscape?DP2PX(320):DP2PX(300))) / 2),
                                                                       mContentView.getBounds().height - (landscape?(DP2PX(44) + yOffset):(DP2PX(53) + yOffset)),
                                                                       landscape?DP2PX(320):DP2PX(300),
                                                                       landscape?DP2PX(44):DP2PX(53)));
            // From here up, each control is placed from the y of the one below it, so this order
            // of assignments must be kept.
            mBrightnessSlider.setFrame(new net.jalsavo.papyrus.sbml.Rect((xOffset + (mContentView.getBounds().width - xOffset - (landscape?DP2PX(320):DP2PX(300))) / 2),
                                                                         UIView.getFrame(mTurnEffectMenu).y - menuButtonHeight,
                                                                         landscape?DP2PX(320):DP2PX(300),
                                                                         menuButtonHeight));
            // Theme tabs are a fixed 60 dp wide in both orientations.
            for (View subview : mThemeMenu.getButtons()) {
                UIView.setFrame(subview, new net.jalsavo.papyrus.sbml.Rect(UIView.getFrame(subview).x,
                                                                              UIView.getFrame(subview).y,
                                                                              DP2PX(60),
                                                                              UIView.getBounds(subview).height));
            }
            // The theme menu keeps its own height, is 300 dp wide in both orientations and sits 10
            // dp above the brightness slider.
            mThemeMenu.setFrame(new net.jalsavo.papyrus.sbml.Rect((xOffset + (mContentView.getBounds().width - xOffset - DP2PX(300)) / 2),
                                                                  UIView.getFrame(mBrightnessSlider).y - DP2PX(10) - mThemeMenu.getBounds().height,
                                                                  DP2PX(300),
                                                                  mThemeMenu.getBounds().height));
            // The margin slider sits 10 dp above the theme menu, and the spacing and font sliders
            // follow directly above it with no gaps.
            mMarginScaleSlider.setFrame(new net.jalsavo.papyrus.sbml.Rect((xOffset + (mContentView.getBounds().width - xOffset - (landscape?DP2PX(320):DP2PX(300))) / 2),
                                                                          mThemeMenu.getFrame().y - DP2PX(10) - menuButtonHeight,
                                                                          landscape?DP2PX(320):DP2PX(300),
                                                                          menuButtonHeight));
            mSpacingScaleSlider.setFrame(new net.jalsavo.papyrus.sbml.Rect((xOffset + (mContentView.getBounds().width - xOffset - (landscape?DP2PX(320):DP2PX(300))) / 2),
                                                                           mMarginScaleSlider.getFrame().y - menuButtonHeight,
                                                                           landscape?DP2PX(320):DP2PX(300),
                                                                           menuButtonHeight));
            // The font slider tops the stack, and in portrait its top edge is the lower limit of
            // the preview.
            mFontScaleSlider.setFrame(new net.jalsavo.papyrus.sbml.Rect((xOffset + (mContentView.getBounds().width - xOffset - (landscape?DP2PX(320):DP2PX(300))) / 2),
                                                                        mSpacingScaleSlider.getFrame().y - menuButtonHeight,
                                                                        landscape?DP2PX(320):DP2PX(300),
                                                                        menuButtonHeight));
            // The auto page turn and sync buttons keep their row's x: in landscape, where the column is full, they sit
            // in the title bar's band below the status bar, as the story panel places auto page turn; in portrait, just
            // above the theme menu.
            for (View button : new View[] {mAutoPageTurnButton, mAutoSyncOnButton, mAutoSyncOffButton}) {
                // Only y changes; x, width and height are kept. In landscape, with a 24 dp status
                // bar, a 58 dp title bar and a 30 dp button, y is (24 + 58 - 30) / 2 = 26.
                float height = UIView.getBounds(button).height;
                UIView.setFrame(button, new net.jalsavo.papyrus.sbml.Rect(UIView.getFrame(button).x,
                                                                             landscape?((statusBarHeight + titleBarHeight - height) / 2):(mThemeMenu.getFrame().y - DP2PX(2) - height),
                                                                             UIView.getBounds(button).width,
                                                                             height));
            }
            // The preview spans the full content height left of the column in landscape. In portrait it
            // stops 10 dp above the font slider, with 5 dp insets.
            mPreviewView.setFrame(new net.jalsavo.papyrus.sbml.Rect(DP2PX(5),
                                                                    mTitleBar.getFrame().y + mTitleBar.getBounds().height + DP2PX(5),
                                                                    ((landscape)?(xOffset):(mContentView.getBounds().width)) - DP2PX(10),
                                                                    ((landscape)?(mContentView.getBounds().height):(mFontScaleSlider.getFrame().y)) -
                                                                            (mTitleBar.getFrame().y + mTitleBar.getBounds().height) -
                                                                            DP2PX(10)));
        }

        // Runs on every device, including those where no frame moved.
        reloadPreview();
    }

    /**
     * Builds a 12 dp gray circle. The theme argument does not affect the result, so every theme
     * shares one thumb. The empty state set makes the oval match every state of the
     * StateListDrawable.
     */
    protected UIImage getThumbImageForTheme(String theme) {
        StateListDrawable background = new StateListDrawable();
        int size = (int)DP2PX(12);
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.setIntrinsicHeight(size);
        oval.setIntrinsicWidth(size);
        oval.setBounds(0, 0, size, size);
        oval.getPaint().setColor(Color.argb(255, 114, 114, 114));
        background.addState(new int[] {}, oval);
        return (new UIImage(background, 1));
    }

    /**
     * Reloads the sample file with the current spacing and margin scales as string parameters; for
     * example, spacing 1.1 is sent as "1.1". Font scale is not passed here, because callers set it
     * on the preview first.
     */
    private void reloadPreview() {
        mPreviewView.loadContentsOfFileNamed("Papyrus/bookview_preview.sbml",
                null,
                new HashMap<String, String>(){{
                        // The anonymous HashMap subclass reads these fields when it is created, so
                        // callers must store new scales before calling this method.
                        put("spacing-scale", Float.toString(mSpacingScale));
                        put("margin-scale", Float.toString(mMarginScale));
                    }});
    }

    /**
     * Toggles auto page turn and updates the sync pair. Turning it on hides both sync buttons and
     * selects the off button, and turning it off shows them with the on button selected. Both
     * delegate calls carry the new auto page turn state, so auto sync is reported with the same
     * value.
     */
    public void autoPageTurnButtonPressed(View sender) {
        mAutoPageTurnButton.setSelected(!mAutoPageTurnButton.isSelected());
        mAutoSyncOnButton.setHidden(mAutoPageTurnButton.isSelected());
        mAutoSyncOnButton.setSelected(!mAutoPageTurnButton.isSelected());
        mAutoSyncOffButton.setHidden(mAutoPageTurnButton.isSelected());
        mAutoSyncOffButton.setSelected(mAutoPageTurnButton.isSelected());
        // Auto page turn is reported before auto sync.
        mDelegate.bookSettingsViewDidChangeAutoPageTurn(this, mAutoPageTurnButton.isSelected());
        mDelegate.bookSettingsViewDidChangeAutoSync(this, mAutoPageTurnButton.isSelected());
    }

    /**
     * Reports sync on and moves the selection to the off button, which is the same pattern
     * reloadData uses for sync on.
     */
    public void autoSyncOnButtonPressed(View sender) {
        mAutoSyncOnButton.setSelected(false);
        mAutoSyncOffButton.setSelected(true);
        mDelegate.bookSettingsViewDidChangeAutoSync(this, true);
    }

    /**
     * Mirror of autoSyncOnButtonPressed: reports sync off and leaves the on button selected.
     */
    public void autoSyncOffButtonPressed(View sender) {
        mAutoSyncOnButton.setSelected(true);
        mAutoSyncOffButton.setSelected(false);
        mDelegate.bookSettingsViewDidChangeAutoSync(this, false);
    }

    /**
     * Only asks the delegate to close; the panel does not hide itself.
     */
    public void closeButtonPressed(View sender) {
        mDelegate.bookSettingsViewDidRequestToClose(this);
    }

    // BKTabMenuView.Delegate
    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
        // Identity comparison decides which menu fired. A theme pick updates and reloads the
        // preview only, and mTheme and the panel's colors stay until setTheme is called. The index
        // is used in the tables directly, which works while each menu and its table both hold five
        // entries.
        if (tabMenuView == mThemeMenu) {
            mPreviewView.setTheme(sThemes[index]);
            reloadPreview();
            mDelegate.bookSettingsViewDidChangeTheme(this, sThemes[index]);
        } else if (tabMenuView == mTurnEffectMenu){
            // A turn effect change affects nothing on screen here; only the delegate is told.
            mDelegate.bookSettingsViewDidChangeTurnEffect(this, sTurnEffects[index]);
        }
    }

    // BKMenuSlider.Delegate
    @Override
    public void menuSliderTouchDown(BKMenuSlider menuSlider) {

    }

    /**
     * Touch up and touch down need no action, since value changes arrive through
     * menuSliderDidChangeValue.
     */
    @Override
    public void menuSliderTouchUp(BKMenuSlider menuSlider) {

    }

    @Override
    public void menuSliderDidChangeValue(BKMenuSlider menuSlider, float value) {
        // Drag values are rounded to the nearest step, and the slider is set back to that step,
        // which snaps the thumb. For example, 8.4 rounds to 8 and gives font scale 1.05. The
        // preview reloads only when the step differs from the stored index, but the delegate is
        // told on every call.
        if (menuSlider == mFontScaleSlider) {
            int intValue = Math.round(value);
            float fontScale = sFontScales[intValue];
            mFontScaleSlider.setValue(intValue);
            // The scale reaches the preview even without a step change, before the conditional
            // reload.
            mPreviewView.setFontScale(fontScale);
            if (mFontScaleIndex != intValue) {
                mFontScaleIndex = intValue;
                reloadPreview();
            }
            if (mDelegate != null) {
                mDelegate.bookSettingsViewDidChangeFontScale(this, fontScale);
            }
        } else if (menuSlider == mSpacingScaleSlider) {
            int intValue = Math.round(value);
            float scale = sSpacingScales[intValue];
            mSpacingScaleSlider.setValue(intValue);
            // Stored before reloadPreview, which reads it.
            mSpacingScale = scale;
            if (mSpacingScaleIndex != intValue) {
                mSpacingScaleIndex = intValue;
                reloadPreview();
            }
            if (mDelegate != null) {
                mDelegate.bookSettingsViewDidChangeSpacingScale(this, scale);
            }
        } else if (menuSlider == mMarginScaleSlider) {
            int intValue = Math.round(value);
            float scale = sMarginScales[intValue];
            mMarginScaleSlider.setValue(intValue);
            mMarginScale = scale;
            if (mMarginScaleIndex != intValue) {
                mMarginScaleIndex = intValue;
                reloadPreview();
            }
            if (mDelegate != null) {
                mDelegate.bookSettingsViewDidChangeMarginScale(this, scale);
            }
        } else if (menuSlider == mBrightnessSlider) {
            // Brightness is continuous: there is no rounding, and the mask updates on every
            // change; for example, 0.8 gives alpha 0.1.
            mBrightnessMask.setAlpha(0.5f * (1 - value));
            if (mDelegate != null) {
                mDelegate.bookSettingsViewDidChangeBrightness(this, value);
            }
        }
    }

    /**
     * Steps one index down and stops at 0, where a press does nothing and no callback fires.
     * Brightness has no branch because its slider has icons instead of buttons.
     */
    @Override
    public void menuSliderDidPressMinButton(BKMenuSlider menuSlider, View sender) {
        if (menuSlider == mFontScaleSlider) {
            int fontScaleIndex = mFontScaleIndex;
            if (fontScaleIndex > 0) {
                fontScaleIndex -= 1;
                float fontScale = sFontScales[fontScaleIndex];
                mFontScaleSlider.setValue(fontScaleIndex);
                mPreviewView.setFontScale(fontScale);
                mFontScaleIndex = fontScaleIndex;
                // Index and scale are stored before the reload so that the preview reads the new
                // values.
                reloadPreview();
                mDelegate.bookSettingsViewDidChangeFontScale(this, fontScale);
            }
        } else if (menuSlider == mSpacingScaleSlider) {
            int spacingScaleIndex = mSpacingScaleIndex;
            if (spacingScaleIndex > 0) {
                spacingScaleIndex -= 1;
                float spacingScale = sSpacingScales[spacingScaleIndex];
                mSpacingScaleSlider.setValue(spacingScaleIndex);
                mSpacingScale = spacingScale;
                mSpacingScaleIndex = spacingScaleIndex;
                reloadPreview();
                mDelegate.bookSettingsViewDidChangeSpacingScale(this, spacingScale);
            }
        } else if (menuSlider == mMarginScaleSlider) {
            int marginScaleIndex = mMarginScaleIndex;
            if (marginScaleIndex > 0) {
                marginScaleIndex -= 1;
                float marginScale = sMarginScales[marginScaleIndex];
                mMarginScaleSlider.setValue(marginScaleIndex);
                mMarginScale = marginScale;
                mMarginScaleIndex = marginScaleIndex;
                reloadPreview();
                mDelegate.bookSettingsViewDidChangeMarginScale(this, marginScale);
            }
        }
    }

    /**
     * Steps one index up until the index reaches the slider maximum set in initSubviews, 14 for
     * each table, so the next index stays inside the table.
     */
    @Override
    public void menuSliderDidPressMaxButton(BKMenuSlider menuSlider, View sender) {
        if (menuSlider == mFontScaleSlider) {
            // Compares the int index with the slider's float maximum; at index 14 the test fails
            // and nothing happens.
            if (mFontScaleIndex < mFontScaleSlider.getMaximumValue()) {
                int fontScaleIndex = mFontScaleIndex + 1;
                float fontScale = sFontScales[fontScaleIndex];
                mFontScaleSlider.setValue(fontScaleIndex);
                mPreviewView.setFontScale(fontScale);
                mFontScaleIndex = fontScaleIndex;
                reloadPreview();
                mDelegate.bookSettingsViewDidChangeFontScale(this, fontScale);
            }
        } else if (menuSlider == mSpacingScaleSlider) {
            if (mSpacingScaleIndex < mSpacingScaleSlider.getMaximumValue()) {
                int spacingScaleIndex = mSpacingScaleIndex + 1;
                float spacingScale = sSpacingScales[spacingScaleIndex];
                mSpacingScaleSlider.setValue(spacingScaleIndex);
                mSpacingScale = spacingScale;
                mSpacingScaleIndex = spacingScaleIndex;
                reloadPreview();
                mDelegate.bookSettingsViewDidChangeSpacingScale(this, spacingScale);
            }
        } else if (menuSlider == mMarginScaleSlider) {
            if (mMarginScaleIndex < mMarginScaleSlider.getMaximumValue()) {
                int marginScaleIndex = mMarginScaleIndex + 1;
                float marginScale = sMarginScales[marginScaleIndex];
                mMarginScaleSlider.setValue(marginScaleIndex);
                mMarginScale = marginScale;
                mMarginScaleIndex = marginScaleIndex;
                reloadPreview();
                mDelegate.bookSettingsViewDidChangeMarginScale(this, marginScale);
            }
        }
    }

    // PapyrusSbmlView.Delegate
    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {

    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    /**
     * No script context or web process pool is supplied to the preview.
     */
    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {

    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {

    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> params) {

    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String name) {

    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier) {

    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params) {

    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {

    }

    /**
     * Tells the preview that no background loading is needed.
     */
    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        return false;
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {

    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {

    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {

    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {

    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {

    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath) {
        return null;
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number sound) {

    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {

    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject controlObject,
                                                         PapyrusObjectHelper helper) {
        return null;
    }

    /**
     * Together with the shared resource loader below, this is the only non-null object this
     * delegate hands to the preview.
     */
    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return UIViewController.getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return PapyrusResourceLoader.getSharedLoader();
    }

    /**
     * Always reports portrait to the preview, whatever mOrientation holds.
     */
    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) { return false; }

    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri url) { return null; }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String identifier) { return null; }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) { return null; }

    // Override
    @Override
    public void touchesEnded(MotionEvent event) {
        // A touch released outside mContentView's bounds, measured in that view's coordinates,
        // asks the delegate to close the panel. Releases inside the content view do nothing here.
        if (event.getPointerCount() > 0) {
            Point locationInView = UIView.getLocationInView(event, mContentView);
            if (!UIView.getBounds(mContentView).contains(locationInView)) {
                mDelegate.bookSettingsViewDidRequestToClose(this);
            }
        }
    }
}
