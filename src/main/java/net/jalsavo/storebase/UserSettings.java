/*
 * Per-identifier user settings stored as "UserSettings:"-prefixed keys in the preferences from
 * BaseKit.getDefaultPreferences(), seeded with defaults from the matching AppSettings
 * "Preferences" dictionary. Instances are cached in a static map keyed by identifier, or
 * "__MAIN__" for null, and created lazily. Each getMainSettingsForIdentifier call takes a
 * reference with lockRef, which a caller should hand back through releaseMainSettings. didRelease
 * drops the cache entry and releases the AppSettings it holds. Stored keys do not include the
 * identifier.
 */
package net.jalsavo.storebase;

import android.content.SharedPreferences;

import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIDevice;

public class UserSettings extends BKSingleInstance {
    protected SharedPreferences mUserDefaults;
    private String mBasePath;
    private String mIdentifier;
    protected AppSettings mAppSettings;
    private static HashMap<String, UserSettings> sMainSettings;
    private static DispatchOnce sMainSettingsOnce = new DispatchOnce();

    public static UserSettings getMainSettingsForIdentifier(final String identifier, final String libraryPath) {
        // The cache map is created exactly once, before any caller synchronizes on it.
        sMainSettingsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arg) {
                sMainSettings = new HashMap<String, UserSettings>();
            }
        });

        UserSettings instance;
        synchronized (sMainSettings) {
            // A null identifier shares the "__MAIN__" entry with getMainSettings.
            String key = (identifier != null) ? identifier : "__MAIN__";
            instance = sMainSettings.get(key);
            if (instance == null) {
                // Example: identifier "shop" with a null libraryPath gives <library
                // dir>/Settings/shop, while libraryPath "/x" gives /x/Settings with no identifier
                // appended.
                String basePath = NSString.getStringByAppendingPathComponent(libraryPath != null ? libraryPath : BaseKit.getPathForLibraryDirectory(), "Settings");
                if (identifier != null && libraryPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                // A cached instance keeps its first paths, and later calls with another
                // libraryPath for the same key get the existing instance.
                instance = new UserSettings(basePath, libraryPath, identifier);
                sMainSettings.put(key, instance);
            }
            // The reference is taken inside the lock, so a concurrent release cannot remove the
            // entry between lookup and lock.
            instance.lockRef();
            return instance;
        }
    }

    public static UserSettings getMainSettings() {
        return UserSettings.getMainSettingsForIdentifier(null, null);
    }

    public static void releaseMainSettings(UserSettings settings) {
        synchronized (sMainSettings) {
            // Unlocking happens under the same map lock that didRelease takes to remove the cache
            // entry.
            settings.unlockRef();
        }
    }

    public UserSettings(String basePath, String bundlePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // The settings directory is created, with intermediate directories, on construction.
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath,true);
        }

        mUserDefaults = BaseKit.getDefaultPreferences();
        mAppSettings = AppSettings.getMainSettingsForIdentifier(mIdentifier, bundlePath);
        // registerDefaults reads mAppSettings, so it must run after that field is assigned.
        this.registerDefaults();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    // Copies the non-dictionary entries of "Preferences" into the shared preferences where no value is stored yet.
    private void registerDefaults() {
        HashMap<String, Object> propertyList = mAppSettings.getDictionaryAtPath("Preferences");
        HashMap<String, Object> leaves = new HashMap<String, Object>();
        for (String key : propertyList.keySet()) {
            String bindingKey = String.format("UserSettings:%s", key);
            Object value = propertyList.get(key);
            // Nested dictionaries are skipped; for example, {ScreenLockerEnabled: false, Sub: {…}}
            // yields only "UserSettings:ScreenLockerEnabled" → false.
            if (!(value instanceof HashMap)) {
                leaves.put(bindingKey, value);
            }
        }
        SharedPreferences.Editor editor = mUserDefaults.edit();
        for (String key : leaves.keySet()) {
            // Values already stored, including ones the user changed, are never overwritten by
            // defaults.
            if (mUserDefaults.contains(key)) {
                continue;
            }
            Object value = leaves.get(key);
            // Only String, Boolean and Integer leaves are written, and values of any other type
            // are silently dropped.
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            }
        }
        editor.apply();
    }

    private static final String kRemoteNotificationEnabledKey = "UserSettings:RemoteNotificationEnabled";

    public void setRemoteNotificationEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        editor.putBoolean(kRemoteNotificationEnabledKey, enabled);
        editor.apply();
    }

    public boolean isRemoteNotificationEnabled() {
        // With no stored value, notifications count as enabled.
        return mUserDefaults.getBoolean(kRemoteNotificationEnabledKey,true);
    }

    private static final String kMaximumStorageSizeKey = "UserSettings:MaximumStorageSize";

    public void setMaximumStorageSize(int size) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        editor.putInt(kMaximumStorageSizeKey, size);
        editor.apply();
    }

    public int getMaximumStorageSize() {
        // Returns 0 when nothing has been stored or registered.
        return mUserDefaults.getInt(kMaximumStorageSizeKey,0);
    }

    private static final String kScreenLockerEnabledKey = "UserSettings:ScreenLockerEnabled";

    public void setScreenLockerEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        editor.putBoolean(kScreenLockerEnabledKey, enabled);
        editor.apply();
    }

    public boolean isScreenLockerEnabled() {
        // The screen locker is off unless a value has been stored.
        return mUserDefaults.getBoolean(kScreenLockerEnabledKey,false);
    }

    private static final String kPasscodeKey = "UserSettings:Passcode";

    public void setPasscode(String passcode) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        // Only the signature is stored, never the passcode text itself.
        editor.putString(kPasscodeKey, this.getSignatureForPasscode(passcode));
        editor.apply();
    }

    public void clearPasscode() {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        editor.remove(kPasscodeKey);
        editor.apply();
    }

    public boolean isRightPasscode(String passcode) {
        String signature = this.getSignatureForPasscode(passcode);
        // With no passcode saved this is null, and equals returns false.
        String savedSignature = mUserDefaults.getString(kPasscodeKey, null);
        return signature.equals(savedSignature) ? true : false;
    }

    public boolean hasPasscode() {
        return mUserDefaults.getString(kPasscodeKey, null) != null;
    }

    // The stored passcode is an MD5 digest bound to the device identifier.
    private String getSignatureForPasscode(String passcode) {
        // If the device's unique identifier changes, a saved passcode no longer matches.
        return NSString.md5String(String.format("%s:%s", UIDevice.getCurrentDevice().getUniqueIdentifier(), passcode));
    }

    @Override
    public void didRelease() {
        super.didRelease();
        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainSettings) {
            // Uses the same key rule as getMainSettingsForIdentifier, so the entry for this
            // instance is the one removed.
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainSettings.remove(key);
        }
    }
}
