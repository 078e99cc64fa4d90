/*
 * Opens the comic CM_0001 and tells its pages apart by the colour at the centre of each
 * screenshot. It turns forward to the last page and back to the first, then leaves with back. The
 * native graphics mode makes screenshots hold drawn pixels, so exact RGB values can be compared.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.basekit.BKBookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The comic shows its image pages, turns them both ways and closes back to the store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicReaderTest {
    @Test
    public void readsTheSquareComicFromTheStore() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "CM_0001");
        assertTrue(app.top() instanceof ComicViewController);
        assertEquals(Color.rgb(200, 40, 40), Reader.centre(app.screenshot("comic"))); // p1: red

        BKBookView pages = app.views(BKBookView.class).get(0);
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        assertEquals(Color.rgb(40, 40, 200), Reader.centre(app.screenshot("comic-2"))); // p2: blue
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        // After three right taps the index is 2: the first two reach the last page, and the third
        // leaves it there.
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        assertEquals(2, pages.getCurrentPage());
        assertEquals(Color.rgb(40, 150, 40), Reader.centre(app.screenshot("comic-3"))); // p3: green
        Reader.tapAt(app, pages, 0.1f, 0.5f);
        // Two left taps go from index 2 to 1 and then to 0.
        Reader.tapAt(app, pages, 0.1f, 0.5f);
        assertEquals(0, pages.getCurrentPage());

        app.back();
        assertTrue(app.top() instanceof MainViewController);
    }
}
