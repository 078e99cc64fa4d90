/*
 * Holds the app's settings as a nested dictionary and reads typed values from it by path. A shared
 * instance is built once, on the first getSharedSettings call, from the Settings.json asset; other
 * instances can wrap any dictionary. Each getter looks the path up through
 * NSDictionary.getObjectAtPath and then checks the value's type: object getters return null on a
 * mismatch, while number and boolean getters fall back to a default or convert a string.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PapyrusSettings {

    private static DispatchOnce sSharedSettingsOnce = new DispatchOnce();
    private static PapyrusSettings sSharedSettings;

    private HashMap<String,Object> mDataDict;

    //====================================================================================================
    // region Init/Free
    //====================================================================================================

    public static PapyrusSettings getSharedSettings() {
        // DispatchOnce runs the loading block a single time, so later calls return the same
        // instance without rereading the asset.
        sSharedSettingsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object sender) {
                HashMap<String,Object> sharedDict = BKAssetManager.getDictionaryWithContentsOfFile("Settings.json");
                sSharedSettings = new PapyrusSettings(sharedDict);
            }
        });
        return sSharedSettings;
    }

    public PapyrusSettings(HashMap<String,Object> content) {
        // The content is kept as wrapped by safeDictionary; all lookups go through this
        // dictionary.
        mDataDict = NSDictionary.safeDictionary(content);
    }
// endregion

    //====================================================================================================
    // region Public Methods
    //====================================================================================================

    public HashMap<String,Object> getDictionaryAtPath(String path) {
        HashMap<String,Object> result = null;
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        // A value of any other type at the path yields null, the same as a missing path.
        if (value instanceof HashMap) {
            result = (HashMap<String,Object>) value;
        }
        return result;
    }

    public ArrayList<Object> getArrayAtPath(String path) {
        ArrayList<Object> result = null;
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if (value instanceof ArrayList) {
            result = (ArrayList<Object>) value;
        }
        return result;
    }

    public ArrayList<String> getStringArrayAtPath(String path) {
        ArrayList<String> result = null;
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        // Only the list type is checked; its elements are returned as they are, without checking
        // that each is a String.
        if (value instanceof ArrayList) {
            result = (ArrayList<String>) value;
        }
        return result;
    }

    public String getStringAtPath(String path) {
        String result = null;
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if (value instanceof String) {
            result = (String) value;
        }
        return result;
    }

    public Object getObjectAtPath(String path) {
        Object result = null;
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        // Returns the stored value whatever its type, or null when nothing is stored at the path.
        if (value!=null) {
            result = value;
        }
        return result;
    }

    public int getIntValueAtPath(String path) {
        return getIntValueAtPath(path, 0);
    }

    public int getIntValueAtPath(String path, int defaultValue) {
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if (value instanceof Number) {
            // Numbers are truncated, so 2.9 reads as 2; strings are parsed by
            // NSString.integerValue, and any other type or a missing path gives defaultValue.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            return NSString.integerValue((String) value);
        } else return defaultValue;
    }

    public float getFloatValueAtPath(String path) {
        return getFloatValueAtPath(path, 0);
    }

    public float getFloatValueAtPath(String path, float defaultValue) {
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String) {
            return NSString.floatValue((String) value);
        } else return defaultValue;
    }

    public boolean getBoolValueAtPath(String path) {
        return getBoolValueAtPath(path, false);
    }

    public boolean getBoolValueAtPath(String path, boolean defaultValue) {
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else if (value instanceof String) {
            // Only the exact string "yes" is true; "YES", "true" or any other string gives false
            // rather than the default, which applies only to non-string, non-boolean values.
            return ((String) value).equals("yes") ? true : false;
        } else return defaultValue;
    }
// endregion
}
