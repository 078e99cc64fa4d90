package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An event link enters this device in the store's event, and says what came of it in the event's words. */
@RunWith(RobolectricTestRunner.class)
public class EventLinkTest {
    @Test
    public void eventLinkSubmitsTheEventAndTellsTheUser() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://event/EV0002");
        assertEquals("Enter the welcome event?", Steps.answerAlert());
        app.settle();
        assertEquals("You are entered.", Steps.answerAlert());
        // The stand-in takes one entry per device: a second one is refused once the app entered.
        assertEquals(409, StandIn.post("events/submit?event_id=EV0002"));

        app.open("yulhyulgangho://event/EV0002");
        assertEquals("You have already entered.", Steps.answerAlert());
        app.settle();
        assertNull("a done event is not submitted again", Steps.answerAlert());

        app.open("yulhyulgangho://event/EV9999");
        assertEquals("요청을 완료할 수 없습니다.", Steps.answerAlert());
    }
}
