/*
 * Shows a book's audio marks as a one-section table inside a panel with a title bar, a close
 * button and a two-entry sort menu. The panel is inflated from the tablet or phone controller
 * layout, or built in code when no attributes are given. reloadMarks takes the PapyrusAudioMark
 * entries from the book's marks, orders them by book order or by marked time, and keeps a snapshot
 * that the table data source methods read. Theme and orientation are cached so that each cell is
 * styled when it is dequeued. Row selection, the close button and taps outside the content view
 * are reported through the Delegate, which must be set before the user interacts with the view.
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
 * Acts as the data source and delegate for its own table and sort menu, and as the delegate for
 * its tap recognizer, so all list, menu and gesture events come back to this class.
 */
public class PapyrusAudioMarksView extends BKView implements UITableView.DataSource, UITableView.Delegate,
                                                             BKTabMenuView.Delegate, UIGestureRecognizer.Delegate {
    /**
     * Callbacks that the owner implements; every call site dereferences mDelegate without a null
     * check.
     */
    public interface Delegate {
        void audioMarksViewDidSelectItemForLocationWithTime(PapyrusAudioMarksView view, long location, long time);
        void audioMarksViewDidRequestToClose(PapyrusAudioMarksView view);
        void audioMarksViewDidDeleteMark(PapyrusAudioMarksView view, PapyrusAudioMark item);
    }

    protected Delegate mDelegate;
    protected UIView mContentView;
    protected UIView mTitleBar;
    protected UILabel mTitleLabel;
    protected UIButton mCloseButton;
    protected UIButton mSortButton;
    protected BKTabMenuView mSortMenu;
    protected UITableView mMarksTable;
    protected PapyrusBook mBook;
    protected String mEpisode;
    /**
     * Cached so that tableViewGetCellForRowAtIndexPath can pass the current orientation to each
     * cell it hands out.
     */
    private PapyrusBook.Orientation mOrientation;
    private String mTheme;
    /**
     * Starts as BOOK in initAttributes and changes only through the sort menu; it selects both the
     * ordering in reloadMarks and the cell reuse identifier.
     */
    private PapyrusMarksView.PapyrusMarksSortType mSortType;
    /**
     * Stays null until the first reloadMarks; the row count treats null as zero rows.
     */
    private ArrayList<PapyrusAudioMark> mMarks;

    /**
     * Inflates the whole controller layout for the current device class and returns the first
     * PapyrusAudioMarksView among its subviews, or null if that layout has none.
     */
    public static PapyrusAudioMarksView loadFromXml() {
        BKView controller = BaseKit.isTablet() ? (BKView)BaseKit.loadFromXml("bookview_controller_tablet")
                                               : (BKView)BaseKit.loadFromXml("bookview_controller_phone");
        for (View subview: UIView.getSubviews(controller)) {
            if (subview instanceof PapyrusAudioMarksView) {
                return (PapyrusAudioMarksView)subview;
            }
        }
        return null;
    }

    public PapyrusAudioMarksView(Context context) {
        super(context);
    }

    public PapyrusAudioMarksView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusAudioMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // A null attrs means the view was built in code, so the subviews are created here instead
        // of being looked up from XML. The sort menu gets a button list from
        // NSArray.getArrayWithObjectForCount with a count of 2, because initSubviews later reads
        // buttons 0 and 1.
        if (attrs == null) {
            mContentView = new UIView(getContext());
            mTitleBar = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mCloseButton = new UIButton(getContext());
            mSortButton = new UIButton(getContext());
            mSortMenu = new BKTabMenuView(getContext());
            mMarksTable = new UITableView(getContext());
            mSortMenu.setButtons(NSArray.getArrayWithObjectForCount(new UIButton(getContext()), 2));
            mSortMenu.setDelegate(this);
            mMarksTable.setDelegate(this);
            mMarksTable.setDataSource(this);
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mContentView = (UIView)findViewWithTag("contentView", UIView.class);
        mTitleBar = (UIView)findViewWithTag("titleBar", UIView.class);
        mTitleLabel = (UILabel)findViewWithTag("titleLabel", UILabel.class);
        mCloseButton = (UIButton)findViewWithTag("closeButton", UIButton.class);
        mSortButton = (UIButton)findViewWithTag("sortButton", UIButton.class);
        mSortMenu = (BKTabMenuView)findViewWithTag("sortMenu", BKTabMenuView.class);
        mMarksTable = (UITableView)findViewWithTag("marksTable", UITableView.class);
        // The order of the list matters: the tab index becomes the sort type ordinal, and
        // initSubviews puts the contents-order title on button 0 and the recent title on button 1.
        ArrayList<UIButton> menuButtons = new ArrayList<UIButton>();
        menuButtons.add((UIButton)mSortMenu.findViewWithTag("bookButton", UIButton.class));
        // Each menu button forwards its touch-up to the menu's own menuButtonPressed, which is
        // expected to report the index back through tabMenuViewDidSelectMenuAtIndex.
        menuButtons.get(0).addTargetWithAction(mSortMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        menuButtons.add((UIButton)mSortMenu.findViewWithTag("recentButton", UIButton.class));
        menuButtons.get(1).addTargetWithAction(mSortMenu, "menuButtonPressed", UIControl.EventTouchUpInside);
        mSortMenu.setButtons(menuButtons);
        mSortMenu.setDelegate(this);
        mMarksTable.setDelegate(this);
        mMarksTable.setDataSource(this);
        mSortButton.addTargetWithAction(this, "sortButtonPressed", UIControl.EventTouchUpInside);
        mCloseButton.addTargetWithAction(this, "closeButtonPressed", UIControl.EventTouchUpInside);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        mSortType = PapyrusMarksView.PapyrusMarksSortType.BOOK;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_note, "노트"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("MarksView", "TitleLabel", mTitleLabel.getFont()));
        UIButton bookButton = mSortMenu.getButtons().get(0);
        bookButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), UIControl.StateNormal);
        bookButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", bookButton.getTitleFont()));
        UIButton recentButton = mSortMenu.getButtons().get(1);
        recentButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), UIControl.StateNormal);
        recentButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", recentButton.getTitleFont()));
        // The sort button uses its normal title for the contents ordering and its selected title
        // for the recent ordering; tabMenuViewDidSelectMenuAtIndex switches between them by
        // toggling the selected flag.
        mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), UIControl.StateNormal);
        mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), UIControl.StateSelected);
        // Starts with the menu hidden and the sort button shown, without animation.
        setSortMenuVisible(false, false);
        initTapRecognizer();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        // Each layout pass collapses an open sort menu back to the sort button.
        setSortMenuVisible(false, false);
    }

    public void initTapRecognizer() {
        UITapGestureRecognizer recognizer = new UITapGestureRecognizer();
        recognizer.setDelegate(this);
        recognizer.setNumberOfTapsRequired(1);
        recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(recognizer);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Passes the cached theme along with the new orientation; before setTheme is called that theme
     * is still null.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    };

    /**
     * The comic title overwrites the one set in initSubviews, so it only stays if this runs after
     * initSubviews.
     */
    public void setBook(PapyrusBook book) {
        mBook = book;
        if (mBook.isComic()) {
            mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_bookmark, "책갈피"));
        }
    }

    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    /**
     * Builds a new snapshot on every call, so the table never shares a list with the book.
     */
    public void reloadMarks() {
        ArrayList<PapyrusAudioMark> marks = getAudioMarks();
        ArrayList<PapyrusAudioMark> sortedMarks;
        if (mSortType == PapyrusMarksView.PapyrusMarksSortType.RECENT) {
            sortedMarks = NSArray.getSortedArrayUsingComparator(marks, new Comparator<PapyrusMark>() {
                @Override
                public int compare(PapyrusMark lhs, PapyrusMark rhs) {
                    // Passing rhs before lhs reverses NSDate.compare's order. If that compare puts
                    // earlier dates first, marks with times 10, 30 and 20 are shown as 30, 20, 10.
                    return NSDate.compare(rhs.getMarkedTime(), lhs.getMarkedTime());
                }
            });
        } else {
            // Any sort type other than RECENT keeps the order in which getAudioMarks found the
            // marks in the book.
            sortedMarks = marks;
        }
        mMarks = new ArrayList<PapyrusAudioMark>(sortedMarks);
        mMarksTable.reloadData();
    }

    /**
     * Reads all colors from the shared theme data by index. Ends with a table reload so that
     * visible cells are rebuilt and pick up the new theme through setTheme(mTheme) in the cell
     * factory.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // Title label
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        // Content
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mSortMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        // Menu buttons use label color 2 in their normal state and label color 1 for the
        // highlighted state and state value 5.
        for (UIButton button : mSortMenu.getButtons()) {
            button.setTitleColor(themeData.getLabelColorForTheme(2, theme), UIControl.StateNormal);
            int tabTitle = themeData.getLabelColorForTheme(1, theme);
            button.setTitleColor(tabTitle, UIControl.StateHighlighted);
            button.setTitleColor(tabTitle, 5);
        }

        // The sort button uses the same color when normal and when selected, so switching the sort
        // order changes only its title, not its color.
        int sortButtonTitle = themeData.getLabelColorForTheme(2, theme);
        mSortButton.setTitleColor(sortButtonTitle, UIControl.StateNormal);
        mSortButton.setTitleColor(sortButtonTitle, UIControl.StateSelected);
        int sortButtonTitleHL = themeData.getLabelColorForTheme(1, theme);
        mSortButton.setTitleColor(sortButtonTitleHL, UIControl.StateHighlighted);
        mSortButton.setTitleColor(sortButtonTitleHL, 5);

        UIImage closeButtonImage = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImage(closeButtonImage, UIControl.StateNormal);
        mMarksTable.reloadData();
    }

    /**
     * Keeps only the PapyrusAudioMark instances, in the book's order; for example, marks [audio,
     * text, audio] give a list of two entries.
     */
    public ArrayList<PapyrusAudioMark> getAudioMarks() {
        ArrayList<PapyrusMark> marks = mBook.getMarks();
        ArrayList<PapyrusAudioMark> result = new ArrayList<PapyrusAudioMark>();
        for (PapyrusMark mark : marks) {
            if (mark instanceof PapyrusAudioMark) {
                result.add((PapyrusAudioMark)mark);
            }
        }
        return new ArrayList<PapyrusAudioMark>(result);
    }

    /**
     * Converts the mark's location to a page index. If the index equals Integer.MAX_VALUE - 1, it
     * returns an empty title instead of asking the book.
     */
    public String getTitleForMark(PapyrusMark mark) {
        long location = mark.getLocation();
        int index = mBook.getPageIndexForLocation(location);
        if (index != Integer.MAX_VALUE - 1) {
            return mBook.getTitleForPageAtIndex(index);
        } else {
            return "";
        }
    }

    /**
     * Renders a transparent view one dp wide and as tall as the button, with a grey bar two dp
     * high along its bottom edge. For a button 40 px tall where 2 dp is 4 px, the bar covers y
     * from 36 to 40.
     */
    private UIImage getSelectedImageForModeButton(UIButton button) {
        BKView bg = new BKView(getContext(), new Rect(0, 0, 0, 0));
        bg.setFrame(new Rect(0, 0, DisplayUtils.DP2PX(1), button.getBounds().height));
        bg.setBackgroundColor(Color.TRANSPARENT);
        BKView bar = new BKView(getContext(), new Rect(0, 0, 0, 0));
        bar.setFrame(new Rect(0, button.getBounds().height - DisplayUtils.DP2PX(2), DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(2)));
        bar.setBackgroundColor(Color.argb(255, 115, 115, 115));
        bg.addView(bar);
        return UIImage.getImageWithView(bg);
    }

    private PapyrusAudioMarkTableViewCell createMarkCellWithReuseIdentifier(String reuseIdentifier) {
        // New cells come from XML and get a transparent background, so the themed content view
        // shows through them.
        PapyrusAudioMarkTableViewCell cell = PapyrusAudioMarkTableViewCell.loadFromXmlWithReuseIdentifier(reuseIdentifier);
        cell.setBackgroundColor(Color.TRANSPARENT);
        return cell;
    }

    /**
     * Each sort mode gets its own identifier, so cells dequeued in one mode are never reused in
     * the other, and row height is looked up per mode.
     */
    private String getReuseIdentifierForSortType(PapyrusMarksView.PapyrusMarksSortType mode) {
        if (mode == PapyrusMarksView.PapyrusMarksSortType.BOOK) {
            return "PapyrusAudioMarkTableViewCell-Book";
        } else {
            return "PapyrusAudioMarkTableViewCell-Recent";
        }
    }

    private void setSortMenuVisible(final boolean visible, boolean animated) {
        // Visibility is read from the menu's alpha, so a repeated request for the current state
        // returns early and starts no animation.
        if (isSortMenuVisible() == visible) {
            return;
        }

        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    // The menu and the sort button swap alpha, so only one of them is visible once
                    // the change completes.
                    mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
                    mSortButton.setAlpha(visible ? 0.0f : 1.0f);
                }
            });
        } else {
            mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
            mSortButton.setAlpha(visible ? 0.0f : 1.0f);
        }
    }

    /**
     * Any alpha above zero counts as visible, including the middle of a fade.
     */
    private boolean isSortMenuVisible() {
        return mSortMenu.getAlpha() > 0;
    }

    public void sortButtonPressed(View view) {
        setSortMenuVisible(true, true);
    }

    public void closeButtonPressed(View view) {
        // Delegates the close decision; this view does not hide or remove itself.
        mDelegate.audioMarksViewDidRequestToClose(this);
    }

    @Override
    public int tableViewGetNumberOfRowsInSection(UITableView tableView, int section) {
        if (mMarks != null) {
            return mMarks.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getNumberOfSectionsInTableView(UITableView tableView) {
        return 1;
    }

    @Override
    public UIView tableViewGetCellForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        String reuseIdentifier = getReuseIdentifierForSortType(mSortType);
        // Reuses a cell for the current sort mode when one is available and builds one only on a
        // miss.
        PapyrusAudioMarkTableViewCell cell = (PapyrusAudioMarkTableViewCell)tableView.dequeueReusableCellWithIdentifier(reuseIdentifier);
        if (cell == null) {
            cell = createMarkCellWithReuseIdentifier(reuseIdentifier);
        }
        // Every dequeued cell is reconfigured with the current theme, orientation, book and mark,
        // so nothing left over from its previous row remains.
        cell.setTheme(mTheme);
        cell.setOrientation(mOrientation);
        cell.setBook(mBook);
        cell.setMark(mMarks.get(indexPath.row));
        return cell;
    }

    @Override
    public float tableViewGetHeightForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        // All rows in a mode share one fixed height, taken from the cell class for that mode's
        // identifier.
        return PapyrusAudioMarkTableViewCell.getHeightThatFitsWithReuseIdentifier(getReuseIdentifierForSortType(mSortType));
    }

    @Override
    public float tableViewGetHeightForHeaderInSection(UITableView tableView, int section) {
        return 0;
    }

    @Override
    public UIView tableViewGetViewForHeaderInSection(UITableView tableView, int section) {
        return null;
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        // The mark is read from the displayed cell rather than from mMarks. The row is deselected
        // with animation before the delegate receives the mark's location and time.
        PapyrusAudioMarkTableViewCell cell = (PapyrusAudioMarkTableViewCell)tableView.getCellForRowAtIndexPath(indexPath);
        tableView.deselectRowAtIndexPath(indexPath, true);
        mDelegate.audioMarksViewDidSelectItemForLocationWithTime(this, cell.getMark().getLocation(), cell.getMark().getTime());
    }

    /**
     * The scroll and zoom callbacks of the table delegate have empty bodies; scrolling the list
     * triggers nothing else here.
     */
    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) { }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) { }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) { }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) { }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) { }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) { }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) { }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) { }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) { }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) { }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) { return null; }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) { }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) { }

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
        // Only the view's own sort menu is handled. The menu index is used directly as a
        // PapyrusMarksSortType ordinal, so the button order must match the enum's constant order.
        if (tabMenuView == mSortMenu) {
            // Any index other than 0 shows the sort button's selected title.
            mSortButton.setSelected(index != 0);
            mSortType = PapyrusMarksView.PapyrusMarksSortType.values()[index];
            // The menu fades out before the list is rebuilt in the new order.
            setSortMenuVisible(false, true);
            reloadMarks();
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent touch) {
        // Action index 0 is the primary pointer and is always accepted. Extra pointers that land
        // inside the content view are refused, so multi-touch there does not reach the dismiss
        // tap.
        if (touch.getActionIndex() > 0) {
            Point pt = UIView.getLocationInView(touch, mContentView);
            Rect bounds = UIView.getBounds(mContentView);
            if (bounds.contains(pt)) {
                return false;
            }
        }
        return true;
    }

    public void didTapWithGestureRecognizer(UIGestureRecognizer recognizer) {
        Point pt = recognizer.getLocationInView(mContentView);
        Rect bounds = UIView.getBounds(mContentView);
        // Only taps outside the content view, on the surrounding area, ask the delegate to close;
        // taps on the panel itself are ignored here.
        if (!bounds.contains(pt)) {
            mDelegate.audioMarksViewDidRequestToClose(this);
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
