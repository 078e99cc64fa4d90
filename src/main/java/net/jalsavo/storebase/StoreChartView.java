/*
 * Hosts a chart inside a store page and fills its datasets from the store's catalog. Every service
 * getter reaches its object through the owning view, which must be a StoreBaseView or the cast
 * throws. setObject picks the catalog once, and loadChartDataForURL then reads it. The loader
 * takes the chart data the base class built and replaces each matching dataset's "data" list with
 * numbers taken from the display units of a catalog collection.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

public class StoreChartView extends PapyrusChartView {

    public StoreChartView(Context context, Rect rect) {
        super(context, rect);
    }

    public MainStore getMainStore() {
        // The owner is cast on each call rather than cached, so a change of owner is seen at once.
        return ((StoreBaseView)getOwner()).getMainStore();
    }

    public MainCloud getMainCloud() {
        return ((StoreBaseView)getOwner()).getMainCloud();
    }

    public MainTracker getMainTracker() {
        return ((StoreBaseView)getOwner()).getMainTracker();
    }

    public MainAnalytics getMainAnalytics() {
        return ((StoreBaseView)getOwner()).getMainAnalytics();
    }

    public ArticleStore getArticleStore() {
        return ((StoreBaseView)getOwner()).getArticleStore();
    }
    
    public PackageStorage getPackageStorage() {
        return ((StoreBaseView)getOwner()).getPackageStorage();
    }

    public MyBooksStorage getBooksStorage() {
        return ((StoreBaseView)getOwner()).getBooksStorage();
    }

    public StoreFileStorage getFileStorage() {
        return ((StoreBaseView)getOwner()).getFileStorage();
    }
    
    public BookcaseStorage getBookcaseStorage() {
        return ((StoreBaseView)getOwner()).getBookcaseStorage();
    }
                    
    public WorkManager getWorkManager() {
        return ((StoreBaseView)getOwner()).getWorkManager();
    }
    
    public RightsManager getRightsManager() {
        return ((StoreBaseView)getOwner()).getRightsManager();
    }

    public RecentBookList getRecentBooks() {
        return ((StoreBaseView)getOwner()).getRecentBooks();
    }

    public ReadingNoteList getReadingNotes() {
        return ((StoreBaseView)getOwner()).getReadingNotes();
    }

    public ReadingHistory getReadingHistory() {
        return ((StoreBaseView)getOwner()).getReadingHistory();
    }

    public ReadingSeries getReadingSeries() {
        return ((StoreBaseView)getOwner()).getReadingSeries();
    }

    public PlaylistStorage getPlaylistStorage() {
        return ((StoreBaseView)getOwner()).getPlaylistStorage();
    }

    public WishList getWishList() {
        return ((StoreBaseView)getOwner()).getWishList();
    }

    public BKScriptRuntime getScriptRuntime() {
        return ((StoreBaseView)getOwner()).getScriptRuntime();
    }
    
    public BKWebProcessPool getWebProcessPool() {
        return ((StoreBaseView)getOwner()).getWebProcessPool();
    }
    
    public AppSettings getAppSettings() {
        return ((StoreBaseView)getOwner()).getAppSettings();
    }
    
    public UserSettings getUserSettings() {
        return ((StoreBaseView)getOwner()).getUserSettings();
    }
    
    public SharedPreferences getUserDefaults() {
        return ((StoreBaseView)getOwner()).getUserDefaults();
    }
    
    public String getAppID() {
        return ((StoreBaseView)getOwner()).getAppID();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // A "catalog" property names a catalog to look up in the main store; without it the
        // owner's catalog is used.
        final String catalogIdentifier = valueForProperty("catalog", null);
        // The default is assigned before the check, so mCatalog holds the owner's catalog whenever
        // no identifier is given.
        mCatalog = getDefaultCatalog();
        if (catalogIdentifier != null) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }
    }

    @Override
    public HashMap<String, Object> loadChartDataForURL(Uri dataURL) {
        // The base result must already hold a "datasets" array, because the loop below reads it
        // and then walks it.
        HashMap<String, Object> data = super.loadChartDataForURL(dataURL);
        // Each "data-N" property is "label;collection;key"; properties are read until one is missing
        for (int i = 1; ; i++) {
            // Numbering starts at 1 and must be gap-free: if data-1 and data-3 are set but data-2
            // is not, data-3 is never read.
            final String attr = String.format("data-%d", i);
            final String datum = valueForProperty(attr, null);
            if (datum == null) {
                break;
            }
            // String.split drops trailing empty parts, so "Sales;top;" yields two parts and is
            // skipped like any other entry without exactly three parts.
            String[] components = datum.split(";");
            if (components.length == 3) {
                // Counting first and then asking for the range starting at 0 with that length
                // fetches the whole collection, for example units 0 to 11 when the collection
                // holds 12.
                final int numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfName(components[1]);
                ArrayList<DisplayUnit> displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0, numberOfDisplayUnits), components[1]);
                ArrayList<Integer> values = new ArrayList<>();
                for (DisplayUnit displayUnit : displayUnits) {
                    HashMap<String, Object> dataDict = displayUnit.getDataDict();
                    // A missing key and an empty value both come back as the "" default and are
                    // treated alike.
                    String aValue = NSDictionary.getStringForKey(dataDict, components[2], "");
                    if (aValue.length() > 0) {
                        // For "Sales;top;count", a unit whose data has count "42" adds 42.
                        values.add(NSString.integerValue(aValue));
                    } else {
                        // A null keeps one slot per display unit, so the values stay aligned with
                        // the units' order even where a unit has no value.
                        values.add(null);
                    }
                }
                ArrayList<HashMap<String, Object>> datasets = NSDictionary.getArrayForKey(data, "datasets");
                for (HashMap<String, Object> dataset : datasets) {
                    final String label = NSDictionary.getStringForKey(dataset, "label");
                    // Only the label is compared. Every dataset with that label gets the same list
                    // object, and a label that no dataset has changes nothing.
                    if (components[0].equals(label)) {
                        dataset.put("data", values);
                    }
                }
            }
        }
        return data;
    }

    public StoreCatalog getCatalogForIdentifier(String identifier) {
        // Goes to the main store, not to the owner's own catalog, so any catalog known to the
        // store can feed the chart.
        return ((StoreBaseView)getOwner()).getMainStore().getCatalogForIdentifier(identifier);
    }

    public StoreCatalog getDefaultCatalog() {
        return ((StoreBaseView)getOwner()).getCatalog();
    }

    @Override
    public void release() {
        super.release();
        // The inner chart view is released after the base class has finished its own release.
        mChartView.release();
    }

    /**
     * Set by setObject and read by loadChartDataForURL, so setObject has to run before chart data
     * is loaded.
     */
    private StoreCatalog mCatalog;

}
