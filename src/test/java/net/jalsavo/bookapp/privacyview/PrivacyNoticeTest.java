/*
 * Launches three times with the notice left in place, and each launch depends on what the run
 * before it stored. Back on the first run hides the notice without recording anything. OK on the
 * second run records it, and the third launch opens straight on the store.
 */
package net.jalsavo.bookapp.privacyview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The privacy notice: a launch shows it over the store until its OK records it for the
 * MainApp catalog's privacy version; the back key only closes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyNoticeTest {
    @Test
    public void theNoticeShowsUntilItsOk() throws Exception {
        AppStart app = AppStart.launchLeavingNotice();
        app.screenshot("privacy-notice");
        assertTrue(app.shownText().toString(), app.shownText().contains("Privacy notice"));
        // Back only hides the notice here, and the relaunch below shows that nothing was saved by
        // it.
        app.back();
        assertFalse(app.shownText().toString(), app.shownText().contains("Privacy notice"));
        app.close();

        app = AppStart.launchLeavingNotice();
        // The notice coming back on a fresh launch is the proof that back left no record.
        assertTrue("back did not record it: " + app.shownText(), app.shownText().contains("Privacy notice"));
        Steps.tap(app, "ok");
        assertFalse(app.shownText().contains("Privacy notice"));
        app.close();

        app = AppStart.launchLeavingNotice();
        app.screenshot("after-ok");
        assertFalse(app.shownText().toString(), app.shownText().contains("Privacy notice"));
        // The store's catalog title shows that the third launch went straight on to the store.
        assertTrue(app.shownText().contains("The Plain Book"));
    }
}
