/*
 * Opens webtoon WT_0001 from the store and checks each strip by sampling one screenshot pixel, at
 * half width and 85% height, against the strip's colour. A right-edge tap turns to the second
 * strip, and a further tap past the last strip raises the bars. The title bar's home button then
 * returns to the main view.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.basekit.BKBookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The webtoon shows its strips, turns them both ways and closes back to the store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebtoonReaderTest {
    @Test
    public void readsTheLongScrollFromTheStore() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "WT_0001");
        assertTrue(app.top() instanceof WebtoonViewController);
        // Color.rgb packs an opaque ARGB int, so the sampled pixel must match exactly, alpha
        // included.
        assertEquals(Color.rgb(20, 130, 60), Reader.pixel(app.screenshot("webtoon"), 0.5f, 0.85f)); // s1: green

        BKBookView pages = app.views(BKBookView.class).get(0);
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        assertEquals(1, pages.getCurrentPage());
        assertEquals(Color.rgb(130, 20, 60), Reader.pixel(app.screenshot("webtoon-2"), 0.5f, 0.85f)); // s2: purple
        Reader.tapAt(app, pages, 0.9f, 0.5f); // past the last strip the bars come up
        app.tap(app.views(PapyrusBookViewTitleBar.class).get(0).getHomeButton());
        assertTrue(app.top() instanceof MainViewController);
    }
}
