/*
 * Long-presses two words on BK_0001's first page. The first is kept as a highlight; the second
 * gets a memo whose share goes through the share view's email button to an Android chooser that
 * wraps a send intent. highlights keeps only the highlight kind of the book's marks, so the counts
 * and indexes ignore other marks. After the memo closes, the book holds two highlights, and the
 * second carries the note.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMemoView;
import net.jalsavo.papyrus.PapyrusSelectionMenu;
import net.jalsavo.papyrus.PapyrusShareView;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.UITextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The selection menu: a held word is selected; "highlight" keeps it as a highlight, "memo"
 * keeps a note on it, and the memo's share hands its text to Android's share sheet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionMenuTest {
    @Test
    public void highlightsKeepsAMemoAndShares() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "BK_0001");
        BKBookView pages = app.views(BKBookView.class).get(0);
        PapyrusBook book = ((PapyrusBookViewController) app.top()).getBook();

        // The point is a fraction of the page view's width and height; at the default layout it
        // lands on "morning".
        Reader.longPressAt(app, pages, 0.26f, 0.18f); // "morning"
        app.screenshot("selection");
        app.tap(app.views(PapyrusSelectionMenu.class).get(0).findViewWithTag("highlightButton"));
        assertEquals("morning", book.getTextInRange(highlights(book).get(0).getRange()));

        Reader.longPressAt(app, pages, 0.75f, 0.18f); // "quiet"
        app.tap(app.views(PapyrusSelectionMenu.class).get(0).findViewWithTag("memoButton"));
        PapyrusMemoView memo = app.views(PapyrusMemoView.class).get(0);
        ((UITextView) memo.findViewWithTag("noteTextView")).setText("a calm word");
        app.tap(memo.findViewWithTag("shareButton"));
        // Reader.press runs only the 50 ms of the tap, so the started chooser is still queued when
        // peekNextStartedActivity reads it.
        Reader.press(app.views(PapyrusShareView.class).get(0).findViewWithTag("emailButton"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("quiet"));
        // Runs what the share left pending before the memo is closed.
        Reader.settle(app);

        app.tap(memo.findViewWithTag("closeButton"));
        assertEquals(2, highlights(book).size());
        assertEquals("a calm word", highlights(book).get(1).getNoteText());
    }

    /**
     * Builds a new list on each call and keeps the order of book.getMarks, so index 1 is the
     * second highlight in that order.
     */
    private static ArrayList<PapyrusHighlight> highlights(PapyrusBook book) {
        ArrayList<PapyrusHighlight> found = new ArrayList<>();
        for (PapyrusMark mark : book.getMarks()) {
            if (mark instanceof PapyrusHighlight) {
                found.add((PapyrusHighlight) mark);
            }
        }
        return found;
    }
}
