/*
 * Installs a mini app through the console client, as a base64 JSON data URI carrying only its id
 * and title. It is then worked through More, Apps: it is listed by title, pinned (checked both in
 * PackageStorage and in the shown text), and opened into an app view. Finally it is removed, after
 * which storage no longer holds it and its title is gone.
 */
package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.console.ConsoleClient;
import net.jalsavo.storebase.AppViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** An installed mini app listed by the store's packages showcase, pinned, opened and removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniAppsTest {
    @Test
    public void anInstalledMiniAppIsPinnedOpenedAndRemoved() throws Exception {
        AppStart app = AppStart.launch();
        // NO_WRAP keeps the base64 on one line, so the data URI holds no line breaks.
        String meta = Base64.encodeToString("{\"id\": \"demo.corner\", \"title\": \"Story Corner\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The console client is closed as soon as the install command has run.
        try (ConsoleClient console = new ConsoleClient()) {
            console.run("app install data:application/json;base64," + meta);
        }
        tap(app, "More");
        tap(app, "Apps");
        app.screenshot("apps");
        assertTrue(app.shownText().contains("Story Corner"));
        tap(app, "Pin");
        // The storage is taken from the main view on top and kept, so the later removal is checked
        // against the same object.
        PackageStorage packages = ((MainViewBaseController) app.top()).getPackageStorage();
        assertTrue(packages.getPackageForIdentifier("demo.corner").isPinning());
        assertTrue(app.shownText().contains("Pinned: yes"));

        tap(app, "Open");
        assertTrue(app.top() instanceof AppViewBaseController);
        app.back();
        tap(app, "Back");
        tap(app, "More");
        tap(app, "Apps");
        tap(app, "Remove");
        assertNull(packages.getPackageForIdentifier("demo.corner"));
        assertEquals(false, app.shownText().contains("Story Corner"));
    }
}
