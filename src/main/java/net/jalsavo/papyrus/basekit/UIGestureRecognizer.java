/*
 * Base gesture recognizer that wraps an Android GestureDetector with this object as its listener.
 * The owner forwards touches to onTouchEvent, which keeps a copy of the latest event for
 * getNumberOfTouches and getLocationInView. It then checks the enabled flag and the delegate
 * before passing the event to the detector. Every detector callback shown returns false or does
 * nothing, so subclasses decide what counts as a gesture and call invokeAction, which runs the
 * target's named method through a Handler.
 */
package net.jalsavo.papyrus.basekit;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;

import net.jalsavo.papyrus.sbml.Point;

public class UIGestureRecognizer implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{

    public void setOwner(UIResponder owner)
    {
        mOwner = owner;
    }

    public UIResponder getOwner()
    {
        return mOwner;
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    /**
     * Reads the copied event, so onTouchEvent must have run at least once; mLastEvent starts null.
     */
    public int getNumberOfTouches()
    {
        return mLastEvent.getPointerCount();
    }

    /**
     * The owner must be a View, or this cast fails.
     */
    public View getView()
    {
        return (View) mOwner;
    }

    public State getState()
    {
        return mState;
    }

    /**
     * Only one pair is kept, so a second call replaces the first. The action must name a public
     * method that takes a UIGestureRecognizer.
     */
    public void addTargetWithAction(Object target, String action)
    {
        mTarget = target;
        mAction = action;
    }

    public Point getLocationInView(View view)
    {
        return UIView.getLocationInView(mLastEvent, view);
    }

    // Delegate
    public static interface Delegate
    {
        boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event);
    }

    protected UIResponder mOwner;
    protected Delegate mDelegate;
    protected GestureDetector mGestureDetector = new GestureDetector(BaseKit.getApplication(), this);
    protected MotionEvent mLastEvent;
    private Object mTarget;
    private String mAction;
    /**
     * A Handler created with no Looper argument binds to the constructing thread's Looper, so
     * actions run on that thread.
     */
    private Handler mActionHandler = new Handler();
    protected boolean mEnabled = true;
    protected State mState = State.Possible;

    protected void invokeAction()
    {
        if ((mTarget != null) && (mAction != null))
        {
            try
            {
                // The method lookup happens right away, and a missing method only prints a stack
                // trace with nothing posted. The invocation is posted, so it runs after the
                // current touch dispatch returns.
                final Method method = mTarget.getClass().getMethod(mAction, UIGestureRecognizer.class);

                mActionHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            method.invoke(mTarget, UIGestureRecognizer.this);
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        // The previous copy is recycled before it is replaced. The copy is taken before the
        // enabled and delegate checks, so location queries reflect even rejected events.
        if (mLastEvent != null)
            mLastEvent.recycle();
        mLastEvent = MotionEvent.obtain(event);
        if (!mEnabled)
            return false;
        if (mDelegate != null)
        {
            if (!mDelegate.gestureRecognizerShouldReceiveTouch(this, event))
            {
                return false;
            }
        }
        // Returns whether the detector consumed the event; with the default callbacks below
        // returning false, this is usually false.
        return mGestureDetector.onTouchEvent(event);
    }

    public static enum State
    {
        /**
         * mState starts at Possible, and nothing in this class changes it.
         */
        Possible, Begin, Changed, Ended, Cancelled, Failed;
    }

    /**
     * These defaults report every event as unhandled; subclasses override the callbacks their
     * gesture needs.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
}
