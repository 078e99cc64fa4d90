/*
 * Shows a popup that records audio into a book's "Records" data folder, optionally after a
 * three-second countdown. An owner page view must be set before activation, because
 * prepareToRecord asks the owner's book for the target path. Activation prepares the recorder on a
 * ".tmp" file, then either starts the countdown or records at once; when the countdown reaches
 * zero, its delegate callback starts recording. The timer label polls the recorder's current time
 * and picks its background from the warn and limit thresholds. When the recorder reports success,
 * the ".tmp" file is moved to an ".m4a" file and the popup closes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKCountDownView;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTimerLabel;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioRecorderView extends PapyrusBookPopupView
        implements BKAudioRecorder.Delegate, BKTimerLabel.DataSource, BKCountDownView.Delegate {
    protected UIView mRecorderView;
    protected UIImageView mIconView;
    protected UIButton mDoneButton;

    protected BKCountDownView mCountDownView;
    protected BKTimerLabel mTimerLabel;
    protected Timer mRecordTimer;

    protected UIImage mNormalImage;
    protected UIImage mWarnImage;
    protected UIImage mLimitImage;

    protected BKAudioRecorder mAudioRecorder;
    private BKMediaTime mTime;

    private boolean mCountsDown;
    private String mFilename;
    private int mLimitSeconds, mWarnSeconds;

    /**
     * Picks the tablet or phone layout by device type, casts the layout's root view to this class
     * and attaches the owner that later supplies the book's data path.
     */
    public static PapyrusAudioRecorderView loadFromXmlWithOwner(PapyrusPageView owner) {
        PapyrusAudioRecorderView view = null;
        if (BaseKit.isTablet()) {
            view = (PapyrusAudioRecorderView) BaseKit.loadFromXml("audiorecorderview_tablet");
        } else {
            view = (PapyrusAudioRecorderView) BaseKit.loadFromXml("audiorecorderview_phone");
        }
        view.setOwner(owner);
        return view;
    }

    public PapyrusAudioRecorderView(Context context) {
        super(context);
    }

    public PapyrusAudioRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusAudioRecorderView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // A null attribute set means the view is built in code rather than from a layout, so bare
        // subviews are created here; inflated layouts get theirs from onInflateView by tag
        // instead.
        if (attrs == null) {
            mTitleLabel = new UILabel(getContext());
            mContentView = new UIView(getContext());
            mTitleBar = new UIView(getContext());
            mCountDownView = new BKCountDownView(getContext());
            mRecorderView = new UIView(getContext());
            mIconView = new UIImageView(getContext());
            mTimerLabel = new BKTimerLabel(getContext());
            mCloseButton = new UIButton(getContext());
            mDoneButton = new UIButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mTitleLabel = (UILabel) findViewWithTag("titleLabel", UILabel.class);
        mContentView = (UIView) findViewWithTag("contentView", UIView.class);
        mTitleBar = (UIView) findViewWithTag("titleBar", UIView.class);
        mCountDownView = (BKCountDownView) findViewWithTag("countDownView", BKCountDownView.class);
        mRecorderView = (UIView) findViewWithTag("recorderView", UIView.class);
        mIconView = (UIImageView) findViewWithTag("iconView", UIImageView.class);
        mTimerLabel = (BKTimerLabel) findViewWithTag("timerLabel", BKTimerLabel.class);
        mCloseButton = (UIButton) findViewWithTag("closeButton", UIButton.class);
        mDoneButton = (UIButton) findViewWithTag("doneButton", UIButton.class);

        // The countdown view and the timer label each need their inner image view or text label
        // looked up among their own children before they can draw.
        mCountDownView.setImageView((UIImageView) mCountDownView.findViewWithTag("imageView", UIImageView.class));
        mTimerLabel.setTimeLabel((UILabel) mTimerLabel.findViewWithTag("timeLabel", UILabel.class));

        // The actions are named by string, so they must match the public method names such as
        // doneButtonPressed exactly.
        mCloseButton.addTargetWithAction(this, "closeButtonPressed", UIControl.EventTouchUpInside);
        mDoneButton.addTargetWithAction(this, "doneButtonPressed", UIControl.EventTouchUpInside);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);

        // Records the full media time range unless setTime replaces it before activation.
        mTime = BKMediaTime.getFullTime();

        // Both thresholds start at Integer.MAX_VALUE - 1, which getBackgroundImageInTimerLabel
        // treats as "no warning"; as a limit in seconds it is far beyond any real recording
        // length.
        mLimitSeconds = mWarnSeconds = Integer.MAX_VALUE - 1;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mCountDownView.setDelegate(this);
        mTimerLabel.setDataSource(this);

        // Both panels stay hidden until didActivate decides which one to show.
        UIView.setHidden(mRecorderView, true);
        UIView.setHidden(mCountDownView, true);

        this.mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_record_audio, "녹음하기"));
        this.mDoneButton.setTitle(BKResources.getLocalizedString(R.string.label_done, "완료"), UIControl.StateNormal);
    }

    @Override
    public HashMap<String,Integer> getRecordSettingsForAudioRecorder(BKAudioRecorder recorder) {
        // Supplies no custom recording settings.
        return null;
    }

    public void setTime(BKMediaTime time) {
        this.mTime = time;
    }

    /**
     * Read by didActivate and didDeactivate, so it must be set before activation to choose between
     * countdown and immediate recording.
     */
    public void setCountsDown(boolean countsDown) {
        this.mCountsDown = countsDown;
    }

    /**
     * Base name of the recording in the book's Records folder; the temporary path is derived from
     * it at activation and again when recording finishes, so it should not change while recording.
     */
    public void setFilename(String filename) {
        this.mFilename = filename;
    }

    public void setLimitSeconds(int limitSeconds) {
        this.mLimitSeconds = limitSeconds;
    }

    public void setWarnSeconds(int warnSeconds) {
        this.mWarnSeconds = warnSeconds;
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        prepareToRecord();

        // The recorder is prepared in both branches; with a countdown, recording starts from
        // countDownViewDidReachToZero after three seconds.
        if (mCountsDown) {
            UIView.setHidden(mRecorderView, true);
            mCountDownView.setHidden(false);
            mCountDownView.startWithSecond(3);
        } else {
            UIView.setHidden(mRecorderView, false);
            mCountDownView.setHidden(true);
            startRecording();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Only the countdown is cancelled here; the recorder itself is stopped by
        // didRequestToClose or release.
        if (mCountsDown) {
            mCountDownView.cancel();
        }
    }

    /**
     * Example: for a data path ".../Records/memo" the recorder writes to ".../Records/memo.tmp";
     * the finish callback rebuilds the same path by appending a "tmp" extension.
     */
    protected void prepareToRecord() {
        String path = getOwner().getBook().getDataPathWithName(mFilename, "Records");
        path += ".tmp";
        mAudioRecorder.prepareWithURL(NSURL.getFileURLWithPath(path), mTime);
    }

    /**
     * Recorder and timer label are always driven together so the label follows the recording;
     * resumeRecording calls record again but resumes the label instead of restarting it.
     */
    protected void startRecording() {
        mAudioRecorder.record();
        mTimerLabel.start();
    }

    protected void stopRecording() {
        mAudioRecorder.stop();
        mTimerLabel.stop();
    }

    protected void pauseRecording() {
        mAudioRecorder.pause();
        mTimerLabel.pause();
    }

    protected void resumeRecording() {
        mAudioRecorder.record();
        mTimerLabel.resume();
    }

    @Override
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        super.applyTheme(theme, orientation);

        PapyrusThemeData theData = PapyrusThemeData.getSharedData();
        final boolean landscapeMode = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        // The three timer backgrounds are loaded for the current theme and orientation and chosen
        // later by getBackgroundImageInTimerLabel.
        mNormalImage = theData.getImageNamed("popupview_label_time_normal.png", mTheme, "BookView", landscapeMode);
        mWarnImage = theData.getImageNamed("popupview_label_time_warning.png", mTheme, "BookView", landscapeMode);
        mLimitImage = theData.getImageNamed("popupview_label_time_limit.png", mTheme, "BookView", landscapeMode);

        mTimerLabel.setTextColor(theData.getLabelColorForTheme(1, theme));
        {
            // Up to three animation frames, "..._00" to "..._02", are collected; frames missing
            // from the theme are skipped, so the list may be shorter or empty.
            ArrayList<UIImage> imageArray = new ArrayList<UIImage>();
            for (int i = 0; i < 3; i++) {
                String filename = String.format("bookview_popup_icon_recording_%02d.png", i);
                UIImage image = theData.getImageNamed(filename, theme, "BookView");
                if (image != null) {
                    imageArray.add(image);
                }
            }
            mIconView.setAnimationImages(imageArray);
            mIconView.setAnimationDuration(1000);
        }
        mDoneButton.setBackgroundColor(theData.getMenuColorForTheme(2, theme));
        mDoneButton.setTitleColor(theData.getLabelColorForTheme(1, theme), UIControl.StateNormal);
    }

    @Override
    public void didRequestToClose() {
        // While recording, closing is held off: recording pauses and alert 1001 offers to continue
        // or close, and didClickButtonAtIndex either resumes or calls this method again.
        if (mAudioRecorder.isRecording()) {
            pauseRecording();

            promptMessageWithNumber(1001,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    BKResources.getLocalizedString(R.string.msg_popup_001, "녹음 중 입니다."),
                    BKResources.getLocalizedString(R.string.label_continue, "계속하기"),
                    BKResources.getLocalizedString(R.string.label_close, "닫기"),
                    null
            );
            return;
        }

        // Stopping before the base class closes the popup keeps the recorder and timer from
        // running on after it is gone.
        stopRecording();
        super.didRequestToClose();
    }

    // <Actions>
    public void doneButtonPressed(View sender) {
        // Only stops; moving the file into place and closing happen in
        // audioRecorderDidFinishRecordingSuccessfully when the recorder reports its result.
        stopRecording();
    }

    // <BKCountDownView.Delegate>
    @Override
    public void countDownViewDidReachToZero(BKCountDownView countDownView) {
        // Swaps the countdown for the recorder panel and begins recording into the file prepared
        // at activation.
        mCountDownView.setHidden(true);
        mRecorderView.setHidden(false);
        startRecording();
    }

    @Override
    public UIImage countDownViewGetImageForSecond(BKCountDownView countDownView, int sec) {
        PapyrusThemeData theData = PapyrusThemeData.getSharedData();
        // Example: second 3 loads "bookview_popup_count_3.png" from the current theme.
        String filename = String.format("bookview_popup_count_%d.png", sec);
        return theData.getImageNamed(filename, mTheme, "BookView");
    }

    // <BKTimerLabel.DataSource>
    @Override
    public long getTimeIntervalInTimerLabel(BKTimerLabel timerLabel) {
        // The label shows the recorder's own current time rather than keeping a separate count.
        return mAudioRecorder.getCurrentTime();
    }

    @Override
    public UIImage getBackgroundImageInTimerLabel(BKTimerLabel timerLabel, int currentInterval) {
        // The limit is checked before the warning, so it wins once both are passed; with limit 60
        // and warn 50, interval 49 gives the normal image, 55 the warning image and 60 or more the
        // limit image. A missing image skips its threshold.
        if (mLimitSeconds != -1 && mLimitImage != null) {
            if (currentInterval >= mLimitSeconds) {
                return mLimitImage;
            }
        }

        if (mWarnSeconds != Integer.MAX_VALUE - 1 && mWarnImage != null) {
            if (currentInterval >= mWarnSeconds) {
                return mWarnImage;
            }
        }

        return mNormalImage;
    }

    // <BKAudioRecorder.Delegate>
    @Override
    public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean successfully) {
        // A failed recording closes the popup without moving the temporary file or showing the
        // saved message.
        if (!successfully) {
            didRequestToClose();
            return;
        }
        String dataPath = getOwner().getBook().getDataPathWithName(mFilename, "Records");
        String oldPath = NSString.getStringByAppendingPathExtension(dataPath, "tmp");

        // Example: data path ".../memo" gives ".../memo.tmp" as source and ".../memo.m4a" as
        // target; an existing target is deleted first so the move replaces an earlier recording.
        String newPath = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(dataPath), "m4a");
        if (BKFileManager.fileExistsAtPath(newPath)) {
            BKFileManager.removeItemAtPath(newPath);
        }
        BKFileManager.moveItemAtPath(oldPath, newPath);

        didRequestToClose();

        showMessage(BKResources.getLocalizedString(R.string.msg_popup_002, "녹음 파일을 저장하였습니다."));
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int alertId) {
        switch (alertId) {
            case 1001: {
                // Index 1 is the second button passed to promptMessageWithNumber, the close label;
                // any other index resumes.
                if (buttonIndex == 1) {
                    // 녹음 종료 후 닫기
                    didRequestToClose();
                } else {
                    // 녹음 계속하기
                    resumeRecording();
                }
                break;
            }
            default:
                super.didClickButtonAtIndex(buttonIndex, alertId);
                break;
        }
    }

    @Override
    public void release() {
        // Stops recorder and timer label after the base release has run.
        super.release();
        stopRecording();
    }
}
