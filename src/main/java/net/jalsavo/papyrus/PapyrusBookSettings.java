/*
 * Stores reader preferences in the app's default SharedPreferences under keys prefixed "Book:",
 * with one getter and setter per option. The object itself holds no values, so every instance,
 * including the shared one, reads and writes the same stored data. When a key was never written,
 * each getter returns its own default: "White" theme, "Slide" turn effect, and 1.0 for the three
 * scales, audio rate and brightness. Auto page turn and auto sync default to true, and rotation
 * lock and blind mode to false.
 */
package net.jalsavo.papyrus;

import android.content.SharedPreferences;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PapyrusBookSettings {

    private static PapyrusBookSettings sSharedSettings;
    /**
     * Guards lazy creation, so getSharedSettings builds the shared instance on first call and
     * returns that same instance afterwards.
     */
    private static DispatchOnce sSharedSettingsOnce = new DispatchOnce();

    public static PapyrusBookSettings getSharedSettings() {
        sSharedSettingsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object value) {
                sSharedSettings = new PapyrusBookSettings();
            }
        });
        return sSharedSettings;
    }

    public PapyrusBookSettings() {
        registerDefaults();
    }

    private void registerDefaults() {
    }

    public void setTheme(String theme) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putString("Book:theme", theme);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        editor.apply();
    }

    public String getTheme() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // Defaults exist only in the getters' second arguments; changing one changes what every
        // reader sees until a value is stored.
        return preferences.getString("Book:theme", "White");
    }

    public void setTurnEffect(String effect) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putString("Book:turnEffect", effect);
        editor.apply();
    }

    public String getTurnEffect() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        return preferences.getString("Book:turnEffect", "Slide");
    }

    public void setFontScale(float scale) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        // Stored as given, with no range check, and the same holds for the other setters.
        editor.putFloat("Book:fontScale", scale);
        editor.apply();
    }

    public float getFontScale() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        return preferences.getFloat("Book:fontScale", 1.0f);
    }

    public void setSpacingScale(float scale) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putFloat("Book:spacingScale", scale);
        editor.apply();
    }

    public float getSpacingScale() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        return preferences.getFloat("Book:spacingScale", 1.0f);
    }

    public void setMarginScale(float scale) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putFloat("Book:marginScale", scale);
        editor.apply();
    }

    public float getMarginScale() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        return preferences.getFloat("Book:marginScale", 1.0f);
    }

    public void setAudioRate(float rate) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putFloat("Book:audioRate", rate);
        editor.apply();
    }

    public float getAudioRate() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        return preferences.getFloat("Book:audioRate", 1.0f);
    }

    public void setBrightness(float brightness) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putFloat("Book:brightness", brightness);
        editor.apply();
    }

    public float getBrightness() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        return preferences.getFloat("Book:brightness", 1.0f);
    }

    public void setAutoPageTurn(boolean autoPageTurn) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putBoolean("Book:autoPageTurn", autoPageTurn);
        editor.apply();
    }

    public boolean isAutoPageTurn() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // Returns true until auto page turn has been explicitly stored as off.
        return preferences.getBoolean("Book:autoPageTurn", true);
    }

    public void setAutoSync(boolean autoSync) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putBoolean("Book:autoSync", autoSync);
        editor.apply();
    }

    public boolean isAutoSync() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        return preferences.getBoolean("Book:autoSync", true);
    }

    public void setRotateLocked(boolean rotateLocked) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putBoolean("Book:rotateLocked", rotateLocked);
        editor.apply();
    }

    public boolean isRotateLocked() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        // Rotation counts as unlocked until a value has been stored.
        return preferences.getBoolean("Book:rotateLocked", false);
    }

    public void setBlindMode(boolean blindMode) {
        SharedPreferences.Editor editor = BaseKit.getDefaultPreferences().edit();
        editor.putBoolean("Book:blindMode", blindMode);
        editor.apply();
    }

    public boolean isBlindMode() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        return preferences.getBoolean("Book:blindMode", false);
    }
}
