/*
 * Wraps a package's metadata dictionary with an identifier and exposes typed fields read from it,
 * including localized text. A nested "channel" entry is turned lazily into a package of its own.
 * Dates, pinning, size and root path are not read from the dictionary: they are stored only
 * through their setters.
 */
package net.jalsavo.papyrus;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.NSDictionary;

public class PapyrusPackage {

    // --------------------------------------------------------------------------------------------

    private String mIdentifier;
    /**
     * Source for all dictionary-backed getters; it is kept by reference, so later changes to the
     * map show through those getters.
     */
    private HashMap<String, Object> mDataDict;
    private boolean mPinning;
    private Date mCreatedDate;
    private Date mOpenedDate;
    private int mSize;
    private String mRootPath;
    /**
     * Cached channel package, built on first successful getChannel call.
     */
    protected PapyrusPackage mChannel;

    // --------------------------------------------------------------------------------------------

    public PapyrusPackage(String identifier, HashMap<String, Object> dataDict) {
        mIdentifier = identifier;
        mDataDict = dataDict;
    }

    // --------------------------------------------------------------------------------------------

    public String getIdentifier() {
        return mIdentifier;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public String getType() {
        return NSDictionary.getStringForKey(mDataDict, "type");
    }

    public String getVersion() {
        return NSDictionary.getStringForKey(mDataDict, "version");
    }

    public String getSerial() {
        return NSDictionary.getStringForKey(mDataDict, "serial");
    }

    public String getTitle() {
        return getLocalizedStringForKey("title");
    }

    public String getShortTitle() {
        return getLocalizedStringForKey("short-title");
    }

    public String getCategory() {
        return NSDictionary.getStringForKey(mDataDict, "category");
    }

    public String getDescription() {
        return getLocalizedStringForKey("description");
    }

    public boolean ignoresAddingPackage() {
        return NSDictionary.getBoolForKey(mDataDict, "ignore-adding-package");
    }

    public boolean hasOwnWidget() {
        return NSDictionary.getBoolForKey(mDataDict, "has-own-widget");
    }

    public boolean isFullscreenWidget() {
        return NSDictionary.getBoolForKey(mDataDict, "fullscreen-widget");
    }

    public boolean hasOwnBanner() {
        return NSDictionary.getBoolForKey(mDataDict, "has-own-banner");
    }

    public boolean hasOwnScreenshot() {
        return NSDictionary.getBoolForKey(mDataDict, "has-own-screenshot");
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setOpenedDate(Date openedDate) {
        mOpenedDate = openedDate;
    }

    public Date getOpenedDate() {
        return mOpenedDate;
    }

    public void setPinning(boolean pinning) {
        mPinning = pinning;
    }

    public boolean isPinning() {
        return mPinning;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public int getSize() {
        return mSize;
    }

    public void setRootPath(String rootPath) {
        mRootPath = rootPath;
    }

    public String getRootPath() {
        return mRootPath;
    }

    /**
     * Builds the channel package only when the "channel" dictionary has a non-empty "id". The copy
     * gets "type" set to "channel", so its getType reports "channel" without changing the nested
     * map in mDataDict. Without a valid id, mChannel stays null and the lookup is repeated on each
     * call.
     */
    public PapyrusPackage getChannel() {
        if (mChannel == null) {
            HashMap<String, Object> channelDataDict = NSDictionary.getDictionaryForKey(mDataDict, "channel");
            String identifier = (channelDataDict != null ? NSDictionary.getStringForKey(channelDataDict, "id") : null);
            if (identifier != null && identifier.length() > 0) {
                channelDataDict = new HashMap<>(channelDataDict);
                channelDataDict.put("type", "channel");
                mChannel = new PapyrusPackage(identifier, channelDataDict);
            }
        }
        return mChannel;
    }

    // --------------------------------------------------------------------------------------------

    protected String getLocalizedStringForKey(String key) {
        String languageCode = Locale.getDefault().getLanguage().toLowerCase();
        HashMap<String, Object> dict = getLocalizedDataForLanguageCode(languageCode);
        String string = (dict != null ? NSDictionary.getStringForKey(dict, key) : null);
        if (string == null)
            string = NSDictionary.getStringForKey(mDataDict, key);
        return string;
    }

    /**
     * Returns null when there is no "localization" dictionary or no entry for the code.
     */
    protected HashMap<String, Object> getLocalizedDataForLanguageCode(String languageCode) {
        HashMap<String, Object> localization = NSDictionary.getDictionaryForKey(mDataDict, "localization");
        HashMap<String, Object> dict = (localization != null ? NSDictionary.getDictionaryForKey(localization, languageCode) : null);
        return dict;
    }

    // --------------------------------------------------------------------------------------------

}
