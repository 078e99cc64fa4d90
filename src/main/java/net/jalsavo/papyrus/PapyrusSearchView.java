/*
 * Builds a search panel with a title bar, a search field, a close button, a four-tab menu, an
 * in-book result list and a web view. The subviews are either created in code when no attributes
 * are given (onCreateView) or looked up by tag in an inflated layout (onInflateView). After that,
 * initAttributes picks the starting category and initSubviews labels the controls and syncs which
 * pane is visible. Result rows travel from the table to BKSearchResultListView, then to this view,
 * and on to the outer DataSource and Delegate. Tab taps, close-button taps and touches outside the
 * content view are reported to the Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKSearchResultListView;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UITableView;
import net.jalsavo.papyrus.basekit.UITextField;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Serves as delegate for the tab menu, the result list and the web view. The list callbacks are
 * only forwarded outward, so mDataSource and mDelegate must be set before the list loads or any
 * button is tapped; calling through a null one throws NullPointerException.
 */
public class PapyrusSearchView extends BKView
        implements BKTabMenuView.Delegate, BKSearchResultListView.DataSource, BKSearchResultListView.Delegate, BKWebView.Delegate {
    /**
     * Supplies the result count and the row views; read each time the list reloads.
     */
    private DataSource mDataSource;
    /**
     * Receives row heights, row selections, tab changes and close requests.
     */
    private Delegate mDelegate;
    private UIView mContentView;
    private UIView mTitleBar;
    private BKSearchBarView mSearchBar;
    private BKSearchResultListView mResultList;
    private BKWebView mWebView;
    private BKTabMenuView mTabMenu;
    private UIButton mCloseButton;
    /**
     * Holds one of "Book", "Dictionary", "Google" or "YouTube". It must not be null, because
     * updateTabViews calls equals on it.
     */
    private String mCategory;
    /**
     * The orientation and the theme are cached together so that either setter can reapply the
     * theme using the other's last value.
     */
    private PapyrusBook.Orientation mOrientation;
    private String mTheme;

    /**
     * Indices here are row positions in the result list, passed straight through from the list
     * view.
     */
    public interface DataSource {
        int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView);

        UIView searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index);
    }

    /**
     * Row height and selection indices match the DataSource indices; category strings are the ones
     * listed for mCategory.
     */
    public interface Delegate {
        float searchViewGetSearchResultHeightForRowAtIndex(PapyrusSearchView searchView, int index);

        void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index);

        void searchViewDidTabForCategory(PapyrusSearchView searchView, String category);

        void searchViewDidRequestToClose(PapyrusSearchView searchView);
    }

    public PapyrusSearchView(Context context) {
        super(context);
    }

    public PapyrusSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Only builds bare subviews when the view is made in code. On the inflated path these
        // fields are filled later by onInflateView from tagged children.
        if (attrs == null) {
            mContentView = new UIView(getContext());

            mTitleBar = new UIView(getContext());

            mSearchBar = new BKSearchBarView(getContext());
            mCloseButton = new UIButton(getContext());
            mResultList = new BKSearchResultListView(getContext());
            mWebView = new BKWebView(getContext());
            mTabMenu = new BKTabMenuView(getContext());

            mSearchBar.setKeywordField(new UITextField(getContext()));
            mSearchBar.setClearButton(new UIButton(getContext()));
            mSearchBar.setQueryIcon(new UIImageView(getContext()));
            mSearchBar.setBlankImageView(new UIImageView(getContext()));
            mSearchBar.setBackgroundView(new UIImageView(getContext()));

            // The tab menu needs exactly four buttons, because initSubviews reads positions 0 to
            // 3.
            mTabMenu.setButtons( NSArray.getArrayWithObjectForCount(new UIButton(getContext()), 4) );
            mTabMenu.setDelegate(this);
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Each lookup is by tag, so the layout must carry these tags and the matching classes; a
        // missing tag leaves the field unset and a later call on it fails.
        mContentView = (UIView) findViewWithTag("contentView", UIView.class);

        mTitleBar = (UIView) findViewWithTag("titleBar", UIView.class);

        mSearchBar = (BKSearchBarView) findViewWithTag("searchBar", BKSearchBarView.class);
            mSearchBar.setKeywordField( (UITextField) mSearchBar.findViewWithTag("keywordField", EditText.class) );
            mSearchBar.setClearButton( (UIButton) mSearchBar.findViewWithTag("clearButton", UIButton.class) );
                // The target-action is registered by method name, so renaming clearButtonPressed
                // on the search bar breaks the clear button.
                mSearchBar.getClearButton().addTargetWithAction(mSearchBar, "clearButtonPressed", UIControl.EventTouchUpInside);
            mSearchBar.setQueryIcon( (UIImageView) mSearchBar.findViewWithTag("queryIcon", UIImageView.class) );
            mSearchBar.setBackgroundView( (UIImageView) mSearchBar.findViewWithTag("backgroundView", UIImageView.class) );
            mSearchBar.setBlankImageView( (UIImageView) mSearchBar.findViewWithTag("blankImageView", UIImageView.class) );

        mCloseButton = (UIButton) findViewWithTag("closeButton", UIButton.class);

        mResultList = (BKSearchResultListView) findViewWithTag("resultList", BKSearchResultListView.class);
            // The table reports to the list view, which reports to this view. Both links are
            // needed for rows to reach mDataSource and mDelegate.
            mResultList.setResultTable( (UITableView) mResultList.findViewWithTag("resultTable", BKTableView.class) );
                mResultList.getResultTable().setDelegate(mResultList);
                mResultList.getResultTable().setDataSource(mResultList);
            mResultList.setDelegate(this);
            mResultList.setDataSource(this);

        mWebView = (BKWebView) findViewWithTag("webView", BKWebView.class);

        mTabMenu = (BKTabMenuView) findViewWithTag("tabMenu", BKTabMenuView.class);

        {
            // The order in which buttons are added fixes each tab's index. Index 0 to 3 must stay
            // Book, Dictionary, Google, YouTube to match the CATEGORY array and updateTabViews.
            ArrayList<UIButton> buttons = new ArrayList<>();

            buttons.add(mTabMenu.findViewWithTag("bookButton", UIButton.class));
            buttons.get(0).addTargetWithAction(mTabMenu, "menuButtonPressed", UIControl.EventTouchUpInside);

            buttons.add(mTabMenu.findViewWithTag("dictionaryButton", UIButton.class));
            buttons.get(1).addTargetWithAction(mTabMenu, "menuButtonPressed", UIControl.EventTouchUpInside);

            buttons.add(mTabMenu.findViewWithTag("googleButton", UIButton.class));
            buttons.get(2).addTargetWithAction(mTabMenu, "menuButtonPressed", UIControl.EventTouchUpInside);

            buttons.add(mTabMenu.findViewWithTag("youtubeButton", UIButton.class));
            buttons.get(3).addTargetWithAction(mTabMenu, "menuButtonPressed", UIControl.EventTouchUpInside);

            mTabMenu.setButtons(buttons);
            mTabMenu.setDelegate(this);
        }

        // Registered by name, so closeButtonPressed must keep that exact name and stay public.
        mCloseButton.addTargetWithAction(this, "closeButtonPressed", UIControl.EventTouchUpInside);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Runs before initSubviews, which calls updateTabViews. That makes Book the starting tab
        // and keeps mCategory non-null.
        mCategory = "Book";
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Each button gets a localized title, with the literal as fallback, and a font looked up
        // under the SearchView/MenuButton keys. The title is set for state 0.
        UIButton bookButton = mTabMenu.getButtons().get(0);
        bookButton.setTitle(BaseKit.getLocalizedString(R.string.label_search, "본문"),
                0);
        bookButton.setTitleFont( BKResources.getLocalizedFont(
                "SearchView", "MenuButton", bookButton.getTitleFont() ) );

        UIButton dictionaryButton = mTabMenu.getButtons().get(1);
        dictionaryButton.setTitle(BaseKit.getLocalizedString(R.string.label_define, "사전"),
                0);
        dictionaryButton.setTitleFont( BKResources.getLocalizedFont(
                "SearchView", "MenuButton", dictionaryButton.getTitleFont() ) );

        UIButton googleButton = mTabMenu.getButtons().get(2);
        googleButton.setTitle(BaseKit.getLocalizedString(R.string.label_google, "구글"),
                0);
        googleButton.setTitleFont( BKResources.getLocalizedFont(
                "SearchView", "MenuButton", googleButton.getTitleFont() ) );

        UIButton youtubeButton = mTabMenu.getButtons().get(3);
        youtubeButton.setTitle(BaseKit.getLocalizedString(R.string.label_youtube, "유튜브"),
                0);
        youtubeButton.setTitleFont( BKResources.getLocalizedFont(
                "SearchView", "MenuButton", youtubeButton.getTitleFont() ) );

        mCloseButton.setTitle(BaseKit.getLocalizedString(R.string.label_close, "닫기"),
                0);
        mCloseButton.setTitleFont( BKResources.getLocalizedFont(
                "SearchView", "CloseButton", mCloseButton.getTitleFont() ) );

        mSearchBar.getKeywordField().setHint(BaseKit.getLocalizedString(R.string.msg_search_002,
                "검색어를 입력해 주세요."));

        // The web view reports to this view. Every web callback below is empty except the load
        // check, which allows all requests.
        mWebView.setDelegate(this);

        // Syncs pane visibility and the selected tab with the default category set in
        // initAttributes.
        updateTabViews();
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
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

    public void setSearchBar(BKSearchBarView searchBar) {
        mSearchBar = searchBar;
    }

    public BKSearchBarView getSearchBar() {
        return mSearchBar;
    }

    public void setResultList(BKSearchResultListView resultList) {
        mResultList = resultList;
    }

    public BKSearchResultListView getResultList() {
        return mResultList;
    }

    public void setWebView(BKWebView webView) {
        mWebView = webView;
    }

    public BKWebView getWebView() {
        return mWebView;
    }

    public void setTabMenu(BKTabMenuView tabMenu) {
        mTabMenu = tabMenu;
    }

    public BKTabMenuView getTabMenu() {
        return mTabMenu;
    }

    public void setCloseButton(UIButton button) {
        mCloseButton = button;
    }

    public UIButton getCloseButton() {
        return mCloseButton;
    }

    /**
     * Reapplies the theme as well as the layout. This is the only place layoutWithOrientation is
     * called, so no layout happens until an orientation is set.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * Reapplies colors using the last stored orientation, then reloads the rows.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
        mResultList.reloadData();
    }

    /**
     * Changes the tab without notifying the Delegate, unlike a tap on a tab, which goes through
     * tabMenuViewDidSelectMenuAtIndex.
     */
    public void setCategory(String category) {
        mCategory = category;
        updateTabViews();
    }

    public String getCategory() {
        return mCategory;
    }

    /**
     * Reads colors and images for the given theme from the shared PapyrusThemeData and applies
     * them. The title bar and the tab menu share menu color 1, and the text colors all use label
     * color 2. The orientation argument is not used here.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData pthemedata = PapyrusThemeData.getSharedData();

        mContentView.setBackgroundColor(
                pthemedata.getMenuColorForTheme(0, theme));

        mTitleBar.setBackgroundColor(
                pthemedata.getMenuColorForTheme(1, theme));

        mTabMenu.setBackgroundColor(
                pthemedata.getMenuColorForTheme(1, theme));

        mSearchBar.getKeywordField().setTextColor(
                pthemedata.getLabelColorForTheme(2, theme));

        mSearchBar.getQueryIcon().setImage(
                pthemedata.getImageNamed("bookview_titlebar_btn_search.png", theme,
                        "BookView"));

        mSearchBar.getClearButton().setImage(
                pthemedata.getImageNamed("bookview_searchbar_btn_clear.png", theme,
                        "BookView"),
                0);

        // For each tab, sets the title color for state 0 and registers a generated underline image
        // as the background for state 4. The image is sized from the button's current height, so
        // it is built from the bounds in effect at this moment.
        for (View button : mTabMenu.getButtons()) {
            ((UIButton)button).setTitleColor(
                    pthemedata.getLabelColorForTheme(2, theme),
                    0);

            ((UIButton)button).setBackgroundImage(
                    getSelectedImageForModeButton(((UIButton)button)),
                    4);
        }

        mCloseButton.setTitleColor(
                pthemedata.getLabelColorForTheme(2, theme),
                0);

        // Reloads so that cells are fetched again from the DataSource and can take the new theme.
        mResultList.reloadData();
    }

    /**
     * Lays out the panel only on phones; other devices keep their layout frames. Steps run top to
     * bottom because each frame reads the one placed before it.
     */
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        if (BaseKit.isPhone()) {
            float statusBarHeight = BaseKit.getStatusBarHeight();
            float bottomHeight = BaseKit.getScreenEdgeBottom();

            // limit statusBarHeight
            statusBarHeight = Math.min(statusBarHeight, DisplayUtils.DP2PX(36));

            // limit bottomHeight
            bottomHeight = Math.min(bottomHeight, DisplayUtils.DP2PX(16));

            // TitleBar
            mTitleBar.setFrame(new Rect(
                    mTitleBar.getOrigin().x,
                    mTitleBar.getOrigin().y,
                    mTitleBar.getBounds().width,
                    statusBarHeight + DisplayUtils.DP2PX(isLandscape ? 34 : 44)
            ));

            // TabMenu
            mTabMenu.setFrame(new Rect(
                    mTabMenu.getOrigin().x,
                    mTitleBar.getOrigin().y + mTitleBar.getBounds().height,
                    mTabMenu.getBounds().width,
                    mTabMenu.getBounds().height
            ));

            // ResultList
            mResultList.setFrame(new Rect(
                    mResultList.getOrigin().x,
                    mTabMenu.getOrigin().y + mTabMenu.getBounds().height,
                    mResultList.getBounds().width,
                    getBounds().height
                            - (mTabMenu.getOrigin().y + mTabMenu.getBounds().height)
                            - bottomHeight
            ));

            // WebView
            mWebView.setFrame(new Rect(
                    mWebView.getOrigin().x,
                    mTabMenu.getOrigin().y + mTabMenu.getBounds().height,
                    mWebView.getBounds().width,
                    getBounds().height
                            - (mTabMenu.getOrigin().y + mTabMenu.getBounds().height)
                            - bottomHeight
            ));
        }
    }

    /**
     * Book shows the result list; every other category shows the web view. Each branch also
     * selects the matching tab index. An unrecognized category changes nothing. Nothing is loaded
     * into the web view here.
     */
    protected void updateTabViews() {
        if (mCategory.equals("Book")) {
            mResultList.setHidden(false);
            mWebView.setHidden(true);
            mTabMenu.selectMenuAtIndex(0);
        }

        else if (mCategory.equals("Dictionary")) {
            mResultList.setHidden(true);
            mWebView.setHidden(false);
            mTabMenu.selectMenuAtIndex(1);
        }

        else if (mCategory.equals("Google")) {
            mResultList.setHidden(true);
            mWebView.setHidden(false);
            mTabMenu.selectMenuAtIndex(2);
        }

        else if (mCategory.equals("YouTube")) {
            mResultList.setHidden(true);
            mWebView.setHidden(false);
            mTabMenu.selectMenuAtIndex(3);
        }
    }

    /**
     * Draws a 1dp-wide strip as tall as the button: a transparent view with a 2dp gray line at its
     * bottom, rendered into an image. For example, if the button is 96px tall and 2dp is 4px, the
     * line covers rows 92 to 96.
     */
    protected UIImage getSelectedImageForModeButton(UIButton button) {
        BKView imageView = new BKView(getContext(), new Rect(0, 0, 0, 0));
        BKView lineView = new BKView(getContext(), new Rect(0, 0, 0, 0));

        imageView.setFrame(new Rect(0, 0,
                DisplayUtils.DP2PX(1), button.getBounds().height));
        imageView.setBackgroundColor(Color.TRANSPARENT);

        lineView.setFrame( new Rect(0, button.getBounds().height - DisplayUtils.DP2PX(2),
                DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(2)) );
        lineView.setBackgroundColor(Color.argb(255, 0x73, 0x73, 0x73));

        imageView.addView(lineView);

        return UIImage.getImageWithView(imageView);
    }

    /**
     * Sends the same close request that a touch outside the content view sends; the Delegate
     * decides whether to close.
     */
    public void closeButtonPressed(View sender) {
        mDelegate.searchViewDidRequestToClose(this);
    }

    @Override
    public boolean resignFirstResponder() {
        // Focus belongs to the search bar, so focus requests on the panel go to it.
        return mSearchBar.resignFirstResponder();
    }

    @Override
    public boolean becomeFirstResponder() {
        return mSearchBar.becomeFirstResponder();
    }

    // BKTabMenuView.Delegate {

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
        // Maps a tab index to its category. The order must match the button order from
        // onInflateView. An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        final String[] CATEGORY = new String[] {
                "Book", "Dictionary", "Google", "YouTube"
        };

        String category = CATEGORY[index];

        // The category is stored and the panes are updated before the Delegate is told, so
        // getCategory already returns the new value inside that callback.
        mCategory = new String(category);
        updateTabViews();

        mDelegate.searchViewDidTabForCategory(this, category);
    }

    // BKTabMenuView.Delegate }

    // BKSearchResultListView.DataSource {

    @Override
    public int getNumberOfResultsInSearchResultListView(BKSearchResultListView searchResultListView) {
        // The list holds no data of its own; both the count and the cells come from mDataSource
        // each time.
        return mDataSource.getNumberOfSearchResultsInSearchView(this);
    }

    @Override
    public UIView searchResultListViewGetCellForResultAtIndex(
            BKSearchResultListView searchResultListView, int row) {
        return mDataSource.searchViewGetCellForSearchResultAtIndex(this, row);
    }

    // BKSearchResultListView.DataSource }

    // BKSearchResultListView.Delegate {

    @Override
    public float searchViewGetSearchResultHeightForRowAtIndex(
            BKSearchResultListView searchResultListView, int row) {
        // Row heights are answered by the Delegate, not the DataSource.
        return mDelegate.searchViewGetSearchResultHeightForRowAtIndex(this, row);
    }

    @Override
    public void searchViewDidSelectSearchResultAtIndex(
            BKSearchResultListView searchResultListView, int row) {
        mDelegate.searchViewDidSelectSearchResultAtIndex(this, row);
    }

    // BKSearchResultListView.Delegate }

    // Touching outside the content view requests closing
    @Override
    public void touchesEnded(MotionEvent event) {
        // Converts the touch into contentView coordinates and tests it against the content bounds.
        // Only a touch that ends outside the content area asks the Delegate to close.
        if (event.getPointerCount() > 0) {
            Point pt = UIView.getLocationInView(event, mContentView);

            if (UIView.getBounds(mContentView).contains(pt) == false) {
                mDelegate.searchViewDidRequestToClose(this);
            }
        }
    }

    // BKWebView.Delegate {

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String command,
                                           HashMap<String, Object> parameters) {

    }

    /**
     * Returning true lets the web view load every request, whether or not it was intercepted.
     */
    @Override
    public boolean webViewShouldStartLoadingWithRequest(BKWebView webView,
                                                        WebResourceRequest request,
                                                        boolean intercepted) {
        return true;
    }

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean mainDocument) {

    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean mainDocument) {

    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean mainDocument,
                                                 int errorCode) {

    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String name, String message) {

    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {

    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {

    }

    // BKWebView.Delegate }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returning null offers no subview for zooming. The scroll callbacks after this one have
        // empty bodies.
        return null;
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willBeginDecelerating) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean willBeginRefreshing) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view,
                                        float scale) {

    }
}
