package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;

public class StorePoints {

    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;

    public StorePoints(String identifier, String title, HashMap<String, Object> dataDict) {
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
     * Only a missing key becomes "normal"; an empty string is returned as it is.
     */
    public String getType() {
        String type = NSDictionary.getStringForKey(mDataDict, "type");
        if (type == null) {
            type = "normal";
        }
        return type;
    }

    /**
     * Defaults to true, so only the exact value "no" turns prompting off; a missing key or "No"
     * still prompts.
     */
    public boolean promptsPurchase() {
        String value = NSDictionary.getStringForKey(mDataDict, "prompts-purchase");
        return (value == null || !value.equals("no"));
    }

    public ArrayList<String> getProducts() {
        // The list comes straight from NSDictionary for "products"; nothing here checks it or
        // substitutes a default.
        return NSDictionary.getArrayForKey(mDataDict, "products");
    }

    public void updateWithPoints(StorePoints points) {
        mTitle = points.getTitle();
        mDataDict = points.getDataDict();
    }

}
