/*
 * A list row view with a transparent text label that fills the cell and truncates at the tail, an
 * optional background view placed beneath the other subviews, a reuse identifier, and a stored
 * height that replaces the measured height.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class UITableViewCell extends UIView {

    private UILabel mTextLabel;
    private UILabel mDetailTextLabel;
    private UIImageView mImageView;
    private View mBackgroundView;
    private String mReuseIdentifier;
    private float mHeightThatFits;

    public UITableViewCell(Context context) {
        super(context);
    }

    public UITableViewCell(Context context, Rect bounds) {
        super(context, bounds);
    }

    public UITableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UITableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // The label is created at the cell's bounds, and its flexible autoresizing keeps it the
        // same size as the cell.
        mTextLabel = new UILabel(getContext(), getBounds());
        // Flexible width and height
        mTextLabel.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mTextLabel.setBackgroundColor(0x00000000);
        mTextLabel.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.TruncatingTail);
        addView(mTextLabel);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height is always the stored height, whatever the parent's spec says, and it
        // is zero until setHeightThatFits is called.
        setMeasuredDimension(getMeasuredWidth(), (int)mHeightThatFits);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Reports every touch as not handled by the cell.
        return false;
    }

    public void setReuseIdentifier(String reuseIdentifier) {
        mReuseIdentifier = reuseIdentifier;
    }

    public String getReuseIdentifier() {
        return mReuseIdentifier;
    }

    public void setHeightThatFits(float heightThatFits) {
        mHeightThatFits = heightThatFits;
    }

    public UILabel getTextLabel() {
        return mTextLabel;
    }

    public UILabel getDetailTextLabel() {
        return mDetailTextLabel;
    }

    public UIImageView getImageView() {
        return mImageView;
    }

    public void setBackgroundView(View backgroundView) {
        // The old background is removed first; the new one is inserted at index 0 so it draws
        // beneath the label. Passing null only removes the old one.
        if (mBackgroundView != null) {
            UIView.removeFromSuperview(mBackgroundView);
        }
        if (backgroundView != null) {
            addView(backgroundView, 0);
        }
        mBackgroundView = backgroundView;
    }

    public View getBackgroundView() {
        return mBackgroundView;
    }
}
