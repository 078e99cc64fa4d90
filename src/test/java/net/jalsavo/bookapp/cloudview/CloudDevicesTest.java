/*
 * Fills an account's device list from outside the app, logs in on the app and removes one listed
 * device to let the login finish. CloudScreen.signUpElsewhere and CloudScreen.call talk to the
 * stub server over HTTP as other phones would, sharing one session key. The app's screen then has
 * to show the five devices, and the server's list has to hold the four kept devices followed by
 * this one.
 */
package net.jalsavo.bookapp.cloudview;

import static net.jalsavo.bookapp.cloudview.CloudScreen.alert;
import static net.jalsavo.bookapp.cloudview.CloudScreen.call;
import static net.jalsavo.bookapp.cloudview.CloudScreen.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.cloud.MainCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An account already used on five other phones (the most the cloud keeps) logs in here;
 * the screen lists those devices, one is removed, and this device takes its place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudDevicesTest {
    @Test
    public void aFullDeviceListIsShownAndOneRemoved() throws Exception {
        AppStart app = AppStart.launch();
        // The answer of the outside login holds the user id and session key that every later call
        // uses.
        JSONObject elsewhere = CloudScreen.signUpElsewhere("jun@example.com", "pass-jun", "Jun");
        String uid = elsewhere.getString("user_id");
        String sessionKey = elsewhere.getString("session_key");
        // Five PUTs register phone1 to phone5, each named "Phone i", with the OS-Version header
        // "14" that call always sends.
        for (int i = 1; i <= 5; i++) {
            call("PUT", uid + "/devices/phone" + i, sessionKey, new JSONObject().put("device_name", "Phone " + i));
        }

        CloudScreen.login(app, "jun@example.com", "pass-jun");
        app.screenshot("devices");
        for (int i = 1; i <= 5; i++) {
            // Each row is checked as the device name followed by "14", the OS version those PUTs
            // carried.
            assertTrue(app.shownText().toString(), shows(app, "Phone " + i + " 14"));
        }
        // Removing the second device lets the login go on without any alert and land on the
        // account page.
        Steps.tap(app, "remove-2");
        assertNull(alert(app));
        assertTrue(MainCloud.getMainCloud().isLoggedIn());
        assertTrue(app.shownText().toString(), shows(app, "Jun jun@example.com"));

        // The list is read back from the server with the outside phone's key, not from the app's
        // screen.
        JSONArray devices = call("GET", uid + "/devices", sessionKey, null).getJSONArray("devices");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            ids.add(devices.getJSONObject(i).getString("device_id"));
        }
        // The order is required: the four kept devices in their original order, then this device's
        // unique identifier at the end.
        assertEquals(List.of("phone1", "phone3", "phone4", "phone5", UIDevice.getCurrentDevice().getUniqueIdentifier()), ids);
    }
}
