/*
 * Wraps an event's identifier, title and data dictionary. Fields such as type, message, url and
 * the info, done, success and fail messages are read from that dictionary by key on each call. The
 * three flag accessors turn a "yes" string into a boolean. The submit dictionary holds extra data
 * that StoreEventRequest sends as "meta", and updateWithEvent refreshes the title and data from
 * another event.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;

public class StoreEvent {

    private String mIdentifier;
    private String mTitle;
    private HashMap<String, Object> mDataDict;
    protected HashMap<String, Object> mSubmitDict;

    public StoreEvent(String identifier, String title, HashMap<String, Object> dataDict) {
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


    public String getMessage() {
        return NSDictionary.getStringForKey(mDataDict, "message");
    }


    public String getURL() {
        return NSDictionary.getStringForKey(mDataDict, "url");
    }


    public boolean isDuplicatable() {
        String value = NSDictionary.getStringForKey(mDataDict, "duplicatable");
        // Only the exact string "yes" counts, so "Yes", "true" or a missing key all give false.
        if (value != null && value.equals("yes")) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isQuietMode() {
        String value = NSDictionary.getStringForKey(mDataDict, "quiet-mode");
        // Same rule: only "yes" under "quiet-mode" enables it.
        if (value != null && value.equals("yes")) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isLoginRequired() {
        String value = NSDictionary.getStringForKey(mDataDict, "login-required");
        // Only "yes" under "login-required" makes this true.
        if (value != null && value.equals("yes")) {
            return true;
        } else {
            return false;
        }
    }


    public String getInfoMessage() {
        return NSDictionary.getStringForKey(mDataDict, "info-message");
    }


    public String getDoneMessage() {
        return NSDictionary.getStringForKey(mDataDict, "done-message");
    }


    public String getSuccessMessage() {
        return NSDictionary.getStringForKey(mDataDict, "success-message");
    }


    public String getFailMessage() {
        return NSDictionary.getStringForKey(mDataDict, "fail-message");
    }


    public void updateWithEvent(StoreEvent event) {
        // The identifier and submit dict stay unchanged. The other event's map is shared by
        // reference, not copied.
        mTitle = event.getTitle();
        mDataDict = event.getDataDict();
    }


    public void setSubmitDict(HashMap<String, Object> submitDict) {
        mSubmitDict = submitDict;
    }

    public HashMap<String, Object> getSubmitDict() {
        // Stays null until setSubmitDict is called, and in that case StoreEventRequest leaves out
        // "meta".
        return mSubmitDict;
    }

}
