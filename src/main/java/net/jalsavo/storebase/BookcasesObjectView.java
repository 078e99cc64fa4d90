/*
 * Shows the bookcases held in the inherited bookcase storage as showcase cells, optionally hiding
 * the first, default bookcase by shifting every display index up by one. Each bookcase becomes a
 * cached DisplayUnit, and its item count is added as ITEM_COUNT to both the template variables and
 * the environment. The "remove" action asks for confirmation through alert tag 1001 and schedules
 * the follow-up action and script; didClickButtonAtIndex then either removes the bookcase and runs
 * them, or cancels them. The "update" action renames a bookcase from validated form data and runs
 * its follow-ups at once.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class BookcasesObjectView extends ShowcaseObjectView {

	/**
	 * Read from the "has-default-bookcase" property in setObject; when true, storage index 0 is
	 * hidden and display index i maps to storage index i+1.
	 */
	private boolean mHasDefaultBookcase;
	/**
	 * Bookcase awaiting the user's answer, set by promptToRemoveBookcase and read and cleared in
	 * didClickButtonAtIndex.
	 */
	protected MyBooksItemList mBookcaseToPrompt;

	public BookcasesObjectView(Context context, Rect frame) {
		super(context, frame);
	}
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		mHasDefaultBookcase = boolValueForProperty("has-default-bookcase", false);
	}
	
	public void removeCellForIdentifier(String identifier) {
		// bookcase storage에서 제거
		MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
		// A bookcase absent from storage is still removed from the screen by the superclass call.
		if (bookcase != null) {
			mBookcaseStorage.removeBookcase(bookcase);
		}
		// 화면에서 제거
		super.removeCellForIdentifier(identifier);
	}
	
	public void removeSelectedCells() {
		// Walks from the highest display index down, so removing a bookcase does not disturb the
		// positions of those with lower indexes still to be visited; a non-null entry marks a
		// selected cell.
		for (int index = mSelectedArray.size() - 1; index >= 0; --index) {
			if (mSelectedArray.get(index) != null) {
				// Goes through getDisplayUnitAtIndex so the default-bookcase offset is applied.
				DisplayUnit unit = getDisplayUnitAtIndex(index);
				MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(unit.getIdentifier());
				if (bookcase != null) {
					mBookcaseStorage.removeBookcase(bookcase);
				}
			}
		}
		// 화면에서 제거
		super.removeSelectedCells();
	}
	
	protected int getNumberOfDisplayUnits() {
		if (mHasDefaultBookcase) {
			// E.g. four stored bookcases with a hidden default give three display units.
			return mBookcaseStorage.getNumberOfBookcases()-1;
		}
		return mBookcaseStorage.getNumberOfBookcases();
	}
	
	protected DisplayUnit getDisplayUnitAtIndex(int index) {
		// E.g. display index 0 reads storage index 1 when the default is hidden.
		if (mHasDefaultBookcase) ++index;	// 첫번째 책장은 기본 책장이므로, +1
		return getDisplayUnitForBookcase(mBookcaseStorage.getBookcaseAtIndex(index));
	}
	
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
		IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
		indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			@Override
			public void run(int index, BooleanPtr stop) {
				// Same offset as getDisplayUnitAtIndex, applied to each index of the requested
				// range.
				if (mHasDefaultBookcase) ++index;	// 첫번째 책장은 기본 책장이므로, +1
				MyBooksItemList bookcase = mBookcaseStorage.getBookcaseAtIndex(index);
				displayUnits.add(getDisplayUnitForBookcase(bookcase));
			}
		});
		return displayUnits;
	}
	
    public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
    	MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
    	if (bookcase != null) {
    		return getDisplayUnitForBookcase(bookcase);
    	}
    	// Returns null when storage has no bookcase with this identifier.
    	return null;
    }
	
	@Override
    public HashMap<String,String> getTemplateVariables() {
		HashMap<String,String> templateVars = super.getTemplateVariables();
		return (templateVars != null) ? templateVars : null;
	}
	
	@Override
	public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit unit) {
		HashMap<String,String> templateVars = super.getTemplateVariablesForDisplayUnit(unit);
		MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(unit.getIdentifier());
		if (templateVars == null) {
			templateVars = new HashMap<String,String>();
		}
		// The count is stored as a decimal string, added to the parent's variables or to a new map
		// when the parent returns none.
		templateVars.put("ITEM_COUNT", NSString.getStringWithInteger(bookcase.getNumberOfItems()));
		return templateVars;
	}
	
	@Override
    public HashMap<String,String> getEnvironment() {
		HashMap<String,String> environment = super.getEnvironment();
		return (environment != null) ? environment : null;
	}
	
	@Override
	public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit unit) {
		HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(unit);
		MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(unit.getIdentifier());
		if (environment == null) {
			environment = new HashMap<String,String>();
		}
		// The same item count is exposed to the environment, as in the template variables.
		environment.put("ITEM_COUNT", NSString.getStringWithInteger(bookcase.getNumberOfItems()));
		return environment;
	}

    @Override
    public void performAction(String action, PapyrusActionParams params) {
    	String bookcaseId;

    	if (action.equals("remove")) {
        	// Removal needs a "bookcase" parameter naming a stored bookcase; otherwise the action
        	// does nothing.
        	if ((bookcaseId = params.valueForProperty("bookcase")) != null) {
            	MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(bookcaseId);
            	if (bookcase != null) {
                	// The default bookcase is refused with an alert, and no follow-up is
                	// scheduled.
                	if (bookcase == mBookcaseStorage.getDefaultBookcase()) {
                		alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_019, "기본 책장은 삭제할 수 없습니다."));
                		return;
                	}
	            	// 책장삭제 확인
	        		promptToRemoveBookcase(bookcase);
	        		// Follow-ups are only scheduled here, because they run or are cancelled once
	        		// the user answers the prompt.
	        		scheduleActionWhenDoneWithParams(params);
	        		scheduleScriptWhenDoneWithParams(params);
            	}
        	}
        	return;
    	}
    	else if (action.equals("update")) {
    		String formId;
    		// Update needs a "form" parameter whose data validates; that form supplies the
    		// bookcase identifier and the new title.
    		if (((formId = params.valueForProperty("form")) != null) && validateFormDataForIdentifier(formId)) {
    			HashMap<String,Object> formData = getFormDataForIdentifier(formId);
    			bookcaseId = NSDictionary.getStringForKey(formData, "bookcase");
    			MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(bookcaseId);
    			if (bookcase != null) {
    				bookcase.setTitle(NSDictionary.getStringForKey(formData, "title"));
    				bookcase.synchronize();
    				showMessage(BKResources.getLocalizedString(R.string.msg_mybooks_021, "책장 정보가 갱신되었습니다."));
    				scheduleActionWhenDoneWithParams(params);
    				// No confirmation is needed here, so each follow-up is scheduled and then
    				// performed at once.
    				performActionWhenDoneWithResult(null);
    				scheduleScriptWhenDoneWithParams(params);
    				performScriptWhenDoneWithResult(null);
    			}
    		}
    		return;
    	}
    	super.performAction(action, params);
    }
	
	protected DisplayUnit getDisplayUnitForBookcase(MyBooksItemList bookcase) {
		HashMap<String,Object> dictionary = new HashMap<String,Object>();
		// Cache key is the bookcase identifier prefixed with "BOOKCASES:", e.g. "b7" becomes
		// "BOOKCASES:b7"; a cached unit is returned unchanged.
		String identifier = String.format("BOOKCASES:%s", bookcase.getIdentifier());
		DisplayUnit unit = getCachedDisplayUnitForIdentifier(identifier);
		if (unit != null) {
			return unit;
		}
		dictionary.put("id", identifier);
		dictionary.put("bookcase", bookcase.getIdentifier());
		dictionary.put("value", bookcase.getIdentifier());
		dictionary.put("title", bookcase.getTitle());
		unit = new DisplayUnit(bookcase.getIdentifier(), "showcase", "bookcases", dictionary);
		cacheDisplayUnit(unit);
		return unit;
	}
	
	protected void promptToRemoveBookcase(MyBooksItemList bookcase) {
		String msg = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_018, "‘%s’ 책장을 삭제하시겠습니까?"), bookcase.getTitle());
		// Tag 1001 links this alert to didClickButtonAtIndex; "no" is passed first and "yes"
		// second, and the handler treats button index 1 as "yes".
		promptMessageWithNumber(1001,
			BKResources.getLocalizedString(R.string.alert_delete_bookcase, "책장 삭제 확인"),
			msg,
			BKResources.getLocalizedString(R.string.label_no, "아니오"),
			BKResources.getLocalizedString(R.string.label_yes, "예"),
			null);
		
		// Stored so the answer handler knows which bookcase to remove.
		mBookcaseToPrompt = bookcase;
	}
	
	@Override
	public void didClickButtonAtIndex(int buttonIndex, int alertTag) {
		// Alerts with other tags are ignored.
		if (alertTag == 1001) { // 책장삭제 확인
			if (buttonIndex == 1) { // 예
				removeCellForIdentifier(mBookcaseToPrompt.getIdentifier());
				performActionWhenDoneWithResult(null);
				performScriptWhenDoneWithResult(null);
				// The title is read from the object still held in mBookcaseToPrompt after it has
				// left storage.
				String msg = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_020, "‘%s’ 책장이 삭제되었습니다."), mBookcaseToPrompt.getTitle());
				showMessage(msg);
			}
			else {
				// 예약된 액션 및 스크립트 취소
				cancelScheduledActionWhenDone();
				cancelScheduledScriptWhenDone();
			}
			// Cleared for either answer so no later alert acts on this bookcase.
			mBookcaseToPrompt = null;
		}
	}
	
}
