/*
 * Declares the touch, focus and responder-chain contract for views: whether to accept touches, the
 * phases of a touch, taking or giving up first-responder status, and the next responder to ask.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public interface UIResponder
{
    boolean shouldReceiveTouch       ();

    void    handleTouchEvent         (MotionEvent event);

    void    touchesBegan             (MotionEvent event);

    void    touchesMoved             (MotionEvent event);

    void    touchesEnded             (MotionEvent event);

    void    touchesCancelled         (MotionEvent event);

    void    cancelTouchEvent         (MotionEvent event);

    // methods for keyboard manipulation

    boolean resignFirstResponder     ();

    boolean becomeFirstResponder     ();

    // event related methods

    UIResponder getNextResponder      ();

    boolean isUserInteractionEnabled();
}
