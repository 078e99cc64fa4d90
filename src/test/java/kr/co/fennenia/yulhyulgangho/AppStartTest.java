package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertTrue;

import java.util.List;

import net.jalsavo.bookapp.mainview.MainViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README) and the start's test: from the launcher to the main store screen.
 * Each URL in -Dstart.urls (space-separated) is then delivered to the launcher, with a PNG after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startShowsTheStoreWithItsItems() throws Exception {
        AppStart app = AppStart.launch();
        app.screenshot("launch");
        assertTrue(app.top() instanceof MainViewController);
        List<String> shown = app.shownText();
        assertTrue("the store's showcase shows its items: " + shown, shown.contains("The Plain Book") && shown.contains("Square Comic"));

        String urls = System.getProperty("start.urls", "").trim();
        if (!urls.isEmpty()) {
            for (String url : urls.split("\\s+")) {
                app.open(url);
                app.screenshot("link");
            }
        }
    }
}
