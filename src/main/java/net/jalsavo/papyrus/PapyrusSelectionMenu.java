/*
 * Shows a selection menu that swaps between a five-button menu and a six-button highlight menu,
 * with a six-color palette that slides in over them. Subviews either come from a tablet or phone
 * layout and are found by tag in onInflateView, or are built as placeholders in onCreateView.
 * initSubviews then sets label text and fonts, palette icons and which menu starts visible. Taps
 * reach tabMenuViewDidSelectMenuAtIndex or the two color-button handlers, which pass them on to
 * the Delegate. The palette is shown or hidden by moving its frame's x, and layoutSubviews
 * re-applies mWantsColorMenu after each layout.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * 하이라이트/밑줄선택메뉴뷰
 */
public class PapyrusSelectionMenu extends BKView implements BKTabMenuView.Delegate {

    /**
     * Shown while mHighlightMode is false; its buttons are read by position, from 0 (highlight) to
     * 4 (copy).
     */
    protected BKTabMenuView mSelectionMenu;
    /**
     * Shown while mHighlightMode is true; positions 0 to 4 mirror the selection menu, except that
     * 0 is delete, and position 5 is the color button.
     */
    protected BKTabMenuView mHighlightMenu;
    /**
     * Palette of six color buttons; its selected index is the color index exposed by
     * getColorIndex.
     */
    protected BKTabMenuView mColorMenu;

    protected UIButton mColorButton;
    protected UIButton mCloseColorButton;

    /**
     * Ten labels: positions 0 to 4 belong to the selection menu and 5 to 9 to the highlight menu,
     * an order that initSubviews relies on.
     */
    protected ArrayList<UILabel> mMenuLabels;

    /**
     * Last theme passed to setTheme.
     */
    protected String mTheme;
    /**
     * Desired palette visibility; initSubviews and every layoutSubviews apply it without
     * animation, and only setWantsColorMenu changes it.
     */
    private boolean mWantsColorMenu;
    /**
     * Records which of the two menus setHighlightMode last showed.
     */
    private boolean mHighlightMode;
    private boolean mColorIndex;

    /**
     * Picks the tablet or phone layout by BaseKit.isTablet() and casts the loaded root; the
     * layout's root must be this class or the cast throws ClassCastException.
     */
    public static PapyrusSelectionMenu loadFromXml() {
        return (PapyrusSelectionMenu)(BaseKit.isTablet() ?
                BaseKit.loadFromXml("selectionmenu_tablet") :
                BaseKit.loadFromXml("selectionmenu_phone"));
    }

    /**
     * All four constructors only hand their arguments to BKView; the subviews are set up in
     * onCreateView or onInflateView.
     */
    public PapyrusSelectionMenu(Context context) {
        super(context);
    }

