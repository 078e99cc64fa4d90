/*
 * Plays an audio file for a page object through a BKAudioPlayer, taking the source URL and
 * begin/end range from object properties, runtime properties or action parameters. Every source
 * path ends in setURL or loadAudioForURL, which prepares the player and sets mAudioLoaded.
 * Activation reattaches the player delegate and loads the audio; deactivation stops it and
 * detaches the delegate. Playback controls forward to the player, and its finish callback runs the
 * object's finished or stopped actions and scripts.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusAudioView extends PapyrusAudioObjectView
        implements BKAudioPlayer.Delegate {
    private Uri mURL;
    private BKMediaTime mTime;

    protected BKAudioPlayer mAudioPlayer;
    protected boolean mAudioLoaded;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        // Always reports a zero size, whatever the helper and frame.
        return new Size(0, 0);
    }

    public PapyrusAudioView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // A "url" property wins; otherwise "filename" is resolved as a resource in "Audios"; with
        // neither, mURL becomes null and nothing loads.
        Uri url = URLForProperty("url");
        if (url == null) {
            String filename = valueForProperty("filename", null);
            if (filename != null) {
                url = getResourceURLWithName(filename, "Audios");
            }
        }

        mURL = url;

        // A fresh time range is built for each object, replacing any range set earlier.
        mTime = new BKMediaTime();
        mTime.setBeginTime(timeIntervalForProperty("begin-time"));
        mTime.setEndTime(timeIntervalForProperty("end-time"));

        mAudioPlayer.setIndexSeekingEnabled(boolValueForProperty("index-seeking-enabled", false));

        // Objects that do not load immediately wait for didActivate.
        if (loadsImmediately()) {
            if (mURL != null) {
                loadAudioForURL(mURL, mTime);
            }
        }
    }

    public void setURL(Uri url, BKMediaTime time) {
        mURL = url;
        mTime = time;

        // After the view is destroyed the values are only stored, not loaded.
        if (!destroyed()) {
            if (mURL != null) {
                loadAudioForURL(mURL, mTime);
            }
        }
    }

    public Uri getURL() {
        return mURL;
    }

    @Override
    public void setRate(float rate) {
        mAudioPlayer.setRate(rate);
    }

    @Override
    public float getRate() {
        return mAudioPlayer.getRate();
    }

    @Override
    public void setVolume(float volume) {
        super.setVolume(volume);
        mAudioPlayer.setVolume(volume);
    }
    public void setMediaName(String mediaName, BKMediaTime time) {
        // The media name is parsed as a URL string; getMediaName returns the absolute form of the
        // current URL.
        Uri url = NSURL.getURLWithString(mediaName);
        setURL(url, time);
    }

    public String getMediaName() {
        return NSURL.getAbsoluteString(mURL);
    }

    public String getMediaNameForDisplayUnit(DisplayUnit unit) {
        // Same lookup as setObject but on the display unit's data; an empty filename counts as
        // absent, and null is returned when neither key gives a URL.
        Uri url = NSDictionary.getURLForKey(unit.getDataDict(), "url");
        if (url == null) {
            String filename = NSDictionary.getStringForKey(unit.getDataDict(), "filename", "");
            if (filename.length() > 0) {
                url = getResourceURLWithName(filename, "Audios");
            }
        }
        return (url != null) ? NSURL.getAbsoluteString(url) : null;
    }

    //<PapyrusAudioObjectView override>
    @Override
    protected void didActivate() {
        // Loading happens before super.didActivate, so the player is prepared by the time the base
        // class activates. An object that loads immediately is loaded again after a deactivation.
        mAudioPlayer.setDelegate(this);
        if (!loadsImmediately() || !mAudioLoaded) {
            if (mURL != null) {
                loadAudioForURL(mURL, mTime);
            }
        }

        // With a null URL the player stays unprepared while the base class still activates.
        super.didActivate();
    }

    //<PapyrusAudioObjectView override>
    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Stops the player only if it was loaded and clears its delegate, which didActivate sets
        // again.
        unloadAudio();
    }

    @Override
    public void play() {
        mAudioPlayer.play();
    }

    @Override
    public void pause() {
        mAudioPlayer.pause();
    }

    @Override
    public void stop() {
        mAudioPlayer.stop();
    }

    @Override
    public void seekTo(long millisec) {
        // The seek position is in milliseconds.
        mAudioPlayer.setCurrentTime(millisec);
    }

    @Override
    public long getCurrentTime() {
        return mAudioPlayer.getCurrentTime();
    }

    @Override
    public long getDuration() {
        return mAudioPlayer.getDuration();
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
    public boolean isStopped() {
        return mAudioPlayer.isStopped();
    }

    @Override
    public void mute() {
        mAudioPlayer.mute();
    }

    @Override
    public void unmute() {
        mAudioPlayer.unmute();
    }

    @Override
    public boolean isMuted() {
        return mAudioPlayer.isMuted();
    }

    @Override
    public void setProperties(HashMap<String, Object> params) {
        super.setProperties(params);

        // HashMap key order is unspecified, so when "time" arrives with "url" or "filename" the
        // key handled last decides the range: a URL or filename resets it to the full time, while
        // "time" reapplies the current URL with the new range.
        for (String name : params.keySet()) {
            String valueString = NSDictionary.getStringForKey(params, name);

            if (name.equals("url")) {
                Uri url = PapyrusObject.URLForValue(valueString);
                if (url != null) {
                    setURL(url, BKMediaTime.getFullTime());
                }

            } else if (name.equals("filename")) {
                Uri url = getResourceURLWithName(valueString, "Audios");
                if (url != null) {
                    setURL(url, BKMediaTime.getFullTime());
                }

            } else if (name.equals("time")) {
                BKMediaTime time = PapyrusObject.mediaTimeForValue(valueString);
                if (time != null) {
                    setURL(mURL, time);
                }

            }
        }
    }

    protected void loadAudioForURL(Uri url, BKMediaTime time) {
        mAudioPlayer.prepareWithURL(url, time);
        // The flag lets unloadAudio skip stopping a player that was never prepared and lets
        // didActivate reload after a deactivation.
        mAudioLoaded = true;
    }

    protected void unloadAudio() {
        if (mAudioLoaded) {
            mAudioPlayer.stop();
        }
        // The player has no delegate to notify while the view is inactive.
        mAudioPlayer.setDelegate(null);
        mAudioLoaded = false;
    }

    @Override
    protected void loadAudioWithParams(PapyrusActionParams params) {
        // Same url-then-filename rule as setObject, but with no source the call does nothing and
        // the current audio stays.
        Uri url = params.URLForProperty("url");
        if (url == null) {
            String filename = params.valueForProperty("filename");
            if (filename != null) {
                url = getResourceURLWithName(filename, "Audios");
            }
        }

        if (url != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            setURL(url, time);
        }
    }

    //<BKAudioPlayer.Delegate>

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean completed) {
        // Completed playback runs the finished action and script; otherwise the stopped pair runs.
        if (completed) {
            performActionWhenFinished();
            performScriptWhenFinished();
        } else {
            performActionWhenStopped();
            performScriptWhenStopped();
        }
    }


    @Override
    public void release() {
        super.release();
    }

}
