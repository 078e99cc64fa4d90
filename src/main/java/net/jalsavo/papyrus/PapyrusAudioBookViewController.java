/*
 * Drives an audio-book reader screen on top of the general book view controller. Each episode
 * section of the book may carry an "audio" property, and mCurrentIndex records which section is
 * playing. Page moves, location jumps, media-bar callbacks and blind-control gestures all lead
 * into the playAudioFor... methods. Each of these resolves a section index, starts that section's
 * audio on mAudioBar, turns the book view to the section's page and stores the index. Three
 * overlays, for marks, adding a mark and choosing a playback rate, fade in and out and report back
 * through delegate callbacks. The back key closes whichever overlay is open before the base
 * handler gets it.
 */
package net.jalsavo.papyrus;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.Date;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTextToSpeech;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UISwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;

/**
 * Serves as delegate for all three overlay views, which call back into the delegate regions below.
 */
public class PapyrusAudioBookViewController extends PapyrusBookViewController implements PapyrusAudioMarksView.Delegate, PapyrusAudioMarkAddView.Delegate, PapyrusAudioRateView.Delegate
{
    /**
     * Sentinel meaning no episode section is selected; the index helpers return it instead of a
     * real index, and callers test for it before touching the book.
     */
    private final int NoIndex = Integer.MAX_VALUE - 1;

    /**
     * Never assigned in this class, yet it is used from viewDidLoad on, so it must already be set
     * by then.
     */
    protected PapyrusAudioMarksView mAudioMarksView;
    /**
     * Non-null only while the add-mark overlay is open or fading out; each presentation builds a
     * new one.
     */
    protected PapyrusAudioMarkAddView mAudioMarkAddView;
    /**
     * Non-null only while the rate overlay is open or fading out; each presentation builds a new
     * one.
     */
    protected PapyrusAudioRateView mAudioRateView;
    /**
     * Index of the episode section playing now, or NoIndex; written by setLocation, by page moves
     * and after each play, and read by the next and previous helpers.
     */
    protected int mCurrentIndex;
    /**
     * When true, next from the last section wraps to 0 and previous from section 0 wraps to the
     * last; it starts false, Java's default for an unassigned field.
     */
    protected boolean mLoop;
    /**
     * Speaks rate announcements; created in initAttributes with its language set to Korean.
     */
    protected BKTextToSpeech mTextToSpeech;

    //----------------------------------------------------------------------------------------------
    //region View Control

    protected String getXmlName() {
        // The layout name depends only on whether the device is a tablet or a phone.
        if (BaseKit.isTablet())
            return "audiobookview_controller_tablet";
        else
            return "audiobookview_controller_phone";
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Starting with no selection makes getIndexOfCurrentEpisode fall back to section 0 on the
        // first play.
        mCurrentIndex = NoIndex;
        mTextToSpeech = new BKTextToSpeech();
        mTextToSpeech.setLanguage("ko");
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        String theme = getThemeForBook();

        // The marks view is attached hidden (alpha 0) and stays attached; presentAudioMarksView
        // later reloads it and fades it in.
        mAudioMarksView.setBook(getBook());
        mAudioMarksView.setEpisode(getEpisode());
        mAudioMarksView.setDelegate(this);
        mAudioMarksView.setAlpha(0);
        mAudioMarksView.setTheme(theme);

        UIView.addView(getView(), mAudioMarksView);

        // The audio bar is shown from the start and takes its rate from getAudioRateForBook.
        mAudioBar.setAlpha(1);
        mAudioBar.setRate(getAudioRateForBook());
    }

    @Override
    public void rotateToInterfaceOrientation(UIApplication.UIInterfaceOrientation orientation) {
        super.rotateToInterfaceOrientation(orientation);

        // Keeps the marks view's layout in step with the book's orientation after a rotation.
        mAudioMarksView.setOrientation(getBook().getOrientation());
    }

    @Override
    public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        super.setBook(book, episode, location, ignoreLocation);

