/*
 * A media bar view that drives a BKAudioPlayer and mirrors its state in a time slider, a
 * playing-time label, a remaining-time label, and paired play/pause and mute/unmute buttons. Each
 * play path starts a 100 ms timer whose ticks arrive on the main looper and call updateStatus.
 * Pause, stop, finish and release cancel that timer. While the slider is being dragged,
 * mLockUpdatingStatus makes updateStatus return early, so the labels follow the slider until
 * touch-up seeks the player. Next, previous and finish events go out through this class's own
 * delegate field, and the player exists only once initAttributes has run.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UISlider;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBookViewAudioBar extends PapyrusBookViewMediaBar implements BKAudioPlayer.Delegate, UISlider.Delegate {

    /**
     * The slider's minimum, maximum and value are in the player's time units, which are
     * milliseconds here (getStringFromTime divides by 1000).
     */
    protected UISlider mTimeSlider;
    /**
     * mDuringTimeLabel shows the remaining time (duration minus current time), not the total
     * duration.
     */
    protected UILabel mPlayingTimeLabel, mDuringTimeLabel;
    /**
     * Only one of play and pause is visible at a time; updateStatus hides each according to
     * isPlaying.
     */
    protected UIButton mPlayButton, mPauseButton;
    protected UIButton mFastForwardButton, mFastRewindButton;
    protected UIButton mNextButton, mPrevButton;
    /**
     * Mute and unmute are swapped the same way, according to isMuted.
     */
    protected UIButton mMuteButton, mUnmuteButton;
    /**
     * The rate button only has its title refreshed; onInflateView attaches no action to it.
     */
    protected UIButton mRateButton;

    protected BKAudioPlayer mAudioPlayer;

    /**
     * True from slider touch-down until touch-up, so neither timer ticks nor other calls overwrite
     * the dragged position.
     */
    protected boolean mLockUpdatingStatus;

    /**
     * Non-null only between startUpdateTimer and stopUpdateTimer; callers test it so no second
     * timer is started and no absent one is cancelled.
     */
    protected Timer mUpdateTimer;

    public PapyrusBookViewAudioBar(Context context) {
        super(context);
    }

    public PapyrusBookViewAudioBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewAudioBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When built from code (attrs is null) every subview is created empty here; with attrs, the
     * fields are left for onInflateView to fill from the layout.
     */
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        if (attrs == null) {
            mTimeSlider = new UISlider(this.getContext());
            mPlayingTimeLabel = new UILabel(this.getContext());
            mDuringTimeLabel = new UILabel(this.getContext());
            mPlayButton = new UIButton(this.getContext());
            mPauseButton = new UIButton(this.getContext());
            mFastForwardButton = new UIButton(this.getContext());
            mFastRewindButton = new UIButton(this.getContext());
            mNextButton = new UIButton(this.getContext());
            mPrevButton = new UIButton(this.getContext());
            mMuteButton = new UIButton(this.getContext());
            mUnmuteButton = new UIButton(this.getContext());
            mRateButton = new UIButton(this.getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Each subview is looked up by its tag string, so these tags must match the inflated
        // layout.
        mTimeSlider = (UISlider)this.findViewWithTag("timeSlider", UISlider.class);
        mPlayingTimeLabel = (UILabel)this.findViewWithTag("playingTimeLabel", UILabel.class);
        mDuringTimeLabel = (UILabel)this.findViewWithTag("duringTimeLabel", UILabel.class);
        mPlayButton = (UIButton)this.findViewWithTag("playButton", UIButton.class);
        mPauseButton = (UIButton)this.findViewWithTag("pauseButton", UIButton.class);
        mFastForwardButton = (UIButton)this.findViewWithTag("fastForwardButton", UIButton.class);
        mFastRewindButton = (UIButton)this.findViewWithTag("fastRewindButton", UIButton.class);
        mNextButton = (UIButton)this.findViewWithTag("nextButton", UIButton.class);
        mPrevButton = (UIButton)this.findViewWithTag("prevButton", UIButton.class);
        mMuteButton = (UIButton)this.findViewWithTag("muteButton", UIButton.class);
        mUnmuteButton = (UIButton)this.findViewWithTag("unmuteButton", UIButton.class);
        mRateButton = (UIButton)this.findViewWithTag("rateButton", UIButton.class);

        // Handlers are named by string, so the public methods in the Action section must keep
        // exactly these names.
        mPlayButton.addTargetWithAction(this, "playButtonPressed", UIControl.EventTouchUpInside);
        mPauseButton.addTargetWithAction(this, "pauseButtonPressed", UIControl.EventTouchUpInside);
        mFastForwardButton.addTargetWithAction(this, "fastForwardButtonPressed", UIControl.EventTouchUpInside);
        mFastRewindButton.addTargetWithAction(this, "fastRewindButtonPressed", UIControl.EventTouchUpInside);
        mNextButton.addTargetWithAction(this, "nextButtonPressed", UIControl.EventTouchUpInside);
        mPrevButton.addTargetWithAction(this, "prevButtonPressed", UIControl.EventTouchUpInside);
        mMuteButton.addTargetWithAction(this, "muteButtonPressed", UIControl.EventTouchUpInside);
        mUnmuteButton.addTargetWithAction(this, "unmuteButtonPressed", UIControl.EventTouchUpInside);
    }

    // ================================================================================================
    // Properties
    // ================================================================================================

    private PapyrusBookViewMediaBar.Delegate mDelegate;

    /**
     * Stores the delegate in this class's private field, which the next, previous and finish paths
     * read; super.setDelegate is not called.
     */
    @Override
    public void setDelegate(PapyrusBookViewMediaBar.Delegate delegate) {
        mDelegate = delegate;
    }

    public PapyrusBookViewMediaBar.Delegate getDelegate() {
        return mDelegate;
    }

    public void setTimeSlider(UISlider timeSlider) {
        mTimeSlider = timeSlider;
    }

    public UISlider getTimeSlider() {
        return mTimeSlider;
    }

    public void setPlayingTimeLabel(UILabel playingTimeLabel) {
        mPlayingTimeLabel = playingTimeLabel;
    }

    public UILabel getPlayingTimeLabel() {
        return mPlayingTimeLabel;
    }

    public void setDuringTimeLabel(UILabel duringTimeLabel) {
        mDuringTimeLabel = duringTimeLabel;
    }

    public UILabel getDuringTimeLabel() {
        return mDuringTimeLabel;
    }

    public void setPauseButton(UIButton pauseButton) {
        mPauseButton = pauseButton;
    }

    public UIButton getPauseButton() {
        return mPauseButton;
    }

    public void setPlayButton(UIButton playButton) {
        mPlayButton = playButton;
    }

    public UIButton getPlayButton() {
        return mPlayButton;
    }

    public void setFastForwardButton(UIButton fastForwardButton) {
        mFastForwardButton = fastForwardButton;
    }

    public UIButton getFastForwardButton() {
        return mFastForwardButton;
    }

    public void setFastRewindButton(UIButton fastRewindButton) {
        mFastRewindButton = fastRewindButton;
    }

    public UIButton getFastRewindButton() {
        return mFastRewindButton;
    }

    public void setNextButton(UIButton nextButton) {
        mNextButton = nextButton;
    }

    public UIButton getNextButton() {
        return mNextButton;
    }

    public void setPrevButton(UIButton prevButton) {
        mPrevButton = prevButton;
    }

    public UIButton getPrevButton() {
        return mPrevButton;
    }

    public void setMuteButton(UIButton muteButton) {
        mMuteButton = muteButton;
    }

    public UIButton getMuteButton() {
        return mMuteButton;
    }

    public void setUnmuteButton(UIButton unmuteButton) {
        mUnmuteButton = unmuteButton;
    }

    public UIButton getUnmuteButton() {
        return mUnmuteButton;
    }

    public void setRateButton(UIButton rateButton) {
        mRateButton = rateButton;
    }

    public UIButton getRateButton() {
        return mRateButton;
    }

    public BKAudioPlayer getAudioPlayer() {
        return mAudioPlayer;
    }

    /**
     * Passed straight to the player without clamping, unlike fastForward and fastRewind; the
     * labels change only at the next updateStatus.
     */
    public void setCurrentTime(long currentTime) {
        mAudioPlayer.setCurrentTime(currentTime);
    }

    public long getCurrentTime() {
        return mAudioPlayer.getCurrentTime();
    }

    public long getDuration() {
        return mAudioPlayer.getDuration();
    }

    public void setRate(float rate) {
        mAudioPlayer.setRate(rate);
    }

    public float getRate() {
        return mAudioPlayer.getRate();
    }

    /**
     * getURLForAudioNamed returns null when the name is found in neither location, and that value
     * is handed to playWithURL as is.
     */
    public void playAudioNamed(String name, BKMediaTime time, PapyrusBook book) {
        Uri URL = getURLForAudioNamed(name, book);
        mAudioPlayer.playWithURL(URL, time);
        // The timer starts only if it isn't already running, so calling play repeatedly keeps one
        // timer.
        if (mUpdateTimer == null) {
            this.startUpdateTimer();
        }
        // Refreshes at once so the buttons switch without waiting for the first tick.
        this.updateStatus();
    }

    public void playAudioWithURL(Uri URL, BKMediaTime time) {
        mAudioPlayer.playWithURL(URL, time);
        if (mUpdateTimer == null) {
            this.startUpdateTimer();
        }
        this.updateStatus();
    }

    // ================================================================================================
    // PapyrusBookViewMediaBar
    // ================================================================================================

    public void initAttributes() {
        // Creates the player and registers this bar as its delegate, so the finish callback below
        // arrives here.
        super.initAttributes();
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
    }

    public void initSubviews() {
        super.initSubviews();

        // The slider's maximum is not known yet; updateStatus sets it from the player's duration
        // on every refresh.
        mTimeSlider.setValue(0.0f);
        mTimeSlider.setMinimumValue(0.0f);

        // Fonts come from the BookViewMediaBar resource group, with key TimeLabel for both labels
        // and RateButton for the rate title. The current font is passed along with each lookup.
        mPlayingTimeLabel.setFont(BKResources.getLocalizedFont("BookViewMediaBar", "TimeLabel", mPlayingTimeLabel.getFont()));
        mDuringTimeLabel.setFont(BKResources.getLocalizedFont("BookViewMediaBar", "TimeLabel", mDuringTimeLabel.getFont()));

        mRateButton.setTitleFont(BKResources.getLocalizedFont("BookViewMediaBar", "RateButton", mRateButton.getTitleFont()));
    }

    @Override
    public boolean isPlaying() {
        return mAudioPlayer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mAudioPlayer.isPaused();
    }

    @Override
    public void play() {
        mAudioPlayer.play();
        if (mUpdateTimer == null) {
            this.startUpdateTimer();
        }
        this.updateStatus();
    }

    @Override
    public void pause() {
        // Cancelling the timer stops refreshes while paused; the final updateStatus shows the
        // position at which playback paused.
        mAudioPlayer.pause();
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
        this.updateStatus();
    }

    @Override
    public void stop() {
        mAudioPlayer.stop();
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
        this.updateStatus();
    }

    /**
     * Skips 10 000 ms, clamped to the duration: at 55 000 of 60 000 the new time is 60 000. No
     * refresh is forced here, so the labels catch up on the next timer tick.
     */
    public void fastForward() {
        long currentTime = mAudioPlayer.getCurrentTime();
        mAudioPlayer.setCurrentTime(Math.min(currentTime + 10 * 1000, mAudioPlayer.getDuration()));
    }

    /**
     * Rewinds 10 000 ms, clamped at 0: at 4 000 the new time is 0.
     */
    public void fastRewind() {
        long currentTime = mAudioPlayer.getCurrentTime();
        mAudioPlayer.setCurrentTime(Math.max(currentTime - 10 * 1000, 0));
    }

    /**
     * Steps the rate by 0.1, capped at 2.0: from 1.95 it becomes 2.0. Float steps can drift
     * slightly, but the title shows only one decimal.
     */
    public void rateUp() {
        float rate = mAudioPlayer.getRate();
        mAudioPlayer.setRate(Math.min(rate + 0.100f, 2.000f));
    }

    /**
     * Steps down by 0.1 with a floor of 0.7: from 0.75 it becomes 0.7.
     */
    public void rateDown() {
        float rate = mAudioPlayer.getRate();
        mAudioPlayer.setRate(Math.max(rate - 0.100f, 0.700f));
    }

    public void updateStatus() {
        // Skipped while the slider is held, so the user's drag position is not snapped back to the
        // player's time.
        if (mLockUpdatingStatus) {
            return;
        }

        // For example, duration 60 000 and current 15 000 give 45 000, shown as "0:45".
        long remainingTime = mAudioPlayer.getDuration() - mAudioPlayer.getCurrentTime();

        mPlayingTimeLabel.setText(this.getStringFromTime(mAudioPlayer.getCurrentTime()));
        mDuringTimeLabel.setText(this.getStringFromTime(remainingTime));
        mTimeSlider.setMinimumValue(0.0f);
        // The maximum is reset on each call so that the slider's scale follows the player's
        // current duration.
        mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
        mTimeSlider.setValue(mAudioPlayer.getCurrentTime());

        // Playing hides play and shows pause; not playing does the reverse.
        mPlayButton.setHidden(mAudioPlayer.isPlaying());
        mPauseButton.setHidden(!mAudioPlayer.isPlaying());
        mMuteButton.setHidden(mAudioPlayer.isMuted());
        mUnmuteButton.setHidden(!mAudioPlayer.isMuted());

        // A rate of 1.5 gives "x 1.5". String.format uses the default locale, so the decimal
        // separator follows it.
        mRateButton.setTitle(String.format("x %.1f", mAudioPlayer.getRate()), UIControl.StateNormal);
    }

    /**
     * Applies the menu background, label colours and every button and thumb image for the theme.
     * The landscape flag selects the orientation-specific image variants.
     */
    @Override
    protected void applyTheme(String themeName, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        boolean landscape = orientation == PapyrusBook.Orientation.LANDSCAPE ? true : false;

        this.setBackgroundColor(themeData.getMenuColorForTheme(0, themeName));

        mPlayingTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, themeName));
        mDuringTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, themeName));

        UIImage thumbImage = themeData.getImageNamed(
                "bookview_mediabar_scroll_thumb.png",
                themeName, "BookView", landscape);
        mTimeSlider.setThumbImage(thumbImage, 0);

        // A 1×1 dp grey swatch with alpha 180 serves as both the minimum and maximum track, so the
        // played and unplayed parts of the bar look the same.
        UIImage trackImage = UIImage.getImageWithColor(Color.argb(180, 115, 115, 115), new Size(DisplayUtils.DP2PX(1.0F), DisplayUtils.DP2PX(1.0F)));
        mTimeSlider.setMinimumTrackImage(trackImage, 0);
        mTimeSlider.setMaximumTrackImage(trackImage, 0);

        UIImage playImage = themeData.getImageNamed(
                "bookview_mediabar_btn_play.png",
                themeName, "BookView", landscape);
        mPlayButton.setImage(playImage, UIControl.StateNormal);

        UIImage pauseImage = themeData.getImageNamed(
                "bookview_mediabar_btn_pause.png",
                themeName, "BookView", landscape);
        mPauseButton.setImage(pauseImage, UIControl.StateNormal);

        UIImage fastForwardImage = themeData.getImageNamed(
                "bookview_mediabar_btn_fast_forward.png",
                themeName, "BookView", landscape);
        mFastForwardButton.setImage(fastForwardImage, UIControl.StateNormal);

        UIImage fastRewindImage = themeData.getImageNamed(
                "bookview_mediabar_btn_fast_rewind.png",
                themeName, "BookView", landscape);
        mFastRewindButton.setImage(fastRewindImage, UIControl.StateNormal);

        UIImage nextImage = themeData.getImageNamed(
                "bookview_mediabar_btn_next.png",
                themeName, "BookView", landscape);
        mNextButton.setImage(nextImage, UIControl.StateNormal);

        UIImage prevImage = themeData.getImageNamed(
                "bookview_mediabar_btn_prev.png",
                themeName, "BookView", landscape);
        mPrevButton.setImage(prevImage, UIControl.StateNormal);

        UIImage muteImage = themeData.getImageNamed(
                "bookview_mediabar_btn_mute.png",
                themeName, "BookView", landscape);
        mMuteButton.setImage(muteImage, UIControl.StateNormal);

        UIImage unmuteImage = themeData.getImageNamed(
                "bookview_mediabar_btn_unmute.png",
                themeName, "BookView", landscape);
        mUnmuteButton.setImage(unmuteImage, UIControl.StateNormal);
    }

    protected Uri getURLForAudioNamed(String audioName, PapyrusBook book) {
        // Resolution order: first a book resource under "Audios".
        Uri URL = book.getResourceURLWithName(audioName, "Audios");
        if (URL != null) {
            return URL;
        }

        // Fall back to a recorded m4a file in the book's data folder.
        String path = book.getDataPathWithName(audioName, "Records");
        // Otherwise the "Records" data path is tried with its extension swapped, so a name ending
        // ".mp3" is looked for as ".m4a". null is returned only if neither is found.
        path = NSString.getStringByDeletingPathExtension(path);
        path = NSString.getStringByAppendingPathExtension(path, "m4a");
        if (BKFileManager.fileExistsAtPath(path)) {
            return NSURL.getFileURLWithPath(path);
        }

        return null;
    }

    private void startUpdateTimer() {
        // Messages are handled by a Handler on the main looper, so updateStatus touches the views
        // on the UI thread.
        mUpdateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // A tick already queued when stopUpdateTimer ran finds the field null and is
                // dropped instead of refreshing after the stop.
                if (mUpdateTimer != null) {
                    PapyrusBookViewAudioBar.this.handleUpdateTimer();
                }
            }
        });
    }

    /**
     * Assumes a running timer; every caller checks mUpdateTimer for null first.
     */
    private void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    private void handleUpdateTimer() {
        this.updateStatus();
    }

    /**
     * Milliseconds are truncated to whole seconds and formatted as h:mm:ss when at least an hour,
     * else m:ss. 3 725 000 gives "1:02:05"; 65 000 gives "1:05".
     */
    private String getStringFromTime(long time) {
        int second = (int)(time/1000);

        int h = second/3600;
        int m = (second/60)%60;
        int s = second%60;

        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, s);
        } else {
            return String.format("%d:%02d", m, s);
        }
    }

    // ================================================================================================
    // Action
    // ================================================================================================

    public void playButtonPressed(View sender) {
        // Repeats the steps of play() directly: start the player, start the timer if absent,
        // refresh.
        mAudioPlayer.play();
        if (mUpdateTimer == null) {
            this.startUpdateTimer();
        }
        this.updateStatus();
    }

    public void pauseButtonPressed(View sender) {
        // Repeats pause(): the timer is cancelled and a final refresh shows the paused state.
        mAudioPlayer.pause();
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
        this.updateStatus();
    }

    public void fastForwardButtonPressed(View sender) {
        this.fastForward();
    }

    public void fastRewindButtonPressed(View sender) {
        this.fastRewind();
    }

    public void nextButtonPressed(View sender) {
        // Next and previous only ask the delegate; this bar doesn't pick the media itself, and a
        // delegate must be set.
        mDelegate.mediaBarDidRequestToPlayNextMedia(this);
    }

    public void prevButtonPressed(View sender) {
        mDelegate.mediaBarDidRequestToPlayPrevMedia(this);
    }

    public void muteButtonPressed(View sender) {
        // The refresh swaps the mute and unmute buttons to match the new state.
        mAudioPlayer.mute();
        this.updateStatus();
    }

    public void unmuteButtonPressed(View sender) {
        mAudioPlayer.unmute();
        this.updateStatus();
    }

    // ================================================================================================
    // UISlider.Delegate
    // ================================================================================================

    @Override
    public void sliderDidChangeValue(UISlider slider, float value) {
        // Reads the slider rather than the player, since the player hasn't seeked yet. Max 60 000
        // and value 15 500.4 give playing 15 500 → "0:15" and remaining ceil(44 499.6) = 44 500 →
        // "0:44".
        long playintTime = (long)mTimeSlider.getValue();
        long remainingTime = (long) Math.ceil(mTimeSlider.getMaximumValue() - mTimeSlider.getValue());

        mPlayingTimeLabel.setText(this.getStringFromTime(playintTime));
        mDuringTimeLabel.setText(this.getStringFromTime(remainingTime));
    }

    @Override
    public void sliderTouchDown(UISlider slider) {
        // Freezes updateStatus until touch-up, while the timer keeps ticking.
        mLockUpdatingStatus = true;
    }

    @Override
    public void sliderTouchUp(UISlider slider) {
        // Seeks to the slider value truncated to a long. The lock is cleared before updateStatus,
        // which would otherwise return early.
        mAudioPlayer.setCurrentTime((long)slider.getValue());
        mLockUpdatingStatus = false;
        this.updateStatus();
    }

    // ================================================================================================
    // BKAudioPlayer.Delegate
    // ================================================================================================

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer sender, boolean successfully) {
        // Rewinds to the start, stops the timer and refreshes before telling the delegate, so the
        // bar already shows position 0 and the play button when the delegate runs.
        mAudioPlayer.setCurrentTime(0);
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
        this.updateStatus();
        mDelegate.mediaBarDidFinishPlayingSuccessfully(this, successfully);
    }

    public void release() {
        super.release();
        // The timer is cancelled before the player is released, so no later tick reads the
        // released player.
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
        mAudioPlayer.release();
    }

}
