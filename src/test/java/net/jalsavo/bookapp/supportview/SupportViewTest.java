/*
 * Creates an account directly on the stub cloud server, then signs in with it on the app's cloud
 * screen. It then sends a support message from the support screen and checks that the alert the
 * app shows matches its registered-inquiry string.
 */
package net.jalsavo.bookapp.supportview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.cloud.MainCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/** A signed-in user's question, sent from the support screen, is registered by the cloud server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportViewTest {
    @Test
    public void anInquiryIsRegistered() throws Exception {
        AppStart app = AppStart.launch();
        // The account was made on another phone; this one signs in on its account screen.
        int port = Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT);
        // Registration goes over HTTPS straight to the stub server, outside the app, so the app
        // holds only the email and password typed below.
        HttpURLConnection http = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/cloud/v1/register").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.getOutputStream().write("{\"channel\":\"jalsavo\",\"email\":\"ara@example.com\",\"password\":\"secret1\",\"name\":\"Ara\"}".getBytes(StandardCharsets.UTF_8));
        // Any code other than 200 stops the test here, before any screen is used.
        assertEquals(200, http.getResponseCode());
        Steps.subview(app, "cloud");
        Steps.type(app, "email", "ara@example.com");
        Steps.type(app, "password", "secret1");
        Steps.tap(app, "login");
        // Sign-in must have succeeded before the support screen is used, so the inquiry is sent as
        // a signed-in user's.
        assertTrue(MainCloud.getMainCloud().isLoggedIn());

        Steps.subview(app, "support");
        assertTrue(Steps.controller(app, "support") instanceof SupportViewController);
        Steps.type(app, "email", "ara@example.com");
        Steps.type(app, "message", "The comic stops on page 3.");
        Steps.tap(app, "send");
        app.screenshot("support");
        // The expected text is the app's own msg_cloud_031 string, compared with what
        // Steps.answerAlert hands back from the alert.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_cloud_031), Steps.answerAlert());
    }
}
