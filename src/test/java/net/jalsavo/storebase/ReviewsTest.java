/*
 * Signs a reader up and in through the cloud popup, buys a product, and posts a review through the
 * form on the reviews page. The review must then be listed on the page and be readable from the
 * local HTTPS server under the session's user ID and key. A second, longer review must wrap to two
 * lines, each lying inside the cell's visible area and holding dark pixels on the drawn screen.
 * signUpAndLogIn is package-visible and static, so other tests in this package reuse it.
 */
package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.TextRect;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * A signed-in reader gets a free book (of the series Plain Tales), writes a review of it on the reviews page (a form),
 * and the reviews showcase lists it; the review is saved to the cloud stand-in. A longer review that wraps shows whole.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewsTest {
    @Test
    public void aReviewIsSavedAndListed() throws Exception {
        AppStart app = AppStart.launch();
        signUpAndLogIn(app, "rita@example.com");
        // The saved review is read back under BK_0001, so this purchase must give that book.
        app.open("yulhyulgangho://app?action=purchase&product=P_0001");

        app.open("yulhyulgangho://app/?action=subcatalog&subcatalog=reviews&subview=store&switch-subview=yes");
        assertTrue(app.shownText().toString(), app.shownText().contains("Plain Tales"));
        Steps.type(app, "text", "A quiet, plain joy.");
        Steps.tap(app, "send");
        app.screenshot("reviews");
        assertTrue(app.shownText().toString(), app.shownText().contains("A quiet, plain joy."));

        CloudSession session = MainCloud.getMainCloud().getSession();
        // The port comes from the stubs.server.port system property, falling back to
        // StubServer.DEFAULT_PORT when the property is unset.
        int port = Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT);
        URL saved = new URL("https://127.0.0.1:" + port + "/cloud/v1/" + session.getUserID() + "/reviews/BK_0001");
        HttpURLConnection http = (HttpURLConnection) saved.openConnection();
        http.setRequestProperty("Session-Key", session.getSessionKey());
        JSONObject review = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("A quiet, plain joy.", review.getString("review"));

        // A review that wraps to two lines shows whole in its cell: each line lies where the page shows the cell, and is drawn.
        Steps.type(app, "text", "Second look: panel six is where the cat makes its plan.");
        Steps.tap(app, "send");
        // Keeps the last sbml view whose document text contains "Second look"; views without a
        // page are skipped.
        PapyrusSbmlView cell = null;
        for (PapyrusSbmlView view : app.views(PapyrusSbmlView.class)) {
            Document doc = view.getPage() != null ? view.getPage().getImpl().getDocument() : null;
            cell = doc != null && doc.getText(0, doc.getVolume()).contains("Second look") ? view : cell;
        }
        Page page = cell.getPage().getImpl();
        TextRect[] lines = page.getTextRects(0, page.getDocument().getVolume());
        // Two text rects means the second review wrapped to exactly two lines.
        assertEquals(2, lines.length);
        Rect shown = new Rect();
        cell.getGlobalVisibleRect(shown);
        View root = cell.getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        for (TextRect line : lines) {
            // The line rects are in the cell's own coordinates, so the cell's window position is
            // added; edges are rounded outward, e.g. x 3.4 and width 100.2 in a cell at x 10 give
            // left 13 and right 10 + ceil(103.6) = 114.
            Rect whole = new Rect(at[0] + (int) line.x, at[1] + (int) line.y,
                    at[0] + (int) Math.ceil(line.x + line.width), at[1] + (int) Math.ceil(line.y + line.height));
            assertTrue(whole + " shows in " + shown, shown.contains(whole));
            int ink = 0;
            // Counts pixels whose red value is below 128 in the lower half of each line; fewer
            // than 21 such pixels fails the check, which catches a line that is blank or cut off.
            for (int y = whole.centerY(); y < whole.bottom; y++) {
                for (int x = whole.left; x < whole.right; x++) {
                    ink += Color.red(screen.getPixel(x, y)) < 128 ? 1 : 0;
                }
            }
            assertTrue(whole + " is drawn", ink > 20);
        }
    }

    /** Signs up on the cloud screen, logs in there and closes it. */
    static void signUpAndLogIn(AppStart app, String email) throws Exception {
        // Opens the cloud screen as a popup; the steps below use its element ids in order:
        // register, dismiss the alert, go back to the login form, and log in.
        app.open("yulhyulgangho://app?action=subview&subview=cloud&target=popup");
        Steps.tap(app, "to-register");
        Steps.type(app, "email", email);
        Steps.type(app, "password", "pass-word");
        Steps.type(app, "name", email.split("@")[0]);
        Steps.tap(app, "register");
        Steps.answerAlert();
        // settle runs pending work after the alert is answered, so the back element can be tapped.
        Steps.tap(app.settle(), "back");
        Steps.type(app, "email", email);
        Steps.type(app, "password", "pass-word");
        Steps.tap(app, "login");
        // Closes the cloud popup so the caller continues from the screen that was under it.
        app.back();
    }
}
