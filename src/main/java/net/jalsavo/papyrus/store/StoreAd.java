/*
 * Holds one store ad as an identifier, a title and a free-form data dictionary; type, vendor,
 * product and quiet mode are read from string entries in that dictionary each time they are asked
 * for.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;

/**
 * 앱 스토어 광고 정보
 */
public class StoreAd {

    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;

    public StoreAd(String identifier, String title, HashMap<String, Object> dataDict) {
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

    public String getType() {
        return NSDictionary.getStringForKey(mDataDict, "type");
    }

    public String getVendor() {
        return NSDictionary.getStringForKey(mDataDict, "vendor");
    }

    public String getProduct() {
        return NSDictionary.getStringForKey(mDataDict, "product");
    }

    public boolean isQuietMode() {
        String quietMode = NSDictionary.getStringForKey(mDataDict, "quiet-mode");
        // Only the exact lowercase string yes turns quiet mode on; a missing key or any other
        // value means it is off.
        return (quietMode != null && quietMode.equals("yes"));
    }

    public boolean hasReward() {
        // Uses the same product key as getProduct, so an ad has a reward exactly when that key
        // gives a non-null string.
        return (NSDictionary.getStringForKey(mDataDict, "product") != null);
    }

    public void prependDataDict(HashMap<String, Object> dict) {
        // The given map's entries come first and are overwritten by the ad's own data, then id is
        // set to the identifier; given {type: a, x: 1} and data {type: b}, the result is {type: b,
        // x: 1, id: identifier}.
        HashMap<String, Object> dataDict = new HashMap<String, Object>(dict);
        dataDict.putAll(NSDictionary.safeDictionary(mDataDict));
        dataDict.put("id", mIdentifier);
        mDataDict = dataDict;
    }

    public void updateWithAd(StoreAd ad) {
        mTitle = ad.getTitle();
        // The identifier stays the same; the ad now holds the same dictionary object as the other
        // ad, not a copy.
        mDataDict = ad.getDataDict();
    }
}
