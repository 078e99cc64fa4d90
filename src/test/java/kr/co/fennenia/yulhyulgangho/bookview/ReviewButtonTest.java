package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 62, the reader's review button: the book closes into the store's review form for it, whose review is kept with the book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewButtonTest {
    @Test
    public void theReviewButtonOpensTheBooksReview() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "BK_0001");
        Reader.tapAt(app, app.views(BKBookView.class).get(0), 0.5f, 0.5f); // the bars come up
        app.tap(app.views(PapyrusBookViewTitleBar.class).get(0).getReviewButton());
        app.screenshot("review");
        assertTrue(app.top() instanceof MainViewController);
        assertTrue(app.shownText().toString(), app.shownText().contains("Your review"));

        Steps.type(app, "text", "Plain, and good.");
        Steps.tap(app, "send");
        assertEquals("Plain, and good.", MyBooksStorage.getMainStorage().getItemForIdentifier("BK_0001").getReview().getText());
    }
}
