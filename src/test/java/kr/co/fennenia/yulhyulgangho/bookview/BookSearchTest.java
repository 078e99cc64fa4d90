/*
 * Searches BK_0001 for "evening" through the title bar's search view and checks that its single
 * result jumps to the third page. A centre tap shows the title bar, and the keyword is typed into
 * the search bar's field and submitted.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.bookview.SearchResultTableViewCell;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.UITextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search in the book: a word typed in the search bar is found, and its result jumps to its page. */
@RunWith(RobolectricTestRunner.class)
public class BookSearchTest {
    @Test
    public void findsAWordAndJumpsToIt() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "BK_0001");
        BKBookView pages = app.views(BKBookView.class).get(0);

        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(app.views(PapyrusBookViewTitleBar.class).get(0).getSearchButton());
        UITextField keyword = app.views(PapyrusSearchView.class).get(0).getSearchBar().getKeywordField();
        keyword.setText("evening");
        // Sending IME_ACTION_SEARCH to the field does what pressing search on the keyboard does,
        // and settle lets the search finish before the results are counted.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Reader.settle(app);
        assertEquals(1, app.views(SearchResultTableViewCell.class).size());

        app.tap(app.views(SearchResultTableViewCell.class).get(0));
        // Index 2 is the third page, whose text "Three" is checked next.
        assertEquals(2, pages.getCurrentPage());
        assertTrue(app.shownText().contains("Three"));
    }
}
