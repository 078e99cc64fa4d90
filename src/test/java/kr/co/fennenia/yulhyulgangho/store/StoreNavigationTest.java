/*
 * Opens each kind of view from the Browse page with its button or cell, checks a text or button
 * that only that view shows, then closes it and checks that this marker is gone. A view that stays
 * open after its close step is caught by the second check. Screen's has and tap also search the
 * latest dialog that is showing, which is how the popup and bottom-sheet buttons are reached.
 */
package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.has;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Page, popup, bottom sheet, category, subcatalog, detail and catalog, each opened from the store and closed again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreNavigationTest {
    @Test
    public void eachViewOpensAndGoesBack() throws Exception {
        AppStart app = AppStart.launch();
        tap(app, "Browse");
        app.screenshot("browse-page");
        assertTrue(has(app, "About the store"));

        tap(app, "About the store");
        app.screenshot("about-popup");
        assertTrue(app.shownText().contains("Books, comics and stories, free and for sale."));
        tap(app, "Close");
        assertFalse(app.shownText().contains("Books, comics and stories, free and for sale."));

        tap(app, "Options");
        // Only the bottom sheet has a Done button, so its presence marks the sheet as open.
        assertTrue("the bottom sheet shows", has(app, "Done"));
        tap(app, "Done");
        assertFalse(has(app, "Done"));

        tap(app, "Comics");
        app.screenshot("comics-category");
        assertTrue(app.shownText().contains("Comic books"));
        // The category's own showcase, "comics", lists only its two items.
        assertEquals("the category lists its items alone", List.of("CM_0001", "WT_0001"), Screen.cells(app, "comics", "item"));
        tap(app, "Back");
        assertFalse(app.shownText().contains("Comic books"));

        tap(app, "Sets");
        app.screenshot("sets-subcatalog");
        assertTrue(app.shownText().contains("Sets and series"));
        tap(app, "Back");
        assertFalse(app.shownText().contains("Sets and series"));

        // The product cell opens the set's detail, where Buy shows.
        tapCell(app, "P_0007");
        app.screenshot("set-detail");
        assertTrue(has(app, "Buy"));
        tap(app, "Back");
        assertFalse(has(app, "Buy"));

        tap(app, "Whole store");
        // shownText holds one entry per text on screen, so "Featured" appears twice while the
        // catalog lies over the page and once after going back.
        assertEquals("the catalog opens over the page", 2, Collections.frequency(app.shownText(), "Featured"));
        // The catalog is closed with the system back, not a labelled button.
        app.back();
        assertEquals(1, Collections.frequency(app.shownText(), "Featured"));
        assertTrue(has(app, "About the store"));
        tap(app, "Back");
        // The final Back leaves the Browse page, taking its About button with it.
        assertFalse(has(app, "About the store"));
    }
}
