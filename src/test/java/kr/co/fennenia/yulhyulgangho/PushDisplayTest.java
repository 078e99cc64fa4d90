package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: a received push is shown on the general channel with its title, subtitle and body. */
@RunWith(RobolectricTestRunner.class)
public class PushDisplayTest {
    @Test
    public void pushShowsItsTextWithDataOverridingTheNotification() throws Exception {
        AppStart app = AppStart.launch();
        // The notification's tag is its subtitle; data "t" and "s" override title and subtitle, "m" (absent) the body.
        Pushes.deliver("gcm.n.e", "1", "gcm.n.title", "Sale", "gcm.n.tag", "Store", "gcm.n.body", "Half price on every comic",
                "t", "Big sale", "s", "Comics");
        app.settle();

        List<Notification> posted = Pushes.posted();
        assertEquals(1, posted.size());
        Notification shown = posted.get(0);
        assertEquals("01_general_notifications_channel_id", shown.getChannelId());
        assertEquals("Big sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Comics", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Half price on every comic", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
