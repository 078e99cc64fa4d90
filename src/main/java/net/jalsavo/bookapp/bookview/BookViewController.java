/*
 * Builds the book reader screen. The superclass loads first; then each bar and panel is fetched
 * from the layout into an inherited field and wired to this controller. Wiring makes the
 * controller a delegate or data source, or binds a button's touch-up-inside event to a controller
 * method given by name. The contents, marks and message views are detached after setup, so only
 * their fields keep them. On tablets the toolbar also gets a page info view and two labels from
 * the layout.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewVideoBar;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;

public class BookViewController extends PapyrusBookViewController
{
  @Override
  protected void loadView(Bundle savedInstanceState)
  {
    // Runs before any lookup, because each findViewById result below is used at once, and a
    // missing id fails at its first call.
    super.loadView(savedInstanceState);

    mBookView = (PapyrusBookView)findViewById(R.id.bookView);
    // The controller is both delegate and data source, so it must implement the types both setters
    // take.
    mBookView.setDelegate(this);
    mBookView.setDataSource(this);

    mBrightnessMask = (UIView)findViewById(R.id.brightnessMask);
    // With interaction disabled, the mask does not take touches.
    mBrightnessMask.setUserInteractionEnabled(false);

    mTitleBar = (PapyrusBookViewTitleBar)findViewById(R.id.titleBar);
    // Each action is a method name in a string, so the compiler does not check it. Renaming a
    // handler method means renaming the string here as well.
    mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed", UIControl.EventTouchUpInside);
    mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed", UIControl.EventTouchUpInside);
    mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed", UIControl.EventTouchUpInside);

    mPointsBar = (PapyrusBookViewPointsBar)findViewById(R.id.pointsBar);
    mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed", UIControl.EventTouchUpInside);

    mExamBar = (PapyrusBookViewExamBar)findViewById(R.id.examBar);
    mExamBar.getStopButton().addTargetWithAction(this, "stopExamButtonPressed", UIControl.EventTouchUpInside);

    mVideoBar = (PapyrusBookViewVideoBar)findViewById(R.id.videoBar);
    mVideoBar.setDelegate(this);
    // The slider's delegate is its own bar, not the controller.
    mVideoBar.getTimeSlider().setDelegate(mVideoBar);

    mAudioBar = (PapyrusBookViewAudioBar)findViewById(R.id.audioBar);
    mAudioBar.setDelegate(this);
    mAudioBar.getTimeSlider().setDelegate(mAudioBar);

    mSettingsView = (PapyrusBookSettingsView)findViewById(R.id.settingsView);
    mSettingsView.setDelegate(this);

    mSearchView = (PapyrusSearchView)findViewById(R.id.searchView);
    mSearchView.setDelegate(this);
    mSearchView.setDataSource(this);

    // The search bar inside the search view gets the controller as delegate, separately from the
    // search view itself.
    mSearchView.getSearchBar().setDelegate(this);

    mContentsView = (PapyrusContentsView)findViewById(R.id.contentsView);
    mContentsView.setDelegate(this);
    // Detached once its delegate is set; the field still holds the view.
    mContentsView.removeFromSuperview();

    mMarksView = (PapyrusMarksView)findViewById(R.id.marksView);
    mMarksView.setDelegate(this);
    mMarksView.removeFromSuperview();

    mToolbar = (PapyrusBookViewToolbar)findViewById(R.id.toolbar);
    mToolbar.setDelegate(this);
    mToolbar.getContentsButton().addTargetWithAction(this, "contentsButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getMarksButton().addTargetWithAction(this, "marksButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getPrevButton().addTargetWithAction(this, "prevButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getNextButton().addTargetWithAction(this, "nextButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getSpeechStartButton().addTargetWithAction(this, "speechStartButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getSpeechStopButton().addTargetWithAction(this, "speechStopButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getSettingsButton().addTargetWithAction(this, "settingsButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getPrevContentsButton().addTargetWithAction(this, "prevContentsButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getNextContentsButton().addTargetWithAction(this, "nextContentsButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getHistoryBackButton().addTargetWithAction(this, "historyBackButtonPressed", UIControl.EventTouchUpInside);
    // Only tablets get these toolbar setters; on other devices they are never called.
    if (BaseKit.isTablet()) {
      mToolbar.setPageInfoView((UIView)findViewById(R.id.pageInfoView));
      mToolbar.setPageNoLabel((UILabel)findViewById(R.id.pageInfoView_pageNoLabel));
      mToolbar.setTitleLabel((UILabel)findViewById(R.id.pageInfoView_titleLabel));
    }
    // Built in code with the controller as context, and not attached to any view here.
    mThumbnailsView = new PapyrusThumbnailsView(this);

    mMessageView = (PapyrusMessageView)findViewById(R.id.messageView);
    mMessageView.removeFromSuperview();
  }
}
