/*
 * Puts a view directly into the window manager as its own non-focusable overlay window that the
 * user can drag. addToWindow sizes the view and its content view to a frame and adds the window at
 * that position. Touch moves shift the window by the finger's distance from the touch-down point,
 * clamped to the screen. The resting position is saved when the touch ends or is cancelled. One
 * set of layout params, created in initAttributes, is reused for the first placement and every
 * move.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class FloatingContentView extends BKView {
    protected WindowManager    mWindowManager;
    protected WindowManager.LayoutParams mLayoutParams;

    protected View mContentView;

    protected Point mTouchPoint;
    protected Point mContentOffset;

    public FloatingContentView(Context context) {
        super(context);
    }

    public void initAttributes() {
        super.initAttributes();

        mWindowManager = (WindowManager) BaseKit.getSystemService(Context.WINDOW_SERVICE);

        // FLAG_NOT_FOCUSABLE keeps key input for the windows behind. TRANSLUCENT allows
        // transparent pixels. Top-left gravity makes x and y offsets from the screen's top-left
        // corner.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getLayoutType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    private int getLayoutType() {
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for overlay windows. Earlier
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    public void setContentView(View view) {
        // Each call adds another child, but only the latest view is kept in mContentView.
        addView(view);
        mContentView = view;
    }

    public View getContentView() {
        return mContentView;
    }

    public void addToWindow(Rect frame) {
        float status_height = BaseKit.getStatusBarHeight();

        setFrame(frame);

        if (mContentView != null) {
            // The content view fills the bounds, which have the frame's size at origin zero.
            UIView.setFrame(mContentView, getBounds());
        }

        mLayoutParams.width = (int)frame.width;
        mLayoutParams.height = (int)frame.height;
        mLayoutParams.x = (int)frame.x;
        // The status bar height is subtracted from the frame's y. For example, frame.y 300 with a
        // 24-pixel status bar gives a window y of 276.
        mLayoutParams.y = (int)(frame.y - status_height);

        mWindowManager.addView(this, mLayoutParams);

        // This placed position is the base to which drag offsets are added.
        mContentOffset = new Point(mLayoutParams.x, mLayoutParams.y);
    }

    public void removeFromWindow() {
        mWindowManager.removeView(this);
    }

    /* Touches Management */

    public void touchesBegan(MotionEvent ev) {
        super.touchesBegan(ev);

        mTouchPoint = UIView.getScreenLocation(ev);
    }

    public void touchesMoved(MotionEvent ev) {
        super.touchesMoved(ev);

        Point touchPoint = UIView.getScreenLocation(ev);
        Size screenSize = BaseKit.getScreenSize();

        // The offset is measured from the touch-down point, not from the previous move, so it is
        // added to the saved base position.
        float dx = (touchPoint.x - mTouchPoint.x);
        float dy = (touchPoint.y - mTouchPoint.y);

        // Clamps the window to the screen. For example, on a 1080-wide screen with a 300-wide
        // window, base x 900 plus dx 100 gives 1000, clamped to 780. Negative results clamp to 0.
        mLayoutParams.x = (int) Math.max(mContentOffset.x + dx, 0);
        mLayoutParams.x = (int) Math.min(mLayoutParams.x, screenSize.width - mLayoutParams.width);

        mLayoutParams.y = (int) Math.max(mContentOffset.y + dy, 0);
        mLayoutParams.y = (int) Math.min(mLayoutParams.y, screenSize.height - mLayoutParams.height);

        mWindowManager.updateViewLayout(this, mLayoutParams);
    }

    public void touchesEnded(MotionEvent ev) {
        super.touchesEnded(ev);

        // Saving the final position makes the next drag start where this one left the window.
        mContentOffset = new Point(mLayoutParams.x, mLayoutParams.y);
    }

    public void touchesCancelled(MotionEvent ev) {
        super.touchesCancelled(ev);

        mContentOffset = new Point(mLayoutParams.x, mLayoutParams.y);
    }
}
