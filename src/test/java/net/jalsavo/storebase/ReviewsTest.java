package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * Job 44: a signed-in reader gets a free book (of the series Plain Tales), writes a review of it on the reviews page (a form),
 * and the reviews showcase lists it; the review is saved to the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewsTest {
    @Test
    public void aReviewIsSavedAndListed() throws Exception {
        AppStart app = AppStart.launch();
        signUpAndLogIn(app, "rita@example.com");
        app.open("yulhyulgangho://app?action=purchase&product=P_0001");

        app.open("yulhyulgangho://app/?action=subcatalog&subcatalog=reviews&subview=store&switch-subview=yes");
        assertTrue(app.shownText().toString(), app.shownText().contains("Plain Tales"));
        Steps.type(app, "text", "A quiet, plain joy.");
        Steps.tap(app, "send");
        app.screenshot("reviews");
        assertTrue(app.shownText().toString(), app.shownText().contains("A quiet, plain joy."));

        CloudSession session = MainCloud.getMainCloud().getSession();
        int port = Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT);
        URL saved = new URL("https://127.0.0.1:" + port + "/cloud/v1/" + session.getUserID() + "/reviews/BK_0001");
        HttpURLConnection http = (HttpURLConnection) saved.openConnection();
        http.setRequestProperty("Session-Key", session.getSessionKey());
        JSONObject review = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("A quiet, plain joy.", review.getString("review"));
    }

    /** Signs up on the cloud screen, logs in there and closes it. */
    static void signUpAndLogIn(AppStart app, String email) throws Exception {
        app.open("yulhyulgangho://app?action=subview&subview=cloud&target=popup");
        Steps.tap(app, "to-register");
        Steps.type(app, "email", email);
        Steps.type(app, "password", "pass-word");
        Steps.type(app, "name", email.split("@")[0]);
        Steps.tap(app, "register");
        Steps.answerAlert();
        Steps.tap(app.settle(), "back");
        Steps.type(app, "email", email);
        Steps.type(app, "password", "pass-word");
        Steps.tap(app, "login");
        app.back();
    }
}
