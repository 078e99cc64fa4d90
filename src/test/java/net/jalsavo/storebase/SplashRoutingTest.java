/*
 * Launches the app, keeps the main controller the splash handed over to, then opens an about link.
 * That same controller instance must still be on top, with its current sub view switched to about
 * and the about text shown.
 */
package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The splash hands the launch, and later a link's address, to the main screen and leaves. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {
    @Test
    public void theSplashPassesTheLinkToTheMainScreen() throws Exception {
        AppStart app = AppStart.launch();
        MainViewController main = (MainViewController) app.top();
        app.open("yulhyulgangho://app/?action=subview&subview=about");
        // Checks identity, so a newly created main screen would fail.
        assertTrue(app.top() == main);
        assertEquals("about", main.getCurrentSubView());
        assertTrue(app.shownText().contains("Version 3.7.1"));
    }
}
