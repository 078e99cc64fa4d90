/*
 * Wraps an ExoPlayer instance to play a video URL with optional request headers, reporting
 * preparation and completion to a delegate and keeping an attached view controller's controls
 * current. Loading needs both a URL and a video surface: setVideoURL prepares at once only if a
 * surface is present, and otherwise setSurface prepares the stored URL when a surface arrives. The
 * player's state callbacks mark the video prepared and configure the controller on the first READY
 * after a load. At the end of media they clear play-when-ready. On end or on error they re-enable
 * the idle timer and tell the delegate whether playback succeeded. Playing disables the idle
 * timer, and pausing and stopping enable it again.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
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

import net.jalsavo.papyrus.sbml.Size;

public class AVPlayer implements Player.EventListener {
    
    /**
     * The success flag is true when the media reaches its end and false when the player reports an
     * error.
     */
    public interface Delegate {
        public void playerDidPrepareVideo(AVPlayer player);
        public void playerDidFinishPlayingVideo(AVPlayer player, boolean success);
    };

    private Context mContext;
    private SimpleExoPlayer mMediaPlayer;
    private Uri mURL;
    /**
     * Last URL handed to the player. setSurface compares against it so that a returning surface
     * does not reload the same video, and stop clears it.
     */
    private Uri mPlayingURL;
    private HashMap<String,Object> mHeaders;
    /**
     * True while a non-null surface is attached. setVideoURL uses it to decide whether to prepare
     * at once.
     */
    private boolean mHasSurface;
    /**
     * Set only on the first READY after a load, and cleared by setVideoURL and stop. Until it is
     * set, getDuration and getCurrentTime return 0.
     */
    private boolean mPrepared;
    private AVPlayerViewController mController;
    private float mVolume;
    /**
     * While muted, the player's volume is 0 and mVolume keeps the level to restore.
     */
    private boolean mMuted;
    
    private Delegate mDelegate;

    public AVPlayer()
    {
        mContext = BaseKit.getApplication();

        mMediaPlayer = new SimpleExoPlayer.Builder(mContext).build();
        mMediaPlayer.addListener(this);
        
        // Kept so that unmuting restores the starting volume, or the one setVolume gave later.
        mVolume = mMediaPlayer.getVolume();
    }
    
    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }
    
    public Delegate getDelegate()
    {
        return mDelegate;
    }
    
    public ExoPlayer getMediaPlayer()
    {
        return mMediaPlayer;
    }

    public void setVideoURL(Uri url, HashMap<String,Object> headers)
    {
        mURL = url;
        mHeaders = headers;
        
        if (url != null && mHasSurface) {
            prepareVideo(url, headers);
        }
        else {
            // Without a URL or a surface, the URL is only stored for setSurface to prepare later,
            // and whatever was playing is halted.
            mMediaPlayer.stop(false);
        }
        
        // Cleared after prepareVideo because prepare finishes later. The READY state callback sets
        // it again.
        mPrepared = false;
    }
    
    public Uri getVideoURL()
    {
        return mURL;
    }
    
    public void attachController(AVPlayerViewController controller)
    {
        mController = controller;
        
        // If the video is already prepared, the controller is configured now. Otherwise
        // onPlaybackStateChanged does it at READY.
        if (mPrepared) {
            configureController();
        }
    }

    public void detachController()
    {
        mController = null;
    }

    /*
     * Start or resume playback.
     */
    public void play()
    {
        mMediaPlayer.setPlayWhenReady(true);
        
        if (mController != null) {
            updateController();
        }

        // Keeps the device from idling while the video plays.
        setIdleTimerDisabled(true);
    }

    /*
     * Pause playback. Call play to resume.
     */
    public void pause()
    {
        mMediaPlayer.setPlayWhenReady(false);

        if (mController != null) {
            updateController();
        }

        setIdleTimerDisabled(false);
    }

    /*
     * Stop playback and reset the player.
     */
    public void stop()
    {
        mMediaPlayer.setPlayWhenReady(false);
        
        // Passing true resets the player and drops its media, so mPlayingURL is cleared and the
        // next surface makes setSurface prepare the stored URL again.
        mMediaPlayer.stop(true);
        mPlayingURL = null;

        if (mController != null) {
            updateController();
        }

        mPrepared = false;

        setIdleTimerDisabled(false);
    }
    
    public void seekTo(long msec)
    {
        mMediaPlayer.seekTo((int)msec);
    }

    public void setRate(float rate) 
    {
        // The rate is a speed multiplier; for example, 2 plays twice as fast.
        mMediaPlayer.setPlaybackParameters(new PlaybackParameters(rate));
    }

    /**
     * While muted, the value is only remembered. For example, setMuted(true) then setVolume(0.5f)
     * leaves the player at 0, and setMuted(false) then applies 0.5.
     */
    public void setVolume(float volume)
    {
        mVolume = volume;

        if (!mMuted) {
            mMediaPlayer.setVolume(mVolume);
        }
    }

    public void setMuted(boolean muted)
    {
        mMuted = muted;
        
        if (mMuted) {
            mMediaPlayer.setVolume(0);
        } else {
            mMediaPlayer.setVolume(mVolume);
        }
    }
    
    public boolean isMuted() 
    {
        return mMuted;
    }

    public long getDuration()
    {
        if (mPrepared) {
            return mMediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    public long getCurrentTime()
    {
        if (mPrepared) {
            return mMediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }
    
    /**
     * Reports play-when-ready, not actual rendering, so it is true while buffering or before
     * preparation finishes.
     */
    public boolean isPlaying()
    {
        if (mMediaPlayer.getPlayWhenReady()) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isPrepared()
    {
        return mPrepared;
    }

    public void setSurface(Surface s)
    {
        // onSurfaceTextureDestroyed에서 null이 된다음에 다시 생성되므로 setSurface를 다시 할 필요가 있다.
        mMediaPlayer.setVideoSurface(s);

        if (s != null) {
            // Prepares only when the stored URL differs from the last one prepared, so
            // re-attaching a surface for the same video keeps the loaded media and its position.
            if (mURL != null && !mURL.equals(mPlayingURL)) { 
                prepareVideo(mURL, mHeaders);
            }
            
            mHasSurface = true;
        } else {
            mHasSurface = false;
        }
    }

    protected void prepareVideo(Uri uri, HashMap<String,Object> headers)
    {
        // Builds the source through the header-aware factory, then loads and starts preparing it.
        // The READY state arrives later in onPlaybackStateChanged.
        MediaSource mediaSource = createMediaSourceFactory(mContext, uri, headers).createMediaSource(MediaItem.fromUri(uri));
        mMediaPlayer.setMediaSource(mediaSource);
        mMediaPlayer.prepare();

        mPlayingURL = uri;
    }

    /**
     * Tells the controller the video is ready, then passes its pixel size when the format is
     * known; for example, a 1920x1080 format gives Size(1920, 1080). Callers ensure mController is
     * non-null.
     */
    @SuppressWarnings("deprecation")
    protected void configureController()
    {
        Format format = mMediaPlayer.getVideoFormat();

        mController.didPrepareVideo();
        if (format != null) {
            float width = format.width;
            float height = format.height;
            mController.didUpdateVideoSize(new Size(width, height));
        }
    }

    /**
     * Callers must check that mController is non-null first.
     */
    protected void updateController()
    {
        mController.didRequestToUpdateControl();
    }

    protected void setIdleTimerDisabled(boolean disabled)
    {
        UIApplication.getSharedApplication().setIdleTimerDisabled(disabled);
    }

    private MediaSourceFactory createMediaSourceFactory(
            Context context,
            Uri uri,
            final HashMap<String, Object> headers) {
        
        DataSource.Factory dataSourceFactory =
                createDataSourceFactory(context);
        // With headers, each DataSpec the player requests is given the converted headers. Without
        // headers, the plain factory is used.
        if (headers != null) {
            dataSourceFactory = new ResolvingDataSource.Factory(dataSourceFactory,
                new ResolvingDataSource.Resolver() {
                    @Override
                    public DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException {
                        return dataSpec.withRequestHeaders(NSDictionary.toVariables(headers));
                    }
                });
        }
        DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(dataSourceFactory);

        return factory;
    }

    private DataSource.Factory createDataSourceFactory(Context context) {

        // connect and read timeouts of 8 seconds, cross-protocol redirects allowed
        DefaultHttpDataSourceFactory sourceFactory = new DefaultHttpDataSourceFactory(
                ExoPlayerLibraryInfo.DEFAULT_USER_AGENT,
                8000,
                8000,
                true
        );

        // DefaultDataSourceFactory uses the HTTP factory for network URIs and its own sources for
        // local files, assets and content URIs.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                context,
                sourceFactory
        );

        return dataSourceFactory;
    }

    @Override
    public void onPlaybackStateChanged(int state)
    {
        // Only the first READY after a load configures the controller, sets mPrepared and notifies
        // the delegate. Later READY states, for example after a seek or a rebuffer, just refresh
        // the controls.
        if (state == Player.STATE_READY) {
            if (!mPrepared) {
                if (mController != null) {
                    configureController();
                }

                mPrepared = true;

                if (mDelegate != null) {
                    mDelegate.playerDidPrepareVideo(this);
                }
            }
            
            if (mController != null) {
                updateController();
            }

        } else if (state == Player.STATE_BUFFERING) {
            if (mController != null) {
                updateController();
            }

        } else if (state == Player.STATE_ENDED) {
            // Cleared so that isPlaying reports false once the media has ended.
            mMediaPlayer.setPlayWhenReady(false);

            if (mController != null) {
                updateController();
            }
            
            setIdleTimerDisabled(false);
            
            if (mDelegate != null) {
                mDelegate.playerDidFinishPlayingVideo(this, true);
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e)
    {
        // Play-when-ready and mPrepared are left unchanged here. Only the idle timer and the
        // delegate react.
        setIdleTimerDisabled(false);
        
        if (mDelegate != null) {
            mDelegate.playerDidFinishPlayingVideo(this, false);
        }
    }

    public void release()
    {
        // Releases the underlying ExoPlayer, so this object cannot play afterwards.
        mMediaPlayer.release();
    }
}
