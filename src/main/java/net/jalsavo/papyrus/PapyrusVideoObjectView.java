/*
 * Base view for a video object on a Papyrus page. It reads playback, caption and control settings
 * from the object's properties. It lays out a video area with a caption either below it or over
 * its bottom edge. It turns named actions such as "play", "seek" or "mute" into calls on playback
 * methods, which here are empty or return fixed answers (stopped, not playing, time 0). On
 * activation it may autoplay, gathers the buttons, labels, sliders, progress views and sections
 * that belong to it into typed lists, and starts a main-thread timer that refreshes them through
 * updateControls. Deactivation stops playback, empties those lists and cancels the timer; suspend
 * and resume pause and later replay depending on properties.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.NSTimeZone;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UISwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Besides its own properties, it receives swipes from its control containers through
 * PapyrusVideoControlView.Delegate and slider touches through PapyrusSlider.Observer. The slider
 * callbacks arrive only from sliders registered in configureControlsForObjectViews.
 */
public class PapyrusVideoObjectView extends PapyrusSbmlObjectView implements PapyrusVideoControlView.Delegate
        , PapyrusSlider.Observer {

    /**
     * Content properties
     */
    private boolean mAutoplay;
    /**
     * Playback speed factor, set to 1.0 in initAttributes and replaced from the "rate" property or
     * a "rate" action. A "rate" action ignores negative values, so 0 is accepted.
     */
    private float mRate;
    /**
     * Set from the "volume" property (default 1.0) or a "volume" action, which also ignores
     * negative values.
     */
    private float mVolume;
    private boolean mRepeats;
    private boolean mMirrors;
    private boolean mPlaysInline;
    private boolean mControlHidden;
    private boolean mInfoHidden;
    private boolean mSubtitleHidden;
    private boolean mFullscreenDisabled;
    private UIImage mPreviewImage;
    /**
     * Read with timeIntervalForProperty, the same call that "seek" uses for a time in
     * milliseconds.
     */
    private long mMinimumPreviewTime;
    private long mMinimumControlTime;
    /**
     * FIT until setObject applies "scale-mode", which falls back to whatever mode is current.
     */
    private UIView.UIViewContentMode mScaleMode;
    /**
     * Inverse of the "lazy-loading" property, whose default is true, so this is false unless lazy
     * loading is turned off.
     */
    private boolean mLoadsImmediately;

    /**
     * When true, the caption overlays the bottom of the video and takes no extra height; when
     * false, the video shrinks to make room for a gap plus the caption below it.
     */
    private boolean mInnerCaption;
    /**
     * Zero means "measure the caption view"; any other value is used as the caption height as
     * given.
     */
    private float mCaptionHeight;
    private int mCaptionColor;
    private int mSubcaptionColor;
    /**
     * Starts fully transparent, which equals the int 0; setInnerCaption relies on that 0 to decide
     * whether to substitute a translucent default.
     */
    private int mCaptionBackgroundColor;

    /**
     * Captured in didSuspend before pausing and read in didResume to decide whether to call play
     * again.
     */
    protected boolean mShouldPlayWhenResume;

    /**
     * CN: 控件的容器
     * EN: Controls container
     */
    protected PapyrusVideoControlView mPreviewView;
    /**
     * Each of the three containers is null unless its "...-section" property names a section;
     * every user of them checks for null first.
     */
    protected PapyrusVideoControlView mAlternateControl;
    protected PapyrusVideoControlView mFullscreenControl;

    /**
     * CN: 控件
     * EN: Controls
     */
    protected ArrayList<PapyrusButton> mPlayButtons;
    /**
     * These lists are filled by configureControlsForObjectViews and emptied by resetControls;
     * updateControls walks them on each timer tick.
     */
    protected ArrayList<PapyrusSectionView> mPlaySections;
    protected ArrayList<PapyrusButton> mPauseButtons;
    protected ArrayList<PapyrusSectionView> mPauseSections;
    protected ArrayList<PapyrusButton> mStopButtons;
    protected ArrayList<PapyrusSectionView> mStopSections;
    protected ArrayList<PapyrusSlider> mTimeSliders;
    protected ArrayList<PapyrusProgressView> mTimeProgressViews;
    protected ArrayList<PapyrusLabel> mTimeLabels;
    protected ArrayList<PapyrusLabel> mDurationLabels;

    /**
     * True between configureControls and the next resetControls; didResume uses it to avoid
     * registering the same controls a second time.
     */
    protected boolean mControlsConfigured;
    /**
     * Non-null only while the refresh timer runs; stopUpdateTimer sets it back to null, and the
     * timer handler checks it.
     */
    protected Timer mUpdateTimer;

    /**
     * Created in initSubviews, so every caption setter, and setObject, must run after
     * initSubviews.
     */
    protected PapyrusCaptionView mCaptionView;

    /**
     * Constructor
     */
    public PapyrusVideoObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Computes the object's size from its properties before any view exists, and mirrors the
     * subtraction in layoutSubviews. For example, content-size 320x180 with no inner caption and a
     * measured caption height of 40: if DP2PX(8) is 16, the height becomes 180 + 16 + 40 = 236.
     * With an inner caption the content size is returned unchanged.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size size = helper.resolveSizeForProperty("content-size");
        boolean innerCaption = helper.boolValueForProperty("inner-caption", false);
        if (!innerCaption) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            // A caption-height of 0 means none was given, so a height for this width is computed
            // instead; a result of 0 adds neither the gap nor a caption.
            if (captionHeight == 0) {
                captionHeight = getCaptionHeightInWidth(size.width, helper);
            }

            if (captionHeight > 0) {
                size.height += DisplayUtils.DP2PX(8);
                size.height += captionHeight;
            }
        }
        return size;
    }

    /**
     * The lists are created here so that configureControls, resetControls and updateControls can
     * always iterate them, even before any control is found.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();
        mPlayButtons = new ArrayList<PapyrusButton>();
        mPlaySections = new ArrayList<PapyrusSectionView>();
        mPauseButtons = new ArrayList<PapyrusButton>();
        mPauseSections = new ArrayList<PapyrusSectionView>();
        mStopButtons = new ArrayList<PapyrusButton>();
        mStopSections = new ArrayList<PapyrusSectionView>();
        mTimeSliders = new ArrayList<PapyrusSlider>();
        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();
        mDurationLabels = new ArrayList<PapyrusLabel>();
        mRate = 1.0f;
        mScaleMode = UIView.UIViewContentMode.FIT;
        mCaptionColor = Color.argb(0xFF, 0x00, 0x00, 0x00);
        mSubcaptionColor = Color.argb(0xFF, 0xB3, 0xB3, 0xB3);
        // Alpha 0 makes this value exactly 0, the state setInnerCaption treats as "no background
        // chosen".
        mCaptionBackgroundColor = Color.argb(0x00, 0x00, 0x00, 0x00);

        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        // loadVideoView runs before the caption view is added, so any view it adds comes earlier
        // in the child order than the caption view.
        super.initSubviews();

        /**
         * CN: 加载视频界面
         * EN: Load video view
         */
        this.loadVideoView();

        /**
         * CN: 初始化字幕界面
         * EN: Initialize caption view.
         */
        mCaptionView = new PapyrusCaptionView(this.getContext(), new Rect(0, 0, 0, 0));
        // The caption view gets no autoresizing because layoutSubviews sets its frame explicitly
        // on every pass.
        mCaptionView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(0);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
        this.addView(mCaptionView);
    }

    /**
     * For example, with bounds 320x236, a caption height of 40 and DP2PX(8) equal to 16, a caption
     * below gives a video frame of 320x180 and a caption at y 196. An inner caption gives a
     * 320x236 video with the same caption frame laid over it.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        UIView videoView = this.getVideoView();

        // A still-zero caption view with no fixed height is first given the full bounds and then
        // sizeToFit, so that its measured height can be used below.
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight==0) {
            mCaptionView.setFrame(this.getBounds());
            mCaptionView.sizeToFit();
        }

        // A fixed mCaptionHeight wins over the measured height; a measured height of 0 means there
        // is no caption strip.
        float captionHeight = mCaptionHeight==0?mCaptionView.getHeight() : mCaptionHeight;
        boolean captionBelow = captionHeight>0 && !mInnerCaption;

        float width = getBounds().width;
        float height = getBounds().height - (captionBelow? DisplayUtils.DP2PX(8)+captionHeight : 0);

        // With getVideoView returning null, as it does here, this step is skipped and only the
        // caption is placed.
        if (videoView!=null && !videoView.getBounds().size().equals(new Size(width, height))) {
            videoView.setFrame(new Rect(0, 0, width, height));
        }

        // The caption always sits at the bottom edge, whether or not it is inner; only the video
        // height depends on mInnerCaption.
        float captionY = getBounds().height - captionHeight;
        float captionWidth = getBounds().width;
        // The caption frame is reset only when it differs from the target.
        if (!mCaptionView.getFrame().equals(new Rect(0, captionY, captionWidth, captionHeight))) {
            mCaptionView.setFrame(new Rect(0, captionY, captionWidth, captionHeight));
        }
    }

    /**
     * Returns null here, so layoutSubviews positions no video view.
     */
    protected UIView getVideoView() {
        return null;
    }

    protected void loadVideoView() {
    }

    /**
     * Listens for single taps on the whole view. The handler is named by a string, so the compiler
     * does not check that a method of that name exists.
     */
    protected void initTapRecognizer() {
        UITapGestureRecognizer recognizer = new UITapGestureRecognizer();
        recognizer.setDelegate(this);
        recognizer.setNumberOfTapsRequired(1);
        recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        this.addGestureRecognizer(recognizer);
    }

    @Override
    public void setObject(PapyrusObject object, final PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        this.setAutoplay(this.boolValueForProperty("autoplay", false));
        this.setRate(this.floatValueForProperty("rate", 1.0f));
        this.setVolume(this.floatValueForProperty("volume", 1.0f));
        this.setRepeats(this.boolValueForProperty("repeats", false));
        this.setMirrors(this.boolValueForProperty("mirrors", false));
        this.setPlaysInline(this.boolValueForProperty("plays-inline", true));
        this.setControlHidden(this.boolValueForProperty("control-hidden", false));
        this.setInfoHidden(this.boolValueForProperty("info-hidden", false));
        this.setSubtitleHidden(this.boolValueForProperty("subtitle-hidden", false));
        this.setFullscreenDisabled(this.boolValueForProperty("fullscreen-disabled", false));
        // A lazily loaded object gets no preview image at this point, so nothing is fetched for it
        // now.
        this.setPreviewImage(object.isLazyLoading() ? null : this.imageForProperty("preview-image", this.isImageDownloadable()));
        this.setMinimumPreviewTime(this.timeIntervalForProperty("minimum-preview-time"));
        this.setMinimumControlTime(this.timeIntervalForProperty("minimum-control-time"));
        // Passing the current mode as the default keeps FIT when "scale-mode" is absent.
        this.setScaleMode(this.contentModeForProperty("scale-mode", this.getScaleMode()));

        this.setCaption(this.valueForProperty("caption"));
        this.setSubcaption(this.valueForProperty("subcaption"));
        this.setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        this.setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        this.setCaptionAlignment(this.textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        // The caption height is set before inner-caption, and both come before the colors.
        // setInnerCaption may replace a transparent background with translucent white; the next
        // color line then falls back to that value when "caption-background-color" is absent, but
        // an explicit property still wins.
        this.setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        this.setInnerCaption(this.boolValueForProperty("inner-caption", false));
        this.setCaptionColor(this.colorForProperty("caption-color", mCaptionColor));
        this.setSubcaptionColor(this.colorForProperty("subcaption-color", mSubcaptionColor));
        this.setCaptionBackgroundColor(this.colorForProperty("caption-background-color", mCaptionBackgroundColor));

        boolean muted = this.boolValueForProperty("muted", false);
        if (muted) {
            // Muting is applied only when the property is true; false never calls unmute.
            this.mute();
        }

        boolean lazyLoading = this.boolValueForProperty("lazy-loading", true);
        mLoadsImmediately = !lazyLoading;

        // The containers are sized from the current bounds, so they are built last, after all
        // other settings.
        mPreviewView = this.getPreviewViewWithHelper(helper);
        mAlternateControl = this.getAlternateControlWithHelper(helper);
        mFullscreenControl = this.getFullscreenControlWithHelper(helper);
    }

    @Override
    public void replaceObject(PapyrusObject object, final PapyrusObjectHelper helper) {
        // Only the control containers are rebuilt here; the playback and caption settings read in
        // setObject are not read again. resetControls runs first so that the old containers are
        // deactivated and the old sliders are unobserved before the fields are overwritten.
        super.replaceObject(object, helper);

        this.resetControls();

        // mControlsConfigured is now false, so the new containers are registered on the next
        // configureControls, for example from didResume.
        mPreviewView = this.getPreviewViewWithHelper(helper);
        mAlternateControl = this.getAlternateControlWithHelper(helper);
        mFullscreenControl = this.getFullscreenControlWithHelper(helper);
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public boolean isAutoplay() {
        return mAutoplay;
    }

    public void setRate(float rate) {
        mRate = rate;
    }

    public float getRate() {
        return mRate;
    }

    public void setVolume(float volume) {
        mVolume = volume;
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

    public void setPlaysInline(boolean playsInline) {
        mPlaysInline = playsInline;
    }

    public boolean playsInline() {
        return mPlaysInline;
    }

    public void setControlHidden(boolean controlHidden) {
        mControlHidden = controlHidden;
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

    public void setSubtitleHidden(boolean subtitleHidden) {
        mSubtitleHidden = subtitleHidden;
    }

    public boolean isSubtitleHidden() {
        return mSubtitleHidden;
    }

    public void setFullscreenDisabled(boolean fullscreenDisabled) {
        mFullscreenDisabled = fullscreenDisabled;
    }

    public boolean isFullscreenDisabled() {
        return mFullscreenDisabled;
    }

    /**
     * The old image is released before the new one is retained, and release() performs the
     * matching release at teardown.
     */
    public void setPreviewImage(UIImage previewImage) {
        this.releaseImage(mPreviewImage);
        mPreviewImage = this.retainImage(previewImage);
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

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mScaleMode = scaleMode;
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    public void setLoadsImmediately(boolean loadsImmediately) {
        mLoadsImmediately = loadsImmediately;
    }

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public void setCaptionAlignment(NSText.NSTextAlignment textAlignment) {
        mCaptionView.setTextAlignment(textAlignment);
    }

    public NSText.NSTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    /**
     * Zero switches layoutSubviews back to the measured caption height; requestLayout makes the
     * new height take effect.
     */
    public void setCaptionHeight(float height) {
        mCaptionHeight = height;
        this.requestLayout();
    }

    public float getCaptionHeight() {
        // Unlike layoutSubviews, which tests for exactly zero, this treats any value that is not
        // positive as "measure", and asks the caption view for the height that fits.
        return mCaptionHeight > 0 ? mCaptionHeight : mCaptionView.getHeightThatFits();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        // Only a fully transparent background (value 0) is replaced, with white at alpha 0x9C, so
        // a color that was already chosen survives turning the inner caption on.
        if (innerCaption && mCaptionBackgroundColor == 0) {
            setCaptionBackgroundColor(Color.argb(0x9C, 0xFF, 0xFF, 0xFF));
        }
        this.requestLayout();
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setCaptionFont(UIFont font) {
        mCaptionView.setCaptionFont(font);
    }

    public UIFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public void setSubcaptionFont(UIFont font) {
        mCaptionView.setSubcaptionFont(font);
    }

    public UIFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public void setCaptionColor(int captionColor) {
        // The color is kept in a field as well as pushed to the caption view, because setObject
        // reads the field back as the property default.
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(captionColor);
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        // didChangeTheme reads this field again on every theme change to derive the themed
        // background.
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(captionBackgroundColor);
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    @Override
    public void updateStatus() {
        // Each status update also refreshes every registered control, the same work the timer does
        // every tick.
        super.updateStatus();

        this.updateControls();
    }

    @Override
    protected void didActivate() {
        // Autoplay is started before the controls are gathered, so the first updateControls
        // already sees the playing state.
        super.didActivate();

        if (mAutoplay) {
            this.play();
        }
        this.configureControls();
        this.startUpdateTimer();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Playback is stopped before the controls are reset. The timer is cancelled only when
        // running, because stopUpdateTimer dereferences the field without a check.
        this.stop();
        this.resetControls();
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
        this.cancelPlayingForBackground();
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();

        // Nothing happens unless "pauses-when-suspend" allows it, and that property defaults to
        // true.
        if (this.shouldPauseWhenSuspend()) {
            // This must be read before pause(): the default of "plays-when-resume" is isPlaying(),
            // which would already be false after the pause.
            mShouldPlayWhenResume = this.shouldPlayWhenResume();
            this.pause();
            this.stopUpdateTimer();
        }
    }

    @Override
    protected void didResume() {
        super.didResume();

        // The timer and the controls are restarted only when missing, so a resume without an
        // earlier suspend does not register controls twice or leave a second timer running.
        if (mShouldPlayWhenResume) {
            this.play();
        }
        if (!mControlsConfigured) {
            this.configureControls();
        }
        if (mUpdateTimer == null) {
            this.startUpdateTimer();
        }
    }

    /**
     * Times are in milliseconds, as the seek and forward arithmetic below shows; this returns 0
     * here.
     */
    public long getCurrentTime() {
        return 0;
    }

    public long getDuration() {
        return 0;
    }

    @Override
    public ArrayList<PapyrusSbmlView> getSbmlViews() {
        ArrayList<PapyrusSbmlView> subviews = super.getSbmlViews();
        if (mPreviewView !=null ) subviews.add(mPreviewView.getSbmlView());
        if (mAlternateControl !=null ) subviews.add(mAlternateControl.getSbmlView());
        if (mFullscreenControl !=null ) subviews.add(mFullscreenControl.getSbmlView());
        return subviews;
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // With toggle, a stopped video is left alone: only a playing video pauses and a paused one
        // resumes. Since isStopped returns true here, a toggled "play" does nothing in this class.
        if (action.equals("play")) {
            boolean toggle = params.boolValueForProperty("toggle", false);
            if (toggle) {
                if (!this.isStopped()) {
                    if (this.isPlaying()) {
                        this.pause();
                    } else {
                        this.play();
                    }
                }
            } else {
                this.play();
            }
        } else if (action.equals("load")) {
            this.loadVideoWithParams(params);
        } else if (action.equals("pause")) {
            this.pause();
        } else if (action.equals("stop")) {
            this.stop();
        } else if (action.equals("seek")) {
            long time = params.timeIntervalForProperty("time");
            this.seekTo(time);
        } else if (action.equals("forward")) {
            // "seconds" defaults to 10, giving 10000 ms. With a current time of 95000 and a
            // duration of 100000, the seek target is min(105000, 100000) = 100000. A value that
            // rounds to 0 ms or below does nothing.
            float seconds = params.floatValueForProperty("seconds", 10.0f);
            long time = (long) (seconds * 1E3f);
            if (time > 0) {
                this.seekTo(Math.min(this.getCurrentTime() + time, this.getDuration()));
            }
        } else if (action.equals("rewind")) {
            float seconds = params.floatValueForProperty("seconds", 10.0f);
            long time = (long) (seconds * 1E3f);
            if (time > 0) {
                // The rewind target is clamped at 0; for example, current 4000 minus 10000 gives
                // max(-6000, 0) = 0.
                this.seekTo(Math.max(this.getCurrentTime() - time, 0));
            }
        } else if (action.equals("rate")) {
            // The default of -1 marks a missing value, so only a given value of zero or above
            // changes the rate.
            float rate = params.floatValueForProperty("rate", -1.0f);
            if (rate >= 0) {
                this.setRate(rate);
            }
        } else if (action.equals("volume")) {
            float volume = params.floatValueForProperty("volume", -1.0f);
            if (volume >= 0) {
                this.setVolume(volume);
            }
        } else if (action.equals("repeat")) {
            // Without toggle this always turns repeat on. With toggle it flips: on becomes off and
            // off becomes on. The mirror, mute and fullscreen actions follow the same pattern.
            boolean toggle = params.boolValueForProperty("toggle", false);
            if (toggle && this.repeats()) {
                this.setRepeats(false);
            } else {
                this.setRepeats(true);
            }
        } else if (action.equals("repeat-done")) {
            this.setRepeats(false);
        } else if (action.equals("mirror")) {
            boolean toggle = params.boolValueForProperty("toggle", false);
            if (toggle && this.mirrors()) {
                this.setMirrors(false);
            } else {
                this.setMirrors(true);
            }
        } else if (action.equals("mirror-done")) {
            this.setMirrors(false);
        } else if (action.equals("mute")) {
            boolean toggle = params.boolValueForProperty("toggle", false);
            if (toggle && this.isMuted()) {
                this.unmute();
            } else {
                this.mute();
            }
        } else if (action.equals("unmute")) {
            this.unmute();
        } else if (action.equals("fullscreen")) {
            boolean toggle = params.boolValueForProperty("toggle", false);
            if (toggle && this.isFullscreenMode()) {
                this.exitFullscreen();
            } else {
                this.enterFullscreen();
            }
        } else if (action.equals("fullscreen-off")) {
            this.exitFullscreen();
        } else {
            // Any action name not matched here goes to the parent class.
            super.performAction(action, params);
        }
    }

    protected boolean shouldPauseWhenSuspend() {
        return this.boolValueForProperty("pauses-when-suspend", true);
    }

    protected boolean shouldPlayWhenResume() {
        // When "plays-when-resume" is absent, the answer is whether the video is playing at the
        // moment of the call.
        return this.boolValueForProperty("plays-when-resume", this.isPlaying());
    }

    protected void schedulePlayingForBackground() {
        // The shared delegate is cast to PapyrusAppDelegate, so an app delegate of any other type
        // throws a ClassCastException here.
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        appDelegate.schedulePlayingForBackground(this);
    }

    protected void cancelPlayingForBackground() {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        appDelegate.cancelPlayingForBackground(this);
    }

    protected boolean shouldPlayInBackground() {
        return this.boolValueForProperty("plays-in-background", false);
    }

    /**
     * Fires the action named by "action-when-preview" through the page delegate, with parameters
     * from "params-when-preview"; nothing happens when no action is set. The ready, playing,
     * paused, finished and stopped variants below use the same pattern with their own property
     * names.
     */
    protected void performActionWhenPreview() {
        String action = this.valueForProperty("action-when-preview", null);
        if (action != null) {
            HashMap<String, Object> obj = this.paramsForProperty("params-when-preview");
            PapyrusDataActionParams params = new PapyrusDataActionParams(obj);
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * Asks the page delegate to run the script named by "script-when-preview", passing the
     * optional form from "form-when-preview", which may be null. The later script methods follow
     * this shape.
     */
    protected void performScriptWhenPreview() {
        String scriptName = this.valueForProperty("script-when-preview", null);
        if (scriptName != null) {
            String formName = this.valueForProperty("form-when-preview", null);
            this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName);
        }
    }

    /**
     * Same action pattern, keyed on the "ready" properties.
     */
    protected void performActionWhenReady() {
        String action = this.valueForProperty("action-when-ready", null);
        if (action != null) {
            HashMap<String, Object> obj = this.paramsForProperty("params-when-ready");
            PapyrusDataActionParams params = new PapyrusDataActionParams(obj);
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenReady() {
        String scriptName = this.valueForProperty("script-when-ready", null);
        if (scriptName != null) {
            String formName = this.valueForProperty("form-when-ready", null);
            this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName);
        }
    }

    /**
     * Same action pattern, keyed on the "playing" properties.
     */
    protected void performActionWhenPlaying() {
        String action = this.valueForProperty("action-when-playing", null);
        if (action != null) {
            HashMap<String, Object> obj = this.paramsForProperty("params-when-playing");
            PapyrusDataActionParams params = new PapyrusDataActionParams(obj);
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenPlaying() {
        String scriptName = this.valueForProperty("script-when-playing", null);
        if (scriptName != null) {
            String formName = this.valueForProperty("form-when-playing", null);
            this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName);
        }
    }

    /**
     * Same action pattern, keyed on the "paused" properties.
     */
    protected void performActionWhenPaused() {
        String action = this.valueForProperty("action-when-paused", null);
        if (action != null) {
            HashMap<String, Object> obj = this.paramsForProperty("params-when-paused");
            PapyrusDataActionParams params = new PapyrusDataActionParams(obj);
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenPaused() {
        String scriptName = this.valueForProperty("script-when-paused", null);
        if (scriptName != null) {
            String formName = this.valueForProperty("form-when-paused", null);
            this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName);
        }
    }

    /**
     * Same action pattern, keyed on the "finished" properties.
     */
    protected void performActionWhenFinished() {
        String action = this.valueForProperty("action-when-finished", null);
        if (action != null) {
            HashMap<String, Object> obj = this.paramsForProperty("params-when-finished");
            PapyrusDataActionParams params = new PapyrusDataActionParams(obj);
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenFinished() {
        String scriptName = this.valueForProperty("script-when-finished", null);
        if (scriptName != null) {
            String formName = this.valueForProperty("form-when-finished", null);
            this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName);
        }
    }

    /**
     * Same action pattern, keyed on the "stopped" properties.
     */
    protected void performActionWhenStopped() {
        String action = this.valueForProperty("action-when-stopped", null);
        if (action != null) {
            HashMap<String, Object> obj = this.paramsForProperty("params-when-stopped");
            PapyrusDataActionParams params = new PapyrusDataActionParams(obj);
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenStopped() {
        String scriptName = this.valueForProperty("script-when-stopped", null);
        if (scriptName != null) {
            String formName = this.valueForProperty("form-when-stopped", null);
            this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName);
        }
    }

    /**
     * Controls are collected from two sources: object views whose owner is this view's identifier,
     * and the objects inside each control container. Calling this again without resetControls
     * appends duplicates to the lists and registers sliders as observers twice, which is why
     * didResume checks mControlsConfigured first.
     */
    protected void configureControls() {
        String owner = this.getIdentifier();
        // An empty identifier cannot be an owner, so the owner lookup is skipped.
        if (owner.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = this.getDelegate().objectViewGetObjectViewsForOwner(this, owner);
            if (objectViews.size() > 0) {
                this.configureControlsForObjectViews(objectViews);
            }
        }

        if (mPreviewView !=null) {
            ArrayList<PapyrusObjectView> objectViews = this.getObjectViewsForControl(mPreviewView);
            if (objectViews != null) {
                this.configureControlsForObjectViews(objectViews);
            }
            // The objects in a container are activated even when it yielded no object views.
            mPreviewView.activateObjects();
        }

        if (mAlternateControl !=null) {
            ArrayList<PapyrusObjectView> objectViews = this.getObjectViewsForControl(mAlternateControl);
            if (objectViews != null) {
                this.configureControlsForObjectViews(objectViews);
            }
            mAlternateControl.activateObjects();
        }


        if (mFullscreenControl !=null) {
            ArrayList<PapyrusObjectView> objectViews = this.getObjectViewsForControl(mFullscreenControl);
            if (objectViews != null) {
                this.configureControlsForObjectViews(objectViews);
            }
            mFullscreenControl.activateObjects();
        }


        mControlsConfigured = true;
    }

    /**
     * Each view is sorted by its class and its "type" property, which defaults to "". Unknown
     * types and other classes are ignored.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String type = button.valueForProperty("type", "");
                if (type.equals("play")) {
                    mPlayButtons.add(button);
                } else if (type.equals("pause")) {
                    mPauseButtons.add(button);
                } else if (type.equals("stop")) {
                    mStopButtons.add(button);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String type = label.valueForProperty("type", "");
                if (type.equals("time")) {
                    mTimeLabels.add(label);
                } else if (type.equals("duration")) {
                    mDurationLabels.add(label);
                }
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider) objectView;
                String type = slider.valueForProperty("type", "");
                if (type.equals("time")) {
                    mTimeSliders.add(slider);
                    // Only time sliders are observed, so that a drag can lock and unlock video
                    // control through the slider callbacks.
                    slider.addObserver(this);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) objectView;
                String type = progressView.valueForProperty("type", "");
                if (type.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            } else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView section = (PapyrusSectionView) objectView;
                String type = section.valueForProperty("type", "");
                if (type.equals("play")) {
                    mPlaySections.add(section);
                } else if (type.equals("pause")) {
                    mPauseSections.add(section);
                } else if (type.equals("stop")) {
                    mStopSections.add(section);
                }
            }
        }
    }

    protected void resetControls() {
        if (mPreviewView !=null) mPreviewView.deactivateObjects();
        if (mAlternateControl !=null) mAlternateControl.deactivateObjects();
        if (mFullscreenControl !=null) mFullscreenControl.deactivateObjects();

        // Observers are removed before the list is cleared; once the list is empty, the sliders
        // could no longer be reached to unregister this view.
        for (PapyrusSlider slider : mTimeSliders) {
            slider.removeObserver(this);
        }

        mPlayButtons.clear();
        mPlaySections.clear();
        mPauseButtons.clear();
        mPauseSections.clear();
        mStopButtons.clear();
        mStopSections.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();

        mControlsConfigured = false;
    }

    /**
     * Each control is checked with destroyed() before it is touched, because a list can still hold
     * a view that has been destroyed before the next resetControls.
     */
    protected void updateControls() {
        long currentTime = this.getCurrentTime();
        long duration = this.getDuration();

        // Play buttons are selected exactly while playing.
        for (PapyrusButton button : mPlayButtons) {
            if (this.isPlaying()) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }

        // Play sections show whenever the video is not stopped, so a paused video still shows
        // them.
        for (PapyrusSectionView section : mPlaySections) {
            if (!this.isStopped()) {
                if (!section.destroyed()) {
                    section.setHidden(false);
                }
            } else {
                if (!section.destroyed()) {
                    section.setHidden(true);
                }
            }
        }

        // Pause buttons are selected whenever the video is not playing, which includes the stopped
        // state.
        for (PapyrusButton button : mPauseButtons) {
            if (!this.isPlaying()) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }

        for (PapyrusSectionView section : mPauseSections) {
            if (!this.isPlaying()) {
                if (!section.destroyed()) {
                    section.setHidden(false);
                }
            } else {
                if (!section.destroyed()) {
                    section.setHidden(true);
                }
            }
        }

        // With the stub state here (stopped, not playing), stop and pause buttons are selected,
        // play buttons are not, and play sections are hidden.
        for (PapyrusButton button : mStopButtons) {
            if (this.isStopped()) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }

        for (PapyrusSectionView section : mStopSections) {
            if (this.isStopped()) {
                if (!section.destroyed()) {
                    section.setHidden(false);
                }
            } else {
                if (!section.destroyed()) {
                    section.setHidden(true);
                }
            }
        }

        for (PapyrusSlider slider : mTimeSliders) {
            if (!slider.destroyed()) {
                slider.setMinValue(0);
                // The range and the progress are both fractional seconds. For example, 95500 ms
                // gives max 95.5, and a current time of 61900 ms gives progress 61.9.
                slider.setMaxValue(duration / 1E3f);
                slider.setProgress(currentTime / 1E3f);
            }
        }

        // Progress views use the same second-based range and progress as the time sliders.
        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (!progressView.destroyed()) {
                progressView.setMinValue(0);
                progressView.setMaxValue(duration / 1E3f);
                progressView.setProgress(currentTime / 1E3f);
            }
        }

        for (PapyrusLabel label : mTimeLabels) {
            if (!label.destroyed()) {
                // With "inverts-value", the label shows the time remaining: a duration of 100000
                // and a current time of 61900 give 38100, shown as "0:38".
                boolean revert = label.boolValueForProperty("inverts-value", false);
                long time = revert ? (duration - currentTime) : currentTime;
                String format = label.valueForProperty("format", "auto");
                if (format.equals("auto")) {
                    label.setText(this.getStringFromTime(time));
                } else {
                    label.setText(this.getStringFromTime(time, format));
                }
            }
        }

        // Duration labels always use the automatic format and ignore any "format" property.
        for (PapyrusLabel label : mDurationLabels) {
            if (!label.destroyed()) {
                label.setText(this.getStringFromTime(duration));
            }
        }
    }

    /**
     * Refreshes the controls every 100 ms. The handler is bound to the main looper, so
     * updateControls runs on the main thread, and the null check drops ticks that arrive after
     * stopUpdateTimer.
     */
    protected void startUpdateTimer() {
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    /**
     * Callers must know the timer is running, since the field is dereferenced without a null
     * check.
     */
    protected void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    /**
     * Runs once per timer tick on the main thread; overriding it changes what each tick does.
     */
    protected void handleUpdateTimer() {
        updateControls();
    }

    /**
     * The direction-specific key is tried first, for example "action-when-swipe@left", then the
     * generic key. The params fallback is separate: it is used when the specific map is null or
     * empty, so a direction-specific action can run with the generic params.
     */
    protected void performActionWhenSwipeWithDirection(String direction) {
        String keyA = String.format("action-when-swipe@%s", direction);
        String keyB = "action-when-swipe";
        String action = this.valueForProperty(keyA, null);
        if (action == null) action = this.valueForProperty(keyB, null);
        if (action != null) {
            keyA = String.format("params-when-swipe@%s", direction);
            keyB = "params-when-swipe";
            HashMap<String, Object> obj = this.paramsForProperty(keyA);
            if (obj == null || obj.size() == 0) {
                obj = this.paramsForProperty(keyB);
            }
            PapyrusDataActionParams params = new PapyrusDataActionParams(obj);
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenSwipeWithDirection(String direction) {
        String keyA = String.format("script-when-swipe@%s", direction);
        String keyB = "script-when-swipe";
        String scriptName = this.valueForProperty(keyA, null);
        if (scriptName == null) scriptName = this.valueForProperty(keyB, null);
        if (scriptName != null) {
            keyA = String.format("form-when-swipe@%s", direction);
            keyB = "form-when-swipe";
            String formName = this.valueForProperty(keyA, null);
            if (formName == null) {
                formName = this.valueForProperty(keyB, null);
            }
            this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName);
        }
    }

    /**
     * The container frame is this view's current bounds inset by "preview-margin". For example,
     * bounds of 320x236 with a margin of 10 on every side give (10, 10, 300, 216). Setting this
     * view as its delegate routes the container's swipes back here, and the page delegate loads
     * the named section into it.
     */
    protected PapyrusVideoControlView getPreviewViewWithHelper(PapyrusObjectHelper helper) {
        String sectionIdentifier = this.valueForProperty("preview-section", null);
        if (sectionIdentifier != null) {
            Side margin = helper.resolveSideForProperty("preview-margin");
            float x = margin.left;
            float y = margin.top;
            float width = this.getBounds().width - (margin.left + margin.right);
            float height = this.getBounds().height - (margin.top + margin.bottom);
            Rect frame = new Rect(x, y, width, height);
            PapyrusVideoControlView previewView = new PapyrusVideoControlView(this.getContext(), frame);
            previewView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            previewView.setBackgroundColor(this.colorForProperty("preview-background-color", 0));
            previewView.setDelegate(this);
            this.getDelegate().objectViewLoadSectionForIdentifier(this, sectionIdentifier, previewView);
            return previewView;
        }
        return null;
    }

    /**
     * Built the same way as the preview container, using the "alternate-control" property names.
     */
    protected PapyrusVideoControlView getAlternateControlWithHelper(PapyrusObjectHelper helper) {
        String sectionIdentifier = this.valueForProperty("alternate-control-section", null);
        if (sectionIdentifier != null) {
            Side margin = helper.resolveSideForProperty("alternate-control-margin");
            float x = margin.left;
            float y = margin.top;
            float width = this.getBounds().width - (margin.left + margin.right);
            float height = this.getBounds().height - (margin.top + margin.bottom);
            Rect frame = new Rect(x, y, width, height);
            PapyrusVideoControlView alternateControl = new PapyrusVideoControlView(this.getContext(), frame);
            alternateControl.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            alternateControl.setBackgroundColor(this.colorForProperty("alternate-control-background-color", 0));
            alternateControl.setDelegate(this);
            this.getDelegate().objectViewLoadSectionForIdentifier(this, sectionIdentifier, alternateControl);
            return alternateControl;
        }
        return null;
    }

    /**
     * Unlike the other containers, this one is sized from getMaximizeSize with width and height
     * exchanged; for example, 1080x1920 becomes 1920x1080 before the margins are taken off.
     */
    protected PapyrusVideoControlView getFullscreenControlWithHelper(PapyrusObjectHelper helper) {
        String sectionIdentifier = this.valueForProperty("fullscreen-control-section", null);
        if (sectionIdentifier != null) {
            Side margin = helper.resolveSideForProperty("fullscreen-control-margin");
            Size screenSize = this.getMaximizeSize().swap();
            float x = margin.left;
            float y = margin.top;
            float width = screenSize.width - (margin.left + margin.right);
            float height = screenSize.height - (margin.top + margin.bottom);
            Rect frame = new Rect(x, y, width, height);
            PapyrusVideoControlView fullscreenControl = new PapyrusVideoControlView(this.getContext(), frame);
            fullscreenControl.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            fullscreenControl.setBackgroundColor(this.colorForProperty("fullscreen-control-background-color", 0));
            fullscreenControl.setDelegate(this);
            this.getDelegate().objectViewLoadSectionForIdentifier(this, sectionIdentifier, fullscreenControl);
            return fullscreenControl;
        }
        return null;
    }

    /**
     * Returns null when the container has no object list, and an empty list when none of its
     * objects has a view yet; configureControls skips only the null case.
     */
    protected ArrayList<PapyrusObjectView> getObjectViewsForControl(PapyrusSbmlScrollView controlView) {
        if (controlView.getObjects()!=null) {
            ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();
            for (PapyrusObject object : controlView.getObjects()) {
                if (object.getView() != null) {
                    objectViews.add((PapyrusObjectView) object.getView());
                }
            }
            return objectViews;
        }
        return null;
    }

    @Override
    protected String getStringFromTime(long time, String format) {
        // A pattern other than "auto" formats the milliseconds as a date counted from the epoch in
        // GMT, so no local offset shifts the hours. For example, 61900 with "mm:ss" gives "01:01".
        if (!format.equals("auto")) {
            NSDateFormatter dateFormatter = new NSDateFormatter();
            Date date = new Date(time);
            dateFormatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            dateFormatter.setDateFormat(format);
            return dateFormatter.getStringFromDate(date);
        } else {
            return this.getStringFromTime(time);
        }
    }

    /**
     * Truncates to whole seconds and shows hours only when there are any: 61900 gives "1:01", and
     * 3725000 gives "1:02:05".
     */
    protected String getStringFromTime(long time) {
        int second = (int) (time / 1000L);
        int hour = second / 3600;
        int minute = second / 60 % 60;
        second = second % 60;
        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%d:%02d", minute, second);
        }
    }

    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        // In the "Night" theme, a caption below the video gets a transparent background and the
        // Night theme. An inner caption in "Night" is given the "White" theme instead, and its
        // background is derived from the stored caption background color.
        if (!mInnerCaption && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(0);
            mCaptionView.setTheme("Night");
        } else {
            if (mInnerCaption && theme.equals("Night")) {
                theme = "White"; // 反色
            }
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        }
    }

    //+------------------------------------------+
    // PapyrusVideoControlViewDelegate
    //+------------------------------------------+

    @Override
    public void videoControlViewDidSwipeToDirection(PapyrusVideoControlView controlView, UISwipeGestureRecognizer.SwipeGestureDirection direction) {
        // Each of the four directions becomes a lowercase suffix for the swipe property keys; any
        // other direction is ignored. The action fires before the script.
        if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
            this.performActionWhenSwipeWithDirection("left");
            this.performScriptWhenSwipeWithDirection("left");
        } else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
            this.performActionWhenSwipeWithDirection("right");
            this.performScriptWhenSwipeWithDirection("right");
        } else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.UP) {
            this.performActionWhenSwipeWithDirection("up");
            this.performScriptWhenSwipeWithDirection("up");
        } else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.DOWN) {
            this.performActionWhenSwipeWithDirection("down");
            this.performScriptWhenSwipeWithDirection("down");
        }
    }

    //+------------------------------------------+
    // PapyrusSlider.Observer
    //+------------------------------------------+

    @Override
    public void sliderDidTouchedDown(PapyrusSlider slider) {
        // Touch down and touch up bracket a drag of a time slider; the lock hooks they call are
        // empty here.
        this.lockVideoControl();
    }

    @Override
    public void sliderDidTouchedUp(PapyrusSlider slider) {
        this.unlockVideoControl();
    }

    //+------------------------------------------+
    // Video control lock
    //+------------------------------------------+

    protected void lockVideoControl() {
    }

    /**
     * Pairs with lockVideoControl, called when a time slider is released.
     */
    protected void unlockVideoControl() {
    }

    //+------------------------------------------+
    // Lifecycle
    //+------------------------------------------+

    @Override
    public void release() {
        // The caption view and the preview image are released here; the image field is cleared so
        // that a later setPreviewImage does not release the same image again.
        super.release();

        mCaptionView.release();

        this.releaseImage(mPreviewImage);
        mPreviewImage = null;
    }

    //+------------------------------------------+
    // Stubs
    //+------------------------------------------+

    @Override
    protected boolean shouldSuspendWhenReuse() {
        // Returning false keeps this view from being suspended when it is reused.
        return false;
    }

    protected void loadVideoWithParams(PapyrusActionParams params) {
    }

    public boolean isPaused() {
        return false;
    }

    /**
     * Reporting stopped by default makes a toggled "play" a no-op and hides play sections in
     * updateControls until an override reports otherwise.
     */
    public boolean isStopped() {
        return true;
    }

    public boolean isPlaying() {
        return false;
    }

    public void play() {
    }

    public void pause() {
    }

    public void seekTo(long time) {
    }

    public void stop() {
    }

    public void mute() {
    }

    public void unmute() {
    }

    public boolean isMuted() {
        return false;
    }

    public boolean isFullscreenMode() {
        return false;
    }

    public void enterFullscreen() {
    }

    public void exitFullscreen() {
    }
}
