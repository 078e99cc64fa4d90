/*
 * Handles the bookcase actions fired from the My Books store view, and passes every other action
 * and alert to the parent controller. Adding and updating read a validated form, change the
 * bookcase, then run the scheduled follow-up action and script at once. Removal is two-step:
 * promptToRemoveBookcase shows alert 2001 and remembers the bookcase in mBookcaseToPrompt.
 * didClickButtonAtIndex then removes it on confirmation and runs the follow-ups scheduled earlier.
 * Follow-ups for add and remove carry the bookcase identifier under the "bookcase" key of
 * mParamsWhenDone.
 */
package net.jalsavo.storebase;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MyBooksViewBaseController extends StoreViewBaseController {
    /**
     * Bookcase waiting on the removal confirmation; set after alert 2001 is shown and reset to
     * null when any button of that alert is clicked.
     */
    protected MyBooksItemList mBookcaseToPrompt;

    public MyBooksViewBaseController(MainViewBaseController viewController) {
        super(viewController);
    }

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "mybooksview_controller_tablet" : "mybooksview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "mybooks";
    }

    @Override
    protected void didFireAction(String actionId, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        // The form is named by the "form" action param; if that is missing or the form fails
        // validation, nothing happens and no follow-up runs.
        if (actionId.equals("bookcase-add")) {
            String formIdentifier = actionParams.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeBaseView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                if (storeBaseView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String,Object> formData = storeBaseView.getFormDataForIdentifier(formIdentifier);
                    // The new bookcase gets a time-based identifier and is synchronized before the
                    // storage sees it.
                    MyBooksItemList bookcase = new MyBooksItemList(getIdentifierForNewBookcase(), getBooksStorage());
                    bookcase.setTitle(NSDictionary.getStringForKey(formData, "title"));
                    bookcase.synchronize();
                    getBookcaseStorage().addBookcase(bookcase);

                    // Adding finishes immediately, so the follow-ups are scheduled and then
                    // performed right away; the bookcase is passed so the follow-up params include
                    // its identifier.
                    scheduleActionWhenDoneWithParams(actionParams, bookcase);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(actionParams);
                    performScriptWhenDoneWithResult(null);
                }
            }
        }
        else if (actionId.equals("bookcase-remove")) {
            MyBooksItemList bookcase = getBookcaseForParams(actionParams);
            if (bookcase != null) {
                // Identity check against the storage's default bookcase, which only gets a warning
                // and is never removed here.
                if (bookcase == getBookcaseStorage().getDefaultBookcase()) {
                    alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_019, "기본 책장은 삭제할 수 없습니다."));
                }
                else {
                    // Only prompts; the scheduled action and script are performed later in
                    // didClickButtonAtIndex, and only if the user confirms.
                    promptToRemoveBookcase(bookcase);
                    scheduleActionWhenDoneWithParams(actionParams, bookcase);
                    scheduleScriptWhenDoneWithParams(actionParams);
                }
            }
        }
        else if (actionId.equals("bookcase-update")) {
            String formIdentifier = actionParams.valueForProperty("form");
            if (formIdentifier != null) {
                StoreBaseView storeBaseView = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                if (storeBaseView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String,Object> formData = storeBaseView.getFormDataForIdentifier(formIdentifier);
                    // Unlike removal, the target bookcase comes from the form's "bookcase" field;
                    // an unknown identifier silently skips the update and its follow-ups.
                    MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(NSDictionary.getStringForKey(formData, "bookcase"));
                    if (bookcase != null) {
                        bookcase.setTitle(NSDictionary.getStringForKey(formData, "title"));
                        bookcase.synchronize();

                        showMessage(BKResources.getLocalizedString(R.string.msg_mybooks_021, "책장 정보가 갱신되었습니다."));

                        // Uses the parent's scheduling without a bookcase, so no "bookcase" key is
                        // added here.
                        scheduleActionWhenDoneWithParams(actionParams);
                        performActionWhenDoneWithResult(null);
                        scheduleScriptWhenDoneWithParams(actionParams);
                        performScriptWhenDoneWithResult(null);
                    }
                }
            }
        }
        else {
            super.didFireAction(actionId, actionDispatcher, actionParams);
        }
    }

    /**
     * The parent schedules first; then a new map gets "bookcase" and any existing mParamsWhenDone
     * entries are copied over it, so a "bookcase" key already there wins. The bookcase must be
     * non-null because its identifier is read.
     */
    public void scheduleActionWhenDoneWithParams(PapyrusActionParams actionParams, MyBooksItemList bookcase) {
        super.scheduleActionWhenDoneWithParams(actionParams);

        HashMap<String,Object> params = new HashMap<>();
        params.put("bookcase", bookcase.getIdentifier());
        if (mParamsWhenDone != null) {
            params.putAll(mParamsWhenDone);
        }
        mParamsWhenDone = params;
    }

    public MyBooksItemList getBookcaseForParams(PapyrusActionParams actionParams) {
        MyBooksItemList bookcase = null;
        // Returns null when the "bookcase" param is absent; otherwise returns whatever the storage
        // lookup gives for that identifier.
        String bookcaseName = actionParams.valueForProperty("bookcase");
        if (bookcaseName != null) {
            bookcase = getBookcaseStorage().getBookcaseForIdentifier(bookcaseName);
        }
        return bookcase;
    }

    public String getIdentifierForNewBookcase() {
        // The identifier is the current date and time in NSDate's string form.
        return NSDate.getStringValue(new Date());
    }

    public void promptToRemoveBookcase(MyBooksItemList bookcase) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_018, "'%s' 책장을 삭제하시겠습니까?"), bookcase.getTitle());
        // Alert id 2001 links this prompt to didClickButtonAtIndex; "no" is passed before "yes",
        // and the handler treats button index 1 as the confirmation.
        promptMessageWithNumber(2001,
                BKResources.getLocalizedString(R.string.alert_delete_bookcase, "책장 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);
        mBookcaseToPrompt = bookcase;
    }

    @Override
    public void didClickButtonAtIndex(int buttonIndex, int alertId) {
        if (alertId == 2001) {
            // On confirmation the stored bookcase is removed and the pending follow-ups run; its
            // title is still readable afterwards for the result message.
            if (buttonIndex == 1) {
                getBookcaseStorage().removeBookcase(mBookcaseToPrompt);
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
                String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_020, "'%s' 책장이 삭제되었습니다."), mBookcaseToPrompt.getTitle());
                showMessage(message);
            }
            // Cleared for every button, so declining drops the pending bookcase and the scheduled
            // follow-ups are never performed by this handler.
            mBookcaseToPrompt = null;
        }
        else {
            // Alerts other than 2001 belong to the parent.
            super.didClickButtonAtIndex(buttonIndex, alertId);
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
