/*
 * Adapts a grid of tiles to the showcase cell interface, so showcase code can address tiles by a
 * single flat cell index. Most index-based calls first convert the flat index to an index path
 * with getIndexPathForTileAtIndex, then run the matching tile operation. When no path is found
 * they do nothing, or return null. Every cell reports the same tile size, and the no-argument
 * scroll calls always animate.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class ShowcaseTileView extends BKTileView implements ShowcaseObjectView.ShowcaseObjectViewImpl {
    public ShowcaseTileView(Context context) {
        super(context);
    }

    public ShowcaseTileView(Context context, Rect rect) {
        super(context, rect);
    }

    public ShowcaseTileView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ShowcaseTileView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // flexible width and height
        setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
    }

    //region Implements ShowcaseObjectView.ShowcaseObjectViewImpl

    @Override
    public UIView getContentView() {
        // The scroll view inherited from the tile view serves as the showcase content view.
        return mScrollView;
    }

    @Override
    public int getNumberOfCells() {
        return getNumberOfTiles();
    }

    @Override
    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        // A null path means the index maps to no tile, so the caller gets null instead of a cell.
        IndexPath indexPath = getIndexPathForTileAtIndex(index);
        if (indexPath != null) {
            return (ShowcaseViewCell) getCellForTileAtIndexPath(indexPath);
        }
        return null;
    }

    @Override
    public Size getCellSize() {
        return getTileSize();
    }

    @Override
    public int getIndexOfCell(ShowcaseViewCell cell) {
        // returned when the cell is not in the tile view
        int index = BaseKit.NotFound;
        // When the cell is not in the tile view the path is null, and NotFound is returned
        // unchanged.
        IndexPath indexPath = getIndexPathForCell(cell);
        if (indexPath != null)
            index = getIndexForTileAtIndexPath(indexPath);
        return index;
    }

    @Override
    public Size getSizeForCellAtIndex(int index) {
        // The index is ignored because all tiles share one size.
        return getTileSize();
    }

    @Override
    public int getDefaultMoreCount() {
        int total;
        // With no rows set, the count covers three viewport heights of rows across every column.
        // For example, bounds height 300, tile height 100 and 4 columns give 3 * 3 * 4 = 36. The
        // height check keeps the division away from zero.
        if (getNumberOfRows() == 0 && getTileSize().height > 0) {
            int numHeightRows = (int)Math.ceil(getBounds().height / getTileSize().height);
            total = numHeightRows * 3 * getNumberOfColumns();
        } else if (getNumberOfColumns() == 0 && getTileSize().width > 0) {
            int numWidthColumns = (int)Math.ceil(getBounds().width / getTileSize().width);
            total = numWidthColumns * 3 * getNumberOfRows();
        } else {
            // Used when neither dimension is zero, or when the relevant tile side is zero.
            total = 16;
        }
        return total;
    }

    @Override
    public void insertCellAtIndex(int index, boolean animated) {
        insertTileAtIndex(index, animated);
    }

    @Override
    public void deleteCellAtIndex(int index, boolean animated) {
        deleteTileAtIndex(index, animated);
    }

    @Override
    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
        insertTilesAtIndexes(indexes, animated);
    }

    @Override
    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
        deleteTilesAtIndexes(indexes, animated);
    }

    @Override
    public void reloadCellAtIndex(int index) {
        reloadTileAtIndex(index);
    }

    @Override
    public void replaceViewForCellAtIndex(ShowcaseViewCell cell, int index) {
        // An unmapped index leaves the current cell in place.
        IndexPath indexPath = getIndexPathForTileAtIndex(index);
        if (indexPath != null)
            replaceCellForTileAtIndexPath(cell, indexPath);
    }

    @Override
    public void unloadViewForCellAtIndex(int index) {
        // Unloading is skipped when the index has no tile path.
        IndexPath indexPath = getIndexPathForTileAtIndex(index);
        if (indexPath != null)
            unloadCellForTileAtIndexPath(indexPath);
    }

    @Override
    public boolean isViewForCellVisible(ShowcaseViewCell cell, boolean fullyVisible) {
        return isCellVisible(cell, fullyVisible);
    }

    @Override
    public void scrollCellAtIndexToVisible(int index, boolean animated) {
        // Each scroll-to-cell method silently does nothing if the index has no path.
        IndexPath indexPath = getIndexPathForTileAtIndex(index);
        if (indexPath != null)
            scrollTileAtIndexPathToVisible(indexPath, animated);
    }

    @Override
    public void scrollCellAtIndexToTop(int index, boolean animated) {
        IndexPath indexPath = getIndexPathForTileAtIndex(index);
        if (indexPath != null)
            scrollTileAtIndexPathToTop(indexPath, animated);
    }

    @Override
    public void scrollCellAtIndexToBottom(int index, boolean animated) {
        IndexPath indexPath = getIndexPathForTileAtIndex(index);
        if (indexPath != null)
            scrollTileAtIndexPathToBottom(indexPath, animated);
    }

    @Override
    public void scrollCellAtIndexToCenter(int index, boolean animated) {
        IndexPath indexPath = getIndexPathForTileAtIndex(index);
        if (indexPath != null)
            scrollTileAtIndexPathToCenter(indexPath, animated);
    }

    @Override
    public void scrollToTop() {
        // The interface call has no animation flag, so this always animates.
        scrollToTopAnimated(true);
    }

    @Override
    public void scrollToBottom() {
        scrollToBottomAnimated(true);
    }

    @Override
    public boolean reachesToTop() {
        // Delegates to the tile view overload, always passing true.
        return reachesToTop(true);
    }

    @Override
    public void unloadOffscreenCells() {
        unloadOffscreenTiles();
    }

    //endregion

    //region Overrides ---------

    @Override
    public void release() {
        // Adds nothing of its own to the inherited release.
        super.release();
    }

    //endregion
}
