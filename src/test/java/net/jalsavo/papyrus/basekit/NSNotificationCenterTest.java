package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

public class NSNotificationCenterTest {
    static class Observer {
        NSNotification received;
        int count;

        // Protected, as BKAppDelegate.didChangeAudioRoute is.
        protected void didChange(NSNotification notification) {
            received = notification;
            count++;
        }
    }

    @Test
    public void namedMethodOfObserverReceivesMatchingNotificationsUntilRemoved() {
        NSNotificationCenter center = NSNotificationCenter.getDefaultCenter();
        Observer observer = new Observer() { };
        center.addObserver(observer, "didChange", "RouteChange", null);
        HashMap<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("RouteChangeReason", 2);

        center.fireNotification("OtherNotification", userInfo);
        assertNull(observer.received);

        center.fireNotification("RouteChange", userInfo);
        assertEquals(1, observer.count);
        assertEquals(2, observer.received.getUserInfo().get("RouteChangeReason"));
        assertEquals("RouteChange", observer.received.getName());

        center.removeObserver(observer, "RouteChange", null);
        center.fireNotification("RouteChange", userInfo);
        assertEquals(1, observer.count);
    }
}
