/*
 * Plays tracks supplied by a DataSource through one BKAudioPlayer, keeping the current index and
 * track and stepping backward or forward with optional looping or single-track repeat. Starting
 * playback goes through an audio-session activation whose callback actually starts the player,
 * while index, track, the 100 ms now-playing timer and the Delegate notification are updated
 * without waiting for it. The player's end-of-track callback and the session's focus callback feed
 * into the same play, next and pause paths. Integer.MAX_VALUE - 1 marks no current track
 * throughout.
 */
package net.jalsavo.papyrus.basekit;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Timer;

public class BKJukebox implements BKAudioPlayer.Delegate,
        BKAudioSession.Observer,
        BKAudioSession.Control {
    /**
     * Not stored: getStatus derives it from the player on each call, and playing takes precedence
     * over paused.
     */
    public enum BKJukeboxStatus {
        Playing,
        Paused,
        Stopped
    }

    /**
     * Jukebox data source
     */
    public interface DataSource {
        /**
         * Read on every call to getNumberOfTracks, so the count may change between navigations;
         * playAtIndex and prepareAtIndex compare the requested index against it.
         */
        int getNumberOfTracksInJukebox(BKJukebox jukebox);
        BKAudioTrack jukeboxTrackAtIndex(BKJukebox jukebox, int index);
        /**
         * Consulted at each audio-session activation and passed on as the duck-others flag.
         */
        boolean shouldDuckOthersWhenPlayForJukebox(BKJukebox jukebox);
        boolean shouldPauseWhenDuckForJukebox(BKJukebox jukebox);
    }

    /**
     * The jukebox delegate
     */
    public interface Delegate {
        /**
         * Called synchronously after play, prepare, stop, pause and resume, and only when a
         * delegate has been set.
         */
        void jukeboxDidStateChanged(BKJukebox jukebox);
    }

    /**
     * Jukebox bridge
     */
    public interface Export {
    }

    /**
     * Wraps a jukebox for a BKScriptContext, handing Export to the superclass as its interface
     * type and keeping the jukebox in mJukebox.
     */
    public static class Bridge extends JSObject implements Export {
        private BKJukebox mJukebox;

        public Bridge(BKScriptContext context, BKJukebox jukebox) {
            super(context, Export.class);
            mJukebox = jukebox;
        }
    }

    private DataSource mDataSource;
    private Delegate mDelegate;

    protected BKAudioPlayer mAudioPlayer;
    private String mIdentifier;
    /**
     * Integer.MAX_VALUE - 1 is the no-track sentinel: it is the starting value, stop restores it,
     * and getPrevIndex and getNextIndex return it when there is nowhere to go.
     */
    private int mCurrentIndex = Integer.MAX_VALUE - 1;
    private BKAudioTrack mCurrentTrack;
    private long mCurrentTime;
    private boolean mRepeats;
    private boolean mLoop;
    /**
     * Non-null exactly while the update timer runs; every caller of startUpdateTimer and
     * stopUpdateTimer tests it first, so at most one timer is scheduled.
     */
    protected Timer mUpdateTimer;

    private static BKJukebox sSharedInstance;
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();

    /**
     * DispatchOnce creates the shared instance on the first call; later calls return the same
     * object.
     */
    public static BKJukebox getSharedInstance() {
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sSharedInstance = new BKJukebox();
            }
        });
        return sSharedInstance;
    }

    /**
     * Each instance becomes the player's delegate and registers with the shared app delegate as an
     * audio observer; release undoes that registration.
     */
    public BKJukebox() {
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
        BKAppDelegate.getSharedDelegate().addAudioObserver(this);
    }

    /**
     * Only an upper bound is checked, e.g. with 3 tracks index 3 is ignored and nothing changes.
     * The player starts inside the session-activation callback, while the fields, remote controls,
     * timer and delegate below are updated without waiting for it.
     */
    public void playAtIndex(int index) {
        final BKAudioTrack track = (getNumberOfTracks() > index) ? getTrackAtIndex(index) : null;
        if (track != null) {
            activateAudioSessionWithHandler(new RunBlock() {
                @Override
                public void run(Object param) {
                    mAudioPlayer.playWithURL(track.getURL(), track.getTime());
                }
            });
            mCurrentIndex = index;
            mCurrentTrack = track;

            BKAudioSession.resignRemoteControls();
            registerRemoteControls();

            if (mUpdateTimer == null) {
                startUpdateTimer();
            }
            didChangeState();
        }
    }

    /**
     * Same bookkeeping as playAtIndex, but loads the track without activating the audio session or
     * starting playback.
     */
    public void prepareAtIndex(int index) {
        BKAudioTrack track = (getNumberOfTracks() > index) ? getTrackAtIndex(index) : null;
        if (track != null) {
            mAudioPlayer.prepareWithURL(track.getURL(), track.getTime());
            mCurrentIndex = index;
            mCurrentTrack = track;

            BKAudioSession.resignRemoteControls();
            registerRemoteControls();

            if (mUpdateTimer == null) {
                startUpdateTimer();
            }
            didChangeState();
        }
    }

    /**
     * Resets to the no-track sentinel, so a later next or prev finds nowhere to go and calls stop
     * again.
     */
    public void stop() {
        mAudioPlayer.stop();
        deactivateAudioSession();

        mCurrentIndex = Integer.MAX_VALUE - 1;
        mCurrentTrack = null;
        unregisterRemoteControls();

        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        didChangeState();
    }

    /**
     * Keeps mCurrentIndex and mCurrentTrack, so resume continues the same track; only the player,
     * session and timer are paused.
     */
    public void pause() {
        mAudioPlayer.pause();
        deactivateAudioSession();

        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        didChangeState();
    }

    /**
     * Restarts the player through session activation without consulting the data source or the
     * current index.
     */
    public void resume() {
        activateAudioSessionWithHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                mAudioPlayer.play();
            }
        });

        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
        didChangeState();
    }

    /**
     * Example: loop off at index 0 gives the sentinel and the jukebox stops; loop on with 4 tracks
     * plays index 3.
     */
    public void prev() {
        int index = getPrevIndex();
        if (index == Integer.MAX_VALUE - 1) {
            stop();
        } else {
            playAtIndex(index);
        }
    }

    /**
     * Example: 3 tracks at index 2 with loop off gives the sentinel and stops; loop on plays index
     * 0.
     */
    public void next() {
        int index = getNextIndex();
        if (index == Integer.MAX_VALUE - 1) {
            stop();
        } else {
            playAtIndex(index);
        }
    }

    public BKJukeboxStatus getStatus() {
        if (mAudioPlayer.isPlaying()) {
            return BKJukeboxStatus.Playing;
        } else if (mAudioPlayer.isPaused()) {
            return BKJukeboxStatus.Paused;
        } else {
            return BKJukeboxStatus.Stopped;
        }
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public BKAudioTrack getCurrentTrack() {
        return mCurrentTrack;
    }

    public void setCurrentTime(long time) {
        mAudioPlayer.setCurrentTime(time);
    }

    public long getCurrentTime() {
        return mAudioPlayer.getCurrentTime();
    }

    /**
     * Computed from the player on each call as duration minus elapsed time.
     */
    public long getRemainingTime() {
        return mAudioPlayer.getDuration() - mAudioPlayer.getCurrentTime();
    }

    public long getDuration() {
        return mAudioPlayer.getDuration();
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    public boolean isLoop() {
        return mLoop;
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }

    public boolean repeats() {
        return mRepeats;
    }

    /**
     * Requires a data source; there is no null check, so calling this before setDataSource throws.
     */
    public int getNumberOfTracks() {
        return mDataSource.getNumberOfTracksInJukebox(this);
    }

    public BKAudioTrack getTrackAtIndex(int index) {
        return mDataSource.jukeboxTrackAtIndex(this, index);
    }

    //region Private Methods
    private void startUpdateTimer() {
        // Fires every 100 ms on the main looper; the handler re-checks mUpdateTimer so a message
        // already queued when stopUpdateTimer clears the field does nothing.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    private void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    private void handleUpdateTimer() {
        updateNowPlayingInfo();
    }

    /**
     * Index 0 wraps to the last track only when looping, any other real index steps back by one,
     * and the sentinel stays the sentinel.
     */
    private int getPrevIndex() {
        if (mCurrentIndex == 0) {
            return mLoop ? (getNumberOfTracks() - 1) : Integer.MAX_VALUE - 1;
        } else if (mCurrentIndex != Integer.MAX_VALUE - 1) {
            return mCurrentIndex - 1;
        } else {
            return Integer.MAX_VALUE - 1;
        }
    }

    private int getNextIndex() {
        // getLastIndex treats an empty list as index 0, so with no tracks and current index 0 this
        // returns 0 when looping.
        if (mCurrentIndex == getLastIndex()) {
            return mLoop ? 0 : Integer.MAX_VALUE - 1;
        } else if (mCurrentIndex != Integer.MAX_VALUE - 1) {
            return mCurrentIndex + 1;
        } else {
            return Integer.MAX_VALUE - 1;
        }
    }

    private int getLastIndex() {
        int count = getNumberOfTracks();
        return (count == 0) ? 0 : count - 1;
    }

    private void activateAudioSessionWithHandler(final RunBlock handler) {
        // The duck flag is read fresh at each activation; the given handler runs from the
        // session's completion callback with a null argument.
        boolean duckOthers = mDataSource.shouldDuckOthersWhenPlayForJukebox(this);
        BKAudioSession.activateWithSessionType(BKAudioSession.BKAudioSessionType.Playback,
                duckOthers, this, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        handler.run(null);
                    }
                });
    }

    private void deactivateAudioSession() {
        BKAudioSession.deactivateWithSessionType(BKAudioSession.BKAudioSessionType.Playback, this);
    }

    private void registerRemoteControls() {
    }

    /**
     * Rebuilds the now-playing map on each timer tick, adding title, artist, album and artwork
     * only when non-null, plus the player's duration and elapsed time; with no current track
     * nothing is published.
     */
    private void updateNowPlayingInfo() {
        if (mCurrentTrack == null) {
            return;
        }
        HashMap<String,Object> info = new HashMap<String,Object>();
        if (mCurrentTrack.getTitle() != null) {
            info.put("Title", mCurrentTrack.getTitle());
        }
        if (mCurrentTrack.getArtist() != null) {
            info.put("Artist", mCurrentTrack.getArtist());
        }
        if (mCurrentTrack.getAlbumTitle() != null) {
            info.put("AlbumTitle", mCurrentTrack.getAlbumTitle());
        }
        if (mCurrentTrack.getAlbumImage() != null) {
            info.put("Artwork", new MPMediaItemArtwork(mCurrentTrack.getAlbumImage()));
        }
        info.put("PlaybackDuration", mAudioPlayer.getDuration());
        info.put("ElapsedPlaybackTime", mAudioPlayer.getCurrentTime());
        MPNowPlayingInfoCenter.getDefaultCenter().setNowPlayingInfo(info);
    }

    private void didFirePlayCommand() {
        if (getStatus() == BKJukeboxStatus.Paused) {
            resume();
        }
    }

    private void didFirePauseCommand() {
        if (getStatus() == BKJukeboxStatus.Playing) {
            pause();
        }
    }

    /**
     * Unlike next, the sentinel maps to index 0, so a remote next at the end of the list with loop
     * off wraps to the first track instead of stopping.
     */
    private void didFireNextTrackCommand() {
        int index = getNextIndex();
        playAtIndex((index == Integer.MAX_VALUE - 1) ? 0 : index);
    }

    /**
     * The sentinel maps to the last index, so a remote previous at index 0 without looping jumps
     * to the end of the list.
     */
    private void didFirePreviousTrackCommand() {
        int index = getPrevIndex();
        playAtIndex((index == Integer.MAX_VALUE - 1) ? getLastIndex() : index);
    }

    private void unregisterRemoteControls() {
    }

    private void didChangeState() {
        if (mDelegate != null) {
            mDelegate.jukeboxDidStateChanged(this);
        }
    }
    //endregion

    //region BKAudioPlayer.Delegate methods

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean success) {
        // The success flag is ignored; with repeat on the same index replays, otherwise next
        // advances and stops after the last track unless looping.
        if (mRepeats) {
            playAtIndex(mCurrentIndex);
        } else {
            next();
        }
    }

    //endregion

    //region Control methods

    @Override
    public void audioSessionDidRequestToResignRemoteControl() {
        unregisterRemoteControls();
    }

    @Override
    public BKAudioSession.BKAudioSessionType audioSessionGetCurrentSessionType() {
        // Reports Playback only while the player is playing; paused or stopped reports None.
        return mAudioPlayer.isPlaying() ? BKAudioSession.BKAudioSessionType.Playback : BKAudioSession.BKAudioSessionType.None;
    }

    //endregion

    //region BKAudioSession.Observer methods

    @Override
    public void audioSessionDidActivateWithSessionType(BKAudioSession.BKAudioSessionType sessionType,
                                                       boolean forcePlaybackIfRequired) {
    }

    @Override
    public void audioSessionDidDeactivateWithSessionType(BKAudioSession.BKAudioSessionType sessionType) {
    }

    @Override
    public void audioSessionDidChangeFocusForReason(int reason) {
        // Only a permanent focus loss pauses playback; other focus reasons leave it alone.
        if (reason == AudioManager.AUDIOFOCUS_LOSS && getStatus() == BKJukeboxStatus.Playing) {
            pause();
        }
    }

    //endregion

    //region Release

    public void release() {
        // Counterpart of the constructor's observer registration; it does not stop playback or the
        // update timer.
        BKAppDelegate.getSharedDelegate().removeAudioObserver(this);
    }

    //endregion
}
