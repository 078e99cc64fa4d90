/*
 * Adapts an ExoPlayer to the control interface that android.widget.MediaController polls, so the
 * widget's play, pause, seek and progress calls reach the player directly. Each method forwards
 * one call, and the player's long millisecond values are narrowed to int.
 */
package net.jalsavo.papyrus.basekit;


import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Lets an android.widget.MediaController drive an ExoPlayer. Times are in milliseconds.
 */
public class MediaPlayerControl implements android.widget.MediaController.MediaPlayerControl {

    private final ExoPlayer mPlayer;

    public MediaPlayerControl(ExoPlayer player) {
        mPlayer = player;
    }

    @Override
    public void start() {
        mPlayer.play();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    /**
     * 0 while the duration is unknown.
     */
    @Override
    public int getDuration() {
        long duration = mPlayer.getDuration();
        // C.TIME_UNSET is the player's marker for an unknown duration; reporting 0 keeps the
        // widget from reading it as a length.
        return (duration == C.TIME_UNSET) ? 0 : (int) duration;
    }

    @Override
    public int getCurrentPosition() {
        return (int) mPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        mPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mPlayer.getBufferedPercentage();
    }

    @Override
    public boolean canPause() {
        // Pausing is always offered, whatever the player is showing.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Both seek directions depend on the same test, whether the current window can be seeked.
        return mPlayer.isCurrentWindowSeekable();
    }

    @Override
    public boolean canSeekForward() {
        return mPlayer.isCurrentWindowSeekable();
    }

    @Override
    public int getAudioSessionId() {
        // Only a SimpleExoPlayer exposes an audio session id; any other player reports 0.
        return (mPlayer instanceof SimpleExoPlayer) ? ((SimpleExoPlayer) mPlayer).getAudioSessionId() : 0;
    }
}
