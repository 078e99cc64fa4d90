package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.ScriptLab;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.storebase.PaymentProcessBaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A login in the browser and a payment handed to another app come back as links that the
 * system delivers to the app, each to the request that waits for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedirectTest {
    @Test
    public void redirectsReachTheirWaitingRequests() throws Exception {
        AppStart app = AppStart.launch();

        // A KakaoPay payment's redirect brings its status to the payment page, which is told to
        // close its dialog as the payment was not made.
        app.open("yulhyulgangho://app/?action=subview&subview=payment&target=popup&product=P_0007");
        Steps.tap(app, "kakaopay");
        BKWebView page = (BKWebView) app.views(PaymentProcessBaseView.class).get(0).findViewWithTag("webView");
        app.open("yulhyulgangho://payment/kakaopay/402");
        assertEquals("kakaopayDlp.closeServerDlp()", shadowOf(page).getLastEvaluatedJavascript());

        // The page's script needs V8, which J2V8 loads on x86-64 only.
        ScriptLab.assumeV8();
        // The provider's login opens in the browser; its redirect runs the page's script, whose
        // credentials go to the cloud's login for the provider's channel. The server stand-in
        // knows no account of that provider and refuses it.
        app.open("yulhyulgangho://app?action=subview&subview=cloud&target=popup");
        Steps.tap(app, "provider-browser");
        app.open("yulhyulgangho://auth/provider?code=c0de");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_cloud_011), Steps.answerAlert());
        assertFalse(MainCloud.getMainCloud().isLoggedIn());
    }
}
