/*
 * Wraps Android's ScaleGestureDetector so a pinch fires the recognizer's action on each scale
 * update. Touches reach the detector only while enabled and, when a delegate is set, only if it
 * accepts the touch. The last event is saved before those checks so onScale can cancel it on the
 * owner.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class UIPinchGestureRecognizer extends UIGestureRecognizer implements ScaleGestureDetector.OnScaleGestureListener {
    private ScaleGestureDetector mScaleGestureDetector;

    public UIPinchGestureRecognizer() {
        mScaleGestureDetector = new ScaleGestureDetector(BaseKit.getApplication(), this);
    }

    public float getScale() {
        // Because onScale returns true, the detector measures each factor from the previous
        // update, so 1.1 means the span grew by a tenth since the last action.
        return mScaleGestureDetector.getScaleFactor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Saved even when the touch is then refused.
        mLastEvent = e;

        if (mEnabled == false) {
            return false;
        }

        if (mDelegate != null) {
            if (mDelegate.gestureRecognizerShouldReceiveTouch(this, e) == false) {
                return false;
            }
        }

        return mScaleGestureDetector.onTouchEvent(e);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each scale step first cancels the owner's handling of the last event, then runs the
        // action.
        mOwner.cancelTouchEvent(mLastEvent);
        this.invokeAction();

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to send onScale updates.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
