package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.payment.PaymentRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: login and payment redirects come back as links to the request that waits for them. */
@RunWith(RobolectricTestRunner.class)
public class RedirectTest {
    @Test
    public void redirectsReachTheirWaitingRequests() throws Exception {
        AppStart app = AppStart.launch();
        String login = "yulhyulgangho://auth/naver?code=c0de";
        String payment = "yulhyulgangho://payment/kakaopay/200";
        for (String link : new String[] { login, payment }) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        }

        // A browser login waits as the cloud screen's "authorize" registers it, a payment as the
        // payment page does; each redirect goes to its own request, a payment's as its status.
        PapyrusAppDelegate delegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
        List<Object> results = new ArrayList<>();
        delegate.registerAuthRequest(new AuthRequest(Uri.parse("https://auth.example/authorize"), new HashMap<>()), results::add);
        delegate.registerPaymentRequest(new PaymentRequest(), results::add);
        app.open(login);
        app.open(payment);
        assertEquals(Arrays.asList(Uri.parse(login), 200), results);
    }
}
