package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Showcase view that lays out display units as tiles or a grid and keeps a selection state for
 * each cell. The per-cell lists are indexed by the cell index plus mFirstCell.
 */
public class ShowcaseObjectView extends StoreObjectView
        implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Receives the cell select and long-press events. The index is the cell index, without the
     * mFirstCell offset.
     */
    public interface Delegate extends UIScrollView.Delegate {

        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);

        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
    }

    /**
     * Supplies the header, footer, toolbar, empty, search-intro and cell views built for a display
     * unit.
     */
    public interface DataSource {

        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);

        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);

        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);

        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);

        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);

        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit, int index);
    }

    private DisplayUnit mCategory;
    private String mSubcatalog;
    private String mAppearance;
    private String mFilename;
    private boolean mDataDownloadable;
    private String mDataScript;
    private boolean mSearchMode;
    private boolean mLoadsMore;

    private CatalogSortRule mSortRule;
    protected String mKeywordToSearch;
    protected ArrayList<String> mSearchKeys;
    protected ShowcaseObjectViewImpl mImpl;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    protected ShowcasePurchasesHelper mPurchasesHelper;
    protected boolean mKeepsState;
    // A null entry marks an unselected cell.
    protected ArrayList<Boolean> mSelectedArray;
    /**
     * Kept parallel to mSelectedArray, so any insert or remove must hit both lists at the same
     * positions. An entry is filled in only once a selection has resolved that cell's display
     * unit.
     */
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected boolean mSearchingKeyword;
    protected int mSelectedCount;

    /**
     * Background work captures this value and drops its result on the main thread if a reload
     * changed it in the meantime.
     */
    private int mLoadSignature;
    private int mSearchSignature;
    /**
     * Offset between cell indexes and positions in mSelectedArray and mCachedDisplayUnits.
     * Selection and count logic only covers positions from mFirstCell onward.
     */
    private int mFirstCell;

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // The parent's views come first, followed by those of the header, footer, toolbar, empty
        // view, search intro and visible cells.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        synchronized (ShowcaseObjectView.this) {
            // instanceof also filters out a null header, since the impl may hold a view of another
            // type or none at all.
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
                objectViews.addAll(((ShowcaseHeaderView)mImpl.getHeaderView()).getObjectViewsForGroup(groupName));
            if (mImpl.getFooterView() instanceof ShowcaseFooterView)
                objectViews.addAll(((ShowcaseFooterView)mImpl.getFooterView()).getObjectViewsForGroup(groupName));
            if (mToolbarView != null)
                objectViews.addAll(mToolbarView.getObjectViewsForGroup(groupName));
            if (mEmptyView != null)
                objectViews.addAll(mEmptyView.getObjectViewsForGroup(groupName));
            if (mSearchIntroView != null)
                objectViews.addAll(mSearchIntroView.getObjectViewsForGroup(groupName));
            for (View view : mImpl.getVisibleCells()) {
                if (view instanceof ShowcaseViewCell)
                    objectViews.addAll(((ShowcaseViewCell)view).getObjectViewsForGroup(groupName));
            }
        }
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);
        synchronized (ShowcaseObjectView.this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
                objectViews.addAll(((ShowcaseHeaderView)mImpl.getHeaderView()).getObjectViewsForOwner(ownerName));
            if (mImpl.getFooterView() instanceof ShowcaseFooterView)
                objectViews.addAll(((ShowcaseFooterView)mImpl.getFooterView()).getObjectViewsForOwner(ownerName));
            if (mToolbarView != null)
                objectViews.addAll(mToolbarView.getObjectViewsForOwner(ownerName));
            if (mEmptyView != null)
                objectViews.addAll(mEmptyView.getObjectViewsForOwner(ownerName));
            if (mSearchIntroView != null)
                objectViews.addAll(mSearchIntroView.getObjectViewsForOwner(ownerName));
            for (View view : mImpl.getVisibleCells()) {
                if (view instanceof ShowcaseViewCell)
                    objectViews.addAll(((ShowcaseViewCell)view).getObjectViewsForOwner(ownerName));
            }
        }
        return objectViews;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        // The first non-null match wins, searched in the order header, footer, toolbar, empty
        // view, search intro, visible cells, and the parent last.
        synchronized (ShowcaseObjectView.this) {
            StoreBaseView view;
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                if ((view=((ShowcaseHeaderView)mImpl.getHeaderView()).getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                if ((view=((ShowcaseFooterView)mImpl.getFooterView()).getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            if (mToolbarView != null) {
                if ((view=mToolbarView.getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            if (mEmptyView != null) {
                if ((view=mEmptyView.getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            if (mSearchIntroView != null) {
                if ((view=mSearchIntroView.getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
            for (View cellView : mImpl.getVisibleCells()) {
                if ((view=((ShowcaseViewCell)cellView).getStoreViewForIdentifier(identifier)) != null)
                    return view;
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (ShowcaseObjectView.this) {
            StoreBaseView view;
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                if ((view=((ShowcaseHeaderView)mImpl.getHeaderView()).getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                if ((view=((ShowcaseFooterView)mImpl.getFooterView()).getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            if (mToolbarView != null) {
                if ((view=mToolbarView.getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            if (mEmptyView != null) {
                if ((view=mEmptyView.getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            if (mSearchIntroView != null) {
                if ((view=mSearchIntroView.getHostViewForObjectView(objectView)) != null)
                    return view;
            }
            for (View cellView : mImpl.getVisibleCells()) {
                if ((view=((ShowcaseViewCell)cellView).getHostViewForObjectView(objectView)) != null)
                    return view;
            }
        }
        return super.getHostViewForObjectView(objectView);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        synchronized (ShowcaseObjectView.this) {
            PapyrusObjectView objectView;
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                if ((objectView=((ShowcaseHeaderView)mImpl.getHeaderView()).getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                if ((objectView=((ShowcaseFooterView)mImpl.getFooterView()).getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            if (mToolbarView != null) {
                if ((objectView=mToolbarView.getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            if (mEmptyView != null) {
                if ((objectView=mEmptyView.getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            if (mSearchIntroView != null) {
                if ((objectView=mSearchIntroView.getObjectViewForScreenshot()) != null)
                    return objectView;
            }
            for (View cellView : mImpl.getVisibleCells()) {
                if ((objectView=((ShowcaseViewCell)cellView).getObjectViewForScreenshot()) != null)
                    return objectView;
            }
        }
        return super.getObjectViewForScreenshot();
    }

    /**
     * The values are stored even while the view is inactive, but only an active view reloads.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mCategory = category;
        mSubcatalog = subcatalog;
        if (!activated())
            return;
        // In search mode the current keyword and keys are searched again instead of doing a plain
        // reload.
        if (mSearchMode) {
            searchKeyword(mKeywordToSearch,mSearchKeys);
            return;
        }
        disappearSubviews();
        reloadData();
    }

    public void sortBySortKey(String sortKey, StoreCatalog.ShowcaseSortOrder sortOrder) {
        mSortRule.sortKey = sortKey;
        mSortRule.sortOrder = sortOrder;
        if (!activated())
            return;
        if (mSearchMode) {
            searchKeyword(mKeywordToSearch,mSearchKeys);
            return;
        }
        disappearSubviews();
        reloadData();
    }

    public void setLayout(String layout) {
        // The layout is applied to the owner, which must be a StoreBaseView. It is hidden, relaid,
        // reloaded and shown again in that order.
        StoreBaseView thisView = (StoreBaseView)getOwner();
        thisView.didDisappear();
        thisView.setLayout(layout);
        thisView.reloadData();
        thisView.didAppear();
    }

    public void setAppearance(String appearance) {
        mAppearance = appearance;
        if (!activated())
            return;
        // Set before the reload so the reload can see it.
        mKeepsState = true;
        disappearSubviews();
        reloadData();
    }

    public void searchKeyword(String keyword, ArrayList<String> keys) {
        // A null keyword stays null; any other keyword is trimmed.
        mKeywordToSearch = keyword!=null ? NSString.getStringByTrimmingWhitespaces(keyword) : null;
        mSearchKeys = new ArrayList<>(NSArray.safeArray(keys));
        mSearchResults = new ArrayList<>();
        // The cached units and the selection belong to the previous result set, so both are
        // emptied.
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();
        // getTime() is in milliseconds as a long, and the cast keeps only its low 32 bits, so the
        // signature can be negative.
        mSearchSignature = (int)new Date().getTime();
        mSearchingKeyword = true;
        disappearSubviews();
        reloadData();
        // The search runs here only when no download, file, script or load-more source is set.
        if (!mDataDownloadable && mFilename==null && mDataScript==null && !mLoadsMore)
            searchDisplayUnits();
    }

    public void cancelSearching() {
        mKeywordToSearch = null;
        mSearchKeys = null;
        mSearchResults = null;
        mSearchSignature = Integer.MAX_VALUE - 1;
        mSearchingKeyword = false;
        disappearSubviews();
        reloadData();
    }

    public void selectCellAtIndex(final int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell!=null && cell.getDisplayUnit()!=null) cell.setSelected(true);
        // Only a transition from unselected counts, so selecting the same cell twice adds one.
        if (mSelectedArray.get(mFirstCell+index)==null) mSelectedCount++;
        mSelectedArray.set(mFirstCell+index,true);
        // The helper is locked until the commit posted from the background thread runs.
        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                if (displayUnit != null) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed())
                                return;
                            // A reload in between would make index + mFirstCell point at a
                            // different unit.
                            if (lastSignature!=mLoadSignature)
                                return;
                            mCachedDisplayUnits.set(index+mFirstCell,displayUnit);
                            // The cell may have been deselected while the unit was loading. In
                            // that case the unit is cached but not added.
                            if (mSelectedArray.get(index+mFirstCell)!=null)
                                mPurchasesHelper.addDisplayUnit(displayUnit);
                        }
                    });
                }
                // This is posted after the add, from the same thread, so the commit follows it. It
                // runs even when no unit was found or the result was dropped, so every lock gets
                // its commit.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
    }

    public void deselectCellAtIndex(int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell!=null && cell.getDisplayUnit()!=null) cell.setSelected(false);
        // Only a transition from selected decrements, so the count cannot drop twice for the same
        // cell.
        if (mSelectedArray.get(mFirstCell+index)!=null) mSelectedCount--;
        mSelectedArray.set(mFirstCell+index,null);
        // If the unit is not cached yet, the pending select block will see the null selection and
        // skip the add.
        if (mCachedDisplayUnits.get(mFirstCell+index)!=null)
            mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index+mFirstCell));
    }

    public boolean isSelectedCellAtIndex(int index) {
        return mSelectedArray.get(index+mFirstCell)!=null;
    }

    public void selectAllCells() {
        for (View cellView : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)cellView;
            if (cell.getDisplayUnit()!=null) cell.setSelected(true);
        }
        // Positions before mFirstCell are left unchanged.
        for (int i=0; i<mSelectedArray.size()-mFirstCell; i++) mSelectedArray.set(mFirstCell+i,true);
        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // Every selectable position is resolved again, including units that are already
                // cached.
                for (int i=0; i<mSelectedArray.size()-mFirstCell; i++) {
                    final int index = i;
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                    if (displayUnit == null)
                        continue;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed())
                                return;
                            if (lastSignature!=mLoadSignature)
                                return;
                            mCachedDisplayUnits.set(index+mFirstCell,displayUnit);
                            if (mSelectedArray.get(index+mFirstCell)!=null)
                                mPurchasesHelper.addDisplayUnit(displayUnit);
                        }
                    });
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
        // Example: with 12 entries and mFirstCell 2, the count becomes 10. The count never goes
        // below 0.
        mSelectedCount = Math.max(mSelectedArray.size()-mFirstCell,0);
    }

    public void deselectAllCells() {
        for (View cellView : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)cellView;
            if (cell.getDisplayUnit()!=null) cell.setSelected(false);
        }
        // The helper is cleared as a whole, so pending select blocks are the only source of later
        // adds, and they skip cells that are now null.
        for (int i=0; i<mSelectedArray.size()-mFirstCell; i++) mSelectedArray.set(mFirstCell+i,null);
        mPurchasesHelper.removeAllDisplayUnits();
        mSelectedCount = 0;
    }

    public void removeCellForIdentifier(String displayIdentifier) {
        final int index = getIndexOfCellForIdentifier(displayIdentifier);
        // Integer.MAX_VALUE - 1 means no cell was found
        if (index == Integer.MAX_VALUE - 1)
            return;
        // This holds a single cell index. The list positions are shifted by mFirstCell into
        // indexesToRemove, while the impl deletes by the unshifted cell index.
        IndexSet indexes = IndexSet.getIndexSetWithIndex(index);
        final IndexSet indexesToRemove = new IndexSet();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                if (cell!=null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(mFirstCell+index)!=null) mSelectedCount--;
                if (mCachedDisplayUnits.get(mFirstCell+index)!=null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index+mFirstCell));
                indexesToRemove.add(index+mFirstCell);
            }
        });
        // Both parallel lists are pruned with the same positions so that they stay aligned.
        NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
        NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
        mImpl.deleteCellsAtIndexes(indexes,true);
    }

}
