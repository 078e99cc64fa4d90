/*
 * Read-only access to application settings loaded from the AppInfo.json asset. getSharedInfo
 * builds one shared instance through DispatchOnce on first use, and the typed getters look up
 * slash-separated key paths with NSDictionary.getObjectAtPath, returning null or the given default
 * when the value is missing or of another type.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PapyrusAppInfo {

    private HashMap<String, Object> mDataDict;

    private static PapyrusAppInfo sSharedInfo;
    private static DispatchOnce sSharedInfoOnce = new DispatchOnce();

    public static PapyrusAppInfo getSharedInfo() {
        sSharedInfoOnce.dispatchOnce(new RunBlock() {
            public void run(Object param) {
                // Runs once; later calls to getSharedInfo return the instance built here.
                HashMap dataDict = BKAssetManager.getDictionaryWithContentsOfFile("AppInfo.json");
                sSharedInfo = new PapyrusAppInfo(dataDict);
            }
        });
        return sSharedInfo;
    }

    public PapyrusAppInfo(HashMap<String, Object> dataDict) {
        mDataDict = NSDictionary.safeDictionary(dataDict);
    }

    public String getAppID() {
        // The key path selects the "AppID" string inside the "General" dictionary.
        return this.getStringAtPath("General/AppID");
    }

    public String getAppVersion() {
        // Comes from BaseKit, not from the JSON data.
        return BaseKit.getAppVersion();
    }

    public HashMap<String, Object> getDictionaryAtPath(String keyPath) {
        Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
        if (object instanceof HashMap) {
            return (HashMap)object;
        }
        return null;
    }

    public ArrayList<Object> getArrayAtPath(String keyPath) {
        Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
        if (object instanceof ArrayList) {
            return (ArrayList)object;
        }
        return null;
    }

    public String getStringAtPath(String keyPath) {
        Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
        if (object instanceof String) {
            return (String)object;
        }
        return null;
    }

    public String getStringAtPath(String keyPath, String defaultValue) {
        Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
        if (object instanceof String) {
            return (String)object;
        }
        return defaultValue;
    }

    public boolean getBoolValueAtPath(String keyPath) {
        Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
        // Only the exact string "yes" counts as true; "YES" or "true" give false, and so does a
        // JSON boolean, because it is not a String.
        if (object instanceof String) {
            return object.equals("yes") ? true : false;
        }
        return false;
    }

    public boolean getBoolValueAtPath(String keyPath, boolean defaultValue) {
        Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
        // A string other than "yes" gives false even when defaultValue is true; the default
        // applies only when the value is missing or not a String.
        if (object instanceof String) {
            return object.equals("yes") ? true : false;
        }
        return defaultValue;
    }

}
