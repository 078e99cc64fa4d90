/*
 * Turns a held touch into a Begin, Changed, then Ended or Cancelled sequence of action calls.
 * onLongPress starts the gesture, moves report Changed, and up or cancel close it. mIgnoreTouch is
 * cleared on each down and set on up or cancel, so a long press that arrives after the finger
 * lifted is dropped.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public class UILongPressGestureRecognizer extends UIGestureRecognizer {
    private boolean mIgnoreTouch;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mIgnoreTouch = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves change nothing until onLongPress has set Begin.
                if (mState == State.Begin || mState == State.Changed) {
                    mState = State.Changed;
                    invokeAction();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mIgnoreTouch = true;
                if (mState == State.Begin || mState == State.Changed) {
                    mState = State.Cancelled;
                    invokeAction();
                }
                break;

            case MotionEvent.ACTION_UP:
                mIgnoreTouch = true;
                if (mState == State.Begin || mState == State.Changed) {
                    mState = State.Ended;
                    invokeAction();
                }
                break;
        }

        // Every event still reaches the base class, including those handled above.
        return super.onTouchEvent(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mEnabled == false) {
            return;
        }
        // This blocks a late callback from starting a gesture for a touch that has already ended.
        if (mIgnoreTouch) {
            return;
        }
        mState = State.Begin;
        invokeAction();
    }
}
