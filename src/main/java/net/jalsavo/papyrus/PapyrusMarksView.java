/*
 * Presents a book's marks as a table panel that the user can filter by kind, filter by highlight
 * color, sort by book order or by recency, and close. The panel's subviews come either from an XML
 * layout, where onInflateView finds them by tag and wires the buttons, or from onCreateView, which
 * builds bare ones when there are no attributes. initAttributes sets the defaults and initSubviews
 * then sets the localized titles, icons and menu visibility. Each change of mode, sort or color
 * goes through reloadMarks, which rebuilds mMarks (and mSections in book order) from the current
 * book and episode before reloading the table. The table data source methods read only those
 * lists, and user actions are reported through the Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UITableView;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Acts as the table's data source and delegate, as the delegate of all three tab menus, and as the
 * delegate of its own tap recognizer.
 */
public class PapyrusMarksView extends BKView implements UITableView.DataSource, UITableView.Delegate, BKTabMenuView.Delegate, UIGestureRecognizer.Delegate {
    /**
     * The ordinals matter: the mode menu reports its tapped index, and
     * tabMenuViewDidSelectMenuAtIndex turns it straight into a constant with values()[index], so
     * the order must match the mode menu's button order.
     */
    public enum PapyrusMarksViewMode {
        ALL,
        HIGHLIGHT,
        MEMO,
        BOOKMARK,
    }

    /**
     * The sort menu's index 0 maps to BOOK and index 1 to RECENT through values()[index].
     */
    public enum PapyrusMarksSortType {
        BOOK,
        RECENT,
    }

