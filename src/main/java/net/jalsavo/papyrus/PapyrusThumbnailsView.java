/*
 * Shows a single row of thumbnails for a book's table-of-contents sections, and acts as data
 * source and delegate for its own tile view and as delegate for the section views it renders as
 * thumbnails. reloadContents filters the book's sections, optionally by episode, into
 * mTocSections. Every tile callback then indexes that list by tile index or column. Each tile is a
 * new PapyrusThumbnailsViewCell holding either a book image or a rendered section view.
 * setOrientation and setTheme both run applyTheme, which reloads contents, so setBook must come
 * first. A tap is reported to the Delegate as a book location.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusThumbnailsView extends BKView implements BKTileView.DataSource, BKTileView.Delegate,
PapyrusSbmlView.Delegate {
    /**
     * Inflates the tablet or phone layout and returns the first PapyrusThumbnailsView among the
     * root's subviews, or null when there is none, so callers must check the result.
     */
    public static PapyrusThumbnailsView loadFromXml() {
        final String layoutName = (BaseKit.isTablet() ? "bookview_controller_tablet" : "bookview_controller_phone");
        final BKView view = (BKView)BaseKit.loadFromXml(layoutName);

        for (View subview : UIView.getSubviews(view))
            if (subview instanceof PapyrusThumbnailsView)
                return (PapyrusThumbnailsView)subview;

        return null;
    }

    public PapyrusThumbnailsView(Context context) {
        super(context);
    }

    public PapyrusThumbnailsView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusThumbnailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusThumbnailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // When the layout has no view tagged "tileView", mTileView stays null here and
        // initSubviews builds one.
        mTileView = (BKTileView)findViewWithTag("tileView", BKTileView.class);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Only a tile view built here is wired with this view as delegate and data source; one
        // found in the layout is not wired in this method.
        if (mTileView == null) {
            mTileView = new BKTileView(getContext(), getBounds());
            // flexible width | flexible height
            mTileView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            mTileView.setDelegate(this);
            mTileView.setDataSource(this);

            addView(mTileView);
        }
    }

    public void setDelegate(Delegate delegate) { mDelegate = delegate; }
    public Delegate getDelegate() { return mDelegate; }

    public void setTileView(BKTileView tileView) { mTileView = tileView; }
    public BKTileView getTileView() { return mTileView; }

    public void setBook(PapyrusBook book) { mBook = book; }
    public PapyrusBook getBook() { return mBook; }

    public void setEpisode(String episode) { mEpisode = episode; }
    public String getEpisode() { return mEpisode; }

    /**
     * currentPage is a column in row 0, so it must be a valid index into the filtered
     * mTocSections, not a page of the whole book. Every visible cell is cast to
     * PapyrusThumbnailsViewCell, so the tile view must hold only such cells.
     */
    public void setCurrentPage(int currentPage) {
        BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, currentPage);
        PapyrusThumbnailsViewCell currentCell = (PapyrusThumbnailsViewCell)mTileView.getCellForTileAtIndexPath(indexPath);

        for (View visibleCell : mTileView.getVisibleCells())
            ((PapyrusThumbnailsViewCell)visibleCell).setSelected(false);

        // The target cell is null when it is not loaded; it then takes its selection from
        // mCurrentPage when tileViewGetCellForTileAtIndex builds it.
        if (currentCell != null)
            currentCell.setSelected(true);

        // Set before the scroll, so any cell the scroll causes to be built reads the new page.
        mCurrentPage = currentPage;
        mTileView.scrollTileAtIndexPathToCenter(indexPath, false);
    }

    public int getCurrentPage() { return mCurrentPage; }

    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        mTileView.setShowsScrollIndicator(showsScrollIndicator);
    }

    public boolean showsScrollIndicator() {
        return mTileView.showsScrollIndicator();
    }

    /**
     * The orientation is also written to the book, because sbmlViewIsInLandscape reads it from
     * there. Contents are reloaded before the layout is changed, and mBook must already be set.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        mBook.setOrientation(mOrientation);

        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * applyTheme reloads every tile, because cells take the theme only when they are built.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * The list is rebuilt from scratch. With no episode, or when the episode lookup yields null,
     * every section is kept; otherwise only sections whose location lies inside the episode
     * section are kept.
     */
    public void reloadContents() {
        PapyrusEpisodeSection episodeSection = null;

        if (mEpisode != null)
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);

        ArrayList<PapyrusTocSection> tocSections = new ArrayList<PapyrusTocSection>();

        for (int i = 0; i < mBook.getNumberOfTocSections(); i++) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);

            if (episodeSection == null || episodeSection.containsLocation(tocSection.getLocation()))
                tocSections.add(tocSection);
        }

        // The list is replaced before reloadData, so the tile view's count and cell callbacks see
        // the new sections.
        mTocSections = tocSections;
        mTileView.reloadData();
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        final PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // reloadContents follows so that the cells are rebuilt with the new theme.
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        reloadContents();
    }

    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        final boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        // On phones the view pins itself to the bottom of its parent, which must be set. The
        // height is 80dp in landscape or 120dp in portrait, plus a bottom gap equal to the
        // screen's bottom edge capped at 16dp. For example, in portrait with a bottom edge above
        // 16dp, the height is 136dp and originY is the parent's height minus 136dp. Tablets keep
        // their frame.
        if (BaseKit.isPhone()) {
            float bottomGap = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16.0f));
            float originX = getFrame().x;
            float originY = UIView.getFrame((View)getParent()).height - ((landscape ? DisplayUtils.DP2PX(80.0f) : DisplayUtils.DP2PX(120.0f)) + bottomGap);
            float width = getBounds().width;
            float height = (landscape ? DisplayUtils.DP2PX(80.0f) : DisplayUtils.DP2PX(120.0f)) + bottomGap;

            setFrame(new Rect(originX, originY, width, height));
        }

        // Tiles, header and footer all use the same spacing, and tile size follows orientation, so
        // this must run again whenever orientation changes.
        mTileView.setNumberOfRows(1);
        mTileView.setTileSize(getThumbnailSizeWithOrientation(orientation));
        mTileView.setTileSpacing(getThumbnailSpacing());
        mTileView.setHeaderSpacing(getThumbnailSpacing());
        mTileView.setFooterSpacing(getThumbnailSpacing());
    }

    /**
     * Returns the book's image for the section when its file extension is a registered image type.
     * When there is no such image, it falls back to rendering the section into a PapyrusSbmlView
     * the size of a tile. It returns null when both fail, and setTocData then leaves the cell
     * empty.
     */
    public Object getTocDataForCellAtIndex(int index) {
        Object tocData = null;
        final PapyrusTocSection tocSection = mTocSections.get(index);
        final String filePath = tocSection.getValue();
        final String extension = (NSString.getPathExtension(filePath)).toLowerCase();

        if (PapyrusImageRegistry.getAvailableExtensions().contains(extension))
            tocData = mBook.getTocImageNamed(tocSection.getValue());

        if (tocData == null) {
            // This view is the section view's delegate, which gives it the book's resource and
            // font loaders and the book's orientation.
            PapyrusSbmlView sbmlView = new PapyrusSbmlView(getContext(), new Rect(mTileView.getTileSize()));
            // flexible width | flexible height
            sbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            sbmlView.setBackgroundColor(0);
            sbmlView.setDelegate(this);

            // The view is kept only if the section loads; on failure tocData stays null.
            if (sbmlView.loadSectionForIdentifier(tocSection.getIdentifier(), mBook, "toc")) {
                sbmlView.sizeToFit();
                tocData = sbmlView;
            }
        }

        return tocData;
    }

    /**
     * The index is into the filtered list, so it matches tile columns and not book order.
     */
    public long getLocationAtIndex(int index) {
        return mTocSections.get(index).getLocation();
    }

    /**
     * Hidden sections are shown as preview tiles, which are dimmed in the cell and reported as
     * BaseKit.NotFound when tapped.
     */
    public boolean isPreviewCellAtIndex(int index) {
        return mTocSections.get(index).isHidden();
    }

    /**
     * The height is 170dp on tablets, 60dp on phones in landscape and 100dp on phones in portrait.
     * The width is the screen aspect ratio times the height; for example, a ratio of 0.5 in phone
     * portrait gives a tile 50dp wide and 100dp high.
     */
    protected Size getThumbnailSizeWithOrientation(PapyrusBook.Orientation orientation) {
        final boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
        float h = DisplayUtils.DP2PX(BaseKit.isTablet() ? 170.0f : (landscape ? 60.0f : 100.0f));
        float w = BKDevice.getScreenAspectRatio() * h;

        return new Size(w, h);
    }

    protected float getThumbnailSpacing() {
        return DisplayUtils.DP2PX(BaseKit.isTablet() ? 15.0f : 10.0f);
    }

    // closeButtonPressed - XML UIButton pressed action handler
    @SuppressWarnings("unused")
    public void closeButtonPressed(View sender) {
        // Forwards the layout button's action to the delegate, which must be set before the button
        // can be pressed.
        mDelegate.thumbnailsViewDidRequestToClose(this);
    }

    //
    // BKTileView DataSource/Delegate
    //

    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        // mTocSections is null until reloadContents has run, so the tile view must not ask for a
        // count before then.
        return mTocSections.size();
    }

    @Override
    public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
        // A new cell is built for each request, sized to the current tile size. Content and the
        // preview flag are set first; then setTheme and setOrientation each run the cell's
        // applyTheme.
        PapyrusThumbnailsViewCell cell = new PapyrusThumbnailsViewCell(getContext(), new Rect(mTileView.getTileSize()));
        cell.setTocData(getTocDataForCellAtIndex(index));
        cell.setPreview(isPreviewCellAtIndex(index));
        cell.setSelected((index == mCurrentPage) ? true : false);
        cell.setTheme(mTheme);
        cell.setOrientation(mOrientation);

        return cell;
    }

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        final PapyrusThumbnailsViewCell currentCell = (PapyrusThumbnailsViewCell)mTileView.getCellForTileAtIndexPath(indexPath);
        // The location is looked up by column in the filtered list, the same index the data source
        // used to build the tile.
        long location = getLocationAtIndex(indexPath.column);

        // preview sections map to a reserved location
        if (isPreviewCellAtIndex(indexPath.column))
            location = BaseKit.NotFound;

        // The tapped cell is assumed to be loaded, because it is marked selected without a null
        // check.
        for (View cell : mTileView.getVisibleCells())
            if (cell instanceof PapyrusThumbnailsViewCell)
                cell.setSelected(false);

        currentCell.setSelected(true);

        // Unlike closeButtonPressed, a missing delegate is tolerated here.
        if (mDelegate != null)
            mDelegate.thumbnailsViewDidSelectItemOfLocation(this, location);
    }

    /**
     * The remaining tile view callbacks do nothing. Every tile may be displayed, and no header or
     * footer views, visible or hidden, are supplied.
     */
    @Override
    public void tileViewDidRequestToRefresh(BKTileView tileView) {
    }

    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
    }

    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        return true;
    }

    @Override
    public UIView getViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public UIView getViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public UIView getHiddenViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public UIView getHiddenViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    //
    // PapyrusSbmlView Delegate
    //
    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) { return UIViewController.getRootViewController(); }
    /**
     * Thumbnail section views get no script context, media relay, process pool, input handler,
     * sounds or environment. They are given only the root view controller, the book's loaders and
     * the book's orientation.
     */
    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) { return null; }
    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath) { return null; }
    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) { return null; }
    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) { return mBook.getResourceLoader(); }
    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) { return mBook.getFontLoader(); }
    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) { return null; }
    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri soundURL) { return null; }
    /**
     * This reads the book's orientation, which setOrientation keeps equal to mOrientation.
     */
    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {  return(mBook.getOrientation() == PapyrusBook.Orientation.LANDSCAPE); }
    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) { return null; }
    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) { return false; } // sized right after loading
    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number soundId) {}

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) { return null; }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier) {}

    /**
     * Loading, state, input and action events from thumbnail section views are ignored.
     */
    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {}
    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {}
    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {}
    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {}
    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {}
    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String name, PapyrusActionParams params) {}
    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String idref) { return null; }
    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) { return null; }
    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String idref) { return null; }
    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String rGroup) { return null; }
    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String rOwner) { return null; }
    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {}
    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {}
    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable runnable) {}
    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String name) {}
    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> content) {}
    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {}
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) { return null; }
    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {}
    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {}
    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean isCorrect) {}
    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {}
    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {}
    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {}

    /**
     * Scroll, zoom and pull callbacks do nothing, and no zooming view is supplied.
     */
    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {}
    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {}
    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) { return null; }
    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {}
    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {}
    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {}
    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {}

    /**
     * Receives taps as book locations, with BaseKit.NotFound for preview sections, and requests to
     * close the view.
     */
    public static interface Delegate {
        public void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView thumbnailsView, long location);
        public void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView thumbnailsView);
    }

    private Delegate mDelegate;
    private PapyrusBook mBook;
    private String mEpisode;
    private long mLocation;
    /**
     * Index into mTocSections of the selected tile, compared against each index when cells are
     * built.
     */
    private int mCurrentPage;
    private BKTileView mTileView;
    /**
     * Null until setOrientation runs, so cells built before then apply their portrait images.
     */
    private PapyrusBook.Orientation mOrientation;
    private boolean mShowsScrollIndicator;
    private String mTheme;
    /**
     * The filtered sections; every tile index and column refers to this list.
     */
    private ArrayList<PapyrusTocSection> mTocSections;
}
