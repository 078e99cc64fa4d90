package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A new push token is registered with the store for this device. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Test
    public void newTokenIsRegisteredWithTheStore() throws Exception {
        AppStart app = AppStart.launch();
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("fcm-token-8");
        app.settle();

        // The stand-in unregisters only a token it holds for the device (else 404).
        assertEquals(200, StandIn.post("tokens/unregister?token=fcm-token-8"));
    }
}
