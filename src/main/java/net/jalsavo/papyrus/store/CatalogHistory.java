/*
 * Keeps one HistoryList per showcase identifier and saves only the list of identifiers, to
 * history.xml in the History data area. The constructor loads that list, and
 * getShowcaseHistoryForIdentifier builds a history on demand. synchronize queues an asynchronous
 * write of the current identifiers, and discard deletes the file and forgets every entry.
 */
package net.jalsavo.papyrus.store;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSDictionary;

public class CatalogHistory {

    //
    // private
    //

    private StoreCatalog mCatalog;
    /**
     * Keys loaded from disk map to null until first accessed, so containsKey is true for them
     * while get returns null.
     */
    private HashMap<String, HistoryList> mShowcases;

    //
    // methods
    //

    public void synchronize() {
        this.saveData();
    }
    public void discard() {
        String path = this.getPathForDataFile();
        if (BKFileManager.fileExistsAtPath(path))
            BKFileManager.removeItemAtPath(path);
        // The file is deleted at once but nothing is written; a later synchronize writes an empty
        // list.
        this.mShowcases.clear();
    }

    @NonNull
    public HistoryList getShowcaseHistoryForIdentifier(String identifier) {
        HistoryList showcase = this.mShowcases.get(identifier);
        if (showcase == null) {
            // Every history gets this same data path; HistoryList receives the identifier
            // alongside it.
            String dataPath = this.mCatalog.getDataPathWithName("Showcases", "History");
            showcase = new HistoryList(identifier, dataPath);
            this.mShowcases.put(identifier, showcase);
        }
        return showcase;
    }

    private void loadData() {
        HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(this.getPathForDataFile());
        if (!dict.isEmpty()) {
            ArrayList showcases = NSDictionary.getSafeArrayForKey(dict, "showcases");
            for (Object item : showcases) {
                // histories are created lazily on first access
                this.mShowcases.put((String) item, null);
            }
        }
    }

    private void saveData() {
        HashMap dict = new HashMap();
        // Keys that were loaded but never opened are still written, so identifiers carry over
        // between sessions.
        dict.put("showcases", new ArrayList<>(this.mShowcases.keySet()));
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(this.getPathForDataFile(), dict);
    }

    @NonNull
    private String getPathForDataFile() {
        return this.mCatalog.getDataPathWithName("history.xml", "History");
    }

    //
    // constructor
    //

    public CatalogHistory(StoreCatalog catalog) {
        super();
        this.mCatalog = catalog;
        this.mShowcases = new HashMap<>();
        this.loadData();
    }
}
