/*
 * Opens the web sub view and takes its first WebView along with Robolectric's shadow of it. It
 * checks the loaded help page, then fakes two followed links in the shadow's history. Last, it
 * taps the page's back, forward and reload buttons and reads the shadow's current URL and reload
 * count after each.
 */
package net.jalsavo.bookapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** The web page's back, forward and reload buttons drive its web view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewTest {
    @Test
    public void backForwardAndReloadDriveThePage() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "web");
        assertTrue(Steps.controller(app, "web") instanceof WebViewController);
        // The first WebView on screen is taken as the page's view; the buttons below are expected
        // to act on it.
        WebView web = app.views(WebView.class).get(0);
        ShadowWebView page = shadowOf(web);
        // The page content was loaded as data with a base URL, and this checks the help heading in
        // that data before any history is faked.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Questions and answers"));
        // The reader followed two links in the page.
        page.pushEntryToHistory("https://help.example/one");
        page.pushEntryToHistory("https://help.example/two");

        // With two entries pushed, back must land on the first, forward must return to the second,
        // and one reload tap must count exactly one reload.
        Steps.tap(app, "back");
        assertEquals("https://help.example/one", web.getOriginalUrl());
        Steps.tap(app, "forward");
        assertEquals("https://help.example/two", web.getOriginalUrl());
        Steps.tap(app, "reload");
        assertEquals(1, page.getReloadInvocations());
        app.screenshot("web");
    }
}
