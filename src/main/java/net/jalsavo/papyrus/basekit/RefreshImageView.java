/*
 * Draws a circular progress spinner on a coloured, shadowed circle. setProgress maps a fraction to
 * the spinner's arc, opacity, rotation and arrow, startAnimation and stopAnimation spin it freely,
 * and animation start and end are passed on to one listener.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

public class RefreshImageView extends AppCompatImageView {

    private static final int SHADOW_ELEVATION = 4;

    protected CircularProgressDrawable mProgressDrawable;
    protected Animation.AnimationListener mListener;

    public RefreshImageView(Context context, int color) {
        super(context);

        this.initCircleImage(color);
        this.initProgressDrawable();
    }

    protected void initCircleImage(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        // The shadow elevation is 4 scaled by the display density.
        ViewCompat.setElevation(this, DisplayUtils.getDensity() * SHADOW_ELEVATION);
        ViewCompat.setBackground(this, circle);
    }

    protected void initProgressDrawable() {
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(this.getContext());
        progressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
        // Starts fully transparent, so nothing shows until setProgress raises the alpha.
        progressDrawable.setAlpha(0);
        this.setImageDrawable(progressDrawable);
        mProgressDrawable = progressDrawable;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Recolours the circle's paint instead of replacing the background, so the oval and its
        // shadow stay; with any other background the call does nothing.
        if (this.getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable)this.getBackground()).getPaint().setColor(color);
        }
    }

    public void startAnimation() {
        mProgressDrawable.start();
    }

    public void stopAnimation() {
        mProgressDrawable.stop();
    }

    public void setProgress(float progress) {
        // For progress 0.2 the arc ends at 0.1, alpha is (int)(0.3 * 255) = 76 and the arrow scale
        // is 0.3; the arc end reaches its 0.8 cap and alpha reaches 255 at progress 2/3.
        mProgressDrawable.setStartEndTrim(0, Math.min(1.5f * progress - 0.2f, 0.8f));
        mProgressDrawable.setAlpha((int)(Math.min(1.5f * progress, 1.0f) * 255.0f));
        mProgressDrawable.setProgressRotation(progress);
        if (progress > 0.1f) {
            mProgressDrawable.setArrowScale(Math.min(3.0f * (progress - 0.1f), 1.0f));
            mProgressDrawable.setArrowEnabled(true);

        } else {
            mProgressDrawable.setArrowEnabled(false);
        }
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (mListener != null) {
            // The listener receives the animation currently set on this view.
            mListener.onAnimationStart(this.getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (mListener != null) {
            mListener.onAnimationEnd(this.getAnimation());
        }
    }

}
