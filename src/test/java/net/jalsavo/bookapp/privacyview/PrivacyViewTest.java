/*
 * Opens the privacy notice through an app link on an ordinary launch, then taps its OK. It checks
 * that the notice is gone and the store's catalog shows again.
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

/** Privacy: the notice opens over the store and its OK closes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyViewTest {
    @Test
    public void theNoticeClosesWithOk() throws Exception {
        AppStart app = AppStart.launch();
        // The link asks for the privacy sub view with target=popup, and the store title checked
        // after OK shows the store was still there under it.
        app.open("yulhyulgangho://app/?action=subview&subview=privacy&target=popup");
        app.screenshot("privacy");
        assertTrue(app.shownText().toString(), app.shownText().contains("Privacy notice"));
        Steps.tap(app, "ok");
        assertFalse(app.shownText().contains("Privacy notice"));
        assertTrue(app.shownText().contains("The Plain Book"));
    }
}
