/*
 * Opens the three-page book BK_0001 from the store and checks its text page by page while tapping
 * the right and left edges of the page view. It then returns home through the title bar. Taps go
 * through Reader.tapAt at fractions of the BKBookView's width and height.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.basekit.BKBookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The paged book, tapped in the store, turns its pages both ways and closes back to the store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReaderTest {
    @Test
    public void readsThePlainBookFromTheStore() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "BK_0001");
        app.screenshot("book");
        assertTrue(app.top() instanceof BookViewController);
        assertTrue(app.shownText().contains("One"));

        BKBookView pages = app.views(BKBookView.class).get(0);
        assertEquals(3, pages.getNumberOfPages());
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        assertTrue(app.shownText().contains("Two"));
        // Pages run from index 0 to 2: the first right tap reached 1, the next reaches 2, and the
        // third, on the last page, leaves it at 2.
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        assertEquals(2, pages.getCurrentPage());
        assertTrue(app.shownText().contains("Three"));
        // Two left taps go from index 2 to 1 and then to 0.
        Reader.tapAt(app, pages, 0.1f, 0.5f);
        Reader.tapAt(app, pages, 0.1f, 0.5f);
        assertEquals(0, pages.getCurrentPage());
        assertTrue(app.shownText().contains("One"));

        // Back on the main screen, the store list shows the book's title.
        Reader.tapAt(app, pages, 0.5f, 0.5f); // the bars come up
        app.tap(app.views(PapyrusBookViewTitleBar.class).get(0).getHomeButton());
        assertTrue(app.top() instanceof MainViewController);
        assertTrue(app.shownText().contains("The Plain Book"));
    }
}
