/*
 * One displayable catalog entry: an identifier, type and owner, plus a data dictionary of string
 * values that the accessors read as titles, cover names and yes/no flags, and an environment map
 * kept beside it. prependDataDict and appendDataDict replace the data dictionary rather than edit
 * it, while updateDisplayUnit takes over another unit's type, owner and dictionary. getTransient
 * hands out one shared placeholder unit.
 */
package net.jalsavo.papyrus.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;

public class DisplayUnit {

    //
    // static
    //

    @Nullable
    private static DisplayUnit sTransient;

    //
    // private
    //

    private String mIdentifier;
    private String mType;
    private String mOwner;

    private HashMap<String, Object> mDataDict;
    private HashMap<String, Object> mEnvironment;
    private boolean mExtended;

    //
    // methods
    //

    public void prependDataDict(@NonNull HashMap<String, Object> addDict) {
        // Existing entries are copied over the added ones, so they win on shared keys: existing
        // {title=A} plus {title=B} keeps A. The id key is always reset to the identifier.
        HashMap<String, Object> newDict = new HashMap<>(addDict);
        newDict.putAll(NSDictionary.safeDictionary(this.mDataDict));
        newDict.put("id", this.mIdentifier);
        // A new map is assigned, so a map obtained earlier from getDataDict is left unchanged.
        this.mDataDict = newDict;
    }

    public void appendDataDict(@NonNull HashMap<String, Object> addDict) {
        HashMap<String, Object> newDict = new HashMap<>(NSDictionary.safeDictionary(this.mDataDict));
        // Here the added entries win: existing {title=A} plus {title=B} gives B.
        newDict.putAll(addDict);
        newDict.put("id", this.mIdentifier);
        this.mDataDict = newDict;
    }

    public void updateDisplayUnit(@NonNull DisplayUnit displayUnit) {
        this.mType = displayUnit.getType();
        this.mOwner = displayUnit.getOwner();
        // The other unit's dictionary is shared, not copied; the identifier, environment and
        // extended flag stay as they were, and the id key is not rewritten.
        this.mDataDict = displayUnit.getDataDict();
    }

    public void updateEnvironment(@NonNull HashMap<String, Object> environment) {
        HashMap<String, Object> newEnvironment = new HashMap<>(NSDictionary.safeDictionary(this.mEnvironment));
        // New keys overwrite existing ones, whereas setEnvironment replaces the whole map with the
        // given reference.
        newEnvironment.putAll(environment);
        this.mEnvironment = newEnvironment;
    }

    //
    // status
    //

    @NonNull
    public String getIdentifier() {
        return this.mIdentifier;
    }

    @NonNull
    public String getType() {
        return this.mType;
    }

    @NonNull
    public String getOwner() {
        return this.mOwner;
    }

    @NonNull
    public HashMap<String, Object> getDataDict() {
        return this.mDataDict;
    }

    //
    // properties
    //

    public void setEnvironment(HashMap<String, Object> environment) {
        this.mEnvironment = environment;
    }
    public HashMap<String, Object> getEnvironment() {
        return this.mEnvironment;
    }

    public void setExtended(boolean extended) {
        this.mExtended = extended;
    }
    public boolean isExtended() {
        return this.mExtended;
    }

    //
    // public methods
    //

    @Nullable
    public String getNavibarTitle() {
        // Falls back to the title key, and returns null when neither key gives a value.
        String navibarTitle = NSDictionary.getStringForKey(this.mDataDict, "navibar-title");
        if (navibarTitle == null)
            navibarTitle = NSDictionary.getStringForKey(this.mDataDict, "title");
        return navibarTitle;
    }

    @Nullable
    public String getCover() {
        String cover = NSDictionary.getStringForKey(this.mDataDict, "cover");
        // Without a cover key, the name is built from item, or else from the identifier: item abc
        // gives abc_cover.jpg.
        if (cover == null) {
            String itemName = NSDictionary.getStringForKey(this.mDataDict, "item");
            if (itemName == null)
                itemName = this.mIdentifier;
            cover = String.format("%s_cover.jpg", itemName);
        }
        return cover;
    }

