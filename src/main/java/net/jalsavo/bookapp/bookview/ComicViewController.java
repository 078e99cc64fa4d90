/*
 * Sets up the comic reader screen the way the book screen is set up. The superclass loads, then
 * the bars, panels and buttons are fetched from the layout into inherited fields. Each is bound to
 * this controller as delegate, data source or touch-up-inside target. The contents, marks and
 * message views are detached after setup. On tablets, the toolbar's own page info view is moved to
 * the root of the layout rather than being assigned.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewVideoBar;
import net.jalsavo.papyrus.PapyrusComicViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIView;

public class ComicViewController extends PapyrusComicViewController
{
  @Override
  protected void loadView(Bundle savedInstanceState)
  {
    // Must run first, because every lookup below is dereferenced straight away.
    super.loadView(savedInstanceState);

    /* Root view for the entire view hierarchy */
    ViewGroup rootLayout = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);

    mBookView = (PapyrusBookView)findViewById(R.id.bookView);
    mBookView.setDelegate(this);
    mBookView.setDataSource(this);

    mBrightnessMask = (UIView)findViewById(R.id.brightnessMask);
    mBrightnessMask.setUserInteractionEnabled(false);

    mTitleBar = (PapyrusBookViewTitleBar)findViewById(R.id.titleBar);
    mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed", UIControl.EventTouchUpInside);
    mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed", UIControl.EventTouchUpInside);
    mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed", UIControl.EventTouchUpInside);

    mPointsBar = (PapyrusBookViewPointsBar)findViewById(R.id.pointsBar);
    mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed", UIControl.EventTouchUpInside);

    mExamBar = (PapyrusBookViewExamBar)findViewById(R.id.examBar);
    mExamBar.getStopButton().addTargetWithAction(this, "stopExamButtonPressed", UIControl.EventTouchUpInside);

    mVideoBar = (PapyrusBookViewVideoBar)findViewById(R.id.videoBar);
    mVideoBar.setDelegate(this);
    // Each time slider reports to its own bar rather than to the controller.
    mVideoBar.getTimeSlider().setDelegate(mVideoBar);

    mAudioBar = (PapyrusBookViewAudioBar)findViewById(R.id.audioBar);
    mAudioBar.setDelegate(this);
    mAudioBar.getTimeSlider().setDelegate(mAudioBar);

    mSettingsView = (PapyrusBookSettingsView)findViewById(R.id.settingsView);
    mSettingsView.setDelegate(this);

    mSearchView = (PapyrusSearchView)findViewById(R.id.searchView);
    mSearchView.setDelegate(this);
    mSearchView.setDataSource(this);

    // The search bar gets the controller as its delegate as well, apart from the search view's own
    // delegate.
    mSearchView.getSearchBar().setDelegate(this);

    mContentsView = (PapyrusContentsView)findViewById(R.id.contentsView);
    mContentsView.setDelegate(this);
    // Detached after wiring; the field keeps the view off screen.
    mContentsView.removeFromSuperview();

    mMarksView = (PapyrusMarksView)findViewById(R.id.marksView);
    mMarksView.setDelegate(this);
    mMarksView.removeFromSuperview();

    mToolbar = (PapyrusBookViewToolbar)findViewById(R.id.toolbar);
    mToolbar.setDelegate(this);
    // Actions are method names held in strings, so they escape compile-time checks and must
    // exactly match the controller's handler names.
    mToolbar.getContentsButton().addTargetWithAction(this, "contentsButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getMarksButton().addTargetWithAction(this, "marksButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getContentsButton().addTargetWithAction(this, "contentsButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getMarksButton().addTargetWithAction(this, "marksButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getPrevButton().addTargetWithAction(this, "prevButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getNextButton().addTargetWithAction(this, "nextButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getSettingsButton().addTargetWithAction(this, "settingsButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getPrevContentsButton().addTargetWithAction(this, "prevContentsButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getNextContentsButton().addTargetWithAction(this, "nextContentsButtonPressed", UIControl.EventTouchUpInside);
    mToolbar.getHistoryBackButton().addTargetWithAction(this, "historyBackButtonPressed", UIControl.EventTouchUpInside);
    // After this block, the page info view is a child of rootLayout instead of sitting inside the
    // toolbar.
    if (BaseKit.isTablet()) {
      // Move the page info view up to the root layout
      UIView.removeFromSuperview(mToolbar.getPageInfoView());
      // The add only works after the removal above, since Android throws IllegalStateException
      // when adding a view that still has a parent.
      rootLayout.addView(mToolbar.getPageInfoView());
    }
    // Created in code and not attached to the hierarchy here.
    mThumbnailsView = new PapyrusThumbnailsView(this);

    mMessageView = (PapyrusMessageView)findViewById(R.id.messageView);
    mMessageView.removeFromSuperview();
  }
}
