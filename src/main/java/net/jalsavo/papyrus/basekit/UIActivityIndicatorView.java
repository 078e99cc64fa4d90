/*
 * A ProgressBar spinner placed like a fixed-frame view. The style passed in picks a square side
 * length, setCenter turns a centre point into a frame stored in UIView.UILayoutParams, and the
 * autoresizing mask is kept whenever the frame changes. startAnimating makes the spinner
 * indeterminate and visible; stopAnimating turns that off and hides it only if hidesWhenStopped is
 * set.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

@SuppressWarnings("unused")
public class UIActivityIndicatorView extends ProgressBar {

    public static final int STYLE_NORMAL = android.R.attr.progressBarStyleInverse;
    public static final int STYLE_LARGE = android.R.attr.progressBarStyleLargeInverse;
    public static final int STYLE_SMALL = android.R.attr.progressBarStyleSmallInverse;

    private int mIndicatorStyle;
    private boolean mHidesWhenStopped;

    public UIActivityIndicatorView(Context context, int style) {
        super(context, null, style);
        mIndicatorStyle = style;
    }

    public void setCenter(Point center) {
        float sideLength = this.getSizeForIndicatorStyle(mIndicatorStyle);
        // Left and top are the centre minus half the side, truncated to whole pixels: side 60 and
        // centre (100.7, 100) give 70 and 70.
        float left = (int)(center.x - sideLength / 2.0f);
        float top = (int)(center.y - sideLength / 2.0f);
        this.setLayoutParams(new Rect(left, top, sideLength, sideLength));
    }

    public void setHidden(boolean flag) {
        // INVISIBLE keeps the view's layout space, unlike the GONE used by stopAnimating.
        this.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
    }

    public void setAutoresizingMask(int autoresizingMask) {
        if (!(this.getLayoutParams() instanceof UIView.UILayoutParams)) {
            // Without UILayoutParams, a zero frame is installed first so the mask has somewhere to
            // be stored.
            this.setLayoutParams(new UIView.UILayoutParams(new Rect(0.0f, 0.0f, 0.0f, 0.0f)));
        }
        ((UIView.UILayoutParams)this.getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    /**
     * Returns 0 when the view has no UILayoutParams.
     */
    public int getAutoresizingMask() {
        int autoresizingMask = 0;
        if (this.getLayoutParams() instanceof UIView.UILayoutParams) {
            autoresizingMask = ((UIView.UILayoutParams)this.getLayoutParams()).autoresizingMask;
        }
        return autoresizingMask;
    }

    public void startAnimating() {
        this.setIndeterminate(true);
        this.setVisibility(View.VISIBLE);
    }

    public void stopAnimating() {
        this.setIndeterminate(false);
        if (mHidesWhenStopped) {
            this.setVisibility(View.GONE);
        }
    }

    public void setHidesWhenStopped(boolean hidesWhenStopped) {
        mHidesWhenStopped = hidesWhenStopped;
    }

    public boolean hidesWhenStopped() {
        return mHidesWhenStopped;
    }

    protected void setLayoutParams(Rect frame) {
        UIView.UILayoutParams layoutParams = new UIView.UILayoutParams(frame);
        if (this.getLayoutParams() instanceof UIView.UILayoutParams) {
            // Carries the old mask over, since the new layout params would otherwise replace it.
            layoutParams.autoresizingMask = ((UIView.UILayoutParams)this.getLayoutParams()).autoresizingMask;
        }
        this.setLayoutParams(layoutParams);
    }

    protected float getSizeForIndicatorStyle(int style) {
        float sideLength = 0.0f;
        // Only the large and small inverse styles pick 40 and 20; every other style, STYLE_NORMAL
        // included, gets 30.
        if (style == android.R.attr.progressBarStyleLargeInverse) {
            sideLength = DisplayUtils.DP2PX(40.0f);
        } else if (style == android.R.attr.progressBarStyleSmallInverse) {
            sideLength = DisplayUtils.DP2PX(20.0f);
        } else {
            sideLength = DisplayUtils.DP2PX(30.0f);
        }
        return sideLength;
    }

}
