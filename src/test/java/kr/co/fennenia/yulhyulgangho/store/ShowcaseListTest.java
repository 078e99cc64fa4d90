/*
 * Each labelled button drives the showcase whose id is "all", and Screen.cells reads back the item
 * ids of its cells in order once the list has drawn and loaded. cells skips cells that have not
 * drawn or have no item value, so totals are checked with getNumberOfCells instead: it counts six
 * cells where cells may list only four.
 */
package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.storebase.ShowcaseObjectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A showcase list sorted, filtered by category, paged, searched (an empty search refused), edited and selected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowcaseListTest {
    @Test
    public void theListAnswersItsControls() throws Exception {
        AppStart app = AppStart.launch();
        tap(app, "Lists");
        app.screenshot("lists");
        assertEquals(List.of("BK_0001", "CM_0001", "WT_0001", "ST_0001"), Screen.cells(app, "all", "item"));

        tap(app, "A to Z");
        // Each sort replaces the order shown, so the check is the cells visible right after that
        // tap.
        assertEquals(List.of("ST_0001", "WT_0001", "AR_0001", "CM_0001"), Screen.cells(app, "all", "item"));
        tap(app, "Z to A");
        assertEquals(List.of("AU_0001", "BK_0001", "CM_0001", "AR_0001"), Screen.cells(app, "all", "item"));

        tap(app, "Only comics");
        // The category filter leaves only the two comics.
        assertEquals(List.of("CM_0001", "WT_0001"), Screen.cells(app, "all", "item"));
        tap(app, "Every kind");
        // Clearing the filter brings back all six cells, not only the drawn ones.
        assertEquals(6, list(app).getNumberOfCells());

        tap(app, "Next page");
        // The message prints the cells read, so a failure shows which page was on screen.
        assertTrue("the second page shows its last cell: " + Screen.cells(app, "all", "item"), Screen.cells(app, "all", "item").contains("ST_0001"));
        app.screenshot("next-page");
        tap(app, "Previous page");
        assertEquals("AU_0001", Screen.cells(app, "all", "item").get(0));

        tap(app, "Find story");
        app.screenshot("search");
        // Only the story matches the search, and clearing it restores all six cells.
        assertEquals(List.of("ST_0001"), Screen.cells(app, "all", "item"));
        tap(app, "Clear search");
        assertEquals(6, list(app).getNumberOfCells());
        tap(app, "Find");
        // The refusal is a toast, not an alert, so it is read through ShadowToast and not
        // Screen.answer.
        assertEquals("an empty search is refused", "Type a word to find", ShadowToast.getTextOfLatestToast());

        tap(app, "Edit");
        tap(app, "Select first");
        assertTrue(list(app).getViewForCellAtIndex(0).isSelected());
        tap(app, "Done");
        // Leaving edit mode with Done drops the selection made in it.
        assertFalse(list(app).getViewForCellAtIndex(0).isSelected());
    }

    /**
     * The showcase is looked up again on each call, so it reads the view on screen after every
     * tap.
     */
    private static ShowcaseObjectView list(AppStart app) {
        return Screen.object(app, ShowcaseObjectView.class, "all");
    }
}
