package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Store object view that lays out display units as cells through mImpl, a BKTileView or
 * BKGridView, and keeps toolbar, empty, search-intro, header and footer views in step with them.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate,
        BKGridView.DataSource, BKGridView.Delegate {
    /**
     * Supplies the showcase views and cells for a display unit; the cell call also takes an int.
     */
    public interface DataSource {
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView c, DisplayUnit d);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView c, DisplayUnit d);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView c, DisplayUnit d);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView c, DisplayUnit d);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView c, DisplayUnit d);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView c, DisplayUnit d, int i);
    }

    /**
     * Receives selection and long-press of cells by index, besides scroll callbacks.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView c, int i);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView c, int i);
    }

    protected ShowcaseObjectViewImpl mImpl;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected ArrayList<Boolean> mSelectedArray;
    protected ShowcasePurchasesHelper mPurchasesHelper;
    protected UIView mLoadMoreView;
    protected UIView mReloadView;
    protected ArrayList<ShowcaseViewCell> mTransientCells;

    protected int mSelectedCount;
    protected int mFocusedIndex;
    protected boolean mFocusingInitially;
    private int mLoadSignature;
    private int mSearchSignature;
    protected boolean mNoMoreCell;
    protected boolean mKeepsState;
    protected boolean mControlsConfigured;
    protected DisplayUnit mDisplayUnitForSubviews;
    protected DisplayUnit mDisplayUnitForSlaveCell;

    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    protected StoreObjectView mAlternateToolbarOwner;
    private boolean mHasToolbar;
    protected boolean mHasPageControl;

    private String mName;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    private DisplayUnit mCategory;
    private boolean mAutofocus;
    private boolean mDataDownloadable;
    private String mDataScript;
    private String mFilename;
    private boolean mEditing;
    private boolean mLoadsImmediately;
    private boolean mLoadsMore;
    private CatalogSortRule mSortRule;
    private boolean mSortable;

    @Override
    public void reloadData() {
        buildDisplayUnits();
        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            resetMoreData();
            mLoadMoreView = getLoadMoreView();
            mReloadView = getReloadView();
        }

        if (mSortable) {
            sortDisplayUnits();
        }

        // The caches hold one slot per display unit by index. They are refilled with nulls after
        // building and sorting, so no entry from the previous order survives.
        NSArray.setObjectForCount(mCachedDisplayUnits, null, getNumberOfDisplayUnits());
        NSArray.setObjectForCount(mSelectedArray, null, getNumberOfDisplayUnits());
        mPurchasesHelper.removeAllDisplayUnits();

        mSelectedCount = 0;
        // Reset on every reload to Integer.MAX_VALUE - 1 (2147483646), far past any cell index, so
        // no earlier focus carries over.
        mFocusedIndex = 2147483647 - 1;

        mDisplayUnitForSubviews = getDisplayUnitForSubviews();
        mAlternateToolbarOwner = getAlternateToolbarOwner();

        if (mEmptyView != null) {
            mEmptyView.removeFromSuperview();
            mEmptyView = null;
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.removeFromSuperview();
            mSearchIntroView = null;
        }

        if (mLoadMoreView != null) {
            mLoadMoreView.setHidden(true);
        }

        // The millisecond clock is cut to its low 32 bits, so the value can be negative. For
        // example, 4294967301 ms becomes 5. Two reloads in the same millisecond get the same
        // signature.
        mLoadSignature = (int)(new Date().getTime());
        mNoMoreCell = false;
        // This clears the mKeepsState set by setEditing. That flag is therefore true only for
        // disappearSubviews and the reload steps above this line.
        mKeepsState = false;

        // Unlike the reset above, this also runs when only mLoadsMore is set, with no download,
        // file or script source.
        if (mDataDownloadable || mFilename != null || mDataScript != null || mLoadsMore) {
            requestMoreCells();
        }

        if (mHasToolbar) {
            reloadToolbarView();
        }

        // Runs after the toolbar and more-cell request, and before autofocus. Focus scrolling
        // needs the reloaded cells.
        reloadDataForImpl();

        if (mAutofocus) {
            mFocusingInitially = true;
            scrollToFocusedCell();
        }

        if (mHasPageControl) {
            updatePageControl();
        }

        updateEmptyView();
        updateSearchIntroView();
        purgeCachedObjects();

        resetControls();
        configureControls();

        // Load actions and scripts run last, once cells, controls and auxiliary views are in
        // place.
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // Header and footer are refreshed only when they are showcase views; other views are left
        // alone.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView view = (ShowcaseHeaderView)mImpl.getHeaderView();
            view.updateStatus();
            view.updateSubviews();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView view = (ShowcaseFooterView)mImpl.getFooterView();
            view.updateStatus();
            view.updateSubviews();
        }

        if (mToolbarView != null) {
            mToolbarView.updateStatus();
            mToolbarView.updateSubviews();
        }

        if (mEmptyView != null) {
            mEmptyView.updateStatus();
            mEmptyView.updateSubviews();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.updateStatus();
            mSearchIntroView.updateSubviews();
        }

        // Every visible cell is cast to ShowcaseViewCell, so mImpl must hand out only such cells.
        // A cell with no display unit keeps its selection and focus but still gets its status and
        // subviews updated.
        for (UIView view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            DisplayUnit displayUnit = cell.getDisplayUnit();
            if (displayUnit != null) {
                cell.setSelected(isSelectedCellForDisplayUnit(cell, displayUnit));
                cell.setFocused(isFocusedCellForDisplayUnit(cell, displayUnit));
            }

            cell.updateStatus();
            cell.updateSubviews();
        }

        updateControls();
    }

    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        super.applyKeyboardHeight(keyboardHeight);

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).applyKeyboardHeight(keyboardHeight);
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).applyKeyboardHeight(keyboardHeight);
        }

        if (mToolbarView != null) {
            mToolbarView.applyKeyboardHeight(keyboardHeight);
        }

        if (mEmptyView != null) {
            mEmptyView.applyKeyboardHeight(keyboardHeight);
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.applyKeyboardHeight(keyboardHeight);
        }

        for (UIView view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.applyKeyboardHeight(keyboardHeight);
        }
    }

    @Override
    public void resignKeyboardHeight() {
        super.resignKeyboardHeight();

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).resignKeyboardHeight();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).resignKeyboardHeight();
        }

        if (mToolbarView != null) {
            mToolbarView.resignKeyboardHeight();
        }

        if (mEmptyView != null) {
            mEmptyView.resignKeyboardHeight();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.resignKeyboardHeight();
        }

        for (UIView view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.resignKeyboardHeight();
        }
    }

    public void setToolbarHidden(boolean hidden) {
        if (mToolbarView != null) {
            mToolbarView.setHidden(hidden);
        }
    }

    public boolean isToolbarHidden() {
        if (mToolbarView != null) {
            return mToolbarView.isHidden();
        }
        // Having no toolbar counts as hidden.
        return true;
    }

    private boolean mExpiryLabelsHidden;

    public void setExpiryLabelsHidden(boolean expiryLabelHidden) {
        mExpiryLabelsHidden = expiryLabelHidden;
        // Only visible cells are touched here. The flag itself is also saved in the state params.
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.setExpiryLabelsHidden(mExpiryLabelsHidden);
        }
    }

    public boolean isExpiryLabelsHidden() {
        return mExpiryLabelsHidden;
    }

    private boolean mSearchMode;

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
        // Entering or leaving search mode drops previous results and resets the search signature
        // to the same far-out value used for focus.
        mSearchSignature = 2147483647 - 1;
        mSearchResults = null;
    }

    public boolean isSearchMode() {
        return mSearchMode;
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mImpl.setScrollsToTop(scrollsToTop);
    }

    @Override
    public boolean scrollsToTop() {
        return mImpl.scrollsToTop();
    }

    @Override
    public void setEditing(boolean editing) {
        mEditing = editing;

        // When inactive, only the flag is stored and the next load picks it up.
        if (activated()) {
            mKeepsState = true;
            disappearSubviews();
            reloadData();
        }
    }

    @Override
    public boolean isEditing() {
        return mEditing;
    }

    @Override
    public String getNavibarTitle() {
        DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
        if (displayUnit != null) {
            String title = NSDictionary.getStringForKey(displayUnit.getDataDict(), "navibar-title");
            // An empty navibar title falls back to "title", which may itself be null.
            if (title == null || title.length() == 0) {
                return NSDictionary.getStringForKey(displayUnit.getDataDict(), "title");
            }
            return title;
        }
        return super.getNavibarTitle();
    }

    @Override
    public String getValue() {
        DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
        if (displayUnit != null) {
            String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "value");
            // Only a missing value falls back. An empty string is returned as is.
            if (value != null) {
                return value;
            }
        }
        return super.getValue();
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // HashMap gives no key order, so "category" may be resolved against whatever mSubcatalog
        // holds before "subcatalog" from the same map is stored.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("name")) {
                mName = value;
            } else if (key.equals("alternate-name")) {
                mAlternateName = value;
            } else if (key.equals("subcatalog")) {
                mSubcatalog = value;
            } else if (key.equals("category")) {
                mCategory = getCategoryForIdentifierInSubcatalog(value, mSubcatalog);
            } else if (key.equals("scroll-enabled")) {
                mImpl.setScrollEnabled(PapyrusObject.boolForValue(value));
            }
        }
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        String subcatalog = NSDictionary.getStringForKey(params, "subcatalog");
        String category = NSDictionary.getStringForKey(params, "category");

        // Subcatalog is always overwritten, to null if absent. Category changes only when one is
        // given.
        mSubcatalog = subcatalog;
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        if (mSortable) {
            String sortKey = NSDictionary.getStringForKey(params, "sortKey");
            if (sortKey != null) {
                mSortRule.sortKey = sortKey;
            }
            Number sortOrder = NSDictionary.getNumberForKey(params, "sortOrder");
            if (sortOrder != null) {
                // The order is stored as an enum ordinal. Reordering ShowcaseSortOrder changes
                // what saved state means, and an ordinal outside the enum throws.
                mSortRule.sortOrder = StoreCatalog.ShowcaseSortOrder.values()[sortOrder.intValue()];
            }
        }

        // Missing key keeps the current setting.
        mExpiryLabelsHidden = NSDictionary.getBoolForKey(params, "expiryLabelsHidden", mExpiryLabelsHidden);
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> params = new HashMap<>();

        if (mSubcatalog != null) {
            params.put("subcatalog", mSubcatalog);
        }

        if (mCategory != null) {
            params.put("category", mCategory.getIdentifier());
        }

        if (mSortable) {
            if (mSortRule.sortKey != null) {
                params.put("sortKey", mSortRule.sortKey);
            }
            // NOORDER is not written, so restoring such state leaves the current sort order
            // unchanged.
            if (mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.NOORDER) {
                params.put("sortOrder", mSortRule.sortOrder.ordinal());
            }
        }

        // Written as "yes"/"no" strings and read back by getBoolForKey in setStateParams.
        params.put("expiryLabelsHidden", mExpiryLabelsHidden ? "yes" : "no");

        return params;
    }

    @Override
    public void updateLayout() {
        if (mToolbarView != null) {
            layoutToolbarView();
        }

        mImpl.updateLayout();
    }

    @Override
    public void attachSlaveView(PapyrusObjectView slaveView) {
        configureControlsForObjectViews(NSArray.getArrayWithObjects(new PapyrusObjectView[]{slaveView}));

        if (slaveView instanceof CellObjectView) {
            CellObjectView cellView = (CellObjectView)slaveView;
            // Only a slave cell gets a display unit, and only once one has been chosen.
            if (mDisplayUnitForSlaveCell != null) {
                cellView.setDisplayUnit(mDisplayUnitForSlaveCell);
            }
        }
    }

    @Override
    public void detachSlaveView(PapyrusObjectView slaveView) {
        removeControlsForObjectViews(NSArray.getArrayWithObjects(new PapyrusObjectView[]{slaveView}));
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Views that don't load immediately fetch their first data when activated.
        if (!mLoadsImmediately) {
            loadDataInitially();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Data source and delegate are detached so the impl stops calling back into this view
        // while inactive.
        if (mImpl instanceof BKTileView) {
            BKTileView tileView = (BKTileView)mImpl;
            tileView.setDataSource(null);
            tileView.setDelegate(null);
        }

        if (mImpl instanceof BKGridView) {
            BKGridView gridView = (BKGridView)mImpl;
            gridView.setDataSource(null);
            gridView.setDelegate(null);
        }

        // The caches are emptied to size zero here; reloadData sizes them again to the unit count.
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        discardCachedDisplayUnits();
        purgeCachedObjects();
        resetControls();
    }

    @Override
    protected void didResume() {
        super.didResume();

        // Controls are configured on resume only if nothing has configured them since the last
        // reset.
        if (mControlsConfigured == false) {
            configureControls();
        }
    }

    @Override
    public void discardCaches() {
        super.discardCaches();

        NSArray.removeAllObjects(mTransientCells);
        unloadOffscreenCells();
    }

    /**
     * Name and catalog must match, and both must be non-null on this view. Alternate name and
     * subcatalog are compared only when both sides have one. A missing category on either side
     * counts as a match.
     */
    @Override
    public boolean isEqualToObjectView(StoreObjectView objectView) {
        if (objectView instanceof ShowcaseObjectView) {
            ShowcaseObjectView showcaseObjectView = (ShowcaseObjectView)objectView;
            if (!mName.equals(showcaseObjectView.getName())) {
                return false;
            }
            if (mAlternateName != null && showcaseObjectView.getAlternateName() != null) {
                if (!mAlternateName.equals(showcaseObjectView.getAlternateName())) {
                    return false;
                }
            }
            if (!mCatalog.getIdentifier().equals(showcaseObjectView.getCatalog().getIdentifier())) {
                return false;
            }
            if (mSubcatalog != null && showcaseObjectView.getSubcatalog() != null) {
                if (!mSubcatalog.equals(showcaseObjectView.getSubcatalog())) {
                    return false;
                }
            }
            if (mCategory == null || showcaseObjectView.getCategory() == null) {
                return true;
            }
            return mCategory.getIdentifier().equals(showcaseObjectView.getCategory().getIdentifier());
        }

        return false;
    }

    @Override
    public void disappearSubviews() {
        // Objects are cached before the subviews are told they disappear.
        cacheObjects();

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).didDisappear();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).didDisappear();
        }

        if (mToolbarView != null) {
            mToolbarView.didDisappear();
        }

        if (mEmptyView != null) {
            mEmptyView.didDisappear();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.didDisappear();
        }

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.didDisappear();
        }
    }

    /**
     * Suspend, resume and cache discarding reach the same set of subviews: showcase header and
     * footer, toolbar, empty view, search intro and visible cells.
     */
    @Override
    public void suspendSubviews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).didSuspend();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).didSuspend();
        }

        if (mToolbarView != null) {
            mToolbarView.didSuspend();
        }

        if (mEmptyView != null) {
            mEmptyView.didSuspend();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.didSuspend();
        }

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.didSuspend();
        }
    }

    @Override
    public void resumeSubviews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).didResume();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).didResume();
        }

        if (mToolbarView != null) {
            mToolbarView.didResume();
        }

        if (mEmptyView != null) {
            mEmptyView.didResume();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.didResume();
        }

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.didResume();
        }
    }

    @Override
    public void discardCachesForSubViews() {
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ((ShowcaseHeaderView)mImpl.getHeaderView()).discardCaches();
        }

        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ((ShowcaseFooterView)mImpl.getFooterView()).discardCaches();
        }

        if (mToolbarView != null) {
            mToolbarView.discardCaches();
        }

        if (mEmptyView != null) {
            mEmptyView.discardCaches();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.discardCaches();
        }

        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            cell.discardCaches();
        }
    }
}
