package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On first launch the install referrer reaches the delegate's handler, which hands it to the
 * MainApp page's "script-when-first-open" (it reports it to analytics). There is no Play Store here,
 * so the referrer client answers SERVICE_UNAVAILABLE and the handler gets no referrer: "none".
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    @Test
    public void firstLaunchReportsTheInstallReferrer() throws Exception {
        String arch = System.getProperty("os.arch");
        assumeTrue("the page's script needs J2V8, which loads on x86-64 only", arch.equals("amd64") || arch.equals("x86_64"));
        AppStart app = AppStart.launch();
        for (int i = 0; i < 10 && referrerEvents().isEmpty(); i++) {
            Thread.sleep(500); // the page's script runs on its own thread
            app.settle();
        }
        List<FirebaseAnalytics.Event> events = referrerEvents();
        assertEquals(1, events.size());
        assertEquals("none", events.get(0).params.getString("label"));
    }

    private static List<FirebaseAnalytics.Event> referrerEvents() {
        List<FirebaseAnalytics.Event> found = new ArrayList<>();
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.getLoggedEvents()) {
            if (event.name.equals("install_referrer")) {
                found.add(event);
            }
        }
        return found;
    }
}