    /**
     * Receives close requests, chosen mark locations, deletions and mode changes; callers must set
     * it before the user can press close or change mode, because those paths call it without a
     * null check.
     */
    public interface Delegate {
        void marksViewDidRequestToClose(PapyrusMarksView marksView);
        void marksViewDidSelectItemOfLocation(PapyrusMarksView marksView, long location);
        void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark);
        void marksViewDidSwitchToMode(PapyrusMarksView marksView, PapyrusMarksViewMode mode);
    }

    /**
     * Inflates the tablet or phone layout, depending on the device, and returns the first direct
     * subview that is a PapyrusMarksView. It returns null when the layout has no such child.
     */
    static public PapyrusMarksView loadFromXml() {
        View xmlView;

        if (BaseKit.isTablet())
            xmlView = BaseKit.loadFromXml("bookview_controller_tablet");
        else
            xmlView = BaseKit.loadFromXml("bookview_controller_phone");

        // Only the inflated root's direct subviews are searched, so a marks view nested deeper in
        // the layout is not found.
        for (View subview : UIView.getSubviews((BKView)xmlView)) {
            if (subview instanceof PapyrusMarksView)
                return (PapyrusMarksView)subview;
        }

        return null;
    }

    public PapyrusMarksView(Context context)
    {
        super(context);
    }

    public PapyrusMarksView(Context context, Rect frame)
    {
        super(context, frame);
    }

    public PapyrusMarksView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PapyrusMarksView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Runs for views built in code. With no attributes there is no layout to inflate, so every
     * subview is created empty here.
     */
    protected void onCreateView(AttributeSet attrs)
    {
        super.onCreateView(attrs);

        // When attributes exist, the subviews come from onInflateView instead.
        if (attrs == null) {
            mContentView = new UIView(getContext());
            mTitleBar = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mCloseButton = new UIButton(getContext());
            mSortButton = new UIButton(getContext());
            mSortMenu = new BKTabMenuView(getContext());
            mModeMenu = new BKTabMenuView(getContext());
            mColorButton = new UIButton(getContext());
            mCloseColorButton = new UIButton(getContext());
            mColorMenu = new BKTabMenuView(getContext());
            mMarksTable = new UITableView(getContext());
            // The button counts match the menus' meaning: 2 sort types, 4 view modes, and 7 color
            // choices (one "all" button plus six colors).
            mSortMenu.setButtons(NSArray.getArrayWithObjectForCount(new UIButton(getContext()), 2));
            mModeMenu.setButtons(NSArray.getArrayWithObjectForCount(new UIButton(getContext()), 4));
            mColorMenu.setButtons(NSArray.getArrayWithObjectForCount(new UIButton(getContext()), 7));
            mMarksTable.setDelegate(this);
            mMarksTable.setDataSource(this);
        }
    }

    /**
     * Looks up each subview by its layout tag and wires the buttons. Every tag must be present, or
     * the later setup calls dereference null.
     */
    protected void onInflateView()
    {
        super.onInflateView();

        // The tag strings must match the ones in the layout files that loadFromXml picks.
        mContentView = (UIView)this.findViewWithTag("contentView", View.class);
        mTitleBar = (UIView)this.findViewWithTag("titleBar", View.class);
        mTitleLabel = (UILabel)this.findViewWithTag("titleLabel", UILabel.class);
        mCloseButton = (UIButton)this.findViewWithTag("closeButton", UIButton.class);
        mSortButton = (UIButton)this.findViewWithTag("sortButton", UIButton.class);
        mSortMenu = (BKTabMenuView)this.findViewWithTag("sortMenu", BKTabMenuView.class);
        mModeMenu = (BKTabMenuView)this.findViewWithTag("modeMenu", BKTabMenuView.class);
        mColorButton = (UIButton)this.findViewWithTag("colorButton", UIButton.class);
        mCloseColorButton = (UIButton)this.findViewWithTag("closeColorButton", UIButton.class);
        mColorMenu = (BKTabMenuView)this.findViewWithTag("colorMenu", BKTabMenuView.class);
        mMarksTable = (UITableView)this.findViewWithTag("marksTable", UITableView.class);

        {
            // The order in which buttons are added fixes the index the menu reports, so bookButton
            // must come first and recentButton second to match BOOK and RECENT.
            ArrayList<UIButton> buttons = new ArrayList<UIButton>();

            buttons.add((UIButton)mSortMenu.findViewWithTag("bookButton", UIButton.class));
            buttons.get(0).addTargetWithAction(mSortMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mSortMenu.findViewWithTag("recentButton", UIButton.class));
            buttons.get(1).addTargetWithAction(mSortMenu, "menuButtonPressed", UIControl.EventTouchUpInside);

            mSortMenu.setButtons(buttons);
            mSortMenu.setDelegate(this);
        }

        {
            // The mode buttons are added in the order ALL, HIGHLIGHT, MEMO, BOOKMARK to match the
            // enum ordinals. The underline button stands for HIGHLIGHT.
            ArrayList<UIButton> buttons = new ArrayList<UIButton>();

            buttons.add((UIButton)mModeMenu.findViewWithTag("allButton", UIButton.class));
            buttons.get(0).addTargetWithAction(mModeMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mModeMenu.findViewWithTag("underlineButton", UIButton.class));
            buttons.get(1).addTargetWithAction(mModeMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mModeMenu.findViewWithTag("memoButton", UIButton.class));
            buttons.get(2).addTargetWithAction(mModeMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mModeMenu.findViewWithTag("bookmarkButton", UIButton.class));
            buttons.get(3).addTargetWithAction(mModeMenu, "menuButtonPressed", UIControl.EventTouchUpInside);

            mModeMenu.setButtons(buttons);
            mModeMenu.setDelegate(this);
        }

        {
            // colorButton01 becomes index 0, the "all colors" filter. colorButton02 to
            // colorButton07 become indexes 1 to 6, which getMarksForMode reads as highlight colors
            // 0 to 5.
            ArrayList<UIButton> buttons = new ArrayList<UIButton>();

            buttons.add((UIButton)mColorMenu.findViewWithTag("colorButton01", UIButton.class));
            buttons.get(0).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mColorMenu.findViewWithTag("colorButton02", UIButton.class));
            buttons.get(1).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mColorMenu.findViewWithTag("colorButton03", UIButton.class));
            buttons.get(2).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mColorMenu.findViewWithTag("colorButton04", UIButton.class));
            buttons.get(3).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mColorMenu.findViewWithTag("colorButton05", UIButton.class));
            buttons.get(4).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mColorMenu.findViewWithTag("colorButton06", UIButton.class));
            buttons.get(5).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
            buttons.add((UIButton)mColorMenu.findViewWithTag("colorButton07", UIButton.class));
            buttons.get(6).addTargetWithAction(mColorMenu, "menuButtonPressed", UIControl.EventTouchUpInside);

            mColorMenu.setButtons(buttons);
            mColorMenu.setDelegate(this);
        }

        // Set here as well as in onCreateView because inflated views skip the code-built branch.
        mMarksTable.setDelegate(this);
        mMarksTable.setDataSource(this);

        // Each action name must match one of the public methods below with a View parameter, since
        // the target is found by that name.
        mSortButton.addTargetWithAction(this, "sortButtonPressed", UIControl.EventTouchUpInside);
        mColorButton.addTargetWithAction(this, "colorButtonPressed", UIControl.EventTouchUpInside);
        mCloseColorButton.addTargetWithAction(this, "closeColorButtonPressed", UIControl.EventTouchUpInside);
        mCloseButton.addTargetWithAction(this, "closeButtonPressed", UIControl.EventTouchUpInside);
    }

    /**
     * Defaults: all marks, book order, no color filter.
     */
    public void initAttributes()
    {
        super.initAttributes();

        mViewMode = PapyrusMarksViewMode.ALL;
        mSortType = PapyrusMarksSortType.BOOK;
        mColorIndex = 0;
        // Starts empty so the table reports zero sections in book order before the first
        // reloadMarks.
        mSections = new ArrayList<ArrayList<PapyrusMark>>();
    }

    /**
     * Needs the subviews created by onCreateView or onInflateView; it only styles them and sets
     * their state.
     */
    public void initSubviews()
    {
        super.initSubviews();

        // The Korean strings are the fallback text used when the localized resource is missing.
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_note, "노트"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("MarksView", "TitleLabel", null));

        {
            UIButton button;

            button = mModeMenu.getButtons().get(0);
            button.setTitle(BKResources.getLocalizedString(R.string.label_all, "전체"), UIControl.StateNormal);
            button.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleFont()));

            button = mModeMenu.getButtons().get(1);
            button.setTitle(BKResources.getLocalizedString(R.string.label_highlight, "밑줄"), UIControl.StateNormal);
            button.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleFont()));

            button = mModeMenu.getButtons().get(2);
            button.setTitle(BKResources.getLocalizedString(R.string.label_memo, "메모"), UIControl.StateNormal);
            button.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleFont()));

            button = mModeMenu.getButtons().get(3);
            button.setTitle(BKResources.getLocalizedString(R.string.label_bookmark, "책갈피"), UIControl.StateNormal);
            button.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleFont()));
        }

        {
            UIButton button;

            button = mSortMenu.getButtons().get(0);
            button.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), UIControl.StateNormal);
            button.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleFont()));

            button = mSortMenu.getButtons().get(1);
            button.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), UIControl.StateNormal);
            button.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleFont()));

            mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), UIControl.StateNormal);
            mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), UIControl.StateSelected);
            mSortButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", mSortButton.getTitleFont()));
        }

        {
            UIButton button;

            button = mColorMenu.getButtons().get(0);
            button.setTitle(BKResources.getLocalizedString(R.string.label_all, "전체"), UIControl.StateNormal);
            button.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleFont()));

            // Color buttons 1 to 6 get icons for palette entries 0 to 5. This one-off shift is the
            // same one that mColorIndex uses.
            mColorMenu.getButtons().get(1).setImage(getIconImageForColorAtIndex(0), UIControl.StateNormal);
            mColorMenu.getButtons().get(2).setImage(getIconImageForColorAtIndex(1), UIControl.StateNormal);
            mColorMenu.getButtons().get(3).setImage(getIconImageForColorAtIndex(2), UIControl.StateNormal);
            mColorMenu.getButtons().get(4).setImage(getIconImageForColorAtIndex(3), UIControl.StateNormal);
            mColorMenu.getButtons().get(5).setImage(getIconImageForColorAtIndex(4), UIControl.StateNormal);
            mColorMenu.getButtons().get(6).setImage(getIconImageForColorAtIndex(5), UIControl.StateNormal);
        }

        // Stored for section headers. tableViewGetViewForHeaderInSection styles its header through
        // setTheme, not through this font.
        mHeaderFont = BKResources.getLocalizedFont("MarkTableViewCell", "TitleLabel", null);

        // The color filter applies only to HIGHLIGHT and MEMO, so the button that opens it is
        // hidden in the default ALL mode.
        mColorButton.setHidden(!hasColorForMode(mViewMode));

        // Both menus start hidden without animation: the sort menu fades out and the color menu
        // slides right by its own width.
        this.setSortMenuVisible(false, false);
        this.setColorMenuVisible(false, false);

        this.initTapRecognizer();
    }

    /**
     * Every layout pass hides both menus again. Any relayout therefore closes an open sort or
     * color menu.
     */
    protected void layoutSubviews()
    {
        super.layoutSubviews();

        this.setSortMenuVisible(false, false);
        this.setColorMenuVisible(false, false);
    }

    /**
     * Adds one single-tap recognizer to the whole panel. gestureRecognizerShouldReceiveTouch
     * limits it to taps outside mContentView.
     */
    private void initTapRecognizer()
    {
        mTapRecognizer = new UITapGestureRecognizer();
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        // The action name must match didTapWithGestureRecognizer.
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        this.addGestureRecognizer(mTapRecognizer);
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public void setContentView(UIView value)
    {
        mContentView = value;
    }

    public UIView getContentView()
    {
        return mContentView;
    }

    public void setTitleBar(UIView value)
    {
        mTitleBar = value;
    }

    public UIView getTitleBar()
    {
        return mTitleBar;
    }

    public void setTitleLabel(UILabel value)
    {
        mTitleLabel = value;
    }

    public UILabel getTitleLabel()
    {
        return mTitleLabel;
    }

    public void setCloseButton(UIButton value)
    {
        mCloseButton = value;
    }

    public UIButton getCloseButton()
    {
        return mCloseButton;
    }

    public void setSortButton(UIButton value)
    {
        mSortButton = value;
    }

    public UIButton getSortButton()
    {
        return mSortButton;
    }

    public void setSortMenu(BKTabMenuView value)
    {
        mSortMenu = value;
    }

    public BKTabMenuView getSortMenu()
    {
        return mSortMenu;
    }

    public void setModeMenu(BKTabMenuView value)
    {
        mModeMenu = value;
    }

    public BKTabMenuView getModeMenu()
    {
        return mModeMenu;
    }

    public void setColorButton(UIButton value)
    {
        mColorButton = value;
    }

    public UIButton getColorButton()
    {
        return mColorButton;
    }

    public void setCloseColorButton(UIButton value)
    {
        mCloseColorButton = value;
    }

    public UIButton getCloseColorButton()
    {
        return mCloseColorButton;
    }

    public void setColorMenu(BKTabMenuView value)
    {
        mColorMenu = value;
    }

    public BKTabMenuView getColorMenu()
    {
        return mColorMenu;
    }

    public void setMarksTable(UITableView value)
    {
        mMarksTable = value;
    }

    public UITableView getMarksTable()
    {
        return mMarksTable;
    }

    /**
     * Reapplies the theme for the new orientation and then relayouts. Layout only changes anything
     * on phones.
     */
    public void setOrientation(PapyrusBook.Orientation orientation)
    {
        mOrientation = orientation;
        this.applyTheme(mTheme, mOrientation);
        this.layoutWithOrientation(mOrientation);
    }

    public void setTheme(String theme)
    {
        mTheme = theme;
        this.applyTheme(mTheme, mOrientation);
    }

    /**
     * The book must not be null because isComic is called on it. Comic books have their title
     * replaced with the bookmark label.
     */
    public void setBook(PapyrusBook book)
    {
        mBook = book;

        if (mBook.isComic()) {
            mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_bookmark, "책갈피"));
        }
    }

    public PapyrusBook getBook()
    {
        return mBook;
    }

    public void setEpisode(String identifier)
    {
        mEpisode = identifier;
    }

    public String getEpisode()
    {
        return mEpisode;
    }

    public void setViewMode(PapyrusMarksViewMode mode)
    {
        this.setViewMode(mode, false);
    }

    /**
     * The animated flag is not used. The change always applies at once.
     */
    public void setViewMode(PapyrusMarksViewMode mode, boolean animated)
    {
        // Setting the current mode does nothing, so the delegate is told only about real changes.
        if (mViewMode != mode) {
            mViewMode = mode;

            // Keeps the mode menu's selected tab in sync when the mode is set from code rather
            // than from a tab tap.
            if (this.mModeMenu != null)
                this.mModeMenu.selectMenuAtIndex(mode.ordinal());

            // The color filter index is not reset here, so a color chosen under HIGHLIGHT still
            // filters MEMO after a switch.
            mColorButton.setHidden(!hasColorForMode(mViewMode));

            this.reloadMarks();

            // mDelegate is called without a null check, so it must be set before the first mode
            // change.
            mDelegate.marksViewDidSwitchToMode(this, mViewMode);
        }
    }

    public PapyrusMarksViewMode getViewMode()
    {
        return mViewMode;
    }

    /**
     * Does nothing until a book is set. It filters by the current mode, episode and color, sorts
     * if needed, rebuilds the sections in book order, and reloads the table.
     */
    public void reloadMarks()
    {
        if (mBook != null) {
            ArrayList<PapyrusMark> array = this.getMarksForMode(mViewMode, mColorIndex);

            // Book order keeps the order that the book's mark list already has. Only RECENT sorts.
            if (mSortType == PapyrusMarksSortType.RECENT) {
                array = NSArray.getSortedArrayUsingComparator(array, new Comparator<PapyrusMark>() {
                    public int compare(PapyrusMark mark1, PapyrusMark mark2) {
                        // The arguments are swapped (mark2 before mark1), so newer marks come
                        // first: a mark from the later of two times sorts ahead of the earlier
                        // one.
                        return NSDate.compare(mark2.getMarkedTime(), mark1.getMarkedTime());
                    }
                });
            }

            // A new list is made so the table works on a list owned by this view.
            mMarks = new ArrayList<PapyrusMark>(array);

            // Sections are rebuilt only in book order. In RECENT order the table uses mMarks as
            // one section.
            if (mSortType == PapyrusMarksSortType.BOOK) {
                mSections = new ArrayList<ArrayList<PapyrusMark>>(this.getSectionsForMarks(mMarks));
            }

            mMarksTable.reloadData();
        }
    }

    /**
     * Colors the panel, menus and buttons from the shared theme data for the named theme. It then
     * reloads the table so visible cells and headers pick up the new theme.
     */
    protected void applyTheme(String themeName, PapyrusBook.Orientation orientation)
    {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // Menu color index 0 is used for the content background and index 1 for every bar and
        // menu. Label color index 2 is used for normal titles and index 1 for highlighted ones.
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, themeName));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, themeName));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, themeName));
        mModeMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, themeName));
        mColorMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, themeName));
        mSortMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, themeName));

        // The menus' buttons are cast to UIButton because the menus return them as plain views.
        for (View view : mSortMenu.getButtons()) {
            UIButton button = (UIButton)view;
            button.setTitleColor(themeData.getLabelColorForTheme(2, themeName), UIControl.StateNormal);
            button.setTitleColor(themeData.getLabelColorForTheme(1, themeName), UIControl.StateHighlighted);
            button.setTitleColor(themeData.getLabelColorForTheme(1, themeName), 5);
        }

        for (View view : mModeMenu.getButtons()) {
            UIButton button = (UIButton)view;

            button.setTitleColor(themeData.getLabelColorForTheme(2, themeName), UIControl.StateNormal);
            button.setTitleColor(themeData.getLabelColorForTheme(1, themeName), UIControl.StateHighlighted);
            button.setTitleColor(themeData.getLabelColorForTheme(1, themeName), 5);

            // Each mode and color button gets a thin image, built for its current height, as its
            // selected background. It is built here, so it uses the button's bounds at the time
            // the theme is applied.
            UIImage image = this.getSelectedImageForModeButton(button);
            button.setBackgroundImage(image, UIControl.StateSelected);
            button.setBackgroundImage(image, 5);
        }

        for (View view : mColorMenu.getButtons()) {
            UIButton button = (UIButton)view;

            button.setTitleColor(themeData.getLabelColorForTheme(2, themeName), UIControl.StateNormal);
            button.setTitleColor(themeData.getLabelColorForTheme(1, themeName), UIControl.StateHighlighted);
            button.setTitleColor(themeData.getLabelColorForTheme(1, themeName), 5);

            UIImage image = this.getSelectedImageForModeButton(button);
            button.setBackgroundImage(image, UIControl.StateSelected);
            button.setBackgroundImage(image, 5);
        }

        mSortButton.setTitleColor(themeData.getLabelColorForTheme(2, themeName), UIControl.StateNormal);
        mSortButton.setTitleColor(themeData.getLabelColorForTheme(2, themeName), 5);

        {
            UIImage image = themeData.getImageNamed("bookview_btn_next.png", themeName, "BookView");
            mColorButton.setImage(image, UIControl.StateNormal);
        }

        {
            UIImage image = themeData.getImageNamed("bookview_btn_back.png", themeName, "BookView");
            mCloseColorButton.setImage(image, UIControl.StateNormal);
        }

        {
            UIImage image = themeData.getImageNamed("bookview_btn_close.png", themeName, "BookView");
            mCloseButton.setImage(image, UIControl.StateNormal);
        }

        // Stored for section headers together with mHeaderFont.
        mHeaderColor = themeData.getLabelColorForTheme(2, themeName);

        // Cells get mTheme each time they are configured, so reloading is what recolors rows that
        // are already on screen.
        mMarksTable.reloadData();
    }

    /**
     * Changes the layout only on phones: it sizes the title bar for the status bar and
     * orientation, puts the mode and color menus under it, and lets the table fill the space down
     * to the bottom edge.
     */
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation)
    {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
        float marginValue;
        float edge;

        if (BaseKit.isPhone()) {
            // The status bar space is capped at 36dp, and the bottom inset at 16dp.
            marginValue = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));
            edge = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16));

            // Title bar height is the margin plus 34dp in landscape or 44dp otherwise. For
            // example, a 24dp status bar in portrait gives 24 + 44 = 68dp.
            mTitleBar.setFrame(new Rect(
                mTitleBar.getOrigin().x,
                mTitleBar.getOrigin().y,
                mTitleBar.getBounds().width,
                marginValue + DisplayUtils.DP2PX(landscape ? 34 : 44)
            ));

            // Both menus sit directly under the title bar, in the same spot, so the color menu
            // slides over the mode menu when shown.
            mModeMenu.setFrame(new Rect(
                mModeMenu.getOrigin().x,
                mTitleBar.getOrigin().y + mTitleBar.getBounds().height,
                mModeMenu.getBounds().width,
                mModeMenu.getBounds().height
            ));
            mColorMenu.setFrame(new Rect(
                mColorMenu.getOrigin().x,
                mTitleBar.getOrigin().y + mTitleBar.getBounds().height,
                mColorMenu.getBounds().width,
                mColorMenu.getBounds().height
            ));

            // The table starts below the title bar, plus the mode menu's height if that menu is
            // visible. Its height is the panel height minus that top and minus the bottom edge.
            // For example, a 1000px panel with a 200px top and a 48px edge gives a 752px table.
            mMarksTable.setFrame(new Rect(
                mMarksTable.getFrame().x,
                mTitleBar.getFrame().y + mTitleBar.getBounds().height + (mModeMenu.isVisible() ? mModeMenu.getBounds().height : 0),
                mMarksTable.getBounds().width,
                getBounds().height - (edge + (mTitleBar.getFrame().y + mTitleBar.getBounds().height + (mModeMenu.isVisible() ? mModeMenu.getBounds().height : 0)))
            ));
        }
    }

    // A color index of 0 selects all colors; otherwise it is the highlight color index plus one.
    private ArrayList<PapyrusMark> getMarksForMode(PapyrusMarksViewMode mode, int colorIndex)
    {
        // Builds the list for one mode from the episode's marks. A mode outside the four known
        // ones returns null.
        ArrayList<PapyrusMark> array = new ArrayList<PapyrusMark>();

        // ALL keeps only PapyrusReadingMark instances, so other kinds of mark are left out of this
        // list.
        if (mode == PapyrusMarksViewMode.ALL) {
            for (PapyrusMark mark : this.getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusReadingMark)
                    array.add(mark);
            }
        } else if (mode == PapyrusMarksViewMode.HIGHLIGHT) {
            for (PapyrusMark mark : this.getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight)mark;

                    // A highlight with empty note text counts as a plain highlight. With any text
                    // it belongs to MEMO instead, so no highlight appears in both lists.
                    if (highlight.getNoteText().length() == 0) {
                        // For example, mColorIndex 3 keeps only highlights whose color index is 2.
                        if (colorIndex == 0 || highlight.getColorIndex() == colorIndex - 1)
                            array.add(mark);
                    }
                }
            }
        } else if (mode == PapyrusMarksViewMode.MEMO) {
            for (PapyrusMark mark : this.getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight)mark;

                    if (highlight.getNoteText().length() > 0) {
                        if (colorIndex == 0 || highlight.getColorIndex() == colorIndex - 1)
                            array.add(mark);
                    }
                }
            }
        } else if (mode == PapyrusMarksViewMode.BOOKMARK) {
            for (PapyrusMark mark : this.getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusBookmark)
                    array.add(mark);
            }
        } else {
            return null;
        }

        return array;
    }

    /**
     * Returns the book's marks, in the book's own order, that fall inside the episode section with
     * this identifier.
     */
    private ArrayList<PapyrusMark> getMarksForEpisode(String identifier)
    {
        PapyrusEpisodeSection section = null;

        // If the identifier is null, or the book finds no section for it, section stays null and
        // every mark of the book is returned.
        if (identifier != null)
            section = mBook.getEpisodeSectionForIdentifier(identifier);

        ArrayList<PapyrusMark> array = new ArrayList<PapyrusMark>();

        for (PapyrusMark mark : mBook.getMarks()) {
            if (section != null && !section.containsLocation(mark.getLocation()))
                continue;

            array.add(mark);
        }

        return array;
    }

    /**
     * Groups marks into runs of consecutive marks that share a page title, keeping their order.
     * For titles A, A, B, A the result is three sections of sizes 2, 1 and 1, because a title that
     * comes back starts a new section.
     */
    private ArrayList<ArrayList<PapyrusMark>> getSectionsForMarks(ArrayList<PapyrusMark> marks)
    {
        ArrayList<ArrayList<PapyrusMark>> sections = new ArrayList<ArrayList<PapyrusMark>>();
        String previousTitle = null;
        ArrayList<PapyrusMark> currentSection = null;

        for (PapyrusMark mark : marks) {
            String title = this.getTitleForMark(mark);

            // Only the previous mark's title is compared. previousTitle starts as null and
            // equals() on null is false, so the first mark always opens a section and
            // currentSection is never null when used.
            if (!title.equals(previousTitle)) {
                currentSection = new ArrayList<PapyrusMark>();
                sections.add(currentSection);
            }

            // Because every section gets its first mark as it is created, no section is empty. The
            // header code relies on this when it reads element 0.
            currentSection.add(mark);

            previousTitle = title;
        }

        return sections;
    }

    /**
     * Uses the title of the page holding the mark's location, or an empty string when there is no
     * page. All marks without a page thus share one title and are grouped together when they are
     * adjacent.
     */
    private String getTitleForMark(PapyrusMark mark)
    {
        int pageIndex = mBook.getPageIndexForLocation(mark.getLocation());

        // 2147483646 marks a location without a page.
        if (pageIndex != BaseKit.NotFound)
            return mBook.getTitleForPageAtIndex(pageIndex);

        return "";
    }

    /**
     * Draws a 17dp circle in palette color colorIndex and turns it into an image for the color
     * menu. colorIndex must be within the array returned by getAvailableColors.
     */
    private UIImage getIconImageForColorAtIndex(int colorIndex)
    {
        UIView view = new UIView(getContext(), new Rect(0, 0, DisplayUtils.DP2PX(17), DisplayUtils.DP2PX(17)));
        int colors[] = PapyrusHighlight.getAvailableColors();

        // A corner radius of half the width turns the square into a circle.
        view.setCornerRadius(view.getBounds().width / 2.0f);
        view.setBackgroundColor(colors[colorIndex]);

        // Palette entry 5 is drawn differently: the outer circle becomes white, and a small circle
        // of that color is placed inside it at a 5dp offset, 7dp wide.
        if (colorIndex == 5) {
            UIView tmpView = new UIView(getContext(), new Rect(DisplayUtils.DP2PX(5), DisplayUtils.DP2PX(5), DisplayUtils.DP2PX(7), DisplayUtils.DP2PX(7)));

            tmpView.setCornerRadius(view.getBounds().width / 2.0f);
            tmpView.setBackgroundColor(colors[colorIndex]);

            view.setBackgroundColor(Color.WHITE);
            view.addView(tmpView);
        }

        return UIImage.getImageWithView(view);
    }

    /**
     * Builds a 1dp-wide image as tall as the button: clear, with a 2dp gray strip along the
     * bottom. The button argument is used only for its height.
     */
    private UIImage getSelectedImageForModeButton(UIButton button)
    {
        BKView containerView = new BKView(getContext(), new Rect(0, 0, 0, 0));
        BKView indicatorView = new BKView(getContext(), new Rect(0, 0, 0, 0));

        // The container is given its size after construction, so its height follows the button's
        // current bounds.
        containerView.setFrame(new Rect(0, 0, DisplayUtils.DP2PX(1), button.getBounds().height));
        containerView.setBackgroundColor(Color.TRANSPARENT);

        // The strip's top is the button height minus 2dp, so the strip fills the bottom 2dp.
        indicatorView.setFrame(new Rect(0, button.getBounds().height - DisplayUtils.DP2PX(2), DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(2)));
        indicatorView.setBackgroundColor(Color.argb(255, 115, 115, 115));

        containerView.addView(indicatorView);

        return UIImage.getImageWithView(containerView);
    }

    /**
     * Loads a cell from its XML layout and clears its background so the themed content view shows
     * behind the rows.
     */
    private PapyrusMarkTableViewCell createMarkCellWithReuseIdentifier(String reuseIdentifier)
    {
        PapyrusMarkTableViewCell cell;

        cell = PapyrusMarkTableViewCell.loadFromXmlWithReuseIdentifier(reuseIdentifier);
        cell.setBackgroundColor(Color.TRANSPARENT);

        return cell;
    }

    /**
     * Each sort type has its own reuse identifier, so a cell built for one layout is never reused
     * in the other. The same identifier also chooses the row height.
     */
    private String getReuseIdentifierForSortType(PapyrusMarksSortType sortType)
    {
        if (sortType == PapyrusMarksSortType.BOOK)
            return "PapyrusMarkTableViewCell-Book";
        else
            return "PapyrusMarkTableViewCell-Recent";
    }

    /**
     * Cross-fades the sort menu in and the sort button out, or the other way round, over 300 ms
     * when animated. Visibility is judged by the menu's alpha, so it changes only when the state
     * actually changes.
     */
    private void setSortMenuVisible(final boolean visible, boolean animated)
    {
        // Asking for the state the menu is already in starts no animation.
        if (this.isSortMenuVisible() != visible) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
                        mSortButton.setAlpha(visible ? 0.0f : 1.0f);
                    }
                });
            } else {
                mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
                mSortButton.setAlpha(visible ? 0.0f : 1.0f);
            }
        }
    }

    /**
     * Any alpha above zero counts as visible, including partway through a fade.
     */
    private boolean isSortMenuVisible()
    {
        return mSortMenu.getAlpha() > 0.0f;
    }

    /**
     * Shows the color menu by moving it to x = 0, and hides it by moving it to the right by its
     * own width. Its y position and size stay the same.
     */
    private void setColorMenuVisible(boolean visible, boolean animated)
    {
        if (this.isColorMenuVisible() != visible) {
            // The target values are captured as finals before the block, so the block uses the
            // sizes from the time of the call.
            final float x = (visible ? 0.0f : mColorMenu.getBounds().width);
            final float y = mColorMenu.getOrigin().y;
            final float w = mColorMenu.getBounds().width;
            final float h = mColorMenu.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        mColorMenu.setFrame(new Rect(x, y, w, h));
                    }
                });
            } else {
                mColorMenu.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    /**
     * Compares with the mode menu's width, not the color menu's own. This works while both menus
     * are the same width, so a hidden menu at x equal to that width counts as not visible.
     */
    private boolean isColorMenuVisible()
    {
        return mColorMenu.getFrame().x < mModeMenu.getBounds().width;
    }

    /**
     * Only HIGHLIGHT and MEMO filter by color, so only they show the color button.
     */
    private boolean hasColorForMode(final PapyrusMarksViewMode mode)
    {
        if (mode == PapyrusMarksViewMode.HIGHLIGHT)
            return true;
        else if (mode == PapyrusMarksViewMode.MEMO)
            return true;
        else
            return false;
    }

    public void sortButtonPressed(View sender)
    {
        this.setSortMenuVisible(true, true);
    }

    /**
     * The tab matching the current filter is selected first, so the menu slides in showing the
     * active choice.
     */
    public void colorButtonPressed(View sender)
    {
        this.mColorMenu.selectMenuAtIndex(mColorIndex);
        this.setColorMenuVisible(true, true);
    }

    /**
     * Closing the color menu also clears the filter back to all colors and reloads the list.
     */
    public void closeColorButtonPressed(View sender)
    {
        this.setColorMenuVisible(false, true);

        // Index 0 means all colors, so any choice made in the menu is dropped here.
        mColorIndex = 0;
        this.reloadMarks();
    }

    public void closeButtonPressed(View sender)
    {
        mDelegate.marksViewDidRequestToClose(this);
    }

    /**
     * Book order has one section per title run. RECENT has one section.
     */
    public int getNumberOfSectionsInTableView(UITableView tableView)
    {
        if (mSortType == PapyrusMarksSortType.BOOK)
            return mSections.size();
        else
            return 1;
    }

    /**
     * In book order this reads mSections. In RECENT order mMarks may still be null before the
     * first reload, which counts as zero rows.
     */
    public int tableViewGetNumberOfRowsInSection(UITableView tableView, int section)
    {
        if (mSortType == PapyrusMarksSortType.BOOK)
            return mSections.get(section).size();
        else
            return (mMarks != null ? mMarks.size() : 0);
    }

    /**
     * Reuses or creates a cell of the kind that matches the sort type. It then sets the theme,
     * orientation, book and mark on every call, because a reused cell still holds the values of
     * its previous row.
     */
    public UIView tableViewGetCellForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath)
    {
        String reuseIdentifier = this.getReuseIdentifierForSortType(mSortType);
        // The cast relies on every cell under these identifiers being a PapyrusMarkTableViewCell,
        // which createMarkCellWithReuseIdentifier ensures.
        PapyrusMarkTableViewCell cell = (PapyrusMarkTableViewCell)tableView.dequeueReusableCellWithIdentifier(reuseIdentifier);

        if (cell == null)
            cell = this.createMarkCellWithReuseIdentifier(reuseIdentifier);

        // In book order the index path is (section, row within the title run). In RECENT order it
        // indexes mMarks, with the section always 0.
        ArrayList<PapyrusMark> marks = (mSortType == PapyrusMarksSortType.BOOK ? mSections.get(indexPath.section) : mMarks);

        cell.setTheme(mTheme);
        cell.setOrientation(mOrientation);
        cell.setBook(mBook);
        cell.setMark(marks.get(indexPath.row));

        return cell;
    }

    /**
     * Builds a new header on each call and titles it with the first mark's page title. Every
     * section built by getSectionsForMarks has at least one mark.
     */
    public UIView tableViewGetViewForHeaderInSection(UITableView tableView, int section)
    {
        PapyrusMarkTableViewHeader headerView = PapyrusMarkTableViewHeader.loadFromXml();
        // The header height is 0 in RECENT order, so headers are only visible while the sections
        // match book order.
        PapyrusMark mark = this.mSections.get(section).get(0);
        headerView.getTitleLabel().setText(this.getTitleForMark(mark));
        headerView.setTheme(this.mTheme);
        return headerView;
    }

    /**
     * All rows share one height, chosen by the cell kind for the current sort type.
     */
    public float tableViewGetHeightForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath)
    {
        return PapyrusMarkTableViewCell.getHeightThatFitsWithReuseIdentifier(this.getReuseIdentifierForSortType(mSortType));
    }

    /**
     * Returning 0 in RECENT order hides the section headers.
     */
    public float tableViewGetHeightForHeaderInSection(UITableView tableView, int section)
    {
        if (mSortType == PapyrusMarksSortType.BOOK)
            return PapyrusMarkTableViewHeader.getHeightThatFits();
        else
            return 0.0f;
    }

    /**
     * Reports the location of the tapped row's mark by reading it from the on-screen cell, not
     * from the lists. The delegate must be set.
     */
    public void tableViewDidSelectRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath)
    {
        // The cell is looked up from the table for the tapped index path, so the row must still
        // have a cell when this runs.
        PapyrusMarkTableViewCell cell = (PapyrusMarkTableViewCell)tableView.getCellForRowAtIndexPath(indexPath);
        mDelegate.marksViewDidSelectItemOfLocation(this, cell.getMark().getLocation());
    }

    /**
     * Handles taps in all three menus. The menu is identified by reference, and the index is that
     * of the tapped button in the order set in onInflateView.
     */
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView menuView, int index)
    {
        if (menuView == mSortMenu) {
            // The sort button shows its selected-state title ("recent") for any index other than
            // 0.
            mSortButton.setSelected(index != 0);
            // values()[index] fails for an index outside 0 to 1, so the sort menu must have
            // exactly two buttons in enum order.
            mSortType = PapyrusMarksSortType.values()[index];
            this.setSortMenuVisible(false, true);
            this.reloadMarks();
        } else if (menuView == mModeMenu) {
            // setViewMode also selects this index in the mode menu and notifies the delegate, but
            // only when the mode actually changes.
            this.setViewMode(PapyrusMarksViewMode.values()[index]);
        } else if (menuView == mColorMenu) {
            // The tapped index is stored as it is: 0 means all colors, and 1 to 6 select highlight
            // colors 0 to 5.
            mColorIndex = index;
            this.reloadMarks();
        }
    }

    /**
     * Refuses touches that land inside the content view, so table taps and button presses never
     * trigger the close tap.
     */
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent touch)
    {
        if (touch.getPointerCount() > 0) {
            Point location = UIView.getLocationInView(touch, mContentView);

            // The touch is turned into content view coordinates first, so the check uses that
            // view's own bounds.
            if (UIView.getBounds(mContentView).contains(location))
                return false;
        }

        return true;
    }

    /**
     * Asks the delegate to close when a tap lands outside the content view. Unlike the other
     * delegate calls, this one checks for null.
     */
    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer)
    {
        Point location = gestureRecognizer.getLocationInView(mContentView);

        // The check is repeated here because the touch filter above and the recognized tap may
        // report different locations.
        if (!UIView.getBounds(mContentView).contains(location)) {
            if (mDelegate != null)
                mDelegate.marksViewDidRequestToClose(this);
        }
    }

    public void release()
    {
        super.release();
    }

    /**
     * Returns null, so the table offers no subview for zooming. The scroll callbacks below do
     * nothing.
     */
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView)
    {
        return null;
    }

    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView)
    {
    }

    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refresh)
    {
    }

    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView)
    {
    }

    public void scrollViewDidScroll(UIScrollViewBase scrollView)
    {
    }

    public void scrollViewDidZoom(UIScrollViewBase scrollView)
    {
    }

    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView)
    {
    }

    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView)
    {
    }

    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate)
    {
    }

    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView)
    {
    }

    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view)
    {
    }

    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale)
    {
    }

    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView)
    {
    }

    /**
     * Current filter and sort state. reloadMarks reads all three whenever the list is rebuilt.
     */
    protected PapyrusMarksViewMode mViewMode;
    protected PapyrusMarksSortType mSortType;
    /**
     * 0 means no color filter. A value k from 1 to 6 keeps highlights with color index k - 1.
     */
    protected int mColorIndex;
    /**
     * When null, marks from the whole book are listed.
     */
    private String mEpisode;
    private PapyrusBook mBook;
    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;
    /**
     * Label color index 2 of the current theme, set by applyTheme.
     */
    protected int mHeaderColor;
    protected UIFont mHeaderFont;
    protected UIView mContentView;
    protected UIView mTitleBar;
    protected UILabel mTitleLabel;
    protected UIButton mCloseButton;
    protected UIButton mSortButton;
    protected BKTabMenuView mSortMenu;
    protected BKTabMenuView mModeMenu;
    protected UIButton mColorButton;
    protected UIButton mCloseColorButton;
    protected BKTabMenuView mColorMenu;
    protected UITableView mMarksTable;
    /**
     * Flat list for the current mode, color and sort. RECENT order reads it directly and book
     * order splits it into mSections.
     */
    protected ArrayList<PapyrusMark> mMarks;
    /**
     * Rebuilt only in book order. It may hold a section list from an earlier reload while RECENT
     * is active.
     */
    protected ArrayList<ArrayList<PapyrusMark>> mSections;
    protected UITapGestureRecognizer mTapRecognizer;
    protected Delegate mDelegate;
}
