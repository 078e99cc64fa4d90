/*
 * Plays a frame-by-frame image animation, or shows one still image, from properties read off a
 * Papyrus object, with optional audio, fade-in, delayed start, repeat count, auto-hide, touch
 * actions and drag rotation. setObject reads the properties, builds frame names and images, and
 * loads any missing image in the background. didActivate starts doAnimation, which hands off to
 * startAnimation and then to a main-looper timer that calls animationTimerCallback for each frame.
 * mTimer is both the timer and the "is animating" flag. didDeactivate and release cancel the
 * handler posts, the timer and the audio.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.CGAffineTransform;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSpriteView extends PapyrusObjectView implements BKAudioPlayer.Delegate {
    private HashMap<String, UIImage> mImages;
    private Drawable mImage;
    private Handler mHandler;
    private BKAudioPlayer mAudioPlayer;
    private BKImageView mImageView;
    private ArrayList<String> mImageNames;
    private float mScale;
    private boolean mFadeIn;
    private float mFadeInDuration;
    private String mAudio;
    private String mMotion;
    private float mFs;
    private float mDelay;
    private int mRepeat;
    private boolean mLastFrameIsFirst;
    private boolean mHidesWhenStopped;
    private float mHidesAfterTime;
    private int mFrameCount;
    private int mStep;
    private int mRepeatStep;
    private Timer mTimer;
    private boolean mLazyPlaying;
    private boolean mTouchable;
    private boolean mRotatable;
    private boolean mPlayWhenTouched;
    private boolean mStopWhenTouched;
    private String mActionWhenFinished;
    private String mActionWhenTouched;
    private HashMap<String, Object> mParamsWhenFinished;
    private HashMap<String, Object> mParamsWhenTouched;
    private Point mPreviousPoint;

    /**
     * Size lookup order: content-size, then the image size of the first frame (or of the single
     * filename), then default-image, then default-size. Each step is tried only while the size is
     * still 0×0. For example, filename "bird.png" with frame-count 4 measures "bird_1.png". When
     * frame-count is positive the filename must contain a dot, or chunks[1] throws.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size size = helper.resolveSizeForProperty("content-size");
        if (size.equals(new Size(0, 0))) {
            String filename = helper.valueForProperty("filename");
            int frameCount = NSString.integerValue(helper.valueForProperty("frame-count"));
            if (frameCount > 0) {
                String[] chunks = filename.split("\\.");
                filename = String.format("%s_1.%s", chunks[0], chunks[1]);
                size = PapyrusObjectView.getSizeForImageNamed(filename, helper);
            } else {
                if (filename.length() > 0) {
                    size = PapyrusObjectView.getSizeForImageNamed(filename, helper);
                }
            }
            if (size.equals(new Size(0, 0))) {
                String defaultImage = helper.valueForProperty("default-image");
                if (defaultImage.length() > 0) {
                    size = PapyrusObjectView.getSizeForImageNamed(defaultImage, helper);
                }
                if (size.equals(new Size(0, 0))) {
                    size = helper.resolveSizeForProperty("default-size");
                }
            }
        }
        return size;
    }

    public PapyrusSpriteView(Context context, Rect frame) {
        super(context, frame);
    }

    public void initAttributes() {
        super.initAttributes();
        // One handler carries the lazy-load retry, the start delay and the hide timer, so
        // removeCallbacksAndMessages(null) cancels all of them together.
        mHandler = new Handler();
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
    }

    public void initSubviews() {
        super.initSubviews();
        mImageView = new BKImageView(getContext(), getBounds());
        mImageView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mImageView.setScaleMode(UIView.UIViewContentMode.FIT);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        addView(mImageView);
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        String filename = helper.valueForProperty("filename", "");
        int frameCount = helper.intValueForProperty("frame-count", 0);
        String repeat = helper.valueForProperty("repeat", "1");
        mAudio = helper.valueForProperty("audio", "");
        mFs = helper.floatValueForProperty("fs", 0.2f);
        mDelay = helper.floatValueForProperty("delay", 0);
        mLastFrameIsFirst = helper.boolValueForProperty("last-frame-is-first", false);
        mHidesWhenStopped = helper.boolValueForProperty("hides-when-stopped", false);
        mFadeIn = helper.boolValueForProperty("fadein", false);
        mFadeInDuration = helper.floatValueForProperty("fadein-duration", 0.2f);
        mTouchable = helper.boolValueForProperty("touchable", false);
        mPlayWhenTouched = helper.boolValueForProperty("play-when-touched", false);
        mStopWhenTouched = helper.boolValueForProperty("stop-when-touched", false);
        mHidesAfterTime = helper.floatValueForProperty("hides-after-time", 0);
        mRotatable = helper.boolValueForProperty("rotatable", false);
        mScale = helper.floatValueForProperty("scale", 1);
        mMotion = helper.valueForProperty("motion", "");
        // Frames are named base_1.ext through base_N.ext. For example, "bird.png" with 3 frames
        // gives bird_1.png, bird_2.png and bird_3.png, and setAnimationFrame indexes that list
        // from 0.
        if (frameCount > 0) {
            mFrameCount = frameCount;
            String[] chunks = filename.split("\\.");
            final ArrayList<String> imageNames = new ArrayList<>();
            for (int i = 0; i < mFrameCount; i++) {
                imageNames.add(String.format("%s_%d.%s", chunks[0], i+1, chunks[1]));
            }
            final HashMap<String, UIImage> imageDict = new HashMap<>();
            for (final String imageName : imageNames) {
                UIImage image = getImageNamed(imageName, isImageDownloadable());
                if (image != null) {
                    imageDict.put(imageName, image);
                } else {
                    // A missing frame marks the sprite as lazy. mImages then stays unset until the
                    // first load callback stores the shared map, and doAnimation keeps retrying
                    // until that happens.
                    mLazyPlaying = true;
                    loadImageForName(imageName, new RunBlock() {
                        public void run(Object argument) {
                            UIImage image = (UIImage)argument;
                            imageDict.put(imageName, image);
                            setImages(imageDict);
                        }
                    });
                    // The default image is placed in the map as a placeholder, so the map holds an
                    // entry for every frame name. Because of that, the size check in doAnimation
                    // can pass as soon as any callback has published the map.
                    imageDict.put(imageName, getDefaultImage());
                }
            }
            setImageNames(imageNames);
            if (!mLazyPlaying) {
                setImages(imageDict);
            }
        } else {
            UIImage image = getImageNamed(filename, isImageDownloadable());
            if (image != null) {
                setImage(image);
            } else {
                loadImageForName(filename, new RunBlock() {
                    public void run(Object argument) {
                        setImage((UIImage)argument);
                    }
                });
                // The default image shows until the background load replaces it through setImage.
                setImage(getDefaultImage());
            }
        }
        // "0" means repeat forever
        if (repeat.equals("0")) {
            // Sentinel for endless playback. animationTimerCallback decrements mRepeatStep only on
            // each wrap, so from this value it never reaches 0 in practice.
            mRepeat = 2147483646;
        } else {
            mRepeat = NSString.integerValue(repeat);
        }
        if (mFadeIn) {
            setAlpha(0);
        }
        // These lookups call valueForProperty on this view rather than on the helper. A null
        // action means no params map is read.
        mActionWhenFinished = valueForProperty("action-when-finished", null);
        if (mActionWhenFinished != null) {
            mParamsWhenFinished = paramsForProperty("params-when-finished");
        }
        mActionWhenTouched = valueForProperty("action-when-touched", null);
        if (mActionWhenTouched != null) {
            mParamsWhenTouched = paramsForProperty("params-when-touched");
        }
        // Shows the first frame at once if the images are ready. For a single-image sprite, or
        // while mImages is still null, this does nothing.
        setAnimationFrame(0);
    }

    public void setAudio(String audio) {
        mAudio = audio;
    }

    public void setImage(UIImage image) {
        mImageView.setImage(image);
    }

    public UIImage getImage() {
        return mImageView.getImage();
    }

    public void setImageNames(ArrayList<String> imageNames) {
        mImageNames = imageNames;
    }

    public ArrayList<String> getImageNames() {
        return mImageNames;
    }

    public void setImages(HashMap<String, UIImage> images) {
        mImages = images;
    }

    public void setScaleMode(UIView.UIViewContentMode mode) {
        mImageView.setScaleMode(mode);
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    protected void didActivate() {
        super.didActivate();
        // Only multi-frame sprites animate on activation. Those with play-when-touched wait for
        // touchesEnded instead.
        if (mFrameCount > 0) {
            if (!mPlayWhenTouched) {
                doAnimation();
            }
        }
    }

    protected void didDeactivate() {
        super.didDeactivate();
        // Clears the retry, start-delay and hide posts first, so none of them can restart or hide
        // the sprite after deactivation.
        mHandler.removeCallbacksAndMessages(null);
        stopAnimation();
        stopAudio();
    }

    private void playAudio() {
        String audioPath = getResourcePathWithName(mAudio, "Audios");
        if (audioPath != null) {
            mAudioPlayer.playWithURL(NSURL.getFileURLWithPath(audioPath), BKMediaTime.getFullTime());
        }
    }

    private void stopAudio() {
        mAudioPlayer.stop();
    }

    /**
     * Shows the sprite, applies the base scale, and for "scale-zoom" animates to scale-to over
     * motion-duration seconds. A scale-to of 0 becomes 0.01. The finish block fires
     * action-when-finished with params-when-finished, or with the object's properties under the
     * "finished-" prefix. Returns true only when a motion ran.
     */
    private boolean doMotion() {
        if (mMotion != null) {
            setAlpha(1);
            mImageView.setTransform(CGAffineTransform.makeScale(mScale, mScale));
            if (mMotion.equals("scale-zoom")) {
                float scaleTo = floatValueForProperty("scale-to", 0);
                float motionDuration = floatValueForProperty("motion-duration", 3);
                final float finalScale = (scaleTo == 0) ? 0.01f : scaleTo;
                BKAnimator.animateWithDuration((long)motionDuration*1000, new Runnable() {
                    public void run() {
                        mImageView.setTransform(CGAffineTransform.makeScale(finalScale, finalScale));
                    }
                }, new RunBlock() {
                    public void run(Object argument) {
                        if (mActionWhenFinished.length() > 0) {
                            PapyrusActionParams params;
                            if (mParamsWhenFinished != null) {
                                params = new PapyrusDataActionParams(mParamsWhenFinished);
                            } else {
                                params = new PapyrusObjectActionParams(getObject());
                                params.setPrefix("finished-");
                            }
                            getDelegate().objectViewDidFireAction(PapyrusSpriteView.this, mActionWhenFinished, params);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    private void doAnimation() {
        // Retry shortly while frame images are still being loaded
        if (mLazyPlaying) {
            // The retry is posted before the readiness check, so one more pass runs after
            // mLazyPlaying clears, and that pass starts playback normally.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    doAnimation();
                }
            }, 10);
            if (mImages != null && getImageNames().size() == mImages.size()) {
                mLazyPlaying = false;
            }
            return;
        }
        if (mAudio.length() > 0) {
            playAudio();
        }
        if (mFadeIn) {
            setAlpha(0);
        }
        // The old timer is cancelled before returning to frame 0, so a running timer cannot
        // advance frames during the new start delay.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        setAnimationFrame(0);
        if (mDelay > 0.0f) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    startAnimation();
                }
            }, (long)(mDelay*1000));
        } else {
            startAnimation();
        }
        // The hide delay counts from this call, not from the end of the start delay. For example,
        // delay 1 s and hides-after-time 3 s hide the sprite 2 s after the frames begin.
        if (mHidesAfterTime > 0.0f) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    hideAnimation();
                }
            }, (long)(mHidesAfterTime*1000));
        }
    }

    private void startAnimation() {
        setAlpha(mFadeIn ? 0 : 1);
        if (mFadeIn) {
            // The frame timer starts only in the completion block, so frames stay still while the
            // sprite fades in.
            BKAnimator.animateWithDuration((long)(mFadeInDuration*1000), new Runnable() {
                public void run() {
                    setAlpha(1);
                }
            }, new RunBlock() {
                public void run(Object argument) {
                    tickTimer();
                }
            });
        } else {
            tickTimer();
        }
    }

    private void tickTimer() {
        // Each run restarts at frame 0 with the full repeat count. With the default fs of 0.2 the
        // period is 200 ms per frame.
        mStep = 0;
        mRepeatStep = mRepeat;
        mTimer = TimerUtils.createScheduledTimer((long)(mFs*1000), true, true, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // Messages already queued after the timer was cancelled find mTimer null and are
                // dropped.
                if (mTimer != null) {
                    animationTimerCallback();
                }
            }
        });
    }

    private void stopAnimation() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Both options take effect on every stop, whether it ends the run normally, comes from a
        // touch or comes from deactivation.
        if (mHidesWhenStopped) {
            hideAnimation();
        }
        if (mLastFrameIsFirst) {
            setAnimationFrame(0);
        }
    }

    private void hideAnimation() {
        setAlpha(0);
        setAnimationFrame(0);
    }

    private boolean isAnimating() {
        return mTimer != null;
    }

    /**
     * The repeat count drops by one each time the step wraps past the last frame. Playback stops
     * when it reaches 0. For example, with 3 frames and repeat 2, the frames go 0,1,2,0,1,2 and
     * the stop comes on the next wrap; with repeat 1 they go 0,1,2 and then stop.
     */
    private void animationTimerCallback() {
        if (!isAnimating()) {
            return;
        }
        int step = mStep + 1;
        if (step >= mFrameCount) {
            if (mRepeatStep > 0) {
                mRepeatStep -= 1;
            }
            step = 0;
        }
        if (mRepeatStep != 2147483646 && mRepeatStep == 0) {
            stopAnimation();
            return;
        }
        setAnimationFrame(step);
    }

    private void setAnimationFrame(int step) {
        // This guard keeps single-image sprites (mFrameCount 0) and not-yet-loaded sprites on
        // their current image.
        if (step >= mFrameCount || mImages == null) {
            return;
        }
        mStep = step;
        String imageName = mImageNames.get(step);
        mImageView.setImage(mImages.get(imageName));
    }

    public void touchesBegan(MotionEvent event) {
        super.touchesBegan(event);
        // The touch-down point is kept as the fixed reference for every rotation during this drag.
        mPreviousPoint = UIView.getLocationInView(event, this);
    }

    public void touchesMoved(MotionEvent event) {
        super.touchesMoved(event);
        if (mRotatable) {
            Point point = UIView.getLocationInView(event, this);
            transformSpinnerWithTouchPoint(point);
        }
    }

    public void touchesEnded(MotionEvent event) {
        super.touchesEnded(event);
        // Precedence: a touch action fires if one is set. Otherwise a touch stops a running
        // animation when stop-when-touched is set, or starts a stopped one. Starting goes through
        // startAnimation, so no audio, start delay or hide timer is applied.
        if (mTouchable) {
            if (mActionWhenTouched != null && mActionWhenTouched.length() > 0) {
                PapyrusActionParams params;
                if (mParamsWhenTouched != null) {
                    params = new PapyrusDataActionParams(mParamsWhenTouched);
                } else {
                    params = new PapyrusObjectActionParams(getObject());
                    params.setPrefix("touched-");
                }
                getDelegate().objectViewDidFireAction(this, mActionWhenTouched, params);
            } else if (isAnimating()) {
                if (mStopWhenTouched) {
                    mTimer.cancel();
                    stopAnimation();
                    stopAudio();
                }
            } else {
                startAnimation();
            }
        }
    }

    private void transformSpinnerWithTouchPoint(Point point) {
        // The angle points from the current touch back to the touch-down point. For example, down
        // at (100,100) and now at (0,100) gives atan2(0,100) = 0°, and now at (100,0) gives 90°.
        // Each move replaces the transform instead of adding to it.
        float angle = (float)Math.toDegrees(Math.atan2(mPreviousPoint.y - point.y, mPreviousPoint.x - point.x));
        CGAffineTransform transform = CGAffineTransform.makeRotation(angle);
        setTransform(transform);
    }

    public void release() {
        super.release();
        mHandler.removeCallbacksAndMessages(null);
        stopAudio();
        if (mTimer != null) {
            mTimer.cancel();
        }
        mImageView.setImage(null);
        mImageNames = null;
        mImages = null;
        mAudio = null;
        mMotion = null;
        mActionWhenFinished = null;
        mActionWhenTouched = null;
    }

    // BKAudioPlayer.Delegate
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean flag) {
    }
}
