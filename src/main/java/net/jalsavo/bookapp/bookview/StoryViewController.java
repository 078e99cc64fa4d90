/*
 * Sets up a story reader in which several parts the other screens take from the layout are created
 * in code instead. Those parts are hidden and appended to the root layout, so their inherited
 * fields are still filled. The book view, title bar, settings view, thumbnails view and message
 * view come from the layout. The audio bar is fetched and wired, then detached. Only the home
 * button is bound to an action.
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
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.PapyrusStoryViewController;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.UIControl;

public class StoryViewController extends PapyrusStoryViewController
{
  @Override
  protected void loadView(Bundle savedInstanceState)
  {
    // Runs first, because the lookups below rely on the views being loaded.
    super.loadView(savedInstanceState);

    /* Root view for the entire view hierarchy */
    ViewGroup rootLayout = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);

    mBookView = (PapyrusBookView)findViewById(R.id.bookView);
    mBookView.setDelegate(this);
    mBookView.setDataSource(this);

    // Here the brightness mask is a plain hidden view added to the root, not a view from the
    // layout.
    mBrightnessMask = new BKView(this);
    mBrightnessMask.setHidden(true);
    // Android draws children in the order they are added. So each view appended here draws above
    // the earlier ones.
    rootLayout.addView(mBrightnessMask);

    mTitleBar = (PapyrusBookViewTitleBar)findViewById(R.id.titleBar);
    mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed", UIControl.EventTouchUpInside);

    mPointsBar = new PapyrusBookViewPointsBar(this);
    mPointsBar.setHidden(true);
    rootLayout.addView(mPointsBar);

    mExamBar = new PapyrusBookViewExamBar(this);
    mExamBar.setHidden(true);
    rootLayout.addView(mExamBar);

    mVideoBar = new PapyrusBookViewVideoBar(this);
    mVideoBar.setHidden(true);
    rootLayout.addView(mVideoBar);

    mAudioBar = (PapyrusBookViewAudioBar)findViewById(R.id.audioBar);
    mAudioBar.setDelegate(this);
    mAudioBar.getTimeSlider().setDelegate(mAudioBar);
    // Detached after its delegates are set; the field keeps the view.
    mAudioBar.removeFromSuperview();

    mSettingsView = (PapyrusBookSettingsView)findViewById(R.id.settingsView);
    mSettingsView.setDelegate(this);

    mSearchView = new PapyrusSearchView(this);
    mSearchView.setHidden(true);
    rootLayout.addView(mSearchView);

    mContentsView = new PapyrusContentsView(this);
    mContentsView.setHidden(true);
    rootLayout.addView(mContentsView);

    mMarksView = new PapyrusMarksView(this);
    mMarksView.setHidden(true);
    rootLayout.addView(mMarksView);

    mToolbar = new PapyrusBookViewToolbar(this);
    mToolbar.setDelegate(this);
    // Unlike the views above, the toolbar is made fully transparent rather than hidden.
    mToolbar.setAlpha(0);
    rootLayout.addView(mToolbar);

    mThumbnailsView = (ThumbnailsView)findViewById(R.id.thumbnailsView);
    // The thumbnails view acts as both data source and delegate for its own tile view.
    mThumbnailsView.getTileView().setDataSource(mThumbnailsView);
    mThumbnailsView.getTileView().setDelegate(mThumbnailsView);
    // Appended last, so it draws above everything added before it.
    rootLayout.addView(mThumbnailsView);

    mMessageView = (PapyrusMessageView)findViewById(R.id.messageView);
    mMessageView.removeFromSuperview();
  }
}
