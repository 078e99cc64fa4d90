/*
 * A popup that plays one audio file from the owning page's book, with play and pause buttons,
 * 5-second skip buttons, a seek slider, and labels for elapsed and remaining time. The layout is
 * inflated from XML, and each control is bound to a handler method by name. Activation prepares
 * the player with the located file, loads the optional script, starts playback, and starts a
 * periodic timer. Each tick calls updateStatus on the main looper until playback pauses, stops or
 * finishes. A non-null mUpdateTimer marks a running timer. Closing while audio plays pauses it and
 * shows a prompt tagged 1001; the choice comes back through didClickButtonAtIndex.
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

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UISlider;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAudioPlayerView extends PapyrusBookPopupView implements BKAudioPlayer.Delegate, UISlider.Delegate {
	
	// declare dependents
	protected UIView mPlayerView;
	/**
	 * These labels get the secondary label colour in applyTheme. The array starts empty, so that
	 * loop changes nothing until a different array is assigned.
	 */
	protected UILabel[] mTimeInfoLabels = new UILabel[] {  };
	protected UILabel mPlayingTimeLabel;
	protected UILabel mDuringTimeLabel;
	protected UISlider mTimeSlider;
	protected UIButton mPlayButton;
	protected UIButton mPauseButton;
	protected UIButton mFastForwardButton;
	protected UIButton mFastRewindButton;
	protected UIButton mScriptButton;
	protected UIButton mCloseScriptButton;
	protected UIView mScriptView;
	protected UIView mScriptTitleBar;
	protected PapyrusSbmlScrollView mSbmlView;

	/**
	 * Resource name resolved by getURLForAudioFile, first under "Audios" and then under "Records".
	 * It must be set before activation.
	 */
	private String mFilename;
	/**
	 * Section identifier handed to mSbmlView by loadScript. A non-empty value also reveals the
	 * script button.
	 */
	private String mScript;

    /**
     * Both frames are captured from the live views each time the popup activates.
     */
    protected Rect mPlayerViewFrame;
    protected Rect mPlayButtonFrame;
	
    /**
     * Defaults to BKMediaTime.getFullTime() in initAttributes and is passed to prepareWithURL.
     * Change it with setTime before activation.
     */
    private BKMediaTime mTime;
    
    protected BKAudioPlayer mAudioPlayer;
    /**
     * Non-null exactly while the periodic refresh is scheduled. The start and stop paths test it
     * so that no second timer is created, and the tick handler tests it so that ticks queued after
     * a cancel are dropped.
     */
    protected Timer mUpdateTimer;
    
    /**
     * While true, updateStatus leaves every control untouched. sliderDidChangeValue clears it
     * before refreshing.
     */
    protected boolean mLockUpdatingStatus;
    
    private boolean mAlwaysShowsScript;

    /**
     * The tablet or phone layout is chosen by device class, and the cast assumes that layout's
     * root is this class. The owner must be set because getURLForAudioFile and loadScript reach
     * the book through getOwner().
     */
    public static PapyrusAudioPlayerView loadFromXmlWithOwner(PapyrusPageView owner) {
		PapyrusAudioPlayerView view;
		if (BaseKit.isTablet()) {
			view = (PapyrusAudioPlayerView) BaseKit.loadFromXml("audioplayerview_tablet");
		} else {
			view = (PapyrusAudioPlayerView) BaseKit.loadFromXml("audioplayerview_phone");
		}
		view.setOwner(owner);
		return view;
	}

    /**
     * Adds no methods; it narrows the delegate type that getDelegate returns.
     */
    public interface Delegate extends PapyrusBookPopupView.Delegate {
	}
	
	public PapyrusAudioPlayerView(Context context) {
		super(context);
	}

	public PapyrusAudioPlayerView(Context context,AttributeSet attrs){
		super(context,attrs);
	}

	public PapyrusAudioPlayerView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}

	public PapyrusAudioPlayerView(Context context,Rect frame){
		super(context,frame);
	}

    @Override
	protected void onCreateView (AttributeSet attrs) {
		super.onCreateView(attrs);
	}

    @Override
	protected void onInflateView () {
		super.onInflateView();
		
		// find dependents
		mTitleLabel = (UILabel) findViewWithTag("titleLabel",UILabel.class);
		// The shared popup parts are found by tag so the base class can use them.
		mContentView = (UIView) findViewWithTag("contentView",BKView.class);
		mTitleBar = (UIView) findViewWithTag("titleBar",BKView.class);
		mCloseButton = (UIButton) findViewWithTag("closeButton",UIButton.class);
		
		mPlayerView = (UIView) findViewWithTag("playerView",View.class);
		mPlayButton = (UIButton) findViewWithTag("playButton",UIButton.class);
		mPauseButton = (UIButton) findViewWithTag("pauseButton",UIButton.class);
		mFastForwardButton = (UIButton) findViewWithTag("fastForwardButton",UIButton.class);
		mFastRewindButton = (UIButton) findViewWithTag("fastRewindButton",UIButton.class);
		mTimeSlider = (UISlider) findViewWithTag("timeSlider",UISlider.class);
		mPlayingTimeLabel = (UILabel) findViewWithTag("playingTimeLabel",UILabel.class);
		mDuringTimeLabel = (UILabel) findViewWithTag("duringTimeLabel",UILabel.class);

		mScriptView = (UIView) findViewWithTag("scriptView",UIView.class);
		// The script title bar, close button and sbml view are searched inside mScriptView, so a
		// layout without a "scriptView" tag fails here.
		mScriptTitleBar = (UIView) mScriptView.findViewWithTag("scriptTitleBar");
		mScriptButton = (UIButton) findViewWithTag("scriptButton",UIButton.class);
		mCloseScriptButton = (UIButton) mScriptView.findViewWithTag("closeScriptButton");
		mSbmlView = (PapyrusSbmlScrollView) mScriptView.findViewWithTag("sbmlView");
		
		// add outlets
		mTimeSlider.setDelegate(this);
		
		// add actions
		mCloseButton.addTargetWithAction(this,"closeButtonPressed",UIControl.EventTouchUpInside);
		// Each action name is a string that must match a public handler taking a View. Renaming a
		// handler method means changing its string here too.
		mCloseScriptButton.addTargetWithAction(this,"closeScriptButtonPressed",UIControl.EventTouchUpInside);
		mFastForwardButton.addTargetWithAction(this,"fastForwardButtonPressed",UIControl.EventTouchUpInside);
		mFastRewindButton.addTargetWithAction(this,"fastRewindButtonPressed",UIControl.EventTouchUpInside);
		mPlayButton.addTargetWithAction(this,"playButtonPressed",UIControl.EventTouchUpInside);
		mPauseButton.addTargetWithAction(this,"pauseButtonPressed",UIControl.EventTouchUpInside);
		mScriptButton.addTargetWithAction(this,"scriptButtonPressed",UIControl.EventTouchUpInside);
	}

	@Override
	public void initAttributes () {
		super.initAttributes();

		mAudioPlayer = new BKAudioPlayer();
		// The player is created here, after inflation, and this view becomes its delegate so the
		// finish callback can reset the UI.
		mAudioPlayer.setDelegate(this);
		
		mTime = BKMediaTime.getFullTime();
	}
	
	@Override
	public void initSubviews () {
		super.initSubviews();

		// The slider starts at zero. Its maximum becomes the duration, in milliseconds, once
		// prepareToPlay has loaded a file.
		mTimeSlider.setValue(0.f);
		mTimeSlider.setMinimumValue(0.f);

		// The script view and script button start hidden. setScript reveals the button only for a
		// non-empty script.
		UIView.setHidden(mScriptView,true);
        UIView.setHidden(mScriptButton,true);

        mScriptButton.setTitle(BKResources.getLocalizedString(R.string.label_show_content, "내용 보기"), UIControl.StateNormal);
        setTitle(BKResources.getLocalizedString(R.string.label_play_audio,"듣기"));
		
        // The play button starts visible so the idle state shows before activation.
        showPlayButton();
    }

    public void setDelegate (Delegate delegate) {
        super.setDelegate(delegate);
    }
    
    @Override
    public Delegate getDelegate () {
        return (Delegate) super.getDelegate();
    }

    public void setFilename (String filename) {
        mFilename = filename;
    }

    public void setTime(BKMediaTime time) {
        mTime = time;
    }

    /**
     * A null or empty script leaves the button as it was and never re-hides it. loadScript checks
     * only for null, so an empty string is still passed on.
     */
    public void setScript (String script) {
        mScript = script;

        if (script != null && script.length() > 0) {
            mScriptButton.setHidden(false);
        }
    }

    /**
     * Passing true hides both script toggles at once. Passing false does not undo an earlier true.
     */
    public void setAlwaysShowsScript (boolean alwaysShowsScript) {
        mAlwaysShowsScript = alwaysShowsScript;

        if (alwaysShowsScript) {
            forceToShowScript();
        }
    }
    
    /**
     * Times are in milliseconds and feed the slider directly as float values. For example, with a
     * duration of 185000 and a current time of 65000, the labels read "1:05" and "2:00", and the
     * slider gets max 185000 and value 65000. The play or pause button is then chosen from the
     * player's actual state.
     */
    public void updateStatus() {
        if (!mLockUpdatingStatus) {
            long remainingTime = mAudioPlayer.getDuration() - mAudioPlayer.getCurrentTime();

            // update dependents
            mPlayingTimeLabel.setText(getStringFromTime(mAudioPlayer.getCurrentTime()));
            mDuringTimeLabel.setText(getStringFromTime(remainingTime));

            mTimeSlider.setMinimumValue(0.f);
            mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
            mTimeSlider.setValue(mAudioPlayer.getCurrentTime());

            if (mAudioPlayer.isPlaying()) {
                hidePlayButton();
            } else {
                showPlayButton();
            }
        }
    }
    
    /**
     * Both the script button and its close button are hidden, so the user cannot toggle the
     * script, and the view is shown without animation.
     */
    public void forceToShowScript () {
        mScriptButton.setHidden(true);
        mCloseScriptButton.setHidden(true);
        showScriptViewAnimated(false);
    }

    @Override
	protected void didActivate () {
		super.didActivate();
		
		// init
		mPlayerViewFrame = UIView.getFrame(mPlayerView);
		// Frames are captured before playback starts changing button alpha.
		mPlayButtonFrame = mPlayButton.getFrame();
		
		// impl
		prepareToPlay();
        loadScript();
		startPlaying();
        
		updateStatus();
	}

    @Override
	protected void didDeactivate () {
		super.didDeactivate();
		
		// impl
		mAudioPlayer.stop();
	}
	
	// --------------------------------------------------------------------------------
	// instance methods
	// --------------------------------------------------------------------------------

    protected void prepareToPlay () {
        Uri fileURL;
        BKMediaTime time;

        // When no file is found, the player is not prepared and the slider is left unchanged.
        if ((fileURL = getURLForAudioFile()) != null) {
            time = mTime;

            mAudioPlayer.prepareWithURL(fileURL,time);

            mTimeSlider.setMinimumValue(0.f);
            mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
            mTimeSlider.setValue(0.f);
        }
    }

    protected void startPlaying() {
        mAudioPlayer.play();

        // The null check stops repeated play presses from scheduling a second timer.
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }

		hidePlayButton();
    }

    protected void stopPlaying() {
        // Stop differs from pause by rewinding to 0.
        mAudioPlayer.pause();
        mAudioPlayer.setCurrentTime(0);

        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }

		showPlayButton();
    }

    /**
     * Pausing keeps the current position, so resumePlaying continues from the same point.
     */
    protected void pausePlaying() {
        mAudioPlayer.pause();

        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }

		showPlayButton();
    }
    
    /**
     * Behaves like startPlaying. The "continue" branch of the close prompt uses it.
     */
    protected void resumePlaying() {
        mAudioPlayer.play();

        if (mUpdateTimer == null) {
            startUpdateTimer();
        }

		hidePlayButton();
    }

    /**
     * The jump is clamped to the end. For example, at 182000 of 185000, adding 5000 gives 187000,
     * which is not below the duration, so the position becomes 185000.
     */
    protected void jumpToForward () {
        long time = mAudioPlayer.getCurrentTime();
        long duration = mAudioPlayer.getDuration();

        time += 5 * 1000;

        if (time < duration) {
            mAudioPlayer.setCurrentTime(time);
        } else {
            mAudioPlayer.setCurrentTime(duration);
        }

        updateStatus();
    }

    /**
     * The jump is clamped to the start. For example, at 3000, subtracting 5000 gives -2000, which
     * is not above 0, so the position becomes 0.
     */
    protected void jumpToBackward() {
        long time = mAudioPlayer.getCurrentTime();

        time -= 5 * 1000;

        if (time > 0) {
            mAudioPlayer.setCurrentTime(time);
        } else {
            mAudioPlayer.setCurrentTime(0);
        }

        updateStatus();
    }

    private void showScriptViewAnimated (boolean animated) {
        // ignore
    }

    private void hideScriptViewAnimated (boolean animated) {
        // ignore
    }

    /**
     * First tries the book's "Audios" resource. If that fails, it takes the "Records" data path,
     * replaces its extension with m4a, and uses that path if the file exists. For example,
     * "intro.mp3" becomes ".../intro.m4a". Returns null when neither path is found.
     */
    protected Uri getURLForAudioFile () {
        Uri fileURL;
        String dataPath;

        // try original path
        if ((fileURL = getOwner().getBook().getResourceURLWithName(mFilename,"Audios")) != null) {
            return fileURL;
        }

        // try fallback path
        dataPath = NSString.getStringByDeletingPathExtension(getOwner().getBook().getDataPathWithName(mFilename,"Records"));
        dataPath = NSString.getStringByAppendingPathExtension(dataPath,"m4a");

        if (BKFileManager.fileExistsAtPath(dataPath)) {
            return NSURL.getFileURLWithPath(dataPath);
        }

        // not found
        return null;
    }

    protected void loadScript () {
        if (mScript != null) {
            // The script is rendered with the owning book, so the owner must be set.
            mSbmlView.loadSectionForIdentifier(mScript,getOwner().getBook());
        }
    }

    /**
     * Both buttons stay in the layout. Only their alpha is swapped, animated with a duration of
     * 200, so the visible one is the one that accepts the tap.
     */
    private void showPlayButton () {
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mPlayButton.setAlpha(1.f);
                mPauseButton.setAlpha(0.f);
            }
        });
    }

    private void hidePlayButton () {
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mPlayButton.setAlpha(0.f);
                mPauseButton.setAlpha(1.f);
            }
        });
    }

    private void startUpdateTimer () {
        // Ticks every 100 through a Handler on the main looper, so updateStatus touches views on
        // the UI thread.
        mUpdateTimer = TimerUtils.createScheduledTimer(100,true,false,new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    private void stopUpdateTimer () {
        // Callers must ensure a timer exists, because this method dereferences it without a check.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    private void handleUpdateTimer () {
        updateStatus();
    }

    /**
     * Converts milliseconds to "h:mm:ss", or to "m:ss" when under an hour. For example, 3725000
     * gives sec 3725, hour 1, min 2 and second 5, which formats as "1:02:05"; 65000 formats as
     * "1:05".
     */
    private String getStringFromTime (long time ) {
        long sec = time / 1000;
        int hour = (int) sec / 3600;
        int min = (int) (sec / 60) % 60;
        int second = (int) sec % 60;

		String formattedStr = null;

        if (hour > 0) {
			formattedStr = String.format("%d:%02d:%02d",hour,min,second);
		} else {
			formattedStr = String.format("%d:%02d",min,second);
		}

        return formattedStr;
    }

    @Override
	protected void applyTheme (String theme,PapyrusBook.Orientation orientation) {
		super.applyTheme(theme,orientation);

		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // Landscape selects different image variants for the transport buttons and the slider
        // thumb.
        boolean landscapeMode = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        mScriptView.setBackgroundColor(themeData.getBackgroundColorForTheme(theme));
        mScriptTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1,theme));

        mCloseScriptButton.setImage(themeData.getImageNamed("bookview_btn_close.png",theme,"BookView"),UIControl.StateNormal);

        mSbmlView.setTheme(theme);

        mPlayingTimeLabel.setTextColor(themeData.getLabelColorForTheme(1,theme));
        mDuringTimeLabel.setTextColor(themeData.getLabelColorForTheme(1,theme));

        for (UILabel timeInfoLabel : mTimeInfoLabels) {
            timeInfoLabel.setTextColor(themeData.getLabelColorForTheme(2,theme));
        }

        mPlayButton.setImage(themeData.getImageNamed("bookview_popup_btn_play.png",theme,"BookView",landscapeMode),UIControl.StateNormal);
        mPauseButton.setImage(themeData.getImageNamed("bookview_popup_btn_pause.png",theme,"BookView",landscapeMode),UIControl.StateNormal);
        mFastForwardButton.setImage(themeData.getImageNamed("bookview_popup_btn_forward.png",theme,"BookView",landscapeMode),UIControl.StateNormal);
        mFastRewindButton.setImage(themeData.getImageNamed("bookview_popup_btn_rewind.png",theme,"BookView",landscapeMode),UIControl.StateNormal);

        mScriptButton.setBackgroundColor(themeData.getMenuColorForTheme(2,theme));

        mScriptButton.setTitleColor(themeData.getLabelColorForTheme(1,theme),UIControl.StateNormal);

        // slider
        mTimeSlider.setThumbImage(themeData.getImageNamed("bookview_mediabar_scroll_thumb.png",theme,"BookView",landscapeMode),0);

        // Both track images are solid 1dp squares. The played part is grey at alpha 179 of 255,
        // and the rest is opaque white.
        UIImage minTrackImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DisplayUtils.DP2PX(1.f), DisplayUtils.DP2PX(1.f)));
        mTimeSlider.setMinimumTrackImage(minTrackImage, 0);

        UIImage maxTrackImage = UIImage.getImageWithColor(Color.argb(255, 255, 255, 255), new Size(DisplayUtils.DP2PX(1.f), DisplayUtils.DP2PX(1.f)));
        mTimeSlider.setMaximumTrackImage(maxTrackImage, 0);
    }

    @Override
	public void didRequestToClose () {
        // When playing, the audio is paused first and the prompt tagged 1001 decides the outcome.
        // Otherwise it rewinds, cancels the timer, and lets the base class close.
        if (mAudioPlayer.isPlaying()) {
			// impl
            pausePlaying();

            promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    BKResources.getLocalizedString(R.string.msg_popup_003, "재생 중입니다."),
                    BKResources.getLocalizedString(R.string.label_continue,"계속하기"),
                    BKResources.getLocalizedString(R.string.label_close,"닫기"),null);
		} else {
			// impl
			stopPlaying();
			super.didRequestToClose();
		}
	}
	
	// event callbacks
    public void playButtonPressed(View sender) {
        startPlaying();
    }

	public void pauseButtonPressed(View sender) {
		pausePlaying();
	}

    public void stopButtonPressed(View view) {
        stopPlaying();
    }

    public void fastForwardButtonPressed(View view) {
        jumpToForward();
    }

    public void fastRewindButtonPressed(View view) {
        jumpToBackward();
    }

    public void scriptButtonPressed(View view) {
        // show scriptview
        showScriptViewAnimated(true);
    }

    public void closeScriptButtonPressed(View view) {
        // hide scriptview
        hideScriptViewAnimated(true);
    }

    @Override
    public void sliderTouchDown(UISlider sender) {
    }

    @Override
    public void sliderTouchUp(UISlider sender) {
    }

    @Override
    public void sliderDidChangeValue(UISlider sender,float value) {
        // Reads the slider's own value, which is in milliseconds because its maximum is the
        // duration, and truncates it to int. It then clears the lock so that updateStatus redraws
        // at once.
        mAudioPlayer.setCurrentTime((int)sender.getValue());

        mLockUpdatingStatus = false;
        updateStatus();
    }

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer,boolean successfully) {
        // Rewinds and cancels the timer. The following updateStatus shows the play button because
        // the player is no longer playing. The success flag is ignored.
        mAudioPlayer.setCurrentTime(0);

        // unregister timer
        stopUpdateTimer();

        // update ui
        updateStatus();
    }

    @Override
    protected void didClickButtonAtIndex (int index,int tag) {
        // Index 1 calls didRequestToClose again; playback is paused by then, so that call stops
        // the audio and closes. Any other index resumes playback and restarts the timer.
        if (tag == 1001) {
            if (index == 1) {
                didRequestToClose();
            } else {
                resumePlaying();
            }
        } else {
            super.didClickButtonAtIndex(index,tag);
        }
    }

    @Override
    public void release () {
        // Stopping here also cancels any running timer.
        super.release();
        stopPlaying();
    }
}
