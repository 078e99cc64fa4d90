/*
 * Uses a console client to read the app id, then installs a one-entry mini-app package from a data
 * URL and removes it again. After each step it checks the package storage of the top controller.
 */
package net.jalsavo.papyrus.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.storebase.MainViewBaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The console's app command shows the app id and installs and uninstalls a mini-app package. */
@RunWith(RobolectricTestRunner.class)
public class AppCommandTest {
    @Test
    public void appCommandShowsTheIdAndInstallsAndUninstallsAPackage() throws Exception {
        AppStart app = AppStart.launch();
        // The package storage comes from the top controller at launch and is queried again after
        // each command.
        PackageStorage packages = ((MainViewBaseController) app.top()).getPackageStorage();
        String meta = "{\"id\": \"demo.notes\", \"title\": \"Notes\"}";
        // NO_WRAP keeps the Base64 text free of line breaks, so the whole data URL goes as one
        // argument on the command line.
        String dataURL = "data:application/json;base64," + Base64.encodeToString(meta.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        try (ConsoleClient console = new ConsoleClient()) {
            assertEquals("kr.co.fennenia.yulhyulgangho", console.run("app id"));
            console.run("app install " + dataURL);
            // Settle lets the install run before the package is looked up; the uninstall below is
            // followed by a settle for the same reason.
            app.settle();
            assertNotNull(packages.getPackageForIdentifier("demo.notes"));
            console.run("app uninstall demo.notes");
            app.settle();
            assertNull(packages.getPackageForIdentifier("demo.notes"));
        }
    }
}