    public PapyrusSelectionMenu(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusSelectionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public PapyrusSelectionMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // When attributes are given, nothing is built here and the fields are left for
        // onInflateView's tag lookups.
        if (attrs != null) {
            return;
        }

        mSelectionMenu = new BKTabMenuView(getContext());
        mHighlightMenu = new BKTabMenuView(getContext());
        mColorMenu = new BKTabMenuView(getContext());
        mColorButton = new UIButton(getContext());
        mCloseColorButton = new UIButton(getContext());

        // Placeholder lists sized 5, 5, 6 and 10 give enough entries for the positions that
        // initSubviews and applyTheme read: highlight buttons 0 to 4, color buttons 0 to 5 and
        // labels 0 to 9.
        mSelectionMenu.setButtons(NSArray.getArrayWithObjectForCount(new UIButton(getContext()), 5));
        mHighlightMenu.setButtons(NSArray.getArrayWithObjectForCount(new UIButton(getContext()), 5));
        mColorMenu.setButtons(NSArray.getArrayWithObjectForCount(new UIButton(getContext()), 6));
        mMenuLabels = NSArray.getArrayWithObjectForCount(new UILabel(getContext()), 10);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Every lookup below uses a tag, so a layout missing any of these tags leaves a null that
        // later calls such as setButtons or addTargetWithAction will dereference.
        mSelectionMenu = (BKTabMenuView)findViewWithTag("selectionMenu", BKTabMenuView.class);
        mHighlightMenu = (BKTabMenuView)findViewWithTag("highlightMenu", BKTabMenuView.class);
        mColorMenu = (BKTabMenuView)findViewWithTag("colorMenu", BKTabMenuView.class);

        // mColorButton is looked up across the whole view. It is not the highlight menu's own
        // "colorButton", which is found inside mHighlightMenu further down.
        mColorButton = (UIButton)findViewWithTag("colorButton", UIButton.class);
        mCloseColorButton = (UIButton)findViewWithTag("closeColorButton", UIButton.class);

        // The order in which buttons are added here fixes the positions that
        // tabMenuViewDidSelectMenuAtIndex and applyTheme read back through getButtons().
        // Reordering these lines changes which delegate method a tap reaches.
        ArrayList<UIButton> selectionMenuButtons = new ArrayList<>();
        selectionMenuButtons.add((UIButton)mSelectionMenu.findViewWithTag("highlightButton", UIButton.class));
        // Each tap is routed to the owning tab menu's menuButtonPressed, and the menu reports back
        // through tabMenuViewDidSelectMenuAtIndex because this view is set as its delegate.
        selectionMenuButtons.get(0).addTargetWithAction(mSelectionMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        selectionMenuButtons.add((UIButton)mSelectionMenu.findViewWithTag("memoButton", UIButton.class));
        selectionMenuButtons.get(1).addTargetWithAction(mSelectionMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        selectionMenuButtons.add((UIButton)mSelectionMenu.findViewWithTag("dictionaryButton", UIButton.class));
        selectionMenuButtons.get(2).addTargetWithAction(mSelectionMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        selectionMenuButtons.add((UIButton)mSelectionMenu.findViewWithTag("searchButton", UIButton.class));
        selectionMenuButtons.get(3).addTargetWithAction(mSelectionMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        selectionMenuButtons.add((UIButton)mSelectionMenu.findViewWithTag("copyButton", UIButton.class));
        selectionMenuButtons.get(4).addTargetWithAction(mSelectionMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        mSelectionMenu.setButtons(selectionMenuButtons);
        mSelectionMenu.setDelegate(this);

        // Positions 1 to 4 repeat the selection menu's memo, dictionary, search and copy, so the
        // shared branches in tabMenuViewDidSelectMenuAtIndex serve both menus.
        ArrayList<UIButton> highlightMenuButtons = new ArrayList<>();
        highlightMenuButtons.add((UIButton)mHighlightMenu.findViewWithTag("deleteButton", UIButton.class));
        highlightMenuButtons.get(0).addTargetWithAction(mHighlightMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        highlightMenuButtons.add((UIButton)mHighlightMenu.findViewWithTag("memoButton", UIButton.class));
        highlightMenuButtons.get(1).addTargetWithAction(mHighlightMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        highlightMenuButtons.add((UIButton)mHighlightMenu.findViewWithTag("dictionaryButton", UIButton.class));
        highlightMenuButtons.get(2).addTargetWithAction(mHighlightMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        highlightMenuButtons.add((UIButton)mHighlightMenu.findViewWithTag("searchButton", UIButton.class));
        highlightMenuButtons.get(3).addTargetWithAction(mHighlightMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        highlightMenuButtons.add((UIButton)mHighlightMenu.findViewWithTag("copyButton", UIButton.class));
        highlightMenuButtons.get(4).addTargetWithAction(mHighlightMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        highlightMenuButtons.add((UIButton)mHighlightMenu.findViewWithTag("colorButton", UIButton.class));
        // Unlike the others, the color button is sent to this view's colorButtonPressed, which
        // slides the palette in, rather than to the menu's menuButtonPressed.
        highlightMenuButtons.get(5).addTargetWithAction(this, "colorButtonPressed", UIControl.EventTouchUpInside);
        mHighlightMenu.setButtons(highlightMenuButtons);
        mHighlightMenu.setDelegate(this);

        ArrayList<UIButton> colorMenuButtons = new ArrayList<>();
        // Button position here is the color index passed to selectionMenuDidChangeColorAtIndex and
        // to getIconImageForColorAtIndex.
        colorMenuButtons.add((UIButton)mColorMenu.findViewWithTag("color01Button", UIButton.class));
        colorMenuButtons.get(0).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        colorMenuButtons.add((UIButton)mColorMenu.findViewWithTag("color02Button", UIButton.class));
        colorMenuButtons.get(1).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        colorMenuButtons.add((UIButton)mColorMenu.findViewWithTag("color03Button", UIButton.class));
        colorMenuButtons.get(2).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        colorMenuButtons.add((UIButton)mColorMenu.findViewWithTag("color04Button", UIButton.class));
        colorMenuButtons.get(3).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        colorMenuButtons.add((UIButton)mColorMenu.findViewWithTag("color05Button", UIButton.class));
        colorMenuButtons.get(4).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        colorMenuButtons.add((UIButton)mColorMenu.findViewWithTag("color06Button", UIButton.class));
        colorMenuButtons.get(5).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        mColorMenu.setButtons(colorMenuButtons);
        mColorMenu.setDelegate(this);

        mCloseColorButton.addTargetWithAction(this, "closeColorButtonPressed", UIControl.EventTouchUpInside);

        // Label order must line up with the text set by index in initSubviews: five selection
        // labels, then five highlight labels.
        mMenuLabels = new ArrayList<UILabel>();
        mMenuLabels.add((UILabel)mSelectionMenu.findViewWithTag("highlightLabel", UILabel.class));
        mMenuLabels.add((UILabel)mSelectionMenu.findViewWithTag("memoLabel", UILabel.class));
        mMenuLabels.add((UILabel)mSelectionMenu.findViewWithTag("dictionaryLabel", UILabel.class));
        mMenuLabels.add((UILabel)mSelectionMenu.findViewWithTag("searchLabel", UILabel.class));
        mMenuLabels.add((UILabel)mSelectionMenu.findViewWithTag("copyLabel", UILabel.class));
        mMenuLabels.add((UILabel)mHighlightMenu.findViewWithTag("deleteLabel", UILabel.class));
        mMenuLabels.add((UILabel)mHighlightMenu.findViewWithTag("memoLabel", UILabel.class));
        mMenuLabels.add((UILabel)mHighlightMenu.findViewWithTag("dictionaryLabel", UILabel.class));
        mMenuLabels.add((UILabel)mHighlightMenu.findViewWithTag("searchLabel", UILabel.class));
        mMenuLabels.add((UILabel)mHighlightMenu.findViewWithTag("copyLabel", UILabel.class));
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        UILabel label;

        // Each label gets a localized string from a resource id, with a literal also passed to
        // getLocalizedString, and a font looked up under "SelectionMenu"/"MenuLabel" with its
        // current font passed in. Labels 1–4 and 6–9 share the same strings.
        label = mMenuLabels.get(0);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_underline, "밑줄"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(1);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_memo, "메모"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(2);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_define, "사전"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(3);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_search, "검색"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get( 4);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_copy, "복사"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(5);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_delete, "제거"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(6);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_memo, "메모"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(7);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_define, "사전"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(8);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_search, "검색"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(9);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_copy, "복사"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        UIButton colorButton;
        // Each palette button gets two generated icons, a plain circle for the normal state and a
        // gray-ringed one for the selected state, so the selected color shows by its ring.
        colorButton = mColorMenu.getButtons().get(0);
        colorButton.setImage(this.getIconImageForColorAtIndex(0, false), UIControl.StateNormal);
        colorButton.setImage(this.getIconImageForColorAtIndex(0, true), UIControl.StateSelected);
        colorButton = mColorMenu.getButtons().get(1);
        colorButton.setImage(this.getIconImageForColorAtIndex(1, false), UIControl.StateNormal);
        colorButton.setImage(this.getIconImageForColorAtIndex(1, true), UIControl.StateSelected);
        colorButton = mColorMenu.getButtons().get(2);
        colorButton.setImage(this.getIconImageForColorAtIndex(2, false), UIControl.StateNormal);
        colorButton.setImage(this.getIconImageForColorAtIndex(2, true), UIControl.StateSelected);
        colorButton = mColorMenu.getButtons().get(3);
        colorButton.setImage(this.getIconImageForColorAtIndex(3, false), UIControl.StateNormal);
        colorButton.setImage(this.getIconImageForColorAtIndex(3, true), UIControl.StateSelected);
        colorButton = mColorMenu.getButtons().get(4);
        colorButton.setImage(this.getIconImageForColorAtIndex(4, false), UIControl.StateNormal);
        colorButton.setImage(this.getIconImageForColorAtIndex(4, true), UIControl.StateSelected);
        colorButton = mColorMenu.getButtons().get(5);
        colorButton.setImage(this.getIconImageForColorAtIndex(5, false), UIControl.StateNormal);
        colorButton.setImage(this.getIconImageForColorAtIndex(5, true), UIControl.StateSelected);

        // Starts with the selection menu showing, whatever setHighlightMode set before, and puts
        // the palette where mWantsColorMenu says without animation.
        mSelectionMenu.setHidden(false);
        mHighlightMenu.setHidden(true);
        this.setColorMenuVisible(mWantsColorMenu, false);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // The palette's hidden x depends on its width, so its position is re-applied after every
        // layout pass.
        this.setColorMenuVisible(mWantsColorMenu, false);
    }

    /**
     * The two menus are kept mutually exclusive: exactly one is hidden after each call.
     */
    public void setHighlightMode(boolean yesOrNo) {
        mHighlightMode = yesOrNo;
        if (yesOrNo) {
            mSelectionMenu.setHidden(true);
            mHighlightMenu.setHidden(false);
        } else {
            mSelectionMenu.setHidden(false);
            mHighlightMenu.setHidden(true);
        }
    }

    public boolean isHighlightMode() {
        return mHighlightMode;
    }

    public void setWantsColorMenu(boolean wantsColorMenu) {
        mWantsColorMenu = wantsColorMenu;
    }

    public boolean wantsColorMenu() {
        return mWantsColorMenu;
    }

    /**
     * The selected color is held by mColorMenu itself; no field here mirrors it.
     */
    public void setColorIndex(int index) {
        mColorMenu.selectMenuAtIndex(index);
    }

    public int getColorIndex() {
        return mColorMenu.getSelectIndex();
    }

    /**
     * No method in this class checks mDelegate for null, so it must be set before any button can
     * be tapped.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setTheme(String theme) {
        mTheme = theme;
        this.applyTheme(theme);
    }

    /**
     * All three menus take menu color 0 and every label takes label color 2 for the given theme.
     * Only buttons 0 to 4 of the two menus get themed images here; the palette keeps the icons
     * from initSubviews.
     */
    protected void applyTheme(String theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        mSelectionMenu.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mHighlightMenu.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mColorMenu.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        for (UILabel label : mMenuLabels) {
            label.setTextColor(themeData.getLabelColorForTheme(2, theme));
        }

        mSelectionMenu.getButtons().get(0).setImage(
                themeData.getImageNamed("bookview_selection_btn_highlight.png", theme, "BookView"),
                0);
        mSelectionMenu.getButtons().get(1).setImage(
                themeData.getImageNamed("bookview_selection_btn_memo.png", theme, "BookView"),
                0);
        mSelectionMenu.getButtons().get(2).setImage(
                themeData.getImageNamed("bookview_selection_btn_dictionary.png", theme, "BookView"),
                0);
        mSelectionMenu.getButtons().get(3).setImage(
                themeData.getImageNamed("bookview_selection_btn_search.png", theme, "BookView"),
                0);
        mSelectionMenu.getButtons().get(4).setImage(
                themeData.getImageNamed("bookview_selection_btn_copy.png", theme, "BookView"),
                0);

        mHighlightMenu.getButtons().get(0).setImage(
                themeData.getImageNamed("bookview_selection_btn_delete.png", theme, "BookView"),
                0);
        mHighlightMenu.getButtons().get(1).setImage(
                themeData.getImageNamed("bookview_selection_btn_memo.png", theme, "BookView"),
                0);
        mHighlightMenu.getButtons().get(2).setImage(
                themeData.getImageNamed("bookview_selection_btn_dictionary.png", theme, "BookView"),
                0);
        mHighlightMenu.getButtons().get(3).setImage(
                themeData.getImageNamed("bookview_selection_btn_search.png", theme, "BookView"),
                0);
        mHighlightMenu.getButtons().get(4).setImage(
                themeData.getImageNamed("bookview_selection_btn_copy.png", theme, "BookView"),
                0);

        // The standalone color and close-color buttons get the theme's next and back arrow images
        // for the normal state.
        UIImage nextImage =
                themeData.getImageNamed("bookview_btn_next.png", theme, "BookView");
        mColorButton.setImage(nextImage, UIControl.StateNormal);

        UIImage backImage =
                themeData.getImageNamed("bookview_btn_back.png", theme, "BookView");
        mCloseColorButton.setImage(backImage, UIControl.StateNormal);
    }

    /**
     * Renders a 25dp circle filled with the color at index, placed at (1dp, 1dp). When selected,
     * it is wrapped in a 27dp gray circle, which leaves a 1dp gray ring, since 1 + 25 = 26 of 27.
     * index must be within PapyrusHighlight.getAvailableColors(), or the array access throws.
     */
    private UIImage getIconImageForColorAtIndex(int index, boolean selected) {
        UIView whiteView = new UIView(getContext(), new Rect(
                DisplayUtils.DP2PX(1.f), DisplayUtils.DP2PX(1.f),
                DisplayUtils.DP2PX(25.f), DisplayUtils.DP2PX(25.f)));
        int availableColors[] = PapyrusHighlight.getAvailableColors();

        // Half the width as corner radius turns the square view into a circle: 25dp gives a 12.5dp
        // radius.
        whiteView.setCornerRadius(whiteView.getBounds().width / 2.f);
        whiteView.setBackgroundColor(availableColors[index]);
        // Index 5 is drawn differently: the outer circle turns white and a 13dp dot at (6dp, 6dp)
        // carries the color.
        if (index == 5) {
            UIView colorView = new UIView(getContext(), new Rect(
                    DisplayUtils.DP2PX(6.f), DisplayUtils.DP2PX(6.f),
                    DisplayUtils.DP2PX(13.f), DisplayUtils.DP2PX(13.f)));
            colorView.setCornerRadius(whiteView.getBounds().width / 2.f);
            colorView.setBackgroundColor(availableColors[index]);
            whiteView.setBackgroundColor(Color.WHITE);
            whiteView.addView(colorView);
        }

        UIView parentView = whiteView;
        if (selected) {
            UIView grayView = new UIView(getContext(), new Rect(
                    0.f, 0.f,
                    DisplayUtils.DP2PX(27.f), DisplayUtils.DP2PX(27.f)));
            grayView.setCornerRadius(grayView.getBounds().width / 2.f);
            grayView.setBackgroundColor(Color.argb(255, 115, 115, 115));
            grayView.addView(whiteView);
            parentView = grayView;
        }

        // The chosen root view, the gray ring or the bare circle, is turned into the button image.
        return UIImage.getImageWithView(parentView);
    }

    /**
     * Slides the palette horizontally: x is 0 to show it and its own width to hide it, while y,
     * width and height stay as they are.
     */
    private void setColorMenuVisible(boolean yesOrNo, boolean animated) {
        // Returns early when the palette is already in the wanted state, so the repeated calls
        // from layoutSubviews cost nothing once it is in place.
        if (this.isColorMenuVisible() == yesOrNo) {
            return;
        }

        // The frame values are computed before the animation and are final, because the anonymous
        // Runnable below can only capture final or effectively final locals.
        final float x = (yesOrNo ? 0 : UIView.getBounds(mColorMenu).width);
        final float y = UIView.getOrigin(mColorMenu).y;
        final float w = UIView.getBounds(mColorMenu).width;
        final float h = UIView.getBounds(mColorMenu).height;

        if (animated) {
            // Animated moves run the frame change inside BKAnimator.animateWithDuration with a
            // duration of 100L; otherwise the frame is set at once.
            BKAnimator.animateWithDuration(100L, new Runnable() {
                @Override
                public void run() {
                    UIView.setFrame(mColorMenu, new Rect(x, y, w, h));
                }
            });
        } else {
            UIView.setFrame(mColorMenu, new Rect(x, y, w, h));
        }
    }

    /**
     * The palette counts as visible while its left edge is inside this view. Example: with a
     * 320-wide palette in a 320-wide view, hiding sets x to 320, and 320 < 320 is false.
     */
    private boolean isColorMenuVisible() {
        return (UIView.getOrigin(mColorMenu).x < this.getBounds().width);
    }

    /**
     * Slides the palette in with animation, then tells the delegate that color mode has started;
     * mWantsColorMenu is left as it was.
     */
    public void colorButtonPressed(View sender) {
        this.setColorMenuVisible(true, true);
        mDelegate.selectionMenuDidEnterColorMode(this);
    }

    /**
     * Slides the palette out with animation, then tells the delegate that color mode has ended.
     */
    public void closeColorButtonPressed(View sender) {
        this.setColorMenuVisible(false, true);
        mDelegate.selectionMenuDidLeaveColorMode(this);
    }

    /**
     * Maps a tap to a delegate call by menu and position. Position 0 means highlight on the
     * selection menu and delete on the highlight menu; positions 1 to 4 are shared; position 5
     * maps to the share callback. A palette tap passes its index straight through as the chosen
     * color.
     */
    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView menuView, int index) {
        if (menuView == mSelectionMenu || menuView == mHighlightMenu) {
            UIButton button = menuView.getButtons().get(index);
            if (index == 0) {
                if (menuView == mSelectionMenu) {
                    mDelegate.selectionMenuDidPressHighlightButton(this, button);
                } else if (menuView == mHighlightMenu) {
                    mDelegate.selectionMenuDidPressDeleteButton(this, button);
                }
            } else if (index == 1) {
                mDelegate.selectionMenuDidPressMemoButton(this, button);
            } else if (index == 2) {
                mDelegate.selectionMenuDidPressDictionaryButton(this, button);
            } else if (index == 3) {
                mDelegate.selectionMenuDidPressSearchButton(this, button);
            } else if (index == 4) {
                mDelegate.selectionMenuDidPressCopyButton(this, button);
            } else if (index == 5) {
                mDelegate.selectionMenuDidPressShareButton(this, button);
            }
        } else if (menuView == mColorMenu) {
            mDelegate.selectionMenuDidChangeColorAtIndex(this, index);
        }
    }

    /**
     * Receives every button and color event; it is set only through setDelegate.
     */
    protected Delegate mDelegate;
    /**
     * Callbacks for taps on either menu, for entering and leaving color mode, and for picking a
     * palette color by index.
     */
    public static interface Delegate {
        void selectionMenuDidPressHighlightButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressMemoButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressDictionaryButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressSearchButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressCopyButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressShareButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressDeleteButton(PapyrusSelectionMenu selectionMenu, UIButton sender);

        void selectionMenuDidEnterColorMode(PapyrusSelectionMenu selectionMenu);
        void selectionMenuDidLeaveColorMode(PapyrusSelectionMenu selectionMenu);
        void selectionMenuDidChangeColorAtIndex(PapyrusSelectionMenu selectionMenu, int index);
    }

}
