/*
 * Shows a book's table of contents as a panel that the user can close. reloadContents keeps the
 * book's TOC sections that fall inside the current episode and stores them in mTocSections. A
 * one-section table then shows each entry as an image, a rendered SBML view or plain text. Row
 * taps, the close button and taps outside mContentView are reported to the Delegate. setTheme and
 * setOrientation recolor the subviews and rebuild the list through applyTheme. The table callbacks
 * read mTocSections directly, so the book must be set and reloadContents must have run before the
 * table asks for rows.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UITableView;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewBase;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusContentsView extends BKView implements PapyrusSbmlView.Delegate,
                                                           UITableView.DataSource,
                                                           UITableView.Delegate,
                                                           UIGestureRecognizer.Delegate {

    /**
     * Inflates the tablet or phone layout, as chosen by BaseKit.isTablet, and returns the first
     * view from UIView.getSubviews that is a PapyrusContentsView. It returns null if the layout
     * holds none.
     */
    public static PapyrusContentsView loadFromXml() {
        BKView containerView;

        if (BaseKit.isTablet()) {
            containerView = (BKView) BaseKit.loadFromXml("bookview_controller_tablet");
        } else {
            containerView = (BKView) BaseKit.loadFromXml("bookview_controller_phone");
        }

        for (View subview : UIView.getSubviews(containerView)) {
            if (subview instanceof PapyrusContentsView) {
                return (PapyrusContentsView)subview;
            }
        }

        return null;
    }

    /**
     * Receives row selections, with either a section's location or BaseKit.NotFound for hidden
     * rows, and close requests from the close button or from a tap outside mContentView.
     */
    public interface Delegate {

        void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location);
        void contentsViewDidRequestToClose(PapyrusContentsView contentsView);
    }

    protected PapyrusBook mBook;
    /**
     * Episode identifier used to narrow the list in reloadContents; while null, every TOC section
     * is listed.
     */
    protected String mEpisode;
    /**
     * Filtered list rebuilt by reloadContents; the row count, cell data, heights and selections
     * are all read from it by index.
     */
    protected ArrayList<PapyrusTocSection> mTocSections;

    protected long mLocation;

    /**
     * Last values given to setOrientation and setTheme; applyTheme receives them, and each cell
     * receives them when it is configured.
     */
    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;

    protected UIView mContentView;
    protected UIView mTitleBar;
    protected UILabel mTitleLabel;
    protected UIButton mCloseButton;
    protected UITableView mContentsTable;

    protected Delegate mDelegate;

    public PapyrusContentsView(Context context) {
        super(context);
    }

    public PapyrusContentsView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // BKView

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // A null attrs means the view was built in code, so bare subviews are created and the
        // table is wired here. Inflated views get their subviews in onInflateView instead.
        if (attrs == null) {
            mContentView = new UIView(getContext());
            mTitleBar = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mCloseButton = new UIButton(getContext());
            mContentsTable = new UITableView(getContext());

            mContentsTable.setDelegate(this);
            mContentsTable.setDataSource(this);
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Subviews are found by their tag, so each layout file must carry these tags on views of
        // the expected types.
        mContentView = (UIView)findViewWithTag("contentView", View.class);
        mTitleBar = (UIView)findViewWithTag("titleBar", View.class);
        mTitleLabel = (UILabel)findViewWithTag("titleLabel", BKLabel.class);
        mCloseButton = (UIButton)findViewWithTag("closeButton", UIButton.class);
        mContentsTable = (UITableView)findViewWithTag("contentsTable", BKTableView.class);

        mContentsTable.setDelegate(this);
        mContentsTable.setDataSource(this);

        // The action is given by name, so it must match closeButtonPressed exactly, or the button
        // stops working.
        mCloseButton.addTargetWithAction(this, "closeButtonPressed", UIControl.EventTouchUpInside);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // 타이틀레이블을 설정한다.
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_contents, "차례"));
        // The label's current font is passed as the third argument of the localized font lookup.
        mTitleLabel.setFont(BKResources.getLocalizedFont("ContentsView", "TitleLabel", mTitleLabel.getFont()));

        // 탭제스처 인식자를 설정한다.
        initTapRecognizer();
    }

    // Tap Recognizer

    private void initTapRecognizer() {
        // A single-tap recognizer over the whole view. It has this view as its delegate, so
        // gestureRecognizerShouldReceiveTouch can filter touches, and it calls
        // didTapWithGestureRecognizer by name.
        UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(tapRecognizer);
    }

    // Properties

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    public String getEpisode() {
        return mEpisode;
    }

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

    public void setCloseButton(UIButton closeButton) {
        mCloseButton = closeButton;
    }

    public UIButton getCloseButton() {
        return mCloseButton;
    }

    public void setContentsTable(BKTableView contentsTable) {
        mContentsTable = contentsTable;
    }

    public UITableView getContentsTable() {
        return mContentsTable;
    }

    /**
     * Re-themes first, which also reloads the list, then lays out again. mTheme may still be null
     * here if setTheme has not been called yet.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * Only re-themes, since the layout depends on orientation alone.
     */
    public void setTheme(String theme) {
        mTheme = theme;

        applyTheme(mTheme, mOrientation);
    }

    /**
     * For example, suppose a book has five TOC sections and the episode contains only the
     * locations of the second and third. The list then holds those two, in book order. If mEpisode
     * is null, or the episode lookup yields null, all five are kept.
     */
    public void reloadContents() {
        PapyrusEpisodeSection episodeSection = null;

        // 에피소드를 가져온다.
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        // 차례섹션목록을 구성한다.
        ArrayList<PapyrusTocSection> tocSections = new ArrayList<PapyrusTocSection>();
        // mBook must already be set, since the loop reads its section count on every pass.
        for (int i = 0; i < mBook.getNumberOfTocSections(); ++i) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);

            if (episodeSection == null || episodeSection.containsLocation(tocSection.getLocation())) {
                tocSections.add(tocSection);
            }
        }
        // The list is replaced as a whole before reloadData, so the table never reads a half-built
        // list.
        mTocSections = tocSections;

        // 테이블을 갱신한다.
        mContentsTable.reloadData();
    }

    // Private Methods

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // The title label and the content background use theme index 0, and the title bar uses
        // menu color index 1. The close icon is looked up per theme under "BookView".
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        UIImage closeIcon = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImage(closeIcon, UIControl.StateNormal);

        // Cells receive the theme and orientation only when tableViewGetCellForRowAtIndexPath
        // configures them, so reloading is how visible rows pick up new values.
        reloadContents();
    }

    /**
     * Only phones are resized here; on tablets the frames come from the layout. The title bar's
     * height is set, then the table is placed right below it and stretched down to the view's
     * bottom inset.
     */
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        final boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        if (BaseKit.isPhone()) {
            // Both insets are capped, the status bar at 36dp and the bottom edge at 16dp, so large
            // system insets cannot squeeze the table.
            float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));
            float screenEdgeBottom = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16));
            {
                float x = mTitleBar.getOrigin().x;
                float y = mTitleBar.getOrigin().y;
                float width = mTitleBar.getBounds().width;
                // Example in portrait with a 24dp status bar: the title bar becomes 44 + 24 = 68dp
                // tall. In landscape it becomes 34 + 24 = 58dp.
                float height = DisplayUtils.DP2PX(isLandscape ? 34 : 44) + statusBarHeight;
                mTitleBar.setFrame(new Rect(x, y, width, height));
            }
            {
                float x = mContentsTable.getOrigin().x;
                // This reads the title bar frame that was just set, so the title bar must be
                // resized first. Example: with the bar at y 0 and 68dp tall, on a 640dp view with
                // no bottom inset, the table starts at 68dp and is 572dp tall.
                float y = mTitleBar.getOrigin().y + mTitleBar.getBounds().height;
                float width = mContentsTable.getBounds().width;
                float height = getBounds().height - (y + screenEdgeBottom);
                mContentsTable.setFrame(new Rect(x, y, width, height));
            }
        }
    }

    /**
     * Override point for supplying a different cell class; the reuse identifier is accepted but
     * not used here.
     */
    protected PapyrusContentsTableViewCell createContentsCellWithReuseIdentifier(String reuseIdentifier) {
        return new PapyrusContentsTableViewCell(getContext());
    }

    /**
     * Chooses what a row shows. An image comes first, when the section value has an image
     * extension and the book has that TOC image. Next comes a new SBML view of the section's "toc"
     * rendering, when the book is loaded and loading succeeds. Otherwise the raw value string is
     * used. The height callback and the cell callback both call this, so each row is built twice
     * per pass.
     */
    protected Object getTocDataForCellAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);
        Object tocImage = null;
        PapyrusSbmlView sbmlView = null;

        // 이미지차례인지 여부를 가져온다.
        String pathExtension = NSString.getPathExtension(NSString.safeString(tocSection.getValue())).toLowerCase();
        if (PapyrusImageRegistry.getAvailableExtensions().contains(pathExtension)) {
            tocImage = mBook.getTocImageNamed(tocSection.getValue());
        }

        // 이미지차례가 있는 경우 이미지를 반환한다.
        if (tocImage != null) {
            return tocImage;
        }

        // 이미지차례가 없을 때에는 SBML을 렌더링하여 반환한다.
        if (mBook.isLoaded()) {
            // The view starts with the table's bounds, so its width matches the table before
            // sizeToFit sets its size from the content.
            sbmlView = new PapyrusSbmlView(getContext(), mContentsTable.getBounds());
            // 너비와 높이를 자동으로 맞춘다.
            sbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            sbmlView.setBackgroundColor(Color.TRANSPARENT);
            sbmlView.setDelegate(this);

            // 차례섹션을 위한 SBML뷰 설정을 하고 적재한다.
            if (sbmlView.loadSectionForIdentifier(tocSection.getIdentifier(), mBook, "toc")) {
                sbmlView.sizeToFit();

                // SBML뷰를 반환한다.
                return sbmlView;
            }
        }

        // 차례섹션에 지정된 값을 반환한다.
        return tocSection.getValue();
    }

    /**
     * A row counts as a preview when its TOC section is hidden; both the cell's look and the
     * location reported on selection depend on this.
     */
    protected boolean isPreviewCellAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);
        return tocSection.isHidden();
    }

    protected long getLocationAtIndex(int index) {
        return mTocSections.get(index).getLocation();
    }

    // Target Actions

    public void closeButtonPressed(View sender) {
        // mDelegate must be set before the user can touch the view, because it is called here
        // without a check.
        mDelegate.contentsViewDidRequestToClose(this);
    }

    // Delegate Methods (PapyrusSbmlView)

    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return UIViewController.getRootViewController();
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // The stock view is created first, and only labels are adjusted. A label whose type is
        // "reading-progress" gets its text replaced with the progress of its reading track.
        PapyrusObjectView objectView = sbmlView.createViewForStockObject(object, this, helper);

        // Create view based object class given
        if (objectView instanceof PapyrusLabel) {
            PapyrusLabel label = (PapyrusLabel)objectView;
            String type = object.valueForProperty("type");

            if (type.equals("reading-progress")) {
                String trackId = object.valueForProperty("reading-track");

                // An empty track id leaves the label's stock text unchanged.
                if (trackId.length() > 0) {
                    PapyrusReadingStep readingStep = mBook.getReadingStepForIdentifier(trackId);
                    // Both operands are cast to float before dividing, so the ratio keeps its
                    // fraction. For example, progress 3 and length 8 give "37.5%".
                    String text = String.format("%.1f%%", (float)readingStep.getProgress() / (float)readingStep.getLength() * 100.0f);
                    label.setText(text);
                }
            } else if (type.equals("score")) {
                String exam = object.valueForProperty("exam");

                exam.length();
            }
        }

        return objectView;
    }

    /**
     * Script context, input handler, web pool, environment and tab bar items are all null here.
     * Rendered TOC views get only the book's font and resource loaders from this delegate.
     */
    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mBook.getFontLoader();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mBook.getResourceLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        return false;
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
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        return null;
    }

    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri soundUri) {
        return null;
    }

    /**
     * TOC renderings are always told they are in portrait, whatever mOrientation is.
     */
    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return false;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objectList, boolean correct) {

    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {

    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objectList) {

    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {

    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params) {

    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objectList) {

    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {

    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkbox, ArrayList<PapyrusObject> objectList) {

    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier) {

    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable block) {

    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String name) {

    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> parameters) {

    }

    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number sound) {

    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {

    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {

    }

    @Override
    public int getNumberOfSectionsInTableView(UITableView tableView) {
        // Every entry goes in one section, with no header, as the header height and view callbacks
        // below show.
        return 1;
    }

    @Override
    public int tableViewGetNumberOfRowsInSection(UITableView tableView, int section) {
        // Rows map one to one onto mTocSections, so reloadContents must have filled it before the
        // table asks.
        return mTocSections.size();
    }

    @Override
    public UIView tableViewGetCellForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        PapyrusContentsTableViewCell cell;

        // Cells are reused under one fixed identifier, and a new one is made only when none is
        // free.
        cell = (PapyrusContentsTableViewCell)tableView.dequeueReusableCellWithIdentifier("PapyrusContentsTableViewCell");
        if (cell == null) {
            cell = createContentsCellWithReuseIdentifier("PapyrusContentsTableViewCell");
        }

        // Every field is set on each call, so a reused cell never keeps the previous row's data,
        // preview flag, theme or orientation.
        cell.setTocData(getTocDataForCellAtIndex(indexPath.row));
        cell.setPreview(isPreviewCellAtIndex(indexPath.row));
        cell.setTheme(mTheme);
        cell.setOrientation(mOrientation);

        return cell;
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
    public float tableViewGetHeightForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        // The height comes from the same data the cell will show. An SBML view gives its
        // size-fitted height, an image its own height, and plain text a fixed 40dp.
        Object data = getTocDataForCellAtIndex(indexPath.row);
        if (data instanceof UIViewBase) {
            return ((UIViewBase)data).getBounds().height;
        } else if (data instanceof UIImage) {
            return ((UIImage)data).getSize().height;
        } else {
            return DisplayUtils.DP2PX(40);
        }
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        // A hidden preview row reports BaseKit.NotFound instead of its section's location. The row
        // is then deselected with animation after the delegate call.
        long location = getLocationAtIndex(indexPath.row);

        // 미리보기 항목은 미리보기 위치로 이동한다.
        if (isPreviewCellAtIndex(indexPath.row)) {
            location = BaseKit.NotFound;
        }

        mDelegate.contentsViewDidSelectItemOfLocation(this, location);
        tableView.deselectRowAtIndexPath(indexPath, true);
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {

    }

    // UIGestureRecognizer.Delegate

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent motionEvent) {
        // Additional pointers inside the content view are not received.
        if (motionEvent.getActionIndex() > 0) {
            // Only extra pointers, those with an action index above 0, are filtered here. A second
            // finger inside mContentView is refused, while one outside it, and any first finger,
            // is accepted.
            Point location = UIView.getLocationInView(motionEvent, mContentView);
            if (UIView.getBounds(mContentView).contains(location)) {
                return false;
            }
        }

        return true;
    }

    // Tap Recognizer Actions

    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        // Taps inside mContentView do nothing here, since rows handle their own selection. A tap
        // on the surrounding area asks the delegate to close the panel.
        Point location = gestureRecognizer.getLocationInView(mContentView);

        if (!UIView.getBounds(mContentView).contains(location)) {
            mDelegate.contentsViewDidRequestToClose(this);
        }
    }

    @Override
    public void release() {
        // No cleanup of its own; it only defers to BKView.
        super.release();
    }

}
