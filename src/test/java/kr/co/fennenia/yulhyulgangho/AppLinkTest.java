package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 12: an app link runs the action it names, with its query as the action's params. */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {
    @Test
    public void appLinkRunsItsAction() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=toast&message=Hello+from+a+link");
        assertEquals("Hello from a link", ShadowToast.getTextOfLatestToast());
    }
}
