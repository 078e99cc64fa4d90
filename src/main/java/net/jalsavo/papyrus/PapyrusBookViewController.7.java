package net.jalsavo.papyrus;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIPasteboard;
import net.jalsavo.papyrus.basekit.UIView;

public class PapyrusBookViewController extends BKViewController implements
        PapyrusBookView.DataSource,
        PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate,
        PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate,
        PapyrusAudioPlayerView.Delegate,
        PapyrusBookPopupView.Delegate,
        PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate,
        PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource,
        PapyrusSearchView.Delegate,
        BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate,
        PapyrusTextToSpeech.Delegate,
        PapyrusBlindControlView.Delegate,
        PapyrusBookSettingsView.Delegate,
        BKAudioSession.Observer {

    protected PapyrusBook mBook;
    protected PapyrusBookView mBookView;
    protected PapyrusContentsView mContentsView;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusHighlight mCurrentHighlight;
    protected Delegate mDelegate;
    protected PapyrusSearchView mSearchView;
    protected String mDeferredKeyword;
    protected ArrayList<NSRange> mSearchResults;
    protected ArrayList<NSRange> mVisibleSearchResults;
    protected PapyrusTextSearcher mTextSearcher;
    protected NSOperationQueue mOperationQueue;
    protected String mEpisode;
    protected long mLastLocation;
    protected boolean mMovePageWhileScrolling;
    protected int mScrollThumbPage;
    protected ArrayList<PapyrusObject> mObjectCache;
    protected Timer mMediaSyncTimer;

    @Override
    public void bookViewWillBeginDragging(BKBookView bookView) {
        // Dragging hides the bookmark and any open footnote, both animated.
        mBookView.setBookmarkVisible(false, true);
        mBookView.hideFootnoteAnimated(true);
    }

    @Override
    public void bookViewDidEndDragging(BKBookView bookView) {
        this.hideAllUserInterfaceElementsAnimated(true);
    }


    @Override
    public void bookViewWillBeginAnimation(BKBookView bookView) {
        this.hideAllUserInterfaceElementsAnimated(true);
        mBookView.setBookmarkVisible(false, true);
    }


    @Override
    public void bookViewDidTapWithGestureRecognizer(BKBookView bookView, UIGestureRecognizer gesture) {
        // A tap with any interface element shown hides them all; otherwise it brings up the
        // toolbar and status bar.
        if (this.hasActiveUserInterfaceElements()) {
            this.hideAllUserInterfaceElementsAnimated(true);
        } else {
            this.setToolbarVisible(true, true);
            this.setStatusBarVisible(true, true);
        }

        this.suspendOrResumeVisibleObjects();
    }


    /**
     * Hands back a cached view only when it has the same type, a non-null view and isEqualToObject
     * holds. The view is rebound to the new object and helper and detached from its old superview.
     * Null means no cached view matched.
     */
    @Override
    public PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject object, PapyrusObjectHelper helper) {
        // 캐시된 객체 중 같은 객체의 뷰가 있으면 그 뷰를 재사용한다.

        for (PapyrusObject theObject : mObjectCache) {
            String type = theObject.getType();
            if (!type.equals(object.getType()))
                continue;

            PapyrusObjectView objectView = (PapyrusObjectView) theObject.getView();
            if (objectView == null)
                continue;

            if (!objectView.isEqualToObject(object))
                continue;

            objectView.replaceObject(object, helper);
            objectView.removeFromSuperview();
            // Removing from mObjectCache inside the for-each loop works only because the method
            // returns right after. Continuing the loop after this remove would throw
            // ConcurrentModificationException.
            mObjectCache.remove(theObject);

            return objectView;
        }

        return null ;
    }

    /**
     * Only the matches currently marked on screen are given as selection ranges, not every search
     * result.
     */
    @Override
    public int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView) {
        return mVisibleSearchResults.size();
    }

    @Override
    public NSRange bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index) {
        return mVisibleSearchResults.get(index);
    }

    @Override
    public boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event) {
        // The book view takes touches only while the contents view is not fully opaque.
        return (mContentsView.getAlpha() != 1.0f);
    }

    @Override
    public void bookViewDidBeginSelection(PapyrusBookView bookView) {
        this.hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        mDelegate.bookViewControllerDidSaveMark(this, highlight);
    }

    @Override
    public void bookViewDidClickHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        this.hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void bookViewDidRequestToPresentMemoViewWithHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
        this.hideAllUserInterfaceElementsAnimated(true);
        this.presentMemoViewWithHighlight(highlight);
    }

    @Override
    public void bookViewDidRequestToPresentShareViewWithText(PapyrusBookView bookView, String text) {
        if (!mBook.isShareable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다."));
            return;
        }

        this.hideAllUserInterfaceElementsAnimated(true);
        this.presentShareViewWithText(text);
    }

    @Override
    public void bookViewDidSearchText(PapyrusBookView bookView, String text, String source) {
        if (!mBook.isSearchable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_007, "검색이 불가능한 도서입니다."));
            return;
        }

        // Long selections are cut to their first 20 characters before being used as the search
        // keyword.
        int maxCount = 20;
        String query = text.length() > maxCount ? text.substring(0, maxCount) : text;

        // The category is set before search() so that a query reading mSearchView's category uses
        // this source.
        mSearchView.setCategory(source);

        mSearchView.getSearchBar().setKeyword(query);
        mSearchView.getSearchBar().search();

        // The panels are switched only when the search view is not already open, so a repeat
        // search leaves the current layout as it is.
        if (!this.isSearchViewVisible()) {
            this.setSearchViewVisible(true, true);
            this.setStatusBarVisible(true, true);
            this.setToolbarVisible(false, true);
            this.setSettingsViewVisible(false, true);
        }
        this.suspendOrResumeVisibleObjects();
    }

    @Override
    public void bookViewDidCopyText(PapyrusBookView bookView, String text) {
        if (!mBook.isCopyable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
            return;
        }

        // At most 400 characters are copied, plus "..." when cut. A 1000-character selection
        // yields 403 characters.
        String theText;
        int maxLength = 400;
        if (text.length() > maxLength) {
            theText = text.substring(0, maxLength);
            theText = String.format("%s...", theText);
        } else {
            theText = text;
        }

        // 클립보드로 복사한다.
        UIPasteboard.setString(theText);
    }

    @Override
    public void bookViewDidFireAction(PapyrusBookView bookView, String actionId, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams params) {
        this.performAction(actionId, actionDispatcher, params);
    }

    @Override
    public void bookViewObjectViewWillMaximizeContent(PapyrusBookView bookView, PapyrusObjectView objectView) {
        this.hideAllUserInterfaceElementsAnimated(true);
        mBookView.cancelSelection();
    }

    @Override
    public void bookViewDidClickBookmarkView(PapyrusBookView bookView) {
        this.toggleCurrentPageBookmark();
    }

    @Override
    public void bookViewAddOperation(PapyrusBookView bookView, Runnable operation) {
        mOperationQueue.addOperation(operation);
    }

    /**
     * @Override PapyrusContentsViewDelegate
     */
    @Override
    public void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location) {
        // A failed jump leaves the contents view and bars as they are. The toolbar hide is
        // animated only on tablets.
        if (this.jumpToLocation(location, false)) {
            this.setToolbarVisible(false, BaseKit.isTablet());
            this.setStatusBarVisible(false, true);
            this.dismissContentsViewAnimated(true);
        }
    }
    @Override
    public void contentsViewDidRequestToClose(PapyrusContentsView contentsView) {
        this.dismissContentsViewAnimated(true);
    }

    /**
     * @Override PapyrusThumbnailsViewDelegate
     */
    @Override
    public void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView thumbnailsView, long location) {
        if (this.jumpToLocation(location, false)) {
            this.setToolbarVisible(false, BaseKit.isTablet());
            this.setStatusBarVisible(false, true);
            this.dismissContentsViewAnimated(true);
        }
    }
    @Override
    public void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView thumbnailsView) {
        this.dismissThumbnailsViewAnimated(true);
    }

    /**
     * @Override PapyrusMarksViewDelegate
     */
    @Override
    public void marksViewDidSelectItemOfLocation(PapyrusMarksView marksView, long location) {
        if (this.jumpToLocation(location, false)) {
            this.setToolbarVisible(false, BaseKit.isTablet());
            this.setStatusBarVisible(false, true);
            this.dismissMarksViewAnimated(true);
        }
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark) {
        // Deleting a highlight affects drawn highlights and memo buttons. Any other mark only
        // affects the bookmark indicator.
        if (mark instanceof PapyrusHighlight) {
            mBookView.redrawHighlights();
            mBookView.reloadMemoButtons();
        } else {
            this.fixBookmarkVisibleAnimated(true);
        }
    }

    @Override
    public void marksViewDidRequestToClose(PapyrusMarksView marksView) {
        this.dismissMarksViewAnimated(true);
    }

    /**
     * @Override PapyrusBookViewMediaBarDelegate
     */
    @Override
    public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar mediaBar, boolean success) {
        // Advancing to the next sync block needs a running sync timer and a successful finish, and
        // the bar must be the audio bar. A finishing video bar never advances it.
        if (mMediaSyncTimer != null && success && mediaBar == mAudioBar) {
            this.moveToNextMediaSyncBlock();
        }
    }

    @Override
    public void mediaBarDidRequestToClose(PapyrusBookViewMediaBar mediaBar) {
        this.setVisibleForMediaBar(false, mediaBar, true);
    }

    /**
     * @Override PapyrusBookPopupViewDelegate
     */
    @Override
    public void popupViewDidRequestToClose(PapyrusBookPopupView popupView) {
        this.setToolbarVisible(false, BaseKit.isTablet());
        this.setStatusBarVisible(false, true);
        // Visible objects are updated before the popup is dismissed.
        this.updateVisibleObjects();
        this.dismissPopupViewAnimated(true);
    }

    @Override
    public String balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView balloonView, String key, String style) {
        return mBook.getValueForProperty(key, style);
    }

    /**
     * The cover is counted only when there is no episode and the book has a cover, and then it is
     * left out of the total. With a cover and 11 pages: the total is 10, page 0 shows the cover
     * label, and page 5 shows "5/10 - 50%". Without a cover and 10 pages, page 0 shows "1/10 -
     * 10%".
     */
    @Override
    public ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int pageIndex) {
        boolean includeCover = (mEpisode != null) ? false : mBook.hasCover();
        int numberOfPages = mBookView.getNumberOfPages();
        if (includeCover) {
            numberOfPages -= 1;
        }

        int pageIndex2 = includeCover ? pageIndex : pageIndex + 1;
        float progress = (float) pageIndex2 / (float) numberOfPages;
        // The percentage is truncated, not rounded: page 1 of 3 shows 33%. A cover-only book gives
        // 0/0f, which is NaN and casts to 0, but that page takes the cover label anyway.
        int percent = (int) (progress * 100.0f);

        String pageTitle = mBook.getTitleForPageAtIndex(pageIndex);
        String progressString = String.format("%d/%d - %d%%", pageIndex2, numberOfPages, percent);

        String text0 = pageTitle;
        String text1;
        // This tests hasCover() rather than includeCover. With an episode, pageIndex2 is at least
        // 1, so the cover label never appears.
        if (mBook.hasCover() && pageIndex2 == 0) {
            text1 = BKResources.getLocalizedString(R.string.label_book_cover, "표지");
        } else {
            text1 = progressString;
        }

        return NSArray.getArrayWithObjects(new String[]{text0, text1});
    }

    @Override
    public void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar) {
        // With mMovePageWhileScrolling set, the book pages live in skimming mode while the slider
        // is dragged. Otherwise only mScrollThumbPage is tracked and applied when the drag ends.
        // Seeding it with the current absolute page means a drag that never moves lands where it
        // started.
        int currentPage = mBookView.getFirstPage() + mBookView.getCurrentPage();

        if (mMovePageWhileScrolling)
            mBookView.setSkimmingMode(true);
        else
            mScrollThumbPage = currentPage;

        this.setSettingsViewVisible(false, true);
        this.setSearchViewVisible(false, true);
    }

    @Override
    public void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar) {
        // The location from before the drag goes into history, ahead of the deferred jump below.
        this.pushLocationToHistory(mLastLocation);

        if (mMovePageWhileScrolling)
            mBookView.setSkimmingMode(false);
        else
            this.setCurrentPage(mScrollThumbPage, false);
    }

    @Override
    public void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int sliderPage) {
        // The slider reports a page relative to getFirstPage(). mScrollThumbPage and
        // setCurrentPage use the absolute page.
        int currentPage = mBookView.getFirstPage() + sliderPage;

        if (mMovePageWhileScrolling)
            this.setCurrentPage(currentPage, false);
        else
            mScrollThumbPage = currentPage;
    }

    @Override
    public int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar bookViewToolbar) {
        return mBookView.getNumberOfPages();
    }

    @Override
    public int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar bookViewToolbar) {
        return mBookView.getCurrentPage();
    }

    /**
     * @Override PapyrusMemoViewDelegate
     */
    @Override
    public void memoViewDidRequestToDelete(PapyrusMemoView memoView) {
        // mCurrentHighlight holds the highlight while prompt 1001 is shown; the prompt call itself
        // carries no highlight.
        mCurrentHighlight = memoView.getHighlight();

        String msg = BKResources.getLocalizedString(R.string.msg_book_002, "메모를 삭제합니다."),
                title = BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                cancelTitle = BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                okTitle = BKResources.getLocalizedString(R.string.label_delete, "삭제");
        this.promptMessageWithNumber(1001, title, msg, cancelTitle, okTitle, null);
    }

    @Override
    public void memoViewDidRequestToShare(PapyrusMemoView memoView) {
        PapyrusHighlight highlight = memoView.getHighlight();
        String sourceText = mBook.getTextInRange(highlight.getRange());
        String shareText = mBookView.getShareTextForBookText(sourceText, memoView.getNoteText());
        this.presentShareViewWithText(shareText);
    }

    @Override
    public void memoViewDidRequestToClose(PapyrusMemoView memoView) {
        PapyrusHighlight highlight = memoView.getHighlight();

        // The note text of the highlight must be non-null, since equals is called on it. An edited
        // note is marked "local" and flags the book's marks as changed.
        if (!highlight.getNoteText().equals(memoView.getNoteText())) {
            highlight.setNoteText(memoView.getNoteText());
            highlight.setSource("local");
            mBook.setMarksAltered();
        }

        // A highlight made just for this memo is removed when the memo is closed empty. This uses
        // the note text as updated above.
        if (mBookView.isHighlightingForMemo()) {
            if (highlight.getNoteText().length() == 0)
                mBook.removeMark(highlight);
            mBookView.setHighlightingForMemo(false);
        }

        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();

        this.dismissMemoViewAnimated(true);
    }


    /**
     * @Override PapyrusShareViewDelegate
     */
    @Override
    public void shareViewDidRequestToShareText(PapyrusShareView shareView, String text, String from) {
        // 먼저 공유 권한을 체크한다.
        if (!mBook.isShareable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다."));
        } else {
            this.shareTextViaService(text, from);
            this.dismissShareViewAnimated(true);
        }
    }

    @Override
    public void shareViewDidRequestToCopyText(PapyrusShareView shareView, String text) {
        if (!mBook.isCopyable()) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
        } else {
            // Same cap as a direct copy: 400 characters plus "..." when longer.
            String theText;
            int maxLength = 400;
            if (text.length() > maxLength) {
                theText = text.substring(0, maxLength);
                theText = String.format("%s...", theText);
            } else {
                theText = text;
            }

            UIPasteboard.setString(theText);

            this.dismissShareViewAnimated(true);
        }
    }

    @Override
    public void shareViewDidRequestToClose(PapyrusShareView shareView) {
        this.dismissShareViewAnimated(true);
    }

    /**
     * @Override PapyrusSearchViewDatasource
     */
    @Override
    public int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView) {
        return mSearchResults.size();
    }

    @Override
    public UIView searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        PapyrusSearchResultTableViewCell cell;
        String identifier = "PapyrusSearchResultTableViewCell";
        cell = (PapyrusSearchResultTableViewCell) mSearchView.getResultList().getResultTable()
                .dequeueReusableCellWithIdentifier(identifier);
        if (cell == null) {
            cell = PapyrusSearchResultTableViewCell.loadFromXml();
        }

        NSRange range = mSearchResults.get(index);
        cell.setBook(mBook);
        cell.setLocation((int) range.location);
        cell.setTheme(this.getThemeForBook());
        cell.setOrientation(mBook.getOrientation());

        return cell;
    }

    @Override
    public float searchViewGetSearchResultHeightForRowAtIndex(PapyrusSearchView searchView, int index) {
        return PapyrusSearchResultTableViewCell.heightFromXml();
    }

    @Override
    public void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        NSRange range = mSearchResults.get(index);

        // History gets the location from before the jump, so it must be pushed before setLocation.
        this.pushLocationToHistory(mLastLocation);
        this.setLocation(range.location, false);

        // getPageIndexForLocation is absolute, and the book view counts from getFirstPage(). The
        // visible matches are reloaded and redrawn here only when the result is on the page
        // already shown.
        int localPageIndex = mBook.getPageIndexForLocation(range.location) - mBookView.getFirstPage();

        if (localPageIndex == mBookView.getCurrentPage()) {
            this.reloadVisibleSearchResults();
            this.redrawVisibleContentViewAtPageIndex(localPageIndex);
        }

        this.hideAllUserInterfaceElementsAnimated(true);

        this.suspendOrResumeVisibleObjects();
    }

    @Override
    public void searchViewDidTabForCategory(PapyrusSearchView searchView, String category) {
        String keyword = searchView.getSearchBar().getKeyword();
        this.searchKeyword(keyword, category);
    }

    @Override
    public void searchViewDidRequestToClose(PapyrusSearchView searchView) {
        this.setSearchViewVisible(false, true);
        this.suspendOrResumeVisibleObjects();
    }

    /**
     * @Override BKSearchBarDelegate
     */
    @Override
    public void searchBarDidQueryKeyword(BKSearchBarView searchBar, String keyword) {
        String category = mSearchView.getCategory();
        this.searchKeyword(keyword, category);
    }

    @Override
    public void searchBarDidClearKeyword(BKSearchBarView searchBar) {
        // 만약 검색중이면, 검색을 중단한다.
        if (mTextSearcher.isSearching()) {
            // The deferred keyword is cleared before cancelling. Otherwise
            // textSearcherDidFinishSearching would start it once the cancel completes.
            mDeferredKeyword = null;
            mTextSearcher.cancelSearching();
        }

        // 현재 표시된 검색결과를 지운다.
        this.removeVisibleSearchResults();
        // The current page is redrawn so the removed matches disappear at once.
        this.redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());

        // 모든 검색 결과를 삭제한다.
        mSearchResults.clear();
        mSearchView.getResultList().reloadData();
    }

    /**
     * @Override PapyrusTextSearcherDelegate
     */
    @Override
    public void textSearcherDidFindTextAtRange(PapyrusTextSearcher searcher, NSRange range) {
        // The range is appended before the list is told about it, because the list reads row
        // size() - 1 back from mSearchResults.
        mSearchResults.add(range);
        mSearchView.getResultList().addResultAtIndex(mSearchResults.size() - 1);
    }

    /**
     * Old results are cleared before reloadData so the list starts empty for the new search.
     */
    @Override
    public void textSearcherDidStartSearching(PapyrusTextSearcher searcher) {
        // initialize variables
        mSearchResults.clear();

        // remove results
        this.removeVisibleSearchResults();
        this.redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());

        // update table
        mSearchView.getResultList().reloadData();
    }

    @Override
    public void textSearcherDidFinishSearching(PapyrusTextSearcher searcher, boolean cancelled) {
        // A cancelled search shows no "no results" alert; it only starts the keyword that was
        // waiting for the cancel to finish.
        if (cancelled) {
            // 진행중인 검색의 취소가 완료되었기 때문에 새로운 검색이 있다면, 시작한다.
            if (mDeferredKeyword != null) {
                mTextSearcher.searchText(mDeferredKeyword);

                // 새로운 검색이 시작되었으니 보류 중인 키워드를 초기화한다.
                mDeferredKeyword = null;
            }
            return;
        }

        if (mSearchResults.size() == 0) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_search_001, "검색 결과가 없습니다."));

        }

        if (this.hasVisibleSearchResults())
            this.redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
    }

    /**
     * Font size is per book, while the scales below come from the shared settings.
     */
    @Override
    public float getFontSizeForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return mBook.getFontSize();
    }
    @Override
    public float getFontScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    @Override
    public float getSpacingScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getSpacingScale();
    }

    @Override
    public float getMarginScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getMarginScale();
    }

    @Override
    public String getThemeForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return this.getThemeForBook();
    }

    @Override
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView settingsView) {
        // A turn effect set on the book overrides the shared setting.
        if (mBook.getTurnEffect() != null)
            return mBook.getTurnEffect();
        else
            return PapyrusBookSettings.getSharedSettings().getTurnEffect();
    }
    @Override
    public float getBrightnessForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getBrightness();
    }

    @Override
    public boolean isAutoPageTurnForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().isAutoPageTurn();
    }

    @Override
    public boolean isAutoSyncForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().isAutoSync();
    }

    @Override
    public void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView settingsView, float fontScale) {
        PapyrusBookSettings.getSharedSettings().setFontScale(fontScale);
    }

    @Override
    public void bookSettingsViewDidChangeSpacingScale(PapyrusBookSettingsView settingsView, float spacingScale) {
        PapyrusBookSettings.getSharedSettings().setSpacingScale(spacingScale);
    }

    @Override
    public void bookSettingsViewDidChangeMarginScale(PapyrusBookSettingsView settingsView, float marginScale) {
        PapyrusBookSettings.getSharedSettings().setMarginScale(marginScale);
    }

}
