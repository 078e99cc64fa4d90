/*
 * Leaves the store for About, where the catalog title is absent, then comes back to the store. It
 * checks the controller type, that the catalog title is back and that About's version line is
 * gone.
 */
package net.jalsavo.bookapp.storeview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The store sub view shows its catalog again when the user comes back to it from another screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreViewTest {
    @Test
    public void theStoreComesBackWithItsCatalog() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "about");
        // This shows the title really left the screen, so its return below is due to coming back
        // to the store.
        assertFalse(app.shownText().contains("The Plain Book"));
        Steps.subview(app, "store");
        app.screenshot("store");
        assertTrue(Steps.controller(app, "store") instanceof StoreViewController);
        assertTrue(app.shownText().toString(), app.shownText().contains("The Plain Book"));
        // The version line is About's text, so its absence shows About's page was replaced rather
        // than left on screen.
        assertFalse(app.shownText().contains("Version 3.7.1"));
    }
}
