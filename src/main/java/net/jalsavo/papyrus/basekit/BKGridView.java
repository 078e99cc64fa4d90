/*
 * Defines a grid view built on BKView and the two contracts it works with. A DataSource supplies
 * the box count, a cell view for each box index, and the shown and hidden header and footer views.
 * A Delegate hears about cells being selected or displayed, identified by row and column. Both
 * objects are kept in fields set by their setters, and the scroll, paging, refresh and header or
 * footer members form the grid's public surface.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class BKGridView extends BKView {
    private DataSource mDataSource;
    private Delegate mDelegate;
    private BKScrollVelocity mScrollVelocity;

    /**
     * A row and column pair naming one cell; its fields are public and mutable, so a receiver that
     * keeps an instance sees any later change the caller makes to it.
     */
    public static class IndexPath {
        public int row;
        public int column;

        public IndexPath(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public interface DataSource {
        int getNumberOfBoxesInGridView(BKGridView gridView);
        View gridViewGetCellForBoxAtIndex(BKGridView gridView, int idx);
        View getViewForHeaderInGridView(BKGridView gridView);
        View getViewForFooterInGridView(BKGridView gridView);
        View getHiddenViewForHeaderInGridView(BKGridView gridView);
        View getHiddenViewForFooterInGridView(BKGridView gridView);
    }

    /**
     * Because this extends UIScrollView.Delegate, an implementation must also provide that
     * interface's scroll callbacks, not just the two cell events declared here.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void gridViewDidSelectCellAtIndexPath(BKGridView gridView, IndexPath indexPath);
        void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, IndexPath indexPath);
    }


    /**
     * Each of the four constructors only passes its arguments on to BKView, which sets the view up
     * from a context, a bounds Rect or layout attributes.
     */
    public BKGridView(Context context) {
        super(context);
    }

    public BKGridView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public BKGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public int getIndexForBoxAtIndexPath(IndexPath indexPath) {
        return Integer.MAX_VALUE - 1;
    }

    public BKScrollVelocity getScrollVelocity() {
        return mScrollVelocity;
    }

    public boolean isScrolling() {
        return false;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
    }

    public boolean isPagingEnabled() {
        return false;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
    }

    public boolean isScrollEnabled() {
        return true;
    }

    public void setBounces(boolean bounces) {
    }

    public boolean bounces() {
        return false;
    }

    @Override
    public boolean scrollsToTop() {
        return false;
    }

    public void setScrollsToTop() {
    }

    public boolean isRefreshing() {
        return false;
    }

    public void finishRefreshing() {
    }


    public boolean isScrollable() {
        return false;
    }

    public boolean isHorizontalDirection() {
        return false;
    }

    public boolean isVerticalDirection() {
        return false;
    }

    public void updateHeaderView(UIView headerView) {
    }

    public void reloadHeaderView() {
    }

    public void updateFooterView(UIView footerView) {
    }

    public void reloadFooterView() {
    }
}
