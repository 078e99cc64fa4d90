/*
 * Sets up the webtoon reader screen by extending the library's webtoon controller and wiring the
 * inflated layout to it. After the superclass load, it finds the book view, title bar, points bar,
 * audio bar, settings view, toolbar and message view by resource id. It registers this controller
 * as delegate, data source or button target where needed. It also creates the exam, video, search,
 * contents, marks and thumbnail views in code, because they are not taken from the layout.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;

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
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.PapyrusWebtoonViewController;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIView;

public class WebtoonViewController extends PapyrusWebtoonViewController {

    @Override
    protected void loadView(Bundle savedInstanceState) {
        // The id lookups below run only after the superclass has loaded the view.
        super.loadView(savedInstanceState);

        mBookView = (PapyrusBookView) findViewById(R.id.bookView);
        // The controller acts as both the delegate and the data source of the book view, so the
        // book view's callbacks come back into this controller's inherited methods.
        mBookView.setDelegate(this);
        mBookView.setDataSource(this);

        mBrightnessMask = (UIView) findViewById(R.id.brightnessMask);
        // Turning off interaction on the mask lets it dim the screen while touches still reach the
        // views beneath it.
        mBrightnessMask.setUserInteractionEnabled(false);

        // Control event 2 triggers the button actions
        mTitleBar = (PapyrusBookViewTitleBar) findViewById(R.id.titleBar);
        // The action is given as a method name string, so each string must match a method this
        // controller provides, or the button does nothing useful.
        mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed", UIControl.EventTouchUpInside);
        mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed", UIControl.EventTouchUpInside);
        mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed", UIControl.EventTouchUpInside);

        mPointsBar = (PapyrusBookViewPointsBar) findViewById(R.id.pointsBar);
        mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed", UIControl.EventTouchUpInside);

        // These bars are constructed with the controller as their argument instead of being looked
        // up from the layout.
        mExamBar = new PapyrusBookViewExamBar(this);
        mVideoBar = new PapyrusBookViewVideoBar(this);

        mAudioBar = (PapyrusBookViewAudioBar) findViewById(R.id.audioBar);
        mAudioBar.setDelegate(this);
        // The time slider reports to the audio bar itself, not to this controller, so slider
        // changes are handled inside the bar.
        mAudioBar.getTimeSlider().setDelegate(mAudioBar);

        mSettingsView = (PapyrusBookSettingsView) findViewById(R.id.settingsView);
        mSettingsView.setDelegate(this);

        mSearchView = new PapyrusSearchView(this);
        mContentsView = new PapyrusContentsView(this);
        mMarksView = new PapyrusMarksView(this);

        mToolbar = (PapyrusBookViewToolbar) findViewById(R.id.toolbar);
        mToolbar.setDelegate(this);
        mToolbar.getPrevButton().addTargetWithAction(this, "prevButtonPressed", UIControl.EventTouchUpInside);
        mToolbar.getNextButton().addTargetWithAction(this, "nextButtonPressed", UIControl.EventTouchUpInside);
        mToolbar.getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed", UIControl.EventTouchUpInside);
        mToolbar.getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed", UIControl.EventTouchUpInside);
        mToolbar.getSettingsButton().addTargetWithAction(this, "settingsButtonPressed", UIControl.EventTouchUpInside);

        mThumbnailsView = new PapyrusThumbnailsView(this);

        mMessageView = (PapyrusMessageView) findViewById(R.id.messageView);
        // The message view is kept in its field but detached from the hierarchy right away, so it
        // is not shown until something adds it back.
        mMessageView.removeFromSuperview();
    }
}
