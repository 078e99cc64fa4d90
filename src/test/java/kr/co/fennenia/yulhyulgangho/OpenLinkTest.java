package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIWebViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The action "link" opens a phone number in the dialler, a mail address in mail, a web page
 * in the app; a link to open or download an item that the store doesn't hold is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenLinkTest {
    private static final String LINK = "yulhyulgangho://app?action=link&url=";

    @Test
    public void linksOpenInTheDiallerMailOrTheWebView() throws Exception {
        AppStart app = AppStart.launch();
        Application application = RuntimeEnvironment.getApplication();

        // A number is dialled once the user agrees.
        app.open(LINK + Uri.encode("tel:0212345678"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        // The harness drops intents for other apps while it settles, so this link is handed to the
        // running app as its main screen hands a new one on, and the looper is run here.
        Uri mail = Uri.parse(LINK + Uri.encode("mailto:help@example.com"));
        UIApplication.getSharedApplication().handleIntentURL(new Intent(Intent.ACTION_VIEW, mail), mail);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent compose = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("mailto:help@example.com", compose.getDataString());

        app.open(LINK + Uri.encode("https://example.com/news"));
        assertEquals(UIWebViewController.class, app.top().getClass());
        assertEquals("https://example.com/news", app.top().getIntent().getDataString());
    }

    @Test
    public void anItemTheStoreDoesNotHoldIsRefused() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app/?action=open&item=BK_7777");
        assertEquals("요청을 완료할 수 없습니다. (ERROR=404)", Steps.answerAlert());
        app.open("yulhyulgangho://app/?action=download&item=BK_7777");
        assertEquals("요청을 완료할 수 없습니다. (ERROR=404)", Steps.answerAlert());
    }
}
