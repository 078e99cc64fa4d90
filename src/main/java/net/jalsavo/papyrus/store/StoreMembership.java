package net.jalsavo.papyrus.store;

import java.util.HashMap;

public class StoreMembership {

    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;

    public StoreMembership(String identifier, String title, HashMap<String, Object> dataDict) {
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

    /**
     * Takes the other membership's dictionary by reference rather than copying it, so both
     * instances share it afterwards.
     */
    public void updateWithMembership(StoreMembership membership) {
        mTitle = membership.getTitle();
        mDataDict = membership.getDataDict();
    }

}
