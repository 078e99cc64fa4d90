/*
 * Walks the Notes screen. Saving an empty field is refused with the form's message and adds no
 * cell. A typed note is saved and listed, and it is still there after leaving and reopening the
 * screen. Deleting it empties the list.
 */
package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.answer;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A form submitted into the catalog (an empty one refused by the form's own check), shown in its list, then removed. */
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
        // Screen.cells reads the notes list's text column; an empty list shows the refused save
        // stored nothing.
        assertEquals(List.of(), Screen.cells(app, "notes", "text"));

        Screen.type(app, "text", "Buy milk");
        tap(app, "Save note");
        app.screenshot("saved");
        assertEquals(List.of("Buy milk"), Screen.cells(app, "notes", "text"));
        tap(app, "Back");
        tap(app, "More");
        tap(app, "Notes");
        assertEquals("the note is kept", List.of("Buy milk"), Screen.cells(app, "notes", "text"));

        tap(app, "Delete note");
        assertEquals(List.of(), Screen.cells(app, "notes", "text"));
    }
}
