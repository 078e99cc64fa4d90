/*
 * Stores a page count and a current page and keeps one image view child per page. Changing the
 * count removes every dot view and builds a new set; setting the current page only stores the
 * number. Each dot view gets a zero-sized frame here.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

public class UIPageControl extends UIView {
    /**
     * Created in onCreateView; after each rebuild it holds exactly mNumberOfPages views, the same
     * ones added as children.
     */
    private ArrayList<UIImageView> mPageDotViews;
    private int mNumberOfPages;
    private int mCurrentPage;

    //----------------------------------------------------------------------------------------------
    // Lifecycle

    public UIPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIPageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UIPageControl(Context context) {
        super(context);
    }

    public UIPageControl(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        mPageDotViews = new ArrayList<UIImageView>();
    }

    //----------------------------------------------------------------------------------------------
    // Public Routines

    public void setNumberOfPages(int numberOfPages) {
        // Setting the same count again skips the rebuild, so going from 3 to 3 keeps the three
        // existing views.
        boolean dirty = (numberOfPages != mNumberOfPages);

        mNumberOfPages = numberOfPages;
        if (dirty) {
            this.reloadPageDotViews();
        }
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public void setCurrentPage(int currentPage) {
        // Stored as given; no dot view changes in response.
        mCurrentPage = currentPage;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    //----------------------------------------------------------------------------------------------
    // Private Routines

    private void reloadPageDotViews() {
        //
        // Remove the current page dot views.
        //
        for (UIImageView pageDotView : mPageDotViews) {
            // Old views are detached before the list is cleared, so going from 5 pages to 2 leaves
            // 2 dot views, not 7.
            pageDotView.removeFromSuperview();
        }
        mPageDotViews.clear();

        //
        // Make the new page dot views.
        //
        int n = mNumberOfPages;
        // A count of zero or below adds no views.
        for (int i = 0; i < n; ++i) {
            UIImageView pageDotView = new UIImageView(this.getContext(), new Rect(0.0f, 0.0f, 0.0f, 0.0f));
            this.addView(pageDotView);
            mPageDotViews.add(pageDotView);
        }
    }
}
