/*
 * Opens the adult category straight from a link, before any age check. It then checks that the
 * store reports no verification, that the gate text shows, and that the category's own title stays
 * hidden. Closing the gate leaves the store page.
 */
package net.jalsavo.bookapp.adultview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.store.MainStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** An adults-only corner of the store stays locked behind the age gate while the age is not verified. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdultViewTest {
    @Test
    public void anAdultsOnlyCategoryShowsTheAgeGate() throws Exception {
        AppStart app = AppStart.launch();
        // The link switches the main screen to the store sub view and opens the adult category in
        // the main subcatalog.
        app.open("yulhyulgangho://app/?action=category&category=adult&subcatalog=__MAIN__&subview=store&switch-subview=yes");
        app.screenshot("adult");
        assertFalse(MainStore.getMainStore().isAdultVerified());
        assertTrue(app.shownText().toString(), app.shownText().contains("Adults only"));
        assertFalse(app.shownText().contains("Late Night"));

        // Steps.tap takes the topmost object view whose id is "close", which is the gate's button.
        Steps.tap(app, "close");
        assertFalse(app.shownText().contains("Adults only"));
        assertTrue(app.shownText().contains("The Plain Book"));
    }
}
