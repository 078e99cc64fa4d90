/*
 * Table cell that stores a selected color and offers two setup hooks. Cells built in code run
 * initAttributes, then initSubviews, from the constructor. Cells built with an AttributeSet run
 * them from onFinishInflate instead.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class BKTableViewCell extends UITableViewCell {
    private int mSelectedColor;

    public BKTableViewCell(Context context) {
        super(context);
        initAttributes();
        initSubviews();
    }

    public BKTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTableViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKTableViewCell(Context context, Rect frame) {
        super(context, frame);
        initAttributes();
        initSubviews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initAttributes();
        initSubviews();
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    /**
     * On the code path a subclass override runs from this class's constructor, before the
     * subclass's own field initializers.
     */
    public void initAttributes() {};
    public void initSubviews() {};
}
