/*
 * Opens the recharger sub view from a fresh launch and saves a screenshot. It checks that the
 * controller under "recharger" is a RechargerViewController and that its page text about refilling
 * points shows.
 */
package net.jalsavo.bookapp.rechargerview;

import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The recharger screen shows its catalog page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RechargerViewTest {
    @Test
    public void theRechargerShowsItsPage() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "recharger");
        app.screenshot("recharger");
        assertTrue(Steps.controller(app, "recharger") instanceof RechargerViewController);
        // The whole list of shown text is the failure message, so a miss prints everything on
        // screen.
        assertTrue(app.shownText().toString(), app.shownText().contains("Refill points to read paid episodes."));
    }
}
