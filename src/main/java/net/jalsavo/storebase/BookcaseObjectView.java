/*
 * Lists the items of one bookcase, or in series mode the items of one series inside it, and turns
 * each item into a cached display unit with template and environment variables. setObject reads
 * the bookcase, the filter and the hiding flags from object properties. buildDisplayUnits then
 * fills mItemList with item identifiers, and the counting, lookup and sorting methods all read
 * that list. setBookcase and setFilter rebuild the subviews when the view is activated, and the
 * reload hooks schedule a reload when book or reading data changes. performAction handles open,
 * preview, remove, copy, move, bookcase and filter; a prompted removal goes through dialog 2001,
 * whose answer reaches didClickButtonAtIndex together with the indexes saved by the prompt.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;

/**
 * A view named "__DEFAULT__" counts, looks up and sorts display units straight from mItemList; a
 * view with any other name hands mItemList to the item-list helper methods.
 */
public class BookcaseObjectView extends ShowcaseObjectView {

    /**
     * The filter name is tested by isItemFiltered, where any name it does not know passes no item,
     * so an unknown value gives an empty list.
     */
    private String                      mFilter;
    /**
     * This is the bookcase whose items are listed. getEnvironment, updateControls and the template
     * methods use it without a null check, so it must be set before they run.
     */
    protected MyBooksItemList           mBookcase;
    protected MyBooksGroup              mSeries;
    /**
     * Holds the identifiers of the items to show, in display order once sortDisplayUnits has run.
     * Each buildDisplayUnits call builds it again, and the display-unit methods index into it.
     */
    protected ArrayList<String>         mItemList;
    /**
     * Only setBookcase sets this flag. So a bookcase chosen at runtime is written into the state
     * params, while one that came from the object property is not.
     */
    protected boolean                   mSavesBookcase;
    /**
     * This count and the next are taken from mItemList in buildDisplayUnits and published as
     * ITEM_COUNT and VALID_BOOK_COUNT.
     */
    protected int                       mNumberOfItems;
    protected int                       mNumberOfValidBooks;

    /**
     * Holds the subviews whose type property is "title"; updateControls writes the bookcase title
     * into each of them.
     */
    protected ArrayList<PapyrusObjectView>  mTitleViews;

    /**
     * When set, isItemFiltered rejects expired items before any filter name is checked.
     */
    private boolean                     mHidesExpiredItems;
    /**
     * When set, isItemFiltered rejects items of type "preview" before any filter name is checked.
     */
    private boolean                     mHidesPreviewItems;

    public BookcaseObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    /* 뷰 초기화 -------------------------------------------------------------------------------------------------------*/

    @Override
    public void initAttributes() {
        super.initAttributes();

        // The list must exist before configureControlsForObjectViews adds title views to it.
        mTitleViews = new ArrayList<PapyrusObjectView>();
    }

    @Override
    public void setObject(PapyrusObject obj, PapyrusObjectHelper helper) {
        super.setObject(obj, helper);

        // 책장을 가져온다.
        String bookcaseIdentifier = valueForProperty("bookcase", "__DEFAULT__");
        // When the object gives no bookcase property, the identifier "__DEFAULT__" is used.
        mBookcase = getBookcaseForIdentifier(bookcaseIdentifier);

        // 필터링 방식.
        mFilter = valueForProperty("filter", "all");

        // Expire 상태인 아이템을 숨길지 여부.
        mHidesExpiredItems = boolValueForProperty("hides-expired-items", false);

        // 미리보기 아이템을 숨길지 여부.
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
    }

    @Override
    public void setOwner(UIView view) {
        super.setOwner(view);

        // When the owner is cleared to null, the existing storage references are kept rather than
        // fetched again, so later calls still find them.
        mBooksStorage    = (view != null ? getBooksStorage() : mBooksStorage);
        mBookcaseStorage = (view != null ? getBookcaseStorage() : mBookcaseStorage);
        mRecentBooks     = (view != null ? getRecentBooks() : mRecentBooks);
        mReadingHistory  = (view != null ? getReadingHistory() : mReadingHistory);
    }

    /* 사용자 설정 ------------------------------------------------------------------------------------------------------*/

    public void setBookcase(MyBooksItemList bookcase) {
        mBookcase = bookcase;
        // Marks this bookcase as one to save, so getStateParams records its identifier.
        mSavesBookcase = true;

        // Only an activated view drops its old subviews and reloads now; updateCatalogView runs in
        // both cases.
        if (activated()) {
            disappearSubviews(); // 기존 서브뷰를 제거한다.
            reloadData();
        }

        // 카탈로그 업데이트.
        updateCatalogView();
    }

    public void setFilter(String filter) {
        mFilter = filter;

        if (activated()) {
            disappearSubviews();
            reloadData();
        }
    }

    // MyBooks 컨텐츠가 변경된 경우 뷰를 업데이트 한다.
    @Override
    public void reloadMyBooksView() {
        super.reloadMyBooksView();

        // The reload is only scheduled here, not run straight away.
        scheduleToReload();
    }

