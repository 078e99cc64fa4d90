/*
 * Reads the story ST_0001 in an app run by Robolectric with native graphics. The story is opened
 * from the store and its first page's text checked; taps near the book view's right and left edges
 * turn one page forward and back; going back returns to the main view. The second test taps the
 * view's middle to raise the bars and expects the toolbar's contents button hidden.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.basekit.BKBookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The story shows its picture pages, turns them both ways and closes back to the store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryReaderTest {
    @Test
    public void readsTheLittleStoryFromTheStore() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "ST_0001");
        app.screenshot("story");
        assertTrue(app.top() instanceof StoryViewController);
        assertTrue(app.shownText().contains("A pink circle went out for a walk."));

        BKBookView pages = app.views(BKBookView.class).get(0);
        // Coordinates are fractions of the book view's size, so 0.9 by 0.5 is its right edge at
        // mid height; page indexes start at zero, so one forward turn gives page 1.
        Reader.tapAt(app, pages, 0.9f, 0.5f);
        assertEquals(1, pages.getCurrentPage());
        assertTrue(app.shownText().contains("on together."));
        Reader.tapAt(app, pages, 0.1f, 0.5f);
        assertTrue(app.shownText().contains("A pink circle went out for a walk."));

        app.back();
        assertTrue(app.top() instanceof MainViewController);
    }

    @Test
    public void aStoryWithoutContentsOffersNoContentsButton() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "ST_0001"); // its pages have no contents entries
        BKBookView pages = app.views(BKBookView.class).get(0);
        Reader.tapAt(app, pages, 0.5f, 0.5f); // the bars come up
        assertTrue(app.views(PapyrusBookViewToolbar.class).get(0).getContentsButton().isHidden());
    }
}
