/*
 * A cell view with a content view and a selection overlay that fades in when the cell is
 * highlighted. initAttributes looks both subviews up by tag and initSubviews then hides the
 * overlay, so a layout can supply them, while setSelectedView swaps the overlay in code. The
 * editing flag is only stored.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public abstract class BKTileViewCell extends BKView {
    private View mContentView;
    private View mSelectedView;
    private boolean mHighlighted;
    private boolean mEditing;

    public BKTileViewCell(Context context)
    {
        super(context);
    }

    public BKTileViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTileViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTileViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //----------------------------------------------------------------------------------------------
    // Overridden Methods
    //----------------------------------------------------------------------------------------------

    public void initAttributes()
    {
        super.initAttributes();
        // Tags are matched as written, including "contentVIew"; a missing view leaves the field
        // null and the selection effects are skipped.
        mSelectedView = findViewWithTag("selectedView");
        mContentView = findViewWithTag("contentVIew");
    }

    public void initSubviews()
    {
        super.initSubviews();
        // Relies on initAttributes having found the overlay first; it starts fully transparent.
        if (mSelectedView != null)
            mSelectedView.setAlpha(0);
    }

    //----------------------------------------------------------------------------------------------
    // Controlling Cell Selection
    //----------------------------------------------------------------------------------------------

    public void setHighlighted(boolean flag)
    {
        mHighlighted = flag;
        if (mSelectedView != null)
        {
            // Raised above the content first so the fade is drawn over it.
            bringChildToFront(mSelectedView);

            BKAnimator.animateWithDuration(60, new Runnable() {
                @Override
                public void run() {
                    // The block reads the field rather than the argument, so it uses whatever
                    // highlight state is current when it runs.
                    mSelectedView.setAlpha(mHighlighted ? 1 : 0);
                }
            });
        }
    }

    public boolean isHighlighted()
    {
        return mHighlighted;
    }

    public void setEditing(boolean flag)
    {
        mEditing = flag;
    }

    public boolean isEditing()
    {
        return mEditing;
    }

    //----------------------------------------------------------------------------------------------
    // Identifying Your Views
    //----------------------------------------------------------------------------------------------

    public void setContentView(View contentView)
    {
        // Only stores the reference; the view is not added to or removed from the cell.
        mContentView = contentView;
    }

    public View getContentView()
    {
        return mContentView;
    }

    public void setSelectedView(View view)
    {
        if (mSelectedView != null)
            removeView(mSelectedView);

        // The view must be non-null, since its alpha is set below; the old overlay has already
        // been detached.
        mSelectedView = view;
        // A new overlay matches the current state: hidden unless the cell is highlighted, in which
        // case its own alpha is left as is.
        if (!mHighlighted)
            mSelectedView.setAlpha(0);

        addView(mSelectedView);
    }

    public View getSelectedView()
    {
        return mSelectedView;
    }

    public void setSelectedColor(int color)
    {

    }
}
