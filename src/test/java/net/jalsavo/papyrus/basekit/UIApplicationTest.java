package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = UIApplication.class)
public class UIApplicationTest {

    /** Records what the application passes on. */
    static class RecordingDelegate implements UIApplicationDelegate {
        final ArrayList<String> calls = new ArrayList<String>();

        public boolean applicationWillFinishLaunching(UIApplication application, Intent intent) { return true; }
        public boolean applicationDidFinishLaunching(UIApplication application, Intent intent) { return true; }
        public void applicationDidBecomeActive(UIApplication application) { }
        public void applicationWillResignActive(UIApplication application) { }
        public void applicationDidEnterBackground(UIApplication application) { }
        public void applicationWillEnterForeground(UIApplication application) { }
        public void applicationWillTerminate(UIApplication application) { }
        public void applicationDidReceiveMemoryWarning(UIApplication application) {
            calls.add("memory");
        }
        public boolean applicationOpenURL(UIApplication application, Uri url, Intent options) {
            calls.add("url " + url);
            return true;
        }
        public void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String token) {
            calls.add("token " + token);
        }
        public void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication application, int error) {
            calls.add("token failed");
        }
        public void applicationDidReceiveRemoteNotification(UIApplication application, HashMap<String, Object> userInfo, RunBlock handler) { }
    }

    private UIApplication application;
    private RecordingDelegate delegate;

    @Before
    public void setUp() {
        application = (UIApplication) RuntimeEnvironment.getApplication();
        delegate = new RecordingDelegate();
        application.setDelegate(delegate);
    }

    @Test
    public void startInitializesBaseKitAndPassesTheLifeOfTheAppToTheDelegate() {
        assertSame(application, UIApplication.getSharedApplication());
        assertSame(application, BaseKit.getApplication());

        application.onLowMemory();
        application.handleIntentURL(new Intent(), Uri.parse("papyrus://app/main"));
        application.didReceiveDeviceToken("abc");
        // Firebase is not set up here, so registering reports a failure instead of a token.
        application.registerForRemoteNotifications();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[memory, url papyrus://app/main, token abc, token failed]", delegate.calls.toString());
    }

    @Test
    public void screenFlagsFollowEveryActivityThatComesToTheFront() {
        application.setScreenCaptureDisabled(true);
        application.setIdleTimerDisabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        BaseKit.setTopmostActivity(activity);
        application.setScreenCaptureDisabled(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