        // A new book or episode makes the old marks list stale, so the marks view is repointed and
        // reloaded after the base class has switched books.
        mAudioMarksView.setBook(getBook());
        mAudioMarksView.setEpisode(getEpisode());
        mAudioMarksView.reloadMarks();
    }

    @Override
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        // The settings view is always told "None", whatever view asks, so audio books never offer
        // a page-turn effect.
        return "None";
    }

    @Override
    public void setLocation(long location, boolean animated) {
        super.setLocation(location, animated);

        // Maps the new location to its section. If no section contains it, the index is NoIndex
        // and playAudioForCurrentEpisode falls back to section 0, provided the book has any
        // sections.
        mCurrentIndex = this.getIndexOfEpisodeForLocation(location);

        // While the base class flag mLockRotateLocation is set, the index is updated but playback
        // is not restarted.
        if (!mLockRotateLocation)
            playAudioForCurrentEpisode();
    }

    /**
     * Plays the section chosen by getIndexOfCurrentEpisode, turns to its page and records it; with
     * no sections, it stops any playing audio and clears the selection.
     */
    public void playAudioForCurrentEpisode() {
        int index = this.getIndexOfCurrentEpisode();

        if (index != NoIndex) {
            PapyrusEpisodeSection section = this.getBook().getEpisodeSectionAtIndex(index);
            // The page comes from the section's start location, so the view lands on the first
            // page of the section.
            int page = this.getBook().getPageIndexForLocation(section.getLocation());

            playAudioForEpisodeAtIndex(index);

            setCurrentPage(page, true);

            // The index is recorded only after playback has started and the page has been turned.
            mCurrentIndex = index;
        } else {
            if (mAudioBar.isPlaying())
                mAudioBar.stop();
            mCurrentIndex = NoIndex;
        }
    }

    /**
     * Advances one section past mCurrentIndex. When there is none (at the last section without
     * looping, or with no selection), it calls didReachEndOfLastPage instead of playing.
     */
    public void playAudioForNextEpisode() {
        int index = this.getIndexOfNextEpisode();

        if (index != NoIndex) {
            PapyrusEpisodeSection section = this.getBook().getEpisodeSectionAtIndex(index);
            int page = this.getBook().getPageIndexForLocation(section.getLocation());

            playAudioForEpisodeAtIndex(index);

            setCurrentPage(page, true);

            mCurrentIndex = index;
        } else {
            didReachEndOfLastPage();
        }
    }

    /**
     * Steps back one section; when there is none, it calls didReachBeginOfFirstPage instead of
     * playing.
     */
    public void playAudioForPrevEpisode() {
        int index = this.getIndexOfPrevEpisode();

        if (index != NoIndex) {
            PapyrusEpisodeSection section = this.getBook().getEpisodeSectionAtIndex(index);
            int page = this.getBook().getPageIndexForLocation(section.getLocation());

            playAudioForEpisodeAtIndex(index);

            setCurrentPage(page, true);

            mCurrentIndex = index;
        } else {
            didReachBeginOfFirstPage();
        }
    }

    /**
     * Jumps to section 0 from any position; with an empty book it reports the beginning of the
     * first page.
     */
    public void playAudioForFirstEpisode() {
        int index = this.getIndexOfFirstEpisode();

        if (index != NoIndex) {
            PapyrusEpisodeSection section = this.getBook().getEpisodeSectionAtIndex(index);
            int page = this.getBook().getPageIndexForLocation(section.getLocation());

            playAudioForEpisodeAtIndex(index);

            setCurrentPage(page, true);

            mCurrentIndex = index;
        } else {
            didReachBeginOfFirstPage();
        }
    }

    /**
     * Audio starts only for sections whose underlying implementation has an "audio" property. A
     * section without one leaves the bar untouched, while callers still turn the page and record
     * the index.
     */
    public void playAudioForEpisodeAtIndex(int index) {
        PapyrusEpisodeSection section = mBook.getEpisodeSectionAtIndex(index);
        String audio = section.getImpl().getProperty("audio");
        if (audio != null)
            mAudioBar.playAudioNamed(audio, BKMediaTime.getFullTime(), this.getBook());
    }

    /**
     * Returns the recorded index; with no selection, returns 0 if the book has sections and
     * NoIndex otherwise.
     */
    public int getIndexOfCurrentEpisode() {
        if (mCurrentIndex != NoIndex)
            return mCurrentIndex;
        else
            return (this.getBook().getNumberOfEpisodeSections() > 0) ? 0 : NoIndex;
    }

    /**
     * Example with 5 sections: index 4 gives NoIndex (or 0 when looping), index 2 gives 3, and
     * NoIndex stays NoIndex. With 0 sections the last index reads as 0, so an mCurrentIndex of 0
     * counts as last.
     */
    public int getIndexOfNextEpisode() {
        int index = mCurrentIndex;
        if (index == this.getIndexOfLastEpisode())
            return (mLoop) ? 0 : NoIndex;
        else
            return (mCurrentIndex != NoIndex) ? mCurrentIndex + 1 : NoIndex;
    }

    /**
     * Mirrors the next case: index 0 gives NoIndex, or the last index when looping; index 3 gives
     * 2; NoIndex stays NoIndex.
     */
    public int getIndexOfPrevEpisode() {
        int index = mCurrentIndex;
        if (index == 0)
            return (mLoop) ? this.getIndexOfLastEpisode() : NoIndex;
        else
            return (mCurrentIndex != NoIndex) ? mCurrentIndex - 1 : NoIndex;
    }

    public int getIndexOfFirstEpisode() {
        return (this.getBook().getNumberOfEpisodeSections() > 0) ? 0 : NoIndex;
    }

    /**
     * Returns 0, not -1, for an empty book, so this value alone does not tell an empty book from a
     * one-section book.
     */
    public int getIndexOfLastEpisode() {
        int count = this.getBook().getNumberOfEpisodeSections();
        return (count == 0) ? 0 : count - 1;
    }

    /**
     * Linear scan that returns the first section whose range contains the location, or NoIndex
     * when none does; it runs on every page move.
     */
    public int getIndexOfEpisodeForLocation(long location) {
        for (int i = 0; i < this.getBook().getNumberOfEpisodeSections(); ++i) {
            PapyrusEpisodeSection episode = this.getBook().getEpisodeSectionAtIndex(i);
            if (episode.containsLocation(location))
                return i;
        }
        return NoIndex;
    }

    /**
     * Reloads the marks each time so marks added since the last showing appear. It then sizes the
     * view to the book view, attaches it again at alpha 0 and fades it in with a duration of 300.
     */
    public void presentAudioMarksView() {
        mAudioMarksView.reloadMarks();
        mAudioMarksView.setFrame(UIView.getBounds(mBookView));
        mAudioMarksView.setAlpha(0);
        UIView.addView(getView(), mAudioMarksView);

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mAudioMarksView.setAlpha(1);
            }
        });

        // Unlike the add and rate overlays, the marks list shows the status bar while it is up.
        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    /**
     * Only fades the marks view to 0 and never removes it; handleBackPressed treats an alpha of
     * exactly 1 as open. It then hides the status bar and calls suspendOrResumeVisibleObjects.
     */
    public void dismissAudioMarksViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(200, new Runnable() {
                public void run() {
                    mAudioMarksView.setAlpha(0);
                }
            });
        } else {
            mAudioMarksView.setAlpha(0);
        }

        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    /**
     * Builds a fresh add-mark view seeded with the bar's current time and duration, so the mark
     * holds the playback position at the moment the overlay opened.
     */
    public void presentAudioMarkAddView() {
        mAudioMarkAddView = PapyrusAudioMarkAddView.loadFromXml();
        mAudioMarkAddView.setCurrentTime(mAudioBar.getCurrentTime());
        mAudioMarkAddView.setDuration(mAudioBar.getDuration());
        mAudioMarkAddView.updateStatus();
        mAudioMarkAddView.setDelegate(this);
        mAudioMarkAddView.setFrame(UIView.getBounds(this.getView()));
        mAudioMarkAddView.setAlpha(0);
        // Attached directly to the controller's view, filling its bounds.
        this.getView().addView(mAudioMarkAddView);

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mAudioMarkAddView.setAlpha(1);
            }
        });

        setStatusBarVisible(false, true);
        hideAllMenuViewsAnimated(true);
    }

    /**
     * Requires an add view to be present. When animated, the view is removed and the field cleared
     * only in the completion block, so mAudioMarkAddView stays non-null during the fade. Unlike
     * the other dismiss methods, this one leaves the status bar alone.
     */
    public void dismissAudioMarkAddViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                    mAudioMarkAddView.setAlpha(0);
                }
            }, new RunBlock() {
                public void run(Object param) {
                    mAudioMarkAddView.removeFromSuperview();
                    mAudioMarkAddView = null;
                }
            });
        } else {
            mAudioMarkAddView.removeFromSuperview();
            mAudioMarkAddView = null;
        }
    }

    /**
     * Creates a rate picker set to the given rate; each selection applies at once through
     * audioRateViewDidSelectToRate while the picker stays open.
     */
    public void presentAudioRateViewForRate(float rate) {
        mAudioRateView = PapyrusAudioRateView.loadFromXml();
        mAudioRateView.setRate(rate);
        mAudioRateView.setDelegate(this);
        mAudioRateView.setFrame(UIView.getBounds(this.getView()));
        mAudioRateView.setAlpha(0);
        UIView.addView(getView(), mAudioRateView);

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mAudioRateView.setAlpha(1);
            }
        });

        setStatusBarVisible(false, true);
        hideAllMenuViewsAnimated(true);
    }

    /**
     * Uses the same fade-then-remove order as the add view, then hides the status bar and
     * refreshes visible objects as the marks dismissal does.
     */
    public void dismissAudioRateViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                    mAudioRateView.setAlpha(0);
                }
            }, new RunBlock() {
                public void run(Object param) {
                    mAudioRateView.removeFromSuperview();
                    mAudioRateView = null;
                }
            });
        } else {
            mAudioRateView.removeFromSuperview();
            mAudioRateView = null;
        }

        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    /**
     * Always reports false; with the empty setter below, audio bar visibility is never changed
     * through these two methods.
     */
    public boolean isAudioBarVisible() {
        return false;
    }

    public void setAudioBarVisible(boolean visible, boolean animated) {
        // do nothing.
    }

    /**
     * Builds a zero-length mark at the start location of the current section. It carries the
     * book's volume, the present date, the section title (empty if null), the given time and
     * duration and the note (empty if null), and is then added to the book.
     */
    public void addAudioMarkAtTimeWithNoteText(long time, long duration, String noteText) {
        int index = this.getIndexOfCurrentEpisode();
        PapyrusEpisodeSection section = this.getBook().getEpisodeSectionAtIndex(index);
        PapyrusAudioMark mark = new PapyrusAudioMark();
        mark.setLocation(section.getLocation());
        mark.setLength(0);
        mark.setVolume(this.getBook().getVolume());
        mark.setMarkedTime(new Date());
        mark.setPreviewText((section.getTitle() != null) ? section.getTitle() : "");
        mark.setTime(time);
        mark.setDuration(duration);
        mark.setNoteText((noteText != null) ? noteText : "");
        // Every mark created here is given the source "local".
        mark.setSource("local");
        this.getBook().addMark(mark);
    }

    protected void showCurrentAudioRate() {
        // Formats the rate with at most two decimals: 1.5 gives "1.5", 2.0 gives "2" and 1.25
        // gives "1.25".
        String value = new DecimalFormat("0.##").format(mAudioBar.getRate());
        String format = BKResources.getLocalizedString(R.string.msg_audio_001, "%1$s 배속입니다.");
        // The localized format takes the formatted rate as its only argument; the result is both
        // spoken and shown as a message.
        String message = String.format(format, value);

        mTextToSpeech.speakText(message, true);
        this.showMessage(message);
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region UI Events

    @Override
    public void marksButtonPressed(View button) {
        presentAudioMarksView();
    }

    @Override
    public void bookmarkButtonPressed(View button) {
        // The bookmark button opens the audio mark overlay in place of the base bookmark handling.
        presentAudioMarkAddView();
    }

    public void rateButtonPressed(View button) {
        presentAudioRateViewForRate(mAudioBar.getRate());
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region MediaBar Events

    public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar mediaBar, boolean successfully) {
        // Any finished episode, successful or not, moves playback to the next section, so the book
        // plays on section by section until getIndexOfNextEpisode yields NoIndex.
        if (mediaBar == mAudioBar)
            playAudioForNextEpisode();
            //@note don't call super.mediaBarDidFinishPlayingSuccessfully()!
    }

    /**
     * Next and previous requests from the bar step through episode sections.
     */
    public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar mediaBar) {
        if (mediaBar == mAudioBar)
            playAudioForNextEpisode();
    }

    public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar mediaBar) {
        if (mediaBar == mAudioBar)
            playAudioForPrevEpisode();
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region Protected Methods

    @Override
    protected BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
        // The book view also turns pages without animation, matching the "None" setting above.
        return BKBookView.BKPageTurnEffect.NONE;
    }

    @Override
    protected String getThemeForBook() {
        // Fixed theme name, passed to the marks view when the view loads.
        return "Audio";
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region BookSettingsViewDelegate

    @Override
    public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView bookSettingsView, String theme) {
        super.bookSettingsViewDidChangeTheme(bookSettingsView, theme);

        // Forwards theme changes so the marks view follows the book's theme.
        mAudioMarksView.setTheme(theme);
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region AudioMarksViewDelegate

    @Override
    public void audioMarksViewDidSelectItemForLocationWithTime(PapyrusAudioMarksView audioMarksView, long location, long time) {
        // Sets the playback time and closes the list only when jumpToLocation succeeds; otherwise
        // the list stays open.
        if (this.jumpToLocation(location, false)) {
            mAudioBar.setCurrentTime(time);
            dismissAudioMarksViewAnimated(true);
        }
    }

    @Override
    public void audioMarksViewDidDeleteMark(PapyrusAudioMarksView audioMarksView, PapyrusAudioMark mark) {
    }

    @Override
    public void audioMarksViewDidRequestToClose(PapyrusAudioMarksView audioMarksView) {
        dismissAudioMarksViewAnimated(true);
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region AudioMarkAddViewDelegate

    @Override
    public void audioMarkAddViewDidRequestToAddMarkWithNoteText(PapyrusAudioMarkAddView audioMarkAddView, String noteText) {
        // Uses the time and duration captured when the add view opened, not the live playback
        // position.
        this.addAudioMarkAtTimeWithNoteText(audioMarkAddView.getCurrentTime(), audioMarkAddView.getDuration(), noteText);
        dismissAudioMarkAddViewAnimated(true);
    }

    @Override
    public void audioMarkAddViewDidRequestToClose(PapyrusAudioMarkAddView audioMarkAddView) {
        dismissAudioMarkAddViewAnimated(true);
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region AudioRateViewDelegate

    @Override
    public void audioRateViewDidSelectToRate(PapyrusAudioRateView audioRateView, float rate) {
        // Stores the chosen rate in the shared settings, then reads the rate back through
        // getAudioRateForBook, so the bar takes its rate from getAudioRateForBook and not straight
        // from the picker.
        PapyrusBookSettings.getSharedSettings().setAudioRate(rate);
        mAudioBar.setRate(getAudioRateForBook());
    }

    @Override
    public void audioRateViewDidRequestToClose(PapyrusAudioRateView audioRateView) {
        dismissAudioRateViewAnimated(true);
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region BKBookViewDelegate

    @Override
    public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int index, boolean animated) {
        super.bookViewDidMoveToPageAtIndex(bookView, index, animated);

        // Reads mLastLocation after the base handler has run. Playback restarts only when the
        // section changes, so turning pages inside one section keeps the audio going. A page that
        // lies in no section sets NoIndex, and playback falls back to section 0.
        int newIndex = this.getIndexOfEpisodeForLocation(mLastLocation);
        if (newIndex != mCurrentIndex) {
            mCurrentIndex = newIndex;
            playAudioForCurrentEpisode();
        }
    }

    /**
     * Reaching the end of the book is handled through playAudioForNextEpisode, which calls
     * didReachEndOfLastPage itself.
     */
    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
        //@note don't call super!
    }

    @Override
    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
        //@note don't call super!
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region BlindControlDelegate

    @Override
    public void blindControlDidTapWithNumberOfTaps(PapyrusBlindControlView blindControlView, int tapCount, int touchCount) {
        // A double tap toggles between play and pause; other tap counts do nothing.
        if (tapCount == 2) {
            if (mAudioBar.isPlaying())
                mAudioBar.pause();
            else
                mAudioBar.play();
        }
    }

    @Override
    public void blindControlDidSwipeWithDirection(PapyrusBlindControlView blindControlView, UISwipeGestureRecognizer.SwipeGestureDirection direction, int touchCount) {
        // Swiping left fast-forwards with one finger and moves to the next section with two.
        // Swiping right rewinds with one finger, goes to the previous section with two and to the
        // first with three. Up or down with two fingers changes the rate and announces it. Other
        // finger counts do nothing.
        if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
            if (touchCount == 1)
                mAudioBar.fastForward();
            else if (touchCount == 2)
                playAudioForNextEpisode();
        }
        else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
            if (touchCount == 1)
                mAudioBar.fastRewind();
            else if (touchCount == 2)
                playAudioForPrevEpisode();
            else if (touchCount == 3)
                playAudioForFirstEpisode();
        }
        else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.UP) {
            if (touchCount == 2) {
                mAudioBar.rateUp();
                this.showCurrentAudioRate();
            }
        }
        else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.DOWN) {
            if (touchCount == 2) {
                mAudioBar.rateDown();
                this.showCurrentAudioRate();
            }
        }
    }

    //endregion

    //----------------------------------------------------------------------------------------------
    //region System Events

    protected boolean handleBackPressed(boolean animated) {
        // Each back press closes one overlay, checked in the order marks list, add view, rate
        // view; only when none is open does the base class handle the key.
        if (mAudioMarksView.getAlpha() == 1) {
            dismissAudioMarksViewAnimated(true);
            return true;
        }
        if ((mAudioMarkAddView != null) && !mAudioMarkAddView.isHidden()) {
            dismissAudioMarkAddViewAnimated(true);
            return true;
        }
        if ((mAudioRateView != null) && !mAudioRateView.isHidden()) {
            dismissAudioRateViewAnimated(true);
            return true;
        }
        return super.handleBackPressed(animated);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume up while the player is muted stores 1 under "AudioPlayer:volume" in the default
        // preferences and unmutes the player; the key still goes on to the base class.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mAudioBar.getAudioPlayer().isMuted()) {
                SharedPreferences prefs = BaseKit.getDefaultPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("AudioPlayer:volume", 1);
                editor.apply();
                mAudioBar.getAudioPlayer().unmute();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void release() {
        // After the base release has run, a muted player is unmuted.
        super.release();

        if (mAudioBar.getAudioPlayer().isMuted())
            mAudioBar.getAudioPlayer().unmute();
    }

    //endregion
}
