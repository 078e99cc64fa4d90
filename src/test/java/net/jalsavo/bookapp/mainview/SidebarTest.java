/*
 * Opens the sidebar by its action link, picks the settings entry and closes the sidebar, then
 * checks that the settings sub view is current and that the menu is gone.
 */
package net.jalsavo.bookapp.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The sidebar: it slides in on the "sidebar" action, and its entries switch the sub view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SidebarTest {
    @Test
    public void aSidebarEntryOpensItsScreen() throws Exception {
        AppStart app = AppStart.launch();
        // The sidebar comes in from a link with action=sidebar, not from a tap.
        app.open("yulhyulgangho://app/?action=sidebar");
        app.screenshot("sidebar");
        assertTrue(app.shownText().toString(), app.shownText().contains("Menu"));
        Steps.tap(app, "to-settings");
        // Picking an entry does not close the sidebar by itself; the close tap hides the menu.
        Steps.tap(app, "close");
        assertEquals("settings", ((MainViewController) app.top()).getCurrentSubView());
        assertFalse(app.shownText().contains("Menu"));
        assertTrue(app.shownText().contains("Push notifications"));
    }
}
