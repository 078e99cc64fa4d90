/*
 * Plays a video from a URL by wrapping a BKVideoView that loadVideoView creates and adds as a
 * child. setObject takes the source from the "url" property, or from a "filename" resolved in the
 * "Videos" resources, plus begin and end times. It loads at once only when the object loads
 * immediately, and otherwise waits for didActivate. mVideoLoaded records whether a load has been
 * issued: unloadVideo clears it, and it also controls updateControls, getValue and the alternate
 * control. Most player calls forward straight to mVideoView, and the BKVideoView delegate
 * callbacks become action and script triggers and fullscreen notifications to this view's
 * delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKVideoView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusVideoView extends PapyrusVideoObjectView implements BKVideoView.Delegate {
    /**
     * Created in loadVideoView; setObject and all the forwarding methods use it without a null
     * check, so loadVideoView must have run before them.
     */
    protected BKVideoView mVideoView;
    private Uri mURL;
    private BKMediaTime mTime;
    /**
     * Extra header fields passed to every loadWithURL call; setObject creates the map, so
     * setObject must run before a "header" property is applied.
     */
    private HashMap<String, Object> mHeaders;
    /**
     * Retained here and released when replaced or in release.
     */
    private UIImage mPreviewImage;
    /**
     * Set by loadVideoForURL and cleared by unloadVideo.
     */
    protected boolean mVideoLoaded;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return PapyrusVideoObjectView.getSizeWithHelper(helper, frame);
    }

    public PapyrusVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // "url" wins; "filename" is consulted only when no URL property resolves.
        Uri url = this.URLForProperty("url");
        if (url == null) {
            String filename = this.valueForProperty("filename", null);
            if (filename != null) url = this.getResourceURLWithName(filename, "Videos");
        }
        mURL = url;
        // Headers are reset on each setObject, discarding any added earlier.
        mHeaders = new HashMap<String, Object>();
        mTime = new BKMediaTime();
        mTime.setBeginTime(this.timeIntervalForProperty("begin-time"));
        mTime.setEndTime(this.timeIntervalForProperty("end-time"));
        mVideoView.setSimulatesFullscreen(this.simulatesFullscreen());
        // With loads-immediately the load happens here; otherwise didActivate performs it.
        if (this.loadsImmediately() && mURL != null)
            this.loadVideoForURL(mURL, mTime);
    }

    public void setURL(Uri url, BKMediaTime time) {
        mURL = url;
        mTime = time;
        // A destroyed view still records the URL and time but loads nothing; a null URL also skips
        // the load.
        if (!this.destroyed()) {
            if (mURL != null) this.loadVideoForURL(mURL, mTime);
        }
    }

    public Uri getURL() {
        return mURL;
    }

    public void setRepeats(boolean repeats) {
        mVideoView.setRepeats(repeats);
    }

    public boolean repeats() {
        return mVideoView.repeats();
    }

    public void setControlHidden(boolean controlHidden) {
        mVideoView.setControlHidden(controlHidden);
    }

    public boolean isControlHidden() {
        return mVideoView.isControlHidden();
    }

    public void setPreviewImage(UIImage image) {
        // The new image goes to the video view first, then the old retained image is released and
        // the new one retained.
        mVideoView.setPreviewImage(image);
        releaseImage(mPreviewImage);
        mPreviewImage = retainImage(image);
    }

    public UIImage getPreviewImage() {
        return mPreviewImage;
    }

    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mVideoView.setMinimumPreviewTime(minimumPreviewTime);
    }

    public long getMinimumPreviewTime() {
        return mVideoView.getMinimumPreviewTime();
    }

    public void setMinimumControlTime(long minimumControlTime) {
        mVideoView.setMinimumControlTime(minimumControlTime);
    }

    public long getMinimumControlTime() {
        return mVideoView.getMinimumControlTime();
    }

    public void setRate(float rate) {
        mVideoView.setRate(rate);
    }

    public float getRate() {
        return mVideoView.getRate();
    }

    public void setVolume(float volume) {
        mVideoView.setVolume(volume);
    }

    public float getVolume() {
        return mVideoView.getVolume();
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mVideoView.setScaleMode(scaleMode);
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mVideoView.getScaleMode();
    }

    public void setMediaName(String mediaName, BKMediaTime time) {
        // The media name is parsed as a URL string, and getMediaName turns mURL back into an
        // absolute string.
        Uri url = NSURL.getURLWithString(mediaName);
        this.setURL(url, time);
    }

    public String getMediaName() {
        return NSURL.getAbsoluteString(mURL);
    }

    /**
     * Uses the same url-then-filename order as setObject but reads the display unit's data; an
     * empty filename counts as missing, and null is returned when neither resolves.
     */
    public String getMediaNameForDisplayUnit(DisplayUnit displayUnit) {
        Uri url = NSDictionary.getURLForKey(displayUnit.getDataDict(), "url");
        if (url == null) {
            String filename = NSDictionary.getStringForKey(displayUnit.getDataDict(), "filename", "");
            if (filename.length() > 0) url = this.getResourceURLWithName(filename, "Videos");
        }
        if (url != null)
            return NSURL.getAbsoluteString(url);
        return null;
    }

    protected void didActivate() {
        // Loading comes before super.didActivate; didDeactivate runs in reverse, superclass first,
        // then unload. An object that loads immediately is loaded again after a deactivation.
        if ((!this.loadsImmediately() || !mVideoLoaded) && mURL != null)
            this.loadVideoForURL(mURL, mTime);
        super.didActivate();
    }

    protected void didDeactivate() {
        super.didDeactivate();
        this.unloadVideo();
    }

    public String getValue() {
        // Reports the URL the video view actually holds, which can differ from mURL while not
        // loaded.
        if (mVideoLoaded)
            return NSURL.getAbsoluteString(mVideoView.getURL());
        return super.getValue();
    }

    public void play() {
        mVideoView.play();
    }

    public void pause() {
        mVideoView.pause();
    }

    public void stop() {
        mVideoView.stop();
    }

    public void seekTo(long milliseconds) {
        mVideoView.seekTo(milliseconds);
    }

    public long getCurrentTime() {
        return mVideoView.getCurrentTime();
    }

    public long getDuration() {
        return mVideoView.getDuration();
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public boolean isPaused() {
        return mVideoView.isPaused();
    }

    public boolean isStopped() {
        return mVideoView.isStopped();
    }

    public void mute() {
        mVideoView.mute();
    }

    public void unmute() {
        mVideoView.unmute();
    }

    public void enterFullscreen() {
        mVideoView.enterFullscreen();
    }

    public void exitFullscreen() {
        mVideoView.exitFullscreen();
    }

    public boolean isFullscreenMode() {
        return mVideoView.isFullscreenMode();
    }

    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // "url" loads with the full time, while "time" reloads the current mURL. If both keys are
        // present, which time ends up in mTime depends on HashMap iteration order.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("url")) {
                Uri url = PapyrusObject.URLForValue(value);
                if (url != null) this.setURL(url, BKMediaTime.getFullTime());
            }
            else if (key.equals("time")) {
                BKMediaTime time = PapyrusObject.mediaTimeForValue(value);
                if (time != null) this.setURL(mURL, time);
            }
            else if (key.equals("header")) {
                ArrayList header = PapyrusObject.httpHeaderFieldForValue(value);
                // A header arrives as a two-element list, name then value; a repeated name
                // overwrites the earlier value.
                if (header != null) mHeaders.put((String)header.get(0), header.get(1));
            }
        }
    }

    protected void loadVideoForURL(Uri url, BKMediaTime time) {
        // The delegate is attached again because unloadVideo clears it.
        mVideoView.setDelegate(this);
        mVideoView.loadWithURL(url, time, mHeaders);
        // The alternate control is shown only on the first load after construction or an unload,
        // not on reloads while already loaded.
        if (!mVideoLoaded && this.boolValueForProperty("shows-alternate-control", false))
            mVideoView.showAlternateControl();
        mVideoLoaded = true;
    }

    protected void unloadVideo() {
        // The video view is unloaded only if a load was issued, but the delegate is always
        // detached so no callbacks arrive afterwards.
        if (mVideoLoaded)
            mVideoView.unload();
        mVideoView.setDelegate(null);
        mVideoLoaded = false;
    }

    @Override
    protected void loadVideoWithParams(PapyrusActionParams params) {
        // Same resolution order as setObject, but taken from the action's parameters.
        Uri url = params.URLForProperty("url");
        if (url == null) {
            String filename = params.valueForProperty("filename");
            if (filename != null) url = this.getResourceURLWithName(filename, "Videos");
        }
        if (url != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            this.setURL(url, time);
        }
    }

    protected void loadVideoView() {
        // Sized to this view's bounds and made flexible, so it keeps filling this view after
        // resizes.
        mVideoView = new BKVideoView(this.getContext(), this.getBounds());
        // Flexible width and height.
        mVideoView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mVideoView.setBackgroundColor(Color.BLACK);
        mVideoView.setDelegate(this);
        this.addView(mVideoView);
    }

    protected UIView getVideoView() {
        return mVideoView;
    }

    protected void lockVideoControl() {
        mVideoView.lockControl();
    }

    protected void unlockVideoControl() {
        mVideoView.unlockControl();
    }

    protected void updateControls() {
        // Controls are not updated until a load has been issued.
        if (mVideoLoaded)
            super.updateControls();
    }

    // BKVideoView.Delegate methods.

    public void videoViewDidShowPreview(BKVideoView videoView) {
        // Each callback fires the action before the script.
        this.performActionWhenPreview();
        this.performScriptWhenPreview();
    }

    public void videoViewDidReadyToPlay(BKVideoView videoView) {
        this.performActionWhenReady();
        this.performScriptWhenReady();
    }

    public void videoViewDidStartPlaying(BKVideoView videoView) {
        this.performActionWhenPlaying();
        this.performScriptWhenPlaying();
    }

    public void videoViewDidPausePlaying(BKVideoView videoView) {
        this.performActionWhenPaused();
        this.performScriptWhenPaused();
    }

    public void videoViewDidFinishPlaying(BKVideoView videoView, boolean completed) {
        // A completed playback counts as finished; any other end is reported as stopped.
        if (completed) {
            this.performActionWhenFinished();
            this.performScriptWhenFinished();
        }
        else {
            this.performActionWhenStopped();
            this.performScriptWhenStopped();
        }
    }

    public void videoViewDidBeginFullscreen(BKVideoView videoView) {
        // Entering and leaving fullscreen map to maximise and restore notifications for this
        // view's delegate.
        if (this.getDelegate() != null)
            this.getDelegate().objectViewWillMaximizeContent(this);
    }

    public void videoViewDidEndFullscreen(BKVideoView videoView) {
        if (this.getDelegate() != null)
            this.getDelegate().objectViewDidRestoreContent(this);
    }

    public BKView getPreviewViewForVideoView(BKVideoView videoView) {
        // Hands the inherited preview and control views to the video view when it asks for them.
        return mPreviewView;
    }

    public BKView getAlternateControlForVideoView(BKVideoView videoView) {
        return mAlternateControl;
    }

    public BKView getFullscreenControlForVideoView(BKVideoView videoView) {
        return mFullscreenControl;
    }

    public void release() {
        // The video is unloaded before the video view itself is released, and the preview image is
        // released and cleared last.
        super.release();
        this.unloadVideo();
        mVideoView.release();
        releaseImage(mPreviewImage);
        mPreviewImage = null;
    }
}
