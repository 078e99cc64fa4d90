/*
 * Schedules and cancels local notifications through deep links, then checks what Pushes reports as
 * posted. Each test opens its links, moves the main looper's clock past the largest delay given,
 * and settles again so the scheduled posts run.
 */
package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Actions "notify" and "notify-cancel" schedule a local notification and cancel one. */
@RunWith(RobolectricTestRunner.class)
public class LocalReminderTest {
    @Test
    public void notifyShowsAfterItsDelayAndNotifyCancelDropsOne() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=notify&id=water&title=Reminder&body=Drink+water&delay=120");
        app.open("yulhyulgangho://app?action=notify&id=stretch&title=Reminder&body=Stretch&delay=120");
        app.open("yulhyulgangho://app?action=notify-cancel&id=stretch");
        // Each open settles for 60 steps of 100 ms, only 6 seconds of looper time, well short of
        // the 120-second delays, so nothing is posted yet.
        assertEquals(0, Pushes.posted().size());

        // 120 seconds covers water's delay; stretch was cancelled before its time came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        app.settle();
        assertNotNull(Pushes.posted("Drink water"));
        assertEquals("Reminder", Pushes.posted("Drink water").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(Pushes.posted("Stretch"));
    }

    @Test
    public void notifyAgainWithTheSameIdReplacesThePendingOne() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=notify&id=water&title=Reminder&body=Drink+water&delay=60");
        // This notify reuses the id water, so it should replace the 60-second one; since 120
        // seconds covers both delays, a still-pending Drink water would show below.
        app.open("yulhyulgangho://app?action=notify&id=water&title=Reminder&body=Drink+tea&delay=120");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        app.settle();
        assertNull(Pushes.posted("Drink water"));
        assertNotNull(Pushes.posted("Drink tea"));
    }
}
