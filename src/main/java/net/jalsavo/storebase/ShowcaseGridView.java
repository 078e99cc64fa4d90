/*
 * Satisfies ShowcaseObjectView.ShowcaseObjectViewImpl on top of BKGridView without any grid
 * behaviour of its own. Every interface method it overrides is a stub: queries answer false, zero,
 * null or a 0 by 0 size, and the mutating, scrolling and reloading calls do nothing. Its only real
 * setup is in initAttributes, which makes it resize with its parent. Through the interface it
 * therefore looks like an empty grid with no header, footer or cells.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Any code using this through ShowcaseObjectViewImpl must tolerate null views, an empty-looking
 * grid, and calls that have no effect.
 */
public class ShowcaseGridView extends BKGridView implements ShowcaseObjectView.ShowcaseObjectViewImpl {

    public ShowcaseGridView(Context context) {
        super(context);
    }

    public ShowcaseGridView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initAttributes() {
        // Besides the superclass setup, the only attribute set here is the flexible-size mask, so
        // the grid tracks its parent's width and height.
        super.initAttributes();

        // flexible width and height
        setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
    }

    //***** NOT IMPL **********************************************************************************

    @Override
    public boolean isEagerLoading() {
        // Eager loading and the header and footer floating flags always read false, and their
        // setters ignore the value passed in.
        return false;
    }

    @Override
    public boolean isHeaderFloating() {
        return false;
    }

    @Override
    public boolean isFooterFloating() {
        return false;
    }

    @Override
    public boolean reachesToTop() {
        return false;
    }

    @Override
    public void setEagerLoading(boolean eagerLoading) {
    }

    @Override
    public void setHeaderFloating(boolean headerFloating) {
    }

    @Override
    public void setFooterFloating(boolean footerFloating) {
    }

    @Override
    public void setHeaderView(UIView headerView) {

    }

    @Override
    public void setFooterView(UIView footerView) {

    }

    @Override
    public UIView getHeaderView() {
        // The header, footer and content views are always null, so callers must check for null
        // before using them.
        return null;
    }

    @Override
    public UIView getFooterView() {
        return null;
    }

    @Override
    public UIView getContentView() {
        return null;
    }

    @Override
    public Size getCellSize() {
        // Every cell size is 0 by 0, for any index.
        return new Size(0.0f, 0.0f);
    }

    @Override
    public Size getSizeForCellAtIndex(int index) {
        return new Size(0.0f, 0.0f);
    }

    @Override
    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        // No cell view exists for any index, and the visible-cell list is null rather than an
        // empty list.
        return null;
    }

    @Override
    public ArrayList<UIView> getVisibleCells() {
        return null;
    }

    @Override
    public int getIndexOfCell(ShowcaseViewCell viewCell) {
        // Returns 0 for any cell, including one not in the grid, so a result of 0 does not prove
        // the cell is present.
        return 0;
    }

    @Override
    public int getNumberOfCells() {
        // Zero cells and zero pages, with page 0 reported as current.
        return 0;
    }

    @Override
    public int getNumberOfPages() {
        return 0;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public boolean isViewForCellVisible(ShowcaseViewCell viewCell, boolean fully) {
        return false;
    }

    @Override
    public int getDefaultMoreCount() {
        // The default "more" count is also 0.
        return 0;
    }

    /**
     * Insert, delete, reload and move requests are all ignored, and their indexes are never
     * range-checked.
     */
    @Override
    public void insertCellAtIndex(int index, boolean animated) {

    }

    @Override
    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {

    }

    @Override
    public void deleteCellAtIndex(int index, boolean animated) {

    }

    @Override
    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {

    }

    @Override
    public void reloadCellAtIndex(int index) {

    }

    @Override
    public void moveToPageAtIndex(int index, boolean animated) {

    }

    /**
     * All scroll requests return without doing anything, whatever index or animation flag is
     * given.
     */
    @Override
    public void scrollToTop() {

    }

    @Override
    public void scrollToBottom() {

    }

    @Override
    public void scrollCellAtIndexToTop(int index, boolean animated) {

    }

    @Override
    public void scrollCellAtIndexToCenter(int index, boolean animated) {

    }

    @Override
    public void scrollCellAtIndexToVisible(int index, boolean animated) {

    }

    @Override
    public void scrollCellAtIndexToBottom(int index, boolean animated) {

    }

    /**
     * Replacing or unloading a cell view has no effect.
     */
    @Override
    public void replaceViewForCellAtIndex(ShowcaseViewCell viewCell, int index) {

    }

    @Override
    public void unloadViewForCellAtIndex(int index) {

    }

    /**
     * reloadData, updateLayout and unloadOffscreenCells are empty, so a caller's refresh leaves
     * this view unchanged.
     */
    @Override
    public void reloadData() {

    }

    @Override
    public void updateLayout() {

    }

    @Override
    public void unloadOffscreenCells() {

    }

}
