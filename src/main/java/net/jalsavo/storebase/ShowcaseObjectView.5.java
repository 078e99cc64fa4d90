package net.jalsavo.storebase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;

public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
    protected int mActualNumberOfCells;
    private String mAppearance;
    private boolean mAutofocus;
    private boolean mBackgroundLoading;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    private DisplayUnit mCategory;
    private ArrayList<Drawable> mCellBackgroundColors;
    private ArrayList<Integer> mCellBorderColors;
    private boolean mEditing;
    private int mFirstCell;
    private String mFocusedCell;
    protected int mFocusedIndex;
    private float mFooterHeight;
    private float mFooterWidth;
    private float mHeaderHeight;
    private float mHeaderWidth;
    private boolean mHistoryEnabled;
    protected HistoryList mHistoryList;
    protected ShowcaseObjectViewImpl mImpl;
    protected String mKeywordToSearch;
    private int mLoadSignature;
    protected boolean mLoadingCells;
    protected boolean mLockBackgroundLoading;
    protected ArrayList<PapyrusObject> mObjectCache;
    protected ShowcasePurchasesHelper mPurchasesHelper;
    private boolean mSearchMode;
    protected boolean mSearchingKeyword;
    protected ArrayList<Boolean> mSelectedArray;
    protected int mSelectedCount;
    protected boolean mSeriesMode;
    private CatalogSortRule mSortRule;
    private boolean mSortable;
    private String mSubcatalog;
    private float mToolbarHeight;

    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit, int index);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
    }

    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
    }

    /**
     * Cell indexes are offset by mFirstCell in mCachedDisplayUnits and mSelectedArray. For
     * example, with mFirstCell 2, cell 0 maps to array entry 2. Array indexes are collected during
     * enumeration and removed only afterwards, so positions stay valid while iterating. The arrays
     * are trimmed before the view deletes its cells.
     */
    public void removeCellAtIndex(int index) {
        IndexSet indexes = IndexSet.getIndexSetWithIndex(index);
        IndexSet indexesToRemove = new IndexSet();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int cellIndex, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(cellIndex);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                // A non-null entry means the cell was selected, so mSelectedCount drops by one for
                // each selected cell removed.
                if (mSelectedArray.get(mFirstCell + cellIndex) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(mFirstCell + cellIndex) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(mFirstCell + cellIndex));
                indexesToRemove.add(cellIndex + mFirstCell);
            }
        });
        NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
        NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Same steps as removeCellAtIndex but for several cells. Removing after enumeration keeps
     * every offset index pointing at its original entry.
     */
    public void removeCellsAtIndexes(IndexSet indexes) {
        IndexSet indexesToRemove = new IndexSet();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int cellIndex, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(cellIndex);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(mFirstCell + cellIndex) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(mFirstCell + cellIndex) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(mFirstCell + cellIndex));
                indexesToRemove.add(cellIndex + mFirstCell);
            }
        });
        NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
        NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Selection is read from mSelectedArray, where a non-null entry marks a selected cell, and is
     * turned into cell indexes by subtracting mFirstCell. If mFirstCell is at least the array
     * size, nothing is collected.
     */
    public void removeSelectedCells() {
        IndexSet indexes = new IndexSet();
        for (int i = 0; i < mSelectedArray.size() - mFirstCell; i++) {
            if (mSelectedArray.get(mFirstCell + i) != null)
                indexes.add(i);
        }
        IndexSet indexesToRemove = new IndexSet();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int cellIndex, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(cellIndex);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(mFirstCell + cellIndex) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(mFirstCell + cellIndex) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(mFirstCell + cellIndex));
                indexesToRemove.add(cellIndex + mFirstCell);
            }
        });
        NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
        NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * Only the first cell whose identifier matches is focused. On no match the current focus and
     * history are left unchanged and false is returned.
     */
    public boolean focusCellForIdentifier(String identifier) {
        for (int i = 0; i < getNumberOfDisplayUnits() - mFirstCell; i++) {
            if (getDisplayUnitAtIndexForCell(i).getIdentifier().equals(identifier)) {
                // History is recorded and synchronized before the index changes, and only when
                // history is on and a list exists.
                if (mHistoryEnabled && mHistoryList != null) {
                    mHistoryList.recordItem(identifier);
                    mHistoryList.synchronize();
                }
                mFocusedIndex = i;
                if (mAutofocus)
                    scrollToFocusedCell();
                return true;
            }
        }
        return false;
    }

    public boolean focusCellAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        if (displayUnit != null) {
            if (mHistoryEnabled && mHistoryList != null) {
                mHistoryList.recordItem(displayUnit.getIdentifier());
                mHistoryList.synchronize();
            }
            mFocusedIndex = index;
            if (mAutofocus)
                scrollToFocusedCell();
            return true;
        }
        return false;
    }

    public void unfocusCell() {
        DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
        if (displayUnit != null) {
            if (mHistoryEnabled && mHistoryList != null) {
                mHistoryList.removeItem(displayUnit.getIdentifier());
                mHistoryList.synchronize();
            }
            // 2147483646 is the value getIndexOfFocusedCell checks to decide whether to derive
            // focus from history or mFocusedCell. Focus is left unchanged when no display unit is
            // focused.
            mFocusedIndex = 2147483646;
        }
    }

    public int getIndexOfFocusedCell() {
        // With no explicit index, the first cell reported as focused by history or mFocusedCell
        // wins. If none matches, 2147483646 itself is returned.
        if (mFocusedIndex == 2147483646 && (mFocusedCell != null || mHistoryEnabled)) {
            for (int i = 0; i < getNumberOfDisplayUnits() - mFirstCell; i++) {
                if (isFocusedCellForDisplayUnit(null, getDisplayUnitAtIndexForCell(i)))
                    return i;
            }
        }
        return mFocusedIndex;
    }

    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // Outside editing, selection comes from history, by identifier or by the "item" value in
        // series mode. In editing mode it comes only from mSelectedArray.
        if (!mEditing) {
            if (mHistoryEnabled && mHistoryList != null && mHistoryList.containsItem(displayUnit.getIdentifier()))
                return true;
            if (mSeriesMode && mHistoryList != null) {
                String item = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.containsItem(item))
                    return true;
            }
        } else {
            // When the view cannot place the cell, the cell's own index is used instead.
            int index = mImpl.getIndexOfCell(cell);
            if (index == 2147483646)
                index = cell.getIndex();
            if (mSelectedArray.get(index + mFirstCell) != null)
                return true;
        }
        return false;
    }

    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // While editing, no cell is ever reported as focused.
        if (!mEditing) {
            if (mHistoryEnabled && mHistoryList != null && mHistoryList.isRecentItem(displayUnit.getIdentifier()))
                return true;
            if (mSeriesMode && mHistoryList != null) {
                String item = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.isRecentItem(item))
                    return true;
            }
            if (mFocusedIndex != 2147483646 && mFocusedIndex == getIndexOfCell(cell))
                return true;
            if (mFocusedCell != null && mFocusedCell.equals(displayUnit.getIdentifier()))
                return true;
        }
        return false;
    }

    public void insertCellAtIndex(int index, boolean animated) {
        mImpl.insertCellAtIndex(index, animated);
    }

    public void deleteCellAtIndex(int index, boolean animated) {
        mImpl.deleteCellAtIndex(index, animated);
    }

    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
        mImpl.insertCellsAtIndexes(indexes, animated);
    }

    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
        mImpl.deleteCellsAtIndexes(indexes, animated);
    }

    public void reloadCellAtIndex(int index) {
        mImpl.reloadCellAtIndex(index);
    }

    public void reloadHeaderView() {
        // The old header gets didDisappear before the reload. The new one gets didAppear only if
        // it has a catalog.
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView)
            ((ShowcaseHeaderView) mImpl.getHeaderView()).didDisappear();
        mImpl.reloadHeaderView();
        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
            if (headerView.getCatalog() != null)
                headerView.didAppear();
        }
    }

    public void reloadFooterView() {
        // The old footer gets didDisappear before the reload. The new one gets didAppear only if
        // it has a catalog.
        if (mImpl.getFooterView() instanceof ShowcaseFooterView)
            ((ShowcaseFooterView) mImpl.getFooterView()).didDisappear();
        mImpl.reloadFooterView();
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
            if (footerView.getCatalog() != null)
                footerView.didAppear();
        }
    }

    public void moveToPrevPage() {
        int currentPage = mImpl.getCurrentPage();
        // On the first page no move happens, but the paging action and script still run.
        if (currentPage > 0)
            mImpl.moveToPageAtIndex(currentPage - 1, true);
        performActionWhenPagingStartedWithUserAction(false);
        performScriptWhenPagingStartedWithUserAction(false);
    }

    public void moveToNextPage() {
        int numberOfPages = mImpl.getNumberOfPages();
        int currentPage = mImpl.getCurrentPage();
        // On the last page no move happens, but the paging action and script still run.
        if (currentPage < numberOfPages - 1)
            mImpl.moveToPageAtIndex(currentPage + 1, true);
        performActionWhenPagingStartedWithUserAction(false);
        performScriptWhenPagingStartedWithUserAction(false);
    }

    public int getNumberOfCells() {
        return mImpl.getNumberOfCells();
    }

    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        return mImpl.getViewForCellAtIndex(index);
    }

    public PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView papyrusObjectView;

        // The loop runs over a copy, so removing the matched entry from mObjectCache does not
        // disturb it. Each cached view is handed out at most once and is detached from its old
        // parent first.
        for (PapyrusObject cachedObject : new ArrayList<PapyrusObject>(NSArray.safeArray(mObjectCache))) {
            if (cachedObject.getType().equals(object.getType())) {
                if ((papyrusObjectView = (PapyrusObjectView) cachedObject.getView()) != null && papyrusObjectView.isEqualToObject(object)) {
                    papyrusObjectView.replaceObject(object, objectHelper);
                    papyrusObjectView.removeFromSuperview();
                    mObjectCache.remove(cachedObject);
                    return papyrusObjectView;
                }
            }
        }
        return null;
    }

    @Override
    public boolean needsBackgroundLoading() {
        // mLockBackgroundLoading overrides mBackgroundLoading. Scrolling forces background loading
        // whatever the flags say.
        if (mBackgroundLoading && !mLockBackgroundLoading)
            return true;
        if (mImpl.isScrolling())
            return true;
        return super.needsBackgroundLoading();
    }

    public Class getClassForCellAtIndex(int index) {
        return ShowcaseViewCell.class;
    }

    public Size getSizeForCellAtIndex(int index) {
        return mImpl.getSizeForCellAtIndex(index);
    }

    public Drawable getBackgroundColorForCellAtIndex(int index) {
        if (mCellBackgroundColors != null && mCellBackgroundColors.size() > 0) {
            // Colors repeat cyclically. For example, with 3 colors, cell 7 gets color 1. An empty
            // or null list yields a transparent drawable.
            int targetIndex = index % mCellBackgroundColors.size();
            return mCellBackgroundColors.get(targetIndex);
        } else {
            return new ColorDrawable(0);
        }
    }

    public int getBorderColorForCellAtIndex(int index) {
        // Unlike the background list, mCellBorderColors must be non-null here. An empty list
        // yields 0.
        if (mCellBorderColors.size() > 0) {
            int targetIndex = index % mCellBorderColors.size();
            return mCellBorderColors.get(targetIndex);
        }
        return 0;
    }

    public void didExtendDisplayUnitForCellAtIndex(ShowcaseViewCell showcaseViewCell, int index) {
        // Only a detached cell from the current load pass, with background loading done, is
        // swapped in. Results from an older mLoadSignature are dropped.
        if ((showcaseViewCell.getParent() == null) &&
            (showcaseViewCell.getLoadSignature() == mLoadSignature) &&
            (!showcaseViewCell.needsBackgroundLoading())) {
            mImpl.replaceViewForCellAtIndex(showcaseViewCell, index);
            showcaseViewCell.didAppear();
        }
    }

    public void didExtendDisplayUnitForHeaderView(ShowcaseHeaderView showcaseHeaderView) {
        if (showcaseHeaderView.getParent() != null) {
            showcaseHeaderView.didAppear();
            // Layout is redone only when both header dimensions are 0. Any nonzero width or height
            // skips it.
            if (mHeaderWidth == 0 && mHeaderHeight == 0)
                updateLayout();
        }
    }

    public void didExtendDisplayUnitForFooterView(ShowcaseFooterView showcaseFooterView) {
        if (showcaseFooterView.getParent() != null) {
            showcaseFooterView.didAppear();
            // Layout is redone only when both footer dimensions are 0.
            if (mFooterWidth == 0 && mFooterHeight == 0)
                updateLayout();
        }
    }

    public void didExtendDisplayUnitForToolbarView(ShowcaseToolbarView showcaseToolbarView) {
        if (showcaseToolbarView.getParent() != null) {
            showcaseToolbarView.didAppear();
            // Layout is redone only when the toolbar height is 0.
            if (mToolbarHeight == 0)
                updateLayout();
        }
    }

    public void didExtendDisplayUnitForEmptyView(ShowcaseEmptyView showcaseEmptyView) {
        // An empty view without valid contents is detached, so the didAppear below is then
        // skipped.
        if (!showcaseEmptyView.hasValidContents()) {
            showcaseEmptyView.removeFromSuperview();
        }
        if (showcaseEmptyView.getParent() != null) {
            showcaseEmptyView.didAppear();
        }
    }

    public void didExtendDisplayUnitForSearchIntroView(ShowcaseSearchIntroView showcaseSearchIntroView) {
        if (!showcaseSearchIntroView.hasValidContents()) {
            showcaseSearchIntroView.removeFromSuperview();

            // Without a search intro to show, the toolbar is shown again.
            setToolbarHidden(false);
        }
        if (showcaseSearchIntroView.getParent() != null) {
            showcaseSearchIntroView.didAppear();
        }
    }

    public void didFinishLoadingCellAtIndex(ShowcaseViewCell showcaseViewCell, int index) {
        // Suppressing cases where it cannot be updated.
        if (showcaseViewCell.getParent() == null) {
            // A cell that finishes after this view is destroyed, or after a newer load started, is
            // not placed.
            if (!destroyed()) {
                if (showcaseViewCell.getLoadSignature() == mLoadSignature) {
                    mImpl.replaceViewForCellAtIndex(showcaseViewCell, index);
                    showcaseViewCell.didAppear();
                }
            }
        }
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        // A null map from the superclass is replaced, so callers always get a map to add to.
        if (variables == null)
            variables = new HashMap<String, String>();
        if (mSubcatalog != null)
            variables.put("SUBCATALOG", mSubcatalog);
        if (mCategory != null)
            variables.put("CATEGORY", mCategory.getIdentifier());
        if (mKeywordToSearch != null)
            variables.put("KEYWORD", mKeywordToSearch);

        // CELL_COUNT is always present, even when it is 0.
        variables.put("CELL_COUNT", NSString.getStringWithInteger(mActualNumberOfCells));
        return variables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null)
            variables = new HashMap<String, String>();
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();

        if (environment == null)
            environment = new HashMap<String, String>();
        if (mSubcatalog != null)
            environment.put("SUBCATALOG", mSubcatalog);
        if (mCategory != null)
            environment.put("CATEGORY", mCategory.getIdentifier());
        if (mAppearance != null)
            environment.put("APPEARANCE", mAppearance);
        // When sortable, mSortRule must be non-null. SORT_ORDER is always set while SORT_KEY is
        // set only if present.
        if (mSortable) {
            if (mSortRule.sortKey != null)
                environment.put("SORT_KEY", mSortRule.sortKey);
            environment.put("SORT_ORDER", valueForSortOrder(mSortRule.sortOrder));
        }
        // Flags are written as "yes" only when true. When false the key is absent rather than set
        // to another value.
        if (mSearchMode)
            environment.put("SEARCH_MODE", "yes");
        if (mEditing)
            environment.put("EDITING", "yes");
        if (mLoadingCells)
            environment.put("LOADING", "yes");
        if (mSearchingKeyword)
            environment.put("SEARCHING", "yes");
        // IS_EMPTY follows the display unit count given to the view, not mActualNumberOfCells.
        if (getNumberOfDisplayUnitsForImpl() == 0)
            environment.put("IS_EMPTY", "yes");

        environment.put("CELL_COUNT", NSString.getStringWithInteger(mActualNumberOfCells));
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null)
            environment = new HashMap<String, String>();
        return environment;
    }
}
