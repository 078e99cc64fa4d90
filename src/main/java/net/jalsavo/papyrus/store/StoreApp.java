/*
 * Holds one store app as an identifier, a title and a data dictionary; the master and private
 * flags are read from the dictionary each time they are asked for.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;

/**
 * 앱 스토어 앱 정보
 */
public class StoreApp {

    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;

    public StoreApp(String identifier, String title, HashMap<String, Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = dataDict;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public boolean isMaster() {
        String master = NSDictionary.getStringForKey(mDataDict, "master");
        // A flag is set only when its key holds exactly yes; a missing key or any other value
        // counts as false.
        return (master != null && master.equals("yes"));
    }

    public boolean isPrivate() {
        String isPrivate = NSDictionary.getStringForKey(mDataDict, "private");
        return (isPrivate != null && isPrivate.equals("yes"));
    }

    public void updateWithApp(StoreApp app) {
        mTitle = app.getTitle();
        // Keeps the identifier and takes the other app's title and its dictionary object itself,
        // not a copy.
        mDataDict = app.getDataDict();
    }
}
