/*
 * Plays a video from a URL in a BKWebVideoView and relays the player's events to this object's
 * action and script hooks. The URL and begin/end times are stored on each setObject or setURL.
 * Loading happens at once when loadsImmediately() allows, otherwise it waits for didActivate.
 * Every deactivation unloads the player, and mVideoLoaded tracks this, so the next activation
 * reloads it. The player is created in loadVideoView, and most playback and option calls pass
 * straight through to it. The preview image is retained here and released on replacement and in
 * release.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebVideoView;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusWebVideoView extends PapyrusVideoObjectView implements BKWebVideoView.Delegate {
    protected BKWebVideoView mVideoView;
    /**
     * Set to true by loadVideoForURL and false by unloadVideo. It decides whether unload is
     * needed, whether didActivate reloads, and what getValue returns.
     */
    protected boolean mVideoLoaded;
    private UIImage mPreviewImage;
    /**
     * mURL and mTime are kept so a deferred or repeated load in didActivate can use the last
     * values set.
     */
    private Uri mURL;
    private BKMediaTime mTime;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect objectRect) {
        return PapyrusVideoObjectView.getSizeWithHelper(helper, objectRect);
    }

    public PapyrusWebVideoView(Context context, Rect objectRect) {
        super(context, objectRect);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The URL and times are always stored, but the player loads here only for objects that
        // load immediately and have a url.
        mURL = URLForProperty("url");
        mTime = new BKMediaTime();
        mTime.setBeginTime(timeIntervalForProperty("begin-time"));
        mTime.setEndTime(timeIntervalForProperty("end-time"));

        if (loadsImmediately()) {
            if (mURL != null) {
                loadVideoForURL(mURL, mTime);
            }
        }
    }

    /**
     * Loads at once unless the view is destroyed, without checking loadsImmediately. A null URL is
     * stored without unloading what is already playing.
     */
    public void setURL(Uri URL, BKMediaTime time) {
        mURL = URL;
        mTime = time;
        if (!destroyed()) {
            if (mURL != null) {
                loadVideoForURL(mURL, mTime);
            }
        }
    }

    public Uri getURL() {
        return mURL;
    }

    @Override
    public void setVolume(float volume) {
        mVideoView.setVolume(volume);
    }

    @Override
    public float getVolume() {
        return mVideoView.getVolume();
    }

    @Override
    public void setRepeats(boolean repeats) {
        mVideoView.setRepeats(repeats);
    }

    @Override
    public boolean repeats() {
        return mVideoView.repeats();
    }

    @Override
    public void setPlaysInline(boolean playsInline) {
        mVideoView.setPlaysInline(playsInline);
    }

    @Override
    public boolean playsInline() {
        return mVideoView.playsInline();
    }

    @Override
    public void setControlHidden(boolean controlHidden) {
        mVideoView.setControlHidden(controlHidden);
    }

    @Override
    public boolean isControlHidden() {
        return mVideoView.isControlHidden();
    }

    @Override
    public void setInfoHidden(boolean infoHidden) {
        mVideoView.setInfoHidden(infoHidden);
    }

    @Override
    public boolean isInfoHidden() {
        return mVideoView.isInfoHidden();
    }

    @Override
    public void setSubtitleHidden(boolean subtitleHidden) {
        mVideoView.setSubtitleHidden(subtitleHidden);
    }

    @Override
    public boolean isSubtitleHidden() {
        return mVideoView.isSubtitleHidden();
    }

    @Override
    public void setFullscreenDisabled(boolean fullscreenDisabled) {
        mVideoView.setFullscreenDisabled(fullscreenDisabled);
    }

    @Override
    public boolean isFullscreenDisabled() {
        return mVideoView.isFullscreenDisabled();
    }

    @Override
    public void setPreviewImage(UIImage previewImage) {
        // The player gets the new image first, then the old one is released and the new one
        // retained, so this view always holds exactly one reference.
        mVideoView.setPreviewImage(previewImage);

        releaseImage(mPreviewImage);
        mPreviewImage = retainImage(previewImage);
    }

    @Override
    public UIImage getPreviewImage() {
        return mPreviewImage;
    }

    public void setMediaName(String mediaName, BKMediaTime time) {
        // The string is turned into a Uri and routed through setURL, so the same immediate-load
        // rules apply.
        setURL(NSURL.getURLWithString(mediaName), time);
    }

    public String getMediaName() {
        return NSURL.getAbsoluteString(mURL);
    }

    public String getMediaNameForDisplayUnit(DisplayUnit displayUnit) {
        // Reads the url entry of the display unit's data; returns null when it is missing or not a
        // URL.
        Uri URL = NSDictionary.getURLForKey(displayUnit.getDataDict(), "url");
        return (URL != null) ? NSURL.getAbsoluteString(URL) : (String)null;
    }

    @Override
    protected void didActivate() {
        // This is the deferred load for objects that don't load immediately, and the reload after a
        // deactivation for those that do. It runs before super.didActivate, so the player is loaded
        // when the activation handling runs.
        if (!loadsImmediately() || !mVideoLoaded) {
            if (mURL != null) {
                loadVideoForURL(mURL, mTime);
            }
        }
        super.didActivate();
    }

    @Override
    protected void didDeactivate() {
        // Unloading on every deactivation clears mVideoLoaded, which is what makes didActivate
        // reload the player next time.
        super.didDeactivate();
        unloadVideo();
    }

    @Override
    public String getValue() {
        // While loaded, reports the player's current URL, which may differ from mURL after setURL;
        // otherwise the base value.
        return (mVideoLoaded) ? NSURL.getAbsoluteString(mVideoView.getURL()): super.getValue();
    }

    // 指定されたURLの動画をロードする
    protected void loadVideoForURL(Uri URL, BKMediaTime time) {
        // The delegate is set again on each load because unloadVideo clears it.
        // shows-alternate-control is re-read on every load.
        mVideoView.setDelegate(this);
        mVideoView.loadWithURL(URL, time);

        boolean showsAlternateControl = boolValueForProperty("shows-alternate-control", false);
        if (showsAlternateControl) {
            mVideoView.showAlternateControl();
        }
        mVideoLoaded = true;
    }

    // 動画のアンロードを行う
    protected void unloadVideo() {
        // unload is called only if something was loaded. The delegate is cleared in every case, so
        // no callbacks arrive after deactivation.
        if (mVideoLoaded) {
            mVideoView.unload();
        }
        mVideoView.setDelegate(null);
        mVideoLoaded = false;
    }

    @Override
    public void play() {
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

    @Override
    public void seekTo(long msec) {
        mVideoView.seekTo(msec);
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

    // 動画ビューの初期化
    @Override
    protected void loadVideoView() {
        // Sized to the full bounds with autoresizing off, so its frame changes only when set
        // explicitly.
        mVideoView = new BKWebVideoView(getContext(), getBounds());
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
    public void webVideoViewNotAvailable(BKWebVideoView webVideoView, String URLString) {
        // do nothing
    }

    @Override
    public void webVideoViewDidInitializeVideo(BKWebVideoView webVideoView) {
        // do nothing
    }

    @Override
    public void webVideoViewDidShowPreview(BKWebVideoView webVideoView) {
        // Each event hook runs its action first, then its script.
        performActionWhenPreview();
        performScriptWhenPreview();
    }

    @Override
    public void webVideoViewDidReadyToPlay(BKWebVideoView webVideoView) {
        performActionWhenReady();
        performScriptWhenReady();
    }

    @Override
    public void webVideoViewDidStartPlaying(BKWebVideoView webVideoView) {
        performActionWhenPlaying();
        performScriptWhenPlaying();
    }

    @Override
    public void webVideoViewDidPausePlaying(BKWebVideoView webVideoView) {
        performActionWhenPaused();
        performScriptWhenPaused();
    }

    @Override
    public void webVideoViewDidFinishPlaying(BKWebVideoView webVideoView, boolean reachedEnd) {
        // reachedEnd true maps to the finished hooks and false to the stopped hooks. Each runs its
        // action before its script.
        if (reachedEnd) {
            performActionWhenFinished();
            performScriptWhenFinished();
        } else {
            performActionWhenStopped();
            performScriptWhenStopped();
        }
    }

    @Override
    public void webVideoViewDidBeginFullscreen(BKWebVideoView webVideoView) {
        // Maximize the view
        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    @Override
    public void webVideoViewDidEndFullscreen(BKWebVideoView webVideoView) {
        // Restore the view
        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }

    @Override
    public BKView getPreviewViewForWebVideoView(BKWebVideoView webVideoView) {
        // These hand the player the preview, alternate and fullscreen control views held by the
        // base class.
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
        // The base release runs first. The player is then unloaded if loaded, detached from this
        // delegate and released, and the preview image reference is dropped.
        super.release();

        if (mVideoLoaded) {
            mVideoView.unload();
        }
        mVideoView.setDelegate(null);
        mVideoView.release();

        releaseImage(mPreviewImage);
        mPreviewImage = null;
    }
}
