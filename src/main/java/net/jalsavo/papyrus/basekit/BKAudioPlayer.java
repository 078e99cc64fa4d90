/*
 * Plays a clip of an audio source through an MKAudioPlayer, with the clip's bounds given by a
 * BKMediaTime. Positions kept in mCurrentTime and returned by getCurrentTime are relative to the
 * clip's begin time, and the begin time is added back whenever the underlying player seeks. When
 * the end time is positive, a main-looper timer polls the underlying position, stops playback once
 * it passes the end, and reports success to the delegate. playWithURL or prepareWithURL must set
 * the source before play is useful, and finish and error events from the underlying player are
 * forwarded to this class's delegate.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;

import net.jalsavo.papyrus.basekit.mediakit.MKAudioPlayer;

public class BKAudioPlayer implements MKAudioPlayer.Delegate {

	private Uri                 mURL;
	/**
	 * Clip window; an end time of 0 means no end limit, so no end timer runs and getDuration falls
	 * back to the source duration.
	 */
	protected BKMediaTime       mPlayingTime;
	protected MKAudioPlayer     mAudioPlayer;
	protected Timer             mEndTimer;
	/**
	 * Clip-relative position saved while not playing; play seeks to begin plus this value.
	 */
	private long                mCurrentTime;
	/**
	 * Full source duration, captured when the underlying player reports Running and 0 until then.
	 */
	private long                mDuration;
	private float               mRate;
	private boolean             mMuted;
	/**
	 * True after a new URL is set, so the next play loads that URL instead of resuming.
	 */
	protected boolean           mWaitToPlay;
	private Delegate            mDelegate;

	//
	// BKAudioPlayer.Delegate
	//

	static public interface Delegate {
		void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean flag);
	}

	public Uri getURL() {
		return mURL;
	}

	//
	//
	//

	public BKAudioPlayer() {
		mAudioPlayer = new MKAudioPlayer();
		mAudioPlayer.setDelegate(this);
		mPlayingTime = BKMediaTime.getFullTime();
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public void playWithURL(Uri url, BKMediaTime time) {
		mURL = url;
		mPlayingTime = time;
		// Resets both values so the new source starts at the clip's begin and its duration is
		// unknown until Running.
		mDuration = mCurrentTime = 0;
		mWaitToPlay = true;
		play();
	}

	/**
	 * Same setup as playWithURL but does not start; the next play() loads the URL.
	 */
	public void prepareWithURL(Uri url, BKMediaTime time) {
		mURL = url;
		mPlayingTime = time;
		mDuration = mCurrentTime = 0;
		mWaitToPlay = true;
	}

	public void play() {
		// The load path is taken for a fresh URL or whenever the underlying player is not paused,
		// for example after stop; only a paused player is resumed in place.
		if (mWaitToPlay || ! mAudioPlayer.isPaused()) {
			mAudioPlayer.playWithURL(mURL, null);
			// The seek is queued with a delay of 50 instead of running right after playWithURL; it
			// lands at begin plus the saved offset, e.g. begin 5000 and offset 1200 seek to 6200.
			BaseKit.performBlockAfterDelay(50, new Runnable() {
				@Override
				public void run() {
					mAudioPlayer.seekToTime(mPlayingTime.getBeginTime() + mCurrentTime);
				}
			});

			// 끝 타이머 설정
			if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
				// The null check keeps a second end timer from starting while one already runs.
				startEndTimer();

			}

			mWaitToPlay = false;
		} else {
			// Seeking before resume applies any offset set by setCurrentTime while paused, since
			// that method only stores the value when not playing.
			mAudioPlayer.seekToTime(mPlayingTime.getBeginTime() + mCurrentTime);
			mAudioPlayer.resume();

			// 끝 타이머 설정
			if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
				startEndTimer();
			}
		}
	}

	public void pause() {
		if (mAudioPlayer.isPlaying()) {
			// Stores the clip-relative position, clamped at 0 if the underlying position is before
			// the begin time; position 6200 with begin 5000 stores 1200.
			mCurrentTime = Math.max(mAudioPlayer.getCurrentTime() - mPlayingTime.getBeginTime(), 0);
			mAudioPlayer.pause();

			// 끝 타이머 제거
			if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
				stopEndTimer();
			}
		}
	}

	public void stop() {
		if (! mAudioPlayer.isStopped()) {
			mAudioPlayer.stop();
			// Resetting the offset makes the next play start at the clip's begin.
			mCurrentTime = 0;

			// 끝 타이머 제거
			if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
				stopEndTimer();
			}
		}
	}

	public void setCurrentTime(long time) {
		mCurrentTime = time;
		// When not playing only the stored offset changes; the seek happens on the next play.
		if (mAudioPlayer.isPlaying()) {
			mAudioPlayer.seekToTime(mPlayingTime.getBeginTime() + mCurrentTime);
		}
	}

	public long getCurrentTime() {
		if (mAudioPlayer.isPlaying()) {
			long currentTime = Math.max(mAudioPlayer.getCurrentTime() - mPlayingTime.getBeginTime(), 0);
			return currentTime;
		} else {
			return mCurrentTime;
		}
	}

	public long getDuration() {
		// With no end time the duration is the source duration minus begin, clamped at 0, e.g.
		// 60000 and 5000 give 55000; before Running it is 0.
		if (mPlayingTime.getEndTime() == 0) {
			return Math.max(mDuration - mPlayingTime.getBeginTime(), 0);
		} else {
			return mPlayingTime.getEndTime() - mPlayingTime.getBeginTime();
		}
	}

	public boolean isPlaying() {
		if (mAudioPlayer.isPlaying())
			return true;
		else
			return false;
	}
	public boolean isPaused() {
		if (mAudioPlayer.isPaused())
			return true;
		else
			return false;
	}
	public boolean isStopped() {
		if (mAudioPlayer.isStopped())
			return true;
		else
			return false;
	}

	public void mute() {
		mAudioPlayer.setMuted(true);
	}
	public void unmute() {
		mAudioPlayer.setMuted(false);
	}
	public boolean isMuted() {
		return mAudioPlayer.isMuted();
	}

	public void setVolume(float volume) {
		mAudioPlayer.setVolume(volume);
	}

	public void setRate(float rate) {
		mAudioPlayer.setRate(rate);
	}
	public float getRate() {
		return mAudioPlayer.getRate();
	}

	public void setIndexSeekingEnabled(boolean enabled) {
		mAudioPlayer.setIndexSeekingEnabled(enabled);
	}
	public boolean isIndexSeekingEnabled() {
		return mAudioPlayer.isIndexSeekingEnabled();
	}

	private void startEndTimer() {
		// The handler runs on the main looper, so handleEndTimer, stop and the delegate call
		// happen on the main thread; the null check drops ticks that arrive after stopEndTimer
		// cleared the field.
		mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				if (mEndTimer != null) {
					handleEndTimer();
				}
			}
		});
	}

	private void stopEndTimer() {
		mEndTimer.cancel();
		mEndTimer = null;
	}

	private void handleEndTimer() {
		// Compares the absolute end time with the underlying absolute position; stop() also
		// cancels this timer because the end time is positive and mEndTimer is set.
		if (mPlayingTime.getEndTime() < mAudioPlayer.getCurrentTime()) {
			stop();
			if (mDelegate != null) {
				mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, true);
			}
		}
	}

	//
	// MKAudioPlayer.Delegate
	//

	public void audioPlayerDidChangeState(MKAudioPlayer player, MKAudioPlayer.State state) {
		// The duration is read only on the Running state.
		if (state == MKAudioPlayer.State.Running) {
			mDuration = mAudioPlayer.getDuration();
		}
	}

	public void audioPlayerDidFinishPlaying(MKAudioPlayer player) {
		if (mDelegate != null) {
			mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, true);
		}
	}

	public void audioPlayerDidOccurError(MKAudioPlayer player, int error) {
		if (mDelegate != null) {
			// Errors reach the delegate as a finish with flag false.
			mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, false);
		}
	}

	//
	//
	//

	public void release() {
		// The timer is cancelled first so no later tick touches the released player.
		if (mEndTimer != null) {
			stopEndTimer();
		}
		mAudioPlayer.release();
	}
}
