/*
 * A message panel with a label and an animated icon on a translucent, rounded content view.
 * Subviews are created in code when there are no XML attributes, or found by tag on inflation.
 * initAttributes then styles the content view, so mContentView must be set by then. initSubviews
 * starts the icon animation only if an animating view exists.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKMessageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIActivityIndicatorView;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusMessageView extends BKMessageView {

    protected UIView mContentView;
    protected UIImageView mAnimatingView;
    protected UIActivityIndicatorView mLoadingView;

    public PapyrusMessageView(Context context) {
        super(context);
    }
    public PapyrusMessageView(Context context, Rect frame) {
        super(context, frame);
    }
    public PapyrusMessageView(Context context, AttributeSet attrs) { super(context, attrs);
    }
    public PapyrusMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        if (attrs == null) {
            // The content view is created here but not added as a child in this method. The label
            // and animating view go through their setters.
            mContentView = new BKView(getContext());
            setMessageLabel(new UILabel(getContext()));
            setAnimatingView(new UIImageView(getContext()));
        }
    }
    @Override
    protected void onInflateView() {
        super.onInflateView();
        mContentView = (UIView)findViewWithTag("contentView", UIView.class);
        setMessageLabel((UILabel)findViewWithTag("messageLabel", UILabel.class));
        setAnimatingView((UIImageView)findViewWithTag("animatingView", UIImageView.class));
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Black at alpha 200 of 255, so whatever lies behind shows through slightly, with corners
        // rounded by 10dp.
        mContentView.setBackgroundColor(Color.argb(200, 0, 0, 0));
        mContentView.setCornerRadius(DisplayUtils.DP2PX(10));
    }
    @Override
    public void initSubviews() {
        super.initSubviews();
        // The animation is started and the loading view hidden only when an animating view exists.
        // Otherwise the loading view keeps its current visibility.
        if (mAnimatingView != null) {
            initAnimatingView();
            if (mLoadingView != null)
                mLoadingView.setHidden(true);
        }
    }

    private void initAnimatingView() {
        // The two resource images are set as the animation frames with a duration of 375, and the
        // animation starts as soon as the subviews are initialized.
        UIImage image1 = UIImage.getResourceImageNamed("bookview_message_icon_00");
        UIImage image2 = UIImage.getResourceImageNamed("bookview_message_icon_01");
        mAnimatingView.setAnimationImages(NSArray.getArrayWithObjects(new UIImage[] { image1, image2 }));
        mAnimatingView.setAnimationDuration(375);
        mAnimatingView.startAnimating();
    }

    // -------------------------------------------------------------------------
    // MARK: - Set Up / Retrieve Views

    public void setContentView(UIView contentView) {
        // Only replaces the reference; the view is not added to the hierarchy or restyled here.
        mContentView = contentView;
    }
    public UIView getContentView() {
        return mContentView;
    }

    public void setLoadingView(UIActivityIndicatorView loadingView) {
        mLoadingView = loadingView;
    }
    public UIActivityIndicatorView getLoadingView() {
        return mLoadingView;
    }

    public void setAnimatingView(UIImageView animatingView) {
        mAnimatingView = animatingView;
    }
    public UIImageView getAnimatingView() {
        return mAnimatingView;
    }

    // -------------------------------------------------------------------------
    // MARK: - Memory Management

    @Override
    public void release() {
        super.release();
    }
}