    @Nullable
    public String getTrackCode() {
        String trackCode = NSDictionary.getStringForKey(this.mDataDict, "track-code");
        if (trackCode == null)
            trackCode = this.mIdentifier;
        return trackCode;
    }

    public boolean dataDownloadable() {
        String downloadable = NSDictionary.getStringForKey(this.mDataDict, "data-downloadable");
        // The yes/no flags compare exactly and case-sensitively, and an absent key counts as no.
        return downloadable != null && downloadable.equals("yes");
    }

    public boolean selectable() {
        String selectable = NSDictionary.getStringForKey(this.mDataDict, "selectable");
        // Unlike the other flags, this one defaults to true; only the exact value no makes it
        // false.
        return selectable == null || !selectable.equals("no");
    }

    public boolean adultOnly() {
        String adultOnly = NSDictionary.getStringForKey(this.mDataDict, "adult-only");
        return adultOnly != null && adultOnly.equals("yes");
    }

    public boolean hasOwnSbml() {
        String hasOwnSbml = NSDictionary.getStringForKey(this.mDataDict, "has-own-sbml");
        return hasOwnSbml != null && hasOwnSbml.equals("yes");
    }

    public boolean hasOwnTitle() {
        String hasOwnTitle = NSDictionary.getStringForKey(this.mDataDict, "has-own-title");
        return hasOwnTitle != null && hasOwnTitle.equals("yes");
    }

    public boolean hasOwnNavibar() {
        String hasOwnNavibar = NSDictionary.getStringForKey(this.mDataDict, "has-own-navibar");
        return hasOwnNavibar != null && hasOwnNavibar.equals("yes");
    }

    public boolean containsKeywords(@NonNull ArrayList<String> keywords, @Nullable ArrayList<String> keys) {
        // every keyword must be found, in the given keys or else in any string value
        boolean result = true;
        for (String keyword : keywords) {
            boolean containsStr = false;
            if (keys != null && keys.size() > 0) {
                for (String key : keys) {
                    String value = NSDictionary.getStringForKey(this.mDataDict, key);
                    // Matching is a case-insensitive substring test, so keyword cat matches
                    // Category; an empty keyword list returns true.
                    if (value != null && value.toLowerCase().contains(keyword.toLowerCase())) {
                        containsStr = true;
                        break;
                    }
                }
            }
            else {
                // With no keys given, values that are not strings are skipped.
                for (Object valueObject: this.mDataDict.values()) {
                    if (valueObject instanceof String) {
                        String value = (String) valueObject;
                        if (value.toLowerCase().contains(keyword.toLowerCase())) {
                            containsStr = true;
                            break;
                        }
                    }
                }
            }
            if (!containsStr) {
                result = false;
                break;
            }
        }
        return result;
    }

    public boolean hidesNavibar() {
        String hidesNavibar = NSDictionary.getStringForKey(this.mDataDict, "hides-navibar");
        return hidesNavibar != null && hidesNavibar.equals("yes");
    }

    public boolean hidesToolbar() {
        String hidesToolbar = NSDictionary.getStringForKey(this.mDataDict, "hides-toolbar");
        return hidesToolbar != null && hidesToolbar.equals("yes");
    }

    public boolean isRoundedCorners() {
        String roundedCorners = NSDictionary.getStringForKey(this.mDataDict, "rounded-corners");
        return roundedCorners != null && roundedCorners.equals("yes");
    }

    @NonNull
    public static DisplayUnit getTransient() {
        if (DisplayUnit.sTransient == null) {
            // The map is an anonymous HashMap subclass filled by an instance initializer.
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
                put("transient", "yes");
            }};
            DisplayUnit.sTransient = new DisplayUnit("__TRANSIENT__", "anonymous", "__UNKNOWN__", dataDict);
            // The instance is shared, so a change made through one caller, such as appendDataDict,
            // is seen by all.
            DisplayUnit.sTransient.setExtended(true);
        }
        return DisplayUnit.sTransient;
    }

    //
    // constructor
    //

    public DisplayUnit(String identifier, String type, String owner, HashMap<String, Object> dataDict) {
        super();

        this.mIdentifier = identifier;
        this.mType = type;
        this.mOwner = owner;
        // The dictionary is stored by reference, not copied.
        this.mDataDict = dataDict;
    }
}
