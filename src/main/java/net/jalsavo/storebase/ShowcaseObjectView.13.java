package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Shows the display units of a store catalog as tiles. It handles paging hooks, selection, and
 * bookcase download or discard actions on the shown items.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    protected MainStore mMainStore;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    private DisplayUnit mCategory;
    private String mAlternateName;
    protected String mKeywordToSearch;

    private boolean mHasHeader;
    private boolean mHasFooter;
    private boolean mLoadsMore;
    protected UIView mLoadMoreView;

    private boolean mExtendsData;
    private boolean mDataDownloadable;
    protected UIView mReloadView;

    protected ArrayList<ShowcaseViewCell> mTransientCells;
    protected float mTransientScrollThreshold;
    private boolean mLoadsImmediately;
    private boolean mTransientMode;

    protected ArrayList<Boolean> mSelectedArray;
    private int mFirstCell;
    private int mMaxCellCount;
    protected int mActualNumberOfCells;

    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;

    protected IndexSet mIndexesToPrompt;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected RecentBookList mRecentBooks;

    protected ShowcaseObjectViewImpl mImpl;

    /**
     * Supplies the header, footer, empty, search-intro, toolbar and cell views for a given display
     * unit.
     */
    public interface DataSource {
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int cellIndex);
    }

    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
    }

    public void performScriptWhenReloading() {
        // When a form is configured it is passed as is, and no page value is supplied. Otherwise
        // the page is the impl's current page plus one, so page 0 is sent as "1".
        String script = this.valueForProperty("script-when-reloading", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-reloading", null);
            if (form != null) {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
                }});
            }
        }
    }

    /**
     * Configured params are copied into a new params object, and page and user-action are set on
     * it, overriding any configured values. For example, page 2 and a user action give "3" and
     * "yes".
     */
    public void performActionWhenPagingStartedWithUserAction(final boolean userAction) {
        final String action = this.valueForProperty("action-when-paging-started", null);
        if (action != null) {
            final HashMap<String, Object> paramsMap = this.paramsForProperty("params-when-paging-started");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            params.setValueForProperty("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
            params.setValueForProperty("user-action", userAction ? "yes" : "no");
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performScriptWhenPagingStartedWithUserAction(final boolean userAction) {
        final String script = this.valueForProperty("script-when-paging-started", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-paging-started", null);
            if (form != null) {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
                    put("user-action", userAction ? "yes" : "no");
                }});
            }
        }
    }

    public void performActionWhenPagingDoneWithUserAction(final boolean userAction) {
        final String action = this.valueForProperty("action-when-paging-done", null);
        if (action != null) {
            final HashMap<String, Object> paramsMap = this.paramsForProperty("params-when-paging-done");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsMap);
            params.setValueForProperty("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
            params.setValueForProperty("user-action", userAction ? "yes" : "no");
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performScriptWhenPagingDoneWithUserAction(final boolean userAction) {
        final String script = this.valueForProperty("script-when-paging-done", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-paging-done", null);
            if (form != null) {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, form);
            }
            else {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, new HashMap<String, Object>() {{
                    put("page", NSString.getStringWithInteger(mImpl.getCurrentPage() + 1));
                    put("user-action", userAction ? "yes" : "no");
                }});
            }
        }
    }

    /**
     * Later puts override earlier ones. Keys in the display unit's data dict replace the
     * identifiers set above, and extraData replaces everything. mCatalog and displayUnit must be
     * non-null.
     */
    protected HashMap<String, Object> getDataDictForActionParams(HashMap<String, Object> extraData, DisplayUnit displayUnit) {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("display-unit", displayUnit.getIdentifier());
        dict.put("catalog", mCatalog.getIdentifier());
        if (mCategory != null) {
            // A subcatalog is only reported together with a category.
            if (mSubcatalog != null) {
                dict.put("subcatalog", mSubcatalog);
            }
            dict.put("category", mCategory.getIdentifier());
        }
        if (mAlternateName != null) {
            dict.put("alternate-name", mAlternateName);
        }
        dict.putAll(displayUnit.getDataDict());
        if (extraData != null) {
            dict.putAll(extraData);
        }
        return dict;
    }

    /**
     * Each sort order maps to a distinct string, and sortOrderForValue maps the strings back, so
     * they round-trip. Anything unmatched is NOORDER.
     */
    protected String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        }
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        }
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        }
        return "noorder";
    }

    /**
     * value must be non-null, and unknown strings become NOORDER.
     */
    protected StoreCatalog.ShowcaseSortOrder sortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return StoreCatalog.ShowcaseSortOrder.ASCENDING;
        }
        if (value.equals("descending")) {
            return StoreCatalog.ShowcaseSortOrder.DESCENDING;
        }
        if (value.equals("random")) {
            return StoreCatalog.ShowcaseSortOrder.RANDOM;
        }
        return StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    /**
     * If an item is still queued, the storage's download is cancelled before the item is dequeued
     * and its book discarded. The queue and the recent list are saved once, after the whole loop.
     */
    protected void discardBookForItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem it : items) {
            if (mBooksStorage.containsItemInDownloadQueue(it)) {
                mBooksStorage.cancelDownloading();
            }
            mBooksStorage.removeItemInDownloadQueue(it);
            it.discardBook();
            it.synchronize();
            mRecentBooks.removeItem(it);
        }
        mBooksStorage.saveDownloadQueue();
        mRecentBooks.synchronize();
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다."), items.size());
        // Exactly one item uses the singular message, and every other count, zero included, uses
        // the count format.
        this.showMessage(items.size() == 1 ? BKResources.getLocalizedString(R.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.") : message);
    }

    /**
     * Items already in the queue are skipped, so repeated requests add no duplicates. The queue is
     * saved once at the end.
     */
    protected void downloadItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem it : items) {
            if (!mBooksStorage.containsItemInDownloadQueue(it)) {
                mBooksStorage.addItemToDownloadQueue(it);
            }
        }
        mBooksStorage.saveDownloadQueue();
        this.showMessage(BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다."));
    }

    protected MyBooksItemList getCurrentBookcase() {
        return mBookcaseStorage.getDefaultBookcase();
    }

    /**
     * A missing bookcase is created and registered with the storage, so later lookups for the same
     * identifier find it.
     */
    protected MyBooksItemList getBookcaseForIdentifier(String identifier) {
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase == null) {
            bookcase = new MyBooksItemList(identifier, mBooksStorage);
            mBookcaseStorage.addBookcase(bookcase);
        }
        return bookcase;
    }

    /**
     * If there is no matching item, or the item is not a group, a new group is returned that is
     * not added to the bookcase.
     */
    protected MyBooksGroup getSeriesForIdentifierInBookcase(String identifier, MyBooksItemList bookcase) {
        MyBooksItem it = bookcase.getItemForIdentifier(identifier);
        return it instanceof MyBooksGroup ? (MyBooksGroup)it : new MyBooksGroup(identifier,  mMainStore);
    }

    /**
     * Falls back to a storage-wide lookup when the bookcase lacks the item, and may still return
     * null.
     */
    protected MyBooksItem getItemForIdentifierInBookcase(String identifier, MyBooksItemList bookcase) {
        MyBooksItem it = bookcase.getItemForIdentifier(identifier);
        if (it == null) {
            it = mBooksStorage.getItemForIdentifier(identifier);
        }
        return it;
    }

    /**
     * "item" takes precedence over "series", and an empty value counts as absent. Null is returned
     * when neither key is present.
     */
    protected MyBooksItem getItemForDisplayUnitAtIndex(int cellIndex) {
        DisplayUnit displayUnit = this.getDisplayUnitAtIndexForCell(cellIndex);
        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (identifier.length() == 0) {
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        }
        if (identifier.length() > 0) {
            return this.getItemForIdentifierInBookcase(identifier, this.getCurrentBookcase());
        }
        return null;
    }

    protected MyBooksItem getItemForDisplayUnit(DisplayUnit displayUnit) {
        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (identifier.length() == 0) {
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        }
        if (identifier.length() > 0) {
            return this.getItemForIdentifierInBookcase(identifier, this.getCurrentBookcase());
        }
        return null;
    }

    protected IndexSet getIndexesForActionWithParams(PapyrusActionParams params) {
        String displayUnitIdentifier = params.valueForProperty("display-unit");
        if (displayUnitIdentifier != null) {
            int cellIndex = this.getIndexOfCellForIdentifier(displayUnitIdentifier);
            // Any cell index other than 2147483646 yields a one-element set. That value yields an
            // empty set, not the current selection.
            if (cellIndex != 2147483646) {
                return IndexSet.getIndexSetWithIndex(cellIndex);
            }
            return new IndexSet();
        }
        return this.getIndexesForSelectedCells();
    }

    protected IndexSet getIndexesForSelectedCells() {
        IndexSet indexes = new IndexSet();
        // Indexes come back shifted down by mFirstCell, and an entry counts as selected whenever
        // it is non-null.
        for (int i = 0; i < mSelectedArray.size() - mFirstCell; i++) {
            if (mSelectedArray.get(mFirstCell + i) != null) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /**
     * Series cells expand into all of their member items, so the result can be longer than
     * indexes.
     */
    protected ArrayList<MyBooksItem> getItemsInBookcaseAtIndexes(IndexSet indexes) {
        final ArrayList<MyBooksItem> items = new ArrayList<MyBooksItem>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int cellIndex, BooleanPtr stop) {
                MyBooksItem item = getItemForDisplayUnitAtIndex(cellIndex);
                if (item instanceof MyBooksGroup) {
                    MyBooksGroup series = (MyBooksGroup)item;
                    items.addAll(series.getItems());
                }
                else {
                    items.add(item);
                }
            }
        });
        return items;
    }

    protected void promptToDiscardBooksAtIndexes(IndexSet indexes) {
        // The count reflects the number of cells, not expanded series items. A single cell is
        // named by its title instead, and that cell must resolve to an item.
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_010, "%1$d권의 도서 데이터를 제거하시겠습니까?"), indexes.size());
        if (indexes.size() == 1) {
            MyBooksItem it = this.getItemForDisplayUnitAtIndex(indexes.get(0));
            message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_009, "「%s」의 도서 데이터를 제거하시겠습니까?"), it.getTitle());
        }
        promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_discard_book, "도서 데이터 제거 확인"), message, BKResources.getLocalizedString(R.string.label_no, "아니오"), BKResources.getLocalizedString(R.string.label_yes, "예"), null);
        // Each prompt overwrites the stored indexes, so only the latest prompt's set is kept.
        mIndexesToPrompt = indexes;
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object data) {
        if (key.equals("category")) {
            return mCategory != null ? mCategory.getDataDict() : null;
        }
        if (key.equals("keyword")) {
            return mKeywordToSearch != null ? mKeywordToSearch : null;
        }
        if (key.equals("focused-cell")) {
            DisplayUnit displayUnit = this.getDisplayUnitForFocusedCell();
            return displayUnit != null ? displayUnit.getDataDict() : null;
        }
        if (key.equals("selected-cells")) {
            ArrayList<Object> dataChunk = new ArrayList<Object>();
            for (int i = 0; i < mSelectedArray.size() - mFirstCell; i++) {
                DisplayUnit displayUnit = this.getDisplayUnitAtIndexForCell(i);
                if (displayUnit != null) {
                    dataChunk.add(displayUnit.getDataDict());
                }
            }
            return dataChunk;
        }
        return super.scriptDataForKey(context, key, data);
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String identifier) {
        if (key.equals("header")) {
            return mImpl.getHeaderView() instanceof ShowcaseHeaderView ? new StoreBaseView.Bridge(context, (ShowcaseHeaderView)mImpl.getHeaderView()) : null;
        }
        if (key.equals("footer")) {
            return mImpl.getFooterView() instanceof ShowcaseFooterView ? new StoreBaseView.Bridge(context, (ShowcaseFooterView)mImpl.getFooterView()) : null;
        }
        if (key.equals("toolbar")) {
            return mToolbarView != null ? new StoreBaseView.Bridge(context, mToolbarView) : null;
        }
        if (key.equals("empty")) {
            return mEmptyView != null ? new StoreBaseView.Bridge(context, mEmptyView) : null;
        }
        if (key.equals("search-intro")) {
            return mSearchIntroView != null ? new StoreBaseView.Bridge(context, mSearchIntroView) : null;
        }
        if (key.equals("cell")) {
            ShowcaseViewCell cell = this.getCellForIdentifier(identifier);
            // Cells still showing the transient placeholder are not exposed to scripts.
            return cell != null && (cell.getDisplayUnit() != DisplayUnit.getTransient()) ? new StoreBaseView.Bridge(context, cell) : null;
        }
        return super.scriptViewForKey(context, key, identifier);
    }

    /* BKTileView.DataSource */

    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        // The skipped leading count is clamped so the total never goes negative. For example, 10
        // units with mFirstCell 3 and mMaxCellCount 5 give 7, then 5.
        int numberOfCells = this.getNumberOfDisplayUnitsForImpl();
        if (mFirstCell > 0) {
            numberOfCells -= Math.min(mFirstCell, numberOfCells);
        }
        if (mMaxCellCount > 0) {
            numberOfCells = Math.min(mMaxCellCount, numberOfCells);
        }
        // Cached for tileViewGetCellForTileAtIndex, which treats tiles past this count as padding.
        // Empty padding tiles are added after the real ones.
        mActualNumberOfCells = numberOfCells;
        return numberOfCells + this.getNumberOfEmptyCellsForActualCount(numberOfCells);
    }

    @Override
    public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int cellIndex) {
        // Tiles below mActualNumberOfCells start as transient placeholders and get real data only
        // when loading is immediate and scrolling is not fast. Transient or extending mode counts
        // as fast scrolling regardless of velocity. Tiles at or past the count get a null display
        // unit.
        boolean scrollingFast = mTransientMode || mExtendsData;
        // The threshold is in dp and is converted to pixels before it is compared with the scroll
        // velocity.
        scrollingFast = scrollingFast || mImpl.getScrollVelocity().isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
        DisplayUnit displayUnit = null;
        if (cellIndex < mActualNumberOfCells) {
            displayUnit = DisplayUnit.getTransient();
        }
        if (mLoadsImmediately && !scrollingFast && cellIndex < mActualNumberOfCells) {
            // Tile indexes exclude the first mFirstCell display units, so the offset is added back
            // before asking the impl for data.
            displayUnit = this.getDisplayUnitAtIndexForImpl(mFirstCell + cellIndex);
        }
        // Placeholder tiles reuse a pooled transient cell, taking the most recently added one,
        // before any new cell is built.
        if (displayUnit == DisplayUnit.getTransient() && mTransientCells.size() > 0) {
            ShowcaseViewCell cell = (ShowcaseViewCell)NSArray.getLastObject(mTransientCells);
            NSArray.removeLastObject(mTransientCells);
            return cell;
        }
        return this.getCellForDisplayUnitAtIndex(displayUnit, cellIndex);
    }

    @Override
    public UIView getViewForHeaderInTileView(BKTileView tileView) {
        return mHasHeader ? this.getHeaderViewForDisplayUnit(this.getHeaderDisplayUnit()) : null;
    }

    @Override
    public UIView getViewForFooterInTileView(BKTileView tileView) {
        // The load-more view takes precedence over the configured footer.
        return mLoadsMore ? mLoadMoreView : (mHasFooter ? this.getFooterViewForDisplayUnit(this.getFooterDisplayUnit()) : null);
    }

    @Override
    public UIView getHiddenViewForHeaderInTileView(BKTileView tableView) {
        // When data is downloadable, the reload view replaces the hidden header and is also kept
        // in mReloadView.
        return mDataDownloadable ? (mReloadView = this.getReloadView()) : this.getHiddenHeaderView();
    }

    @Override
    public UIView getHiddenViewForFooterInTileView(BKTileView tableView) {
        return this.getHiddenFooterView();
    }

    /* BKTileView.Delegate */

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // The tile view's index path is converted to a flat cell index first.
        this.didSelectCellAtIndex(tileView.getIndexForTileAtIndexPath(indexPath));
    }

}
