/*
 * Shows a per-second countdown in an image view. startWithSecond resets the count and runs
 * countDown. Each tick asks the delegate for that second's image, swaps it into the image view
 * around the same center, reposts itself one second later on the Handler and then decrements. At
 * zero it clears the counting flag and tells the delegate, so the next posted tick stops the
 * chain. The delegate and image view are used on every tick, so both must be set before starting.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKCountDownView extends BKView {

    public interface Delegate {
        UIImage countDownViewGetImageForSecond(BKCountDownView countDownView, int second);
        void countDownViewDidReachToZero(BKCountDownView countDownView);
    }

    private Delegate mDelegate;
    /**
     * Next second to show; it is decremented after each tick, so between ticks it is one below the
     * second on screen.
     */
    private int mCurrentSecond;
    /**
     * Cleared by cancel or on reaching zero; every tick checks it first and stops the chain when
     * it is false.
     */
    private boolean mCounting;
    private UIImageView mImageView;
    private boolean mBlinksImage;
    /**
     * Created on the constructing thread's looper, so ticks run on that thread; startWithSecond
     * clears its queue to drop an older chain.
     */
    private final Handler mHandler = new Handler();

    public BKCountDownView(Context context) {
        super(context);
    }

    public BKCountDownView(Context context, Rect rect) {
        super(context, rect);
    }

    public BKCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKCountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setImageView(UIImageView imageView) {
        mImageView = imageView;
    }

    public UIImageView getImageView() {
        return mImageView;
    }

    /**
     * Starting again while a count runs replaces it, because pending ticks are removed first and
     * two one-second chains never interleave. For 3, the view shows 3 at once, then 2, 1 and 0 a
     * second apart.
     */
    public void startWithSecond(int second) {
        mHandler.removeCallbacksAndMessages(null);
        mCurrentSecond = second;
        mCounting = true;
        countDown();
    }

    /**
     * Only clears the flag; a tick already posted still runs once, sees the flag and returns
     * without touching the image.
     */
    public void cancel() {
        mCounting = false;
    }

    private void countDown() {
        // A negative start second returns here at once, so nothing is shown and the delegate never
        // hears of zero.
        if (!mCounting || mCurrentSecond < 0) return;

        // Reach to zero
        if (mCurrentSecond <= 0) {
            // At zero the delegate is told before the zero image is set, and the flag is now
            // false, so the tick posted below is the last one.
            didReachToZero();
        }

        // Update image
        updateImageForSecond(mCurrentSecond);

        // Animate
        {
            AnimationSet animationSet = new AnimationSet(false);

            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(200);
            animationSet.addAnimation(animation);

            animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setStartOffset(700);
            animation.setDuration(300);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        // Repeat count down
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countDown();
            }
        }, 1000);

        mCurrentSecond--;
    }

    private void updateImageForSecond(int second) {
        // The delegate must return a non-null image, since its size becomes the frame.
        UIImage image = mDelegate.countDownViewGetImageForSecond(this, second);

        // The center is read before the frame is replaced and then restored, so images of
        // different sizes stay centered on the same point.
        Point center = mImageView.getCenter();
        mImageView.setImage(image);
        mImageView.setFrame(new Rect(image.getSize()));
        mImageView.setCenter(center);
    }

    private void didReachToZero() {
        mCounting = false;
        mDelegate.countDownViewDidReachToZero(this);
    }
}
