/*
 * Launches the app through AppStart, collects the screen names recorded as screen_view events to
 * find the store's first screen, then opens a deep link naming the analytics action and checks the
 * newest recorded event.
 */
package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Screens shown are tracked as screen_view "<catalog>:<page>:<unit>", and the action
 * "analytics" logs "<category>_<action>" with its label and value.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void screensAndEventsReachAnalytics() throws Exception {
        AppStart app = AppStart.launch();
        List<String> screens = new ArrayList<>();
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.getLoggedEvents()) {
            if (event.name.equals("screen_view")) {
                screens.add(event.params.getString("screen_name"));
            }
        }
        assertTrue(screens.toString(), screens.contains("Default:catalog_main.sbml:__CATALOG__"));

        // The event param is percent-encoded: %3D is '=' and %2C is ',', so it reads
        // category=store,action=share,label=BK_0001,value=3, expected as an event named
        // store_share.
        app.open("yulhyulgangho://app?action=analytics&event=category%3Dstore%2Caction%3Dshare%2Clabel%3DBK_0001%2Cvalue%3D3");
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getLoggedEvents();
        // Only the newest event is checked, so the link's event must be the last one recorded.
        FirebaseAnalytics.Event last = events.get(events.size() - 1);
        assertEquals("store_share", last.name);
        assertEquals("BK_0001", last.params.getString("label"));
        assertEquals(3.0, last.params.getDouble("value"), 0);
    }
}
