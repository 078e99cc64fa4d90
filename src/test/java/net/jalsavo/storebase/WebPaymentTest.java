package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.store.MainStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * A signed-in reader's payment screen for a product loads its web page from the payment
 * stand-in; the page's result comes back through the bridge. As the stand-in does not pay (402),
 * a paid product is not bought and the app says so; a free one is granted and owned. Robolectric's WebView has no engine: this test
 * fetches the page the web view was asked to load and does what the page's script does (go to
 * wvb://sendResult, answer WebViewBridge.__fetch__ with its result).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPaymentTest {
    @Test
    public void thePaymentPageRefusesAPaidProductAndGrantsAFreeOne() throws Exception {
        AppStart app = AppStart.launch();
        ReviewsTest.signUpAndLogIn(app, "paul@example.com");
        app.open("yulhyulgangho://app/?action=subview&subview=payment&target=popup&product=P_0007");
        String html = payByCard(app);
        app.screenshot("payment");
        assertTrue(html, html.contains("Picture Stories Set") && html.contains("Card: 402"));
        sendResult(app, html);

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("요청을 완료할 수 없습니다.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(MainStore.getMainStore().isProductPurchased(MainStore.getMainStore().getProductForIdentifier("P_0007")));
        assertTrue(app.views(PaymentProcessBaseView.class).isEmpty());

        // A free product paid by card: the page grants it (200, with its receipt), and it is owned at once.
        MainStore store = MainStore.getMainStore();
        assertFalse(store.isProductPurchased(store.getProductForIdentifier("P_0001")));
        app.open("yulhyulgangho://app/?action=subview&subview=payment&target=popup&product=P_0001");
        html = payByCard(app);
        assertTrue(html, html.contains("Card: 200"));
        sendResult(app, html);
        assertTrue(store.isProductPurchased(store.getProductForIdentifier("P_0001")));
    }

    @Test
    public void aPhoneLinkOnThePaymentPageLeavesThePaymentGoing() throws Exception {
        AppStart app = AppStart.launch();
        ReviewsTest.signUpAndLogIn(app, "pia@example.com");
        app.open("yulhyulgangho://app/?action=subview&subview=payment&target=popup&product=P_0007");
        payByCard(app);
        BKWebView webView = webView(app);
        // The page links to its help line (tel:, a link with no host); the payment goes on.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0212345678");
        app.settle();
        assertFalse(app.views(PaymentProcessBaseView.class).isEmpty());
    }

    /** Taps the card payment and fetches the page that its web view was asked to load. */
    public static String payByCard(AppStart app) throws Exception {
        PapyrusButton pay = null;
        for (PapyrusButton button : app.views(PapyrusButton.class)) {
            pay = "Pay by card".equals(button.getLabel()) ? button : pay;
        }
        app.tap(pay);
        ShadowWebView engine = shadowOf(webView(app));
        HttpURLConnection page = (HttpURLConnection) new URL(engine.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : engine.getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(header.getKey(), header.getValue());
        }
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Does what the page's script does: goes to wvb://sendResult and answers the bridge's fetch with the page's result. */
    public static void sendResult(AppStart app, String html) throws Exception {
        BKWebView webView = webView(app);
        ShadowWebView engine = shadowOf(webView);
        engine.getWebViewClient().shouldOverrideUrlLoading(webView, "wvb://sendResult");
        assertEquals("WebViewBridge.__fetch__()", engine.getLastEvaluatedJavascript());
        Matcher result = Pattern.compile("var result = (\\{.*?\\});").matcher(html);
        assertTrue(result.find());
        String fetched = URLEncoder.encode(result.group(1).replace("<\\/", "</"), "UTF-8").replace("+", "%20");
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + fetched + "\"");
        app.settle();
    }

    private static BKWebView webView(AppStart app) {
        return (BKWebView) app.views(PaymentProcessBaseView.class).get(0).findViewWithTag("webView");
    }
}
