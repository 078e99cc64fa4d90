package net.jalsavo.bookapp.cloudview;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The cloud screen as a user reaches it (the app's link), its alerts, and the cloud as other phones use it. */
public final class CloudScreen {
    static final String LINK = "yulhyulgangho://app?action=subview&subview=cloud&target=popup";

    private CloudScreen() {
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static boolean shows(AppStart app, String text) {
        return app.shownText().contains(text);
    }

    /** The message of the alert on screen (null if none), answered with its positive button. */
    static String alert(AppStart app) throws Exception {
        String message = Steps.answerAlert();
        app.settle();
        return message;
    }

    public static void login(AppStart app, String email, String password) throws Exception {
        app.open(LINK);
        Steps.type(app, "email", email);
        Steps.type(app, "password", password);
        Steps.tap(app, "login");
    }

    /** A request to the cloud stand-in as another phone sends it; the answer must be 200. */
    public static JSONObject call(String method, String path, String sessionKey, JSONObject body) throws Exception {
        int port = Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT);
        HttpURLConnection http = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/cloud/v1/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("OS-Version", "14");
        if (sessionKey != null) {
            http.setRequestProperty("Session-Key", sessionKey);
        }
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(path, 200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Signs up on another phone; the answer of its login (user_id, session_key). */
    public static JSONObject signUpElsewhere(String email, String password, String name) throws Exception {
        call("POST", "register", null, new JSONObject().put("channel", "jalsavo").put("email", email).put("password", password).put("name", name));
        return call("POST", "login", null, new JSONObject().put("channel", "jalsavo").put("email", email).put("password", password));
    }
}
