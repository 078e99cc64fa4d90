/*
 * Plays a video from a URL inside this view through an AVPlayer and AVPlayerViewController, with
 * an optional begin/end window, a preview overlay and custom controls that hide themselves.
 * loadWithURL creates the player on first use, clears the current video, sets the new URL, stores
 * the time window and shows the preview. The player then calls playerDidPrepareVideo, which marks
 * the video loaded, seeks to the begin time and plays if autoplay is set or play() was called
 * earlier. Before that point play, pause and stop only record intent in mPlaysWhenLoad. The end
 * time is polled by a timer. Preview and control delays keep a Date as a token and check it in
 * delayed runnables, so callbacks from an older load or an older control show do nothing.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKVideoView extends BKView implements AVPlayer.Delegate {

    /**
     * Lifecycle callbacks plus three factory methods; a null preview view falls back to the
     * default image preview, and a null alternate or fullscreen control means that control is not
     * used.
     */
    public interface Delegate
    {
        void videoViewDidReadyToPlay(BKVideoView videoView);
        void videoViewDidStartPlaying(BKVideoView videoView);
        void videoViewDidPausePlaying(BKVideoView videoView);
        /**
         * From stop() the flag is true only when the end-time poll stopped playback; from a player
         * finish it is the player's own finished flag.
         */
        void videoViewDidFinishPlaying(BKVideoView videoView, boolean reachedEndTime);
        void videoViewDidBeginFullscreen(BKVideoView videoView);
        void videoViewDidEndFullscreen(BKVideoView videoView);
        void videoViewDidShowPreview(BKVideoView videoView);
        BKView getPreviewViewForVideoView(BKVideoView videoView);
        BKView getAlternateControlForVideoView(BKVideoView videoView);
        BKView getFullscreenControlForVideoView(BKVideoView videoView);
    }

    private Uri mURL;
    private HashMap<String, Object> mHeaders;
    private boolean mControlHidden;

    private boolean mAutoplay;
    /**
     * Milliseconds, since it is compared with differences of Date.getTime().
     */
    private long mMinimumPreviewTime;
    private long mMinimumControlTime;

    private UIImage mPreviewImage;
    private boolean mSimulatesFullscreen;
    private UIView.UIViewContentMode mScaleMode;

    private boolean mRepeats;
    private boolean mMirrors;
    private boolean mMuted;
    private float mRate;
    private float mVolume;

    protected BKView mPreviewView;
    protected BKView mAlternateControl;
    protected BKView mFullscreenControl;
    /**
     * Stamped by configurePreview and cleared by the scheduled preview callback; while it is
     * non-null, play() keeps enforcing the minimum preview time.
     */
    protected Date mPreviewDate;
    /**
     * Marks when the controls were last shown or touched and doubles as the token for the pending
     * hide; null means no hide is pending.
     */
    protected Date mControlDate;
    /**
     * While true, play, pause, stop and seekTo do not restart the hide countdown.
     */
    protected boolean mControlLocked;

    protected UIActivityIndicatorView mActivityIndicator;
    protected AVPlayerViewController mVideoController;
    protected AVPlayer mVideoPlayer;

    /**
     * Begin/end window: an end time above 0 ends playback there, 0 plays to the video's own end,
     * and a negative end makes getDuration return 0.
     */
    protected BKMediaTime mPlayingTime;
    protected Timer mEndTimer;
    /**
     * True from play() until stop or a non-repeating finish, which lets a paused video be told
     * apart from a stopped one.
     */
    protected boolean mStartPlaying;
    /**
     * Records a play request made before the video was ready; pause and stop clear it.
     */
    protected boolean mPlaysWhenLoad;
    protected boolean mReachedEndTime;
    protected boolean mVideoLoaded;
    protected boolean mShouldSeekToTime;

    private Delegate mDelegate;

    public BKVideoView(Context context) {
        super(context);
    }

    public BKVideoView(Context context, Rect rect) {
        super(context, rect);
    }

    public BKVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Rate and volume are stored here and pushed into the player when loadPlayer creates it.
        mScaleMode = UIView.UIViewContentMode.FIT;
        mRate = 1.0f;
        mVolume = 1.0f;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Created once, animating but hidden; after this only its visibility changes, shown by
        // loadVideoWithURL and hidden by playerDidPrepareVideo.
        mActivityIndicator = new UIActivityIndicatorView(getContext(), android.R.attr.progressBarStyleLargeInverse);
        mActivityIndicator.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mActivityIndicator.startAnimating();
        mActivityIndicator.setHidden(true);
        addView(mActivityIndicator);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // Recentred on every layout pass so it follows size changes.
        mActivityIndicator.setCenter(getIndicatorBounds().getCenter());
    }

    public Uri getURL() {
        return mURL;
    }

    public HashMap<String, Object> getHeaders() {
        return mHeaders;
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public boolean isAutoplay() {
        return mAutoplay;
    }

    /**
     * Without a controller the value is only stored, and loadPlayer applies it later; with no
     * alternate control this view also stops taking touches while controls are hidden.
     */
    public void setControlHidden(boolean controlHidden) {
        mControlHidden = controlHidden;
        if (mVideoController != null) {
            mVideoController.setShowsPlaybackControls(!controlHidden);
            if (mAlternateControl == null)
                setUserInteractionEnabled(!mControlHidden);
        }
    }

    public boolean isControlHidden() {
        return mControlHidden;
    }

    public void setSimulatesFullscreen(boolean simulatesFullscreen) {
        mSimulatesFullscreen = simulatesFullscreen;
    }

    public boolean simulatesFullscreen() {
        return mSimulatesFullscreen;
    }

    /**
     * Applied to the controller now if it exists, otherwise by loadPlayer.
     */
    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mScaleMode = scaleMode;
        if (mVideoController != null)
            mVideoController.setScaleMode(scaleMode);
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    public void setPreviewImage(UIImage previewImage) {
        mPreviewImage = previewImage;
    }

    public UIImage getPreviewImage() {
        return mPreviewImage;
    }

    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mMinimumPreviewTime = minimumPreviewTime;
    }

    public long getMinimumPreviewTime() {
        return mMinimumPreviewTime;
    }

    public void setMinimumControlTime(long minimumControlTime) {
        mMinimumControlTime = minimumControlTime;
    }

    public long getMinimumControlTime() {
        return mMinimumControlTime;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * playingTime must be non-null, because configureTime dereferences it and later timing methods
     * read it. The old end timer is stopped first so its polling cannot act on the new video.
     * Clearing the current video sets mVideoLoaded to false before the new URL is set.
     */
    public void loadWithURL(Uri url, BKMediaTime playingTime, HashMap<String, Object> headers) {
        mURL = url;
        mHeaders = headers;

        if (mEndTimer != null)
            stopEndTimer();

        if (mVideoPlayer == null)
            loadPlayer();

        unloadCurrentVideo();
        loadVideoWithURL(url, headers);
        configureTime(playingTime);
        configurePreview();
    }

    /**
     * Releases player and controller; the next loadWithURL builds new ones. mPlayingTime is kept.
     */
    public void unload() {
        if (mVideoPlayer != null)
            unloadPlayer();
        mVideoLoaded = false;
        mStartPlaying = false;

        if (mEndTimer != null)
            stopEndTimer();

        mURL = null;
        mHeaders = null;
    }

    /**
     * If the video is not ready, only the request is stored, and playerDidPrepareVideo replays it.
     * During the preview phase, if the minimum has not passed, the video is paused at once and
     * play is retried later. For example, with a 2000 ms minimum and 500 ms elapsed, the retry
     * comes after 1500 ms. In that case both the pause and the start delegate callbacks fire.
     */
    public void play() {
        if (!mVideoLoaded) {
            mPlaysWhenLoad = true;
            return;
        }

        mVideoPlayer.play();

        // The end timer is only needed when an end time above 0 limits the clip.
        if (mPlayingTime.getEndTime() > 0) {
            if (mEndTimer == null) {
                startEndTimer();
            }
        }

        if (mControlDate != null && !mControlLocked)
            startControlTime();

        if (mPreviewDate != null && !reachesMinimumPreviewTime()) {
            pause();
            schedulePreviewTime();
        }
        else {
            // Once the preview has been shown long enough, it is removed after a delay of 300.
            BaseKit.performBlockAfterDelay(300, new Runnable() {
                @Override
                public void run() {
                    removePreviewView();
                }
            });
        }

        mStartPlaying = true;

        if (mDelegate != null)
            mDelegate.videoViewDidStartPlaying(this);
    }

    /**
     * Before load this only cancels a pending play request.
     */
    public void pause() {
        if (!mVideoLoaded) {
            mPlaysWhenLoad = false;
            return;
        }

        mVideoPlayer.pause();

        if (mControlDate != null && !mControlLocked)
            startControlTime();

        mPlaysWhenLoad = false;

        if (mDelegate != null)
            mDelegate.videoViewDidPausePlaying(this);
    }

    /**
     * Rewinds to the begin time before stopping the player. The delegate gets mReachedEndTime,
     * which is then reset so a later manual stop reports false.
     */
    public void stop() {
        if (!mVideoLoaded) {
            mPlaysWhenLoad = false;
            return;
        }

        seekToForPlayer(mVideoPlayer, (int)mPlayingTime.getBeginTime());
        mVideoPlayer.stop();

        if (mPlayingTime.getEndTime() > 0) {
            if (mEndTimer != null) {
                stopEndTimer();
            }
        }

        if (mControlDate != null && !mControlLocked)
            startControlTime();

        mStartPlaying = false;
        mPlaysWhenLoad = false;

        if (mDelegate != null)
            mDelegate.videoViewDidFinishPlaying(this, mReachedEndTime);

        mReachedEndTime = false;
    }

    public void enterFullscreen() {
    }

    public void exitFullscreen() {
    }

    public void updateFullscreen() {
    }

    /**
     * The argument is relative to the clip begin; with begin 5000, seekTo(2000) seeks the player
     * to 7000.
     */
    public void seekTo(long milliseconds) {
        seekToForPlayer(mVideoPlayer, (int) (milliseconds + mPlayingTime.getBeginTime()));
        if (mControlDate != null && !mControlLocked)
            startControlTime();
    }

    /**
     * Needs a player, so it is only valid between loadWithURL and unload.
     */
    public boolean isPlaying() {
        return mStartPlaying && mVideoPlayer.isPlaying();
    }

    public boolean isPaused() {
        return mStartPlaying && !mVideoPlayer.isPlaying();
    }

    public boolean isStopped() {
        return !mStartPlaying;
    }

    /**
     * Stored even with no player, so loadPlayer can apply it to a new player.
     */
    public void setRate(float rate) {
        mRate = rate;

        if (mVideoPlayer != null)
            mVideoPlayer.setRate(rate);
    }

    public float getRate() {
        return mRate;
    }

    public void setVolume(float volume) {
        mVolume = volume;

        if (mVideoPlayer != null)
            mVideoPlayer.setVolume(volume);
    }

    public float getVolume() {
        return mVolume;
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }

    public boolean repeats() {
        return mRepeats;
    }

    public void setMirrors(boolean mirrors) {
        mMirrors = mirrors;
    }

    public boolean mirrors() {
        return mMirrors;
    }

    /**
     * The muted flag is stored too and applied by loadPlayer.
     */
    public void mute() {
        mMuted = true;

        if (mVideoPlayer != null)
            mVideoPlayer.setMuted(true);
    }

    public void unmute() {
        mMuted = false;

        if (mVideoPlayer != null)
            mVideoPlayer.setMuted(false);
    }

    /**
     * True once the controller's view has been moved out of this view, for example by
     * attachVideoViewToRootView; needs a controller.
     */
    public boolean isFullscreenMode() {
        return !UIView.isDescendantOfView(mVideoController.getView(), this);
    }

    /**
     * Only in inline mode: makes the control fully visible, shows its subviews and restarts the
     * hide countdown unless controls are locked.
     */
    public void showAlternateControl() {
        if (mAlternateControl != null && UIView.isDescendantOfView(mVideoController.getView(), this)) {
            mAlternateControl.setAlpha(1.0f);
            for (View subview : mAlternateControl.getSubviews()) {
                UIView.setHidden(subview, false);
            }
            if (!mControlLocked)
                startControlTime();
        }
    }

    /**
     * Dims the control back to 0.1 alpha with hidden subviews and drops any pending hide.
     */
    public void hideAlternateControl() {
        if (mAlternateControl != null && UIView.isDescendantOfView(mVideoController.getView(), this)) {
            mAlternateControl.setAlpha(0.1f);
            for (View subview : mAlternateControl.getSubviews()) {
                UIView.setHidden(subview, true);
            }
            cancelControlTime();
        }
    }

    /**
     * Clearing mControlDate makes any scheduled hide callback fail its token check.
     */
    public void lockControl() {
        cancelControlTime();
        mControlLocked = true;
    }

    /**
     * Restarts the hide countdown and allows later playback calls to restart it.
     */
    public void unlockControl() {
        startControlTime();
        mControlLocked = false;
    }

    /**
     * Reports time relative to the begin time, never below 0: with begin 5000, a player position
     * of 3000 gives 0 and 8000 gives 3000.
     */
    public long getCurrentTime() {
        long currentTime = getCurrentTimeForPlayer(mVideoPlayer);
        if (mPlayingTime.getBeginTime() > 0)
            return Math.max(currentTime - mPlayingTime.getBeginTime(), 0);
        else
            return currentTime;
    }

    /**
     * With end 0 the result is the full duration minus begin (60000 - 5000 = 55000). With end
     * 20000 and begin 5000 it is 15000. A negative end gives 0.
     */
    public long getDuration() {
        long duration = getDurationForPlayer(mVideoPlayer);
        if (mPlayingTime.getEndTime() == 0)
            return Math.max(duration - mPlayingTime.getBeginTime(), 0);
        else if (mPlayingTime.getEndTime() > 0)
            return Math.max(mPlayingTime.getEndTime() - mPlayingTime.getBeginTime(), 0);
        else
            return 0;
    }

    /**
     * Builds the controller and player, sizes the player view to this view's bounds, and pushes
     * the stored settings into both.
     */
    protected void loadPlayer() {
        mVideoController = new AVPlayerViewController(getContext());

        mVideoPlayer = new AVPlayer();
        mVideoController.setPlayer(mVideoPlayer);

        mVideoController.getView().setFrame(getBounds());
        // flexible width | flexible height
        mVideoController.getView().setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mVideoController.setShowsPlaybackControls(!mControlHidden);
        mVideoController.setScaleMode(mScaleMode);

        mVideoPlayer.setVolume(mVolume);
        mVideoPlayer.setMuted(mMuted);
        mVideoPlayer.setRate(mRate);

        // Inserting at the preview's index puts the video view just below the preview, so the
        // preview stays on top.
        if (mPreviewView != null)
            addView(mVideoController.getView(), indexOfChild(mPreviewView));
        else
            addView(mVideoController.getView());

        // The video view was just added to this view, so the alternate control is set up whenever
        // one does not exist yet.
        if (mAlternateControl == null && UIView.isDescendantOfView(mVideoController.getView(), this)) {
            enableAlternateControl();
        }
        // With no custom control and hidden controls, this view stops taking touches.
        if (mAlternateControl == null && mControlHidden)
            setUserInteractionEnabled(false);

        // The delegate is set last, after the view and settings are in place.
        mVideoPlayer.setDelegate(this);
    }

    /**
     * Pauses only a started, playing video, and detaches the delegate before release so no more
     * player callbacks reach this view.
     */
    protected void unloadPlayer() {
        if(mStartPlaying && mVideoPlayer.isPlaying())
            mVideoPlayer.pause();

        mVideoPlayer.setDelegate(null);
        mVideoController.getView().removeFromSuperview();
        mVideoController.release();
        mVideoController = null;
        mVideoPlayer.release();
        mVideoPlayer = null;
    }

    protected void loadVideoWithURL(Uri url, HashMap<String, Object> headers) {
        mVideoPlayer.setVideoURL(url, headers);
        // The spinner stays visible until playerDidPrepareVideo hides it.
        mActivityIndicator.setHidden(false);
    }

    /**
     * After this, play, pause and stop only record intent until the next prepare callback.
     */
    protected void unloadCurrentVideo() {
        mVideoPlayer.setVideoURL(null, null);
        mVideoLoaded = false;
    }
    
    /**
     * Clears mReachedEndTime so an earlier clip's end does not carry over to the new one.
     */
    protected void configureTime(BKMediaTime playingTime) {
        mPlayingTime = playingTime;
        if (mPlayingTime.getBeginTime() > 0)
            mShouldSeekToTime = true;
        mReachedEndTime = false;
    }

    /**
     * Stamps the time that reachesMinimumPreviewTime measures from. An existing preview view is
     * reused, so an image chosen on an earlier load stays. The delegate is told on every call.
     */
    protected void configurePreview() {
        mPreviewDate = new Date();

        if (mPreviewView == null)
            enablePreviewView();

        if (mDelegate != null)
            mDelegate.videoViewDidShowPreview(this);
    }

    /**
     * Ticks go through TimerUtils with an interval of 100 on the main looper. A tick that arrives
     * after stopEndTimer has cleared mEndTimer is ignored.
     */
    protected void startEndTimer() {
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (mEndTimer != null)
                            handleEndTimer();
                    }
                });
    }

    /**
     * Needs a non-null mEndTimer; every caller checks first.
     */
    protected void stopEndTimer() {
        mEndTimer.cancel();
        mEndTimer = null;
    }

    /**
     * Compares the player's absolute position with the end time. With end 20000 and position
     * 20100, a repeating video seeks back to begin; otherwise the flag is set and stop() reports
     * true to the delegate.
     */
    protected void handleEndTimer() {
        if (mPlayingTime.getEndTime() < getCurrentTimeForPlayer(mVideoPlayer)) {
            if (mRepeats)
                seekToForPlayer(mVideoPlayer, (int) mPlayingTime.getBeginTime());
            else {
                mReachedEndTime = true;
                stop();
            }
        }
    }

    /**
     * Converts this view's bounds into root-view coordinates so the video keeps its place on
     * screen; after this, isFullscreenMode is true.
     */
    protected void attachVideoViewToRootView() {
        mVideoController.getView().setFrame(UIView.convertRect(getBounds(), this, getRootView()));
        UIView.addView((ViewGroup)getRootView(), mVideoController.getView());
    }

    protected void putVideoViewBackInPlace() {
        mVideoController.getView().setFrame(getBounds());
        addView(mVideoController.getView());
    }

    /**
     * Needs the controller, which loadWithURL creates before configurePreview. The preview copies
     * the video view's frame and sits directly above it. A null result is stored as-is.
     */
    protected void enablePreviewView() {
        BKView previewView = getPreviewView();
        if (previewView != null) {
            previewView.setFrame(mVideoController.getView().getFrame());
            addView(previewView, indexOfChild(mVideoController.getView()) + 1);
        }

        mPreviewView = previewView;
    }

    protected void removePreviewView() {
        if (mPreviewView != null)
            mPreviewView.removeFromSuperview();
        mPreviewView = null;
    }

    /**
     * The delegate's view wins; otherwise the default image preview is used.
     */
    protected BKView getPreviewView() {
        if (mDelegate != null) {
            BKView previewView = mDelegate.getPreviewViewForVideoView(this);
            if (previewView != null)
                return previewView;
        }

        return getDefaultPreviewView();
    }

    /**
     * The image is read only here, so a later setPreviewImage does not change an existing preview.
     * With no image the view is hidden, but it is still kept as mPreviewView.
     */
    protected BKView getDefaultPreviewView() {
        BKImageView previewView = new BKImageView(getContext(), getBounds());
        // flexible width | flexible height
        previewView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        previewView.setBackgroundColor(Color.TRANSPARENT);
        previewView.setScaleMode(UIView.UIViewContentMode.FIT);
        previewView.setImage(mPreviewImage);
        previewView.setHidden(mPreviewImage == null);
        return previewView;
    }

    /**
     * Captures the current preview date as a token; a newer loadWithURL stamps a new date and so
     * voids this callback. The remaining delay is clamped at 0.
     */
    protected void schedulePreviewTime() {
        long ti = (new Date().getTime() - mPreviewDate.getTime());
        final Date lastPreviewDate = mPreviewDate;
        BaseKit.performBlockAfterDelay(Math.max(mMinimumPreviewTime - ti, 0), new Runnable() {
            @Override
            public void run() {
                if (mPreviewDate != null && lastPreviewDate.equals(mPreviewDate)) {
                    mPreviewDate = null;
                    play();
                }
            }
        });
    }

    /**
     * Strict comparison: exactly the minimum does not count as reached. mPreviewDate must be
     * non-null.
     */
    protected boolean reachesMinimumPreviewTime() {
        long ti = (new Date().getTime() - mPreviewDate.getTime());
        return (ti > mMinimumPreviewTime);
    }

    /**
     * Routes the control's touches to this view, starts it dimmed with hidden subviews and adds it
     * above the existing children.
     */
    protected void enableAlternateControl() {
        BKView alternateControl = getAlternateControl();
        if (alternateControl != null) {
            alternateControl.setUserInteractionEnabled(true);
            alternateControl.setTouchResponder(this);
            alternateControl.setFrame(mVideoController.getView().getFrame());
            alternateControl.setAlpha(0.1f);
            for (View subview : alternateControl.getSubviews()) {
                UIView.setHidden(subview, true);
            }
            addView(alternateControl);
        }

        mAlternateControl = alternateControl;
    }

    protected void removeAlternateControl() {
        if (mAlternateControl != null)
            mAlternateControl.removeFromSuperview();
        mAlternateControl = null;
    }

    protected BKView getAlternateControl() {
        if (mDelegate != null)
            return mDelegate.getAlternateControlForVideoView(this);
        else
            return null;
    }

    /**
     * Added to the root view with the video view's transform and frame, so it covers the video
     * outside this view's hierarchy.
     */
    protected void enableFullscreenControl() {
        BKView fullscreenControl = getFullscreenControl();
        if (fullscreenControl != null) {
            fullscreenControl.setUserInteractionEnabled(true);
            fullscreenControl.setTouchResponder(this);
            fullscreenControl.setTransform(mVideoController.getView().getTransform());
            fullscreenControl.setFrame(mVideoController.getView().getFrame());
            fullscreenControl.setAlpha(0.1f);
            for (View subview : fullscreenControl.getSubviews()) {
                UIView.setHidden(subview, true);
            }
            UIView.addView((ViewGroup)getRootView(), fullscreenControl);
        }

        mFullscreenControl = fullscreenControl;
    }

    protected void removeFullscreenControl() {
        if (mFullscreenControl != null)
            mFullscreenControl.removeFromSuperview();
        mFullscreenControl = null;
    }

    protected BKView getFullscreenControl() {
        if (mDelegate != null)
            return mDelegate.getFullscreenControlForVideoView(this);
        else
            return null;
    }

    /**
     * With a minimum control time of 0 the date is set but no hide is ever scheduled.
     */
    protected void startControlTime() {
        mControlDate = new Date();
        if (mMinimumControlTime > 0)
            scheduleControlTime();
    }

    protected void cancelControlTime() {
        mControlDate = null;
    }

    /**
     * When it fires with an unchanged token, the callback dims whichever control matches the
     * current mode and clears the date.
     */
    protected void scheduleControlTime() {
        final Date lastControlDate = mControlDate;
        long ti = NSDate.getTimeIntervalSinceDate(new Date(), mControlDate);
        BaseKit.performBlockAfterDelay(Math.max(mMinimumControlTime - ti, 0), new Runnable() {
            @Override
            public void run() {
                if (mControlDate != null && lastControlDate.equals(mControlDate)) {
                    UIView view = (isFullscreenMode() ? mFullscreenControl : mAlternateControl);
                    if (view != null) {
                        view.setAlpha(0.1f);

                        for (View subview : view.getSubviews()) {
                            UIView.setHidden(subview, true);
                        }
                    }

                    mControlDate = null;
                }
            }
        });
    }

    /**
     * Needs a non-null mControlDate.
     */
    protected boolean reachesMinimumControlTime() {
        long ti = NSDate.getTimeIntervalSinceDate(new Date(), mControlDate);
        return (ti > mMinimumControlTime);
    }

    /**
     * Always landscape: a 1080x1920 root gives 1920x1080.
     */
    protected Size getScreenSizeForFullscreen() {
        Size screenSize = UIView.getBounds(getRootView()).size();
        float screenWidth = Math.max(screenSize.width, screenSize.height);
        float screenHeight = Math.min(screenSize.width, screenSize.height);
        return new Size(screenWidth, screenHeight);
    }

    /**
     * Portrait center: a 1080x1920 root gives (540, 960) whatever its orientation.
     */
    protected Point getScreenCenter() {
        Size screenSize = UIView.getBounds(getRootView()).size();
        float centerX = Math.min(screenSize.width, screenSize.height) / 2;
        float centerY = Math.max(screenSize.width, screenSize.height) / 2;
        return new Point(centerX, centerY);
    }

    protected CGAffineTransform getTransformForFullscreen() {
        return CGAffineTransform.identity();
    }

    /**
     * This and the next two methods are the only direct player time calls, so subclasses can
     * override them.
     */
    protected long getCurrentTimeForPlayer(AVPlayer player) {
        return player.getCurrentTime();
    }

    protected long getDurationForPlayer(AVPlayer player) {
        return player.getDuration();
    }

    protected void seekToForPlayer(AVPlayer player, long milliseconds) {
        player.seekTo(milliseconds);
    }
    
    /**
     * Repeats only when the player reports a real finish; mStartPlaying stays true and play
     * restarts from begin. Otherwise the video rewinds, counts as stopped and the delegate is
     * told.
     */
    private void didFinishPlaying(boolean finished) {

        if (mRepeats && finished) {
            seekToForPlayer(mVideoPlayer, (int) mPlayingTime.getBeginTime());
            mVideoPlayer.play();
        }
        else {
            seekToForPlayer(mVideoPlayer, (int) mPlayingTime.getBeginTime());
            mStartPlaying = false;
            if (mDelegate != null)
                mDelegate.videoViewDidFinishPlaying(this, finished);
        }
    }

    @Override
    public void playerDidPrepareVideo(AVPlayer player) {
        // Play is posted with a delay of 10, so it runs after this method has set mVideoLoaded; a
        // direct call would only queue the request again.
        if (mAutoplay || mPlaysWhenLoad)
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    play();
                }
            });

        // Puts the player at the clip's begin time before any play.
        seekToForPlayer(mVideoPlayer, (int)mPlayingTime.getBeginTime());

        mActivityIndicator.setHidden(true);
        mVideoLoaded = true;

        if (mDelegate != null)
            mDelegate.videoViewDidReadyToPlay(this);
    }

    @Override
    public void playerDidFinishPlayingVideo(AVPlayer player, boolean finished) {
        didFinishPlaying(finished);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // A single tap toggles the built-in controls only when no custom control exists; the event
        // is still passed on to super.
        if (isSingleTapUp(event)) {
            if (mAlternateControl == null && mFullscreenControl == null) {
                if (mVideoController != null) {
                    mVideoController.didRequestToToggleControl();
                }
            }
        }
        super.touchesEnded(event);
    }

    @Override
    public void release() {
        super.release();
    }

}