    // MyReading 컨텐츠가 변경된 경우 뷰를 업데이트 한다.
    @Override
    public void reloadReadingsView() {
        super.reloadReadingsView();

        // 독서 현황을 기반으로 필터링 할 경우 다시 로드한다.
        if (isFilterForReading(mFilter)) {
            scheduleToReload();
        }
    }

    /* 페이지 상태 관리 ----------------------------------------------------------------------------------------------------*/

    @Override
    public void setStateParams(java.util.HashMap<String, Object> stateParams) {
        super.setStateParams(stateParams);

        // Restores a bookcase saved by getStateParams. A missing key keeps the one from setObject,
        // and mSavesBookcase is left as it is.
        String bookcase = NSDictionary.getStringForKey(stateParams, "bookcase");
        if (bookcase != null) {
            mBookcase = getBookcaseForIdentifier(bookcase);
        }
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> stateParams = new HashMap<String, Object>(super.getStateParams());

        // The identifier is saved only for a bookcase set through setBookcase.
        if (mBookcase != null && mSavesBookcase) {
            stateParams.put("bookcase", mBookcase.getIdentifier());
        }

        return stateParams;
    }
    
    /* ----------------------------------------------------------------------------------------------------*/
    
    @Override
    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit unit) {
    	// Outside editing, the series check comes first. Series units built by
    	// getDisplayUnitForSeries also carry an "item" key, so testing the item first would judge
    	// them by their last item.
    	if (!isEditing()) {
    		String seriesIdentifier = NSDictionary.getStringForKey(unit.getDataDict(), "series", "");
    		if (seriesIdentifier.length() > 0) {
    			return mReadingHistory.containsSeriesForIdentifier(seriesIdentifier);
    		}
    		
    		String itemIdentifier = NSDictionary.getStringForKey(unit.getDataDict(), "item", "");
    		if (itemIdentifier.length() > 0) {
    			// In series mode with a history list, membership comes from that list instead of
    			// the recent books.
    			if (isSeriesMode() && mHistoryList != null) {
    				return mHistoryList.containsItem(itemIdentifier);
    			} else {
    				MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
    				return mRecentBooks.containsItem(item);
    			}
    		}
    	}
    	
    	return super.isSelectedCellForDisplayUnit(cell, unit);
    }
    
    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit unit) {
    	// Uses the same order of checks as isSelectedCellForDisplayUnit, but calls the isRecent
    	// methods instead of the containment tests.
    	if (!isEditing()) {
    		String seriesIdentifier = NSDictionary.getStringForKey(unit.getDataDict(), "series", "");
    		if (seriesIdentifier.length() > 0) {
    			return mReadingHistory.isRecentSeriesForIdentifier(seriesIdentifier);
    		}
    		
    		String itemIdentifier = NSDictionary.getStringForKey(unit.getDataDict(), "item", "");
    		if (itemIdentifier.length() > 0) {
    			if (isSeriesMode() && mHistoryList != null) {
    				return mHistoryList.isRecentItem(itemIdentifier);
    			} else {
    				MyBooksItem item = mBookcaseStorage.getItemForIdentifier(itemIdentifier);
    				return mRecentBooks.isRecentItem(item);
    			}
    		}
    	}
    	
    	return super.isFocusedCellForDisplayUnit(cell, unit);
    }

    /* 네비게이션 바 관리 -------------------------------------------------------------------------------------------------------*/

    // 네비바 타이틀을 반환한다.
    @Override
    public String getNavibarTitle() {
        String title;

        // With history disabled, the title is the bookcase's own title, or null when no bookcase
        // is set.
        if (isHistoryEnabled() == false) {
            title = (mBookcase != null) ? mBookcase.getTitle() : null;
        } else {
            title = super.getNavibarTitle();
        }

        return title;
    }

    /* 카탈로그 DisplayUnit 관리 ----------------------------------------------------------------------------------------------------*/

    // 카탈로그와 표시 단위를 업데이트한다.
    @Override
    protected void buildDisplayUnits() {
        super.buildDisplayUnits();

        // In series mode, the series named by the history list's identifier is looked up in the
        // current bookcase, and only its items are listed.
        if (isSeriesMode() && mHistoryList != null) {
            mSeries = getSeriesForIdentifierInBookcase(mHistoryList.getIdentifier(), mBookcase);
            mItemList = getItemListForSeries(mSeries, mFilter);
        } else {
            mItemList = getItemListForBookcase(mBookcase, mFilter);
        }

        // Both counts are taken before sorting; sorting changes only the order, not the contents.
        mNumberOfItems = mItemList.size();
        mNumberOfValidBooks = getNumberOfValidBooksInItemList(mItemList);
    }

    // 책장의 경우 별도의 정렬 기준을 적용한다.
    @Override
    protected void sortDisplayUnits() {
        // Only the "__DEFAULT__" view sorts, using the catalog sort rule. This override does not
        // call the superclass, so other names keep the order from buildDisplayUnits.
        if (getName().equals("__DEFAULT__")) {
            Comparator<String> comparator = getComparatorForSortRule(getSortRule());
            ArrayList<String> sortedArray = NSArray.getSortedArrayUsingComparator(mItemList, comparator);
            mItemList = new ArrayList<String>(sortedArray);
        }
    }

    // 시리즈 모드에서는 시리즈의 표시 단위를 하위뷰에 사용한다.
    @Override
    protected DisplayUnit getDisplayUnitForSubviews() {
        if (isSeriesMode() && mSeries != null) {
            return getDisplayUnitForSeries(mSeries);
        } else {
            return super.getDisplayUnitForSubviews();
        }
    }

    // 표시 단위 개수를 반환한다.
    @Override
    protected int getNumberOfDisplayUnits() {
        // For "__DEFAULT__" there is one unit per identifier; other names let the item-list helper
        // decide the count.
        if (getName().equals("__DEFAULT__")) {
            return mItemList.size();
        } else {
            return getNumberOfDisplayUnitsForItemList(mItemList);
        }
    }

    // 해당 인덱스에 해당하는 표시 단위를 반환한다.
    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (getName().equals("__DEFAULT__")) {
            // Each identifier is resolved within the bookcase. A group becomes a series unit and
            // any other item becomes an item unit.
            MyBooksItem item = getItemForIdentifierInBookcase(mItemList.get(index), mBookcase);

            if (item instanceof MyBooksGroup) {
                return getDisplayUnitForSeries((MyBooksGroup) item);
            } else {
                return getDisplayUnitForItem(item);
            }
        } else {
            return getDisplayUnitAtIndexForItemList(index, mItemList);
        }
    }

    // 해당 레인지에 해당하는 표시 단위들을 반환한다.
    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        if (getName().equals("__DEFAULT__")) {
            // Visits every index in the range and calls mItemList.get for each one, so an index at
            // or past the list size throws IndexOutOfBoundsException.
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                @Override
                public void run(int idx, BooleanPtr stop) {
                    String identifier = mItemList.get(idx);
                    MyBooksItem item = getItemForIdentifierInBookcase(identifier, mBookcase);

                    if (item instanceof MyBooksGroup) {
                        displayUnits.add(getDisplayUnitForSeries((MyBooksGroup) item));
                    } else {
                        displayUnits.add(getDisplayUnitForItem(item));
                    }
                }
            });

            return displayUnits;
        } else {
            return getDisplayUnitsAtRangeForItemList(range, mItemList);
        }
    }

    /* 치환자 관리 ----------------------------------------------------------------------------------------------------*/

    // 카탈로그 치환 변수를 업데이트한다.
    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        variables = (variables != null ? variables : new HashMap<String, String>());

        // The values come from the last buildDisplayUnits call.
        variables.put("ITEM_COUNT", NSString.getStringWithInteger(mNumberOfItems));
        variables.put("VALID_BOOK_COUNT", NSString.getStringWithInteger(mNumberOfValidBooks));

        return variables;
    }

    // 표시 단위별 치환 변수를 업데이트한다.
    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit unit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(unit);
        variables = (variables != null ? variables : new HashMap<String, String>());

        // 시리즈 정보.
        String seriesIdentifier = NSDictionary.getStringForKey(unit.getDataDict(), "series", "");
        // For a series, the storage size is shown in megabytes with one decimal. For example,
        // 5767168 bytes / 1024 / 1024 = 5.5 gives "5.5", using the default locale's decimal mark.
        if (seriesIdentifier.length() > 0) {
            MyBooksGroup series = getSeriesForIdentifierInBookcase(seriesIdentifier, mBookcase);
            variables.put("ITEM_COUNT", NSString.getStringWithInteger(series.getNumberOfItems()));
            variables.put("STORAGE_SIZE", String.format("%.1f", ((float)series.getStorageSize() / 1024 / 1024)));
        }

        // 아이템 정보.
        String itemIdentifier = NSDictionary.getStringForKey(unit.getDataDict(), "item", "");
        if (itemIdentifier.length() > 0) {
            // The item is resolved within mBookcase and its size is formatted the same way as a
            // series size.
            MyBooksItem item = getItemForIdentifierInBookcase(itemIdentifier, mBookcase);
            variables.put("STORAGE_SIZE", String.format("%.1f", ((float)item.getStorageSize() / 1024 / 1024)));
        }

        return variables;
    }

    /* 환경 변수 관리 ----------------------------------------------------------------------------------------------------*/

    // 카탈로그 변수를 업데이트한다.
    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> env = super.getEnvironment();
        env = (env != null ? env : new HashMap<String, String>());

        // Throws NullPointerException if no bookcase is set.
        env.put("BOOKCASE", mBookcase.getIdentifier());
        env.put("FILTER", mFilter);

        // A missing key or a false value leaves HAS_RECENT_EXPIRY unset; the key is never given a
        // "no" value.
        Boolean hasRecentExpiry = (Boolean)mBookcase.getObjectForKey("hasRecentExpiry");
        if (hasRecentExpiry != null && hasRecentExpiry.booleanValue()) {
            env.put("HAS_RECENT_EXPIRY", "yes");
        }

        env.put("ITEM_COUNT", NSString.getStringWithInteger(mNumberOfItems));
        env.put("VALID_BOOK_COUNT", NSString.getStringWithInteger(mNumberOfValidBooks));

        return env;
    }

    // 표시 단위별 환경 변수를 업데이트한다.
    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit unit) {
        HashMap<String, String> env = super.getEnvironmentForDisplayUnit(unit);
        env = (env != null ? env : new HashMap<String, String>());

        // 시리즈 정보.
        String seriesIdentifier = NSDictionary.getStringForKey(unit.getDataDict(), "series", "");
        if (seriesIdentifier.length() > 0) {
            MyBooksGroup series = getSeriesForIdentifierInBookcase(seriesIdentifier, mBookcase);

            // Flags in this map are added only when true; a missing key stands for false.
            env.put("IS_SERIES", "yes");
            if (series.hasUnreadItems()) {
                env.put("HAS_UNREAD_ITEMS", "yes");
            }

            env.put("ITEM_COUNT", NSString.getStringWithInteger(series.getNumberOfItems()));
            env.put("VALID_BOOK_COUNT", NSString.getStringWithInteger(series.getNumberOfValidBooks()));
        }

        // 아이템 정보.
        String itemIdentifier = NSDictionary.getStringForKey(unit.getDataDict(), "item", "");
        if (itemIdentifier.length() > 0) {
            MyBooksItem item = getItemForIdentifierInBookcase(itemIdentifier, mBookcase);
            // IS_UNREAD and HAS_VALID_BOOK are added only when true, like the series flags above.
            if (item.isUnread()) {
                env.put("IS_UNREAD", "yes");
            }
            if (item.hasValidBook()) {
                env.put("HAS_VALID_BOOK", "yes");
            }
        }

        return env;
    }

    /* 컨트롤 관리 ----------------------------------------------------------------------------------------------------*/

    // 카탈로그뷰의 컨트롤을 등록한다.
    @Override
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.configureControlsForObjectViews(objectViews);

        // Every element is already typed as PapyrusObjectView, so the instanceof test only skips
        // null entries. The type check calls equals on the property value, so that value must not
        // be null.
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusObjectView) {
                if (objectView.valueForProperty("type").equals("title")) {
                    mTitleViews.add(objectView);
                }
            }
        }
    }

    // 카탈로그뷰의 컨트롤을 제거한다.
    @Override
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.removeControlsForObjectViews(objectViews);

        // Mirrors configureControlsForObjectViews, so a view added there is taken out here by the
        // same type test.
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusObjectView) {
                if (objectView.valueForProperty("type").equals("title")) {
                    mTitleViews.remove(objectView);
                }
            }
        }
    }

    // 컨트롤을 초기화한다.
    @Override
    protected void resetControls() {
        super.resetControls();

        // Empties the list so that title views from the old subviews are not updated again.
        mTitleViews.clear();
    }

    // 컨트롤을 업데이트한다.
    @Override
    protected void updateControls() {
        super.updateControls();

        Iterator<PapyrusObjectView> objectViews;
        PapyrusObjectView objectView;

        for (objectViews = mTitleViews.iterator(); objectViews.hasNext(); ) {
            objectView = objectViews.next();

            // Buttons and checkboxes get a label and plain labels get text; other view types in
            // the list are left unchanged.
            if (objectView instanceof PapyrusButton) {
                ((PapyrusButton)objectView).setLabel(mBookcase.getTitle());
            } else if (objectView instanceof PapyrusCheckBox) {
                ((PapyrusCheckBox)objectView).setLabel(mBookcase.getTitle());
            } else if (objectView instanceof PapyrusLabel) {
                ((PapyrusLabel)objectView).setText(mBookcase.getTitle());
            }
        }
    }

    /* 액션 관리 ----------------------------------------------------------------------------------------------------*/

    // 스크립트 및 명령 처리를 위한 함수들.
    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        // 아이템을 연다.
        if (action.equals("open")) {
            // The "location" param overrides the item's stored recent location, which serves as
            // the default. The time is recorded as now, and the identifier must name an item in
            // mBooksStorage.
            String itemIdentifier = actionParams.valueForProperty("item");

            if (itemIdentifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                item.setRecentLocationForEpisode(actionParams.intValueForProperty("location",
                        (int) item.getRecentLocationForEpisode(null)), item.getVolume(), null, new Date());

                didFireAction(action, actionParams);
            }
        } else if (action.equals("preview")) {
            String itemIdentifier = actionParams.valueForProperty("item");

            if (itemIdentifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                item.setRecentLocationForEpisode(actionParams.intValueForProperty("location",
                        (int) item.getRecentLocationForEpisode(null)), item.getVolume(), null, new Date());

                // 구매한 상품에 포함된 아이템이면 미리보기 대신 연다.
                StoreItem product = getMainStore().getItemForIdentifier(item.getIdentifier());
                // A preview turns into an open when the store has a product for this item and
                // getPurchasedProductContainsItem returns non-null for it.
                if ((product != null ? getPurchasedProductContainsItem(product) : null) != null) {
                    action = "open";
                }

                didFireAction(action, actionParams);
            }
        // 아이템을 삭제한다.
        } else if (action.equals("remove")) {
            // With no index chosen by the params, an alert is shown and no follow-up action or
            // script is scheduled.
            IndexSet indexes = getIndexesForActionWithParams(actionParams);
            if (indexes.size() == 0) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                return;
            }

            // Prompting is the default. The follow-ups are only scheduled here;
            // didClickButtonAtIndex runs or cancels them once dialog 2001 is answered.
            if (actionParams.boolValueForProperty("prompts", true)) {
                promptToRemoveItemsAtIndexes(indexes);
                scheduleActionWhenDoneWithParams(actionParams);
                scheduleScriptWhenDoneWithParams(actionParams);
            } else {
                // Without a prompt, the items are removed at once and each follow-up is scheduled
                // and then performed straight away.
                ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
                removeItemsInBookcase(items);
                removeCellsAtIndexes(indexes);
                scheduleActionWhenDoneWithParams(actionParams);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(actionParams);
                performScriptWhenDoneWithResult(null);
            }
        // 아이템을 다른 책장에 복사한다.
        } else if (action.equals("copy")) {
            // Copy needs a target bookcase from the "bookcase" param; without one the action does
            // nothing and no follow-up runs.
            MyBooksItemList bookcase = getBookcaseForParams(actionParams);
            if (bookcase != null) {
                IndexSet indexes = getIndexesForActionWithParams(actionParams);
                if (indexes.size() == 0) {
                    alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                    return;
                }

                ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
                copyItemsToBookcase(items, bookcase);
                // Editing ends and the catalog is updated before the follow-ups run.
                setEditing(false);

                updateCatalogView();
                scheduleActionWhenDoneWithParams(actionParams);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(actionParams);
                performScriptWhenDoneWithResult(null);
            }
        // 아이템을 다른 책장으로 이동한다.
        } else if (action.equals("move")) {
            // Move follows the same steps as copy, but the items also leave the current bookcase.
            MyBooksItemList bookcase = getBookcaseForParams(actionParams);
            if (bookcase != null) {
                IndexSet indexes = getIndexesForActionWithParams(actionParams);
                if (indexes.size() == 0) {
                    alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
                    return;
                }

                ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(indexes);
                moveItemsToBookcase(items, bookcase);
                setEditing(false);

                updateCatalogView();
                scheduleActionWhenDoneWithParams(actionParams);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(actionParams);
                performScriptWhenDoneWithResult(null);
            }
        // 책장을 설정한다.
        } else if (action.equals("bookcase")) {
            // An unknown or missing bookcase param leaves the current bookcase in place.
            MyBooksItemList bookcase = getBookcaseForParams(actionParams);
            if (bookcase != null) {
                setBookcase(bookcase);
            }
        // 필터링 방식을 설정한다.
        } else if (action.equals("filter")) {
            String filter = actionParams.valueForProperty("filter");

            if (filter != null) {
                setFilter(filter);
            }

            // After the new filter is applied, the superclass still receives the filter action.
            super.performAction(action, actionParams);
        } else {
            super.performAction(action, actionParams);
        }
    }

    /* 기능 처리 ----------------------------------------------------------------------------------------------------*/

    // Returns an array of Item Identifiers in the specified bookcase
    protected ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
        ArrayList<String> itemList = new ArrayList<String>();
        // With unfolds-series, each series is replaced by its filtered items; otherwise a series
        // stays as one entry only if it passes the filter itself. For example, a bookcase [A,
        // S{B,C}] with filter "all" gives [A, S], or [A, B, C] when unfolded.
        boolean unfoldsSeries = boolValueForProperty("unfolds-series", false);

        for (MyBooksItem item : NSArray.safeArray(bookcase.getItems())) {
            if (item instanceof MyBooksGroup && unfoldsSeries == true) {
                itemList.addAll(getItemListForSeries((MyBooksGroup) item, filter));
            } else if ((isItemFiltered(item, filter))) {
                itemList.add(item.getIdentifier());
            }
        }

        return itemList;
    }

    // Returns an array of Item Identifiers in the specified series
    protected ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter) {
        // Only direct children of the series are listed; a group nested inside it is treated as
        // one item.
        ArrayList<String> itemList = new ArrayList<String>();

        for (MyBooksItem item : NSArray.safeArray(series.getItems())) {
            if (isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }

        return itemList;
    }

    // Returns true if the item is passed through the filtering process
    protected boolean isItemFiltered(MyBooksItem item, String filter) {
        // The hide flags are checked before the filter name, so they apply even when the filter is
        // "all".
        if (mHidesExpiredItems && item.expired()) {
            return false;
        }

        if (mHidesPreviewItems && item.getType().equals("preview")) {
            return false;
        }

        if (filter.equals("expired")) {                     // 기간이 만료된 도서
            return item.expired();
        } else if (filter.equals("download")) {             // 다운로드되었지만 읽지 않은 도서 목록
            return item.getDownloadDate() != null && item.isNotReading();
        } else if (filter.equals("downloading")) {          // 다운로드 중인 도서 목록
            return mBooksStorage.containsItemInDownloadQueue(item);
        } else if (filter.equals("reading-done")) {         // 읽음 표시한 작품
            return item.isReadingDone();
        } else if (filter.equals("not-reading")) {          // 안읽음 표시한 작품
            return item.isNotReading();
        } else if (filter.equals("reading")) {              // 읽기 시작한 작품
            return item.getReadingProgress() > 0.0f;
        } else if (filter.equals("marks")) {                // 독서 마크가 저장된 작품
            return item.hasReadingMarks();
        } else if (filter.equals("review")) {               // 감상평이 입력된 작품
            return (item.getReview() != null);
        } else if (filter.equals("all")) {
            return true;
        } else {
            return false;
        }
    }

    // 필터가 My Reading 기록을 기반한 것인지 확인한다.
    protected boolean isFilterForReading(String filter) {
        // reloadReadingsView reloads only for the filter names that return true here.
        if (filter.equals("reading-done")) {         // 읽음 표시한 작품
            return true;
        } else if (filter.equals("reading")) {       // 읽기 시작한 작품
            return true;
        } else if (filter.equals("not-reading")) {   // 안읽음 표시한 작품
            return true;
        } else if (filter.equals("marks")) {         // 독서 마크가 저장된 작품
            return true;
        } else {
            return false;
        }
    }

    // 아이템 리스트에 포함되어 있는 유효한 도서의 개수를 반환한다.
    protected int getNumberOfValidBooksInItemList(ArrayList<String> itemList) {
        // Identifiers are resolved through mBooksStorage, and each must name an item. A group adds
        // its own valid-book count, while any other item adds one if it has a valid book.
        int numberOfValidBooks = 0;

        for (String itemIdentifier : itemList) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
            if (item instanceof MyBooksGroup) {
                numberOfValidBooks += ((MyBooksGroup) item).getNumberOfValidBooks();
            } else if (item.hasValidBook()) {
                numberOfValidBooks++;
            }
        }

        return numberOfValidBooks;
    }

    /* 표시 단위 관리 ----------------------------------------------------------------------------------------------------*/

    // Returns a showcase-view display unit object for the series
    protected DisplayUnit getDisplayUnitForSeries(MyBooksGroup series) {
        java.util.HashMap<String, Object> dataDict = new java.util.HashMap<String, Object>();
        // The id prefix depends on the mode, so one series gets a separate cached unit in each
        // mode. For example, "S1" becomes "BOOKCASE:S1" or "BOOKCASE:SERIES:S1".
        String id = String.format("%s:%s", isSeriesMode() ? "BOOKCASE:SERIES" : "BOOKCASE", series.getIdentifier());

        // A cached unit is reused as it is, so its title, author and last item are the values from
        // when it was first built.
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(id);
        if (unit == null) {
            dataDict.put("id", id);
            dataDict.put("series", series.getIdentifier());
            dataDict.put("type", "series");
            dataDict.put("template", "series");

            if (series.getTitle() != null) {
                dataDict.put("title", series.getTitle());
            }
            if (series.getAuthor() != null) {
                dataDict.put("author", series.getAuthor());
            }
            if (series.getLastItem() != null) {
                dataDict.put("last-item", series.getLastItem().getIdentifier());
                // Storing the last item under "item" lets series units answer the item lookups
                // elsewhere in this class.
                dataDict.put("item", series.getLastItem().getIdentifier());
            }

            unit = new DisplayUnit(id, "showcase", "bookcase", dataDict);
            cacheDisplayUnit(unit);
        }

        return unit;
    }

    // Returns a showcase-view display unit object for the item
    protected DisplayUnit getDisplayUnitForItem(MyBooksItem item) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        // Uses the same id scheme as getDisplayUnitForSeries, so an item and a series with equal
        // identifiers would share one cache entry.
        String id = String.format("%s:%s", isSeriesMode() ? "BOOKCASE:SERIES" : "BOOKCASE", item.getIdentifier());

        DisplayUnit unit = getCachedDisplayUnitForIdentifier(id);
        if (unit == null) {
            dataDict.put("id", id);
            dataDict.put("item", item.getIdentifier());
            dataDict.put("type", item.getType());
            dataDict.put("template", item.getType());

            if (item.getTitle() != null) {
                dataDict.put("title", item.getTitle());
            }
            if (item.getAuthor() != null) {
                dataDict.put("author", item.getAuthor());
            }
            if (item.getProduct() != null) {
                dataDict.put("product", item.getProduct());
            }
            if (item.getReview() != null) {
                dataDict.put("review", item.getReview());
            }

            // Progress is stored as a percentage; for example, 0.42 becomes about 42.
            dataDict.put("reading-progress", NSString.getStringWithDouble(item.getReadingProgress() * 100.0f /* percent */));
            dataDict.put("bookmark-count", NSString.getStringWithInteger(item.getNumberOfBookmarks()));
            dataDict.put("highlight-count", NSString.getStringWithInteger(item.getNumberOfHighlights()));
            dataDict.put("memo-count", NSString.getStringWithInteger(item.getNumberOfMemos()));
            dataDict.put("clip-count", NSString.getStringWithInteger(item.getNumberOfClipMarks()));
            dataDict.put("question-count", NSString.getStringWithInteger(item.getNumberOfQuestionMarks()));

            unit = new DisplayUnit(id, "showcase", "bookcase", dataDict);
            cacheDisplayUnit(unit);
        }

        return unit;

    }

    // 템플릿이 지정되지 않은 경우 아이템의 타입을 템플릿으로 사용한다.
    @Override
    protected String getTemplateForDisplayUnit(DisplayUnit unit) {
        String template = super.getTemplateForDisplayUnit(unit);

        // An item identifier that is not found in storage leaves the template empty.
        if (template.length() == 0) {
            String itemIdentifier = NSDictionary.getStringForKey(unit.getDataDict(), "item", "");
            MyBooksItem item = (itemIdentifier.length() > 0) ? mBooksStorage.getItemForIdentifier(itemIdentifier) : null;
            if (item != null) {
                template = item.getType();
            }
        }

        return template;
    }

    /* Sorting Catalog ------------------------------------------------------------------------------------------------*/

    // Returns a comparator for the sort rule given
    protected Comparator<String> getComparatorForSortRule(CatalogSortRule rule) {
        // The sort type and order are fixed when the comparator is built, and each comparison
        // resolves both identifiers in the current mBookcase.
        final MyBooksItem.MyBooksSortType sortType = getSortTypeForSortRule(rule);
        final MyBooksItem.MyBooksSortOrder sortOrder = getSortOrderForSortRule(rule);

        return new Comparator<String>() {
            @Override
            public int compare(String identifier1, String identifier2) {
                Comparator<MyBooksItem> comparator;

                comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
                return comparator.compare(getItemForIdentifierInBookcase(identifier1, mBookcase),
                        getItemForIdentifierInBookcase(identifier2, mBookcase));
            }
        };
    }

    // Returns a sort type for the sort rule given
    protected MyBooksItem.MyBooksSortType getSortTypeForSortRule(CatalogSortRule rule) {
        // A null or unknown sort key falls back to bookcase order.
        String sortKey = (rule.sortKey != null) ? rule.sortKey : "";

        if (sortKey.equals("id")) {
            return MyBooksItem.MyBooksSortType.IDENTIFIER;
        } else if (sortKey.equals("date")) {
            return MyBooksItem.MyBooksSortType.DATE;
        } else if (sortKey.equals("title")) {
            return MyBooksItem.MyBooksSortType.TITLE;
        } else if (sortKey.equals("author")) {
            return MyBooksItem.MyBooksSortType.AUTHOR;
        } else if (sortKey.equals("reading")) {
            return MyBooksItem.MyBooksSortType.READING;
        } else if (sortKey.equals("expired")) {
            return MyBooksItem.MyBooksSortType.EXPIRED;
        } else if (sortKey.equals("download")) {
            return MyBooksItem.MyBooksSortType.DOWNLOAD;
        } else {
            return MyBooksItem.MyBooksSortType.BOOKCASE;
        }
    }

    // Returns MyBooksSortOrder for the sort order given
    protected MyBooksItem.MyBooksSortOrder getSortOrderForSortRule(CatalogSortRule rule) {
        // Any other value, including null, maps to NOORDER.
        if (rule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return MyBooksItem.MyBooksSortOrder.ASCENDING;
        } else if (rule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return MyBooksItem.MyBooksSortOrder.DESCENDING;
        } else {
            return MyBooksItem.MyBooksSortOrder.NOORDER;
        }
    }

    /* Bookcase Management ---------------------------------------------------------------------------------------*/

    // Remove items from the bookcase
    protected void removeItemsInBookcase(ArrayList<MyBooksItem> items) {
        // Download and sync are cancelled only when this item is the active one. The item then
        // leaves both queues before its data and book are discarded.
        for (MyBooksItem item : items) {
            // 다운로드큐가 활성화 되어 있으면 먼저 제거한다.
            if (mBooksStorage.containsItemInDownloadQueue(item)) {
                // 도서의 다운로드 중지를 명령한다.
                if (mBooksStorage.isDownloadingItem(item)) {
                    mBooksStorage.cancelDownloading();
                }
                mBooksStorage.removeItemInDownloadQueue(item);
            }

            // 싱크큐가 활성화 되어 있으면 먼저 제거한다.
            if (mBooksStorage.containsItemInSyncQueue(item)) {
                // 도서의 동기화 중지를 명령한다.
                if (mBooksStorage.isSyncingItem(item)) {
                    mBooksStorage.cancelSyncing();
                }
                mBooksStorage.removeItemInSyncQueue(item);
            }

            item.discard();
            item.discardBook();

            // The item is removed from the current bookcase only and is also dropped from the
            // recent books.
            mBookcaseStorage.removeItemInBookcase(item, mBookcase);
            mRecentBooks.removeItem(item);
        }

        // Empty series are purged and queues and storages are saved once, after the loop rather
        // than per item.
        mBookcaseStorage.purgeEmptySeries();
        mBooksStorage.saveDownloadQueue();
        mBooksStorage.saveSyncQueue();
        mBookcaseStorage.synchronize();
        mRecentBooks.synchronize();

        // Exactly one item gets the short message; every other count, including zero, gets the
        // message with the count.
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_007,
                "%d권의 도서가 삭제되었습니다."), items.size());
        showMessage(items.size() == 1 ? BKResources.getLocalizedString(R.string.msg_mybooks_006, "도서가 삭제되었습니다.") : message);
    }

    // Copy items to another bookcase
    protected void copyItemsToBookcase(ArrayList<MyBooksItem> items, MyBooksItemList bookcase) {
        for (MyBooksItem item : items) {
            // An item already in the target is not added twice, but it still counts in the
            // message.
            if (mBookcaseStorage.containsItemInBookcase(item, bookcase) == false) {
                mBookcaseStorage.addItemToBookcase(item, bookcase);
            }
        }

        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_014,
                "%d권의 도서가 ‘%s’ 책장에 복사되었습니다."), items.size(), bookcase.getTitle());
        showMessage((items.size() == 1) ? String.format(BKResources.getLocalizedString(R.string.msg_mybooks_013,
                "도서가 ‘%s’ 책장에 복사되었습니다."), bookcase.getTitle()) : message);
    }

    // Move items to another bookcase
    protected void moveItemsToBookcase(ArrayList<MyBooksItem> items, MyBooksItemList bookcase) {
        for (MyBooksItem item : items) {
            if (mBookcaseStorage.containsItemInBookcase(item, bookcase) == false) {
                mBookcaseStorage.addItemToBookcase(item, bookcase);
            }
            // The item leaves the current bookcase even when the target already held it.
            mBookcaseStorage.removeItemInBookcase(item, mBookcase);
        }

        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_016,
                "%d권의 도서가 ‘%s’ 책장으로 이동되었습니다."), items.size(), bookcase.getTitle());
        showMessage((items.size() == 1) ? String.format(BKResources.getLocalizedString(R.string.msg_mybooks_015,
                "도서가 ‘%s’ 책장으로 이동되었습니다."), bookcase.getTitle()) : message);

    }

    /* Action Params ----------------------------------------------------------------------------------------------------*/

    // Returns a bookcase for action params given
    protected MyBooksItemList getBookcaseForParams(PapyrusActionParams actionParams) {
        // Returns null when the param is missing; an unknown identifier gives whatever
        // getBookcaseForIdentifier returns for it.
        String bookcaseIdentifier = actionParams.valueForProperty("bookcase");

        if (bookcaseIdentifier != null) {
            return mBookcaseStorage.getBookcaseForIdentifier(bookcaseIdentifier);
        } else {
            return null;
        }
    }

    /* Alert Messages  ----------------------------------------------------------------------------------------------------*/

    // Prompts if the user wants to remove the item at the specified indexes
    protected void promptToRemoveItemsAtIndexes(IndexSet indexes) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_005,
                "%d권의 도서를 삭제하시겠습니까?"), indexes.size());

        // A single selection names the book by title, and the item is found through its
        // display-unit index.
        if (indexes.size() == 1) {
            MyBooksItem item = getItemForDisplayUnitAtIndex(indexes.get(0));
            message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_004,
                    "「%s」 도서를 삭제하시겠습니까?"), item.getTitle());
        }

        // Number 2001 ties this dialog to the branch in didClickButtonAtIndex, which treats button
        // index 1 as confirmation.
        promptMessageWithNumber(2001,
                BKResources.getLocalizedString(R.string.alert_delete_item, "도서 삭제 확인"), message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"), null);

        // The indexes are kept until the dialog is answered, because the handler reads them at
        // that point.
        mIndexesToPrompt = indexes;
    }

    // 대화 상자 선택 처리.
    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int msgid) {
        if (msgid == 2001) {
            // On confirmation, the items are removed and the follow-ups scheduled in performAction
            // are run. Any other button cancels them, and the saved indexes are cleared in both
            // cases.
            if (buttonIndex == 1) {
                ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(mIndexesToPrompt);
                removeItemsInBookcase(items);
                removeCellsAtIndexes(mIndexesToPrompt);
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            } else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
            mIndexesToPrompt = null;
        } else {
            super.didClickButtonAtIndex(buttonIndex, msgid);
        }
    }
}
