package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * This view serves as data source and delegate for both a tile view and a grid view. mImpl holds
 * whichever one is in use.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

	public interface DataSource {

		ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
		ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

	}

	public interface Delegate extends UIScrollView.Delegate {

		void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
		void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);

	}

	protected ShowcaseObjectViewImpl mImpl;

	protected MainStore mMainStore;
	private StoreCatalog mCatalog;
	private String mFilename;

	protected ShowcasePurchasesHelper mPurchasesHelper;

	private DisplayUnit mCategory;
	private CatalogSortRule mSortRule;

	private int mFirstCell;
	private int mMaxCellCount;
	private int mMoreCount;

	protected int mActualNumberOfCells;

	protected boolean mHasPageControl;

	protected ArrayList<DisplayUnit> mDisplayUnits;
	protected ArrayList<DisplayUnit> mCachedDisplayUnits;
	protected ArrayList<Boolean> mSelectedArray;
	protected ArrayList<Integer> mSortedArray;

	protected boolean mNeedsSearching;
	protected String mKeywordToSearch;
	protected ArrayList<String> mSearchKeys;
	private int mSearchSignature;
	protected boolean mSearchingKeyword;
	protected ArrayList<DisplayUnit> mSearchResults;

	/**
	 * This only clears the cached state. sortDisplayUnits fills mDisplayUnits or mSortedArray
	 * again.
	 */
	protected void buildDisplayUnits() {
		this.discardCachedDisplayUnits();
		mDisplayUnits = null;
		mSortedArray = null;
	}

	protected void sortDisplayUnits() {
		// A database catalog with no filename sorts units itself when queried, so mDisplayUnits
		// stays null. A random order with a category is not handled here. It falls through and is
		// loaded into memory by the else branch.
		if (mFilename == null && mCatalog.usesDatabase() && (mCategory == null || mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.RANDOM)) {
			// the catalog sorts display units when they are queried; a random order is kept as shuffled indexes
			if (mCategory == null && mSortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
				int actualNumberOfItems = this.getNumberOfDisplayUnitsInCatalog();
				ArrayList<Integer> array = new ArrayList<Integer>(actualNumberOfItems);
				for (int i = 0; i < actualNumberOfItems; ++i) {
					array.add(i);
				}
				mSortedArray = new ArrayList<Integer>(NSArray.getArrayBySortingRandomly(array));
			}
		}
		else {
			// mDisplayUnits will have at most maxCount items
			int actualNumberOfItems = this.getNumberOfDisplayUnitsInCatalog();
			// mMaxCellCount of 0 or less means no limit. The range always starts at 0, so units
			// before mFirstCell are loaded too. For example, with first 10, max 20 and 25 in the
			// catalog, min(30, 25) gives 25 units.
			int maxCount = mMaxCellCount > 0 ? Math.min(mFirstCell + mMaxCellCount, actualNumberOfItems) : actualNumberOfItems;
			ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCatalog(new NSRange(0, maxCount));
			mDisplayUnits = new ArrayList<DisplayUnit>(NSArray.safeArray(displayUnits));
		}
	}

	/**
	 * Runs the keyword search on a background thread. The signature is captured at the start, and
	 * any change to mSearchSignature makes this run stop. Every change to the view is posted to
	 * the main thread, and each posted block checks the signature and destroyed() again, because
	 * it may run after the search was replaced or the view was torn down.
	 */
	protected void searchDisplayUnits() {
		// search all objects part by part
		final int lastSignature = mSearchSignature;
		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				// Keywords are split on single spaces. Two spaces in a row yield an empty keyword
				// between them.
				ArrayList<String> keywords = NSArray.getArrayWithObjects(mKeywordToSearch.split(" "));
				int actualCount = ShowcaseObjectView.this.getNumberOfDisplayUnits();
				for (int baseIndex = 0; lastSignature == mSearchSignature && actualCount > baseIndex; ) {
					// Units are scanned in chunks of mMoreCount. For example, with 45 units and
					// mMoreCount 20 the ranges are (0,20), (20,20) and (40,5).
					int count = Math.min(mMoreCount, actualCount-baseIndex);
					NSRange range = new NSRange(baseIndex, count);
					ArrayList<DisplayUnit> displayUnits = ShowcaseObjectView.this.getDisplayUnitsAtRange(range);
					for (final DisplayUnit displayUnit : NSArray.safeArray(displayUnits)) {
						if (displayUnit.containsKeywords(keywords, mSearchKeys)) {
							BaseKit.performBlockOnMainThread(new Runnable() {
								@Override
								public void run() {
									if (!ShowcaseObjectView.this.destroyed() && lastSignature == mSearchSignature) {
										mSearchResults.add(displayUnit);
										mCachedDisplayUnits.add(displayUnit);
										mSelectedArray.add(null);
										// Cells leave out the first mFirstCell results. For
										// example, with 12 results and mFirstCell 10 there are 2
										// cells, and the new cell goes in at index 1.
										// mSearchResults, mCachedDisplayUnits and mSelectedArray
										// grow together, so they stay the same length.
										mActualNumberOfCells = mSearchResults.size() - mFirstCell;
										mImpl.insertCellAtIndex(mActualNumberOfCells-1, true);
										ShowcaseObjectView.this.updateEmptyView();
									}
								}
							});
						}
						// stop search if it is inactive now
						if (lastSignature != mSearchSignature) {
							break;
						}
						// baseIndex moves forward once per examined unit, not once per chunk, so
						// it always holds the absolute position of the next range.
						baseIndex++;
					}
				}
				// This runs once after the scan and does nothing if the search was replaced. Only
				// a tile view gets empty padding cells, placed after the last result. For example,
				// with 7 filled cells and 2 empty ones, cells go in at 7 and 8. If the search was
				// replaced, mSearchingKeyword stays true here.
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (!ShowcaseObjectView.this.destroyed() && lastSignature == mSearchSignature) {
							int curFilled = mSearchResults.size() - mFirstCell;
							int emptyCount = ShowcaseObjectView.this.getNumberOfEmptyCellsForActualCount(curFilled);
							if (emptyCount > 0 && mImpl instanceof BKTileView) {
								IndexSet insertAt = IndexSet.getIndexSetWithIndexesInRange(new NSRange(mSearchResults.size()-mFirstCell, emptyCount));
								mImpl.insertCellsAtIndexes(insertAt, true);
							}
							mSearchingKeyword = false;
							updateSubviews();
							if (mHasPageControl) {
								ShowcaseObjectView.this.updatePageControl();
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void performAction(String action, PapyrusActionParams params) {
		if (action.equals("category")) {
			String subcatalog = this.getSubcatalogForParams(params);
			this.setCategory(this.getCategoryForParams(params), subcatalog);
			if (this.savesState()) {
				this.saveState();
			}
		}
		else if (action.equals("search")) {
			String keyword = params.valueForProperty("keyword");
			ArrayList<String> searchKeys = params.valuesForProperty("search-keys");
			String validFormat = params.valueForProperty("valid-format", null);
			// The keyword is checked only when valid-format is given. On a mismatch, search mode
			// is not entered, and both the invalid action and the invalid script get the message.
			if (validFormat != null && !NSString.matchesStringWithPattern(keyword, validFormat)) {
				String message = params.valueForProperty("message-when-invalid", null);
				this.performActionWhenInvalidForReason("invalid", message);
				this.performScriptWhenInvalidForReason("invalid", message);
			}
			else {
				this.setSearchMode(true);
				// Search mode is turned on even when no keyword is given. Searching only starts
				// once there is a keyword.
				if (keyword != null) {
					this.searchKeyword(keyword, searchKeys);
				}
			}
		}
		else if (action.equals("search-cancel")) {
			this.setSearchMode(false);
			this.cancelSearching();
		}
		else if (action.equals("sort")) {
			this.sortBySortKey(params.valueForProperty("sortkey"), this.getSortOrderForParams(params));
			if (this.savesState()) {
				this.saveState();
			}
		}
		else if (action.equals("layout")) {
			this.setLayout(params.valueForProperty("layout"));
			if (this.savesState()) {
				this.saveState();
			}
		}
		else if (action.equals("appearance")) {
			this.setAppearance(params.valueForProperty("appearance"));
			this.updateCatalogView();
			if (this.savesState()) {
				this.saveState();
			}
		}
		else if (action.equals("reload-header")) {
			this.reloadHeaderView();
		}
		else if (action.equals("reload-footer")) {
			this.reloadFooterView();
		}
		else if (action.equals("reload-cells")) {
			this.reloadCells();
		}
		else if (action.equals("next-page")) {
			this.moveToNextPage();
		}
		else if (action.equals("prev-page")) {
			this.moveToPrevPage();
		}
		else if (action.equals("top")) {
			mImpl.scrollToTop();
		}
		else if (action.equals("bottom")) {
			mImpl.scrollToBottom();
		}
		else if (action.equals("edit")) {
			this.setEditing(true);
			this.updateCatalogView();
		}
		else if (action.equals("edit-done")) {
			this.setEditing(false);
			this.updateCatalogView();
		}
		else if (action.equals("select")) {
			String displayUnit = params.valueForProperty("display-unit");
			if (displayUnit != null) {
				int index = this.getIndexOfCellForIdentifier(displayUnit);
				if (index != 2147483646) {
					this.selectCellAtIndex(index);
					this.updateStatus();
				}
			}
			else {
				// "number" is 1-based, and 0, the default when it is missing, means no number.
				// Deselect follows the same rule.
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					int index = number - 1;
					this.selectCellAtIndex(index);
					this.updateStatus();
				}
			}
		}
		else if (action.equals("deselect")) {
			String displayUnit = params.valueForProperty("display-unit");
			if (displayUnit != null) {
				int index = this.getIndexOfCellForIdentifier(displayUnit);
				if (index != 2147483646) {
					this.deselectCellAtIndex(index);
					this.updateStatus();
				}
			}
			else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					int index = number - 1;
					this.deselectCellAtIndex(index);
					this.updateStatus();
				}
			}
		}
		else if (action.equals("select-all")) {
			this.selectAllCells();
			this.updateStatus();
		}
		else if (action.equals("deselect-all")) {
			this.deselectAllCells();
			this.updateStatus();
		}
		else if (action.equals("remove")) {
			String displayUnit = params.valueForProperty("display-unit");
			if (displayUnit != null) {
				this.removeCellForIdentifier(displayUnit);
				this.updateEmptyView();
				this.updateStatus();
			}
			else {
				// With neither an identifier nor a number, every selected cell is removed.
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					int index = number - 1;
					this.removeCellAtIndex(index);
					this.updateEmptyView();
					this.updateStatus();
				}
				else {
					this.removeSelectedCells();
					this.updateEmptyView();
					this.updateStatus();
				}
			}
		}
		else if (action.equals("focus")) {
			String displayUnit = params.valueForProperty("display-unit");
			if (displayUnit != null) {
				if (this.focusCellForIdentifier(displayUnit)) {
					this.scrollToFocusedCell();
				}
				this.updateStatus();
			}
			else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					int newFocusedIndex = number - 1;
					if (this.focusCellAtIndex(newFocusedIndex)) {
						this.scrollToFocusedCell();
					}
					this.updateStatus();
				}
				else {
					// With neither an identifier nor a number, the view only scrolls back to the
					// cell already focused.
					this.scrollToFocusedCell();
				}
			}
		}
		else if (action.equals("unfocus")) {
			this.unfocusCell();
			this.updateStatus();
		}
		else if (action.equals("show-expiry")) {
			this.setExpiryLabelsHidden(false);
		}
		else if (action.equals("hide-expiry")) {
			this.setExpiryLabelsHidden(true);
		}
		else if (action.equals("purchase")) {
			// The product key defaults to "product". The action fires later, from the query
			// handler, and carries the matching product identifiers joined with commas in
			// "products".
			String productKey = params.valueForProperty("product-key", "product");
			mPurchasesHelper.queryProductListForProductKeyWithHandler(productKey, false, new RunBlock() {
				@Override
				public void run(Object data) {
					@SuppressWarnings("unchecked")
					ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>)data;

					ArrayList<String> values = new ArrayList<String>();
					for (StoreProduct product : productList) {
						values.add(product.getIdentifier());
					}

					params.setValueForProperty("products", NSString.joinValues(values, ","));
					ShowcaseObjectView.this.didFireAction(action, params);
				}
			});
		}
		else if (action.equals("open")) {
			String itemIdentifier = params.valueForProperty("display-unit");
			// A missing identifier or "current" opens the current item. "next" and "prev" look the
			// item up asynchronously and fire only when that neighbour exists.
			if (itemIdentifier != null && !itemIdentifier.equals("current")) {
				if (itemIdentifier.equals("next")) {
					String identifier = this.getIdentifierForCurrentItem();
					if (identifier != null) {
						mMainStore.queryItemForIdentifier(identifier, false, new RunBlock() {
							@Override
							public void run(Object data) {
								StoreItem item = (StoreItem)data;
								if (item.getNextItem() != null) {
									params.setValueForProperty("item", item.getNextItem());
									ShowcaseObjectView.this.didFireAction(action, params);
								}
							}
						});
					}
				}
				else if (itemIdentifier.equals("prev")) {
					String identifier = this.getIdentifierForCurrentItem();
					if (identifier != null) {
						mMainStore.queryItemForIdentifier(identifier, false, new RunBlock() {
							@Override
							public void run(Object data) {
								StoreItem item = (StoreItem)data;
								if (item.getPrevItem() != null) {
									params.setValueForProperty("item", item.getPrevItem());
									ShowcaseObjectView.this.didFireAction(action, params);
								}
							}
						});
					}
				}
				else {
					DisplayUnit displayUnit = this.getDisplayUnitForIdentifier(itemIdentifier);
					MyBooksItem item = (displayUnit != null? this.getItemForDisplayUnit(displayUnit): null);
					// A group opens its last item.
					if (item instanceof MyBooksGroup) {
						item = ((MyBooksGroup)item).getLastItem();
					}
					if (item != null) {
						// The location defaults to the item's recent location. It is written back
						// with the current date before firing, so every open records an access.
						// Items of type "preview" fire "preview" instead of the action.
						int ordinal = params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null));
						item.setRecentLocationForEpisode(ordinal, item.getVolume(), null, new Date());
						params.setValueForProperty("item", item.getIdentifier());
						if (item.getType().equals("preview")) {
							this.didFireAction("preview", params);
						}
						else {
							this.didFireAction(action, params);
						}
					}
				}
			}
			else {
				String identifier = this.getIdentifierForCurrentItem();
				if (identifier != null) {
					params.setValueForProperty("item", identifier);
					this.didFireAction(action, params);
				}
			}
		}
		else if (action.equals("discard-book")) {
			IndexSet indexes = this.getIndexesForActionWithParams(params);
			// An empty selection only shows an alert, and no when-done action or script runs.
			if (indexes.size() == 0) {
				this.alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
			}
			else if (params.boolValueForProperty("prompts", true)) {
				this.promptToDiscardBooksAtIndexes(indexes);
				this.scheduleActionWhenDoneWithParams(params);
				this.scheduleScriptWhenDoneWithParams(params);
			}
			else {
				ArrayList<MyBooksItem> itemList = this.getItemsInBookcaseAtIndexes(indexes);
				this.discardBookForItemsInBookcase(itemList);
				this.deselectAllCells();
				this.updateCatalogView();
				this.scheduleActionWhenDoneWithParams(params);
				this.performActionWhenDoneWithResult(null);
				this.scheduleScriptWhenDoneWithParams(params);
				this.performActionWhenDoneWithResult(null);
			}
		}
		else if (action.equals("download")) {
			IndexSet indexes = this.getIndexesForActionWithParams(params);
			if (indexes.size() == 0) {
				this.alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
			}
			else {
				ArrayList<MyBooksItem> itemList = this.getItemsInBookcaseAtIndexes(indexes);
				this.downloadItemsInBookcase(itemList);
				this.updateCatalogView();
				this.scheduleActionWhenDoneWithParams(params);
				this.performActionWhenDoneWithResult(null);
				this.scheduleScriptWhenDoneWithParams(params);
				this.performActionWhenDoneWithResult(null);
			}
		}
		else {
			super.performAction(action, params);
		}
	}

	@Override
	public void performActionWhenLoaded() {
		// With no display units, a configured @empty action replaces the normal when-loaded action
		// and super is skipped. Without one, the normal action runs even when the list is empty.
		int count = this.getNumberOfDisplayUnitsForImpl();
		if (count == 0) {
			String actionName = this.valueForProperty("action-when-loaded@empty", null);
			if (actionName != null) {
				HashMap<String, Object> paramsData = this.paramsForProperty("params-when-loaded@empty");
				this.didFireAction(actionName, new PapyrusDataActionParams(paramsData));
				return;
			}
		}
		super.performActionWhenLoaded();
	}

	@Override
	public void performScriptWhenLoaded() {
		int count = this.getNumberOfDisplayUnitsForImpl();
		if (count == 0) {
			String code = this.valueForProperty("script-when-loaded@empty", null);
			if (code != null) {
				String formIdentifier = this.valueForProperty("form-when-loaded@empty", null);
				if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
					// The return below also runs when form validation fails, so neither script
					// runs in that case.
					this.performScript(code, this.getFormDataForIdentifier(formIdentifier));
				}
				return;
			}
		}
		super.performScriptWhenLoaded();
	}

	@Override
	public void performActionWhenReload() {
		int count = this.getNumberOfDisplayUnitsForImpl();
		if (count == 0) {
			String actionName = this.valueForProperty("action-when-reload@empty", null);
			if (actionName != null) {
				HashMap<String, Object> paramsData = this.paramsForProperty("params-when-reload@empty");
				this.didFireAction(actionName, new PapyrusDataActionParams(paramsData));
				return;
			}
		}
		super.performActionWhenReload();
	}

	@Override
	public void performScriptWhenReload() {
		int count = this.getNumberOfDisplayUnitsForImpl();
		if (count == 0) {
			String code = this.valueForProperty("script-when-reload@empty", null);
			if (code != null) {
				String formIdentifier = this.valueForProperty("form-when-reload@empty", null);
				if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
					this.performScript(code, this.getFormDataForIdentifier(formIdentifier));
				}
				return;
			}
		}
		super.performScriptWhenReload();
	}

	public void unloadOffscreenCells() {
		mImpl.unloadOffscreenCells();
	}

	protected void loadDataInitially() {
		// A pending search is used only once. Later loads reload data normally.
		if (mNeedsSearching) {
			this.searchKeyword(mKeywordToSearch, mSearchKeys);
		}
		else {
			this.reloadData();
		}
		mNeedsSearching = false;
	}

	protected void reloadDataForImpl() {
		mImpl.reloadData();
		// Header and footer get didAppear only after the reload, and only when they hold a
		// catalog.
		if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
			if (headerView.getCatalog() != null) {
				headerView.didAppear();
			}
		}
		if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
			if (footerView.getCatalog() != null) {
				footerView.didAppear();
			}
		}
	}
}
