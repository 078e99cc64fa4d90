/*
 * Opens the my books sub view, adds a bookcase by title and checks both the screen and the
 * bookcase storage of the top controller. The screen's controller is looked up by the "mybooks"
 * name through Steps.controller.
 */
package net.jalsavo.bookapp.mybooksview;

import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.storebase.MainViewBaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** My books: the screen's class is found by name, and a bookcase added on it is listed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyBooksViewTest {
    @Test
    public void aNewBookcaseIsListed() throws Exception {
        AppStart app = AppStart.launch();
        Steps.subview(app, "mybooks");
        assertTrue(Steps.controller(app, "mybooks") instanceof MybooksViewController);
        Steps.type(app, "title", "Holiday reading");
        Steps.tap(app, "add");
        app.screenshot("mybooks");
        assertTrue(app.shownText().toString(), app.shownText().contains("Holiday reading"));
        // kept turns true if any stored bookcase has the typed title, so a duplicate title would
        // also pass.
        boolean kept = false;
        for (MyBooksItemList bookcase : ((MainViewBaseController) app.top()).getBookcaseStorage().getBookcases()) {
            kept |= "Holiday reading".equals(bookcase.getTitle());
        }
        assertTrue(kept);
    }
}
