package net.jalsavo.storebase;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StorePoints;

/**
 * A store view that lays out display units as cells through mImpl. It also keeps the linked edit,
 * purchase, price, selected-count, slave-cell and scroll-follower controls up to date.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Supplies the cell and supplementary views built for each display unit.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    protected boolean mControlsConfigured;

    private boolean mEditing;

    private DisplayUnit mCategory;

    protected DisplayUnit mDisplayUnitForSubviews;

    protected DisplayUnit mDisplayUnitForSlaveCell;

    protected MainStore mMainStore;

    private StoreCatalog mCatalog;

    private String mName;

    protected ArrayList<DisplayUnit> mCachedDisplayUnits;

    protected ArrayList<DisplayUnit> mSearchResults;

    protected int mSelectedCount;

    protected ArrayList<PapyrusObjectView> mEditViews;

    protected ArrayList<PapyrusButton> mPurchaseButtons;

    protected ArrayList<PapyrusLabel> mPriceLabels;

    protected ArrayList<PapyrusLabel> mSelectedCountLabels;

    protected ArrayList<CellObjectView> mSlaveCellViews;

    protected ArrayList<ShowcaseViewCell> mTransientCells;

    protected ArrayList<PapyrusObjectView> mScrollFollowers;

    protected ShowcasePurchasesHelper mPurchasesHelper;

    protected ShowcaseObjectViewImpl mImpl;

    private boolean mSearchMode;
    /**
     * Offset between positions in mCachedDisplayUnits or mSearchResults and cell indices in mImpl.
     */
    private int mFirstCell;

    protected DisplayUnit getEmptyDisplayUnit() {
        String identifier = valueForProperty("empty-display-unit", null);
        if (identifier != null) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);
            if (mDisplayUnitForSubviews != null) {
                // The subview data is prepended into the returned unit itself. For the catalog
                // unit and for mCategory, the change outlives this call.
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        } else if (mCategory != null) {
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return mCategory;
        } else {
            // May return null when neither a category nor a subview unit is set.
            return mDisplayUnitForSubviews;
        }
    }

    protected DisplayUnit getSearchIntroDisplayUnit() {
        String identifier = valueForProperty("search-intro-display-unit", null);
        if (identifier != null) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifier(identifier);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return displayUnit;
        } else if (mCategory != null) {
            if (mDisplayUnitForSubviews != null) {
                mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
            return mCategory;
        } else {
            return mDisplayUnitForSubviews;
        }
    }

    protected DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        DisplayUnit displayUnit = mCatalog.getCategoryForIdentifier(identifier);
        String fallbackSubcatalog = mCatalog.getIdentifier();
        // The subcatalog is searched only when the main catalog has no match and a subcatalog is
        // given. In every other case the synthesized unit below belongs to the catalog's own
        // identifier.
        if (displayUnit == null && subcatalog != null) {
            displayUnit = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
        } else {
            subcatalog = fallbackSubcatalog;
        }
        if (displayUnit == null) {
            HashMap<String, Object> props = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            displayUnit = new DisplayUnit(identifier, "category", subcatalog, props);
        }
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String, Object> props = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            displayUnit = new DisplayUnit(identifier, "showcase", mName, props);
        }
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForSeries(HistoryList mainStoreSeries) {
        HashMap<String, Object> displayUnitProps = new HashMap<>();
        displayUnitProps.put("id", mainStoreSeries.getIdentifier());
        displayUnitProps.put("series", mainStoreSeries.getIdentifier());
        if (mainStoreSeries.getRecentItem() != null) {
            displayUnitProps.put("recent-item", mainStoreSeries.getRecentItem());
        }
        // The series identifier serves as the unit identifier, the "id" and the "series" value.
        // "recent-item" is set only when the series has one.
        return new DisplayUnit(mainStoreSeries.getIdentifier(), "showcase", "series", displayUnitProps);
    }

    protected String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
        // Returns an empty string when the unit's data has no "template".
        return NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
    }

    @SuppressWarnings("SuspiciousNameCombination")
    protected int getNumberOfEmptyCellsForActualCount(int actualCount) {
        int numCells = 0;
        if (mImpl instanceof BKTileView) {
            BKTileView tileView = (BKTileView) mImpl;
            if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() == 0) {
                // Pads the last partial line so the grid ends on a full row, column or page. With
                // 3 rows, 0 columns and 7 units, the leftover is 1, so 2 empty cells are added.
                int leftover = actualCount % tileView.getNumberOfRows();
                if (leftover > 0) {
                    numCells = tileView.getNumberOfRows() - leftover;
                }
            } else if (tileView.getNumberOfColumns() > 0 && tileView.getNumberOfRows() == 0) {
                int leftover = actualCount % tileView.getNumberOfColumns();
                if (leftover > 0) {
                    numCells = tileView.getNumberOfColumns() - leftover;
                }
            } else if (tileView.getNumberOfRows() > 0 && tileView.getNumberOfColumns() > 0) {
                // When both rows and columns are set, the padding fills a whole page. With 2 rows,
                // 3 columns and 7 units, a page holds 6, the leftover is 1, and 5 empty cells are
                // added.
                int cellsPerPage = tileView.getNumberOfRows() * tileView.getNumberOfColumns();
                int leftover = actualCount % cellsPerPage;
                if (leftover > 0) {
                    numCells = cellsPerPage - leftover;
                }
            }
        }
        // Zero when the count already fills the last line or page, when the count is 0, when rows
        // and columns are both 0, or when mImpl is not a BKTileView.
        return numCells;
    }

    protected ShowcaseViewCell getCellForIdentifier(String identifier) {
        // Cell index i maps to list position mFirstCell + i, so entries before mFirstCell are
        // never matched. Null entries are skipped.
        for (int i = 0; i < mCachedDisplayUnits.size() - mFirstCell; i++) {
            DisplayUnit displayUnit = mCachedDisplayUnits.get(mFirstCell + i);
            if (displayUnit != null && displayUnit.getIdentifier().equals(identifier)) {
                return (ShowcaseViewCell) mImpl.getViewForCellAtIndex(i);
            }
        }
        return null;
    }

    protected int getIndexOfCellForIdentifier(String identifier) {
        // In search mode the search results are checked first. If nothing matches there, the
        // cached display units are searched as well.
        if (mSearchMode) {
            if (mSearchResults != null) {
                for (int i = 0; i < mSearchResults.size() - mFirstCell; i++) {
                    if (identifier.equals(mSearchResults.get(mFirstCell + i).getIdentifier())) {
                        return i;
                    }
                }
            }
        }
        for (int i = 0; i < mCachedDisplayUnits.size() - mFirstCell; i++) {
            DisplayUnit displayUnit = mCachedDisplayUnits.get(mFirstCell + i);
            if (displayUnit != null && displayUnit.getIdentifier().equals(identifier)) {
                return i;
            }
        }
        // 2147483646 is the "not found" sentinel. getIndexOfCell and getDisplayUnitForFocusedCell
        // test for the same value, so all three must keep it in step.
        return 2147483646;
    }

    protected int getIndexOfCell(ShowcaseViewCell cell) {
        int index = mImpl.getIndexOfCell(cell);
        // Falls back to the index stored on the cell when mImpl reports no index for it.
        return index != 2147483646 ? index : cell.getIndex();
    }

    protected DisplayUnit getDisplayUnitForFocusedCell() {
        int indexOfFocusedCell = getIndexOfFocusedCell();
        return indexOfFocusedCell != 2147483646 ? getDisplayUnitAtIndexForCell(indexOfFocusedCell) : null;
    }

    protected ArrayList<Drawable> getCellBackgroundColorsWithHelper(PapyrusObjectHelper helper) {
        ArrayList<Drawable> colors = new ArrayList<>();
        int index = 1;
        while (true) {
            String value;
            // Reads cell-background-1, cell-background-2 and so on, and stops at the first missing
            // index. A gap therefore hides every later entry.
            if ((value = valueForProperty(String.format("cell-background-%d", index), null)) != null) {
                colors.add(getColorForValue(value));
            } else {
                break;
            }
            index++;
        }
        return colors;
    }

    protected ArrayList<Integer> getCellBorderColorsWithHelper(PapyrusObjectHelper helper) {
        ArrayList<Integer> colors = new ArrayList<>();
        int index = 1;
        while (true) {
            String value;
            // Same numbering rule as the backgrounds: the list ends at the first missing
            // cell-border-color-N.
            if ((value = valueForProperty(String.format("cell-border-color-%d", index), null)) != null) {
                colors.add(UIColor.getColorFromString(value));
            } else {
                break;
            }
            index++;
        }
        return colors;
    }

    protected Drawable getColorForValue(String value) {
        // A value starting with "#" is a color. Anything else is an image name, and a missing
        // image becomes transparent rather than null.
        if (value.startsWith("#")) {
            return new ColorDrawable(UIColor.getColorFromString(value));
        } else {
            UIImage image = getImageNamed(value, false);
            return image != null ? image.getDrawable() : new ColorDrawable(Color.TRANSPARENT);
        }
    }

    protected UIView getCellForDisplayUnitAtIndex(DisplayUnit displayUnit, int index) {
        return getDataSource().showcaseViewGetCellForDisplayUnit(this, displayUnit, index);
    }

    protected UIView getHeaderViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetHeaderViewForDisplayUnit(this, displayUnit);
    }

    protected UIView getFooterViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetFooterViewForDisplayUnit(this, displayUnit);
    }

    protected UIView getLoadMoreView() {
        ShowcaseMoreView view = new ShowcaseMoreView(getContext(), getBounds());
        // The owner must be a StoreBaseView; any other owner makes the cast throw.
        view.setDelegate(((StoreBaseView) getOwner()).getDelegate());
        view.setOwner(this);
        view.setAutoresizingMask(2);
        view.setType("loadmore", mCatalog);
        view.sizeToFit();
        // didAppear is called here, before the view is returned to the caller.
        view.didAppear();
        return view;
    }

    protected UIView getReloadView() {
        ShowcaseMoreView view = new ShowcaseMoreView(getContext(), getBounds());
        view.setDelegate(((StoreBaseView) getOwner()).getDelegate());
        view.setOwner(this);
        view.setAutoresizingMask(2);
        view.setType("reload", mCatalog);
        view.sizeToFit();
        view.didAppear();
        return view;
    }

    protected StoreObjectView getAlternateToolbarOwner() {
        String alternateOwnerIdentifier = valueForProperty("alternate-toolbar-owner", null);
        if (alternateOwnerIdentifier != null) {
            PapyrusObjectView targetObjectView = getDelegate().objectViewGetObjectViewForIdentifier(this, alternateOwnerIdentifier);
            if (targetObjectView instanceof StoreObjectView) {
                return (StoreObjectView) targetObjectView;
            }
        }
        // Null when the property is absent or the named view is not a StoreObjectView.
        return null;
    }

    protected void configureControls() {
        String identifier = getIdentifier();
        // With an empty identifier no owned views are looked up. The controls still count as
        // configured.
        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> views = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (views.size() > 0) {
                configureControlsForObjectViews(views);
            }
        }
        mControlsConfigured = true;
    }

    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> views) {
        for (PapyrusObjectView objectView : views) {
            // Scroll followers are registered for every view, whatever its type.
            configureScrollFollowerForObjectView(objectView);
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String type = button.valueForProperty("type");
                if (type.equals("edit")) {
                    mEditViews.add(button);
                } else if (type.equals("purchase")) {
                    String label = button.valueForProperty("label", null);
                    mPurchaseButtons.add(button);
                    // Purchase buttons stay disabled until updatePurchaseButton receives a price.
                    // The spinner is shown only when no fixed label is given.
                    button.setEnabled(false);
                    if (label == null) {
                        button.startActivityIndicator();
                    }
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkbox = (PapyrusCheckBox) objectView;
                if (checkbox.valueForProperty("type").equals("edit")) {
                    mEditViews.add(checkbox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String type = label.valueForProperty("type");
                if (type.equals("price")) {
                    mPriceLabels.add(label);
                    String text = label.valueForProperty("text", null);
                    // The spinner runs only when the label has no fixed text. updatePriceLabel
                    // stops it.
                    if (text == null) {
                        label.startActivityIndicator();
                    }
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.add(label);
                }
            } else if (objectView instanceof CellObjectView) {
                CellObjectView cellView = (CellObjectView) objectView;
                String type = cellView.valueForProperty("type");
                if (type.equals("slave")) {
                    mSlaveCellViews.add(cellView);
                }
            }
        }
    }

    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> views) {
        for (PapyrusObjectView objectView : views) {
            // This must classify views exactly as configureControlsForObjectViews does, or stale
            // entries stay in the lists.
            removeScrollFollowerForObjectView(objectView);
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String type = button.valueForProperty("type");
                if (type.equals("edit")) {
                    mEditViews.remove(button);
                } else if (type.equals("purchase")) {
                    mPurchaseButtons.remove(button);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkbox = (PapyrusCheckBox) objectView;
                if (checkbox.valueForProperty("type").equals("edit")) {
                    mEditViews.remove(checkbox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String type = label.valueForProperty("type");
                if (type.equals("price")) {
                    mPriceLabels.remove(label);
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.remove(label);
                }
            } else if (objectView instanceof CellObjectView) {
                CellObjectView cellView = (CellObjectView) objectView;
                String type = cellView.valueForProperty("type");
                if (type.equals("slave")) {
                    mSlaveCellViews.remove(cellView);
                }
            }
        }
    }

    protected void configureScrollFollowerForObjectView(PapyrusObjectView objectView) {
        if (objectView.followsScroll()) {
            mScrollFollowers.add(objectView);
        }
    }

    protected void removeScrollFollowerForObjectView(PapyrusObjectView objectView) {
        if (objectView.followsScroll()) {
            mScrollFollowers.remove(objectView);
        }
    }

    protected void resetControls() {
        NSArray.removeAllObjects(mEditViews);
        NSArray.removeAllObjects(mPurchaseButtons);
        NSArray.removeAllObjects(mPriceLabels);
        NSArray.removeAllObjects(mSelectedCountLabels);
        NSArray.removeAllObjects(mSlaveCellViews);
        // mTransientCells is cleared here as well, although configureControlsForObjectViews never
        // fills it.
        NSArray.removeAllObjects(mTransientCells);
        NSArray.removeAllObjects(mScrollFollowers);
        mControlsConfigured = false;
    }

    protected void updateControls() {
        // Destroyed views are skipped here but stay in the lists until resetControls or
        // removeControlsForObjectViews drops them.
        for (PapyrusObjectView objectView : mEditViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                if (!button.destroyed()) {
                    button.setSelected(mEditing);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkbox = (PapyrusCheckBox) objectView;
                if (!checkbox.destroyed()) {
                    checkbox.setSelected(mEditing);
                }
            }
        }
        for (PapyrusButton purchaseButton : mPurchaseButtons) {
            if (!purchaseButton.destroyed()) {
                updatePurchaseButton(purchaseButton);
            }
        }
        for (PapyrusLabel priceLabel : mPriceLabels) {
            if (!priceLabel.destroyed()) {
                updatePriceLabel(priceLabel);
            }
        }
        for (PapyrusLabel selectedCountLabel : mSelectedCountLabels) {
            if (!selectedCountLabel.destroyed()) {
                updateSelectedCountLabel(selectedCountLabel);
            }
        }
    }

    protected void updateSlaveCellsWithDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        for (CellObjectView slaveCell : mSlaveCellViews) {
            slaveCell.setDisplayUnit(displayUnit);
        }
        // Remembers the unit last pushed to the slave cells. It can be null when no unit exists at
        // the index.
        mDisplayUnitForSlaveCell = displayUnit;
    }

    protected void updatePurchaseButton(final PapyrusButton purchaseButton) {
        String productKey = purchaseButton.valueForProperty("product-key", "product");
        String pointsIdentifier = purchaseButton.valueForProperty("points", null);
        StorePoints points = pointsIdentifier != null ? mMainStore.getPointsForIdentifier(pointsIdentifier) : null;
        boolean ignoreCache = purchaseButton.boolValueForProperty("ignore-cache", false);
        // The handler may run after the button is destroyed, so destroyed() is checked inside it.
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {

            @Override
            public void run(Object param) {
                String localizedPrice = (String) param;
                // A null price leaves the button untouched, still disabled and spinning. An empty
                // price means the product is already bought: the button shows the
                // label_purchase_done string and stays disabled.
                if (localizedPrice != null && !purchaseButton.destroyed()) {
                    if (localizedPrice.length() > 0) {
                        purchaseButton.setLabel(localizedPrice);
                        purchaseButton.setEnabled(true);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setEnabled(false);
                    }
                    purchaseButton.stopActivityIndicator();
                }
            }
        });
    }

    protected void updatePriceLabel(final PapyrusLabel priceLabel) {
        String productKey = priceLabel.valueForProperty("product-key", "product");
        String pointsIdentifier = priceLabel.valueForProperty("points", null);
        StorePoints points = pointsIdentifier != null ? mMainStore.getPointsForIdentifier(pointsIdentifier) : null;
        boolean ignoreCache = priceLabel.boolValueForProperty("ignore-cache", false);
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {

            @Override
            public void run(Object param) {
                String localizedPrice = (String) param;
                String format = priceLabel.formatForProperty("format", "#_");
                // Unlike the purchase button, a null price still clears the spinner, with ""
                // substituted into the format.
                if (localizedPrice == null) {
                    localizedPrice = "";
                }
                if (!priceLabel.destroyed()) {
                    // Every "#_" in the format is replaced. With format "Price: #_" and price
                    // "$1.99", the text becomes "Price: $1.99".
                    priceLabel.setText(format.replace("#_", localizedPrice));
                    priceLabel.stopActivityIndicator();
                }
            }
        });
    }

    protected void updateSelectedCountLabel(PapyrusLabel selectedCountLabel) {
        String format = selectedCountLabel.formatForProperty("format", "#_");
        // With format "#_ selected" and mSelectedCount 3, the text becomes "3 selected".
        selectedCountLabel.setText(format.replace("#_", NSString.getStringWithInteger(mSelectedCount)));
    }

    protected void updateDisplayUnitForCellAtIndex(DisplayUnit displayUnit, int index) {
        ShowcaseViewCell cell = (ShowcaseViewCell) getCellForDisplayUnitAtIndex(displayUnit, index);
        // The new cell is swapped in only if it is not yet attached, has a catalog and needs no
        // background loading. Otherwise the current cell is kept.
        if (cell.getParent() == null && cell.getCatalog() != null && !cell.needsBackgroundLoading()) {
            mImpl.replaceViewForCellAtIndex(cell, index);
            cell.didAppear();
        }
    }

    protected String getSubcatalogForParams(PapyrusActionParams params) {
        String identifier = params.valueForProperty("subcatalog");
        if (identifier != null) {
            return identifier;
        } else {
            return null;
        }
    }
}
