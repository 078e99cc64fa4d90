package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Controller for the reading screen. It owns the book view and the bars, menus and overlays drawn
 * over it, and it serves as delegate or data source for each of them. Page indexes here are
 * absolute: the book view's first page plus its current page.
 */
public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource,
        PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate,
        PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate,
        PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate,
        PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate, PapyrusTextToSpeech.Delegate, PapyrusBlindControlView.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.Observer
{

    protected PapyrusBook mBook;
    protected Delegate mDelegate;

    protected PapyrusBookView mBookView;
    protected PapyrusBookViewTitleBar mTitleBar;
    protected PapyrusBookViewToolbar mToolbar;
    protected PapyrusBookViewVideoBar mVideoBar;
    protected PapyrusBookViewAudioBar mAudioBar;
    protected PapyrusBookViewPointsBar mPointsBar;
    protected PapyrusBookViewExamBar mExamBar;
    protected PapyrusBookSettingsView mSettingsView;
    protected PapyrusContentsView mContentsView;
    protected PapyrusThumbnailsView mThumbnailsView;
    protected PapyrusMarksView mMarksView;
    protected PapyrusBookPopupView mPopupView;
    protected PapyrusMemoView mMemoView;
    protected PapyrusShareView mShareView;
    protected PapyrusBlindControlView mBlindControlView;
    protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    protected PapyrusBookViewMediaBar mVisibleMediaBar;

    public void setLocation(long location, boolean animated) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // 2147483646 marks a location that has no page
        if (pageIndex != 2147483646) {
            setCurrentPage(pageIndex, animated);
        }
    }
    public void jumpToAnchor(final String anchor, int offset, boolean animated) {
        jumpToLocation(mBook.getLocationForAnchorAtIndex(anchor, offset), animated);
    }
    public long getCurrentLocation() {
        // The book view's current page counts from its first page, so the two are added to get the
        // book's page index. For example, first page 10 and current page 3 give page 13.
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        return mBook.getLocationOfPageAtIndex(pageIndex);
    }

    public void moveToNextPage() {
        // In reverse (right-to-left) horizontal books the next page lies to the left. In vertical
        // books it always lies below.
        if (!mBookView.isVerticalDirection()) {
            if (mBookView.isReverseDirection()) {
                mBookView.moveToLeftPageAnimated(true);
            }
            else {
                mBookView.moveToRightPageAnimated(true);
            }
        }
        else {
            mBookView.moveToLowerPageAnimated(true);
        }
    }
    public void moveToPrevPage() {
        // Mirror of moveToNextPage: in reverse horizontal books the previous page lies to the
        // right.
        if (!mBookView.isVerticalDirection()) {
            if (mBookView.isReverseDirection()) {
                mBookView.moveToRightPageAnimated(true);
            }
            else {
                mBookView.moveToLeftPageAnimated(true);
            }
        }
        else {
            mBookView.moveToUpperPageAnimated(true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Episode
    ///////////////////////////////////////////////////////////////////////////

    protected NSRange getPageRangeForEpisode(final String episodeIdentifier) {
        // A null or unknown identifier falls back to the whole book, from page 0 for all pages.
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        if (episodeSection != null) {
            int episodeStartPageIndex = mBook.getPageIndexForLocation(episodeSection.getLocation());
            // The end location is one past the section, so its page is counted as the last page of
            // the range.
            int episodeEndPageIndex = mBook.getPageIndexForLocation(episodeSection.getLocation() + episodeSection.getLength());
            if (mBook.isTwoSided()) {
                // start a two-sided spread on its left page
                if ((episodeStartPageIndex % 2) == 1) {
                    episodeStartPageIndex -= 1;
                }
            }
            // The end page is inclusive, hence the +1. On a two-sided book, pages 5 through 9
            // become start 4 with 6 pages.
            int episodeNumberOfPages = episodeEndPageIndex - episodeStartPageIndex + 1;
            return new NSRange(episodeStartPageIndex, episodeNumberOfPages);
        }
        else {
            return new NSRange(0, mBook.getNumberOfPages());
        }
    }
    protected long getLocationForEpisode(final String episodeIdentifier) {
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        if (episodeSection != null) {
            return episodeSection.getLocation();
        }
        else {
            return 0;
        }
    }
    /**
     * Returns the location just past the episode. With no matching section it returns the volume
     * of the whole book.
     */
    protected long getVolumeForEpisode(final String episodeIdentifier) {
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        if (episodeSection != null) {
            return episodeSection.getLocation() + episodeSection.getLength();
        }
        else {
            return mBook.getVolume();
        }
    }
    protected String getTitleForEpisode(final String episodeIdentifier) {
        PapyrusEpisodeSection episodeSection = (episodeIdentifier != null ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null);
        // A section without a title also falls back to the book title.
        if (episodeSection != null && episodeSection.getTitle() != null) {
            return episodeSection.getTitle();
        }
        else {
            return mBook.getTitle();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // User Interface
    ///////////////////////////////////////////////////////////////////////////

    public boolean hasActiveUserInterfaceElements() {
        if (isAnyMenuViewVisible()) {
            return true;
        }
        if (isAnyMediaBarVisible()) {
            return true;
        }
        if (mBookView.isFootnoteVisible()) {
            return true;
        }
        return false;
    }
    public void hideAllUserInterfaceElementsAnimated(boolean animated) {
        setStatusBarVisible(false, animated);
        hideAllMenuViewsAnimated(animated);
        hideAllMediaBarsAnimated(animated);
        // The footnote is always hidden without animation, whatever the flag says.
        mBookView.hideFootnoteAnimated(false);
    }

    public boolean isAnyMenuViewVisible() {
        if (isToolbarVisible()) {
            return true;
        }
        if (isSettingsViewVisible()) {
            return true;
        }
        if (isSearchViewVisible()) {
            return true;
        }
        return false;
    }
    public void hideAllMenuViewsAnimated(boolean animated) {
        setToolbarVisible(false, animated);
        setSettingsViewVisible(false, animated);
        setSearchViewVisible(false, animated);
    }

    public boolean isAnyMediaBarVisible() {
        if (isAudioBarVisible()) {
            return true;
        }
        if (isVideoBarVisible()) {
            return true;
        }
        return false;
    }
    public void hideAllMediaBarsAnimated(boolean animated) {
        setAudioBarVisible(false, animated);
        setVideoBarVisible(false, animated);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Contents, Thumbnails, Marks
    ///////////////////////////////////////////////////////////////////////////

    public void presentContentsView() {
        mContentsView.reloadContents();
        // The frame is refreshed before each fade-in so the view matches the book view's current
        // bounds.
        mContentsView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mContentsView.setAlpha(1);
            }
        });
        // Any overlay shows the status bar and closes the toolbar, settings and search menus.
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissContentsViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mContentsView.setAlpha(0);
                }
            });
        }
        else {
            mContentsView.setAlpha(0);
        }
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void presentThumbnailsView() {
        mThumbnailsView.reloadContents();
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mThumbnailsView.setAlpha(1);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissThumbnailsViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mThumbnailsView.setAlpha(0);
                }
            });
        }
        else {
            mThumbnailsView.setAlpha(0);
        }
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void presentMarksViewWithViewMode(final PapyrusMarksView.PapyrusMarksViewMode viewMode) {
        mMarksView.reloadMarks();
        mMarksView.setViewMode(viewMode, false);
        mMarksView.setFrame(mBookView.getBounds());
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mMarksView.setAlpha(1);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissMarksViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mMarksView.setAlpha(0);
                }
            });
        }
        else {
            mMarksView.setAlpha(0);
        }
        // The mode the user last chose is kept in mLastMarksMode when the view closes.
        mLastMarksMode = mMarksView.getViewMode();
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Memo, Share
    ///////////////////////////////////////////////////////////////////////////

    public void presentMemoViewWithHighlight(final PapyrusHighlight highlight) {
        // A new memo view is built on every call and dropped again on dismiss.
        mMemoView = PapyrusMemoView.loadFromXmlWithHighlight(highlight);
        mMemoView.setDelegate(this);
        mMemoView.getPreviewView().setText(mBook.getTextInRange(highlight.getRange()));
        mMemoView.getShareButton().setHidden(!mBook.isShareable());
        mMemoView.setFrame(UIView.getBounds(getView()));
        mMemoView.setOrientation(mBook.getOrientation());
        mMemoView.setTheme(getThemeForBook());
        final float x = mMemoView.getBounds().width - UIView.getBounds(mMemoView.getContentView()).width / 2;
        final float y = mMemoView.getBounds().height;
        final float w = UIView.getBounds(mMemoView.getContentView()).width;
        final float h = UIView.getBounds(mMemoView.getContentView()).height;
        // The content view starts just below the memo view's bottom edge (y equals its height) and
        // slides to the center.
        UIView.setFrame(mMemoView.getContentView(), new Rect(x, y, w, h));
        getView().addView(mMemoView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                UIView.setCenter(mMemoView.getContentView(), mMemoView.getCenter());
            }
        });
        // The keyboard opens only for a highlight that has no note text yet.
        if (highlight.getNoteText().length() == 0) {
            mMemoView.becomeFirstResponder();
        }
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissMemoViewAnimated(boolean animated) {
        // The frame is captured before the animation so the content slides straight down from
        // where it is now.
        final float x = UIView.getFrame(mMemoView.getContentView()).x;
        final float y = mMemoView.getBounds().height;
        final float w = UIView.getBounds(mMemoView.getContentView()).width;
        final float h = UIView.getBounds(mMemoView.getContentView()).height;
        // The keyboard is dismissed before the slide starts.
        mMemoView.resignFirstResponder();
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    UIView.setFrame(mMemoView.mContentView, new Rect(x, y, w, h));
                }
            }, new RunBlock() {
                @Override
                public void run(Object param) {
                    // When animated, mMemoView stays set until the slide finishes and is only
                    // cleared here.
                    mMemoView.removeFromSuperview();
                    mMemoView = null;
                }
            });
        }
        else {
            mMemoView.removeFromSuperview();
            mMemoView = null;
        }
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void presentShareViewWithText(String shareingText) {
        mShareView = PapyrusShareView.loadFromXmlWithText(shareingText);
        mShareView.setDelegate(this);
        mShareView.setFrame(UIView.getBounds(getView()));
        mShareView.setAlpha(0);
        mShareView.setTheme(getThemeForBook());
        getView().addView(mShareView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                mShareView.setAlpha(1);
            }
        });
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissShareViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mShareView.setAlpha(0);
                }
            }, new RunBlock() {
                @Override
                public void run(Object param) {
                    mShareView.removeFromSuperview();
                    mShareView = null;
                }
            });
        }
        else {
            mShareView.removeFromSuperview();
            mShareView = null;
        }
        // The text selection that was shared is cleared. The status bar is left as it is.
        mBookView.cancelSelection();
        suspendOrResumeVisibleObjects();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Popup
    ///////////////////////////////////////////////////////////////////////////

    public void presentPopupView(final PapyrusBookPopupView popupView) {
        popupView.setFrame(getRootView().getBounds());
        popupView.setDelegate(this);
        popupView.setAlpha(0);
        popupView.setOrientation(mBook.getOrientation());
        popupView.setTheme(getThemeForBook());
        getRootView().addView(popupView);
        BKAnimator.animateWithDuration(300L, new Runnable() {
            @Override
            public void run() {
                popupView.setAlpha(1);
            }
        }, new RunBlock() {
            @Override
            public void run(Object param) {
                // The popup is activated only after its fade-in has finished.
                popupView.activate();
            }
        });
        mPopupView = popupView;
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }
    public void dismissPopupViewAnimated(boolean animated) {
        // A local copy is kept because mPopupView is cleared right away, before the completion
        // block runs.
        final PapyrusBookPopupView popupView = mPopupView;
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    popupView.setAlpha(0);
                }
            }, new RunBlock() {
                @Override
                public void run(Object param) {
                    popupView.deactivate();
                    popupView.removeFromSuperview();
                }
            });
        }
        else {
            popupView.removeFromSuperview();
        }
        mPopupView = null;
        setStatusBarVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Blind Control
    ///////////////////////////////////////////////////////////////////////////

    public void enableBlindControl() {
        PapyrusBlindControlView blindControlView = new PapyrusBlindControlView(this, getRootView().getFrame());
        // flexible width and flexible height
        blindControlView.setAutoresizingMask(18);
        blindControlView.setDelegate(this);
        getRootView().addView(blindControlView);
        mBlindControlView = blindControlView;
    }
    public void disableBlindControl() {
        // Requires an earlier enableBlindControl; mBlindControlView is null otherwise.
        mBlindControlView.removeFromSuperview();
        mBlindControlView.setDelegate(null);
        mBlindControlView = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Bookmark
    ///////////////////////////////////////////////////////////////////////////

    public void fixBookmarkVisibleAnimated(boolean animated) {
        final boolean bookmarkVisible = hasBookmarkInVisiblePages();
        mBookView.setBookmarkVisible(bookmarkVisible, animated);
    }
    public void toggleCurrentPageBookmark() {
        if (hasBookmarkInVisiblePages()) {
            removeBookmarksInVisiblePages();
            mBookView.setBookmarkVisible(false, true);
        }
        else {
            // With no bookmark on the visible pages, one is set on the first visible page.
            final int firstPageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
            final long location = mBook.getLocationOfPageAtIndex(firstPageIndex);
            // The delegate receives the bookmark looked up before setBookmarkAtLocation runs.
            PapyrusBookmark bookmark = mBook.getBookmarkAtLocation(location);
            mBook.setBookmarkAtLocation(location);
            mBookView.setBookmarkVisible(true, true);
            mDelegate.bookViewControllerDidSaveMark(this, bookmark);
        }
    }
    protected boolean hasBookmarkInVisiblePages() {
        final int firstPageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        if (mBook.hasBookmarkInPageAtIndex(firstPageIndex)) {
            return true;
        }
        if (!mBook.isTwoSided()) {
            return false;
        }
        // On two-sided books the facing page at index + 1 is checked too.
        if (mBook.hasBookmarkInPageAtIndex(firstPageIndex + 1)) {
            return true;
        }
        return false;
    }
    protected void removeBookmarksInVisiblePages() {
        int pageIndex = mBookView.getFirstPage() + mBookView.getCurrentPage();
        mBook.removeBookmarksInPageAtIndex(pageIndex);
        if (!mBook.isTwoSided()) {
            return;
        }
        pageIndex++;
        // The facing page is skipped when the first visible page is the book's last page.
        if (pageIndex < mBook.getNumberOfPages()) {
            mBook.removeBookmarksInPageAtIndex(pageIndex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Views
    ///////////////////////////////////////////////////////////////////////////

    protected void setStatusBarVisible(boolean statusBarVisible, boolean animated) {
        setStatusBarHidden(!statusBarVisible, animated);
    }
    protected boolean isStatusBarVisible() {
        return !isStatusBarHidden();
    }

    public void setAudioBarVisible(boolean audioBarVisible, boolean animated) {
        setVisibleForMediaBar(audioBarVisible, mAudioBar, animated);
    }
    public boolean isAudioBarVisible() {
        return isMediaBarVisible(mAudioBar);
    }

    public void setVideoBarVisible(boolean videoBarVisible, boolean animated) {
        setVisibleForMediaBar(videoBarVisible, mVideoBar, animated);
    }
    public boolean isVideoBarVisible() {
        return isMediaBarVisible(mVideoBar);
    }

    public void setVisibleForMediaBar(boolean visible, final PapyrusBookViewMediaBar mediaBar, boolean animated) {
        // Returns early when the bar is already in the requested state, so repeated calls do
        // nothing.
        if (isMediaBarVisible(mediaBar) == visible) {
            return;
        }

        final float x = mediaBar.getFrame().x;
        // A shown bar sits at y 0. A hidden bar is moved up by its own height, so a 44-high bar
        // goes to y -44.
        final float y = (visible ? 0 : -mediaBar.getBounds().height);
        final float w = mediaBar.getBounds().width;
        final float h = mediaBar.getBounds().height;
        if (visible) {
            // The bar is put back in place before it slides down, so the slide starts from the
            // right position.
            putMediaBarBackInPlace(mediaBar);
        }
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mediaBar.setFrame(new Rect(x, y, w, h));
                }
            });
        }
        else {
            mediaBar.setFrame(new Rect(x, y, w, h));
        }
        if (visible) {
            // mVisibleMediaBar is only set when a bar is shown. Hiding a bar leaves it set, so the
            // toolbar keeps fading it.
            mVisibleMediaBar = mediaBar;
        }
    }
    public boolean isMediaBarVisible(final PapyrusBookViewMediaBar mediaBar) {
        // All three conditions must hold: not hidden, attached to a parent, and at y 0.
        return (!mediaBar.isHidden()) && (mediaBar.getParent() != null) && (mediaBar.getFrame().y == 0);
    }

    public void setToolbarVisible(boolean toolbarVisible, boolean animated) {
        final boolean visible = toolbarVisible;
        // Toolbar visibility is read from its alpha, so every element shown here fades together
        // and stays in step.
        if (isToolbarVisible() != visible) {
            if (mVisibleMediaBar != null && toolbarVisible) {
                // When the toolbar appears, the last shown media bar is attached to the title bar
                // first so it fades in with it.
                attachMediaBarToTitleBar(mVisibleMediaBar);
            }
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    @Override
                    public void run() {
                        mTitleBar.setAlpha(visible ? 1 : 0);
                        mToolbar.setAlpha(visible ? 1 : 0);
                        UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
                        mPointsBar.setAlpha(visible ? 1 : 0);
                        mExamBar.setAlpha(visible ? 1 : 0);
                        if (mVisibleMediaBar != null) {
                            mVisibleMediaBar.setAlpha(visible ? 1 : 0);
                        }
                    }
                });
            }
            else {
                mTitleBar.setAlpha(visible ? 1 : 0);
                mToolbar.setAlpha(visible ? 1 : 0);
                UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
                mPointsBar.setAlpha(visible ? 1 : 0);
                mExamBar.setAlpha(visible ? 1 : 0);
                if (mVisibleMediaBar != null) {
                    mVisibleMediaBar.setAlpha(visible ? 1 : 0);
                }
            }
        }
        // This runs even when visibility did not change.
        suspendOrResumeVisibleObjects();
    }
    protected boolean isToolbarVisible() {
        // Counts as visible only at alpha exactly 1.
        return mToolbar.getAlpha() == 1;
    }

    public void setSettingsViewVisible(boolean settingsViewVisible, boolean animated) {
        final boolean visible = settingsViewVisible;
        if (isSettingsViewVisible() != visible) {
            if (animated) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    @Override
                    public void run() {
                        mSettingsView.setAlpha(visible ? 1 : 0);
                        // The toolbar's page info view fades in and out with the settings view.
                        UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
                    }
                });
            }
            else {
                mSettingsView.setAlpha(visible ? 1 : 0);
                UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
            }
            // On phones the title bar is hidden while settings are shown. Closing settings does
            // not bring it back here.
            if (!BaseKit.isTablet()) {
                if (visible) {
                    if (animated) {
                        BKAnimator.animateWithDuration(300L, new Runnable() {
                            @Override
                            public void run() {
                                mTitleBar.setAlpha(0);
                            }
                        });
                    }
                    else {
                        mTitleBar.setAlpha(0);
                    }
                }
            }
        }
    }
    public boolean isSettingsViewVisible() {
        // Counts as visible only at alpha exactly 1, like the toolbar.
        return mSettingsView.getAlpha() == 1;
    }

}
