package net.jalsavo.papyrus;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Data source and delegate for the book view and its bars, panels and popups, and observer of the
 * audio session. It keeps the back history of locations, the lifecycle of objects on the visible
 * pages, reading time and media sync.
 */
public class PapyrusBookViewController extends BKViewController
        implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate,
        PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate, PapyrusTextToSpeech.Delegate, PapyrusBlindControlView.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.Observer {

    protected PapyrusBook mBook;
    protected PapyrusExamSection mExamSection;
    protected Delegate mDelegate;

    protected PapyrusBookView mBookView;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewAudioBar mAudioBar;

    /**
     * Used as a stack. The last element is the most recent location saved before a jump.
     */
    protected ArrayList<Long> mLocationHistory;
    protected long mLastLocation;
    protected NSRange mPageRange;
    protected int mLastPageIndex;
    protected String mEpisode;

    protected ArrayList<PapyrusObject> mObjectCache;
    /**
     * cacheObjectsInPage removes an object from this list, and scheduling skips cached objects, so
     * a cached object is never torn down by deactivateScheduledObjects.
     */
    protected ArrayList<PapyrusObject> mObjectsToDeactivate;

    /**
     * Milliseconds since the last report to the delegate, taken from Date.getTime differences.
     */
    protected long mReadingDuration;
    protected Timer mReadingTimer;
    protected Date mUpdateDateForReading;
    protected Timer mMediaSyncTimer;
    protected PapyrusMediaSyncer mMediaSyncer;
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;

    protected void attachMediaBarToTitleBar(PapyrusBookViewMediaBar mediaBar) {
        // Places the bar just under the title bar and makes it fully transparent.
        mediaBar.setFrame(new Rect(mediaBar.getFrame().x, mTitleBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
        mediaBar.setAlpha(0);
    }

    protected void putMediaBarBackInPlace(PapyrusBookViewMediaBar mediaBar) {
        // A negative y equal to the bar's height puts it just above the top edge. It is made
        // opaque again.
        mediaBar.setFrame(new Rect(mediaBar.getFrame().x, -mediaBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
        mediaBar.setAlpha(1);
    }

    protected void redrawVisibleContentViewAtPageIndex(int pageIndex) {
        PapyrusPageView contentView = mBookView.getPageViewAtIndex(pageIndex);
        if (contentView != null) contentView.redrawContent();
        // In two-sided mode the facing page is redrawn too. The bound check keeps the index inside
        // the book's page count.
        if (mBookView.isTwoSided() && pageIndex + 1 < mBook.getNumberOfPages()) {
            contentView = mBookView.getPageViewAtIndex(pageIndex + 1);
            if (contentView != null) contentView.redrawContent();
        }
    }

    protected void pushLocationToHistory(long location) {
        // The same location is never pushed twice in a row. Pushing 120 twice leaves one entry.
        if (mLocationHistory.size() > 0) {
            Long last = (Long) NSArray.getLastObject(mLocationHistory);
            if (last == location) return;
        }
        mLocationHistory.add(location);
        updateHistoryBackButton();
    }

    protected boolean canGoBackWithHistory() {
        return (mLocationHistory.size() > 0);
    }

    protected void goBackWithHistory() {
        // Expects a non-empty history. setLocation does not push, so going back never grows the
        // history.
        Long location = (Long) NSArray.getLastObject(mLocationHistory);
        NSArray.removeLastObject(mLocationHistory);
        setLocation(location.longValue(), false);
        updateHistoryBackButton();
    }

    protected int getBackPageInHistory() {
        // With an empty history this returns the same value that means "no location" elsewhere in
        // this class.
        if (mLocationHistory.size() == 0) return 2147483646;
        Long location = (Long) NSArray.getLastObject(mLocationHistory);
        return mBook.getPageIndexForLocation(location.longValue());
    }

    protected void updateHistoryBackButton() {
        mToolbar.getHistoryBackButton().setEnabled(canGoBackWithHistory());
    }

    protected boolean canMoveToPrevContents() {
        return (getLocationForPrevContents() != 2147483646L);
    }

    protected void moveToPrevContents() {
        long location = getLocationForPrevContents();
        if (location != 2147483646L) {
            pushLocationToHistory(mLastLocation);
            setLocation(location, false);
        }
    }

    /**
     * Scans the table of contents backwards for the last section that starts strictly before the
     * current location. With sections at 0, 100 and 200 and a location of 150, this gives 100. If
     * that section lies outside the current episode, the scan stops and returns no location.
     */
    protected long getLocationForPrevContents() {
        PapyrusEpisodeSection episodeSection = null;
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        long locationForEpisode = mBook.getRecentLocationForEpisode(mEpisode);
        for (int i = mBook.getNumberOfTocSections(); i >0; --i) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i - 1);
            if (tocSection.getLocation() < locationForEpisode) {
                if (episodeSection != null) {
                    if (episodeSection.containsLocation(tocSection.getLocation()) == false) {
                        return 2147483646L;
                    }
                }

                return tocSection.getLocation();
            }
        }

        return 2147483646L;
    }

    protected boolean canMoveToNextContents() {
        return (getLocationForNextContents() != 2147483646L);
    }

    protected void moveToNextContents() {
        long location = getLocationForNextContents();
        if (location != 2147483646L) {
            pushLocationToHistory(mLastLocation);
            setLocation(location, false);
        }
    }

    /**
     * Forward scan for the first section that starts after the current location. If it falls on
     * the page already shown, no location is returned and later sections are not tried.
     */
    protected long getLocationForNextContents() {
        PapyrusEpisodeSection episodeSection = null;
        if (mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        long locationForEpisode = mBook.getRecentLocationForEpisode(mEpisode);
        // Adds the book view's first page to turn the view-relative page into a book page index.
        int currentPage = mBookView.getCurrentPage() + mBookView.getFirstPage();
        for (int i = 0; i < mBook.getNumberOfTocSections(); ++i) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);
            if (tocSection.getLocation() > locationForEpisode) {
                if (episodeSection != null) {
                    if (episodeSection.containsLocation(tocSection.getLocation()) == false) {
                        return 2147483646L;
                    }
                }

                int pageIndex = mBook.getPageIndexForLocation(tocSection.getLocation());
                return (pageIndex != currentPage) ? tocSection.getLocation() : 2147483646L;
            }
        }

        return 2147483646L;
    }

    protected void updateContentsButtons() {
        mToolbar.getPrevContentsButton().setEnabled(canMoveToPrevContents());
        mToolbar.getNextContentsButton().setEnabled(canMoveToNextContents());
    }

    protected boolean jumpToLocation(long location, boolean animated) {
        // This value means there is no target. Preview books offer the full edition (prompt 1004)
        // instead of moving.
        if (location == 2147483646L) {
            if (mBook.getType().equals("preview")) {
                String message = BKResources.getLocalizedString(R.string.msg_book_004, "정식판을 구매하시겠습니까?");
                promptMessageWithNumber(1004,
                        BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
                        BKResources.getLocalizedString(R.string.label_no, "아니오"),
                        BKResources.getLocalizedString(R.string.label_purchase, "구매하기"),
                        null);
            }

            return false;
        }

        // The current location is saved before moving so history back returns here.
        pushLocationToHistory(mLastLocation);
        setLocation(location, animated);
        return true;
    }

    protected boolean isLocationVisible(long location) {
        // Converts a book page index into a page relative to mPageRange. In two-sided mode it
        // rounds down to an even page, so either page of a spread matches. With a range starting
        // at 10 and a location on page 15, this gives 5 and then 4.
        int page = mBook.getPageIndexForLocation(location) - (int)mPageRange.location;
        if (mBook.isTwoSided()) page -= (page % 2);
        return (page == mBookView.getCurrentPage());
    }

    protected void activateVisibleObjects() {
        activateObjectsInPage(mLastPageIndex);
        // The right-hand page is handled only when it exists in the book view. The methods below
        // follow the same rule.
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            activateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void suspendVisibleObjects() {
        suspendObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            suspendObjectsInPage(mLastPageIndex + 1);
        }

    }
    protected void resumeVisibleObjects() {
        resumeObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            resumeObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void shuffleRandomObjects(){
        shuffleRandomObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            shuffleRandomObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void suspendOrResumeVisibleObjects() {
        // Objects on screen are paused while any menu view covers the page.
        if (isAnyMenuViewVisible()) {
            suspendVisibleObjects();
        } else {
            resumeVisibleObjects();
        }
    }

    protected void updateVisibleObjects() {
        updateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            updateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void cacheVisibleObjects() {
        cacheObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            cacheObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void scheduleToDeactivateVisibleObjects() {
        scheduleToDeactivateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && (mLastPageIndex + 1) < mBookView.getNumberOfPages()) {
            scheduleToDeactivateObjectsInPage(mLastPageIndex + 1);
        }
    }

    protected void deactivateScheduledObjects() {
        // The list is rebuilt instead of being changed while iterated. Objects still inside the
        // book view are suspended and kept. Detached ones are deactivated, removed and released.
        // Entries without a view are dropped.
        ArrayList<PapyrusObject> remainingObjects = new ArrayList<PapyrusObject>();

        for (PapyrusObject object : mObjectsToDeactivate) {
            if (object.getView() == null) continue;
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (mBookView.containsDescendant(objectView)) {
                remainingObjects.add(object);
                objectView.suspend();
            } else {
                objectView.deactivate();
                objectView.removeFromSuperview();
                objectView.release();
            }
        }

        NSArray.setArray(mObjectsToDeactivate, remainingObjects);
    }

    protected void purgeCachedObjects() {
        // Tears down every cached view, then empties the cache.
        for (PapyrusObject object : mObjectCache) {
            if (object.getView() == null) continue;
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            objectView.deactivate();
            objectView.removeFromSuperview();
            objectView.release();
        }

        mObjectCache.clear();
    }

    protected void activateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView == null) continue;
                // A view that was already activated is resumed, not activated a second time.
                if (objectView.activated()) {
                    objectView.resume();
                } else {
                    objectView.activate();
                }
            }
        }

        // Runs even when the page view is absent, in which case it does nothing.
        updateObjectsInPage(pageIndex);
    }

    protected void suspendObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) objectView.suspend();
            }
        }

        updateObjectsInPage(pageIndex);
    }

    protected void resumeObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) objectView.resume();
            }
        }

        updateObjectsInPage(pageIndex);
    }

    protected void cacheObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                // Duplicates are not checked here.
                mObjectCache.add(object);
                if (mObjectsToDeactivate.contains(object)) {
                    mObjectsToDeactivate.remove(object);
                }
            }
        }
    }

    protected void scheduleToDeactivateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                // Skipping objects that are cached or already scheduled keeps this list free of
                // duplicates.
                if (!mObjectCache.contains(object) && !mObjectsToDeactivate.contains(object)) {
                    mObjectsToDeactivate.add(object);
                }
            }
        }
    }

    protected void updateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    objectView.updateStatus();
                    updateStatusForObjectView(objectView);
                    updateExamStatusForObjectView(objectView);
                }
            }
        }
    }

    /**
     * An audio play button is enabled only when its file exists. A clip button is selected when a
     * clip mark exists for its section. Section views apply the same three updates to their child
     * objects. action and type are dereferenced, so every button is expected to carry both
     * properties.
     */
    protected void updateStatusForObjectView(PapyrusObjectView objectView) {
        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton)objectView;
            String action = button.valueForProperty("action");
            String type = button.valueForProperty("type");

            if (action.equals("play")) {
                String filename = button.valueForProperty("filename");

                if (type.equals("audio")) {
                    boolean enabled = existsAudioFileNamed(filename);
                    button.setEnabled(enabled);
                }
            } else {
                if (type.equals("clip")) {
                    String section = button.valueForProperty("section");

                    if (section != null) {
                        Object clipMark = mBook.getClipMarkForIdentifier(section);
                        button.setSelected(clipMark != null);
                    }
                }
            }

        } else if (objectView instanceof PapyrusSectionView) {
            ((PapyrusSectionView) objectView).performBlockOnObjects(new RunBlock() {
                @Override
                public void run(Object object) {
                    PapyrusObjectView objectView = (PapyrusObjectView)((PapyrusObject)object).getView();
                    if (objectView != null) {
                        objectView.updateStatus();
                        updateStatusForObjectView(objectView);
                        updateExamStatusForObjectView(objectView);
                    }
                }
            });
        }
    }

    protected void updateExamStatusForObjectView(PapyrusObjectView objectView) {
        // An object marked hides-when-exam is hidden only while the exam section shown has the
        // same identifier as the score covering the object. Otherwise it is shown.
        PapyrusExamScore examScore = mBook.getExamScoreContainsLocation(objectView.getObject().getLocation());

        if (examScore != null) {
            if (objectView.boolValueForProperty("hides-when-exam", false)) {
                if (mExamSection != null && mExamSection.getIdentifier().equals(examScore.getIdentifier())) {
                    objectView.setHidden(true);
                } else {
                    objectView.setHidden(false);
                }
            }
        }

        if (objectView instanceof PapyrusInputControl) {
            PapyrusInputControl inputControl = (PapyrusInputControl)objectView;

            if (examScore != null) {
                // Answers become visible once the covering exam is scored.
                inputControl.setAnswerVisible(examScore.isScored());
            }
        }
    }

    protected boolean existsAudioFileNamed(String filename) {
        // A recording under Records with an m4a extension is checked first, so "a.mp3" looks for
        // "a.m4a". If there is none, the bundled Audios resource is used.
        String audioRecordPath = mBook.getResourceLoader().getDataPathWithName(filename, "Records");

        audioRecordPath = NSString.getStringByDeletingPathExtension(audioRecordPath);
        audioRecordPath = NSString.getStringByAppendingPathExtension(audioRecordPath, "m4a");

        if (BKFileManager.fileExistsAtPath(audioRecordPath))
            return true;

        String audioPath = mBook.getResourceLoader().getResourcePathWithName(filename, "Audios");
        return (audioPath != null);
    }

    protected void startReading() {
        mDelegate.bookViewControllerDidStartReadingAtLocation(this, getCurrentLocation());
        // The duration and reference time are reset before any tick can read them.
        mReadingDuration = 0;
        mUpdateDateForReading = new Date();

        // Autosync needs both the book flag and the shared setting.
        if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
            clearHighlightOnCurrentSyncBlock();
            syncMediaForCurrentPage();
            mToolbar.getSpeechStartButton().setHidden(true);
            mToolbar.getSpeechStopButton().setHidden(false);
        }

        if (mReadingTimer == null) startReadingTimer();
    }

    protected void stopReading() {
        // Flushes the last partial interval before the timer is cancelled, so it is still
        // reported.
        updateReadingDuration();
        processReadingDuration();
        if (mReadingTimer != null) stopReadingTimer();
        if (mMediaSyncTimer != null) stopMediaSyncTimer();
        mDelegate.bookViewControllerDidEndReadingAtLocation(this, getCurrentLocation());
    }

    protected void performActionWhenStartReading() {
        HashMap<String, Object> dataDict = mDelegate.bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(this, getCurrentLocation());
        if (dataDict != null) {
            performActionForDataDict(dataDict);
        }
    }

    protected void syncMediaForCurrentPage() {
        long location = getCurrentLocation();
        // Takes the first block whose style location is at or after the current location. A block
        // with an empty media name is silent: the audio pauses, and after the block's end time it
        // advances only if that block is still current. A stale callback after another move does
        // nothing. If no block qualifies, the audio stops.
        for (final PapyrusMediaSyncBlock syncBlock : mMediaSyncer.getBlocks()) {
            long blockLocation = mBook.getLocationForStyle(syncBlock.getIdentifier());
            if (blockLocation >= location) {
                if (syncBlock.getMediaName().length() == 0) {
                    BaseKit.performBlockAfterDelay(syncBlock.getEndTime(), new Runnable() {
                        @Override
                        public void run() {
                            if (syncBlock == mCurrentSyncBlock)
                                PapyrusBookViewController.this.moveToNextMediaSyncBlock();
                        }
                    });
                    mMediaSyncer.moveToBlockForIdentifier(syncBlock.getIdentifier());
                    mAudioBar.pause();
                    mCurrentSyncBlock = syncBlock;
                } else {
                    syncMediaForMediaSyncBlock(syncBlock);
                }
                return;
            }
        }

        mAudioBar.stop();
    }

    protected void syncMediaForMediaSyncBlock(PapyrusMediaSyncBlock syncBlock){
        String mediaName;

        // Falls back to the first block's media when this block names none.
        if (syncBlock.getMediaName() != null) {
            mediaName = syncBlock.getMediaName();
        } else {
            mediaName = mMediaSyncer.getFirstBlock().getMediaName();
        }

        if (mediaName != null) {
            mAudioBar.playAudioNamed(mediaName, BKMediaTime.getFullTime(), mBook);
            
            // Seeks only for a positive begin time.
            if (syncBlock.getBeginTime() > 0) {
                mAudioBar.setCurrentTime(syncBlock.getBeginTime());
            }

            mMediaSyncer.setTimeForMediaName(syncBlock.getBeginTime(), mediaName);

            if (mMediaSyncTimer == null) startMediaSyncTimer();
            // Clearing the current block stops pending silent-block callbacks from advancing.
            mCurrentSyncBlock = null;
            setAudioBarVisible(true, true);
        }
    }

    protected void moveToNextMediaSyncBlock() {
        PapyrusMediaSyncBlock syncBlock = mMediaSyncer.moveToNextBlock();

        // Blocks with an empty media name are not played here. Running out of blocks counts as
        // reaching the end of the last page.
        if (syncBlock != null) {
            if (syncBlock.getMediaName().length() > 0) {
                playAudioForMediaSyncBlock(syncBlock);
            }
        } else {
            stopMediaSyncTimer();
            didReachEndOfLastPage();
        }
    }

    protected void processReadingDuration() {
        mDelegate.bookViewControllerDidKeepReadingForDuration(this, mReadingDuration);
        mReadingDuration = 0;
    }

    protected void updateReadingDuration() {
        Date now = new Date();
        // The reference moves to now, so no span of time is counted twice.
        long elapsed = now.getTime() - mUpdateDateForReading.getTime();
        mReadingDuration += elapsed;
        mUpdateDateForReading = now;
    }


    protected void startReadingTimer() {
        mReadingTimer = new Timer();
        // Runs on a Timer thread, first after 500 ms and then every 500 ms. The handler posts each
        // tick to the main looper, so handleReadingTimer runs on the UI thread.
        mReadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Forward each tick to the main thread.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleReadingTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500, 500);
    }

    protected void stopReadingTimer() {
        mReadingTimer.cancel();
        mReadingTimer = null;
    }

    protected void handleReadingTimer() {
        updateReadingDuration();
        // Reports only after the interval is exceeded. processReadingDuration then resets the
        // count to 0.
        if (mReadingDuration > getIntervalForReadingDuration()) {
            processReadingDuration();
        }
    }

    protected boolean canUseTimePoints() {
        String pointsType = mDelegate.getPointsTypeForBookViewController(this);
        // Only the "time" points type enables this. null gives false.
        return (pointsType != null && pointsType.equals("time"));
    }
}
