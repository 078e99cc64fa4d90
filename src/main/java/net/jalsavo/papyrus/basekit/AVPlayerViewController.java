/*
 * Shows an AVPlayer's video in a TextureView placed inside a content view, sized by the scale
 * mode, with a MediaController for playback controls. The texture view's surface is wrapped in a
 * Surface and handed to the player when it becomes available, then taken back and released when it
 * is destroyed. setPlayer passes an existing surface to a newly set player. The player calls back
 * didPrepareVideo, didUpdateVideoSize and didRequestToUpdateControl. A new video size, a new scale
 * mode, and each layout of the content view all recompute the texture view's frame, centred in the
 * content bounds.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class AVPlayerViewController extends UIViewController 
        implements TextureView.SurfaceTextureListener {

    /**
     * When null, getContext falls back to this controller itself, and loadView uses the
     * superclass's content view.
     */
    private Context mContext;

    private TextureView mTextureView;
    private UIView mContentView;
    private Surface mSurface;
    private UIView.UIViewContentMode mScaleMode;

    private MediaController mMediaController;
    private MediaPlayerControl mPlayerControl;
    private boolean mShowsPlaybackControls;
    private AVPlayer mPlayer;
    /**
     * Null until the player reports a size. Until then, layoutTextureView does nothing.
     */
    private Size mVideoSize;
    
    public AVPlayerViewController(Context context)
    {
        mContext = context;
        
        loadView(null);
    }
    
    protected void loadView(Bundle savedInstanceState)
    {
        // With a context, builds its own transparent, auto-resizing content view. Without one, the
        // superclass loads and supplies the content view.
        if (mContext != null) {
            mContentView = new UIView(mContext);
            // flexible width | flexible height
            mContentView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            mContentView.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            super.loadView(savedInstanceState);
        }
        
        mTextureView = new TextureView(getContext());
        mTextureView.setSurfaceTextureListener(this);
        getContentView().addView(mTextureView);
        
        // Keep the texture view fitted to the video area whenever the content view is laid out.
        getContentView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutTextureView();
            }
        });
        
        mScaleMode = UIView.UIViewContentMode.FIT;
        mShowsPlaybackControls = true;
    }
    
    protected UIView getContentView()
    {
        if (mContentView != null) {
            return mContentView;
        } else {
            return super.getContentView();
        }
    }

    public void setPlayer(AVPlayer player)
    {
        // Switching players first takes the surface and controller away from the old player so it
        // stops drawing here. Setting null only does that detach and leaves the existing
        // MediaController in place.
        if (mPlayer != null && mPlayer != player) {
            mPlayer.setSurface(null);
            mPlayer.detachController();
        }
        mPlayer = player;
        
        if (mPlayer != null) {
            mPlayer.attachController(this);
            
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }

            // Each call builds a fresh MediaController, including when the same player is set
            // again.
            configureMediaController(mPlayer);
        }
    }
    
    public AVPlayer getPlayer()
    {
        return mPlayer;
    }
    
    public void setScaleMode(UIView.UIViewContentMode scaleMode)
    {
        mScaleMode = scaleMode;
        
        layoutTextureView();
    }
    
    public UIView.UIViewContentMode getScaleMode()
    {
        return mScaleMode;
    }
    
    public void setShowsPlaybackControls(boolean showsPlaybackControls)
    {
        mShowsPlaybackControls = showsPlaybackControls;
        
        if (mMediaController != null) {
            mMediaController.setVisibility(mShowsPlaybackControls ? View.VISIBLE : View.GONE);
        }
    }
    
    public boolean showsPlaybackControls()
    {
        return mShowsPlaybackControls;
    }
    
    // Player
    
    public void didPrepareVideo()
    {
        if (mMediaController != null) {
            mMediaController.setEnabled(true);
        }
    }
    
    public void didUpdateVideoSize(Size videoSize)
    {
        mVideoSize = videoSize;
        
        layoutTextureView();
    }
    
    public void didRequestToToggleControl()
    {
        if (mMediaController != null) {
            mMediaController.toggle();
        }
    }

    public void didRequestToUpdateControl()
    {
        if (mMediaController != null) {
            mMediaController.update();
        }
    }
    
    // Internal
    
    protected void configureMediaController(AVPlayer player)
    {
        // The controls drive the player's ExoPlayer directly and are anchored to the content view.
        // Their visibility follows mShowsPlaybackControls.
        mMediaController = new MediaController(getContext());
        mPlayerControl = new MediaPlayerControl(player.getMediaPlayer());
        mMediaController.setMediaPlayer(mPlayerControl);
        mMediaController.setAnchorView(getContentView());
        mMediaController.setVisibility(mShowsPlaybackControls ? View.VISIBLE : View.GONE);
        mMediaController.setEnabled(true);
    }
    
    protected void layoutTextureView()
    {
        if (mVideoSize != null) {
            Size videoSize = getVideoSizeForScaleMode(
                    mVideoSize,
                    getContentView().getBounds(),
                    mScaleMode);
            // For example, FIT with bounds 1000x500 and a 1920x1080 video gives 888.9x500 at an
            // offset of 55.6, 0. FILL with the same inputs gives 1000x562.5 at 0, -31.25, so the
            // texture extends past the top and bottom.
            float ox = (getContentView().getBounds().width - videoSize.width) / 2;
            float oy = (getContentView().getBounds().height - videoSize.height) / 2;
            UIView.setFrame(mTextureView, new Rect(ox, oy, videoSize.width, videoSize.height));
        }
    }
    
    protected Size getVideoSizeForScaleMode(
            Size videoSize,
            Rect bounds,
            UIView.UIViewContentMode scaleMode)
    {
        if (scaleMode == UIView.UIViewContentMode.FIT) {
            return getSizeAspectFit(bounds, videoSize);
        }

        if (scaleMode == UIView.UIViewContentMode.FILL) {
            return getSizeAspectFill(bounds, videoSize);
        }

        // Any mode other than FIT or FILL stretches the video to the full bounds.
        return bounds.size();
    }

    // Utility
    
    protected Context getContext()
    {
        if (mContext != null) {
            return mContext;
        }
        else {
            return AVPlayerViewController.this;
        }
    }

    // TextureView.SurfaceTextureListener
    
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // Stored so that a player set later through setPlayer also receives it.
        mSurface = new Surface(surface);
        
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }
    
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // The player gives up the surface before it is released, so it does not draw into a
        // released Surface.
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

    /**
     * Fits the whole video inside the area. The width is first matched to the full height, then
     * the video is shrunk to the full width if that overflows.
     */
    private static Size getSizeAspectFit(Rect areaRect, Size sourceSize) {
        
        float srcRatio = sourceSize.width / sourceSize.height;
        float dstWidth = areaRect.height * srcRatio;
        float dstHeight = areaRect.height;
        
        if (dstWidth > areaRect.width) {
            dstWidth = areaRect.width;
            dstHeight = dstWidth / srcRatio;
        }
        
        return new Size(dstWidth, dstHeight);
    }

    /**
     * Covers the whole area. The width is first matched to the full height, then the video is
     * grown to the full width if it falls short, so one side may overflow.
     */
    private static Size getSizeAspectFill(Rect areaRect, Size sourceSize) {

        float srcRatio = sourceSize.width / sourceSize.height;
        float dstWidth = areaRect.height * srcRatio;
        float dstHeight = areaRect.height;
        
        if (dstWidth < areaRect.width) {
            dstWidth = areaRect.width;
            dstHeight = dstWidth / srcRatio;
        }
        
        return new Size(dstWidth, dstHeight);
    }
    
    @Override
    public void release()
    {
        super.release();
        
        if (mMediaController != null) {
            // Hides the playback controls along with the superclass cleanup.
            mMediaController.setVisibility(View.GONE);
        }
    }
}
