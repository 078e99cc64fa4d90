/*
 * Lays out a vertical list of sections, each with an optional header and rows, inside a child
 * scroll view, and creates views only for the slots that overlap the visible area. reloadData asks
 * the data source for section and row counts and fills parallel slot lists with nulls. It then
 * asks the delegate for every header and row height to get the total content height, and loads the
 * visible views. Each layout pass and scroll callback walks the heights again, fetching views that
 * came into view and releasing views that left it. Row insertion and deletion edit the slots and
 * counts, then redo heights, content size and loading. A single-finger tap on a loaded cell is
 * reported to the delegate as a selection.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class UITableView extends UIView implements UIScrollView.Delegate {

    /**
     * Mutable pair that locates a row within a section; the insert and delete sorts order these by
     * section first, then by row.
     */
    public static class IndexPath {
        public int section;
        public int row;

        public IndexPath(int section, int row) {
            this.section = section;
            this.row = row;
        }
    }

    /**
     * Both lists are null until buildSectionAndCells runs, and destroySectionAndCells sets them
     * back to null; a null slot means that header or row has no view loaded.
     */
    protected ArrayList<UIView> mSections;
    protected ArrayList<ArrayList<UIView>> mCellsArrays;

    /**
     * These lists run parallel to the view slots; a zero height means the slot is skipped, so it
     * is never loaded and adds nothing to the content height.
     */
    protected ArrayList<Float> mSectionHeights;
    protected ArrayList<ArrayList<Float>> mCellsHeights;

    protected UIScrollView mScrollView;
    protected int mNumberOfSections;
    /**
     * These counts come from the data source, and insert and delete keep them in step with the
     * sizes of the row slot lists.
     */
    protected ArrayList<Integer> mNumbersOfCells;
    /**
     * Sum of all header and row heights, recomputed by recalcSectionAndCellsRect.
     */
    protected float mContentHeight;

    private DataSource mDataSource;
    private Delegate mDelegate;
    /**
     * Cell under the finger when a touch began; it is cleared when the touch ends or is cancelled.
     */
    protected UIView mTouchedCell;

    /**
     * Read only by dequeueReusableCellWithIdentifier.
     */
    private UIView mReusableCell;

    public UITableView(Context context) {
        super(context);
    }

    public UITableView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UITableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Every header and cell is added to this scroll view rather than to the table, so frames
        // are in content coordinates and move with the content offset.
        mScrollView = new UIScrollView(getContext(), getBounds());
        // Flexible width and height
        mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(0x00000000);
        // Registering the table as the scroll delegate lets scrollViewDidScroll drive loading and
        // unloading.
        mScrollView.setDelegate(this);
        addView(mScrollView);
    }

    protected void layoutSubviews() {
        super.layoutSubviews();

        // Before the first reloadData no slot lists exist, so a layout pass only loads views after
        // data has been built.
        if (mCellsArrays != null) {
            loadVisibleSectionAndCells();
            appearVisibleSectionAndCells();
        }
    }

    private void loadVisibleSectionAndCells() {
        // Visible area in content coordinates: the origin is the content offset and the size is
        // the table bounds. For example, offset y 300 with height 400 covers y 300 to 700.
        Rect visibleRect = new Rect(getContentOffset().x, getContentOffset().y, getBounds().width, getBounds().height);
        // Running top edge of the next header or row; it advances only for items with nonzero
        // height.
        float currentY = 0;
        float sectionWidth = getBounds().width;
        for (int section = 0; section < mNumberOfSections; section++) {
            // Header
            float sectionHeight = mSectionHeights.get(section);
            UIView headerView = mSections.get(section);
            // A zero-height header is neither positioned nor counted, and a view already held in
            // its slot is left as it is.
            if (sectionHeight != 0) {
                Rect headerRect = new Rect(0, currentY, sectionWidth, sectionHeight);
                currentY += sectionHeight;
                // Example: a 44-high header at y 0 does not meet a visible area starting at 300,
                // so its view is released if one is loaded.
                if (headerRect.intersects(visibleRect)) {
                    // A view that is already loaded keeps its view and has its frame updated. Only
                    // empty slots are fetched.
                    if (headerView == null) {
                        loadHeaderForSection(section, headerRect);
                    } else {
                        UIView.setFrame(headerView, headerRect);
                    }
                }
                else {
                    if (headerView != null) {
                        unloadHeaderForSection(section);
                    }
                }
            }

            // Cells
            int numberOfCells = mNumbersOfCells.get(section);
            ArrayList<Float> cellHeights = mCellsHeights.get(section);
            ArrayList<UIView> cells = mCellsArrays.get(section);
            for (int row = 0; row < numberOfCells; row++) {
                float cellHeight = cellHeights.get(row);
                UIView cell = cells.get(row);
                if (cellHeight != 0) {
                    Rect cellRect = new Rect(0, currentY, sectionWidth, cellHeight);
                    currentY += cellHeight;
                    // Example: after a 44 header and rows of 50, row 5 spans 294 to 344 and
                    // overlaps 300 to 700, so it is fetched or repositioned.
                    if (cellRect.intersects(visibleRect)) {
                        if (cell == null) {
                            loadCellForIndexPath(new IndexPath(section, row), cellRect);
                        } else {
                            UIView.setFrame(cell, cellRect);
                        }
                    } else {
                        if (cell != null) {
                            unloadCellForIndexPath(new IndexPath(section, row));
                        }
                    }
                }
            }
        }
    }

    /**
     * Called after every loading pass; its body is empty.
     */
    private void appearVisibleSectionAndCells() {
        // Do nothing
    }

    private void loadHeaderForSection(int section, Rect frame) {
        // The data source may return null, in which case the slot stays empty and is asked for
        // again on the next pass in which the header is visible.
        UIView headerView = mDataSource.tableViewGetViewForHeaderInSection(this, section);
        if (headerView != null) {
            UIView.setFrame(headerView, frame);
            mScrollView.addView(headerView);
            // Storing the view makes later passes reposition it rather than fetch it again.
            mSections.set(section, headerView);
        }
    }

    private void unloadHeaderForSection(int section) {
        View headerView = mSections.get(section);
        if (headerView != null) {
            // Views of type UIViewBase are released before they are detached from the scroll view.
            if (headerView instanceof UIViewBase) {
                ((UIViewBase)headerView).release();
            }
            mScrollView.removeView(headerView);
            // Nulling the slot marks the header as unloaded, so a later pass fetches a fresh view.
            mSections.set(section, null);
        }
    }

    private void loadCellForIndexPath(IndexPath indexPath, Rect frame) {
        // As with headers, a null cell leaves the slot empty and is requested again on a later
        // visible pass.
        UIView cell = mDataSource.tableViewGetCellForRowAtIndexPath(this, indexPath);
        if (cell != null) {
            UIView.setFrame(cell, frame);
            mScrollView.addView(cell);
            ArrayList<UIView> cells = mCellsArrays.get(indexPath.section);
            cells.set(indexPath.row, cell);
        }
    }

    private void unloadCellForIndexPath(IndexPath indexPath) {
        ArrayList<UIView> cells = mCellsArrays.get(indexPath.section);
        if (cells != null) {
            View cell = cells.get(indexPath.row);
            if (cell != null) {
                if (cell instanceof UIViewBase) {
                    ((UIViewBase)cell).release();
                }
                mScrollView.removeView(cell);
                cells.set(indexPath.row, null);
            }
        }
    }

    /**
     * Must be set before reloadData, which calls the data source without a null check.
     */
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    /**
     * recalcSectionAndCellsRect calls the delegate without a null check, so reloadData, insert and
     * delete need a delegate; scroll and touch forwarding do check for null.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setContentOffset(Point offset) {
        mScrollView.setContentOffset(offset);
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    /**
     * Sorts the caller's list in place in ascending order, so each index refers to the row's final
     * position. Example: inserting rows 2 and 3 into a section of 5 puts a slot at 2 and then at
     * 3, and the old rows 2 to 4 move to 4 to 6.
     */
    public void insertRowsAtIndexPaths(ArrayList<IndexPath> indexPaths) {
        // Sort
        Collections.sort(indexPaths, new Comparator<IndexPath>() {
            @Override
            public int compare(IndexPath lhs, IndexPath rhs) {
                if (lhs.section < rhs.section)
                    return -1;
                else if (lhs.section > rhs.section)
                    return 1;
                else {
                    if (lhs.row < rhs.row)
                        return -1;
                    else if (lhs.row > rhs.row)
                        return 1;
                    else
                        return 0;
                }
            }
        });

        // Update index
        for (IndexPath indexPath : indexPaths) {
            // The row may equal the current size to append; a larger index throws
            // IndexOutOfBoundsException.
            mCellsArrays.get(indexPath.section).add(indexPath.row, null);
            int numberOfCell = mNumbersOfCells.get(indexPath.section);
            mNumbersOfCells.set(indexPath.section, numberOfCell + 1);
        }

        // All heights are requested again because rows after each insertion have moved.
        recalcSectionAndCellsRect();
        updateContentSize();
        // Existing cells get new frames, and new null slots are fetched if they are visible.
        loadVisibleSectionAndCells();
        appearVisibleSectionAndCells();
    }

    /**
     * Indices refer to positions before deletion. The list is sorted ascending and then walked
     * from the end; for example, removing rows 1 and 3 drops 3 first, so row 1 is still at index
     * 1. A repeated path removes two adjacent rows.
     */
    public void deleteRowsAtIndexPaths(ArrayList<IndexPath> indexPaths) {
        // Sort
        Collections.sort(indexPaths, new Comparator<IndexPath>() {
            @Override
            public int compare(IndexPath lhs, IndexPath rhs) {
                if (lhs.section < rhs.section)
                    return -1;
                else if (lhs.section > rhs.section)
                    return 1;
                else {
                    if (lhs.row < rhs.row)
                        return -1;
                    else if (lhs.row > rhs.row)
                        return 1;
                    else
                        return 0;
                }
            }
        });

        // Update index, starting from the last row so earlier indices stay valid
        for (int index = indexPaths.size() - 1; index >= 0; index--) {
            IndexPath indexPath = indexPaths.get(index);
            // The view is released and removed from the scroll view before its slot is dropped, so
            // no loaded view loses its slot.
            unloadCellForIndexPath(indexPath);
            mCellsArrays.get(indexPath.section).remove(indexPath.row);
            int numberOfCell = mNumbersOfCells.get(indexPath.section);
            mNumbersOfCells.set(indexPath.section, numberOfCell - 1);
        }

        recalcSectionAndCellsRect();
        updateContentSize();
        loadVisibleSectionAndCells();
        appearVisibleSectionAndCells();
    }

    public void reloadData() {
        // Reloading always returns to the top of the content.
        mScrollView.setContentOffset(new Point(0,0));

        // Earlier views are released only if slot lists were built before.
        if (mCellsArrays != null) {
            destroySectionAndCells();
        }

        // The order matters: heights need the counts built here, content size needs the summed
        // height, and loading needs both heights and slots.
        buildSectionAndCells();
        recalcSectionAndCellsRect();
        updateContentSize();
        loadVisibleSectionAndCells();
        appearVisibleSectionAndCells();
    }

    private void recalcSectionAndCellsRect() {
        // The height lists are rebuilt from scratch with one delegate call per header and per row,
        // so the cost grows with the total number of rows.
        mSectionHeights = new ArrayList<Float>(mNumberOfSections);
        mCellsHeights = new ArrayList<ArrayList<Float>>(mNumberOfSections);

        mContentHeight = 0;
        for (int section = 0; section < mNumberOfSections; section++) {
            // Header heights are added to the content height even when they are zero.
            float headerHeight = mDelegate.tableViewGetHeightForHeaderInSection(this, section);
            mContentHeight += headerHeight;
            mSectionHeights.add(headerHeight);

            ArrayList<Float> cellHeights = new ArrayList<Float>();
            int numberOfCells = mNumbersOfCells.get(section);
            for (int row = 0; row < numberOfCells; row++) {
                float cellHeight = mDelegate.tableViewGetHeightForRowAtIndexPath(this, new IndexPath(section, row));
                mContentHeight += cellHeight;
                cellHeights.add(cellHeight);
            }
            mCellsHeights.add(cellHeights);
        }
    }

    public void updateContentSize() {
        // The content width equals the table width, so content never extends sideways.
        float width = getBounds().width;
        mScrollView.setContentSize(new Size(width, mContentHeight));
    }

    protected void buildSectionAndCells() {
        // Counts are read only here; later changes reach the table only through reloadData or
        // insert and delete.
        mNumberOfSections = mDataSource.getNumberOfSectionsInTableView(this);
        mSections = new ArrayList<UIView>(mNumberOfSections);
        mCellsArrays = new ArrayList<ArrayList<UIView>>(mNumberOfSections);
        mNumbersOfCells = new ArrayList<Integer>(mNumberOfSections);

        for (int section = 0; section < mNumberOfSections; section++) {
            int numberOfCells = mDataSource.tableViewGetNumberOfRowsInSection(this, section);
            mNumbersOfCells.add(numberOfCells);
            // The capacity alone creates no elements, so each slot is filled with null to allow
            // set(row, cell) later.
            ArrayList<UIView> cells = new ArrayList<UIView>(numberOfCells);
            for (int cellIndex = 0; cellIndex < numberOfCells; cellIndex++) {
                cells.add(null);
            }
            mSections.add(null);
            mCellsArrays.add(cells);
        }
    }

    protected void destroySectionAndCells() {
        for (View section : mSections) {
            if (section != null) {
                if (section instanceof UIViewBase) {
                    ((UIViewBase)section).release();
                }
                mScrollView.removeView(section);
            }
        }
        for (ArrayList<UIView> cells : mCellsArrays) {
            for (View cell : cells) {
                if (cell != null) {
                    if (cell instanceof UIViewBase) {
                        ((UIViewBase)cell).release();
                    }
                    mScrollView.removeView(cell);
                }
            }
        }
        // With the lists nulled, layoutSubviews skips loading until the slots are built again.
        mSections = null;
        mCellsArrays = null;
    }

    public View dequeueReusableCellWithIdentifier(String identifier) {
        // Matches only the single held view, and only if it is a UITableViewCell with an equal
        // reuse identifier.
        if ((mReusableCell instanceof UITableViewCell) && identifier.equals(((UITableViewCell)mReusableCell).getReuseIdentifier())) {
            return mReusableCell;
        }
        return null;
    }

    public ArrayList<View> getVisibleCells() {
        // TODO: Not implemented
        return null;
    }

    public UIView getCellForRowAtIndexPath(IndexPath indexPath) {
        // Only the section is checked against the list size; an out-of-range row throws from
        // ArrayList.get, and a row with no loaded view returns null.
        if (mCellsArrays.size() > indexPath.section) {
            ArrayList<UIView> cells = mCellsArrays.get(indexPath.section);
            if (cells != null) {
                return cells.get(indexPath.row);
            }
        }
        return null;
    }

    public IndexPath getIndexPathForCell(View cell) {
        for (int section = 0; section < mCellsArrays.size(); section++) {
            ArrayList<UIView> cells = mCellsArrays.get(section);
            for (int row = 0; row < cells.size(); row++) {
                UIView indexedCell = cells.get(row);
                // Compares by identity, so only a currently loaded cell can be found.
                if (indexedCell == cell) {
                    return new IndexPath(section, row);
                }
            }
        }
        return null;
    }

    public IndexPath getIndexPathForCellAtPoint(Point point) {
        // Converts a point in table coordinates to content coordinates; for example, a touch at y
        // 100 with offset 300 becomes content y 400.
        float x = mScrollView.getContentOffset().x + point.x;
        float y = mScrollView.getContentOffset().y + point.y;
        Point contentPoint = new Point(x, y);

        for (int section = 0; section < mCellsArrays.size(); section++) {
            ArrayList<UIView> cells = mCellsArrays.get(section);
            for (int row = 0; row < cells.size(); row++) {
                UIView cell = cells.get(row);
                // Only loaded cells are tested, and headers are never matched.
                if (cell != null && UIView.getFrame(cell).contains(contentPoint)) {
                    return new IndexPath(section, row);
                }
            }
        }

        return null;
    }

    public void selectRowAtIndexPath(IndexPath indexPath, boolean animated) {
        // TODO: Not implemented
    }

    public void deselectRowAtIndexPath(IndexPath indexPath, boolean animated) {
        // TODO: Not implemented
    }

    public int getNumberOfSections() {
        // Asks the data source directly rather than returning the stored count.
        return mDataSource.getNumberOfSectionsInTableView(this);
    }

    public int getNumberOfRowsInSection(int section) {
        return mDataSource.tableViewGetNumberOfRowsInSection(this, section);
    }

    public boolean isEditing() {
        // TODO: Not implemented
        return false;
    }

    public void setEditing(boolean editing) {
        // TODO: Not implemented
    }

    public void scrollToRowAtIndexPath(IndexPath indexPath, boolean animated) {
        // TODO: Not implemented
    }

    //
    // UIScrollView.Delegate
    //
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // Loading runs before the event is forwarded, so the delegate sees the updated set of
        // loaded views.
        loadVisibleSectionAndCells();
        appearVisibleSectionAndCells();
        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(scrollView);
        }
    }

    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        if (mDelegate != null)
            mDelegate.scrollViewWillBeginDragging(scrollView);
    }

    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
        if (mDelegate != null)
            mDelegate.scrollViewDidEndDragging(scrollView, decelerate);
    }

    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        if (mDelegate != null)
            mDelegate.scrollViewWillBeginDeceleration(scrollView);
    }

    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        if (mDelegate != null)
            mDelegate.scrollViewDidEndDecelerating(scrollView);
    }

    public void scrollViewDidEndScrollingAnimation (UIScrollViewBase scrollView) {
        if (mDelegate != null)
            mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
    }

    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean reloading) {
    }

    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    //
    // Tap
    //
    public void touchesBegan(MotionEvent event) {
        // Only single-pointer touches pick a cell; with more pointers the previous value of
        // mTouchedCell is left as it is.
        if (event.getPointerCount() == 1) {
            Point point = UIView.getLocationInView(event, this);
            UITableView.IndexPath indexPath = getIndexPathForCellAtPoint(point);
            if (indexPath != null) {
                mTouchedCell = getCellForRowAtIndexPath(indexPath);
            }
        }
    }

    public void touchesMoved(MotionEvent event) {
    }

    public void touchesEnded(MotionEvent event) {
        if (mTouchedCell != null) {
            // The index is looked up when the finger lifts; if the cell was unloaded in the
            // meantime, the lookup yields null and the delegate receives null.
            if (isSingleTapUp(event)) {
                UITableView.IndexPath indexPath = getIndexPathForCell(mTouchedCell);
                playClickSound();
                if (mDelegate != null) {
                    mDelegate.tableViewDidSelectRowAtIndexPath(this, indexPath);
                }
            }
            // Cleared whether or not the touch counted as a tap, so each selection needs a new
            // touch.
            mTouchedCell = null;
        }
    }

    public void touchesCancelled(MotionEvent event) {
        if (mTouchedCell != null) {
            mTouchedCell = null;
        }
    }

    public void release() {
        super.release();
        // Detaching the delegate stops scroll callbacks from reaching the released table.
        mScrollView.setDelegate(null);
    }

    /**
     * Supplies the counts and the header and cell views; header and cell views are requested only
     * when their slot becomes visible.
     */
    public interface DataSource {
        public int getNumberOfSectionsInTableView(UITableView tableView);
        public int tableViewGetNumberOfRowsInSection(UITableView tableView, int section);
        public UIView tableViewGetCellForRowAtIndexPath(UITableView tableView, IndexPath indexPath);
        public UIView tableViewGetViewForHeaderInSection(UITableView tableView, int section);
    }

    /**
     * Extends the scroll delegate, so it also receives the scroll events the table forwards.
     */
    public interface Delegate extends UIScrollView.Delegate {
        public float tableViewGetHeightForRowAtIndexPath(UITableView tableView, IndexPath indexPath);
        public float tableViewGetHeightForHeaderInSection(UITableView tableView, int section);
        public void tableViewDidSelectRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath);
    }
}
