package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDictionary;

public class StoreItem {

    private String mIdentifier;
    private String mTitle;
    private ArrayList<String> mSeries;
    private HashMap<String, Object> mDataDict;

    public StoreItem(String identifier, String title, ArrayList<String> series, HashMap<String, Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mSeries = series;
        mDataDict = dataDict;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public ArrayList<String> getSeries() {
        return mSeries;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    /**
     * A missing or empty "type" both fall back to "normal".
     */
    public String getType() {
        String type = NSDictionary.getStringForKey(mDataDict, "type");
        if (type == null || type.length() == 0) {
            type = "normal";
        }
        return type;
    }

    public String getVersion() {
        String version = NSDictionary.getStringForKey(mDataDict, "version");
        return version;
    }

    public String getShortTitle() {
        String shortTitle = NSDictionary.getStringForKey(mDataDict, "short-title");
        return shortTitle;
    }

    public String getAuthor() {
        String author = NSDictionary.getStringForKey(mDataDict, "author");
        return author;
    }

    public String getPublisher() {
        String publisher = NSDictionary.getStringForKey(mDataDict, "publisher");
        return publisher;
    }

    /**
     * Parses "published-at" with the pattern yyyy-MM-dd. It returns null when the key is absent;
     * for an unparsable value the result is whatever NSDate returns.
     */
    public Date getPublicationDate() {
        Date publicationDate = null;
        String value = NSDictionary.getStringForKey(mDataDict, "published-at");
        if (value != null) {
            publicationDate = NSDate.getDateWithString(value, "yyyy-MM-dd");
        }
        return publicationDate;
    }

    /**
     * Only a missing key triggers the default. Identifier "AB_12" gives "AB_12_cover.jpg", while
     * an empty string is returned as it is.
     */
    public String getCover() {
        String cover = NSDictionary.getStringForKey(mDataDict, "cover");
        if (cover == null) {
            cover = String.format("%s_cover.jpg", getIdentifier());
        }
        return cover;
    }

    public boolean isReverseDirection() {
        String value = NSDictionary.getStringForKey(mDataDict, "page-direction");
        // Either spelling, "rtl" or "r2l", marks right-to-left paging; any other value or no value
        // means left-to-right.
        return (value != null && (value.equals("rtl") || value.equals("r2l")));
    }

    public boolean adultOnly() {
        String value = NSDictionary.getStringForKey(mDataDict, "adult-only");
        // Only the exact value "yes" counts; "Yes" or "true" give false.
        return (value != null && value.equals("yes"));
    }

    /**
     * An item fails this check only when its type is exactly "external" and it has no
     * download-url. A missing type, any other type, or an external item that has a URL all pass.
     */
    public boolean isDownloadable() {
        String value = NSDictionary.getStringForKey(mDataDict, "type");
        return (value == null || !value.equals("external") || NSDictionary.getURLForKey(mDataDict, "download-url") != null);
    }

    public Uri getDownloadURL() {
        return NSDictionary.getURLForKey(mDataDict, "download-url");
    }

    public String getNextItem() {
        return NSDictionary.getStringForKey(mDataDict, "next-item");
    }

    public String getPrevItem() {
        return NSDictionary.getStringForKey(mDataDict, "prev-item");
    }

    /**
     * The identifier is kept. The series list and dictionary are now the same objects as the other
     * item's, so later changes to one show up in both.
     */
    public void updateWithItem(StoreItem item) {
        mTitle = item.getTitle();
        mSeries = item.getSeries();
        mDataDict = item.getDataDict();
    }

    /**
     * Requires an underscore after a prefix of exactly two characters that uppercasing leaves
     * unchanged. "AB_1" is true, while "ab_1", "ABC_1" and "AB" are false. "_AB" gives an empty
     * prefix and is false. "AB_" is also false because split drops the trailing empty piece. A
     * null name throws.
     */
    public static boolean isItemIdentifier(String name) {
        boolean res = false;
        String[] comps2 = name.split("_");
        if (comps2.length > 1) {
            String prefix = comps2[0];
            String prefixUpper = prefix.toUpperCase();
            if (prefix.length() == 2 && prefix.equals(prefixUpper)) {
                res = true;
            }
        }
        return res;
    }

}
