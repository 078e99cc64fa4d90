/*
 * Page control that draws each page indicator as an image, using active and inactive dot images,
 * an optional fixed dot size and a spacing. reloadPageDots collects one image view per subview
 * after the page count changes. layoutPageDots centres those image views as a row, and
 * updatePageDots gives the current page the active image. setCurrentPage and touches refresh the
 * images. The image, size and spacing setters only store values, which take effect on the next
 * reload, layout or update.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKPageControl extends UIPageControl {

    private UIImage mActivePageDot;
    private UIImage mInactivePageDot;
    private Size mPageDotSize;
    private float mPageDotSpacing;

    protected ArrayList<UIImageView> mDotImageViews;

    /* constructors */

    public BKPageControl(Context context) {
        super(context);
        this.initAttributes();
        // Views built in code initialize here; the attribute constructors defer it to
        // onFinishInflate.
        this.initSubviews();
    }

    public BKPageControl(Context context, Rect frame) {
        super(context, frame);
        this.initAttributes();
        this.initSubviews();
    }

    public BKPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPageControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.initAttributes();
        this.initSubviews();
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // A zero size means layoutPageDots uses the active dot image's size.
        mPageDotSize = new Size(0, 0);
    }

    /* public methods */

    public void initAttributes() {
        mDotImageViews = new ArrayList<UIImageView>();
    }

    public void initSubviews() {
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        this.layoutPageDots();
    }

    @Override
    public void setNumberOfPages(int pages) {
        super.setNumberOfPages(pages);
        // Runs after super, so the dot list is rebuilt from the subviews as they stand once the
        // page count has changed.
        this.reloadPageDots();
    }

    @Override
    public void setCurrentPage(int page) {
        super.setCurrentPage(page);
        this.updatePageDots();
    }

    public void setActivePageDot(UIImage image) {
        mActivePageDot = image;
    }

    public UIImage getActivePageDot() {
        return mActivePageDot;
    }

    public void setInactivePageDot(UIImage image) {
        mInactivePageDot = image;
    }

    public UIImage getInactivePageDot() {
        return mInactivePageDot;
    }

    public void setPageDotSize(Size size) {
        mPageDotSize = size;
    }

    public Size getPageDotSize() {
        return mPageDotSize;
    }

    public void setPageDotSpacing(float pageDotSpacing) {
        mPageDotSpacing = pageDotSpacing;
    }

    public float getPageDotSpacing() {
        return mPageDotSpacing;
    }

    /* protected methods */

    /*
     * Collects a dot image view for each subview, replacing the content of
     * subviews that are not image views with a new UIImageView.
     */
    protected void reloadPageDots() {
        mDotImageViews.clear();
        for (View view : this.getSubviews()) {
            if (!(view instanceof UIImageView)) {
                // Non-image subviews must be ViewGroups: their background and children are
                // cleared, and a fitted image view filling their bounds becomes their content.
                UIImageView dotImageView = new UIImageView(this.getContext(), UIView.getBounds(view));
                dotImageView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
                dotImageView.setContentMode(UIView.UIViewContentMode.FIT);
                view.setBackgroundColor(0x00000000);
                ViewGroup group = (ViewGroup) view;
                UIView.removeAllSubviews(group);
                UIView.addView(group, dotImageView);
                mDotImageViews.add(dotImageView);
            } else {
                mDotImageViews.add((UIImageView) view);
            }
        }
        // Layout and images are refreshed straight away so the new dot views match the current
        // size, spacing and page.
        this.layoutPageDots();
        this.updatePageDots();
    }

    protected void layoutPageDots() {
        // Example: 3 pages with 10-wide dots and spacing 5 give 3×10 + 5×2 = 40, so in a 100-wide
        // control x starts at 30 and the dots sit at 30, 45 and 60. Math.max keeps the spacing
        // term at zero when there are no pages.
        Size pageDotSize = mPageDotSize.equals(new Size(0,0))
                ? UIImage.safeImage(mActivePageDot).getSize()
                : mPageDotSize;
        float pageDotsWidth = (pageDotSize.width * this.getNumberOfPages()) + (mPageDotSpacing * Math.max(this.getNumberOfPages() - 1, 0));
        float x = (this.getBounds().width - pageDotsWidth) / 2.0f;
        float y = (this.getBounds().height - pageDotSize.height) / 2.0f;
        // The width comes from getNumberOfPages, but positions go to every collected dot view, so
        // the row is centred only when the two counts match.
        for (int i = 0; i < mDotImageViews.size(); ++i) {
            UIImageView dotImageView = mDotImageViews.get(i);
            dotImageView.setFrame(new Rect(x, y, pageDotSize.width, pageDotSize.height).round());
            x += pageDotSize.width + mPageDotSpacing;
        }
    }

    protected void updatePageDots() {
        for (int i = 0; i < mDotImageViews.size(); ++i) {
            UIImageView pageDot = mDotImageViews.get(i);
            // Matched by index, so a current page outside the list leaves every dot inactive.
            if (i == this.getCurrentPage()) {
                pageDot.setImage(mActivePageDot);
            } else {
                pageDot.setImage(mInactivePageDot);
            }
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        super.touchesEnded(event);
        // Refreshes the images after the base class handles the touch, so the active dot follows
        // any page change the touch made.
        this.updatePageDots();
    }
};
