/*
 * Opens the store's feeds sub view through a deep link and checks that titles from each feed are
 * on screen. Three items are then tapped one by one, and each must show a text from its detail
 * page that is gone again once the page's Back button is tapped. Tapping an episode must leave
 * "Playing" as the latest toast. The cell helper finds a cell by a title held in its display
 * unit's data, so every tap goes through the data a cell was built from, not through its drawn
 * text.
 */
package net.jalsavo.papyrus.vendors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.storebase.ShowcaseViewCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The store's feeds page lists the YouTube playlist, the Facebook page's posts, the news
 * feed and the podcast that the stand-ins serve; a video, a post and a news item open in their
 * detail pages and an episode plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedsTest {
    @Test
    public void feedsListTheirItemsAndAnItemOpensOrPlays() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app/?action=subcatalog&subcatalog=feeds&subview=store&switch-subview=yes");
        app.screenshot("feeds");
        List<String> shown = app.shownText();
        for (String text : new String[] { "The Plain Book trailer", "Long Scroll trailer", "Little Story is out today.",
                "Spring sale starts", "Two Tones, chapter one" }) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }

        // Each pair holds a cell's title and a text that only its detail page shows, so the check
        // after Back can only pass once that page has left.
        String[][] opens = { { "The Plain Book trailer", "Ana Park reads the first page. (1:30)" },
                { "Little Story is out today.", "2024-03-03T10:00:00+0000" }, { "Spring sale starts", "Every comic is a third off until Sunday." } };
        for (String[] open : opens) {
            app.tap(cell(app, open[0]));
            assertTrue(open[1] + " in " + app.shownText(), app.shownText().contains(open[1]));
            PapyrusButton back = null;
            // The last button labelled Back in view order wins; if no button has that label, back
            // stays null.
            for (PapyrusButton button : app.views(PapyrusButton.class)) {
                back = "Back".equals(button.getLabel()) ? button : back;
            }
            app.tap(back);
            assertFalse(app.shownText().contains(open[1]));
        }

        app.tap(cell(app, "Two Tones, chapter one"));
        // The episode is checked through the latest toast's text only.
        assertEquals("Playing", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Scans cells in the order app.views returns them and returns the first whose display unit's
     * data dictionary has the title among its values; cells without a display unit are skipped,
     * and an AssertionError naming the title ends the test when nothing matches.
     */
    private static ShowcaseViewCell cell(AppStart app, String title) {
        for (ShowcaseViewCell cell : app.views(ShowcaseViewCell.class)) {
            if (cell.getDisplayUnit() != null && cell.getDisplayUnit().getDataDict().containsValue(title)) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + title);
    }
}
