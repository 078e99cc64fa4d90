package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.bookapp.cloudview.CloudScreen;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The reader's review button: the book closes into the store's review form for it, whose review is kept with the book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewButtonTest {
    @Test
    public void theReviewButtonOpensTheBooksReview() throws Exception {
        AppStart app = AppStart.launch();
        openReview(app);
        assertTrue(app.top() instanceof MainViewController);
        assertTrue(app.shownText().toString(), app.shownText().contains("Your review"));

        Steps.type(app, "text", "Plain, and good.");
        Steps.tap(app, "send");
        assertEquals("Plain, and good.", MyBooksStorage.getMainStorage().getItemForIdentifier("BK_0001").getReview().getText());
    }

    /** Signed in with the book taken, its review is the cloud's: none yet, then one saved from another phone; what is sent replaces it there, and the reviews page lists it. */
    @Test
    public void aSignedInReadersReviewIsTheClouds() throws Exception {
        AppStart app = AppStart.launch();
        JSONObject account = CloudScreen.signUpElsewhere("rae@example.com", "pass-rae", "Rae");
        CloudScreen.login(app, "rae@example.com", "pass-rae");
        app.open("yulhyulgangho://app?action=purchase&product=P_0001");
        app.back();
        String review = account.getString("user_id") + "/reviews/BK_0001";
        String key = account.getString("session_key");

        openReview(app);
        assertTrue(app.shownText().toString(), app.shownText().contains("What did you think?"));
        Steps.type(app, "text", "Plain, and good.");
        Steps.tap(app, "send");
        assertEquals("Plain, and good.", CloudScreen.call("GET", review, key, null).getString("review"));

        CloudScreen.call("PUT", review, key, new JSONObject().put("review", "Read on the tablet."));
        openReview(app);
        assertTrue(app.shownText().toString(), app.shownText().contains("Read on the tablet."));
        Steps.type(app, "text", "Better the second time.");
        Steps.tap(app, "send");
        assertEquals("Better the second time.", CloudScreen.call("GET", review, key, null).getString("review"));

        app.open("yulhyulgangho://app/?action=subcatalog&subcatalog=reviews&subview=store&switch-subview=yes");
        app.screenshot("reviews");
        assertTrue(app.shownText().toString(), app.shownText().contains("Better the second time."));
    }

    /** Opens the book from the store and taps its review button. */
    private static void openReview(AppStart app) throws Exception {
        Reader.openFromStore(app, "BK_0001");
        Reader.tapAt(app, app.views(BKBookView.class).get(0), 0.5f, 0.5f); // the bars come up
        app.tap(app.views(PapyrusBookViewTitleBar.class).get(0).getReviewButton());
        app.screenshot("review");
    }
}
