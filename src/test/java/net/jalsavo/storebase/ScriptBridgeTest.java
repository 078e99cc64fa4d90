package net.jalsavo.storebase;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import kr.co.fennenia.yulhyulgangho.store.Screen;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ScriptLab;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A page button whose action is a script: the script writes and reads a file through the
 * store view's bridges, asks the controller for a value, sorts the bookcase by title and asks it for
 * its count, and sets a label on the page. The bookcase holds two free books that a signed-in
 * reader got, as My Books fills it from the cloud; the lab is opened while a book's detail is up on
 * the store's Lists page, so that page and its detail must leave with the store's sub view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptBridgeTest {
    @Test
    public void aScriptButtonWritesReadsAndShowsANote() throws Exception {
        ScriptLab.assumeV8();
        AppStart app = AppStart.launch();
        ReviewsTest.signUpAndLogIn(app, "lab@example.com");
        app.open("yulhyulgangho://app?action=purchase&product=P_0001");
        app.open("yulhyulgangho://app?action=purchase&product=P_0002");
        tap(app, "My books");
        // The books stand in the bookcase as their series.
        assertEquals(List.of("Plain Tales", "Picture Stories"), shelved());
        tap(app, "Back");
        tap(app, "Lists");
        Screen.tapCell(app, "BK_0001");
        assertTrue(app.shownText().toString(), app.shownText().contains("Add to wish list"));

        app.open(ScriptLab.OPEN);
        PapyrusObjectView save = null;
        for (PapyrusObjectView view : app.views(PapyrusObjectView.class)) {
            if ("save".equals(view.getIdentifier())) {
                save = view;
            }
        }
        app.tap(save);
        assertTrue(app.shownText().toString(), app.shownText().contains("2 books. Note from robolectric"));
        assertEquals("sorted by title", List.of("Picture Stories", "Plain Tales"), shelved());
        File note = new File(BaseKit.getPathForDocumentDirectory(), "lab/note.txt");
        assertEquals("Note from robolectric", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));

        // Back in the store, its catalog shows again, not the page left open before the switch,
        // and its pages and details open again.
        app.open("yulhyulgangho://app?action=subview&subview=store");
        assertTrue(app.shownText().toString(), app.shownText().contains("Browse"));
        assertFalse(app.shownText().toString(), app.shownText().contains("A to Z"));
        tap(app, "Lists");
        assertTrue(app.shownText().toString(), app.shownText().contains("A to Z"));
        Screen.tapCell(app, "BK_0001");
        assertTrue(app.shownText().toString(), app.shownText().contains("Add to wish list"));
    }

    /** The titles in the default bookcase, in the order it holds them. */
    private static List<String> shelved() {
        BookcaseStorage storage = BookcaseStorage.getMainStorage();
        List<String> titles = new ArrayList<>();
        for (MyBooksItem item : storage.getDefaultBookcase().getItems()) {
            titles.add(item.getTitle());
        }
        BookcaseStorage.releaseMainStorage(storage);
        return titles;
    }
}
