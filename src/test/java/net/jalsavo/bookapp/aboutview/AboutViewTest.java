/*
 * Opens the about sub view through the app link that Steps.subview builds, then checks the
 * controller the main screen made for it and the version text it shows.
 */
package net.jalsavo.bookapp.aboutview;

import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The about screen shows the app's page with the installed version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutViewTest {
    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "about");
        app.screenshot("about");
        assertTrue(Steps.controller(app, "about") instanceof AboutViewController);
        // The assertion message is the whole shown text, so a failure shows what was on screen.
        assertTrue(app.shownText().toString(), app.shownText().contains("Version 3.7.1"));
    }
}
