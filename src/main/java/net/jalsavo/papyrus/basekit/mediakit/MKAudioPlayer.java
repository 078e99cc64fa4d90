/*
 * Wraps a SimpleExoPlayer built on the app's Application context to play one audio URL at a time,
 * and passes its playback events on to an optional Delegate. Each playWithURL call builds a fresh
 * media source chain, adding request headers when variables are given and MP3 index seeking when
 * enabled, and then starts playback at once. pause, resume and stop only toggle or reset the
 * player's play-when-ready flag, and isPlaying, isPaused and isStopped combine that flag with
 * mStartPlaying. setVolume and setMuted share mVolume, so unmuting restores the last level set.
 * release must be the last call.
 */
package net.jalsavo.papyrus.basekit.mediakit;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.ResolvingDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;

public class MKAudioPlayer implements Player.EventListener {

	/**
	 * Values sent to audioPlayerDidChangeState: IDLE maps to Ready, the first READY after each
	 * playWithURL maps to Running, and BUFFERING maps to Buffering.
	 */
	public enum State {
		Ready,
		Running,
		Buffering,
		Stopped,
		Error
	}

	public final static int ERROR_SOURCE = 0; // 잘못된 URL 혹은 Network상태가 좋지 않은 경우
	public final static int ERROR_RENDERER = 1; // 오디오 셋업 에러 혹은 디코딩 에러
	public final static int ERROR_UNEXPECTED = 2;
	public final static int ERROR_REMOTE = 3;
	public final static int ERROR_OUT_OF_MEMORY = 4;
	public final static int ERROR_TIMEOUT = 5;

	public interface Delegate {
		void audioPlayerDidChangeState(MKAudioPlayer player, State state); // state: [ Ready, Running, Buffering ]
		void audioPlayerDidFinishPlaying(MKAudioPlayer player);
		void audioPlayerDidOccurError(MKAudioPlayer player, int error); // error: ExoPlaybackException type
	}

	protected SimpleExoPlayer mAudioPlayer;
	protected Context mContext;
	protected float mVolume;
	private boolean mIndexSeekingEnabled;
	private boolean mMuted;
	/**
	 * True from playWithURL until stop, and still true after the track ends, so a finished track
	 * reads as paused rather than stopped.
	 */
	protected boolean mStartPlaying;
	/**
	 * Set by the first STATE_READY after playWithURL so that Running is reported only once per
	 * start; playWithURL and stop clear it.
	 */
	protected boolean mPrepared;
	private Delegate mDelegate;

	public MKAudioPlayer() {
		super();

		Application application = BaseKit.getApplication();
		mContext = application;

		mAudioPlayer = new SimpleExoPlayer.Builder(application).build();
		// All state and error callbacks then arrive through onPlaybackStateChanged and
		// onPlayerError.
		mAudioPlayer.addListener(this);

		// The player's starting volume, or the one setVolume gave later, is kept here so that
		// unmuting can restore it. Within this class it is read only by setMuted.
		mVolume = mAudioPlayer.getVolume();
	}

	//--------------------------------------------------------------------------------
	//
	// MARK: - Public Accessor
	//
	//--------------------------------------------------------------------------------

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public Delegate getDelegate() {
		return mDelegate;
	}

	//--------------------------------------------------------------------------------
	//
	// MARK: - Play controls
	//
	//--------------------------------------------------------------------------------

