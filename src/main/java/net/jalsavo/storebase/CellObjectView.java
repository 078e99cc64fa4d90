/*
 * A store object view that hosts one StoreViewCell chosen by a display unit. setObject reads
 * configuration properties, resolves the catalog and the display unit, and may optionally
 * HTML-decode the unit's data. Loading then happens in one of three ways: at once, on activation,
 * or deferred until the view is shown. reloadData swaps the cell, obtaining the new one from the
 * owner acting as DataSource. Most lifecycle, reload, form, lookup, keyboard and key events are
 * forwarded to the current cell first, falling back to the superclass. The shared state is mCell
 * and mDisplayUnit, plus the mShouldLoadWhenShow flag for a deferred load.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class CellObjectView extends StoreObjectView {
    private String mAlternateName;
    private StoreCatalog mCatalog;
    protected DisplayUnit mDisplayUnit;
    /**
     * True only when "lazy-loading" is explicitly false. When false, the first load waits for
     * didActivate.
     */
    private boolean mLoadsImmediately;
    private boolean mBackgroundLoading;
    private boolean mDecodesHtml;
    /**
     * Set when a load was requested while hidden and loads-when-hide is off. It is consumed by
     * setHidden(false).
     */
    protected boolean mShouldLoadWhenShow;
    private boolean mLoadsWhenHide;
    /**
     * When set, getDisplayUnitForIdentifier always builds a local display unit instead of
     * returning the catalog's.
     */
    private boolean mDataDownloadable;
    private boolean mExtendsData;
    private String mDataPath;
    private Uri mDataURL;
    private String mDataKey;
    /**
     * The cell currently attached as a subview. It is null before the first load and briefly
     * during a reload.
     */
    protected StoreViewCell mCell;

    /**
     * Supplies the cell for a display unit. getDataSource obtains it by casting the owner, so the
     * owner must be a StoreBaseView.
     */
    public interface DataSource {
        StoreViewCell cellViewGetCellForDisplayUnit(CellObjectView cellView, DisplayUnit displayUnit);
    }

    public interface Delegate {
        void cellViewDidSelectCell(CellObjectView cellView);
    }

    // static methods

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        // The base implementation reports a zero size.
        return new Size(0, 0); // subclass reponsibility
    }

    public CellObjectView(Context context, Rect frameRect) {
        super(context, frameRect);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        mAlternateName = valueForProperty("alternate-name", null);
        String catalogIdentifier = valueForProperty("catalog", null);
        // The catalog, the downloadable flag and the data URL must be set before the display unit
        // is looked up below, because getDisplayUnitForIdentifier reads all three.
        mCatalog = getDefaultCatalog();
        // A "catalog" property replaces the default catalog. The catalog must be non-null before
        // any display unit lookup, since that lookup dereferences it.
        if (catalogIdentifier != null) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }
        // "lazy-loading" defaults to true, so by default mLoadsImmediately is false and loading
        // waits for activation.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mLoadsWhenHide = boolValueForProperty("loads-when-hide", false);
        mExtendsData = boolValueForProperty("extends-data", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mDecodesHtml = boolValueForProperty("decodes-html", false);

        // The data URL, path and key are only read when data is downloadable; otherwise they keep
        // their previous values.
        if (mDataDownloadable) {
            mDataURL = URLForProperty("data-url");
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
        }
        String displayUnitIdentifier = valueForProperty("display-unit", null);
        if (displayUnitIdentifier != null) {
            mDisplayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
        }

        // Before we start anything...
        if (mDecodesHtml && this.mDisplayUnit != null) {
            decodeHtmlForDisplayUnit(mDisplayUnit);
        }

        // Load an initial cell immediately if specified
        if (mLoadsImmediately && this.getClass().equals(CellObjectView.class)) {
            this.loadDataInitially();
        }
    }

    public DataSource getDataSource() {
        return (StoreBaseView) this.getOwner();
    }

    public void setAlternateName(String alternateName) {
        mAlternateName = alternateName;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    public void setCatalog(StoreCatalog catalog) {
        mCatalog = catalog;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    public boolean isBackgroundLoading() {
        return mBackgroundLoading;
    }

    public boolean extendsData() {
        return mExtendsData;
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    @Override
    public void reloadData() {
        // The old cell is removed first, so at most one cell is attached at a time.
        if (mCell != null) {
            unloadCurrentCell();
        }
        if (mDisplayUnit != null) {
            this.loadCellForDisplayUnit(mDisplayUnit);
        }
        // The loaded action and script run after every reload, even when there is no display unit
        // and no cell was loaded.
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        if (mCell != null) {
            mCell.updateStatus();
        }
    }

    /**
     * Replacing the unit reloads only when the view is activated: at once if visible or if
     * loads-when-hide is set, otherwise deferred until shown. Before activation the unit is just
     * stored for a later load.
     */
    public void setDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnit = displayUnit;
        if (mDecodesHtml) {
            if (mDisplayUnit != null) {
                decodeHtmlForDisplayUnit(mDisplayUnit);
            }
        }
        if (this.activated()) {
            if (this.isHidden() && !mLoadsWhenHide) {
                mShouldLoadWhenShow = true;
            } else {
                // Subviews are told they disappear before reloadData removes the old cell, so that
                // cell still receives didDisappear.
                disappearSubviews();
                reloadData();
            }
        }
    }

    public void didExtendDisplayUnitForCell(StoreViewCell cellView) {
        if (cellView.getParent() != null) {
            cellView.didAppear();
        }
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // Only "alternate-name" and "display-unit" are handled here. Unlike setDisplayUnit, a
        // display unit set here is neither HTML-decoded nor reloaded.
        Iterator<String> iter = properties.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("alternate-name")) {
                mAlternateName = value;
            } else if (key.equals("display-unit")) {
                mDisplayUnit = getDisplayUnitForIdentifier(value);
            }
        }
    }

    protected void loadDataInitially() {
        // Defer loading until shown when hidden
        if (this.isHidden() && !mLoadsWhenHide) {
            mShouldLoadWhenShow = true;
        } else {
            this.reloadData();
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        super.setHidden(hidden);
        // The deferred load runs once, and the flag is cleared afterwards so later shows do not
        // reload again.
        if (hidden == false && mShouldLoadWhenShow) {
            disappearSubviews();
            reloadData();
            mShouldLoadWhenShow = false;
        }
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // Lazy views, the default, get their first load on activation; immediate ones were loaded
        // in setObject.
        if (!mLoadsImmediately) {
            this.loadDataInitially();
        }
    }

    // Interact with cell

    protected void loadCellForDisplayUnit(DisplayUnit displayUnit) {
        DataSource dataSource = getDataSource();
        StoreViewCell cellViewCell = dataSource.cellViewGetCellForDisplayUnit(this, displayUnit);
        // The cell is attached before it is stored in mCell. didAppear is sent only when the cell
        // has a catalog; otherwise it is left to didExtendDisplayUnitForCell.
        this.addView(cellViewCell);
        mCell = cellViewCell;
        if (mCell.getCatalog() != null) {
            mCell.didAppear();
        }
    }

    protected void unloadCurrentCell() {
        // This requires mCell to be non-null; reloadData checks that before calling.
        mCell.removeFromSuperview();
        mCell = null;
    }

    // Internal

    protected DisplayUnit getDisplayUnitForIdentifier(String identifier, boolean clearCaches) {
        // The catalog's unit is used unless it is missing or data is downloadable. In that case a
        // "showcase"/"cell" unit with its own SBML is synthesized. For example, identifier "promo"
        // with downloadable data and a data URL gets the properties id=promo, has-own-sbml=yes,
        // data-downloadable=yes and data-url set to the URL's absolute string.
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier, clearCaches);
        if (displayUnit == null || mDataDownloadable) { // If we have no catalog dependency
            HashMap<String, Object> properties = new HashMap<String, Object>();
            properties.put("id", identifier);
            properties.put("has-own-sbml", "yes");
            if (mDataDownloadable) {
                properties.put("data-downloadable", "yes");
                if (mDataURL != null)
                    properties.put("data-url", NSURL.getAbsoluteString(mDataURL));
            }
            displayUnit = new DisplayUnit(identifier, "showcase", "cell", properties);
        }
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        return getDisplayUnitForIdentifier(identifier, false);
    }

    protected void decodeHtmlForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> srcDataDict = displayUnit.getDataDict();
        // Every value is read as a string, HTML-decoded and collected under the same key. The
        // result is then appended back onto the unit's data.
        HashMap<String, Object> destDataDict = new HashMap<String, Object>(srcDataDict.size());
        Iterator<String> iter = srcDataDict.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            destDataDict.put(key, NSString.HTMLDecodedString(NSDictionary.getStringForKey(srcDataDict, key)));
        }
        displayUnit.appendDataDict(destDataDict);
    }

    @Override
    public void disappearSubviews() {
        StoreViewCell cellViewCell = mCell; // this method is called before mCell is set to null (at switching display unit)
        if (cellViewCell != null) {
            cellViewCell.didDisappear();
        }
    }

    @Override
    public void suspendSubviews() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.didSuspend();
        }
    }

    @Override
    public void resumeSubviews() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.didResume();
        }
    }

    @Override
    public void discardCachesForSubViews() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.discardCaches();
        }
    }

    @Override
    public boolean needsInquiringPoints() {
        StoreViewCell cellViewCell = mCell;
        return (cellViewCell != null) && cellViewCell.needsInquiringPoints();
    }

    @Override
    public void reloadMyBooksView() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.reloadMyBooksView();
        }
    }

    @Override
    public void reloadReadingsView() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.reloadReadingsView();
        }
    }

    @Override
    public void reloadPurchasesView() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.reloadPurchasesView();
        }
    }

    @Override
    public void reloadPackagesView() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.reloadPackagesView();
        }
    }

    @Override
    public void reloadWorksView() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.reloadWorksView();
        }
    }

    @Override
    public void updatePackagesViewForPackage(PapyrusPackage package_) {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.updatePackagesViewForPackage(package_);
        }
    }

    @Override
    public void updateExpiryLabels() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.updateExpiryLabels();
        }
    }

    @Override
    public void updateDateLabels() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.updateDateLabels();
        }
    }

    @Override
    public void updateMediaViews() {
        StoreViewCell cellViewCell = mCell;
        if (cellViewCell != null) {
            cellViewCell.updateMediaViews();
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // The cell's answer takes precedence. The superclass is consulted when there is no cell or
        // the cell returns null.
        synchronized (this) {
            StoreViewCell cellViewCell = mCell;
            if (cellViewCell != null) {
                HashMap<String, Object> dataDict = cellViewCell.getFormDataForIdentifier(identifier);
                if (dataDict != null) {
                    return dataDict;
                }
            }
        }
        return super.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both the cell, when present, and the superclass must accept the form data for validation
        // to pass.
        synchronized (this) {
            StoreViewCell cellViewCell = mCell;
            if (cellViewCell != null && !cellViewCell.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }
        return super.validateFormDataForIdentifier(identifier);
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            StoreViewCell cellViewCell = mCell;
            if (cellViewCell != null) {
                StoreBaseView storeBaseView = cellViewCell.getStoreViewForIdentifier(identifier);
                if (storeBaseView != null) {
                    return storeBaseView;
                }
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            StoreViewCell cellViewCell = mCell;
            if (cellViewCell != null) {
                PapyrusObjectView objectView = cellViewCell.getObjectViewForIdentifier(identifier);
                if (objectView != null) {
                    return objectView;
                }
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // The cell's matches are appended to the list the superclass returned, so the result holds
        // the superclass views first.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        synchronized (this) {
            StoreViewCell cellViewCell = mCell;
            if (cellViewCell != null) {
                objectViews.addAll(cellViewCell.getObjectViewsForGroup(group));
            }
        }
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        synchronized (this) {
            StoreViewCell cellViewCell = mCell;
            if (cellViewCell != null) {
                objectViews.addAll(cellViewCell.getObjectViewsForOwner(owner));
            }
        }
        return objectViews;
    }

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (this) {
            StoreViewCell cellViewCell = mCell;
            if (cellViewCell != null) {
                StoreBaseView storeBaseView = cellViewCell.getHostViewForObjectView(objectView);
                if (storeBaseView != null) {
                    return storeBaseView;
                }
            }
        }
        return super.getHostViewForObjectView(objectView);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        synchronized (this) {
            StoreViewCell cellViewCell = mCell;
            if (cellViewCell != null) {
                PapyrusObjectView objectView = cellViewCell.getObjectViewForScreenshot();
                if (objectView != null) {
                    return objectView;
                }
            }
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public boolean needsBackgroundLoading() {
        // The "background-loading" property forces true; otherwise the superclass decides.
        if (mBackgroundLoading) {
            return true;
        } else {
            return super.needsBackgroundLoading();
        }
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        // A null from the superclass is replaced by an empty map, so callers never receive null;
        // the same holds for the three methods below.
        return (templateVariables != null) ? templateVariables : new HashMap<String, String>();
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        return (templateVariables != null) ? templateVariables : new HashMap<String, String>();
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        return (environment != null) ? environment : new HashMap<String, String>();
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        return (environment != null) ? environment : new HashMap<String, String>();
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("load")) {
            // The target comes from the "display-unit" parameter, falling back to "id". Setting it
            // reloads the cell as setDisplayUnit allows, then refreshes the catalog view.
            String displayUnitIdentifier = params.valueForProperty("display-unit");
            if (displayUnitIdentifier == null)
                displayUnitIdentifier = params.valueForProperty("id");
            if (displayUnitIdentifier != null) {
                DisplayUnit displayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
                if (displayUnit != null) {
                    setDisplayUnit(displayUnit);
                    updateCatalogView();
                }
            }
        } else {
            super.performAction(action, params);
        }
    }

    @Override
    public void applyKeyboardHeight(float keyboardHeight) {
        super.applyKeyboardHeight(keyboardHeight);
        if (mCell != null) {
            mCell.applyKeyboardHeight(keyboardHeight);
        }
    }

    @Override
    public void resignKeyboardHeight() {
        super.resignKeyboardHeight();
        if (mCell != null) {
            mCell.resignKeyboardHeight();
        }
    }

    // Events
    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction, Rect rect) {
        return super.handleDirection(direction, rect);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The cell sees key events first, and the superclass only gets them when the cell does not
        // consume them; the same order holds for key-up and back presses.
        if (mCell != null) {
            if (mCell.handleKeyDown(keyCode, event))
                return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mCell != null) {
            if (mCell.handleKeyUp(keyCode, event))
                return true;
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean animated) {
        if (mCell != null) {
            if (mCell.handleBackPressed(animated))
                return true;
        }
        return super.handleBackPressed(animated);
    }

    // SCRIPT
    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object value) {
        // With a display unit, a non-empty map is merged into its data and re-decoded if needed,
        // and returns null. An empty map re-fetches the unit with caches cleared, without
        // reloading the cell. Any other value returns the unit's data. Without a display unit the
        // result is null.
        if (key.equals("display-unit")) {
            if (mDisplayUnit != null) {
                if (value instanceof HashMap) {
                    HashMap<String, Object> dataDict = (HashMap<String, Object>) value;
                    if (dataDict.size() > 0) {
                        mDisplayUnit.appendDataDict(dataDict);
                        if (mDecodesHtml) {
                            decodeHtmlForDisplayUnit(mDisplayUnit);
                        }
                    } else {
                        mDisplayUnit = getDisplayUnitForIdentifier(mDisplayUnit.getIdentifier(), true);
                    }
                    return null;
                } else {
                    return mDisplayUnit.getDataDict();
                }
            }
        } else {
            return super.scriptDataForKey(context, key, value);
        }
        return null;
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String id, String viewType) {
        // A null or empty id addresses the hosted cell itself, wrapped in a script bridge, or null
        // when no cell is loaded.
        if (id == null || id.length() == 0) {
            if (mCell != null) {
                return new StoreBaseView.Bridge(context, mCell);
            }
            return null;
        }
        return super.scriptViewForKey(context, id, viewType);
    }

}
