/*
 * Opens BK_0001 and jumps through its contents list to the third section. It sets a bookmark there
 * and checks it in the marks list, in the live book object and in a freshly reloaded copy. It then
 * reopens the book, removes the bookmark and checks that the saved copy lost it. Each toolbar or
 * title bar button is reached only after a centre tap brings up the bars. freshCopy reads the
 * saved state, which shows whether each change reached what the app keeps.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsTableViewCell;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusMarkTableViewCell;
import net.jalsavo.papyrus.basekit.BKBookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The paged book's contents and bookmarks: a contents entry jumps to its section; the
 * bookmark button sets a bookmark that the marks list shows and that is saved with the book, and
 * pressed again removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsAndBookmarksTest {
    @Test
    public void contentsJumpAndBookmarksStay() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "BK_0001");
        BKBookView pages = app.views(BKBookView.class).get(0);

        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(toolbar(app).getContentsButton());
        assertTrue(app.shownText().containsAll(java.util.List.of("One", "Two", "Three")));
        // Contents entry index 2 is the third section, which lands on page index 2.
        app.tap(app.views(PapyrusContentsTableViewCell.class).get(2));
        assertEquals(2, pages.getCurrentPage());
        assertTrue(app.views(PapyrusContentsTableViewCell.class).isEmpty()); // the contents closed

        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(toolbar(app).getBookmarkButton());
        PapyrusBook book = ((PapyrusBookViewController) app.top()).getBook();
        // The bookmark is recorded on the live book at the current page index, 2.
        assertTrue(book.hasBookmarkInPageAtIndex(2));
        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(toolbar(app).getMarksButton());
        assertEquals(1, app.views(PapyrusMarkTableViewCell.class).size());
        assertTrue(app.shownText().contains("Three"));
        app.back();

        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(app.views(PapyrusBookViewTitleBar.class).get(0).getHomeButton());
        assertTrue(app.top() instanceof MainViewController);
        // freshCopy reads what was saved, so this passes only if the bookmark had been saved by
        // the time the book was closed.
        assertTrue("saved with the book", freshCopy().hasBookmarkInPageAtIndex(2));

        Reader.openFromStore(app, "BK_0001");
        pages = app.views(BKBookView.class).get(0);
        // Reopening starts at index 2, so the bookmark button now acts on the bookmarked page and
        // removes the bookmark.
        assertEquals("it opens where it was closed", 2, pages.getCurrentPage());
        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(toolbar(app).getBookmarkButton());
        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(toolbar(app).getMarksButton());
        assertTrue(app.views(PapyrusMarkTableViewCell.class).isEmpty());
        app.back();
        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(app.views(PapyrusBookViewTitleBar.class).get(0).getHomeButton());
        assertTrue(app.top() instanceof MainViewController);
        // The saved copy no longer has the bookmark, so the removal was saved as well.
        assertFalse(freshCopy().hasBookmarkInPageAtIndex(2));
    }

    private static PapyrusBookViewToolbar toolbar(AppStart app) {
        return app.views(PapyrusBookViewToolbar.class).get(0);
    }

    /** The book as a restarted app reads it: a new object, loaded from what was saved. */
    private static PapyrusBook freshCopy() {
        PapyrusBook book = PapyrusBook.getBookForIdentifier("BK_0001");
        // reload must report success, or the test fails here instead of going on with the object.
        assertTrue(book.reload());
        return book;
    }
}
