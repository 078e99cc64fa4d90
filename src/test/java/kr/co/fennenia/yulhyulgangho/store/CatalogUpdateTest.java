package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * A catalog the app does not ship comes down from the store server (catalogs/<name>.<store>)
 * and shows; its server-fed showcase (showcases/<catalog>.<store>/<name>) lists what the server
 * holds, and again after the server's list changed and the user reloads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogUpdateTest {
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Test
    public void aCatalogComesFromTheServer() throws Exception {
        // The stand-in serves a copy of its data, which the store's editors change below.
        Path shipped = Path.of("stubs/server/data");
        Path data = server.getRoot().toPath();
        try (var files = Files.walk(shipped)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(shipped.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        StubServer.start(Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT), data.toFile());
        AppStart app = AppStart.launch();
        tap(app, "More");
        tap(app, "Extras");
        app.screenshot("extras");
        assertTrue(app.shownText().contains("Fresh from the server."));
        assertEquals(List.of("Spring sale starts today", "New comics every Friday"), Screen.cells(app, "news", "title"));

        File catalog = data.resolve("catalogs/Extras/catalog.bon").toFile();
        Files.writeString(catalog.toPath(), Files.readString(catalog.toPath()).replace("Spring sale starts today", "Summer sale"), StandardCharsets.UTF_8);
        tap(app, "Reload");
        app.screenshot("extras-reloaded");
        assertEquals(List.of("Summer sale", "New comics every Friday"), Screen.cells(app, "news", "title"));
        assertTrue(app.shownText().contains("Summer sale"));

        tap(app, "Close");
        assertFalse(app.shownText().contains("Fresh from the server."));
    }
}
