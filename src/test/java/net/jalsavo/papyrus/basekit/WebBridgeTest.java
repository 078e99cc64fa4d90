package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.storebase.MainViewBaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A web page inside a catalog page runs the app's actions, through its links
 * (web://app?action=...) and through the bridge object it posts messages to.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    @Test
    public void aWebPageRunsAppActions() throws Exception {
        AppStart app = AppStart.launch().open("yulhyulgangho://app?action=subview&subview=bridge");
        assertEquals("bridge", ((MainViewBaseController) app.top()).getCurrentSubView());
        BKWebView page = app.views(BKWebView.class).get(0);
        // The reader taps the page's link; the web view hands the navigation to its client.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "web://app?action=subview&subview=store"));
        app.settle();
        assertEquals("store", ((MainViewBaseController) app.top()).getCurrentSubView());

        // The page's button posts a message to the bridge the page names (javascript-bridge="app").
        app.open("yulhyulgangho://app?action=subview&subview=bridge");
        page = app.views(BKWebView.class).get(0);
        ((JavascriptBridge) shadowOf(page).getJavascriptInterface("app")).postMessage("{\"action\": \"subview\", \"subview\": \"store\"}");
        app.settle();
        assertEquals("store", ((MainViewBaseController) app.top()).getCurrentSubView());
    }
}
