/*
 * Plays a video inside an embedded web page and presents it as a native view with play, pause,
 * stop, seek, rate, volume, mute and fullscreen controls. Commands reach the page as JavaScript
 * calls. The page reports back through navigation requests using the video scheme, which
 * webViewShouldStartLoadingWithRequest cancels and turns into state changes and Delegate
 * callbacks. loadWithURL must come first. Until the page sends initialize, play, pause, stop and
 * seekTo only record what was asked, and the initialize, ready and playing handlers apply it
 * later. Times are kept in milliseconds, sent to the page in seconds, and can be limited to the
 * begin and end of a BKMediaTime window.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKWebVideoView extends BKView implements BKWebView.Delegate {

    /**
     * Paused is set by pause() at once and again when the page reports paused. Stopped is set by
     * stop(), by a finish without repeat, or by notavailable. Playing is set by a pending play at
     * initialize or by the page's playing report.
     */
    public enum BKWebVideoViewState {
        Stopped,
        Playing,
        Paused
    }

    /**
     * Receives the player events decoded from the page's requests. It can also supply preview,
     * alternate control and fullscreen control views. A null preview falls back to the default
     * image view, and a null control means no overlay is added.
     */
    public interface Delegate {
        void webVideoViewDidInitializeVideo(BKWebVideoView videoView);
        void webVideoViewDidReadyToPlay(BKWebVideoView videoView);
        void webVideoViewDidStartPlaying(BKWebVideoView videoView);
        void webVideoViewDidPausePlaying(BKWebVideoView videoView);
        void webVideoViewDidFinishPlaying(BKWebVideoView videoView, boolean reachedEnd);
        void webVideoViewNotAvailable(BKWebVideoView videoView, String url);
        void webVideoViewDidShowPreview(BKWebVideoView videoView);
        BKView getPreviewViewForWebVideoView(BKWebVideoView videoView);
        BKView getAlternateControlForWebVideoView(BKWebVideoView videoView);
        BKView getFullscreenControlForWebVideoView(BKWebVideoView videoView);
        void webVideoViewDidBeginFullscreen(BKWebVideoView videoView);
        void webVideoViewDidEndFullscreen(BKWebVideoView videoView);
    }

    /**
     * Created in initSubviews at this view's bounds. attachWebViewToRootView moves it into the
     * root view, and from then on isFullscreenMode and the touch handling treat the view as
     * fullscreen, because the web view is no longer a descendant of this view.
     */
    protected BKWebView mWebView;
    private Uri mURL;
    private String mTitle;
    private String mAuthor;
    private Delegate mDelegate;
    /**
     * Used by getDefaultPreviewView. The default preview is hidden when this is null.
     */
    private UIImage mPreviewImage;
    protected BKView mPreviewView;
    protected BKView mAlternateControl;
    protected BKView mFullscreenControl;
    /**
     * Within this class, mAutoplay, mPlaysInline and mControlHidden are read only by getOptions,
     * which runs when the page sends initialize. Changing them after that point sends nothing to
     * the page.
     */
    private boolean mAutoplay;
    private boolean mPlaysInline;
    private boolean mControlHidden;
    private boolean mInfoHidden;
    private boolean mSubtitleHidden;
    private boolean mFullscreenDisabled;
    private boolean mSimulatesFullscreen;
    /**
     * Milliseconds the preview must stay up, counted from mPreviewDate, before the first playing
     * report is let through.
     */
    private long mMinimumPreviewTime;
    /**
     * Milliseconds a shown overlay control stays visible before scheduleControlTime dims it. A
     * value of 0 disables auto-dimming.
     */
    private long mMinimumControlTime;
    /**
     * Starts at 1.0. The ready handler sends it to the page only when it differs from 1.0.
     */
    private float mRate;
    private float mVolume;
    private boolean mRepeats;
    private boolean mMirrors;
    private boolean mMuted;
    protected BKMediaTime mPlayingTime; // NOTE: PlayingTime can be a full time
    /**
     * In milliseconds. It is seeded from the window's end time and replaced by the page's reported
     * duration once updateDuration gets a value.
     */
    protected long mDuration;
    /**
     * Absolute position in milliseconds within the whole video, not relative to the window's
     * begin. getCurrentTime converts it, while handleEndTimer compares it directly with the
     * absolute end time.
     */
    protected long mCurrentTime;
    protected BKWebVideoViewState mState;
    /**
     * Becomes true when the page sends initialize and is reset by loadWebView. While it is false,
     * commands are stored rather than sent as scripts.
     */
    protected boolean mConfigureDone;
    /**
     * Set by resetVideoInfo on ready and cleared once a non-zero duration arrives or the web view
     * is unloaded. It keeps updateDuration retrying.
     */
    protected boolean mNeedsUpdatingInfo;
    /**
     * While true, updateCurrentTime drops polled positions so a value from before a seek cannot
     * overwrite mCurrentTime.
     */
    protected boolean mSeekingTime;
    /**
     * A play requested before initialization. It is consumed by the initialize handler, which also
     * turns it into the autoplay option.
     */
    protected boolean mPlaysWhenLoad;
    /**
     * A seek to mCurrentTime still waiting to be applied. The playing handler performs it, and the
     * ready handler mutes the page while it is pending.
     */
    protected boolean mShouldSeekToTime;
    /**
     * True from play() until the page reports playing, so isPlaying reports true in between.
     */
    protected boolean mRequestToPlay;
    /**
     * Set only by handleEndTimer before it calls stop(), so stop() can report whether the window's
     * end was reached.
     */
    protected boolean mReachedEndTime;
    protected boolean mControlLocked;
    /**
     * Start of the current preview. It also works as a token: a scheduled block acts only if the
     * field still holds the same Date.
     */
    protected Date mPreviewDate;
    /**
     * Start of the current control visibility period. It is null when no countdown is running, and
     * play, pause, stop and seekTo restart the countdown only when it is non-null.
     */
    protected Date mControlDate;
    protected Timer mTimeTimer;
    protected Timer mEndTimer;

    public BKWebVideoView(Context context) {
        super(context);
    }

    public BKWebVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mPlayingTime = BKMediaTime.getFullTime();
        mState = BKWebVideoViewState.Stopped;
        mRate = 1.0f;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The web view fills this view and resizes with it. Making this view its delegate is what
        // routes the page's video-scheme requests to webViewShouldStartLoadingWithRequest.
        mWebView = new BKWebView(getContext(), getBounds());
        mWebView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setDelegate(this);

        addView(mWebView);
    }

    @Override
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        // Forwarded so the web view also stops or resumes taking touches.
        super.setUserInteractionEnabled(userInteractionEnabled);
        mWebView.setUserInteractionEnabled(userInteractionEnabled);
    }

    public Uri getURL() {
        return mURL;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public boolean isAutoplay() {
        return mAutoplay;
    }

    public void setPlaysInline(boolean playsInline) {
        mPlaysInline = playsInline;
    }

    public boolean playsInline() {
        return mPlaysInline;
    }

    public void setControlHidden(boolean hidden) {
        mControlHidden = hidden;
    }

    public boolean isControlHidden() {
        return mControlHidden;
    }

    public void setInfoHidden(boolean infoHidden) {
        mInfoHidden = infoHidden;
    }

    public boolean isInfoHidden() {
        return mInfoHidden;
    }

    public void setSubtitleHidden(boolean hidden) {
        mSubtitleHidden = hidden;
    }

    public boolean isSubtitleHidden() {
        return mSubtitleHidden;
    }

    public void setFullscreenDisabled(boolean disabled) {
        mFullscreenDisabled = disabled;
    }

    public boolean isFullscreenDisabled() {
        return mFullscreenDisabled;
    }

    public void setSimulatesFullscreen(boolean simulatesFullscreen) {
        mSimulatesFullscreen = simulatesFullscreen;
    }

    public boolean simulatesFullscreen() {
        return mSimulatesFullscreen;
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

    /**
     * Passing null also detaches this view from the web view, so later page events are not handled
     * at all, including the internal state updates in webViewShouldStartLoadingWithRequest.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;

        if (delegate == null) {
            mWebView.setDelegate(null);
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * loadWebView runs first and resets mConfigureDone and mPlaysWhenLoad. A play() made before
     * this call is therefore dropped, while one made after it and before the page initializes is
     * kept. configureTime then sets the window, and configurePreview starts the preview clock.
     */
    public void loadWithURL(Uri videoURL, BKMediaTime playingTime) {
        mURL = videoURL;
        loadWebView();
        configureTime(playingTime);
        configurePreview();
    }

    /**
     * A view that is still playing has its idle timer re-enabled here, because the playing handler
     * disabled it and no paused or finished report will come after the page is replaced.
     */
    public void unload() {
        if (mState == BKWebVideoViewState.Playing) {
            UIApplication.getSharedApplication().setIdleTimerDisabled(false);
        }

        unloadWebView();

        if (mTimeTimer != null) {
            stopTimeTimer();
        }

        if (mEndTimer != null) {
            stopEndTimer();
        }

        mURL = null;
    }

    /**
     * Re-adds the preview only while a preview period is running, then adds the delegate's
     * alternate control.
     */
    public void configureControls() {
        if (mPreviewDate != null) {
            enablePreviewView();
        }
        enableAlternateControl();
    }

    /**
     * Clearing mControlDate makes any pending dimming block a no-op, since its captured date no
     * longer matches.
     */
    public void resetControls() {
        if (mPreviewDate != null) {
            removePreviewView();
        }
        removeAlternateControl();
        removeFullscreenControl();
      
        mControlDate = null;
    }

    /**
     * Before initialization this only marks a pending play. Afterwards it sends playVideo(),
     * starts the end timer when the window has an end time, restarts the control countdown if a
     * control is visible and unlocked, and marks the play as requested until the page reports
     * playing.
     */
    public void play() {
        if (!mConfigureDone) {
            mPlaysWhenLoad = true;
            return;
        }

        mWebView.evaluateJavascript("playVideo()");

        if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
            startEndTimer();
        }

        if (mControlDate != null && !mControlLocked) {
            startControlTime();
        }

        mRequestToPlay = true;
    }

    /**
     * mState becomes Paused at once rather than waiting for the page's paused report. Before
     * initialization it only cancels a pending play.
     */
    public void pause() {
        if (!mConfigureDone) {
            mPlaysWhenLoad = false;
            return;
        }

        mWebView.evaluateJavascript("pauseVideo()");

        if (mControlDate != null && !mControlLocked) {
            startControlTime();
        }

        mState = BKWebVideoViewState.Paused;
        mRequestToPlay = false;
        mPlaysWhenLoad = false;
    }

    /**
     * Before initialization this only cancels a pending play, and the delegate is not told.
     * Otherwise it reports the finish with mReachedEndTime, which is true only when the end timer
     * triggered the stop, and then clears that flag for the next run.
     */
    public void stop() {
        if (!mConfigureDone) {
            mPlaysWhenLoad = false;
            return;
        }

        mWebView.evaluateJavascript("stopVideo()");

        if (mTimeTimer != null) {
            stopTimeTimer();
        }

        if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
            stopEndTimer();
        }

        if (mControlDate != null && !mControlLocked) {
            startControlTime();
        }

        mState = BKWebVideoViewState.Stopped;
        mRequestToPlay = false;
        mPlaysWhenLoad = false;

        if (mDelegate != null) {
            mDelegate.webVideoViewDidFinishPlaying(this, mReachedEndTime);
        }

        mReachedEndTime = false;
    }

    /**
     * The time is relative to the window's begin. With begin 10000, seekTo(5000) sends
     * seekTo(15.000000) and stores 15000. Before initialization, or while stopped, the target is
     * only stored and the playing handler applies it.
     */
    public void seekTo(long time) {
        if (!mConfigureDone || mState == BKWebVideoViewState.Stopped) {
            mCurrentTime = time + mPlayingTime.getBeginTime();
            mShouldSeekToTime = true;
            return;
        }

        String script = String.format(Locale.US, "seekTo(%f)", (float) (time + mPlayingTime.getBeginTime()) / 1000.0f);

        // The ready handler muted the page while this seek was pending. This releases that mute
        // unless the caller asked for mute.
        if (!mMuted && mShouldSeekToTime) {
            mWebView.evaluateJavascript("unmute()");
        }

        mWebView.evaluateJavascript(script);

        if (mControlDate != null && !mControlLocked) {
            startControlTime();
        }

        mCurrentTime = time + mPlayingTime.getBeginTime();
        mShouldSeekToTime = false;

        // Polled positions are ignored for the next 500 ms so a position reported from before the
        // jump cannot overwrite the new one.
        avoidUpdatingTimeForInterval(500);
    }

    /**
     * A pending play, either before initialization or before the page confirms it, already counts
     * as playing.
     */
    public boolean isPlaying() {
        if (mPlaysWhenLoad || mRequestToPlay) {
            return true;
        } else {
            return mState == BKWebVideoViewState.Playing;
        }
    }

    public boolean isPaused() {
        return mState == BKWebVideoViewState.Paused;
    }

    public boolean isStopped() {
        return mState == BKWebVideoViewState.Stopped;
    }

    /**
     * Before initialization the value is only stored, and the ready handler sends it. Locale.US
     * keeps a decimal point, so 1.5 becomes setRate(1.500000) whatever the device locale.
     */
    public void setRate(float rate) {
        if (mConfigureDone) {
            String script = String.format(Locale.US, "setRate(%f)", rate);
            mWebView.evaluateJavascript(script);
        }

        mRate = rate;
    }

    public float getRate() {
        return mRate;
    }

    public void setVolume(float volume) {
        if (mConfigureDone) {
            String script = String.format(Locale.US, "setVolume(%f)", volume);
            mWebView.evaluateJavascript(script);
        }

        mVolume = volume;
    }

    public float getVolume() {
        return mVolume;
    }

    /**
     * Before initialization the stored value reaches the page through the loop option. It is also
     * read by handleEndTimer and the finished handler to decide between looping and stopping.
     */
    public void setRepeats(boolean repeats) {
        if (mConfigureDone) {
            String script = String.format("setRepeats(%s)", repeats ? "true" : "false");
            mWebView.evaluateJavascript(script);
        }

        mRepeats = repeats;
    }

    public boolean repeats() {
        return mRepeats;
    }

    /**
     * A value stored before initialization is sent by the initialize handler, but only when true.
     */
    public void setMirrors(boolean mirrors) {
        if (mConfigureDone) {
            String script = String.format("setMirrors(%s)", mirrors ? "true" : "false");
            mWebView.evaluateJavascript(script);
        }

        mMirrors = mirrors;
    }

    public boolean mirrors() {
        return mMirrors;
    }

    /**
     * A value stored before initialization takes effect when the ready handler sends mute().
     */
    public void mute() {
        if (mConfigureDone) {
            mWebView.evaluateJavascript("mute()");
        }

        mMuted = true;
    }

    public void unmute() {
        if (mConfigureDone) {
            mWebView.evaluateJavascript("unmute()");
        }

        mMuted = false;
    }

    public boolean isMuted() {
        return mMuted;
    }

    /**
     * When fullscreen is simulated, nothing is sent to the page.
     */
    public void enterFullscreen() {
        if (!mSimulatesFullscreen) {
            mWebView.evaluateJavascript("enterFullscreen()");
        }
    }

    public void exitFullscreen() {
        if (!mSimulatesFullscreen) {
            mWebView.evaluateJavascript("exitFullscreen()");
        }
    }

    /**
     * Fullscreen here means the web view has been moved out of this view, as
     * attachWebViewToRootView does.
     */
    public boolean isFullscreenMode() {
        return !UIView.isDescendantOfView(mWebView, this);
    }

    public void updateFullscreen() {
    }

    /**
     * Does nothing in fullscreen or without a control. A shown control has alpha 1 and visible
     * subviews, which is the state touchesEnded checks for.
     */
    public void showAlternateControl() {
        if (mAlternateControl == null || !UIView.isDescendantOfView(mWebView, this)) {
            return;
        }

        mAlternateControl.setAlpha(1.0f);
        for (View subview : UIView.getSubviews(mAlternateControl)) {
            UIView.setHidden(subview, false);
        }

        if (!mControlLocked) {
            startControlTime();
        }
    }

    /**
     * The control is dimmed to alpha 0.1 with its subviews hidden rather than removed. Cancelling
     * the countdown stops a pending block from acting on it.
     */
    public void hideAlternateControl() {
        if (mAlternateControl == null || !UIView.isDescendantOfView(mWebView, this)) {
            return;
        }

        mAlternateControl.setAlpha(0.1f);
        for (View subview : UIView.getSubviews(mAlternateControl)) {
            UIView.setHidden(subview, true);
        }

        cancelControlTime();
    }

    /**
     * While locked, play, pause, stop, seekTo, showAlternateControl and taps do not restart the
     * dimming countdown.
     */
    public void lockControl() {
        cancelControlTime();
        mControlLocked = true;
    }

    /**
     * startControlTime ignores the lock, so calling it before clearing the flag still restarts the
     * countdown.
     */
    public void unlockControl() {
        startControlTime();
        mControlLocked = false;
    }

    /**
     * The result is clamped at 0. With begin 10000, an mCurrentTime of 8000 returns 0 and 25000
     * returns 15000.
     */
    public long getCurrentTime() {
        if (mPlayingTime.getBeginTime() > 0) {
            return Math.max(mCurrentTime - mPlayingTime.getBeginTime(), 0);
        } else {
            return mCurrentTime;
        }
    }

    /**
     * With end 0, a reported duration of 120000 and begin 10000 give 110000. With end 30000 and
     * begin 10000 the result is 20000. A negative end time returns mDuration unchanged.
     */
    public long getDuration() {
        if (mPlayingTime.getEndTime() == 0) {
            return Math.max(mDuration - mPlayingTime.getBeginTime(), 0);
        } else if (mPlayingTime.getEndTime() > 0) {
            return Math.max(mPlayingTime.getEndTime() - mPlayingTime.getBeginTime(), 0); 
        } else {
            return mDuration;
        }
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mWebView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mWebView.isScrollEnabled();
    }

    protected String getPathForHtmlFile() {
        return "BaseKit/webvideo.html";
    }

    /**
     * If the HTML asset cannot be read, nothing is loaded, yet the flags are still reset. Commands
     * then stay deferred until an initialize request arrives.
     */
    protected void loadWebView() {
        String html = BKAssetManager.getStringWithContentsOfFile(getPathForHtmlFile());

        if (html != null) {
            mWebView.loadHtmlString(html, getBaseURL());
        }

        mConfigureDone = false;
        mPlaysWhenLoad = false;
    }

    /**
     * Clearing mNeedsUpdatingInfo stops the retry loop in updateDuration. Detaching the delegate
     * stops further page requests from reaching this view.
     */
    protected void unloadWebView() {
        String html = "<html></html>";
        mWebView.loadHtmlString(html, null);
        mWebView.destroy();
        mWebView.setDelegate(null);

        mNeedsUpdatingInfo = false;
    }

    /**
     * Scripts run in list order, and unreadable ones are skipped. The initialize handler runs them
     * before configureVideo issues the initialize(...) call.
     */
    protected void loadWebScripts() {
        ArrayList<String> scriptPaths = getPathsForScriptFiles();
        for (String scriptPath : scriptPaths) {
            String script = BKAssetManager.getStringWithContentsOfFile(scriptPath);
            if (script != null) {
                mWebView.evaluateJavascript(script);
            }
        }
    }

    protected Uri getBaseURL() {
        return NSURL.getURLWithString("http://localhost");
    }

    protected ArrayList<String> getPathsForScriptFiles() {
        return NSArray.getArrayWithObjects(new String[]{"BaseKit/webvideo.js"});
    }

    /**
     * Sends initialize with the video URL as a quoted string and the getOptions map, written by
     * BKJsonWriter, as the second argument.
     */
    protected void configureVideo() {
        HashMap<String, Object> options = getOptions();
        String optionsString = BKJsonWriter.stringWithDict(options);
        // escape the URL so it stays inside the single-quoted JavaScript string
        String videoURL = NSURL.getAbsoluteString(mURL);
        if (videoURL != null) {
            // Backslashes are doubled before quotes are escaped. The other order would double the
            // backslash just added in front of each quote.
            videoURL = videoURL.replace("\\", "\\\\").replace("'", "\\'");
        }
        String script = String.format("initialize('%s', %s)", videoURL, optionsString); 
        mWebView.evaluateJavascript(script);
    }

    /**
     * With begin 10000 and end 30000, mDuration becomes 30000, mCurrentTime becomes 10000 and a
     * seek is queued. With a begin of 0 or less, nothing is queued and playback starts at 0.
     */
    protected void configureTime(BKMediaTime playingTime) {
        mPlayingTime = playingTime;
        mDuration = playingTime.getEndTime() > 0 ? playingTime.getEndTime() : 0;
        mCurrentTime = playingTime.getBeginTime() > 0 ? playingTime.getBeginTime() : 0;
        if (playingTime.getBeginTime() > 0) {
            mShouldSeekToTime = true;
        }
        mReachedEndTime = false;
    }

    /**
     * The preview clock restarts on every load. A new preview view is added only when none is
     * already in place.
     */
    protected void configurePreview() {
        mPreviewDate = new Date();

        if (mPreviewView == null) {
            enablePreviewView();
        }

        if (mDelegate != null) {
            mDelegate.webVideoViewDidShowPreview(this);
        }
    }

    /**
     * Runs on each ready report, so the playing handler queries duration, title and author again
     * for the new video.
     */
    protected void resetVideoInfo() {
        mDuration = 0;
        mTitle = "";
        mAuthor = "";

        mNeedsUpdatingInfo = true;
    }

    /**
     * Issues three asynchronous queries. Only the duration result decides whether to query again.
     */
    protected void updateVideoInfo() {
        updateDuration();
        updateTitle();
        updateAuthor();
    }

    /**
     * The page answers in seconds, so "12.5" becomes 12500. A duration of 0 means it is not known
     * yet, and while the info flag is set all three queries repeat every 100 ms until a non-zero
     * duration clears the flag.
     */
    protected void updateDuration() {
        mWebView.evaluateJavascript("getDuration()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String time) {
                if (time.length() > 0) {
                    mDuration = (long) (NSString.floatValue(time) * 1000.0f);

                    if (mDuration == 0) {
                        if (mNeedsUpdatingInfo) {
                            BaseKit.performBlockAfterDelay(100, new Runnable() {
                                @Override
                                public void run() {
                                    updateVideoInfo();
                                }
                            });
                        }
                    } else {
                        mNeedsUpdatingInfo = false;
                    }
                }
            }
        });
    }

    /**
     * Runs on each time-timer tick. Results that arrive while a seek is settling are dropped.
     */
    protected void updateCurrentTime() {
        mWebView.evaluateJavascript("getCurrentTime()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String time) {
                if (!mSeekingTime && time.length() > 0) {
                    mCurrentTime = (long) (NSString.floatValue(time) * 1000.0f);
                }
            }
        });
    }

    /**
     * The pattern keeps the text between the first and last double quote of the result, so a
     * result of "My clip" in quotes yields My clip.
     */
    protected void updateTitle() {
        mWebView.evaluateJavascript("getTitle()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String title) {
                if (title.length() > 0) {
                    mTitle = NSString.searchStringWithPattern(title, "\"(.*)\"", 1);
                }
            }
        });
    }

    protected void updateAuthor() {
        mWebView.evaluateJavascript("getAuthor()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String author) {
                if (author.length() > 0) {
                    mAuthor = NSString.searchStringWithPattern(author, "\"(.*)\"", 1);
                }
            }
        });
    }

    /**
     * The Handler runs on the main looper, so handleTimeTimer runs on the UI thread. The null
     * check drops messages that arrive after stopTimeTimer cleared the field.
     */
    protected void startTimeTimer() {
        mTimeTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mTimeTimer != null) {
                    handleTimeTimer();
                }
            }
        });
    }

    protected void stopTimeTimer() {
        mTimeTimer.cancel();
        mTimeTimer = null;
    }

    protected void handleTimeTimer() {
        updateCurrentTime();
    }

    /**
     * Started by play() or by a pending play at initialize, and only when the window has an end
     * time. The same null check guards against late messages.
     */
    protected void startEndTimer() {
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mEndTimer != null) {
                    handleEndTimer();
                }
            }
        });
    }

    protected void stopEndTimer() {
        mEndTimer.cancel();
        mEndTimer = null;
    }

    /**
     * Both values are absolute. With begin 10000 and end 30000, a current time of 30100 either
     * sends seekTo(10.000000) when repeating or marks the end as reached and stops.
     */
    protected void handleEndTimer() {
        if (mPlayingTime.getEndTime() < mCurrentTime) {
            if (mRepeats) {
                String script = String.format(Locale.US, "seekTo(%f)", (float) mPlayingTime.getBeginTime() / 1000.0f);
                mWebView.evaluateJavascript(script);
                mCurrentTime = mPlayingTime.getBeginTime();
                avoidUpdatingTimeForInterval(500);
            } else {
                mReachedEndTime = true; 
                stop();
            }
        }
    }

    /**
     * Each call clears the flag when its own delay runs out.
     */
    protected void avoidUpdatingTimeForInterval(long delay) {
        mSeekingTime = true;
        BaseKit.performBlockAfterDelay(delay, new Runnable() {
            @Override
            public void run() {
                mSeekingTime = false;
            }
        });
    }

    /**
     * The bounds are converted to root-view coordinates so the web view keeps its position on
     * screen after it is re-parented.
     */
    protected void attachWebViewToRootView() {
        mWebView.setFrame(UIView.convertRect(getBounds(), this, getRootView()));
        UIView.addView((ViewGroup)getRootView(), mWebView);
    }

    protected void putWebViewBackInPlace() {
        mWebView.setFrame(getBounds());
        addView(mWebView);
    }

    /**
     * Inserted just above the web view in child order, so it covers the video but stays below
     * views added later, such as the alternate control.
     */
    protected void enablePreviewView() {
        BKView previewView = getPreviewView();
        
        if (previewView != null) {
            previewView.setFrame(mWebView.getFrame());
            addView(previewView, indexOfChild(mWebView) + 1);
        }

        mPreviewView = previewView;
    }

    protected void removePreviewView() {
        if (mPreviewView != null) {
            mPreviewView.removeFromSuperview();
        }

        mPreviewView = null;
    }

    /**
     * A null from the delegate falls back to the default image preview.
     */
    protected BKView getPreviewView() {
        if (mDelegate != null) {
            BKView previewView = mDelegate.getPreviewViewForWebVideoView(this);
            if (previewView != null) {
                return previewView;
            }
        }

        return getDefaultPreviewView();
    }

    /**
     * Hidden when there is no preview image, so an imageless preview shows the video instead of an
     * empty view.
     */
    protected BKView getDefaultPreviewView() {
        BKImageView previewView = new BKImageView(getContext(), getBounds());
        previewView.setImage(mPreviewImage);
        previewView.setBackgroundColor(Color.TRANSPARENT);
        previewView.setScaleMode(UIView.UIViewContentMode.FILL);
        previewView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        previewView.setHidden(mPreviewImage == null);
        return previewView;
    }

    /**
     * timeElapsed holds the time already elapsed since the preview began, so the delay is what
     * is left of the minimum. A 3000 minimum with 1200 elapsed waits 1800 ms, and the delay is
     * never below 0. The captured date makes the block do nothing if the preview was reset or
     * cleared meanwhile.
     */
    protected void schedulePreviewTime() {
        long timeElapsed = new Date().getTime() - mPreviewDate.getTime();
        final Date lastPreviewDate = mPreviewDate;
        BaseKit.performBlockAfterDelay(Math.max(mMinimumPreviewTime - timeElapsed, 0), new Runnable() {
            @Override
            public void run() {
                if (mPreviewDate != null && lastPreviewDate.equals(mPreviewDate)) {
                    play();
                    mPreviewDate = null;
                }
            }
        });
    }

    /**
     * Requires mPreviewDate to be set, and the playing handler checks this first. The elapsed time
     * must be strictly greater than the minimum.
     */
    protected boolean reachesMinimumPreviewTime() {
        long timeElapsed = new Date().getTime() - mPreviewDate.getTime(); 
        return timeElapsed > mMinimumPreviewTime;
    }

    /**
     * The control takes the web view's frame and starts dimmed, at alpha 0.1 with subviews hidden.
     */
    protected void enableAlternateControl() {
        BKView alternateControl = getAlternateControl();

        if (alternateControl != null) {
            alternateControl.setUserInteractionEnabled(true);
            alternateControl.setTouchResponder(this);
            alternateControl.setFrame(mWebView.getFrame());
            alternateControl.setAlpha(0.1f);

            for (View subview : UIView.getSubviews(alternateControl)) {
                UIView.setHidden(subview, true);
            }

            addView(alternateControl);
        }

        mAlternateControl = alternateControl;
    }

    protected void removeAlternateControl() {
        if (mAlternateControl != null) {
            mAlternateControl.removeFromSuperview();
        }

        mAlternateControl = null;
    }

    protected BKView getAlternateControl() {
        if (mDelegate != null) {
            return mDelegate.getAlternateControlForWebVideoView(this);
        } else {
            return null;
        }
    }

    /**
     * Added to the root view with the web view's transform and frame so it lines up with the web
     * view once that has been moved into the root view.
     */
    protected void enableFullscreenControl() {
        BKView fullscreenControl = getFullscreenControl();

        if (fullscreenControl != null) {
            fullscreenControl.setUserInteractionEnabled(true);
            fullscreenControl.setTouchResponder(this);
            fullscreenControl.setTransform(mWebView.getTransform());
            fullscreenControl.setFrame(mWebView.getFrame());
            fullscreenControl.setAlpha(0.1f);

            for (View subview : UIView.getSubviews(fullscreenControl)) {
                UIView.setHidden(subview, true);
            }

            UIView.addView((ViewGroup)getRootView(), fullscreenControl);
        }

        mFullscreenControl = fullscreenControl;
    }

    protected void removeFullscreenControl() {
        if (mFullscreenControl != null) {
            mFullscreenControl.removeFromSuperview();
        }

        mFullscreenControl = null;
    }

    protected BKView getFullscreenControl() {
        if (mDelegate != null) {
            return mDelegate.getFullscreenControlForWebVideoView(this);
        } else {
            return null;
        }
    }

    /**
     * With a minimum of 0, the date is recorded but nothing is scheduled, so the control stays
     * shown until a tap or hide dims it.
     */
    protected void startControlTime() {
        mControlDate = new Date();

        if (mMinimumControlTime > 0) {
            scheduleControlTime();
        }
    }

    protected void cancelControlTime() {
        mControlDate = null;
    }

    /**
     * The captured date is a token. A later startControlTime replaces mControlDate and
     * cancelControlTime clears it, and either change makes this block do nothing.
     */
    protected void scheduleControlTime() {
        long timeElapsed = new Date().getTime() - mControlDate.getTime();
        final Date lastControlDate = mControlDate;
        BaseKit.performBlockAfterDelay(Math.max(mMinimumControlTime - timeElapsed, 0), new Runnable() {
            @Override
            public void run() {
                if (lastControlDate.equals(mControlDate)) {
                    // Dims whichever control matches the current mode.
                    BKView currentControl = isFullscreenMode() ? mFullscreenControl : mAlternateControl;
                    
                    if (currentControl != null) {
                        currentControl.setAlpha(0.1f);

                        for (View subview : UIView.getSubviews(currentControl)) {
                            UIView.setHidden(subview, true);
                        }
                    }

                    mControlDate = null;
                }
            }
        });
    }

    /**
     * Requires mControlDate to be set. The elapsed time must be strictly greater than the minimum.
     */
    protected boolean reachesMinimumControlTime() {
        long timeElapsed = new Date().getTime() - mControlDate.getTime();
        return timeElapsed > mMinimumControlTime;
    }

    /**
     * Puts the longer side first, so a root of 1080 by 1920 gives 1920 by 1080.
     */
    protected Size getScreenSizeForFullscreen() {
        Size rootSize = UIView.getBounds(getRootView()).size();
        float maxSize = Math.max(rootSize.width, rootSize.height);
        float minSize = Math.min(rootSize.width, rootSize.height);

        return new Size(maxSize, minSize);
    }

    protected Point getScreenCenter() {
        return new Point(0, 0);
    }

    protected CGAffineTransform getTransformForFullscreen() {
        return CGAffineTransform.identity();
    }

    /**
     * Each key is added only when its feature is requested, and values are the strings "1" or "0".
     * mPlaysWhenLoad is still set here during initialize, so a play asked for before
     * initialization also turns on autoplay.
     */
    protected HashMap<String, Object> getOptions() {
        HashMap<String, Object> options = new HashMap<String, Object>();

        if (isAutoplay() || mPlaysWhenLoad) {
            options.put("autoplay", "1");
        }

        if (repeats()) {
            options.put("loop", "1");
        }

        if (playsInline()) {
            options.put("playsinline", "1");
        }

        if (isControlHidden()) {
            options.put("controls", "0");
        }

        return options;
    }

    @Override
    public boolean webViewShouldStartLoadingWithRequest(BKWebView webView, WebResourceRequest request, boolean mainFrame) {
        Uri requestUrl = request.getUrl();

        if (requestUrl.getScheme().equals("video")) {
            if (requestUrl.getHost().equals("initialize")) {
                // Scripts are evaluated before configureVideo calls initialize(...). The pending
                // play is sent afterwards, and only then is the view marked configured.
                loadWebScripts();
                configureVideo();

                if (mPlaysWhenLoad) {
                    mWebView.evaluateJavascript("playVideo()");
                    mState = BKWebVideoViewState.Playing;

                    if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                        startEndTimer();
                    }
                }

                if (mMirrors) {
                    mWebView.evaluateJavascript("setMirrors(true)");
                }

                mConfigureDone = true;
                mPlaysWhenLoad = false;

                if (mDelegate != null) {
                    mDelegate.webVideoViewDidInitializeVideo(this);
                }

                return false;
            }

            if (requestUrl.getHost().equals("ready")) {
                // Muting while a seek is pending keeps the start of the video silent until the
                // playing handler jumps to the target. The seekTo and playing handlers unmute
                // again unless mute was requested.
                if (mMuted || mShouldSeekToTime) {
                    mWebView.evaluateJavascript("mute()");
                }

                if (mRate != 1.0f) {
                    String script = String.format(Locale.US, "setRate(%f)", mRate);
                    mWebView.evaluateJavascript(script);
                }

                resetVideoInfo();

                if (mDelegate != null) {
                    mDelegate.webVideoViewDidReadyToPlay(this);
                }

                return false;
            }

            if (requestUrl.getHost().equals("playing")) {
                // A pending seek is applied on the first playing report. The flags are cleared
                // even when no seek was pending.
                mState = BKWebVideoViewState.Playing;

                if (mShouldSeekToTime) {
                    final String script = String.format(Locale.US, "seekTo(%f)", mCurrentTime / 1000.0f);

                    if (!mMuted) {
                        mWebView.evaluateJavascript("unmute()");
                    }

                    mWebView.evaluateJavascript(script);
                }

                mShouldSeekToTime = false;
                mRequestToPlay = false;

                if (mTimeTimer == null) {
                    startTimeTimer();
                }

                if (mNeedsUpdatingInfo) {
                    updateVideoInfo();
                }

                // Keeps the screen awake while playing; the paused and finished handlers and unload
                // release it.
                UIApplication.getSharedApplication().setIdleTimerDisabled(true);

                // If the preview has not been shown long enough, playback is paused and
                // schedulePreviewTime calls play() later. That produces a second playing report,
                // which removes the preview and tells the delegate.
                if (mPreviewDate != null && !reachesMinimumPreviewTime()) {
                    pause();
                    schedulePreviewTime();
                } else {
                    removePreviewView();
                    mPreviewDate = null;

                    if (mDelegate != null) {
                        mDelegate.webVideoViewDidStartPlaying(this);
                    }
                }

                return false;
            }

            if (requestUrl.getHost().equals("paused")) {
                // Also re-enables the idle timer that the playing handler disabled.
                mState = BKWebVideoViewState.Paused;

                UIApplication.getSharedApplication().setIdleTimerDisabled(false);

                if (mDelegate != null) {
                    mDelegate.webVideoViewDidPausePlaying(this);
                }

                return false;
            }

            if (requestUrl.getHost().equals("finished")) {
                // When repeating, this returns nothing here and reaches the final return false.
                // The video jumps back to the window's begin, and the state and timers are left
                // unchanged.
                if (mRepeats) {
                    String script = String.format(Locale.US, "seekTo(%f)", (float) mPlayingTime.getBeginTime() / 1000.0f);
                    mWebView.evaluateJavascript(script);
                    mCurrentTime = mPlayingTime.getBeginTime();
                    mShouldSeekToTime = false;
                } else {
                    mState = BKWebVideoViewState.Stopped;
                    mCurrentTime = mPlayingTime.getBeginTime();
                    mRequestToPlay = false;

                    if (mTimeTimer != null) {
                        stopTimeTimer();
                    }

                    UIApplication.getSharedApplication().setIdleTimerDisabled(false);

                    if (mDelegate != null) {
                        mDelegate.webVideoViewDidFinishPlaying(this, true);
                    }

                    return false;
                }
            }

            if (requestUrl.getHost().equals("notavailable")) {
                // The path minus its leading slash is passed on, so a path of /clip42 reports
                // clip42.
                String url = requestUrl.getPath().substring(1);

                mState = BKWebVideoViewState.Stopped;

                if (mDelegate != null) {
                    mDelegate.webVideoViewNotAvailable(this, url);
                }

                return false;
            }

            // The same delegate call is also made from webViewDidBeginFullscreen, so the
            // fullscreen events can arrive either way.
            if (requestUrl.getHost().equals("beginfullscreen")) {
                if (mDelegate != null) {
                    mDelegate.webVideoViewDidBeginFullscreen(this);
                }

                return false;
            }
            
            if (requestUrl.getHost().equals("endfullscreen")) {
                if (mDelegate != null) {
                    mDelegate.webVideoViewDidEndFullscreen(this);
                }

                return false;
            }

            return false;
        }

        return true;
    }

    /**
     * Page loading events are ignored. Player state arrives only through video-scheme requests.
     */
    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean mainFrame) {
    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean mainFrame) {
    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean mainFrame, int errorCode) {
    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {
        if (mDelegate != null) {
            mDelegate.webVideoViewDidBeginFullscreen(this);
        }
    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {
        if (mDelegate != null) {
            mDelegate.webVideoViewDidEndFullscreen(this);
        }
    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String name, String message) {
    }

    @Override
    public void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> options) {
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // A single tap toggles the overlay for the current mode. A shown control is dimmed and its
        // countdown cancelled. A dimmed one is shown, and its countdown starts unless locked.
        if (isSingleTapUp(event)) {
            if (mAlternateControl != null && UIView.isDescendantOfView(mWebView, this)) {
                if (mAlternateControl.getAlpha() == 1.0f) {
                    mAlternateControl.setAlpha(0.1f);

                    for (View subview : UIView.getSubviews(mAlternateControl)) {
                        UIView.setHidden(subview, true);
                    }

                    cancelControlTime();
                } else {
                    // A tap on a stopped, initialized video with no play pending starts playback
                    // instead of showing the control.
                    if (isStopped() && mConfigureDone && !mRequestToPlay) {
                        play(); // ready to play, so just play
                    } else {
                        mAlternateControl.setAlpha(1.0f);

                        for (View subview : UIView.getSubviews(mAlternateControl)) {
                            UIView.setHidden(subview, false);
                        }

                        if (!mControlLocked) {
                            startControlTime();
                        }
                    }
                }
            }

            // The same toggle for the fullscreen control, which applies only while the web view is
            // out of this view.
            if (mFullscreenControl != null && !UIView.isDescendantOfView(mWebView, this)) {
                if (mFullscreenControl.getAlpha() == 1.0f) {
                    mFullscreenControl.setAlpha(0.1f);

                    for (View subview : UIView.getSubviews(mFullscreenControl)) {
                        UIView.setHidden(subview, true);
                    }

                    cancelControlTime();
                } else {
                    if (isStopped() && mConfigureDone && !mRequestToPlay) {
                        play(); // ready to play, so just play
                    } else {
                        mFullscreenControl.setAlpha(1.0f);

                        for (View subview : UIView.getSubviews(mFullscreenControl)) {
                            UIView.setHidden(subview, false);
                        }

                        if (!mControlLocked) {
                            startControlTime();
                        }
                    }
                }
            }
        }

        super.touchesEnded(event);
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {}

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {}

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {}

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {}

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {}

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {}

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {}

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {}

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {}

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {}

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {}

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {}

    @Override
    public void release() {
        super.release();
    }
}
