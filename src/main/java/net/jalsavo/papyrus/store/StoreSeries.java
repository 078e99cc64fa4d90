/*
 * Holds one store series: its identifier, its title and a raw data map, from which the optional
 * fields are read on each call. The type and cover getters fall back to defaults when their keys
 * are missing.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDictionary;

@SuppressWarnings("unused")
public class StoreSeries {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;

    public StoreSeries(String identifier, String title, HashMap<String, Object> data) {
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = data;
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
        // Falls back to "serial" when the map has no string under "type".
        String value = NSDictionary.getStringForKey(mDataDict, "type");
        if (value != null) {
            return value;
        }
        return "serial";
    }

    public String getAuthor() {
        return NSDictionary.getStringForKey(mDataDict, "author");
    }

    public String getPublisher() {
        return NSDictionary.getStringForKey(mDataDict, "publisher");
    }

    public Date getPublicationDate() {
        // The "published-at" string is parsed with the yyyy-MM-dd pattern; null is returned when
        // the key is absent.
        String value = NSDictionary.getStringForKey(mDataDict, "published-at");
        if (value != null) {
            return NSDate.getDateWithString(value, "yyyy-MM-dd");
        }
        return null;
    }

    public String getCover() {
        String value = NSDictionary.getStringForKey(mDataDict, "cover");
        if (value != null) {
            return value;
        }
        // Without a "cover" entry, the file name is built from the identifier, so series "s12"
        // yields "s12_cover.jpg".
        return String.format("%s_cover.jpg", mIdentifier);
    }

    /**
     * Adopts the other series' title and its very map object; the identifier stays unchanged.
     */
    public void updateWithSeries(StoreSeries item) {
        mTitle = item.getTitle();
        mDataDict = item.getDataDict();
    }
}
