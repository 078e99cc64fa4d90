/*
 * Fires its action when a tap matches both the required tap count and the required number of
 * pointers, with one tap and one pointer by default. It checks single taps in the detector's
 * confirmed-single-tap callback and double taps in its double-tap callback.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public class UITapGestureRecognizer extends UIGestureRecognizer {

    private int mNumberOfTapsRequired;
    private int mNumberOfTouchesRequired;

    public UITapGestureRecognizer() {
        super();
        mNumberOfTapsRequired = 1;
        mNumberOfTouchesRequired = 1;
    }

    public void setNumberOfTapsRequired(int numberOfTapsRequired) {
        mNumberOfTapsRequired = numberOfTapsRequired;
        // The double-tap listener is registered only when the count is set to 2; no other value
        // except 1 matches either callback.
        if (mNumberOfTapsRequired == 2) {
            mGestureDetector.setOnDoubleTapListener(this);
        }
    }

    public int getNumberOfTapsRequired() {
        return mNumberOfTapsRequired;
    }

    public void setNumberOfTouchesRequired(int numberOfTouchesRequired) {
        mNumberOfTouchesRequired = numberOfTouchesRequired;
    }

    public int getNumberOfTouchesRequired() {
        return mNumberOfTouchesRequired;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // On a match, the owner's touch event is cancelled before the action runs, and true
        // reports the tap as consumed.
        if (mNumberOfTouchesRequired == e.getPointerCount() && mNumberOfTapsRequired == 1) {
            mOwner.cancelTouchEvent(e);
            invokeAction();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mNumberOfTouchesRequired == e.getPointerCount() && mNumberOfTapsRequired == 2) {
            mOwner.cancelTouchEvent(e);
            invokeAction();
            return true;
        }
        return false;
    }
}
