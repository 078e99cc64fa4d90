/*
 * Recognizes a fling in one set direction made with a set number of fingers. onTouchEvent counts
 * the fingers down before passing each event on, and onFling compares that count and the dominant
 * axis of movement with the settings. On a match, the owner's touch is cancelled and the action is
 * invoked. Defaults are a right swipe with one finger.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public class UISwipeGestureRecognizer extends UIGestureRecognizer
{
    private SwipeGestureDirection mDirection;
    private int mNumberOfTouchesRequired;
    private int mPointerCount;

    public UISwipeGestureRecognizer ()
    {
        mDirection = SwipeGestureDirection.RIGHT;
        mNumberOfTouchesRequired = 1;
    }

    public void setDirection (SwipeGestureDirection direction)
    {
        mDirection = direction;
    }

    public SwipeGestureDirection getDirection ()
    {
        return mDirection;
    }

    public void setNumberOfTouchesRequired (int numberOfTouches)
    {
        mNumberOfTouchesRequired = numberOfTouches;
    }

    public int getNumberOfTouchesRequired ()
    {
        return mNumberOfTouchesRequired;
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // Masking removes the pointer index bits, so a second finger arrives as
        // ACTION_POINTER_DOWN.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action)
        {
            case MotionEvent.ACTION_DOWN : {
                // Each new gesture restarts the count at one finger.
                mPointerCount = 1; break;
            }

            case MotionEvent.ACTION_POINTER_DOWN : {
                // The count is updated only when a finger goes down; lifting a finger leaves it
                // unchanged.
                mPointerCount = event.getPointerCount();
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        float diffX = 0, diffY = 0;
        // With either event missing, both distances stay 0, and the vertical branch is taken
        // below.
        if ((e1 != null) && (e2 != null)) {
            diffX = e2.getX() - e1.getX();
            diffY = e2.getY() - e1.getY();
        }

        if (mNumberOfTouchesRequired == mPointerCount)
        {
            // The axis comes from the larger distance and the sign from the velocity. For example,
            // dx = -120, dy = 30 and a negative velocityX count as a LEFT swipe.
            if (Math.abs(diffX) > Math.abs(diffY))
            {
                if (velocityX > 0)
                {
                    if (mDirection == SwipeGestureDirection.RIGHT) {
                        // Cancels the owner's own touch handling before the action runs, so the
                        // swipe is not also treated as an ordinary touch.
                        mOwner.cancelTouchEvent(e2);
                        this.invokeAction();
                        return true;
                    }
                }
                else
                {
                    if (mDirection == SwipeGestureDirection.LEFT) {
                        mOwner.cancelTouchEvent(e2);
                        this.invokeAction();
                        return true;
                    }
                }
            }
            else
            {
                if (velocityY > 0)
                {
                    if (mDirection == SwipeGestureDirection.DOWN) {
                        mOwner.cancelTouchEvent(e2);
                        this.invokeAction();
                        return true;
                    }
                }
                else
                {
                    if (mDirection == SwipeGestureDirection.UP) {
                        mOwner.cancelTouchEvent(e2);
                        this.invokeAction();
                        return true;
                    }
                }
            }
        }

        // The wrong finger count or a different direction leaves the fling unconsumed.
        return false;
    }

    public enum SwipeGestureDirection
    {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }
}
