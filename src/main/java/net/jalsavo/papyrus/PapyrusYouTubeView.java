/*
 * Plays a YouTube video inside a book object by wrapping a BKYouTubeView, which loadVideoView
 * creates and to which most getters and setters forward. setObject reads the player options, the
 * video ID and the begin and end times from the object's properties, and loads at once when
 * loadsImmediately allows it; otherwise didActivate loads, and didDeactivate always unloads.
 * mVideoLoaded records whether the player currently holds a video, and it decides whether values
 * come live from the player or from the stored properties. Player callbacks are turned into the
 * object's actions and scripts.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebVideoView;
import net.jalsavo.papyrus.basekit.BKYouTubeView;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusYouTubeView extends PapyrusVendorVideoView implements BKWebVideoView.Delegate {
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return PapyrusVideoObjectView.getSizeWithHelper(helper, frame);
    }

    protected BKYouTubeView mVideoView;
    protected boolean mVideoLoaded;
    private BKMediaTime mTime;
    private String mVideoID;
    private UIImage mPreviewImage;

    public PapyrusYouTubeView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // mVideoView must already exist at this point, because its current quality serves as the
        // default for the quality property.
        super.setObject(object, helper);

        setShowsRelated(boolValueForProperty("shows-related", false));
        setBlocksAds(boolValueForProperty("blocks-ads", false));
        setQuality(valueForProperty("quality", mVideoView.getQuality()));

        mVideoID = valueForProperty("video-id", null);
        mTime = new BKMediaTime();
        // begin-time and end-time are kept together in one BKMediaTime, which is passed along with
        // the ID on each load.
        mTime.setBeginTime(timeIntervalForProperty("begin-time"));
        mTime.setEndTime(timeIntervalForProperty("end-time"));

        mVideoView.setSimulatesFullscreen(simulatesFullscreen());

        if (loadsImmediately()) {
            if (mVideoID != null) {
                loadVideoForID(mVideoID, mTime);
            }
        }
    }

    @Override
    public void setVideoID(String videoID, BKMediaTime time) {
        // The new ID and time are stored even when no load happens, so a later activation uses
        // them; unlike setObject, this method loads without checking loadsImmediately.
        mVideoID = videoID;
        mTime = time;

        if (!destroyed()) {
            if (mVideoID != null) {
                loadVideoForID(mVideoID, mTime);
            }
        }
    }

    @Override
    public String getVideoID() {
        return mVideoID;
    }

    @Override
    public void setPlaysInline(boolean value) {
        mVideoView.setPlaysInline(value);
    }

    @Override
    public boolean playsInline() {
        return mVideoView.playsInline();
    }

    @Override
    public void setControlHidden(boolean value) {
        mVideoView.setControlHidden(value);
    }

    @Override
    public boolean isControlHidden() {
        return mVideoView.isControlHidden();
    }

    @Override
    public void setInfoHidden(boolean value) {
        mVideoView.setInfoHidden(value);
    }

    @Override
    public boolean isInfoHidden() {
        return mVideoView.isInfoHidden();
    }

    @Override
    public void setSubtitleHidden(boolean value) {
        mVideoView.setSubtitleHidden(value);
    }

    @Override
    public boolean isSubtitleHidden() {
        return mVideoView.isSubtitleHidden();
    }

    @Override
    public void setFullscreenDisabled(boolean value) {
        mVideoView.setFullscreenDisabled(value);
    }

    @Override
    public boolean isFullscreenDisabled() {
        return mVideoView.isFullscreenDisabled();
    }

    @Override
    public void setPreviewImage(UIImage previewImage) {
        // Only one preview image is held: the previous one is released, the new one is retained,
        // and release drops it at the end.
        mVideoView.setPreviewImage(previewImage);

        releaseImage(mPreviewImage);
        mPreviewImage = retainImage(previewImage);
    }

    @Override
    public UIImage getPreviewImage() {
        return mPreviewImage;
    }

    @Override
    public void setMinimumPreviewTime(long time) {
        mVideoView.setMinimumPreviewTime(time);
    }

    @Override
    public long getMinimumPreviewTime() {
        return mVideoView.getMinimumPreviewTime();
    }

    @Override
    public void setMinimumControlTime(long time) {
        mVideoView.setMinimumControlTime(time);
    }

    @Override
    public long getMinimumControlTime() {
        return mVideoView.getMinimumControlTime();
    }

    @Override
    public void setRate(float value) {
        mVideoView.setRate(value);
    }

    @Override
    public float getRate() {
        return mVideoView.getRate();
    }

    @Override
    public void setVolume(float value) {
        mVideoView.setVolume(value);
    }

    public float getVolumn() {
        return mVideoView.getVolume();
    }

    @Override
    public void setRepeats(boolean value) {
        mVideoView.setRepeats(value);
    }

    @Override
    public boolean repeats() {
        return mVideoView.repeats();
    }

    @Override
    public void setMirrors(boolean value) {
        mVideoView.setMirrors(value);
    }

    @Override
    public boolean mirrors() {
        return mVideoView.mirrors();
    }

    public void setQuality(String value) {
        mVideoView.setQuality(value);
    }

    public String getQuality() {
        return mVideoView.getQuality();
    }

    public void setShowsRelated(boolean value) {
        mVideoView.setShowsRelated(value);
    }

    public boolean showsRelated() {
        return mVideoView.showsRelated();
    }

    public void setBlocksAds(boolean value) {
        mVideoView.setBlocksAds(value);
    }

    public boolean blocksAds() {
        return mVideoView.blocksAds();
    }

    @Override
    public void setUserInteractionEnabled(boolean value) {
        // The player is a separate child view, so the setting is passed on to it as well.
        super.setUserInteractionEnabled(value);
        mVideoView.setUserInteractionEnabled(value);
    }

    @Override
    protected void didActivate() {
        // An object that loads immediately is loaded again after a deactivation unloaded it.
        if (!loadsImmediately() || !mVideoLoaded) {
            // An object loaded from setObject and not deactivated since is not loaded a second
            // time, and with no video ID nothing loads.
            if (mVideoID != null) {
                loadVideoForID(mVideoID, mTime);
            }
        }
        super.didActivate();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Unloading on every deactivation clears mVideoLoaded, so the next didActivate loads the
        // video again.
        unloadVideo();
    }

    @Override
    public String getValue() {
        // Once a video is loaded, the value is the ID the player reports rather than the stored
        // property.
        return mVideoLoaded ? mVideoView.getVideoID() : super.getValue();
    }

    @Override
    public String valueForProperty(String name) {
        // While a video is loaded, these names are answered live by the player. Player times are
        // in milliseconds and are turned into seconds, so 90500 is passed on as 90.5. Other names,
        // and every name while nothing is loaded, are answered from the stored properties.
        if (mVideoLoaded) {
            if (name.equals("video-id")) {
                return mVideoView.getVideoID();
            } else if (name.equals("title")) {
                return mVideoView.getTitle();
            } else if (name.equals("author")) {
                return mVideoView.getAuthor();
            } else if (name.equals("current-time")) {
                return NSString.getStringWithDouble(mVideoView.getCurrentTime()/1000.0f);
            } else if (name.equals("duration")) {
                return NSString.getStringWithDouble(mVideoView.getDuration()/1000.0f);
            }
        }
        return super.valueForProperty(name);
    }

    @Override
    public void play() {
        mVideoView.play();

        // Background playback is scheduled on play and cancelled on pause or stop, and only when
        // shouldPlayInBackground holds.
        if (shouldPlayInBackground()) {
            schedulePlayingForBackground();
        }
    }

    @Override
    public void pause() {
        mVideoView.pause();

        if (shouldPlayInBackground()) {
            cancelPlayingForBackground();
        }
    }

    @Override
    public void stop() {
        mVideoView.stop();

        if (shouldPlayInBackground()) {
            cancelPlayingForBackground();
        }
    }

    @Override
    public void seekTo(long time) {
        mVideoView.seekTo(time);
    }

    @Override
    public long getCurrentTime() {
        return mVideoView.getCurrentTime();
    }

    @Override
    public long getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mVideoView.isPaused();
    }

    @Override
    public boolean isStopped() {
        return mVideoView.isStopped();
    }

    @Override
    public void mute() {
        mVideoView.mute();
    }

    @Override
    public void unmute() {
        mVideoView.unmute();
    }

    @Override
    public void enterFullscreen() {
        mVideoView.enterFullscreen();
    }

    @Override
    public void exitFullscreen() {
        mVideoView.exitFullscreen();
    }

    @Override
    public boolean isFullscreenMode() {
        return mVideoView.isFullscreenMode();
    }

    protected void loadVideoForID(String videoID, BKMediaTime time) {
        // The delegate is set again on each load because unloadVideo clears it.
        mVideoView.setDelegate(this);
        mVideoView.loadWithVideoID(videoID, time);

        // The alternate control is shown only on the first load after creation or after an unload,
        // and only when shows-alternate-control is true.
        if (!mVideoLoaded) {
            if (boolValueForProperty("shows-alternate-control", false)) {
                mVideoView.showAlternateControl();
            }
        }
        mVideoLoaded = true;
    }

    protected void unloadVideo() {
        // unload is called only on a loaded player, but the delegate and the flag are cleared
        // either way, so callbacks that arrive later no longer reach this view.
        if (mVideoLoaded) {
            mVideoView.unload();
        }
        mVideoView.setDelegate(null);
        mVideoLoaded = false;
    }

    @Override
    protected void configureControls() {
        super.configureControls();
        mVideoView.configureControls();
    }

    @Override
    protected void resetControls() {
        super.resetControls();
        mVideoView.resetControls();
    }

    @Override
    protected void loadVideoView() {
        mVideoView = new BKYouTubeView(getContext(), getBounds());
        // Autoresizing is off, so the player's frame does not follow this view's bounds on its
        // own.
        mVideoView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mVideoView.setBackgroundColor(Color.BLACK);
        mVideoView.setDelegate(this);
        addView(mVideoView);
    }

    @Override
    protected UIView getVideoView() {
        return mVideoView;
    }

    @Override
    protected void lockVideoControl() {
        mVideoView.lockControl();
    }

    @Override
    protected void unlockVideoControl() {
        mVideoView.unlockControl();
    }

    @Override
    protected String getTitleForVideo() {
        return mVideoView.getTitle();
    }

    @Override
    protected String getAuthorForVideo() {
        return mVideoView.getAuthor();
    }

    protected void performActionWhenNotAvailableForReason(String reason) {
        // A reason-specific property wins over the general one: for a reason R,
        // action-when-not-available@R is read first, and action-when-not-available only if that is
        // absent. The params fall back the same way, and they also fall back when the specific map
        // is empty.
        String action = valueForProperty(String.format("action-when-not-available@%s", reason), null);
        if (action == null) {
            action = valueForProperty("action-when-not-available", null);
        }
        if (action != null) {
            HashMap<String,Object> paramsMap = paramsForProperty(String.format("params-when-not-available@%s", reason));
            if (paramsMap == null || paramsMap.size() == 0) {
                paramsMap = paramsForProperty("params-when-not-available");
            }
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsMap);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    protected void performScriptWhenNotAvailableForReason(String reason) {
        String scriptName = valueForProperty(String.format("script-when-not-available@%s", reason), null);
        if (scriptName == null) {
            scriptName = valueForProperty("script-when-not-available", null);
        }
        if (scriptName != null) {
            // The form name falls back on its own, so a reason-specific script can run with the
            // general form.
            String formName = valueForProperty(String.format("form-when-not-available@%s", reason), null);
            if (formName == null) {
                formName = valueForProperty("form-when-not-available", null);
            }
            getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formName);
        }
    }

    // delegate

    @Override
    public void webVideoViewDidShowPreview(BKWebVideoView webVideoView) {
        performActionWhenPreview();
        performScriptWhenPreview();
    }

    @Override
    public void webVideoViewDidReadyToPlay(BKWebVideoView webVideoView) {
        performActionWhenReady();
        performScriptWhenReady();

        updateInfoLabels();
    }

    @Override
    public void webVideoViewDidStartPlaying(BKWebVideoView webVideoView) {
        performActionWhenPlaying();
        performScriptWhenPlaying();

        updateInfoLabels();
    }

    @Override
    public void webVideoViewDidPausePlaying(BKWebVideoView webVideoView) {
        performActionWhenPaused();
        performScriptWhenPaused();
    }

    @Override
    public void webVideoViewDidFinishPlaying(BKWebVideoView webVideoView, boolean playedToEnd) {
        // A video that played to its end fires the finished action and script; one that stopped
        // earlier fires the stopped ones.
        if (playedToEnd) {
            performActionWhenFinished();
            performScriptWhenFinished();
        } else {
            performActionWhenStopped();
            performScriptWhenStopped();
        }
    }

    @Override
    public void webVideoViewNotAvailable(BKWebVideoView webVideoView, String reason) {
        performActionWhenNotAvailableForReason(reason);
        performScriptWhenNotAvailableForReason(reason);
    }

    @Override
    public void webVideoViewDidBeginFullscreen(BKWebVideoView webVideoView) {
        // A change to fullscreen is reported to the delegate as maximizing content, and a return
        // from it as restoring content; both are skipped when no delegate is set.
        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    @Override
    public void webVideoViewDidEndFullscreen(BKWebVideoView webVideoView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }

    @Override
    public void webVideoViewDidInitializeVideo(BKWebVideoView webVideoView) {
    }

    @Override
    public BKView getPreviewViewForWebVideoView(BKWebVideoView webVideoView) {
        // The player asks for its preview, alternate and fullscreen controls through these calls
        // and gets the views that the base class holds.
        return mPreviewView;
    }

    @Override
    public BKView getAlternateControlForWebVideoView(BKWebVideoView webVideoView) {
        return mAlternateControl;
    }

    @Override
    public BKView getFullscreenControlForWebVideoView(BKWebVideoView webVideoView) {
        return mFullscreenControl;
    }

    @Override
    public void release() {
        super.release();

        // Teardown repeats what unloadVideo does, then releases the player and drops the retained
        // preview image.
        if (mVideoLoaded) {
            mVideoView.unload();
        }
        mVideoView.setDelegate(null);
        mVideoView.release();

        releaseImage(mPreviewImage);
        mPreviewImage = null;
    }
}
