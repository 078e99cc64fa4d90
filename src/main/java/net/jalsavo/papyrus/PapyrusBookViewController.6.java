package net.jalsavo.papyrus;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKImageLoader;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;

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
        BKAudioSession.Observer
{
    protected PapyrusBook mBook;
    protected PapyrusExamSection mExamSection;
    protected NSRange mPageRange;
    protected String mEpisode; // current episode identifier
    protected long mBeginLocation;
    protected int mOffsetBeforeRotation;
    protected long mLastLocation; // last moved location
    protected int mLastPageIndex; // last moved page index
    protected boolean mLockRotateLocation;
    protected boolean mLockSyncLocation;
    protected boolean mIgnoreLocation;
    protected Delegate mDelegate;

    protected boolean mUsesTimePoints;
    protected long mAvailableTimePoints;
    protected Date mUpdateDateForTimePoints;
    protected boolean mExhaustsTimePoints;

    protected PapyrusMediaSyncer mMediaSyncer;
    protected Timer mMediaSyncTimer;

    // to move location after confirmation
    protected long mLocationToUpdate;

    // views for book
    protected PapyrusBookView mBookView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusActionDispatcher mActionDispatcher;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusMessageView mMessageView;
    protected ArrayList<PapyrusLabel> mTimerLabels;
    protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;

    protected void stopMediaSyncTimer() {
        // mMediaSyncTimer must be non-null here. Setting it to null lets syncAudioWithParams start
        // a new timer later.
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    protected void handleMediaSyncTimer() {
        updateMediaSyncBlock();
    }

    protected void startScheduledTimers() {
        Date now = new Date();
        for ( PapyrusLabel label : mTimerLabels ) {
            HashMap<String, Object> timer = mTimersDict.get(label);
            // autoplay defaults to true. Labels with autoplay set to false keep their previous
            // startDate. Every label in mTimerLabels needs an entry in mTimersDict.
            if ( label.boolValueForProperty("autoplay", true) ) {
                timer.put("startDate", now);
            }
        }
    }

    protected boolean canAdvanceReadingStepToPage(int pageIndex) {
        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep readingStep = mBook.getReadingStepContainsLocation(location);
        // A move is allowed if the page has no reading step, if the step's position has already
        // reached the page, or if the target is exactly the next page. The next page is one step
        // ahead, or two when the book is two-sided; with mLastPageIndex 4 in a two-sided book,
        // only page 6 passes the last test.
        return (readingStep == null || readingStep.getPosition() >= location || pageIndex == (mLastPageIndex+(mBook.isTwoSided()?2:1)));
    }

    private void advanceReadingStepToPage(int pageIndex) {
        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep readingStep = mBook.getReadingStepContainsLocation(location);
        if ( readingStep != null && readingStep.getPosition() < location ) {
            int nextPageIndex = mLastPageIndex+(mBook.isTwoSided()?2:1);
            long nextLocation = mBook.getLocationOfPageAtIndex(nextPageIndex);
            // -1 means there is no page at that index, so the end of the book is used instead.
            if ( nextLocation == -1 ) {
                nextLocation = mBook.getVolume();
            }
            // Moves the step's position to the start of the next page, capped at the step's end.
            // For example, a step at 100 with length 50 and a next page at 180 gives position 150.
            readingStep.setPosition(Math.min(nextLocation, readingStep.getLocation()+readingStep.getLength()));
            mBook.setReadingStepsAltered();
        }
    }

    protected void generateCoverImage() {
        // Page view 0 may not exist yet, in which case no cover is made.
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(0);
        if ( pageView != null ) {
            mBook.setCoverImage(UIImage.getImageWithView(pageView));
        }
    }

    protected void openURLAtPageView(Uri url, PapyrusPageView pageView) {
        PapyrusAppDelegate appDelegate = ((PapyrusAppDelegate)BKAppDelegate.getSharedDelegate());
        if ( NSString.isEqualToString(url.getScheme(), "note") ) {
            String footnoteIdentifier = NSString.URLDecodedString(NSURL.getAbsoluteString(url));
            // Drops the first 5 characters, the length of "note:", leaving the footnote
            // identifier.
            footnoteIdentifier = footnoteIdentifier.substring(5);
            if ( footnoteIdentifier != null ) {
                pageView.setFootnoteIdentifier(footnoteIdentifier);
                pageView.setFootnoteVisible(true, true);
                setToolbarVisible(false, true);
                suspendOrResumeVisibleObjects();
            }
        }
        else if ( NSString.isEqualToString(url.getScheme(), "anchor") ) {
            String anchorId = NSString.URLDecodedString(NSURL.getAbsoluteString(url));
            // Drops the first 7 characters, the length of "anchor:", leaving the anchor id.
            anchorId = anchorId.substring(7);
            if ( anchorId != null ) {
                jumpToAnchor(anchorId, 0, true);
            }
        }
        else {
            appDelegate.openURL(url);
        }
    }

    protected void playAudioWithPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
        PapyrusAudioPlayerView audioPlayerView = PapyrusAudioPlayerView.loadFromXmlWithOwner(pageView);
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        audioPlayerView.setFilename(params.valueForProperty("filename"));
        audioPlayerView.setTime(mediaTime);
        audioPlayerView.setScript(params.valueForProperty("script"));
        audioPlayerView.setAlwaysShowsScript(params.boolValueForProperty("always-shows-script", false));
        audioPlayerView.setTheme(getThemeForBook());
        presentPopupView(audioPlayerView);
    }

    protected void playAudioWithParams(PapyrusActionParams params) {
        // filename takes precedence over url. With neither present, nothing plays and the UI is
        // left as it is.
        String filename = params.valueForProperty("filename", null/*defval*/);
        if ( filename != null ) {
            BKMediaTime mediaTime = new BKMediaTime();
            mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
            mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
            mAudioBar.playAudioNamed(filename, mediaTime, mBook);
            // Other UI elements are hidden without animation before the audio bar animates in.
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
        else {
            Uri url = params.URLForProperty("url");
            if ( url != null ) {
                BKMediaTime mediaTime = new BKMediaTime();
                mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
                mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
                mAudioBar.playAudioWithURL(url, mediaTime);
                hideAllUserInterfaceElementsAnimated(false);
                setAudioBarVisible(true, true);
            }
        }
    }

    protected void recordAudioWithPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
        PapyrusAudioRecorderView audioRecorderView = PapyrusAudioRecorderView.loadFromXmlWithOwner(pageView);
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));
        audioRecorderView.setFilename(params.valueForProperty("filename"));
        audioRecorderView.setTime(mediaTime);
        audioRecorderView.setCountsDown(params.boolValueForProperty("counts-down", false));
        audioRecorderView.setWarnSeconds(params.intValueForProperty("warn-seconds", 0));
        audioRecorderView.setLimitSeconds(params.intValueForProperty("limit-seconds", 0));
        audioRecorderView.setTheme(getThemeForBook());
        presentPopupView(audioRecorderView);
    }

    protected void syncAudioWithParams(PapyrusActionParams params) {
        long beginTime = 0;
        String mediaName = params.valueForProperty("filename", null/*default*/);
        PapyrusMediaSyncBlock mediaSyncBlock;
        // With no filename, the media of the syncer's first block is used; if there is none,
        // nothing plays.
        if ( mediaName == null ) {
            mediaSyncBlock = mMediaSyncer.getFirstBlock();
            if ( mediaSyncBlock != null ) {
                mediaName = mediaSyncBlock.getMediaName();
            }
        }
        if ( mediaName != null ) {
            beginTime = params.timeIntervalForProperty("begin-time");
            // The whole media is loaded and then seeked to beginTime. The syncer gets the same
            // time so highlighting starts in step with playback.
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);
            if ( beginTime > 0 ) {
                mAudioBar.setCurrentTime(beginTime);
            }
            mMediaSyncer.setTimeForMediaName(beginTime, mediaName);
            // Only one sync timer runs at a time, even if this is called repeatedly.
            if ( mMediaSyncTimer == null ) {
                startMediaSyncTimer();
            }
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        String filename = params.valueForProperty("filename");
        if ( filename != null ) {
            mVideoBar.playVideoNamed(filename, mBook);
            hideAllUserInterfaceElementsAnimated(false);
            setVideoBarVisible(true, true);
        }
        else {
            Uri url = params.URLForProperty("url");
            if ( url != null ) {
                mVideoBar.playVideoWithURL(url);
                hideAllUserInterfaceElementsAnimated(false);
                setVideoBarVisible(true, true);
            }
        }
    }

    protected void presentSbmlPopupViewForOwnerWithParams(PapyrusPageView pageView, PapyrusActionParams params) {
        PapyrusSbmlPopupView popupView = PapyrusSbmlPopupView.loadFromXmlWithOwner(pageView);
        String title = params.valueForProperty("title");
        if ( title != null ) {
            popupView.setTitle(title);
        }
        popupView.loadSectionForIdentifier(params.valueForProperty("section"));
        popupView.setTheme(getThemeForBook());
        presentPopupView(popupView);
    }

    protected void saveImageWithParams(PapyrusActionParams params) {
        String filename = params.valueForProperty("filename");
        String target = params.valueForProperty("target");
        if ( filename != null ) {
            UIImage image = mBook.getResourceLoader().loadImageNamed(filename);
            if ( image != null ) {
                saveImageToTarget(image, target);
            }
        }
        else {
            Uri url = params.URLForProperty("url");
            if ( url != null ) {
                freezeWithMessage(BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중..."));
                // The result may arrive off the main thread, so the UI work is posted back to it.
                // unfreeze runs whether or not an image was loaded.
                BKImageLoader.getSharedLoader().loadImageAtURL(url, new RunBlock() {
                    @Override
                    public void run(Object result) {
                        UIImage image = (UIImage) result;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                unfreeze();
                                if ( image != null ) {
                                    saveImageToTarget(image, target);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    protected void showBalloonWithParams(PapyrusActionParams params, PapyrusPageView pageView) {
        PapyrusBalloonView balloonView = new PapyrusBalloonView(this);
        balloonView.setDataSource(this);
        balloonView.setFontScale(getFontScaleForBook());
        balloonView.setMedia(params.valueForProperty("media"));
        balloonView.setStyle(params.valueForProperty("balloon-style"));
        balloonView.setText(params.valueForProperty("text"));
        balloonView.setSection(params.valueForProperty("section"));
        balloonView.setBook(mBook);
        balloonView.setRectFromActionDispatcher(mActionDispatcher.getRect());
        pageView.addView(balloonView);
        balloonView.showBalloon();
    }

    protected void didReachBeginOfFirstPage() {
        // Preview books never move to another item; they only show the first-page message.
        if ( !mBook.getType().equals("preview") && mDelegate.hasPrevItemForBookViewController(this) ) {
            boolean promptable = mDelegate.shouldPromptPrevItemForBookViewController(this);
            if ( !promptable ) {
                // Time points are stopped before control passes to the previous item.
                if ( mUsesTimePoints ) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
            }
            else {
                String message = BKResources.getLocalizedString(R.string.msg_book_010, "첫 페이지입니다. 이전 편을 보시겠습니까?");
                promptMessageWithNumber(
                        1005, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_open_prev_item, "이전 편 보기"),
                        BKResources.getLocalizedString(R.string.label_close_book, "나가기"), null);
            }
        }
        else {
            String message = BKResources.getLocalizedString(R.string.msg_book_011, "첫 페이지입니다.");
            showMessage(message);
        }
    }

    protected void didReachEndOfLastPage() {
        if ( !mBook.getType().equals("preview") && mDelegate.hasNextItemForBookViewController(this) ) {
            boolean promptable = mDelegate.shouldPromptNextItemForBookViewController(this);
            if ( !promptable ) {
                // Time points are stopped before control passes to the next item.
                if ( mUsesTimePoints ) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
            }
            else {
                String message = BKResources.getLocalizedString(R.string.msg_book_012, "마지막 페이지입니다. 다음 편을 보시겠습니까?");
                promptMessageWithNumber(
                        1006, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_open_next_item, "다음 편 보기"),
                        BKResources.getLocalizedString(R.string.label_close_book, "나가기"), null);
            }
        }
        else {
            // With no next item, or for a preview book, the reader is asked whether to close the
            // book instead of only being shown a message.
            String message = BKResources.getLocalizedString(R.string.msg_book_013, "마지막 페이지입니다. 그만 읽으시겠습니까?");
            promptMessageWithNumber(
                    1007, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_close_book, "나가기"), null);
        }
    }

    protected void addAudioObserver() {
        BKAppDelegate.getSharedDelegate().addAudioObserver(this);
    }

    protected void removeAudioObserver() {
        BKAppDelegate.getSharedDelegate().removeAudioObserver(this);
    }

    // MARK: Observer(BKAppDelegate)

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        if ( mUsesTimePoints ) {
            startUsingTimePoints();
        }
        // An exam is resumed only if it was paused; going to the background pauses any open exam
        // section.
        if ( hasPausedExam() ) {
            resumeExam();
        }
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        if ( mUsesTimePoints ) {
            stopUsingTimePoints();
        }
        if ( mExamSection != null ) {
            pauseExam();
        }
    }

    public void didUpdateLocationForEpisode(long location, String episodeId) {
        int oldPageIndex = mBook.getPageIndexForLocation(location);
        // The prompt appears only when the saved location falls on a different page. The location
        // is kept in mLocationToUpdate so it can be applied after confirmation.
        if ( !mIgnoreLocation && oldPageIndex != mBookView.getCurrentPage() ) {
            mLocationToUpdate = location;
            String message = BKResources.getLocalizedString(R.string.msg_book_003, "최근에 읽던 페이지로 이동하시겠습니까?");
            promptMessageWithNumber(1002, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        }
    }

    public void didUpdateMarks(ArrayList<PapyrusMark> marks) {
        // Marks are reloaded only while the marks view is fully opaque. Highlights, memo buttons
        // and the bookmark are refreshed regardless.
        if ( mMarksView.getAlpha() == 1.0f ) {
            mMarksView.reloadMarks();
        }
        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        fixBookmarkVisibleAnimated(true/*animated*/);
    }

    public void didUpdatePoints() {
        if ( mUsesTimePoints ) {
            // Points are converted to milliseconds with long arithmetic, so 30 points give 30000.
            // When the total is 0 or less, the update date and the exhausted flag stay as they
            // were.
            mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this)*1000L;
            if ( mAvailableTimePoints > 0 ) {
                mUpdateDateForTimePoints = new Date();
                mExhaustsTimePoints = false;
            }
        }
    }

    public void freezeWithMessage(String message) {
        if ( mMessageView != null ) {
            mMessageView.setMessage(message);
            mMessageView.setFrame(getRootView().getBounds());
            getRootView().addView(mMessageView);
        }
    }

    public void unfreeze() {
        if ( mMessageView != null ) {
            // The message view is removed after 100 ms rather than at once.
            BaseKit.performBlockAfterDelay(100, new Runnable() {
                @Override
                public void run() {
                    mMessageView.removeFromSuperview();
                }
            });
        }
    }

    // MARK: DataSource(PapyrusBookView)

    @Override
    public int getNumberOfPagesInBookView(BKBookView bookView) {
        // The page count is the length of mPageRange, narrowed to int.
        return (int)mPageRange.length;
    }

    @Override
    public int getNumberOfSidesInBookView(BKBookView bookView) {
        return mBook.isTwoSided() ? 2 : 1;
    }

    @Override
    public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int index) {
        // Reuse works only when the identifier matches the one given to the PapyrusPageView
        // constructor below.
        PapyrusPageView pageView = (PapyrusPageView) bookView.dequeueReuablePageViewWithIdentifier("PapyrusPageView");
        if ( pageView == null ) {
            pageView = new PapyrusPageView(this, "PapyrusPageView");
        }
        return pageView;
    }

    @Override
    public BKBookPageView getEmptyPageViewForBookView(BKBookView bookView) {
        // Empty page views get no reuse identifier.
        PapyrusPageView pageView = new PapyrusPageView(this, null/*reuseIdentifier*/);
        return pageView;
    }

    // MARK: Delegate(PapyrusBookView)

    @Override
    public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int pageIndex, boolean fromUser) {
        // pageIndex is relative to the book view's first page; oldPageIndex is the absolute page
        // index used for locations and reading steps.
        int oldPageIndex = pageIndex + mBookView.getFirstPage();
        // When the move is refused, mLastLocation, mLastPageIndex and the rotation and sync locks
        // are all left unchanged.
        if ( !canAdvanceReadingStepToPage(oldPageIndex) ) {
            String message = BKResources.getLocalizedString(R.string.msg_book_006, "학습한 내용이 아닙니다.");
            promptMessageWithNumber(1003, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                    null, BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        }
        else {
            // Scheduled objects are deactivated only when the page actually changes, not when the
            // same page is reported again.
            if ( oldPageIndex != mLastPageIndex ) {
                deactivateScheduledObjects();
            }
            // A location before mBeginLocation is never recorded; pages before it count as
            // mBeginLocation.
            mLastLocation = Math.max(mBook.getLocationOfPageAtIndex(oldPageIndex), mBeginLocation);
            mLastPageIndex = oldPageIndex;
            // mOffsetBeforeRotation is reset to this same value below. A location equal to it is
            // not saved as a recent location.
            if ( mLastLocation != 2147483646 ) {
                mBook.setRecentLocationForEpisode(mLastLocation, null/*no episode*/);
                if ( mEpisode != null ) {
                    // ensures to update last location in episode
                    long lastLocationInEpisode = getLocationForEpisode(mEpisode);
                    // Keeps the recorded episode location between lastLocationInEpisode and
                    // lastLocationInEpisode plus the episode volume. For example, with a last
                    // location of 1000 and a volume of 500: a location of 1200 stays 1200, 1800
                    // becomes 1500 and 800 becomes 1000.
                    long beginLocationInEpisode = Math.min(lastLocationInEpisode + getVolumeForEpisode(mEpisode), Math.max(lastLocationInEpisode, mLastLocation));
                    mBook.setRecentLocationForEpisode(beginLocationInEpisode, mEpisode);
                }
            }
            // When the last page is reached, the final location (volume minus 1) is saved so the
            // book reads as finished. Preview books are excluded.
            if ( !mBook.getType().equals("preview") && mBookView.reachesLastPage() ) {
                if ( mEpisode != null ) {
                    long localVolume = getVolumeForEpisode(mEpisode);
                    // An episode with zero volume would give -1, so it is skipped.
                    if ( localVolume > 0 ) {
                        mBook.setRecentLocationForEpisode(localVolume-1/*last location*/, mEpisode);
                    }
                }
                else {
                    mBook.setRecentLocationForEpisode(mBook.getVolume()-1/*last location*/, null);
                }
            }
            activateVisibleObjects();
            scheduleToDeactivateVisibleObjects();
            // This runs after mLastPageIndex is updated, so the reading step is pushed to the page
            // or spread after the one now shown. canAdvanceReadingStepToPage above ran while
            // mLastPageIndex still held the previous page.
            advanceReadingStepToPage(mLastPageIndex);
            reloadVisibleSearchResults();
            redrawVisibleContentViewAtPageIndex(pageIndex);
            updateContentsButtons();
            mToolbar.updatePageInfo();
            fixBookmarkVisibleAnimated(fromUser);
            // Moves caused by rotation do not charge time points.
            if ( mUsesTimePoints && !mLockRotateLocation ) {
                verifyTimePoints();
            }
            if ( mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync() ) {
                // Audio is re-synced to the new page only while it is playing, and not when this
                // move came from the sync itself or from a rotation.
                if ( !mLockSyncLocation && !mLockRotateLocation && mAudioBar.isPlaying() ) {
                    clearHighlightOnCurrentSyncBlock();
                    syncMediaForCurrentPage();
                }
            }
            // The cover is taken from page 0 the first time it is shown, and only if the book has
            // no cover yet.
            if ( oldPageIndex == 0 && !mBook.hasCoverImage() ) {
                generateCoverImage();
            }
            startScheduledTimers();
            // The rotation offset survives only the move that the rotation caused.
            if ( !mLockRotateLocation ) {
                mOffsetBeforeRotation = 2147483646;
            }
            // Both locks apply to a single move and are cleared after every accepted move.
            mLockRotateLocation = false;
            mLockSyncLocation = false;
            mDelegate.bookViewControllerDidMoveToLocation(this, mLastLocation);
        }
    }

    @Override
    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
        didReachBeginOfFirstPage();
    }

    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
        didReachEndOfLastPage();
    }
}
