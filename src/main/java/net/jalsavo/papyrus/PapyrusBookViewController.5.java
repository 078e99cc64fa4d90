package net.jalsavo.papyrus;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;

/**
 * Drives reading a book, with time-based points, timed exams, search, text to speech and
 * audio-synced highlighting. Every timer callback is run on the main looper.
 */
public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusTextToSpeech.Delegate, PapyrusBlindControlView.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.Observer {
    protected PapyrusActionDispatcher mActionDispatcher;

    protected PapyrusBookViewPointsBar mPointsBar;
    protected long mAvailableTimePoints;
    protected long mTimePointsToConsume;
    protected boolean mExhaustsTimePoints;
    protected Timer mTimePointsTimer;
    protected Date mUpdateDateForTimePoints;

    protected PapyrusBookViewExamBar mExamBar;
    protected PapyrusExamSection mExamSection;
    protected long mExamTime;
    protected Timer mExamTimer;
    protected Date mUpdateDateForExam;
    protected String mSectionToPrompt;

    protected PapyrusBook mBook;

    protected PapyrusBookView mBookView;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected boolean mLockRotateLocation;
    protected boolean mLockSyncLocation;

    protected String mDeferredKeyword;
    protected ArrayList<NSRange> mSearchResults;
    protected ArrayList<NSRange> mVisibleSearchResults;
    protected PapyrusTextSearcher mTextSearcher;
    protected PapyrusTextToSpeech mTextToSpeech;
    protected PapyrusSearchView mSearchView;
    protected Timer mMediaSyncTimer;
    protected PapyrusMediaSyncer mMediaSyncer;
    protected PapyrusMediaSyncBlock mCurrentSyncBlock;

    protected Delegate mDelegate;

    /**
     * Points are charged by wall-clock time. Without a network the user is told and the controller
     * is dismissed before any state is set.
     */
    protected void startUsingTimePoints() {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."), new RunBlock() {
                @Override
                public void run(Object object) {
                    dismissViewController(true);
                }
            });
            return;
        }

        // One point buys one second, held here in milliseconds. For example, 30 points gives
        // 30000.
        mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this) * 1000L;
        mTimePointsToConsume = 0;
        mUpdateDateForTimePoints = new Date();

        // Only one points timer runs at a time.
        if (mTimePointsTimer == null) {
            startTimePointsTimer();
        }
    }

    protected void stopUsingTimePoints() {
        // Elapsed time is charged before the timer stops so the last partial interval is reported.
        // This relies on mUpdateDateForTimePoints having been set by startUsingTimePoints.
        updateTimePointsToConsume();
        consumeTimePoints();

        if (mTimePointsTimer != null) {
            stopTimePointsTimer();
        }
    }

    protected void verifyTimePoints() {
        if (mExhaustsTimePoints) {
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_book_017, "잔여 포인트가 남아있지 않습니다."), new RunBlock() {
                @Override
                public void run(Object object) {
                    dismissViewController(true);
                }
            });
        }
    }

    protected void consumeTimePoints() {
        // The delegate gets whole points, one per 1000 ms. Here 1500 ms reports 1 point, while
        // mAvailableTimePoints below still drops by the full 1500.
        mDelegate.bookViewControllerDidConsumePoints(this, mTimePointsToConsume / 1000);
        // Clamped at 0 so the exhaustion check in handleTimePointsTimer can test for exactly 0.
        mAvailableTimePoints = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        mTimePointsToConsume = 0;
    }

    protected void updateTimePointsToConsume() {
        Date currentDate = new Date();
        long elapsedTime = currentDate.getTime() - mUpdateDateForTimePoints.getTime();
        mTimePointsToConsume += elapsedTime;
        mUpdateDateForTimePoints = currentDate;
    }

    protected void updatePointsBarForTimePoints() {
        int remainingTime = (int)Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        // Millisecond breakdown. For example, 3723000 ms shows 01:02:03.
        int hours = remainingTime / (60 * 60) / 1000;
        int minutes = remainingTime % (60 * 60 * 1000) / (60 * 1000);
        int seconds = remainingTime % (60 * 1000) / 1000;

        String message = String.format(BKResources.getLocalizedString(R.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다."), hours, minutes, seconds);
        mPointsBar.setText(message);
    }

    protected void startTimePointsTimer() {
        mTimePointsTimer = new Timer();
        mTimePointsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a timer thread. The tick is posted to the main looper so the
                // bar and book view are only touched from the main thread.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleTimePointsTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500, 500);
    }

    protected void stopTimePointsTimer() {
        mTimePointsTimer.cancel();
        mTimePointsTimer = null;
    }

    /**
     * Each tick adds the elapsed time, refreshes the bar, and charges points in batches of the
     * consume interval.
     */
    protected void handleTimePointsTimer() {
        if (!mExhaustsTimePoints) {
            updateTimePointsToConsume();
            updatePointsBarForTimePoints();

            // The interval is capped by the points still available, so the last remainder is
            // charged as soon as it runs out. For example, with a 60000 ms interval and 20000 ms
            // left, the charge happens after more than 20000 ms and drives mAvailableTimePoints to
            // 0.
            long intervalToConsume = Math.min(getIntervalToConsumeTimePoints(), mAvailableTimePoints);

            if (mTimePointsToConsume > intervalToConsume) {
                consumeTimePoints();

                if (mAvailableTimePoints == 0) {
                    mDelegate.bookViewControllerDidExhaustPoints(this);
                    hideAllUserInterfaceElementsAnimated(true);
                    // Once set, every later tick is ignored, though the timer keeps running until
                    // stopTimePointsTimer.
                    mExhaustsTimePoints = true;
                }
            }
        }
    }

    /**
     * Starting an exam resets the elapsed time and clears earlier answers for the section before
     * the timer and audio start.
     */
    protected void startExamForIdentifier(String identifier) {
        mExamSection = mBook.getExamSectionForIdentifier(identifier);

        mUpdateDateForExam = new Date();
        mExamTime = 0;
        // The status is saved under "exam" straight away, so hasPausedExam reports it even if the
        // book closes before a pause.
        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.removeInputMarksForExamSection(mExamSection);
        mBook.synchronize();

        playExamAudio();
        startExamTimer();
        updateExamBar();
        updateVisibleObjects();
        mExamBar.setHidden(false);

        showMessage(BKResources.getLocalizedString(R.string.msg_exam_002, "시험이 시작되었습니다."));
    }

    protected void resetExamForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);

        mBook.removeInputMarksForExamSection(examSection);
        mBook.removeQuestionMarksForExamSection(examSection);
        mBook.clearExamScoreForIdentifier(identifier);
        mBook.synchronize();

        updateVisibleObjects();
        showMessage(BKResources.getLocalizedString(R.string.msg_exam_010, "시험 문제가 초기화되었습니다."));
    }

    protected void showExamScoreForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);

        if (examSection.getScoreSbml() != null) {
            PapyrusSbmlPopupView sbmlPopupView = PapyrusSbmlPopupView.loadFromXmlWithOwner((PapyrusPageView)mActionDispatcher.getView());

            if (examSection.getScoreTitle() != null) {
                sbmlPopupView.setTitle(examSection.getScoreTitle());
            }

            sbmlPopupView.loadContentOfFileNamed(examSection.getScoreSbml(), null, getTemplateVariablesForExamScore(examScore));
            presentPopupView(sbmlPopupView);
        }
        else {
            String message = String.format(BKResources.getLocalizedString(R.string.msg_exam_008, "전체 점수\n%d/%d"), examScore.getTotalScore(), examScore.getTotalPoints());
            // 1011: alert number for the exam score / reset prompt
            promptMessageWithNumber(1011, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_ok, "확인"), BKResources.getLocalizedString(R.string.label_reset, "초기화하기"), null);
            // Remembered so the answer to prompt 1011 can act on this section.
            mSectionToPrompt = identifier;
        }
    }

    protected boolean isScoredExamForIdentifier(String identifier) {
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);
        if (examScore.isScored()) {
            return true;
        }
        return false;
    }

    /**
     * Order matters: score, then gather wrong questions, then persist, then show the stored score.
     */
    protected void scoreCurrentExam() {
        mBook.updateExamScoreForIdentifier(mExamSection.getIdentifier());
        mBook.collectWrongQuestionsForExamSection(mExamSection);
        mBook.synchronize();
        showExamScoreForIdentifier(mExamSection.getIdentifier());
    }

    /**
     * Audio and timer are stopped before mExamSection is cleared, because stopExamAudio reads it.
     */
    protected void stopCurrentExam() {
        stopExamTimer();
        stopExamAudio();
        mBook.removeObjectForKey("exam");
        mBook.synchronize();

        mExamSection = null;
        mUpdateDateForExam = null;

        updateVisibleObjects();
        mExamBar.setHidden(true);
    }

    protected boolean hasPausedExam() {
        if (mBook.getDictionaryForKey("exam") != null) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected void resumeExam() {
        HashMap examStatus = mBook.getDictionaryForKey("exam");
        String examSectionIdentifier = NSDictionary.getStringForKey(examStatus, "section");

        mExamSection = mBook.getExamSectionForIdentifier(examSectionIdentifier);
        // The clock restarts now, so the time spent paused is not counted.
        mUpdateDateForExam = new Date();
        mExamTime = NSDictionary.getNumberForKey(examStatus, "time").intValue();

        playExamAudio();
        startExamTimer();
    }

    protected void pauseExam() {
        // Elapsed time is folded in first so the saved "time" includes the span up to the pause.
        updateExamTime();
        stopExamAudio();
        stopExamTimer();

        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.synchronize();
    }

    protected HashMap<String, Object> getExamStatus() {
        HashMap<String, Object> status = new HashMap<String, Object>();
        status.put("section", mExamSection.getIdentifier());
        status.put("time", mExamTime);
        return status;
    }

    protected HashMap<String, String> getTemplateVariablesForExamScore(PapyrusExamScore score) {
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put("TOTAL_POINTS", Integer.toString(score.getTotalPoints()));
        variables.put("TOTAL_SCORE", Integer.toString(score.getTotalScore()));
        return variables;
    }

    protected void playExamAudio() {
        BKMediaTime mediaTime = new BKMediaTime();
        // Audio starts at the elapsed exam time, so a resumed exam continues where it left off.
        mediaTime.setBeginTime(mExamTime);
        mediaTime.setEndTime(0);
        if (mExamSection.getAudio() != null) {
            mAudioBar.playAudioNamed(mExamSection.getAudio(), mediaTime, mBook);
        }
    }

    protected void stopExamAudio() {
        if (mExamSection.getAudio() != null) {
            mAudioBar.stop();
        }
    }

    protected void updateExamTime() {
        Date now = new Date();
        long elapsedTime = now.getTime() - mUpdateDateForExam.getTime();
        mExamTime += elapsedTime;
        mUpdateDateForExam = now;
    }

    protected void updateExamBar() {
        if (mExamSection.getLimitTime() > 0) {
            // Remaining Time
            int remainingTime = (int)(Math.max(mExamSection.getLimitTime() - mExamTime, 0) / 1000);

            int hours = remainingTime / (60 * 60);
            int minutes = remainingTime % (60 * 60) / 60;
            int seconds = remainingTime % 60;

            String message = String.format(BKResources.getLocalizedString(R.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다."), hours, minutes, seconds);

            mExamBar.setText(message);
        }
        else {
            // Elapse Time
            long elapseTime = mExamTime;

            // An untimed exam shows the elapsed time in the same hh:mm:ss form.
            int hours  = (int)(elapseTime / 1000) / (60 * 60);
            int minutes = (int)(elapseTime / 1000) % (60 * 60) / 60;
            int seconds = (int)(elapseTime / 1000) % 60;

            String message = String.format(BKResources.getLocalizedString(R.string.label_elapse_time, "%02d:%02d:%02d가 경과되었습니다."), hours, minutes, seconds);

            mExamBar.setText(message);
        }
    }

    protected void startExamTimer() {
        mExamTimer = TimerUtils.createScheduledTimer(500, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A tick already queued on the main looper can arrive after stopExamTimer cleared
                // the field, so it is dropped here.
                if (mExamTimer != null) {
                    handleExamTimer();
                }
            }
        });
    }

    protected void stopExamTimer() {
        mExamTimer.cancel();
        mExamTimer = null;
    }

    protected void handleExamTimer() {
        updateExamTime();
        updateExamBar();

        // Fires only once the elapsed time is strictly past a positive limit. A limit of 0 means
        // an untimed exam.
        if (mExamSection.getLimitTime() > 0 && mExamSection.getLimitTime() < mExamTime) {
            String message = BKResources.getLocalizedString(R.string.msg_exam_003, "시험 시간이 종료되었습니다. 채점을 하시겠습니까?");
            // 1009: alert number for the expired exam prompt
            promptMessageWithNumber(1009, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        }
    }

    /* (PapyrusSearchView) */

    protected void searchKeyword(String keyword, String tabItemId) {
        if (tabItemId.equals("Book")) {
            searchKeywordInBook(keyword);
        }
        else if (tabItemId.equals("Dictionary")) {
            searchKeywordInDictionary(keyword);
        }
        else if (tabItemId.equals("Google")) {
            searchKeywordOnGoogle(keyword);
        }
        else if (tabItemId.equals("YouTube")) {
            searchKeywordOnYouTube(keyword);
        }
    }

    protected void searchKeywordInBook(String keyword) {
        if (mTextSearcher.isSearching()) {
            // A second search is not started while one runs. The keyword is kept and the running
            // search is cancelled.
            mDeferredKeyword = keyword;
            mTextSearcher.cancelSearching();
        }
        else {
            mSearchResults.clear();
            mSearchView.getResultList().reloadData();

            // An empty keyword only clears the list.
            if (keyword.length() > 0) {
                mTextSearcher.searchText(keyword);
            }
        }
    }

    protected void searchKeywordInDictionary(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        String language = Locale.getDefault().getDisplayLanguage();
        String encodedKeyword = NSString.URLEncodedString(keyword);

        String format1 = "https://m.search.naver.com/search.naver?where=m_ldic&sm=mtb_jum&query=%s"; // Korean
        String format2 = "https://dic.search.yahoo.co.jp/search?ei=UTF-8&p=%s&stype=prefix&fr=dic"; // Japanese

        String format = NSString.isEqualToStringIgnoreCase(language, "japan") ? format2 : format1;
        String link = String.format(format, encodedKeyword);
        Uri url = NSURL.getURLWithString(link);

        if (url != null) {
            mSearchView.getWebView().loadUrl(url);
        }
    }

    protected void searchKeywordOnGoogle(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        String language = Locale.getDefault().getDisplayLanguage();
        String encodedKeyword = NSString.URLEncodedString(keyword);

        String link = String.format("https://www.google.com/search?hl=%s&q=%s", language, encodedKeyword);
        Uri url = NSURL.getURLWithString(link);

        if (url != null) {
            mSearchView.getWebView().loadUrl(url);
        }
    }

    protected void searchKeywordOnYouTube(String keyword) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        String encodedKeyword = NSString.URLEncodedString(keyword);

        String link = String.format("https://www.youtube.com/results?search_query=%s", encodedKeyword);
        Uri url = NSURL.getURLWithString(link);

        if (url != null) {
            mSearchView.getWebView().loadUrl(url);
        }
    }

    protected boolean hasVisibleSearchResults() {
        for (NSRange result : mSearchResults) {
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), result)) {
                return true;
            }
            else if (mBookView.isTwoSided() && mBookView.getCurrentPage() + 1 < mBook.getNumberOfPages()) {
                if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage() + 1, result)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void reloadVisibleSearchResults() {
        // Cleared first so repeated reloads do not duplicate entries.
        removeVisibleSearchResults();

        for (NSRange result : mSearchResults) {
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), result)) {
                mVisibleSearchResults.add(result);
            }
            else if (mBookView.isTwoSided() && mBookView.getCurrentPage() + 1 < mBook.getNumberOfPages()) {
                if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage() + 1, result)) {
                    mVisibleSearchResults.add(result);
                }
            }
        }
    }

    protected void removeVisibleSearchResults() {
        mVisibleSearchResults.clear();
    }

    /* (PapyrusTextToSpeech) */

    protected void speakTextAtLocation(long location) {
        mTextToSpeech.speakTextForRange(new NSRange(location, 100000L));
    }

    /* (PapyrusMediaSyncBlock) */

    protected void playAudioForMediaSyncBlock(PapyrusMediaSyncBlock mediaSyncBlock) {
        mAudioBar.playAudioNamed(mediaSyncBlock.getMediaName(), BKMediaTime.getFullTime(), mBook);

        // Playback starts from the whole media, then seeks only when the block begins after 0.
        if (mediaSyncBlock.getBeginTime() > 0) {
            mAudioBar.setCurrentTime(mediaSyncBlock.getBeginTime());
        }
    }

    protected void updateMediaSyncBlock() {
        PapyrusMediaSyncBlock syncBlock = mMediaSyncer.getCurrentBlock();
        long currentTime = mAudioBar.getCurrentTime();

        // The block is re-evaluated when it changed, is missing, or no longer covers the audio
        // position.
        if (syncBlock != mCurrentSyncBlock || syncBlock == null || !syncBlock.containsTime(currentTime)) {
            if (syncBlock == null || !syncBlock.containsTime(currentTime)) {
                // Defaults to the previous block's media. This assumes the syncer has a previous
                // block whenever the current one is null or out of range.
                String mediaName = mMediaSyncer.getPreviousBlock().getMediaName();

                if (syncBlock != null && syncBlock != mMediaSyncer.getPreviousBlock()) {
                    mediaName = syncBlock.getMediaName();
                }

                // Realigns the syncer with the audio position, then reads the block again.
                mMediaSyncer.setTimeForMediaName(currentTime, mediaName);
                syncBlock = mMediaSyncer.getCurrentBlock();
            }

            // The old highlight is removed only when the block changes, so it does not flicker on
            // every tick.
            if (syncBlock != mCurrentSyncBlock) {
                clearHighlightOnCurrentSyncBlock();
            }

            // While mLockRotateLocation is set, the page is neither turned nor highlighted.
            if (syncBlock != null && !mLockRotateLocation) {
                long location = mBook.getLocationForStyle(syncBlock.getIdentifier());

                // 2147483646 marks a style location that was not found
                if (location != 2147483646L && !isLocationVisible(location)) {
                    // With auto page turn, the page follows the audio. Otherwise syncing and
                    // playback stop rather than highlight text off screen.
                    if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn()) {
                        setLocation(location, true);
                        highlightOnMediaSyncBlock(syncBlock);
                        mLockSyncLocation = true;
                    }
                    else {
                        stopMediaSyncTimer();
                        mAudioBar.stop();
                    }
                }
                else {
                    highlightOnMediaSyncBlock(syncBlock);
                }
            }

            // Stored even when null so the next tick compares against it.
            mCurrentSyncBlock = syncBlock;
        }
    }

    protected void highlightOnMediaSyncBlock(PapyrusMediaSyncBlock mediaSyncBlock) {
        String activeColor = mBook.getValueForProperty("active-color", mediaSyncBlock.getIdentifier());

        if (activeColor == null) {
            // Default highlight when the style sets no active-color.
            activeColor = "#ddd";
        }

        mBook.setValueForProperty(activeColor, "highlight-color", mediaSyncBlock.getIdentifier());
        mBookView.redrawContent();
    }

    protected void clearHighlightOnCurrentSyncBlock() {
        if (mCurrentSyncBlock != null) {
            mBook.removeProperty("highlight-color", mCurrentSyncBlock.getIdentifier());
        }
        // Redraws even when nothing was removed.
        mBookView.redrawContent();
    }

    protected void startMediaSyncTimer() {
        mMediaSyncTimer = new Timer();
        mMediaSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleMediaSyncTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 100, 100);
    }

}
