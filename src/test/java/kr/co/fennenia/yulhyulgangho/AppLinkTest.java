package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;

import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An app link runs the action it names, with its query as the action's params. */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {
    @Test
    public void appLinkRunsItsAction() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=toast&message=Hello+from+a+link");
        assertEquals("Hello from a link", ShadowToast.getTextOfLatestToast());
    }

    /** An alert with an error code shows its message once, with the code. */
    @Test
    public void anAlertWithAnErrorShowsOnce() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=alert&message=Not+now&error=3");
        assertEquals("Not now (ERROR=3)", Steps.answerAlert());
    }
}
