/*
 * Puts a single-section UITableView behind search-specific Delegate and DataSource interfaces.
 * Each table query is forwarded with indexPath.row as the result index. The row count and cells
 * come from the DataSource, which is called without a null check. Row heights and selection go to
 * the Delegate when one is set, with a fixed default height otherwise. The table is injected
 * through setResultTable, and reloadData and addResultAtIndex do nothing until it is set. Header
 * and scroll callbacks are inert.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

public class BKSearchResultListView extends BKView
    implements UITableView.Delegate, UITableView.DataSource
{
    public interface Delegate {
        float searchViewGetSearchResultHeightForRowAtIndex(BKSearchResultListView searchView, int index);
        void searchViewDidSelectSearchResultAtIndex(BKSearchResultListView searchView, int index);
    }

    public interface DataSource {
        int getNumberOfResultsInSearchResultListView(BKSearchResultListView searchView);
        UIView searchResultListViewGetCellForResultAtIndex(BKSearchResultListView searchView, int index);
    }

    /**
     * Must be set before the table asks for rows or cells.
     */
    private DataSource mDataSource;
    private Delegate mDelegate;
    /**
     * Supplied from outside through setResultTable and never created here.
     */
    private UITableView mResultTable;

    public BKSearchResultListView(Context context) {
        super(context);
    }

    public BKSearchResultListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKSearchResultListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKSearchResultListView(Context context, Rect contentRect) {
        super(context, contentRect);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setResultTable(UITableView resultTable) {
        mResultTable = resultTable;
    }

    public UITableView getResultTable() {
        return mResultTable;
    }

    public void reloadData() {
        if (mResultTable != null) {
            mResultTable.reloadData();
        }
    }

    /**
     * Wraps the index as IndexPath(section 0, row index) in a one-element list. This matches the
     * single section declared below, and the list is built even when no table is set.
     */
    public void addResultAtIndex(int index) {
        ArrayList<UITableView.IndexPath> indexPaths =
                NSArray.getArrayWithObjects(new UITableView.IndexPath[]{new UITableView.IndexPath(0, index)});

        if (mResultTable != null) {
            mResultTable.insertRowsAtIndexPaths(indexPaths);
        }
    }

    /**
     * The section argument is ignored because only one section exists.
     */
    public int tableViewGetNumberOfRowsInSection(UITableView tableView, int section) {
        return mDataSource.getNumberOfResultsInSearchResultListView(this);
    }

    public UIView tableViewGetCellForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        return mDataSource.searchResultListViewGetCellForResultAtIndex(this, indexPath.row);
    }

    /**
     * Without a delegate, every row gets the height DisplayUtils.DP2PX(44).
     */
    public float tableViewGetHeightForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        if (mDelegate != null) {
            return mDelegate.searchViewGetSearchResultHeightForRowAtIndex(this, indexPath.row);
        }
        else {
            return DisplayUtils.DP2PX(44);
        }
    }

    public void tableViewDidSelectRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        if (mDelegate != null) {
            mDelegate.searchViewDidSelectSearchResultAtIndex(this, indexPath.row);
        }
    }

    /**
     * Exactly one section, so every index path handled here has section 0.
     */
    @Override
    public int getNumberOfSectionsInTableView(UITableView tableView) {
        return 1;
    }

    /**
     * Zero height and a null view mean the table shows no header.
     */
    @Override
    public float tableViewGetHeightForHeaderInSection(UITableView tableView, int section) {
        return 0;
    }

    @Override
    public UIView tableViewGetViewForHeaderInSection(UITableView tableView, int section) {
        return null;
    }

    /**
     * No view takes part in zooming, and the scroll callbacks below ignore their events.
     */
    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {

    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

    }
}
