/*
 * Wires the audio book reader's views after the base controller loads its view. Views that the
 * layout provides are looked up by id and bound to this controller. The brightness mask, exam bar,
 * video bar, settings, search, marks and thumbnails views are instead created in code, hidden, and
 * appended to the layout's root view. The contents, audio marks and message views are detached
 * after setup. On tablets the toolbar's page info view is moved to the root.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusAudioBookViewController;
import net.jalsavo.papyrus.PapyrusAudioMarksView;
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
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIView;

public class AudioBookViewController extends PapyrusAudioBookViewController {

    @Override
    protected void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        // The first child of the Android content frame is the root of the loaded layout. Views
        // appended to it later draw above its earlier children. If the content frame has no child
        // this is null and the first addView throws.
        final ViewGroup decorView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        // A lookup fails at the cast or the next call if the layout lacks the id or has a view of
        // another type there.
        mBookView = (PapyrusBookView) findViewById(R.id.bookView);
        mBookView.setDelegate(this);
        mBookView.setDataSource(this);

        // Unlike the article reader, the mask is built here and starts hidden instead of coming
        // from the layout.
        mBrightnessMask = new BKView(this);
        mBrightnessMask.setHidden(true);
        decorView.addView(mBrightnessMask);

        mTitleBar = (PapyrusBookViewTitleBar) findViewById(R.id.titleBar);
        mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed", UIControl.EventTouchUpInside);
        // The title bar, not the toolbar, carries the marks and contents buttons in this reader.
        mTitleBar.getMarksButton().addTargetWithAction(this, "marksButtonPressed", UIControl.EventTouchUpInside);
        mTitleBar.getContentsButton().addTargetWithAction(this, "contentsButtonPressed", UIControl.EventTouchUpInside);

        mPointsBar = (PapyrusBookViewPointsBar) findViewById(R.id.pointsBar);
        mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed", UIControl.EventTouchUpInside);

        // The exam bar is created hidden with no delegate or button targets set here.
        mExamBar = new PapyrusBookViewExamBar(this);
        mExamBar.setHidden(true);
        decorView.addView(mExamBar);

        // The video bar likewise gets no delegate here, unlike the audio bar below.
        mVideoBar = new PapyrusBookViewVideoBar(this);
        mVideoBar.setHidden(true);
        decorView.addView(mVideoBar);

        mAudioBar = (PapyrusBookViewAudioBar) findViewById(R.id.audioBar);
        mAudioBar.setDelegate(this);
        mAudioBar.getTimeSlider().setDelegate(mAudioBar);
        // The rate button is wired only in this reader.
        mAudioBar.getRateButton().addTargetWithAction(this, "rateButtonPressed", UIControl.EventTouchUpInside);

        // Of the views built in code, only the settings view is given a delegate.
        mSettingsView = new PapyrusBookSettingsView(this);
        mSettingsView.setDelegate(this);
        mSettingsView.setHidden(true);
        decorView.addView(mSettingsView);

        // The search view gets no delegate or data source here.
        mSearchView = new PapyrusSearchView(this);
        mSearchView.setHidden(true);
        decorView.addView(mSearchView);

        mContentsView = (PapyrusContentsView) findViewById(R.id.contentsView);
        mContentsView.setDelegate(this);
        // It is configured and then detached, so it is kept only through the field.
        mContentsView.removeFromSuperview();

        mMarksView = new PapyrusMarksView(this);
        mMarksView.setHidden(true);
        decorView.addView(mMarksView);

        // The audio marks view is looked up from the layout, while the plain marks view above is
        // built in code.
        mAudioMarksView = (PapyrusAudioMarksView) findViewById(R.id.audioMarksView);
        mAudioMarksView.setDelegate(this);
        mAudioMarksView.removeFromSuperview();

        mToolbar = (PapyrusBookViewToolbar) findViewById(R.id.toolbar);
        mToolbar.setDelegate(this);
        // Only the bookmark and settings buttons are wired on this toolbar.
        mToolbar.getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed", UIControl.EventTouchUpInside);
        mToolbar.getSettingsButton().addTargetWithAction(this, "settingsButtonPressed", UIControl.EventTouchUpInside);

        if (BaseKit.isTablet()) {
            // An Android view that already has a parent cannot be added to another, so it is
            // detached first and then re-added to the root. This moves the view rather than
            // copying it.
            UIView.removeFromSuperview(mToolbar.getPageInfoView());
            decorView.addView(mToolbar.getPageInfoView());
        }

        // Unlike the article reader, the thumbnails view is also hidden and attached to the root
        // here.
        mThumbnailsView = new PapyrusThumbnailsView(this);
        mThumbnailsView.setHidden(true);
        decorView.addView(mThumbnailsView);

        mMessageView = (PapyrusMessageView) findViewById(R.id.messageView);
        mMessageView.removeFromSuperview();
    }

}
