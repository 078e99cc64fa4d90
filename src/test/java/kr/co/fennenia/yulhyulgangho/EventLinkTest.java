package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: an event link enters this device in the store's event. */
@RunWith(RobolectricTestRunner.class)
public class EventLinkTest {
    @Test
    public void eventLinkSubmitsTheEvent() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://event/EV0002");

        // The stand-in takes one entry per device: a second one is refused once the app entered.
        assertEquals(409, StandIn.post("events/submit?event_id=EV0002"));
    }
}
