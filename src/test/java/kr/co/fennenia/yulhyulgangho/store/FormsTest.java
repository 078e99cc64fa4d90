package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.answer;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.storebase.ShowcaseObjectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 47: a form submitted into the catalog (an empty one refused by the form's own check), shown in its list, then removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsTest {
    @Test
    public void aNoteIsSavedAndRemoved() throws Exception {
        AppStart app = AppStart.launch();
        tap(app, "More");
        tap(app, "Notes");
        tap(app, "Save note");
        assertEquals("Write something first.", answer(app));
        assertEquals(List.of(), notes(app));

        Screen.type(app, "text", "Buy milk");
        tap(app, "Save note");
        app.screenshot("saved");
        assertEquals(List.of("Buy milk"), notes(app));
        tap(app, "Back");
        tap(app, "More");
        tap(app, "Notes");
        assertEquals("the note is kept", List.of("Buy milk"), notes(app));

        tap(app, "Delete note");
        assertEquals(List.of(), notes(app));
    }

    private static List<String> notes(AppStart app) throws Exception {
        app.shownText();
        app.settle();
        ShowcaseObjectView list = Screen.object(app, ShowcaseObjectView.class, "notes");
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < list.getNumberOfCells(); i++) {
            if (list.getViewForCellAtIndex(i) != null && list.getViewForCellAtIndex(i).getDisplayUnit() != null) {
                notes.add((String) list.getViewForCellAtIndex(i).getDisplayUnit().getDataDict().get("text"));
            }
        }
        return notes;
    }
}