	public void playWithURL(Uri url, HashMap<String, Object> variables) {
		// The factory is rebuilt on every call, so setIndexSeekingEnabled and the variables map
		// affect only URLs played after they are set.
		MediaSourceFactory mediaSourceFactory = createMediaSourceFactory(mContext, url, variables);
		MediaSource mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(url));
		mAudioPlayer.setMediaSource(mediaSource);
		mAudioPlayer.prepare();
		mAudioPlayer.setPlayWhenReady(true);
		mStartPlaying = true;
		// Cleared so that the next STATE_READY is reported to the delegate as Running.
		mPrepared = false;
	}

	public void pause() {
		// Only clears play-when-ready; the media stays loaded, and isPaused turns true because
		// mStartPlaying is left set.
		mAudioPlayer.setPlayWhenReady(false);
	}

	public void resume() {
		mAudioPlayer.setPlayWhenReady(true);
	}

	public void stop() {
		mAudioPlayer.setPlayWhenReady(false);
		// stop(true) also resets the player and drops the media source, so resume cannot restart
		// playback; playWithURL must be called again.
		mAudioPlayer.stop(true);
		mStartPlaying = false;
		mPrepared = false;
	}

	public boolean isPlaying() {
		// Also true while buffering, because only the flag is checked: mStartPlaying true with
		// play-when-ready true gives true even before any audio is heard.
		return mStartPlaying && mAudioPlayer.getPlayWhenReady();
	}

	public boolean isPaused() {
		return mStartPlaying && !mAudioPlayer.getPlayWhenReady();
	}

	public boolean isStopped() {
		return !mStartPlaying;
	}


	public void seekToTime(long timeMs) {
		mAudioPlayer.seekTo(timeMs);
	}

	public long getDuration() {
		return mAudioPlayer.getDuration();
	}

	public long getCurrentTime() {
		return mAudioPlayer.getCurrentPosition();
	}

	public void setMuted(boolean muted) {
		// The level is kept in mVolume while muted: setVolume(0.5f) then setMuted(true) sets the
		// player to 0, and setMuted(false) applies 0.5 again.
		mMuted = muted;
		if(mMuted) {
			mAudioPlayer.setVolume(0f);
		} else {
			mAudioPlayer.setVolume(mVolume);
		}
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void setVolume(float volume) {
		mVolume = volume;
		if(!mMuted) {
			mAudioPlayer.setVolume(volume);
		}
	}

	public void setRate(float rate) {
		// Pitch is fixed at 1.0, so only speed changes; a rate of 1.5 plays half again as fast at
		// the original pitch.
		mAudioPlayer.setPlaybackParameters(new PlaybackParameters(rate, 1.0f));
	}

	public float getRate() {
		return mAudioPlayer.getPlaybackParameters().speed;
	}

	public void setIndexSeekingEnabled(boolean indexSeekingEnabled) {
		// Read only when playWithURL builds its factory.
		mIndexSeekingEnabled = indexSeekingEnabled;
	}

	public boolean isIndexSeekingEnabled() {
		return mIndexSeekingEnabled;
	}

	//--------------------------------------------------------------------------------
	//
	// MARK: - MediaSourceFactory & DataSource factories
	//
	//--------------------------------------------------------------------------------

	private MediaSourceFactory createMediaSourceFactory(Context context, Uri url, final HashMap<String, Object> variables) {
		DataSource.Factory dataSourceFactory = createDataSourceFactory(context);
		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

		if(variables != null) {
			ResolvingDataSource.Factory resolvableFactory = new ResolvingDataSource.Factory(dataSourceFactory, new ResolvingDataSource.Resolver() {
				@Override
				public DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException {
					// The headers are rebuilt from variables each time a request is resolved, not
					// once when the factory is made.
					Map<String, String> map = NSDictionary.toVariables(variables);
					DataSpec newDataSpec = dataSpec.withRequestHeaders(map);
					return newDataSpec;
				}
			});
			dataSourceFactory = resolvableFactory;
		}

		if(mIndexSeekingEnabled) {
			// Mp3Extractor builds a time-to-byte index as the stream is read, so seeks in MP3s
			// that have no seek table are precise.
			extractorsFactory.setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING);
		}

		MediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory);
		return mediaSourceFactory;
	}

	private DataSource.Factory createDataSourceFactory(Context context) {
		// The arguments are the user agent, a connect timeout and a read timeout of 8000 ms each,
		// and permission to follow redirects between http and https.
		DefaultHttpDataSourceFactory defaultHttpDataSourceFactory = new DefaultHttpDataSourceFactory(ExoPlayerLibraryInfo.DEFAULT_USER_AGENT, 8000, 8000, true);
		DataSource.Factory defaultDataSourceFactory = new DefaultDataSourceFactory(context, defaultHttpDataSourceFactory);
		return defaultDataSourceFactory;
	}

	//--------------------------------------------------------------------------------
	//
	// MARK: - implements Player.EventListener
	//
	//--------------------------------------------------------------------------------

	@Override
	public void onPlaybackStateChanged(int state) {
		if(state == Player.STATE_READY) {
			// Later READY transitions, such as the end of a rebuffer, send no callback.
			if(!mPrepared) {
				mPrepared = true;
				if(mDelegate != null) {
					mDelegate.audioPlayerDidChangeState(this, State.Running);
				}
			}
		} else if(state == Player.STATE_BUFFERING) {
			if(mDelegate != null) {
				mDelegate.audioPlayerDidChangeState(this, State.Buffering);
			}
		} else if(state == Player.STATE_ENDED) {
			// With play-when-ready cleared after the end, isPlaying is false and isPaused is true,
			// while mStartPlaying stays set.
			mAudioPlayer.setPlayWhenReady(false);
			if(mDelegate != null) {
				mDelegate.audioPlayerDidFinishPlaying(this);
			}
		} else if(state == Player.STATE_IDLE) {
			if(mDelegate != null) {
				// IDLE is reached before prepare, after stop and after a playback error, and each
				// of these is reported as Ready.
				mDelegate.audioPlayerDidChangeState(this, State.Ready);
			}
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		if(mDelegate != null) {
			// The ExoPlaybackException type code is passed on unchanged.
			mDelegate.audioPlayerDidOccurError(this, error.type);
		}
	}

	public void release() {
		// The wrapped player is not rebuilt, so this instance should get no further calls.
		mAudioPlayer.release();
	}
}
