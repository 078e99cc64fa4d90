package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 32: a catalog the app does not ship comes down from the store server (catalogs/<name>.<store>) and shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogUpdateTest {
    @Test
    public void aCatalogComesFromTheServer() throws Exception {
        AppStart app = AppStart.launch();
        tap(app, "More");
        tap(app, "Extras");
        app.screenshot("extras");
        assertTrue(app.shownText().contains("Fresh from the server."));
        tap(app, "Close");
        assertFalse(app.shownText().contains("Fresh from the server."));
    }
}
