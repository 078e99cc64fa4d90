/*
 * Hosts a video player and its playback controls for a book view, on top of the shared media bar.
 * Its subviews come from one of two paths: onCreateView builds fresh instances when there are no
 * layout attributes, and onInflateView looks them up by tag in an inflated layout. Playback
 * resolves a video name against a book in two places, first its packaged Videos resources and then
 * an mp4 beside its Records data. The result goes to the video view, which loads it and plays. The
 * pause and stop overrides forward straight to that video view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKVideoView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UISlider;
import net.jalsavo.papyrus.basekit.UIView;

public class PapyrusBookViewVideoBar extends PapyrusBookViewMediaBar implements UISlider.Delegate {

    /**
     * Declares no members of its own beyond the media bar delegate, giving callers a delegate type
     * tied to this bar.
     */
    public interface Delegate extends PapyrusBookViewMediaBar.Delegate {
    }

    protected PapyrusBookViewVideoBar.Delegate mDelegate;
    protected BKVideoView mVideoView;
    protected UIView mControlBar;
    protected UISlider mTimeSlider;
    protected UILabel mPlayingTimeLabel;
    protected UILabel mDuringTimeLabel;
    protected UIButton mPlayButton;
    protected UIButton mPauseButton;

    //region Accessor

    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Subviews are created here only when there are no attributes; with attributes they are
        // left for onInflateView to find by tag.
        if (attrs == null) {
            mVideoView = new BKVideoView(this.getContext());
            mControlBar = new BKView(this.getContext());
            mTimeSlider = new UISlider(this.getContext());
            mPlayingTimeLabel = new UILabel(this.getContext());
            mDuringTimeLabel = new UILabel(this.getContext());
            mPlayButton = new UIButton(this.getContext());
            mPauseButton = new UIButton(this.getContext());
        }
    }

    protected void onInflateView() {
        super.onInflateView();

        // Each lookup matches both a tag string and an expected class, so these tags must match
        // the ones set on the inflated layout's views.
        mVideoView = (BKVideoView)this.findViewWithTag("videoView", BKVideoView.class);
        mControlBar = (UIView)this.findViewWithTag("controlBar", UIView.class);
        mTimeSlider = (UISlider)this.findViewWithTag("timeSlider", UISlider.class);
        mPlayingTimeLabel = (UILabel)this.findViewWithTag("playingTimeLabel", UILabel.class);
        mDuringTimeLabel = (UILabel)this.findViewWithTag("duringTimeLabel", UILabel.class);
        mPlayButton = (UIButton)this.findViewWithTag("playButton", UIButton.class);
        mPauseButton = (UIButton)this.findViewWithTag("pauseButton", UIButton.class);
    }

    public void setVideoView(BKVideoView videoView) {
        mVideoView = videoView;
    }

    public BKVideoView getVideoView() {
        return mVideoView;
    }

    public void setControlBar(BKView controlBar) {
        mControlBar = controlBar;
    }

    public UIView getControlBar() {
        return mControlBar;
    }

    public void setTimeSlider(UISlider timeSlider) {
        mTimeSlider = timeSlider;
    }

    public UISlider getTimeSlider() {
        return mTimeSlider;
    }

    public void setPlayingTimeLabel(BKLabel timeLabel) {
        mPlayingTimeLabel = timeLabel;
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

    public void setPlayButton(UIButton playButton) {
        mPlayButton = playButton;
    }

    public UIButton getPlayButton() {
        return mPlayButton;
    }

    public void setPauseButton(UIButton pauseButton) {
        mPauseButton = pauseButton;
    }

    public UIButton getPauseButton() {
        return mPauseButton;
    }

    //endregion

    //region Constructor

    public PapyrusBookViewVideoBar(Context context) {
        super(context);
    }

    public PapyrusBookViewVideoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewVideoBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //endregion

    //region Delegate

    public void setDelegate(PapyrusBookViewVideoBar.Delegate delegate) {
        mDelegate = delegate;
    }

    //endregion

    // ================================================================================

    //region Playback

    public void playVideoNamed(String name, PapyrusBook book) {
        // A null URL means the name was found in neither location, and the call then does nothing,
        // leaving any current video as it is.
        Uri url = this.getURLForVideoNamed(name, book);
        if (url != null) {
            // Loads over the full media time range with a null third argument, then starts playing
            // at once.
            mVideoView.loadWithURL(url, BKMediaTime.getFullTime(), null);
            mVideoView.play();
        }
    }

    public void playVideoWithURL(Uri url) {
        // The URL goes to the video view as given, with none of the name lookup that
        // playVideoNamed does.
        mVideoView.loadWithURL(url, BKMediaTime.getFullTime(), null);
        mVideoView.play();
    }

    @Override
    public void pause() {
        mVideoView.pause();
    }

    @Override
    public void stop() {
        mVideoView.stop();
    }

    /**
     * Resolves a video name to a playable URI, or null when neither location has it; packaged
     * resources take precedence over recorded data with the same name.
     */
    protected Uri getURLForVideoNamed(String name, PapyrusBook book) {

        // (1) Videos/ 디렉토리에 존재하는지 확인합니다.

        Uri url = book.getResourceURLWithName(name, "Videos");
        if (url != null) {
            return url;
        }

        // (2) Records/ 디렉토리에 존재하는지 확인합니다.

        String filePath = book.getDataPathWithName(name, "Records");
        // Swaps the data path's extension for mp4, so the lookup targets the mp4 sibling of the
        // recorded file; for example, a path ending in take1.m4a becomes one ending in take1.mp4.
        String outputPath = NSString.getStringByDeletingPathExtension(filePath);
        outputPath = NSString.getStringByAppendingPathExtension(outputPath, "mp4");

        // Only an existing file yields a file URI; otherwise the method falls through to null.
        if (BKFileManager.fileExistsAtPath(outputPath)) {
            url = NSURL.getFileURLWithPath(outputPath);
            return url;
        }

        return null;
    }

    //endregion

    //region UISlider.Delegate

    @Override
    public void sliderTouchDown(UISlider slider) {

    }

    @Override
    public void sliderDidChangeValue(UISlider slider, float value) {

    }

    @Override
    public void sliderTouchUp(UISlider slider) {

    }

    //endregion
}
