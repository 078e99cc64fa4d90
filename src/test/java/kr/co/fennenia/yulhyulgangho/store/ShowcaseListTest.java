package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.storebase.ShowcaseObjectView;
import net.jalsavo.storebase.ShowcaseViewCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 33: a showcase list sorted, filtered by category, paged, searched (and an empty search refused), edited and selected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowcaseListTest {
    @Test
    public void theListAnswersItsControls() throws Exception {
        AppStart app = AppStart.launch();
        tap(app, "Lists");
        app.screenshot("lists");
        System.out.println("CELLS " + cells(app));
        tap(app, "A to Z");
        System.out.println("CELLS " + cells(app));
        tap(app, "Z to A");
        System.out.println("CELLS " + cells(app));
        tap(app, "Only comics");
        System.out.println("CELLS " + cells(app));
        tap(app, "Every kind");
        System.out.println("CELLS " + cells(app));
        tap(app, "Next page");
        app.screenshot("next");
        System.out.println("CELLS " + cells(app));
        tap(app, "Previous page");
        System.out.println("CELLS " + cells(app));
        tap(app, "Find story");
        System.out.println("CELLS " + cells(app));
        tap(app, "Clear search");
        System.out.println("CELLS " + cells(app));
        tap(app, "Find");
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        tap(app, "Edit");
        tap(app, "Select first");
        app.screenshot("selected");
        System.out.println("CELLS " + cells(app));
        tap(app, "Done");
        System.out.println("CELLS " + cells(app));
    }

    /** The items of the list's cells, in order, with a * after a selected one. */
    private static List<String> cells(AppStart app) {
        ShowcaseObjectView list = Screen.object(app, ShowcaseObjectView.class, "all");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getNumberOfCells(); i++) {
            ShowcaseViewCell cell = list.getViewForCellAtIndex(i);
            items.add((cell == null || cell.getDisplayUnit() == null) ? "-" : cell.getDisplayUnit().getDataDict().get("item") + (cell.isSelected() ? "*" : "") + "@" + cell.getLeft() + (cell.isShown() ? "" : "h"));
        }
        return items;
    }
}
