package net.jalsavo.bookapp.cloudview;

import static net.jalsavo.bookapp.cloudview.CloudScreen.alert;
import static net.jalsavo.bookapp.cloudview.CloudScreen.press;
import static net.jalsavo.bookapp.cloudview.CloudScreen.shows;
import static net.jalsavo.bookapp.cloudview.CloudScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.cloud.MainCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * Job 54: an account already used on five other phones (the most the cloud keeps) logs in here;
 * the screen lists those devices, one is removed, and this device takes its place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudDevicesTest {
    @Test
    public void aFullDeviceListIsShownAndOneRemoved() throws Exception {
        AppStart app = AppStart.launch();
        // Another phone signs up; five phones log in and register (what the server stand-in receives from them).
        call("POST", "register", null, new JSONObject().put("channel", "jalsavo").put("email", "jun@example.com")
                .put("password", "pass-jun").put("name", "Jun"));
        JSONObject session = call("POST", "login", null, new JSONObject().put("channel", "jalsavo")
                .put("email", "jun@example.com").put("password", "pass-jun"));
        String uid = session.getString("user_id");
        for (int i = 1; i <= 5; i++) {
            call("PUT", uid + "/devices/phone" + i, session.getString("session_key"), new JSONObject().put("device_name", "Phone " + i));
        }

        app.open(CloudScreen.LINK);
        type(app, "email", "jun@example.com");
        type(app, "password", "pass-jun");
        press(app, "login");
        app.screenshot("devices");
        for (int i = 1; i <= 5; i++) {
            assertTrue(app.shownText().toString(), shows(app, "Phone " + i + " 14"));
        }
        press(app, "remove-2");
        assertNull(alert(app));
        assertTrue(MainCloud.getMainCloud().isLoggedIn());
        assertTrue(app.shownText().toString(), shows(app, "Jun jun@example.com"));

        JSONArray devices = call("GET", uid + "/devices", session.getString("session_key"), null).getJSONArray("devices");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            ids.add(devices.getJSONObject(i).getString("device_id"));
        }
        assertEquals(List.of("phone1", "phone3", "phone4", "phone5", UIDevice.getCurrentDevice().getUniqueIdentifier()), ids);
    }

    /** A request to the cloud stand-in, as another phone sends it. */
    static JSONObject call(String method, String path, String sessionKey, JSONObject body) throws Exception {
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
}
