package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;

import net.jalsavo.bookapp.mainview.MainViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A tap on a push opens the app and runs the action the push carries: through SplashActivity
 * for a push that came while no main screen was alive, else through the running main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTapTest {
    @Test
    public void tapRunsThePushActionThroughTheSplashOrTheMainScreen() throws Exception {
        // Delivered before the app has a screen, so its tap goes to SplashActivity.
        Pushes.deliver("gcm.n.e", "1", "gcm.n.title", "News", "gcm.n.body", "A new comic is out", "action", "toast");
        AppStart app = AppStart.launch();
        Pushes.posted("A new comic is out").contentIntent.send();
        app.settle();
        assertEquals("A new comic is out", ShadowToast.getTextOfLatestToast());

        // Delivered while the main screen runs: the tap goes to it directly.
        Pushes.deliver("gcm.n.e", "1", "gcm.n.title", "News", "gcm.n.body", "Chapter 2 is out", "action", "toast");
        app.settle();
        Pushes.posted("Chapter 2 is out").contentIntent.send();
        app.settle();
        assertEquals("Chapter 2 is out", ShadowToast.getTextOfLatestToast());
        assertEquals(MainViewController.class, app.top().getClass());
    }
}
