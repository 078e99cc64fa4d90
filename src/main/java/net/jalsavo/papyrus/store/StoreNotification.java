package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;

public class StoreNotification {

    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;

    public StoreNotification(String identifier, String title, HashMap<String, Object> dataDict) {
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

    public String getMessage() {
        // Returns null when the dictionary has no "message" key; no default text is supplied.
        return NSDictionary.getStringForKey(mDataDict, "message");
    }

    /**
     * The dictionary is taken by reference, so this instance and the source share it afterwards.
     */
    public void updateWithNotification(StoreNotification notification) {
        mTitle = notification.getTitle();
        mDataDict = notification.getDataDict();
    }

}
