/*
 * Opens the settings sub view and taps three choices: push off, storage cap 100 and screen lock
 * on. It then leaves for the store and reads the default shared preferences for the three saved
 * values. Last, it checks that the passcode prompt the lock brings up is showing.
 */
package net.jalsavo.bookapp.settingsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The settings screen saves push on/off, the storage cap and the screen lock when it is left, and applies them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsViewTest {
    @Test
    public void choicesAreSavedAndAppliedWhenTheScreenIsLeft() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "settings");
        assertTrue(Steps.controller(app, "settings") instanceof SettingsViewController);
        Steps.tap(app, "push-off");
        Steps.tap(app, "storage-100");
        Steps.tap(app, "lock-on");
        app.screenshot("settings");

        // Leaving the screen is what saves the choices, so the preferences are read only after
        // switching to the store.
        Steps.subview(app, "store");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.top());
        // Each default is the opposite of the expected value, so a key that was never written
        // fails instead of passing by chance.
        assertFalse(prefs.getBoolean("UserSettings:RemoteNotificationEnabled", true));
        // With a default of 0, only a stored 100 from the storage-100 tap passes.
        assertEquals(100, prefs.getInt("UserSettings:MaximumStorageSize", 0));
        assertTrue(prefs.getBoolean("UserSettings:ScreenLockerEnabled", false));
        // Turning the lock on asks for the passcode at once.
        assertTrue(app.shownText().contains("Passcode"));
        app.screenshot("settings-lock");
    }
}
