/*
 * Wraps a Lottie animation view that fills this view. It loads animation JSON from a file URL on a
 * background thread, or hands a remote URL to the player directly. It also keeps a paused flag
 * beside the player's own animating state. loadWithURL records the current URL, and the
 * main-thread completion applies the JSON only while that URL is still current, so unload() or a
 * later load discards the stale result. Playback state is reported by combining the paused flag
 * with isAnimating().
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;

import net.jalsavo.papyrus.sbml.Rect;

public class BKLottieView extends BKView {

    protected LottieAnimationView mAnimationView;
    protected boolean mPaused;

    /**
     * Current source URL; null after unload(), which also makes a file read still in progress be
     * dropped when it completes.
     */
    private Uri mURL;

    public BKLottieView(Context context) {
        super(context);
    }

    public BKLottieView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKLottieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        this.setBackgroundColor(0x00000000);
        // The view is transparent and ignores touches, so it only displays the animation.
        this.setUserInteractionEnabled(false);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mAnimationView = new LottieAnimationView(this.getContext());
        UIView.setFrame(mAnimationView, this.getBounds());
        UIView.setAutoresizingMask(mAnimationView, UIView.UIViewAutoresizingFlexibleSize);
        mAnimationView.setBackgroundColor(0x00000000);
        // Integer.MAX_VALUE marks looping: repeats() is true only for exactly this count, so a new
        // view loops by default.
        mAnimationView.setRepeatCount(Integer.MAX_VALUE);
        mAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(mAnimationView);
    }

    public void loadWithURL(final Uri URL) {
        // File URLs are read as text in the background and loaded as JSON;
        // other URLs are handed to the animation view directly.
        mURL = URL;

        if (NSURL.isFileURL(URL)) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    // This reads the argument, not the field, so it uses the URL passed to this
                    // call.
                    final String jsonText = getStringOfContentsOfFileURL(URL);
                    if (jsonText != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // unload() or another load may have changed the URL while the file
                                // was being read; in that case the JSON is dropped. The path is
                                // passed as Lottie's cache key.
                                if (URL.equals(mURL)) {
                                    mAnimationView.setAnimationFromJson(jsonText, mURL.getPath());
                                }
                            }
                        });
                    }
                }
           });
        } else if (mURL != null) {
            // A null URL that is not treated as a file URL loads nothing and leaves mURL null.
            mAnimationView.setAnimationFromUrl(mURL.toString());
        }
    }

    public void unload() {
        mAnimationView.cancelAnimation();
        mURL = null;
    }

    public Uri getURL() {
        return mURL;
    }

    public void setRepeats(boolean repeats) {
        if (repeats) {
            mAnimationView.setRepeatCount(Integer.MAX_VALUE);
        } else {
            mAnimationView.setRepeatCount(0);
        }
    }

    public boolean repeats() {
        return (mAnimationView.getRepeatCount() == Integer.MAX_VALUE);
    }

    public void play() {
        mAnimationView.playAnimation();
        mPaused = false;
    }

    public void pause() {
        mAnimationView.pauseAnimation();
        mPaused = true;
    }

    public void stop() {
        mAnimationView.cancelAnimation();
        mPaused = false;
    }

    public boolean isPlaying() {
        // pause() sets mPaused, so a paused animation reads as neither playing nor stopped; play()
        // and stop() clear the flag.
        return (mAnimationView.isAnimating() && !mPaused);
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isStopped() {
        return (!mAnimationView.isAnimating() && !mPaused);
    }

    /**
     * Reads the file at the asset-manager path for the URL first; when no path is found, reads the
     * URL's contents through NSString. A null result makes loadWithURL skip loading.
     */
    protected String getStringOfContentsOfFileURL(Uri fileURL) {
        String inputPath = BKAssetManager.getPathAtFileURL(fileURL);
        if (inputPath != null) {
            return BKAssetManager.getStringWithContentsOfFile(inputPath);
        } else {
            return NSString.getStringWithContentsOfURL(fileURL);
        }
    }
};
