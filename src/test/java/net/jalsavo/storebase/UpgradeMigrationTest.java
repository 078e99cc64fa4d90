/*
 * Seeds the preferences and catalog files as an older install would have left them, launches the
 * app, and checks the result. The launch must remove the old catalog data, keep the catalog
 * directory, record the app's own bundle version, and still show the store.
 */
package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.basekit.BaseKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Started over the data of version 3.3.0, the app drops the old catalog data and records its own version. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeMigrationTest {
    @Test
    public void anOlderInstallsCatalogDataIsCleared() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // SystemVersion matches the running release, so only the bundle version is older; commit
        // writes synchronously, so the launch reads these values.
        prefs.edit().putString("SystemVersion", Build.VERSION.RELEASE).putString("BundleVersion", "3.3.0").commit();
        File catalogs = new File(BaseKit.getPathForLibraryDirectory(), "Data/Catalogs");
        File auxiliary = new File(catalogs, "MainApp/auxiliary.sqlite");
        File stale = new File(catalogs, "Default/stale.bon");
        for (File file : new File[] { auxiliary, stale }) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "{\"left\": \"by 3.3.0\"}".getBytes());
        }

        AppStart app = AppStart.launch();
        // Passes when the file is gone or has been recreated without the old content.
        assertFalse(auxiliary.exists() && new String(Files.readAllBytes(auxiliary.toPath())).contains("3.3.0"));
        assertFalse(stale.exists());
        // The stale file must go, but the Default catalog's directory must stay.
        assertTrue(stale.getParentFile().isDirectory());
        assertEquals("3.7.1", prefs.getString("BundleVersion", null));
        assertTrue(app.shownText().contains("The Plain Book"));
    }
}
