package net.jalsavo.papyrus;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UISwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.payment.GoogleIabHelper;

/**
 * Controller for one open book: it serves as data source and delegate for the book view, its bars
 * and panels, search, speech and audio focus, and it reports reading progress, points and
 * navigation requests to its own Delegate.
 */
public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusTextToSpeech.Delegate, PapyrusBlindControlView.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.Observer {
  /**
   * Callbacks through which the host decides on next or previous items, purchases, points and back
   * handling, and receives reading-location events.
   */
  public interface Delegate {
    boolean isBlindModeForBookViewController(PapyrusBookViewController controller);
    boolean hasNextItemForBookViewController(PapyrusBookViewController controller);
    boolean hasPrevItemForBookViewController(PapyrusBookViewController controller);
    boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController controller);
    boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController controller);
    void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController controller, long location);
    void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController controller, long location);
    void bookViewControllerDidMoveToLocation(PapyrusBookViewController controller, long location);
    void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController controller);
    void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController controller);
    void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController controller);
    void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController controller);
    void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController controller, String identifier);
    void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController controller, String identifier, String episodeName);
    boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController controller);
    void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController controller);
    String getPointsTypeForBookViewController(PapyrusBookViewController controller);
    long getTotalPointsForBookViewController(PapyrusBookViewController controller);
    void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController controller, long duration);
    void bookViewControllerDidSaveMark(PapyrusBookViewController controller, PapyrusMark mark);
    void bookViewControllerDidConsumePoints(PapyrusBookViewController controller, long points);
    void bookViewControllerDidExhaustPoints(PapyrusBookViewController controller);
    void bookViewControllerDidFireAction(PapyrusBookViewController controller, String actionName, PapyrusActionParams params);
    HashMap<String,Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController controller, long location);
  }

  /**
   * Values the controller is opened with: book, episode, start location, whether to ignore that
   * location, and delegate.
   */
  private static class InitialParams {
    public PapyrusBook book;
    public String episode;
    public long location;
    public boolean ignoreLocation;
    public Delegate delegate;
  }

  protected PapyrusBook mBook;
  protected Delegate mDelegate;
  protected PapyrusTextSearcher mTextSearcher;
  protected PapyrusExamSection mExamSection;
  protected NSRange mPageRange;
  protected long mBeginLocation;

  protected long mLastLocation, mLocationToUpdate;
  protected int mLastPageIndex;

  protected PapyrusBookView mBookView;
  protected PapyrusBookViewTitleBar mTitleBar;
  protected PapyrusBookViewToolbar mToolbar;
  protected PapyrusBookViewAudioBar mAudioBar;
  protected PapyrusBookViewVideoBar mVideoBar;
  protected PapyrusBookViewPointsBar mPointsBar;
  protected PapyrusBookSettingsView mSettingsView;
  protected PapyrusContentsView mContentsView;
  protected PapyrusThumbnailsView mThumbnailsView;
  protected PapyrusMarksView mMarksView;
  protected PapyrusBookPopupView mPopupView;
  protected PapyrusSearchView mSearchView;

  protected PapyrusMediaSyncer mMediaSyncer;
  protected Timer mMediaSyncTimer;
  protected PapyrusTextToSpeech mTextToSpeech;
  protected Timer mReadingTimer;

  protected boolean mUsesTimePoints;
  protected String mSectionToPrompt;
  protected String mEpisode;

  protected boolean mRotateLocked;

  protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
  protected PapyrusHighlight mCurrentHighlight;

  protected UIView mBrightnessMask;

  /**
   * Milliseconds between reading-duration reports: 60 * 1000 = 60000, one minute. Subclasses may
   * override.
   */
  protected long getIntervalForReadingDuration() {
    return 60 * 1000;
  }

  /**
   * Milliseconds between time-point charges, also one minute by default.
   */
  protected long getIntervalToConsumeTimePoints() {
    return 60 * 1000;
  }

  /**
   * When this returns false, closing the settings panel skips the book reload and only hides the
   * panel.
   */
  protected boolean reloadsWhenChangeSettings() {
    return true;
  }

  /**
   * Each bar and panel takes the theme name directly, but the book view gets a theme derived from
   * the settings. Cached objects are purged so pages drawn in the old theme are not reused.
   */
  @Override
  public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView settingsView, String theme) {
    PapyrusBookSettings.getSharedSettings().setTheme(theme);

    mTitleBar.setTheme(theme);
    mToolbar.setTheme(theme);
    mAudioBar.setTheme(theme);
    mVideoBar.setTheme(theme);
    mPointsBar.setTheme(theme);

    mSettingsView.setTheme(theme);
    mContentsView.setTheme(theme);
    mThumbnailsView.setTheme(theme);
    mMarksView.setTheme(theme);
    mSearchView.setTheme(theme);

    // The popup view is null whenever no popup is shown.
    if(mPopupView != null)
      mPopupView.setTheme(theme);

    mBookView.setTheme(getThemeForBookView());
    purgeCachedObjects();
    suspendOrResumeVisibleObjects();

    updateStatusBarAppearance();
  }

  @Override
  public void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView settingsView, String turnEffect) {
    PapyrusBookSettings.getSharedSettings().setTurnEffect(turnEffect);
    mBookView.setTurnEffect(getTurnEffectForBookView());
    purgeCachedObjects();
  }

  @Override
  public void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView settingsView, float brightness) {
    PapyrusBookSettings.getSharedSettings().setBrightness(brightness);
    mBrightnessMask.setAlpha(getAlphaForBrightnessMask());
  }

  @Override
  public void bookSettingsViewDidChangeAutoPageTurn(PapyrusBookSettingsView settingsView, boolean autoPageTurn) {
    PapyrusBookSettings.getSharedSettings().setAutoPageTurn(autoPageTurn);
  }

  @Override
  public void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView settingsView, boolean autoSync) {
    PapyrusBookSettings.getSharedSettings().setAutoSync(autoSync);

    // The setting is saved for every book, but playback only changes for books that support
    // autosync.
    if(!mBook.isAutosync())
      return;

    if(autoSync) {
      clearHighlightOnCurrentSyncBlock();
      syncMediaForCurrentPage();
      mToolbar.getSpeechStartButton().setHidden(true);
      mToolbar.getSpeechStopButton().setHidden(false);
    } else {
      clearHighlightOnCurrentSyncBlock();
      stopMediaSyncTimer();
      mAudioBar.stop();
      mToolbar.getSpeechStartButton().setHidden(false);
      mToolbar.getSpeechStopButton().setHidden(true);
    }
  }

  /**
   * When reloading, the UI is frozen and the book is reloaded on a background thread. The page
   * range and direction are then recomputed on the main thread before reloadData, and the last
   * location is restored.
   */
  @Override
  public void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView settingsView) {
    if(reloadsWhenChangeSettings()) {
      freezeWithMessage(BKResources.getLocalizedString(R.string.info_adjusting, "조정 중..."));

      // Reload the book off the main thread, then rebuild the view with the new settings
      BaseKit.performBlockInBackground(new Runnable() {
        @Override
        public void run() {
          mBook.reload();

          BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
              mBeginLocation = getLocationForEpisode(mEpisode);
              mPageRange = getPageRangeForEpisode(mEpisode);
              mBookView.setReverseDirection(mBook.isReverseDirection());
              // The first page must be set from the new range before reloadData, so page indexes
              // match the reloaded book.
              mBookView.setFirstPage((int) mPageRange.location);
              mToolbar.setReverseDirection(mBook.isReverseDirection());

              mBookView.reloadData();

              // Discards recycled page views built with the old settings.
              mBookView.flushReusablePageViews();

              setLocation(mLastLocation, false);
              unfreeze();
            }
          });
        }
      });

      // This runs right away on the main thread, before the background reload finishes.
      deactivateScheduledObjects();
    }

    setSettingsViewVisible(false, true);
    setStatusBarVisible(false, true);
  }

  /**
   * Only full or transient focus loss pauses playback; a loss that allows ducking is ignored. The
   * bar is shown so the user can resume.
   */
  @Override
  public void audioSessionDidChangeFocusForReason(int changeReason) {
    if((changeReason == AudioManager.AUDIOFOCUS_LOSS) ||
            (changeReason == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
      if(mAudioBar.isPlaying()) {
        mAudioBar.pause();
        setAudioBarVisible(true, true);
      }
      if(mVideoBar.isPlaying()) {
        mVideoBar.pause();
        setVideoBarVisible(true, true);
      }
    }
  }

  @Override
  public void audioSessionDidRequestToResignRemoteControl() {

  }

  /**
   * Dispatches alert results by prompt tag. Button index 1 is the confirming choice; for tag 1012
   * it is the OK button listed after Cancel.
   */
  @Override
  protected void didClickButtonAtIndex(int which, int tag) {
    if(tag == 1001) {
      if(which == 1) {
        mBook.removeMark(mCurrentHighlight);
        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        mBookView.cancelSelection();

        dismissMemoViewAnimated(true);
        mCurrentHighlight = null;
      }
    } else if(tag == 1002) {
      if (which == 1) {
        // The current location is pushed first so history-back can return to it.
        pushLocationToHistory(mLastLocation);
        setLocation(mLocationToUpdate, true);
      }
    } else if(tag == 1003) {
      // Runs for any button, so the page is restored whichever button was chosen.
      setCurrentPage(mLastPageIndex, true);
    } else if(tag == 1004) {
      if(which == 1) {
        // Time points stop before leaving to purchase, so no more points are charged while away.
        if (mUsesTimePoints) {
          stopUsingTimePoints();
        }

        mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, mBook.getIdentifier());
      }
    } else if(tag == 1005) {
      if (which == 1) {
        if (mUsesTimePoints) {
          stopUsingTimePoints();
        }
        mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
      } else if(which == 2) {
        dismissViewController(true);
      }
    } else if(tag == 1006) {
      if (which == 1) {
        if (mUsesTimePoints) {
          stopUsingTimePoints();
        }
        mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
      } else if(which == 2) {
        dismissViewController(true);
      }
    } else if(tag == 1007) {
      if (which == 1) {
        dismissViewController(true);
      }
    } else if(tag == 1008) {
      if(which == 1) {
        startExamForIdentifier(mSectionToPrompt);
        // The pending section is cleared whichever button is chosen.
        mSectionToPrompt = null;
      } else {
        mSectionToPrompt = null;
      }
    } else if(tag == 1009) {
      if(which == 1) {
        scoreCurrentExam();
        stopCurrentExam();
      }
    } else if(tag == 1010) {
      if(which == 1) {
        scoreCurrentExam();
        stopCurrentExam();
      }
    } else if(tag == 1011) {
      if(which == 1) {
        resetExamForIdentifier(mSectionToPrompt);
        mSectionToPrompt = null;
      }
    } else if(tag == 1012) {
      if(which == 1) {
        // The identifier is read from mExamSection, so the reset runs before the exam is stopped.
        resetExamForIdentifier(mExamSection.getIdentifier());
        stopCurrentExam();
      }
    }
  }

  public void homeButtonPressed(View sender) {
    dismissViewController(true);
  }

  public void contentsButtonPressed(View sender) {
    presentContentsView();
  }

  public void marksButtonPressed(View sender) {
    presentMarksViewWithViewMode(mLastMarksMode);
  }

  public void bookmarkButtonPressed(View sender) {
    toggleCurrentPageBookmark();
    setStatusBarVisible(false, true);
    hideAllMenuViewsAnimated(true);
    suspendOrResumeVisibleObjects();
  }

  /**
   * The lock button is shown while rotation is locked. Pressing it unlocks, swaps the two buttons,
   * persists the choice and reapplies orientation.
   */
  public void rotateLockButtonPressed(View sender) {
    mRotateLocked = false;
    mToolbar.getRotateLockButton().setHidden(true);
    mToolbar.getRotateUnlockButton().setHidden(false);

    PapyrusBookSettings.getSharedSettings().setRotateLocked(mRotateLocked);
    configureOrientation();
  }

  public void rotateUnlockButtonPressed(View sender) {
    mRotateLocked = true;
    mToolbar.getRotateLockButton().setHidden(false);
    mToolbar.getRotateUnlockButton().setHidden(true);

    PapyrusBookSettings.getSharedSettings().setRotateLocked(mRotateLocked);
    configureOrientation();
  }

  /**
   * Books with media sync blocks play synced audio; other books fall back to text-to-speech,
   * started only if it is not already speaking. The start and stop buttons are swapped in both
   * cases.
   */
  public void speechStartButtonPressed(View sender) {
    if(mMediaSyncer.hasBlocks()) {
      syncMediaForCurrentPage();
    } else {
      if(!mTextToSpeech.isSpeaking()) {
        speakTextAtLocation(mLastLocation);
      }
    }

    mToolbar.getSpeechStartButton().setHidden(true);
    mToolbar.getSpeechStopButton().setHidden(false);
  }

  public void speechStopButtonPressed(View sender) {
    if(mMediaSyncer.hasBlocks()) {
      clearHighlightOnCurrentSyncBlock();
      stopMediaSyncTimer();
      mAudioBar.stop();
    } else {
      if(mTextToSpeech.isSpeaking()) {
        mTextToSpeech.cancelSpeaking();
      }
    }

    mToolbar.getSpeechStartButton().setHidden(false);
    mToolbar.getSpeechStopButton().setHidden(true);
  }

  /**
   * Opening settings hides the toolbar and the search view and shows the status bar, so only one
   * panel is open at a time.
   */
  public void settingsButtonPressed(View sender) {
    if(!isSettingsViewVisible()) {
      setSettingsViewVisible(true, true);
      setToolbarVisible(false, true);
      setStatusBarVisible(true, true);
      setSearchViewVisible(false, true);
    } else {
      setSettingsViewVisible(false, true);
    }

    suspendOrResumeVisibleObjects();
  }

  public void historyBackButtonPressed(View sender) {
    goBackWithHistory();
  }

  public void prevContentsButtonPressed(View sender) {
    moveToPrevContents();
  }

  public void nextContentsButtonPressed(View sender) {
    moveToNextContents();
  }

  public void prevButtonPressed(View sender) {
    // Time points stop before the item changes.
    if(mUsesTimePoints) {
      stopUsingTimePoints();
    }
    mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
  }

  public void nextButtonPressed(View sender) {
    if(mUsesTimePoints) {
      stopUsingTimePoints();
    }
    mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
  }

  public void searchButtonPressed(View sender) {
    if(!isSearchViewVisible()) {
      setSearchViewVisible(true, true);
      setStatusBarVisible(true, true);
      setToolbarVisible(false, true);
      setSettingsViewVisible(false, true);
    } else {
      setSearchViewVisible(false, true);
    }
    suspendOrResumeVisibleObjects();
  }

  public void closeButtonPressed(View sender) {
    setSearchViewVisible(false, true);
    suspendOrResumeVisibleObjects();
  }

  public void pointsInfoButtonPressed(View sender) {
    mDelegate.bookViewControllerDidRequestToShowPointsInfo(this);
    hideAllUserInterfaceElementsAnimated(true);
  }

  /**
   * The answer arrives in didClickButtonAtIndex under tag 1012.
   */
  public void stopExamButtonPressed(View sender) {
    String message = BKResources.getLocalizedString(R.string.msg_exam_006, "시험을 중단하시겠습니까?");
    promptMessageWithNumber(1012,
            BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
            BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
    hideAllUserInterfaceElementsAnimated(true);
  }

  /**
   * Hook that does nothing here; subclasses may override it.
   */
  protected void saveImageToTarget(UIImage image, String targetName) {

  }

  protected void shuffleRandomObjectsInPage(int pageIndex) {

  }

  protected void recordAudioWithParams(PapyrusActionParams params) {

  }

  protected void recordVideoWithParams(PapyrusActionParams params) {

  }

  protected void recordVideoWithPopupViewForOwnerWithParams(PapyrusPageView ownerPageView, PapyrusActionParams params) {

  }

  protected void playVideoWithPopupViewForOwnerWithParams(PapyrusPageView ownerPageView, PapyrusActionParams params) {

  }

  protected void shareTextViaService(String shareText, String shareTarget) {

  }

  public void didUpdateReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps) {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // In-app billing results are handled by the billing helper first
    if(requestCode == 32769 && GoogleIabHelper.getInstance().handleActivityResult(resultCode, data)) {
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected boolean handleKeyDown(int keyCode, KeyEvent event) {
    // Left always means previous page and right always means next page. Both are consumed.
    if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
      moveToPrevPage();
      return true;
    } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      moveToNextPage();
      return true;
    }
    return super.handleKeyDown(keyCode, event);
  }

  @Override
  protected boolean handleBackPressed(boolean animated) {
    if(mDelegate.bookViewControllerDidRequestToHandleBackPressed(this)) {
      return true;
    }
    if(mBookView.handleBackPressed(animated)) {
      return true;
    }
    if(mContentsView.getAlpha() > 0) {
      dismissContentsViewAnimated(true);
      return true;
    }
    if(mMarksView.getAlpha() > 0) {
      dismissMarksViewAnimated(true);
      return true;
    }
    if(!mBook.isStory()) {
      if(mSettingsView.getAlpha() > 0) {
        bookSettingsViewDidRequestToClose(mSettingsView);
        return true;
      }
    }
    if(mPopupView != null) {
      dismissPopupViewAnimated(true);
      return true;
    }
    if(isAnyMenuViewVisible()) {
      // With the toolbar showing, back closes the whole book instead of just hiding the menus.
      if(isToolbarVisible()) {
        dismissViewController(true);
        return true;
      } else {
        hideAllMenuViewsAnimated(true);
        return true;
      }
    }
    return super.handleBackPressed(animated);
  }

  /**
   * Stops everything that could keep running or charging after unload: time points, exam, timers,
   * media, search and speech. Delegates are detached so late callbacks do not reach this
   * controller.
   */
  @Override
  public void viewDidUnload() {
    super.viewDidUnload();

    if(mUsesTimePoints) {
      stopUsingTimePoints();
    }
    if(mExamSection != null) {
      pauseExam();
    }
    if(mReadingTimer != null) {
      stopReadingTimer();
    }
    if(mMediaSyncTimer != null) {
      stopMediaSyncTimer();
    }
    if(mAudioBar.isPlaying()) {
      mAudioBar.stop();
    }
    if(mVideoBar.isPlaying()) {
      mVideoBar.stop();
    }
    if(mTextSearcher.isSearching()) {
      mTextSearcher.cancelSearching();
    }
    if(mTextToSpeech.isSpeaking()) {
      mTextToSpeech.cancelSpeaking();
    }

    mBookView.setDelegate(null);
    mTextSearcher.setDelegate(null);

    deactivateScheduledObjects();
    removeAudioObserver();
  }

  @Override
  protected void didReceiveMemoryWarning() {
    super.didReceiveMemoryWarning();

    // Only the recycled page views are dropped; visible pages stay.
    mBookView.flushReusablePageViews();
  }

  @Override
  public void release() {
    // The media bars are released after the base class.
    super.release();

    mAudioBar.release();
    mVideoBar.release();
  }

  @Override
  public void blindControlDidSwipeWithDirection(PapyrusBlindControlView blindControlView, UISwipeGestureRecognizer.SwipeGestureDirection direction, int numberOfTouches) {

  }

  @Override
  public void blindControlDidTapWithNumberOfTaps(PapyrusBlindControlView blindControlView, int numberOfTaps, int numberOfTouches) {

  }

  @Override
  public void bookViewDidEndAnimation(BKBookView bookView) {

  }

  @Override
  public BKWebProcessPool getWebProcessPoolForBookView(PapyrusBookView bookView) {
    // No shared web process pool is supplied.
    return null;
  }

  @Override
  public void bookViewDidLoadPageAtIndex(BKBookView bookView, int pageIndex) {

  }

  @Override
  public void bookViewDidUnloadPageAtIndex(BKBookView bookView, int pageIndex) {

  }

  @Override
  public void bookViewDidEndSelection(PapyrusBookView bookView) {

  }

  @Override
  public void bookViewDidRemoveHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {

  }

  @Override
  public void bookViewDidChangeColorOfHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {

  }

  @Override
  public void bookViewObjectViewDidRestoreContent(PapyrusBookView bookView, PapyrusObjectView objectView) {

  }

  @Override
  public void marksViewDidSwitchToMode(PapyrusMarksView marksView, PapyrusMarksView.PapyrusMarksViewMode mode) {

  }

  @Override
  public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar mediaBar) {

  }

  @Override
  public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar mediaBar) {

  }

  @Override
  public void textToSpeechDidFinishSpeakingSuccessfully(PapyrusTextToSpeech textToSpeech, boolean successfully) {

  }

  @Override
  public void textToSpeechDidStartSpeaking(PapyrusTextToSpeech textToSpeech) {

  }

  @Override
  public void textToSpeechWillSpeakTextForRange(PapyrusTextToSpeech textToSpeech, NSRange range) {

  }
}
