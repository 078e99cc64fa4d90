/*
 * Opens the purchases sub view from a fresh launch and saves a screenshot. It then checks that the
 * controller registered under "purchases" is a PurchasesViewController and that the page shows its
 * title.
 */
package net.jalsavo.bookapp.purchasesview;

import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Purchases: the screen's class is found by name and opens on the purchases page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchasesViewTest {
    @Test
    public void thePurchasesScreenOpens() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "purchases");
        app.screenshot("purchases");
        assertTrue(Steps.controller(app, "purchases") instanceof PurchasesViewController);
        // The whole list of shown text is the failure message, so a miss prints everything on
        // screen.
        assertTrue(app.shownText().toString(), app.shownText().contains("Purchases"));
    }
}
