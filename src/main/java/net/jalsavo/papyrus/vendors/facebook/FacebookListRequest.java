/*
 * Adds paging and size options to a data request. limit, until and a paging token become
 * parameters only when set to a usable value. After a response, the next paging token and until
 * are read back from the next link under "paging". A subclass names its fields through getFields,
 * which the constructor joins with commas into the fields parameter.
 */
package net.jalsavo.papyrus.vendors.facebook;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class FacebookListRequest extends FacebookDataRequest {

    private RunBlock mHandler;
    private String mPagingToken;
    private int mUntil;
    private int mLimit;

    /**
     * Calls the overridable getFields while constructing; the base version returns null, so no
     * fields parameter is added.
     */
    public FacebookListRequest(RunBlock handler) {
        mHandler = handler;

        ArrayList<String> fields = getFields();
        if (fields != null) {
            setValueForKey("fields", NSString.joinValues(fields, ","));
        }
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    public void setPagingToken(String pagingToken) {
        mPagingToken = pagingToken;
        if (pagingToken != null) {
            // A null token leaves any earlier token parameter in place.
            setValueForKey("__paging_token", pagingToken);
        }
    }

    public String getPagingToken() {
        return mPagingToken;
    }

    public void setUntil(int until) {
        mUntil = until;
        // Zero or negative means no cutoff, so the parameter is omitted.
        if (until > 0) {
            setValueForKey("until", until);
        }
    }

    public int getUntil() {
        return mUntil;
    }

    public void setLimit(int limit) {
        mLimit = limit;
        if (limit > 0) {
            setValueForKey("limit", limit);
        }
    }

    public int getLimit() {
        return mLimit;
    }

    /**
     * Takes the text after __paging_token= up to the next & in the next link. For example, a link
     * ending in ?limit=5&__paging_token=abc&until=99 gives abc. Returns null when the response has
     * no paging object.
     */
    public String getNextPagingToken() {
        HashMap<String,Object> paging = NSDictionary.getDictionaryForKey(getDataDict(), "paging");
        String next = null;
        if (paging != null) {
            next = NSDictionary.getStringForKey(paging, "next", "");
        }
        String pagingToken = null;
        if (next != null) {
            pagingToken = NSString.searchStringWithPattern(next, "__paging_token=([^&]+)", 1);
        }
        return pagingToken;
    }

    /**
     * Matches until= in the same link, so the example above gives 99. Returns 0 when there is no
     * paging object or no match, which setUntil then leaves out.
     */
    public int getNextUntil() {
        HashMap<String,Object> paging = NSDictionary.getDictionaryForKey(getDataDict(), "paging");
        String next = null;
        if (paging != null) {
            next = NSDictionary.getStringForKey(paging, "next", "");
        }
        String untilString = null;
        if (next != null) {
            untilString = NSString.searchStringWithPattern(next, "until=([^&]+)", 1);
            if (untilString != null) {
                return NSString.integerValue(untilString);
            }
        }
        return 0;
    }

    /**
     * Subclasses return the field names to request; null means no fields parameter.
     */
    public ArrayList<String> getFields() {
        return null;
    }

}
